package com.drarano.mydlinkbaby.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.drarano.mydlink.fragment.LiteLaunchFixture.onScreen;
import static com.drarano.mydlink.fragment.LiteLaunchFixture.shown;
import static com.drarano.mydlink.fragment.LiteLaunchFixture.tap;

import android.content.Intent;
import android.view.View;
import android.graphics.Rect;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.drarano.mydlinkbaby.BabyCamFlow;
import com.drarano.mydlinkbaby.R;
import com.drarano.mydlinkbaby.liveview.UICameraViewActivity;
import com.drarano.mydlinkbaby.model.Core;
import com.drarano.mydlinkbaby.model.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.TimeZone;

import standin.StandinCamera;

@RunWith(RobolectricTestRunner.class)
public class UIConfigurationActivityTest {
    private StandinCamera cam;
    private ActivityController<UIConfigurationActivity> settings;
    private Switch led;

    @Before
    public void setUp() throws Exception {
        cam = new StandinCamera();
        cam.setPassword(BabyCamFlow.PASSWORD);
        cam.start(0);
        System.setProperty("openapi.site", "http://127.0.0.1:1");
    }

    @After
    public void tearDown() {
        BabyCamFlow.reset();
        System.clearProperty("openapi.site");
        cam.stop();
    }

    @Test
    public void motionDetectionTurnedOnIsReadBackFromTheCamera() throws Exception {
        BabyCamFlow.saveCamera(RuntimeEnvironment.getApplication(), cam.getPort());
        ActivityController<UICameraViewActivity> live = BabyCamFlow.openLiveView(BabyCamFlow.openList());

        live.get().findViewById(R.id.ib_setting).performClick();
        Intent toSettings = Shadows.shadowOf(live.get()).getNextStartedActivity();
        assertEquals(UIConfigurationActivity.class.getName(), toSettings.getComponent().getClassName());
        live.pause().stop().destroy();

        final UIConfigurationActivity settings = Robolectric.buildActivity(UIConfigurationActivity.class, toSettings).setup().get();
        final View waiting = settings.findViewById(R.id.waiting_view);
        // the camera's settings are loaded
        BabyCamFlow.waitFor(() -> waiting.getVisibility() != View.VISIBLE, 20000);
        Switch motion = settings.findViewById(R.id.switch_motion);
        assertEquals(false, motion.isChecked());

        motion.performClick();
        BabyCamFlow.waitFor(() -> "1".equals(cam.get("/motion.cgi", "MotionDetectionEnable")), 20000);
        assertEquals("1", cam.get("/motion.cgi", "MotionDetectionEnable"));
    }

    /**
     * The rows a user taps on the settings screen show with a size: the motion row opens the motion
     * settings with the camera's sensitivity, and the lullaby row opens its duration pane, whose
     * Done keeps the picked time for the camera's lullabies.
     */
    @Test
    public void settingsRowsOpenTheirPages() throws Exception {
        cam.set("/motion.cgi", "MotionDetectionEnable", "1");
        cam.set("/motion.cgi", "MotionDetectionSensitivity", "70");
        final UIConfigurationActivity screen = openSettings();
        final Switch motion = screen.findViewById(R.id.switch_motion);
        BabyCamFlow.waitFor(() -> motion.isChecked() && screen.findViewById(R.id.waiting_view).getVisibility() != View.VISIBLE, 20000);
        assertTrue(motion.isChecked());

        tap(screen.findViewById(R.id.item_motion));
        Intent toMotion = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(UIMotionDetectorSettingActivity.class.getName(), toMotion.getComponent().getClassName());
        assertEquals(70, toMotion.getIntExtra("ACTIVITY_PASS_PARAMETER_SENSITIVITY", -1));

        View pane = screen.findViewById(R.id.layout_duration);
        assertFalse(pane.isShown());
        tap(screen.findViewById(R.id.item_lullaby));
        ShadowLooper.idleMainLooper();
        assertTrue(pane.isShown());
        tapEntry(screen.findViewById(R.id.pv_lullaby_hour), 1);
        tapEntry(screen.findViewById(R.id.pv_lullaby_minute), 2);
        tap(screen.findViewById(R.id.btn_lullaby_duration_done));
        ShadowLooper.idleMainLooper();
        assertFalse(pane.isShown());
        assertEquals("1h : 2m", ((TextView) screen.findViewById(R.id.item_lullaby_duration_value)).getText().toString());
        tap(screen.findViewById(R.id.ib_setting_back));
        Core.getCoreInstance().load(RuntimeEnvironment.getApplication());
        assertEquals(3720, ((Device) Core.getCoreInstance().getDeviceListProfiles().get(0).getItem()).getLullabyDuration());
    }

