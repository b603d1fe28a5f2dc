/*
 * Feeds camera audio streams to AudioPlayer under Robolectric and collects, through a
 * ShadowAudioTrack listener, every PCM byte it writes to the AudioTrack. Streams come from a
 * StandinCamera over HTTP or are built here in memory with paced reads, either in StandinCamera's
 * audio header format or as a 41-byte format header followed by packets with 20-byte headers,
 * carrying PCM, µ-law or G.726. Each test waits for enough output with waitForPlayed and compares
 * the samples with the same 500 Hz tone the input was made from.
 */
package com.drarano.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.drarano.audio.info.MediaInfo;
import com.drarano.framework.nusp.model.CameraVendor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import standin.StandinCamera;

/** Listening to a camera: its audio stream through AudioPlayer's parse and play threads into the AudioTrack. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
	private StandinCamera camera;
	private final ByteArrayOutputStream played = new ByteArrayOutputStream();
	private final ShadowAudioTrack.OnAudioDataWrittenListener sink = new ShadowAudioTrack.OnAudioDataWrittenListener() {
		@Override
		public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
			// The player's threads write while the test reads, so both sides lock on played.
			synchronized (played) {
				played.write(data, 0, data.length);
			}
		}
	};

	@Before
	public void setUp() throws Exception {
		camera = new StandinCamera();
		camera.start(0);
		ShadowAudioTrack.addAudioDataListener(sink);
	}

	@After
	public void tearDown() {
		ShadowAudioTrack.removeAudioDataListener(sink);
		camera.stop();
	}

	private InputStream open(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + camera.getPort() + path).openConnection();
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:".getBytes()));
		return c.getInputStream();
	}

	/**
	 * Waits up to 100 × 50 ms and returns what has arrived even if it is short, so the length
	 * assertions report the shortfall.
	 */
	private byte[] waitForPlayed(int bytes) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			synchronized (played) {
				if (played.size() >= bytes) {
					return played.toByteArray();
				}
			}
			Thread.sleep(50);
		}
		synchronized (played) {
			return played.toByteArray();
		}
	}

	private static short tone(int sample) {
		return (short) (8000 * Math.sin(2 * Math.PI * 500 * sample / 8000));
	}

	private static void assertTone(byte[] pcm, int samples, int tolerance) {
		for (int i = 0; i < samples; i++) {
			// Samples are little-endian and compared from tone(0), so playback must begin with the
			// stream's first sample.
			short s = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
			assertTrue("sample " + i + " = " + s, Math.abs(s - tone(i)) <= tolerance);
		}
	}

	private AudioPlayer player(MediaInfo info) {
		AudioPlayer player = new AudioPlayer(info);
		player.setPlaying(true);
		return player;
	}

	@Test
	public void playsPcmStreamAndMuteSilencesIt() throws Exception {
		AudioPlayer player = player(new MediaInfo());
		player.play(open("/av2/ACAS.cgi"));
		byte[] pcm = waitForPlayed(4096);
		assertTrue(pcm.length >= 4096);
		// 4096 bytes are 2048 samples, which must match the tone exactly.
		assertTone(pcm, 2048, 0);

		player.setSilent(true);
		// The pause lets output already under way finish before the count is taken; the next 500
		// ms must add nothing.
		Thread.sleep(300);
		int mutedAt;
		synchronized (played) {
			mutedAt = played.size();
		}
		Thread.sleep(500);
		synchronized (played) {
			assertEquals(mutedAt, played.size());
		}
		player.stop();
	}

	@Test
	public void decodesUlawFramesOfApproCamera() throws Exception {
		MediaInfo info = new MediaInfo();
		info.setVendor(CameraVendor.APPRO);
		AudioPlayer player = player(info);
		player.play(open("/av2/ACAS-ULAW.cgi"));
		byte[] pcm = waitForPlayed(4096);
		player.stop();
		assertTrue(pcm.length >= 4096);
		// µ-law keeps about 2% of the amplitude
		assertTone(pcm, 2048, 260);
	}

	@Test
	public void decodesUlawFramesOfChangingLengthOfApproCamera() throws Exception {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		int sample = 0;
		int[] sizes = {1024, 512, 2048};
		for (int p = 0; p < sizes.length; p++) {
			// Each µ-law byte is one sample, so these frames carry 3584 samples and should play as
			// 7168 bytes.
			stream.write(StandinCamera.audioHeader(sizes[p], p + 1, true));
			for (int i = 0; i < sizes[p]; i++) {
				stream.write(encodeUlaw(tone(sample++)));
			}
		}
		MediaInfo info = new MediaInfo();
		info.setVendor(CameraVendor.APPRO);
		AudioPlayer player = player(info);
		player.play(paced(stream.toByteArray()));
		byte[] pcm = waitForPlayed(2 * sample);
		player.stop();
		// An exact length shows that no sample was dropped or repeated where the frame size
		// changes.
		assertEquals(2 * sample, pcm.length);
		assertTone(pcm, sample, 260);
	}

	@Test
	public void playsPacketsWith20ByteHeadersOfUlawCamera() throws Exception {
		int[] sizes = new int[8];
		Arrays.fill(sizes, 320);
		byte[] pcm = playUlawPacketsWith20ByteHeaders(41, sizes);
		// Each 320-byte µ-law packet plays as 640 bytes of PCM.
		assertEquals(8 * 640, pcm.length);
		assertTone(pcm, 8 * 320, 260);
	}

	@Test
	public void playsPacketsOfChangingLengthOfUlawCamera() throws Exception {
		byte[] pcm = playUlawPacketsWith20ByteHeaders(41, 640, 320, 960);
		assertEquals(2 * 1920, pcm.length);
		assertTone(pcm, 1920, 260);
	}

	@Test
	public void playsPacketsOfUlawCameraWhoseFormatHeaderComesInTwoReads() throws Exception {
		// A first read of 20 splits the 41-byte format header across two reads.
		byte[] pcm = playUlawPacketsWith20ByteHeaders(20, 320, 320, 320, 320);
		assertEquals(4 * 640, pcm.length);
		assertTone(pcm, 4 * 320, 260);
	}

	/** The 41-byte format header, then packets of these sizes; the camera's first read gives firstRead bytes. */
	private byte[] playUlawPacketsWith20ByteHeaders(int firstRead, int... sizes) throws Exception {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		byte[] probe = new byte[41];
		probe[39] = 1;  // one channel
		probe[40] = 0;  // 8000 Hz
		stream.write(probe);
		int sample = 0;
		for (int size : sizes) {
			byte[] packet = new byte[20 + size];
			// The payload size is stored 7 bits per byte, shifted left by one, with bit 7 in the
			// low bit of byte 13: 320 gives bytes 0x80 and 0x02, and 640 gives 0x00 and 0x05.
			packet[12] = (byte) ((size & 0x7F) << 1);
			packet[13] = (byte) (((size >> 7) & 1) | (((size >> 8) & 0x7F) << 1));
			for (int i = 0; i < size; i++) {
				packet[20 + i] = encodeUlaw(tone(sample++));
			}
			stream.write(packet);
		}
		MediaInfo info = new MediaInfo();
		info.set940L(true);
		AudioPlayer player = player(info);
		byte[] data = stream.toByteArray();
		// SequenceInputStream never returns bytes of both parts in one read, so the first
		// firstRead bytes end on a read boundary.
		player.play(new SequenceInputStream(paced(Arrays.copyOf(data, firstRead)), paced(Arrays.copyOfRange(data, firstRead, data.length))));
		byte[] pcm = waitForPlayed(2 * sample);
		player.stop();
		return pcm;
	}

	private static InputStream paced(byte[] data) {
		// paced as a camera sends: one read every 20 ms
		return new FilterInputStream(new ByteArrayInputStream(data)) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				return super.read(b, off, len);
			}
		};
	}

	@Test
	public void decodesG726FramesOfApproCamera() throws Exception {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		for (int p = 0; p < 4; p++) {
			byte[] header = StandinCamera.audioHeader(512, p + 1, false);
			header[28] = 0;  // format 0: G.726
			header[29] = 0;
			stream.write(header);
			byte[] payload = new byte[512];
			for (int i = 0; i < payload.length; i++) {
				// Arbitrary codes; the test checks only the output length and that some sample is
				// not zero.
				payload[i] = (byte) (i * 37 + p);
			}
			stream.write(payload);
		}
		MediaInfo info = new MediaInfo();
		info.setVendor(CameraVendor.APPRO);
		AudioPlayer player = player(info);
		player.play(paced(stream.toByteArray()));
		byte[] pcm = waitForPlayed(4 * 2048);
		player.stop();
		// each 512 bytes of 4-bit codes give 1024 16-bit samples
		assertEquals(4 * 2048, pcm.length);
		boolean sound = false;
		for (int i = 0; i < pcm.length; i += 2) {
			sound |= ((pcm[i] & 0xFF) | (pcm[i + 1] << 8)) != 0;
		}
		assertTrue(sound);
	}

	private static byte encodeUlaw(short pcm) {
		// The sign goes to bit 7; the magnitude is clipped to 32635 and biased by 0x84, and then
		// the exponent is taken from its highest set bit.
		int sign = (pcm >> 8) & 0x80;
		int v = Math.min(Math.abs((int) pcm), 32635) + 0x84;
		int exp = 7;
		for (int mask = 0x4000; (v & mask) == 0 && exp > 0; mask >>= 1) exp--;
		// The sign, 3-bit exponent and 4-bit mantissa are inverted as µ-law requires: 0 gives v =
		// 0x84, exponent 0 and mantissa 0, so the byte is 0xFF.
		return (byte) ~(sign | (exp << 4) | ((v >> (exp + 3)) & 0x0F));
	}
}
