/*
 * Starts a StandinNvr with one account and two cameras on a free port, then drives the
 * NvrController singleton through connect and login. A listener copies each event number and its
 * parameter into a queue that the tests read one by one with a timeout. In these tests event 1
 * follows a good login and event 2 a refused one, and event 3 follows resumeSession. The tests
 * also watch the NVR for keepalives and for the text-session thread that login leaves running.
 */
package com.drarano.framework.nusp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.StandinNvr;

/** NVR login through NvrController (as NvrCameraManager drives it) against the stand-in NVR. */
@RunWith(RobolectricTestRunner.class)
public class NvrControllerLoginTest {
	private StandinNvr nvr;
	private int port;
	/**
	 * Each entry holds the event number at index 0 and its parameter at index 1.
	 */
	private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
	private final NvrListener listener = new NvrListener() {
		@Override
		public void onEvent(int event, Object param) {
			events.add(new Object[] { event, param });
		}
	};

	@Before
	public void setUp() throws Exception {
		nvr = new StandinNvr().addAccount("admin", "s3cret")
				.addCamera("Front door", "DCS-2330L", 11, 1, false)
				.addCamera("Nursery", "DCS-5222L", 12, 2, true);
		port = nvr.start(0);
	}

	@After
	public void tearDown() {
		// getInstance returns the same controller in every test, so it is paused before the NVR it
		// talks to stops.
		NvrController.getInstance().pause();
		nvr.stop();
	}

	private int nextEvent() throws InterruptedException {
		// Waits up to 10 seconds; a null result fails with "no NVR event".
		Object[] e = events.poll(10, TimeUnit.SECONDS);
		assertNotNull("no NVR event", e);
		return (Integer) e[0];
	}

	@Test
	public void goodPasswordLogsInListsCamerasAndKeepsTextSession() throws Exception {
		NvrController controller = NvrController.getInstance();
		controller.connect("127.0.0.1", String.valueOf(port), "admin", "s3cret", listener);
		controller.login();

		assertEquals(1, nextEvent());
		List<CameraInfo> cameras = controller.getCameras();
		assertEquals(2, cameras.size());
		// getMacAddress and getSerial return the first two arguments given to addCamera, and index
		// 2 and ptz true come from its last two.
		assertEquals("Nursery", cameras.get(1).getMacAddress());
		assertEquals("DCS-5222L", cameras.get(1).getSerial());
		assertEquals(2, cameras.get(1).getIndex());
		assertTrue(cameras.get(1).getConnection().ptz);

		// the login socket became the text session: its first KEEPALIVE reaches the NVR
		long until = System.currentTimeMillis() + 5000;
		while (nvr.getKeepAlives() == 0 && System.currentTimeMillis() < until) Thread.sleep(20);
		assertTrue(nvr.getKeepAlives() > 0);

		// the session number from the login opens the device query
		controller.resumeSession();
		assertEquals(3, nextEvent());
	}

	@Test
	public void aMessageWithAnExtraBlankLineLeavesTheTextSessionReading() throws Exception {
		NvrController controller = NvrController.getInstance();
		// A snapshot taken before connecting, so the session thread can be picked out as one that
		// appeared after login.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		controller.connect("127.0.0.1", String.valueOf(port), "admin", "s3cret", listener);
		controller.login();
		assertEquals(1, nextEvent());
		Thread session = null;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// The thread is found by its nested class name because the test has no direct
			// reference to it.
			if (!before.contains(t) && t.getClass().getName().endsWith("NvrController$TextSessionThread")) session = t;
		}
		assertNotNull(session);

		boolean sent = false;
		long until = System.currentTimeMillis() + 5000;
		while (!(sent = nvr.sendToSession("ACK NUTEXTSESSION/1.0\r\nContent-Length:0\r\n\r\n\r\n")) && System.currentTimeMillis() < until) Thread.sleep(20);
		// sendToSession is retried for up to 5 seconds until it succeeds; the message carries an
		// extra CRLF after the blank line that ends its headers.
		assertTrue(sent);
		// the NVR goes away: a session that still reads sees the end and stops
		nvr.stop();
		// If the session still reads after that message, the NVR closing makes it see end of
		// stream and stop within the 5-second join.
		session.join(5000);
		assertFalse(session.isAlive());
	}

	@Test
	public void badPasswordIsRefused() throws Exception {
		NvrController controller = NvrController.getInstance();
		controller.connect("127.0.0.1", String.valueOf(port), "admin", "wrong", listener);
		controller.login();

		assertEquals(2, nextEvent());
		// A refused login never starts the keepalives.
		assertEquals(0, nvr.getKeepAlives());
	}
}
