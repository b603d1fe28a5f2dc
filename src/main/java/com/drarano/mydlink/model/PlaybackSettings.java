/*
 * Holds playback options as plain values. Duration and loop mode are strings meant to match
 * entries of the two fixed tables, and the file lists and metadata map stay null until set. No
 * setter checks its value against the tables.
 */
package com.drarano.mydlink.model;

import java.util.List;
import java.util.Map;

public class PlaybackSettings {
	/**
	 * Durations are "HH:MM:SS" strings compared as text. Note "00:60:00" is written that way, not
	 * as "01:00:00".
	 */
	public static final String[] DURATIONS = {"00:15:00", "00:30:00", "00:45:00", "00:60:00", "99:59:59"};
	public static final String[] LOOP_MODES = {"loop_allonce", "loop_singleonce", "loop_all", "loop_single"};
	
	private String path = "";
	/**
	 * The default equals DURATIONS[0].
	 */
	private String duration = "00:15:00";
	/**
	 * The default equals LOOP_MODES[1].
	 */
	private String loopMode = "loop_singleonce";
	private boolean enabled = false;
	private boolean recordingOn = false;
	
	private int volume = 0;
	/**
	 * Null until set, so readers must handle a null list.
	 */
	private List<String> fileNames = null;
	private List<String> selectedFiles = null;
	private Map<String, String> metadata = null;
	
	public String getPath() {
		return path;
	}
	public void setPath(String value) {
		this.path = value;
	}
	
	public String getDuration() {
		return duration;
	}
	public void setDuration(String value) {
		this.duration = value;
	}
	
	public String getLoopMode() {
		return loopMode;
	}
	public void setLoopMode(String value) {
		this.loopMode = value;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean value) {
		this.enabled = value;
	}
	
	public boolean isRecordingOn() {
		return this.recordingOn;
	}
	
	public void setRecordingOn(boolean value) {
		this.recordingOn = value;
	};
	
	public int getVolume() {
		return this.volume;
	}
	public void setVolume(int value) {
		this.volume = value;
	}
	
	public List<String> getFileNames() {
		return this.fileNames;
	}
	public void setFileNames(List<String> value) {
		this.fileNames = value;
	}
	
	public List<String> getSelectedFiles() {
		return this.selectedFiles;
	}
	public void setSelectedFiles(List<String> value) {
		this.selectedFiles = value;
	}
	
	public Map<String, String> getMetadata() {
		return this.metadata;
	}
	public void setMetadata(Map<String, String> value) {
		this.metadata = value;
	}
}
