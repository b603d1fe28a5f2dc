/*
 * Collects router Wi-Fi settings (SSID, password, security, cipher) from the user, sends them to
 * the attached camera through WirelessController, then moves the phone onto the same router and
 * looks for the camera there. Pressing OK or the retry button runs saveSettingsAndConnect, which
 * uses the vendor picked by matchModelParameters to choose how the security field is written
 * before calling applyConfig. The applyConfig callbacks post MSG_SUCCESS or MSG_FAILED to
 * ConnectResultHandler. That handler either shows the retry dialog, or disables the camera's
 * access point and starts CheckStatusHandler. CheckStatusHandler polls the phone's connection,
 * joins the router through connectMobileToWifi, and once the phone has a new IP it starts a DCP
 * scan that opens the device-password page or the no-camera page. securityMode, wifiSettings, the
 * loading panel and the dialogs are shared between the UI listeners and both handlers.
 */
package com.drarano.mydlink.litewizard;


import com.drarano.mydlinkbaby.R;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.drarano.framework.camera.WirelessController;
import com.drarano.framework.dcp.DcpController;
import com.drarano.framework.dcp.DcpDevice;
import com.drarano.framework.http.Result;
import com.drarano.framework.nusp.model.CameraVendor;
import com.drarano.framework.nusp.model.DeviceInfo;
import com.drarano.framework.log.Logger;
import com.drarano.framework.wifi.WifiUtils;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.BaseFragment.BottomBarConfig;
import com.drarano.framework.ui.BaseFragment.BottomBarMode;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.DialogCallback;
import com.drarano.framework.ui.CallbackFragment.BarConfig;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Wizard step that asks for the router settings for the camera, then checks that the camera shows
 * up on that router.
 */
public class ConnectToWifiFragment2 extends WizardBase {
	
	//UI elements
    private View rootView;
    private View ssidLayout, passwordLayout, securityLayout, cipherLayout;
    private TextView securityText, cipherText;
    private EditText ssidInput, passwordInput;
    
    //Logic
    DialogCallback loadingDialog;
    /**
     * Built from the form on each connect attempt and reused by later steps; CheckStatusHandler
     * compares its SSID with the SSID the phone is connected to.
     */
    private DeviceInfo wifiSettings;
    private DcpController deviceManager;
    private CheckStatusHandler checkHandler;
    private ConnectResultHandler resultHandler;
    
    // ====================== Configuration ======================
    private static final int RETRY_DELAY_MS = 7000;
    /**
     * Poll budget for CheckStatusHandler, spaced RETRY_DELAY_MS apart. It is set once per
     * fragment, so scheduled checks count against the same total across retries.
     */
    private static final int MAX_RETRIES    = 5;
    
    // Security mode options
    AlertDialog securityDialog;
    /**
     * 0 = none, 1 = WEP, 3 = WPA-PSK or WPA2-PSK. Both WPA options map to 3, and no path in this
     * class sets 2.
     */
    int securityMode;
    /**
     * Order matters: the security dialog's index selects from this array, and the chosen text is
     * matched by value, ignoring case.
     */
    CharSequence[] securityOptions = {"None", "WEP", "WPA-PSK", "WPA2-PSK"};
    
    // Cipher options
    AlertDialog wpaCipherDialog;
    AlertDialog wepCipherDialog;
    CharSequence[] wpaCipherOptions = {"TKIP", "AES"};
    /**
     * Index 1 ("Shared Key") is the value saveSettingsAndConnect checks to send "shared" auth for
     * WEP.
     */
    CharSequence[] wepCipherOptions = {"Open", "Shared Key"};
    
    private WizardData.CameraModel matchedModel;
    /**
     * Chooses how the security setting is encoded: ALPHA gets a numeric security type, any other
     * vendor gets an encryption name. It stays NIPCA unless matchModelParameters finds a model
     * whose vendor check passes.
     */
    CameraVendor cipherMode = CameraVendor.NIPCA;
    private WizardData wizardData;
    WifiManager wifiManager;
    private boolean scanDone;
    
    /**
     * Message codes that the applyConfig callbacks post to ConnectResultHandler.
     */
    public static int MSG_FAILED = 301;
    public static int MSG_SUCCESS = 302;
    
