package com.drarano.mydlink.tunnel3;

import com.drarano.mydlink.net.AppLogger;
import com.drarano.mydlink.net.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * Opens a device's tunnel on the relay server and then carries its packets. The relay host is the
 * device's relay address when one was given, else its device server; the port is the relay
 * config's TCP port. The plain relay takes the line "TUNNEL <bid> <did> <tsa port>" and answers
 * "OK" (or "ERR <reason>"); the http tunnel takes "GET /tunnel?bid=..&did=..&tsa=.." and answers
 * status 200. After that both carry 1024-byte packets.
 */
public class TunnelConnector extends SocketTransport {

	private static final int CONNECT_TIMEOUT_MS = 10000;

	public TunnelConnector(DeviceInfo device) {
		this.device = device;
	}

	/**
	 * Returns 0 when the relay accepted the TCP connection, -1 otherwise.
	 */
	public int openConnection() {
		try {
			String host = device.getRelayAddress();
			if (host == null || host.length() == 0)
				host = device.getDeviceServer();
			int port = device.getRelayConfig().getTcpPort();
			socket = SocketChannel.open();
			socket.socket().connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
			socket.socket().setSoTimeout(CONNECT_TIMEOUT_MS);
			return 0;
		} catch (Exception e) {
			AppLogger.logError(getClass().getName(), "openConnection", e);
			close();
			return -1;
		}
	}

	/**
	 * Returns 0 when the relay granted the tunnel, -2 when it refused, -1 on a socket failure.
	 */
	public int requestTunnel() {
		try {
			Socket s = socket.socket();
			OutputStream out = s.getOutputStream();
			InputStream in = s.getInputStream();
			if (device.isHttpTunnel()) {
				String request = "GET /tunnel?bid=" + device.getBid() + "&did=" + device.getDid()
						+ "&tsa=" + device.getTsaPort() + " HTTP/1.1\r\nHost: "
						+ s.getInetAddress().getHostAddress() + "\r\n\r\n";
				out.write(request.getBytes("ISO-8859-1"));
				out.flush();
				String status = readLine(in);
				if (status == null || !status.startsWith("HTTP/") || status.indexOf(" 200") < 0)
					return -2;
				String header;
				while ((header = readLine(in)) != null && header.length() > 0) {
				}
				s.setSoTimeout(0);
				relay = new RelayTransport(s);
				return 0;
			}
			String request = "TUNNEL " + device.getBid() + " " + device.getDid() + " "
					+ device.getTsaPort() + "\r\n";
			out.write(request.getBytes("ISO-8859-1"));
			out.flush();
			String reply = readLine(in);
			AppLogger.logMessage(getClass().getName(), "requestTunnel", "relay: " + reply);
			if (!"OK".equals(reply))
				return -2;
			socket.configureBlocking(false);
			writeSelector = Selector.open();
			readSelector = Selector.open();
			socket.register(writeSelector, SelectionKey.OP_WRITE);
			socket.register(readSelector, SelectionKey.OP_READ);
			return 0;
		} catch (Exception e) {
			AppLogger.logError(getClass().getName(), "requestTunnel", e);
			return -1;
		}
	}

	/**
	 * A failed keep-alive counts in the device's keep-alive failures, a sent one clears them.
	 */
	@Override
	public void sendKeepAlive(DeviceInfo info, Packet d, int seq) {
		Packet p = d;
		if (p == null) {
			p = new Packet();
			p.initKeepAlive(seq);
		}
		int ret = send(p);
		if (ret < 0)
			info.keepAliveFailed();
		else
			info.keepAliveSucceeded();
	}

	@Override
	public void close() {
		try {
			if (writeSelector != null)
				writeSelector.close();
			if (readSelector != null)
				readSelector.close();
		} catch (Exception e) {
		}
		if (relay != null)
			relay.close();
		try {
			if (socket != null)
				socket.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns 0 when a TCP connection to server on the port named by address opens within the
	 * given seconds, -1 otherwise.
	 */
	public static int probeServer(String server, String address, int timeoutSeconds) {
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(server, Integer.parseInt(address)), timeoutSeconds * 1000);
			return 0;
		} catch (Exception e) {
			return -1;
		} finally {
			try {
				s.close();
			} catch (Exception e) {
			}
		}
	}

	private static String readLine(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n') {
			if (b != '\r')
				line.write(b);
		}
		if (b == -1 && line.size() == 0)
			return null;
		return line.toString("ISO-8859-1");
	}
}
