/*
 * Connects the app to one camera model by bundling four stream clients (MJPEG video, PCM audio in,
 * audio out and control). All four are built with the same host credentials, and this connector
 * registers itself as the listener for each. Most queries and settings go straight to the control
 * client, while the Wi-Fi setup is built here as a form POST. Incoming media, frames and camera
 * status are passed on to the current channel, and play-status codes become listener callbacks.
 * Streams start only while the activated flag is set: activate or activateCtrl set it and then
 * call play, and deactivate or deactivateCtrl stop streams and clear it.
 */
package com.drarano.mydlinkbaby.model;

import android.graphics.Bitmap;

import com.drarano.mydlinkbaby.Utils.BabyCamUtil;
import com.drarano.mydlinkbaby.datatype.ScreenSize;
import com.drarano.mydlinkbaby.datatype.ThermometerInfo;
import com.drarano.mydlinkbaby.datatype.WifiSSIDData;
import com.drarano.mydlinkbaby.source.ACS_AudioHeader;
import com.drarano.mydlinkbaby.source.ACS_VideoHeader;
import com.drarano.mydlinkbaby.source.BabyCam_700_800_AudioOutClient;
import com.drarano.mydlinkbaby.source.BabyCam_700_800_ControlClient;
import com.drarano.mydlinkbaby.source.MJPG_VideoClient;
import com.drarano.mydlinkbaby.source.NIPCA_CameraStatus;
import com.drarano.mydlinkbaby.source.NIPCA_Client;
import com.drarano.mydlinkbaby.source.PCM_AudioInClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Acts as the device connector for callers and as the stream listener for its own clients, so data
 * from every client comes back through the on… callbacks below.
 */
public class BabyCam800Connector extends DeviceConnector implements IStreamSourceListener {
    /**
     * Format string with host and port placeholders; configWifi passes it to
     * BabyCamUtil.httpPostRequest together with _ip and _port.
     */
    private static final String REMOTE_WIRELESS_CONFIG_CGI = "http://%s:%d/wireless.cgi";
    /**
     * Passed as the final argument of every Wi-Fi POST in configWifi.
     */
    private static final String REMOTE_WIFI_CONFIG_KEY = "wirelessdisable";

    /**
     * Gates play: while false, play starts nothing and returns false. While true, activate and
     * activateCtrl return at once, so repeated calls never restart streams.
     */
    private boolean _isActivated = false;
    /**
     * Set by play to the requested mode while activated, and reset to Unknown by both deactivate
     * methods.
     */
    private PlayMode _lastPlayMode = PlayMode.Unknown;

    private MJPG_VideoClient _videoClient = null;
    private PCM_AudioInClient _audioInClient = null;
    private BabyCam_700_800_AudioOutClient _audioOutClient = null;
    private BabyCam_700_800_ControlClient _controlClient = null;

    /**
     * Each client gets the same host info and this object as its listener, so every client
     * callback arrives in this class.
     */
    public BabyCam800Connector(String deviceIP, int devicePort, String uName, String devicePasswd) {
        super(deviceIP, devicePort, uName, devicePasswd);

        _videoClient = new MJPG_VideoClient();
        _videoClient.initWithHostInfo(deviceIP, devicePort, uName, devicePasswd);
        _videoClient.setListenr(this);

        _audioInClient = new PCM_AudioInClient();
        _audioInClient.initWithHostInfo(deviceIP, devicePort, uName, devicePasswd);
        _audioInClient.setListenr(this);

        _audioOutClient = new BabyCam_700_800_AudioOutClient();
        _audioOutClient.initWithHostInfo(deviceIP, devicePort, uName, devicePasswd);
        _audioOutClient.setListenr(this);

        _controlClient = new BabyCam_700_800_ControlClient();
        _controlClient.initWithHostInfo(deviceIP, devicePort, uName, devicePasswd);
        _controlClient.setListenr(this);
    }

