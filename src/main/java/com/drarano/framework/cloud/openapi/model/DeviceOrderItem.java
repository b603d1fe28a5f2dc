package com.drarano.framework.cloud.openapi.model;

import java.io.Serializable;
import java.util.Map;

/**
 * One device of a service order.
 */
public class DeviceOrderItem implements Serializable {

    public DeviceOrderItem() {
    }

    public final Options options = new Options();

    /**
     * Service, state and device of the order item.
     */
    public static class Options implements Serializable {
        String service = "";
        int state;
        String deviceId = "";

        public void setService(String service) {
            this.service = service;
        }

        public void setState(int state) {
            this.state = state;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        /**
         * The item as the request body sends it.
         */
        public java.util.HashMap<String, Object> toMap() {
            java.util.HashMap<String, Object> map = new java.util.HashMap<String, Object>();
            map.put("service", service);
            map.put("status", state);
            map.put("mydlink_no", deviceId);
            return map;
        }
    }

}
