/*
 * Holds app-wide session state: the API client, the selected device, the device list, the camera
 * config, the snapshot bitmap and a set of display flags. The scalar flags, edition, accent colour
 * and snapshot directory are static, so every AppState instance reads and writes the same values.
 * The object fields belong to each instance.
 */
package com.drarano.mydlink.model;

import android.graphics.Bitmap;
import android.os.Environment;

import com.drarano.framework.core.tunnel.CameraSettings;
import com.drarano.framework.openapi.OpenApiHelper;

import java.util.ArrayList;
import java.util.List;

public class AppState {
	public enum Edition {
		LITE, PLUS, MYHOME;
	}
	
	public OpenApiHelper getClient() {
		return client;
	}
	public void setClient(OpenApiHelper client) {
		this.client = client;
	}
	
	/**
	 * Static, like the fields below it: a value set through one instance is seen through all of
	 * them. Stays -1 until set.
	 */
	private static int selectedIndex = -1;
	private static boolean nightModeOn = false;
	private static boolean soundOn = false;
	private static boolean recording = false;
	private static Edition edition = Edition.LITE;
	
	private static int accentColor = 0xFF00B0D0;
	private static String snapshotDir = "";
	
	public List<ViewState> getDevices() {
		return this.devices;
	}
	
	public void setDevice(ViewState value) {
		this.device = value;
	}
	
	public ViewState getDevice() {
		return this.device;
	}
	
	public void setItems(List<Object> value) {
		this.items = value;
	}
	
	public void setSnapshot(Bitmap value) {
		this.snapshot = value;
	}
	
	public Bitmap getSnapshot() {
		return snapshot;
	}
	
	public void setNightModeOn(boolean value) {
		nightModeOn = value;
	}
	
	public boolean isNightModeOn() {
		return nightModeOn;
	}
	
	public void setSoundOn(boolean value) {
		soundOn = value;
	}
	
	public boolean isSoundOn() {
		return soundOn;
	}
	
	public void setSelectedIndex(int value) {
		selectedIndex = value;
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}
	
	public void setAccentColor(int value) {
		accentColor = value;
	}
	
	public int getAccentColor() {
		return accentColor;
	}
	
	public void setEdition(Edition value) {
		edition = value;
	}
	
	public Edition getEdition() {
		return edition;
	}
	
	// the stored value always wins; getSnapshotDir() falls back to the default when it is null or empty
	public void setSnapshotDir(String value) {
		if (value == null || value.isEmpty()) {
			snapshotDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
			snapshotDir += "/Pictures/Snapshots/";
		}
		snapshotDir = value;
	}
	
	/**
	 * When the stored value is null or empty, builds the public Downloads directory path plus
	 * "/Pictures/Snapshots/" and stores it, so later calls return the cached path, which ends in a
	 * slash.
	 */
	public String getSnapshotDir() {
		if (snapshotDir == null || snapshotDir.isEmpty()) {
			snapshotDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
			snapshotDir += "/Pictures/Snapshots/";
		}
		return snapshotDir;
	}
	
	public CameraConfig getConfig() {
		return this.config;
	}
	
	public void setPlayer(CameraSettings value) {
		this.player = value;
	}
	
	public CameraSettings getPlayer() {
		return player;
	}
	
	private OpenApiHelper client;
	private ViewState device;
	private CameraSettings player;
	/**
	 * Created eagerly and with no setter, so getConfig never returns null and keeps returning the
	 * same object for this instance.
	 */
	private CameraConfig config = new CameraConfig();
	
	private List<Object> items = new ArrayList<Object>();
	private Bitmap snapshot = null;
	
	/**
	 * getDevices hands out this list itself, so callers fill and change it in place.
	 */
	private List<ViewState> devices = new ArrayList<ViewState>();
}
