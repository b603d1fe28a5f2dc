/*
 * One push subscription that is read from the same keys it is written back to. The Map constructor
 * reads "mydlink_no", "mac", "token", "platform", "account" and "status". toMap writes those six
 * keys again in a new HashMap on each call, so a parsed subscription can be sent back with its
 * values unchanged. Setters can change the mac, platform, account and status before toMap runs.
 */
package com.drarano.framework.cloud.openapi.model;

import java.io.Serializable;
import java.util.Map;

/**
 * One push notification subscription: the device, the phone token and its state.
 */
public class PushSubscription implements Serializable {
    String id = "";
    String mac = "";
    String token = "";
    String platform = "";
    String account = "";
    int status;

    public PushSubscription() {
    }

    /**
     * Reads the fields from one JSON object of the cloud reply (JsonUtils.parseJson form).
     */
    public PushSubscription(Map<String, Object> map) {
        // The id comes from "mydlink_no"; getId and getDeviceId both return it.
        id = ModelValues.text(map, "mydlink_no");
        mac = ModelValues.text(map, "mac");
        token = ModelValues.text(map, "token");
        platform = ModelValues.text(map, "platform");
        account = ModelValues.text(map, "account");
        status = ModelValues.number(map, "status");
    }

    public String getId() {
        return id;
    }

    public String getDeviceId() {
        return id;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getToken() {
        return token;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Writes the same field as setStatus.
     */
    public void setState(int state) {
        this.status = state;
    }

    /**
     * The subscription as the request body sends it.
     */
    public java.util.HashMap<String, Object> toMap() {
        java.util.HashMap<String, Object> map = new java.util.HashMap<String, Object>();
        // A null field, which a setter can leave behind, is sent as "" rather than null; the same
        // guard applies to each string field below.
        map.put("mydlink_no", id == null ? "" : id);
        map.put("mac", mac == null ? "" : mac);
        map.put("token", token == null ? "" : token);
        map.put("platform", platform == null ? "" : platform);
        map.put("account", account == null ? "" : account);
        // The int status is autoboxed to an Integer in the map.
        map.put("status", status);
        return map;
    }

}
