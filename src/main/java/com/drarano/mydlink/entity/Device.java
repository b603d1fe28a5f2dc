package com.drarano.mydlink.entity;

/**
 * A camera as the mydlink account knows it: model, name, password, MAC, mydlink number, online
 * state and the addresses the cloud reports for it.
 */
public class Device {
	private String _deviceModel = null;
	private String _deviceName = null;
	private String _devicePassword = null;
	private String _mac = null;
	private int _mydlinkno = 0;
	private boolean _online = false;
	private String _interface = null;
	private String _localIP = null;
	private int _localPort = 80;
	private String _upnpIP = null;
	private int _upnpPort = 80;
	private String _site = null;

	public String getDeviceModel() {
		return _deviceModel;
	}

	public void setDeviceModel(String deviceModel) {
		_deviceModel = deviceModel;
	}

	public String getDeviceName() {
		return _deviceName;
	}

	public void setDeviceName(String deviceName) {
		_deviceName = deviceName;
	}

	public String getDevicePassword() {
		return _devicePassword;
	}

	public void setDevicePassword(String devicePassword) {
		_devicePassword = devicePassword;
	}

	public String getMac() {
		return _mac;
	}

	public void setMac(String mac) {
		_mac = mac;
	}

	public int getMydlinkno() {
		return _mydlinkno;
	}

	public void setMydlinkno(int mydlinkno) {
		_mydlinkno = mydlinkno;
	}

	/**
	 * The mydlink number as the cloud writes it, decimal text.
	 */
	public String getMydlinkNo() {
		return String.valueOf(_mydlinkno);
	}

	/**
	 * Takes the decimal text of the mydlink number; text that is no number leaves 0.
	 */
	public void setMydlinkNo(String mydlinkNo) {
		int no = 0;
		if (mydlinkNo != null && mydlinkNo.trim().matches("[0-9]{1,9}")) {
			no = Integer.parseInt(mydlinkNo.trim());
		}
		_mydlinkno = no;
	}

	public boolean getOnline() {
		return _online;
	}

	public void setOnline(boolean online) {
		_online = online;
	}

	public String getInterface() {
		return _interface;
	}

	public void setInterface(String anInterface) {
		_interface = anInterface;
	}

	public String getLocalIP() {
		return _localIP;
	}

	public void setLocalIP(String localIP) {
		_localIP = localIP;
	}

	public int getLocalPort() {
		return _localPort;
	}

	public void setLocalPort(int localPort) {
		_localPort = localPort;
	}

	public String getUpnpIP() {
		return _upnpIP;
	}

	public void setUpnpIP(String upnpIP) {
		_upnpIP = upnpIP;
	}

	public int getUpnpPort() {
		return _upnpPort;
	}

	public void setUpnpPort(int upnpPort) {
		_upnpPort = upnpPort;
	}

	public String getSite() {
		return _site;
	}

	public void setSite(String site) {
		_site = site;
	}
}
