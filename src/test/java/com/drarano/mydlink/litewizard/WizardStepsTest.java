package com.drarano.mydlink.litewizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.mydlink.dialog.DialogFactory;
import com.drarano.mydlink.litewizard.model.SelectDeviceData;
import com.drarano.mydlinkbaby.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import standin.StandinCamera;
import standin.StandinDcpPeer;
import standin.StandinTlsFront;

/** The add-camera wizard's other steps (QR code, hardware version, WPS / Ethernet, typed network), against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class WizardStepsTest {

    /** A wizard host as in WizardWalkTest: the catalogue below, manual mode, the given first page. */
    public static class Host extends DialogFactory {
        static Supplier<Fragment> first;
        static HashMap<String, Object> catalogue;

        @Override
        protected Object createPresenter() {
            return null;
        }

        @Override
        protected Fragment createFirstFragment() {
            WizardData wd = new WizardData();
            wd.parseCameras(catalogue);
            wd.setDevice(new OpenApiHelper(this, OpenApiHelper.AppType.LITE_RETAIL));
            wd.setDeviceName(getCacheDir().getPath() + "/setuplog");
            getDataManager().putData("WizardLIBDataDef", wd);
            getDataManager().putData("OP_MODE", "manual");
            return first.get();
        }
    }

    static HashMap<String, Object> map(Object... kv) {
        return WizardWalkTest.map(kv);
    }

    static ArrayList<Object> list(Object... v) {
        return WizardWalkTest.list(v);
    }

    /** DCS-825L with the hardware versions given, each set up by the methods given, by hand or by QR code (plus WPS when asked). */
    static HashMap<String, Object> catalogue(boolean wps, String[] hwVersions, Object... manual) {
        HashMap<String, Object> hw = new HashMap<String, Object>();
        for (String v : hwVersions) {
            HashMap<String, Object> qig = map("manual", list(manual), "qrcode", list(manual), "power", list("power_babycam"),
                    "outfit", list("outfit_cube"));
            // the setup steps' pictures: one for the camera's AP, two (plug in, then ready) for the others
            for (Object m : manual) qig.put((String) m, "direct".equals(m) ? list("led_ap_babycam") : list("conn_eth", "led_general"));
            if (wps) qig.put("wps", list("conn_wps1", "conn_wps2"));
            hw.put(v, map("Setup_qig", qig, "Feature", map("default", list(302))));
        }
        return map("Camera", map("DCS-825L", map("Hardware", hw)));
    }

    private DialogFactory host;
    private StandinCamera camera;
    private StandinTlsFront cameraTls;
    private StandinDcpPeer dcpPeer;

    @Before
    public void setUp() throws Exception {
        camera = new StandinCamera();
        int http = camera.start(0);
        cameraTls = new StandinTlsFront(http);
        int https = cameraTls.start(0);
        System.setProperty("camera.http.port", String.valueOf(http));
        System.setProperty("camera.https.port", String.valueOf(https));
        dcpPeer = WizardWalkTest.startDcpPeer("DCS-825L", camera);
        WizardWalkTest.joinWifi("\"HomeNet\"", "192.168.1.20");
        // a new app process each test: no camera's network list cached yet
        com.drarano.framework.camera.WirelessController.getInstance().setNetworks(null);
    }

    @After
    public void tearDown() {
        dcpPeer.stop();
        cameraTls.stop();
        camera.stop();
        System.clearProperty("dcp.address");
        System.clearProperty("dcp.port");
        System.clearProperty("camera.http.port");
        System.clearProperty("camera.https.port");
    }

    private void start(Supplier<Fragment> first, HashMap<String, Object> catalogue) {
        Host.first = first;
        Host.catalogue = catalogue;
        host = Robolectric.buildActivity(Host.class).setup().get();
        idle();
    }

    private Fragment page() {
        return host.getCurrentFragment();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        host.getFragmentManager().executePendingTransactions();
    }

    private void waitFor(BooleanSupplier done, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            host.getFragmentManager().executePendingTransactions();
            Thread.sleep(20);
        }
        assertTrue(String.valueOf(page()), done.getAsBoolean());
    }

    private void click(int id) {
        page().getView().findViewById(id).performClick();
        idle();
    }

    /** The model list's only row (position 0 is its header). */
    private void pickModel() {
        ListView models = ((SelectDeviceModelFragment) page()).getListView();
        models.performItemClick(null, 1, 1);
        idle();
    }

    /** The phone has a back camera and a barcode scanner app installed. */
    private void scannerInstalled() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(scan, scanner);
    }

    /** "Yes" on the QR page starts ZXing's scanner; its result, handed back as that library does, picks the camera. */
    @Test
    public void qrCodeScanPicksTheCameraAndAWrongCodeIsRefused() throws Exception {
        start(QrcodeReminderFragment::new, catalogue(false, new String[] {"A1"}, "direct"));
        scannerInstalled();

        click(R.id.btnRight);
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(host).getNextStartedActivityForResult();
        assertNotNull(asked);
        assertEquals("com.google.zxing.client.android.SCAN", asked.intent.getAction());
        shadowOf(host).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "not a camera code"));
        idle();
        assertTrue(page() instanceof QrcodeReminderFragment);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        shadowOf(host).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "dcs-825l,A1,123456,key,DCS-825L-0001").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        idle();
        assertTrue(String.valueOf(page()), page() instanceof PowerOnFragment);
        assertEquals("qrcode", host.getDataManager().getData("OP_MODE"));
        SelectDeviceData picked = (SelectDeviceData) host.getDataManager().getData("SelectDeviceData");
        assertEquals("DCS-825L", picked.modelName);
        assertEquals("A1", picked.device.modelName);
    }

    /**
     * A QR code naming a DCS-820L (the catalogue's second model), its AP joined: the camera found there is matched to its
     * entry by the hardware version its discovery reply carries, and past "Ready" its home-network list opens.
     */
    @Test
    public void qrCodeOfTheSecondModelPassesReady() throws Exception {
        dcpPeer.stop();
        dcpPeer = WizardWalkTest.startDcpPeer("DCS-820L", camera);
        HashMap<String, Object> catalogue = catalogue(false, new String[] {"A1"}, "direct");
        HashMap<String, Object> models = (HashMap<String, Object>) catalogue.get("Camera");
        models.put("DCS-820L", models.get("DCS-825L"));
        start(QrcodeReminderFragment::new, catalogue);
        scannerInstalled();
        click(R.id.btnRight);
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "dcs-820l,A1,B0C554000001,135790,Standin-AP").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        idle();
        click(R.id.btnOK); // power on
        assertTrue(String.valueOf(page()), page() instanceof SetupStepFragment);
        WizardWalkTest.joinWifi("\"Standin-AP\"", "192.168.0.20");
        click(R.id.btnOK); // ready
        waitFor(() -> page() instanceof WizardSelectWifi, 30);
        ListView networks = ((WizardSelectWifi) page()).getListView(); // filled from the camera's reply, before the test ends
        waitFor(() -> networks.getAdapter() != null && networks.getAdapter().getCount() > 2, 20);
    }

    /** A model with two hardware versions opens the hardware-version page; the row picked goes to power-on. */
    @Test
    public void hardwareVersionPage() throws Exception {
        start(SelectDeviceModelFragment::new, catalogue(false, new String[] {"A1", "B1"}, "direct"));
        pickModel();
        assertTrue(String.valueOf(page()), page() instanceof SelectDeviceHwVerPage);
        ListView versions = page().getView().findViewById(R.id.hwverlist);
        assertEquals(3, versions.getAdapter().getCount()); // a header, then A1 and B1
        HashMap<?, ?> second = (HashMap<?, ?>) versions.getAdapter().getItem(2);
        versions.performItemClick(null, 2, 2);
        idle();
        assertTrue(String.valueOf(page()), page() instanceof PowerOnFragment);
        SelectDeviceData picked = (SelectDeviceData) host.getDataManager().getData("SelectDeviceData");
        assertEquals(second.get("modelname"), picked.deviceId);
        assertEquals(picked.deviceId, picked.device.modelName);
    }

    /**
     * WPS: "yes" (the button was pressed) goes to the WPS steps, whose last OK finds the camera on the home
     * network (DCP) and opens its password page; an Ethernet-only camera: power-on goes to the Ethernet steps.
     */
    @Test
    public void wpsAndEthernetSetupSteps() throws Exception {
        start(SelectDeviceModelFragment::new, catalogue(true, new String[] {"A1"}, "direct"));
        pickModel();
        click(R.id.btnOK);
        assertTrue(String.valueOf(page()), page() instanceof WpsConnectionFragment);
        click(R.id.btnRight);
        assertTrue(String.valueOf(page()), page() instanceof SetupStepFragment);
        assertEquals(4, page().getArguments().getInt(WizardConstants.ARG_SETUP_TYPE));
        Fragment steps = page();
        for (int i = 0; i < 10 && page() == steps && dcpPeer.received().isEmpty(); i++) click(R.id.btnOK);
        waitFor(() -> page() instanceof SetDevicePasswordFragment, 20);
        assertTrue(dcpPeer.received().toString().contains("M=B0:C5:54:00:00:01"));

        start(SelectDeviceModelFragment::new, catalogue(false, new String[] {"A1"}, "ethernet"));
        pickModel();
        click(R.id.btnOK);
        assertTrue(String.valueOf(page()), page() instanceof SetupStepFragment);
        assertEquals(1, page().getArguments().getInt(WizardConstants.ARG_SETUP_TYPE));
    }

    /** WPS steps of one picture, or of five (one more than there are frames): OK still ends the steps, finds the camera and opens its password page. */
    @Test
    public void wpsStepsOfOneOrFivePicturesReachThePasswordPage() throws Exception {
        for (ArrayList<Object> pictures : java.util.Arrays.asList(list("led_wps"),
                list("conn_wps1", "conn_wps2", "led_wps", "led_general", "conn_eth"))) {
            HashMap<String, Object> catalogue = catalogue(true, new String[] {"A1"}, "direct");
            HashMap<String, Object> models = (HashMap<String, Object>) catalogue.get("Camera");
            HashMap<String, Object> hw = (HashMap<String, Object>) ((HashMap<String, Object>) models.get("DCS-825L")).get("Hardware");
            ((HashMap<String, Object>) ((HashMap<String, Object>) hw.get("A1")).get("Setup_qig")).put("wps", pictures);
            start(SelectDeviceModelFragment::new, catalogue);
            pickModel();
            click(R.id.btnOK);
            click(R.id.btnRight);
            assertTrue(String.valueOf(page()), page() instanceof SetupStepFragment);
            Fragment steps = page();
            int sent = dcpPeer.received().size();
            for (int i = 0; i < 10 && page() == steps && dcpPeer.received().size() == sent; i++) click(R.id.btnOK);
            waitFor(() -> page() instanceof SetDevicePasswordFragment, 20);
        }
    }

    /** Model, power-on, the AP setup steps, then the camera's AP typed and the phone on it (OK not yet pressed). */
    private void typeTheCamerasAp() throws Exception {
        start(SelectDeviceModelFragment::new, catalogue(false, new String[] {"A1"}, "direct"));
        pickModel();
        click(R.id.btnOK);
        click(R.id.btnOK);
        assertTrue(String.valueOf(page()), page() instanceof WizardApInputFragment);
        ((EditText) page().getView().findViewById(R.id.et_ssid)).setText("Standin-AP");
        ((EditText) page().getView().findViewById(R.id.et_pwd)).setText("appass123");
        WizardWalkTest.joinWifi("\"Standin-AP\"", "192.168.0.20");
    }

    /**
     * The camera's AP (typed); the camera gives no site survey (it refuses the app), so the no-network page
     * opens; its "add network" row takes a network typed by hand (an open one), which the camera is told to join.
     */
    @Test
    public void noNetworkPageThenATypedNetwork() throws Exception {
        typeTheCamerasAp();
        String password = camera.getPassword();
        dcpPeer.attach((StandinCamera) null); // its DCP side keeps the app's password while its web pages refuse the app
        camera.setPassword("not-the-app's");
        click(R.id.btnOK);
        waitFor(() -> page() instanceof NoWifiNetworkFragment, 30);
        assertTrue(camera.requests().contains("GET /config/wlansurvey.cgi HTTP/1.1"));
        camera.setPassword(password);
        dcpPeer.attach(camera);
        click(R.id.add_wifi_layout);
        assertTrue(String.valueOf(page()), page() instanceof ConnectToWifiFragment2);
        ((EditText) page().getView().findViewById(R.id.wifi_ssid)).setText("HiddenNet");
        click(R.id.btnOK);
        waitFor(() -> "HiddenNet".equals(camera.get("/config/wireless.cgi", "essid")), 20);
        assertEquals("none", camera.get("/config/wireless.cgi", "encryption"));
    }
}
