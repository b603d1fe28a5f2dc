package com.drarano.mydlink.fragment;


import com.drarano.mydlinkbaby.R;
import android.animation.ObjectAnimator;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.drarano.audio.AudioController;
import com.drarano.audio.stream.TalkDefs;
import com.drarano.connection.PlayerController;
import com.drarano.framework.camera.CommandFacade;
import com.drarano.framework.http.ConnectionConfig;
import com.drarano.framework.nusp.model.ProfileEntry;
import com.drarano.framework.nusp.model.ModelInfo;
import com.drarano.framework.nusp.NvrListener;
import com.drarano.framework.core.settings.CameraSettings;
import com.drarano.framework.core.settings.CameraSettingsListener;
import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.CallbackFragment;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.DialogCallback;
import com.drarano.framework.ui.dialog.WaitView;
import com.drarano.framework.log.Logger;
import com.drarano.media.ui.MediaView;
import com.drarano.mydlink.common.AppUtils;
import com.drarano.mydlink.fragment.view.BrightessPanel;
import com.drarano.mydlink.fragment.view.LullabyPanel;
import com.drarano.mydlink.fragment.view.MydlinkCamPlayer;
import com.drarano.mydlink.fragment.view.SpeakerPanel;
import com.drarano.mydlink.model.AppState;
import com.drarano.mydlink.model.CameraConfig;
import com.drarano.mydlink.model.MessageType;
import com.drarano.mydlink.model.PlayMode;
import com.drarano.mydlink.model.ViewState;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/*
 * Live view screen of a camera.
 */
