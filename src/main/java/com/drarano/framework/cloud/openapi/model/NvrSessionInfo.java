package com.drarano.framework.cloud.openapi.model;

import java.io.Serializable;
import java.util.Map;

/**
 * A cloud recording playback session (request 1200).
 */
public class NvrSessionInfo implements Serializable {
    String sessionId = "";

    public NvrSessionInfo() {
    }

    /**
     * Reads the fields from one JSON object of the cloud reply (JsonUtils.parseJson form).
     */
    public NvrSessionInfo(Map<String, Object> map) {
        sessionId = ModelValues.text(map, "session_id");
    }

    public String getSessionId() {
        return sessionId;
    }
}
