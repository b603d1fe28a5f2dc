package com.drarano.mydlink.recording.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.os.Messenger;
import android.view.View;

import com.drarano.framework.cloud.openapi.model.DeviceInfo2;
import com.drarano.framework.cloud.openapi.model.DeviceListEntry;
import com.drarano.framework.cloud.openapi.model.UserServiceInfo;
import com.drarano.framework.openapi.EventListener;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.openapi.OpenApiUtils.ApiResult;
import com.drarano.mydlink.cameranvr.NvrTabsFragment;
import com.drarano.mydlink.recording.trimmode.MyClipFragment;
import com.drarano.mydlink.recording.trimmode.SaveFileFragment;
import com.drarano.mydlink.recording.trimmode.TrimModeFragment;
import com.drarano.mydlink.recording.trimmode.TrimPlayerFragment;
import com.drarano.mydlink.dialog.DialogFactory;
import com.drarano.mydlink.fragment.account.MenuFragment;
import com.drarano.mydlink.service.GetEventService;
import com.drarano.mydlinkbaby.R;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandinCloud;

/**
 * Cloud recording's timeline and clips, against the cloud stand-in and the app's event service: a
 * camera's timeline with its events, a trimmed range saved as a clip (and one over the quota
 * refused), the clip renamed and deleted from My clips.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingFlowTest {

    /** A host built on the app's DialogFactory, as MainActivity is. */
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

    private StandinCloud cloud;
    private Host host;
    private String camera;
    private final HashMap<Integer, ApiResult> results = new HashMap<Integer, ApiResult>();

    @Before
    public void setUp() throws Exception {
        cloud = new StandinCloud();
        cloud.start(0);
        System.setProperty(OpenApiHelper.SITE_PROPERTY, cloud.url());
        cloud.addAccount("owner@home.example", "secret123");
        camera = cloud.addDevice("B0:C5:54:00:00:31", "DCS-8000LH", "1.02");
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    @After
    public void tearDown() {
        cloud.stop();
        System.clearProperty(OpenApiHelper.SITE_PROPERTY);
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            host.getFragmentManager().executePendingTransactions();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private ApiResult call(int code, Runnable request) throws InterruptedException {
        results.remove(code);
        request.run();
        waitFor(() -> results.containsKey(code));
        return results.get(code);
    }

    /**
     * Signs in and binds the camera, stores what the app keeps of the account, then opens cloud
     * recording from the account menu.
     */
    @SuppressWarnings("unchecked")
    private void openCloudRecording() throws Exception {
        OpenApiHelper api = new OpenApiHelper(host, OpenApiHelper.AppType.LITE_RETAIL);
        api.addListener(new EventListener() {
            @Override
            public void onEvent(int id, Object data) {
                results.put(((ApiResult) data).getResultCode(), (ApiResult) data);
            }
        });
        assertEquals(200, (int) call(1, () -> api.getUserTokenByUserPass(cloud.url(), "owner@home.example", "secret123", 1)).getCode());
        call(2, () -> api.bindDevice("Nursery", "B0:C5:54:00:00:31", "owner@home.example", 2));
        List<DeviceListEntry> list = (List<DeviceListEntry>) call(3, () -> api.getDeviceList(3)).getData();
        List<DeviceInfo2> infos = (List<DeviceInfo2>) call(4, () -> api.getDeviceInfo(list, 4)).getData();
        UserServiceInfo services = (UserServiceInfo) call(5, () -> api.getUserServiceInfo(5)).getData();
        api.removeListener(null);

        GetEventService service = Robolectric.buildService(GetEventService.class).create().get();
        Messenger messenger = new Messenger(service.onBind(new Intent(host, GetEventService.class)));

        // what sign-in, the device list and MainActivity's event service binding leave behind
        host.getDataManager().putData("id_openapi_ctrl", api);
        host.getDataManager().putData("id_getDeviceList", new ArrayList<DeviceListEntry>(list));
        host.getDataManager().putData("id_getDeviceInfo", new ArrayList<DeviceInfo2>(infos));
        host.getDataManager().putData("id_userServiceInfo", services);
        host.getDataManager().putData("id_gemessenger", messenger);
        // the device list's menu button opens the account menu; its Cloud Recording item
        android.os.Bundle entry = new android.os.Bundle();
        entry.putString("MenuEntry", "TabLocal");
        MenuFragment menu = new MenuFragment();
        menu.setArguments(entry);
        host.pushFragment(menu, "MenuList");
        host.getFragmentManager().executePendingTransactions();
        menu.getView().findViewById(R.id.menu_cloud_recording).performClick();
        host.getFragmentManager().executePendingTransactions();
    }

    /** The clip names My clips shows, in order, joined by commas. */
    private static String clipNames(android.widget.GridView clips) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; clips.getAdapter() != null && i < clips.getAdapter().getCount(); i++) {
            View row = clips.getAdapter().getView(i, null, clips);
            names.append(i > 0 ? "," : "").append(((TextView) row.findViewById(R.id.file_name)).getText());
        }
        return names.toString();
    }

    private void tap(View view, float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    private NvrTabsFragment tabs() {
        return (NvrTabsFragment) host.getFragmentManager().findFragmentByTag("NvrPageTab");
    }

    private Fragment tabContent() {
        return host.getFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    /**
     * Opens cloud recording on a camera with one event an hour ago, taps the event's mark on the
     * timeline and opens trim mode there.
     */
    private TrimModeFragment trimAtTheEvent() throws Exception {
        final long eventTime = System.currentTimeMillis() / 1000 * 1000 - 3600000L;
        cloud.addEvent(camera, eventTime, 1);
        openCloudRecording();
        waitFor(() -> tabContent() instanceof TimelineFragment);
        final TimelineFragment timeline = (TimelineFragment) tabContent();
        // the camera's timeline: its recorded span and its event
        waitFor(() -> timeline.timelineView.records != null && !timeline.timelineView.records.isEmpty()
                && timeline.timelineView.events != null && !timeline.timelineView.events.isEmpty());
        // a tap on the event's mark moves the play point onto it
        final TimelineView marks = timeline.timelineView.timelineCanvas;
        waitFor(() -> marks.spots != null && !marks.spots.isEmpty());
        android.graphics.RectF mark = marks.spots.get(0).bounds;
        tap(marks, mark.centerX(), mark.centerY());
        waitFor(() -> timeline.timelineView.playPointTime == eventTime);
        timeline.getView().findViewById(R.id.trim).performClick();
        waitFor(() -> host.getCurrentFragment() instanceof TrimModeFragment);
        return (TrimModeFragment) host.getCurrentFragment();
    }

    @Test
    public void aRangeOverTheQuotaCannotBeSaved() throws Exception {
        // unpaid: no clip time at all
        final TrimModeFragment trim = trimAtTheEvent();
        waitFor(() -> cloud.requests().toString().contains("/me/clip/quota")
                && trim.getView().findViewById(R.id.capacityLayout).getVisibility() == View.VISIBLE);
        assertTrue(!trim.getView().findViewById(R.id.save).isEnabled());
    }

    @Test
    public void aTimelineRangeIsSavedAsAClipThenRenamedAndDeleted() throws Exception {
        cloud.setPlan(camera, "cnvr_event_7_days_monthly");
        final TrimModeFragment trim = trimAtTheEvent();
        // the two markers open around the play point; a range within the quota can be saved
        final android.widget.Button save = (android.widget.Button) trim.getView().findViewById(R.id.save);
        waitFor(() -> save.isEnabled());
        save.performClick();
        waitFor(() -> host.getCurrentFragment() instanceof SaveFileFragment);
        SaveFileFragment name = (SaveFileFragment) host.getCurrentFragment();
        ((android.widget.EditText) name.getView().findViewById(R.id.editText)).setText("Nap time");
        name.getView().findViewById(R.id.done).performClick();
        waitFor(() -> cloud.requests().toString().contains("/me/clip/save"));
        // saved, the tabs come back
        waitFor(() -> host.getCurrentFragment() == tabs());

        // My clips lists it by its name; open it, rename it, delete it
        tabs().setTabIndex(2);
        waitFor(() -> tabContent() instanceof MyClipFragment);
        final android.widget.GridView clips = (android.widget.GridView) tabContent().getView().findViewById(R.id.clip_list);
        waitFor(() -> clipNames(clips).equals("Nap time"));
        clips.getAdapter().getView(0, null, clips).findViewById(R.id.video_pic).performClick();
        waitFor(() -> host.getCurrentFragment() instanceof TrimPlayerFragment);
        host.getCurrentFragment().getView().findViewById(R.id.btnEdit).performClick();
        waitFor(() -> host.getCurrentFragment() instanceof SaveFileFragment);
        SaveFileFragment rename = (SaveFileFragment) host.getCurrentFragment();
        ((android.widget.EditText) rename.getView().findViewById(R.id.editText)).setText("Bath time");
        rename.getView().findViewById(R.id.done).performClick();
        waitFor(() -> cloud.requests().toString().contains("/me/clip/update"));
        waitFor(() -> host.getCurrentFragment() == tabs());
        waitFor(() -> tabContent() instanceof MyClipFragment);
        final android.widget.GridView renamed = (android.widget.GridView) tabContent().getView().findViewById(R.id.clip_list);
        waitFor(() -> clipNames(renamed).equals("Bath time"));

        renamed.getAdapter().getView(0, null, renamed).findViewById(R.id.video_pic).performClick();
        waitFor(() -> host.getCurrentFragment() instanceof TrimPlayerFragment);
        host.getCurrentFragment().getView().findViewById(R.id.btnDelete).performClick();
        android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.buttonR).performClick();
        waitFor(() -> cloud.requests().toString().contains("/me/clip/delete"));
        waitFor(() -> tabContent() instanceof MyClipFragment && host.getCurrentFragment() == tabs());
        final android.widget.GridView emptied = (android.widget.GridView) tabContent().getView().findViewById(R.id.clip_list);
        waitFor(() -> clipNames(emptied).isEmpty());
    }
}
