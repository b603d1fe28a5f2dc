package com.drarano.mydlink.tunnel3;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * The http tunnel: after the relay accepted the tunnel request with "200", both directions carry
 * the same 1024-byte packets over that socket's streams.
 */
public class RelayTransport {

	private final Socket socket;
	private final InputStream in;
	private final OutputStream out;

	public RelayTransport(Socket socket) throws java.io.IOException {
		this.socket = socket;
		this.in = socket.getInputStream();
		this.out = socket.getOutputStream();
	}

	/**
	 * Writes the packet's remaining bytes; false when the socket failed.
	 */
	public boolean send(Packet d) {
		try {
			ByteBuffer buffer = d.getBuffer();
			synchronized (out) {
				out.write(buffer.array(), buffer.position(), buffer.remaining());
				out.flush();
			}
			buffer.position(buffer.limit());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reads what is available into the packet at its position; -1 at end of stream or on failure.
	 */
	public int receive(Packet d) {
		try {
			ByteBuffer buffer = d.getBuffer();
			int n = in.read(buffer.array(), buffer.position(), buffer.remaining());
			if (n > 0)
				buffer.position(buffer.position() + n);
			return n;
		} catch (Exception e) {
			return -1;
		}
	}

	public void close() {
		try {
			socket.close();
		} catch (Exception e) {
		}
	}
}
