/*
 * Front end for camera commands. Most command methods get a controller from its getInstance() and
 * give it this object's connection config. They then register responseListener under a fixed
 * opcode, pass the vendor, PTZ options or stream port where that command uses them, and start the
 * controller call with the caller's callback. Setters only change values held here, and a
 * controller receives them when the next command pushes them, so a change takes effect from the
 * following command. Results with a positive code are cached by that code and can be read back
 * through getCachedResponse.
 */
package com.drarano.framework.camera;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import com.drarano.framework.http.ConnectionConfig;
import com.drarano.framework.http.Result;
import com.drarano.framework.http.ResultCallback;
import com.drarano.framework.nusp.model.CameraModels;
import com.drarano.framework.nusp.model.CameraVendor;
import com.drarano.framework.nusp.model.DeviceInfo;

public class CommandFacade {
    /**
     * Opcodes are public, static and not final, so any code can reassign them. The command methods
     * read these fields each time they run, so a reassignment changes the id used by later
     * registrations.
     */
    public static int OPCODE_1 = 1;
    public static int OPCODE_2 = 2;
    public static int OPCODE_3 = 3;
    public static int OPCODE_4 = 4;
    public static int OPCODE_5 = 5;
    public static int OPCODE_6 = 6;
    public static int OPCODE_7 = 7;
    public static int OPCODE_8 = 8;
    public static int OPCODE_9 = 9;
    public static int OPCODE_10 = 10;
    public static int OPCODE_11 = 11;
    public static int OPCODE_12 = 12;
    public static int OPCODE_13 = 13;
    public static int OPCODE_14 = 14;
    public static int OPCODE_15 = 15;
    public static int OPCODE_16 = 16;
    public static int OPCODE_17 = 17;
    public static int OPCODE_18 = 18;
    public static int OPCODE_19 = 19;
    public static int OPCODE_20 = 20;
    public static int OPCODE_21 = 21;
    public static int OPCODE_22 = 22;
    public static int OPCODE_23 = 23;
    public static int OPCODE_24 = 24;
    public static int OPCODE_25 = 25;
    public static int OPCODE_26 = 26;
    public static int OPCODE_27 = 27;
    public static int OPCODE_28 = 28;
    public static int OPCODE_29 = 29;
    public static int OPCODE_30 = 30;
    public static int OPCODE_31 = 31;
    public static int OPCODE_32 = 32;
    public static int OPCODE_33 = 33;
    public static int OPCODE_34 = 34;
    public static int OPCODE_35 = 35;
    public static int OPCODE_36 = 36;
    public static int OPCODE_37 = 37;
    public static int OPCODE_38 = 38;
    public static int OPCODE_39 = 39;
    public static int OPCODE_40 = 40;
    public static int OPCODE_41 = 41;
    public static int OPCODE_42 = 42;
    public static int OPCODE_43 = 43;
    public static int OPCODE_44 = 44;
    public static int OPCODE_45 = 45;
    public static int OPCODE_46 = 46;
    public static int OPCODE_47 = 47;
    public static int OPCODE_48 = 48;
    public static int OPCODE_49 = 49;
    public static int OPCODE_50 = 50;
    public static int OPCODE_51 = 51;
    public static int OPCODE_52 = 52;
    public static int OPCODE_53 = 53;
    public static int OPCODE_54 = 54;
    public static int OPCODE_55 = 55;
    public static int OPCODE_56 = 56;
    public static int OPCODE_57 = 57;
    public static int OPCODE_58 = 58;
    public static int OPCODE_59 = 59;
    public static int OPCODE_60 = 60;
    public static int OPCODE_61 = 61;
    public static int OPCODE_62 = 62;
    public static int OPCODE_63 = 63;
    public static int OPCODE_64 = 64;
    public static int OPCODE_65 = 65;
    public static int OPCODE_66 = 66;
    public static int OPCODE_67 = 67;
    public static int OPCODE_68 = 68;
    public static int OPCODE_69 = 69;
    public static int OPCODE_70 = 70;
    public static int OPCODE_71 = 71;
    public static int OPCODE_72 = 72;
    public static int OPCODE_73 = 73;
    public static int OPCODE_74 = 74;
    public static int OPCODE_75 = 75;
    public static int OPCODE_76 = 76;
    public static int OPCODE_77 = 77;
    public static int OPCODE_78 = 78;
    public static int OPCODE_79 = 79;
    public static int OPCODE_80 = 80;
    public static int OPCODE_81 = 81;
    public static int OPCODE_82 = 82;
    public static int OPCODE_83 = 83;
    public static int OPCODE_84 = 84;
    public static int OPCODE_85 = 85;
    public static int OPCODE_86 = 86;
    public static int OPCODE_87 = 87;
    public static int OPCODE_88 = 88;
    public static int OPCODE_89 = 89;
    public static int OPCODE_90 = 90;
    public static int OPCODE_91 = 91;
    public static int OPCODE_92 = 92;
    public static int OPCODE_93 = 93;
    public static int OPCODE_94 = 94;
    public static int OPCODE_95 = 95;
    public static int OPCODE_96 = 96;
    public static int OPCODE_97 = 97;
    public static int OPCODE_98 = 98;
    public static int OPCODE_99 = 99;
    public static int OPCODE_100 = 100;
    public static int OPCODE_101 = 101;
    public static int OPCODE_102 = 102;
    public static int OPCODE_103 = 103;
    /**
     * The aliases copy the opcode values once, at class initialisation, so reassigning OPCODE_86
     * later leaves WIFI_SETTING_COMMAND at 86. The methods register with the OPCODE_ fields
     * directly: applyWifiSettings uses 86, applyWifiToggle 88, setSdRecordInfo 56, setRecycleMode
     * 63 and formatSdCard(callback) 64.
     */
    public static int WIFI_SETTING_COMMAND = OPCODE_86;
    public static int WIFI_ENABLE_COMMAND = OPCODE_88;
    public static int CMD_SET_RECORD_INFO = OPCODE_56;
    public static int CMD_SETSDFULLACTION = OPCODE_63;
    public static int CMD_SETSDFORMAT = OPCODE_64;

