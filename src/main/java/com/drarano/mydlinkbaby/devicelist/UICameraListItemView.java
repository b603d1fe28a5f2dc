/*
 * A device-list row showing one camera Profile's Device: snapshot, nickname, badges for motion,
 * sound and temperature alerts, and a firmware-upgrade button, switching to an upgrade layout with
 * a progress bar while the device reports an upgrade. onFinishInflate binds the child views
 * through init, then setProfile attaches a profile and updateView redraws from the device state.
 * While upgrading, a background thread repeatedly posts updateView to the UI thread, and each pass
 * recomputes progress until the upgrade ends, when the core data is saved and the listener is
 * told. Outside an upgrade, clicks are forwarded to an IDeviceListItemListener.
 */
package com.drarano.mydlinkbaby.devicelist;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drarano.mydlinkbaby.MainApplication;
import com.drarano.mydlinkbaby.R;
import com.drarano.mydlinkbaby.Utils.BabyCamUtil;
import com.drarano.mydlinkbaby.model.Core;
import com.drarano.mydlinkbaby.model.Device;
import com.drarano.mydlinkbaby.model.Profile;
import com.jalsalor.ui.UIManager;

public class UICameraListItemView extends LinearLayout implements View.OnClickListener {
    private Context _context;

    private IDeviceListItemListener _listener;

    private Profile _profile;

    private ImageView _ivScreenshot;

    private ImageView _ivUpgradeShot;

    private TextView _tvTemperatureAlert;

    private TextView _tvSoundAlert;

    private TextView _tvMotionAlert;

    private TextView _tvRoomName;

    private TextView _tvUpgradeRoomName;

    private Button _btnUpgrade;

    private ImageButton _ibTemperature;

    private ImageButton _ibSound;

    private ImageButton _ibMotion;


    private RelativeLayout _layoutNormal;

    private RelativeLayout _layoutUpgrade;

    /**
     * At most one polling thread; non-null while the upgrade view is shown.
     */
    private Thread _threadDetection = null;

    private Device _device;

    /**
     * Loop flag for runDetection; clearing it ends the loop after its current pass.
     */
    private boolean _checking = false;

    /**
     * The _last counts copy the device counters seen by the latest updateView and are zeroed when
     * their badge is cleared.
     */
    private int _lastMotionCnt;

    private int _lastSoundCnt;

    private int _lastHotCnt;

    private int _lastColdCnt;

    private MainApplication _globalVariable;

    private Core _system;

    private SeekBar _sbProgress;


    public UICameraListItemView(Context context) {
        super(context);
        _context = context;
    }

