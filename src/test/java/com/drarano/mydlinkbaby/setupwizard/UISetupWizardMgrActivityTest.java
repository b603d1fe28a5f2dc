package com.drarano.mydlinkbaby.setupwizard;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.drarano.mydlinkbaby.BabyCamFlow;
import com.drarano.mydlinkbaby.MainApplication;
import com.drarano.mydlinkbaby.R;
import com.drarano.mydlinkbaby.Start;
import com.drarano.mydlinkbaby.UIMainActivity;
import com.drarano.mydlinkbaby.UIWelcomeActivity;
import com.drarano.mydlinkbaby.Utils.BabyCamUtil;
import com.drarano.mydlinkbaby.datatype.WifiSSIDData;
import com.drarano.mydlinkbaby.model.Device;
import com.drarano.mydlinkbaby.register.UIRegisterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Collections;

import standin.StandinCamera;

/**
 * Adding a camera: the wizard talks to a new camera (empty password) on the camera's own access point,
 * sends it to the home Wi-Fi, finds it there by discovery and binds it to a new account, with the
 * stand-ins the start runs.
 */
@RunWith(RobolectricTestRunner.class)
public class UISetupWizardMgrActivityTest {
    private static final String CAMERA_AP = "dcs-825l-1234";
    private StandinCamera cam;

    @Before
    public void setUp() throws Exception {
        // the camera's access point, its discovery, DCP peer and the cloud are the start's stand-ins
        Start.startStandins();
        cam = Start.camera;
        // the phone sees the camera's network and is on it
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        ScanResult camera = new ScanResult();
        camera.SSID = CAMERA_AP;
        Shadows.shadowOf(wifi).setScanResults(Collections.singletonList(camera));
        WifiInfo joined = ShadowWifiInfo.newInstance();
        Shadows.shadowOf(joined).setSSID(CAMERA_AP);
        Shadows.shadowOf(wifi).setConnectionInfo(joined);
    }

    @After
    public void tearDown() {
        BabyCamFlow.reset();
        Start.stopStandins();
    }

    private static void waitVisible(final View view) throws InterruptedException {
        BabyCamFlow.waitFor(() -> view.getVisibility() == View.VISIBLE, 20000);
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void aNewCameraIsNamedJoinsTheHomeWifiIsFoundThereAndBoundToANewAccount() throws Exception {
        UISetupWizardMgrActivity wizard = toCameraName();
        final EditText name = wizard.findViewById(R.id.etCameraName);
        name.setText("Crib Cam");
        ((EditText) wizard.findViewById(R.id.etCameraPassword)).setText(BabyCamFlow.PASSWORD);
        wizard.findViewById(R.id.btnCreateNamePwdNext).performClick();

        final ListView networks = wizard.findViewById(R.id.lv_ssid);
        // the camera's site survey, read through the setup access point: open, WPA-PSK and WPA2-PSK networks
        BabyCamFlow.waitFor(() -> networks.getAdapter().getCount() > 0, 20000);
        assertEquals(3, networks.getAdapter().getCount());
        assertEquals("HomeNet", ((WifiSSIDData) networks.getAdapter().getItem(0)).ssid);
        assertEquals(BabyCamFlow.PASSWORD, cam.getPassword());
        assertEquals("Crib Cam", cam.get("/config/camera_info.cgi", "name"));

        networks.performItemClick(networks.getAdapter().getView(0, null, networks), 0, 0);
        wizard.findViewById(R.id.btnSelectSsidNext).performClick();
        waitVisible(wizard.findViewById(R.id.layoutTypeWifiPwd));
        ((EditText) wizard.findViewById(R.id.etWifiPwd)).setText("homepass1");
        // the phone is back on the home network
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo home = ShadowWifiInfo.newInstance();
        Shadows.shadowOf(home).setSSID("HomeNet");
        Shadows.shadowOf(wifi).setConnectionInfo(home);
        wizard.findViewById(R.id.btnTypeWifiPwdNext).performClick();

        // the camera got the home network, was found there by discovery and goes on to registering
        Intent toRegister = BabyCamFlow.nextStarted(wizard, 40000);
        assertEquals(UIRegisterActivity.class.getName(), toRegister.getComponent().getClassName());
        assertEquals("HomeNet", cam.get("/config/wireless.cgi", "essid"));
        assertEquals("homepass1", cam.get("/config/wireless.cgi", "passphrase"));
        assertEquals("HomeNet", wizard.getSharedPreferences("BABYCAM_SETTINGS_V2", 0).getString("LOCAL_WIFI_SSID", null));
        Device found = (Device) ((MainApplication) wizard.getApplication()).getTempProfile().getItem();
        assertEquals("127.0.0.1", found.getIp());
        assertEquals(1, BabyCamUtil.checkIdPwdIsCorrect(found.getIp(), found.getPort(), "admin", BabyCamFlow.PASSWORD));

        // the register page opens on sign-in; the user goes to sign-up and creates an account, which the camera is bound to
        UIRegisterActivity register = Robolectric.buildActivity(UIRegisterActivity.class, toRegister).setup().get();
        register.findViewById(R.id.tvSignUp).performClick();
        ((EditText) register.findViewById(R.id.et_create_account_email)).setText("parent@example.com");
        ((EditText) register.findViewById(R.id.et_create_account_password)).setText("parent123");
        ((EditText) register.findViewById(R.id.et_create_account_repassword)).setText("parent123");
        ((CheckBox) register.findViewById(R.id.cbTerm)).setChecked(true);
        register.findViewById(R.id.btn_create_account).performClick();
        Intent done = BabyCamFlow.nextStarted(register, 20000);
        assertEquals(UICompletedActivity.class.getName(), done.getComponent().getClassName());
        assertEquals("parent@example.com", Start.cloud.owner(Start.number));
    }

    /**
     * With home Wi-Fi saved from an earlier setup, the wizard asks to use it; when the phone can't
     * join it, the wizard shows that question again instead of searching on.
     */
    @Test
    public void whenTheSavedHomeWifiCantBeJoinedTheWizardAsksAgain() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("BABYCAM_SETTINGS_V2", 0).edit()
                .putString("LOCAL_WIFI_SSID", "HomeNet").putString("LOCAL_WIFI_PASSWORD", "homepass1").commit();
        UISetupWizardMgrActivity wizard = toCameraName();
        ((EditText) wizard.findViewById(R.id.etCameraPassword)).setText(BabyCamFlow.PASSWORD);
        wizard.findViewById(R.id.btnCreateNamePwdNext).performClick();
        final View verify = wizard.findViewById(R.id.layoutVerifyWifiInfo);
        waitVisible(verify);
        wizard.findViewById(R.id.btnVerifyWifiInfoYes).performClick();
        final View search = wizard.findViewById(R.id.layoutSetupWizardSearch);
        waitVisible(search);
        // the phone stays on the camera's network: joining HomeNet fails after its waits (about 40 s)
        BabyCamFlow.waitFor(() -> verify.getVisibility() == View.VISIBLE, 60000);
        assertEquals(View.VISIBLE, verify.getVisibility());
        assertEquals(View.INVISIBLE, search.getVisibility());
    }

