package com.drarano.mydlink.fragment;


import com.drarano.mydlinkbaby.R;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;
import com.drarano.audio.stream.TalkDefs;
import com.drarano.connection.ApiFactory;
import com.drarano.framework.core.callback.CallbackListener;
import com.drarano.framework.camera.CommandFacade;
import com.drarano.framework.camera.PtzController;
import com.drarano.framework.nusp.model.ModelInfo;
import com.drarano.framework.core.cloud.model.Resolution;
import com.drarano.framework.dcp.DcpController;
import com.drarano.framework.dcp.DcpDevice;
import com.drarano.framework.http.Protocol;
import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.dialog.LoadingDialogs;
import com.drarano.framework.log.Logger;
import com.drarano.framework.util.storage.StorageInfo;
import com.drarano.mydlink.fragment.view.BrightessPanel;
import com.drarano.mydlink.fragment.view.LullabyPanel;
import com.drarano.mydlink.fragment.view.MydlinkCamPlayer;
import com.drarano.mydlink.fragment.view.SpeakerPanel;
import com.drarano.mydlink.model.AppState;
import com.drarano.mydlink.model.CameraConfig;
import com.drarano.mydlink.model.MessageType;
import com.drarano.mydlink.model.ViewState;
import java.lang.ref.WeakReference;
import java.util.List;

