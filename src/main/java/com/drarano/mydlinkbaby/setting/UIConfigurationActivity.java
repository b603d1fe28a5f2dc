/*
 * Runs the camera settings screen. onResume reads the camera's configuration on a worker thread
 * and sends it as a Bundle to _UIUpdateHandler, which fills the switches and labels on the main
 * thread. Switch toggles, the camera name and password page, clock sync and SD card formatting run
 * their device calls on worker threads, while the event sound and lullaby duration pickers only
 * update _device. _enableSwitchCheck stays false until the first handler message, so the handler's
 * own setChecked calls and any toggles made before settings load are not sent to the camera.
 * _device, _settingInfo and _eventRecording are shared between the UI thread and these workers.
 */
package com.drarano.mydlinkbaby.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.drarano.mydlinkbaby.MainApplication;
import com.drarano.mydlinkbaby.R;
import com.drarano.mydlinkbaby.Utils.BabyCamUtil;
import com.drarano.mydlinkbaby.datatype.ThermometerInfo;
import com.drarano.mydlinkbaby.liveview.UICameraViewActivity;
import com.drarano.mydlinkbaby.model.Core;
import com.drarano.mydlinkbaby.model.Device;
import com.drarano.mydlinkbaby.model.DeviceConnector;
import com.jalsalor.debug.LogEx;
import com.jalsalor.ui.UIManager;
import com.jalsalor.ui.UIPickerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Registers itself as the click, switch and editor listener for the views found in onCreate, so
 * onClick and onCheckedChanged pick their branch by comparing the view against each stored field.
 */
public class UIConfigurationActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, TextView.OnEditorActionListener {

    /**
     * Message codes read in handleMessage. The settings messages built in getConfigByNewCGI and
     * getConfigBy_700_800_850_CGI leave Message.what at its default of 0, so they reach the
     * settings branch only because this constant is 0.
     */
    private final int UI_UPDATE_SETTING_FIELDS = 0;
    private final int UI_UPDATE_CAMERA_INFO_FIELDS = 1;
    /**
     * Sent by fnSyncTimeDate after the camera accepts the new time; it refreshes only the time
     * label.
     */
    private final int UI_UPDATE_TIME_AND_DATE = 2;

    //UI Elements
    private RelativeLayout _waitingView, _motion, _sound, _temperature, _cameraInfo, _layoutCameraInfo, _layoutDuration, _layoutMydlinkNo, _eventSound, _layoutEventSound, _lullaby, _pushNotification, _sdcard;
    private Button _btnSyncTime, _btnEventSoundDone, _btnEventSoundCancel, _btnDurationDone, _btnDurationCancel;
    private ImageButton _btnSettingBack, _btnCameraInfoBack, _btnCameraNameEdit, _btnCameraNameCancel, _btnCameraPasswordEdit, _btnCameraPasswordCancel;
    private Switch _switchMotion, _switchSound, _switchTemperature, _switchBackgroundAudio, _switchPowerSound, _switchLedLight, _switchPushNotification;
    private TextView _tvMydlinkNo, _tvTime, _tvFirmwareVersion, _tvIp, _tvAgentVersion, _eventSoundText, _durationText;
    private EditText _etCameraName, _etCameraPassword;
    /**
     * _pvHour and _pvMinute pick the lullaby duration; _pvEventSound picks one of five event
     * sounds, where entry 0 means off.
     */
    private UIPickerView _pvHour, _pvMinute, _pvEventSound;

    //Device information
    private Core _system = null;
    /**
     * Working device taken from the temporary profile in onCreate; every camera call on this
     * screen goes through it, and it is what syncWorkingBackToLocalProfile is given.
     */
    private Device _device;

    //Global Variable
    private MainApplication _globalVariable;

    //SoundPool
    private SoundPool _soundPool = null;
    /**
     * SoundPool IDs for picker entries 1 to 4, stored at index entry minus one; entry 0 has no
     * sound.
     */
    private int[] _eventSoundIdx = new int[4];

    //Picker items
    private List<HashMap<String, String>>_eventSoundItems;
    /**
     * Hour entries 0 to 23 and minute entries 0 to 59, each keyed by its own number.
     */
    private List<HashMap<String, String>>_lullabyHourItem;
    private List<HashMap<String, String>>_lullabyMinuteItem;

    //Setting Info
    private ConfigurationSettingInfo _settingInfo = new ConfigurationSettingInfo();

    //Camera
    private boolean _isCameraNameChanged = false;
    /**
     * Both flags are raised whenever the camera info page opens, and fnApplyChanges reads them to
     * decide whether the nickname and the password are sent.
     */
    private boolean _isCameraPasswordChanged = false;

    //Popup window
    private PopupWindow _pwAskForYesNo;
    /**
     * As used here, index 0 is motion, 1 is sound, and 2 and 3 are temperature. The onResume
     * worker replaces the whole array with checkRecordingState's result.
     */
    private boolean[] _eventRecording = {true, true, true, true};  //Event recording state

    //Switch flag
    private boolean _enableSwitchCheck = false;

    /**
     * Empty body, so a click routed here has no effect.
     */
    public void onWaitingClick(View v) {
        //Dummy
    }

    /**
     * With back doing nothing, the screen is left only through _btnSettingBack, which syncs the
     * profile and opens the live view first.
     */
    @Override
    public void onBackPressed() {
        //Do not support back key
    }

