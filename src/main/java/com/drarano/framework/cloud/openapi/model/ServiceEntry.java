package com.drarano.framework.cloud.openapi.model;

import java.io.Serializable;
import java.util.Map;

/**
 * One entry of a user service group.
 */
public class ServiceEntry implements Serializable {
    public PushSubscription device;

    public ServiceEntry() {
    }

    /**
     * Reads the fields from one JSON object of the cloud reply (JsonUtils.parseJson form).
     */
    public ServiceEntry(Map<String, Object> map) {
        device = new PushSubscription(map);
    }
}
