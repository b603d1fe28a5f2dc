package com.drarano.framework.cloud.openapi.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One user service (type "mpn" = push notification) and its entries.
 */
public class ServiceGroup implements Serializable {
    String type = "";
    List<ServiceEntry> entries = new ArrayList<ServiceEntry>();

    public ServiceGroup() {
    }

    /**
     * Reads the fields from one JSON object of the cloud reply (JsonUtils.parseJson form).
     */
    public ServiceGroup(Map<String, Object> map) {
        type = ModelValues.text(map, "type");
        entries = ModelValues.toList(map, "entries", ServiceEntry.class);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<ServiceEntry> getEntries() {
        return entries;
    }

    public List<ServiceEntry> getItems() {
        return entries;
    }

    public List<ServiceEntry> getProviders() {
        return entries;
    }

    public String getName() {
        return type;
    }

}
