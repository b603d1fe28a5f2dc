package com.drarano.mydlink.litewizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.mydlink.dialog.DialogFactory;
import com.drarano.mydlinkbaby.R;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import com.drarano.framework.ui.dialog.CustomDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import com.drarano.mydlink.fragment.DevTabFragment;
import com.drarano.mydlink.fragment.LocalDeviceFragment;
import com.drarano.mydlink.fragment.LoginLandFragment;
import com.drarano.mydlink.fragment.MasterDetailExFragment;
import com.drarano.mydlink.lite20.LaunchActivity;
import com.drarano.mydlink.lite20.LiteUtils;
import com.drarano.mydlink.lite20.MainActivity;
import com.drarano.mydlink.lite20.PortalWebViewShadow;
import android.widget.TabHost;

import standin.ConfigCdnStandin;
import standin.StandinCamera;
import standin.StandinCloud;
import standin.StandinDcpPeer;
import standin.StandinTlsFront;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLocationManager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.location.LocationManager;

import com.drarano.framework.ble.ShadowCameraGatt;
import standin.StandinBleCamera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCameraGatt.class, PortalWebViewShadow.class})
public class WizardWalkTest {

    public static class Host extends DialogFactory {
        @Override
        protected Object createPresenter() {
            return null;
        }

        @Override
        protected Fragment createFirstFragment() {
            getDataManager().putData("WizardLIBDataDef", wizardData(this));
            getDataManager().putData("OP_MODE", "manual");
            Fragment f = new SelectDeviceModelFragment();
            Bundle args = new Bundle();
            args.putInt(WizardConstants.ARG_SETUP_TYPE, 2);
            f.setArguments(args);
            return f;
        }
    }

    static HashMap<String, Object> map(Object... kv) {
        HashMap<String, Object> m = new HashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static ArrayList<Object> list(Object... v) {
        return new ArrayList<Object>(Arrays.asList(v));
    }

    /** The setup method the catalogue gives the camera: "direct" (its Wi-Fi AP) or "ble". */
    static String setupMethod = "direct";

    /** The device config the config stand-in serves; null: the one openWizardFromTheDeviceList builds. */
    static String servedConfig;

    /** Whether the config openWizardFromTheDeviceList builds offers WPS too (its two steps' pictures). */
    static boolean wps;

    static WizardData wizardData(Host host) {
        WizardData wd = new WizardData();
        HashMap<String, Object> qig = map("manual", list(setupMethod), "power", list("power_babycam"),
                setupMethod, list("led_ap_babycam"), "outfit", list("outfit_cube"));
        wd.parseCameras(map("Camera", map("DCS-825L", map("Hardware", map("A1",
                map("Setup_qig", qig, "Feature", map("default", list(302))))))));
        wd.setDevice(new OpenApiHelper(host, OpenApiHelper.AppType.LITE_RETAIL));
        wd.setDeviceName(host.getCacheDir().getPath() + "/setuplog");
        return wd;
    }

    private DialogFactory host;
    private StandinCamera camera;
    private StandinTlsFront cameraTls;
    private StandinDcpPeer dcpPeer;
    private StandinCloud cloud;
    private String mydlinkNo;
    private final java.util.TimeZone phoneZone = java.util.TimeZone.getDefault();

    /** The phone's radio: it is on the network named, with an address (Robolectric's Wi-Fi shadows). */
    static void joinWifi(String ssid, String address) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(1);
        shadowOf(info).setLinkSpeed(72);
        shadowOf(info).setInetAddress(InetAddress.getByName(address));
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void waitFor(BooleanSupplier done, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            host.getFragmentManager().executePendingTransactions();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The showing dialog that holds the view id, or null. */
    private static android.app.Dialog dialogWith(int id) {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(id) != null) return d;
        }
        return null;
    }

    private Fragment page() {
        return host.getCurrentFragment();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        host.getFragmentManager().executePendingTransactions();
    }

