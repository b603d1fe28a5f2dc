package com.drarano.framework.recording;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.drarano.framework.http.BaseHttpConnection;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RecordingManager extends BaseHttpConnection
{
	//====================   Session Static Variables   ====================
	protected static HashMap<String, String> sessionCookies; 													//Cookies that save as static variable
	//====================   KEY Static Variables (Parameter Key)   ====================
	public static String loginNameKey = "login_n"; 											//Login Key
	public static String loginPassKey = "login_pass"; 										//Login Key
	public static String channelKey = ""; 													//Channel Key
	public static String triggerKey = "trigger"; 											//Trigger Key
	public static String targetKey = "target"; 												//Target Key
	public static String accessTokenKey = "access_token"; 									//Access token key
	public static String timeFromKey = "time-from"; 										//Start time key
	public static String timeToKey = "time-to"; 											//End time key
	public static String timeKey = "time"; 													//Time key
	public static String nameKey = "name"; 													//Name key
	public static String clipIdKey = "clip-id"; 											//Clip id key
	public static String newNameKey = "new-name"; 											//New name key
	public static String statusKey = "status"; 												//Status key
	public static String gapKey = "gap"; 													//Gap key
	public static String timestampKey = "timestamp"; 										//Timestamp key
	public static String fileNameKey = "file-name"; 										//File name key
	public static String durationKey = "duration"; 											//Duration key
	public static String eventTypeKey = "event-type"; 										//Event type key
	public static String blankValue1 = ""; 													//Blank value 1
	public static String thresholdKey = "threshold"; 										//Threshold key
	public static String modeKey = "mode"; 													//Mode key
	public static String enableKey = "enable"; 												//Enable key
	public static String policyKey = "policy"; 												//Policy key
	public static String dayKey = "day"; 													//Day key
	public static String periodKey = "period"; 												//Period key
	public static String blankValue2 = ""; 													//Blank value 2
	public static String overwriteKey = "overwrite"; 										//Overwrite key
	public static String accountKey = "account"; 											//Account key
	public static String passwordKey = "password"; 											//Password key
	public static String macKey = "mac"; 													//Mac key
	public static String blankValue3 = ""; 													//Blank value 3
	public static String freeKey = "free"; 													//Free key
	public static String totalKey = "total"; 												//Total key
	public static String blankValue4 = ""; 													//Blank value 4
	public static String vprofileKey = "vprofile"; 											//Vprofile key
	public static String resultKey = "result"; 												//Result key when receive
	public static String errorCodeKey = "error_code"; 										//Error code key when receive
	public static String dataKey = "data"; 													//Data key when receive
	public static String headerKey = "header"; 												//Header key when receive	
	public static String urlKey = "url"; 													//Url key when receive
	public static String clipBeginKey = "clip-begin"; 										//Clip begin key when receive
	public static String clipEndKey = "clip-end"; 											//Clip end key when receive
	public static String eventBeginKey = "event-begin"; 									//Event begin key when receive
	public static String eventEndKey = "event-end"; 										//Event end key when receive	
	public static String blankValue5 = ""; 													//Blank value 5

	//====================   Message Static Variables   ====================
	public static String successValue = "success"; 											//Default result value when success
	public static String failValue = "fail"; 												//Default result value when fail
	//====================   Work Static Variables   ====================
	private static List<HashMap<String, Object>> pendingCommands = null;	//Store commands value, when run through asyn, that command would not be removed until receive response from req
	private static RecordingManager instance = null;
	//====================   END   ====================
	private ResponseHandler handler = new ResponseHandler();
	private int typeNormal = 1;
	private int typeLogin = 2;
	private int typeDispatched = 3;

	//====================   Work variables for each instance   ====================	
	private int channel = 0;	//Channel
	private String cookieName = "Cookie";
	
	private int requestCounter = 0;
	//====================   END   ====================

	/**
	 * Recording Manager
	 */
	private RecordingManager()
	{
		setTimeout(30000);
		LOG_TAG = "LocalRecording";
	}

	/**
	 * Set the channel used by the following requests
	 * @param channel
	 */
	public void setChannel(int channel)
	{
		this.channel = channel;
	}

	/**
	 * Recording Manager - static class
	 */
	public static RecordingManager getInstance()
	{
		if (instance == null)
		{
			instance = new RecordingManager();
			pendingCommands = new ArrayList<HashMap<String, Object>>();
			sessionCookies = new HashMap<String, String>();
		}
		return instance;
	}

	/**
	 * Get login parameter from the configured username and password
	 * @return
	 */
	private HashMap<String, String> buildLoginParams()
	{
		HashMap<String, String> params = new HashMap<String, String>();
		String reUsername = getUsername();
		String rePassword = getPassword();
		params.put(RecordingManager.loginNameKey, reUsername);
		params.put(RecordingManager.loginPassKey, rePassword);
		return params;
	}		

	/**
	 * Query recording events, wait a moment for response
	 * Param: 	[channel, time-from, time-to] are required.
	 * @param params
	 * @param listener	, wait a response
	 * @return request index
	 */
	public int queryEvents(HashMap<String, String> params, RecordingManager.ResultListener listener)
	{
		String url = "/localrecording/queryevent";
		String fullUrl = "";
		String extraString = "";

		//Add channel id - must be required
		Object value1 = params.get(RecordingManager.channelKey);
		extraString += (extraString.length() > 0 ? "&" : "") + RecordingManager.channelKey + "=" + value1.toString();

		//Add time from - must be required
		value1 = params.get(RecordingManager.timeFromKey);
		extraString += (extraString.length() > 0 ? "&" : "") + RecordingManager.timeFromKey + "=" + value1.toString();

		//Add time to - must be required
		value1 = params.get(RecordingManager.timeToKey);
		extraString += (extraString.length() > 0 ? "&" : "") + RecordingManager.timeToKey + "=" + value1.toString();

		//If have parameter of GET
		if (extraString.length() > 0)
		{
			fullUrl = url + "?" + extraString;
		}
		else
		{
			fullUrl = url;
		}		

		//Send request
		return sendRequest(channel, url, fullUrl, listener, true);
	}
	
	/**
	 * Query recording time range, wait a moment for response
	 * Param: 	[channel, time-from, time-to] are required.
	 * @param params
	 * @param listener	, wait a response
	 * @return request index
	 */
	public int queryTimeRange(HashMap<String, String> params, RecordingManager.ResultListener listener)	
	{
		String url = "/localrecording/querytimerange";
		String fullUrl = "";
		String extraString = "";

		//Add channel id - must be required
		Object value1 = params.get(RecordingManager.channelKey);
		extraString += (extraString.length() > 0 ? "&" : "") + RecordingManager.channelKey + "=" + value1.toString();

		//Add time from - must be required
		value1 = params.get(RecordingManager.timeFromKey);
		extraString += (extraString.length() > 0 ? "&" : "") + RecordingManager.timeFromKey + "=" + value1.toString();

		//Add time to - must be required
		value1 = params.get(RecordingManager.timeToKey);
		extraString += (extraString.length() > 0 ? "&" : "") + RecordingManager.timeToKey + "=" + value1.toString();

		//If have parameter of GET
		if (extraString.length() > 0)
		{
			fullUrl = url + "?" + extraString;
		}
		else
		{
			fullUrl = url;
		}		

		//Send request
		return sendRequest(channel, url, fullUrl, listener, true);
	}
	
	/**
	 * Send a request with a parameter map on a worker thread.
	 *    A login response stores the session cookie and replays the pending command.
	 * Result: CommandResult
	 * 
	 * @param index
	 * @param url
	 * @param params
	 * @param listener
	 * @param header
	 */
	private void sendJsonRequest(final int index, final String url, 
			final HashMap<String, String> params, final ResultListener listener, final HashMap<String, String> header)
	{
		new Thread()
		{
			public void run()
			{
				CommandResult message = null;
				boolean result = false;
				try 
				{
					String resultHttp = (String) fetchData(url, params, header, BaseHttpConnection.POST_METHOD);
					HashMap<String, Object> value = null;

					//If is command of login. Will update cookies and re-play request
					if (url == "/localrecording/form_login")
					{
						String cookiesData = storeCookie(index, resultHttp);
						result = (cookiesData != null && cookiesData.length() > 0);

						//If login success 
						if (result)
						{
							//Re-play Request with Cookies
							if(retryWithLogin(index)){
								return;
							}

							value = new HashMap<String, Object>();
							value.put(RecordingManager.resultKey, RecordingManager.successValue);
							value.put(RecordingManager.dataKey, cookiesData);
						}
						else //If login error, means no cookie was returned
						{
							value = new HashMap<String, Object>();
							value.put(RecordingManager.resultKey, RecordingManager.failValue);
							value.put(RecordingManager.errorCodeKey, "211");
						}
					}
					else //If is normal command
					{
						value = parseJsonMap(resultHttp);

						//If value = null, means value is not JSON
						if (value == null)
						{
							//If the response says unauthorized - log in and re-play the request
							if (isUnauthorized(resultHttp)){
								//Re-play Request for login
								if(requestLogin(index, listener)){
									return;
								}

								value = new HashMap<String, Object>();
								value.put(RecordingManager.dataKey, resultHttp);
								result = false;
							}
							else
							{
								value = new HashMap<String, Object>();
								value.put(RecordingManager.dataKey, resultHttp);
								result = false;
							}
						}
						else
						{
							result = isSuccess(value);
						}
					}
					String command = takeCommand(index);
					message = new CommandResult(result, index, command, value); 
				}
				catch (Exception e) 
				{
					String command = takeCommand(index);
					message = new CommandResult(false, index, command, null);
					logError(command, e);
				}
				PendingResponse modbusPendRes = new PendingResponse();
				modbusPendRes.result = message;
				modbusPendRes.listener = listener;
				handler.obtainMessage(index, modbusPendRes).sendToTarget();
			}
		}.start();		
	}

	/**
	 * Send a request by full url on a worker thread and read the raw response
	 * 
	 * @param index
	 * @param url command of the request
	 * @param params full url with query
	 * @param listener
	 * @param header
	 */
	private void sendBinaryRequest(final int index, final String url, 
			final String params, final ResultListener listener, final HashMap<String, String> header)
	{
		new Thread()
		{
			public void run()
			{
				CommandResult message = null;
				boolean result = true;
				try 
				{
					byte[] bitmap = (byte[]) fetchData(params, null, header, BaseHttpConnection.GET_METHOD);

					String body = "";
					if (bitmap != null)
					{
						body = new String(bitmap);
					}

					HashMap<String, Object> value = null;
					//If value = null, means value is not JSON
					value = parseJsonMap(body);
					if (value == null){
						//If the response says unauthorized - log in and re-play the request
						if (isUnauthorized(body)){
							//Re-play Request for login
							if(requestLogin(index, listener)){
								return;
							}

							value = new HashMap<String, Object>();
							value.put(RecordingManager.dataKey, body);
							result = false;
						}
						else
						{
							if(containsPayload(body)){
								value = new HashMap<String, Object>();
								value.put(RecordingManager.dataKey, body);
								result = true;
							}
							else{
								if (url == "/localrecording/preimage"){
									if (bitmap.length > 0)
									{
										Bitmap bm = BitmapFactory.decodeByteArray(bitmap, 0 , bitmap.length);
										if (bm != null)
										{
											value = new HashMap<String, Object>();
											value.put(RecordingManager.dataKey, bm);
										}
										else
										{
											value = null;
											result = false;
										}
									}
									else
									{
										value = null;
										result = false;
									}
								}
								else{
									value = new HashMap<String, Object>();
									value.put(RecordingManager.dataKey, body);
									result = false;
								}
		

							}

						}	
					}
					else{
						result = isSuccess(value);
					}

					String command = takeCommand(index);

					message = new CommandResult(result, index, command, value);
				}
				catch (Exception e) 
				{
					String command = takeCommand(index);
					message = new CommandResult(false, index, command, null);
					logError(command, e);
				}
				PendingResponse modbusPendRes = new PendingResponse();
				modbusPendRes.result = message;
				modbusPendRes.listener = listener;
				handler.obtainMessage(index, modbusPendRes).sendToTarget();
			}
		}.start();		
	}
	
	/**
	 * Open and convert data to JSON from http
	 * 
	 * @param response
	 * @return json message, null if it is not a JSON object
	 */
	private HashMap<String, Object> parseJsonMap(String response)
	{
		Object result = parseJson(response);
		if (HashMap.class.isInstance(result))
		{
			return (HashMap<String, Object>) result;					
		}				
		return null;		
	}

	/**
	 * Check result is success or fail.
	 * 	Returns false only if the result value is the fail value
	 * 
	 * @param value
	 * @return
	 */
	private boolean isSuccess(HashMap<String, Object> value)
	{
		//If the return of function parseJson is not equal null --> Response command success 
		if (value != null)
		{
			//If the return is success or fail
			Object success = value.get(RecordingManager.resultKey);
			if (String.class.isInstance(success) && success.toString().toLowerCase().equals(RecordingManager.failValue))
			{
				return false;
			}
			return true;
		}
		return false;
	}
	private String parseCookie(String response)
	{
		String[] temp = response.split(";");
		//Take the cookie value after the separator
		if (temp.length == 2)
		{
			return  temp[1].replaceAll("", "");
		}		
		return "";
	}
	/**
	 * Get basic auth value from username and password
	 * 
	 * @return
	 */
	private String buildBasicAuth()
	{
		String resultCode = "";
		try {
			byte[] key = (getUsername() + ":" + getPassword()).getBytes("UTF-8");
			resultCode =  Base64.encodeToString(key, Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			logError("getAuth", e);
		}
		return resultCode;
	}

	/**
	 * Parsing json text
	 * 
	 * @param text
	 * @return
	 */	
	private Object parseJson(String text)
	{
		Object resultObject = null;
		if (text == null || text.length() == 0){
			return resultObject;
		}
		try{
			Object myObject = new JSONTokener(text).nextValue();
			if (JSONObject.class.isInstance(myObject)){
				resultObject = toJavaObject(myObject);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			logError("parserJSON", e);
		}
		return resultObject;
	}

	/**
	 * Convert JSONObject to Java Object
	 * @param value
	 * @return java object
	 */			
	private Object toJavaObject(Object value)
	{
		Object returnValue = null;
		try {
			//If it is a JSON array
			if (JSONArray.class.isInstance(value))
			{
				JSONArray data = (JSONArray)value;
				if (data != null)
				{
					List<Object> myRetArray = new ArrayList<Object>();
					int len = data.length();
					for (int i = 0; i < len; i++)
					{
						myRetArray.add(toJavaObject(data.get(i)));
					}
					returnValue = myRetArray;
				}
				else
				{
					returnValue = null;
				}
			}
			else if (JSONObject.class.isInstance(value))
			{
				JSONObject data = (JSONObject)value;
				if (data != null)
				{
					HashMap<String, Object> returnObject = new HashMap<String, Object>();
					JSONArray keys = data.names();
					if (keys != null)
					{
						int keyLength = keys.length();
						for (int i = 0; i < keyLength; i++)
						{
							Object keyObject = keys.get(i);
							if (String.class.isInstance(keyObject))
							{
								returnObject.put(keyObject.toString(), toJavaObject(data.get(keyObject.toString())));
							}
						}
					}
					returnValue = returnObject;
				}
				else
				{
					returnValue = null;
				}
			}
			else if (String.class.isInstance(value))
			{
				returnValue =  value.toString();
			}
			else if (Integer.class.isInstance(value))
			{
				returnValue =  Integer.valueOf(value.toString());
			}
			else if (Long.class.isInstance(value))
			{
				returnValue =  (Long)value;
			}
			else if (Boolean.class.isInstance(value))
			{
				returnValue =  Boolean.valueOf(value.toString());
			}					
		} catch (JSONException e) {
			e.printStackTrace();
			logError("convertJSONtoObject", e);
		}
		return returnValue;
	}	

	/**
	 * Add command to array if needed
	 * Will not add command when found result with index in the table
	 * 
	 * @param command
	 */	
	private synchronized void addPendingCommand(HashMap<String, Object> command)
	{
		int index = Integer.valueOf(command.get("index").toString());
		HashMap<String, Object> pendingItem = findPendingCommand(index);
		if (pendingItem == null)
		{
			if (pendingCommands == null)
			{
				pendingCommands = new ArrayList<HashMap<String, Object>>();
			}
			pendingCommands.add(command);
		}
	}

	/**
	 * Get keep command and remove it from array
	 * 
	 * @param index
	 * @return command, empty if not found
	 */		
	private synchronized String takeCommand(int index)
	{
		String command = "";
		try
		{	
			HashMap<String, Object> pendingItem = findPendingCommand(index);
			if (pendingItem != null)
			{
				command = pendingItem.get("command").toString();
				pendingCommands.remove(pendingItem);
			}
		}
		catch(Exception ex)
		{
			logError("delKeepCommand", ex);
		}
		return command;
	}

	/**
	 * Find a pending command by index
	 * 
	 * @param index
	 * @return the command, null if not found
	 */
	private synchronized HashMap<String, Object> findPendingCommand(int index)
	{
		HashMap<String, Object> item = null;
		if (pendingCommands != null && pendingCommands.size() > 0)
		{
			int count = pendingCommands.size();
			for(int i = 0; i < count; i++)
			{
				HashMap<String, Object> currentItem = pendingCommands.get(i);
				if (Integer.valueOf(currentItem.get("index").toString()) == index) 
				{
					item = currentItem;
					break;
				}
			}
		}					
		return item;
	}

	/**
	 * Send request to server
	 *    If a cookie is needed but missing, log in first and replay the command after login
	 * 
	 * @param channel
	 * @param command
	 * @param params full url as string, or parameter map
	 * @param listener, wait a response
	 * @param addCookie
	 * @return request index
	 */	
	private synchronized int sendRequest(int channel, String command, Object params, ResultListener listener, boolean addCookie)
	{
		requestCounter++;
		boolean isNormal = false;
		if (String.class.isInstance(params))
		{
			isNormal = true;
		}

		HashMap<String, Object> cmdRex = new HashMap<String, Object>();
		cmdRex.put("index", requestCounter);
		cmdRex.put("", channel);
		cmdRex.put("command", command);
		cmdRex.put("data", params);
		cmdRex.put("listener", listener);
		if (addCookie)
		{
			cmdRex.put("addcookie", 1);
		}
		else
		{
			cmdRex.put("addcookie", 0);
		}
		String cookie = sessionCookies.get(cookieName + channel);

		HashMap<String, String> getParams = new HashMap<String, String>();
		//Add auth
		getParams.put("Authorization", "Basic " + buildBasicAuth()); 

		if (addCookie)
		{
			//If have no cookie -> get cookie
			if (cookie == null || cookie.length() <= 0)
			{
				cmdRex.put("type", typeLogin);
				addPendingCommand(cmdRex);
				HashMap<String, String> paramLogin = buildLoginParams();
				sendJsonRequest(requestCounter, "/localrecording/form_login", paramLogin, listener, null);
				return requestCounter;
			}
			//If have cookie -> add cookie to header
			getParams.put(cookieName, "uid=" + cookie);
		}	

		cmdRex.put("type", typeNormal);
		addPendingCommand(cmdRex);			
		if (isNormal)			//If it is a full url
		{
			String url = params.toString();
			sendBinaryRequest(requestCounter, command, url, listener, getParams);
		}
		else
		{
			sendJsonRequest(requestCounter, command, (HashMap<String, String>)params, listener, getParams);
		}			

		return requestCounter; 
	}	

	/**
	 * Save cookies of the channel of the pending command
	 * 
	 * @param index
	 * @param resultHttp
	 * @return cookie, empty if not found
	 */
	private synchronized String storeCookie(int index, String resultHttp)
	{
		String cookie = parseCookie(resultHttp);			
		if (cookie.length() > 0)
		{
			HashMap<String, Object> pendingItem = findPendingCommand(index);
			index = Integer.valueOf(pendingItem.get("").toString());
			sessionCookies.put(cookieName + index, cookie);
		}		
		return cookie;	
	}

	private boolean isUnauthorized(String fallbackResultText){
		return (fallbackResultText.toLowerCase().indexOf("unauthorized") >= 0);
	}

	private boolean containsPayload(String mpeg){
		return (mpeg.indexOf("") >= 0);
	}

	private synchronized boolean retryWithLogin(int index){
		boolean result = false;
		HashMap<String, Object> pendingItem = findPendingCommand(index);
		if (pendingItem != null){
			int value = Integer.valueOf(pendingItem.get("type").toString());
			if (value == typeDispatched){
				return result;//Type = typeDispatched --> Error
			}
			if (value == typeLogin){
				int channel = Integer.valueOf(pendingItem.get("").toString());
				String cookie = sessionCookies.get(cookieName + channel);
				boolean isAddCookie = Integer.valueOf(pendingItem.get("addcookie").toString()) == 1;

				HashMap<String, String> getParams = new HashMap<String, String>();
				//Add auth
				getParams.put("Authorization", "Basic " + buildBasicAuth()); 
				if (isAddCookie){
					//If have no cookie -> return
					if (cookie == null || cookie.length() == 0){
						return result; 
					}
					//If have cookie -> add cookie to header
					getParams.put(cookieName, "uid=" + cookie);
				}
				pendingItem.put("type", typeDispatched);
				//Get data old
				String command = pendingItem.get("command").toString();
				Object params = pendingItem.get("data");
				ResultListener listener = (ResultListener) pendingItem.get("listener");

				//Re-log command 
				boolean isNormal = false;
				if (String.class.isInstance(params))
				{
					isNormal = true;
				}
				if (isNormal){			//If it is a full url
					sendBinaryRequest(index, command, params.toString(), listener, getParams);
				}
				else{		//Else send login parameters
					HashMap<String, String> paramLogin = new HashMap<String, String>();
					paramLogin = buildLoginParams();
					sendJsonRequest(index, command, paramLogin, listener, getParams);
				}
				result = true;
			}
		}
		return result;
	}

	private boolean requestLogin(int index, ResultListener listener){
		HashMap<String, Object> pendingItem = findPendingCommand(index);
		if (pendingItem != null){
			int type = Integer.valueOf(pendingItem.get("type").toString());
			if (type == typeDispatched){
				return false;//Type = typeDispatched -> Error
			}

			pendingItem.put("type", typeLogin);
			//Add Cookie
			HashMap<String, String> paramLogin = buildLoginParams();
			sendJsonRequest(index, "/localrecording/form_login", paramLogin, listener, null);
			return true;
		}
		return false;
	}


	public interface ResultListener 
	{
		public void onResult(CommandResult resultCommand);
	}
	private static class PendingResponse {
		public CommandResult result;
		public ResultListener listener;
	}

	class ResponseHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			Object objG = msg.obj;
			if(PendingResponse.class.isInstance(objG))
			{
				PendingResponse res = (PendingResponse) objG;
				if(res.listener != null)
				{
					res.listener.onResult(res.result);
				}
			}
			super.handleMessage(msg);
		}
	}
}
