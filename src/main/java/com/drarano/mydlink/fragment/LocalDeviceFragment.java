/*
 * Lists the cameras that a local-network discovery scan finds, and turns a tap on a row into a
 * live view, a password check, the add-camera wizard or a join screen. DcpController reports
 * devices through onDeviceFound and onScanComplete. The results are kept in the shared data store
 * under "id_dcp_dev_list", and buildDeviceItems turns them into adapter rows, folding in account
 * data and the firmware-upgrade and Wi-Fi-change tracking lists. onResume reads MainActivity's
 * current lib and action to choose between a rescan, a rebuild from stored results, or an account
 * device-list fetch (request 1007, then 1008). Progress listeners rebuild rows and post alerts
 * through a Handler, and onPause stops the scan and cancels the pending request.
 */
package com.drarano.mydlink.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.drarano.framework.util.analytics.AnalyticsTracker;
import com.drarano.framework.log.Logger;
import com.drarano.framework.wifi.WifiUtils;
import com.drarano.framework.http.ImageGetter;
import com.drarano.framework.dcp.DcpController;
import com.drarano.framework.dcp.DcpDevice;
import com.drarano.framework.nusp.model.StreamInfo;
import com.drarano.framework.nusp.model.StreamSettings;
import com.drarano.framework.nusp.model.CameraModels.DeviceKind;
import com.drarano.framework.openapi.DeviceInfo;
import com.drarano.framework.openapi.EventListener;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.cloud.openapi.model.DeviceInfo2;
import com.drarano.framework.cloud.openapi.model.DeviceListEntry;
import com.drarano.framework.cloud.openapi.model.DeviceEntry;
import com.drarano.framework.cloud.openapi.model.UpgradeStatus;
import com.drarano.framework.openapi.OpenApiUtils.ApiResult;
import com.drarano.framework.ui.BaseListFragment;
import com.drarano.framework.ui.DataManager;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.framework.ui.BaseFragment.BottomBarConfig;
import com.drarano.framework.ui.BaseFragment.BottomBarMode;
import com.drarano.framework.ui.control.ItemEventListener;
import com.drarano.framework.ui.control.ItemInfo;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.DialogCallback;
import com.drarano.framework.ui.dialog.LoadingDialogs;
import com.drarano.mydlink.adapter.DeviceListAdapter;
import com.drarano.mydlink.adapter.ListItemData;
import com.drarano.mydlink.fcm.FcmManager;
import com.drarano.mydlink.fragment.account.MenuFragment;
import com.drarano.mydlink.lite20.Defines;
import com.drarano.mydlink.lite20.FeatureFlags;
import com.drarano.mydlink.lite20.LiteUtils;
import com.drarano.mydlink.lite20.LocalPasswordStore;
import com.drarano.mydlink.lite20.MainActivity;
import com.drarano.mydlink.lite20.config.DeviceDetectResult;
import com.drarano.mydlink.lite20.config.LiteConfig;
import com.drarano.mydlink.litewizard.QrcodeReminderFragment;
import com.drarano.mydlink.litewizard.SelectDeviceModelFragment;
import com.drarano.mydlink.litewizard.SetupLogger;
import com.drarano.mydlink.litewizard.WizardData;
import com.drarano.mydlink.litewizard.WizardFlow;
import com.drarano.mydlink.model.AppState;
import com.drarano.mydlink.model.ViewState;
import com.drarano.mydlinkbaby.R;

import java.util.ArrayList;
import java.util.List;

// 显示局域网摄像机列表
public class LocalDeviceFragment extends BaseListFragment implements DcpController.DiscoveryCallback, EventListener, DialogHost.ActivityResultListener, LoadingDialogs.TimeoutListener {
   private final String TAG;
   /**
    * Account API helper read from the data store under "id_openapi_ctrl" in onResume and
    * openLiveView; onPause detaches this fragment from it as an event listener.
    */
   private OpenApiHelper openApiControl;
   /**
    * Starts with no rows and no scan results, not scanning, and an empty selected MAC; rows appear
    * only once a scan or a stored list is passed through buildDeviceItems.
    */
   public LocalDeviceFragment()
   {
       this.TAG = "FgmtLocalDevice";
       this.listItems = null;
       this.dcpDevices = null;
       this.scanning = false;
       this.selectedMac = "";
       this.skipNextResume = false;
       this.pendingIds = new ArrayList();
   }
   
   /**
    * Extra object attached to every adapter row. buildDeviceItems fills it with the discovered
    * device, the row status, the account detail when found and a wizard config; the add-camera row
    * gets a bare one whose type is ADDNEW_DEVICE and whose dcpDevice stays null.
    */
   protected static class DeviceItem {
      DcpDevice dcpDevice = null;
      Defines.DeviceStatus status;
      /**
       * Account-side info for the device; set only for registered devices signed in to the account
       * whose info lookup succeeds, and read by checkSignedDevice for the password.
       */
      DeviceInfo2 deviceDetail;
      Defines.DeviceType type;
      WizardData.WizardConfig wizardInfo;
      /**
       * Position in the scan list handed to buildDeviceItems; it can differ from the adapter
       * position because filtered and skipped devices leave gaps, and -1 marks a row with no scan
       * entry.
       */
      int listIndex;
      
      public DeviceItem() {
         this.wizardInfo = new WizardData.WizardConfig();
         this.listIndex = -1;
         this.type = Defines.DeviceType.UNKNOWN_DEVICE;
         this.status = Defines.DeviceStatus.UNKNOWN_STATUS;
         this.deviceDetail = null;
      }
   }
   
   /**
    * Row showing the scanning text, added to the list container; the container is visible while a
    * scan runs and hidden by hideListContainer.
    */
   private View scanningView;
   /**
    * Setup logger built in initViews; if building it throws, the field keeps its previous value,
    * so the add-camera path checks it for null.
    */
   SetupLogger setupWizard;
   
   /**
    * Loading dialog with a 120000 ms (two minute) timeout that reports to onTimeout. showLoading
    * opens it only when isCancelable() is false and hideLoading closes it only when true, so that
    * flag serves as the open state and repeated calls do nothing extra.
    */
   private DialogCallback loadingDialog;
   /**
    * Error dialogs built once in initViews and reused; each OK button first clears the
    * large-screen highlight through updateFocusAdapter("") and then cancels the dialog.
    */
   private CustomDialog offlineDialog;
   private CustomDialog passwordFailedDialog;
   private CustomDialog connectFailDialog;
   private CustomDialog passwordDialog;
   private CustomDialog timeoutDialog;
   
   /**
    * Holds the scanning row; onRightBarClick treats it being shown as a scan still in progress and
    * ignores the refresh.
    */
   private android.view.ViewGroup  listContainer;
   
   /**
    * Rows currently given to the adapter. DeviceClickListener indexes it by adapter position, so
    * every rebuild assigns it and passes the same list to deviceAdapter.setItems.
    */
   private ArrayList<Object> listItems;
   /**
    * Latest result of dcpControl.getDevices(); onScanComplete stores it as "id_dcp_dev_list", and
    * a camera tap stores it again when it is non-empty.
    */
   private List<DcpDevice> dcpDevices;
   /**
    * True from startDcpScan until the scan completes or is stopped by stopDcpScan, onPause or
    * onOkClick; onScanComplete does nothing while it is false.
    */
   private boolean scanning;
   private DeviceListAdapter deviceAdapter;
   private DcpController dcpControl;
   
   /**
    * Set by onActivityResult for request code 49374; the next onResume clears it and returns
    * early, skipping the scan stop, listener registration and list rebuild.
    */
   boolean skipNextResume;
   private List<String> pendingIds;
   /**
    * Model table from LiteConfig, used by buildDeviceItems to pick a row image URL for the screen
    * density.
    */
   private ArrayList<LiteConfig.DeviceInfo> mydlinkDevices;
   
   /**
    * Registered in onResume through registerLatListener; resolves entries of channelDevices.
    */
   private WifiChangeListener wifiListener;
   /**
    * Registered in onResume and unregistered in onPause; resolves entries of upgradingDevices.
    */
   private FirmwareProgressListener firmwareListener;
   /**
    * Created on the thread that runs initViews, so listener callbacks post AlertInfo messages here
    * and their dialogs are built on that thread.
    */
   private UiHandler uiHandler;
   /**
    * Previous account data loaded from the file "id_old_user_data"; NotifyClearTask hands it to a
    * separate API helper for the push check.
    */
   private DeviceInfo oldUserData;
   /**
    * Created at most once per fragment instance, since nothing resets it to null.
    */
   private NotifyClearTask notifyTask;
   
   private android.view.View rootView;
   /**
    * The API request whose reply onEvent accepts; replies carrying a different task are dropped,
    * and onPause cancels it.
    */
   private AsyncTask<?, ?, ?> pendingTask;
   /**
    * Firmware upgrades in progress, reloaded from "id_upfw_devs" by each buildDeviceItems call and
    * written back by FirmwareProgressListener after each change.
    */
   private List<StreamSettings> upgradingDevices;
   /**
    * Wi-Fi changes in progress, reloaded from "id_chlat_devs" by each buildDeviceItems call and
    * edited by WifiChangeListener.
    */
   private List<StreamInfo> channelDevices;
   /**
    * Colon-free MAC of the last registered-but-not-signed-in device tapped; the password dialog
    * records the confirmed flag under this key.
    */
   private String selectedMac;
   /**
    * Set in onPause and cleared in onResume; the delayed task in checkWifiAndScan skips the scan
    * while it is true.
    */
   private boolean paused;
   /**
    * Kept so the refresh icon can be swapped later and the bar reapplied.
    */
   private BarConfig actionBarConfig;
   
   @Override
   public void onActivityResult(int requestCode, int responseCode, android.content.Intent data)
   {
     // Only request code 49374 is acted on; the response code and data are ignored, and the flag
     // affects only the next onResume.
     if (requestCode == 49374) {
       this.skipNextResume = true;
     }
   }
   
   @Override
   public View onCreateView(android.view.LayoutInflater paramLayoutInflater, android.view.ViewGroup paramViewGroup, Bundle paramBundle) {
       // The base class builds the view; initViews must follow because it uses getListContainer
       // and the attached activity.
       this.rootView = super.onCreateView(paramLayoutInflater, paramViewGroup, paramBundle);
       
       initViews();
       
       return this.rootView;
   }
   
   /**
    * Registers with the host activity (removed again in onDestroyView), adds the scanning row,
    * picks up the scan controller, creates the listeners once, builds the reusable dialogs and
    * sends an analytics event for users with no saved account and no login.
    */
   private void initViews() {
       // The host activity must implement DialogHost; otherwise this cast throws.
       DialogHost dhost = (DialogHost) getActivity();
       
       dhost.addListener(this);
       
       mydlinkDevices = LiteConfig.getDevices();
       listContainer = getListContainer();        
       
       LayoutInflater layoutInflater = getActivity().getLayoutInflater();
       scanningView = layoutInflater.inflate(R.layout.item_scanning_device, null);
       TextView deviceScanningLabel = (android.widget.TextView) scanningView.findViewById(R.id.scanning_locallist_text);
       deviceScanningLabel.setText(R.string.local_scanning_cameras);
    listContainer.addView(scanningView);
       
       
       // May be null if the store holds no controller; later methods check it, and startDcpScan
       // reads the store again.
       dcpControl = (DcpController) getData("id_dcp_ctrl");

    
       // The handler and listeners survive view recreation because they are created only when
       // missing.
       if (uiHandler == null) {
           uiHandler = new UiHandler();
       }
       
       if (firmwareListener == null) {
           firmwareListener = new FirmwareProgressListener();
       }
       
       if (wifiListener == null) {
           wifiListener = new WifiChangeListener();
       }
       
       // A failure here is logged and swallowed so the list still appears without setup logging.
       try {
            setupWizard = SetupLogger.getInstance(getActivity(), (OpenApiHelper) getData("id_openapi_ctrl"), LiteUtils.getLogDirectory(getActivity()));
            setupWizard.init(getActivity(), (OpenApiHelper) getData("id_openapi_ctrl"), LiteUtils.getLogDirectory(getActivity()));
        }
        catch (Exception e2) {
            e2.printStackTrace();
            Logger.error("FgmtLocalDevice", "onCreateView", "new SetupLoggingMech Exception!!");
        }
       
       // 120000 ms; if hideLoading has not closed it by then, onTimeout shows timeoutDialog.
       loadingDialog = ((DialogHost) getActivity()).createLoadingDialog(getString(R.string.login_loading), 120000, this);
       
       // Shown when a refresh or a tap finds no Wi-Fi connection.
       offlineDialog = dhost.createOneButtonDialog(getString(R.string.alert_button_ok), getString(R.string.wifi_disconnect_title),
               getString(R.string.wifi_disconnect_content), new CustomDialog.ViewEventListener() {
                   @Override
                   public void onItemClick2(AdapterView<?> parent, View view, int position, long rowId) {
                   }

                   @Override
                   public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
                   }

                   @Override
                   public void onViewClick(View v) {
                       if (v.getId() == R.id.buttonDone) {
                           updateFocusAdapter("");
                           offlineDialog.cancel();
                       }
                   }

       }, false);
       
