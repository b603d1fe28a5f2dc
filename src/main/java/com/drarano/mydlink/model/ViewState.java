package com.drarano.mydlink.model;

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
}
