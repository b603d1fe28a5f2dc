package com.drarano.mydlink.fragment.routerstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.drarano.framework.core.tunnel.CameraSettings;
import com.drarano.framework.http.ConnectionConfig;
import com.drarano.framework.nusp.model.CameraModels;
import com.drarano.framework.router.RouterController;
import com.drarano.framework.router.RouterController.RouterEvent;
import com.drarano.framework.router.RouterSettings;
import com.drarano.mydlink.config.BaseConfig;
import com.drarano.mydlink.dialog.DialogFactory;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.mydlinkbaby.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.RelayStandin;
import standin.StandinRouter;

/**
 * The router's Wi-Fi page on a router reached through a local tunnel: the 2.4 GHz SSID changed
 * on the page is the SSID the stand-in router has once the changes are saved.
 */
@RunWith(RobolectricTestRunner.class)
public class LanFragmentTest {

    public static class Host extends DialogFactory {
        @Override
        protected Object createPresenter() {
            return null;
        }

        @Override
        protected Fragment createFirstFragment() {
            return null;
        }
    }

    private static final int MYDLINK_NO = 30005678;
    private StandinRouter router;
    private RelayStandin relay;
    private CameraSettings tunnels;
    private Host host;
    private final List<RouterEvent> events = new ArrayList<RouterEvent>();

    @Before
    public void setUp() throws Exception {
        router = new StandinRouter("routerpw");
        int port = router.start(0);
        relay = new RelayStandin();
        relay.start();
        relay.register(MYDLINK_NO, "B0C554000010", "127.0.0.1");
        relay.setInfo(MYDLINK_NO, "http_ports", port + "," + port + "," + port + "," + port);
        relay.setInfo(MYDLINK_NO, "local_ip", "127.0.0.1");
        System.setProperty("mydlink.relay.host", "127.0.0.1:" + relay.getHttpPort());
        host = Robolectric.buildActivity(Host.class).setup().get();
        tunnels = new CameraSettings(host);
    }

    @After
    public void tearDown() {
        tunnels.stopTunnel(MYDLINK_NO);
        System.clearProperty("mydlink.relay.host");
        relay.stop();
        router.stop();
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            host.getFragmentManager().executePendingTransactions();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void ssidChangedOnThePageIsSavedOnTheRouter() throws Exception {
        List<Integer> features = Arrays.asList(RouterController.FEATURE_BASIC, RouterController.FEATURE_WIRELESS,
                RouterController.FEATURE_ADVANCED);
        CameraModels device = new CameraModels();
        device.setName("Home router");
        device.setModelName("DIR-868L");
        device.setMydlinkNo(MYDLINK_NO);
        device.setMacAddress("B0C554000010");
        device.setAdminPassword("routerpw");
        host.getDataManager().putData("id_tunnel_ctrl", tunnels);
        host.getDataManager().putData("id_current_device", device);
        host.getDataManager().putData("id_device_features", features);

        // the tunnel and settings the dashboard opens and reads before its Wi-Fi row is used
        BaseConfig config = new BaseConfig();
        config.setMydlinkNo(MYDLINK_NO);
        config.setMacAddress("B0C554000010");
        tunnels.startTunnel(config, false, 512);
        waitFor(() -> tunnels.getTunnel(MYDLINK_NO) != null);
        CameraSettings.TunnelInfo tunnel = tunnels.getTunnel(MYDLINK_NO);
        RouterController routerCtrl = new RouterController(host, features, "admin", "routerpw", "DIR-868L", null);
        ConnectionConfig connection = new ConnectionConfig();
        connection.host = tunnel.getHost();
        connection.httpPort = tunnel.getPort(1);
        connection.httpsPort = tunnel.getPort(2);
        connection.username = "admin";
        connection.password = "routerpw";
        connection.protocol = ConnectionConfig.Protocol.ONLY_HTTP;
        connection.timeoutMs = 30000;
        routerCtrl.setConfig(connection);
        routerCtrl.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                events.add((RouterEvent) msg.obj);
            }
        });
        RouterSettings.getInstance().setContext(host);
        routerCtrl.fetchAllSettings();
        waitFor(() -> events.contains(RouterEvent.CONNECT_SUCCESS));

        host.pushFragment(new LanFragment(), "RTLanFgmt");
        host.getFragmentManager().executePendingTransactions();
        View page = host.getCurrentFragment().getView();
        assertEquals("HomeNet", ((TextView) page.findViewById(R.id.txtWifiSsidHint)).getText().toString());
        View ssidRow = page.findViewById(R.id.rWifiSsid);
        assertEquals(com.drarano.mydlink.TunnelWorker.TunnelState.LOCAL, tunnel.getMode());
        assertTrue(ssidRow.isEnabled());
        ssidRow.performClick();
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editInput)).setText("GardenNet");
        dialog.findViewById(R.id.buttonR).performClick();
        assertEquals("GardenNet", ((TextView) page.findViewById(R.id.txtWifiSsidHint)).getText().toString());

        // the dashboard's Apply saves the changes and reboots the router
        routerCtrl.saveSettingsAndReboot();
        assertEquals("GardenNet", router.get("ssid"));
        assertEquals(1, router.reboots());
    }
}