    @Override
    public void setHostInfo(String deviceIP, int devicePort, String uName, String devicePasswd) {
        resetHostInfo(deviceIP, devicePort, uName, devicePasswd);

        if (_videoClient != null) {
            _videoClient.destroy();
            _videoClient = null;
        }

        if (_audioInClient != null) {
            _audioInClient.destroy();
            _audioInClient = null;
        }

        if (_audioOutClient != null) {
            _audioOutClient.destroy();
            _audioOutClient = null;
        }

        if (_controlClient != null) {
            _controlClient.destroy();
            _controlClient = null;
        }

        _videoClient = new MJPG_VideoClient();
        _videoClient.initWithHostInfo(deviceIP, devicePort, uName, devicePasswd);
        _videoClient.setListenr(this);

        _audioInClient = new PCM_AudioInClient();
        _audioInClient.initWithHostInfo(deviceIP, devicePort, uName, devicePasswd);
        _audioInClient.setListenr(this);

        _audioOutClient = new BabyCam_700_800_AudioOutClient();
        _audioOutClient.initWithHostInfo(deviceIP, devicePort, uName, devicePasswd);
        _audioOutClient.setListenr(this);

        _controlClient = new BabyCam_700_800_ControlClient();
        _controlClient.initWithHostInfo(deviceIP, devicePort, uName, devicePasswd);
        _controlClient.setListenr(this);
    }

    @Override
    public int getModelID() {
        return 1;
    }

    @Override
    public boolean isSingleMacAddress() {
        return true;
    }

    @Override
    public boolean isSupportPT() {
        return false;
    }

    @Override
    public boolean isSupportZoom() {
        return true;
    }

    @Override
    public boolean isSupportHighResolution() {
        return false;
    }

    @Override
    public boolean isSupportSdCard() {
        return false;
    }

    @Override
    public boolean isSupportThermometer() {
        return false;
    }

    @Override
    public boolean isSupportAdjustFocus() {
        return false;
    }

    @Override
    public WifiSSIDData checkWifiSetting() {
        return _controlClient.checkWifiSetting();
    }

    @Override
    public List<WifiSSIDData> surveyWifiHotSpotData() {
        return _controlClient.surveyWifiHotSpotData();
    }

    @Override
    public boolean configWifi(WifiSSIDData wifiData, String wifiPwd) {
        // Case-sensitive test: only a mode of exactly "infrastructure" sends ConnectionMode "0";
        // any other mode, for example "adhoc", sends "1".
        String strConnMode = wifiData.mode.equals("infrastructure") ? "0" : "1";
        List<NameValuePair> nameValuePairs;

        String RequestResult;
        // WEP is tested before auth, so a WEP network takes this branch whatever its auth value
        // is. Open or unencrypted networks come next, and everything else is treated as a
        // pre-shared-key network.
        if (wifiData.encryption.equalsIgnoreCase("wep")) {
            // The capacity of 2 is only a starting size; the list grows to hold all the fields
            // added below.
            nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("WirelessDisable", "0"));
            nameValuePairs.add(new BasicNameValuePair("ConnectionMode", strConnMode));
            nameValuePairs.add(new BasicNameValuePair("SSID", wifiData.ssid));
            // In the WEP branch AuthenticationType is always "0", whatever wifiData.auth says.
            nameValuePairs.add(new BasicNameValuePair("AuthenticationType", "0"));
            // The key length picks both codes. Lengths 5 and 13 send WEPKeyFormat "0", and lengths
            // 10 and 26 send "1". Lengths 5 and 10 send WEPEncryption "2", and lengths 13 and 26
            // send "3". For example, a 26-character key sends format "1" with encryption "3".
            if (wifiPwd.length() == 5 || wifiPwd.length() == 13) {
                nameValuePairs.add(new BasicNameValuePair("WEPKeyFormat", "0"));
                if (wifiPwd.length() == 5)
                    nameValuePairs.add(new BasicNameValuePair("WEPEncryption", "2"));
                else
                    nameValuePairs.add(new BasicNameValuePair("WEPEncryption", "3"));
            } else if (wifiPwd.length() == 10 || wifiPwd.length() == 26) {
                nameValuePairs.add(new BasicNameValuePair("WEPKeyFormat", "1"));
                if (wifiPwd.length() == 10)
                    nameValuePairs.add(new BasicNameValuePair("WEPEncryption", "2"));
                else
                    nameValuePairs.add(new BasicNameValuePair("WEPEncryption", "3"));
            } else {
                // Any other key length sends WEPEncryption "0" and no WEPKeyFormat field, but the
                // key is still sent as key1 below.
                nameValuePairs.add(new BasicNameValuePair("WEPEncryption", "0"));
            }
            nameValuePairs.add(new BasicNameValuePair("key1", wifiPwd));
            // Every branch sends ConfigReboot "No" and posts to the same CGI.
            nameValuePairs.add(new BasicNameValuePair("ConfigReboot", "No"));

            RequestResult = BabyCamUtil.httpPostRequest(REMOTE_WIRELESS_CONFIG_CGI, _ip, _port, _userName, _passWord,
                    nameValuePairs, REMOTE_WIFI_CONFIG_KEY);
        } else if (wifiData.auth.equalsIgnoreCase("open") || wifiData.encryption.equalsIgnoreCase("none")) {
            nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("WirelessDisable", "0"));
            nameValuePairs.add(new BasicNameValuePair("ConnectionMode", strConnMode));
            nameValuePairs.add(new BasicNameValuePair("SSID", wifiData.ssid));
            nameValuePairs.add(new BasicNameValuePair("AuthenticationType", "0"));
            nameValuePairs.add(new BasicNameValuePair("WEPEncryption", "0"));
            nameValuePairs.add(new BasicNameValuePair("WEPKeyFormat", "0"));
            nameValuePairs.add(new BasicNameValuePair("ConfigReboot", "No"));

