package com.drarano.mydlink.fragment.account;

import static com.drarano.mydlink.fragment.LiteLaunchFixture.shown;
import static com.drarano.mydlink.fragment.LiteLaunchFixture.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.drarano.framework.openapi.DeviceInfo;
import com.drarano.framework.openapi.EventListener;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.openapi.OpenApiUtils.ApiResult;
import com.drarano.mydlink.fcm.FcmManager;
import com.drarano.mydlink.fragment.DeviceFragmentUtils;
import com.drarano.mydlink.fragment.LocalDeviceFragment;
import com.drarano.mydlink.fragment.RemoteDeviceFragment;
import com.drarano.mydlink.lite20.LaunchActivity;
import com.drarano.mydlink.lite20.LiteUtils;
import com.drarano.mydlink.lite20.FeatureFlags;
import com.drarano.mydlink.lite20.MainActivity;
import com.drarano.mydlink.lite20.config.LiteConfig;
import com.drarano.mydlink.service.FWService;
import com.drarano.mydlink.service.GetEventService;
import com.drarano.mydlink.service.LATService;
import com.drarano.mydlinkbaby.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import standin.ConfigCdnStandin;
import standin.StandinCloud;

/**
 * The set-up the account tests share: the config CDN and cloud stand-ins with the account, the app's
 * settings pointed at them, LaunchActivity then MainActivity, and the way to the account menu.
 */
abstract class AccountFixture {

	/** The device config the app downloads, asked for once the cloud stand-in runs. */
	abstract String deviceConfig();

	/** The settings pointed at the cloud stand-in. */
	String[] cloudSettings() {
		return new String[]{"openapi.site", "mydlink.web.content", "mydlink.web.account"};
	}

	/** The stand-in camera model the device config names. */
	static String model() {
		return "{\"Config\":{\"aOSComingSoon\":[],\"iPhone_app\":[],\"iPad_app\":[],\"Gphone_app\":[],\"Gtablet_app\":[]},"
				+ "\"Hardware\":{\"A1\":{\"xhdpi\":\"\",\"hdpi\":\"\",\"mdpi\":\"\",\"Setup_qig\":{},\"Feature\":{\"default\":[]},\"Push_sub\":\"1\"}}}";
	}

	ConfigCdnStandin cdn;
	StandinCloud cloud;
	Application app;
	MainActivity main;
	/** MainActivity's controller, for the system's rebuild of it. */
	ActivityController<MainActivity> screen;

	@Before
	public void setUp() throws Exception {
		cdn = new ConfigCdnStandin();
		cdn.start(0);
		cdn.setPortalRedirect("http://www.portal.cn.example/");
		cloud = new StandinCloud();
		cloud.start(0);
		cdn.setConfig(deviceConfig());
		cloud.addAccount("owner@home.example", "secret123");
		acceptTerms("owner@home.example", "secret123");
		clearStatics();
		System.setProperty("mydlink.config.url", cdn.url() + "/babycam/cfg_devices_babycam.json");
		System.setProperty("mydlink.portal.url", cdn.url() + "/portal");
		for (String key : cloudSettings())
			System.setProperty(key, cloud.url());
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		app.getSharedPreferences("dlink_lite20", 0).edit().putBoolean("isCostRemembered", true).commit();
		FcmManager.getInstance().setToken("phone-token-1");
	}

	/** The sign-in state and device config a test leaves in this JVM's statics, as a new process has them. */
	static void clearStatics() {
		FeatureFlags.setLoggedIn(false);
		FeatureFlags.setPushEnabled(false);
		LiteConfig.devices = null;
		LiteConfig.phoneApps = null;
		LiteConfig.tabletApps = null;
		LiteConfig.setup = null;
	}

	@After
	public void tearDown() {
		clearStatics();
		for (String key : new String[]{"mydlink.config.url", "mydlink.portal.url"})
			System.clearProperty(key);
		for (String key : cloudSettings())
			System.clearProperty(key);
		cloud.stop();
		cdn.stop();
	}

	String token;

	/** The account's terms of use accepted earlier, through the cloud's own calls. */
	private void acceptTerms(String email, String password) throws Exception {
		JSONObject answer = post("/oauth/token", new JSONObject().put("email", email).put("password", password));
		token = answer.getJSONObject("data").getString("access_token");
		post("/me/profile?access_token=" + token, new JSONObject().put("tos_accepted", true));
	}

