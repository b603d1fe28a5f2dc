package com.drarano.mydlinkbaby.h7scratch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.drarano.mydlinkbaby.BabyCamFlow;
import com.drarano.mydlinkbaby.MainApplication;
import com.drarano.mydlinkbaby.Utils.BabyCamUtil;
import com.drarano.mydlinkbaby.model.Core;
import com.drarano.mydlinkbaby.model.Device;
import com.drarano.mydlinkbaby.model.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandinCamera;

@RunWith(RobolectricTestRunner.class)
public class H7SmokeTest {
    @Test
    public void openEach() throws Exception {
        StandinCamera cam = new StandinCamera();
        cam.setPassword("babycam1");
        cam.start(0);
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        Core.getCoreInstance().setContext(app);
        for (String model : new String[] {"DCS-800L", "DCS-825L"}) {
            Device dev = BabyCamUtil.createTempDevice("B0C554000001", model);
            dev.setIp("127.0.0.1"); dev.setPort(cam.getPort()); dev.setDevicePassword("babycam1"); dev.setDeviceNickName("Nursery"); dev.setOnline(true);
            Profile p = new Profile(); p.setItem(dev);
            app.setTempProfile(p);
            String[] names = {"setting.UIConfigTemperatureActivity", "setting.UISoundDetectorSettingActivity", "setting.UIMotionDetectorSettingActivity",
                "playback.UIPlaybackActivity", "playback.UIPlaybackViewActivity", "setupwizard.UISetupWizardMgrActivity", "register.UIRegisterActivity",
                "setupwizard.UICompletedActivity", "tutorial.UITutorialActivity", "UIGCMControlerActivity", "DebugSettingActivity", "liveview.UICameraViewActivity", "setting.UIConfigurationActivity"};
            for (String n : names) {
                try {
                    Class<? extends Activity> c = Class.forName("com.drarano.mydlinkbaby." + n).asSubclass(Activity.class);
                    Intent i = new Intent(app, c);
                    Bundle b = new Bundle();
                    b.putInt("NOTIFY_IDX", 0);
                    i.putExtras(b);
                    Robolectric.buildActivity(c, i).setup();
                    BabyCamFlow.waitFor(() -> false, 1500);
                    System.out.println("H7SMOKE OK " + model + " " + n);
                } catch (Throwable t) {
                    System.out.println("H7SMOKE FAIL " + model + " " + n + " " + t);
                    StackTraceElement[] st = t.getStackTrace();
                    for (int k = 0; k < Math.min(6, st.length); k++) System.out.println("H7SMOKE    at " + st[k]);
                    Throwable c = t.getCause();
                    if (c != null) { System.out.println("H7SMOKE   cause " + c); for (int k = 0; k < Math.min(6, c.getStackTrace().length); k++) System.out.println("H7SMOKE    at " + c.getStackTrace()[k]); }
                }
            }
        }
        cam.stop();
    }
}
