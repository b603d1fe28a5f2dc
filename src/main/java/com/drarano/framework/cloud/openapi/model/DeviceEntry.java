/*
 * Describes one device by mydlink number, name, MAC, model and path. It is filled either from a
 * reply object through the Map constructor or through setters, several of which are aliases that
 * write the same field.
 */
package com.drarano.framework.cloud.openapi.model;

import java.io.Serializable;
import java.util.Map;

/**
 * One device named in a device info or firmware request (requests 1006, 1008).
 */
public class DeviceEntry implements Serializable {
    String id = "";
    String name = "";
    String mac = "";
    String model = "";
    String path = "";

    public DeviceEntry() {
    }

    /**
     * Reads the fields from one JSON object of the cloud reply (JsonUtils.parseJson form).
     */
    public DeviceEntry(Map<String, Object> map) {
        // The reply key "mydlink_no" feeds the id field.
        id = ModelValues.text(map, "mydlink_no");
        name = ModelValues.text(map, "name");
        mac = ModelValues.text(map, "mac");
        model = ModelValues.text(map, "model");
        path = ModelValues.text(map, "path");
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * setMydlinkNo, setDeviceId and setDeviceNumber all write id, the same as setId.
     */
    public void setMydlinkNo(String id) {
        this.id = id;
    }

    public void setDeviceId(String id) {
        this.id = id;
    }

    public void setDeviceNumber(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDeviceName(String name) {
        this.name = name;
    }

    /**
     * mac and model can be set, and the Map constructor fills them, but this class offers no
     * getter for either.
     */
    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setDeviceModel(String model) {
        this.model = model;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * The device id as a camera list keeps it.
     */
    public DeviceId deviceId = new DeviceId();

    /**
     * Nested holder whose id starts as "". Nothing in this class copies the entry's id into it, so
     * the two ids are set separately.
     */
    public static class DeviceId implements Serializable {
        public String id = "";
    }

}
