package com.drarano.mydlink.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drarano.connection.ApiFactory;
import com.drarano.framework.camera.CommandFacade;
import com.drarano.framework.http.ConnectionConfig;
import com.drarano.framework.nusp.model.CameraVendor;
import com.drarano.mydlink.common.AppUtils;
import com.drarano.mydlink.dialog.DialogFactory;
import com.drarano.mydlink.fragment.CamMenuFragment;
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
 * SD-card playback from the camera menu: the card's dates, an hour's clips, playing and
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
		device.setOnline(true);
		AppState state = new AppState();
		state.setNightModeOn(false); // static, so a large-screen test's would carry over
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
		com.drarano.mydlink.common.WaitViewHelper.showWaitView(host, false, ""); // static, as LiteLaunchFixture closes it
		camera.stop();
	}

	private void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			host.getFragmentManager().executePendingTransactions();
		}
		assertTrue(host.getCurrentFragment() + " " + camera.requests(), condition.getAsBoolean());
	}

	/** A user's tap on a view once it is shown with a size. */
	private void tap(View view) throws InterruptedException {
		waitFor(() -> view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
		view.performClick();
	}

	private ListView list(Fragment page, int id) {
		return (ListView) page.getView().findViewById(id);
	}

	private static int count(ListView view) {
		ListAdapter adapter = view.getAdapter();
		return adapter == null ? 0 : adapter.getCount();
	}

	/** The camera menu's second feature is Playback. */
	private PlaybackMainFragment openPlayback() throws InterruptedException {
		host.pushFragment(new CamMenuFragment(), "CamMenu");
		waitFor(() -> host.getCurrentFragment() instanceof CamMenuFragment);
		GridView features = (GridView) host.getCurrentFragment().getView().findViewById(R.id.features).findViewById(R.id.gridview);
		features.performItemClick(null, 1, 1);
		waitFor(() -> host.getCurrentFragment() instanceof PlaybackMainFragment);
		return (PlaybackMainFragment) host.getCurrentFragment();
	}

	/** The first date's row of the playback page tapped: its hours page, once it lists its two hours. */
	private Fragment openFirstDate(Fragment main) throws InterruptedException {
		list(main, R.id.camera_playback_list).performItemClick(null, 0, 0);
		waitFor(() -> host.getCurrentFragment() instanceof PlaybackTimeListFragment);
		final Fragment hours = host.getCurrentFragment();
		waitFor(() -> count(list(hours, R.id.camera_playback_list)) == 2);
		return hours;
	}

	/** The second hour's row of an hours page tapped: its clips page, once it holds and lists its two clips. */
	private PlaybackClipFragment openSecondHour(Fragment hours) throws InterruptedException {
		list(hours, R.id.camera_playback_list).performItemClick(null, 1, 1);
		waitFor(() -> host.getCurrentFragment() instanceof PlaybackClipFragment);
		final PlaybackClipFragment clips = (PlaybackClipFragment) host.getCurrentFragment();
		waitFor(() -> clips.clipList.size() == 2
				&& count(list(clips, R.id.camera_playback_list)) >= 2 + list(clips, R.id.camera_playback_list).getHeaderViewsCount());
		return clips;
	}

	/** A delete on a clips page: edit, the clips of these rows of its list (below the list's headers) marked, done, yes. */
	private void deleteClips(PlaybackClipFragment clips, ListView clipView, int... rows) throws InterruptedException {
		tap(clips.getView().findViewById(R.id.camera_playback_delete));
		int header = clipView.getHeaderViewsCount();
		for (int row : rows) {
			clipView.performItemClick(clipView.getAdapter().getView(header + row, null, clipView), header + row, header + row);
		}
		tap(clips.getView().findViewById(R.id.btnRight));
		tap(clips.alertDialog.findViewById(R.id.buttonR));
	}

	@Test
	public void datesHoursAndClipsAreListedAndAClipIsPlayedThenDeleted() throws Exception {
		final Fragment main = openPlayback();
		waitFor(() -> count(list(main, R.id.camera_playback_list)) == 2);
		// newest date first
		ListView dates = list(main, R.id.camera_playback_list);
		assertEquals("2026", ((PlaybackListItems.RecordKey) dates.getAdapter().getItem(0)).major);
		assertEquals("02", ((PlaybackListItems.RecordKey) dates.getAdapter().getItem(0)).sub);

		final Fragment hours = openFirstDate(main);
		final PlaybackClipFragment clips = openSecondHour(hours);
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
		deleteClips(clips, clipView, 1);
		waitFor(() -> clips.clipList.size() == 1);
		assertEquals("20260102_101500_s", clips.clipList.get(0).fileName);
		// the camera logs a request as it reads it, so its card is asked until the delete is done
		waitFor(() -> "20260102_101500_s.mp4".equals(sdFolder("/20260102/10")));
	}

	/** Every clip of an hour marked and deleted: the emptied list shows no clip, and the hour's folder goes from the card and the list. */
	@Test
	public void deletingEveryClipOfAnHourEmptiesItAndGoesBack() throws Exception {
		final Fragment main = openPlayback();
		waitFor(() -> count(list(main, R.id.camera_playback_list)) == 2);
		final Fragment hours = openFirstDate(main);
		final PlaybackClipFragment clips = openSecondHour(hours);
		final ListView clipView = list(clips, R.id.camera_playback_list);

		deleteClips(clips, clipView, 0, 1);
		waitFor(() -> clips.clipList.isEmpty() && clips.getView() != null && clips.getView().findViewById(R.id.playback_no_video).isShown());
		waitFor(() -> host.getCurrentFragment() == hours && count(list(hours, R.id.camera_playback_list)) == 1);
		assertEquals("", sdFolder("/20260102/10"));
	}

	@Test
	public void aRefreshThatFindsTheDayEmptiedSaysThereAreNoVideos() throws Exception {
		final Fragment main = openPlayback();
		waitFor(() -> count(list(main, R.id.camera_playback_list)) == 2);
		final Fragment hours = openFirstDate(main);
		assertEquals(View.GONE, hours.getView().findViewById(R.id.playback_no_video).getVisibility());

		// the day's recordings go from the card, then the user refreshes
		cameraGet("/config/sdcard_delete.cgi?path=/&name=20260102");
		tap(hours.getView().findViewById(R.id.camera_playback_refresh_btn));
		waitFor(() -> count(list(hours, R.id.camera_playback_list)) == 0
				&& hours.getView().findViewById(R.id.playback_no_video).getVisibility() == View.VISIBLE);
	}

	@Test
	public void settingsShowFreeSpaceAndSetStopRecordingWhenFull() throws Exception {
		final PlaybackMainFragment main = openPlayback();
		waitFor(() -> count(list(main, R.id.camera_playback_list)) == 2);
		tap(main.getView().findViewById(R.id.camera_playback_settings));
		waitFor(() -> host.getCurrentFragment() instanceof PlaybackSettingFragment);
		final PlaybackSettingFragment settings = (PlaybackSettingFragment) host.getCurrentFragment();
		ListView rows = settings.getListView();
		// free 7700000 KB of 7800000 KB, as the camera reports them
		String space = ((TextView) row(rows, 0).findViewById(R.id.textDetail)).getText().toString();
		assertTrue(space, space.contains("7519.53") && space.contains("7.44"));

		// a tap lands on the shown row's content
		tap(((android.view.ViewGroup) rows.getChildAt(rows.getHeaderViewsCount() + 1 - rows.getFirstVisiblePosition())).getChildAt(0));
		android.app.Dialog mode = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		tap(mode.findViewById(R.id.playback_stop_recording_check));
		waitFor(() -> "0".equals(camera.get("/cgi/admin/recorder.cgi", "recycle")));
		waitFor(() -> host.getString(R.string.SD_FORMAT_FOOTER_STOP).equals(
				((TextView) row(rows, 1).findViewById(R.id.textDetail)).getText().toString()));
	}

	@Test
	public void aDateSearchOpensThatDayOrSaysThereIsNothing() throws Exception {
		final PlaybackMainFragment main = openPlayback();
		waitFor(() -> count(list(main, R.id.camera_playback_list)) == 2);
		tap(main.getView().findViewById(R.id.playback_calendar_layout));
		android.app.DatePickerDialog picker = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		picker.updateDate(2026, 0, 5);
		tap(picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
		waitFor(() -> main.searchResultDialog != null && main.searchResultDialog.isShowing());
		main.searchResultDialog.dismiss();

		tap(main.getView().findViewById(R.id.playback_calendar_layout));
		picker = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		picker.updateDate(2026, 0, 2);
		tap(picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
		waitFor(() -> host.getCurrentFragment() instanceof PlaybackTimeListFragment);
		final Fragment hours = host.getCurrentFragment();
		assertEquals("20260102", hours.getArguments().getString("date"));
		waitFor(() -> count(list(hours, R.id.camera_playback_list)) == 2);
	}

	@Test
	public void aCardThatNeedsFormattingIsFormattedOnRequest() throws Exception {
		camera.set("/config/sdcard.cgi", "status", "need_reinitialize");
		final PlaybackMainFragment main = openPlayback();
		waitFor(() -> main.formatDialog != null && main.formatDialog.isShowing());
		tap(main.formatDialog.findViewById(R.id.buttonR));
		waitFor(() -> camera.requests().toString().contains("sdcard_format.cgi"));
		// the emptied card is read again: ready, and no recordings
		waitFor(() -> camera.requests().stream().filter(r -> r.contains("sdcard_list.cgi")).count() > 0
				&& main.getView().findViewById(R.id.playback_no_video).getVisibility() == View.VISIBLE);
		assertEquals("ready", camera.get("/config/sdcard.cgi", "status"));
		assertEquals(0, count(list(main, R.id.camera_playback_list)));
	}

	/** A camera that does not answer: the timeout prompt's Yes closes it and leaves playback. */
	@Test
	public void yesOnTheTimeoutPromptLeavesPlayback() throws Exception {
		camera.stop();
		final PlaybackMainFragment main = openPlayback();
		waitFor(() -> main.timeoutDialog != null && main.timeoutDialog.isShowing());
		tap(main.timeoutDialog.findViewById(R.id.buttonR));
		waitFor(() -> !main.timeoutDialog.isShowing() && host.getCurrentFragment() instanceof StartFragment);
	}

	@Test
	public void nightModeOpensTheThreeLevelBrowser() throws Exception {
		AppState state = (AppState) host.getDataManager().getData("id_camera_data");
		state.setNightModeOn(true);
		try {
			PlaybackMainFragment page = openPlayback();
			assertTrue(page instanceof PlaybackMainLandFragment);
			final PlaybackMainLandFragment browser = (PlaybackMainLandFragment) page;
			final ListView levels = list(browser, R.id.camera_playback_list);
			waitFor(() -> browser.dateItems.size() == 2 && count(levels) == 2 + levels.getHeaderViewsCount());
			// list positions count the list's header
			int header = levels.getHeaderViewsCount();
			levels.performItemClick(null, header, header);
			// the hours show once their own adapter, sorted, replaces the dates
			waitFor(() -> levels.getAdapter() instanceof HeaderViewListAdapter h
					&& h.getWrappedAdapter() instanceof PlaybackMainLandFragment.TimeListAdapter && count(levels) == 2 + levels.getHeaderViewsCount());
			header = levels.getHeaderViewsCount();
			levels.performItemClick(null, header + 1, header + 1);
			waitFor(() -> browser.clipItems.size() == 2);
			assertEquals("20260102", browser.getArguments().getString("date"));
			assertEquals("10", browser.getArguments().getString("time"));
			// back climbs one level at a time
			browser.goBack();
			waitFor(() -> browser.viewMode == 2 && browser.clipItems.isEmpty() == false);
		} finally {
			state.setNightModeOn(false);
		}
	}

	/** A settings row as its adapter draws it, past the list's own headers. */
	private static View row(ListView rows, int index) {
		ListAdapter adapter = rows.getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return adapter.getView(index, null, rows);
	}

	/** A request of the test's own to the camera itself. */
	private String cameraGet(String pathAndQuery) {
		try {
			java.net.HttpURLConnection request = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + camera.getPort()
					+ pathAndQuery).openConnection();
			request.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString((StandinCamera.USER + ":" + camera.getPassword()).getBytes()));
			return new String(request.getInputStream().readAllBytes());
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	/**
	 * The names the stand-in camera holds in one folder, asked of the camera itself: the app's
	 * SDCardController is one object whose reply field each request overwrites, so a request of the
	 * test's own through it could read the app's reply.
	 */
	private String sdFolder(String path) {
		try {
			java.net.HttpURLConnection listing = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + camera.getPort()
					+ "/config/sdcard_list.cgi?type=video&path=" + path).openConnection();
			listing.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString((StandinCamera.USER + ":" + camera.getPassword()).getBytes()));
			String reply = new String(listing.getInputStream().readAllBytes());
			java.util.regex.Matcher items = java.util.regex.Pattern.compile("items=([^\\r\\n]*)").matcher(reply);
			return items.find() ? items.group(1).replaceAll("\\|[^:]*", "") : null;
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}
}
