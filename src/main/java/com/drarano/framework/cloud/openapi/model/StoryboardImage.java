package com.drarano.framework.cloud.openapi.model;

import java.io.Serializable;
import java.util.Map;

/**
 * One storyboard picture sheet and the time it covers.
 */
public class StoryboardImage implements Serializable {
    String url = "";
    long startTime;
    long endTime;
    String attributes = "";

    public StoryboardImage() {
    }

    /**
     * Reads the fields from one JSON object of the cloud reply (JsonUtils.parseJson form).
     */
    public StoryboardImage(Map<String, Object> map) {
        url = ModelValues.text(map, "url");
        startTime = ModelValues.longNumber(map, "start_time");
        endTime = ModelValues.longNumber(map, "end_time");
        attributes = ModelValues.text(map, "attributes");
    }

    public String getUrl() {
        return url;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getAttributes() {
        return attributes;
    }
}
