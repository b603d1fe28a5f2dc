/*
 * Keeps one camera's connection details and user settings as a serializable record. setItem takes
 * a Device, builds a connector for this profile from it, and copies the device's values into the
 * plain fields. The getters and setters then read and change those copies without touching the
 * Device. The Device and the connector are transient, so a deserialized profile keeps the copied
 * values but holds neither until setItem is called again.
 */
package com.drarano.mydlinkbaby.model;

import java.io.Serializable;

public class Profile implements Serializable{	
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Source object set by setItem; transient, so it is null after deserialization, which makes
	 * toString fall back to the stored number.
	 */
	private transient Object _item = null;
	/**
	 * Created in setItem only when the item is a Device; null otherwise or after deserialization.
	 */
	private transient DeviceConnector _connector = null;
	
	private String _deviceName = null;
	private String _deviceType = null;
	private String _mydlinkNo = null;
	private String _modelName = null;
	private String _reachableIP = null;
	/**
	 * Port paired with _reachableIP; it stays 80 until setItem copies the device's port or setPort
	 * changes it.
	 */
	private int _reachablePort = 80;
	private String _deviceUsername = null;
	private String _devicePassword = null;
	private String _deviceMacAddress = null;
	private String _deviceLanMacAddress = null;
	private String _lastAccessTime = null;
	private boolean _temperatureUnit = true;
	private int _lullabyMusic = 0;
	private int _durationLullaby=0;
	
	private String _externalDeviceModelName = null;
	private String _deviceNickName = null;
	private String _localIP = null;
	private int _localPort = 80;
	private String _upnpIP = null;
	private int _upnpPort = 80;
	private String _signalAddress = null;
	private int _initStage = 0;
	private boolean _firstTimeToConnect = true;
	private boolean _playAudioInBackground = false;
	private boolean _passNotificationForAdjustFocus = false;	
	private int _liveVideoProfile = 0;
	private int _eventSound=0;
	/**
	 * Starts at 3, the same default StreamSource uses for its _profileID; setItem does not copy
	 * it, so only setProfileID changes it.
	 */
	private int _profileID = 3;
	
	private boolean _gcmOn = true;
	private boolean _motionEventNotify = true;
	private boolean _soundEventNotify = true;
	private boolean _temperatureEventNotify = true;
	
	private String _wirelessName = null;	
	
	private String _firmwareVersion = null;
	
	private boolean _fw_upgrading = false;
	private boolean _fw_uptodate = true;
	/**
	 * Read and written only through its accessors; setItem leaves it at 0.
	 */
	private long _fw_upgradeStartTime = 0;
	
	private boolean _bCloudFocus = false;

	
	/**
	 * Returns true only when a connector was built, which needs a Device item whose
	 * createConnector returns non-null. Any other item, null included, leaves the connector null
	 * and keeps every copied field from the previous call, so a non-Device item does not clear old
	 * device data.
	 */
	public boolean setItem(Object item){
		_item = item;
		// Cleared before the type check so a failed call never keeps the connector of an earlier
		// item.
		_connector = null;
		
		if(_item instanceof Device){

			Device device = (Device)_item; 
			// The connector is created before the fields below are copied, so at that moment this
			// profile still holds the previous values.
			_connector = device.createConnector(this);
			
			// Writes the device's MAC into its LAN MAC before the copy, so _deviceLanMacAddress
			// below reads the value back through getLanMacAddress.
			device.setLanMacAddress(device.getMac());	
			
			_deviceName = device.getDeviceName();
			_deviceType = device.getDeviceType();
			_mydlinkNo = device.getMydlinkNo();			
			_modelName = device.getDeviceModel();
			_reachableIP = device.getIp();
			_reachablePort = device.getPort();
			// The user name is fixed here rather than read from the device; setUsername can change
			// it afterwards.
			_deviceUsername = "admin";
			_devicePassword = device.getDevicePassword();
			_deviceMacAddress = device.getMac();
			_deviceLanMacAddress = device.getLanMacAddress();
			_lastAccessTime = device.getLastAccessTime();
			_temperatureUnit = device.getTemperatureUnit();
			_durationLullaby = device.getLullabyDuration();
			_externalDeviceModelName = device.getExternalDeviceModelName();
			_deviceNickName = device.getDeviceNickName();
			_localIP = device.getLocalIP();
			_localPort = device.getLocalPort();
			_upnpIP = device.getUpnpIP();
			_upnpPort = device.getUpnpPort();
			_signalAddress = device.getSignalAddress();
			_initStage = device.getInitStage();
			_firstTimeToConnect = device.isFirstTimeToConnect();
			_playAudioInBackground = device.isPlayAudioInBackground();
			_passNotificationForAdjustFocus = device.isPassNotifyAdjustFocus();
			_liveVideoProfile = device.getLiveVideoProfile();
			_eventSound = device.getEventSound();
			_firmwareVersion = device.get_fw_ver();
			_bCloudFocus = device.get_CloudFocus();
			
			// _lullabyMusic, _profileID, _wirelessName, the three event-notify flags and
			// _fw_upgradeStartTime are not copied and keep their current values.
			_gcmOn = device.isGCMEnable();	
			_fw_uptodate = device.is_fw_uptodate();
			_fw_upgrading = device.is_fw_upgrading();
		}
		
		return _connector != null;
	}
	public Object getItem(){
		return _item;
	}
	public String getDeviceName() {
		return _deviceName;
	}

