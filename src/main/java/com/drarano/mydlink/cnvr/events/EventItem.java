/*
 * Holds one cached camera event: the camera id, the device event details, a thumbnail, a local
 * file path and a selection flag. Both paths default to empty strings and the details to a new
 * object. EventDbManager never writes enabled to the database.
 */
package com.drarano.mydlink.cnvr.events;

import com.drarano.framework.cloud.openapi.model.NvrEventInfo;
public class EventItem {
	
	public static String NO_PATH = "NOPATH";
	
	String mydlinkId;
	String localPath = "";
	String thumbnail = "";
	
	NvrEventInfo deviceInfo = new NvrEventInfo();
	boolean enabled = false;	

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getMydlinkId() {
		return mydlinkId;
	}

	public void setMydlinkId(String mydlinkId) {
		this.mydlinkId = mydlinkId;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}	
	
	public NvrEventInfo getDeviceInfo() {
		return deviceInfo;
	}

	public void setDeviceInfo(NvrEventInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}
	
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
