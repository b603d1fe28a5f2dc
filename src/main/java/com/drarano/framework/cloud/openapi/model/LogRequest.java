/*
 * Builds the body of a setup log upload. Setters fill the request id, platform, version,
 * parameters, and the AppInfo and DeviceInfo parts. toMap then nests them into one map with "app"
 * and "phone" sub-maps. Text values pass through String.valueOf, and the two network flags count
 * only when they equal Boolean.TRUE.
 */
package com.drarano.framework.cloud.openapi.model;

import com.drarano.framework.openapi.DeviceInfo;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A setup log upload (request 1052): request id, platform, version, the log parameters and the
 * app and phone it comes from.
 */
public class LogRequest implements Serializable {
    String requestId = "";
    String platform = "";
    String version = "";
    HashMap<String, Object> params = new HashMap<String, Object>();
    AppInfo appInfo = new AppInfo();
    /**
     * DeviceInfo here is the class imported from the openapi package, not the model class of the
     * same name in this package.
     */
    DeviceInfo deviceInfo = new DeviceInfo();

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setParams(HashMap<String, Object> params) {
        this.params = params;
    }

    /**
     * appInfo and deviceInfo must be non-null by the time toMap runs, since it calls their getters
     * directly.
     */
    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /**
     * The log as the request body sends it.
     */
    public HashMap<String, Object> toMap() {
        HashMap<String, Object> app = new HashMap<String, Object>();
        // String.valueOf turns a null value into the text "null", so the key is always present.
        // Note that firmwareVersion goes out as "fw_version".
        app.put("app_version", String.valueOf(appInfo.getAppVersion()));
        app.put("fw_version", String.valueOf(appInfo.getFirmwareVersion()));
        app.put("os_version", String.valueOf(appInfo.getOsVersion()));
        app.put("service_version", String.valueOf(appInfo.getServiceVersion()));
        HashMap<String, Object> phone = new HashMap<String, Object>();
        phone.put("ip", String.valueOf(deviceInfo.getIpAddress()));
        phone.put("country", String.valueOf(deviceInfo.getCountry()));
        phone.put("language", String.valueOf(deviceInfo.getLanguage()));
        phone.put("carrier", String.valueOf(deviceInfo.getCarrier()));
        // Boolean.TRUE.equals makes a null or false flag send false, so both keys always carry a
        // boolean.
        phone.put("wifi", Boolean.TRUE.equals(deviceInfo.getWifiEnabled()));
        phone.put("mobile_data", Boolean.TRUE.equals(deviceInfo.getMobileDataEnabled()));
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("request_id", requestId);
        map.put("platform", platform);
        map.put("version", version);
        // A null params map is sent as an empty map. A non-null one is put in as is, not copied,
        // so the body shares it with the caller.
        map.put("params", params == null ? new HashMap<String, Object>() : params);
        map.put("app", app);
        map.put("phone", phone);
        return map;
    }
}
