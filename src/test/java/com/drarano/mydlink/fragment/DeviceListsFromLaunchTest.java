package com.drarano.mydlink.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.content.Intent;
import android.os.Looper;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.drarano.framework.openapi.EventListener;
import com.drarano.framework.ui.RealTabHostShadow;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.openapi.OpenApiUtils.ApiResult;
import com.drarano.mydlink.fcm.FcmManager;
import com.drarano.mydlink.lite20.FeatureFlags;
import com.drarano.mydlink.lite20.LaunchActivity;
import com.drarano.mydlink.lite20.LiteUtils;
import com.drarano.mydlink.lite20.MainActivity;
import com.drarano.mydlink.lite20.config.LiteConfig;
import com.drarano.mydlink.gui.ThirdPartyActivity;
import com.drarano.mydlink.model.AppState;
import com.drarano.mydlink.lite20.PortalWebViewShadow;
import com.drarano.mydlink.service.FWService;
import com.drarano.mydlink.service.GetEventService;
import com.drarano.mydlink.service.LATService;
import com.drarano.media.ui.MediaView;
import com.drarano.mydlink.fragment.view.MydlinkCamPlayer;
import com.drarano.mydlinkbaby.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.ConfigCdnStandin;
import standin.RelayStandin;
import standin.StandinCamera;
import standin.StandinCloud;
import standin.StandinDcpPeer;
import standin.StandinTlsFront;