    @Before
    public void setUp() throws Exception {
        setupMethod = "direct";
        servedConfig = null;
        wps = false;
        camera = new StandinCamera();
        int http = camera.start(0);
        cameraTls = new StandinTlsFront(http);
        int https = cameraTls.start(0);
        System.setProperty("camera.http.port", String.valueOf(http));
        System.setProperty("camera.https.port", String.valueOf(https));
        dcpPeer = startDcpPeer("DCS-825L", camera);
        cloud = new StandinCloud();
        cloud.start(0);
        System.setProperty("openapi.site", cloud.url());
        mydlinkNo = cloud.addDevice("B0:C5:54:00:00:01", "DCS-825L", "1.00");
        // a new app process each test: the shell has no wizard behind it, the bind controller no host yet
        MainActivity.setCurrentLib(com.drarano.mydlink.lite20.Defines.LibType.Lib_None);
        MainActivity.setCurrentAction("");
        java.lang.reflect.Field bindInstance = BindDeviceController.class.getDeclaredField("instance");
        bindInstance.setAccessible(true);
        bindInstance.set(null, null);
    }

    /** The camera's DCP side as the model given, joined to the camera at the camera.http(s).port settings; the dcp settings point at it. */
    static StandinDcpPeer startDcpPeer(String model, StandinCamera camera) throws Exception {
        com.drarano.framework.dcp.DcpControllerTest.endDcpWorkOfAnEarlierTest();
        StandinDcpPeer peer = new StandinDcpPeer("B0:C5:54:00:00:01", model, "");
        peer.attach(camera);
        peer.setHttpPorts(Integer.getInteger("camera.http.port"), Integer.getInteger("camera.https.port"));
        System.setProperty("dcp.address", "127.0.0.1");
        System.setProperty("dcp.port", String.valueOf(peer.start(0)));
        return peer;
    }

    private void startHost() {
        host = Robolectric.buildActivity(Host.class).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        java.util.TimeZone.setDefault(phoneZone);
        if (main != null) main.pause().stop().destroy(); // its device list stops scanning
        cloud.stop();
        dcpPeer.stop();
        cameraTls.stop();
        camera.stop();
        System.clearProperty("dcp.address");
        System.clearProperty("dcp.port");
        System.clearProperty("openapi.site");
        System.clearProperty("camera.http.port");
        System.clearProperty("camera.https.port");
        System.clearProperty("mydlink.config.url");
        System.clearProperty("mydlink.portal.url");
        if (cdn != null) cdn.stop();
    }

    private ConfigCdnStandin cdn;
    private org.robolectric.android.controller.ActivityController<MainActivity> main;

    /**
     * The app's start: LaunchActivity (catalogue from the config stand-in, DCS-825L set up by
     * {@link #setupMethod}), MainActivity, the device tab's local list, then its last row, "add camera".
     */
    private void openWizardFromTheDeviceList() throws Exception {
        openWizardFromTheDeviceList(false);
    }

