/*
 * Holds a device's upgrade state read from a reply map, with every field kept as text.
 * getMydlinkId, getResult and getStage are aliases for mydlinkNo, status and step. The constants
 * give the text values to compare getStatus and getStep against with equals.
 */
package com.drarano.framework.cloud.openapi.model;

import java.io.Serializable;
import java.util.Map;

/**
 * Firmware upgrade state of one device (request 1006).
 */
public class UpgradeStatus implements Serializable {
    String mydlinkNo = "";
    String status = "";
    String step = "";
    String progress = "";

    public UpgradeStatus() {
    }

    /**
     * Reads the fields from one JSON object of the cloud reply (JsonUtils.parseJson form).
     */
    public UpgradeStatus(Map<String, Object> map) {
        mydlinkNo = ModelValues.text(map, "mydlink_no");
        status = ModelValues.text(map, "status");
        step = ModelValues.text(map, "step");
        // Kept as text, so a numeric progress of 42 reads as "42", and a missing key gives "".
        progress = ModelValues.text(map, "progress");
    }

    public String getMydlinkId() {
        return mydlinkNo;
    }

    public String getMydlinkNo() {
        return mydlinkNo;
    }

    public String getStatus() {
        return status;
    }

    public String getResult() {
        return status;
    }

    public String getStep() {
        return step;
    }

    public String getStage() {
        return step;
    }

    public String getProgress() {
        return progress;
    }

    /**
     * "upgrading" is used by STATUS_UPGRADING, STEP_UPGRADING and, through the alias,
     * STAGE_INSTALLING, so these three compare equal.
     */
    public static final String STATUS_UPGRADING = "upgrading";
    public static final String STATUS_SUCCESS = "success";
    public static final String STATUS_FAILED = "failed";
    public static final String RESULT_SUCCESS = STATUS_SUCCESS;
    public static final String RESULT_FAILED = STATUS_FAILED;
    public static final String STEP_UPGRADING = "upgrading";
    public static final String STAGE_DOWNLOADING = "downloading";
    /**
     * Holds the same text as STEP_UPGRADING, so checking step against either constant gives the
     * same result.
     */
    public static final String STAGE_INSTALLING = STEP_UPGRADING;

}
