package com.drarano.framework.cloud.openapi.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A page of cloud events of one device (request 1206).
 */
public class RecordInfoParser implements Serializable {
    List<NvrEventInfo> records = new ArrayList<NvrEventInfo>();
    boolean more;

    public RecordInfoParser() {
    }

    /**
     * Reads the fields from one JSON object of the cloud reply (JsonUtils.parseJson form).
     */
    public RecordInfoParser(Map<String, Object> map) {
        records = ModelValues.toList(map, "events", NvrEventInfo.class);
        more = ModelValues.flag(map, "more");
    }

    public List<NvrEventInfo> getRecords() {
        return records;
    }

    public boolean hasMore() {
        return more;
    }
}
