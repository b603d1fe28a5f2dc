/*
 * Ties one camera's connection to video and audio playback and to local audio recording.
 * reconnect() starts ConnectionManager.connect() on a background thread. Its state callbacks then
 * hand the video stream to the MediaView through startStreamView and, once audio connects, hand
 * the audio stream to the AudioPlayer. The AudioPlayer callback fills the shared audioHeader and,
 * while recording is on, appends each PCM buffer to a raw file. stopRecording closes that file and
 * converts it to WAV using the header. onPause stops both players and can detach the listener and
 * disconnect, after which reconnect() must attach it again.
 */
package com.drarano.connection;

import android.content.Context;
import android.util.Log;

import com.drarano.Decoder.Video.DecoderFactory.CodecType;
import com.drarano.audio.AudioPlayer;
import com.drarano.audio.AudioPlayer.AudioConfig;
import com.drarano.audio.info.MediaInfo;
import com.drarano.framework.nusp.model.CameraModels;
import com.drarano.framework.nusp.model.CameraModels.DeviceKind;
import com.drarano.framework.nusp.model.CameraModels.ModelInfo;
import com.drarano.framework.nusp.model.CameraModels.ModelType;
import com.drarano.framework.nusp.model.ProfileInfo;
import com.drarano.framework.core.tunnel.CameraSettings;
import com.drarano.framework.log.Logger;
import com.drarano.framework.data.config.ConfigStore;
import com.drarano.connection.ConnectionManager.ConnectionListener;
import com.drarano.media.ui.MediaView;
import com.drarano.media.ui.PlayerOptions;
import com.drarano.media.ui.PlayerOptions.StreamMode;
import com.drarano.mydlink.TunnelWorker.ConnectionType;
import com.drarano.mydlink.common.AppUtils;
import com.drarano.mydlink.model.MessageType;
import com.drarano.mydlink.model.ViewState;
import com.drarano.mydlink.recordLib.AudioEncoder;
import com.drarano.mydlink.service.AudioService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

public class PlayerController {

	private static String TAG = PlayerController.class.getSimpleName();

	/**
	 * Created in the constructor and shared with connListener, which pulls the video and audio
	 * streams from it.
	 */
	protected ConnectionManager connMgr;
	private AudioService audioService;
	private MediaView mediaView;
	private AudioPlayer audioPlayer;
	private boolean useHttps = false;
	private PlayerListener listener;
	/**
	 * Set to false when the connection succeeds and to true only once AUDIO_CONNECTED arrives.
	 */
	public boolean connected = false;
	/**
	 * Gate for audioListener: PCM buffers are written to disk only while this is true and
	 * bufferedOutputStream is open.
	 */
	private boolean recording = false;
	private String recordDir = "";
	private String rawFilePath = "";
	/**
	 * Both streams are opened by startRecording, written by audioListener and set back to null by
	 * closeStreams, so null means no recording file is open.
	 */
	private FileOutputStream fileOutputStream = null;
	private BufferedOutputStream bufferedOutputStream = null;
	private Context context;
	private ViewState device;
	/**
	 * Filled in place by the header event in audioListener and read by convertToWave for the WAV
	 * format and the logged statistics; getAudioHeader hands out this same instance.
	 */
	private AudioConfig audioHeader = new AudioConfig();
	/**
	 * Only passed through to the log and the REC statistics in convertToWave.
	 */
	private long recordTime = 0;
	private boolean isValid = false;

	public PlayerController(Context context, ViewState device, boolean useHttps, CameraSettings camSet) {
		this.context = context;
		this.device = device;
		this.useHttps = useHttps;
		// The manager gets the same device and HTTPS flag. The listener is attached here and again
		// in reconnect, because setConnListenerAndMute clears it.
		this.connMgr = new ConnectionManager(context, this.device, this.useHttps, camSet);
		this.connMgr.setConnectionListener(connListener);
		// The audio player is built here with progress reports on, but nothing connects until
		// reconnect() is called.
		audioPlayer = new AudioPlayer(getAudioDevice(device));
		audioPlayer.setCallback(audioListener);
		audioPlayer.setReportProgress(true);
		// Read once from the per-MAC setting at construction; setDevice does not refresh it.
		isValid = AppUtils.getBabyAudioEnabled(context, this.device.getMacAddress());
	}

