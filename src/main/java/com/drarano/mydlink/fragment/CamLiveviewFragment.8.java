package com.drarano.mydlink.fragment;


import com.drarano.mydlinkbaby.R;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarano.Decoder.Video.DecoderFactory;
import com.drarano.audio.stream.TalkDefs;
import com.drarano.connection.api.ApiClientFactory;
import com.drarano.connection.api.ConnectionFactory;
import com.drarano.connection.PlayerController;
import com.drarano.framework.camera.CommandFacade;
import com.drarano.framework.http.Protocol;
import com.drarano.framework.nusp.model.ProfileEntry;
import com.drarano.framework.nusp.model.ProfileInfo;
import com.drarano.framework.nusp.model.DeviceKind;
import com.drarano.framework.nusp.model.ModelInfo;
import com.drarano.framework.camera.settings.CameraSettings;
import com.drarano.framework.camera.settings.CameraSettingsListener;
import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.LoadingDialogs;
import com.drarano.framework.log.Logger;
import com.drarano.framework.util.tracking.Tracker;
import com.drarano.media.ui.MediaView;
import com.drarano.media.ui.PlayerOptions;
import com.drarano.mydlink.common.AppUtils;
import com.drarano.mydlink.fragment.view.BrightessPanel;
import com.drarano.mydlink.fragment.view.LullabyPanel;
import com.drarano.mydlink.fragment.view.MydlinkCamPlayer;
import com.drarano.mydlink.fragment.view.SpeakerPanel;
import com.drarano.mydlink.model.AppState;
import com.drarano.mydlink.model.CameraConfig;
import com.drarano.mydlink.model.MessageType;
import com.drarano.mydlink.model.ViewManager;
import com.drarano.mydlink.model.ViewState;
import com.drarano.mydlink.nvr.cache.NvrCameraManager;
import com.drarano.mydlink.tunnel2.TunnelManager;
import com.drarano.mydlink.recordLib.AudioEncoder;
import com.drarano.sw1.utils.aacc;
import com.drarano.sw1.utils.hhaa;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class CamLiveviewFragment extends BaseFragment implements
		View.OnClickListener, TalkDefs.TalkListener, CameraSettingsListener, MydlinkCamPlayer.PlayerCallback {

	private static String LOG_TAG = "CamLiveview";

	protected static long idleTimeout = 300000L;

	protected ImageView statusImage;
	protected ImageView overlayImage;
	protected ImageView indicatorImage;
	protected ImageView badgeImage;
	protected ImageButton leftImageButton;
	protected ImageButton rightImageButton;
	protected ImageButton menuImageButton;
	protected ImageButton modeImageButton;
	protected ImageButton optionImageButton;
	protected ImageButton panelImageButton;
	protected Button actionButton;
	protected Button toggleButton;
	protected Button menuButton;
	protected Button switchButton;
	protected Button extraButton;

	protected ViewState camera;
	protected CameraConfig cameraState;
	protected ModelInfo camCapabilities;
	protected Protocol streamSession;
	protected List<ProfileEntry> deviceList;
	protected SharedPreferences prefs;
	protected CustomDialog messageDialog;
	protected CustomDialog alertDialog;
	protected String camUid;

	// Core views
	protected MediaView mediaView;
	protected MydlinkCamPlayer camPlayer;
	protected PlayerController nvrDevice;
	protected CommandFacade audioController;
	protected CameraSettings tunnelManager;

	// Recording views
	protected LinearLayout recLayout;
	protected TextView recTitle;
	protected TextView recTime;
	protected ImageView codecImage;
	protected ObjectAnimator blinkAnimator;

	// Timers
	protected CountDownTimer countdownTimer;
	protected CountDownTimer hideCountDownTimer;

	protected RelativeLayout rootLayout;
	protected LinearLayout babyCamLayout;
	protected LinearLayout controlLayout;

	protected LullabyPanel lullabyPanel = null;
	protected SpeakerPanel speakerPanel = null;
	protected BrightessPanel brightnessPanel = null;

	protected int channel = 0;
	protected boolean countdownActive = false;
	protected boolean viewsReady = false;
	protected boolean needsReload = false;
	protected boolean isClosing = false;
	protected boolean exitAllowed = false;
	protected boolean firmwareUpgradePending = false;
	protected boolean babyCamDetect = false;
	protected boolean actionBarShown = false;
	protected boolean isLandscape = false;
	protected boolean isPaused = false;

	protected long lastActionTime = 0L;

	private String videoH264Path = "";
	private String audioRawPath = "";
	private String audioWavPath = "";
	private String audioAacPath = "";
	private String videoMp4Path = "";
	private String outputMp4Path = "";
	private int resWidth = 320;
	private int resHeight = 480;
	private int sampleRate = 44100;
	private int bitsPerSample = 16;
	private int channelCount = 1;

	private boolean stateSaved;

	protected AppState deviceInfo;

	protected static class CountdownViewHandler extends Handler {
		/**
		 * A weak reference lets the fragment be collected while messages are still queued. A
		 * cleared reference makes the message a no-op.
		 */
		private final WeakReference<CamLiveviewFragment> fragmentRef;

		public CountdownViewHandler(CamLiveviewFragment fragment) {
			fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		public void handleMessage(Message message) {
			try {
				CamLiveviewFragment fragment = fragmentRef.get();
				if (fragment != null) {
					// message.what indexes CountdownAction by ordinal, so 0 means HIDE_COUNTDOWN
					// and 1 means SHOW_COUNTDOWN. Reordering the enum changes what every sender
					// means. Any other value throws and is caught and logged below.
					CountdownAction action = CountdownAction.values()[message.what];
					if (action == CountdownAction.SHOW_COUNTDOWN) {
						fragment.startCountdown();
					} else if (action == CountdownAction.HIDE_COUNTDOWN) {
						fragment.countdownLayout.setVisibility(View.INVISIBLE);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.error(LOG_TAG, "mCountDownHandler", "Exception: " + e.getMessage());
			}
			super.handleMessage(message);
		}
	}

	protected enum CountdownAction {
		HIDE_COUNTDOWN,
		SHOW_COUNTDOWN
	}

	private class WaitViewTimeoutListener implements LoadingDialogs.OnTimeoutListener {
		@Override
		public void onTimeout() {
			// what = 0 maps to HIDE_COUNTDOWN. The MessageType object rides along but is not read
			// by the handler.
			CamLiveviewFragment.this.countdownHandler.sendMessage(
					CamLiveviewFragment.this.countdownHandler.obtainMessage(0, MessageType.WaitView_Timeout));
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (this.deviceInfo != null) {

			Logger.debug(LOG_TAG, "onResume", "start");

			// stateSaved is cleared on resume and set in onSaveInstanceState. By onStop it tells
			// whether the state was saved.
			stateSaved = false;

			// 128 is the Android keep-screen-on window flag. It is cleared again in onStop and
			// onDestroy.
			getActivity().getWindow().addFlags(128);
			if (this.deviceInfo.isNightModeOn() == false)
				getActivity().setRequestedOrientation(4);

			if (this.tunnelManager != null) {
				this.tunnelManager.addListener(this);
			}

			// needsReload is set only in onStop, so a first resume never reconnects. A camera
			// connects only if no nvrDevice is left, while an NVR always reconnects.
			if (this.needsReload && !this.viewsReady) {
				this.needsReload = false;
				if (this.messageDialog != null && this.messageDialog.isShowing()) {
					this.messageDialog.dismiss();
				}

				if (this.alertDialog != null && this.alertDialog.isShowing()) {
					this.alertDialog.dismiss();
				}
				showWaitView(true, getString(R.string.progressLoadSettings));

				if (this.camPlayer != null) {
					checkPrivacyMode();
				}
				if (this.camera.getDeviceKind() == DeviceKind.CAMERA_DEVICE) {
					if (this.nvrDevice == null) {
						connectCamera();
					}
				}
				else
				if (this.camera.getDeviceKind() == DeviceKind.NVR_DEVICE) {
					connectNvr();
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		stateSaved = true;
		super.onSaveInstanceState(bundle);
	}

	@Override
	public void onStop() {
		super.onStop();
		this.needsReload = true;
		this.viewsReady = false;
		ViewManager.setLoginFlag(false);

		// 플레이어/세션 중지.
		releasePlayers();
		
		if (this.countdownTimer != null) {
			this.countdownTimer.cancel();
			this.countdownTimer = null;
			this.countdownActive = false;
		}

		// The idle timeout goes back to 300000 ms (5 minutes) on every stop.
		idleTimeout = 300000L;

		boolean bool = AppUtils.getBabyAudioEnabled(getActivity(), this.camera.getMacAddress());

		// The player is kept recoverable only for the baby package, with baby audio enabled, and
		// after onSaveInstanceState ran before this stop. Every other stop uses stopAndNotify.
		if ((getActivity().getPackageName().compareToIgnoreCase("com.drarano.mydlinkbaby") == 0) && (bool) && (stateSaved)) {
			if (this.camPlayer != null) {
				this.camPlayer.stopAndRecover(false);
			}
		} else {
			if (this.camPlayer != null) {
				this.camPlayer.stopAndNotify(false);
			}
		}

		clearListeners();
		if (this.tunnelManager != null) {
			this.tunnelManager.removeListener(this);
		}

		if (this.babyCamDetect) {
			releaseRequestManager();
		}
		getActivity().getWindow().clearFlags(128);

		if ((this.deviceInfo != null) && (!this.deviceInfo.isNightModeOn())) {
			getActivity().setRequestedOrientation(1);
		}

		if(this.camera.getDeviceKind() == DeviceKind.NVR_DEVICE)
			this.camPlayer.releaseSurface();

		showWaitView(false, "");

		if (this.isPaused) {
			breakRecord();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.debug(LOG_TAG, "onPause", "start");
	}

	@Override
	public void popFragment() {
		// With the action bar shown, back only hides it. Otherwise the fragment tears everything
		// down and pops right away only if exitAllowed is set. If not, readyToDestroy is expected
		// to pop it later.
		if (this.actionBarShown && !this.exitAllowed) {
			hideActionBar();
		} else {
			Logger.debug(LOG_TAG, "goBack", "start");
			this.isClosing = true;
			showWaitView(true, "");
			stopAll();

			if (this.exitAllowed) {
				super.popFragment();
			}
		}
	}

	/**
	 * The countdown timer is cancelled before the players stop. The per-MAC API client and
	 * connection are released, and panels are released last.
	 */
	protected void stopAll() {
		Logger.debug(LOG_TAG, "stopAll", "start");
		if (this.countdownTimer != null) {
			this.countdownTimer.cancel();
			this.countdownTimer = null;
			this.countdownActive = false;
		}

		if(this.camera.getDeviceKind() == DeviceKind.NVR_DEVICE) {
			stopNvrStream();
		}

		if (this.camPlayer != null) {
			this.camPlayer.stopAndNotify(true);

			if (this.mediaView != null)
			{
				this.mediaView.releaseViews();
			}
		}

		ApiClientFactory.getInstance().releaseClient(this.camera.getMacAddress());
		ConnectionFactory.getInstance().releaseConnection(this.camera.getMacAddress());
		if (this.nvrDevice != null) {
			this.nvrDevice = null;
		}

		ViewManager.setLoginFlag(false);

		if (this.babyCamDetect) {
			releaseRequestManager();
		}
		clearListeners();
		if (this.tunnelManager != null) {
			this.tunnelManager.setCameraId(this.camera.getChannelId());
			this.tunnelManager.removeListener(this);
		}

		if (this.lullabyPanel != null)
			this.lullabyPanel.release();

		if (this.speakerPanel != null) {
			this.speakerPanel.release();
		}
		if (this.brightnessPanel != null)
			this.brightnessPanel.release();
	}

	public void readyToDestroy() {
		Logger.debug(LOG_TAG, "readyToDestroy", "start");
		super.popFragment();
	}

	@Override
	public void onDestroy() {
		showWaitView(false, "");
		if (this.prefs != null) {
			// Sends "2" when the arrowmode preference is on and "1" otherwise. A missing key
			// counts as off.
			if (this.prefs.getBoolean("arrowmode", false))
				Tracker.getInstance(getActivity()).sendEvent("Liveview", "PT_Control", "2", 1L);
			else {
				Tracker.getInstance(getActivity()).sendEvent("Liveview", "PT_Control", "1", 1L);
			}
		}

		if ((this.messageDialog != null) && (this.messageDialog.isShowing())) {
			this.messageDialog.dismiss();
		}

		if ((this.alertDialog != null) && (this.alertDialog.isShowing())) {
			this.alertDialog.dismiss();
		}

		if (this.camPlayer != null) {
			this.camPlayer.detachListener();
		}
		getActivity().getWindow().clearFlags(128);

		if ((this.deviceInfo != null) && (!this.deviceInfo.isNightModeOn())) {
			getActivity().setRequestedOrientation(1);
		}

		// The selection-clearing, master-view and firmware-upgrade events fire only when
		// deviceInfo reports sound off. The MAC is passed with colons stripped and lowercased.
		if ((this.deviceInfo != null) && (!this.deviceInfo.isSoundOn())) {
			if (this.camera.getDeviceKind() == DeviceKind.CAMERA_DEVICE) {
				String iStr = this.camera.getMacAddress();
				iStr = iStr.replace(":", "").toLowerCase();
				((DialogHost) getActivity()).notifyEvent("id_clearselection", iStr);
			} else if (this.camera.getDeviceKind() == DeviceKind.NVR_DEVICE) {
				TunnelManager.getInstance().clearCallback();
			}

			if ((this.deviceInfo != null) && (this.deviceInfo.isNightModeOn())) {
				((DialogHost) getActivity()).postEvent("id_show_masterview", null);
			}

			if (this.firmwareUpgradePending) {
				String iStr = "" + this.camera.getChannelId();
				((DialogHost) getActivity()).notifyEvent("id_firmwareupgrade", iStr);
			}
		}

		if (this.isPaused) {
			breakRecord();
		}

		super.onDestroy();
	}

	/**
	 * This is the same session teardown as stopAll, without the NVR stream, views, listeners or
	 * panels.
	 */
	protected void releaseSession() {
		if (this.countdownTimer != null) {
			this.countdownTimer.cancel();
			this.countdownTimer = null;
			this.countdownActive = false;
		}

		if (this.camPlayer != null)
			this.camPlayer.stopAndNotify(true);

		ApiClientFactory.getInstance()
				.releaseClient(this.camera.getMacAddress());

		ConnectionFactory.getInstance().releaseConnection(this.camera.getMacAddress());

		if (this.nvrDevice != null) {
			this.nvrDevice = null;
		}

		if (this.tunnelManager != null) {
			this.tunnelManager.setCameraId(this.camera.getChannelId());
			this.tunnelManager.removeListener(this);
		}
	}

	/**
	 * Needs a current camera in NvrCameraManager and a non-null camPlayer. Codec id 8 selects
	 * H264, and anything else selects MJPEG.
	 */
	public void startStream() {
		final PlayerOptions opts = new PlayerOptions();
		if(NvrCameraManager.getInstance().getCurrentCamera().getCodecId() == 8) {
			opts.setCodec(DecoderFactory.CodecType.H264);
			opts.setRotation(8);
		} else {
			opts.setCodec(DecoderFactory.CodecType.MJPEG);
			opts.setRotation(9);
		}
		opts.setMode(PlayerOptions.StreamMode.INPUTSTREAM);
		opts.setSourceName(NvrCameraManager.getInstance().getCurrentCamera().getSourceName());
		opts.setDataSource(NvrCameraManager.getInstance().getCurrentCamera().getDataSourceUrl());
		this.camPlayer.setDevice(this.camera);
		this.camPlayer.startPlayback(opts, NvrCameraManager.getInstance().getInputStream(), NvrCameraManager.getInstance().getOutputStream());
	}
	public void stopNvrStream() {
		this.camPlayer.releaseSurface();
		NvrCameraManager.getInstance().pause();
	}

	@Override
	public void onBackPressed() {
		if (this.isPaused) {
			showStopRecordingDialog();
		} else {
			super.onBackPressed();
		}
	}


	private String getDeviceName() {

		String recTitle = "";

		if (camera != null) {
			ProfileInfo Info = camera.getProfileInfo();
			if (Info != null) recTitle = Info.getProfileType();
		}

		return recTitle;
	}


	// 녹화 경로 설정
	private String getRecordDir() {

		String videoSavePath = "";
		// camUid is used directly as the recording directory path and is created, parents
		// included, if it does not exist yet.
		videoSavePath = this.camUid;

		File file = new File(videoSavePath);
		if (file != null && !file.exists()) {
			file.mkdirs();
		}
		return videoSavePath;
	}



	private void startRecord() {
		try {
			// isPaused is true while a recording is running. onBackPressed, onStop and onDestroy
			// check it to show the stop dialog or abort the recording.
			this.isPaused = true;

			this.lastActionTime = 0;

			setData("id_camera_recording", "true");
			if (this.babyCamDetect)
				this.babyCamLayout.setVisibility(View.GONE);

			if ((this.deviceInfo.isNightModeOn() || this.isLandscape) && this.isPaused) {
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.recLayout.getLayoutParams();

				// Gravity 5 is right-aligned and 1 is horizontally centred. The recording badge
				// sits right in landscape or when the action bar is shown.
				if (this.actionBarShown) {
					lp.gravity = 5;
				} else if (this.isLandscape) {
					lp.gravity = 5;
				} else {
					lp.gravity = 1;
				}

				this.recLayout.setLayoutParams(lp);
			}

			resetToolbar();
			scheduleAutoHide();

			// h264 녹화
			nvrDevice.startRecording( getRecordDir() );

			String clipName = "";
			// The clip name is the MAC with its colons removed, or the channel id when the camera
			// is not MAC based.
			if (camera.isMacBased()) {
				clipName = camera.getMacAddress();
				clipName = clipName.replaceAll(":", "");
			} else {
				clipName = String.valueOf(camera.getChannelId());
			}

			mediaView.setRecClipName(clipName);
			mediaView.startRecording(getRecordDir());

			mediaView.setOnRecListener(new MediaView.RecordListener() {
				@Override
				public void onRecordFinished() {
					setCodecButtonEnabled(true);
				}
			});

			// The audio header is sampled once when recording starts. breakRecord later uses these
			// values to encode the AAC track.
			this.sampleRate = this.nvrDevice.getAudioHeader().sampleRate;
			this.bitsPerSample = this.nvrDevice.getAudioHeader().bitsPerSample;
			this.channelCount = this.nvrDevice.getAudioHeader().channelCount;

			setToolbarEnabled(false);
			recLayout.setVisibility(View.VISIBLE);

			codecImage.setBackgroundResource(R.drawable.btn_record_off);

			blinkAnimator = ObjectAnimator.ofFloat(recTitle, "alpha", new float[]{ 1.0F, 0.3F, 1.0F });

			blinkAnimator.setRepeatCount(ObjectAnimator.INFINITE);
			blinkAnimator.setInterpolator(new AccelerateInterpolator());
			blinkAnimator.setDuration(1500L);

			blinkAnimator.start();

			// Recording is capped at 180 s with one tick per second. When the timer runs out, the
			// recording is stopped and the over-time alert is shown.
			this.hideCountDownTimer = new CountDownTimer(180000L, 1000L) {
				private int count = 0;

				public void onTick(long millisUntilFinished) {
					// lastActionTime holds whole seconds recorded so far. It is reset to 0 in
					// startRecord and later passed to stopRecording and to the MP4 muxer as its
					// time argument. Example: count 75 gives onSecond 15 and onMinute 1, shown as
					// "  01:15".
					CamLiveviewFragment.this.lastActionTime = count;
					int onSecond = (int) CamLiveviewFragment.this.lastActionTime % 60;
					int onMinute = (int) CamLiveviewFragment.this.lastActionTime / 60;

					if (onMinute < 1)
						onMinute = 0;
					else if ((onMinute > 1) && (onMinute < 60))
						onMinute %= 60;
					else if (onMinute >= 60) {
						onMinute %= 60;
					}
					CamLiveviewFragment.this.setToolbarEnabled(false);
					CamLiveviewFragment.this.recTime.setText(String.format("  %02d:%02d", new Object[]{Integer.valueOf(onMinute), Integer.valueOf(onSecond)}));

					count += 1;
				}

				public void onFinish() {
					CamLiveviewFragment.this.stopRecord();
					CamLiveviewFragment.this.showOverRecordingAlert();
				}

			}.start();
		}
		catch (Exception e) {
			Logger.error(LOG_TAG, "startRecord", "startRecord Exception");
		}
	}

	private void stopRecord() {
		try {
			this.isPaused = false;

			setData("id_camera_recording", "false");

			if (this.babyCamDetect) this.babyCamLayout.setVisibility(View.VISIBLE);

			this.nvrDevice.stopRecording(this.lastActionTime);
			mediaView.stopRecording();

			setToolbarEnabled(true);
			recLayout.setVisibility(View.GONE);

			codecImage.setBackgroundResource(R.drawable.btn_record_on);
			setCodecButtonEnabled(false);

			if (this.blinkAnimator != null) {
				this.blinkAnimator.cancel();
				this.blinkAnimator = null;
			}

			if (this.hideCountDownTimer != null) {
				this.hideCountDownTimer.cancel();
				this.hideCountDownTimer = null;
			}
		} catch (Exception e) {
			Logger.error(LOG_TAG, "stopRecord", "stopRecord Exception");
		}
	}

	public void breakRecord() {
		try {
			this.isPaused = false;

			setData("id_camera_recording", "false");

			if (this.babyCamDetect) this.babyCamLayout.setVisibility(View.VISIBLE);

			nvrDevice.abortRecording();

			setToolbarEnabled(true);
			recLayout.setVisibility(View.GONE);

			codecImage.setBackgroundResource(R.drawable.btn_record_on);
			setCodecButtonEnabled(false);

			if (this.blinkAnimator != null) {
				this.blinkAnimator.cancel();
				this.blinkAnimator = null;
			}

			if (this.hideCountDownTimer != null) {
				this.hideCountDownTimer.cancel();
				this.hideCountDownTimer = null;
			}

			final String dirStr = getRecordDir();
			final String recTime = this.mediaView.getRecordName();
			resWidth = this.mediaView.getResW();
			resHeight = this.mediaView.getResH();
			// The temp file names are fixed, so a new recording in the same directory overwrites
			// earlier temp files. Only the .h264 name carries the record name.
			this.videoH264Path = (dirStr + "/" + recTime + ".h264");
			this.audioRawPath = (dirStr + "/" + "audio.raw");
			this.audioWavPath = (dirStr + "/" + "audio.wav");
			this.audioAacPath = (dirStr + "/" + "audio.aac");
			this.videoMp4Path = (dirStr + "/" + "video.mp4");
			this.outputMp4Path = dirStr + recTime + ".mp4";

			File rawFile = new File(this.audioRawPath);

			boolean flag = false;

			// Without audio.raw no conversion is attempted at all. The temp files are deleted and
			// no MP4 is produced.
			if (rawFile.exists()) flag = true;

			if (flag == false) {
				Logger.info(LOG_TAG, "breakRecord", "audio raw file not found");
				deleteTempRecordFiles();
			} else {
				convertToWaveFile(this.audioRawPath, this.audioWavPath);
				// new Handler() binds to the calling thread's looper, so breakRecord must run on a
				// looper thread. The 1500 ms delay comes after convertToWaveFile and before the
				// WAV length is read.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {

						final long sampleRate = CamLiveviewFragment.this.sampleRate;
						// Worked example with the defaults: 44100 × 16 × 1 = 705600. This product
						// is what gets passed on as the encoder's bit-rate argument.
						final long byteRate = CamLiveviewFragment.this.sampleRate * CamLiveviewFragment.this.bitsPerSample * CamLiveviewFragment.this.channelCount;
						final int channels = CamLiveviewFragment.this.channelCount;
						final int width = CamLiveviewFragment.this.resWidth;
						final int height = CamLiveviewFragment.this.resHeight;
						final File wavFile = new File(CamLiveviewFragment.this.audioWavPath);
						final String wavInfo = "audio len=" + wavFile.length();

						Logger.info(LOG_TAG, "breakRecord", "Time=" + CamLiveviewFragment.this.lastActionTime +
								" SR=" + sampleRate + " BR=" + byteRate + " CH=" + channels + " FW=" + width + " FH=" + height + " WAV Len=" + wavInfo);

						final String h264Path = CamLiveviewFragment.this.videoH264Path;
						final String wavPath = CamLiveviewFragment.this.audioWavPath;
						final String aacPath = CamLiveviewFragment.this.audioAacPath;
						final String mp4TempPath = CamLiveviewFragment.this.videoMp4Path;
						final String outputPath = new String(outputMp4Path);

						new Thread(new Runnable() {
							public void run() {

								int encoderResult;

								if (wavFile == null) {
									encoderResult = -1;
								} else if ((wavFile != null) && (wavFile.length() < 50L)) {
									encoderResult = -1;
								} else if (Build.VERSION.SDK_INT >= 24) {
									AudioEncoder encoder = new AudioEncoder((int)sampleRate, (int)byteRate, channels);
									encoder.encodeAac(rawFile, audioAacPath);
									File audiomp4 = new File(audioAacPath);
									final int muxResult = combineToMp4(videoH264Path, "", videoMp4Path, width, height, (int)lastActionTime);
									File mp4File = new File(videoMp4Path);
									if (audiomp4.exists() && mp4File.exists() && muxResult == 0) {
										encoderResult = 1;
									} else {
										encoderResult = -1;
									}
								} else {
									encoderResult = wavToAac(audioRawPath, audioAacPath,
											(int)sampleRate, (int)byteRate, channels, 1);
								}

								// Only the outcomes 0, -1 and 1 lead to a mux. 0 muxes with the
								// AAC track, -1 muxes video only (empty audio path), and 1 muxes
								// the prebuilt video.mp4 with the AAC file. Any other code from
								// wavToAac counts as a failure and deletes the temp files.
								if ((encoderResult == 0) || (encoderResult == -1) || (encoderResult == 1)) {
									final int outcome = encoderResult;
									// The mux and everything after it run on the main looper, 100
									// ms later. They call getActivity, getString, sendBroadcast
									// and Toast, so they must not run on this worker thread.
									new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
										public void run() {
											int muxResult = -1;

											if (outcome == 0)
												muxResult = combineToMp4(h264Path, aacPath, outputPath, width, height, (int)lastActionTime);
											else if (outcome == -1)
												muxResult = combineToMp4(h264Path, "", outputPath, width, height, (int)lastActionTime);
											else if (outcome == 1) {
												AudioEncoder encoder = new AudioEncoder((int)sampleRate, (int)byteRate, channels);
												muxResult = encoder.muxAudioVideo(videoMp4Path, aacPath, outputPath);
											}

											// A mux result of 0 is the only success. Temp files
											// are deleted and the media scanner is told about the
											// output file, but only while the fragment is still
											// attached.
											if (muxResult == 0) {
												deleteTempRecordFiles();

												if (CamLiveviewFragment.this.getActivity() != null) {
													CamLiveviewFragment.this.getActivity().sendBroadcast(
															new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE",
																	Uri.fromFile(new File(CamLiveviewFragment.this.outputMp4Path))));
													showConvertCompleteNotification();

													String successMsg = getString(R.string.RECORDING_SUCCESS_MSG) + " : " + outputMp4Path;
													showToast(successMsg);
												}
											} else {
												onRecordFailed();
											}
										}
									}
											, 100L);
								} else {
									onRecordFailed();
								}
							}
						}
						).start();
					}
				}
						, 1500L);
			}
		} catch (Exception e) {
			Logger.error(LOG_TAG, "breakRecord", "breakRecord Exception");
			e.printStackTrace();
		}
	}

	// wav to aac 변환
	int wavToAac(String wavPath, String aacPath, int SAMPLE_RATE, int BIT_RATE, int CHANEL_COUNT, int ADTS) {
		int nRet = -99;

		aacc iAac = new aacc();

		Logger.info(LOG_TAG, "wav2aac", "start toAac");
		nRet = iAac.dgOn7vEA(wavPath, aacPath, SAMPLE_RATE, BIT_RATE, CHANEL_COUNT, ADTS);
		Logger.info(LOG_TAG, "wav2aac", "end toAac result=" + nRet);

		String dbgStr = "wav2aac => wav=" + wavPath + ",aac=" + aacPath + ",sr=" + SAMPLE_RATE + ",br=" + BIT_RATE
				+ ",ch=" + CHANEL_COUNT + ",adts=" + ADTS;

		Logger.info(LOG_TAG, "wav2aac", dbgStr);

		return nRet;
	}


	// h264 + aac to mp4 : 입력 순서는 h264, aac, mp4 output 순
	int combineToMp4(String h264Path, String aacPath, String mp4Path, int FrameWidth, int FrameHeight, int time) {
		int nRet = -99;

		hhaa iHhaa = new hhaa();

		Logger.info(LOG_TAG, "combine2mp4", "start toMp4");
		nRet = iHhaa.laK5foWN(h264Path, aacPath, mp4Path, FrameWidth, FrameHeight, time);
		Logger.info(LOG_TAG, "combine2mp4", "end toMp4 result=" + nRet);

		String dbgStr = "combine2mp4 => vFile=" + h264Path + " aFile=" + aacPath + " oFile=" + mp4Path + " fw="
				+ FrameWidth + " fh=" + FrameHeight + " time=" + time;

		Logger.info(LOG_TAG, "combine2mp4", dbgStr);

		return nRet;
	}

	// 파일 삭제
	void deleteFile(String path) {
		try {
			File f1 = new File(path);
			if (f1.exists()) {
				f1.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 임시 파일 일괄 삭제
	void deleteTempRecordFiles() {
		deleteFile(this.videoH264Path);
		deleteFile(this.audioRawPath);
		deleteFile(this.audioWavPath);
		deleteFile(this.audioAacPath);
		deleteFile(this.videoMp4Path);
	}

	// record 폴더 정리
	void clearRecordDir() {
		try {
			String path = this.camUid;

			// A null or empty camUid returns without deleting anything.
			if (path == null) {
				return;
			}
			if (path.equals("")) {
				return;
			}


			deleteFile(path + "audio.raw");
			deleteFile(path + "audio.wav");
			deleteFile(path + "audio.aac");
			deleteFile(path + "video.mp4");
			deleteH264Files();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// h264 파일 일괄 삭제
	void deleteH264Files() {
		try {
			String recordDir = this.camUid;
			File file = null;
			File[] files = null;

			file = new File(this.camUid);
			files = file.listFiles();

			// listFiles returns null when the directory is missing or is not a directory. In that
			// case nothing is deleted.
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					String f_name = files[i].getName();
					if (f_name.endsWith(".h264")) {
						deleteFile(recordDir + f_name);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 녹화 실패 처리
	void onRecordFailed() {
		// Temp files are deleted even when the fragment is detached, and the toast is shown only
		// while it is attached.
		deleteTempRecordFiles();
		if (getActivity() == null)
			return;

		String text = getString(R.string.recording_failed_msg);
		showToast(text);
	}

	void showToast(String msg) {
		try {
			Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
