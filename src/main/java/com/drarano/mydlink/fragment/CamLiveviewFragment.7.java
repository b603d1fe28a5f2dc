package com.drarano.mydlink.fragment;


import com.drarano.mydlinkbaby.R;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;
import com.drarano.audio.stream.TalkDefs;
import com.drarano.connection.PlayerController;
import com.drarano.framework.log.Logger;
import com.drarano.framework.nusp.model.CameraModels;
import com.drarano.framework.http.ConnectionConfig;
import com.drarano.framework.nusp.CameraInfo;
import com.drarano.framework.core.tunnel.CameraSettings;
import com.drarano.framework.core.tunnel.TunnelEventListener;
import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.CallbackFragment;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.LoadingDialogs;
import com.drarano.mydlink.TunnelWorker;
import com.drarano.mydlink.fragment.view.BrightessPanel;
import com.drarano.mydlink.fragment.view.LullabyPanel;
import com.drarano.mydlink.fragment.view.MydlinkCamPlayer;
import com.drarano.mydlink.fragment.view.SpeakerPanel;
import com.drarano.mydlink.model.AppState;
import com.drarano.mydlink.model.MessageType;
import com.drarano.mydlink.model.ViewState;
import com.drarano.mydlink.nvr.cache.NvrCameraManager;
import com.drarano.mydlink.tunnel2.TunnelManager;
import com.drarano.mydlink.playback.PlaybackMainLandFragment;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class CamLiveviewFragment extends BaseFragment implements View.OnClickListener,
        TalkDefs.TalkListener, TunnelEventListener, MydlinkCamPlayer.PlayerCallback {
    private static String LOG_TAG = "CamLiveview";


    protected MydlinkCamPlayer camPlayer;
    protected ImageButton arrowModeButton;
    protected ImageView arrowIcon;
    protected ImageView audioIcon;
    protected ImageView gestureIcon;
    protected ImageView downArrowView;
    protected Button fourthButton;
    protected Button fifthButton;
    protected Button ptzUpButton;
    protected Button firstButton;
    protected Button actionButton;
    protected TextView countDownText;
    protected ImageView fullScreenIcon;
    protected RelativeLayout ptzPanel;
    protected LinearLayout resolutionLayout;
    protected LullabyPanel lullabyPanel = null;
    protected SpeakerPanel speakerPanel = null;
    protected BrightessPanel brightnessPanel = null;
    protected RelativeLayout brightnessLayout, bottomLayout2;
    protected ViewFlipper panelFlipper;
    protected LinearLayout hideLullabyLayout, hidePtzPresetLayout, hideBrightessLayout, checkPrivacyMode;
    protected RelativeLayout bottomLayout3;
    protected CountDownTimer countdownTimer;
    protected static long idleTimeout = 5 * 60 * 1000; // 5 min
    protected long countdownMillis = 5 * 60 * 1000;
    protected LinearLayout countdownLayout;
    protected boolean countdownActive = false;
    protected CustomDialog stopRecordDialog, alertDialog;

    protected PlayerController nvrDevice;
    protected AppState deviceInfo;
    protected ViewState camera;
    protected CameraSettings tunnelManager;
    protected ConnectionConfig connectionConfig;

    protected boolean settingsPending = false;
    protected boolean multiviewPending = false;
    private boolean playerStopped;

    protected final StatusHandler statusHandler;
    protected final MessageHandler messageHandler;

    private class WaitTimeoutListener implements LoadingDialogs.TimeoutListener {

        @Override
        public void onTimeout() {
            // The timeout is posted to statusHandler so it is handled with the other status
            // messages instead of inside the dialog callback.
            statusHandler.sendMessage(statusHandler.obtainMessage(0, MessageType.WaitView_Timeout));
        }
    }

    protected void showStopRecordingDialog() {
        try {
            // A new dialog is created only when none is showing, which keeps repeated calls from
            // stacking dialogs.
            if (stopRecordDialog == null || !stopRecordDialog.isShowing()) {
                stopRecordDialog = ((DialogHost) getActivity()).createDialog(
                        getString(R.string.no),
                        getString(R.string.yes),
                        getString(R.string.reminder),
                        getString(R.string.STOP_RECORDING_ALERT_MSG), new CustomDialog.ViewEventListener() {
                            @Override
                            public void onViewClick(View v) {
                                if (((Integer) v.getTag()).intValue() == CustomDialog.BUTTON_NEGATIVE) {
                                    stopRecordDialog.dismiss();
                                } else if (((Integer) v.getTag()).intValue() == CustomDialog.BUTTON_POSITIVE) {
                                    // Recording is stopped before the dialog is dismissed.
                                    stopRecord();
                                    stopRecordDialog.dismiss();
                                }
                            }

                            @Override
                            public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {

                            }

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            }
                        }, false);
                stopRecordDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void showDownloadDialog() {
        try {
            // The download URL is read up front. Failures while opening it are caught and only
            // printed.
            String url = (String) getDataManager().getValue("Android");
            if (alertDialog == null || !alertDialog.isShowing()) {
                alertDialog = ((DialogHost) getActivity()).createDialog(
                        getString(R.string.later),
                        getString(R.string.UI_BTN_DOWNLOAD),
                        getString(R.string.reminder),
                        getString(R.string.fw_gen2_promotion), new CustomDialog.ViewEventListener() {
                            @Override
                            public void onViewClick(View v) {
                                if (((Integer) v.getTag()).intValue() == CustomDialog.BUTTON_NEGATIVE) {
                                    // "Later" records the skip for this device's UID, and only
                                    // then does live view start. Live view stays stopped while
                                    // this dialog is open.
                                    skipFirmwarePromotion(camera.getDeviceUid());
                                    alertDialog.dismiss();
                                    startLiveView();

                                } else if (((Integer) v.getTag()).intValue() == CustomDialog.BUTTON_POSITIVE) {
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
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            }
                        }, false);
                // block the back key while the dialog is shown
                alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        // Every key event is consumed, so no key press closes the dialog and only
                        // its buttons do.
                        return true;
                    }
                });
                alertDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected CallbackFragment.BarConfig actionBarInfo = null;
    protected boolean actionBarShown = false;


    protected static class CountdownHandler extends Handler {
        /**
         * The weak reference lets queued countdown messages stop keeping the fragment alive. Once
         * the fragment is collected, messages are ignored.
         */
        private final WeakReference<CamLiveviewFragment> activityRef;

        public CountdownHandler(CamLiveviewFragment activity) {
            activityRef = new WeakReference<CamLiveviewFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                CamLiveviewFragment activity = activityRef.get();
                if (activity != null) {
                    // msg.what is used as an index into CountdownAction.values(), so 0 hides and 1
                    // shows. A value out of range throws, and the catch below logs it.
                    CountdownAction act = CountdownAction.values()[msg.what];
                    if (act == CountdownAction.SHOW_COUNTDOWN) {
                        activity.startCountdown();
                    } else if (act == CountdownAction.HIDE_COUNTDOWN) {
                        // INVISIBLE keeps the banner's space in the layout, so the surrounding
                        // views do not shift.
                        activity.countdownLayout.setVisibility(View.INVISIBLE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error(LOG_TAG, "mCountDownHandler", "Exception: " + e.getMessage());
            }
            super.handleMessage(msg);
        }
    }

    /**
     * The constant order is part of the message protocol with CountdownHandler, because msg.what
     * holds the ordinal. Reordering the constants swaps show and hide.
     */
    protected enum CountdownAction {
        HIDE_COUNTDOWN, SHOW_COUNTDOWN
    }


    protected void startCountdown() {
        // idleTimeout is static and onTick keeps overwriting it with the remaining time, so any
        // value other than the 5 minute default means an earlier countdown was interrupted. The
        // new countdown resumes from that remainder. For example, 90000 ms left gives a 90 s
        // countdown instead of 300 s.
        if (idleTimeout != 5 * 60 * 1000) {
            countdownMillis = idleTimeout;
        }

        // The countdown text shows whole seconds, for example 300000 ms shows as ": 300".
        countDownText.setText(": " + String.valueOf(countdownMillis / 1000));
        // The timer is built only once and keeps the duration it was built with. A later change to
        // countdownMillis takes effect only after onFinish has cleared the timer.
        if (countdownTimer == null) {
            countdownTimer = new CountDownTimer(countdownMillis, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {


                    // Saving the remaining time in the static field lets the next startCountdown,
                    // even on a new fragment instance, continue from here instead of starting
                    // over.
                    idleTimeout = millisUntilFinished;

                    countDownText.setText(": " + millisUntilFinished / 1000);

                    // The countdown banner appears only in the last minute, and only once, because
                    // of the visibility check.
                    if (millisUntilFinished < 60 * 1000 &&
                            countdownLayout.getVisibility() != View.VISIBLE) {

                        // The visibility change is posted to run after this tick on the current
                        // thread's looper instead of inside the timer callback.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (panelFlipper.getVisibility() == View.VISIBLE) {
                                    countdownLayout.setVisibility(View.VISIBLE);
                                }
                                // countdownActive is set even when the banner stays hidden because
                                // the panel flipper is not visible.
                                countdownActive = true;
                            }
                        });


                    }
                }

                @Override
                public void onFinish() {
                    // While paused, recording is stopped before the player is torn down.
                    if (isPaused) stopRecord();

                    // Clearing the reference makes the next startCountdown build a fresh timer
                    // with the current countdownMillis.
                    countdownTimer.cancel();
                    countdownTimer = null;
                    countDownText.setText(": 0");

                    //stop playing video

                    if (camera.getDeviceKind() == CameraModels.DeviceKind.CAMERA_DEVICE) {
                        if (camPlayer != null) camPlayer.stopAndNotify(false);
                    } else if (camera.getDeviceKind() == CameraModels.DeviceKind.NVR_DEVICE) {
                        if (camPlayer != null) camPlayer.releaseSurface();
                    }
                    stopLiveView();
                    showReconnectDialog(getString(R.string.connection_timeout_info), getString(R.string.time_limit_errmsg));
                }

            };
        }
        // On an existing timer, CountDownTimer.start() restarts from the full duration given at
        // construction, not from where it was cancelled.
        countdownTimer.start();
    }

    /**
     * Both values go back to the 5 minute default, so the check in startCountdown sees the default
     * again and uses the full time.
     */
    protected void restartLiveView() {
        countdownMillis = 5 * 60 * 1000;
        idleTimeout = 5 * 60 * 1000;
        countdownLayout.setVisibility(View.INVISIBLE);
        countdownActive = false;
        showWaitView(true, getString(R.string.progressLoadSettings));

        // An NVR only unregisters listeners here. A camera restarts live view when a controller
        // and a player both exist, and reconnects from scratch when there is no controller.
        if (camera.getDeviceKind() == CameraModels.DeviceKind.NVR_DEVICE) {
            unregisterListeners();
        } else {
            if (nvrDevice != null) {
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
        // Returns null until deviceInfo has been set.
        if (deviceInfo != null) {
            actionBarInfo = new CallbackFragment.BarConfig();
            actionBarInfo.backgroundColor = deviceInfo.getSelectedIndex();
            actionBarInfo.titleColor = deviceInfo.getAccentColor();

            if (deviceInfo.getDevice().getDeviceKind() == CameraModels.DeviceKind.NVR_DEVICE) {
                actionBarInfo.title = deviceInfo.getDevice().getName();
            } else if (deviceInfo.getDevice().getDeviceKind() == CameraModels.DeviceKind.CAMERA_DEVICE) {
                // In night mode, a camera shows its display name with no menu icon. Otherwise it
                // shows the "Live view" title and the menu button.
                if (deviceInfo.isNightModeOn()) {
                    actionBarInfo.title = deviceInfo.getDevice().getDisplayName();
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
        // Taps are ignored while paused, so no menu is pushed over a paused live view.
        if (!isPaused) {
            pushFragment(new CamMenuFragment(), "CamMenu");
        }
    }

    @Override
    protected void applyBarConfig(CallbackFragment.BarConfig config) {
        if (getActivity() == null || deviceInfo == null) {
            return;
        }
        // The custom tablet bar is used only in night mode. In every other case the base class
        // applies the config.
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

            // The first button is marked selected as the current page.
            imgBtn1.setSelected(true);
            imgBtn2.setSelected(false);
            imgBtn3.setSelected(false);
            imgBtn4.setSelected(false);
            imgBtnRemove.setSelected(false);
            imgBtnUpgrade.setSelected(false);

            // The multiview button needs the PLUS edition, an owned (not shared) device and at
            // least two devices.
            if (deviceInfo.getEdition() == AppState.Edition.PLUS && !deviceInfo.getDevice().isShared() && deviceInfo.getDevices().size() >= 2) {
                imgBtn4.setVisibility(View.VISIBLE);
            } else {
                imgBtn4.setVisibility(View.GONE);
            }

            // An NVR hides playback, settings and multiview, overriding the choice made just
            // above.
            if (deviceInfo.getDevice().getDeviceKind() == CameraModels.DeviceKind.NVR_DEVICE) {
                imgBtn3.setVisibility(View.GONE);
                imgBtn2.setVisibility(View.GONE);
                imgBtn4.setVisibility(View.GONE);
            }
            // Shared devices are checked against the shared feature set. Only owned devices get
            // the upgrade and remove buttons.
            if (deviceInfo.getDevice().isShared()) {
                if (!deviceInfo.getDevice().getSharedFeatures().playbackSupported || deviceInfo.getDevice().getSharedFeatures().playbackHidden) {
                    imgBtn2.setVisibility(View.GONE);
                }
            } else {
                if (!deviceInfo.getDevice().getFeatures().playbackSupported || deviceInfo.getDevice().getFeatures().playbackHidden) {
                    imgBtn2.setVisibility(View.GONE);
                }
                imgBtnUpgrade.setVisibility(View.VISIBLE);
                imgBtnRemove.setVisibility(View.VISIBLE);
            }
            // The title bar is replaced only when a config is given. The click listeners below are
            // attached to the inflated view either way.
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
                            messageHandler.sendMessage(messageHandler.obtainMessage(0, MessageType.START_SETTING));
                        } else {
                            settingsPending = true;
                            if (camPlayer != null) camPlayer.stopAndNotify(false);
                        }
                    }
                }
            });
            imgBtn4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isPaused) {
                        // This follows the same rule as settings, using multiviewPending for the
                        // deferred case.
                        if (deviceInfo.isNightModeOn() && playerStopped) {
                            messageHandler.sendMessage(messageHandler.obtainMessage(0, MessageType.START_MULTIVIEW));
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
    public void onEventRcv(int nEvent, Object strMsg) {
        try {
            // Events are keyed by device id, so events for other devices are dropped silently.
            if (nEvent == camera.getDeviceId()) {
                CameraSettings.TunnelEvent pnMsg = (CameraSettings.TunnelEvent) strMsg;
                if (pnMsg != null) {
                    switch (pnMsg.getState()) {
                        case TUNNEL_CONN_STATE_READY:
                            Logger.info(LOG_TAG, "onEventRcv", "TUNNEL_CONN_STATE_READY " + nEvent);
                            Logger.info(LOG_TAG, "onEventRcv", "getType=" + pnMsg.getType());
                            Logger.debug(LOG_TAG, "onEventRcv", " GetLiveViewLog => TUNNEL_CONN_STATE_READY " + dateFormat.format(System.currentTimeMillis()));
                            // The tunnel id is stored before the device-kind branch, so it applies
                            // to cameras and NVRs alike.
                            camera.setTunnelId(pnMsg.getDevice().getTunnelId());
                            if (camera.getDeviceKind() == CameraModels.DeviceKind.CAMERA_DEVICE) {
                                camera.setTunnelType(pnMsg.getType());

                                // handleConnectionReady runs only when tunnel info exists for this
                                // device. Otherwise the ready event has no further effect.
                                CameraSettings.TunnelInfo conn = tunnelManager.getTunnelInfo(camera.getDeviceId());
                                if (conn != null) {
                                    Logger.info(LOG_TAG, "onEventRcv", "ip " + conn.getIp());
                                    Logger.info(LOG_TAG, "onEventRcv", "port=" + conn.getPort(1) + " port=" + conn.getPort(2) + " port=" + conn.getExternalPort(1));
                                    camera.setIp(conn.getIp());
                                    // Port 1 becomes the port, port 2 is stored as the index, and
                                    // external port 1 is stored as the total.
                                    camera.setPort(conn.getPort(1));
                                    camera.setIndex(conn.getPort(2));
                                    camera.setTotal(conn.getExternalPort(1));

                                    handleConnectionReady();
                                }
                            } else {
                                // An NVR reads the tunnel state from the TunnelManager singleton
                                // and writes the IP and external port 1 into the current NVR
                                // camera as its name and id before connecting.
                                CameraSettings.TunnelInfo nvr = TunnelManager.getInstance().getTunnelState();
                                if (nvr != null) {
                                    CameraInfo info = NvrCameraManager.getInstance().getCurrentCamera();
                                    info.setDeviceName(nvr.getIp());
                                    info.setDeviceId(nvr.getExternalPort(1));
                                    connectNvr();
                                }
                            }
                            break;
                        case TUNNEL_CONN_STATE_ERROR:
                            Logger.info(LOG_TAG, "onEventRcv", "TUNNEL_CONN_STATE_ERROR " + nEvent);
                            // Each known error code becomes one status message. Two different
                            // codes both map to Tunnel_Establish_Fail, and codes not listed here
                            // post nothing.
                            if (pnMsg.getErrorCode() == TunnelWorker.ErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT) {
                                statusHandler.sendMessage(statusHandler.obtainMessage(0, MessageType.Tunnel_Establish_Time_Out));
                            } else if (pnMsg.getErrorCode() == TunnelWorker.ErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_UNEXPECTED_CONTENT) {
                                statusHandler.sendMessage(statusHandler.obtainMessage(0, MessageType.Tunnel_Unexpected_Content));
                            } else if (pnMsg.getErrorCode() == TunnelWorker.ErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_ESTABLISH_FAIL) {
                                statusHandler.sendMessage(statusHandler.obtainMessage(0, MessageType.Tunnel_Establish_Fail));
                            } else if (pnMsg.getErrorCode() == TunnelWorker.ErrorCode.TUNNEL_ERROR_CODE_MAX_USERS) {
                                statusHandler.sendMessage(statusHandler.obtainMessage(0, MessageType.Tunnel_Maximum_Connections));
                            } else if (pnMsg.getErrorCode() == TunnelWorker.ErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_INVALID_INFORMATION_1) {
                                statusHandler.sendMessage(statusHandler.obtainMessage(0, MessageType.Tunnel_Invalid_Information_1));
                            } else if (pnMsg.getErrorCode() == TunnelWorker.ErrorCode.TUNNEL_ERROR_CODE_DEVICE_NOT_READY) {
                                statusHandler.sendMessage(statusHandler.obtainMessage(0, MessageType.Tunnel_Device_Not_Ready));
                            } else if (pnMsg.getErrorCode() == TunnelWorker.ErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER) {
                                statusHandler.sendMessage(statusHandler.obtainMessage(0, MessageType.Tunnel_Establish_Fail));
                            } else if (pnMsg.getErrorCode() == TunnelWorker.ErrorCode.TUNNEL_ERROR_CODE_RELAY_SERVER_FULL) {
                                statusHandler.sendMessage(statusHandler.obtainMessage(0, MessageType.Tunnel_Server_Full));
                            } else if (pnMsg.getErrorCode() == TunnelWorker.ErrorCode.TUNNEL_ERROR_CODE_DEVICE_NOT_READY_TUNNEL_MSG_NOT_SENT) {
                                statusHandler.sendMessage(statusHandler.obtainMessage(0, MessageType.Tunnel_Msg_Not_Sent));
                            }
                            break;
                        case TUNNEL_CONN_STATE_CLOSED:
                            Logger.info(LOG_TAG, "onEventRcv", "TUNNEL_CONN_STATE_CLOSED " + nEvent);
                            // A closed tunnel is reported the same way as a connect timeout.
                            statusHandler.sendMessage(statusHandler.obtainMessage(0, MessageType.Tunnel_Establish_Time_Out));
                            break;
                        case TUNNEL_CONN_STATE_NOT_READY:
                            Logger.info(LOG_TAG, "onEventRcv", "TUNNEL_CONN_STATE_NOT_READY " + nEvent);
                            statusHandler.sendMessage(statusHandler.obtainMessage(0, MessageType.Tunnel_Device_Not_Ready));
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure while handling an event is logged and the event is dropped. It is not
            // rethrown to the tunnel callback.
            Logger.error(LOG_TAG, "onEventRcv", "Exception: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    protected boolean isVideoReady() {
        // Video counts as ready only when a surface exists and reports that it is rendering.
        if (camPlayer != null && camPlayer.getSurfaceView() != null) {
            return camPlayer.getSurfaceView().isRendering();
        }
        return false;
    }


    protected boolean isPaused = false;

    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss", Locale.getDefault());

    private void showMultiviewPage() {
        int activePage = 0;
        if (deviceInfo.getEdition() == AppState.Edition.PLUS) {
            // In the PLUS edition, an existing "CamMultiviewPager" fragment means the pager is
            // already up, so a second one is not pushed.
            if ((MultiviewFragment) ((DialogHost) getActivity()).findFragment("CamMultiviewPager") != null) return;
        }
        // This finds the list index of the current camera and turns it into a page of four. For
        // example, index 9 steps to page 1 (9 >= 4) and then page 2 (9 >= 8), and stops before
        // page 3 (9 < 12). If the camera is not in the list, page 0 is used.
        for (int i = 0; i < deviceInfo.getDevices().size(); i++) {
            //refer camera id to get correct index and active page
            if (((ViewState) deviceInfo.getDevices().get(i)).getDeviceId() == camera.getDeviceId()) {
                // four cameras per page
                while (i >= (activePage + 1) * 4) activePage++;
                break;
            }
        }
        Logger.info(LOG_TAG, "onClick", "TOTAL devices=" + deviceInfo.getDevices().size() + ", ActivePage=" + activePage);
        MultiviewFragment fragment = new MultiviewFragment(deviceInfo);

        fragment.setActivePage(activePage);
        // The tag must match the one looked up above so that the duplicate check can find this
        // fragment.
        pushFragment(fragment, "CamMultiviewPager");
        ((DialogHost) getActivity()).sendEvent("id_hide_masterview", null);
    }
}
