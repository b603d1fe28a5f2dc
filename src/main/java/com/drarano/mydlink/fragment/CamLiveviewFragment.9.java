package com.drarano.mydlink.fragment;


import com.drarano.mydlinkbaby.R;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarano.audio.stream.TalkDefs;
import com.drarano.framework.nusp.model.ProfileEntry;
import com.drarano.framework.nusp.CameraInfo;
import com.drarano.framework.nusp.NvrListener;
import com.drarano.framework.core.tunnel.SettingsListener;
import com.drarano.framework.core.tunnel.TunnelDef;
import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.CallbackFragment;
import com.drarano.framework.ui.dialog.LoadingDialogs;
import com.drarano.framework.log.Logger;
import com.drarano.mydlink.fragment.view.MydlinkCamPlayer;
import com.drarano.mydlink.fragment.view.SpeakerPanel;
import com.drarano.mydlink.model.AppState;
import com.drarano.mydlink.model.CameraConfig;
import com.drarano.mydlink.model.MessageType;
import com.drarano.mydlink.model.ViewManager;
import com.drarano.mydlink.model.ViewState;
import com.drarano.mydlink.recordLib.AudioEncoder;
import com.drarano.mydlink.nvr.cache.NvrCameraManager;
import com.drarano.mydlink.login.StatusMessages;
import com.drarano.mydlink.tunnel2.TunnelManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class CamLiveviewFragment extends BaseFragment implements View.OnClickListener, TalkDefs.TalkListener,
        SettingsListener, MydlinkCamPlayer.PlayerCallback {
    private static String LOG_TAG = "CamLiveview";
    private static final String RECORD_CHANNEL_ID = "record_channel_id";

    /**
     * Idle timeout in milliseconds: 300000 ms is five minutes. It is static, so every instance
     * shares it, and MessageHandler resets it to this value on each message.
     */
    protected static long idleTimeout = 300000L;

    protected List<ProfileEntry> deviceList;

    protected SharedPreferences prefs;

    protected CameraConfig cameraState;
    protected ViewState camera;
    protected NvrListener cameraSession;
    protected String hostAddress;
    protected AppState deviceInfo;

    protected int channel = 0;
    protected boolean actionBarShown = false;
    protected CallbackFragment.BarConfig actionBarInfo = null;
    protected boolean titleSuppressed = false;
    protected long lastActionTime = 0;
    private NotificationManager notificationManager;

    /**
     * Event handlers
     */
    protected final MessageHandler countdownHandler;
    /**
     * Receives CountdownAction ordinals as Message.what from NvrCallback.
     */
    protected final CountdownHandler actionHandler;
    /**
     * Receives StatusMessage values as Message.obj; the countdownHandler field above receives
     * MessageType values.
     */
    protected final ConnectionHandler connectHandler;

    protected CountDownTimer countdownTimer;

    protected MydlinkCamPlayer camPlayer;
    protected SpeakerPanel speakerPanel = null;


    /**
     *  Layout UI resource
     */
    protected ImageButton btnPlay;
    protected Button fourthButton;
    protected RelativeLayout ptzPanel;
    protected RelativeLayout bottomLayout3;
    protected LinearLayout hideCommonLayout;
    protected Button ptzDownRightButton;
    protected ImageButton btnFisheye2p;
    protected ImageView fishEyeIcon;
    protected ImageView ptzPresetIcon;
    protected ImageView downArrowView;
    protected Button brightnessButton;
    protected LinearLayout countdownLayout;
    protected LinearLayout whiteLightLayout;
    protected Button fullscreenButton;
    protected TextView countDownText;

    /**
     * Senders pass ordinal() as Message.what and CountdownHandler maps it back with values(), so
     * the declaration order is part of the message format.
     */
    protected static enum CountdownAction {
        HIDE_COUNTDOWN, SHOW_COUNTDOWN;
    }

    // Record
    private String outputMp4Path = "";
    /**
     * WAV format used by convertToWaveFile: 44.1 kHz, 16-bit, mono.
     */
    private int sampleRate = 44100;
    private int bitsPerSample = 16;
    private int channelCount = 1;

    // Handlers and Timer
    protected static class MessageHandler extends Handler {
        // Using a weak reference means you won't prevent garbage collection
        private final WeakReference<CamLiveviewFragment> activityRef;

        /**
         * The no-argument Handler constructor binds to the calling thread's Looper. This must be
         * created on a thread that has one, and every message is handled on that thread.
         */
        public MessageHandler(CamLiveviewFragment activity) {
            activityRef = new WeakReference<CamLiveviewFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            // msg.obj must be a non-null MessageType. This cast and name() run before the try, so
            // anything else throws out of handleMessage.
            Logger.info(LOG_TAG, "mMsgHandler ", "Handler " + ((MessageType) msg.obj).name());

            try {
                CamLiveviewFragment fragment = activityRef.get();

                if (fragment != null) {
                    // Every message first dismisses the wait view and resets the shared idle
                    // timeout to 300000 ms (five minutes). This includes types the switch ignores.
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
                        case WaitView_Timeout:
                            // The wait-view timeout and the tunnel failures release the session
                            // before offering a reconnect. The video stream errors offer a
                            // reconnect without releasing it.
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
                        // An init failure gets a confirm dialog instead of a reconnect dialog.
                        case Stream_Video_Init_Fail:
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

            // Messages whose obj is not a StatusMessage are dropped.
            if (msg.obj instanceof StatusMessages.StatusMessage) {
                switch ((StatusMessages.StatusMessage) msg.obj) {
                    case MSG_CONNECTING:
                        if (fragment.camera.status.connecting) {
                            fragment.hidePtzPanelDelayed();
                            fragment.setPtzPanelVisible(true);
                        }
                        break;
                    case MSG_READY_PLAY:
                        fragment.startStream();

                        // The title is filled in only when it is not suppressed and the bar is not
                        // already shown. Otherwise the bar config is applied as null. Nothing
                        // changes when actionBarInfo is null.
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
                        // The countdown timer is stopped before the reconnect dialog, so it does
                        // not keep running behind the dialog.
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
                    final int actionId = msg.what;

                    // msg.obj chooses the category and msg.what carries the action id within it.
                    // The same what value can mean different things for PTZ, baby-cam and mode
                    // messages.
                    switch ((MessageType) msg.obj) {
                        case PTZ_ACTION:
                            if (actionId == 48) {
                                fragment.camPlayer.setPtzRange();
                                fragment.camPlayer.resetPtzViews();

                                fragment.camPlayer.setPtzViewEnable(true);
                                // the arrow mode not show to select position
                                if (!fragment.prefs.getBoolean("arrowmode", false)) {
                                    if (fragment.camera.getStreams().getItems().size() == 0) {
                                        fragment.setPtzPresetEnabled(false);
                                    } else {
                                        fragment.setPtzPresetEnabled(true);
                                    }
                                }
                            } else if (actionId == 80) {
                                // the arrow mode not show to select position
                                if (!fragment.prefs.getBoolean("arrowmode", false) && !fragment.camera.hasPtzSupport()) {
                                    fragment.setPtzPresetEnabled(true);
                                    fragment.ptzPresetIcon.setBackgroundResource(R.drawable.btn_ptzpreset_problem);
                                }

                            } else if (actionId == 16) {
                                fragment.addHomePreset();
                            } else if (actionId == 32) {
                                fragment.camPlayer.resetPtz();
                            } else if (actionId == 64) {
                                fragment.camPlayer.showPtz();
                                // arg1 and arg2 carry the position of the red marker.
                                fragment.camPlayer.setRedPosition(msg.arg1, msg.arg2);
                            } else if (actionId == 65) {
                                fragment.camPlayer.hidePtz();
                            }
                            break;
                        case MIC_STATUS:
                            fragment.setSoundEnabled(false);
                            break;
                        case PRIVACYMODE_STATUS:
                            // Only what == 1 turns the mic on; any other value turns it off.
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
                                // Both ids set the temperature: 147 passes timeZone with true, 148
                                // passes dateFormat with false.
                                fragment.camPlayer.setBabycamTemp(fragment.cameraState.timeZone, true);
                            } else if (actionId == 148) {
                                fragment.camPlayer.setBabycamTemp(fragment.cameraState.dateFormat, false);
                            }

                            break;
                        case VIEWMODE:
                            // sensorMode 1 selects the 1p2r icon and every other value selects the
                            // 2p icon. The icon is set before setFisheyeState applies the action
                            // id.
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
                            fragment.setTalkState(actionId);
                            break;

                        case START_SETTING:
                            fragment.pushFragment(new DeviceSettingFragment(), "CamSettings");
                            break;
                        case START_MULTIVIEW:
                            fragment.showMultiviewPage();
                            break;
                        case SNAPSHOT_SUCCESS:

                            // The snapshot path is taken from ViewManager's getDeviceId. The
                            // media-scanner broadcast asks the system to index that file so media
                            // apps can list it.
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

    protected static class CountdownHandler extends Handler {
        // Using a weak reference means you won't prevent garbage collection
        private final WeakReference<CamLiveviewFragment> activityRef;

        public CountdownHandler(CamLiveviewFragment activity) {
            activityRef = new WeakReference<CamLiveviewFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                CamLiveviewFragment fragment = activityRef.get();
                if (fragment != null) {
                    // msg.what is read as a CountdownAction ordinal: HIDE_COUNTDOWN is 0 and
                    // SHOW_COUNTDOWN is 1. Reordering the enum swaps their meaning, and a value
                    // outside 0..1 throws and is only logged by the catch below.
                    CountdownAction cmdSet = CountdownAction.values()[msg.what];

                    if (cmdSet == CountdownAction.SHOW_COUNTDOWN) {
                        fragment.startCountdown();
                    } else if (cmdSet == CountdownAction.HIDE_COUNTDOWN) {
                        // INVISIBLE rather than GONE keeps the layout's space, so surrounding
                        // views do not shift.
                        fragment.countdownLayout.setVisibility(View.INVISIBLE);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                Logger.error(LOG_TAG, "mCountDownHandler", "Exception: " + e.getMessage());
            }

            super.handleMessage(msg);
        }
    }

    private class WaitTimeoutListener implements LoadingDialogs.TimeoutListener {

        @Override
        public void onTimeout() {
            // Goes to MessageHandler, which releases the session and offers a reconnect.
            countdownHandler.sendMessage(countdownHandler.obtainMessage(0, MessageType.WaitView_Timeout));
        }
    }

    private class NvrCallback implements NvrListener {

        @Override
        public void onEvent(int command, Object obj) {

            // Commands 2, 500, 600 and 1001 all end as MSG_CONNECT_FAIL, 100 and 101 lead toward
            // playback, and 1 starts the NVR connection. Other commands are ignored.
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
                    // A loopback host shows the countdown and any other host hides it. The layout
                    // is made invisible first, so it stays hidden until CountdownHandler handles
                    // the message.
                    if (camera.getHost().contains("127.0.0.1")) {
                        actionHandler.obtainMessage(CountdownAction.SHOW_COUNTDOWN.ordinal()).sendToTarget();
                    } else {
                        actionHandler.obtainMessage(CountdownAction.HIDE_COUNTDOWN.ordinal()).sendToTarget();
                    }

                    break;
                case 1000:
                    // A null tunnel state leaves the camera and the session untouched.
                    TunnelDef.TunnelState state = TunnelManager.getInstance().getTunnelState();
                    if (state != null) {
                        connectHandler.sendMessage(connectHandler.obtainMessage(0, StatusMessages.StatusMessage.MSG_OFFLINE_OFF));
                        // Host, port and channel are stored before the reconnect below, which
                        // reads the host and total back from camera. Total is set to the channel
                        // here, so the reconnect receives the channel number as a string.
                        camera.setHost(state.getHost());
                        camera.setPort(state.getPort(4));
                        camera.setTotal(state.getChannel(4));

                        hostAddress = state.getHost();
                        channel = state.getChannel(4);
                        // The current camera entry is updated and stored back, so later readers of
                        // NvrCameraManager see the new host name and channel.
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
            // outputMp4Path is handed to ACTION_VIEW as a video URI, so tapping the notification
            // opens it in a viewer app.
            Uri imageUri = Uri.parse(outputMp4Path);
            downloadIntent.setDataAndType(imageUri, "video/*");
            final PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0, downloadIntent, 0);
            final Notification.Builder mBuilder = new Notification.Builder(getActivity());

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

            // From Android 8.0 a notification is shown only on a registered channel, so
            // RECORD_CHANNEL_ID must already exist in the NotificationManager. Older releases take
            // a priority instead.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                mBuilder.setChannelId(RECORD_CHANNEL_ID);
            } else {
                mBuilder.setPriority(Notification.PRIORITY_DEFAULT);
            }
            Notification notification = mBuilder.getNotification();
            // The same id is used every time, so a new notification replaces the previous one
            // rather than stacking.
            notificationManager.notify(R.string.record_notify, notification);

        } catch (Exception e) {
            // Any failure leaves no notification and is only printed.
            e.printStackTrace();
        }
    }

    public void convertToWaveFile(final String pcmPath, final String wavPath) {
        // The format fields are copied once, so the encoder and the log line use the same values.
        final long srTmp = sampleRate;
        final int brTmp = bitsPerSample;
        final int chTmp = channelCount;

        try {
            final File in = new File(pcmPath);
            // A missing input file is only logged. No output is written and nothing is thrown.
            if (in.exists()) {
                final File out = new File(wavPath);
                // Any existing output file is deleted before the encoder writes to that path.
                if (out.exists()) {
                    out.delete();
                }

                AudioEncoder audioEncoder = new AudioEncoder((int)srTmp, brTmp, chTmp);
                audioEncoder.writeWavFile(in, out);

                // BR is the bit rate in bits per second, for example 44100 Hz × 1 channel × 16
                // bits = 705600.
                Logger.info(LOG_TAG, "convertToWaveFile", "TIME=" + lastActionTime + ", SR=" + srTmp + ", BR="
                        + (srTmp * chTmp * brTmp) + ", CH=" + chTmp);

            } else {
                Logger.info(LOG_TAG, "convertToWaveFile", "convertFile in " + pcmPath + " not exist");
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so callers cannot tell whether the WAV file was
            // written.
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
