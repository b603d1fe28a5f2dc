/*
 * Process-wide holder for the current view mode and device id, reached through a lazily created
 * single instance. Login, relay, mute and night-mode flags are static and work without any
 * instance.
 */
package com.drarano.mydlink.model;

import android.content.Context;

public class ViewManager {
	private static ViewManager instance;
	
	private Context context;
	private ViewMode viewMode;
	private String deviceId;
	/**
	 * Static flags live apart from the instance and keep their values for the whole process.
	 */
	private static boolean loginFlag;
	private static boolean relayFlag;
	
	private static boolean muteFlag = false;
	
	/**
	 * Creates the instance on the first call only; the context passed later is ignored and the
	 * first one is kept.
	 */
	public static ViewManager getInstance(Context context) {
		if (instance == null) {
			instance = new ViewManager(context);
		}
		return instance;
	}
	
	private ViewManager(Context context) {
		this.context = context;
	}
	
	public void setViewMode(ViewMode value) {
		this.viewMode = value;
	}
	
	public ViewMode getViewMode() {
		return this.viewMode;
	}
	
	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	
	public static enum ViewMode {
		Live, Quad, Fullscreen;
	}
	
	/** the live view's large-screen layout (AppState.isNightModeOn), shared process-wide */
	private static boolean nightModeOn;

	public static void setNightModeOn(boolean flag) {
		nightModeOn = flag;
	}

	public static boolean isNightModeOn() {
		return nightModeOn;
	}

	public static void setLoginFlag(boolean flag) {
		loginFlag = flag;
	}
	
	public static boolean getLoginFlag() {
		return loginFlag;
	}
	
	public static void setRelayFlag(boolean flag) {
		relayFlag = flag;
	}
	
	public static boolean getRelayFlag() {
		return relayFlag;
	}
	
	public static void setMuteFlag(boolean flag) {
		muteFlag = flag;
	}
}
