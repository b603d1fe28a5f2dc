/*
 * Drives the last setup-wizard screen against three local servers: a StandinCamera for CGI calls,
 * a StandinDcpPeer found through the dcp.address and dcp.port system properties, and a
 * StandinCloud holding one account and one device. Each test first stores the new camera as the
 * application's temp profile, then signs in or creates an account. It then waits for the next
 * screen or for the failure popup, and checks the peer's G value, the cloud's owner for the device
 * number, and Core's device list.
 */
package com.drarano.mydlinkbaby.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.drarano.mydlinkbaby.BabyCamFlow;
import com.drarano.mydlinkbaby.MainApplication;
import com.drarano.mydlinkbaby.R;
import com.drarano.mydlinkbaby.Utils.BabyCamUtil;
import com.drarano.mydlinkbaby.model.Core;
import com.drarano.mydlinkbaby.model.Device;
import com.drarano.mydlinkbaby.model.Profile;
import com.drarano.mydlinkbaby.setupwizard.UICompletedActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandinCamera;
import standin.StandinCloud;
import standin.StandinDcpPeer;

/** The end of the setup wizard: the new camera is bound to a mydlink account (on the cloud) over DCP and saved. */
@RunWith(RobolectricTestRunner.class)
public class UIRegisterActivityTest {
    private StandinCamera cam;
    private StandinDcpPeer peer;
    private StandinCloud cloud;
    private String number;
    private MainApplication app;

    @Before
    public void setUp() throws Exception {
        cam = new StandinCamera();
        cam.setPassword(BabyCamFlow.PASSWORD);
        cam.start(0);
        // The colon-separated address and the model match the device added to the cloud below and
        // the Device built in newCamera.
        peer = new StandinDcpPeer("B0:C5:54:00:00:01", "DCS-800L", BabyCamFlow.PASSWORD);
        System.setProperty("dcp.address", "127.0.0.1");
        // start(0) returns the port it bound, so the property carries the real port; both
        // properties are set before any activity is built and cleared in tearDown.
        System.setProperty("dcp.port", String.valueOf(peer.start(0)));
        cloud = new StandinCloud();
        cloud.start(0);
        cloud.addAccount("parent@example.com", "rightpass1");
        // The number the cloud gives this device is kept so the tests can ask who owns it.
        number = cloud.addDevice("B0:C5:54:00:00:01", "DCS-800L", "1.00");
        // With the peer attached to the cloud, the binding shows up both as the peer's G value and
        // as the cloud's owner.
        peer.attach(cloud);
        app = (MainApplication) RuntimeEnvironment.getApplication();
        Core.getCoreInstance().setContext(app);
        // Core is shared between tests, so its list is emptied; the refusal test's empty-list
        // check depends on this.
        Core.getCoreInstance().getDeviceListProfiles().clear();
    }

    @After
    public void tearDown() {
        BabyCamFlow.reset();
        System.clearProperty("dcp.address");
        System.clearProperty("dcp.port");
        peer.stop();
        cloud.stop();
        cam.stop();
    }

    /** The camera the wizard set up, as it hands it on; devicePassword is what the user gave it. */
    private Profile newCamera(String devicePassword) {
        // The id and model match those registered with the peer and the cloud.
        Device dev = BabyCamUtil.createTempDevice("B0C554000001", "DCS-800L");
        dev.setIp("127.0.0.1");
        dev.setPort(cam.getPort());
        dev.setDevicePassword(devicePassword);
        Profile profile = new Profile();
        profile.setItem(dev);
        // This is set before the activity is built in each test, so the screen has a camera to
        // register.
        app.setTempProfile(profile);
        return profile;
    }

    private UIRegisterActivity signIn() {
        // setup() takes the activity through create, start and resume, so its views are ready for
        // the text and the click.
        UIRegisterActivity register = Robolectric.buildActivity(UIRegisterActivity.class).setup().get();
        ((EditText) register.findViewById(R.id.et_sign_in_email)).setText("parent@example.com");
        ((EditText) register.findViewById(R.id.et_sign_in_password)).setText("rightpass1");
        // The click only starts sign-in; the binding finishes later, so the tests wait on its
        // results.
        register.findViewById(R.id.btn_sign_in).performClick();
        return register;
    }