	public void setListener(PlayerListener listener) {
		this.listener = listener;
	}

	/**
	 * Keeps the connection manager and the audio player's source in step with the new device;
	 * startAudioPlay also rebuilds the source before each play.
	 */
	public void setDevice(ViewState device) {
		this.device = device;
		this.connMgr.setDevice(device);
		audioPlayer.setSource(getAudioDevice(this.device));
	}

	public void setUseHttps(boolean flag) {
		this.useHttps = flag;
		this.connMgr.setHttps(flag);
	}

	public void setMediaView(MediaView mediaView) {
		this.mediaView = mediaView;
	}

	public ProfileInfo getCameraInfo() {
		return this.device.getProfileInfo();
	}

	public interface PlayerListener {
		void onStateChanged(MessageType type);
	}

	public void stopAudioService() {
		if (audioService != null) {
			audioService.startPlayback();
		}
	}

	/**
	 * Connects only camera devices; a null device or any other kind makes the call a no-op. The
	 * listener is re-attached first because onPause may have removed it, and connect() runs on a
	 * new thread so the caller is not blocked while the connection is set up.
	 */
	public void reconnect() {
		if ((device != null) && (device.getDeviceKind() != DeviceKind.UNKNOWN_DEVICE)
				&& (device.getDeviceKind() == DeviceKind.CAMERA_DEVICE)) {
			connMgr.setConnectionListener(connListener);
			// Clears any mute left by mute() so audio is audible once it connects.
			audioPlayer.setSilent(false);
			new Thread() {
				public void run() {
					connMgr.connect();
				}
			}.start();
		}
	}

	/**
	 * Stops audio and video in every case. Only for a camera, and with unmuteAudio set, does it
	 * also drop the listener and disconnect, passing stopUdpRelay on. device must be non-null,
	 * since its kind is read without a check.
	 */
	public void onPause(boolean unmuteAudio, boolean stopUdpRelay) {
		if (audioPlayer != null) {
			audioPlayer.stop();
		}

		if (mediaView != null) {
			mediaView.stopPlayback();
		}

		if (device.getDeviceKind() == DeviceKind.CAMERA_DEVICE) {
			if (unmuteAudio) {
				setConnListenerAndMute(stopUdpRelay);
			}
		}
	}

	/**
	 * Runs stopAudioService and then stops video playback; streams start again only through
	 * reconnect() and the connection callbacks.
	 */
	public void onResume(boolean returnFromSettings, boolean closeAudio) {
		stopAudioService();
		if (mediaView != null) {
			mediaView.stopPlayback();
		}
	}

	/**
	 * The listener is cleared before disconnecting, so no state reported after this point reaches
	 * connListener.
	 */
	private void setConnListenerAndMute(boolean stopRelayUdp) {
		connMgr.setConnectionListener((ConnectionListener) null);
		connMgr.disconnect(stopRelayUdp);
	}

	/**
	 * Maps connection states to actions. CONNECT_FAIL is reported to the outer listener as
	 * Tunnel_Establish_Time_Out, and any other unhandled state is forwarded unchanged. Outer calls
	 * are skipped when no PlayerListener is set.
	 */
	private ConnectionListener connListener = new ConnectionListener() {
		@Override
		public void onConnectionState(MessageType state, ViewState dev) {
			if (state == MessageType.CONNECT_SUCCESS) {
				// Success for a non-camera device is ignored, with nothing forwarded to the
				// listener.
				if (dev.getDeviceKind() == DeviceKind.CAMERA_DEVICE) {
					Logger.info(TAG, "mConnMgrListener", "CONNECT_SUCCESS");
					connected = false;
					audioPlayer.setSilent(false);
					PlayerController.this.startStreamView(connMgr.getVideoStream());
				}
			} else if (state == MessageType.AUDIO_CONNECTED) {
				Logger.info(TAG, "mConnMgrListener", "AUDIO_CONNECTED");
				connected = true;
				startAudioPlay();
			} else if (state == MessageType.CONNECT_FAIL) {
				Logger.info(TAG, "mConnMgrListener", "CONNECT_FAIL");
				if (listener != null) {
					listener.onStateChanged(MessageType.Tunnel_Establish_Time_Out);
				}
			} else {
				Logger.info(TAG, "mConnMgrListener", "unknown msg");
				if (listener != null) {
					listener.onStateChanged(state);
				}
			}
		}
	};

