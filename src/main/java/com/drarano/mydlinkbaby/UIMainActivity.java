/*
 * Launch screen: it goes full-screen, hands itself and the tablet check to Core, and registers for
 * GCM push if needed. A background thread then loads saved profiles and the stored mydlink
 * credentials and picks the next screen. A first launch, or a reachable test URL with no stored
 * credentials, goes to the welcome screen. Otherwise the camera list opens in camera-AP mode when
 * DeviceConnector recognises the current SSID, in mydlink mode when the test URL answers, and in
 * local mode in every other case. Back is ignored.
 */
package com.drarano.mydlinkbaby;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.drarano.mydlinkbaby.Utils.BabyCamUtil;
import com.drarano.mydlinkbaby.Utils.WifiAdmin;
import com.drarano.mydlinkbaby.devicelist.UICameraListActivity;
import com.drarano.mydlinkbaby.model.Core;
import com.drarano.mydlinkbaby.model.Device;
import com.drarano.mydlinkbaby.model.DeviceConnector;
import com.drarano.mydlinkbaby.model.Profile;
import com.google.android.gcm.GCMRegistrar;
import com.jalsalor.debug.SmartTool;
import com.jalsalor.ui.UIManager;

public class UIMainActivity extends Activity {
    public static final boolean DEVELOPER_MODE = true;
    
    private Core			_system;
    private MainApplication _globalVariable;
    private RelativeLayout	_waitingView;
    private SharedPreferences _settings;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _globalVariable = (MainApplication)getApplicationContext();
        _system = Core.getCoreInstance();
        
        // requestWindowFeature must come before setContentView, or Android throws an exception.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.uimain_activity);
        _system.setContext(this);
        _system.setTablet(isTablet(this));
        _waitingView = (RelativeLayout)findViewById(R.id.waiting_view);
        // Mode 0 keeps the file private to this app; it holds the first-launch flags, the GCM
        // dialog flag and the mydlink credentials.
        _settings = this.getSharedPreferences("BABYCAM_SETTINGS_V2", 0);