    /**
     * The facade's own ConnectionConfig. setDeviceConfig creates it and never replaces it
     * afterwards. The host, port, credential, protocol and timeout writes all go into it, and each
     * command hands it to a controller.
     */
    private ConnectionConfig deviceConfig;
    /**
     * Port that only the stream and SD-file URL methods pass on (fetchStreamA, fetchStreamB,
     * fetchStatus, getDownloadUrl, getPlayUrl). It is 80 after construction and is separate from
     * deviceConfig.httpPort and httpsPort.
     */
    private int port;
    /**
     * Vendor passed on only by the commands that call controller.setDeviceModel. It stays null
     * after the timeout constructor until setDeviceModel is called.
     */
    private CameraVendor deviceModel;
    private CameraModels.ModelInfo capabilities;
    /**
     * PTZ options given to PtzController by moveToPreset, getPtzPosition, getPtzSpan and
     * getPresetList. getHomePosition and movePtz do not pass them. The value is null until
     * setRequestOptions or setDeviceOptions runs.
     */
    private PtzInfo ptzState;

    // Caches each result with a positive code under that code
    private ResultCallback responseListener = new ResultCallback() {
        @Override
        public void onResult(Result result) {
            // Results with a zero or negative code are not stored, so they can never overwrite a
            // cached entry. A later result with the same positive code replaces the earlier one.
            if (result.code > 0) {
                String key = "" + result.code;
                // The key is the decimal string of the code; for example code 61 is stored under
                // "61". getCachedResponse builds the same string from an opcode, so a lookup by
                // opcode finds a result only when that result's code equals the opcode.
                // responseCache is read when onResult runs, not when the listener object is built,
                // which is why assigning it at the end of the constructor is enough.
                responseCache.put(key, result);
            }
        }
    };
    /**
     * Maps string codes to Result objects. Only responseListener writes to it and only
     * getCachedResponse reads from it. It starts empty and is never cleared here.
     */
    private Map<String, Object> responseCache;

    /**
     * setDeviceConfig must run before anything writes into deviceConfig, because it is what
     * creates that object. The stream port then starts at 80 and the cache starts empty.
     */
    public CommandFacade(ConnectionConfig connInfo, CameraVendor deviceModel) {
        setDeviceConfig(connInfo);
        setDeviceModel(deviceModel);
        setPort(80);
        responseCache = new HashMap<String, Object>();
    }

    /**
     * Builds the facade with no vendor, then writes timeoutMs into the facade's own config.
     * connInfo itself is not modified, because setDeviceConfig filled a separate object created
     * for this facade.
     */
    public CommandFacade(ConnectionConfig connInfo, int timeoutMs) {
        this(connInfo, (CameraVendor) null);
        deviceConfig.timeoutMs = timeoutMs;
    }

    /**
     * deviceConfig is only assigned in setDeviceConfig, which always leaves it non-null, so after
     * construction these guards always pass. The new host reaches a controller with the next
     * command, not at once.
     */
    public void setHost(String host) {
        if (deviceConfig != null) {
            deviceConfig.host = host;
        }
    }

    /**
     * Changes deviceConfig.httpPort, the port kept with the connection settings. The separate port
     * used for stream and file URLs is changed by setPort.
     */
    public void setHttpPort(int port) {
        if (deviceConfig != null) {
            deviceConfig.httpPort = port;
        }
    }

    public void setHttpsPort(int port) {
        if (deviceConfig != null) {
            deviceConfig.httpsPort = port;
        }
    }

    /**
     * Stores the port that the stream and SD-file URL methods pass to their controller through
     * controller.setPort. The port inside deviceConfig is not changed.
     */
    public void setPort(int port) {
        this.port = port;
    }

