/*
 * Talks to a network camera over HTTP through two channels: one long-lived socket carries a notify
 * stream of camera status, and many short requests read or change camera settings. connect()
 * creates the AsyncSocket and retries until it connects. didConnectToHost() then sends the
 * notify-stream GET through mediaPlay(). didReadData() strips the HTTP headers, cuts the payload
 * into control records, parses each into NIPCA_CameraStatus and passes it to
 * OnReceiveCameraStatus. Each settings method builds a CGI path, calls the inherited httpRequest
 * while holding _lock, treats a reply containing "Http Request Failed." as failure, and often
 * compares the echoed value with the one it asked for. Read errors lead to a delayed disconnect
 * and reconnect.
 */
package com.drarano.mydlinkbaby.source;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import com.drarano.mydlinkbaby.Utils.AsyncSocket;
import com.drarano.mydlinkbaby.Utils.BabyCamUtil;
import com.drarano.mydlinkbaby.Utils.ByteArrayBufferEx;
import com.drarano.mydlinkbaby.Utils.ID_Defs;
import com.drarano.mydlinkbaby.Utils.OnSocketListener;
import com.drarano.mydlinkbaby.datatype.ScreenSize;
import com.drarano.mydlinkbaby.datatype.ThermometerInfo;
import com.drarano.mydlinkbaby.datatype.WifiSSIDData;
import com.drarano.mydlinkbaby.model.StreamSource;
import com.jalsalor.debug.LogEx;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

