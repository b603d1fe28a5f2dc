package com.drarano.mydlink.model;

import com.drarano.framework.camera.PtzInfo;
import com.drarano.framework.core.device.event.DeviceListener;
import com.drarano.framework.nusp.model.CameraModels;

/**
 * index and total both start at 0. options is public and is also returned by getOptions().
 */
public class ViewState extends CameraModels {
	private int index = 0;
	private int total = 0;
	
	public ModelInfo options = new ModelInfo();
	
	public int getIndex() {
		return index;
	}
	
	public void setIndex(int value) {
		this.index = value;
	}
	
	public int getTotal() {
		return total;
	}
	
	public void setTotal(int value) {
		this.total = value;
	}
	
	public ModelInfo getOptions() {
		return this.options;
	}

	/** a firmware upgrade of this device is running */
	private boolean updating = false;
	/** the cloud is being asked for this device's newest firmware */
	private boolean firmwareChecking = false;
	/** the account may open this device's live view, playback and settings */
	private boolean manageable = true;

	public boolean isUpdating() {
		return updating;
	}

	public boolean isFirmwareChecking() {
		return firmwareChecking;
	}

	public boolean isManageable() {
		return manageable;
	}

	/** the camera's pan/tilt position, span and presets, as the live view reads them */
	private final PtzInfo ptzInfo = new PtzInfo();

	public PtzInfo getPtzInfo() {
		return ptzInfo;
	}

	/** a demo device: the live view offers its PTZ, night mode, view mode and white light */
	private boolean demoMode = false;

	public boolean isDemoMode() {
		return demoMode;
	}

	public void setDemoMode(boolean value) {
		this.demoMode = value;
	}

	/** the camera's Wi-Fi change (LAT) check: its latency value */
	private long latency = 0;

	public long getLatency() {
		return latency;
	}

	public void setLatency(long value) {
		this.latency = value;
	}

	/** the screen this device reports to; null when none */
	private DeviceListener listener;

	public void setListener(DeviceListener listener) {
		this.listener = listener;
	}
}
