/*
 * Abstract base for one camera connection. It holds the address, port, credentials, activation
 * flag, last play mode, a status listener and a Channel, and declares the device operations each
 * model implements. Static helpers classify Wi-Fi SSIDs and model names and query camera info
 * without an instance. The concrete power-sound and event-recording methods send CGI requests
 * through BabyCamUtil.httpRequest using the stored host fields, so those fields must be set first.
 * The recording toggles retry up to three times while the reply equals the failure text, then
 * compare the flag parsed back from the reply with the requested value.
 */
package com.drarano.mydlinkbaby.model;

import android.graphics.Bitmap;

import com.drarano.mydlinkbaby.Utils.BabyCamUtil;
import com.drarano.mydlinkbaby.datatype.ScreenSize;
import com.drarano.mydlinkbaby.datatype.ThermometerInfo;
import com.drarano.mydlinkbaby.datatype.WifiSSIDData;

import java.util.List;
import java.util.Locale;

public abstract class DeviceConnector {

    public enum DeviceConnectorError{
        DeviceConnectorError_Too_Many_Users,
        DeviceConnectorError_No_Data,
        DeviceConnectorError_Connection_Error
    }

    public enum PlayerStatus{
        Player_Command_Accepted,
        Player_Command_Not_Supported,
        Player_Not_Activate,
        Player_Unknown_Status
    }

    public enum PlayMode{
        Live,
        Playback,
        Control,
        Unknown
    }

    /**
     * These are the values getDeviceModelID returns, and 0 stands for an unrecognised name. The
     * numbers are not contiguous, so they cannot be used as array indexes.
     */
    public static final int ID_MODEL_700 = 1;
    public static final int ID_MODEL_800 = 2;
    public static final int ID_MODEL_820 = 17;
    public static final int ID_MODEL_825 = 18;
    public static final int ID_MODEL_850 = 3;
    public static final int ID_MODEL_855 = 19;

    /**
     * Example: "DCS-825L-AB12" splits into three tokens, starts with "dcs", and its second token
     * contains "825l", so it is true. "MyBabyCam-1234" has two tokens and is true. Any other token
     * count is false. Because a contains test is used, extra characters around the model code
     * still match.
     */
    public static boolean isBabyCamSSID(String ssid){
        if(ssid == null) return false;

        boolean ret = false;

        String[] support_list = {"820l","825l","700l","800l","850l","855l"};

        String[] tokens = ssid.split("-");
        String key = tokens[0].toLowerCase(Locale.US).trim();
        if(tokens.length == 3){
            if(key.equals("dcs")){
                String type = tokens[1].toLowerCase(Locale.US).trim();
                for (String support_type : support_list) {
                    if (type.contains(support_type)) {
                        ret = true;
                        break;
                    }
                }
            }
        }else if(tokens.length == 2){
            ret = key.equalsIgnoreCase("mybabycam");
        }
        return ret;
    }

    /**
     * Only the first eight characters count, compared without case, so "dcs-850l rev" is true and
     * names shorter than eight characters are false.
     */
    public static boolean isBabyCamModel(String name){
        if(name == null) return false;
        if(name.length() < 8) return false;

        boolean ret = false;
        String key = name.substring(0,8);
        if(key.equalsIgnoreCase("DCS-700L")){
            ret = true;
        }else if(key.equalsIgnoreCase("DCS-800L")){
            ret = true;
        }else if(key.equalsIgnoreCase("DCS-820L")){
            ret = true;
        }else if(key.equalsIgnoreCase("DCS-825L")){
            ret = true;
        }else if(key.equalsIgnoreCase("DCS-850L")){
            ret = true;
        }else if(key.equalsIgnoreCase("DCS-855L")){
            ret = true;
        }
        return ret;
    }