    public UICameraListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
    }

    public UICameraListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _context = context;
    }

    public UICameraListItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        _context = context;
    }


    public void setListener(IDeviceListItemListener listener) {
        _listener = listener;
    }

    /**
     * Needs the inflated children, so it runs from onFinishInflate; the five clickable views all
     * route to onClick.
     */
    public void init() {
        _globalVariable = (MainApplication) _context.getApplicationContext();
        _system = Core.getCoreInstance();

        _layoutNormal = (RelativeLayout)this.findViewById(R.id.layout_normal);
        _layoutUpgrade = (RelativeLayout)this.findViewById(R.id.layout_upgrade);

        _ivScreenshot = (ImageView) this.findViewById(R.id.ivScreenshot);
        _ivScreenshot.setOnClickListener(this);

        _ivUpgradeShot = (ImageView) this.findViewById(R.id.iv_upgrade_shot);

        _tvRoomName = (TextView) this.findViewById(R.id.tvRoomName);
        _tvUpgradeRoomName = (TextView) this.findViewById(R.id.tv_upgrade_room_name);

        _btnUpgrade = (Button) this.findViewById(R.id.btnUpgrade);
        _btnUpgrade.setOnClickListener(this);

        _ibTemperature = (ImageButton) this.findViewById(R.id.ibTemperature);
        _ibTemperature.setOnClickListener(this);

        _ibSound = (ImageButton) this.findViewById(R.id.ibSound);
        _ibSound.setOnClickListener(this);

        _ibMotion = (ImageButton) this.findViewById(R.id.ibMotion);
        _ibMotion.setOnClickListener(this);


        _tvTemperatureAlert = (TextView) this.findViewById(R.id.tvTemperatureAlert);

        _tvSoundAlert = (TextView) this.findViewById(R.id.tvSoundAlert);

        _tvMotionAlert = (TextView) this.findViewById(R.id.tvMotionAlert);

        _sbProgress = (SeekBar) this.findViewById(R.id.sb_progress);

        _lastColdCnt = 0;
        _lastHotCnt = 0;
        _lastMotionCnt = 0;
        _lastSoundCnt = 0;
    }


    public Profile getProfile() {
        return _profile;
    }

    public void setProfile(Profile value) {
        // Compared by reference, so passing the same profile again skips the refresh; a new value
        // must be non-null with a Device as its item.
        if (value != _profile) {
            _profile = value;
            _device = (Device) value.getItem();

            if (_device.isSupportThermometer()) {
                _ibTemperature.setVisibility(View.VISIBLE);
            }
            else {
                // INVISIBLE keeps the button's space, so the other buttons stay in place for
                // devices without a thermometer.
                _ibTemperature.setVisibility(View.INVISIBLE);
            }

            Bitmap bitmap = _device.getCamImg();
            _ivScreenshot.setImageBitmap(bitmap);

            updateView();
        }
    }


    public void setMotionBtn(int count) {
        if (count > 0) {
            // Counts above 8 show 9+, so 5 shows 5 and 12 shows 9+; zero or less hides the badge
            // and greys the button.
            _tvMotionAlert.setText( count > 8? "9+":String.valueOf(count));
            _tvMotionAlert.setVisibility(View.VISIBLE);
            _ibMotion.setBackgroundResource(R.drawable.motion_round_button_style);
        } else {
            _tvMotionAlert.setVisibility(View.INVISIBLE);
            _ibMotion.setBackgroundResource(R.drawable.disable_round_button_style);

            _lastMotionCnt = 0;
        }
    }

    public void setSoundBtn(int count) {
        if (count > 0) {
            _tvSoundAlert.setText(count > 8? "9+":String.valueOf(count));
            _tvSoundAlert.setVisibility(View.VISIBLE);
            _ibSound.setBackgroundResource(R.drawable.sound_round_button_style);
        } else {
            _tvSoundAlert.setVisibility(View.INVISIBLE);
            _ibSound.setBackgroundResource(R.drawable.disable_round_button_style);

            _lastSoundCnt = 0;
        }
    }

    /**
     * Receives cold and hot counts combined, so 3 hot and 7 cold show 9+; clearing resets both
     * last counts.
     */
    public void setTemperatureBtn(int count) {
        if (count > 0) {
            _tvTemperatureAlert.setText(count > 8? "9+":String.valueOf(count));
            _tvTemperatureAlert.setVisibility(View.VISIBLE);
            _ibTemperature.setBackgroundResource(R.drawable.temperature_round_button_style);
        } else {
            _tvTemperatureAlert.setVisibility(View.INVISIBLE);
            _ibTemperature.setBackgroundResource(R.drawable.disable_round_button_style);

            _lastColdCnt = 0;
            _lastHotCnt = 0;
        }
    }

    public void updateView() {
        // Nothing happens until a profile is set, so the call from onFinishInflate does nothing.
        if (_profile != null) {
            // Runs first so the layout mode and progress match the device before the rest is
            // drawn.
            doCheckFWUpgrading();

            Bitmap bitmap = _device.getCamImg();
            _ivScreenshot.setImageBitmap(bitmap);

            // Without permission the counters are reset, so the badges below come out hidden.
            if (!_device.getPermission()) {
                _device.resetMotion();
                _device.resetSound();

                _device.resetHot();
                _device.resetCold();
            }

            // The upgrade button needs outdated firmware, mydlink mode and permission all at once.
            if (!_device.is_fw_uptodate() && _system.isMydlinkMode() && _device.getPermission()) {
                _btnUpgrade.setVisibility(VISIBLE);
            } else {
                _btnUpgrade.setVisibility(INVISIBLE);
            }

            _tvRoomName.setText(_device.getDeviceNickName());

            _tvUpgradeRoomName.setText(_device.getDeviceNickName());


            int ns = _device.getSound();
            int nm = _device.getMotion();
            int nh = _device.getHot();
            int nc = _device.getCold();

            setMotionBtn(_device.getMotion());
            setSoundBtn(_device.getSound());
            setTemperatureBtn(_device.getCold() + _device.getHot());

            _lastSoundCnt = ns;
            _lastMotionCnt = nm;
            _lastHotCnt = nh;
            _lastColdCnt = nc;
        }
    }

    public void switchShowMode(boolean upgradeMode) {
        if (upgradeMode) {
            // Starting is a no-op when a thread already runs, so the repeated calls from each
            // polling pass create no extra threads.
            startUpdateTimer();
            _layoutUpgrade.setVisibility(VISIBLE);
            _layoutNormal.setVisibility(INVISIBLE);

            // Only on tablets does the upgrade snapshot follow orientation: GONE in portrait frees
            // its space, VISIBLE in landscape; on phones its visibility stays as the layout sets
            // it.
            if (_system.isTablet()) {
                if (UIManager.isPortraitMode(_context)) {
                    _ivUpgradeShot.setVisibility(View.GONE);
                }
                else {
                    _ivUpgradeShot.setVisibility(View.VISIBLE);
                }
            }

        } else {
            stopUpdateTimer();
            _layoutUpgrade.setVisibility(INVISIBLE);
            _layoutNormal.setVisibility(VISIBLE);
        }
    }

    public void doCheckFWUpgrading() {
        boolean bStartTimeOut = true;

        if (_device.is_fw_upgrading()) {
            switchShowMode(true);

            // Elapsed time since the device's recorded upgrade start, truncated to int.
            int elapsedMs = (int) (System.currentTimeMillis() - _device.get_fw_upgradeStartTime());

            // Scaling by 100 before dividing keeps integer precision: 450000 ms becomes 45000000,
            // and 45000000 / 900000 gives 50 percent. The product must fit in an int, which holds
            // for elapsed times under 21474836 ms.
            elapsedMs *= 100;

            // progress in percent of a 900000 ms upgrade window
            int percent = elapsedMs / 900000;

            _sbProgress.setProgress(percent);

            // Timeout once the whole 900000 ms window has passed, that is percent 100 or more.
            bStartTimeOut = percent >= 100;

            // Clearing the flag makes the next updateView pass call switchShowMode(false), which
            // stops the polling thread; the device is synced back through _globalVariable and the
            // core data saved before the listener hears the result.
            if (bStartTimeOut || _device.is_fw_uptodate()) {
                _device.set_fw_upgrading(false);

                {
                    Core appData = Core.getCoreInstance();

                    _globalVariable.syncWorkingBackToLocalProfile(getContext(), _device);
                    appData.save(getContext());
                }

                showFWUpgradeResult();
            }

        } else {
            switchShowMode(false);
        }

        if (!_device.is_fw_uptodate() && _system.isMydlinkMode() && _device.getPermission()) {
            _btnUpgrade.setVisibility(VISIBLE);
        } else {
            _btnUpgrade.setVisibility(INVISIBLE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops polling so the thread no longer posts updates for a row that has left the window.
        stopUpdateTimer();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        init();

        // The profile is still unset here, so this draws nothing; the real refresh comes from
        // setProfile or the adapter.
        updateView();
    }

    @Override
    public void onClick(View v) {
        if (_listener != null && _profile != null) {
            // Taps are ignored while an upgrade runs.
            if (!_device.is_fw_upgrading()) {
                if (v == _ivScreenshot) {
                    // The firmware up-to-date state becomes the bStreamView flag.
                    _listener.onClickCam(_profile, _device.is_fw_uptodate());
                } else if (v == _ibMotion) {
                    // Counter and badge are cleared before the listener is called, so it sees them
                    // already reset.
                    _device.resetMotion();
                    setMotionBtn(0);

                    _listener.onClickMotion(_profile);
                } else if (v == _ibSound) {
                    _device.resetSound();
                    setSoundBtn(0);

                    _listener.onClickSound(_profile);
                } else if (v == _ibTemperature) {
                    _device.resetHot();
                    _device.resetCold();
                    setTemperatureBtn(0);

                    _listener.onClickTemperature(_profile);
                } else if (v == _btnUpgrade) {
                    _listener.onClickFWUpdate(_profile);
                }
            }
        }
    }

    private void startUpdateTimer() {
        // The flag is set before the null check, so a start after stopUpdateTimer runs the new
        // thread's loop.
        _checking = true;
        if (_threadDetection == null) {
            _threadDetection = new Thread(runDetection);
            _threadDetection.start();
        }
    }

    private void stopUpdateTimer() {
        if (_threadDetection != null) {
            // Dropping the reference lets the next startUpdateTimer create a fresh thread; an
            // interrupt is also sent.
            _checking = false;
            _threadDetection.interrupt();
            _threadDetection = null;
        }
    }

    private void showFWUpgradeResult() {
        if (_listener != null) {
            _listener.onFWUpgraded(_profile);
        }
    }

    Runnable runDetection = new Runnable() {

        @Override
        public void run() {
            while (_checking) {
                // The context must be an Activity, or this cast throws on the polling thread.
                Activity activity = (Activity) _context;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateView();
                    }
                });

                // Each pass posts one updateView to the UI thread, then pauses through
                // TakeANap(1000) before checking the flag again.
                BabyCamUtil.TakeANap(1000);
            }
        }

    };
}
