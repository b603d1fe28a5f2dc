/*
 * Holds one device's identity, reach, state and stream and audio settings as plain mutable fields
 * behind get/set pairs, with defaults such as HTTP port 80, HTTPS port 443, user admin and one
 * audio channel. Besides its own connection fields it carries four ModelInfo sets: capabilities,
 * an alternate capability set picked by a flag the class only stores, connection info and remote
 * options. withFeatureNames maps a ModelInfo's numbered feature flags onto its named flags. Some
 * readers are aliases of another field or are derived from two fields, so one setter can change
 * more than one reading.
 */
package com.drarano.framework.nusp.model;

import com.drarano.mydlink.TunnelWorker;

import java.util.List;

/**
 * A device as the app keeps it: identity (name, MAC, model, mydlink number), where to reach it
 * (host, ports, user and password), its kind and connection state, the stream it plays, and its
 * capability set (ModelInfo). ViewState (a camera of the device list) and MediaInfo (an audio
 * session) extend it.
 */
public class CameraModels {

	/**
	 * A device starts as UNKNOWN_DEVICE, and isNvr is true only for NVR_DEVICE.
	 */
	public enum DeviceKind {
		CAMERA_DEVICE, NVR_DEVICE, ROUTER_DEVICE, NAS_DEVICE, UNKNOWN_DEVICE
	}

	/** Connection state of a device or session. */
	public enum ModelType {
		/**
		 * A new device starts in STATE_NORMAL.
		 */
		STATE_NORMAL, STATE_TIMEOUT, STATE_SHUTDOWN
	}

	public enum Resolution {
		/**
		 * The values run from lowest to highest, so ordinal() and compareTo order them by size,
		 * with P240 first.
		 */
		P240, P480, P720, P1080
	}

	/**
	 * Capability flags of a device (what it supports, shows or hides) and the connection
	 * parameters used to reach it.
	 */
	public class ModelInfo {
		/**
		 * These connection fields belong to each ModelInfo and are separate from the outer
		 * device's own host, ports, user and password. Setting one leaves the other unchanged.
		 */
		public String host;
		public int port;
		public int httpPort;
		public int httpsPort;
		public String userName;
		public String password;
		public String sessionKey;
		public String tunnelId;
		public String relayHost;
		public int relayPort;
		public int rtspPort;
		public int audioPort;
		public int videoPort;

		/**
		 * This is the only flag that starts true. withFeatureNames overwrites it with
		 * hasFeature13, so after that call it is false unless feature 13 is set.
		 */
		public boolean enabled = true;
		public boolean hidden;
		public boolean locked;
		public boolean supported;
		public boolean pushEnabled;

		public boolean ptz;
		public boolean panTilt;
		public boolean gesture;
		public boolean arrowMode;
		public boolean autoTour;
		public boolean audio;
		public boolean microphone;
		public boolean speaker;
		public boolean lullaby;
		public boolean whiteLight;
		public boolean fisheye;
		public boolean brightness;
		public boolean led;
		public boolean pir;
		public boolean pirSensor;
		public boolean privacyMode;
		public boolean extenderMode;
		public boolean changePassword;
		public boolean wifiSetting;
		public boolean sdRecord;
		public boolean motionDetection;
		public boolean soundDetection;
		public boolean tempDetection;
		public boolean babyCam;
		public boolean isBabyCam;
		public boolean babyCamDetection;
		public boolean legacyDevice;
		public boolean recordInfoUnsupported;
		public boolean recordable;
		public boolean recordHidden;
		public boolean recordSupported;
		public boolean recordLevelSupport;
		public boolean soundRecordSupport;
		public boolean motionSupported;
		public boolean soundSupported;
		public boolean talkModeSupported;
		public boolean altTalkModeSupported;
		public boolean eventDetection;
		public boolean playback;
		public boolean playbackSupported;
		public boolean playbackHidden;
		/**
		 * unlimitedRelay and connecting, together with the connection fields, are what
		 * withFeatureNames never touches, so they keep whatever a caller set.
		 */
		public boolean unlimitedRelay;
		public boolean connecting;

