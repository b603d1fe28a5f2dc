/*
 * Holds one device subscription read from a reply map. Int fields go through number(), times
 * through longNumber, and autoRenew through flag. Alias getters return the same fields:
 * getSubscriptionStatus returns state, getSubscribeTime returns createTime, and getEndTime returns
 * expireTime. Missing keys leave "", 0 or false.
 */
package com.drarano.framework.cloud.openapi.model;

import java.io.Serializable;
import java.util.Map;

/**
 * Cloud recording subscription of one device (request 1310).
 */
public class SubscriptionInfo implements Serializable {
    String subscriptionId = "";
    String mydlinkNo = "";
    String planName = "";
    int planType;
    int state;
    int serviceStatus;
    long createTime;
    long expireTime;
    int renewCount;
    int retainDays;
    boolean autoRenew;

    public SubscriptionInfo() {
    }

    /**
     * Reads the fields from one JSON object of the cloud reply (JsonUtils.parseJson form).
     */
    public SubscriptionInfo(Map<String, Object> map) {
        subscriptionId = ModelValues.text(map, "subscription_id");
        mydlinkNo = ModelValues.text(map, "mydlink_no");
        planName = ModelValues.text(map, "plan_name");
        planType = ModelValues.number(map, "plan_type");
        // The value of "state" is also returned by getSubscriptionStatus.
        state = ModelValues.number(map, "state");
        serviceStatus = ModelValues.number(map, "service_status");
        // Times are read as longs, so values past the int range are kept whole.
        createTime = ModelValues.longNumber(map, "create_time");
        expireTime = ModelValues.longNumber(map, "expire_time");
        renewCount = ModelValues.number(map, "renew_count");
        retainDays = ModelValues.number(map, "retain_days");
        // flag makes true from a Boolean true, any number whose intValue is not zero, "true" in
        // any case, or "1"; "yes" gives false.
        autoRenew = ModelValues.flag(map, "auto_renew");
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public String getMydlinkNo() {
        return mydlinkNo;
    }

    public String getPlanName() {
        return planName;
    }

    public int getPlanType() {
        return planType;
    }

    public int getState() {
        return state;
    }

    public int getSubscriptionStatus() {
        return state;
    }

    public int getServiceStatus() {
        return serviceStatus;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getSubscribeTime() {
        return createTime;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public long getEndTime() {
        return expireTime;
    }

    public int getRenewCount() {
        return renewCount;
    }

    public int getRetainDays() {
        return retainDays;
    }

    public boolean isAutoRenew() {
        return autoRenew;
    }
}