	/**
	 * Rebuilds the audio source from the current device before each play, so any changes to the
	 * device object are picked up; with a null device nothing plays.
	 */
	public void startAudioPlay() {
		Logger.debug("PlayerController", "startAudioPlay", "start");
		if (device != null) {
			audioPlayer.setSource(getAudioDevice(device));
			audioPlayer.play(connMgr.getAudioStream());
		}
	}

	public void mute() {
		audioPlayer.setSilent(true);
	}

	public void setMuted(boolean muted) {
		audioPlayer.setSilent(muted);
	}

	public void setPlaybackEnabled(boolean isEnabled) {
		audioPlayer.setPlaying(isEnabled);
	}

	/**
	 * Does nothing unless the stream, the view, the device and its profile are all present.
	 */
	public void startStreamView(InputStream in) {
		if ((in != null) && (mediaView != null) && (device != null)) {
			ProfileInfo cameraInfo = device.getProfileInfo();
			if (cameraInfo != null) {
				PlayerOptions options = new PlayerOptions();
				// Only an exact, case-sensitive "H264" profile type selects H.264; any other
				// value, including "h264", falls back to MJPEG. A null profile type would throw
				// here.
				if (cameraInfo.getProfileType().equals("H264")) {
					options.setCodec(CodecType.H264);
				} else {
					options.setCodec(CodecType.MJPEG);
				}
				options.setMode(StreamMode.STREAMING);
				options.setVideoHeight(device.getHeight());
				options.setVideoWidth(device.getWidth());
				options.setRotation(device.getRotation());

				// Relay connections get empty strings for both values; every other connection type
				// passes "admin" as data source and the device password as source name.
				if (device.getConnectionType() == ConnectionType.TUNNEL_CONN_TYPE_RELAY) {
					options.setDataSource("");
					options.setSourceName("");
				} else {
					options.setDataSource("admin");
					options.setSourceName(device.getPassword());
				}

				// For example, width 1280 and height 720 give "1280 x 720".
				device.setResolutionText(String.format("%d x %d", device.getWidth(), device.getHeight()));
				// The config is set before the streams are handed over; the second stream argument
				// is null.
				mediaView.setConfig(options);
				mediaView.setStreams(in, null);
			}
		}
	}

	/**
	 * Builds a fresh MediaInfo snapshot of the device for the AudioPlayer, always marked as a
	 * camera in the normal state.
	 */
	public static MediaInfo getAudioDevice(ViewState DeviceInfo) {
		MediaInfo device = new MediaInfo();
		device.setSampleRate(DeviceInfo.getSampleRate());
		device.setConnectionInfo(copyConnectionInfo(DeviceInfo));
		device.setHttpsPort(DeviceInfo.getHttpsPort());
		device.setHttpPort(DeviceInfo.getHttpPort());
		device.setHost(DeviceInfo.getHost());
		device.setConnectionState(ModelType.STATE_NORMAL);
		device.setModelName(DeviceInfo.getModelName());
		// the audio parsers pick the stream format and its decoding by vendor
		device.setVendor(DeviceInfo.getVendor());
		// the talk uploader is chosen by the camera's two-way audio (isDgtalkieSupported)
		device.setTwoWayAudio(DeviceInfo.isTwoWayAudio());
		device.setConnectionType(DeviceInfo.getConnectionType());
		device.setDeviceId(DeviceInfo.getDeviceId());
		device.setBitRate(DeviceInfo.getBitRate());

		device.setPassword(DeviceInfo.getPassword());
		device.setDeviceKind(DeviceKind.CAMERA_DEVICE);

		device.setFirmwareVersion(DeviceInfo.getFirmwareVersion());
		device.setBitRateText(DeviceInfo.getBitRateText());
		device.setUserName(DeviceInfo.getUserName());
		device.setSampleRateText(DeviceInfo.getSampleRateText());
		DeviceInfo.getBitRate();
		device.setBitRate(DeviceInfo.getBitRate());
		// The text forms override the numeric bit and sample rates set above. The parses run in
		// order, so if the bit rate text parses and the sample rate text does not, the parsed bit
		// rate is kept and the sample rate keeps its numeric value. Null or non-numeric text is
		// only logged.
		try {
			device.setBitRate(Integer.valueOf(DeviceInfo.getBitRateText()));
			device.setSampleRate(Integer.valueOf(DeviceInfo.getSampleRateText()));
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error(TAG, "getAudioDevice", "Exception: " + e.getMessage());
		}
		return device;
	}

