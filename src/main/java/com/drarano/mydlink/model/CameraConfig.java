/*
 * Mutable settings snapshot for one camera, mostly public fields with defaults. Many int fields
 * start at -1 until a value is assigned. A few values sit behind accessors: the attribute map, the
 * brightness reply map, a brightness level and a current step.
 */
package com.drarano.mydlink.model;

import com.drarano.mydlink.config.BaseConfig;

import java.util.Map;

public class CameraConfig extends BaseConfig {
	public int videoQuality = -1;
	public int sensorMode = 2;
	public int panPosition = -1;
	public int tiltPosition = -1;
	public int zoomLevel = -1;
	public boolean motionAlarm = false;
	/**
	 * Created eagerly, so it is never null unless reassigned.
	 */
	public PlaybackSettings schedule = new PlaybackSettings();
	public boolean nightVision = false;
	public boolean privacyOn = false;
	/**
	 * This public field is independent of brightnessLevel. getBrightness and setBrightness read
	 * and write brightnessLevel, not this field.
	 */
	public int brightness = 0;
	public String timeZone = "0";
	public String dateFormat = "0";
	public int wifiChannel = -1;
	public int sdStatus = 0;
	public String deviceName = "";
	public boolean ledOn = false;
	public int volume = 0;
	public boolean flipped = false;
	public int ptzPreset = -1;
	public int contrast = 0;
	public int saturation = 0;
	public int alarmId = -1;
	public int sharpness = 0;
	public int hue = 0;
	public boolean autoConnect = true;
	public boolean autoReconnect = true;
	public String serialNumber = "";
	public String modelName = "";
	/** live view state of the camera: -1 until read from it (10 when the read failed) */
	public int nightMode = -1;
	public int whiteLight = -1;
	public int viewMode = -1;
	public int mountType = -1;
	public int talkStatus = -1;
	public boolean hasPresetList = false;

	/**
	 * Null until setAttributes is called, so getAttributes may return null.
	 */
	private Map<String, String> attributes = null;
	public Map<String, String> getAttributes() {
		return attributes;
	}
	public void setAttributes(Map<String, String> value) {
		this.attributes = value;
	}

	/** night light: the camera's brightness reply and the level the panel shows */
	private Map<String, String> brightnessValues = null;
	private int brightnessLevel = 0;
	public Map<String, String> getBrightnessValues() {
		return brightnessValues;
	}
	public void setBrightnessValues(Map<String, String> value) {
		this.brightnessValues = value;
	}
	public int getBrightness() {
		return brightnessLevel;
	}
	public void setBrightness(int value) {
		this.brightnessLevel = value;
	}

	/**
	 * Stays -1 until setCurrentStep is called.
	 */
	private int currentStep = -1;
	public int getCurrentStep() {
		return currentStep;
	}
	public void setCurrentStep(int value) {
		this.currentStep = value;
	}
}
