/*
 * Holds one entry of the account device list, read from a reply object by the Map constructor.
 * Getters, many of them aliases, expose the fields. Setters exist only for mydlink number, name,
 * MAC, model and status. getDevice returns the entry itself, so code that expects a device record
 * gets this same object.
 */
package com.drarano.framework.cloud.openapi.model;

import java.io.Serializable;
import java.util.Map;

/**
 * One device of the account's device list (request 1007).
 */
public class DeviceListEntry implements Serializable {
    String mydlinkNo = "";
    String name = "";
    String mac = "";
    String model = "";
    String hwVersion = "";
    int deviceType;
    /**
     * status and online come from separate keys, "status" and "online", and neither is computed
     * from the other.
     */
    int status;
    boolean online;
    /**
     * Read from "signed_in"; it has a getter but no setter.
     */
    boolean signedIn;
    /**
     * Kept as text as ModelValues.text returns it, not parsed into a time value.
     */
    String addedTime = "";

    public DeviceListEntry() {
    }

    /**
     * Reads the fields from one JSON object of the cloud reply (JsonUtils.parseJson form).
     */
    public DeviceListEntry(Map<String, Object> map) {
        mydlinkNo = ModelValues.text(map, "mydlink_no");
        name = ModelValues.text(map, "name");
        mac = ModelValues.text(map, "mac");
        model = ModelValues.text(map, "model");
        hwVersion = ModelValues.text(map, "hw_version");
        deviceType = ModelValues.number(map, "device_type");
        status = ModelValues.number(map, "status");
        online = ModelValues.flag(map, "online");
        signedIn = ModelValues.flag(map, "signed_in");
        addedTime = ModelValues.text(map, "added_time");
    }

    /**
     * Six getters return this field: getMydlinkNo, getMydlinkId, getDeviceId, getDeviceNo,
     * getDeviceNumber and getId.
     */
    public String getMydlinkNo() {
        return mydlinkNo;
    }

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

    public String getId() {
        return mydlinkNo;
    }

    public void setMydlinkNo(String mydlinkNo) {
        this.mydlinkNo = mydlinkNo;
    }

    public String getName() {
        return name;
    }

    /**
     * getName and getDeviceName return the same field, which setName changes.
     */
    public String getDeviceName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public String getMacAddress() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getModel() {
        return model;
    }

    /**
     * getModel, getDeviceModel and getModelName all return model.
     */
    public String getDeviceModel() {
        return model;
    }

    public String getModelName() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getHwVersion() {
        return hwVersion;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Changes only status; the online flag keeps its value from the reply.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    public String getAddedTime() {
        return addedTime;
    }

    /**
     * Whether the cloud reports the device connected ("online"); status 1 marks an entry the list
     * shows, online or not.
     */
    public boolean isOnline() {
        return online;
    }

    /**
     * The device record of a camera entry is this list entry itself.
     */
    public DeviceListEntry getDevice() {
        // Returns this entry, not a copy, so setters called through the result change this entry.
        return this;
    }

}
