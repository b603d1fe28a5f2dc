package com.drarano.mydlink.fragment.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.drarano.framework.ui.RealTabHostShadow;
import com.drarano.mydlink.cameranvr.NvrEventListFragmentTablet;
import com.drarano.mydlink.cameranvr.NvrTabsFragment;
import com.drarano.mydlink.fragment.LocalDeviceFragment;
import com.drarano.mydlink.fragment.RemoteDeviceFragment;
import com.drarano.mydlink.lite20.PortalWebViewShadow;
import com.drarano.mydlink.recording.timeline.TimelineTabletFragment;
import com.drarano.mydlink.recording.trimmode.ClipItem;
import com.drarano.mydlink.recording.trimmode.MyClipTabletFragment;
import com.drarano.mydlink.recording.trimmode.TrimPlayerFragment;
import com.drarano.mydlinkbaby.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * Cloud recording on a large screen, from the app's start (LaunchActivity, then MainActivity started signed in
 * against the cloud stand-in): the intro's OK opens the master/detail page on the local list, whose bottom bar
 * goes to the remote list, whose menu button opens the account menu beside it; its cloud recording item opens
 * the tablet tabs, the timeline whose picked point plays its clip beside it, the event list with the stand-in cloud's
 * events and My clips with a clip the cloud keeps, and the retry dialog of a clip the cloud failed to make; a clip's
 * row with its badge and play icon, and the player's next clip.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land", shadows = {PortalWebViewShadow.class, RealTabHostShadow.class, RealTabHostShadow.Spec.class})
public class CloudRecordingOnALargeScreenTest extends AccountFixture {

	private static final String MAC = "B0:C5:54:00:00:41";

	/** The device config the app downloads: the stand-in camera model it supports. */
	@Override
	String deviceConfig() {
		return "{\"Device\":{\"Camera\":{\"DCS-8000LH\":" + model() + "}},"
				+ "\"3RDApp\":{},\"Config\":{\"web_pages\":{},\"uap\":{}},\"Unsupported\":{\"mydlink\":[],\"mydlink Home\":[]}}";
	}

	private String camera;

	/** A camera that reported to the cloud, bound to the account earlier. */
	@Before
	public void bindCamera() throws Exception {
		camera = cloud.addDevice(MAC, "DCS-8000LH", "1.02");
		post("/me/device/add?access_token=" + token, new JSONObject().put("mac", MAC).put("name", "Nursery"));
	}

	private static boolean shown(View view) {
		return view != null && view.isShown() && view.getWidth() > 0 && view.getHeight() > 0;
	}

	/** Taps a view once the user sees it. */
	private void tap(View view) throws InterruptedException {
		waitFor(() -> shown(view));
		view.performClick();
	}

	/** A finger put on the view at (x, y), moved to (x, toY) and lifted, once the user sees the view. */
	private void touch(View view, float x, float y, float toY) throws InterruptedException {
		waitFor(() -> shown(view));
		long at = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 6; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(at, at + 100 * i, MotionEvent.ACTION_MOVE, x, y + (toY - y) * i / 6, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(at, at + 700, MotionEvent.ACTION_UP, x, toY, 0));
	}

	private boolean showing(Class<? extends Fragment> page) {
		Fragment shown = find(page);
		return shown != null && shown.isVisible() && shown(shown.getView());
	}

	/** The way a user goes to cloud recording on a large screen; gives its tabs. */
	private NvrTabsFragment cloudRecording() throws Exception {
		startSignedIn();
		tap(main.getCurrentFragment().getView().findViewById(R.id.btnOK));
		waitFor(() -> showing(LocalDeviceFragment.class));
		// the local list's bottom bar: Remote devices
		tap(find(LocalDeviceFragment.class).getView().findViewById(R.id.btnOK));
		waitFor(() -> showing(RemoteDeviceFragment.class));
		// the list's chain ends with the account's services
		waitFor(() -> main.getDataManager().getData("id_userServiceInfo") != null);
		tap(find(RemoteDeviceFragment.class).getView().findViewById(R.id.barLeftImage));
		waitFor(() -> showing(MenuFragment.class));
		tap(find(MenuFragment.class).getView().findViewById(R.id.menu_cloud_recording));
		waitFor(() -> showing(NvrTabsFragment.class));
		return find(NvrTabsFragment.class);
	}

