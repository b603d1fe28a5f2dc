package com.drarano.mydlink.litewizard.model;

/**
 * The home network the phone was on when the setup steps began (SetupStepFragment), stored under
 * "RouterWifiInfo": the camera is sent to it and the phone rejoins it afterwards.
 */
public class RouterWifiInfo {
    public String ssid = "";
    /** WifiUtils.getSecurityType: 0 open, 1 WEP, 3 WPA. */
    public int securityType = 0;
    /** 9000 none, 9001 TKIP, 9002 AES. */
    public int cipherType = 0;
    public int protocolType = 0;
}
