package com.drarano.mydlink.fragment;


import com.drarano.mydlinkbaby.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;
import com.drarano.audio.AudioController;
import com.drarano.audio.info.MediaInfo;
import com.drarano.audio.stream.TalkDefs;
import com.drarano.framework.camera.CommandFacade;
import com.drarano.framework.dcp.DcpController;
import com.drarano.framework.dcp.DcpDevice;
import com.drarano.framework.nusp.model.DeviceKind;
import com.drarano.framework.nusp.model.ModelInfo;
import com.drarano.framework.http.ConnectionConfig;
import com.drarano.framework.core.nvr.NvrCamera;
import com.drarano.framework.nusp.NvrListener;
import com.drarano.framework.core.tunnel.TunnelClient;
import com.drarano.framework.core.tunnel.TunnelListener;
import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.dialog.LoadingDialogs;
import com.drarano.framework.log.Logger;
import com.drarano.connection.ApiFactory;
import com.drarano.live.player.PlayerCache;
import com.drarano.connection.PlayerController;
import com.drarano.mydlink.config.BaseConfig;
import com.drarano.mydlink.ConnectionType;
import com.drarano.mydlink.TunnelState;
import com.drarano.mydlink.fragment.view.BrightessPanel;
import com.drarano.mydlink.fragment.view.LullabyPanel;
import com.drarano.mydlink.fragment.view.MydlinkCamPlayer;
import com.drarano.mydlink.fragment.view.SpeakerPanel;
import com.drarano.framework.nusp.CameraInfo;
import com.drarano.mydlink.model.CameraState;
import com.drarano.mydlink.model.LiveviewParams;
import com.drarano.mydlink.model.MessageType;
import com.drarano.mydlink.model.ViewManager;
import com.drarano.mydlink.nvr.cache.CamInfoConverter;
import com.drarano.mydlink.nvr.cache.NvrCameraManager;
import com.drarano.mydlink.tunnel2.TunnelManager;
import com.drarano.mydlink.login.StatusMessage;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Live view fragment for cameras and NVR channels.
 */
