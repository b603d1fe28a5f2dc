/*
 * Runs the live view of one camera or NVR channel: it connects directly, through a tunnel or
 * through the NVR manager, starts playback in camPlayer, then reads the device's features and
 * keeps the toolbar in step with them. For a camera the path is onCreateView or setDeviceInfo,
 * bindButtons, initData, updateViews, connectCamera, handleConnectionReady, checkPrivacyMode,
 * startLiveView and finally the player callback onFrameReady, which sends the feature queries.
 * Device answers are posted as messages to handler classes that hold weak references and update
 * the views. One-shot flags coordinate stream stops, isPaused marks a running recording, and
 * breakRecord converts that recording to MP4 on a worker thread.
 */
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
import com.drarano.framework.nusp.model.CameraModels.ModelInfo;
import com.drarano.framework.nusp.NvrListener;
import com.drarano.framework.core.tunnel.CameraSettings;
import com.drarano.framework.core.tunnel.TunnelEventListener;
import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.CallbackFragment;
import com.drarano.framework.ui.dialog.CustomDialog;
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
import com.drarano.mydlink.model.ViewState;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import android.content.Context;
import android.text.TextUtils;
import com.drarano.audio.info.MediaInfo;
import com.drarano.framework.dcp.DcpController;
import com.drarano.framework.dcp.DcpDevice;
import com.drarano.framework.nusp.model.CameraModels.DeviceKind;
import com.drarano.framework.ui.dialog.LoadingDialogs;
import com.drarano.connection.ApiFactory;
import com.drarano.live.player.PlayerCache;
import com.drarano.mydlink.config.BaseConfig;
import com.drarano.mydlink.TunnelWorker.ConnectionType;
import com.drarano.mydlink.TunnelWorker.TunnelState;
import com.drarano.framework.nusp.CameraInfo;
import com.drarano.mydlink.model.ViewManager;
import com.drarano.mydlink.nvr.cache.CamInfoConverter;
import com.drarano.mydlink.nvr.cache.NvrCameraManager;
import com.drarano.mydlink.tunnel2.TunnelManager;
import com.drarano.mydlink.lite20.FeatureFlags;
import com.drarano.mydlink.login.StatusMessages.StatusMessage;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Looper;
import com.drarano.framework.camera.AudioController.IntCallback;
import com.drarano.framework.camera.AudioController.MapCallback;
import com.drarano.framework.camera.SystemToolsController.ConfigCallback;
import com.drarano.framework.nusp.model.CameraVendor;
import com.drarano.framework.nusp.model.CameraModels.Resolution;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.framework.ui.dialog.DialogCallback;
import com.drarano.framework.util.analytics.AnalyticsTracker;
import com.drarano.framework.wifi.WifiUtils;
import com.drarano.media.ui.PlayerOptions.ImageFormat;
import java.util.Date;
import java.util.Map;
import android.widget.AdapterView;
import com.drarano.framework.camera.BabyCamStatusController;
import com.drarano.framework.camera.NightModeController;
import com.drarano.framework.camera.PtzController;
import com.drarano.framework.camera.TempDetectionController;
import com.drarano.framework.camera.ViewModeController;
import com.drarano.framework.camera.WhiteLightController;
import com.drarano.mydlink.fragment.view.PtzPresetAdapter;
import java.util.ArrayList;
import android.content.res.Resources;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;
import com.drarano.framework.util.storage.StorageInfo;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CompoundButton;
import com.drarano.audio.stream.TalkDefs.ErrorCode;
import com.drarano.audio.stream.TalkDefs.TalkListener;
import com.drarano.audio.stream.TalkDefs.TalkState;
import com.drarano.framework.nusp.model.CameraModels;
import com.drarano.framework.ui.DataManager;
import com.drarano.framework.ui.dialog.CustomDialog.ViewEventListener;
import com.drarano.framework.ui.dialog.LoadingDialogs.TimeoutListener;
import com.drarano.framework.ui.dialog.LoadingDialogs;
import com.drarano.mydlink.common.WaitViewHelper;
import android.net.Uri;
import com.drarano.mydlink.TunnelWorker;
import com.drarano.mydlink.playback.PlaybackMainLandFragment;
import android.os.Build;
import com.drarano.Decoder.Video.DecoderFactory;
import com.drarano.connection.ApiFactory.ApiClientFactory;
import com.drarano.framework.nusp.model.ProfileInfo;
import com.drarano.media.ui.PlayerOptions;
import com.drarano.mydlink.recordLib.AudioEncoder;
import com.drarano.mydlink.recordLib.Mp4Combiner;
import java.io.File;
import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.BitmapFactory;
import com.drarano.mydlink.login.StatusMessages;

/*
 * Live view screen of a camera.
 */
