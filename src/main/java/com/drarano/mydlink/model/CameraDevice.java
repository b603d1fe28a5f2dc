package com.drarano.mydlink.model;

import com.drarano.framework.nusp.model.CameraModels;
import com.drarano.framework.nusp.model.CameraVendor;

/**
 * A camera behind an NVR, as the NVR's camera list reports it (CamInfoConverter), shown like any
 * other device. The NVR's values that have no place in ViewState are kept here; width, height and
 * the resolution arrive as text.
 */
public class CameraDevice extends ViewState {

	private int cameraId;
	private CameraVendor cameraVendor;
	private int alarmCount;
	private int recordCount;
	private int ptzCount;
	private int stream;
	private int channel;
	private double ratio;
	private String serial = "";
	private String deviceName = "";
	private String extra = "";
	private CameraModels.ModelInfo connection;
	private CameraModels.ModelType nvrModelType;

	public int getCameraId() {
		return cameraId;
	}

	public void setCameraId(int cameraId) {
		this.cameraId = cameraId;
	}

	public CameraVendor getCameraVendor() {
		return cameraVendor;
	}

	public void setCameraVendor(CameraVendor cameraVendor) {
		this.cameraVendor = cameraVendor;
	}

	public int getAlarmCount() {
		return alarmCount;
	}

	public void setAlarmCount(int alarmCount) {
		this.alarmCount = alarmCount;
	}

	public int getRecordCount() {
		return recordCount;
	}

	public void setRecordCount(int recordCount) {
		this.recordCount = recordCount;
	}

	public int getPtzCount() {
		return ptzCount;
	}

	public void setPtzCount(int ptzCount) {
		this.ptzCount = ptzCount;
	}

	public int getStream() {
		return stream;
	}

	public void setStream(int stream) {
		this.stream = stream;
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public double getRatio() {
		return ratio;
	}

	public void setRatio(double ratio) {
		this.ratio = ratio;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public CameraModels.ModelInfo getConnection() {
		return connection;
	}

	public void setConnection(CameraModels.ModelInfo connection) {
		this.connection = connection;
	}

	/**
	 * The kind the NVR reports for this camera; it is the device's kind.
	 */
	public CameraModels.DeviceKind getVendorType() {
		return getDeviceKind();
	}

	public void setVendorType(CameraModels.DeviceKind vendorType) {
		setDeviceKind(vendorType);
	}

	public void setDeviceId(int deviceId) {
		setDeviceId(String.valueOf(deviceId));
	}

	public void setModelType(CameraModels.ModelType modelType) {
		this.nvrModelType = modelType;
	}

	public CameraModels.ModelType getNvrModelType() {
		return nvrModelType;
	}

	/**
	 * Text that is not a number leaves the width as it was.
	 */
	public void setWidth(String width) {
		try {
			setWidth(Integer.parseInt(width.trim()));
		} catch (Exception e) {
		}
	}

	public void setHeight(String height) {
		try {
			setHeight(Integer.parseInt(height.trim()));
		} catch (Exception e) {
		}
	}

	public void setResolution(String resolution) {
		setResolutionText(resolution);
	}
}
