package com.drarano.framework.cloud.openapi.model;

import java.io.Serializable;
import java.util.Map;

/**
 * A device that has orders (request 1317).
 */
public class DeviceInfo implements Serializable {
    String uid = "";
    String mac = "";
    String deviceName = "";

    public DeviceInfo() {
    }

    /**
     * Reads the fields from one JSON object of the cloud reply (JsonUtils.parseJson form).
     */
    public DeviceInfo(Map<String, Object> map) {
        uid = ModelValues.text(map, "mydlink_no");
        mac = ModelValues.text(map, "mac");
        deviceName = ModelValues.text(map, "name");
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
