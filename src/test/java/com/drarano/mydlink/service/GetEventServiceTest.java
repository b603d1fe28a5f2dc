/*
 * Tests GetEventService by sending it Messages through the Messenger its onBind returns and
 * waiting for replies on a main-looper handler. Replies are copied into a shared list that
 * awaitReply searches by message code. Some tests query a RecorderStandin, which is sometimes
 * reached through a slow socket relay. Others sign in and bind a camera on a StandinCloud, give
 * the service the token and site, and then ask for events. Results are checked in the
 * EventDbManager database and in the snapshot files it records. Every test first sends message 11
 * in setUp, and a query is always sent as message 13 and expected to be answered with 31.
 */
package com.drarano.mydlink.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.drarano.mydlink.cnvr.events.EventDbManager;
import com.drarano.mydlink.cnvr.events.EventItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.drarano.framework.openapi.EventListener;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.openapi.OpenApiUtils.ApiResult;

import standin.RecorderStandin;
import standin.StandinCloud;

@RunWith(RobolectricTestRunner.class)
public class GetEventServiceTest {

	/**
	 * Only filled on the main looper, so it grows only while a test idles that looper.
	 */
	private final List<Message> replies = new ArrayList<Message>();
	private Messenger service;
	private Messenger client;
	private RecorderStandin recorder;
	private StandinCloud cloud;