    /**
     * name must be non-null and at least eight characters, or substring throws. It uses the same
     * prefix rule as isBabyCamModel, and an unknown prefix gives 0.
     */
    public static int getDeviceModelID(String name){
        int ret = 0;

        String key = name.substring(0,8);
        if(key.equalsIgnoreCase("DCS-700L")){
            ret = ID_MODEL_700;
        }else if(key.equalsIgnoreCase("DCS-800L")){
            ret = ID_MODEL_800;
        }else if(key.equalsIgnoreCase("DCS-820L")){
            ret = ID_MODEL_820;
        }else if(key.equalsIgnoreCase("DCS-825L")){
            ret = ID_MODEL_825;
        }else if(key.equalsIgnoreCase("DCS-850L")){
            ret = ID_MODEL_850;
        }else if(key.equalsIgnoreCase("DCS-855L")){
            ret = ID_MODEL_855;
        }
        return ret;
    }

    /**
     * Unlike the prefix checks above, this compares the whole name, so only exactly "DCS-820L" or
     * "DCS-825L" (any case) gives false.
     */
    public static boolean isOnlyOneMacAddress(String name){
        boolean ret = true;
        if(name.equalsIgnoreCase("DCS-820L"))
            ret = false;
        else if(name.equalsIgnoreCase("DCS-825L"))
            ret = false;
        return ret;
    }

    /**
     * Activation state and last play mode are left for subclasses to maintain. resetHostInfo puts
     * them back to false and Unknown.
     */
    protected boolean _isActivated = false;
    protected PlayMode _lastPlayMode = PlayMode.Unknown;
    protected String _ip = null;
    protected int _port;
    protected String _userName = "";
    protected String _passWord = "";
    public IConnectorStatusListener _listener = null;
    private static final int num_of_channel = 1;
    /**
     * This is set and read only through setChannel and getChannel.
     */
    private Channel _channel;

    /**
     * Only stores host info. Nothing connects or activates until activate or activateCtrl is
     * called.
     */
    public DeviceConnector(String ip,int port,String username,String password){
        _ip = ip;
        _port = port;
        _userName = username;
        _passWord = password;

    }

    /**
     * Takes the host info of clients that are about to be rebuilt. The new clients start no
     * stream, so the activation and the last play mode are cleared.
     */
    protected void resetHostInfo(String ip, int port, String username, String password) {
        _ip = ip;
        _port = port;
        _userName = username;
        _passWord = password;
        _isActivated = false;
        _lastPlayMode = PlayMode.Unknown;
    }

    public abstract void activate(int videoProfile,int audioProfile);
    public abstract void activateCtrl();
    public abstract void deactivate();
    public abstract void deactivateCtrl();

    protected abstract boolean play(PlayMode mode,int type,String url,String fileName,int position,int speed);


    //Setting
    public abstract void setHostInfo(String ip,int port,String username,String password);
    public abstract int getModelID();
    public abstract String getSystemDateTime();
    public abstract String getConfigInfo();
    public abstract String getAgentVersion();
    public abstract String getDeviceVersionInfo();
    public abstract String getFirmwareVersion();
    public abstract boolean isSingleMacAddress();
    public abstract boolean changeSystemLedStatus(boolean enable);
    public abstract boolean SyncSystemDateTime(String date, String time, String timezone);
    public abstract WifiSSIDData checkWifiSetting();
    public abstract List<WifiSSIDData> surveyWifiHotSpotData();
    public abstract boolean switchWifiAP(boolean enable, String ip, int port, String password);
    public abstract boolean configWifi(WifiSSIDData data, String pwd);
    public abstract String checkCameraNickName();
    public abstract boolean changeCameraNickName(String nick);
    public abstract boolean isSupportThermometer();
    public abstract boolean isSupportSdCard();
    public abstract ThermometerInfo checkThermalDetectionConfiguration();
    public abstract boolean changeThermalDetectionConfiguration(boolean enable,
                                                                boolean hotEnable,
                                                                boolean coldEnable,
                                                                int hotTemp,
                                                                int coldTemp,
                                                                boolean c_or_f);

    // Audio setting
    public abstract int checkEnvironmentalSoundValue();
    public abstract int checkSoundDetectionStatus();
    public abstract boolean changeSoundDetectionStatus(boolean enable,int level);
    public abstract boolean changeLiveCameraSpeakerVolume(int volume);
    public abstract int checkCameraSpeakerStatus();

    // Motion detection
    public abstract int checkMotionDetectionStatus();
    public abstract boolean changeMotionDetectionStatus(boolean enable, int level);

    //LED Switch
    public abstract boolean checkLedStatus();
    public abstract boolean changeLedStatus(boolean enable);

