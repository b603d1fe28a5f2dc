/*
 * Start screen offering three paths: the camera setup wizard, sign-in and the local camera list.
 * Each path is launched through BabyCamUtil.startNewMainActivity before this activity finishes. A
 * run of quick taps on a debug icon turns on SmartTool.debugMode.
 */
package com.drarano.mydlinkbaby;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.drarano.mydlinkbaby.Utils.BabyCamUtil;
import com.drarano.mydlinkbaby.devicelist.UICameraListActivity;
import com.drarano.mydlinkbaby.model.Core;
import com.drarano.mydlinkbaby.setupwizard.UISetupWizardMgrActivity;
import com.jalsalor.debug.SmartTool;

public class UIWelcomeActivity extends Activity implements View.OnClickListener{

	private Button _btnSetupNewCamera;
	private Button _btnSignIn;
	private Core _system;
	private TextView _tvViewLocalCamera;
	
	/**
	 * Static, so the tap count and last tap time persist across instances of this screen.
	 */
	private static int _count = 0;
	private static long _lastTapTime = 0;
	
	// Rapid repeated taps turn on debug mode.
	public void onClickDebugIcon(View view){
		if (!SmartTool.debugMode){
			// A tap within 1000 ms of the previous one raises _count by one, and a slower tap
			// resets it to 0. After a resetting tap, the n-th quick tap leaves _count at n, so the
			// first toast shows on the 11th, the second on the 20th, and the 26th turns debug mode
			// on. After that the method ignores taps.
			if (System.currentTimeMillis() - _lastTapTime < 1000){
				if (_count++ == 10){
					Toast.makeText(this, "Almost there, go quickly...", Toast.LENGTH_SHORT).show();
				}
				
				if (_count == 20){
					Toast.makeText(this, "Only few steps...", Toast.LENGTH_SHORT).show();
				}
				
				if (_count > 25){
					SmartTool.debugMode = true;
					Toast.makeText(this, "Debug mode is on now !!!", Toast.LENGTH_LONG).show();
					
				}
				
			}
			else{
				_count = 0;
			}
			_lastTapTime = System.currentTimeMillis();
		}

	}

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
		
    	_system = Core.getCoreInstance();
		if (!_system.isTablet()){
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		} 
		
		setContentView(R.layout.welcome_activity);

		_btnSetupNewCamera = (Button)findViewById(R.id.btnAddCamera);
		_btnSetupNewCamera.setOnClickListener(this);
		
		_btnSignIn = (Button)findViewById(R.id.btnSignIn);
		_btnSignIn.setOnClickListener(this);
		
		_tvViewLocalCamera = (TextView)findViewById(R.id.tv_view_local_cameras);
		_tvViewLocalCamera.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		
		if (v == _btnSetupNewCamera){
			BabyCamUtil.startNewMainActivity(UIWelcomeActivity.this, UISetupWizardMgrActivity.class, null);
		}
		else if (v == _btnSignIn){
			BabyCamUtil.startNewMainActivity(UIWelcomeActivity.this, UISignInActivity.class, null);
		}
		else if(v == _tvViewLocalCamera) {
			Bundle bundle = new Bundle();
			bundle.putInt("ACTIVITY_RUNNING_JOB", UICameraListActivity.JOB_LOCAL);
			BabyCamUtil.startNewMainActivity(UIWelcomeActivity.this, UICameraListActivity.class, bundle);
		}
		
		// Runs for every click, including one from a view that matched no branch.
		finish();
		
	}
}
