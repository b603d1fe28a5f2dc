/*
 * Holds one device's details read from a cloud reply. The Map constructor reads each field by its
 * snake_case key through a ModelValues helper, and the getters expose the fields read-only,
 * several of them as aliases of the same field. Only the mydlink number has a setter, so every
 * other value stays as read at construction. isFirmwareUpdated is derived as the negation of the
 * fw_outdated flag.
 */
package com.drarano.framework.cloud.openapi.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Details of one device (request 1008).
 */
public class DeviceInfo2 implements Serializable {
    /**
     * The device's mydlink number. Five getters return this one field.
     */
    String mydlinkNo = "";
    String name = "";
    String mac = "";
    String model = "";
    String description = "";
    int deviceType;
    String hwVersion = "";
    String fwVersion = "";
    String fwDate = "";
    boolean fwOutdated;
    /**
     * status and online come from separate keys and are kept apart; nothing here derives one from
     * the other.
     */
    int status;
    boolean online;
    String localIp = "";
    /**
     * Ports are stored as strings, read with ModelValues.text like the addresses, so no numeric
     * range is checked.
     */
    String localPort = "";
    String publicIp = "";
    String publicPort = "";
    String adminName = "";
    String adminPassword = "";
    /**
     * Three integer lists are each filled by ModelValues.numbers from their own key.
     */
    List<Integer> features = new ArrayList<Integer>();
    List<Integer> capabilities = new ArrayList<Integer>();
    List<Integer> serviceCodes = new ArrayList<Integer>();
    int accessLevel;
    String timeZone = "";
    String extraInfo = "";
    String detectedState = "";
    String progress = "";
    /**
     * Read with ModelValues.longNumber, so it holds a whole number, not a fractional coordinate.
     */
    long lat;

    /**
     * Leaves the defaults: empty strings, zero numbers, false flags and empty lists, so
     * isFirmwareUpdated reports true.
     */
    public DeviceInfo2() {
    }

    /**
     * Reads the fields from one JSON object of the cloud reply (JsonUtils.parseJson form).
     */
    public DeviceInfo2(Map<String, Object> map) {
        mydlinkNo = ModelValues.text(map, "mydlink_no");
        name = ModelValues.text(map, "name");
        mac = ModelValues.text(map, "mac");
        model = ModelValues.text(map, "model");
        description = ModelValues.text(map, "description");
        deviceType = ModelValues.number(map, "device_type");
        hwVersion = ModelValues.text(map, "hw_version");
        fwVersion = ModelValues.text(map, "fw_version");
        fwDate = ModelValues.text(map, "fw_date");
        fwOutdated = ModelValues.flag(map, "fw_outdated");
        status = ModelValues.number(map, "status");
        online = ModelValues.flag(map, "online");
        localIp = ModelValues.text(map, "local_ip");
        localPort = ModelValues.text(map, "local_port");
        publicIp = ModelValues.text(map, "public_ip");
        publicPort = ModelValues.text(map, "public_port");
        adminName = ModelValues.text(map, "admin_name");
        adminPassword = ModelValues.text(map, "admin_password");
        // Each of these three lists is replaced by whatever ModelValues.numbers returns for its
        // key.
        features = ModelValues.numbers(map, "features");
        capabilities = ModelValues.numbers(map, "capabilities");
        serviceCodes = ModelValues.numbers(map, "service_codes");
        accessLevel = ModelValues.number(map, "access_level");
        timeZone = ModelValues.text(map, "time_zone");
        extraInfo = ModelValues.text(map, "extra_info");
        detectedState = ModelValues.text(map, "detected_state");
        progress = ModelValues.text(map, "progress");
        lat = ModelValues.longNumber(map, "lat");
    }

    public String getMydlinkNo() {
        return mydlinkNo;
    }

    /**
     * getMydlinkNo, getMydlinkId, getDeviceId, getDeviceNo and getDeviceNumber all return
     * mydlinkNo.
     */
    public String getMydlinkId() {
        return mydlinkNo;
    }

    public String getDeviceId() {
        return mydlinkNo;
    }

    public String getDeviceNo() {
        return mydlinkNo;
    }

    public String getDeviceNumber() {
        return mydlinkNo;
    }

    /**
     * The only setter in the class. A change shows through every id alias getter.
     */
    public void setMydlinkNo(String mydlinkNo) {
        this.mydlinkNo = mydlinkNo;
    }

    public String getName() {
        return name;
    }

    public String getDeviceName() {
        return name;
    }

    public String getMac() {
        return mac;
    }

    public String getMacAddress() {
        return mac;
    }

    public String getModel() {
        return model;
    }

    public String getModelName() {
        return model;
    }

    public String getDescription() {
        return description;
    }

    public int getDeviceType() {
        return deviceType;
    }

    /**
     * getHardwareVersion and getHwVersion both return hwVersion, and getFirmwareVersion and
     * getFwVersion both return fwVersion.
     */
    public String getHardwareVersion() {
        return hwVersion;
    }

    public String getHwVersion() {
        return hwVersion;
    }

    public String getFirmwareVersion() {
        return fwVersion;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public String getFwDate() {
        return fwDate;
    }

    public boolean isFirmwareOutdated() {
        return fwOutdated;
    }

    public int getStatus() {
        return status;
    }

    public boolean isOnline() {
        return online;
    }

    public String getLocalIp() {
        return localIp;
    }

    /**
     * getLocalIp, getLanIp and getLocalAddress all return localIp.
     */
    public String getLanIp() {
        return localIp;
    }

    public String getLocalAddress() {
        return localIp;
    }

    public String getLocalPort() {
        return localPort;
    }

    public String getPublicIp() {
        return publicIp;
    }

    public String getPublicPort() {
        return publicPort;
    }

    public String getAdminName() {
        return adminName;
    }

    public String getAdminPassword() {
        return adminPassword;
    }

    /**
     * Returns the same field as getAdminPassword.
     */
    public String getPassword() {
        return adminPassword;
    }

    /**
     * The list getters return the stored lists themselves, so a caller's changes show up in this
     * object.
     */
    public List<Integer> getFeatures() {
        return features;
    }

    public List<Integer> getCapabilities() {
        return capabilities;
    }

    public List<Integer> getServiceCodes() {
        return serviceCodes;
    }

    public int getAccessLevel() {
        return accessLevel;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public String getDetectedState() {
        return detectedState;
    }

    public String getProgress() {
        return progress;
    }

    public long getLat() {
        return lat;
    }

    /**
     * True once the device reports the newest firmware.
     */
    public boolean isFirmwareUpdated() {
        // Example: a reply with fw_outdated true gives isFirmwareOutdated true and
        // isFirmwareUpdated false.
        return !fwOutdated;
    }

}