	public void setDeviceName(String _deviceName) {
		this._deviceName = _deviceName;
	}

	public String getDeviceType() {
		return _deviceType;
	}

	public void setDeviceType(String _deviceType) {
		this._deviceType = _deviceType;
	}

	public String getMydlinkNo() {
		return _mydlinkNo;
	}

	public void setMydlinkNo(String _mydlinkNo) {
		this._mydlinkNo = _mydlinkNo;
	}
	
	@Override
	public String toString(){
		// Without a Device item the stored number is used; a null _mydlinkNo prints as the text
		// null because of the string concatenation.
		if(!(_item instanceof Device)){
			return ""+_mydlinkNo;
		}
		Device device = (Device)_item;
		// With a Device item the number is read from the device on every call through
		// getMydlinkno, not from the copied _mydlinkNo, so setMydlinkNo does not change this text.
		return ""+device.getMydlinkno();
	}
	public String getModelName() {
		return _modelName;
	}

	public void setModelName(String _modelName) {
		this._modelName = _modelName;
	}

	public String getIP() {
		return _reachableIP;
	}

	public void setIP(String _ip) {
		this._reachableIP = _ip;
	}
	
	public int getPort() {
		return _reachablePort;
	}

	public void setPort(int _port) {
		this._reachablePort = _port;
	}

	public String getUsername() {
		return _deviceUsername;
	}

	public void setUsername(String _username) {
		this._deviceUsername = _username;
	}

	public String getPassword() {
		return _devicePassword;
	}

	public void setPassword(String _password) {
		this._devicePassword = _password;
	}

	public String getMacAddress() {
		return _deviceMacAddress;
	}

	public void setMacAddress(String _mac) {
		this._deviceMacAddress = _mac;
	}

	public String getLanMacAddress() {
		return _deviceLanMacAddress;
	}

	public void setLanMacAddress(String _lanMac) {
		this._deviceLanMacAddress = _lanMac;
	}

	/**
	 * There is no setter; the value only changes through setItem.
	 */
	public String getLastAccessTime() {
		return _lastAccessTime;
	}

	public boolean getTemperatureUnit() {
		return _temperatureUnit;
	}

	public void setTemperatureUnit(boolean _temperatureUnit) {
		this._temperatureUnit = _temperatureUnit;
	}
	
	public int getLullabyMusic() {
		return _lullabyMusic;
	}

	public void setLullabyMusic(int _lullabyMusic) {
		this._lullabyMusic = _lullabyMusic;
	}

	public String getExternalDeviceModelName() {
		return _externalDeviceModelName;
	}

	public void setExternalDeviceModelName(String _externalDeviceModelName) {
		this._externalDeviceModelName = _externalDeviceModelName;
	}

	public String getDeviceNickName() {
		return _deviceNickName;
	}

	public void setDeviceNickName(String _deviceNickName) {
		this._deviceNickName = _deviceNickName;
	}

	public String getLocalIP() {
		return _localIP;
	}

	public void setLocalIP(String _localIP) {
		this._localIP = _localIP;
	}

	public int getLocalPort() {
		return _localPort;
	}

