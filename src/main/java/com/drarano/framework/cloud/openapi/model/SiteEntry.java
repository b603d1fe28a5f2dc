package com.drarano.framework.cloud.openapi.model;

import java.io.Serializable;
import java.util.Map;

/**
 * A site entry of a product list.
 */
public class SiteEntry implements Serializable {
    SiteInformation siteInformation;

    public SiteEntry() {
    }

    /**
     * Reads the fields from one JSON object of the cloud reply (JsonUtils.parseJson form).
     */
    public SiteEntry(Map<String, Object> map) {
        siteInformation = new SiteInformation(map);
    }

    public SiteInformation getSiteInformation() {
        return siteInformation;
    }
}