    @Test
    public void theCameraIsBoundToTheAccountAndSaved() throws Exception {
        Profile profile = newCamera(BabyCamFlow.PASSWORD);
        UIRegisterActivity register = signIn();

        // This waits up to 20000 ms for the activity the screen starts next.
        Intent next = BabyCamFlow.nextStarted(register, 20000);
        assertNotNull(next);
        assertEquals(UICompletedActivity.class.getName(), next.getComponent().getClassName());
        // After a successful bind, the peer's G is "1"; in the refusal test it stays "0".
        assertEquals("1", peer.get("G"));
        assertEquals("parent@example.com", cloud.owner(number));
        assertTrue(Core.getCoreInstance().getDeviceListProfiles().contains(profile));
        assertEquals("parent@example.com", Core.getCoreInstance().getMydlinkID());
        // Once the camera is registered, its access-point mode reads as off.
        assertEquals("0", cam.get("/wireless.cgi", "APEnable"));
    }

    @Test
    public void aNewAccountFilledInBeforeTheScreenTurnsIsCreatedAndTheCameraBoundToIt() throws Exception {
        newCamera(BabyCamFlow.PASSWORD);
        ActivityController<UIRegisterActivity> screen = Robolectric.buildActivity(UIRegisterActivity.class).setup();
        // This switches the screen to the create-account form, whose fields are filled next.
        screen.get().findViewById(R.id.tvSignUp).performClick();
        ((EditText) screen.get().findViewById(R.id.et_create_account_email)).setText("newparent@example.com");
        ((EditText) screen.get().findViewById(R.id.et_create_account_password)).setText("newpass12");
        ((EditText) screen.get().findViewById(R.id.et_create_account_repassword)).setText("newpass12");
        ((CheckBox) screen.get().findViewById(R.id.cbTerm)).setChecked(true);
        // recreate() rebuilds the activity as a rotation would; the fields typed before it must
        // carry over for the create-account click to use them.
        UIRegisterActivity register = screen.recreate().get(); // the screen turns
        register.findViewById(R.id.btn_create_account).performClick();

        Intent next = BabyCamFlow.nextStarted(register, 20000);
        assertNotNull(next);
        assertEquals(UICompletedActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("newparent@example.com", cloud.owner(number));
    }

    @Test
    public void aCameraThatRefusesTheDevicePasswordIsNotBound() throws Exception {
        // The peer was started with BabyCamFlow.PASSWORD, so this password is refused.
        newCamera("notthepassword");
        UIRegisterActivity register = signIn();

        BabyCamFlow.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
        // The first alert dialog to appear is taken as the wait dialog, so the test can later see
        // it close.
        final Dialog waiting = ShadowAlertDialog.getLatestAlertDialog(); // the wait dialog (a ProgressDialog)
        assertNotNull(waiting);
        // it closes and the retry question shows: the app is done with the camera (its worker left nothing to post later)
        BabyCamFlow.waitFor(() -> !waiting.isShowing() && Shadows.shadowOf(app).getLatestPopupWindow() != null, 20000);
        // The popup's message must be the add-to-mydlink failure string.
        assertEquals(app.getString(R.string.fail_to_add_camera_into_mydlink), ((TextView) Shadows.shadowOf(app)
                .getLatestPopupWindow().getContentView().findViewById(R.id.tvMessage)).getText().toString());
        // On refusal, no next screen starts, the peer stays unbound, the cloud has no owner and
        // Core saved no camera.
        assertNull(Shadows.shadowOf(register).getNextStartedActivity());
        assertEquals("0", peer.get("G"));
        assertNull(cloud.owner(number));
        assertTrue(Core.getCoreInstance().getDeviceListProfiles().isEmpty());
    }
}
