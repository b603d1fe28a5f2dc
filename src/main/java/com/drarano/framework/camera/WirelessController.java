/*
 * Singleton that reads and changes a camera's wireless settings over the inherited HTTP command
 * client, picking CGI paths and parameter names by whether the inherited deviceModel is
 * CameraVendor.ALPHA. applyConfig and setWirelessEnabled build a parameter map and pass it to
 * submitSettings, which turns it into a request path and sends it on a new thread. The config
 * read, site survey and access-point calls also fetch response lines on a background thread, parse
 * them, and report through the callback interfaces, so callbacks run on that worker thread and not
 * on the caller's. Survey responses are key=value lines that parseWirelessList groups into
 * DeviceInfo entries, with each ssid line starting a new entry.
 */
package com.drarano.framework.camera;

import android.text.TextUtils;
import android.util.Log;

import com.drarano.framework.nusp.model.CameraVendor;
import com.drarano.framework.nusp.model.DeviceInfo;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WirelessController extends HttpCommandClient {

    /**
     * Single shared instance, created by the first getInstance call and returned by every later
     * one.
     */
    private static WirelessController instance;

    private WirelessController() {
        // Sets the LOG_TAG field inherited from HttpCommandClient.
        LOG_TAG = "WirelessController";
    }

    public static WirelessController getInstance() {
        if (instance == null) {
            instance = new WirelessController();
        }
        return instance;
    }


    /**
     * onSuccess means the response had at least one line, onFailure means an empty or null
     * response or input that applyConfig rejected before sending, and onException means the
     * request threw.
     */
    public interface ActionCallback {
        public void onSuccess();

        public void onException();

        public void onFailure();
    }

    /**
     * onSuccess receives the parsed key/values of the response, and onFailure is called when the
     * request or parsing threw.
     */
    public interface MapCallback {
        public void onSuccess(Map<String, String> result);

        public void onFailure();
    }

    /**
     * networks is null when the request threw or the response was empty.
     */
    public interface WirelessListCallback {
        public void onList(ArrayList<DeviceInfo> networks);
    }

    public interface BooleanCallback {
        public void onResult(boolean result);
    }


    /**
     * Holders for callers to set and read; no method in this class reads or writes them apart from
     * the accessors, and networks starts as an empty list.
     */
    private ArrayList<DeviceInfo> networks = new ArrayList<DeviceInfo>();
    private DeviceInfo current;

    public void setNetworks(ArrayList<DeviceInfo> networks) {
        this.networks = networks;
    }

    public ArrayList<DeviceInfo> getNetworks() {
        return networks;
    }

    public void setCurrent(DeviceInfo current) {
        this.current = current;
    }

    public DeviceInfo getCurrent() {
        return current;
    }

    /**
     * Builds vendor-specific parameters from info and submits them, or calls onFailure without
     * sending anything when the security settings can't be mapped. For ALPHA, a security type of 1
     * with the key "abcde" gives code "2" and sends Key1 and TxKey, while other accepted modes
     * send PreSharedKey. A security type that is not an integer makes Integer.parseInt throw on
     * the caller's thread.
     */
    public void applyConfig(DeviceInfo info, final ActionCallback callback) {
        Map<String, Object> dic = new HashMap<String, Object>();

        if (deviceModel == CameraVendor.ALPHA) {
            int mode = Integer.parseInt(info.getSecurityType());
            String encryptCode = getEncryptionCode(mode, info.getKey());
            if (TextUtils.isEmpty(encryptCode)) {
                callback.onFailure();
                return;
            }
            dic.put("WirelessDisable", "0");

            // SSID and key values are URL-encoded here because they are placed straight into the
            // request path.
            dic.put("SSID", URLEncoder.encode(info.getSsid()));
            dic.put("WEPEncryption", encryptCode);
            dic.put("WEPKeyFormat", "0");

            if (mode == 1) {
                dic.put("Key1", URLEncoder.encode(info.getKey()));
                dic.put("TxKey", "1");
            } else {
                dic.put("PreSharedKey", URLEncoder.encode(info.getKey()));
            }
        } else {
            String ascEncryption = info.getEncryption();
            String ascAuth = info.getAuth();

            dic.put("enable", "on");
            dic.put("essid", URLEncoder.encode(info.getSsid()));

            // The literal string "null" is handled the same as "none", giving an open network.
            if (ascEncryption.equals("none") || ascEncryption.equals("null")) {
                dic.put("auth", "open");
                dic.put("encryption", "none");
            } else if (ascEncryption.equals("WEP")) {
                // A WEP key of 10 hex characters gives keylength 64 and one of 26 gives 128; any
                // other length leaves keylength empty but the request is still sent.
                String keyLength = "";
                if (info.getKey().length() == 10) // 64 bit
                    keyLength = "64";
                else if (info.getKey().length() == 26) // 128 bit
                    keyLength = "128";

                // Only the WEP branch defaults a missing auth to "open"; the TKIP/AES branch
                // passes info.getAuth() through unchanged.
                if (ascAuth == null || ascAuth.length() == 0)
                    ascAuth = "open";
                dic.put("auth", ascAuth);
                dic.put("encryption", "WEP");
                dic.put("format", "hex");
                dic.put("keylength", keyLength);
                dic.put("activekey", "1");
                dic.put("key1", URLEncoder.encode(info.getKey()));
            } else if (ascEncryption.equals("TKIP") || ascEncryption.equals("AES")) {
                dic.put("auth", info.getAuth());
                dic.put("encryption", ascEncryption);
                dic.put("passphrase", URLEncoder.encode(info.getKey()));
            } else {
                // Any encryption value other than none, null, WEP, TKIP or AES fails without a
                // request.
                callback.onFailure();
                return;
            }
        }

        submitSettings(dic, callback);
    }

    public void setWirelessEnabled(boolean enabled, final ActionCallback callback) {
        Map<String, Object> dic = new HashMap<String, Object>();

        // ALPHA uses an inverted flag, where WirelessDisable "0" turns wireless on, while other
        // devices take enable "on" or "off".
        if (deviceModel == CameraVendor.ALPHA) {
            if (enabled) {
                // turn on wireless
                dic.put("WirelessDisable", "0");
            } else {
                // turn off wireless
                dic.put("WirelessDisable", "1");
            }
        } else {
            if (enabled) {
                // turn on wireless
                dic.put("enable", "on");
            } else {
                // turn off wireless
                dic.put("enable", "off");
            }
        }
        submitSettings(dic, callback);
    }

    /**
     * Chooses the wireless.cgi path for the vendor and reads the SSID back out of the map under
     * that vendor's key, SSID or essid. For ALPHA the result is "/wireless.cgi" followed by the
     * output of appendParams, then buildConfigRebootParam appended after it.
     */
    public void submitSettings(Map<String, Object> configDic, final ActionCallback callback) {
        String ssid = "";
        String pathPart = "", targetPath = "";

        if (deviceModel == CameraVendor.ALPHA) {
            pathPart = "/wireless.cgi";
            ssid = (configDic.get("SSID") != null ? configDic.get("SSID").toString() : "");
        } else {
            pathPart = "/config/wireless.cgi";
            ssid = (configDic.get("essid") != null ? configDic.get("essid").toString() : "");
        }
        targetPath = appendParams(pathPart, configDic) + buildConfigRebootParam(configDic);

        performSetWirelessInternal(ssid, targetPath, callback);

    }

    /**
     * Each call starts its own thread. callback is used without a null check, so callers must pass
     * a non-null one.
     */
    private void performSetWirelessInternal(String ssid, final String path, final ActionCallback callback) {
        final Thread thread = new Thread() {
            public void run() {
                try {
                    List<String> text = fetchLines(path);
                    // Success is judged only by getting at least one response line; the content is
                    // not checked.
                    if (text != null && text.size() > 0) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure();
                    }
                } catch (final Exception ex) {
                    callback.onException();
                    ex.printStackTrace();
                    logError("performSetWirelessInternal", ex);
                }
            }
        };
        thread.start();
    }


    /**
     * Requests the vendor's wireless.cgi path without parameters and passes the parsed key/values
     * on. On an exception, onFailure is called.
     */
    public void getWirelessConfig(final MapCallback callback) {
        String pathPart = "";
        if (deviceModel == CameraVendor.ALPHA) {
            pathPart = "/wireless.cgi";
        } else {
            pathPart = "/config/wireless.cgi";
        }
        performGetWirelessInternal(pathPart, callback);
   }

    /**
     * Unlike the set path, a null callback is allowed here and the result is simply dropped.
     */
    private void performGetWirelessInternal(final String fstr, final MapCallback callback) {
        final Thread thread = new Thread() {
            public void run() {
                try {
                    List<String> text = fetchLines(fstr);
                    Map<String, String> result = parseKeyValues(text);
                    if (callback != null)
                        callback.onSuccess(result);
                } catch (final Exception ex) {
                    if (callback != null)
                        callback.onFailure();
                    ex.printStackTrace();
                    logError("performGetWirelessInternal", ex);
                }
            }
        };
        thread.start();
    }

    public void requestWirelessList(final WirelessListCallback callback) {
        String pathPart = "";
        if (deviceModel == CameraVendor.ALPHA) {
            pathPart = "/sitesurvey.cgi";
        } else {
            pathPart = "/config/wlansurvey.cgi";
        }
        performGetWirelessListInternal(pathPart, callback);
    }

    private void performGetWirelessListInternal(final String path, final WirelessListCallback callback) {
        final Thread thread = new Thread() {
            public void run() {
                try {
                    List<String> wifi = fetchLines(path);
                    Log.i("Cam", "wifi = " + wifi);

                    // parseWirelessList returns null for an empty response, so onList can get null
                    // even when nothing threw.
                    ArrayList<DeviceInfo> networks = parseWirelessList(wifi);
                    if (callback != null)
                        callback.onList(networks);
                } catch (final Exception ex) {
                    if (callback != null)
                        callback.onList(null);
                    ex.printStackTrace();
                    logError("performGetWirelessListInternal", ex);
                }
            }
        };
        thread.start();
    }

    /**
     * Maps a survey key to a field slot, where 0 means the line is ignored. Keys are lowercased
     * first, so "SSID" also maps to 1. mode and encryption use slots 3 and 4 for ALPHA and 5 and 6
     * otherwise, which lets the switch in parseWirelessList handle both formats.
     */
    private int getFieldIndex(String key) {
        int index = 0;
        key = key.toLowerCase();

        if (key.equals("ssid"))
            index = 1;
        else if (key.equals("signal"))
            index = 2;
        else if (key.equals("mode"))
            index = (deviceModel == CameraVendor.ALPHA) ? 3 : 5;
        else if (key.equals("encryption"))
            index = (deviceModel == CameraVendor.ALPHA) ? 4 : 6;
        else if (key.equals("auth"))
            index = 7;

        return index;
    }

    /**
     * An entry is kept only if it is non-null with a non-empty SSID, plus a security type for
     * ALPHA, or both an encryption and an auth value for other devices.
     */
    private boolean isConfigValid(DeviceInfo info) {
        boolean result = false;
        if (info == null)
            result = false;
        else {
            String ssid = info.getSsid();
            if (ssid == null || ssid.length() == 0)
                result = false;
            else {
                String name = info.getSsid();
                if (name == null || name.length() == 0)
                    result = false;
                else {
                    if (deviceModel == CameraVendor.ALPHA) {
                        String mode = info.getSecurityType();
                        if (mode == null || mode.length() == 0)
                            result = false;
                        else
                            result = true;
                    } else {
                        String encryption = info.getEncryption();
                        if (encryption == null || encryption.length() == 0)
                            result = false;
                        else {
                            String auth = info.getAuth();
                            if (auth == null || auth.length() == 0)
                                result = false;
                            else
                                result = true;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Entries are finished lazily: the current entry is checked and added only when the next ssid
     * line arrives, or after the loop for the last one. For example, the lines ssid=Home,
     * signal=70, encryption=AES, auth=WPA2PSK, ssid=Cafe on a non-ALPHA device add Home when Cafe
     * starts.
     */
    private ArrayList<DeviceInfo> parseWirelessList(List<String> text) {
        ArrayList<DeviceInfo> list = null;

        if (text == null || text.size() == 0)
            list = null;
        else {
            list = new ArrayList<DeviceInfo>();
            DeviceInfo config = null;
            DeviceInfo previous = null;
            int fieldIndex = 0;
            for (int i = 0; i < text.size(); i++) {
                try {
                    // split drops trailing empty strings, so a line such as "key=" yields one
                    // token and is skipped along with lines that have no '='.
                    String[] tokens = text.get(i).split("=");
                    if (tokens.length < 2)
                        continue;

                    String key = tokens[0];
                    String value = tokens[1];
                    if (key.equals("ssid")) {
                        // the SSID itself may contain '='
                        String prefix = key + "=";
                        // Removes "ssid=" from the whole line, so "ssid=a=b" keeps the value "a=b"
                        // instead of the split token "a".
                        value = text.get(i).replace(prefix, "");
                    }
                    fieldIndex = getFieldIndex(key);
                    // A field line that comes before the first ssid line finds config null; the
                    // resulting exception is swallowed by the catch below and the line is dropped.
                    if (fieldIndex > 0) {
                        previous = config;
                        if (fieldIndex == 1) {
                            // ssid starts a new entry
                            if (isConfigValid(config))
                                list.add(previous);

                            config = new DeviceInfo();
                        }
                        switch (fieldIndex) {
                            case 1: // ssid
                                config.setSsid(value);
                                break;
                            case 2: // signal
                                // A non-numeric signal throws here, and only that line is lost;
                                // the entry itself remains.
                                config.setSignal(Integer.parseInt(value));
                                break;
                            case 3: // alpha - mode
                                config.setMode(value);
                                break;
                            case 5: // non alpha - adhoc
                                // Non-ALPHA surveys report the mode as text, which is stored as
                                // "0" for "Adhoc" and "1" for anything else.
                                if (value.equals("Adhoc"))
                                    config.setMode("0");
                                else
                                    config.setMode("1");
                                break;
                            case 4: // alpha - encryption
                                config.setSecurityType(value);
                                break;
                            case 6: // non-alpha - encryption
                                config.setEncryption(value);
                                break;
                            case 7: // auth
                                config.setAuth(value);
                                break;
                        }
                    }
                } catch (Exception ex) {
                }
            }
            // The last entry has no following ssid line to trigger its check, so it is checked
            // here.
            if (isConfigValid(config))
                list.add(config);
        }
        return list;
    }

    /**
     * Non-ALPHA devices take access-point settings on a separate wireless_ap.cgi path, while ALPHA
     * uses the same wireless.cgi. The response is parsed into a map so that callers can inspect
     * the values the device echoes back.
     */
    public void setAPModeSetting(final Map<String, Object> apSettings, final MapCallback callback) {
        new Thread() {
            public void run() {
                try {
                    String pathPart = "";
                    if (deviceModel == CameraVendor.ALPHA) {
                        pathPart = "/wireless.cgi";
                    } else {
                        pathPart = "/config/wireless_ap.cgi";
                    }
                    String path = appendParams(pathPart, apSettings) + buildConfigRebootParam(apSettings);

                    List<String> body = fetchLines(path);
                    Map<String, String> xml = parseKeyValues(body);
                    if (callback != null)
                        callback.onSuccess(xml);
                } catch (Exception ex) {
                    if (callback != null)
                        callback.onFailure();
                    ex.printStackTrace();
                    logError("setAPModeSetting", ex);
                }
            }
        }.start();
    }

    /**
     * On ALPHA, wireless stays enabled (WirelessDisable "0") while APEnable "0" turns off only the
     * access point; other devices just send enable "off". The callback gets true only when the
     * response confirms the disabled state.
     */
    public void disableAccessPoint(final BooleanCallback callback) {
        Map<String, Object> dic = new HashMap<String, Object>();
        if (deviceModel == CameraVendor.ALPHA) {
            dic.put("WirelessDisable", "0");
            dic.put("APEnable", "0"); // disable AP mode
        } else
            dic.put("enable", "off");

        setAPModeSetting(dic, new MapCallback() {
            public void onSuccess(Map<String, String> xml) {
                if (callback != null) {
                    boolean disabled = isApDisabled(xml);
                    if (disabled)
                        callback.onResult(true);
                    else
                        callback.onResult(false);
                }
            }

            public void onFailure() {
                if (callback != null)
                    callback.onResult(false);
            }
        });
    }

    /**
     * Returns false for a null map or a missing key. For example, {"APEnable":"0"} on ALPHA gives
     * true, and {"enable":"on"} on another device gives false.
     */
    protected boolean isApDisabled(Map<String, String> xml) {
        boolean isDisabled = false;
        if (xml != null) {
            if (deviceModel == CameraVendor.ALPHA) {
                isDisabled = "0".equals(xml.get("APEnable"));
            } else {
                isDisabled = "off".equals(xml.get("enable"));
            }
        }
        return isDisabled;
    }

    /**
     * Maps an ALPHA security mode and key to the WEPEncryption code. Mode 0 gives "0", mode 1
     * gives "2" or "3" depending on whether the key has 5 or 13 characters, and modes 3, 6, 7 and
     * 8 give "4". Any other mode, another key length or a null key gives "", which applyConfig
     * treats as failure.
     */
    private String getEncryptionCode(int mode, String key) {
        String code = "";
        if (key == null)
            return code;

        switch (mode) {
            case 0:
                code = "0";
                break;
            case 1:
                if (key.length() == 5)
                    code = "2"; // 64-bit WEP
                else if (key.length() == 13)
                    code = "3"; // 128-bit WEP
                else
                    code = "";
                break; // WEP
            case 3:
            case 6:
            case 7:
            case 8:
                code = "4";
                break;
            default:
                code = "";
                break;
        }
        return code;
    }
}
