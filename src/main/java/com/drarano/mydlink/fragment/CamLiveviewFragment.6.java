package com.drarano.mydlink.fragment;


import com.drarano.mydlinkbaby.R;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.drarano.audio.stream.TalkDefs.ErrorCode;
import com.drarano.audio.stream.TalkDefs.TalkListener;
import com.drarano.audio.stream.TalkDefs.TalkState;
import com.drarano.connection.PlayerController;
import com.drarano.framework.camera.CommandFacade;
import com.drarano.framework.openapi.EventListener;
import com.drarano.framework.http.ConnectionConfig;
import com.drarano.framework.nusp.model.CameraModels;
import com.drarano.framework.nusp.model.CameraModels.DeviceKind;
import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.DataManager;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.BarConfig;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.CustomDialog.ViewEventListener;
import com.drarano.framework.ui.dialog.DialogCallback.TimeoutListener;
import com.drarano.framework.ui.dialog.LoadingDialog;
import com.drarano.framework.util.analytics.EventTracker;
import com.drarano.framework.log.Logger;
import com.drarano.mydlink.common.AppUtils;
import com.drarano.mydlink.common.WaitViewHelper;
import com.drarano.mydlink.fragment.view.MydlinkCamPlayer;
import com.drarano.mydlink.model.AppState;
import com.drarano.mydlink.model.MessageType;
import com.drarano.mydlink.model.ViewManager;
import com.drarano.mydlink.model.ViewState;
import java.lang.ref.WeakReference;

/**
 * Live-view screen for a camera or NVR channel. It reacts to player, two-way-talk and dialog
 * events and decides when to reconnect, exit or hand off to another screen.
 */
public class CamLiveviewFragment extends BaseFragment implements View.OnClickListener, TalkListener, EventListener, MydlinkCamPlayer.PlayerCallback {
   private static String LOG_TAG = "CamLiveview";
   protected ImageView leftArrowView;
   protected ImageView liveviewIconG;
   protected ImageView gestureIcon;
   protected ImageView audioIcon;
   protected ImageView fullscreenIcon;
   protected TextView titleText;
   protected ImageButton arrowModeButton;
   protected ImageButton arrowModeButton2;
   protected ImageButton btnNightModeAuto;
   protected String hostAddress;
   protected ViewState camera;
   protected CameraModels.ModelInfo camCapabilities;
   protected SharedPreferences prefs;
   protected LoadingDialog dialogManager;
   protected CustomDialog dialogA;
   protected CustomDialog dialogB;
   protected CustomDialog capacityDialog;
   protected CustomDialog dialogD;
   protected CustomDialog alertDialog;
   protected CountDownTimer countdownTimer;
   protected ImageButton btnNightModeOn;
   protected ImageButton btnWhiteLightAuto;
   protected ImageButton btnFisheye1o;
   protected ImageButton btnFisheye1r;
   protected ImageButton btnFisheye2p;
   protected ImageButton btnFisheye1o3r;
   protected ImageButton presetButton;
   protected ImageView ivWhiteLight;
   protected Button actionButton;
   protected Button fifthButton;
   protected MydlinkCamPlayer camPlayer;
   protected PlayerController nvrDevice;
   protected CommandFacade audioController;
   protected HorizontalScrollView toolbarScroll;
   protected RelativeLayout ptzPanel;
   protected LinearLayout tutorialLayout;
   protected RelativeLayout bottomLayout2;
   protected RelativeLayout brightnessLayout;
   protected LinearLayout checkPrivacyMode;
   protected LinearLayout nightModeLayout;
   /**
    * True while the viewing timer runs. It is reset wherever the timer is cancelled.
    */
   protected boolean countdownActive = false;
   protected boolean exitAllowed = false;
   protected boolean exitRequested = false;
   protected boolean reconnectPending = false;
   protected boolean settingPending = false;
   protected boolean multiviewPending = false;
   protected boolean firmwareUpgradePending = false;
   /**
    * Playback state saved when talking starts and restored if two-way audio fails.
    */
   protected boolean previousAudioState = false;
   protected boolean twoWayAudioActive = false;
   protected boolean babyCamDetect = false;
   protected boolean actionBarShown = false;
   protected BarConfig actionBarInfo = null;
   protected boolean controlsShown = true;
   protected boolean landscapeMode = false;
   protected boolean isPaused = false;
   private boolean useHttps;
   protected Handler uiHandler;
   protected Runnable scrollRunnable;
   protected final ErrorHandler countdownHandler;
   protected final MessageHandler messageHandler;
   protected final CountdownHandler actionHandler;
   protected AppState deviceInfo;