		/**
		 * The has-, supports- and plain names for one feature are separate fields that
		 * withFeatureNames fills from the same number. For example, hasPtz, supportsPtz and ptz
		 * all come from hasFeature8. Set directly, they can disagree.
		 */
		public boolean hasPtz;
		public boolean hasAudioOut;
		public boolean hasMicrophone;
		public boolean hasSpeaker;
		public boolean hasFullDuplex;
		public boolean hasTwoWayAudio;
		public boolean hasNightMode;
		public boolean hasPrivacyMode;
		public boolean hasViewMode;
		public boolean hasWhiteLight;

		public boolean supportsPtz;
		public boolean supportsNightMode;
		public boolean supportsViewMode;
		public boolean supportsWhiteLight;
		public boolean supportsTempDetection;
		public boolean supportsWifi;
		public boolean supportsApMode;
		public boolean supportsSdCard;
		public boolean supportsEventTypes;

		/** Cloud feature numbers, set by DeviceFragmentUtils.applyFeatureFlags; withFeatureNames names them. */
		public boolean hasFeature1, hasFeature2, hasFeature3, hasFeature4, hasFeature5, hasFeature7,
				hasFeature8, hasFeature9, hasFeature10, hasFeature11, hasFeature12, hasFeature13,
				hasFeature14, hasFeature15, hasFeature18, hasFeature19, hasFeature19Extra, hasFeature20,
				hasFeature21, hasFeature23, hasFeature24, hasFeature25, hasFeature26, hasFeature29,
				hasFeature38, hasFeature309, hasFeature310, hasFeature1000, hasFeature1100,
				hasFeature1101, hasFeature1102;

		/**
		 * The numbered features under the names the screens read them by (one value each), as
		 * applyFeatureFlags leaves them: 1 microphone, 2 Wi-Fi setting, 3 5 GHz Wi-Fi (the wizard
		 * reads the config's list), 4 speaker, 5 push notification, 7 motion detection, 8 PTZ,
		 * 9 night mode, 10 two-way talk, 11 sound detection, 12 SD card (recording, music),
		 * 13 SD-card playback, 14 camera password, 15 LED, 18 temperature detection, 19 baby
		 * camera, 20 lullaby, 21 brightness, 23 privacy mode, 24 extender mode, 25 PIR sensor,
		 * 26 full duplex, 29 view mode (fisheye), 38 white light, 309 and 310 the talk start
		 * commands 4 and 7, 1000 Wi-Fi switch (AP mode), 1100 playback event types, 1101 playback
		 * hidden, 1102 no SD record settings. A name follows the view or row its reader shows.
		 */
		public ModelInfo withFeatureNames() {
			// Each chain reads one hasFeature field and assigns it right to left to every name in
			// it, so a name is overwritten even when it was true before. With hasFeature1 false,
			// microphone and hasMicrophone both become false. The method reads only hasFeature
			// fields, so calling it twice gives the same result. hasFeature3 and hasFeature19Extra
			// are copied to no name.
			microphone = hasMicrophone = hasFeature1;
			wifiSetting = supportsWifi = hasFeature2;
			// Feature 4 also feeds hasAudioOut and autoTour here, so giving one of these names
			// another feature means taking it out of this chain.
			speaker = hasSpeaker = hasAudioOut = autoTour = hasFeature4;
			pushEnabled = hasFeature5;
			motionDetection = motionSupported = recordLevelSupport = hasFeature7;
			// Worked case: hasFeature8 true sets ptz, hasPtz, supportsPtz, arrowMode and supported
			// all to true.
			ptz = hasPtz = supportsPtz = arrowMode = supported = hasFeature8;
			hasNightMode = supportsNightMode = audio = hasFeature9;
			hasTwoWayAudio = gesture = hasFeature10;
			soundDetection = soundSupported = soundRecordSupport = hasFeature11;
			sdRecord = recordable = recordSupported = supportsSdCard = hasFeature12;
			// enabled, which defaults to true, is replaced here by the value of feature 13.
			playback = playbackSupported = enabled = hasFeature13;
			changePassword = hasFeature14;
			led = hasFeature15;
			tempDetection = supportsTempDetection = hasFeature18;
			babyCam = isBabyCam = babyCamDetection = hasFeature19;
			lullaby = panTilt = hasFeature20;
			brightness = hasFeature21;
			privacyMode = hasPrivacyMode = hasFeature23;
			extenderMode = hasFeature24;
			pir = pirSensor = hasFeature25;
			hasFullDuplex = hasFeature26;
			fisheye = hasViewMode = supportsViewMode = hasFeature29;
			whiteLight = hasWhiteLight = supportsWhiteLight = hasFeature38;
			talkModeSupported = hasFeature309;
			altTalkModeSupported = hasFeature310;
			supportsApMode = hasFeature1000;
			supportsEventTypes = eventDetection = hasFeature1100;
			// Feature 1101 drives three names at once. A caller that sets locked directly and then
			// calls this method gets hidden's value back.
			hidden = playbackHidden = locked = hasFeature1101;
			recordInfoUnsupported = recordHidden = legacyDevice = hasFeature1102;
			// Returns the same instance, so a caller can set the hasFeature fields and read a name
			// in one expression.
			return this;
		}
	}

