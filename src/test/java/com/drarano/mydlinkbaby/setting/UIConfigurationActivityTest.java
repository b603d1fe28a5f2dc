package com.drarano.mydlinkbaby.setting;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.Switch;

import com.drarano.mydlinkbaby.BabyCamFlow;
import com.drarano.mydlinkbaby.R;
import com.drarano.mydlinkbaby.liveview.UICameraViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import standin.StandinCamera;

@RunWith(RobolectricTestRunner.class)
public class UIConfigurationActivityTest {
    private StandinCamera cam;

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
}