   @Override
   public void onFrameReady(MydlinkCamPlayer viewer, ViewState state) {
      Logger.debug(LOG_TAG, "onCamPlay", "start");
      // Only camera devices get codec, audio, PTZ, light and analytics setup. Other kinds go
      // straight to showing the controls.
      if(this.camera.getDeviceKind() == DeviceKind.CAMERA_DEVICE) {
         // Returning here also skips the countdown and wait-view handling below, so the wait view
         // stays as it was.
         if(this.audioController == null || this.isPaused) {
            return;
         }

         if(this.useHttps) {
            this.audioController.setAuthType(ConnectionConfig.Protocol.ONLY_HTTPS);
         } else {
            this.audioController.setAuthType(ConnectionConfig.Protocol.ONLY_HTTP);
         }

         this.updateCodecButton();
         // Any resolution not matched below keeps the "240" label, as does null. For P720 on a
         // device named "Cam" of model "X", the event label is "Resolution_Type,720,Cam,X".
         String event = "240";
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
         event2 = event2 + state.getModel();
         EventTracker.getInstance(this.getActivity()).sendEvent("Liveview", "Resolution_Type", event2, 1L);
         this.setListener2(this.camera.getResolution());
         if(this.camCapabilities.hasAudioOut || this.camCapabilities.hasFullDuplex) {
            this.initAudioControls();
         }

         if(this.camCapabilities.hasViewMode) {
            this.requestViewMode();
         }

         if(this.camCapabilities.hasNightMode) {
            this.requestNightMode();
         }

         if(this.camCapabilities.hasPtz) {
            this.initPtzControls();
            // With "arrowmode" saved, the PTZ panel is shown. Otherwise the tutorial shows at most
            // once per camera.
            if(this.prefs.getBoolean("arrowmode", false)) {
               // 8 is View.GONE. The panel is only opened when fully hidden.
               if(this.ptzPanel.getVisibility() == 8) {
                  this.setPtzPanelVisible(true);
               }
            } else if(!this.deviceInfo.isSoundOn()) {
               // The key uses the MAC without colons, lowercased. For example, "AA:BB:CC:DD:EE:FF"
               // gives "isshowtutorialaabbccddeeff".
               String mac = this.camera.getMacAddress().replace(":", "");
               boolean showTutorial = this.prefs.getBoolean("isshowtutorial" + mac.toLowerCase(), true);
               if(showTutorial) {
                  // The flag is written false before the panel is shown. commit() stores it
                  // synchronously, so a crash while the tutorial is showing does not bring it
                  // back.
                  this.prefs.edit().putBoolean("isshowtutorial" + mac.toLowerCase(), false).commit();
                  if(this.tutorialLayout.getVisibility() == 8) {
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

         this.updateLayout();
         this.refreshView();
         String account = DataManager.loadAccount(this.getActivity());
         // A null or empty stored account counts as a local, signed-out user.
         boolean isLocal = account == null || account.equals("")?true:false;
         if(isLocal) {
            String unsignedEvent = "";
            unsignedEvent = unsignedEvent + "Unsigned_Local_Users_Liveview,";
            unsignedEvent = unsignedEvent + state.getName() + ",";
            unsignedEvent = unsignedEvent + state.getModel();
            EventTracker.getInstance(this.getActivity()).sendEvent("Local_Mode_Liveview", "Unsigned_Local_Users_Liveview", unsignedEvent, 1L);
         }

         String event3 = "";
         event3 = event3 + "Enter_Liveview,";
         event3 = event3 + state.getName() + ",";
         event3 = event3 + state.getModel();
         EventTracker.getInstance(this.getActivity()).sendEvent("Liveview", "Enter_Liveview", event3, 1L);
      }

      this.setControlsVisible(true);
      this.setToolbarEnabled(true);
      if(this.toolbarScroll != null) {
         this.uiHandler.post(this.scrollRunnable);
      }

      // Any running viewing timer is cancelled before the show/hide decision below, so at most one
      // timer is active per started stream.
      if(this.countdownTimer != null) {
         this.countdownTimer.cancel();
         this.countdownTimer = null;
         this.countdownActive = false;
      }

      // Relayed sessions through the local tunnel show a viewing countdown unless unlimited
      if(this.hostAddress.contains("127.0.0.1")) {
         if(this.camera.features.unlimitedRelay) {
            this.actionHandler.obtainMessage(CountdownAction.HIDE_COUNTDOWN.ordinal()).sendToTarget();
         } else {
            this.actionHandler.obtainMessage(CountdownAction.SHOW_COUNTDOWN.ordinal()).sendToTarget();
         }
      } else {
         this.actionHandler.obtainMessage(CountdownAction.HIDE_COUNTDOWN.ordinal()).sendToTarget();
      }

      this.showWaitView(false, "");
   }

   @Override
   public void onGestureSwitch(MydlinkCamPlayer viewer, ViewState state) {
      if(state.getDeviceKind() == DeviceKind.NVR_DEVICE) {
         this.camera = state;
         // The title changes unless the layout is landscape with the action bar shown.
         if(!this.landscapeMode || !this.actionBarShown) {
            if(this.actionBarInfo != null) {
               this.actionBarInfo.title = state.getName();
               this.applyBarConfig(this.actionBarInfo);
            }
         }

         // The wait view stays up until the next frame arrives, because onFrameReady hides it.
         this.showWaitView(true, "");
      }

   }

   @Override
   public void onSingleTap(MydlinkCamPlayer viewer, ViewState state) {
      if(this.isVideoReady()) {
         Logger.debug(LOG_TAG, "onCamViewerTap", "start");
         if(this.controlsShown) {
            this.setControlsVisible(false);
         } else {
            // Reopens the PTZ panel along with the controls only for NVR channels that support
            // PTZ.
            if(this.camera.getDeviceKind() == DeviceKind.NVR_DEVICE && this.camera.features.hasPtz) {
               this.setPtzPanelVisible(true);
            }

            this.setControlsVisible(true);
            // Controls shown by a tap are hidden again automatically.
            this.scheduleAutoHide();
         }
      }

   }

   @Override
   public void onDoubleTap2(MydlinkCamPlayer viewer, ViewState state) {
      if(this.camera.getDeviceKind() == DeviceKind.CAMERA_DEVICE) {
         // Only acts when zoomed in past 1.0.
         if(this.camera.getZoomScale() > 1.0D) {
            this.camPlayer.notifyPlaying();
         }
      } else if(this.camera.getDeviceKind() == DeviceKind.NVR_DEVICE) {
         if(this.deviceInfo != null && this.deviceInfo.isNightModeOn()) {
            this.toggleFullscreen();
         } else {
            this.actionBarShown = !this.actionBarShown;
            if(this.landscapeMode) {
               // Orientation 1 is portrait and 0 is landscape. actionBarShown flips before the
               // rotation is requested.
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
      if(ViewManager.getLoginFlag()) {
         // The flag is cleared first, so the reload runs once per login.
         ViewManager.setLoginFlag(false);
         this.reloadAfterLogin();
      }

   }

   @Override
   public void onReconnect(MydlinkCamPlayer viewer, ViewState state) {
   }

   @Override
   public void onError(MydlinkCamPlayer viewer, ViewState state, MessageType error) {
      Logger.debug(LOG_TAG, "onCamError", "start");
      // Forwards the error on the handler's thread. what is the channel index and obj is the error
      // type.
      this.countdownHandler.sendMessage(this.countdownHandler.obtainMessage(state.getIndex(), error));
   }

   @Override
   public void onStreamStopped(MydlinkCamPlayer viewer, ViewState state) {
      // Decides what follows a stopped stream. An allowed exit or a pending firmware upgrade
      // always stops live view. Otherwise only the first pending flag acts: reconnect, then
      // setting, then multiview.
      Logger.debug(LOG_TAG, "onCamDestroy", "start");
      if(!this.exitAllowed && !this.firmwareUpgradePending) {
         if(this.reconnectPending) {
            // Cleared before restarting, so the next stop does not reconnect again unless the flag
            // is set anew.
            this.reconnectPending = false;
            if(this.camPlayer != null) {
               this.startLiveview();
            }
         } else if(this.settingPending) {
            this.messageHandler.sendMessage(this.messageHandler.obtainMessage(0, MessageType.START_SETTING));
         } else if(this.multiviewPending) {
            this.messageHandler.sendMessage(this.messageHandler.obtainMessage(0, MessageType.START_MULTIVIEW));
         }
      } else {
         this.messageHandler.sendMessage(this.messageHandler.obtainMessage(0, MessageType.STOP_LIVEVIEW));
      }

   }

   @Override
   public void onStateChange(TalkState State) {
      switch(State) {
      case P2T_IDLE:
         this.gestureIcon.setSelected(false);
         break;
      case P2T_TALKING:
         // Saves the relay flag when talking starts. onError2 restores playback from it if two-way
         // audio then fails.
         this.previousAudioState = ViewManager.getRelayFlag();
         if(!AppUtils.getTwoWayAudioEnabled(this.getActivity(), this.camera.getMacAddress())) {
            if(this.camCapabilities.hasAudioOut) {
               this.restartStream(true);
               this.updateTalkButton();
            } else {
               this.restartStream(false);
               this.updateTalkButton();
            }
         } else {
            this.restartStream(false);
            this.updateTalkButton();
         }

         if(this.camCapabilities != null && this.camCapabilities.hasFullDuplex) {
            // Analytics label "1" marks full-duplex models and "2" all others.
            EventTracker.getInstance(this.getActivity()).sendEvent("Liveview", "2way_Audio", "1", 1L);
         } else {
            EventTracker.getInstance(this.getActivity()).sendEvent("Liveview", "2way_Audio", "2", 1L);
         }

         // Duration 1 is Toast.LENGTH_LONG.
         Toast.makeText(this.getActivity(), this.getString(R.string.two_way_audio_stop_talk_notice), 1).show();
         break;
      default:
         return;
      }

   }

   @Override
   public void onError2(ErrorCode Error) {
      // Errors are ignored unless two-way audio is active.
      if(this.twoWayAudioActive) {
         // Puts playback back to the state saved when talking began.
         this.nvrDevice.setPlaybackEnabled(this.previousAudioState);
         this.updateTalkButton();
         switch(Error) {
         case SERVICEBUSY:
            Toast.makeText(this.getActivity(), this.getString(R.string.IPCAMLIVEVC_TWOWAY_OCCUPY), 1).show();
            break;
         case BADSERVER:
            Toast.makeText(this.getActivity(), this.getString(R.string.two_way_audio_occupy_fail), 1).show();
            break;
         default:
            break;
         }
      }

   }

   /**
    * The loading dialog is built lazily with a timeout listener. A null message is only replaced
    * with "" when an existing dialog is updated.
    */
   protected void showWaitView(boolean bShow, String msg) {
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
            // Dropping the reference makes the next show build a fresh dialog.
            this.dialogManager = null;
         }
      } catch (Exception ex) {
         Logger.error(LOG_TAG, "showWaitView", "Exception: " + ex.getMessage());
         // After a failure the dialog reference is discarded, so the next call starts over.
         this.dialogManager = null;
         ex.printStackTrace();
      }

   }

   protected void showReconnectDialog(final String pTitle, final String Message) {
      // No reconnect prompt once exit is allowed.
      if(!this.exitAllowed) {
         // Other prompts are closed first so only one is on screen. A showing dialogA is kept
         // rather than replaced.
         if(this.dialogB != null && this.dialogB.isShowing()) {
            this.dialogB.dismiss();
         }

         if(this.alertDialog != null && this.alertDialog.isShowing()) {
            this.alertDialog.dismiss();
         }

         if(this.dialogA == null || !this.dialogA.isShowing()) {
            // The viewing timer is stopped so it cannot fire behind the prompt.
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
                  if(((Integer)dialogView.getTag()).intValue() == CustomDialog.BUTTON_NEGATIVE) {
                     CamLiveviewFragment.this.dialogA.dismiss();
                     CamLiveviewFragment.this.exitRequested = true;
                     CamLiveviewFragment.this.exitLiveview();
                  } else if(((Integer)dialogView.getTag()).intValue() == CustomDialog.BUTTON_POSITIVE) {
                     CamLiveviewFragment.this.dialogA.dismiss();
                     CamLiveviewFragment.this.restartLiveView();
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
                  // 4 is KEYCODE_BACK, handled like Cancel. Returning true consumes every key, so
                  // the prompt cannot be dismissed any other way.
                  if(keyCode == 4) {
                     CamLiveviewFragment.this.dialogA.dismiss();
                     CamLiveviewFragment.this.exitRequested = true;
                     CamLiveviewFragment.this.exitLiveview();
                  }

                  return true;
               }
            });
         }

      }
   }

   protected void showConfirmDialog(final String pTitle, final String Message, final boolean exitOnOk) {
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
               if(((Integer)dialogView.getTag()).intValue() == CustomDialog.BUTTON_SINGLE) {
                  CamLiveviewFragment.this.dialogA.dismiss();
                  // exitOnOk chooses whether confirming also leaves live view. The back key
                  // follows the same rule.
                  if(exitOnOk) {
                     CamLiveviewFragment.this.exitRequested = true;
                     CamLiveviewFragment.this.exitLiveview();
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
               if(keyCode == 4) {
                  CamLiveviewFragment.this.dialogA.dismiss();
                  if(exitOnOk) {
                     CamLiveviewFragment.this.exitRequested = true;
                     CamLiveviewFragment.this.exitLiveview();
                  }
               }

               return true;
            }
         });
      }

   }

   protected void showNoInternetDialog() {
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
               if(((Integer)dialogView.getTag()).intValue() == CustomDialog.BUTTON_NEGATIVE) {
                  CamLiveviewFragment.this.dialogA.dismiss();
                  CamLiveviewFragment.this.exitRequested = true;
                  CamLiveviewFragment.this.exitLiveview();
               } else if(((Integer)dialogView.getTag()).intValue() == CustomDialog.BUTTON_POSITIVE) {
                  // Opens the system airplane-mode settings. The dialog is dismissed only if the
                  // activity started. On failure it stays open.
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
               if(keyCode == 4) {
                  CamLiveviewFragment.this.dialogA.dismiss();
                  CamLiveviewFragment.this.exitRequested = true;
                  CamLiveviewFragment.this.exitLiveview();
               }

               return true;
            }
         });
      }

   }

   protected void showFirmwareUpgradeDialog() {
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
               if(((Integer)dialogView.getTag()).intValue() == CustomDialog.BUTTON_NEGATIVE) {
                  // This button starts the upgrade for this MAC and resumes live view.
                  CamLiveviewFragment.this.upgradeFirmware(CamLiveviewFragment.this.camera.getMacAddress());
                  CamLiveviewFragment.this.dialogB.dismiss();
                  CamLiveviewFragment.this.startLiveview();
               } else if(((Integer)dialogView.getTag()).intValue() == CustomDialog.BUTTON_POSITIVE) {
                  CamLiveviewFragment.this.showWaitView(false, "");
                  CamLiveviewFragment.this.dialogB.dismiss();
                  // While video plays, the stream is stopped first. onStreamStopped then sees
                  // firmwareUpgradePending and posts STOP_LIVEVIEW. Otherwise the upgrade screen
                  // opens at once.
                  if(CamLiveviewFragment.this.isVideoReady()) {
                     CamLiveviewFragment.this.firmwareUpgradePending = true;
                     CamLiveviewFragment.this.exitLiveview();
                  } else {
                     // The camera index, as a string, is what the upgrade screen receives.
                     String version = "" + CamLiveviewFragment.this.camera.getIndex();
                     ((DialogHost)CamLiveviewFragment.this.getActivity()).openFragment("id_firmwareupgrade", version);
                  }
               }

            }
         }, false);
         // Consumes all keys, so back cannot close this dialog. Only its buttons can.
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
      try {
         // At most one such alert is shown at a time. Creation errors are only printed.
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
                  // The button is matched by view id here, not by the tag the other dialogs use.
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
      try {
         // Reuses a showing capacity alert instead of stacking a second one.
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

   protected static class CountdownHandler extends Handler {
      /**
       * Held weakly so a queued message does not keep the fragment alive. Once it is collected,
       * messages are dropped.
       */
      private final WeakReference<CamLiveviewFragment> activityRef;

      public CountdownHandler(CamLiveviewFragment activity) {
         this.activityRef = new WeakReference<CamLiveviewFragment>(activity);
      }

      @Override
      public void handleMessage(Message msg) {
         try {
            CamLiveviewFragment target = this.activityRef.get();
            if(target != null) {
               // Maps msg.what back to a CountdownAction by ordinal, so senders must use
               // ordinal(). A value outside the enum throws here and is only logged by the catch
               // below.
               CountdownAction action = CountdownAction.values()[msg.what];
               if(action == CountdownAction.SHOW_COUNTDOWN) {
                  target.startCountdown();
               } else if(action == CountdownAction.HIDE_COUNTDOWN) {
                  // 4 is View.INVISIBLE, so the countdown keeps its layout space.
                  target.countdownLayout.setVisibility(4);
               }
            }
         } catch (Exception ex) {
            ex.printStackTrace();
            Logger.error(CamLiveviewFragment.LOG_TAG, "mCountDownHandler", "Exception: " + ex.getMessage());
         }

         // Reached even when handling threw, since the exception is caught above.
         super.handleMessage(msg);
      }
   }

   /**
    * Order matters: messages carry ordinal() as their what code, so HIDE_COUNTDOWN is 0 and
    * SHOW_COUNTDOWN is 1. Reordering or inserting values changes what already-sent codes mean.
    */
   protected enum CountdownAction {
      HIDE_COUNTDOWN,
      SHOW_COUNTDOWN
   }

   private class WaitTimeoutListener implements TimeoutListener {
      @Override
      public void onTimeout() {
         // A wait-view timeout is posted with what 0 and WaitView_Timeout as obj, through the same
         // handler as stream errors.
         CamLiveviewFragment.this.countdownHandler.sendMessage(CamLiveviewFragment.this.countdownHandler.obtainMessage(0, MessageType.WaitView_Timeout));
      }
   }
}
