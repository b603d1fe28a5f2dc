/*
 * Connects the app to one camera model through four stream clients: H.264 video, AAC audio in,
 * audio out and control. All four are built with the same host credentials and report back to this
 * object as their listener. Incoming video, audio, camera status and decoded frames are forwarded
 * to the current channel, and play-request status codes become listener callbacks. activate and
 * activateCtrl start streams through play once, until a deactivate call clears the flag;
 * setHostInfo tears down and rebuilds all four clients. Most queries and settings go straight to
 * the control client, but Wi-Fi configuration is posted as a form to the camera's wireless CGI.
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

public class BabyCam820Connector extends DeviceConnector implements IStreamSourceListener 
{
	/**
	 * Passed as the last argument to the POST helper in every configWifi branch; configWifi counts
	 * the request successful only when the returned text trims to "on".
	 */
	private static final String REMOTE_WIFI_CONFIG_KEY = "enable";
	
	/**
	 * Template that takes the host as %s and the port as %d; configWifi always passes it together
	 * with _ip and _port.
	 */
	private final static String REMOTE_WIRELESS_CONFIG_CGI = "http://%s:%d/config/wireless.cgi";
	
	private H264_VideoClient _videoClient = null;
	private AAC_AudioInClient _audioInClient = null;
	private NIPCA_AudioOutClient _audioOutClient = null;
	private NIPCA_ControlClient _controlClient = null;
	
	/**
	 * Each client gets the same host and credentials and registers this object as its listener, so
	 * callbacks from any of them reach the forwarding methods below. No stream is started here;
	 * that waits for activate, activateCtrl or startAudioOut.
	 */
	public BabyCam820Connector(String ip, int port, String username, String password) 
	{
		super(ip, port, username, password);
		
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

	//////////////////////////////////////////////////////
	// override function of interface IStreamSourceListener
	
	@Override
	public void onReceiveVideoData(byte[] data, ACS_VideoHeader header, NIPCA_Client.MediaType mediaType) 
	{
		// Callbacks that arrive while no channel is attached are dropped.
		if(getChannel() != null) 
		{
			// The incoming mediaType is ignored; every frame from this model is tagged as H.264
			// for the decoder.
			getChannel().onReceiveVideoData(data, header, VideoDecoder.VideoType.VideoTypeH264);
		}
	}
	@Override
	public void onReceiveAudioData(byte[] data, int length, ACS_AudioHeader header, NIPCA_Client.MediaType mediaType) 
	{
		if(getChannel() != null) 
		{
			// As with video, the incoming mediaType is ignored and every packet is tagged as AAC.
			getChannel().onReceiveAudioData(data, length, header, AACDecoder.AudioType.AudioTypeAAC);
		}
	}
	
	@Override
	public void onReceiveCameraStatus(NIPCA_CameraStatus camStatus) 
	{
		if(getChannel() != null)
			getChannel().onReceiveCameraStatus(camStatus);
	}
	
	@Override
	public void onReceiveFrame(Bitmap bmp) 
	{
		if(getChannel() != null)
			getChannel().onReceiveFrame(bmp);
	}
	@Override
	public void mediaPlayRequestStatus(int channel, String recordName, String recordType, NIPCA_Client.MediaPlayStatus error_code)
	{
		// Only five statuses produce a callback; all others hit the default branch and are
		// ignored. A failure to obtain a live ID is reported to the listener as too many users,
		// not as a connection error.
		switch(error_code)
		{
		case Status_Live_Success_And_Start:
			if(_listener != null)
				_listener.onLiveStartPlay();
			break;
		case Status_Live_Start_Failed_By_Connection_Error:
			if(_listener != null)
				_listener.onLiveStartPlayFail(DeviceConnectorError.DeviceConnectorError_Connection_Error);
			break;
		case Status_Live_Get_ID_Failed:
			if(_listener != null)
				_listener.onLiveStartPlayFail(DeviceConnectorError.DeviceConnectorError_Too_Many_Users);
			break;
			
		case Status_Audio_Out_Success_And_Start:
			if(_listener != null)
				_listener.onAudioOutStart();
			break;
			
		case Status_Audio_Out_Failed_By_Connection_Error:
			if(_listener != null)
				_listener.onAudioOutFail();
			break;
			default:
				break;
		}
	}
	
	//////////////////////////////////////////////////////	
	@Override
	public void setHostInfo(String ip, int port, String username, String password)
	{
		// The old clients are destroyed rather than re-initialized, so four fresh clients end up
		// bound to the new host. _isActivated is left as it was, so this method does not start any
		// stream on the new clients.
		resetHostInfo(ip, port, username, password);
		// stop connectors first
		if(_videoClient != null)
		{
			_videoClient.destroy();
			_videoClient = null;
		}
		
		if(_audioInClient != null)
		{
			_audioInClient.destroy();
			_audioInClient = null;
		}
		
		if(_audioOutClient != null)
		{
			_audioOutClient.destroy();
			_audioOutClient = null;
		}
		
		if(_controlClient != null)
		{
			_controlClient.destroy();
			_controlClient = null;
		}
		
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
	public void activate(int videoProfile, int audioProfile) 
	{
		// The flag is set before play because play does nothing and returns false while
		// _isActivated is false. A repeated activate call is a no-op until a deactivate call
		// clears the flag.
		if(!_isActivated) 
		{
			_isActivated = true;
			play(PlayMode.Live, 0, null, null, videoProfile, audioProfile);
		}
	}
	
	@Override
	public void deactivate() 
	{
		// Every client is stopped, including audio out, without null checks; the constructor and
		// setHostInfo both leave all four non-null.
		_lastPlayMode = PlayMode.Unknown;
		_videoClient.stopStream();
		_audioInClient.stopStream();
		_audioOutClient.stopStream();
		_controlClient.stopStream();
		_isActivated = false;
	}	
	/* play Camera Controll only */
	@Override
	public void activateCtrl()
	{
		if(!_isActivated)
		{
			_isActivated = true;
			// Both profiles are zero because Control mode starts only the control stream, which
			// always uses profile 0.
			play(PlayMode.Control, 0, null, null, 0, 0);
		}
	}
	
	@Override
	public void deactivateCtrl()
	{
		// Only the control stream is stopped here, but the shared activation flag is still
		// cleared.
		_lastPlayMode = PlayMode.Unknown;
		_controlClient.stopStream();
		_isActivated = false;
	}
	@Override
	protected boolean play(PlayMode playMode, int channelNumber, String playTime, String eventType, 
							int videoProfile, int audioProfile) 
	{
		// Returns false when not activated or when the mode is none of Live, Playback or Control.
		// Example: activate(2, 1) leads to Live mode, with video started on profile 2, audio in on
		// profile 1, control on 0, and a result of true.
		boolean result = false;
		
		if(_isActivated) 
		{
			// The mode is recorded only on activated calls; both deactivate methods reset it to
			// Unknown.
			_lastPlayMode = playMode;
			if(playMode == PlayMode.Live) 
			{
				_videoClient.startStream(videoProfile);
				_audioInClient.startStream(audioProfile);
				_controlClient.startStream(0);
				result = true;
			}
			else if(playMode == PlayMode.Playback) // no stream is started for playback
			{
				result = true;
			}
			else if(playMode == PlayMode.Control)
			{
				_controlClient.startStream(0);
				result = true;
			}
		}
		
		return result;
	}

	@Override
	public int getModelID() {
		return 17;
	}

	@Override
	public boolean isSingleMacAddress() {
		return false;
	}

	//////////////////////////////////////////////////////	
	// override the device capability
	
	@Override
	public boolean isSupportPT() {
		// The capability flags are fixed for this model: no pan/tilt, zoom, high resolution or
		// thermometer, while SD card and focus adjustment are reported as supported.
		return false;
	}

	@Override
	public boolean isSupportZoom() {
		return false;
	}

	@Override
	public boolean isSupportHighResolution() {
		return false;
	}

	@Override
	public boolean isSupportSdCard() {
		return true;
	}

	@Override
	public boolean isSupportThermometer() {
		return false;
	}

	@Override
	public boolean isSupportAdjustFocus() {
		return true;
	}

	//////////////////////////////////////////////////////	
	// override Control Connector

	@Override
	public WifiSSIDData checkWifiSetting() {
		return _controlClient.checkWifiSetting();
	}

	@Override
	public List<WifiSSIDData> surveyWifiHotSpotData() {
		return _controlClient.surveyWifiHotSpotData();
	}

	@Override
	public boolean configWifi(WifiSSIDData ssid_data, String pwd) 
	{
		boolean success = false;
		
		// Any mode string other than "infrastructure" is sent as "ad-hoc", including an empty one.
		// The mode, encryption and auth fields are dereferenced directly, so they must be
		// non-null.
		String mode = "managed";
		if(!ssid_data.mode.equals("infrastructure"))
			mode = "ad-hoc";
		
		String ret = null;
		// WEP is tested first, so a WEP network is always sent with auth "open" whatever its own
		// auth value is.
		if(ssid_data.encryption.equalsIgnoreCase("wep")) 
		{
			List<NameValuePair> postData = new ArrayList<NameValuePair>(2);
			postData.add(new BasicNameValuePair("enable", "on"));
			postData.add(new BasicNameValuePair("mode", mode));
			postData.add(new BasicNameValuePair("essid", ssid_data.ssid));
			postData.add(new BasicNameValuePair("auth", "open"));
			postData.add(new BasicNameValuePair("encryption", "WEP"));
			
			// The key format follows the password length: 5 or 13 characters are sent as ASCII
			// with 64 or 128 bits, and any other length is sent as hex. For hex, 10 digits give 64
			// bits and anything else, such as 26 digits, gives 128.
			if((pwd.length() == 5)|| (pwd.length() == 13)) 
			{
				postData.add(new BasicNameValuePair("format", "ASCII"));
				if(pwd.length() == 5) 
				{
					postData.add(new BasicNameValuePair("keylength", "64"));
				}
				else 
				{
					postData.add(new BasicNameValuePair("keylength", "128"));
				}
			}
			else 
			{
				postData.add(new BasicNameValuePair("format", "hex"));
				if(pwd.length() == 10) 
				{
					postData.add(new BasicNameValuePair("keylength", "64"));	
				}
				else 
				{
					postData.add(new BasicNameValuePair("keylength", "128"));
				}
			}
			
			// The password is stored as key 1, and that slot is marked active.
			postData.add(new BasicNameValuePair("activekey", "1"));
			postData.add(new BasicNameValuePair("key1", pwd));
			
			ret = BabyCamUtil.httpPostRequest(REMOTE_WIRELESS_CONFIG_CGI, _ip, _port, _userName, _passWord, postData, REMOTE_WIFI_CONFIG_KEY);
		}
		else if(!ssid_data.auth.equalsIgnoreCase("open") && !ssid_data.encryption.equalsIgnoreCase("none")) 
		{
			List<NameValuePair> postData = new ArrayList<NameValuePair>(2);
			postData.add(new BasicNameValuePair("enable", "on"));
			postData.add(new BasicNameValuePair("mode", mode));
			postData.add(new BasicNameValuePair("essid", ssid_data.ssid));
			postData.add(new BasicNameValuePair("auth", ssid_data.auth));
			postData.add(new BasicNameValuePair("encryption", ssid_data.encryption));
			postData.add(new BasicNameValuePair("passphrase", pwd));
			
			ret = BabyCamUtil.httpPostRequest(REMOTE_WIRELESS_CONFIG_CGI, _ip, _port, _userName, _passWord, postData, REMOTE_WIFI_CONFIG_KEY);
		}
		else 
		{
			// Open or unencrypted network: the password argument is not sent.
			List<NameValuePair> postData = new ArrayList<NameValuePair>(2);
			postData.add(new BasicNameValuePair("enable", "on"));
			postData.add(new BasicNameValuePair("mode", mode));
			postData.add(new BasicNameValuePair("essid", ssid_data.ssid));
			postData.add(new BasicNameValuePair("auth", "open"));
			postData.add(new BasicNameValuePair("encryption", "none"));
			
			ret = BabyCamUtil.httpPostRequest(REMOTE_WIRELESS_CONFIG_CGI, _ip, _port, _userName, _passWord, postData, REMOTE_WIFI_CONFIG_KEY);
		}
		
		// The helper's failure text and a null reply both mean failure. Any other reply counts
		// only if it trims to exactly "on", so " on\n" succeeds and "off" fails.
		if(ret!=null && !ret.trim().equals("Http Request Failed."))
		{
			if(ret.trim().equals("on")) 
				success = true;
			else 
				success = false;
		}
		else 
		{
			success = false;
		}
		
		return success;
	}	

	@Override
	public Bitmap fetchSnapshot() 
	{
		return _controlClient.fetchSnapshot();
	}

	@Override
	public String checkCameraNickName() 
	{
		return _controlClient.checkCameraNickName();
	}

	@Override
	public boolean changeCameraNickName(String nickName) 
	{
		return _controlClient.changeCameraNickName(nickName);
	}

	@Override
	public ThermometerInfo checkThermalDetectionConfiguration(){
		return _controlClient.checkThermalDetectionConfiguration();
	}

	@Override
	public boolean changeThermalDetectionConfiguration(boolean enable, boolean high, boolean low,
			int highThreshold, int lowThreshold, boolean unit){
		return _controlClient.changeThermalDetectionConfiguration(enable, high, low, highThreshold, lowThreshold, unit);
	}

	@Override
	public int checkDayNightMode() 
	{
		return _controlClient.checkDayNightMode();
	}

	@Override
	public void changeDayNightMode(int mode) 
	{
		_controlClient.changeDayNightMode(mode);
	}

	@Override
	public boolean checkLedStatus() 
	{
		// LED calls go to the control client's model-specific 820L LED methods, not the generic
		// ones.
		return _controlClient.check820LLedStatus();
	}

	@Override
	public boolean changeLedStatus(boolean on_off) 
	{
		return _controlClient.change820LLedStatus(on_off);
	}
	@Override
	public boolean changeSystemLedStatus(boolean on) {		
		return _controlClient.changeSystemLedStatus(on);
	}
	
	@Override
	public int checkMotionDetectionStatus() 
	{
		return _controlClient.checkMotionDetectionStatus();
	}

	@Override
	public boolean changeMotionDetectionStatus(boolean turnOn, int level) 
	{
		return _controlClient.changeMotionDetectionStatus(turnOn, level);
	}
	
	@Override
	public boolean changeMotionDetection(boolean enable, String zbinary, int sensibility)
	{
		return _controlClient.changeMotionDetection(enable, zbinary, sensibility);
	}
	
	@Override
	public int checkEnvironmentalSoundValue() 
	{
		return _controlClient.checkEnvironmentalSoundValue();
	}

	@Override
	public int checkSoundDetectionStatus() 
	{
		return _controlClient.checkSoundDetectionStatus();
	}

	@Override
	public boolean changeSoundDetectionStatus(boolean turnOn, int level) 
	{
		return _controlClient.changeSoundDetectionStatus(turnOn, level);
	}

	@Override
	public ScreenSize checkVideoSize() 
	{
		/* as for 820L not thermometer, no this command */
		return null;
	}

	@Override
	public int checkVideoBrightness() 
	{
		// Brightness reads and writes use the main video stream's setting.
		return _controlClient.checkMainVideoBrightness();
	}

	@Override
	public boolean changeVideoBrightness(int newValue) 
	{
		return _controlClient.changeMainVideoBrightness(newValue);
	}
	
	@Override
	public int checkCameraSpeakerStatus(){
		return _controlClient.checkCameraSpeakerStatus();
	}

	@Override
	public String getFirmwareVersion() 
	{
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
	public String getSystemDateTime() 
	{
		return _controlClient.getSystemDateTime();
	}

	@Override
	public boolean SyncSystemDateTime(String date, String time, String idx) 
	{
		// Forwards to changeDateTimeNew with the date, time and idx arguments unchanged.
		return _controlClient.changeDateTimeNew(date, time, idx);
	}

	@Override
	public String getFolderListOfRecordings(String type, int pageNumber, int pageSize) {
		return _controlClient.getFolderListOfRecordings(type, pageNumber, pageSize);
	}

	@Override
	public String getFileListOfRecordings(String type, String folder, int pageNumber, int pageSize) {
		return _controlClient.getFileListOfRecordings(type, folder, pageNumber, pageSize);
	}

	@Override
	public boolean switchWifiAP(boolean onOff, String ip, int port, String pwd) {
		return _controlClient.switchWifiAP(onOff, ip, port, pwd);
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
	public boolean changeLiveResolutionTo720P(){
		return _controlClient.changeLiveResolutionTo720P();
	}
	

	@Override
	public boolean changeLiveResolutionTo360P(){
		return _controlClient.changeLiveResolutionTo360P();
	}
	
	
	
	@Override
	public List<String> getMusicListFromSD() {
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
	public void startAudioOut()
	{
		// Audio out starts on profile 0 regardless of _isActivated. mediaPlayRequestStatus reports
		// its outcome through onAudioOutStart or onAudioOutFail.
		_audioOutClient.startStream(0);
	}
	
	@Override
	public void stopAudioOut() 
	{
		_audioOutClient.stopStream();
	}

	@Override
	public boolean changeLiveCameraSpeakerVolume(int volume) {
		// A positive volume turns the speaker on at that level, while zero or a negative value
		// turns it off with the value passed through. For example, 0 becomes (false, 0) and 5
		// becomes (true, 5).
		return _controlClient.changeCameraSpeakerStatus(volume > 0, volume);
	}

}
