/*
 * Checks RouterController against a StandinRouter started on a free local port: login with a wrong
 * and a right password, then a full settings fetch into the RouterSettings singleton, followed by
 * one changed wireless field and a reboot request. Each test gets a fresh router in setUp, which
 * is stopped in tearDown. controller() builds the controller around a main-looper Handler whose
 * messages land in an events list. The test polls that list while draining the looper, because
 * nothing posted reaches the list until the looper runs.
 */
package com.drarano.framework.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.drarano.framework.http.ConnectionConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandinRouter;

/** Reads a router's pages and posts changed forms through RouterController against the stand-in router. */
@RunWith(RobolectricTestRunner.class)
public class RouterControllerTest {
    private StandinRouter router;
    private int port;

    @Before
    public void setUp() throws Exception {
        router = new StandinRouter("routerpw");
        // Port 0 lets the router bind any free port; the port it returns is copied into every
        // controller's connection config.
        port = router.start(0);
    }

    @After
    public void tearDown() {
        router.stop();
    }

    private RouterController controller(String password, List<Object> events) {
        // Each message's obj is appended as it arrives, so the list holds RouterEvent values in
        // the order the controller posted them, once the main looper is idled.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> events.add(msg.obj));
        RouterController controller = new RouterController(RuntimeEnvironment.getApplication(),
                Arrays.asList(RouterController.FEATURE_BASIC, RouterController.FEATURE_WIRELESS, RouterController.FEATURE_ADVANCED),
                "admin", password, "DIR-868L", handler);
        ConnectionConfig config = new ConnectionConfig();
        config.httpPort = port;
        // The config repeats the controller's credentials and points at plain HTTP on the router's
        // returned port, with a 5000 ms timeout.
        config.protocol = ConnectionConfig.Protocol.ONLY_HTTP;
        config.username = "admin";
        config.password = password;
        config.timeoutMs = 5000;
        controller.setConfig(config);
        return controller;
    }

    @Test
    public void wrongPasswordIsRefused() {
        // Both controllers are built the same way, so the password is the only thing that differs
        // between the refused and the accepted login.
        assertFalse(controller("nope", new ArrayList<>()).login());
        assertTrue(controller("routerpw", new ArrayList<>()).login());
    }

    @Test
    public void pagesAreReadAndChangedFormsPostedBeforeTheReboot() throws Exception {
        List<Object> events = new ArrayList<>();
        RouterController controller = controller("routerpw", events);
        // RouterSettings is a singleton, so the values fetchAllSettings stores are read back
        // through this same instance; its context is set before the fetch starts.
        RouterSettings settings = RouterSettings.getInstance();
        settings.setContext(RuntimeEnvironment.getApplication());
        controller.fetchAllSettings();
        // Polls for up to 10 s. Each pass drains the main looper so posted events reach the list,
        // then sleeps 20 ms while the fetch runs on another thread.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!events.contains(RouterController.RouterEvent.CONNECT_SUCCESS) && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The events list is the failure message, so a failed run shows everything that was
        // posted.
        assertTrue(events.toString(), events.contains(RouterController.RouterEvent.CONNECT_SUCCESS));
        assertFalse(events.toString(), events.contains(RouterController.RouterEvent.ROUTER_API_CHANGE));
        assertEquals("192.168.0.1", settings.getNetworkField(RouterSettings.NetworkField.LAN_NETWROK_ADDRESS));
        assertEquals("1200", settings.getInternetField(RouterSettings.InternetField.values()[4]));
        assertEquals("HomeNet", settings.getWireless24gField(RouterSettings.WirelessField24g.SSID));

        // Only the SSID changes, so requestReboot(true) should post just the wireless form and
        // then the apply form, in that order, and reboot exactly once.
        settings.setWireless24gField(RouterSettings.WirelessField24g.SSID, "Nursery-Net");
        assertTrue(controller.requestReboot(true));
        assertEquals("Nursery-Net", router.get("ssid"));
        assertEquals(Arrays.asList("/goform/form_wireless", "/goform/form_apply"), router.forms());
        assertEquals(1, router.reboots());
    }
}
