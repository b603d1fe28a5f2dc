/*
 * Runs DcpController against a StandinDcpPeer on loopback, whose address and port reach the
 * controller through the dcp.address and dcp.port system properties. The tests cover scan, bind,
 * setup, stopping an overlapping scan, and sending notification settings. DcpController is taken
 * from getInstance, so work left over from an earlier test is ended first in setUp. Callbacks are
 * posted to the main looper, so waitFor keeps idling that looper until the recorded events appear.
 */
package com.drarano.framework.dcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

import standin.StandinDcpPeer;

/** Finds a camera on the LAN and sets it up over DCP through DcpController against the stand-in peer. */
@RunWith(RobolectricTestRunner.class)
public class DcpControllerTest {
    private StandinDcpPeer peer;
    private DcpController controller;

    /**
     * A new app process each test: the DCP scan, sending and threads of an earlier test end here, since a
     * DcpSender keeps sending to the dcp.address and dcp.port that were set when it started.
     */
    public static void endDcpWorkOfAnEarlierTest() {
        // getInstance hands back the same controller that earlier tests used, so stopping its scan
        // and resetting its client clears that controller's state.
        DcpController dcp = DcpController.getInstance(RuntimeEnvironment.getApplication());
        dcp.stopScan();
        dcp.resetClient();
        // The test holds no reference to the sender and receiver threads, so it finds them among
        // all live threads and cancels each DcpSender and DcpReceiver.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof DcpSender) ((DcpSender) thread).cancel();
            if (thread instanceof DcpReceiver) ((DcpReceiver) thread).cancel();
        }
    }

    @Before
    public void setUp() throws Exception {
        // This runs before the new dcp.port is set, so nothing from an earlier test keeps sending
        // to the old port.
        endDcpWorkOfAnEarlierTest();
        peer = new StandinDcpPeer("B0:C5:54:00:00:01", "DCS-825L", "campw");
        peer.setHttpPorts(8081, 8443);
        System.setProperty("dcp.address", "127.0.0.1");
        // start(0) binds a free UDP or TCP port and returns it, and that number becomes dcp.port.
        System.setProperty("dcp.port", String.valueOf(peer.start(0)));
        controller = DcpController.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // The client is reset before the peer stops, so it is no longer using the peer's port when
        // that port closes.
        controller.resetClient();
        peer.stop();
        System.clearProperty("dcp.address");
        System.clearProperty("dcp.port");
    }

    /**
     * Checks the condition about every 20 ms for up to 10 seconds, idling the main looper each
     * round so posted callbacks run; the final assert fails the test if the condition never became
     * true.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * intime is passed straight to startScan; these tests use 3000 for a normal scan and 20000 for
     * one that is meant to still be running.
     */
    private void scan(List<String> events, int intime) {
        controller.startScan(new DcpController.DiscoveryCallback() {
            public void onDeviceFound() { events.add("found"); }
            public void onScanComplete() { events.add("complete"); }
        }, intime);
    }

    @Test
    public void scanFindsTheCameraThenBindRefusesAWrongPasswordAndSetupReadsItsPorts() throws Exception {
        List<String> events = new ArrayList<>();
        scan(events, 3000);
        waitFor(() -> events.contains("complete"));
        // Only one peer answers, so the first found device is the camera given to the
        // StandinDcpPeer constructor.
        DcpDevice device = controller.getDevices().get(0);
        assertEquals("B0:C5:54:00:00:01", device.getMac());
        assertEquals("DCS-825L", device.getProductName());
        assertEquals("127.0.0.1", device.getIpAddress());
        controller.setDevice(device);

        List<String> bind = new ArrayList<>();
        DcpController.ConnectCallback record = new DcpController.ConnectCallback() {
            public void onSuccess() { bind.add("success"); }
            public void onFailure() { bind.add("failure"); }
            // Only "failure" and "success" are expected from this callback; the labels stored for
            // onAlreadyBound and onNoName serve just to tell those calls apart if they happen.
            public void onAlreadyBound() { bind.add("timeout"); }
            public void onNoName() { bind.add("no name"); }
        };
        controller.sendBindRequest("wrong", record);
        // Waiting on the list size makes each answer be checked in order: the wrong password's
        // answer comes first, then the right one's.
        waitFor(() -> bind.size() == 1);
        assertEquals("failure", bind.get(0));
        controller.sendBindRequest("campw", record);
        waitFor(() -> bind.size() == 2);
        assertEquals("success", bind.get(1));
        // The device name is only asserted after the successful bind, and it matches the name the
        // peer answers with.
        assertEquals("31415926", device.getDeviceName());

        List<String> setup = new ArrayList<>();
        // onStart is stored as "timeout", so a setup that starts but never finishes shows up as
        // that label instead of "done".
        controller.sendSetupRequest(new DcpController.SetupCallback() {
            public void onStart() { setup.add("timeout"); }
            public void onDone() { setup.add("done"); }
        });
        waitFor(() -> setup.size() == 1);
        assertEquals("done", setup.get(0));
        // These are the ports given to setHttpPorts in setUp, read back as strings.
        assertEquals("8081", device.getHttpPort());
        assertEquals("8443", device.getHttpsPort());
    }

    @Test
    public void aNewScanEndsTheOneStillRunning() throws Exception {
        // The first scan would run for 20 seconds; its events are discarded, and the second scan
        // must end it.
        scan(new ArrayList<>(), 20000);
        List<String> events = new ArrayList<>();
        scan(events, 3000);
        waitFor(() -> events.contains("complete"));
        int atComplete = events.size();
        // About 2 seconds of looper idling (100 rounds of 20 ms) after "complete": if the first
        // scan were still running, more events would appear and the count would change.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(atComplete, events.size());
    }

    @Test
    public void notificationSettingsReachTheCamera() throws Exception {
        // The device is built by hand with its password instead of being found by a scan, so the
        // notification request can be sent straight away.
        DcpDevice device = new DcpDevice();
        device.setMac("B0:C5:54:00:00:01");
        device.setProductName("DCS-825L");
        device.setPassword("campw");
        controller.setDevice(device);
        List<String> result = new ArrayList<>();
        controller.sendNotificationSettings(true, false, new DcpController.ModeCallback() {
            public void onLocalOnly() { result.add("timeout"); }
            public void onRemoteOnly() { result.add("failed"); }
            // Only onBoth counts as success here; the other two outcomes are stored under labels
            // the assertion rejects.
            public void onBoth() { result.add("success"); }
        });
        waitFor(() -> result.size() == 1);
        assertEquals("success", result.get(0));
        // The true first argument reaches the peer as the value "1" under key L.
        assertEquals("1", peer.get("L"));
    }
}
