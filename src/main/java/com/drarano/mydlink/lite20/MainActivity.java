/*
 * Acts as the app's main activity: it picks the first screen, publishes shared controllers and
 * flags into the data manager under string keys, binds three background services, and turns named
 * events from fragments into fragment switches. On large screens those events act on the
 * master-detail fragment, and on other screens they pop back to the device tab. handleEvent
 * records each event in the static currentLib and currentAction, and the waiting flags let a later
 * "id_clearselection" event restore a pending action. Push broadcasts arrive through MpnReceiver,
 * which is registered only between onStart and onStop, and reach the dialog methods through
 * NotificationHandler. The service connections finish setup asynchronously, so the trigger and
 * register methods depend on those services having connected.
 */
package com.drarano.mydlink.lite20;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import com.drarano.connection.ApiFactory;
import com.drarano.framework.base.app.AppManager;
import com.drarano.framework.log.Logger;
import com.drarano.framework.dcp.DcpController;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.cloud.openapi.model.DeviceInfo2;
import com.drarano.framework.nusp.model.StreamInfo;
import com.drarano.framework.nusp.model.StreamSettings;
import com.drarano.framework.core.tunnel.CameraSettings;
import com.drarano.framework.ui.DialogHost.ActivityBarOptions;
import com.drarano.framework.ui.DialogHost.ActivityCallback;
import com.drarano.framework.ui.DialogHost.ActivityResultListener;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.mydlink.cnvr.model.device.TriggerRequest;
import com.drarano.mydlink.common.AppUtils;
import com.drarano.mydlink.dialog.DialogFactory;
import com.drarano.mydlink.fragment.CamLiveviewFragment;
import com.drarano.mydlink.fragment.DevTabFragment;
import com.drarano.mydlink.fragment.DeviceFragmentUtils;
import com.drarano.mydlink.fragment.IntroFragment;
import com.drarano.mydlink.fragment.JoinToMydlinkFragment;
import com.drarano.mydlink.fragment.LocalDeviceFragment;
import com.drarano.mydlink.fragment.LoginLandFragment;
import com.drarano.mydlink.fragment.MasterDetailExFragment;
import com.drarano.mydlink.fragment.MotionDetectionFragment;
import com.drarano.mydlink.fragment.RemoteDeviceFragment;
import com.drarano.mydlink.fragment.SoundDetectionFragment;
import com.drarano.mydlink.fragment.TempDetectionFragment;
import com.drarano.mydlink.fragment.account.NotificationFragment;
import com.drarano.mydlink.lite20.config.LiteConfig;
import com.drarano.mydlink.lite20.Defines.LibType;
import com.drarano.mydlink.litewizard.SetupLogger;
import com.drarano.mydlink.model.AppState;
import com.drarano.mydlink.service.FWService;
import com.drarano.mydlink.service.GetEventService;
import com.drarano.mydlink.service.LATService;
import com.drarano.mydlinkbaby.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends DialogFactory, from which it takes the data manager, the fragment navigation helpers and
 * the one- and two-button dialog builders used below.
 */
public class MainActivity extends DialogFactory {

    /**
     * Set to true as soon as the event service bind is requested, not when it connects, so
     * unbindGetEventService unbinds whenever a bind was requested.
     */
    boolean eventServiceBound;
    /**
     * Static, so the value outlives any single activity instance in the process and can be read
     * through getCurrentLib without a reference to the activity; handleEvent sets it per event and
     * resets it to Lib_None once an event is fully handled here.
     */
    private static LibType currentLib = LibType.Lib_None;
    /**
     * Static like currentLib; it holds the last event key or a pending operation name, and is set
     * to the empty string when a branch finishes its work directly.
     */
    private static String currentAction = "";

    /**
     * Kept from onCreate so the service connection callbacks can tell a fresh start (null) from a
     * recreation; only a fresh start runs the service setup.
     */
    private Bundle savedState;

    private DcpController dcpCtrl;

    /**
     * Default used unless onCreate matches a known package name; it must be settled before the
     * first initControllers call, because OpenApiHelper is built with it only once.
     */
    private OpenApiHelper.AppType appType = OpenApiHelper.AppType.LITE_RETAIL;

    private LATService latService;
    /**
     * Becomes true only in latConn.onServiceConnected, so unbindLatService skips unbindService
     * when no connection was delivered.
     */
    private Boolean latBound = false;

    private FWService fwService;
    private Boolean fwBound = false;

    private CameraSettings tunnelCtrl;
    private OpenApiHelper openApiCtrl;
    /**
     * Result listeners registered by fragments; addListener keeps at most one entry per equal
     * listener.
     */
    private List<ActivityResultListener> listeners = new ArrayList<ActivityResultListener>();
    /**
     * Created once by initControllers and published under "id_upfw_devs"; chLatDevices is handled
     * the same way under "id_chlat_devs".
     */
    private List<StreamSettings> upFwDevices;
    private List<StreamInfo> chLatDevices;

    /**
     * Each waiting flag marks an operation started by handleEvent that is still pending; the
     * "id_clearselection" branch checks them in declaration order and clears only the first one
     * that is set.
     */
    private boolean waitingBindDevice = false;
    private boolean waitingFirmwareUpgrade = false;
    private boolean waitingWifiChange = false;
    private boolean waitingUpdateDevice = false;
    private boolean waitingChangePassword = false;

    /**
     * The one dialog this activity tracks; each show method dismisses the previous one before
     * replacing it, so at most one notification or maintenance dialog is held here.
     */
    CustomDialog dialog;

    /**
     * Created in onCreate, registered in onStart and unregistered in onStop, so pushes are handled
     * only while the activity is started.
     */
    MpnReceiver mpnReceiver;
    /**
     * Hands push payloads from MpnReceiver to the dialog code; created without a Looper argument
     * in onCreate, it runs its messages on the main thread.
     */
    NotificationHandler handler;

    // message "what" used for push notifications
    final int MSG_PUSH_NOTIFICATION = 1;

    /**
     * Action string for push broadcasts; onStart filters on it and MpnReceiver checks it again
     * before handling.
     */
    public static String mpnAction = "com.drarano.mydlink.lite20.mpnrsp";

