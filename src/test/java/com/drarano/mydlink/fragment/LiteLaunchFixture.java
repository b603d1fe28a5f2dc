package com.drarano.mydlink.fragment;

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
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TabHost;

import com.drarano.mydlink.fcm.FcmManager;
import com.drarano.mydlink.lite20.FeatureFlags;
import com.drarano.mydlink.lite20.LaunchActivity;
import com.drarano.mydlink.lite20.MainActivity;
import com.drarano.mydlink.service.FWService;
import com.drarano.mydlink.service.GetEventService;
import com.drarano.mydlink.service.LATService;
import com.drarano.mydlink.fragment.view.MydlinkCamPlayer;
import com.drarano.mydlinkbaby.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import standin.ConfigCdnStandin;
import standin.StandinCamera;
import standin.StandinCloud;
import standin.StandinDcpPeer;
import standin.StandinTlsFront;

/**
 * The lite20 shell from the app's start (LaunchActivity, then MainActivity) against the config CDN, cloud,
 * camera and DCP stand-ins: their set-up and the ways to the device lists and the local camera's live view.
 * The subclass sets the config the CDN serves.
 */
public abstract class LiteLaunchFixture {

	ConfigCdnStandin cdn;
	StandinCloud cloud;
	StandinCamera camera;
	StandinDcpPeer dcpPeer;
	StandinTlsFront cameraTls;
	Application app;
	MainActivity main;

