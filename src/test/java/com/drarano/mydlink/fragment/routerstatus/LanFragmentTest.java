package com.drarano.mydlink.fragment.routerstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.drarano.mydlink.fragment.LiteLaunchFixture.onScreen;
import static com.drarano.mydlink.fragment.LiteLaunchFixture.shown;
import static com.drarano.mydlink.fragment.LiteLaunchFixture.shownIn;
import static com.drarano.mydlink.fragment.LiteLaunchFixture.tap;
import static com.drarano.mydlink.fragment.LiteLaunchFixture.topText;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drarano.framework.core.tunnel.CameraSettings;
import com.drarano.framework.http.ConnectionConfig;
import com.drarano.framework.openapi.DeviceInfo;
import com.drarano.framework.nusp.model.CameraModels;
import com.drarano.framework.router.RouterController;
import com.drarano.framework.router.RouterController.RouterEvent;
import com.drarano.framework.router.RouterSettings;
import com.drarano.mydlink.config.BaseConfig;
import com.drarano.mydlink.lite20.config.LiteConfig;
import com.drarano.mydlink.dialog.TestDialogHost;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.mydlinkbaby.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.RelayStandin;
import standin.StandinRouter;

/**
 * The router's pages on a router reached through a local tunnel: the 2.4 GHz SSID changed on the
 * Wi-Fi page is the SSID the stand-in router has once the changes are saved, and a single-band router's
 * page shows no 5 GHz row (a router without 2.4 GHz no 2.4 GHz row); the 5 GHz password typed on a dual-band router's page,
 * which shows both bands, is saved there and leaves the 2.4 GHz password; a client blocked on the
 * client lists (whose unblock dialog shows its title first) and remote access turned on on the Internet page read back from the router; the
 * notification page's test mail goes out; the sender saved on the e-mail page, opened from the dashboard
 * (also while a change is pending), is the router's once applied; that page's provider row shows its word and the
 * provider and opens the provider list, and each field's title stands above its box. On Robolectric's default 320x470dp phone.
 */
@RunWith(RobolectricTestRunner.class)
public class LanFragmentTest {

