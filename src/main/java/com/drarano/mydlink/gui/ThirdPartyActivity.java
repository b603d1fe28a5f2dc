/*
 * Entry activity that another app opens with two encrypted extras: arg holds account, password and
 * device name, and arg2 holds server URL, token, cloud id, action and an optional reason. onCreate
 * sets up the open API and tunnel controllers, loads the device config, decodes the extras and
 * finishes on any gap. For liveview it requests the device list. onEvent chains that into a device
 * info request and finds the named device. A camera goes to the live view fragment; any other
 * device sends the user back with freshly encrypted extras, built by encryptArgs and
 * encryptCredentials in the formats onCreate parses.
 */
package com.drarano.mydlink.gui;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.drarano.framework.log.Logger;
import com.drarano.framework.openapi.EventListener;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.openapi.OpenApiUtils;
import com.drarano.framework.openapi.DeviceInfo;
import com.drarano.framework.cloud.openapi.model.DeviceInfo2;
import com.drarano.framework.cloud.openapi.model.DeviceListEntry;
import com.drarano.framework.cloud.openapi.model.DeviceEntry;
import com.drarano.framework.core.tunnel.CameraSettings;
import com.drarano.framework.nusp.model.CameraModels;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.DialogHost.ActivityResultListener;
import com.drarano.mydlink.dialog.DialogFactory;
import com.drarano.mydlink.fragment.CamLiveviewFragment;
import com.drarano.mydlink.fragment.DeviceFragmentUtils;
import com.drarano.mydlink.lite20.AesCrypto;
import com.drarano.mydlink.lite20.FeatureFlags;
import com.drarano.mydlink.lite20.config.LiteConfig;
import com.drarano.mydlink.model.AppState;
import com.drarano.framework.http.Base64Codec;
import com.drarano.mydlinkbaby.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class ThirdPartyActivity extends DialogFactory implements EventListener{
	
	private final String tag = "ThirdPartyActivity";
	
	private Intent intent;
	
	/**
	 * Filled from arg; account and password are URL-decoded, deviceName is taken as is.
	 */
	private String account = null;
	private String password = null;
	private String deviceName = null;
	
	/**
	 * Filled from arg2; reason stays empty unless arg2 has exactly five fields.
	 */
	private String serverUrl = null;
	private String token = null;
	private String cloudId = null;
	private String action = null;
	private String reason = "";
	
	/**
	 * Results of requests 1007 and 1008, also stored in the data manager.
	 */
	private ArrayList<DeviceListEntry> deviceList = null;
	private ArrayList<DeviceInfo2> deviceInfoList = null;
	
	private OpenApiHelper.AppType ctrlType = OpenApiHelper.AppType.LITE_RETAIL;
	private OpenApiHelper openApiCtrl;
	private CameraSettings tunnelCtrl;
	private CamLiveviewFragment cameraFragment = null;
	
    /**
     * Each onActivityResult is forwarded to these; addListener keeps out equal duplicates.
     */
    private List<ActivityResultListener> listeners = new ArrayList<ActivityResultListener>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		intent = getIntent();
		
		// create open api controller
		if(openApiCtrl == null){
			openApiCtrl = new OpenApiHelper(this, ctrlType);
		}
		openApiCtrl.setEventListener(this);		
		// Both controllers are stored in the data manager under these keys, so anything reading
		// the data manager shares these instances.
		getDataManager().putData("id_openapi_ctrl", openApiCtrl);

        // create tunnel controller
        if(tunnelCtrl == null){
        	tunnelCtrl = new CameraSettings(this);
        }
        getDataManager().putData("id_tunnel_ctrl", tunnelCtrl);
		
		// load the device config
		DeviceConfigLoader.getInstance().loadConfig(this);
		
		//decode arg2 -> serverUrl;token;cloudId;act
		try{
			// arg2 is Base64 text of an AES ciphertext under the same key string that encryptArgs
			// uses; its plain form is serverUrl;token;cloudId;action with an optional fifth reason
			// field.
			String encrytped_args2 = intent.getStringExtra("arg2");
	
			if(TextUtils.isEmpty(encrytped_args2)){
				finish();			
				return;
			}
	
			// The Base64-decoded bytes become a String in the platform default charset before
			// decryption.
			String aes_args2 = AesCrypto.decrypt( "8TUXURiLnKTSwM9AytIwCsWUjq713/12utlvaISjyo4=", new String(new Base64Codec().decode(encrytped_args2)) );
			if(TextUtils.isEmpty(aes_args2)){
				finish();			
				return;
			}
	
			// split drops trailing empty fields but keeps inner ones: host;;lite;back; gives four
			// parts, while host;;lite;back;2 gives five with an empty token.
			String[] arrayArgs2 = aes_args2.split(";");
			if(arrayArgs2 == null || arrayArgs2.length < 4){
				finish();			
				return;
			}
	
			// Only the server URL, and later account and password, are URL-decoded, matching what
			// the encrypt helpers encode; token, cloudId and action are used raw.
			serverUrl = URLDecoder.decode(arrayArgs2[0], "UTF-8");
			token = arrayArgs2[1];
			cloudId = arrayArgs2[2];
			// Runs after the config load above, since this check queries LiteConfig for the cloud
			// id.
			if(!LiteConfig.isAppAvailable(this, cloudId)){
				finish();			
				return;
			}
	
			action = arrayArgs2[3];
			if(TextUtils.isEmpty(action)){
				finish();			
				return;
			}
			
			//get reason
			if(arrayArgs2.length == 5){
				// Six or more fields also leave reason as the empty string.
				reason = arrayArgs2[4];
			}
			
			//decode arg -> account name,password,deviceName
			String encrypted_args = intent.getStringExtra("arg");
			if(TextUtils.isEmpty(encrypted_args)){
				finish();			
				return;
			}
	
			String aes_args = AesCrypto.decrypt( "8TUXURiLnKTSwM9AytIwCsWUjq713/12utlvaISjyo4=", new String(new Base64Codec().decode(encrypted_args)) );
			if(TextUtils.isEmpty(aes_args)){
				finish();			
				return;
			}
	
			String[] arrayArgs = aes_args.split(";");
			// arg must split into exactly three parts; because trailing empties are dropped, an
			// empty device name fails here, for example a%40b.c;pw; gives two parts.
			if(arrayArgs == null || arrayArgs.length != 3){
				finish();			
				return;
			}
			account = URLDecoder.decode(arrayArgs[0], "UTF-8");
			password = URLDecoder.decode(arrayArgs[1], "UTF-8");
			deviceName = arrayArgs[2];
		}
		catch(Exception e)
		{
			// Any Base64, decryption, decoding or indexing failure ends the activity.
			e.printStackTrace();
			Logger.error(tag, "onCreate", e.getMessage());
			finish();
			return;
		}
		
		// action is non-empty here; a value other than these three leaves the activity open and
		// idle.
		if(action.equals("liveview")){
			
			if(TextUtils.isEmpty(serverUrl)){
				finish();
				return;
			}
			
			if(TextUtils.isEmpty(deviceName)){
				finish();
				return;
			}
			
			// A token takes precedence; account and password are used only when no token was
			// passed.
			if(!TextUtils.isEmpty(token)){
				Logger.info(tag, "onCreate", "token");				
				DeviceInfo accountInfo = new DeviceInfo();				
				accountInfo.setDeviceName(token);
				accountInfo.setAppVersion(serverUrl);
				
				// set openApiCtrl account info
				openApiCtrl.setAccountInfo(accountInfo);
			}
			else if(!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)){					
				Logger.info(tag, "onCreate", "account password");				
				DeviceInfo accountInfo = new DeviceInfo();				
				accountInfo.setDeviceName(token);
				accountInfo.setAppVersion(serverUrl);
				accountInfo.setToken(account);
				accountInfo.setSecret(password);
				
				// set openApiCtrl account info
				openApiCtrl.setAccountInfo(accountInfo);				
			}
			else{
				finish();
				return;
			}
			// The reply reaches onEvent with result code 1007.
			openApiCtrl.getDeviceList(1007);
		}
		else if(action.equals("back")){
			// Reason 1 and 2 each show a message before finishing; any other reason finishes
			// silently.
			if(reason.equals("1")){
				Toast.makeText(this, getResources().getString(R.string.device_not_in_list), Toast.LENGTH_SHORT).show();
			}
			else if(reason.equals("2")){
				Toast.makeText(this, getResources().getString(R.string.device_not_in_supporting_list), Toast.LENGTH_SHORT).show();
			}
			finish();
		}
		else if(action.equals("expired")){
			// With a token the activity stays open; without one it finishes.
			if(TextUtils.isEmpty(token)){				
				finish();
			}
		}
	}

	/**
	 * Dispatches open API replies by the request code given when each request was made. Replies
	 * whose code is not 200 are ignored. Any exception, such as data that is not an ApiResult, is
	 * logged and swallowed.
	 */
	@Override
	public void onEvent(int event, Object data) {
		
		try {
			OpenApiUtils.ApiResult rsp = (OpenApiUtils.ApiResult) data;
	        
			if(rsp.getResultCode() == 1007)
			{
				Logger.info(tag, "onOpenApiRcv", "id_getDeviceList "+rsp.getCode());
				if(rsp.getCode() == 200)	//sucess
				{
					deviceList = (ArrayList<DeviceListEntry>)rsp.getData();
					getDataManager().putData("id_getDeviceList", rsp.getData());
					// Each entry is reduced to id, name and model, the input getDeviceInfo takes;
					// its reply comes back as 1008.
					List<DeviceEntry> deviceIdList = new ArrayList<DeviceEntry>();
					for (DeviceListEntry device : deviceList) 
					{
						DeviceEntry deviceId = new DeviceEntry();
						deviceId.setDeviceId(device.getDeviceId());
						deviceId.setDeviceName(device.getDeviceName());
						deviceId.setDeviceModel(device.getDeviceModel());
						deviceIdList.add(deviceId);
					}
					openApiCtrl.getDeviceInfo(deviceIdList, 1008);
				}
			}
			else if(rsp.getResultCode() == 1008)
			{
				Logger.info(tag, "onCreate", "id_getDeviceInfo "+rsp.getCode());
				if(rsp.getCode() == 200)	//sucess
				{
					deviceInfoList=(ArrayList<DeviceInfo2>)rsp.getData();
					getDataManager().putData("id_getDeviceInfo", rsp.getData());

					// find the requested device in the device info list
					DeviceInfo2 device_info = null;
					// The first entry whose name equals deviceName wins; with no match,
					// device_info stays null and is passed on as null.
					for(DeviceInfo2 info : deviceInfoList){
						if(info.getDeviceName().equals(deviceName)){
							device_info = info;
							break;
						}
					}

					// find CAM_INFO
					AppState camera_info = DeviceFragmentUtils.buildDeviceData(this, getDataManager(), device_info);
					if(camera_info != null)
					{
						camera_info.setSoundOn(true);
						// set night mode off					
						camera_info.setNightModeOn(false);					

						// check the device is camera or not
						if(camera_info.getDevice().getDeviceKind() == CameraModels.DeviceKind.CAMERA_DEVICE){
							// cameraFragment is assigned only in createFirstFragment, so this path
							// needs that fragment created before the 1008 reply arrives.
							Logger.info(tag, "onCreate", "CamLiveview");

							// set AppState
							cameraFragment.setDeviceInfo(camera_info);
						}
						else{	// back to lite app
							if(
								(account != null && password != null && deviceName != null) &&
								(!account.isEmpty() && account.contains("@") && !password.isEmpty()) &&
								deviceName.length() == 8
							)
							{
								String arg = encryptCredentials(account, password, deviceName);
								// The token is sent empty; with action back, reason 2 is the case
								// onCreate answers with the device_not_in_supporting_list message.
								String arg2 = encryptArgs(serverUrl, "", "lite", "back", "2");
					
								// The target is the intent action that LiteConfig lists for this
								// cloudId.
								startActivity(
									buildIntent(
										LiteConfig.findApp(this, cloudId).action, 
										arg, 
										arg2
									)
								);
							}
							
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error(tag, "onCreate", e.getMessage());
		}
	}
	
	/**
	 * Puts both encrypted strings in the arg and arg2 extras that onCreate reads, on an intent for
	 * the given action string.
	 */
	public static Intent buildIntent(String app, String arg, String arg2){
    	
    	Intent intent = new Intent(app);
    	Bundle bundle = new Bundle();
    	bundle.putString("arg", arg);
    	bundle.putString("arg2", arg2);        
    	intent.putExtras(bundle);
    	
    	return intent;
    }
	
	public static String encryptArgs(
		String serverUrl,
		String act_token,
		String cloudId,
		String act,
		String reason
	)
	{
		//strip the scheme from the server url
		if(serverUrl.contains("http://"))
		{
			// replace removes every occurrence, not only a leading one.
			serverUrl = serverUrl.replace("http://", "");
		}
		if(serverUrl.contains("https://"))
		{
			serverUrl = serverUrl.replace("https://", "");
		}

		String encoded_server_url = "";
		try {
			encoded_server_url = URLEncoder.encode(serverUrl, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// act_token, cloudId, act and reason go in raw, so they must not contain ;.
		String args = encoded_server_url+";"+act_token+";"+cloudId+";"+act+";"+reason;
		//do encrypt
		String encrytped_args = "";
		try {
			encrytped_args = new Base64Codec().encode(AesCrypto.encrypt( "8TUXURiLnKTSwM9AytIwCsWUjq713/12utlvaISjyo4=", args ));

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return encrytped_args;
	}
	
	/**
	 * Builds the arg format: URL-encoded account and password, then DeviceName unencoded, joined
	 * by ; and encrypted with the same key string. Null account or password becomes empty, and a
	 * null DeviceName is appended as the text null. Returns the empty string if encryption fails.
	 */
	public static String encryptCredentials(String account, String password, String DeviceName)
	{
		// replace missing values with empty strings
		if(account == null)
		{
			account = "";
		}
		if(password == null)
		{
			password = "";
		}
		String encoded_account = "";
		String encoded_password = "";
		try{ 
			encoded_account = URLEncoder.encode(account, "UTF-8");
			encoded_password = URLEncoder.encode(password, "UTF-8");
		}
		catch(UnsupportedEncodingException e){
			e.printStackTrace(); 
		}

		String args = encoded_account+";"+encoded_password+";"+DeviceName;
		// do encrypt
		String encrytped_args = "";
		try {
			encrytped_args = new Base64Codec().encode(AesCrypto.encrypt( "8TUXURiLnKTSwM9AytIwCsWUjq713/12utlvaISjyo4=", args ));

		} catch (Exception e) {
			e.printStackTrace();
		}

		return encrytped_args;
	}

	@Override
	protected Object createPresenter() {
		// Supplies a FeatureFlags instance as the presenter object requested by the parent class.
		return new FeatureFlags();
	}

	/**
	 * This and the other empty overrides below do nothing when called.
	 */
	@Override
	public void handleEvent(String arg0, Object arg1) {
	}

	@Override
	public void setActivityData(String arg0, Object arg1) {
	}

	@Override
	public void triggerFw(int arg0, Object arg1) {

	}

	@Override
	protected Fragment createFirstFragment() {
		// Created once, with the same instance returned later; onEvent relies on this field being
		// set.
		if(cameraFragment == null)
		{
            cameraFragment = new CamLiveviewFragment(null);
		}
		
		return cameraFragment;
	}

	@Override
	public void registerFwListener(DialogHost.ActivityBarOptions arg0) {
		
	}

	@Override
	public void onBackRequested() {
		
	}

	@Override
	public void triggerLat(int arg0, Object arg1) {

	}

	@Override
	public void addListener(ActivityResultListener listener)
	{
		// Listeners equal to one already held are not added again.
		if(!listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}

	@Override
	public void removeListener(ActivityResultListener listener)
	{
		// Removes the first held listener equal to the argument; an unknown listener is ignored.
		ActivityResultListener delListener = null;
		for(ActivityResultListener l : listeners)
		{
			if(l.equals(listener))
			{
				delListener = l;
				break;
			}
		}
		if(delListener != null)
		{
			listeners.remove(delListener);
		}
	}

	@Override
	public void registerLatListener(DialogHost.ActivityCallback arg0) {
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Default handling runs first, then every registered listener gets the result in
		// registration order.
		super.onActivityResult(requestCode, resultCode, data);
		
		for(ActivityResultListener listener : listeners)
		{
			listener.onActivityResult(requestCode, resultCode, data);
		}
	}
}
