package com.drarano.framework.cloud.openapi.model;

import java.io.Serializable;
import java.util.Map;

/**
 * The account's sales site and product id (requests 1211, 1306).
 */
public class SiteInformation implements Serializable {
    String site = "";
    String productId = "";

    public SiteInformation() {
    }

    /**
     * Reads the fields from one JSON object of the cloud reply (JsonUtils.parseJson form).
     */
    public SiteInformation(Map<String, Object> map) {
        site = ModelValues.text(map, "site");
        productId = ModelValues.text(map, "product_id");
    }

    public String getSite() {
        return site;
    }

    public String getProductId() {
        return productId;
    }

    public String getId() {
        return productId;
    }
}
