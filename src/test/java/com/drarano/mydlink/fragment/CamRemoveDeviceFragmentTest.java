/*
 * Runs the camera's account jobs against a StandinCloud server. setUp signs an OpenApiHelper
 * client in and binds the fixture camera to the account; a listener catches each call's result and
 * answer matches it back to its call. One test removes the camera through the menu screen and its
 * confirm dialog, then finds the device list empty. The other turns push on in the account and
 * checks that a PushRegistrar turns it back off.
 */
package com.drarano.mydlink.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.drarano.framework.openapi.EventListener;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.openapi.OpenApiUtils.ApiResult;
import com.drarano.mydlinkbaby.R;

import com.drarano.framework.cloud.openapi.model.PushSubscription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandinCloud;

/** The camera's account jobs (removing it, its push registration), against the stand-in cloud. */
@RunWith(RobolectricTestRunner.class)
public class CamRemoveDeviceFragmentTest {
	private static final String EMAIL = "parent@example.com";
	private static final String PASSWORD = "nursery1";

	private CameraSettingsFixture fixture;
	private StandinCloud cloud;
	private OpenApiHelper client;
	private final List<ApiResult> results = new ArrayList<ApiResult>();
	private String mydlinkNo;

	@Before
	public void setUp() throws Exception {
		cloud = new StandinCloud();
		// Port 0 lets the server take any free port; url() then carries that port.
		cloud.start(0);
		// Set before the client is built below, so its cloud calls go to the local server;
		// tearDown clears it again.
		System.setProperty(OpenApiHelper.SITE_PROPERTY, cloud.url());
		cloud.addAccount(EMAIL, PASSWORD);
		mydlinkNo = cloud.addDevice(CameraSettingsFixture.MAC, "DCS-825L", "1.08");
		fixture = new CameraSettingsFixture();
		// The cloud hands back the mydlink number as a string, parsed here into the int that
		// ViewState takes.
		fixture.device.setMydlinkNo(Integer.parseInt(mydlinkNo));
		client = new OpenApiHelper(RuntimeEnvironment.getApplication(), OpenApiHelper.AppType.BABYCAM_RETAIL);
		client.addListener(new EventListener() {
			@Override
			public void onEvent(int event, Object extra) {
				// Every API result arrives as the event's extra and is appended here; answer scans
				// this list.
				results.add((ApiResult) extra);
			}
		});
		fixture.state.setClient(client);
		// Signs in before bindDevice, so the bind runs for this account.
		answer(client.getUserTokenByUserPass("cloud-service.example", EMAIL, PASSWORD, 1019));
		assertEquals(200, (int) answer(client.bindDevice("Nursery", CameraSettingsFixture.MAC, "admin", 1004)).getCode());
	}

	@After
	public void tearDown() {
		fixture.stop();
		System.clearProperty(OpenApiHelper.SITE_PROPERTY);
		cloud.stop();
	}

	/**
	 * Waits for the result whose task is the very object the client call returned. Matching by
	 * identity keeps answers to different calls apart. If none comes, it fails through waitFor's
	 * time limit.
	 */
	private ApiResult answer(Object task) throws InterruptedException {
		ApiResult[] found = new ApiResult[1];
		fixture.waitFor("the cloud's answer", () -> {
			for (ApiResult result : results) {
				if (result.getTask() == task) {
					found[0] = result;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	@Test
	public void confirmedRemoveUnbindsTheCameraFromTheAccount() throws Exception {
		// Exactly one device before the removal: the one bound in setUp.
		assertEquals(1, ((List<?>) answer(client.getDeviceList(1007)).getData()).size());
		fixture.openFromMenu(R.string.REMOVE_DEVICE);
		CamRemoveDeviceFragment screen = (CamRemoveDeviceFragment) fixture.current();

		// OK only opens a confirm dialog; that dialog's right button starts the removal.
		screen.getView().findViewById(R.id.btnOK).performClick();
		fixture.idle();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		confirm.findViewById(R.id.buttonR).performClick();

		// Waits until the cloud has logged a request to the remove path before reading the list
		// again.
		fixture.waitFor("the unbind", () -> cloud.requests().stream().anyMatch(r -> r.contains("/me/device/remove")));
		assertTrue(((List<?>) answer(client.getDeviceList(1007)).getData()).isEmpty());
	}

	@Test
	public void pushRegistrarTurnsTheCameraPushOffInTheAccount() throws Exception {
		HashMap<String, Object> entry = new HashMap<String, Object>();
		entry.put("mydlink_no", mydlinkNo);
		entry.put("mac", CameraSettingsFixture.MAC);
		entry.put("token", "phone-token");
		entry.put("platform", "android");
		// Subscribes this camera to push with a phone token; the account's services record then
		// holds status 1.
		assertEquals(200, (int) answer(client.enablePushNotify(Collections.singletonList(new PushSubscription(entry)), 1015)).getCode());
		assertTrue(cloud.services(EMAIL).contains("\"status\":1"));

		List<Integer> states = new ArrayList<Integer>();
		// states::add collects each state the registrar reports, and the test checks the first
		// one.
		PushRegistrar registrar = new PushRegistrar(fixture.host, mydlinkNo, client, states::add);
		assertTrue(registrar.startDeviceCheck());
		fixture.waitFor("the registrar's result", () -> !states.isEmpty());
		assertEquals(PushRegistrar.STATE_OK, (int) states.get(0));
		// Together with the line above, shows the entry was switched off rather than a second one
		// added beside it.
		assertTrue(cloud.services(EMAIL).contains("\"status\":0"));
		assertTrue(!cloud.services(EMAIL).contains("\"status\":1"));
	}
}
