/*
 * Holds numeric stream limits, each -1 until its setter runs, plus a list of ProfileEntry objects.
 */
package com.drarano.framework.nusp.model;

import java.util.ArrayList;
import java.util.List;

public class StreamLimits {

	/**
	 * A value of -1 means no setter has run, so check for it before treating a value as a bound.
	 */
	private int maxStreams = -1;
	private int maxSessions = -1;

	private int maxBitRate = -1;
	private int maxFrameRate = -1;
	private int maxWidth = -1;
    private int maxHeight = -1;
    
    private List<ProfileEntry> profiles = new ArrayList<ProfileEntry>();
    
	public int getMaxStreams() {
		return maxStreams;
	}

	public void setMaxStreams(int maxStreams) {
		this.maxStreams = maxStreams;
	}

	public int getMaxSessions() {
		return maxSessions;
	}

	public void setMaxSessions(int maxSessions) {
		this.maxSessions = maxSessions;
	}

	public int getMaxBitRate() {
		return maxBitRate;
	}

	public void setMaxBitRate(int maxBitRate) {
		this.maxBitRate = maxBitRate;
	}

	public int getMaxFrameRate() {
		return maxFrameRate;
	}

	public void setMaxFrameRate(int maxFrameRate) {
		this.maxFrameRate = maxFrameRate;
	}

	public int getMaxWidth() {
		return maxWidth;
	}

	public void setMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
	}

	public int getMaxHeight() {
		return maxHeight;
	}

	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
	}
	
	/**
	 * Returns the live list, not a copy. With no setter, callers add entries through this
	 * reference and see each other's changes.
	 */
	public List<ProfileEntry> getProfiles() {
		return profiles;
	}

}
