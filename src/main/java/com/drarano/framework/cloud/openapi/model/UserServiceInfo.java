package com.drarano.framework.cloud.openapi.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The account's services (request 1204).
 */
public class UserServiceInfo implements Serializable {
    List<ServiceGroup> groups = new ArrayList<ServiceGroup>();

    public UserServiceInfo() {
    }

    /**
     * Reads the fields from one JSON object of the cloud reply (JsonUtils.parseJson form).
     */
    public UserServiceInfo(Map<String, Object> map) {
        groups = ModelValues.toList(map, "services", ServiceGroup.class);
    }

    public List<ServiceGroup> getGroups() {
        return groups;
    }

    public List<ServiceGroup> getServices() {
        return groups;
    }

    public void setServices(List<ServiceGroup> groups) {
        this.groups = groups;
    }
}
