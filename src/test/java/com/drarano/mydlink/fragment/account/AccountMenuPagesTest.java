package com.drarano.mydlink.fragment.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.drarano.mydlink.fragment.LiteLaunchFixture.onScreen;
import static com.drarano.mydlink.fragment.LiteLaunchFixture.reach;
import static com.drarano.mydlink.fragment.LiteLaunchFixture.shown;
import static com.drarano.mydlink.fragment.LiteLaunchFixture.tap;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.graphics.Rect;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drarano.framework.ui.RealTabHostShadow;
import com.drarano.mydlink.fragment.DevTabFragment;
import com.drarano.mydlink.fragment.LiteLaunchFixture;
import com.drarano.mydlink.fragment.LocalDeviceFragment;
import com.drarano.mydlink.fragment.LoginFragment;
import com.drarano.mydlink.fragment.RemoteDeviceFragment;
import com.drarano.mydlink.fragment.StartFragment;
import com.drarano.mydlink.lite20.PortalWebViewShadow;
import com.drarano.mydlinkbaby.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The account menu's other pages from the app's start (LaunchActivity, then MainActivity started signed in
 * against the cloud stand-in, as in AccountFromLaunchTest): back to the remote list, news, about, the help
 * pages by key, My profile's and profile info's rows, country and delete account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PortalWebViewShadow.class, RealTabHostShadow.class, RealTabHostShadow.Spec.class})
public class AccountMenuPagesTest extends AccountFixture {

	/** The device config the app downloads: the stand-in camera model it supports and the privacy page (and news feed) the cloud serves. */
	private static String config(String privacy, String news) {
		return "{\"Device\":{\"Camera\":{\"DCS-8000LH\":" + model() + "}},\"3RDApp\":{},\"Config\":{\"web_pages\":{\"privacy\":\""
				+ privacy + "\",\"privacy_cn\":\"" + privacy + (news == null ? "" : "\",\"news\":\"" + news)
				+ "\"},\"uap\":{}},\"Unsupported\":{\"mydlink\":[],\"mydlink Home\":[]}}";
	}

	@Override
	String deviceConfig() {
		return config(cloud.url() + "/privacy.html", null);
	}

	@Override
	String[] cloudSettings() {
		return new String[]{"openapi.site", "mydlink.web.content", "mydlink.web.account", "mydlink.web.help"};
	}

	// ---- the menu itself

	@Test
	public void theMenusBarButtonGoesBackToTheRemoteList() throws Exception {
		accountMenu().getView().findViewById(R.id.barLeftImage).performClick();
		waitFor(() -> !(main.getCurrentFragment() instanceof MenuFragment) && find(RemoteDeviceFragment.class).isVisible());
	}