	/**
	 * Copies the local or remote options, chosen by isLocal, field by field into a new ModelInfo,
	 * so later assignments to the device's option fields do not change the copy. The inner
	 * ModelInfo class needs an enclosing CameraModels instance, hence cm.
	 */
	public static ModelInfo copyConnectionInfo(ViewState deviceInfo) {
		CameraModels cm = new CameraModels();
		ModelInfo info = cm.new ModelInfo();
		ModelInfo newInfo = deviceInfo.isLocal() ? deviceInfo.getOptions() : deviceInfo.getRemoteOptions();
		info.httpPort = newInfo.httpPort;
		info.sessionKey = newInfo.sessionKey;
		info.rtspPort = newInfo.rtspPort;
		info.host = newInfo.host;
		info.httpsPort = newInfo.httpsPort;
		info.password = newInfo.password;
		info.userName = newInfo.userName;
		info.tunnelId = newInfo.tunnelId;
		info.relayHost = newInfo.relayHost;
		info.relayPort = newInfo.relayPort;
		info.port = newInfo.port;
		info.videoPort = newInfo.videoPort;
		info.audioPort = newInfo.audioPort;
		return info;
	}

	/**
	 * Receives player events as raw int codes; only the header event and the buffer event carry a
	 * payload and change state here.
	 */
	private AudioPlayer.PlayCallback audioListener = new AudioPlayer.PlayCallback() {
		@Override
		public void onEvent(int message, Object object) {
			if (message == 201501) {
				Logger.info(TAG, "OnAudioListener", "Trace: AUDIO_START_PLAY");
			} else if (message == 201502) {
				Logger.error(TAG, "OnAudioListener", "Trace: AUDIO_ERROR");
			} else if (message == 201504) {
				Logger.info(TAG, "OnAudioListener", "Trace: AUDIO_GET_HEADER_INFO");
				// The fields are copied into the existing audioHeader instead of replacing it, so
				// references returned by getAudioHeader stay current. A null header keeps the
				// previous values.
				AudioConfig header = (AudioConfig) object;
				if (header != null) {
					audioHeader.sampleRate = header.sampleRate;
					audioHeader.channelCount = header.channelCount;
					audioHeader.bitsPerSample = header.bitsPerSample;
					Logger.info(
							TAG,
							"OnAudioListener",
							"Trace: sample rate = " + header.sampleRate + ", channel = " + header.channelCount
									+ ", bit rate = " + header.bitsPerSample);
				}
			} else if (message == 201503) {
				if (object instanceof ByteBuffer) {
					ByteBuffer temp = (ByteBuffer) object;
					// The buffer's position is taken as the count of valid bytes at the start of
					// its backing array; with position 640, the first 640 bytes are written.
					// array() throws for a buffer without an accessible array.
					byte[] rawPcmBuffer = temp.array();
					int bytesRead = temp.position();
					Logger.info(TAG, "OnAudioListener", "Trace: AUDIO_GET_PLAY_BUFFER byte length = " + bytesRead);
					if ((recording) && (bufferedOutputStream != null)) {
						try {
							bufferedOutputStream.write(rawPcmBuffer, 0, bytesRead);
						} catch (Exception e) {
							closeStreams();
						}
					}
				} else if (object instanceof ShortBuffer) {
					ShortBuffer temp = (ShortBuffer) object;
					temp.array();
					int bytesRead = temp.position();
					Logger.info(TAG, "OnAudioListener", "Trace: AUDIO_GET_PLAY_BUFFER short length = " + bytesRead);
				}
			}
		}
	};

