package com.drarano.mydlink.litewizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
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

    static WizardData wizardData(Host host) {
        WizardData wd = new WizardData();
        HashMap<String, Object> qig = map("manual", list("direct"), "power", list("power_babycam"),
                "direct", list("led_ap_babycam"), "outfit", list("outfit_cube"));
        wd.parseCameras(map("Camera", map("DCS-825L", map("Hardware", map("A1",
                map("Setup_qig", qig, "Feature", map("default", list(302))))))));
        wd.setDevice(new OpenApiHelper(host, OpenApiHelper.AppType.LITE_RETAIL));
        wd.setDeviceName(host.getCacheDir().getPath() + "/setuplog");
        return wd;
    }

    private Host host;
    private StandinCamera camera;
    private StandinTlsFront cameraTls;
    private StandinDcpPeer dcpPeer;
    private StandinCloud cloud;

    /** The phone's radio: it is on the network named, with an address (Robolectric's Wi-Fi shadows). */
    private void joinWifi(String ssid, String address) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(1);
        shadowOf(info).setLinkSpeed(72);
        shadowOf(info).setInetAddress(InetAddress.getByName(address));
        WifiManager wifi = (WifiManager) host.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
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

    private Fragment page() {
        return host.getCurrentFragment();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        host.getFragmentManager().executePendingTransactions();
    }

    @Before
    public void setUp() throws Exception {
        camera = new StandinCamera();
        int http = camera.start(0);
        cameraTls = new StandinTlsFront(http);
        int https = cameraTls.start(0);
        dcpPeer = new StandinDcpPeer("B0:C5:54:00:00:01", "DCS-825L", "campw1");
        camera.setPassword("campw1");
        dcpPeer.setHttpPorts(http, https);
        System.setProperty("camera.http.port", String.valueOf(http));
        System.setProperty("camera.https.port", String.valueOf(https));
        System.setProperty("dcp.address", "127.0.0.1");
        System.setProperty("dcp.port", String.valueOf(dcpPeer.start(0)));
        cloud = new StandinCloud();
        cloud.start(0);
        System.setProperty("openapi.site", cloud.url());
        host = Robolectric.buildActivity(Host.class).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        cloud.stop();
        dcpPeer.stop();
        cameraTls.stop();
        camera.stop();
        System.clearProperty("dcp.address");
        System.clearProperty("dcp.port");
        System.clearProperty("openapi.site");
        System.clearProperty("camera.http.port");
        System.clearProperty("camera.https.port");
    }

    @Test
    public void accessPointPath() throws Exception {
        joinWifi("\"HomeNet\"", "192.168.1.20");
        Fragment page = host.getCurrentFragment();
        assertTrue(page instanceof SelectDeviceModelFragment);
        ListView models = ((SelectDeviceModelFragment) page).getListView();
        assertEquals(2, models.getAdapter().getCount());
        models.performItemClick(null, 1, 1);
        idle();
        page = host.getCurrentFragment();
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
        page = page();
        EditText password = (EditText) page.getView().findViewById(R.id.edittext_password);
        View ok = page.getView().findViewById(R.id.btnOK);
        password.setText("");
        assertTrue(!ok.isEnabled());
        password.setText("campw1");
        assertTrue(ok.isEnabled());
        ok.performClick();
        try { waitFor(() -> false, 30); } catch (AssertionError e) { dump(); }
    }

    private void dump() {
        System.out.println("PAGE " + page());
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        if (d != null) {
            System.out.println("DIALOG showing=" + d.isShowing());
            dumpTexts(d.getWindow().getDecorView());
        }
        System.out.println("CAM " + camera.requests());
        System.out.println("DCP " + dcpPeer.received());
    }

    private void dumpTexts(View v) {
        if (v instanceof android.widget.TextView) System.out.println("  TEXT " + ((android.widget.TextView) v).getText());
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dumpTexts(((android.view.ViewGroup) v).getChildAt(i));
    }
}
