package com.drarano.mydlink.fragment.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drarano.framework.openapi.DeviceInfo;
import com.drarano.framework.openapi.EventListener;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.openapi.OpenApiUtils.ApiResult;
import com.drarano.mydlink.fcm.FcmManager;
import com.drarano.mydlink.fragment.DeviceFragmentUtils;
import com.drarano.mydlink.fragment.IntroFragment;
import com.drarano.mydlink.fragment.LoginFragment;
import com.drarano.mydlink.fragment.RemoteDeviceFragment;
import com.drarano.mydlink.lite20.LaunchActivity;
import com.drarano.mydlink.lite20.FeatureFlags;
import com.drarano.mydlink.lite20.MainActivity;
import com.drarano.mydlink.lite20.config.LiteConfig;
import com.drarano.mydlink.lite20.PortalWebViewShadow;
import com.drarano.mydlink.service.FWService;
import com.drarano.mydlink.service.GetEventService;
import com.drarano.mydlink.service.LATService;
import com.drarano.mydlinkbaby.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import standin.ConfigCdnStandin;
import standin.StandinCloud;

/**
 * The sign-in page's "forgot password" link and the account menu from the app's start: LaunchActivity,
 * then MainActivity with the first-launch intro and, started signed in, the remote list and the
 * account pages, against the cloud stand-in. (A typed sign-in is refused by LoginFragment's blank
 * patterns and a router is not told from a camera with LiteUtils' blank model keywords: not tested.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalWebViewShadow.class)
public class AccountFromLaunchTest {

	/** The device config the app downloads: the stand-in camera model it supports. */
	private static final String CONFIG = "{\"Device\":{\"Camera\":{\"DCS-8000LH\":" + model() + "}},"
			+ "\"3RDApp\":{},\"Config\":{\"web_pages\":{},\"uap\":{}},\"Unsupported\":{\"mydlink\":[],\"mydlink Home\":[]}}";

	private static String model() {
		return "{\"Config\":{\"aOSComingSoon\":[],\"iPhone_app\":[],\"iPad_app\":[],\"Gphone_app\":[],\"Gtablet_app\":[]},"
				+ "\"Hardware\":{\"A1\":{\"xhdpi\":\"\",\"hdpi\":\"\",\"mdpi\":\"\",\"Setup_qig\":{},\"Feature\":{\"default\":[]},\"Push_sub\":\"1\"}}}";
	}

	private ConfigCdnStandin cdn;
	private StandinCloud cloud;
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
		acceptTerms("owner@home.example", "secret123");
		clearStatics();
		System.setProperty("mydlink.config.url", cdn.url() + "/babycam/cfg_devices_babycam.json");
		System.setProperty("mydlink.portal.url", cdn.url() + "/portal");
		System.setProperty("openapi.site", cloud.url());
		System.setProperty("mydlink.web.content", cloud.url());
		System.setProperty("mydlink.web.account", cloud.url());
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		app.getSharedPreferences("dlink_lite20", 0).edit().putBoolean("isCostRemembered", true).commit();
		FcmManager.getInstance().setToken("phone-token-1");
	}

	/** The sign-in state and device config a test leaves in this JVM's statics, as a new process has them. */
	private static void clearStatics() {
		FeatureFlags.setLoggedIn(false);
		LiteConfig.devices = null;
		LiteConfig.phoneApps = null;
		LiteConfig.tabletApps = null;
		LiteConfig.setup = null;
	}

	@After
	public void tearDown() {
		clearStatics();
		for (String key : new String[]{"mydlink.config.url", "mydlink.portal.url", "openapi.site", "mydlink.web.content", "mydlink.web.account"})
			System.clearProperty(key);
		cloud.stop();
		cdn.stop();
	}

	private String token;

	/** The account's terms of use accepted earlier, through the cloud's own calls. */
	private void acceptTerms(String email, String password) throws Exception {
		JSONObject answer = post("/oauth/token", new JSONObject().put("email", email).put("password", password));
		token = answer.getJSONObject("data").getString("access_token");
		post("/me/profile?access_token=" + token, new JSONObject().put("tos_accepted", true));
	}

	/** A camera with push notification that reported to the cloud, bound to the account earlier. */
	private void addCamera(String mac, String name) throws Exception {
		String mydlinkNo = cloud.addDevice(mac, "DCS-8000LH", "1.02");
		cloud.setAbilities(mydlinkNo, Collections.<Integer>emptyList(), Arrays.asList(5));
		post("/me/device/add?access_token=" + token, new JSONObject().put("mac", mac).put("name", name));
	}

	private int status(String path, JSONObject body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(cloud.url() + path).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
		return connection.getResponseCode();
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

	private void waitFor(BooleanSupplier done) throws InterruptedException {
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
	private MainActivity start() throws Exception {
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
		main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	private <T extends Fragment> T find(Class<T> type) {
		for (Fragment f : main.getFragmentManager().getFragments())
			if (type.isInstance(f))
				return type.cast(f);
		return null;
	}

	/** The first-launch intro, its Done, then the sign-in tab. */
	private LoginFragment signInPage() throws Exception {
		start();
		Fragment intro = main.getCurrentFragment();
		assertTrue(String.valueOf(intro), intro instanceof IntroFragment);
		intro.getView().findViewById(R.id.btnOK).performClick();
		waitFor(() -> find(LoginFragment.class) != null && find(LoginFragment.class).getView() != null);
		// the push question of the first sign-in page
		Dialog ask = ShadowDialog.getLatestDialog();
		if (ask != null && ask.isShowing())
			ask.findViewById(R.id.buttonL).performClick();
		return find(LoginFragment.class);
	}

	@Test
	public void forgotPasswordOnTheSignInPageOpensTheCloudsPage() throws Exception {
		TextView forgot = signInPage().getView().findViewById(R.id.tv_forgot_pw);
		Spanned text = (Spanned) forgot.getText();
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(forgot);
		waitFor(() -> main.getCurrentFragment() instanceof WebPageFragment);
		WebView web = main.getCurrentFragment().getView().findViewById(R.id.webContent);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(cloud.url() + "/me/user/forgot_pwd?"));
	}

	/**
	 * Started signed in: MainActivity's own cloud client signs in against the stand-in and the app keeps
	 * what LoginFragment's sign-in leaves (the user data with the typed e-mail and password, the
	 * signed-in flag, push available); the intro's OK then opens the remote list, whose bar's menu button opens the
	 * account menu.
	 */
	private MenuFragment accountMenu() throws Exception {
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
		main.getCurrentFragment().getView().findViewById(R.id.btnOK).performClick();
		waitFor(() -> find(RemoteDeviceFragment.class) != null && find(RemoteDeviceFragment.class).getView() != null);
		// the list's chain ends with the account's services
		waitFor(() -> main.getDataManager().getData("id_userServiceInfo") != null);
		find(RemoteDeviceFragment.class).getView().findViewById(R.id.barLeftImage).performClick();
		waitFor(() -> main.getCurrentFragment() instanceof MenuFragment);
		return (MenuFragment) main.getCurrentFragment();
	}

	/** Opens a page from the menu or a page by clicking the row, and gives the page then shown. */
	private <T extends Fragment> T open(Fragment from, int row, Class<T> page) throws Exception {
		from.getView().findViewById(row).performClick();
		waitFor(() -> page.isInstance(main.getCurrentFragment()) && main.getCurrentFragment().getView() != null);
		return page.cast(main.getCurrentFragment());
	}

	/** The app holds no access token of the account any more. */
	private boolean signedOut() {
		return "".equals(((OpenApiHelper) main.getDataManager().getData("id_openapi_ctrl")).getAccountInfo().getDeviceName());
	}

	/** The sign-in page is what the app shows. */
	private boolean onSignInPage() {
		return find(LoginFragment.class) != null && find(LoginFragment.class).isVisible();
	}

	private static void type(Fragment page, int field, String text) {
		((EditText) page.getView().findViewById(field)).setText(text);
	}

	@Test
	public void aChangedPasswordSignsOutAndIsTheOneTheCloudTakes() throws Exception {
		MyProfileFragment profile = open(accountMenu(), R.id.menu_myprofile_id, MyProfileFragment.class);
		ChangePasswordFragment change = open(profile, R.id.layoutChangePassword, ChangePasswordFragment.class);
		type(change, R.id.edtCurrentPassword, "secret123");
		type(change, R.id.edtNewPassword, "garden456");
		type(change, R.id.edtConfirmPassword, "garden456");
		change.getView().findViewById(R.id.btnOK).performClick();

		waitFor(this::signedOut);
		waitFor(this::onSignInPage);
		assertEquals(200, status("/oauth/token", new JSONObject().put("email", "owner@home.example").put("password", "garden456")));
		assertEquals(401, status("/oauth/token", new JSONObject().put("email", "owner@home.example").put("password", "secret123")));
	}

	@Test
	public void aChangedEmailSignsOutAndIsTheAccountsNewAddress() throws Exception {
		MyProfileFragment profile = open(accountMenu(), R.id.menu_myprofile_id, MyProfileFragment.class);
		ChangeEmailFragment change = open(profile, R.id.layoutChangeEmail, ChangeEmailFragment.class);
		type(change, R.id.edtNewEmail, "parent@home.example");
		change.getView().findViewById(R.id.btnOK).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonR).performClick();

		waitFor(this::signedOut);
		waitFor(this::onSignInPage);
		assertEquals(200, status("/oauth/token", new JSONObject().put("email", "parent@home.example").put("password", "secret123")));
		assertEquals(401, status("/oauth/token", new JSONObject().put("email", "owner@home.example").put("password", "secret123")));
	}

	@Test
	public void pushTurnedOnForOneCameraIsKeptByTheCloud() throws Exception {
		addCamera("B0:C5:54:00:00:21", "Nursery");
		addCamera("B0:C5:54:00:00:22", "Hall");
		MenuFragment menu = accountMenu();
		assertEquals(View.VISIBLE, menu.getView().findViewById(R.id.push_notification_layout).getVisibility());
		NotificationFragment push = open(menu, R.id.push_notification_layout, NotificationFragment.class);
		push.getView().findViewById(R.id.push_switch).performClick();
		ListView devices = push.getView().findViewById(R.id.push_devicelist);
		assertEquals(View.VISIBLE, devices.getVisibility());
		((CheckBox) devices.getAdapter().getView(0, null, devices).findViewById(R.id.pushStatus)).setChecked(true);
		waitFor(() -> cloud.services("owner@home.example").contains("B0C554000021"));

		JSONArray entries = new JSONArray(cloud.services("owner@home.example")).getJSONObject(0).getJSONArray("entries");
		assertEquals(1, entries.length());
		assertEquals("phone-token-1", entries.getJSONObject(0).getString("account"));
		assertEquals(1, entries.getJSONObject(0).getInt("status"));
	}

	@Test
	public void signingOutInSettingsForgetsTheAccount() throws Exception {
		SettingsFragment settings = open(accountMenu(), R.id.menu_settings_id, SettingsFragment.class);
		assertEquals("owner@home.example", ((TextView) settings.getView().findViewById(R.id.accountemail)).getText().toString());
		settings.getView().findViewById(R.id.setting_account_info).performClick();

		waitFor(this::signedOut);
		assertTrue(cloud.requests().contains("POST /me/service"));
		// back on the sign-in page, with no password kept
		waitFor(this::onSignInPage);
		assertEquals("", ((EditText) find(LoginFragment.class).getView().findViewById(R.id.edtPassword)).getText().toString());
		assertNull(((DeviceInfo) main.getDataManager().loadFromFile(main, "id_user_data")).getSecret());
	}
}
