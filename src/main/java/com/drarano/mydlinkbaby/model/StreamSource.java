/*
 * Base for the camera stream readers. It stores the host, port and credentials, and leaves the
 * ring buffer, connect and disconnect to subclasses, which startStream drives in a fixed order.
 * Subclasses pass frames, video, audio and camera status to the single listener through the
 * OnReceive methods. It also carries the request strings and read-state tags those readers use,
 * plus a blocking HTTP GET helper with a key lookup over its reply, and an AsyncTask that runs
 * that helper off the calling thread.
 */
package com.drarano.mydlinkbaby.model;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Base64;

import com.drarano.mydlinkbaby.Utils.ByteArrayBufferEx;
import com.drarano.mydlinkbaby.Utils.BabyCamUtil;
import com.drarano.mydlinkbaby.source.ACS_AudioHeader;
import com.drarano.mydlinkbaby.source.ACS_VideoHeader;
import com.drarano.mydlinkbaby.source.NIPCA_CameraStatus;
import com.drarano.mydlinkbaby.source.NIPCA_Client;
import com.jalsalor.debug.LogEx;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public abstract class StreamSource implements Runnable
{
	public static final String TAG = "StreamSource";
	
	// Device Url Format
	public static final String DEVICE_LIVE_CONNECTION_URL_FORMAT = "/video/ACS.cgi?audio=1";	
	public static final String DEVICE_CONTROL_CONNECTION_URL_FORMAT = "/users/notify_stream.cgi";	
	public static final String DEVICE_VIDEO_CONNECTION_URL_FORMAT = "/video/ACVS-H264.cgi?profileid=";
	public static final String DEVICE_VIDEO_CONNECTION_URL_FORMAT_PROFILE1 = "/video/ACVS-H264.cgi?profileid=1";
	public static final String DEVICE_VIDEO_CONNECTION_URL_FORMAT_PROFILE2 = "/video/ACVS-H264.cgi?profileid=2";
	public static final String DEVICE_VIDEO_CONNECTION_URL_FORMAT_PROFILE3 = "/video/ACVS-H264.cgi?profileid=3";
	public static final String DEVICE_VIDEO_CONNECTION_URL_FORMAT_PROFILE4 = "/video/ACVS-H264.cgi?profileid=4";
	public static final String DEVICE_VIDEO_CONNECTION_URL_FORMAT_MJPEG = "/mjpeg.cgi";
	public static final String DEVICE_AUDIO_CONNECTION_URL_FORMAT = "/audio/ACAS-AAC.cgi?profileid=1";
	public static final String DEVICE_PCM_AUDIO_CONNECTION_URL_FORMAT = "/audio.cgi";
	public static final String DEVICE_AUDIO_OUT_URL_FORMAT_TYPE2 = "/dev/speaker2.cgi";
	public static final String DEVICE_AUDIO_OUT_URL_FORMAT_TYPE3 = "/talkie.cgi";
	// Http
	public static final String HTTP_GET_PATTERN = "GET %s HTTP/1.0\r\n";
	public static final String HTTP_POST_PATTERN = "POST %s HTTP/1.1\r\n";
	public static final String HEADER_HOST = "Host: %s\r\n";
	public static final String HEADER_REFERER = "Referer: %s\r\n";
	public static final String HEADER_USER_AGENT = "User-Agent: MyHttpClient 1.0\r\n";
	public static final String HEADER_AUTH = "Authorization: %s\r\n";
	public static final String HEADER_CONNECTION = "Connection: Keep-Alive\r\n";
	public static final String HEADER_CONTENT_ACAS_TYPE = "Content-Type: audio/ACAS\r\n";
	public static final String HEADER_CONTENT_LENGTH_MAX = "content-length: 2147483647\r\n";
	public static final String HEADER_SPEAKER_SESSION = "dev-speaker-session: speaker2";
	public static final String CRLF = "\r\n";
	/**
	 * The blank line that ends an HTTP header block.
	 */
	public static final byte[] CRLF_CRLF = new byte[] {0x0d, 0x0a, 0x0d, 0x0a};
	public static final byte[] CRLF_CONTROL = new byte[] {0x0d, 0x0a};
	public static final String HEADER_CONTENT_LENGTH = "content-length";
	public static final String HEADER_CONTENT_TYPE = "content-type";
	public static final String HTTP_REQUEST_FAIL = "Http Request Failed.";
	// Tag
	public static final int READ_TAG_HTTP_HEADERS = 0;
	public static final int READ_TAG_STREAM_HEADER = 1;
	public static final int READ_TAG_STREAM_PAYLOAD = 2;
	public static final int READ_TAG_STREAM_HEADER_TO_BUFFER = 3;
	public static final int READ_TAG_STREAM_PAYLOAD_TO_BUFFER = 4;
	public static final int READ_TAG_STREAM_SOI = 5;
	public static final int READ_TAG_STREAM_IMAGE = 6;
	public static final int READ_TAG_UNKNOWN = -1;
	
	public int BUFFER_SIZE = 4096;
	public int BUFFER_SIZE_FOR_HEADER = 4096;
	/**
	 * Computed once from BUFFER_SIZE's initial value, 4096 * 128 = 524288 bytes; assigning
	 * BUFFER_SIZE later does not update it.
	 */
	public int MAX_FRAME_SIZE = BUFFER_SIZE * 128;
	
	public ByteArrayBufferEx _ringBuff;
	public transient IStreamSourceListener _listener = null;
	public String _host = "";
	public int _port = 0;
	public String _userName = "";
	public String _password = "";
	/**
	 * Cleared by stopStream, so every explicit stop, including the one inside startStream, turns
	 * reconnection off.
	 */
	public boolean _isNeedReconnect = false;	
	public int _profileID = 3;
	
	public long _payloadSize = 0;

	public abstract void initRingBuffer();
	public abstract void connect();
	public abstract void disconnect();
	
	public void initWithHostInfo(String host,int port,String userName,String password){
		_host = host;
		_port = port;
		_userName = userName;
		_password = password;
	}	
	
	/**
	 * The ring buffer is set up and the profile id stored before stopStream disconnects any
	 * earlier session, and connect runs last so it sees the new id and a cleared reconnect flag.
	 */
	public void startStream(int profileID){
		initRingBuffer();
		_profileID = profileID;
		stopStream();		
		connect();
	}
	
	public void stopStream(){
		_isNeedReconnect = false;
		disconnect();		
	}
	
	/**
	 * Only one listener is kept; a new call replaces the previous one, and null silences every
	 * callback.
	 */
	public void setListenr(IStreamSourceListener istreansourceListener){
		_listener = istreansourceListener; 
	}	
	
	protected void OnReceiveFrame(Bitmap bmp){
		if(_listener != null){
			_listener.onReceiveFrame(bmp);
		}
	}
	protected void OnReceiveVideoData(byte[] data,ACS_VideoHeader dataHeader,NIPCA_Client.MediaType mediaType){
		if(_listener != null){
			_listener.onReceiveVideoData(data, dataHeader, mediaType);
		}
	}
	protected void OnReceiveAudioData(byte[] data,int size,ACS_AudioHeader dataHeader,NIPCA_Client.MediaType mediaType){
		if(_listener != null){
			_listener.onReceiveAudioData(data, size, dataHeader, mediaType);
		}
	}
	
	protected void OnReceiveCameraStatus(NIPCA_CameraStatus cameraStatus){
		if(_listener != null){
			_listener.onReceiveCameraStatus(cameraStatus);
		}		
	}
	
	/**
	 * Splits on CRLF and returns everything after the first '=' of the first line whose key part
	 * contains key, ignoring case. For "profileid=3" with key "ID" it returns "3"; for "a=b=c"
	 * with key "a" it returns "b=c". A line with nothing after '=' is skipped because split drops
	 * trailing empty tokens, and null comes back when no line matches.
	 */
	public String getDataInKey(String data,String key) {
		try {
			String[] lines;
			lines = new String(data.getBytes(), "UTF-8").split(CRLF);
			for (String str : lines) {
				String[] tokens = str.split("=");
				if(tokens.length >= 2){
					if(tokens[0].toLowerCase().contains(key.toLowerCase())){
						return str.substring(tokens[0].length() + 1);
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return null;
	}	
	
	// Returns the status line tokens if the data starts with an HTTP response status line, otherwise null
	public String[] getStatusLine(byte[] data){
		if(data == null || data.length == 0)
			return null;
		
		String[] output = null;
		String[] statusLine = null;
		try {
			// The first line is split into at most three parts so the reason phrase keeps its
			// spaces: "HTTP/1.0 404 Not Found" gives HTTP/1.0, 404 and Not Found, while "HTTP/1.1
			// 200" gives two parts and so null.
			statusLine = new String(data, "UTF-8").split(CRLF)[0].split(" ", 3);
			if(statusLine.length == 3){
				if(statusLine[0].toUpperCase(Locale.US).contains("HTTP/1.")){
					output = statusLine;
				}
			}			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	
		return output;
	}
	
	/**
	 * Sends a GET with Basic credentials from _userName and _password to the given ip and port,
	 * not to _host and _port. Only a 200 reply's body is read, with CRLF put back after each line
	 * so getDataInKey can split it. An empty body, a non-200 code or an I/O error yields the
	 * HTTP_REQUEST_FAIL text; with a key, the result is the matched value, or null when nothing
	 * matches.
	 */
	public String httpRequest(String ip,int port,String command,String key,int[] httpResponseCode){		
		String urlString = String.format(Locale.US, "http://%s:%d/%s", BabyCamUtil.hostOf(ip), BabyCamUtil.portOf(ip, port), command);
		String userInfoString = String.format(Locale.US, "%s:%s", _userName,_password);
		String httpResponse = "";
		
		LogEx.i(TAG, "httpRequest: " + urlString);
		
		HttpURLConnection connection = null;
		try {
			URL url = new URL(urlString);
			connection = (HttpURLConnection) url.openConnection();
			// Connecting and reading each wait at most 30 seconds before an IOException ends the
			// request.
			connection.setReadTimeout(30*1000);
			connection.setConnectTimeout(30*1000);
			connection.setRequestMethod("GET");
			connection.setUseCaches(false);
			connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(userInfoString.getBytes(),Base64.NO_WRAP));
			connection.setRequestProperty("Referer", url.getHost());
			connection.connect();
			
			if(httpResponseCode != null)
				httpResponseCode[0] = connection.getResponseCode();
			
			LogEx.i(TAG,"httpResponseCode: " + connection.getResponseCode());
			
			if(connection.getResponseCode() == 200){
				BufferedReader reader = new BufferedReader( new InputStreamReader( connection.getInputStream(), "UTF-8"));
				try {
				    String line = null;
				    while( ( line = reader.readLine() ) != null ) {
				    	httpResponse += line + CRLF;
				    }
				} finally {
				    reader.close();
				}
			}		
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(connection != null)
				connection.disconnect();
		}
		
		String output = "";
	
		if(!httpResponse.isEmpty()){
			LogEx.i(TAG,"httpResponse: " + httpResponse);
			if(key != null)
				output = getDataInKey(httpResponse, key);
			else
				output = httpResponse;
		}
		else
			output = "Http Request Failed."; 
		
		return output;
					
	}
	
	/**
	 * Inner class, so it uses the enclosing source's credentials. Its params are the ip, the port
	 * as decimal text and the command, and the reply is discarded. A non-numeric port makes
	 * Integer.valueOf throw NumberFormatException.
	 */
	public class httpRequestAsync extends AsyncTask<String, Integer, Void>{		
		@Override
		protected Void doInBackground(String... params) {
			httpRequest(params[0], Integer.valueOf(params[1]), params[2],null,null);
		
			return null;
		}

	}
	
	
}
