package com.drarano.mydlink.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drarano.connection.ApiFactory;
import com.drarano.framework.camera.CommandFacade;
import com.drarano.framework.http.ConnectionConfig;
import com.drarano.framework.nusp.model.CameraVendor;
import com.drarano.mydlink.common.AppUtils;
import com.drarano.mydlink.dialog.DialogFactory;
import com.drarano.mydlink.fragment.StartFragment;
import com.drarano.mydlink.model.AppState;
import com.drarano.mydlink.model.ViewState;
import com.drarano.mydlinkbaby.R;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandinCamera;

/**
 * SD-card playback from the camera menu's entry: the card's dates, an hour's clips, playing and
 * deleting a clip, against the stand-in camera.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackFlowTest {
	private static final String MAC = "B0:C5:54:00:00:01";

	public static class Host extends DialogFactory {
		@Override
		protected Object createPresenter() {
			return null;
		}

		@Override
		protected Fragment createFirstFragment() {
			return new StartFragment();
		}
	}

	private StandinCamera camera;
	private Host host;

	@Before
	public void setUp() throws Exception {
		camera = new StandinCamera();
		camera.setPassword("secret");
		int port = camera.start(0);
		host = Robolectric.buildActivity(Host.class).setup().get();

		// what the live view leaves behind for the camera menu: the camera data and its facade
		ViewState device = new ViewState();
		device.setMacAddress(MAC);
		device.setName("Nursery");
		device.setPassword("secret");
		device.getOptions().supportsEventTypes = true;
		AppState state = new AppState();
		state.setDevice(device);
		host.getDataManager().putData("id_camera_data", state);
		ConnectionConfig config = new ConnectionConfig();
		config.host = "127.0.0.1";
		config.httpPort = port;
		config.protocol = ConnectionConfig.Protocol.ONLY_HTTP;
		config.username = "admin";
		config.password = "secret";
		config.timeoutMs = 5000;
		CommandFacade facade = new CommandFacade(config, CameraVendor.NIPCA);
		facade.setPort(port);
		ApiFactory.getInstance().put(MAC, facade);
	}

	@After
	public void tearDown() {
		ApiFactory.getInstance().releaseClient(MAC);
		camera.stop();
	}

	private void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			host.getFragmentManager().executePendingTransactions();
		}
		assertTrue(String.valueOf(camera.requests()), condition.getAsBoolean());
	}

	private ListView list(Fragment page, int id) {
		return (ListView) page.getView().findViewById(id);
	}

	private static int count(ListView view) {
		ListAdapter adapter = view.getAdapter();
		return adapter == null ? 0 : adapter.getCount();
	}

	@Test
	public void datesHoursAndClipsAreListedAndAClipIsPlayedThenDeleted() throws Exception {
		host.pushFragment(new PlaybackMainFragment(), "PlaybackMainpage");
		waitFor(() -> host.getCurrentFragment() instanceof PlaybackMainFragment);
		final Fragment main = host.getCurrentFragment();
		waitFor(() -> count(list(main, R.id.camera_playback_list)) == 2);
		// newest date first
		ListView dates = list(main, R.id.camera_playback_list);
		assertEquals("2026", ((PlaybackListItems.RecordKey) dates.getAdapter().getItem(0)).major);
		assertEquals("02", ((PlaybackListItems.RecordKey) dates.getAdapter().getItem(0)).sub);

		dates.performItemClick(null, 0, 0);
		waitFor(() -> host.getCurrentFragment() instanceof PlaybackTimeListFragment);
		final Fragment hours = host.getCurrentFragment();
		waitFor(() -> count(list(hours, R.id.camera_playback_list)) == 2);
		list(hours, R.id.camera_playback_list).performItemClick(null, 1, 1);

		waitFor(() -> host.getCurrentFragment() instanceof PlaybackClipFragment);
		final PlaybackClipFragment clips = (PlaybackClipFragment) host.getCurrentFragment();
		waitFor(() -> clips.clipList.size() == 2);
		ListView clipView = list(clips, R.id.camera_playback_list);
		int header = clipView.getHeaderViewsCount();
		// newest first; the motion and sound marks come from the names
		View row = clipView.getAdapter().getView(header, null, clipView);
		assertEquals(host.getString(R.string.sound_detection),
				((TextView) row.findViewById(R.id.playback_video_format)).getText().toString());

		// play: the clip is downloaded, then the app's player opens it
		clipView.performItemClick(row, header, header);
		waitFor(() -> host.getCurrentFragment() instanceof PlaybackVideoPage);
		String file = host.getCurrentFragment().getArguments().getString("file");
		assertTrue(file, file.endsWith("20260102_101500_s.mp4"));
		assertEquals(4096, new File(java.net.URI.create(file)).length());
		host.onBackPressed();
		waitFor(() -> host.getCurrentFragment() == clips);

		// delete: edit, mark the motion clip, done, yes
		clips.getView().findViewById(R.id.camera_playback_delete).performClick();
		header = clipView.getHeaderViewsCount();
		View motion = clipView.getAdapter().getView(header + 1, null, clipView);
		clipView.performItemClick(motion, header + 1, header + 1);
		clips.getView().findViewById(R.id.btnRight).performClick();
		clips.alertDialog.findViewById(R.id.buttonR).performClick();
		waitFor(() -> camera.requests().toString().contains("sdcard_delete.cgi"));
		waitFor(() -> clips.clipList.size() == 1);
		assertEquals("20260102_101500_s", clips.clipList.get(0).fileName);
		assertEquals("20260102_101500_s.mp4", sdFolder("/20260102/10"));
	}

	/** The names the stand-in camera holds in one folder. */
	private String sdFolder(String path) throws Exception {
		java.util.concurrent.CompletableFuture<com.drarano.framework.http.Result> listed = new java.util.concurrent.CompletableFuture<>();
		java.util.Map<String, Object> params = new java.util.HashMap<>();
		params.put("type", "video");
		params.put("path", path);
		ApiFactory.getInstance().get(MAC).getPlaybackList(params, listed::complete);
		String items = String.valueOf(((java.util.Map<?, ?>) listed.get(10, java.util.concurrent.TimeUnit.SECONDS).data).get("items"));
		return items.replaceAll("\\|[^:]*", "");
	}
}
