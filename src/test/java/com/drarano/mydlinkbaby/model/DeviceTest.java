package com.drarano.mydlinkbaby.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.drarano.mydlinkbaby.BabyCamFlow;
import com.drarano.mydlinkbaby.Utils.BabyCamUtil;
import com.drarano.mydlinkbaby.datatype.WifiSSIDData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandinCamera;

/** The camera settings the screens read and set through Device, against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private StandinCamera cam;
    private Application app;

    @Before
    public void setUp() throws Exception {
        cam = new StandinCamera();
        cam.setPassword(BabyCamFlow.PASSWORD);
        // Port 0 lets the camera pick any free port, which camera() reads back through getPort.
        cam.start(0);
        app = RuntimeEnvironment.getApplication();
        Core.getCoreInstance().setContext(app);
    }

    @After
    public void tearDown() {
        BabyCamFlow.reset();
        cam.stop();
    }

    /**
     * Builds a temporary Device of the given model, reaching the local camera with the same
     * password the camera was given in setUp.
     */
    private Device camera(String model) {
        Device dev = BabyCamUtil.createTempDevice("B0C554000001", model);
        dev.setIp("127.0.0.1");
        dev.setPort(cam.getPort());
        dev.setDevicePassword(BabyCamFlow.PASSWORD);
        new Profile().setItem(dev);
        return dev;
    }

    @Test
    public void motionAndSoundDetectionAreReadUnderTheCamerasMixedCaseKeys() {
        Device dev = camera("DCS-800L");
        cam.set("/motion.cgi", "MotionDetectionEnable", "1");
        cam.set("/motion.cgi", "MotionDetectionSensitivity", "70");
        cam.set("/sdbdetection.cgi", "SoundDetectionEnable", "1");
        cam.set("/sdbdetection.cgi", "SoundDetectionDB", "60");
        assertEquals(70, dev.checkMotionDetectionStatus());
        assertEquals(60, dev.checkSoundDetectionStatus());
        assertTrue(dev.changeMotionDetectionStatus(false, 70));
        assertEquals(-1, dev.checkMotionDetectionStatus());
    }

    @Test
    public void siteSurveyReadsTheIndexedAccessPointLines() {
        // Nothing is seeded here: the three access points come from the StandinCamera's own survey
        // reply.
        List<WifiSSIDData> aps = camera("DCS-800L").surveyWifiHotSpotData();
        assertEquals(3, aps.size());
        assertEquals("HomeNet", aps.get(0).ssid);
        assertEquals("wpa2-psk", aps.get(0).auth);
        assertEquals("open", aps.get(2).auth);
    }

    @Test
    public void dateAndTimeSyncIsConfirmedByTheCamerasMethodKey() {
        assertTrue(camera("DCS-825L").SyncSystemDateTime("2026-12-16", "07:30:00", "+01:00"));
    }

    @Test
    public void aNameWithAnAmpersandRenamesTheCameraWhole() {
        // The two models are renamed in turn, and the '&' must reach the camera inside the name,
        // not split it into two parameters.
        assertTrue(camera("DCS-825L").changeCameraNickName("Mia & Leo"));
        assertEquals("Mia & Leo", cam.get("/config/camera_info.cgi", "name"));
        assertTrue(camera("DCS-800L").changeCameraNickName("Tom & Ann"));
        assertEquals("Tom & Ann", cam.get("/config/camera_info.cgi", "name"));
    }

    @Test
    public void theLedOfA850LIsConfirmedOnAndOff() {
        Device dev = camera("DCS-850L");
        assertTrue(dev.changeLedStatus(true));
        assertTrue(dev.changeLedStatus(false));
    }

    @Test
    public void aSavedCamerasMydlinkNumberFindsItAfterLoading() {
        Device dev = camera("DCS-800L");
        dev.setMydlinkNo("31415926");
        Core core = Core.getCoreInstance();
        // Core is shared across tests, so its list is emptied first; that makes this profile the
        // one at index 0 after the load.
        core.getDeviceListProfiles().clear();
        Profile profile = new Profile();
        profile.setItem(dev);
        core.addProfile(profile);
        core.save(app);
        core.load(app);
        Device loaded = core.findByMydlinkNo(31415926);
        // assertSame shows the lookup returns the Device object held by the reloaded profile, not
        // the dev built above.
        assertSame(core.getProfileAt(0).getItem(), loaded);
        assertEquals("31415926", loaded.getMydlinkNo());
    }

    @Test
    public void aCameraNameHoldingAnEqualsSignIsReadWhole() {
        // The '=' inside the value must not cut the name short when the reply is parsed.
        cam.set("/config/camera_info.cgi", "name", "Crib=2");
        assertEquals("Crib=2", camera("DCS-825L").checkCameraNickName());
    }

    @Test
    public void aLullabyPlayedWithNoScreenListeningEndsWithoutAnError() throws Exception {
        Device dev = camera("DCS-800L");
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Errors on worker threads never reach the test thread, so the default handler records
        // them; the finally block puts the previous handler back.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.set(e));
        try {
            // No screen is registered as a listener before the lullaby plays.
            dev.onPlayMusicFile(false, 1);
            BabyCamFlow.waitFor(() -> cam.requests().stream().anyMatch(r -> r.contains("/musicplay.cgi")), 10000);
            // After the musicplay request arrives, a worker gets up to one more second to fail; in
            // a passing run, thrown stays null.
            BabyCamFlow.waitFor(() -> thrown.get() != null, 1000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertNull(thrown.get());
    }
}
