/*
 * Drives MediaView with live MJPEG from a StandinCamera on a free local port. One test plays a
 * stream and records a clip as frame files, one swaps streams and expects the former stream
 * closed, and one plays a missing file and expects an error event. Player events are appended to a
 * shared list from player threads and checked with sawEvent. Tests wait either by advancing the
 * main looper's clock or by sleeping while background threads work. The two streaming tests end
 * with stopPlayback, and the camera is stopped in tearDown.
 */
package com.drarano.media.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.os.Looper;

import com.drarano.Decoder.Video.DecoderFactory.CodecType;
import com.drarano.media.ui.PlayerOptions.StreamMode;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandinCamera;

/** Live video: a camera's MJPEG stream through MediaView and its stream player into frames, and a clip recorded from it. */
@RunWith(RobolectricTestRunner.class)
public class MediaViewTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private StandinCamera camera;
	/**
	 * Each entry is {msgId, msgData}. The copy-on-write list lets listener threads append while
	 * the test iterates over it.
	 */
	private final List<Object[]> events = new CopyOnWriteArrayList<Object[]>();

	@Before
	public void setUp() throws Exception {
		camera = new StandinCamera();
		camera.start(0);
	}

	@After
	public void tearDown() {
		camera.stop();
	}

	/**
	 * Opens a camera path with Basic authentication for user admin and an empty password, and
	 * returns the response body stream.
	 */
	private InputStream open(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + camera.getPort() + path).openConnection();
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:".getBytes()));
		return c.getInputStream();
	}

	/**
	 * Linear scan; e[0] is the boxed msgId the listener stored.
	 */
	private boolean sawEvent(int id) {
		for (Object[] e : events) {
			if (((Integer) e[0]) == id) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void playsMjpegStreamAndRecordsClip() throws Exception {
		MediaView view = new MediaView(RuntimeEnvironment.getApplication());
		view.setListener(new MediaView.PlayerListener() {
			@Override
			public void onPlayerEvent(int msgId, Object msgData) {
				events.add(new Object[] {msgId, msgData});
			}
		});
		PlayerOptions options = new PlayerOptions();
		options.setCodec(CodecType.MJPEG);
		options.setMode(StreamMode.STREAMING);
		options.setVideoWidth(320);
		options.setVideoHeight(240);
		view.setConfig(options);
		view.setStreams(open("/video/mjpg.cgi"), null);
		// Advances the paused main looper's clock by 1100 ms so delayed posts run; EVENT_STARTED
		// is expected within that time.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
		assertTrue(sawEvent(MediaView.EVENT_STARTED));

		// Waits up to 100 × 50 ms = 5 s for EVENT_INFO, after which the decoder name and the
		// resolution must match the options set above.
		for (int i = 0; i < 100 && !sawEvent(MediaView.EVENT_INFO); i++) {
			Thread.sleep(50);
		}
		assertEquals("MJPEG", view.getDecoderName());
		assertEquals(320, view.getResW());
		assertEquals(240, view.getResH());

		final AtomicBoolean finished = new AtomicBoolean();
		view.setOnRecListener(new MediaView.RecordListener() {
			@Override
			public void onRecordFinished() {
				finished.set(true);
			}
		});
		view.setRecClipName("cam1");
		// Records into the temporary folder for 1.5 s. finished is checked right after
		// stopRecording, so onRecordFinished must already have run by the time that call returns.
		view.startRecording(folder.getRoot().getPath());
		Thread.sleep(1500);
		view.stopRecording();
		assertTrue(finished.get());
		// The record name starts with the clip name plus an underscore, and it names a directory
		// under the folder that holds the frame files.
		assertTrue(view.getRecordName().startsWith("cam1_"));

		File[] frames = new File(folder.getRoot(), view.getRecordName()).listFiles();
		assertNotNull(frames);
		assertTrue("frames " + frames.length, frames.length >= 3);
		// Sorted by path, so the two files compared are the lowest-named ones.
		Arrays.sort(frames);
		byte[] first = Files.readAllBytes(frames[0].toPath());
		byte[] second = Files.readAllBytes(frames[1].toPath());
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// Only the header is read, so the JPEG's dimensions are checked without decoding its
		// pixels.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(first, 0, first.length, bounds);
		assertEquals(320, bounds.outWidth);
		assertEquals(240, bounds.outHeight);
		// the camera draws a moving bar, so consecutive frames differ
		assertFalse(Arrays.equals(first, second));

		view.stopPlayback();
	}

	private MediaView newView() {
		MediaView view = new MediaView(RuntimeEnvironment.getApplication());
		view.setListener(new MediaView.PlayerListener() {
			@Override
			public void onPlayerEvent(int msgId, Object msgData) {
				events.add(new Object[] {msgId, msgData});
			}
		});
		return view;
	}

	@Test
	public void stopsTheFormerStreamWhenStreamsAreSetAgain() throws Exception {
		MediaView view = newView();
		PlayerOptions options = new PlayerOptions();
		options.setCodec(CodecType.MJPEG);
		options.setMode(StreamMode.INPUTSTREAM);
		view.setConfig(options);
		final AtomicBoolean firstClosed = new AtomicBoolean();
		// The wrapper only records that close was called, then closes the real stream.
		view.setStreams(new FilterInputStream(open("/video/mjpg.cgi")) {
			@Override
			public void close() throws IOException {
				firstClosed.set(true);
				super.close();
			}
		}, null);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
		assertTrue(sawEvent(MediaView.EVENT_STARTED));

		// Setting a second stream must close the first; the loop waits up to 100 × 50 ms = 5 s for
		// that.
		view.setStreams(open("/video/mjpg.cgi"), null);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
		for (int i = 0; i < 100 && !firstClosed.get(); i++) {
			Thread.sleep(50);
		}
		assertTrue(firstClosed.get());
		view.stopPlayback();
	}

	@Test
	public void reportsAnErrorWhenAFileCannotBePlayed() throws Exception {
		MediaView view = newView();
		PlayerOptions options = new PlayerOptions();
		// FILE mode with a path that does not exist in the temporary folder; a single idle of the
		// main looper must be enough to deliver EVENT_ERROR.
		options.setMode(StreamMode.FILE);
		view.setConfig(options);
		view.playSource(new File(folder.getRoot(), "missing.mp4").getPath());
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(sawEvent(MediaView.EVENT_ERROR));
	}
}
