/*
 * Shows the live stream of the device held in the application's temporary profile, and keeps the
 * screen awake while the activity is visible. onResume activates that device's connector with this
 * activity as its status listener. onPause and onDestroy detach and deactivate it, depending on
 * whether the device plays audio in the background and whether the user is leaving through the
 * back or settings buttons. Connector callbacks and volume keys are routed to whichever menu
 * manager exists: the rotate menu found in the layout, or a normal menu created in its place. Work
 * that may run off the UI thread reaches the views through runOnUiThread or a handler. While the
 * waiting cursor is shown, screen orientation is locked.
 */
package com.drarano.mydlinkbaby.liveview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.drarano.mydlinkbaby.MainApplication;
import com.drarano.mydlinkbaby.R;
import com.drarano.mydlinkbaby.Utils.BabyCamUtil;
import com.drarano.mydlinkbaby.devicelist.UICameraListActivity;
import com.drarano.mydlinkbaby.model.Core;
import com.drarano.mydlinkbaby.model.Device;
import com.drarano.mydlinkbaby.model.DeviceConnector;
import com.drarano.mydlinkbaby.model.IConnectorStatusListener;
import com.drarano.mydlinkbaby.playback.UIPlaybackActivity;
import com.drarano.mydlinkbaby.setting.UIConfigurationActivity;
import com.jalsalor.ui.UIManager;