    public void setUsername(String username) {
        if (deviceConfig != null) {
            deviceConfig.username = username;
        }
    }

    public void setPassword(String password) {
        if (deviceConfig != null) {
            deviceConfig.password = password;
        }
    }

    /**
     * Only commands that call controller.setDeviceModel pass this on. For example, getPrivacyMode
     * and getMicrophone do, while getLed and getSpeaker do not.
     */
    public void setDeviceModel(CameraVendor deviceModel) {
        this.deviceModel = deviceModel;
    }

    /**
     * Stores the model information in the field alone; none of the command methods below pass it
     * to a controller.
     */
    public void setCapabilities(CameraModels.ModelInfo capabilities) {
        this.capabilities = capabilities;
    }

    /**
     * Stores the PTZ options used by the four PTZ commands that call setPtzState. setDeviceOptions
     * is a second entry point to the same field.
     */
    public void setRequestOptions(PtzInfo ptzState) {
        this.ptzState = ptzState;
    }

    public void setDeviceOptions(PtzInfo ptzState) {
        setRequestOptions(ptzState);
    }

    /**
     * On the first call this creates the config object, and on later calls it refills that same
     * object, so the reference never changes while the facade lives. The values are taken from
     * connInfo through ConnectionConfig.copyFrom.
     */
    public void setDeviceConfig(ConnectionConfig connInfo) {
        if (deviceConfig == null) {
            deviceConfig = new ConnectionConfig();
        }
        ConnectionConfig.copyFrom(deviceConfig, connInfo);
    }

    /**
     * setAuthType, applyProtocol and execute all delegate here. Each of them only sets
     * deviceConfig.protocol and sends no request.
     */
    public void setProtocol(ConnectionConfig.Protocol protocol) {
        if (deviceConfig != null) {
            deviceConfig.protocol = protocol;
        }
    }

    public void setAuthType(ConnectionConfig.Protocol protocol) {
        setProtocol(protocol);
    }

    public void applyProtocol(ConnectionConfig.Protocol protocol) {
        setProtocol(protocol);
    }

    /**
     * Sends nothing to the camera; it stores the protocol exactly as setProtocol does.
     */
    public void execute(ConnectionConfig.Protocol protocol) {
        setProtocol(protocol);
    }

