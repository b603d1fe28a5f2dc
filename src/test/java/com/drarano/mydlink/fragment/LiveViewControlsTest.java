package com.drarano.mydlink.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Environment;
import android.os.Looper;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarano.audio.AudioController;
import com.drarano.framework.ui.RealTabHostShadow;
import com.drarano.framework.nusp.model.CameraModels;
import com.drarano.mydlink.lite20.LiteUtils;
import com.drarano.mydlink.lite20.PortalWebViewShadow;
import com.drarano.mydlink.fragment.view.MydlinkCamPlayer;
import com.drarano.mydlink.playback.PlaybackClipFragment;
import com.drarano.mydlink.playback.PlaybackMainFragment;
import com.drarano.mydlink.playback.PlaybackSettingFragment;
import com.drarano.mydlink.playback.PlaybackTimeListFragment;
import com.drarano.mydlinkbaby.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import standin.StandinCloud;

/**
 * Live view's controls (record, night mode, white light, resolution) from the app's start,
 * reached as DeviceListsFromLaunchTest reaches live view, against the camera stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PortalWebViewShadow.class, RealTabHostShadow.class, RealTabHostShadow.Spec.class})
public class LiveViewControlsTest extends LiteLaunchFixture {

	/** The device config the app downloads: the stand-in camera model with its features. */
	static final String CONFIG = "{\"Device\":{\"Camera\":{\"DCS-825L\":{\"Config\":{\"aOSComingSoon\":[],"
			+ "\"iPhone_app\":[],\"iPad_app\":[],\"Gphone_app\":[\"Baby Camera\"],\"Gtablet_app\":[]},"
			+ "\"Hardware\":{\"A1\":{\"xhdpi\":\"\",\"hdpi\":\"\",\"mdpi\":\"\",\"Setup_qig\":{},\"Feature\":{\"default\":" + StandinCloud.BABY_CAMERA_FEATURES.toString().replace(" ", "") + "},\"Push_sub\":\"1\"}}}}},"
			+ "\"3RDApp\":{},\"Config\":{\"web_pages\":{},\"uap\":{}},\"Unsupported\":{\"mydlink\":[],\"mydlink Home\":[]}}";

	@Before
	public void setUp() {
		cdn.setConfig(CONFIG);
		com.drarano.audio.talk.TalkController.getInstance().stopService(); // static, so an earlier live view's talk session would carry over
	}

	@Test
	public void recordWritesTheClipsFramesAndSound() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000); // 390 MB free
		CamLiveviewFragment live = liveView();
		live.getView().findViewById(R.id.imgVideoRecord).performClick();
		File folder = new File(LiteUtils.getPictureFolder(true));
		File[] clip = new File[1];
		waitFor(() -> {
			File[] dirs = folder.listFiles(File::isDirectory);
			clip[0] = dirs != null && dirs.length == 1 ? dirs[0] : null;
			return clip[0] != null && clip[0].list().length > 1;
		});
		live.getView().findViewById(R.id.imgVideoRecord).performClick();
		assertTrue(clip[0].getName(), clip[0].getName().matches("B0C554000001_\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}"));
		assertNotNull(BitmapFactory.decodeFile(new File(clip[0], "0.jpg").getPath()));
		waitFor(() -> new File(folder, "audio.wav").exists());
	}

	@Test
	public void nightModeOnReachesTheCamera() throws Exception {
		CamLiveviewFragment live = liveView();
		live.getView().findViewById(R.id.imgNightMode).performClick();
		live.getView().findViewById(R.id.btnNightmodeOn).performClick();
		waitFor(() -> "night".equals(camera.get("/config/icr.cgi", "mode")));
	}

	@Test
	public void whiteLightOnReachesTheCamera() throws Exception {
		CamLiveviewFragment live = liveView();
		live.getView().findViewById(R.id.imgWhiteLight).performClick();
		live.getView().findViewById(R.id.btnWhitelightOn).performClick();
		waitFor(() -> "on".equals(camera.get("/config/light_ctrl.cgi", "action"))
				&& "active".equals(camera.get("/config/light_ctrl.cgi", "mode")));
	}

	@Test
	public void talkSendsThePhonesAudioToTheCamera() throws Exception {
		CamLiveviewFragment live = liveView();
		waitFor(() -> live.cameraState.talkStatus == 1 // the speaker the camera reports, asked once the stream runs
				&& live.audioPlayer.getState() == com.drarano.audio.stream.TalkDefs.TalkState.P2T_RUNNING); // a tap while connecting is ignored
		live.getView().findViewById(R.id.imgTalkie).performClick();
		waitFor(() -> camera.received("/dev2/dgtalkie.cgi").length > 2048); // past the start command: the microphone's frames
		live.getView().findViewById(R.id.imgTalkie).performClick(); // talk ends
	}

	/** The live view's talk session, opened for the camera's speaker; gives the live view once it runs. */
	private CamLiveviewFragment liveViewWithItsTalkSession() throws Exception {
		CamLiveviewFragment live = liveView();
		waitFor(() -> live.cameraState.talkStatus == 1 && live.audioPlayer.isRunning());
		return live;
	}

	@Test
	public void backFromTheLiveViewEndsItsTalkSession() throws Exception {
		CamLiveviewFragment live = liveViewWithItsTalkSession();
		backLandsOn(LocalDeviceFragment.class);
		waitFor(() -> !live.audioPlayer.isRunning());
	}

	/** The viewing time of a camera on 127.0.0.1 runs out, then Reconnect: the new connection's talk session replaces the first one's. */
	@Test
	public void aReconnectEndsTheTalkSessionOfTheEarlierConnection() throws Exception {
		CamLiveviewFragment live = liveViewWithItsTalkSession();
		AudioController first = live.audioPlayer;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5)); // the viewing countdown ends
		waitFor(() -> shown(R.id.buttonR) != null); // its dialog: Cancel, Reconnect
		tap(shown(R.id.buttonR).findViewById(R.id.buttonR)); // Reconnect
		waitFor(() -> live.audioPlayer != first && !first.isRunning() && live.audioPlayer.isRunning());
	}

	@Test
	public void aCameraWithoutASpeakerShowsTheTalkButtonsProblemState() throws Exception {
		cdn.setConfig(CONFIG.replace(StandinCloud.BABY_CAMERA_FEATURES.toString().replace(" ", ""), "[1,2,7,8]")); // no speaker, no talk
		camera.set("/config/speaker.cgi", "enable", "no");
		CamLiveviewFragment live = liveView();
		View talk = live.getView().findViewById(R.id.imgTalkie);
		waitFor(() -> shadowOf(talk.getBackground()).getCreatedFromResId() == R.drawable.btn_2wayvoice_problem);
	}

	@Test
	public void thePresetListShowsTheCamerasPresets() throws Exception {
		java.net.HttpURLConnection add = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:"
				+ camera.getPort() + "/config/ptz_preset.cgi?act=add&name=Crib").openConnection();
		add.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("admin:campw1".getBytes()));
		assertEquals(200, add.getResponseCode());
		CamLiveviewFragment live = liveView();
		waitFor(() -> live.cameraState.hasPresetList);
		live.getView().findViewById(R.id.imgPtzPreset).performClick();
		ListView presets = live.getView().findViewById(R.id.listPtzPreset);
		waitFor(() -> presets.getAdapter() != null && presets.getAdapter().getCount() > 0
				&& "Crib".equals(((com.drarano.framework.nusp.model.ProfileEntry) presets.getAdapter().getItem(0)).getName()));
	}

	private int asked(String request) {
		return (int) camera.requests().stream().filter(request::equals).count();
	}

	@Test
	public void aResolutionTapRestartsTheStreamOnTheOtherProfile() throws Exception {
		// the camera offers a 640x352 H.264 profile (480p) beside its 320x240 MJPEG one (240p)
		camera.set("/config/stream_info.cgi", "vprofilenum", "2");
		camera.set("/config/stream_info.cgi", "vprofile2", "H264");
		camera.set("/config/stream_info.cgi", "vprofileurl2", "/video/ACVS-H264.cgi");
		camera.set("/config/stream_info.cgi", "vprofileres2", "640x352");
		openCamera(localList(), "campw1");
		waitFor(() -> find(CamLiveviewFragment.class) != null && find(CamLiveviewFragment.class).getView() != null);
		CamLiveviewFragment live = find(CamLiveviewFragment.class);
		// the connection is set up once the sound is asked for, after the video
		waitFor(() -> asked("GET /av2/ACAS-ULAW.cgi HTTP/1.1") > 0);
		boolean on480 = live.camera.getResolution() == CameraModels.Resolution.P480;
		String other = on480 ? "GET /video/mjpg.cgi HTTP/1.1" : "GET /video/ACVS-H264.cgi HTTP/1.1";
		int before = asked(other);
		live.getView().findViewById(R.id.imgResolution).performClick();
		live.getView().findViewById(on480 ? R.id.btnResolution240 : R.id.btnResolution480).performClick();
		waitFor(() -> asked(other) > before);
	}

	/** The rows of a list page (a ListView of this id on the page), headers left out. */
	private static int rows(Fragment page, int id) {
		ListView list = page.getView().findViewById(id);
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount();
	}

	/** The live view's menu (its labels start Live view, Playback, Settings), then Playback, once it lists the card's two dates. */
	private PlaybackMainFragment playback() throws Exception {
		liveView();
		main.getWindow().getDecorView().findViewById(R.id.barRightImage).performClick(); // the menu button
		waitFor(() -> find(CamMenuFragment.class) != null && find(CamMenuFragment.class).getView() != null);
		GridView features = find(CamMenuFragment.class).getView().findViewById(R.id.features).findViewById(R.id.gridview);
		StringBuilder labels = new StringBuilder();
		for (int i = 0; i < features.getAdapter().getCount(); i++)
			labels.append(((TextView) features.getAdapter().getView(i, null, features).findViewById(R.id.menuLabel)).getText()).append('|');
		assertTrue(labels.toString(), labels.toString().startsWith(app.getString(R.string.Live_view) + "|"
				+ app.getString(R.string.camera_playback_txt) + "|" + app.getString(R.string.settings) + "|"));
		features.performItemClick(null, 1, 1);
		waitFor(() -> find(PlaybackMainFragment.class) != null && rows(find(PlaybackMainFragment.class), R.id.camera_playback_list) == 2);
		return find(PlaybackMainFragment.class);
	}

	@Test
	public void theMenusPlaybackListsTheCardsDatesAndClipsAndDeletesOne() throws Exception {
		playback();
		((ListView) find(PlaybackMainFragment.class).getView().findViewById(R.id.camera_playback_list)).performItemClick(null, 0, 0);
		waitFor(() -> find(PlaybackTimeListFragment.class) != null && rows(find(PlaybackTimeListFragment.class), R.id.camera_playback_list) == 2);
		((ListView) find(PlaybackTimeListFragment.class).getView().findViewById(R.id.camera_playback_list)).performItemClick(null, 1, 1);
		waitFor(() -> find(PlaybackClipFragment.class) != null && rows(find(PlaybackClipFragment.class), R.id.camera_playback_list) == 2);
		// delete: edit, mark the second clip, done, yes
		Fragment clips = find(PlaybackClipFragment.class);
		ListView clipView = clips.getView().findViewById(R.id.camera_playback_list);
		clips.getView().findViewById(R.id.camera_playback_delete).performClick();
		int marked = clipView.getHeaderViewsCount() + 1;
		clipView.performItemClick(clipView.getAdapter().getView(marked, null, clipView), marked, marked);
		clips.getView().findViewById(R.id.btnRight).performClick();
		shown(R.id.buttonR).findViewById(R.id.buttonR).performClick();
		waitFor(() -> camera.requests().toString().contains("sdcard_delete.cgi") && rows(clips, R.id.camera_playback_list) == 1);
	}

	@Test
	public void aFormatFromPlaybacksSettingsEmptiesTheDateList() throws Exception {
		PlaybackMainFragment page = playback();
		page.getView().findViewById(R.id.camera_playback_settings).performClick();
		waitFor(() -> find(PlaybackSettingFragment.class) != null && find(PlaybackSettingFragment.class).getView() != null);
		ListView settings = find(PlaybackSettingFragment.class).getListView();
		((android.view.ViewGroup) settings.getAdapter().getView(2 + settings.getHeaderViewsCount(), null, settings)).getChildAt(0).performClick();
		shown(R.id.buttonR).findViewById(R.id.buttonR).performClick(); // format
		waitFor(page::isResumed); // back on the page, which reads the emptied card again
		// while the UI thread is busy, the rows the date list lays out do not change under it
		android.widget.ListAdapter shownRows = ((ListView) page.getView().findViewById(R.id.camera_playback_list)).getAdapter();
		for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(20)) {
			Thread.interrupted(); // as in waitFor
			assertEquals(2, shownRows.getCount());
		}
		waitFor(() -> page.getView().findViewById(R.id.camera_playback_list).getVisibility() == View.GONE
				&& page.getView().findViewById(R.id.playback_no_video).getVisibility() == View.VISIBLE);
		assertTrue(camera.requests().toString().contains("sdcard_format.cgi"));
	}

	@Test
	public void theSpeakerAndBrightnessPanelsOpen() throws Exception {
		CamLiveviewFragment live = liveView();
		android.widget.ViewFlipper panels = live.getView().findViewById(R.id.layoutPanel);
		live.getView().findViewById(R.id.imgSpeaker).performClick();
		assertEquals(4, panels.getDisplayedChild());
		assertNotNull(live.getView().findViewById(R.id.speakerPanel).findViewById(R.id.seekbarVolume));
		live.getView().findViewById(R.id.imgBrightness).performClick();
		assertEquals(5, panels.getDisplayedChild());
		assertNotNull(live.getView().findViewById(R.id.brightessPanel).findViewById(R.id.seekbarBrightess));
	}

	/** A volume dropped between two steps is set on the camera at the nearest step, and that step is what the app keeps. */
	@Test
	public void aVolumeDroppedBetweenStepsIsKeptAsTheCameraSetsIt() throws Exception {
		CamLiveviewFragment live = liveView();
		tap(live.getView().findViewById(R.id.imgSpeaker));
		android.widget.SeekBar volume = live.getView().findViewById(R.id.speakerPanel).findViewById(R.id.seekbarVolume);
		waitFor(() -> volume.isEnabled() && shown(volume));
		float x = volume.getPaddingLeft() + (volume.getWidth() - volume.getPaddingLeft() - volume.getPaddingRight()) * 0.33f;
		long now = android.os.SystemClock.uptimeMillis();
		volume.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, volume.getHeight() / 2f, 0));
		volume.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, x, volume.getHeight() / 2f, 0));
		assertEquals(33, volume.getProgress());
		waitFor(() -> "30".equals(camera.get("/config/speaker.cgi", "volume")) && volume.isEnabled());
		assertEquals(30, live.cameraState.schedule.getVolume());
		assertEquals("30", live.cameraState.schedule.getMetadata().get("volume"));
	}

	/** On a phone, the live view's lullaby panel opened by its toolbar button, once shown. */
	private View lullabyPanel() throws Exception {
		CamLiveviewFragment live = liveView();
		tap(live.getView().findViewById(R.id.imgLullaby));
		View panel = live.getView().findViewById(R.id.lullabyPanel);
		waitFor(() -> shown(panel));
		return panel;
	}

	/** A tap on a panel button once the panel has enabled it (it disables its controls while it loads). */
	private void tapWhenEnabled(View panel, int id) throws Exception {
		View button = panel.findViewById(id);
		waitFor(() -> button.isEnabled() && shown(button));
		tap(button);
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void aSongPickedFromTheLullabyListPlaysAtTheCamera() throws Exception {
		tapWhenEnabled(lullabyPanel(), R.id.imgSysMusicList);
		waitFor(() -> shown(R.id.dismissbtn) != null);
		ListView songs = shown(R.id.dismissbtn).findViewById(R.id.list);
		waitFor(() -> songs.getChildCount() > 1); // the dialog's window lays out the rows
		View song = songs.getChildAt(1);
		assertEquals("2. lullaby2", ((TextView) song.findViewById(R.id.textView1)).getText().toString());
		assertTrue(shown(song));
		songs.performItemClick(song, 1, 1);
		waitFor(() -> "lullaby2".equals(camera.get("/music/sys_music_play.cgi", "file")));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void theLullabyLoopAndTimerButtonsReachThePlayingCamera() throws Exception {
		View panel = lullabyPanel();
		// the panel asks the camera's play status as it opens; its answer, if later than the play below, would undo it
		waitFor(() -> find(CamLiveviewFragment.class).deviceInfo.getConfig().schedule.isRecordingOn());
		tapWhenEnabled(panel, R.id.imgLullabyPlay);
		waitFor(() -> "yes".equals(camera.get("/music/sys_music_play.cgi", "playing")));
		// the panel restarts the songs only once it has the camera's reply, shown as its play status
		TextView status = panel.findViewById(R.id.textName);
		waitFor(() -> app.getString(R.string.txt_play_status).equals(status.getText().toString()));
		// each restarts the playing songs at the camera with its new loop mode or timer
		for (int id : new int[] {R.id.imgLullabyLoop, R.id.imgLullabyTimer}) {
			int before = playRequests();
			tapWhenEnabled(panel, id);
			waitFor(() -> playRequests() > before);
		}
	}

	/** The showing dialog of this title, or null: on a busy machine another dialog can show beside it. */
	private static android.app.Dialog titled(String title) {
		return showingDialog(d -> d.findViewById(R.id.customTitle) instanceof TextView t && title.equals(t.getText().toString()));
	}

	/** How many play commands the camera has had. */
	private int playRequests() {
		return (int) camera.requests().stream().filter(request -> request.contains("/music/sys_music_play.cgi")).count();
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void aCameraWithoutAnSdCardShowsTheLullabyPanelsMessage() throws Exception {
		camera.set("/config/sdcard.cgi", "status", "invalid");
		tapWhenEnabled(lullabyPanel(), R.id.imgSdMusicList);
		waitFor(() -> titled(app.getString(R.string.title_no_sd_music)) != null);
		android.app.Dialog message = titled(app.getString(R.string.title_no_sd_music));
		assertEquals(app.getString(R.string.msg_no_sd_music), ((TextView) message.findViewById(R.id.customMessage)).getText().toString());
		TextView done = message.findViewById(R.id.buttonDone);
		assertEquals(app.getString(R.string.alert_button_ok), done.getText().toString());
		waitFor(() -> !done.isLayoutRequested()); // the dialog's window lays it out
		int screen = main.getWindow().getDecorView().getWidth(); // on the phone, 360 px
		for (int id : new int[] {R.id.customTitle, R.id.customMessage, R.id.buttonDone}) // across most of it, not a sliver
			assertTrue(id + ": " + message.findViewById(id).getWidth(), message.findViewById(id).getWidth() > screen * 7 / 10);
		tap(done);
		waitFor(() -> !message.isShowing());
	}

	@Test
	public void theTemperatureBadgeIsIdleForNormalAndAlarmedForHot() throws Exception {
		camera.set("/config/thermal_detection.cgi", "enable", "yes"); // the camera reports td=normal
		CamLiveviewFragment live = liveView();
		TextView temp = live.getView().findViewById(R.id.playerTempText);
		waitFor(() -> "24 °C".equals(temp.getText().toString()));
		assertEquals(app.getColor(R.color.h9_idle), temp.getCurrentTextColor());
		camera.pushEvent("td=hot");
		waitFor(() -> temp.getCurrentTextColor() == app.getColor(R.color.h9_detected));
	}

	@Test
	public void aStoppedRecordingGoesOnToTheMp4Conversion() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		camera.set("/config/stream_info.cgi", "vprofile1", "H264"); // the camera's one profile is H.264
		camera.set("/config/stream_info.cgi", "vprofileurl1", "/video/ACVS-H264.cgi");
		camera.set("/config/stream_info.cgi", "vprofileres1", "640x352");
		openCamera(localList(), "campw1");
		waitFor(() -> find(CamLiveviewFragment.class) != null && find(CamLiveviewFragment.class).getView() != null);
		CamLiveviewFragment live = find(CamLiveviewFragment.class);
		// the H.264 decoder draws on a TextureView's surface, which a window with hardware drawing gives it
		attachSurfaces(live.getView().findViewById(R.id.mydlinkCamPlayer));
		MydlinkCamPlayer player = live.getView().findViewById(R.id.mydlinkCamPlayer);
		waitFor(() -> player.getSurfaceView() != null && "MediaCodec".equals(player.getSurfaceView().getDecoderName()));
		live.getView().findViewById(R.id.imgVideoRecord).performClick();
		File folder = new File(LiteUtils.getPictureFolder(true));
		waitFor(() -> folder.list((dir, name) -> name.endsWith(".h264") && new File(dir, name).length() > 0).length == 1 && new File(folder, "audio.raw").exists());
		// the clip is the camera's H.264: its first NAL unit is an SPS 40 macroblocks (640) wide
		assertEquals(39, org.jcodec.codecs.h264.io.model.SeqParameterSet.read(org.jcodec.codecs.h264.H264Utils.nextNALUnit(java.nio.ByteBuffer.wrap(java.nio.file.Files
				.readAllBytes(folder.listFiles((dir, name) -> name.endsWith(".h264"))[0].toPath()))).slice().position(1)).picWidthInMbsMinus1);
		live.getView().findViewById(R.id.imgVideoRecord).performClick();
		// the conversion takes the clip's H.264 and sound and clears them away; here MediaCodec encodes no
		// AAC and MediaExtractor reads nothing back (README, Limits), so its last step reports a failure
		waitFor(() -> folder.list((dir, name) -> name.endsWith(".h264") || name.startsWith("audio.")).length == 0
				&& app.getString(R.string.recording_failed_msg).equals(ShadowToast.getTextOfLatestToast()));
	}

}
