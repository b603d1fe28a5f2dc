/*
 * Runs AudioController against a StandinCamera on localhost under Robolectric, with
 * ShadowAudioRecord feeding a generated tone as the microphone, and checks the bytes the camera
 * got on its talk path. Listener callbacks arrive on the callbacks HandlerThread and are collected
 * in thread-safe lists, and tests poll controller state with waitFor or waitForEnd. The bytes are
 * checked as 32-byte control packets starting 0xF7010000 with the command at offset 24, followed,
 * while talking, by 40-byte audio headers starting 0xF6010000 with their PCM.
 */
package com.drarano.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;

import com.drarano.audio.info.MediaInfo;
import com.drarano.audio.stream.TalkDefs.ErrorCode;
import com.drarano.audio.stream.TalkDefs.TalkListener;
import com.drarano.audio.stream.TalkDefs.TalkState;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import standin.StandinCamera;

/** Push-to-talk: microphone audio through AudioController and TalkController up to the camera's dgtalkie.cgi. */
@RunWith(RobolectricTestRunner.class)
public class AudioControllerTest {
	private static final String TALK = "/dev2/dgtalkie.cgi";
	private StandinCamera camera;
	private HandlerThread callbacks;
	private final List<TalkState> states = new CopyOnWriteArrayList<TalkState>();
	private final List<ErrorCode> errors = new CopyOnWriteArrayList<ErrorCode>();
	/**
	 * Counts samples across all microphone reads, so the tone runs on without a break between
	 * buffers.
	 */
	private int micSample = 0;

