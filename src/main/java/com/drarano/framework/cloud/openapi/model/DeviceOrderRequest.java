package com.drarano.framework.cloud.openapi.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A service order: its name (service type) and one item per device.
 */
public class DeviceOrderRequest implements Serializable {
    String name = "";
    List<DeviceOrderItem> items = new ArrayList<DeviceOrderItem>();

    public DeviceOrderRequest() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<DeviceOrderItem> getItems() {
        return items;
    }
}