    //Disable the switch events while the UI fields are being updated
    private Handler _UIUpdateHandler = new Handler() {
        // Runs on the main thread, because the handler is created along with the activity there.
        // Each message carries a Bundle filled by a worker thread, and its what code selects which
        // group of views is refreshed.
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            _enableSwitchCheck = false;  //setChecked() below triggers the switch events, the flag skips them.
            if (msg.what == UI_UPDATE_SETTING_FIELDS) {
                _switchTemperature.setChecked(data.getBoolean("temperature", false));
                _switchSound.setChecked(data.getBoolean("sound", false));
                _switchMotion.setChecked(data.getBoolean("motion", false));
                String eventSound = "OFF";
                // The label comes from the picker's current selection, which onCreate scrolled to
                // the device's event sound; a selection of 2 shows #2, and 0 shows OFF.
                if (Integer.valueOf(_pvEventSound.getSelected()) > 0) {
                    eventSound = "#" + _pvEventSound.getSelected();
                }
                _eventSoundText.setText(eventSound);
                _switchPushNotification.setChecked(data.getBoolean("push_notification", false));
                // The Bundle holds seconds, so this converts to minutes and then splits them into
                // hours and minutes: 5400 gives 90, shown as 1h : 30m.
                int duration = data.getInt("lullaby_duration", 0) / 60;
                _durationText.setText(duration / 60 + "h : " + duration % 60 + "m");
                _switchBackgroundAudio.setChecked(data.getBoolean("background_audio", false));
                _switchPowerSound.setChecked(data.getBoolean("power_sound", false));
                _switchLedLight.setChecked(data.getBoolean("led_light", false));
            } else if (msg.what == UI_UPDATE_CAMERA_INFO_FIELDS) {
                _etCameraName.setText(data.getString("camera_name"));
                _etCameraPassword.setText(data.getString("camera_password"));
                // Concatenation turns the number into text; setText given a bare int would treat
                // it as a resource ID.
                _tvMydlinkNo.setText("" + data.getInt("mydlink_no"));
                _tvTime.setText(data.getString("system_time"));
                _tvFirmwareVersion.setText(data.getString("firmware_version"));
                _tvIp.setText(data.getString("ip"));
                _tvAgentVersion.setText(data.getString("agent_version"));
            } else if (msg.what == UI_UPDATE_TIME_AND_DATE) {
                _tvTime.setText(data.getString("time_and_date"));
            }
            // The flag is raised only here, so toggles made before the first message arrives are
            // ignored rather than sent to the camera.
            _enableSwitchCheck = true;
        }
    };


    /**
     * Finds every view, wires the listeners, fills the three pickers from _device and loads the
     * four event sounds. The fullscreen and no-title requests come before setContentView, which
     * requestWindowFeature requires. Reading settings from the camera is left to onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The application context is cast to MainApplication, which holds the temporary profile
        // and the profile sync used throughout.
        _globalVariable = (MainApplication) getApplicationContext();
        _system = Core.getCoreInstance();

        // Phones are locked to portrait, while tablets keep whatever orientation the system gives.
        if (!_system.isTablet())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.config_main_activity);

        // The cast expects the temporary profile's item to be a Device; every later step uses this
        // reference.
        _device = (Device)_globalVariable.getTempProfile().getItem();

        //Waiting
        _waitingView = (RelativeLayout) findViewById(R.id.waiting_view);

        //Back
        _btnSettingBack = (ImageButton) findViewById(R.id.ib_setting_back);
        _btnSettingBack.setOnClickListener(this);
        _btnCameraInfoBack = (ImageButton) findViewById(R.id.ib_camera_info_back);
        _btnCameraInfoBack.setOnClickListener(this);

        //Camera Info
        _cameraInfo = (RelativeLayout) findViewById(R.id.item_camera_info);
        _cameraInfo.setOnClickListener(this);

        //Temperature Detection
        _temperature = (RelativeLayout) findViewById(R.id.item_temperature);
        _temperature.setOnClickListener(this);
        _switchTemperature = (Switch) findViewById(R.id.switch_temperature);
        _switchTemperature.setOnCheckedChangeListener(this);

        //Sound Detection
        _sound = (RelativeLayout) findViewById(R.id.item_sound);
        _sound.setOnClickListener(this);
        _switchSound = (Switch) findViewById(R.id.switch_sound);
        _switchSound.setOnCheckedChangeListener(this);

        //Motion Detection
        _motion = (RelativeLayout) findViewById(R.id.item_motion);
        _motion.setOnClickListener(this);
        _switchMotion = (Switch) findViewById(R.id.switch_motion);
        _switchMotion.setOnCheckedChangeListener(this);

        //Event Sound
        _eventSound = (RelativeLayout) findViewById(R.id.item_event_sound);
        _eventSound.setOnClickListener(this);
        _layoutEventSound = (RelativeLayout) findViewById(R.id.layout_event_sound);
        _btnEventSoundDone = (Button) findViewById(R.id.btn_event_sound_done);
        _btnEventSoundDone.setOnClickListener(this);
        _btnEventSoundCancel = (Button) findViewById(R.id.btn_event_sound_cancel);
        _btnEventSoundCancel.setOnClickListener(this);
        _eventSoundText = (TextView) findViewById(R.id.item_event_sound_value);
        _pvEventSound = (UIPickerView) findViewById(R.id.pv_event_sound);
        _eventSoundItems = new ArrayList<HashMap<String, String>>();
        // Five entries with keys 0 to 4; key 0 is labelled OFF and the rest #1 to #4. Locale.US
        // keeps the digits ASCII.
        for (int i = 0; i < 5; i++) {
            HashMap<String,String> item = new HashMap<String,String>();
            String key = ""+i;
            String value = (i == 0) ? "OFF" : String.format(Locale.US, "#%d", i);
            item.put("key", key);
            item.put("value", value);
            _eventSoundItems.add(item);
        }
        _pvEventSound.setData(_eventSoundItems);
        // Each key equals its list position, so the device's event sound number is also the
        // position to scroll to.
        _pvEventSound.scrollTo(_device.getEventSound());
        _pvEventSound.setListener(new UIPickerView.IPickerViewListener() {
            @Override
            public void onItemSelected(String key) {
                // Previews each entry as the picker lands on it; playEventSound ignores entry 0.
                playEventSound(Integer.valueOf(key));
            }
        });

        //Push Notification
        _pushNotification = (RelativeLayout) findViewById(R.id.item_push_notification);
        _pushNotification.setOnClickListener(this);
        _switchPushNotification = (Switch) findViewById(R.id.switch_push_notification);
        _switchPushNotification.setOnCheckedChangeListener(this);

        //Play Audio In background
        _switchBackgroundAudio = (Switch) findViewById(R.id.switch_background_audio);
        _switchBackgroundAudio.setOnCheckedChangeListener(this);

        //Power Sound
        _switchPowerSound = (Switch) findViewById(R.id.switch_power_sound);
        _switchPowerSound.setOnCheckedChangeListener(this);

        //LED Light
        _switchLedLight = (Switch) findViewById(R.id.switch_led_light);
        _switchLedLight.setOnCheckedChangeListener(this);

        //Lullaby Duration
        _lullaby = (RelativeLayout) findViewById(R.id.item_lullaby);
        _lullaby.setOnClickListener(this);
        _layoutDuration = (RelativeLayout) findViewById(R.id.layout_duration);
        _btnDurationDone = (Button) findViewById(R.id.btn_lullaby_duration_done);
        _btnDurationDone.setOnClickListener(this);
        _btnDurationCancel = (Button) findViewById(R.id.btn_lullaby_duration_cancel);
        _btnDurationCancel.setOnClickListener(this);
        _durationText = (TextView) findViewById(R.id.item_lullaby_duration_value);
        _pvHour = (UIPickerView) findViewById(R.id.pv_lullaby_hour);
        _lullabyHourItem = new ArrayList<HashMap<String, String>>();
        // Keys run 0 to 23 and labels are zero-padded, such as 07.
        for (int i = 0; i < 24; i++) {
            HashMap<String,String> item = new HashMap<String,String>();
            String key = "" + i;
            String value = String.format(Locale.US, "%02d", i);
            item.put("key", key);
            item.put("value", value);
            _lullabyHourItem.add(item);
        }
        _pvHour.setData(_lullabyHourItem);
        // The duration is in seconds: 5400 gives hour 1 here, and (5400 % 3600) / 60 = 30 for the
        // minute picker below.
        _pvHour.scrollTo(_device.getLullabyDuration()/3600);
        _pvMinute = (UIPickerView) findViewById(R.id.pv_lullaby_minute);
        _lullabyMinuteItem = new ArrayList<HashMap<String, String>>();
        for (int i = 0; i < 60; i++) {
            HashMap<String,String> item = new HashMap<String,String>();
            String key = "" + i;
            String value = String.format(Locale.US, "%02d", i);
            item.put("key", key);
            item.put("value", value);
            _lullabyMinuteItem.add(item);
        }
        _pvMinute.setData(_lullabyMinuteItem);
        _pvMinute.scrollTo((_device.getLullabyDuration()%3600)/60);

        //SD card manage
        _sdcard = (RelativeLayout) findViewById(R.id.layout_sdcard);

        //Camera Info page
        _layoutCameraInfo = (RelativeLayout) findViewById(R.id.layout_camera_info);
        _layoutMydlinkNo = (RelativeLayout) findViewById(R.id.item_mydlink_no);
        _etCameraName = (EditText) findViewById(R.id.et_camera_name);
        _etCameraName.setOnEditorActionListener(this);
        _etCameraPassword = (EditText) findViewById(R.id.et_camera_password);
        _etCameraPassword.setOnEditorActionListener(this);
        _btnCameraNameEdit = (ImageButton) findViewById(R.id.ib_camera_name_edit);
        _btnCameraNameEdit.setOnClickListener(this);
        _btnCameraNameCancel = (ImageButton) findViewById(R.id.ib_camera_name_cancel);
        _btnCameraNameCancel.setOnClickListener(this);
        _btnCameraPasswordEdit = (ImageButton) findViewById(R.id.ib_camera_password_edit);
        _btnCameraPasswordEdit.setOnClickListener(this);
        _btnCameraPasswordCancel = (ImageButton) findViewById(R.id.ib_camera_password_cancel);
        _btnCameraPasswordCancel.setOnClickListener(this);
        _tvMydlinkNo = (TextView) findViewById(R.id.tv_mydlink_no);
        _tvTime = (TextView) findViewById(R.id.tv_time);
        _tvFirmwareVersion = (TextView) findViewById(R.id.tv_firmware);
        _tvIp = (TextView) findViewById(R.id.tv_ip_address);
        _tvAgentVersion = (TextView) findViewById(R.id.tv_agent_version);
        _btnSyncTime = (Button) findViewById(R.id.btnSyncTime);
        _btnSyncTime.setOnClickListener(this);

        //Create sound pool
        if (_soundPool == null) {
            // Allows at most four streams at once on the music stream. Each load call returns an
            // ID that playEventSound indexes by entry minus one.
            _soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 5);
            _eventSoundIdx[0] = _soundPool.load(this, R.raw.effect_sound1, 1);
            _eventSoundIdx[1] = _soundPool.load(this, R.raw.effect_sound2, 1);
            _eventSoundIdx[2] = _soundPool.load(this, R.raw.effect_sound3, 1);
            _eventSoundIdx[3] = _soundPool.load(this, R.raw.effect_sound4, 1);
        }

        //Disable items that are not available
        doCheckAvailableView();
    }

    /**
     * Greys out rows that do not apply: push notification and the mydlink number outside mydlink
     * mode, temperature without a thermometer, and the SD card row without SD card support.
     */
    private void doCheckAvailableView() {
        //Disable mydlink-related items when not in mydlink mode
        if (!_system.isMydlinkMode()) {
            UIManager.DisableView(_pushNotification);
            UIManager.DisableView(_layoutMydlinkNo);
        }
        //Disable Camera-based items
        if (!_device.isSupportThermometer())
            UIManager.DisableView(_temperature);
        if (!_device.isSupportSdCard())
            UIManager.DisableView(_sdcard);
    }

    /**
     * Row clicks for temperature, sound and motion open their detail screens only while the
     * matching switch is on. The event sound and duration sheets slide up and are committed only
     * by their Done buttons.
     */
    @Override
    public void onClick(View v) {
        if (v == _btnSettingBack) {
            //Save local profile
            _globalVariable.syncWorkingBackToLocalProfile(this, _device);
            // The profile is synced before leaving so changes held on _device are kept. The
            // transition call comes after finish so it applies to this exit.
            BabyCamUtil.startNewMainActivity(UIConfigurationActivity.this, UICameraViewActivity.class, null);
            finish();
            overridePendingTransition(R.anim.right_out_enter, R.anim.right_out_exit);
        } else if (v == _btnCameraInfoBack) {
            fnApplyChanges();
        } else if (v == _cameraInfo) {
            //Camera nickname and password flag
            _isCameraNameChanged = true;
            _isCameraPasswordChanged = true;
            // Slides the page in from one screen width to the right to its current X, and pins Y
            // at 0 when the slide ends.
            fnSlideView(_layoutCameraInfo, getResources().getDisplayMetrics().widthPixels, _layoutCameraInfo.getX(), 0f, 0f);
            _layoutCameraInfo.setVisibility(View.VISIBLE);
            //Update field values here
            doUpdateCameraInfoPage();
        } else if (v == _temperature) {
            // Nothing opens while the switch is off.
            if (_switchTemperature.isChecked()) {
                Bundle bundle = new Bundle();
                bundle.putInt("ACTIVITY_PASS_PARAMETER_MAX_VALUE", _settingInfo.t_high_threshold);
                bundle.putInt("ACTIVITY_PASS_PARAMETER_MIN_VALUE", _settingInfo.t_low_threshold);
                // Temperature recording counts as on if either of its two entries, 2 or 3, is
                // true.
                bundle.putBoolean("ACTIVITY_PASS_PARAMETER_EVENT_RECORDING", _eventRecording[2]|_eventRecording[3]);
                BabyCamUtil.switchToActivity(UIConfigurationActivity.this, UIConfigTemperatureActivity.class, bundle);
                overridePendingTransition(R.anim.right_in_enter, R.anim.right_in_exit);
            }
       } else if (v == _sound) {
            if (_switchSound.isChecked()) {
                Bundle bundle = new Bundle();
                bundle.putInt("ACTIVITY_PASS_PARAMETER_SENSITIVITY", _settingInfo.a_sensitivity);
                bundle.putBoolean("ACTIVITY_PASS_PARAMETER_EVENT_RECORDING", _eventRecording[1]);
                BabyCamUtil.switchToActivity(UIConfigurationActivity.this, UISoundDetectorSettingActivity.class, bundle);
                overridePendingTransition(R.anim.right_in_enter, R.anim.right_in_exit);
            }
       } else if (v == _motion) {
            if (_switchMotion.isChecked()) {
                Bundle bundle = new Bundle();
                bundle.putString("ACTIVITY_PASS_PARAMETER_CURRENT_MOTION_MASK", _settingInfo.m_mbmask);
                bundle.putInt("ACTIVITY_PASS_PARAMETER_SENSITIVITY", _settingInfo.m_sensitivity);
                bundle.putBoolean("ACTIVITY_PASS_PARAMETER_EVENT_RECORDING", _eventRecording[0]);
                BabyCamUtil.switchToActivity(UIConfigurationActivity.this, UIMotionDetectorSettingActivity.class, bundle);
                overridePendingTransition(R.anim.right_in_enter, R.anim.right_in_exit);
            }
        } else if (v == _eventSound) {
            // Starts one screen height below and ends at the sheet's current Y, so the sheet rises
            // into place.
            fnSlideView(_layoutEventSound, 0f, 0f, getResources().getDisplayMetrics().heightPixels, _layoutEventSound.getY());
            _layoutEventSound.setVisibility(View.VISIBLE);
        } else if (v == _btnEventSoundDone) {
            String eventSound = "OFF";
            if (Integer.valueOf(_pvEventSound.getSelected()) > 0) {
                eventSound = "#" + _pvEventSound.getSelected();
            }
            _eventSoundText.setText(eventSound);
            // Only _device changes here, and nothing is sent to the camera; the value reaches the
            // local profile at the next sync, such as the back button's.
            _device.setEventSound(Integer.valueOf(_pvEventSound.getSelected()));
            _layoutEventSound.setVisibility(View.INVISIBLE);
        } else if (v == _btnEventSoundCancel) {
            _layoutEventSound.setVisibility(View.INVISIBLE);
        } else if (v == _lullaby) {
            fnSlideView(_layoutDuration, 0f, 0f, getResources().getDisplayMetrics().heightPixels, _layoutDuration.getY());
            _layoutDuration.setVisibility(View.VISIBLE);
        } else if (v == _btnDurationDone) {
            // Selections are parsed with Integer.valueOf, so each must be a decimal string.
            int hour = Integer.valueOf(_pvHour.getSelected());
            int minute = Integer.valueOf(_pvMinute.getSelected());
            // Stored as seconds: 1 h 30 m gives (1*60+30)*60 = 5400.
            _device.setLullabyDuration((hour*60+minute)*60);
            _durationText.setText(hour + "h : " + minute + "m");
            _layoutDuration.setVisibility(View.INVISIBLE);
        } else if (v == _btnDurationCancel) {
            _layoutDuration.setVisibility(View.INVISIBLE);
        } else if (v == _btnCameraNameEdit) {
            // Closes any field still being edited first. Passing this button keeps the name
            // field's text, but an open password field is reset to the stored password.
            onClickEmpty(v);
            _btnCameraNameEdit.setVisibility(View.GONE);
            _etCameraName.setEnabled(true);
            if (_system.isTablet())
                _etCameraName.setBackgroundResource(R.drawable.config_textview_border_pad);
            else
                _etCameraName.setBackgroundResource(R.drawable.config_textview_border);
            _etCameraName.requestFocus();
            _etCameraName.setGravity(Gravity.LEFT);
            _btnCameraNameCancel.setVisibility(View.VISIBLE);
        } else if (v == _btnCameraNameCancel) {
            // Clears only the text, and the field stays in edit mode.
            _etCameraName.setText("");
        } else if (v == _btnCameraPasswordEdit) {
            // Mirrors the name edit: a name field still open is closed and reset to the stored
            // nickname.
            onClickEmpty(v);
            _btnCameraPasswordEdit.setVisibility(View.GONE);
            _etCameraPassword.setEnabled(true);
            if (_system.isTablet())
                _etCameraPassword.setBackgroundResource(R.drawable.config_textview_border_pad);
            else
                _etCameraPassword.setBackgroundResource(R.drawable.config_textview_border);
            _etCameraPassword.requestFocus();
            _etCameraPassword.setGravity(Gravity.LEFT);
            _btnCameraPasswordCancel.setVisibility(View.VISIBLE);
        } else if (v == _btnCameraPasswordCancel) {
            _etCameraPassword.setText("");
        } else if (v == _btnSyncTime) {
            fnSyncTimeDate();
        }
    }

    /**
     * The keyboard's Done ends editing through onClickEmpty(null), which keeps the typed text.
     * Returning true consumes that action, and any other action is left to the default handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            onClickEmpty(null);
            return true;
        }
        return false;
    }

    /**
     * TranslateAnimation treats the four values as offsets from the view's laid-out place. When
     * the 200 ms slide ends, the animation is cleared and the view is set to toX and toY as
     * absolute coordinates, so its final place does not depend on the animation staying applied.
     */
    private void fnSlideView(final View view, float fromX, final float toX, float fromY, final float toY) {
        TranslateAnimation tanim = new TranslateAnimation(fromX, toX, fromY, toY);
        tanim.setDuration(200);
        tanim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.clearAnimation();
                view.setX(toX);
                view.setY(toY);
            }
        });
        view.startAnimation(tanim);
    }

    //Update the camera info fields
    private void doUpdateCameraInfoPage() {
        // Reads the device values on a worker thread and posts them to _UIUpdateHandler, which
        // writes the views on the main thread; the waiting cursor covers the reads.
        new Thread(new Runnable() {
            @Override
            public void run() {
                UIManager.showWaitingCursor(UIConfigurationActivity.this, _waitingView, null, null);

                Message msg = new Message();
                Bundle bundle = new Bundle();
                msg.what = UI_UPDATE_CAMERA_INFO_FIELDS;
                // tokens[0] is the text before the first colon, or the whole string if it has
                // none.
                String[] tokens = _device.getDeviceVersionInfo().split(":");
                bundle.putString("camera_name", _device.getDeviceNickName());
                bundle.putString("camera_password", _device.getDevicePassword());
                bundle.putInt("mydlink_no", _device.getMydlinkno());
                // The camera's time is shifted by the phone's current zone and DST offsets before
                // display.
                bundle.putString("system_time", doChangeToLocalTime(_device.getSystemDateTime()));
                bundle.putString("ip", _device.getIp());
                bundle.putString("firmware_version", tokens[0]);
                bundle.putString("agent_version", _device.getAgentVersion());
                msg.setData(bundle);
                _UIUpdateHandler.sendMessage(msg);

                UIManager.hideWaitingCursor(UIConfigurationActivity.this, _waitingView);
            }
        }).start();
    }

    /**
     * Reads settings for cameras whose firmware BabyCamUtil.isFirmwareNewVersion rejects. If the
     * thermometer query returns null, no message is sent; if no handler message has arrived yet,
     * switch toggles stay ignored.
     */
    private void getConfigByOldCGI() {
        //Get configurations from camera
        ThermometerInfo result = _device.checkThermalDetectionConfiguration();
        if (result != null) {
            boolean led_status = _device.checkLedStatus();

            Message msg = new Message();
            Bundle data = new Bundle();
            msg.what = UI_UPDATE_SETTING_FIELDS;
            data.putBoolean("temperature", result.enable);
            // A status of -1 means off, and any other value, including 0, means on.
            data.putBoolean("sound", _device.checkSoundDetectionStatus() == -1 ? false : true);
            data.putBoolean("motion", _device.checkMotionDetectionStatus() == -1 ? false : true);
            data.putInt("event_sound", _device.getEventSound());
            data.putBoolean("push_notification", _device.isGCMEnable());
            data.putInt("lullaby_duration", _device.getLullabyDuration());
            data.putBoolean("background_audio", _device.isPlayAudioInBackground());
            data.putBoolean("power_sound", _device.isPowerSoundOn());
            data.putBoolean("led_light", led_status);
            msg.setData(data);

            _UIUpdateHandler.sendMessage(msg);
        }
    }

    /**
     * Used for newer firmware. It parses getConfigInfo's text into _settingInfo, whose thresholds
     * and sensitivities the detail screens and switch handlers read later. A failed parse sends
     * nothing.
     */
    private void getConfigByNewCGI() {
        String result = _device.getConfigInfo();
        if (_settingInfo.parseSettingInfo(result)){
            //Update UI field here
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putBoolean("temperature", _settingInfo.t_enable);
            data.putBoolean("sound", _settingInfo.a_enable);
            data.putBoolean("motion", _settingInfo.m_enable);
            data.putInt("event_sound", _device.getEventSound());
            data.putBoolean("push_notification", _device.isGCMEnable());
            data.putInt("lullaby_duration", _device.getLullabyDuration());
            data.putBoolean("background_audio", _device.isPlayAudioInBackground());
            data.putBoolean("power_sound", _device.isPowerSoundOn());
            data.putBoolean("led_light", _settingInfo.l_led);
            msg.setData(data);

            _UIUpdateHandler.sendMessage(msg);
        }
    }

    /**
     * Fetches the configuration up to three times while it comes back null: retry reads 3, 2 and 1
     * before the three calls, and the fourth check, at 0, breaks. The last result, null included,
     * is passed to parse_700_800_SettingInfo.
     */
    private void getConfigBy_700_800_850_CGI() {
        int retry = 3;
        String result = null;
        while (result == null) {
            if (retry-- <= 0)
                break;
            result = _device.getConfigInfo();
        }
		if (_settingInfo.parse_700_800_SettingInfo(result)) {
			// Update UI field here
			Message msg = new Message();
			Bundle data = new Bundle();
            // The 850 also reads the thermometer settings. They replace the parsed temperature
            // values only when they read back as enabled.
            if (_device.get_device_model_id() == DeviceConnector.ID_MODEL_850) {
                ThermometerInfo temperatureRet = _device.checkThermalDetectionConfiguration();
                // A null result or a disabled thermometer leaves the parsed t_ values as they
                // were.
                if (temperatureRet != null && temperatureRet.enable) {
                    _settingInfo.t_enable = true;
                    _settingInfo.t_unit = temperatureRet.unit;
                    _settingInfo.t_high_threshold = temperatureRet.thresholdHigh;
                    _settingInfo.t_low_threshold = temperatureRet.thresholdLow;
                }
            }
			data.putBoolean("temperature", _settingInfo.t_enable);
			data.putBoolean("sound", _settingInfo.a_enable);
			data.putBoolean("motion", _settingInfo.m_enable);
			data.putInt("event_sound", _device.getEventSound());
			data.putBoolean("push_notification", _device.isGCMEnable());
            data.putInt("lullaby_duration", _device.getLullabyDuration());
            data.putBoolean("background_audio", _device.isPlayAudioInBackground());
            data.putBoolean("power_sound", _device.isPowerSoundOn());
            data.putBoolean("led_light", _settingInfo.l_led);
			msg.setData(data);

			_UIUpdateHandler.sendMessage(msg);
		}

	}

    /**
     * Each time the screen shows, it points Core at this activity and reloads settings on a worker
     * thread. The 700, 800 and 850 use one parser, and other models choose by firmware version.
     * The same thread then replaces _eventRecording, so a detail screen opened before that point
     * sees the previous array, which is all true on first load.
     */
    @Override
    protected void onResume() {
        super.onResume();
        _system.setContext(this);

        // Shown here on the UI thread; the worker hides it once loading ends.
        UIManager.showWaitingCursor (this, _waitingView, null, null);

        new Thread(new Runnable() {
            @Override
            public void run() {
                //The 700, 800 and 850 use a different configuration parser
                if (_device.get_device_model_id() == DeviceConnector.ID_MODEL_700 || _device.get_device_model_id() == DeviceConnector.ID_MODEL_800 || _device.get_device_model_id() == DeviceConnector.ID_MODEL_850)
                    getConfigBy_700_800_850_CGI();
                else {
                    String version = _device.getFirmwareVersion();

                    if (BabyCamUtil.isFirmwareNewVersion(version)){
                        getConfigByNewCGI();
                    }else{
                        getConfigByOldCGI();
                    }
                }
                //Get recording status
                _eventRecording = _device.checkRecordingState();

                //Hide waiting icon
                UIManager.hideWaitingCursor(UIConfigurationActivity.this, _waitingView);
            }
        }).start();

    }

    /**
     * Clears the Core context set in onResume, and hides a cursor that a still-running worker may
     * have shown.
     */
    @Override
    protected void onPause() {
        super.onPause();
        _system.setContext(null);
        UIManager.hideWaitingCursor (this, _waitingView);
    }

    /**
     * Releases the four loaded sounds; afterwards _soundPool is null, so playEventSound must not
     * run.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (_soundPool != null) {
            _soundPool.release();
            _soundPool = null;
        }
    }

    /**
     * Ignored unless _enableSwitchCheck is true. Each change runs on a worker thread that sends
     * the new state to the camera, and every handled switch ends with _system.save. Temperature,
     * sound, motion, push and background audio also sync the local profile right away.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
        final View v = buttonView;
        if (_enableSwitchCheck) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int retry = 3;
                    UIManager.showWaitingCursor(UIConfigurationActivity.this, _waitingView, null, null);

                    if (v == _switchTemperature) {
                        // The one isChecked value is passed for all three flags, along with the
                        // thresholds and unit last read into _settingInfo.
                        _device.changeThermalDetectionConfiguration(isChecked, isChecked, isChecked, _settingInfo.t_low_threshold, _settingInfo.t_high_threshold, _settingInfo.t_unit);
                        _device.setTemperatureEventNotify(isChecked);
                        //Save local profile
                        _globalVariable.syncWorkingBackToLocalProfile(UIConfigurationActivity.this, _device);
                    } else if (v == _switchSound) {
                        //Repeat while the call returns true, at most 3 more times
                        for (; _device.changeSoundDetectionStatus(isChecked, _settingInfo.a_sensitivity) && retry > 0; retry--) {
                        }
                        _device.setSoundEventNotify(isChecked);
                        //Save local profile
                        _globalVariable.syncWorkingBackToLocalProfile(UIConfigurationActivity.this, _device);
                    } else if (v == _switchMotion) {
                        // Same loop as the sound switch: up to four calls, stopping at the first
                        // false.
                        for (; _device.changeMotionDetectionStatus(isChecked, _settingInfo.m_sensitivity) && retry > 0; retry--) {
                        }
                        _device.setMotionEventNotify(isChecked);
                        //Save local profile
                        _globalVariable.syncWorkingBackToLocalProfile(UIConfigurationActivity.this, _device);
                    } else if (v == _switchPushNotification) {
                        // The push change goes through BabyCamUtil first, and the device's own
                        // flag follows.
                        BabyCamUtil.SwitchPushNotification(isChecked, _device);
                        _device.enableGCM(isChecked);
                        //Save local profile
                        _globalVariable.syncWorkingBackToLocalProfile(UIConfigurationActivity.this, _device);
                    } else if (v == _switchBackgroundAudio) {
                        // Stored on _device and synced to the local profile, with no result
                        // checked.
                        _device.setPlayAudioInBackground(isChecked);
                        //Save local profile
                        _globalVariable.syncWorkingBackToLocalProfile(UIConfigurationActivity.this, _device);
                    } else if (v == _switchPowerSound) {
                        // The power sound and LED branches skip the profile sync and rely on the
                        // _system.save below.
                        for (; _device.setPowerSound(isChecked) && retry > 0; retry--) {
                        }
                    } else if (v == _switchLedLight) {
                        // The 820 sets just the LED. Other models set the system LED too, but
                        // only after changeLedStatus returned true.
                        if (_device.get_device_model_id() == DeviceConnector.ID_MODEL_820) {
                            for (; _device.changeLedStatus(isChecked) && retry > 0; retry--) {
                            }
                        } else {
                            // The system LED loop runs only if this first call returns true; a
                            // false result leaves the system LED untouched.
                            if (_device.changeLedStatus(isChecked)) {
                                for (; _device.changeSystemLedStatus(isChecked) && retry > 0; retry--) {
                                }
                            }
                        }
                    } else {
                        // A view not matched above ends the thread with no device call and no
                        // save.
                        UIManager.hideWaitingCursor(UIConfigurationActivity.this, _waitingView);
                        return;
                    }
                    UIManager.hideWaitingCursor(UIConfigurationActivity.this, _waitingView);
                    //Save local profile
                    _system.save(UIConfigurationActivity.this);
                }
            }).start();
        }
    }

    /**
     * Parses with the camera's pattern in the phone's zone, where kk gives hours 1 to 24, then
     * adds the zone and DST offsets in effect now rather than at the parsed time. With a +2 h zone
     * and no DST, 10:00:00 becomes 12:00:00. A parse failure returns an empty string.
     */
    private String doChangeToLocalTime(String cameraTime){
        String ret = "";

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
        try{
            Calendar cal = Calendar.getInstance();
            Date time = sdf.parse(cameraTime);
            int zoneOffset = cal.get(Calendar.ZONE_OFFSET);
            int dstOffset = cal.get(Calendar.DST_OFFSET);

            Calendar local = Calendar.getInstance();
            local.setTime(time);
            local.add(Calendar.MILLISECOND,(zoneOffset+dstOffset));
            ret = (String) DateFormat.format("yyyy-MM-dd kk:mm:ss", local);
        }catch (ParseException e){
            e.printStackTrace();
        }

        return ret;

    }

    /**
     * Sends the phone's current local date, time and zone index to the camera on a worker thread.
     * The label changes only when SyncSystemDateTime returns true; on failure the old time stays.
     */
    private void fnSyncTimeDate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                UIManager.showWaitingCursor(UIConfigurationActivity.this, _waitingView, null, null);

                Calendar c = Calendar.getInstance();
                TimeZone tz = c.getTimeZone();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String timezoneName = tz.getID();
                String localDatetime = df.format(c.getTime());
                // The pattern contains exactly one space, so the split gives the date part and the
                // time part; the length check guards the two reads.
                String[] timeparts = localDatetime.split(" ");
                if (timeparts.length == 2) {
                    String datePart = timeparts[0];
                    String timePart = timeparts[1];
                    // The flag is true only for the 820, 825 and 855.
                    String timezoneIdx = BabyCamUtil.getTimezoneIdx(timezoneName, _device.get_device_model_id() == DeviceConnector.ID_MODEL_820 || _device.get_device_model_id() == DeviceConnector.ID_MODEL_825 || _device.get_device_model_id() == DeviceConnector.ID_MODEL_855);
                    if (_device.SyncSystemDateTime(datePart, timePart, timezoneIdx)) {
                        //Send message to UI thread
                        Message msg = new Message();
                        // The label shows the same local string that was sent, formatted with HH,
                        // so hours run 0 to 23.
                        Bundle data = new Bundle();
                        data.putString("time_and_date", localDatetime);
                        msg.setData(data);
                        msg.what = UI_UPDATE_TIME_AND_DATE;
                        _UIUpdateHandler.sendMessage(msg);
                    }
                }
                UIManager.hideWaitingCursor(UIConfigurationActivity.this, _waitingView);
            }
        }).start();
    }

    /**
     * idx is a picker key from 1 to 4 mapped to _eventSoundIdx[idx - 1]; 0 plays nothing. Playback
     * uses full volume on both sides, priority 0, no loop and normal rate.
     */
    public void playEventSound(int idx)  {
        if (idx != 0) {
            _soundPool.play(_eventSoundIdx[idx-1], 1, 1, 0, 0, 1);
        }
    }

    /**
     * Asks before formatting. Any popup already shown is dismissed first, since _pwAskForYesNo
     * holds one popup at a time. Yes dismisses and starts doFormatSDCard, while No only dismisses.
     */
    public void onClickFormatSDCard(View v) {
        if (_pwAskForYesNo != null) {
            _pwAskForYesNo.dismiss();
            _pwAskForYesNo = null;
        }

        View view = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_window_ask_for_yes_no, null);

        TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        tvTitle.setText(getResources().getString(R.string.warning));

        TextView tvMessage = (TextView) view.findViewById(R.id.tvMessage);
        tvMessage.setText(getResources().getString(R.string.format_sd_card_warning));

        Button btnYes = (Button)view.findViewById(R.id.btn_yes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                _pwAskForYesNo.dismiss();
                doFormatSDCard();
            }
        });

        Button btnNO = (Button)view.findViewById(R.id.btn_no);
        btnNO.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                _pwAskForYesNo.dismiss();
            }
        });

        // Sized to the whole screen and focusable, with outside touches off, so it covers the
        // screen until a button is pressed.
        _pwAskForYesNo = new PopupWindow(view, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        _pwAskForYesNo.setFocusable(true);
        _pwAskForYesNo.setOutsideTouchable(false);
        _pwAskForYesNo.showAtLocation(getWindow().getDecorView().getRootView(), Gravity.NO_GRAVITY, 0, 0);
    }

    /**
     * Checks for a card and then formats it on a worker thread, both with the admin account and
     * the device's stored password. Each outcome shows its own one-button popup.
     */
    private void doFormatSDCard() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                UIManager.showWaitingCursor(UIConfigurationActivity.this, _waitingView, null, null);

                // When no card is reported, formatting is not attempted.
                if (!BabyCamUtil.doCheckSDCardStatus(_device.getIp(), _device.getPort(), "admin", _device.getDevicePassword()))
                    showNoSDCardWarning();
                else {
                    if (BabyCamUtil.doFormatSDCard(_device.getIp(), _device.getPort(), "admin", _device.getDevicePassword()))
                        showFormatOK();
                    else
                        showFormatFail();
                }
                UIManager.hideWaitingCursor(UIConfigurationActivity.this, _waitingView);
            }
        }).start();
    }

    /**
     * Called from the format worker, so the popup is built on the UI thread through runOnUiThread.
     * It reuses the yes/no layout with No hidden and Yes relabelled OK.
     */
    private void showNoSDCardWarning() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_pwAskForYesNo != null) {
                    _pwAskForYesNo.dismiss();
                    _pwAskForYesNo = null;
                }

                View view = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_window_ask_for_yes_no, null);

                TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
                tvTitle.setText(getResources().getString(R.string.warning));

                TextView tvMessage = (TextView) view.findViewById(R.id.tvMessage);
                tvMessage.setText(getResources().getString(R.string.no_sd_card_detected));

                Button btnYes = (Button) view.findViewById(R.id.btn_yes);
                btnYes.setText("OK");
                btnYes.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        _pwAskForYesNo.dismiss();
                    }
                });

                Button btnNO = (Button) view.findViewById(R.id.btn_no);
                btnNO.setVisibility(View.GONE);

                _pwAskForYesNo = new PopupWindow(view, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
                _pwAskForYesNo.setFocusable(true);
                _pwAskForYesNo.setOutsideTouchable(false);
                _pwAskForYesNo.showAtLocation(getWindow().getDecorView().getRootView(), Gravity.NO_GRAVITY, 0, 0);
            }
        });
    }

    /**
     * Same one-button popup as showNoSDCardWarning, with the format-complete text.
     */
    private void showFormatOK() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_pwAskForYesNo != null) {
                    _pwAskForYesNo.dismiss();
                    _pwAskForYesNo = null;
                }

                View view = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_window_ask_for_yes_no, null);

                TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
                tvTitle.setText(getResources().getString(R.string.warning));

                TextView tvMessage = (TextView) view.findViewById(R.id.tvMessage);
                tvMessage.setText(getResources().getString(R.string.sd_card_format_complete));

                Button btnYes = (Button) view.findViewById(R.id.btn_yes);
                btnYes.setText("OK");
                btnYes.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        _pwAskForYesNo.dismiss();
                    }
                });

                Button btnNO = (Button) view.findViewById(R.id.btn_no);
                btnNO.setVisibility(View.GONE);

                _pwAskForYesNo = new PopupWindow(view, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
                _pwAskForYesNo.setFocusable(true);
                _pwAskForYesNo.setOutsideTouchable(false);
                _pwAskForYesNo.showAtLocation(getWindow().getDecorView().getRootView(), Gravity.NO_GRAVITY, 0, 0);
            }
        });
    }

    /**
     * Same one-button popup again, with the format-failed text.
     */
    private void showFormatFail() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_pwAskForYesNo != null) {
                    _pwAskForYesNo.dismiss();
                    _pwAskForYesNo = null;
                }

                View view = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_window_ask_for_yes_no, null);

                TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
                tvTitle.setText(getResources().getString(R.string.warning));

                TextView tvMessage = (TextView) view.findViewById(R.id.tvMessage);
                tvMessage.setText(getResources().getString(R.string.unable_to_format_sd_card));

                Button btnYes = (Button) view.findViewById(R.id.btn_yes);
                btnYes.setText("OK");
                btnYes.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        _pwAskForYesNo.dismiss();
                    }
                });

                Button btnNO = (Button) view.findViewById(R.id.btn_no);
                btnNO.setVisibility(View.GONE);

                _pwAskForYesNo = new PopupWindow(view, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
                _pwAskForYesNo.setFocusable(true);
                _pwAskForYesNo.setOutsideTouchable(false);
                _pwAskForYesNo.showAtLocation(getWindow().getDecorView().getRootView(), Gravity.NO_GRAVITY, 0, 0);
            }
        });
    }

    /**
     * Leaves edit mode for each field that is enabled: it disables the field, drops the border,
     * right-aligns it and swaps the cancel button for the edit button. The text is reset from
     * _device unless v is null or is that field's own edit button, so Done on the keyboard keeps
     * the typed text.
     */
    public void onClickEmpty(View v){
        if (_etCameraName.isEnabled()) {
            _etCameraName.setEnabled(false);
            _etCameraName.setBackgroundColor(Color.TRANSPARENT);
            _etCameraName.setGravity(Gravity.RIGHT);
            _btnCameraNameEdit.setVisibility(View.VISIBLE);
            _btnCameraNameCancel.setVisibility(View.INVISIBLE);
            if (v != null && !v.equals(_btnCameraNameEdit))
                _etCameraName.setText(_device.getDeviceNickName());
        }
        if (_etCameraPassword.isEnabled()) {
            _etCameraPassword.setEnabled(false);
            _etCameraPassword.setBackgroundColor(Color.TRANSPARENT);
            _etCameraPassword.setGravity(Gravity.RIGHT);
            _btnCameraPasswordEdit.setVisibility(View.VISIBLE);
            _btnCameraPasswordCancel.setVisibility(View.INVISIBLE);
            if (v != null && !v.equals(_btnCameraPasswordEdit))
                _etCameraPassword.setText(_device.getDevicePassword());
        }
    }

    /**
     * Hides the event sound sheet without saving, like its Cancel button.
     */
    public void onDismissEventSoundUI(View v) {
        _layoutEventSound.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides the duration sheet without saving, like its Cancel button.
     */
    public void onDismissLullaybDurationUI(View v) {
        _layoutDuration.setVisibility(View.INVISIBLE);
    }

    /**
     * Safe to call from any thread, because the dialog is built inside runOnUiThread.
     */
    protected void doShowMessage (final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = UIManager.fnBuildAlertDlg(UIConfigurationActivity.this, null, msg, 0);
                builder.setPositiveButton("OK", null);
                builder.show();
            }
        });
    }

    /**
     * Runs from the camera info page's back button. A validation failure shows a message and
     * returns before the page is hidden, so the user stays on it. Otherwise the page hides at
     * once, and a worker sends the nickname and then the password, stopping at the first failure
     * without syncing the profile.
     */
    private void fnApplyChanges() {
        if (_isCameraNameChanged|| _isCameraPasswordChanged) {
            final String password = _etCameraPassword.getText().toString();
            final String nickname = _etCameraName.getText().toString();

            // Checked on the UI thread so the message can be shown before any worker starts.
            if(!BabyCamUtil.isNicknameValid(nickname))
            {
                doShowMessage(getResources().getString(R.string.camera_name_format_incorrect));
                return;
            }
            // Check new password
            if (BabyCamUtil.checkBabycamPwdFormat(password) != 0) {
                doShowMessage(getResources().getString(R.string.babycam_password_format_incorrect));
                return;
            } else {
                UIManager.showWaitingCursor(this, _waitingView, null, null);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The checks are repeated on the worker with the same final strings; a
                        // failure here only logs and hides the cursor.
                        if (BabyCamUtil.checkBabycamPwdFormat(password) != 0) {
                            UIManager.hideWaitingCursor(UIConfigurationActivity.this, _waitingView);
                            LogEx.e("", "wrong password format !!!");
                            return;
                        }
                        if(!BabyCamUtil.isNicknameValid(nickname))
                        {
                            UIManager.hideWaitingCursor(UIConfigurationActivity.this, _waitingView);
                            LogEx.e("", "wrong nickname format !!!");
                            return;
                        }
                        // Opening the page raises this flag, so every apply from that page
                        // attempts the nickname before the password.
                        if (_isCameraNameChanged) {
                            // Change nickname
                            if (!_device.changeCameraNickName(nickname)) {
                                UIManager.hideWaitingCursor(UIConfigurationActivity.this, _waitingView);
                                LogEx.e("", "change camera nickname fail !!!");
                                return;
                            } else {
                                _device.setDeviceNickName(nickname);
                            }
                        }
                        if (_isCameraPasswordChanged) {
                            // The old password from _device authenticates the change, and _device
                            // takes the new one only after the camera accepts it.
                            if (!BabyCamUtil.changeIdPwd(_device.getIp(), _device.getPort(), "admin", _device.getDevicePassword(), "admin", password)) {
                                UIManager.hideWaitingCursor(UIConfigurationActivity.this, _waitingView);
                                LogEx.e("", "change password fail !!!");
                                return;
                            } else {
                                _device.setDevicePassword(password);
                            }
                        }

                        // Save local profile
                        _globalVariable.syncWorkingBackToLocalProfile(UIConfigurationActivity.this, _device);
                        // Reached only when every attempted change succeeded.
                        UIManager.hideWaitingCursor(UIConfigurationActivity.this, _waitingView);
                    }
                }).start();
            }
        }

        // Hides the page right away, while a worker may still be applying the changes.
        _layoutCameraInfo.setVisibility(View.INVISIBLE);
    }

}
