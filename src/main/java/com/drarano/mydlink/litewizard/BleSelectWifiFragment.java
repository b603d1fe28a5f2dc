/*
 * Drives the BLE step of the camera setup wizard. It scans for BLE devices whose names contain the
 * chosen model name, matches one against a QR-code value, connects and authenticates, then reads
 * the camera's device info. From there it either opens the Wi-Fi password page or asks the camera
 * for its list of access points and shows them. After the user picks a network and presses Next,
 * the settings go to the camera over BLE, CheckStatusHandler polls until the phone is on the same
 * router, and a DCP LAN search looks for the camera by MAC before SetDevicePasswordFragment is
 * pushed. Steps are chained through onResult and three main-thread handlers, and they share
 * apList, selectedIndex and the "BleCrrl" controller in wizard data.
 */
package com.drarano.mydlink.litewizard;


import com.drarano.mydlinkbaby.R;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drarano.framework.ble.ApListParser;
import com.drarano.framework.ble.BleController;
import com.drarano.framework.ble.BleDevice;
import com.drarano.framework.ble.BleDevice.Action;
import com.drarano.framework.ble.BleDevice.DeviceInfo;
import com.drarano.framework.ble.BleManager;
import com.drarano.framework.ble.ResultCallback;
import com.drarano.framework.dcp.DcpController;
import com.drarano.framework.dcp.DcpDevice;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.BaseFragment.BottomBarConfig;
import com.drarano.framework.ui.BaseFragment.BottomBarMode;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.DialogCallback;
import com.drarano.framework.ui.dialog.LoadingDialogs;
import com.drarano.framework.ui.BaseListFragment.ListRefreshTexts;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.framework.log.Logger;
import com.drarano.framework.wifi.WifiUtils;
import com.drarano.mydlink.litewizard.model.QrCodeSettings;
import com.drarano.mydlink.litewizard.model.SelectDeviceData;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements ResultCallback so the shared BleController reports each BLE step back through
 * onResult. Implements TimeoutListener so the long progress panel can abort the whole flow via
 * onTimeout. Most follow-up work is posted as a numbered message to eventHandler, so it runs on
 * the main thread.
 */
public class BleSelectWifiFragment extends WizardBaseList implements ResultCallback, LoadingDialogs.TimeoutListener{
    final String logTag = "Wizard_BLE_SelectWifiQRC";   //tag
    /**
     * Captured once when the view is created, before any network switch. Its frequency later
     * decides whether the camera can reuse the phone's current network instead of listing the
     * networks the camera sees.
     */
    private ScanResult nowScanResult;                 //mobile phone connection wifi info
    private WifiManager wifiManager;                  //wifi manager
    private WizardData wizardData;                    //wizard flow data
    /**
     * Taken from shared data under "BleCrrl", or created and published there by
     * connectSelectedBle. This fragment registers itself as the controller's listener while a BLE
     * step is running.
     */
    private BleController bleManager;                 //ble manager
    private DcpController deviceManager;
    private CustomDialog passwordDialog;              //select wifi need input password
    private CustomDialog retryDialog;                 //camera setup phase to router
    private CustomDialog connectFailedDialog;         //pin code error
    private CustomDialog cameraSetupDialog;           //setup fail
    private CustomDialog cameraSetupRetryDialog;      //setup fail
    private CustomDialog scanFailedDialog;            //scan fail alert nor found camera
    private CustomDialog notFoundDialog;              //scan fail alert nor found camera
    private CustomDialog upgradeDialog;               //upgrade camera FW
    private boolean deviceFound;
    /**
     * Index into apList of the confirmed network, or -1 for none. apEntries mirrors apList row for
     * row, so the same number indexes both. A value equal to apList.size() means the trailing
     * add-network row.
     */
    private int selectedIndex;
    /**
     * The row tapped while its password dialog is open. It is copied into selectedIndex only when
     * the dialog's Done button is pressed.
     */
    private int pendingIndex;
    /**
     * Passwords entered in the dialog, keyed by the SSID string exactly as stored in apList,
     * before any URL decoding.
     */
    private HashMap<String, String> savedPasswords;
    protected CheckStatusHandler checkHandler;
    private Handler eventHandler;
    private WifiListAdapter wifiAdapter;
    private String wifiPassword;
    private HashMap<String, Object> selectedWifi;
    private boolean paused;
    /**
     * Static, so every CheckStatusHandler shares it and each new handler resets it. It counts the
     * remaining router checks and goes back to 5 whenever the flow gives up or the DCP search
     * times out.
     */
    private static int retryCount = 5;
    /**
     * Delay in milliseconds before each repeated router-connection check.
     */
    protected final int wifiTimeoutMs = 7000;
    protected final int retryLimit = 5;
    private DialogCallback progressDialog;
    private View rootView;       //root view
    private ListView listView;      //ap list
    /**
     * Raw access-point maps reported by the camera, with keys such as ssid, mode, security,
     * encryption and signal. The list is static and also published under "BleApListData", so a
     * recreated fragment can redraw it without scanning again.
     */
    private static ArrayList<HashMap<String, Object>> apList;
    /**
     * Display rows built from apList in the same order, plus one trailing add-network row that
     * apList does not contain.
     */
    List<HashMap<String, Object>> apEntries = new ArrayList<>();
    private StartScanHandler scanStartHandler;
    private String pinCode = "123456";
    /**
     * With one-second ticks, the scan timer makes an early match attempt when its tick counter
     * reaches 15 (15000 ms). scanTimeoutMs bounds the whole BLE scan.
     */
    private final int scanCheckMs = 15000;
    private final int scanTimeoutMs = 30000;

    private SelectDeviceData selectedDevice = null;   //choose device by user
    /**
     * Candidates from the current scan whose names contain the chosen model name. The list is
     * cleared at the start of each scan and whenever no match is found.
     */
    private List<BleDevice> bleDevices = new ArrayList<>();
    /**
     * The scanned device whose name equals the QR-code value. connectSelectedBle connects to it.
     */
    private BleDevice matchedDevice;
    private QrCodeSettings qrCodeSettings;
    private DeviceInfo deviceInfo = null;
    private CountDownTimer bleTimer;
    private List<WizardData.CameraModel> parameterList = new ArrayList<>();
    /**
     * Entry chosen by lookupParameter. It stays null when nothing matches, and then the 5 GHz
     * shortcut in onResult is never taken.
     */
    private WizardData.CameraModel modelParam;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        initialStep = 14;
        rootView = super.onCreateView(inflater,container,savedInstanceState);
        // The panel's timeout is 12 * 30000 = 360000 ms, six minutes. When it fires, onTimeout
        // tears down scanning and shows the setup-failed dialog.
        progressDialog = WizardUtils.createPanel(getActivity(),"",12*30000,this);
        selectedIndex = -1;
        pendingIndex = -1;
        deviceFound = false;
        wifiPassword = "";
        addHeaderView3();
        // Created before any BLE callback can arrive, because onResult posts every follow-up step
        // through it.
        eventHandler = new MessageHandler(this);
        if (savedPasswords == null)
            savedPasswords = new HashMap<String, String>();

        Object storedData = getData("WizardLIBDataDef");
        if ((storedData != null) && ((storedData instanceof WizardData)))
            wizardData = ((WizardData) storedData);
        if (wizardData == null)
            wizardData = new WizardData();
        // Constructing the handler also resets the shared static retryCount to retryLimit, which
        // is 5.
        checkHandler = new CheckStatusHandler(this, retryLimit);
        deviceManager = DcpController.getInstance(getActivity().getApplicationContext());
        wifiManager = ((WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE));
        nowScanResult = WifiUtils.getCurrentScanResult(wifiManager);
        apEntries = new ArrayList<HashMap<String, Object>>();
        listView = getListView();
        if (listView != null){
            listView.setOnItemClickListener(new ApItemClickListener());
        }
        scanStartHandler = new StartScanHandler(this);

