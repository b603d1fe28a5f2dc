/*
 * Carries the app, firmware, OS and service version strings of a setup log upload.
 * LogRequest.toMap copies them into its "app" map.
 */
package com.drarano.framework.cloud.openapi.model;

import java.io.Serializable;
import java.util.Map;

/**
 * The app part of a setup log upload.
 */
public class AppInfo implements Serializable {
    /**
     * Each version starts as "", so an unset field is sent as "". A setter given null makes
     * LogRequest.toMap send the text "null", because it uses String.valueOf.
     */
    String appVersion = "";
    String firmwareVersion = "";
    String osVersion = "";
    String serviceVersion = "";

    public AppInfo() {
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getServiceVersion() {
        return serviceVersion;
    }

    public void setServiceVersion(String serviceVersion) {
        this.serviceVersion = serviceVersion;
    }
}
