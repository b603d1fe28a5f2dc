/*
 * Starts a StandinCamera and a RelayStandin that maps mydlink number 40001 and its MAC to the
 * camera's port, and passes the relay's loopback address through a system property. CameraSettings
 * then opens a tunnel for a matching BaseConfig, and the test waits for a READY event. It fetches
 * info.cgi through the host and port the tunnel reports, then stops the tunnel. setUp must run
 * before any CameraSettings is built, and tearDown clears the property before stopping both
 * servers.
 */
package com.drarano.framework.core.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drarano.mydlink.TunnelWorker.ConnectionState;
import com.drarano.mydlink.config.BaseConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.RelayStandin;
import standin.StandinCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {

	private StandinCamera camera;
	private RelayStandin relay;

	@Before
	public void setUp() throws Exception {
		camera = new StandinCamera();
		// Port 0 lets the OS pick a free port, which start returns and which is then handed to the
		// relay.
		int port = camera.start(0);
		relay = new RelayStandin();
		relay.start();
		relay.register(40001, "B0C554000001", "127.0.0.1");
		relay.setInfo(40001, "local_ip", "127.0.0.1");
		relay.setInfo(40001, "remote_ip", "127.0.0.2");
		// All four entries name the same camera port, so whichever index getPort is asked for, the
		// request lands on the camera; the test uses index 1.
		relay.setInfo(40001, "http_ports", port + "," + port + "," + port + "," + port);
		System.setProperty("mydlink.relay.host", "127.0.0.1:" + relay.getHttpPort());
	}

	@After
	public void tearDown() {
		System.clearProperty("mydlink.relay.host");
		relay.stop();
		camera.stop();
	}

	@Test
	public void opensADevicesTunnelAndTellsWhereItAnswers() throws Exception {
		CameraSettings settings = new CameraSettings(RuntimeEnvironment.getApplication());
		// The listener fills the queue and the test thread takes from it with a timed poll, so the
		// wait ends as soon as READY arrives.
		final LinkedBlockingQueue<CameraSettings.TunnelEvent> events = new LinkedBlockingQueue<CameraSettings.TunnelEvent>();
		settings.addListener(new TunnelEventListener() {
			@Override
			public void onTunnelEvent(int id, Object event) {
				CameraSettings.TunnelEvent e = (CameraSettings.TunnelEvent) event;
				// Only READY events are queued; every other state is ignored, so whatever poll
				// returns is the ready event.
				if (e.getState() == ConnectionState.TUNNEL_CONN_STATE_READY)
					events.add(e);
			}
		});
		BaseConfig device = new BaseConfig();
		device.setMydlinkNo(40001);
		device.setMacAddress("B0C554000001");
		assertNull(settings.getTunnel(40001));

		settings.startTunnel(device, false, 1);

		// poll returns null after 20 seconds without a READY event, and assertNotNull then fails
		// the test.
		CameraSettings.TunnelEvent ready = events.poll(20, TimeUnit.SECONDS);
		assertNotNull(ready);
		assertEquals(40001, ready.getId());
		CameraSettings.TunnelInfo tunnel = settings.getTunnel(40001);
		InputStream in = new URL("http://" + tunnel.getHost() + ":" + tunnel.getPort(1) + "/common/info.cgi").openStream();
		// The \A delimiter matches only at the start of input, so next() returns the whole
		// response body as one token.
		String info = new Scanner(in).useDelimiter("\\A").next();
		in.close();
		// The MAC registered as B0C554000001 must come back in colon form from the camera reached
		// through the tunnel.
		assertTrue(info.contains("macaddr=B0:C5:54:00:00:01"));

		settings.stopTunnel(40001);
		assertNull(settings.getTunnel(40001));
	}
}
