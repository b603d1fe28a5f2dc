/*
 * Holds one order read from a reply map. Money values are doubles read through decimal, times are
 * longs, and ids are text. The nested "plan" object is wrapped in a CyclePlan. Several getters are
 * aliases for the same field: getTime returns orderTime, getUid returns deviceNumber, and
 * getBillingPlan returns plan.
 */
package com.drarano.framework.cloud.openapi.model;

import java.io.Serializable;
import java.util.Map;

/**
 * One order of the account's order history (request 1316).
 */
public class OrderItem implements Serializable {
    String orderId = "";
    String orderNumber = "";
    String originalOrderId = "";
    long orderTime;
    String itemName = "";
    double price;
    double tax;
    double taxRate;
    long expiryTime;
    String deviceName = "";
    String deviceNumber = "";
    String modelName = "";
    int status;
    /**
     * Stays null when the no-arg constructor is used; the Map constructor always sets it.
     */
    CyclePlan plan;

    public OrderItem() {
    }

    /**
     * Reads the fields from one JSON object of the cloud reply (JsonUtils.parseJson form).
     */
    public OrderItem(Map<String, Object> map) {
        orderId = ModelValues.text(map, "order_id");
        orderNumber = ModelValues.text(map, "order_number");
        originalOrderId = ModelValues.text(map, "original_order_id");
        orderTime = ModelValues.longNumber(map, "order_time");
        itemName = ModelValues.text(map, "item_name");
        // decimal accepts numbers or numeric strings such as "9.99"; anything else, or a missing
        // key, gives 0.0. The same holds for tax and taxRate.
        price = ModelValues.decimal(map, "price");
        tax = ModelValues.decimal(map, "tax");
        taxRate = ModelValues.decimal(map, "tax_rate");
        expiryTime = ModelValues.longNumber(map, "expiry_time");
        deviceName = ModelValues.text(map, "device_name");
        // The device number comes from the "mydlink_no" key, and getUid returns the same value.
        deviceNumber = ModelValues.text(map, "mydlink_no");
        modelName = ModelValues.text(map, "model_name");
        status = ModelValues.number(map, "status");
        // ModelValues.object gives an empty map when "plan" is missing or is not an object, so the
        // CyclePlan is built even then.
        plan = new CyclePlan(ModelValues.object(map, "plan"));
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public String getOriginalOrderId() {
        return originalOrderId;
    }

    public long getOrderTime() {
        return orderTime;
    }

    public long getTime() {
        return orderTime;
    }

    public String getItemName() {
        return itemName;
    }

    public double getPrice() {
        return price;
    }

    public double getTax() {
        return tax;
    }

    public double getTaxRate() {
        return taxRate;
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceNumber() {
        return deviceNumber;
    }

    public String getUid() {
        return deviceNumber;
    }

    public String getModelName() {
        return modelName;
    }

    public int getStatus() {
        return status;
    }

    public CyclePlan getPlan() {
        return plan;
    }

    public CyclePlan getBillingPlan() {
        return plan;
    }
}