    /**
     * Pattern of the command methods: the config is given and the listener is registered before
     * the controller call, so the result of this request can reach responseListener. This command
     * does not pass the vendor.
     */
    public void setSpeakerVolume(int volume, AudioController.BooleanCallback callback) {
        AudioController controller = AudioController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_5, responseListener);
        controller.setSpeakerVolume(volume, callback);
    }

    /**
     * Second name for setSpeakerVolume, with the same opcode 5 and the same callback handling.
     */
    public void setVolume(int volume, AudioController.BooleanCallback callback) {
        setSpeakerVolume(volume, callback);
    }

    /**
     * Reads the privacy mode under OPCODE_97 and passes the vendor along with the config. The
     * reply goes to callback.
     */
    public void getPrivacyMode(SystemToolsController.ConfigCallback callback) {
        SystemToolsController controller = SystemToolsController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_97, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.getPrivacyMode(callback);
    }

    /**
     * Despite the setter-like name, this calls getPrivacyMode, which reads the privacy mode and
     * hands callback to the controller. Nothing is stored in this facade.
     */
    public void setConfigCallback(SystemToolsController.ConfigCallback callback) {
        getPrivacyMode(callback);
    }

    /**
     * Write counterpart of getPrivacyMode. It registers under OPCODE_98 rather than the read's 97,
     * and forwards enable to the controller.
     */
    public void setPrivacyMode(boolean enable, SystemToolsController.ConfigCallback callback) {
        SystemToolsController controller = SystemToolsController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_98, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.setPrivacyMode(enable, callback);
    }

    /**
     * The startup chime is read through the controller's getBootupMusic, registered under
     * OPCODE_99, with the vendor passed.
     */
    public void getStartupChime(SystemToolsController.ConfigCallback callback) {
        SystemToolsController controller = SystemToolsController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_99, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.getBootupMusic(callback);
    }

    /**
     * Writes the startup chime through setBootupMusic under OPCODE_100. The enable flag is
     * forwarded unchanged.
     */
    public void setStartupChime(boolean enable, SystemToolsController.ConfigCallback callback) {
        SystemToolsController controller = SystemToolsController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_100, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.setBootupMusic(enable, callback);
    }

    /**
     * Reads the microphone setting under OPCODE_7. This is one of the audio commands that passes
     * the vendor.
     */
    public void getMicrophone(AudioController.MapCallback callback) {
        AudioController controller = AudioController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_7, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.getMicrophone(callback);
    }

    /**
     * Lists the system music under OPCODE_10 without passing a vendor.
     */
    public void getSystemMusicList(AudioController.MusicListCallback callback) {
        AudioController controller = AudioController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_10, responseListener);
        controller.getSystemMusicList(callback);
    }

    /**
     * The param map goes unchanged to the controller's getSpeakerPlay under OPCODE_11. This facade
     * adds no keys to it.
     */
    public void playSystemMusic(Map<String, Object> param, AudioController.MapCallback callback) {
        AudioController controller = AudioController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_11, responseListener);
        controller.getSpeakerPlay(param, callback);
    }

    /**
     * Uses a plain ResultCallback under OPCODE_12, so the caller receives the raw Result and not a
     * parsed value.
     */
    public void stopMusic(ResultCallback callback) {
        AudioController controller = AudioController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_12, responseListener);
        controller.stopMusic(callback);
    }

    /**
     * Starts the controller's notification stream request under OPCODE_13, passing callback as its
     * listener. Despite the setter name, nothing is stored in this facade.
     */
    public void setDeviceInfoListener(DeviceInfoController.DeviceInfoMapListener callback) {
        DeviceInfoController controller = DeviceInfoController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_13, responseListener);
        controller.getNotificationStream(callback);
    }

    /**
     * Reads the speaker settings under OPCODE_14. getVolumeSettings is a second name for this
     * call.
     */
    public void getSpeaker(AudioController.MapCallback callback) {
        AudioController controller = AudioController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_14, responseListener);
        controller.getSpeaker(callback);
    }

    public void getVolumeSettings(AudioController.MapCallback callback) {
        getSpeaker(callback);
    }

    /**
     * The two-way audio state comes from the controller's getSpeakerState and is delivered as an
     * int through IntCallback.
     */
    public void getTwoWayAudioStatus(AudioController.IntCallback callback) {
        AudioController controller = AudioController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_15, responseListener);
        controller.getSpeakerState(callback);
    }

    /**
     * Returns its value directly instead of through a callback. The config, vendor and this
     * facade's port are pushed first so the controller has them when it opens the stream. This
     * facade keeps no reference to the returned stream, so closing it is left to the caller.
     */
    public InputStream fetchStreamA() {
        AudioController controller = AudioController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_18, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.setPort(port);
        return controller.getDigestAudioStream();
    }

    /**
     * Same setup as fetchStreamA, but under OPCODE_19 and through the controller's getAudioStream
     * instead of getDigestAudioStream.
     */
    public InputStream fetchStreamB() {
        AudioController controller = AudioController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_19, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.setPort(port);
        return controller.getAudioStream();
    }

    /**
     * Returns the string produced by the controller's getDigestAudioUrl under OPCODE_20. The port
     * and vendor are pushed first, as for the stream methods.
     */
    public String fetchStatus() {
        AudioController controller = AudioController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_20, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.setPort(port);
        return controller.getDigestAudioUrl();
    }

    /**
     * Reads the LED setting under OPCODE_22 without passing a vendor.
     */
    public void getLed(SystemToolsController.ConfigCallback callback) {
        SystemToolsController controller = SystemToolsController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_22, responseListener);
        controller.getLed(callback);
    }

    /**
     * The param map is forwarded unchanged to the controller's setLed under OPCODE_23.
     */
    public void setLed(Map<String, Object> param, SystemToolsController.ConfigCallback callback) {
        SystemToolsController controller = SystemToolsController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_23, responseListener);
        controller.setLed(param, callback);
    }

    /**
     * Brightness is read through the controller's getSensorInfo under OPCODE_102, with the vendor
     * passed.
     */
    public void requestBrightness(SystemToolsController.SensorCallback callback) {
        SystemToolsController controller = SystemToolsController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_102, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.getSensorInfo(callback);
    }

    /**
     * Forwards idx unchanged to the controller's setBrightness under OPCODE_103. Range checks, if
     * any, are left to the controller.
     */
    public void setBrightness(int idx, SystemToolsController.SensorCallback callback) {
        SystemToolsController controller = SystemToolsController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_103, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.setBrightness(idx, callback);
    }

    /**
     * Moves by pan and tilt values through changePtzPosition under OPCODE_24. ptzState is pushed
     * first, so PTZ options set through setRequestOptions apply to this move.
     */
    public void moveToPreset(int pan, int tilt, PtzController.ActionCallback callback) {
        PtzController controller = PtzController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_24, responseListener);
        controller.setPtzState(ptzState);
        controller.changePtzPosition(pan, tilt, callback);
    }

    /**
     * Reads the current position through initPtzPosition under OPCODE_25, with ptzState pushed
     * before the call.
     */
    public void getPtzPosition(PtzController.PositionCallback callback) {
        PtzController controller = PtzController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_25, responseListener);
        controller.setPtzState(ptzState);
        controller.initPtzPosition(callback);
    }

    /**
     * Reads the PTZ span through initPtzSpan under OPCODE_26, with ptzState pushed before the
     * call.
     */
    public void getPtzSpan(PtzController.SpanCallback callback) {
        PtzController controller = PtzController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_26, responseListener);
        controller.setPtzState(ptzState);
        controller.initPtzSpan(callback);
    }

    /**
     * Unlike the PTZ commands around it, this one does not push ptzState before the call.
     */
    public void getHomePosition(PtzController.HomePositionCallback callback) {
        PtzController controller = PtzController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_27, responseListener);
        controller.getHomePosition(callback);
    }

    /**
     * Sends a direction action under OPCODE_28 without pushing ptzState.
     */
    public void movePtz(PtzController.PtzDirection direction, PtzController.ActionCallback callback) {
        PtzController controller = PtzController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_28, responseListener);
        controller.performPtzAction(direction, callback);
    }

    /**
     * Reads the preset list through initPresetList under OPCODE_29, with ptzState pushed first.
     */
    public void getPresetList(PtzController.PresetListCallback callback) {
        PtzController controller = PtzController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_29, responseListener);
        controller.setPtzState(ptzState);
        controller.initPresetList(callback);
    }

    /**
     * Sets the night-mode profile under OPCODE_30 and passes the vendor with it.
     */
    public void setNightMode(int profile, NightModeController.NightModeListener callback) {
        NightModeController controller = NightModeController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_30, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.setNightMode(profile, callback);
    }

    /**
     * Reads the night mode under OPCODE_31. It uses the same listener type as setNightMode.
     */
    public void getNightMode(NightModeController.NightModeListener callback) {
        NightModeController controller = NightModeController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_31, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.getNightMode(callback);
    }

    /**
     * Reads the white-light setting under OPCODE_32 without passing a vendor.
     */
    public void getWhiteLight(WhiteLightController.WhiteLightCallback callback) {
        WhiteLightController controller = WhiteLightController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_32, responseListener);
        controller.getWhiteLight(callback);
    }

    /**
     * Sets the white-light profile under OPCODE_33. The profile int is forwarded as given.
     */
    public void setWhiteLight(int profile, WhiteLightController.WhiteLightCallback callback) {
        WhiteLightController controller = WhiteLightController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_33, responseListener);
        controller.setWhiteLight(profile, callback);
    }

    /**
     * Sets the view mode under OPCODE_34. getViewMode reads it back under 35 with the same
     * callback type.
     */
    public void setViewMode(int profile, ViewModeController.ViewModeCallback callback) {
        ViewModeController controller = ViewModeController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_34, responseListener);
        controller.setViewMode(profile, callback);
    }

    public void getViewMode(ViewModeController.ViewModeCallback callback) {
        ViewModeController controller = ViewModeController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_35, responseListener);
        controller.getViewMode(callback);
    }

    /**
     * Reads the mount type through getCurrentMountType under OPCODE_36.
     */
    public void getMountType(ViewModeController.MountTypeCallback callback) {
        ViewModeController controller = ViewModeController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_36, responseListener);
        controller.getCurrentMountType(callback);
    }

    /**
     * The rename goes through the controller's renameCamera under OPCODE_37, with the vendor
     * passed.
     */
    public void setDeviceName(String cameraName, DeviceInfoController.DeviceNameListener callback) {
        DeviceInfoController controller = DeviceInfoController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_37, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.renameCamera(cameraName, callback);
    }

    /**
     * The controller call made here is verifyCameraPassword, under OPCODE_101, with the given
     * password and the vendor.
     */
    public void changePassword(String password, DeviceInfoController.DevicePasswordListener callback) {
        DeviceInfoController controller = DeviceInfoController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_101, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.verifyCameraPassword(password, callback);
    }

    /**
     * Packs the values into a map under the keys "name" and "password" for the controller's
     * setCameraInfo. A null argument is stored as a null value, since HashMap accepts nulls.
     */
    public void setCameraInfo(String cameraName, String password, DeviceInfoController.DeviceInfoMapListener callback) {
        DeviceInfoController controller = DeviceInfoController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_38, responseListener);
        controller.setDeviceModel(deviceModel);
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("name", cameraName);
        data.put("password", password);
        controller.setCameraInfo(data, callback);
    }

    /**
     * Reads the sound level under OPCODE_39 through getSoundLevel. fetchSoundSwitch is a second
     * name for this call.
     */
    public void getSoundDetection(SoundDetectionController.SoundLevelCallback callback) {
        SoundDetectionController controller = SoundDetectionController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_39, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.getSoundLevel(callback);
    }

    public void fetchSoundSwitch(SoundDetectionController.SoundLevelCallback callback) {
        getSoundDetection(callback);
    }

    /**
     * Always sends enable as true. Setting a threshold here therefore also switches sound
     * detection on, under OPCODE_40 rather than the 43 used by setSoundDetection.
     */
    public void setSoundLevel(int threshold, SoundDetectionController.SoundLevelCallback callback) {
        SoundDetectionController controller = SoundDetectionController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_40, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.setSoundDetection(true, threshold, callback);
    }

    /**
     * Reads the full sound-detection info through getSoundDetectionInfo under OPCODE_41, with the
     * vendor passed.
     */
    public void fetchSoundDetection(SoundDetectionController.SoundInfoCallback callback) {
        SoundDetectionController controller = SoundDetectionController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_41, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.getSoundDetectionInfo(callback);
    }

    /**
     * The params map goes unchanged to the controller's updateSoundDetection under OPCODE_42.
     */
    public void updateSoundDetection(Map<String, Object> params, SoundDetectionController.SoundSetCallback callback) {
        SoundDetectionController controller = SoundDetectionController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_42, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.updateSoundDetection(params, callback);
    }

    /**
     * Passes the caller's enable flag and level. setSoundLevel, by contrast, always sends enable
     * as true.
     */
    public void setSoundDetection(boolean enable, int level, SoundDetectionController.SoundLevelCallback callback) {
        SoundDetectionController controller = SoundDetectionController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_43, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.setSoundDetection(enable, level, callback);
    }

    /**
     * Overloaded by callback type: a ThermalInfoCallback selects this version, which reads the
     * detection info under OPCODE_45.
     */
    public void getTempDetection(TempDetectionController.ThermalInfoCallback callback) {
        TempDetectionController controller = TempDetectionController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_45, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.getThermalDetection(callback);
    }

    /**
     * Sends the temperatureLimits map unchanged to setThermalDetection under OPCODE_46.
     */
    public void setTempDetection(Map<String, Object> temperatureLimits, TempDetectionController.ThermalInfoCallback callback) {
        TempDetectionController controller = TempDetectionController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_46, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.setThermalDetection(temperatureLimits, callback);
    }

    /**
     * A ThermalSwitchCallback selects this version, which reads the thermal switch under
     * OPCODE_47.
     */
    public void getTempDetection(TempDetectionController.ThermalSwitchCallback callback) {
        TempDetectionController controller = TempDetectionController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_47, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.getThermalSwitch(callback);
    }

    /**
     * The parameter's static type picks the ThermalSwitchCallback overload, so this always reads
     * the switch under 47.
     */
    public void fetchTempSwitch(TempDetectionController.ThermalSwitchCallback callback) {
        getTempDetection(callback);
    }

    /**
     * Stores callback as the controller's listener and then calls connect(). The boolean argument
     * is not used by this method. stopTasks is the matching call that stops the controller.
     */
    public void getBabyCamStatus(boolean result, BabyCamStatusController.StatusListener callback) {
        BabyCamStatusController controller = BabyCamStatusController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_49, responseListener);
        controller.setListener(callback);
        controller.connect();
    }

    /**
     * Sets no config and registers no listener; it only calls stop() on the
     * BabyCamStatusController that getInstance() returns.
     */
    public void stopTasks() {
        BabyCamStatusController controller = BabyCamStatusController.getInstance();
        controller.stop();
    }

    /**
     * Forwards enable, sensitivity and the mask string to setMotionDetection under OPCODE_51, with
     * the vendor passed.
     */
    public void setMotionDetectionSettings(boolean enable, int sensitivity, String mask, MotionDetectionController.MotionIndexListener callback) {
        MotionDetectionController controller = MotionDetectionController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_51, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.setMotionDetection(enable, sensitivity, mask, callback);
    }

    /**
     * A MotionMapListener selects this overload, which reads the motion settings under OPCODE_52.
     */
    public void getMotionDetection(MotionDetectionController.MotionMapListener callback) {
        MotionDetectionController controller = MotionDetectionController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_52, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.getMotionDetection(callback);
    }

    /**
     * A MotionIndexListener selects this overload, which calls getMotionIndex under OPCODE_53.
     */
    public void getMotionDetection(MotionDetectionController.MotionIndexListener callback) {
        MotionDetectionController controller = MotionDetectionController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_53, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.getMotionIndex(callback);
    }

    /**
     * Resolves to the MotionIndexListener overload, so it calls getMotionIndex under 53.
     */
    public void fetchMotionSwitch(MotionDetectionController.MotionIndexListener callback) {
        getMotionDetection(callback);
    }

    /**
     * The param map goes to the controller's setMotionDetectionResult under OPCODE_54.
     */
    public void setMotionDetectionParams(Map<String, Object> param, MotionDetectionController.MotionDetectionListener callback) {
        MotionDetectionController controller = MotionDetectionController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_54, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.setMotionDetectionResult(param, callback);
    }

    /**
     * Reads the SD recording info under OPCODE_55. fetchRecordInfo and getRecordingStatus are both
     * second names for this call.
     */
    public void getRecordInfo(RecordingController.RecordInfoCallback callback) {
        RecordingController controller = RecordingController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_55, responseListener);
        controller.getSdRecordInfo(callback);
    }

    public void fetchRecordInfo(RecordingController.RecordInfoCallback callback) {
        getRecordInfo(callback);
    }

    public void getRecordingStatus(RecordingController.RecordInfoCallback callback) {
        getRecordInfo(callback);
    }

    /**
     * The params string is passed through unchanged under OPCODE_56, the value also held by
     * CMD_SET_RECORD_INFO.
     */
    public void setSdRecordInfo(String params, RecordingController.RecordInfoCallback callback) {
        RecordingController controller = RecordingController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_56, responseListener);
        controller.setSdRecordInfo(params, callback);
    }

    public void setSdCardRecordInfo(String params, RecordingController.RecordInfoCallback callback) {
        setSdRecordInfo(params, callback);
    }

    /**
     * Sets extender mode under OPCODE_57. The matching read uses 59.
     */
    public void setExtenderMode(boolean enable, ExtenderModeController.ExtenderModeListener callback) {
        ExtenderModeController controller = ExtenderModeController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_57, responseListener);
        controller.setExtenderMode(enable, callback);
    }

    public void getExtenderMode(ExtenderModeController.ExtenderModeListener callback) {
        ExtenderModeController controller = ExtenderModeController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_59, responseListener);
        controller.getExtenderMode(callback);
    }

    /**
     * Sends no request: it only gives the SD-card controller the config and registers the listener
     * under OPCODE_60.
     */
    public void startMonitor() {
        SDCardController controller = SDCardController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_60, responseListener);
    }

    /**
     * Only calls startMonitor, so it likewise sends nothing.
     */
    public void initialize() {
        startMonitor();
    }

    /**
     * Reads the SD card status under OPCODE_61 into a plain ResultCallback. fetchSdStatus is a
     * second name for this call.
     */
    public void getSdCardStatus(ResultCallback callback) {
        SDCardController controller = SDCardController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_61, responseListener);
        controller.getSdCardStatus(callback);
    }

    public void fetchSdStatus(ResultCallback callback) {
        getSdCardStatus(callback);
    }

    /**
     * Reads the card-full action through getSdFullStatus under OPCODE_62.
     */
    public void fetchSdFullAction(ResultCallback callback) {
        SDCardController controller = SDCardController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_62, responseListener);
        controller.getSdFullStatus(callback);
    }

    /**
     * Forwards the recycle string unchanged under OPCODE_63, the value also held by
     * CMD_SETSDFULLACTION. setSdFullAction is a second name for this call.
     */
    public void setRecycleMode(String recycle, ResultCallback callback) {
        SDCardController controller = SDCardController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_63, responseListener);
        controller.setSdRecycle(recycle, callback);
    }

    public void setSdFullAction(String recycle, ResultCallback callback) {
        setRecycleMode(recycle, callback);
    }

    /**
     * Formats the card under OPCODE_64, the value also held by CMD_SETSDFORMAT.
     */
    public void formatSdCard(ResultCallback callback) {
        SDCardController controller = SDCardController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_64, responseListener);
        controller.formatSdCard(callback);
    }

    /**
     * Lists recordings through getSdCardList under OPCODE_65. getFileList and fetchPlaybackList
     * are both second names for this call.
     */
    public void getPlaybackList(Map<String, Object> param, ResultCallback callback) {
        SDCardController controller = SDCardController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_65, responseListener);
        controller.getSdCardList(param, callback);
    }

    public void getFileList(Map<String, Object> param, ResultCallback callback) {
        getPlaybackList(param, callback);
    }

    public void fetchPlaybackList(Map<String, Object> param, ResultCallback callback) {
        getPlaybackList(param, callback);
    }

    /**
     * Returns the string from the controller's downloadSdFile directly. The facade's port is
     * pushed first, as for the stream methods. getPlaybackUrl and getFileUrl are both second names
     * for this call.
     */
    public String getDownloadUrl(String folder, String fileName) {
        SDCardController controller = SDCardController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_69, responseListener);
        controller.setPort(port);
        return controller.downloadSdFile(folder, fileName);
    }

    public String getPlaybackUrl(String folder, String fileName) {
        return getDownloadUrl(folder, fileName);
    }

    public String getFileUrl(String folder, String fileName) {
        return getDownloadUrl(folder, fileName);
    }

    /**
     * Uses the same opcode 69 as getDownloadUrl, but asks the controller's downloadSdFileContent
     * instead.
     */
    public String getPlayUrl(String folder, String fileName) {
        SDCardController controller = SDCardController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_69, responseListener);
        controller.setPort(port);
        return controller.downloadSdFileContent(folder, fileName);
    }

    /**
     * Deletes the files described by param under OPCODE_70. deletePlaybackItems is a second name
     * for this call.
     */
    public void deletePlaybackFiles(Map<String, Object> param, ResultCallback callback) {
        SDCardController controller = SDCardController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_70, responseListener);
        controller.deleteSdFiles(param, callback);
    }

    public void deletePlaybackItems(Map<String, Object> param, ResultCallback callback) {
        deletePlaybackFiles(param, callback);
    }

    /**
     * Makes the same controller call as formatSdCard(callback), but registers under OPCODE_72
     * instead of 64.
     */
    public void formatSdCard(Map<String, Object> param, ResultCallback callback) {
        SDCardController controller = SDCardController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_72, responseListener);
        controller.formatSdCard(callback);
    }

    /**
     * Reads only the "recycle" entry. A missing key becomes the text "null" through
     * String.valueOf, and a null map throws NullPointerException before any request is made.
     */
    public void setSdRecycle(Map<String, Object> param, ResultCallback callback) {
        SDCardController controller = SDCardController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_73, responseListener);
        controller.setSdRecycle(String.valueOf(param.get("recycle")), callback);
    }

    /**
     * Despite the getter name, the controller call is setSdMusicList under OPCODE_66, with param
     * forwarded.
     */
    public void getSdMusicList(Map<String, Object> param, ResultCallback callback) {
        SDCardController controller = SDCardController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_66, responseListener);
        controller.setSdMusicList(param, callback);
    }

    /**
     * Plays SD music under OPCODE_67 with the param map forwarded unchanged.
     */
    public void playSdMusic(Map<String, Object> param, ResultCallback callback) {
        SDCardController controller = SDCardController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_67, responseListener);
        controller.playSdMusic(param, callback);
    }

    /**
     * Requests a thumbnail through getThumbnailAsync under OPCODE_84. getBitmap is a second name
     * for this call.
     */
    public void getSnapshot(BitmapController.BitmapListener callback) {
        BitmapController controller = BitmapController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_84, responseListener);
        controller.getThumbnailAsync(callback);
    }

    public void getBitmap(BitmapController.BitmapListener callback) {
        getSnapshot(callback);
    }

    /**
     * Disables the access point under OPCODE_85, with the vendor passed.
     */
    public void disableApMode(WirelessController.BooleanCallback callback) {
        WirelessController controller = WirelessController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_85, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.disableAccessPoint(callback);
    }

    /**
     * Sends the given DeviceInfo to applyConfig under OPCODE_86, the value also held by
     * WIFI_SETTING_COMMAND.
     */
    public void applyWifiSettings(DeviceInfo deviceInfo, WirelessController.ActionCallback callback) {
        WirelessController controller = WirelessController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_86, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.applyConfig(deviceInfo, callback);
    }

    /**
     * Reads the wireless configuration under OPCODE_87, with the vendor passed.
     */
    public void getWireless(WirelessController.MapCallback callback) {
        WirelessController controller = WirelessController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_87, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.getWirelessConfig(callback);
    }

    /**
     * Switches wireless on or off under OPCODE_88, the value also held by WIFI_ENABLE_COMMAND.
     */
    public void applyWifiToggle(boolean enabled, WirelessController.ActionCallback callback) {
        WirelessController controller = WirelessController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_88, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.setWirelessEnabled(enabled, callback);
    }

    /**
     * Asks for the list of visible networks through requestWirelessList under OPCODE_90.
     */
    public void scanWifiNetworks(WirelessController.WirelessListCallback callback) {
        WirelessController controller = WirelessController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_90, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.requestWirelessList(callback);
    }

    /**
     * Reads date and time under OPCODE_1, the lowest opcode, with the vendor passed.
     */
    public void getDateTime(DateTimeController.DateTimeMapListener callback) {
        DateTimeController controller = DateTimeController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_1, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.getDateTime(callback);
    }

    /**
     * Passes timeZone and timeserver as given to setDateTime under OPCODE_2.
     */
    public void setDateTime(String timeZone, String timeserver, DateTimeController.DateTimeListListener callback) {
        DateTimeController controller = DateTimeController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_2, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.setDateTime(timeZone, timeserver, callback);
    }

    /**
     * Uses the date-time request as the connection check, under OPCODE_3. timeoutMs goes to this
     * call only; deviceConfig.timeoutMs is not changed.
     */
    public void checkConnection(int timeoutMs, DateTimeController.DateTimeMapListener callback) {
        DateTimeController controller = DateTimeController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_3, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.waitForDateTime(timeoutMs, callback);
    }
    /**
     * Builds the same string key as responseListener (opcode 61 gives "61") and returns the last
     * Result stored under it. It returns null when no result with that code has arrived or the
     * stored value is not a Result. A hit depends on the result's code being equal to the opcode.
     */
    public Result getCachedResponse(int opcode) {
        if (responseCache != null) {
            String key = "" + opcode;
            Object cached = responseCache.get(key);
            if (cached != null && Result.class.isInstance(cached)) {
                return (Result) cached;
            }
        }
        return null;
    }
}
