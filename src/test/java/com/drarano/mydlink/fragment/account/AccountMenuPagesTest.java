package com.drarano.mydlink.fragment.account;

import static org.junit.Assert.assertEquals;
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
import android.widget.TabHost;
import android.widget.ListView;
import android.widget.TextView;

import com.drarano.framework.openapi.DeviceInfo;
import com.drarano.framework.ui.RealTabHostShadow;
import com.drarano.framework.openapi.EventListener;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.openapi.OpenApiUtils.ApiResult;
import com.drarano.mydlink.fcm.FcmManager;
import com.drarano.mydlink.fragment.DevTabFragment;
import com.drarano.mydlink.fragment.DeviceFragmentUtils;
import com.drarano.mydlink.fragment.LocalDeviceFragment;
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
import java.util.function.BooleanSupplier;

import standin.ConfigCdnStandin;
import standin.StandinCloud;

/**
 * The account menu's other pages from the app's start (LaunchActivity, then MainActivity started signed in
 * against the cloud stand-in, as in AccountFromLaunchTest): back to the remote list, news, about, the help
 * pages by key, country and delete account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PortalWebViewShadow.class, RealTabHostShadow.class, RealTabHostShadow.Spec.class})
public class AccountMenuPagesTest {

	/** The device config the app downloads: the stand-in camera model it supports and the privacy page (and news feed) the cloud serves. */
	private static String config(String privacy, String news) {
		return "{\"Device\":{\"Camera\":{\"DCS-8000LH\":" + model() + "}},\"3RDApp\":{},\"Config\":{\"web_pages\":{\"privacy\":\""
				+ privacy + "\",\"privacy_cn\":\"" + privacy + (news == null ? "" : "\",\"news\":\"" + news)
				+ "\"},\"uap\":{}},\"Unsupported\":{\"mydlink\":[],\"mydlink Home\":[]}}";
	}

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
		cdn.setPortalRedirect("http://www.portal.cn.example/");
		cloud = new StandinCloud();
		cloud.start(0);
		cdn.setConfig(config(cloud.url() + "/privacy.html", null));
		cloud.addAccount("owner@home.example", "secret123");
		acceptTerms("owner@home.example", "secret123");
		clearStatics();
		System.setProperty("mydlink.config.url", cdn.url() + "/babycam/cfg_devices_babycam.json");
		System.setProperty("mydlink.portal.url", cdn.url() + "/portal");
		System.setProperty("openapi.site", cloud.url());
		System.setProperty("mydlink.web.content", cloud.url());
		System.setProperty("mydlink.web.account", cloud.url());
		System.setProperty("mydlink.web.help", cloud.url());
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
		for (String key : new String[]{"mydlink.config.url", "mydlink.portal.url", "openapi.site", "mydlink.web.content", "mydlink.web.account", "mydlink.web.help"})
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

	// ---- the menu itself

	@Test
	public void theMenusBarButtonGoesBackToTheRemoteList() throws Exception {
		accountMenu().getView().findViewById(R.id.barLeftImage).performClick();
		waitFor(() -> !(main.getCurrentFragment() instanceof MenuFragment) && find(RemoteDeviceFragment.class).isVisible());
	}

	@Test
	public void newsWithoutAFeedShowsTheNoNewsText() throws Exception {
		NewsFragment news = open(accountMenu(), R.id.menu_news_id, NewsFragment.class);
		waitFor(() -> news.getView().findViewById(R.id.noNews).getVisibility() == View.VISIBLE);
	}

	@Test
	public void newsListsTheFeedsEntries() throws Exception {
		cloud.addNews("2026-01-05", "Night mode tips", cloud.url() + "/news1.html");
		cloud.addNews("2026-02-10", "Lullabies added", cloud.url() + "/news2.html");
		cdn.setConfig(config(cloud.url() + "/privacy.html", cloud.url() + "/news.json"));
		NewsFragment news = open(accountMenu(), R.id.menu_news_id, NewsFragment.class);
		ListView list = news.getView().findViewById(R.id.news_list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Lullabies added", ((TextView) first.findViewById(R.id.news_title)).getText().toString());
		assertEquals("2026-02-10", ((TextView) first.findViewById(R.id.news_date)).getText().toString());
	}

	@Test
	public void aboutShowsTheAppsVersion() throws Exception {
		AboutFragment about = open(accountMenu(), R.id.menu_about_id, AboutFragment.class);
		String version = ((TextView) about.getView().findViewById(R.id.mydlink_version)).getText().toString();
		assertTrue(version, version.contains(" v"));
	}

	/**
	 * Signed out: the sign-in page takes the privacy page from the device config; the local list's menu, About,
	 * then the privacy link opens it from the cloud.
	 */
	@Test
	public void aboutsPrivacyLinkSignedOutOpensTheConfiguredPage() throws Exception {
		start();
		main.getCurrentFragment().getView().findViewById(R.id.btnOK).performClick();
		waitFor(() -> find(LoginFragment.class) != null && main.getDataManager().getData("GDPR_Policy_url") != null);
		Dialog ask = ShadowDialog.getLatestDialog();
		if (ask != null && ask.isShowing())
			ask.findViewById(R.id.buttonL).performClick();
		TabHost host = find(DevTabFragment.class).getView().findViewById(android.R.id.tabhost);
		host.getTabWidget().getChildTabViewAt(0).performClick();
		waitFor(() -> find(LocalDeviceFragment.class) != null && find(LocalDeviceFragment.class).isVisible());
		Fragment local = find(LocalDeviceFragment.class);
		AboutFragment about = open(open(local, R.id.barLeftImage, MenuFragment.class), R.id.menu_about_id, AboutFragment.class);
		TextView privacy = about.getView().findViewById(R.id.about_privacy_plolcy);
		Spanned text = (Spanned) privacy.getText();
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(privacy);
		waitFor(() -> main.getCurrentFragment() instanceof WebPageFragment && main.getCurrentFragment().getView() != null);
		WebView web = main.getCurrentFragment().getView().findViewById(R.id.webContent);
		assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith(cloud.url() + "/privacy.html?lang="));
		waitFor(() -> cloud.requests().contains("GET /privacy.html"));
	}

	// ---- the help pages by key, served by the cloud stand-in

	@Test
	public void faqAndHowToUseLoadTheirHelpPagesFromTheCloud() throws Exception {
		MenuFragment menu = accountMenu();
		open(menu, R.id.menu_faq_id, WebPageFragment.class);
		waitFor(() -> cloud.requests().contains("GET /help_2/List_FAQ_phone_aLite.html"));
		main.onBackPressed();
		waitFor(() -> main.getCurrentFragment() instanceof MenuFragment);
		open((MenuFragment) main.getCurrentFragment(), R.id.menu_howtouse_id, WebPageFragment.class);
		waitFor(() -> cloud.requests().contains("GET /help_2/List_CameraFeatures_phone_aLite.html"));
	}

	// ---- my profile: country and delete account

	@Test
	public void aChosenCountryIsSavedToTheAccount() throws Exception {
		MyProfileFragment profile = open(accountMenu(), R.id.menu_myprofile_id, MyProfileFragment.class);
		int asked = cloud.requests().size();
		ProfileInfoFragment info = open(profile, R.id.profileInfolayout, ProfileInfoFragment.class);
		// the page's own fetch of the profile
		waitFor(() -> cloud.requests().subList(asked, cloud.requests().size()).stream().anyMatch(r -> r.endsWith(" /me/profile")));
		CountryFragment country = open(info, R.id.countrylayout, CountryFragment.class);
		ListView list = country.getView().findViewById(R.id.listcountry);
		int andorra = -1;
		for (int i = 0; i < list.getAdapter().getCount() && andorra < 0; i++)
			if ("Andorra".equals(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txtCountryName)).getText().toString()))
				andorra = i;
		list.performItemClick(null, andorra, andorra);
		main.onBackPressed();
		waitFor(() -> main.getCurrentFragment() instanceof ProfileInfoFragment && main.getCurrentFragment().getView() != null);
		main.getCurrentFragment().getView().findViewById(R.id.btnOK).performClick();
		waitFor(() -> "AD".equals(profile("country")));
	}

	@Test
	public void deleteAccountIsADescriptionWhoseOkGoesBack() throws Exception {
		MyProfileFragment profile = open(accountMenu(), R.id.menu_myprofile_id, MyProfileFragment.class);
		DeleteAccountFragment delete = open(profile, R.id.del_account_layout, DeleteAccountFragment.class);
		delete.getView().findViewById(R.id.btnOK).performClick();
		waitFor(() -> main.getCurrentFragment() instanceof MyProfileFragment);
		assertEquals("owner@home.example", profile("email"));
	}

	/** A field of the account's profile as the cloud keeps it. */
	private String profile(String field) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(cloud.url() + "/me/profile?access_token=" + token).openConnection();
			try (InputStream in = connection.getInputStream()) {
				return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data").getString(field);
			}
		} catch (Exception e) {
			return null;
		}
	}
}
