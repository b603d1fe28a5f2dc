/*
 * Exercises an activity built from the app's DialogFactory: its fragment stack, a two-button
 * dialog, file saving and a drag-and-drop scroll list. Host supplies no presenter and a
 * StartFragment as the root. idle() drains the main looper and then runs pending fragment
 * transactions. Each test calls idle() after every push, pop or switch, because stack changes only
 * show once those transactions have run. The root is never a back stack entry, so entry counts
 * cover only pushed fragments.
 */
package com.drarano.framework.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;

import com.drarano.framework.ui.control.DragDropListener;
import com.drarano.framework.ui.control.MyScrollList;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.mydlink.dialog.DialogFactory;
import com.drarano.mydlink.fragment.StartFragment;
import com.drarano.mydlinkbaby.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** DialogHost's fragment stack, driven the way the app's fragments and MainActivity drive it. */
@RunWith(RobolectricTestRunner.class)
public class DialogHostFragmentStackTest {

	/** A host built on the app's DialogFactory, as MainActivity is, with the start page first. */
	public static class Host extends DialogFactory {
		@Override
		protected Object createPresenter() {
			// Returns null, so the host runs these tests without a presenter.
			return null;
		}

		@Override
		protected Fragment createFirstFragment() {
			return new StartFragment();
		}
	}

	private Host host;

	@Before
	public void setUp() {
		host = Robolectric.buildActivity(Host.class).setup().get();
		idle();
	}

	/**
	 * Looper first, so that work posted there can queue its transactions before they are executed.
	 */
	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		host.getFragmentManager().executePendingTransactions();
	}

	@Test
	public void pushThenBackReturnsThroughTheStackAndFinishesOnTheRoot() {
		// The root is the fragment createFirstFragment returned, with its view already inflated by
		// setup.
		Fragment root = host.getCurrentFragment();
		assertTrue(root instanceof StartFragment);
		assertNotNull(root.getView().findViewById(R.id.baseContent));

		StartFragment first = new StartFragment(1);
		((CallbackFragment) root).pushFragment(first, "Step1");
		idle();
		StartFragment second = new StartFragment(2);
		first.pushFragment(second, "Step2");
		idle();
		assertSame(second, host.getCurrentFragment());
		assertSame(second, host.findFragment("Step2"));
		assertEquals(2, host.getFragmentManager().getBackStackEntryCount());

		// Back goes to the shown fragment, which pops itself off the host's stack
		host.onBackPressed();
		idle();
		assertSame(first, host.getCurrentFragment());
		assertNull(host.findFragment("Step2"));

		// The second back returns to the root and empties the back stack without finishing the
		// activity.
		host.onBackPressed();
		idle();
		assertTrue(host.getCurrentFragment() instanceof StartFragment);
		assertEquals(0, host.getFragmentManager().getBackStackEntryCount());
		assertTrue(!host.isFinishing());

		// With nothing left to pop, back on the root finishes the activity.
		host.onBackPressed();
		assertTrue(host.isFinishing());
	}

	@Test
	public void popToFragmentKeepsTheTaggedOneAndSwitchMakesANewRoot() {
		// Three pushes tagged A, B and C leave three back stack entries.
		host.pushFragment(new StartFragment(1), "A");
		idle();
		host.pushFragment(new StartFragment(2), "B");
		idle();
		host.pushFragment(new StartFragment(3), "C");
		idle();

		// Popping to A keeps A as the top, so 3 entries drop to 1.
		host.popToFragment("A");
		idle();
		assertSame(host.findFragment("A"), host.getCurrentFragment());
		assertEquals(1, host.getFragmentManager().getBackStackEntryCount());

		// a tag on no back stack entry (the root) pops everything
		host.popToFragment("FgmtDevTab");
		idle();
		assertEquals(0, host.getFragmentManager().getBackStackEntryCount());

		// One push gives 1 entry; switchFragment then puts newRoot in place as current and the
		// count drops back to 0.
		host.pushFragment(new StartFragment(1), "A");
		idle();
		StartFragment newRoot = new StartFragment();
		host.switchFragment(newRoot, "Root", 0, 0, 0, 0);
		idle();
		assertSame(newRoot, host.getCurrentFragment());
		assertEquals(0, host.getFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void twoButtonDialogReportsWhichButtonWasPressed() {
		// One-element array so the anonymous listener can record the tag of the clicked view.
		final Object[] pressed = new Object[1];
		CustomDialog dialog = host.createTwoButtonDialog("No", "Yes", "Title", "Remove the camera?",
				new CustomDialog.ViewEventListener() {
					public void onViewClick(View view) {
						pressed[0] = view.getTag();
					}

					public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
					}

					public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
					}
				}, false);
		dialog.show();
		idle();

		// The listener gets the clicked view, and its tag tells the buttons apart: CODE_1700 for
		// the right button, CODE_1701 for the left.
		dialog.findViewById(R.id.buttonR).performClick();
		assertEquals(CustomDialog.CODE_1700, pressed[0]);
		dialog.findViewById(R.id.buttonL).performClick();
		assertEquals(CustomDialog.CODE_1701, pressed[0]);
	}

	@Test
	public void savingDataLeavesNoFileOpen() throws Exception {
		// After saving, every open descriptor of this process under /proc/self/fd is resolved.
		// None may point at the saved file's canonical path, so saveToFile must have closed its
		// stream. Loading afterwards confirms the value was written.
		assertTrue(host.getDataManager().saveToFile(host, "id_user_data", "user"));
		String saved = host.getApplicationContext().getFileStreamPath("id_user_data").getCanonicalPath();
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertNotEquals(saved, fd.getCanonicalPath());
		}
		assertEquals("user", host.getDataManager().loadFromFile(host, "id_user_data"));
	}

	@Test
	public void dragEndsWhenItsRowHasScrolledOffScreen() {
		// Sixty rows make the list far longer than the screen, so it can scroll away from the
		// dragged row.
		String[] rows = new String[60];
		Arrays.fill(rows, "Camera");
		MyScrollList list = new MyScrollList(host);
		list.setAdapter(new ArrayAdapter<String>(host, android.R.layout.simple_list_item_1, rows));
		list.setDragDropListener(new DragDropListener() {
			public void onViewShown(View view) {
			}

			public void onViewHidden(View view) {
			}

			public void onRangeChanged(int start, int end) {
			}
		});
		list.setDragRange(1, 60);
		list.setDragDropMode(true);
		host.setContentView(list);
		idle();
		// Five pixels inside the third visible row, so the down event starts a drag on that row.
		int y = list.getChildAt(2).getTop() + 5;
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
		// the list scrolls on while the finger rests near its edge
		list.setSelection(40);
		idle();
		// The up event at the original coordinates comes after the list has scrolled to row 40.
		// The list must stay scrolled rather than return to the dragged row, so its first visible
		// position stays past 2.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, y, 0));
		assertTrue(list.getFirstVisiblePosition() > 2);
	}
}
