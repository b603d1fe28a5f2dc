package com.drarano.mydlink.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small HTTP client over a SocketChannel. connect() sends one request and reads the response
 * status; setRequestUrl() opens the channel again and sends only the request head, so the caller
 * writes the body itself through getChannel() for as long as the session lasts.
 */
public class Connection {
	private String url;
	private String method = "GET";
	private int timeout = 15000;
	private int readTimeout = 0;
	private long length = -1;
	private boolean chunked = false;
	private String proxyHost;
	private int proxyPort;
	private Map<String, String> headers = new LinkedHashMap<String, String>();
	private SocketChannel channel;
	private int responseCode = -1;

	/**
	 * Called once before connections are made; there is no shared state to set up here.
	 */
	public static void prepare() {
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public void setChunked(boolean chunked) {
		this.chunked = chunked;
	}

	public void setProxy(String host, int port) {
		this.proxyHost = host;
		this.proxyPort = port;
	}

	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	/**
	 * Sends the request with an empty body and reads the status line; the channel is closed
	 * afterwards. getResponseCode() gives the status, -1 when none came.
	 */
	public void connect() throws IOException {
		responseCode = -1;
		open(url);
		try {
			sendHead(url);
			channel.socket().setSoTimeout(timeout);
			responseCode = readStatus();
		} finally {
			close();
		}
	}

	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * Opens the channel to requestUrl (or to the proxy) and sends the request head only.
	 */
	public void setRequestUrl(String requestUrl) throws IOException {
		this.url = requestUrl;
		open(requestUrl);
		sendHead(requestUrl);
	}

	public SocketChannel getChannel() {
		return channel;
	}

	public void close() {
		if (channel != null) {
			try {
				channel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			channel = null;
		}
	}

	private void open(String target) throws IOException {
		close();
		URL u = new URL(target);
		String host = proxyHost != null && proxyHost.length() > 0 ? proxyHost : u.getHost();
		int port = proxyHost != null && proxyHost.length() > 0 ? proxyPort
				: (u.getPort() == -1 ? u.getDefaultPort() : u.getPort());
		channel = SocketChannel.open();
		channel.socket().setSoTimeout(readTimeout);
		channel.socket().connect(new InetSocketAddress(host, port), timeout);
	}

	private void sendHead(String target) throws IOException {
		URL u = new URL(target);
		boolean viaProxy = proxyHost != null && proxyHost.length() > 0;
		String path = viaProxy ? target : (u.getFile().length() == 0 ? "/" : u.getFile());
		StringBuilder head = new StringBuilder();
		head.append(method).append(' ').append(path).append(" HTTP/1.1\r\n");
		head.append("Host: ").append(u.getHost());
		if (u.getPort() != -1) {
			head.append(':').append(u.getPort());
		}
		head.append("\r\n");
		for (Map.Entry<String, String> h : headers.entrySet()) {
			head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
		}
		if (chunked) {
			head.append("Transfer-Encoding: chunked\r\n");
		} else if (length >= 0) {
			head.append("Content-Length: ").append(length).append("\r\n");
		}
		head.append("\r\n");
		ByteBuffer out = ByteBuffer.wrap(head.toString().getBytes("ISO-8859-1"));
		while (out.hasRemaining()) {
			channel.write(out);
		}
	}

	private int readStatus() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		java.io.InputStream in = channel.socket().getInputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n') {
			line.write(b);
		}
		String status = line.toString("ISO-8859-1").trim();
		String[] parts = status.split(" ");
		if (parts.length >= 2 && parts[0].startsWith("HTTP/")) {
			try {
				return Integer.parseInt(parts[1]);
			} catch (NumberFormatException e) {
				return -1;
			}
		}
		return -1;
	}
}