	/** The device's capability set; alternateModelInfo is used instead when usesAlternateModelInfo(). */
	public ModelInfo modelInfo = new ModelInfo();
	/**
	 * getModelInfo always returns modelInfo, and nothing in this class switches sets on the flag.
	 * A caller that honours usesAlternateModelInfo has to pick alternateModelInfo itself.
	 */
	public ModelInfo alternateModelInfo = new ModelInfo();
	private boolean alternateModel = false;
	/**
	 * Each set starts as its own empty ModelInfo, so these getters return null only if a setter
	 * was given null.
	 */
	private ModelInfo connectionInfo = new ModelInfo();
	/**
	 * Has no setter, so callers change the returned instance in place.
	 */
	private ModelInfo remoteOptions = new ModelInfo();

	/**
	 * Public, and also reachable through getName and setName. Both paths touch the same field.
	 */
	public String name = "";
	private String macAddress = "";
	private String modelName = "";
	private String modelType = "";
	private int modelCode;
	private String deviceKey = "";
	/**
	 * Backs both getMydlinkNo and the text form getDeviceId/setDeviceId.
	 */
	private int mydlinkNo;
	private String host = "";
	private int port;
	private int httpPort = 80;
	private int httpsPort = 443;
	private int rtspPort;
	private String userName = "admin";
	private String password = "";
	private String firmwareVersion = "";
	private String hardwareVersion = "";
	private String agentVersion = "";
	private String fwDate = "";
	private String publicIp = "";
	private int publicPort;
	private String localIp = "";
	private int localPort;
	private String adminName = "";
	private String adminPassword = "";
	private String serialNumber = "";
	private String sessionId = "";
	private String accessToken = "";
	private String ssid = "";
	private String addedTime = "";
	/**
	 * deviceKind, connectionState and vendor start at set values, so their getters return null
	 * only if null was set.
	 */
	private DeviceKind deviceKind = DeviceKind.UNKNOWN_DEVICE;
	private ModelType connectionState = ModelType.STATE_NORMAL;
	private CameraVendor vendor = CameraVendor.UNKNOWN;
	private boolean online;
	private boolean local;
	private boolean primary;
	private boolean shared;
	/**
	 * Boxed, so setRegistered(null) is accepted and getRegistered then returns null. A caller that
	 * unboxes it, as in if (getRegistered()), would then throw NullPointerException.
	 */
	private Boolean registered = Boolean.FALSE;
	private int capabilityFlags;
	/**
	 * resolution, profileInfo and both lists start null and stay null until set, so readers must
	 * check them before use.
	 */
	private Resolution resolution;
	private ProfileInfo profileInfo;
	private List<ProfileInfo> profileInfoList;
	private List<Resolution> supportProfileList;
	private boolean multiProfile;
	private boolean hasSupportProfiles;
	private int streamType;
	private int width;
	private int height;
	private float zoomScale = 1.0f;
	private boolean twoWayAudio;
	private boolean fullDuplex;
	/**
	 * Starts true, so a new device reads as G.711 audio until setG711Audio(false).
	 */
	private boolean g711Audio = true;
	/**
	 * Each family flag is an independent boolean, false by default. Setting one does not clear the
	 * others, so a device can report more than one family.
	 */
	private boolean family942, family1100, family931, family5222, model940L, notLegacy;