    private static final int MYDLINK_NO = 30005678;
    private StandinRouter router;
    private RelayStandin relay;
    private CameraSettings tunnels;
    private TestDialogHost host;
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
        host = Robolectric.buildActivity(TestDialogHost.class).setup().get();
        tunnels = new CameraSettings(host);
    }

    @After
    public void tearDown() {
        tunnels.stopTunnel(MYDLINK_NO);
        System.clearProperty("mydlink.relay.host");
        LiteConfig.devices = null; // static: the dashboard's test loads a router's config; the next test's launch reads its own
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

    private RouterController connect() throws Exception {
        return connect(RouterController.FEATURE_BASIC, RouterController.FEATURE_WIRELESS, RouterController.FEATURE_ADVANCED);
    }

    /** The dashboard's tunnel to a router of these features, its settings read (CONNECT_SUCCESS), as the dashboard opens them. */
    private RouterController connect(Integer... reported) throws Exception {
        List<Integer> features = Arrays.asList(reported);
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
        host.getDataManager().putData("id_router_ctrl", routerCtrl);
        RouterSettings.getInstance().setContext(host);
        read(routerCtrl);
        assertEquals(com.drarano.mydlink.TunnelWorker.TunnelState.LOCAL, tunnel.getMode());
        return routerCtrl;
    }

    /** Reads the router's pages again, as the dashboard does, and drops the client lists it keeps. */
    private void read(RouterController routerCtrl) throws Exception {
        routerCtrl.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                events.add((RouterEvent) msg.obj);
            }
        });
        events.clear();
        routerCtrl.fetchAllSettings();
        waitFor(() -> events.contains(RouterEvent.CONNECT_SUCCESS));
        for (String key : new String[]{"key_connectedDevices", "key_suspectDevices", "key_blockDevices"})
            host.getDataManager().putData(key, null);
    }

    private <T extends Fragment> View open(T page, String tag) {
        host.pushFragment(page, tag);
        host.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return page.getView();
    }

    /** The rows' "ip/ mac" texts of one section of the client lists (0 connected, 2 blocked). */
    private static List<String> rows(RouterListFragment lists, int section) {
        List<String> texts = new ArrayList<String>();
        LinearLayout rows = (LinearLayout) lists.getViewById(section);
        for (int i = 0; i < rows.getChildCount(); i++)
            texts.add(((TextView) rows.getChildAt(i).findViewById(R.id.router_list_address)).getText().toString());
        return texts;
    }

    @Test
    public void ssidChangedOnThePageIsSavedOnTheRouter() throws Exception {
        RouterController routerCtrl = connect();

        host.pushFragment(new LanFragment(), "RTLanFgmt");
        host.getFragmentManager().executePendingTransactions();
        View page = host.getCurrentFragment().getView();
        waitFor(() -> shown(page.findViewById(R.id.rWifiPassword)));
        for (int row : new int[]{R.id.lan5gsettings, R.id.grEnableWifi, R.id.grWifiSsid, R.id.grWifiSecurity, R.id.grWifiPassword,
                R.id.editInput, R.id.btnDone, R.id.buttonL})
            assertFalse(shown(page.findViewById(row))); // a single-band router; the dialogs' box and buttons are theirs only
        assertEquals("HomeNet", ((TextView) page.findViewById(R.id.txtWifiSsidHint)).getText().toString());
        View ssidRow = page.findViewById(R.id.rWifiSsid);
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

    @Test
    public void theSsidDialogWithItsFieldClearedLeavesCancelAndNotDone() throws Exception {
        connect();
        View page = open(new LanFragment(), "RTLanFgmt");
        waitFor(() -> shown(page.findViewById(R.id.rWifiSsid)));
        tap(page.findViewById(R.id.rWifiSsid));
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editInput)).setText("");
        assertTrue(dialog.findViewById(R.id.buttonL).isEnabled()); // Cancel
        assertFalse(dialog.findViewById(R.id.buttonR).isEnabled()); // Done
    }

    @Test
    public void theFiveGhzPasswordTypedOnADualBandRoutersPageIsSavedOnTheRouter() throws Exception {
        RouterController routerCtrl = connect(RouterController.FEATURE_BASIC, RouterController.FEATURE_WIRELESS,
                RouterController.FEATURE_WIRELESS_5G, RouterController.FEATURE_ADVANCED);
        View page = open(new LanFragment(), "RTLanFgmt");
        waitFor(() -> shown(page.findViewById(R.id.grWifiPassword))); // the 5 GHz password row, low on a phone's page
        for (int row : new int[]{R.id.rEnableWifi, R.id.rWifiSsid, R.id.rWifiSecurity, R.id.rWifiPassword,
                R.id.grEnableWifi, R.id.grWifiSsid, R.id.grWifiSecurity})
            assertTrue(shown(page.findViewById(row))); // both bands
        assertEquals("HomeNet HomeNet-5G", ((TextView) page.findViewById(R.id.txtWifiSsidHint)).getText() + " "
                + ((TextView) page.findViewById(R.id.gtxtWifiSsidHint)).getText()); // each band's own SSID
        tap(page.findViewById(R.id.grWifiPassword));
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editInput)).setText("fivepass1");
        waitFor(() -> shown(dialog.findViewById(R.id.btnDone)));
        tap(dialog.findViewById(R.id.btnDone));

        routerCtrl.saveSettingsAndReboot();
        assertEquals("[/goform/form_wireless_5g, /goform/form_apply] fivepass1 homepass1",
                router.forms() + " " + router.get("5g_f_wps_psk") + " " + router.get("f_wps_psk")); // the 2.4 GHz password stays
    }

    @Test
    public void aBlockedClientIsOnTheBlockedListWhenTheRouterIsReadAgain() throws Exception {
        RouterController routerCtrl = connect();
        RouterListFragment lists = new RouterListFragment();
        open(lists, "RTListFgmt");
        String tablet = "192.168.0.101/ B0:C5:54:00:00:02";
        int row = rows(lists, 0).indexOf(tablet);
        assertTrue(rows(lists, 0).toString(), row >= 0);
        ((LinearLayout) lists.getViewById(0)).getChildAt(row).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnBlock).performClick();
        View blocked = ((LinearLayout) lists.getViewById(0)).getChildAt(rows(lists, 0).indexOf(tablet));
        waitFor(() -> shown(blocked));
        tap(blocked); // now blocked: its unblock dialog, its title the top-most text
        Dialog unblock = ShadowDialog.getLatestDialog();
        waitFor(() -> shown(unblock.findViewById(R.id.cancel_unblock)));
        assertEquals(R.id.txtTitle, topText(unblock.getWindow().getDecorView(), null).getId());
        tap(unblock.findViewById(R.id.cancel_unblock));

        // the dashboard's Apply saves the lists, then the dashboard reads the router again
        routerCtrl.saveSettingsAndReboot();
        read(routerCtrl);
        RouterListFragment again = new RouterListFragment();
        open(again, "RTListFgmt");
        assertEquals("[-  .  -  .  -  .  -/ B0:C5:54:00:00:02]", rows(again, 2).toString());
        assertFalse(rows(again, 0).contains(tablet));
    }

    /**
     * Rows left off a list move the later rows up: the tablet, the connected list's first row once the camera is blocked,
     * and a device turned away after another one turned away twice, the suspect list's second row, each block that very device.
     */
    @Test
    public void aRowAfterRowsLeftOffItsListBlocksItsOwnClient() throws Exception {
        router.addUnwelcome("B0:C5:54:00:00:03");
        router.addUnwelcome("B0:C5:54:00:00:03"); // turned away again: one suspect row
        router.addUnwelcome("B0:C5:54:00:00:04");
        RouterController routerCtrl = connect();
        blockTheCamera(routerCtrl);
        RouterListFragment again = new RouterListFragment();
        open(again, "RTListFgmt");
        assertEquals("192.168.0.101/ B0:C5:54:00:00:02", rows(again, 0).get(0));
        tapShown(((LinearLayout) again.getViewById(0)).getChildAt(0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Kids-Tablet", ((TextView) dialog.findViewById(R.id.txtTitle)).getText().toString());
        tapShown(dialog.findViewById(R.id.btnBlock));
        assertEquals("[-  .  -  .  -  .  -/ B0:C5:54:00:00:03, -  .  -  .  -  .  -/ B0:C5:54:00:00:04]", rows(again, 1).toString());
        tapShown(((LinearLayout) again.getViewById(1)).getChildAt(1));
        tapShown(ShadowDialog.getLatestDialog().findViewById(R.id.btnBlock));
        routerCtrl.saveSettingsAndReboot();
        read(routerCtrl);
        RouterListFragment last = new RouterListFragment();
        open(last, "RTListFgmt");
        List<String> blocked = rows(last, 2);
        assertTrue(blocked.toString(), blocked.contains("-  .  -  .  -  .  -/ B0:C5:54:00:00:02") && blocked.contains("-  .  -  .  -  .  -/ B0:C5:54:00:00:04"));
        assertFalse(blocked.toString(), blocked.contains("-  .  -  .  -  .  -/ B0:C5:54:00:00:03"));
    }

    private void tapShown(View view) throws InterruptedException {
        waitFor(() -> shown(view));
        tap(view);
    }

    /** The client lists opened, the camera's row (the connected list's) blocked, and the dashboard's Apply: the router saves and is read again. */
    private void blockTheCamera(RouterController routerCtrl) throws Exception {
        RouterListFragment lists = new RouterListFragment();
        open(lists, "RTListFgmt");
        tapShown(((LinearLayout) lists.getViewById(0)).getChildAt(rows(lists, 0).indexOf("192.168.0.100/ B0:C5:54:00:00:01")));
        tapShown(ShadowDialog.getLatestDialog().findViewById(R.id.btnBlock)); // the camera
        routerCtrl.saveSettingsAndReboot();
        read(routerCtrl);
    }

    /**
     * A large screen's dashboard, once the camera is blocked: the tablet, the connected list's first row, opens its own
     * dialog, and a device turned away after the camera, the suspect list's first row, is blocked by its row.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void aLargeScreensRowAfterABlockedClientIsItsOwnClients() throws Exception {
        router.addUnwelcome("B0:C5:54:00:00:01");
        router.addUnwelcome("B0:C5:54:00:00:04");
        RouterController routerCtrl = connect();
        blockTheCamera(routerCtrl);
        RouterStatusLandFragment dashboard = new RouterStatusLandFragment();
        openDashboard(dashboard, "RTStatusFgmtLand");
        LinearLayout connected = dashboard.getView().findViewById(R.id.lnrConnectDev), suspect = dashboard.getView().findViewById(R.id.lnrSuspectDev);
        waitFor(() -> dashboard.connected && connected.getChildCount() == 1 && shown(connected.getChildAt(0)));
        tapShown(connected.getChildAt(0));
        Dialog tablet = ShadowDialog.getLatestDialog();
        assertEquals("Kids-Tablet", ((TextView) tablet.findViewById(R.id.txtTitle)).getText().toString());
        tapShown(tablet.findViewById(R.id.btncancelBlock));
        assertEquals("-  .  -  .  -  .  -/ B0:C5:54:00:00:04", ((TextView) suspect.getChildAt(0).findViewById(R.id.router_list_address)).getText().toString());
        tapShown(suspect.getChildAt(0));
        tapShown(ShadowDialog.getLatestDialog().findViewById(R.id.btnBlock));
        tapShown(suspect.getChildAt(0)); // now blocked: its unblock dialog
        waitFor(() -> shown(ShadowDialog.getLatestDialog().findViewById(R.id.unblock)));
    }

    @Test
    public void remoteAccessTurnedOnReadsBackFromTheRouter() throws Exception {
        RouterController routerCtrl = connect();
        CheckBox remote = open(new WanFragment(), "RTWanFgmt").findViewById(R.id.chkRemoteAccess);
        assertFalse(remote.isChecked());
        remote.performClick();

        routerCtrl.saveSettingsAndReboot();
        read(routerCtrl);
        host.onBackPressed();
        assertTrue(((CheckBox) open(new WanFragment(), "RTWanFgmt").findViewById(R.id.chkRemoteAccess)).isChecked());
    }

    @Test
    public void theNotificationPagesTestMailIsSent() throws Exception {
        connect();
        signIn("owner@example.com");
        View page = open(new EmailSettingFragment(), "RTEmailSettingFgmt");
        // the router holds smtp.example.com:25; the test goes through the server typed here
        ((EditText) page.findViewById(R.id.email_smtp_server_inputbox)).setText("smtp.mail.example.org");
        ((EditText) page.findViewById(R.id.email_port_inputbox)).setText("587");
        ((EditText) page.findViewById(R.id.email_username_inputbox)).setText("owner");
        ((EditText) page.findViewById(R.id.email_password_inputbox)).setText("mailpass");
        page.findViewById(R.id.email_test_button).performClick();
        String success = host.getString(R.string.testSuccess);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && shownIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), success));
        assertEquals("[owner@example.com via smtp.mail.example.org:587] mailpass", router.mails() + " " + router.get("smtp_email_pass"));
    }

    @Test
    public void theSenderSavedOnTheEmailPageReachesTheRouterWhileAChangeIsPending() throws Exception {
        RouterStatusFragment dashboard = dashboard();
        saveOnTheEmailPage(dashboard, R.id.email_address_inputbox, "owner@gmail.com");
        // a change is pending: the dashboard shows Reset/Apply, and its e-mail row still opens the e-mail page
        saveOnTheEmailPage(dashboard, R.id.email_password_inputbox, "mailpass");
        tap(dashboard.getView().findViewById(R.id.btnRight)); // Apply, then the reboot prompt's OK
        waitFor(() -> shown(ShadowDialog.getLatestDialog().findViewById(R.id.buttonR)));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.buttonR));
        waitFor(() -> router.reboots() == 1);
        assertEquals("owner@gmail.com mailpass", router.get("smtp_email_from") + " " + router.get("smtp_email_pass"));
    }

    /** The router's sender is no listed provider's: the page opened again and saved keeps its own server and port. */
    @Test
    public void aSenderOfNoListedProviderKeepsItsServerAndPortWhenSavedAgain() throws Exception {
        RouterStatusFragment dashboard = dashboard();
        saveOnTheEmailPage(dashboard, R.id.email_password_inputbox, "mailpass");
        tap(dashboard.getView().findViewById(R.id.btnRight)); // Apply, then the reboot prompt's OK
        waitFor(() -> shown(ShadowDialog.getLatestDialog().findViewById(R.id.buttonR)));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.buttonR));
        waitFor(() -> router.reboots() == 1);
        assertEquals("router@example.com smtp.example.com 25", router.get("smtp_email_from") + " " + router.get("smtp_email_server")
                + " " + router.get("smtp_email_port"));
    }

    @Test
    public void theEmailPagesProviderRowShowsTheProviderAndOpensItsListAndEachTitleStandsAboveItsBox() throws Exception {
        tap(dashboard().getView().findViewById(R.id.rNotificationSettings));
        waitFor(() -> host.getCurrentFragment() instanceof EmailSettingFragment
                && shown(host.getCurrentFragment().getView().findViewById(R.id.email_name_layout)));
        View page = host.getCurrentFragment().getView();
        View row = page.findViewById(R.id.email_name_layout);
        assertFalse(page.findViewById(R.id.relativeLayout1).isClickable()); // the header: no listener
        // the router's sender (router@example.com) is no listed provider's: Other, with the server, port and user name boxes
        for (String word : new String[]{host.getString(R.string.email), host.getString(R.string.other)})
            assertTrue(word, shownIn(row, word));
        for (int[] field : new int[][]{{R.id.email_smtp_server_title, R.id.email_smtp_server_inputbox, R.string.smtp_server},
                {R.id.email_port_title, R.id.email_port_inputbox, R.string.smtp_port}, {R.id.email_username_title, R.id.email_username_inputbox,
                R.string.smtp_user_name}, {R.id.email_password_title, R.id.email_password_inputbox, R.string.password}}) {
            assertTrue(shownIn(page.findViewById(field[0]), host.getString(field[2])) && shown(page.findViewById(field[1])));
            Rect title = onScreen(page.findViewById(field[0])), box = onScreen(page.findViewById(field[1]));
            assertTrue(title + " above " + box, title.bottom <= box.top && box.top - title.bottom < box.height());
        }
        tap(row);
        CustomDialog list = (CustomDialog) ShadowDialog.getLatestDialog();
        ListView providers = list.findViewById(R.id.list);
        waitFor(() -> list.isShowing() && shownIn(providers.getChildAt(0), "Gmail"));
        providers.performItemClick(providers.getChildAt(0), 0, 0);
        assertTrue(shownIn(row, "Gmail"));
    }

    /** The router's dashboard, connected, with a signed-in account (as a sign-in saves it) and a router's config. */
    private RouterStatusFragment dashboard() throws Exception {
        connect();
        RouterStatusFragment dashboard = new RouterStatusFragment();
        openDashboard(dashboard, "RTStatusFgmt");
        waitFor(() -> dashboard.connected && shown(dashboard.getView().findViewById(R.id.rNotificationSettings)));
        return dashboard;
    }

    /** The dashboard opened with a signed-in account (as a sign-in saves it) and a router's config. */
    private void openDashboard(RouterStatusFragment dashboard, String tag) throws Exception {
        LiteConfig.devices = null; // the config a router's dashboard is opened with: the app's own lists no router
        LiteConfig.getInstance().loadConfig("{\"Device\":{\"Router\":{\"DIR-868L\":{\"Config\":{\"aOSComingSoon\":[],\"iPhone_app\":[],"
                + "\"iPad_app\":[],\"Gphone_app\":[],\"Gtablet_app\":[]},\"Hardware\":{\"A1\":{\"Feature\":{\"default\":[]}}}}}}}");
        signIn("owner-token");
        open(dashboard, tag);
    }

    /** The account a sign-in saves; the e-mail page's Save and test send its token. */
    private void signIn(String token) {
        DeviceInfo account = new DeviceInfo();
        account.setToken(token);
        host.getDataManager().saveToFile(host, "id_user_data", account);
    }

    /** The dashboard's e-mail row, a field of the e-mail page typed, its Save, and the dashboard back with Reset/Apply. */
    private void saveOnTheEmailPage(RouterStatusFragment dashboard, int field, String text) throws Exception {
        tap(dashboard.getView().findViewById(R.id.rNotificationSettings));
        waitFor(() -> host.getCurrentFragment() instanceof EmailSettingFragment && shown(host.getCurrentFragment().getView().findViewById(R.id.btnLeft)));
        View page = host.getCurrentFragment().getView();
        ((EditText) page.findViewById(field)).setText(text);
        tap(page.findViewById(R.id.btnLeft)); // Save
        waitFor(() -> host.getCurrentFragment() == dashboard && shown(dashboard.getView().findViewById(R.id.btnRight)));
    }

    @Test
    public void aRouterWithoutTwoFourGhzShowsNoTwoFourGhzRow() throws Exception {
        connect(RouterController.FEATURE_BASIC, RouterController.FEATURE_WIRELESS_5G, RouterController.FEATURE_ADVANCED);
        View page = open(new LanFragment(), "RTLanFgmt");
        waitFor(() -> shown(page.findViewById(R.id.grWifiPassword)));
        for (int row : new int[]{R.id.lansettings, R.id.rEnableWifi, R.id.rWifiSsid, R.id.rWifiSecurity, R.id.rWifiPassword,
                R.id.txtWifiSsidHint, R.id.txtWifiSecurityHint})
            assertFalse(shown(page.findViewById(row)));
    }
}
