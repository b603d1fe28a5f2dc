/*
 * Sign-in screen that sends the typed email and password to MydlinkDeviceFinder and acts as its
 * listener. deviceSearchBegin destroys and clears the previous working profiles and turns mydlink
 * mode on, and deviceSearchError turns it off and keeps the error text. deviceSearchEnd wraps each
 * online result as a Device in a Profile, then either saves the credentials and opens the camera
 * list or shows the error. A remember-me flag in SharedPreferences decides at startup whether the
 * fields are filled and whether sign-in starts on its own.
 */
package com.drarano.mydlinkbaby;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.drarano.mydlinkbaby.Utils.BabyCamUtil;
import com.drarano.mydlinkbaby.devicelist.UICameraListActivity;
import com.drarano.mydlinkbaby.model.Core;
import com.drarano.mydlinkbaby.model.Device;
import com.drarano.mydlinkbaby.model.Profile;
import com.drarano.mydlinkbaby.service.IDeviceSearchListener;
import com.drarano.mydlinkbaby.service.MydlinkDeviceFinder;
import com.drarano.mydlinkbaby.service.MydlinkDeviceResult;
import com.jalsalor.debug.SmartTool;
import com.jalsalor.ui.UIManager;

import java.util.List;

public class UISignInActivity extends Activity implements IDeviceSearchListener{

	private Core _system;
	private SharedPreferences _settings;
	private boolean _autoLogin;

	private EditText _etEmail;
	private EditText _etPwd;
	private RelativeLayout _waitingView;
	private MainApplication _globalVariable;
	