public class CamLiveviewFragment extends BaseFragment implements View.OnClickListener, TalkDefs.TalkListener,
        TunnelListener, MydlinkCamPlayer.PlayerCallback {
    private static String LOG_TAG = "CamLiveview";
    protected final ActionHandler messageHandler;
    protected final ConnectionHandler connectHandler;
    protected MydlinkCamPlayer camPlayer;
    protected ImageView arrowIcon;
    protected ImageView gestureIcon;
    protected ImageView liveviewIconG;
    protected ImageView ptzPresetIcon;
    protected ImageView fishEyeIcon;
    protected ImageView audioIcon;
    protected ImageView ivWhiteLight;
    protected ImageView fullScreenIcon;
    protected ImageView applyLandscapeLayout;
    protected ImageView applyPortraitLayout;
    protected ImageView autoIcon;
    protected ImageView codecImage;
    protected ImageView leftArrowView;
    protected RelativeLayout bottomLayout3;
    protected RelativeLayout bottomLayout2;
    protected RelativeLayout brightnessLayout;
    protected LinearLayout bottomControls;
    protected LinearLayout babyCamLayout;
    protected LinearLayout whiteLightLayout;
    protected LinearLayout tutorialLayout;
    protected LinearLayout hideCommonLayout;
    protected LinearLayout resolutionLayout;
    protected LinearLayout ptzModeLayout;
    protected LinearLayout nightModeLayout;
    protected LinearLayout countdownLayout;
    protected ImageView modeIcon;
    protected RelativeLayout ptzPanel;
    protected RelativeLayout.LayoutParams scrollParams;
    protected RelativeLayout.LayoutParams arrowLayoutParams;
    protected FrameLayout.LayoutParams topFlipperParams;
    protected FrameLayout.LayoutParams controlBarParams;
    protected HorizontalScrollView toolbarScroll;
    protected ViewFlipper subToolbarFlipper;
    protected ViewFlipper panelFlipper;
    protected ImageButton btnResolution240;
    protected ImageButton btnResolution480;
    protected ImageButton btnResolution720;
    protected ImageButton btnResolution1080;
    protected ImageButton btnPtzModeGesture;
    protected ImageButton btnPtzModeArrow;
    protected ImageButton btnNightModeAuto;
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
    protected ListView presetList;
    protected SharedPreferences prefs;


    protected LullabyPanel lullabyPanel = null;
    protected SpeakerPanel speakerPanel = null;
    protected BrightessPanel brightnessPanel = null;


    protected LiveviewParams liveParams;
    protected CameraState cameraState;

    protected CommandFacade commandFacade;
    protected NvrListener cameraSession;
    protected CameraInfo camera;
    protected ModelInfo camCapabilities;

    protected int baseHeight = 0;
    protected int baseBottomMargin = 0;

    protected int baseTopMargin = 0;
    protected int baseScrollTopMargin = 0;
    protected int baseScrollBottomMargin = 0;
    protected String snapshotDir;
    protected int port = 0;
    protected boolean muted = false;
    protected boolean babyCamDetect = false;
    protected boolean useSubLayouts = false;

    protected AudioController audioPlayer;
    protected TunnelClient tunnelClient;
    protected PlayerController playerController;
    protected String hostAddress;
    protected ConnectionConfig.Protocol protocol;
    /**
     * Used only to timestamp log lines.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss",
            Locale.getDefault());
    private boolean useHttps;
    private int resolutionMode = 1;

    protected void bindButtons() {
        // Without live-view params, no buttons are bound.
        if (liveParams == null) return;

        // When night mode is off and sub-layouts are not in use, buttons are looked up in the
        // whole content view. Otherwise each group is searched in its own sub-layout, which must
        // already be set. A missing ID makes the listener calls below fail.
        if (!liveParams.isNightModeOn() && !useSubLayouts) {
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
            btnFisheye1o = (ImageButton) bottomControls.findViewById(R.id.btnFisheye1o);
            btnFisheye1r = (ImageButton) bottomControls.findViewById(R.id.btnFisheye1r);
            btnFisheye2p = (ImageButton) bottomControls.findViewById(R.id.btnFisheye2p);
            btnFisheye1o3r = (ImageButton) bottomControls.findViewById(R.id.btnFisheye1o3r);
            btnFisheye4r = (ImageButton) bottomControls.findViewById(R.id.btnFisheye4r);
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

        // Resolution mode 2 swaps the backgrounds of the two lowest resolution buttons. The
        // default mode is 1.
        if(resolutionMode == 2){
            btnResolution240.setBackgroundResource(R.drawable.btn_resolution_sub_clear);
            btnResolution480.setBackgroundResource(R.drawable.btn_resolution_sub_smooth);
        }
    }

    protected void initData() {
        // Without live-view params, nothing is initialised and no connection is started.
        if (liveParams == null) return;

        ViewManager.getInstance(getActivity()).setViewMode(ViewManager.ViewMode.Live);
        ViewManager.setNightModeOn(liveParams.isNightModeOn());

        camera = liveParams.getDevice();
        cameraState = liveParams.getConfig();

        // Camera devices bring their own tunnel client in the params. Other devices use the shared
        // manager's client, and the listener is attached here.
        if (camera.getDeviceType() == DeviceKind.CAMERA_DEVICE) {
            tunnelClient = liveParams.getTunnelClient();
        } else {
            tunnelClient = TunnelManager.getInstance().getClient();
            if (tunnelClient != null) tunnelClient.setListener(this);
        }

        // Capabilities are taken from the device in the params. connectNvr later replaces camera
        // but does not refresh camCapabilities.
        camCapabilities = camera.capabilities;
        // For DCP devices the option set replaces the capability set used for every visibility
        // check.
        if (camera.isDcpDevice()) { camCapabilities = camera.options; }

        // audio
        prefs = getActivity().getSharedPreferences("CAMDATA", Context.MODE_PRIVATE);
        muted = prefs.getBoolean("ismute", false);
        // Non-camera devices always start muted, whatever preference is saved.
        if (camera.getDeviceType() != DeviceKind.CAMERA_DEVICE) muted = true;
        ViewManager.setMuted(muted);
        // babycam detection
        babyCamDetect = false;
        // The baby-cam check reads camera.options, not camCapabilities, even for non-DCP devices.
        if (camera.options.babyCam) {
            // The key suffix is the MAC address with colons removed, lowercased. For example,
            // "AA:BB:CC:DD:EE:FF" gives "babycamdetectionaabbccddeeff". Detection defaults to on
            // when nothing is stored.
            String deviceSuffix = camera.getMacAddress().replace(":", "").toLowerCase();
            babyCamDetect = prefs.getBoolean("babycamdetection"
                    + deviceSuffix, true);
        }
        snapshotDir = liveParams.getSnapshotDir();
        // This ensures a trailing slash. For example, "/sdcard/snap" becomes "/sdcard/snap/". A
        // null or empty directory is left unchanged.
        if (snapshotDir != null && snapshotDir.length() > 0 && !snapshotDir.substring(snapshotDir.length() - 1).equals("/")) {
            snapshotDir += "/";
        }

        Logger.info(LOG_TAG, "initData", "model: " + camera.getModel());
        Logger.info(LOG_TAG, "initData", "type: " + camera.getType());
        Logger.info(LOG_TAG, "initData", "fwver: " + camera.getFirmwareVersion());
        Logger.info(LOG_TAG, "initData", "hwver: " + camera.getHardwareVersion());
        Logger.info(LOG_TAG, "initData", "agentver: " + camera.getAgentVersion());
        if (camera.getDeviceType() == DeviceKind.CAMERA_DEVICE) {
            connectCamera();
        } else if (camera.getDeviceType() == DeviceKind.NVR_DEVICE) {
            // The NVR callback and tunnel listener are registered before connectNvr, so events
            // raised once playback starts have a receiver.
            cameraSession = new NvrListenerImpl();
            NvrCameraManager.getInstance().setCallback(cameraSession);
            TunnelManager.getInstance().registerListener(cameraSession);
            connectNvr();
        }
        clearRecordDir();
    }

    protected void updateViews() {
        // This relies on camera and camCapabilities set by initData, so it must run after
        // initData.
        if (liveParams == null) return;

        if(liveParams.isNightModeOn()){
            fullScreenIcon.setVisibility(View.VISIBLE);
        } else {
            fullScreenIcon.setVisibility(View.GONE);
        }

        // Show icons of Liveview ===========================================
        if (camCapabilities.ptz) {
            liveviewIconG.setVisibility(View.VISIBLE);

            if(camCapabilities.panTilt){
                applyPortraitLayout.setVisibility(View.VISIBLE);
            } else {
                applyPortraitLayout.setVisibility(View.GONE);
            }

            if (camCapabilities.autoTour) {
                autoIcon.setVisibility(View.VISIBLE);
            } else {
                autoIcon.setVisibility(View.GONE);
            }
        } else {
            applyPortraitLayout.setVisibility(View.GONE);
            autoIcon.setVisibility(View.GONE);
            liveviewIconG.setVisibility(View.GONE);
        }

        if (camCapabilities.arrowMode) {
            arrowIcon.setVisibility(View.VISIBLE);
            ptzPresetIcon.setVisibility(View.VISIBLE);
        } else {
            arrowIcon.setVisibility(View.GONE);
            ptzPresetIcon.setVisibility(View.GONE);
        }

        // The gesture icon shows for either pan-tilt or gesture support, independent of the ptz
        // flag.
        if (camCapabilities.panTilt || camCapabilities.gesture) {
            gestureIcon.setVisibility(View.VISIBLE);
        } else {
            gestureIcon.setVisibility(View.GONE);
        }

        if (camCapabilities.audio) {
            audioIcon.setVisibility(View.VISIBLE);
        } else {
            audioIcon.setVisibility(View.GONE);
        }

        if (camCapabilities.fisheye) {
            fishEyeIcon.setVisibility(View.VISIBLE);
        } else {
            fishEyeIcon.setVisibility(View.GONE);
        }

        if(camCapabilities.whiteLight) {
            ivWhiteLight.setVisibility(View.VISIBLE);
        } else {
            ivWhiteLight.setVisibility(View.GONE);
        }

        // The left arrow is only ever dimmed and disabled here. Nothing in this method restores
        // its alpha or enabled state.
        if (!camera.isLeftArrowEnabled()) {
            leftArrowView.getBackground().setAlpha(102);  // 40%
            leftArrowView.setEnabled(false);
        }

        // Reset status
        panelFlipper.setDisplayedChild(0);
        controlBarParams = (FrameLayout.LayoutParams) ptzPanel.getLayoutParams();
        // These margins and heights are stored as baselines. They are recaptured on every call, so
        // they reflect the layouts as they stand at that moment.
        baseBottomMargin = controlBarParams.bottomMargin;
        topFlipperParams = (FrameLayout.LayoutParams) panelFlipper.getLayoutParams();
        baseHeight = topFlipperParams.height;
        arrowLayoutParams = (RelativeLayout.LayoutParams) countdownLayout.getLayoutParams();
        baseTopMargin = arrowLayoutParams.topMargin;
        scrollParams = (RelativeLayout.LayoutParams) toolbarScroll.getLayoutParams();
        baseScrollTopMargin = scrollParams.topMargin;
        baseScrollBottomMargin = scrollParams.bottomMargin;
        subToolbarFlipper.setDisplayedChild(0);

        if (camera.isDcpDevice()) {
            DcpDevice dcpDevice = DcpController.getInstance(getActivity()).getDevice();
            if(dcpDevice != null){
                if (TextUtils.isEmpty(dcpDevice.getDeviceName()) && dcpDevice.isPrimary()) {
                    subToolbarFlipper.setDisplayedChild(0);
                } else {
                    // A DCP device with an empty name that is primary stays on child 0. Otherwise
                    // child 6 is shown until the device is registered.
                    subToolbarFlipper.setDisplayedChild(dcpDevice.isRegistered() ? 0 : 6);
                }
            }
        }

        // The lullaby, brightness and speaker rows are shown only when baby-cam detection is on,
        // and each also needs its own capability.
        if (babyCamDetect) {
            babyCamLayout.setVisibility(View.VISIBLE);
            if(camCapabilities.lullaby) {
                bottomLayout3.setVisibility(View.VISIBLE);
            } else {
                bottomLayout3.setVisibility(View.GONE);
            }
            if(camCapabilities.brightness) {
                brightnessLayout.setVisibility(View.VISIBLE);
            } else {
                brightnessLayout.setVisibility(View.GONE);
            }
            if(camCapabilities.speaker) {
                bottomLayout2.setVisibility(View.VISIBLE);
            } else {
                bottomLayout2.setVisibility(View.GONE);
            }
        } else {
            babyCamLayout.setVisibility(View.GONE);
        }

        ptzPanel.setVisibility(View.GONE);
        tutorialLayout.setVisibility(View.GONE);
        countdownLayout.setVisibility(View.INVISIBLE);

        // Controls and panels are refreshed before per-device state is applied below.
        refreshControls();
        refreshPanels();

        // Only camera devices restore fisheye, night mode, white light and resolution from the
        // saved state.
        if (camera.getDeviceType() == DeviceKind.CAMERA_DEVICE) {
            setFisheyeState(cameraState.fisheyeState);
            setNightModeState(cameraState.nightModeState);
            setWhiteLightState(cameraState.whiteLightState);
            setResolutionState(cameraState.resolutionState);

            if (camCapabilities.arrowMode) {
                // Arrow or gesture mode is started only when the device supports arrow mode.
                startArrowOrGestureMode(); // arrow or gesture mode
            }

            updateDeviceStatus(camera.getStatus());

        } else if (camera.getDeviceType() == DeviceKind.NVR_DEVICE) {
            // For NVR channels, arrow and preset icons stay hidden even when arrow mode is
            // supported.
            if (camCapabilities.arrowMode) {
                prefs.edit().putBoolean("arrowmode", camCapabilities.arrowMode);
                arrowIcon.setVisibility(View.GONE);
                ptzPresetIcon.setVisibility(View.GONE);
            }
            liveviewIconG.setVisibility(View.GONE);
            applyPortraitLayout.setVisibility(View.GONE);
            autoIcon.setVisibility(View.GONE);
            gestureIcon.setVisibility(View.GONE);
            audioIcon.setVisibility(View.GONE);
            fishEyeIcon.setVisibility(View.GONE);
            ivWhiteLight.setVisibility(View.GONE);
            leftArrowView.setVisibility(View.GONE);
            babyCamLayout.setVisibility(View.GONE);
            applyLandscapeLayout.setVisibility(View.GONE);
            codecImage.setVisibility(View.GONE);
        }

        // The toolbar is enabled and the PTZ view disabled on every path, after all visibility
        // changes.
        setToolbarEnabled(true); //enable bottom toolbar
        camPlayer.setPtzViewEnable(false);
    }

    protected void unregisterListeners() {
        // The tunnel is disconnected before the NVR listener is removed.
        TunnelManager.getInstance().disconnect();
        TunnelManager.getInstance().unregisterListener(cameraSession);
    }

    protected void connectNvr() {
        // The connecting status is posted before the current NVR camera is looked up and played.
        connectHandler.sendMessage(connectHandler.obtainMessage(0, StatusMessage.MSG_CONNECTING));
        NvrCamera nvrCamera = NvrCameraManager.getInstance().getCurrentCamera();
        // The converted NVR channel replaces the camera taken from the params, and host and port
        // follow it.
        camera = CamInfoConverter.toCameraInfo(nvrCamera);
        hostAddress = nvrCamera.getHost();
        port = nvrCamera.getPort();
        NvrCameraManager.getInstance().setCurrentCamera(nvrCamera);
        NvrCameraManager.getInstance().playCurrent();
    }

    protected void connectCamera() {
        Logger.debug(LOG_TAG, "doConnect", "start");
        // DCP devices need no tunnel and go straight to connection setup.
        if (camera.isDcpDevice()) {
            handleConnectionReady();
            return;
        }

        // With no tunnel client, a non-DCP camera gets no connection attempt at all.
        if (tunnelClient != null) {
            Logger.debug(LOG_TAG, "doConnect", " GetLiveViewLog => create Tunnel " + dateFormat.format(System.currentTimeMillis()));
            tunnelClient.setListener(this);
            // An existing tunnel for this device is reused, and the connection becomes ready at
            // once. Port indexes 1 and 2 select the primary and secondary tunnel ports.
            if (tunnelClient.findTunnel(camera.getDeviceId()) != null) {
                TunnelClient.TunnelEntry tunnelEntry = tunnelClient.getTunnelEntry(camera.getDeviceId());
                if (tunnelEntry != null) {
                    Logger.info(LOG_TAG, "doConnect", "tunnel found!");
                    camera.setHost(tunnelEntry.getAddress());
                    camera.setTunnelPort(tunnelEntry.getPort(1));
                    camera.setTunnelSecondaryPort(tunnelEntry.getPort(2));
                    camera.setTunnelSecurePort(tunnelEntry.getSecurePort(1));
                    camera.setTunnelId(tunnelEntry.getTunnelId());
                    TunnelState tunnelState = tunnelEntry.getTunnelState();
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
            // On this path handleConnectionReady is not called here; a new tunnel is requested
            // instead.
            Logger.info(LOG_TAG, "doConnect", "createTunnel");
            BaseConfig baseConfig = buildBaseConfig(camera);
            tunnelClient.createTunnel(baseConfig, true);
        }
    }

    /**
     * Only identity and host fields are copied; ports and credentials are not part of the tunnel
     * config.
     */
    protected BaseConfig buildBaseConfig(CameraInfo camera) {
        BaseConfig baseConfig = new BaseConfig();
        baseConfig.setMacAddress(camera.getMacAddress());
        baseConfig.setDeviceId(camera.getDeviceId());
        baseConfig.setDeviceName(camera.getDeviceName());
        baseConfig.setDeviceKey(camera.getDeviceKey());
        baseConfig.setDirectHost(camera.getDirectHost());
        baseConfig.setHost(camera.getHost());
        baseConfig.setDeviceUid(camera.getDeviceUid());
        baseConfig.setModel(camera.getModel());
        return baseConfig;
    }

    protected void handleConnectionReady() {
        Logger.debug(LOG_TAG, "handleConnectionReady", "start");

        // These are cleared before each connection so values from an earlier device never leak
        // into this one. Port stays 0 unless a branch below sets it.
        hostAddress = "";
        port = 0;
        MediaInfo audioDevice = PlayerController.getAudioDevice(camera);
        ConnectionConfig config = new ConnectionConfig();
        useHttps = false;

        // DCP devices bypass the tunnel and always use the direct host with HTTPS.
        if (camera.isDcpDevice()) {
            useHttps = true;
            hostAddress = camera.getDirectHost();
            port = camera.getPort();

            config.host = camera.getDirectHost();
            config.httpPort = camera.getDirectHttpPort();
            config.httpsPort = camera.getHttpsPort();
            config.username = "admin";
            config.password = camera.getPassword();
            config.protocol = ConnectionConfig.Protocol.ONLY_HTTPS; // always HTTPS

            audioDevice.setUsername("admin");
            audioDevice.setPassword(camera.getPassword());
        } else {

            // bit 1 of the capability flags marks HTTPS support
            if (camera.getConnectionType() == ConnectionType.TUNNEL_CONN_TYPE_LOCAL || camera.getConnectionType() == ConnectionType.TUNNEL_CONN_TYPE_REMOTE
                    || camera.getConnectionType() == ConnectionType.TUNNEL_CONN_TYPE_RELAY) {
                // HTTPS is considered only for the three tunnel connection types. Any other type
                // stays on plain HTTP.
                if ((camera.getCapabilityFlags() & 2) != 0) {
                    useHttps = true;
                    Logger.info("tagsecurity", "", "getCap, mIsHttps=true");
                    if (camera.getConnectionType() == ConnectionType.TUNNEL_CONN_TYPE_RELAY) {
                        String deviceID = String.valueOf(camera.getDeviceId());
                        if (deviceID != null && !deviceID.equals("")) {
                            try {
                                SharedPreferences camPreferences = getActivity()
                                        .getSharedPreferences("IsHttps", Context.MODE_PRIVATE);

                                // This is reached only for relay connections whose capability flag
                                // already allows HTTPS. The per-device stored value defaults to
                                // true, so it can only switch HTTPS off.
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

            hostAddress = camera.getHost();
            port = camera.getPort();
            config.host = camera.getHost();
            config.httpPort = camera.getHttpPort();
            config.httpsPort = camera.getHttpsPort();
            config.username = "admin";
            config.password = camera.getPassword();
            config.context = getActivity();
            config.deviceId = String.valueOf(camera.getDeviceId());

            audioDevice.setUsername("admin");
            audioDevice.setPassword(camera.getPassword());

            if (useHttps) {
                config.protocol = ConnectionConfig.Protocol.ONLY_HTTPS;
            } else {
                config.protocol = ConnectionConfig.Protocol.ONLY_HTTP;
            }
        }

        protocol = config.protocol;

        // A new audio controller is built on every call and bound to the host and port chosen
        // above.
        audioPlayer = new AudioController(messageHandler, this);
        audioPlayer.setSource(audioDevice);
        audioPlayer.configure(hostAddress, port);

        // The command facade is shared per MAC address. A cached one gets the fresh config and
        // model, so the setters below apply to new and reused instances alike.
        commandFacade = ApiFactory.getInstance().get(camera.getMacAddress());
        if (commandFacade == null) {
            commandFacade = new CommandFacade(config, camera.getType());
            ApiFactory.getInstance().put(camera.getMacAddress(), commandFacade);
        } else {
            commandFacade.setDeviceConfig(config);
            commandFacade.setDeviceModel(camera.getType());
        }

        commandFacade.setPort(port);
        commandFacade.setCapabilities(camCapabilities);
        commandFacade.setDeviceOptions(camera.getDeviceOptions());

        // Players are cached per MAC address. The tunnel client is passed only when a player is
        // first built, so a cached player keeps the client it was created with.
        playerController = PlayerCache.getInstance().get(camera.getMacAddress());
        if (playerController == null) {
            if (camera.isDcpDevice()) {
                playerController = new PlayerController(getActivity(), camera, useHttps, null);
            } else {
                playerController = new PlayerController(getActivity(), camera, useHttps, tunnelClient);
            }
            PlayerCache.getInstance().put(camera.getMacAddress(), playerController);
        }

        // HTTPS, device, mute state and surface are reapplied on every call because a cached
        // player may have been built for another session.
        playerController.setUseHttps(useHttps);
        playerController.setDevice(camera);
        playerController.setMuted(muted);
        playerController.setMediaView(camPlayer.getSurfaceView());

        camPlayer.setDevice(camera);
        camPlayer.setPlayerController(playerController);

        // The privacy check runs last, after the player and command facade are wired to this
        // device.
        checkPrivacyMode();
    }


    protected static class CountdownHandler extends Handler {
        /**
         * The fragment is held weakly so pending messages do not keep it alive. Once it has been
         * collected, messages are silently dropped.
         */
        private final WeakReference<CamLiveviewFragment> activityRef;

        public CountdownHandler(CamLiveviewFragment activity) {
            activityRef = new WeakReference<>(activity);

        }

        @Override
        public void handleMessage(Message msg) {
            try {
                CamLiveviewFragment activity = activityRef.get();
                if (activity != null) {
                    // msg.what is used as an index into CountdownAction.values(), so 0 hides the
                    // countdown and 1 shows it. Any other value throws, and the catch below logs
                    // it. Reordering the enum constants changes what every sent message does.
                    CountdownAction action = CountdownAction.values()[msg.what];

                    // 1. start countdown
                    if (action == CountdownAction.SHOW_COUNTDOWN) {
                        activity.startCountdown();
                    }
                    // 2. hide countdown layout
                    else if (action == CountdownAction.HIDE_COUNTDOWN) {
                        activity.countdownLayout.setVisibility(View.INVISIBLE);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                Logger.error(LOG_TAG, "mCountDownHandler", "Exception: " + e.getMessage());
            }
            // The base handler runs for every message, whether or not it was handled or an
            // exception was caught.
            super.handleMessage(msg);
        }
    }

    /**
     * The declaration order is part of the message protocol: HIDE_COUNTDOWN is ordinal 0 and
     * SHOW_COUNTDOWN is ordinal 1.
     */
    protected enum CountdownAction {
        HIDE_COUNTDOWN, SHOW_COUNTDOWN
    }


    private class WaitTimeoutListener implements LoadingDialogs.TimeoutListener {

        @Override
        public void onTimeout() {
            // A timeout is forwarded to the UI handler as WaitView_Timeout with what set to 0.
            uiHandler.sendMessage(uiHandler.obtainMessage(0,
                    MessageType.WaitView_Timeout));
        }
    }

}
