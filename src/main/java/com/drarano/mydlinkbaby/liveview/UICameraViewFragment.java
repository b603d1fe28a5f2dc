/*
 * Shows a live camera feed for the device held in the application's temporary profile, sizes the
 * video and no-signal views to 16:9, and wires the buttons for pan/tilt presets, recording,
 * snapshot and the motion, sound and temperature alerts. Every click goes through one onClick that
 * picks the action by comparing the clicked view. Requests from outside, such as showing the event
 * bar or the no-signal image, and the recording clock ticks are posted as messages to one Handler
 * keyed by resource ids, so the Timer thread never touches views directly. enableAvailableButton
 * must run before any click or notifyDataSetChanged, because it is what sets _device. Saved state
 * keeps the record overlay, no-signal, recording start time and pan/tilt state, and
 * onRestoreInstanceState restarts the clock from the saved start.
 */
package com.drarano.mydlinkbaby.liveview;

import android.app.Fragment;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.mydlinkbaby.MainApplication;
import com.drarano.mydlinkbaby.R;
import com.drarano.mydlinkbaby.model.Device;
import com.drarano.mydlinkbaby.service.PhotoEmailTask;
import com.jalsalor.ui.UIImageSelectButton;
import com.jalsalor.ui.UIManager;
import com.jalsalor.ui.UITextSelectButton;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class UICameraViewFragment extends Fragment implements View.OnClickListener {

	/**
	 * Left null until enableAvailableButton loads it from the temporary profile; the click
	 * handlers and notifyDataSetChanged dereference it.
	 */
	private Device _device;

	private UICameraView _cameraView;
	private ImageView _ivNoSignal;
	private UIImageSelectButton _ibPtControl;
	private UIImageSelectButton _ibSnapshot;
	private UIImageSelectButton _ibRecord;
	private UIImageSelectButton _ibMotion;
	private UIImageSelectButton _ibSound;
	private UITextSelectButton _ibTemperature;
	private TextView _tvMotionAlert;
	private TextView _tvSoundAlert;
	private TextView _tvTemperatureAlert;

	private RelativeLayout _layoutPresetControl;
	private ImageButton _ibPresetUp;
	private ImageButton _ibPresetDown;
	private ImageButton _ibPresetLeft;
	private ImageButton _ibPresetRight;
	private ImageButton _ibPresetHome;

	private int _shutter_id;
	private SoundPool _soundPool;
	private LinearLayout _layoutRecordInfo;
	private ImageView _ivRecordPoint;
	private TextView _tvRecordTime;
	/**
	 * Lets RecordTask stop posting ticks once recording stops, even if the Timer fires one last
	 * time.
	 */
	private boolean _startFlag = false;
	/**
	 * Holds the wall-clock start of recording in milliseconds, not a duration; 0 is saved to mean
	 * not recording.
	 */
	private long _recordTime = 0;
	private Timer _recordTimer = null;
	private RecordTask _recordTask = null;
	private LinearLayout _layoutEventStatus;
	private MainApplication _globalVariable;

	public UICameraView getCamera() {
		return _cameraView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_globalVariable = (MainApplication) getActivity()
				.getApplicationContext();
		// One stream is enough because only the shutter sound is loaded.
		_soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 5);
		// Loading is asynchronous, so the id is kept for later play calls on snapshot.
		_shutter_id = _soundPool.load(getActivity(), R.raw.shutter, 1);
	}

	@Override
	public void onDestroy() {
		// Cancelling first stops RecordTask from posting ticks to views that are being destroyed.
		if (_recordTimer != null) {
			_recordTimer.cancel();
			_recordTimer = null;
		}
		_soundPool.release();
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View viewLayout = inflater.inflate(R.layout.liveview_camera_view,
				container, false);

		_cameraView = (UICameraView) viewLayout.findViewById(R.id.dv_snap);
		this.doResizeView(_cameraView);
		_ivNoSignal = (ImageView) viewLayout.findViewById(R.id.iv_no_signal);
		this.doResizeView(_ivNoSignal);

		_ibPtControl = (UIImageSelectButton) viewLayout
				.findViewById(R.id.ib_pt_control);
		_ibPtControl.setOnClickListener(this);
		_ibRecord = (UIImageSelectButton) viewLayout
				.findViewById(R.id.ib_record);
		_ibRecord.setOnClickListener(this);
		_ibSnapshot = (UIImageSelectButton) viewLayout
				.findViewById(R.id.ib_snapshot);
		_ibSnapshot.setOnClickListener(this);

		_layoutPresetControl = (RelativeLayout) viewLayout
				.findViewById(R.id.layout_preset_control);
		_ibPresetUp = (ImageButton) viewLayout.findViewById(R.id.btn_preset_up);
		_ibPresetUp.setOnClickListener(this);
		_ibPresetDown = (ImageButton) viewLayout
				.findViewById(R.id.btn_preset_down);
		_ibPresetDown.setOnClickListener(this);
		_ibPresetLeft = (ImageButton) viewLayout
				.findViewById(R.id.btn_preset_left);
		_ibPresetLeft.setOnClickListener(this);
		_ibPresetRight = (ImageButton) viewLayout
				.findViewById(R.id.btn_preset_right);
		_ibPresetRight.setOnClickListener(this);
		_ibPresetHome = (ImageButton) viewLayout
				.findViewById(R.id.btn_preset_home);
		_ibPresetHome.setOnClickListener(this);

		_layoutRecordInfo = (LinearLayout) viewLayout
				.findViewById(R.id.layout_record_info);
		_ivRecordPoint = (ImageView) viewLayout
				.findViewById(R.id.iv_record_point);
		_tvRecordTime = (TextView) viewLayout.findViewById(R.id.tv_record_time);

		_layoutEventStatus = (LinearLayout) viewLayout
				.findViewById(R.id.layout_event_status_bar);
		_ibMotion = (UIImageSelectButton) viewLayout.findViewById(R.id.ibMotion);
		_ibMotion.setOnClickListener(this);
		_ibSound = (UIImageSelectButton) viewLayout.findViewById(R.id.ibSound);
		_ibSound.setOnClickListener(this);
		_ibTemperature = (UITextSelectButton) viewLayout.findViewById(R.id.ibTemperature);
		_ibTemperature.setOnClickListener(this);
		_tvTemperatureAlert = (TextView) viewLayout.findViewById(R.id.tvTemperatureAlert);
		_tvSoundAlert = (TextView) viewLayout.findViewById(R.id.tvSoundAlert);
		_tvMotionAlert = (TextView) viewLayout.findViewById(R.id.tvMotionAlert);

		return viewLayout;
	}

	public void onSurfaceViewrChanged() {
		_cameraView.updateViewer();
	}

	// Fits the view into the screen with a 16:9 aspect ratio
	private void doResizeView(View view) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		int windowWidth = this.getResources().getDisplayMetrics().widthPixels;
		int windowHeight = this.getResources().getDisplayMetrics().heightPixels;

		int videoWidth;
		int videoHeight;

		// A screen wider than 16:9 is filled in height; any other is filled in width.
		if (windowWidth * 9 > windowHeight * 16) {
			// For 2400x1080, 21600 > 17280 gives 1080 / 9 * 16 = 1920 by 1080; the division runs
			// before the multiply, so a height not divisible by 9 loses up to 8 rows' worth, e.g.
			// 1000 gives 111 * 16 = 1776.
			videoWidth = windowHeight / 9 * 16;
			videoHeight = windowHeight;
		} else {
			videoWidth = windowWidth;
			// For 1080x1920, 9720 <= 30720 gives 1080 / 16 * 9 = 603, since 1080 / 16 truncates to
			// 67.
			videoHeight = windowWidth / 16 * 9;
		}

		params.width = videoWidth;
		params.height = videoHeight;
		view.setLayoutParams(params);
	}

	public void enableAvailableButton() {
		// The cast assumes the profile item is a Device; every later use of _device depends on
		// this call.
		_device = (Device)_globalVariable.getTempProfile().getItem();
		if (!_device.isSupportPT())
			UIManager.DisableView(_ibPtControl);
		if (!_device.isSupportThermometer()) {
			_ibTemperature.setVisibility(View.GONE);
		}
	}

	/**
	 * Posts to the handler instead of setting visibility, so it can be called from any thread.
	 */
	public void showEventState(boolean show) {
		Message msg = new Message();
		Bundle b = new Bundle();
		msg.what = R.id.layout_event_status_bar;
		b.putBoolean("show", show);
		msg.setData(b);
		_UIUpdateHandler.sendMessage(msg);
	}

	public void showPTControl(boolean show) {
		boolean status = _ibPtControl.isSelected();
		// Goes through performClick so the layouts and turntable are changed by the same code as a
		// user tap.
		if (status != show)
			_ibPtControl.performClick();
	}

	public boolean isShowNoSignal() {
		return _ivNoSignal.getVisibility() == View.VISIBLE;
	}

	public void showNoSignal(boolean show) {
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putBoolean("show", show);
		msg.what = R.id.iv_no_signal;
		msg.setData(b);
		_UIUpdateHandler.sendMessage(msg);
	}

	@Override
	public void onClick(View v) {
		if (v == _ibPresetUp) {
			// The direction codes are passed to the device unchanged; only the trailing comments
			// name them.
			_device.ptz_move(2);// direction UP
		} else if (v == _ibPresetDown) {
			_device.ptz_move(8);// direction DOWN
		} else if (v == _ibPresetLeft) {
			_device.ptz_move(4);// direction LEFT
		} else if (v == _ibPresetRight) {
			_device.ptz_move(6);// direction RIGHT
		} else if (v == _ibPresetHome) {
			_device.ptz_move(5);// direction HOME
		} else if (v == _ibPtControl) {
			// status is the state before this tap: selecting shows the preset pad and hides the
			// event bar, deselecting does the reverse.
			boolean status = _ibPtControl.isSelected();
			_layoutPresetControl.setVisibility(status ? View.INVISIBLE : View.VISIBLE);
			_layoutEventStatus.setVisibility(status ? View.VISIBLE : View.INVISIBLE);
			_ibPtControl.setSelected(!status);
			if(!status) {
				// The turntable is hidden only when the pan/tilt pad is being opened.
				showTurntable(false);
			}
		} else if (v == _ibRecord) {
			_layoutRecordInfo.setVisibility(_layoutRecordInfo.getVisibility() != View.VISIBLE ? View.VISIBLE
					: View.INVISIBLE);
			// The record overlay and the button selection are toggled separately, so they stay in
			// step only if they started in step.
			_ibRecord.setSelected(!_ibRecord.isSelected());

			if (_ibRecord.isSelected()){				
				_device.startRecording(getActivity());
				
				_recordTime = 0;
				_recordTimer = new Timer();
				_startFlag = true;
				_recordTime = System.currentTimeMillis();
				_recordTask = new RecordTask();
				// The first tick comes after 1 s and then every 500 ms, so the record dot blinks
				// with a 1 s period while the time text refreshes twice a second.
				_recordTimer.schedule(_recordTask, (long) 1000, (long) 500);
				
			} else {
				_device.stopRecording();
				
				_startFlag = false;
				// Stopping relies on a timer having been created by the start branch or by
				// onRestoreInstanceState.
				_recordTimer.cancel();
				_recordTimer = null;
			}
		} else if (v == _ibSnapshot) {
			new PhotoEmailTask(_device.getChannels(), false, getActivity()).execute();
			// Fades the picture in from transparent over 200 ms as a flash effect; setFillAfter
			// keeps it fully opaque afterwards.
			AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
			alpha.setDuration(200);
			alpha.setFillAfter(true);
			_cameraView.startAnimation(alpha);

			// Plays at full left and right volume, priority 0, no loop, normal rate.
			_soundPool.play(_shutter_id, 1, 1, 0, 0, 1);
		} else if (v == _ibMotion) {
			// Tapping an alert button clears its badge and resets the matching counter on the
			// device.
			_ibMotion.setSelected(false);
			_tvMotionAlert.setVisibility(View.INVISIBLE);
			_device.resetMotion();
		} else if (v == _ibSound) {
			_ibSound.setSelected(false);
			_tvSoundAlert.setVisibility(View.INVISIBLE);
			_device.resetSound();
		} else if (v == _ibTemperature) {
			_ibTemperature.setSelected(false);
			_tvTemperatureAlert.setVisibility(View.INVISIBLE);
			// The temperature alert covers both cold and hot counts, so both are reset.
			_device.resetCold();
			_device.resetHot();
		}
	}

	private void updateMotionCnt(int motionCnt) {
		if (motionCnt > 0) {
			// Any count above 8 shows "9+", so 9 also shows "9+", while 8 shows "8".
			_tvMotionAlert.setText(motionCnt > 8 ? "9+": "" + motionCnt);
			_tvMotionAlert.setVisibility(View.VISIBLE);
			_ibMotion.setSelected(true);
		} else {
			_tvMotionAlert.setVisibility(View.INVISIBLE);
			_ibMotion.setSelected(false);
		}
	}
	
	private void updateSoundCnt(int soundCnt) {
		if(soundCnt > 0) {
			_tvSoundAlert.setText(soundCnt > 8 ? "9+": "" + soundCnt);
			_tvSoundAlert.setVisibility(View.VISIBLE);
			_ibSound.setSelected(true);
		} else {
			_tvSoundAlert.setVisibility(View.INVISIBLE);
			_ibSound.setSelected(false);
		}
	}
	
	private void updateTemperatureCnt(int temperatureCnt) {
		if(temperatureCnt > 0) {
			_tvTemperatureAlert.setText(temperatureCnt > 8 ? "9+": "" + temperatureCnt);
			_tvTemperatureAlert.setVisibility(View.VISIBLE);
			_ibTemperature.setSelected(true);
		} else {
			_tvTemperatureAlert.setVisibility(View.INVISIBLE);
			_ibTemperature.setSelected(false);
		}
	}
	
	public void notifyDataSetChanged() {
		updateMotionCnt(_device.getMotion());
		updateSoundCnt(_device.getSound());
		// The temperature badge shows the sum of the cold and hot counts, e.g. 3 cold + 7 hot
		// shows "9+".
		updateTemperatureCnt(_device.getCold() + _device.getHot());
		String temp;
		// A true unit means Celsius; the value and its symbol are put on two lines of the button.
		if(_device.getTemperatureUnit()) {
			temp = _device.getTemperatureC() + "\n℃";
		} else {
			temp = _device.getTemperatureF() + "\n℉";
		}
		_ibTemperature.setText(temp);
		// Text mode is on only while the Celsius reading is non-zero.
		_ibTemperature.setTextMode(_device.getTemperatureC() != 0);
	}
	
	/**
	 * Created with no Looper argument, so it runs its messages on the thread that constructs the
	 * fragment.
	 */
	private Handler _UIUpdateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			switch (msg.what) {
			case R.id.layout_event_status_bar:
				boolean show = b.getBoolean("show");
				_layoutEventStatus.setVisibility(show ? View.VISIBLE
						: View.INVISIBLE);
				break;
			case R.id.ib_record:
				// For 3725 s elapsed, h = 1, m = 62 % 60 = 2, s = 5, giving "01:02:05"; hours are
				// not wrapped, so past 99 they widen.
				Long diffInSec = (System.currentTimeMillis() - _recordTime) / 1000;
				int h = (int) (diffInSec / 3600);
				int m = (int) (diffInSec / 60 % 60);
				int s = (int) (diffInSec % 60);
				String str = String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
				// Each tick flips the red dot, which makes it blink.
				if (_ivRecordPoint.getVisibility() == View.VISIBLE)
					_ivRecordPoint.setVisibility(View.INVISIBLE);
				else
					_ivRecordPoint.setVisibility(View.VISIBLE);
				_tvRecordTime.setText(str);
				break;
			case R.id.iv_no_signal:
				_ivNoSignal.setVisibility(b.getBoolean("show") ? View.VISIBLE
						: View.INVISIBLE);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Runs on the Timer's own thread and only posts an empty message, so all view updates happen
	 * in the handler.
	 */
	class RecordTask extends TimerTask {
		@Override
		public void run() {
			if (_startFlag) {
				_UIUpdateHandler.sendEmptyMessage(R.id.ib_record);
			}
		}
	}

	public void showTurntable(boolean show) {
		// The cast requires the host to be a UICameraViewActivity; any other host throws
		// ClassCastException.
		UICameraViewActivity activity = (UICameraViewActivity) getActivity();
		activity.showTurntable(show);	
	}

	/**
	 * Not a Fragment callback; the host must call it after onCreateView, since it touches the
	 * views.
	 */
	public void onRestoreInstanceState(Bundle instanceState) {
		_layoutRecordInfo.setVisibility(instanceState.getBoolean("_layoutRecordInfo") == true ? View.VISIBLE : View.INVISIBLE);
		showNoSignal(instanceState.getBoolean("isShowNoSignal"));
		// The saved value is the original start time, so the restored clock keeps counting from
		// when recording began rather than from zero.
		_recordTime = instanceState.getLong("_recordTime");
		if (_recordTime != 0) {
			_recordTimer = new Timer();
			_startFlag = true;
			_recordTask = new RecordTask();
			_recordTimer.schedule(_recordTask, (long) 1000, (long) 500);
			_ibRecord.setSelected(true);
		} else {
			_ibRecord.setSelected(false);			
		}

		// Only a selected pan/tilt state is restored; when false, the layouts keep their inflated
		// defaults.
		if (instanceState.getBoolean("_ibPtControl") == true){
			_layoutPresetControl.setVisibility(View.VISIBLE);
			_layoutEventStatus.setVisibility(View.INVISIBLE);
			_ibPtControl.setSelected(true);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("_layoutRecordInfo", _layoutRecordInfo.getVisibility() == View.VISIBLE);
		outState.putBoolean("isShowNoSignal", isShowNoSignal());
		// Saving 0 when not recording is what tells onRestoreInstanceState not to restart the
		// timer.
		if (_ibRecord.isSelected())
			outState.putLong("_recordTime", _recordTime);
		else
			outState.putLong("_recordTime", 0);
		outState.putBoolean("_ibPtControl", _ibPtControl.isSelected());
	}
}
