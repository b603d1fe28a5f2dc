/*
 * Checks how TunnelWorker reaches a StandinCamera through a RelayStandin: directly on the local
 * network, or through the relay. It also checks that the relay's key is released and that a
 * connect timeout is reported when the relay is down. setUp registers the camera's number and MAC
 * with the relay, gives the camera's port as every http port, and points the mydlink.relay.host
 * property at the relay. startWorker configures a worker with the same number and MAC, and its
 * listener feeds the ready and errors queues that tests poll with timeouts. One TunnelManager case
 * only checks in-memory allocation and lookup by bid.
 */
package com.drarano.mydlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.drarano.mydlink.TunnelWorker.ConnectionState;
import com.drarano.mydlink.TunnelWorker.ConnectionType;
import com.drarano.mydlink.TunnelWorker.ErrorCode;
import com.drarano.mydlink.config.BaseConfig;
import com.drarano.mydlink.net.DeviceInfo;
import com.drarano.mydlink.tunnel3.Tunnel;
import com.drarano.mydlink.tunnel3.TunnelManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.RelayStandin;
import standin.StandinCamera;

@RunWith(RobolectricTestRunner.class)
public class TunnelWorkerTest {

	private static final int MYDLINK_NO = 30001234;
	private StandinCamera camera;
	private RelayStandin relay;
	/**
	 * Filled by the worker's listener on its own threads. Tests poll with a timeout, so a state
	 * that never comes returns null and fails the assertion instead of hanging.
	 */
	private final LinkedBlockingQueue<ConnectionType> ready = new LinkedBlockingQueue<ConnectionType>();
	private final LinkedBlockingQueue<ErrorCode> errors = new LinkedBlockingQueue<ErrorCode>();

	@Before
	public void setUp() throws Exception {
		camera = new StandinCamera();
		int camPort = camera.start(0);
		relay = new RelayStandin();
		relay.start();
		relay.register(MYDLINK_NO, "B0C554000001", "127.0.0.1");
		// The same port four times over, so whichever http port the worker picks reaches the
		// camera.
		relay.setInfo(MYDLINK_NO, "http_ports", camPort + "," + camPort + "," + camPort + "," + camPort);
		relay.setInfo(MYDLINK_NO, "remote_ip", "127.0.0.2");
		// Must be set before createTunnel runs; tearDown clears it so it does not carry into later
		// tests in the same JVM.
		System.setProperty("mydlink.relay.host", "127.0.0.1:" + relay.getHttpPort());
	}

	@After
	public void tearDown() {
		System.clearProperty("mydlink.relay.host");
		relay.stop();
		camera.stop();
	}

	private TunnelWorker startWorker() {
		BaseConfig config = new BaseConfig();
		config.setMydlinkNo(MYDLINK_NO);
		config.setMacAddress("B0C554000001");
		config.setServiceTypes(1);
		TunnelWorker worker = new TunnelWorker();
		worker.setContext(RuntimeEnvironment.getApplication());
		worker.setDevice(config);
		worker.setListener(new TunnelWorker.TunnelListener() {
			@Override
			public void onStateChanged(BaseConfig deviceInfo, ConnectionState connState,
					ConnectionType connType, ErrorCode errorCode) {
				if (connState == ConnectionState.TUNNEL_CONN_STATE_READY)
					ready.add(connType);
				else if (connState == ConnectionState.TUNNEL_CONN_STATE_ERROR)
					errors.add(errorCode);
			}

			@Override
			public void onDeviceReady(BaseConfig deviceInfo) {
			}
		});
		worker.createTunnel();
		return worker;
	}

	/**
	 * Reads the whole body as UTF-8 until read returns 0 or less, with a 10 s read timeout.
	 */
	private static String get(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setReadTimeout(10000);
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		while ((n = in.read(buf)) > 0)
			body.write(buf, 0, n);
		conn.disconnect();
		return body.toString("UTF-8");
	}

