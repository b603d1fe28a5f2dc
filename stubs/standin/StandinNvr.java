/*
 * Runs one daemon thread per accepted connection, which reads a request line and its headers and
 * answers one request. Every request except a good USERLOGIN gets one reply and the socket is
 * closed. A good login takes a session number counted up from 1000 and stays in the shared session
 * set while its socket runs as the text session. QUERYIODEV and PTZCONTROL succeed only for
 * numbers in that set.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in NVR (not the product): a TCP server on 127.0.0.1 speaking the NUSP text protocol the
 * app's NuspClient/NvrController send. USERLOGIN checks the user and the Base64 password body
 * against the accounts given, answers the camera list (2.8.0 indexed headers) and keeps the
 * socket as the text session (each KEEPALIVE gets an ACK). QUERYIODEV, DESCRIBE (online check, or
 * the 64-byte stream header for NUSP/2.0), PTZCONTROL and TEARDOWN are answered from the session
 * and camera state; anything else gets 501. Start with new StandinNvr().addAccount(..).start(port).
 */
public class StandinNvr {

	/** One camera channel of the NVR. */
	public static class Camera {
		final String name;
		final String model;
		final int id;
		final int channel;
		final boolean ptz;
		volatile boolean online = true;

		Camera(String name, String model, int id, int channel, boolean ptz) {
			this.name = name;
			this.model = model;
			this.id = id;
			this.channel = channel;
			this.ptz = ptz;
		}
	}

	private final Map<String, String> accounts = new ConcurrentHashMap<String, String>();
	private final List<Camera> cameras = new CopyOnWriteArrayList<Camera>();
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();
	private final List<String> ptzLog = new CopyOnWriteArrayList<String>();
	private volatile int keepAlives;
	private volatile OutputStream sessionOut;
	private int nextSession = 1000;
	private ServerSocket server;
	private Thread acceptThread;

	public StandinNvr addAccount(String user, String password) {
		accounts.put(user, password);
		return this;
	}

	public StandinNvr addCamera(String name, String model, int id, int channel, boolean ptz) {
		cameras.add(new Camera(name, model, id, channel, ptz));
		return this;
	}

	public void setOnline(int channel, boolean online) {
		for (Camera c : cameras) {
			if (c.channel == channel) c.online = online;
		}
	}

	public int getKeepAlives() {
		return keepAlives;
	}

	public List<String> getPtzLog() {
		return ptzLog;
	}

	/** Writes text as it is on the text session once its first KEEPALIVE is answered; false before that. */
	public boolean sendToSession(String text) throws IOException {
		OutputStream out = sessionOut;
		if (out == null) return false;
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.flush();
		return true;
	}

