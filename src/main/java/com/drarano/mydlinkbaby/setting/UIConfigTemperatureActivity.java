/*
 * Screen for editing a device's temperature alert range and unit, its temperature notification,
 * and its event recording. onCreate takes the bounds and the recording flag from intent extras,
 * gets the Device from the application's temp profile, and seeds the UIThermoMgr dial with the
 * device's Celsius reading. The notification switch is saved as soon as it changes. The other
 * settings are written only from onClickBack, through doSave on a worker thread, which finishes
 * the activity afterwards. The system back key is swallowed, so onClickBack is the way out of the
 * screen.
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

import com.drarano.mydlinkbaby.MainApplication;
import com.drarano.mydlinkbaby.R;
import com.drarano.mydlinkbaby.model.Core;
import com.drarano.mydlinkbaby.model.Device;
import com.jalsalor.ui.UIManager;

public class UIConfigTemperatureActivity extends Activity
{
    /**
     * Intent extra keys that callers use to pass the starting maximum, minimum and event-recording
     * state.
     */
    public static final String ACTIVITY_PASS_PARAMETER_MAX_VALUE = "ACTIVITY_PASS_PARAMETER_MAX_VALUE";
    public static final String ACTIVITY_PASS_PARAMETER_MIN_VALUE = "ACTIVITY_PASS_PARAMETER_MIN_VALUE";
    public static final String ACTIVITY_PASS_PARAMETER_EVENT_RECORDING = "ACTIVITY_PASS_PARAMETER_EVENT_RECORDING";
    
    private Device _device;
    
    /**
     * The starting bounds from the intent, kept so that onClickBack can tell whether the dial
     * changed.
     */
    private int _minValue;
    private int _maxValue;
    private int _currentValue;
    private Switch _switchNotification;
    private Switch _switchEventRecording;
    
    private RelativeLayout _waitingView;
    /**
     * The recording state at entry, compared with the switch in onClickBack and overwritten in
     * doSave.
     */
    private boolean _eventRecording;
    
    private UIThermoMgr _thermoMgr;
    private MainApplication _globalVariable;
    private Core _system;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        _system = Core.getCoreInstance();
        
        if(!_system.isTablet())
        	setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        setContentView(R.layout.config_temperature_activity);
        _globalVariable = (MainApplication) getApplicationContext();
        
        // Without extras, the range defaults to 0 to 45 and recording defaults to on.
        _maxValue = getIntent().getIntExtra(ACTIVITY_PASS_PARAMETER_MAX_VALUE, 45);
        _minValue = getIntent().getIntExtra(ACTIVITY_PASS_PARAMETER_MIN_VALUE, 0);
        _eventRecording = getIntent().getBooleanExtra(ACTIVITY_PASS_PARAMETER_EVENT_RECORDING, true);
        
        // The temp profile's item is cast to Device, so it must hold a Device when this screen
        // opens.
        _device = (Device)_globalVariable.getTempProfile().getItem();
         
        _waitingView = (RelativeLayout) findViewById(R.id.waiting_view);
        
        // get base value from the current device
        _currentValue = _device.getTemperatureC();
        
        // init
        _thermoMgr = (UIThermoMgr) findViewById(R.id.thermo_ctrl);
        _thermoMgr.initUI(_currentValue, _maxValue, _minValue);
        
        _switchNotification = (Switch) findViewById(R.id.switch_notification);
        // The switch is checked before the listener is attached, so this initial state does not
        // trigger a save.
        _switchNotification.setChecked(_device.isTemperatureEventNotify());
        _switchNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Writes the change into the local profile and then calls Core.save, so the
                // notification setting is stored even if the user leaves without changes that call
                // for doSave.
                _device.setTemperatureEventNotify(isChecked);
                // save notification into local profile
                _globalVariable.syncWorkingBackToLocalProfile(UIConfigTemperatureActivity.this, _device);
                _system.save(UIConfigTemperatureActivity.this);
            }
        });
        
        _switchEventRecording =     (Switch) findViewById(R.id.switch_event_recording);
        _switchEventRecording.setChecked(_eventRecording);  
    }
    
    /**
     * Leaving the hardware back key without effect means the change check in onClickBack cannot be
     * bypassed.
     */
    @Override
    public void onBackPressed()
    {
        // do not process event
    }
    
    public void onClickBack(View view)
    {
        // leave the page directly if nothing changed, otherwise save first
        if (_thermoMgr.getMinValue()!=_minValue || 
        		_thermoMgr.getMaxValue()!=_maxValue ||
        		_thermoMgr.getUnit()!=_device.getTemperatureUnit() ||
        		_eventRecording != _switchEventRecording.isChecked())
        {	
        	doSave();			
        }	
        else
        {		
        	finish();
            overridePendingTransition(R.anim.right_out_enter, R.anim.right_out_exit);
        }
    }
    
    private void doSave()
    {
    	// The switch is read on the UI thread before the worker starts, and the worker uses this
    	// copy.
    	_eventRecording = _switchEventRecording.isChecked();
    	// save the value in a thread
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
            	// The waiting cursor covers the screen, and onWaitingClick consumes taps on it
            	// while the device updates run.
            	UIManager.showWaitingCursor(UIConfigTemperatureActivity.this,_waitingView, null, null);
            	
            	_device.setTemperatureUnit(_thermoMgr.getUnit());
            	// Passes the dial's minimum and maximum with fixed true flags, so saving always
            	// sends the whole thermal configuration, not just the changed parts.
            	_device.changeThermalDetectionConfiguration(true, true, true, _thermoMgr.getMinValue(), _thermoMgr.getMaxValue(), true);
            	// The same recording flag is passed for both arguments.
            	_device.enableThermalRecording(_eventRecording, _eventRecording);
            	// save to local profile
                _globalVariable.syncWorkingBackToLocalProfile(UIConfigTemperatureActivity.this.getApplicationContext(), _device);
                
                UIManager.hideWaitingCursor(UIConfigTemperatureActivity.this,_waitingView);
                // finish is called only after the profile sync, so the screen stays open under the
                // waiting cursor until the save completes.
                finish();
                overridePendingTransition(R.anim.right_out_enter, R.anim.right_out_exit);
            }
        });
        thread.start();
        
    }
    
    /**
     * Avoids click propagation
     */
    public void onWaitingClick(View view)
    {
        // Do-nothing
        // Event propagation cancelled
    }
}
