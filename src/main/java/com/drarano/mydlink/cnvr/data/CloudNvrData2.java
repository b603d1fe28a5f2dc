package com.drarano.mydlink.cnvr.data;

import java.util.HashMap;

/**
 * The camera chosen last on the cloud recording tabs (its mydlink number) and the state a tab
 * restores, kept as "CloudNvrData" so the timeline, event and clip tabs open on the same camera.
 */
public class CloudNvrData2 {

	private String currentId = "";
	private final HashMap<String, Object> values = new HashMap<String, Object>();

	public void setCurrentId(String mydlinkId) {
		currentId = (mydlinkId == null) ? "" : mydlinkId;
	}

	public String getCurrentId() {
		return currentId;
	}

	public void setMydlinkNo(String mydlinkNo) {
		setCurrentId(mydlinkNo);
	}

	public void setDeviceId(String mydlinkId) {
		setCurrentId(mydlinkId);
	}

	public void put(String key, Object value) {
		values.put(key, value);
	}

	public Object get(String key) {
		return values.get(key);
	}
}
