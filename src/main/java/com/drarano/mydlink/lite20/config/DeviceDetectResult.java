package com.drarano.mydlink.lite20.config;

/**
 * The screen density found at launch, which picks the mdpi, hdpi or xhdpi device images of the
 * config.
 */
public class DeviceDetectResult {

	private static DeviceDetectResult instance;
	private int densityDpi = 160;

	public static synchronized DeviceDetectResult getInstance() {
		if (instance == null) {
			instance = new DeviceDetectResult();
		}
		return instance;
	}

	public int getDensityDpi() {
		return densityDpi;
	}

	public void setDensityDpi(int densityDpi) {
		this.densityDpi = densityDpi;
	}
}