	/** Binds 127.0.0.1 on the port (0 = any free port) and returns the port bound. */
	public int start(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		acceptThread = new Thread(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket s = server.accept();
						clients.add(s);
						Thread t = new Thread(new Runnable() {
							public void run() {
								serve(s);
							}
						}, "standin-nvr-client");
						t.setDaemon(true);
						t.start();
					} catch (IOException e) {
						return;
					}
				}
			}
		}, "standin-nvr");
		acceptThread.setDaemon(true);
		acceptThread.start();
		return server.getLocalPort();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
			// already closed
		}
		for (Socket s : clients) {
			try {
				s.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\n') break;
			if (c != '\r') line.write(c);
		}
		if (c == -1 && line.size() == 0) return null;
		return new String(line.toByteArray(), StandardCharsets.UTF_8);
	}

	private static byte[] readBytes(InputStream in, int n) throws IOException {
		byte[] b = new byte[n];
		int off = 0;
		while (off < n) {
			int r = in.read(b, off, n - off);
			if (r < 0) throw new IOException("short body");
			off += r;
		}
		return b;
	}

	private static void reply(OutputStream out, int code, String reason, Map<String, String> headers, byte[] body)
			throws IOException {
		StringBuilder sb = new StringBuilder("NUSP/1.0 ").append(code).append(' ').append(reason).append("\r\n");
		for (Map.Entry<String, String> h : headers.entrySet()) {
			sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
		}
		sb.append("\r\n");
		out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		if (body != null) out.write(body);
		out.flush();
	}

	private Camera findChannel(String uri) {
		int i = uri.indexOf("live#");
		if (i < 0) return null;
		String rest = uri.substring(i + 5);
		int end = rest.indexOf('_');
		int number;
		try {
			number = Integer.parseInt(end < 0 ? rest : rest.substring(0, end));
		} catch (NumberFormatException e) {
			return null;
		}
		for (Camera c : cameras) {
			if (c.channel == number || c.id == number) return c;
		}
		return null;
	}

	private void serve(Socket s) {
		try {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			String first = readLine(in);
			if (first == null) return;
			String[] request = first.split(" ");
			Map<String, String> headers = new LinkedHashMap<String, String>();
			String line;
			while ((line = readLine(in)) != null && line.length() > 0) {
				int colon = line.indexOf(':');
				if (colon > 0) headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
			String method = request[0];
			String uri = request.length > 1 ? request[1] : "";
			boolean version2 = first.endsWith("NUSP/2.0");
			Map<String, String> answer = new LinkedHashMap<String, String>();
			if (headers.containsKey("CSeq")) answer.put("CSeq", headers.get("CSeq"));

			if ("USERLOGIN".equals(method)) {
				int length = Integer.parseInt(headers.containsKey("Password-Length") ? headers.get("Password-Length") : "0");
				String sent = new String(Base64.getDecoder().decode(readBytes(in, length)), StandardCharsets.UTF_8);
				String user = headers.get("Username");
				String expected = user == null ? null : accounts.get(user);
				if (expected == null || !expected.equals(sent)) {
					reply(out, 401, "Unauthorized", answer, null);
					s.close();
					return;
				}
				String usn;
				synchronized (this) {
					usn = String.valueOf(nextSession++);
				}
				sessions.add(usn);
				answer.put("User-Session-No", usn);
				answer.put("Version", "2.8.0");
				answer.put("Camera-Count", String.valueOf(cameras.size()));
				for (int i = 0; i < cameras.size(); i++) {
					Camera c = cameras.get(i);
					answer.put("Camera-Names_" + i, c.name);
					answer.put("Camera-Models_" + i, c.model);
					answer.put("Camera-ID_" + i, String.valueOf(c.id));
					answer.put("Channel-Numbers_" + i, String.valueOf(c.channel));
					answer.put("Camera-PTZs_" + i, c.ptz ? "1" : "0");
				}
				reply(out, 200, "OK", answer, null);
				textSession(in, out);
				sessions.remove(usn);
			} else if ("QUERYIODEV".equals(method)) {
				boolean known = sessions.contains(headers.get("User-Session-No"));
				reply(out, known ? 200 : 454, known ? "OK" : "Session Not Found", answer, null);
			} else if ("DESCRIBE".equals(method)) {
				Camera c = findChannel(uri);
				if (c == null || !c.online) {
					reply(out, 404, "Not Found", answer, null);
				} else if (version2) {
					ByteBuffer header = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
					header.putInt(0, 0x4e555350).putShort(4, (short) 1).putShort(6, (short) 1280)
							.putShort(8, (short) 720).putShort(10, (short) 15).putInt(12, 0);
					answer.put("Content-Length", "64");
					reply(out, 200, "OK", answer, header.array());
				} else {
					reply(out, 200, "OK", answer, null);
				}
			} else if ("PTZCONTROL".equals(method)) {
				Camera c = findChannel(uri);
				boolean allowed = c != null && c.ptz && sessions.contains(headers.get("User-Session-No"));
				if (allowed) ptzLog.add(c.channel + ":" + headers.get("Control"));
				reply(out, allowed ? 200 : 403, allowed ? "OK" : "Forbidden", answer, null);
			} else if ("TEARDOWN".equals(method)) {
				boolean known = headers.get("Session") != null && findChannel(uri) != null;
				reply(out, known ? 200 : 454, known ? "OK" : "Session Not Found", answer, null);
			} else {
				reply(out, 501, "Not Implemented", answer, null);
			}
			s.close();
		} catch (IOException e) {
			// client went away
		}
	}

	/** The login socket after a good login: ACK every KEEPALIVE until the client closes. */
	private void textSession(InputStream in, OutputStream out) throws IOException {
		String line;
		while ((line = readLine(in)) != null) {
			if (line.length() == 0) continue;
			String command = line.split(" ")[0];
			int length = 0;
			String h;
			while ((h = readLine(in)) != null && h.length() > 0) {
				if (h.startsWith("Content-Length:")) length = Integer.parseInt(h.substring(15).trim());
			}
			if (length > 0) readBytes(in, length);
			if ("KEEPALIVE".equals(command)) {
				keepAlives++;
				out.write("ACK NUTEXTSESSION/1.0\r\nContent-Length:0\r\n\r\n".getBytes(StandardCharsets.UTF_8));
				out.flush();
				sessionOut = out;
			} else if ("USERLOGOUT".equals(command)) {
				return;
			}
		}
	}
}
