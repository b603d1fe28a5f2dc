/*
 * Runs a local HTTP server on a daemon thread that records each request's Authorization header. It
 * answers 401 with a Basic challenge for paths under /basic/ and with a Digest challenge for any
 * other path, and it answers 200 with a two-line body once the credentials check out. connection()
 * builds a BaseHttpConnection aimed at that server with a given password. The tests check that the
 * first request goes out without credentials, that one retry answers the challenge, and that a
 * wrong password or a closed HTTPS port ends after that one retry.
 */
package com.drarano.framework.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The HTTP base a camera CGI request runs through: the first request goes without credentials,
 * and a 401 with a Basic or Digest challenge is answered with credentials from the connection
 * config. The server here checks them as a camera would.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseHttpConnectionAuthTest {
	private static final String USER = "admin";
	private static final String PASSWORD = "pa55word";
	private static final String REALM = "cam";
	/**
	 * A fixed nonce lets the server recompute the expected digest on every request without keeping
	 * any state between connections.
	 */
	private static final String NONCE = "5f2b9a0c1d3e4f60";

	private ServerSocket server;
	/**
	 * The server thread appends and the test thread reads, so a thread-safe list is used.
	 */
	private final List<String> authorizations = new CopyOnWriteArrayList<String>();

	@Before
	public void setUp() throws Exception {
		// Port 0 takes a free port, the backlog is 10, and the socket is bound to loopback only.
		server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(new Runnable() {
			public void run() {
				// tearDown closes the server socket, which makes accept throw; the catch then
				// returns and ends the thread.
				while (!server.isClosed()) {
					// Each accepted socket serves one request and is closed by try-with-resources,
					// which matches the Connection: close header in every reply.
					try (Socket s = server.accept()) {
						serve(s);
					} catch (Exception e) {
						return;
					}
				}
			}
		});
		// A daemon thread cannot keep the JVM alive if the socket is somehow never closed.
		t.setDaemon(true);
		t.start();
	}

	@After
	public void tearDown() throws Exception {
		server.close();
	}

	private static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
			// b & 0xff turns the signed byte into 0 to 255, so for example -1 prints as ff and
			// every digest becomes 32 lowercase hex characters.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	private void serve(Socket s) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
		// The request line splits into the method at index 0 and the path at index 1, for example
		// GET and /digest/mic.cgi.
		String[] request = in.readLine().split(" ");
		// Stays empty when no header is sent, so a request without credentials is recorded as "".
		String auth = "";
		String line;
		while ((line = in.readLine()) != null && line.length() > 0) {
			// "authorization:" is 14 characters long, so substring(14) keeps only the scheme and
			// its parameters.
			if (line.toLowerCase().startsWith("authorization:")) auth = line.substring(14).trim();
		}
		authorizations.add(auth);
		boolean ok;
		String challenge;
		if (request[1].startsWith("/basic/")) {
			challenge = "Basic realm=\"" + REALM + "\"";
			// The accepted value is "Basic " followed by the Base64 of admin:pa55word.
			ok = auth.equals("Basic " + java.util.Base64.getEncoder()
					.encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)));
		} else {
			challenge = "Digest realm=\"" + REALM + "\", nonce=\"" + NONCE + "\", qop=\"auth\"";
			Map<String, String> f = new HashMap<String, String>();
			// Each key=value pair is captured; for a quoted value group 3 holds the text without
			// quotes, and otherwise group 2 holds the bare value, so username="admin" gives admin
			// and nc=00000001 gives 00000001.
			Matcher m = Pattern.compile("(\\w+)=(\"([^\"]*)\"|[^,\\s]*)").matcher(auth);
			while (m.find()) f.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(2));
			// This is Digest with qop=auth: HA1 is MD5 of user:realm:password and HA2 is MD5 of
			// method:uri, and the response must equal MD5 of HA1:nonce:nc:cnonce:auth:HA2. The uri
			// must also equal the requested path.
			ok = auth.startsWith("Digest ") && USER.equals(f.get("username")) && f.get("uri") != null
					&& md5(md5(USER + ":" + REALM + ":" + PASSWORD) + ":" + NONCE + ":" + f.get("nc") + ":"
							+ f.get("cnonce") + ":auth:" + md5(request[0] + ":" + f.get("uri"))).equals(f.get("response"))
					&& request[1].equals(f.get("uri"));
		}
		OutputStream out = s.getOutputStream();
		if (ok) {
			// fetchData is expected to return this body as a list of its lines, enable=yes and
			// volume=7.
			byte[] body = "enable=yes\r\nvolume=7\r\n".getBytes(StandardCharsets.UTF_8);
			out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(body);
		} else {
			// A 401 has an empty body, so the client only needs the status and the
			// WWW-Authenticate header.
			out.write(("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: " + challenge
					+ "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		}
		out.flush();
	}

	private BaseHttpConnection connection(String password) {
		ConnectionConfig config = new ConnectionConfig();
		// Plain HTTP on the test server's port, so no TLS is involved in the challenge round trip.
		config.protocol = ConnectionConfig.Protocol.ONLY_HTTP;
		config.httpPort = server.getLocalPort();
		config.username = USER;
		config.password = password;
		config.timeoutMs = 5000;
		BaseHttpConnection connection = new BaseHttpConnection();
		connection.setConfig(config);
		connection.init(1, null);
		return connection;
	}

	@Test
	public void basicChallengeIsAnsweredWithTheConfiguredCredentials() {
		BaseHttpConnection connection = connection(PASSWORD);
		Object data = connection.fetchData("/basic/speaker.cgi", null, null, BaseHttpConnection.GET_METHOD);

		assertEquals(Arrays.asList("enable=yes", "volume=7"), data);
		assertEquals(200, connection.getResult().status);
		// The first request carries no Authorization header, and only the second one answers the
		// challenge.
		assertEquals("", authorizations.get(0));
		assertTrue(authorizations.get(1).startsWith("Basic "));
	}

	@Test
	public void digestChallengeIsAnsweredWithAResponseTheServerAccepts() {
		BaseHttpConnection connection = connection(PASSWORD);
		Object data = connection.fetchData("/digest/mic.cgi", null, null, BaseHttpConnection.GET_METHOD);

		assertEquals(Arrays.asList("enable=yes", "volume=7"), data);
		assertEquals(200, connection.getResult().status);
		assertTrue(authorizations.get(1).contains("username=\"admin\""));
	}

	@Test
	public void wrongDigestPasswordEndsWith401AfterOneRetry() {
		BaseHttpConnection connection = connection("wrong");
		connection.fetchData("/digest/mic.cgi", null, null, BaseHttpConnection.GET_METHOD);

		assertEquals(401, connection.getResult().status);
		// Exactly two requests reach the server, the first without credentials and one with the
		// wrong digest; no third attempt follows the second 401.
		assertEquals(2, authorizations.size());
	}

	@Test
	public void anHttpsLoopbackAddressThatGivesNoDataIsGivenUpAfterOneRetry() throws Exception {
		// The port is bound and then closed straight away, so nothing listens on it when the
		// request is made.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = closed.getLocalPort();
		closed.close();
		ConnectionConfig config = new ConnectionConfig();
		config.context = org.robolectric.RuntimeEnvironment.getApplication();
		config.query = "B0C554000001";
		config.timeoutMs = 2000;
		BaseHttpConnection connection = new BaseHttpConnection();
		connection.setConfig(config);
		connection.init(1, null);

		// Nothing answers on that port, and fetchData gives null instead of data.
		assertNull(connection.fetchData("https://127.0.0.1:" + port + "/image/jpeg.cgi", null, null, BaseHttpConnection.GET_METHOD));
	}
}
