package com.drarano.mydlink.common;


import com.drarano.mydlinkbaby.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.AbsListView;

import com.drarano.framework.http.BaseHttpConnection;
import com.drarano.framework.http.ConnectionConfig;
import com.drarano.framework.http.ImageGetter;
import com.drarano.framework.log.Logger;
import com.drarano.mydlink.model.AppState;
import com.drarano.mydlink.model.ViewState;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/*
 * Class of utility functions
 */
public class AppUtils {
	// used for tag of log
	private static String logTag = "Function";
	
	//Utility function to decide if a file is exists.
	public static boolean fileExists(String filePath){
		File file = new File(filePath);  
		
		return file.exists();
	}
	
	//Utility function to enlarge a bitmap
	public static Bitmap enlargeBitmap(int destWidth, Bitmap bitmap){
		Bitmap result = null;
		
		try{
			int originalWidth = bitmap.getWidth();
			int originalHeight= bitmap.getHeight();
			if(originalWidth < destWidth){
				// Height keeps the aspect ratio, e.g. 200x150 enlarged to width 400 gives
				// 400/200*150 = 300.
				int destHeight = (int)((float)destWidth/ (float)originalWidth * (float)originalHeight);
				
				result = Bitmap.createScaledBitmap(bitmap, destWidth, destHeight, true);
			}else{
				// The same bitmap is returned, not a copy, when it is already at least destWidth
				// wide. A null bitmap throws inside the try, so null is returned.
				result = bitmap;
			}
		}catch(Exception e){
			e.printStackTrace();
			Logger.error(logTag, "scaleBitmap", "Exception: " + e.getMessage());
		}
		return result;
	}
	
	//Utility function to shrink a bitmap
	public static Bitmap shrinkBitmap(int destWidth, Bitmap bitmap){
		Bitmap result = null;
		
		try{
			int originalWidth = bitmap.getWidth();
			int originalHeight= bitmap.getHeight();
			if(originalWidth > destWidth){
				// E.g. 800x600 shrunk to width 400 gives 400/800*600 = 300. Bitmaps not wider than
				// destWidth are returned unchanged.
				int destHeight = (int)((float)destWidth/ (float)originalWidth * (float)originalHeight);
				
				result = Bitmap.createScaledBitmap(bitmap, destWidth, destHeight, true);
			}else{
				result = bitmap;
			}
		}catch(Exception e){
			result = null;
			e.printStackTrace();
			Logger.error(logTag, "resizeBitmap", "Exception: " + e.getMessage());
		}
		return result;
	}
	
	public static float celsiusToFahrenheit(float celsius){
		// Float arithmetic throughout, e.g. 100 gives 212.
		return (celsius * 9/5) + 32;
	}
	
	public static float fahrenheitToCelsius(float fahrenheit){
		// E.g. 212 gives 100.
		return (fahrenheit - 32) * 5/9;
	}
	
	//Get the device image bitmap
	public static Bitmap getDeviceImage(Context context, AppState state){
		Bitmap result = null;
		try{
			// Lookup order is MAC name, model name, snapshot, default icon. The MAC "AA:BB:CC"
			// becomes "aabbcc".
			String macName = state.getDevice().getMacAddress().replace(":", "").toLowerCase();
			
			//first see if we have a image resource with the same name as mac address
			result = ImageGetter.getInstance(context).getBitmap(macName);			
			if(result == null){
			
				//if no image, try to get the image resource with same name as model
				String modelName = state.getDevice().getModelName().replace("-", "_").toLowerCase();
				
				result = ImageGetter.getInstance(context).getBitmap(modelName);
				if(result == null){
					//device icon bitmap
					result = state.getSnapshot();
					if(result == null){
						//default icon
						result = BitmapFactory.decodeResource(context.getResources(), R.drawable.camera_icon);
					}
				}
			}
		}catch(Exception e){
			// Any failure, including a null client, MAC or model, returns null.
			e.printStackTrace();
			Logger.error(logTag, "getDeviceImage", "Exception: " + e.getMessage());
		}
		
		return result;
	}
	
	//Check if a model image existing
	public static boolean isDeviceImageMissing(Context context, AppState state){
		// Only the MAC-named image is checked. This can return true even when getDeviceImage would
		// find a model image.
		boolean result = false;
		
		String macName = state.getDevice().getMacAddress().replace(":", "").toLowerCase();
		
		//first see if we have a image resource with the same name as mac address
		if(ImageGetter.getInstance(context).getBitmap(macName) == null){
			result = true;
		}
		
		return result;
	}
	
