/*
 * Joins the phone to a camera's Wi-Fi access point, then finds the camera on that network with
 * DcpController, and reports progress to a StatusListener through numeric codes. connectToDevice
 * builds a WifiConfiguration (security 0 is open, 1 is WEP, anything else is WPA), starts the
 * connection and schedules ConnectStatusHandler to check after connectTimeout. The handler
 * compares the SSID and IP, then reconnects, waits again or reports a result. Once the phone is
 * connected with an address, startScan runs if setDeviceInfo enabled it, and getDevice matches the
 * discovered devices against model, version, MAC and modelCatalog. ssid, password and securityMode
 * are shared between the flow and the handler, and setLogger must be called before a scan because
 * the scan callbacks use logger directly.
 */
package com.drarano.mydlink.litewizard;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.drarano.framework.log.Logger;
import com.drarano.framework.wifi.WifiUtils;
import com.drarano.framework.dcp.DcpController;
import com.drarano.framework.dcp.DcpDevice;

import java.lang.ref.WeakReference;
import java.util.List;

public class WifiSetupFlow {

    final String logTag = "SetupFlowFunc";

    private Context context;
    /**
     * Milliseconds between connection checks.
     */
    private final int connectTimeout = 7000;
    /**
     * Number of checks the handler runs before it reports 9002.
     */
    private final int maxRetries = 5;
    String ssid;
    String password;
    int securityMode;

    public WifiConfiguration getWifiConfiguration() {
        return wifiConfig;
    }

    WifiConfiguration wifiConfig;

    ConnectStatusHandler statusHandler;

    StatusListener listener;
    /**
     * scanPending is true only when setDeviceInfo received both a model and a version; deviceFound
     * limits each scan to one 9005 report from onDeviceFound.
     */
    boolean scanPending, deviceFound;
    /**
     * Defaults to 90 seconds.
     */
    private int scanTimeout = 1000 * 90;
    // master model list with category data, passed in at construction
    WizardData modelCatalog;
    // device data during setup processing
    String model, version, mac;
    // catalog entry matched by the last device lookup
    WizardData.CameraModel model_detail;

    DcpController dcpManager;
    WifiManager wifiManager;
    SetupLogger logger;

    public WifiSetupFlow(Context context, WizardData catalog) {

        this.context = context;
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        statusHandler = new ConnectStatusHandler(this, maxRetries);
        dcpManager = DcpController.getInstance(context);
        scanPending = deviceFound = false;
        modelCatalog = catalog;
    }

    public void setLogger(SetupLogger lgr) {
        logger = lgr;
    }

    public void setListener(StatusListener listener) {

        this.listener = listener;
    }

    public interface StatusListener {
        void onStatusChanged(int status, Object data);
    }


    public void setScanTimeout(int timeout) {

        scanTimeout = timeout;
    }


    /**
     * A null model or version becomes an empty string and disables the scan. A version containing
     * B with one of the six listed models uppercases the model and adds "B1" if it is missing; for
     * example, "dcs-930l" with "B2" becomes "DCS-930LB1". In all other cases the model is kept as
     * given.
     */
    public void setDeviceInfo(String modelIn, String versionIn, String macIn) {

        scanPending = true;
        if (modelIn == null) { model = ""; scanPending = false; } else model = modelIn;

        if (versionIn == null) { version = ""; scanPending = false; } else version = versionIn;

        if (modelIn != null && versionIn != null) {
            String ver = versionIn.toUpperCase();
            String mod = modelIn.toUpperCase();

            if (ver.contains("B")) {

                if (mod.contains("DCS-930L") || mod.contains("DCS-932L") || mod.contains("DCS-942L") ||
                        mod.contains("DCS-2132L") || mod.contains("DCS-5222L") || mod.contains("DCS-936L")) {

                    model = mod.endsWith("B1") ? mod : mod + "B1";
                    version = versionIn;
                }
            }
        }

        mac = macIn;
    }

