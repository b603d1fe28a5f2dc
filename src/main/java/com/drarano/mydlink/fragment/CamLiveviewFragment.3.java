package com.drarano.mydlink.fragment;


import com.drarano.mydlinkbaby.R;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;
import com.drarano.audio.AudioController;
import com.drarano.audio.stream.TalkDefs;
import com.drarano.connection.PlayerController;
import com.drarano.framework.camera.CommandFacade;
import com.drarano.framework.camera.IntCallback;
import com.drarano.framework.camera.MapCallback;
import com.drarano.framework.camera.ConfigCallback;
import com.drarano.framework.nusp.model.CameraVendor;
import com.drarano.framework.core.device.spec.CameraCapabilities;
import com.drarano.framework.nusp.model.DeviceKind;
import com.drarano.framework.core.device.spec.Resolution;
import com.drarano.framework.core.status.StatusListener;
import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.BarConfig;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.LoadingDialogs;
import com.drarano.framework.ui.dialog.WaitDialog;
import com.drarano.framework.util.analytics.AnalyticsTracker;
import com.drarano.framework.log.Logger;
import com.drarano.framework.wifi.WifiUtils;
import com.drarano.media.ui.ImageFormat;
import com.drarano.mydlink.fragment.view.LullabyPanel;
import com.drarano.mydlink.fragment.view.MydlinkCamPlayer;
import com.drarano.mydlink.model.AppState;
import com.drarano.mydlink.model.CameraConfig;
import com.drarano.mydlink.model.MessageType;
import com.drarano.mydlink.model.ViewManager;
import com.drarano.mydlink.model.ViewState;
import com.drarano.mydlink.ConnectionType;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CamLiveviewFragment extends BaseFragment implements
		View.OnClickListener, TalkDefs.TalkListener, StatusListener,
		MydlinkCamPlayer.PlayerCallback {

	private static String LOG_TAG = "CamLiveview";
	protected LinearLayout optionLayout;
	protected LinearLayout extraOptionLayout;
	protected ImageView soundButton;
	protected ImageView snapshotIcon;
	protected ImageView recordIcon;
	protected ImageView resolutionIcon;
	protected ImageView zoomIcon;
	protected ImageView arrowIcon;
	protected ImageView presetIcon;
	protected ImageView audioIcon;
	protected ImageView lullabyIcon;
	protected ImageView temperatureIcon;
	protected ImageView nightModeIcon;
	protected ImageView lightIcon;
	protected ImageView downArrowView;
	protected ImageView fullScreenIcon;
	protected ImageView settingsIcon;
	protected ImageButton res240Button;
	protected ImageButton res480Button;
	protected ImageButton res720Button;
	protected ImageButton res1080Button;
	protected ImageButton arrowModeButton;
	protected ImageButton arrowModeButton2;
	protected CameraConfig camera;
	protected ViewState cameraState;
	protected CameraCapabilities camCapabilities;
	protected SharedPreferences prefs;
	protected LoadingDialogs dialogManager;
	protected CustomDialog alertDialog;
	protected String camUid;
	protected ImageButton zoomInButton;
	protected ImageButton zoomOutButton;
	protected ImageButton presetButton;
	protected Button retryButton;
	protected MydlinkCamPlayer camPlayer;
	protected PlayerController nvrDevice;
	protected CommandFacade audioController;
	protected LinearLayout privacyLayout;
	protected AudioController audioPlayer;
	protected FrameLayout.LayoutParams topFlipperParams;
	protected FrameLayout.LayoutParams controlBarParams;
	protected RelativeLayout.LayoutParams arrowLayoutParams;
	protected RelativeLayout.LayoutParams scrollParams;
	protected LinearLayout recLayout;
	protected ImageView codecImage;
	protected RelativeLayout camLayout;
	protected HorizontalScrollView toolbarScroll;
	protected ViewFlipper panelFlipper;
	protected ViewFlipper subToolbarFlipper;
	protected RelativeLayout ptzPanel;
	protected LinearLayout panelLayout;
	protected LinearLayout countdownLayout;
	protected RelativeLayout rootLayout;
	protected LinearLayout controlLayout;
	protected LinearLayout toolbarLayout;
	protected LinearLayout subToolbarLayout;
	protected LullabyPanel lullabyPanel = null;
	protected boolean skipFirmwareCheck = false;
	protected boolean privacyModeFound = false;
	protected boolean resolutionChanged = false;
	protected boolean savedMuteState = false;
	protected boolean talking = false;
	protected boolean actionBarShown = false;
	protected BarConfig actionBarInfo = null;
	protected boolean controlsShown = true;
	protected boolean landscape = false;
	protected int panelState = 0;
	protected int baseHeight = 0;
	protected int baseBottomMargin = 0;
	protected int baseTopMargin = 0;
	protected int baseScrollTopMargin = 0;
	protected int baseScrollBottomMargin = 0;
	private int resolutionMode = 1;
	protected boolean isPaused = false;
	private boolean microphoneEnabled;
	private boolean privacyModeEnabled;
	protected final ActionHandler messageHandler;
	protected AppState deviceInfo;

	protected static class CountdownHandler extends Handler {
		/**
		 * Held weakly so a pending message does not keep a destroyed fragment alive. Messages that
		 * arrive after collection are dropped.
		 */
		private final WeakReference<CamLiveviewFragment> fragmentRef;

		public CountdownHandler(CamLiveviewFragment fragment) {
			fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		public void handleMessage(Message message) {
			try {
				CamLiveviewFragment fragment = fragmentRef.get();
				if (fragment != null) {
					// message.what indexes CountdownAction by ordinal: 0 hides and 1 shows. Any
					// other value throws, and the catch below logs it.
					CountdownAction action = CountdownAction.values()[message.what];
					if (action == CountdownAction.SHOW_COUNTDOWN) {
						fragment.startCountdown();
					} else if (action == CountdownAction.HIDE_COUNTDOWN) {
						fragment.countdownLayout.setVisibility(4);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Logger.error(CamLiveviewFragment.LOG_TAG, "mCountDownHandler",
						"Exception: " + ex.getMessage());
			}
			super.handleMessage(message);
		}
	}

	protected enum CountdownAction {
		HIDE_COUNTDOWN,
		SHOW_COUNTDOWN
	}

	private class WaitTimeoutListener implements WaitDialog.TimeoutListener {
		@Override
		public void onTimeout() {
			CamLiveviewFragment.this.dialogHandler
					.sendMessage(CamLiveviewFragment.this.dialogHandler
							.obtainMessage(0, MessageType.WaitView_Timeout));
		}
	}

	protected void queryPrivacyMode() {
		try {
			// Order matters: the Gen2 prompt wins over the firmware prompt. Either one returning
			// true leaves the live view unstarted.
			if (showGen2DialogIfNeeded()) {
				return;
			}
			if (needsFirmwareUpgrade()) {
				return;
			}
			// The flag is reset before the query, so it reads false until the camera reports
			// otherwise.
			setData("id_camera_privacy_mode", (Boolean) false);
			if (camPlayer != null
					&& !(this.camCapabilities == null || this.audioController == null)
					&& this.camCapabilities.hasPrivacyMode) {
				this.audioController
						.getPrivacyMode(new ConfigCallback() {

							@Override
							public void onConfig(Map<String, String> result) {
								// A missing result or missing "enable" key still starts the
								// stream, so a failed query never leaves the view blank.
								if (result == null) {
									restartLiveView();
								} else {
									String enable = result.get("enable");
									if (enable == null) {
										restartLiveView();
										return;
									}
									enable = enable.toLowerCase();
									// The match ignores case: "1" or "yes" turns privacy on and
									// the stream is not restarted. Any other value turns it off
									// and restarts it.
									if (enable.equals("1")
											|| enable.equals("yes")) {
										privacyModeFound = true;
										privacyModeEnabled = true;
										setData("id_camera_privacy_mode", (Boolean) true);
										messageHandler
												.sendMessage(messageHandler
														.obtainMessage(
																1,
																MessageType.PRIVACYMODE_STATUS));
										return;
									}
									privacyModeEnabled = false;
									setData("id_camera_privacy_mode", (Boolean) false);
									messageHandler.sendMessage(messageHandler
											.obtainMessage(0,
													MessageType.PRIVACYMODE_STATUS));
									restartLiveView();
								}
							}
						});
				return;
			}
			restartLiveView();
		} catch (Exception ex2) {
			// Any failure falls back to starting the stream.
			restartLiveView();
			ex2.printStackTrace();
		}
	}

	void restartLiveView() {
		if (camPlayer != null) {
			camPlayer.startLiveView();
		}
	}

	protected boolean needsFirmwareUpgrade() {
		boolean isValid = false;
		if (camera != null) {
			if (!camera.hasMac() && !this.deviceInfo.isLocalMode()
					&& camera.getDeviceKind() == DeviceKind.NVR_DEVICE) {
			}
			// Returns true only when firmware is outdated, the check is not skipped and the dialog
			// was never recorded for this MAC. The dialog is posted to the main looper, so this
			// may run off the UI thread.
			if (!camera.isFirmwareUpToDate() && !skipFirmwareCheck
					&& !readFwDialogFlag(camera.getMac())) {
				isValid = true;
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
		// The key is the MAC without colons, lowercased, e.g. "AA:BB:CC:00:11:22" becomes
		// "aabbcc001122". Mode 0 keeps the file private.
		return getActivity()
				.getSharedPreferences("FwDlg", 0)
				.getBoolean(mac.replace(":", "").toLowerCase(), false);
	}

	private void writeFwDialogFlag(String mac) {
		getActivity().getSharedPreferences("FwDlg", 0).edit()
				.putBoolean(mac.replace(":", "").toLowerCase(), true).commit();
	}

	protected boolean showGen2DialogIfNeeded() {
		// Only the LITE and PLUS editions can show this prompt.
		if (this.deviceInfo == null
				|| (this.deviceInfo.getEdition() != AppState.Edition.LITE && this.deviceInfo
						.getEdition() != AppState.Edition.PLUS)) {
			return false;
		}
		// An open alert is dismissed even if no prompt follows.
		if (this.alertDialog != null && this.alertDialog.isShowing()) {
			this.alertDialog.dismiss();
		}
		if (WifiUtils.isConnected(getActivity())) {
			String value = null;
			// The prompt needs all of these: a remote, relay or local tunnel, a model name
			// containing "8000" or "8100", a hardware version containing "A" in any case, and a
			// "published" value of exactly "1".
			if (this.camera == null
					|| (this.camera.getTunnelType() != ConnectionType.TUNNEL_CONN_TYPE_REMOTE
							&& this.camera.getTunnelType() != ConnectionType.TUNNEL_CONN_TYPE_RELAY && this.camera
							.getTunnelType() != ConnectionType.TUNNEL_CONN_TYPE_LOCAL)
					|| (!this.camera.getModelName().contains("8000") && !this.camera
							.getModelName().contains("8100"))
					|| this.camera.getHardwareVersion() == null
					|| !this.camera.getHardwareVersion().toUpperCase().contains("A")
					|| (value = (String) getDataManager()
							.getValue("published")) == null || !value.equals("1")) {
				return false;
			}
			if (readGen2DialogFlag(this.camera.getMac())) {
				return false;
			}
			// Returning true tells the caller a dialog is pending and it must stop.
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

	private boolean readGen2DialogFlag(String mac) {
		return getActivity()
				.getSharedPreferences("Gen2Dlg", 0)
				.getBoolean(mac.replace(":", "").toLowerCase(), false);
	}

	private void writeGen2DialogFlag(String mac) {
		// Errors are swallowed, for example when the fragment is no longer attached.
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
		super.onConfigurationChanged(newConfig);
		if (this.deviceInfo != null && !this.deviceInfo.isLandscapeLocked()) {
			// Orientation 2 is landscape. Nothing here runs when the app locks landscape.
			if (newConfig.orientation == 2) {
				switchToLandscape();
			} else {
				switchToPortrait();
			}
			if (this.camera != null) {
				this.camPlayer.notifyPlaying();
			}
			if (this.isPaused) {
				setToolbarEnabled(false);
				FrameLayout.LayoutParams layoutParam = (FrameLayout.LayoutParams) this.recLayout
						.getLayoutParams();
				if (newConfig.orientation == 2) {
					// Gravity 5 is right and 1 is center-horizontal.
					layoutParam.gravity = 5;
				} else {
					layoutParam.gravity = 1;
				}
				this.recLayout.setLayoutParams(layoutParam);
			} else {
				setToolbarEnabled(true);
			}
			// This runs after the toolbar is enabled so the privacy overlay can disable it again.
			if (this.privacyModeEnabled) {
				setMicEnabled(true);
			}
			if (!this.microphoneEnabled) {
				setSoundEnabled(false);
			}
		}
	}

	protected void switchToLandscape() {
		this.landscape = true;
		applyBarConfig((BarConfig) null);
		refreshLayout();
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.camLayout
				.getLayoutParams();
		// The margin must be saved before it is zeroed, because switchToPortrait restores it from
		// panelState. toggleFullScreen shares this slot.
		this.panelState = layoutParams.bottomMargin;
		layoutParams.bottomMargin = 0;
		this.camLayout.setLayoutParams(layoutParams);
		int n = (int) getResources()
				.getDimension(R.dimen.liveview_panel_height_diff);
		// The flipper height and control-bar margin both shrink by the same dimension difference.
		// Portrait restores the base values.
		this.topFlipperParams.height = this.baseHeight - n;
		this.panelFlipper.setLayoutParams(this.topFlipperParams);
		this.controlBarParams.bottomMargin = this.baseBottomMargin - n;
		this.ptzPanel.setLayoutParams(this.controlBarParams);
		this.arrowLayoutParams.topMargin = 0;
		this.countdownLayout.setLayoutParams(this.arrowLayoutParams);
		this.scrollParams.topMargin = 0;
		this.scrollParams.bottomMargin = 0;
		this.toolbarScroll.setLayoutParams(this.scrollParams);
		this.subToolbarFlipper.setVisibility(8);
	}

	protected void switchToPortrait() {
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
		this.subToolbarFlipper.setVisibility(0);
		// The NVR title is set after the generic bar config, because that call would otherwise
		// replace it.
		if (this.camera.getDeviceKind() == DeviceKind.NVR_DEVICE) {
			this.actionBarInfo.title = this.camera.getModelName();
			applyBarConfig(this.actionBarInfo);
		}
	}

	protected void refreshLayout() {
		hidePanels();
		// Controls are forced visible in landscape, in full screen, or when they were hidden.
		if (this.landscape || this.actionBarShown) {
			setControlsVisible(true);
		} else if (!this.controlsShown) {
			setControlsVisible(true);
		}
		bindButtons();
		// Night mode, fisheye, light and PTZ state exist only for camera devices, not NVRs.
		if (this.camera.getDeviceKind() == DeviceKind.CAMERA_DEVICE) {
			applyResolution(this.camera.getResolution());
			setNightModeState(this.cameraState.nightMode);
			setFisheyeState(this.cameraState.fisheyeMode);
			setWhiteLightState(this.cameraState.whiteLight);
			if (this.camCapabilities.hasPtz) {
				updatePtzModeButtons();
			}
		}
	}

	protected void toggleFullScreen() {
		this.actionBarShown = !this.actionBarShown;
		String actionName;
		if (this.actionBarShown) {
			this.fullScreenIcon
					.setBackgroundResource(R.drawable.btn_fullscreen_close);
			((DialogHost) getActivity()).dispatchAction("id_hide_masterview", null);
			applyBarConfig((BarConfig) null);
			refreshLayout();
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.camLayout
					.getLayoutParams();
			// Same save-then-zero order as switchToLandscape: the restore branch reads panelState.
			this.panelState = layoutParams.bottomMargin;
			layoutParams.bottomMargin = 0;
			this.camLayout.setLayoutParams(layoutParams);
			actionName = "" + "Enter_Full_Screen_Liveview," + this.camera.getModelName()
					+ "," + this.camera.getHardwareVersion();
			AnalyticsTracker.getInstance(getActivity()).sendEvent(
					"Full_Screen_Liveview", "Enter_Full_Screen_Liveview",
					actionName, 1L);
		} else {
			this.fullScreenIcon
					.setBackgroundResource(R.drawable.btn_fullscreen_expand);
			((DialogHost) getActivity()).dispatchAction("id_show_masterview", null);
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
		// The player is told to redraw only when zoomed in beyond 1.0.
		if (this.camera.getZoom() > 1.0d) {
			this.camPlayer.notifyPlaying();
		}
	}

	protected void refreshPlayerState() {
		this.camPlayer.requestInfo();
		if (ViewManager.getLoginFlag()) {
			// With the flag set, the PTZ and panel views are removed from layout.
			this.downArrowView.setSelected(true);
			this.ptzPanel.setVisibility(8);
			this.panelLayout.setVisibility(8);
		} else {
			this.downArrowView.setSelected(false);
		}
	}

	protected void toggleLoginFlag() {
		ViewManager.setLoginFlag(!ViewManager.getLoginFlag());
		refreshPlayerState();
	}

	protected void takeSnapshot() {
		if (this.camPlayer != null) {
			Date date = new Date();
			// Date and time come from the same Date, so they always agree. The name has the shape
			// camUid + MAC without colons + "_yyyy-MM-dd_HH-mm-ss.jpg". The device id replaces the
			// MAC when there is none.
			String todayStr = new SimpleDateFormat("yyyy-MM-dd").format(date);
			String fileName = new SimpleDateFormat("HH-mm-ss").format(date);
			String filePath = null;
			if (this.camera.hasMac()) {
				filePath = this.camera.getMac().replaceAll(":", "");
				filePath = this.camUid + filePath + "_" + todayStr + "_"
						+ fileName + ".jpg";
			} else {
				filePath = String.valueOf(this.camera.getDeviceId());
				filePath = this.camUid + filePath + "_" + todayStr + "_"
						+ fileName + ".jpg";
			}
			Bitmap image = this.camPlayer.captureFrame(filePath,
					ImageFormat.JPEG);
			// The path is stored whether or not the capture succeeded.
			ViewManager.getInstance(getActivity()).setDeviceId(filePath);
			if (image != null) {
				this.messageHandler.sendMessage(this.messageHandler
						.obtainMessage(0, MessageType.SNAPSHOT_SUCCESS));
			} else {
				this.messageHandler.sendMessage(this.messageHandler
						.obtainMessage(0, MessageType.SNAPSHOT_FAIL));
			}
		}
	}

	protected void queryMicStatus() {
		if (this.audioController != null) {
			final CameraVendor vendor = this.camera.getVendor();
			try {
				// The microphone is assumed on until the reply says "0" or "no". A null reply, a
				// null vendor or a missing key keeps it on.
				this.microphoneEnabled = true;
				this.audioController
						.getMicrophone(new MapCallback() {

							@Override
							public void onMap(Map<String, String> result) {
								if (result == null) {
									Logger.info(CamLiveviewFragment.LOG_TAG,
											"getMicrophone", "return null");
								} else if (vendor != null) {
									String key;
									// ALPHA cameras report the setting under a different key.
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
										CamLiveviewFragment.this.messageHandler
												.sendMessage(CamLiveviewFragment.this.messageHandler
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
		// Alpha 102 out of 255 dims the icon to about 40% opacity.
		int alpha = enable ? 255 : 102;
		this.soundButton.getBackground().setAlpha(alpha);
		this.soundButton.setEnabled(enable);
	}

	protected void setMicEnabled(final boolean enable) {
		int i = 255;
		if (enable) {
			if (this.dialogManager != null && this.dialogManager.isVisible()) {
				this.dialogManager.hide();
				this.dialogManager = null;
			}
			// Both branches leave the codec button dimmed and disabled. Passing true also shows
			// the privacy overlay, disables the toolbar and discards any visible loading dialog.
			this.codecImage.getBackground().setAlpha(enable ? 102 : i);
			this.codecImage.setEnabled(!enable);
			setToolbarEnabled(!enable);
			this.privacyLayout.setVisibility(0);
			return;
		}
		this.codecImage.getBackground().setAlpha(!enable ? 102 : i);
		this.codecImage.setEnabled(enable);
		setToolbarEnabled(enable);
		this.privacyLayout.setVisibility(8);
	}

	protected void updateSoundIcon() {
		if (this.camCapabilities.isBabyCam) {
			this.soundButton
					.setBackgroundResource(ViewManager.getRelayFlag() ? R.drawable.btn_sound_off_baby
							: R.drawable.btn_sound_on_baby);
		} else {
			this.soundButton
					.setBackgroundResource(ViewManager.getRelayFlag() ? R.drawable.btn_sound_off
							: R.drawable.btn_sound_on);
		}
	}

	protected void toggleSound() {
		boolean enable = !ViewManager.getRelayFlag();
		ViewManager.setRelayFlag(enable);
		if (this.nvrDevice != null) {
			this.nvrDevice.setPlaybackEnabled(enable);
		}
		updateSoundIcon();
		// The user's choice is kept so stopTalking can restore it after a talk session.
		this.savedMuteState = ViewManager.getRelayFlag();
	}

	/**
	 * Unlike toggleSound, this leaves the icon and savedMuteState untouched.
	 */
	protected void applySoundState(boolean enable) {
		ViewManager.setRelayFlag(enable);
		if (this.nvrDevice != null) {
			this.nvrDevice.setPlaybackEnabled(enable);
		}
	}

	protected void updateTalkIcon(int state) {
		// -1, 2 and 10 show the problem icon and 1 the normal one. Other states keep the current
		// icon.
		switch (state) {
		case -1:
		case 2:
		case 10:
			this.audioIcon
					.setBackgroundResource(R.drawable.btn_2wayvoice_problem);
			return;
		case 1:
			this.audioIcon.setBackgroundResource(R.drawable.btn_2wayvoice);
			return;
		default:
			return;
		}
	}

	protected void handleTalkButton() {
		if (this.audioPlayer.getState() == TalkDefs.TalkState.P2T_TALKING) {
			this.audioIcon.setSelected(true);
		} else {
			this.audioIcon.setSelected(false);
		}
		if (this.camCapabilities.hasSpeaker || this.camCapabilities.hasTwoWayAudio
				|| this.camera.isFirmwareUpToDate()) {
			// -1 means the status is unknown. Any other cached value is reused without asking the
			// camera.
			if (this.cameraState.talkStatus != -1) {
				this.messageHandler.sendMessage(this.messageHandler
						.obtainMessage(this.cameraState.talkStatus,
								MessageType.DGTALKIE));
				if (this.cameraState.talkStatus == 1 && !this.audioPlayer.isStarted()) {
					this.audioPlayer.start();
				}
				return;
			}
			this.audioController
					.getTwoWayAudioStatus(new IntCallback() {

						@Override
						public void onValue(int result) {
							CamLiveviewFragment.this.cameraState.talkStatus = result;
							// Status 1 means talk is available, so the audio player is started
							// once.
							if (result == 1
									&& !CamLiveviewFragment.this.audioPlayer
											.isStarted()) {
								CamLiveviewFragment.this.audioPlayer.start();
							}
							CamLiveviewFragment.this.messageHandler
									.sendMessage(CamLiveviewFragment.this.messageHandler
											.obtainMessage(result,
													MessageType.DGTALKIE));
						}
					});
			return;
		}
		// Without talk support the button shows the problem state.
		this.cameraState.talkStatus = 10;
		this.messageHandler.sendMessage(this.messageHandler.obtainMessage(10,
				MessageType.DGTALKIE));
	}

	protected void setTalkEnabled(boolean enable) {
		// Only status 1 allows starting or stopping talk. Other states ignore the request.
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
		this.talking = true;
		// A talk starts only from the running or idle state, so a repeated press does not restart
		// it.
		if (this.audioPlayer.getState() == TalkDefs.TalkState.P2T_RUNNING
				|| this.audioPlayer.getState() == TalkDefs.TalkState.P2T_IDLE) {
			this.audioPlayer.startTalk();
		}
		// The pending popup dismissal is cancelled so the popup stays up while talking.
		this.messageHandler.removeMessages(0, MessageType.DISAPPEARPOPUP);
	}

	protected void stopTalking() {
		this.talking = false;
		applySoundState(this.savedMuteState);
		updateSoundIcon();
		if (this.audioPlayer != null) {
			this.audioPlayer.stopTalk();
		}
	}

	protected void updateResolutionButtons() {
		this.res240Button.setVisibility(8);
		this.res480Button.setVisibility(8);
		this.res720Button.setVisibility(8);
		this.res1080Button.setVisibility(8);
		// All buttons start hidden. A null camera leaves them all hidden, and a null list shows
		// only 240.
		if (this.camera != null) {
			List<Resolution> res = this.camera.getResolutions();
			if (res != null) {
				if (res.contains(Resolution.P240)) {
					this.res240Button.setVisibility(0);
				}
				if (res.contains(Resolution.P480)) {
					this.res480Button.setVisibility(0);
				}
				if (res.contains(Resolution.P720)) {
					this.res720Button.setVisibility(0);
				}
				if (res.contains(Resolution.P1080)) {
					this.res1080Button.setVisibility(0);
				}
			} else {
				this.res240Button.setVisibility(0);
			}
		}
	}

	protected void applyResolution(Resolution resolution) {
		// A missing resolution is treated as 240.
		if (resolution == null) {
			resolution = Resolution.P240;
		}
		switch (resolution) {
		case P240:
			this.res240Button.setSelected(true);
			this.res480Button.setSelected(false);
			this.res720Button.setSelected(false);
			this.res1080Button.setSelected(false);
			// Mode 1 shows numeric icons. Other modes show the clear and smooth icons for 240 and
			// 480, while 720 and 1080 always show numeric ones.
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
			this.res240Button.setSelected(false);
			this.res480Button.setSelected(true);
			this.res720Button.setSelected(false);
			this.res1080Button.setSelected(false);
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
			this.res240Button.setSelected(false);
			this.res480Button.setSelected(false);
			this.res720Button.setSelected(true);
			this.res1080Button.setSelected(false);
			this.resolutionIcon
					.setBackgroundResource(R.drawable.btn_resolution_720);
			return;
		case P1080:
			this.res240Button.setSelected(false);
			this.res480Button.setSelected(false);
			this.res720Button.setSelected(false);
			this.res1080Button.setSelected(true);
			this.resolutionIcon
					.setBackgroundResource(R.drawable.btn_resolution_1080);
			return;
		default:
			return;
		}
	}

	protected void changeResolution(final Resolution resolution) {
		// Controls are locked first. They are re-enabled at once only when nothing changes,
		// including when the current resolution is unknown, in which case the new one is not
		// stored.
		applyResolution(resolution);
		setToolbarEnabled(false);
		setCodecButtonEnabled(false);
		hidePanels();
		scheduleAutoHide();
		final Resolution originResolution = this.camera.getResolution();
		if (originResolution != null && originResolution != resolution) {
			this.camera.setResolution(resolution);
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
		// Gesture mode is the default. Presets are enabled in both modes.
		if (this.prefs.getBoolean("arrowmode", false)) {
			this.arrowModeButton.setSelected(false);
			this.arrowModeButton2.setSelected(true);
			this.arrowIcon.setBackgroundResource(R.drawable.btn_ptzmode_arrow);
			setPtzPresetEnabled(true);
			return;
		}
		this.arrowModeButton.setSelected(true);
		this.arrowModeButton2.setSelected(false);
		this.arrowIcon.setBackgroundResource(R.drawable.btn_ptzmode_gesture);
		setPtzPresetEnabled(true);
	}
}
