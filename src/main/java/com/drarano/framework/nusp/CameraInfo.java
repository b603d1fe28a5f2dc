/*
 * Mutable per-camera record that NuspManager reads when it builds request paths, where getIndex or
 * getCameraId becomes the number after "live#", and that it hands back in each response. Nearly
 * every field sits behind a plain getter and setter with no checks, so any value, null included,
 * is stored as given. The counts, ratio, width, height, extra, vendor and model type have only
 * getters, so nothing in this class changes them after construction.
 */
package com.drarano.framework.nusp;

import com.drarano.framework.nusp.model.CameraModels;
import com.drarano.framework.nusp.model.CameraVendor;

public class CameraInfo {
	/**
	 * Public and created eagerly. ModelInfo is an inner class, so each CameraInfo builds its own
	 * CameraModels instance to serve as the enclosing object of its ModelInfo.
	 */
	public CameraModels.ModelInfo connection = new CameraModels().new ModelInfo();
	private CameraModels.ModelType modelType;
	private CameraModels.DeviceKind vendorType;
	private CameraVendor cameraVendor;
	private String cameraName;
	private String description;
	private int deviceId;
	private String serial;
	private String mac;
	private Integer cameraId;
	private String deviceMac;
	private int port;
	/**
	 * Starts at -1 rather than 0, so an unset status differs from a stored 0.
	 */
	private int status = -1;
	private int stream;
	private String groupName;
	private String ipAddress;
	
	private int recordCount = 0;
	private int alarmCount = 0;
	private int ptzCount = 0;
	private int index = 0;
	private String deviceName;
	private int channel;
	private boolean online;
	private Integer group = 0;
	private double ratio = 1.0;
	/**
	 * Width and height are stored as text, start as "0.0", and have no setters.
	 */
	private String width = "0.0";
	private String height = "0.0";
	private String extra = "";

	
	public String getCameraName() {
		return cameraName;
	}
	public void setCameraName(String cameraName) {
		this.cameraName = cameraName;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	

	/**
	 * These read and write deviceMac, not the mac field. getMacAddress and setMacAddress hold a
	 * separate value, so the two pairs can disagree.
	 */
	public String getMac() {
		return deviceMac;
	}
	public void setMac(String mac) {
		this.deviceMac = mac;
	}
	
	/**
	 * May be null. describe, setup and play concatenate it into the path, so a null id becomes the
	 * text "null" there.
	 */
	public Integer getCameraId() {
		return cameraId;
	}
	public void setCameraId(Integer cameraId) {
		this.cameraId = cameraId;
	}
	public int getRecordCount() {
		return recordCount;
	}
	public int getAlarmCount() {
		return alarmCount;
	}
	public int getPtzCount() {
		return ptzCount;
	}
	/**
	 * Used as the stream number in the paths of the online-state, PTZ and teardown commands.
	 */
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	
	public CameraModels.DeviceKind getVendorType () {
		return vendorType;
	}

	public void setVendorType (CameraModels.DeviceKind VendorType) {
		this.vendorType = VendorType;
	}
	
	public String getSerial() {
		return serial;
	}
	public void setSerial(String serial) {
		this.serial = serial;
	}
	
	public String getMacAddress() {
		return mac;
	}
	public void setMacAddress(String macAddress) {
		this.mac = macAddress;
	}
	public String getIpAddress() {
		return ipAddress;
	}
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	public CameraVendor getCameraVendor() {
		return cameraVendor;
	}

	public boolean isOnline() {
		return online;		
	}
	public void setOnline(boolean onLine){
		online = onLine;		
	}
	public double getRatio() {
		return ratio;
	}

	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public int getChannel() {
		return channel;
	}
	public void setChannel(int channel) {
		this.channel = channel;
	}	
	public int getStream() {
		return stream;
	}
	public void setStream(int stream) {
		this.stream = stream;
	}	
	public String getExtra() {
		return extra;
	}
	public String getWidth() {
		return width;
	}
	public String getHeight() {
		return height;
	}
	public CameraModels.ModelType getModelType () {
		return modelType;
	}
	
	/**
	 * Backed by groupName. The Integer group field, initialised to 0, is not touched by these
	 * accessors.
	 */
	public String getGroup() {
		return groupName;
	}
	public void setGroup(String group) {
		this.groupName = group;
	}

	public String getDeviceName() {
		return deviceName;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	
	public int getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}
	public CameraModels.ModelInfo getConnection() {
		return connection;
	}

	/** an NVR the remote list opens: its admin account, addresses and model */
	private String adminName = "";
	/**
	 * These account and address strings start empty rather than null, so their getters return ""
	 * before any setter runs.
	 */
	private String adminPassword = "";
	private String publicIp = "";
	private String localIp = "";
	private String modelName = "";

	public String getAdminName() {
		return adminName;
	}

	public void setAdminName(String adminName) {
		this.adminName = adminName;
	}

	public String getAdminPassword() {
		return adminPassword;
	}

	public void setAdminPassword(String adminPassword) {
		this.adminPassword = adminPassword;
	}

	public String getPublicIp() {
		return publicIp;
	}

	public void setPublicIp(String publicIp) {
		this.publicIp = publicIp;
	}

	public String getLocalIp() {
		return localIp;
	}

	public void setLocalIp(String localIp) {
		this.localIp = localIp;
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}
}
