/*
 * Holds the state of one discovered device as plain fields with getters and setters, with no
 * checks or logic of its own. DcpController reads the protocol version, registration flag, mode
 * and password to choose which commands to send. Its reply handlers write back the ports, serial
 * number, mode, channel, names, access token and flags.
 */
package com.drarano.framework.dcp;

import com.drarano.framework.nusp.model.CameraVendor;

public class DcpDevice {
	private String mac;
	private String productName;
	private String firmwareVersion;
	private String serialNumber;
	/**
	 * True when the password a reply accepted was empty; unregistered primary devices are placed
	 * first in the controller's discovered list.
	 */
	private boolean primary;
	private boolean enabled;
	private String hardwareVersion;
	private String deviceName;
	/**
	 * Starts as an empty string while the other strings start null, though setUserName still
	 * accepts null.
	 */
	private String userName = "";
	private String userId;
	private String password;
	private boolean registered;
	/**
	 * 0, 1 or 2, derived by SetupHandler from reply fields 0 and 6; sendResultRequest reads it to
	 * decide which mode to ask for.
	 */
	private int mode;
	/**
	 * 0 or 1, from reply field 9.
	 */
	private int channel;
	private String vendor;
	private String protocolVersion;
	private CameraVendor settings;
	/**
	 * Holds what NetUtils.buildHttpUrl returned for the reply's U field.
	 */
	private String accessToken;
	private String ssid;
	private String sessionId;
	private String ipAddress;
	/**
	 * Ports are kept as strings; the controller's handlers fill in 80 and 443 when replies omit
	 * them.
	 */
	private String httpPort;
	private String httpsPort;
	public String getAccessToken() {
		return accessToken;
	}
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	public CameraVendor getSettings() {
		return settings;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	public String getDeviceName() {
		return this.deviceName;
	}


	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getUserName() {
		return this.userName;
	}

	public void setHardwareVersion(String hardwareVersion) {
		this.hardwareVersion = hardwareVersion;
	}

	public String getHardwareVersion() {
		return this.hardwareVersion;
	}
	
	public boolean isPrimary() {
		return primary;
	}

	public void setPrimary(boolean primary) {
		this.primary = primary;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Serves as the identity key; the controller compares MACs without regard to case to keep
	 * duplicates out of its list.
	 */
	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getFirmwareVersion() {
		return this.firmwareVersion;
	}
	
	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public boolean isRegistered() {
		return registered;
	}

	public void setRegistered(boolean registered) {
		this.registered = registered;
	}

	public int getMode() {
		return mode;
	}
	
	public void setMode(int mode) {
		this.mode = mode ;
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}
	
	public void setVendor(String vendor) { 
		this.vendor = vendor;
	}
	
	public String getVendor() { 
		return this.vendor;
	}
	
	/**
	 * Protocol version of the device, e.g. "2.0"
	 * @param protocolVersion
	 */
	public void setProtocolVersion(String protocolVersion) {
		this.protocolVersion = protocolVersion;
	}
	
	/**
	 * Protocol version of the device, e.g. "2.0"
	 */
	public String getProtocolVersion() {
		return this.protocolVersion;
	}
	
	public void setSsid(String ssid) {
		this.ssid = ssid;
	}
	
	public String getSsid() {
		return this.ssid;
	}
	
	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}
	
	public String getSessionId(){
		return this.sessionId;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getIpAddress() {
		return this.ipAddress;
	}

	public void setHttpPort(String httpPort) {
		this.httpPort = httpPort;
	}

	public String getHttpPort() {
		return this.httpPort;
	}

	public void setHttpsPort(String httpsPort) {
		this.httpsPort = httpsPort;
	}

	public String getHttpsPort() {
		return this.httpsPort;
	}
}
