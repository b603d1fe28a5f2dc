/*
 * Walks the cloud recording screens opened from the account menu item against StandinCloud. It
 * covers one camera's event list and playback of an event, keeping the screen on across pause and
 * resume, a day search, and orders with one order's detail. It also covers the subscribe and intro
 * pages handing off to the browser, and the event trigger pages. One of those reaches a
 * StandinCamera through a RelayStandin, and in another the tunnel fails. Every test begins with
 * openCloudRecording, directly or through openEvents, openSettingsRow or openEventTriggerPage,
 * then waits with waitFor for each fragment or datum a step produces. Event rows are matched by
 * exact event times from todayTime and noonDaysAgo, and the cloud's request log shows which
 * endpoints a page called.
 */
package com.drarano.mydlink.cameranvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarano.connection.ApiFactory;
import com.drarano.framework.core.tunnel.CameraSettings;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.mydlink.cameranvr.subscription.ManageSubscriptionFragment;
import com.drarano.mydlink.cameranvr.subscription.MyOrdersFragment;
import com.drarano.mydlink.cameranvr.subscription.OrderDetailFragment;
import com.drarano.mydlink.cnvr.data.CloudNvrData;
import com.drarano.mydlink.fragment.MotionDetectionFragment;
import com.drarano.mydlink.lite20.MainActivity;
import com.drarano.mydlink.model.AppState;
import com.drarano.mydlink.service.FWService;
import com.drarano.mydlink.service.GetEventService;
import com.drarano.mydlink.service.LATService;
import com.drarano.mydlinkbaby.R;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import standin.RelayStandin;
import standin.StandinCamera;

