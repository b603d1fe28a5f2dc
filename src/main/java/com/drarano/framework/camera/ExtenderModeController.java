/*
 * Switches a camera's wireless extender mode and reads its wireless state through /wireless.cgi,
 * each call on a new background thread. Both methods parse the key/value reply with parseKeyValues
 * and reduce it to an integer code plus an SSID: 1 when wireless is disabled, 2 for WirelessMode
 * 0, 3 for WirelessMode 1, and 4 for an empty reply or an error. The decoding is written out the
 * same way in both methods.
 */
package com.drarano.framework.camera;

import java.util.Map;

/**
 * A lazily created singleton; getInstance returns the same object to every caller.
 */
public class ExtenderModeController extends HttpCommandClient {

    private static ExtenderModeController instance = null;

    public static ExtenderModeController getInstance() {
        if (instance == null) {
            instance = new ExtenderModeController();
        }

        return instance;
    }

    private ExtenderModeController() {
        LOG_TAG = "ExtenderModeController";
    }

    /**
     * extenderMode is one of the codes 1 to 4 set below; ssid is "" for code 1 and null for code
     * 4.
     */
    public interface ExtenderModeListener {
        void onMode(int extenderMode, String ssid);
    }

    /**
     * Switch extender mode on or off and report the resulting wireless state.
     */
    public void setExtenderMode(final boolean mode, final ExtenderModeListener listener) {
        new Thread() {
            private Map<String, String> result;

            @Override
            public void run() {
                String path = null;
                if (mode) {
                    //启动 extender mode, loop=no
                    path = "/wireless.cgi?WirelessMode=1&ConfigReboot=no";
                } else {
                    //停止 extender mode, loop=no
                    path = "/wireless.cgi?WirelessMode=0&ConfigReboot=no";
                }

                try {
                    // The reply to the set request is decoded exactly like a read, so the listener
                    // sees the state the camera returns in that reply.
                    result = parseKeyValues(fetchLines(path));
                    if (result != null && result.size() > 0) {

                        String ssid = null;
                        // SSID is used when APSSID is "", APExtendName is missing, or APExtendName
                        // is "0"; otherwise APSSID is used, which is null if that key is absent.
                        if ("".equals(result.get("APSSID")) || result.get("APExtendName") == null || "0".equals(result.get("APExtendName"))) {
                            ssid = result.get("SSID");
                        } else {
                            ssid = result.get("APSSID");
                        }
                        // WirelessDisable is checked before WirelessMode; if either holds any
                        // other value or is missing, no callback is made at all.
                        if ("1".equals(result.get("WirelessDisable"))) {
                            listener.onMode(1, "");
                        } else if ("0".equals(result.get("WirelessDisable"))) {
                            if ("1".equals(result.get("WirelessMode"))) {
                                listener.onMode(3, ssid);
                            } else if ("0".equals(result.get("WirelessMode"))) {
                                listener.onMode(2, ssid);
                            }
                        }
                    } else {
                        // Code 4 covers both an empty reply and any exception; listener must be
                        // non-null since none of these calls check it.
                        listener.onMode(4, null);
                    }
                } catch (Exception e) {
                    listener.onMode(4, null);
                    e.printStackTrace();
                    logError("setExtenderMode", e);
                }
            }
        }.start();
    }

    /**
     * Read the current wireless state.
     */
    public void getExtenderMode(final ExtenderModeListener listener) {
        new Thread() {
            private Map<String, String> result;

            @Override
            public void run() {
                String path = null;
                // Reads with no query, then decodes exactly as setExtenderMode does.
                path = "/wireless.cgi";
                try {
                    result = parseKeyValues(fetchLines(path));
                    if (result != null && result.size() > 0) {
                        String ssid = null;
                        if ("".equals(result.get("APSSID")) || result.get("APExtendName") == null || "0".equals(result.get("APExtendName"))) {
                            ssid = result.get("SSID");
                        } else {
                            ssid = result.get("APSSID");
                        }
                        if ("1".equals(result.get("WirelessDisable"))) {
                            listener.onMode(1, "");
                        } else if ("0".equals(result.get("WirelessDisable"))) {
                            if ("1".equals(result.get("WirelessMode"))) {
                                listener.onMode(3, ssid);
                            } else if ("0".equals(result.get("WirelessMode"))) {
                                listener.onMode(2, ssid);
                            }
                        }
                    } else {
                        listener.onMode(4, null);
                    }
                } catch (Exception e) {
                    listener.onMode(4, null);
                    e.printStackTrace();
                    logError("getNewExtenderMode", e);
                }
            }
        }.start();
    }
}
