/*
 * Drives one camera model by pairing four stream clients (MJPEG video, PCM audio in, audio out and
 * control), all built from the same host, port and credentials and all reporting back to this
 * object as their listener. Apart from the constant capability answers and checkVideoSize, the
 * query and change methods delegate to the control client, while configWifi posts its own form to
 * the camera's wireless CGI. Streaming is gated by _isActivated: activate or activateCtrl sets it
 * and then calls play, and deactivate or deactivateCtrl clears it. Media and status callbacks are
 * forwarded to getChannel() and _listener.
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

public class BabyCam700Connector extends DeviceConnector implements IStreamSourceListener {
	private static final String REMOTE_WIFI_CONFIG_KEY = "wirelessdisable";
	/**
	 * URL template whose %s and %d slots take the camera host and port; configWifi passes it with
	 * REMOTE_WIFI_CONFIG_KEY to the POST helper.
	 */
	private static final String REMOTE_WIRELESS_CONFIG_CGI = "http://%s:%d/wireless.cgi";
	/**
	 * Guards play, which refuses to start anything until activate or activateCtrl sets this; both
	 * deactivate methods clear it.
	 */
	private boolean _isActivated = false;
	/**
	 * Last mode passed to play; Unknown after either deactivate method.
	 */
	private PlayMode _lastPlayMode = PlayMode.Unknown;
	private MJPG_VideoClient _videoClient = null;
	private PCM_AudioInClient _audioInClient = null;
	private BabyCam_700_800_AudioOutClient _audioOutClient = null;
	private BabyCam_700_800_ControlClient _controlClient = null;
	
	
	/**
	 * Builds the four clients with the same host details and registers this object as each one's
	 * listener, so their data and status callbacks arrive in the IStreamSourceListener methods
	 * below.
	 */
	public BabyCam700Connector(String ip, int port, String userName, String passWord) {
		super(ip, port, userName, passWord);
		_videoClient =new MJPG_VideoClient();
		_videoClient.initWithHostInfo(ip, port, userName, passWord);
		_videoClient.setListenr(this);
		
		_audioInClient = new PCM_AudioInClient();
		_audioInClient.initWithHostInfo(ip, port, userName, passWord);
		_audioInClient.setListenr(this);
		
		_audioOutClient = new BabyCam_700_800_AudioOutClient();
		_audioOutClient.initWithHostInfo(ip, port, userName, passWord);
		_audioOutClient.setListenr(this);
		
		_controlClient = new BabyCam_700_800_ControlClient();
		_controlClient.initWithHostInfo(ip, port, userName, passWord);
		_controlClient.setListenr(this);
	}

	/**
	 * Each old client is destroyed and its field cleared before a new one is built for the new
	 * host, so no client for the previous host stays referenced; the null checks let this run even
	 * if a field is already null. The activation flag is left as it was and the new clients are
	 * not started here.
	 */
	@Override
	public void setHostInfo(String ip, int port, String userName, String passWord) {
		resetHostInfo(ip, port, userName, passWord);
		if(_videoClient != null) {
			_videoClient.destroy();
			_videoClient = null;
		}
		
		if(_audioInClient != null) {
			_audioInClient.destroy();
			_audioInClient = null;
		}
		
		if(_audioOutClient != null) {
			_audioOutClient.destroy();
			_audioOutClient = null;
		}
		
		if(_controlClient != null) {
			_controlClient.destroy();
			_controlClient = null;
		}
		
		_videoClient =new MJPG_VideoClient();
		_videoClient.initWithHostInfo(ip, port, userName, passWord);
		_videoClient.setListenr(this);
		
		_audioInClient = new PCM_AudioInClient();
		_audioInClient.initWithHostInfo(ip, port, userName, passWord);
		_audioInClient.setListenr(this);
		
		_audioOutClient = new BabyCam_700_800_AudioOutClient();
		_audioOutClient.initWithHostInfo(ip, port, userName, passWord);
		_audioOutClient.setListenr(this);
		
		_controlClient = new BabyCam_700_800_ControlClient();
		_controlClient.initWithHostInfo(ip, port, userName, passWord);
		_controlClient.setListenr(this);
	}
	
	
	@Override
	public int getModelID() {
		return 1;
	}
	
	
	/**
	 * The capability answers from here to isSupportAdjustFocus are constants for this model, so
	 * they never contact the camera.
	 */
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

	/**
	 * Builds a form for the wireless CGI in one of three shapes: WEP when encryption is "wep", an
	 * open form when auth is "open" or encryption is "none", and a pre-shared-key form otherwise.
	 * mode and encryption are always dereferenced and auth is whenever encryption is not WEP, so
	 * they must be non-null, and wifiPwd must be non-null for WEP.
	 */
	@Override
	public boolean configWifi(WifiSSIDData wifiData, String wifiPwd) {
		// Any mode other than exactly "infrastructure", including a different letter case, sends
		// ConnectionMode "1".
		String connMode = wifiData.mode.equals("infrastructure")  ? "0": "1"; 
		String strResponse = null;
		// Encryption is tested first, so a WEP network gets the WEP form even when its auth is
		// "open".
		if(wifiData.encryption.equalsIgnoreCase("wep")) {
			List<NameValuePair> nameValuePairs =new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("WirelessDisable", "0"));
			nameValuePairs.add(new BasicNameValuePair("ConnectionMode", connMode));
			nameValuePairs.add(new BasicNameValuePair("SSID", wifiData.ssid));
			nameValuePairs.add(new BasicNameValuePair("AuthenticationType", "0"));
			
			// Key length picks the fields: 5 or 13 characters send WEPKeyFormat "0", 10 or 26 send
			// "1", and the shorter of each pair sends WEPEncryption "2", the longer "3". For
			// example "abcde" gives format "0" and encryption "2"; any other length sends only
			// WEPEncryption "0" and no WEPKeyFormat.
			if(wifiPwd.length() == 5 || wifiPwd.length() == 13) {
				nameValuePairs.add(new BasicNameValuePair("WEPKeyFormat", "0"));
			
				if(wifiPwd.length() == 5) {
					nameValuePairs.add(new BasicNameValuePair("WEPEncryption", "2"));
				}else{
					nameValuePairs.add(new BasicNameValuePair("WEPEncryption", "3"));
				}
			}else if(wifiPwd.length() == 10 || wifiPwd.length() == 26) {
				nameValuePairs.add(new BasicNameValuePair("WEPKeyFormat", "1"));
				
				if(wifiPwd.length() == 10) {
					nameValuePairs.add(new BasicNameValuePair("WEPEncryption", "2"));
				}else{
					nameValuePairs.add(new BasicNameValuePair("WEPEncryption", "3"));
				}
			}else{
				nameValuePairs.add(new BasicNameValuePair("WEPEncryption", "0"));
			}
			
			
			// The key is sent as key1 whatever its length.
			nameValuePairs.add(new BasicNameValuePair("key1", wifiPwd));
			nameValuePairs.add(new BasicNameValuePair("ConfigReboot", "No"));
			 
			strResponse = BabyCamUtil.httpPostRequest(REMOTE_WIRELESS_CONFIG_CGI, 
						_ip, _port,  _userName, _passWord,
						nameValuePairs, REMOTE_WIFI_CONFIG_KEY);
		}else if(wifiData.auth.equalsIgnoreCase("open")  || wifiData.encryption.equalsIgnoreCase("none")){
			List<NameValuePair> nameValuePairs =new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("WirelessDisable", "0"));
			nameValuePairs.add(new BasicNameValuePair("ConnectionMode", connMode));
			nameValuePairs.add(new BasicNameValuePair("SSID", wifiData.ssid));
			nameValuePairs.add(new BasicNameValuePair("AuthenticationType", "0"));
			nameValuePairs.add(new BasicNameValuePair("WEPEncryption", "0"));
			nameValuePairs.add(new BasicNameValuePair("WEPKeyFormat", "0"));
			nameValuePairs.add(new BasicNameValuePair("ConfigReboot", "No"));
			 
			strResponse = BabyCamUtil.httpPostRequest(REMOTE_WIRELESS_CONFIG_CGI, 
						_ip, _port,  _userName, _passWord,
						nameValuePairs, REMOTE_WIFI_CONFIG_KEY);
		}else{
			// Any auth equal to "open" in any letter case was already taken by the branch above,
			// so here "shared" gives "1" and any other auth value keeps "2".
			String authType = "2";
			if(wifiData.auth.equals("open")) {
				authType = "0";
			}else if(wifiData.auth.equals("shared")) {
				authType = "1";
			}
		
			List<NameValuePair> nameValuePairs =new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("WirelessDisable", "0"));
			nameValuePairs.add(new BasicNameValuePair("ConnectionMode", connMode));
			nameValuePairs.add(new BasicNameValuePair("SSID", wifiData.ssid));
			nameValuePairs.add(new BasicNameValuePair("AuthenticationType", authType));
			// This form always sends WEPEncryption "4" and carries the password as PreSharedKey
			// rather than key1.
			nameValuePairs.add(new BasicNameValuePair("WEPEncryption", "4"));
			nameValuePairs.add(new BasicNameValuePair("PreSharedKey", wifiPwd));
			nameValuePairs.add(new BasicNameValuePair("WEPKeyFormat", "0"));
			nameValuePairs.add(new BasicNameValuePair("ConfigReboot", "No"));
			 
			strResponse = BabyCamUtil.httpPostRequest(REMOTE_WIRELESS_CONFIG_CGI, 
						_ip, _port,  _userName, _passWord,
						nameValuePairs, REMOTE_WIFI_CONFIG_KEY);
		}
		
		// A null reply or the "Http Request Failed." text counts as failure; otherwise only a body
		// that trims to "0" counts as success and any other reply returns false.
		if (strResponse == null || strResponse.trim().equals("Http Request Failed.")) {
			return false;
		}
		
		return strResponse.trim().equals("0");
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
	public boolean changeCameraNickName(String cameraNickName) {
		return _controlClient.changeCameraNickName(cameraNickName);
	}

	@Override
	public ThermometerInfo checkThermalDetectionConfiguration() {
		return _controlClient.checkThermalDetectionConfiguration();
	}

	@Override
	public boolean changeThermalDetectionConfiguration(boolean enable, boolean high, boolean low, int highThreshold, int lowThreshold, boolean isCelsius) {
		return _controlClient.changeThermalDetectionConfiguration(enable, high, 
				low, highThreshold, lowThreshold, isCelsius);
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
	public boolean changeLedStatus(boolean enabled) {
		return _controlClient.change700LLedStatus(enabled);
	}
	
	@Override
	public boolean changeSystemLedStatus(boolean enabled) {
		return _controlClient.changeSystemLedStatus(enabled);
	}

	@Override
	public int checkMotionDetectionStatus() {
		return _controlClient.checkMotionDetectionStatus();
	}

	@Override
	public boolean changeMotionDetectionStatus(boolean enabled, int sensitivity) {
		return _controlClient.changeMotionDetectionStatus(enabled, sensitivity);
	}
	
	@Override
	public boolean changeMotionDetection(boolean enabled, String zone, int sensitivity) {
		return _controlClient.changeMotionDetection(enabled, zone, sensitivity);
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
	public boolean changeSoundDetectionStatus(boolean enabled, int sensitivity) {
		return _controlClient.changeSoundDetectionStatus(enabled, sensitivity);
	}
	
	/**
	 * Returns null for this model, so callers must handle a missing screen size.
	 */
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

	/**
	 * A positive value turns the speaker on at that volume and zero or below turns it off, so 0
	 * sends (false, 0) and 50 sends (true, 50).
	 */
	@Override
	public boolean changeLiveCameraSpeakerVolume(int value) {
		return _controlClient.changeCameraSpeakerStatus(value > 0, value);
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
	public boolean SyncSystemDateTime(String localDate, String localTime, String tz) {
		return _controlClient.changeDateTimeByTimeShift(localDate, localTime, tz);
	}

	@Override
	public String getFolderListOfRecordings(String type, int pageNumber, int pageSize) {
		return _controlClient.getFolderListOfRecordings(type, pageNumber, pageSize);
	}

	@Override
	public String getFileListOfRecordings(String type, String folder, int pageNumber,
			int pageSize) {
		return _controlClient.getFileListOfRecordings(type, folder,pageNumber, pageSize);
	}

	@Override
	public boolean switchWifiAP(boolean enable, String ip, int port, String password) {
		return _controlClient.switchWifiAP(enable, ip, port, password);
	}

	/**
	 * Returns false when not activated and for any mode other than Live, Playback and Control,
	 * PlayMode.Unknown included. Live starts video with videoMode, audio in with audioMode and the
	 * control client with 0; Control starts only the control client; Playback starts nothing yet
	 * still returns true. Audio out is never started here, only by startAudioOut.
	 */
	@Override
	protected boolean play(PlayMode playMode, int deviceID, String startTime, String endTime,
			int videoMode, int audioMode) {
		if(!_isActivated)
			return false;
		
		// Recorded before the mode is checked, so an unsupported mode is still stored even though
		// play then returns false.
		_lastPlayMode = playMode;

		if (playMode == PlayMode.Live) {
			_videoClient.startStream(videoMode);
			_audioInClient.startStream(audioMode);
			_controlClient.startStream(0);
		} else if (playMode == PlayMode.Playback) {
			// nothing to start for playback on this model
		}else if (playMode == PlayMode.Control) {
			_controlClient.startStream(0);
		}else{
			return false;
		}

		return true;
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
	public String playMusicFile(boolean fromSD, String strFileName, int nPlayTime) {
		return _controlClient.playMusicFile(fromSD, strFileName, nPlayTime);
	}

	@Override
	public void stopPlayMusic() {
		_controlClient.stopPlayMusic();
	}

	/**
	 * Stops all four clients, audio out included, and clears the flag so a later activate or
	 * activateCtrl can start again.
	 */
	@Override
	public void deactivate() {
		_lastPlayMode = PlayMode.Unknown;
		_videoClient.stopStream();
		_audioInClient.stopStream();
		_audioOutClient.stopStream();
		_controlClient.stopStream();
		_isActivated = false;
	}
	
	/**
	 * The flag is set before play because play refuses to run while it is false. If already
	 * activated, for Live or Control, this does nothing, so going from Live to control-only needs
	 * a deactivate first.
	 */
	@Override
	public void activateCtrl() {
		if(!_isActivated) {
			_isActivated = true;
			play(PlayMode.Control, 0, null, null, 0 , 0);
		}
	}
	
	/**
	 * Stops only the control client but clears the flag, so video and audio clients started for
	 * Live are left as they are while activate and activateCtrl become able to run play again.
	 */
	@Override
	public void deactivateCtrl() {
		_lastPlayMode = PlayMode.Unknown;
		_controlClient.stopStream();
		_isActivated = false;
	}

	/**
	 * Has no effect when already activated, including after activateCtrl, and the boolean returned
	 * by play is not checked.
	 */
	@Override
	public void activate(int videoMode, int audioMode) {
		if(!_isActivated) {
			_isActivated = true;
			play(PlayMode.Live, 0, null, null, videoMode , audioMode);
		}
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
	 * Frames are forwarded tagged as MJPEG whatever mediaType says, and dropped when getChannel()
	 * returns null.
	 */
	@Override
	public void onReceiveVideoData(byte[] videoData, ACS_VideoHeader header, NIPCA_Client.MediaType mediaType) {
		if(getChannel() != null) { 
			getChannel().onReceiveVideoData(videoData, header, VideoDecoder.VideoType.VideoTypeMJPEG);
		}
	}

	/**
	 * Audio is likewise tagged as PCM regardless of mediaType, with audioLen passed through
	 * unchanged, and dropped when there is no channel.
	 */
	@Override
	public void onReceiveAudioData(byte[] audioData, int audioLen, ACS_AudioHeader audioHeader,	NIPCA_Client.MediaType mediaType) {
		if(getChannel() != null) { 
			getChannel().onReceiveAudioData(audioData, audioLen, audioHeader, AACDecoder.AudioType.AudioTypePCM);
		}
	}

	@Override
	public void onReceiveCameraStatus(NIPCA_CameraStatus cameraStatus) {
		if(getChannel() != null) {
			getChannel().onReceiveCameraStatus(cameraStatus);
		}
	}

	@Override
	public void onReceiveFrame(Bitmap b) {
		if(getChannel() != null) {
			getChannel().onReceiveFrame(b);
		}
	}

	/**
	 * Maps client status reports to listener callbacks: a live start, an audio-out start and an
	 * audio-out failure each get their own callback, a live connection error reports
	 * DeviceConnectorError_Connection_Error, and a failed ID request reports
	 * DeviceConnectorError_Too_Many_Users; every other status is ignored, as is any status while
	 * _listener is null.
	 */
	@Override
	public void mediaPlayRequestStatus(int devID, String startTime, String endTime, NIPCA_Client.MediaPlayStatus playStatus) {
		switch(playStatus) {
		case Status_Live_Success_And_Start: {
			if(_listener != null) {
				_listener.onLiveStartPlay();
			}
			break;
		}
		
		case Status_Audio_Out_Success_And_Start: {
			if(_listener != null) {
				_listener.onAudioOutStart();
			}
			break;
		}
		case Status_Audio_Out_Failed_By_Connection_Error: {
			if(_listener != null) {
				_listener.onAudioOutFail();
			}
			break;
		}
		
		case Status_Live_Start_Failed_By_Connection_Error: {
			if(_listener != null) {
				_listener.onLiveStartPlayFail(DeviceConnectorError.DeviceConnectorError_Connection_Error);
			}
			break;
		}
	
		case Status_Live_Get_ID_Failed: {
			if(_listener != null) {
				_listener.onLiveStartPlayFail(DeviceConnectorError.DeviceConnectorError_Too_Many_Users);
			}
			break;
		}
			
		default:
			break;
		}
	}

	
}