	@Test
	public void reachesTheCameraOnTheLocalNetwork() throws Exception {
		// local_ip is the camera's own address, so a local connection is expected, and
		// getTunnel(1) returns the camera's port with nothing forwarded in between.
		relay.setInfo(MYDLINK_NO, "local_ip", "127.0.0.1");
		TunnelWorker worker = startWorker();

		assertEquals(ConnectionType.TUNNEL_CONN_TYPE_LOCAL, ready.poll(20, TimeUnit.SECONDS));
		assertEquals(TunnelWorker.TunnelState.LOCAL, worker.getState());
		assertEquals(camera.getPort(), worker.getTunnel(1));
		worker.stopTunnel();
	}

	@Test
	public void reachesTheCameraOnTheLocalNetworkThroughItsLiveviewPort() throws Exception {
		relay.setInfo(MYDLINK_NO, "local_ip", "127.0.0.1");
		// Extra service bits plus liveview ports, both pointing at the camera. The local path must
		// still win, and the wait below allows up to 300 × 100 ms = 30 s for exactly one key
		// release.
		relay.setInfo(MYDLINK_NO, "service_types", String.valueOf(1 | 0x40));
		relay.setInfo(MYDLINK_NO, "liveview_ports", camera.getPort() + "," + camera.getPort());
		TunnelWorker worker = startWorker();

		assertEquals(ConnectionType.TUNNEL_CONN_TYPE_LOCAL, ready.poll(20, TimeUnit.SECONDS));
		assertEquals(TunnelWorker.TunnelState.LOCAL, worker.getState());
		// the relay attempt that lost to the local path gives its key back
		for (int i = 0; i < 300 && relay.releases() == 0; i++)
			Thread.sleep(100);
		assertEquals(1, relay.releases());
		worker.stopTunnel();
	}

	@Test
	public void reachesTheCameraThroughTheRelayAndReleasesTheKey() throws Exception {
		// A local_ip that differs from the camera's own address. The relay type is expected, with
		// a local forwarding port that differs from the camera's. Fetching info.cgi through that
		// port must return the camera's MAC, so bytes flow through the relay's single tunnel.
		relay.setInfo(MYDLINK_NO, "local_ip", "127.0.0.2");
		TunnelWorker worker = startWorker();

		assertEquals(ConnectionType.TUNNEL_CONN_TYPE_RELAY, ready.poll(30, TimeUnit.SECONDS));
		int port = worker.getTunnel(1);
		assertTrue(port > 0 && port != camera.getPort());
		String info = get("http://127.0.0.1:" + port + "/common/info.cgi");
		assertTrue(info, info.contains("macaddr=B0:C5:54:00:00:01"));
		assertEquals(1, relay.tunnels());

		// Stopping the tunnel must lead to exactly one key release within 100 × 100 ms = 10 s.
		worker.stopTunnel();
		for (int i = 0; i < 100 && relay.releases() == 0; i++)
			Thread.sleep(100);
		assertEquals(1, relay.releases());
	}

	@Test
	public void aFreeTunnelIsTakenForTheNextDeviceUnderItsKey() {
		TunnelManager tunnels = new TunnelManager();
		DeviceInfo first = new DeviceInfo();
		first.setBid("1");
		DeviceInfo next = new DeviceInfo();
		next.setBid("2");
		// The second allocation, made after the first, is the tunnel that findTunnel returns for
		// bid "2".
		tunnels.allocTunnel(first);
		Tunnel tunnel = tunnels.allocTunnel(next);
		assertSame(tunnel, tunnels.findTunnel("2"));
	}

	@Test
	public void reportsAnErrorWhenTheTunnelServerIsDown() throws Exception {
		// The relay is stopped before the worker starts; the test waits up to 60 s for
		// CONNECT_TIMEOUT.
		relay.stop();
		startWorker();

		assertEquals(ErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT, errors.poll(60, TimeUnit.SECONDS));
	}
}
