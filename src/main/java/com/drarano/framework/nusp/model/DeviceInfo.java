/*
 * Mutable record of a device's identity fields plus the network fields below. Each accessor stores
 * or returns its field as is, with no checks.
 */
package com.drarano.framework.nusp.model;

public class DeviceInfo {
	private String deviceModel;
	/**
	 * Serial, model, MAC, IP, name and id are null until their setters run.
	 */
	private String deviceSerial;
	private String firmwareVersion;
	private String deviceMac;
	private String deviceIp;
	/**
	 * Defaults to 0, so an unset status reads the same as a stored 0.
	 */
	private int deviceStatus;
	private String deviceName;
	/**
	 * Held as a String, unlike the int deviceId in CameraInfo, so converting between the two needs
	 * parsing.
	 */
	private String deviceId;
	// as a Wi-Fi network (a camera's site survey, the network it joins)
	private String ssid;
	private String key;
	private String securityType;
	/**
	 * securityType, encryption, auth and mode are free-form strings, and nothing here checks them
	 * against a set of allowed values.
	 */
	private String encryption;
	private String auth;
	private String mode;
	/**
	 * Signal and channel default to 0, which cannot be told apart from a stored 0.
	 */
	private int signal;
	private int channel;
	
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	
	public String getDeviceId() {
		return deviceId;
	}
	
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	
	public String getDeviceName() {
		return deviceName;
	}
	
	public int getDeviceStatus() {
		return deviceStatus;
	}

	public void setDeviceStatus(int deviceStatus) {
		this.deviceStatus = deviceStatus;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public String getDeviceSerial() {
		return deviceSerial;
	}

	public void setDeviceSerial(String deviceSerial) {
		this.deviceSerial = deviceSerial;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}


	public String getDeviceMac() {
		return deviceMac;
	}

	public void setDeviceMac(String deviceMac) {
		this.deviceMac = deviceMac;
	}

	public String getDeviceIp() {
		return deviceIp;
	}

	public void setDeviceIp(String deviceIp) {
		this.deviceIp = deviceIp;
	}



	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getSecurityType() {
		return securityType;
	}

	public void setSecurityType(String securityType) {
		this.securityType = securityType;
	}

	public String getEncryption() {
		return encryption;
	}

	public void setEncryption(String encryption) {
		this.encryption = encryption;
	}

	public String getAuth() {
		return auth;
	}

	public void setAuth(String auth) {
		this.auth = auth;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public int getSignal() {
		return signal;
	}

	public void setSignal(int signal) {
		this.signal = signal;
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}
}
