package com.drarano.framework.cloud.openapi.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One service of the account and the devices it covers (type "cnvr" = cloud recording).
 */
public class DeviceCategory implements Serializable {
    String type = "";
    List<DeviceEntry> devices = new ArrayList<DeviceEntry>();

    public DeviceCategory() {
    }

    /**
     * Reads the fields from one JSON object of the cloud reply (JsonUtils.parseJson form).
     */
    public DeviceCategory(Map<String, Object> map) {
        type = ModelValues.text(map, "type");
        devices = ModelValues.toList(map, "devices", DeviceEntry.class);
    }

    public String getType() {
        return type;
    }

    public List<DeviceEntry> getDevices() {
        return devices;
    }
}