public class UICameraViewActivity extends Activity implements View.OnClickListener,
		IConnectorStatusListener, View.OnTouchListener {

	/**
	 * Static, so every instance of this activity shares one wake lock; null means no lock is
	 * currently held.
	 */
	private static PowerManager.WakeLock _wakeLock;
	/**
	 * Creates and acquires a lock only when none is held, so the repeated calls from onCreate and
	 * onResume still leave a single lock that one release can drop.
	 */
	public static void acquireWakeLock(Context context) {
		if (_wakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			_wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
					"WakeLock");
			_wakeLock.acquire();
		}
	}

	/**
	 * Clears the field after releasing, so the next acquireWakeLock builds a fresh lock and a
	 * second release call does nothing.
	 */
	public static void releaseWakeLock() {
		if (_wakeLock != null) {
			_wakeLock.release();
			_wakeLock = null;
		}
	}

	private UICameraViewFragment _cameraViewFragment = null;
	private boolean _isPlayLiveView = true;
	private LinearLayout _layoutControlBar;
	private RelativeLayout _layoutMenuBarTop;

	private RelativeLayout _layoutSubMenu;
	private RelativeLayout _layoutMainMenu;
	private RelativeLayout _waitingView;

	private RelativeLayout _layoutPortraitTip;
	private RelativeLayout _layoutAdjustFocus;
	private CheckBox _cbAdjustFocusOK;

	// assign different menu manager for phone and table.
	private UINormalMenuMgr _menuBarCtrlMgr;
	private UIRotateMenuMgr _rtMenuBarCtrlMgr;
	/**
	 * Set when audio output to the camera starts and cleared when it fails.
	 */
	protected boolean _isSpeakering = false;

	/**
	 * Set by the settings and back buttons; it makes onPause and onDestroy deactivate the device
	 * even when it plays audio in the background.
	 */
	private boolean _isLeaving = false;

	// relates to _ibPlayModeLiveview
	private LinearLayout _layoutPlayMode;
	private ImageButton _ibPlayModeLiveview;
	private ImageButton _ibPlayModePlayback;

	private ImageButton _ibSetting;

	private MainApplication _globalVariable;
	private Core _system;
	private Device _device;
	private AudioManager _audioManager;

	/**
	 * Volume the music stream is restored to by setStreamVolumeOn; it starts as the volume read in
	 * onCreate and is refreshed each time setStreamVolumeOff mutes the stream.
	 */
	private int _lastVolume;

	/**
	 * Position of the last touch-down on the camera view; onTouch compares the release point with
	 * it to tell a tap from a drag.
	 */
	private float _lastCamViewTouchPosX = 0;
	private float _lastCamViewTouchPosY = 0;

	/**
	 * Left empty so the back key does not finish the activity; leaving goes through onClickBack
	 * instead.
	 */
	@Override
	public void onBackPressed() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		acquireWakeLock(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.liveview_main_activity);
		_globalVariable = (MainApplication) getApplicationContext();
		_system = Core.getCoreInstance();

		_audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		_lastVolume = _audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);

		// UIRotateMenuMgr need to initialize after setContentView().
		_cameraViewFragment = (UICameraViewFragment) getFragmentManager()
				.findFragmentById(R.id.camera_view_frag);
		// Routes touches on the camera surface to onTouch, which uses taps to show or hide the top
		// menu bar.
		_cameraViewFragment.getCamera().setOnTouchListener(this);

		_layoutMenuBarTop = (RelativeLayout) findViewById(R.id.layout_menubar_top);
		_layoutControlBar = (LinearLayout) findViewById(R.id.layout_controlbar);
		_layoutSubMenu = (RelativeLayout) findViewById(R.id.layout_sub_menubar_bottom);
		_layoutMainMenu = (RelativeLayout) findViewById(R.id.layout_menubar_bottom);
		// Exactly one of the two menu managers is non-null after this branch, and every dispatch
		// below checks the rotate manager first. The numeric arguments are passed to initUI as
		// they stand.
		_rtMenuBarCtrlMgr = (UIRotateMenuMgr) findViewById(R.id.rtMenu);
		if (_rtMenuBarCtrlMgr != null) {
			if (_system.isTablet())
				_rtMenuBarCtrlMgr.initUI(178, 25, 308, 67);
			else {
				_rtMenuBarCtrlMgr.initUI(121, 30, 218, 0);
			}
		} else
			_menuBarCtrlMgr = new UINormalMenuMgr(this);

		_layoutPlayMode = (LinearLayout) findViewById(R.id.layout_play_mode);
		_ibPlayModeLiveview = (ImageButton) findViewById(R.id.ib_play_mode_liveview);
		_ibPlayModeLiveview.setSelected(true);
		_ibPlayModeLiveview.setOnClickListener(this);
		_ibPlayModePlayback = (ImageButton) findViewById(R.id.ib_play_mode_playback);
		_ibPlayModePlayback.setSelected(false);
		_ibPlayModePlayback.setOnClickListener(this);

		_ibSetting = (ImageButton) findViewById(R.id.ib_setting);
		_ibSetting.setOnClickListener(this);

		_waitingView = (RelativeLayout) findViewById(R.id.waiting_view);
		_layoutPortraitTip = (RelativeLayout) findViewById(R.id.layout_portrait_tip);
		// The portrait tip is sized to the largest 16:9 box that fits the screen before it can
		// first be shown.
		doResizeView(_layoutPortraitTip);

		_layoutAdjustFocus = (RelativeLayout) findViewById(R.id.layout_adjust_focus);
		_cbAdjustFocusOK = (CheckBox) findViewById(R.id.cb_adjust_focus);
		
		showTips();
	}

	/**
	 * Runs only while the core's show-tips flag is set, and clears it, so a later onCreate shows
	 * nothing. The adjust-focus prompt takes priority over the portrait tip when the device
	 * supports focus adjustment and has not yet passed that notice.
	 */
	private void showTips() {
		if (_system.isShowTips()) {
			_system.setShowTips(false);
			Device dev = (Device) _globalVariable.getTempProfile().getItem();
			if (dev.isSupportAdjustFocus() && !dev.isPassNotifyAdjustFocus())
				_layoutAdjustFocus.setVisibility(View.VISIBLE);
			else
				showPortraitTip();
		}
	}

	/**
	 * Hides the tip again 2000 ms later, through a handler bound to the calling thread.
	 */
	private void showPortraitTip() {
		if (null != _layoutPortraitTip) {
			_layoutPortraitTip.setVisibility(View.VISIBLE);
			android.os.Handler thrdHdlHideTip = new android.os.Handler();
			thrdHdlHideTip.postDelayed(new Runnable() {
				@Override
				public void run() {
					_layoutPortraitTip.setVisibility(View.INVISIBLE);
				}
			}, 2000L);
		}
	}

	@Override
	protected void onResume() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		acquireWakeLock(this);
		// Clicking the live-view button resets the play-mode selection, for example after
		// returning from playback.
		_ibPlayModeLiveview.performClick();
		_system.setContext(this);
		// Reads the device again each time the activity resumes, so a device deactivated in
		// onPause is reactivated here.
		startLiveview();
		super.onResume();
	}

	/**
	 * The connection stays open across a pause only when the device plays audio in the background
	 * and the user is not leaving. In every other case the listener is cleared before Deactivate,
	 * so no callbacks reach this paused activity.
	 */
	@Override
	protected void onPause() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		releaseWakeLock();
		_system.setContext(null);
		if (_device != null) {
			if (!_device.isPlayAudioInBackground() || _isLeaving) {
				_device.setConnectorListener(null);
				_device.Deactivate();
			}
		}
		super.onPause();
	}

	/**
	 * Handles only the leaving case; when onPause kept a background-audio connection and the user
	 * did not leave, the device is not deactivated here.
	 */
	@Override
	protected void onDestroy() {
		if (_device != null) {
			if (_isLeaving) {
				_device.setConnectorListener(null);
				_device.Deactivate();
			}
		}
		releaseWakeLock();
		super.onDestroy();
	}

	/**
	 * Does nothing when the profile holds no device or the device is offline, and _device may then
	 * be null.
	 */
	private void startLiveview() {
		_device = (Device) _globalVariable.getTempProfile().getItem();
		if (null != _device) {
			if (_device.getOnline()) {
				// The play-mode buttons are hidden for devices without an SD card, because
				// playback needs recorded footage.
				if (!_device.isSupportSdCard()) {
					_layoutPlayMode.setVisibility(View.INVISIBLE);
				}
				_cameraViewFragment.enableAvailableButton();
				_device.setConnectorListener(this);
				_device.Activate();
			}
		}
	}

	/**
	 * A tap is a release within 5 pixels of the touch-down point on both axes. For example, down
	 * at (100,100) and up at (103,98) counts as a tap, while up at (106,100) does not. Multi-touch
	 * gestures are ignored.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		boolean bShowHideMenuBar = false;
		if (v == _cameraViewFragment.getCamera() && ev.getPointerCount() <= 1) {
			final int action = ev.getAction();
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_UP:
				if (Math.abs(ev.getX() - _lastCamViewTouchPosX) < 5
						&& Math.abs(ev.getY() - _lastCamViewTouchPosY) < 5) {
					bShowHideMenuBar = true;
				}
				break;
			case MotionEvent.ACTION_DOWN:
				_lastCamViewTouchPosX = ev.getX();
				_lastCamViewTouchPosY = ev.getY();
				break;
			}
			if (bShowHideMenuBar) {
				// Without a rotate menu, a tap is consumed but the top bar is not toggled.
				if (_rtMenuBarCtrlMgr == null)
					return true;
				if (_layoutMenuBarTop.getVisibility() == View.VISIBLE) {
					_layoutMenuBarTop.setVisibility(View.INVISIBLE);
				} else {
					_layoutMenuBarTop.setVisibility(View.VISIBLE);
				}
			}
		}
		return bShowHideMenuBar;
	}

	@Override
	public void onClick(View v) {
		if (v == _ibPlayModeLiveview) {
			_isPlayLiveView = true;
			onClickPlayMode();
		} else if (v == _ibPlayModePlayback) {
			_isPlayLiveView = false;
			onClickPlayMode();
			_device.Deactivate();
			startActivity(new Intent(this, UIPlaybackActivity.class));
		} else if (v == _ibSetting) {
			_isLeaving = true;
			BabyCamUtil.startNewMainActivity(this,
					UIConfigurationActivity.class, null);
			finish();
			overridePendingTransition(R.anim.right_in_enter, R.anim.right_in_exit);
		}
	}

	/**
	 * Only the selected button gets a white color filter; the other has its filter cleared.
	 */
	private void onClickPlayMode() {
		_ibPlayModeLiveview.setSelected(_isPlayLiveView);
		_ibPlayModePlayback.setSelected(!_isPlayLiveView);
		if (_isPlayLiveView) {
			_ibPlayModeLiveview.setColorFilter(0xFFFFFFFF);
			_ibPlayModePlayback.setColorFilter(null);
		} else {
			_ibPlayModeLiveview.setColorFilter(null);
			_ibPlayModePlayback.setColorFilter(0xFFFFFFFF);
		}
	}

	@Override
	public void onLiveStartPlay() {
		_cameraViewFragment.showNoSignal(false);
	}

	@Override
	public void onLiveStartPlayFail(DeviceConnector.DeviceConnectorError reason) {
		_cameraViewFragment.showNoSignal(true);
	}

	@Override
	public void onPlaybackStartPlay(String dateTime, String totalTime) {
	}

	@Override
	public void onPlaybackPlay() {
	}

	@Override
	public void onPlaybackStepNext(final long curTime) {
	}

	@Override
	public void onPlaybackStepPrev(final long curTime) {
	}

	@Override
	public void onPlaybackGotoTime(final long curTime) {
	}

	@Override
	public void onPlaybackStartPlayFail(DeviceConnector.DeviceConnectorError reason) {
	}

	@Override
	public void onPlaybackPause() {
	}

	@Override
	public void onPlaybackStop() {
	}

	@Override
	public void onRecordOff() {
	}

	@Override
	public void onRecAlways() {
	}

	@Override
	public void onRecSchedule() {
	}

	@Override
	public void onRecMotion() {
	}

	@Override
	public void onTimeCode(final long videoTime) {
	}

	/**
	 * Waits 3000 ms on the calling thread before hiding the waiting cursor; hideWaitingCursor
	 * posts its work to the UI thread.
	 */
	@Override
	public void onAudioOutStart() {
		_isSpeakering = true;
		if (_rtMenuBarCtrlMgr != null)
			_rtMenuBarCtrlMgr.onAudioOutStart();
		else
			_menuBarCtrlMgr.onAudioOutStart();
	
		// Wait before hiding the waiting cursor.
		BabyCamUtil.TakeANap(3000);
		hideWaitingCursor();
	}

	@Override
	public void onAudioOutFail() {
		_isSpeakering = false;
		if (_rtMenuBarCtrlMgr != null)
			_rtMenuBarCtrlMgr.onAudioOutStop();
		else
			_menuBarCtrlMgr.onAudioOutStop();

		hideWaitingCursor();
	}

	/**
	 * Menu updates are posted to the UI thread, so this callback may arrive on any thread.
	 */
	@Override
	public void onPlayMusicStart() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_rtMenuBarCtrlMgr != null)
					_rtMenuBarCtrlMgr.onPlayMusicStart();
				else
					_menuBarCtrlMgr.onPlayMusicStart();
			}
		});
		hideWaitingCursor();
	}

	@Override
	public void onPlayMusicStop() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_rtMenuBarCtrlMgr != null)
					_rtMenuBarCtrlMgr.onPlayMusicStop();
				else
					_menuBarCtrlMgr.onPlayMusicStop();
			}
		});
		hideWaitingCursor();
	}
	
    /**
     * Lets the sensor and user settings choose the orientation again after lockOrientation.
     */
    public void unlockOrientation() {
        //noinspection ResourceType
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * From API 18 the platform can lock the current orientation directly. Older versions need the
     * fixed orientation constant computed by getOrientation.
     */
    @SuppressLint("NewApi")
	public void lockOrientation() {
    	if (Build.VERSION.SDK_INT < 18){
           //noinspection ResourceType
           setRequestedOrientation(getOrientation());	
    	}else{
    		//noinspection ResourceType
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    	}
    } 
    /**
     * Locks orientation before showing the overlay, so a rotation does not recreate the activity
     * while a blocking operation is in progress.
     */
    public void showWaitingCursor(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	lockOrientation();
            	_waitingView.setVisibility(View.VISIBLE);
            }
        });
    }   
    public void hideWaitingCursor(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	_waitingView.setVisibility(View.INVISIBLE);
        		unlockOrientation();
            }
        });
    }
	
    /**
     * Combines the display rotation with the configuration's landscape flag to find the fixed
     * orientation constant matching what is on screen. For example, a landscape configuration at
     * ROTATION_180 gives reverse landscape, or plain landscape when isLandscape270 swaps the pair.
     */
    @SuppressWarnings("deprecation")
    private int getOrientation() {
        int portraitId = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        int reversePortraitId = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        int landscapeId = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        int reverseLandscapeId = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        // Before API 9 the reverse orientations map to their plain forms, so every branch still
        // returns a valid constant.
        if (Build.VERSION.SDK_INT < 9) {
            // no reverse orientations before API 9
            reverseLandscapeId = landscapeId;
            reversePortraitId = portraitId;
        } else if (isLandscape270()) {
            landscapeId = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            reverseLandscapeId = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        
        boolean isLandscape = false;
        Display display = getWindowManager().getDefaultDisplay();
        // Only the landscape case sets the flag; portrait, square and undefined are all treated as
        // not landscape.
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                isLandscape = true;
        }
        int orientationId;
        switch (display.getRotation()) {
            case Surface.ROTATION_0:
                if (isLandscape)
                    orientationId = landscapeId;
                else
                    orientationId = portraitId;
                break;
            case Surface.ROTATION_90:
                if (isLandscape)
                    orientationId = landscapeId;
                else
                    orientationId = reversePortraitId;
                break;
            case Surface.ROTATION_180:
                if (isLandscape)
                    orientationId = reverseLandscapeId;
                else
                    orientationId = reversePortraitId;
                break;
            case Surface.ROTATION_270:
                if (isLandscape)
                    orientationId = reverseLandscapeId;
                else
                    orientationId = portraitId;
                break;
            default:
                // Rotation values other than the four Surface constants are not expected, so they
                // abort instead of returning a guess.
                throw new AssertionError();
        }

        return orientationId;
    }	  
    // Amazon fire phone/tablet is a special.
    @SuppressLint("DefaultLocale")
	private static boolean isLandscape270() {
        return Build.MANUFACTURER.equals("Amazon") &&
               ! Build.MODEL.equals("KFOT") &&
               ! Build.MODEL.equals("Kindle Fire");
    }
    
 	/**
 	 * Empty click handler for the waiting overlay.
 	 */
 	public void onWaitingClick(View v) {
	}

	/**
	 * Marks the activity as leaving so the connection is closed, then opens the camera list with a
	 * job code chosen by the core's mydlink mode.
	 */
	public void onClickBack(View v) {
		_isLeaving = true;
		Bundle bundle = new Bundle();
		if (_system.isMydlinkMode())
			bundle.putInt("ACTIVITY_RUNNING_JOB", UICameraListActivity.JOB_MYDLINK);
		else
			bundle.putInt("ACTIVITY_RUNNING_JOB", UICameraListActivity.JOB_LOCAL);
		BabyCamUtil.startNewMainActivity(this, UICameraListActivity.class, bundle);
		finish();
		overridePendingTransition(R.anim.right_out_enter, R.anim.right_out_exit);
	}

	/**
	 * When the checkbox is not checked, the device's pass-notify flag is set and written back to
	 * the local profile, so showTips skips the focus prompt next time. The portrait tip is shown
	 * in both cases.
	 */
	public void onClickAdjustFocusOK(View v) {
		if (!_cbAdjustFocusOK.isChecked()) {
			Device dev = (Device) _globalVariable.getTempProfile().getItem();
			dev.setPassNotifyAdjustFocus(true);
			_globalVariable.syncWorkingBackToLocalProfile(this, dev);
		}
		showPortraitTip();
		_layoutAdjustFocus.setVisibility(View.INVISIBLE);
	}

	/**
	 * Blocks the calling thread during the SD-card status query, which uses the device's IP, port,
	 * user "admin" and password. On failure it posts a warning dialog to the UI thread and returns
	 * false. Both branches hide the waiting cursor.
	 */
	public boolean checkSdCard() {
		boolean rtnVal = false;
		showWaitingCursor();
		if (BabyCamUtil.doCheckSDCardStatus(_device.getIp(), _device.getPort(),
				"admin", _device.getDevicePassword()) == false) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder msg = UIManager.fnBuildAlertDlg(
							UICameraViewActivity.this,
							getResources().getString(R.string.warning),
							getResources().getString(R.string.no_sd_card),
							android.R.drawable.ic_dialog_info);

					msg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					msg.show();
				}
			});
			hideWaitingCursor();
			rtnVal = false;
		} else {
			hideWaitingCursor();
			rtnVal = true;
		}
		return rtnVal;
	}

	/**
	 * Safe to call from any thread: the message is handled on the thread the handler was created
	 * on, which is the thread that constructed the activity.
	 */
	public void updateCameraView() {
		_UIUpdateHandler.sendEmptyMessage(R.id.camera_view_frag);
	}

	/**
	 * The message code is the fragment's view id, reused as an identifier; any other code is
	 * ignored.
	 */
	private Handler _UIUpdateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			msg.getData();
			switch (msg.what) {
			case R.id.camera_view_frag:
				_cameraViewFragment.notifyDataSetChanged();
				break;
			}
		}
	};

	/**
	 * The listener is cleared before Deactivate, so callbacks from closing the old stream do not
	 * reach this activity. After a 3000 ms pause the device reconnects with the new profile, the
	 * change is saved to the local profile, and the fragment is told the surface changed.
	 */
	protected void onResolutionChanged(int profileID) {
		_device.setConnectorListener(null);
		_device.Deactivate();

		_device.setProfileID(profileID);
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		_device.setConnectorListener(this);
		_device.Activate();
		_globalVariable.syncWorkingBackToLocalProfile(this, _device);
		_cameraViewFragment.onSurfaceViewrChanged();
	}

	public void showEventState(boolean show) {
		_cameraViewFragment.showEventState(show);
	}

	public void showPTControl(boolean show) {
		_cameraViewFragment.showPTControl(show);
	}

	public void showControlBar(boolean show) {
		if (show)
			_layoutControlBar.setVisibility(View.VISIBLE);
		else
			_layoutControlBar.setVisibility(View.INVISIBLE);
	}

	public void showTurntable(boolean show) {
		if (_rtMenuBarCtrlMgr != null) 
			_rtMenuBarCtrlMgr.showTurntable(show);
	}

	/**
	 * Fits the largest 16:9 box into the screen. Integer division truncates first: 2400x1080
	 * gives 1080/9*16 = 1920 by 1080, while 1080x1920 gives 1080 by 1080/16*9 = 67*9 = 603.
	 */
	private void doResizeView(View view) {
		if (view != null) {
			int width = 0;
			int height = 0;
			int nW = getResources().getDisplayMetrics().widthPixels;
			int nH = getResources().getDisplayMetrics().heightPixels;

			// Compares the two aspect ratios by cross-multiplying, so no fractional division is
			// needed before choosing which side fills the screen.
			if (nW * 9 > nH * 16) {
				width = nH / 9 * 16;
				height = nH;
			} else {
				width = nW;
				height = nW / 16 * 9;
			}

			ViewGroup.LayoutParams params = view.getLayoutParams();
			params.width = width;
			params.height = height;
			view.setLayoutParams(params);
		}
	}

	/**
	 * Restores the volume saved by setStreamVolumeOff, or the one read at creation if the stream
	 * was never muted here.
	 */
	public void setStreamVolumeOn() {
		_audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, _lastVolume, 0);
	}

	/**
	 * Saves the current volume before setting it to zero, so that setStreamVolumeOn can bring it
	 * back.
	 */
	public void setStreamVolumeOff() {
		_lastVolume = _audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		_audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
	}

	public boolean isStreamVolumeOn() {
		return (_audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0);
	}

	/**
	 * Only the volume keys are inspected, and only on release; every key is still passed to the
	 * superclass, so the system volume change still happens.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (action == KeyEvent.ACTION_UP) {
				// Reaching zero with volume down shows the mute state. Any volume above zero after
				// either volume key is released clears it in the shared block below.
				if (_audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) <= 0) {
					if (_rtMenuBarCtrlMgr != null)
						_rtMenuBarCtrlMgr.onMusicMute(true);
					else
						_menuBarCtrlMgr.onMusicMute(true);
				}
			}
			break;
		default:
			return super.dispatchKeyEvent(event);
		}
		if (action == KeyEvent.ACTION_UP) {
			if (_audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) {
				if (_rtMenuBarCtrlMgr != null)
					_rtMenuBarCtrlMgr.onMusicMute(false);
				else
					_menuBarCtrlMgr.onMusicMute(false);
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * The adjust-focus prompt's visibility is restored from the flag written in
	 * onSaveInstanceState; the menu manager and fragment restore their own state.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (_rtMenuBarCtrlMgr == null)
			_menuBarCtrlMgr.onRestoreInstanceState(savedInstanceState);
		else
			_rtMenuBarCtrlMgr.onRestoreInstanceState(savedInstanceState);
		
		if (savedInstanceState.getBoolean("_layoutAdjustFocus"))
			_layoutAdjustFocus.setVisibility(View.VISIBLE);
		
		_cameraViewFragment.onRestoreInstanceState(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (_rtMenuBarCtrlMgr == null)
			_menuBarCtrlMgr.onSaveInstanceState(outState);
		else
			_rtMenuBarCtrlMgr.onSaveInstanceState(outState);
		
		// Saved under the same key that onRestoreInstanceState reads, so a prompt that was open
		// stays open across recreation.
		boolean bAdjustFocus = _layoutAdjustFocus.getVisibility() == View.VISIBLE ? true : false;
		outState.putBoolean("_layoutAdjustFocus", bAdjustFocus);

		_cameraViewFragment.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

}
