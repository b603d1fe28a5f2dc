/*
 * Adapts one camera model to the DeviceConnector interface by owning four stream clients (H.264
 * video in, AAC audio in, audio out and control), all built from the same host, port and
 * credentials and all reporting back to this object as their listener. Nearly every settings, PTZ,
 * recording and music query is forwarded unchanged to the control client, and Wi-Fi setup posts
 * form fields straight to the camera's wireless CGI. Media and status events from the clients are
 * passed on to the current channel, and play-request results become callbacks on the connector
 * listener. Streams start only after activate or activateCtrl sets the shared _isActivated flag,
 * and both deactivate methods clear it again.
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

public class BabyCam855Connector extends DeviceConnector implements
								IStreamSourceListener{
	
	/**
	 * Format pattern with a %s host and a %d port; configWifi passes it to httpPostRequest
	 * together with _ip and _port.
	 */
	private static final String REMOTE_WIRELESS_CONFIG_CGI = "http://%s:%d/config/wireless.cgi";
	/**
	 * Passed to httpPostRequest with every Wi-Fi post; it matches the name of the first posted
	 * field, whose value is "on".
	 */
	private static final String REMOTE_WIFI_CONFIG_KEY = "enable";
	
	//////////////////////////////////
	//Sources
	//////////////////////////////////
	private H264_VideoClient  	  _videoClient = null;
	/**
	 * All four clients are non-null once the constructor returns and are swapped for fresh
	 * instances by setHostInfo, so other methods call them without null checks.
	 */
	private AAC_AudioInClient 	  _audioInClient = null;
	private NIPCA_AudioOutClient  _audioOutClient = null;
	private NIPCA_ControlClient   _controlClient = null;

	/**
	 * Builds and registers every client but starts no stream; activate or activateCtrl must be
	 * called before any data arrives.
	 */
	public BabyCam855Connector(String host, int port, String user, String password) {
		super(host,port,user,password);
		_videoClient = new H264_VideoClient();
		_videoClient.initWithHostInfo(host,port,user,password);
		_videoClient.setListenr( this );

		_audioInClient = new AAC_AudioInClient();
		_audioInClient.initWithHostInfo(host,port,user,password);
		_audioInClient.setListenr( this );

		_audioOutClient = new NIPCA_AudioOutClient();
		_audioOutClient.initWithHostInfo(host,port,user,password);
		_audioOutClient.setListenr( this );

		_controlClient = new NIPCA_ControlClient();
		_controlClient.initWithHostInfo(host,port,user,password);
		_controlClient.setListenr(this);
	}

	@Override
	public void setHostInfo(String host, int port, String id, String pwd) {
		resetHostInfo(host, port, id, pwd);
		
		if(_videoClient != null){
			_videoClient.destroy();
			_videoClient = null;
		}
		if(_audioInClient != null){
			_audioInClient.destroy();
			_audioInClient = null;
		}
		if(_audioOutClient != null){
			_audioOutClient.destroy();
			_audioOutClient = null;
		}
		if(_controlClient != null){
			_controlClient.destroy();
			_controlClient = null;
		}
		
		// The replacement clients are only initialised and given this listener; no stream is
		// started.
		_videoClient = new H264_VideoClient();
		_videoClient.initWithHostInfo(host,port,id,pwd);
		_videoClient.setListenr( this );

		_audioInClient = new AAC_AudioInClient();
		_audioInClient.initWithHostInfo(host,port,id,pwd);
		_audioInClient.setListenr( this );

		_audioOutClient = new NIPCA_AudioOutClient();
		_audioOutClient.initWithHostInfo(host,port,id,pwd);
		_audioOutClient.setListenr( this );
		_controlClient = new NIPCA_ControlClient();
		_controlClient.initWithHostInfo(host,port,id,pwd);
		_controlClient.setListenr(this);
	}
	
	@Override
	public int getModelID() {
		return 19;
	}
	
	/**
	 * These capability flags are fixed answers for this model and are not read from the device.
	 */
	@Override
	public boolean isSingleMacAddress() {
		return true;
	}
	
	@Override
	public boolean isSupportPT() {
		return true;
	}
	
	@Override
	public boolean isSupportZoom() {
		return true;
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
	public boolean isSupportThermometer() {
		return true;
	}
	
	@Override
	public boolean isSupportAdjustFocus() {
		return true;
	}
	
	/**
	 * From here on, most queries forward to the control client unchanged, so their results,
	 * including any null or false, come straight from it.
	 */
	@Override
	public WifiSSIDData checkWifiSetting() {
		return _controlClient.checkWifiSetting();
	}
	
	@Override
	public List<WifiSSIDData> surveyWifiHotSpotData() {
		return _controlClient.surveyWifiHotSpotData();
	}
	
	@Override
	public boolean configWifi(WifiSSIDData wifiData, String ssidPwd) {

		// Any mode other than exactly "infrastructure" is posted as ad-hoc; a null mode throws
		// NullPointerException here.
		String wifimode;
		if (wifiData.mode.equals("infrastructure"))
			wifimode = "managed";
		else
			wifimode = "ad-hoc";

		String strResponse;
		
		// Encryption is tested before auth, so a WEP network always takes this branch and is
		// posted with auth "open" whatever wifiData.auth holds.
		if ( wifiData.encryption.equalsIgnoreCase("wep") )
		{
    	    // The capacity of 2 is only an initial size; the list grows to hold all eight or nine
    	    // pairs.
    	    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
    	    nameValuePairs.add( new BasicNameValuePair("enable", "on") );
    	    nameValuePairs.add( new BasicNameValuePair("mode", wifimode));
    	    nameValuePairs.add( new BasicNameValuePair("essid", wifiData.ssid));
    	    nameValuePairs.add( new BasicNameValuePair("auth", "open") );
    	    nameValuePairs.add( new BasicNameValuePair("encryption", "WEP") );
    	    // check ASCII or hex.
    	    if ( (ssidPwd.length() == 5 ) || (ssidPwd.length() == 13 ))
    	    {
    	    	nameValuePairs.add( new BasicNameValuePair("format", "ASCII") );
    	    	if ( ssidPwd.length() == 5 )
    	    	    nameValuePairs.add( new BasicNameValuePair("keylength", "64") );
    	    	else
    	    		nameValuePairs.add( new BasicNameValuePair("keylength", "128") );
    	    }
    	    else 
    	    {
    	    	nameValuePairs.add( new BasicNameValuePair("format", "hex") );
    	    	// Every hex length other than 10, including a malformed one such as 7, is posted
    	    	// as keylength 128.
    	    	if ( ssidPwd.length() == 10 )
    	    	    nameValuePairs.add( new BasicNameValuePair("keylength", "64") );
    	    	else
    	    		nameValuePairs.add( new BasicNameValuePair("keylength", "128") );
    	    }
    	    // The password is always stored in key slot 1 and that slot is made active.
    	    nameValuePairs.add( new BasicNameValuePair("activekey", "1") );
	        nameValuePairs.add( new BasicNameValuePair("key1", ssidPwd ) );
    	    strResponse = BabyCamUtil.httpPostRequest(REMOTE_WIRELESS_CONFIG_CGI, _ip, _port, _userName, _passWord, nameValuePairs,REMOTE_WIFI_CONFIG_KEY);
		}
		else if ( wifiData.auth.equalsIgnoreCase("open") || wifiData.encryption.equalsIgnoreCase("none"))
		{
    	    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
    	    nameValuePairs.add( new BasicNameValuePair("enable", "on") );
    	    nameValuePairs.add( new BasicNameValuePair("mode", wifimode));
    	    nameValuePairs.add( new BasicNameValuePair("essid", wifiData.ssid));
    	    nameValuePairs.add( new BasicNameValuePair("auth", "open") );
    	    nameValuePairs.add( new BasicNameValuePair("encryption", "none") );
    	    strResponse = BabyCamUtil.httpPostRequest(REMOTE_WIRELESS_CONFIG_CGI, _ip, _port, _userName, _passWord, nameValuePairs,REMOTE_WIFI_CONFIG_KEY);
		}
		else
		{//WPA, WPA2, WPA-PSK
    	    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
    	    nameValuePairs.add( new BasicNameValuePair("enable", "on") );
    	    nameValuePairs.add( new BasicNameValuePair("mode", wifimode));
    	    nameValuePairs.add( new BasicNameValuePair("essid", wifiData.ssid));
    	    // Auth and encryption are posted exactly as the survey entry holds them, with the
    	    // password as passphrase.
    	    nameValuePairs.add( new BasicNameValuePair("auth", wifiData.auth) );
    	    nameValuePairs.add( new BasicNameValuePair("encryption", wifiData.encryption) );
	        nameValuePairs.add( new BasicNameValuePair("passphrase", ssidPwd ) );
    	    strResponse = BabyCamUtil.httpPostRequest(REMOTE_WIRELESS_CONFIG_CGI, _ip, _port, _userName, _passWord, nameValuePairs,REMOTE_WIFI_CONFIG_KEY);
		}
		
		// A null response and the failure text are both folded into "off" so the check below needs
		// no null test.
		if( strResponse == null || strResponse.trim().equals("Http Request Failed.") )
		{
			strResponse = "off";
		}
		
		// Success means the trimmed reply is exactly "on"; for example " on\n" gives true, while
		// "ON" or "off" give false.
		if( strResponse.trim().equals("on") )
			return true;
		else
			return false;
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
	public boolean changeCameraNickName(String name) {
		return _controlClient.changeCameraNickName(name);
	}

	@Override
	public ThermometerInfo checkThermalDetectionConfiguration() {
		return _controlClient.checkThermalDetectionConfiguration();
	}
	
	@Override
	public boolean changeThermalDetectionConfiguration(boolean enable, boolean high, boolean low,
																			int highThreshold, int lowThreshold, boolean isCelsius){
		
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
	public boolean checkLedStatus(){
		
		// LED queries and changes go to the control client's check825LLedStatus and
		// change825LLedStatus calls.
		return _controlClient.check825LLedStatus();
		
	}
	
	@Override
	public boolean changeLedStatus( boolean on ){
		
		return _controlClient.change825LLedStatus(on);
	}
	
	@Override
	public boolean changeSystemLedStatus( boolean on ){
		return _controlClient.changeSystemLedStatus(on);
	}
	
	@Override
	public int checkMotionDetectionStatus(){
		return _controlClient.checkMotionDetectionStatus();
	}
	
	@Override
	public boolean changeMotionDetectionStatus(boolean enable, int sensitivity){
		return _controlClient.changeMotionDetectionStatus(enable, sensitivity);
	}
	
	@Override
	public boolean changeMotionDetection(boolean enable, String mask, int sensitivity){
		return _controlClient.changeMotionDetection(enable, mask, sensitivity);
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
	public boolean changeSoundDetectionStatus (boolean enabled, int sensitivity) {
		return _controlClient.changeSoundDetectionStatus(enabled,  sensitivity); 
	}
	@Override
	public ScreenSize checkVideoSize()
	{
		return null;
	}
	
	@Override
	public int checkVideoBrightness() {
		// Brightness reads and writes use the control client's main-video brightness calls.
		return _controlClient.checkMainVideoBrightness();
	}

	@Override
	public boolean changeVideoBrightness(int value) {
		return _controlClient.changeMainVideoBrightness(value);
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
	public String getDeviceVersionInfo() {
		return _controlClient.getDeviceVersionInfo();
	}
	
	@Override
	public String getSystemDateTime() {
		return _controlClient.getSystemDateTime();
	}
	
	@Override
	public boolean SyncSystemDateTime( String date, String time, String tz ) {
		// The date, time and zone strings are passed to changeDateTime in the same order,
		// unparsed.
		return _controlClient.changeDateTime( date, time, tz );
	}
	
	@Override
	public String getFolderListOfRecordings(String type, int page, int pageSize){
		return _controlClient.getFolderListOfRecordings(type, page, pageSize); 
	}
	
	@Override
	public String getFileListOfRecordings(String type, String folder, int page, int pageSize){
		return  _controlClient.getFileListOfRecordings( type, folder, page, pageSize); 
	}
	
	@Override
	public boolean switchWifiAP( boolean enable, String ip, int port, String password ) {
		return  _controlClient.switchWifiAP( enable, ip, port, password ); 
	}
	
	@Override
	public String getConfigInfo() {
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
	public List<String> getMusicListFromSD()
	{
		return _controlClient.getMusicListFromSD();
	}
	
	@Override
	public String playMusicFile(boolean from_sdcard,
			String music_file_path,
			int    play_duration_seconds)
	{
		return _controlClient.playMusicFile(from_sdcard,
			music_file_path,
				play_duration_seconds);	
	}
	
	@Override
	public void stopPlayMusic(){
		_controlClient.stopPlayMusic();
	}

	@Override
	public boolean changeLiveCameraSpeakerVolume(int level) {
		// A positive level turns the speaker on at that level and zero or below turns it off; for
		// example level 3 sends (true, 3) and level 0 sends (false, 0).
		return _controlClient.changeCameraSpeakerStatus((level>0)?true:false, level);
	}
	
	@Override
	public void startAudioOut()
	{
		// Always starts with profile 0 and returns nothing; this class reports audio-out start or
		// failure only from mediaPlayRequestStatus.
		_audioOutClient.startStream(0);
	}
	
	@Override
	public void stopAudioOut()
	{
		_audioOutClient.stopStream();
	}
	
	@Override
	public void onReceiveVideoData(byte[] data, ACS_VideoHeader dataHeader, NIPCA_Client.MediaType type) {
		if ( getChannel() != null )
		{
		  // Video is forwarded tagged as H264 whatever the type argument says, and is dropped
		  // while no channel is set.
		  getChannel().onReceiveVideoData(data, dataHeader, VideoDecoder.VideoType.VideoTypeH264 );
		}
	}

	@Override
	public void onReceiveAudioData( byte[] data, int nDataSize, ACS_AudioHeader dataHeader, NIPCA_Client.MediaType type) {
		if ( getChannel() != null )
		{
		  // Audio is always tagged as AAC, ignoring the type argument; nDataSize is passed through
		  // unchanged.
		  getChannel().onReceiveAudioData(data, nDataSize, dataHeader, AACDecoder.AudioType.AudioTypeAAC );
		}
	}

	@Override
	public void onReceiveCameraStatus(NIPCA_CameraStatus status) {
		// A status that arrives while no channel is set is dropped.
		if ( getChannel() != null )
		{
		  getChannel().onReceiveCameraStatus(status);
		}
	}

	@Override
	public void onReceiveFrame(Bitmap bitmap) {
		// A frame that arrives while no channel is set is dropped.
		if ( getChannel() != null )
		{
		  getChannel().onReceiveFrame(bitmap);
		}
	}

	@Override
	public void mediaPlayRequestStatus(int channelNumber, String clientID,
			String sessionCookie, NIPCA_Client.MediaPlayStatus errorCode) {
		// Maps client play results to listener callbacks: a live-ID failure is reported as too
		// many users, a live connection failure as a connection error, and any other status is
		// ignored. Each callback is skipped when no listener is set.
		switch( errorCode)
		{
		case Status_Live_Success_And_Start:
			if ( _listener != null )
			_listener.onLiveStartPlay();
			break;
		case Status_Live_Start_Failed_By_Connection_Error:
			if ( _listener != null )
			_listener.onLiveStartPlayFail( DeviceConnector.DeviceConnectorError.DeviceConnectorError_Connection_Error );
			break;
		case Status_Live_Get_ID_Failed:
			if ( _listener != null )
			_listener.onLiveStartPlayFail( DeviceConnector.DeviceConnectorError.DeviceConnectorError_Too_Many_Users   );
			break;
		case Status_Audio_Out_Success_And_Start:
			if ( _listener != null )
			_listener.onAudioOutStart();
			break;
		case Status_Audio_Out_Failed_By_Connection_Error:
			if ( _listener != null )
			_listener.onAudioOutFail();
			break;
		default:
			break;
		}
	}

	@Override
	public void activateCtrl() {
		// The flag is set before play because play does nothing while _isActivated is false; a
		// second call is ignored until deactivate or deactivateCtrl clears it.
		if ( _isActivated == false )
		{
		  _isActivated = true;
		  play( DeviceConnector.PlayMode.Control, 0, null, null, 0, 0 );
		}
	}

	@Override
	public void deactivateCtrl() {
		// Stops only the control stream; video, audio-in and audio-out clients keep running if
		// they were started.
		_lastPlayMode = DeviceConnector.PlayMode.Unknown;
		_controlClient.stopStream();
		_isActivated = false;
	}
	
	@Override
	protected boolean play(DeviceConnector.PlayMode playmode, int channel, String start, String end, int videoProfile,int audioProfile ){
		boolean isSuccessed = false;
		// _lastPlayMode is recorded for any mode once activated, but the result is true only for
		// Live, Playback or Control; Unknown returns false with nothing started.
		if ( _isActivated == true ) {
			_lastPlayMode = playmode;
			if (playmode == DeviceConnector.PlayMode.Live) {
				// Live starts video and audio-in with the caller's profiles and the control stream
				// with profile 0.
				_videoClient.startStream(videoProfile);
				_audioInClient.startStream(audioProfile);
				_controlClient.startStream(0);
				isSuccessed = true;
			} else if (playmode == DeviceConnector.PlayMode.Playback) {
				// playback has no stream to start here but is reported as handled
				isSuccessed = true;
			} else if (playmode == DeviceConnector.PlayMode.Control) {
				_controlClient.startStream(0);
				isSuccessed = true;
			}
		}
		return isSuccessed;
	}	
	
	@Override
	public void deactivate() {
		// Stops all four clients, including audio out, then clears the flag so a later activate
		// can start streams again.
		_lastPlayMode = DeviceConnector.PlayMode.Unknown;
		_videoClient.stopStream();
		_audioInClient.stopStream();
		_audioOutClient.stopStream();	
		_controlClient.stopStream();
		_isActivated = false;
	}

	@Override
	public void activate(int videoProfile, int audioProfile) {
		if ( _isActivated == false )
		{
		  // Same ordering as activateCtrl: the flag must be true before play, or no live stream
		  // starts.
		  _isActivated = true;
		  play( DeviceConnector.PlayMode.Live, 0, null, null, videoProfile, audioProfile );
		}
	}

	@Override
	public void ptz_Up() {
		// PTZ moves and pans are forwarded to the control client with no local state or result.
		_controlClient.ptz_Up();
	}

	@Override
	public void ptz_Down() {
		_controlClient.ptz_Down();
	}

	@Override
	public void ptz_Left() {
		_controlClient.ptz_Left();
	}

	@Override
	public void ptz_Right() {
		_controlClient.ptz_Right();
	}
	
	@Override
	public void ptz_Home() {
		_controlClient.ptz_Home();
	}
	
	@Override
	public void auto_pan(){
		_controlClient.auto_pan();
	}
	
	@Override
	public void stop_pan(){
		_controlClient.stop_pan();
	}	

	@Override
	public void setPresetPoint(int idx)
	{
		// The preset index is passed through without any range check in this class.
		_controlClient.setPresetPoint(idx);
	}
	
	@Override
	public void gotoPresetPoint(int idx)
	{
		_controlClient.gotoPresetPoint(idx);
	}
	
	@Override
	public boolean[] surveyPresetPoint()
	{
		// Returns the control client's array as is, one flag per preset slot as the client reports
		// them.
		return _controlClient.surveyPresetPoint();
	}
	
	
}
