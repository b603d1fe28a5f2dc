/*
 * Represents one baby camera for the app. It extends the shared device entity with local
 * connection data, settings flags and a DeviceConnector that does the network work.
 * createConnector picks a connector subclass and device-list images from the camera model,
 * registers this object as the connector's status listener and attaches a fresh Channel. Activate
 * and ActivateControlClient then open the live stream and the control client, and the Deactivate
 * pair closes them. Connector events arrive through the IConnectorStatusListener callbacks, and
 * some are relayed to one outside listener. Most other methods pass straight through to the
 * connector or the channel, so they need createConnector to have run first; a few start background
 * threads for music and screenshots.
 */
package com.drarano.mydlinkbaby.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.drarano.mydlinkbaby.R;
import com.drarano.mydlinkbaby.Utils.BabyCamUtil;
import com.drarano.mydlinkbaby.datatype.ScreenSize;
import com.drarano.mydlinkbaby.datatype.ThermometerInfo;
import com.drarano.mydlinkbaby.datatype.WifiSSIDData;
import com.jalsalor.debug.LogEx;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class Device extends com.drarano.mydlink.entity.Device implements IConnectorStatusListener
{
	private static final String			TAG							= "Device";
	/**
	 * Guards Activate so a second call does nothing until Deactivate clears it; it is set even
	 * when no connector exists yet.
	 */
	private boolean						_isActivated				= false;
	private boolean						_isCtrlActivated			= false;
	/**
	 * Host address used to build the connector and sent to it again in Activate,
	 * ActivateControlClient and switchWifiAP.
	 */
	private String						_reachableIP				= "";
	/**
	 * Main port, defaulting to 80; setPort also copies it to the connector.
	 */
	private int							_reachablePort				= 80;
	/**
	 * Second port kept separately: setPort sets both ports, while setPortEx changes only this one,
	 * so call setPortEx after setPort when the two must differ.
	 */
	private int							_reachablePortEx			= 80;
	/**
	 * Built by createConnector and null until then; the pass-through methods below dereference it
	 * without a check.
	 */
	private DeviceConnector				_connector					= null;
	/**
	 * The single outside listener that receives relayed live-play, audio-out and music-start
	 * events; when it is null, events stop here.
	 */
	private IConnectorStatusListener	_listener					= null;
	private String						_userName					= null;
	private String						_deviceType					= null;
	/**
	 * Kept alongside the parent's copy by setMydlinkNo; getMydlinkNo reads this field.
	 */
	private String						_mydlinkNo					= null;
	private String						_lastAccessTime				= null;
	/**
	 * Created only by createConnector for baby-cam models; Activate, Deactivate, destroy and the
	 * counter and recording methods use it directly.
	 */
	private Channel						_channel;
	private boolean						_temperatureUnit			= true;
	private int							_durationLullaby			= 0;
	private String						_externalDeviceModelName	= null;
	private String						_deviceNickName				= null;
	private String						_signalAddress				= null;
	private int							_initStage					= 0;
	private boolean						_firstTimeToConnect			= true;
	private boolean						_playAudioInBackground		= false;
	private boolean						_passNotificationForAdjustFocus = false;
	private int							_liveVideoProfile			= 0;
	private int							_eventSound					= 0;
	/**
	 * Passed as the first argument to the connector's activate call; defaults to 4.
	 */
	private int							_profileID					= 4;
	private String						_deviceLanMacAddress		= null;
	/**
	 * Version stored by set_fw_ver, separate from getFirmwareVersion, which asks the connector.
	 */
	private String						_firmwareVersion			= null;
	private boolean						_fw_uptodate				= true;
	private boolean						_bCloudFocus				= false;
	private boolean						_fw_upgrading				= false;
	private long						_fw_upgradeStartTime		= 0;
	/**
	 * Set true when live play starts and false when it fails; setConnectionStatus can also write
	 * it.
	 */
	private boolean						_connectionStatus			= false;
	/**
	 * Live thumbnail replaced by fetchCameraScreenshot; getCamImg shows it only when _permission
	 * is true.
	 */
	private Bitmap 						_imgCam						= null;
	private Bitmap 						_imgCamDisable				= null;
	/**
	 * Static, so the first Device built while Core has a context decodes these icons once, and
	 * every later instance shares them.
	 */
	private static Bitmap						_imgNoSignalPhone			= null;
	private static Bitmap						_imgNoSignalPad				= null;
	/**
	 * Model ID from DeviceConnector.getDeviceModelID, set in createConnector and 0 until then; it
	 * also gates the music-start event in onPlayMusicFile.
	 */
	private int							_modelID					= 0;
	private boolean						_gcmOn						= false;
	private boolean						_motionEventNotify			= true;
	private boolean						_soundEventNotify			= true;
	private boolean						_temperatureEventNotify		= true;
	private boolean						_permission					= false;
	/**
	 * Captured when the object is built; the constructor and createConnector read the context and
	 * the tablet flag through it.
	 */
	private Core						_system						= Core.getCoreInstance();

	public void set_device_model(String device_model)
	{
		super.setDeviceModel(device_model);
	}
	
	public int get_device_model_id()
	{
		return _modelID;
	}
	public Channel getChannels()
	{
		return _channel;
	}

	/**
	 * Decodes each shared icon only if it is not loaded yet and Core already has a context; with
	 * no context the icons stay null and a later construction tries again.
	 */
	public Device()
	{
		_connector = null;
		if (_imgNoSignalPhone == null && _system.getContext() != null)
		{
			_imgNoSignalPhone = BitmapFactory.decodeResource(_system.getContext().getResources(), R.drawable.devicelist_deviceicon_phone);
		}

		if (_imgNoSignalPad == null && _system.getContext() != null)
		{
			_imgNoSignalPad = BitmapFactory.decodeResource(_system.getContext().getResources(), R.drawable.devicelist_deviceicon_pad);
		}
	}

	/**
	 * Needs _channel, so it works only after createConnector has created one.
	 */
	public void destroy()
	{
		_channel.destroy();
	}


	/**
	 * Reads the Device held by profile, which may be a different instance from this one. It builds
	 * the connector from that device's IP, port and password, but stores the connector, model ID
	 * and images on this object. Returns the connector, or null when a baby-cam model matches no
	 * case and no connector exists yet.
	 */
	public DeviceConnector createConnector(Profile profile)
	{
		Device devToBeConnected = (Device) profile.getItem();
		if (DeviceConnector.isBabyCamModel(devToBeConnected.getDeviceModel()))
		{
			
			// Stored on this device and read by the switch below.
			_modelID = DeviceConnector.getDeviceModelID(devToBeConnected.getDeviceModel()); 
			// Model IDs as returned by DeviceConnector.getDeviceModelID
			switch (_modelID)
			{
			// Each case loads the pad or phone artwork pair according to Core's tablet flag, then
			// builds the connector subclass for that model with the user name admin.
			case DeviceConnector.ID_MODEL_700:
				if (_system.isTablet())
				{
					_imgCam = BitmapFactory.decodeResource(_system.getContext().getResources(), R.drawable.cam700l_pad);
					_imgCamDisable = BitmapFactory.decodeResource(_system.getContext().getResources(), R.drawable.cam700l_disabled_pad);
					
				}
				else
				{
					_imgCam = BitmapFactory.decodeResource(_system.getContext().getResources(), R.drawable.cam700l);
					_imgCamDisable = BitmapFactory.decodeResource(_system.getContext().getResources(), R.drawable.cam700l_disabled);
				}
				_connector = new BabyCam700Connector(devToBeConnected._reachableIP, devToBeConnected._reachablePort, "admin", devToBeConnected.getDevicePassword());
				break;
			case DeviceConnector.ID_MODEL_800:
				if (_system.isTablet())
				{
					_imgCam = BitmapFactory.decodeResource(_system.getContext().getResources(), R.drawable.cam800l_pad);
					_imgCamDisable = BitmapFactory.decodeResource(_system.getContext().getResources(), R.drawable.cam800l_disabled_pad);
				}
				else
				{
					_imgCam = BitmapFactory.decodeResource(_system.getContext().getResources(), R.drawable.cam800l);
					_imgCamDisable = BitmapFactory.decodeResource(_system.getContext().getResources(), R.drawable.cam800l_disabled);
				}
				_connector = new BabyCam800Connector(devToBeConnected._reachableIP, devToBeConnected._reachablePort, "admin", devToBeConnected.getDevicePassword());
				break;
			case DeviceConnector.ID_MODEL_850:
				if (_system.isTablet())
				{
					_imgCam = BitmapFactory.decodeResource(_system.getContext().getResources(), R.drawable.cam850l_pad);
					_imgCamDisable = BitmapFactory.decodeResource(_system.getContext().getResources(), R.drawable.cam850l_disabled_pad);
				}
				else
				{
					_imgCam = BitmapFactory.decodeResource(_system.getContext().getResources(), R.drawable.cam850l);
					_imgCamDisable = BitmapFactory.decodeResource(_system.getContext().getResources(), R.drawable.cam850l_disabled);
				}
				_connector = new BabyCam850Connector(devToBeConnected._reachableIP, devToBeConnected._reachablePort, "admin", devToBeConnected.getDevicePassword());
				break;
			case DeviceConnector.ID_MODEL_855:
				if (_system.isTablet())
				{
					_imgCam = BitmapFactory.decodeResource(_system.getContext().getResources(), R.drawable.cam855l_pad);
					_imgCamDisable = BitmapFactory.decodeResource(_system.getContext().getResources(), R.drawable.cam855l_disabled_pad);
				}
				else
				{
					_imgCam = BitmapFactory.decodeResource(_system.getContext().getResources(), R.drawable.cam855l);
					_imgCamDisable = BitmapFactory.decodeResource(_system.getContext().getResources(), R.drawable.cam855l_disabled);
				}
				_connector = new BabyCam855Connector(devToBeConnected._reachableIP, devToBeConnected._reachablePort, "admin", devToBeConnected.getDevicePassword());
				break;
			case DeviceConnector.ID_MODEL_820:
				if (_system.isTablet())
				{
					_imgCam = BitmapFactory.decodeResource(_system.getContext().getResources(), R.drawable.cam820l_pad);
					_imgCamDisable = BitmapFactory.decodeResource(_system.getContext().getResources(), R.drawable.cam820l_disabled_pad);
				}
				else
				{
					_imgCam = BitmapFactory.decodeResource(_system.getContext().getResources(), R.drawable.cam820l);
					_imgCamDisable = BitmapFactory.decodeResource(_system.getContext().getResources(), R.drawable.cam820l_disabled);
				}
				_connector = new BabyCam820Connector(devToBeConnected._reachableIP, devToBeConnected._reachablePort, "admin", devToBeConnected.getDevicePassword());
				break;
			case DeviceConnector.ID_MODEL_825:
				if (_system.isTablet())
				{
					_imgCam = BitmapFactory.decodeResource(_system.getContext().getResources(), R.drawable.cam825l_pad);
					_imgCamDisable = BitmapFactory.decodeResource(_system.getContext().getResources(), R.drawable.cam825l_disabled_pad);
				}
				else
				{
					_imgCam = BitmapFactory.decodeResource(_system.getContext().getResources(), R.drawable.cam825l);
					_imgCamDisable = BitmapFactory.decodeResource(_system.getContext().getResources(), R.drawable.cam825l_disabled);
				}
				_connector = new BabyCam825Connector(devToBeConnected._reachableIP, devToBeConnected._reachablePort, "admin", devToBeConnected.getDevicePassword());
				break;
			}

			// With no case matched, _connector keeps its earlier value; only when that value is
			// null does the method log and return null.
			if (_connector == null)
			{
				LogEx.e(TAG, "Unsupported device ID: " + devToBeConnected.get_device_model_id());
				return null;
			}
			// Registering this object makes connector callbacks reach the overrides below, which
			// forward some of them to _listener.
			_connector.setConnectorListener(this);

			// Each time a baby-cam model is connected, a new Channel replaces any earlier one and
			// points back to this Device.
			_channel = new Channel();
			_channel.setDevice(this);
		}

		// Also reached for models that are not baby cams, where _channel and _connector hold
		// whatever earlier calls left.
		if (_channel != null)
			_connector.setChannel(_channel);

		return _connector;
	}

	/**
	 * Only one listener is kept; a second call replaces the first.
	 */
	public void setConnectorListener(IConnectorStatusListener listener)
	{
		_listener = listener;
	}

	/**
	 * Runs once per activation cycle. The channel is made active before the connector starts, and
	 * the host info is pushed again so that an IP, port or password changed since createConnector
	 * takes effect. If no connector exists the flag is still set, so later calls do nothing until
	 * Deactivate.
	 */
	public void Activate()
	{
		if (!_isActivated)
		{
			_isActivated = true;

			if (_connector != null)
			{
				_channel.active();
				_connector.setHostInfo(_reachableIP, _reachablePort, "admin", this.getDevicePassword());
				_connector.activate(getProfileID(), 1);
			}
		}
	}

	/**
	 * Uses the same once-only guard as Activate but on its own flag, so the control client can run
	 * without the live stream; it does not touch the channel.
	 */
	public void ActivateControlClient()
	{
		if (!_isCtrlActivated)
		{
			_isCtrlActivated = true;

			if (_connector != null)
			{
				_connector.setHostInfo(_reachableIP, _reachablePort, "admin", this.getDevicePassword());
				_connector.activateCtrl();
			}
		}
	}

	/**
	 * Always clears the flag, even without a connector, then destroys and reinitialises the
	 * channel so the next Activate starts from a fresh channel.
	 */
	public void Deactivate()
	{
		if (_connector != null)
		{
			_connector.deactivate();
		}
		_isActivated = false;
		_channel.destroy();
		_channel.reInit();
	}

	/**
	 * Clears the control flag unconditionally; fetchCameraScreenshot checks this flag to stop its
	 * retries.
	 */
	public void DeactivateControlClient()
	{
		if (_connector != null)
		{
			_connector.deactivateCtrl();
		}
		_isCtrlActivated = false;
	}

	/**
	 * Updates both the stored IP and the live connector, so later activations and requests use the
	 * new address.
	 */
	public void setIp(String ip)
	{
		_reachableIP = ip;
		if (_connector != null)
		{
			_connector.setIp(ip);
		}
	}

	public String getIp()
	{
		return _reachableIP;
	}

	/**
	 * Overwrites the extra port too, so call setPortEx afterwards if it must differ. Only the main
	 * port reaches the connector.
	 */
	public void setPort(int port)
	{
		_reachablePort = port;
		_reachablePortEx = port;
		if (_connector != null)
		{
			_connector.setPort(port);
		}
	}

	public void setPortEx(int port)
	{
		_reachablePortEx = port;
	}

	public int getPort()
	{
		return _reachablePort;
	}

	public int getPortEx()
	{
		return _reachablePortEx;
	}

	/**
	 * Keeps the parent entity and the connector in step, so the next request authenticates with
	 * the new password.
	 */
	public void setDevicePassword(String pwd)
	{
		super.setDevicePassword(pwd);
		if (_connector != null)
		{
			_connector.setDevicePassword(pwd);
		}
	}

	/**
	 * The listener is called before the status flag is set, so a listener that reads
	 * getConnectionStatus inside the callback still sees the previous value.
	 */
	@Override
	public void onLiveStartPlay()
	{
		if (_listener != null)
		{
			_listener.onLiveStartPlay();
		}
		_connectionStatus = true;
	}

	/**
	 * Same order as onLiveStartPlay: the listener is called first, then the flag drops to false.
	 */
	@Override
	public void onLiveStartPlayFail(DeviceConnector.DeviceConnectorError reason)
	{
		if (_listener != null)
		{
			_listener.onLiveStartPlayFail(reason);
		}
		_connectionStatus = false;
	}

	/**
	 * Playback and recording callbacks are accepted but ignored here.
	 */
	@Override
	public void onPlaybackStartPlay(String start, String end)
	{
	}

	@Override
	public void onPlaybackStartPlayFail(DeviceConnector.DeviceConnectorError reason)
	{
	}

	public void onRecordOff()
	{
	}

	public void onRecAlways()
	{
	}

	public void onRecSchedule()
	{
	}

	public void onRecMotion()
	{
	}

	@Override
	public void onPlaybackPlay()
	{
	}

	@Override
	public void onPlaybackStepNext(long stepTime)
	{
	}

	@Override
	public void onPlaybackStepPrev(long stepTime)
	{
	}

	@Override
	public void onTimeCode(long videoTime)
	{
	}

	@Override
	public void onPlaybackGotoTime(long gotoTime)
	{
	}

	@Override
	public void onPlaybackPause()
	{
	}

	@Override
	public void onPlaybackStop()
	{
	}

	/**
	 * The counter methods read and reset per-event counts kept by the channel; they need the
	 * _channel created by createConnector.
	 */
	public int getMotion()
	{
		return _channel.getMotionCount();
	}

	public void resetMotion()
	{
		_channel.resetMotion();
	}

	public int getSound()
	{
		return _channel.getSoundCount();
	}

	public void resetSound()
	{
		_channel.resetSound();
	}

	public int getHot()
	{
		return _channel.getHotCount();
	}

	public void resetHot()
	{
		_channel.resetHot();
	}

	public int getCold()
	{
		return _channel.getColdCount();
	}

	public void resetCold()
	{
		_channel.resetCold();
	}

	/**
	 * Both readings come from the channel; the unit choice is stored separately through
	 * setTemperatureUnit.
	 */
	public int getTemperatureC()
	{
		return _channel.getTemperatureC();
	}

	public int getTemperatureF()
	{
		return _channel.getTemperatureF();
	}

	public void setPlayLullaby(boolean isPlay)
	{
		_channel.setPlayLullaby(isPlay);
	}

	public boolean isPlayLullaby()
	{
		return _channel.isPlayLullaby();
	}

	public boolean isSpeaking()
	{
		return _channel.isSpeaking();
	}

	public boolean startRecording(Context ctx)
	{
		return _channel.startRecording(ctx);
	}

	public void stopRecording()
	{
		_channel.stopRecording();
	}

	public boolean isRecording()
	{
		return _channel.isRecording();
	}

	public void setPlayEventSoundInBackground(boolean enable)
	{
		_channel.setPlayEventSoundInBackground(enable);
	}

	/**
	 * Writes the channel's _playSound flag directly rather than through a method.
	 */
	public void setSoundOn()
	{
		_channel._playSound = true;
	}

	public void setSoundOff()
	{
		_channel._playSound = false;
	}

	/**
	 * Locks on the connector so start and stop requests made through startSpeaker and stopSpeaker
	 * from different threads run one at a time.
	 */
	public void startSpeaker()
	{
		synchronized (_connector)
		{
			_connector.startAudioOut();
		}
	}

	public void stopSpeaker()
	{
		synchronized (_connector)
		{
			_connector.stopAudioOut();
		}
	}

	/**
	 * The value is stored here and passed to playMusicFile by onPlayMusicFile; this class does no
	 * unit conversion.
	 */
	public int getLullabyDuration()
	{
		return _durationLullaby;
	}

	public void setLullabyDuration(int value)
	{
		_durationLullaby = value;
	}

	public void setUsername(String username)
	{
		_userName = username;
	}

	public String getUsername()
	{
		return _userName;
	}

	public void setDeviceType(String deviceType)
	{
		_deviceType = deviceType;
	}

	public String getDeviceType()
	{
		return _deviceType;
	}

	/**
	 * Stores the number both locally and in the parent; getMydlinkNo returns the local copy.
	 */
	public void setMydlinkNo(String mydlinkno)
	{
		_mydlinkNo = mydlinkno;
		super.setMydlinkNo(mydlinkno);
	}

	public String getMydlinkNo()
	{
		return _mydlinkNo;
	}

	public void setLastAccessTime(String lastAccessTime)
	{
		_lastAccessTime = lastAccessTime;
	}

	public String getLastAccessTime()
	{
		return _lastAccessTime;
	}

	public void setTemperatureUnit(boolean value)
	{
		_temperatureUnit = value;
	}

	public boolean getTemperatureUnit()
	{
		return _temperatureUnit;
	}

	public String getExternalDeviceModelName()
	{
		return _externalDeviceModelName;
	}

	public void setExternalDeviceModelName(String value)
	{
		_externalDeviceModelName = value;
	}

	public String getDeviceNickName()
	{
		return _deviceNickName;
	}

	public void setDeviceNickName(String value)
	{
		_deviceNickName = value;
	}

	public String getSignalAddress()
	{
		return _signalAddress;
	}

	public void setSignalAddress(String value)
	{
		_signalAddress = value;
	}

	public int getInitStage()
	{
		return _initStage;
	}

	public void setInitStage(int value)
	{
		_initStage = value;
	}

	public boolean isFirstTimeToConnect()
	{
		return _firstTimeToConnect;
	}

	public void setFirstTimeToConnect(boolean value)
	{
		_firstTimeToConnect = value;
	}

	public boolean isPlayAudioInBackground()
	{
		return _playAudioInBackground;
	}

	public void setPlayAudioInBackground(boolean value)
	{
		_playAudioInBackground = value;
	}

	public boolean isPassNotifyAdjustFocus()
	{
		return _passNotificationForAdjustFocus;
	}

	public void setPassNotifyAdjustFocus(boolean value)
	{
		_passNotificationForAdjustFocus = value;
	}

	public int getLiveVideoProfile()
	{
		return _liveVideoProfile;
	}

	public void setLiveVideoProfile(int value)
	{
		_liveVideoProfile = value;
	}

	public int getEventSound()
	{
		return _eventSound;
	}

	public void setEventSound(int value)
	{
		_eventSound = value;
	}

	public int getProfileID()
	{
		return _profileID;
	}

	public void setProfileID(int id)
	{
		_profileID = id;
	}

	/**
	 * Needs a connector, because it uses the connector's single-address flag. With one address it
	 * returns the parent's MAC; otherwise it returns the separate LAN address stored by
	 * setLanMacAddress.
	 */
	public String getLanMacAddress()
	{
		if (_connector.isSingleMacAddress())
			return getMac();
		else
			return _deviceLanMacAddress;
	}

	/**
	 * Takes one MAC value and splits it into the parent's MAC and the LAN MAC. With one address
	 * per device, both get the same value; otherwise BabyCamUtil derives an AP address for the
	 * parent and a LAN address from the value.
	 */
	public void setLanMacAddress(String value)
	{
		if(_connector != null)
		{
			if (_connector.isSingleMacAddress())
			{
				setMac(value);
				_deviceLanMacAddress = value;
			}
			else
			{
				setMac(BabyCamUtil.getApMacAddress(value));
				_deviceLanMacAddress = BabyCamUtil.getLanMacAddress(value);
			}
		}
		else
		{
			// Without a connector, the decision comes from the model name through
			// DeviceConnector.isOnlyOneMacAddress, so this branch works before createConnector.
			if(DeviceConnector.isOnlyOneMacAddress(getDeviceModel()))
			{
				setMac(value);
				_deviceLanMacAddress = value;				
			}
			else
			{
				setMac(BabyCamUtil.getApMacAddress(value));
				_deviceLanMacAddress = BabyCamUtil.getLanMacAddress(value);
			}
		}

	}

	public void onAudioOutStart()
	{
		if (_listener != null)
			_listener.onAudioOutStart();
	}

	/**
	 * Stops audio out on the connector before telling the listener, so the listener sees the
	 * connector already stopped.
	 */
	public void onAudioOutFail()
	{
		_connector.stopAudioOut();
		if (_listener != null)
			_listener.onAudioOutFail();
	}

	/**
	 * From here on, most methods pass through to the connector unchanged and return its result;
	 * they need createConnector to have run.
	 */
	public String checkCameraNickName()
	{
		return _connector.checkCameraNickName();
	}

	public boolean changeCameraNickName(String nickname)
	{
		return _connector.changeCameraNickName(nickname);
	}

	public ThermometerInfo checkThermalDetectionConfiguration()
	{
		return _connector.checkThermalDetectionConfiguration();
	}

	public boolean changeThermalDetectionConfiguration(boolean enable, boolean alertHot, boolean alertCool, int hot, int cool, boolean isCelsius)
	{
		return _connector.changeThermalDetectionConfiguration(enable, alertHot, alertCool, hot, cool, isCelsius);
	}

	public int checkDayNightMode()
	{
		return _connector.checkDayNightMode();
	}

	public void changeDayNightMode(int mode)
	{
		_connector.changeDayNightMode(mode);
	}

	public boolean checkLedStatus()
	{
		return _connector.checkLedStatus();
	}

	public int checkMotionDetectionStatus()
	{
		return _connector.checkMotionDetectionStatus();
	}

	public boolean changeMotionDetectionStatus(boolean motion, int sen)
	{
		return _connector.changeMotionDetectionStatus(motion, sen);
	}

	public boolean changeMotionDetection(boolean motion, String mask, int sen)
	{
		return _connector.changeMotionDetection(motion, mask, sen);
	}

	public int checkEnvironmentalSoundValue()
	{
		return _connector.checkEnvironmentalSoundValue();
	}

	public int checkSoundDetectionStatus()
	{
		return _connector.checkSoundDetectionStatus();
	}

	public boolean changeSoundDetectionStatus(boolean enable, int sen)
	{
		return _connector.changeSoundDetectionStatus(enable, sen);
	}

	public ScreenSize checkMainVideoSize()
	{
		return _connector.checkVideoSize();
	}

	public boolean checkResolution()
	{
		return _connector.checkResolution();
	}

	/**
	 * 0 selects 360p; any other value, including a negative one, selects 720p.
	 */
	public boolean changeLiveOptionResolution(int opt)
	{
		return opt == 0 ? _connector.changeLiveResolutionTo360P() : _connector.changeLiveResolutionTo720P();
	}

	public int checkMainVideoBrightness()
	{
		return _connector.checkVideoBrightness();
	}

	public int checkCameraSpeakerStatus()
	{
		return _connector.checkCameraSpeakerStatus();
	}

	public boolean changeLiveOptionBrightness(int v)
	{
		return _connector.changeVideoBrightness(v);
	}

	public boolean changeLiveOptionSpeakerVolume(int v)
	{
		return _connector.changeLiveCameraSpeakerVolume(v);
	}

	public List<String> getMusicListFromSD()
	{
		return _connector.getMusicListFromSD();
	}


	public void onPlayMusicStart()
	{
	}

	public void onPlayMusicStop()
	{
	}

	/**
	 * Works on a new thread. An idx of -1 or 0 leaves the file name null. A positive idx picks an
	 * SD card entry by 1-based position, URL-encoded as UTF-8, or else a built-in file named with
	 * a leading zero: idx 3 gives 03.mp3 and idx 12 gives 012.mp3. Any playing music is stopped
	 * before the new file plays, and audio out is stopped afterwards.
	 */
	public void onPlayMusicFile(final boolean from_sdcard, final int idx)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				String filename = null;

				if (idx == -1)
					filename = null;
				else if (idx != 0)
				{
					if (from_sdcard)
					{
						List<String> file_list = _connector.getMusicListFromSD();
						// Because idx is 1-based, idx equal to the list size is the last entry. A
						// missing list or a larger idx ends the thread after onPlayMusicStop,
						// which is empty in this class.
						if (file_list == null || idx > file_list.size())
						{
							onPlayMusicStop();
							return;
						}
						try
						{
							// get(idx - 1) turns the 1-based index into a list position; for
							// example, idx 1 reads entry 0.
							filename = URLEncoder.encode(file_list.get(idx - 1), "UTF-8");
						}
						catch (UnsupportedEncodingException e)
						{
							e.printStackTrace();
							onPlayMusicStop();
							return;
						}
					}
					else
					{
						filename = "0" + idx + ".mp3";
					}
				}

				// Stopping first lets the new file replace any music already playing.
				_connector.stopPlayMusic();
				_connector.playMusicFile(from_sdcard, filename, getLullabyDuration());
				_connector.stopAudioOut();

				// Only the 700L, 800L and 850L report the music start to the listener
				if ((_modelID == DeviceConnector.ID_MODEL_700 || _modelID == DeviceConnector.ID_MODEL_800 || _modelID == DeviceConnector.ID_MODEL_850) && _listener != null)
					_listener.onPlayMusicStart();
			}
		}).start();
	}

	/**
	 * Runs the stop on a new thread, so the caller does not wait on the connector.
	 */
	public void stopPlayMusicInBG()
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				_connector.stopPlayMusic();
			}
		}).start();
	}

	public boolean changeLedStatus(boolean b)
	{
		return _connector.changeLedStatus(b);
	}

	public boolean changeSystemLedStatus(boolean b)
	{
		return _connector.changeSystemLedStatus(b);
	}

	/**
	 * Asks the connector on every call, unlike get_fw_ver, which returns the stored field.
	 */
	public String getFirmwareVersion()
	{
		return _connector.getFirmwareVersion();
	}

	public String getAgentVersion()
	{
		return _connector.getAgentVersion();
	}

	public String getDeviceVersionInfo()
	{
		return _connector.getDeviceVersionInfo();
	}

	public String getSystemDateTime()
	{
		return _connector.getSystemDateTime();
	}

	public boolean SyncSystemDateTime(String date, String time, String timezone)
	{
		return _connector.SyncSystemDateTime(date, time, timezone);
	}

	public String getFolderListOfRecordings(String type, int page, int pageSize)
	{
		return _connector.getFolderListOfRecordings(type, page, pageSize);
	}

	public String getFileListOfRecordings(String type, String folder, int page, int pageSize)
	{
		return _connector.getFileListOfRecordings(type, folder, page, pageSize);
	}

	public List<WifiSSIDData> surveyWifiHotSpotData()
	{
		return _connector.surveyWifiHotSpotData();
	}

	public boolean configWifi(WifiSSIDData apData, String password)
	{
		return _connector.configWifi(apData, password);
	}

	public WifiSSIDData checkWifiSetting()
	{
		return _connector.checkWifiSetting();
	}

	/**
	 * Sends the stored IP, port and password along, so the connector can address the camera for
	 * the switch.
	 */
	public boolean switchWifiAP(boolean enable)
	{
		return _connector.switchWifiAP(enable, _reachableIP, _reachablePort, this.getDevicePassword());
	}

	public String getConfigInfo()
	{
		return _connector.getConfigInfo();
	}

	public void set_CloudFocus(boolean bFocus)
	{
		_bCloudFocus = bFocus;
	}

	public boolean get_CloudFocus()
	{
		return _bCloudFocus;
	}

	public void set_fw_ver(String ver)
	{
		_firmwareVersion = ver;
	}

	public String get_fw_ver()
	{
		return _firmwareVersion;
	}

	public void set_fw_uptodate(boolean b)
	{
		_fw_uptodate = b;
	}

	public boolean is_fw_uptodate()
	{
		return _fw_uptodate;
	}

	public boolean is_fw_upgrading()
	{
		return _fw_upgrading;
	}

	public void set_fw_upgrading(boolean b)
	{
		_fw_upgrading = b;
	}

	public void set_fw_upgradeStartTime(long time)
	{
		_fw_upgradeStartTime = time;
	}

	public long get_fw_upgradeStartTime()
	{
		return _fw_upgradeStartTime;
	}

	public boolean getConnectionStatus()
	{
		return _connectionStatus;
	}

	public void setConnectionStatus(boolean value)
	{
		_connectionStatus = value;
	}

	/**
	 * Returns the live image only when permission is granted and an image exists. Otherwise it
	 * returns the disabled artwork, which stays null until createConnector loads it.
	 */
	public Bitmap getCamImg() {

		if(_permission == true && _imgCam != null)
			return _imgCam;
		else
			return _imgCamDisable;
	}

	public void setCamImg(Bitmap value) {
		_imgCam = value;
	}
	
	/**
	 * Does nothing unless the device is online and the control client is active. On a new thread
	 * it fetches one image, with the admin user name and the current password; responseCode is a
	 * one-element array that BabyCamUtil fills as an out value.
	 */
	public void fetchCameraScreenshot()
	{
		if(getOnline() != true)
			return;
		
		if(_isCtrlActivated == false)
			return;
		
		new Thread(new Runnable() 
		{	
			@Override
			public void run() 
			{
				int[] responseCode = new int[1];
				Bitmap img = BabyCamUtil.fetchCameraScreenshot(_reachableIP, _reachablePort, "admin",getDevicePassword(), responseCode);
				if(img == null)
				{
					// Retry unless the camera rejected the credentials
					if(responseCode[0] != 401)
					{
	
						// Waits one second, then calls this method again, which checks online and
						// control state before starting another thread. The retries therefore end
						// when the device goes offline or DeactivateControlClient runs.
						BabyCamUtil.TakeANap(1000);
						fetchCameraScreenshot();
					}						
				}
				else
				{
					// Replaces the live thumbnail that getCamImg returns.
					_imgCam = img;
				}
			}
		}).start();
		
	}
	
	public boolean setPowerSound(boolean enable)
	{
		return _connector.setPowerSound(enable);
	}
	
	public boolean isPowerSoundOn()
	{
		return _connector.isPowerSoundOn();
	}
	
	public boolean[] checkRecordingState()
	{
		return _connector.checkRecordingState();
	}
	
	public boolean enableMotionRecording(boolean enable)
	{
		return _connector.enableMotionRecording(enable);
	}

	public boolean enableSoundRecording(boolean enable)
	{
		return _connector.enableSoundRecording(enable);
	}
	
	public boolean enableThermalRecording(boolean enable1, boolean enable2)
	{
		return _connector.enableThermalRecording(enable1, enable2);
	}
	
	public void auto_pan()
	{
		_connector.auto_pan();
	}
	
	public void stop_pan()
	{
		_connector.stop_pan();
	}
	
	
	/**
	 * Directions follow a 3x3 keypad: 1 to 3 are the top row from left to right, 4 is left, 5 is
	 * home, 6 is right, and 7 to 9 are the bottom row. Any other value does nothing.
	 */
	public void ptz_move(int direction) {
		switch(direction) {
			case 1:
				_connector.ptz_UpLeft();
				break;
			case 2:
				_connector.ptz_Up();
				break;
			case 3:
				_connector.ptz_UpRight();
				break;
			case 4:
				_connector.ptz_Left();
				break;
			case 5:
				_connector.ptz_Home();
				break;
			case 6:
				_connector.ptz_Right();
				break;
			case 7:
				_connector.ptz_DownLeft();
				break;
			case 8:
				_connector.ptz_Down();
				break;
			case 9:
				_connector.ptz_DownRight();
				break;
		}
	}
	
	public void setPresetPoint(int pnum) {
		_connector.setPresetPoint(pnum);
	}
	
	public void gotoPresetPoint(int pnum) {
		_connector.gotoPresetPoint(pnum);
	}
	public boolean[] surveyPresetPoint() {
		return _connector.surveyPresetPoint();
	}
	
	public boolean isSupportPT()
	{
		return _connector.isSupportPT();
	}
	
	public boolean isSupportHighResolution()
	{
		return _connector.isSupportHighResolution();
	}

	public boolean isSupportThermometer()
	{
		return _connector.isSupportThermometer();
	}
	
	public boolean isSupportSdCard()
	{
		return _connector.isSupportSdCard();
	}
	
	public boolean isSupportAdjustFocus()
	{
		return _connector.isSupportAdjustFocus();
	}
	
	/**
	 * Only stores the flag; nothing in this class acts on it.
	 */
	public void enableGCM(boolean onoff)
	{
		_gcmOn = onoff;
	}
	
	public boolean isGCMEnable()
	{
		return _gcmOn;
	}
	public void setMotionEventNotify(boolean enable) {
		_motionEventNotify = enable;
	}

	public boolean isMotionEventNotify() {
		return _motionEventNotify;
	}

	public void setSoundEventNotify(boolean enable) {
		_soundEventNotify = enable;
	}

	public boolean isSoundEventNotify() {
		return _soundEventNotify;
	}

	public void setTemperatureEventNotify(boolean enable) {
		_temperatureEventNotify = enable;
	}

	public boolean isTemperatureEventNotify() {
		return _temperatureEventNotify;
	}
	/**
	 * Read by getCamImg to choose between the live image and the disabled image.
	 */
	public void setPermission(boolean value) {
		_permission = value;
	}

	public boolean getPermission() {
		return _permission;
	}
	
}
