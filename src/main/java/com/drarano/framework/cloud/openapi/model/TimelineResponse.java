package com.drarano.framework.cloud.openapi.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The recorded time ranges of one device (request 1201).
 */
public class TimelineResponse implements Serializable {
    List<TimeRange> ranges = new ArrayList<TimeRange>();
    boolean more;

    public TimelineResponse() {
    }

    /**
     * Reads the fields from one JSON object of the cloud reply (JsonUtils.parseJson form).
     */
    public TimelineResponse(Map<String, Object> map) {
        ranges = ModelValues.toList(map, "ranges", TimeRange.class);
        more = ModelValues.flag(map, "more");
    }

    public List<TimeRange> getRanges() {
        return ranges;
    }

    public boolean hasMore() {
        return more;
    }
}