       passwordFailedDialog = ((DialogHost) getActivity()).createOneButtonDialog(getString(R.string.alert_button_ok),
                   getString(R.string.local_device_password_failed_title), getString(R.string.local_device_password_failed_content), new CustomDialog.ViewEventListener() {
                   @Override
                   public void onItemClick2(AdapterView<?> parent, View view, int position, long rowId) {
                   }

                   @Override
                   public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
                   }

                   @Override
                   public void onViewClick(View v) {
                       if (v.getId() == R.id.buttonDone) {
                           updateFocusAdapter("");
                           passwordFailedDialog.cancel();
                       }
                   }
               }, false);

       connectFailDialog = ((DialogHost) getActivity()).createOneButtonDialog(getString(R.string.alert_button_ok),
                   getString(R.string.warning), getString(R.string.fail_to_connect_camera), new CustomDialog.ViewEventListener() {
                   @Override
                   public void onItemClick2(AdapterView<?> parent, View view, int position, long rowId) {
                   }

                   @Override
                   public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
                   }

                   @Override
                   public void onViewClick(View v) {
                       if (v.getId() == R.id.buttonDone) {
                           updateFocusAdapter("");
                           connectFailDialog.cancel();
                       }
                   }
               }, false);
       
       // The left button abandons the attempt; the right button saves the remember choice and
       // checks the entered password with a bind request.
       passwordDialog = LiteUtils.showDevicePasswordDialog(getActivity(), getString(R.string.alert_button_cancel), getString(R.string.doneSet), getString(R.string.enter_device_password), new CustomDialog.ViewEventListener() {
                   @Override
                   public void onItemClick2(AdapterView<?> parent, View view, int position, long rowId) {
                   }

                   @Override
                   public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
                   }

                   @Override
                   public void onViewClick(View v) {
                       // Both views are read before cancel so the entered text and the remember
                       // choice are captured.
                       EditText editText = (EditText) passwordDialog.findViewById(R.id.input_device_password);
                       CheckBox checkBox = (CheckBox) passwordDialog.findViewById(R.id.rememberPassword);
                       
                       final String password = editText.getText().toString();
                    passwordDialog.cancel();
                    // Cancel: close the loading dialog, stop scanning and clear the highlight.
                    if (v.getId() == R.id.buttonL)
                    {
                        hideLoading();
                        stopDcpScan();
                        updateFocusAdapter("");
                    }
                    else if (v.getId() == R.id.buttonR)
                    {
                        // Submission needs a scan controller, whose current device supplies the
                        // MAC under which a remembered password is stored.
                        if ((dcpControl != null) && (password != null))
                        {
                            if (LiteUtils.isLargeScreen(getActivity())) {
                                clearDetailBackStack();
                            }
                            // checkUnsignedDevice closes the loading dialog before prompting, so
                            // it is reopened here for the bind request.
                            if ((loadingDialog != null) && (!loadingDialog.isCancelable())) {
                                loadingDialog.onOpen();
                            }
                            // Checked: the password is saved and the confirmed flag set false, so
                            // the next prompt starts checked. Unchecked: nothing is saved and the
                            // flag is set true, so the next prompt starts unchecked. Either way
                            // the typed password is tried now.
                            if (checkBox.isChecked())
                            {
                                LocalPasswordStore.setPasswordConfirmed(getActivity(), selectedMac, false);
                                LocalPasswordStore.setLocalPassword(getActivity(), dcpControl.getDevice().getMac(), password);
                            }
                            else
                            {
                                LocalPasswordStore.setPasswordConfirmed(getActivity(), selectedMac, true);
                            }
                            verifyUnsignedPassword(password);
                        }
                    }
                   }
               });
       
       
       // Shown by onTimeout when the loading dialog expires.
       timeoutDialog = ((DialogHost) getActivity()).createOneButtonDialog(getString(R.string.alert_button_ok),
                   getString(R.string.TimeOut), getString(R.string.TimeOut), new CustomDialog.ViewEventListener() {
                   @Override
                   public void onItemClick2(AdapterView<?> parent, View view, int position, long rowId) {
                   }

                   @Override
                   public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
                   }

                   @Override
                   public void onViewClick(View v) {
                       if (v.getId() == R.id.buttonDone) {
                           updateFocusAdapter("");
                           timeoutDialog.cancel();
                       }
                   }
               }, false);
       
       
            getDataManager();
            String savedEmail = DataManager.loadAccount(getActivity());
            // no saved account and not logged in
            if (((savedEmail == null || savedEmail.equals("")) ? true : false) && !FeatureFlags.isLoggedIn()) {
                // Sent only when there is no saved account email (null or empty) and FeatureFlags
                // reports no login.
                AnalyticsTracker.getInstance(getActivity()).sendEvent("Local_Mode", "Unsigned_Local_Users", "Unsigned_Local_Users", 1L);
            }
       
   }
   
   /**
    * The adapter starts with no items; rows arrive later through setItems, and every row event
    * goes to DeviceClickListener.
    */
   @Override
   protected ListAdapter createAdapter() {
       deviceAdapter = new DeviceListAdapter(getActivity(), null);
       deviceAdapter.setMultiSelect(true);
       deviceAdapter.setSelectable(false);
       deviceAdapter.setOnItemEventListener(new DeviceClickListener());
       return deviceAdapter;
   }
   
   /**
    * Drops the stored scan results so refreshDevices finds none and starts a new scan.
    */
   public void resetDeviceList() {
       setData("id_dcp_dev_list", null);
       refreshDevices();
   }
   
   /**
    * Shows stored scan results without scanning; with nothing stored it falls back to
    * refreshDevices. Any exception is printed and swallowed, leaving the current rows.
    */
   public void updateDeviceList() {
       try {
           List<DcpDevice> list = (List<DcpDevice>) this.getData("id_dcp_dev_list");
           if (list == null) {
               refreshDevices();
           }
           else {
               listItems = buildDeviceItems(list); 
               deviceAdapter.setItems(listItems);
               // The scanning row is hidden because these rows come from a finished scan.
               hideListContainer();
           }
       }
       catch (Exception e) {
           e.printStackTrace();
           return;
       }
   }

   /**
    * Menu on the left, refresh on the right; the config is kept so setRefreshFocused and
    * setRefreshNormal can swap the refresh icon.
    */
   @Override
   protected BarConfig createBarConfig() {
       BarConfig barConfig = new BarConfig();
       barConfig.title = this.getResources().getString(R.string.local_cameras);
       barConfig.titleColor = this.getResources().getColor(R.color.actionbar_text_color);
       barConfig.backgroundColor = this.getResources().getColor(R.color.actionbar_background_color);
       barConfig.leftImageRes = R.drawable.devicelist_app_menu_button_normal;
       barConfig.rightImageRes = R.drawable.devicelist_refresh_button_normal;
       
       this.actionBarConfig = barConfig;
       return barConfig;
   }
   
   /**
    * Marks the refresh button while scanning; large screens keep the bar unchanged, and nothing
    * happens before createBarConfig has run.
    */
   private void setRefreshFocused(){
       if (!LiteUtils.isLargeScreen(getActivity())) {
       if (actionBarConfig != null)
       {
           actionBarConfig.rightImageRes = R.drawable.devicelist_refresh_button_focus;
           applyBarConfig(actionBarConfig);
       }
       }
   }

   /**
    * Restores the normal refresh icon, with the same large-screen and null conditions as
    * setRefreshFocused.
    */
   private void setRefreshNormal(){
       if (!LiteUtils.isLargeScreen(getActivity())) {
       if (actionBarConfig != null)
       {
           actionBarConfig.rightImageRes = R.drawable.devicelist_refresh_button_normal;
           applyBarConfig(actionBarConfig);
       }
       }
   }
   /**
    * Opens the menu with "MenuEntry" set to "TabLocal". Large screens clear the highlight, slide
    * the menu in and tell the listener "key_changeToMenuList"; small screens push it without
    * animation.
    */
   @Override
   protected void onLeftBarClick(){
       
       Bundle bundle = new Bundle();
       bundle.putString("MenuEntry", "TabLocal"); // tell MenuFragment about which entry is clicked
       Fragment fragment = new MenuFragment();
       fragment.setArguments(bundle);
       
       if (LiteUtils.isLargeScreen(getActivity())) {
           updateFocusAdapter("");
           pushFragmentAnimated(fragment, "MenuList", R.anim.slide_left_in, R.anim.slide_left_out, R.anim.slide_right_in, R.anim.slide_right_out);
           
           if(listener!=null){
               listener.onFragmentData(this, "key_changeToMenuList");
           }
       } else {
           pushFragment(fragment, "MenuList");
       }
       
   }
   /**
    * Refresh runs only when no scan is flagged and the scanning row is hidden. It empties the
    * stored list, shows the scanning row with only the add-camera row, then starts a Wi-Fi check
    * and scan after 100 ms.
    */
   @Override
   protected void onRightBarClick(){
       // refresh only when no scan is running and the scanning row is hidden
       if (!scanning && !listContainer.isShown()) {
           clearDcpList();
           resetListAdapter();
           checkWifiAndScan();
       }
   }

   /**
    * Posts after 100 ms on a Handler bound to the calling thread's looper. If the fragment has
    * been paused by then nothing happens; without Wi-Fi the scanning row is hidden and the offline
    * dialog shown instead of scanning.
    */
   private void checkWifiAndScan(){
       new Handler().postDelayed(new Runnable() {
           @Override
           public void run() {
               if (!paused) {
               Logger.debug("FgmtLocalDevice","checkWifiAndScanDCP","checkWifiAndScanDCP");
               if (WifiUtils.isWifiConnected(getActivity())) {
                   startDcpScan();
               } else {
                   hideListContainer();
                   offlineDialog.show();
               }
               }
           }
       }, 100);
   }
   
   /**
    * Empties the stored list in place instead of removing it, so refreshDevices later sees size 0
    * and rescans.
    */
   private void clearDcpList(){
       Logger.debug("FgmtLocalDevice","clearDcpDeviceList","clearDcpDeviceList");
       List<DcpDevice> dcpDevList = (List<DcpDevice>) getData("id_dcp_dev_list");
       if (dcpDevList != null) {
           if (dcpDevList.size() > 0) {
               dcpDevList.clear();
           }
       }
   }
    
   /**
    * Makes the scanning row visible and replaces the rows with just the add-camera row, which
    * buildDeviceItems(null) yields.
    */
   private void resetListAdapter(){
       if (!listContainer.isShown()) {
           listContainer.setVisibility(View.VISIBLE);
       }
       // only the "add camera" row remains
       listItems = buildDeviceItems(null);
       deviceAdapter.setItems(listItems);
   }
   
   /**
    * Any running scan is stopped and its client reset before a new one starts. The controller is
    * read from the store again; if none is there, nothing starts and scanning stays false. The
    * firmware and latency tracking data are refreshed first, so rows built during the scan show
    * current progress.
    */
   private void startDcpScan() {
       Logger.debug("FgmtLocalDevice","doScanDCP","doScanDCP");
       if (dcpControl != null) {
           dcpControl.stopScan();
           dcpControl.resetClient();
       }
       
       
       Object dcpObj = getData("id_dcp_ctrl");
       if ((dcpObj instanceof DcpController)) {
           DeviceFragmentUtils.updateFirmwareProgress(this, getDataManager());
           DeviceFragmentUtils.updateLatencyProgress(this, getDataManager());
           dcpControl = (DcpController) dcpObj;
           dcpControl.startScan(this);
           scanning = true;
           setRefreshFocused();
       }
   }
   
   /**
    * The scanning row is hidden even without a controller; exceptions are logged and swallowed.
    */
   private void stopDcpScan() {
       try {
           if (dcpControl != null)
           {
               Logger.debug("FgmtLocalDevice","doStopScan","doStopScan");
               dcpControl.stopScan();
               dcpControl.resetClient();
               scanning = false;
               setRefreshNormal();
           }
           hideListContainer();
       }
       catch (Exception e)
       {
           Logger.error("FgmtLocalDevice","doStopScan","doStopScan exception");
           e.printStackTrace();
       }
   }
   
   private void hideListContainer(){
       if(listContainer!=null){
           listContainer.setVisibility(View.GONE);
       }
   }
   
   /**
    * Asks the listener to clear the detail pane stack; callers do this on large screens before a
    * new flow starts.
    */
   private void clearDetailBackStack(){
       if(listener!=null){
           listener.onFragmentData(this, "key_clearDetailBackStack");
       }
   }
   
   /**
    * With no stored password for the device's MAC, the loading dialog is closed and the user is
    * prompted; with one, the bind is tried at once. The confirmed flag only sets the prompt's
    * remember checkbox.
    */
   private void checkUnsignedDevice(DeviceItem dItem) {
       try {
           boolean pswConfirmed = LocalPasswordStore.isPasswordConfirmed(getActivity(), dItem.dcpDevice.getMac());
           String localPw = LocalPasswordStore.getLocalPassword(getActivity(), dItem.dcpDevice.getMac());
           if (TextUtils.isEmpty(localPw)) {
               hideLoading();
               showPasswordDialog(pswConfirmed);
           } else {
               verifyUnsignedPassword(localPw);
           }
       } catch (Exception e) {
           // Exceptions are only logged; no dialog is shown.
           Logger.error("FgmtLocalDevice","checkDevPwAndPlayLocalVideo_UnsignDev","checkDevPwAndPlayLocalVideo_UnsignDev Exception");
       }
   }

   /**
    * The target is the device the click handler set on the DcpController singleton, captured
    * before the request so every callback refers to it. Success stops scanning and opens the live
    * view, unless the device is registered but reports an empty device name, in which case its
    * info is fetched first. Failure clears the stored password and shows the password-failed
    * dialog; onAlreadyBound clears it and shows the connect-fail dialog.
    */
   private void verifyUnsignedPassword(String localPw) {
       final DcpDevice backupDevice = DcpController.getInstance(getActivity()).getDevice();
       DcpController.getInstance(getActivity()).sendBindRequest(localPw, new DcpController.ConnectCallback() {
           @Override
           public void onSuccess() {
               Logger.debug("FgmtLocalDevice","checkPasswordAndGetMydlinkNO_UnsignDev","onPasswordCorrect");
               stopDcpScan();
               if (backupDevice != null) {
                   String mydlinkNo = backupDevice.getDeviceName();
                   if ((backupDevice.isRegistered()) && ((mydlinkNo == null) || (mydlinkNo.length() == 0))) {
                       // registered but the mydlink number is still unknown
                       DcpController.getInstance(getActivity()).sendMydlinkInfoRequest(new MydlinkInfoListener());
                       // Returning here leaves the loading dialog open; MydlinkInfoListener closes
                       // it.
                       return;
                   }
                   // Unregistered devices, except the one model compared by name here, take the
                   // unsigned path; registered devices and that model take the signed path. Both
                   // end in openLiveView and hideLoading.
                   if ((!backupDevice.isRegistered()) && (!backupDevice.getProductName().equals("DCS-940L"))) {
                       if (!backupDevice.isRegistered()) {
                           openLiveViewUnsigned();
                       }
                   } else {
                       openLiveViewSigned();
                   }
               } else {
                   Logger.error("FgmtLocalDevice","checkPasswordAndGetMydlinkNO_UnsignDev","onPasswordCorrect, dcp device is null");
               }
               hideLoading();
           }

           @Override
           public void onFailure() {
               Logger.debug("FgmtLocalDevice","checkPasswordAndGetMydlinkNO_UnsignDev","onPasswordWrong");
               hideLoading();
               stopDcpScan();
               LocalPasswordStore.clearLocalPassword(getActivity(), backupDevice.getMac());
               // Dialogs are shown only while the fragment is resumed, so a late reply does not
               // appear over another screen.
               if (isResumed()) {
                   passwordFailedDialog.show();
               }
           }

           @Override
           public void onAlreadyBound() {
               Logger.debug("FgmtLocalDevice","checkPasswordAndGetMydlinkNO_UnsignDev","onCheckPasswordTimeout");
               hideLoading();
               stopDcpScan();
               LocalPasswordStore.clearLocalPassword(getActivity(), backupDevice.getMac());
               if (isResumed()) {
                   connectFailDialog.show();
               }
           }

        // On onNoName the live view opens without stopping the scan or touching the stored
        // password.
        @Override
        public void onNoName() {
            openLiveView();
            hideLoading();
        }});
   }
    
   /**
    * Second step for registered devices that reported no name. onStart, logged as a timeout, and
    * onFailure both close loading, stop scanning and show the connect-fail dialog when resumed;
    * onSuccess opens the live view.
    */
   private class MydlinkInfoListener implements DcpController.MydlinkInfoCallback {
       public MydlinkInfoListener() {
       }

       @Override
       public void onStart() {
           Logger.debug("FgmtLocalDevice","GetMydlinkInfoLisener","onAccessMydlinkInfoTimeout");
           hideLoading();
           stopDcpScan();
           if (isResumed()) {
               connectFailDialog.show();
           }
       }

       @Override
       public void onFailure() {
           Logger.debug("FgmtLocalDevice","GetMydlinkInfoLisener","onAccessMydlinkInfoError");
           hideLoading();
           stopDcpScan();
           if (isResumed()) {
               connectFailDialog.show();
           }
       }

       @Override
       public void onSuccess() {
           openLiveViewSigned();
       }
   }

   /**
    * Uses the password from the account info attached to the row. deviceDetail is set only when
    * the account lookup succeeded; when it is null the exception is logged and no bind is sent.
    */
   private void checkSignedDevice(DeviceItem dItem) {
       try {
           verifySignedPassword(dItem.deviceDetail.getPassword());
       } catch (Exception e) {
           Logger.error("FgmtLocalDevice","checkDevPwAndPlayLocalVideo_SignDev","checkPasswordAndGetMydlinkNO_SignDev Exception");
       }
   }

   /**
    * Every outcome except a null device on success ends in the live view; failure and
    * onAlreadyBound also clear any stored local password for the device's MAC first.
    */
   private void verifySignedPassword(String localPw) {
       final DcpDevice backupDevice = DcpController.getInstance(getActivity()).getDevice();
       DcpController.getInstance(getActivity()).sendBindRequest(localPw, new DcpController.ConnectCallback() {
           @Override
           public void onSuccess() {
               Logger.debug("FgmtLocalDevice","checkPasswordAndGetMydlinkNO_SignDev","onPasswordCorrect");
               hideLoading();
               stopDcpScan();
               if (backupDevice != null) {
                   openLiveViewSigned();
               } else {
                   Logger.error("FgmtLocalDevice","checkPasswordAndGetMydlinkNO_SignDev","onPasswordCorrect, dcp device is null");
               }
           }

           @Override
           public void onFailure() {
               Logger.debug("FgmtLocalDevice","checkPasswordAndGetMydlinkNO_SignDev","onPasswordWrong");
               hideLoading();
               stopDcpScan();
               LocalPasswordStore.clearLocalPassword(getActivity(), backupDevice.getMac());
               openLiveViewSigned();
           }

           @Override
           public void onAlreadyBound() {
               Logger.debug("FgmtLocalDevice","checkPasswordAndGetMydlinkNO_SignDev","onCheckPasswordTimeout");
               hideLoading();
               stopDcpScan();
               LocalPasswordStore.clearLocalPassword(getActivity(), backupDevice.getMac());
               openLiveViewSigned();
           }

           @Override
           public void onNoName() {
                openLiveView();
                hideLoading();
            }});
   }
    
    /**
     * Signed and unsigned paths end the same way: open the live view, then close loading.
     */
    private void openLiveViewSigned() {
        openLiveView();
        hideLoading();
    }

    private void openLiveViewUnsigned() {
        openLiveView();
        hideLoading();
    }

    
    /**
     * Requires a scan controller with a current device. The device is converted and classified,
     * and an unknown kind stops here. Otherwise an AppState is filled and published through
     * FeatureFlags.setAppState, and the live view is shown: large screens signal "key_showCamView"
     * to the listener, small screens push a new CamLiveviewFragment that is also registered in
     * FeatureFlags.
     */
    public void openLiveView() {
        if (dcpControl == null) {
            return;
        }
        DcpDevice dcpDevice = dcpControl.getDevice();
        if (dcpDevice != null) {
            ViewState device = DeviceFragmentUtils.classifyDevice(convertToAdvDevice(dcpDevice));
            if (device.getDeviceKind() == DeviceKind.UNKNOWN_DEVICE) {
                return;
            }else{
            
            AppState appState = new AppState();
            appState.setNightModeOn(((Boolean) getData("id_IsPlusApp")).booleanValue());
            appState.setNightModeOn(LiteUtils.isLargeScreen(getActivity()));
            appState.setSelectedIndex(getActivity().getResources().getColor(R.color.actionbar_background_color));
            appState.setAccentColor(getActivity().getResources().getColor(R.color.actionbar_text_color));
            appState.setEdition(AppState.Edition.LITE);
            appState.setDevice(device);
            appState.setPlayer(null);
            appState.setItems(DeviceFragmentUtils.createEmptyList(getActivity(), device));
            // Read from the store again so the live view uses the current API client.
            openApiControl =  (OpenApiHelper) getDataManager().getData("id_openapi_ctrl");
            appState.setClient(openApiControl);
            // Snapshots of a local camera go to the local picture folder.
            appState.setSnapshotDir(LiteUtils.getPictureFolder(true));
            FeatureFlags.setAppState(appState);

            if (LiteUtils.isLargeScreen(getActivity())) {
                if(listener!=null){
                    listener.onFragmentData(this, "key_showCamView");
                }
            }  else {
                CamLiveviewFragment fgmt = new CamLiveviewFragment(appState);
                FeatureFlags.setLiveviewFragment(fgmt);
                pushFragment(fgmt, "CamLiveview");
            }
            }
        }
    }
    
   /**
    * Builds the live-view model from a discovered device. The MAC loses its colons and is
    * upper-cased, so "b0:c5:54:1a:2b:3c" becomes "B0C5541A2B3C". A password on the device is used
    * directly; otherwise the account device list is matched by that normalized MAC, its mydlinkNo
    * is matched in the device info list, and that entry supplies the password, display name and
    * feature flags.
    */
   private ViewState convertToAdvDevice(DcpDevice dcpDevice) {
       ViewState device = new ViewState();
       
       device.setMacAddress(dcpDevice.getMac().replace(":", "").toUpperCase());
       device.setModelName(dcpDevice.getProductName());
       device.setSessionId(dcpDevice.getSessionId());
       if (!TextUtils.isEmpty(dcpDevice.getDeviceName())) {
           device.setPort(Integer.valueOf(dcpDevice.getDeviceName()).intValue());
           device.setPort(Integer.valueOf(dcpDevice.getDeviceName()).intValue());
       }
       device.setFirmwareVersion(dcpDevice.getDeviceName());
       if (TextUtils.isEmpty(dcpDevice.getPassword())) {
           // take the password from the account's device info
           List<DeviceListEntry> deviceList = (ArrayList<DeviceListEntry>) getData("id_getDeviceList");
           if (deviceList != null && deviceList.size() != 0) {
               DeviceListEntry matched = null;
               for (DeviceListEntry item : deviceList) {
                   if (dcpDevice.getMac().replace(":", "").toUpperCase().equals(item.getMac().replace(":", "").toUpperCase())) {
                       matched = item;
                       break;
                   }
               }
               // If the number is not found in the info list, the password stays empty and the
               // model info is left as is; only the log below notes it.
               if (matched != null) {
                   String mydlinkNo = matched.getMydlinkNo();
                   List<DeviceInfo2> infoList = (ArrayList<DeviceInfo2>) getData("id_getDeviceInfo");
                   if (infoList != null && infoList.size() != 0) {
                       for (DeviceInfo2 info : infoList) {
                           if (mydlinkNo.equals(info.getMydlinkNo())) {
                               device.setPassword(info.getPassword());
                               // The password is also written back to the discovered device, so a
                               // later conversion of the same object skips the lookup.
                               dcpDevice.setPassword(info.getPassword());
                               device.name = DeviceFragmentUtils.resolveDisplayName(info.getModelName(),device.name);
                               device.setModelInfo(DeviceFragmentUtils.applyFeatureFlags(info.getFeatures(), device.getModelInfo()));
                               break;
                           }
                       }
                   } else {
                       // With no info list, the device's options serve as its model info.
                       device.setModelInfo(device.getOptions());
                   }
               }
           } else {
               device.setModelInfo(device.getOptions());
           }
       } else {
           device.setPassword(dcpDevice.getPassword());
           device.setModelInfo(device.getOptions());
       }
 
       // A missing password is only logged; the model is still returned and the live view still
       // opened.
       if (TextUtils.isEmpty(device.getPassword())) {
           Logger.error("FgmtLocalDevice","convertToAdvDevice","no password!");
       }
       device.setSerialNumber(dcpDevice.getSerialNumber());
       // Both HTTP and RTSP ports come from the device's HTTP port, and Integer.valueOf throws on
       // non-numeric text; "8080" gives 8080 for both. When empty, the system properties
       // "camera.http.port" and "camera.https.port" are read, defaulting to 80 and 443.
       if(!TextUtils.isEmpty(dcpDevice.getHttpPort())){
           device.setHttpPort(Integer.valueOf(dcpDevice.getHttpPort()).intValue());
           device .setRtspPort(Integer.valueOf(dcpDevice.getHttpPort()).intValue());
       }else{
           device.setHttpPort(Integer.getInteger("camera.http.port", 80));
           device.setRtspPort(Integer.getInteger("camera.http.port", 80));
       }
       if(!TextUtils.isEmpty(dcpDevice.getHttpsPort())){
           device.setHttpsPort(Integer.valueOf(dcpDevice.getHttpsPort()).intValue());
       }else{
           device.setHttpsPort(Integer.getInteger("camera.https.port", 443));
       }
       device.setAccessToken(dcpDevice.getAccessToken());
       // The live view reaches a local camera directly at the address DCP found it on.
       device.setHost(dcpDevice.getIpAddress());
       
       device.setSsid(dcpDevice.getSsid());
       // Registered, primary and local are set regardless of what the scan reported.
       device.setRegistered(Boolean.valueOf(true));
       device.setPrimary(true);
       device.setLocal(true);
       return device;
   }
   
    /**
     * Does nothing when already showing. The input is cleared each time, and the remember box
     * starts checked unless the user last submitted without remembering (confirmed flag true).
     */
    private void showPasswordDialog(boolean pswConfirmed) {
        if (passwordDialog != null) {
            if (passwordDialog.isShowing()) {
                return;
            }
            
            ((EditText) passwordDialog.findViewById(R.id.input_device_password)).setText("");
            
            
            CheckBox checkBox = (CheckBox) passwordDialog.findViewById(R.id.rememberPassword);
            if (pswConfirmed) {
                checkBox.setChecked(false);
            } else {
                checkBox.setChecked(true);
            }

                passwordDialog.show();
        }
    }

   /**
    * Each discovery rebuilds every row from the controller's full list. On an exception the scan
    * is stopped; the scanning row and icon are reset only while pending sync is on, which onResume
    * sets and onPause clears.
    */
   @Override
  public void onDeviceFound() {
     try
     {
        dcpDevices = dcpControl.getDevices();
        this.listItems = buildDeviceItems(this.dcpDevices); 
        deviceAdapter.setItems(this.listItems);
        Logger.debug(TAG,"onAddDCPDevices","onAddDCPDevices");
     }
     catch (Exception localException)
     {
        if (dcpControl != null) {
               dcpControl.stopScan();
               dcpControl.resetClient();
               scanning = false;
               
               if (LiteUtils.getPendingSync()) {
                hideListContainer();
               setRefreshNormal();
               }
           }
           Logger.error(TAG, "onAddDCPDevices", "onAddDCPDevices Exception");
           localException.printStackTrace();
     }
  }
  
  
   /**
    * Ignored unless a scan is flagged; on large screens it is also ignored while the fragment is
    * not visible, which leaves scanning true. The results, or an empty list when none arrived, are
    * stored as "id_dcp_dev_list", so refreshDevices later rescans only while that list is empty.
    */
   @Override
   public void onScanComplete() {
       try {
           if (scanning) {
               if (LiteUtils.isLargeScreen(this.getActivity())) {
                   if (!this.isVisible()) {
                       return;
                   }
               }
               Logger.debug("FgmtLocalDevice","onScanFinish","onScanFinish");
               DeviceFragmentUtils.updateFirmwareProgress(this, getDataManager());
               DeviceFragmentUtils.updateLatencyProgress(this, getDataManager());
               if (dcpDevices == null) {
                   dcpDevices = new ArrayList<DcpDevice>();
               }
               setData("id_dcp_dev_list", dcpDevices);
               
               // With no devices, a wizard config without a device is stored and the listener
               // told: "key_dcpScanFinish" on large screens, or a tab target for index 0 with
               // "FragmentNodev" on small ones. Only large screens hide the scanning row here.
               if(dcpDevices.size() == 0){
                   setData("WizardLIBDataDef", DeviceFragmentUtils.createWizardConfig(getActivity(), null, (OpenApiHelper) getData("id_openapi_ctrl"), false));
                   if (listener != null) {
                       if (LiteUtils.isLargeScreen(this.getActivity())) {
                           listener.onFragmentData(this, "key_dcpScanFinish");
                       } else {
                           listener.onFragmentData(this, DevTabFragment.createTabTarget(0, "FragmentNodev"));
                       }
                   }
                   if (LiteUtils.isLargeScreen(this.getActivity())) {
                   hideListContainer();
                   }
               }else if(dcpDevices.size() >0){
                   hideListContainer();
               }
               
               scanning = false;
               setRefreshNormal();
           }
       }catch (Exception localException)
       {
           // Same recovery as in onDeviceFound: stop and reset the scan, and reset the row and
           // icon only while pending sync is on.
           if (dcpControl != null) {
               dcpControl.stopScan();
               dcpControl.resetClient();
               scanning = false;
                
                if (LiteUtils.getPendingSync()) {
                 hideListContainer();
                setRefreshNormal();
                }
            }
            Logger.error(TAG, "onScanFinish", "onScanFinish Exception");
            localException.printStackTrace();
           }
       }


   /**
    * Turns discovered devices into adapter rows, always ending with the add-camera row; a null
    * list gives just that row. Devices are skipped when their model is not in LiteConfig (unless
    * that table is empty) and when they are unregistered yet primary. Registered devices signed in
    * to the account become DEVICE_UPGRADING, DEVICE_WIFICHANGE or DEVICE_SIGNINED; registered ones
    * not signed in become DEVICE_UNSIGNIN; unregistered ones become DEVICE_JOIN.
    */
   private ArrayList<Object> buildDeviceItems(List<DcpDevice> dcpDevices) {
       ArrayList<Object> listItems = new ArrayList<Object>();
       // Both tracking lists are reloaded from the store on each call and kept in fields for the
       // progress listeners.
       upgradingDevices = (ArrayList<StreamSettings>) getData("id_upfw_devs");
       channelDevices = (ArrayList<StreamInfo>) getData("id_chlat_devs");
      if (dcpDevices != null) {
         for (int j = 0; j < dcpDevices.size(); j++) {
            DcpDevice dInfo = dcpDevices.get(j);
            if (dInfo != null) {
                
               // filter models user can't see
               ArrayList<LiteConfig.DeviceInfo> deviceInfos = LiteConfig.getDevices();
               // Models are compared after LiteConfig.normalizeModel, ignoring case; an empty or
               // missing model table lets every device through.
               if(deviceInfos != null && deviceInfos.size() >0){
                   boolean accessible = false;
               for (LiteConfig.DeviceInfo deviceInfo : deviceInfos) {
                   String localModel = LiteConfig.normalizeModel(dInfo.getProductName());
                   if(deviceInfo.model.equalsIgnoreCase(localModel)){
                       accessible = true;
                       break;
                   }
               }
               if(!accessible){
                   continue;   // skip it
               }
               }
               
               // Upgrade and Wi-Fi change entries are matched by MAC with colons removed, ignoring
               // case.
               StreamSettings binding = null;
               if (upgradingDevices != null) {
                   String mac = dInfo.getMac().replace(":","");
                   
                  for (int k = 0; k < upgradingDevices.size(); k++) {
                     // Upgrade Firmware
                     if (upgradingDevices.get(k).getMac().replace(":","").equalsIgnoreCase(mac)) {
                        binding = upgradingDevices.get(k);
                        break;
                     }
                  }
               }
               StreamInfo detail = null;
               if (channelDevices != null) {
                   String mac = dInfo.getMac().replace(":","");
                  for (int k = 0; k < channelDevices.size(); k++) {
                     // Change Wifi
                     StreamInfo chlItem = channelDevices.get(k);
                     if (chlItem.getMac().replace(":","").equalsIgnoreCase(mac)) {
                        detail = chlItem;
                        break;
                     }
                  }
               }
               DeviceItem item = new DeviceItem();         
               ListItemData data = new ListItemData();
               
               String mac = dInfo.getMac().replace(":","").toLowerCase();
               // The custom photo path is "<cache dir>/<lower-case colon-free MAC>.png", for
               // example "aabbccddeeff.png"; it is set without checking that the file exists.
               String dirPath = ImageGetter.getInstance(getActivity()).getCacheDirectory(getActivity());
               if (dirPath != null)
               {
                   String localPath = dirPath + "/" + mac + ".png";
                   data.setImageFilePath(localPath);
                   Logger.debug(TAG, "getLocalListAdapter", "custom photo path="+localPath);
               }
               
               try
               {
                   // Here the product name is matched directly, ignoring case, without
                   // normalizeModel. Density picks the image: 160 or less uses mdpi, up to 240
                   // hdpi, above 240 xhdpi, so 320 dpi selects xhdpi; the thresholds must be
                   // tested in ascending order.
                   if (mydlinkDevices != null) {
                       for (LiteConfig.DeviceInfo aItem : mydlinkDevices) {
                           if (aItem.model.equalsIgnoreCase(dInfo.getProductName())) {
                            // be aware of the order
                           int screenDpi = DeviceDetectResult.getInstance().getDensityDpi();
                               if (screenDpi <= 160) { // mdpi
                                   data.setImageUrl(aItem.mdpi);
                               } else if (screenDpi <= 240) { // hdpi
                                   data.setImageUrl(aItem.hdpi);
                               } else if (screenDpi > 240) { // xhdpi
                                   data.setImageUrl(aItem.xhdpi);
                               }
                               break;
                           }
                       }
                   }
               }
               catch (Exception e)
               {
                   Logger.error(TAG, "getLocalListAdapter", "set Left online Bmp Path Exception");
                }

               
               // The default image and product-name detail are set first; the status branches
               // below may replace the detail and add an icon.
               data.setImage(LiteUtils.getDefaultDeviceImage(getActivity(), dInfo.getProductName()));               
               data.setTitle(dInfo.getDeviceName());       
               data.setShowDetail(true);
               data.setDetail(dInfo.getProductName());
               data.setShowPercent(false);
               data.setShowPercent(false);
               data.setShowProgress(false);
               
               // device already signed in Account 
               if (dInfo.isRegistered()) {                  
                   if (LiteUtils.isDcpDeviceSignedInAccount(getDataManager(), dInfo)){
                       String mydlinkNo = LiteUtils.getMydlinkIdByMac(getDataManager(), dInfo.getMac());
                       DeviceInfo2 deviceInfo = LiteUtils.getDeviceInfoByMydlinkId(getDataManager(), mydlinkNo);
                       // ready to upgrade
                       if (binding != null) {
                           // The upgrade stage is kept in the entry's bit-rate field and the
                           // progress in its frame-rate field. LEVEL_1 shows the percent with
                           // "downloading", but a progress of -2, which onUpgradeStatus uses for
                           // missing or unreadable progress, swaps the percent for a progress bar;
                           // LEVEL_4 shows "installing" and LEVEL_2 "upgrading".
                           data.setPercent(binding.getFrameRate());
                           item.status = Defines.DeviceStatus.DEVICE_UPGRADING;
                           if (binding.getBitRate() == StreamSettings.LEVEL_1) {
                               data.setShowPercent(true);
                               data.setDetail(getString(R.string.downloading));
                               if (binding.getFrameRate() == -2) {
                                   data.setShowPercent(false);
                                   data.setShowProgress(true);
                               }
                           } else if (binding.getBitRate() == StreamSettings.LEVEL_4) {
                               data.setShowProgress(true);
                               data.setDetail(getString(R.string.installing));
                           } else if (binding.getBitRate() == StreamSettings.LEVEL_2) {
                               data.setShowProgress(true);
                               data.setDetail(getString(R.string.upgrading));
                           }
                       } else if (detail != null) {
                           // signed, but has a wifi alert icon, user has to resolve it
                           item.status = Defines.DeviceStatus.DEVICE_WIFICHANGE;
                           data.setImageResId(R.drawable.device_upgrade_icon);
                       } else {

                           // set signed icon
                           item.status = Defines.DeviceStatus.DEVICE_SIGNINED;
                           data.setImageResId(R.drawable.online_camera_sign_in);
                       }
                       // Attached even while an upgrade or Wi-Fi change is in progress, so
                       // checkSignedDevice can read the account password.
                       if (deviceInfo != null) {
                           item.deviceDetail = deviceInfo;
                       }
                   } else {
                       item.status = Defines.DeviceStatus.DEVICE_UNSIGNIN;
                       // unsign, so set need to login icon
                       data.setImageResId(R.drawable.online_camera_not_sign_in);
                   }
               } else {
                   // Unregistered primary devices get no row.
                   if (dInfo.isPrimary()) {
                       continue;
                   }
                   item.status = Defines.DeviceStatus.DEVICE_JOIN;
                   // unregistered, so join to mydlink
                   data.setImageResId(R.drawable.join_no_registered_btn);
               }
               
               data.setBackgroundRes(R.drawable.all_listentry_right_normal);
               
               // highlight the selected device on large screens
               if(LiteUtils.isLargeScreen(getActivity())
                       && dInfo.getMac().replace(":", "").equals(FeatureFlags.getLastLocalMac())){
                   // Only large screens highlight, and the colon-free MAC is compared
                   // case-sensitively with FeatureFlags.getLastLocalMac().
                   data.setBackgroundRes(R.drawable.all_listentry_right_pressed);
               }
               ItemInfo aItem = new ItemInfo(1, data);
               // j also counts skipped devices, so it indexes the input list rather than the rows.
               item.listIndex = j;
               
               item.type = LiteUtils.getDeviceType(dInfo.getProductName());
               
               // The wizard fields carry DCP values under other names: hardwareVersion holds the
               // session id, region the password, userName the mydlink number, emailVerified the
               // registered flag, productStage the settings and autoBind whether it has an access token.
               item.wizardInfo.title = dInfo.getDeviceName();
               item.wizardInfo.modelName = dInfo.getProductName();
               item.wizardInfo.deviceId = dInfo.getMac();
               item.wizardInfo.hardwareVersion = dInfo.getSessionId();
               item.wizardInfo.region = dInfo.getPassword();
               item.wizardInfo.userName = dInfo.getDeviceName();          
               item.wizardInfo.emailVerified = dInfo.isRegistered();                       
               // Channel 0 starts the wizard at step 1 and channel 1 at step 3; any other channel
               // leaves the default step.
               if(dInfo.getChannel()==0){
                 item.wizardInfo.step = 1;
               }else if(dInfo.getChannel()==1){
                   item.wizardInfo.step = 3;
               }
               item.wizardInfo.liteType = OpenApiHelper.AppType.LITE_RETAIL;
               item.wizardInfo.productStage = dInfo.getSettings();
               // DeviceClickListener overwrites this with the large-screen flag on every tap.
               item.wizardInfo.autoBind = !TextUtils.isEmpty(dInfo.getAccessToken());
               
               item.dcpDevice = dInfo;
               aItem.setExtra(item);
               listItems.add(aItem);

               Logger.info(TAG, "getLocalListAdapter", "model_name=" + item.wizardInfo.modelName + "device_name=" + item.wizardInfo.title + "mac="
                       + item.wizardInfo.deviceId + "mydlinkno=" + item.wizardInfo.userName);
            }
         }
      }

       // Added last, so the add-camera row is always at the bottom; its extra has no dcpDevice.
       ItemInfo itemInfo = new ItemInfo(1, createAddCameraItem());
       DeviceItem extra = new DeviceItem();
       extra.type = Defines.DeviceType.ADDNEW_DEVICE;
       itemInfo.setExtra(extra);
       listItems.add(itemInfo);
       
       return listItems;
      
   }
   
    /** 
     * this is a 'add camera' icon in lite app
     * @return
     */
    private ListItemData createAddCameraItem() {
        // Image resource id 0 leaves out the status icon that device rows set.
        ListItemData itemData = new ListItemData();
        itemData.setTitle(getResources().getString(R.string.devicelist_add_camera));
        itemData.setImage(BitmapFactory.decodeResource(getResources(), R.drawable.devicelist_add_symbol));
        itemData.setShowDetail(false);
        itemData.setImageResId(0);
        return itemData;
    }        

    /**
     * Writes "notification_in_list" to the private "mydlink_fcm" preferences with a synchronous
     * commit: true on each full resume, false when another fragment is pushed or the view is
     * destroyed.
     */
    private void setNotificationInList(boolean paramBoolean)
    {
      SharedPreferences localSharedPreferences = getActivity().getSharedPreferences("mydlink_fcm", 0);
      if (localSharedPreferences != null) {
        localSharedPreferences.edit().putBoolean("notification_in_list", paramBoolean).commit();
      }
    }
    
    /**
     * Navigation away first marks the list as no longer showing.
     */
    @Override
    public void pushFragmentAnimated(Fragment paramFragment, String paramString, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
    {
      setNotificationInList(false);
      super.pushFragmentAnimated(paramFragment, paramString, paramInt1, paramInt2, paramInt3, paramInt4);
    }
    
    @Override
    public void pushFragment(Fragment paramFragment, String paramString)
    {
      setNotificationInList(false);
      super.pushFragment(paramFragment, paramString);
    }
    
    /**
     * Undoes the listener registration made in initViews.
     */
    @Override
    public void onDestroyView()
    {
      ((DialogHost) getActivity()).removeListener(this);
      setNotificationInList(false);
      super.onDestroyView();
    }
    
    /**
     * Stops what depends on the visible list: pending sync off, API listener removed, the pending
     * request cancelled (interrupting it if running), the scan stopped and the firmware listener
     * unregistered. paused makes a delayed scan posted earlier do nothing.
     */
    @Override
    public void onPause()
    {
      LiteUtils.setPendingSync(false);
      if (this.openApiControl != null) {
        this.openApiControl.removeListener(this);
      }
      if (this.pendingTask != null)
      {
        this.pendingTask.cancel(true);
        this.pendingTask = null;
      }
      this.paused = true;
      if (dcpControl != null) {
          dcpControl.stopScan();
          dcpControl.resetClient();
          
          setRefreshNormal();
      }
      ((DialogHost) getActivity()).unregisterFwListener();
      scanning = false;
      
      super.onPause();
    }
    
    /**
     * Always starts by showing the scanning row with only the add-camera row. With no stored
     * results it rescans. With stored results and "changed_device_name_local" equal to "1" it
     * resets that flag to "0", so only one rescan follows, and rescans. Otherwise the stored
     * results are rendered without scanning. Exceptions are printed and swallowed.
     */
    @SuppressWarnings("unchecked")
    private void refreshDevices(){
         try {
             String tag = (String) getDataManager().getData("changed_device_name_local");
             List<DcpDevice> devices = (List<DcpDevice>) getData("id_dcp_dev_list");
           resetListAdapter();
        if (devices == null || devices.size() == 0) { // not scanned before
            MainActivity.setCurrentLib(Defines.LibType.Lib_None);
                checkWifiAndScan();
       } else {
            if (tag != null && tag.equals("1")) { // name changed
                    setData("changed_device_name_local", "0");
                    MainActivity.setCurrentLib(Defines.LibType.Lib_None);
                    checkWifiAndScan();
            } else {
                if(devices.size()>0){
                    hideListContainer();
                listItems = buildDeviceItems(devices);
                deviceAdapter.setItems(listItems);
                }
            }
        }
        } catch (Exception e) {
            e.printStackTrace();
       }
    }

   /**
    * Unless skipNextResume is set, the fragment closes loading, stops any scan, turns pending sync
    * on and re-registers the firmware and Wi-Fi listeners before deciding what to show. Rows are
    * rebuilt if expired upgrade or Wi-Fi entries were removed. The branch then depends on
    * MainActivity's current lib and action: back from the wizard, back from a camera screen with a
    * named action, or a plain return. super.onResume runs last on both exits.
    */
   @Override
   public void onResume() {

       paused = false;
       boolean flgWizard = false;
    // The setup-flow flag is cleared on every resume, before the early return.
    getDataManager().putData("id_isSetupFlow", Boolean.valueOf(flgWizard));
    if (skipNextResume) {
        skipNextResume = false;
        super.onResume();
        return;
    }
    
    hideLoading();
    stopDcpScan();
    
    LiteUtils.setPendingSync(true);
    registerFwListener(firmwareListener);
    registerLatListener(wifiListener);
    
    // Rebuilds only when stored results, rows and an adapter all exist; otherwise the next scan or
    // render picks up the change.
    if (DeviceFragmentUtils.expireFirmwareUpgrades(getDataManager())) {
        List<DcpDevice> devices = (List<DcpDevice>) getData("id_dcp_dev_list");
        if (devices != null && listItems != null && deviceAdapter != null) {
            listItems = buildDeviceItems(devices);
            deviceAdapter.setItems(listItems);
        }
    }
    if (DeviceFragmentUtils.expireLatencyChecks(getDataManager())) {
        List<DcpDevice> devices = (List<DcpDevice>) getData("id_dcp_dev_list");
        if (devices != null && listItems != null && deviceAdapter != null) {
            listItems = buildDeviceItems(devices);
            deviceAdapter.setItems(listItems);
        }
    }
    setNotificationInList(true);
    if (MainActivity.class != null)
    {
        MainActivity.getCurrentAction();
        // Back from the wizard: the list is reset and, if an API helper and user data with a
        // non-empty device name and a token exist, the account device list is requested with code
        // 1007. When the account differs from the saved old one, the current data is saved and, if
        // the old data's two values were both non-empty, NotifyClearTask starts once. A second
        // later, if the pending index is 0, stored results are dropped and a new scan starts.
        if (MainActivity.getCurrentLib() == Defines.LibType.Lib_Wizard) {
            resetListAdapter();
            openApiControl =  (OpenApiHelper) getDataManager().getData("id_openapi_ctrl");
            DeviceInfo info = DeviceFragmentUtils.loadUserData(getActivity(), getDataManager());
            oldUserData = (DeviceInfo) getDataManager().loadFromFile(getActivity(), "id_old_user_data");
            if ((openApiControl != null) && (info != null) && (!info.getDeviceName().equals("")) && (info.getToken() != null))
            {
              String oldEmail = "";
              String oldPassword = "";
              if (oldUserData == null)
              {
                oldEmail = "";
                oldPassword = "";
              }
              else
              {
                oldEmail = oldUserData.getIpAddress();
                oldPassword = oldUserData.getDeviceName();
              }
              // another account logged in: clear the previous account's notifications
              if (!openApiControl.getAccountInfo().getIpAddress().equalsIgnoreCase(oldEmail))
              {
                getDataManager().saveToFile(getActivity(), "id_old_user_data", info);
                if ((oldEmail != null) && (!oldEmail.equals("")) && (oldPassword != null) && (!oldPassword.equals(""))) {
                  try
                  {
                    if (this.notifyTask == null)
                    {
                      this.notifyTask = new NotifyClearTask();
                      this.notifyTask.execute(new Void[0]);
                    }
                  }
                  catch (Exception e)
                  {
                    Logger.debug("FgmtLocalDevice", "onResume", "clear notify exception");
                    e.printStackTrace();
                  }
                }
              }
              // Listening starts before the request so the 1007 reply reaches onEvent; pendingTask
              // keeps the request for matching.
              openApiControl.addListener(this);
              MainActivity.setCurrentLib(Defines.LibType.Lib_None);
              MainActivity.setCurrentAction("");
              pendingTask = openApiControl.getDeviceList(Integer.valueOf(1007));
            }
            // Runs 1000 ms later; DeviceClickListener sets the pending index to 0 when it starts
            // the wizard and to -1 on other taps.
            new Handler().postDelayed(new Runnable()
            {
              @Override
              public void run()
              {
                FeatureFlags.getPendingIndex();
                if (FeatureFlags.getPendingIndex() == 0)
                {
                     setData("id_dcp_dev_list", null);
                     refreshDevices();
                    MainActivity.setCurrentLib(Defines.LibType.Lib_None);
                    MainActivity.setCurrentAction("");
                }
              }
            }, 1000L);
        }
        else if (MainActivity.getCurrentLib() == Defines.LibType.Lib_Camera)
        {
          // "id_binddevice" re-renders stored results on large screens and pushes
          // JoinToMydlinkFragment on small ones; "id_updatedevice" uses refreshDevices on large
          // screens and updateDeviceList on small ones. Both clear the lib and action so they run
          // once.
          if (MainActivity.getCurrentAction().equals("id_binddevice"))
          {
            if (LiteUtils.isLargeScreen(getActivity())) {
            updateDeviceList();
            } else {
                JoinToMydlinkFragment openGuide = new JoinToMydlinkFragment();
                pushFragment(openGuide,"FgmtJoinToMydlink");
            }
            MainActivity.setCurrentLib(Defines.LibType.Lib_None);
            MainActivity.setCurrentAction("");
          }
          else if (MainActivity.getCurrentAction().equals("id_updatedevice"))
          {
              if (LiteUtils.isLargeScreen(getActivity())) {
                  refreshDevices();
              } else {
                  updateDeviceList();
              }
            MainActivity.setCurrentLib(Defines.LibType.Lib_None);
            MainActivity.setCurrentAction("");
          }
          else if (MainActivity.getCurrentAction().equals("id_firmwareupgrade"))
          {
            // Firmware upgrade and Wi-Fi change keep the lib and action set, so later resumes take
            // this branch again until they are replaced; the Wi-Fi case also rebuilds rows to show
            // the change status.
            MainActivity.setCurrentLib(Defines.LibType.Lib_Camera);
            MainActivity.setCurrentAction("id_firmwareupgrade");
          }
          else if (MainActivity.getCurrentAction().equals("id_change_wifi"))
          {
            MainActivity.setCurrentLib(Defines.LibType.Lib_Camera);
            MainActivity.setCurrentAction("id_change_wifi");
            // refresh device status list
            listItems = buildDeviceItems((List<DcpDevice>) getData("id_dcp_dev_list"));
            // With no stored results the rebuild yields only the add-camera row.
            deviceAdapter.setItems(listItems);
          }
          else if (MainActivity.getCurrentAction().equals("id_updatedevice_clearselection"))
          {
            // Large screens re-render stored results; small screens drop them and rescan. Neither
            // path clears the action, so it repeats on later resumes.
            if (LiteUtils.isLargeScreen(getActivity())) {
            refreshDevices();
            } else {
              setData("id_dcp_dev_list", null);
              refreshDevices();
            MainActivity.setCurrentLib(Defines.LibType.Lib_Camera);
            MainActivity.setCurrentAction("id_updatedevice_clearselection");
            }
          }
          else if (MainActivity.getCurrentAction().equals("id_change_camera_password"))
          {
            // Same handling as the clear-selection action above, including keeping the action set.
            if (LiteUtils.isLargeScreen(getActivity())) {
            refreshDevices();
            } else {
                  setData("id_dcp_dev_list", null);
                  refreshDevices();                
                MainActivity.setCurrentLib(Defines.LibType.Lib_Camera);
                MainActivity.setCurrentAction("id_change_camera_password");
            }
           }
          else if (MainActivity.getCurrentAction().equals("id_clearselection"))
          {
            // The action is left set here as well.
            refreshDevices();
          }
        }
        else
        {
            // Plain return. On large screens, unless the current fragment is "FgmtMasterDetailEx"
            // or a flow is active, stored results are rendered or, if none, a scan started;
            // otherwise refreshDevices decides. With no current fragment nothing is refreshed.
            // Small screens go through refreshDevices.
            if (LiteUtils.isLargeScreen(getActivity())) {
                Fragment currentFgmt = getCurrentFragment();
                if (currentFgmt != null) {
                    String fTag = currentFgmt.getTag();
                    boolean flowActive = FeatureFlags.isFlowActive();
                    if(!fTag.equals("FgmtMasterDetailEx")&&!flowActive){
                        // just get list and render
                        List<DcpDevice> devices = (List<DcpDevice>) getData("id_dcp_dev_list");
                        if (devices == null) { // not scanned before
                            
                            refreshDevices();
                    } 
                    else {
                        listItems = buildDeviceItems(devices);
                        deviceAdapter.setItems(listItems);
                    }
                    }else{
                        refreshDevices();
            }
                }
            } else {
            refreshDevices();
        }
     
     }
    }
    
    super.onResume();
       
   }

  /**
   * Handles API replies. Code 533 closes loading and passes "id_maintenance" to the host. A 1007
   * reply for the pending request with code 200 keeps account devices whose normalized model is in
   * LiteConfig and whose status is 1, stores them as "id_getDeviceList" and sends a 1008 info
   * request for them. A matching 1008 reply with code 200 is stored as "id_getDeviceInfo", which
   * convertToAdvDevice reads for passwords. Other codes are only logged.
   */
  @Override
  public void onEvent(int code, Object object) {
     try {
         ApiResult result = (ApiResult)object;
               if(result != null && result.getCode().intValue() == 533){
                   hideLoading();
                   ((DialogHost) getActivity()).handleEvent("id_maintenance", null);
               }else if(result.getResultCode().intValue() == 1007){
                   // Replies whose task is not the pending one are ignored.
                   if (pendingTask != null && pendingTask.equals(result.getTask())) {
                   pendingTask = null;

                   if (result.getCode().intValue() == 200) {
                       List<DeviceListEntry> rawDevices = (ArrayList<DeviceListEntry>) result.getData();
                       List<DeviceListEntry> filteredDevices = new ArrayList<DeviceListEntry>();
                       ArrayList<LiteConfig.DeviceInfo> localDevices = LiteConfig.getDevices();

                       // keep devices of known models whose status is 1
                       if (rawDevices != null && rawDevices.size() > 0 && localDevices != null && localDevices.size() > 0) {
                           // An empty or missing model table keeps nothing here, unlike
                           // buildDeviceItems, where it lets every device through.
                           for (int i = 0; i < rawDevices.size(); i++) {
                               String localModel = LiteConfig.normalizeModel(rawDevices.get(i).getModel());

                           for (int j = 0; j < localDevices.size(); j++) {
                               if (localModel.equalsIgnoreCase(localDevices.get(j).model)
                                       && rawDevices.get(i).getStatus() == 1) {
                                   filteredDevices.add(rawDevices.get(i));
                                   break;
                               }
                           }
                       }
                       }
                       // The raw list is emptied after filtering; the kept entries remain
                       // referenced by filteredDevices.
                       rawDevices.clear();
                       setData("id_getDeviceList", filteredDevices);
                       
                       List<DeviceEntry> deviceRequests = new ArrayList<DeviceEntry>();
                       for (DeviceListEntry entry : filteredDevices) {
                           DeviceEntry item = new DeviceEntry();
                           item.setMac(entry.getMac());
                           item.setModel(entry.getModel());
                           item.setMydlinkNo(entry.getMydlinkNo());
                           deviceRequests.add(item);
                           Logger.info(TAG, "Local onOpenApiRcv", "device_model=" + entry.getModel() + " device_name=" + entry.getName() + " mac=" + entry.getMac() + " mydlinkno=" + entry.getMydlinkNo());
                       }
                       FeatureFlags.setDeviceListLoaded(true);
                       Logger.debug(TAG, "onOpenApiRcv", "id_getDeviceList success");
                       // The info request replaces pendingTask, so only its reply is accepted
                       // next.
                       pendingTask = openApiControl.getDeviceInfo(deviceRequests, Integer.valueOf(1008));
                   } else {
                       Logger.debug(TAG, "onOpenApiRcv", "id_getDeviceList fail, errcode=" + result.getCode());
                   }
                   }
               }else if(result.getResultCode().intValue() == 1008 && pendingTask != null && pendingTask.equals(result.getTask())){
                   pendingTask = null;
                   
                   if (result.getCode().intValue() == 200) {
                       setData("id_getDeviceInfo", result.getData());
                       Logger.debug(TAG, "onOpenApiRcv", "id_getDeviceInfo success");
                   } else {
                       Logger.debug(TAG, "onOpenApiRcv", "id_getDeviceInfo fail, errcode=" + result.getCode());
                   }
               }
     } catch (Exception e) {
       Logger.error(TAG, "onOpenApiRcv", "onOpenApiRcv Exception");
        e.printStackTrace();
     }
  }

  /**
   * Firmware listener registered in onResume; both callbacks update entries of upgradingDevices,
   * store the list back as "id_upfw_devs", rebuild rows and post finished upgrades to uiHandler as
   * alerts.
   */
  class FirmwareProgressListener implements DialogHost.ActivityBarOptions
  {
    FirmwareProgressListener() {}
    
    /**
     * Compares the number with each tracked entry's index. 100 or more counts as success and below
     * 0 as failure; both remove the entry and post an alert with what 1 or 2. Values in between
     * become the entry's progress, so 45 shows 45% on a downloading row. It expects
     * upgradingDevices to have been loaded by buildDeviceItems.
     */
    @Override
    public void onProgress(int mydlinkNo, int progress)
    {
      for (int i = 0; i < LocalDeviceFragment.this.upgradingDevices.size(); i++)
      {
        StreamSettings item = (StreamSettings)LocalDeviceFragment.this.upgradingDevices.get(i);
        List<DcpDevice> devices = (List<DcpDevice>) getData("id_dcp_dev_list");
        if (item.getIndex() == mydlinkNo) {
          if (progress >= 100)
          {
            item.setFrameRate(100);
            DeviceFragmentUtils.setFirmwareState(true, item.getIndex());
            // Removing the finished entry lets buildDeviceItems show the device as signed again.
            upgradingDevices.remove(item);
            setData("id_upfw_devs", upgradingDevices);
            listItems = buildDeviceItems(devices);
            deviceAdapter.setItems(listItems);
            
            // The alert text is the device description looked up by number, a blank line, then the
            // outcome message.
            String getDeviceNameFromApp = LiteUtils.getDescriptionByMydlinkId(LocalDeviceFragment.this.getDataManager(),String.valueOf(mydlinkNo));
            String alertMessage = getDeviceNameFromApp + "\n\n" + LocalDeviceFragment.this.getResources().getString(R.string.FirmwareUpgradeSucceedMsg);
            Message msgObj = new Message();
            msgObj.what = 1;    // as success
            String alertTitle = LocalDeviceFragment.this.getResources().getString(R.string.FirmwareUpgradeSucceedTitle);
            msgObj.obj = new AlertInfo(alertTitle,alertMessage,LocalDeviceFragment.this.getResources().getString(R.string.ok));
            LocalDeviceFragment.this.uiHandler.sendMessage(msgObj);
          }
          else if (progress < 0)
          {
            item.setFrameRate(0);
            DeviceFragmentUtils.setFirmwareState(true, item.getIndex());
            upgradingDevices.remove(item);
            setData("id_upfw_devs", upgradingDevices);
            
            listItems = buildDeviceItems(devices);
            deviceAdapter.setItems(listItems);
            
            String getDeviceNameFromApp = LiteUtils.getDescriptionByMydlinkId(LocalDeviceFragment.this.getDataManager(),String.valueOf(mydlinkNo));
            String alertMessage = getDeviceNameFromApp + "\n\n" + LocalDeviceFragment.this.getResources().getString(R.string.failed_to_upgrade_firmware_msg);
            Message msgObj = new Message();
            msgObj.what = 2;    // as failure
            msgObj.obj = new AlertInfo(LocalDeviceFragment.this.getResources().getString(R.string.failed_to_upgrade_firmware),alertMessage,LocalDeviceFragment.this.getResources().getString(R.string.ok));
            LocalDeviceFragment.this.uiHandler.sendMessage(msgObj);
            
          }
          else
          {
            item.setFrameRate(progress);
            
            listItems = buildDeviceItems(devices);
            deviceAdapter.setItems(listItems);
            
          }
        }
      }
      Log.i("tag", "local page, mydlink no:" + mydlinkNo + " progress:" + progress);
      Logger.debug("FgmtLocalDevice", "FWupdateEvent", "local page, mydlink no:" + mydlinkNo + " progress:" + progress);
    }
    
    /**
     * Progress text that is empty or not a number becomes -2. The tracked entry is found by
     * comparing its index as text with the event's number; with no match nothing happens. Success
     * and failure finish the entry as in onProgress. Other statuses set the stage: downloading
     * stores LEVEL_1 and the progress, installing LEVEL_4 and the progress, anything else LEVEL_2
     * with progress unchanged; installing with "30" gives an installing row.
     */
    @Override
    public void onUpgradeStatus(Object event)
    {
      if (event != null)
      {
        UpgradeStatus pushEvent = (UpgradeStatus)event;
        int progress = -2;
        try
        {
          if (!TextUtils.isEmpty(pushEvent.getProgress())) {
            progress = Integer.parseInt(pushEvent.getProgress());
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
          progress = -2;
        }
        List<DcpDevice> devices = (List<DcpDevice>) getData("id_dcp_dev_list");
        StreamSettings item = null;
        for (int i = 0; i < LocalDeviceFragment.this.upgradingDevices.size(); i++)
        {
          item = (StreamSettings)LocalDeviceFragment.this.upgradingDevices.get(i);
          if (String.valueOf(item.getIndex()).equals(pushEvent.getMydlinkNo())) {
            break;
          }
          // Reset on each pass so item is non-null after the loop only when the break was hit.
          item = null;
        }
        if (item != null) {
          if (pushEvent.getStatus().compareToIgnoreCase(UpgradeStatus.STATUS_SUCCESS) == 0)
          {
            item.setFrameRate(100);
            DeviceFragmentUtils.setFirmwareState(true, item.getIndex());
            upgradingDevices.remove(item);
            setData("id_upfw_devs", upgradingDevices);
            
            listItems = buildDeviceItems(devices);
            deviceAdapter.setItems(listItems);
            
            String getDeviceNameFromApp = LiteUtils.getDescriptionByMydlinkId(LocalDeviceFragment.this.getDataManager(),pushEvent.getMydlinkNo());
            String alertMessage = getDeviceNameFromApp + "\n\n" + LocalDeviceFragment.this.getResources().getString(R.string.FirmwareUpgradeSucceedMsg);
            Message msgObj = new Message();
            msgObj.what = 1;    // as success
            String alertTitle = LocalDeviceFragment.this.getResources().getString(R.string.FirmwareUpgradeSucceedTitle);
            msgObj.obj = new AlertInfo(alertTitle,alertMessage,LocalDeviceFragment.this.getResources().getString(R.string.ok));
            LocalDeviceFragment.this.uiHandler.sendMessage(msgObj);
          }
          else if (pushEvent.getStatus().compareToIgnoreCase(UpgradeStatus.STATUS_FAILED) == 0)
          {
            item.setFrameRate(0);
            DeviceFragmentUtils.setFirmwareState(true, item.getIndex());
            upgradingDevices.remove(item);
            setData("id_upfw_devs", upgradingDevices);
            
            listItems = buildDeviceItems(devices);
            deviceAdapter.setItems(listItems);
            
            String getDeviceNameFromApp = LiteUtils.getDescriptionByMydlinkId(LocalDeviceFragment.this.getDataManager(),pushEvent.getMydlinkNo());
            String alertMessage = getDeviceNameFromApp + "\n\n" + LocalDeviceFragment.this.getResources().getString(R.string.failed_to_upgrade_firmware_msg);
            Message msgObj = new Message();
            msgObj.what = 2;    // as failure
            msgObj.obj = new AlertInfo(LocalDeviceFragment.this.getResources().getString(R.string.failed_to_upgrade_firmware),alertMessage,LocalDeviceFragment.this.getResources().getString(R.string.ok));
            LocalDeviceFragment.this.uiHandler.sendMessage(msgObj);
          }
          else
          {
            if (pushEvent.getStage().compareToIgnoreCase(UpgradeStatus.STAGE_DOWNLOADING) == 0)
            {
              item.setBitRate(StreamSettings.LEVEL_1);
              item.setFrameRate(progress);
            }
            else if (pushEvent.getStage().compareToIgnoreCase(UpgradeStatus.STAGE_INSTALLING) == 0)
            {
              item.setBitRate(StreamSettings.LEVEL_4);
              item.setFrameRate(progress);
            }
            else
            {
              item.setBitRate(StreamSettings.LEVEL_2);
            }
            setData("id_upfw_devs", upgradingDevices);
            
            listItems = buildDeviceItems(devices);
            deviceAdapter.setItems(listItems);
          }
        }
      }
    }
  }
  
  /**
   * Wi-Fi listener registered in onResume. Both callbacks find entries in channelDevices whose
   * channel equals the number, mark the latency state, remove the entry, store the list as
   * "id_chlat_devs", rebuild rows and post an alert: what 4 with the success text, or what 5 with
   * the failure text. Exceptions, including a null list, are printed and swallowed.
   */
  class WifiChangeListener implements DialogHost.ActivityCallback {
       
        WifiChangeListener() {
        }
        
        @Override
        public void onLatChanged(int mydlinkNo) {
            try {
                for (int i = 0; i < LocalDeviceFragment.this.channelDevices.size(); i++) {
                    StreamInfo item = (StreamInfo) LocalDeviceFragment.this.channelDevices
                            .get(i);
                    List<DcpDevice> devices = (List<DcpDevice>) getData("id_dcp_dev_list");
                    if (item.getChannel() == mydlinkNo) {
                        DeviceFragmentUtils.setLatencyState(true, item.getChannel());
                        LocalDeviceFragment.this.channelDevices.remove(item);
                        setData("id_chlat_devs", LocalDeviceFragment.this.channelDevices);
                        LocalDeviceFragment.this.listItems = buildDeviceItems(devices);
                        LocalDeviceFragment.this.deviceAdapter.setItems(LocalDeviceFragment.this.listItems);

                        String alertTitle = LocalDeviceFragment.this.getResources().getString(R.string.successful_title);
                        String alertMessage = item.getName() + " " + getString(R.string.wifi_succeed);
                        Message msgObj = new Message();
                        msgObj.what = 4;    // as Succeed
                        
                        msgObj.obj = new AlertInfo(alertTitle, alertMessage, LocalDeviceFragment.this.getResources().getString(R.string.ok));
                        LocalDeviceFragment.this.uiHandler.sendMessage(msgObj);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onLatTimeout(int mydlinkNo) {
            try {
                for (int i = 0; i < LocalDeviceFragment.this.channelDevices.size(); i++) {
                    StreamInfo item = (StreamInfo) LocalDeviceFragment.this.channelDevices
                            .get(i);
                    List<DcpDevice> devices = (List<DcpDevice>) getData("id_dcp_dev_list");
                    if (item.getChannel() == mydlinkNo) {
                        DeviceFragmentUtils.setLatencyState(true, item.getChannel());
                        LocalDeviceFragment.this.channelDevices.remove(item);
                        setData("id_chlat_devs", LocalDeviceFragment.this.channelDevices);
                        LocalDeviceFragment.this.listItems = buildDeviceItems(devices);
                        LocalDeviceFragment.this.deviceAdapter.setItems(LocalDeviceFragment.this.listItems);

                        String alertTitle = LocalDeviceFragment.this.getResources().getString(R.string.failed_title);
                        String alertMessage = item.getName() + getString(R.string.connect_device_to_wifi_cgi_error);
                        Message msgObj = new Message();
                        msgObj.what = 5;    // as failure
                        msgObj.obj = new AlertInfo(alertTitle, alertMessage, LocalDeviceFragment.this.getResources().getString(R.string.ok));
                        LocalDeviceFragment.this.uiHandler.sendMessage(msgObj);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
  
  /**
   * Builds a fresh one-button dialog on every call and closes the loading dialog before showing
   * it; the button dismisses it.
   */
  class AlertHelper {
      CustomDialog dialog;
      
      public void show(String titleString, String alertString,
              String buttonText) {
          dialog = ((DialogHost) getActivity()).createOneButtonDialog(buttonText, titleString,
                  alertString, new CustomDialog.ViewEventListener() {
                      @Override
                      public void onItemClick2(AdapterView<?> parent, View view, int position, long rowId) {
                      }

                      @Override
                      public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
                      }

                      @Override
                      public void onViewClick(View v) {
                          if (v.getId() == R.id.buttonDone) {
                              if (dialog != null) {
                                  dialog.dismiss();
                              }
                          }
                      }
                  }, false);
          try {
               if (loadingDialog != null && loadingDialog.isCancelable()) {
                   loadingDialog.onClose();
              }
              if (dialog != null) {
                  dialog.show();
              }
          } catch (Exception e) {
              e.printStackTrace();
          }
      }
  }
  /**
   * Alert text carried in Message.obj from listener callbacks to UiHandler.
   */
  class AlertInfo {
      public String title;
      public String message;
      public String buttonText;

      public AlertInfo(String title, String message, String button) {
          this.title = title;
          this.message = message;
          this.buttonText = button;
      }
  }
  
   /**
    * Processes messages on the thread that created it. Every code it accepts shows the same
    * one-button alert from the AlertInfo in obj; other codes are ignored, and exceptions are
    * printed.
    */
   class UiHandler extends Handler {
           public UiHandler() {}

           @Override
           public void handleMessage(Message msg) {
               super.handleMessage(msg);
               try {
                   if (msg.what == 1 || msg.what == 2) {
                       AlertInfo info = (AlertInfo) msg.obj;
                       new AlertHelper().show(info.title, info.message,
                               info.buttonText);
                   } else if (msg.what == 4 || msg.what == 5) {
                       AlertInfo info = (AlertInfo) msg.obj;
                       new AlertHelper().show(info.title, info.message,
                               info.buttonText);
                   } else if (msg.what == 3) {
                       AlertInfo info = (AlertInfo) msg.obj;
                       new AlertHelper().show(info.title, info.message,
                               info.buttonText);
                   }
               } catch (Exception e) {
                   e.printStackTrace();
               }
           }
      }
 
   /**
     * handles row events of the device list adapter
     */
    public class DeviceClickListener implements ItemEventListener {

        /**
         * The position indexes listItems. The row's device becomes the DcpController singleton's
         * current device before anything else, because the password checks read it from there. A
         * whole-row tap is ignored while "id_camera_recording" is "true"; camera rows then need
         * Wi-Fi, stop the scan and act on the row status, and the add-camera row starts the setup
         * wizard. A right-image tap on a join row opens the join screen.
         */
        @Override
        public void onItemEvent(ItemInfo.EventType eventType, int position, Object data) {
            if (listItems != null) {
                ItemInfo clickedItem = (ItemInfo) listItems.get(position);
                DeviceItem Dtag = (DeviceItem) clickedItem.getExtra();
                // Overwrites the token-based autoBind set by buildDeviceItems with the
                // large-screen flag.
                Dtag.wizardInfo.autoBind = LiteUtils.isLargeScreen(getActivity());
                DcpController controler = dcpControl;
                DcpController.getInstance(getActivity()).setDevice(Dtag.dcpDevice);

                if (eventType == ItemInfo.EventType.EVENT_ITEM_CLICK) { // whole area
                    String writeSD = (String) getData("id_camera_recording");
                    // ignore clicks while the camera is recording
                    if (writeSD != null && writeSD.equalsIgnoreCase("true")) {
                        return;
                    }

                    // Reset to -1 on each tap and set to 0 below when a wizard starts, which the
                    // delayed check in onResume's wizard branch looks for.
                    FeatureFlags.setPendingIndex(-1);
                    WizardFlow wizardControl = WizardFlow.getInstance(getActivity());
                    if (Dtag.type == Defines.DeviceType.CAMERA_DEVICE) {
                        if (WifiUtils.isWifiConnected(getActivity())) {
                            // stop dcp ctrl
                            stopDcpScan();
                            // Keeps the scan results in the store so later rebuilds, such as
                            // updateFocusAdapter, still have rows.
                            if (dcpDevices != null && dcpDevices.size() > 0) {
                                setData("id_dcp_dev_list", dcpDevices);
                            }
                            // A device for which LiteUtils.matchesLocalMac reports a match is left
                            // alone.
                            if (!LiteUtils.matchesLocalMac(getActivity(), Dtag.dcpDevice.getMac())) {
                                showLoading();
                                
                                updateFocusAdapter("");
                                
                                // DEVICE_NEW opens device settings with a wizard config built from
                                // this row.
                                if (Dtag.status == Defines.DeviceStatus.DEVICE_NEW) {
                                    if (LiteUtils.isLargeScreen(getActivity())) {
                                        clearDetailBackStack();
                                    }
                                    
                                    FeatureFlags.setPendingIndex(0);
                                    setData("WizardLIBDataDef", DeviceFragmentUtils.createWizardConfig(getActivity(), Dtag, (OpenApiHelper) getData("id_openapi_ctrl"), false));
                                    wizardControl.openDeviceSetting();
                                    hideLoading();
                                } else if (Dtag.status == Defines.DeviceStatus.DEVICE_JOIN) {
                                    showLoading();
                                    
                                    updateFocusAdapter(Dtag.dcpDevice.getMac().replace(":", ""));
                                    
                                    setData("localDevTag", Dtag);
                                    checkUnsignedDevice(Dtag);
                                } else if (Dtag.status == Defines.DeviceStatus.DEVICE_SIGNINED) {
                                    showLoading();
                                    
                                    updateFocusAdapter(Dtag.dcpDevice.getMac().replace(":", ""));
                                    
                                    checkSignedDevice(Dtag);
                                } else if (Dtag.status == Defines.DeviceStatus.DEVICE_UNSIGNIN) {
                                    updateFocusAdapter(Dtag.dcpDevice.getMac().replace(":", ""));
                                    
                                    selectedMac = Dtag.dcpDevice.getMac().replace(":", "");
                                    
                                    checkUnsignedDevice(Dtag);
                                } else if (Dtag.status == Defines.DeviceStatus.DEVICE_UPGRADING) {
                                    hideLoading();
                                    AlertHelper ah = new AlertHelper();
                                    ah.show(getResources().getString(R.string.alert), getResources().getString(R.string.firmware_upgrade_progressing), getResources().getString(R.string.exit));
                                } else if (Dtag.status == Defines.DeviceStatus.DEVICE_WIFICHANGE) {
                                    hideLoading();
                                    AlertHelper ah = new AlertHelper();
                                    ah.show(getResources().getString(R.string.try_again_title), getResources().getString(R.string.wifi_saving), getResources().getString(R.string.ok));
                                }
                            }
                        } else {
                            hideListContainer();
                            offlineDialog.show();
                        }
                    } else if (Dtag.type == Defines.DeviceType.ADDNEW_DEVICE) {
                        // Adding a camera needs Wi-Fi; it stops discovery, logs the setup start,
                        // stores a wizard config and sets the pending index to 0 before opening
                        // the first wizard screen.
                        if (WifiUtils.isWifiConnected(getActivity())) {
                            showLoading();
                            
                            // remove highlight here
                            updateFocusAdapter("");
                            
                            // stop dcp ctrl
                            if (dcpControl != null) {
                                dcpControl.stopScan();
                                dcpControl.resetClient();
                            }
                            if (LiteUtils.isLargeScreen(getActivity())) {
                                clearDetailBackStack();
                            }
                            // add camera
                            if (setupWizard != null) {
                                setupWizard.logAppStart();
                                setupWizard.logProgress(2);
                                setupWizard.logProgress(4);
                            }

                            FeatureFlags.setFlowFlag(false);
                            OpenApiHelper openApi = (OpenApiHelper) getData("id_openapi_ctrl");
                            setData("WizardLIBDataDef", DeviceFragmentUtils.createWizardConfig(getActivity(), Dtag, openApi, false));
                            FeatureFlags.setPendingIndex(0);
                            AnalyticsTracker.getInstance(getActivity()).sendEvent("Local_Device_List", "Add_Cameras", "Add_Cameras", 1L);
                            // One package name opens model selection with a manual-mode bundle;
                            // every other package opens the QR reminder screen.
                            if (getActivity().getPackageName().equalsIgnoreCase("com.drarano.mydlinkbaby")) {
                                Fragment fgmt = new SelectDeviceModelFragment();
                                fgmt.setArguments(DeviceFragmentUtils.createManualModeBundle(getDataManager()));
                                pushFragment(fgmt, "Wizard_SelectDeviceModel");
                            } else {
                                pushFragment(new QrcodeReminderFragment(), "Wizard_QrcodeReminding");
                            }
                            hideLoading();
                        } else {
                            hideListContainer();
                            offlineDialog.show();
                        }
                    }
                } else if (eventType == ItemInfo.EventType.EVENT_ITEM_LONGCLICK) {
                    // do nothing
                } else if (eventType == ItemInfo.EventType.EVENT_IMG_LEFT_CLICK) {
                    // do nothing
                } else if (eventType == ItemInfo.EventType.EVENT_IMG_RIGHT_CLICK) {
                    // Unless the MAC matches locally, the row is stored as "localDevTag"; large
                    // screens tell the listener "key_toJoinAccount" and highlight it, small
                    // screens push JoinToMydlinkFragment.
                    if (Dtag.status == Defines.DeviceStatus.DEVICE_JOIN) {
                        if (!LiteUtils.matchesLocalMac(getActivity(), Dtag.dcpDevice.getMac())) {
                            showLoading();
                            setData("localDevTag", Dtag);
                            if (LiteUtils.isLargeScreen(getActivity())) {
                                if (listener != null) {
                                    listener.onFragmentData(LocalDeviceFragment.this, "key_toJoinAccount");
                                }
                                updateFocusAdapter(Dtag.dcpDevice.getMac().replace(":", ""));
                            } else {
                                JoinToMydlinkFragment openGuide = new JoinToMydlinkFragment();
                                pushFragment(openGuide,"FgmtJoinToMydlink");
                            }
                            hideLoading();
                        }
                    }
                }
            }
        }
    }

  @Override
  public void onRefresh() {
  }

  /**
   * Pull-to-refresh is off; refreshing comes from the bar button.
   */
  @Override
  protected boolean isRefreshable() {
      return false;
  }

  @Override
  protected boolean showHeader() {
      return true;
  }
  
  /**
   * Only large screens get a bottom bar, with a single OK button labelled for remote devices; null
   * means none.
   */
  @Override
  protected BottomBarConfig getBottomBarConfig() {
      if (LiteUtils.isLargeScreen(getActivity())) {
          BottomBarConfig bottomBarConfig = new BottomBarConfig();
          bottomBarConfig.mode = BottomBarMode.BOTTOMBAR_ONLY_OK;
          bottomBarConfig.okText = getString(R.string.remote_devices);
          return bottomBarConfig;
      }
      return null;
  }
  
  /**
   * Stops discovery first. On large screens a logged-in user moves to RemoteDeviceFragment and the
   * listener gets "key_toLandStart"; otherwise it gets "key_gotoLogin". Small screens only stop
   * the scan.
   */
  @Override
  protected void onOkClick() {
      if (dcpControl != null) {
          dcpControl.stopScan();
          dcpControl.resetClient();
          setRefreshNormal();
      }
      scanning = false;
      
      if (LiteUtils.isLargeScreen(getActivity())) {
          updateFocusAdapter("");
          if(FeatureFlags.isLoggedIn()){
          pushFragmentAnimated(new RemoteDeviceFragment(), "FgmtRemoteDevice", R.anim.slide_up_in, R.anim.slide_up_out, R.anim.slide_down_in, R.anim.slide_down_out);
          if(listener!=null){
            listener.onFragmentData(this, "key_toLandStart");
          }
      } else {
          if(listener!=null){
            listener.onFragmentData(this, "key_gotoLogin");
          }
          }
      }
  }
  
  @Override
  protected void onLeftClick() {
      
  }
  
  @Override
  protected void onRightClick() {
      
  }

  @Override
  protected ListRefreshTexts getHeaderTexts() {
      return null;
  }

  /**
   * Opens the loading dialog unless it is already open, judged by isCancelable().
   */
  protected void showLoading() {
      if ((loadingDialog != null) && (!loadingDialog.isCancelable())) {
          loadingDialog.onOpen();
      }
}

/**
 * Closes it only when open, so calling it twice does nothing extra.
 */
protected void hideLoading() {
      if ((loadingDialog != null) && loadingDialog.isCancelable()) {
          loadingDialog.onClose();
      }
}

 
 /**
  * Called when the loading dialog's 120000 ms run out; the timeout dialog is shown once even if
  * several timeouts arrive while it is up.
  */
 @Override
 public void onTimeout() {
     try {
         if (timeoutDialog != null) {
             if (timeoutDialog.isShowing()) {
                 return;
             }
             if (timeoutDialog != null) {
                 timeoutDialog.show();
             }
         }
     } catch (Exception e) {
         e.printStackTrace();
     }
 }

 /**
  * Large screens only: stores mac as the selected one (an empty string clears it) and rebuilds
  * rows from stored results. Callers pass the MAC without colons.
  */
 public void updateFocusAdapter(String mac)
 {
     try
     {
     if (LiteUtils.isLargeScreen(getActivity())) {
         FeatureFlags.setSelectedMac(mac);
         listItems = buildDeviceItems((List<DcpDevice>) getData("id_dcp_dev_list"));
         deviceAdapter.setItems(listItems);
     }
     }
     catch (Exception e)
     {
         Logger.error("FgmtLocalDevice", "updateLocalFocusAdapter", "updateLocalFocusAdapter exception");
         e.printStackTrace();
     }
 }
 
 /**
  * Turns off the push-related preferences in "mydlink_fcm" and the MPN flag; each put is committed
  * on its own.
  */
 void resetFcmPrefs()
 {
   try
   {
     SharedPreferences prefs = getActivity().getSharedPreferences("mydlink_fcm", 0);
     prefs.edit().putBoolean("openState", false).commit();
     prefs.edit().putBoolean("openSound", false).commit();
     prefs.edit().putBoolean("id_mpnChanged", false).commit();
     FeatureFlags.setMpnEnabled(false);
   }
   catch (Exception e)
   {
     e.printStackTrace();
   }
 }
 
 /**
  * Runs doClearNotify on a background thread. It builds a separate API helper for the app type
  * stored as "id_APPVer" (LITE_RETAIL when absent or of another type), loads it with the old
  * account data, and starts a PushRegistrar device check reporting to FcmCallback.
  */
 class NotifyClearTask
   extends AsyncTask<Void, Void, Void>
 {
   NotifyClearTask() {}
   
   protected Void doClearNotify(Void... params)
   {
     String regKey = FcmManager.getInstance().getToken();
     
     OpenApiHelper.AppType appType = OpenApiHelper.AppType.LITE_RETAIL;
     Object iAppVerObj = getData("id_APPVer");
     if ((iAppVerObj != null) && ((iAppVerObj instanceof OpenApiHelper.AppType))) {
       appType = (OpenApiHelper.AppType)iAppVerObj;
     }
     OpenApiHelper openApiControl = new OpenApiHelper(getActivity(), appType);
     openApiControl.setAccountInfo(oldUserData);
     
     LocalDeviceFragment.FcmCallback mpnListener = new LocalDeviceFragment.FcmCallback();
     PushRegistrar mPushRegistrar = new PushRegistrar(getActivity(), regKey, openApiControl, mpnListener);
     mPushRegistrar.startDeviceCheck();
     return null;
   }
   
   @Override
   protected Void doInBackground(Void... params)
   {
     return doClearNotify(params);
   }
 }
 
 /**
  * STATE_OK resets the push preferences; STATE_ERROR or STATE_DISABLED also unregisters push
  * first; any other result changes nothing.
  */
 class FcmCallback
   implements PushRegistrar.Callback
 {
   FcmCallback() {}
   
   @Override
   public void onResult(int result)
   {
     if (result == PushRegistrar.STATE_OK)
     {
       resetFcmPrefs();
     }
     else if ((result == PushRegistrar.STATE_ERROR) || (result == PushRegistrar.STATE_DISABLED))
     {
       FcmManager.getInstance().unregisterPush(getActivity(), null);
       resetFcmPrefs();
     }
   }
 }


}