	JSONObject post(String path, JSONObject body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(cloud.url() + path).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
		try (InputStream in = connection.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			// the app's clock goes on with the test's, for its delayed steps
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (main != null)
				main.getFragmentManager().executePendingTransactions();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	/** LaunchActivity until it starts MainActivity, then MainActivity. */
	MainActivity start() throws Exception {
		Robolectric.buildActivity(LaunchActivity.class).setup();
		Intent[] next = new Intent[1];
		waitFor(() -> next[0] != null || (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		for (Class<? extends Service> type : Arrays.asList(GetEventService.class, FWService.class, LATService.class)) {
			// bindService hands out the service's own binder, as the system would
			Intent intent = new Intent(app, type);
			Service service = Robolectric.buildService(type, intent).create().get();
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
					service.onBind(intent));
		}
		screen = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
		main = screen.get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	<T extends Fragment> T find(Class<T> type) {
		for (Fragment f : main.getFragmentManager().getFragments())
			if (type.isInstance(f))
				return type.cast(f);
		return null;
	}

	/**
	 * Started signed in: MainActivity's own cloud client signs in against the stand-in and the app keeps
	 * what LoginFragment's sign-in leaves (the user data with the typed e-mail and password, the
	 * signed-in flag, push available); the intro's OK then opens the remote list, whose bar's menu button opens the
	 * account menu.
	 */
	MenuFragment accountMenu() throws Exception {
		startSignedIn();
		main.getCurrentFragment().getView().findViewById(R.id.btnOK).performClick();
		if (LiteUtils.isLargeScreen(main)) {
			// a large screen's intro opens the local list, whose bottom bar goes to the remote list
			waitFor(() -> find(LocalDeviceFragment.class) != null && shown(find(LocalDeviceFragment.class).getView()));
			tap(find(LocalDeviceFragment.class).getView().findViewById(R.id.btnOK));
		}
		waitFor(() -> find(RemoteDeviceFragment.class) != null && find(RemoteDeviceFragment.class).getView() != null);
		// the list's chain ends with the account's services
		waitFor(() -> main.getDataManager().getData("id_userServiceInfo") != null);
		find(RemoteDeviceFragment.class).getView().findViewById(R.id.barLeftImage).performClick();
		waitFor(() -> find(MenuFragment.class) != null && shown(find(MenuFragment.class).getView()));
		return find(MenuFragment.class);
	}

	/** LaunchActivity then MainActivity, on its first-launch intro, signed in as LoginFragment's sign-in leaves it. */
	void startSignedIn() throws Exception {
		start();
		OpenApiHelper api = (OpenApiHelper) main.getDataManager().getData("id_openapi_ctrl");
		Integer[] code = {null};
		EventListener answer = (event, data) -> code[0] = ((ApiResult) data).getCode();
		api.addListener(answer);
		api.getUserTokenByUserPass("", "owner@home.example", "secret123", 1019);
		waitFor(() -> code[0] != null);
		api.removeListener(answer);
		assertEquals(200, (int) code[0]);
		DeviceInfo user = api.getAccountInfo();
		user.setToken("owner@home.example");
		user.setSecret("secret123");
		DeviceFragmentUtils.saveUserData(main, main.getDataManager(), user);
		FeatureFlags.setLoggedIn(true);
		// the sign-in page marks push as available once the phone has its push token
		app.getSharedPreferences("dlink_lite20", 0).edit().putBoolean("isGooglePlayServiceSupported", true).commit();
	}

	/** The row of the account menu (or of an account page) a user finds by its word: the row a touch on the word, once shown with a size, lands in (on a row that opens nothing, the word's nearest ancestor with an id). */
	View menuRow(Fragment menu, String word) throws InterruptedException {
		ArrayList<View> found = new ArrayList<>();
		menu.getView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
		found.removeIf(v -> !(v instanceof TextView) || !word.equals(((TextView) v).getText().toString()));
		assertEquals(word, 1, found.size());
		waitFor(() -> shown(found.get(0)));
		View row = found.get(0);
		while (!row.isClickable() && (row == found.get(0) || row.getId() == View.NO_ID))
			row = (View) row.getParent();
		return row;
	}

	/** The app left and come back to: MainActivity paused, then resumed as the system does it, for the reason given (a screen lock, the background). */
	void pauseAndResume(String reason) {
		ReflectionHelpers.callInstanceMethod(Activity.class, main, "performPause");
		ReflectionHelpers.callInstanceMethod(Activity.class, main, "performResume",
				ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, reason));
	}

	/** Opens a page from the menu or a page by clicking the row, and gives the page then shown. */
	<T extends Fragment> T open(Fragment from, int row, Class<T> page) throws Exception {
		from.getView().findViewById(row).performClick();
		waitFor(() -> page.isInstance(main.getCurrentFragment()) && main.getCurrentFragment().getView() != null);
		return page.cast(main.getCurrentFragment());
	}
}
