package com.drarano.mydlink.cnvr.device.model;

import com.drarano.framework.cloud.openapi.model.DeviceInfo2;
import com.drarano.framework.cloud.openapi.model.DeviceListEntry;
import com.drarano.mydlink.config.BaseConfig;

/**
 * A cloud recording camera: its device list entry, its cloud device info and the tunnel config
 * built from them.
 */
public class DeviceWithInfo {
	public DeviceListEntry device;
	public DeviceInfo2 info;
	public BaseConfig config;
}
