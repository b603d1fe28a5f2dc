package com.drarano.mydlinkbaby;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import com.drarano.mydlinkbaby.Utils.BabyCamUtil;
import com.drarano.mydlinkbaby.devicelist.UICameraListActivity;
import com.drarano.mydlinkbaby.liveview.UICameraViewActivity;
import com.drarano.mydlinkbaby.model.Core;
import com.drarano.mydlinkbaby.model.Device;
import com.drarano.mydlinkbaby.model.Profile;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** Drives the app as a user goes, from UIMainActivity, for the tests of the baby-camera screens. */
public final class BabyCamFlow {
    public static final String PASSWORD = "babycam1";
    /** The screens opened here; reset closes them, so none still draws when the next test starts. */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    private BabyCamFlow() {
    }

    /** Saves a camera (DCS-800L: MJPEG video, PCM sound) on the phone at 127.0.0.1:port, past the first run. */
    public static void saveCamera(Application app, int port) {
        saveCamera(app, port, "DCS-800L");
    }

    public static void saveCamera(Application app, int port, String model) {
        Core core = Core.getCoreInstance();
        core.setContext(app);
        core.getDeviceListProfiles().clear();
        Device dev = BabyCamUtil.createTempDevice("B0C554000001", model);
        dev.setIp("127.0.0.1");
        dev.setPort(port);
        dev.setDevicePassword(PASSWORD);
        dev.setDeviceNickName("Nursery");
        Profile profile = new Profile();
        profile.setItem(dev);
        core.addProfile(profile);
        core.save(app);
        core.getDeviceListProfiles().clear();
        app.getSharedPreferences("BABYCAM_SETTINGS_V2", 0).edit().putBoolean("FIRST_TIME", false).commit();
    }

    /** Runs the main looper until act has started its next screen. */
    public static Intent nextStarted(Activity act, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Intent next = Shadows.shadowOf(act).getNextStartedActivity();
            if (next != null)
                return next;
            Thread.sleep(50);
        }
        return null;
    }

    /** Runs the main looper until the condition holds or the time is up. */
    public static void waitFor(java.util.function.BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Starts the app and goes to the camera list. */
    public static ActivityController<UICameraListActivity> openList() throws InterruptedException {
        UIMainActivity main = remember(Robolectric.buildActivity(UIMainActivity.class).setup()).get();
        Intent toList = nextStarted(main, 15000);
        assertEquals(UICameraListActivity.class.getName(), toList.getComponent().getClassName());
        return open(UICameraListActivity.class, toList);
    }

    /** From the list, taps the first camera's picture and opens its live view. */
    public static ActivityController<UICameraViewActivity> openLiveView(ActivityController<UICameraListActivity> list) {
        ListView listView = list.get().findViewById(android.R.id.list);
        listView.getAdapter().getView(0, null, listView).findViewById(R.id.ivScreenshot).performClick();
        Intent toLive = Shadows.shadowOf(list.get()).getNextStartedActivity();
        assertEquals(UICameraViewActivity.class.getName(), toLive.getComponent().getClassName());
        list.pause().stop().destroy();
        return open(UICameraViewActivity.class, toLive);
    }

    /** Builds and shows the screen an intent starts; reset closes it. */
    public static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        return remember(Robolectric.buildActivity(screen, intent).setup());
    }

    private static <T extends Activity> ActivityController<T> remember(ActivityController<T> screen) {
        opened.add(screen);
        return screen;
    }

    /** Stops every saved camera and forgets them (Core outlives a test). */
    public static void reset() {
        for (ActivityController<?> screen : opened)
            if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
        opened.clear();
        Core core = Core.getCoreInstance();
        core.DeactivatedAll();
        core.getDeviceListProfiles().clear();
        core.setContext(null);
        core.setMydlinkMode(false);
    }
}
