/*
 * Drives one camera model over four network clients that share the same host, port and
 * credentials: H.264 video in, AAC audio in, audio out and a control client. Each client reports
 * back to this object, which forwards media, status and bitmap callbacks to the attached channel
 * and turns play-request results into listener events. activate or activateCtrl sets the shared
 * _isActivated flag and then calls play, which starts streams only while that flag is set;
 * deactivate and deactivateCtrl stop streams and clear it. Nearly all settings, query and SD-card
 * calls are passed straight to the control client, while configWifi builds its own form POST to
 * the wireless CGI.
 */
package com.drarano.mydlinkbaby.model;

import android.graphics.Bitmap;

import com.drarano.mydlinkbaby.Utils.BabyCamUtil;
import com.drarano.mydlinkbaby.datatype.ScreenSize;
import com.drarano.mydlinkbaby.datatype.ThermometerInfo;
import com.drarano.mydlinkbaby.datatype.WifiSSIDData;
import com.drarano.mydlinkbaby.source.AAC_AudioInClient;
import com.drarano.mydlinkbaby.source.ACS_AudioHeader;
import com.drarano.mydlinkbaby.source.ACS_VideoHeader;
import com.drarano.mydlinkbaby.source.H264_VideoClient;
import com.drarano.mydlinkbaby.source.NIPCA_AudioOutClient;
import com.drarano.mydlinkbaby.source.NIPCA_CameraStatus;
import com.drarano.mydlinkbaby.source.NIPCA_Client;
import com.drarano.mydlinkbaby.source.NIPCA_ControlClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BabyCam825Connector extends DeviceConnector implements IStreamSourceListener{
	
	/**
	 * Passed as the last argument of each httpPostRequest call in configWifi; configWifi counts
	 * the call as successful only when the trimmed reply is "on".
	 */
	private final static String REMOTE_WIFI_CONFIG_KEY = "enable";
	/**
	 * The template still holds its %s and %d placeholders; it is handed to httpPostRequest
	 * together with _ip and _port rather than being formatted here.
	 */
	private final static String REMOTE_WIRELESS_CONFIG_CGI = "http://%s:%d/config/wireless.cgi";
	
	/**
	 * All four clients are built in the constructor and rebuilt together in setHostInfo; the
	 * methods below call them without null checks, so they depend on that setup having run.
	 */
	private H264_VideoClient _videoClient = null ;
	private AAC_AudioInClient _audioInClient = null;
	private NIPCA_AudioOutClient _audioOutClient = null ;
	private NIPCA_ControlClient _controlClient = null;
	
	public BabyCam825Connector(String ip, int port, String username, String password) {
		super(ip, port, username, password);
		
		// Each client gets the same host info and this object as listener, so every client's
		// callbacks come back through the IStreamSourceListener methods below.
		_videoClient = new H264_VideoClient();
		_videoClient.initWithHostInfo(ip, port, username, password);
		_videoClient.setListenr(this);
		
		_audioInClient = new AAC_AudioInClient();
		_audioInClient.initWithHostInfo(ip, port, username, password);			
		_audioInClient.setListenr(this);
		
		_audioOutClient = new NIPCA_AudioOutClient();
		_audioOutClient.initWithHostInfo(ip, port, username, password);
		_audioOutClient.setListenr(this);
		
		_controlClient = new NIPCA_ControlClient();
		_controlClient.initWithHostInfo(ip, port, username, password);
		_controlClient.setListenr(this);
	}

	@Override
	public void onReceiveVideoData(byte[] frameBuffer, ACS_VideoHeader h,
			NIPCA_Client.MediaType mediaType) {
		// With no channel attached the frame is dropped. The mediaType argument is ignored and the
		// frame is always tagged as H.264.
		if(this.getChannel()!=null)
			this.getChannel().onReceiveVideoData(frameBuffer, h, VideoDecoder.VideoType.VideoTypeH264);
	}

	@Override
	public void onReceiveAudioData(byte[] frameBuffer, int payload_type,
			ACS_AudioHeader h, NIPCA_Client.MediaType mediaType) {
		// Audio is dropped when no channel is attached, and it is always tagged AAC whatever
		// mediaType says; payload_type and the header are passed through unchanged.
		if(this.getChannel()!=null)
			this.getChannel().onReceiveAudioData(frameBuffer, payload_type, h, AACDecoder.AudioType.AudioTypeAAC);
	}

	@Override
	public void onReceiveCameraStatus(NIPCA_CameraStatus status) {
		// Camera status is forwarded only when a channel is attached and is otherwise dropped.
		if(this.getChannel()!=null)
			this.getChannel().onReceiveCameraStatus(status);
	}
	
	@Override
	public void onReceiveFrame(Bitmap bitmap) {
		// Decoded bitmaps follow the same rule and are discarded when there is no channel.
		if(this.getChannel()!=null)
			this.getChannel().onReceiveFrame(bitmap);
	}
		
	@Override
	public void mediaPlayRequestStatus(int channel,
			String time,
			String param,
			NIPCA_Client.MediaPlayStatus status) {		
			// Only five statuses reach the listener: a failure to get a live ID is reported as too
			// many users, a live connection failure as a connection error, and audio-out success
			// or failure as their own events. Every other status, including any playback status,
			// falls to default and is ignored, as are all events when _listener is null.
			switch(status){			
			case Status_Live_Success_And_Start:
				if(_listener!=null) _listener.onLiveStartPlay();
				
				break;
	
			case Status_Live_Get_ID_Failed:
				if(_listener!=null) _listener.onLiveStartPlayFail(DeviceConnectorError.DeviceConnectorError_Too_Many_Users);
				break;	
				
			case Status_Live_Start_Failed_By_Connection_Error:
				if(_listener!=null) _listener.onLiveStartPlayFail(DeviceConnectorError.DeviceConnectorError_Connection_Error);
				break;
							
			case Status_Audio_Out_Success_And_Start:
				if(_listener!=null) _listener.onAudioOutStart();
				break;
			case Status_Audio_Out_Failed_By_Connection_Error:
				if(_listener!=null) _listener.onAudioOutFail();
				break;
			default:
				break;
			}
	}
	
	@Override
	public int getModelID() {
		// Fixed model number that the connector returns for this camera type.
		return 18;
	}
	
	@Override
	public void setHostInfo(String ip, int port, String id, String pwd) {
		// Every client is destroyed and rebuilt with the new host info. The new clients start no
		// stream here, so resetHostInfo clears the activation and the last play mode.
		resetHostInfo(ip, port, id, pwd);
		// The null checks let each old client be destroyed and cleared on its own before the new
		// set is built.
		if(this._videoClient!=null){
			this._videoClient.destroy();
			this._videoClient = null;
		}
		if(this._audioInClient!=null){
			this._audioInClient.destroy();
			this._audioInClient = null;
		}
		if(this._audioOutClient!=null){
			this._audioOutClient.destroy();
			this._audioOutClient = null;
		}
		if(this._controlClient!=null){
			this._controlClient.destroy();
			this._controlClient = null;
		}
		
		_videoClient = new H264_VideoClient();
		_videoClient.initWithHostInfo(ip, port, id, pwd);
		_videoClient.setListenr(this);
		
		_audioInClient = new AAC_AudioInClient();
		_audioInClient.initWithHostInfo(ip, port, id, pwd);	
		_audioInClient.setListenr(this);
		
		_audioOutClient = new NIPCA_AudioOutClient();
		_audioOutClient.initWithHostInfo(ip, port, id, pwd);
		_audioOutClient.setListenr(this);
		
		_controlClient = new NIPCA_ControlClient();
		_controlClient.initWithHostInfo(ip, port, id, pwd);
		_controlClient.setListenr(this);
	}
	
	/**
	 * The capability flags are constants: no single MAC address, pan/tilt or zoom, but high
	 * resolution, SD card, thermometer and focus adjustment are reported as supported.
	 */
	@Override
	public boolean isSingleMacAddress() {
		return false;
	}
	@Override
	public boolean isSupportPT() {
		return false;
	}
	@Override
	public boolean isSupportZoom() {
		return false;
	}
	@Override
	public boolean isSupportHighResolution() {
		return true;
	}
	@Override
	public boolean isSupportSdCard() {
		return true;
	}
	@Override
	public boolean isSupportThermometer(){
		return true;
	}
	@Override
	public boolean isSupportAdjustFocus(){
		return true;
	}
	@Override
	public void activate(int videoProfile, int audioProfile) {
		// Because of the guard, repeat calls do nothing until a deactivate call clears the flag.
		// The flag has to be set before play is called, since play returns false while it is
		// unset.
		if(!_isActivated){
			_isActivated = true;
			play(DeviceConnector.PlayMode.Live, 0, null, null, videoProfile, audioProfile);
		}
	}
	
	@Override
	public void deactivate() {
		// All four clients are stopped here, including audio out, which startAudioOut can start
		// outside play.
		_lastPlayMode = PlayMode.Unknown;
		_videoClient.stopStream();
		_audioInClient.stopStream();
		_audioOutClient.stopStream();
		_controlClient.stopStream();
		_isActivated = false;
	}
	
	@Override
	public void activateCtrl() {
		// Shares _isActivated with activate, so after a control-only activation a later activate
		// call starts no video or audio until the flag is cleared. Profiles are passed as 0
		// because the Control branch of play does not use them.
		if(!_isActivated){
			_isActivated = true;
			play(DeviceConnector.PlayMode.Control, 0, null, null, 0, 0);
		}		
		
	}
	
	@Override
	public void deactivateCtrl() {
		// Only the control client is stopped and the flag is cleared; video and audio clients
		// started by a Live play are left as they are.
		_lastPlayMode = PlayMode.Unknown;
		_controlClient.stopStream();
		_isActivated = false;
		
	}
	
	@Override
	protected boolean play(PlayMode playmode, int channel, String time, String param, int videoProfile, int audioProfile) {
		// Returns true for Live, Playback and Control while activated, and false when not
		// activated or for any other mode. _lastPlayMode is stored for any mode once activated,
		// even one that matches no branch.
		boolean ret = false;
		if(_isActivated){
			_lastPlayMode = playmode;
			
			if(playmode==PlayMode.Live){
				_videoClient.startStream(videoProfile);
				_audioInClient.startStream(audioProfile);
				// A Live play also opens the control stream, so settings calls work during live
				// viewing.
				_controlClient.startStream(0);
				
				ret= true;
			}else if(playmode==PlayMode.Playback){
				// Playback is reported as successful but starts no client.
				ret= true;
			}
			else if(playmode==PlayMode.Control){
				_controlClient.startStream(0);
				ret= true;
			}
		}
			
		return ret;
	}

	@Override
	public WifiSSIDData checkWifiSetting() {
		return _controlClient.checkWifiSetting();
	}
	
	@Override
	public List<WifiSSIDData>  surveyWifiHotSpotData(){
		return _controlClient.surveyWifiHotSpotData();
	}
	
	@Override
	//return whether configuration success
	public boolean configWifi(WifiSSIDData ssidData, String deviceID) {
		List<NameValuePair> nameValuePairs=null;
		
		String mode ;
        // Any mode other than "infrastructure" is sent as ad-hoc; a null mode throws here before
        // any request is made.
        if (ssidData.mode.equals("infrastructure"))
            mode = "managed";
        else
            mode = "ad-hoc";

//		--format WEP key format: ASCII for 5 or 13 characters, otherwise hex.
//		--keylength WEP key length: 64 or 128.
//		--activekey WEP active key, fixed as 1.
//		--key1 WEP key.
		
// 		encrypted mode may be WEP or WPA/WPA2
        String strResponse;
        // WEP is tested first, so its auth value is ignored and always sent as open. For WEP,
        // deviceID is used as the key itself.
        if ( ssidData.encryption.equalsIgnoreCase("wep")) {
            nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("enable", "on"));
            nameValuePairs.add(new BasicNameValuePair("mode", mode));
            nameValuePairs.add(new BasicNameValuePair("essid", ssidData.ssid));
            nameValuePairs.add(new BasicNameValuePair("auth", "open"));
            nameValuePairs.add(new BasicNameValuePair("encryption", "WEP"));
            // The key format and length follow from the length of deviceID: 5 chars gives ASCII
            // 64-bit, 13 gives ASCII 128-bit, 10 gives hex 64-bit, and any other length, such as
            // 26, gives hex 128-bit.
            if (deviceID.length() == 5 || deviceID.length() == 13) {
                nameValuePairs.add(new BasicNameValuePair("format", "ASCII"));
                if (deviceID.length() == 5)
                    nameValuePairs.add(new BasicNameValuePair("keylength", "64"));
                else
                    nameValuePairs.add(new BasicNameValuePair("keylength", "128"));
            } else{
                nameValuePairs.add(new BasicNameValuePair("format", "hex"));
                if (deviceID.length() == 10)
                    nameValuePairs.add(new BasicNameValuePair("keylength", "64"));
                else
                    nameValuePairs.add(new BasicNameValuePair("keylength", "128"));
            }
            nameValuePairs.add(new BasicNameValuePair("activekey", "1"));
            nameValuePairs.add(new BasicNameValuePair("key1", deviceID));
            strResponse = BabyCamUtil.httpPostRequest(REMOTE_WIRELESS_CONFIG_CGI, _ip, _port, _userName, _passWord, nameValuePairs, REMOTE_WIFI_CONFIG_KEY);
        }
        else if(ssidData.auth.equalsIgnoreCase("open") || ssidData.encryption.equalsIgnoreCase("none")){
            nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("enable", "on"));
            nameValuePairs.add(new BasicNameValuePair("mode", mode));
            nameValuePairs.add(new BasicNameValuePair("essid", ssidData.ssid));
            nameValuePairs.add(new BasicNameValuePair("auth", "open"));
            nameValuePairs.add(new BasicNameValuePair("encryption", "none"));
            strResponse = BabyCamUtil.httpPostRequest(REMOTE_WIRELESS_CONFIG_CGI, _ip, _port, _userName, _passWord, nameValuePairs, REMOTE_WIFI_CONFIG_KEY);
        }
        else{
            // For every other security type, auth and encryption are copied as they are and
            // deviceID is sent as the passphrase.
            nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("enable", "on"));
            nameValuePairs.add(new BasicNameValuePair("mode", mode));
            nameValuePairs.add(new BasicNameValuePair("essid", ssidData.ssid));
            nameValuePairs.add(new BasicNameValuePair("auth", ssidData.auth));
            nameValuePairs.add(new BasicNameValuePair("encryption", ssidData.encryption));
            nameValuePairs.add(new BasicNameValuePair("passphrase", deviceID));
            strResponse = BabyCamUtil.httpPostRequest(REMOTE_WIRELESS_CONFIG_CGI, _ip, _port, _userName, _passWord, nameValuePairs, REMOTE_WIFI_CONFIG_KEY);
        }		

        // A null reply or the "Http Request Failed." marker gives false, and so does any reply
        // other than "on"; for example, " on " trims to "on" and gives true.
        if(strResponse!=null && !strResponse.trim().equals("Http Request Failed.")){
            if (strResponse.trim().equals("on"))
                return true;
            else
                return false;
        }else
            return false;
	}
	
	@Override
	public Bitmap fetchSnapshot() {
		return _controlClient.fetchSnapshot();
	}

	@Override
	public String checkCameraNickName() {
		String nickNameStr = _controlClient.checkCameraNickName();
		return nickNameStr;
	}

	@Override
	public boolean changeCameraNickName(String nickName){
		boolean isSuccess = _controlClient.changeCameraNickName(nickName);
		return isSuccess;		
		
	}

	@Override
	public ThermometerInfo checkThermalDetectionConfiguration(){
		ThermometerInfo thermometerInfo = _controlClient.checkThermalDetectionConfiguration();
		return thermometerInfo;		
	}

	@Override
	public boolean changeThermalDetectionConfiguration(boolean enable, boolean high, boolean low, int highThreshold, int lowThreshold, boolean isCelsius){
		return _controlClient.changeThermalDetectionConfiguration(enable, high, low, highThreshold, lowThreshold, isCelsius);
	}

	@Override
	public int checkDayNightMode(){
		return _controlClient.checkDayNightMode();
	}

	@Override
	public void changeDayNightMode(int mode){
		_controlClient.changeDayNightMode(mode);
	}
	
	@Override
	public boolean checkLedStatus() {
		// The onboard LED uses the control client's 825L-specific calls, while the system LED
		// below uses the generic one.
		return _controlClient.check825LLedStatus();
	}
	
	@Override
	public boolean changeLedStatus(boolean enable) {
		return _controlClient.change825LLedStatus(enable);
	}

    @Override
    public boolean changeSystemLedStatus(boolean enable) {
        return _controlClient.changeSystemLedStatus(enable);
    }

    @Override
	public int checkMotionDetectionStatus(){
		return _controlClient.checkMotionDetectionStatus();
	}

	@Override
	public boolean changeMotionDetectionStatus(boolean enableStatus, int sensitivity){
		return _controlClient.changeMotionDetectionStatus(enableStatus, sensitivity);
	}

	@Override
	public boolean changeMotionDetection(boolean enableStatus, String region_code, int sensitivity){
		return _controlClient.changeMotionDetection(enableStatus, region_code, sensitivity);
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
	public boolean changeSoundDetectionStatus(boolean enableStatus, int sensitivity) {
		return _controlClient.changeSoundDetectionStatus(enableStatus, sensitivity);
	}

	@Override
	public ScreenSize checkVideoSize(){
		// No screen size is queried for this model; callers always get null and must handle it.
		return null;
	}

	@Override
	public int checkVideoBrightness(){
		// Brightness is read from and written to the main video stream settings.
		return _controlClient.checkMainVideoBrightness();
	}

	@Override
	public boolean changeVideoBrightness(int position){
		return _controlClient.changeMainVideoBrightness(position);
	}
	
	@Override
	public int checkCameraSpeakerStatus(){
		return _controlClient.checkCameraSpeakerStatus();		
	}

	@Override
	public String getFirmwareVersion(){
		return _controlClient.getFirmwareVersion();
	}

	@Override
	public String getAgentVersion(){
		return _controlClient.getAgentVersion();
	}

	@Override
	public String getDeviceVersionInfo(){
		return _controlClient.getDeviceVersionInfo();
	}

    @Override
    public String getSystemDateTime(){
        return _controlClient.getSystemDateTime();
    }

    @Override
    public boolean SyncSystemDateTime(String str_date_info, String str_time_info, String str_time_zone_info){
        return _controlClient.changeDateTime(str_date_info, str_time_info, str_time_zone_info);
    }

    @Override
    public String getFolderListOfRecordings(String folder_type, int page_no, int page_size){
		return _controlClient.getFolderListOfRecordings(folder_type, page_no, page_size);
	}

	@Override
	public String getFileListOfRecordings(String folder_type, String folder_name, int page_no, int page_size){
		return _controlClient.getFileListOfRecordings(folder_type, folder_name, page_no, page_size);
	}

	@Override
	public boolean switchWifiAP(boolean enable, String ip, int port, String password){
		return _controlClient.switchWifiAP(enable, ip, port, password);
	}

	@Override
	public String getConfigInfo(){
		return _controlClient.getConfigInfo();		
	}

	@Override
	public boolean checkResolution(){
		return _controlClient.checkResolution();
	}

	@Override
	public boolean changeLiveResolutionTo720P(){
		return _controlClient.changeLiveResolutionTo720P();
	}
	@Override
	public boolean changeLiveResolutionTo360P(){
		return _controlClient.changeLiveResolutionTo360P();
	}
	@Override
	public List<String> getMusicListFromSD(){
		return _controlClient.getMusicListFromSD();		
	}
	@Override
	public String playMusicFile(boolean fromSD, String fileName, int duration){
		return _controlClient.playMusicFile(fromSD, fileName, duration);
	}
	@Override
	public void stopPlayMusic(){
		_controlClient.stopPlayMusic();
	}

	@Override
	public void startAudioOut() {
		// Audio out is started directly and is not gated by _isActivated or play; its success or
		// failure arrives later as a status that mediaPlayRequestStatus turns into a listener
		// event.
		_audioOutClient.startStream(0);	
	}
	@Override
	public void stopAudioOut() {
		_audioOutClient.stopStream();
	}

	@Override
	public boolean changeLiveCameraSpeakerVolume(int volume){
		// A positive volume turns the speaker on, and zero or below turns it off while still
		// sending the value: volume 0 becomes (false, 0) and volume 5 becomes (true, 5).
		return _controlClient.changeCameraSpeakerStatus(volume>0, volume);
	}


}
