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
import com.drarano.framework.nusp.model.StreamLimits;

public class CommandFacade {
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

    private ConnectionConfig deviceConfig;
    private int port;
    private CameraVendor deviceModel;
    private CameraModels.ModelInfo protocolType;
    private StreamLimits requestOptions;

    // Caches each result with a positive code under that code
    private ResultCallback responseListener = new ResultCallback() {
        @Override
        public void onResult(Result result) {
            if (result.code > 0) {
                String key = "" + result.code;
                responseCache.put(key, result);
            }
        }
    };
    private Map<String, Object> responseCache;

    public CommandFacade(ConnectionConfig connInfo, CameraVendor deviceModel) {
        setDeviceConfig(connInfo);
        setDeviceModel(deviceModel);
        setPort(80);
        responseCache = new HashMap<String, Object>();
    }

    public void setHost(String host) {
        if (deviceConfig != null) {
            deviceConfig.host = host;
        }
    }

    public void setRetryCount(int port) {
        if (deviceConfig != null) {
            deviceConfig.httpPort = port;
        }
    }

    public void setRetryInterval(int port) {
        if (deviceConfig != null) {
            deviceConfig.httpsPort = port;
        }
    }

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

    public void setDeviceModel(CameraVendor deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setAuthType(CameraModels.ModelInfo authType) {
        this.protocolType = authType;
    }

    public void setRequestOptions(StreamLimits requestOptions) {
        this.requestOptions = requestOptions;
    }

    public void setDeviceConfig(ConnectionConfig connInfo) {
        if (deviceConfig == null) {
            deviceConfig = new ConnectionConfig();
        }
        ConnectionConfig.copyFrom(deviceConfig, connInfo);
    }

    public void setProtocol(ConnectionConfig.Protocol protocol) {
        if (deviceConfig != null) {
            deviceConfig.protocol = protocol;
        }
    }

    public void setCallback(AudioController.BooleanCallback callback) {
        AudioController controller = AudioController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_5, responseListener);
        controller.setCallback(callback);
    }

    public void setCallback(SystemToolsController.ResultListener callback) {
        SystemToolsController controller = SystemToolsController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_97, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.requestStatus(callback);
    }

    public void setCallback(boolean enable, SystemToolsController.ResultListener callback) {
        SystemToolsController controller = SystemToolsController.getInstance();
        controller.setConfig(deviceConfig);
        AudioController.getInstance().registerListener(OPCODE_98, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.setEnabled(enable, callback);
    }

    public void requestState(SystemToolsController.ResultListener callback) {
        SystemToolsController controller = SystemToolsController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_99, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.requestState(callback);
    }

    public void setState(boolean enable, SystemToolsController.ResultListener callback) {
        SystemToolsController controller = SystemToolsController.getInstance();
        controller.setConfig(deviceConfig);
        AudioController.getInstance().registerListener(OPCODE_100, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.setState(enable, callback);
    }

    public void setCallback(AudioController.MapCallback callback) {
        AudioController controller = AudioController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_7, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.getMicrophone(callback);
    }

    public void setCallback(AudioController.MusicListCallback callback) {
        AudioController controller = AudioController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_10, responseListener);
        controller.setCallback(callback);
    }

    public void setCallback(Map<String, Object> param, AudioController.MapCallback callback) {
        AudioController controller = AudioController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_11, responseListener);
        controller.playMusic(param, callback);
    }

