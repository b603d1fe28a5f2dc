/*
 * Keeps one process-wide list of found devices, guarded by the instance lock. An update replaces
 * the entry whose MAC matches the given one, ignoring case, or appends, so the list keeps the
 * order devices were first seen.
 */
package com.drarano.framework.dcp;

import java.util.ArrayList;
import java.util.List;

/**
 * The devices a scan found already registered, by MAC. reload() starts a new scan's list.
 */
public class DeviceManager {
    private static DeviceManager instance;
    private final List<DcpDevice> devices = new ArrayList<DcpDevice>();

    public static synchronized DeviceManager getInstance() {
        if (instance == null) instance = new DeviceManager();
        return instance;
    }

    public synchronized void update(String mac, DcpMessage message) {
        // createDevice builds the device with an upper-cased MAC and an empty password. Matching
        // still uses the mac argument given here.
        update(mac, DcpClientFactory.createDevice(message));
    }

    public synchronized void update(String mac, DcpDevice device) {
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getMac().equalsIgnoreCase(mac)) {
                devices.set(i, device);
                return;
            }
        }
        devices.add(device);
    }

    public synchronized List<DcpDevice> getDevices() {
        // Returns a copy, so callers can iterate while scans keep updating.
        return new ArrayList<DcpDevice>(devices);
    }

    public synchronized void reload() {
        devices.clear();
    }
}
