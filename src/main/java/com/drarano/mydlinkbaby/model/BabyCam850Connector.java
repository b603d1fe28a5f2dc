/*
 * Drives one camera model through four stream clients: MJPEG video in, PCM audio in, audio out and
 * control. All four are built from the same host details and register this object as their
 * listener. Most settings, pan/tilt and version calls pass straight to the control client;
 * configWifi instead builds its own form and posts it through BabyCamUtil. Incoming media and
 * status events go on to getChannel(), and media play results become _listener callbacks. activate
 * and activateCtrl set _isActivated before calling play, which starts nothing while the flag is
 * false; deactivate stops all four clients and clears the flag.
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

public class BabyCam850Connector extends DeviceConnector implements IStreamSourceListener {
	
	/**
	 * Gate checked by activate, activateCtrl and play. It is true from a successful activate or
	 * activateCtrl until deactivate or deactivateCtrl.
	 */
	private boolean _isActivated 		= false;
	/**
	 * Holds the mode last passed to play while activated, including Unknown. deactivate and
	 * deactivateCtrl reset it to Unknown.
	 */
	private PlayMode _lastPlayMode 		= PlayMode.Unknown;
	
	private MJPG_VideoClient _videoClient = null;
	private PCM_AudioInClient _audioInClient = null;
	private BabyCam_700_800_AudioOutClient _audioOutClient = null;
	private BabyCam_700_800_ControlClient _controlClient = null;
	
	/**
	 * Passed to BabyCamUtil.httpPostRequest together with the wireless CGI URL on every configWifi
	 * branch.
	 */
	private static final String REMOTE_WIFI_CONFIG_KEY 		= "wirelessdisable";
	/**
	 * Format string that takes the host through %s and the port through %d.
	 */
	private static final String REMOTE_WIRELESS_CONFIG_CGI 	= "http://%s:%d/wireless.cgi";
	
	/**
	 * Each client is created, then given the host details, then given this object as its listener.
	 * setHostInfo repeats the same sequence, so a new client type must be added in both places.
	 */
	public BabyCam850Connector(String ip, int port, String userName, String passWord)
	{
		super(ip, port, userName, passWord);
		
		_videoClient = new MJPG_VideoClient();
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
	public void setHostInfo(String ip, int port, String userName, String passWord) 
	{
		// resetHostInfo refreshes the inherited _ip, _port, _userName and _passWord that
		// configWifi posts with. Each old client is destroyed before its replacement is built. No
		// stream is restarted and _isActivated is left as it was.
		resetHostInfo(ip, port, userName, passWord);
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
	public int getModelID() 
	{
		// Fixed value that this connector returns as its model identifier.
		return 3;
	}

	@Override
	public boolean isSingleMacAddress() 
	{
		return true;
	}

	@Override
	public boolean isSupportPT() 
	{
		return true;
	}

	@Override
	public boolean isSupportZoom() 
	{
		return true;
	}
	
	@Override
	public boolean isSupportHighResolution() 
	{
		return false;
	}
	
	@Override
	public boolean isSupportSdCard() 
	{
		return false;
	}
	
	@Override
	public boolean isSupportThermometer() 
	{
		return true;
	}
	
	@Override
	public boolean isSupportAdjustFocus() 
	{
		return true;
	}

	/**
	 * This and the following query and setting methods call _controlClient directly and do not
	 * check _isActivated.
	 */
	@Override
	public WifiSSIDData checkWifiSetting() 
	{
		return _controlClient.checkWifiSetting();
	}
	
	@Override
	public List<WifiSSIDData> surveyWifiHotSpotData()
	{	
		return _controlClient.surveyWifiHotSpotData();
	}
	
	/**
	 * Picks one of three parameter sets: WEP, open or unencrypted, or a pre-shared key for every
	 * other case. Each set is posted to wireless.cgi with ConfigReboot "No". WEP is tested first,
	 * so a network with encryption "wep" takes that branch even when its auth is "open".
	 */
	@Override
	public boolean configWifi(WifiSSIDData wifiData, String ssidPwd) 
	{
		// ConnectionMode is "0" only when mode equals "infrastructure" exactly (the test is
		// case-sensitive); any other mode sends "1".
		String connectMode = "1";
		
		if(wifiData.mode.equals("infrastructure"))
			connectMode = "0";
		
		String response = "";
		if(wifiData.encryption.equalsIgnoreCase("wep"))
		{
			// The capacity of 2 is only an initial size; the list grows to hold the seven or eight
			// pairs that are added.
			List<NameValuePair> params = new ArrayList<NameValuePair>(2);
			params.add(new BasicNameValuePair("WirelessDisable",	"0"));
			params.add(new BasicNameValuePair("ConnectionMode",	connectMode));
			params.add(new BasicNameValuePair("SSID",			wifiData.ssid));
			params.add(new BasicNameValuePair("AuthenticationType",	"0"));

			// The key length picks the format and strength. Lengths 5 and 13 give WEPKeyFormat 0;
			// lengths 10 and 26 give format 1. The shorter length in each pair gives WEPEncryption
			// 2 and the longer gives 3. For example, a 26-character key sends format 1 and
			// encryption 3.
			if(ssidPwd.length() == 5 || ssidPwd.length() == 13)
			{
				params.add(new BasicNameValuePair("WEPKeyFormat",	"0"));				
				if(ssidPwd.length() == 5)
					params.add(new BasicNameValuePair("WEPEncryption",	"2"));
				else
					params.add(new BasicNameValuePair("WEPEncryption",	"3"));
			}
			else if(ssidPwd.length() == 10 || ssidPwd.length() == 26)
			{
				params.add(new BasicNameValuePair("WEPKeyFormat",	"1"));				
				if(ssidPwd.length() == 10)
					params.add(new BasicNameValuePair("WEPEncryption",	"2"));
				else
					params.add(new BasicNameValuePair("WEPEncryption",	"3"));
			}
			else
			{
				// With any other key length, WEPEncryption is "0", no WEPKeyFormat pair is sent,
				// and the key is still sent as key1.
				params.add(new BasicNameValuePair("WEPEncryption",	"0"));	
			}
			
			params.add(new BasicNameValuePair("key1",	ssidPwd));				
			params.add(new BasicNameValuePair("ConfigReboot",	"No"));
			
			response = BabyCamUtil.httpPostRequest(REMOTE_WIRELESS_CONFIG_CGI, _ip, _port, _userName, _passWord, params, REMOTE_WIFI_CONFIG_KEY);
		}
		else if(wifiData.auth.equalsIgnoreCase("open") || wifiData.encryption.equalsIgnoreCase("none"))
		{
			List<NameValuePair> params = new ArrayList<NameValuePair>(2);
			params.add(new BasicNameValuePair("WirelessDisable",	"0"));
			params.add(new BasicNameValuePair("ConnectionMode",	connectMode));
			params.add(new BasicNameValuePair("SSID",			wifiData.ssid));
			params.add(new BasicNameValuePair("AuthenticationType",	"0"));
			params.add(new BasicNameValuePair("WEPEncryption",	"0"));
		
			params.add(new BasicNameValuePair("WEPKeyFormat",	"0"));
		
			params.add(new BasicNameValuePair("ConfigReboot",	"No"));
		
			response = BabyCamUtil.httpPostRequest(REMOTE_WIRELESS_CONFIG_CGI, _ip, _port, _userName, _passWord, params, REMOTE_WIFI_CONFIG_KEY);
		}
		else
		{
			// Any auth value other than exactly "shared" leaves the type at "2". The password goes
			// in PreSharedKey with WEPEncryption "4".
			String authenicationType = "2";		
			if(wifiData.auth.equals("open"))
				authenicationType = "0";
			else if(wifiData.auth.equals("shared"))
				authenicationType = "1";		
	
			List<NameValuePair> params = new ArrayList<NameValuePair>(2);
			params.add(new BasicNameValuePair("WirelessDisable",	"0"));
			params.add(new BasicNameValuePair("ConnectionMode",	connectMode));
			params.add(new BasicNameValuePair("SSID",			wifiData.ssid));
			params.add(new BasicNameValuePair("AuthenticationType",	authenicationType));
			params.add(new BasicNameValuePair("WEPEncryption",	"4"));
		
			params.add(new BasicNameValuePair("PreSharedKey",	ssidPwd));
		
			params.add(new BasicNameValuePair("WEPKeyFormat",	"0"));
		
			params.add(new BasicNameValuePair("ConfigReboot",	"No"));
		
			response = BabyCamUtil.httpPostRequest(REMOTE_WIRELESS_CONFIG_CGI, _ip, _port, _userName, _passWord, params, REMOTE_WIFI_CONFIG_KEY);
		}
	
		// Returns true only when the trimmed response is exactly "0". A null response, the "Http
		// Request Failed." text or any other body returns false.
		if(response != null)
		{
			if(response.trim().equals("Http Request Failed."))
			{
				return false;
			}
			else if(response.trim().equals("0"))
			{
				return true;
			}
			else
				return false;
		}
		else
		{	
			return false;
		}
	}
	
	@Override
	public Bitmap fetchSnapshot() {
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
	public ThermometerInfo checkThermalDetectionConfiguration() 
	{
		return _controlClient.checkThermalDetectionConfiguration();
	}
	
	@Override
	public boolean changeThermalDetectionConfiguration(boolean enabled, boolean high, boolean low,
			int highTemperature, int lowTemperature, boolean temperatureUnit) 
	{	
		return _controlClient.changeThermalDetectionConfiguration(enabled, high, low,
				highTemperature, lowTemperature, temperatureUnit);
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
	
	/**
	 * Reads through check820LLedStatus, while changeLedStatus writes through change850LLedStatus;
	 * the two are different control client methods.
	 */
	@Override
	public boolean checkLedStatus() 
	{
		return _controlClient.check820LLedStatus();
	}
	
	@Override
	public boolean changeLedStatus(boolean enabled) 
	{
		return _controlClient.change850LLedStatus(enabled);
	}
	
	@Override
	public boolean changeSystemLedStatus(boolean enabled) 
	{	
		return _controlClient.changeSystemLedStatus(enabled);
	}
	
	@Override
	public int checkMotionDetectionStatus() 
	{
		return _controlClient.checkMotionDetectionStatus();
	}
	
	@Override
	public boolean changeMotionDetectionStatus(boolean enabled, int sensitiveLevel) 
	{
		return _controlClient.changeMotionDetectionStatus(enabled, sensitiveLevel);
	}
	
	@Override
	public boolean changeMotionDetection(boolean enabled, String mask, int sensitiveLevel) 
	{
		return _controlClient.changeMotionDetection(enabled, mask, sensitiveLevel);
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
	public boolean changeSoundDetectionStatus(boolean enabled, int sensitiveLevel) 
	{
		return _controlClient.changeSoundDetectionStatus(enabled, sensitiveLevel);
	}

	/**
	 * Always returns null, so callers must cope with no video size for this model.
	 */
	@Override
	public ScreenSize checkVideoSize() 
	{
		return null;
	}

	@Override
	public int checkVideoBrightness() 
	{
		return _controlClient.checkMainVideoBrightness();
	}

	@Override
	public boolean changeVideoBrightness(int brightness) 
	{
		return _controlClient.changeMainVideoBrightness(brightness);
	}
	
	@Override
	public int checkCameraSpeakerStatus() 
	{
		return _controlClient.checkCameraSpeakerStatus();
	}
	
	@Override
	public String getFirmwareVersion() 
	{
		return _controlClient.getFirmwareVersion();
	}
	
	@Override
	public String getAgentVersion() 
	{	
		return _controlClient.getAgentVersion();
	}
	
	@Override
	public String getDeviceVersionInfo() 
	{
		return _controlClient.getDeviceVersionInfo();
	}
	
	@Override
	public String getSystemDateTime() 
	{
		return _controlClient.getSystemDateTime();
	}
	
	/**
	 * Uses the control client's time-shift call with the given date, time and zone index.
	 */
	@Override
	public boolean SyncSystemDateTime(String dateStr, String timeStr, String zoneIdx) 
	{		
		return _controlClient.changeDateTimeByTimeShift(dateStr, timeStr, zoneIdx);
	}
	
	@Override
	public String getFolderListOfRecordings(String type, int page, int pageSize) 
	{
		return _controlClient.getFolderListOfRecordings(type, page, pageSize);
	}
	
	@Override
	public String getFileListOfRecordings(String type, String folder, int page, int pageSize) 
	{		
		return _controlClient.getFileListOfRecordings(type, folder, page, pageSize);
	}
	
	@Override
	public boolean switchWifiAP(boolean enable, String ip, int port, String password) 
	{	
		return _controlClient.switchWifiAP(enable, ip, port, password);
	}
	
	@Override
	public String getConfigInfo() 
	{
		return _controlClient.getConfigInfo();
	}
	
	@Override
	public boolean checkResolution() 
	{	
		return _controlClient.checkResolution();	
	}
	
	@Override
	public boolean changeLiveResolutionTo720P() 
	{
		return _controlClient.changeLiveResolutionTo720P();
	}
	
	@Override
	public boolean changeLiveResolutionTo360P() 
	{
		return _controlClient.changeLiveResolutionTo360P();
	}
	
	@Override
	public String playMusicFile(boolean isSdCard, String fileName, int duration) 
	{
		return _controlClient.playMusicFile(isSdCard, fileName, duration);
	}
	
	@Override
	public void stopPlayMusic() 
	{
		_controlClient.stopPlayMusic();	
	}
	
	@Override
	public void startAudioOut() 
	{
		// Audio out always uses profile 0, whatever profiles were given to activate().
		_audioOutClient.startStream(0);	
	}
	
	@Override
	public void stopAudioOut() 
	{
		_audioOutClient.stopStream();
	}
	
	// ----- events from stream source ---------
	
	@Override
	public void onReceiveVideoData(byte[] data, ACS_VideoHeader videoHeader, NIPCA_Client.MediaType mediaType) 
	{	
		// The mediaType argument is not used; frames are always tagged as MJPEG. Events that
		// arrive while no channel is attached are dropped.
		if(getChannel() != null)
			getChannel().onReceiveVideoData(data, videoHeader, VideoDecoder.VideoType.VideoTypeMJPEG);	
	}

	@Override
	public void onReceiveAudioData(byte[] data, int dataLength, ACS_AudioHeader audioHeader, NIPCA_Client.MediaType mediaType) 
	{
		// Audio is always tagged as PCM, whatever mediaType says; it is dropped when no channel is
		// attached.
		if(getChannel() != null)
			getChannel().onReceiveAudioData(data, dataLength, audioHeader, AACDecoder.AudioType.AudioTypePCM);
	}
	
	@Override
	public void onReceiveCameraStatus(NIPCA_CameraStatus status) 
	{
		if(getChannel() != null)
			getChannel().onReceiveCameraStatus(status);	
	}

	@Override
	public void onReceiveFrame(Bitmap bitmap) 
	{
		if(getChannel() != null)
			getChannel().onReceiveFrame(bitmap);
	}

	@Override
	public void mediaPlayRequestStatus(int requestID,String folder,String file,NIPCA_Client.MediaPlayStatus errorCode)
	{
		// Only errorCode is examined. Live and audio-out results become listener callbacks, and
		// Status_Live_Get_ID_Failed is reported as Too_Many_Users. Every other status is ignored,
		// and nothing is sent when _listener is null.
		switch(errorCode)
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
	
	@Override
	public void activateCtrl() 
	{
		// The flag must be set before play, because play does nothing and returns false while
		// _isActivated is false. While the flag stays true, a later activate() is skipped, so live
		// video cannot start until deactivate or deactivateCtrl clears it.
		if(!_isActivated)
		{	
			_isActivated = true;
			play(PlayMode.Control, 0, null, null, 0, 0);
		}
	}

	@Override
	public void deactivateCtrl() 
	{	
		// Stops only the control stream. Video, audio-in and audio-out streams that activate
		// started keep running even though the flag is cleared.
		_lastPlayMode = PlayMode.Unknown;	
		_controlClient.stopStream();	
		_isActivated = false;
	}
	
	@Override
	protected boolean play(PlayMode mode, int channelNumber, String startTime, String endTime, int videoProfile, int audioProfile) 
	{	
		// channelNumber, startTime and endTime are not used. The result is false when not
		// activated or when the mode is Unknown; in the Unknown case _lastPlayMode is still
		// updated.
		boolean bRet = false;
		
		if(_isActivated)
		{
			_lastPlayMode = mode;
				
			if(mode == PlayMode.Live)
			{
				// Live also opens the control stream with profile 0, so activate() alone is enough for
				// live viewing plus control.
				_videoClient.startStream(videoProfile);	
				_audioInClient.startStream(audioProfile);	
				// Control uses profile 0 whatever profiles the caller passed.
				_controlClient.startStream(0);
				bRet = true;
			}
			else if(mode == PlayMode.Playback)
			{
				// playback starts no stream but is reported as handled
				bRet = true;
			}
			else if(mode == PlayMode.Control)
			{
				_controlClient.startStream(0);
				bRet = true;
			}
		}
		
		return bRet;
	}
	
	@Override
	public void deactivate() 
	{
		_lastPlayMode = PlayMode.Unknown;
		
		// Stops all four clients, including audio out, which play never starts itself. Each stop
		// is called even on a client that was never started.
		_videoClient.stopStream();
		_audioInClient.stopStream();
		_audioOutClient.stopStream();
		_controlClient.stopStream();
		
		_isActivated = false;
	}
	
	@Override
	public void activate(int videoProfile, int audioProfile) 
	{
		if(!_isActivated)
		{	
			_isActivated = true;
			// The flag is set first for the same reason as in activateCtrl. A second activate()
			// with other profiles is ignored until deactivate().
			play(PlayMode.Live, 0, null, null, videoProfile, audioProfile);
		}
	}
		
	/**
	 * Pan/tilt moves, auto pan and presets go to the control client without checking _isActivated.
	 */
	@Override
	public void ptz_Up()
	{
		_controlClient.ptz_Up();
	}
	
	@Override
	public void ptz_Down()
	{
		_controlClient.ptz_Down();
	}
	
	@Override
	public void ptz_Left()
	{
		_controlClient.ptz_Left();
	}
	
	@Override
	public void ptz_Right()
	{
		_controlClient.ptz_Right();
	}
	
	@Override
	public void ptz_Home()
	{
		_controlClient.ptz_Home();
	}
	
	@Override
	public void auto_pan()
	{
		_controlClient.auto_pan();
	}
	
	@Override
	public void stop_pan()
	{
		_controlClient.stop_pan();
	}
	
	@Override
	public void setPresetPoint(int index)
	{
		_controlClient.setPresetPoint(index);
	}
	
	@Override
	public void gotoPresetPoint(int index)
	{
		_controlClient.gotoPresetPoint(index);
	}
	
	/**
	 * Returns the control client's preset array unchanged; its length and order come from that
	 * client.
	 */
	@Override
	public boolean[] surveyPresetPoint() 
	{
		return _controlClient.surveyPresetPoint();
	}
	
	@Override
	public boolean changeLiveCameraSpeakerVolume(int percentage) 
	{		
		// The enabled flag comes from the percentage: 0 sends (false, 0) and 40 sends (true, 40).
		// A negative value also disables the speaker and is passed through unchanged.
		return _controlClient.changeCameraSpeakerStatus((percentage > 0), percentage);
	}
}
