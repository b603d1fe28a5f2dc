/*
 * Lets the user edit motion detection for the device held in the app's temporary profile, using a
 * 5 x 5 grid of tappable cells over a camera snapshot, a sensitivity bar and an event-recording
 * switch. Each cell's on/off state lives only in its alpha. setMotionMask loads the incoming mask
 * into the cells in onCreate, and getMotionMask rebuilds a mask string from them, as 300
 * characters for three models and 25 for the rest. A Timer refreshes the snapshot each second
 * through a Handler until stopUpdateSnapshot runs. The notification switch saves at once; mask,
 * sensitivity and recording are sent only when onClickBack sees a change and a non-empty mask.
 */
package com.drarano.mydlinkbaby.setting;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.drarano.mydlinkbaby.MainApplication;
import com.drarano.mydlinkbaby.R;
import com.drarano.mydlinkbaby.Utils.BabyCamUtil;
import com.drarano.mydlinkbaby.model.Core;
import com.drarano.mydlinkbaby.model.Device;
import com.drarano.mydlinkbaby.model.DeviceConnector;
import com.jalsalor.ui.UIManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class UIMotionDetectorSettingActivity extends Activity implements View.OnClickListener {
  public static final String ACTIVITY_PASS_PARAMETER_CURRENT_MOTION_MASK = "ACTIVITY_PASS_PARAMETER_CURRENT_MOTION_MASK";
  /**
   * onCreate divides this value by 20 for the seek bar and onClickBack multiplies the progress by
   * 20 again, so 70 shows as 3 and is sent back as 60.
   */
  public static final String ACTIVITY_PASS_PARAMETER_SENSITIVITY = "ACTIVITY_PASS_PARAMETER_SENSITIVITY";
  public static final String ACTIVITY_PASS_PARAMETER_EVENT_RECORDING = "ACTIVITY_PASS_PARAMETER_EVENT_RECORDING";

  private Core _system;
  private ImageView _ivRemoveAllMask;

  /**
   * The mask builders compare alpha exactly against these two constants, so a cell's alpha must
   * only ever be set to one of them.
   */
  private final static float ENABLE_MASK = 0.4f;
  private final static float DISABLE_MASK = 0.0f;
  private List<ImageView> _cells;

  private SeekBar _sbSensitivity;
  private Device _device;
  private Switch _switchNotification;
  private Switch _switchEventRecording;
  private PopupWindow _pwAlertMessage;
  private RelativeLayout _waitingView;
  private ImageView _ivSnapshot;
  private Timer _timer = new Timer();
  /**
   * Written by the timer thread and read on the UI thread by _handler.
   */
  private Bitmap _bmp = null;

  /**
   * One character per grid cell, indexed by cell tag; '1' marks a selected cell.
   */
  private static final String DEFAULT_ALPHA_MOTION_ALL_OFF = "0000000000000000000000000";
  // 10 x 30 grid of mask characters; 'F' marks an enabled area, '0' a disabled one
  private static final String DEFAULT_NIPCA_MOTION_ALL_OFF = "000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";

  /**
   * A cell covers 2 columns by 6 rows of the 10-wide, 30-high mask, and ONE_V_BLOCK_LINE_SIZE (60)
   * is the character count of one row of cells.
   */
  private final static int H_BLOCK_SIZE = 5;
  private final static int ONE_BLOCK_IN_V_MASK = 6;
  private final static int ONE_BLOCK_IN_H_MASK = 2;
  private final static int V_BLOCK_SIZE = 5;
  private final static int H_MASK_SIZE = H_BLOCK_SIZE * ONE_BLOCK_IN_H_MASK;
  private final static int V_MASK_SIZE = V_BLOCK_SIZE * ONE_BLOCK_IN_V_MASK;
  private final static int ONE_V_BLOCK_LINE_SIZE = H_MASK_SIZE * ONE_BLOCK_IN_V_MASK;

  /**
   * Listed in row-major order; each id's position becomes that cell's tag and its index in _cells
   * and in the 25-character mask.
   */
  int[] _cell_id = new int[] {
      R.id.cell0, R.id.cell1, R.id.cell2, R.id.cell3, R.id.cell4,
      R.id.cell5, R.id.cell6, R.id.cell7, R.id.cell8, R.id.cell9,
      R.id.cell10, R.id.cell11, R.id.cell12, R.id.cell13, R.id.cell14,
      R.id.cell15, R.id.cell16, R.id.cell17, R.id.cell18, R.id.cell19,
      R.id.cell20, R.id.cell21, R.id.cell22, R.id.cell23, R.id.cell24
  };

  private MainApplication _globalVariable;
  private String _currMask = "";
  private int _currSensitivity = 0;
  private boolean _eventRecording;
  /**
   * Set by any cell tap or seek bar move; the notification switch does not set it because it saves
   * on its own.
   */
  private boolean _isModified = false;

  /**
   * Built with the activity on its thread, so handleMessage runs there and may touch the
   * ImageView; the message content is ignored.
   */
  private Handler _handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      if (_bmp != null) _ivSnapshot.setImageBitmap(_bmp);
    }
  };

  /**
   * Runs on the Timer's thread, keeping the blocking screenshot fetch off the UI thread; the
   * result is handed over through _bmp and an empty message.
   */
  private TimerTask task = new TimerTask() {
    @Override
    public void run() {
      _bmp = BabyCamUtil.fetchCameraScreenshot(_device.getIp(), _device.getPort(), "admin", _device.getDevicePassword(), null);
      _handler.sendEmptyMessage(0);
    }
  };
  /**
   * Hardware back is ignored, so within this code the screen closes only through onClickBack.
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

    setContentView(R.layout.config_motion_detector_activity);

    // Each extra is read only when present; missing ones keep the field defaults of an empty mask,
    // sensitivity 0 and recording off.
    if (getIntent().getExtras() != null) {
      if (getIntent().getExtras().containsKey(ACTIVITY_PASS_PARAMETER_CURRENT_MOTION_MASK))
        _currMask = getIntent().getStringExtra(ACTIVITY_PASS_PARAMETER_CURRENT_MOTION_MASK);
      if (getIntent().getExtras().containsKey(ACTIVITY_PASS_PARAMETER_SENSITIVITY))
        _currSensitivity = getIntent().getIntExtra(ACTIVITY_PASS_PARAMETER_SENSITIVITY, 0) / 20;
      if (getIntent().getExtras().containsKey(ACTIVITY_PASS_PARAMETER_EVENT_RECORDING))
        _eventRecording = getIntent().getBooleanExtra(ACTIVITY_PASS_PARAMETER_EVENT_RECORDING, true);
    }

    _device = (Device) _globalVariable.getTempProfile().getItem();

    _waitingView = (RelativeLayout) findViewById(R.id.waiting_view);
    _ivSnapshot = (ImageView) findViewById(R.id.iv_snapshot);
    _ivSnapshot.setImageBitmap(_device.getChannels().snapshot());
    _ivRemoveAllMask = (ImageView) findViewById(R.id.iv_remove_all_mask);
    _ivRemoveAllMask.setOnClickListener(this);

    _cells = new ArrayList<ImageView>(0);
    // Tags run 0 to 24 in _cell_id order and serve as the index into _cells and into both mask
    // formats.
    int i=0;
    for (int c : _cell_id) {
      ImageView cell = (ImageView) findViewById(c);
      cell.setTag(i++);
      cell.setAlpha(DISABLE_MASK);
      cell.setOnClickListener(this);
      _cells.add(cell);
    }

    _sbSensitivity = (SeekBar) findViewById(R.id.sb_sensitivity);
    _sbSensitivity.setProgress(_currSensitivity);
    // The listener is attached after the initial setProgress, so loading the stored value does not
    // count as a change.
    _sbSensitivity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        _isModified = true;
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

      }
    });

    // The mask string must hold at least 300 characters for the three block-mask models and at
    // least 25 otherwise, or indexing it fails.
    setMotionMask(_currMask);

    _switchNotification = (Switch) findViewById(R.id.switch_notification);
    _switchNotification.setChecked(_device.isMotionEventNotify());
    _switchNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        _device.setMotionEventNotify(isChecked);
        // Notification is saved immediately to the device object, the local profile and the stored
        // core data, independent of onClickBack.
        _globalVariable.syncWorkingBackToLocalProfile(UIMotionDetectorSettingActivity.this, _device);
        _system.save(UIMotionDetectorSettingActivity.this);
      }
    });
    _switchEventRecording = (Switch) findViewById(R.id.switch_event_recording);
    _switchEventRecording.setChecked(_eventRecording);
    _bmp = _device.getChannels().snapshot();
    startUpdateSnapshot();
  }

  private void resetCell(float alpha) {
    for (ImageView cell : _cells)
      cell.setAlpha(alpha);
  }

  @Override
  public void onClick(View v) {
    // Every tap counts as a change, even one that restores the starting state.
    _isModified = true;

    if(v == _ivRemoveAllMask) {
      resetCell(DISABLE_MASK);
    } else {
      ImageView cell = _cells.get((Integer) v.getTag());
      if (cell.getAlpha() == DISABLE_MASK)
        cell.setAlpha(ENABLE_MASK);
      else
        cell.setAlpha(DISABLE_MASK);
    }
  }

  public void onClickBack(View v) {
    // Nothing changed, so the timer stops and the screen closes without contacting the device.
    if(!_isModified && (_eventRecording == _switchEventRecording.isChecked())) {
      stopUpdateSnapshot();
      finish();
      overridePendingTransition(R.anim.right_out_enter, R.anim.right_out_exit);
    } else {
      // An empty mask is refused: the warning pops up and the screen stays open with the snapshot
      // timer still running.
      if (isMotionMaskEmpty()) {
        showEmptyWarning();
      } else {
        // Polling stops before the device calls so the screenshot fetches do not run alongside
        // them.
        stopUpdateSnapshot();
        _eventRecording = _switchEventRecording.isChecked();
        new Thread(new Runnable() {
          @Override
          public void run() {
            UIManager.showWaitingCursor(UIMotionDetectorSettingActivity.this, _waitingView, null, null);
            String mask = UIMotionDetectorSettingActivity.this.getMotionMask();
            // Sensitivity goes back on the device scale, e.g. progress 3 is sent as 60.
            _device.changeMotionDetection(true, mask, _sbSensitivity.getProgress() * 20);
            _device.enableMotionRecording(_eventRecording);
            UIManager.hideWaitingCursor(UIMotionDetectorSettingActivity.this, _waitingView);
            finish();
            overridePendingTransition(R.anim.right_out_enter, R.anim.right_out_exit);
          }
        }).start();
      }
    }
  }

  public void onClickEmpty(View v) {
  }

  private String getNipcaMotionMask() {

    // A fresh all-off copy each call, so cells turned off simply stay '0'.
    byte[] mask = DEFAULT_NIPCA_MOTION_ALL_OFF.getBytes();

    for (ImageView cell : _cells) {
      if (cell.getAlpha() == ENABLE_MASK) {
        int id = (int) cell.getTag();
        // For cell 7, x = (7 % 5) * 2 = 4 and y = (7 / 5) * 60 = 60, so the loop fills indexes
        // 64-65, 74-75, 84-85, 94-95, 104-105 and 114-115.
        int x = (id % H_BLOCK_SIZE) * ONE_BLOCK_IN_H_MASK;
        int y = (id / H_BLOCK_SIZE) * ONE_V_BLOCK_LINE_SIZE;
        for (int h = 0; h < ONE_BLOCK_IN_V_MASK; h++) {
          for (int w = 0; w < ONE_BLOCK_IN_H_MASK; w++) {
            int idx = x + y + w;
            mask[idx] = 'F';
          }
          // Moves down one mask row of 10 characters.
          y += H_MASK_SIZE;
        }
      }
    }
    return new String(mask);
  }

  private String getAlphaMotionMask() {

    byte[] mask = DEFAULT_ALPHA_MOTION_ALL_OFF.getBytes();

    for (ImageView cell : _cells) {
      if (cell.getAlpha() == ENABLE_MASK) {
        int id = (int) cell.getTag();
        mask[id] = '1';
      }
    }
    return new String(mask);
  }

  /**
   * The 820, 825 and 855 use the 300-character block mask; all other models use the
   * 25-character mask. isMotionMaskEmpty and setMotionMask must use the same split.
   */
  private String getMotionMask() {
    if (_device.get_device_model_id() == DeviceConnector.ID_MODEL_855 || _device.get_device_model_id() == DeviceConnector.ID_MODEL_825 || _device.get_device_model_id() == DeviceConnector.ID_MODEL_820)
      return getNipcaMotionMask();
    {
      return getAlphaMotionMask();
    }
  }

  private boolean isMotionMaskEmpty() {
    // An empty selection is detected by rebuilding the mask and comparing it with the all-off
    // constant of the same format.
    if (_device.get_device_model_id() == DeviceConnector.ID_MODEL_855 || _device.get_device_model_id() == DeviceConnector.ID_MODEL_825 || _device.get_device_model_id() == DeviceConnector.ID_MODEL_820)
      return getNipcaMotionMask().equals(DEFAULT_NIPCA_MOTION_ALL_OFF);
    {
      return getAlphaMotionMask().equals(DEFAULT_ALPHA_MOTION_ALL_OFF);
    }
  }

  private void setNipcaMotionMask(String maskStr) {
    byte[] mask = maskStr.getBytes();
    for (ImageView cell : _cells) {
      int id = (int) cell.getTag();
      int x = (id % H_BLOCK_SIZE) * ONE_BLOCK_IN_H_MASK;
      int y = (id / H_BLOCK_SIZE) * ONE_V_BLOCK_LINE_SIZE;
      int idx = x + y;
      // Only the top-left character of each block is read, e.g. index 64 for cell 7, so a block
      // counts as on when that character is 'F'.
      if (mask[idx] == 'F')
        cell.setAlpha(ENABLE_MASK);
      else
        cell.setAlpha(DISABLE_MASK);
    }
  }

  private void setAlphaMotionMask(String maskStr) {
    byte[] mask = maskStr.getBytes();
    for (ImageView cell : _cells) {
      int id = (int) cell.getTag();
      // The mask is read at indexes 0 to 24, so it needs at least 25 characters.
      if (mask[id] == '1')
        cell.setAlpha(ENABLE_MASK);
      else
        cell.setAlpha(DISABLE_MASK);
    }
  }

  private void setMotionMask(String maskStr) {
    if (_device.get_device_model_id() == DeviceConnector.ID_MODEL_855 || _device.get_device_model_id() == DeviceConnector.ID_MODEL_825 || _device.get_device_model_id() == DeviceConnector.ID_MODEL_820)
      setNipcaMotionMask(maskStr);
    else
      setAlphaMotionMask(maskStr);
  }

  public void startUpdateSnapshot() {
      // The first fetch runs at once, then again about every 1000 ms after the previous run.
      _timer.schedule(task, 0, 1000);
  }

  /**
   * Later calls do nothing. A cancelled Timer cannot be scheduled again, and both fields are null
   * afterwards.
   */
  public void stopUpdateSnapshot() {
      if (_timer == null) return;
      _timer.cancel();
      task.cancel();
      task = null;
      _timer = null;
  }

  public void onWaitingClick(View v) {
  }

  private void  showEmptyWarning() {
    // Any earlier popup is dismissed first so only one warning shows at a time.
    if (_pwAlertMessage != null) {
      _pwAlertMessage.dismiss();
      _pwAlertMessage = null;
    }

    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.popup_window_ask_for_yes_no, null);

    TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
    tvTitle.setText(getResources().getString(R.string.warning));

    TextView tvMessage = (TextView) view.findViewById(R.id.tvMessage);
    tvMessage.setText(getResources().getString(R.string.motion_area_empty_warning));

    Button btnYes = (Button) view.findViewById(R.id.btn_yes);
    btnYes.setText(getResources().getString(R.string.ok));
    btnYes.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        _pwAlertMessage.dismiss();
      }
    });

    Button btnNo = (Button) view.findViewById(R.id.btn_no);
    // Only the OK button stays visible, turning the yes/no layout into a plain notice.
    btnNo.setVisibility(View.GONE);

    // Full-screen, focusable and blind to outside touches, so the popup blocks the screen until OK
    // is pressed.
    _pwAlertMessage = new PopupWindow(view, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
    _pwAlertMessage.setFocusable(true);
    _pwAlertMessage.setOutsideTouchable(false);
    _pwAlertMessage.showAtLocation(getWindow().getDecorView().getRootView(), Gravity.NO_GRAVITY, 0, 0);
  }
}