/**
 * The cloud recording pages the account menu's cloud recording item opens, against the cloud stand-in and the app's event
 * service: the tabs, one camera's events of today and one of them played, the orders and one
 * order's detail.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudRecordingTest extends CloudRecordingFixture {

    /**
     * The id of a second camera, set by a test before openCloudRecording so that it is bound too;
     * it stays null otherwise because each test runs on a new instance.
     */
    private String second;

    /**
     * Signs in and binds the camera, stores what sign-in and the device list keep for the account
     * menu, then opens the account menu and taps its cloud recording item.
     */
    private void openCloudRecording() throws Exception {
        OpenApiHelper api = signIn();
        if (second != null) {
            // Code 6 keeps this bind apart from codes 1 to 5, which signIn and store use.
            call(6, () -> api.bindDevice("Playroom", "B0:C5:54:00:00:32", "owner@home.example", 6));
        }
        store(api);
        // A CameraSettings is put under id_tunnel_ctrl before the menu opens.
        host.getDataManager().putData("id_tunnel_ctrl", new CameraSettings(host));

        // The item must be visible when the menu is opened as the TabRemote entry.
        View item = cloudRecordingItem("TabRemote");
        assertEquals(View.VISIBLE, item.getVisibility());
        item.performClick();
        host.getFragmentManager().executePendingTransactions();
    }

    @Test
    public void eventsOfACameraAndDayAreListedAndOneIsPlayed() throws Exception {
        long eventTime = todayTime();
        // The event exists before the list opens, so the list's first fetch includes it.
        cloud.addEvent(camera, eventTime, 1);

        NvrEventListFragment events = openEvents();
        waitFor(() -> rowOf(events.eventItems, eventTime) >= 0);
        // The row is present only once its exact time has arrived, and the cloud must then have
        // logged a request to its event list endpoint.
        assertTrue(cloud.requests().toString().contains("/me/event/list"));

        ListView list = (ListView) events.getView().findViewById(R.id.eventlist);
        int row = rowOf(events.eventItems, eventTime);
        // Clicks with a null view, passing the row as both position and id.
        list.performItemClick(null, row, row);
        waitFor(() -> host.getCurrentFragment() instanceof NvrPlaybackFragment);
        waitFor(() -> cloud.requests().toString().contains("/me/nvr/playlist"));
        assertTrue(cloud.requests().toString().contains("/me/nvr/session"));
    }

    @Test
    public void anEventsPlaybackKeepsTheScreenOnAndTurnsAgainWhenTheAppComesBack() throws Exception {
        long eventTime = todayTime();
        cloud.addEvent(camera, eventTime, 1);
        NvrEventListFragment events = openEvents();
        waitFor(() -> rowOf(events.eventItems, eventTime) >= 0);
        ListView list = (ListView) events.getView().findViewById(R.id.eventlist);
        int row = rowOf(events.eventItems, eventTime);
        list.performItemClick(null, row, row);
        waitFor(() -> host.getCurrentFragment() instanceof NvrPlaybackFragment);

        // Pausing must clear FLAG_KEEP_SCREEN_ON. Resuming must set it again and request sensor
        // orientation.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(host);
        assertEquals(0, host.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // as the system resumes an activity (and its fragments)
        ReflectionHelpers.callInstanceMethod(Activity.class, host, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "test"));
        assertTrue((host.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, host.getRequestedOrientation());
    }

    private NvrEventListFragment openEvents() throws Exception {
        openCloudRecording();
        waitFor(() -> tabs() != null && tabContent() != null);
        // the timeline tab opens first and keeps the account's cameras for the other tabs
        waitFor(() -> host.getDataManager().getData("NvrDevices") != null);
        // Tab index 1 is the event list.
        tabs().setTabIndex(1);
        waitFor(() -> tabContent() instanceof NvrEventListFragment);
        return (NvrEventListFragment) tabContent();
    }

    /** A time of today already past. */
    private static long todayTime() {
        long now = System.currentTimeMillis();
        return (noonDaysAgo(0) - 12 * 3600000L + now) / 2 / 1000 * 1000;
    }

    /**
     * Local noon on the day that many days back, with all smaller fields zeroed; for example, 2
     * gives noon two days ago.
     */
    private static long noonDaysAgo(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -days);
        day.set(Calendar.HOUR_OF_DAY, 12);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    @Test
    public void searchingADayAsksTheServiceForItsEventsAndListsThem() throws Exception {
        long listed = todayTime();
        cloud.addEvent(camera, listed, 1);
        NvrEventListFragment events = openEvents();
        // today's event is listed and the app's event download is over (its notification gone): the
        // service answers a search for a camera it is still downloading at once, without asking
        NotificationManager notices = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> rowOf(events.eventItems, listed) >= 0 && shadowOf(notices).getAllNotifications().isEmpty());
        // an event the cloud records after the list has fetched its days
        long later = noonDaysAgo(2) + 60000;
        // Added after the list's first fetch, so it can only show up if the search asks the cloud
        // again.
        cloud.addEvent(camera, later, 2);

        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(later);
        // The date picker is set to that event's day, and pressing the dialog's right button runs
        // the search. The result page must list exactly one event row, the later event.
        events.datePicker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        events.datePickerDialog.show();
        events.datePickerDialog.findViewById(R.id.buttonR).performClick();
        waitFor(() -> host.getCurrentFragment() instanceof SearchEventListFragment);
        ListView found = (ListView) host.getCurrentFragment().getView().findViewById(R.id.eventlist);
        waitFor(() -> eventRows(found) == 1);
    }

    /**
     * Counts only adapter items of view type 0, the type counted here as event rows.
     */
    private static int eventRows(ListView list) {
        int rows = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == 0) {
                rows++;
            }
        }
        return rows;
    }

    /**
     * Returns the first item whose itemdatatype equals Integer 0 and whose itemdatatime equals the
     * given time as a Long, or -1 if there is none. Because equals is used on boxed values, the
     * stored values must be of exactly those types.
     */
    private int rowOf(List<HashMap<String, Object>> items, long time) {
        for (int i = 0; i < items.size(); i++) {
            HashMap<String, Object> item = items.get(i);
            if (Integer.valueOf(0).equals(item.get("itemdatatype")) && Long.valueOf(time).equals(item.get("itemdatatime"))) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void ordersAreListedSearchedByNumberAndOneIsShown() throws Exception {
        // Two cameras, each with a plan, and the list must settle on two order rows.
        second = cloud.addDevice("B0:C5:54:00:00:32", "DCS-8000LH", "1.02");
        cloud.setPlan(camera, "cnvr_event_7_days_monthly");
        cloud.setPlan(second, "cnvr_event_30_days_monthly");
        openSettingsRow(1);
        waitFor(() -> host.getCurrentFragment() instanceof MyOrdersFragment);
        MyOrdersFragment orders = (MyOrdersFragment) host.getCurrentFragment();
        ListView list = (ListView) orders.getView().findViewById(R.id.orderlist);
        waitFor(() -> orderRows(list).size() == 2);

        ((TextView) orders.getView().findViewById(R.id.edtSearchOrders)).setText("order-" + second);
        // Read right after setText with no wait, so the filter must apply at once and leave one
        // row.
        List<Integer> found = orderRows(list);
        assertEquals(1, found.size());
        list.performItemClick(null, found.get(0), found.get(0));
        waitFor(() -> host.getCurrentFragment() instanceof OrderDetailFragment);
        TextView number = (TextView) host.getCurrentFragment().getView().findViewById(R.id.txtOrderNum);
        // The detail page's order number ends with "#order-" followed by the second camera's id.
        assertTrue(number.getText().toString().endsWith("#order-" + second));
        assertTrue(cloud.requests().toString().contains("/me/order/devices"));
    }

    @Test
    public void anUnpaidCameraIsOfferedTheSubscribePageInTheBrowser() throws Exception {
        openCloudRecording();
        waitFor(() -> tabs() != null && tabContent() != null);
        waitFor(() -> host.getDataManager().getData("NvrDevices") != null);
        tabs().setTabIndex(3);
        waitFor(() -> tabContent() instanceof NvrSettingFragment);
        ListView more = (ListView) tabContent().getView().findViewById(R.id.settingList);
        // Builds the row's view from the adapter and clicks it directly; row 2 opens subscription
        // management.
        more.getAdapter().getView(2, null, more).performClick();
        waitFor(() -> host.getCurrentFragment() instanceof ManageSubscriptionFragment);
        View page = host.getCurrentFragment().getView();
        // no plan: only subscribing is offered
        waitFor(() -> page.findViewById(R.id.sublayout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page.findViewById(R.id.cancelNowlayout).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.changePlanlayout).getVisibility());

        page.findViewById(R.id.sublayout).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonR).performClick();
        // The browser intent carries the access token held by the stored CloudNvrData's helper.
        // Here the email is percent-encoded, while the intro page's link below leaves it as is.
        Intent browser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String token = ((CloudNvrData) host.getDataManager().getData("CloudNVRDataDef")).getOpenApiHelper()
                .getAccountInfo().getAccessToken();
        assertEquals("https://127.0.0.1/cnvr/new?access_token=" + token + "&email=owner%40home.example", browser.getDataString());
    }

    @Test
    public void theIntroShowsThePlansPageAndEnjoyOpensTheSubscribePage() throws Exception {
        // Row 3 opens the intro. The WebView's load is checked through the shadow's last loaded
        // URL.
        openSettingsRow(3);
        waitFor(() -> host.getCurrentFragment() instanceof IntroFragment);
        View page = host.getCurrentFragment().getView();
        WebView intro = (WebView) page.findViewById(R.id.introWebView);
        waitFor(() -> shadowOf(intro).getLastLoadedUrl() != null);
        assertTrue(shadowOf(intro).getLastLoadedUrl().endsWith("/Introduction_page_usd.html"));

        page.findViewById(R.id.enjoy).performClick();
        Intent browser = shadowOf(host).getNextStartedActivity();
        String token = ((CloudNvrData) host.getDataManager().getData("CloudNVRDataDef")).getOpenApiHelper()
                .getAccountInfo().getAccessToken();
        assertEquals("https://127.0.0.1/cnvr/new?access_token=" + token + "&email=owner@home.example", browser.getDataString());
    }

    @SuppressWarnings("unchecked")
    private List<Integer> orderRows(ListView list) {
        List<Integer> rows = new ArrayList<Integer>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView number = (TextView) row.findViewById(R.id.txtOrderNum);
            if (number.getVisibility() == View.VISIBLE && number.getText().toString().startsWith("#order-")) {
                rows.add(i);
            }
        }
        return rows;
    }

    @Test
    public void aCameraWithoutAPlanIsNotOfferedEventTriggers() throws Exception {
        // Abilities with an empty service list and no plan; once the page reports loaded, its
        // adapter must offer no camera.
        cloud.setAbilities(camera, Arrays.asList(7, 302), Arrays.<Integer>asList());
        openSettingsRow(0);
        waitFor(() -> host.getCurrentFragment() instanceof EventTriggerSelectFragment);
        EventTriggerSelectFragment select = (EventTriggerSelectFragment) host.getCurrentFragment();
        waitFor(() -> select.loaded);
        assertEquals(0, select.adapter.getCount());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void anEventTriggerOpensOnTheCamerasMotionSetting() throws Exception {
        StandinCamera device = new StandinCamera();
        device.setPassword("secret1");
        // A camera with its own password whose info.cgi reports the cloud camera's MAC. It is
        // registered with a new relay under the cloud camera's id parsed as an int, with a local
        // address at the camera's port.
        int port = device.start(0);
        device.set("/common/info.cgi", "macaddr", "B0:C5:54:00:00:31");
        RelayStandin relay = new RelayStandin();
        relay.start();
        int number = Integer.parseInt(camera);
        relay.register(number, "B0:C5:54:00:00:31", "127.0.0.1");
        relay.setInfo(number, "http_ports", port + "," + port + "," + port + "," + port);
        relay.setInfo(number, "local_ip", "127.0.0.1");
        System.setProperty("mydlink.relay.host", "127.0.0.1:" + relay.getHttpPort());
        try {
            cloud.setDeviceAddress(camera, "127.0.0.1", port, "secret1");
            // motion detection (7) on a NIPCA camera (302); the cloud recording service comes with a plan
            cloud.setAbilities(camera, Arrays.asList(7, 302), Arrays.<Integer>asList());
            cloud.setPlan(camera, "cnvr_event_7_days_monthly");
            // the app's own activity, which opens the camera's setting page the trigger page hands on
            for (Class<?> type : new Class<?>[] {GetEventService.class, FWService.class, LATService.class}) {
                Intent intent = new Intent(host, type);
                Service service = Robolectric.buildService((Class<? extends Service>) type, intent).create().get();
                shadowOf(host.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
            }
            // host is replaced with MainActivity; waitFor and the fixture's helpers read host, so
            // every later step runs in MainActivity.
            host = Robolectric.buildActivity(MainActivity.class).setup().get();
            View page = openEventTriggerPage().getView();
            // The sound item is hidden on this camera's trigger page.
            assertEquals(View.GONE, page.findViewById(R.id.item_sound).getVisibility());
            page.findViewById(R.id.item_motion).performClick();
            waitFor(() -> host.getCurrentFragment() instanceof MotionDetectionFragment);
            MotionDetectionFragment motion = (MotionDetectionFragment) host.getCurrentFragment();
            AppState state = (AppState) host.getDataManager().getData("id_camera_data");
            waitFor(() -> device.get("/config/motion.cgi", "mbmask").equals(state.getConfig().deviceName));
            // switch motion detection on and apply it
            ListView rows = motion.getListView();
            // The first row after the headers has its right image clicked, then btnRight applies.
            // The camera's motion enable value must become "yes".
            rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows).findViewById(R.id.imageViewRight).performClick();
            motion.getView().findViewById(R.id.btnRight).performClick();
            waitFor(() -> "yes".equals(device.get("/config/motion.cgi", "enable")));
        } finally {
            // Runs even on failure: the client kept under the MAC without colons is released, the
            // property cleared, and the relay and camera stopped.
            ApiFactory.getInstance().releaseClient("B0C554000031");
            System.clearProperty("mydlink.relay.host");
            relay.stop();
            device.stop();
        }
    }

    @Test
    public void aTunnelThatFailsHidesTheProgressAndSaysSo() throws Exception {
        // A relay with nothing registered, so any tunnel request for the camera has no match.
        RelayStandin relay = new RelayStandin();
        relay.start();
        System.setProperty("mydlink.relay.host", "127.0.0.1:" + relay.getHttpPort());
        try {
            cloud.setAbilities(camera, Arrays.asList(7, 302), Arrays.<Integer>asList());
            cloud.setPlan(camera, "cnvr_event_7_days_monthly");
            CloudEventTriggerPage page = openEventTriggerPage();
            // the relay knows no such camera, so its tunnel fails
            page.getView().findViewById(R.id.item_motion).performClick();
            // Private fields read by reflection. The progress dialog shows right after the click
            // and closes once the tunnel fails, after which the motion dialog must be showing.
            Dialog progress = ReflectionHelpers.getField(page, "timeoutDialog");
            assertTrue(progress.isShowing());
            waitFor(() -> !progress.isShowing());
            assertTrue(((Dialog) ReflectionHelpers.getField(page, "motionDialog")).isShowing());
        } finally {
            System.clearProperty("mydlink.relay.host");
            relay.stop();
        }
    }

    /** The trigger page of the one camera offered, opened from the settings tab's first row. */
    private CloudEventTriggerPage openEventTriggerPage() throws Exception {
        openSettingsRow(0);
        waitFor(() -> host.getCurrentFragment() instanceof EventTriggerSelectFragment);
        EventTriggerSelectFragment select = (EventTriggerSelectFragment) host.getCurrentFragment();
        // Waits until the adapter holds exactly one row, the single camera, before clicking it.
        waitFor(() -> select.adapter.getCount() == 1);
        select.adapter.getView(0, null, select.getListView()).performClick();
        waitFor(() -> host.getCurrentFragment() instanceof CloudEventTriggerPage);
        return (CloudEventTriggerPage) host.getCurrentFragment();
    }

    /** Opens the cloud recording's settings tab and taps its row. */
    private void openSettingsRow(int row) throws Exception {
        openCloudRecording();
        waitFor(() -> tabs() != null && tabContent() != null);
        tabs().setTabIndex(3);
        waitFor(() -> tabContent() instanceof NvrSettingFragment);
        ListView more = (ListView) tabContent().getView().findViewById(R.id.settingList);
        more.getAdapter().getView(row, null, more).performClick();
    }
}
