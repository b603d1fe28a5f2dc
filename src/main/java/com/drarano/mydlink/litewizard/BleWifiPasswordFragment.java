/*
 * Asks for the Wi-Fi password of the network the phone is on, sends the SSID, password and coded
 * security settings to a camera through the BLE controller stored as BleCrrl, then puts the phone
 * on that network and looks for the camera by MAC over DCP. Control runs from the right button to
 * sendWifiSettings, then to BLE events in onResult, then to ResultHandler, then to repeated checks
 * in WifiStatusHandler, which either reconnect the phone or start a DCP scan. A static retryCount,
 * shared by that handler and the scan callback, limits the checks. Running out of checks, a BLE
 * failure or the progress panel's timeout shows a retry dialog, and a found camera moves the
 * wizard to the set-password page. onPause cancels a queued check and onResume queues it again.
 */
package com.drarano.mydlink.litewizard;

import com.drarano.mydlinkbaby.R;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.drarano.framework.ble.BleController;
import com.drarano.framework.ble.BleDevice;
import com.drarano.framework.ble.BleDevice;
import com.drarano.framework.ble.ResultCallback;
import com.drarano.framework.dcp.DcpController;
import com.drarano.framework.dcp.DcpController.DiscoveryCallback;
import com.drarano.framework.dcp.DcpDevice;
import com.drarano.framework.nusp.model.CameraVendor;
import com.drarano.framework.camera.WirelessController;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.BaseFragment.BottomBarConfig;
import com.drarano.framework.ui.BaseFragment.BottomBarMode;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.CustomDialog.ViewEventListener;
import com.drarano.framework.ui.dialog.DialogCallback;
import com.drarano.framework.ui.dialog.LoadingDialogs.TimeoutListener;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.framework.log.Logger;
import com.drarano.framework.wifi.WifiUtils;
import com.drarano.mydlink.litewizard.WizardData.CameraModel;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

/**
 * BLE progress arrives through onResult and the progress panel's timeout through onTimeout; every
 * failure path posts MSG_NO_DEVICE_PAGE.
 */
public class BleWifiPasswordFragment extends WizardBase implements ResultCallback, TimeoutListener {

    private final String pageTag = "Wizard_BLE_Input_Wifi_PW";
    /**
     * After [WPS] is removed, a capability string equal to this marks an open network: the
     * password field is hidden and OK stays enabled.
     */
    private final String essMarker = "[ESS]";
    private final String wepKeyword = "WEP";
    private final String wpaPskKeyword = "WPA-PSK";
    private final String wpa2PskKeyword = "WPA2-PSK";
    /**
     * Removed before the open-network test, so "[WPS][ESS]" also gets the open layout.
     */
    private final String wpsMarker = "[WPS]";
    private final String tkipKeyword = "TKIP";
    private final String ccmpKeyword = "CCMP";

    private TextView ssidView;
    private TextView passwordLabelView;
    private EditText passwordField;

    private WifiManager wifiManager;
    /**
     * Scan result of the network the phone is connected to; its capabilities feed the layout
     * choice and the security and encryption codes.
     */
    private ScanResult scanResult;
    private WifiStatusHandler checkStatusHandler;
    private DialogCallback progressDialog;
    private DcpController deviceManager;
    private CustomDialog alertDialog;

    /**
     * Replaced in initViews by the connected SSID with quotes removed; this is the value sent to
     * the camera and later compared by WifiStatusHandler through wifiParams.
     */
    private String ssid = "xxxx";
    /**
     * Upper-cased capability string, for example "[WPA2-PSK-CCMP][ESS]"; the send methods search
     * it for keywords.
     */
    private String securityCapabilities;
    /**
     * Handed back to BleSelectWifiFragment on left click; "123456" when the arguments lack the
     * key, and unchanged when there are no arguments.
     */
    private String pinCode;
    /**
     * Lets only the first matching onDeviceFound call push the next page, and lets onScanComplete
     * skip its work after that hit.
     */
    private boolean deviceFound;