	@Before
	public void setUp() throws Exception {
		camera = new StandinCamera();
		camera.start(0);
		callbacks = new HandlerThread("talk-callbacks");
		callbacks.start();
		// the microphone: a 500 Hz tone, 16-bit little-endian, in real time
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// At 8000 two-byte samples a second, the microphone yields 16 bytes per
				// millisecond, so 1024 bytes take 64 ms.
				sleep(size / 16);
				for (int i = 0; i + 1 < size; i += 2) {
					short s = tone(micSample++);
					data[offset + i] = (byte) s;
					data[offset + i + 1] = (byte) (s >> 8);
				}
				return size;
			}
		});
	}

	@After
	public void tearDown() {
		ShadowAudioRecord.clearSource();
		callbacks.quit();
		camera.stop();
	}

	private static short tone(int sample) {
		// 500 Hz at 8000 samples per second is 16 samples per cycle, with a peak of 8000.
		return (short) (8000 * Math.sin(2 * Math.PI * 500 * sample / 8000));
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private AudioController controller() {
		MediaInfo info = new MediaInfo();
		info.setTwoWayAudio(true);
		AudioController controller = new AudioController(new Handler(callbacks.getLooper()), new TalkListener() {
			@Override
			public void onStateChange(TalkState state) {
				states.add(state);
			}

			@Override
			public void onError(ErrorCode code) {
				errors.add(code);
			}
		});
		controller.setSource(info);
		controller.configure("127.0.0.1", camera.getPort());
		return controller;
	}

	private void waitFor(AudioController controller, TalkState state) {
		// Polls for up to 200 × 50 ms, about 10 seconds, and then asserts, so a stall fails
		// instead of hanging.
		for (int i = 0; i < 200 && controller.getState() != state; i++) {
			sleep(50);
		}
		assertEquals(state, controller.getState());
	}

	private void waitForEnd(AudioController controller) {
		for (int i = 0; i < 200 && controller.isStarted(); i++) {
			sleep(50);
		}
		assertFalse(controller.isStarted());
	}

	private static int intAt(byte[] b, int at) {
		return ByteBuffer.wrap(b, at, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	@Test
	public void sendsMicrophoneAudioToCamera() throws Exception {
		AudioController controller = controller();
		controller.start();
		waitFor(controller, TalkState.P2T_RUNNING);
		assertTrue(controller.isStarted());

		controller.startTalk();
		waitFor(controller, TalkState.P2T_TALKING);
		sleep(1000);
		controller.stopTalk();
		waitForEnd(controller);
		sleep(200);

		byte[] got = camera.received(TALK);
		// control packets: 1 (open) and 2 (occupy), then 4 (talk begins)
		int[] commands = {1, 2, 4};
		for (int c = 0; c < 3; c++) {
			assertEquals(0xF7010000, intAt(got, c * 32));
			assertEquals(commands[c], intAt(got, c * 32 + 24));
		}
		// then 40-byte audio headers, each with its 1024 bytes of microphone PCM
		int at = 96;
		int frames = 0;
		int sample = 0;
		while (at + 40 <= got.length && intAt(got, at) == 0xF6010000) {
			int length = intAt(got, at + 8);
			assertEquals(1024, length);
			assertEquals(8000, ByteBuffer.wrap(got, at + 32, 2).order(ByteOrder.LITTLE_ENDIAN).getShort());
			byte[] expected = new byte[length];
			for (int i = 0; i < length; i += 2) {
				// The expected tone also starts at sample 0 and runs on across frames, so the
				// first microphone sample must be the first one sent, and none may be lost or
				// repeated.
				short s = tone(sample++);
				expected[i] = (byte) s;
				expected[i + 1] = (byte) (s >> 8);
			}
			byte[] payload = new byte[length];
			System.arraycopy(got, at + 40, payload, 0, length);
			assertArrayEquals(expected, payload);
			at += 40 + length;
			frames++;
		}
		// About a second of talk at 64 ms per 1024-byte frame would give around 15 frames; 3 is a
		// loose floor.
		assertTrue("frames " + frames, frames >= 3);
		// talk end (5) and release (3)
		assertEquals(5, intAt(got, at + 24));
		assertEquals(3, intAt(got, at + 32 + 24));
		assertTrue(states.contains(TalkState.P2T_TALKING));
		assertTrue(errors.isEmpty());
	}

	@Test
	public void stopEndsSessionWithoutTalking() throws Exception {
		AudioController controller = controller();
		controller.start();
		waitFor(controller, TalkState.P2T_RUNNING);
		controller.stop();
		waitForEnd(controller);
		sleep(500);
		assertFalse(TalkState.P2T_TALKING == controller.getState());
		byte[] got = camera.received(TALK);
		// Every 32-byte step must be a control packet, so no audio was sent without startTalk.
		for (int at = 0; at + 32 <= got.length; at += 32) {
			assertEquals(0xF7010000, intAt(got, at));
		}
	}

	@Test
	public void talkStartsAfterAFailedConnection() throws Exception {
		// Binding and then closing a socket yields a local port that nothing listens on, so the
		// connection is refused.
		ServerSocket closed = new ServerSocket(0);
		int deadPort = closed.getLocalPort();
		closed.close();
		AudioController controller = controller();
		controller.configure("127.0.0.1", deadPort);
		// startTalk is called with no prior start, and the failure must arrive as BADSERVER
		// through onError.
		controller.startTalk();
		for (int i = 0; i < 200 && errors.isEmpty(); i++) {
			sleep(50);
		}
		assertEquals(ErrorCode.BADSERVER, errors.get(0));

		// the second press reaches the camera
		controller.configure("127.0.0.1", camera.getPort());
		controller.startTalk();
		waitFor(controller, TalkState.P2T_TALKING);
		controller.stop();
		waitForEnd(controller);
	}

	@Test
	public void theSessionEndsWhenTheCameraClosesTheConnection() throws Exception {
		AudioController controller = controller();
		controller.start();
		waitFor(controller, TalkState.P2T_RUNNING);
		// Stopping the camera closes its side of the connection, which must bring the controller
		// back to idle without a stop call.
		camera.stop();
		waitForEnd(controller);
		assertEquals(TalkState.P2T_IDLE, controller.getState());
	}
}
