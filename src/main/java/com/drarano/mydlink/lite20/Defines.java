package com.drarano.mydlink.lite20;

/**
 * Device kinds, device list states and the library a screen flow runs in.
 */
public class Defines {

	public enum DeviceType {
		UNKNOWN_DEVICE, CAMERA_DEVICE, UNSUPPORT_DEVICE, NAS_DEVICE, NVR_DEVICE, ROUTER_DEVICE, GATEWAY_DEVICE, SMARTPLUG_DEVICE, SENSOR_DEVICE, ADDNEW_DEVICE, UPGRADING_DEVICE, WIFICHANGE_DEVICE
	}

	public enum DeviceStatus {
		UNKNOWN_STATUS, DEVICE_NEW, DEVICE_JOIN, DEVICE_SIGNINED, DEVICE_UNSIGNIN, DEVICE_UPGRADING, DEVICE_WIFICHANGE
	}

	public enum LibType {
		Lib_None, Lib_Wizard, Lib_Camera
	}
}