	/**
	 * Turns on recording and late-drop in the player before opening path + "/audio.raw". Streams
	 * are created only when null, so a second call before stop or abort keeps writing to the first
	 * file even though recordDir changes. If opening fails, the streams are closed, leaving
	 * recording true with nothing to write to.
	 */
	public void startRecording(String path) {
		recording = true;
		if (audioPlayer != null) {
			audioPlayer.setDropLate(recording);
		}

		try {
			recordDir = path;
			rawFilePath = recordDir + "/audio.raw";
			if (fileOutputStream == null)
				fileOutputStream = new FileOutputStream(rawFilePath);
			if (bufferedOutputStream == null)
				bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
		} catch (Exception e) {
			closeStreams();
		}
	}

	/**
	 * Closes the streams first so the raw file is fully flushed before conversion. The WAV is
	 * written next to it as audio.wav, and recordTime feeds the statistics logged there.
	 */
	public void stopRecording(long time) {
		recording = false;
		if (audioPlayer != null) {
			audioPlayer.setDropLate(recording);
		}
		recordTime = time;
		closeStreams();
		String wavPath = recordDir + "/audio.wav";
		convertToWave(rawFilePath, wavPath);
	}

	/**
	 * Same as stopRecording but with no conversion, so the raw file is left on disk.
	 */
	public void abortRecording() {
		recording = false;
		if (audioPlayer != null) {
			audioPlayer.setDropLate(recording);
		}
		closeStreams();
	}

	/**
	 * The buffered stream is flushed and closed before the file stream so buffered PCM reaches the
	 * file. Setting each field to null lets startRecording open new streams next time.
	 */
	private void closeStreams() {
		try {
			if (bufferedOutputStream != null) {
				bufferedOutputStream.flush();
				bufferedOutputStream.close();
				bufferedOutputStream = null;
			}
			if (fileOutputStream != null) {
				fileOutputStream.flush();
				fileOutputStream.close();
				fileOutputStream = null;
			}
		} catch (Exception e) {
			Log.i("tag", "closeBosFos Exception");
			e.printStackTrace();
		}
	}

	/**
	 * Converts the raw PCM at input to a WAV at output using the latest audioHeader, replacing any
	 * existing output. Nothing is converted or stored in ConfigStore when the input is missing,
	 * and any failure is only logged.
	 */
	public void convertToWave(String input, String output) {
		long sampleRate = audioHeader.sampleRate;
		int channel = audioHeader.channelCount;
		int quality = audioHeader.bitsPerSample;
		try {
			Log.i(TAG, "convertFile in = " + input);
			Log.i(TAG, "convertFile out = " + output);
			File file = new File(input);
			if (file.exists()) {
				File wave = new File(output);
				if (wave.exists())
					wave.delete();

				AudioEncoder converter = new AudioEncoder((int) sampleRate, quality, channel);
				converter.writeWavFile(file, wave);
				// BR is sample rate times channels times bits per sample, e.g. 16000 x 1 x 16 =
				// 256000.
				Logger.info(TAG, "convertToWaveFile", "TIME=" + recordTime + ", SR=" + sampleRate + ", BR="
						+ (sampleRate * channel * quality) + ", CH=" + channel);
				// the record service reads these back (ConfigStore "REC") when it builds the clip
				ConfigStore statLog = new ConfigStore(context);
				statLog.log("REC", "TIME", String.valueOf(recordTime));
				statLog.log("REC", "SR", String.valueOf(sampleRate));
				statLog.log("REC", "BR", String.valueOf(sampleRate * channel * quality));
				statLog.log("REC", "CH", String.valueOf(channel));
			} else {
				Log.i(TAG, "convertFile in " + input + " not exist");
			}
		} catch (Exception e) {
			Log.i(TAG, "convertToWaveFile Exception");
			e.printStackTrace();
		} finally {
			try {
				new File(input);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Returns the live header object that audioListener updates in place.
	 */
	public AudioConfig getAudioHeader() {
		return audioHeader;
	}

}
