/*
 * Shared setup for the cloud recording tests: a StandinCloud on a free port with one account and
 * one camera, its URL in OpenApiHelper.SITE_PROPERTY, and a TestDialogHost activity. Subclasses
 * call signIn, then store, then cloudRecordingItem, in that order. signIn's listener files every
 * reply in results by request code, and call() waits for the code it sent. store reads the device
 * list and details through the same helper and puts them, with the helper and an event-service
 * Messenger, into the host's DataManager. waitFor is the single polling loop, running main-looper
 * work and fragment transactions between short sleeps for up to 15 s.
 */
package com.drarano.mydlink.cameranvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Messenger;
import android.view.View;

import com.drarano.framework.cloud.openapi.model.DeviceInfo2;
import com.drarano.framework.cloud.openapi.model.DeviceListEntry;
import com.drarano.framework.cloud.openapi.model.UserServiceInfo;
import com.drarano.framework.openapi.EventListener;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.openapi.OpenApiUtils.ApiResult;
import com.drarano.mydlink.dialog.DialogFactory;
import com.drarano.mydlink.dialog.TestDialogHost;
import com.drarano.mydlink.fragment.account.MenuFragment;
import com.drarano.mydlink.service.GetEventService;
import com.drarano.mydlinkbaby.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandinCloud;

/**
 * The signed-in start of cloud recording that its tests share: the cloud stand-in with the owner's
 * account and a camera, a host built on the app's DialogFactory, sign-in, what it leaves stored, and
 * the account menu's cloud recording item.
 */
public abstract class CloudRecordingFixture {

    protected StandinCloud cloud;
    protected DialogFactory host;
    /**
     * The id addDevice returned; CloudRecordingTest parses it as an int for the relay.
     */
    protected String camera;
    /** The account calls' replies by request code. */
    protected final HashMap<Integer, ApiResult> results = new HashMap<Integer, ApiResult>();

    @Before
    public void setUp() throws Exception {
        cloud = new StandinCloud();
        cloud.start(0);
        // Set before the host is built and cleared in tearDown after the cloud stops.
        System.setProperty(OpenApiHelper.SITE_PROPERTY, cloud.url());
        cloud.addAccount("owner@home.example", "secret123");
        camera = cloud.addDevice("B0:C5:54:00:00:31", "DCS-8000LH", "1.02");
        host = Robolectric.buildActivity(TestDialogHost.class).setup().get();
    }

    @After
    public void tearDown() {
        cloud.stop();
        System.clearProperty(OpenApiHelper.SITE_PROPERTY);
    }

    /**
     * Each pass advances the main looper by 20 ms, runs pending fragment transactions, then sleeps
     * 20 ms of real time. The final assertion fails the test if the 15 s deadline passes.
     */
    protected void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            host.getFragmentManager().executePendingTransactions();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    protected ApiResult call(int code, Runnable request) throws InterruptedException {
        // Any earlier reply under this code is dropped first, so an older answer cannot satisfy
        // the wait. Codes must therefore not be shared by calls that are in flight together.
        results.remove(code);
        request.run();
        waitFor(() -> results.containsKey(code));
        return results.get(code);
    }

    /** Signs in and binds the camera. */
    protected OpenApiHelper signIn() throws InterruptedException {
        OpenApiHelper api = new OpenApiHelper(host, OpenApiHelper.AppType.LITE_RETAIL);
        api.addListener(new EventListener() {
            @Override
            public void onEvent(int id, Object data) {
                // Keyed by result code. Each request passes its code as its last argument (1 to
                // 5), and that code is the one call() waits on.
                results.put(((ApiResult) data).getResultCode(), (ApiResult) data);
            }
        });
        // The token request must answer 200; the bind reply is waited for but not checked.
        assertEquals(200, (int) call(1, () -> api.getUserTokenByUserPass(cloud.url(), "owner@home.example", "secret123", 1)).getCode());
        call(2, () -> api.bindDevice("Nursery", "B0:C5:54:00:00:31", "owner@home.example", 2));
        return api;
    }

    /** Stores what sign-in, the device list and MainActivity's event service binding leave behind. */
    @SuppressWarnings("unchecked")
    protected void store(OpenApiHelper api) throws InterruptedException {
        List<DeviceListEntry> list = (List<DeviceListEntry>) call(3, () -> api.getDeviceList(3)).getData();
        // Order matters: getDeviceInfo takes the list that getDeviceList returned.
        List<DeviceInfo2> infos = (List<DeviceInfo2>) call(4, () -> api.getDeviceInfo(list, 4)).getData();
        UserServiceInfo services = (UserServiceInfo) call(5, () -> api.getUserServiceInfo(5)).getData();

        GetEventService service = Robolectric.buildService(GetEventService.class).create().get();
        // The service is created directly and its binder is wrapped in a Messenger, with no
        // bindService round trip.
        Messenger messenger = new Messenger(service.onBind(new Intent(host, GetEventService.class)));

        host.getDataManager().putData("id_openapi_ctrl", api);
        // The lists are stored as new ArrayList copies.
        host.getDataManager().putData("id_getDeviceList", new ArrayList<DeviceListEntry>(list));
        host.getDataManager().putData("id_getDeviceInfo", new ArrayList<DeviceInfo2>(infos));
        host.getDataManager().putData("id_userServiceInfo", services);
        host.getDataManager().putData("id_gemessenger", messenger);
    }

    /** Opens the account menu as the device list's given tab does and returns its cloud recording item. */
    protected View cloudRecordingItem(String menuEntry) {
        Bundle entry = new Bundle();
        entry.putString("MenuEntry", menuEntry);
        MenuFragment menu = new MenuFragment();
        menu.setArguments(entry);
        host.pushFragment(menu, "MenuList");
        // Runs the push at once, so the menu's view exists before it is searched.
        host.getFragmentManager().executePendingTransactions();
        return menu.getView().findViewById(R.id.menu_cloud_recording);
    }

    /**
     * Either lookup returns null until the tab fragment and its content have been committed, hence
     * the waits on them in the tests.
     */
    protected NvrTabsFragment tabs() {
        return (NvrTabsFragment) host.getFragmentManager().findFragmentByTag("NvrPageTab");
    }

    protected Fragment tabContent() {
        return host.getFragmentManager().findFragmentById(R.id.realtabcontent);
    }
}
