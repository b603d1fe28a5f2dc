package com.drarano.framework.core.device.event;

/**
 * Listener a device (ViewState) reports to. The quad view clears it on every device it binds
 * or releases, so no earlier screen keeps getting that device's callbacks.
 */
public interface DeviceListener {
}
