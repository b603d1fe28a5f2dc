/*
 * Holds one cloud clip read from a parsed JSON object. The Map constructor pulls each field
 * through a ModelValues helper keyed by the reply's snake_case name, and getters expose the values
 * without setters.
 */
package com.drarano.framework.cloud.openapi.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One saved cloud clip.
 */
public class ClipInfo implements Serializable {
    String clipId = "";
    String name = "";
    String fileName = "";
    String url = "";
    long clipSize;
    long createdTime;
    int durationSeconds;
    /**
     * Starts as an empty list; the Map constructor replaces it with whatever
     * ModelValues.longNumbers returns for "ranges".
     */
    List<Long> ranges = new ArrayList<Long>();
    boolean available;
    boolean watched;

    /**
     * Leaves the defaults in place: empty strings, zero numbers, an empty range list and false
     * flags.
     */
    public ClipInfo() {
    }

    /**
     * Reads the fields from one JSON object of the cloud reply (JsonUtils.parseJson form).
     */
    public ClipInfo(Map<String, Object> map) {
        clipId = ModelValues.text(map, "clip_id");
        name = ModelValues.text(map, "name");
        fileName = ModelValues.text(map, "file_name");
        url = ModelValues.text(map, "url");
        clipSize = ModelValues.longNumber(map, "clip_size");
        createdTime = ModelValues.longNumber(map, "created_time");
        // The reply key "duration" feeds durationSeconds, read as an int, while clip_size and
        // created_time are read as longs.
        durationSeconds = ModelValues.number(map, "duration");
        ranges = ModelValues.longNumbers(map, "ranges");
        available = ModelValues.flag(map, "available");
        watched = ModelValues.flag(map, "watched");
    }

    public String getClipId() {
        return clipId;
    }

    public String getName() {
        return name;
    }

    public String getFileName() {
        return fileName;
    }

    public String getUrl() {
        return url;
    }

    public long getClipSize() {
        return clipSize;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public int getDurationSeconds() {
        return durationSeconds;
    }

    /**
     * Returns the stored list itself, so a caller's changes to it show up in this clip.
     */
    public List<Long> getRanges() {
        return ranges;
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean isWatched() {
        return watched;
    }
}
