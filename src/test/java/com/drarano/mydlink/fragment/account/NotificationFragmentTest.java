package com.drarano.mydlink.fragment.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.drarano.framework.cloud.openapi.model.DeviceInfo2;
import com.drarano.framework.cloud.openapi.model.PushTokenRequest;
import com.drarano.framework.openapi.EventListener;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.openapi.OpenApiUtils.ApiResult;
import com.drarano.mydlink.dialog.TestDialogHost;
import com.drarano.mydlink.fcm.FcmManager;
import com.drarano.mydlinkbaby.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandinCloud;

/**
 * The account menu's push notification page against the cloud stand-in: push on, then one
 * device's row turned on, is the subscription the cloud keeps for that device.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationFragmentTest {

    private StandinCloud cloud;
    private TestDialogHost host;
    private final HashMap<Integer, ApiResult> results = new HashMap<Integer, ApiResult>();

    @Before
    public void setUp() throws Exception {
        cloud = new StandinCloud();
        cloud.start(0);
        System.setProperty("openapi.site", cloud.url());
        cloud.addAccount("owner@home.example", "secret123");
        String cam = cloud.addDevice("B0:C5:54:00:00:21", "DCS-8000LH", "1.02");
        String other = cloud.addDevice("B0:C5:54:00:00:22", "DCS-8000LH", "1.02");
        cloud.setAbilities(cam, Collections.<Integer>emptyList(), Arrays.asList(5));
        cloud.setAbilities(other, Collections.<Integer>emptyList(), Arrays.asList(5));
        host = Robolectric.buildActivity(TestDialogHost.class).setup().get();
        FcmManager.getInstance().setToken("phone-token-1");
        host.getSharedPreferences("mydlink_fcm", Context.MODE_PRIVATE).edit().clear().commit();
    }

    @After
    public void tearDown() {
        cloud.stop();
        System.clearProperty("openapi.site");
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            host.getFragmentManager().executePendingTransactions();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Runs one cloud call of the app's client and gives its result. */
    private ApiResult call(OpenApiHelper api, int code, Runnable request) throws InterruptedException {
        results.remove(code);
        request.run();
        waitFor(() -> results.containsKey(code));
        return results.get(code);
    }

    /** The app's cloud client, its replies kept by request code, signed in as the owner. */
    private OpenApiHelper signIn() throws InterruptedException {
        OpenApiHelper api = new OpenApiHelper(host, OpenApiHelper.AppType.LITE_RETAIL);
        api.addListener(new EventListener() {
            @Override
            public void onEvent(int id, Object data) {
                results.put(((ApiResult) data).getResultCode(), (ApiResult) data);
            }
        });
        assertEquals(200, (int) call(api, 1, () -> api.getUserTokenByUserPass(cloud.url(), "owner@home.example", "secret123", 1)).getCode());
        return api;
    }

    /** Keeps the client and what the remote list read as the app does, then opens the push page and gives its view. */
    private View openPage(OpenApiHelper api, Object infos, Object services) {
        host.getDataManager().putData("id_openapi_ctrl", api);
        host.getDataManager().putData("id_getDeviceInfo", infos);
        host.getDataManager().putData("id_userServiceInfo", services);
        host.pushFragment(new NotificationFragment(), "Notification");
        host.getFragmentManager().executePendingTransactions();
        return host.getCurrentFragment().getView();
    }

    @Test
    public void pushOnForOneDeviceIsKeptByTheCloud() throws Exception {
        // signed in, with the device list, device details and user services the remote list keeps
        OpenApiHelper api = signIn();
        call(api, 2, () -> api.bindDevice("cam", "B0:C5:54:00:00:21", "owner@home.example", 2));
        call(api, 3, () -> api.bindDevice("cam2", "B0:C5:54:00:00:22", "owner@home.example", 3));
        List<?> list = (List<?>) call(api, 4, () -> api.getDeviceList(4)).getData();
        Object infos = call(api, 5, () -> api.getDeviceInfo(list, 5)).getData();
        Object services = call(api, 6, () -> api.getUserServiceInfo(6)).getData();

        View page = openPage(api, infos, services);
        ListView devices = (ListView) page.findViewById(R.id.push_devicelist);
        assertEquals(View.GONE, devices.getVisibility());

        page.findViewById(R.id.push_switch).performClick();
        assertEquals(View.VISIBLE, devices.getVisibility());
        View row = devices.getAdapter().getView(0, null, devices);
        ((CheckBox) row.findViewById(R.id.pushStatus)).setChecked(true);
        waitFor(() -> cloud.services("owner@home.example").contains("B0C554000021"));

        JSONArray kept = new JSONArray(cloud.services("owner@home.example"));
        JSONArray entries = kept.getJSONObject(0).getJSONArray("entries");
        assertEquals(1, entries.length());
        JSONObject entry = entries.getJSONObject(0);
        assertEquals("B0C554000021", entry.getString("mac"));
        assertEquals(1, entry.getInt("status"));
        assertEquals("phone-token-1", entry.getString("account"));
        assertTrue(host.getSharedPreferences("mydlink_fcm", Context.MODE_PRIVATE).getBoolean("openState", false));
    }

    /**
     * Once the cloud keeps this phone's push registration and the page has read the services again, push off keeps
     * the device list with the sound row greyed; push on again lets a touch on the sound row turn sound on.
     */
    @Test
    public void pushOffAfterADeviceIsOnKeepsTheListAndPushOnAgainLetsTheSoundRowBeTouched() throws Exception {
        OpenApiHelper api = signIn();
        call(api, 2, () -> api.bindDevice("cam", "B0:C5:54:00:00:21", "owner@home.example", 2));
        List<?> list = (List<?>) call(api, 4, () -> api.getDeviceList(4)).getData();
        Object infos = call(api, 5, () -> api.getDeviceInfo(list, 5)).getData();
        Object services = call(api, 6, () -> api.getUserServiceInfo(6)).getData();
        // the phone's push registration reaches the cloud after the services were read, as the remote list registers it
        PushTokenRequest registration = new PushTokenRequest();
        registration.setType(1);
        registration.setMydlinkNo(((DeviceInfo2) ((List<?>) infos).get(0)).getMydlinkNo());
        registration.setToken("phone-token-1");
        registration.setPlatform("android");
        call(api, 7, () -> api.registerPush(Arrays.asList(registration), 7));
        View page = openPage(api, infos, services);
        ListView devices = (ListView) page.findViewById(R.id.push_devicelist);
        page.findViewById(R.id.push_switch).performClick();
        ((CheckBox) devices.getAdapter().getView(0, null, devices).findViewById(R.id.pushStatus)).setChecked(true);
        waitFor(() -> host.getDataManager().getData("id_userServiceInfo") != services); // the page's new read of the services

        page.findViewById(R.id.push_switch).performClick(); // push off
        View soundRow = page.findViewById(R.id.pushsound_switch_id);
        assertEquals(View.VISIBLE, page.findViewById(R.id.push_settings_tip_close).getVisibility());
        assertEquals(View.VISIBLE, devices.getVisibility());
        page.findViewById(R.id.push_switch).performClick(); // push on again
        CheckBox sound = (CheckBox) page.findViewById(R.id.pushsound_switch);
        assertFalse(sound.isChecked());
        View word = page.findViewById(R.id.pushsound_switch_txt); // a touch on the row's word, beside the check box
        waitFor(() -> word.getWidth() > 0 && word.getHeight() > 0);
        float x = word.getLeft() + word.getWidth() / 2f, y = word.getTop() + word.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        soundRow.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        soundRow.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sound.isChecked());
        assertTrue(host.getSharedPreferences("mydlink_fcm", Context.MODE_PRIVATE).getBoolean("openSound", false));
    }
}