    /** From the app's first start, the wizard's steps up to the camera's name page, which shows the camera's own name. */
    private UISetupWizardMgrActivity toCameraName() throws InterruptedException {
        UIMainActivity main = Robolectric.buildActivity(UIMainActivity.class).setup().get();
        UIWelcomeActivity welcome = Robolectric.buildActivity(UIWelcomeActivity.class, BabyCamFlow.nextStarted(main, 10000)).setup().get();
        welcome.findViewById(R.id.btnAddCamera).performClick();
        Intent toWizard = Shadows.shadowOf(welcome).getNextStartedActivity();
        assertEquals(UISetupWizardMgrActivity.class.getName(), toWizard.getComponent().getClassName());
        UISetupWizardMgrActivity wizard = Robolectric.buildActivity(UISetupWizardMgrActivity.class, toWizard).setup().get();

        wizard.findViewById(R.id.btnSetupPowerNext).performClick();
        waitVisible(wizard.findViewById(R.id.layoutSetupLed));
        wizard.findViewById(R.id.btnSetupLedNext).performClick();
        final ListView cameras = wizard.findViewById(R.id.lv_babycam);
        BabyCamFlow.waitFor(() -> cameras.getAdapter().getCount() == 1, 20000);
        assertEquals(CAMERA_AP, cameras.getAdapter().getItem(0));
        cameras.performItemClick(cameras.getAdapter().getView(0, null, cameras), 0, 0);
        wizard.findViewById(R.id.btnSelectBabycamNext).performClick();
        waitVisible(wizard.findViewById(R.id.layoutTypeBabycamWifiPwd));
        ((EditText) wizard.findViewById(R.id.etBabycamWifiPwdWifiPassword)).setText("cameraap1");
        wizard.findViewById(R.id.btnTypeBabycamWifiPwdNext).performClick();

        final EditText name = wizard.findViewById(R.id.etCameraName);
        BabyCamFlow.waitFor(() -> "Standin Camera".equals(name.getText().toString()), 20000);
        assertEquals("Standin Camera", name.getText().toString());
        return wizard;
    }
}