public class CamLiveviewFragment
  extends BaseFragment
  implements View.OnClickListener, TalkDefs.TalkListener, CallbackListener, MydlinkCamPlayer.PlayerCallback
{
  private static String LOG_TAG = "CamLiveview";
  protected LinearLayout whiteLightLayout;
  protected LinearLayout fisheyeLayout;
  protected ImageView applyLandscapeLayout;
  protected ImageView applyPortraitLayout;
  protected ImageView brightnessImage;
  protected ImageView leftArrowView;
  protected ImageView liveviewIcon;
  protected ImageView arrowIcon;
  protected ImageView ptzPresetIcon;
  protected ImageView gestureIcon;
  protected ImageView audioIcon;
  protected ImageView fishEyeIcon;
  protected ImageView ivWhiteLight;
  protected ImageView autoIcon;
  protected ImageView downArrowView;
  protected ImageView fullScreenIcon;
  protected ImageView extraToolbarIcon;
  protected ImageButton btnZoomOut;
  protected ImageButton arrowModeButton;
  protected ViewState camera;
  protected CameraConfig cameraState;
  protected ModelInfo camCapabilities;
  protected Protocol streamSession;
  protected SharedPreferences prefs;
  protected ImageButton btnWhiteLightAuto;
  protected ImageButton btnWhiteLightOn;
  protected ImageButton btnWhiteLightOff;
  protected ImageButton btnFisheye1o;
  protected ImageView startArrowOrGestureMode;
  protected Button actionButton;
  protected MydlinkCamPlayer camPlayer;
  protected CommandFacade audioController;
  protected ImageView codecImage;
  protected HorizontalScrollView toolbarScroll;
  protected ViewFlipper panelFlipper;
  protected ViewFlipper subToolbarFlipper;
  protected RelativeLayout ptzPanel;
  protected LinearLayout countdownLayout;
  protected RelativeLayout bottomLayout3;
  protected RelativeLayout bottomLayout2;
  protected RelativeLayout brightnessLayout;
  protected LinearLayout resolutionLayout;
  protected LinearLayout ptzModeLayout;
  protected LinearLayout nightModeLayout;
  protected LullabyPanel lullabyPanel = null;
  protected SpeakerPanel speakerPanel = null;
  protected BrightessPanel brightnessPanel = null;
  protected boolean countdownActive = false;
  protected boolean actionBarShown = false;
  protected boolean controlsShown = true;
  protected boolean fullScreenMode = false;
  protected boolean isPaused = false;
  protected Handler handler;
  protected Runnable hideRunnable;
  protected AppState deviceInfo;

  protected static class CountdownHandler extends Handler {
    private final WeakReference<CamLiveviewFragment> activityRef;

    public CountdownHandler(final CamLiveviewFragment mydlinkLiveviewActivity) {
      this.activityRef = new WeakReference<CamLiveviewFragment>(mydlinkLiveviewActivity);
    }

    @Override
    public void handleMessage(final Message message) {
      try {
        // The fragment is held weakly so queued messages do not keep it alive. Once it has been
        // collected, messages are dropped.
        final CamLiveviewFragment mydlinkLiveviewActivity = activityRef.get();
        if (mydlinkLiveviewActivity != null) {
          // message.what is used as an ordinal of CountdownAction: 0 hides and 1 shows the
          // countdown, so reordering the enum changes what every sender means. A value outside
          // 0..1 throws, and the catch below logs it.
          final CountdownAction countdownAction = CountdownAction.values()[message.what];
          if (countdownAction == CountdownAction.SHOW_COUNTDOWN) {
            mydlinkLiveviewActivity.startCountdown();
          } else if (countdownAction == CountdownAction.HIDE_COUNTDOWN) {
            mydlinkLiveviewActivity.countdownLayout.setVisibility(View.INVISIBLE);
          }
        }
      } catch (Exception ex) {
        ex.printStackTrace();
        Logger.error(CamLiveviewFragment.LOG_TAG, "mCountDownHandler", "Exception: " + ex.getMessage());
      }
      // The base handler is called for every message, whether or not it was handled above.
      super.handleMessage(message);
    }
  }

  protected enum CountdownAction {
    HIDE_COUNTDOWN,
    SHOW_COUNTDOWN
  }

  private class WaitTimeoutListener
  implements LoadingDialogs.TimeoutListener {
    @Override
    public void onTimeout() {
      // what 0 is HIDE_COUNTDOWN, so a loading timeout hides the countdown. The handler never
      // reads the MessageType object.
      CamLiveviewFragment.this.countdownHandler.sendMessage(CamLiveviewFragment.this.countdownHandler.obtainMessage(0, MessageType.WaitView_Timeout));
    }
  }

  // The codec button is only offered for H264 streams
  protected void updateCodecButton() {
    boolean isH264;
    // The comparison is exact and case sensitive, and getVideoCodec() must not return null.
    if (getVideoCodec().equals("H264")) {
      isH264 = true;
    } else {
      isH264 = false;
    }
    // Alpha 102 of 255 (about 40%) is the dimmed look used for every disabled toolbar button in
    // this class.
    codecImage.getBackground().setAlpha(isH264 ? 255 : 102);
    codecImage.setEnabled(isH264);
    if (isH264) {
      codecImage.setVisibility(View.VISIBLE);
    } else {
      codecImage.setVisibility(View.GONE);
    }
  }
  
  /**
   * The null check lets this be called before the view is bound, in which case it does nothing.
   */
  public void setCodecButtonEnabled(final boolean b) {
    if (codecImage != null) {
      ImageView imageView = codecImage;
      final int alpha = b ? 255 : 102;
      imageView.getBackground().setAlpha(alpha);
      codecImage.setEnabled(b);
    }
  }
  
  /**
   * Dims or restores, and disables or enables, every toolbar button together. The exceptions are
   * re-applied after enabling.
   */
  protected void setToolbarEnabled(final boolean enabled) {
    final int alpha = enabled ? 255 : 102;
    applyLandscapeLayout.getBackground().setAlpha(alpha);
    brightnessImage.getBackground().setAlpha(alpha);
    leftArrowView.getBackground().setAlpha(alpha);
    liveviewIcon.getBackground().setAlpha(alpha);
    applyPortraitLayout.getBackground().setAlpha(alpha);
    autoIcon.getBackground().setAlpha(alpha);
    arrowIcon.getBackground().setAlpha(alpha);
    ptzPresetIcon.getBackground().setAlpha(alpha);
    gestureIcon.getBackground().setAlpha(alpha);
    audioIcon.getBackground().setAlpha(alpha);
    fishEyeIcon.getBackground().setAlpha(alpha);
    ivWhiteLight.getBackground().setAlpha(alpha);
    fullScreenIcon.getBackground().setAlpha(alpha);
    downArrowView.getBackground().setAlpha(alpha);
    applyLandscapeLayout.setEnabled(enabled);
    brightnessImage.setEnabled(enabled);
    leftArrowView.setEnabled(enabled);
    liveviewIcon.setEnabled(enabled);
    applyPortraitLayout.setEnabled(enabled);
    autoIcon.setEnabled(enabled);
    arrowIcon.setEnabled(enabled);
    ptzPresetIcon.setEnabled(enabled);
    gestureIcon.setEnabled(enabled);
    audioIcon.setEnabled(enabled);
    fishEyeIcon.setEnabled(enabled);
    ivWhiteLight.setEnabled(enabled);
    fullScreenIcon.setEnabled(enabled);
    downArrowView.setEnabled(enabled);
    if (enabled) {
      if (camera != null) {
        final List items = camera.getItems();
        // With only one camera item there is nothing to switch to, so the resolution button
        // (leftArrowView) stays dimmed and disabled.
        if (items != null && items.size() == 1) {
          leftArrowView.getBackground().setAlpha(102);
          leftArrowView.setEnabled(false);
        }
      }
      // "arrowmode" is the same preference that the PTZ mode buttons in onClick write.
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
    // While the controls are hidden, panelFlipper is GONE (see setControlsVisible), and every
    // click is ignored.
    if (panelFlipper.getVisibility() == View.GONE) return;
    final int id = view.getId();
    if (id == R.id.imgSound) {
      toggleSound();
    }
    else if (id == R.id.imgSpeaker) {
      // These panels need a client for the device identifier. Without one the click does nothing,
      // and audioController keeps the last client that was found.
      if (deviceInfo != null && deviceInfo.getDevice() != null && deviceInfo.getDevice().getIdentifier() != null) {
        audioController = ApiFactory.getInstance().getClient(deviceInfo.getDevice().getIdentifier());
        if (audioController != null) {
          speakerPanel.bind(deviceInfo, streamSession);
          resetToolbar();
          leftArrowView.setSelected(false);
          arrowIcon.setSelected(false);
          ptzPresetIcon.setSelected(false);
          audioIcon.setSelected(false);
          fishEyeIcon.setSelected(false);
          ivWhiteLight.setSelected(false);
          setSubPanelVisible(true);
          // panelFlipper children: 0 none, 1 preset list, 2 lullaby, 3 shared settings panel, 4
          // speaker, 5 brightness.
          panelFlipper.setDisplayedChild(4);
        }
      }
    }
    else if (id == R.id.imgBrightness) {
      if (deviceInfo != null && deviceInfo.getDevice() != null && deviceInfo.getDevice().getIdentifier() != null) {
        audioController = ApiFactory.getInstance().getClient(deviceInfo.getDevice().getIdentifier());
        if (audioController != null) {
          brightnessPanel.bind(deviceInfo, streamSession);
          resetToolbar();
          leftArrowView.setSelected(false);
          arrowIcon.setSelected(false);
          ptzPresetIcon.setSelected(false);
          audioIcon.setSelected(false);
          fishEyeIcon.setSelected(false);
          ivWhiteLight.setSelected(false);
          setSubPanelVisible(true);
          panelFlipper.setDisplayedChild(5);
        }
      }
    }
    else if (id == R.id.imgSnapshot) {
      takeSnapshot();
    }
    else if (id == R.id.imgResolution) {
      // leftArrowView tracks the resolution button. A second click on a selected button closes it
      // and restarts the auto-hide timer.
      if (leftArrowView.isSelected()) {
        resetToolbar();
        scheduleAutoHide();
      } else {
        leftArrowView.setSelected(true);
        arrowIcon.setSelected(false);
        ptzPresetIcon.setSelected(false);
        audioIcon.setSelected(false);
        fishEyeIcon.setSelected(false);
        ivWhiteLight.setSelected(false);
        if (camera != null) {
          final List items = camera.getItems();
          // The resolution chooser opens only when the camera has at least two items. deviceInfo
          // must be non-null from here on.
          if (items != null && items.size() >= 2) {
            resetPanels();
            showResolution(camera.getSelection());
            // With night mode on or in full screen, the shared panel (child 3) shows the one
            // matching layout instead of the sub toolbar. The same pattern repeats for PTZ mode,
            // night mode, fisheye and white light.
            if (!deviceInfo.isNightModeOn() && !fullScreenMode) {
              setSubToolbarVisible(true);
              // subToolbarFlipper children: 0 default, 1 resolution, 2 night mode, 3 fisheye, 4
              // white light, 5 PTZ mode, 6 register prompt.
              subToolbarFlipper.setDisplayedChild(1);
            } else {
              setSubPanelVisible(true);
              panelFlipper.setDisplayedChild(3);
              resolutionLayout.setVisibility(View.VISIBLE);
              ptzModeLayout.setVisibility(View.GONE);
              nightModeLayout.setVisibility(View.GONE);
              fisheyeLayout.setVisibility(View.GONE);
              whiteLightLayout.setVisibility(View.GONE);
            }
          }
        }
      }
    }
    else if (id == R.id.imgLullaby) {
      if (deviceInfo != null && deviceInfo.getDevice() != null && deviceInfo.getDevice().getIdentifier() != null) {
        audioController = ApiFactory.getInstance().getClient(deviceInfo.getDevice().getIdentifier());
        if (audioController != null) {
          lullabyPanel.bind(deviceInfo, streamSession);
          resetToolbar();
          leftArrowView.setSelected(false);
          arrowIcon.setSelected(false);
          ptzPresetIcon.setSelected(false);
          audioIcon.setSelected(false);
          fishEyeIcon.setSelected(false);
          ivWhiteLight.setSelected(false);
          setSubPanelVisible(true);
          panelFlipper.setDisplayedChild(2);
        }
      }
    }
    else if (id == R.id.imgPtzMode) {
      if (arrowIcon.isSelected()) {
        resetToolbar();
        scheduleAutoHide();
      } else {
        leftArrowView.setSelected(false);
        arrowIcon.setSelected(true);
        ptzPresetIcon.setSelected(false);
        audioIcon.setSelected(false);
        fishEyeIcon.setSelected(false);
        ivWhiteLight.setSelected(false);
        if (!deviceInfo.isNightModeOn() && !fullScreenMode) {
          setSubToolbarVisible(true);
          subToolbarFlipper.setDisplayedChild(5);
        } else {
          setSubPanelVisible(true);
          panelFlipper.setDisplayedChild(3);
          resolutionLayout.setVisibility(View.GONE);
          ptzModeLayout.setVisibility(View.VISIBLE);
          nightModeLayout.setVisibility(View.GONE);
          fisheyeLayout.setVisibility(View.GONE);
          whiteLightLayout.setVisibility(View.GONE);
        }
      }
    }
    else if (id == R.id.imgPtzPreset) {
      resetToolbar();
      leftArrowView.setSelected(false);
      arrowIcon.setSelected(false);
      ptzPresetIcon.setSelected(true);
      audioIcon.setSelected(false);
      fishEyeIcon.setSelected(false);
      ivWhiteLight.setSelected(false);
      loadPresetList();
      setSubPanelVisible(true);
      panelFlipper.setDisplayedChild(1);
    }
    else if (id == R.id.imgTalkie) {
      if (gestureIcon.isSelected()) {
        gestureIcon.setSelected(false);
      }
      else {
        gestureIcon.setSelected(true);
      }
      // gestureIcon is the talkie button. Its new selection state is what gets passed on.
      setTalkieEnabled(gestureIcon.isSelected());
    }
    else if (id == R.id.imgNightMode) {
      if (audioIcon.isSelected()) {
        resetToolbar();
        scheduleAutoHide();
      } else {
        leftArrowView.setSelected(false);
        arrowIcon.setSelected(false);
        ptzPresetIcon.setSelected(false);
        audioIcon.setSelected(true);
        fishEyeIcon.setSelected(false);
        ivWhiteLight.setSelected(false);
        if (!deviceInfo.isNightModeOn() && !fullScreenMode) {
          setSubToolbarVisible(true);
          subToolbarFlipper.setDisplayedChild(2);
        } else {
          setSubPanelVisible(true);
          panelFlipper.setDisplayedChild(3);
          resolutionLayout.setVisibility(View.GONE);
          ptzModeLayout.setVisibility(View.GONE);
          nightModeLayout.setVisibility(View.VISIBLE);
          fisheyeLayout.setVisibility(View.GONE);
          whiteLightLayout.setVisibility(View.GONE);
        }
      }
    }
    else if (id == R.id.imgFisheye) {
      if (fishEyeIcon.isSelected()) {
        resetToolbar();
        scheduleAutoHide();
      } else {
        leftArrowView.setSelected(false);
        arrowIcon.setSelected(false);
        ptzPresetIcon.setSelected(false);
        audioIcon.setSelected(false);
        fishEyeIcon.setSelected(true);
        ivWhiteLight.setSelected(false);
        if (!deviceInfo.isNightModeOn() && !fullScreenMode) {
          setSubToolbarVisible(true);
          subToolbarFlipper.setDisplayedChild(3);
        } else {
          setSubPanelVisible(true);
          panelFlipper.setDisplayedChild(3);
          resolutionLayout.setVisibility(View.GONE);
          ptzModeLayout.setVisibility(View.GONE);
          nightModeLayout.setVisibility(View.GONE);
          fisheyeLayout.setVisibility(View.VISIBLE);
          whiteLightLayout.setVisibility(View.GONE);
        }
      }
    }
    else if (id == R.id.imgWhiteLight) {
      if (ivWhiteLight.isSelected()) {
        resetToolbar();
        scheduleAutoHide();
      } else {
        leftArrowView.setSelected(false);
        arrowIcon.setSelected(false);
        ptzPresetIcon.setSelected(false);
        audioIcon.setSelected(false);
        fishEyeIcon.setSelected(false);
        ivWhiteLight.setSelected(true);
        if (!deviceInfo.isNightModeOn() && !fullScreenMode) {
          setSubToolbarVisible(true);
          subToolbarFlipper.setDisplayedChild(4);
        } else {
          setSubPanelVisible(true);
          panelFlipper.setDisplayedChild(3);
          resolutionLayout.setVisibility(View.GONE);
          ptzModeLayout.setVisibility(View.GONE);
          nightModeLayout.setVisibility(View.GONE);
          fisheyeLayout.setVisibility(View.GONE);
          whiteLightLayout.setVisibility(View.VISIBLE);
        }
      }
    }
    else if (id == R.id.imgFullScreen) {
      toggleFullScreen();
    }
    else if (id == R.id.imgInfo) {
      showInfo();
    }
    else if (id == R.id.imgTips) {
      // A duration of 1 is Toast.LENGTH_LONG.
      Toast.makeText(getActivity(), R.string.ipcamlivevc_relay_limit, 1).show();
    }
    else if (id == R.id.imgVideoRecord) {
      // isPaused decides whether this click stops or starts a recording.
      if (isPaused) {
        stopRecord();
      } else {
        StorageInfo.getAvailableSize();
        // Recording starts only when getAvailableSize() reports at least 200. Below that, the
        // capacity alert is shown instead.
        if (StorageInfo.getAvailableSize() < 200L) {
          showCapacityAlert();
        } else {
          // The toolbar is disabled before recording starts.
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
      setResolution(Resolution.P240);
    }
    else if (id == R.id.btnResolution480) {
      setResolution(Resolution.P480);
    }
    else if (id == R.id.btnResolution720) {
      setResolution(Resolution.P720);
    }
    else if (id == R.id.btnResolution1080) {
      setResolution(Resolution.P1080);
    }
    else if (id == R.id.btnPtzmodeGesture) {
      // commit() writes the preference synchronously, so later reads of "arrowmode" see the new
      // mode. Gesture mode uses the player's own PTZ overlay, and arrow mode uses ptzPanel; one is
      // shown and the other hidden.
      prefs.edit().putBoolean("arrowmode", false).commit();
      resetPtzState();
      setPtzPanelVisible(false);
      camPlayer.showPtz();
      hidePanels();
      scheduleAutoHide();
    }
    else if (id == R.id.btnPtzmodeArrow) {
      prefs.edit().putBoolean("arrowmode", true).commit();
      resetPtzState();
      setPtzPanelVisible(true);
      camPlayer.hidePtz();
      hidePanels();
      scheduleAutoHide();
    }
    else if (id == R.id.btnNightmodeAuto) {
      // Both the night mode and white light buttons use these codes: auto 3, on 1, off 2.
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
      // The same 2p button sends mode 6 instead of 3 when sensorMode is 1.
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
      ((DialogHost)getActivity()).navigateTo("id_binddevice", null);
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
  
  /**
   * Clears every selection and sub toolbar, then slides the panel flipper back to its empty child.
   */
  protected void hidePanels() {
    resetToolbar();
    setSubPanelVisible(false);
    panelFlipper.setDisplayedChild(0);
  }
  
  /**
   * camera and deviceInfo must be non-null here, because neither is checked.
   */
  protected void resetToolbar() {
    leftArrowView.setSelected(false);
    arrowIcon.setSelected(false);
    ptzPresetIcon.setSelected(false);
    audioIcon.setSelected(false);
    fishEyeIcon.setSelected(false);
    ivWhiteLight.setSelected(false);
    setSubToolbarVisible(false);
    subToolbarFlipper.setDisplayedChild(0);
    // The register prompt (child 6) replaces the default sub toolbar only when all of these hold:
    // the camera supports registration, the device is not pairing, the view is not full screen,
    // and the device is not registered. A valid device with an empty name keeps child 0.
    if (camera.supportsRegistration() && !deviceInfo.isPairing() && !fullScreenMode) {
      final DcpDevice b2 = DcpController.getInstance(getActivity()).getDevice();
      if (b2 != null) {
        if (TextUtils.isEmpty(b2.getDeviceName()) && b2.isValid()) {
          subToolbarFlipper.setDisplayedChild(0);
        } else {
          subToolbarFlipper.setDisplayedChild(b2.isRegistered() ? 0 : 6);
        }
      }
    }
  }
  
  /**
   * This does not change visibility. It cancels the pending auto-hide and sets the animations the
   * flipper uses on its next setDisplayedChild, so callers must call it before switching the
   * child.
   */
  protected void setSubToolbarVisible(final boolean b) {
    handler.removeCallbacks(hideRunnable);
    try {
      // When the fragment is detached, the flipper keeps its previous animations.
      if (getActivity() != null) {
        final AccelerateInterpolator interpolatorGroup = new AccelerateInterpolator();
        Animation animation;
        if (b) {
          animation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_slideup_in);
        }
        else {
          animation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_slidedown_in);
        }
        // Both directions use a 300 ms accelerating slide: up when showing, down when hiding.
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
  
  /**
   * As with the sub toolbar, this only prepares the animations and must run before
   * setDisplayedChild. When showing, the new panel slides up over a still one. When hiding, the
   * old panel slides down off a still one.
   */
  protected void setSubPanelVisible(final boolean b) {
    handler.removeCallbacks(hideRunnable);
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
  
  /**
   * The show branch animates only when the flipper was GONE, so calling it while the controls are
   * already shown just refreshes the countdown, PTZ and timer.
   */
  protected void setControlsVisible(final boolean controlsShown) {
    this.controlsShown = controlsShown;
    handler.removeCallbacks(hideRunnable);
    if (controlsShown) {
      if (panelFlipper.getVisibility() == View.GONE) {
        toolbarScroll.setVisibility(View.VISIBLE);
        panelFlipper.setVisibility(View.VISIBLE);
        // This slides up from one flipper height below to its place over 500 ms. fillAfter keeps
        // the end position.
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
      // The PTZ controls and the auto-hide timer start only once video is ready, and PTZ only if
      // the camera supports it.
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
      // The slide-out happens only in full screen or with the action bar shown. Otherwise the
      // toolbar stays, but the PTZ controls are still hidden below.
      if ((fullScreenMode || actionBarShown) && panelFlipper.getVisibility() == View.VISIBLE) {
        final TranslateAnimation translateAnimation2 = new TranslateAnimation(0.0f, 0.0f, 0.0f, (float)panelFlipper.getHeight());
        translateAnimation2.setDuration(500L);
        translateAnimation2.setFillAfter(true);
        panelFlipper.startAnimation(translateAnimation2);
        hidePanels();
        // The flipper becomes GONE, which is what makes onClick ignore input. toolbarScroll goes
        // INVISIBLE, so it keeps its layout space.
        panelFlipper.setVisibility(View.GONE);
        toolbarScroll.setVisibility(View.INVISIBLE);
        countdownLayout.setVisibility(View.INVISIBLE);
      }
      setPtzPanelVisible(false);
      camPlayer.hidePtz();
    }
  }
  
  protected void scheduleAutoHide() {
    // Hides the controls after 3000 ms. Earlier posts are not removed here; the set*Visible
    // methods remove them.
    handler.postDelayed(hideRunnable, 3000L);
  }
}
