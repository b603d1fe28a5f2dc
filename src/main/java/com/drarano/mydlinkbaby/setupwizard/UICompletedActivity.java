/*
 * Shows the setup-completed screen for three seconds, then opens the tutorial if the tutorial flag
 * in shared preferences is still true, or otherwise the camera list with the mydlink job. onCreate
 * reads that flag to show or hide the before-start message and starts a background thread that
 * waits, clears the flag and switches activity. When the window first gains focus, the mark image
 * is collapsed to zero width and then regrown in 3 px steps by _UIUpdateHandler.
 */
package com.drarano.mydlinkbaby.setupwizard;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarano.mydlinkbaby.R;
import com.drarano.mydlinkbaby.Utils.BabyCamUtil;
import com.drarano.mydlinkbaby.devicelist.UICameraListActivity;
import com.drarano.mydlinkbaby.model.Core;
import com.drarano.mydlinkbaby.tutorial.UITutorialActivity;

public class UICompletedActivity extends Activity{

	/**
	 * Static, so once cleared the grow animation does not run again for later instances in the
	 * same process.
	 */
	private static boolean _needAnimation = true;
	private ImageView _ivMark;
	private TextView _tvBeforeStartMsg;
	private Core _system;
	private boolean _isFirstTime = true;
	private SharedPreferences _settings;
	private float _markX;
	private int _markSize;
	
	@Override
    protected void onCreate(final Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				
		_system = Core.getCoreInstance();
		if (!_system.isTablet())
    	{
    		 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	}
		
		setContentView(R.layout.setupwizard_completed);
		_ivMark = (ImageView)findViewById(R.id.iv_tutorial_completed_mark);
		_tvBeforeStartMsg = (TextView)findViewById(R.id.tv_before_start_msg);
		_settings = getSharedPreferences("BABYCAM_SETTINGS_V2", 0);
		
		// The default of true makes a missing key count as a first run.
		_isFirstTime = _settings.getBoolean("BABYCAM_SETTINGS_SHOW_TUTORIAL", true);
		if(_isFirstTime)
	    {
			_tvBeforeStartMsg.setVisibility(View.VISIBLE);
	    }
		else
		{
			_tvBeforeStartMsg.setVisibility(View.INVISIBLE);
		}
		// The 3 s wait runs off the UI thread, and the switch and finish are called from this
		// thread.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				BabyCamUtil.TakeANap(3000);
				// The flag is cleared before navigating, so the next completion goes to the camera
				// list; commit writes synchronously.
				_settings.edit().putBoolean("BABYCAM_SETTINGS_SHOW_TUTORIAL", false).commit();
				if(_isFirstTime)
			    {
					BabyCamUtil.startNewMainActivity(UICompletedActivity.this, UITutorialActivity.class, null);
			    }
				else
				{
					Bundle bundle = new Bundle();
					bundle.putInt("ACTIVITY_RUNNING_JOB", UICameraListActivity.JOB_MYDLINK);
					BabyCamUtil.switchToActivity(UICompletedActivity.this, UICameraListActivity.class, bundle);
				}
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				finish();
			}
		}).start();

	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (_needAnimation) {
			_needAnimation = false;
			
			// Width and x are saved before collapsing because the handler restores x on every step
			// and stops growing at this width.
			_markSize = _ivMark.getWidth();
			_markX = _ivMark.getX();
			ViewGroup.LayoutParams params=_ivMark.getLayoutParams();
			params.width = 0;
			_ivMark.setLayoutParams(params);
			Handler handler=new Handler();
			// The first grow step starts 500 ms after the collapse.
			handler.postDelayed(new Runnable() {
			    public void run() {
			    	_UIUpdateHandler.sendEmptyMessage(0);
			    }
			    },500);
		}
	}
	
	// Grows the mark's width step by step until it reaches its original size
	private Handler _UIUpdateHandler = new Handler() {
		// Each message adds 3 px to the current width and re-sends itself until the requested
		// width reaches the saved width.
		public void handleMessage(Message msg) {
			int step = 3;
			ViewGroup.LayoutParams params=_ivMark.getLayoutParams();
			// The cap makes the last step land exactly on the saved width; for a 90 px mark the
			// requested widths run 3, 6, … 90.
			params.width = Math.min(_ivMark.getWidth()+step, _markSize);
			// Resetting x on each step keeps the left edge fixed while the width changes.
			_ivMark.setX(_markX);
			_ivMark.setLayoutParams(params);
			
			if(params.width < _markSize)
				_UIUpdateHandler.sendEmptyMessage(0);
			
		};
	};

	@Override
	public void onBackPressed() {
		// block this event
	}
}
