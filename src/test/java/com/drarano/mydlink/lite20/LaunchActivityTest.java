/*
 * Drives LaunchActivity under Robolectric against a local config server (ConfigCdnStandin) and
 * PortalWebViewShadow, which fetches WebView URLs over HTTP. Each test sets the config the server
 * returns, builds the activity, and pumps the main looper until the next started activity, dialog
 * or permission request appears. setUp and tearDown pair up: the server's URLs go into system
 * properties and are cleared afterwards, and the stored preferences mark the data-charge reminder
 * as answered unless a test clears it. Later tests feed the resulting intent to MainActivity,
 * whose service bindings are registered first.
 */
package com.drarano.mydlink.lite20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.drarano.mydlink.fcm.FcmService;
import com.drarano.mydlink.fragment.DevTabFragment;
import com.drarano.mydlink.fragment.IntroFragment;
import com.drarano.mydlink.fragment.LiteLaunchFixture;
import com.drarano.mydlink.service.FWService;
import com.drarano.mydlink.service.GetEventService;
import com.drarano.mydlink.service.LATService;
import com.drarano.mydlink.lite20.config.LiteConfig;
import com.drarano.mydlinkbaby.R;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import standin.ConfigCdnStandin;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalWebViewShadow.class)
public class LaunchActivityTest {

	/**
	 * One camera model, DCS-STANDIN1, whose hardware A1 lists only a Gphone_app entry; the other
	 * top-level sections are present but empty.
	 */
	private static final String CONFIG = "{\"Device\":{\"Camera\":{\"DCS-STANDIN1\":{\"Config\":{\"aOSComingSoon\":[],"
			+ "\"iPhone_app\":[],\"iPad_app\":[],\"Gphone_app\":[\"Baby Camera\"],\"Gtablet_app\":[]},"
			+ "\"Hardware\":{\"A1\":{\"xhdpi\":\"\",\"hdpi\":\"\",\"mdpi\":\"\",\"Setup_qig\":{},\"Feature\":{\"default\":[]},\"Push_sub\":\"1\"}}}}},"
			+ "\"3RDApp\":{},\"Config\":{\"web_pages\":{},\"uap\":{}},\"Unsupported\":{\"mydlink\":[],\"mydlink Home\":[]}}";

	private ConfigCdnStandin cdn;
	private Application app;

	@Before
	public void setUp() throws Exception {
		cdn = new ConfigCdnStandin();
		cdn.start(0);
		// The launch reads its config and portal URLs from these properties, so both requests
		// reach the local server.
		System.setProperty("mydlink.config.url", cdn.url() + "/babycam/cfg_devices_babycam.json");
		System.setProperty("mydlink.portal.url", cdn.url() + "/portal");
		// Default portal redirect; the permission tests switch it to another host.
		cdn.setPortalRedirect("http://www.portal.cn.example/");
		app = RuntimeEnvironment.getApplication();
		// Granted up front so that launch() reaches MainActivity without a permission prompt; the
		// permission tests deny some of these again.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		// Marks the data-charge reminder as already answered so it does not hold up the launch;
		// the reminder test sets it back to false.
		app.getSharedPreferences("dlink_lite20", 0).edit().putBoolean("isCostRemembered", true).commit();
	}

	@After
	public void tearDown() {
		// Cleared so that later tests do not inherit these URLs.
		System.clearProperty("mydlink.config.url");
		System.clearProperty("mydlink.portal.url");
		cdn.stop();
	}

