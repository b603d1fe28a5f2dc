/*
 * Gives the app one shared loader that feeds the device configuration JSON into LiteConfig. It
 * prefers cfg_devices.json in the app's files folder. It falls back to the copy bundled in assets
 * when that file is absent or does not parse as a JSON object. ThirdPartyActivity runs loadConfig
 * before it queries LiteConfig.
 */
package com.drarano.mydlink.gui;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.json.JSONException;
import org.json.JSONObject;

import com.drarano.framework.base.util.AssetUtils;
import com.drarano.mydlink.lite20.config.LiteConfig;

public class DeviceConfigLoader {

	/**
	 * Created on the first getInstance call; the method is synchronized so concurrent first calls
	 * share one instance.
	 */
	private static DeviceConfigLoader sharedInstance = null;
	
	private DeviceConfigLoader(){
		
	}

	public static synchronized DeviceConfigLoader getInstance(){
		if(sharedInstance == null){
			sharedInstance = new DeviceConfigLoader();
		}
		return sharedInstance;
	}
	
	/**
	 * Returns true when some config text was found and passed to LiteConfig; the result says
	 * nothing about what LiteConfig.loadConfig does with that text.
	 */
	public boolean loadConfig(Context context){
		File file = new File(getConfigDir(context), "cfg_devices.json");
		
		String configContent = null;
		if(file.exists()){
		
			BufferedReader br = null;
			try{
				StringBuilder text = new StringBuilder();		
				br = new BufferedReader(new FileReader(file));
				String line="";		
		        System.getProperty("line.seperator");
		        // Lines are appended with no separator between them.
		        while ((line = br.readLine()) != null) {
		            text.append(line);
		        }
		        
		        configContent = text.toString();		
				br.close();
			}
			catch(Exception ex){
				// A read failure leaves configContent null, and the parse check below sends that
				// case to the asset as well.
				ex.printStackTrace();
			}
			finally{
				if(br != null){
					try{ br.close(); }catch(Exception closeEx){}
				}
			}
			
		    try {
				// Parsed only as a validity test; the object is discarded and LiteConfig receives
				// the raw text.
				new JSONObject( configContent );
			} catch (Exception ex) {
				// Load from asset
				configContent = AssetUtils.readAssetFile(
						"cfg_devices.json",
						context
				);
			}
		}
		else{
			// Load from asset
			configContent = AssetUtils.readAssetFile(
				"cfg_devices.json",
				context
			);
		}
	    
		// Config Loading
		boolean result = false;
		
		// Text read from the file only gets here after parsing, so null can only come from the
		// asset read; LiteConfig is then left alone and false is returned.
		if(configContent!=null){
			LiteConfig.getInstance().loadConfig(configContent);
			result = true;
		}
		
		return result;
		
	}
	
	private File getConfigDir(Context context){

		// the app's private files folder, where the start's config download saves cfg_devices.json
		return context.getFilesDir();

	}
	
}
