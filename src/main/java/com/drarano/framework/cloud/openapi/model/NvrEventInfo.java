/*
 * Holds one event record read from a reply map through ModelValues, so missing keys leave "" or 0.
 * The JSON key "type" is stored in eventType and returned by both getType and getAlarmType.
 * getTimestamp, getTime and getEventTime all return the same timestamp. The setters overwrite
 * values after parsing.
 */
package com.drarano.framework.cloud.openapi.model;

import java.io.Serializable;
import java.util.Map;

/**
 * One cloud event of a device (request 1206).
 */
public class NvrEventInfo implements Serializable {
    String name = "";
    int eventType;
    long timestamp;
    int deviceId;
    String deviceName = "";
    String policy = "";
    String source = "";

    public NvrEventInfo() {
    }

    /**
     * Reads the fields from one JSON object of the cloud reply (JsonUtils.parseJson form).
     */
    public NvrEventInfo(Map<String, Object> map) {
        name = ModelValues.text(map, "name");
        eventType = ModelValues.number(map, "type");
        // Read with longNumber, because a value such as 1700000000000 would not fit in an int and
        // number() would cut it to its low 32 bits.
        timestamp = ModelValues.longNumber(map, "timestamp");
        // Read with number(), so an id above the int range is cut to its low 32 bits.
        deviceId = ModelValues.number(map, "device_id");
        deviceName = ModelValues.text(map, "device_name");
        policy = ModelValues.text(map, "policy");
        source = ModelValues.text(map, "source");
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return eventType;
    }

    public int getAlarmType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getTime() {
        return timestamp;
    }

    public long getEventTime() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getPolicy() {
        return policy;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
