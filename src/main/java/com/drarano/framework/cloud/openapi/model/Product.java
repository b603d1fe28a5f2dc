package com.drarano.framework.cloud.openapi.model;

import java.io.Serializable;
import java.util.Map;

/**
 * One cloud recording product (request 1306).
 */
public class Product implements Serializable {
    SiteInformation info;

    public Product() {
    }

    /**
     * Reads the fields from one JSON object of the cloud reply (JsonUtils.parseJson form).
     */
    public Product(Map<String, Object> map) {
        info = new SiteInformation(map);
    }

    public SiteInformation getInfo() {
        return info;
    }
}
