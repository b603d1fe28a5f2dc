package com.drarano.mydlink.config;

import com.drarano.mydlink.net.DeviceInfo;

/**
 * One device as the tunnel layer sees it: identity, the addresses and port sets TunnelWorker
 * probes, and the relay tunnel info of up to two tunnel slots. httpPorts and the shareport and
 * liveview ports hold local plain, local secure, remote plain and remote secure in that order;
 * rtspPorts holds local then remote. Bit 2 of status selects the secure port of each pair, bit 0x10
 * allows the http tunnel and multi-tunnel mode, bit 0x200 the device's own tunnel address.
 * DeviceQuery.queryDevice fills what the tunnel server reports.
 */
public class BaseConfig {

	private int cameraId;
	private String cameraName = "";
	private String description = "";
	private String mac = "";
	private String group = "";
	private String ipAddress = "";
	private String macAddress = "";
	private String serial = "";
	private String password = "";

	private Integer mydlinkNo = Integer.valueOf(0);
	private int tunnelId;
	private String localIp = "";
	private String remoteIp = "";
	private String serverHost = "";
	private String tunnelAddress = "";
	private int serviceTypes = 1;
	private int status = 0;
	private String[] httpPorts = { "80", "443", "80", "443" };
	private int[] shareportPorts = { 8181, 4433, 8181, 4433 };
	private int[] liveviewPorts = { 8080, 8443, 8080, 8443 };
	private int[] rtspPorts = { 554, 554 };
	private int upviewRemotePort = 5150;
	private int upplayRemotePort = 5160;
	private final DeviceInfo[] tunnelInfo = new DeviceInfo[2];
	private int deviceType;
	private String modelName = "";
	private String firmwareVersion = "";

	public BaseConfig() {
	}

	public int getCameraId() {
		return cameraId;
	}

	public void setCameraId(int cameraId) {
		this.cameraId = cameraId;
	}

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

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Integer getMydlinkNo() {
		return mydlinkNo;
	}

	public void setMydlinkNo(Integer mydlinkNo) {
		this.mydlinkNo = mydlinkNo;
	}

	/**
	 * The id a tunnel of this device goes by: the one set, else the mydlink number.
	 */
	public int getTunnelId() {
		if (tunnelId != 0 || mydlinkNo == null)
			return tunnelId;
		return mydlinkNo.intValue();
	}

	public void setTunnelId(int tunnelId) {
		this.tunnelId = tunnelId;
	}

	public String getLocalIp() {
		return localIp;
	}

	public void setLocalIp(String localIp) {
		this.localIp = localIp;
	}

	public String getRemoteIp() {
		return remoteIp;
	}

	public void setRemoteIp(String remoteIp) {
		this.remoteIp = remoteIp;
	}

	/**
	 * The tunnel server ("host" or "host:port") that answers tssmc.php. The system property
	 * mydlink.relay.host, when set, points it elsewhere (the relay stand-in).
	 */
	public String getServerHost() {
		return System.getProperty("mydlink.relay.host", serverHost);
	}

	public void setServerHost(String serverHost) {
		this.serverHost = serverHost;
	}

	public String getTunnelAddress() {
		return tunnelAddress;
	}

	public void setTunnelAddress(String tunnelAddress) {
		this.tunnelAddress = tunnelAddress;
	}

	public int getServiceTypes() {
		return serviceTypes;
	}

	public void setServiceTypes(int serviceTypes) {
		this.serviceTypes = serviceTypes;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String[] getHttpPorts() {
		return httpPorts;
	}

	public void setHttpPorts(String[] httpPorts) {
		this.httpPorts = httpPorts;
	}

	public int[] getShareportPorts() {
		return shareportPorts;
	}

	public void setShareportPorts(int[] shareportPorts) {
		this.shareportPorts = shareportPorts;
	}

	public int[] getLiveviewPorts() {
		return liveviewPorts;
	}

	public void setLiveviewPorts(int[] liveviewPorts) {
		this.liveviewPorts = liveviewPorts;
	}

	public int[] getRtspPorts() {
		return rtspPorts;
	}

	public void setRtspPorts(int[] rtspPorts) {
		this.rtspPorts = rtspPorts;
	}

	public int getUpviewRemotePort() {
		return upviewRemotePort;
	}

	public void setUpviewRemotePort(int upviewRemotePort) {
		this.upviewRemotePort = upviewRemotePort;
	}

	public int getUpplayRemotePort() {
		return upplayRemotePort;
	}

	public void setUpplayRemotePort(int upplayRemotePort) {
		this.upplayRemotePort = upplayRemotePort;
	}

	/**
	 * Returns null for a slot with no tunnel yet or an index other than 0 and 1.
	 */
	public DeviceInfo getTunnelInfo(int index) {
		if (index < 0 || index >= tunnelInfo.length)
			return null;
		return tunnelInfo[index];
	}

	public void setTunnelInfo(DeviceInfo info, int index) {
		if (index >= 0 && index < tunnelInfo.length)
			tunnelInfo[index] = info;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}
}
