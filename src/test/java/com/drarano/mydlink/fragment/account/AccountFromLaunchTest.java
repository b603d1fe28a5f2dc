package com.drarano.mydlink.fragment.account;

import static com.drarano.mydlink.fragment.LiteLaunchFixture.onScreen;
import static com.drarano.mydlink.fragment.LiteLaunchFixture.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drarano.framework.openapi.DeviceInfo;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.mydlink.fcm.FcmManager;
import com.drarano.mydlink.fragment.IntroFragment;
import com.drarano.mydlink.fragment.LiteLaunchFixture;
import com.drarano.mydlink.fragment.LoginFragment;
import com.drarano.mydlink.fragment.RemoteDeviceFragment;
import com.drarano.mydlink.lite20.PortalWebViewShadow;
import com.drarano.mydlinkbaby.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

/**
 * The sign-in page's "forgot password" link and the account menu from the app's start: LaunchActivity,
 * then MainActivity with the first-launch intro and, started signed in, the remote list and the
 * account pages, against the cloud stand-in. (A typed sign-in is refused by LoginFragment's blank
 * patterns and a router is not told from a camera with LiteUtils' blank model keywords: not tested.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalWebViewShadow.class)
public class AccountFromLaunchTest extends AccountFixture {

	/** The device config the app downloads: the stand-in camera model it supports. */
	private static final String CONFIG = "{\"Device\":{\"Camera\":{\"DCS-8000LH\":" + model() + "}},"
			+ "\"3RDApp\":{},\"Config\":{\"web_pages\":{},\"uap\":{}},\"Unsupported\":{\"mydlink\":[],\"mydlink Home\":[]}}";

	@Override
	String deviceConfig() {
		return CONFIG;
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

	/** The first sign-in page of a process the system started again on MainActivity: no device config read yet, no push token yet, an account saved. */
	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void theFirstSignInPageWithoutConfigOrPushTokenSignsInTheSavedAccount() throws Exception {
		startSignedIn();
		clearStatics();
		FcmManager.getInstance().setToken("");
		main.getCurrentFragment().getView().findViewById(R.id.btnOK).performClick();
		waitFor(() -> find(RemoteDeviceFragment.class) != null);
		// the push question is kept for a page that has a token
		assertTrue(app.getSharedPreferences("mydlink_fcm", 0).getBoolean("is_first_show_dialog", true));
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

	/** The change-password page's current password and new password (typed twice) typed, then its OK. */
	private static void changePassword(ChangePasswordFragment change, String current, String changed) {
		type(change, R.id.edtCurrentPassword, current);
		type(change, R.id.edtNewPassword, changed);
		type(change, R.id.edtConfirmPassword, changed);
		change.getView().findViewById(R.id.btnOK).performClick();
	}

	/** The change-e-mail page's new address typed, its OK, then the confirming dialog's right button. */
	private static void changeEmail(ChangeEmailFragment change, String address) {
		type(change, R.id.edtNewEmail, address);
		change.getView().findViewById(R.id.btnOK).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonR).performClick();
	}

	@Test
	public void aChangedPasswordSignsOutAndIsTheOneTheCloudTakes() throws Exception {
		MyProfileFragment profile = open(accountMenu(), R.id.menu_myprofile_id, MyProfileFragment.class);
		ChangePasswordFragment change = open(profile, R.id.layoutChangePassword, ChangePasswordFragment.class);
		changePassword(change, "secret123", "garden456");

		waitFor(this::signedOut);
		waitFor(this::onSignInPage);
		assertEquals(200, status("/oauth/token", new JSONObject().put("email", "owner@home.example").put("password", "garden456")));
		assertEquals(401, status("/oauth/token", new JSONObject().put("email", "owner@home.example").put("password", "secret123")));
	}

	/** The app left and come back to (paused, then resumed, as a screen lock does) on the change-password page, then a change. */
	@Test
	public void aPasswordChangedAfterTheAppCameBackSignsOut() throws Exception {
		MyProfileFragment profile = open(accountMenu(), R.id.menu_myprofile_id, MyProfileFragment.class);
		ChangePasswordFragment change = open(profile, R.id.layoutChangePassword, ChangePasswordFragment.class);
		pauseAndResume("unlocked");
		changePassword(change, "secret123", "garden456");

		waitFor(this::signedOut);
		waitFor(this::onSignInPage);
	}

	/** My profile opened while the cloud was out of reach, so the profile was not read; a password changed once it is back still signs out. */
	@Test
	public void aPasswordChangedWhenTheProfileWasNotReadSignsOut() throws Exception {
		MenuFragment menu = accountMenu();
		int port = new URL(cloud.url()).getPort();
		cloud.stop();
		MyProfileFragment profile = open(menu, R.id.menu_myprofile_id, MyProfileFragment.class);
		waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing)); // its fetch has failed
		cloud.start(port);
		ChangePasswordFragment change = open(profile, R.id.layoutChangePassword, ChangePasswordFragment.class);
		changePassword(change, "secret123", "garden456");

		waitFor(this::signedOut);
		waitFor(this::onSignInPage);
	}

	@Test
	public void aChangedEmailSignsOutAndIsTheAccountsNewAddress() throws Exception {
		MyProfileFragment profile = open(accountMenu(), R.id.menu_myprofile_id, MyProfileFragment.class);
		ChangeEmailFragment change = open(profile, R.id.layoutChangeEmail, ChangeEmailFragment.class);
		changeEmail(change, "parent@home.example");

		waitFor(this::signedOut);
		waitFor(this::onSignInPage);
		assertEquals(200, status("/oauth/token", new JSONObject().put("email", "parent@home.example").put("password", "secret123")));
		assertEquals(401, status("/oauth/token", new JSONObject().put("email", "owner@home.example").put("password", "secret123")));
	}

	@Test
	public void anEmailChangedAfterTheAppCameBackFromTheBackgroundSignsOutWithTheNewAddressOnTheSignInPage() throws Exception {
		MyProfileFragment profile = open(accountMenu(), R.id.menu_myprofile_id, MyProfileFragment.class);
		ChangeEmailFragment change = open(profile, R.id.layoutChangeEmail, ChangeEmailFragment.class);
		// the app goes to the background and comes back to this page, paused and resumed as the system does it
		pauseAndResume("back");
		assertTrue(change.isResumed());
		changeEmail(change, "parent@home.example");

		waitFor(this::signedOut);
		waitFor(this::onSignInPage);
		assertEquals("parent@home.example", ((EditText) find(LoginFragment.class).getView().findViewById(R.id.edtAccount)).getText().toString());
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

	/** On a phone, the push page's rows say their words and hold their switches; push turned off hides the sound row with its check box. */
	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void pushRowsHoldTheirSwitchesAndPushOffHidesTheSoundBox() throws Exception {
		addCamera("B0:C5:54:00:00:21", "Nursery");
		LiteLaunchFixture.tap(menuRow(accountMenu(), main.getString(R.string.push_notification)));
		waitFor(() -> main.getCurrentFragment() instanceof NotificationFragment && main.getCurrentFragment().getView() != null);
		Fragment push = main.getCurrentFragment();
		View pushRow = menuRow(push, main.getString(R.string.allow_push_notification));
		View pushSwitch = push.getView().findViewById(R.id.push_switch);
		assertTrue(shown(pushSwitch) && onScreen(pushRow).contains(onScreen(pushSwitch)));
		assertFalse(push.getView().findViewById(R.id.notification_subtitle_layout).isClickable()); // no listener
		LiteLaunchFixture.tap(pushRow);
		View soundRow = menuRow(push, main.getString(R.string.push_notification_sound));
		View soundBox = push.getView().findViewById(R.id.pushsound_switch);
		waitFor(() -> shown(soundBox));
		assertTrue(onScreen(soundRow).contains(onScreen(soundBox)));
		LiteLaunchFixture.tap(pushRow);
		waitFor(() -> !soundBox.isShown());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void signingOutInSettingsForgetsTheAccount() throws Exception {
		// the menu's row that says Settings
		LiteLaunchFixture.tap(menuRow(accountMenu(), "Settings"));
		waitFor(() -> main.getCurrentFragment() instanceof SettingsFragment && main.getCurrentFragment().getView() != null);
		SettingsFragment settings = (SettingsFragment) main.getCurrentFragment();
		assertSame(settings.getView().findViewById(R.id.muteCheck), menuRow(settings, main.getString(R.string.mute_live_view)));
		// the row that says Sign out shows the account's e-mail in it
		View signOut = menuRow(settings, main.getString(R.string.sign_out));
		TextView email = settings.getView().findViewById(R.id.accountemail);
		assertEquals("owner@home.example", email.getText().toString());
		assertTrue(shown(email) && onScreen(signOut).contains(onScreen(email)));
		LiteLaunchFixture.tap(signOut);

		waitFor(this::signedOut);
		assertTrue(cloud.requests().contains("POST /me/service"));
		// back on the sign-in page, with no password kept
		waitFor(this::onSignInPage);
		assertEquals("", ((EditText) find(LoginFragment.class).getView().findViewById(R.id.edtPassword)).getText().toString());
		assertNull(((DeviceInfo) main.getDataManager().loadFromFile(main, "id_user_data")).getSecret());
	}
}
