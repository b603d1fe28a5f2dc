/*
 * Starts a StandinCloud on a free port, passes its URL through OpenApiHelper.SITE_PROPERTY, and
 * adds one account and one device. Each async OpenApiHelper call returns an AsyncTask whose answer
 * reaches the listeners on the main looper, and the setUp listener records each event number and
 * ApiResult. await idles the main looper until the result for a given task appears. The last test
 * instead calls the blocking OpenApiUtils methods, which take the e-mail and password themselves.
 */
package com.drarano.framework.openapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.AsyncTask;
import android.os.Looper;

import com.drarano.framework.cloud.openapi.model.DeviceInfo2;
import com.drarano.framework.cloud.openapi.model.DeviceListEntry;
import com.drarano.framework.cloud.openapi.model.NvrEventInfo;
import com.drarano.framework.cloud.openapi.model.RecordInfoParser;
import com.drarano.framework.nusp.exception.ConfigException;
import com.drarano.mydlink.entity.AdvancedDevice;
import com.drarano.framework.openapi.OpenApiUtils.ApiResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

import standin.StandinCloud;

/**
 * OpenApiHelper against the stand-in cloud: sign-in, device list and info, bind and unbind, events.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenApiHelperTest {
    private static final String EMAIL = "parent@home.example";
    private static final String PASSWORD = "nursery1";
    private static final String MAC = "00:11:22:33:44:55";

    private StandinCloud cloud;
    private OpenApiHelper helper;
    /**
     * Filled together by the setUp listener, so each index holds an event number and its
     * ApiResult.
     */
    private final List<Integer> events = new ArrayList<Integer>();
    private final List<ApiResult> results = new ArrayList<ApiResult>();
    /**
     * The mydlink number the cloud assigns to the device in setUp, later expected in the device
     * list and used to unbind and to query events.
     */
    private String mydlinkNo;

    @Before
    public void setUp() throws Exception {
        cloud = new StandinCloud();
        cloud.start(0);
        System.setProperty(OpenApiHelper.SITE_PROPERTY, cloud.url());
        cloud.addAccount(EMAIL, PASSWORD);
        mydlinkNo = cloud.addDevice(MAC, "DCS-825L", "1.08");
        helper = new OpenApiHelper(RuntimeEnvironment.getApplication(), OpenApiHelper.AppType.BABYCAM_RETAIL);
        helper.addListener(new EventListener() {
            @Override
            public void onEvent(int event, Object extra) {
                // Checks that every answer is delivered on the main looper.
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                events.add(event);
                results.add((ApiResult) extra);
            }
        });
    }

    @After
    public void tearDown() {
        System.clearProperty(OpenApiHelper.SITE_PROPERTY);
        cloud.stop();
    }

    /** Runs the main looper until the task's result has reached the listener. */
    private ApiResult await(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 seconds, each one idling the main looper so queued
        // deliveries run.
        for (int i = 0; i < 500; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            for (ApiResult result : results) {
                // Results are matched by task identity, so answers to earlier calls that are still
                // in the list are skipped.
                if (result.getTask() == task) return result;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer");
    }

    private void signIn() throws InterruptedException {
        assertEquals(200, (int) await(helper.getUserTokenByUserPass("cloud-service.example", EMAIL, PASSWORD, 1019)).getCode());
    }

    @Test
    public void signInWithGoodPasswordGivesTokenAndSiteAndBadPasswordFails() throws Exception {
        ApiResult bad = await(helper.getUserTokenByUserPass("cloud-service.example", EMAIL, "wrong-one", 7));
        // The event number is 1019 even though this call passed 7; the 7 comes back as the result
        // code instead.
        assertEquals(1019, (int) events.get(0));
        assertEquals(7, (int) bad.getResultCode());
        assertEquals(401, (int) bad.getCode());
        // A failed sign-in leaves the user token empty.
        assertEquals("", helper.getAccountInfo().getUserToken());

        ApiResult good = await(helper.getUserTokenByUserPass("cloud-service.example", EMAIL, PASSWORD, 1019));
        assertEquals(200, (int) good.getCode());
        DeviceInfo account = (DeviceInfo) good.getData();
        // The good result's data is the same object that getAccountInfo returns.
        assertSame(helper.getAccountInfo(), account);
        assertFalse(account.getUserToken().isEmpty());
        assertEquals(cloud.url(), account.getApiSite());
        assertTrue(account.getRooted());
    }

    @Test
    public void aListenerThatRemovesItselfOnTheAnswerDoesNotHideItFromTheNextOne() throws Exception {
        final List<Integer> next = new ArrayList<Integer>();
        helper.addListener(new EventListener() {
            @Override
            public void onEvent(int event, Object extra) {
                // This listener removes itself during the delivery of the first answer.
                helper.removeListener(this);
            }
        });
        helper.addListener(new EventListener() {
            @Override
            public void onEvent(int event, Object extra) {
                next.add(event);
            }
        });
        signIn();
        // The listener added after the one that removed itself must still see every event that the
        // setUp listener saw.
        assertEquals(events, next);
    }

    @Test
    public void boundDeviceIsListedWithItsInfoAndUnbindRemovesIt() throws Exception {
        signIn();
        ApiResult bind = await(helper.bindDevice("Nursery", MAC, "admin", 1004));
        // The last event number equals the number passed to bindDevice.
        assertEquals(1004, (int) events.get(events.size() - 1));
        assertEquals(200, (int) bind.getCode());

        ApiResult list = await(helper.getDeviceList(1007));
        @SuppressWarnings("unchecked")
        List<DeviceListEntry> devices = (List<DeviceListEntry>) list.getData();
        assertEquals(1, devices.size());
        assertEquals(mydlinkNo, devices.get(0).getMydlinkNo());
        assertEquals("Nursery", devices.get(0).getDeviceName());

        // The device info request takes the list returned by getDeviceList.
        ApiResult info = await(helper.getDeviceInfo(devices, 1008));
        @SuppressWarnings("unchecked")
        List<DeviceInfo2> details = (List<DeviceInfo2>) info.getData();
        assertEquals("DCS-825L", details.get(0).getModelName());
        assertEquals("1.08", details.get(0).getFirmwareVersion());
        assertEquals("001122334455", details.get(0).getMacAddress()); // as the cloud reports MACs

        assertEquals(200, (int) await(helper.unBindDevice(mydlinkNo, 1005)).getCode());
        // After unbinding, the list comes back empty.
        assertTrue(((List<?>) await(helper.getDeviceList(1007)).getData()).isEmpty());
    }

    @Test
    public void bindingAnUnknownMacOrCallingWithoutSignInFails() throws Exception {
        // Before any sign-in, the device list is refused with 401.
        assertEquals(401, (int) await(helper.getDeviceList(1007)).getCode());
        signIn();
        ApiResult bind = await(helper.bindDevice("Garage", "66:77:88:99:AA:BB", "admin", 1004));
        // A MAC unknown to the cloud gives 404, and nothing is bound.
        assertEquals(404, (int) bind.getCode());
        assertTrue(((List<?>) await(helper.getDeviceList(1007)).getData()).isEmpty());
    }

    @Test
    public void eventQueryGivesTheDevicesEventsInRangeNewestFirst() throws Exception {
        // Events at 1000000, 3000000 and 9000000; the query range 500000 to 5000000 keeps only the
        // first two.
        cloud.addEvent(mydlinkNo, 1000000L, 1);
        cloud.addEvent(mydlinkNo, 3000000L, 2);
        cloud.addEvent(mydlinkNo, 9000000L, 1);
        signIn();
        await(helper.bindDevice("Nursery", MAC, "admin", 1004));

        ApiResult result = await(helper.queryEventOfDevice(mydlinkNo, "500000", "5000000", OpenApiHelper.SortOrder.DESC, 1206));
        assertEquals(1206, (int) events.get(events.size() - 1));
        RecordInfoParser page = (RecordInfoParser) result.getData();
        assertNotNull(page);
        List<NvrEventInfo> found = page.getRecords();
        // DESC order puts 3000000 (type 2) before 1000000, and 9000000 is outside the range.
        assertEquals(2, found.size());
        assertEquals(3000000L, found.get(0).getTimestamp());
        assertEquals(2, found.get(0).getType());
        assertEquals(1000000L, found.get(1).getTimestamp());
    }

    @Test
    public void blockingCallsOfTheBabyAppSignInThemselvesAndRefuseAWrongPassword() throws Exception {
        signIn();
        await(helper.bindDevice("Nursery", MAC, "admin", 1004));

        // These OpenApiUtils calls block on the test thread and sign in with the e-mail and
        // password they are given.
        List<AdvancedDevice> devices = OpenApiUtils.setDeviceInfo(OpenApiUtils.getDeviceList(EMAIL, PASSWORD), EMAIL, PASSWORD);
        assertEquals(1, devices.size());
        assertEquals(mydlinkNo, devices.get(0).getMydlinkNo());
        assertEquals("1.08", devices.get(0).get_fw_ver());
        // One bound device gives a result of 1.
        assertEquals(1, OpenApiUtils.openAllDevicesMPNService(devices, "reg-1", EMAIL, PASSWORD));
        try {
            // A wrong password is reported by throwing ConfigException instead of returning a
            // result.
            OpenApiUtils.getDeviceList(EMAIL, "wrong-one");
            fail("signed in with a wrong password");
        } catch (ConfigException expected) {
            // the finder shows "wrong e-mail or password" for this class
        }
    }
}