        // A cached list from an earlier visit skips the BLE scan and is just redrawn. Otherwise a
        // scan starts 100 ms later through StartScanHandler, which does nothing if the fragment
        // has been paused by then.
        apList = (ArrayList<HashMap<String, Object>>) getData("BleApListData");
        if (apList == null || apList.size() == 0)
        {
            paused = false;
            scanStartHandler.sendEmptyMessageDelayed(0, 100);
        }
        else
        {
            refreshApList();
        }

        Bundle args = getArguments();
        if (args != null){
            // Falls back to "123456" when the argument is absent.
            pinCode = args.getString("pincode", "123456");
        }

        Object qrObj = getData("QRCODE_SETTINGS");
        if(qrObj != null && (qrObj instanceof QrCodeSettings)){
            qrCodeSettings = (QrCodeSettings)qrObj;
        }

        Object deviceObj = getData("SelectDeviceData");
        if(deviceObj != null && (deviceObj instanceof SelectDeviceData)){
            selectedDevice = (SelectDeviceData)deviceObj;
        }

        Object wizardObj = getData("WizardLIBDataDef");
        if (wizardObj != null && (wizardObj instanceof WizardData)){
            parameterList = ((WizardData)wizardObj).cameras;
        }

        // Must run after qrCodeSettings, selectedDevice and parameterList are loaded above,
        // because it reads all three.
        lookupParameter();

        initDialogs();
        setOkEnabled(false);

        deviceLink.logProgress(23);