    /**
     * A null SSID or password reuses the stored credentials, and the call returns false if none
     * are stored. Returning true only means a check has been scheduled; the outcome arrives
     * through the handler.
     */
    public boolean connectToDevice(String strSSID, String strPWD, int security) {
        try {

            if (strSSID == null || strPWD == null) {
                if (ssid == null)
                    return false;
            } else {
                ssid = strSSID;
                password = strPWD;
                securityMode = security;
            }

            if(this.securityMode == 0){
                wifiConfig = WifiUtils.buildOpenConfig(this.ssid);
            } else if (this.securityMode == 1) {
                wifiConfig = WifiUtils.buildWepConfig(this.ssid, this.password);
            } else {
                wifiConfig = WifiUtils.buildWpaConfig(this.ssid, this.password);
            }

            if (wifiConfig != null && wifiManager != null) {

                // The connect result is not used; the delayed check decides what happens next.
                if (WifiUtils.connectToNetwork(wifiManager, wifiConfig)) {
                    //Wifi is connecting now
                }
                connectDelayed(ssid, password, securityMode, connectTimeout);
            } else {

                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.debug(logTag, "connectToDevice", ex.getMessage());
            return false;
        }
        return true;
    }


    /**
     * Stores the credentials, turning a null password into an empty one, and posts an empty
     * message to the handler after the given delay; a null SSID posts nothing.
     */
    public void connectDelayed(String ssid, String password, int security, int milliseconds) {

        if (ssid != null) {
            if (password == null)
                password = "";
            this.ssid = ssid;
            this.password = password;
            this.securityMode = security;

            Message msg = new Message();
            msg.setData(new Bundle());
            statusHandler.sendMessageDelayed(msg, milliseconds);

        }
    }

    public void stop() {

        // Each step has its own try block, so a failure to stop the scan still lets the client
        // reset.
        try {
            dcpManager.stopScan();
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.error(logTag, "stop", " stopScanBabyCam Exception!! ");
        }
        try {
            dcpManager.resetClient();
        } catch (Exception ex1) {
            ex1.printStackTrace();
            Logger.error(logTag, "stop", " stopDCP Exception!! ");
        }
    }

    /**
     * A 9005 can come either from onDeviceFound as soon as a match appears or from onScanComplete;
     * deviceFound keeps onScanComplete from reporting the same device again. The last DCP message
     * is logged right after the scan starts.
     */
    public void startScan() {

        deviceFound = false;

        dcpManager.startScan(new DcpController.DiscoveryCallback() {
            @Override
            public void onDeviceFound() {
                Logger.debug(logTag, "onAddDCPDevices", " ");

                DcpDevice dcpDevice = getDevice();

                if (dcpDevice != null && deviceFound == false) {

                    // The exchanged messages are logged before the scan is stopped and the client
                    // reset.
                    logger.logDcpStatus(dcpManager);

                    dcpManager.stopScan();
                    dcpManager.resetClient();

                    deviceFound = true;
                    dcpManager.setDevice(dcpDevice);
                    // matching device selected
                    if (listener != null) listener.onStatusChanged(9005, dcpDevice);

                }
            }

            @Override
            public void onScanComplete() {
                if (deviceFound == false) {

                    logger.logDcpStatus(dcpManager);

                    // When no early match occurred, the final device list is checked once more; if
                    // there is still no match, 9006 and "TIMEOUT" are reported.
                    DcpDevice dcpDevice = getDevice();
                    if (dcpDevice == null) {

                        // no matching device before the scan timed out
                        if (listener != null)
                            listener.onStatusChanged(9006, null);
                        logger.logMessage("TIMEOUT");
                        return;
                    }
                    dcpManager.setDevice(dcpDevice);
                    if (listener != null) listener.onStatusChanged(9005, dcpDevice);

                }
            }
        }, scanTimeout);

        logger.logConnect(dcpManager.getMaskedLastMessage());
    }


    /**
     * A device matches when its product name equals model and its one-letter revision equals
     * version ignoring case. If a MAC is set, it must also match ignoring colons and case; if not,
     * the device must be primary. A catalog entry must also accept the device before it is
     * returned.
     */
    public DcpDevice getDevice() {

        List<DcpDevice> device_list = dcpManager.getDevices();
        DcpDevice dcpDevice = null;

        if (modelCatalog.cameras != null) {

            for (DcpDevice dev : device_list) {
                dcpDevice = dev;
                String ses_id = dcpDevice.getProductName();
                String ses_ver = dcpDevice.getSessionId();

                Logger.info(logTag, "getBabyCam", " model " + ses_id + " ver " + ses_ver);

                Logger.info(logTag, "getBabyCam", "to find model " + model + " ver " + version);

                // The session id is reduced to its first character; a missing or non-letter value
                // becomes "A". For example, "B2" becomes "B" and "1" becomes "A".
                if (ses_ver == null)
                    ses_ver = "A";
                if (ses_ver.length() > 1)
                    ses_ver = ses_ver.substring(0, 1);
                char ch = ses_ver.charAt(0);
                if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')) {

                } else {
                    ses_ver = "A";
                }

                // This truncates the version field itself, so "B1" is stored as "B" for later
                // calls too.
                if (version.length() > 1)
                    version = version.substring(0, 1);

                if (ses_id.equals(model)
                        && ses_ver.equalsIgnoreCase(version)) {

                    if (mac != null && mac.length() > 0) {
                        try {
                            // If the comparison throws, the device is not skipped and goes on to
                            // the catalog check.
                            if (dcpDevice.getMac().replace(":", "").compareToIgnoreCase(mac.replace(":", "")) != 0)
                                continue;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Logger.debug(logTag, "getBabyCam", ex.getMessage());
                        }
                    } else {
                        if (!dcpDevice.isPrimary())
                            continue;
                    }
                    model_detail = null;

                    // The first entry that accepts the device wins: either its deviceType equals
                    // the product name and sameGroup agrees, or, for a B revision, filterModel
                    // returns an entry.
                    for (WizardData.CameraModel modelInfo : modelCatalog.cameras) {
                        Logger.info(logTag, "getBabyCam", " model " + modelInfo.modelName + " ver " + modelInfo.deviceType + " category " + modelInfo.category);
                        if (ses_id.equals(modelInfo.deviceType)) {
                            if (modelInfo.sameGroup(ses_id, ses_ver)) {
                                model_detail = modelInfo;
                                break;
                            }
                        }
                        if (ses_ver.contains("B")) {
                            model_detail = modelInfo.filterModel(model, ses_ver, modelInfo);

                            if (model_detail != null) {
                                break;
                            }
                        }
                    }
                    if (model_detail != null) {
                        return dcpDevice;
                    }
                }
            }
        } else {
            return dcpDevice;
        }
        return null;
    }

