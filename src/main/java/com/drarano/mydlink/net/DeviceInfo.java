package com.drarano.mydlink.net;

import com.drarano.mydlink.config.BaseConfig;

/**
 * One relay tunnel of a device: the ids and server the tunnel server handed out, the relay mode,
 * and the loopback port the tunnel ends in. The bid is the tunnel's key everywhere in the tunnel
 * layer (getUrl, getWuid and getMac return it).
 */
public class DeviceInfo {

	/** -10 marks a device whose tunnel errors are not tracked. */
	public int connectType = 0;

	private String bid = "";
	private String did = "";
	private String deviceServer = "";
	private String deviceServerPort = "";
	private String tsaPort = "";
	private RelayConfig relayConfig;
	private BaseConfig device;
	private String tunnelAddress;
	private String relayAddress;
	private boolean httpTunnel;
	private int lastError;
	private int keepAliveFailures;
	private final PortInfo portInfo = new PortInfo();

	/** The loopback port a tunnel ends in, "-1" when it is gone. */
	public static class PortInfo {
		private String port = "-1";

		public String getPort() {
			return port;
		}

		public void setPort(String port) {
			this.port = port;
		}
	}

	/**
	 * True when frames go through the http tunnel (RelayTransport) instead of the plain relay
	 * socket.
	 */
	public boolean isRelayMode() {
		return httpTunnel;
	}

	public String getUrl() {
		return bid;
	}

	public String getWuid() {
		return bid;
	}

	public String getMac() {
		return bid;
	}

	public String getBid() {
		return bid;
	}

	public void setBid(String bid) {
		this.bid = bid;
	}

	public String getDid() {
		return did;
	}

	public void setDid(String did) {
		this.did = did;
	}

	public String getDeviceServer() {
		return deviceServer;
	}

	public void setDeviceServer(String deviceServer) {
		this.deviceServer = deviceServer;
	}

	public String getDeviceServerPort() {
		return deviceServerPort;
	}

	public void setDeviceServerPort(String deviceServerPort) {
		this.deviceServerPort = deviceServerPort;
	}

	public String getTsaPort() {
		return tsaPort;
	}

	public void setTsaPort(String tsaPort) {
		this.tsaPort = tsaPort;
	}

	public RelayConfig getRelayConfig() {
		return relayConfig;
	}

	public void setRelayConfig(RelayConfig relayConfig) {
		this.relayConfig = relayConfig;
	}

	public BaseConfig getDevice() {
		return device;
	}

	public void setDevice(BaseConfig device) {
		this.device = device;
	}

	public String getTunnelAddress() {
		return tunnelAddress;
	}

	public void setTunnelAddress(String tunnelAddress) {
		this.tunnelAddress = tunnelAddress;
	}

	public String getRelayAddress() {
		return relayAddress;
	}

	public void setRelayAddress(String relayAddress) {
		this.relayAddress = relayAddress;
	}

	public boolean isHttpTunnel() {
		return httpTunnel;
	}

	public void setHttpTunnel(boolean httpTunnel) {
		this.httpTunnel = httpTunnel;
	}

	public int getLastError() {
		return lastError;
	}

	public void setLastError(int lastError) {
		this.lastError = lastError;
	}

	public int getKeepAliveFailures() {
		return keepAliveFailures;
	}

	public synchronized void keepAliveFailed() {
		keepAliveFailures++;
	}

	public synchronized void keepAliveSucceeded() {
		keepAliveFailures = 0;
	}

	public PortInfo getPortInfo() {
		return portInfo;
	}

	/**
	 * Forgets the tunnel's port and keep-alive count; the ids stay for the key release.
	 */
	public void reset() {
		portInfo.setPort("-1");
		keepAliveFailures = 0;
		lastError = 0;
	}
}
