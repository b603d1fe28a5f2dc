/*
 * Checks that a push naming a camera's number leads, once its notification is tapped, to that
 * camera's live view. Two cameras go into the application's working profiles, and each points at
 * the StandinCamera started before every test. push sends a receive intent through
 * GCMBroadcastReceiver, runs the GCMIntentService it starts, and waits for the notification that
 * results. The second notification's content intent is then replayed into UIGCMControlerActivity,
 * which must start UICameraViewActivity with the second camera as the application's temp profile.
 * Teardown deactivates and clears the profiles and resets BabyCamFlow before stopping the camera.
 */
package com.drarano.mydlinkbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.drarano.mydlinkbaby.Utils.BabyCamUtil;
import com.drarano.mydlinkbaby.liveview.UICameraViewActivity;
import com.drarano.mydlinkbaby.model.Core;
import com.drarano.mydlinkbaby.model.Device;
import com.drarano.mydlinkbaby.model.Profile;
import com.google.android.gcm.GCMBroadcastReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import standin.StandinCamera;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
    private StandinCamera cam;

    @Before
    public void setUp() throws Exception {
        cam = new StandinCamera();
        cam.setPassword(BabyCamFlow.PASSWORD);
        // The camera is started on port 0, so its port is only known afterwards; accountCamera
        // reads it back through getPort.
        cam.start(0);
    }

    @After
    public void tearDown() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // Each device added by accountCamera is deactivated before the list that holds its profile
        // is cleared.
        for (Profile profile : app.getWorkingProfiles())
            ((Device) profile.getItem()).Deactivate();
        app.getWorkingProfiles().clear();
        BabyCamFlow.reset();
        cam.stop();
    }

    /** A signed-in account's camera, its mydlink number given as the cloud writes it (text). */
    private Device accountCamera(MainApplication app, String mac, String mydlinkNo) {
        Device dev = BabyCamUtil.createTempDevice(mac, "DCS-800L");
        dev.setMydlinkNo(mydlinkNo);
        // The device is marked online with the loopback address, the camera's port and its
        // password, so the app can reach the StandinCamera without any lookup.
        dev.setOnline(true);
        dev.setIp("127.0.0.1");
        dev.setPort(cam.getPort());
        dev.setDevicePassword(BabyCamFlow.PASSWORD);
        Profile profile = new Profile();
        profile.setItem(dev);
        app.addWorkingProfile(profile);
        return dev;
    }

    /**
     * count is both the start id given to the service and the number of notifications to wait for,
     * so the first push passes 1 and the second 2; the result is the count-th notification posted.
     */
    private Notification push(MainApplication app, String mydlinkNo, int count) throws InterruptedException {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        message.putExtra("num", mydlinkNo);
        message.putExtra("msg", "Motion detected");
        new GCMBroadcastReceiver().onReceive(app, message);
        // The receiver only starts the service, so the started intent is taken back from the
        // shadow application and checked to name GCMIntentService before the service is run with
        // it.
        Intent service = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(GCMIntentService.class, service).create().startCommand(0, count);
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        BabyCamFlow.waitFor(() -> Shadows.shadowOf(nm).getAllNotifications().size() >= count, 10000);
        // Index count - 1: for the second push that is element 1, the notification for the second
        // number.
        return Shadows.shadowOf(nm).getAllNotifications().get(count - 1);
    }

    @Test
    public void tappingAPushOpensThatCamerasLiveView() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // The Core gets the application and is put in account mode before the cameras are added.
        Core.getCoreInstance().setContext(app);
        Core.getCoreInstance().setMydlinkMode(true);
        accountCamera(app, "B0C554000001", "31415926");
        Device second = accountCamera(app, "B0C554000002", "27182818");

        // The first push posts a notification that is never tapped, so the test shows that a tap
        // picks the camera named in its own push and not the first one.
        push(app, "31415926", 1);
        Notification notification = push(app, "27182818", 2);

        // The intent saved in the notification's PendingIntent is what a tap would send.
        Intent tap = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
        UIGCMControlerActivity controller = Robolectric.buildActivity(UIGCMControlerActivity.class, tap).setup().get();
        Intent toLive = Shadows.shadowOf(controller).getNextStartedActivity();
        assertEquals(UICameraViewActivity.class.getName(), toLive.getComponent().getClassName());
        // assertSame: the temp profile must hold the very Device added for the second number, not
        // an equal one.
        assertSame(second, app.getTempProfile().getItem());
    }
}
