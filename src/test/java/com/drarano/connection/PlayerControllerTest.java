package com.drarano.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Looper;

import com.drarano.framework.camera.CommandFacade;
import com.drarano.framework.data.config.ConfigStore;
import com.drarano.framework.http.ConnectionConfig;
import com.drarano.framework.nusp.model.CameraModels.DeviceKind;
import com.drarano.framework.nusp.model.CameraVendor;
import com.drarano.media.ui.MediaView;
import com.drarano.mydlink.model.ViewState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import standin.StandinCamera;

/**
 * Live view of a local camera through PlayerController: the stream profile read from the camera,
 * its MJPEG video into the MediaView, its audio into the AudioTrack, and the listened audio
 * recorded to audio.wav.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerControllerTest {
	/**
	 * Key shared by the ViewState, the facade registration and the release in tearDown, so all
	 * three must use the same value.
	 */
	private static final String MAC = "B0C554000001";
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private StandinCamera camera;
	/**
	 * Receives PCM from the audio playback thread while the test thread reads it, so every access
	 * locks on this object.
	 */
	private final ByteArrayOutputStream played = new ByteArrayOutputStream();
	/**
	 * Sees every AudioTrack write in the process, not only this controller's tracks, because
	 * ShadowAudioTrack keeps its listeners statically.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener sink = new ShadowAudioTrack.OnAudioDataWrittenListener() {
		@Override
		public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
			synchronized (played) {
				played.write(data, 0, data.length);
			}
		}
	};

	@Before
	public void setUp() throws Exception {
		camera = new StandinCamera();
		camera.setPassword("secret");
		camera.start(0);
		// One profile only: its codec, URL and size are what the first test expects back as the
		// decoder name "MJPEG" and the text "320 x 240".
		camera.set("/config/stream_info.cgi", "vprofilenum", "1");
		camera.set("/config/stream_info.cgi", "vprofile1", "MJPEG");
		camera.set("/config/stream_info.cgi", "vprofileurl1", "/video/mjpg.cgi");
		camera.set("/config/stream_info.cgi", "vprofileres1", "320x240");
		// The listener list is static, so it must be removed in tearDown or later tests would keep
		// writing into this instance's buffer.
		ShadowAudioTrack.addAudioDataListener(sink);
	}

	@After
	public void tearDown() {
		ShadowAudioTrack.removeAudioDataListener(sink);
		camera.stop();
		// Pairs with the put in registerFacade on the shared ApiFactory instance, so a facade from
		// one test is not reused by the next.
		ApiFactory.getInstance().releaseClient(MAC);
	}

	/**
	 * Expected sample n of a 500 Hz sine at 8000 samples per second with peak 8000; for n = 2 this
	 * is 8000·sin(π/4) ≈ 5657, and for n = 4 it is 8000.
	 */
	private static short tone(int sample) {
		return (short) (8000 * Math.sin(2 * Math.PI * 500 * sample / 8000));
	}

	/** The stand-in camera as the live view holds it: local, on its HTTP port, with its password. */
	private ViewState device() {
		ViewState device = new ViewState();
		device.setMacAddress(MAC);
		device.setLocal(true);
		device.setHost("127.0.0.1");
		device.setHttpPort(camera.getPort());
		device.setPassword("secret");
		device.setDeviceKind(DeviceKind.CAMERA_DEVICE);
		device.setVendor(CameraVendor.NIPCA);
		return device;
	}

	/** The camera's command facade, registered under its MAC as the live view does. */
	private void registerFacade(Context context) {
		ConnectionConfig config = new ConnectionConfig();
		config.host = "127.0.0.1";
		config.httpPort = camera.getPort();
		config.username = "admin";
		config.password = "secret";
		config.context = context;
		config.protocol = ConnectionConfig.Protocol.ONLY_HTTP;
		CommandFacade facade = new CommandFacade(config, CameraVendor.NIPCA);
		facade.setPort(camera.getPort());
		ApiFactory.getInstance().put(MAC, facade);
	}

	@Test
	public void playsCameraVideoAndAudioAndRecordsAudio() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ViewState device = device();

		// the live view registers the camera's command facade under its MAC
		registerFacade(context);

		MediaView view = new MediaView(context);
		PlayerController controller = new PlayerController(context, device, false, null);
		controller.setMediaView(view);
		controller.setPlaybackEnabled(true);
		controller.reconnect();

		// Up to 100 rounds of 100 ms of main-looper time plus 50 ms of real sleep, so posted UI
		// work and background stream threads both advance until a decoder name appears.
		for (int i = 0; i < 100 && view.getDecoderName().length() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		assertEquals("MJPEG", view.getDecoderName());
		assertEquals("320 x 240", device.getResolutionText());

		// Waits up to about 5 s for 4096 bytes, which is 2048 16-bit samples; only the first 1024
		// are checked below.
		for (int i = 0; i < 100 && played.size() < 4096; i++) {
			Thread.sleep(50);
		}
		byte[] pcm;
		synchronized (played) {
			pcm = played.toByteArray();
		}
		assertTrue("played " + pcm.length, pcm.length >= 4096);
		// the camera's µ-law tone, decoded
		for (int i = 0; i < 1024; i++) {
			// Rebuilds a little-endian 16-bit sample; the low byte is masked so its sign is not
			// extended, and the high byte keeps the sign, e.g. bytes 0x50, 0x1F give 0x1F50 =
			// 8016.
			short s = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
			// The 260 margin absorbs the error that the camera's encoding and the decode add to
			// each sample.
			assertTrue("sample " + i, Math.abs(s - tone(i)) <= 260);
		}

		String dir = folder.getRoot().getPath();
		controller.startRecording(dir);
		Thread.sleep(1000);
		controller.stopRecording(1);
		File wav = new File(dir, "audio.wav");
		byte[] w = Files.readAllBytes(wav.toPath());
		// A 44-byte RIFF header plus more than 4000 data bytes after about one second of
		// recording.
		assertTrue(w.length > 44 + 4000);
		assertEquals("RIFF", new String(w, 0, 4, "US-ASCII"));
		// Bytes 24 to 27 of a standard WAVE header hold the sample rate as a little-endian int.
		assertEquals(8000, ByteBuffer.wrap(w, 24, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
		// and the settings the record service reads back
		assertEquals("8000", new ConfigStore(context).getValue("REC", "SR"));

		controller.onPause(true, true);
		view.stopPlayback();
	}

	@Test
	public void aRecordingStartedWithTheSoundOffKeepsTheCamerasAudio() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ViewState device = device();
		registerFacade(context);

		// With playback off, nothing reaches the AudioTrack, so this test checks the raw file on
		// disk instead of the listener buffer.
		PlayerController controller = new PlayerController(context, device, false, null);
		controller.setMediaView(new MediaView(context));
		controller.setPlaybackEnabled(false);
		String dir = folder.getRoot().getPath();
		// recording is on before the audio connects
		controller.startRecording(dir);
		controller.reconnect();
		File raw = new File(dir, "audio.raw");
		// Waits up to 200 × 50 ms = 10 s for audio.raw to reach 16 KiB while the audio connection
		// delivers data.
		for (int i = 0; i < 200 && raw.length() < 16384; i++) {
			Thread.sleep(50);
		}
		controller.stopRecording(1);
		assertTrue("recorded " + raw.length(), raw.length() >= 16384);
		// The WAV must hold at least the raw data checked above plus its 44-byte header.
		assertTrue(new File(dir, "audio.wav").length() > 44 + 16384);
		controller.onPause(true, true);
	}
}
