/*
 * Base for sending audio upstream. Callers set the host and port, then setMediaInfo builds the
 * address, and subclasses implement sendFrame. send and close skip silently while no connection
 * exists, and close clears the connection so later sends are skipped.
 */
package com.drarano.audio.stream;

import com.drarano.audio.info.MediaInfo;
import com.drarano.mydlink.net.Connection;

import java.nio.ByteBuffer;

public abstract class Uploader {
	String host;
	int port;
	protected Connection connection;
	protected String remoteAddress;

	public void setTarget(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public void setMediaInfo(MediaInfo mediaInfo) throws Exception {
		buildAddress(mediaInfo);
	}

	public abstract void sendFrame(AudioFrame data) throws Exception;

	public void send(ByteBuffer data) throws Exception {
		if (connection != null) {
			connection.getChannel().write(data);
		}
	}

	public void close() {
		if (connection != null) {
			System.out.println("[upload] upstream close");
			connection.close();
			connection = null;
		}
	}

	public void buildAddress(MediaInfo config) throws Exception {
		// The port is whatever integer the caller passed to setTarget.
		remoteAddress = host + ":" + port;
	}

	public Connection getConnection() {
		return connection;
	}
}