	private String title = "";
	private String artist = "";
	private String genre = "";
	private String compoundSpec = "";
	private String extraCompoundSpec = "";
	/**
	 * sampleRate and bitRate are written only through the protected applySampleRate and
	 * applyBitRate, so outside this package only subclasses change them.
	 */
	private int sampleRate;
	private int bitRate;
	private int frameRate;
	private short channelCount = 1;
	private int rotation;
	private boolean altStreamTypes;
	private boolean fixedStreamType;
	private boolean cmChecked;
	private String bitRateText;
	private String sampleRateText;
	/**
	 * Starts at TUNNEL_CONN_TYPE_INIT until a connection type is set.
	 */
	private TunnelWorker.ConnectionType connectionType = TunnelWorker.ConnectionType.TUNNEL_CONN_TYPE_INIT;
	/**
	 * isFirmwareUpToDate inverts this, so a new device counts as up to date until
	 * setFirmwareOutdated(true) is called.
	 */
	private boolean firmwareOutdated;
	private int status;
	private int accessLevel;
	private String timeZone = "";
	private String extraInfo = "";
	private String resolutionText = "";

	public ModelInfo getModelInfo() {
		return modelInfo;
	}

	/**
	 * ModelInfo is an inner class, so a new one is created from a device instance, as in
	 * device.new ModelInfo().
	 */
	public void setModelInfo(ModelInfo modelInfo) {
		this.modelInfo = modelInfo;
	}

	/**
	 * Only reports the flag. setAlternateModel does not copy or swap the two sets.
	 */
	public boolean usesAlternateModelInfo() {
		return alternateModel;
	}

	public void setAlternateModel(boolean alternateModel) {
		this.alternateModel = alternateModel;
	}

	public ModelInfo getConnectionInfo() {
		return connectionInfo;
	}

	public void setConnectionInfo(ModelInfo connectionInfo) {
		this.connectionInfo = connectionInfo;
	}