            RequestResult = BabyCamUtil.httpPostRequest(REMOTE_WIRELESS_CONFIG_CGI, _ip, _port, _userName, _passWord,
                    nameValuePairs, REMOTE_WIFI_CONFIG_KEY);
        } else {
            // authType defaults to "2". For example, auth "shared" sends "1", while an auth such
            // as "wpa2psk" keeps "2".
            String authType = "2";
            if (wifiData.auth.equals("open"))
                authType = "0";
            else if (wifiData.auth.equals("shared"))
                authType = "1";

            nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("WirelessDisable", "0"));
            nameValuePairs.add(new BasicNameValuePair("ConnectionMode", strConnMode));
            nameValuePairs.add(new BasicNameValuePair("SSID", wifiData.ssid));
            nameValuePairs.add(new BasicNameValuePair("AuthenticationType", authType));
            // This branch always sends WEPEncryption "4" and passes the password as PreSharedKey
            // instead of key1.
            nameValuePairs.add(new BasicNameValuePair("WEPEncryption", "4"));
            nameValuePairs.add(new BasicNameValuePair("PreSharedKey", wifiPwd));
            nameValuePairs.add(new BasicNameValuePair("WEPKeyFormat", "0"));
            nameValuePairs.add(new BasicNameValuePair("ConfigReboot", "No"));

            RequestResult = BabyCamUtil.httpPostRequest(REMOTE_WIRELESS_CONFIG_CGI, _ip, _port, _userName, _passWord,
                    nameValuePairs, REMOTE_WIFI_CONFIG_KEY);
        }

        // A null response or the trimmed text "Http Request Failed." means failure. Otherwise
        // success requires the trimmed body to be exactly "0": a body of " 0\n" gives true, and
        // "1" gives false.
        if (RequestResult == null || RequestResult.trim().equals("Http Request Failed."))
            return false;

        return RequestResult.trim().equals("0");
    }

    @Override
    public Bitmap fetchSnapshot() {
        return _controlClient.fetchSnapshot();
    }

    @Override
    public String checkCameraNickName() {
        return _controlClient.checkCameraNickName();
    }

    @Override
    public boolean changeCameraNickName(String newName) {
        return _controlClient.changeCameraNickName(newName);
    }

    @Override
    public ThermometerInfo checkThermalDetectionConfiguration() {
        return _controlClient.checkThermalDetectionConfiguration();
    }

    @Override
    public boolean changeThermalDetectionConfiguration(boolean enable, boolean high, boolean low, int highTemperature,
                                                       int lowTemperature, boolean unit) {
        return _controlClient.changeThermalDetectionConfiguration(enable, high, low, highTemperature, lowTemperature,
                unit);
    }

    @Override
    public int checkDayNightMode() {
        return _controlClient.checkDayNightMode();
    }

    @Override
    public void changeDayNightMode(int value) {
        _controlClient.changeDayNightMode(value);
    }

    @Override
    public boolean checkLedStatus() {
        return _controlClient.check700LLedStatus();
    }

    @Override
    public boolean changeLedStatus(boolean enable) {
        return _controlClient.change700LLedStatus(enable);
    }

    @Override
    public boolean changeSystemLedStatus(boolean enable) {
        return _controlClient.changeSystemLedStatus(enable);
    }

    @Override
    public int checkMotionDetectionStatus() {
        return _controlClient.checkMotionDetectionStatus();
    }

    @Override
    public boolean changeMotionDetectionStatus(boolean enable, int level) {
        return _controlClient.changeMotionDetectionStatus(enable, level);
    }

    @Override
    public boolean changeMotionDetection(boolean enable, String detectionArea, int level) {
        return _controlClient.changeMotionDetection(enable, detectionArea, level);
    }

    @Override
    public int checkEnvironmentalSoundValue() {
        return _controlClient.checkEnvironmentalSoundValue();
    }

    @Override
    public int checkSoundDetectionStatus() {
        return _controlClient.checkSoundDetectionStatus();
    }

    @Override
    public boolean changeSoundDetectionStatus(boolean enable, int sensitivity) {
        return _controlClient.changeSoundDetectionStatus(enable, sensitivity);
    }

    @Override
    public ScreenSize checkVideoSize() {
        return null;
    }

    @Override
    public int checkVideoBrightness() {
        return _controlClient.checkMainVideoBrightness();
    }

    @Override
    public boolean changeVideoBrightness(int value) {
        return _controlClient.changeMainVideoBrightness(value);
    }

    @Override
    public int checkCameraSpeakerStatus() {
        return _controlClient.checkCameraSpeakerStatus();
    }

    @Override
    public String getFirmwareVersion() {
        return _controlClient.getFirmwareVersion();
    }

    @Override
    public String getAgentVersion() {
        return _controlClient.getAgentVersion();
    }

    @Override
    public String getDeviceVersionInfo() {
        return _controlClient.getDeviceVersionInfo();
    }

    @Override
    public String getSystemDateTime() {
        return _controlClient.getSystemDateTime();
    }

    @Override
    public boolean SyncSystemDateTime(String date, String time, String timezone) {
        return _controlClient.changeDateTimeByTimeShift(date, time, timezone);
    }

    @Override
    public String getFolderListOfRecordings(String mediaType, int startIndex, int maxCount) {
        return _controlClient.getFolderListOfRecordings(mediaType, startIndex, maxCount);
    }

    @Override
    public String getFileListOfRecordings(String folderType, String folderStartTime, int startIndex, int maxCount) {
        return _controlClient.getFileListOfRecordings(folderType, folderStartTime, startIndex, maxCount);
    }

    @Override
    public boolean switchWifiAP(boolean enable, String ip, int port, String password) {
        return _controlClient.switchWifiAP(enable, ip, port, password);
    }

    @Override
    public String getConfigInfo() {
        return _controlClient.getConfigInfo();
    }

    @Override
    public boolean checkResolution() {
        return _controlClient.checkResolution();
    }

    @Override
    public boolean changeLiveResolutionTo720P() {
        return _controlClient.changeLiveResolutionTo720P();
    }

    @Override
    public boolean changeLiveResolutionTo360P() {
        return _controlClient.changeLiveResolutionTo360P();
    }

    @Override
    public String playMusicFile(boolean isSDCard, String musicName, int duration) {
        return _controlClient.playMusicFile(isSDCard, musicName, duration);
    }

    @Override
    public void stopPlayMusic() {
        _controlClient.stopPlayMusic();
    }

    @Override
    public void startAudioOut() {
        _audioOutClient.startStream(0);
    }

    @Override
    public void stopAudioOut() {
        _audioOutClient.stopStream();
    }

    /**
     * The client's mediaType is not used; every frame is labelled MJPEG for the channel. Data is
     * dropped while no channel is set.
     */
    @Override
    public void onReceiveVideoData(byte[] rawData, ACS_VideoHeader pktHeader, NIPCA_Client.MediaType mediaType) {
        if (getChannel() != null)
            getChannel().onReceiveVideoData(rawData, pktHeader, VideoDecoder.VideoType.VideoTypeMJPEG);
    }

    @Override
    public void onReceiveAudioData(byte[] rawData, int audioDataLength, ACS_AudioHeader pktHeader,
                                   NIPCA_Client.MediaType mediaType) {
        if (getChannel() != null)
            getChannel().onReceiveAudioData(rawData, audioDataLength, pktHeader, AACDecoder.AudioType.AudioTypePCM);
    }

    @Override
    public void onReceiveFrame(Bitmap snapshotFrame) {
        // Frames and camera status are passed on only when a channel is set.
        if (getChannel() != null)
            getChannel().onReceiveFrame(snapshotFrame);
    }

    @Override
    public void onReceiveCameraStatus(NIPCA_CameraStatus getCameraStatusResult) {
        if (getChannel() != null)
            getChannel().onReceiveCameraStatus(getCameraStatusResult);
    }

    /**
     * Turns client status codes into listener callbacks. A failure to get an ID is reported as too
     * many users, and any status not listed is ignored. Nothing happens while _listener is null.
     */
    @Override
    public void mediaPlayRequestStatus(int channelNum, String startTime, String endTime,
                                       NIPCA_Client.MediaPlayStatus errorCode) {
        switch (errorCode) {
            case Status_Live_Success_And_Start:
                if (_listener != null)
                    _listener.onLiveStartPlay();

                break;
            case Status_Live_Start_Failed_By_Connection_Error:
                if (_listener != null)
                    _listener.onLiveStartPlayFail(DeviceConnectorError.DeviceConnectorError_Connection_Error);
                break;
            case Status_Live_Get_ID_Failed:
                if (_listener != null)
                    _listener.onLiveStartPlayFail(DeviceConnectorError.DeviceConnectorError_Too_Many_Users);
                break;
            case Status_Audio_Out_Success_And_Start:
                if (_listener != null)
                    _listener.onAudioOutStart();
                break;
            case Status_Audio_Out_Failed_By_Connection_Error:
                if (_listener != null)
                    _listener.onAudioOutFail();
                break;
            default:
                break;
        }
    }

    @Override
    public void activateCtrl() {
        if (!_isActivated) {
            _isActivated = true;
            play(PlayMode.Control, 0, null, null, 0, 0);
        }
    }

    @Override
    public void deactivateCtrl() {
        _lastPlayMode = PlayMode.Unknown;

        _controlClient.stopStream();

        _isActivated = false;
    }

    @Override
    protected boolean play(PlayMode playMode, int channelNumber, String startTime, String endTime, int videoProfile,
                           int audioProfile) {
        boolean isPlaySetupSuccess = false;

        if (_isActivated) {
            _lastPlayMode = playMode;

            if (playMode == PlayMode.Live) {
                _videoClient.startStream(videoProfile);
                _audioInClient.startStream(audioProfile);
                _controlClient.startStream(0);
                isPlaySetupSuccess = true;
            } else if (playMode == PlayMode.Playback) {
                // Playback needs no stream setup here
                isPlaySetupSuccess = true;
            } else if (playMode == PlayMode.Control) {
                _controlClient.startStream(0);
                isPlaySetupSuccess = true;
            }
        }
        return isPlaySetupSuccess;
    }

    @Override
    public void deactivate() {
        _lastPlayMode = PlayMode.Unknown;

        _videoClient.stopStream();
        _audioInClient.stopStream();
        _audioOutClient.stopStream();
        _controlClient.stopStream();

        _isActivated = false;
    }

    @Override
    public void activate(int videoProfile, int audioProfile) {
        if (!_isActivated) {
            _isActivated = true;
            play(PlayMode.Live, 0, null, null, videoProfile, audioProfile);
        }
    }

    @Override
    public boolean changeLiveCameraSpeakerVolume(int newVolume) {
        return _controlClient.changeCameraSpeakerStatus(newVolume > 0, newVolume);
    }
}