	/** Runs LaunchActivity until it starts the next activity, which it returns. */
	private Intent launch() throws Exception {
		Robolectric.buildActivity(LaunchActivity.class).setup();
		// Polls for up to 300 rounds of about 20 ms, roughly 6 s plus idling. The config download
		// and portal check run on other threads and post back to the main looper, so each round
		// first runs what was posted and then checks for a started activity.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null)
				return next;
			Thread.sleep(20);
		}
		// Null when nothing was started in time; callers assert on it.
		return null;
	}

	/** Lets bindService hand out the service's own binder, as the system would. */
	private void bindable(Class<? extends android.app.Service> type) {
		// The same intent builds the service and registers the binding, because the shadow matches
		// later bindService calls by intent.
		Intent intent = new Intent(app, type);
		android.app.Service service = Robolectric.buildService(type, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new android.content.ComponentName(app, type), service.onBind(intent));
	}

	/** A model whose entry lacks one of the app lists is still known from the downloaded config. */
	@Test
	public void aModelWithoutAnAppListIsKnownFromTheConfig() throws Exception {
		LiteConfig.devices = null; // static, parsed once: this launch reads its own config
		LiteConfig.phoneApps = null;
		LiteConfig.tabletApps = null;
		LiteConfig.setup = null;
		// Drops the iPad_app list from the single model entry and leaves the rest of CONFIG
		// unchanged.
		cdn.setConfig(CONFIG.replace("\"iPad_app\":[],", ""));
		assertNotNull(launch());
		// Looked up by model name and hardware version, both exactly as written in CONFIG.
		assertNotNull(LiteConfig.findDevice("DCS-STANDIN1", "A1"));
	}

	@Test
	public void downloadsTheConfigThenUsesTheSavedCopyWhenTheServerIsDown() throws Exception {
		cdn.setConfig(CONFIG);
		Intent next = launch();
		assertNotNull(next);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The download is saved under the app's files directory; the second launch below can only
		// get the model from this copy.
		assertTrue(new File(app.getFilesDir(), "cfg_devices.json").exists());
		assertNotNull(LiteConfig.getValue("Device.Camera.DCS-STANDIN1"));

		// With the server stopped and the in-memory config emptied (the assertNull shows it), only
		// the saved file can supply the model again.
		cdn.stop();
		LiteConfig.getInstance().loadConfig("{}");
		assertNull(LiteConfig.getValue("Device.Camera.DCS-STANDIN1"));
		assertNotNull(launch());
		assertNotNull(LiteConfig.getValue("Device.Camera.DCS-STANDIN1"));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void theDataChargeReminderIsAnsweredOnceThenTheLaunchGoesOn() throws Exception {
		cdn.setConfig(CONFIG);
		// Unlike setUp, the reminder is left unanswered, so the launch must show it.
		app.getSharedPreferences("dlink_lite20", 0).edit().putBoolean("isCostRemembered", false).commit();
		Robolectric.buildActivity(LaunchActivity.class).setup();
		Dialog reminder = null;
		// Stops at the first dialog that is showing, or after 300 rounds.
		for (int i = 0; i < 300 && reminder == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog latest = ShadowDialog.getLatestDialog();
			if (latest != null && latest.isShowing())
				reminder = latest;
			Thread.sleep(20);
		}
		assertNotNull(reminder);
		// While the reminder is open, the launch must not move on to another activity.
		assertNull(shadowOf(app).getNextStartedActivity());
		// on a phone its title, text and two buttons go across most of the screen, not a sliver
		int screen = app.getResources().getDisplayMetrics().widthPixels;
		for (int id : new int[] {R.id.customTitle, R.id.customMessage, R.id.buttonL, R.id.buttonR}) {
			// Example: on a screen 720 px wide the bar is 504 px. A button 260 px wide counts as
			// 520 and passes; one 200 px wide counts as 400 and fails.
			int across = reminder.findViewById(id).getWidth() * (id == R.id.buttonL || id == R.id.buttonR ? 2 : 1); // the buttons share a row
			assertTrue(id + ": " + across, across > screen * 7 / 10);
		}
		// its own title is its first text: the window shows no empty title of its own above it
		assertEquals(R.id.customTitle, LiteLaunchFixture.topText(reminder.getWindow().getDecorView(), null).getId());

		// The left button answers the reminder. The launch then opens MainActivity and stores the
		// answer, which the last assertion reads.
		reminder.findViewById(R.id.buttonL).performClick();
		Intent next = null;
		for (int i = 0; i < 300 && next == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(app).getNextStartedActivity();
			Thread.sleep(20);
		}
		assertNotNull(next);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(app.getSharedPreferences("dlink_lite20", 0).getBoolean("isCostRemembered", false));
	}

	/** Runs MainActivity from LaunchActivity's intent and returns the fragment in its container. */
	private Fragment firstScreen(Intent next) {
		// MainActivity binds to these three services during setup, so each needs a registered
		// binder before it is built.
		bindable(GetEventService.class);
		bindable(FWService.class);
		bindable(LATService.class);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main.getFragmentManager().findFragmentById(R.id.container);
	}

	@Test
	public void mainActivityShowsTheIntroOnTheFirstLaunchThenTheDeviceTab() throws Exception {
		cdn.setConfig(CONFIG);
		Intent next = launch();
		Fragment first = firstScreen(next);
		assertTrue(String.valueOf(first), first instanceof IntroFragment);
		assertTrue(first.isVisible());
		// On the first launch the data manager already holds an id_gemessenger value.
		assertNotNull(((MainActivity) first.getActivity()).getDataManager().getData("id_gemessenger"));

		// A second launch in the same test shares the app's stored state, so the intro is not
		// shown again.
		Fragment again = firstScreen(launch());
		assertTrue(String.valueOf(again), again instanceof DevTabFragment);
		assertTrue(again.isVisible());
	}

	@Test
	public void withoutPlayServicesDeniedPermissionsAskThenOkOpensMainActivity() throws Exception {
		cdn.setConfig(CONFIG);
		// Sends the portal check to a different host than setUp's.
		cdn.setPortalRedirect("http://www.portal.example/home");
		// Only these two are denied, so the request must list exactly them, in this order.
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		PermissionsRequest request = null;
		for (int i = 0; i < 300 && request == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			request = shadowOf(launch).getLastRequestedPermission();
			Thread.sleep(20);
		}
		assertNotNull(request);
		assertEquals(1001, request.requestCode);
		assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
				Arrays.asList(request.requestedPermissions));
		// By the time it asks for permissions, the launch has stored that Play Services is
		// unsupported.
		assertTrue(app.getSharedPreferences("dlink_lite20", 0).contains("isGooglePlayServiceSupported"));
		assertFalse(app.getSharedPreferences("dlink_lite20", 0).getBoolean("isGooglePlayServiceSupported", true));
		// Robolectric sends the permission request as an ACTION_REQUEST_PERMISSIONS activity.
		// Nothing else, such as MainActivity, has been started yet.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
				shadowOf(app).getNextStartedActivity().getAction());
		assertNull(shadowOf(app).getNextStartedActivity());

		// With the camera refused and audio granted, the launch shows a dialog. Its right button
		// starts MainActivity and finishes LaunchActivity.
		launch.onRequestPermissionsResult(1001, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED });
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.buttonR).performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(launch.isFinishing());
	}

	@Test
	public void permissionsGrantedAtThePromptOpenMainActivityOnce() throws Exception {
		cdn.setConfig(CONFIG);
		cdn.setPortalRedirect("http://www.portal.example/home");
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
		PermissionsRequest request = null;
		for (int i = 0; i < 300 && request == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			request = shadowOf(controller.get()).getLastRequestedPermission();
			Thread.sleep(20);
		}
		assertNotNull(request);
		// Drops the permission-request intent, so only MainActivity is left to check.
		shadowOf(app).clearNextStartedActivities();
		// the prompt pauses the screen; the grant comes back before it resumes
		controller.pause();
		// The shadow grants the permission before the result is delivered, as the system would, so
		// a check on resume also sees it.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		controller.get().onRequestPermissionsResult(1001, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		controller.resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// The result callback and the resume must not both start MainActivity.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aPushMessageShowsItsDialogInMainActivity() throws Exception {
		cdn.setConfig(CONFIG);
		Intent next = launch();
		// Set in the mydlink_fcm preferences before MainActivity is built, so the flag is in place
		// when the push arrives.
		app.getSharedPreferences("mydlink_fcm", 0).edit().putBoolean("notification_show", true).commit();
		firstScreen(next);

		// The service is created directly and the message is handed to onMessageReceived without
		// Firebase delivery. The message carries only the num and msg data fields.
		FcmService service = Robolectric.buildService(FcmService.class).create().get();
		service.onMessageReceived(new RemoteMessage.Builder("cloud").addData("num", "30001234")
				.addData("msg", "Motion detected in Nursery").build());
		// Runs what the service posted to the main thread before looking for the dialog.
		shadowOf(Looper.getMainLooper()).idle();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		TextView text = dialog.findViewById(R.id.customMessage);
		// The dialog shows the msg field as its message text.
		assertEquals("Motion detected in Nursery", text.getText().toString());
	}
}
