package com.drarano.mydlink.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drarano.framework.ui.RealTabHostShadow;
import com.drarano.mydlink.lite20.PortalWebViewShadow;
import com.drarano.mydlink.playback.PlaybackMainLandFragment;
import com.drarano.mydlinkbaby.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import standin.StandinCamera;

/**
 * SD-card playback on a large screen, from the app's start: the local list's camera, its tablet live view's
 * Playback button, then the three-level page (PlaybackMainLandFragment) against the stand-in camera's card.
 * (Beside LiteLaunchFixture, which this package keeps; PlaybackFlowTest drives the pages from a test host.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land", shadows = {PortalWebViewShadow.class, RealTabHostShadow.class, RealTabHostShadow.Spec.class})
public class PlaybackOnALargeScreenTest extends LiteLaunchFixture {

	@Before
	public void serveTheBundledConfig() throws Exception {
		cdn.setConfig(new String(Files.readAllBytes(Paths.get("src/main/assets/cfg_devices.json")), StandardCharsets.UTF_8));
	}

	private PlaybackMainLandFragment page;

	private View view(int id) {
		return page.getView().findViewById(id);
	}

	private ListView list() {
		return (ListView) view(R.id.camera_playback_list);
	}

	/** The rows the list shows, past its select-all header. */
	private int rows() {
		return list().isShown() && list().getAdapter() != null ? list().getAdapter().getCount() - list().getHeaderViewsCount() : -1;
	}

	/** The level the list draws: the page sets a new adapter each time it draws one. */
	private ListAdapter level() {
		return ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter();
	}

	/** Taps the list's shown row at index (past the header). */
	private void tapRow(int index) {
		int position = list().getHeaderViewsCount() + index;
		View row = shownRow(index);
		assertTrue(row != null);
		list().performItemClick(row, position, position);
	}

	/** The list's row at index (past the header) once it is shown with a size, else null. */
	private View shownRow(int index) {
		View row = list().getChildAt(list().getHeaderViewsCount() + index - list().getFirstVisiblePosition());
		return shown(row) ? row : null;
	}

	private String text(int index, int id) {
		return ((TextView) shownRow(index).findViewById(id)).getText().toString();
	}

	/** The showing dialog whose right button reads Remove: another two-button dialog may show under it. */
	private Dialog removeDialog() {
		return showingDialog(d -> d.findViewById(R.id.buttonR) instanceof TextView
				&& main.getString(R.string.remove).equals(((TextView) d.findViewById(R.id.buttonR)).getText().toString()));
	}

	/** The stand-in camera's answer to a request of another of its users. */
	private String askTheCamera(String page) {
		try {
			HttpURLConnection request = (HttpURLConnection) new URL("http://127.0.0.1:" + camera.getPort() + page).openConnection();
			request.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((StandinCamera.USER + ":campw1").getBytes()));
			return new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	/** The local list on a large screen, the camera's tablet live view, then its bar's Playback button. */
	private void openPlayback() throws Exception {
		launchMain();
		tap(main.getCurrentFragment().getView().findViewById(R.id.btnOK)); // the intro
		waitFor(() -> find(LocalDeviceFragment.class) != null && row(find(LocalDeviceFragment.class).getListView(), "DCS-825L") != null);
		openCamera(find(LocalDeviceFragment.class), "campw1");
		waitFor(() -> find(CamLiveviewFragment.class) != null && find(CamLiveviewFragment.class).getView() != null);
		waitForMjpegFrames(find(CamLiveviewFragment.class));
		tap(main.getWindow().getDecorView().findViewById(R.id.barRightImage2));
		waitFor(() -> (page = find(PlaybackMainLandFragment.class)) != null && page.getView() != null && rows() == 2);
	}

	@Test
	public void thePagesButtonsRefreshTheDatesGoBackFromSettingsAndDeleteAClip() throws Exception {
		openPlayback();
		// refresh: the page lists what the card holds now
		askTheCamera("/config/sdcard_delete.cgi?type=video&path=/&name=20260101");
		ListAdapter dates = level();
		tap(view(R.id.camera_playback_imgRefresh));
		waitFor(() -> level() != dates && rows() == 1 && shownRow(0) != null);
		assertEquals("2026-01-02", text(0, R.id.playback_item_title));

		// settings (the card's rows in place of the list), then back to the dates
		tap(view(R.id.camera_playback_imgSetting));
		waitFor(() -> !list().isShown() && view(R.id.lnrSDFull).getHeight() > 0 && view(R.id.lnrSDFormat).getHeight() > 0);
		tap(view(R.id.camera_playback_imgArrowBack));
		waitFor(() -> rows() == 1 && shownRow(0) != null && view(R.id.camera_playback_imgSetting).isShown());
		assertEquals("2026-01-02", text(0, R.id.playback_item_title));
		assertFalse(view(R.id.camera_playback_imgArrowBack).isShown());

		// the date's hour 10, its two clips, newest first; delete the sound clip
		tapRow(0);
		waitFor(() -> rows() == 2);
		tapRow(1);
		waitFor(() -> rows() == 2 && shownRow(0) != null && shownRow(0).findViewById(R.id.playback_video_title) != null);
		tap(view(R.id.camera_playback_imgDelete));
		waitFor(() -> !view(R.id.camera_playback_imgDelete).isShown() && shownRow(0) != null); // edit mode
		tapRow(0);
		tap(view(R.id.btnRight)); // the bottom bar's Apply
		waitFor(() -> removeDialog() != null && removeDialog().findViewById(R.id.buttonR).getHeight() > 0);
		tap(removeDialog().findViewById(R.id.buttonR)); // Remove
		waitFor(() -> rows() == 1 && shownRow(0) != null);
		assertEquals("20260102_100000_m", text(0, R.id.playback_video_title));
		// the camera's card, asked until the app's delete request is done there
		waitFor(() -> askTheCamera("/config/sdcard_list.cgi?type=video&path=/20260102/10").contains("items=20260102_100000_m.mp4|"));
	}
}