	//Get the playback path in the app's internal storage
	public static String getPlaybackDir(Context context){
		String playbackDir = "";
		
		File filesDir = context.getFilesDir();
		// The trailing slash lets callers append a file name directly.
		playbackDir = filesDir.getPath() + "/playback/";
			
        return playbackDir;
	}
	
	//Download file from url to a local path
	public static boolean downloadFile(final ViewState vs, String sourceUrl, String destPath){
		boolean isSuccess = false;
		
	    InputStream inputStream = null;
	    DefaultHttpClient httpclient = null;
	    try {
	    	File downloadFile = new File(destPath);
	    	
	    	File parentDir = downloadFile.getParentFile();
        	if(!parentDir.exists()){
            	if(parentDir.mkdirs()){
                	if(!downloadFile.exists())
                		parentDir.createNewFile();
            	}
        	}else{
        		if(!downloadFile.exists()){
            		downloadFile.createNewFile();
        		}
        	}
		
	    	// Create a new HttpClient with the device credentials
			httpclient = new DefaultHttpClient();
			// These credentials are offered to any host and port, as user "admin" with the view's
			// password.
			httpclient.getCredentialsProvider().setCredentials(
		        	new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), 
		        	new UsernamePasswordCredentials("admin", vs.getPassword()));
			
			HttpParams httpParams = httpclient.getParams();
			// Allows 5 s to connect and 15 s of silence between reads.
			HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
			HttpConnectionParams.setSoTimeout(httpParams, 15000);
		    HttpGet httpget = new HttpGet(sourceUrl);
		    HttpResponse response = httpclient.execute(httpget);
		    int statusCode = response.getStatusLine().getStatusCode();
		    if(statusCode < 200 || statusCode >= 300){
		    	throw new IOException("Unexpected HTTP status " + statusCode);
		    }
			
			HttpEntity entity = response.getEntity();
			//get input stream setup
		    inputStream = entity.getContent();
			
		    OutputStream output = new BufferedOutputStream(new FileOutputStream(destPath));
		    try {
		         byte data[] = new byte[1024];
		         int count;
		         // Copies in 1 KB chunks until read returns -1.
		         while ((count = inputStream.read(data)) != -1) {
		             output.write(data, 0, count);
		         }
		    }
		    catch (Exception ex) {
		        ex.printStackTrace();
		        throw ex;
		    } finally {
		        // Output, input and the connection manager are released even when the copy throws.
		        try {
		            if (output != null) {
		            	output.close();
		            }
		            if(inputStream != null){
		            	inputStream.close();
		            }
		            if(httpclient != null){
		            	httpclient.getConnectionManager().shutdown();
		            }
		        }
		        catch(Exception ex) {
		            ex.printStackTrace();
		        }
		    }
		    		
			// Success means a 2xx status, a finished copy and the file existing afterwards.
			isSuccess = new File(destPath).exists();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	try {
	    		if(inputStream != null){
	    			inputStream.close();
	    		}
	    		if(httpclient != null){
	    			httpclient.getConnectionManager().shutdown();
	    		}
	    	} catch (Exception ex) {
	    		ex.printStackTrace();
	    	}
	    }
	    