        //open next button
        setOkEnabled(true);
        return rootView;
    }

    //initial dialogs
    protected void initDialogs()
    {
        PasswordDialogListener passwordDialogListener;

        DialogHost host;
        // Every dialog is built here and only shown later from handlers and listeners. If the
        // activity is not a DialogHost, the cast throws, the method returns early and every dialog
        // field stays null.
        try{
            host = (DialogHost)getActivity();
        }catch (Exception e){
            e.printStackTrace();
            return;
        }

        passwordDialogListener = new PasswordDialogListener();
        //dialog for user connect router to input router password
        passwordDialog = WizardUtils.showDialogWithFlag(host,
                                                 getString(R.string.cancel),
                                                 getString(R.string.doneSet),
                                                 getString(R.string.setup_connect_device_wireless_title),
                                                 getString(R.string.router_wireless_network),
                                                 getString(R.string.wireless_password),
                                                 passwordDialogListener, false);

        // Done starts disabled. afterTextChanged2 enables it once the password field holds at
        // least one character.
        View doneButton = this.passwordDialog.findViewByTag(CustomDialog.CODE_1700);
        if (doneButton != null){
            doneButton.setEnabled(false);
        }

        //dialog for user connect router same as device
        retryDialog = WizardUtils.showDialog(
                host,
                getString(R.string.close),
                getString(R.string.retry),
                getString(R.string.device_connect_router_title),
                getString(R.string.device_connect_router_desc),
                new CustomDialog.ViewEventListener() {

                    @Override
                    public void onViewClick(View view) {
                        retryDialog.cancel();
                        // CODE_1700 is the Retry button here and resends the chosen Wi-Fi settings
                        // over BLE. CODE_1701 only closes the dialog.
                        if (((Integer) view.getTag()).intValue() == CustomDialog.CODE_1701) {

                        } else if (((Integer) view.getTag()).intValue() == CustomDialog.CODE_1700) {
                            connectWifiToDevice();
                        }
                    }

                    @Override
                    public void onItemClick2(AdapterView<?> parent, View view,
                                             int position, long id) {

                    }

                    @Override
                    public void onCheckedChange(CompoundButton buttonView,
                                                boolean isChecked) {

                    }
                });

        //dialog for user enter the pin code error
        connectFailedDialog = WizardUtils.showShortDialog(getActivity(),
                        getString(R.string.ok),
                        getString(R.string.connection_failed_title),
                        getString(R.string.BLE_REENTER_PINCODE),
                        new CustomDialog.ViewEventListener(){
                            @Override
                            public void onViewClick(View view){
                                connectFailedDialog.cancel();
                            }

                            @Override
                            public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {

                            }

                            @Override
                            public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {

                            }
                        });

        //dialog for camera link to router fail
        cameraSetupDialog = WizardUtils.showShortDialog(getActivity(),
                getString(R.string.ok),
                getString(R.string.camera_setup),
                getString(R.string.cannot_connect_to_camera),
                new CustomDialog.ViewEventListener(){

                    @Override
                    public void onItemClick2(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                    }

                    @Override
                    public void onCheckedChange(CompoundButton arg0, boolean arg1) {

                    }

                    @Override
                    public void onViewClick(View v)
                    {
                        cameraSetupDialog.cancel();
                    }

                });

        //dialog for camera link to router fail
        cameraSetupRetryDialog = WizardUtils.showShortDialog(getActivity(),
                getString(R.string.ok),
                getString(R.string.camera_setup),
                getString(R.string.cannot_connect_to_camera),
                new CustomDialog.ViewEventListener(){

                    @Override
                    public void onItemClick2(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                    }

                    @Override
                    public void onCheckedChange(CompoundButton arg0, boolean arg1) {

                    }

                    @Override
                    public void onViewClick(View v)
                    {
                        cameraSetupRetryDialog.cancel();
                        // Besides closing, clears the "WizardDeviceList" entry in activity data.
                        setActivityData("WizardDeviceList", null);
                    }

                });

        //dialog for camera scan fail and connect device fail
        scanFailedDialog = WizardUtils.showDialog(getActivity(),
                getString(R.string.cancel),
                getString(R.string.retry),
                getString(R.string.BLE_TITLE_SCAN_FAILED),
                getString(R.string.BLE_NOT_FOUND_CAM),
                new CustomDialog.ViewEventListener() {

                    @Override
                    public void onViewClick(View view) {
                        scanFailedDialog.cancel();
                        if (((Integer) view.getTag()).intValue() == CustomDialog.CODE_1701) {

                        } else if (((Integer) view.getTag()).intValue() == CustomDialog.CODE_1700) {
                            // Retry restarts the BLE scan from scratch, clearing earlier
                            // candidates.
                            startBleScan();
                        }
                    }

                    @Override
                    public void onItemClick2(AdapterView<?> parent, View view,
                                             int position, long id) {

                    }

                    @Override
                    public void onCheckedChange(CompoundButton buttonView,
                                                boolean isChecked) {

                    }
                });

        //dialog for camera scan fail and connect device fail
        notFoundDialog = WizardUtils.showShortDialog(host,
                getString(R.string.ok),
                getString(R.string.failed_title),
                getString(R.string.cannot_connect_to_camera),
                new CustomDialog.ViewEventListener() {

                    @Override
                    public void onViewClick(View view) {
                        notFoundDialog.cancel();
                    }

                    @Override
                    public void onItemClick2(AdapterView<?> parent, View view,
                                             int position, long id) {

                    }

                    @Override
                    public void onCheckedChange(CompoundButton buttonView,
                                                boolean isChecked) {

                    }
                });

        //dialog for alert user upgrade camera gen2 FW first
        final String urlToRead = (String)this.getDataManager().getData("Android");
        String message = getString(R.string.fw_gen2_alert);
        upgradeDialog = ((DialogHost)getActivity()).createTwoButtonDialog(
                getString(R.string.alert_button_cancel),
                getString(R.string.UI_BTN_DOWNLOAD),
                getString(R.string.problem_find_device_title),
                message,
                new CustomDialog.ViewEventListener()
                {
                    @Override
                    public void onViewClick(final View view)
                    {
                        // Both buttons dismiss the dialog and clear "WizardDeviceList". Only the
                        // right button also launches the browser intent, and a failure to start it
                        // is caught and logged.
                        if (view.getId() ==R.id.buttonL)
                        {
                            upgradeDialog.dismiss();
                            setActivityData("WizardDeviceList", null);
                        }
                        else if (view.getId() ==R.id.buttonR)
                        {
                            try
                            {
                                upgradeDialog.dismiss();
                                setActivityData("WizardDeviceList", null);
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToRead));
                                startActivity(i);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }


                    @Override
                    public void onItemClick2(AdapterView<?> adapterView, View view, int i, long l) {}

                    @Override
                    public void onCheckedChange(CompoundButton compoundButton, boolean b) {}
                },
                false);
        // Returning true swallows every key, Back included, so the dialog can only be left through
        // its two buttons.
        upgradeDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent)
            {
                return true; //consume every key event
            }
        });
    }

    protected void addHeaderView3()
    {
        // The site-survey header is inflated into the base class's header layout. Nothing is added
        // when there is no such layout.
        ViewGroup headerLayout = getHeaderLayout();
        if (headerLayout != null)
            headerLayout.addView(LayoutInflater.from(getActivity()).inflate(R.layout.item_sitesurvey_header, null));
    }

    @Override
    public void onPause(){
        try{
            // Setting paused stops a still-pending StartScanHandler message from launching a scan.
            // The BLE listener, scan timer and DCP search are then stopped, and any failure is
            // only logged so super.onPause still runs.
            paused = true;
            stopBle();
            stopScanTimer();
            DcpController.getInstance(getActivity()).stopScan();
            DcpController.getInstance(getActivity()).resetClient();
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onResume(){
        try{
            // Any BLE link is dropped on return to this page, so a new scan and connect are needed
            // before settings can be sent again.
            if(bleManager != null){
                bleManager.disconnect();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onResume();
    }

    //handle back event
    @Override
    public void onHostBack(){
        popFragment();
    }

    /**
     * Reached from the refresh button in the title bar.
     */
    private void retryScan(){   //start scan or retry
        startBleScan();
    }

    /**
     * Detaches this fragment from the controller without disconnecting, so the link stays up for
     * the later sendUserSettings. connectWifiToDevice re-attaches the listener before sending.
     */
    private void stopBle(){
        if (bleManager != null)
            bleManager.removeListener(this);
        if (progressDialog != null)
            progressDialog.onClose();
    }

    /**
     * Sends the selected network to the camera over BLE. selectedIndex must index apList; an
     * out-of-range index throws inside the try and is only logged. The password is written under
     * "key" into the apList map itself. Nothing is sent unless the "BleCrrl" controller still
     * holds a connected device. Success comes back as MSG_CONNECT_WIFI_OK in onResult.
     */
    private void connectWifiToDevice()
    {
        try{
            selectedWifi = apList.get(selectedIndex);
            if ((selectedWifi != null) &&(selectedWifi.get("ssid") != null)){
                Logger.debug(logTag, "setBleToRouterAndConnectWifi", "setBleToRouterAndConnectWifi");
                selectedWifi.put("key", wifiPassword);
                if (progressDialog != null){
                    progressDialog.onMessage(getString(R.string.connect_mobile_to_device_title));
                    progressDialog.onOpen();
                }
                bleManager = (BleController)getData("BleCrrl");
                if (bleManager != null)
                {
                    // Needed because stopBle removed this listener when the access-point list
                    // arrived.
                    bleManager.setListener(this);
                    BleDevice connectedDevice = bleManager.getBleDevice();
                    if ((connectedDevice != null) && (connectedDevice.isConnected())){
                        String ssid = (String)selectedWifi.get("ssid");
                        String logText;
                        try{
                            // SSIDs are decoded as URL-encoded UTF-8, so "My%20Net" becomes "My
                            // Net". If decoding fails, the raw string is sent.
                            ssid = URLDecoder.decode(ssid, "utf-8");
                        }catch(Exception e){
                            e.printStackTrace();
                        }

                        String mode = (String)selectedWifi.get("mode");
                        String security = (String)selectedWifi.get("security");
                        String encryption = (String)selectedWifi.get("encryption");
                        String key = (String)selectedWifi.get("key");
                        logText = "BLE setWiFiSetting:ssid=" + ssid
                                + " mode=" + mode
                                + " secury=" + security
                                + " encry=" + encryption
                                + " password=******";
                        // The password is masked in the logged text, and the real key goes only to
                        // sendUserSettings.
                        deviceLink.logConnect(logText);
                        bleManager.sendUserSettings(ssid, mode, security, encryption, key);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void onLoadingShown()
    {
    }

    @Override
    protected ListAdapter createAdapter()
    {
        // Builds the rows first. On the first call refreshApList also creates wifiAdapter, so the
        // adapter is not null when returned.
        refreshApList();
        return this.wifiAdapter;
    }

    private void checkWifiDefault(){
        // The first router check runs after only 50 ms. Later checks wait wifiTimeoutMs.
        scheduleWifiCheck(50);
    }

    private void refreshApList(){
        // A null apList is replaced by an empty list and published, so the page always shows at
        // least the add-network row.
        if (apList == null){
            apList = new ArrayList<HashMap<String, Object>>();
            setData("BleApListData", apList);
        }

        apEntries.clear();
        int wifiLevel = 0;
        int signalLevel = 0;
        for (int i = 0; i < apList.size(); i ++){
            HashMap<String, Object> info = new HashMap<>();
            wifiLevel = 0;
            signalLevel = 0;
            HashMap<String, Object> entry = apList.get(i);
            String level;

            String ssid = (String) entry.get("ssid");
            try{
                ssid = URLDecoder.decode(ssid, "utf-8");
            }catch(Exception e){
                e.printStackTrace();
            }
            Integer privacyIcon = R.drawable.ssid_icon;
            String privacyStr = (String)entry.get("encryption");
            try{
                // Encryption "0", "none" or "null" gives 0, and so does a missing value, through
                // the caught exception. The adapter then hides the lock icon, and a tap selects
                // the row without asking for a password.
                if((privacyStr.equals("0") || privacyStr.equals("none") || privacyStr.equals("null"))){
                    privacyIcon = 0;
                }
            }catch (Exception e){
                privacyIcon = 0;
                e.printStackTrace();
            }

            try{
                level = (String) entry.get("signal");
                // A missing or non-numeric signal leaves signalLevel at 0.
                signalLevel = Integer.valueOf(level);
            }catch (Exception e){
                e.printStackTrace();
            }
            // Signal is treated as a 0–100 figure. For example, "60" is above 50 and at most 75,
            // so it gets the medium icon. "90" gets the full icon, and 0 gets the lowest.
            if (signalLevel <= 25) {
                wifiLevel = R.drawable.wifi_signal_lower_icon;
            } else if (signalLevel <= 50) {
                wifiLevel = R.drawable.wifi_signal_low_icon;
            } else if (signalLevel <= 75) {
                wifiLevel = R.drawable.wifi_signal_medium_icon;
            } else {
                wifiLevel = R.drawable.wifi_signal_full_icon;
            }

            info.put("ssid", ssid);
            info.put("lock", privacyIcon);
            info.put("signal", wifiLevel);
            apEntries.add(info);
        }

        // Both icon IDs are 0, so the adapter hides both icons on this row. Tapping it sets
        // selectedIndex to apList.size(), which onOkClick treats as manual network entry.
        HashMap<String, Object> addInfo = new HashMap<>();
        addInfo.put("ssid", (String) getString(R.string.add_wifi));
        addInfo.put("lock", 0);
        addInfo.put("signal", 0);
        apEntries.add(addInfo);
        // After the first call, the same apEntries list is handed back and notifyDataSetChanged
        // redraws it.
        if (wifiAdapter == null)
            wifiAdapter = new WifiListAdapter(getActivity(), apEntries);
        else
            wifiAdapter.updateItems(apEntries);
    }

    protected boolean shouldUseWeight()
    {
        return false;
    }

    protected boolean isSplitLayoutAllowed()
    {
        return true;
    }

    @Override
    protected BarConfig createBarConfig()
    {
        BarConfig barConfig =
                new BarConfig();
        barConfig.title =
                getResources().getString(R.string.select_wifi_prompt);
        // The right bar button is the refresh icon. onRightBarClick answers it by scanning again.
        barConfig.rightImageRes =
                R.drawable.devicelist_refresh_button_normal;
        return barConfig;
    }

    @Override
    protected BottomBarConfig getBottomBarConfig()
    {
        BottomBarConfig bottomBarConfig = new BottomBarConfig();
        bottomBarConfig.mode = BottomBarMode.BOTTOMBAR_ONLY_OK;
        bottomBarConfig.okText = getResources().getString(R.string.next);
        return bottomBarConfig;
    }

    @Override
    protected void onOkClick()
    {
        // Three cases count as no selection: nothing chosen (-1), the add-network row, or a list
        // emptied after a failed scan. Each pushes the manual ConnectToWifiFragment. A valid index
        // publishes that access point under "SelectWireless" and sends it to the camera.
        if ((selectedIndex < 0) ||(apList == null) || (selectedIndex >= apList.size()))
        {
            deviceLink.logProgress(14);
            pushFragment(new ConnectToWifiFragment(), "Wizard_BLE_ConnectToWifi");
        }
        else{
            setData("SelectWireless", apList.get(selectedIndex));
            connectWifiToDevice();
        }
    }

    @Override
    protected void onLeftClick()
    {
    }

    @Override
    protected void onRightClick()
    {
    }

    @Override
    protected void onLeftBarClick()
    {
    }

    @Override
    protected void onRightBarClick()
    {
        retryScan();
    }

    @Override
    protected ListRefreshTexts getHeaderTexts()
    {
        return null;
    }

    public void scheduleWifiCheck(int ms)
    {
        if (progressDialog != null){
            progressDialog.onMessage(getString(R.string.BLE_VERIFY_WIRELESS_SETTINGS));
        }
        // CheckStatusHandler ignores the message code. Each message is exactly one check, run
        // after ms milliseconds.
        checkHandler.sendEmptyMessageDelayed(1, ms);
    }

    /**
     * Searches the LAN with a 300000 ms limit. The camera can be found either on an update in
     * onDeviceFound or on completion. deviceFound ensures SetDevicePasswordFragment is pushed only
     * once for the first match.
     */
    public void startDcpSearch(){
        deviceFound = false;
        deviceManager.startScan(new DcpController.DiscoveryCallback() {
            @Override
            public void onScanComplete() {
                // Reached only when onDeviceFound never matched. One last MAC match is tried
                // before giving up with the retry dialog, and retryCount is reset so a later
                // attempt gets the full count again.
                if (deviceFound == false) {
                    deviceLink.logDcpStatus(deviceManager);
                    DcpController.getInstance(getActivity()).stopScan();
                    DcpController.getInstance(getActivity()).resetClient();
                    if (!findAttachedDevice()) {
                        if (progressDialog != null) {
                            progressDialog.onClose();
                        }
                        deviceLink.logMessage("TIMEOUT");
                        retryCount = 5;
                        eventHandler.sendEmptyMessage(2902);
                    } else {
                        Logger.debug(logTag, "toScanCamByDCP", "////////////>>>>>>>>>>>> find device ");
                        if (progressDialog != null) {
                            progressDialog.onClose();
                        }

                        Object scanDevice = getData("AttachDevice");
                        DcpDevice dev = null;
                        if (scanDevice != null && (scanDevice instanceof DcpDevice)) {
                            dev = (DcpDevice) scanDevice;
                        }
                        // The matched DCP device goes to WizardFlow before moving on. It is null
                        // if "AttachDevice" holds anything else.
                        WizardFlow.getInstance(getActivity()).setDevicePassword(dev);

                        deviceLink.logProgress(16);
                        pushFragment(new SetDevicePasswordFragment(), "Wizard_SetDevicePassword");

                    }
                }
            }

            @Override
            public void onDeviceFound() {
                // Checked on every discovery update. The first update whose device list contains
                // the BLE camera's MAC stops the search and advances the wizard.
                if (findAttachedDevice() && deviceFound == false) {
                    deviceLink.logDcpStatus(deviceManager);
                    DcpController.getInstance(getActivity()).stopScan();
                    DcpController.getInstance(getActivity()).resetClient();
                    deviceFound = true;

                    Logger.debug(logTag, "onAddDCPDevices", "////////////>>>>>>>>>>>> find device ");

                    try {
                        if (progressDialog != null) {
                            progressDialog.onClose();
                        }
                        Object scanDevice = getData("AttachDevice");
                        DcpDevice device = null;
                        if (scanDevice != null && (scanDevice instanceof DcpDevice)) {
                            device = (DcpDevice) scanDevice;
                        }
                        // Same hand-off as on completion: the device found by MAC is given to
                        // WizardFlow and the password page follows.
                        WizardFlow.getInstance(getActivity()).setDevicePassword(device);

                        deviceLink.logProgress(16);
                        pushFragment(new SetDevicePasswordFragment(), "Wizard_SetDevicePassword");
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        Logger.debug(logTag, "onAddDCPDevices", e.getMessage());
                    }
                }
            }
        }, 300000);
        // Logs the controller's masked last message right after the search is started.
        deviceLink.logConnect(deviceManager.getMaskedLastMessage());
    }

    /**
     * Matches on MAC address. Colons are stripped on both sides and the comparison ignores case,
     * so "AA:BB:CC:00:11:22" matches "aabbcc001122". The first match is published under
     * "AttachDevice" for the following pages and stops the loop.
     */
    public boolean findAttachedDevice(){
        boolean attached = false;
        List<DcpDevice> devices = deviceManager.getDevices();

        BleController szBleCtrl =(BleController) getData("BleCrrl");
        BleDevice szConnectedBleDevices = szBleCtrl.getBleDevice();

        if (szBleCtrl != null && szConnectedBleDevices != null)
        {
            BleDevice.DeviceInfo szDeviceInfo = (BleDevice.DeviceInfo) getData("BleDeviceInfo");
            String szBleMac = "";
            if(szDeviceInfo != null){
                szBleMac = szDeviceInfo.mac.replace(":","");
            }

            for (int iIdx = 0; iIdx < devices.size(); iIdx ++){
                String szDeviceMac = devices.get(iIdx).getMac().replace(":","");
                if(szDeviceMac.compareToIgnoreCase(szBleMac) == 0){
                    setData("AttachDevice", devices.get(iIdx));
                    attached = true;
                    break;
                }
            }
        }
        return attached;
    }

    /**
     * Joins the phone to the network the camera was given. Security "0" builds an open config, "1"
     * a WEP config and anything else a WPA config, all using wifiPassword. It returns quietly when
     * no network was chosen, and any exception, such as a missing security value, is only logged.
     */
    public void connectRouter(){
        Logger.debug(logTag, "mobileConnectWifi", "mobileConnectWifi");
            try{
                if(selectedWifi == null || selectedWifi.size() == 0){
                    return;
                }
                String security = (String)selectedWifi.get("security");
                String ssid = "";
                try{
                    ssid = (String)selectedWifi.get("ssid");
                    ssid = URLDecoder.decode(ssid, "utf-8");
                }catch(Exception e){
                    e.printStackTrace();
                }
                WifiConfiguration config = null;
                if(security.compareToIgnoreCase("0") == 0)
                {
                    config = WifiUtils.buildOpenConfig(ssid);
                }
                else if(security.compareToIgnoreCase("1") == 0)
                {
                    config = WifiUtils.buildWepConfig(ssid,wifiPassword);
                }
                else
                {
                    config = WifiUtils.buildWpaConfig(ssid,wifiPassword);
                }

                // Stored even when config is null, so later wizard pages read the exact config
                // that was attempted.
                setData("ConnRouterConfig", config);
                if(config != null && wifiManager != null){
                    WifiUtils.connectToNetwork(wifiManager,config);
                    // After connecting, another check runs in 7000 ms. This loops back through
                    // CheckStatusHandler until the phone is on the chosen SSID or the retries run
                    // out.
                    scheduleWifiCheck(wifiTimeoutMs);
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
    }

    /**
     * Starts a fresh BLE scan. bLEListener collects candidates while a 30000 ms CountDownTimer
     * with 1000 ms ticks decides the outcome. At the tick where the counter reaches 15, and again
     * at the end, any candidates are matched by name. A match stops the scan and starts
     * connecting; no match resets the list and shows the not-found dialog.
     */
    private void startBleScan(){
        try{
            if(progressDialog != null){
                progressDialog.onOpen();
            }

            bleDevices.clear();
            matchedDevice = null;

            //start scan ble
            BleManager bleManager = BleManager.getInstance();
            if(bleManager.init(getActivity().getApplicationContext())){
                bleManager.setListener(bLEListener);
                bleManager.startScan();
                bleTimer = new CountDownTimer(scanTimeoutMs, 1000) {
                    private int timer = 0;

                    @Override
                    public void onTick(long millisUntilFinished) {
                        // The counter starts at 0, so ble_timer reads 0 on the first tick and
                        // 15000 on the sixteenth.
                        int ble_timer = 1000 * timer;
                        Logger.debug(logTag, "startScanBLE", "ble_timer=" + ble_timer + " onTick mBleDevices size=" + bleDevices.size());
                        // With no candidates yet, the timer keeps running and onFinish makes the
                        // final decision.
                        if (ble_timer == scanCheckMs
                                && bleDevices != null && bleDevices.size() >= 1) {
                            setData("BleScanDevices", bleDevices);

                            if (matchScannedDevice()) {
                                if (bleTimer != null) {
                                    bleTimer.cancel();
                                }
                                BleManager bm = BleManager.getInstance();
                                if (bm != null) {
                                    bm.stopScan();
                                }
                                // Stopping the timer and the scan before connecting keeps onFinish
                                // from running a second decision.
                                connectSelectedBle();
                            } else {
                                matchedDevice = null;
                                bleDevices.clear();
                                setData("BleScanDevices", bleDevices);
                                stopScanTimer();

                                resetApList();
                                if (notFoundDialog != null) {
                                    notFoundDialog.show();
                                }
                            }
                        }
                        ++timer;
                    }

                    @Override
                    public void onFinish() {
                        Log.i("tag", "onFinish mBleDevices size=" + bleDevices.size());
                        if (bleDevices != null && bleDevices.size() >= 1) {
                            setData("BleScanDevices", bleDevices);
                            if (matchScannedDevice()) {
                                if (bleTimer != null) {
                                    bleTimer.cancel();
                                }
                                BleManager bm = BleManager.getInstance();
                                if (bm != null) {
                                    bm.stopScan();
                                }
                                connectSelectedBle();
                            } else {
                                matchedDevice = null;
                                bleDevices.clear();
                                setData("BleScanDevices", bleDevices);
                                stopScanTimer();
                                resetApList();
                                if (notFoundDialog != null) {
                                    notFoundDialog.show();
                                }
                            }
                        } else
                        {
                            // The scan ended with no candidates at all, so the same reset and
                            // not-found dialog as a failed match follow.
                            bleDevices.clear();
                            setData("BleScanDevices", bleDevices);
                            stopScanTimer();
                            resetApList();
                            if (notFoundDialog != null) {
                                notFoundDialog.show();
                            }
                        }
                    }
                }.start();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Posts its work to a new Handler on the current thread's looper. When called from inside the
     * timer's own onTick or onFinish, the cancel therefore runs after that callback returns. It
     * also closes the progress panel and stops the BLE scan.
     */
    private void stopScanTimer(){
        Handler handler = new Handler();
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog != null) {
                        progressDialog.onClose();
                    }
                    if (bleTimer != null) {
                        bleTimer.cancel();
                        bleTimer = null;
                    }
                    BleManager bm = BleManager.getInstance();
                    if (bm != null) {
                        bm.stopScan();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        handler.post(myRunnable);
    }

    /**
     * Compares the whole name, ignoring case, with the QR-code value fifthValue. The first
     * matching candidate becomes matchedDevice. Needs qrCodeSettings to be loaded.
     */
    private boolean matchScannedDevice(){
        boolean result = false;
        for (int i = 0; i < bleDevices.size(); i++) {
            String cameraName = qrCodeSettings.fifthValue;
            BleDevice device =  bleDevices.get(i);
            if(cameraName.equalsIgnoreCase(device.getName())) {
                matchedDevice = device;
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Connects to matchedDevice on a later main-loop pass. If the device is already connected, it
     * authenticates at once with convertedFourthValue. Otherwise it connects and waits for
     * MSG_SERVICE_READY, whose branch in onResult authenticates. Both paths end in MSG_UNLOCKED or
     * in MSG_FAILED with Action.Unlock.
     */
    private void connectSelectedBle(){
        Handler handler = new Handler();
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                BleDevice selectedBleDevice = matchedDevice;
                if (selectedBleDevice != null) {
                    if (progressDialog != null) {
                        progressDialog.onOpen();
                    }
                    // The first connection creates the controller and publishes it under
                    // "BleCrrl", where connectWifiToDevice and findAttachedDevice look it up.
                    if (bleManager == null) {
                        bleManager = BleController.getInstance(getActivity().getApplicationContext());
                        setData("BleCrrl", bleManager);
                    }
                    bleManager.setListener(BleSelectWifiFragment.this);
                    bleManager.setBleDevice(selectedBleDevice);

                    if (selectedBleDevice.isConnected()) {
                        String securityCode = qrCodeSettings.convertedFourthValue;
                        deviceLink.logConnect("BLE unlockDevice:pw=******");
                        bleManager.authenticate(securityCode);
                    } else {
                        deviceLink.logConnect("BLE connectBLE:name=" + selectedBleDevice.getName() + " mac=" + selectedBleDevice.getAddress());
                        bleManager.connectDevice(selectedBleDevice);
                    }
                }
            }
        };
        handler.post(myRunnable);
    }

    private void unregisterBle(){
        // Unlike stopBle, this also disconnects the link. It runs after every BLE failure, a
        // disconnect or an outdated firmware report.
        if(bleManager != null){
            bleManager.removeListener(BleSelectWifiFragment.this);
            bleManager.disconnect();
        }
        if (progressDialog != null){
            progressDialog.onClose();
        }
    }

    void releaseBle(){
        try{
            // Disconnects the shared controller on a separate thread without waiting for it to
            // finish.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BleController bleCtrl = (BleController)getData("BleCrrl");
                    if(bleCtrl != null){
                        bleCtrl.disconnect();
                    }
                }
            }).start();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void resetApList(){
        // Empties both lists in place, so apList keeps its identity in shared data. The page is
        // redrawn with only the add-network row, and Next is disabled.
        if(apList != null)
        {
            apList.clear();
            setData("BleApListData", apList);
        }

        if(apEntries != null)
        {
            apEntries.clear();
        }
        refreshApList();
        setOkEnabled(false);
    }

    @Override
    public void onDestroy(){
        if(apList != null){
            apList.clear();
        }
        if (apEntries != null){
            apEntries.clear();
        }
        // Clearing these shared keys makes the next visit start with a new BLE scan instead of
        // showing cached networks.
        setData("BleApListData", null);
        setData("SelectWireless", null);
        setData("BleScanDevices", null);
        super.onDestroy();

    }

    /**
     * Filters scan reports: a device is kept only if its name contains selectedDevice.modelName,
     * ignoring case. Each report is appended with no duplicate check, and matchScannedDevice takes
     * the first name that matches.
     */
    private BleManager.DeviceListener bLEListener = new BleManager.DeviceListener() {
        @Override
        public void onDeviceList(ArrayList<BleDevice> devices) {
            Logger.info("Wizard_BLE_SelectWifiQRC","BLEManager","onUpdateDevices");
        }

        @Override
        public void onDevice(BleDevice device) {
            Logger.info("Wizard_BLE_SelectWifiQRC","onScanDevice",device.getName());
            if(device.getName().toLowerCase().contains(selectedDevice.modelName.toLowerCase())){
                bleDevices.add(device);
            }
        }
    };

    //Override ble listener method
    @Override
    public void onResult(int msgWhat, Object msgData) {
        // The BLE sequence runs in this order. SERVICE_READY leads to authenticate and UNLOCKED to
        // the device-info request. DEVICE_INFO then opens the password page or requests the
        // network list, and AP_INFO redraws the list. After Next, CONNECT_WIFI_OK queries the
        // Wi-Fi state, and WIFI_STATE_OK starts the router checks. Failures are sorted by the
        // Action in msgData.
        Logger.debug(logTag,"onDeviceRcv","Event type = " + msgWhat);
        if(msgWhat == BleController.MSG_UNLOCKED){
            Logger.debug(logTag,"onDeviceRcv","BLE_SUCCESS_UNLOCK");
            deviceLink.logMessage("BLE_SUCCESS_UNLOCK");
            // The camera will supply a new list, so the cached one is dropped.
            apList = null;
            setData("BleApListData", apList);
            setOkEnabled(true);
            if(bleManager != null){
                deviceLink.logConnect("BLE getDeviceInfo");
                setData("BleDeviceInfo", null);
                // The reply comes back as MSG_DEVICE_INFO.
                bleManager.requestDeviceStatus();
            }
        }else if(msgWhat == BleController.MSG_CONNECTED){
            Logger.debug(logTag,"onDeviceRcv","BLE_CONNECT");
            deviceLink.logMessage("BLE_CONNECT");
        }else if(msgWhat == BleController.MSG_DEVICE_INFO){
            Logger.debug(logTag,"onDeviceRcv","BLE_RECEIVE_DEVICEINFO");
            if (msgData != null && (msgData instanceof DeviceInfo))
            {
                deviceInfo  = (DeviceInfo) msgData;
                setData("BleDeviceInfo", deviceInfo);
                String msg = "BLE DeviceInfo:Name=" + deviceInfo.name
                        + " PswSet=" + deviceInfo.pin
                        + " TimeStamp=" + deviceInfo.type
                        + " Timezone=" + deviceInfo.zone
                        + " FwVer=" + deviceInfo.firmware
                        + " HwVer=" + deviceInfo.hardware
                        + " Mac=" + deviceInfo.mac
                        + " AgentVer=" + deviceInfo.version;
                Logger.debug(logTag, "onDeviceRcv", msg);
                deviceLink.logMessage(msg);
            }
            // An agent version whose first character is not "2", such as "1.3", stops scanning,
            // disconnects BLE and offers the firmware download. A version like "2.0" continues.
            if (deviceInfo.version != null && deviceInfo.version.substring(0,1).equals("2") == false){
                stopScanTimer();
                unregisterBle();
                releaseBle();
                if (upgradeDialog != null){
                    upgradeDialog.show();
                }
            }
            else{
                if (nowScanResult != null && deviceInfo != null)
                {
                    // ScanResult.frequency is in MHz. A phone network in 2400–2500 opens the
                    // password page directly. One in 4900–5900 does so only when modelParam
                    // supports this agent version, and otherwise the camera's network list is
                    // requested.
                    if ((nowScanResult.frequency >= 2400) && (nowScanResult.frequency <= 2500))
                    {
                        openWifiPasswordPage();
                        return;
                    }
                    if ((nowScanResult.frequency >= 4900) && (nowScanResult.frequency <= 5900))
                    {
                        if (modelParam != null && modelParam.supportsCode3(deviceInfo.version) == true)
                        {
                            openWifiPasswordPage();
                            return;
                        }
                    }
                }
                // Reached when the phone's current network was not used. requestApList leads to
                // MSG_AP_INFO, or to MSG_FAILED with Action.GetApList.
                if (bleManager != null)
                {
                    deviceLink.logConnect("BLE getApList");
                    bleManager.requestApList();
                }
            }
        }else if(msgWhat == BleController.MSG_SERVICE_READY){
            Logger.debug(logTag,"onDeviceRcv","BLE_SERVICE_READY");
            deviceLink.logMessage("BLE_SERVICE_READY");

            // Authenticates with the QR-code value as soon as the BLE service is ready, after a
            // fresh connect.
            String szSecurityCode = qrCodeSettings.convertedFourthValue;
            if(bleManager != null){
                deviceLink.logConnect("BLE unlockDevice");
                bleManager.authenticate(szSecurityCode);
            }
        }else if(msgWhat == BleController.MSG_AP_INFO){
            Logger.debug(logTag,"onDeviceRcv","BLE_RECEIVE_APINFO");
            deviceLink.logMessage("BLE_RECEIVE_APINFO");
            ApListParser apParser = (ApListParser)msgData;
            apList = apParser.getApList();
            setData("BleApListData", apList);
            // The list is redrawn on the main thread through 2903. stopBle then detaches the
            // listener but keeps the link for sending settings.
            eventHandler.sendEmptyMessage(2903);
            stopBle();
        }else if(msgWhat == BleController.MSG_CONNECT_WIFI_OK){
            Logger.debug(logTag,"onDeviceRcv","BLE_SUCCESS_CHANGEWIFI");
            deviceLink.logMessage("BLE_SUCCESS_CHANGEWIFI");
            deviceLink.logConnect("BLE getWiFiState true");
            // The answer arrives as MSG_WIFI_STATE_OK, which starts the router checks through
            // 2901.
            bleManager.queryWifiState(true);
        }else if(msgWhat == BleController.MSG_WIFI_STATE_OK){
            Logger.debug(logTag,"onDeviceRcv","BLE_SUCCESS_GETWIFISTATE");
            deviceLink.logMessage("BLE_SUCCESS_GETWIFISTATE");
            eventHandler.sendEmptyMessage(2901);
        }else if(msgWhat == BleController.MSG_DISCONNECTED){
            Logger.debug(logTag,"onDeviceRcv","BLE_DISCONNECT");
            deviceLink.logMessage("BLE_DISCONNECT");
            unregisterBle();
            eventHandler.sendEmptyMessage(2906);//camera setup fail
        }else if(msgWhat == BleController.MSG_FAILED){
            Logger.debug(logTag,"onDeviceRcv","BLE_FAIL");

            Action action = (BleDevice.Action)msgData;
            // A failure while sending or checking the Wi-Fi settings shows the retry dialog, whose
            // Retry resends the same settings.
            if(action == Action.SetWiFiSetting || action == Action.GetWiFiState){
                if(action == Action.SetWiFiSetting){
                    deviceLink.logMessage("BLE SET_WIFI_SETTING_ERROR");
                }
                if(action == Action.GetWiFiState){
                    deviceLink.logMessage("BLE GET_WIFI_STATE_ERROR");
                }
                eventHandler.sendEmptyMessage(2902);//camera setup fail
            }else if(action == Action.Unlock){
                deviceLink.logMessage("BLE PINCODE_ERROR");
                // A wrong PIN disables Next and shows the re-enter-PIN dialog.
                setOkEnabled(false);
                eventHandler.sendEmptyMessage(2905);
            }else if(action == Action.GetApList){
                // The camera saw no networks, so the cached list is cleared and the no-network
                // page is pushed.
                apList = null;
                setData("BleApListData", apList);
                apEntries.clear();
                pushFragment(new NoWifiNetworkFragment(), "Wizard_NoWifiNetwork");
            }else{
                deviceLink.logMessage("BLE_FAIL");
                eventHandler.sendEmptyMessage(2906);
            }
            // Every failure branch ends by detaching this listener and disconnecting BLE.
            unregisterBle();
        }
    }

    void openWifiPasswordPage()
    {
        Fragment newFragment = new BleWifiPasswordFragment();
        Bundle bundle = new Bundle();
        // The next page gets the QR-code value under "pincode", the same key this page reads from
        // its own arguments.
        bundle.putString("pincode",qrCodeSettings.convertedFourthValue);
        newFragment.setArguments(bundle);
        pushFragment(newFragment,"Wizard_BLE_Input_Wifi_PW");
    }

    void lookupParameter()
    {
        // Returns early, leaving modelParam unchanged, when there is no model list or no chosen
        // device.
        if ((this.parameterList == null) ||(this.selectedDevice == null))
            return;
        String szDevType = qrCodeSettings.modelName;
        String szFwVer = qrCodeSettings.deviceId;

        modelParam = null;
        for (WizardData.CameraModel model : parameterList) {
            // Takes the first CameraModel whose deviceType equals the QR model name and whose
            // sameGroup accepts that name with the QR deviceId.
            if (szDevType.equals(model.deviceType))
                if (model.sameGroup(szDevType,szFwVer)) {
                    modelParam = model;
                    Logger.debug(logTag, "getParameter", " model " + szDevType + " ver " + szFwVer);
                    break;
                }
        }
    }

    //Override LoadingDialog.TimeoutListener
    @Override
    public void onTimeout(){
        // Runs when the 360000 ms progress panel expires. It does the same teardown as onPause,
        // then posts 2906 to show the setup-failed dialog.
        try{
            paused = true;
            stopBle();
            stopScanTimer();
            DcpController.getInstance(getActivity()).stopScan();
            DcpController.getInstance(getActivity()).resetClient();
        }catch (Exception e){
            e.printStackTrace();
        }
        eventHandler.sendEmptyMessage(2906);//camera setup fail
    }

    /**
     * Polls the phone's connection to the router after the camera accepted the settings, holding
     * the fragment only weakly. Each message is one check. With no link, or with a link on a
     * different SSID, it rejoins through connectRouter. On the chosen SSID it starts the DCP
     * search 5000 ms later. From 5, five checks bring the count to 0, and the next check gives up
     * with the retry dialog whatever the link state.
     */
    static class CheckStatusHandler extends Handler {
        private final WeakReference<BleSelectWifiFragment> activityRef;

        public CheckStatusHandler(BleSelectWifiFragment fragment, int retries) {
            this.activityRef = new WeakReference(fragment);
            retryCount = retries;
        }

        @Override
        public void handleMessage(Message msg) {
            BleSelectWifiFragment ref = this.activityRef.get();
            String ssidStr;
            if (retryCount< 0) {
                if (ref.progressDialog!= null) {
                    ref.progressDialog.onClose();
                }
            } else {
                WifiInfo mWifiInfo = ref.wifiManager.getConnectionInfo();
                String wifiName = mWifiInfo.getSSID();
                String wifiIp = WizardUtils.intToIp(mWifiInfo.getIpAddress());
                // Entered when the link is down or the count is used up. Only a down link with
                // retries left rejoins; at 0 the count is reset to 5 and the retry dialog is
                // posted.
                if (!WifiUtils.isLinkReady(ref.wifiManager) || retryCount<= 0) {

                    if (!WifiUtils.isLinkReady(ref.wifiManager) && retryCount > 0) {
                        Logger.debug(ref.logTag, "CheckStatusHandler", " connect to router");
                        ref.connectRouter();
                    } else if (retryCount > 0) {
                        Logger.debug(ref.logTag, "CheckStatusHandler", " connect to router (retry) " + retryCount);
                        ref.scheduleWifiCheck(ref.wifiTimeoutMs);
                    } else {
                        retryCount = 5;
                        ref.eventHandler.sendEmptyMessage(2902);//camera setup fail
                        return;
                    }
                } else {
                    ssidStr = (String)ref.selectedWifi.get("ssid");
                    try {
                        ssidStr = URLDecoder.decode(ssidStr, "utf-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // WifiInfo.getSSID wraps UTF-8 names in double quotes, so quotes are stripped
                    // from both names before the exact comparison.
                    String strSSID = ssidStr.replace("\"", "");
                    wifiName = wifiName.replace("\"", "");

                    Logger.debug(ref.logTag, "CheckStatusHandler", "wifi ssid = " + wifiName + "  strSSID = " + strSSID + "  ip=  " + wifiIp);

                    if (wifiName == null || wifiName.compareTo(strSSID) != 0) {
                        Logger.debug(ref.logTag, "CheckStatusHandler", " connect to router");
                        ref.connectRouter();
                    } else {
                        Logger.debug(ref.logTag, "CheckStatusHandler", " scan device");
                        // Waits 5000 ms, then 2904 runs startDcpSearch to find the camera on this
                        // network.
                        ref.eventHandler.sendEmptyMessageDelayed(2904, 5000);
                    }
                }

                // Decremented once per handled message, except on the give-up path, which returns above.
                retryCount--;
                super.handleMessage(msg);
            }
        }
    }

    /**
     * Delays the first BLE scan after view creation. It opens the progress panel and scans only if
     * the fragment has not been paused in the meantime.
     */
    static class StartScanHandler extends Handler {

        private final WeakReference<BleSelectWifiFragment> activityRef;

        public StartScanHandler(BleSelectWifiFragment fragment) {
            this.activityRef = new WeakReference<BleSelectWifiFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            BleSelectWifiFragment ref = activityRef.get();

            if (ref.paused == false) {
                ref.progressDialog.onOpen();
                ref.startBleScan();
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Runs the steps that BLE callbacks and timers post. 2901 starts the router checks and 2902
     * closes progress and offers Retry. 2903 redraws the list and 2904 starts the DCP search. 2905
     * shows the PIN error, and 2906 and 2907 both show the setup-failed dialog. Any exception,
     * including a fragment already collected, is caught and logged.
     */
    static class MessageHandler extends Handler
    {
        private final WeakReference<BleSelectWifiFragment> init;

        public MessageHandler(BleSelectWifiFragment fragment)
        {
            this.init = new WeakReference(fragment);
        }

        @Override
        public void handleMessage(Message msg)
        {
            BleSelectWifiFragment fragment = this.init.get();
            try {
                switch (msg.what) {
                    case 2901:
                        fragment.checkWifiDefault();
                        break;
                    case 2902:
                        if (fragment.progressDialog != null) {
                            fragment.progressDialog.onClose();
                        }
                        fragment.retryDialog.show();
                        break;
                    case 2903:
                        fragment.refreshApList();
                        break;
                    case 2904:
                        fragment.startDcpSearch();
                        break;
                    case 2905:
                        fragment.connectFailedDialog.show();
                        break;
                    case 2906:
                        fragment.cameraSetupDialog.show();
                        break;
                    case 2907:
                        fragment.cameraSetupDialog.show();
                        break;
                }
            } catch(Exception ex){
                ex.printStackTrace();
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Handles the password dialog. Done copies the typed text into wifiPassword, remembers it per
     * SSID and commits pendingIndex as the selection. Because rows mirror apList, pendingIndex
     * indexes apList directly. Cancel leaves the earlier selection unchanged.
     */
    private class PasswordDialogListener implements CustomDialog.EditTextListener {

        @Override
        public void onViewClick(View view) {
            passwordDialog.cancel();
            if (((Integer) view.getTag()).intValue() == CustomDialog.CODE_1701) {

            } else if (((Integer) view.getTag()).intValue() == CustomDialog.CODE_1700) {

                try {
                    EditText passwordEdit = (EditText) passwordDialog.findViewById(R.id.editPassword);

                    wifiPassword = passwordEdit.getText().toString();
                    Object entry = apList.get(pendingIndex);
                    String ssid = (String) ((HashMap) entry).get("ssid");
                    savedPasswords.put(ssid, passwordEdit.getText().toString());
                    selectedIndex = pendingIndex;
                    // Redraws the radio buttons so the confirmed row shows as selected.
                    wifiAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }

        @Override
        public void afterTextChanged2(Editable s) {
            View doneButton = BleSelectWifiFragment.this.passwordDialog.findViewByTag(CustomDialog.CODE_1700);
            if (doneButton != null) {
                // Done stays enabled only while the field is non-empty, so an empty password
                // cannot be confirmed.
                doneButton.setEnabled(s.toString().length() > 0);
            }
        }

        @Override
        public void beforeTextChanged2(CharSequence s, int start, int count,
                                       int after) {

        }

        @Override
        public void onTextChanged2(CharSequence s, int start, int before,
                                   int count) {

        }

        @Override
        public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {

        }

        @Override
        public void onCheckedChange(CompoundButton arg0, boolean arg1) {

        }

    }

    /**
     * Renders each row from its map: "ssid" as text, and "lock" and "signal" as drawable IDs,
     * where 0 hides the icon. The radio button is checked only on the row whose position equals
     * selectedIndex.
     */
    class WifiListAdapter extends BaseAdapter
    {
        private LayoutInflater inflater;
        private List<HashMap<String, Object>> items;

        public WifiListAdapter(Context context,List<HashMap<String, Object>> itemList)
        {
            this.inflater = LayoutInflater.from(context);
            this.items = itemList;
        }

        @Override
        public int getCount()
        {
            return this.items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position,View convertView,ViewGroup parent)
        {
            BleSelectWifiFragment.WifiListAdapter.ViewHolder holder;
            // Reuses recycled row views through the ViewHolder stored in the view's tag, so the
            // child lookups run only when a row is first inflated.
            if (convertView == null)
            {
                holder = new BleSelectWifiFragment.WifiListAdapter.ViewHolder();
                convertView = this.inflater.inflate(R.layout.item_wifi_list, null);
                holder.ssidText = ((TextView)convertView.findViewById(R.id.wifi_ssid));
                holder.lockIcon = ((ImageView)convertView.findViewById(R.id.wifi_lock));
                holder.signalIcon = ((ImageView)convertView.findViewById(R.id.wifi_signal));
                holder.checkIcon = ((ImageView)convertView.findViewById(R.id.wifi_checkbox));
                convertView.setTag(holder);
            }
            else
            {
                holder = (BleSelectWifiFragment.WifiListAdapter.ViewHolder)convertView.getTag();
            }
            holder.ssidText.setText((String)this.items.get(position).get("ssid"));
            Integer lockIconId = (Integer)items.get(position).get("lock");
            if (lockIconId.intValue() == 0){
                holder.lockIcon.setVisibility(View.INVISIBLE);
            }
            else{
                holder.lockIcon.setVisibility(View.VISIBLE);
                holder.lockIcon.setImageResource(lockIconId.intValue());
            }

            int signalIconId = (Integer)items.get(position).get("signal");
            if (signalIconId == 0){
                holder.signalIcon.setVisibility(View.INVISIBLE);
            }
            else{
                holder.signalIcon.setVisibility(View.VISIBLE);
                holder.signalIcon.setImageResource(signalIconId);
            }

            if (selectedIndex == position)
                holder.checkIcon.setImageResource(R.drawable.radio_button_selected);
            else {
                holder.checkIcon.setImageResource(R.drawable.radio_button_unselected);
            }
            return convertView;
        }

        public void updateItems(List<HashMap<String, Object>> itemList)
        {
            // A null list is ignored, and the adapter keeps showing its previous rows.
            if (itemList != null)
            {
                this.items = itemList;
                notifyDataSetChanged();
            }
        }

        class ViewHolder
        {
            public TextView ssidText;
            public ImageView lockIcon;
            public ImageView signalIcon;
            public ImageView checkIcon;
        }
    }

    /**
     * Turns a tap into a selection, a password prompt or the manual network page.
     */
    protected class ApItemClickListener
            implements AdapterView.OnItemClickListener
    {
        protected ApItemClickListener()
        {
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
        {
            pos--;  // first row is the list header
            // For example, with two networks apEntries has three rows, so taps map to 0 and 1 for
            // the networks and 2 for the add row. Row 2 has lock 0, so it is selected at once as
            // index 2, which equals apList.size().
            if (pos < 0 || pos > apEntries.size()){
                return;
            }
            // An empty list, or a position equal to the row count, goes straight to the manual
            // network page.
            if ((apEntries.size() == 0) || (pos == apEntries.size())){
                deviceLink.logProgress(14);
                pushFragment(new ConnectToWifiFragment(), "Wizard_BLE_ConnectToWifi");
            }
            else {
                pendingIndex = pos;
                HashMap<String, Object> entry = apEntries.get(pos);
                // Unlocked rows, or any row when no password dialog exists, are selected
                // immediately. Locked rows open the dialog, and the selection waits for Done.
                if ((passwordDialog == null) || ((passwordDialog != null) &&((Integer)entry.get("lock")).intValue() == 0)){
                    selectedIndex = pos;
                    wifiAdapter.notifyDataSetChanged();
                }
                else{
                    String str = "";
                    EditText passwordEdit = (EditText)passwordDialog.findViewById(R.id.editPassword);
                    // Clears any earlier password and shows the tapped row's SSID before the
                    // dialog opens.
                    passwordEdit.setText(str);
                    str = getString(R.string.router_wireless_network) + " : " + entry.get("ssid");
                    TextView msgSSID = (TextView)passwordDialog.findViewById(R.id.msgSSID);
                    msgSSID.setText(str);
                    passwordDialog.show();
                }
            }
        }
    }

}