    final String LOG_TAG = "Wizard_ConnectToWifi";
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initialStep = 14;
        
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        
        // Both handlers are created on the thread running onCreateView, so their messages run
        // there too. The status handler's retry budget starts at MAX_RETRIES here.
        checkHandler   = new CheckStatusHandler(this, MAX_RETRIES);
        resultHandler  = new ConnectResultHandler(this);
        deviceManager  = DcpController.getInstance(getActivity().getApplicationContext());
        wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        
        // Reuses the wizard data stored earlier under this key. It falls back to an empty
        // WizardData so later code can read its cameras list, which may be null.
        Object dataObj = getData("WizardLIBDataDef");
        if ((dataObj!=null) && (dataObj instanceof WizardData))
            wizardData = ((WizardData) dataObj);
        
        if( wizardData==null )
            wizardData = new WizardData();
        
        initViews();
        bindClickListeners();
        
        return rootView;
    }
    
    @Override
    public void onPause() {
        // Closes the loading panel and every selector dialog so none stays up over a paused
        // fragment.
        if( loadingDialog != null )
            loadingDialog.onClose();
        if( securityDialog!=null )
            securityDialog.dismiss();
        if( wpaCipherDialog!=null )
            wpaCipherDialog.dismiss();
        if( wepCipherDialog!=null )
            wepCipherDialog.dismiss();
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    protected int getContentLayoutId() {
        return R.layout.connect_to_wifi;
    }
    
    @Override
    protected boolean isSplitLayoutAllowed() {
        return true;
    }
    
    @Override
    protected BarConfig createBarConfig() {
        getTitleBarConfig().title = getResources().getString(R.string.wifi_setting);
        return getTitleBarConfig();
    }
    
    @Override
    protected BottomBarConfig getBottomBarConfig() {
        getBottomBarSettings().mode       = BottomBarMode.BOTTOMBAR_ONLY_OK;
        getBottomBarSettings().okText = getResources().getString(R.string.next);
        return getBottomBarSettings();
    }
    
    private void initViews() {
        // Panel opened in saveSettingsAndConnect and closed by the handlers or by the scan
        // callbacks.
        loadingDialog = WizardUtils.createPanel(getActivity(), "", 500000, null);
        
        ssidLayout = rootView.findViewById(R.id.wifi_ssid_layout);
        passwordLayout = rootView.findViewById(R.id.wifi_password_layout);
        securityLayout = rootView.findViewById(R.id.wifi_Security_layout);
        cipherLayout = rootView.findViewById(R.id.wifi_cipher_layout);
        
        ssidInput = (EditText) rootView.findViewById(R.id.wifi_ssid);
        passwordInput = (EditText) rootView.findViewById(R.id.wifi_passowrd);
        securityText = (TextView) rootView.findViewById(R.id.wifi_security);
        cipherText = (TextView) rootView.findViewById(R.id.wifi_cipher);
        
        // Starts the form in the "none" state, matching securityMode 0. Password and cipher rows
        // stay hidden until WEP or WPA is chosen.
        ssidInput.setText("");
        passwordInput.setText("");
        securityText.setText("none");
        
        securityMode = 0;
        cipherLayout.setVisibility(View.INVISIBLE);
        passwordLayout.setVisibility(View.INVISIBLE);
        
        // Created only once, so values set on it persist across repeated connect attempts.
        if( wifiSettings==null ) {
            wifiSettings = new DeviceInfo();
        }
        
        DialogHost mainActivity = null;
        // If the host activity is not a DialogHost, the cast throws and initViews returns here.
        // The retry dialog and the three selector dialogs are then never built; the null checks in
        // the click listeners and onPause cover the selector dialogs.
        try {
            mainActivity = (DialogHost) getActivity();
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.debug(LOG_TAG, "initViews", ex.getMessage());
            return;
        }
        
        // Retry dialog shown by ConnectResultHandler when applying the settings fails. The button
        // tagged CODE_1700 resends the settings; CODE_1701 only closes it.
        routerConnectDialog = WizardUtils.showDialog(
        		mainActivity, 
        		getString(R.string.close), 
        		getString(R.string.retry),
                getString(R.string.device_connect_router_title),
                getString(R.string.device_connect_router_desc), 
                new CustomDialog.ViewEventListener() {
                    
                    @Override
                    public void onViewClick(View v) {
                        routerConnectDialog.cancel();
                        if ((Integer)v.getTag() == CustomDialog.CODE_1701)
                        {
                            ;
                        }
                        else if ((Integer)v.getTag() == CustomDialog.CODE_1700)
                        {
                            saveSettingsAndConnect();
                        }
                    }
                    
                    @Override
                    public void onItemClick2(AdapterView<?> parent, View view, int pos, long id) {
                    }
                    
                    @Override
                    public void onCheckedChange(CompoundButton v, boolean state) {
                    }
                });
        
        //Security dialog
        AlertDialog.Builder securityDialogBuilder = new AlertDialog.Builder(getActivity());
        securityDialogBuilder.setTitle(R.string.camera_extender_mode_security_mode)
        .setItems(securityOptions, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //When a specific option is selected, set the value of this device's security mode 
                // local variable.
                if ((which >= 0) && (which < securityOptions.length)) {
                    // Concatenating with "" turns the CharSequence into a String for the
                    // comparisons below.
                    String value = "" + securityOptions[which];
                    securityText.setText(value);

                    // Each branch sets field visibility, a default cipher and securityMode
                    // together. Example: picking index 3 ("WPA2-PSK") is neither "none" nor "WEP",
                    // so the rows are shown, the cipher becomes "AES" and securityMode becomes 3.
                    if(value.compareToIgnoreCase("none") == 0) {
                        passwordLayout.setVisibility(View.INVISIBLE);
                        cipherLayout.setVisibility(View.INVISIBLE);
                        securityMode = 0;
                    }
                    else if(value.compareToIgnoreCase("WEP") == 0) {
                        passwordLayout.setVisibility(View.VISIBLE);
                        cipherLayout.setVisibility(View.VISIBLE);
                        cipherText.setText("Open");
                        securityMode = 1;
                    }
                    else {
                        passwordLayout.setVisibility(View.VISIBLE);
                        cipherLayout.setVisibility(View.VISIBLE);
                        cipherText.setText("AES");
                        securityMode = 3;
                    }
                    dialog.dismiss();
                }
            }
        });
        // The dialogs are built once here and reused by the click listeners on every tap.
        securityDialog = securityDialogBuilder.create();
        
        //Cipher dialogs
        AlertDialog.Builder wpaOptionDialogBuilder = new AlertDialog.Builder(getActivity());
        AlertDialog.Builder wepOptionDialogBuilder = new AlertDialog.Builder(getActivity());
        wepOptionDialogBuilder.setTitle(R.string.cipher_type)
        .setItems(wepCipherOptions, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if ((which >= 0) && (which < wepCipherOptions.length)) {
                    String value = "" + wepCipherOptions[which];
                    cipherText.setText(value);
                    dialog.dismiss();
                }
            }
        });
        wepCipherDialog = wepOptionDialogBuilder.create();
        
        wpaOptionDialogBuilder.setTitle(R.string.cipher_type)
        .setItems(wpaCipherOptions, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if ((which >= 0) && (which < wpaCipherOptions.length)) {
                    String value = "" + wpaCipherOptions[which];
                    cipherText.setText(value);
                    dialog.dismiss();
                }
            }
        });
        wpaCipherDialog = wpaOptionDialogBuilder.create();
    }
    
    private void bindClickListeners() {
        if( securityLayout!=null ) {
            securityLayout.setOnClickListener(new SecurityClickListener());
        }
        
        if( cipherLayout!=null ) {
            cipherLayout.setOnClickListener(new CipherClickListener());
        }
    }

    /**
     * Opens the security list unless it is already on screen, which avoids stacking a second copy.
     */
    private class SecurityClickListener implements View.OnClickListener {
        public void onClick(View arg0) {
            if( securityDialog!=null && !securityDialog.isShowing() ) {
                securityDialog.show();
            }
        }
    }


    private class CipherClickListener implements View.OnClickListener {
        public void onClick(View arg0) {
            // Picks the cipher list from the current security label: text containing "WEP" gets
            // Open/Shared Key, anything else gets TKIP/AES.
            if(("" + securityText.getText()).contains("WEP") == true)
            {
                if( wepCipherDialog!=null && !wepCipherDialog.isShowing() )
                    wepCipherDialog.show();
            }
            else
            {
                if( wpaCipherDialog!=null && !wpaCipherDialog.isShowing() )
                    wpaCipherDialog.show(); 
            }   
        }
    }

    /**
     * Copies the form into wifiSettings, encodes security and auth for the detected vendor, opens
     * the loading panel, and asks the camera to apply the settings; the outcome comes back through
     * resultHandler.
     */
    private void saveSettingsAndConnect() {
        Logger.info(LOG_TAG, "setWifiInfoToBabyCamAndConnectWifi", "");

        wifiSettings.setSsid(ssidInput.getText().toString());
        wifiSettings.setKey(passwordInput.getText().toString());

        // Must run before the security field is built, because it can change cipherMode, which
        // chooses the encoding below.
        matchModelParameters();

        //Set security type
        String typeStr = "";
        // Example: WPA2-PSK gives securityMode 3, so an ALPHA camera gets security type "3", while
        // other vendors get the cipher text ("AES" or "TKIP") as the encryption. WEP gives "1" or
        // "WEP".
        if(cipherMode == CameraVendor.ALPHA)
        {
            if(securityMode == 0)
            {
                typeStr = "0"; //none
            }
            else if(securityMode == 1)
            {
                typeStr = "1"; //WEP
            }
            else // Security mode == WPA-PSK/WPA2-PSK
            {
                typeStr = "3"; //WPA-PSK
            }
            wifiSettings.setSecurityType(typeStr);
        }
        else
        {
            if(securityMode == 0)
            {
                typeStr = "none"; //none
            }
            else if(securityMode == 1)
            {
                typeStr = "WEP"; //WEP
            }
            else if(securityMode == 3) // Security mode == WPA-PSK/WPA2-PSK
            {
                typeStr = cipherText.getText().toString();
            }
            wifiSettings.setEncryption(typeStr);
        }

        //Set auth type
        String authType = "open"; 
        // Auth is "open" unless WPA, where the security label itself is sent (for example
        // "WPA2-PSK"), or WEP with "Shared Key" chosen, which sends "shared".
        if (securityMode == 3)
        {
            authType = securityText.getText().toString();
        }
        else if(securityMode == 1)
        {
            if(cipherText.getText().toString().contains(wepCipherOptions[1]))
                authType = "shared";
        }
        wifiSettings.setAuth(authType);

        // The panel stays open through the whole router join and device scan until a handler or a
        // scan callback closes it.
        if( loadingDialog!=null ) {
            loadingDialog.onOpen();
        }

        // The callbacks only log the controller's last result and post a message, so the dialog
        // and access-point work runs on resultHandler's thread. onFailure posts the failure
        // without logging.
        WirelessController.getInstance().applyConfig(wifiSettings, new WirelessController.ActionCallback() {

            public void onSuccess() {
                Result result = WirelessController.getInstance().getResult();
                if (result != null) {
                    deviceLink.logMessage(result.errorText);
                    deviceLink.logRecord(result.message, true);
                }
                resultHandler.sendEmptyMessage(MSG_SUCCESS);
            }

            public void onException() {
                Result result = WirelessController.getInstance().getResult();
                if (result != null) {
                    deviceLink.logMessage(result.errorText);
                    deviceLink.logRecord(result.message, true);
                }
                resultHandler.sendEmptyMessage(MSG_FAILED);
            }

            public void onFailure() {
                resultHandler.sendEmptyMessage(MSG_FAILED);
            }

        });
    }

    /**
     * Uses the device stored under "AttachDevice" when there is one, otherwise the controller's
     * current device. It looks that device up in wizardData.cameras to set the vendor used for the
     * camera's security format. When no camera list or device exists, it returns before the vendor
     * is touched.
     */
    public void matchModelParameters()
    {
            
        DcpDevice tmpDev = deviceManager.getDevice();
        Object attachObj = getData("AttachDevice");
        if( (attachObj!=null) && (attachObj instanceof DcpDevice) )
            tmpDev = (DcpDevice) attachObj;
        
        if(wizardData.cameras == null)
            return;
        
        if(tmpDev == null)
            return;
        
        String deviceModel = tmpDev.getProductName(); 
        String deviceFirmwareVer = tmpDev.getFirmwareVersion();
        
        Logger.info(LOG_TAG, "getParameter", " model "+deviceModel+" ver "+deviceFirmwareVer);
        
        // Cleared first so a match from an earlier call cannot carry over.
        matchedModel = null;
        for(WizardData.CameraModel item:wizardData.cameras)
        {
            Logger.info(LOG_TAG, "getParameter", " model "+item.deviceType+
                    " ver "+item.modelName+" category "+item.category);
            
            // Takes the first entry whose deviceType equals the product name and that sameGroup
            // accepts. Otherwise, when the firmware version contains "B", it lets filterModel pick
            // a match from that entry.
            if(deviceModel.equals(item.deviceType) && item.sameGroup(deviceModel, deviceFirmwareVer))
            {
                matchedModel = item;
                break;
            }
            else if(deviceFirmwareVer.contains("B")) // Check Special device model
            {
                matchedModel = item.filterModel(deviceModel, deviceFirmwareVer, item);
                if(matchedModel != null)
                {
                    break;
                }
            }
        }
        if(matchedModel != null)
        {
            // Checked in order 302, 303, 304, and the first check that passes sets the vendor on
            // both the controller and cipherMode. If none passes, cipherMode keeps its previous
            // value.
            if(matchedModel.supportsCode302(tmpDev.getVendor()))// NIPCA 
            {
                WirelessController.getInstance().setDeviceModel(CameraVendor.NIPCA);
                cipherMode = CameraVendor.NIPCA;
                return;
            }
            else if(matchedModel.supportsCode303(tmpDev.getVendor())) // ALPHA
            {
                WirelessController.getInstance().setDeviceModel(CameraVendor.ALPHA);
                cipherMode = CameraVendor.ALPHA;
                return;
            } 
            else if(matchedModel.supportsCode304(tmpDev.getVendor()))// APPRO
            {
                WirelessController.getInstance().setDeviceModel(CameraVendor.APPRO);
                cipherMode = CameraVendor.APPRO;
                return;
            }
        }
    }
    
    /**
     * Runs after the camera accepted the settings. Whatever the boolean result, it logs the
     * controller's result and starts polling after 50 ms.
     */
    private void closeApMode() {
        Logger.debug(LOG_TAG, "closeAPMode", " ");

        WirelessController.getInstance().disableAccessPoint(new WirelessController.BooleanCallback() {
            @Override
            public void onResult(boolean ok) {
            	Result result = WirelessController.getInstance().getResult();
            	if (result != null) {
            		deviceLink.logMessage(result.errorText);
            		deviceLink.logRecord(result.message, true);
            	}
            	scheduleStatusCheck(50);
            }
        });
    }
    
    /**
     * Joins the phone to the router the user entered, using a config type that matches
     * securityMode. It stores the config under "ConnRouterConfig" and schedules the next status
     * check in RETRY_DELAY_MS, whether or not the connect call succeeded.
     */
    public void connectMobileToWifi() {
        Logger.info(LOG_TAG, "mobileConnectWifi", " ");
        
        try {
            if( wifiSettings!=null ) {
                WifiConfiguration config;
                
                if( securityMode==0 ) {
                    config = WifiUtils.buildOpenConfig(wifiSettings.getSsid());
                } else if(securityMode==1) {
                    // The password is read again from the input field rather than from
                    // wifiSettings.
                    config = WifiUtils.buildWepConfig(wifiSettings.getSsid(), passwordInput.getText().toString());
                } else {
                    config = WifiUtils.buildWpaConfig(wifiSettings.getSsid(), passwordInput.getText().toString());
                }
                
                setData("ConnRouterConfig", config);
                
                if( config!=null && wifiManager!=null ) {
                	
                	boolean result = WifiUtils.connectToNetwork(wifiManager, config);
                    if( result ) {
                    }
                    
                    scheduleStatusCheck(RETRY_DELAY_MS);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.debug(LOG_TAG, "mobileConnectWifi", ex.getMessage());
        }
    }
    
    // ==================== Event handlers ========================
    @Override
    protected void onOkClick() {
        // OK runs the same path as the retry button in the router-connect dialog.
        saveSettingsAndConnect();
    }
    
    public void scheduleStatusCheck( int delayMS ) {
        // Every check goes through one handler, so all scheduled checks draw on its single retry
        // counter.
        checkHandler.sendEmptyMessageDelayed(1, delayMS);
    }
    
    /**
     * Scans for DCP devices until the attached camera is seen or the scan ends. scanDone ensures
     * only one of the two callbacks moves the wizard forward.
     */
    public void startDeviceScan() {
        scanDone = false;
        deviceManager.startScan(new DcpController.DiscoveryCallback() {

            @Override
            public void onScanComplete() {
                // onScanComplete never sets scanDone. It only acts when onDeviceFound has not
                // already opened the next page, and then decides from the final device list.
                if( scanDone==false ) {
                    deviceLink.logDcpStatus(deviceManager);
                    
                    DcpController.getInstance(getActivity()).stopScan();
                    DcpController.getInstance(getActivity()).resetClient();
                    
                    if( !isBabyCamFound() ) {
                        if( loadingDialog!=null )
                            loadingDialog.onClose();
                        deviceLink.logMessage("TIMEOUT");
                        pushFragment(new NoBabyCamFragment(), "Wizard_NoBabyCamView");
                    }
                    else {
                        Logger.debug(LOG_TAG, "onScanFinish", "////////////>>>>>>>>>>>> find device ");
                        
                        if( loadingDialog != null )
                            loadingDialog.onClose();
                        
                        Object devObj = getData("AttachDevice");
                        DcpDevice attachDev = null;
                        if( (devObj!=null) && (devObj instanceof DcpDevice) ) 
                            attachDev = (DcpDevice) devObj;
                        WizardFlow.getInstance(getActivity()).setDevicePassword(attachDev);
                        
                        pushFragment(new SetDevicePasswordFragment(), "Wizard_SetDevicePassword");
                    }
                }
            }

            @Override
            public void onDeviceFound() {    
                Logger.debug(LOG_TAG, "onAddDCPDevices", " ");
                
                // Runs on every discovery, but moves on only the first time the attached camera's
                // MAC is in the list; it stops the scan and resets the client before changing
                // page.
                if( (isBabyCamFound()) && (!scanDone) ) {
                    deviceLink.logDcpStatus(deviceManager);
                    
                    DcpController.getInstance(getActivity()).stopScan();
                    DcpController.getInstance(getActivity()).resetClient();
                    
                    scanDone = true;
                    
                    Logger.debug(LOG_TAG, "onAddDCPDevices", "////////////>>>>>>>>>>>> find device ");
                    try {
                        if( loadingDialog != null )
                                loadingDialog.onClose();
                        
                        Object devObj = getData("AttachDevice");
                        DcpDevice attachDev = null;
                        if( (devObj!=null) && (devObj instanceof DcpDevice) ) 
                            attachDev = (DcpDevice) devObj;
                        WizardFlow.getInstance(getActivity()).setDevicePassword(attachDev);
                        
                        pushFragment(new SetDevicePasswordFragment(), "Wizard_SetDevicePassword");
                    }
                    catch(Exception ex) {
                        ex.printStackTrace();
                        Logger.error(LOG_TAG, "onAddDCPDevices", " " + ex.getMessage());
                    }
                    
                }
            }

        }, 300000);

        deviceLink.logMessage(deviceManager.getMaskedLastMessage());
    }
    
    /**
     * Returns true when a scanned device has the same MAC as the device stored under
     * "AttachDevice", compared ignoring case (so "AA:BB" matches "aa:bb"). It returns false when
     * no attached device is stored.
     */
    public boolean isBabyCamFound() {
        // check whether the scanned devices include the attached device
        List<DcpDevice> devices = deviceManager.getDevices();
        
        if( wizardData.cameras != null ) {
        
        }
        
        DcpDevice attachDev = null;
        Object devObj = getData("AttachDevice");
        if( (devObj!=null) && (devObj instanceof DcpDevice) )
            attachDev = (DcpDevice) devObj; 
        if(attachDev == null)
            return false;
        
        
        Logger.info(LOG_TAG, "getBabyCam", "////////////>>>>>>>>>>>> attach device " + attachDev.getMac());
        for(DcpDevice device : devices) {
            Logger.info(LOG_TAG, "getBabyCam", "////////////>>>>>>>>>>>> device " + device.getMac());
            if(device.getMac().compareToIgnoreCase(attachDev.getMac())==0)
                return true;
        }

        return false;
    }
    
    
    /**
     * Holds the fragment weakly so pending messages do not keep it in memory. A failure closes the
     * panel and offers retry; success moves on to disabling the camera's access point.
     */
    static class ConnectResultHandler extends Handler {
        private final WeakReference<ConnectToWifiFragment2> activityRef;
        private int retryCount = MAX_RETRIES;
        
        public ConnectResultHandler( ConnectToWifiFragment2 activity ) {
            activityRef = new WeakReference<ConnectToWifiFragment2>(activity);
        }
        
        @Override
        public void handleMessage( Message msg ) {
            ConnectToWifiFragment2 activity = activityRef.get();
            if( msg.what==MSG_FAILED ) {
                if( activity.loadingDialog != null ) {
                    activity.loadingDialog.onClose();
                }
                activity.routerConnectDialog.show();
            }
            else if( msg.what==MSG_SUCCESS ) {
                activity.closeApMode();
            }
            
            super.handleMessage(msg);
        }
    }
    
    /**
     * Polling state machine for the phone's router connection. Each handled message, except after
     * the budget is spent, does one step and then decrements retryCount. Example with 5: the
     * checks at counts 5 to 1 take the connect, recheck or scan steps, the check at 0 opens the
     * no-camera page, and any later check only closes the loading panel.
     */
    static class CheckStatusHandler extends Handler {
        private final WeakReference<ConnectToWifiFragment2> activityRef;
        private int retryCount = MAX_RETRIES;
        
        public CheckStatusHandler( ConnectToWifiFragment2 activity, int maxRetry ) {
            activityRef = new WeakReference<ConnectToWifiFragment2>(activity);
            retryCount = maxRetry;
        }
        
        @Override
        public void handleMessage( Message msg ) {
            ConnectToWifiFragment2 activity = activityRef.get();
            
            // Budget spent: retryCount is not decremented on this path, so it stays at -1.
            if( retryCount<0 ) {
                if( activity.loadingDialog != null ) {
                    activity.loadingDialog.onClose();
                }
            } else {
                WifiInfo info = activity.wifiManager.getConnectionInfo();
                
                String ssidString = info.getSSID();
                String ipString = WizardUtils.intToIp(info.getIpAddress());
                
                // The phone is on some network: compare its SSID with the one entered. Quotes are
                // stripped because the connection info may report the SSID wrapped in quotes.
                if( WifiUtils.isLinkReady(activity.wifiManager) && retryCount>0 ) {
                    String strSSID = activity.wifiSettings.getSsid().replace("\"", "");
                    String wifiSSID = ssidString.replace("\"", "");
                    
                    Logger.debug(activity.LOG_TAG, "CheckStatusHandler", "wifi ssid = " + wifiSSID + "  strSSID = " + strSSID);
                    
                    String strOldDevIP = "";
                    
                    Object ipObj = activity.getData("DEVICE_APMODE_IP");
                    
                    if((ipObj!=null) && (ipObj instanceof String))
                    	strOldDevIP = (String) ipObj;
                    
                    if( (wifiSSID!=null) && (wifiSSID.compareTo(strSSID)==0) ) {
                        Logger.debug(activity.LOG_TAG, "CheckStatusHandler", " to scan device ");
                        
                        // No IP yet, or the same IP that was stored under "DEVICE_APMODE_IP",
                        // counts as not yet on the router, so it checks again in 7 s. A new
                        // address starts the device scan.
                        if( (ipString.length()<=0) || (strOldDevIP.compareTo(ipString)==0) ) {
                            Logger.debug(activity.LOG_TAG, "CheckStatusHandler", " connect to router (retry) " + retryCount);
                            
                            activity.scheduleStatusCheck(RETRY_DELAY_MS);
                        } else {
                            activity.startDeviceScan();
                        }
                    } else {
                        Logger.debug(activity.LOG_TAG, "CheckStatusHandler", " connect to router ");
                        
                        // Connected to a different network, so it tries to join the router again;
                        // that call schedules the next check itself.
                        activity.connectMobileToWifi();
                    }
                } else if( !WifiUtils.isLinkReady(activity.wifiManager) && retryCount>0 ) {
                    Logger.debug(activity.LOG_TAG, "CheckStatusHandler", " connect to router");
                    activity.connectMobileToWifi();
                } else if( retryCount>0 ) {
                    Logger.debug(activity.LOG_TAG, "CheckStatusHandler", " connect to router (retry) " + retryCount);
                    activity.scheduleStatusCheck(RETRY_DELAY_MS);
                } else {
                    // Reached only when retryCount is 0, the last check in the budget.
                    Logger.debug(activity.LOG_TAG, "CheckStatusHandler", " to no device page ");
                    activity.pushFragment(new NoBabyCamFragment(), "Wizard_NoBabyCamView");
                }
                
                retryCount--;
                
                super.handleMessage(msg);
            }
        }
    }
}