    private void openWizardFromTheDeviceList(boolean signedIn) throws Exception {
        cdn = new ConfigCdnStandin();
        cdn.start(0);
        cdn.setConfig(servedConfig != null ? servedConfig : "{\"Device\":{\"Camera\":{\"DCS-825L\":{\"Config\":{\"aOSComingSoon\":[],\"iPhone_app\":[],"
                + "\"iPad_app\":[],\"Gphone_app\":[\"Baby Camera\"],\"Gtablet_app\":[]},"
                + "\"Hardware\":{\"A1\":{\"xhdpi\":\"\",\"hdpi\":\"\",\"mdpi\":\"\",\"Push_sub\":\"1\",\"Setup_qig\":{\"manual\":[\"" + setupMethod + "\"],\"power\":[\"power_babycam\"]," + (wps ? "\"wps\":[\"conn_wps1\",\"conn_wps2\"]," : "")
                + "\"" + setupMethod + "\":[\"led_ap_babycam\"],\"outfit\":[\"outfit_cube\"]},\"Feature\":{\"default\":[302]}}}}}},"
                + "\"3RDApp\":{},\"Config\":{\"web_pages\":{},\"uap\":{}},\"Unsupported\":{\"mydlink\":[],\"mydlink Home\":[]}}");
        cdn.setPortalRedirect("http://www.portal.cn.example/");
        System.setProperty("mydlink.config.url", cdn.url() + "/babycam/cfg_devices_babycam.json");
        System.setProperty("mydlink.portal.url", cdn.url() + "/portal");
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // not the first start: MainActivity opens on the device tab, not the introduction
        app.getSharedPreferences("dlink_lite20", 0).edit().putBoolean("isCostRemembered", true)
                .putBoolean(MainActivity.getAppVersionName(app), false).commit();
        Robolectric.buildActivity(LaunchActivity.class).setup();
        android.content.Intent[] next = new android.content.Intent[1];
        for (int i = 0; i < 500 && next[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next[0] = shadowOf(app).getNextStartedActivity();
            Thread.sleep(20);
        }
        for (Class<? extends android.app.Service> type : Arrays.asList(com.drarano.mydlink.service.GetEventService.class,
                com.drarano.mydlink.service.FWService.class, com.drarano.mydlink.service.LATService.class)) {
            // bindService hands out the service's own binder, as the system would
            android.content.Intent intent = new android.content.Intent(app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new android.content.ComponentName(app, type),
                    Robolectric.buildService(type, intent).create().get().onBind(intent));
        }
        main = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        host = main.get();
        if (LiteUtils.isLargeScreen(host)) {
            // a large screen starts on the sign-in page; its "local cameras" opens the master/detail device list
            waitFor(() -> page() instanceof LoginLandFragment, 15);
            tap(page().getView().findViewById(R.id.local_camera_view));
            waitFor(() -> page() instanceof MasterDetailExFragment, 15);
        } else {
            waitFor(() -> page() instanceof DevTabFragment, 15);
            android.app.Dialog ask = ShadowDialog.getLatestDialog();
            if (ask != null && ask.isShowing() && ask.findViewById(R.id.buttonL) != null)
                ask.findViewById(R.id.buttonL).performClick();
            TabHost tabs = page().getView().findViewById(android.R.id.tabhost);
            tabs.setCurrentTab(0); // the local tab (what its indicator's click does)
        }
        if (signedIn) signIn();
        waitFor(() -> localList() != null && localList().getChildCount() > 0, 15);
        ListView list = localList();
        View addRow = list.getChildAt(list.getChildCount() - 1);
        assertEquals(host.getString(R.string.devicelist_add_camera),
                ((android.widget.TextView) addRow.findViewById(R.id.txtTitle)).getText().toString());
        tap(clickable(addRow));
    }

    private ListView localList() {
        for (Fragment f : host.getFragmentManager().getFragments())
            if (f instanceof LocalDeviceFragment && f.getView() != null)
                return f.getView().findViewById(R.id.myListView);
        return null;
    }

    private static View clickable(View v) {
        if (v.hasOnClickListeners()) return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View c = clickable(((android.view.ViewGroup) v).getChildAt(i));
                if (c != null) return c;
            }
        return null;
    }