    static {
        // Runs once at class load, before any instance exists, setting the logger's tag and
        // turning on its debug and error switches.
        System.setProperty(Logger.tagProperty, "Lite20");
        System.setProperty(Logger.debugProperty, "1");
        System.setProperty(Logger.errorProperty, "1");
    }

    /**
     * Binds the services first; their connection callbacks are delivered later on the main thread,
     * after onCreate has returned, so initControllers below has already run when they arrive, and
     * they call it again anyway. The package-name checks choose appType and store "id_IsPlusApp",
     * which handleEvent and MpnReceiver-side code later unbox, so that key is written on every
     * path.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        savedState = savedInstanceState;
        mpnReceiver = new MpnReceiver();
        handler = new NotificationHandler();

        bindGetEventService();
        bindFwService();
        bindLatService();
        {
            // The package name decides the variant: the plus package sets PLUS_RETAIL, the baby
            // package sets BABYCAM_RETAIL, and any other keeps LITE_RETAIL. Both comparisons
            // ignore case.
            String packName = this.getPackageName();
            Boolean isPlusApp = false;
            // Both branches store the flag, so the key is never absent; only the plus package
            // stores true.
            if (packName.compareToIgnoreCase("com.drarano.mydlinkplus") == 0) {
                isPlusApp = true;
                getDataManager().putData("id_IsPlusApp", isPlusApp);
            } else {
                getDataManager().putData("id_IsPlusApp", isPlusApp);
            }

            // setup version for OpenApiHelper using
            if (isPlusApp) {
                appType = OpenApiHelper.AppType.PLUS_RETAIL;
            }

            if (packName.compareToIgnoreCase("com.drarano.mydlinkbaby") == 0) {
                appType = OpenApiHelper.AppType.BABYCAM_RETAIL;
            }
        }

        // Must come after the appType choice above, because a new OpenApiHelper takes appType at
        // construction.
        initControllers();

        getDataManager().putData("id_APPVer", appType);

        // Starts outside any setup flow; MpnReceiver drops pushes while this key is true, and
        // handleEvent resets it to false on every event.
        getDataManager().putData("id_isSetupFlow", false);
        // Lists from LiteConfig, published for fragments under the two unsupported keys.
        getDataManager().putData("id_unsupported_mydlink", LiteConfig.getInstance().getUnsupportedMydlink());
        getDataManager().putData("id_unsupported_myhome", LiteConfig.getInstance().getUnsupportedMydlinkHome());
    }

    /**
     * On large screens the first fragment is added straight to R.id.container with a fade-in and
     * fade-out animation; on other screens the base class decides how it is shown.
     */
    @Override
    protected void showInitialFragment() {
        if(LiteUtils.isLargeScreen(this)) {
            getFragmentManager()
	                .beginTransaction()
	                .setCustomAnimations(R.animator.fade_in, R.animator.fade_out)
	                .add(R.id.container, createFirstFragment())
	                .commit();
        }
        else {
            super.showInitialFragment();
        }
    }

    /**
     * Idempotent for the controller objects: each is created only while its field is null, so the
     * calls from onCreate and from both service connections reuse the same instances. The user
     * credentials and every data manager key are rewritten on each call, and "id_gcm_support" is
     * read from preferences again each time.
     */
    void initControllers() {
        if (openApiCtrl == null) {
            openApiCtrl = new OpenApiHelper(this, appType);
        }
        // Credentials come from the device's Android id and model, and they are set again on every
        // call, even on a reused helper.
        String androidId = DeviceFragmentUtils.getAndroidId(getApplicationContext());
        String deviceModel = DeviceFragmentUtils.getDeviceModel();
        openApiCtrl.setUserCredentials(androidId, deviceModel);

        getDataManager().putData("id_openapi_ctrl", openApiCtrl);

        if (dcpCtrl == null)
            dcpCtrl = DcpController.getInstance(this);

        getDataManager().putData("id_dcp_ctrl", dcpCtrl);

        if (tunnelCtrl == null)
            tunnelCtrl = new CameraSettings(this);

        if (upFwDevices == null) {
            upFwDevices = new ArrayList<StreamSettings>();
        }
        if (chLatDevices == null) {
            chLatDevices = new ArrayList<StreamInfo>();
        }

        getDataManager().putData("id_tunnel_ctrl", tunnelCtrl);
        getDataManager().putData("id_gcm_support", isGcmSupported());
        getDataManager().putData("id_upfw_devs", upFwDevices);
        getDataManager().putData("id_chlat_devs", chLatDevices);
    }

    /**
     * Reads a stored flag from the app's private preferences; it is false until something writes
     * it true.
     */
    private boolean isGcmSupported() {
        SharedPreferences pref = getSharedPreferences(
                "dlink_lite20", Context.MODE_PRIVATE);
        return pref.getBoolean("isGooglePlayServiceSupported", false);
    }

    /**
     * Called from fwConn once the service is bound on a fresh start, so fwService must be non-null
     * here. FeatureFlags is initialised with the application context before the data manager is
     * handed to the service as its UI provider.
     */
    void startFwSetup() {
        FeatureFlags.init(this.getApplicationContext());
        fwService.setUiProvider(getDataManager());
    }

    /**
     * Called from latConn on a fresh start once latService is bound; it hands the service the data
     * manager as its UI provider.
     */
    void startLatSetup() {
        latService.setUiProvider(getDataManager());
    }

    @Override
    protected Object createPresenter() {
        return new FeatureFlags();
    }

    /**
     * Chooses the intro page only on the first launch of this version name, and only when the
     * hide_introduction_page resource is false; otherwise large screens start at LoginLandFragment
     * and others at DevTabFragment.
     */
    @Override
    protected Fragment createFirstFragment() {
        // isFirstLaunch is evaluated first and writes its flag, so the version is marked as
        // launched even when the resource hides the intro page.
        return (isFirstLaunch() && !this.getResources().getBoolean(R.bool.hide_introduction_page)) ? new IntroFragment() :
                LiteUtils.isLargeScreen(this) ? new LoginLandFragment() : new DevTabFragment();
    }