		return isSuccess;
	}
	
	//Get camera snapshot and file saved to local
	public static boolean saveCameraSnapshot(final ViewState vs, String sourceUrl, String destPath){
		boolean result = false;
		//http connection used to fetch the snapshot
		BaseHttpConnection connection = new BaseHttpConnection();
		//config to add authentication info
		final ConnectionConfig config = new ConnectionConfig();
		config.username = "admin";
		config.password = vs.getPassword();
		config.timeoutMs = 15000;
		connection.setConfig(config);
		
		try{
			Object object = connection.fetchData(sourceUrl, null, null, BaseHttpConnection.GET_METHOD);
			// Only a Bitmap result is written. A null or other result returns false without
			// touching the file.
			if(object != null && Bitmap.class.isInstance(object)){
				Bitmap resultBitmap = (Bitmap)object;
				
				File snapShotFile = new File(destPath);
		    	
		    	File parentDir = snapShotFile.getParentFile();
	        	if(!parentDir.exists()){
	            	if(parentDir.mkdirs()){
	                	if(!snapShotFile.exists())
	                		parentDir.createNewFile();
	            	}
	        	}else{
	        		if(!snapShotFile.exists()){
	            		snapShotFile.createNewFile();
	        		}
	        	}
	        	
	        	//save bitmap to file
	        	FileOutputStream outStream = new FileOutputStream(snapShotFile);
				
	        	// JPEG at quality 100, overwriting any existing file.
	        	try {
	        		resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
	        	} finally {
	        		outStream.close();
	        	}
				
	        	result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	// utility function to use reflection to stop listview scroll
	public static void stopListFling(AbsListView listView){
		try {
			// Relies on private AbsListView names. Any failure is ignored and the list keeps
			// flinging.
			Field field = AbsListView.class.getDeclaredField("mFlingRunnable");
			field.setAccessible(true);
			Object flingRunnable = field.get(listView);
			if (flingRunnable != null) {
				Class flingRunnableClass = Class.forName("android.widget.AbsListView$FlingRunnable");
				Method endFling = flingRunnableClass
						.getDeclaredMethod("endFling");
				endFling.setAccessible(true);
				endFling.invoke(flingRunnable);	
			}	
		} catch (Exception e) {
		    // Ignore
		}
		
		return;
	}
	
	// url encode
	public static String urlEncode(String input){
		String output = input;
		try{
			// On an exception the input is returned unencoded.
			output = Uri.encode(input);

		}catch(Exception e){
			e.printStackTrace();
		}
		
		return output;
	}
	
	// get current locale string
	public static String getLocaleTag(){
		String languageCode = "en";
		String localCode = "";
		try{
		
			languageCode = Locale.getDefault().getLanguage();
			localCode = Locale.getDefault().getCountry();
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// An empty language falls back to "en".
		if(languageCode == null || languageCode.isEmpty()){
			languageCode = "en";
		}else{
			//Chinese and Brazilian Portuguese carry the country code
			if(languageCode.equals("zh")){
				// Chinese always gets the country, e.g. "zh_TW". An empty country gives "zh_".
				languageCode += "_" + localCode;
			}else if(languageCode.equals("pt")){
				// Only Brazil adds the country; any other Portuguese locale returns "pt".
				if(localCode.equals("BR")){
					languageCode += "_" + localCode;
				}
			}
		}
		
		return languageCode;
	}
	
	// get the baby audio enabled or not
	public static boolean getBabyAudioEnabled(Context context, String deviceMac){
		boolean enabled = false;
		
		try{			
			String macName = deviceMac.replace(":", "").toLowerCase();
			//key is the camera mac without colons
			SharedPreferences preferences = context.getSharedPreferences("CAMDATA", 0);
			// The key is the prefix plus the bare MAC, e.g. "babybkaudioaabbcc". It defaults to
			// true when unset but returns false if an exception is thrown.
			enabled = preferences.getBoolean("babybkaudio" + macName, true);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return enabled;
	}
	
	// set baby audio enabled or not
	public static void setBabyAudioEnabled(Context context, String deviceMac, boolean isEnabled){
		try{
			String macName = deviceMac.replace(":", "").toLowerCase();
			//key is the camera mac without colons
			SharedPreferences preferences = context.getSharedPreferences("CAMDATA", 0);
			Editor editor = preferences.edit();
			editor.putBoolean("babybkaudio" + macName, isEnabled);
			// commit writes synchronously, so a following get sees the new value.
			editor.commit();

		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	// get the 2way audio enabled or not
	public static boolean getTwoWayAudioEnabled(Context context, String deviceMac){
		boolean enabled = true;
		
		try{			
			String macName = deviceMac.replace(":", "").toLowerCase();
			//key is the camera mac without colons
			SharedPreferences preferences = context.getSharedPreferences("CAMDATA", 0);
			// Defaults to true both when unset and when an exception is thrown.
			enabled = preferences.getBoolean("twowayaudio" + macName, true);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return enabled;
	}
	
	// set 2way audio enabled or not
	public static void setTwoWayAudioEnabled(Context context, String deviceMac, boolean isEnabled){
		try{
			String macName = deviceMac.replace(":", "").toLowerCase();
			//key is the camera mac without colons
			SharedPreferences preferences = context.getSharedPreferences("CAMDATA", 0);
			Editor editor = preferences.edit();
			editor.putBoolean("twowayaudio" + macName, isEnabled);
			editor.commit();

		}catch(Exception e){
			e.printStackTrace();
		}
		
	}

	
	final static CharSequence[] sizeUnits = new CharSequence[] {"Bytes", "KB", "MB", "GB"};	
}
