package com.drarano.framework.cloud.openapi.model;

import java.io.Serializable;
import java.util.Map;

/**
 * Billing cycle of an order.
 */
public class CyclePlan implements Serializable {
    String cycle = "";
    int days;

    public CyclePlan() {
    }

    /**
     * Reads the fields from one JSON object of the cloud reply (JsonUtils.parseJson form).
     */
    public CyclePlan(Map<String, Object> map) {
        cycle = ModelValues.text(map, "cycle");
        days = ModelValues.number(map, "days");
    }

    public String getCycle() {
        return cycle;
    }

    public String getPeriod() {
        return cycle;
    }

    public int getDays() {
        return days;
    }
}