/**
 * The lite20 device lists and live view from the app's start (LaunchActivity, then MainActivity),
 * against the camera, DCP and cloud stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PortalWebViewShadow.class, RealTabHostShadow.class, RealTabHostShadow.Spec.class})
public class DeviceListsFromLaunchTest {

	private static final String CONFIG = "{\"Device\":{\"Camera\":{\"DCS-825L\":{\"Config\":{\"aOSComingSoon\":[],"
			+ "\"iPhone_app\":[],\"iPad_app\":[],\"Gphone_app\":[\"Baby Camera\"],\"Gtablet_app\":[]},"
			+ "\"Hardware\":{\"A1\":{\"xhdpi\":\"\",\"hdpi\":\"\",\"mdpi\":\"\",\"Setup_qig\":{},\"Feature\":{\"default\":[]},\"Push_sub\":\"1\"}}}}},"
			+ "\"3RDApp\":{},\"Config\":{\"web_pages\":{},\"uap\":{}},\"Unsupported\":{\"mydlink\":[],\"mydlink Home\":[]}}";

	private ConfigCdnStandin cdn;
	private StandinCloud cloud;
	private StandinCamera camera;
	private StandinDcpPeer dcpPeer;
	private StandinTlsFront cameraTls;
	private RelayStandin relay;
	private Application app;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		cdn = new ConfigCdnStandin();
		cdn.start(0);
		cdn.setConfig(CONFIG);
		LiteConfig.devices = null; // static, parsed once: each test's launch reads its own config
		LiteConfig.phoneApps = null;
		LiteConfig.tabletApps = null;
		cdn.setPortalRedirect("http://www.portal.cn.example/");
		cloud = new StandinCloud();
		cloud.start(0);
		cloud.addAccount("owner@home.example", "secret123");
		camera = new StandinCamera();
		camera.setPassword("campw1");
		int http = camera.start(0);
		cameraTls = new StandinTlsFront(http);
		dcpPeer = new StandinDcpPeer("B0:C5:54:00:00:01", "DCS-825L", "campw1");
		dcpPeer.attach(camera);
		int https = cameraTls.start(0);
		dcpPeer.setHttpPorts(http, https);
		System.setProperty("camera.http.port", String.valueOf(http));
		System.setProperty("camera.https.port", String.valueOf(https));
		System.setProperty("dcp.address", "127.0.0.1");
		System.setProperty("dcp.port", String.valueOf(dcpPeer.start(0)));
		System.setProperty("mydlink.config.url", cdn.url() + "/babycam/cfg_devices_babycam.json");
		System.setProperty("mydlink.portal.url", cdn.url() + "/portal");
		System.setProperty("openapi.site", cloud.url());
		System.setProperty("mydlink.web.content", cloud.url());
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		app.getSharedPreferences("dlink_lite20", 0).edit().putBoolean("isCostRemembered", true).commit();
		FcmManager.getInstance().setToken("phone-token-1");
		FeatureFlags.setLoggedIn(false); // static, so a sign-in of an earlier test would carry over
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("\"HomeNet\"");
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		shadowOf(wifi).setConnectionInfo(info);
	}

	@After
	public void tearDown() {
		for (String key : new String[]{"mydlink.config.url", "mydlink.portal.url", "openapi.site", "mydlink.web.content",
				"dcp.address", "dcp.port", "camera.http.port", "camera.https.port"})
			System.clearProperty(key);
		FeatureFlags.setLoggedIn(false); // static: the next test class starts signed out
		FeatureFlags.setDeviceListLoaded(false);
		new AppState().setSoundOn(false); // static: the partner's live view turns it on
		if (FeatureFlags.getSettingsStore() != null) // static too: an upgrade or Wi-Fi watch of the cloud's first camera is not left to the next test
			for (String section : new String[]{"FW_STATUS", "FW_TICKCOUNT", "LAT_STATUS", "LAT_TICKCOUNT"})
				FeatureFlags.getSettingsStore().put(section, "30000001", null);
		// a new app process each test: no camera player (nor the tunnels it holds) of an earlier one
		com.drarano.live.player.PlayerCache.getInstance().releaseConnection("B0C554000001");
		if (relay != null) {
			System.clearProperty("mydlink.relay.host");
			relay.stop();
		}
		dcpPeer.stop();
		cameraTls.stop();
		camera.stop();
		cloud.stop();
		cdn.stop();
	}

	private void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (main != null)
				main.getFragmentManager().executePendingTransactions();
			Thread.interrupted(); // the live view's toolbar scroller interrupts the UI thread when it ends
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	private <T extends Fragment> T find(Class<T> type) {
		for (Fragment f : main.getFragmentManager().getFragments())
			if (type.isInstance(f) && f.isAdded())
				return type.cast(f);
		return null;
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

	/** LaunchActivity, MainActivity, the first-launch intro's OK, then the device tabs. */
	private DevTabFragment start() throws Exception {
		launchMain();
		return tabs();
	}

	/** LaunchActivity, then MainActivity (with the first-launch intro showing). */
	private void launchMain() throws Exception {
		Robolectric.buildActivity(LaunchActivity.class).setup();
		Intent[] next = new Intent[1];
		waitFor(() -> next[0] != null || (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		for (Class<? extends Service> type : new Class[]{GetEventService.class, FWService.class, LATService.class}) {
			Intent intent = new Intent(app, type);
			Service service = Robolectric.buildService(type, intent).create().get();
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
					service.onBind(intent));
		}
		main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The intro's OK, then the device tabs. */
	private DevTabFragment tabs() throws Exception {
		Fragment intro = main.getCurrentFragment();
		if (intro instanceof IntroFragment)
			intro.getView().findViewById(R.id.btnOK).performClick();
		waitFor(() -> find(DevTabFragment.class) != null);
		Dialog ask = ShadowDialog.getLatestDialog();
		if (ask != null && ask.isShowing() && ask.findViewById(R.id.buttonL) != null)
			ask.findViewById(R.id.buttonL).performClick();
		return find(DevTabFragment.class);
	}

	/** The local tab's list once the DCP scan has listed the stand-in camera. */
	private LocalDeviceFragment localList() throws Exception {
		DevTabFragment tabs = start();
		TabHost host = tabs.getView().findViewById(android.R.id.tabhost);
		host.getTabWidget().getChildTabViewAt(0).performClick(); // a tap on the local tab
		waitFor(() -> find(LocalDeviceFragment.class) != null && find(LocalDeviceFragment.class).getView() != null);
		LocalDeviceFragment local = find(LocalDeviceFragment.class);
		waitFor(() -> row(local.getListView(), "DCS-825L") != null);
		return local;
	}

	/** The list row (a visible view) whose detail or title reads text. */
	static View row(ListView list, String text) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			for (int id : new int[]{R.id.txtDetail, R.id.txtTitle}) {
				android.widget.TextView t = child.findViewById(id);
				if (t != null && t.getVisibility() == View.VISIBLE && text.equals(t.getText().toString()))
					return child;
			}
		}
		return null;
	}

	@Test
	public void theLocalListShowsTheCameraFoundByDcp() throws Exception {
		LocalDeviceFragment local = localList();
		assertNotNull(row(local.getListView(), "DCS-825L"));
	}

	/** Taps the camera's row and answers the password prompt. */
	private void openCamera(LocalDeviceFragment local, String password) throws Exception {
		row(local.getListView(), "DCS-825L").performClick();
		waitFor(() -> shown(R.id.input_device_password) != null);
		Dialog prompt = shown(R.id.input_device_password);
		((EditText) prompt.findViewById(R.id.input_device_password)).setText(password);
		// "remember" stays off: the stored form needs the app's blanked key
		((android.widget.CheckBox) prompt.findViewById(R.id.rememberPassword)).setChecked(false);
		prompt.findViewById(R.id.buttonR).performClick();
	}

	/** The showing dialog that holds a view of this id, or null. */
	private static Dialog shown(int id) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(id) != null)
				return d;
		return null;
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

	/** The live view of the local camera, once its player has decoded the stand-in's first frames. */
	private CamLiveviewFragment liveView() throws Exception {
		openCamera(localList(), "campw1");
		waitFor(() -> find(CamLiveviewFragment.class) != null && find(CamLiveviewFragment.class).getView() != null);
		CamLiveviewFragment live = find(CamLiveviewFragment.class);
		MydlinkCamPlayer player = live.getView().findViewById(R.id.mydlinkCamPlayer);
		waitFor(() -> player.getSurfaceView() != null && "MJPEG".equals(player.getSurfaceView().getDecoderName())
				&& player.getSurfaceView().getResW() > 0);
		return live;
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

	/** A camera the account bound earlier (after accepting the terms), through the cloud's own calls; its mydlink number. */
	private String bound(String mac, String name) throws Exception {
		String mydlinkNo = cloud.addDevice(mac, "DCS-825L", "1.02");
		String token = post("/oauth/token", new JSONObject().put("email", "owner@home.example").put("password", "secret123"))
				.getJSONObject("data").getString("access_token");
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

	/** The TextureViews under a view: Robolectric gives them no surface, which a window with hardware drawing would. */
	static void attachSurfaces(View view) {
		if (view instanceof TextureView && ((TextureView) view).getSurfaceTexture() == null)
			((TextureView) view).setSurfaceTexture(new SurfaceTexture(0));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				attachSurfaces(((ViewGroup) view).getChildAt(i));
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
		host.getTabWidget().getChildTabViewAt(0).performClick(); // the local tab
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

	/** First launch: intro, Done, the device tabs; removing a camera from its menu comes back to the tabs, not the intro. */
	@Test
	public void removingACameraAfterTheIntroLandsOnTheDeviceTabs() throws Exception {
		String mydlinkNo = bound("B0:C5:54:00:00:09", "Nursery");
		cloud.setOnline(mydlinkNo, false);
		RemoteDeviceFragment remote = remoteList();
		waitFor(() -> row(remote.getListView(), "Nursery") != null);
		row(remote.getListView(), "Nursery").performClick();
		waitFor(() -> find(CamMenuFragment.class) != null && find(CamMenuFragment.class).getView() != null);
		menu(R.string.REMOVE_DEVICE);
		waitFor(() -> find(CamRemoveDeviceFragment.class) != null && find(CamRemoveDeviceFragment.class).getView() != null);
		find(CamRemoveDeviceFragment.class).getView().findViewById(R.id.btnOK).performClick();
		waitFor(() -> shown(R.id.buttonR) != null);
		shown(R.id.buttonR).findViewById(R.id.buttonR).performClick();
		waitFor(() -> cloud.owner(mydlinkNo) == null && main.getCurrentFragment() instanceof DevTabFragment);
	}

	/** The showing dialog with a text that reads text, or null. */
	private static Dialog saying(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && holds(d.getWindow().getDecorView(), text))
				return d;
		return null;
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
		RemoteDeviceFragment remote = remoteList();
		waitFor(() -> row(remote.getListView(), name) != null);
		row(remote.getListView(), name).performClick();
		waitFor(() -> find(CamLiveviewFragment.class) != null && find(CamLiveviewFragment.class).getView() != null);
		return find(CamLiveviewFragment.class);
	}

	/** The online camera's firmware page, from the remote list through its live view's menu. */
	private CamFirmwareFragment firmwarePage(String name) throws Exception {
		liveView(name).getView().findViewById(R.id.barRightImage).performClick(); // the menu
		waitFor(() -> find(CamMenuFragment.class) != null && find(CamMenuFragment.class).getView() != null);
		menu(R.string.FIRMWARE_UPGRADE);
		waitFor(() -> find(CamFirmwareFragment.class) != null && find(CamFirmwareFragment.class).getView() != null);
		return find(CamFirmwareFragment.class);
	}

	/** "Upgrade now" from the remote camera's firmware page: the remote list starts it, FWService follows it on the cloud to its end. */
	@Test
	public void anUpgradeFromTheRemoteListIsFollowedToItsEnd() throws Exception {
		cdn.setConfig(CONFIG.replace("\"Gphone_app\":[\"Baby Camera\"]", "\"Gphone_app\":[\"mydlinkBaby\"]")); // opens in this app
		String mydlinkNo = bound("B0:C5:54:00:00:01", "Nursery");
		cloud.setDeviceAddress(mydlinkNo, "127.0.0.1", camera.getPort(), "campw1");
		firmwarePage("Nursery").getView().findViewById(R.id.btnOK).performClick();
		// the list starts the upgrade (downloading); FWService asks at once (upgrading) and 10 s later (done)
		waitFor(() -> saying(app.getString(R.string.FirmwareUpgradeSucceedTitle)) != null);
	}

	/**
	 * The stand-in camera on the account, online, under the bundled config (which names this app for it);
	 * the tunnel server knows it with the given local address. Its live view from the remote list, once
	 * the stream's first frames are decoded.
	 */
	private CamLiveviewFragment remoteLiveView(String localIp) throws Exception {
		cdn.setConfig(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/assets/cfg_devices.json")),
				StandardCharsets.UTF_8));
		String mydlinkNo = bound("B0:C5:54:00:00:01", "Nursery");
		cloud.setDeviceAddress(mydlinkNo, "127.0.0.1", camera.getPort(), "campw1");
		relay = new RelayStandin();
		relay.start();
		relay.register(Integer.parseInt(mydlinkNo), "B0:C5:54:00:00:01", "127.0.0.1");
		relay.setInfo(Integer.parseInt(mydlinkNo), "local_ip", localIp);
		int p = camera.getPort();
		relay.setInfo(Integer.parseInt(mydlinkNo), "http_ports", p + "," + p + "," + p + "," + p);
		System.setProperty("mydlink.relay.host", "127.0.0.1:" + relay.getHttpPort());
		CamLiveviewFragment live = liveView("Nursery");
		MydlinkCamPlayer player = live.getView().findViewById(R.id.mydlinkCamPlayer);
		waitFor(() -> player.getSurfaceView() != null && "MJPEG".equals(player.getSurfaceView().getDecoderName())
				&& player.getSurfaceView().getResW() > 0);
		return live;
	}

	@Test
	public void aRemoteCameraShowsFramesOverTheLocalTunnel() throws Exception {
		remoteLiveView("127.0.0.1");
		assertEquals(0, relay.tunnels());
	}

	@Test
	public void aRelayOnlyCameraShowsFramesOverTheRelayWithTheViewingLimitCountingDown() throws Exception {
		CamLiveviewFragment live = remoteLiveView("127.0.0.2");
		assertEquals(1, relay.tunnels());
		android.widget.TextView left = live.getView().findViewById(R.id.txtCountDown);
		waitFor(() -> left.getText().toString().startsWith(": 29"));
	}

	/** A camera on the account: its settings list has the rows of the features the cloud reports for it. */
	@Test
	public void theSettingsListHasTheRowsOfTheFeaturesTheCloudReports() throws Exception {
		remoteLiveView("127.0.0.1").getView().findViewById(R.id.barRightImage).performClick(); // the menu
		waitFor(() -> find(CamMenuFragment.class) != null && find(CamMenuFragment.class).getView() != null);
		menu(R.string.settings);
		waitFor(() -> find(DeviceSettingFragment.class) != null && find(DeviceSettingFragment.class).getView() != null);
		DeviceSettingFragment settings = find(DeviceSettingFragment.class);
		// motion, sound, temperature, Wi-Fi, camera password, LED, PTZ, privacy mode
		for (int id : new int[]{4, 5, 6, 3, 16, 7, 8, 15})
			waitFor(() -> CameraSettingsFixture.hasRow(settings, id));
	}

	/** A partner app's intent (its config entry, the account's token, the camera's name) opens that camera's live view. */
	@Test
	public void aPartnerIntentNamingABoundCameraOpensItsLiveView() throws Exception {
		cdn.setConfig(CONFIG.replace("\"3RDApp\":{}", "\"3RDApp\":{\"Gphone_app\":{\"Partner\":{\"component\":\"com.partner.example\","
				+ "\"class\":\"\",\"action\":\"com.partner.example.BACK\",\"xhdpi\":\"\",\"hdpi\":\"\",\"mdpi\":\"\",\"IntroPage\":[],\"LID\":\"partner\"}}}"));
		String mydlinkNo = bound("B0:C5:54:00:00:01", "Nursery");
		cloud.setDeviceAddress(mydlinkNo, "127.0.0.1", camera.getPort(), "campw1");
		String token = post("/oauth/token", new JSONObject().put("email", "owner@home.example").put("password", "secret123"))
				.getJSONObject("data").getString("access_token");
		launchMain(); // the app's start fetched the config that names the partner
		Intent intent = new Intent(app, ThirdPartyActivity.class)
				.putExtra("arg", ThirdPartyActivity.encryptCredentials("", "", "Nursery"))
				.putExtra("arg2", ThirdPartyActivity.encryptArgs(cloud.url(), token, "partner", "liveview", ""));
		ThirdPartyActivity partner = Robolectric.buildActivity(ThirdPartyActivity.class, intent).setup().get();
		CamLiveviewFragment live = (CamLiveviewFragment) partner.getCurrentFragment();
		waitFor(() -> partner.getDataManager().getData("id_camera_data") != null);
		assertEquals(Integer.parseInt(mydlinkNo), ((AppState) partner.getDataManager().getData("id_camera_data")).getDevice().getMydlinkNo());
		assertEquals(app.getString(R.string.Live_view), ((android.widget.TextView) live.getView().findViewById(R.id.barTitle)).getText().toString());
	}

	/**
	 * The Wi-Fi page's "done" reminder (pushed as the page pushes it after saving the camera's network,
	 * which needs the camera reached through the tunnel): back on the remote list, LATService watches that camera on the cloud.
	 */
	@Test
	public void aWifiChangeStartsTheWatchOfThatCamera() throws Exception {
		cdn.setConfig(CONFIG.replace("\"Gphone_app\":[\"Baby Camera\"]", "\"Gphone_app\":[\"mydlinkBaby\"]")); // opens in this app
		String mydlinkNo = bound("B0:C5:54:00:00:01", "Nursery");
		cloud.setDeviceAddress(mydlinkNo, "127.0.0.1", camera.getPort(), "campw1");
		liveView("Nursery");
		CamWifiRemindingFragment reminder = new CamWifiRemindingFragment();
		reminder.setReminderType(2);
		main.pushFragment(reminder, "CamWifiReminding");
		waitFor(() -> reminder.getView() != null);
		int asked = cloud.requests().size();
		reminder.getView().findViewById(R.id.btnOK).performClick();
		// back on the remote list, whose resume starts the watch; LATService asks the cloud about the camera at once
		waitFor(() -> find(RemoteDeviceFragment.class) != null && find(RemoteDeviceFragment.class).isResumed()
				&& cloud.requests().subList(asked, cloud.requests().size()).contains("POST /me/device/info"));
	}

}
