package com.drarano.framework.cloud.openapi.model;

import java.io.Serializable;
import java.util.Map;

/**
 * Clip storage quota of one device in seconds (request 1209).
 */
public class ClipQuotaResponse implements Serializable {
    int total;
    int used;

    public ClipQuotaResponse() {
    }

    /**
     * Reads the fields from one JSON object of the cloud reply (JsonUtils.parseJson form).
     */
    public ClipQuotaResponse(Map<String, Object> map) {
        total = ModelValues.number(map, "total");
        used = ModelValues.number(map, "used");
    }

    public int getTotal() {
        return total;
    }

    public int getQuota() {
        return total;
    }

    public int getUsed() {
        return used;
    }
}