	public void setLocalPort(int _localPort) {
		this._localPort = _localPort;
	}

	public String getUpnpIP() {
		return _upnpIP;
	}

	public void setUpnpIP(String _upnpIP) {
		this._upnpIP = _upnpIP;
	}

	public int getUpnpPort() {
		return _upnpPort;
	}

	public void setUpnpPort(int _upnpPort) {
		this._upnpPort = _upnpPort;
	}

	public String getSignalAddress() {
		return _signalAddress;
	}

	public void setSignalAddress(String _signalAddress) {
		this._signalAddress = _signalAddress;
	}

	public int getInitStage() {
		return _initStage;
	}

	public void setInitStage(int _initStage) {
		this._initStage = _initStage;
	}

	public boolean isFirstTimeToConnect() {
		return _firstTimeToConnect;
	}

	public void setFirstTimeToConnect(boolean _firstTimeToConnect) {
		this._firstTimeToConnect = _firstTimeToConnect;
	}

	public boolean isPlayAudioInBackground() {
		return _playAudioInBackground;
	}

	public void setPlayAudioInBackground(boolean _playAudioInBackground) {
		this._playAudioInBackground = _playAudioInBackground;
	}

	public boolean isPassNotifyAdjustFocus() {
		return _passNotificationForAdjustFocus;
	}

	public void setPassNotifyAdjustFocus(boolean _passNotificationForAdjustFocus) {
		this._passNotificationForAdjustFocus = _passNotificationForAdjustFocus;
	}

	public int getLiveVideoProfile() {
		return _liveVideoProfile;
	}

	public void setLiveVideoProfile(int _liveVideoProfile) {
		this._liveVideoProfile = _liveVideoProfile;
	}
	public int getEventSound() {
		return _eventSound;
	}
	public void setEventSound(int _eventSound) {
		this._eventSound = _eventSound;
	}
	
	public int getProfileID() {
		return _profileID;
	}
	public void setProfileID(int _profileID) {
		this._profileID = _profileID;
	}
	
	/**
	 * Returns the lullaby duration, copied from the device in setItem or set by setDuration.
	 */
	public int getDuration() {
		return _durationLullaby;
	}
	public void setDuration(int _durationLullaby) {
		this._durationLullaby = _durationLullaby;
	}
	
	public String getWirelessName() {
		return _wirelessName;
	}
	public void setWirelessName(String _wirelessName) {
		this._wirelessName = _wirelessName;
	}
	
	public void set_CloudFocus(boolean bCloudFocus){
		_bCloudFocus = bCloudFocus;
	}
	public boolean get_CloudFocus(){
		return _bCloudFocus;
	}	
	
	public void set_fw_ver(String fw_ver){
		_firmwareVersion = fw_ver;
	}
	public String get_fw_ver(){
		return _firmwareVersion;
	}
	
	public void set_fw_uptodate(boolean fw_uptodate){
		_fw_uptodate = fw_uptodate;
	}
	public boolean is_fw_uptodate(){
		return _fw_uptodate;
	}
	
	public boolean is_fw_upgrading(){
		return _fw_upgrading;
	}
	public void set_fw_upgrading(boolean upgrading){
		_fw_upgrading = upgrading;
	}
	
	public void set_fw_upgradeStartTime(long startTime){
		_fw_upgradeStartTime = startTime;
	}
	public long get_fw_upgradeStartTime(){
		return _fw_upgradeStartTime;
	}

	/**
	 * Copied from the device in setItem; defaults to true.
	 */
	public void enableGCM(boolean enable){
		_gcmOn = enable;
	}
	public boolean isGCMEnable(){
		return _gcmOn;
	}

	/**
	 * These notify flags default to true and change only through their setters.
	 */
	public void setMotionEventNotify(boolean enable){
		_motionEventNotify = enable;
	}
	public boolean isMotionEventNotify(){
		return _motionEventNotify;
	}

	public void setSoundEventNotify(boolean enable){
		_soundEventNotify = enable;
	}
	public boolean isSoundEventNotify(){
		return _soundEventNotify;
	}

	public void setTemperatureEventNotify(boolean enable){
		_temperatureEventNotify = enable;
	}
	public boolean isTemperatureEventNotify(){
		return _temperatureEventNotify;
	}
}
