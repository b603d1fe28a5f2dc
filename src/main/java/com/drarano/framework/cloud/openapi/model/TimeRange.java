package com.drarano.framework.cloud.openapi.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One recorded time range: start and end in milliseconds.
 */
public class TimeRange implements Serializable {
    List<Long> values = new ArrayList<Long>();

    public TimeRange() {
    }

    /**
     * Reads the fields from one JSON object of the cloud reply (JsonUtils.parseJson form).
     */
    public TimeRange(Map<String, Object> map) {
        values = ModelValues.longNumbers(map, "values");
    }

    public List<Long> getValues() {
        return values;
    }
}
