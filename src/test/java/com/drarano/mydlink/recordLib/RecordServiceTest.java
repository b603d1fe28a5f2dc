package com.drarano.mydlink.recordLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.drarano.framework.data.config.ConfigStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Recording a clip: H.264 sent to the record service, stopped, and joined into an MP4 file. */
@RunWith(RobolectricTestRunner.class)
public class RecordServiceTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, (byte) 0x95, (byte) 0xa8, 0x28};
	private static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};
	private static final byte[] IDR = {0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x21, 0x43, 0x11};
	private static final byte[] P1 = {0, 0, 0, 1, 0x41, (byte) 0x9a, 0x22, 0x33};
	private static final byte[] P2 = {0, 0, 0, 1, 0x41, (byte) 0x9a, 0x44, 0x55};

	private static byte[] concat(byte[]... parts) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			out.write(p);
		}
		return out.toByteArray();
	}

	private static int indexOf(byte[] data, byte[] pattern) {
		outer:
		for (int i = 0; i + pattern.length <= data.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** The recording's length and audio settings, as the live view logs them when it stops recording. */
	private static void logRecordingSettings(Context context) {
		ConfigStore stats = new ConfigStore(context);
		stats.log("REC", "TIME", "3");
		stats.log("REC", "SR", "8000");
		stats.log("REC", "BR", "128000");
		stats.log("REC", "CH", "1");
	}

	/** A record service created and bound: its messenger. */
	private static Messenger bind(Context context) {
		RecordService service = Robolectric.buildService(RecordService.class).create().get();
		return new Messenger(service.onBind(new Intent(context, RecordService.class)));
	}

	/** The client's messenger, which keeps a copy of each reply of the service in replies. */
	private static Messenger client(final List<Message> replies) {
		return new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Message copy = new Message();
				copy.copyFrom(msg);
				replies.add(copy);
			}
		});
	}

	/** Registers the client with the service. */
	private static void addClient(Messenger serviceMessenger, Messenger client) throws Exception {
		Message add = Message.obtain(null, 1);
		add.replyTo = client;
		serviceMessenger.send(add);
	}

	/** Sends one chunk of H.264 of the recording filename in dir. */
	private static void sendData(Messenger serviceMessenger, Messenger client, byte[] chunk, String filename, String dir) throws Exception {
		Message data = Message.obtain(null, 3);
		data.replyTo = client;
		Bundle b = new Bundle();
		b.putByteArray("recordData", chunk);
		b.putString("filename", filename);
		b.putString("pathrec", dir);
		data.setData(b);
		serviceMessenger.send(data);
	}

	/** Stops the recording filename in dir, a 320x240 H.264 one, which the service then joins into an MP4 file. */
	private static void sendStop(Messenger serviceMessenger, Messenger client, String filename, String dir) throws Exception {
		Message stop = Message.obtain(null, 5);
		stop.replyTo = client;
		Bundle b = new Bundle();
		b.putInt("type", RecordService.CodecType.H264.ordinal());
		b.putString("filename", filename);
		b.putString("pathrec", dir);
		b.putInt("record_fw", 320);
		b.putInt("record_fh", 240);
		stop.setData(b);
		serviceMessenger.send(stop);
	}

	@Test
	public void joinsRecordedH264IntoMp4() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// the live view logs the recording's length and audio settings when it stops recording
		logRecordingSettings(context);

		Messenger serviceMessenger = bind(context);
		final List<Message> replies = new CopyOnWriteArrayList<Message>();
		Messenger client = client(replies);
		String dir = new File(folder.getRoot(), "rec").getPath();

		addClient(serviceMessenger, client);
		byte[][] chunks = {concat(SPS, PPS, IDR), P1, P2};
		for (byte[] chunk : chunks) {
			sendData(serviceMessenger, client, chunk, "clip", dir);
		}
		sendStop(serviceMessenger, client, "clip", dir);
		// the service works on its own thread, so its reply is waited for
		awaitDone(replies, 1);
		File mp4 = new File(dir, "clip.mp4");
		assertTrue(mp4.exists());
		byte[] written = Files.readAllBytes(mp4.toPath());
		// the muxer holds the three pictures in order
		int idr = indexOf(written, new byte[] {0x65, (byte) 0x88, (byte) 0x84, 0x21, 0x43, 0x11});
		int p1 = indexOf(written, new byte[] {0x41, (byte) 0x9a, 0x22, 0x33});
		int p2 = indexOf(written, new byte[] {0x41, (byte) 0x9a, 0x44, 0x55});
		assertTrue(idr >= 0 && p1 > idr && p2 > p1);
		// the temporary H.264 file is gone and the user is told
		assertTrue(!new File(dir, "clip.h264").exists());
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void aSecondRecordingOfTheSameClientIsSavedToo() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		logRecordingSettings(context);

		Messenger serviceMessenger = bind(context);
		final List<Message> replies = new CopyOnWriteArrayList<Message>();
		Messenger client = client(replies);
		String dir = new File(folder.getRoot(), "rec").getPath();
		addClient(serviceMessenger, client);

		String[] names = {"first", "second"};
		for (int n = 0; n < names.length; n++) {
			for (byte[] chunk : new byte[][] {concat(SPS, PPS, IDR), P1}) {
				sendData(serviceMessenger, client, chunk, names[n], dir);
			}
			sendStop(serviceMessenger, client, names[n], dir);
			awaitDone(replies, n + 1);
		}
		assertTrue(new File(dir, "first.mp4").exists());
		// the second clip gets a file of its own
		File second = new File(dir, "second.mp4");
		assertTrue(second.exists());
		assertTrue(indexOf(Files.readAllBytes(second.toPath()), new byte[] {0x65, (byte) 0x88, (byte) 0x84, 0x21, 0x43, 0x11}) >= 0);
	}

	/** Waits until the service has told the client "done" count times. */
	private static void awaitDone(List<Message> replies, int count) throws InterruptedException {
		for (int i = 0; i < 200 && done(replies) < count; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertEquals(count, done(replies));
	}

	private static int done(List<Message> replies) {
		int done = 0;
		for (Message m : replies) {
			if (m.what == 7) {
				done++;
			}
		}
		return done;
	}
}