    // Live
    public abstract boolean isSupportHighResolution();
    public abstract void changeDayNightMode(int mode);
    public abstract int checkDayNightMode();
    public abstract boolean checkResolution();
    public abstract boolean changeLiveResolutionTo360P();
    public abstract boolean changeLiveResolutionTo720P();
    public abstract boolean changeVideoBrightness(int level);
    public abstract int checkVideoBrightness();
    public abstract ScreenSize checkVideoSize();

    // Playback
    public abstract String getFolderListOfRecordings(String type, int page, int pageSize);
    public abstract String getFileListOfRecordings(String type,String folder,int page,int pageSize);
    public abstract boolean changeMotionDetection(boolean enable, String mask, int sensitivity);

    public abstract boolean isSupportZoom();
    public abstract boolean isSupportPT();
    public abstract boolean isSupportAdjustFocus();

    public abstract void startAudioOut();
    public abstract void stopAudioOut();

    /**
     * Pan, tilt and zoom default to no-ops, so models without those features can ignore them.
     * Subclasses override the ones they support.
     */
    public void ptz_Up() {}
    public void ptz_Down() {}
    public void ptz_Left() {}
    public void ptz_Right() {}
    public void ptz_UpLeft() {}
    public void ptz_UpRight() {}
    public void ptz_DownLeft() {}
    public void ptz_DownRight() {}
    public void ptz_Home() {}
    public void ptz_ZoomIn() {}
    public void ptz_ZoomOut() {}
    public void auto_pan() {}
    public void stop_pan() {}

    public void setConnectorListener(IConnectorStatusListener listener) {
        this._listener = listener;
    }

    /**
     * These setters replace a single field and, unlike resetHostInfo, leave activation and play
     * mode as they are.
     */
    public void setIp(String ip) {
        this._ip = ip;
    }

    public void setPort(int port) {
        this._port = port;
    }

    public void setDevicePassword(String devicePassword){
        this._passWord = devicePassword;
    }

    public void setChannel(Channel channel){
        this._channel = channel;
    }

    public Channel getChannel(){
        return this._channel;
    }

    /**
     * Queries info.cgi with empty credentials and passes "macaddr" as the key to read from the
     * reply.
     */
    public static String fetchMACAddress(String ip, int port){
        String strUrl = "/common/info.cgi";
        String keyName = "macaddr";
        String strResponse = BabyCamUtil.httpRequest(ip, port, "", "", strUrl, keyName, null);
        if (strResponse == "Http Request Failed."){
            return null;
        }

        return strResponse;
    }

    /**
     * Returns the whole info.cgi reply, queried with the given credentials, or null when the reply
     * is null or contains the failure text.
     */
    public static String getCameraInfo(String ip, int port,String id,String pwd){
        String strUrl = String.format(Locale.US,"/common/info.cgi");


        String strResponse = BabyCamUtil.httpRequest(ip, port, id, pwd, strUrl, null, null);
        if (strResponse == null || strResponse.contains("Http Request Failed.")){
            return null;
        }

        return strResponse;
    }

    //Controller
    public void gotoPresetPoint(int pointNumber) {

    }

    public void setPresetPoint(int pointNumber) {

    }

    /**
     * Defaults to null for models without presets, so callers must check for null before indexing.
     */
    public boolean[] surveyPresetPoint() {
        return null;
    }

    //for power indicator
    public boolean setPowerSound(boolean enable){
        // Example: enable=true sends "?enable=yes" and succeeds only if the camera then reports
        // "yes".
        String strUrl = String.format(Locale.US,"/users/bootup_music.cgi?enable=%s", enable ? "yes" : "no");
        String strResponse = BabyCamUtil.httpRequest(this._ip, this._port, this._userName, this._passWord, strUrl, "enable", null);
        if (enable) {
            return strResponse.equalsIgnoreCase("yes");
        }
        else{
            return strResponse.equalsIgnoreCase("no");
        }
    }