	public ModelInfo getRemoteOptions() {
		return remoteOptions;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	/**
	 * False for null or empty text. Any other text counts, with no check of the MAC's format.
	 */
	public boolean hasMac() {
		return macAddress != null && !macAddress.isEmpty();
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public String getModelType() {
		return modelType;
	}

	public void setModelType(String modelType) {
		this.modelType = modelType;
	}

	public int getModelCode() {
		return modelCode;
	}

	public void setModelCode(int modelCode) {
		this.modelCode = modelCode;
	}

	/** The device number (mydlink number) as text: one value with getMydlinkNo. */
	public String getDeviceId() {
		// The text form of mydlinkNo, so a new device gives "0".
		return String.valueOf(mydlinkNo);
	}

	public void setDeviceId(String deviceId) {
		// Parses the text as a decimal int, so "00123" is stored as 123 and read back by
		// getDeviceId as "123". Null, empty, non-numeric or out-of-range text throws
		// NumberFormatException and leaves the old number in place.
		this.mydlinkNo = Integer.parseInt(deviceId);
	}

	public String getDeviceKey() {
		return deviceKey;
	}

	public void setDeviceKey(String deviceKey) {
		this.deviceKey = deviceKey;
	}

	public int getMydlinkNo() {
		return mydlinkNo;
	}

	public void setMydlinkNo(int mydlinkNo) {
		this.mydlinkNo = mydlinkNo;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getHttpPort() {
		return httpPort;
	}

	public void setHttpPort(int httpPort) {
		this.httpPort = httpPort;
	}

	public int getHttpsPort() {
		return httpsPort;
	}

	public void setHttpsPort(int httpsPort) {
		this.httpsPort = httpsPort;
	}

	public int getRtspPort() {
		return rtspPort;
	}

	public void setRtspPort(int rtspPort) {
		this.rtspPort = rtspPort;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public String getHardwareVersion() {
		return hardwareVersion;
	}

	public void setHardwareVersion(String hardwareVersion) {
		this.hardwareVersion = hardwareVersion;
	}

	public String getAgentVersion() {
		return agentVersion;
	}

	public void setAgentVersion(String agentVersion) {
		this.agentVersion = agentVersion;
	}

	public String getFwDate() {
		return fwDate;
	}

	public void setFwDate(String fwDate) {
		this.fwDate = fwDate;
	}

	public String getPublicIp() {
		return publicIp;
	}

	public void setPublicIp(String publicIp) {
		this.publicIp = publicIp;
	}

	public int getPublicPort() {
		return publicPort;
	}

	public void setPublicPort(int publicPort) {
		this.publicPort = publicPort;
	}

	public String getLocalIp() {
		return localIp;
	}

	public void setLocalIp(String localIp) {
		this.localIp = localIp;
	}

	public int getLocalPort() {
		return localPort;
	}

	public void setLocalPort(int localPort) {
		this.localPort = localPort;
	}

	public String getAdminName() {
		return adminName;
	}

	public void setAdminName(String adminName) {
		this.adminName = adminName;
	}

	public String getAdminPassword() {
		return adminPassword;
	}

	public void setAdminPassword(String adminPassword) {
		this.adminPassword = adminPassword;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getAddedTime() {
		return addedTime;
	}

	public void setAddedTime(String addedTime) {
		this.addedTime = addedTime;
	}

	public DeviceKind getDeviceKind() {
		return deviceKind;
	}

	public void setDeviceKind(DeviceKind deviceKind) {
		this.deviceKind = deviceKind;
	}

	public boolean isNvr() {
		return deviceKind == DeviceKind.NVR_DEVICE;
	}

	public ModelType getConnectionState() {
		return connectionState;
	}

	public void setConnectionState(ModelType connectionState) {
		this.connectionState = connectionState;
	}

	public CameraVendor getVendor() {
		return vendor;
	}

	public void setVendor(CameraVendor vendor) {
		this.vendor = vendor;
	}

	/** The cloud's online state; a camera found on the LAN (local) answers there, so it is online. */
	public boolean isOnline() {
		// setOnline(false) still leaves this true while local is set. Both fields must be false
		// for the device to read as offline.
		return online || local;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	public boolean isPrimary() {
		return primary;
	}

	public void setPrimary(boolean primary) {
		this.primary = primary;
	}

	public boolean isShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	public Boolean getRegistered() {
		return registered;
	}

	public void setRegistered(Boolean registered) {
		this.registered = registered;
	}

	/** Bit 2: the device takes HTTPS. */
	public int getCapabilityFlags() {
		return capabilityFlags;
	}

	public void setCapabilityFlags(int capabilityFlags) {
		this.capabilityFlags = capabilityFlags;
	}

	public Resolution getResolution() {
		return resolution;
	}

	public void setResolution(Resolution resolution) {
		this.resolution = resolution;
	}

	public ProfileInfo getProfileInfo() {
		return profileInfo;
	}

	public void setProfileInfo(ProfileInfo profileInfo) {
		this.profileInfo = profileInfo;
	}

	public List<ProfileInfo> getProfileInfoList() {
		return profileInfoList;
	}

	/**
	 * Keeps the caller's list itself, so later changes to that list show here.
	 */
	public void setProfileInfoList(List<ProfileInfo> profileInfoList) {
		this.profileInfoList = profileInfoList;
	}

	/** The resolutions the device streams in. */
	public List<Resolution> getSupportProfileList() {
		// Returns the stored list itself, or null before a list is set.
		return supportProfileList;
	}

	public void setSupportProfileList(List<Resolution> supportProfileList) {
		this.supportProfileList = supportProfileList;
	}

	public boolean isMultiProfile() {
		return multiProfile;
	}

	public void setMultiProfile(boolean multiProfile) {
		this.multiProfile = multiProfile;
	}

	/**
	 * A separate flag, not derived from getSupportProfileList, so it can be true while that list
	 * is null or empty.
	 */
	public boolean hasSupportProfiles() {
		return hasSupportProfiles;
	}

	public void setHasSupportProfiles(boolean hasSupportProfiles) {
		this.hasSupportProfiles = hasSupportProfiles;
	}

	/** Video rotation the live view applies. */
	public int getRotation() {
		return rotation;
	}

	/** Stream type numbering: a model either uses the alternate pair (5/6) or one fixed type (2). */
	public boolean usesAltStreamTypes() {
		return altStreamTypes;
	}

	public boolean usesFixedStreamType() {
		return fixedStreamType;
	}

	/** Set when the device was checked as a CM model, whose audio is known without asking it. */
	public boolean isCmChecked() {
		return cmChecked;
	}

	/** Audio bit rate and sample rate as the device reports them, as text. */
	public String getBitRateText() {
		return bitRateText;
	}

	public void setBitRateText(String bitRateText) {
		this.bitRateText = bitRateText;
	}

	public String getSampleRateText() {
		return sampleRateText;
	}

	public void setSampleRateText(String sampleRateText) {
		this.sampleRateText = sampleRateText;
	}

	public int getStreamType() {
		return streamType;
	}

	public void setStreamType(int streamType) {
		this.streamType = streamType;
	}

	/**
	 * width and height start at 0 until the stream size is set.
	 */
	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public float getZoomScale() {
		return zoomScale;
	}

	public void setZoomScale(float zoomScale) {
		this.zoomScale = zoomScale;
	}

	public boolean isTwoWayAudio() {
		return twoWayAudio;
	}

	public void setTwoWayAudio(boolean twoWayAudio) {
		this.twoWayAudio = twoWayAudio;
	}

	public boolean isFullDuplex() {
		return fullDuplex;
	}

	/** How the device is reached: local, remote tunnel or relay. */
	public TunnelWorker.ConnectionType getConnectionType() {
		return connectionType;
	}

	public void setConnectionType(TunnelWorker.ConnectionType connectionType) {
		this.connectionType = connectionType;
	}

	/** Push-to-talk over dgtalkie: the two-way audio capability. */
	public boolean isDgtalkieSupported() {
		// Reads the same field as isTwoWayAudio, so setTwoWayAudio controls both.
		return twoWayAudio;
	}

	/** With both talk modes supported, the full-duplex one is preferred when the device has it. */
	public boolean prefersAltTalkMode() {
		// Reads the same field as isFullDuplex, so setFullDuplex decides this too.
		return fullDuplex;
	}

	/** The DCS-940L family streams µ-law audio in 20-byte packet headers. */
	public boolean isUlaw() {
		// Reads the same field as is940L, so set940L changes both.
		return model940L;
	}

	public void setFullDuplex(boolean fullDuplex) {
		this.fullDuplex = fullDuplex;
	}

	public boolean isG711Audio() {
		return g711Audio;
	}

	public void setG711Audio(boolean g711Audio) {
		this.g711Audio = g711Audio;
	}

	public boolean is942Family() {
		return family942;
	}

	public void set942Family(boolean value) {
		this.family942 = value;
	}

	public boolean is1100Family() {
		return family1100;
	}

	public void set1100Family(boolean value) {
		this.family1100 = value;
	}

	public boolean is931Family() {
		return family931;
	}

	public void set931Family(boolean value) {
		this.family931 = value;
	}

	public boolean is5222Family() {
		return family5222;
	}

	public void set5222Family(boolean value) {
		this.family5222 = value;
	}

	public boolean is940L() {
		return model940L;
	}

	public void set940L(boolean value) {
		this.model940L = value;
	}

	/**
	 * A field of its own, not tied to modelInfo.legacyDevice, which withFeatureNames sets from
	 * feature 1102.
	 */
	public boolean isNotLegacy() {
		return notLegacy;
	}

	public void setNotLegacy(boolean value) {
		this.notLegacy = value;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getGenre() {
		return genre;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}

	public String getCompoundSpec() {
		return compoundSpec;
	}

	public void setCompoundSpec(String compoundSpec) {
		this.compoundSpec = compoundSpec;
	}

	public String getExtraCompoundSpec() {
		return extraCompoundSpec;
	}

	public void setExtraCompoundSpec(String extraCompoundSpec) {
		this.extraCompoundSpec = extraCompoundSpec;
	}

	/**
	 * Returns 0 until a subclass applies a rate.
	 */
	public int getSampleRate() {
		return sampleRate;
	}

	protected void applySampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public int getBitRate() {
		return bitRate;
	}

	protected void applyBitRate(int bitRate) {
		this.bitRate = bitRate;
	}

	/** The stream size as shown, e.g. "1280 x 720". */
	public String getResolutionText() {
		return resolutionText;
	}

	public void setResolutionText(String resolutionText) {
		this.resolutionText = resolutionText;
	}

	public int getFrameRate() {
		return frameRate;
	}

	public void setFrameRate(int frameRate) {
		this.frameRate = frameRate;
	}

	/**
	 * The count is a short that defaults to 1. Callers pass (short) 2, because a call does not
	 * narrow an int argument, even a literal.
	 */
	public short getChannelCount() {
		return channelCount;
	}

	public void setChannelCount(short channelCount) {
		this.channelCount = channelCount;
	}

	public boolean isFirmwareUpToDate() {
		return !firmwareOutdated;
	}

	public void setFirmwareOutdated(boolean firmwareOutdated) {
		this.firmwareOutdated = firmwareOutdated;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setAccessLevel(int accessLevel) {
		this.accessLevel = accessLevel;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}
}
