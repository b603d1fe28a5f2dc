package com.drarano.framework.cloud.openapi.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A page of the account's orders (request 1316).
 */
public class OrderHistory implements Serializable {
    List<OrderItem> orders = new ArrayList<OrderItem>();
    int page;
    boolean more;

    public OrderHistory() {
    }

    /**
     * Reads the fields from one JSON object of the cloud reply (JsonUtils.parseJson form).
     */
    public OrderHistory(Map<String, Object> map) {
        orders = ModelValues.toList(map, "orders", OrderItem.class);
        page = ModelValues.number(map, "page");
        more = ModelValues.flag(map, "more");
    }

    public List<OrderItem> getOrders() {
        return orders;
    }

    public int getPage() {
        return page;
    }

    public boolean hasMore() {
        return more;
    }
}
