package com.drarano.mydlink.net;

/**
 * The relay server's TCP and UDP ports for one connect mode (2047/2048, 80/80 http tunnel,
 * 443/80). The relay host itself is the device server named by the tunnel parameters, or the
 * relay address the device's status allows.
 */
public class RelayConfig {

	private final int tcpPort;
	private final int udpPort;

	public RelayConfig(int tcpPort, int udpPort) {
		this.tcpPort = tcpPort;
		this.udpPort = udpPort;
	}

	public int getTcpPort() {
		return tcpPort;
	}

	public int getUdpPort() {
		return udpPort;
	}

	/**
	 * The relay's address within its host: the TCP port, as text.
	 */
	public String getAddress() {
		return String.valueOf(tcpPort);
	}
}