    public void setCallback(ResultCallback callback) {
        AudioController controller = AudioController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_12, responseListener);
        controller.setCallback(callback);
    }

    public void setCallback(DeviceInfoController.InfoCallback callback) {
        DeviceInfoController controller = DeviceInfoController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_13, responseListener);
        controller.setCallback(callback);
    }

    public void setAudioCallback(AudioController.MapCallback callback) {
        AudioController controller = AudioController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_14, responseListener);
        controller.setCallback(callback);
    }

    public void setCallback(int count, AudioController.IntCallback callback) {
        AudioController controller = AudioController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_15, responseListener);
        controller.setCallback(count, callback);
    }

    public InputStream fetchStreamA() {
        AudioController controller = AudioController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_18, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.setPort(port);
        return controller.getDigestAudioStream();
    }

    public InputStream fetchStreamB() {
        AudioController controller = AudioController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_19, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.setPort(port);
        return controller.getAudioStream();
    }

    public String fetchStatus() {
        AudioController controller = AudioController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_20, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.setPort(port);
        return controller.getDigestAudioUrl();
    }

    public void setToolsCallback(SystemToolsController.ResultListener callback) {
        SystemToolsController controller = SystemToolsController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_22, responseListener);
        controller.setCallback(callback);
    }

    public void setCallback(Map<String, Object> param, SystemToolsController.ResultListener callback) {
        SystemToolsController controller = SystemToolsController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_23, responseListener);
        controller.setCallback(param, callback);
    }

    public void setCallback(SystemToolsController.SensorCallback callback) {
        SystemToolsController controller = SystemToolsController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_102, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.setCallback(callback);
    }

    public void setCallback(int idx, SystemToolsController.SensorCallback callback) {
        SystemToolsController controller = SystemToolsController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_103, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.setCallback(idx, callback);
    }

    public void setCallback(int verticalAngle, int horizontalAngle, PtzController.ActionCallback callback) {
        PtzController controller = PtzController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_24, responseListener);
        controller.setRequestOptions(requestOptions);
        controller.changePtzPosition(verticalAngle, horizontalAngle, callback);
    }

    public void setCallback(PtzController.PositionCallback callback) {
        PtzController controller = PtzController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_25, responseListener);
        controller.setRequestOptions(requestOptions);
        controller.setCallback(callback);
    }

    public void setCallback(PtzController.SpanCallback callback) {
        PtzController controller = PtzController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_26, responseListener);
        controller.setRequestOptions(requestOptions);
        controller.setCallback(callback);
    }

    public void setCallback(PtzController.HomePositionCallback callback) {
        PtzController controller = PtzController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_27, responseListener);
        controller.setCallback(callback);
    }

    public void setCallback(PtzController.PtzDirection direction, PtzController.ActionCallback callback) {
        PtzController controller = PtzController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_28, responseListener);
        controller.setCallback(direction, callback);
    }

    public void setCallback(PtzController.PresetListCallback callback) {
        PtzController controller = PtzController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_29, responseListener);
        controller.setRequestOptions(requestOptions);
        controller.setCallback(callback);
    }

    public void setCallback(int profile, NightModeController.NightModeListener callback) {
        NightModeController controller = NightModeController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_30, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.setNightMode(profile, callback);
    }

    public void setCallback(NightModeController.NightModeListener callback) {
        NightModeController controller = NightModeController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_31, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.setCallback(callback);
    }

    public void setCallback(WhiteLightController.WhiteLightCallback callback) {
        WhiteLightController controller = WhiteLightController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_32, responseListener);
        controller.setCallback(callback);
    }

    public void setCallback(int profile, WhiteLightController.WhiteLightCallback callback) {
        WhiteLightController controller = WhiteLightController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_33, responseListener);
        controller.setCallback(profile, callback);
    }

    public void setCallback(int profile, ViewModeController.ViewModeCallback callback) {
        ViewModeController controller = ViewModeController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_34, responseListener);
        controller.setCallback(profile, callback);
    }

    public void setCallback(ViewModeController.ViewModeCallback callback) {
        ViewModeController controller = ViewModeController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_35, responseListener);
        controller.setCallback(callback);
    }

    public void setCallback(ViewModeController.MountTypeCallback callback) {
        ViewModeController controller = ViewModeController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_36, responseListener);
        controller.setCallback(callback);
    }

    public void setCallback(String cameraName, DeviceInfoController.DeviceNameListener callback) {
        DeviceInfoController controller = DeviceInfoController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_37, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.renameCamera(cameraName, callback);
    }

    public void setCallback(String password, DeviceInfoController.DevicePasswordListener callback) {
        DeviceInfoController controller = DeviceInfoController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_101, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.verifyCameraPassword(password, callback);
    }

    public void setCallback(String cameraName, String password, CameraInfoController.DeviceInfoMapListener callback) {
        CameraInfoController controller = CameraInfoController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_38, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.setCameraInfo(cameraName, password, callback);
    }

    public void setCallback(CameraInfoController.IndexListener callback) {
        CameraInfoController controller = CameraInfoController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_39, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.setCallback(callback);
    }

    public void setCallback(int threshold, CameraInfoController.IndexListener callback) {
        CameraInfoController controller = CameraInfoController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_40, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.setCallback(threshold, callback);
    }

    public void setCallback(SoundDetectionController.SoundInfoListener callback) {
        SoundDetectionController controller = SoundDetectionController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_41, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.setCallback(callback);
    }

    public void setCallback(SoundDetectionController.SoundSetCallback callback) {
        SoundDetectionController controller = SoundDetectionController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_42, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.setCallback(callback);
    }

    public void setCallback(boolean enable, int level, SoundDetectionController.SoundSetCallback callback) {
        SoundDetectionController controller = SoundDetectionController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_43, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.setSoundDetection(enable, level, callback);
    }

    public void setCallback(TempDetectionController.ThermalInfoCallback callback) {
        TempDetectionController controller = TempDetectionController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_45, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.setCallback(callback);
    }

    public void setCallback(Map<String, Object> temperatureLimits, TempDetectionController.ThermalInfoCallback callback) {
        TempDetectionController controller = TempDetectionController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_46, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.setCallback(temperatureLimits, callback);
    }

    public void setCallback(TempDetectionController.ThermalSwitchCallback callback) {
        TempDetectionController controller = TempDetectionController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_47, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.setCallback(callback);
    }

    public void setCallback(boolean result, BabyCamStatusController.StatusListener callback) {
        BabyCamStatusController controller = BabyCamStatusController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_49, responseListener);
        controller.setCallback(callback);
        controller.connect();
    }

    public void stopTasks() {
        BabyCamStatusController controller = BabyCamStatusController.getInstance();
        controller.stop();
    }

    public void setCallback(boolean soundDetect, int motionProfile, String motionSensitivity, MotionDetectionController.MotionDetectionListener callback) {
        MotionDetectionController controller = MotionDetectionController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_51, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.setMotionDetection(soundDetect, motionProfile, motionSensitivity, callback);
    }

    public void setCallback(MotionDetectionController.MotionMapListener callback) {
        MotionDetectionController controller = MotionDetectionController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_52, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.setCallback(callback);
    }

    public void setCallback(MotionDetectionController.MotionDetectionListener callback) {
        MotionDetectionController controller = MotionDetectionController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_53, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.setCallback(callback);
    }

    public void setCallback(Map<String, Object> param, MotionDetectionController.MotionAreaListener callback) {
        MotionDetectionController controller = MotionDetectionController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_51, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.setCallback(param, callback);
    }

    public void setCallback(RecordingController.RecordInfoCallback callback) {
        RecordingController controller = RecordingController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_55, responseListener);
        controller.setCallback(callback);
    }

    public void setCallback(String streamUrl, RecordingController.RecordInfoCallback callback) {
        RecordingController controller = RecordingController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_56, responseListener);
        controller.setCallback(streamUrl, callback);
    }

    public void setCallback(boolean enable, ExtenderModeController.ExtenderModeListener callback) {
        ExtenderModeController controller = ExtenderModeController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_57, responseListener);
        controller.setExtenderMode(enable, callback);
    }

    public void setCallback(ExtenderModeController.ExtenderModeListener callback) {
        ExtenderModeController controller = ExtenderModeController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_59, responseListener);
        controller.setCallback(callback);
    }

    public void startMonitor() {
        SdCardController controller = SdCardController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_60, responseListener);
    }

    public void setSdCallback(ResultCallback callback) {
        SdCardController controller = SdCardController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_61, responseListener);
        controller.setCallback(callback);
    }

    public void unsetCallback(ResultCallback callback) {
        SdCardController controller = SdCardController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_62, responseListener);
        controller.unsetCallback(callback);
    }

    public void setCallback(String sdPath, ResultCallback callback) {
        SdCardController controller = SdCardController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_63, responseListener);
        controller.setCallback(sdPath, callback);
    }

    public void clearCallback(ResultCallback callback) {
        SdCardController controller = SdCardController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_64, responseListener);
        controller.clearCallback(callback);
    }

    public void setCallback(Map<String, Object> param, ResultCallback callback) {
        SdCardController controller = SdCardController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_65, responseListener);
        controller.setCallback(param, callback);
    }

    public String setSdPath(String path, String option) {
        SdCardController controller = SdCardController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_69, responseListener);
        controller.setPort(port);
        return controller.setSdPath(path, option);
    }

    public String deleteSdPath(String path, String option) {
        SdCardController controller = SdCardController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_69, responseListener);
        controller.setPort(port);
        return controller.deleteSdPath(path, option);
    }

    public void deleteSdFiles(Map<String, Object> param, ResultCallback callback) {
        SdCardController controller = SdCardController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_70, responseListener);
        controller.deleteSdFiles(param, callback);
    }

    public void formatSdCard(Map<String, Object> param, ResultCallback callback) {
        SdCardController controller = SdCardController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_72, responseListener);
        controller.formatSdCard(param, callback);
    }

    public void setSdRecycle(Map<String, Object> param, ResultCallback callback) {
        SdCardController controller = SdCardController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_73, responseListener);
        controller.setSdRecycle(param, callback);
    }

    public void setCallback(BitmapController.BitmapListener callback) {
        BitmapController controller = BitmapController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_84, responseListener);
        controller.setCallback(callback);
    }

    public void setCallback(WirelessController.UserInfoCallback callback) {
        WirelessController controller = WirelessController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_85, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.setCallback(callback);
    }

    public void setCallback(DeviceInfo deviceInfo, WirelessController.ConnectCallback callback) {
        WirelessController controller = WirelessController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_86, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.setCallback(deviceInfo, callback);
    }

    public void setCallback(WirelessController.MapCallback callback) {
        WirelessController controller = WirelessController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_87, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.setCallback(callback);
    }

    public void setCallback(boolean reset, WirelessController.ConnectCallback callback) {
        WirelessController controller = WirelessController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_88, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.setCallback(reset, callback);
    }

    public void setCallback(WirelessController.WirelessListCallback callback) {
        WirelessController controller = WirelessController.getInstance();
        controller.setConfig(deviceConfig);
        controller.registerListener(OPCODE_90, responseListener);
        controller.setDeviceModel(deviceModel);
        controller.setCallback(callback);
    }

    public Result getResult(int opcode) {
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
