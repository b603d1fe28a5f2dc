package com.drarano.mydlink.fragment;


import com.drarano.mydlinkbaby.R;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.drarano.audio.stream.TalkDefs;
import com.drarano.framework.camera.BabyCamStatusController;
import com.drarano.framework.camera.CommandFacade;
import com.drarano.framework.camera.NightModeController;
import com.drarano.framework.camera.PtzController;
import com.drarano.framework.camera.TempDetectionController;
import com.drarano.framework.camera.ViewModeController;
import com.drarano.framework.camera.WhiteLightController;
import com.drarano.framework.http.ConnectionConfig;
import com.drarano.framework.core.event.DeviceEventListener;
import com.drarano.framework.nusp.model.CameraVendor;
import com.drarano.framework.nusp.model.ProfileEntry;
import com.drarano.framework.nusp.model.DeviceKind;
import com.drarano.framework.nusp.model.ModelInfo;
import com.drarano.framework.tools.analytics.AnalyticsTracker;
import com.drarano.framework.log.Logger;
import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.dialog.LoadingDialogs;
import com.drarano.mydlink.fragment.view.MydlinkCamPlayer;
import com.drarano.mydlink.fragment.view.PtzPresetAdapter;
import com.drarano.mydlink.model.CameraConfig;
import com.drarano.mydlink.model.MessageType;
import com.drarano.mydlink.model.ViewState;
import com.drarano.mydlink.nvr.cache.NvrCameraManager;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CamLiveviewFragment extends BaseFragment
        implements View.OnClickListener, TalkDefs.TalkListener, DeviceEventListener,
        MydlinkCamPlayer.PlayerCallback {

  private class WaitTimeoutListener implements LoadingDialogs.TimeoutListener {
    @Override
    public void onTimeout() {
      // The timeout is forwarded to the wait-view handler as what 0 so it is handled on that
      // handler's thread.
      waitViewHandler.sendMessage(waitViewHandler.obtainMessage(0, MessageType.WaitView_Timeout));
    }
  }

  protected enum CountdownAction {
    HIDE_COUNTDOWN, SHOW_COUNTDOWN
  }

  protected static class CountdownHandler extends Handler {

    /**
     * A weak reference lets queued countdown messages outlive the fragment without keeping it in
     * memory; once it is collected, those messages are dropped.
     */
    private final WeakReference<CamLiveviewFragment> activityRef;


    public CountdownHandler(final CamLiveviewFragment activity) {
      activityRef = new WeakReference<CamLiveviewFragment>(activity);
    }

    @Override
    public void handleMessage(final Message msg) {
      try {
        CamLiveviewFragment parent = activityRef.get();
        if (parent != null) {
          // msg.what is an index into CountdownAction.values(), so 0 hides and 1 shows the
          // countdown; reordering the enum swaps their meaning, and any other value throws and is
          // only logged by the catch below.
          CountdownAction action = CountdownAction.values()[msg.what];
          if (action == CountdownAction.SHOW_COUNTDOWN) {
            parent.startCountdown();
          } else if (action == CountdownAction.HIDE_COUNTDOWN) {
            parent.countdownLayout.setVisibility(View.INVISIBLE);
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
        Logger.error(LOG_TAG, "mCountDownHandler", "Exception: " + e.getMessage());
      }
      super.handleMessage(msg);
    }
  }

  private static String LOG_TAG = "CamLiveview";

  // panel hide/show
  protected Handler handler;
  protected Runnable hideRunnable;

  protected TextView statusText, countDownText;
  protected ImageButton btnZoomIn, btnZoomOut, btnPlay, btnSnapshot;

  protected ViewState camera;
  protected CameraConfig cameraState;
  protected ModelInfo camCapabilities; // to check camera state
  protected ConnectionConfig.Protocol streamSession; // the stream session protocol to reuse

  protected CommandFacade audioController;

  protected ImageView applyPortraitLayout;

  protected ImageView fishEyeIcon;

  protected ImageButton btnFisheye1o, btnFisheye1r, btnFisheye2p, btnFisheye1o3r;

  protected ImageButton presetButton;

  protected ImageButton arrowModeButton;
  protected ImageButton arrowModeButton2;

  // ptz control panel

  protected RelativeLayout ptzPanel;

  // ptz preset panel, need to load the preset
  protected ListView presetList;

  protected LinearLayout tipLayout;

  // each PTZ query sets its "loaded" flag when it answers; the results are kept beside them
  private boolean positionResult;
  private boolean spanLoaded;
  private boolean presetLoaded;
  private boolean positionLoaded;
  private boolean spanResult;
  private boolean mountTypeLoaded;
  private boolean viewModeLoaded;


  protected final ActionHandler messageHandler;



  /**
   * to load the ptz status for the current liveview
   * 
   */
  protected void loadPtzState() {
    deviceList = camera.getPtzInfo().getPresetList();

    // 1. to check if is ptz mode or not
    if (camCapabilities.supportsPtz == true || camera.isDemoMode()) {
      // 2. get current position for pan and tilt

      if (camera.getPtzInfo().getPanPosition() != -1 && camera.getPtzInfo().getTiltPosition() != -1) {
        positionLoaded = true;
        positionResult = true;
        notifyIfAllReady();
      } else {
        audioController.getPtzPosition(new PtzController.PositionCallback() {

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
        audioController.getPresetList(new PtzController.PresetListCallback() {

          @Override
          public void onPresetListResult(boolean haveNewPresetList) {
            presetLoaded = true;
            cameraState.hasPresetList = haveNewPresetList;
            messageHandler.sendMessage(messageHandler.obtainMessage(
                16, MessageType.PTZ_ACTION));

            notifyIfAllReady();
          }
        });
      } else {
        presetLoaded = true;
        messageHandler.sendMessage(messageHandler.obtainMessage(16,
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
        audioController.getPtzSpan(new PtzController.SpanCallback() {

          @Override
          public void onSpanResult(boolean isNewPosition) {
            spanLoaded = true;
            spanResult = isNewPosition;
            notifyIfAllReady();
          }
        });
      }
    } else {
      // Message 80 is the only PTZ message sent for a camera without PTZ support outside demo
      // mode.
      messageHandler
          .sendMessage(messageHandler.obtainMessage(80, MessageType.PTZ_ACTION));
    }

  }


  protected void addHomePreset() {
    try {
      final String centerName = getString(R.string.ptz_preset_center);
      boolean addHome = false;
      // A home preset, named with the center string, is fetched only when no existing preset has
      // that name; the callback appends it to the camera's own preset list, not to a copy.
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
        audioController.getHomePosition(new PtzController.HomePositionCallback() {
          @Override
          public void onHomePosition(int panPosition, int tiltPosition) {
            ProfileEntry preset = new ProfileEntry();
            preset.setName(centerName);
            preset.setPanPosition(panPosition);
            preset.setTiltPosition(tiltPosition);
            camera.getPtzInfo().getPresetList().add(preset);
            // This may send message 48 a second time if every PTZ query had already finished
            // before the home position arrived.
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
    // All three loaded flags must be set and both the position and span results must be true; if
    // either query answers false, message 48 is never sent for this load.
    if (spanLoaded && presetLoaded && positionLoaded && spanResult && positionResult) {
      messageHandler.sendMessage(messageHandler.obtainMessage(48,
          MessageType.PTZ_ACTION));
    }
  }


  protected List<ProfileEntry> deviceList;

  protected void loadPresetList() {
    deviceList = camera.getPtzInfo().getPresetList();
    // With no presets the method returns early, leaving the list's previous adapter and click
    // listener in place.
    if (deviceList == null || deviceList.size() == 0)
      return;
    // The adapter works on this snapshot, so click indexes refer to items even if the camera's
    // preset list changes later.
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

        // Message 64 carries the target pan in arg1 and tilt in arg2.
        messageHandler.sendMessage(messageHandler.obtainMessage(64,
            panPosition, tiltPosition, MessageType.PTZ_ACTION));
        audioController.moveToPreset(panPosition, tiltPosition, new PtzController.ActionCallback() {
          @Override
          public void onActionResult(boolean isSuccess) {
            if (isSuccess) {
              // Message 32 follows 20 ms after a successful move; on failure only message 65 is
              // sent.
              messageHandler.sendMessageDelayed(
                  messageHandler.obtainMessage(32,
                      MessageType.PTZ_ACTION), 20);
            }
            // Removing any pending 65 first means repeated preset taps restart the 2000 ms delay
            // rather than stacking several messages.
            messageHandler.removeMessages(65);
            messageHandler.sendMessageDelayed(
                messageHandler.obtainMessage(65,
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
    // new Handler() binds to the calling thread's looper. Each call posts its own runnable and
    // none is cancelled, so the panel hides 3000 ms after the earliest pending call.
    new Handler().postDelayed(new Runnable() {

      @Override
      public void run() {
        setPtzPanelVisible(false);
      }
    }, 3000);
  }

  protected void sendPtzAction(PtzController.PtzDirection direction) {
    // Each direction press restarts the auto-hide countdown.
    handler.removeCallbacks(hideRunnable);
    scheduleAutoHide();

    if (camera != null) {
      // Analytics label format: "ePTZ,<model>,<firmware>", counted as one event.
      String data = "ePTZ,";

      data += camera.getModelName() + ",";

      data += camera.getFirmwareVersion();
      AnalyticsTracker.getInstance(getActivity()).trackEvent("Liveview", "ePTZ", data, 1L);
    }

    // Cameras are moved through the command facade; NVR channels get a named action through the
    // NVR manager; any other device kind sends nothing.
    if (camera.getDeviceKind() == DeviceKind.CAMERA_DEVICE) {
      audioController.movePtz(direction, new PtzController.ActionCallback() {
        @Override
        public void onActionResult(boolean isSuccess) {
          if (!isSuccess) {
            Logger.debug(LOG_TAG, "changePTZAction", "PTZ_ACTION_FAIL!!!");
          }
        }
      });
    } else if (camera.getDeviceKind() == DeviceKind.NVR_DEVICE) {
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

  protected void setTipVisible(boolean show) {
    if (show) {
      tipLayout.setVisibility(View.VISIBLE);
      // The hide path calls setTipVisible(false), which does not schedule again, so this cannot
      // loop.
      hideTipDelayed();
    } else {
      tipLayout.setVisibility(View.GONE);
    }
  }

  protected void hideTipDelayed() {
    new Handler().postDelayed(new Runnable() {

      @Override
      public void run() {
        setTipVisible(false);
      }
    }, 3000);
  }


  // night mode panel

  protected ImageView audioIcon;
  protected ImageButton btnNightModeAuto, btnNightModeOn, btnNightModeOff;

  protected LinearLayout nightModeLayout;



  /**
   * Codes: 3 auto, 1 on, 2 off; -1 and 10 (10 is set when night mode is unsupported) show the
   * problem icon. Other values leave the buttons unchanged but still re-enable the toolbar.
   */
  protected void setNightModeState(int result) {
    switch (result) {
      case 3:
        btnNightModeAuto.setSelected(true);
        btnNightModeOn.setSelected(false);
        btnNightModeOff.setSelected(false);
        audioIcon.setBackgroundResource(R.drawable.btn_nightmode_auto);
        break;
      case 1:
        btnNightModeAuto.setSelected(false);
        btnNightModeOn.setSelected(true);
        btnNightModeOff.setSelected(false);
        audioIcon.setBackgroundResource(R.drawable.btn_nightmode_on);
        break;
      case 2:
        btnNightModeAuto.setSelected(false);
        btnNightModeOn.setSelected(false);
        btnNightModeOff.setSelected(true);
        audioIcon.setBackgroundResource(R.drawable.btn_nightmode_off);
        break;
      case -1:
      case 10:
        btnNightModeAuto.setSelected(false);
        btnNightModeOn.setSelected(false);
        btnNightModeOff.setSelected(false);
        audioIcon.setBackgroundResource(R.drawable.btn_nightmode_problem);
        break;
      default:
        break;
    }
    setToolbarEnabled(true);
  }

  /**
   * cameraState.nightMode == -1 means not loaded yet; any other value is reused without asking the
   * device. The NIGHTMODE message carries the mode code in what.
   */
  protected void requestNightMode() {

    if (camCapabilities.supportsNightMode || camera.isDemoMode()) { // support
                                       // night mode

      if (cameraState.nightMode != -1) {
        messageHandler.sendMessage(messageHandler.obtainMessage(cameraState.nightMode, MessageType.NIGHTMODE));

      } else { // need to get night mode from device

        audioController.getNightMode(new NightModeController.NightModeListener() {

          @Override
          public void onMode(int type) {
            cameraState.nightMode = type;
            messageHandler.sendMessage(messageHandler.obtainMessage(type, MessageType.NIGHTMODE));
          }
        });
      }
    } else {
      cameraState.nightMode = 10;
      messageHandler.sendMessage(messageHandler.obtainMessage(10,
          MessageType.NIGHTMODE));
    }

  }

  protected void changeNightMode(final int nightmode) {

    // The buttons are updated before the device answers. The toolbar is disabled after this call
    // because setNightModeState re-enables it; the later NIGHTMODE message is what brings back the
    // device's real state.
    setNightModeState(nightmode);
    setToolbarEnabled(false);
    setCodecButtonEnabled(false);
    hidePanels();
    scheduleAutoHide();
    if (cameraState.nightMode != nightmode) {
      audioController.setNightMode(nightmode, new NightModeController.NightModeListener() {
        @Override
        public void onMode(int state) {
          cameraState.nightMode = state;
          messageHandler.sendMessage(messageHandler.obtainMessage(state, MessageType.NIGHTMODE));
        }
      });

    } else {
      // When the mode is unchanged no request is made, so the codec button is re-enabled here
      // instead of after a device reply.
      setCodecButtonEnabled(true);
      messageHandler.sendMessage(messageHandler.obtainMessage(nightmode, MessageType.NIGHTMODE));
    }

  }

  // fisheye mode

  protected void setFisheyeState(int result) {
    switch (result) {
      case 1:
        btnFisheye1o.setSelected(true);
        btnFisheye1r.setSelected(false);
        btnFisheye2p.setSelected(false);
        btnFisheye1o3r.setSelected(false);
        presetButton.setSelected(false);
        fishEyeIcon.setBackgroundResource(R.drawable.btn_fisheye_1o);
        break;
      case 2:
        btnFisheye1o.setSelected(false);
        btnFisheye1r.setSelected(true);
        btnFisheye2p.setSelected(false);
        btnFisheye1o3r.setSelected(false);
        presetButton.setSelected(false);
        fishEyeIcon.setBackgroundResource(R.drawable.btn_fisheye_1r);
        break;
      case 3:
        btnFisheye1o.setSelected(false);
        btnFisheye1r.setSelected(false);
        btnFisheye2p.setSelected(true);
        btnFisheye1o3r.setSelected(false);
        presetButton.setSelected(false);
        fishEyeIcon.setBackgroundResource(R.drawable.btn_fisheye_2p);
        btnFisheye2p.setBackgroundResource(R.drawable.btn_fisheye_sub_2p);
        break;
      case 4:
        btnFisheye1o.setSelected(false);
        btnFisheye1r.setSelected(false);
        btnFisheye2p.setSelected(false);
        btnFisheye1o3r.setSelected(true);
        presetButton.setSelected(false);
        fishEyeIcon.setBackgroundResource(R.drawable.btn_fisheye_1o3r);
        break;
      case 5:
        btnFisheye1o.setSelected(false);
        btnFisheye1r.setSelected(false);
        btnFisheye2p.setSelected(false);
        btnFisheye1o3r.setSelected(false);
        presetButton.setSelected(true);
        fishEyeIcon.setBackgroundResource(R.drawable.btn_fisheye_4r);
        break;
      case 6:
        btnFisheye1o.setSelected(false);
        btnFisheye1r.setSelected(false);
        btnFisheye2p.setSelected(true);
        btnFisheye1o3r.setSelected(false);
        presetButton.setSelected(false);
        fishEyeIcon.setBackgroundResource(R.drawable.btn_fisheye_1p2r);
        btnFisheye2p.setBackgroundResource(R.drawable.btn_fisheye_sub_1p2r);
        break;
      case -1:
      case 10:
        btnFisheye1o.setSelected(false);
        btnFisheye1r.setSelected(false);
        btnFisheye2p.setSelected(false);
        btnFisheye1o3r.setSelected(false);
        presetButton.setSelected(false);
        fishEyeIcon.setBackgroundResource(R.drawable.btn_fisheye_problem);
        break;
      default:
        break;
    }
    setToolbarEnabled(true);
  }

  protected void requestViewMode() {
    if (camCapabilities.supportsViewMode || camera.isDemoMode()) {
      if (cameraState.viewMode != -1) {
        messageHandler.sendMessage(messageHandler.obtainMessage(cameraState.viewMode, MessageType.VIEWMODE));

      } else { // need to get view mode from device

        // Mount type and view mode are fetched in parallel; whichever callback runs second sends
        // the VIEWMODE message, so exactly one message follows both answers.
        audioController.getMountType(new ViewModeController.MountTypeCallback() {

          @Override
          public void onMountType(int mountType) {
            mountTypeLoaded = true;
            cameraState.mountType = mountType;
            if (mountTypeLoaded == true && viewModeLoaded == true) {
              messageHandler
                  .sendMessage(messageHandler.obtainMessage(cameraState.viewMode, MessageType.VIEWMODE));
            }

          }
        });
        audioController.getViewMode(new ViewModeController.ViewModeCallback() {
          @Override
          public void onViewModeResult(int viewMode) {
            viewModeLoaded = true;
            cameraState.viewMode = viewMode;
            if (mountTypeLoaded == true && viewModeLoaded == true) {
              messageHandler
                  .sendMessage(messageHandler.obtainMessage(cameraState.viewMode, MessageType.VIEWMODE));
            }
          }
        });

      }
    } else {
      cameraState.viewMode = 10;
      messageHandler.sendMessage(messageHandler.obtainMessage(10,
          MessageType.VIEWMODE));
    }
  }

  protected void changeViewMode(final int viewmode) {
    // As with night mode, the buttons are set first and the toolbar disabled after, since
    // setFisheyeState re-enables it.
    setFisheyeState(viewmode);
    setToolbarEnabled(false);
    setCodecButtonEnabled(false);
    hidePanels();
    scheduleAutoHide();
    if (cameraState.viewMode != viewmode) {
      audioController.setViewMode(viewmode, new ViewModeController.ViewModeCallback() {

        @Override
        public void onViewModeResult(int mode) {
          cameraState.viewMode = mode;
          messageHandler.sendMessage(messageHandler.obtainMessage(mode, MessageType.VIEWMODE));
        }

      });

    } else {
      messageHandler.sendMessage(messageHandler.obtainMessage(viewmode, MessageType.VIEWMODE));
    }
  }


  // white light panel

  protected ImageView ivWhiteLight;
  protected ImageButton btnWhiteLightAuto, btnWhiteLightOn, btnWhiteLightOff;

  /**
   * Same codes as night mode: 3 auto, 1 on, 2 off, -1 and 10 problem.
   */
  protected void setWhiteLightState(int result) {
    switch (result) {
      case 3:
        btnWhiteLightAuto.setSelected(true);
        btnWhiteLightOn.setSelected(false);
        btnWhiteLightOff.setSelected(false);
        ivWhiteLight.setBackgroundResource(R.drawable.btn_whitelight_auto);
        break;
      case 1:
        btnWhiteLightAuto.setSelected(false);
        btnWhiteLightOn.setSelected(true);
        btnWhiteLightOff.setSelected(false);
        ivWhiteLight.setBackgroundResource(R.drawable.btn_whitelight_on);
        break;
      case 2:
        btnWhiteLightAuto.setSelected(false);
        btnWhiteLightOn.setSelected(false);
        btnWhiteLightOff.setSelected(true);
        ivWhiteLight.setBackgroundResource(R.drawable.btn_whitelight_off);
        break;
      case -1:
      case 10:
        btnWhiteLightAuto.setSelected(false);
        btnWhiteLightOn.setSelected(false);
        btnWhiteLightOff.setSelected(false);
        ivWhiteLight.setBackgroundResource(R.drawable.btn_whitelight_problem);
        break;
      default:
        break;
    }
    setToolbarEnabled(true);
  }

  protected void requestWhiteLight() {
    if (camCapabilities.supportsWhiteLight || camera.isDemoMode()) { // support
                                           // white light

      if (cameraState.whiteLight != -1) {
        messageHandler.sendMessage(messageHandler.obtainMessage(cameraState.whiteLight, MessageType.WHITELIGHT));

      } else { // need to get white light from device

        audioController.getWhiteLight(new WhiteLightController.WhiteLightCallback() {
          @Override
          public void onWhiteLightResult(int type) {
            cameraState.whiteLight = type;
            messageHandler.sendMessage(messageHandler.obtainMessage(type, MessageType.WHITELIGHT));
          }
        });
      }
    } else {
      cameraState.whiteLight = 10;
      messageHandler.sendMessage(messageHandler.obtainMessage(10,
          MessageType.WHITELIGHT));
    }
  }

  protected void changeWhiteLight(final int whitelight) {
    setWhiteLightState(whitelight);
    setToolbarEnabled(false);
    setCodecButtonEnabled(false);
    hidePanels();
    scheduleAutoHide();
    // No request is made when the value is unchanged; the codec button is then re-enabled here.
    if (cameraState.whiteLight != whitelight) {
      audioController.setWhiteLight(whitelight, new WhiteLightController.WhiteLightCallback() {

        @Override
        public void onWhiteLightResult(int white) {
          cameraState.whiteLight = white;
          messageHandler.sendMessage(messageHandler.obtainMessage(white, MessageType.WHITELIGHT));

        }});

    } else {
      setCodecButtonEnabled(true);
      messageHandler.sendMessage(messageHandler.obtainMessage(whitelight, MessageType.WHITELIGHT));
    }

  }



  // baby cam stuff

  protected LinearLayout presetPanel, babyCamPanel, speakerResumePanel, lullabyPanel, brightnessPanel;

  protected RelativeLayout bottomLayout3;

  protected void refreshBabyStatus() {
    if (audioController != null) {
      if (camCapabilities.supportsTempDetection) {
        audioController.getTempDetection(new TempDetectionController.ThermalInfoCallback() {

          @Override
          public void onResult(Map<String, String> result) {
            if (result != null) {
              // Only "C" or "F" change the unit; any other value keeps the previous setting.
              String unit = result.get("unit");
              if (unit != null) {
                if (unit.equals("C")) {
                  cameraState.isCelsius = true;
                } else if (unit.equals("F")) {
                  cameraState.isCelsius = false;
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
        // NIPCA and APPRO vendors are queried over HTTPS only, all others, including an unknown
        // vendor, over HTTP only.
        if ((device == CameraVendor.NIPCA)
            || (device == CameraVendor.APPRO)) {
          audioController.setProtocol(ConnectionConfig.Protocol.ONLY_HTTPS);
        } else {
          audioController.setProtocol(ConnectionConfig.Protocol.ONLY_HTTP);
        }
      } else {
        audioController.setProtocol(ConnectionConfig.Protocol.ONLY_HTTP);
      }

      audioController.getBabyCamStatus(true, new BabyCamStatusController.StatusListener() {
        @Override
        public void onStatus(Map<String, String> status) {
          if (status != null) {
            String md1 = status.get("md1");
            String devcieSound = status.get("audio_detected");
            String temperature = status.get("td");
            String tempatureC = status.get("tpC");
            String tempatureF = status.get("tpF");
            if (md1 != null) {
              if (md1.equals("on")) {
                cameraState.motionDetected = true;
              } else {
                cameraState.motionDetected = false;
              }
              // Message codes: 128 motion, 112 sound, 144 temperature state, 147 Celsius value,
              // 148 Fahrenheit value. Each is sent only when its key is present.
              messageHandler.sendMessage(messageHandler.obtainMessage(128,
                  MessageType.BABY_STATUS));
            }
            if (devcieSound != null) {
              if (devcieSound.equals("on")) {
                cameraState.soundDetected = true;
              } else {
                cameraState.soundDetected = false;
              }
              messageHandler.sendMessage(messageHandler
                  .obtainMessage(112, MessageType.BABY_STATUS));
            }
            if (temperature != null) {
              // temperatureState: cold -1, normal 1, hot 2, any other text 0.
              if (temperature.equals("cold")) {
                cameraState.temperatureState = -1;
              } else if (temperature.equals("normal")) {
                cameraState.temperatureState = 1;
              } else if (temperature.equals("hot")) {
                cameraState.temperatureState = 2;
              } else {
                cameraState.temperatureState = 0;
              }
              messageHandler.sendMessage(messageHandler.obtainMessage(144,
                  MessageType.BABY_STATUS));
            }
            if (tempatureC != null) {
              cameraState.temperatureC = tempatureC;
              // if temperature unit is C, we need to set the number to UI
              if (cameraState.isCelsius) {
                messageHandler.sendMessage(messageHandler.obtainMessage(147,
                    MessageType.BABY_STATUS));
              }
            }
            if (tempatureF != null) {
              cameraState.temperatureF = tempatureF;
              // if temperature unit is F, we need to set the number to
              // UI
              if (!cameraState.isCelsius) {
                messageHandler.sendMessage(messageHandler.obtainMessage(148,
                    MessageType.BABY_STATUS));
              }
            }
          } else {
            Logger.error(LOG_TAG, "updateBabyCamStatus", "return null");
          }
        }
      });

      audioController.setProtocol(streamSession);
    }
  }

  protected void releaseRequestManager() {
    if (audioController != null) {
      // Skipped when no controller was created.
      audioController.stopTasks();
    }
  }

}