    /**
     * String values under ssid, key, mode, security and encryption; filled by the send methods,
     * stored as SelectWireless, and read again by mobileConnectWifi and WifiStatusHandler.
     */
    private HashMap<String, Object> wifiParams;
    private WizardData wizardDataDef;
    private CameraModel matchedDefinition;
    /**
     * Message codes for ResultHandler: 301 shows the retry dialog, and 302 starts a Wi-Fi check 50
     * ms later.
     */
    public static int MSG_NO_DEVICE_PAGE = 301;
    public static int MSG_WIFI_STATE = 302;
    /**
     * Static, so each call to initData replaces it, and BLE and scan callbacks post to the handler
     * created last.
     */
    private static ResultHandler resultHandler;
    /**
     * Static counter shared by WifiStatusHandler and the scan callback. The handler's constructor
     * sets it to maxRetries, each handled check lowers it by one, and a check that finds it at 0
     * shows the retry dialog.
     */
    private static int retryCount = 5;
    /**
     * Delay before the next Wi-Fi check, both after a connect attempt and after resuming with a
     * check pending.
     */
    private final int retryDelayMs = 7000;
    private final int maxRetries = 5;
    private View rootView;
    private BleController bleController;
    /**
     * Changed by resolveDeviceModel only when a camera definition matches; otherwise it keeps its
     * last value, NIPCA at first.
     */
    CameraVendor deviceType = CameraVendor.NIPCA;
    /**
     * Capability string with [WPS] removed; the layout choice and the text watcher compare it with
     * [ESS].
     */
    private String normalizedSecurity = "";
    /**
     * Set in onPause when a status check was queued, so that onResume can queue a new one.
     */
    private boolean checkPending;

    public BleWifiPasswordFragment() {
    }

    /**
     * rootView must be assigned before initViews runs, because that method looks up its child
     * views.
     */
    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {
        rootView = super.onCreateView(layoutinflater, viewgroup, bundle);
        initViews();
        initData();
        deviceLink.logProgress(24);
        return rootView;
    }