    /**
     * Holds the flow through a WeakReference, so pending messages do not keep it alive; if the
     * flow has been collected, the check ends quietly. It is built with the default Handler
     * constructor, so it runs on the looper of the thread that constructed the flow.
     */
    static class ConnectStatusHandler extends Handler {
        private final WeakReference<WifiSetupFlow> flow;
        private int retriesLeft = 5;

        public ConnectStatusHandler(WifiSetupFlow flowIn, int retries) {
            flow = new WeakReference<>(flowIn);
            retriesLeft = retries;
        }

        public void setRetries(int max){
            this.retriesLeft = max;
        }

        @Override
        public void handleMessage(Message msg) {
            WifiSetupFlow actFlow = flow.get();
            if (actFlow == null)
                return;
            WifiInfo con = actFlow.wifiManager.getConnectionInfo();
            String cssid = con.getSSID();
            String ip = WizardUtils.intToIp(con.getIpAddress());


            Logger.debug(actFlow.logTag, actFlow.logTag, "CheckStatusHandler ssid = " + cssid + "  ip= " + ip);
            if (WifiUtils.isLinkReady(actFlow.wifiManager) && retriesLeft > 0) {

                // getSSID may wrap the name in double quotes, so quotes are removed from both
                // sides before an exact, case-sensitive comparison.
                String strSSID = actFlow.ssid.replace("\"", "");
                cssid = cssid.replace("\"", "");
                Logger.debug(actFlow.logTag, actFlow.logTag, "wifi ssid = " + cssid + "  strSSID = " + strSSID + "  ip= " + ip);

                if (cssid != null && cssid.compareTo(strSSID) == 0) {

                    // mobile data is active, warn instead of continuing
                    if (WifiUtils.isMobileNetworkActive(actFlow.context)) {

                        if (actFlow.listener != null)
                            actFlow.listener.onStatusChanged(9007, null);
                        return;
                    }

                    // An empty address string is treated as not yet assigned, and the check is
                    // scheduled again after connectTimeout.
                    if (ip.length() > 0) {
                        // connected to the device's access point
                        if (actFlow.listener != null) {
                            actFlow.listener.onStatusChanged(9001, null);
                        }
                        if (actFlow.scanPending) {
                            actFlow.startScan();
                        }
                    } else {
                        actFlow.connectDelayed(actFlow.ssid, actFlow.password, actFlow.securityMode, actFlow.connectTimeout);
                    }

                } else {
                    // Connected to a different network, so the device network is configured and
                    // joined again.
                    actFlow.connectToDevice(actFlow.ssid, actFlow.password, actFlow.securityMode);
                }
            } else if (!WifiUtils.isLinkReady(actFlow.wifiManager) && retriesLeft > 0) {
                actFlow.connectToDevice(actFlow.ssid, actFlow.password, actFlow.securityMode);
            } else if (retriesLeft > 0) {
                actFlow.connectDelayed(actFlow.ssid, actFlow.password, actFlow.securityMode, actFlow.connectTimeout);
            } else if (actFlow.listener != null) {
                // out of retries
                actFlow.listener.onStatusChanged(9002, null);
            }
            // The counter goes down after every message whatever branch ran, and nothing here
            // resets it. With 5 retries, five checks run and a sixth message reports 9002.
            retriesLeft--;
            super.handleMessage(msg);


        }

    }


}