public class BabyCam_700_800_ControlClient extends StreamSource
											implements OnSocketListener
{
	public static final String TAG = "BabyCam_700_800_ControlClient";
	
    /**
     * The %d is filled with a direction code, and that code is the only thing that differs between
     * the ptz_ methods. The pan and tilt step sizes are fixed at 10 in the query itself.
     */
    private static final String COMMAND_CONTROLLER_PTZ_CMD = "/pantiltcontrol.cgi?PanSingleMoveDegree=10&TiltSingleMoveDegree=10&PanTiltSingleMove=%d";
    private static final String COMMAND_CONTROLLER_AUTO_PAN = "/config/auto_pan.cgi?act=go";
    private static final String COMMAND_CONTROLLER_STOP_PAN = "/config/auto_pan.cgi?act=stop";
    private static final String COMMAND_CONTROLLER_PRESET = "/config/ptz_preset.cgi?name=%s&act=%s";
    private static final String COMMAND_CONTROLLER_SURVEY_PRESET = "config/ptz_preset_list.cgi";
    private static final String COMMAND_CONTROLLER_SURVEY_WIFI = "sitesurvey.cgi";
    
    /**
     * Socket that carries the notify stream; null means not connected. The reconnect loop in
     * connect() rereads this field on every pass, so setting it to null in disconnect() also ends
     * that loop.
     */
    private AsyncSocket _asyncSocket;
	/**
	 * Serializes the settings requests, so only one of these methods at a time sends a request
	 * from this client and reads its reply.
	 */
	private Object _lock = new Object();

	/**
	 * Parser state for didReadData: it starts as READ_TAG_HTTP_HEADERS and switches to
	 * READ_TAG_STREAM_PAYLOAD once the header block has been consumed. didConnectToHost and
	 * onSocketDidDisconnect set it back to headers.
	 */
	private int _tag = READ_TAG_HTTP_HEADERS;
	
	/**
	 * One status object reused for every control record. It is reset once per didReadData call,
	 * not once per record.
	 */
	NIPCA_CameraStatus _cameraStatus = new NIPCA_CameraStatus();
	
	@Override
	public void initRingBuffer() {
		// The sizes come out as 1024 bytes for a read buffer, 4096 for the header area and 4096
		// for the largest frame. The notify stream carries short text records, not video, so small
		// buffers are enough.
		BUFFER_SIZE = 1024;
		BUFFER_SIZE_FOR_HEADER = BUFFER_SIZE * 4;
		MAX_FRAME_SIZE = (BUFFER_SIZE * 4);
		// The ring buffer is created once and reused afterwards; each call only empties it.
		if(_ringBuff == null)	_ringBuff = new ByteArrayBufferEx(MAX_FRAME_SIZE);
		_ringBuff.clearData();
    }
	
	/**
	 * Sends the notify-stream request on the open socket. The request line and the header block go
	 * out as two writes. The status that comes back only means the request was written, because
	 * this method does not wait for the camera's reply. Without a socket it returns
	 * status_Live_Others.
	 */
	public NIPCA_Client.MediaPlayStatus mediaPlay() {
		NIPCA_Client.MediaPlayStatus status = NIPCA_Client.MediaPlayStatus.status_Live_Others;
	    String urlString = "/users/notify_stream.cgi";
		String req = String.format("GET %s HTTP/1.0\r\n", urlString);
		String host 			;
		String authorization	;
		String useragent		;
		String connection		;
		
		if(_asyncSocket == null) {
			return NIPCA_Client.MediaPlayStatus.status_Live_Others;
		}
		_asyncSocket.writeData(req);
		
		host = String.format("Host: %s\r\n", _host);

		authorization = null;
		// Basic authorization is added only when both user name and password are set. NO_WRAP
		// keeps the Base64 text on one line; a line break inside it would end the header early.
		if(_userName != null && _password != null) {
			String authInput = _userName+":"+_password;
			String auth = Base64.encodeToString( authInput.getBytes(), Base64.NO_WRAP);
			authorization = "Basic "+auth;
			authorization = String.format("Authorization: %s\r\n", authorization);
		}
		
		final String HTTP_AGENT = "MyHttpClient 1.0";
		useragent = String.format("User-Agent: %s\r\n", HTTP_AGENT);
		
		connection = "Connection: Keep-Alive\r\n";
		
		// Picks the header layout with or without the Authorization line, so an unauthenticated
		// request carries no empty header.
		if(authorization != null && !authorization.isEmpty()) {
			req = String.format(Locale.US, "%s%s%s%s\r\n\r\n", host,
					useragent, authorization, connection);
		} else
			req = String.format(Locale.US, "%s%s%s\r\n\r\n", host,
					useragent, connection);
		_asyncSocket.writeData(req);

		status = NIPCA_Client.MediaPlayStatus.Status_Live_Success_And_Start;
		return status;
	}
	
	/**
	 * Sends the video profile change on httpRequestAsync and waits for it through get(), still
	 * holding _lock. The reply is ignored, and interruption or task failure is only printed.
	 */
	public void changeMainVideo(int w, int h, int framerate, int bitrate)
	{
		synchronized (_lock) {
			String strUrl = String.format("config/video.cgi?profileid=1&codec=H.264&resolution=%dx%d&framerate=%d&bitrate=%d", 
										  w, h, framerate, bitrate);
			try {
				new httpRequestAsync().execute(_host, String.valueOf(_port), strUrl).get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The resolution field is split on "x", so a reply of "1280x720" gives width 1280 and height
	 * 720. On failure the ScreenSize is returned as newly constructed.
	 */
	public ScreenSize checkMainVideoSize()
	{
		synchronized (_lock) {
			ScreenSize screenSize = new ScreenSize();
			String strUrl = String.format(Locale.US, "config/video.cgi?profileid=1");
			String strResponse = httpRequest(_host, _port, strUrl, "resolution", null);
			if(null != strResponse && !strResponse.contains("Http Request Failed."))
			{
				String[] size = strResponse.split("x");
				screenSize.width = Integer.valueOf(size[0]);
				screenSize.height = Integer.valueOf(size[1]);
			}
			
			return screenSize;
		}
	}
	
	/**
	 * Despite its name, this returns true only when the camera currently reports exactly 1280x720,
	 * and false for any other size or on failure.
	 */
	public boolean checkResolution()
	{
		synchronized (_lock) {
			boolean bSizeChanged = false;
			String strUrl = String.format(Locale.US, "config/video.cgi?profileid=1");
			String strResponse = httpRequest(_host, _port, strUrl, "resolution", null);
			if(null != strResponse && !strResponse.contains("Http Request Failed."))
			{
				String[] size = strResponse.split("x");
				if(Integer.valueOf(size[0]) == 1280 && 
				   Integer.valueOf(size[1]) == 720)
				{
					bSizeChanged = true;
				}
			}
			
			return bSizeChanged;
		}
	}
	
	public boolean changeLiveResolutionTo360P()
	{
		// Presets for changeMainVideoSize: 640x352 at 30 fps with bitrate 768, or 1280x720 at 15
		// fps with bitrate 1536.
		return changeMainVideoSize(640, 352, 30, 768);
	}
	
	public boolean changeLiveResolutionTo720P()
	{
		return changeMainVideoSize(1280, 720, 15, 1536);
	}
	
	/**
	 * Success means the resolution in the reply equals the requested "WxH" text. For example, a
	 * request of 640x352 is confirmed only by the reply "640x352". Frame rate and bitrate are not
	 * checked.
	 */
	public boolean changeMainVideoSize(int vWidth, int vHeight, int vFramerate, int vBitrate)
	{
		synchronized (_lock) {
			boolean bVideoSizeResult = false;
			String strUrl = String.format("config/video.cgi?profileid=1&codec=H264&resolution=%dx%d&framerate=%d&qualitymode=CBR&bitrate=%d", 
										  vWidth, vHeight, vFramerate, vBitrate);
			String strResponse = httpRequest(_host, _port, strUrl, "resolution", null);
			if(null != strResponse && !strResponse.contains("Http Request Failed."))
			{
				String strVideoSize = vWidth + "x" + vHeight;
				if(strVideoSize.equals(strResponse)){
					bVideoSizeResult = true;
				}
			}
			
			return bVideoSizeResult;
		}
	}
	
	/**
	 * The camera's brightness value sits one above the value this class exposes. A reply of 4
	 * returns 3, and a failure returns 0.
	 */
	public int checkMainVideoBrightness()
    {
		synchronized (_lock) {
	        int intBrightness = 0;
	        String strUrl = String.format(Locale.US, "image.cgi");
	        String strResponse = httpRequest(_host, _port, strUrl, "brightnesscontrol", null);
	        if(null != strResponse && !strResponse.contains("Http Request Failed."))
	        {
	        	intBrightness = Integer.valueOf(strResponse);
	        	intBrightness-=1;
	        }
	        
	        return intBrightness;
		}
    }
	
    public boolean changeMainVideoBrightness(int value)
    {
		synchronized (_lock) {
			boolean bBrightnessChanged = false;
			// Shifts the caller's value up by one to the camera's scale, the inverse of
			// checkMainVideoBrightness. Asking for 3 sends 4 and needs 4 echoed back to succeed.
			value+=1;
			String strUrl = String.format("image.cgi?BrightnessControl=%d&ConfigReboot=No", value);	
			String strResponse = httpRequest(_host, _port, strUrl, "brightness", null);
			if(null != strResponse && !strResponse.contains("Http Request Failed."))
			{
				if(Integer.valueOf(strResponse) == value){
					bBrightnessChanged = true;
				}
			}
			
			return bBrightnessChanged;
		}
    }
    
    /**
     * A volume change always enables the speaker as well.
     */
    public boolean changeLiveOptionSpeakerVolume(int value)
    {
    	return changeCameraSpeakerStatus(true, value);
    }
	
	/**
	 * Folds two fields into one int: the volume, made negative when enable contains "no". For
	 * example, volume 5 with enable=no returns -5. On failure it returns 0.
	 */
	public int checkCameraSpeakerStatus()
	{
		synchronized (_lock) {
			int intVolume = 0;
			String strUrl = String.format(Locale.US, "config/speaker.cgi");
			String strResponse = httpRequest(_host, _port, strUrl, null, null);
			if(null != strResponse && !strResponse.contains("Http Request Failed."))
			{
				String strVolume = getDataInKey(strResponse, "volume");
				intVolume = Integer.valueOf(strVolume);
				
				String strEnable = getDataInKey(strResponse, "enable");
				if(strEnable.contains("no")){
					intVolume = intVolume * (-1);
				}
			}
			
			return intVolume;
		}
	}
    
    /**
     * Success needs the echoed enable flag and the echoed volume both to match the request. A
     * missing volume field counts as volume 0.
     */
    public boolean changeCameraSpeakerStatus(boolean bEnable, int volume)
    {
		synchronized (_lock) {
			boolean bSpeakerResult = false;
			String strUrl = "";
			if(bEnable){
				strUrl = String.format("config/speaker.cgi?enable=yes&volume=%d", volume);
			}else{
				strUrl = String.format(Locale.US, "config/speaker.cgi?enable=no&volume=%d", volume);
			}
			String strResponse = httpRequest(_host, _port, strUrl, null, null);
			if(null != strResponse && !strResponse.contains("Http Request Failed."))
			{
				boolean bEnabledResult = false;
				int volumeResult = 0;
				
				String strEnable = getDataInKey(strResponse, "enable");
				if(strEnable.contains("yes")){
					bEnabledResult = true;
				}
				
				String strVolume = getDataInKey(strResponse, "volume");
				if(strVolume != null){
					volumeResult = Integer.valueOf(strVolume);
				}
				
				if(volumeResult == volume && bEnabledResult == bEnable){
					bSpeakerResult = true;
				}
			}
			
			return bSpeakerResult;
		}
    }
    
    /**
     * Returns null when the request fails. Otherwise each field is set only if its key appears in
     * the reply, and any missing key leaves that field as newly constructed. unit is true for
     * Celsius, meaning the reply contains "C".
     */
    public ThermometerInfo checkThermalDetectionConfiguration()
    {
		synchronized (_lock) {
			ThermometerInfo data = new ThermometerInfo();
			String strUrl = String.format(Locale.US, "config/thermal_detection.cgi");
			String strResponse = httpRequest(_host, _port, strUrl, null, null);
			if(null != strResponse && !strResponse.contains("Http Request Failed."))
			{
				String strEnable = getDataInKey(strResponse, "enable");
				if(strEnable != null){
					data.enable = strEnable.contains("yes");
				}
				
				String strHighEnable = getDataInKey(strResponse, "high_detect");
				if(strHighEnable != null){
					data.isHighOn = strHighEnable.contains("on");
				}
				
				String strLowEnable = getDataInKey(strResponse, "low_detect");
				if(strLowEnable != null){
					data.isLowOn = strLowEnable.contains("on");
				}
				
				String strHigh = getDataInKey(strResponse, "high_threshold");
				if(strHigh != null){
					data.thresholdHigh = Integer.valueOf(strHigh);
				}
				
				String strLow = getDataInKey(strResponse, "low_threshold");
				if(strLow != null){
					data.thresholdLow = Integer.valueOf(strLow);
				}
				
				String strUnit = getDataInKey(strResponse, "unit");
				if(strUnit != null){
					data.unit = strUnit.contains("C");
				}
			}
			else
			{
				data = null;
			}
			
			return data;
		}
    }
    
    public boolean changeThermalDetectionConfiguration(boolean bEnable, boolean bHigh, boolean bLow, int thresholdHigh, int thresholdLow, boolean isCelsius)
    {
		synchronized (_lock) {
			boolean bEnableResult = false;
			boolean isTemperatureEnable = false;
			// The enable flag sent to the camera comes from whether either threshold alarm is on,
			// not from bEnable.
			if(bHigh || bLow){
				isTemperatureEnable = true;
			}
			
			String highValue = bHigh?"on":"off";
			String lowValue = bLow?"on":"off";
			String unit = isCelsius?"C":"F";
			String strEnable = isTemperatureEnable?"yes":"no";

			String strUrl = String.format("config/thermal_detection.cgi?enable=%s&high_detect=%s&low_detect=%s&high_threshold=%d&low_threshold=%d&unit=%s", 
									      strEnable, highValue, lowValue, thresholdLow, thresholdHigh, unit);	
			String strResponse = httpRequest(_host, _port, strUrl, "enable", null);
			if(null != strResponse && !strResponse.contains("Http Request Failed."))
			{
				// Succeeds when the echoed enable field agrees with the flag that was sent: "yes"
				// when an alarm is on, and anything else when both alarms are off.
				if(strResponse.contains("yes")){
					if(isTemperatureEnable){
						return true;
					}
				} else if(!isTemperatureEnable){
					return true;
				}
			}
			
			return bEnableResult;
		}
    }
    
    /**
     * Returns the sensitivity only while detection is enabled, that is, while
     * MotionDetectionEnable contains "1". Disabled or failed requests return -1.
     */
    public int checkMotionDetectionStatus()
    {
		synchronized (_lock) {
			int intSensitivity = -1;
			String strUrl = String.format(Locale.US, "motion.cgi");
			String strResponse = httpRequest(_host, _port, strUrl, null, null);
			if(null != strResponse && !strResponse.contains("Http Request Failed."))
			{
				String strSensitivity = getDataInKey(strResponse, "MotionDetectionSensitivity");
				intSensitivity = Integer.valueOf(strSensitivity);
				
				String strEnable = getDataInKey(strResponse, "MotionDetectionEnable");
				if(!strEnable.contains("1")){
					intSensitivity = -1;
				}
			}
			
			return intSensitivity;
		}
    }
    
    public boolean changeMotionDetectionStatus(boolean bEnable, int iSensitivity)
    {
		synchronized (_lock) {
			boolean bEnableResult = false;
			int iEnable = 0;
			if(bEnable){
				iEnable = 1;
			}
			
			// Always sends an all-ones MotionDetectionBlockSet with schedule mode 0.
			// changeMotionDetection is the variant that takes the block set from the caller.
			String strUrl = String.format("motion.cgi?MotionDetectionEnable=%d&MotionDetectionBlockSet=1111111111111111111111111&MotionDetectionSensitivity=%d&MotionDetectionScheduleMode=0&ConfigReboot=No", iEnable, iSensitivity);	
			String strResponse = httpRequest(_host, _port, strUrl, "MotionDetectionEnable", null);
			if(null != strResponse && !strResponse.contains("Http Request Failed."))
			{
				// The echoed enable field containing "1" must agree with bEnable; either agreeing
				// case returns true.
				if(strResponse.contains("1")){
					if(bEnable){
						return true;
					}
				} else if(!bEnable){
					return true;
				}
			}
			
			return bEnableResult;
		}
    }
    
    /**
     * Same as changeMotionDetectionStatus except that the caller supplies the block set string,
     * which is inserted into the query unencoded.
     */
    public boolean changeMotionDetection(boolean bEnable, String blockSet, int iSensitivity)
    {
		synchronized (_lock) {
			boolean bEnableResult = false;
			int iEnable = 0;
			if(bEnable){
				iEnable = 1;
			}
			
			String strUrl = String.format("motion.cgi?MotionDetectionEnable=%d&MotionDetectionBlockSet=%s&MotionDetectionSensitivity=%d&MotionDetectionScheduleMode=0&ConfigReboot=No", iEnable, blockSet, iSensitivity);	
			String strResponse = httpRequest(_host, _port, strUrl, "MotionDetectionEnable", null);
			if(null != strResponse && !strResponse.contains("Http Request Failed."))
			{
				if(strResponse.contains("1")){
					if(bEnable){
						return true;
					}
				} else if(!bEnable){
					return true;
				}
			}
			
			return bEnableResult;
		}
    }
	
	/**
	 * Uses the same encoding as checkMotionDetectionStatus: the SoundDetectionDB value while
	 * enabled, and -1 when disabled or on failure.
	 */
	public int checkSoundDetectionStatus()
    {
		synchronized (_lock) {
			int intSensitivity = -1;
			String strUrl = String.format(Locale.US, "sdbdetection.cgi");
			String strResponse = httpRequest(_host, _port, strUrl, null, null);
			if(null != strResponse && !strResponse.contains("Http Request Failed."))
			{
				String strSensitivity = getDataInKey(strResponse, "SoundDetectionDB");
				intSensitivity = Integer.valueOf(strSensitivity);
				
				String strEnable = getDataInKey(strResponse, "SoundDetectionEnable");
				if(!strEnable.contains("1")){
					intSensitivity = -1;
				}
			}
			
			return intSensitivity;
		}
    }
	
	/**
	 * Succeeds when the echoed enable field containing "1" agrees with bEnable.
	 */
	public boolean changeSoundDetectionStatus(boolean bEnable, int iSensitivity)
    {
		synchronized (_lock) {
			boolean bEnableResult = false;
			int iEnable = 0;
			if(bEnable){
				iEnable = 1;
			}
			
			String strUrl = String.format("sdbdetection.cgi?SoundDetectionEnable=%d&SoundDetectionDB=%d&SoundDetectionScheduleMode=0&ConfigReboot=No", iEnable, iSensitivity);	
			String strResponse = httpRequest(_host, _port, strUrl, "sounddetectionenable", null);
			if(null != strResponse && !strResponse.contains("Http Request Failed."))
			{
				if(strResponse.contains("1")){
					if(bEnable){
						return true;
					}
				} else if(!bEnable){
					return true;
				}
			}
			
			return bEnableResult;
		}
    }
	
	/**
	 * Reads the current sound level as one integer; returns 0 on failure.
	 */
	public int checkEnvironmentalSoundValue()
    {
		synchronized (_lock) {
			int intSoundVal = 0;
			String strUrl = "users/env_sound_lv.cgi";
			String strResponse = httpRequest(_host, _port, strUrl, "audio_detect_val", null);
			if(null != strResponse && !strResponse.contains("Http Request Failed."))
			{
				intSoundVal = Integer.valueOf(strResponse);
			}
			
			return intSoundVal;
		}
    }
    
    /**
     * The LED check and change methods each target a different CGI and key per camera model. Here
     * an LED reply containing "on" counts as lit.
     */
    public boolean check820LLedStatus()
    {
		synchronized (_lock) {
			boolean bEnable = false;
			String strUrl = String.format(Locale.US, "cgi/admin/tools_admin.cgi");
			String strResponse = httpRequest(_host, _port, strUrl, "l_led", null);
			if(null != strResponse && !strResponse.contains("Http Request Failed."))
			{
				if(strResponse.contains("on")){
					bEnable = true;
				} 
			}
			
			return bEnable;
		}
    }
    
    public boolean check825LLedStatus()
    {
		synchronized (_lock) {
			boolean bEnable = false;
			String strUrl = String.format(Locale.US, "config/led.cgi");
			String strResponse = httpRequest(_host, _port, strUrl, "led", null);
			if(null != strResponse && !strResponse.contains("Http Request Failed."))
			{
				if(strResponse.contains("on")){
					bEnable = true;
				} 
			}
			
			return bEnable;
		}
    }
    
    /**
     * On this model the LEDControl value is inverted: a reply containing "0" counts as LED
     * enabled.
     */
    public boolean check700LLedStatus()
    {
		synchronized (_lock) {
			boolean bEnable = false;
			String strUrl = String.format(Locale.US, "system.cgi");
			String strResponse = httpRequest(_host, _port, strUrl, "LEDControl", null);
			if(null != strResponse && !strResponse.contains("Http Request Failed."))
			{
				if(strResponse.contains("0")){
					bEnable = true;
				}
			}
			
			return bEnable;
		}
    }
    
    /**
     * Sends silentLED=0 to turn the LED on and 1 to turn it off; success is judged by the reply
     * containing "on".
     */
    public boolean change820LLedStatus(boolean bEnable)
    {
		synchronized (_lock) {
			boolean bEnableResult = false;
			int enableVal = 0;
			if(!bEnable){
				enableVal = 1;
			}
			
			String strUrl = String.format("cgi/admin/tools_admin.cgi?action=device&silentLED=%d", enableVal);	
			String strResponse = httpRequest(_host, _port, strUrl, "led", null);
			if(null != strResponse && !strResponse.contains("Http Request Failed."))
			{
				if(strResponse.contains("on")){
					bEnableResult = true;
				}
			}
			
			return bEnableResult;
		}
    }
    
    public boolean change825LLedStatus(boolean bEnable)
    {
		synchronized (_lock) {
			boolean bEnableResult = false;
			String enableStatus = "off";
			if(bEnable){
				enableStatus = "on";
			}
			
			String strUrl = String.format(Locale.US, "config/led.cgi?led=%s", enableStatus);	
			String strResponse = httpRequest(_host, _port, strUrl, "led", null);
			if(null != strResponse && !strResponse.contains("Http Request Failed."))
			{
				if(strResponse.contains("on")){
					bEnableResult = true;
				}
			}
			
			return bEnableResult;
		}
    }
    
    /**
     * Uses the same inverted LEDControl value as check700LLedStatus: 0 for on, 1 for off.
     */
    public boolean change700LLedStatus(boolean bEnable)
    {
		synchronized (_lock) {
			boolean bEnableResult = false;
			int enableVal = 0;
			if(!bEnable){
				enableVal = 1;
			}
			
			String strUrl = String.format("system.cgi?LEDControl=%d&ConfigReboot=No", enableVal);	
			String strResponse = httpRequest(_host, _port, strUrl, "led", null);
			if(null != strResponse && !strResponse.contains("Http Request Failed."))
			{
				if(strResponse.contains("on")){
					bEnableResult = true;
				}
			}
			
			return bEnableResult;
		}
    }
    
    /**
     * Success means the reply's ledcontrol field contains the value that was sent, 0 or 1.
     */
    public boolean change850LLedStatus(boolean bEnable)
    {
		synchronized (_lock) {
			boolean bEnableResult = false;
			int enableVal = 0;
			if(!bEnable){
				enableVal = 1;
			}
			
			String strUrl = String.format("system.cgi?LEDControl=%d&ConfigReboot=No", enableVal);	
			String strResponse = httpRequest(_host, _port, strUrl, "ledcontrol", null);
			if(null != strResponse && !strResponse.contains("Http Request Failed."))
			{
				if(strResponse.contains(String.valueOf(enableVal))){
					bEnableResult = true;
				}
			}
			
			return bEnableResult;
		}
    }
    
    /**
     * Any reply without the failure marker counts as success; the LED state itself is not read
     * back.
     */
    public boolean changeSystemLedStatus(boolean bEnable)
    {
		synchronized (_lock) {
			boolean bEnableResult = false;
			String enableVal = "1";
			if(bEnable){
				enableVal = "0";
			}
			
			String strUrl = String.format("cgi/admin/tools_admin.cgi?action=device&silentLED=%s", enableVal);	
			String strResponse = httpRequest(_host, _port, strUrl, "led", null);
			if(null != strResponse && !strResponse.contains("Http Request Failed."))
			{
				return true;
			}
			
			return bEnableResult;
		}
    }
    
    /**
     * Maps the camera's day/night values onto 0, 1 and 2. A reply containing "0" gives 0, "2"
     * gives 1 and "3" gives 2, tested in that order. Anything else returns -1.
     */
    public int checkDayNightMode()
    {
		synchronized (_lock) {
			int iMode = -1;
			String strUrl = String.format(Locale.US, "daynight.cgi");
			String strResponse = httpRequest(_host, _port, strUrl, "daynightmode", null);
			if(null != strResponse && !strResponse.contains("Http Request Failed."))
			{
				if(strResponse.contains("0")){
					iMode = 0;
				}else if(strResponse.contains("2")){
					iMode = 1;
				}else if(strResponse.contains("3")){
					iMode = 2;
				}
			}
			
			return iMode;
		}
    }
	
	/**
	 * Uses the inverse of checkDayNightMode's mapping: 0 sends "0", 1 sends "2", 2 sends "3". Any
	 * other iMode sends "0" but can never be reported as success.
	 */
	public boolean changeDayNightMode(int iMode)
    {
		synchronized (_lock) {
			boolean bDayNightModeResult = false;
			String mode = "0";
			if(iMode == 0){
				mode = "0";
			}else if(iMode == 1){
				mode = "2";
			}else if(iMode == 2){
				mode = "3";
			}
			
			String strUrl = String.format("daynight.cgi?DayNightMode=%s&ConfigReboot=No", mode);	
			String strResponse = httpRequest(_host, _port, strUrl, "daynightmode", null);
			if(null != strResponse && !strResponse.contains("Http Request Failed."))
			{
				if(strResponse.contains("0") && iMode == 0){
					bDayNightModeResult = true;
				}else if(strResponse.contains("2") && iMode == 1){
					bDayNightModeResult = true;
				}else if(strResponse.contains("3") && iMode == 2){
					bDayNightModeResult = true;
				}
			}
			
			return bDayNightModeResult;
		}
    }
    
    /**
     * Returns null only when the failure marker is seen; a null reply passes through as null.
     */
    public String checkCameraNickName()
    {
		synchronized (_lock) {
			String strUrl = String.format(Locale.US, "config/camera_info.cgi");
			String strName = httpRequest(_host, _port, strUrl, "name", null);
			if(null != strName && strName.contains("Http Request Failed."))
			{
				strName = null;
			}
			
			return strName;
		}
    }
    
    public boolean changeCameraNickName(String strName)
    {
		synchronized (_lock) {
			boolean bNickNameResult = false;
			// The name is URL-encoded for the query. The echoed name is compared with the
			// original, unencoded string, so the camera must return it decoded.
			String strUrl = String.format(Locale.US, "config/camera_info.cgi?name=%s", Uri.encode(strName));
			String strResponse = httpRequest(_host, _port, strUrl, "name", null);
			if(null != strResponse && !strResponse.contains("Http Request Failed."))
			{
				if(strResponse.equals(strName))
					bNickNameResult = true;
			}
			
			return bNickNameResult;
		}
    }
    
    /**
     * Both recording-list methods return the raw reply without checking for the failure marker, so
     * callers have to check for it themselves.
     */
    public String getFolderListOfRecordings(String type, int page, int pageSize)
    {
		synchronized (_lock) {
			String strUrl = String.format(Locale.US, "config/sdcard_list.cgi?type=%s&path=/&page=%d&pagesize=%d", type, page, pageSize);
			String strResponse = httpRequest(_host, _port, strUrl, null, null);
			return strResponse;
		}
    }
    
    public String getFileListOfRecordings(String type, String folder, int page, int pageSize)
    {
		synchronized (_lock) {
			String strUrl = String.format(Locale.US, "config/sdcard_list.cgi?type=%s&path=/%s&page=%d&pagesize=%d", type, folder, page, pageSize);
			String strResponse = httpRequest(_host, _port, strUrl, null, null);
			return strResponse;
		}
    }
    
    /**
     * The items field is a colon-separated list of "name|type" entries, and only entries whose
     * type is "f" (any case) are kept. For example, "a.mp3|f:songs|d" gives [a.mp3]. A null reply
     * returns null rather than an empty list.
     */
    public List<String> getMusicListFromSD()
    {
		synchronized (_lock) {
			List<String> file_list = new ArrayList<String>();
			String strUrl = "music/sdcard_music_list.cgi?pagesize=50";
			String strResponse = httpRequest(_host, _port, strUrl, "items", null);
			if(null != strResponse)
			{
				String[] response_list = strResponse.split(":");
				for(int i = 0; i < response_list.length ; i++)
				{
					String[] detail = response_list[i].split("\\|");
					if(detail.length == 2 && detail[1].equalsIgnoreCase("f"))
					{
						file_list.add(detail[0]);
					}
				}
				return file_list;
			}
			return null;
		}
    }
    
    public String playMusicFile(boolean fromSD, String strFileName, int time)
    {
		synchronized (_lock) {
			// Splits a duration in seconds into hours, minutes and seconds for the timer. For
			// example, 3725 gives 01:02:05: 3725/3600=1, 125/60=2, 125%60=5.
			int hour = time / 3600;
			int mnit = ( time % 3600) / 60;
			int sec = ( time % 3600) % 60;
			String strUrl = null;
			// With no file name the camera is asked to shuffle; otherwise it plays the named file
			// with shuffle off.
			if(strFileName == null)
				strUrl = String.format("musicplay.cgi?shuffle=yes&timer=%02d:%02d:%02d", hour, mnit, sec);
			else
				strUrl = String.format("musicplay.cgi?file=%s&shuffle=no&timer=%02d:%02d:%02d", strFileName, hour, mnit, sec);
			String strResponse = httpRequest(_host, _port, strUrl, null, null);
			return strResponse;
		}
    }
    
    public void stopPlayMusic()
    {
		synchronized (_lock) {
			String strUrl = "musicstop.cgi";
			httpRequest(_host, _port, strUrl, null, null);	
		}
    }
    
    /**
     * Joins the reply's UTC date and time with a space. It returns "" on failure and does not
     * convert to local time.
     */
    public String getSystemDateTime()
    {
		synchronized (_lock) {
			String strDateTime = "";
			String strUrl = "devtime.cgi";
			String strResponse = httpRequest(_host, _port, strUrl, null, null);
			if(null != strResponse && !strResponse.contains("Http Request Failed."))
			{
				String date = getDataInKey(strResponse, "utcdate");
				String time = getDataInKey(strResponse, "utctime");
				
				strDateTime = date + " " + time;
			}
			
			return strDateTime;
		}
    }
    
	/**
	 * Sets the time with a DateTimeMode=1 request whose reply is ignored, then verifies with a
	 * DateTimeMode=0 request whose "method" field must equal "1". A failed check is tried once
	 * more after a shorter nap.
	 */
	public boolean changeDateTime(String date, String time, String timezone)
    {
		synchronized (_lock) {
			boolean bDateTimeResult = false;
			String strUrlMethod1 = String.format("datetime.cgi?DateTimeMode=0&ConfigReboot=No");
			String strUrlMethod2 = String.format("datetime.cgi?DateTimeMode=1&TimeZoneIndex=%s&Date=%s&Time=%s&DSTEnable=0&ConfigReboot=No", timezone, date, time);
			
			//	Setting time
			httpRequest(_host, _port, strUrlMethod2, null, null);
			
			// Gives the camera time to apply the new clock before the read-back.
			BabyCamUtil.TakeANap(50);
			
			//	Checking result
			String strResponse = httpRequest(_host, _port, strUrlMethod1, "method", null);
			if(null != strResponse && strResponse.equalsIgnoreCase("1")){
				bDateTimeResult = true;
			}else{
				BabyCamUtil.TakeANap(10);
				
				//	Retry checking result
				strResponse = httpRequest(_host, _port, strUrlMethod1, "method", null);
				if(null != strResponse && strResponse.equalsIgnoreCase("1")){
					bDateTimeResult = true;
				}
			}
			
			return bDateTimeResult;
		}
    }
	
	/**
	 * A single request both sets the time and supplies the "method" field used for the check,
	 * which is retried once when it does not read "1".
	 */
	public boolean changeDateTimeNew(String date, String time, String timezone)
    {
		synchronized (_lock) {
			boolean bDateTimeResult = false;
			String strUrlMethod1 = String.format("datetime.cgi?DateTimeMode=0&TimeZoneIndex=%s&Date=%s&Time=%s&DSTEnable=0&ConfigReboot=No", timezone, date, time);
			
			//	Checking result
			String strResponse = httpRequest(_host, _port, strUrlMethod1, "method", null);
			if(null != strResponse && strResponse.equalsIgnoreCase("1")){
				bDateTimeResult = true;
			}else{
				BabyCamUtil.TakeANap(10);
				
				//	Retry checking result
				strResponse = httpRequest(_host, _port, strUrlMethod1, "method", null);
				if(null != strResponse && strResponse.equalsIgnoreCase("1")){
					bDateTimeResult = true;
				}
			}
			
			return bDateTimeResult;
		}
    }
	
	public boolean changeDateTimeByTimeShift(String date, String time, String timezone)
    {
		synchronized (_lock) {
			boolean bDateTimeResult = false;
			
			TimeZone tz = TimeZone.getDefault();
		    Date now = new Date();
		    // Turns the device's current offset from milliseconds into whole hours, truncating.
		    // For example, +5:30 gives 19800000/1000/60/60 = 5, so half-hour zones lose the 30
		    // minutes. The date and timezone arguments passed in are not used for the offset.
		    int offsetFromUtc = tz.getOffset(now.getTime()) / 1000 / 60 / 60;
			
			String strUrlMethod1 = String.format("datetime.cgi?DateTimeMode=0&ConfigReboot=No");
			String strUrlMethod2 = String.format("datetime.cgi?DateTimeMode=1&TimeZone=%d&Date=%s&Time=%s&DSTEnable=0&ConfigReboot=No", offsetFromUtc, date, time);
			
			//	Setting time
			httpRequest(_host, _port, strUrlMethod2, null, null);
			
			BabyCamUtil.TakeANap(50);
			
			//	Checking result
			String strResponse = httpRequest(_host, _port, strUrlMethod1, "datetimemode", null);
			// This variant checks the datetimemode field for "0", where changeDateTime checks
			// "method" for "1".
			if(null != strResponse && strResponse.equalsIgnoreCase("0")){
				bDateTimeResult = true;
			}else{
				BabyCamUtil.TakeANap(10);
				
				//	Retry checking result
				strResponse = httpRequest(_host, _port, strUrlMethod1, "datetimemode", null);
				if(null != strResponse && strResponse.equalsIgnoreCase("0")){
					bDateTimeResult = true;
				}
			}
			
			return bDateTimeResult;
		}
    }
    
    /**
     * Any reply without the failure marker counts as success; the time is not read back.
     */
    public boolean SyncSystemDateTime(String strDate, String strTime, String strTimezone)
    {
		synchronized (_lock) {
			boolean strDateTime = false;
			String strUrl = String.format("datetime.cgi?DateTimeMode=1&TimeZoneIndex=%s&Date=%s&Time=%s&DSTEnable=no&ConfigReboot=No", strTimezone, strDate, strTime);
			String strResponse = httpRequest(_host, _port, strUrl, null, null);
			if(null != strResponse && !strResponse.contains("Http Request Failed."))
			{
				strDateTime = true;
			}
			
			return strDateTime;
		}
    }
    
    /**
     * Returns "version(build)", or "" on failure.
     */
    public String getFirmwareVersion()
    {
		synchronized (_lock) {
			String strValue = "";
			String strUrl = "common/info.cgi";
			String strResponse = httpRequest(_host, _port, strUrl, null, null);
			if(null != strResponse && !strResponse.contains("Http Request Failed."))
			{
				String version = getDataInKey(strResponse, "version");
				String build = getDataInKey(strResponse, "build");
				
				strValue = version + "(" + build + ")";
			}
			
			return strValue;
		}
    }
    
    public String getAgentVersion()
    {
		synchronized (_lock) {
			String strValue = "";
			String strUrl = "cgi/admin/st_device.cgi";
			String strResponse = httpRequest(_host, _port, strUrl, null, null);
			if(null != strResponse && !strResponse.contains("Http Request Failed."))
			{
				strValue = BabyCamUtil.parseAgentFromString(strResponse);
			}
			
			return strValue;
		}
    }
    
    /**
     * Returns "version (build):nipca", and the placeholder "---:---" when the request fails.
     */
    public String getDeviceVersionInfo()
    {
		synchronized (_lock) {
			String strVersion = "---:---";
			String strUrl = "common/info.cgi";
			String strResponse = httpRequest(_host, _port, strUrl, null, null);
			if(null != strResponse && !strResponse.contains("Http Request Failed."))
			{
				String version = getDataInKey(strResponse, "version");
				String build = getDataInKey(strResponse, "build");
				String agent = getDataInKey(strResponse, "nipca");
				
				strVersion = version + " (" + build + ")" + ":" + agent;
			}
			
			return strVersion;
		}
    }
    
    /**
     * The reply is parsed without a failure check, so each field holds whatever getDataInKey finds
     * in it.
     */
    public WifiSSIDData checkWifiSetting()
    {
		synchronized (_lock) {
			WifiSSIDData data = new WifiSSIDData();
			String strUrl = "wireless.cgi";
			String strResponse = httpRequest(_host, _port, strUrl, null, null);
			
			data.mode = getDataInKey(strResponse, "mode");
			data.ssid = getDataInKey(strResponse, "ssid");
			data.auth = getDataInKey(strResponse, "auth");
			data.encryption = getDataInKey(strResponse, "encryption");
			
			return data;
		}
    }
    
    /**
     * Targets the host and port given as arguments, not _host and _port. Success means apenable
     * equals "1" or "0" to match bEnable.
     */
    public boolean switchWifiAP(boolean bEnable, String host, int port, String password)
    {
		synchronized (_lock) {
			int iEnable = 1;
			
			boolean bWifiAPSwitchResult = false;
			if(!bEnable){
				iEnable = 0;
			}
			String strUrl = String.format("wireless.cgi?APEnable=%d&ConfigReboot=No", iEnable);
			String strResponse = httpRequest(host, port, strUrl, "apenable", null);
			if(null != strResponse && !strResponse.contains("Http Request Failed."))
			{
				if(strResponse.equalsIgnoreCase(bEnable?"1":"0"))
					bWifiAPSwitchResult = true;
			}
			
			return bWifiAPSwitchResult;
		}
    }
    
    /**
     * Returns the raw info reply, or null when it contains the failure marker.
     */
    public String getConfigInfo()
    {
		synchronized (_lock) {
			String strUrl = String.format(Locale.US, "users/babycam_info.cgi");
			String strName = httpRequest(_host, _port, strUrl, null, null);
			if(null != strName && strName.contains("Http Request Failed."))
			{
				strName = null;
			}
			
			return strName;
		}
    }
    
    /**
     * Every PTZ and pan command holds _lock only long enough to start a thread. The request runs
     * later on that thread without the lock, and its reply is ignored, so these calls return at
     * once.
     */
    public void ptz_Up()
    {
    	synchronized (_lock) {
    		new Thread(new Runnable() {     
    		    public void run() {
    		    	String strUrl = String.format(COMMAND_CONTROLLER_PTZ_CMD, 1);
    		    	httpRequest(_host, _port, strUrl, null, null);	
    		    }   
    		  }).start();  
		}
    }
    
    public void ptz_Down()
    {
    	synchronized (_lock) {
    		new Thread(new Runnable() {     
    		    public void run() {
    		    	String strUrl = String.format(COMMAND_CONTROLLER_PTZ_CMD, 7);
    		    	httpRequest(_host, _port, strUrl, null, null);	
    		    }   
    		  }).start();  
		}
    }
    
    public void ptz_Left()
    {
    	synchronized (_lock) {
    		new Thread(new Runnable() {     
    		    public void run() {
    		    	String strUrl = String.format(COMMAND_CONTROLLER_PTZ_CMD, 3);
    		    	httpRequest(_host, _port, strUrl, null, null);	
    		    }   
    		  }).start();  
		}
    }
    
    public void ptz_Right()
    {
    	synchronized (_lock) {
    		new Thread(new Runnable() {     
    		    public void run() {
    		    	String strUrl = String.format(COMMAND_CONTROLLER_PTZ_CMD, 5);
    		    	httpRequest(_host, _port, strUrl, null, null);		
    		    }   
    		  }).start();  
		}
    }
    
    public void ptz_UpLeft()
    {
    	synchronized (_lock) {
    		new Thread(new Runnable() {     
    		    public void run() {
    		    	String strUrl = String.format(COMMAND_CONTROLLER_PTZ_CMD, 0);
    		    	httpRequest(_host, _port, strUrl, null, null);	
    		    }   
    		  }).start();  
		}
    }
    
    public void ptz_UpRight()
    {
    	synchronized (_lock) {
    		new Thread(new Runnable() {     
    		    public void run() {
    		    	String strUrl = String.format(COMMAND_CONTROLLER_PTZ_CMD, 2);
    		    	httpRequest(_host, _port, strUrl, null, null);	
    		    }   
    		  }).start();  
		}
    }
    
    public void ptz_DownLeft()
    {
    	synchronized (_lock) {
    		new Thread(new Runnable() {     
    		    public void run() {
    		    	String strUrl = String.format(COMMAND_CONTROLLER_PTZ_CMD, 6);
    		    	httpRequest(_host, _port, strUrl, null, null);	
    		    }   
    		  }).start();  
		}
    }
    
    public void ptz_DownRight()
    {
    	synchronized (_lock) {
    		new Thread(new Runnable() {     
    		    public void run() {
    		    	String strUrl = String.format(COMMAND_CONTROLLER_PTZ_CMD, 8);
    		    	httpRequest(_host, _port, strUrl, null, null);	
    		    }   
    		  }).start();  
		}
    }
    
    public void ptz_Home()
    {
    	synchronized (_lock) {
    		new Thread(new Runnable() {     
    		    public void run() {
    		    	String strUrl = String.format(COMMAND_CONTROLLER_PTZ_CMD, 4);
    		    	httpRequest(_host, _port, strUrl, null, null);	
    		    }   
    		  }).start();  
		}
    }
    
    public void auto_pan()
    {
    	synchronized (_lock) {
    		new Thread(new Runnable() {     
    		    public void run() {
    		    	String strUrl = String.format(COMMAND_CONTROLLER_AUTO_PAN);
    		    	httpRequest(_host, _port, strUrl, null, null);	
    		    }   
    		  }).start();  
		}
    }
    
    public void stop_pan()
    {
    	synchronized (_lock) {
    		new Thread(new Runnable() {     
    		    public void run() {
    		    	String strUrl = String.format(COMMAND_CONTROLLER_STOP_PAN);
    		    	httpRequest(_host, _port, strUrl, null, null);	
    		    }   
    		  }).start();  
		}
    }
    
    /**
     * Slot i of the result is true when the camera lists a preset named "point" followed by i+1.
     * For example, "point1,point3" gives [true,false,true,false,false]. A null reply leaves all
     * five slots false.
     */
    public boolean[] surveyPresetPoint()
    {
    	boolean pointList[] = new boolean[5];
    	
    	synchronized (_lock) {
    		String strValue = ""; 
    		strValue = httpRequest(_host, _port, COMMAND_CONTROLLER_SURVEY_PRESET, "presets", null);
    		if(strValue != null)
    		{
    			// Removing the "point" prefix leaves only the numbers. A token that is not a
    			// number, or whose number falls outside 1..5, throws and is skipped by the catch.
    			strValue = strValue.replace("point", "");
    			String[] token = strValue.split(",");
    			for(int i = 0; i < token.length ; i ++)
    			{
    				try
    				{
	    				int index = Integer.valueOf(token[i]);
	    				pointList[index-1] = true;
    				}
    				catch (Exception e) {
    					continue;
					}
    			}
    		}
    	}    
    	
    	return pointList;
    }
    
    /**
     * The preset is named "point" plus the number, matching the names surveyPresetPoint parses.
     */
    public void setPresetPoint(int point)
    {
    	synchronized (_lock) {
    		final int pos = point;
    		new Thread(new Runnable() {     
    		    public void run() {
    		    	String strUrl = String.format(COMMAND_CONTROLLER_PRESET, "point"+pos, "add");
    		    	httpRequest(_host, _port, strUrl, null, null);	
    		    }   
    		  }).start();  
		}
    }
    
    public void gotoPresetPoint(int point)
    {
    	synchronized (_lock) {
    		final int pos = point;
    		new Thread(new Runnable() {     
    		    public void run() {
    		    	String strUrl = String.format(COMMAND_CONTROLLER_PRESET, "point"+pos, "go");
    		    	httpRequest(_host, _port, strUrl, null, null);	
    		    }   
    		  }).start();  
		}
    }
    
    /**
     * Returns null on failure. Otherwise it returns the networks in infrastructure mode with open,
     * WPA-PSK or WPA2-PSK authentication; a reply of fewer than six lines gives an empty list.
     */
    public List<WifiSSIDData> surveyWifiHotSpotData()
    {
		synchronized (_lock) {
			List<WifiSSIDData> wifiInfo = new ArrayList<WifiSSIDData>();
			int tmpEncryption;
			String strUrl = String.format(COMMAND_CONTROLLER_SURVEY_WIFI);
			String strResponse = httpRequest(_host, _port, strUrl, null, null);
			if(null != strResponse && !strResponse.contains("Http Request Failed."))
			{
			    /************************************/
				/* [ssid answer format info]        */
				/* ssid[0]=DIR-835                  */
				/* signal[0]=450                    */
				/* mode[0]=1                        */
				/* channel[0]=6                     */
				/* auth[0]=1                        */
				/* encryption[0]=6                  */
				/* ssid[1]=DLINK_DAP-1530           */
				/* signal[1]=370                    */
				/* mode[1]=1                        */
				/* channel[1]=6                     */
				/* auth[1]=1                        */
				/* encryption[1]=6                  */
				/* ............                     */
				/************************************/
				// -ssid
				// -signal
				// -mode
				// -channel
				// -auth
				// -encryption
				String ssid = "";
				String signal = "";
				String mode = "";
				String channel = "";
				String auth = "";
				String encryption = "";
				
				int pos = 0;
				// The reply is read as CRLF-separated key=value lines. Every six lines are treated
				// as one network, whatever keys those lines hold.
				String[] ssidDataLines = strResponse.split("\r\n");
				if(ssidDataLines.length >= 6)
				{
					for(String ssidData : ssidDataLines)
					{
						// The extra pieces are joined back with "=" so a value that itself
						// contains "=" survives the split.
						String[] ssidDataParts = ssidData.split("=");
						if(ssidDataParts.length > 2)
						{
							for(int i = 2; i < ssidDataParts.length; i++)
								ssidDataParts[1] = ssidDataParts[1] +"="+ ssidDataParts[i];
						}
						
						if(ssidDataParts.length >= 2)
						{
							// Lower-cases the key, trims it and drops a trailing "[n]" index, so
							// "SSID[3]" matches "ssid".
							String dataTag = ssidDataParts[0].toLowerCase(Locale.US).trim().replaceAll("\\[\\d+\\]$", "");
							String dataInfo = ssidDataParts[1].trim();
							
							if(dataTag.equals("ssid")){
								ssid = dataInfo;
							}
							else if(dataTag.equals("signal")){
								signal = dataInfo;
							}
							else if(dataTag.equals("mode")){
								mode = dataInfo;
							}
							else if(dataTag.equals("channel")){
								channel = dataInfo;
							}
							else if(dataTag.equals("auth")){	// not in use;
								auth = dataInfo;
							}
							else if(dataTag.equals("encryption")){
								encryption = dataInfo;
							}
						}
						
						// pos counts every line, including lines without "=". A stray line
						// therefore shifts the six-line grouping for all later networks.
						pos++;
						
						
						if(pos == 6)
						{
							pos = 0;
							//	Mode mapping
							int tmpMode = Integer.valueOf(mode);
							if(tmpMode == 1){
								mode = "infrastructure";
							}else{
								mode = "adhoc";
							}
							
							//	Auth&Encryption mapping
							tmpEncryption = Integer.valueOf(encryption);
							// The auth and encryption strings are derived from the encryption code
							// alone; the auth line's own value is overwritten. For example, code 1
							// gives open/wep, which is kept because auth is open, and code 6 gives
							// wpa2-psk/aes.
							switch(tmpEncryption){
							case 0:
								auth = "open";
								encryption = "none";
								break;
							case 1:
								auth = "open";
								encryption = "wep";
								break;
							case 3:
								auth = "wpa-psk";
								encryption = "aes";
								break;
							case 6:
								auth = "wpa2-psk";
								encryption = "aes";
								break;
							case 8:
								auth = "wpa2-psk";
								encryption = "aes";
								break;
							default:
								auth = "";
								encryption = "";
								LogEx.e(TAG, String.format(Locale.US, "doEncryptionMapping() found unavailable encryption information: (%d)", tmpEncryption));
							}
							
							// The filter keeps open networks even when they use WEP. Codes that
							// are not mapped leave auth as "", so those networks are dropped.
							if((auth.equalsIgnoreCase("wpa-psk") || auth.equalsIgnoreCase("wpa2-psk") || auth.equalsIgnoreCase("open")) &&
								mode.equalsIgnoreCase("infrastructure"))
							{
								wifiInfo.add(new WifiSSIDData(ssid, signal, mode, channel, auth, encryption));
							}
						}
					}
				}
			}
			else{
				wifiInfo = null;
			}
			
			return wifiInfo;
		}
    }
    
	/**
	 * Fetches one JPEG over its own URLConnection with Basic authorization, separately from the
	 * notify socket and without taking _lock. Any failure, including an undecodable image, gives
	 * null.
	 */
	public Bitmap fetchSnapshot() {
		 Bitmap bmp = null;
		 try {
			 	String strUrl = String.format(Locale.US, "http://%s:%d/image/jpeg.cgi", _host, _port);
	    		 
			    URL url = new URL(strUrl);
			    URLConnection conn = url.openConnection();
			    String authInput = _userName+":"+_password;
				String auth = Base64.encodeToString( authInput.getBytes(), Base64.NO_WRAP);
				String authorization = "Basic "+auth;
			    conn.setRequestProperty("Authorization", authorization);
			    // Sends the camera host as the Referer header along with the request.
			    conn.setRequestProperty("Referer", url.getHost());
			    conn.connect();
			    
			    InputStream is = conn.getInputStream();
			    BufferedInputStream bis = new BufferedInputStream(is);
			    bmp = BitmapFactory.decodeStream(bis);
			    bis.close();
			    is.close();
			} catch (Exception e) {
				e.printStackTrace();
			};
		
		return bmp;
	}
	
	@Override
	public void run() {
	}

	/**
	 * Does nothing when a socket already exists. Otherwise it starts a background loop that
	 * retries connectToHost every 100 ms until it succeeds, _isNeedReconnect is cleared, or
	 * disconnect() sets the socket to null.
	 */
	@Override
	public void connect() {
		if(_asyncSocket == null) {
			_asyncSocket = new AsyncSocket("ControlClient");
			// The socket uses the sizes set by initRingBuffer, so that method must run before
			// connect().
			_asyncSocket.initRingBuffer(BUFFER_SIZE, BUFFER_SIZE_FOR_HEADER, MAX_FRAME_SIZE);
			_asyncSocket.setListener(this);
			_isNeedReconnect = true;
		
			new Thread(new Runnable() {
				@Override
				public void run() {
					boolean result = true;
					AsyncSocket socket;
					while((socket = _asyncSocket) != null) {
						result = socket.connectToHost(_host, _port, 30000);
						if(result == true 
								|| _isNeedReconnect == false)
							break;
						else {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}).start();
		
			// Drops any leftover bytes from an earlier session so the header parser starts on a
			// fresh reply.
			_ringBuff.clearData();
		}
	}

	/**
	 * Setting the field to null both marks the client as disconnected and stops connect()'s retry
	 * loop.
	 */
	@Override
	public void disconnect() {
		if(_asyncSocket != null) {
			_asyncSocket.disconnect();
			_asyncSocket = null;
		}
	}

	@Override
	public void didWriteData() {
	}

	/**
	 * Returns BUFFER_SIZE_FOR_HEADER after normal processing. It returns -401 when the status line
	 * lacks "200", and -2 when no header end is found within MAX_FRAME_SIZE bytes; the buffer is
	 * cleared in both error cases.
	 */
	@Override
	public int didReadData(byte[] buff, int len) {
		int err = BUFFER_SIZE_FOR_HEADER;
		boolean appendResult;
		int position = 0;
		appendResult = _ringBuff.appendData(buff, len);
		if(appendResult == true) {
			if(_tag == READ_TAG_HTTP_HEADERS) {
				//parse header
				position = _ringBuff.findMatch(CRLF_CRLF);			
				if(position != -1) {
					// Moves the position 2 bytes past where CRLF_CRLF starts. Bytes before it are
					// handed to getStatusLine as the header block, and bytes after it are kept as
					// the start of the payload.
					position += 2;
					byte[] headers = _ringBuff.subdataWithRange(0, position);
					String[] code = getStatusLine(headers);
					if(code != null) {
						// Any status other than 200 is handled the same way as 401: the buffer is
						// cleared and -401 is returned.
						if(!code[1].contains("200")) {
							//401 Unauthorized
							_ringBuff.clearData();
							err = -401;
							LogEx.i(TAG, "401 Unauthorized: Input correct combination of user/pwd..");
							return err;
						}
					}
					
					// Keeps only the bytes after the header block, so payload that arrived in the
					// same read is not lost.
					byte[] tmpArr = _ringBuff.subdataWithRange(position, _ringBuff.length());
					_ringBuff.clearData();
					_ringBuff.appendData(tmpArr, tmpArr.length);
				
					_tag = READ_TAG_STREAM_PAYLOAD;
				} else {
					// While the header end has not arrived, data keeps building up; past
					// MAX_FRAME_SIZE the response is abandoned.
					if(_ringBuff.length() > MAX_FRAME_SIZE) {
						_ringBuff.clearData();
						err = -2;
						LogEx.i(TAG, "Live ringBuff.length() > MAX_FRAME_SIZE");
						return err;
					}
				}
			} else if(_tag == READ_TAG_STREAM_PAYLOAD) {
				_cameraStatus.reset();
				while(true) {
					if(_ringBuff.length() <= 0)
						break;
					
					// Cuts one control record per pass, ending 2 bytes past the CRLF_CONTROL
					// match. When no match remains, the partial record stays in the buffer until
					// the next read completes it.
					position = _ringBuff.findMatch(CRLF_CONTROL);
					if(position < 0)
						break;
					position += 2;
					
					byte[] temp = _ringBuff.subdataWithRange(0, position);
					if(temp != null && temp.length > 0){
						_cameraStatus.parseControlData(temp);
						OnReceiveCameraStatus(_cameraStatus);
					}
					else
					{
						break;
					}
					
					// Moves the unread rest of the buffer to its front so the next pass starts at
					// the next record.
					byte[] tmpArr = _ringBuff.subdataWithRange(position, _ringBuff.length());
					_ringBuff.clearData();
					if(temp != null)
						_ringBuff.appendData(tmpArr, tmpArr.length);
				}
			}
		}
		
		return err;
	}

	/**
	 * Only a read failure or an explicit reconnect request triggers recovery, and any other error
	 * is ignored. The wait, disconnect, wait, connect sequence runs off the calling thread, and
	 * disconnect() must come first because connect() does nothing while a socket exists.
	 */
	@Override
	public void willDisconnectWithError(long error) {
		if(error == ID_Defs.ERROR_ID_READ_SOCKET_FAIL  || error == ID_Defs.ERROR_ID_NEED_TO_RECONNECT) {
			new Thread(new Runnable() { 
				@Override
				public void run() {
					try {
						Thread.sleep(1000);
						disconnect();
						Thread.sleep(1000);
						connect();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	/**
	 * Resets the parser for the new reply. mediaPlay is run on a new thread and retried once after
	 * 200 ms if it does not report success. The listener is told the stream started without
	 * waiting for that thread.
	 */
	@Override
	public void didConnectToHost(String host, int port) {
		_tag = READ_TAG_HTTP_HEADERS;
			
		new Thread(new Runnable() { 
		@Override
		public void run() {
			if(NIPCA_Client.MediaPlayStatus.Status_Live_Success_And_Start != mediaPlay()) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mediaPlay();
			}
			}
		}).start();
			
		_listener.mediaPlayRequestStatus(0, null, null, NIPCA_Client.MediaPlayStatus.Status_Live_Success_And_Start);
	}
	
	/**
	 * Resets the parser so the next connection starts by reading headers, then reports a
	 * connection error to the listener.
	 */
	@Override
	public void onSocketDidDisconnect() {
		_tag = READ_TAG_HTTP_HEADERS;
		_listener.mediaPlayRequestStatus(0, null, null, NIPCA_Client.MediaPlayStatus.Status_Live_Start_Failed_By_Connection_Error);
	}
		
	/**
	 * Stops the stream, then empties the ring buffer. The null check covers a client whose
	 * initRingBuffer never ran.
	 */
	public void destroy() {
		stopStream();
		if(_ringBuff != null)
			_ringBuff.clearData();
	}
}
