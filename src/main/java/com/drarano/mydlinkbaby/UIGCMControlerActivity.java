/*
 * Opened from a push notification, it decides where to go from NOTIFY_IDX. If Core does not know
 * the index, it starts the main activity. A readPush result of 0 just closes. In mydlink mode an
 * online working device with that number is wrapped in a temporary profile, tips are enabled and
 * the camera view opens. Every other case restarts the main activity.
 */
package com.drarano.mydlinkbaby;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.drarano.mydlinkbaby.Utils.BabyCamUtil;
import com.drarano.mydlinkbaby.liveview.UICameraViewActivity;
import com.drarano.mydlinkbaby.model.Core;
import com.drarano.mydlinkbaby.model.Device;
import com.drarano.mydlinkbaby.model.Profile;

public class UIGCMControlerActivity extends Activity {
    private MainApplication _globalVariable;
    private Core			_system = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    setContentView(R.layout.gcm_controler_view);
	    
	    Intent intent = getIntent();
	    // -1 marks a launch without the extra.
	    int notify_idx = intent.getIntExtra("NOTIFY_IDX", -1);
	  
	    _globalVariable = (MainApplication)getApplicationContext();
	    _system = Core.getCoreInstance();
	    _system.setContext(this);

	    if (!_system.isPushNotify(notify_idx)) {
	    	BabyCamUtil.startNewMainActivity(this, UIMainActivity.class, null);
	    	finish();
	    	return;
	    }
	    
	    int mydlink_no = 0;
	    mydlink_no = _system.readPush(notify_idx);
	    if (mydlink_no == 0) {
	    	finish();
	    	return;
	    }
	    
	    if (_system.isMydlinkMode()) {
	    	Device dev = _globalVariable.findWorkingProfileByMydlinkNo(mydlink_no);
	    	if ((dev != null) && (dev.getOnline())) {
		    	Profile tempProfile = new Profile();
		    	tempProfile.setItem(dev);
		    	_globalVariable.setTempProfile(tempProfile);
		    	
		    	_system.setShowTips(true);
	            BabyCamUtil.switchToActivityForResult(this, UICameraViewActivity.class, null, 0);
	    	} else {
		    	BabyCamUtil.startNewMainActivity(this, UIMainActivity.class, null);
	    	}
	    } else {
	    	BabyCamUtil.startNewMainActivity(this, UIMainActivity.class, null);
	    }
	}
	
}