    /**
     * On the camera information page the name's Edit and Cancel sit in the name's row, to its right,
     * and the password's in the password's row: none is beside the other field.
     */
    @Test
    public void cameraInfoEditAndCancelSitWithTheirField() throws Exception {
        final UIConfigurationActivity screen = openCameraInfo();
        final TextView name = screen.findViewById(R.id.et_camera_name);
        View password = screen.findViewById(R.id.et_camera_password);
        assertSitWith(screen, name, password, R.id.ib_camera_name_edit, R.id.ib_camera_name_cancel);
        assertSitWith(screen, password, name, R.id.ib_camera_password_edit, R.id.ib_camera_password_cancel);
    }

    /** The settings' camera information page, once it shows the camera's name. */
    private UIConfigurationActivity openCameraInfo() throws Exception {
        final UIConfigurationActivity screen = openSettings();
        final View waiting = screen.findViewById(R.id.waiting_view);
        BabyCamFlow.waitFor(() -> waiting.getVisibility() != View.VISIBLE, 20000);
        tap(screen.findViewById(R.id.item_camera_info));
        final TextView name = screen.findViewById(R.id.et_camera_name);
        BabyCamFlow.waitFor(() -> "Nursery".equals(name.getText().toString()) && waiting.getVisibility() != View.VISIBLE, 20000);
        return screen;
    }

    /** A new password applied on the camera information page, one whose Base64 form holds a '+', is the camera's. */
    @Test
    public void passwordAppliedOnTheCameraInfoPageIsTheCamerasPassword() throws Exception {
        final UIConfigurationActivity screen = openCameraInfo();
        final View waiting = screen.findViewById(R.id.waiting_view);
        tap(screen.findViewById(R.id.ib_camera_password_edit));
        ((TextView) screen.findViewById(R.id.et_camera_password)).setText("sunny>day");
        tap(screen.findViewById(R.id.ib_camera_info_back));
        BabyCamFlow.waitFor(() -> waiting.getVisibility() != View.VISIBLE, 20000);
        assertEquals("sunny>day", cam.getPassword());
    }