	private Fragment tabContent() {
		return main.getFragmentManager().findFragmentById(R.id.realtabcontent);
	}

	/** Taps the tab and gives the page it shows. */
	private <T extends Fragment> T openTab(NvrTabsFragment tabs, int index, Class<T> page) throws Exception {
		tap(((TabWidget) tabs.getView().findViewById(android.R.id.tabs)).getChildTabViewAt(index));
		waitFor(() -> page.isInstance(tabContent()) && shown(tabContent().getView()));
		return page.cast(tabContent());
	}

	/** The position of the first row shown in the list that matches, or -1. */
	private static int shownRow(AdapterView<?> list, Predicate<View> matches) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (shown(list.getChildAt(i)) && matches.test(list.getChildAt(i)))
				return list.getFirstVisiblePosition() + i;
		return -1;
	}

	private static String text(View row, int id) {
		View view = row.findViewById(id);
		return shown(view) ? ((TextView) view).getText().toString() : null;
	}

	@Test
	public void theTabsAreShownWithTheTabletsFocusColours() throws Exception {
		TabWidget tabs = cloudRecording().getView().findViewById(android.R.id.tabs);
		int[] titles = {R.string.CNVR_TABBAR_TITLE_TIMELINE, R.string.CNVR_TABBAR_TITLE_EVENTHISTORY,
				R.string.CNVR_TABBAR_TITLE_MYCLIPS, R.string.CNVR_TABBAR_TITLE_MORE};
		assertEquals(titles.length, tabs.getTabCount());
		for (int i = 0; i < titles.length; i++) {
			View tab = tabs.getChildTabViewAt(i);
			waitFor(() -> shown(tab));
			TextView title = tab.findViewById(R.id.text);
			assertTrue(shown(title));
			assertEquals(main.getString(titles[i]), title.getText().toString());
			// the tablet's tabs draw the open one (the timeline) in blue, the others in the tab word colour
			assertEquals(main.getColor(i == 0 ? R.color.dlink_blue : R.color.tab_word), title.getCurrentTextColor());
		}
	}

	private int pictureRequests() {
		return (int) cloud.requests().stream().filter(r -> r.endsWith("/me/event/snapshot") || r.endsWith("/me/nvr/storyboard")).count();
	}

	@Test
	public void aPointPickedOnTheTimelinePlaysItsClipBesideIt() throws Exception {
		cloud.addEvent(camera, System.currentTimeMillis() / 1000 * 1000 - 60000, 1);
		cloudRecording();
		// the timeline tab opens first, with the picture of the event at its pointer
		waitFor(() -> tabContent() instanceof TimelineTabletFragment && shown(tabContent().getView()) && pictureRequests() > 0);
		View timeline = tabContent().getView().findViewById(R.id.MyTimelineViewGroup);
		// the ids TimelineViewGroup gives its scrolling scale and its picture
		View scale = timeline.findViewById(11), picture = timeline.findViewById(22);
		int pictures = pictureRequests(), at = scale.getScrollY();
		// the user drags the timeline up to an earlier point
		touch(scale, scale.getWidth() / 2f, scale.getHeight() / 2f, scale.getHeight() / 2f - 60);
		assertTrue(scale.getScrollY() > at);
		// the screen draws the moved timeline (Robolectric draws no frames) and the picture: the point at the
		// pointer is picked and its picture fetched
		timeline.draw(new Canvas(Bitmap.createBitmap(timeline.getWidth(), timeline.getHeight(), Bitmap.Config.ARGB_8888)));
		waitFor(() -> pictureRequests() > pictures);
		// the user taps the thumbnail inside the picture's frame
		Drawable frame = main.getDrawable(R.drawable.timeline_view);
		touch(picture, frame.getIntrinsicWidth() / 2f, frame.getIntrinsicHeight() / 2f, frame.getIntrinsicHeight() / 2f);
		// the player beside the timeline opens the cloud's session for the clip and asks for its playlist
		waitFor(() -> cloud.requests().contains("GET /me/nvr/playlist"));
		assertTrue(cloud.requests().contains("POST /me/nvr/session"));
		assertTrue(cloud.requests().indexOf("POST /me/nvr/session") < cloud.requests().indexOf("GET /me/nvr/playlist"));
	}

	@Test
	public void theEventTabListsTheCloudsEventsInTabletRows() throws Exception {
		long eventTime = System.currentTimeMillis() / 1000 * 1000 - 60000;
		cloud.addEvent(camera, eventTime, 1);
		NvrEventListFragmentTablet events = openTab(cloudRecording(), 1, NvrEventListFragmentTablet.class);
		AdapterView<?> list = events.getView().findViewById(R.id.eventlist);
		String time = new SimpleDateFormat("hh:mm:ss a", Locale.getDefault()).format(eventTime);
		waitFor(() -> shownRow(list, row -> time.equals(text(row, R.id.textViewDate))) >= 0);
		// today's header row above it, in the tablet's section colour
		String today = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(eventTime);
		int header = shownRow(list, row -> today.equals(text(row, R.id.textSection)));
		assertTrue(header >= 0);
		View headerRow = list.getChildAt(header - list.getFirstVisiblePosition());
		assertEquals(main.getColor(R.color.eventitem_section), ((ColorDrawable) headerRow.getBackground()).getColor());
	}

	/** The cloud keeps a 30 s clip of each name given, an hour ago, one after another. */
	private void keepClips(String... names) throws Exception {
		cloud.setPlan(camera, "cnvr_event_7_days_monthly");
		long end = System.currentTimeMillis() / 1000 * 1000 - 3600000L;
		for (int i = 0; i < names.length; i++)
			post("/me/clip/save?access_token=" + token, new JSONObject().put("mydlink_no", camera).put("start_time",
					String.valueOf(end - 30000 + 60000L * i)).put("end_time", String.valueOf(end + 60000L * i)).put("name", names[i]));
	}

	@Test
	public void myClipsListsAClipTheCloudKeeps() throws Exception {
		keepClips("Nap time");
		MyClipTabletFragment clips = openTab(cloudRecording(), 2, MyClipTabletFragment.class);
		GridView grid = clips.getView().findViewById(R.id.clip_list);
		// the tablet's grid of four columns
		assertEquals(4, grid.getNumColumns());
		waitFor(() -> shownRow(grid, row -> "Nap time".equals(text(row, R.id.file_name))) >= 0);
	}

	/** The dialog showing that holds the view, or null. */
	private static Dialog shownDialogWith(int id) {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && dialog.findViewById(id) != null)
				return dialog;
		return null;
	}

	/** Taps the picture of the clip of this name; gives the retry dialog it opens, its three choices each shown with its word. */
	private Dialog retryDialogOf(GridView grid, String name) throws Exception {
		Predicate<View> named = clip -> name.equals(text(clip, R.id.file_name));
		waitFor(() -> shownDialogWith(R.id.retry) == null && shownRow(grid, named) >= 0);
		int row = shownRow(grid, named);
		tap(grid.getChildAt(row - grid.getFirstVisiblePosition()).findViewById(R.id.video_pic));
		Dialog dialog = shownDialogWith(R.id.retry);
		assertTrue(dialog != null);
		int[][] choices = {{R.id.retry, R.string.retry}, {R.id.delete, R.string.clip_player_delete}, {R.id.cancel, R.string.cancel}};
		for (int[] choice : choices) {
			waitFor(() -> shown(dialog.findViewById(choice[0])));
			assertEquals(main.getString(choice[1]), ((TextView) dialog.findViewById(choice[0])).getText().toString());
		}
		return dialog;
	}

	/** The names My clips lists, in order, joined by commas. */
	private static String clipNames(GridView grid) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++)
			names.append(i > 0 ? "," : "").append(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.file_name)).getText());
		return names.toString();
	}

	@Test
	public void aClipTheCloudFailedToMakeIsRetriedDeletedOrLeftFromItsDialog() throws Exception {
		keepClips("Nap time", "Bath time");
		cloud.setClipsAvailable(camera, false);
		String napRange = new JSONArray(cloud.clips(camera)).getJSONObject(0).getJSONArray("ranges").toString();
		GridView grid = openTab(cloudRecording(), 2, MyClipTabletFragment.class).getView().findViewById(R.id.clip_list);

		// cancel closes the dialog and leaves the clip
		tap(retryDialogOf(grid, "Nap time").findViewById(R.id.cancel));
		waitFor(() -> shownDialogWith(R.id.retry) == null);
		assertTrue(!cloud.requests().toString().contains("/me/clip/delete"));

		// delete deletes it at the cloud, and My clips lists the other
		tap(retryDialogOf(grid, "Bath time").findViewById(R.id.delete));
		waitFor(() -> !cloud.clips(camera).contains("Bath time"));
		waitFor(() -> clipNames(grid).equals("Nap time"));

		// retry has the cloud make the same clip again
		tap(retryDialogOf(grid, "Nap time").findViewById(R.id.retry));
		waitFor(() -> cloud.clips(camera).contains("\"available\":true"));
		JSONObject remade = new JSONArray(cloud.clips(camera)).getJSONObject(0);
		assertEquals("Nap time", remade.getString("name"));
		assertEquals(napRange, remade.getJSONArray("ranges").toString());
		waitFor(() -> clipNames(grid).equals("Nap time"));
	}

	@Test
	public void aClipNotMarkedNewShowsNoNewBadge() throws Exception {
		keepClips("Nap time");
		GridView grid = openTab(cloudRecording(), 2, MyClipTabletFragment.class).getView().findViewById(R.id.clip_list);
		waitFor(() -> shownRow(grid, row -> "Nap time".equals(text(row, R.id.file_name))) >= 0);
		assertTrue(grid.getChildAt(0).findViewById(R.id.new_clip_icon).getVisibility() != View.VISIBLE);
	}

	@Test
	public void aMadeClipShowsItsPlayIconInARowLastUsedByAClipBeingMade() throws Exception {
		keepClips("Bath time");
		cloud.setClipsAvailable(camera, false);
		keepClips("Nap time");
		GridView grid = openTab(cloudRecording(), 2, MyClipTabletFragment.class).getView().findViewById(R.id.clip_list);
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		int made = ((ClipItem) grid.getAdapter().getItem(0)).clipStatus == 1 ? 0 : 1;
		// scrolling hands the row of the clip being made to the made clip
		View row = grid.getAdapter().getView(made, grid.getAdapter().getView(1 - made, null, grid), grid);
		assertEquals(View.VISIBLE, row.findViewById(R.id.pic_play).getVisibility());
	}

	@Test
	public void thePlayersNextClipIsOpenedOnTheMainThread() throws Exception {
		Thread[] openedOn = {null};
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			openedOn[0] = Thread.currentThread();
			// never prepared: no position poller is left running
			return new ShadowMediaPlayer.MediaInfo(30000, -1);
		});
		keepClips("Nap time", "Bath time");
		GridView grid = openTab(cloudRecording(), 2, MyClipTabletFragment.class).getView().findViewById(R.id.clip_list);
		waitFor(() -> shownRow(grid, row -> "Nap time".equals(text(row, R.id.file_name))) >= 0);
		tap(grid.getChildAt(0).findViewById(R.id.video_pic));
		waitFor(() -> find(TrimPlayerFragment.class) != null && openedOn[0] != null);
		openedOn[0] = null;
		tap(find(TrimPlayerFragment.class).getView().findViewById(R.id.btnForward));
		waitFor(() -> openedOn[0] != null);
		assertEquals(Thread.currentThread(), openedOn[0]);
	}
}