	@Before
	public void setUp() throws Exception {
		GetEventService s = Robolectric.buildService(GetEventService.class).create().get();
		service = new Messenger(s.onBind(new Intent(RuntimeEnvironment.getApplication(), GetEventService.class)));
		client = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Android recycles a Message once handleMessage returns, so both the message and
				// its data Bundle are copied before they are kept.
				Message copy = Message.obtain(msg);
				copy.setData(new Bundle(msg.getData()));
				replies.add(copy);
			}
		});
		send(11, null);
	}

	@After
	public void tearDown() {
		// Only some tests start a recorder or a cloud, so each one is stopped only if it was
		// started.
		if (recorder != null)
			recorder.stop();
		if (cloud != null) {
			System.clearProperty(OpenApiHelper.SITE_PROPERTY);
			cloud.stop();
		}
	}

	/** Starts the cloud stand-in with the account parent@home.example and the camera 00:11:22:33:44:77; returns its number. */
	private String startCloud() throws Exception {
		cloud = new StandinCloud();
		cloud.start(0);
		System.setProperty(OpenApiHelper.SITE_PROPERTY, cloud.url());
		cloud.addAccount("parent@home.example", "nursery1");
		return cloud.addDevice("00:11:22:33:44:77", "DCS-825L", "1.08");
	}

	private void send(int what, Bundle data) throws Exception {
		Message msg = Message.obtain(null, what);
		// The service answers to replyTo; without it the replies would never reach this test's
		// handler.
		msg.replyTo = client;
		if (data != null)
			msg.setData(data);
		service.send(msg);
		// Idling right after the send runs the service's handler, so messages are taken in the
		// order they are sent.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Message awaitReply(int what) throws Exception {
		// This waits at most 200 rounds of 50 ms, about 10 s. It returns the earliest reply with
		// that code and null on timeout, which the assertNotNull calls catch.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Message m : replies)
				if (m.what == what)
					return m;
			Thread.sleep(50);
		}
		return null;
	}

	@Test
	public void answersStatusAndImagePathMessages() throws Exception {
		Bundle status = new Bundle();
		status.putString("MydlinkID", "30001234");
		status.putInt("EventType", 0);
		send(16, status);
		Message reply = awaitReply(34);
		assertNotNull(reply);
		assertEquals(991, reply.getData().getInt("Status"));

		send(17, null);
		reply = awaitReply(17);
		assertNotNull(reply);
		assertTrue(reply.getData().getString("ImagePath").endsWith("nvr"));
	}

	@Test
	public void refusesAnEventQueryWithoutDeviceId() throws Exception {
		Bundle query = new Bundle();
		query.putInt("EventType", 0);
		send(13, query);
		Message reply = awaitReply(31);
		assertNotNull(reply);
		assertEquals("", reply.getData().getString("MydlinkID"));
	}

	@Test
	public void storesTheLocalRecordersEventsAfterLoggingIn() throws Exception {
		recorder = new RecorderStandin("admin", "nvrpass");
		int port = recorder.start();
		// The recorder is given seconds: 1700000100 and 1700000200 fall inside the hour queried
		// from 1700000000000 ms, while 1690000000 falls before it, so two events are expected.
		recorder.addEvent(7, 1700000100L, 1);
		recorder.addEvent(7, 1700000200L, 2);
		recorder.addEvent(7, 1690000000L, 1);
		// The range 1700000000 to 1700001000 s is the one timeline entry checked below.
		recorder.addRange(7, 1700000000L, 1700001000L);

		send(13, recorderQuery("7", 993, port));

		Message reply = awaitReply(31);
		assertNotNull(reply);
		assertEquals("7", reply.getData().getString("MydlinkID"));
		List<EventItem> events = new EventDbManager(RuntimeEnvironment.getApplication())
				.getEventList("7", 1700000000000L, 1700003600000L, true);
		assertEquals(2, events.size());
		assertTrue(recorder.requests().toString().contains("/localrecording/form_login"));
		assertEquals(1, new EventDbManager(RuntimeEnvironment.getApplication())
				.getTimelineList("7", 1700000000000L, 1700003600000L, true).size());
	}

	/** An event query of the recorder's channel id over the hour from 1700000000 s, as the app sends it, to the recorder on port. */
	private static Bundle recorderQuery(String id, int eventType, int port) {
		Bundle query = new Bundle();
		query.putString("MydlinkID", id);
		query.putInt("EventType", eventType);
		query.putLong("EventFrom", 1700000000000L);
		// 1700003600000 - 1700000000000 = 3600000 ms, one hour.
		query.putLong("EventTo", 1700003600000L);
		query.putString("RouterIP", "127.0.0.1");
		query.putInt("RouterPort", port);
		query.putString("RouterID", "admin");
		query.putString("RouterPassword", "nvrpass");
		return query;
	}

	/** A front of the recorder on port that takes one request at a time and hands its answer on after 300 ms, as a slow recorder answers; returns its port. */
	private static int slowFront(final int port) throws Exception {
		// It listens on any free loopback port, and the port it got is returned after the accept
		// thread starts.
		final java.net.ServerSocket front = new java.net.ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(() -> {
			while (true) {
				// Connections are served one after another; try-with-resources closes both sockets
				// after one answer, so each connection carries one exchange.
				try (java.net.Socket app = front.accept(); java.net.Socket rec = new java.net.Socket("127.0.0.1", port)) {
					// The request is copied on its own thread, so it can keep flowing while this
					// thread waits 300 ms before copying the answer back.
					new Thread(() -> { try { app.getInputStream().transferTo(rec.getOutputStream()); } catch (Exception e) { } }).start();
					Thread.sleep(300);
					rec.getInputStream().transferTo(app.getOutputStream());
				} catch (Exception e) {
					// Any failure, including a failed accept, ends the loop.
					return;
				}
			}
		});
		// As a daemon, the thread does not keep the JVM running after the tests end.
		accept.setDaemon(true);
		accept.start();
		return front.getLocalPort();
	}

	@Test
	public void storesTheEventsOfTwoChannelsQueriedTogether() throws Exception {
		recorder = new RecorderStandin("admin", "nvrpass");
		int port = slowFront(recorder.start());
		recorder.addEvent(8, 1700000100L, 1);
		recorder.addEvent(9, 1700000200L, 2);
		// the second query is asked while the first one's login is still on its way
		for (String id : new String[] {"8", "9"})
			send(13, recorderQuery(id, 994, port));

		List<String> done = new ArrayList<String>();
		// done is rebuilt from all replies each round, so a reply counts however late it arrives;
		// the wait is at most 100 rounds of 50 ms.
		for (int i = 0; i < 100 && done.size() < 2; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			done.clear();
			for (Message m : replies)
				if (m.what == 31)
					done.add(m.getData().getString("MydlinkID"));
			Thread.sleep(50);
		}
		assertTrue(done.toString(), done.contains("8") && done.contains("9"));
		EventDbManager db = new EventDbManager(RuntimeEnvironment.getApplication());
		assertEquals(1, db.getEventList("8", 1700000000000L, 1700003600000L, true).size());
		assertEquals(1, db.getEventList("9", 1700000000000L, 1700003600000L, true).size());
	}

	private static boolean snapshotsSaved(String no) {
		// The false flag here differs from the true used for the recorder queries.
		List<EventItem> events = new EventDbManager(RuntimeEnvironment.getApplication())
				.getEventList(no, 1700000000000L, 1700003600000L, false);
		for (EventItem event : events)
			if (!new File(event.getLocalPath()).isFile())
				return false;
		// An empty event list counts as not saved, so the wait below keeps going until the events
		// are stored.
		return events.size() > 0;
	}

	/** Signs parent@home.example in on a new helper and binds the camera 00:11:22:33:44:77; the replies go to results. */
	private static OpenApiHelper signInAndBind(final List<ApiResult> results) throws InterruptedException {
		OpenApiHelper helper = new OpenApiHelper(RuntimeEnvironment.getApplication(), OpenApiHelper.AppType.BABYCAM_RETAIL);
		helper.addListener(new EventListener() {
			@Override
			public void onEvent(int event, Object extra) {
				results.add((ApiResult) extra);
			}
		});
		helper.getUserTokenByUserPass("cloud-service.example", "parent@home.example", "nursery1", 1019);
		// The bind is sent only after the sign-in answer has arrived, so results[0] is the sign-in
		// answer and results[1] is the bind answer.
		for (int i = 0; i < 200 && results.size() < 1; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		helper.bindDevice("Nursery", "00:11:22:33:44:77", "admin", 1004);
		for (int i = 0; i < 200 && results.size() < 2; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return helper;
	}

	/** Gives the service the account's token and asks it for the camera's events from 1700000000000 to end. */
	private void askForEvents(OpenApiHelper helper, String no, long end) throws Exception {
		Bundle site = new Bundle();
		site.putString("UserToken", helper.getAccountInfo().getUserToken());
		site.putString("ApiSite", cloud.url());
		// The token and site go in message 18 before the query, so the service has them when
		// message 13 arrives.
		send(18, site);
		Bundle query = new Bundle();
		query.putString("MydlinkID", no);
		query.putInt("Plan", 7);
		query.putInt("EventType", 0);
		query.putLong("StartTime", 1700000000000L);
		query.putLong("EndTime", end);
		send(13, query);
	}

	@Test
	public void storesTheCloudEventsOfADevice() throws Exception {
		String no = startCloud();
		cloud.addEvent(no, 1700000100000L, 1);
		cloud.addEvent(no, 1700000200000L, 2);
		final List<ApiResult> results = new ArrayList<ApiResult>();
		OpenApiHelper helper = signInAndBind(results);
		// The bind answer is the second result.
		assertEquals(200, (int) results.get(1).getCode());

		askForEvents(helper, no, 1700003600000L);

		Message reply = awaitReply(31);
		assertNotNull(reply);
		assertEquals(no, reply.getData().getString("MydlinkID"));
		assertEquals(2, new EventDbManager(RuntimeEnvironment.getApplication())
				.getEventList(no, 1700000000000L, 1700003600000L, false).size());
		// each event's snapshot, asked of the cloud, is saved and its file recorded
		for (int i = 0; i < 200 && !snapshotsSaved(no); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(snapshotsSaved(no));
	}

	@Test
	public void keepsBothDaysOfACloudQueryAcrossUtcMidnight() throws Exception {
		String no = startCloud();
		// 2023-11-14 22:15 and 2023-11-15 00:26 UTC: the query is split at midnight
		cloud.addEvent(no, 1700000100000L, 1);
		cloud.addEvent(no, 1700008000000L, 2);
		OpenApiHelper helper = signInAndBind(new ArrayList<ApiResult>());

		// The end of 1700010000000 ms covers both events, 1700000100000 and 1700008000000.
		askForEvents(helper, no, 1700010000000L);

		assertNotNull(awaitReply(31));
		assertEquals(2, new EventDbManager(RuntimeEnvironment.getApplication())
				.getEventList(no, 1700000000000L, 1700010000000L, false).size());
	}
}