	/**
	 * Signed in, each row the menu shows (My apps is hidden in this package) says what it opens; Local recording,
	 * which opens nothing, is switched off.
	 */
	@Test
	public void theMenusRowsShowTheirWords() throws Exception {
		MenuFragment menu = accountMenu();
		int[] rows = {R.id.menu_about_id, R.id.menu_cloud_recording, R.id.menu_faq_id, R.id.menu_howtouse_id,
				R.id.menu_myprofile_id, R.id.menu_new_features_id, R.id.menu_news_id, R.id.menu_settings_id, R.id.push_notification_layout};
		int[] words = {R.string.about, R.string.cloud_recording, R.string.faq, R.string.how_to_use,
				R.string.my_profile, R.string.new_features, R.string.news, R.string.settings, R.string.push_notification};
		for (int i = 0; i < rows.length; i++)
			assertSame(menu.getView().findViewById(rows[i]), menuRow(menu, main.getString(words[i])));
		assertFalse(shown(menu.getView().findViewById(R.id.menu_local_recording)));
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

	/** The cloud out of reach, so the profile cannot be read: profile info's country row still opens the country list, and its Apply says the save failed. */
	@Test
	public void profileInfoWithoutTheProfileOpensTheCountriesAndSaysApplyFailed() throws Exception {
		MenuFragment menu = accountMenu();
		cloud.stop();
		ProfileInfoFragment info = open(open(menu, R.id.menu_myprofile_id, MyProfileFragment.class), R.id.profileInfolayout, ProfileInfoFragment.class);
		waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing)); // the page's fetch has failed
		tap(menuRow(info, main.getString(R.string.COUNTRY)));
		ListView list = page(CountryFragment.class).getView().findViewById(R.id.listcountry);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		main.onBackPressed();
		ProfileInfoFragment back = page(ProfileInfoFragment.class);
		tap(back.getView().findViewById(R.id.btnOK));
		waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
				&& LiteLaunchFixture.shownIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.save_profile_fail)));
	}

	/** The app left and come back to (paused, then resumed, as a screen lock does) on profile info: its Apply saves and goes back to My profile. */
	@Test
	public void profileInfoSavedAfterTheAppCameBackGoesBackToMyProfile() throws Exception {
		MyProfileFragment profile = open(accountMenu(), R.id.menu_myprofile_id, MyProfileFragment.class);
		ProfileInfoFragment info = open(profile, R.id.profileInfolayout, ProfileInfoFragment.class);
		waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing)); // the page's fetch of the profile
		pauseAndResume("unlocked");
		((EditText) info.getView().findViewById(R.id.editNickName)).setText("Nino");
		tap(info.getView().findViewById(R.id.btnOK));
		waitFor(() -> "Nino".equals(profile("nickname")));
		waitFor(() -> find(ProfileInfoFragment.class) == null && shown(profile.getView()));
	}

	/** On the small phone (320x470dp) a user scrolls My profile to its last row, delete account, whose page's OK goes back. */
	@Test
	public void deleteAccountIsADescriptionWhoseOkGoesBack() throws Exception {
		tap(menuRow(accountMenu(), main.getString(R.string.my_profile)));
		tap(reach(menuRow(page(MyProfileFragment.class), main.getString(R.string.btn_del_account))));
		tap(page(DeleteAccountFragment.class).getView().findViewById(R.id.btnOK));
		waitFor(() -> main.getCurrentFragment() instanceof MyProfileFragment);
		assertEquals("owner@home.example", profile("email"));
	}

	/**
	 * On a phone, My profile's and profile info's rows, opened as a user does, each show their word with their value
	 * inside their rectangle, and the row that says the change-password word opens the change-password page.
	 */
	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void myProfileRowsHoldTheirWordsAndValues() throws Exception {
		MyProfileFragment profile = profileRows();
		main.onBackPressed();
		waitFor(() -> find(ProfileInfoFragment.class) == null && shown(profile.getView()));
		tap(holds(profile, R.string.CHANGE_PASSWORD));
		page(ChangePasswordFragment.class);
	}

	/** The same rows on a large screen, whose pages are the _landscape layouts (LiteUtils.isLargeScreen). */
	@Test
	@Config(qualifiers = "xlarge-land")
	public void myProfileRowsHoldTheirWordsAndValuesOnALargeScreen() throws Exception {
		profileRows();
	}

	/** On a large screen, where the pages open in the detail pane: profile info's country, a pick, Back: profile info shows it, and Apply saves it. */
	@Test
	@Config(qualifiers = "xlarge-land")
	public void aChosenCountryIsSavedToTheAccountOnALargeScreen() throws Exception {
		profileRows();
		ProfileInfoFragment info = find(ProfileInfoFragment.class);
		tap(menuRow(info, main.getString(R.string.COUNTRY)));
		ListView list = page(CountryFragment.class).getView().findViewById(R.id.listcountry);
		View albania = list.getChildAt(1); // the rows go by name: Afghanistan, then Albania
		waitFor(() -> shown(albania) && "Albania".equals(((TextView) albania.findViewById(R.id.txtCountryName)).getText().toString()));
		list.performItemClick(albania, 1, 1);
		main.onBackPressed();
		waitFor(() -> shown(info.getView()) && "Albania".equals(((TextView) info.getView().findViewById(R.id.txtCountry)).getText().toString()));
		tap(info.getView().findViewById(R.id.btnOK));
		waitFor(() -> "AL".equals(profile("country")));
	}

	/** On a large screen, My profile open in the detail pane, MainActivity rebuilt by the system (as after a process restore), then Back: the empty detail page keeps its hint and arrow hidden. */
	@Test
	@Config(qualifiers = "xlarge-land")
	public void backAfterTheSystemRebuiltTheScreenShowsTheEmptyDetailPageWithoutItsHint() throws Exception {
		tap(menuRow(accountMenu(), main.getString(R.string.my_profile)));
		page(MyProfileFragment.class);
		main = screen.recreate().get();
		page(StartFragment.class);
		main.onBackPressed();
		waitFor(() -> main.getFragmentManager().getBackStackEntryCount() == 0);
		for (Fragment start : main.getFragmentManager().getFragments())
			if (start instanceof StartFragment)
				assertFalse(start.getView().findViewById(R.id.pointTxt).isShown() || start.getView().findViewById(R.id.devicelist_right_arraw).isShown());
	}

	/** Menu, My profile, its rows, then its Profile information row and that page's rows; gives My profile. */
	private MyProfileFragment profileRows() throws Exception {
		post("/me/profile?access_token=" + token, new JSONObject().put("nickname", "Nana").put("country", "AD"));
		tap(menuRow(accountMenu(), main.getString(R.string.my_profile)));
		MyProfileFragment profile = page(MyProfileFragment.class);
		waitFor(() -> "Nana".equals(((TextView) profile.getView().findViewById(R.id.txtNickName)).getText().toString()));
		holds(profile, R.string.email, R.id.txtSigninEmail, R.id.imgVerified);
		holds(profile, R.string.CHANGE_EMAIL);
		holds(profile, R.string.CHANGE_PASSWORD);
		holds(profile, R.string.COUNTRY, R.id.txtCountry);
		holds(profile, R.string.news, R.id.txtRcv_news);
		holds(profile, R.string.btn_del_account);
		// only what My profile listens to is clickable: country and news are changed on profile info
		assertFalse(profile.getView().findViewById(R.id.countrylayout).isClickable() || profile.getView().findViewById(R.id.rcv_news_layout).isClickable());
		tap(holds(profile, R.string.PROFILE_INFORMATION, R.id.txtNickName));
		ProfileInfoFragment info = page(ProfileInfoFragment.class);
		waitFor(() -> "Andorra".equals(((TextView) info.getView().findViewById(R.id.txtCountry)).getText().toString()));
		holds(info, R.string.COUNTRY, R.id.txtCountry);
		holds(info, R.string.news, R.id.rcv_news_switch);
		return profile;
	}

	/** The page of that class, once shown with a size. */
	private <T extends Fragment> T page(Class<T> type) throws Exception {
		waitFor(() -> find(type) != null && shown(find(type).getView()));
		return find(type);
	}

	/** The page's row that says the word: its word and each value shown with a size inside its rectangle on screen. */
	private View holds(Fragment page, int word, int... values) throws Exception {
		View row = menuRow(page, main.getString(word));
		Rect box = onScreen(row);
		ArrayList<View> inside = new ArrayList<>();
		row.findViewsWithText(inside, main.getString(word), View.FIND_VIEWS_WITH_TEXT);
		for (int value : values)
			inside.add(page.getView().findViewById(value));
		for (View view : inside)
			assertTrue(main.getString(word) + ": " + view + " at " + onScreen(view) + " outside " + box, shown(view) && box.contains(onScreen(view)));
		return row;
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
