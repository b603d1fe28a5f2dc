package com.drarano.framework.cloud.openapi.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A page of saved clips (request 1302).
 */
public class ClipListResponse implements Serializable {
    List<ClipInfo> clips = new ArrayList<ClipInfo>();
    boolean more;

    public ClipListResponse() {
    }

    /**
     * Reads the fields from one JSON object of the cloud reply (JsonUtils.parseJson form).
     */
    public ClipListResponse(Map<String, Object> map) {
        clips = ModelValues.toList(map, "clips", ClipInfo.class);
        more = ModelValues.flag(map, "more");
    }

    public List<ClipInfo> getClips() {
        return clips;
    }

    public boolean hasMore() {
        return more;
    }
}
