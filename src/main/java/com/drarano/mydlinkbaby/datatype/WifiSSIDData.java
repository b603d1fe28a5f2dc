/*
 * One scanned Wi-Fi network held as strings, plus display flags derived by the full constructor;
 * the empty constructor leaves all fields null and the flags at their defaults.
 */
package com.drarano.mydlinkbaby.datatype;

public class WifiSSIDData {
    public String ssid;
    public String signal;
    public String mode;
    public String channel;
    public String auth;
    public String encryption;


    public boolean isShowLock = false;
    public boolean isShowArrow = false;

    public  int   signalLevel  = 0;

    public WifiSSIDData() {
        ssid = null;
        signal = null;
        mode = null;
        channel = null;
        auth = null;
        encryption = null;
    }

    public WifiSSIDData(String ssid, String signal, String mode, String channel, String auth, String encryption) {
        this.ssid = ssid;
        this.signal = signal;
        this.mode = mode;
        this.channel = channel;
        this.auth = auth;
        this.encryption = encryption;

        // The lock shows unless encryption equals none in any letter case; a null encryption
        // throws.
        isShowLock = !encryption.equalsIgnoreCase("none");
        if (ssid.equalsIgnoreCase("Others")) {
            isShowArrow = true;
        }
        else {
            isShowArrow = false;
        }

        // Signal must be a decimal integer string; integer division by 26 maps 80 to 3 and 25 to
        // 0.
        signalLevel = Integer.valueOf(signal)/ 26;
    }
}