	@Before
	public void setUpStandins() throws Exception {
		cdn = new ConfigCdnStandin();
		cdn.start(0);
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
		com.drarano.framework.dcp.DcpControllerTest.endDcpWorkOfAnEarlierTest();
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
	public void stopStandins() {
		for (String key : new String[]{"mydlink.config.url", "mydlink.portal.url", "openapi.site", "mydlink.web.content",
				"dcp.address", "dcp.port", "camera.http.port", "camera.https.port"})
			System.clearProperty(key);
		FeatureFlags.setLoggedIn(false); // static: the next test class starts signed out
		FeatureFlags.setDeviceListLoaded(false);
		FeatureFlags.setSelectedMac(null); // static too: on a large screen a tap on the camera still selected opens nothing
		// static too: a wait dialog left showing would be dismissed by the next test's first wait view, from its window in a torn-down test
		com.drarano.mydlink.common.WaitViewHelper.showWaitView(main, false, "");
		// a new app process each test: no camera player (nor the tunnels it holds) of an earlier one
		com.drarano.live.player.PlayerCache.getInstance().releaseConnection("B0C554000001");
		dcpPeer.stop();
		cameraTls.stop();
		camera.stop();
		cloud.stop();
		cdn.stop();
	}

	void waitFor(BooleanSupplier done) throws InterruptedException {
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

	<T extends Fragment> T find(Class<T> type) {
		for (Fragment f : main.getFragmentManager().getFragments())
			if (type.isInstance(f) && f.isAdded())
				return type.cast(f);
		return null;
	}

	/** LaunchActivity, MainActivity, the first-launch intro's OK, then the device tabs. */
	DevTabFragment start() throws Exception {
		launchMain();
		return tabs();
	}

	/** LaunchActivity, then MainActivity (with the first-launch intro showing). */
	void launchMain() throws Exception {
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
	DevTabFragment tabs() throws Exception {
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
	LocalDeviceFragment localList() throws Exception {
		DevTabFragment tabs = start();
		TabHost host = tabs.getView().findViewById(android.R.id.tabhost);
		tap(host.getTabWidget().getChildTabViewAt(0)); // the local tab
		waitFor(() -> find(LocalDeviceFragment.class) != null && find(LocalDeviceFragment.class).getView() != null);
		LocalDeviceFragment local = find(LocalDeviceFragment.class);
		waitFor(() -> row(local.getListView(), "DCS-825L") != null);
		return local;
	}

	/** Whether a user sees the view: shown, with a size. */
	public static boolean shown(View view) {
		return view != null && view.isShown() && view.getWidth() > 0 && view.getHeight() > 0;
	}

	/** Whether a text of the row, shown with a size, reads the word and lies inside the row's rectangle on screen. */
	public static boolean shownIn(View row, String word) {
		if (row instanceof TextView && word.equals(((TextView) row).getText().toString()))
			return shown(row);
		if (row instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
				View child = ((ViewGroup) row).getChildAt(i);
				if (shownIn(child, word) && onScreen(row).contains(onScreen(child)))
					return true;
			}
		return false;
	}

	/** A user's scroll to the view (a ScrollView around it brings it on screen): then it lies wholly in the window. */
	public static <V extends View> V reach(V view) {
		view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
		Rect seen = new Rect();
		assertTrue(view + " on screen", view.getGlobalVisibleRect(seen) && seen.height() == view.getHeight() && seen.height() > 0);
		return view;
	}

	/** Where the view lies on the screen. */
	public static Rect onScreen(View view) {
		int[] xy = new int[2];
		view.getLocationOnScreen(xy);
		return new Rect(xy[0], xy[1], xy[0] + view.getWidth(), xy[1] + view.getHeight());
	}

	/** A user's tap: on a view that is shown, with a size. */
	public static void tap(View view) {
		assertTrue(shown(view));
		view.performClick();
	}

	/** The top-most TextView under view that is shown with a size, or top if none is higher. */
	public static TextView topText(View view, TextView top) {
		if (view instanceof TextView && shown(view) && (top == null || onScreen(view).top < onScreen(top).top))
			top = (TextView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				top = topText(((ViewGroup) view).getChildAt(i), top);
		return top;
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
	void openCamera(LocalDeviceFragment local, String password) throws Exception {
		row(local.getListView(), "DCS-825L").performClick();
		waitFor(() -> shown(R.id.input_device_password) != null);
		Dialog prompt = shown(R.id.input_device_password);
		((EditText) prompt.findViewById(R.id.input_device_password)).setText(password);
		// "remember" stays off: the stored form needs the app's blanked key
		((android.widget.CheckBox) prompt.findViewById(R.id.rememberPassword)).setChecked(false);
		prompt.findViewById(R.id.buttonR).performClick();
	}

	/** The system back from a live view closes it: the list it came from shows, with no dialog (of this test's activity). */
	void backLandsOn(Class<? extends android.app.Fragment> list) throws Exception {
		main.onBackPressed();
		waitFor(() -> find(CamLiveviewFragment.class) == null && find(list) != null && find(list).isResumed()
				&& ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing() && d.getOwnerActivity() == main));
	}

	/** The showing dialog that holds a view of this id, or null. */
	static Dialog shown(int id) {
		return showingDialog(d -> d.findViewById(id) != null);
	}

	/** The first showing dialog that matches, or null. */
	static Dialog showingDialog(Predicate<Dialog> matches) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && matches.test(d))
				return d;
		return null;
	}

	/** The live view of the local camera, once its player has decoded the stand-in's first frames. */
	CamLiveviewFragment liveView() throws Exception {
		openCamera(localList(), "campw1");
		waitFor(() -> find(CamLiveviewFragment.class) != null && find(CamLiveviewFragment.class).getView() != null);
		CamLiveviewFragment live = find(CamLiveviewFragment.class);
		waitForMjpegFrames(live);
		return live;
	}

	/** Waits until the live view's player has decoded the stream's first MJPEG frames. */
	void waitForMjpegFrames(CamLiveviewFragment live) throws InterruptedException {
		MydlinkCamPlayer player = live.getView().findViewById(R.id.mydlinkCamPlayer);
		waitFor(() -> player.getSurfaceView() != null && "MJPEG".equals(player.getSurfaceView().getDecoderName())
				&& player.getSurfaceView().getResW() > 0);
	}

	/** The TextureViews under a view: Robolectric gives them no surface, which a window with hardware drawing would. */
	static void attachSurfaces(View view) {
		if (view instanceof TextureView && ((TextureView) view).getSurfaceTexture() == null)
			((TextureView) view).setSurfaceTexture(new SurfaceTexture(0));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				attachSurfaces(((ViewGroup) view).getChildAt(i));
	}
}