    /**
     * Uses the version name itself as the preference key, so each new version name counts as a
     * first launch once. Example: for version name "2.1" the first call finds no key, returns true
     * and stores "2.1" as false; every later call returns false until the version name changes.
     */
    private boolean isFirstLaunch() {

        SharedPreferences pref = getSharedPreferences(
                "dlink_lite20", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        String currentVersion = getAppVersionName(this);
        boolean firstLaunch = pref.getBoolean(currentVersion, true);
        if (firstLaunch) {
            editor.putBoolean(currentVersion, false).commit();
        }
        return firstLaunch;
    }

    /**
     * Returns versionName from the package info; any exception is logged and the empty default is
     * returned.
     */
    public static String getAppVersionName(Context context) {
        String appName = "";
        try {
            appName = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Logger.error("MainActivity", "getAppVersionName",
                    "getAppVersionName exception");
            e.printStackTrace();
        }
        return appName;
    }

    /**
     * Skips a listener that is already present by equals, so registering twice still delivers each
     * result once.
     */
    @Override
    public void addListener(ActivityResultListener listener) {
        if (!(listeners.contains(listener)))
            listeners.add(listener);
    }

    /**
     * Removes the first listener equal to the argument; an absent listener leaves the list
     * unchanged.
     */
    @Override
    public void removeListener(ActivityResultListener listener) {
        ActivityResultListener target = null;
        for (ActivityResultListener item : listeners) {
            if (item.equals(listener)) {
                target = item;
                break;
            }
        }
        if (target != null)
            listeners.remove(target);
    }

    /**
     * Forwards every result, after the base class handles it, to each registered listener in
     * registration order. A listener that adds or removes listeners during this loop would make
     * the ArrayList iterator throw ConcurrentModificationException.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (ActivityResultListener listener : listeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Locks the orientation on each resume: landscape on large screens and portrait otherwise,
     * matching the layouts createFirstFragment chooses.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (LiteUtils.isLargeScreen(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Dispatches named events from fragments. Every event first becomes currentAction and clears
     * the setup-flow flag; a branch may then replace the action, set currentLib, and either act on
     * the master-detail fragment directly on large screens or pop back to the device tab on other
     * screens. Large-screen branches that finish the work reset currentLib to Lib_None and the
     * action to empty, while the phone paths leave both set after popping. A key matching no
     * branch changes only the action and the flag.
     */
    @Override
    public void handleEvent(final String key, Object data) {
        MainActivity.setCurrentAction(key);
        getDataManager().putData("id_isSetupFlow", false);
        // Maintenance: shows the dialog, marks the user logged out, returns to the login screen on
        // large screens or to a device tab root otherwise, and clears the library. A failure
        // building the root fragment is only printed.
        if (key.equals("id_maintenance")) {
            showMaintenanceDialog();
            FeatureFlags.setLoggedIn(false);

            if (LiteUtils.isLargeScreen(this)) {
                switchFragment(new LoginLandFragment(),
                        "FgmtLoginLand",
                        R.anim.slide_up_in,
                        R.anim.slide_up_out,
                        R.anim.slide_down_in,
                        R.anim.slide_down_out);
            } else {
                try {
                    showRootFragment(new DevTabFragment());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            currentLib = LibType.Lib_None;
        }
        else if(key.equals("WizardDeviceList") || key.equals("WizardLiveView")||
	                key.equals("FinishSetupDirect") ||
	                key.equals("FinishSetupPLC") ||
	                key.equals("FinishSetupEthernet") ||
	                key.equals("FinishSetupCancel")) {
	        	
            // Wizard finish or cancel events: setup logs are sent unless FeatureFlags.getSetupFlow
            // returns 1, then user data is saved and the back stack is popped to the device list
            // for the screen size.
            currentLib = LibType.Lib_Wizard;
            if (FeatureFlags.getSetupFlow() != 1) {
                try {
                    // getInstance and init both receive the OpenApiHelper published under
                    // "id_openapi_ctrl" and the log directory; any failure while sending is
                    // printed and the navigation below still runs.
                    SetupLogger logger = SetupLogger.getInstance(this, (OpenApiHelper) getDataManager().getData("id_openapi_ctrl"),
                            LiteUtils.getLogDirectory(this));
                    logger.init(this, (OpenApiHelper) getDataManager().getData("id_openapi_ctrl"), LiteUtils.getLogDirectory(this));
                    logger.sendLogs();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            DeviceFragmentUtils.saveUserData(this, getDataManager(), null);
            FeatureFlags.getSetupFlow();

            if (LiteUtils.isLargeScreen(getApplicationContext())) {
                popToFragment("FgmtMasterDetailEx");
            } else {
                popToFragment("FgmtDevTab");
            }

        }
        else if(key.equals("id_updatedevice")) {
        	// On large screens refreshDeviceList reloads the master lists; on other screens it
        	// does nothing, so this event then only records Lib_Camera and the "id_updatedevice"
        	// action.
        	currentLib = LibType.Lib_Camera;
            refreshDeviceList();
        }
        else if(key.equals("id_binddevice")) {
        	// waitingBindDevice lets a later "id_clearselection" event put "id_binddevice" back as
        	// the action.
        	currentLib = LibType.Lib_Camera;
            MainActivity.setCurrentAction("id_binddevice");
            waitingBindDevice = true;
            // When the master-detail fragment is found, the join fragment is shown in its detail
            // pane and the state is reset; when it is not found, Lib_Camera and "id_binddevice"
            // stay set and nothing is shown.
            if (LiteUtils.isLargeScreen(getApplicationContext())) {
                MasterDetailExFragment foregroundFragment = (MasterDetailExFragment) findFragment("FgmtMasterDetailEx");
                if (foregroundFragment != null) {
                    foregroundFragment.popToMaster();
                    foregroundFragment.showDetailWithBackStack(
                            new JoinToMydlinkFragment(), "FgmtJoinToMydlink");

                    currentLib = LibType.Lib_None;
                    MainActivity.setCurrentAction("");
                }
            } else {
                popToFragment("FgmtDevTab");
            }
        }
        else if(key.equals("id_firmwareupgrade")) {
            // data must be a String device id, otherwise the cast throws ClassCastException; it is
            // stored in the data manager, and "id_clearselection" checks that entry before
            // restoring this action.
            currentLib = LibType.Lib_Camera;
            MainActivity.setCurrentAction("id_firmwareupgrade");
            waitingFirmwareUpgrade = true;
            String mydlinkId = (String)data;
            getDataManager().putData("id_upfw_mydlinkid", mydlinkId);
            // On large screens the remote list loses its focus and starts the upgrade itself;
            // unlike the bind branch, currentLib and currentAction are not reset here.
            if (LiteUtils.isLargeScreen(getApplicationContext())) {
                MasterDetailExFragment foregroundFragment = (MasterDetailExFragment) findFragment("FgmtMasterDetailEx");
                if (foregroundFragment != null) {
                    foregroundFragment.popToMaster();
                    RemoteDeviceFragment remoteDeviceFragment = foregroundFragment.getRemoteFragment();
                    if (remoteDeviceFragment != null) {
                        remoteDeviceFragment.updateRemoteFocus("");
                        remoteDeviceFragment.triggerFirmwareUpgrade();
                    }
               }
            } else {
                popToFragment("FgmtDevTab");
            }
        }
        else if(key.equals("id_change_cam_wifi_status")) {
        	currentLib = LibType.Lib_Camera;
            // The recorded action is "id_change_wifi", not the event key; "id_clearselection"
            // restores that same name when "id_chlat_camera" is set.
            MainActivity.setCurrentAction("id_change_wifi");
            waitingWifiChange = true;
            getDataManager().putData("id_chlat_camera", data);
            if (LiteUtils.isLargeScreen(getApplicationContext())) {
                MasterDetailExFragment foregroundFragment = (MasterDetailExFragment) findFragment("FgmtMasterDetailEx");
                if (foregroundFragment != null) {
                    foregroundFragment.popToMaster();
                    RemoteDeviceFragment remoteDeviceFragment = foregroundFragment.getRemoteFragment();
                    if (remoteDeviceFragment != null) {
                        remoteDeviceFragment.updateRemoteFocus("");
                        remoteDeviceFragment.triggerWifiChange();
                    }
                }
            } else {
                popToFragment("FgmtDevTab");
            }
        }
        else if(key.equals("id_clearselection")) {

            // Restores the pending action in a fixed priority: bind, firmware upgrade, Wi-Fi
            // change, device update, then the remaining case. Only the first flag that is set is
            // consumed, so two pending operations take two clear-selection events. Example: with
            // waitingBindDevice and waitingWifiChange both true, the first event sets
            // "id_binddevice" and clears only waitingBindDevice; the next sets "id_change_wifi".
            if (waitingBindDevice) {
                MainActivity.setCurrentAction("id_binddevice");
                waitingBindDevice = false;
            }
            else if(waitingFirmwareUpgrade) {
                // The firmware flag is cleared even when no device id was stored, and the action
                // then stays "id_clearselection".
                if (getDataManager().getData("id_upfw_mydlinkid") != null) {
                    MainActivity.setCurrentAction("id_firmwareupgrade");
                }
                waitingFirmwareUpgrade = false;
            }
            else if(waitingWifiChange) {
                if (getDataManager().getData("id_chlat_camera") != null) {
                    MainActivity.setCurrentAction("id_change_wifi");
                }
                waitingWifiChange = false;
            }
            else if(waitingUpdateDevice) {
                MainActivity.setCurrentAction("id_updatedevice_clearselection");
                waitingUpdateDevice = false;
            }
            else {
                // The password flag does not end this branch: the focus reset below still runs on
                // large screens.
                if (waitingChangePassword) {
                    MainActivity.setCurrentAction("id_change_camera_password");
                    waitingChangePassword = false;
                }

                // Large screens only. With data null the focus is cleared; with data a device id,
                // it acts only when that id equals the selected id ignoring case, restarting the
                // app if the master-detail fragment is gone and otherwise clearing the focus. A
                // non-matching id does nothing.
                if (LiteUtils.isLargeScreen(getApplicationContext())) {
                    String deviceId = FeatureFlags.getSelectedDeviceId();
                    if (data != null) {
        				if (deviceId.equalsIgnoreCase((String)data)) {
                            MasterDetailExFragment foregroundFragment = (MasterDetailExFragment) findFragment("FgmtMasterDetailEx");
                            if (foregroundFragment == null) {
                            	AppManager.restartApp(this);
                            } else {
                                updateClearSelection("");
                            }
                        }
                    }
                    else {
                        updateClearSelection("");
                    }
                }
            }
        }
        else if(key.equals("id_updatedevice_clearselection")) {
            // waitingUpdateDevice stays true on large screens even though the refresh runs at
            // once, so the next "id_clearselection" sets "id_updatedevice_clearselection" as the
            // action again.
            currentLib = LibType.Lib_Camera;
            MainActivity.setCurrentAction("id_updatedevice_clearselection");
            waitingUpdateDevice = true;
            if (LiteUtils.isLargeScreen(getApplicationContext())) {
                // The selected device id is cleared before the refresh, so the master lists reload
                // with no selection.
                FeatureFlags.setSelectedDeviceId("");
                MasterDetailExFragment foregroundFragment = (MasterDetailExFragment) findFragment("FgmtMasterDetailEx");
                if (foregroundFragment != null)
                    foregroundFragment.popToMaster();

                refreshDeviceList();

                currentLib = LibType.Lib_None;
                MainActivity.setCurrentAction("");
            } else {
                popToFragment("FgmtDevTab");
            }
        }
        else if(key.equals("id_changeselection")) {
            // Only the plus variant on a large screen moves the focus to the given device id, and
            // a null id is ignored; every case ends with the state reset. The unboxing relies on
            // onCreate always storing "id_IsPlusApp".
            if ((Boolean)getDataManager().getData("id_IsPlusApp") == true) {
                if (LiteUtils.isLargeScreen(getApplicationContext())) {
                    // get mydlink id
                    String mydlinkId = (String) data;
                    if (mydlinkId != null)
                        updateClearSelection(mydlinkId);
                }
            }
            currentLib = LibType.Lib_None;
            MainActivity.setCurrentAction("");
        }
        else if(key.equals("id_run_notification")) {
            // On large screens the notification list opens in the detail pane only when the
            // master-detail fragment exists; on other screens it is pushed as a full fragment.
            if (LiteUtils.isLargeScreen(getApplicationContext())) {
                MasterDetailExFragment foregroundFragment = (MasterDetailExFragment) findFragment("FgmtMasterDetailEx");
                if (foregroundFragment != null)
                    foregroundFragment.showDetailWithBackStack(new NotificationFragment(), "Notification");
            } else {
                pushFragment(new NotificationFragment(), "Notification");
            }
            currentLib = LibType.Lib_None;
            MainActivity.setCurrentAction("");
        }
        else if(key.equals("id_change_camera_password")) {
        	currentLib = LibType.Lib_Camera;
            MainActivity.setCurrentAction("id_change_camera_password");
            waitingChangePassword = true;
            // On large screens the remote focus is cleared, the lists refreshed and the state
            // reset, but waitingChangePassword stays true for the next clear-selection event.
            if (LiteUtils.isLargeScreen(getApplicationContext())) {
                MasterDetailExFragment foregroundFragment = (MasterDetailExFragment) findFragment("FgmtMasterDetailEx");
                if (foregroundFragment != null) {
                    foregroundFragment.popToMaster();
                    RemoteDeviceFragment remoteDeviceFragment = foregroundFragment.getRemoteFragment();
                    if (remoteDeviceFragment != null)
                        remoteDeviceFragment.updateRemoteFocus("");

                    refreshDeviceList();

                    currentLib = LibType.Lib_None;
                    MainActivity.setCurrentAction("");
                }
            } else {
                popToFragment("FgmtDevTab");
            }
        }
        else if(key.equals("CNVR_NextToMotionPage") || key.equals("CNVR_NextToSoundPage") ||
                key.equals("CNVR_NextToTemperaturePage")) {
            // The three trigger-page keys share one handler, and data must be a TriggerRequest.
            handleCnvrPage(key, data);
        }
    }

    /**
     * Builds the camera model from the request's device info and stores it as "id_camera_data" for
     * the pushed page, then registers the request's client in the ApiFactory singleton under that
     * camera's MAC address. The final else covers "CNVR_NextToTemperaturePage", the only other key
     * handleEvent sends here.
     */
    private void handleCnvrPage(final String key, Object data) {
        // the camera's own setting page, as the camera menu opens it, on the client the trigger page connected
        TriggerRequest request = (TriggerRequest) data;
        AppState camera = DeviceFragmentUtils.buildDeviceData(this, getDataManager(), request.info);
        getDataManager().putData("id_camera_data", camera);
        ApiFactory.getInstance().put(camera.getDevice().getMacAddress(), request.client);
        if (key.equals("CNVR_NextToMotionPage"))
            pushFragment(new MotionDetectionFragment(), "CamMotionDetection");
        else if (key.equals("CNVR_NextToSoundPage"))
            pushFragment(new SoundDetectionFragment(), "CamSoundDetection");
        else
            pushFragment(new TempDetectionFragment(), "CamTempDetection");
    }

    /**
     * Shows or hides the detail pane of the master-detail fragment; on other screens, or when that
     * fragment is not found, both keys do nothing, and any other key is ignored.
     */
    @Override
    public void handleMasterView(String key, Object data) {
        if(key.equals("id_hide_masterview")) {
            if (LiteUtils.isLargeScreen(this)) {
                MasterDetailExFragment fragment = (MasterDetailExFragment) findFragment("FgmtMasterDetailEx");
                if (fragment != null)
                    fragment.setDetailVisible(false);
            }
        }
        else if(key.equals("id_show_masterview")) {
            if (LiteUtils.isLargeScreen(this)) {
                MasterDetailExFragment fragment = (MasterDetailExFragment) findFragment("FgmtMasterDetailEx");
                if (fragment != null) {
                    fragment.setDetailVisible(true);
                }
            }
        }
    }

    /**
     * Large screens only; on a phone the call does nothing. The remote list refreshes only while
     * online, and the local list resets only while LiteUtils.getPendingSync is true. Any
     * exception, including a ClassCastException from the stored flags, is logged and swallowed.
     */
    private void refreshDeviceList() {
        try {
            String remoteChanged = (String) getDataManager().getData("changed_device_name_remote");
            String localChanged = (String) getDataManager().getData("changed_device_name_local");
            if(LiteUtils.isLargeScreen(this)) {
                MasterDetailExFragment fragment = (MasterDetailExFragment) findFragment("FgmtMasterDetailEx");
                if (fragment != null) {
                    RemoteDeviceFragment remoteFragment = fragment.getRemoteFragment();
                    if (remoteFragment != null && LiteUtils.getOnline()) {
                        // A "1" flag means a remote device name was changed: the flag goes back to
                        // "0", progress is shown, and the refresh is posted 15000 ms (15 seconds)
                        // later on the main thread using the fragment captured now. Any other
                        // value refreshes at once.
                        if (remoteChanged != null && remoteChanged.equals("1")) {
                            getDataManager().putData("changed_device_name_remote", "0");
                            remoteFragment.showProgress();
                            final RemoteDeviceFragment backupRemoteFragment = remoteFragment;
                            new Handler().postDelayed(
                                    new Runnable() {
                                        public void run() {
                                            backupRemoteFragment.refreshDeviceList();
                                        }
                                    }, 15000);
                        } else
                            remoteFragment.refreshDeviceList();
                    }

                    LocalDeviceFragment localFragment = fragment.getLocalFragment();
                    if (localFragment != null && LiteUtils.getPendingSync()) {
                        // The local flag is set back to "0", but the list is reset whenever this
                        // branch runs, whatever the flag held.
                        if (localChanged != null && localChanged.equals("1")) {
                            getDataManager().putData("changed_device_name_local", "0");
                        }
                        localFragment.resetDeviceList();
                    }
                }

            }
        } catch(Exception e) {
            Logger.error("MainActivity",
                    "tabletRefreshDevList",
                    "tabletRefreshDevList exception");
            e.printStackTrace();
        }
    }

    /**
     * Moves the selection highlight on large screens: the remote list while online, the local list
     * while pending sync is set. The clear-selection branches pass the empty string. Exceptions
     * are logged and swallowed.
     */
    private void updateClearSelection(String mydlinkId) {
        try {
            if (LiteUtils.isLargeScreen(this)) {
                MasterDetailExFragment fragment = (MasterDetailExFragment) findFragment("FgmtMasterDetailEx");
                if (fragment != null) {
                    RemoteDeviceFragment remoteFragment = fragment.getRemoteFragment();
                    if (remoteFragment != null && LiteUtils.getOnline())
                        remoteFragment.updateRemoteFocus(mydlinkId);

                    LocalDeviceFragment localFragment = fragment.getLocalFragment();
                    if (localFragment != null && LiteUtils.getPendingSync())
                        localFragment.updateFocusAdapter(mydlinkId);
                }

            }
        } catch(Exception e) {
            Logger.error("MainActivity",
                    "tabletUpdateAdapterForClearSelection",
                    "tabletUpdateAdapterForClearSelection exception");
            e.printStackTrace();
        }
    }

    /**
     * Carries one push through the handler: the message text and the device id from the "num"
     * extra, kept in the field named number.
     */
    class PushPayload {
        public String message;
        public String number;

        public PushPayload(String msg, String mydlinkId) {
            message = msg;
            number = mydlinkId;
        }
    }

    /**
     * Chooses the dialog for a push. A push whose device is found with 6 in its capability list
     * sets isMotion, and gets the live view dialog only when "notification_in_list" is true and
     * the app is online or pending sync. Every other push, including one with a null or empty id,
     * gets the plain dialog.
     */
    class NotificationHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 1 is the what value MpnReceiver sets on each message it sends.
            if (msg.what == 1) {
                PushPayload payload = (PushPayload) msg.obj;
                boolean isMotion = false;
                if (payload.number != null && !payload.number.isEmpty()) {
                    DeviceInfo2 devInfo =
                            LiteUtils.getDeviceInfoByMydlinkId(getDataManager(), payload.number);
                    if (devInfo != null) {
                        if (devInfo.getCapabilities().contains(6))
                            isMotion = true;
                    }
                }
                if (isMotion) {
                    boolean isListOpen;
                    SharedPreferences pref = getSharedPreferences("mydlink_fcm",
                            Context.MODE_PRIVATE);
                    if (pref != null)
                        isListOpen = pref.getBoolean("notification_in_list", false);
                    else
                        isListOpen = false;
                    if (isListOpen && (LiteUtils.getPendingSync() || LiteUtils.getOnline())) {
                        DeviceInfo2 camInfo =
                                LiteUtils.getDeviceInfoByMydlinkId(getDataManager(), payload.number);
                        String showMsg;
                        // When the device also lists capability 9, a reminder string is appended
                        // after two CRLF line breaks.
                        if (camInfo.getCapabilities().contains(9))
                            showMsg = payload.message + "\r\n\r\n" +
                                    getString(R.string.push_notification_recording_reminding);
                        else
                            showMsg = payload.message;
                        showLiveViewNotification(showMsg, payload.number);
                    } else
                        showPushNotification(payload.message);

                } else
                    showPushNotification(payload.message);
            }
        }
    };

    /**
     * Static accessors for the shared state, so other classes can read or set it without an
     * activity reference.
     */
    public static LibType getCurrentLib() {
        return currentLib;
    }

    public static void setCurrentLib(LibType lib) {
        currentLib = lib;
    }

    public static String getCurrentAction() {
        return currentAction;
    }

    public static void setCurrentAction(String action) {
        currentAction = action;
    }

    /**
     * Shows the push as a one-button dialog, then plays the sound if enabled. The default app name
     * in the title, in either capitalization, is swapped for the variant's name: the plus and baby
     * packages replace the lowercase form unconditionally after their if, the third package only
     * in its else branch. Example: a title holding the lowercase name under the baby package gets
     * R.string.baby_appname in its place.
     */
    public void showPushNotification(String message) {

        String msg = message;
        String title = getString(R.string.push_notification_wireframe_title);
        String strName = this.getPackageName();
        if (strName.compareToIgnoreCase("com.drarano.mydlinkplus") == 0) {
            if (title.contains("mydlink Lite")) {
                title = title.replace("mydlink Lite", "mydlink+");
            }
            else if (title.contains("mydlink lite")) {

            }
            title = title.replace("mydlink lite", "mydlink+");
        }
        else if (strName.compareToIgnoreCase("com.mobilcom.mydlink") == 0) {
            if (title.contains("mydlink Lite")) {
                title = title.replace("mydlink Lite", getString(R.string.mobilcom_appname));
            }
            else if (title.contains("mydlink lite")) {
                title = title.replace("mydlink lite", getString(R.string.mobilcom_appname));
            }
        }
        else if (strName.compareToIgnoreCase("com.drarano.mydlinkbaby") == 0) {
            if (title.contains("mydlink Lite")) {
                title = title.replace("mydlink Lite", getString(R.string.baby_appname));
            }
            else if (title.contains("mydlink lite")) {
            }
            title = title.replace("mydlink lite", getString(R.string.baby_appname));
        }
        // The earlier dialog is dismissed even when the preference below then suppresses the new
        // one.
        if (dialog != null) {
            dialog.dismiss();
        }
        SharedPreferences pref = getSharedPreferences("mydlink_fcm",
                Context.MODE_PRIVATE);

        boolean isOn = true;
        //顯示對話框
        if (pref != null ) {
            // Defaults to false when the key is missing, so nothing is shown or sounded until
            // "notification_show" is stored as true.
            isOn = pref.getBoolean("notification_show", false);
        }
        if (isOn) {
            dialog = createOneButtonDialog(getString(R.string.ok),
                    title,
                    msg,
                    new CustomDialog.ViewEventListener() {
                        @Override
                        public void onViewClick(View arg0) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onItemClick2(AdapterView<?> arg0, View arg1, int arg2, long arg3) {}

                        @Override
                        public void onCheckedChange(CompoundButton arg0, boolean arg1) {}
                    },
                    false);
            dialog.show();

            playNotificationSound();
        }
    }

    /**
     * Same title rewriting as showPushNotification, but with a second button that opens live view
     * for deviceId; here the old dialog is dismissed only when the new one will be shown.
     */
    public void showLiveViewNotification(String message, final String deviceId) {

        String msg = message;
        String title = getString(R.string.push_notification_wireframe_title);
        String strName = this.getPackageName();
        if (strName.compareToIgnoreCase("com.drarano.mydlinkplus") == 0) {
            if (title.contains("mydlink Lite")) {
                title = title.replace("mydlink Lite", "mydlink+");
            }
            else if (title.contains("mydlink lite")) {

            }
            title = title.replace("mydlink lite", "mydlink+");
        }
        else if (strName.compareToIgnoreCase("com.mobilcom.mydlink") == 0) {
            if (title.contains("mydlink Lite")) {
                title = title.replace("mydlink Lite", getString(R.string.mobilcom_appname));
            }
            else if (title.contains("mydlink lite")) {
                title = title.replace("mydlink lite", getString(R.string.mobilcom_appname));
            }
        }
        else if (strName.compareToIgnoreCase("com.drarano.mydlinkbaby") == 0) {
            if (title.contains("mydlink Lite")) {
                title = title.replace("mydlink Lite", getString(R.string.baby_appname));
            }
            else if (title.contains("mydlink lite")) {
            }
            title = title.replace("mydlink lite", getString(R.string.baby_appname));
        }

        SharedPreferences pref = getSharedPreferences("mydlink_fcm",
                Context.MODE_PRIVATE);

        boolean isOn = true;
        //顯示對話框
        if (pref != null ) {
            isOn = pref.getBoolean("notification_show", false);
        }
        if (isOn) {
            if (dialog != null)
                dialog.dismiss();
            dialog = createTwoButtonDialog(getString(R.string.ok),
                    getString(R.string.Live_view),
                    title,
                    msg,
                    new CustomDialog.ViewEventListener() {
                        @Override
                        public void onViewClick(View arg0) {
                            // Only the buttonR view opens live view; the device info is looked up
                            // and the camera model built at click time. On large screens it opens
                            // in the detail pane when the master-detail fragment exists; otherwise
                            // it is pushed as a fragment.
                            if (arg0.getId() == R.id.buttonR) {
                                DeviceInfo2 devInfo = LiteUtils.getDeviceInfoByMydlinkId(getDataManager(), deviceId);
                                AppState targetCamera = DeviceFragmentUtils.buildDeviceData(MainActivity.this, getDataManager(), devInfo);

                                if(LiteUtils.isLargeScreen(MainActivity.this)) {
                                    MasterDetailExFragment foregroundFragment = (MasterDetailExFragment) findFragment("FgmtMasterDetailEx");
                                    if (foregroundFragment != null) {
                                        foregroundFragment.popToMaster();
                                        foregroundFragment.showDetailWithBackStack(new CamLiveviewFragment(targetCamera), "CamLiveview");
                                    }
                                } else {
                                    CamLiveviewFragment fragment = new CamLiveviewFragment(targetCamera);
                                    pushFragment(fragment, "CamLiveview");
                                }
                            }
                            // Every click, on either button, closes the dialog.
                            dialog.dismiss();
                        }

                        @Override
                        public void onItemClick2(AdapterView<?> arg0, View arg1, int arg2, long arg3) {}

                        @Override
                        public void onCheckedChange(CompoundButton arg0, boolean arg1) {}
                    },
                    false);
            dialog.show();

            playNotificationSound();
        }
    }

    /**
     * Shown regardless of the notification preferences and with no sound; any earlier dialog is
     * dismissed first.
     */
    public void showMaintenanceDialog() {

        String title =
                getString(R.string.title_under_maintenance);
        String message =
                getString(R.string.msg_under_maintenance);

        if (dialog != null) {
            dialog.dismiss();
        }

        dialog = createOneButtonDialog(getString(R.string.ok),
                title,
                message,
                new CustomDialog.ViewEventListener() {
                    @Override
                    public void onViewClick(View arg0) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onItemClick2(AdapterView<?> arg0, View arg1, int arg2, long arg3) {}

                    @Override
                    public void onCheckedChange(CompoundButton arg0, boolean arg1) {}
                },
                false);
        dialog.show();

    }

    /**
     * Plays the default notification ringtone when "openSound" is true in the push preferences,
     * and a missing key means silence. Any failure, such as getRingtone returning null, is logged
     * with its message.
     */
    public void playNotificationSound() {
        SharedPreferences pref = getSharedPreferences(
                "mydlink_fcm", Context.MODE_PRIVATE);
        Boolean openSound = pref.getBoolean("openSound", false);

        if (openSound) {
            try {
                Uri notification = RingtoneManager
                        .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(
                        getApplicationContext(), notification);
                r.play();
            } catch (Exception e) {
                Logger.error("MainActivity", "MyDlgCtl.playNotification", e.getMessage());
            }
        }
    }

    /**
     * Wraps each broadcast in a what-1 message carrying a PushPayload and passes it to the
     * handler, but only for mpnAction and only while "id_isSetupFlow" is false; pushes that arrive
     * during a setup flow are dropped, not queued.
     */
    public class MpnReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String mydlinkID = intent.getStringExtra("num");
            String message = intent.getStringExtra("msg");
            Message msg = new Message();
            msg.what = 1;
            msg.obj = new PushPayload(message, mydlinkID);
            if (action.equals(mpnAction)) {
                // The unboxing needs "id_isSetupFlow" to be present, which onCreate ensures by
                // storing false.
                boolean bSetupFlow = (boolean) getDataManager().getData("id_isSetupFlow");
                Logger.debug("MainActivity","MPNReceiver","bSetupFlow=" + bSetupFlow);
                if (bSetupFlow == false) {
                    handler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Marks a refresh as pending and registers the push receiver while visible; on API 33 and
     * later it is registered as not exported, so other apps cannot send to it.
     */
    @Override
    protected void onStart() {

        super.onStart();
        LiteUtils.setPendingRefresh(true);

        IntentFilter filter = new IntentFilter();
        filter.addAction(mpnAction);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mpnReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mpnReceiver, filter);
        }
    }

    /**
     * Undoes onStart: clears the pending refresh flag and unregisters the receiver, so each start
     * has one matching unregister.
     */
    @Override
    protected void onStop() {
        super.onStop();
        LiteUtils.setPendingRefresh(false);
        unregisterReceiver(mpnReceiver);
    }

    /**
     * Releases the three service bindings and deletes the playback cache before the base class
     * tears the activity down.
     */
    @Override
    protected void onDestroy() {
        unbindGetEventService();
        unbindFwService();

        unbindLatService();

        clearPlaybackCache();

        super.onDestroy();
    }

    /**
     * Removes the playback directory one level deep: each entry directly inside is deleted, then
     * the directory itself. A null path skips the work, and exceptions are logged.
     */
    protected void clearPlaybackCache() {
        String playbackDir = AppUtils.getPlaybackDir(this);
        if (playbackDir != null) {
            try {
                File tmpDir = new File(playbackDir);
                if (tmpDir.exists() && tmpDir.isDirectory()) {
                    String[] childFileList = tmpDir.list();
                    for (int i = 0; i < childFileList.length; i++) {
                        File childFile = new File(tmpDir, childFileList[i]);
                        if (childFile.exists())
                            childFile.delete();
                    }
                    // File.delete removes only an empty directory, so this succeeds only when
                    // every entry above was deleted.
                    tmpDir.delete();
                }
            } catch (Exception e) {
                Logger.error("MainActivity",
                        "clearPlaybackTemp",
                        "clearPlaybackTemp exception");
                e.printStackTrace();
            }
        }
    }

    // Bind Events
    Messenger messenger = null;
    /**
     * Requests the bind with BIND_AUTO_CREATE, which starts the service if needed; the connection
     * arrives later in getEventConn.
     */
    void bindGetEventService() {
        bindService(new Intent(this, GetEventService.class), getEventConn,
	            Context.BIND_AUTO_CREATE);
        eventServiceBound = true;
    }

    void unbindGetEventService() {
        if (eventServiceBound) {
            unbindService(getEventConn);
            eventServiceBound = false;
        }
    }

    // FW Service
    void bindFwService() {
        // A bind failure is logged rather than thrown, leaving fwService null; fwBound is set only
        // when the connection arrives.
        try {
            bindService(new Intent(this, FWService.class), fwConn,
                    Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Logger.error("MainActivity",
                    "doBindFWService",
                    "doBindFWService exception");
            e.printStackTrace();
        }
    }

    void unbindFwService() {
        try {
            // Unbinds only after a delivered connection, and clears the flag so a second call does
            // nothing.
            if (fwBound) {
                unbindService(fwConn);
                fwBound = false;
            }
        } catch (Exception e) {
            Logger.error("MainActivity", "doUnbindFWService", "doUnbindFWService exception");
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as the firmware service, with latConn receiving the binder.
     */
    void bindLatService() {
        try {
            bindService(new Intent(this, LATService.class), latConn, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Logger.error("MainActivity", "doBindLATService", "doBindLATService exception");
            e.printStackTrace();
        }
    }

    void unbindLatService() {
        try {
            if (latBound) {
                unbindService(latConn);
                latBound = false;
            }
        } catch (Exception e) {
            Logger.error("MainActivity", "doUnbindLATService", "doUnbindLATService exception");
            e.printStackTrace();
        }
    }

    /**
     * Publishes one Messenger for the event service under two keys, "id_gemessenger" and
     * "id_service_messenger"; a disconnect clears the field.
     */
    private ServiceConnection getEventConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            messenger = new Messenger(service);
            getDataManager().putData("id_gemessenger", messenger);
            getDataManager().putData("id_service_messenger", messenger);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            messenger = null;
        }
    };

    /**
     * Casts the binder to FWServiceBinder to reach the service object directly. On a fresh start
     * (savedState null) it reruns initControllers and then startFwSetup; after a recreation those
     * steps are skipped.
     */
    private ServiceConnection fwConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            FWService.FWServiceBinder binder = (FWService.FWServiceBinder) service;
            fwService = binder.getService();
            fwBound = true;

            Logger.info("MainActivity",
                    "ServiceConnection",
                    "mIsBound=" + true);

            if (savedState == null) {
                initControllers();
                startFwSetup();
            }
        }

        // Clearing both fields makes later triggerFw or registerFwListener calls fail into their
        // catch blocks.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            fwService = null;
            fwBound = false;
        }
    };

    /**
     * Mirrors fwConn for the LAT service, ending in startLatSetup on a fresh start.
     */
    private ServiceConnection latConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LATService.LATServiceBinder binder = (LATService.LATServiceBinder) service;
            latService = binder.getService();
            latBound = true;

            if (savedState == null) {
                initControllers();
                startLatSetup();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            latService = null;
            latBound = false;
        }
    };

    /**
     * Queues a device for firmware upgrade in FWService; before the service connects fwService is
     * null, and the resulting NullPointerException is logged and swallowed.
     */
    @Override
    public void triggerFw(int FwUpType, Object Device) {
        try {
            fwService.addUpgradeDevice(FwUpType, Device);
        } catch (Exception e) {
            Logger.error("MainActivity", "TriggerFW", "TriggerFW exception");
            e.printStackTrace();
        }
    }

    /**
     * Sets the service callback; any failure, including a service that has not connected, is
     * logged and the app is restarted through AppManager.
     */
    @Override
    public void registerFwListener(ActivityBarOptions listener) {
        try {
            fwService.setCallback(listener);
        } catch(Exception e) {
            Logger.error("MainActivity",
                    "RegFW_CheckerListener",
                    "RegFW_CheckerListener exception");
            AppManager.restartApp(this);
            e.printStackTrace();
        }
    }

    /**
     * Clears the service callback; failures are only logged, with no restart.
     */
    @Override
    public void unregisterFwListener() {
        try {
            fwService.clearCallback();
        } catch(Exception e) {
            Logger.error("MainActivity",
                    "UnRegFW_CheckerListener",
                    "UnRegFW_CheckerListener exception");
            e.printStackTrace();
        }
    }

    /**
     * Queues an event in LATService; failures, including a service that has not connected, are
     * logged and swallowed.
     */
    @Override
    public void triggerLat(int EventId, Object EventPara) {
        try {
            latService.addLatDevice(EventId, EventPara);
        } catch (Exception e) {
            Logger.error("MainActivity", "TriggerLAT", "TriggerLAT exception");
            e.printStackTrace();
        }
    }

    /**
     * Like registerFwListener: a failure to set the LAT callback restarts the app.
     */
    @Override
    public void registerLatListener(ActivityCallback listener) {
        try {
            latService.setCallback(listener);
        } catch (Exception e) {
            Logger.error("MainActivity", "RegLAT_CheckerListener",
                    "RegLAT_CheckerListener exception");
            AppManager.restartApp(this);
            e.printStackTrace();
        }
    }
}