    private void initViews() {
        // If the host activity is not a DialogHost, the cast throws and the method returns with no
        // views bound and no listeners set.
        DialogHost ownerActivity;
        try {
            ownerActivity = (DialogHost) getActivity();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug(pageTag, "initViews", e.getMessage());
            return;
        }
        ssidView = (TextView) rootView.findViewById(R.id.msgSSID);
        passwordLabelView = (TextView) rootView.findViewById(R.id.msgPWD);
        passwordField = (EditText) rootView.findViewById(R.id.editPassword);
        wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        // Security comes from the current scan result and the name from the connection info, whose
        // surrounding quotes are stripped below.
        scanResult = WifiUtils.getCurrentScanResult(wifiManager);
        securityCapabilities = scanResult.capabilities.toUpperCase();
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        ssid = wifiInfo.getSSID();
        ssid = ssid.replace("\"", "");
        String currentWifiName = getString(R.string.wifi_network) + " : " + ssid;
        ssidView.setText(currentWifiName);
        String passwordPrompt = getString(R.string.wifiPassword) + " :";
        passwordLabelView.setText(passwordPrompt);
        // One progress panel serves every step; when the 360000 limit passed here runs out, it
        // calls onTimeout through this fragment as TimeoutListener.
        progressDialog = WizardUtils.createPanel(getActivity(), "", 360000, this);
        passwordField.addTextChangedListener(new TextWatcher() {

            private CharSequence editedText;

            @Override
            public void afterTextChanged(Editable editable) {
                // OK becomes enabled at 8 or more characters, the shortest WPA passphrase. On an
                // open network it stays enabled at any length, and otherwise it is disabled. The
                // length is read from the sequence captured in beforeTextChanged.
                if (editedText.length() >= 8) {
                    setLeftRightEnabled(true, true);
                } else {
                    if (normalizedSecurity.equals(essMarker)) {
                        setLeftRightEnabled(true, true);
                    } else {
                        setLeftRightEnabled(true, false);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charsequence, int i, int j, int k) {
                editedText = charsequence;
            }

            @Override
            public void onTextChanged(CharSequence charsequence, int i, int j, int k) {
            }
        });
        // Retry dialog that ResultHandler shows on MSG_NO_DEVICE_PAGE. Every click cancels it; a
        // view tagged CODE_1700 resends with sendWifiSettingsTkipFirst, and CODE_1701 does nothing
        // more.
        alertDialog = WizardUtils.showDialog(ownerActivity, getString(R.string.close),
                getString(R.string.retry),
                getString(R.string.device_connect_router_title),
                getString(R.string.device_connect_router_desc),
                new ViewEventListener() {

                    @Override
                    public void onViewClick(View view) {
                        alertDialog.cancel();
                        if (((Integer) view.getTag()).intValue() == CustomDialog.CODE_1701) {
                        } else {
                            if (((Integer) view.getTag()).intValue() == CustomDialog.CODE_1700) {
                                sendWifiSettingsTkipFirst();
                            }
                        }
                    }

                    @Override
                    public void onItemClick2(AdapterView<?> adapterview, View view, int i,
                            long l) {
                    }

                    @Override
                    public void onCheckedChange(CompoundButton compoundbutton, boolean checkid) {
                    }
                });
        // Example: "[WPS][ESS]" becomes "[ESS]" and gets the open layout, while
        // "[WPA2-PSK-CCMP][WPS][ESS]" keeps the password field.
        normalizedSecurity = securityCapabilities.toUpperCase();
        normalizedSecurity = normalizedSecurity.replace(wpsMarker, "");
        if ((normalizedSecurity.equals(essMarker))) {
            applyOpenNetworkLayout();
        } else {
            applyPasswordLayout();
        }
    }

    private void applyOpenNetworkLayout() {
        // The field is cleared as well as hidden, so the send methods pass an empty key for an
        // open network.
        passwordLabelView.setVisibility(View.GONE);
        passwordField.setText("");
        passwordField.setVisibility(View.GONE);
        setLeftRightEnabled(true, true);
    }

    private void applyPasswordLayout() {
        passwordLabelView.setVisibility(View.VISIBLE);
        passwordField.setVisibility(View.VISIBLE);
        // Disables OK unless the field holds exactly 8 characters; at exactly 8 the button keeps
        // its current state.
        if (passwordField.getText().toString().length() != 8) {
            setLeftRightEnabled(true, false);
        }
    }

    private void initData() {
        // Building the handler also resets the shared static retryCount to maxRetries, which is 5.
        checkStatusHandler = new WifiStatusHandler(this, maxRetries);
        resultHandler = new ResultHandler(this);
        deviceManager = DcpController.getInstance(getActivity().getApplicationContext());
        // Camera definitions shared under WizardLIBDataDef; if the value is missing or of another
        // type, a new WizardData is created instead.
        Object obj = getData("WizardLIBDataDef");
        if (obj != null && (obj instanceof WizardData)) {
            wizardDataDef = (WizardData) obj;
        }
        if (wizardDataDef == null) {
            wizardDataDef = new WizardData();
        }
        Bundle bundle = getArguments();
        if (bundle != null) {
            pinCode = bundle.getString("pincode", "123456");
        }
        if (wifiParams == null) {
            wifiParams = new HashMap<String, Object>();
        }
    }

    @Override
    protected BarConfig createBarConfig() {
        BarConfig barconfig = new BarConfig();
        barconfig.title = getResources().getString(R.string.camera_setup);
        return barconfig;
    }

    @Override
    protected BottomBarConfig getBottomBarConfig() {
        // The left button returns to network selection, and the right button sends the settings.
        getBottomBarSettings().mode = BottomBarMode.BOTTOMBAR_BUTTON_LR;
        getBottomBarSettings().leftText = getResources().getString(R.string.select_wifi_prompt);
        getBottomBarSettings().rightText = getResources().getString(R.string.alert_button_ok);
        return getBottomBarSettings();
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.ble_input_wifi_pw;
    }

    @Override
    protected boolean isSplitLayoutAllowed() {
        return true;
    }

    @Override
    protected void onRightClick() {
        sendWifiSettings();
    }

    @Override
    protected void onLeftClick() {
        // Forwards pinCode so the selection page receives it the same way this page did.
        BleSelectWifiFragment bleselectwifi = new BleSelectWifiFragment();
        Bundle bundle = new Bundle();
        bundle.putString("pincode", pinCode);
        bleselectwifi.setArguments(bundle);
        pushFragment(bleselectwifi, "Wizard_BLE_SelectWifi");
    }

    @Override
    public void onHostBack() {
        super.onHostBack();
    }

    /**
     * Codes security as 0 for exactly [ESS], then 4 for WPA2-PSK, 3 for WPA-PSK and 1 for WEP, and
     * encryption as 2 for CCMP, 3 for TKIP and 0 otherwise, testing WPA2 and CCMP first. Example:
     * "[WPA-PSK-TKIP][WPA2-PSK-CCMP][ESS]" gives security 4 and encryption 2. The settings are
     * sent only when BleCrrl holds a controller with a connected device; otherwise only the
     * progress panel opens. Exceptions are printed and swallowed.
     */
    private void sendWifiSettings() {
        try {
            wifiParams.put("ssid", ssid);
            wifiParams.put("key", passwordField.getText().toString());
            wifiParams.put("mode", "0");
            // Sets the protocol family on WirelessController before anything is sent.
            resolveDeviceModel();
            String s = "0";
            // Only the exact string [ESS] counts as open here; "[WPS][ESS]" matches no keyword and
            // also ends with 0.
            if ((securityCapabilities.length() == 5)
                    && (securityCapabilities.equals("[ESS]"))) {
                s = "0";
            } else if (securityCapabilities.contains(wpa2PskKeyword)) {
                s = "4";
            } else if (securityCapabilities.contains(wpaPskKeyword)) {
                s = "3";
            } else if (securityCapabilities.contains(wepKeyword)) {
                s = "1";
            }
            wifiParams.put("security", s);
            s = "0";
            if (securityCapabilities.contains(ccmpKeyword)) {
                s = "2";
            } else if (securityCapabilities.contains(tkipKeyword)) {
                s = "3";
            }
            wifiParams.put("encryption", s);
            setData("SelectWireless", wifiParams);
            if (progressDialog != null) {
                progressDialog.onMessage(getString(R.string.connect_mobile_to_device_title));
                progressDialog.onOpen();
            }
            bleController = (BleController) getData("BleCrrl");
            if (bleController != null) {
                // Registers this fragment so that BLE progress reaches onResult.
                bleController.setListener(this);
                BleDevice device = bleController.getBleDevice();
                if (device != null && device.isConnected()) {
                    String ssid = (String) wifiParams.get("ssid");
                    String mode = (String) wifiParams.get("mode");
                    String secury = (String) wifiParams.get("security");
                    String encry = (String) wifiParams.get("encryption");
                    String password = (String) wifiParams.get("key");
                    // The password is masked in this log line.
                    String logStr = "BLE setWiFiSetting:ssid=" + ssid + " mode=" + mode + " secury=" + secury + " encry=" + encry + " password=******";
                    deviceLink.logMessage(logStr);
                    bleController.sendUserSettings(ssid, mode, secury,
                            encry, password);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Same as sendWifiSettings, but prefers WPA over WPA2 and TKIP over CCMP
    private void sendWifiSettingsTkipFirst() {
        // Example: "[WPA-PSK-TKIP][WPA2-PSK-CCMP][ESS]" gives security 3 and encryption 3 here,
        // against 4 and 2 from sendWifiSettings; this path is reached only from the retry dialog.
        try {
            wifiParams.put("ssid", ssid);
            wifiParams.put("key", passwordField.getText().toString());
            wifiParams.put("mode", "0");
            resolveDeviceModel();
            String s = "0";
            if ((securityCapabilities.length() == 5)
                    && (securityCapabilities.equals("[ESS]"))) {
                s = "0";
            } else {
                if (securityCapabilities.contains(wpaPskKeyword)) {
                    s = "3";
                } else if (securityCapabilities.contains(wpa2PskKeyword)) {
                    s = "4";
                } else if (securityCapabilities.contains(wepKeyword)) {
                    s = "1";
                }
            }
            wifiParams.put("security", s);
            s = "0";
            if (securityCapabilities.contains(tkipKeyword)) {
                s = "3";
            } else if (securityCapabilities.contains(ccmpKeyword)) {
                s = "2";
            }
            wifiParams.put("encryption", s);
            setData("SelectWireless", wifiParams);
            if (progressDialog != null) {
                progressDialog.onMessage(getString(R.string.connect_mobile_to_device_title));
                progressDialog.onOpen();
            }
            bleController = (BleController) getData("BleCrrl");
            if (bleController != null) {
                bleController.setListener(this);
                BleDevice device = bleController.getBleDevice();
                if (device != null && device.isConnected()) {
                    String ssid = (String) wifiParams.get("ssid");
                    String mode = (String) wifiParams.get("mode");
                    String secury = (String) wifiParams.get("security");
                    String encry = (String) wifiParams.get("encryption");
                    String password = (String) wifiParams.get("key");
                    String logStr = "BLE setWiFiSetting:ssid=" + ssid + " mode=" + mode + " secury=" + secury + " encry=" + encry + " password=******";
                    deviceLink.logMessage(logStr);
                    bleController.sendUserSettings(ssid, mode, secury,
                            encry, password);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the DcpController's device unless AttachDevice holds a DcpDevice. It then takes the
     * first camera definition whose deviceType equals the product name and whose sameGroup accepts
     * the product name and session id. Nothing changes when cameras is null, no device is known or
     * no definition matches.
     */
    public void resolveDeviceModel() {
        DcpDevice dispatchdevice = deviceManager.getDevice();
        Object attachDevice = getData("AttachDevice");
        if (attachDevice != null && (attachDevice instanceof DcpDevice)) {
            dispatchdevice = (DcpDevice) attachDevice;
        }
        if (wizardDataDef.cameras != null && dispatchdevice != null) {
            String deviceType = dispatchdevice.getProductName();
            String firmware = dispatchdevice.getSessionId();
            Logger.info(pageTag, "getParameter", " model " + deviceType + " ver " + firmware);
            matchedDefinition = null;
            for (CameraModel definition: wizardDataDef.cameras) {
                if (deviceType.equals(definition.deviceType) && definition.sameGroup(deviceType, firmware)) {
                    matchedDefinition = definition;
                    break;
                }
            }
            // Pick the protocol family the matched model supports
            if (matchedDefinition != null) {
                // The checks run in order, so a vendor that several codes accept gets NIPCA first;
                // if no code accepts it, neither the controller nor the field changes.
                if (matchedDefinition.supportsCode302(dispatchdevice.getVendor())) {
                    WirelessController.getInstance().setDeviceModel(CameraVendor.NIPCA);
                    this.deviceType = CameraVendor.NIPCA;
                } else if (matchedDefinition.supportsCode303(dispatchdevice.getVendor())) {
                    WirelessController.getInstance().setDeviceModel(CameraVendor.ALPHA);
                    this.deviceType = CameraVendor.ALPHA;
                } else if (matchedDefinition.supportsCode304(dispatchdevice.getVendor())) {
                    WirelessController.getInstance().setDeviceModel(CameraVendor.APPRO);
                    this.deviceType = CameraVendor.APPRO;
                }
            }
        }
    }

    /**
     * Reached through MSG_WIFI_STATE once the camera reports its Wi-Fi state; the first check
     * follows 50 ms later.
     */
    private void scheduleVerifyWifi() {
        scheduleCheck(50);
    }

    /**
     * Security "0" builds an open config and "1" a WEP config; any other code builds WPA. The
     * stored SSID is used as is. The config is stored even when null, but
     * connecting and the 7000 ms recheck happen only for a non-null config.
     */
    public void mobileConnectWifi() {
        Logger.info(pageTag, "mobileConnectWifi", "mobileConnectWifi");
        try {
            if (wifiParams != null && wifiParams.size() != 0) {
                String security = (String) wifiParams.get("security");
                String name = "";
                try {
                    name = (String) wifiParams.get("ssid");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String pwd = (String) wifiParams.get("key");
                WifiConfiguration wc = null;
                // A null security code throws at this call; the outer catch logs it, and no config
                // is stored.
                if (security.compareToIgnoreCase("0") == 0) {
                    wc = WifiUtils.buildOpenConfig(name);
                } else if (security.compareToIgnoreCase("1") == 0) {
                    wc = WifiUtils.buildWepConfig(name, pwd);
                } else {
                    wc = WifiUtils.buildWpaConfig(name, pwd);
                }
                setData("ConnRouterConfig", wc);
                if (wc != null && wifiManager != null) {
                    WifiUtils.connectToNetwork(wifiManager, wc);
                    // Each connect attempt queues the next status check, which keeps the
                    // WifiStatusHandler loop running.
                    scheduleCheck(retryDelayMs);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug(pageTag, "mobileConnectWifi", e.getMessage());
        }
    }

    /**
     * Every check is message 1, which onPause looks for and removes. Each call adds another
     * message, and the panel switches to the verify text.
     */
    public void scheduleCheck(int i) {
        if (progressDialog != null) {
            progressDialog.onMessage(getString(R.string.BLE_VERIFY_WIRELESS_SETTINGS));
        }
        checkStatusHandler.sendEmptyMessageDelayed(1, i);
    }

    /**
     * Starts a DCP discovery with 300000 passed as its limit. A match, found in onDeviceFound or
     * at onScanComplete, stops the scan, resets the client, closes the panel and opens
     * SetDevicePasswordFragment for AttachDevice. No match at completion resets retryCount to 5
     * and shows the retry dialog.
     */
    public void scanForDevice() {
        deviceFound = false;
        deviceManager.startScan(new DiscoveryCallback() {
            @Override
            public void onDeviceFound() {
                // Every discovered device triggers a full match over the device list; deviceFound
                // keeps later callbacks from pushing the page again.
                if (findMatchingDevice() && !deviceFound) {
                    deviceLink.logDcpStatus(deviceManager);
                    DcpController.getInstance(getActivity()).stopScan();
                    DcpController.getInstance(getActivity()).resetClient();
                    deviceFound = true;
                    Logger.debug(pageTag, "onAddDCPDevices",
                            "////////////>>>>>>>>>>>> find device ");
                    try {
                        if (progressDialog != null) {
                            progressDialog.onClose();
                        }
                        Object obj = getData("AttachDevice");
                        DcpDevice devTmp = null;
                        if (obj != null && (obj instanceof DcpDevice)) {
                            devTmp = (DcpDevice) obj;
                        }
                        // devTmp stays null when AttachDevice does not hold a DcpDevice, and it is
                        // passed on as it is.
                        WizardFlow.getInstance(getActivity()).setDevicePassword(devTmp);
                        pushFragment(new SetDevicePasswordFragment(),
                                "Wizard_SetDevicePassword");
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.error(pageTag, "onAddDCPDevices", " " + e.getMessage());
                    }
                }
            }
            @Override
            public void onScanComplete() {
                if (!deviceFound) {
                    deviceLink.logDcpStatus(deviceManager);
                    DcpController.getInstance(getActivity()).stopScan();
                    DcpController.getInstance(getActivity()).resetClient();
                    // Checks the collected list once more; a match here leads to the same page as
                    // onDeviceFound.
                    if (!findMatchingDevice()) {
                        if (progressDialog != null) {
                            progressDialog.onClose();
                        }
                        deviceLink.logMessage("TIMEOUT");
                        // Restores the shared counter, so a later round of checks starts from five
                        // again.
                        retryCount = 5;
                        resultHandler.sendEmptyMessage(MSG_NO_DEVICE_PAGE);
                    } else {
                        Logger.debug(pageTag, "onScanFinish",
                                "////////////>>>>>>>>>>>> find device ");
                        if (progressDialog != null) {
                            progressDialog.onClose();
                        }
                        Object obj = getData("AttachDevice");
                        DcpDevice devTmp = null;
                        if (obj != null && (obj instanceof DcpDevice)) {
                            devTmp = (DcpDevice) obj;
                        }
                        WizardFlow.getInstance(getActivity()).setDevicePassword(devTmp);
                        pushFragment(new SetDevicePasswordFragment(),
                                "Wizard_SetDevicePassword");
                    }
                }
            }
        }, 300000);
        deviceLink.logConnect(deviceManager.getMaskedLastMessage());
    }

    /**
     * Compares each DCP device's MAC with the BleDeviceInfo MAC, with colons removed and case
     * ignored, so "AA:BB:CC:00:11:22" matches "aabbcc001122". The first match is stored as
     * AttachDevice. Returns false when there is no BLE controller or BLE device.
     */
    public boolean findMatchingDevice() {
        boolean found = false;
        List<DcpDevice> devices = deviceManager.getDevices();
        BleController bleController = (BleController) getData("BleCrrl");
        BleDevice bleDevice = bleController != null ? bleController.getBleDevice() : null;
        if (bleController != null && bleDevice != null) {
            String mac = "";
            BleDevice.DeviceInfo bleDeviceInfo = (BleDevice.DeviceInfo) getData("BleDeviceInfo");
            if (bleDeviceInfo != null) {
                mac = bleDeviceInfo.mac.replace(":", "");
            }
            for (int i = 0; i < devices.size(); i++) {
                if (devices.get(i).getMac().replace(":", "").compareToIgnoreCase(mac) == 0) {
                    setData("AttachDevice", devices.get(i));
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Detaches this fragment from the BLE controller, disconnects it, and closes the panel; called
     * on BLE failure, on pause and on timeout.
     */
    private void releaseResources() {
        if (bleController != null) {
            bleController.removeListener(this);
            bleController.disconnect();
        }
        if (progressDialog != null) {
            progressDialog.onClose();
        }
    }

    /**
     * Runs each Wi-Fi status check on message 1 and holds the fragment weakly, doing nothing once
     * it is gone. With retryCount at 5, the checks at 5 down to 1 either scan for the camera or
     * reconnect the phone, and the check that finds 0 posts MSG_NO_DEVICE_PAGE.
     */
    static class WifiStatusHandler
            extends Handler {

        private final WeakReference<BleWifiPasswordFragment> fragmentRef;

        public WifiStatusHandler(BleWifiPasswordFragment fragment, int mCheckStatusTimes) {
            fragmentRef = new WeakReference<BleWifiPasswordFragment>(fragment);
            // Writes the shared static counter, not a field of this handler.
            retryCount = mCheckStatusTimes;
        }

        @Override
        public void handleMessage(Message message) {
            BleWifiPasswordFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            // A negative count only closes the panel and skips the decrement below, so the count
            // stays negative.
            if (retryCount < 0) {
                if (fragment.progressDialog != null) {
                    fragment.progressDialog.onClose();
                }
            } else {

                WifiInfo wifiInfo = fragment.wifiManager.getConnectionInfo();
                String ssid = wifiInfo.getSSID();
                WizardUtils.intToIp(wifiInfo.getIpAddress());
                // The phone has a network link: if it is the network sent to the camera, start
                // looking for the camera; otherwise reconnect, which queues the next check.
                if (WifiUtils.isLinkReady(fragment.wifiManager)
                        && retryCount > 0) {
                    String strSSID = (String) fragment.wifiParams.get("ssid");
                    strSSID = strSSID.replace("\"", "");
                    ssid = ssid.replace("\"", "");
                    Logger.debug(fragment.pageTag, "CheckStatusHandler", "wifi ssid = " + ssid + "  strSSID = " + strSSID);
                    // Both sides have quotes removed. The
                    // comparison is exact and case-sensitive, so "Home" and "home" count as
                    // different networks.
                    if (ssid != null
                            && (ssid.compareTo(strSSID) == 0)) {
                        Logger.debug(fragment.pageTag, "CheckStatusHandler",
                                " to scan device ");
                        fragment.scanForDevice();
                    } else {
                        Logger.debug(fragment.pageTag, "CheckStatusHandler",
                                " connect to router ");
                        fragment.mobileConnectWifi();
                    }
                } else if (!WifiUtils.isLinkReady(fragment.wifiManager)
                        && retryCount > 0) {
                    Logger.debug(fragment.pageTag, "CheckStatusHandler",
                            " connect to router");
                    fragment.mobileConnectWifi();
                } else {
                    if (retryCount > 0) {
                        Logger.debug(fragment.pageTag, "CheckStatusHandler",
                                " connect to router (retry) " + retryCount);
                        fragment.scheduleCheck(fragment.retryDelayMs);
                    } else {
                        // At a count of 0 the counter goes back to maxRetries before the retry
                        // dialog is requested.
                        retryCount = fragment.maxRetries;
                        Logger.debug(fragment.pageTag, "CheckStatusHandler",
                                " to no device page ");
                        resultHandler.sendEmptyMessage(MSG_NO_DEVICE_PAGE);
                    }
                }
                // Runs after every non-negative branch, so the reset to 5 above leaves 4.
                retryCount--;
                super.handleMessage(message);
            }
        }
    }

    /**
     * Handles BLE events after sendUserSettings. CONNECT_WIFI_OK asks for the Wi-Fi state, and
     * WIFI_STATE_OK posts MSG_WIFI_STATE, which starts the checks. DISCONNECTED, FAILED and any
     * unlisted code release the link and show the retry dialog. Unlock, connect, service-ready and
     * AP-info events are only logged.
     */
    @Override
    public void onResult(int idx, Object data) {
        Logger.debug(pageTag, "onDeviceRcv", "Event type = " + idx);
        if (idx == BleController.MSG_UNLOCKED) {
            Logger.debug(pageTag, "onDeviceRcv", "BLE_SUCCESS_UNLOCK");
            deviceLink.logMessage("BLE_SUCCESS_UNLOCK");
        } else if (idx == BleController.MSG_CONNECTED) {
            Logger.debug(pageTag, "onDeviceRcv", "BLE_CONNECT");
            deviceLink.logMessage("BLE_CONNECT");
        } else if (idx == BleController.MSG_SERVICE_READY) {
            Logger.debug(pageTag, "onDeviceRcv", "BLE_SERVICE_READY");
            deviceLink.logMessage("BLE_SERVICE_READY");
        } else if (idx == BleController.MSG_AP_INFO) {
            Logger.debug(pageTag, "onDeviceRcv", "BLE_RECEIVE_APINFO");
            deviceLink.logMessage("BLE_RECEIVE_APINFO");
        } else if (idx == BleController.MSG_CONNECT_WIFI_OK) {
            Logger.debug(pageTag, "onDeviceRcv", "BLE_SUCCESS_CHANGEWIFI");
            deviceLink.logMessage("BLE_SUCCESS_CHANGEWIFI");
            bleController.queryWifiState(true);
        } else if (idx == BleController.MSG_WIFI_STATE_OK) {
            Logger.debug(pageTag, "onDeviceRcv", "BLE_SUCCESS_GETWIFISTATE");
            deviceLink.logMessage("BLE_SUCCESS_GETWIFISTATE");
            resultHandler.sendEmptyMessage(MSG_WIFI_STATE);
        } else if (idx == BleController.MSG_DISCONNECTED) {
            Logger.debug(pageTag, "onDeviceRcv", "BLE_DISCONNECT");
            deviceLink.logMessage("BLE_DISCONNECT");
            releaseResources();
            resultHandler.sendEmptyMessage(MSG_NO_DEVICE_PAGE);
        } else if (idx == BleController.MSG_FAILED) {
            Logger.debug(pageTag, "onDeviceRcv", "BLE_FAIL");
            deviceLink.logMessage("BLE_FAIL");
            releaseResources();
            resultHandler.sendEmptyMessage(MSG_NO_DEVICE_PAGE);
        } else {
            releaseResources();
            resultHandler.sendEmptyMessage(MSG_NO_DEVICE_PAGE);
        }
    }

    @Override
    public void onPause() {
        try {
            // Records whether a check was queued before removing it. The BLE link and the DCP scan
            // are dropped as well, so after resume only the Wi-Fi check runs again and no settings
            // are resent.
            checkPending = checkStatusHandler.hasMessages(1);
            checkStatusHandler.removeMessages(1);
            releaseResources();
            if (deviceManager != null) {
                deviceManager.stopScan();
                deviceManager.resetClient();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (checkPending) {
            checkPending = false;
            // The resumed check comes after retryDelayMs and uses retryCount as it stood at pause.
            scheduleCheck(retryDelayMs);
        }
    }

    /**
     * The progress panel's limit has run out: BLE and DCP work stop and the retry dialog is
     * requested.
     */
    @Override
    public void onTimeout() {
        releaseResources();
        if (deviceManager != null) {
            deviceManager.stopScan();
        }
        if (bleController != null) {
            bleController.disconnect();
        }
        resultHandler.sendEmptyMessage(MSG_NO_DEVICE_PAGE);
    }

    /**
     * Receives MSG_NO_DEVICE_PAGE and MSG_WIFI_STATE from BLE and scan callbacks. It is created in
     * initData, so it handles them on the thread that built the view.
     */
    static class ResultHandler
            extends Handler {

        private final WeakReference<BleWifiPasswordFragment> fragmentRef;

        public ResultHandler(BleWifiPasswordFragment owner) {
            fragmentRef = new WeakReference<BleWifiPasswordFragment>(owner);
        }

        @Override
        public void handleMessage(Message message) {
            BleWifiPasswordFragment fragment = fragmentRef.get();
            int what = message.what;
            if (what == MSG_NO_DEVICE_PAGE) {
                if (fragment.progressDialog != null) {
                    fragment.progressDialog.onClose();
                }
                // Shows the retry dialog built in initViews; its CODE_1700 option resends the
                // settings with TKIP-first codes.
                fragment.alertDialog.show();
            } else if (what == MSG_WIFI_STATE) {
                fragment.scheduleVerifyWifi();
            }
            super.handleMessage(message);
        }

    }


}
