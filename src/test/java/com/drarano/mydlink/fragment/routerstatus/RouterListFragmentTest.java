package com.drarano.mydlink.fragment.routerstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.drarano.mydlink.fragment.LiteLaunchFixture.shown;
import static com.drarano.mydlink.fragment.LiteLaunchFixture.tap;
import static com.drarano.mydlink.fragment.LiteLaunchFixture.topText;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarano.framework.core.tunnel.CameraSettings;
import com.drarano.framework.nusp.model.CameraModels;
import com.drarano.framework.router.RouterController;
import com.drarano.mydlink.dialog.TestDialogHost;
import com.drarano.mydlink.lite20.config.LiteConfig;
import com.drarano.mydlinkbaby.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import standin.RelayStandin;
import standin.StandinRouter;

/**
 * The router dashboard's client lists (RouterListFragment), on a router reached through a local tunnel as the
 * dashboard opens it (from the app's start a router can't be told from a camera: README "Hidden strings"):
 * a known client's unblock dialog. On Robolectric's default 320x470dp phone.
 */
@RunWith(RobolectricTestRunner.class)
public class RouterListFragmentTest {

    private static final int MYDLINK_NO = 30005678;
    private StandinRouter router;
    private RelayStandin relay;
    private CameraSettings tunnels;
    private TestDialogHost host;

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
        host = Robolectric.buildActivity(TestDialogHost.class).setup().get();
        tunnels = new CameraSettings(host);
    }

    @After
    public void tearDown() {
        tunnels.stopTunnel(MYDLINK_NO);
        System.clearProperty("mydlink.relay.host");
        LiteConfig.devices = null; // static: loaded here with a router; the next test's launch reads its own
        LiteConfig.phoneApps = null;
        LiteConfig.tabletApps = null;
        LiteConfig.setup = null;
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

    /** The row of the connected clients that reads this "ip/ mac", once shown. */
    private View connected(RouterListFragment lists, String address) throws InterruptedException {
        View[] row = new View[1];
        waitFor(() -> {
            LinearLayout rows = (LinearLayout) lists.getViewById(0);
            for (int i = 0; i < rows.getChildCount(); i++)
                if (address.equals(((TextView) rows.getChildAt(i).findViewById(R.id.router_list_address)).getText().toString()))
                    return shown(row[0] = rows.getChildAt(i));
            return false;
        });
        return row[0];
    }

    @Test
    public void aBlockedClientsUnblockDialogShowsItsTitleFirst() throws Exception {
        CameraModels device = new CameraModels();
        device.setName("Home router");
        device.setModelName("DIR-868L");
        device.setMydlinkNo(MYDLINK_NO);
        device.setMacAddress("B0C554000010");
        device.setAdminPassword("routerpw");
        host.getDataManager().putData("id_tunnel_ctrl", tunnels);
        host.getDataManager().putData("id_current_device", device);
        host.getDataManager().putData("id_device_features", Arrays.asList(RouterController.FEATURE_BASIC,
                RouterController.FEATURE_WIRELESS, RouterController.FEATURE_ADVANCED));
        LiteConfig.devices = null; // the config a router's dashboard is opened with: the app's own lists no router
        LiteConfig.getInstance().loadConfig("{\"Device\":{\"Router\":{\"DIR-868L\":{\"Config\":{\"aOSComingSoon\":[],\"iPhone_app\":[],"
                + "\"iPad_app\":[],\"Gphone_app\":[],\"Gtablet_app\":[]},\"Hardware\":{\"A1\":{\"Feature\":{\"default\":[]}}}}}}}");
        RouterStatusFragment dashboard = new RouterStatusFragment();
        host.pushFragment(dashboard, "RTStatusFgmt");
        waitFor(() -> dashboard.connected && shown(dashboard.getView().findViewById(R.id.rConnectedDevices)));
        tap(dashboard.getView().findViewById(R.id.rConnectedDevices));
        waitFor(() -> host.getCurrentFragment() instanceof RouterListFragment);
        RouterListFragment lists = (RouterListFragment) host.getCurrentFragment();

        String tablet = "192.168.0.101/ B0:C5:54:00:00:02";
        tap(connected(lists, tablet)); // an unknown client: Block
        waitFor(() -> shown(ShadowDialog.getLatestDialog().findViewById(R.id.btnBlock)));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnBlock));
        tap(connected(lists, tablet)); // now blocked: its unblock dialog
        Dialog unblock = ShadowDialog.getLatestDialog();
        waitFor(() -> shown(unblock.findViewById(R.id.unblock)));
        assertEquals(R.id.txtTitle, topText(unblock.getWindow().getDecorView(), null).getId());
    }
}