public class CamLiveviewFragment extends BaseFragment implements View.OnClickListener, TalkDefs.TalkListener,
		TunnelEventListener, MydlinkCamPlayer.PlayerCallback {
	/** log tag */
	private static String LOG_TAG = "CamLiveview";
	/** idle timeout */
	protected static long idleTimeout = 5 * 60 * 1000;
	protected ImageButton btnZoomIn;
	protected ImageButton btnZoomOut;
	protected ImageButton btnPlay;
	protected ImageButton btnSnapshot;
	protected ImageButton btnNightModeAuto;

	protected ImageButton firstToolButton, secondToolButton, thirdToolButton, fourthToolButton, fifthToolButton,
			sixthToolButton, seventhToolButton, eighthToolButton, ninthToolButton;

	protected Button ptzUpLeftButton, ptzUpButton;
	protected Button ptzUpRightButton;
	protected Button ptzLeftButton;
	protected Button ptzHomeButton;
	protected Button ptzRightButton;
	protected Button ptzDownLeftButton;
	protected Button ptzDownButton;
	protected Button ptzDownRightButton;
	/**
	 * Toolbar icons bound in onCreateView, each with this fragment as click listener; onClick
	 * dispatches on their view ids. setToolbarEnabled dims and disables fourteen of these fifteen
	 * together and leaves tipsIcon alone.
	 */
	protected ImageView soundIcon, speakerIcon, snapshotIcon, resolutionIcon, lullabyIcon, ptzModeIcon,
			ptzPresetIcon, talkieIcon, nightModeIcon, fishEyeIcon, whiteLightIcon, brightnessIcon, infoIcon,
			fullScreenIcon, tipsIcon;
	protected TextView timeoutText;
	protected ImageView registerIcon;
	/** video view */
	protected MediaView mediaView;
	/**
	 * Player view from the layout. It owns the video surface, reports frames, taps, errors and
	 * stops back through PlayerCallback, and its surface's isPlaying() is what isVideoReady tests.
	 */
	protected MydlinkCamPlayer camPlayer;
	/**
	 * Per-device stream controller, looked up in or stored into PlayerCache by MAC address in
	 * handleConnectionReady. stopAll and releaseSession drop it, which makes restartLiveView
	 * reconnect from the start instead of only restarting playback.
	 */
	protected PlayerController playerController;

	/**
	 * The 180-second recording timer started by startRecord; each tick shows the elapsed time and
	 * its finish stops the recording.
	 */
	protected CountDownTimer hideCountDownTimer;

	/**
	 * Command client for the device, shared through ApiFactory under the camera's MAC address, so
	 * a later visit to the same camera reuses it with fresh settings.
	 */
	protected CommandFacade commandFacade;

	/**
	 * Tunnel source: for a camera it comes from deviceInfo.getPlayer(), for other kinds from the
	 * TunnelManager singleton. When it is null, connectCamera does nothing for a remote camera and
	 * the wait view eventually times out.
	 */
	protected CameraSettings tunnelManager;

	/**
	 * Fades the recording title between full and 0.3 alpha while recording; every stop path
	 * cancels and clears it.
	 */
	protected ObjectAnimator blinkAnimator;
	/** audio player */
	protected AudioController audioPlayer;

	/**
	 * Sub-layouts of the common panel (panelFlipper child 3). In the tablet layout or in
	 * landscape, onClick shows one of them and hides its siblings.
	 */
	protected LinearLayout whiteLightLayout, fishEyeLayout;
	/**
	 * These four LayoutParams are captured from the live views in updateViews together with their
	 * base sizes, then edited in place by switchToLandscape and put back by switchToPortrait.
	 */
	protected FrameLayout.LayoutParams topFlipperParams;
	protected FrameLayout.LayoutParams controlBarParams;

	protected RelativeLayout.LayoutParams arrowLayoutParams;
	protected RelativeLayout.LayoutParams scrollParams;
	/**
	 * NVR event listener built in initData; the same instance is handed to NvrCameraManager,
	 * TunnelManager and the reconnect call in NvrCallback.
	 */
	protected NvrListener cameraSession;

	/**
	 * Recording overlay inside camPlayer with a blinking title and the elapsed time; its gravity
	 * is moved for landscape and tablet use.
	 */
	protected LinearLayout videoRecLayout;
	protected TextView videoRecTitle;
	protected TextView videoRecTime;
	protected ImageView videoRecordIcon;
	/**
	 * Overlay shown by setMicEnabled(true) when the camera reports privacy mode on.
	 */
	protected LinearLayout privacyModeLayout;

	/**
	 * Fetched in onCreateView and used to post the notification that a recording was converted.
	 */
	private NotificationManager notificationManager;
	protected RelativeLayout camLayout;
	protected HorizontalScrollView toolbarScroll;
	/**
	 * Top panel flipper. As used here, child 1 is the PTZ preset list, 2 lullaby, 3 the common
	 * settings panel, 4 speaker and 5 brightness; hidePanels returns it to child 0. Its visibility
	 * also stands for the controls being shown: onClick ignores every click while it is GONE.
	 */
	protected ViewFlipper panelFlipper;

	/**
	 * Sub toolbar flipper for portrait use outside the tablet layout. Children 1 to 5 hold the
	 * resolution, night mode, fisheye, white light and PTZ mode choices, 0 is the resting child,
	 * and 6 is shown for an unregistered local device.
	 */
	protected ViewFlipper subToolbarFlipper;
	/**
	 * Arrow-key PTZ pad shown in arrow mode; rotation adjusts its bottom margin.
	 */
	protected RelativeLayout ptzPanel;
	/**
	 * One-time hint shown the first time gesture PTZ is offered for a camera, hidden again 3 s
	 * later.
	 */
	protected LinearLayout tutorialLayout;

	/**
	 * countdownLayout shows the time left in a relayed session; its top margin is zeroed in
	 * landscape.
	 */
	protected LinearLayout countdownLayout, babyCamLayout;

	protected RelativeLayout tempDetectionLayout, soundDetectionLayout, motionDetectionLayout;

	/**
	 * Tap areas around the open panels; a tap on any of them closes the panel and restarts the
	 * auto-hide wait.
	 */
	protected LinearLayout hidePtzPresetLayout, hideLullabyLayout, hideCommonLayout, hideSpeakerLayout, hideBrightessLayout;

	protected ListView presetList;

	protected LinearLayout resolutionLayout, ptzModeLayout, nightModeLayout;

	/**
	 * Custom panels bound to the device when their icon is clicked; stopAll releases each of them.
	 */
	protected LullabyPanel lullabyPanel = null;
	protected SpeakerPanel speakerPanel = null;
	protected BrightessPanel brightnessPanel = null;
	/**
	 * NVR channel id, taken from the tunnel state when NvrCallback receives command 1000.
	 */
	protected int channel = 0;

	/**
	 * Current device. initData sets it from deviceInfo, while connectNvr and onGestureSwitch
	 * replace it for NVR channels.
	 */
	protected ViewState camera;
	/**
	 * Snapshot and recording directory from deviceInfo.getSnapshotDir(), forced to end in '/' so
	 * file names are appended directly.
	 */
	protected String camUid;
	/**
	 * Protocol chosen in handleConnectionReady; panels are bound with it, and refreshBabyStatus
	 * sets it back after a temporary switch.
	 */
	protected ConnectionConfig.Protocol streamSession;
	/**
	 * Capability flags: model info for remote devices, the device's own options when it is local.
	 */
	protected ModelInfo camCapabilities;
	/**
	 * Cached device settings. A value of -1 in nightMode, viewMode, whiteLight or talkStatus means
	 * not yet read, and 10 marks a feature the device lacks, which shows the problem icon.
	 */
	protected CameraConfig cameraState;
	/**
	 * Preset list last read from the camera's PTZ info by loadPtzState or loadPresetList.
	 */
	protected List<ProfileEntry> deviceList;

	/** count down */
	protected long countdownMillis = 300000L;
	/**
	 * Relayed-session limit timer built by startCountdown; stop paths cancel it and set it to null
	 * so that the next start builds a fresh one.
	 */
	protected CountDownTimer countdownTimer;
	protected TextView countDownText;
	/**
	 * True once the countdown has entered its last minute; setControlsVisible reads it to decide
	 * whether the countdown stays visible.
	 */
	protected boolean countdownActive = false;

	/**
	 * Set by onCreateView and cleared by onStop; onResume reloads the session only while it is
	 * false.
	 */
	protected boolean viewsReady = false;
	protected boolean settingsReady = false;
	protected boolean talkStarted = false;
	/**
	 * Once true the screen is leaving: no reconnect prompt is offered, and onStreamStopped turns
	 * the stopped stream into STOP_LIVEVIEW, which pops the fragment.
	 */
	protected boolean exitAllowed = false;
	protected boolean soundStarted = false;
	protected boolean panelOpened = false;
	protected boolean recordStarted = false;
	/**
	 * Set when the user picks the firmware upgrade while video plays; onStreamStopped then
	 * finishes the screen and onDestroy forwards the upgrade event.
	 */
	protected boolean firmwareUpgradePending = false;
	protected boolean privacyModeOn = false;
	protected boolean nightModeActive = false;
	protected boolean babyCamDetect = false;
	/**
	 * True while full screen is on (toggleFullScreen); with it set, back leaves full screen
	 * instead of leaving the screen.
	 */
	protected boolean actionBarShown = false;
	/**
	 * Bar configuration from createBarConfig, applied again when leaving landscape or full screen;
	 * NVR paths overwrite its title.
	 */
	protected CallbackFragment.BarConfig actionBarInfo = null;

	/**
	 * Mirrors the last setControlsVisible call; onSingleTap toggles on it.
	 */
	protected boolean controlsShown = true;

	protected boolean networkConfigured = false;

	/**
	 * Camera layout bottom margin, saved when entering landscape or full screen and put back when
	 * leaving.
	 */
	protected int panelState = 0;
	/** base params */
	protected int baseHeight = 0;
	/**
	 * Base margins captured in updateViews; landscape values are computed from them and portrait
	 * restores them.
	 */
	protected int baseBottomMargin = 0;
	protected int baseTopMargin = 0;
	protected int baseScrollTopMargin = 0;
	protected int baseScrollBottomMargin = 0;
	/**
	 * Loading dialog managed by showWaitView; null means none is held.
	 */
	protected DialogCallback dialogManager;
	/**
	 * Holds whichever of the reconnect, confirm or no-internet dialogs is up; each of those checks
	 * it, so only one of them shows at a time.
	 */
	protected CustomDialog dialogA;
	/**
	 * Firmware upgrade prompt; the reconnect, confirm and no-internet dialogs close it first.
	 */
	protected CustomDialog dialogB;
	protected CustomDialog capacityDialog;
	protected CustomDialog dialogD;
	protected CustomDialog dialogE;
	/**
	 * Promotion dialog from showDownloadDialog; other dialogs, onResume and onDestroy close it if
	 * it is showing.
	 */
	protected CustomDialog alertDialog;
	protected String hostAddress;
	SimpleDateFormat df = new SimpleDateFormat(
			"MMM dd, yyyy HH:mm:ss", Locale.getDefault()
			);
	/**
	 * 1 uses numbered resolution icons, 2 uses the clear and smooth names for the two lower
	 * choices; read from the resolution_rule integer resource.
	 */
	private int resolutionMode = 1;
	/**
	 * The CAMDATA preferences: mute state, babycam detection, arrowmode and the per-camera
	 * tutorial flag.
	 */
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
	 * Audio format of the recording, copied from the player's audio header when recording starts
	 * and used for the WAV and AAC conversion.
	 */
	private int bitsPerSample = 16;
	private int channelCount = 1;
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

	protected Handler scrollHandler = new Handler();
	/** scrolls the toolbar to its end and back to show that it can be scrolled */
	protected Runnable scrollRunnable = new Runnable() {
		// Direction of the hint scroll; it persists between runs because the same Runnable
		// instance is posted again.
		boolean scrollingForward = true;

		@Override
		public void run() {
			// Scrollable width is content width minus viewport width, e.g. 1000 - 600 = 400 px.
			// With 0 or less nothing scrolls and the runnable is not posted again.
			int maxScroll = toolbarScroll.getChildAt(0).getMeasuredWidth() - toolbarScroll.getWidth();
			if (maxScroll > 0) {
				// Forward in 4 px steps every 10 ms and back in 8 px steps, so a 400 px range
				// takes about 1 s out and 0.5 s back.
				if (scrollingForward) {
					toolbarScroll.scrollBy(4, 0);
				} else {
					toolbarScroll.scrollBy(-8, 0);
				}
				// The exact comparison works because HorizontalScrollView clamps scrolling to its
				// range, so the last forward step lands on maxScroll even when it is not a
				// multiple of 4.
				if (toolbarScroll.getScrollX() == maxScroll) {
					scrollingForward = false;
				} else if (toolbarScroll.getScrollX() == 0) {
					scrollingForward = true;
					// Back at 0 the hint ends without posting again; the direction is already
					// reset for the next post from onFrameReady.
					return;
				}
				scrollHandler.postDelayed(this, 10L);
			}
		}
	};
	/**
	 * Auto-hide for the controls: scheduleAutoHide posts hideControlsRunnable 3 s ahead, and the
	 * sub-panel setters and setControlsVisible remove it.
	 */
	protected Handler hideControlsHandler = new Handler();
	protected Runnable hideControlsRunnable = new Runnable() {
		@Override
		public void run() {
			setControlsVisible(false);
		}
	};

	@Override
	protected int getLayoutId() {
		// The tablet layout is picked whenever deviceInfo reports isNightModeOn(); the same flag
		// selects the tablet paths in bindButtons, onClick and applyBarConfig.
		return deviceInfo != null && deviceInfo.isNightModeOn() ? R.layout.cam_liveview_tablet : R.layout.cam_liveview;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			                 Bundle savedInstanceState) {
		//save it
		this.setData("id_camera_data", deviceInfo);
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// The wait view stays up until onFrameReady or a handler message closes it; if it waits
		// too long, its timeout posts WaitView_Timeout.
		showWaitView(true, getString(R.string.progressLoadSettings));
		// Decides the resolution icon scheme used by bindButtons and applyResolution.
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
		ptzModeLayout = (LinearLayout)this.getContentView().findViewById(R.id.layoutPtzMode);
		nightModeLayout = (LinearLayout)this.getContentView().findViewById(R.id.layoutNightMode);
		whiteLightLayout = (LinearLayout)this.getContentView().findViewById(R.id.layoutWhiteLight);
		fishEyeLayout = (LinearLayout)this.getContentView().findViewById(R.id.layoutFishEye);
		soundIcon = (ImageView)this.getContentView().findViewById(R.id.imgSound);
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
		ptzUpLeftButton = (Button)this.getContentView().findViewById(R.id.btnPtzUpleft);
		ptzUpButton = (Button)this.getContentView().findViewById(R.id.btnPtzUp);
		ptzUpRightButton = (Button)this.getContentView().findViewById(R.id.btnPtzUpright);
		ptzLeftButton = (Button)this.getContentView().findViewById(R.id.btnPtzLeft);
		ptzHomeButton = (Button)this.getContentView().findViewById(R.id.btnPtzHome);
		ptzRightButton = (Button)this.getContentView().findViewById(R.id.btnPtzRight);
		ptzDownLeftButton = (Button)this.getContentView().findViewById(R.id.btnPtzDownleft);
		ptzDownButton = (Button)this.getContentView().findViewById(R.id.btnPtzDown);
		ptzDownRightButton = (Button)this.getContentView().findViewById(R.id.btnPtzDownright);
		// The MediaView survives view recreation; only the first onCreateView builds it.
		if (mediaView == null) {
			mediaView = new MediaView(getActivity());
			mediaView.setUseMatrix(true);
		}
		camPlayer = (MydlinkCamPlayer)this.getContentView().findViewById(R.id.mydlinkCamPlayer);
		// Bound for Live mode with PTZ gestures off; ActionHandler code 48 turns them on once PTZ
		// ranges are known.
		camPlayer.bindDevice(camera, mediaView, ViewManager.ViewMode.Live);
		camPlayer.setPtzViewEnable(false);
		camPlayer.setListener(this);
		camPlayer.setActive(true);
		// These overlays belong to camPlayer's own layout, so they are searched in it rather than
		// in the content view.
		babyCamLayout = (LinearLayout)camPlayer.findViewById(R.id.layoutBabycamStatus);
		tempDetectionLayout = (RelativeLayout)babyCamLayout.findViewById(R.id.layoutTempDetection);
		motionDetectionLayout = (RelativeLayout)babyCamLayout.findViewById(R.id.layoutMotionDetection);
		soundDetectionLayout = (RelativeLayout)babyCamLayout.findViewById(R.id.layoutSoundDetection);
		privacyModeLayout = (LinearLayout)camPlayer.findViewById(R.id.linear_privacy_mode);
		videoRecLayout = (LinearLayout)camPlayer.findViewById(R.id.view_video_rec_layout);
		videoRecTitle = (TextView)camPlayer.findViewById(R.id.view_video_rec_title);
		videoRecTime = (TextView)camPlayer.findViewById(R.id.view_video_rec_time);
		videoRecordIcon = (ImageView)this.getContentView().findViewById(R.id.imgVideoRecord);
		soundIcon.setOnClickListener(this);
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
		ptzUpLeftButton.setOnClickListener(this);
		ptzUpButton.setOnClickListener(this);
		ptzUpRightButton.setOnClickListener(this);
		ptzLeftButton.setOnClickListener(this);
		ptzHomeButton.setOnClickListener(this);
		ptzRightButton.setOnClickListener(this);
		ptzDownLeftButton.setOnClickListener(this);
		ptzDownButton.setOnClickListener(this);
		ptzDownRightButton.setOnClickListener(this);
		// Per-view flags are reset here because the same fragment object may build its view again
		// after onStop.
		viewsReady = true;
		controlsShown = true;
		talkStarted = false;
		exitAllowed = false;
		soundStarted = false;
		panelOpened = false;
		recordStarted = false;
		firmwareUpgradePending = false;
		// Without a device the buttons, data and views are set up later by setDeviceInfo.
		if (deviceInfo != null) {
			bindButtons();
			initData();
			updateViews();
		}
		// "notification" is the system service name for NotificationManager.
		notificationManager = (NotificationManager) getActivity().getSystemService("notification");
		return view;
	}

	/**
	 * Set the camera used by the fragment
	 *
	 * @param deviceInfo the device information and state
	 */
	public void setDeviceInfo(AppState deviceInfo) {
		// Setting a device repeats the device-dependent part of onCreateView and also installs the
		// action bar built by createBarConfig.
		this.deviceInfo = deviceInfo;
		if (this.deviceInfo != null) {
			setData("id_camera_data", this.deviceInfo);
			bindButtons();
			initData();
			updateViews();
			applyBarConfig(createBarConfig());
		}
	}

	/**
	 * Shows or hides the relayed-session countdown; senders put a CountdownAction ordinal into
	 * what.
	 */
	protected static class CountdownHandler extends Handler {
		/**
		 * A weak reference lets a queued message outlive the fragment without keeping it; a
		 * cleared reference makes the message do nothing.
		 */
		private final WeakReference<CamLiveviewFragment> activityRef;

		public CountdownHandler(CamLiveviewFragment activity) {
			activityRef = new WeakReference<CamLiveviewFragment>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				final CamLiveviewFragment activity = activityRef.get();
				if (activity != null) {
					// An unknown what indexes past values() and throws, which the catch below only
					// logs.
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
			super.handleMessage(msg);
		}
	}

	/**
	 * The order fixes the ordinals sent as what: HIDE_COUNTDOWN is 0 and SHOW_COUNTDOWN is 1.
	 */
	protected enum CountdownAction {
		HIDE_COUNTDOWN,
		SHOW_COUNTDOWN
	}

	/**
	 * Given to the loading dialog in showWaitView; when the wait exceeds
	 * WaitViewHelper.waitTimeoutMs, MessageHandler releases the session and offers a reconnect.
	 */
	private class WaitTimeoutListener implements LoadingDialogs.TimeoutListener {
		@Override
		public void onTimeout() {
			// This message goes to the MessageHandler, not the CountdownHandler. It carries
			// what = 0 with MessageType.WaitView_Timeout as obj.
			messageHandler
					.sendMessage(messageHandler.obtainMessage(0,
							MessageType.WaitView_Timeout));
		}

	}

	/**
	 * Built in the constructor, so they run on the looper of the thread that created the fragment;
	 * callbacks from network code reach the views only through them.
	 */
	protected final MessageHandler messageHandler;
	protected final ActionHandler actionHandler;
	protected final CountdownHandler countdownHandler;
	protected final ConnectionHandler connectHandler;

	protected AppState deviceInfo;

	/**
	 * Both constructors build the same four handlers; only the second also sets the device, which
	 * onCreateView then uses.
	 */
	public CamLiveviewFragment() {
		messageHandler = new MessageHandler(this);
		actionHandler = new ActionHandler(this);
		countdownHandler = new CountdownHandler(this);
		connectHandler = new ConnectionHandler(this);
	}

	public CamLiveviewFragment(AppState deviceInfo) {
		messageHandler = new MessageHandler(this);
		actionHandler = new ActionHandler(this);
		countdownHandler = new CountdownHandler(this);
		connectHandler = new ConnectionHandler(this);

		this.deviceInfo = deviceInfo;
	}
    /**
     * Chooser buttons bound by bindButtons, either from the content view or from the common
     * panel's sub-layouts.
     */
    protected ImageView modeIcon;
    protected ImageButton btnResolution240;
    protected ImageButton btnResolution480;
    protected ImageButton btnResolution720;
    protected ImageButton btnResolution1080;
    protected ImageButton btnPtzModeGesture;
    protected ImageButton btnPtzModeArrow;
    protected ImageButton btnNightModeOn;
    protected ImageButton btnNightModeOff;
    protected ImageButton btnWhiteLightAuto;
    protected ImageButton btnWhiteLightOn;
    protected ImageButton btnWhiteLightOff;
    protected ImageButton btnFisheye1o;
    protected ImageButton btnFisheye1r;
    protected ImageButton btnFisheye2p;
    protected ImageButton btnFisheye1o3r;
    protected ImageButton btnFisheye4r;



    /**
     * Port paired with hostAddress: the camera's HTTP port locally, the tunnel's port remotely.
     */
    protected int port = 0;
    /**
     * Starts from the ismute preference, is forced true for non-camera devices, and is handed to
     * the player controller.
     */
    protected boolean muted = false;
    /**
     * When true, bindButtons takes the chooser buttons from the common panel's sub-layouts even
     * outside the tablet layout.
     */
    protected boolean useSubLayouts = false;
    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss",
            Locale.getDefault());
    /**
     * Chosen in handleConnectionReady; onFrameReady sets the command client's auth type from it
     * and the player controller is built with it.
     */
    private boolean useHttps;

    protected void bindButtons() {
        // The lookups search whichever layout holds the buttons, so this runs after onCreateView
        // has found the sub-layouts, and again after rotation through refreshLayout.
        if (deviceInfo == null) return;

        // Outside the tablet layout the buttons sit in the sub toolbar and are found from the
        // content view; otherwise they are searched inside each common-panel sub-layout.
        if (!deviceInfo.isNightModeOn() && !useSubLayouts) {
            btnResolution240 = (ImageButton) getContentView().findViewById(R.id.btnResolution240);
            btnResolution480 = (ImageButton) getContentView().findViewById(R.id.btnResolution480);
            btnResolution720 = (ImageButton) getContentView().findViewById(R.id.btnResolution720);
            btnResolution1080 = (ImageButton) getContentView().findViewById(R.id.btnResolution1080);

            btnPtzModeGesture = (ImageButton) getContentView().findViewById(R.id.btnPtzmodeGesture);
            btnPtzModeArrow = (ImageButton) getContentView().findViewById(R.id.btnPtzmodeArrow);

            btnNightModeAuto = (ImageButton) getContentView().findViewById(R.id.btnNightmodeAuto);
            btnNightModeOn = (ImageButton) getContentView().findViewById(R.id.btnNightmodeOn);
            btnNightModeOff = (ImageButton) getContentView().findViewById(R.id.btnNightmodeOff);
            btnWhiteLightAuto = (ImageButton) getContentView().findViewById(R.id.btnWhitelightAuto);
            btnWhiteLightOn = (ImageButton) getContentView().findViewById(R.id.btnWhitelightOn);
            btnWhiteLightOff = (ImageButton) getContentView().findViewById(R.id.btnWhitelightOff);
            btnFisheye1o = (ImageButton) getContentView().findViewById(R.id.btnFisheye1o);
            btnFisheye1r = (ImageButton) getContentView().findViewById(R.id.btnFisheye1r);
            btnFisheye2p = (ImageButton) getContentView().findViewById(R.id.btnFisheye2p);
            btnFisheye1o3r = (ImageButton) getContentView().findViewById(R.id.btnFisheye1o3r);
            btnFisheye4r = (ImageButton) getContentView().findViewById(R.id.btnFisheye4r);
        } else {
            btnResolution240 = (ImageButton) resolutionLayout.findViewById(R.id.btnResolution240);
            btnResolution480 = (ImageButton) resolutionLayout.findViewById(R.id.btnResolution480);
            btnResolution720 = (ImageButton) resolutionLayout.findViewById(R.id.btnResolution720);
            btnResolution1080 = (ImageButton) resolutionLayout.findViewById(R.id.btnResolution1080);

            btnPtzModeGesture = (ImageButton) ptzModeLayout.findViewById(R.id.btnPtzmodeGesture);
            btnPtzModeArrow = (ImageButton) ptzModeLayout.findViewById(R.id.btnPtzmodeArrow);
            btnNightModeAuto = (ImageButton) nightModeLayout.findViewById(R.id.btnNightmodeAuto);
            btnNightModeOn = (ImageButton) nightModeLayout.findViewById(R.id.btnNightmodeOn);
            btnNightModeOff = (ImageButton) nightModeLayout.findViewById(R.id.btnNightmodeOff);
            btnWhiteLightAuto = (ImageButton) whiteLightLayout.findViewById(R.id.btnWhitelightAuto);
            btnWhiteLightOn = (ImageButton) whiteLightLayout.findViewById(R.id.btnWhitelightOn);
            btnWhiteLightOff = (ImageButton) whiteLightLayout.findViewById(R.id.btnWhitelightOff);
            btnFisheye1o = (ImageButton) fishEyeLayout.findViewById(R.id.btnFisheye1o);
            btnFisheye1r = (ImageButton) fishEyeLayout.findViewById(R.id.btnFisheye1r);
            btnFisheye2p = (ImageButton) fishEyeLayout.findViewById(R.id.btnFisheye2p);
            btnFisheye1o3r = (ImageButton) fishEyeLayout.findViewById(R.id.btnFisheye1o3r);
            btnFisheye4r = (ImageButton) fishEyeLayout.findViewById(R.id.btnFisheye4r);
        }

        btnResolution240.setOnClickListener(this);
        btnResolution480.setOnClickListener(this);
        btnResolution720.setOnClickListener(this);
        btnResolution1080.setOnClickListener(this);

        btnPtzModeGesture.setOnClickListener(this);
        btnPtzModeArrow.setOnClickListener(this);
        btnNightModeAuto.setOnClickListener(this);
        btnNightModeOn.setOnClickListener(this);
        btnNightModeOff.setOnClickListener(this);
        btnWhiteLightAuto.setOnClickListener(this);
        btnWhiteLightOn.setOnClickListener(this);
        btnWhiteLightOff.setOnClickListener(this);
        btnFisheye1o.setOnClickListener(this);
        btnFisheye1r.setOnClickListener(this);
        btnFisheye2p.setOnClickListener(this);
        btnFisheye1o3r.setOnClickListener(this);
        btnFisheye4r.setOnClickListener(this);

        // Mode 2 relabels the two lowest choices as clear and smooth, matching the icons
        // applyResolution picks.
        if(resolutionMode == 2){
            btnResolution240.setBackgroundResource(R.drawable.btn_resolution_sub_clear);
            btnResolution480.setBackgroundResource(R.drawable.btn_resolution_sub_smooth);
        }
    }

    protected void initData() {
        if (deviceInfo == null) return;
        // The saved two-way audio switch is kept only for models with both speaker and microphone;
        // for the rest it is rewritten as off.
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

        // ViewManager holds static view state shared with other screens, so live mode, the tablet
        // flag and the mute flag are published there.
        ViewManager.getInstance(getActivity()).setViewMode(ViewManager.ViewMode.Live);
        ViewManager.setNightModeOn(deviceInfo.isNightModeOn());

        camera = deviceInfo.getDevice();
        cameraState = deviceInfo.getConfig();

        // A camera uses its own tunnel source and registers as listener in connectCamera; other
        // kinds use the shared TunnelManager tunnel and register here.
        if (camera.getDeviceKind() == DeviceKind.CAMERA_DEVICE) {
            tunnelManager = deviceInfo.getPlayer();
        } else {
            tunnelManager = TunnelManager.getInstance().getTunnel();
            if (tunnelManager != null) tunnelManager.addListener(this);
        }

        camCapabilities = camera.modelInfo;
        // Local devices report their capabilities in options rather than modelInfo.
        if (camera.isLocal()) { camCapabilities = camera.options; }

        // audio
        prefs = getActivity().getSharedPreferences("CAMDATA", Context.MODE_PRIVATE);
        muted = prefs.getBoolean("ismute", false);
        // Only plain cameras honour the saved mute state; every other kind starts muted.
        if (camera.getDeviceKind() != DeviceKind.CAMERA_DEVICE) muted = true;
        ViewManager.setMuteFlag(muted);
        // babycam detection
        babyCamDetect = false;
        if (camera.options.babyCam) {
            // Key example: a MAC written 0A:0B:0C:0D:0E:0F gives babycamdetection0a0b0c0d0e0f;
            // detection defaults to on when nothing is stored.
            String deviceSuffix = camera.getMacAddress().replace(":", "").toLowerCase();
            babyCamDetect = prefs.getBoolean("babycamdetection"
                    + deviceSuffix, true);
        }
        camUid = deviceInfo.getSnapshotDir();
        // Ensures a trailing slash, e.g. /data/snap becomes /data/snap/, because snapshot,
        // recording and cleanup paths append names directly.
        if (camUid != null && camUid.length() > 0 && !camUid.substring(camUid.length() - 1).equals("/")) {
            camUid += "/";
        }

        Logger.info(LOG_TAG, "initData", "model: " + camera.getModelName());
        Logger.info(LOG_TAG, "initData", "type: " + camera.getVendor());
        Logger.info(LOG_TAG, "initData", "fwver: " + camera.getFirmwareVersion());
        Logger.info(LOG_TAG, "initData", "hwver: " + camera.getHardwareVersion());
        Logger.info(LOG_TAG, "initData", "agentver: " + camera.getAgentVersion());
        // The connection starts here; its result comes back through handleConnectionReady for
        // cameras or through NvrCallback for NVRs.
        if (camera.getDeviceKind() == DeviceKind.CAMERA_DEVICE) {
            connectCamera();
        } else if (camera.getDeviceKind() == DeviceKind.NVR_DEVICE) {
            cameraSession = new NvrCallback();
            NvrCameraManager.getInstance().setCallback(cameraSession);
            TunnelManager.getInstance().setCallback(cameraSession);
            connectNvr();
        }
        // Leftover temporary recording files are removed now, which relies on camUid having been
        // set above.
        clearRecordDir();
    }

    protected void updateViews() {
        // Icon visibility comes from capability flags, and later checks overwrite earlier ones for
        // the same icon, so order decides: ptzModeIcon ends visible only when arrowMode is set,
        // and with babycam detection the lullaby, brightness and speaker icons follow the babycam
        // flags.
        if (deviceInfo == null) return;

        if(deviceInfo.isNightModeOn()){
            fullScreenIcon.setVisibility(View.VISIBLE);
        } else {
            fullScreenIcon.setVisibility(View.GONE);
        }

        // Show icons of Liveview ===========================================
        if (camCapabilities.ptz) {
            ptzModeIcon.setVisibility(View.VISIBLE);

            if(camCapabilities.panTilt){
                lullabyIcon.setVisibility(View.VISIBLE);
            } else {
                lullabyIcon.setVisibility(View.GONE);
            }

            if (camCapabilities.autoTour) {
                speakerIcon.setVisibility(View.VISIBLE);
            } else {
                speakerIcon.setVisibility(View.GONE);
            }
        } else {
            lullabyIcon.setVisibility(View.GONE);
            speakerIcon.setVisibility(View.GONE);
            ptzModeIcon.setVisibility(View.GONE);
        }

        if (camCapabilities.arrowMode) {
            ptzModeIcon.setVisibility(View.VISIBLE);
            ptzPresetIcon.setVisibility(View.VISIBLE);
        } else {
            ptzModeIcon.setVisibility(View.GONE);
            ptzPresetIcon.setVisibility(View.GONE);
        }

        if (camCapabilities.panTilt || camCapabilities.gesture) {
            talkieIcon.setVisibility(View.VISIBLE);
        } else {
            talkieIcon.setVisibility(View.GONE);
        }

        if (camCapabilities.audio) {
            nightModeIcon.setVisibility(View.VISIBLE);
        } else {
            nightModeIcon.setVisibility(View.GONE);
        }

        if (camCapabilities.fisheye) {
            fishEyeIcon.setVisibility(View.VISIBLE);
        } else {
            fishEyeIcon.setVisibility(View.GONE);
        }

        if(camCapabilities.whiteLight) {
            whiteLightIcon.setVisibility(View.VISIBLE);
        } else {
            whiteLightIcon.setVisibility(View.GONE);
        }

        // Without profile support the resolution icon is dimmed and disabled; setToolbarEnabled
        // repeats this check every time it enables the toolbar.
        if (!camera.hasSupportProfiles()) {
            resolutionIcon.getBackground().setAlpha(102);  // 40%
            resolutionIcon.setEnabled(false);
        }

        // Reset status
        panelFlipper.setDisplayedChild(0);
        // Base sizes are read from the freshly inflated layout here; switchToLandscape and
        // switchToPortrait compute from these values.
        controlBarParams = (FrameLayout.LayoutParams) ptzPanel.getLayoutParams();
        baseBottomMargin = controlBarParams.bottomMargin;
        topFlipperParams = (FrameLayout.LayoutParams) panelFlipper.getLayoutParams();
        baseHeight = topFlipperParams.height;
        arrowLayoutParams = (RelativeLayout.LayoutParams) countdownLayout.getLayoutParams();
        baseTopMargin = arrowLayoutParams.topMargin;
        scrollParams = (RelativeLayout.LayoutParams) toolbarScroll.getLayoutParams();
        baseScrollTopMargin = scrollParams.topMargin;
        baseScrollBottomMargin = scrollParams.bottomMargin;
        subToolbarFlipper.setDisplayedChild(0);

        // For a local device the sub toolbar shows child 6 when the device is not registered,
        // unless it has no name and is primary; resetToolbar repeats this choice.
        if (camera.isLocal()) {
            DcpDevice dcpDevice = DcpController.getInstance(getActivity()).getDevice();
            if(dcpDevice != null){
                if (TextUtils.isEmpty(dcpDevice.getDeviceName()) && dcpDevice.isPrimary()) {
                    subToolbarFlipper.setDisplayedChild(0);
                } else {
                    subToolbarFlipper.setDisplayedChild(dcpDevice.isRegistered() ? 0 : 6);
                }
            }
        }

        if (babyCamDetect) {
            babyCamLayout.setVisibility(View.VISIBLE);
            if(camCapabilities.lullaby) {
                lullabyIcon.setVisibility(View.VISIBLE);
            } else {
                lullabyIcon.setVisibility(View.GONE);
            }
            if(camCapabilities.brightness) {
                brightnessIcon.setVisibility(View.VISIBLE);
            } else {
                brightnessIcon.setVisibility(View.GONE);
            }
            if(camCapabilities.speaker) {
                speakerIcon.setVisibility(View.VISIBLE);
            } else {
                speakerIcon.setVisibility(View.GONE);
            }
        } else {
            babyCamLayout.setVisibility(View.GONE);
        }

        // Overlays start hidden; onFrameReady and taps reveal them once video plays.
        ptzPanel.setVisibility(View.GONE);
        tutorialLayout.setVisibility(View.GONE);
        countdownLayout.setVisibility(View.INVISIBLE);

        resetToolbar();
        hidePanels();

        // Cameras show their cached settings at once; onFrameReady later asks the device for any
        // value still unknown.
        if (camera.getDeviceKind() == DeviceKind.CAMERA_DEVICE) {
            setFisheyeState(cameraState.viewMode);
            setNightModeState(cameraState.nightMode);
            setWhiteLightState(cameraState.whiteLight);
            applyResolution(camera.getResolution());

            if (camCapabilities.arrowMode) {
                updatePtzModeButtons(); // arrow or gesture mode
            }

            updateTalkIcon(camera.getStatus());

        } else if (camera.getDeviceKind() == DeviceKind.NVR_DEVICE) {
            // NVR channels hide the feature, sound and record icons listed below whatever their
            // capability flags say.
            if (camCapabilities.arrowMode) {
                prefs.edit().putBoolean("arrowmode", camCapabilities.arrowMode);
                ptzModeIcon.setVisibility(View.GONE);
                ptzPresetIcon.setVisibility(View.GONE);
            }
            ptzModeIcon.setVisibility(View.GONE);
            lullabyIcon.setVisibility(View.GONE);
            speakerIcon.setVisibility(View.GONE);
            talkieIcon.setVisibility(View.GONE);
            nightModeIcon.setVisibility(View.GONE);
            fishEyeIcon.setVisibility(View.GONE);
            whiteLightIcon.setVisibility(View.GONE);
            resolutionIcon.setVisibility(View.GONE);
            babyCamLayout.setVisibility(View.GONE);
            soundIcon.setVisibility(View.GONE);
            videoRecordIcon.setVisibility(View.GONE);
        }

        // Leaves the toolbar enabled and gesture PTZ off until the stream is playing.
        setToolbarEnabled(true); //enable bottom toolbar
        camPlayer.setPtzViewEnable(false);
    }

    protected void unregisterListeners() {
        // Tears down the shared TunnelManager connection and its callback; used on stop, on exit
        // and when an NVR restarts.
        TunnelManager.getInstance().disconnect();
        TunnelManager.getInstance().clearCallback();
    }

    protected void connectNvr() {
        // MSG_CONNECTING may flash the PTZ pad; the outcome arrives later as NvrCallback events.
        connectHandler.sendMessage(connectHandler.obtainMessage(0, StatusMessage.MSG_CONNECTING));
        CameraInfo nvrCamera = NvrCameraManager.getInstance().getCurrentCamera();
        // camera is replaced by a converted copy of the NVR's current channel, and its address and
        // port are kept for the countdown check.
        camera = CamInfoConverter.toCameraInfo(nvrCamera);
        hostAddress = nvrCamera.getIpAddress();
        port = nvrCamera.getPort();
        NvrCameraManager.getInstance().setCurrentCamera(nvrCamera);
        NvrCameraManager.getInstance().playCurrent();
    }

    protected void connectCamera() {
        // Three outcomes: a local camera is ready at once; an existing tunnel for this device
        // number is reused; otherwise a tunnel is started and onTunnelEvent finishes the job. With
        // no tunnel source nothing happens.
        Logger.debug(LOG_TAG, "doConnect", "start");
        if (camera.isLocal()) {
            handleConnectionReady();
            return;
        }

        if (tunnelManager != null) {
            Logger.debug(LOG_TAG, "doConnect", " GetLiveViewLog => create Tunnel " + dateFormat.format(System.currentTimeMillis()));
            // The listener is added before any lookup so a tunnel started below reports READY to
            // this fragment.
            tunnelManager.addListener(this);
            if (tunnelManager.getTunnel(camera.getMydlinkNo()) != null) {
                CameraSettings.TunnelInfo tunnelEntry = tunnelManager.getTunnel(camera.getMydlinkNo());
                if (tunnelEntry != null) {
                    Logger.info(LOG_TAG, "doConnect", "tunnel found!");
                    camera.setHost(tunnelEntry.getHost());
                    // Tunnel port slot 1 is the HTTP port; slot 2 is stored both as index and as
                    // HTTPS port.
                    camera.setPort(tunnelEntry.getPort(1));
                    camera.setIndex(tunnelEntry.getPort(2));
                    camera.setHttpsPort(tunnelEntry.getPort(2));
                    camera.setMydlinkNo(tunnelEntry.getId());
                    // Any mode other than LOCAL or REMOTE is treated as relay.
                    TunnelState tunnelState = tunnelEntry.getMode();
                    if (tunnelState == TunnelState.LOCAL) {
                        camera.setConnectionType(ConnectionType.TUNNEL_CONN_TYPE_LOCAL);
                    } else if (tunnelState == TunnelState.REMOTE) {
                        camera.setConnectionType(ConnectionType.TUNNEL_CONN_TYPE_REMOTE);
                    } else {
                        camera.setConnectionType(ConnectionType.TUNNEL_CONN_TYPE_RELAY);
                    }
                    handleConnectionReady();
                    return;
                }
            }
            Logger.info(LOG_TAG, "doConnect", "createTunnel");
            BaseConfig baseConfig = buildBaseConfig(camera);
            // The READY event for this device then arrives in onTunnelEvent, which calls
            // handleConnectionReady.
            tunnelManager.startTunnel(baseConfig, true);
        }
    }

    protected BaseConfig buildBaseConfig(ViewState camera) {
        // The host fills both the local and the remote address fields, and the device id goes in
        // as serial.
        BaseConfig baseConfig = new BaseConfig();
        baseConfig.setMacAddress(camera.getMacAddress());
        baseConfig.setMydlinkNo(camera.getMydlinkNo());
        baseConfig.setCameraName(camera.getName());
        baseConfig.setPassword(camera.getPassword());
        baseConfig.setLocalIp(camera.getHost());
        baseConfig.setIpAddress(camera.getHost());
        baseConfig.setSerial(camera.getDeviceId());
        baseConfig.setDescription(camera.getModelName());
        return baseConfig;
    }

    protected void handleConnectionReady() {
        // Builds the connection config, the audio controller, the shared command client and the
        // shared player controller for the chosen host, then hands over to checkPrivacyMode. It
        // runs once per connection, from connectCamera or from a READY tunnel event.
        Logger.debug(LOG_TAG, "handleConnectionReady", "start");

        hostAddress = "";
        port = 0;
        MediaInfo audioDevice = PlayerController.getAudioDevice(camera);
        ConnectionConfig config = new ConnectionConfig();
        useHttps = false;

        // Local devices talk HTTPS straight to the camera's own HTTP and HTTPS ports.
        if (camera.isLocal()) {
            useHttps = true;
            hostAddress = camera.getHost();
            port = camera.getHttpPort();

            config.host = camera.getHost();
            config.httpPort = camera.getHttpPort();
            config.httpsPort = camera.getHttpsPort();
            config.username = "admin";
            config.password = camera.getPassword();
            config.protocol = ConnectionConfig.Protocol.ONLY_HTTPS; // always HTTPS

            audioDevice.setUserName("admin");
            audioDevice.setPassword(camera.getPassword());
        } else {

            // bit 1 of the capability flags marks HTTPS support
            if (camera.getConnectionType() == ConnectionType.TUNNEL_CONN_TYPE_LOCAL || camera.getConnectionType() == ConnectionType.TUNNEL_CONN_TYPE_REMOTE
                    || camera.getConnectionType() == ConnectionType.TUNNEL_CONN_TYPE_RELAY) {
                // Example: flags 3 include bit value 2, so HTTPS is used; flags 1 do not, so plain
                // HTTP.
                if ((camera.getCapabilityFlags() & 2) != 0) {
                    useHttps = true;
                    Logger.info("tagsecurity", "", "getCap, mIsHttps=true");
                    // For relayed sessions the IsHttps preference, keyed by device id and
                    // defaulting to true, can turn HTTPS back off.
                    if (camera.getConnectionType() == ConnectionType.TUNNEL_CONN_TYPE_RELAY) {
                        String deviceID = String.valueOf(camera.getDeviceId());
                        if (deviceID != null && !deviceID.equals("")) {
                            try {
                                SharedPreferences camPreferences = getActivity()
                                        .getSharedPreferences("IsHttps", Context.MODE_PRIVATE);

                                useHttps = camPreferences.getBoolean(String.valueOf(camera.getDeviceId()), true);
                                if (!useHttps) {
                                    Logger.info("tagsecurity", "", "get prefs, mIsHttps=false");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            // Remote sessions reach the camera through the tunnel's endpoint, so host and port
            // come from the values stored by connectCamera or onTunnelEvent.
            hostAddress = camera.getHost();
            port = camera.getPort();
            config.host = camera.getHost();
            config.httpPort = port; // the tunnel's http port, not the camera's own
            config.httpsPort = camera.getHttpsPort();
            config.username = "admin";
            config.password = camera.getPassword();
            config.context = getActivity();
            config.query = String.valueOf(camera.getDeviceId());

            audioDevice.setUserName("admin");
            audioDevice.setPassword(camera.getPassword());

            if (useHttps) {
                config.protocol = ConnectionConfig.Protocol.ONLY_HTTPS;
            } else {
                config.protocol = ConnectionConfig.Protocol.ONLY_HTTP;
            }
        }

        // Kept so the panels and refreshBabyStatus use the same protocol as the stream.
        streamSession = config.protocol;

        // A new audio controller is built on every call and bound to the host and port chosen
        // above. The one of an earlier connection is stopped first.
        if (audioPlayer != null) {
            audioPlayer.stop();
        }
        audioPlayer = new AudioController(actionHandler, this);
        audioPlayer.setSource(audioDevice);
        audioPlayer.configure(hostAddress, port);

        // Clients are shared per MAC address; an existing one is updated with the new config
        // rather than replaced.
        commandFacade = ApiFactory.getInstance().get(camera.getMacAddress());
        if (commandFacade == null) {
            commandFacade = new CommandFacade(config, camera.getVendor());
            ApiFactory.getInstance().put(camera.getMacAddress(), commandFacade);
        } else {
            commandFacade.setDeviceConfig(config);
            commandFacade.setDeviceModel(camera.getVendor());
        }

        commandFacade.setPort(port);
        commandFacade.setCapabilities(camCapabilities);
        commandFacade.setDeviceOptions(camera.getPtzInfo());

        // Player controllers are cached per MAC too; only remote cameras receive the tunnel
        // source.
        playerController = PlayerCache.getInstance().get(camera.getMacAddress());
        if (playerController == null) {
            if (camera.isLocal()) {
                playerController = new PlayerController(getActivity(), camera, useHttps, null);
            } else {
                playerController = new PlayerController(getActivity(), camera, useHttps, tunnelManager);
            }
            PlayerCache.getInstance().put(camera.getMacAddress(), playerController);
        }

        // Settings are applied on every connection because a cached controller may still carry
        // those of an earlier session.
        playerController.setUseHttps(useHttps);
        playerController.setDevice(camera);
        playerController.setMuted(muted);
        playerController.setMediaView(camPlayer.getSurfaceView());

        camPlayer.setDevice(camera);
        camPlayer.setPlayerController(playerController);

        checkPrivacyMode();
    }
	protected LinearLayout optionLayout;
	protected LinearLayout extraOptionLayout;
	protected ImageView recordIcon;
	protected ImageView zoomIcon;
	protected ImageView presetIcon;
	protected ImageView temperatureIcon;
	protected ImageView lightIcon;
	protected ImageView settingsIcon;
	protected ImageButton zoomInButton;
	protected ImageButton zoomOutButton;
	protected Button retryButton;
	protected RelativeLayout rootLayout;
	protected LinearLayout controlLayout;
	protected LinearLayout toolbarLayout;
	protected LinearLayout subToolbarLayout;
	protected boolean skipFirmwareCheck = false;
	/**
	 * Set when the privacy query reports privacy on.
	 */
	protected boolean privacyModeFound = false;
	/**
	 * Set by changeResolution once a new resolution has been requested.
	 */
	protected boolean resolutionChanged = false;
	/**
	 * Relay flag saved by toggleSound; stopTalking restores playback from it.
	 */
	protected boolean savedMuteState = false;
	/**
	 * True between switchToLandscape and switchToPortrait; onClick then opens choosers in the
	 * common panel instead of the sub toolbar.
	 */
	protected boolean landscape = false;
	/**
	 * True while a video recording runs: startRecord sets it, stopRecord and breakRecord clear it.
	 * Menus, settings and several handlers are blocked or break the recording while it is set.
	 */
	protected boolean isPaused = false;
	/**
	 * Cleared by queryMicStatus when the camera reports its microphone off; onConfigurationChanged
	 * then dims the sound icon.
	 */
	private boolean microphoneEnabled;
	/**
	 * True when the privacy query reported privacy on; onConfigurationChanged shows the privacy
	 * overlay again from it.
	 */
	private boolean privacyModeEnabled;

	protected void checkPrivacyMode() {
		// Gate before playback: the promotion or firmware prompts return first and start live view
		// from their own buttons; otherwise privacy mode is asked, and a null answer, a missing
		// value or any value other than 1 or yes starts the stream.
		try {
			if (showGen2DialogIfNeeded()) {
				return;
			}
			if (needsFirmwareUpgrade()) {
				return;
			}
			// Cleared first so a device without privacy support leaves the flag false.
			setData("id_camera_privacy_mode", false);
			if (camPlayer != null
					&& !(this.camCapabilities == null || this.commandFacade == null)
					&& this.camCapabilities.hasPrivacyMode) {
				this.commandFacade
						.getPrivacyMode(new ConfigCallback() {

							@Override
							public void onConfig(Map<String, String> result) {
								if (result == null) {
									startLiveView();
								} else {
									String enable = result.get("enable");
									if (enable == null) {
										startLiveView();
										return;
									}
									enable = enable.toLowerCase();
									// Compared after lower-casing, so 1, yes and YES all mean
									// privacy on; then no stream starts and what=1 shows the
									// privacy overlay.
									if (enable.equals("1")
											|| enable.equals("yes")) {
										privacyModeFound = true;
										privacyModeEnabled = true;
										setData("id_camera_privacy_mode", true);
										actionHandler
												.sendMessage(actionHandler
														.obtainMessage(
																1,
																MessageType.PRIVACYMODE_STATUS));
										return;
									}
									// Any other value counts as off: what=0 hides the overlay and
									// playback starts.
									privacyModeEnabled = false;
									setData("id_camera_privacy_mode", false);
									actionHandler.sendMessage(actionHandler
											.obtainMessage(0,
													MessageType.PRIVACYMODE_STATUS));
									startLiveView();
								}
							}
						});
				return;
			}
			startLiveView();
		} catch (Exception ex2) {
			// An exception while issuing the gate still starts the stream.
			startLiveView();
			ex2.printStackTrace();
		}
	}

	void startLiveView() {
		if (camPlayer != null) {
			camPlayer.startLiveView();
		}
	}

	protected boolean needsFirmwareUpgrade() {
		// Returns true after posting the firmware prompt, which happens when firmware is out of
		// date, the check is not skipped and no earlier dismissal is stored for this MAC.
		boolean isValid = false;
		if (camera != null) {
			if (!camera.hasMac() && !this.deviceInfo.getDevice().isLocal()
					&& camera.getDeviceKind() == DeviceKind.NVR_DEVICE) {
			}
			if (!camera.isFirmwareUpToDate() && !skipFirmwareCheck
					&& !readFwDialogFlag(camera.getMacAddress())) {
				isValid = true;
				// Posted to the main looper so the dialog is shown from the main thread whatever
				// thread runs the gate.
				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						showFirmwareUpgradeDialog();
					}
				});
			}
		}
		return isValid;
	}

	private boolean readFwDialogFlag(String mac) {
		// Key format: the MAC without colons and lower-cased, e.g. 0A:0B:0C:0D:0E:0F is stored as
		// 0a0b0c0d0e0f in the FwDlg preferences.
		return getActivity()
				.getSharedPreferences("FwDlg", 0)
				.getBoolean(mac.replace(":", "").toLowerCase(), false);
	}

	private void writeFwDialogFlag(String mac) {
		// commit writes synchronously, so the dismissal is stored before live view resumes.
		getActivity().getSharedPreferences("FwDlg", 0).edit()
				.putBoolean(mac.replace(":", "").toLowerCase(), true).commit();
	}

	protected boolean showGen2DialogIfNeeded() {
		// Returns true only after posting the promotion dialog, which needs a LITE or PLUS
		// edition, Wi-Fi, a tunnelled connection, a model name containing 8000 or 8100, a hardware
		// version containing A, the published data value 1, and no stored dismissal for this MAC.
		if (this.deviceInfo == null
				|| (this.deviceInfo.getEdition() != AppState.Edition.LITE && this.deviceInfo
						.getEdition() != AppState.Edition.PLUS)) {
			return false;
		}
		// A promotion dialog still showing is closed first, even when the checks below fail.
		if (this.alertDialog != null && this.alertDialog.isShowing()) {
			this.alertDialog.dismiss();
		}
		if (WifiUtils.isWifiConnected(getActivity())) {
			String value = null;
			// The assignment inside the condition reads published only after every earlier test
			// has passed, and short-circuiting stops at the first failing test.
			if (this.camera == null
					|| (this.camera.getConnectionType() != ConnectionType.TUNNEL_CONN_TYPE_REMOTE
							&& this.camera.getConnectionType() != ConnectionType.TUNNEL_CONN_TYPE_RELAY && this.camera
							.getConnectionType() != ConnectionType.TUNNEL_CONN_TYPE_LOCAL)
					|| (!this.camera.getModelName().contains("8000") && !this.camera
							.getModelName().contains("8100"))
					|| this.camera.getHardwareVersion() == null
					|| !this.camera.getHardwareVersion().toUpperCase().contains("A")
					|| (value = (String) getDataManager()
							.getData("published")) == null || !value.equals("1")) {
				return false;
			}
			if (readGen2DialogFlag(this.camera.getMacAddress())) {
				return false;
			}
			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					showDownloadDialog();
				}
			});
			return true;
		}
		return false;
	}

	/**
	 * Same MAC key format as FwDlg, in the Gen2Dlg preferences.
	 */
	private boolean readGen2DialogFlag(String mac) {
		return getActivity()
				.getSharedPreferences("Gen2Dlg", 0)
				.getBoolean(mac.replace(":", "").toLowerCase(), false);
	}

	private void writeGen2DialogFlag(String mac) {
		try {
			getActivity().getSharedPreferences("Gen2Dlg", 0).edit()
					.putBoolean(mac.replace(":", "").toLowerCase(), true)
					.commit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Rotation is handled in place unless the edition is PLUS: the layout is rebuilt, playback
		// is nudged, and the recording, privacy and microphone states are put back on the new
		// controls.
		super.onConfigurationChanged(newConfig);
		if (this.deviceInfo != null && this.deviceInfo.getEdition() != AppState.Edition.PLUS) {
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				switchToLandscape();
			} else {
				switchToPortrait();
			}
			if (this.camera != null) {
				this.camPlayer.notifyPlaying();
			}
			// While recording the toolbar stays disabled and the recording overlay moves: gravity
			// 5 in landscape, 1 in portrait.
			if (this.isPaused) {
				setToolbarEnabled(false);
				FrameLayout.LayoutParams layoutParam = (FrameLayout.LayoutParams) this.videoRecLayout
						.getLayoutParams();
				if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					layoutParam.gravity = 5;
				} else {
					layoutParam.gravity = 1;
				}
				this.videoRecLayout.setLayoutParams(layoutParam);
			} else {
				setToolbarEnabled(true);
			}
			// setMicEnabled(true) redraws the privacy overlay and disables the toolbar again after
			// the steps above enabled it.
			if (this.privacyModeEnabled) {
				setMicEnabled(true);
			}
			if (!this.microphoneEnabled) {
				setSoundEnabled(false);
			}
		}
	}

	protected void switchToLandscape() {
		// Order matters: refreshLayout rebinds the buttons first, then the margins are edited on
		// the LayoutParams that updateViews saved.
		this.landscape = true;
		applyBarConfig(null);
		refreshLayout();
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.camLayout
				.getLayoutParams();
		// The current bottom margin is saved in panelState for switchToPortrait and zeroed so the
		// video fills the screen.
		this.panelState = layoutParams.bottomMargin;
		layoutParams.bottomMargin = 0;
		this.camLayout.setLayoutParams(layoutParams);
		// Example: a base panel height of 200 px and a 40 px difference give a 160 px panel, and
		// the PTZ pad's bottom margin drops by the same 40 px.
		int n = (int) getResources()
				.getDimension(R.dimen.liveview_panel_height_diff);
		this.topFlipperParams.height = this.baseHeight - n;
		this.panelFlipper.setLayoutParams(this.topFlipperParams);
		this.controlBarParams.bottomMargin = this.baseBottomMargin - n;
		this.ptzPanel.setLayoutParams(this.controlBarParams);
		this.arrowLayoutParams.topMargin = 0;
		this.countdownLayout.setLayoutParams(this.arrowLayoutParams);
		this.scrollParams.topMargin = 0;
		this.scrollParams.bottomMargin = 0;
		this.toolbarScroll.setLayoutParams(this.scrollParams);
		this.subToolbarFlipper.setVisibility(View.GONE);
	}

	protected void switchToPortrait() {
		// Every value saved by switchToLandscape or updateViews is put back; the NVR branch then
		// sets the title to the model name.
		this.landscape = false;
		applyBarConfig(this.actionBarInfo);
		refreshLayout();
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.camLayout
				.getLayoutParams();
		layoutParams.bottomMargin = this.panelState;
		this.camLayout.setLayoutParams(layoutParams);
		this.topFlipperParams.height = this.baseHeight;
		this.panelFlipper.setLayoutParams(this.topFlipperParams);
		this.controlBarParams.bottomMargin = this.baseBottomMargin;
		this.ptzPanel.setLayoutParams(this.controlBarParams);
		this.arrowLayoutParams.topMargin = this.baseTopMargin;
		this.countdownLayout.setLayoutParams(this.arrowLayoutParams);
		this.scrollParams.topMargin = this.baseScrollTopMargin;
		this.scrollParams.bottomMargin = this.baseScrollBottomMargin;
		this.toolbarScroll.setLayoutParams(this.scrollParams);
		this.subToolbarFlipper.setVisibility(View.VISIBLE);
		if (this.camera.getDeviceKind() == DeviceKind.NVR_DEVICE) {
			this.actionBarInfo.title = this.camera.getModelName();
			applyBarConfig(this.actionBarInfo);
		}
	}

	protected void refreshLayout() {
		// Ends with the controls shown: setControlsVisible(true) runs in landscape or full screen
		// and whenever they are hidden. Then buttons are rebound, since rotation may swap the
		// layout, and the cached camera states are redrawn.
		hidePanels();
		if (this.landscape || this.actionBarShown) {
			setControlsVisible(true);
		} else if (!this.controlsShown) {
			setControlsVisible(true);
		}
		bindButtons();
		if (this.camera.getDeviceKind() == DeviceKind.CAMERA_DEVICE) {
			applyResolution(this.camera.getResolution());
			setNightModeState(this.cameraState.nightMode);
			setFisheyeState(this.cameraState.viewMode);
			setWhiteLightState(this.cameraState.whiteLight);
			if (this.camCapabilities.hasPtz) {
				updatePtzModeButtons();
			}
		}
	}

	protected void toggleFullScreen() {
		// Entering full screen hides the host's master view and the bar; leaving restores both.
		// The bottom margin goes through panelState, the same slot rotation uses.
		this.actionBarShown = !this.actionBarShown;
		String actionName;
		if (this.actionBarShown) {
			this.fullScreenIcon
					.setBackgroundResource(R.drawable.btn_fullscreen_close);
			((DialogHost) getActivity()).handleMasterView("id_hide_masterview", null);
			applyBarConfig(null);
			refreshLayout();
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.camLayout
					.getLayoutParams();
			this.panelState = layoutParams.bottomMargin;
			layoutParams.bottomMargin = 0;
			this.camLayout.setLayoutParams(layoutParams);
			// Analytics label example: Enter_Full_Screen_Liveview,<model>,<hardware version>.
			actionName = "" + "Enter_Full_Screen_Liveview," + this.camera.getModelName()
					+ "," + this.camera.getHardwareVersion();
			AnalyticsTracker.getInstance(getActivity()).sendEvent(
					"Full_Screen_Liveview", "Enter_Full_Screen_Liveview",
					actionName, 1L);
		} else {
			this.fullScreenIcon
					.setBackgroundResource(R.drawable.btn_fullscreen_expand);
			((DialogHost) getActivity()).handleMasterView("id_show_masterview", null);
			applyBarConfig(this.actionBarInfo);
			refreshLayout();
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.camLayout
					.getLayoutParams();
			layoutParams.bottomMargin = this.panelState;
			this.camLayout.setLayoutParams(layoutParams);
			if (this.camera.getDeviceKind() == DeviceKind.NVR_DEVICE) {
				this.actionBarInfo.title = this.camera.getModelName();
				applyBarConfig(this.actionBarInfo);
			}
		}
		// A zoomed picture is notified again so the player redraws for the new size.
		if (this.camera.getZoomScale() > 1.0d) {
			this.camPlayer.notifyPlaying();
		}
	}

	protected void refreshPlayerState() {
		// The login flag toggles the info overlay; while it is set the PTZ pad and the panel
		// flipper are hidden.
		this.camPlayer.requestInfo();
		if (ViewManager.getLoginFlag()) {
			this.infoIcon.setSelected(true);
			this.ptzPanel.setVisibility(View.GONE);
			this.panelFlipper.setVisibility(View.GONE);
		} else {
			this.infoIcon.setSelected(false);
		}
	}

	protected void toggleLoginFlag() {
		ViewManager.setLoginFlag(!ViewManager.getLoginFlag());
		refreshPlayerState();
	}

	protected void takeSnapshot() {
		// File name pattern: <camUid><MAC without colons, or device
		// id>_<yyyy-MM-dd>_<HH-mm-ss>.jpg. The path is kept in ViewManager so the SNAPSHOT_SUCCESS
		// handler can scan and announce it.
		if (this.camPlayer != null) {
			Date date = new Date();
			String todayStr = new SimpleDateFormat("yyyy-MM-dd").format(date);
			String fileName = new SimpleDateFormat("HH-mm-ss").format(date);
			String filePath = null;
			if (this.camera.hasMac()) {
				filePath = this.camera.getMacAddress().replaceAll(":", "");
				filePath = this.camUid + filePath + "_" + todayStr + "_"
						+ fileName + ".jpg";
			} else {
				filePath = String.valueOf(this.camera.getDeviceId());
				filePath = this.camUid + filePath + "_" + todayStr + "_"
						+ fileName + ".jpg";
			}
			// A null bitmap is taken as failure and selects SNAPSHOT_FAIL.
			Bitmap image = this.camPlayer.captureFrame(filePath,
					ImageFormat.JPEG);
			ViewManager.getInstance(getActivity()).setDeviceId(filePath);
			if (image != null) {
				this.actionHandler.sendMessage(this.actionHandler
						.obtainMessage(0, MessageType.SNAPSHOT_SUCCESS));
			} else {
				this.actionHandler.sendMessage(this.actionHandler
						.obtainMessage(0, MessageType.SNAPSHOT_FAIL));
			}
		}
	}

	protected void queryMicStatus() {
		// The microphone is assumed on until the device answers 0 or no under the vendor's key:
		// AudioEnable for ALPHA, enable for the rest. A null answer or null vendor leaves it on.
		if (this.commandFacade != null) {
			final CameraVendor vendor = this.camera.getVendor();
			try {
				this.microphoneEnabled = true;
				this.commandFacade
						.getMicrophone(new MapCallback() {

							@Override
							public void onMap(Map<String, String> result) {
								if (result == null) {
									Logger.info(CamLiveviewFragment.LOG_TAG,
											"getMicrophone", "return null");
								} else if (vendor != null) {
									String key;
									if (vendor == CameraVendor.ALPHA) {
										key = "AudioEnable";
									} else {
										key = "enable";
									}
									String value = result.get(key);
									if (value == null) {
										return;
									}
									value = value.toLowerCase();
									if (value.equals("0")
											|| value.equals("no")) {
										CamLiveviewFragment.this.microphoneEnabled = false;
										CamLiveviewFragment.this.actionHandler
												.sendMessage(CamLiveviewFragment.this.actionHandler
														.obtainMessage(
																0,
																MessageType.MIC_STATUS));
									}
								}
							}
						});
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	protected void setSoundEnabled(boolean enable) {
		// Alpha 255 is fully opaque and 102 is the dimmed look used throughout, about 40%.
		int alpha = enable ? 255 : 102;
		this.soundIcon.getBackground().setAlpha(alpha);
		this.soundIcon.setEnabled(enable);
	}

	protected void setMicEnabled(final boolean enable) {
		// true means the camera is in privacy mode: a cancelable loading dialog closes, recording
		// and the toolbar are disabled and the privacy overlay shows; false hides the overlay and
		// enables the toolbar.
		int i = 255;
		if (enable) {
			if (this.dialogManager != null && this.dialogManager.isCancelable()) {
				this.dialogManager.onClose();
				this.dialogManager = null;
			}
			this.videoRecordIcon.getBackground().setAlpha(enable ? 102 : i);
			this.videoRecordIcon.setEnabled(!enable);
			setToolbarEnabled(!enable);
			this.privacyModeLayout.setVisibility(View.VISIBLE);
			return;
		}
		this.videoRecordIcon.getBackground().setAlpha(!enable ? 102 : i);
		this.videoRecordIcon.setEnabled(enable);
		setToolbarEnabled(enable);
		this.privacyModeLayout.setVisibility(View.GONE);
	}

	protected void updateSoundIcon() {
		// A true relay flag selects the *_off drawable; babycam models get their own pair.
		if (this.camCapabilities.isBabyCam) {
			this.soundIcon
					.setBackgroundResource(ViewManager.getRelayFlag() ? R.drawable.btn_sound_off_baby
							: R.drawable.btn_sound_on_baby);
		} else {
			this.soundIcon
					.setBackgroundResource(ViewManager.getRelayFlag() ? R.drawable.btn_sound_off
							: R.drawable.btn_sound_on);
		}
	}

	protected void toggleSound() {
		// The relay flag is the audio playback switch: flipping it turns playback on or off, and
		// its new value is saved for stopTalking.
		boolean enable = !ViewManager.getRelayFlag();
		ViewManager.setRelayFlag(enable);
		if (this.playerController != null) {
			this.playerController.setPlaybackEnabled(enable);
		}
		updateSoundIcon();
		this.savedMuteState = ViewManager.getRelayFlag();
	}

	protected void applySoundState(boolean enable) {
		// Unlike toggleSound, this leaves the icon and savedMuteState alone, so talk handling can
		// change playback for a while.
		ViewManager.setRelayFlag(enable);
		if (this.playerController != null) {
			this.playerController.setPlaybackEnabled(enable);
		}
	}

	protected void updateTalkIcon(int state) {
		// Status -1, 2 and 10 show the problem icon and 1 the normal one; other values keep the
		// current icon.
		switch (state) {
		case -1:
		case 2:
		case 10:
			this.talkieIcon
					.setBackgroundResource(R.drawable.btn_2wayvoice_problem);
			return;
		case 1:
			this.talkieIcon.setBackgroundResource(R.drawable.btn_2wayvoice);
			return;
		default:
			return;
		}
	}

	protected void handleTalkButton() {
		// The selection mirrors whether the audio controller is talking.
		if (this.audioPlayer.getState() == TalkDefs.TalkState.P2T_TALKING) {
			this.talkieIcon.setSelected(true);
		} else {
			this.talkieIcon.setSelected(false);
		}
		// Talk is offered when the camera has a speaker, two-way audio or current firmware. A
		// known talkStatus (not -1) is posted at once, otherwise it is fetched and cached; status
		// 1 also starts the audio controller if it is not running.
		if (this.camCapabilities.hasSpeaker || this.camCapabilities.hasTwoWayAudio
				|| this.camera.isFirmwareUpToDate()) {
			if (this.cameraState.talkStatus != -1) {
				this.actionHandler.sendMessage(this.actionHandler
						.obtainMessage(this.cameraState.talkStatus,
								MessageType.DGTALKIE));
				if (this.cameraState.talkStatus == 1 && !this.audioPlayer.isStarted()) {
					this.audioPlayer.start();
				}
				return;
			}
			this.commandFacade
					.getTwoWayAudioStatus(new IntCallback() {

						@Override
						public void onValue(int result) {
							CamLiveviewFragment.this.cameraState.talkStatus = result;
							if (result == 1
									&& !CamLiveviewFragment.this.audioPlayer
											.isStarted()) {
								CamLiveviewFragment.this.audioPlayer.start();
							}
							CamLiveviewFragment.this.actionHandler
									.sendMessage(CamLiveviewFragment.this.actionHandler
											.obtainMessage(result,
													MessageType.DGTALKIE));
						}
					});
			return;
		}
		// Without talk support the button shows the problem state.
		this.cameraState.talkStatus = 10;
		this.actionHandler.sendMessage(this.actionHandler.obtainMessage(10,
				MessageType.DGTALKIE));
	}

	protected void setTalkEnabled(boolean enable) {
		// Only status 1 (talk available) reacts; any other status ignores the button.
		switch (this.cameraState.talkStatus) {
		case 1:
			if (enable) {
				startTalking();
			} else {
				stopTalking();
			}
			break;
		default:
			break;
		}
	}

	protected void startTalking() {
		// A talk request goes out only from RUNNING or IDLE; in other states only talkStarted is
		// set.
		this.talkStarted = true;
		if (this.audioPlayer.getState() == TalkDefs.TalkState.P2T_RUNNING
				|| this.audioPlayer.getState() == TalkDefs.TalkState.P2T_IDLE) {
			this.audioPlayer.startTalk();
		}
		// Pending DISAPPEARPOPUP messages are dropped once talking starts.
		this.actionHandler.removeMessages(0, MessageType.DISAPPEARPOPUP);
	}

	protected void stopTalking() {
		// Playback goes back to the saved relay flag before the talk channel stops; onStop calls
		// this as well.
		this.talkStarted = false;
		applySoundState(this.savedMuteState);
		updateSoundIcon();
		if (this.audioPlayer != null) {
			this.audioPlayer.stopTalk();
		}
	}

	protected void updateResolutionButtons() {
		// All four buttons are hidden first, then each supported profile is shown; a missing list
		// shows only 240.
		this.btnResolution240.setVisibility(View.GONE);
		this.btnResolution480.setVisibility(View.GONE);
		this.btnResolution720.setVisibility(View.GONE);
		this.btnResolution1080.setVisibility(View.GONE);
		if (this.camera != null) {
			List<Resolution> res = this.camera.getSupportProfileList();
			if (res != null) {
				if (res.contains(Resolution.P240)) {
					this.btnResolution240.setVisibility(View.VISIBLE);
				}
				if (res.contains(Resolution.P480)) {
					this.btnResolution480.setVisibility(View.VISIBLE);
				}
				if (res.contains(Resolution.P720)) {
					this.btnResolution720.setVisibility(View.VISIBLE);
				}
				if (res.contains(Resolution.P1080)) {
					this.btnResolution1080.setVisibility(View.VISIBLE);
				}
			} else {
				this.btnResolution240.setVisibility(View.VISIBLE);
			}
		}
	}

	protected void applyResolution(Resolution resolution) {
		// An unknown resolution is shown as 240.
		if (resolution == null) {
			resolution = Resolution.P240;
		}
		switch (resolution) {
		case P240:
			this.btnResolution240.setSelected(true);
			this.btnResolution480.setSelected(false);
			this.btnResolution720.setSelected(false);
			this.btnResolution1080.setSelected(false);
			if (this.resolutionMode == 1) {
				this.resolutionIcon
						.setBackgroundResource(R.drawable.btn_resolution_240);
				return;
			} else {
				this.resolutionIcon
						.setBackgroundResource(R.drawable.btn_resolution_clear);
				return;
			}
		case P480:
			this.btnResolution240.setSelected(false);
			this.btnResolution480.setSelected(true);
			this.btnResolution720.setSelected(false);
			this.btnResolution1080.setSelected(false);
			if (this.resolutionMode == 1) {
				this.resolutionIcon
						.setBackgroundResource(R.drawable.btn_resolution_480);
				return;
			} else {
				this.resolutionIcon
						.setBackgroundResource(R.drawable.btn_resolution_smooth);
				return;
			}
		case P720:
			this.btnResolution240.setSelected(false);
			this.btnResolution480.setSelected(false);
			this.btnResolution720.setSelected(true);
			this.btnResolution1080.setSelected(false);
			this.resolutionIcon
					.setBackgroundResource(R.drawable.btn_resolution_720);
			return;
		case P1080:
			this.btnResolution240.setSelected(false);
			this.btnResolution480.setSelected(false);
			this.btnResolution720.setSelected(false);
			this.btnResolution1080.setSelected(true);
			this.resolutionIcon
					.setBackgroundResource(R.drawable.btn_resolution_1080);
			return;
		default:
			return;
		}
	}

	protected void changeResolution(final Resolution resolution) {
		// UI first, then the stream. If the resolution really changes, reconnectPending makes
		// onStreamStopped restart live view, and the toolbar stays disabled until the new stream's
		// onFrameReady enables it. An unchanged or unknown original resolution just re-enables the
		// controls.
		applyResolution(resolution);
		setToolbarEnabled(false);
		setCodecButtonEnabled(false);
		hidePanels();
		scheduleAutoHide();
		final Resolution originResolution = this.camera.getResolution();
		if (originResolution != null && originResolution != resolution) {
			this.camera.setResolution(resolution);
			this.reconnectPending = true; // read by onStreamStopped, which restarts live view on the new resolution
			if (this.camPlayer != null) {
				this.camPlayer.stopAndNotify(false);
			}
			this.resolutionChanged = true;
			refreshPlayerState();
		} else {
			setToolbarEnabled(true);
			setCodecButtonEnabled(true);
		}
	}

	protected void updatePtzModeButtons() {
		// Both modes enable the preset icon; only the selected button and the mode icon differ.
		if (this.prefs.getBoolean("arrowmode", false)) {
			this.btnPtzModeGesture.setSelected(false);
			this.btnPtzModeArrow.setSelected(true);
			this.ptzModeIcon.setBackgroundResource(R.drawable.btn_ptzmode_arrow);
			setPtzPresetEnabled(true);
			return;
		}
		this.btnPtzModeGesture.setSelected(true);
		this.btnPtzModeArrow.setSelected(false);
		this.ptzModeIcon.setBackgroundResource(R.drawable.btn_ptzmode_gesture);
		setPtzPresetEnabled(true);
	}

  // panel hide/show


  // each PTZ query sets its "loaded" flag when it answers; the results are kept beside them
  private boolean positionResult;
  private boolean spanLoaded;
  private boolean presetLoaded;
  private boolean positionLoaded;
  private boolean spanResult;
  /**
   * Set by the two view-mode queries in requestViewMode; whichever answer finds both flags set
   * posts VIEWMODE.
   */
  private boolean mountTypeLoaded;
  private boolean viewModeLoaded;



  /**
   * to load the ptz status for the current liveview
   * 
   */
  protected void loadPtzState() {
    // Three parts run independently: position, presets and pan/tilt span. Values already cached
    // (not -1) count as loaded at once; the rest are queried, and each answer calls
    // notifyIfAllReady, so code 48 follows only after all three.
    deviceList = camera.getPtzInfo().getPresetList();

    // 1. to check if is ptz mode or not
    if (camCapabilities.supportsPtz == true || camera.isDemoMode()) {
      // 2. get current position for pan and tilt

      if (camera.getPtzInfo().getPanPosition() != -1 && camera.getPtzInfo().getTiltPosition() != -1) {
        positionLoaded = true;
        positionResult = true;
        notifyIfAllReady();
      } else {
        commandFacade.getPtzPosition(new PtzController.PositionCallback() {

          @Override
          public void onPositionResult(boolean isNewPosition) {
            positionLoaded = true;
            positionResult = isNewPosition;
            notifyIfAllReady();
          }
        });
      }

      // 3. get preset position
      if (!cameraState.hasPresetList) {
        commandFacade.getPresetList(new PtzController.PresetListCallback() {

          @Override
          public void onPresetListResult(boolean haveNewPresetList) {
            presetLoaded = true;
            cameraState.hasPresetList = haveNewPresetList;
            // Code 16 makes the main thread call addHomePreset, which may add the center preset.
            actionHandler.sendMessage(actionHandler.obtainMessage(
                16, MessageType.PTZ_ACTION));

            notifyIfAllReady();
          }
        });
      } else {
        presetLoaded = true;
        actionHandler.sendMessage(actionHandler.obtainMessage(16,
            MessageType.PTZ_ACTION));
        notifyIfAllReady();
      }

      // 4. get current position for span and tilt
      if (camera.getPtzInfo().getPanMin() != -1 && camera.getPtzInfo().getPanMax() != -1
          && camera.getPtzInfo().getTiltMin() != -1
          && camera.getPtzInfo().getTiltMax() != -1) {
        spanLoaded = true;
        spanResult = true;
        notifyIfAllReady();
      } else {
        commandFacade.getPtzSpan(new PtzController.SpanCallback() {

          @Override
          public void onSpanResult(boolean isNewPosition) {
            spanLoaded = true;
            spanResult = isNewPosition;
            notifyIfAllReady();
          }
        });
      }
    } else {
      // Code 80 reports no PTZ, so the preset icon may switch to its problem look.
      actionHandler
          .sendMessage(actionHandler.obtainMessage(80, MessageType.PTZ_ACTION));
    }

  }


  protected void addHomePreset() {
    // The center preset is found by its localised name; when none matches, the device's home
    // position is fetched and appended under that name, and the readiness check runs again with
    // the longer list.
    try {
      final String centerName = getString(R.string.ptz_preset_center);
      boolean addHome = false;
      if (camera.getPtzInfo().getPresetList().size() == 0) {
        addHome = true;
      } else {
        boolean isHome = false;
        for (ProfileEntry preset : camera.getPtzInfo().getPresetList()) {
          String name = preset.getName();
          // get the preset center, as home position.
          if (centerName.equals(name)) {
            isHome = true;
          }
        }
        if (!isHome)
          addHome = true;
      }

      if (addHome) {
        commandFacade.getHomePosition(new PtzController.HomePositionCallback() {
          @Override
          public void onHomePosition(int panPosition, int tiltPosition) {
            ProfileEntry preset = new ProfileEntry();
            preset.setName(centerName);
            preset.setPanPosition(panPosition);
            preset.setTiltPosition(tiltPosition);
            camera.getPtzInfo().getPresetList().add(preset);
            notifyIfAllReady();
          }

        });
      }
    } catch (Exception e) {
      e.printStackTrace();
      Logger.error(LOG_TAG, "getPtzHome", "Exception: " + e.getMessage());
    }
  }

  protected void notifyIfAllReady() {
    // All three loaded flags and both results must be true; a false position or span answer keeps
    // PTZ gestures disabled.
    if (spanLoaded && presetLoaded && positionLoaded && spanResult && positionResult) {
      actionHandler.sendMessage(actionHandler.obtainMessage(48,
          MessageType.PTZ_ACTION));
    }
  }

  protected void loadPresetList() {
    // Nothing is built when there are no presets, so the panel keeps any earlier adapter.
    deviceList = camera.getPtzInfo().getPresetList();
    if (deviceList == null || deviceList.size() == 0)
      return;
    // The adapter gets a copy, so click positions stay tied to the list as it was built even if
    // the device list grows later.
    final List<ProfileEntry> items = new ArrayList<ProfileEntry>();
    items.addAll(deviceList);
    final PtzPresetAdapter adapter = new PtzPresetAdapter(getActivity(), items);
    presetList.setAdapter(adapter);

    adapter.notifyDataSetChanged();

    presetList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    presetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(final AdapterView<?> adapterView, final View view, final int index,
          final long arg3) {
        adapter.clearSelection();
        adapter.setSelectedPosition(index);

        presetList.setItemChecked(index, true);

        int panPosition = items.get(index).getPanPosition();
        int tiltPosition = items.get(index).getTiltPosition();

        // Code 64 shows the PTZ overlay with a marker at the preset's pan and tilt, carried in
        // arg1 and arg2.
        actionHandler.sendMessage(actionHandler.obtainMessage(64,
            panPosition, tiltPosition, MessageType.PTZ_ACTION));
        commandFacade.moveToPreset(panPosition, tiltPosition, new PtzController.ActionCallback() {
          @Override
          public void onActionResult(boolean isSuccess) {
            // After a successful move, code 32 resets the PTZ view 20 ms later.
            if (isSuccess) {
              actionHandler.sendMessageDelayed(
                  actionHandler.obtainMessage(32,
                      MessageType.PTZ_ACTION), 20);
            }
            // Each answer cancels a pending hide and posts a new one 2 s ahead, so quick
            // successive choices keep the overlay up.
            actionHandler.removeMessages(65);
            actionHandler.sendMessageDelayed(
                actionHandler.obtainMessage(65,
                    MessageType.PTZ_ACTION), 2000);
          }
        });
      }
    });
  }

  protected void setPtzPanelVisible(boolean show) {
    if (show) {
      ptzPanel.setVisibility(View.VISIBLE);
    } else {
      ptzPanel.setVisibility(View.GONE);
    }
  }

  protected void hidePtzPanelDelayed() {
    // Posts on the calling thread's looper and cannot be cancelled; ConnectionHandler posts it
    // just before showing the pad.
    new Handler().postDelayed(new Runnable() {

      @Override
      public void run() {
        setPtzPanelVisible(false);
      }
    }, 3000);
  }

  protected void sendPtzAction(PtzController.PtzDirection direction) {
    // Each move restarts the auto-hide wait from zero.
    hideControlsHandler.removeCallbacks(hideControlsRunnable);
    scheduleAutoHide();

    if (camera != null) {
      // Analytics label example: ePTZ,<model>,<firmware>.
      String data = "ePTZ,";

      data += camera.getModelName() + ",";

      data += camera.getFirmwareVersion();
      AnalyticsTracker.getInstance(getActivity()).sendEvent("Liveview", "ePTZ", data, 1L);
    }

    if (camera.getDeviceKind() == DeviceKind.CAMERA_DEVICE) {
      commandFacade.movePtz(direction, new PtzController.ActionCallback() {
        @Override
        public void onActionResult(boolean isSuccess) {
          if (!isSuccess) {
            Logger.debug(LOG_TAG, "changePTZAction", "PTZ_ACTION_FAIL!!!");
          }
        }
      });
    } else if (camera.getDeviceKind() == DeviceKind.NVR_DEVICE) {
      // NVRs take the move as a named action; a direction without a name sends an empty action.
      String action = "";
      switch (direction) {
        case UPLEFT:
          action = "UpLeft";
          break;
        case LEFT:
          action = "PanLeft";
          break;
        case UP:
          action = "TiltUp";
          break;
        case UPRIGHT:
          action = "UpRight";
          break;
        case HOME:
          action = "Home";
          break;
        case RIGHT:
          action = "PanRight";
          break;
        case DOWNLEFT:
          action = "DownLeft";
          break;
        case DOWN:
          action = "TiltDown";
          break;
        case DOWNRIGHT:
          action = "DownRight";
          break;
        default:
          break;
      }

      NvrCameraManager.getInstance().playUrl(action);
    }
  }

  protected void setModePanelVisible(boolean show) {
    if (show) {
      tutorialLayout.setVisibility(View.VISIBLE);
      // The hide path calls setModePanelVisible(false), which does not schedule again, so this cannot
      // loop.
      hideTipDelayed();
    } else {
      tutorialLayout.setVisibility(View.GONE);
    }
  }

  protected void hideTipDelayed() {
    // Same uncancellable 3 s post as hidePtzPanelDelayed, here for the tutorial hint.
    new Handler().postDelayed(new Runnable() {

      @Override
      public void run() {
        setModePanelVisible(false);
      }
    }, 3000);
  }



  protected void setNightModeState(int result) {
    // Codes match the night mode buttons: 3 auto, 1 on, 2 off; -1 and 10 show the problem icon;
    // other codes leave the buttons. The toolbar is enabled at the end, which ends the disabled
    // spell that changeNightMode starts.
    switch (result) {
      case 3:
        btnNightModeAuto.setSelected(true);
        btnNightModeOn.setSelected(false);
        btnNightModeOff.setSelected(false);
        nightModeIcon.setBackgroundResource(R.drawable.btn_nightmode_auto);
        break;
      case 1:
        btnNightModeAuto.setSelected(false);
        btnNightModeOn.setSelected(true);
        btnNightModeOff.setSelected(false);
        nightModeIcon.setBackgroundResource(R.drawable.btn_nightmode_on);
        break;
      case 2:
        btnNightModeAuto.setSelected(false);
        btnNightModeOn.setSelected(false);
        btnNightModeOff.setSelected(true);
        nightModeIcon.setBackgroundResource(R.drawable.btn_nightmode_off);
        break;
      case -1:
      case 10:
        btnNightModeAuto.setSelected(false);
        btnNightModeOn.setSelected(false);
        btnNightModeOff.setSelected(false);
        nightModeIcon.setBackgroundResource(R.drawable.btn_nightmode_problem);
        break;
      default:
        break;
    }
    setToolbarEnabled(true);
  }

  protected void requestNightMode() {

    // Unsupported devices are marked 10 so the problem icon shows; demo mode counts as supported.
    if (camCapabilities.supportsNightMode || camera.isDemoMode()) { // support
                                       // night mode

      if (cameraState.nightMode != -1) {
        actionHandler.sendMessage(actionHandler.obtainMessage(cameraState.nightMode, MessageType.NIGHTMODE));

      } else { // need to get night mode from device

        commandFacade.getNightMode(new NightModeController.NightModeListener() {

          @Override
          public void onMode(int type) {
            cameraState.nightMode = type;
            actionHandler.sendMessage(actionHandler.obtainMessage(type, MessageType.NIGHTMODE));
          }
        });
      }
    } else {
      cameraState.nightMode = 10;
      actionHandler.sendMessage(actionHandler.obtainMessage(10,
          MessageType.NIGHTMODE));
    }

  }

  protected void changeNightMode(final int nightmode) {

    setNightModeState(nightmode);
    setToolbarEnabled(false);
    setCodecButtonEnabled(false);
    hidePanels();
    scheduleAutoHide();
    if (cameraState.nightMode != nightmode) {
      commandFacade.setNightMode(nightmode, new NightModeController.NightModeListener() {
        @Override
        public void onMode(int state) {
          cameraState.nightMode = state;
          actionHandler.sendMessage(actionHandler.obtainMessage(state, MessageType.NIGHTMODE));
        }
      });

    } else {
      setCodecButtonEnabled(true);
      actionHandler.sendMessage(actionHandler.obtainMessage(nightmode, MessageType.NIGHTMODE));
    }

  }

  // fisheye mode

  protected void setFisheyeState(int result) {
    // Codes: 1 is 1o, 2 is 1r, 3 is 2p, 4 is 1o3r, 5 is 4r and 6 is 1p2r; 3 and 6 share the 2p
    // button and swap its background. -1 and 10 show the problem icon.
    switch (result) {
      case 1:
        btnFisheye1o.setSelected(true);
        btnFisheye1r.setSelected(false);
        btnFisheye2p.setSelected(false);
        btnFisheye1o3r.setSelected(false);
        btnFisheye4r.setSelected(false);
        fishEyeIcon.setBackgroundResource(R.drawable.btn_fisheye_1o);
        break;
      case 2:
        btnFisheye1o.setSelected(false);
        btnFisheye1r.setSelected(true);
        btnFisheye2p.setSelected(false);
        btnFisheye1o3r.setSelected(false);
        btnFisheye4r.setSelected(false);
        fishEyeIcon.setBackgroundResource(R.drawable.btn_fisheye_1r);
        break;
      case 3:
        btnFisheye1o.setSelected(false);
        btnFisheye1r.setSelected(false);
        btnFisheye2p.setSelected(true);
        btnFisheye1o3r.setSelected(false);
        btnFisheye4r.setSelected(false);
        fishEyeIcon.setBackgroundResource(R.drawable.btn_fisheye_2p);
        btnFisheye2p.setBackgroundResource(R.drawable.btn_fisheye_sub_2p);
        break;
      case 4:
        btnFisheye1o.setSelected(false);
        btnFisheye1r.setSelected(false);
        btnFisheye2p.setSelected(false);
        btnFisheye1o3r.setSelected(true);
        btnFisheye4r.setSelected(false);
        fishEyeIcon.setBackgroundResource(R.drawable.btn_fisheye_1o3r);
        break;
      case 5:
        btnFisheye1o.setSelected(false);
        btnFisheye1r.setSelected(false);
        btnFisheye2p.setSelected(false);
        btnFisheye1o3r.setSelected(false);
        btnFisheye4r.setSelected(true);
        fishEyeIcon.setBackgroundResource(R.drawable.btn_fisheye_4r);
        break;
      case 6:
        btnFisheye1o.setSelected(false);
        btnFisheye1r.setSelected(false);
        btnFisheye2p.setSelected(true);
        btnFisheye1o3r.setSelected(false);
        btnFisheye4r.setSelected(false);
        fishEyeIcon.setBackgroundResource(R.drawable.btn_fisheye_1p2r);
        btnFisheye2p.setBackgroundResource(R.drawable.btn_fisheye_sub_1p2r);
        break;
      case -1:
      case 10:
        btnFisheye1o.setSelected(false);
        btnFisheye1r.setSelected(false);
        btnFisheye2p.setSelected(false);
        btnFisheye1o3r.setSelected(false);
        btnFisheye4r.setSelected(false);
        fishEyeIcon.setBackgroundResource(R.drawable.btn_fisheye_problem);
        break;
      default:
        break;
    }
    setToolbarEnabled(true);
  }

  protected void requestViewMode() {
    // Mount type and view mode are read in parallel; each answer sets its flag, and the one that
    // finds both set posts VIEWMODE with the cached view mode.
    if (camCapabilities.supportsViewMode || camera.isDemoMode()) {
      if (cameraState.viewMode != -1) {
        actionHandler.sendMessage(actionHandler.obtainMessage(cameraState.viewMode, MessageType.VIEWMODE));

      } else { // need to get view mode from device

        commandFacade.getMountType(new ViewModeController.MountTypeCallback() {

          @Override
          public void onMountType(int mountType) {
            mountTypeLoaded = true;
            cameraState.mountType = mountType;
            if (mountTypeLoaded == true && viewModeLoaded == true) {
              actionHandler
                  .sendMessage(actionHandler.obtainMessage(cameraState.viewMode, MessageType.VIEWMODE));
            }

          }
        });
        commandFacade.getViewMode(new ViewModeController.ViewModeCallback() {
          @Override
          public void onViewModeResult(int viewMode) {
            viewModeLoaded = true;
            cameraState.viewMode = viewMode;
            if (mountTypeLoaded == true && viewModeLoaded == true) {
              actionHandler
                  .sendMessage(actionHandler.obtainMessage(cameraState.viewMode, MessageType.VIEWMODE));
            }
          }
        });

      }
    } else {
      cameraState.viewMode = 10;
      actionHandler.sendMessage(actionHandler.obtainMessage(10,
          MessageType.VIEWMODE));
    }
  }

  protected void changeViewMode(final int viewmode) {
    // Same pattern as changeNightMode; the VIEWMODE handler enables the record button again.
    setFisheyeState(viewmode);
    setToolbarEnabled(false);
    setCodecButtonEnabled(false);
    hidePanels();
    scheduleAutoHide();
    if (cameraState.viewMode != viewmode) {
      commandFacade.setViewMode(viewmode, new ViewModeController.ViewModeCallback() {

        @Override
        public void onViewModeResult(int mode) {
          cameraState.viewMode = mode;
          actionHandler.sendMessage(actionHandler.obtainMessage(mode, MessageType.VIEWMODE));
        }

      });

    } else {
      actionHandler.sendMessage(actionHandler.obtainMessage(viewmode, MessageType.VIEWMODE));
    }
  }

  protected void setWhiteLightState(int result) {
    // Same code scheme as night mode: 3 auto, 1 on, 2 off, -1 or 10 problem.
    switch (result) {
      case 3:
        btnWhiteLightAuto.setSelected(true);
        btnWhiteLightOn.setSelected(false);
        btnWhiteLightOff.setSelected(false);
        whiteLightIcon.setBackgroundResource(R.drawable.btn_whitelight_auto);
        break;
      case 1:
        btnWhiteLightAuto.setSelected(false);
        btnWhiteLightOn.setSelected(true);
        btnWhiteLightOff.setSelected(false);
        whiteLightIcon.setBackgroundResource(R.drawable.btn_whitelight_on);
        break;
      case 2:
        btnWhiteLightAuto.setSelected(false);
        btnWhiteLightOn.setSelected(false);
        btnWhiteLightOff.setSelected(true);
        whiteLightIcon.setBackgroundResource(R.drawable.btn_whitelight_off);
        break;
      case -1:
      case 10:
        btnWhiteLightAuto.setSelected(false);
        btnWhiteLightOn.setSelected(false);
        btnWhiteLightOff.setSelected(false);
        whiteLightIcon.setBackgroundResource(R.drawable.btn_whitelight_problem);
        break;
      default:
        break;
    }
    setToolbarEnabled(true);
  }

  protected void requestWhiteLight() {
    // Unsupported devices are marked 10; demo mode counts as supported.
    if (camCapabilities.supportsWhiteLight || camera.isDemoMode()) { // support
                                           // white light

      if (cameraState.whiteLight != -1) {
        actionHandler.sendMessage(actionHandler.obtainMessage(cameraState.whiteLight, MessageType.WHITELIGHT));

      } else { // need to get white light from device

        commandFacade.getWhiteLight(new WhiteLightController.WhiteLightCallback() {
          @Override
          public void onWhiteLightResult(int type) {
            cameraState.whiteLight = type;
            actionHandler.sendMessage(actionHandler.obtainMessage(type, MessageType.WHITELIGHT));
          }
        });
      }
    } else {
      cameraState.whiteLight = 10;
      actionHandler.sendMessage(actionHandler.obtainMessage(10,
          MessageType.WHITELIGHT));
    }
  }

  protected void changeWhiteLight(final int whitelight) {
    // Same drawn-first, confirmed-later path as changeNightMode.
    setWhiteLightState(whitelight);
    setToolbarEnabled(false);
    setCodecButtonEnabled(false);
    hidePanels();
    scheduleAutoHide();
    if (cameraState.whiteLight != whitelight) {
      commandFacade.setWhiteLight(whitelight, new WhiteLightController.WhiteLightCallback() {

        @Override
        public void onWhiteLightResult(int white) {
          cameraState.whiteLight = white;
          actionHandler.sendMessage(actionHandler.obtainMessage(white, MessageType.WHITELIGHT));

        }});

    } else {
      setCodecButtonEnabled(true);
      actionHandler.sendMessage(actionHandler.obtainMessage(whitelight, MessageType.WHITELIGHT));
    }

  }



  // baby cam stuff

  protected LinearLayout presetPanel, babyCamPanel, speakerResumePanel;

  protected void refreshBabyStatus() {
    // Reads the babycam sensors: the temperature unit picks Celsius or Fahrenheit display, and the
    // status answer drives the motion, sound and temperature overlays through ActionHandler codes
    // 128, 112, 144, 147 and 148.
    if (commandFacade != null) {
      if (camCapabilities.supportsTempDetection) {
        commandFacade.getTempDetection(new TempDetectionController.ThermalInfoCallback() {

          @Override
          public void onResult(Map<String, String> result) {
            if (result != null) {
              // autoConnect holds the unit here: true for C, false for F; other values keep it
              // unchanged.
              String unit = result.get("unit");
              if (unit != null) {
                if (unit.equals("C")) {
                  cameraState.autoConnect = true;
                } else if (unit.equals("F")) {
                  cameraState.autoConnect = false;
                }
              }
            } else {
              Logger.error(LOG_TAG, "getTempDetection", "return null");
            }
          }
        });
      }

      CameraVendor device = camera.getVendor();
      if (device != null) {
        // The protocol is switched by vendor for the status call below and set back to
        // streamSession right after that call is issued, without waiting for its answer.
        if ((device == CameraVendor.NIPCA)
            || (device == CameraVendor.APPRO)) {
          commandFacade.setProtocol(ConnectionConfig.Protocol.ONLY_HTTPS);
        } else {
          commandFacade.setProtocol(ConnectionConfig.Protocol.ONLY_HTTP);
        }
      } else {
        commandFacade.setProtocol(ConnectionConfig.Protocol.ONLY_HTTP);
      }

      commandFacade.getBabyCamStatus(true, new BabyCamStatusController.StatusListener() {
        @Override
        public void onStatus(Map<String, String> status) {
          if (status != null) {
            String md1 = status.get("md1");
            String devcieSound = status.get("audio_detected");
            String temperature = status.get("td");
            String tempatureC = status.get("tpC");
            String tempatureF = status.get("tpF");
            if (md1 != null) {
              // md1 "on" is stored in nightVision and shown as motion detection (code 128).
              if (md1.equals("on")) {
                cameraState.nightVision = true;
              } else {
                cameraState.nightVision = false;
              }
              actionHandler.sendMessage(actionHandler.obtainMessage(128,
                  MessageType.BABY_STATUS));
            }
            if (devcieSound != null) {
              // audio_detected "on" is stored in privacyOn and shown as sound detection (code
              // 112).
              if (devcieSound.equals("on")) {
                cameraState.privacyOn = true;
              } else {
                cameraState.privacyOn = false;
              }
              actionHandler.sendMessage(actionHandler
                  .obtainMessage(112, MessageType.BABY_STATUS));
            }
            if (temperature != null) {
              // td maps cold to -1, normal to 1, hot to 2 and anything else to 0, stored in
              // brightness for code 144.
              if (temperature.equals("cold")) {
                cameraState.brightness = -1;
              } else if (temperature.equals("normal")) {
                cameraState.brightness = 1;
              } else if (temperature.equals("hot")) {
                cameraState.brightness = 2;
              } else {
                cameraState.brightness = 0;
              }
              actionHandler.sendMessage(actionHandler.obtainMessage(144,
                  MessageType.BABY_STATUS));
            }
            if (tempatureC != null) {
              // The tpC and tpF readings are kept in timeZone and dateFormat; only the one
              // matching the unit is sent for display.
              cameraState.timeZone = tempatureC;
              // if temperature unit is C, we need to set the number to UI
              if (cameraState.autoConnect) {
                actionHandler.sendMessage(actionHandler.obtainMessage(147,
                    MessageType.BABY_STATUS));
              }
            }
            if (tempatureF != null) {
              cameraState.dateFormat = tempatureF;
              // if temperature unit is F, we need to set the number to
              // UI
              if (!cameraState.autoConnect) {
                actionHandler.sendMessage(actionHandler.obtainMessage(148,
                    MessageType.BABY_STATUS));
              }
            }
          } else {
            Logger.error(LOG_TAG, "updateBabyCamStatus", "return null");
          }
        }
      });

      commandFacade.setProtocol(streamSession);
    }
  }

  protected void releaseRequestManager() {
    // Stops the command client's pending tasks; stop paths call it when babycam polling was
    // active.
    if (commandFacade != null) {
      commandFacade.stopTasks();
    }
  }
  protected ImageView extraToolbarIcon;
  protected ImageView startArrowOrGestureMode;

  // The codec button is only offered for H264 streams
  protected void updateCodecButton() {
    boolean isH264;
    // The comparison is exact and case sensitive, and the profile type must not be null.
    if (camera.getProfileInfo().getProfileType().equals("H264")) {
      isH264 = true;
    } else {
      isH264 = false;
    }
    // H264 shows the record button opaque and enabled; other profile types hide it.
    videoRecordIcon.getBackground().setAlpha(isH264 ? 255 : 102);
    videoRecordIcon.setEnabled(isH264);
    if (isH264) {
      videoRecordIcon.setVisibility(View.VISIBLE);
    } else {
      videoRecordIcon.setVisibility(View.GONE);
    }
  }
  
  public void setCodecButtonEnabled(final boolean b) {
    // Only the record icon is touched; the null check lets handler messages call this in any view
    // state.
    if (videoRecordIcon != null) {
      ImageView imageView = videoRecordIcon;
      final int alpha = b ? 255 : 102;
      imageView.getBackground().setAlpha(alpha);
      videoRecordIcon.setEnabled(b);
    }
  }
  
  protected void setToolbarEnabled(final boolean enabled) {
    // Dims to 102 alpha and disables fourteen toolbar icons, or restores them; the record icon is
    // handled separately. On enable, the resolution icon is checked again and arrow mode enables
    // the presets.
    final int alpha = enabled ? 255 : 102;
    soundIcon.getBackground().setAlpha(alpha);
    brightnessIcon.getBackground().setAlpha(alpha);
    resolutionIcon.getBackground().setAlpha(alpha);
    snapshotIcon.getBackground().setAlpha(alpha);
    lullabyIcon.getBackground().setAlpha(alpha);
    speakerIcon.getBackground().setAlpha(alpha);
    ptzModeIcon.getBackground().setAlpha(alpha);
    ptzPresetIcon.getBackground().setAlpha(alpha);
    talkieIcon.getBackground().setAlpha(alpha);
    nightModeIcon.getBackground().setAlpha(alpha);
    fishEyeIcon.getBackground().setAlpha(alpha);
    whiteLightIcon.getBackground().setAlpha(alpha);
    fullScreenIcon.getBackground().setAlpha(alpha);
    infoIcon.getBackground().setAlpha(alpha);
    soundIcon.setEnabled(enabled);
    brightnessIcon.setEnabled(enabled);
    resolutionIcon.setEnabled(enabled);
    snapshotIcon.setEnabled(enabled);
    lullabyIcon.setEnabled(enabled);
    speakerIcon.setEnabled(enabled);
    ptzModeIcon.setEnabled(enabled);
    ptzPresetIcon.setEnabled(enabled);
    talkieIcon.setEnabled(enabled);
    nightModeIcon.setEnabled(enabled);
    fishEyeIcon.setEnabled(enabled);
    whiteLightIcon.setEnabled(enabled);
    fullScreenIcon.setEnabled(enabled);
    infoIcon.setEnabled(enabled);
    if (enabled) {
      if (camera != null) {
        final List items = camera.getSupportProfileList();
        // With only one camera item, or no profile support, there is nothing to switch to, so the
        // resolution button (resolutionIcon) stays dimmed and disabled.
        if (!camera.hasSupportProfiles() || (items != null && items.size() == 1)) {
          resolutionIcon.getBackground().setAlpha(102);
          resolutionIcon.setEnabled(false);
        }
      }
      if (prefs.getBoolean("arrowmode", false)) {
        setPtzPresetEnabled(true);
      }
    }
  }
  
  protected void setPtzPresetEnabled(final boolean b) {
    ptzPresetIcon.getBackground().setAlpha(b ? 255 : 102);
    ptzPresetIcon.setEnabled(b);
  }
  
  @Override
  public void onClick(final View view) {
    // Clicks are ignored while the controls are hidden, since a GONE panel flipper is the hidden
    // state.
    if (panelFlipper.getVisibility() == View.GONE) return;
    final int id = view.getId();
    // Feature icons open a chooser: outside the tablet layout in portrait the sub toolbar shows
    // that feature's child; otherwise common panel child 3 shows with one sub-layout visible.
    // Clicking the icon that is already selected closes its chooser.
    if (id == R.id.imgSound) {
      toggleSound();
    }
    else if (id == R.id.imgSpeaker) {
      // These panels need a client for the device identifier. Without one the click does nothing,
      // and commandFacade keeps the last client that was found.
      if (deviceInfo != null && deviceInfo.getDevice() != null && deviceInfo.getDevice().getDeviceId() != null) {
        commandFacade = ApiFactory.getInstance().getClient(deviceInfo.getDevice().getMacAddress());
        if (commandFacade != null) {
          speakerPanel.bind(deviceInfo, streamSession);
          resetToolbar();
          resolutionIcon.setSelected(false);
          ptzModeIcon.setSelected(false);
          ptzPresetIcon.setSelected(false);
          nightModeIcon.setSelected(false);
          fishEyeIcon.setSelected(false);
          whiteLightIcon.setSelected(false);
          setSubPanelVisible(true);
          panelFlipper.setDisplayedChild(4);
        }
      }
    }
    else if (id == R.id.imgBrightness) {
      if (deviceInfo != null && deviceInfo.getDevice() != null && deviceInfo.getDevice().getDeviceId() != null) {
        commandFacade = ApiFactory.getInstance().getClient(deviceInfo.getDevice().getMacAddress());
        if (commandFacade != null) {
          brightnessPanel.bind(deviceInfo, streamSession);
          resetToolbar();
          resolutionIcon.setSelected(false);
          ptzModeIcon.setSelected(false);
          ptzPresetIcon.setSelected(false);
          nightModeIcon.setSelected(false);
          fishEyeIcon.setSelected(false);
          whiteLightIcon.setSelected(false);
          setSubPanelVisible(true);
          panelFlipper.setDisplayedChild(5);
        }
      }
    }
    else if (id == R.id.imgSnapshot) {
      takeSnapshot();
    }
    else if (id == R.id.imgResolution) {
      // resolutionIcon tracks the resolution button. A second click on a selected button closes it
      // and restarts the auto-hide timer.
      if (resolutionIcon.isSelected()) {
        resetToolbar();
        scheduleAutoHide();
      } else {
        resolutionIcon.setSelected(true);
        ptzModeIcon.setSelected(false);
        ptzPresetIcon.setSelected(false);
        nightModeIcon.setSelected(false);
        fishEyeIcon.setSelected(false);
        whiteLightIcon.setSelected(false);
        if (camera != null) {
          final List items = camera.getSupportProfileList();
          // The chooser needs at least two profiles; with one there is nothing to pick.
          if (items != null && items.size() >= 2) {
            updateResolutionButtons();
            applyResolution(camera.getResolution());
            if (!deviceInfo.isNightModeOn() && !landscape) {
              setSubToolbarVisible(true);
              subToolbarFlipper.setDisplayedChild(1);
            } else {
              setSubPanelVisible(true);
              panelFlipper.setDisplayedChild(3);
              resolutionLayout.setVisibility(View.VISIBLE);
              ptzModeLayout.setVisibility(View.GONE);
              nightModeLayout.setVisibility(View.GONE);
              fishEyeLayout.setVisibility(View.GONE);
              whiteLightLayout.setVisibility(View.GONE);
            }
          }
        }
      }
    }
    else if (id == R.id.imgLullaby) {
      if (deviceInfo != null && deviceInfo.getDevice() != null && deviceInfo.getDevice().getDeviceId() != null) {
        commandFacade = ApiFactory.getInstance().getClient(deviceInfo.getDevice().getMacAddress());
        if (commandFacade != null) {
          lullabyPanel.bind(deviceInfo, streamSession);
          resetToolbar();
          resolutionIcon.setSelected(false);
          ptzModeIcon.setSelected(false);
          ptzPresetIcon.setSelected(false);
          nightModeIcon.setSelected(false);
          fishEyeIcon.setSelected(false);
          whiteLightIcon.setSelected(false);
          setSubPanelVisible(true);
          panelFlipper.setDisplayedChild(2);
        }
      }
    }
    else if (id == R.id.imgPtzMode) {
      if (ptzModeIcon.isSelected()) {
        resetToolbar();
        scheduleAutoHide();
      } else {
        resolutionIcon.setSelected(false);
        ptzModeIcon.setSelected(true);
        ptzPresetIcon.setSelected(false);
        nightModeIcon.setSelected(false);
        fishEyeIcon.setSelected(false);
        whiteLightIcon.setSelected(false);
        if (!deviceInfo.isNightModeOn() && !landscape) {
          setSubToolbarVisible(true);
          subToolbarFlipper.setDisplayedChild(5);
        } else {
          setSubPanelVisible(true);
          panelFlipper.setDisplayedChild(3);
          resolutionLayout.setVisibility(View.GONE);
          ptzModeLayout.setVisibility(View.VISIBLE);
          nightModeLayout.setVisibility(View.GONE);
          fishEyeLayout.setVisibility(View.GONE);
          whiteLightLayout.setVisibility(View.GONE);
        }
      }
    }
    else if (id == R.id.imgPtzPreset) {
      resetToolbar();
      resolutionIcon.setSelected(false);
      ptzModeIcon.setSelected(false);
      ptzPresetIcon.setSelected(true);
      nightModeIcon.setSelected(false);
      fishEyeIcon.setSelected(false);
      whiteLightIcon.setSelected(false);
      loadPresetList();
      setSubPanelVisible(true);
      panelFlipper.setDisplayedChild(1);
    }
    else if (id == R.id.imgTalkie) {
      // Selection toggles first; setTalkEnabled then starts or stops talk only when talk is
      // available.
      if (talkieIcon.isSelected()) {
        talkieIcon.setSelected(false);
      }
      else {
        talkieIcon.setSelected(true);
      }
      // talkieIcon is the talkie button. Its new selection state is what gets passed on.
      setTalkEnabled(talkieIcon.isSelected());
    }
    else if (id == R.id.imgNightMode) {
      if (nightModeIcon.isSelected()) {
        resetToolbar();
        scheduleAutoHide();
      } else {
        resolutionIcon.setSelected(false);
        ptzModeIcon.setSelected(false);
        ptzPresetIcon.setSelected(false);
        nightModeIcon.setSelected(true);
        fishEyeIcon.setSelected(false);
        whiteLightIcon.setSelected(false);
        if (!deviceInfo.isNightModeOn() && !landscape) {
          setSubToolbarVisible(true);
          subToolbarFlipper.setDisplayedChild(2);
        } else {
          setSubPanelVisible(true);
          panelFlipper.setDisplayedChild(3);
          resolutionLayout.setVisibility(View.GONE);
          ptzModeLayout.setVisibility(View.GONE);
          nightModeLayout.setVisibility(View.VISIBLE);
          fishEyeLayout.setVisibility(View.GONE);
          whiteLightLayout.setVisibility(View.GONE);
        }
      }
    }
    else if (id == R.id.imgFisheye) {
      if (fishEyeIcon.isSelected()) {
        resetToolbar();
        scheduleAutoHide();
      } else {
        resolutionIcon.setSelected(false);
        ptzModeIcon.setSelected(false);
        ptzPresetIcon.setSelected(false);
        nightModeIcon.setSelected(false);
        fishEyeIcon.setSelected(true);
        whiteLightIcon.setSelected(false);
        if (!deviceInfo.isNightModeOn() && !landscape) {
          setSubToolbarVisible(true);
          subToolbarFlipper.setDisplayedChild(3);
        } else {
          setSubPanelVisible(true);
          panelFlipper.setDisplayedChild(3);
          resolutionLayout.setVisibility(View.GONE);
          ptzModeLayout.setVisibility(View.GONE);
          nightModeLayout.setVisibility(View.GONE);
          fishEyeLayout.setVisibility(View.VISIBLE);
          whiteLightLayout.setVisibility(View.GONE);
        }
      }
    }
    else if (id == R.id.imgWhiteLight) {
      if (whiteLightIcon.isSelected()) {
        resetToolbar();
        scheduleAutoHide();
      } else {
        resolutionIcon.setSelected(false);
        ptzModeIcon.setSelected(false);
        ptzPresetIcon.setSelected(false);
        nightModeIcon.setSelected(false);
        fishEyeIcon.setSelected(false);
        whiteLightIcon.setSelected(true);
        if (!deviceInfo.isNightModeOn() && !landscape) {
          setSubToolbarVisible(true);
          subToolbarFlipper.setDisplayedChild(4);
        } else {
          setSubPanelVisible(true);
          panelFlipper.setDisplayedChild(3);
          resolutionLayout.setVisibility(View.GONE);
          ptzModeLayout.setVisibility(View.GONE);
          nightModeLayout.setVisibility(View.GONE);
          fishEyeLayout.setVisibility(View.GONE);
          whiteLightLayout.setVisibility(View.VISIBLE);
        }
      }
    }
    else if (id == R.id.imgFullScreen) {
      toggleFullScreen();
    }
    else if (id == R.id.imgInfo) {
      toggleLoginFlag();
    }
    else if (id == R.id.imgTips) {
      Toast.makeText(getActivity(), R.string.ipcamlivevc_relay_limit, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.imgVideoRecord) {
      // While recording the button stops it; otherwise free space is checked before a new
      // recording starts.
      if (isPaused) {
        stopRecord();
      } else {
        StorageInfo.getAvailableSize();
        // Below 200, in the units StorageInfo.getAvailableSize() reports, the capacity alert is
        // shown instead of recording.
        if (StorageInfo.getAvailableSize() < 200L) {
          showCapacityAlert();
        } else {
          setToolbarEnabled(false);
          startRecord();
        }
      }
    }
    else if (id == R.id.layoutHidePtzPresetList || id == R.id.layoutHideLullaby || id == R.id.layoutHideCommon || id == R.id.layoutHideSpeaker || id == R.id.layoutHideBrightess) {
      hidePanels();
      scheduleAutoHide();
    }
    else if (id == R.id.btnResolution240) {
      changeResolution(Resolution.P240);
    }
    else if (id == R.id.btnResolution480) {
      changeResolution(Resolution.P480);
    }
    else if (id == R.id.btnResolution720) {
      changeResolution(Resolution.P720);
    }
    else if (id == R.id.btnResolution1080) {
      changeResolution(Resolution.P1080);
    }
    else if (id == R.id.btnPtzmodeGesture) {
      // Gesture mode hides the arrow pad and shows PTZ gestures; commit stores the choice before
      // updatePtzModeButtons reads it.
      prefs.edit().putBoolean("arrowmode", false).commit();
      updatePtzModeButtons();
      setPtzPanelVisible(false);
      camPlayer.showPtz();
      hidePanels();
      scheduleAutoHide();
    }
    else if (id == R.id.btnPtzmodeArrow) {
      prefs.edit().putBoolean("arrowmode", true).commit();
      updatePtzModeButtons();
      setPtzPanelVisible(true);
      camPlayer.hidePtz();
      hidePanels();
      scheduleAutoHide();
    }
    else if (id == R.id.btnNightmodeAuto) {
      changeNightMode(3);
    }
    else if (id == R.id.btnNightmodeOn) {
      changeNightMode(1);
    }
    else if (id == R.id.btnNightmodeOff) {
      changeNightMode(2);
    }
    else if (id == R.id.btnWhitelightAuto) {
      changeWhiteLight(3);
    }
    else if (id == R.id.btnWhitelightOn) {
      changeWhiteLight(1);
    }
    else if (id == R.id.btnWhitelightOff) {
      changeWhiteLight(2);
    }
    else if (id == R.id.btnFisheye1o) {
      changeViewMode(1);
    }
    else if (id == R.id.btnFisheye1r) {
      changeViewMode(2);
    }
    else if (id == R.id.btnFisheye2p) {
      // With sensorMode 1 the 2p button requests view mode 6 instead of 3.
      if (cameraState.sensorMode == 1) {
        changeViewMode(6);
      } else {
        changeViewMode(3);
      }
    }
    else if (id == R.id.btnFisheye1o3r) {
      changeViewMode(4);
    }
    else if (id == R.id.btnFisheye4r) {
      changeViewMode(5);
    }
    else if (id == R.id.imgRegister) {
      //这里是绑定设备
      ((DialogHost)getActivity()).handleEvent("id_binddevice", null);
    }
    else if (id == R.id.btnPtzUpleft) {
      sendPtzAction(PtzController.PtzDirection.UPLEFT);
    }
    else if (id == R.id.btnPtzUp) {
      sendPtzAction(PtzController.PtzDirection.UP);
    }
    else if (id == R.id.btnPtzUpright) {
      sendPtzAction(PtzController.PtzDirection.UPRIGHT);
    }
    else if (id == R.id.btnPtzLeft) {
      sendPtzAction(PtzController.PtzDirection.LEFT);
    }
    else if (id == R.id.btnPtzHome) {
      sendPtzAction(PtzController.PtzDirection.HOME);
    }
    else if (id == R.id.btnPtzRight) {
      sendPtzAction(PtzController.PtzDirection.RIGHT);
    }
    else if (id == R.id.btnPtzDownleft) {
      sendPtzAction(PtzController.PtzDirection.DOWNLEFT);
    }
    else if (id == R.id.btnPtzDown) {
      sendPtzAction(PtzController.PtzDirection.DOWN);
    }
    else if (id == R.id.btnPtzDownright) {
      sendPtzAction(PtzController.PtzDirection.DOWNRIGHT);
    }
  }
  
  protected void hidePanels() {
    // Closes the sub toolbar and the panel and returns the flipper to child 0.
    resetToolbar();
    setSubPanelVisible(false);
    panelFlipper.setDisplayedChild(0);
  }
  
  protected void resetToolbar() {
    // Clears every chooser selection and returns the sub toolbar to child 0, or to child 6 for an
    // unregistered local device in portrait while the flow flag is off.
    resolutionIcon.setSelected(false);
    ptzModeIcon.setSelected(false);
    ptzPresetIcon.setSelected(false);
    nightModeIcon.setSelected(false);
    fishEyeIcon.setSelected(false);
    whiteLightIcon.setSelected(false);
    setSubToolbarVisible(false);
    subToolbarFlipper.setDisplayedChild(0);
    if (camera.isLocal() && !FeatureFlags.isFlowActive() && !landscape) {
      final DcpDevice dcpDevice = DcpController.getInstance(getActivity()).getDevice();
      if (dcpDevice != null) {
        if (TextUtils.isEmpty(dcpDevice.getDeviceName()) && dcpDevice.isPrimary()) {
          subToolbarFlipper.setDisplayedChild(0);
        } else {
          subToolbarFlipper.setDisplayedChild(dcpDevice.isRegistered() ? 0 : 6);
        }
      }
    }
  }
  
  protected void setSubToolbarVisible(final boolean b) {
    // Only sets the slide animations and cancels auto-hide; the caller's setDisplayedChild does
    // the actual switch. A missing animation resource is logged and the switch happens without
    // those animations.
    hideControlsHandler.removeCallbacks(hideControlsRunnable);
    try {
      if (getActivity() != null) {
        final AccelerateInterpolator interpolatorGroup = new AccelerateInterpolator();
        Animation animation;
        if (b) {
          animation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_slideup_in);
        }
        else {
          animation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_slidedown_in);
        }
        animation.setDuration(300L);
        animation.setInterpolator(interpolatorGroup);
        Animation animation2;
        if (b) {
          animation2 = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_slideup_out);
        }
        else {
          animation2 = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_slidedown_out);
        }
        animation2.setDuration(300L);
        animation2.setInterpolator(interpolatorGroup);
        subToolbarFlipper.setInAnimation(animation);
        subToolbarFlipper.setOutAnimation(animation2);
      }
    }
    catch (final Resources.NotFoundException ex) {
      ex.printStackTrace();
      Logger.error(CamLiveviewFragment.LOG_TAG, "showSubToolbar", "Exception: " + ex.getMessage());
    }
  }
  
  protected void setSubPanelVisible(final boolean b) {
    // Opening slides the new child up over a still old one; closing keeps the new child still and
    // slides the old one down.
    hideControlsHandler.removeCallbacks(hideControlsRunnable);
    try {
      if (getActivity() != null) {
        final AccelerateInterpolator interpolatorGroup = new AccelerateInterpolator();
        Animation animation;
        if (b) {
          animation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_slideup_in);
        }
        else {
          animation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_stay);
        }
        animation.setDuration(300L);
        animation.setInterpolator(interpolatorGroup);
        Animation animation2;
        if (b) {
          animation2 = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_stay);
        }
        else {
          animation2 = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_slidedown_out);
        }
        animation2.setDuration(300L);
        animation2.setInterpolator(interpolatorGroup);
        panelFlipper.setInAnimation(animation);
        panelFlipper.setOutAnimation(animation2);
      }
    }
    catch (final Resources.NotFoundException ex) {
      ex.printStackTrace();
      Logger.error(CamLiveviewFragment.LOG_TAG, "showSubPanel", "Exception: " + ex.getMessage());
    }
  }
  
  protected void setControlsVisible(final boolean controlsShown) {
    // Showing: the toolbar slides up if hidden, the countdown shows only in its last minute, PTZ
    // controls appear once video plays (pad in arrow mode, gestures otherwise), and auto-hide is
    // scheduled. Hiding: the toolbar slides away only in landscape or full screen, while PTZ
    // overlays hide in every case.
    this.controlsShown = controlsShown;
    hideControlsHandler.removeCallbacks(hideControlsRunnable);
    if (controlsShown) {
      if (panelFlipper.getVisibility() == View.GONE) {
        toolbarScroll.setVisibility(View.VISIBLE);
        panelFlipper.setVisibility(View.VISIBLE);
        final TranslateAnimation translateAnimation = new TranslateAnimation(0.0f, 0.0f, (float)panelFlipper.getHeight(), 0.0f);
        translateAnimation.setDuration(500L);
        translateAnimation.setFillAfter(true);
        panelFlipper.startAnimation(translateAnimation);
      }
      if (countdownActive) {
        countdownLayout.setVisibility(View.VISIBLE);
      }
      else {
        countdownLayout.setVisibility(View.INVISIBLE);
      }
      if (isVideoReady()) {
        if (camCapabilities.supported) {
          if (prefs.getBoolean("arrowmode", false)) {
            if (ptzPanel.getVisibility() == View.GONE) {
              setPtzPanelVisible(true);
            }
          }
          else {
            camPlayer.showPtz();
          }
        }
        scheduleAutoHide();
      }
    }
    else {
      if ((landscape || actionBarShown) && panelFlipper.getVisibility() == View.VISIBLE) {
        final TranslateAnimation translateAnimation2 = new TranslateAnimation(0.0f, 0.0f, 0.0f, (float)panelFlipper.getHeight());
        translateAnimation2.setDuration(500L);
        translateAnimation2.setFillAfter(true);
        panelFlipper.startAnimation(translateAnimation2);
        hidePanels();
        panelFlipper.setVisibility(View.GONE);
        toolbarScroll.setVisibility(View.INVISIBLE);
        countdownLayout.setVisibility(View.INVISIBLE);
      }
      setPtzPanelVisible(false);
      camPlayer.hidePtz();
    }
  }
  
  protected void scheduleAutoHide() {
    // Posts without removing earlier posts, so the earliest pending deadline wins; callers that
    // must restart the wait remove the runnable first.
    hideControlsHandler.postDelayed(hideControlsRunnable, 3000L);
  }
   protected ImageView fullscreenIcon;
   /**
    * One-shot flags consumed by onStreamStopped, checked in this order: after the stream stops it
    * restarts playback, opens settings or opens multiview.
    */
   protected boolean reconnectPending = false;
   protected boolean settingPending = false;
   protected boolean multiviewPending = false;
   /**
    * Relay flag saved when talk starts and restored by onError(ErrorCode).
    */
   protected boolean previousAudioState = false;

   @Override
   public void onFrameReady(MydlinkCamPlayer viewer, ViewState state) {
      // Called when video plays. For cameras it finishes setup: auth type, codec button, analytics
      // and the feature queries each capability allows; without a client or while recording it
      // returns early and leaves the wait view up. For every kind it then shows controls, runs the
      // scroll hint, resets the countdown and hides the wait view.
      Logger.debug(LOG_TAG, "onCamPlay", "start");
      if(this.camera.getDeviceKind() == DeviceKind.CAMERA_DEVICE) {
         if(this.commandFacade == null || this.isPaused) {
            return;
         }

         if(this.useHttps) {
            this.commandFacade.setAuthType(ConnectionConfig.Protocol.ONLY_HTTPS);
         } else {
            this.commandFacade.setAuthType(ConnectionConfig.Protocol.ONLY_HTTP);
         }

         this.updateCodecButton();
         String event = "240";
         // Resolution label example: P720 gives Resolution_Type,720,<name>,<model>; null or P240
         // gives 240.
         if(this.camera.getResolution() != null && this.camera.getResolution() != CameraModels.Resolution.P240) {
            if(this.camera.getResolution() == CameraModels.Resolution.P480) {
               event = "480";
            } else if(this.camera.getResolution() == CameraModels.Resolution.P720) {
               event = "720";
            } else if(this.camera.getResolution() == CameraModels.Resolution.P1080) {
               event = "1080";
            }
         } else {
            event = "240";
         }

         String event1 = "Resolution_Type," + event + ",";
         String event2 = event1 + state.getName() + ",";
         event2 = event2 + state.getModelName();
         AnalyticsTracker.getInstance(this.getActivity()).sendEvent("Liveview", "Resolution_Type", event2, 1L);
         this.applyResolution(this.camera.getResolution());
         if(this.camCapabilities.hasAudioOut || this.camCapabilities.hasFullDuplex) {
            this.queryMicStatus();
         }
         this.handleTalkButton();

         if(this.camCapabilities.hasViewMode) {
            this.requestViewMode();
         }

         if(this.camCapabilities.hasNightMode) {
            this.requestNightMode();
         }

         if(this.camCapabilities.hasPtz) {
            this.loadPtzState();
            if(this.prefs.getBoolean("arrowmode", false)) {
               if(this.ptzPanel.getVisibility() == View.GONE) {
                  this.setPtzPanelVisible(true);
               }
            } else if(!this.deviceInfo.isSoundOn()) {
               // In gesture mode, when deviceInfo.isSoundOn() is false, the PTZ tutorial shows
               // once per camera; the flag key is isshowtutorial plus the lower-cased MAC without
               // colons.
               String mac = this.camera.getMacAddress().replace(":", "");
               boolean showTutorial = this.prefs.getBoolean("isshowtutorial" + mac.toLowerCase(), true);
               if(showTutorial) {
                  this.prefs.edit().putBoolean("isshowtutorial" + mac.toLowerCase(), false).commit();
                  if(this.tutorialLayout.getVisibility() == View.GONE) {
                     this.setModePanelVisible(true);
                  }
               }
            }
         }

         if(this.camCapabilities.hasWhiteLight) {
            this.requestWhiteLight();
         }

         if(this.babyCamDetect) {
            this.refreshBabyStatus();
         }

         this.refreshLayout();
         this.refreshPlayerState();
         String account = DataManager.loadAccount(this.getActivity());
         // An empty or missing saved account marks an unsigned local user for analytics.
         boolean isLocal = account == null || account.equals("")?true:false;
         if(isLocal) {
            String unsignedEvent = "";
            unsignedEvent = unsignedEvent + "Unsigned_Local_Users_Liveview,";
            unsignedEvent = unsignedEvent + state.getName() + ",";
            unsignedEvent = unsignedEvent + state.getModelName();
            AnalyticsTracker.getInstance(this.getActivity()).sendEvent("Local_Mode_Liveview", "Unsigned_Local_Users_Liveview", unsignedEvent, 1L);
         }

         String event3 = "";
         event3 = event3 + "Enter_Liveview,";
         event3 = event3 + state.getName() + ",";
         event3 = event3 + state.getModelName();
         AnalyticsTracker.getInstance(this.getActivity()).sendEvent("Liveview", "Enter_Liveview", event3, 1L);
      }

      this.setControlsVisible(true);
      this.setToolbarEnabled(true);
      if(this.toolbarScroll != null) {
         this.scrollHandler.post(this.scrollRunnable);
      }

      // A running countdown is cancelled so the next SHOW_COUNTDOWN builds a fresh timer; the time
      // left carries over through idleTimeout.
      if(this.countdownTimer != null) {
         this.countdownTimer.cancel();
         this.countdownTimer = null;
         this.countdownActive = false;
      }

      // Relayed sessions through the local tunnel show a viewing countdown unless unlimited
      if(this.hostAddress.contains("127.0.0.1")) {
         // Models flagged unlimitedRelay get no countdown even through the tunnel.
         if(this.camera.modelInfo.unlimitedRelay) {
            this.countdownHandler.obtainMessage(CountdownAction.HIDE_COUNTDOWN.ordinal()).sendToTarget();
         } else {
            this.countdownHandler.obtainMessage(CountdownAction.SHOW_COUNTDOWN.ordinal()).sendToTarget();
         }
      } else {
         this.countdownHandler.obtainMessage(CountdownAction.HIDE_COUNTDOWN.ordinal()).sendToTarget();
      }

      this.showWaitView(false, "");
   }

   @Override
   public void onGestureSwitch(MydlinkCamPlayer viewer, ViewState state) {
      // NVR channel switch: the new channel is adopted, the bar is retitled unless both landscape
      // and full screen are on, and the wait view shows until its stream plays.
      if(state.getDeviceKind() == DeviceKind.NVR_DEVICE) {
         this.camera = state;
         if(!this.landscape || !this.actionBarShown) {
            if(this.actionBarInfo != null) {
               this.actionBarInfo.title = state.getName();
               this.applyBarConfig(this.actionBarInfo);
            }
         }

         this.showWaitView(true, "");
      }

   }

   @Override
   public void onSingleTap(MydlinkCamPlayer viewer, ViewState state) {
      // Taps act only while video plays; they toggle the controls, and an NVR with PTZ also shows
      // the arrow pad.
      if(this.isVideoReady()) {
         Logger.debug(LOG_TAG, "onCamViewerTap", "start");
         if(this.controlsShown) {
            this.setControlsVisible(false);
         } else {
            if(this.camera.getDeviceKind() == DeviceKind.NVR_DEVICE && this.camera.modelInfo.hasPtz) {
               this.setPtzPanelVisible(true);
            }

            this.setControlsVisible(true);
            this.scheduleAutoHide();
         }
      }

   }

   @Override
   public void onDoubleTap2(MydlinkCamPlayer viewer, ViewState state) {
      // Cameras redraw a zoomed picture. NVRs toggle full screen in the tablet layout; otherwise
      // they flip the flag and request orientation 1 from landscape or 0 from portrait.
      if(this.camera.getDeviceKind() == DeviceKind.CAMERA_DEVICE) {
         if(this.camera.getZoomScale() > 1.0D) {
            this.camPlayer.notifyPlaying();
         }
      } else if(this.camera.getDeviceKind() == DeviceKind.NVR_DEVICE) {
         if(this.deviceInfo != null && this.deviceInfo.isNightModeOn()) {
            this.toggleFullScreen();
         } else {
            this.actionBarShown = !this.actionBarShown;
            if(this.landscape) {
               if(this.getActivity().getRequestedOrientation() != 1) {
                  this.getActivity().setRequestedOrientation(1);
               }
            } else if(this.getActivity().getRequestedOrientation() != 0) {
               this.getActivity().setRequestedOrientation(0);
            }
         }
      }

   }

   @Override
   public void onScrollStart() {
      // Any scroll on the video closes the info overlay.
      if(ViewManager.getLoginFlag()) {
         ViewManager.setLoginFlag(false);
         this.refreshPlayerState();
      }

   }

   @Override
   public void onReconnect(MydlinkCamPlayer viewer, ViewState state) {
   }

   @Override
   public void onError(MydlinkCamPlayer viewer, ViewState state, MessageType error) {
      // Player errors go to MessageHandler with the error in obj and the device index in what;
      // only obj decides the dialog.
      Logger.debug(LOG_TAG, "onCamError", "start");
      this.messageHandler.sendMessage(this.messageHandler.obtainMessage(state.getIndex(), error));
   }

   @Override
   public void onStreamStopped(MydlinkCamPlayer viewer, ViewState state) {
      Logger.debug(LOG_TAG, "onCamDestroy", "start");
      // Leaving or a pending firmware upgrade finishes the screen through STOP_LIVEVIEW; otherwise
      // the first pending one-shot flag decides what follows, and with none set nothing happens.
      if(!this.exitAllowed && !this.firmwareUpgradePending) {
         if(this.reconnectPending) {
            this.reconnectPending = false;
            if(this.camPlayer != null) {
               this.startLiveView();
            }
         } else if(this.settingPending) {
            this.settingPending = false;
            this.actionHandler.sendMessage(this.actionHandler.obtainMessage(0, MessageType.START_SETTING));
         } else if(this.multiviewPending) {
            this.multiviewPending = false;
            this.actionHandler.sendMessage(this.actionHandler.obtainMessage(0, MessageType.START_MULTIVIEW));
         }
      } else {
         this.actionHandler.sendMessage(this.actionHandler.obtainMessage(0, MessageType.STOP_LIVEVIEW));
      }

   }

   @Override
   public void onStateChange(TalkState State) {
      // IDLE clears the button; TALKING saves the relay flag, sets playback for the duplex mode,
      // refreshes the talk button and shows how to stop.
      switch(State) {
      case P2T_IDLE:
         this.talkieIcon.setSelected(false);
         break;
      case P2T_TALKING:
         // Saves the relay flag when talking starts. onError restores playback from it if two-way
         // audio then fails.
         this.previousAudioState = ViewManager.getRelayFlag();
         // With the saved two-way switch off, playback stays on when the camera has audio out;
         // with it on, playback is muted while talking.
         if(!AppUtils.getTwoWayAudioEnabled(this.getActivity(), this.camera.getMacAddress())) {
            if(this.camCapabilities.hasAudioOut) {
               this.applySoundState(true);
               this.handleTalkButton();
            } else {
               this.applySoundState(false);
               this.handleTalkButton();
            }
         } else {
            this.applySoundState(false);
            this.handleTalkButton();
         }

         if(this.camCapabilities != null && this.camCapabilities.hasFullDuplex) {
            AnalyticsTracker.getInstance(this.getActivity()).sendEvent("Liveview", "2way_Audio", "1", 1L);
         } else {
            AnalyticsTracker.getInstance(this.getActivity()).sendEvent("Liveview", "2way_Audio", "2", 1L);
         }

         Toast.makeText(this.getActivity(), this.getString(R.string.two_way_audio_stop_talk_notice), Toast.LENGTH_LONG).show();
         break;
      default:
         return;
      }

   }

   @Override
   public void onError(ErrorCode Error) {
      // Talk errors matter only after a talk was started: playback returns to the saved relay
      // flag, and busy or bad-server errors get a toast.
      if(this.talkStarted) {
         this.playerController.setPlaybackEnabled(this.previousAudioState);
         this.handleTalkButton();
         switch(Error) {
         case SERVICEBUSY:
            Toast.makeText(this.getActivity(), this.getString(R.string.IPCAMLIVEVC_TWOWAY_OCCUPY), Toast.LENGTH_LONG).show();
            break;
         case BADSERVER:
            Toast.makeText(this.getActivity(), this.getString(R.string.two_way_audio_occupy_fail), Toast.LENGTH_LONG).show();
            break;
         default:
            break;
         }
      }

   }

   protected void showWaitView(boolean bShow, String msg) {
      // One loading dialog is reused: the first show creates it with the timeout listener, later
      // shows update its text. It is opened only while isCancelable() is false, and hiding closes
      // and forgets it only when isCancelable() is true. An exception forgets it so the next call
      // builds a new one.
      try {
         if(bShow) {
            if(this.dialogManager == null) {
               this.dialogManager = ((DialogHost)this.getActivity()).createLoadingDialog(msg, WaitViewHelper.waitTimeoutMs, new CamLiveviewFragment.WaitTimeoutListener());
            } else {
               if(msg == null) {
                  msg = "";
               }

               this.dialogManager.onMessage(msg);
            }

            if(!this.dialogManager.isCancelable()) {
               this.dialogManager.onOpen();
            }
         } else if(this.dialogManager != null && this.dialogManager.isCancelable()) {
            this.dialogManager.onClose();
            this.dialogManager = null;
         }
      } catch (Exception ex) {
         Logger.error(LOG_TAG, "showWaitView", "Exception: " + ex.getMessage());
         this.dialogManager = null;
         ex.printStackTrace();
      }

   }

   protected void showReconnectDialog(final String pTitle, final String Message) {
      // No reconnect prompt once leaving. Other dialogs close, the countdown stops and a running
      // recording is broken off. Tag 1701 leaves the screen and 1700 restarts live view; back also
      // leaves.
      if(!this.exitAllowed) {
         if(this.dialogB != null && this.dialogB.isShowing()) {
            this.dialogB.dismiss();
         }

         if(this.alertDialog != null && this.alertDialog.isShowing()) {
            this.alertDialog.dismiss();
         }

         if(this.dialogA == null || !this.dialogA.isShowing()) {
            if(this.countdownTimer != null) {
               this.countdownTimer.cancel();
               this.countdownTimer = null;
               this.countdownActive = false;
            }

            this.dialogA = ((DialogHost)this.getActivity()).createTwoButtonDialog(this.getString(R.string.cancel), this.getString(R.string.reconnect), pTitle, Message, new ViewEventListener() {
               @Override
               public void onCheckedChange(CompoundButton dialogView, boolean isChecked) {
               }

               @Override
               public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
               }

               @Override
               public void onViewClick(View dialogView) {
                  if(((Integer)dialogView.getTag()).intValue() == CustomDialog.CODE_1701) {
                     CamLiveviewFragment.this.dialogA.dismiss();
                     CamLiveviewFragment.this.exitAllowed = true;
                     CamLiveviewFragment.this.popFragment();
                  } else if(((Integer)dialogView.getTag()).intValue() == CustomDialog.CODE_1700) {
                     CamLiveviewFragment.this.dialogA.dismiss();
                     CamLiveviewFragment.this.restartLiveView();
                  }

               }
            }, false);
            // The recording is broken off before the dialog shows, so its file is converted from
            // what was captured so far.
            if(this.isPaused) {
               this.breakRecord();
            }

            this.dialogA.show();
            this.dialogA.setOnKeyListener(new DialogInterface.OnKeyListener() {
               @Override
               public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                  // Back is handled like Cancel. Returning true consumes every key, so the prompt
                  // cannot be dismissed any other way.
                  if(keyCode == KeyEvent.KEYCODE_BACK) {
                     CamLiveviewFragment.this.dialogA.dismiss();
                     CamLiveviewFragment.this.exitAllowed = true;
                     CamLiveviewFragment.this.popFragment();
                  }

                  return true;
               }
            });
         }

      }
   }

   protected void showConfirmDialog(final String pTitle, final String Message, final boolean exitOnOk) {
      // Same single-dialog rule as the reconnect prompt; exitOnOk decides whether OK or back also
      // leaves the screen.
      if(this.dialogB != null && this.dialogB.isShowing()) {
         this.dialogB.dismiss();
      }

      if(this.alertDialog != null && this.alertDialog.isShowing()) {
         this.alertDialog.dismiss();
      }

      if(this.dialogA == null || !this.dialogA.isShowing()) {
         this.dialogA = ((DialogHost)this.getActivity()).createOneButtonDialog(this.getString(R.string.alert_button_ok), pTitle, Message, new ViewEventListener() {
            @Override
            public void onCheckedChange(CompoundButton dialogView, boolean isChecked) {
            }

            @Override
            public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onViewClick(View dialogView) {
               if(((Integer)dialogView.getTag()).intValue() == CustomDialog.CODE_1702) {
                  CamLiveviewFragment.this.dialogA.dismiss();
                  if(exitOnOk) {
                     CamLiveviewFragment.this.exitAllowed = true;
                     CamLiveviewFragment.this.popFragment();
                  }
               }

            }
         }, false);
         if(this.isPaused) {
            this.breakRecord();
         }

         this.dialogA.show();
         this.dialogA.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
               if(keyCode == KeyEvent.KEYCODE_BACK) {
                  CamLiveviewFragment.this.dialogA.dismiss();
                  if(exitOnOk) {
                     CamLiveviewFragment.this.exitAllowed = true;
                     CamLiveviewFragment.this.popFragment();
                  }
               }

               return true;
            }
         });
      }

   }

   protected void showNoInternetDialog() {
      // Tag 1701 leaves; 1700 opens the airplane-mode settings and keeps the dialog if that screen
      // cannot start.
      if(this.dialogB != null && this.dialogB.isShowing()) {
         this.dialogB.dismiss();
      }

      if(this.alertDialog != null && this.alertDialog.isShowing()) {
         this.alertDialog.dismiss();
      }

      if(this.dialogA == null || !this.dialogA.isShowing()) {
         this.dialogA = ((DialogHost)this.getActivity()).createTwoButtonDialog(this.getString(R.string.cancel), this.getString(R.string.settings), this.getString(R.string.warning), this.getString(R.string.no_internet_errmsg), new ViewEventListener() {
            @Override
            public void onCheckedChange(CompoundButton dialogView, boolean isChecked) {
            }

            @Override
            public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onViewClick(View dialogView) {
               if(((Integer)dialogView.getTag()).intValue() == CustomDialog.CODE_1701) {
                  CamLiveviewFragment.this.dialogA.dismiss();
                  CamLiveviewFragment.this.exitAllowed = true;
                  CamLiveviewFragment.this.popFragment();
               } else if(((Integer)dialogView.getTag()).intValue() == CustomDialog.CODE_1700) {
                  Intent intent = new Intent("android.settings.AIRPLANE_MODE_SETTINGS");

                  try {
                     CamLiveviewFragment.this.getActivity().startActivity(intent);
                     CamLiveviewFragment.this.dialogA.dismiss();
                  } catch (Exception ex) {
                     ex.printStackTrace();
                  }
               }

            }
         }, false);
         this.dialogA.show();
         this.dialogA.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
               if(keyCode == KeyEvent.KEYCODE_BACK) {
                  CamLiveviewFragment.this.dialogA.dismiss();
                  CamLiveviewFragment.this.exitAllowed = true;
                  CamLiveviewFragment.this.popFragment();
               }

               return true;
            }
         });
      }

   }

   protected void showFirmwareUpgradeDialog() {
      // Tag 1701 stores the dismissal for this MAC and resumes playback. Tag 1700, while video
      // plays, marks the upgrade and leaves, so the stop and destroy path forwards it; otherwise
      // the upgrade event goes out at once with the camera index. The key listener consumes every
      // key, back included.
      if(this.dialogB == null || !this.dialogB.isShowing()) {
         this.dialogB = ((DialogHost)this.getActivity()).createTwoButtonDialog(this.getString(R.string.cancel), this.getString(R.string.new_firmware_upgrade), this.getString(R.string.new_firmware_available), this.getString(R.string.new_firmware_available_msg), new ViewEventListener() {
            @Override
            public void onCheckedChange(CompoundButton dialogView, boolean isChecked) {
            }

            @Override
            public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onViewClick(View dialogView) {
               if(((Integer)dialogView.getTag()).intValue() == CustomDialog.CODE_1701) {
                  // This button records the prompt for this MAC, so it is not shown again, and resumes
                  // live view.
                  CamLiveviewFragment.this.writeFwDialogFlag(CamLiveviewFragment.this.camera.getMacAddress());
                  CamLiveviewFragment.this.dialogB.dismiss();
                  CamLiveviewFragment.this.startLiveView();
               } else if(((Integer)dialogView.getTag()).intValue() == CustomDialog.CODE_1700) {
                  CamLiveviewFragment.this.showWaitView(false, "");
                  CamLiveviewFragment.this.dialogB.dismiss();
                  if(CamLiveviewFragment.this.isVideoReady()) {
                     CamLiveviewFragment.this.firmwareUpgradePending = true;
                     CamLiveviewFragment.this.popFragment();
                  } else {
                     String version = "" + CamLiveviewFragment.this.camera.getIndex();
                     ((DialogHost)CamLiveviewFragment.this.getActivity()).handleEvent("id_firmwareupgrade", version);
                  }
               }

            }
         }, false);
         this.dialogB.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
               return true;
            }
         });
         this.dialogB.show();
      }

   }

   protected void showOverRecordingAlert() {
      // Shown when the 180 s recording timer finishes; it is closed by its button's id, not by a
      // tag.
      try {
         if(this.dialogD == null || !this.dialogD.isShowing()) {
            this.dialogD = ((DialogHost)this.getActivity()).createOneButtonDialog(this.getString(R.string.alert_button_ok), this.getString(R.string.reminder), this.getString(R.string.OVER_RECORDING_ALERT_MSG), new ViewEventListener() {
               @Override
               public void onCheckedChange(CompoundButton dialogView, boolean isChecked) {
               }

               @Override
               public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
               }

               @Override
               public void onViewClick(View dialogView) {
                  if(dialogView.getId() == R.id.buttonDone) {
                     CamLiveviewFragment.this.dialogD.dismiss();
                  }

               }
            }, false);
            this.dialogD.show();
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   protected void showCapacityAlert() {
      // Shown instead of starting a recording when free space is low.
      try {
         if(this.capacityDialog == null || !this.capacityDialog.isShowing()) {
            this.capacityDialog = ((DialogHost)this.getActivity()).createOneButtonDialog(this.getString(R.string.cancel), this.getString(R.string.reminder), this.getString(R.string.CAPACITY_ALERT_MSG), new ViewEventListener() {
               @Override
               public void onCheckedChange(CompoundButton dialogView, boolean isChecked) {
               }

               @Override
               public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
               }

               @Override
               public void onViewClick(View dialogView) {
                  if(dialogView.getId() == R.id.buttonDone) {
                     CamLiveviewFragment.this.capacityDialog.dismiss();
                  }

               }
            }, false);
            this.capacityDialog.show();
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }
    protected CustomDialog stopRecordDialog;
    protected ConnectionConfig connectionConfig;

    protected boolean settingsPending = false;
    private boolean playerStopped;


    protected void showStopRecordingDialog() {
        // Asked when the host's back arrives during a recording: 1700 stops the recording and
        // converts it, 1701 only closes the dialog.
        try {
            if (stopRecordDialog == null || !stopRecordDialog.isShowing()) {
                stopRecordDialog = ((DialogHost) getActivity()).createTwoButtonDialog(
                        getString(R.string.no),
                        getString(R.string.yes),
                        getString(R.string.reminder),
                        getString(R.string.STOP_RECORDING_ALERT_MSG), new CustomDialog.ViewEventListener() {
                            @Override
                            public void onViewClick(View v) {
                                if (((Integer) v.getTag()).intValue() == CustomDialog.CODE_1701) {
                                    stopRecordDialog.dismiss();
                                } else if (((Integer) v.getTag()).intValue() == CustomDialog.CODE_1700) {
                                    stopRecord();
                                    stopRecordDialog.dismiss();
                                }
                            }

                            @Override
                            public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {

                            }

                            @Override
                            public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {

                            }
                        }, false);
                stopRecordDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void showDownloadDialog() {
        // The download URL is read before the dialog is built. Later (1701) stores the dismissal
        // and starts playback; download (1700) opens the URL and leaves live view unstarted.
        try {
            String url = (String) getDataManager().getData("Android");
            if (alertDialog == null || !alertDialog.isShowing()) {
                alertDialog = ((DialogHost) getActivity()).createTwoButtonDialog(
                        getString(R.string.later),
                        getString(R.string.UI_BTN_DOWNLOAD),
                        getString(R.string.reminder),
                        getString(R.string.fw_gen2_promotion), new CustomDialog.ViewEventListener() {
                            @Override
                            public void onViewClick(View v) {
                                if (((Integer) v.getTag()).intValue() == CustomDialog.CODE_1701) {
                                    writeGen2DialogFlag(camera.getMacAddress());
                                    alertDialog.dismiss();
                                    startLiveView();

                                } else if (((Integer) v.getTag()).intValue() == CustomDialog.CODE_1700) {
                                    try {
                                        alertDialog.dismiss();
                                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {

                            }

                            @Override
                            public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {

                            }
                        }, false);
                // block the back key while the dialog is shown
                alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        return true;
                    }
                });
                alertDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    protected void startCountdown() {
        // idleTimeout holds the time left of the last timer (onTick writes it) unless reset to
        // 300000, so a stream restart within a session, such as a resolution change, continues
        // from there: 125000 left shows ": 125". The countdown becomes visible in its last minute.
        if (idleTimeout != 5 * 60 * 1000) {
            countdownMillis = idleTimeout;
        }

        countDownText.setText(": " + String.valueOf(countdownMillis / 1000));
        // An existing timer is restarted with its original length instead of being rebuilt.
        if (countdownTimer == null) {
            countdownTimer = new CountDownTimer(countdownMillis, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {


                    idleTimeout = millisUntilFinished;

                    countDownText.setText(": " + millisUntilFinished / 1000);

                    if (millisUntilFinished < 60 * 1000 &&
                            countdownLayout.getVisibility() != View.VISIBLE) {

                        // The visibility change is posted after this tick; the layout shows only
                        // while the toolbar is visible, but countdownActive is set either way.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (panelFlipper.getVisibility() == View.VISIBLE) {
                                    countdownLayout.setVisibility(View.VISIBLE);
                                }
                                countdownActive = true;
                            }
                        });


                    }
                }

                @Override
                public void onFinish() {
                    // At zero the recording stops, the stream and session are released, and a
                    // reconnect prompt reports the time limit.
                    if (isPaused) stopRecord();

                    countdownTimer.cancel();
                    countdownTimer = null;
                    countDownText.setText(": 0");

                    //stop playing video

                    if (camera.getDeviceKind() == CameraModels.DeviceKind.CAMERA_DEVICE) {
                        if (camPlayer != null) camPlayer.stopAndNotify(false);
                    } else if (camera.getDeviceKind() == CameraModels.DeviceKind.NVR_DEVICE) {
                        if (camPlayer != null) camPlayer.releaseSurface();
                    }
                    releaseSession();
                    showReconnectDialog(getString(R.string.connection_timeout_info), getString(R.string.time_limit_errmsg));
                }

            };
        }
        countdownTimer.start();
    }

    protected void restartLiveView() {
        // The viewing limit restarts at 5 minutes. An NVR only drops its tunnel connection here; a
        // camera restarts playback if its controller survived, or reconnects from the start after
        // releaseSession dropped it.
        countdownMillis = 5 * 60 * 1000;
        idleTimeout = 5 * 60 * 1000;
        countdownLayout.setVisibility(View.INVISIBLE);
        countdownActive = false;
        showWaitView(true, getString(R.string.progressLoadSettings));

        if (camera.getDeviceKind() == CameraModels.DeviceKind.NVR_DEVICE) {
            unregisterListeners();
        } else {
            if (playerController != null) {
                if (camPlayer != null) {
                    startLiveView();
                }
            } else {
                connectCamera();
            }
        }
    }


    @Override
    protected CallbackFragment.BarConfig createBarConfig() {
        // backgroundColor comes from getSelectedIndex and titleColor from getAccentColor; a camera
        // outside the tablet layout gets the Live view title and a menu button that opens
        // CamMenuFragment.
        if (deviceInfo != null) {
            actionBarInfo = new CallbackFragment.BarConfig();
            actionBarInfo.backgroundColor = deviceInfo.getSelectedIndex();
            actionBarInfo.titleColor = deviceInfo.getAccentColor();

            if (deviceInfo.getDevice().getDeviceKind() == CameraModels.DeviceKind.NVR_DEVICE) {
                actionBarInfo.title = deviceInfo.getDevice().getName();
            } else if (deviceInfo.getDevice().getDeviceKind() == CameraModels.DeviceKind.CAMERA_DEVICE) {
                if (deviceInfo.isNightModeOn()) {
                    actionBarInfo.title = deviceInfo.getDevice().getName();
                } else {
                    actionBarInfo.title = getString(R.string.Live_view);
                    actionBarInfo.rightImageRes = R.drawable.btn_menu;
                }
            }
            return actionBarInfo;
        }
        return null;
    }

    @Override
    protected void onLeftBarClick() {

    }

    @Override
    protected void onRightBarClick() {
        // The camera menu cannot open while recording.
        if (!isPaused) {
            pushFragment(new CamMenuFragment(), "CamMenu");
        }
    }

    @Override
    protected void applyBarConfig(CallbackFragment.BarConfig config) {
        // The tablet layout outside full screen gets a custom bar; otherwise the base bar is used.
        // With a null config the custom bar's buttons are set up but the bar is not installed.
        if (getActivity() == null || deviceInfo == null) {
            return;
        }
        if (deviceInfo.isNightModeOn() && !actionBarShown) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View v = inflater.inflate(R.layout.actionbar_tablet, null);

            ViewGroup titleLayout = getTitleLayout();
            TextView title = (TextView) v.findViewById(R.id.barTitle);
            ImageButton imgBtn1 = (ImageButton) v.findViewById(R.id.barRightImage1);
            ImageButton imgBtn2 = (ImageButton) v.findViewById(R.id.barRightImage2);
            ImageButton imgBtn3 = (ImageButton) v.findViewById(R.id.barRightImage3);
            ImageButton imgBtn4 = (ImageButton) v.findViewById(R.id.barRightImage4);
            ImageButton imgBtnRemove = (ImageButton) v.findViewById(R.id.barRightImageRemove);
            ImageButton imgBtnUpgrade = (ImageButton) v.findViewById(R.id.barRightImageUpgrade);

            imgBtn1.setSelected(true);
            imgBtn2.setSelected(false);
            imgBtn3.setSelected(false);
            imgBtn4.setSelected(false);
            imgBtnRemove.setSelected(false);
            imgBtnUpgrade.setSelected(false);

            // Multiview needs the PLUS edition, an owned device and at least two devices; NVRs
            // lose playback, settings and multiview.
            if (deviceInfo.getEdition() == AppState.Edition.PLUS && !deviceInfo.getDevice().isShared() && deviceInfo.getDevices().size() >= 2) {
                imgBtn4.setVisibility(View.VISIBLE);
            } else {
                imgBtn4.setVisibility(View.GONE);
            }

            if (deviceInfo.getDevice().getDeviceKind() == CameraModels.DeviceKind.NVR_DEVICE) {
                imgBtn3.setVisibility(View.GONE);
                imgBtn2.setVisibility(View.GONE);
                imgBtn4.setVisibility(View.GONE);
            }
            if (deviceInfo.getDevice().isShared()) {
                if (!deviceInfo.getDevice().getModelInfo().playbackSupported || deviceInfo.getDevice().getModelInfo().playbackHidden) {
                    imgBtn2.setVisibility(View.GONE);
                }
            } else {
                if (!deviceInfo.getDevice().getModelInfo().playbackSupported || deviceInfo.getDevice().getModelInfo().playbackHidden) {
                    imgBtn2.setVisibility(View.GONE);
                }
                imgBtnUpgrade.setVisibility(View.VISIBLE);
                imgBtnRemove.setVisibility(View.VISIBLE);
            }
            if (config != null) {
                title.setText(config.title);
                title.setTextColor(config.titleColor);
                v.setBackgroundColor(config.backgroundColor);

                titleLayout.removeAllViews();
                titleLayout.addView(v);
                titleLayout.setVisibility(View.VISIBLE);
            }
            imgBtn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isPaused) {
                        // go to playback
                        pushFragment(new PlaybackMainLandFragment(), "PlaybackMainpageLand");
                    }
                }
            });
            imgBtn3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isPaused) {
                        // go to settings
                        if (deviceInfo.isNightModeOn() && playerStopped) {
                            // With the player already stopped, settings open at once; otherwise
                            // settingPending is set and onStreamStopped opens them after the
                            // stream stops.
                            actionHandler.sendMessage(actionHandler.obtainMessage(0, MessageType.START_SETTING));
                        } else {
                            settingPending = true;
                            if (camPlayer != null) camPlayer.stopAndNotify(false);
                        }
                    }
                }
            });
            imgBtn4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isPaused) {
                        // Same deferral for multiview through multiviewPending.
                        if (deviceInfo.isNightModeOn() && playerStopped) {
                            actionHandler.sendMessage(actionHandler.obtainMessage(0, MessageType.START_MULTIVIEW));
                        } else {
                            multiviewPending = true;
                            if (camPlayer != null) camPlayer.stopAndNotify(false);
                        }
                    }
                }
            });
            imgBtnUpgrade.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pushFragment(new CamFirmwareFragment(deviceInfo), "CamFirmware");
                }
            });
            imgBtnRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pushFragment(new CamRemoveDeviceFragment(), "CamRemoveDevice");
                }
            });
        } else {
            super.applyBarConfig(config);
        }
    }

    @Override
    protected BottomBarConfig getBottomBarConfig() {
        return null;
    }

    @Override
    protected boolean showHeader() {
        return false;
    }

    @Override
    protected void onOkClick() {

    }

    @Override
    protected void onLeftClick() {

    }

    @Override
    protected void onRightClick() {

    }

    // tunnel connection events
    @Override
    public void onTunnelEvent(int nEvent, Object strMsg) {
        // Only events whose number matches this device are handled. READY stores the connection
        // type and tunnel ports for a camera and calls handleConnectionReady, or updates the NVR
        // channel and reconnects; ERROR codes map to MessageType values; CLOSED counts as a
        // time-out.
        try {
            if (nEvent == camera.getMydlinkNo()) {
                CameraSettings.TunnelEvent pnMsg = (CameraSettings.TunnelEvent) strMsg;
                if (pnMsg != null) {
                    switch (pnMsg.getState()) {
                        case TUNNEL_CONN_STATE_READY:
                            Logger.info(LOG_TAG, "onEventRcv", "TUNNEL_CONN_STATE_READY " + nEvent);
                            Logger.info(LOG_TAG, "onEventRcv", "getType=" + pnMsg.getType());
                            Logger.debug(LOG_TAG, "onEventRcv", " GetLiveViewLog => TUNNEL_CONN_STATE_READY " + dateFormat.format(System.currentTimeMillis()));
                            camera.setMydlinkNo(pnMsg.getId());
                            if (camera.getDeviceKind() == CameraModels.DeviceKind.CAMERA_DEVICE) {
                                camera.setConnectionType(pnMsg.getType());

                                // Port slot 1 is HTTP, slot 2 goes to index and stream port 1 to
                                // total.
                                CameraSettings.TunnelInfo conn = tunnelManager.getTunnel(camera.getMydlinkNo());
                                if (conn != null) {
                                    Logger.info(LOG_TAG, "onEventRcv", "ip " + conn.getHost());
                                    Logger.info(LOG_TAG, "onEventRcv", "port=" + conn.getPort(1) + " port=" + conn.getPort(2) + " port=" + conn.getStreamPort(1));
                                    camera.setHost(conn.getHost());
                                    camera.setPort(conn.getPort(1));
                                    camera.setIndex(conn.getPort(2));
                                    camera.setTotal(conn.getStreamPort(1));

                                    handleConnectionReady();
                                }
                            } else {
                                CameraSettings.TunnelInfo nvr = TunnelManager.getInstance().getTunnelState();
                                if (nvr != null) {
                                    CameraInfo info = NvrCameraManager.getInstance().getCurrentCamera();
                                    info.setDeviceName(nvr.getHost());
                                    info.setDeviceId(nvr.getStreamPort(1));
                                    connectNvr();
                                }
                            }
                            break;
                        case TUNNEL_CONN_STATE_ERROR:
                            Logger.info(LOG_TAG, "onEventRcv", "TUNNEL_CONN_STATE_ERROR " + nEvent);
                            // Error codes not listed here are ignored, leaving the wait view to
                            // time out.
                            if (pnMsg.getErrorCode() == TunnelWorker.ErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT) {
                                messageHandler.sendMessage(messageHandler.obtainMessage(0, MessageType.Tunnel_Establish_Time_Out));
                            } else if (pnMsg.getErrorCode() == TunnelWorker.ErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_UNEXPECTED_CONTENT) {
                                messageHandler.sendMessage(messageHandler.obtainMessage(0, MessageType.Tunnel_Unexpected_Content));
                            } else if (pnMsg.getErrorCode() == TunnelWorker.ErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_ESTABLISH_FAIL) {
                                messageHandler.sendMessage(messageHandler.obtainMessage(0, MessageType.Tunnel_Establish_Fail));
                            } else if (pnMsg.getErrorCode() == TunnelWorker.ErrorCode.TUNNEL_ERROR_CODE_MAX_USERS) {
                                messageHandler.sendMessage(messageHandler.obtainMessage(0, MessageType.Tunnel_Maximum_Connections));
                            } else if (pnMsg.getErrorCode() == TunnelWorker.ErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_INVALID_INFORMATION_1) {
                                messageHandler.sendMessage(messageHandler.obtainMessage(0, MessageType.Tunnel_Invalid_Information_1));
                            } else if (pnMsg.getErrorCode() == TunnelWorker.ErrorCode.TUNNEL_ERROR_CODE_DEVICE_NOT_READY) {
                                messageHandler.sendMessage(messageHandler.obtainMessage(0, MessageType.Tunnel_Device_Not_Ready));
                            } else if (pnMsg.getErrorCode() == TunnelWorker.ErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER) {
                                messageHandler.sendMessage(messageHandler.obtainMessage(0, MessageType.Tunnel_Establish_Fail));
                            } else if (pnMsg.getErrorCode() == TunnelWorker.ErrorCode.TUNNEL_ERROR_CODE_RELAY_SERVER_FULL) {
                                messageHandler.sendMessage(messageHandler.obtainMessage(0, MessageType.Tunnel_Server_Full));
                            } else if (pnMsg.getErrorCode() == TunnelWorker.ErrorCode.TUNNEL_ERROR_CODE_DEVICE_NOT_READY_TUNNEL_MSG_NOT_SENT) {
                                messageHandler.sendMessage(messageHandler.obtainMessage(0, MessageType.Tunnel_Msg_Not_Sent));
                            }
                            break;
                        case TUNNEL_CONN_STATE_CLOSED:
                            Logger.info(LOG_TAG, "onEventRcv", "TUNNEL_CONN_STATE_CLOSED " + nEvent);
                            messageHandler.sendMessage(messageHandler.obtainMessage(0, MessageType.Tunnel_Establish_Time_Out));
                            break;
                        case TUNNEL_CONN_STATE_NOT_READY:
                            Logger.info(LOG_TAG, "onEventRcv", "TUNNEL_CONN_STATE_NOT_READY " + nEvent);
                            messageHandler.sendMessage(messageHandler.obtainMessage(0, MessageType.Tunnel_Device_Not_Ready));
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (Exception ex) {
            // A wrong event object type also lands here and is only logged.
            Logger.error(LOG_TAG, "onEventRcv", "Exception: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    protected boolean isVideoReady() {
        // Playing means the player's surface reports isPlaying(); no player or surface counts as
        // not ready.
        if (camPlayer != null && camPlayer.getSurfaceView() != null) {
            return camPlayer.getSurfaceView().isPlaying();
        }
        return false;
    }

    private void showMultiviewPage() {
        // Opens multiview on the page holding this camera, four per page: index 9 gives page 2.
        // With the PLUS edition and the pager already open it does nothing; an unmatched camera
        // opens page 0.
        int activePage = 0;
        if (deviceInfo.getEdition() == AppState.Edition.PLUS) {
            if ((MultiviewFragment) ((DialogHost) getActivity()).findFragment("CamMultiviewPager") != null) return;
        }
        for (int i = 0; i < deviceInfo.getDevices().size(); i++) {
            //refer camera id to get correct index and active page
            if (deviceInfo.getDevices().get(i).getDeviceId().equals(camera.getDeviceId())) {
                // four cameras per page
                while (i >= (activePage + 1) * 4) activePage++;
                break;
            }
        }
        Logger.info(LOG_TAG, "onClick", "TOTAL devices=" + deviceInfo.getDevices().size() + ", ActivePage=" + activePage);
        MultiviewFragment fragment = new MultiviewFragment(deviceInfo);

        fragment.setActivePage(activePage);
        pushFragment(fragment, "CamMultiviewPager");
        ((DialogHost) getActivity()).handleMasterView("id_hide_masterview", null);
    }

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
	protected Button toggleButton;
	protected Button menuButton;
	protected Button switchButton;
	protected Button extraButton;
	protected CustomDialog messageDialog;
	protected boolean needsReload = false;

	/**
	 * Elapsed recording seconds written by the recording timer; used as clip duration in the
	 * conversion.
	 */
	protected long lastActionTime = 0L;

	/**
	 * Temporary and output paths of the last recording, filled by breakRecord and read by its
	 * conversion and cleanup.
	 */
	private String videoH264Path = "";
	private String audioRawPath = "";
	private String audioWavPath = "";
	private String audioAacPath = "";
	private String videoMp4Path = "";
	private String outputMp4Path = "";
	/**
	 * Frame size taken from mediaView when the recording breaks, passed to the MP4 combiner.
	 */
	private int resWidth = 320;
	private int resHeight = 480;

	/**
	 * True between onSaveInstanceState and the next onResume; onStop uses it to pick the stop
	 * mode.
	 */
	private boolean stateSaved;

	/**
	 * Decodes messages the same way as CountdownHandler: what is a CountdownAction ordinal.
	 */
	protected static class CountdownViewHandler extends Handler {
		private final WeakReference<CamLiveviewFragment> fragmentRef;

		public CountdownViewHandler(CamLiveviewFragment fragment) {
			fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		public void handleMessage(Message message) {
			try {
				CamLiveviewFragment fragment = fragmentRef.get();
				if (fragment != null) {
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

	/**
	 * Posts the same WaitView_Timeout message as WaitTimeoutListener.
	 */
	private class WaitViewTimeoutListener implements LoadingDialogs.TimeoutListener {
		@Override
		public void onTimeout() {
			// The MessageHandler switches on the MessageType in obj; what = 0 is not read.
			CamLiveviewFragment.this.messageHandler.sendMessage(
					CamLiveviewFragment.this.messageHandler.obtainMessage(0, MessageType.WaitView_Timeout));
		}
	}

	@Override
	public void onResume() {
		// Window flag 128 is added here and cleared in onStop and onDestroy; when isNightModeOn()
		// is false the requested orientation is set to 4.
		super.onResume();

		if (this.deviceInfo != null) {

			Logger.debug(LOG_TAG, "onResume", "start");

			stateSaved = false;

			getActivity().getWindow().addFlags(128);
			if (this.deviceInfo.isNightModeOn() == false)
				getActivity().setRequestedOrientation(4);

			// onStop removed this listener, so every resume adds it back.
			if (this.tunnelManager != null) {
				this.tunnelManager.addListener(this);
			}

			// needsReload is set only in onStop, so a first resume never reconnects. A camera
			// connects only if no playerController is left, while an NVR always reconnects.
			if (this.needsReload && !this.viewsReady) {
				this.needsReload = false;
				// Dialogs left from before the stop are closed before reconnecting.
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
					if (this.playerController == null) {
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
		// Marks that state was saved before the coming onStop.
		stateSaved = true;
		super.onSaveInstanceState(bundle);
	}

	@Override
	public void onStop() {
		// Stop path: talk and countdown stop, the viewing limit resets, the stream stops,
		// listeners and babycam tasks are released, window and orientation are restored and a
		// running recording is broken off. needsReload and viewsReady then let onResume reconnect.
		super.onStop();
		this.needsReload = true;
		this.viewsReady = false;
		ViewManager.setLoginFlag(false);

		// 플레이어/세션 중지.
		stopTalking();
		
		if (this.countdownTimer != null) {
			this.countdownTimer.cancel();
			this.countdownTimer = null;
			this.countdownActive = false;
		}

		idleTimeout = 300000L;

		boolean bool = AppUtils.getBabyAudioEnabled(getActivity(), this.camera.getMacAddress());

		// When the app's package name matches a fixed name, babycam audio is enabled for this
		// camera and state was saved first, the player stops with stopAndRecover; otherwise with
		// stopAndNotify.
		if ((getActivity().getPackageName().compareToIgnoreCase("com.drarano.mydlinkbaby") == 0) && (bool) && (stateSaved)) {
			if (this.camPlayer != null) {
				this.camPlayer.stopAndRecover(false);
			}
		} else {
			if (this.camPlayer != null) {
				this.camPlayer.stopAndNotify(false);
			}
		}

		unregisterListeners();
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
		// With the action bar shown, back only hides it. Otherwise the fragment allows the exit and
		// tears everything down, and pops right away only if exitAllowed was already set. If not,
		// the stopped stream's STOP_LIVEVIEW pops it (readyToDestroy).
		if (this.actionBarShown && !this.exitAllowed) {
			toggleFullScreen();
		} else {
			Logger.debug(LOG_TAG, "goBack", "start");
			// popNow is read before exitAllowed is set, so the fragment pops at once only if
			// leaving was already allowed; otherwise STOP_LIVEVIEW pops it later.
			boolean popNow = this.exitAllowed;
			this.exitAllowed = true;
			showWaitView(true, "");
			stopAll();

			if (popNow) {
				super.popFragment();
			}
		}
	}

	protected void stopAll() {
		// Full teardown: countdown, NVR stream, player and views, the cached client and connection
		// for this MAC, listeners and tunnel, then the three panels.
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
		PlayerCache.getInstance().releaseConnection(this.camera.getMacAddress());
		if (this.playerController != null) {
			this.playerController = null;
		}

		ViewManager.setLoginFlag(false);

		if (this.babyCamDetect) {
			releaseRequestManager();
		}
		unregisterListeners();
		if (this.tunnelManager != null) {
			this.tunnelManager.stopTunnel(this.camera.getMydlinkNo());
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
		// Reached through STOP_LIVEVIEW once the stopped stream has reported back.
		Logger.debug(LOG_TAG, "readyToDestroy", "start");
		super.popFragment();
	}

	@Override
	public void onDestroy() {
		// PT_Control analytics record 2 for arrow mode and 1 for gesture mode. When
		// deviceInfo.isSoundOn() is false, the selection is cleared by MAC key for cameras or the
		// tunnel callback for NVRs, the master view returns in the tablet layout and a pending
		// firmware upgrade is forwarded with the device number.
		showWaitView(false, "");
		if (this.prefs != null) {
			if (this.prefs.getBoolean("arrowmode", false))
				AnalyticsTracker.getInstance(getActivity()).sendEvent("Liveview", "PT_Control", "2", 1L);
			else {
				AnalyticsTracker.getInstance(getActivity()).sendEvent("Liveview", "PT_Control", "1", 1L);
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
		if (this.audioPlayer != null) {
			this.audioPlayer.stop();
		}
		getActivity().getWindow().clearFlags(128);

		if ((this.deviceInfo != null) && (!this.deviceInfo.isNightModeOn())) {
			getActivity().setRequestedOrientation(1);
		}

		if ((this.deviceInfo != null) && (!this.deviceInfo.isSoundOn())) {
			if (this.camera.getDeviceKind() == DeviceKind.CAMERA_DEVICE) {
				String mac = this.camera.getMacAddress();
				mac = mac.replace(":", "").toLowerCase();
				((DialogHost) getActivity()).handleEvent("id_clearselection", mac);
			} else if (this.camera.getDeviceKind() == DeviceKind.NVR_DEVICE) {
				TunnelManager.getInstance().clearCallback();
			}

			if ((this.deviceInfo != null) && (this.deviceInfo.isNightModeOn())) {
				((DialogHost) getActivity()).handleMasterView("id_show_masterview", null);
			}

			if (this.firmwareUpgradePending) {
				String mydlinkNo = "" + this.camera.getMydlinkNo();
				((DialogHost) getActivity()).handleEvent("id_firmwareupgrade", mydlinkNo);
			}
		}

		if (this.isPaused) {
			breakRecord();
		}

		super.onDestroy();
	}

	protected void releaseSession() {
		// Like stopAll but keeps the shared TunnelManager listeners and the panels; used when a
		// time-out or connection error ends the session.
		if (this.countdownTimer != null) {
			this.countdownTimer.cancel();
			this.countdownTimer = null;
			this.countdownActive = false;
		}

		if (this.camPlayer != null)
			this.camPlayer.stopAndNotify(true);

		ApiClientFactory.getInstance()
				.releaseClient(this.camera.getMacAddress());

		PlayerCache.getInstance().releaseConnection(this.camera.getMacAddress());

		if (this.playerController != null) {
			this.playerController = null;
		}

		if (this.tunnelManager != null) {
			this.tunnelManager.stopTunnel(this.camera.getMydlinkNo());
			this.tunnelManager.removeListener(this);
		}
	}

	public void startStream() {
		// Stream value 8 selects H264 with rotation 8, any other value MJPEG with rotation 9;
		// frames come from the NVR manager's input stream.
		final PlayerOptions opts = new PlayerOptions();
		if(NvrCameraManager.getInstance().getCurrentCamera().getStream() == 8) {
			opts.setCodec(DecoderFactory.CodecType.H264);
			opts.setRotation(8);
		} else {
			opts.setCodec(DecoderFactory.CodecType.MJPEG);
			opts.setRotation(9);
		}
		opts.setMode(PlayerOptions.StreamMode.INPUTSTREAM);
		opts.setSourceName(NvrCameraManager.getInstance().getCurrentCamera().getCameraName());
		opts.setDataSource(NvrCameraManager.getInstance().getCurrentCamera().getExtra());
		this.camPlayer.setDevice(this.camera);
		this.camPlayer.startPlayback(opts, NvrCameraManager.getInstance().getInputStream(), NvrCameraManager.getInstance().getOutputStream());
	}
	public void stopNvrStream() {
		// Releases the surface, then pauses the NVR manager.
		this.camPlayer.releaseSurface();
		NvrCameraManager.getInstance().pause();
	}

	@Override
	public void onHostBack() {
		// Back during a recording asks before stopping instead of leaving.
		if (this.isPaused) {
			showStopRecordingDialog();
		} else {
			super.onHostBack();
		}
	}


	private String getDeviceName() {

		// Returns the profile type, such as H264, or an empty string when there is no camera or
		// profile.
		String videoRecTitle = "";

		if (camera != null) {
			ProfileInfo Info = camera.getProfileInfo();
			if (Info != null) videoRecTitle = Info.getProfileType();
		}

		return videoRecTitle;
	}


	// 녹화 경로 설정
	private String getRecordDir() {

		// The record directory is camUid, created on demand; since camUid ends with '/',
		// outputMp4Path joins names directly while the temporary paths add another '/'.
		String videoSavePath = "";
		videoSavePath = this.camUid;

		File file = new File(videoSavePath);
		if (file != null && !file.exists()) {
			file.mkdirs();
		}
		return videoSavePath;
	}



	private void startRecord() {
		// Setting isPaused first marks the recording for the rest of the screen.
		try {
			this.isPaused = true;

			this.lastActionTime = 0;

			setData("id_camera_recording", "true");
			if (this.babyCamDetect)
				this.babyCamLayout.setVisibility(View.GONE);

			// In the tablet layout or landscape the overlay moves: gravity 5 in full screen or
			// landscape, 1 otherwise.
			if ((this.deviceInfo.isNightModeOn() || this.landscape) && this.isPaused) {
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.videoRecLayout.getLayoutParams();

				if (this.actionBarShown) {
					lp.gravity = 5;
				} else if (this.landscape) {
					lp.gravity = 5;
				} else {
					lp.gravity = 1;
				}

				this.videoRecLayout.setLayoutParams(lp);
			}

			resetToolbar();
			scheduleAutoHide();

			// h264 녹화
			playerController.startRecording( getRecordDir() );

			String clipName = "";
			if (camera.hasMac()) {
				clipName = camera.getMacAddress();
				clipName = clipName.replaceAll(":", "");
			} else {
				clipName = String.valueOf(camera.getMydlinkNo());
			}

			mediaView.setRecClipName(clipName);
			mediaView.startRecording(getRecordDir());

			mediaView.setOnRecListener(new MediaView.RecordListener() {
				@Override
				public void onRecordFinished() {
					setCodecButtonEnabled(true);
				}
			});

			// The audio format is captured now for the later WAV and AAC conversion.
			this.sampleRate = this.playerController.getAudioHeader().sampleRate;
			this.bitsPerSample = this.playerController.getAudioHeader().bitsPerSample;
			this.channelCount = this.playerController.getAudioHeader().channelCount;

			setToolbarEnabled(false);
			videoRecLayout.setVisibility(View.VISIBLE);

			videoRecordIcon.setBackgroundResource(R.drawable.btn_record_off);

			blinkAnimator = ObjectAnimator.ofFloat(videoRecTitle, "alpha", new float[]{ 1.0F, 0.3F, 1.0F });

			blinkAnimator.setRepeatCount(ObjectAnimator.INFINITE);
			blinkAnimator.setInterpolator(new AccelerateInterpolator());
			blinkAnimator.setDuration(1500L);

			blinkAnimator.start();

			// Runs 180 s with 1 s ticks; the first tick fires at once and shows 00:00.
			this.hideCountDownTimer = new CountDownTimer(180000L, 1000L) {
				private int count = 0;

				public void onTick(long millisUntilFinished) {
					// count is the elapsed seconds: 75 gives minute 1 and second 15, shown as "
					// 01:15". Within 180 s the minute stays below 3.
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
					// The toolbar is disabled on every tick, so nothing can enable it while
					// recording.
					CamLiveviewFragment.this.setToolbarEnabled(false);
					CamLiveviewFragment.this.videoRecTime.setText(String.format("  %02d:%02d", new Object[]{Integer.valueOf(onMinute), Integer.valueOf(onSecond)}));

					count += 1;
				}

				public void onFinish() {
					CamLiveviewFragment.this.stopRecord();
					CamLiveviewFragment.this.showOverRecordingAlert();
				}

			}.start();
		}
		catch (Exception e) {
			// A failure rolls back each step: flag, player and view recording, data flag, overlays
			// and button look.
			Logger.error(LOG_TAG, "startRecord", "startRecord Exception");
			this.isPaused = false;
			if (this.playerController != null) this.playerController.abortRecording();
			mediaView.stopRecording();
			setData("id_camera_recording", "false");
			if (this.babyCamDetect) this.babyCamLayout.setVisibility(View.VISIBLE);
			if (this.blinkAnimator != null) {
				this.blinkAnimator.cancel();
				this.blinkAnimator = null;
			}
			setToolbarEnabled(true);
			videoRecLayout.setVisibility(View.GONE);
			videoRecordIcon.setBackgroundResource(R.drawable.btn_record_on);
		}
	}

	private void stopRecord() {
		// A normal stop passes the elapsed seconds to the player, resets the UI, then calls
		// breakRecord, which does the conversion.
		try {
			this.isPaused = false;

			setData("id_camera_recording", "false");

			if (this.babyCamDetect) this.babyCamLayout.setVisibility(View.VISIBLE);

			this.playerController.stopRecording(this.lastActionTime);
			mediaView.stopRecording();

			setToolbarEnabled(true);
			videoRecLayout.setVisibility(View.GONE);

			videoRecordIcon.setBackgroundResource(R.drawable.btn_record_on);
			setCodecButtonEnabled(false);

			if (this.blinkAnimator != null) {
				this.blinkAnimator.cancel();
				this.blinkAnimator = null;
			}

			if (this.hideCountDownTimer != null) {
				this.hideCountDownTimer.cancel();
				this.hideCountDownTimer = null;
			}
			// the stopped clip is converted to MP4 as a broken-off one is
			breakRecord();
		} catch (Exception e) {
			Logger.error(LOG_TAG, "stopRecord", "stopRecord Exception");
		}
	}

	public void breakRecord() {
		// Ends the recording, then builds the MP4 from the temporary files. Without audio.raw
		// every temporary file is deleted and no MP4 is made. Otherwise the raw audio becomes WAV
		// now, and 1.5 s later a worker thread encodes audio; the main thread then muxes and, on
		// result 0, deletes temporaries, scans the file and notifies.
		try {
			this.isPaused = false;

			setData("id_camera_recording", "false");

			if (this.babyCamDetect) this.babyCamLayout.setVisibility(View.VISIBLE);

			playerController.abortRecording();

			setToolbarEnabled(true);
			videoRecLayout.setVisibility(View.GONE);

			videoRecordIcon.setBackgroundResource(R.drawable.btn_record_on);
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
			final String videoRecTime = this.mediaView.getRecordName();
			resWidth = this.mediaView.getResW();
			resHeight = this.mediaView.getResH();
			// Path example with camUid /r/ and record name clip1: /r//clip1.h264 for the video and
			// /r/clip1.mp4 for the output.
			this.videoH264Path = (dirStr + "/" + videoRecTime + ".h264");
			this.audioRawPath = (dirStr + "/" + "audio.raw");
			this.audioWavPath = (dirStr + "/" + "audio.wav");
			this.audioAacPath = (dirStr + "/" + "audio.aac");
			this.videoMp4Path = (dirStr + "/" + "video.mp4");
			this.outputMp4Path = dirStr + videoRecTime + ".mp4";

			File rawFile = new File(this.audioRawPath);

			boolean flag = false;

			if (rawFile.exists()) flag = true;

			if (flag == false) {
				Logger.info(LOG_TAG, "breakRecord", "audio raw file not found");
				deleteTempRecordFiles();
			} else {
				convertToWaveFile(this.audioRawPath, this.audioWavPath);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {

						final long sampleRate = CamLiveviewFragment.this.sampleRate;
						// byteRate is sampleRate x bits x channels, e.g. 44100 x 16 x 1 = 705600.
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

								// Encoder outcome: -1 for a missing or under-50-byte WAV; from API
								// 24, 1 when both the AAC and a video-only MP4 exist and the mux
								// returned 0, else -1; below 24, wavToAac's 0 or -1.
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

								if ((encoderResult == 0) || (encoderResult == -1) || (encoderResult == 1)) {
									final int outcome = encoderResult;
									new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
										public void run() {
											// Outcome 0 combines H264 with AAC, -1 combines video
											// only, and 1 muxes the video-only MP4 with the AAC;
											// the result must be 0 to count as success.
											int muxResult = -1;

											if (outcome == 0)
												muxResult = combineToMp4(h264Path, aacPath, outputPath, width, height, (int)lastActionTime);
											else if (outcome == -1)
												muxResult = combineToMp4(h264Path, "", outputPath, width, height, (int)lastActionTime);
											else if (outcome == 1) {
												AudioEncoder encoder = new AudioEncoder((int)sampleRate, (int)byteRate, channels);
												muxResult = encoder.muxAudioVideo(videoMp4Path, aacPath, outputPath);
											}

											if (muxResult == 0) {
												deleteTempRecordFiles();

												if (CamLiveviewFragment.this.getActivity() != null) {
													CamLiveviewFragment.this.getActivity().sendBroadcast(
															new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE",
																	Uri.fromFile(new File(CamLiveviewFragment.this.outputMp4Path))));
													showConvertCompleteNotification();

													showToast(getString(R.string.RECORDING_SUCCESS_MSG) + " : " + outputMp4Path);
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
		// encodeAac must return 100 for success (0); any other value gives -1. ADTS is only
		// logged.
		int nRet = -99;

		AudioEncoder iAac = new AudioEncoder(SAMPLE_RATE, BIT_RATE, CHANEL_COUNT);

		Logger.info(LOG_TAG, "wav2aac", "start toAac");
		// encodeAac reports the share of the input it encoded; all of it counts as success (0)
		nRet = iAac.encodeAac(new File(wavPath), aacPath) == 100 ? 0 : -1;
		Logger.info(LOG_TAG, "wav2aac", "end toAac result=" + nRet);

		String dbgStr = "wav2aac => wav=" + wavPath + ",aac=" + aacPath + ",sr=" + SAMPLE_RATE + ",br=" + BIT_RATE
				+ ",ch=" + CHANEL_COUNT + ",adts=" + ADTS;

		Logger.info(LOG_TAG, "wav2aac", dbgStr);

		return nRet;
	}


	// h264 + aac to mp4 : 입력 순서는 h264, aac, mp4 output 순
	int combineToMp4(String h264Path, String aacPath, String mp4Path, int FrameWidth, int FrameHeight, int time) {
		// Returns the combiner's result; callers treat 0 as success and pass an empty aacPath for
		// video-only output.
		int nRet = -99;

		Mp4Combiner iHhaa = new Mp4Combiner();

		Logger.info(LOG_TAG, "combine2mp4", "start toMp4");
		nRet = iHhaa.combine(h264Path, aacPath, mp4Path, FrameWidth, FrameHeight, time);
		Logger.info(LOG_TAG, "combine2mp4", "end toMp4 result=" + nRet);

		String dbgStr = "combine2mp4 => vFile=" + h264Path + " aFile=" + aacPath + " oFile=" + mp4Path + " fw="
				+ FrameWidth + " fh=" + FrameHeight + " time=" + time;

		Logger.info(LOG_TAG, "combine2mp4", dbgStr);

		return nRet;
	}

	// 파일 삭제
	void deleteFile(String path) {
		// Missing files and failed deletes are ignored.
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
		// The final MP4 is not among these, so a successful output survives cleanup.
		deleteFile(this.videoH264Path);
		deleteFile(this.audioRawPath);
		deleteFile(this.audioWavPath);
		deleteFile(this.audioAacPath);
		deleteFile(this.videoMp4Path);
	}

	// record 폴더 정리
	void clearRecordDir() {
		try {
			// A null or empty camUid means there is no directory to clean.
			String path = this.camUid;

			if (path == null) {
				return;
			}
			if (path.equals("")) {
				return;
			}


			// Fixed temporary names first, then every .h264 file in the folder.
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
			// Joins names onto camUid directly, relying on its trailing '/'.
			String recordDir = this.camUid;
			File file = null;
			File[] files = null;

			file = new File(this.camUid);
			files = file.listFiles();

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
		// Temporary files are removed first; the toast needs an attached activity.
		deleteTempRecordFiles();
		if (getActivity() == null)
			return;

		showToast(getString(R.string.recording_failed_msg));
	}

	void showToast(String msg) {
		try {
			Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    /**
     * Channel id set on the notification from API 26 on; older versions set a priority instead.
     */
    private static final String RECORD_CHANNEL_ID = "record_channel_id";
    /**
     * When set, MSG_READY_PLAY leaves the bar without the channel title.
     */
    protected boolean titleSuppressed = false;

    // Handlers and Timer
    protected static class MessageHandler extends Handler {
        // Using a weak reference means you won't prevent garbage collection
        private final WeakReference<CamLiveviewFragment> activityRef;

        public MessageHandler(CamLiveviewFragment activity) {
            activityRef = new WeakReference<CamLiveviewFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            Logger.info(LOG_TAG, "mMsgHandler ", "Handler " + ((MessageType) msg.obj).name());

            try {
                CamLiveviewFragment fragment = activityRef.get();

                if (fragment != null) {
                    // Every message first hides the wait view and resets the viewing limit to
                    // 300000 ms; then obj selects the dialog.
                    fragment.showWaitView(false, "");
                    idleTimeout = 300000L;
                    switch ((MessageType) msg.obj) {
                        case NO_INTERNET:
                            fragment.showConfirmDialog(fragment.getString(R.string.wifi_disconnect_title),
                                    fragment.getString(R.string.no_internet_errmsg), true);
                            break;
                        case AIRPLANE_MODE:
                            fragment.showNoInternetDialog();
                            break;
                        // Time-outs and tunnel failures release the session before offering a
                        // reconnect; video stream errors keep it.
                        case WaitView_Timeout:
                            fragment.releaseSession();
                            fragment.showReconnectDialog(fragment.getString(R.string.reconnect),
                                    fragment.getString(R.string.could_not_connect_device_content));
                            break;
                        case Tunnel_Maximum_Connections:
                            fragment.showReconnectDialog(fragment.getString(R.string.warning),
                                    fragment.getString(R.string.MSI_EVENT_TUNNEL_EXCEED_MAX_CONNS));
                            break;
                        case Tunnel_Server_Full:
                        case Tunnel_Msg_Not_Sent:
                        case Tunnel_Invalid_Information_1:
                        case Tunnel_Unexpected_Content:
                        case Tunnel_Device_Not_Ready:
                        case Tunnel_Establish_Time_Out:
                        case Tunnel_Establish_Fail:
                            fragment.releaseSession();
                            fragment.showReconnectDialog(fragment.getString(R.string.reconnect),
                                    fragment.getString(R.string.could_not_connect_device_content));
                            break;
                        case Stream_Video_Time_Out:
                        case Stream_Video_Unexpected_Header:
                        case Stream_Video_Unexpected_Content:
                            fragment.showReconnectDialog(fragment.getString(R.string.warning),
                                    fragment.getString(R.string.MSI_EVENT_CAM_CONFIG_ERROR));
                            break;
                        case Stream_Video_Init_Fail:
                            // Init failure offers only OK, which leaves the screen.
                            fragment.showConfirmDialog(fragment.getString(R.string.warning),
                                    fragment.getString(R.string.MSI_EVENT_CAM_CONFIG_ERROR), true);
                            break;
                        case Stream_Video_Error:
                            fragment.showReconnectDialog(fragment.getString(R.string.warning),
                                    fragment.getString(R.string.MSI_EVENT_CAM_CONFIG_ERROR));
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error(LOG_TAG, "mMsgHandler", "Exception: " + e.getMessage());
            }

            super.handleMessage(msg);
        }
    }

    protected static class ConnectionHandler extends Handler {
        // Using a weak reference means you won't prevent garbage collection
        private final WeakReference<CamLiveviewFragment> activityRef;

        public ConnectionHandler(CamLiveviewFragment activity) {
            activityRef = new WeakReference<CamLiveviewFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CamLiveviewFragment fragment = activityRef.get();

            // Only StatusMessage objects are handled; other objects and unlisted statuses are
            // ignored.
            if (msg.obj instanceof StatusMessages.StatusMessage) {
                switch ((StatusMessages.StatusMessage) msg.obj) {
                    case MSG_CONNECTING:
                        // When the model flags connecting, the PTZ pad shows and is hidden again 3
                        // s later.
                        if (fragment.camera.modelInfo.connecting) {
                            fragment.hidePtzPanelDelayed();
                            fragment.setPtzPanelVisible(true);
                        }
                        break;
                    case MSG_READY_PLAY:
                        // Playback starts from the NVR streams, then the bar shows the channel
                        // title unless it is suppressed or full screen is on.
                        fragment.startStream();

                        if (fragment.actionBarInfo != null) {
                            if (!fragment.titleSuppressed && !fragment.actionBarShown) {
                                fragment.actionBarInfo.title = fragment.camera.getTitle();
                                fragment.applyBarConfig(fragment.actionBarInfo);
                            } else {
                                fragment.applyBarConfig(null);
                            }
                        }

                        break;
                    case MSG_CLOSEDLG:
                        fragment.showWaitView(false, "");
                        break;
                    case MSG_CONNECT_FAIL:
                        // The timer is cancelled here but left set; showReconnectDialog then
                        // cancels and clears it.
                        if (fragment.countdownTimer != null) {
                            fragment.countdownTimer.cancel();
                        }

                        fragment.showReconnectDialog(fragment.getString(R.string.warning),
                                fragment.getString(R.string.connection_timeout_info));
                        fragment.showWaitView(false, "");
                        break;
                    default:
                        break;

                }
            }

        }
    }

    protected static class ActionHandler extends Handler {
        // Using a weak reference means you won't prevent garbage collection
        private final WeakReference<CamLiveviewFragment> activityRef;

        public ActionHandler(CamLiveviewFragment activity) {
            activityRef = new WeakReference<CamLiveviewFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                CamLiveviewFragment fragment = activityRef.get();
                if (fragment != null) {
                    // what carries a code or a state value, and obj decides how it is read.
                    final int actionId = msg.what;

                    switch ((MessageType) msg.obj) {
                        case PTZ_ACTION:
                            // PTZ codes: 48 ranges ready (gestures on, presets enabled in gesture
                            // mode only when some exist), 80 no PTZ, 16 presets loaded, 32 reset
                            // view, 64 show marker at arg1 and arg2, 65 hide.
                            if (actionId == 48) {
                                fragment.camPlayer.setPtzRange();
                                fragment.camPlayer.resetPtzViews();

                                fragment.camPlayer.setPtzViewEnable(true);
                                // the arrow mode not show to select position
                                if (!fragment.prefs.getBoolean("arrowmode", false)) {
                                    if (fragment.camera.getPtzInfo().getPresetList().size() == 0) {
                                        fragment.setPtzPresetEnabled(false);
                                    } else {
                                        fragment.setPtzPresetEnabled(true);
                                    }
                                }
                            } else if (actionId == 80) {
                                // the arrow mode not show to select position
                                if (!fragment.prefs.getBoolean("arrowmode", false) && !fragment.camCapabilities.hasPtz) {
                                    fragment.setPtzPresetEnabled(true);
                                    fragment.ptzPresetIcon.setBackgroundResource(R.drawable.btn_ptzpreset_problem);
                                }

                            } else if (actionId == 16) {
                                fragment.addHomePreset();
                            } else if (actionId == 32) {
                                fragment.camPlayer.resetPtz();
                            } else if (actionId == 64) {
                                fragment.camPlayer.showPtz();
                                fragment.camPlayer.setRedPosition(msg.arg1, msg.arg2);
                            } else if (actionId == 65) {
                                fragment.camPlayer.hidePtz();
                            }
                            break;
                        case MIC_STATUS:
                            fragment.setSoundEnabled(false);
                            break;
                        case PRIVACYMODE_STATUS:
                            if (msg.what == 1) {
                                fragment.setMicEnabled(true);
                            } else {
                                fragment.setMicEnabled(false);
                            }
                            break;
                        case BABY_STATUS:
                            if (actionId == 112) {
                                Logger.info(LOG_TAG, "mActionHandler",
                                        "baby sound " + fragment.cameraState.privacyOn);
                                fragment.camPlayer.setBabycamSoundDetection(fragment.cameraState.privacyOn);
                            } else if (actionId == 128) {
                                Logger.info(LOG_TAG, "mActionHandler",
                                        "baby motion " + fragment.cameraState.nightVision);
                                fragment.camPlayer.setBabycamMotionDetection(fragment.cameraState.nightVision);
                            } else if (actionId == 144) {
                                Logger.info(LOG_TAG, "mActionHandler", "baby temp " + fragment.cameraState.brightness);
                                fragment.camPlayer.setBabycamTempDectection(fragment.cameraState.brightness);
                            } else if (actionId == 147) {
                                fragment.camPlayer.setBabycamTemp(fragment.cameraState.timeZone, true);
                            } else if (actionId == 148) {
                                fragment.camPlayer.setBabycamTemp(fragment.cameraState.dateFormat, false);
                            }

                            break;
                        case VIEWMODE:
                            // sensorMode 1 gives the 2p button its 1p2r look before the state is
                            // drawn.
                            if (fragment.cameraState.sensorMode == 1) {
                                fragment.btnFisheye2p.setBackgroundResource(R.drawable.btn_fisheye_sub_1p2r);
                            } else {
                                fragment.btnFisheye2p.setBackgroundResource(R.drawable.btn_fisheye_sub_2p);
                            }
                            fragment.setFisheyeState(actionId);
                            fragment.setCodecButtonEnabled(true);
                            break;
                        case NIGHTMODE:
                            fragment.setNightModeState(actionId);
                            fragment.setCodecButtonEnabled(true);
                            break;
                        case WHITELIGHT:
                            fragment.setWhiteLightState(actionId);
                            fragment.setCodecButtonEnabled(true);
                            break;
                        case DGTALKIE:
                            fragment.updateTalkIcon(actionId);
                            break;

                        case START_SETTING:
                            fragment.pushFragment(new DeviceSettingFragment(), "CamSettings");
                            break;
                        case START_MULTIVIEW:
                            fragment.showMultiviewPage();
                            break;
                        case SNAPSHOT_SUCCESS:

                            // The snapshot path kept in ViewManager is scanned into the media
                            // store and announced with the shutter flash.
                            final String path = ViewManager.getInstance(fragment.getActivity()).getDeviceId();
                            fragment.getActivity().sendBroadcast(
                                    new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
                            final String msgDisplay = fragment.getString(R.string.TakeSucceed) + " : "
                                    + ViewManager.getInstance(fragment.getActivity()).getDeviceId();
                            Toast.makeText(fragment.getActivity(), msgDisplay, Toast.LENGTH_LONG).show();

                            fragment.camPlayer.flashShutter();
                            break;
                        case SNAPSHOT_FAIL:
                            Toast.makeText(fragment.getActivity(),
                                    fragment.getString(R.string.ERR_MSG_TITLE_SNAPSHOT_ERROR), Toast.LENGTH_LONG).show();
                            break;

                        case STOP_LIVEVIEW:
                            // Last step of leaving: the fragment is popped after its stream
                            // stopped.
                            fragment.readyToDestroy();
                            break;
                        default:
                            break;
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error(LOG_TAG, "mActionHandler", "Exception: " + e.getMessage());
            }

            super.handleMessage(msg);
        }
    }

    private class NvrCallback implements NvrListener {

        @Override
        public void onEvent(int command, Object obj) {

            // Event codes: 1 reconnects, 100 is ready to play, 101 closes the wait view and sets
            // the countdown, 1000 retargets to the tunnel's host and reconnects, and 2, 500, 600
            // or 1001 report a connection failure.
            switch (command) {
                case 1:
                    connectNvr();
                    break;
                case 2:
                case 500:
                case 600:
                    connectHandler.sendMessage(connectHandler.obtainMessage(0, StatusMessages.StatusMessage.MSG_CONNECT_FAIL));
                    break;
                case 100:
                    connectHandler.sendMessage(connectHandler.obtainMessage(0, StatusMessages.StatusMessage.MSG_READY_PLAY));
                    break;
                case 101:
                    connectHandler.sendMessage(connectHandler.obtainMessage(0, StatusMessages.StatusMessage.MSG_CLOSEDLG));
                    countdownLayout.setVisibility(View.INVISIBLE);
                    // A loopback host means a tunnelled session, which gets the viewing countdown.
                    if (camera.getHost().contains("127.0.0.1")) {
                        countdownHandler.obtainMessage(CountdownAction.SHOW_COUNTDOWN.ordinal()).sendToTarget();
                    } else {
                        countdownHandler.obtainMessage(CountdownAction.HIDE_COUNTDOWN.ordinal()).sendToTarget();
                    }

                    break;
                case 1000:
                    CameraSettings.TunnelInfo state = TunnelManager.getInstance().getTunnelState();
                    if (state != null) {
                        connectHandler.sendMessage(connectHandler.obtainMessage(0, StatusMessages.StatusMessage.MSG_OFFLINE_OFF));
                        camera.setHost(state.getHost());
                        // Tunnel port slot 4 becomes the port and the tunnel id the channel.
                        camera.setPort(state.getPort(4));
                        camera.setTotal(state.getId());

                        hostAddress = state.getHost();
                        channel = state.getId();
                        CameraInfo info = NvrCameraManager.getInstance().getCurrentCamera();
                        info.setDeviceName(hostAddress);
                        info.setDeviceId(channel);
                        NvrCameraManager.getInstance().setCurrentCamera(info);
                        NvrCameraManager.getInstance().reconnect(camera.getHost(), String.valueOf(camera.getTotal()), cameraSession);
                    }
                    break;
                case 1001:
                    connectHandler.sendMessage(connectHandler.obtainMessage(0, StatusMessages.StatusMessage.MSG_CONNECT_FAIL));
                    break;
                default:
                    break;

            }

        }
    }

    private void showConvertCompleteNotification() {

        try {
            String msg = getString(R.string.CONVERT_VIDEO_COMPLETE);
            final Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
            Uri imageUri = Uri.fromFile(new File(outputMp4Path));
            downloadIntent.setDataAndType(imageUri, "video/*");
            final PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0, downloadIntent, 0);
            final Notification.Builder mBuilder = new Notification.Builder(getActivity());

            // API 21 and up use ic_record_2 as small icon.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                mBuilder.setSmallIcon(R.drawable.ic_record_2);
            }else{
                mBuilder.setSmallIcon(R.drawable.ic_record);
            }

            mBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_record));
            mBuilder.setTicker(msg);
            mBuilder.setWhen(System.currentTimeMillis());
            mBuilder.setContentTitle(getString(R.string.RECORDING_SUCCESS_MSG));
            mBuilder.setContentText(msg);
            mBuilder.setContentIntent(pendingIntent);
            mBuilder.setAutoCancel(true);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                mBuilder.setChannelId(RECORD_CHANNEL_ID);
            } else {
                mBuilder.setPriority(Notification.PRIORITY_DEFAULT);
            }
            Notification notification = mBuilder.getNotification();
            notificationManager.notify(R.string.record_notify, notification);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void convertToWaveFile(final String pcmPath, final String wavPath) {
        // The audio fields are copied so the conversion uses the recording's format; an existing
        // WAV is replaced and a missing PCM file is only logged.
        final long srTmp = sampleRate;
        final int brTmp = bitsPerSample;
        final int chTmp = channelCount;

        try {
            final File in = new File(pcmPath);
            if (in.exists()) {
                final File out = new File(wavPath);
                if (out.exists()) {
                    out.delete();
                }

                AudioEncoder audioEncoder = new AudioEncoder((int)srTmp, brTmp, chTmp);
                audioEncoder.writeWavFile(in, out);

                // The logged BR is sampleRate x channels x bits, e.g. 44100 x 1 x 16 = 705600.
                Logger.info(LOG_TAG, "convertToWaveFile", "TIME=" + lastActionTime + ", SR=" + srTmp + ", BR="
                        + (srTmp * chTmp * brTmp) + ", CH=" + chTmp);

            } else {
                Logger.info(LOG_TAG, "convertToWaveFile", "convertFile in " + pcmPath + " not exist");
            }
        } catch (Exception e) {
            Logger.info(LOG_TAG, "convertToWaveFile", "convertToWaveFile Exception");
            e.printStackTrace();
        } finally {
            try {
                File pcmFile = new File(pcmPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
