package com.drarano.mydlink.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;

import com.drarano.framework.nusp.model.CameraModels;
import com.drarano.framework.openapi.EventListener;
import com.drarano.framework.router.RouterController;
import com.drarano.framework.ui.RealTabHostShadow;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.openapi.OpenApiUtils.ApiResult;
import com.drarano.mydlink.lite20.FeatureFlags;
import com.drarano.mydlink.lite20.LiteUtils;
import com.drarano.mydlink.lite20.config.LiteConfig;
import com.drarano.mydlink.gui.ThirdPartyActivity;
import com.drarano.mydlink.model.AppState;
import com.drarano.mydlink.lite20.PortalWebViewShadow;
import com.drarano.media.ui.MediaView;
import com.drarano.mydlink.fragment.routerstatus.RouterSettingLandFragment;
import com.drarano.mydlink.fragment.routerstatus.RouterStatusLandFragment;
import com.drarano.mydlink.fragment.view.MydlinkCamPlayer;
import com.drarano.mydlinkbaby.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import standin.RelayStandin;
import standin.StandinRouter;

/**
 * The lite20 device lists and live view from the app's start (LaunchActivity, then MainActivity),
 * against the camera, DCP and cloud stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PortalWebViewShadow.class, RealTabHostShadow.class, RealTabHostShadow.Spec.class})
public class DeviceListsFromLaunchTest extends LiteLaunchFixture {

	private static final String CONFIG = "{\"Device\":{\"Camera\":{\"DCS-825L\":{\"Config\":{\"aOSComingSoon\":[],"
			+ "\"iPhone_app\":[],\"iPad_app\":[],\"Gphone_app\":[\"Baby Camera\"],\"Gtablet_app\":[]},"
			+ "\"Hardware\":{\"A1\":{\"xhdpi\":\"\",\"hdpi\":\"\",\"mdpi\":\"\",\"Setup_qig\":{},\"Feature\":{\"default\":[]},\"Push_sub\":\"1\"}}}}},"
			+ "\"3RDApp\":{},\"Config\":{\"web_pages\":{},\"uap\":{}},\"Unsupported\":{\"mydlink\":[],\"mydlink Home\":[]}}";

	private RelayStandin relay;
	private StandinRouter router;

	@Before
	public void setUp() {
		cdn.setConfig(CONFIG);
		LiteConfig.devices = null; // static, parsed once: each test's launch reads its own config
		LiteConfig.phoneApps = null;
		LiteConfig.tabletApps = null;
	}

	@After
	public void tearDown() {
		new AppState().setSoundOn(false); // static: the partner's live view turns it on
		if (FeatureFlags.getSettingsStore() != null) // static too: an upgrade or Wi-Fi watch of the cloud's cameras is not left to the next test
			for (String section : new String[]{"FW_STATUS", "FW_TICKCOUNT", "LAT_STATUS", "LAT_TICKCOUNT"})
				for (String mydlinkNo : new String[]{"30000001", "30000002"})
					FeatureFlags.getSettingsStore().put(section, mydlinkNo, null);
		if (relay != null) {
			System.clearProperty("mydlink.relay.host");
			relay.stop();
		}
		if (router != null)
			router.stop();
	}

	private JSONObject post(String path, JSONObject body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(cloud.url() + path).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
		try (InputStream in = connection.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void theLocalListShowsTheCameraFoundByDcp() throws Exception {
		LocalDeviceFragment local = localList();
		assertNotNull(row(local.getListView(), "DCS-825L"));
	}

	@Test
	public void bothTabsShowTheirWordsAndATapSwitchesBetweenTheLists() throws Exception {
		remoteList();
		android.widget.TabWidget bar = ((TabHost) find(DevTabFragment.class).getView().findViewById(android.R.id.tabhost)).getTabWidget();
		assertEquals(app.getString(R.string.local_cameras), text(bar.getChildTabViewAt(0)));
		assertEquals(app.getString(R.string.remote_devices), text(bar.getChildTabViewAt(1)));
		tap(bar.getChildTabViewAt(0));
		waitFor(() -> find(LocalDeviceFragment.class) != null && find(LocalDeviceFragment.class).getView() != null
				&& row(find(LocalDeviceFragment.class).getListView(), "DCS-825L") != null);
		assertTrue(bar.getChildTabViewAt(0).isSelected() && !bar.getChildTabViewAt(1).isSelected());
		tap(bar.getChildTabViewAt(1));
		waitFor(() -> find(RemoteDeviceFragment.class) != null && find(RemoteDeviceFragment.class).getView() != null
				&& find(LocalDeviceFragment.class) == null);
	}

	/** The word a tab indicator shows. */
	private static String text(View tab) {
		return ((android.widget.TextView) ((ViewGroup) tab).getChildAt(0)).getText().toString();
	}

	@Test
	public void aWrongCameraPasswordIsRefused() throws Exception {
		LocalDeviceFragment local = localList();
		openCamera(local, "not-the-password");
		waitFor(() -> shown(R.id.buttonDone) != null && ((android.widget.TextView) shown(R.id.buttonDone)
				.findViewById(R.id.customMessage)).getText().toString()
				.equals(app.getString(R.string.local_device_password_failed_content)));
		assertNull(find(CamLiveviewFragment.class));
		assertEquals("campw1", dcpPeer.getPassword());
	}

	@Test
	public void liveViewShowsTheCamerasFramesAndPlaysItsSound() throws Exception {
		List<byte[]> played = new CopyOnWriteArrayList<>();
		ShadowAudioTrack.OnAudioDataWrittenListener ear = (track, data, format) -> played.add(data);
		ShadowAudioTrack.addAudioDataListener(ear);
		try {
			CamLiveviewFragment live = liveView();
			MediaView video = ((MydlinkCamPlayer) live.getView().findViewById(R.id.mydlinkCamPlayer)).getSurfaceView();
			assertEquals(320, video.getResW());
			assertEquals(240, video.getResH());
			assertEquals(0, played.size());
			live.getView().findViewById(R.id.imgSound).performClick();
			waitFor(() -> played.size() > 0);
			assertTrue(camera.requests().toString().contains("GET /av2/ACAS-ULAW.cgi"));
		} finally {
			ShadowAudioTrack.removeAudioDataListener(ear);
		}
	}

	@Test
	public void aPtzTapMovesTheCamera() throws Exception {
		CamLiveviewFragment live = liveView();
		String tilt = camera.get("/config/ptz_pos.cgi", "t");
		live.getView().findViewById(R.id.btnPtzUp).performClick();
		waitFor(() -> camera.requests().toString().contains("/cgi/ptdc.cgi?command=set_relative_pos"));
		waitFor(() -> !tilt.equals(camera.get("/config/ptz_pos.cgi", "t")));
	}

	/**
	 * Started signed in: MainActivity's own cloud client signs in against the stand-in cloud and the
	 * app keeps what a sign-in leaves (the client with the account's token, the user data, the signed-in
	 * flag); the device tabs then open on the remote list, which loads itself from the cloud.
	 */
	private RemoteDeviceFragment remoteList() throws Exception {
		launchMain();
		OpenApiHelper api = (OpenApiHelper) main.getDataManager().getData("id_openapi_ctrl");
		Integer[] code = {null};
		EventListener answer = (event, data) -> {
			if (((ApiResult) data).getResultCode() == 1019)
				code[0] = ((ApiResult) data).getCode();
		};
		api.addListener(answer);
		api.getUserTokenByUserPass(cloud.url(), "owner@home.example", "secret123", 1019);
		waitFor(() -> code[0] != null);
		api.removeListener(answer);
		assertEquals(200, (int) code[0]);
		main.getDataManager().putData("id_user_data", api.getAccountInfo());
		FeatureFlags.setLoggedIn(true);
		tabs();
		waitFor(() -> find(RemoteDeviceFragment.class) != null && find(RemoteDeviceFragment.class).getView() != null);
		return find(RemoteDeviceFragment.class);
	}

	/** The account's token, as a sign-in at the cloud gives it. */
	private String token() throws Exception {
		return post("/oauth/token", new JSONObject().put("email", "owner@home.example").put("password", "secret123"))
				.getJSONObject("data").getString("access_token");
	}

	/** A camera the account bound earlier (after accepting the terms), through the cloud's own calls; its mydlink number. */
	private String bound(String mac, String name) throws Exception {
		String mydlinkNo = cloud.addDevice(mac, "DCS-825L", "1.02");
		String token = token();
		post("/me/profile?access_token=" + token, new JSONObject().put("tos_accepted", true));
		post("/me/device/add?access_token=" + token, new JSONObject().put("mac", mac).put("name", name));
		return mydlinkNo;
	}

	@Test
	public void anOfflineCameraInTheRemoteListOpensItsMenu() throws Exception {
		String mydlinkNo = bound("B0:C5:54:00:00:09", "Nursery");
		cloud.setOnline(mydlinkNo, false);
		RemoteDeviceFragment remote = remoteList();
		waitFor(() -> row(remote.getListView(), "Nursery") != null);
		assertTrue(cloud.requests().toString().contains("GET /me/device/list"));
		row(remote.getListView(), "Nursery").performClick();
		waitFor(() -> find(CamMenuFragment.class) != null && find(CamMenuFragment.class).getView() != null);
		assertNull(find(CamLiveviewFragment.class));
	}

	@Test
	public void aSnapshotWritesAJpegFile() throws Exception {
		CamLiveviewFragment live = liveView();
		attachSurfaces(live.getView().findViewById(R.id.mydlinkCamPlayer));
		live.getView().findViewById(R.id.imgSnapshot).performClick();
		File folder = new File(LiteUtils.getPictureFolder(true));
		waitFor(() -> folder.listFiles() != null && folder.listFiles().length == 1 && folder.listFiles()[0].length() > 0);
		File shot = folder.listFiles()[0];
		assertTrue(shot.getName(), shot.getName().matches("B0C554000001_\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}\\.jpg"));
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(shot.getPath(), bounds);
		assertTrue(bounds.outWidth > 0);
	}

	@Test
	public void joiningTheLocalCameraBindsItOnTheCloud() throws Exception {
		String mydlinkNo = cloud.addDevice("B0:C5:54:00:00:01", "DCS-825L", "1.02");
		dcpPeer.attach(cloud);
		remoteList();
		TabHost host = find(DevTabFragment.class).getView().findViewById(android.R.id.tabhost);
		tap(host.getTabWidget().getChildTabViewAt(0)); // the local tab
		waitFor(() -> find(LocalDeviceFragment.class) != null && find(LocalDeviceFragment.class).getView() != null
				&& row(find(LocalDeviceFragment.class).getListView(), "DCS-825L") != null);
		row(find(LocalDeviceFragment.class).getListView(), "DCS-825L").findViewById(R.id.imgRight).performClick();
		waitFor(() -> find(JoinToMydlinkFragment.class) != null && find(JoinToMydlinkFragment.class).getView() != null);
		View join = find(JoinToMydlinkFragment.class).getView();
		((EditText) join.findViewById(R.id.input_device_password)).setText("campw1");
		join.findViewById(R.id.btnRight).performClick();
		// "join this camera to your account?": yes
		waitFor(() -> shown(R.id.buttonR) != null);
		shown(R.id.buttonR).findViewById(R.id.buttonR).performClick();
		// the bind ends on the setup-completed page
		waitFor(() -> find(com.drarano.mydlink.litewizard.SetupCompletedFragment.class) != null);
		assertEquals("owner@home.example", cloud.owner(mydlinkNo));
		assertEquals("1", dcpPeer.get("G"));
	}

	/** Taps the camera menu's item with this label. */
	private void menu(int label) {
		android.widget.GridView grid = find(CamMenuFragment.class).getView().findViewById(R.id.features).findViewById(R.id.gridview);
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (app.getString(label).equals(((android.widget.TextView) grid.getAdapter().getView(i, null, grid)
					.findViewById(R.id.menuLabel)).getText().toString())) {
				grid.performItemClick(null, i, i);
				return;
			}
		throw new AssertionError("no menu item " + app.getString(label));
	}

	/** First launch: intro, Done, the device tabs; removing a camera from its menu (its confirm titled above its text) comes back to the tabs, not the intro. */
	@Test
	public void removingACameraAfterTheIntroLandsOnTheDeviceTabs() throws Exception {
		String mydlinkNo = bound("B0:C5:54:00:00:09", "Nursery");
		cloud.setOnline(mydlinkNo, false);
		RemoteDeviceFragment remote = remoteList();
		waitFor(() -> row(remote.getListView(), "Nursery") != null);
		row(remote.getListView(), "Nursery").performClick();
		waitFor(() -> find(CamMenuFragment.class) != null && find(CamMenuFragment.class).getView() != null);
		menu(R.string.REMOVE_DEVICE);
		waitFor(() -> find(CamRemoveDeviceFragment.class) != null && find(CamRemoveDeviceFragment.class).getView() != null
				&& shown(find(CamRemoveDeviceFragment.class).getView().findViewById(R.id.btnOK)));
		tap(find(CamRemoveDeviceFragment.class).getView().findViewById(R.id.btnOK));
		waitFor(() -> shown(R.id.buttonR) != null && shown(shown(R.id.buttonR).findViewById(R.id.buttonR)));
		// the confirm's top-most text is its own title ("Warning"), above what it asks
		assertEquals(R.id.customTitle, topText(shown(R.id.buttonR).getWindow().getDecorView(), null).getId());
		tap(shown(R.id.buttonR).findViewById(R.id.buttonR));
		waitFor(() -> cloud.owner(mydlinkNo) == null && main.getCurrentFragment() instanceof DevTabFragment);
	}

	/** How many showing dialogs have a text that reads text. */
	private static long showing(String text) {
		return ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && holds(d.getWindow().getDecorView(), text)).count();
	}

	private static boolean holds(View view, String text) {
		if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString()))
			return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (holds(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}

	/** The online camera's live view, opened from the remote list. */
	private CamLiveviewFragment liveView(String name) throws Exception {
		remoteList();
		return openFromList(name);
	}

	/** The online camera's live view, opened from the remote list on show. */
	private CamLiveviewFragment openFromList(String name) throws Exception {
		waitFor(() -> find(RemoteDeviceFragment.class) != null && find(RemoteDeviceFragment.class).isResumed()
				&& row(find(RemoteDeviceFragment.class).getListView(), name) != null);
		row(find(RemoteDeviceFragment.class).getListView(), name).performClick();
		waitFor(() -> find(CamLiveviewFragment.class) != null && find(CamLiveviewFragment.class).getView() != null);
		return find(CamLiveviewFragment.class);
	}

	/** "Upgrade now" on the camera's firmware page, reached from its live view's menu. */
	private void upgrade(CamLiveviewFragment live) throws Exception {
		live.getView().findViewById(R.id.barRightImage).performClick(); // the menu
		waitFor(() -> find(CamMenuFragment.class) != null && find(CamMenuFragment.class).getView() != null);
		menu(R.string.FIRMWARE_UPGRADE);
		waitFor(() -> find(CamFirmwareFragment.class) != null && find(CamFirmwareFragment.class).getView() != null);
		find(CamFirmwareFragment.class).getView().findViewById(R.id.btnOK).performClick();
	}

	/**
	 * "Upgrade now" for two cameras, one after the other, from the remote list: the list starts each upgrade, FWService
	 * follows each on the cloud to its success and then stops asking.
	 */
	@Test
	public void upgradesFromTheRemoteListAreFollowedToTheirEnd() throws Exception {
		cdn.setConfig(CONFIG.replace("\"Gphone_app\":[\"Baby Camera\"]", "\"Gphone_app\":[\"mydlinkBaby\"]")); // opens in this app
		for (String[] cam : new String[][]{{"B0:C5:54:00:00:01", "Nursery"}, {"B0:C5:54:00:00:02", "Playroom"}})
			cloud.setDeviceAddress(bound(cam[0], cam[1]), "127.0.0.1", camera.getPort(), "campw1");
		String done = app.getString(R.string.FirmwareUpgradeSucceedTitle);
		// the list starts each upgrade (downloading); FWService asks at once (upgrading) and 10 s later (done)
		upgrade(liveView("Nursery"));
		waitFor(() -> showing(done) == 1);
		upgrade(openFromList("Playroom"));
		waitFor(() -> showing(done) == 2);
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().endsWith("FWUpgradePoller")));
		assertEquals(6, cloud.requests().stream().filter("POST /me/device/upgrade"::equals).count());
	}

	/**
	 * The stand-in camera on the account as "Nursery", online; the tunnel server knows it with the given local address.
	 */
	private void onTheAccount(String localIp) throws Exception {
		String mydlinkNo = bound("B0:C5:54:00:00:01", "Nursery");
		cloud.setDeviceAddress(mydlinkNo, "127.0.0.1", camera.getPort(), "campw1");
		relay = new RelayStandin();
		relay.start();
		relay.register(Integer.parseInt(mydlinkNo), "B0:C5:54:00:00:01", "127.0.0.1");
		relay.setInfo(Integer.parseInt(mydlinkNo), "local_ip", localIp);
		int p = camera.getPort();
		relay.setInfo(Integer.parseInt(mydlinkNo), "http_ports", p + "," + p + "," + p + "," + p);
		System.setProperty("mydlink.relay.host", "127.0.0.1:" + relay.getHttpPort());
	}

	/**
	 * The stand-in camera on the account (see onTheAccount) under the bundled config (which names this app for it):
	 * its live view from the remote list, once the stream's first frames are decoded.
	 */
	private CamLiveviewFragment remoteLiveView(String localIp) throws Exception {
		cdn.setConfig(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/assets/cfg_devices.json")),
				StandardCharsets.UTF_8));
		onTheAccount(localIp);
		CamLiveviewFragment live = liveView("Nursery");
		waitForMjpegFrames(live);
		return live;
	}

	@Test
	public void aRemoteCameraShowsFramesOverTheLocalTunnel() throws Exception {
		remoteLiveView("127.0.0.1");
		assertEquals(0, relay.tunnels());
	}

	@Test
	public void backFromTheLocalLiveViewLandsOnTheLocalList() throws Exception {
		liveView();
		backLandsOn(LocalDeviceFragment.class);
	}

	@Test
	public void backFromTheRemoteLiveViewLandsOnTheRemoteList() throws Exception {
		remoteLiveView("127.0.0.1");
		backLandsOn(RemoteDeviceFragment.class);
	}

	@Test
	public void aRelayOnlyCameraShowsFramesOverTheRelayWithTheViewingLimitCountingDown() throws Exception {
		CamLiveviewFragment live = remoteLiveView("127.0.0.2");
		assertEquals(1, relay.tunnels());
		android.widget.TextView left = live.getView().findViewById(R.id.txtCountDown);
		waitFor(() -> left.getText().toString().startsWith(": 29"));
		// the privacy reply that starts the stream comes on its own thread: what opens next still gets laid out
		tap(live.getView().findViewById(R.id.imgLullaby));
		waitFor(() -> shown(live.getView().findViewById(R.id.imgLullabyPlay)));
	}

	/** The remote camera's settings list (over the local tunnel), from its live view's menu, once it has the row id. */
	private DeviceSettingFragment settings(int id) throws Exception {
		remoteLiveView("127.0.0.1").getView().findViewById(R.id.barRightImage).performClick(); // the menu
		waitFor(() -> find(CamMenuFragment.class) != null && find(CamMenuFragment.class).getView() != null);
		menu(R.string.settings);
		waitFor(() -> find(DeviceSettingFragment.class) != null && find(DeviceSettingFragment.class).getView() != null
				&& CameraSettingsFixture.hasRow(find(DeviceSettingFragment.class), id));
		return find(DeviceSettingFragment.class);
	}

	/** Taps the list's row whose id (extra) is given, or its switch; then the screen it opens, once shown. */
	private <T extends android.app.Fragment> T tap(com.drarano.framework.ui.BaseListFragment list, int id, boolean onSwitch,
			Class<T> opens) throws Exception {
		com.drarano.mydlink.common.ControlListAdapter rows = CameraSettingsFixture.rows(list);
		View row = rows.getView(rows.indexOfItemById(id), null, list.getListView());
		(onSwitch ? row.findViewById(R.id.imageViewRight) : ((ViewGroup) row).getChildAt(0)).performClick();
		waitFor(() -> find(opens) != null && find(opens).getView() != null);
		return find(opens);
	}

	/** A camera on the account: its settings list has the rows of the features the cloud reports for it. */
	@Test
	public void theSettingsListHasTheRowsOfTheFeaturesTheCloudReports() throws Exception {
		DeviceSettingFragment settings = settings(1);
		// motion, sound, temperature, Wi-Fi, camera password, LED, PTZ, privacy mode
		for (int id : new int[]{4, 5, 6, 3, 16, 7, 8, 15})
			waitFor(() -> CameraSettingsFixture.hasRow(settings, id));
	}

	/** Motion detection switched on in the remote camera's settings is set on the camera. */
	@Test
	public void aMotionDetectionChangeReachesTheCamera() throws Exception {
		MotionDetectionFragment motion = tap(settings(4), 4, false, MotionDetectionFragment.class);
		String mask = camera.get("/config/motion.cgi", "mbmask");
		waitFor(() -> mask.equals(((AppState) main.getDataManager().getData("id_camera_data")).getConfig().deviceName));
		tap(motion, 0, true, MotionDetectionFragment.class);
		motion.getView().findViewById(R.id.btnRight).performClick();
		waitFor(() -> "yes".equals(camera.get("/config/motion.cgi", "enable")));
	}

	/** The remote camera renamed in its settings: the camera and the cloud (by its mydlink number) take the new name. */
	@Test
	public void aRenameReachesTheCameraAndTheCloud() throws Exception {
		tap(settings(1), 1, false, DeviceSettingFragment.class);
		android.app.Dialog rename = shown(R.id.editInput);
		((EditText) rename.findViewById(R.id.editInput)).setText("Playroom");
		rename.findViewById(R.id.buttonR).performClick();
		waitFor(() -> "Playroom".equals(camera.get("/config/camera_info.cgi", "name")));
		waitFor(() -> "Playroom".equals(cloudName()));
	}

	/** On a phone, a temperature range picked in the remote camera's settings (camera's 15..30 °C) is set on the camera. */
	@Test
	@Config(qualifiers = "w320dp-h470dp")
	public void aTemperatureRangePickedOnAPhoneReachesTheCamera() throws Exception {
		TempDetectionFragment temperature = tap(settings(6), 6, false, TempDetectionFragment.class);
		waitFor(() -> ((AppState) main.getDataManager().getData("id_camera_data")).getConfig().hue == 30); // the camera's range is read
		View lower = tap(temperature, 2, false, TemperatureRangeFragment.class).getView().findViewById(R.id.textLowerBound);
		waitFor(() -> shown(lower));
		tap(lower);
		waitFor(() -> shown(R.id.pickerFrom) != null && shown(shown(R.id.pickerFrom).findViewById(R.id.buttonR)));
		android.app.Dialog pickers = shown(R.id.pickerFrom);
		for (int id : new int[] {R.id.pickerFrom, R.id.pickerTo})
			assertTrue(shown(pickers.findViewById(id)));
		((android.widget.NumberPicker) pickers.findViewById(R.id.pickerFrom)).setValue(18); // as a turn of each wheel sets it
		((android.widget.NumberPicker) pickers.findViewById(R.id.pickerTo)).setValue(26);
		tap(pickers.findViewById(R.id.buttonR)); // Done
		main.onBackPressed();
		waitFor(() -> temperature.isResumed() && shown(temperature.getView().findViewById(R.id.btnRight)));
		tap(temperature.getView().findViewById(R.id.btnRight)); // Save
		waitFor(() -> "18".equals(camera.get("/config/thermal_detection.cgi", "low_threshold"))
				&& "26".equals(camera.get("/config/thermal_detection.cgi", "high_threshold")));
	}

	/** The name the cloud's device list gives the account's camera. */
	private String cloudName() {
		try {
			return post("/me/device/list?access_token=" + token(), new JSONObject()).getJSONArray("data").getJSONObject(0).getString("name");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The camera password changed in the remote camera's settings is the camera's new password. */
	@Test
	public void aCameraPasswordChangeReachesTheCamera() throws Exception {
		View page = tap(settings(16), 16, false, ChangeCameraPasswordFragment.class).getView();
		((EditText) page.findViewById(R.id.edtCurrentPassword)).setText("campw1");
		((EditText) page.findViewById(R.id.edtNewPassword)).setText("n3w-secret");
		((EditText) page.findViewById(R.id.edtConfirmPassword)).setText("n3w-secret");
		page.findViewById(R.id.btnOK).performClick();
		waitFor(() -> "n3w-secret".equals(camera.getPassword()));
	}

	/**
	 * A partner app's intent for the camera on the account (see onTheAccount), once the app's start fetched the
	 * config that names the partner: the account's e-mail and password or its token, and the camera's name.
	 */
	private ThirdPartyActivity partner(String email, String password, String token) throws Exception {
		cdn.setConfig(CONFIG.replace("\"3RDApp\":{}", "\"3RDApp\":{\"Gphone_app\":{\"Partner\":{\"component\":\"com.partner.example\","
				+ "\"class\":\"\",\"action\":\"com.partner.example.BACK\",\"xhdpi\":\"\",\"hdpi\":\"\",\"mdpi\":\"\",\"IntroPage\":[],\"LID\":\"partner\"}}}"));
		onTheAccount("127.0.0.1");
		launchMain();
		Intent intent = new Intent(app, ThirdPartyActivity.class)
				.putExtra("arg", ThirdPartyActivity.encryptCredentials(email, password, "Nursery"))
				.putExtra("arg2", ThirdPartyActivity.encryptArgs(cloud.url(), token, "partner", "liveview", ""));
		return Robolectric.buildActivity(ThirdPartyActivity.class, intent).setup().get();
	}

	/** A partner app's intent with the account's token opens that camera's live view. */
	@Test
	public void aPartnerIntentNamingABoundCameraOpensItsLiveView() throws Exception {
		ThirdPartyActivity partner = partner("", "", token());
		CamLiveviewFragment live = (CamLiveviewFragment) partner.getCurrentFragment();
		waitFor(() -> partner.getDataManager().getData("id_camera_data") != null);
		assertEquals(30000001, ((AppState) partner.getDataManager().getData("id_camera_data")).getDevice().getMydlinkNo());
		assertEquals(app.getString(R.string.Live_view), ((android.widget.TextView) live.getView().findViewById(R.id.barTitle)).getText().toString());
	}

	/** The partner screen goes on with the config the app's start downloaded, not the bundled one (which also names the DCS-820L). */
	@Test
	public void aPartnerIntentKeepsTheDownloadedConfig() throws Exception {
		partner("", "", token());
		assertTrue(LiteConfig.isCamera("DCS-825L"));
		assertFalse(LiteConfig.isCamera("DCS-820L"));
	}

	/** A partner app's intent with the account's e-mail and password: the app signs in with them and shows the camera's frames. */
	@Test
	public void aPartnerIntentWithEmailAndPasswordShowsTheCamerasFrames() throws Exception {
		waitForMjpegFrames((CamLiveviewFragment) partner("owner@home.example", "secret123", "").getCurrentFragment());
	}

	/** A partner's live-view intent with neither a token nor an account closes the partner screen. */
	@Test
	public void aPartnerIntentWithoutTokenOrAccountCloses() throws Exception {
		assertTrue(partner("", "", "").isFinishing());
	}

	/** With a wrong password the sign-in is refused, and so is the device list the partner's live view asks for: it ends there. */
	@Test
	public void aPartnerIntentWithAWrongPasswordEndsAtTheRefusedDeviceList() throws Exception {
		ThirdPartyActivity partner = partner("owner@home.example", "not-the-password", "");
		ThreadPoolExecutor calls = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor(() -> cloud.requests().contains("GET /me/device/list") && calls.getActiveCount() == 0 && calls.getQueue().isEmpty());
		shadowOf(Looper.getMainLooper()).idle(); // the answer reaches the partner's live view
		assertNull(partner.getDataManager().getData("id_getDeviceList"));
		assertNull(partner.getDataManager().getData("id_camera_data"));
	}

	/**
	 * Wi-Fi switched off in the remote camera's settings (over the local tunnel): the camera takes it and leaves the
	 * cloud. After the reminder page's Done, back on the remote list, LATService watches that camera on the cloud; once
	 * the camera is back online (a new last access time) and the list is refreshed, the watch reports the change.
	 */
	@Test
	public void aWifiChangeIsWatchedUntilTheCameraIsBackOnline() throws Exception {
		String mydlinkNo = "30000001"; // the cloud's first camera, bound by settings()
		CamWifiSettingFragment wifi = tap(settings(3), 3, false, CamWifiSettingFragment.class);
		waitFor(() -> CameraSettingsFixture.hasRow(wifi, 1));
		tap(wifi, 1, true, CamWifiSettingFragment.class);
		wifi.getView().findViewById(R.id.btnRight).performClick();
		waitFor(() -> "off".equals(camera.get("/config/wireless.cgi", "enable")));
		cloud.setOnline(mydlinkNo, false);
		waitFor(() -> find(CamWifiRemindingFragment.class) != null && find(CamWifiRemindingFragment.class).getView() != null);
		int asked = cloud.requests().size();
		find(CamWifiRemindingFragment.class).getView().findViewById(R.id.btnOK).performClick();
		// back on the remote list, whose resume starts the watch; LATService asks the cloud about the camera at once
		waitFor(() -> find(RemoteDeviceFragment.class) != null && find(RemoteDeviceFragment.class).isResumed()
				&& cloud.requests().subList(asked, cloud.requests().size()).contains("POST /me/device/info"));
		waitFor(() -> !"0".equals(FeatureFlags.getSettingsStore().get("LAT_VALUE", mydlinkNo))); // the camera's last access time so far
		cloud.setOnline(mydlinkNo, true);
		find(RemoteDeviceFragment.class).getView().findViewById(R.id.barRightImage).performClick(); // refresh
		waitFor(() -> showing("Nursery " + app.getString(R.string.wifi_succeed)) == 1);
	}

	/**
	 * A large screen: the stand-in router's dashboard in the detail pane, over the relay's local tunnel, opened as the
	 * remote list opens a router's (no list row opens one: LiteUtils' blank model keywords tell no router from a camera);
	 * its bar's Settings, then its Status, shows the dashboard again, as Settings then Back does.
	 */
	@Test
	@Config(qualifiers = "xlarge-land")
	public void aRoutersSettingsGoBackToItsDashboardByStatusAndByBack() throws Exception {
		router = new StandinRouter("routerpw");
		int port = router.start(0);
		relay = new RelayStandin();
		relay.start();
		relay.register(30005678, "B0C554000010", "127.0.0.1");
		relay.setInfo(30005678, "local_ip", "127.0.0.1");
		relay.setInfo(30005678, "http_ports", port + "," + port + "," + port + "," + port);
		System.setProperty("mydlink.relay.host", "127.0.0.1:" + relay.getHttpPort());
		cdn.setConfig(CONFIG.replace("{\"Device\":{", "{\"Device\":{\"Router\":{\"DIR-868L\":{\"Config\":{\"aOSComingSoon\":[],\"iPhone_app\":[],"
				+ "\"iPad_app\":[],\"Gphone_app\":[],\"Gtablet_app\":[]},\"Hardware\":{\"A1\":{\"Feature\":{\"default\":[]}}}}},"));
		launchMain();
		tap(main.getCurrentFragment().getView().findViewById(R.id.btnOK)); // the intro
		waitFor(() -> find(LocalDeviceFragment.class) != null && shown(find(LocalDeviceFragment.class).getView()));
		CameraModels device = new CameraModels();
		device.setName("Home router");
		device.setModelName("DIR-868L");
		device.setMydlinkNo(30005678);
		device.setMacAddress("B0C554000010");
		device.setAdminPassword("routerpw");
		main.getDataManager().putData("id_current_device", device);
		main.getDataManager().putData("id_device_features", Arrays.asList(RouterController.FEATURE_BASIC, RouterController.FEATURE_WIRELESS));
		find(LocalDeviceFragment.class).pushFragment(new RouterStatusLandFragment(), "RTStatusFgmtLand");
		for (boolean back : new boolean[]{false, true}) {
			waitFor(() -> shows(find(RouterStatusLandFragment.class), "HomeNet")); // the router's SSID
			tap(main.findViewById(R.id.btnSetting));
			waitFor(() -> find(RouterSettingLandFragment.class) != null && shown(find(RouterSettingLandFragment.class).getView()));
			if (back)
				main.onBackPressed();
			else
				tap(main.findViewById(R.id.btnStatus));
			waitFor(() -> find(RouterSettingLandFragment.class) == null);
		}
		waitFor(() -> shows(find(RouterStatusLandFragment.class), "HomeNet"));
	}

	/** Whether the page shows, with a size, a text that reads the word. */
	private static boolean shows(android.app.Fragment page, String word) {
		return page != null && page.getView() != null && shownIn(page.getView(), word);
	}
}
