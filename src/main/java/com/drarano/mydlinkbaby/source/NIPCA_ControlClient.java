/*
 * Controls a network camera over two channels that share the host, port and credentials held by
 * the StreamSource parent. The first is one long-lived AsyncSocket: connect() retries until the
 * socket opens, didConnectToHost() sends a GET for /users/notify_stream.cgi, and didReadData()
 * collects the bytes in _ringBuff. didReadData() first checks the HTTP status line, then cuts the
 * stream into status records that go through NIPCA_CameraStatus to OnReceiveCameraStatus. The
 * second channel is the httpRequest calls to CGI paths that read or change settings. Those calls
 * hold _lock, and most setters count as successful only when the camera echoes back the value that
 * was sent. initRingBuffer() must run before connect(), because connect() clears _ringBuff and
 * sizes the socket buffers from the values it sets.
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
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

/**
 * Acts as OnSocketListener for its own _asyncSocket, so the socket callbacks below run the
 * notification stream while the public methods issue separate configuration requests.
 */
public class NIPCA_ControlClient extends StreamSource implements OnSocketListener{
	public static final String TAG = "NIPCA_ControlClient";
	
	/**
	 * Paths are relative. The %s slots are filled with String.format before each request.
	 */
	private static final String COMMAND_CONTROLLER_SURVEY_WIFI="config/wlansurvey.cgi";		
	/**
	 * The one %s is the direction word, for example "up" gives
	 * "config/ptz_direction.cgi?direction=up&speed=10". Speed is always 10.
	 */
	private static final String COMMAND_CONTROLLER_PTZ_CMD="config/ptz_direction.cgi?direction=%s&speed=10";
	private static final String COMMAND_CONTROLLER_PTZ_HOME_CMD="cgi/ptdc.cgi?command=go_home";
	private static final String COMMAND_CONTROLLER_SURVEY_PRESET="config/ptz_preset_list.cgi";
	/**
	 * The first %s is the preset name ("point" plus an id), and the second is the action, "add" or
	 * "go".
	 */
	private static final String COMMAND_CONTROLLER_PRESET="config/ptz_preset.cgi?name=%s&act=%s";
	private static final String COMMAND_CONTROLLER_AUTO_PAN="config/auto_pan.cgi?act=go";
	private static final String COMMAND_CONTROLLER_STOP_PAN="config/auto_pan.cgi?act=stop";


	/**
	 * Serializes the blocking configuration requests. PTZ and preset methods hold it only while
	 * they start their worker thread, so their HTTP calls run outside it.
	 */
	private Object _lock = new Object();
     private AsyncSocket _asyncSocket;
     /**
      * Parser state for didReadData: READ_TAG_HTTP_HEADERS until the response header ends, then
      * READ_TAG_STREAM_PAYLOAD. It is reset to headers on every connect and disconnect.
      */
     private int _tag = READ_TAG_HTTP_HEADERS;
     /**
      * A single instance that is reused for every parsed record and handed to
      * OnReceiveCameraStatus each time.
      */
     NIPCA_CameraStatus _cameraStatus = new NIPCA_CameraStatus();

     @Override
	public void initRingBuffer() {//ring buffer for the control notification stream
		// The notification stream is small. This gives a 1024-byte read size, a 4 KB header limit
		// and a ring buffer of MAX_FRAME_SIZE = 1024 * 4 = 4096 bytes.
		BUFFER_SIZE = 1024;
		BUFFER_SIZE_FOR_HEADER = 4 * 1024;
		MAX_FRAME_SIZE = BUFFER_SIZE * 4;

		// The buffer is allocated once and only cleared on later calls, so its capacity stays at
		// the first MAX_FRAME_SIZE.
		if( _ringBuff == null ){
			_ringBuff =  new ByteArrayBufferEx(MAX_FRAME_SIZE);			
		}		
		_ringBuff.clearData();
	}
	
     /**
      * Returns Status_Live_Success_And_Start as soon as both writes are queued, without waiting
      * for the camera. Whether the camera accepted the request is judged later in didReadData from
      * the status line.
      */
     public NIPCA_Client.MediaPlayStatus mediaPlay(){
		String _path = String.format("GET %s HTTP/1.0\r\n", "/users/notify_stream.cgi");
		// A null socket is the only case that returns status_Live_Others, and didConnectToHost
		// retries once in that case.
		if( _asyncSocket == null ){
			return NIPCA_Client.MediaPlayStatus.status_Live_Others;
		}
		_asyncSocket.writeData(_path);
		String tmpHostStr = String.format("Host: %s\r\n", _host);
		String tmpAuth = null;
		if( _userName!=null && _password!=null){
			String tmpUserPwdStr = _userName + ":" + _password;
			// NO_WRAP keeps the Base64 text on one line so it cannot break the header. For
			// example, user "a" and password "b" give "a:b", which encodes to "YTpi", and the
			// header becomes "Authorization: Basic YTpi".
			String tmpAuthnStr = Base64.encodeToString(tmpUserPwdStr.getBytes(), Base64.NO_WRAP);
			String temp = "Basic " + tmpAuthnStr;
			tmpAuth = String.format("Authorization: %s\r\n", temp);
		}
		
		//request headers, with Basic authorization when credentials are set
		String tmpSendStr = null;
		// The Authorization line is included only when both the user name and the password are
		// non-null.
		if(tmpAuth != null && !tmpAuth.isEmpty()){
			tmpSendStr = String.format(Locale.US, "%s%s%s%s\r\n\r\n", tmpHostStr, "User-Agent: MyHttpClient 1.0\r\n", tmpAuth, "Connection: Keep-Alive\r\n");
		}
		else{
			tmpSendStr = String.format(Locale.US, "%s%s%s\r\n\r\n", tmpHostStr, "User-Agent: MyHttpClient 1.0\r\n", "Connection: Keep-Alive\r\n");
		}		
		_asyncSocket.writeData(tmpSendStr);
		
		return NIPCA_Client.MediaPlayStatus.Status_Live_Success_And_Start;
	}

