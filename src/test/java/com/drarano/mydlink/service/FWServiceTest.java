/*
 * Tests that FWService reports a firmware upgrade's progress and steps from the StandinCloud
 * server, and that a late progress does not break a service whose callback was cleared. setUp
 * starts the server, points OpenApiHelper at its URL and gathers every ApiResult the helper sends.
 * Each test signs in and binds cameras through await, then calls upgrade, which hands the service
 * a DataManager holding the helper and the camera before adding the device. Progress and step
 * reports land in lists the test reads while it keeps running the main looper.
 */
package com.drarano.mydlink.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.os.Looper;

import com.drarano.framework.cloud.openapi.model.UpgradeStatus;
import com.drarano.framework.nusp.model.StreamSettings;
import com.drarano.framework.openapi.EventListener;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.openapi.OpenApiUtils.ApiResult;
import com.drarano.framework.ui.DataManager;
import com.drarano.framework.ui.DialogHost;
import com.drarano.mydlink.lite20.FeatureFlags;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandinCloud;

@RunWith(RobolectricTestRunner.class)
public class FWServiceTest {

	private StandinCloud cloud;
	private OpenApiHelper helper;
	/**
	 * Filled from the helper's listener, in the order answers arrive; await picks an answer out of
	 * it by its task.
	 */
	private final List<ApiResult> results = new ArrayList<ApiResult>();

	@Before
	public void setUp() throws Exception {
		cloud = new StandinCloud();
		cloud.start(0);
		// Set before the helper is built, and cleared in tearDown so the next test starts without
		// it.
		System.setProperty(OpenApiHelper.SITE_PROPERTY, cloud.url());
		cloud.addAccount("parent@home.example", "nursery1");
		helper = new OpenApiHelper(RuntimeEnvironment.getApplication(), OpenApiHelper.AppType.BABYCAM_RETAIL);
		helper.addListener(new EventListener() {
			@Override
			public void onEvent(int event, Object extra) {
				// Every event's extra is cast to ApiResult, whatever the event number is.
				results.add((ApiResult) extra);
			}
		});
	}

	@After
	public void tearDown() {
		System.clearProperty(OpenApiHelper.SITE_PROPERTY);
		cloud.stop();
	}

	/**
	 * The wait is about 5 s: 500 rounds, each idling the main looper so posted answers are
	 * delivered, then scanning results for the same task object, then sleeping 10 ms.
	 */
	private ApiResult await(AsyncTask<?, ?, ?> task) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			for (ApiResult result : results)
				if (result.getTask() == task)
					return result;
			Thread.sleep(10);
		}
		throw new AssertionError("no answer");
	}

	/** Starts an FWService upgrading the camera numbered mydlinkNo; its progress and steps go to the lists. */
	private FWService upgrade(String mydlinkNo, final List<Integer> progress, final List<String> statuses) {
		// Initialised before the service starts, because the first test reads its settings store
		// after the upgrade.
		FeatureFlags.init(RuntimeEnvironment.getApplication());
		StreamSettings camera = new StreamSettings();
		// mydlinkNo must be a decimal number, or parseInt throws before the service is built.
		camera.setIndex(Integer.parseInt(mydlinkNo));
		camera.setResolution("/firmware/latest");
		DataManager data = new DataManager();
		data.putData("id_openapi_ctrl", helper);
		data.putData("id_upfw_devs", new ArrayList<StreamSettings>(Arrays.asList(camera)));

		FWService service = Robolectric.buildService(FWService.class).create().get();
		// The UI provider is set before addUpgradeDevice, so the service can find the helper and
		// the device list under those two keys.
		service.setUiProvider(data);
		service.setCallback(new DialogHost.ActivityBarOptions() {
			@Override
			public void onProgress(int id, int percent) {
				progress.add(percent);
			}

			@Override
			public void onUpgradeStatus(Object status) {
				statuses.add(((UpgradeStatus) status).getStep());
			}
		});
		service.addUpgradeDevice(0, camera);
		return service;
	}

	@Test
	public void reportsTheUpgradeProgressFromTheCloud() throws Exception {
		String mydlinkNo = cloud.addDevice("00:11:22:33:44:66", "DCS-825L", "1.08");
		assertEquals(200, (int) await(helper.getUserTokenByUserPass("cloud-service.example", "parent@home.example", "nursery1", 1019)).getCode());
		assertEquals(200, (int) await(helper.bindDevice("Nursery", "00:11:22:33:44:66", "admin", 1004)).getCode());

		final List<Integer> progress = new ArrayList<Integer>();
		final List<String> statuses = new ArrayList<String>();
		upgrade(mydlinkNo, progress, statuses);

		// The poller asks every 10 s; the stand-in answers downloading, then upgrading.
		for (int i = 0; i < 300 && statuses.size() < 2; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals(2, statuses.size());
		assertEquals(Integer.valueOf(0), progress.get(0));
		// 100 / 90 is integer division, so the second progress expected is 1.
		assertEquals(Integer.valueOf(100 / 90), progress.get(1));
		assertEquals("50", FeatureFlags.getSettingsStore().get("FW_COUNTER", mydlinkNo));
	}

	@Test
	public void aFinishedUpgradeIsReportedWhenOtherDevicesFollowInTheInfo() throws Exception {
		String mydlinkNo = cloud.addDevice("00:11:22:33:44:66", "DCS-825L", "1.08");
		String other = cloud.addDevice("00:11:22:33:44:77", "DCS-825L", "1.08");
		assertEquals(200, (int) await(helper.getUserTokenByUserPass("cloud-service.example", "parent@home.example", "nursery1", 1019)).getCode());
		assertEquals(200, (int) await(helper.bindDevice("Nursery", "00:11:22:33:44:66", "admin", 1004)).getCode());
		assertEquals(200, (int) await(helper.bindDevice("Hall", "00:11:22:33:44:77", "admin", 1004)).getCode());

		final List<Integer> progress = new ArrayList<Integer>();
		upgrade(mydlinkNo, progress, new ArrayList<String>());

		// the device list asks about all the account's cameras; the upgraded one comes first
		await(helper.getDeviceInfo(Arrays.asList(mydlinkNo, other), 1008));
		// One more idle delivers the progress the device-info answer posts to the main thread.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertTrue(progress.toString(), progress.contains(100));
	}

	@Test
	public void aProgressPostedAsTheScreenLetsGoOfItsListenerIsDropped() throws Exception {
		// No camera is bound here; the test only needs the poller to post its first progress.
		FWService service = upgrade("30000001", new ArrayList<Integer>(), new ArrayList<String>());
		// the poller's first progress waits for the main thread while the screen unregisters
		for (int i = 0; i < 500 && Shadows.shadowOf(Looper.getMainLooper()).isIdle(); i++)
			Thread.sleep(10);
		Thread.sleep(200);
		service.clearCallback();
		// There is no assertion; the test passes if running the queued progress after
		// clearCallback throws nothing.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}
}