        // Both calls read _settings, so it must be assigned first.
        initPushNotification();
        prepareForStart();
    }

	private void prepareForStart() {
		// Runs off the UI thread because it sleeps, loads profiles and tests a URL.
		new Thread(new Runnable() {
			@Override
			public void run() {
		        UIManager.showWaitingCursor(UIMainActivity.this, _waitingView, null, null);
		        WifiAdmin wifi = new WifiAdmin(UIMainActivity.this);
		        
		        BabyCamUtil.TakeANap(500);
		        
		        _system.load(UIMainActivity.this);
	
		        _system.setMydlinkID(_settings.getString("MYDLINK_ACCOUNT", ""));
		        _system.setMydlinkPWD(_settings.getString("MYDLINK_PASSWORD", ""));
		        
		        // The flag is committed as false before switching, so later launches take the
		        // other branch.
		        if (_settings.getBoolean("FIRST_TIME", true)) {
		            _settings.edit().putBoolean("FIRST_TIME", false).commit();
			        BabyCamUtil.switchToActivity(UIMainActivity.this, UIWelcomeActivity.class, null);
		        } else {
		        	int mode = UICameraListActivity.JOB_LOCAL;
		        	if (DeviceConnector.isBabyCamSSID(wifi.getSSID())) {
		    	        mode = UICameraListActivity.JOB_CAMERA_AP;
		        	} else {
		    	        if (BabyCamUtil.testURL("https://www.mydlink.com")) {
		    	        	if ("".equals(_system.getMydlinkID()) || 
		    	                "".equals(_system.getMydlinkPWD())) {
		    			        BabyCamUtil.switchToActivity(UIMainActivity.this, UIWelcomeActivity.class, null);
		    			        return;
		    	        	}
		        			mode = UICameraListActivity.JOB_MYDLINK;
		        		}
		        	}
		        	
			        // The chosen mode reaches the camera list under ACTIVITY_RUNNING_JOB.
			        // Finishing afterwards keeps Back on the list from returning here.
			        Bundle bundle = new Bundle();
			        bundle.putInt("ACTIVITY_RUNNING_JOB", mode);
		            BabyCamUtil.switchToActivity(UIMainActivity.this, UICameraListActivity.class, bundle);
		    		UIManager.hideWaitingCursor(UIMainActivity.this, _waitingView);
		            finish();
		        }
			}
		}).start();
	}
	
		
	Handler handler = new Handler();
    /**
     * Static, so taps add up across instances for the life of the process and are never reset. The
     * test reads the value before incrementing, so the twelfth tap opens debug settings, as does
     * every tap after it.
     */
    private static int count = 0;
    
    public void onClickDebug(View v) {
        if ((count++ > 10)) {
        	Intent intent = new Intent(this, DebugSettingActivity.class);
        	startActivity(intent);
        	finish();
        }
    }

    public void onWaitingClick(View v) {
    	// Skip this.
    }

    @Override
    public void onBackPressed() {
    	// Users must press home key to hide this application.
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.uimain, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed with no action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}	
	
	/**
	 * Masks out the size bits, so a normal-size screen gives false.
	 */
	public static boolean isTablet(Context context) {
		int screenSize = context.getResources().getConfiguration().screenLayout &
				Configuration.SCREENLAYOUT_SIZE_MASK;
		
	    // Large or bigger screens count as tablets.
	    return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	} 
	
	/**
	 * checkDevice and checkManifest throw when GCM support or manifest setup is lacking; the catch
	 * logs it and the app runs on without push.
	 */
	private void initPushNotification() {
		try {
			// Make sure the device has the proper dependencies.
			GCMRegistrar.checkDevice(this);

			// Make sure the manifest was properly set.
			GCMRegistrar.checkManifest(this);

			// Get GCM registration id
			boolean firstTimeLogin = _settings.getBoolean("is_first_show_dialog", true);
			// Both branches register when no id is stored; the first-run branch also clears its
			// flag and checks server registration first.
			if (firstTimeLogin) {
				_settings.edit().putBoolean("is_first_show_dialog", false).commit();

				// Try to check if the app was already registered
				if (!GCMRegistrar.isRegisteredOnServer(this)) {
					showMPNConfirmDialog();
				}

				// register works asynchronously, so the id read right after it may still be empty;
				// the id is delivered to GCMIntentService.onRegistered.
				final String regId = GCMRegistrar.getRegistrationId(this);
				if (regId.equals("")) {
					// Register with GCM
					GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
					GCMRegistrar.getRegistrationId(this);
				} 
			} else {
				final String regId = GCMRegistrar.getRegistrationId(this);
				if (regId.equals("")) {
					// Register with GCM
					GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
					GCMRegistrar.getRegistrationId(this);
				}
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	private void showMPNConfirmDialog() {
	}
    
    private void DoingTest() {
        _settings = this.getSharedPreferences("BABYCAM_SETTINGS_V2", 0);
        
        _system.setMydlinkID(SmartTool.mydlinkMail);
        _system.setMydlinkPWD(SmartTool.mydlinkPassword);
        
        String[] model_name = {"DCS-855L", "DCS-825L", "DCS-820L", "DCS-700L"}; 
        String[] ips = {"10.255.255.1", "10.255.255.1", "10.255.255.1", "10.255.255.1"};
        String[] pwd = {"DEVICE_PASSWORD", "DEVICE_PASSWORD", "DEVICE_PASSWORD", "DEVICE_PASSWORD"};
        String[] mac = {"2A107B28E828", "28107B24294D", "2A107B28E828", "2A107B28E828"};
        int nTestName = 44442803;
        for (int i = 0 ; i < model_name.length ; i++) {
	        Profile profile = new Profile();
	        
	        Device device = BabyCamUtil.createTempDevice(mac[i], model_name[i]);
	        device.setDeviceModel(model_name[i]);
	        device.setDeviceNickName(model_name[i]);
	        device.setDeviceName(nTestName + "1");
	        device.setOnline(!ips[i].equalsIgnoreCase("")); 
	        device.setDevicePassword(pwd[i]);
	        device.setMydlinkno(nTestName++);
	        device.setIp(ips[i]);
	        device.setPort(80);
	        
	        profile.setItem(device);
	        _system.addProfile(profile);
	        _globalVariable.addWorkingProfile(profile);
        }
        
        _system.save(UIMainActivity.this);
        
        _system = Core.getCoreInstance();
        _system.load(UIMainActivity.this);
        Profile temp = _system.getProfileAt(0);
        Device dev =(Device) temp.getItem();
        dev.setOnline(true);
        _globalVariable.setTempProfile(temp);
    }
}
