package com.drarano.mydlink.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.drarano.connection.ApiFactory;
import com.drarano.framework.camera.CommandFacade;
import com.drarano.framework.http.ConnectionConfig;
import com.drarano.framework.nusp.model.CameraVendor;
import com.drarano.framework.ui.BaseListFragment;
import com.drarano.mydlink.common.ControlListAdapter;
import com.drarano.mydlink.dialog.TestDialogHost;
import com.drarano.mydlink.model.AppState;
import com.drarano.mydlink.model.ViewState;
import com.drarano.mydlinkbaby.R;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandinCamera;
import standin.StandinCloud;

/**
 * The settings screens as the camera menu opens them: a DialogFactory host (as MainActivity is)
 * holding the camera's AppState under "id_camera_data", and the camera's CommandFacade registered
 * in ApiFactory under its MAC, talking to a stand-in camera.
 */
class CameraSettingsFixture {
	/** as the device lists keep it: no colons, upper case */
	static final String MAC = "B0C554112233";
	static final String PASSWORD = "secret1";

	public static class Host extends TestDialogHost {
		/** the events the screens raised for the host, in order */
		final List<String> events = new ArrayList<String>();

		@Override
		public void handleEvent(String key, Object data) {
			events.add(key);
			super.handleEvent(key, data);
		}
	}

	final StandinCamera camera = new StandinCamera();
	final Host host;
	final AppState state = new AppState();
	final ViewState device = new ViewState();
	final CommandFacade facade;

	CameraSettingsFixture() throws Exception {
		camera.setPassword(PASSWORD);
		int port = camera.start(0);
		// an index the app's timezone list (assets/timezone.json) holds
		camera.set("/config/datetime.cgi", "timezone", "21");
		device.setName("Nursery");
		device.setMacAddress(MAC);
		device.setPassword(PASSWORD);
		device.setVendor(CameraVendor.NIPCA);
		device.setHost("127.0.0.1");
		device.setTotal(port);
		device.setOnline(true);
		DeviceFragmentUtils.applyFeatureFlags(StandinCloud.BABY_CAMERA_FEATURES, device.modelInfo); // as the cloud reports them
		state.setDevice(device);

		ConnectionConfig config = new ConnectionConfig();
		config.httpPort = port;
		config.protocol = ConnectionConfig.Protocol.ONLY_HTTP;
		config.password = PASSWORD;
		config.timeoutMs = 5000;
		facade = new CommandFacade(config, CameraVendor.NIPCA);
		ApiFactory.getInstance().put(MAC, facade);

		host = Robolectric.buildActivity(Host.class).setup().get();
		host.getDataManager().putData("id_camera_data", state);
	}

	void stop() {
		ApiFactory.getInstance().releaseClient(MAC);
		host.finish();
		camera.stop();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		host.getFragmentManager().executePendingTransactions();
	}

	/** Runs the main looper until the condition holds (camera replies come on other threads). */
	void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		idle();
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			idle();
		}
		assertTrue("timed out waiting for " + what, condition.getAsBoolean());
	}

	<T extends Fragment> T open(T fragment, String tag) {
		host.pushFragment(fragment, tag);
		idle();
		return fragment;
	}

	/** Opens the camera menu, as the live view does, and taps its item with the label given. */
	void openFromMenu(int label) {
		CamMenuFragment menu = open(new CamMenuFragment(), "CamMenu");
		GridView grid = (GridView) menu.getView().findViewById(R.id.features).findViewById(R.id.gridview);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			TextView text = (TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.menuLabel);
			if (host.getString(label).equals(text.getText().toString())) {
				grid.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + host.getString(label));
	}

	Fragment current() {
		return host.getCurrentFragment();
	}

	static ControlListAdapter rows(BaseListFragment fragment) {
		ListAdapter adapter = fragment.getListView().getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return (ControlListAdapter) adapter;
	}

	static boolean hasRow(BaseListFragment fragment, int id) {
		return rows(fragment).indexOfItemById(id) >= 0;
	}

	/** Taps the switch (right image) of the row whose id (extra) is given. */
	void switchRow(BaseListFragment fragment, int id) {
		ControlListAdapter adapter = rows(fragment);
		int index = adapter.indexOfItemById(id);
		assertTrue("no row " + id, index >= 0);
		adapter.getView(index, null, fragment.getListView()).findViewById(R.id.imageViewRight).performClick();
		idle();
	}

	/** Types into the text field of the row whose id (extra) is given. */
	void typeInRow(BaseListFragment fragment, int id, String text) {
		ControlListAdapter adapter = rows(fragment);
		int index = adapter.indexOfItemById(id);
		assertTrue("no row " + id, index >= 0);
		((EditText) adapter.getView(index, null, fragment.getListView()).findViewById(R.id.editInput)).setText(text);
		idle();
	}

	/** Presses a button of the screen's bottom bar (R.id.btnOK, btnLeft, btnRight). */
	void press(Fragment fragment, int button) {
		fragment.getView().findViewById(button).performClick();
		idle();
	}

	/** Back, as the host hands it to the shown screen. */
	void back() {
		host.onBackPressed();
		idle();
	}

	/** Clicks the row whose id (extra) is given, as a tap on it does. */
	void clickRow(BaseListFragment fragment, int id) {
		ControlListAdapter adapter = rows(fragment);
		int index = adapter.indexOfItemById(id);
		assertTrue("no row " + id, index >= 0);
		ViewGroup row = (ViewGroup) adapter.getView(index, null, fragment.getListView());
		row.getChildAt(0).performClick();
		idle();
	}
}
