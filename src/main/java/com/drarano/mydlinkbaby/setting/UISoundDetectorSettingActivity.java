/*
 * Lets the user edit sound detection for the device held in the app's temporary profile, using the
 * UIEnvironmentdBMgr view seeded with the incoming sensitivity, a notification switch saved
 * immediately, and an event-recording switch. onClickBack stops the dB updates, compares
 * sensitivity and recording with their starting values, and either closes the screen or runs
 * doSave, which sends both to the device on a background thread behind a waiting cursor and then
 * closes.
 */
package com.drarano.mydlinkbaby.setting;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.drarano.mydlinkbaby.MainApplication;
import com.drarano.mydlinkbaby.R;
import com.drarano.mydlinkbaby.model.Core;
import com.drarano.mydlinkbaby.model.Device;
import com.jalsalor.ui.UIManager;

public class UISoundDetectorSettingActivity extends Activity{

	private UIEnvironmentdBMgr _envdBMgr;
	private TextView _waitingMsg;
	private RelativeLayout _waitingView;

	public static final String ACTIVITY_PASS_PARAMETER_SENSITIVITY = "ACTIVITY_PASS_PARAMETER_SENSITIVITY";
	public static final String ACTIVITY_PASS_PARAMETER_EVENT_RECORDING = "ACTIVITY_PASS_PARAMETER_EVENT_RECORDING";

	private MainApplication _globalVariable;
	private Switch _switchNotification;
	private Switch _switchEventRecording;
	private Core _system;
	private Device _device;
	private int _currSensitivity = 0;
	private boolean _eventRecording;
	/**
	 * Hardware back is ignored, so the screen closes only through onClickBack.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Set Member Value
		_globalVariable = (MainApplication) getApplicationContext();
		_system = Core.getCoreInstance();

		if(!_system.isTablet())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.config_sound_detector_activity);

		// getExtras() must not be null here; because the key is checked first, a missing
		// sensitivity keeps 0 rather than the 40 default.
		if (getIntent().getExtras().containsKey(ACTIVITY_PASS_PARAMETER_SENSITIVITY))
			_currSensitivity = getIntent().getIntExtra(ACTIVITY_PASS_PARAMETER_SENSITIVITY, 40);
		// Recording defaults to on when the extra is absent.
		_eventRecording = getIntent().getBooleanExtra(ACTIVITY_PASS_PARAMETER_EVENT_RECORDING, true);
		_device = (Device)_globalVariable.getTempProfile().getItem();

		_waitingView = (RelativeLayout) findViewById(R.id.waiting_view);
		_envdBMgr = (UIEnvironmentdBMgr)findViewById(R.id.environment_db_mgr);
		_envdBMgr.initUI(_currSensitivity);
		// Updates started here are stopped at the top of onClickBack, before either of its paths.
		_envdBMgr.startUpdatedB();
		
		_switchNotification = (Switch) findViewById(R.id.switch_notification);
		_switchNotification.setChecked(_device.isSoundEventNotify());
		_switchNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_device.setSoundEventNotify(isChecked);
				_globalVariable.syncWorkingBackToLocalProfile(UISoundDetectorSettingActivity.this, _device);
				_system.save(UISoundDetectorSettingActivity.this);
			}
		});
		_switchEventRecording = (Switch) findViewById(R.id.switch_event_recording);
		_switchEventRecording.setChecked(_eventRecording);
		
	}
	
	public void onClickBack(View v) {
		_envdBMgr.stopUpdatedB();
		boolean bSave = false;
		// Only sensitivity and recording decide whether to save; the notification switch already
		// saved itself.
		if(_currSensitivity != _envdBMgr.getCurrSensitivity()) {
			bSave = true;
		}
		if(_eventRecording != _switchEventRecording.isChecked()) {
			bSave = true;
		}
		if(bSave) {
			doSave();
		} else {
			finish();
			overridePendingTransition(R.anim.right_out_enter, R.anim.right_out_exit);
		}
	}
	
	private void doSave(){
		_currSensitivity = _envdBMgr.getCurrSensitivity();
		_eventRecording = _switchEventRecording.isChecked();
		new Thread(new Runnable() {
			@Override
			public void run() {
				UIManager.showWaitingCursor(UISoundDetectorSettingActivity.this, _waitingView, null, null);
				// Rounded down to a multiple of 5, so 43 is sent as 40; the change check in
				// onClickBack uses the unrounded value.
				_device.changeSoundDetectionStatus(true, (_currSensitivity - _currSensitivity % 5));
				_device.enableSoundRecording(_eventRecording);
				UIManager.hideWaitingCursor(UISoundDetectorSettingActivity.this, _waitingView);
				finish();
				overridePendingTransition(R.anim.right_out_enter, R.anim.right_out_exit);
			}
		}).start();
	}

	public void onWaitingClick(View v) {
	}
}