    public boolean isPowerSoundOn(){
        String strUrl = String.format(Locale.US, "/users/bootup_music.cgi");

        String strResponse = "";
        // Makes up to three attempts, repeating only while the reply is the failure text.
        int retry = 3;

        do{
            strResponse = BabyCamUtil.httpRequest(this._ip, this._port, this._userName, this._passWord, strUrl, "enable", null);
            retry--;
        }while (strResponse.equalsIgnoreCase("Http Request Failed.") && retry > 0);


        // Any reply other than "yes", including a final failure, reads as off.
        return strResponse.equalsIgnoreCase("yes");
    }


    // for single refresh
    public abstract Bitmap fetchSnapshot();

    /**
     * Makes up to three attempts while the request fails. The flag order
     * follows the recorder reply: motion, sound, hot, cold.
     */
    public boolean[] checkRecordingState(){
        String strUrl = String.format(Locale.US,"/cgi/admin/recorder.cgi");

        String xmlString = "";
        int retry_limit = 3;
        do {
            xmlString = BabyCamUtil.httpRequest(this._ip, this._port, this._userName, this._passWord, strUrl, null, null);
            --retry_limit;
        }while (xmlString.equalsIgnoreCase(StreamSource.HTTP_REQUEST_FAIL) && retry_limit > 0);


        return BabyCamUtil.parseEventRecordingFromXML(xmlString);
    }

    public boolean enableMotionRecording(boolean enable){
        // The query sets only the motion flag, as 1 or 0. The reply carries all four recording
        // flags.
        String strUrl = String.format(Locale.US,"/cgi/admin/recorder.cgi?byMotion=%d", enable?1:0);



        String xmlString = "";
        int retry_limit = 3;
        do {
            xmlString = BabyCamUtil.httpRequest(this._ip, this._port, this._userName, this._passWord, strUrl, null, null);
            --retry_limit;
        }while (xmlString.equalsIgnoreCase(StreamSource.HTTP_REQUEST_FAIL) && retry_limit > 0);


        // trigger camera recording, get the responding XML string, and parse the result
        // four values we need to check: byMotion, bySound, byHotT, byColdT
        boolean[] state = BabyCamUtil.parseEventRecordingFromXML(xmlString);

        // Index 0 is the motion flag, so the result is true only when the camera now reports the
        // requested state.
        return (state[0] == enable);
    }

    public boolean enableSoundRecording(boolean enable){
        String strUrl = String.format(Locale.US,"/cgi/admin/recorder.cgi?bySound=%d", enable?1:0);


        String xmlString = "";
        int retry_limit = 3;
        do {
            xmlString = BabyCamUtil.httpRequest(this._ip, this._port, this._userName, this._passWord, strUrl, null, null);
            --retry_limit;
        }while (xmlString.equalsIgnoreCase(StreamSource.HTTP_REQUEST_FAIL) && retry_limit > 0);


        // trigger camera recording, get the responding XML string, and parse the result
        // four values we need to check: byMotion, bySound, byHotT, byColdT
        boolean[] state = BabyCamUtil.parseEventRecordingFromXML(xmlString);
        // Index 1 is the sound flag.
        return (state[1] == enable);
    }

    public boolean enableThermalRecording(boolean hot,boolean cold){
        // Both thermal flags go out in one request, so neither can be changed alone.
        String strUrl = String.format(Locale.US,"/cgi/admin/recorder.cgi?byHotT=%d&byColdT=%d", hot?1:0,cold?1:0);


        String xmlString = "";
        int retry_limit = 3;
        do {
            xmlString = BabyCamUtil.httpRequest(this._ip, this._port, this._userName, this._passWord, strUrl, null, null);
            --retry_limit;
        }while (xmlString.equalsIgnoreCase(StreamSource.HTTP_REQUEST_FAIL) && retry_limit > 0);


        // trigger camera recording, get the responding XML string, and parse the result
        // four values we need to check: byMotion, bySound, byHotT, byColdT
        boolean[] state = BabyCamUtil.parseEventRecordingFromXML(xmlString);
        // Indexes 2 and 3 are hot and cold, and the result is true only if both match the request.
        return (state[2] == hot && state[3] == cold);
    }

    /**
     * Defaults to null, and models that can play music from an SD card override it.
     */
    public List<String> getMusicListFromSD(){
        return null;
    }

    public abstract String playMusicFile(boolean isSD,String fileName,int duration);

    public abstract void stopPlayMusic();
}
