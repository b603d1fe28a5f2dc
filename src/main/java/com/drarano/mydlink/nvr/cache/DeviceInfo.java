/*
 * A serializable holder pairing a device address with a name; both start null and are set and read
 * through plain accessors.
 */
package com.drarano.mydlink.nvr.cache;

import java.io.Serializable;

public class DeviceInfo implements Serializable{
    private String address;
    private String name;

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return this.address;
    }

    public void setName(String name) { this.name = name; }

    public String getName() { return this.name; }
}
