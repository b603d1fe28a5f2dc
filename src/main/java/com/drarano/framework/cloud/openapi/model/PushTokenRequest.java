/*
 * A request body built only through setters, with no Map constructor. setMode and setType write
 * the same field, as do setDeviceId and setMydlinkNo. toMap puts the fields under the reply's key
 * names, with mode sent under "status".
 */
package com.drarano.framework.cloud.openapi.model;

import java.io.Serializable;
import java.util.Map;

/**
 * Turns push notification of one device on (mode 1) or off (mode 0) for a phone token.
 */
public class PushTokenRequest implements Serializable {
    int mode;
    String deviceId = "";
    String token = "";
    String platform = "";

    public PushTokenRequest() {
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setType(int mode) {
        this.mode = mode;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setMydlinkNo(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    /**
     * The request as the request body sends it.
     */
    public java.util.HashMap<String, Object> toMap() {
        java.util.HashMap<String, Object> map = new java.util.HashMap<String, Object>();
        map.put("mydlink_no", deviceId == null ? "" : deviceId);
        map.put("token", token == null ? "" : token);
        map.put("platform", platform == null ? "" : platform);
        // mode goes under the key "status"; it stays 0 if no setter was called.
        map.put("status", mode);
        return map;
    }

}
