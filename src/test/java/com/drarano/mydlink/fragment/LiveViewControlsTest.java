package com.drarano.mydlink.fragment;

import static org.junit.Assert.assertNotNull;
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
import android.os.Environment;
import android.os.Looper;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.drarano.framework.ui.RealTabHostShadow;
import com.drarano.framework.nusp.model.CameraModels;
import com.drarano.mydlink.fcm.FcmManager;
import com.drarano.mydlink.lite20.FeatureFlags;
import com.drarano.mydlink.lite20.LaunchActivity;
import com.drarano.mydlink.lite20.LiteUtils;
import com.drarano.mydlink.lite20.MainActivity;
import com.drarano.mydlink.lite20.PortalWebViewShadow;
import com.drarano.mydlink.service.FWService;
import com.drarano.mydlink.service.GetEventService;
import com.drarano.mydlink.service.LATService;
import com.drarano.mydlink.fragment.view.MydlinkCamPlayer;
import com.drarano.mydlinkbaby.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.ConfigCdnStandin;
import standin.StandinCamera;
import standin.StandinCloud;
import standin.StandinDcpPeer;
import standin.StandinTlsFront;

/**
 * Live view's controls (record, night mode, white light, resolution) from the app's start,
 * reached as DeviceListsFromLaunchTest reaches live view, against the camera stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PortalWebViewShadow.class, RealTabHostShadow.class, RealTabHostShadow.Spec.class})
public class LiveViewControlsTest {

	private static final String CONFIG = "{\"Device\":{\"Camera\":{\"DCS-825L\":{\"Config\":{\"aOSComingSoon\":[],"
			+ "\"iPhone_app\":[],\"iPad_app\":[],\"Gphone_app\":[\"Baby Camera\"],\"Gtablet_app\":[]},"
			+ "\"Hardware\":{\"A1\":{\"xhdpi\":\"\",\"hdpi\":\"\",\"mdpi\":\"\",\"Setup_qig\":{},\"Feature\":{\"default\":[]},\"Push_sub\":\"1\"}}}}},"
			+ "\"3RDApp\":{},\"Config\":{\"web_pages\":{},\"uap\":{}},\"Unsupported\":{\"mydlink\":[],\"mydlink Home\":[]}}";

	private ConfigCdnStandin cdn;
	private StandinCloud cloud;
	private StandinCamera camera;
	private StandinDcpPeer dcpPeer;
	private StandinTlsFront cameraTls;
	private Application app;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		cdn = new ConfigCdnStandin();
		cdn.start(0);
		cdn.setConfig(CONFIG);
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

}
