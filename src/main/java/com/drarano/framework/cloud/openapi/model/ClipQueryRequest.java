/*
 * Collects a clip list filter through setters and turns it into the request body map with toMap.
 * The class has no getters.
 */
package com.drarano.framework.cloud.openapi.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Filter of a clip list query (request 1302).
 */
public class ClipQueryRequest implements Serializable {
    List<String> mydlinkNos = new ArrayList<String>();
    long startTime;
    long endTime;
    int page;
    String orderBy = "";
    String sortOrder = "";

    public ClipQueryRequest() {
    }

    public void setMydlinkNos(List<String> mydlinkNos) {
        this.mydlinkNos = mydlinkNos;
    }

    /**
     * Same as setMydlinkNos: both write the one mydlinkNos field.
     */
    public void setDeviceIds(List<String> mydlinkNos) {
        this.mydlinkNos = mydlinkNos;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * The query as the request body sends it.
     */
    public java.util.HashMap<String, Object> toMap() {
        java.util.HashMap<String, Object> map = new java.util.HashMap<String, Object>();
        // Copies the list so later changes to the caller's list leave the built body alone. The
        // list must be non-null here, since copying a null collection throws.
        map.put("mydlink_nos", new ArrayList<String>(mydlinkNos));
        map.put("start_time", startTime);
        map.put("end_time", endTime);
        map.put("page", page);
        // A null order field is sent as "". Note that sortOrder goes out under the key "sort".
        map.put("order_by", orderBy == null ? "" : orderBy);
        map.put("sort", sortOrder == null ? "" : sortOrder);
        return map;
    }

}