    /**
     * The camera information page shows the camera's clock, which the camera sends in UTC, in the
     * phone's time zone: not the phone's own clock.
     */
    @Test
    public void cameraInfoShowsTheCamerasClockInThePhonesZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
        try {
            cam.set("/config/datetime.cgi", "utcdate", "2020-01-02");
            cam.set("/config/datetime.cgi", "utctime", "03:04:05");
            final UIConfigurationActivity screen = openSettings("DCS-820L");
            final View waiting = screen.findViewById(R.id.waiting_view);
            BabyCamFlow.waitFor(() -> waiting.getVisibility() != View.VISIBLE, 20000);
            tap(screen.findViewById(R.id.item_camera_info));
            final TextView name = screen.findViewById(R.id.et_camera_name);
            BabyCamFlow.waitFor(() -> "Nursery".equals(name.getText().toString()) && waiting.getVisibility() != View.VISIBLE, 20000);
            assertEquals("2020-01-02 11:04:05", ((TextView) screen.findViewById(R.id.tv_time)).getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Closing the motion settings unchanged closes them, and the camera is no longer asked for snapshots. */
    @Test
    public void motionSettingsClosedUnchangedStopFetchingSnapshots() throws Exception {
        UIMotionDetectorSettingActivity motion = openMotionSettings();
        BabyCamFlow.waitFor(() -> requestsWith("/image/jpeg.cgi") > 0, 20000);
        tapBack(motion);
        assertTrue(motion.isFinishing());
        Thread.sleep(1500);
        int after = requestsWith("/image/jpeg.cgi");
        Thread.sleep(2500);
        assertEquals(after, requestsWith("/image/jpeg.cgi"));
    }

    /** A second Back while the changed motion settings are being saved neither fails nor keeps the screen open. */
    @Test
    public void motionSettingsBackTappedTwiceWhileSavingCloses() throws Exception {
        final UIMotionDetectorSettingActivity motion = openMotionSettings();
        tap(motion.findViewById(R.id.cell0));
        tapBack(motion);
        tapBack(motion);
        BabyCamFlow.waitFor(motion::isFinishing, 20000);
        assertTrue(motion.isFinishing());
    }

    /** From the settings screen of a camera with motion detection on, the motion row: the motion settings. */
    private UIMotionDetectorSettingActivity openMotionSettings() throws InterruptedException {
        cam.set("/motion.cgi", "MotionDetectionEnable", "1");
        final UIConfigurationActivity screen = openSettings();
        final Switch motion = screen.findViewById(R.id.switch_motion);
        BabyCamFlow.waitFor(() -> motion.isChecked() && screen.findViewById(R.id.waiting_view).getVisibility() != View.VISIBLE, 20000);
        tap(screen.findViewById(R.id.item_motion));
        Intent toMotion = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(UIMotionDetectorSettingActivity.class.getName(), toMotion.getComponent().getClassName());
        return BabyCamFlow.open(UIMotionDetectorSettingActivity.class, toMotion).get();
    }

    /** Taps the screen's Back button. */
    private static void tapBack(UIMotionDetectorSettingActivity motion) {
        ArrayList<View> back = new ArrayList<>();
        motion.getWindow().getDecorView().findViewsWithText(back, "Back", View.FIND_VIEWS_WITH_TEXT);
        tap(back.get(0));
    }

    /** Each button is shown with a size, overlaps field's row and is right of it, and is not beside other. */
    private static void assertSitWith(UIConfigurationActivity screen, View field, View other, int... buttons) {
        Rect f = onScreen(field), o = onScreen(other);
        for (int id : buttons) {
            View button = screen.findViewById(id);
            assertTrue(shown(button) && shown(field));
            Rect b = onScreen(button);
            assertTrue(b.top < f.bottom && b.bottom > f.top);
            assertTrue(b.left >= f.right);
            assertFalse(b.top < o.bottom && b.bottom > o.top);
        }
    }

    /** From the app's start, the camera's live view and its Settings button: the settings screen. */
    private UIConfigurationActivity openSettings() throws InterruptedException {
        return openSettings("DCS-800L");
    }

    /** The same, for a camera of the model. */
    private UIConfigurationActivity openSettings(String model) throws InterruptedException {
        BabyCamFlow.saveCamera(RuntimeEnvironment.getApplication(), cam.getPort(), model);
        ActivityController<UICameraViewActivity> live = BabyCamFlow.openLiveView(BabyCamFlow.openList());
        tap(live.get().findViewById(R.id.ib_setting));
        Intent toSettings = Shadows.shadowOf(live.get()).getNextStartedActivity();
        live.pause().stop().destroy();
        settings = Robolectric.buildActivity(UIConfigurationActivity.class, toSettings).setup();
        return settings.get();
    }

    /** Taps a picker's shown entry at position. */
    private static void tapEntry(ListView picker, int position) {
        View entry = picker.getChildAt(position - picker.getFirstVisiblePosition());
        assertTrue(entry.isShown() && entry.getWidth() > 0 && entry.getHeight() > 0);
        picker.performItemClick(entry, position, position);
    }

    @Test
    public void ledSwitchOfA850LFollowsTheCamerasLed() throws Exception {
        // reads users/babycam_info.cgi's LEDControl, writes system.cgi's; its check passes a reply holding 1 (off)
        ledSwitchFollowsTheCamera("DCS-850L", false);
    }

    @Test
    public void ledSwitchOfA820LFollowsTheCamerasLed() throws Exception {
        // firmware 1.00: reads tools_admin.cgi's l_led, writes its silentLED; its check passes a reply holding on
        ledSwitchFollowsTheCamera("DCS-820L", true);
    }

    /**
     * The switch loads the camera's LED (on, then off once the camera's was switched off), and each
     * change made with it reads back from the camera; for the change the model's check passes, the
     * app goes on past the check (one silentLED request and three repeats).
     */
    private void ledSwitchFollowsTheCamera(String model, boolean checkPassesOn) throws Exception {
        BabyCamFlow.saveCamera(RuntimeEnvironment.getApplication(), cam.getPort(), model);
        ActivityController<UICameraViewActivity> live = BabyCamFlow.openLiveView(BabyCamFlow.openList());
        live.get().findViewById(R.id.ib_setting).performClick();
        Intent toSettings = Shadows.shadowOf(live.get()).getNextStartedActivity();
        live.pause().stop().destroy();

        assertTrue(ledSwitch(toSettings).isChecked());
        cam.set("/config/led.cgi", "led", "off");
        assertFalse(ledSwitch(toSettings).isChecked());

        for (boolean on : new boolean[] {true, false}) {
            final String state = on ? "on" : "off";
            final int expected = on == checkPassesOn ? 4 : 0;
            final int before = requestsWith("tools_admin.cgi?action=device&silentLED=");
            led.performClick();
            BabyCamFlow.waitFor(() -> state.equals(cam.get("/config/led.cgi", "led")) && requestsWith("tools_admin.cgi?action=device&silentLED=") - before >= expected, 20000);
            assertEquals(state, cam.get("/config/led.cgi", "led"));
            if (expected > 0)
                assertEquals(expected, requestsWith("tools_admin.cgi?action=device&silentLED=") - before);
            assertEquals(on, ledSwitch(toSettings).isChecked());
        }
    }

    /** Opens the settings anew and waits for them to load; returns the LED switch. */
    private Switch ledSwitch(Intent toSettings) throws InterruptedException {
        if (settings != null)
            settings.pause().stop().destroy();
        settings = Robolectric.buildActivity(UIConfigurationActivity.class, toSettings).setup();
        final View waiting = settings.get().findViewById(R.id.waiting_view);
        BabyCamFlow.waitFor(() -> waiting.getVisibility() != View.VISIBLE, 20000);
        led = settings.get().findViewById(R.id.switch_led_light);
        return led;
    }

    /** How many requests the camera has had whose line holds part. */
    private int requestsWith(String part) {
        int n = 0;
        for (String line : cam.requests())
            if (line.contains(part))
                n++;
        return n;
    }
}