public class CamLiveviewFragment extends BaseFragment implements View.OnClickListener, TalkDefs.TalkListener,
		CameraSettingsListener, MydlinkCamPlayer.PlayerCallback {
	/** log tag */
	private static String LOG_TAG = "CamLiveview";
	/** idle timeout */
	protected static long idleTimeout = 5 * 60 * 1000;
	protected ImageButton btnZoomIn;
	protected ImageButton btnZoomOut;
	protected ImageButton btnPlay;
	protected ImageButton btnSnapshot;
	protected ImageButton arrowModeButton;
	protected ImageButton arrowModeButton2;
	protected ImageButton btnNightModeAuto;

	protected ImageButton firstToolButton, secondToolButton, thirdToolButton, fourthToolButton, fifthToolButton,
			sixthToolButton, seventhToolButton, eighthToolButton, ninthToolButton, presetButton;

	protected Button firstButton, ptzUpButton;
	protected Button actionButton;
	protected Button fourthButton;
	protected Button fifthButton;
	protected Button ptzRightButton;
	protected Button brightnessButton;
	protected Button fullscreenButton;
	protected Button ptzDownRightButton;
	protected ImageView applyLandscapeLayout, speakerIcon, snapshotIcon, resolutionIcon, lullabyIcon, ptzModeIcon,
			ptzPresetIcon, talkieIcon, nightModeIcon, fishEyeIcon, whiteLightIcon, brightnessIcon, infoIcon,
			fullScreenIcon, tipsIcon;
	protected TextView timeoutText;
	protected ImageView registerIcon;
	/** video view */
	protected MediaView mediaView;
	protected MydlinkCamPlayer camPlayer;
	protected PlayerController nvrDevice;

	protected CountDownTimer hideCountDownTimer;

	protected CommandFacade audioController;

	protected CameraSettings tunnelManager;

	protected ObjectAnimator blinkAnimator;
	/** audio player */
	protected AudioController audioPlayer;

	protected LinearLayout whiteLightLayout, bottomControls;
	protected FrameLayout.LayoutParams topFlipperParams;
	protected FrameLayout.LayoutParams controlBarParams;

	protected RelativeLayout.LayoutParams arrowLayoutParams;
	protected RelativeLayout.LayoutParams scrollParams;
	protected NvrListener cameraSession;

	protected LinearLayout videoRecLayout;
	protected TextView videoRecTitle;
	protected TextView videoRecTime;
	protected ImageView videoRecordIcon;
	protected LinearLayout privacyModeLayout;

	private NotificationManager notificationManager;
	protected RelativeLayout camLayout;
	protected HorizontalScrollView toolbarScroll;
	protected ViewFlipper panelFlipper;

	protected ViewFlipper subToolbarFlipper;
	protected RelativeLayout ptzPanel;
	protected LinearLayout tutorialLayout;

	protected LinearLayout countdownLayout, babyCamLayout;

	protected RelativeLayout tempDetectionLayout, soundDetectionLayout, motionDetectionLayout;

	protected LinearLayout hidePtzPresetLayout, hideLullabyLayout, hideCommonLayout, hideSpeakerLayout, hideBrightessLayout;

	protected ListView presetList;

	protected LinearLayout resolutionLayout, checkPrivacyMode, nightModeLayout;

	protected LullabyPanel lullabyPanel = null;
	protected SpeakerPanel speakerPanel = null;
	protected BrightessPanel brightnessPanel = null;
	protected int channel = 0;

	protected ViewState camera;
	protected String camUid;
	protected ConnectionConfig.Protocol streamSession;
	protected ModelInfo camCapabilities;
	protected CameraConfig cameraState;
	protected List<ProfileEntry> deviceList;

	/** count down */
	protected long countdownMillis = 300000L;
	protected CountDownTimer countdownTimer;
	protected TextView countDownText;
	protected boolean countdownActive = false;

	protected boolean viewsReady = false;
	protected boolean settingsReady = false;
	protected boolean talkStarted = false;
	protected boolean exitAllowed = false;
	protected boolean soundStarted = false;
	protected boolean panelOpened = false;
	protected boolean recordStarted = false;
	protected boolean firmwareUpgradePending = false;
	protected boolean privacyModeOn = false;
	protected boolean nightModeActive = false;
	protected boolean babyCamDetect = false;
	protected boolean actionBarShown = false;
	protected CallbackFragment.BarConfig actionBarInfo = null;

	protected boolean controlsShown = true;

	protected boolean networkConfigured = false;

	protected int panelState = 0;
	/** base params */
	protected int baseHeight = 0;
	protected int baseBottomMargin = 0;
	protected int baseTopMargin = 0;
	protected int baseScrollTopMargin = 0;
	protected int baseScrollBottomMargin = 0;
	protected DialogCallback dialogManager;
	protected CustomDialog dialogA;
	protected CustomDialog dialogB;
	protected CustomDialog capacityDialog;
	protected CustomDialog dialogD;
	protected CustomDialog dialogE;
	protected CustomDialog alertDialog;
	protected String hostAddress;
	/**
	 * SimpleDateFormat is not thread-safe, so this instance should only be used from one thread.
	 * Month names follow the default locale at creation time.
	 */
	SimpleDateFormat df = new SimpleDateFormat(
			"MMM dd, yyyy HH:mm:ss", Locale.getDefault()
			);
	private int resolutionMode = 1;
	protected SharedPreferences prefs;

	protected boolean recordingVideo = false;
	protected long recordStartTime = 0L;
	private String statusText = "";
	private String titleText = "";
	private String infoText = "";
	private String timeText = "";
	private String tipText = "";
	private String errorText = "";
	private int defaultWidth = 320;
	private int defaultHeight = 480;
	/** audio format */
	private int sampleRate = 44100;
	/**
	 * If samples are kept raw, 16-bit mono at the 44100 Hz rate above comes to 44100 × 2 × 1 =
	 * 88,200 bytes per second.
	 */
	private int bitsPerSample = 16;
	private int channelCount = 1;
	/**
	 * This is a three-way state where unknown (-1) is kept separate from off (0) and on (1).
	 */
	private final int stateUnknown = -1;
	private final int stateOff = 0;
	private final int stateOn = 1;
	private boolean firstStart = true;
	private boolean paused = false;
	private boolean stopped = false;
	private boolean talkRequested = false;
	private boolean speakerRequested = false;
	private boolean lullabyRequested = false;
	private boolean snapshotPending = false;
	private boolean recordPending = false;
	private boolean ptzBusy = false;
	private boolean settingsChanged = false;
	private boolean leaving = false;

	/**
	 * Handlers built with the no-argument constructor attach to the looper of the thread that
	 * creates the fragment. The fragment must therefore be constructed on a thread that has one,
	 * normally the main thread.
	 */
	protected Handler scrollHandler = new Handler();
	/** scrolls the toolbar to its end and back to show that it can be scrolled */
	protected Runnable scrollRunnable = new Runnable() {
		boolean scrollingForward = true;

		@Override
		public void run() {
			// The scroll range is the toolbar content width minus the visible width. For example,
			// 1000 px of content in a 400 px view gives 600. If the range is 0 or less, nothing is
			// posted again and the animation ends.
			int maxScroll = toolbarScroll.getChildAt(0).getMeasuredWidth() - toolbarScroll.getWidth();
			if (maxScroll > 0) {
				if (scrollingForward) {
					// At 4 px every 10 ms, a 600 px range takes about 150 steps, or 1.5 s, to
					// reach the end. The return at 8 px per step takes about 0.75 s.
					toolbarScroll.scrollBy(4, 0);
				} else {
					toolbarScroll.scrollBy(-8, 0);
				}
				// These checks need exact equality. They rely on HorizontalScrollView clamping
				// scrollBy to the range [0, maxScroll], so a step that overshoots still lands on
				// the bound.
				if (toolbarScroll.getScrollX() == maxScroll) {
					scrollingForward = false;
				} else if (toolbarScroll.getScrollX() == 0) {
					// Reaching 0 after the backward pass returns without reposting, which is the
					// only way the repeating run stops.
					Thread.currentThread().interrupt();
					return;
				}
				// The runnable reposts itself, so it keeps running until it returns early.
				// Removing it from scrollHandler also stops it.
				scrollHandler.postDelayed(this, 10L);
			}
		}
	};
	protected Handler hideControlsHandler = new Handler();
	protected Runnable hideControlsRunnable = new Runnable() {
		@Override
		public void run() {
			// When run, this hides the controls. Removing it from hideControlsHandler before it
			// runs cancels the hide.
			setControlsVisible(false);
		}
	};

	@Override
	protected int getLayoutId() {
		// With no deviceInfo this falls back to the standard layout.
		return deviceInfo != null && deviceInfo.isNightModeOn() ? R.layout.cam_liveview_tablet : R.layout.cam_liveview;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			                 Bundle savedInstanceState) {
		// Two-way audio keeps the stored per-device setting only when the model has both a speaker
		// and a microphone. Otherwise the stored setting is overwritten with false, so it stays
		// off on later visits.
		boolean twowaySwitch = AppUtils.getTwoWayAudioEnabled(this.getActivity(), deviceInfo.getDevice().getDeviceId());
		ModelInfo camerCapabilities = deviceInfo.getDevice().getModelInfo();
		if(camerCapabilities.hasSpeaker &&
				camerCapabilities.hasMicrophone) {
			deviceInfo.getDevice().setTwoWayAudio(twowaySwitch);
		}
		else {
			AppUtils.setTwoWayAudioEnabled(this.getActivity(), deviceInfo.getDevice().getDeviceId(), false);
			deviceInfo.getDevice().setTwoWayAudio(false);
		}
		//save it
		this.setData("id_camera_data", deviceInfo);
		View view = super.onCreateView(inflater, container, savedInstanceState);
		showWaitView(true, getString(R.string.progressLoadSettings));
		// The resolution rule is read from an integer resource, replacing the field default of 1.
		resolutionMode = getResources().getInteger(R.integer.resolution_rule);
		camLayout = (RelativeLayout)this.getContentView().findViewById(R.id.layoutCam);
		panelFlipper = (ViewFlipper)this.getContentView().findViewById(R.id.layoutPanel);
		toolbarScroll = (HorizontalScrollView)this.getContentView().findViewById(R.id.layoutToolbar);
		subToolbarFlipper = (ViewFlipper)this.getContentView().findViewById(R.id.layoutSubToolbar);
		ptzPanel = (RelativeLayout)this.getContentView().findViewById(R.id.layoutPtzArrow);
		tutorialLayout = (LinearLayout)this.getContentView().findViewById(R.id.layoutTutorial);
		countdownLayout = (LinearLayout)this.getContentView().findViewById(R.id.layoutTimer);
		hidePtzPresetLayout = (LinearLayout)this.getContentView().findViewById(R.id.layoutHidePtzPresetList);
		hideLullabyLayout = (LinearLayout)this.getContentView().findViewById(R.id.layoutHideLullaby);
		hideSpeakerLayout = (LinearLayout)this.getContentView().findViewById(R.id.layoutHideSpeaker);
		hideBrightessLayout = (LinearLayout)this.getContentView().findViewById(R.id.layoutHideBrightess);
		hideCommonLayout = (LinearLayout)this.getContentView().findViewById(R.id.layoutHideCommon);
		presetList = (ListView)this.getContentView().findViewById(R.id.listPtzPreset);
		lullabyPanel = (LullabyPanel)this.getContentView().findViewById(R.id.lullabyPanel);
		speakerPanel = (SpeakerPanel)this.getContentView().findViewById(R.id.speakerPanel);
		brightnessPanel = (BrightessPanel)this.getContentView().findViewById(R.id.brightessPanel);
		resolutionLayout = (LinearLayout)this.getContentView().findViewById(R.id.layoutResolution);
		checkPrivacyMode = (LinearLayout)this.getContentView().findViewById(R.id.layoutPtzMode);
		nightModeLayout = (LinearLayout)this.getContentView().findViewById(R.id.layoutNightMode);
		whiteLightLayout = (LinearLayout)this.getContentView().findViewById(R.id.layoutWhiteLight);
		bottomControls = (LinearLayout)this.getContentView().findViewById(R.id.layoutFishEye);
		applyLandscapeLayout = (ImageView)this.getContentView().findViewById(R.id.imgSound);
		snapshotIcon = (ImageView)this.getContentView().findViewById(R.id.imgSnapshot);
		resolutionIcon = (ImageView)this.getContentView().findViewById(R.id.imgResolution);
		lullabyIcon = (ImageView)this.getContentView().findViewById(R.id.imgLullaby);
		speakerIcon = (ImageView)this.getContentView().findViewById(R.id.imgSpeaker);
		brightnessIcon = (ImageView)this.getContentView().findViewById(R.id.imgBrightness);
		ptzModeIcon = (ImageView)this.getContentView().findViewById(R.id.imgPtzMode);
		ptzPresetIcon = (ImageView)this.getContentView().findViewById(R.id.imgPtzPreset);
		talkieIcon = (ImageView)this.getContentView().findViewById(R.id.imgTalkie);
		nightModeIcon = (ImageView)this.getContentView().findViewById(R.id.imgNightMode);
		fishEyeIcon = (ImageView)this.getContentView().findViewById(R.id.imgFisheye);
		whiteLightIcon = (ImageView)this.getContentView().findViewById(R.id.imgWhiteLight);
		fullScreenIcon = (ImageView)this.getContentView().findViewById(R.id.imgFullScreen);
		infoIcon = (ImageView)this.getContentView().findViewById(R.id.imgInfo);
		tipsIcon = (ImageView)this.getContentView().findViewById(R.id.imgTips);
		timeoutText = (TextView)this.getContentView().findViewById(R.id.txtTimeout);
		countDownText = (TextView)this.getContentView().findViewById(R.id.txtCountDown);
		registerIcon = (ImageView)this.getContentView().findViewById(R.id.imgRegister);
		firstButton = (Button)this.getContentView().findViewById(R.id.btnPtzUpleft);
		ptzUpButton = (Button)this.getContentView().findViewById(R.id.btnPtzUp);
		actionButton = (Button)this.getContentView().findViewById(R.id.btnPtzUpright);
		fourthButton = (Button)this.getContentView().findViewById(R.id.btnPtzLeft);
		fifthButton = (Button)this.getContentView().findViewById(R.id.btnPtzHome);
		ptzRightButton = (Button)this.getContentView().findViewById(R.id.btnPtzRight);
		brightnessButton = (Button)this.getContentView().findViewById(R.id.btnPtzDownleft);
		fullscreenButton = (Button)this.getContentView().findViewById(R.id.btnPtzDown);
		ptzDownRightButton = (Button)this.getContentView().findViewById(R.id.btnPtzDownright);
		// An existing MediaView is kept when the view is recreated, so setUseMatrix is applied
		// only on first creation.
		if (mediaView == null) {
			mediaView = new MediaView(getActivity());
			mediaView.setUseMatrix(true);
		}
		camPlayer = (MydlinkCamPlayer)this.getContentView().findViewById(R.id.mydlinkCamPlayer);
		// The player is set up for live playback with the PTZ overlay off. Callbacks come back to
		// this fragment through PlayerCallback.
		camPlayer.setup(camera, mediaView, PlayMode.Type.Live);
		camPlayer.setPtzViewEnable(false);
		camPlayer.setListener(this);
		camPlayer.setActive(true);
		// These status views are looked up inside the player view, not the fragment content. They
		// must exist in the player's layout.
		babyCamLayout = (LinearLayout)camPlayer.findViewById(R.id.layoutBabycamStatus);
		tempDetectionLayout = (RelativeLayout)babyCamLayout.findViewById(R.id.layoutTempDetection);
		motionDetectionLayout = (RelativeLayout)babyCamLayout.findViewById(R.id.layoutMotionDetection);
		soundDetectionLayout = (RelativeLayout)babyCamLayout.findViewById(R.id.layoutSoundDetection);
		privacyModeLayout = (LinearLayout)camPlayer.findViewById(R.id.linear_privacy_mode);
		videoRecLayout = (LinearLayout)camPlayer.findViewById(R.id.view_video_rec_layout);
		videoRecTitle = (TextView)camPlayer.findViewById(R.id.view_video_rec_title);
		videoRecTime = (TextView)camPlayer.findViewById(R.id.view_video_rec_time);
		videoRecordIcon = (ImageView)this.getContentView().findViewById(R.id.imgVideoRecord);
		applyLandscapeLayout.setOnClickListener(this);
		snapshotIcon.setOnClickListener(this);
		resolutionIcon.setOnClickListener(this);
		lullabyIcon.setOnClickListener(this);
		speakerIcon.setOnClickListener(this);
		brightnessIcon.setOnClickListener(this);
		ptzModeIcon.setOnClickListener(this);
		ptzPresetIcon.setOnClickListener(this);
		talkieIcon.setOnClickListener(this);
		nightModeIcon.setOnClickListener(this);
		fishEyeIcon.setOnClickListener(this);
		whiteLightIcon.setOnClickListener(this);
		fullScreenIcon.setOnClickListener(this);
		videoRecordIcon.setOnClickListener(this);
		infoIcon.setOnClickListener(this);
		tipsIcon.setOnClickListener(this);
		hidePtzPresetLayout.setOnClickListener(this);
		hideLullabyLayout.setOnClickListener(this);
		hideSpeakerLayout.setOnClickListener(this);
		hideBrightessLayout.setOnClickListener(this);
		hideCommonLayout.setOnClickListener(this);
		registerIcon.setOnClickListener(this);
		firstButton.setOnClickListener(this);
		ptzUpButton.setOnClickListener(this);
		actionButton.setOnClickListener(this);
		fourthButton.setOnClickListener(this);
		fifthButton.setOnClickListener(this);
		ptzRightButton.setOnClickListener(this);
		brightnessButton.setOnClickListener(this);
		fullscreenButton.setOnClickListener(this);
		ptzDownRightButton.setOnClickListener(this);
		// Each newly created view starts with talk, sound, panel, recording and firmware-upgrade
		// state cleared, whatever a previous view left behind.
		viewsReady = true;
		controlsShown = true;
		talkStarted = false;
		exitAllowed = false;
		soundStarted = false;
		panelOpened = false;
		recordStarted = false;
		firmwareUpgradePending = false;
		// Button binding and data setup need deviceInfo. When it arrives later, setDeviceInfo runs
		// the same three steps.
		if (deviceInfo != null) {
			bindButtons();
			initData();
			updateViews();
		}
		// The string "notification" is the value of Context.NOTIFICATION_SERVICE.
		notificationManager = (NotificationManager) getActivity().getSystemService("notification");
		return view;
	}

	/**
	 * Set the camera used by the fragment
	 *
	 * @param deviceInfo the device information and state
	 */
	public void setDeviceInfo(AppState deviceInfo) {
		this.deviceInfo = deviceInfo;
		if (this.deviceInfo != null) {
			// The device is stored under the same key that onCreateView uses. Unlike onCreateView,
			// this path also rebuilds the action bar configuration.
			setData("id_camera_data", this.deviceInfo);
			bindButtons();
			initData();
			updateViews();
			applyBarConfig(createBarConfig());
		}
	}

	protected static class CountdownHandler extends Handler {
		private final WeakReference<CamLiveviewFragment> activityRef;

		public CountdownHandler(CamLiveviewFragment activity) {
			activityRef = new WeakReference<CamLiveviewFragment>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				// The fragment is held weakly, so pending messages do not keep it alive. Once it
				// has been collected, messages are ignored.
				final CamLiveviewFragment activity = activityRef.get();
				if (activity != null) {
					// msg.what is used as an index into CountdownAction.values(), so 0 hides the
					// countdown and 1 shows it. Reordering the enum constants changes what senders
					// get. An out-of-range value throws, and the exception is caught and logged
					// below.
					CountdownAction action = CountdownAction.values()[msg.what];
					if (action == CountdownAction.SHOW_COUNTDOWN) {
						activity.startCountdown();
					} else if (action == CountdownAction.HIDE_COUNTDOWN) {
						activity.countdownLayout.setVisibility(View.INVISIBLE);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Logger.error(LOG_TAG, "mCountDownHandler", "Exception: "
						+ ex.getMessage());
			}
			// This is reached whether or not the action threw, because the exception is swallowed
			// above.
			super.handleMessage(msg);
		}
	}

	protected enum CountdownAction {
		HIDE_COUNTDOWN,
		SHOW_COUNTDOWN
	}

	private class WaitTimeoutListener implements WaitView.TimeoutListener {
		@Override
		public void onTimeout() {
			// This message goes to the field named countdownHandler, which holds a MessageHandler,
			// not the CountdownHandler. It carries what = 0 with MessageType.WaitView_Timeout as
			// obj.
			countdownHandler
					.sendMessage(countdownHandler.obtainMessage(0,
							MessageType.WaitView_Timeout));
		}

	}

	/**
	 * All four handlers are final, so every constructor has to assign each of them. Both
	 * constructors below create them in the same way.
	 */
	protected final MessageHandler countdownHandler;
	protected final ActionHandler messageHandler;
	protected final CountdownHandler actionHandler;
	protected final ConnectionHandler connectHandler;

	protected AppState deviceInfo;

	public CamLiveviewFragment() {
		countdownHandler = new MessageHandler(this);
		messageHandler = new ActionHandler(this);
		actionHandler = new CountdownHandler(this);
		connectHandler = new ConnectionHandler(this);
	}

	/**
	 * This only stores the device. The views are bound later in onCreateView, which performs the
	 * same bind, init and update steps once deviceInfo is set.
	 */
	public CamLiveviewFragment(AppState deviceInfo) {
		countdownHandler = new MessageHandler(this);
		messageHandler = new ActionHandler(this);
		actionHandler = new CountdownHandler(this);
		connectHandler = new ConnectionHandler(this);

		this.deviceInfo = deviceInfo;
	}
}