	private MydlinkDeviceFinder _mydlinkFindDevice = null;
	private CheckBox _cbRememberMe;
	private ImageButton _btnClose;
	private String _errorMsg = "";
	
	
	@Override
	public void onBackPressed() {
		// Back key is ignored on this screen.
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,  
    						WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		
		_globalVariable = (MainApplication) getApplicationContext();
		_system = Core.getCoreInstance();
		if (!_system.isTablet()){
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		} 
		
		setContentView(R.layout.signin_activity);
		
		// A missing extra counts as true, so a remembered account signs in automatically unless
		// the caller passes false.
		_autoLogin = this.getIntent().getBooleanExtra(
				"ACTIVITY_PASS_PARAMETER_AUTO_LOGIN", true);
		
		_system.setContext(this);
		
		_etEmail = (EditText) findViewById(R.id.et_sign_in_email);
		_etPwd = (EditText) findViewById(R.id.et_sign_in_password);
		
		_mydlinkFindDevice = new MydlinkDeviceFinder(this);
		_mydlinkFindDevice.setListener(this);
		
		_waitingView = (RelativeLayout) findViewById(R.id.waiting_view);
		
		_btnClose = (ImageButton) findViewById(R.id.ib_close);
		_btnClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BabyCamUtil.startNewMainActivity(UISignInActivity.this, UIWelcomeActivity.class, null);
				finish();
			}
		});
		
		
		_cbRememberMe = (CheckBox)findViewById(R.id.cb_remember_me);
		// Runs last because it may call onSignInClick at once, which needs the fields, the
		// checkbox and the finder with its listener already set.
		doCheckRememberMeFlow();
	}

	/**
	 * With no flag stored yet, the box starts checked, and debug credentials are filled in only
	 * when SmartTool.isAutoFillIn is set. A stored true fills both fields from Core, while a
	 * stored false unchecks the box and empties them.
	 */
	private void doCheckRememberMeFlow() {
		_settings = this.getSharedPreferences("BABYCAM_SETTINGS_V2", 0);
		
		if (!_settings.contains("BABYCAM_SIGNIN_REMEMBER_ME")){
			_cbRememberMe.setChecked(true);
			
			//Auto-fill in
			if (SmartTool.isAutoFillIn){
				_etEmail.setText(SmartTool.mydlinkMail);
				_etPwd.setText(SmartTool.mydlinkPassword);
			}
		}
		else if (_settings.getBoolean("BABYCAM_SIGNIN_REMEMBER_ME", false)){
			_cbRememberMe.setChecked(true);
			_etEmail.setText(_system.getMydlinkID());
			_etPwd.setText(_system.getMydlinkPWD());
			// Sign-in starts only when auto-login is allowed and the remembered ID is non-empty; a
			// known ID without auto-login just moves focus to the password.
			if (_autoLogin && !"".equals(_system.getMydlinkID())){
				onSignInClick(null);
			}
			else if (!"".equals(_system.getMydlinkID())){
				_etPwd.requestFocus();
			}
			
		}
		else{
			_cbRememberMe.setChecked(false);
			_etEmail.setText("");
			_etPwd.setText("");
		}
	}
		
	/**
	 * The view is not read, so callers may pass null. The outcome arrives later through
	 * deviceSearchBegin, deviceSearchError and deviceSearchEnd.
	 */
	public void onSignInClick(View v) {	
		
		showWaitingCursor();
		
		String mail = _etEmail.getText().toString();
		String pwd = _etPwd.getText().toString();
		_mydlinkFindDevice.setUserInfo(mail, pwd);
		_mydlinkFindDevice.find();
	}
	
	public void onWaitingClick(View v) {
		//Do nothing.
	}

	/**
	 * Each old Device is deactivated and destroyed before the list is cleared, so no device from
	 * an earlier sign-in remains. The mode flag set at the end is what deviceSearchEnd checks,
	 * unless deviceSearchError clears it in between.
	 */
	@Override
	public void deviceSearchBegin (Object sender, Object eventArgs){
		//Clear-up Profile
		for (Profile pro : _globalVariable.getWorkingProfiles()){
			Device dev = (Device)pro.getItem();
			dev.Deactivate();
			dev.destroy();
		}
		
		_globalVariable.getWorkingProfiles().clear();
		
		_system.setMydlinkMode(true);
	}
	
	@Override
	public void deviceFound (Object sender, Object eventArgs){
	}
	
	@Override
	public void deviceSearchEnd (Object sender, Object eventArgs){
		
		List<MydlinkDeviceResult> result = _mydlinkFindDevice.getResultList();
		
		for (MydlinkDeviceResult res : result){
			
			if (res.is_online == true){
				
				Profile pro = new Profile ();
				Device dev = BabyCamUtil.createTempDevice(res.mac_address, res.model_name);
				dev.setDeviceNickName(res.device_nickname);
				dev.setMydlinkNo(res.mydlink_no);
				// The number is kept both as text and as an int; a value that is not a decimal
				// integer makes Integer.valueOf throw NumberFormatException.
				dev.setMydlinkno(Integer.valueOf(res.mydlink_no));
				dev.setDevicePassword(res.device_password);
				dev.setOnline(res.is_online);
				dev.setInterface(res.authentication_key_for_signaling);
				dev.setLocalIP(res.local_IP);
				dev.setIp(res.local_IP);
				dev.setUpnpIP(res.upnp_ip);
				dev.setSite(res.signal_address);
				pro.setItem(dev);
				_globalVariable.getWorkingProfiles().add(pro);
			}
			
		}
		hideWaitingCursor();
		// Profiles are built even after an error; the mode flag alone decides between saving and
		// moving on or showing the message kept by deviceSearchError.
		if (_system.isMydlinkMode()){
			runOnUiThread(new Runnable() {
				public void run () {
					doSaveAndJump();
				}
			});
		}
		else{
			doShowMessage(getResources().getString(R.string.warning), _errorMsg);
		}
		
	}
	@Override
	public void deviceSearchError (Object sender, Object eventArgs){
		_system.setMydlinkMode(false);
		_errorMsg = (String) eventArgs;
	}
	
	
	
	
	/**
	 * Stores the typed credentials in Core, then persists the remember flag with either the
	 * credentials or empty strings. It saves Core and opens the camera list in mydlink mode before
	 * closing this screen.
	 */
	private void doSaveAndJump(){
		_system.setMydlinkID(_etEmail.getText().toString());
		_system.setMydlinkPWD(_etPwd.getText().toString());
		
		//Check Remember Me functionality.
		if (_cbRememberMe.isChecked()){
			_settings.edit().putBoolean("BABYCAM_SIGNIN_REMEMBER_ME", true).commit();
			BabyCamUtil.saveMydlinkSetting(this, _system.getMydlinkID(), _system.getMydlinkPWD());
		}
		else{
			_settings.edit().putBoolean("BABYCAM_SIGNIN_REMEMBER_ME", false).commit();
			BabyCamUtil.saveMydlinkSetting(this, "", "");
		}
		
		_system.save(UISignInActivity.this);
		
		Bundle bundle = new Bundle();
		bundle.putInt("ACTIVITY_RUNNING_JOB", UICameraListActivity.JOB_MYDLINK);
		BabyCamUtil.startNewMainActivity(UISignInActivity.this, UICameraListActivity.class, bundle);

		finish();
	
		
	}
	
	/**
	 * Posted to the UI thread so it can be called from any thread, including the finder callbacks.
	 */
	private void showWaitingCursor() {
		
		runOnUiThread(new Runnable() {
			public void run () {
				_waitingView.setVisibility(View.VISIBLE);
			}
		});
	}
	
	private void hideWaitingCursor(){
		runOnUiThread(new Runnable() {
			public void run () {
				_waitingView.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	
	/**
	 * Posts the alert to the UI thread; the OK button only dismisses it.
	 */
	protected void doShowMessage (final String title, final String msg) {
		runOnUiThread(new Runnable() {
			public void run () {
				AlertDialog.Builder builder = UIManager.fnBuildAlertDlg (UISignInActivity.this, title, msg, 0);
				builder.setPositiveButton ("OK", null);
				builder.show ();
			}
		});

	}	
}