    static String bundledConfig() throws java.io.IOException {
        return new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/assets/cfg_devices.json")),
                java.nio.charset.StandardCharsets.UTF_8);
    }

    /** The bundled config (what Start serves): a row for each of its camera models, set up through the camera's AP. */
    @Test
    public void theBundledConfigGivesTheModelList() throws Exception {
        servedConfig = bundledConfig();
        joinWifi("\"HomeNet\"", "192.168.1.20");
        openWizardFromTheDeviceList();
        ListView models = ((SelectDeviceModelFragment) host.getCurrentFragment()).getListView();
        assertEquals(3, models.getAdapter().getCount()); // the list's header, DCS-820L and DCS-825L
        models.performItemClick(null, 1, 1);
        idle();
        host.getCurrentFragment().getView().findViewById(R.id.btnOK).performClick(); // power on: next
        idle();
        assertTrue(String.valueOf(page()), page() instanceof SetupStepFragment);
    }

    /**
     * Not signed in: the camera's AP, the home network from its site survey, camera password and time,
     * then the sign-up page: a tap on the news row ticks its box, and the registration at the cloud stand-in
     * carries news=true (then the token).
     */
    @Test
    public void accessPointPath() throws Exception {
        // not signed in: the sign-up page registers the account at the cloud stand-in and signs it in
        Fragment signUp = toTheSignUpPage();
        ((EditText) signUp.getView().findViewById(R.id.input_nick_name)).setText("Parent");
        ((EditText) signUp.getView().findViewById(R.id.input_email)).setText("parent@example.com");
        ((EditText) signUp.getView().findViewById(R.id.input_password)).setText("secret123");
        tap(termsTick(signUp.getView()));
        assertTrue(signUp.getView().findViewById(R.id.btnSignUp).isEnabled());
        android.widget.ImageView newsBox = signUp.getView().findViewById(R.id.imgCheckNews);
        tap(signUp.getView().findViewById(R.id.layoutRecvNews));
        assertTrue(newsBox.isShown() && newsBox.getWidth() > 0 && newsBox.getHeight() > 0);
        assertEquals(R.drawable.btn_aos_signup_agree, shadowOf(newsBox.getDrawable()).getCreatedFromResId());
        tap(signUp.getView().findViewById(R.id.btnSignUp));
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonL).performClick();
        waitFor(() -> cloud.requests().contains("POST /oauth/token"), 20);
        assertTrue(cloud.requests().contains("POST /oauth/register"));
        assertTrue(cloud.news("parent@example.com"));
        // the sign-up's next step, DataManager.saveAccount, has a blank key in the code: its bind is not reached here
    }

    /**
     * A large screen: the app's own start there (sign-in page, "local cameras", master/detail device list) and the same
     * AP path lead to the sign-up page in its tablet layout, where Sign up, with a valid e-mail and password typed,
     * stays disabled until the terms box is ticked; a second tick (the box toggles) disables it again.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void signUpPageOnALargeScreenWaitsForTheTerms() throws Exception {
        GdprEnableAccountFragment signUp = toTheSignUpPage();
        assertTrue(signUp.isTablet);
        assertEquals(R.layout.gdpr_enable_account_landscape, signUp.getContentLayoutId());
        View button = signUp.getView().findViewById(R.id.btnSignUp);
        View terms = termsTick(signUp.getView());
        ((EditText) signUp.getView().findViewById(R.id.input_email)).setText("parent@example.com");
        ((EditText) signUp.getView().findViewById(R.id.input_password)).setText("secret123");
        assertFalse(button.isEnabled());
        tap(terms);
        assertTrue(button.isEnabled());
        tap(terms);
        assertFalse(button.isEnabled());
    }

    /** On the 320x470dp phone the sign-up page scrolls to Sign in, which opens the sign-in page. */
    @Test
    public void signUpPageScrollsToSignIn() throws Exception {
        tap(reach(toTheSignUpPage().getView().findViewById(R.id.btnSignIn)));
        assertTrue(String.valueOf(page()), page() instanceof SignInAccountFragment);
    }

    /** The wizard's sign-in page, the app left for a moment and back: a refused sign-in is still answered on the page. */
    @Test
    public void signInAfterTheAppWasLeftIsAnswered() throws Exception {
        org.robolectric.android.controller.ActivityController<Host> bare = Robolectric.buildActivity(Host.class).setup();
        host = bare.get();
        host.pushFragment(new SignInAccountFragment(), "Wizard_GDPR_SignInAccount");
        idle();
        Fragment signIn = page();
        assertTrue(String.valueOf(signIn), signIn instanceof SignInAccountFragment);
        bare.pause().stop().restart().start().resume();
        idle();
        ((EditText) signIn.getView().findViewById(R.id.edtEmail)).setText("parent@example.com");
        ((EditText) signIn.getView().findViewById(R.id.edtPassword)).setText("wrong-password");
        tap(signIn.getView().findViewById(R.id.btnLogin));
        waitFor(() -> dialogSaying(host.getString(R.string.signin_error_login_fail)) != null, 20);
        assertTrue(cloud.requests().toString().contains("/oauth/token"));
    }

    /** ... and to Skip to local, whose dialog's Skip goes back to the local cameras. */
    @Test
    public void signUpPageScrollsToSkipToLocal() throws Exception {
        tap(reach(toTheSignUpPage().getView().findViewById(R.id.txtSkipToLocal)));
        tap(dialogSaying(host.getString(R.string.SKIP_REGISTRATION)).findViewByTag(CustomDialog.CODE_1701));
        waitFor(() -> page() instanceof DevTabFragment && localList().isShown(), 10);
    }

    /** The terms tick, its words (txtTOS, txtPolicy) shown beside it in its row. */
    private static View termsTick(View page) {
        View tick = page.findViewById(R.id.imgCheckTosPolicy);
        for (int id : new int[]{R.id.txtTOS, R.id.txtPolicy}) {
            View words = page.findViewById(id);
            assertTrue(words.isShown() && words.getWidth() > 0 && words.getParent() == tick.getParent());
            assertTrue(words.getTop() < tick.getBottom() && words.getBottom() > tick.getTop());
        }
        return tick;
    }

    /** A user's scroll to the view (LiteLaunchFixture.reach), its word unclipped. */
    private android.widget.TextView reach(android.widget.TextView v) {
        com.drarano.mydlink.fragment.LiteLaunchFixture.reach(v);
        assertTrue(v + " whole", v.getLayout().getHeight() + v.getTotalPaddingTop() + v.getTotalPaddingBottom() <= v.getHeight());
        return v;
    }

    /** From the device list, not signed in: the camera's AP, camera password and time, then the sign-up page. */
    private GdprEnableAccountFragment toTheSignUpPage() throws Exception {
        joinWifi("\"HomeNet\"", "192.168.1.20");
        openWizardFromTheDeviceList();
        Fragment page = host.getCurrentFragment();
        assertTrue(page instanceof SelectDeviceModelFragment);
        assertEquals(2, ((SelectDeviceModelFragment) page).getListView().getAdapter().getCount());
        throughTheCamerasAp("DCS-825L");
        setPasswordAndTime();
        try { waitFor(() -> page() instanceof GdprEnableAccountFragment, 30); } catch (AssertionError e) { dump(); throw e; }
        idle();
        return (GdprEnableAccountFragment) page();
    }

    /** A user's tap: only on a view that is shown and has a size. */
    private void tap(View v) {
        idle();
        assertTrue(v + " shown", v.isShown());
        assertTrue(v + " has a size", v.getWidth() > 0 && v.getHeight() > 0);
        v.performClick();
        idle();
    }

    /**
     * The bundled config, where DCS-820L is not the catalogue's first model: the camera found on its AP is
     * matched to its entry by the hardware version its discovery reply carries, and the path goes on as for DCS-825L.
     * The phone is in Asia/Kolkata (GMT+05:30, an offset the app's first time-zone list lacked): the camera is set to its place.
     */
    @Test
    public void accessPointPathOfTheSecondModel() throws Exception {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Kolkata")); // tearDown sets the JVM's back
        servedConfig = bundledConfig();
        dcpPeer.stop();
        dcpPeer = startDcpPeer("DCS-820L", camera);
        joinWifi("\"HomeNet\"", "192.168.1.20");
        openWizardFromTheDeviceList();
        throughTheCamerasAp("DCS-820L");
        setPasswordAndTime();
        assertEquals("37", camera.get("/config/datetime.cgi", "timezone")); // "India - Kolkata" in assets/timezone.json
    }

    /**
     * The model list's row of the model given, power-on, the AP steps, the camera's AP typed (the phone on it),
     * the home network from its site survey and its password sent to the camera, the phone back on it: the camera-password page.
     */
    private void throughTheCamerasAp(String model) throws Exception {
        ListView models = ((SelectDeviceModelFragment) page()).getListView();
        for (int i = 1; i < models.getAdapter().getCount(); i++)
            if (model.equals(((HashMap<?, ?>) models.getAdapter().getItem(i)).get("modelname"))) models.performItemClick(null, i, i);
        idle();
        Fragment page = host.getCurrentFragment();
        assertTrue(String.valueOf(page), page instanceof PowerOnFragment);
        page.getView().findViewById(R.id.btnOK).performClick();
        idle();
        page = host.getCurrentFragment();
        assertTrue(String.valueOf(page), page instanceof SetupStepFragment);
        page.getView().findViewById(R.id.btnOK).performClick();
        idle();
        page = host.getCurrentFragment();
        assertTrue(String.valueOf(page), page instanceof WizardApInputFragment);
        ((EditText) page.getView().findViewById(R.id.et_ssid)).setText("Standin-AP");
        ((EditText) page.getView().findViewById(R.id.et_pwd)).setText("appass123");
        joinWifi("\"Standin-AP\"", "192.168.0.20");
        page.getView().findViewById(R.id.btnOK).performClick();
        waitFor(() -> page() instanceof WizardSelectWifi, 40);
        WizardSelectWifi select = (WizardSelectWifi) page();
        waitFor(() -> select.getListView().getAdapter() != null && select.getListView().getAdapter().getCount() > 2, 20);
        ListView networks = select.getListView();
        for (int i = 0; i < networks.getAdapter().getCount(); i++) {
            Object item = networks.getAdapter().getItem(i);
            if (item instanceof HashMap && "HomeNet".equals(((HashMap<?, ?>) item).get("ssid"))) {
                networks.performItemClick(null, i, i);
            }
        }
        idle();
        CustomDialog passwordDialog = (CustomDialog) ShadowDialog.getLatestDialog();
        ((EditText) passwordDialog.findViewById(R.id.editPassword)).setText("homepass1");
        passwordDialog.findViewByTag(CustomDialog.CODE_1700).performClick();
        idle();
        select.getView().findViewById(R.id.btnOK).performClick();
        waitFor(() -> "homepass1".equals(camera.get("/config/wireless.cgi", "passphrase")) && "off".equals(camera.get("/config/wireless_ap.cgi", "enable")), 20);
        assertEquals("HomeNet", camera.get("/config/wireless.cgi", "essid"));
        joinWifi("\"HomeNet\"", "192.168.1.20");
        waitFor(() -> page() instanceof SetDevicePasswordFragment, 40);
    }

    /**
     * WPS offered, "yes" (the camera's button pressed, the camera on the home network): past the two WPS steps the
     * scan finds the camera by its model and the hardware version its discovery reply carries; its password page opens.
     */
    @Test
    public void wpsPath() throws Exception {
        wps = true;
        joinWifi("\"HomeNet\"", "192.168.1.20");
        openWizardFromTheDeviceList();
        ((SelectDeviceModelFragment) page()).getListView().performItemClick(null, 1, 1);
        idle();
        page().getView().findViewById(R.id.btnOK).performClick();
        idle();
        assertTrue(String.valueOf(page()), page() instanceof WpsConnectionFragment);
        page().getView().findViewById(R.id.btnRight).performClick();
        idle();
        assertTrue(String.valueOf(page()), page() instanceof SetupStepFragment);
        page().getView().findViewById(R.id.btnOK).performClick(); // "Conn wps1": next
        idle();
        page().getView().findViewById(R.id.btnOK).performClick(); // "Conn wps2": ready
        try { waitFor(() -> page() instanceof SetDevicePasswordFragment, 30); } catch (AssertionError e) { dump(); throw e; }
    }

    /**
     * What a sign-in leaves (as CloudRecordingTest does): the app's own OpenAPI client, signed in at
     * the cloud stand-in by the test's call.
     */
    private void signIn() throws Exception {
        cloud.addAccount("parent@example.com", "secret123");
        OpenApiHelper api = (OpenApiHelper) host.getDataManager().getData("id_openapi_ctrl");
        api.getUserTokenByUserPass(cloud.url(), "parent@example.com", "secret123", 1);
        waitFor(() -> !android.text.TextUtils.isEmpty(api.getAccountInfo().getUserToken()), 10);
    }

    /**
     * From the camera-password page on (both paths): an empty password is refused, the typed one
     * becomes the camera's and its time zone is set.
     */
    private void setPasswordAndTime() throws Exception {
        Fragment page = page();
        EditText password = (EditText) page.getView().findViewById(R.id.edittext_password);
        View ok = page.getView().findViewById(R.id.btnOK);
        password.getText().append("campw");
        password.getText().clear();
        assertTrue(!ok.isEnabled());
        password.getText().append("campw1");
        assertTrue(ok.isEnabled());
        ok.performClick();
        waitFor(() -> dialogWith(R.id.buttonDone) != null, 30);
        assertEquals("campw1", dcpPeer.getPassword());
        assertEquals("campw1", camera.getPassword());
        assertTrue(camera.requests().toString().contains("/config/datetime.cgi?method=1"));
        dialogWith(R.id.buttonDone).findViewById(R.id.buttonDone).performClick();
    }

    /** The showing dialog whose texts include the one given, or null. */
    private static CustomDialog dialogSaying(String text) {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d instanceof CustomDialog && says(d.getWindow().getDecorView(), text)) return (CustomDialog) d;
        return null;
    }

    private static boolean says(View v, String text) {
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) return true;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                if (says(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    private void dump() {
        System.out.println("PAGE " + page());
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing()) continue;
            System.out.println("DIALOG showing=" + d.isShowing());
            dumpTexts(d.getWindow().getDecorView());
        }
        System.out.println("CLOUD " + cloud.requests());
        System.out.println("CAM " + camera.requests());
        System.out.println("DCP " + dcpPeer.received());
    }

    private void dumpTexts(View v) {
        if (v instanceof android.widget.TextView) System.out.println("  TEXT " + ((android.widget.TextView) v).getText());
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dumpTexts(((android.view.ViewGroup) v).getChildAt(i));
    }

    /**
     * Phone on HomeNet (2.4 GHz, or 5 GHz which this model does not take), Bluetooth and location on; from the device list
     * (signed in) or a bare wizard host; the model list, power-on and
     * setup-steps pages lead to the PIN page, where the camera's advertisement arrives.
     */
    private BluetoothDevice openBlePinPage(StandinBleCamera bleCamera, boolean phoneOn24GHz, boolean fromDeviceList) throws Exception {
        return openBlePinPage(bleCamera, phoneOn24GHz, fromDeviceList, "HomeNet");
    }

    private BluetoothDevice openBlePinPage(StandinBleCamera bleCamera, boolean phoneOn24GHz, boolean fromDeviceList, String network) throws Exception {
        setupMethod = "ble";
        joinWifi("\"" + network + "\"", "192.168.1.20");
        if (fromDeviceList) openWizardFromTheDeviceList(true); else startHost();
        android.net.wifi.ScanResult home = new android.net.wifi.ScanResult();
        home.SSID = network;
        home.frequency = phoneOn24GHz ? 2437 : 5180;
        home.capabilities = "[WPA2-PSK-CCMP][ESS]";
        WifiManager wifi = (WifiManager) host.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(java.util.Collections.singletonList(home));
        shadowOf(host.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
        LocationManager location = (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
        location.setLocationEnabledForUser(true, android.os.Process.myUserHandle());
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BluetoothAdapter adapter = ((BluetoothManager) host.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        ShadowCameraGatt.camera = bleCamera;

        ListView models = ((SelectDeviceModelFragment) page()).getListView();
        models.performItemClick(null, 1, 1);
        idle();
        page().getView().findViewById(R.id.btnOK).performClick();
        idle();
        assertTrue(String.valueOf(page()), page() instanceof SetupStepFragment);
        page().getView().findViewById(R.id.btnOK).performClick();
        idle();
        assertTrue(String.valueOf(page()), page() instanceof BleWizardPinFragment);

        // the radio: the camera's advertisement reaches the app's scan
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("B0:C5:54:00:00:01");
        shadowOf(device).setName("DCS-825L-1A2B");
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettingsCallbackType.ALL, new ScanResult(device, null, -40, 0));
        }
        idle();
        return device;
    }

    /**
     * Signed in before the add row: a wrong PIN is refused, the right one unlocks; the phone's network and its
     * password go to the camera over BLE; camera password and time; the camera joins the account, setup completes.
     */
    @Test
    public void bluetoothPath() throws Exception {
        StandinBleCamera bleCamera = new StandinBleCamera("DCS-825L-1A2B", "135790", "B0:C5:54:00:00:01");
        BluetoothDevice device = openBlePinPage(bleCamera, true, true);
        Fragment pinPage = page();
        EditText pin = (EditText) pinPage.getView().findViewById(R.id.edtPincode);
        View ok = pinPage.getView().findViewById(R.id.btnOK);
        pin.getText().append("00000");
        assertTrue(!ok.isEnabled());
        pin.getText().append("0");
        assertTrue(ok.isEnabled());
        ok.performClick();
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        try { waitFor(() -> dialogWith(R.id.buttonDone) != null, 10); } catch (AssertionError e) { dump(); throw e; }
        assertTrue(!bleCamera.isUnlocked());
        assertSame(pinPage, page());
        dialogWith(R.id.buttonDone).findViewById(R.id.buttonDone).performClick();
        idle();
        assertEquals("", pin.getText().toString());

        pin.getText().append("135790");
        ok.performClick();
        try { waitFor(() -> page() instanceof BleWifiPasswordFragment, 20); } catch (AssertionError e) { dump(); throw e; }
        assertTrue(bleCamera.isUnlocked());
        EditText wifiPassword = (EditText) page().getView().findViewById(R.id.editPassword);
        wifiPassword.getText().append("homepass1");
        page().getView().findViewById(R.id.btnRight).performClick();
        try { waitFor(() -> "HomeNet".equals(bleCamera.joinedNetwork()), 20); } catch (AssertionError e) { dump(); throw e; }
        try { waitFor(() -> page() instanceof SetDevicePasswordFragment, 40); } catch (AssertionError e) { dump(); throw e; }
        setPasswordAndTime();
        // signed in: the app asks to join the camera to that account; yes binds it at the cloud
        String joinTitle = host.getString(R.string.account_binding_title);
        try { waitFor(() -> dialogSaying(joinTitle) != null, 30); } catch (AssertionError e) { dump(); throw e; }
        dialogSaying(joinTitle).findViewByTag(CustomDialog.CODE_1700).performClick();
        waitFor(() -> cloud.requests().contains("POST /me/device/add"), 30);
        assertEquals("parent@example.com", cloud.owner(mydlinkNo));
        try { waitFor(() -> page() instanceof SetupCompletedFragment, 30); } catch (AssertionError e) { dump(); throw e; }
        int asked = cloud.requests().size();
        page().getView().findViewById(R.id.btnOK).performClick();
        // "done" finds the camera in the account's device list and asks for its state, still on this page
        waitFor(() -> cloud.requests().lastIndexOf("POST /me/device/info") >= asked, 10);
        assertTrue(page() instanceof SetupCompletedFragment);
        // the camera never reports ready here: after ten tries the page leaves for the device list, which uploads the setup log
        waitFor(() -> page() instanceof DevTabFragment, 30);
        waitFor(() -> cloud.requests().contains("POST /me/log"), 10);
    }

    /** With the phone on a 5 GHz network the camera cannot join, the camera's own list of networks is shown (BleWifiListFragment). */
    @Test
    public void bluetoothPathOnA5GHzPhoneListsTheCamerasNetworks() throws Exception {
        StandinBleCamera bleCamera = new StandinBleCamera("DCS-825L-1A2B", "135790", "B0:C5:54:00:00:01");
        BluetoothDevice device = openBlePinPage(bleCamera, false, false);
        EditText pin = (EditText) page().getView().findViewById(R.id.edtPincode);
        pin.getText().append("135790");
        page().getView().findViewById(R.id.btnOK).performClick();
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        try { waitFor(() -> page() instanceof BleWifiListFragment, 20); } catch (AssertionError e) { dump(); throw e; }
        BleWifiListFragment list = (BleWifiListFragment) page();
        waitFor(() -> list.getListView().getAdapter() != null && list.getListView().getAdapter().getCount() >= 3, 10);
        assertEquals("135790", list.getArguments().getString("pincode"));
    }

    /** The phone on a network whose name holds a plus: the camera joins that network and the phone finds it there. */
    @Test
    public void bluetoothPathOnANetworkNamedWithAPlus() throws Exception {
        StandinBleCamera bleCamera = new StandinBleCamera("DCS-825L-1A2B", "135790", "B0:C5:54:00:00:01");
        bleCamera.addNetwork("Home+Net", "homepass1", "WPA2PSK", "AES", "6", "85");
        BluetoothDevice device = openBlePinPage(bleCamera, true, false, "Home+Net");
        ((EditText) page().getView().findViewById(R.id.edtPincode)).getText().append("135790");
        tap(page().getView().findViewById(R.id.btnOK));
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        try { waitFor(() -> page() instanceof BleWifiPasswordFragment, 20); } catch (AssertionError e) { dump(); throw e; }
        ((EditText) page().getView().findViewById(R.id.editPassword)).getText().append("homepass1");
        tap(page().getView().findViewById(R.id.btnRight));
        try { waitFor(() -> "Home+Net".equals(bleCamera.joinedNetwork()), 20); } catch (AssertionError e) { dump(); throw e; }
        try { waitFor(() -> page() instanceof SetDevicePasswordFragment, 40); } catch (AssertionError e) { dump(); throw e; }
    }

    static class ScanSettingsCallbackType {
        static final int ALL = android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES;
    }
}