     /**
      * Blocks the caller until the async request finishes, because get() waits on it while _lock
      * is held. Interruptions and execution failures are only printed, and no result is returned.
      */
     public void changeMainVideo(int videoWidth, int videoHeight, int fps , int bitRate){
		synchronized(_lock){
			String commandString = String.format("config/video.cgi?profileid=1&codec=H.264&resolution=%dx%d&framerate=%d&bitrate=%d", videoWidth, videoHeight,fps,bitRate);
			try {
				new httpRequestAsync().execute(_host, String.valueOf(_port), commandString).get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}
	}
	
     /**
      * Returns a default ScreenSize when the request fails. A reply such as "1280x720" splits on
      * 'x' into width 1280 and height 720, and a part that is not an integer makes Integer.valueOf
      * throw out of this method.
      */
     public ScreenSize checkMainVideoSize(){
		synchronized(_lock){
			ScreenSize size = new ScreenSize();
			String commandString = String.format(Locale.US, "config/video.cgi?profileid=1");
			String response = httpRequest(_host, _port, commandString, "resolution", null);
			if(response!=null && response!=null && !response.contains("Http Request Failed.")){
				String res[] = response.split("x");
				size.width = Integer.valueOf(res[0]);
				size.height = Integer.valueOf(res[1]);
			}
			
			return size;
		}	
	}

     /**
      * Returns true only for exactly 1280x720, so a failed request and any other resolution both
      * give false.
      */
     public boolean checkResolution() {
         boolean ret = false;
 		synchronized (_lock) {
 			String commandString = String.format(Locale.US,
 					"config/video.cgi?profileid=1");
 			String response = httpRequest(_host, _port, commandString,
 					"resolution", null);

 			if (response != null && response != null
 					&& !response.contains("Http Request Failed.")) {
 				String res[] = response.split("x");
 				int width = Integer.valueOf(res[0]).intValue();
 				int height = Integer.valueOf(res[1]).intValue();
 				if (width == 1280 && height == 720) {
 					ret = true;
 				}else {
 					ret = false;
 				}
 			}
 		
 		}
 		return ret;
 	}

     public boolean changeLiveResolutionTo360P(){
 		// This preset is 640x352 at 30 fps with bitrate 768.
 		return changeMainVideoSize(640, 352, 30, 768);
 	}
     
     public boolean changeLiveResolutionTo720P(){
  		// This preset is 1280x720 at 15 fps with bitrate 1536.
  		return changeMainVideoSize(1280, 720, 15, 1536);
  	}

     /**
      * Succeeds only when the "resolution" value echoed back equals the requested size as text.
      * For example, 640 and 352 must come back as exactly "640x352".
      */
     public boolean changeMainVideoSize(int videoWidth, int videoHeight, int fps , int bitRate){
 		boolean ret = false;
 		synchronized(_lock){
 			String commandString = String.format("config/video.cgi?profileid=1&codec=H264&resolution=%dx%d&framerate=%d&qualitymode=CBR&bitrate=%d", videoWidth, videoHeight,fps,bitRate);
 			
 			String response = httpRequest(_host, _port, commandString, "resolution", null);
 			
 			if(response!=null && !response.contains("Http Request Failed.")){
 				String resolutionConfig =  videoWidth + "x" + videoHeight;
 				if(resolutionConfig.equals(response)){
 					ret = true;
 				}
 			}
 		}	
 		
 		return ret;
 	}

     /**
      * Returns 0 on failure, which cannot be told apart from a real brightness of 0.
      */
     public int checkMainVideoBrightness(){
		int brightness = 0;
		synchronized(_lock){
			String commandString = String.format(Locale.US, "config/sensor.cgi");
			String response = httpRequest(_host, _port, commandString, "brightness", null);
			if(response!=null && !response.contains("Http Request Failed.")){
				brightness = Integer.valueOf(response);
			}
		}
		
		return brightness;
	}

     public boolean changeMainVideoBrightness(int brightness){
		boolean ret = false;
		synchronized(_lock){
			String commandString = String.format(Locale.US, "config/sensor.cgi?brightness=%d", brightness);
			String response = httpRequest(_host, _port, commandString, "brightness", null);
			if(response!=null && !response.contains("Http Request Failed.")){
				// The echoed value must parse as an integer. Otherwise NumberFormatException
				// escapes the method.
				if(Integer.valueOf(response) == brightness){
					ret = true;
				}
			}
		}
		return ret;
	}

     /**
      * Any volume of 0 or below turns the speaker off. The volume is still sent unchanged, for
      * example -3 gives enable=no&volume=-3.
      */
     public boolean changeLiveOptionSpeakerVolume(int volume) {
 		boolean enable = true;
 		if(volume <= 0) 	{
 			enable = false;
 		}
    	return changeCameraSpeakerStatus(enable, volume);
     }

     /** @return '< 0' (means off, '-abs(value)' is the volume); '>= 0' (means on, the value is the volume) */
     public int checkCameraSpeakerStatus() {
 		int ires = 0;
 		
 		synchronized (_lock) {
 			String commandString = String.format(Locale.US,
 					"config/speaker.cgi");
 			String response = httpRequest(_host, _port, commandString, null,
 					null);
 			if (response != null && !response.contains("Http Request Failed.")) {
 				String svolume = getDataInKey(response, "volume");
 				// The volume is parsed before enable is checked. With volume 5 and enable "no" the
 				// result is -5. A disabled speaker at volume 0 also returns 0, the same as an
 				// enabled one at 0.
 				ires = Integer.valueOf(svolume);

 				String enable = getDataInKey(response, "enable");
 				if (enable.contains("no") == true) {
 					ires *= -1;
 				}
 			}
 		}
 		return ires;
 	}

     /**
      * Both echoed fields must match: enable "yes" must agree with the enable flag, and the volume
      * must equal the one requested. A missing volume counts as 0.
      */
     public boolean changeCameraSpeakerStatus(boolean enable, int volume) {
 		boolean ret = false;
 		synchronized (_lock) {
 			String commandString;
 			
 			if(enable) {
 				commandString = String.format("config/speaker.cgi?enable=yes&volume=%d", volume);
 			}
 			else
 				commandString = String.format(Locale.US,
 						"config/speaker.cgi?enable=no&volume=%d", volume);

 			String response = httpRequest(_host, _port, commandString, null,
 					null);
 			if (response != null && !response.contains("Http Request Failed.")) {
 				boolean bres = false;
 				String enablefromcam = getDataInKey(response, "enable");
 				if (enablefromcam.contains("yes") == true)
 					bres = true;
 				
 				int ires = 0;
 				String svolume = getDataInKey(response, "volume");
 				if(svolume != null)
 					ires = Integer.valueOf(svolume);
 				
 				if (ires == volume && bres == enable)
 					ret = true;
 			}
 		}

 		return ret;
 	}
     
     /**
      * Returns null when the request fails. Keys missing from the reply leave the ThermometerInfo
      * defaults untouched. unit is true when the reply contains "C".
      */
     public ThermometerInfo checkThermalDetectionConfiguration() {
 		synchronized (_lock) {
 			ThermometerInfo tItem = new ThermometerInfo();
 			
 			String commandString = String.format(Locale.US,"config/thermal_detection.cgi");
 			String response = httpRequest(_host, _port, commandString,null, null);
 			if (response != null && !response.contains("Http Request Failed.")) {
 				
 				String s = getDataInKey(response, "enable");
 				if (s != null)
 					tItem.enable = (s.contains("yes") == true) ? true : false;

 				s = getDataInKey(response, "high_detect");
 				if (s != null)
 					tItem.isHighOn = (s.contains("on") == true) ? true : false;
 				
 				s = getDataInKey(response, "low_detect");
 				if (s != null)
 					tItem.isLowOn = (s.contains("on") == true) ? true : false;

 				s = getDataInKey(response, "high_threshold");
 				if (s != null)
 					tItem.thresholdHigh = Integer.valueOf(s);

 				s = getDataInKey(response, "low_threshold");
 				if (s != null)
 					tItem.thresholdLow = Integer.valueOf(s);
 				
 				s = getDataInKey(response, "unit");
 				if (s != null)
 					tItem.unit = (s.contains("C") == true) ? true : false;		
 			}
 			else {
 				tItem = null;
 			}
 			
 			return tItem;
 		}
 	}
    
    /**
     * The enable sent is "yes" whenever bhigh or blow is set, whatever the enable argument holds.
     * The camera's echoed "enable" must match that derived flag.
     */
    public boolean changeThermalDetectionConfiguration(boolean enable, boolean bhigh, boolean blow, int threshold_high, int threshold_low, boolean unit){
 		synchronized (_lock) {
 			
 			boolean enableIt = false;
 			if (bhigh || blow){
 				enableIt = true;
 			}
 			
 			String commandString = String.format("config/thermal_detection.cgi?enable=%s&high_detect=%s&low_detect=%s&high_threshold=%d&low_threshold=%d&unit=%s", 
 					(enableIt) ? "yes":"no",(bhigh) ? "on":"off",(blow) ? "on":"off", threshold_low, threshold_high, (unit) ? "C":"F");
 			
 			String response = httpRequest(_host, _port, commandString,"enable", null);
 			if (response != null && !response.contains("Http Request Failed.")){

 				// True only when the camera then reports the enable state that was sent.
 				if (response.contains("yes") == enableIt){
 					return true;
 				}
 			}
 			
 		}
 		return false;
 	}

     /** @return '-1' (means off or request failed); otherwise the value is the sensitivity */
     public int checkMotionDetectionStatus(){
		// The result is -1 both when the request fails and when the reply's enable is anything
		// other than "yes". The sensitivity is parsed first, so a missing key throws before enable
		// is checked.
		int ires = -1;
		
		synchronized(_lock){
			String commandString = String.format(Locale.US, "config/motion.cgi");
			String response = httpRequest(_host, _port, commandString, null, null);
			if(response != null && !response.contains("Http Request Failed.")){
				String ssens = getDataInKey(response, "sensitivity");
				ires = Integer.valueOf(ssens);
				
				String enable = getDataInKey(response, "enable");
				if (enable.contains("yes") == false) {
					ires = -1;
				}
				
			}
		}
		
		return ires;
	}

     /**
      * Sends a fixed full-frame motion mask. Success means the echoed "enable" contains "yes"
      * exactly when enable was true.
      */
     public boolean changeMotionDetectionStatus(boolean enable, int sensitivity){
		boolean ret = false;
		synchronized(_lock){
			String commandString = String.format("config/motion.cgi?enable=%s&mbmask=FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF&sensitivity=%d"
					 , (enable) ? "yes":"no" , sensitivity);
			String response = httpRequest(_host, _port, commandString, "enable", null);
			if(response != null && !response.contains("Http Request Failed.")){
				if (response.contains("yes")){
					if (enable)
						ret = true;
				} else {
					if (!enable)
						ret = true;
				}
			}
		}
		return ret;
	}

     /**
      * Works like changeMotionDetectionStatus, but the caller supplies the mask and it is inserted
      * into the query without encoding.
      */
     public boolean changeMotionDetection(boolean enable, String mbmask, int sensitivity){
    	synchronized(_lock){
    		
 			String commandString = String.format("config/motion.cgi?enable=%s&mbmask=%s&sensitivity=%d",
 					(enable) ? "yes":"no", mbmask, sensitivity);
 			String response = httpRequest(_host, _port, commandString, "enable", null);
 			if (response != null && !response.contains("Http Request Failed.")){

 				if (response.contains("yes")){
 					if (enable)
 						return true;
 				} else {
 					if (!enable)
 						return true;
 				}
 			}
 	    	
    	}

    	return false;
    }

     /** @return '-1' (means off or request failed); otherwise the value is the sensitivity */
     public int checkSoundDetectionStatus(){
		// Follows the same rules as checkMotionDetectionStatus: -1 for a failed request or when
		// detection is off.
		int ires = -1;
		
		synchronized(_lock){
			String commandString = String.format(Locale.US, "config/audio_detection.cgi");
			String response = httpRequest(_host, _port, commandString, null, null);
			if(response != null && !response.contains("Http Request Failed.")){
				String ssens = getDataInKey(response, "sensitivity");
				ires = Integer.valueOf(ssens);
				
				String enable = getDataInKey(response, "enable");
				if (enable.contains("yes") == false) {
					ires = -1;
				}
			}
		}
		
		return ires;
	}

     /**
      * Succeeds when the echoed "enable" contains "yes" exactly when enable was requested.
      */
     public boolean changeSoundDetectionStatus(boolean enable, int sensitivity){
		boolean ret = false;
		synchronized(_lock){
			String commandString;
			commandString = String.format("config/audio_detection.cgi?enable=%s&sensitivity=%d", (enable) ? "yes":"no" , sensitivity);
			String response = httpRequest(_host, _port, commandString, "enable", null);

			if(response != null && !response.contains("Http Request Failed.")){
				if (response.contains("yes")){
					if (enable)
						ret = true;
				} else {
					if (!enable)
						ret = true;
				}
			}

		}
		return ret;
	}


     /** @return the environmental sound value, '0' if the request failed */
     public int checkEnvironmentalSoundValue(){
		// The value of key "audio_detect_val" is parsed as an integer, and 0 is returned on
		// failure.
		int ires = 0;
		
		synchronized(_lock){
			String commandString = "users/env_sound_lv.cgi";
			String response = httpRequest(_host, _port, commandString, "audio_detect_val", null);

			if (response != null && !response.contains("Http Request Failed.")) {
				ires = Integer.valueOf(response);
				if (ires == 0)
					ires = 0;
			}
		}
		
		return ires;
	}

     /**
      * The "l_led" value from tools_admin.cgi counts as on when it contains "on".
      */
     public boolean check820LLedStatus(){
 		boolean ret = false;
 		synchronized (_lock) {
 			String commandString = String.format(Locale.US, "cgi/admin/tools_admin.cgi");
 			String response = httpRequest(_host, _port, commandString, "l_led", null);

 			if (response != null && !response.contains("Http Request Failed.")){
 				if (response.contains("on"))
 					ret = true;
 	 		}
 		}

 		return ret;
 	}
     
     /**
      * Reads the "led" key from config/led.cgi instead.
      */
     public boolean check825LLedStatus(){ 
    	boolean ret = false;
     	synchronized (_lock) {
     		String commandString = String.format(Locale.US, "config/led.cgi");
     		String response = httpRequest(_host, _port, commandString, "led", null);

     		if (response != null && !response.contains("Http Request Failed.")){
     			if (response.contains("on"))
     				ret = true;
     	 		}
     		}

     		return ret;
     	}
     
     /**
      * For this model the LEDControl value contains "0" when the LED is on, matching
      * change700LLedStatus, which sends 0 to enable it.
      */
     public boolean check700LLedStatus(){ 
    	boolean ret = false;
  		synchronized (_lock) {
  			String commandString = String.format(Locale.US, "system.cgi");
  			String response = httpRequest(_host, _port, commandString, "LEDControl", null);

  			if (response != null && !response.contains("Http Request Failed.")){
  				if (response.contains("0"))
  					ret = true;
  	 		}
  		}

  		return ret;
     }

     public boolean change820LLedStatus(boolean enable){
 		boolean ret = false;
 		synchronized (_lock) {
 			// silentLED is inverted: enable sends 0 and disable sends 1. Success still depends on
 			// the echoed "led" value containing "on", so a successful disable reports false.
 			String commandString = String.format("cgi/admin/tools_admin.cgi?action=device&silentLED=%d", (enable) ? 0:1);
 			String response = httpRequest(_host, _port, commandString, "led", null);

 			if (response != null && !response.contains("Http Request Failed.")){
 				if (response.contains("on"))
 					ret = true;
 	 		}
 		}

 		return ret;
 	}
     
     public boolean change825LLedStatus(boolean enable){
     	boolean ret = false;
      		synchronized (_lock) {
      			// Success depends on the echoed value containing "on", so turning the LED off
      			// returns false even when the camera accepts it.
      			String commandString = String.format(Locale.US, "config/led.cgi?led=%s", (enable) ? "on":"off");
      			String response = httpRequest(_host, _port, commandString, "led", null);

      			if (response != null && !response.contains("Http Request Failed.")){
      				if (response.contains("on"))
      					ret = true;
      	 		}
      		}

      		return ret;
      	}
     
     public boolean change700LLedStatus(boolean enable){
     	boolean ret = false;
      		synchronized (_lock) {
      			// ConfigReboot=No is part of the query, and LEDControl is 0 to enable, the same as
      			// in check700LLedStatus.
      			String commandString = String.format("system.cgi?LEDControl=%d&ConfigReboot=No", (enable) ? 0:1);
      			String response = httpRequest(_host, _port, commandString, "led", null);

      			if (response != null && !response.contains("Http Request Failed.")){
      				if (response.contains("on"))
      					ret = true;
      	 		}
      		}

      		return ret;
      	}

     /**
      * Unlike the per-model setters, any response without the failure text counts as success, and
      * the echoed value is not compared.
      */
     public boolean changeSystemLedStatus(boolean enable) {
    	boolean ret = false;
    	synchronized (_lock) {
    		String commandString = String.format("cgi/admin/tools_admin.cgi?action=device&silentLED=%s", (enable)?"0":"1");
    		String response = httpRequest(_host, _port, commandString, "led", null);

    		if (response != null && !response.contains("Http Request Failed.")) {
    			ret = true;
    		}
    	}
    	
    	return ret;
    }
     
     /** @return '-1' (unknown); '0' (auto); '1' (day); '2' (night) */
     public int checkDayNightMode(){
 		int ires = -1;
 		synchronized (_lock) {
 			String commandString = String.format(Locale.US, "config/icr.cgi");
 			String response = httpRequest(_host, _port, commandString, "mode", null);

 			if (response != null && !response.contains("Http Request Failed.")){
 				// The checks run in order auto, day, night, so a reply containing several of these
 				// words maps to the first match.
 				if (response.contains("auto"))
 					ires = 0;
 				else if (response.contains("day"))
 					ires = 1;
 				else if (response.contains("night"))
 					ires = 2;
 	 		}
 		}

 		return ires;
 	}

     public boolean changeDayNightMode(int mode){
 		boolean ret = false;
 		synchronized (_lock) {
 			// Any mode other than 0, 1 or 2 falls back to "auto".
 			String s_mode = "auto";
 			if (mode == 0)
 				s_mode = "auto";
 			else if (mode == 1)
 				s_mode = "day";
 			else if (mode == 2)
 				s_mode = "night";
 			
 			String commandString = String.format(Locale.US, "config/icr.cgi?mode=%s", s_mode);
 			String response = httpRequest(_host, _port, commandString, "mode", null);

 			if (response != null && !response.contains("Http Request Failed.")){
 				// Success only when the camera reports the mode that was sent.
 				if (response.contains("auto") && s_mode.equals("auto"))
 					ret = true;
 				else if (response.contains("day") && s_mode.equals("day"))
 					ret = true;
 				else if (response.contains("night") && s_mode.equals("night"))
 					ret = true;
 			}
 		}

 		return ret;
 	}

     /**
      * Returns null when the request fails, otherwise the raw value of key "name".
      */
     public String checkCameraNickName(){
 		String nickName = null;
 		
 		synchronized(_lock){
 			String commandString = String.format(Locale.US, "config/camera_info.cgi");
 			String response = httpRequest(_host, _port, commandString, "name", null);
 			if(response!=null && !response.contains("Http Request Failed.")){
 				nickName = response;
 			}
 		}
 		
 		return nickName;
 	}

     public boolean changeCameraNickName(String nickName){
 		boolean ret = false;
 		synchronized(_lock){
 			// The name is URI-encoded for the query but compared unencoded with the echoed name,
 			// so success needs the camera to echo back the decoded text.
 			String commandString = String.format(Locale.US, "config/camera_info.cgi?name=%s", Uri.encode(nickName));
 			String response = httpRequest(_host, _port, commandString, "name", null);
 			if(response!=null && !response.contains("Http Request Failed.")){
 				if(response.equals(nickName))
 					ret = true;
 			}
 		}

 		return ret;
 	}

     /**
      * Returns the raw response with no failure check, so callers must look for failure text
      * themselves.
      */
     public String getFolderListOfRecordings(String type, int page, int pageSize){
 		synchronized(_lock){
 			String commandString = String.format(Locale.US, "config/sdcard_list.cgi?type=%s&path=/&page=%d&pagesize=%d",type, page, pageSize);
 			return httpRequest(_host, _port, commandString, null, null);
 		}
 	}

     public String getFileListOfRecordings(String type, String folderName, int page, int pageSize){
 		synchronized(_lock){
 			// folderName is inserted after "/" without encoding.
 			String commandString = String.format(Locale.US, "config/sdcard_list.cgi?type=%s&path=/%s&page=%d&pagesize=%d",type, folderName, page, pageSize);
 			return httpRequest(_host, _port, commandString, null, null);
 		}
 	}
     
     /**
      * The "items" value looks like "a.mp3|f:dir|d". It splits on ':' and then on '|', and only
      * two-part entries whose second part is "f" are kept, which gives ["a.mp3"] here. The result
      * is null only when the response is null, because no failure-text check is made.
      */
     public List<String> getMusicListFromSD() {
 		synchronized (_lock) {
 			List<String> file_list = new ArrayList<String>();
 			String commandString = "music/sdcard_music_list.cgi?pagesize=50";
 			String response = httpRequest(_host, _port, commandString, "items", null);
 			if (response != null) {
 				String[] response_list = response.split(":");
 				for (int i = 0; i < response_list.length; ++i) {
 					String[] detail = response_list[i].split("\\|");
 					if (detail.length == 2) { //file
 						if (detail[1].equalsIgnoreCase("f")) {
 							file_list.add(detail[0]);
 						}
 					}
 				}
 				return file_list;
 			}
 		}
 		return null;
 	}
 	
 	public String playMusicFile(boolean from_sdcard, String fileName,int duration) {
 		synchronized(_lock){
 			//split duration (seconds) into hours, minutes and seconds
 			int h = duration / (60*60);
 			int hr = duration % (60*60);
 			int m = hr / 60;
 			int s = hr % 60;
			
 			String cgi;
 			if (from_sdcard) {
 				cgi = "music/sdcard_play.cgi";
 			}
 			else {
 				cgi = "music/sys_music_play.cgi";
 			}
 			String commandString;
 			// A null fileName leaves out the file parameter. Otherwise the name goes into the
 			// query without encoding.
 			if (fileName == null) {
 				commandString = String.format(Locale.US, "%s?shuffle=no&timer=%02d:%02d:%02d",
 					cgi, h, m, s);
 			}
 			else {
 				commandString = String.format("%s?file=%s&shuffle=no&timer=%02d:%02d:%02d",
 						cgi, fileName, h, m, s);
 			}

 			return httpRequest(_host, _port, commandString, null, null);
 		}
 	}
 	
 	/**
 	 * The camera's reply is ignored.
 	 */
 	public void stopPlayMusic() {
 		synchronized(_lock){
 			String commandString = "music/music_stop.cgi";
 			 httpRequest(_host, _port, commandString, null, null);
 		}
 	}
     
    
	
     public String getSystemDateTime(){
 		// Returns "" on failure, otherwise "utcdate utctime" joined by one space.
 		String sTime = "";
 		
 		synchronized(_lock){
 			
 			String commandString = "config/datetime.cgi";
 			String response = httpRequest(_host, _port, commandString, null, null);
 			if(response!=null && !response.contains("Http Request Failed.")){
 				String utcdate = getDataInKey(response, "utcdate");
 				String utctime = getDataInKey(response, "utctime");
 				sTime = utcdate + " " + utctime;
 			}
 		}
 		
 		return sTime;
 	}

     public boolean changeDateTime(String utcdate, String utctime, String timezone){
 		boolean ret = false;
 		synchronized(_lock){
 			String commandString1 = String.format("config/datetime.cgi?method=1&timezone=%s&date=%s&time=%s&dstenable=yes&dstauto=yes", timezone, utcdate, utctime);
 			String commandString2 = String.format("config/datetime.cgi?method=2&timezone=%s&date=%s&time=%s&dstenable=yes&dstauto=yes", timezone,utcdate, utctime);
 			
 			// The method=2 request is sent first and its result ignored. The method=1 result, read
 			// from key "method", decides success.
 			httpRequest(_host, _port, commandString2, null, null);
             // A short pause separates the two requests so the camera can handle the first one
             // before the second arrives.
             BabyCamUtil.TakeANap(50);
 			String response = httpRequest(_host, _port, commandString1, "method", null);
 			if(response!=null && response.equalsIgnoreCase("1")){
 				ret = true;
 			}
 			else{
         				// Only one retry is made, and success still requires the "method" value to
         				// be exactly "1", ignoring case.
         				BabyCamUtil.TakeANap(10);
 				response = httpRequest(_host, _port, commandString1, "method", null);
 				if(response!=null && response.equalsIgnoreCase("1")){
 	 				ret = true;
 				}
 			}
 		}

 		return ret;
 	}

    /**
     * Sends only the method=1 request, with the same single retry as changeDateTime.
     */
    public boolean changeDateTimeNew(String utcdate, String utctime, String timezone) {
        boolean ret = false;
        synchronized (_lock) {
            String commandString1 = String.format("config/datetime.cgi?method=1&timezone=%s&date=%s&time=%s&dstenable=yes&dstauto=yes", timezone, utcdate, utctime);
            String response = httpRequest(_host, _port, commandString1, "method", null);
            if (response != null && response.equalsIgnoreCase("1")) {
                ret = true;
            }
            else {
                BabyCamUtil.TakeANap(10);
                response = httpRequest(_host, _port, commandString1, "method", null);
                if (response != null && response.equalsIgnoreCase("1")) {
                    ret = true;
                }
            }
        }

        return ret;
    }
    
     /**
      * Always returns false and sends nothing.
      */
     public boolean changeDateTimeByTimeShift(String utcDate, String utcTime, String timezone){
 		return false;
 	}
     
     public boolean SyncSystemDateTime(String date, String time, String timeShift){
 		boolean ires = false;

 		synchronized(_lock){
 			// Sends method=2 first. Only when that succeeds does it wait 5 s and send method=1.
 			// Both requests have dstenable=no, unlike changeDateTime.
 			String commandString = String.format("config/datetime.cgi?method=2&timezone=%s&date=%s&time=%s&dstenable=no&dstauto=yes", timeShift, date, time);
 			String response = httpRequest(_host, _port, commandString, null, null);
 			if(response != null && !response.contains("Http Request Failed.")){

 				try {
 					Thread.sleep(5000);
 				} catch (InterruptedException e) {
 					e.printStackTrace();
 				}

 				commandString = String.format("config/datetime.cgi?method=1&timezone=%s&date=%s&time=%s&dstenable=no&dstauto=yes", timeShift, date, time);
 				response = httpRequest(_host, _port, commandString, null, null);
 				// Success requires both requests to return without the failure text. Their
 				// contents are not compared.
 				if(response != null && !response.contains("Http Request Failed.")){
 					ires = true;
 				}

 			}
 		}

 		return ires;
 	}

     public String getFirmwareVersion(){
 		String sVersion = "";
 		
 		synchronized(_lock){
 			String commandString = "common/info.cgi";
 			String response = httpRequest(_host, _port, commandString, null, null);
 			if(response!=null && !response.contains("Http Request Failed.")){
 				String version = getDataInKey(response, "version");
 				String build = getDataInKey(response, "build");
 				// For example, version "1.00" with build "05" gives "1.00(05)". Failure gives "".
 				sVersion = version + "(" + build + ")";
 			}
 		}
 		
 		return sVersion;
 	}
     
     public String getAgentVersion(){
 		String sAgent = "";
 		synchronized(_lock){
 			String commandString = "cgi/admin/st_device.cgi";
 			String response = httpRequest(_host, _port, commandString, null, null);
 			if(response!=null && !response.contains("Http Request Failed.")){
 				// The agent string is parsed out of the XML reply by BabyCamUtil, and "" is
 				// returned on failure.
 				sAgent = BabyCamUtil.parseAgentFromXML(response);
 			}
 		}
 		
 		return sAgent;
 	}
 	
 	public String getDeviceVersionInfo(){
 		String sVersion = "";
 		synchronized(_lock){
 			String commandString = "common/info.cgi";
 			String response = httpRequest(_host, _port, commandString, null, null);
 			if(response!=null && !response.contains("Http Request Failed.")){
 				String version = getDataInKey(response, "version");
 				String build = getDataInKey(response, "build");
 				String agent = getDataInKey(response, "nipca");
 				// The format is "version (build):nipca", which differs from getFirmwareVersion by
 				// the space before the parenthesis and the added nipca value. Failure gives
 				// "---:---".
 				sVersion = version + " (" + build + ")" + ":" + agent;
 			}
 			else{
 				sVersion = "---:---";
 			}
 		}
 		return sVersion;
 	}

     public WifiSSIDData checkWifiSetting(){
		
		WifiSSIDData wItem = new WifiSSIDData();
		synchronized(_lock){
			
			String commandString = "config/wireless.cgi";
			String response = httpRequest(_host, _port, commandString, null, null);
			
			// The fields are read from the reply without a failure check.
			wItem.mode    = getDataInKey(response, "mode");
			wItem.ssid    = getDataInKey(response, "ssid");
			wItem.auth    = getDataInKey(response, "auth");
			wItem.encryption =getDataInKey(response, "encryption");
 		}

		return wItem;
    }

     /**
      * Goes to the given camera_ip_for_ap and port instead of _host and _port. Success means the
      * echoed "enable" equals "on" or "off", ignoring case, to match the request.
      */
     public boolean switchWifiAP(boolean enable , String camera_ip_for_ap , int port, String wlan_pin){
 		boolean ret = false;
 		synchronized (_lock) {
			String commandString = String.format(Locale.US, "config/wireless_ap.cgi?enable=%s", (enable) ? "on":"off");
 			String response = httpRequest(camera_ip_for_ap, port, commandString, "enable", null);		
 			if (response != null && !response.contains("Http Request Failed.")){
 				ret = (response.equalsIgnoreCase((enable) ? "on":"off")) ? true:false;
 	 		}
 					 			
 		}
 		return ret;
 	}

     /**
      * Returns the raw reply, or null when the request fails.
      */
     public String getConfigInfo(){
 		synchronized(_lock){
 			String commandString = String.format(Locale.US, "users/babycam_info.cgi");
 			String response = httpRequest(_host, _port, commandString, null, null);
 			if(response!=null && !response.contains("Http Request Failed.")){
 				return response;
 			}	
 			else {
 				return null;
 			}
 		}
 	}

    
     // For PT
 	// =============================

     public void ptz_Up(){
 		synchronized(_lock){
 			// Each call starts a new thread and returns at once, so the result is never reported,
 			// and quick repeated calls may reach the camera in any order.
 			new Thread(new Runnable() {
 				@Override
 				public void run() {
 					String commandString=String.format(COMMAND_CONTROLLER_PTZ_CMD, "up");
 					httpRequest(_host, _port, commandString, null, null);
 					
 				}
 			}).start();
 		} 		
 	}

     /**
      * Follows the same pattern as ptz_Up, with direction "down".
      */
     public void ptz_Down(){
 		synchronized(_lock){
 			new Thread(new Runnable() {
 				@Override
 				public void run() {
 					String commandString=String.format(COMMAND_CONTROLLER_PTZ_CMD, "down");
 					httpRequest(_host, _port, commandString, null, null);			
 				}
 			}).start();

 		}  		
 	}

     /**
      * Direction is "left".
      */
     public void ptz_Left(){
 		synchronized(_lock){
 			new Thread(new Runnable() {
 				@Override
 				public void run() {
 					String commandString=String.format(COMMAND_CONTROLLER_PTZ_CMD, "left");

 					httpRequest(_host, _port, commandString, null, null);
 				}
 			}).start();
 		}		
 	}

     /**
      * Direction is "right".
      */
     public void ptz_Right(){
 		synchronized(_lock){
 			new Thread(new Runnable() {			
 				@Override
 				public void run() {
 					
 					String commandString=String.format(COMMAND_CONTROLLER_PTZ_CMD, "right");
 					httpRequest(_host, _port, commandString, null, null);					
 				}
 			}).start();
 		}

 	}

     /**
      * Combined direction words such as "upleft" go to the camera unchanged.
      */
     public void ptz_UpLeft(){
 		synchronized(_lock){
 			new Thread(new Runnable() {
 				@Override
 				public void run() {
 					String commandString=String.format(COMMAND_CONTROLLER_PTZ_CMD, "upleft");
 					httpRequest(_host, _port, commandString, null, null);
 				}
 			}).start();
 		}		
 	}

     public void ptz_UpRight(){
 		synchronized(_lock){
 			new Thread(new Runnable() {
 				@Override
 				public void run() {
 					String commandString=String.format(COMMAND_CONTROLLER_PTZ_CMD, "upright");
 					httpRequest(_host, _port, commandString, null, null);
 				}
 			}).start();
 		}

 	}

     public void ptz_DownLeft(){
 		synchronized(_lock){
 			new Thread(new Runnable() {
 				@Override
 				public void run() {
 					String commandString=String.format(COMMAND_CONTROLLER_PTZ_CMD, "downleft");
 					httpRequest(_host, _port, commandString, null, null);
 				}
 			}).start();
 			
 		} 		
 	}

     public void ptz_DownRight(){
 		synchronized(_lock){
 			new Thread(new Runnable() {
 				@Override
 				public void run() {
 					String commandString=String.format(COMMAND_CONTROLLER_PTZ_CMD, "downright");
 					httpRequest(_host, _port, commandString, null, null);
 				}
 			}).start();

 		}
 	}

     /**
      * Uses the separate ptdc.cgi go_home command instead of the direction CGI.
      */
     public void ptz_Home(){
 		synchronized(_lock){
 			new Thread(new Runnable() {
 				@Override
 				public void run() {
 					String commandString= String.format(COMMAND_CONTROLLER_PTZ_HOME_CMD);
					httpRequest(_host, _port, commandString, null, null);
 				}
 			}).start();
 		}
 	}

     /**
      * Starts automatic panning on a worker thread and returns without a result.
      */
     public void auto_pan() {
 		synchronized (_lock) {
 			new Thread(new Runnable() {
 				@Override
 				public void run() {
 					String commandString = String.format(COMMAND_CONTROLLER_AUTO_PAN);
 					httpRequest(_host, _port, commandString, null, null);
 				}
 			}).start();
 		}
 	}

     /**
      * Stops automatic panning with the same fire-and-forget pattern.
      */
     public void stop_pan() {
 		synchronized (_lock) {
 			new Thread(new Runnable() {
 				@Override
 				public void run() {
 					String commandString = String.format(COMMAND_CONTROLLER_STOP_PAN);
 					httpRequest(_host, _port, commandString, null, null);
 				}
 			}).start();
 		}
 	}

     /*!
 	 * @function    surveyPresetPoint
 	 * @abstract    Asks the camera which of the five preset points ("point1".."point5") are set.
 	 * @return      boolean preset[] - true at index (n - 1) when preset point n is set.
 	 */
     public boolean[] surveyPresetPoint() {
 		boolean preset[] = new boolean[5];
 		synchronized (_lock) {
 			String response = httpRequest(_host, _port, COMMAND_CONTROLLER_SURVEY_PRESET,
 					"presets", null);

 			if (response != null) {
 				// For example, "point1,point3" becomes "1,3" and marks preset[0] and preset[2].
 				// Numbers outside 1..5 or tokens that are not numbers throw inside the try and are
 				// skipped.
 				response = response.replace("point", "");

 				String[] token = response.split(",");
 				for (int i = 0; i < token.length; i++) {
 					try {
 						int pos = (Integer.valueOf(token[i]).intValue()) - 1;
 						preset[pos] = true;
 					} catch (Exception e) {
 					}
 				}
 				return preset;
 			}
 		}

 		return preset;
 	}

     /**
      * id is appended to "point", so 2 becomes preset name "point2" with act=add. The request runs
      * on its own thread.
      */
     public void setPresetPoint(final int id) {
 		synchronized (_lock) {
 			new Thread(new Runnable() {
 				@Override
 				public void run() {
 					String commandString = String.format(COMMAND_CONTROLLER_PRESET,
 							"point" + id, "add");
 					httpRequest(_host, _port, commandString, null, null);
 				}
 			}).start();
 		}

 	}

     /**
      * Moves to preset "point" + id with act=go, again without waiting for the result.
      */
     public void gotoPresetPoint(final int id) {
 		synchronized (_lock) {
 			new Thread(new Runnable() {
 				@Override
 				public void run() {
 					String commandString = String.format(COMMAND_CONTROLLER_PRESET,
 							"point" + id, "go");
 					httpRequest(_host, _port, commandString, null, null);
 				}
 			}).start();
 		}
 	}

     /**
      * Returns null on failure and an empty list when the reply has fewer than 6 lines. Otherwise
      * every 6 lines form one record.
      */
     public List<WifiSSIDData> surveyWifiHotSpotData(){
 		synchronized(_lock){
 			
 			List<WifiSSIDData> wifiInfo = new ArrayList<WifiSSIDData>();
 			
 			String commandString = String.format(COMMAND_CONTROLLER_SURVEY_WIFI);
 			String response = httpRequest(_host, _port, commandString, null, null);
 			if(response!=null && !response.contains("Http Request Failed.")){
 				String ssid = "", mode = "" , channel = "", auth = "", encryption="", signal="";
 				
 				int pos = 0;
 				String[] ssidDataLines = response.split("\r\n");
 				if (ssidDataLines.length >= 6) {
 					
 					for(String ssidData : ssidDataLines){
 						String[] ssidDataParts = ssidData.split("=");
 						
 						// Values that contain '=' are rejoined. For example, "ssid=a=b" splits
 						// into ssid, a and b, which gives the value "a=b".
 						if (ssidDataParts.length > 2) {
 							for (int i=2; i<ssidDataParts.length; i++)
 								ssidDataParts[1] += "=" + ssidDataParts[i];
 						}
 						
 						if (ssidDataParts.length >= 2) {
 							String keyName = ssidDataParts[0].toLowerCase().trim();
 							String keyValue = ssidDataParts[1].trim();
 							
 							if (keyName.equals("ssid")) {
 								ssid = keyValue;
 							} else if (keyName.equals("signal")) {
 								signal = keyValue;
 							} else if (keyName.equals("mode")) {
 								mode = keyValue;
 							} else if (keyName.equals("channel")) {
 								channel = keyValue;
 							} else if (keyName.equals("auth")) {
 								auth = keyValue;
 							} else if (keyName.equals("encryption")) {
 								encryption = keyValue;
 							}	
 						}
 						
 						pos++;
 						// A record is judged after each sixth line. The variables are not cleared,
 						// so a key missing from one record keeps the previous record's value.
 						if (pos == 6) { // parse one by one
 							pos = 0;
 							
 							// Only infrastructure networks with auth WPA-PSK, WPA2-PSK or OPEN are
 							// kept, compared ignoring case.
 							if ((auth.equalsIgnoreCase("wpa-psk") == true
 									|| auth.equalsIgnoreCase("wpa2-psk") == true
 									|| auth.equalsIgnoreCase("open") == true)
 									&& mode.equalsIgnoreCase("infrastructure") == true) {
 								wifiInfo.add(new WifiSSIDData(ssid, signal, mode, channel, auth, encryption));
 							}
 						}
 					}
 					
 				}
 			} else {
 				wifiInfo = null;
 			}
 			
 			return wifiInfo;
 		}
	}

     /**
      * Makes its own URLConnection to /image/jpeg.cgi with Basic auth, outside _lock and the
      * socket. Any exception gives null, and BitmapFactory also returns null when the bytes cannot
      * be decoded.
      */
     public Bitmap fetchSnapshot(){ //for local
		Bitmap bitMap = null;
        try {        	
        	String snapshotUrl = String.format(Locale.US, "http://%s:%d/image/jpeg.cgi",_host,_port);
            URL url = new URL(snapshotUrl);
            URLConnection conn = url.openConnection();
            
            //for Authentication.
            String tmpUserPwdStr = _userName + ":" + _password;
			String temp = "Basic " + Base64.encodeToString(tmpUserPwdStr.getBytes(), Base64.NO_WRAP);
		    conn.setRequestProperty("Authorization", temp);
		    conn.setRequestProperty("Referer", url.getHost());
            
            conn.connect();
            InputStream is = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            bitMap =  BitmapFactory.decodeStream(bis);
            bis.close();
            is.close();
       }
        catch (Exception e)
        {
            e.printStackTrace();

       }
       return bitMap;
	}

    

     @Override
     public void run() {      	
 	}

     @Override
     public void connect() {
 		// Runs only when no socket exists, so repeated calls while one is open do nothing.
 		if( _asyncSocket == null){
 			_asyncSocket =  new AsyncSocket("ControlClient");
 			_asyncSocket.initRingBuffer(BUFFER_SIZE, BUFFER_SIZE_FOR_HEADER, MAX_FRAME_SIZE);
 			_asyncSocket.setListener(this);
 			_isNeedReconnect = true;
 			new Thread( new Runnable() {
 				public void run() {
 					AsyncSocket socket;
 					// _asyncSocket is reread on each pass, so disconnect() setting it to null ends
 					// the retry loop. Each attempt waits up to 30 s, and failed attempts repeat
 					// every 100 ms while _isNeedReconnect stays true.
 					while((socket = _asyncSocket) != null ){
 						if(socket.connectToHost(_host, _port, 30 * 1000)){
 							//connect complete.
 							break;
 						}
 	 					else if(!_isNeedReconnect){
 							//connect failed and stop connect.
 							break;
 						}
 	 					else{
 	 						//try again...
 	 	 					try {
 	 							Thread.sleep(100);
 	 						} catch (InterruptedException e) {
 	 							e.printStackTrace();
 	 						} 
 	 					}
 					} 				
 				}
 			}).start();
 			// _ringBuff must already exist, which initRingBuffer() ensures.
 			_ringBuff.clearData();
 		}
 	}

     @Override
     public void disconnect() {
 		// Setting the field to null both lets a later connect() create a new socket and stops the
 		// retry loop in connect().
 		if(_asyncSocket != null){
 			_asyncSocket.disconnect();
 			_asyncSocket = null;	
 		}
 	}

    

     //implement OnSocketListener
 	@Override

	public void didWriteData() {
			
	}

    	@Override
	public int didReadData(byte[] buff, int size) {   
		// The normal return value is the 4 KB header size. The early returns -401 and -2 mark a
		// rejected status line and an over-long header.
		int nSize = BUFFER_SIZE_FOR_HEADER;		
		boolean isAppended = _ringBuff.appendData(buff,size);
		
		int nMatchPos = -1;
		
		// When appendData reports failure the chunk is not parsed.
		if(isAppended == true){
			switch(_tag) {
			case READ_TAG_HTTP_HEADERS: //get data.
			{
				nMatchPos = _ringBuff.findMatch(CRLF_CRLF);
				if(nMatchPos != -1) {
					nMatchPos += 2; //offset <CRLF>.
					byte[] subData = _ringBuff.subdataWithRange(0, nMatchPos);
					String[] status = getStatusLine(subData);
					// A missing status line counts as success. Any status that does not contain
					// "200", such as 401, clears the buffer and returns -401.
					if(status == null || status[1].contains("200")){
						//DO nothing.
					}
					else{
						//Error. Need re-connect.
						_ringBuff.clearData();
						LogEx.i("NIPCA_ControlClient", "401 Unauthorized: Input correct combination of user/pwd..");
						return -401;
					}
					
					// Bytes after the header may already hold notification data. They are moved to
					// the front of the buffer so the READ_TAG_STREAM_PAYLOAD case starts at a
					// record boundary.
					byte[] temp = _ringBuff.subdataWithRange(nMatchPos, _ringBuff.length());
					_ringBuff.clearData();
					_ringBuff.appendData(temp, temp.length);	
					
					_tag = READ_TAG_STREAM_PAYLOAD;
				}
				else{
					// If no header terminator appears within MAX_FRAME_SIZE (4096) bytes, the
					// buffer is dropped and -2 is returned.
					if(_ringBuff.length() > MAX_FRAME_SIZE ) {
						_ringBuff.clearData();
						
						LogEx.i("NIPCA_ControlClient", "Live ringBuff.length() > MAX_FRAME_SIZE");
						return -2;
					}
					else{
						_tag = READ_TAG_HTTP_HEADERS;
					}					
				}				
			}
			break;
			case READ_TAG_STREAM_PAYLOAD:
			{
				// The status object is reset once per batch. Each record ending in CRLF_CONTROL is
				// parsed into the same instance and reported before the next one is cut.
				_cameraStatus.reset();
				while(_ringBuff.length() > 0) {
					nMatchPos = _ringBuff.findMatch(CRLF_CONTROL);	
					if(nMatchPos >= 0) {
						nMatchPos += 2;
						byte[] data = _ringBuff.subdataWithRange(0, nMatchPos);
						if(data != null&& data.length > 0){
							_cameraStatus.parseControlData(data);							
							OnReceiveCameraStatus( _cameraStatus);
							
							// Consumed bytes are removed. A trailing partial record stays in the
							// buffer until more data completes it.
							byte[] temp = _ringBuff.subdataWithRange(nMatchPos, _ringBuff.length());
							_ringBuff.clearData();
							if(data != null){
								_ringBuff.appendData(temp,temp.length);
							}									
						}
						else{
							break;
						}
					}
					else{
						break;
					}	
				}					
			}
			break;
			}
		}
		return nSize;
	}

    

     @Override
	public void willDisconnectWithError(long error) {
 		// Only a read failure or a reconnect request triggers recovery. It waits 1 s, disconnects,
 		// waits 1 s and connects again, all on a worker thread. Other errors are ignored.
 		if( error == ID_Defs.ERROR_ID_READ_SOCKET_FAIL || error == ID_Defs.ERROR_ID_NEED_TO_RECONNECT ) {
			new Thread( new Runnable() {
				public void run() {
					try {
						Thread.sleep(1* 1000);
						disconnect();
						Thread.sleep(1* 1000);
						connect();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}					
				}
			}).start();
		}

	}

    	@Override
	public void didConnectToHost(String hostName, int port) {
    		// The new connection must start with header parsing, since its first bytes are an HTTP
    		// response.
    		_tag = READ_TAG_HTTP_HEADERS;
    		
    		new Thread(new Runnable() {
    			
    			@Override
    			public void run() {
    				// Only if the first request fails, it waits 200 ms and makes a second call.
    				if( NIPCA_Client.MediaPlayStatus.Status_Live_Success_And_Start != mediaPlay() ) {
    					try {
    						Thread.sleep(200);
    					} catch (InterruptedException e) {
    						e.printStackTrace();
    					} 
    					mediaPlay();
    				}
    			}
    		}).start();
 		// The listener hears of success as soon as the socket connects, before the stream request
 		// is sent or answered.
 		_listener.mediaPlayRequestStatus(0,null, null, NIPCA_Client.MediaPlayStatus.Status_Live_Success_And_Start);
	}




	@Override
	public void onSocketDidDisconnect() {
		// Resetting _tag makes the next connection parse a fresh header. The listener is told that
		// the connection failed.
		_tag = READ_TAG_HTTP_HEADERS;	
		_listener.mediaPlayRequestStatus(0,null, null, NIPCA_Client.MediaPlayStatus.Status_Live_Start_Failed_By_Connection_Error);
	}
	
	/**
	 * Stops the stream through the parent's stopStream and empties the ring buffer. The socket
	 * itself is left to stopStream.
	 */
	public void destroy(){
		stopStream();
		if(_ringBuff != null){
			_ringBuff.clearData();
		}
	}
	
}
