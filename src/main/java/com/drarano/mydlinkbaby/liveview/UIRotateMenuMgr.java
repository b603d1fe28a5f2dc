/*
 * Draws a translucent disc near the bottom of the screen and places the activity's control buttons
 * on a turning ring inside it, with each button's sub menu fanned around the outside of the disc.
 * A horizontal drag on a ring button turns the ring in 5-degree steps, and releasing snaps it back
 * to an item slot. A tap with no drag selects the item, turns it to the top and opens its sub
 * menu. onLayout recomputes every position from the shared fields _angle, _px and _py, which
 * worker threads step while posting relayouts to the UI thread. Device queries run on worker
 * threads and report back through _UIUpdateHandler. initUI must run before the first layout or
 * draw, and onSaveInstanceState and onRestoreInstanceState store menu state as indexes into
 * _fixMainMenu and _subMenu.
 */
package com.drarano.mydlinkbaby.liveview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.mydlinkbaby.MainApplication;
import com.drarano.mydlinkbaby.R;
import com.drarano.mydlinkbaby.Utils.BabyCamUtil;
import com.drarano.mydlinkbaby.Utils.ID_Defs;
import com.drarano.mydlinkbaby.model.Core;
import com.drarano.mydlinkbaby.model.Device;
import com.thridparty.triggertrap.seekarc.SeekArc;

import java.util.ArrayList;
import java.util.List;

public class UIRotateMenuMgr extends ViewGroup implements View.OnClickListener {

    // ---------------------------------------------------
    final double ONE_DEGREE_IN_RADIANS = (2 * Math.PI) / 360;
    /**
     * Angular gap, in degrees, between neighbouring ring items. With all eight items the ring
     * spans 7 * 25 = 175 degrees.
     */
    final int MAIN_MENU_ITEM_ANGLE = 25;
    /**
     * Display density used to turn the dp arguments of initUI into pixels.
     */
    float _density = 1.0f;

    // ---------------------------------------------------
    private MainApplication _globalVariable;
    UICameraViewActivity _activity;
    private Core _system;
    private Device _device;

    // ---------------------------------------------------
    int _screenWidth, _screenHeight;
    Paint _menuBgPaint;
    /**
     * Pixel heights of the disc left above the bottom margin when the menu is open (high) and
     * closed (low). They decide _pyOn and _pyOff.
     */
    float _menuBgHigh, _menuBgLow;
    /**
     * Disc radius in pixels. It is the base distance for every ring and sub menu icon.
     */
    float _menuBgRadious;
    float _mainMenuIconRadious;
    float _subMenuIconRadious;
    float _marginBottom;
    /**
     * Scratch distance from the disc center to an icon center. Each layout helper overwrites it,
     * so the value a later helper reads depends on the call order in onLayout.
     */
    float _mainMenuIconToCenter;

    // Turntable
    private double _angle = -50;
    /**
     * Disc center. _px stays at the horizontal screen middle, while _py moves between _pyOn (open)
     * and _pyOff (closed) during the show and hide animation.
     */
    float _px, _py, _pyOn, _pyOff;

    // ---------------------------------------------------
    private GestureDetector _detector;

    // ---------------------------------------------------
    List<View> _mainMenu = new ArrayList<>();
    /**
     * Ring order captured before any rotation. Its indexes stay stable while _mainMenu is rotated,
     * so _mainMenuState is saved and restored against this list.
     */
    List<View> _fixMainMenu = new ArrayList<>();
    private ImageButton _ibNightMode;
    private ImageButton _ibResolution;
    private ImageButton _ibMic;
    private ImageButton _ibMusic;
    private ImageButton _ibSpeaker;
    private ImageButton _ibMute;
    private ImageButton _ibPreset;
    private ImageButton _ibBrightness;

    // ---------------------------------------------------
    List<View> _subMenuMusic = new ArrayList<>();
    private RelativeLayout _layoutPlayMusicSdcard;
    private ImageButton _ibPlaySDMusic;
    private ImageButton _ibCloseSDMusic;
    private ImageButton _ibMusicStop;
    private ImageButton _ibMusic1;
    private ImageButton _ibMusic2;
    private ImageButton _ibMusic3;
    private ImageButton _ibMusic4;
    private ImageButton _ibMusic5;
    private ImageButton _ibMusicAll;
    private ImageButton _ibMusicSD;

    /**
     * Sub menu lists are filled in initSubMenu in on-screen order. The layout helpers spread them
     * across angles in this same list order.
     */
    List<View> _subMenuDayNightMode = new ArrayList<>();
    private ImageButton _ibDayNightModeAuto;
    private ImageButton _ibDayNightModeDay;
    private ImageButton _ibDayNightModeNight;

    /**
     * Holds each resolution button followed by its label: 720p button, 720p label, 360p button,
     * 360p label.
     */
    List<View> _subMenuResolution = new ArrayList<>();
    private ImageButton _ib720p;
    private TextView _tv720p;
    private ImageButton _ib360p;
    private TextView _tv360p;

    List<View> _subMenuPreset = new ArrayList<>();
    private ImageButton _ibPresetP1;
    private ImageButton _ibPresetP2;
    private ImageButton _ibPresetP3;
    private ImageButton _ibPresetP4;
    private ImageButton _ibPresetP5;
    private ImageButton _ibPresetAutoPan;
    private ImageButton _ibPresetSet;

    /**
     * Preset "set" mode: a back button followed by the five slots that can be stored.
     */
    List<View> _subMenuPresetSet = new ArrayList<>();
    private ImageButton _ibPresetSetBack;
    private ImageButton _ibPresetSetP1;
    private ImageButton _ibPresetSetP2;
    private ImageButton _ibPresetSetP3;
    private ImageButton _ibPresetSetP4;
    private ImageButton _ibPresetSetP5;

    /**
     * Cancel and ok pair that confirms storing a preset slot.
     */
    List<View> _subMenuPresetYesNo = new ArrayList<>();
    private ImageButton _ibPresetCancel;
    private ImageButton _ibPresetOk;

    /**
     * Always exactly low icon, seek arc, high icon. onSubMenuBrightnessLayoutChanged reads them by
     * index 0, 1 and 2.
     */
    List<View> _subMenuBrightness = new ArrayList<>();
    private ImageView _ivBrightnessLow;
    private SeekArc _seekArcBrightness;
    private ImageView _ivBrightnessHigh;

    List<View> _subMenuSpeaker = new ArrayList<>();
    private ImageView _ivSpeakerLow;
    private SeekArc _seekArcSpeaker;
    private ImageView _ivSpeakerHigh;

    // All sub menus, indexed by sub menu state
    List<List<View>> _subMenu = new ArrayList<>();

    // ---------------------------------------------------
    private View _lastGestureClickView = null;
    /**
     * Direction of the last accepted scroll step: true when the finger moved right. The snap on
     * release rounds in this direction.
     */
    private boolean _rotateClockwise;

    // ---------------------------------------------------
    private ImageButton _ibShowHide;

    // ---------------------------------------------------
    private OnTouchMainMenuListener _onTouchMainMenuListener = new OnTouchMainMenuListener();
    /**
     * One shared listener instance per role, so each group of buttons routes through a single
     * handler that tells them apart by identity.
     */
    private OnClickResolution _onClickResolution = new OnClickResolution();
    private OnClickSubMenuMusic _onClickSubMenuMusic = new OnClickSubMenuMusic();
    private LullabyFilelistMgr _lullabyMgr = null;
    /**
     * Music button waiting to be marked selected. onPlayMusicStart confirms it, and it is cleared
     * when playback is stopped or the sub menus are hidden.
     */
    private ImageButton _ibMusicSelected = null;
    private OnClickSubMenuPreset _onClickSubMenuPreset = new OnClickSubMenuPreset();
    private OnClickSubMenuPresetSet _onClickSubMenuPresetSet = new OnClickSubMenuPresetSet();
    private OnClickSubMenuPresetYesNo _onClickSubMenuPresetYesNo = new OnClickSubMenuPresetYesNo();
    private OnClickSubMenuDayNightMode _onClickSubMenuDayNightMode = new OnClickSubMenuDayNightMode();
    private OnSeekChangeBrightness _onSeekChangeSubMenuBrightness = new OnSeekChangeBrightness();
    private OnSeekChangeSpeaker _onSeekChangeSubMenuSpeaker = new OnSeekChangeSpeaker();

    // ---------------------------------------------------
    private List<String> _fileList;

    // ---------------------------------------------------
    private int _maxAngle;
    /**
     * Ring angle limits from initMainMenu. They mark the band where onMainMenuLayoutChanged wraps
     * items from one end to the other.
     */
    private int _minAngle;
    /**
     * Preset slot 1 to 5 picked in set mode, read when the ok button is pressed.
     */
    private int _presetID;

    // ---------------------------------------------------
    private int _mainMenuState = -1;
    /**
     * Index into _subMenu of the visible sub menu, or -1. setSubMenuVisible writes it, so showing
     * one list after hiding another leaves the shown list's index here.
     */
    private int _subMenuState = -1;
    /**
     * When true, the next hideAllSubMenu shows the preset cancel and ok pair instead of hiding it,
     * then clears the flag.
     */
    private boolean _showYesNoIcon = false;

    // ---------------------------------------------------
    private boolean _isRunningAnimation = false;

    // ---------------------------------------------------
    private Handler _UIUpdateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Handler() with no Looper binds to the thread that creates this view. Worker threads
            // below send it messages so that view changes happen on that thread.
            Bundle bundle = msg.getData();
            // Message codes reuse resource ids. Each code matches the view or layout that the
            // message updates.
            switch (msg.what) {
            case R.id.layout_night_mode:
                // Mode 0 is auto, 1 is day and 2 is night, the same numbers
                // OnClickSubMenuDayNightMode sends to the device.
                int mode = bundle.getInt("mode");
                _ibDayNightModeAuto.setSelected(mode == 0);
                _ibDayNightModeDay.setSelected(mode == 1);
                _ibDayNightModeNight.setSelected(mode == 2);
                break;

            case R.id.layout_preset:
                ImageButton point;
                point = null;
                // Positions 0 to 4 from doCheckPresets map to preset buttons P1 to P5.
                if (bundle.getInt("pos") == 0) {
                    point = _ibPresetP1;
                } else if (bundle.getInt("pos") == 1) {
                    point = _ibPresetP2;
                } else if (bundle.getInt("pos") == 2) {
                    point = _ibPresetP3;
                } else if (bundle.getInt("pos") == 3) {
                    point = _ibPresetP4;
                } else if (bundle.getInt("pos") == 4) {
                    point = _ibPresetP5;
                }
                // An enabled preset button marks a slot that holds a stored point. The set-mode
                // buttons and the save logic read this state back.
                point.setEnabled(bundle.getBoolean("set"));
                break;
            case R.id.seekarc_brighness:
                // The value is already inverted to seek arc progress by doUpdateBrightnessUI.
                _seekArcBrightness.setProgress(bundle.getInt("value"));
                break;
            case R.id.seekarc_speaker:
                _seekArcSpeaker.setProgress(bundle.getInt("value"));
                break;
            case R.id.btn_play_music_sdcard:
                // Sent when the activity reports no SD card, so the SD music button does not stay
                // selected.
                _ibMusicSD.setSelected(false);
                break;
            case R.id.pager_sd_music:
                // Builds a fresh list manager from the _fileList filled by fnQueryMusicList, then
                // opens the SD card music panel.
                _lullabyMgr = new LullabyFilelistMgr(_activity);
                _lullabyMgr.addFilelist(_fileList);
                _layoutPlayMusicSdcard.setVisibility(View.VISIBLE);
                break;
            case R.id.ib_mic:
                // Mic button selection follows the audio-out state reported through
                // onAudioOutStart and onAudioOutStop.
                _ibMic.setSelected(bundle.getBoolean("on"));
                break;
            }
        }
    };

    // --------------------------------------------------------------
    public UIRotateMenuMgr(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both constructors share init. Sizes and lists are set up later by initUI.
        init(context);
    }

    public UIRotateMenuMgr(Context context) {
        super(context);
        init(context);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The disc is drawn before the children, so every button paints on top of it. Because it
        // uses _py, the disc slides with the show and hide animation.
        canvas.drawCircle(_px, _py, _menuBgRadious, _menuBgPaint);
        super.dispatchDraw(canvas);
    }

    // --------------------------------------------------------------
    private void init(Context context) {

        // ---------------------------------------------------
        _globalVariable = (MainApplication) context.getApplicationContext();
        // The context must be the UICameraViewActivity hosting the buttons, or this cast throws
        // ClassCastException. Every findViewById below searches that activity.
        _activity = (UICameraViewActivity) context;
        _system = Core.getCoreInstance();
        // The device whose abilities and commands drive this menu comes from the application's
        // temporary profile.
        _device = (Device) _globalVariable.getTempProfile().getItem();

        // ---------------------------------------------------
        _detector = new GestureDetector(context, new UIRotateMenuMgr.GestureListener());

        // ---------------------------------------------------
        _screenWidth = getResources().getDisplayMetrics().widthPixels;
        _screenHeight = getResources().getDisplayMetrics().heightPixels;
        _density = getResources().getDisplayMetrics().density;
    }

    // --------------------------------------------------------------
    public void initUI(float high, float low, float radious, float margin_bottom) {
        // ---------------------------------------------------
        _menuBgPaint = new Paint();
        // Translucent black: alpha 0xCC over a black colour.
        _menuBgPaint.setColor(0xCC000000);
        _menuBgPaint.setStyle(Paint.Style.FILL);
        _menuBgPaint.setAntiAlias(true);

        // ---------------------------------------------------
        _menuBgHigh = ((float) _density * (float) high);
        _menuBgLow = ((float) _density * (float) low);
        _menuBgRadious = (float) _density * (float) radious;
        _marginBottom = (float) _density * (float) margin_bottom;

        // ---------------------------------------------------
        _px = _screenWidth >> 1;
        // The disc top sits at _py minus the radius, so high pixels of disc show above the bottom
        // margin. Example: screen 1920, density 3, high 100 (300 px), radius 150 (450 px), margin
        // 0 gives _pyOn = 1920 - 300 + 450 = 2070, with the top at 1620.
        _pyOn = _screenHeight - (_menuBgHigh) + _menuBgRadious - _marginBottom;
        // With low 40 (120 px) in the same example, _pyOff = 1920 - 120 + 450 = 2250. The
        // animation therefore travels 180 px.
        _pyOff = _screenHeight - _menuBgLow + _menuBgRadious - _marginBottom;
        // The menu starts closed, which matches the hidden buttons set below.
        _py = _pyOff;

        // ---------------------------------------------------
        initMainMenu();
        initSubMenu();
        initHideBtn();

        // ---------------------------------------------------
        showAllMainMenu(false);
        hideAllSubMenu();
    }

    // --------------------------------------------------------------
    private void initMainMenu() {
        _mainMenu.clear();
        _ibMic = (ImageButton) _activity.findViewById(R.id.ib_mic);
        _ibMic.setFocusableInTouchMode(false);
        _ibMic.setOnClickListener(this);
        // All ring interaction goes through the touch listener. It decides between a drag and a
        // tap.
        _ibMic.setOnTouchListener(_onTouchMainMenuListener);
        // Base ring order is mic, brightness, music, speaker, mute, night mode, then resolution
        // and preset when the device supports them.
        _mainMenu.add(_ibMic);

        // ---------------------------------------------------
        _ibBrightness = (ImageButton) _activity.findViewById(R.id.ib_brightness);
        _ibBrightness.setFocusableInTouchMode(false);
        _ibBrightness.setOnClickListener(this);
        _ibBrightness.setOnTouchListener(_onTouchMainMenuListener);
        _mainMenu.add(_ibBrightness);

        // ---------------------------------------------------
        _ibMusic = (ImageButton) _activity.findViewById(R.id.ib_music);
        _ibMusic.setFocusableInTouchMode(false);
        _ibMusic.setOnClickListener(this);
        _ibMusic.setOnTouchListener(_onTouchMainMenuListener);
        _mainMenu.add(_ibMusic);

        // ---------------------------------------------------
        _ibSpeaker = (ImageButton) _activity.findViewById(R.id.ib_speak);
        _ibSpeaker.setFocusableInTouchMode(false);
        _ibSpeaker.setOnClickListener(this);
        _ibSpeaker.setOnTouchListener(_onTouchMainMenuListener);
        _mainMenu.add(_ibSpeaker);

        // ---------------------------------------------------
        _ibMute = (ImageButton) _activity.findViewById(R.id.ib_mute);
        _ibMute.setFocusableInTouchMode(false);
        _ibMute.setOnClickListener(this);
        _ibMute.setOnTouchListener(_onTouchMainMenuListener);
        _mainMenu.add(_ibMute);

        // ---------------------------------------------------
        _ibNightMode = (ImageButton) _activity.findViewById(R.id.ib_nightmode);
        _ibNightMode.setFocusableInTouchMode(false);
        _ibNightMode.setOnClickListener(this);
        _ibNightMode.setOnTouchListener(_onTouchMainMenuListener);
        _mainMenu.add(_ibNightMode);

        // ---------------------------------------------------
        _ibResolution = (ImageButton) _activity.findViewById(R.id.ib_resolution);
        _ibResolution.setFocusableInTouchMode(false);
        _ibResolution.setOnClickListener(this);
        _ibResolution.setOnTouchListener(_onTouchMainMenuListener);
        // An unsupported resolution button is left out of _mainMenu, so the ring has one item
        // fewer and a smaller angular span.
        if (_device.isSupportHighResolution()) {
            _mainMenu.add(_ibResolution);
        } else {
            _ibResolution.setVisibility(View.INVISIBLE);
        }

        // ---------------------------------------------------
        _ibPreset = (ImageButton) _activity.findViewById(R.id.ib_preset);
        _ibPreset.setFocusableInTouchMode(false);
        _ibPreset.setOnClickListener(this);
        _ibPreset.setOnTouchListener(_onTouchMainMenuListener);
        if (_device.isSupportPT()) {
            _mainMenu.add(_ibPreset);
        } else {
            _ibPreset.setVisibility(View.INVISIBLE);
        }

        // ---------------------------------------
        _minAngle = (int) (_angle);
        // Example: all eight items give -50 + 7 * 25 = 125, while six items give -50 + 5 * 25 =
        // 75.
        _maxAngle = _minAngle + ((_mainMenu.size() - 1) * MAIN_MENU_ITEM_ANGLE);

        // ---------------------------------------------------
        _fixMainMenu.addAll(_mainMenu);
        // Each left shift moves the first item to the end, so mic reaches index 2 after size - 2
        // shifts. With eight items, six shifts give res, preset, mic, brightness, music, speaker,
        // mute, night. From _angle -50 that puts mic at 0 degrees, the top of the disc.
        while (_mainMenu.get(2) != _ibMic) {
            shiftMainMenu(false);
        }
    }

    // --------------------------------------------------------------
    private void initSubMenu() {
        _subMenuMusic.clear();
        _subMenuDayNightMode.clear();
        _subMenuResolution.clear();
        _subMenuPreset.clear();

        // ---------------------------------------------------
        _layoutPlayMusicSdcard = (RelativeLayout) _activity.findViewById(R.id.layout_play_music_sdcard);
        // The panel itself also uses the music listener. A click on it deselects every music
        // button, because the listener clears them all first.
        _layoutPlayMusicSdcard.setOnClickListener(_onClickSubMenuMusic);

        _ibPlaySDMusic = (ImageButton) _activity.findViewById(R.id.ib_play_sd_music);
        _ibPlaySDMusic.setOnClickListener(_onClickSubMenuMusic);

        _ibCloseSDMusic = (ImageButton) _activity.findViewById(R.id.ib_close_play_music_sdcard);
        _ibCloseSDMusic.setOnClickListener(_onClickSubMenuMusic);

        _ibMusicStop = (ImageButton) _activity.findViewById(R.id.btn_stop_music);
        _ibMusicStop.setOnClickListener(_onClickSubMenuMusic);
        // Music order is stop, tracks 1 to 5, all, then SD. That gives seven or eight items,
        // depending on SD card support.
        _subMenuMusic.add(_ibMusicStop);

        _ibMusic1 = (ImageButton) _activity.findViewById(R.id.btn_music_1);
        _ibMusic1.setOnClickListener(_onClickSubMenuMusic);
        _subMenuMusic.add(_ibMusic1);

        _ibMusic2 = (ImageButton) _activity.findViewById(R.id.btn_music_2);
        _ibMusic2.setOnClickListener(_onClickSubMenuMusic);
        _subMenuMusic.add(_ibMusic2);

        _ibMusic3 = (ImageButton) _activity.findViewById(R.id.btn_music_3);
        _ibMusic3.setOnClickListener(_onClickSubMenuMusic);
        _subMenuMusic.add(_ibMusic3);

        _ibMusic4 = (ImageButton) _activity.findViewById(R.id.btn_music_4);
        _ibMusic4.setOnClickListener(_onClickSubMenuMusic);
        _subMenuMusic.add(_ibMusic4);

        _ibMusic5 = (ImageButton) _activity.findViewById(R.id.btn_music_5);
        _ibMusic5.setOnClickListener(_onClickSubMenuMusic);
        _subMenuMusic.add(_ibMusic5);

        _ibMusicAll = (ImageButton) _activity.findViewById(R.id.btn_play_music_all);
        _ibMusicAll.setOnClickListener(_onClickSubMenuMusic);
        _subMenuMusic.add(_ibMusicAll);

        // ---------------------------------------
        _ibMusicSD = (ImageButton) _activity.findViewById(R.id.btn_play_music_sdcard);
        _ibMusicSD.setOnClickListener(_onClickSubMenuMusic);
        if (_device.isSupportSdCard()) {
            _subMenuMusic.add(_ibMusicSD);
        } else {
            // GONE is used here rather than INVISIBLE, but the button is also left out of the
            // list, so layout never places it.
            _ibMusicSD.setVisibility(View.GONE);
        }

        // ---------------------------------------------------
        setSubMenuVisible(_subMenuMusic, false);

        // ---------------------------------------------------
        _ib720p = (ImageButton) _activity.findViewById(R.id.ib_720p);
        _ib720p.setOnClickListener(_onClickResolution);
        // Buttons sit at indexes 0 and 2 and labels at 1 and 3. Save and restore convert between
        // these indexes and a 0 or 1 choice.
        _subMenuResolution.add(_ib720p);
        _tv720p = (TextView) _activity.findViewById(R.id.tv_720p);
        _subMenuResolution.add(_tv720p);

        _ib360p = (ImageButton) _activity.findViewById(R.id.ib_360p);
        _ib360p.setOnClickListener(_onClickResolution);
        _subMenuResolution.add(_ib360p);
        _tv360p = (TextView) _activity.findViewById(R.id.tv_360p);
        _subMenuResolution.add(_tv360p);

        // ---------------------------------------------------
        setSubMenuVisible(_subMenuResolution, false);

        // ---------------------------------------------------
        _ibPresetP1 = (ImageButton) _activity.findViewById(R.id.btn_preset_pt1);
        _ibPresetP1.setOnClickListener(_onClickSubMenuPreset);
        _subMenuPreset.add(_ibPresetP1);

        _ibPresetP2 = (ImageButton) _activity.findViewById(R.id.btn_preset_pt2);
        _ibPresetP2.setOnClickListener(_onClickSubMenuPreset);
        _subMenuPreset.add(_ibPresetP2);

        _ibPresetP3 = (ImageButton) _activity.findViewById(R.id.btn_preset_pt3);
        _ibPresetP3.setOnClickListener(_onClickSubMenuPreset);
        _subMenuPreset.add(_ibPresetP3);

        _ibPresetP4 = (ImageButton) _activity.findViewById(R.id.btn_preset_pt4);
        _ibPresetP4.setOnClickListener(_onClickSubMenuPreset);
        _subMenuPreset.add(_ibPresetP4);

        _ibPresetP5 = (ImageButton) _activity.findViewById(R.id.btn_preset_pt5);
        _ibPresetP5.setOnClickListener(_onClickSubMenuPreset);
        _subMenuPreset.add(_ibPresetP5);

        _ibPresetAutoPan = (ImageButton) _activity.findViewById(R.id.btn_preset_autopan);
        _ibPresetAutoPan.setOnClickListener(_onClickSubMenuPreset);
        _subMenuPreset.add(_ibPresetAutoPan);

        _ibPresetSet = (ImageButton) _activity.findViewById(R.id.btn_preset_set);
        _ibPresetSet.setOnClickListener(_onClickSubMenuPreset);
        _subMenuPreset.add(_ibPresetSet);

        // ---------------------------------------------------
        setSubMenuVisible(_subMenuPreset, false);

        // ---------------------------------------------------
        _ibPresetSetBack = (ImageButton) _activity.findViewById(R.id.btn_preset_set_back);
        _ibPresetSetBack.setOnClickListener(_onClickSubMenuPresetSet);
        _subMenuPresetSet.add(_ibPresetSetBack);

        _ibPresetSetP1 = (ImageButton) _activity.findViewById(R.id.btn_preset_set_pt1);
        _ibPresetSetP1.setOnClickListener(_onClickSubMenuPresetSet);
        _subMenuPresetSet.add(_ibPresetSetP1);

        _ibPresetSetP2 = (ImageButton) _activity.findViewById(R.id.btn_preset_set_pt2);
        _ibPresetSetP2.setOnClickListener(_onClickSubMenuPresetSet);
        _subMenuPresetSet.add(_ibPresetSetP2);

        _ibPresetSetP3 = (ImageButton) _activity.findViewById(R.id.btn_preset_set_pt3);
        _ibPresetSetP3.setOnClickListener(_onClickSubMenuPresetSet);
        _subMenuPresetSet.add(_ibPresetSetP3);

        _ibPresetSetP4 = (ImageButton) _activity.findViewById(R.id.btn_preset_set_pt4);
        _ibPresetSetP4.setOnClickListener(_onClickSubMenuPresetSet);
        _subMenuPresetSet.add(_ibPresetSetP4);

        _ibPresetSetP5 = (ImageButton) _activity.findViewById(R.id.btn_preset_set_pt5);
        _ibPresetSetP5.setOnClickListener(_onClickSubMenuPresetSet);
        _subMenuPresetSet.add(_ibPresetSetP5);

        // ---------------------------------------------------
        setSubMenuVisible(_subMenuPresetSet, false);

        // ---------------------------------------------------
        _ibPresetCancel = (ImageButton) _activity.findViewById(R.id.btn_preset_cancel);
        _ibPresetCancel.setOnClickListener(_onClickSubMenuPresetYesNo);
        _subMenuPresetYesNo.add(_ibPresetCancel);

        _ibPresetOk = (ImageButton) _activity.findViewById(R.id.btn_preset_ok);
        _ibPresetOk.setOnClickListener(_onClickSubMenuPresetYesNo);
        _subMenuPresetYesNo.add(_ibPresetOk);

        // ---------------------------------------------------
        setSubMenuVisible(_subMenuPresetYesNo, false);

        // ---------------------------------------------------
        _ibDayNightModeAuto = (ImageButton) _activity.findViewById(R.id.btn_nightmode_audo);
        _ibDayNightModeAuto.setOnClickListener(_onClickSubMenuDayNightMode);
        _subMenuDayNightMode.add(_ibDayNightModeAuto);

        _ibDayNightModeDay = (ImageButton) _activity.findViewById(R.id.btn_nightmode_day);
        _ibDayNightModeDay.setOnClickListener(_onClickSubMenuDayNightMode);
        _subMenuDayNightMode.add(_ibDayNightModeDay);

        _ibDayNightModeNight = (ImageButton) _activity.findViewById(R.id.btn_nightmode_night);
        _ibDayNightModeNight.setOnClickListener(_onClickSubMenuDayNightMode);
        _subMenuDayNightMode.add(_ibDayNightModeNight);

        // ---------------------------------------------------
        setSubMenuVisible(_subMenuDayNightMode, false);

        // ---------------------------------------------------
        _ivBrightnessLow = (ImageView) _activity.findViewById(R.id.iv_brightness_low);
        _subMenuBrightness.add(_ivBrightnessLow);

        _seekArcBrightness = (SeekArc) _activity.findViewById(R.id.seekarc_brighness);
        _seekArcBrightness.setOnSeekArcChangeListener(_onSeekChangeSubMenuBrightness);
        _subMenuBrightness.add(_seekArcBrightness);

        _ivBrightnessHigh = (ImageView) _activity.findViewById(R.id.iv_brightness_high);
        _subMenuBrightness.add(_ivBrightnessHigh);

        // ---------------------------------------------------
        setSubMenuVisible(_subMenuBrightness, false);

        // ---------------------------------------------------
        _ivSpeakerLow = (ImageView) _activity.findViewById(R.id.iv_speaker_low);
        _subMenuSpeaker.add(_ivSpeakerLow);

        _seekArcSpeaker = (SeekArc) _activity.findViewById(R.id.seekarc_speaker);
        _seekArcSpeaker.setOnSeekArcChangeListener(_onSeekChangeSubMenuSpeaker);
        _subMenuSpeaker.add(_seekArcSpeaker);

        _ivSpeakerHigh = (ImageView) _activity.findViewById(R.id.iv_speaker_high);
        _subMenuSpeaker.add(_ivSpeakerHigh);

        setSubMenuVisible(_subMenuSpeaker, false);

        // ---------------------------------------------------
        _subMenu.clear();
        // These indexes are the sub menu states saved and restored.
        _subMenu.add(ID_Defs.MENU_POS_BRIGHTNESS, _subMenuBrightness);
        // List.add(index, ...) inserts at that index, so each MENU_POS constant must be no larger
        // than the list size at its call. setSubMenuVisible later finds these positions with
        // indexOf.
        _subMenu.add(ID_Defs.MENU_POS_MUSIC, _subMenuMusic);
        _subMenu.add(ID_Defs.MENU_POS_SPEAKER, _subMenuSpeaker);
        _subMenu.add(ID_Defs.MENU_POS_DAYNIGHTMODE, _subMenuDayNightMode);
        _subMenu.add(ID_Defs.MENU_POS_RESOLUTION, _subMenuResolution);
        _subMenu.add(ID_Defs.MENU_POS_PRESET, _subMenuPreset);
        _subMenu.add(ID_Defs.MENU_POS_PRESETSET, _subMenuPresetSet);
        _subMenu.add(ID_Defs.MENU_POS_PRESETYESNO, _subMenuPresetYesNo);
    }

    // --------------------------------------------------------------
    private void initHideBtn() {
        _ibShowHide = (ImageButton) _activity.findViewById(R.id.ib_show_hide);
        // The toggle button is raised by the same bottom margin as the disc.
        _ibShowHide.setY(_ibShowHide.getY() - _marginBottom);
        _ibShowHide.setFocusableInTouchMode(false);
        _ibShowHide.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag first makes the hideAllSubMenu run by the animation also hide
                // the preset confirm pair.
                _showYesNoIcon = false;
                // When hidden, it opens; otherwise it closes. Either way the animated path is
                // used.
                setMenuShow(isMenuHidden(), true);
            }
        });
    }

    // --------------------------------------------------------------
    private void setSubMenuVisible(List<View> subMenu, boolean enable) {
        // A null list is skipped and leaves _subMenuState unchanged. Mic and mute pass null
        // because they have no sub menu.
        if (subMenu != null) {
            for (View view : subMenu) {
                view.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
            }
            if (enable) {
                // Any hide call sets the state to -1, even if another list is still visible. When
                // switching lists, callers hide first and show last so the state ends on the shown
                // list.
                _subMenuState = _subMenu.indexOf(subMenu);
            } else {
                _subMenuState = -1;
            }
        }
    }

    // --------------------------------------------------------------
    private void hideAllSubMenu() {
        setSubMenuVisible(_subMenuMusic, false);
        setSubMenuVisible(_subMenuDayNightMode, false);
        setSubMenuVisible(_subMenuResolution, false);
        setSubMenuVisible(_subMenuPreset, false);
        setSubMenuVisible(_subMenuPresetSet, false);
        // Brightness and speaker are hidden after this call, so _subMenuState always ends at -1
        // even when the confirm pair stays visible. onSaveInstanceState detects that case through
        // the pair's visibility.
        setSubMenuVisible(_subMenuPresetYesNo, _showYesNoIcon);
        setSubMenuVisible(_subMenuBrightness, false);
        setSubMenuVisible(_subMenuSpeaker, false);

        // ---------------------------------------------------
        _showYesNoIcon = false;
        _ibMusicSelected = null;
    }

    // --------------------------------------------------------------
    private void shiftMainMenu(boolean clockwise) {
        View view;
        // Clockwise moves the last item to the front; counterclockwise moves the first item to the
        // back. Items keep their relative order either way.
        if (clockwise) {
            view = _mainMenu.remove(_mainMenu.size() - 1);
            _mainMenu.add(0, view);
        } else {
            view = _mainMenu.remove(0);
            _mainMenu.add(_mainMenu.size(), view);
        }
    }

    // --------------------------------------------------------------
    private void onMainMenuLayoutChanged(int l, int t, int r, int b) {
        // Wrap items around once the turntable rotates past either end
        if (_angle < _minAngle - MAIN_MENU_ITEM_ANGLE) {
            // Adding one item angle while moving the front item to the back leaves every icon
            // where it was. Only the list and angle bookkeeping change.
            _angle += MAIN_MENU_ITEM_ANGLE;
            shiftMainMenu(false);
        } else if (_angle + (_mainMenu.size() * MAIN_MENU_ITEM_ANGLE) > _maxAngle + MAIN_MENU_ITEM_ANGLE) {
            _angle -= MAIN_MENU_ITEM_ANGLE;
            shiftMainMenu(true);
        }

        // ---------------------------------------------------
        int t_angle = (int) _angle;

        // ---------------------------------------------------
        for (View view : _mainMenu) {
            // These sizes come from measureChildren in onMeasure.
            int height = view.getMeasuredHeight();
            int width = view.getMeasuredWidth();

            _mainMenuIconRadious = width >> 1;
            // Icons sit inside the disc, 20 px in from its edge.
            _mainMenuIconToCenter = _menuBgRadious - _mainMenuIconRadious - 20.0f;

            // Angles run clockwise from straight up: x = px + d*sin and y = py - d*cos. At 0
            // degrees the icon is centered directly above the disc center.
            float cos_radian = (float) (Math.cos(t_angle * ONE_DEGREE_IN_RADIANS));
            float sin_radian = (float) (Math.sin(t_angle * ONE_DEGREE_IN_RADIANS));

            // Subtracting the icon half-width makes the computed point the icon's center instead
            // of its top-left corner.
            view.setX(_px + _mainMenuIconToCenter * sin_radian - _mainMenuIconRadious);
            view.setY(_py - _mainMenuIconToCenter * cos_radian - _mainMenuIconRadious);
            // Each icon is tilted by its own angle, so it stays aligned with the ring.
            view.setRotation(t_angle);
            t_angle += MAIN_MENU_ITEM_ANGLE;
            view.layout(l, t, width, height);
        }
    }

    // --------------------------------------------------------------
    private void onSubMenuPresetLayoutChanged(int l, int t, int r, int b) {
        // Sub menu icons fan outside the disc, centered on 0 degrees, 18 degrees apart. Seven
        // preset items start at -(3 * 18) = -54 and end at 54.
        double base_angle = 0 - ((_subMenuPreset.size() / 2) * 18);
        if ((_subMenuPreset.size() % 2) == 0) {
            // For an even count, the half step centers the fan.
            base_angle += 9;
        }

        for (View view : _subMenuPreset) {
            int height = view.getMeasuredHeight();
            int width = view.getMeasuredWidth();

            _subMenuIconRadious = width >> 1;
            // Sub menu icons sit outside the disc edge: radius plus the icon half-width plus 20
            // px.
            _mainMenuIconToCenter = _menuBgRadious + _subMenuIconRadious + 20.0f;

            float cos_radian = (float) (Math.cos(base_angle * ONE_DEGREE_IN_RADIANS));
            float sin_radian = (float) (Math.sin(base_angle * ONE_DEGREE_IN_RADIANS));

            view.setX(_px + _mainMenuIconToCenter * sin_radian - _subMenuIconRadious);
            view.setY(_py - _mainMenuIconToCenter * cos_radian - _subMenuIconRadious);
            view.setRotation((float) base_angle);
            base_angle += 18;

            view.layout(l, t, width, height);
        }

        // ---------------------------------------------------
        base_angle = 0 - ((_subMenuPresetSet.size() / 2) * 16);
        if ((_subMenuPresetSet.size() % 2) == 0) {
            base_angle += 8;
        }

        for (View view : _subMenuPresetSet) {
            int height = view.getMeasuredHeight();
            int width = view.getMeasuredWidth();

            _subMenuIconRadious = width >> 1;
            _mainMenuIconToCenter = _menuBgRadious + _subMenuIconRadious + 20.0f;

            float cos_radian = (float) (Math.cos(base_angle * ONE_DEGREE_IN_RADIANS));
            float sin_radian = (float) (Math.sin(base_angle * ONE_DEGREE_IN_RADIANS));

            view.setX(_px + _mainMenuIconToCenter * sin_radian - _subMenuIconRadious);
            view.setY(_py - _mainMenuIconToCenter * cos_radian - _subMenuIconRadious);
            view.setRotation((float) base_angle);
            base_angle += 16;

            view.layout(l, t, width, height);
        }

        // ---------------------------------------------------
        base_angle = 0 - ((_subMenuPresetYesNo.size() / 2) * 20);
        if ((_subMenuPresetYesNo.size() % 2) == 0) {
            base_angle += 10;
        }

        for (View view : _subMenuPresetYesNo) {
            int height = view.getMeasuredHeight();
            int width = view.getMeasuredWidth();

            _subMenuIconRadious = width >> 1;
            _mainMenuIconToCenter = _menuBgRadious + _subMenuIconRadious + 20.0f;

            float cos_radian = (float) (Math.cos(base_angle * ONE_DEGREE_IN_RADIANS));
            float sin_radian = (float) (Math.sin(base_angle * ONE_DEGREE_IN_RADIANS));

            view.setX(_px + _mainMenuIconToCenter * sin_radian - _subMenuIconRadious);
            view.setY(_py - _mainMenuIconToCenter * cos_radian - _subMenuIconRadious);
            view.setRotation((float) base_angle);
            base_angle += 20;

            view.layout(l, t, width, height);
        }
    }

    // --------------------------------------------------------------
    private void onSubMenuMusicLayoutChanged(int l, int t, int r, int b) {
        // Seven music items give -45 to 45 in 15-degree steps. Eight items give -60 + 7 = -53, so
        // the fan runs to 52.
        double base_angle = 0 - ((_subMenuMusic.size() / 2) * 15);
        if ((_subMenuMusic.size() % 2) == 0) {
            base_angle += 7;
        }

        for (View view : _subMenuMusic) {
            int height = view.getMeasuredHeight();
            int width = view.getMeasuredWidth();

            _subMenuIconRadious = width >> 1;
            _mainMenuIconToCenter = _menuBgRadious + _subMenuIconRadious + 20.0f;

            float cos_radian = (float) (Math.cos(base_angle * ONE_DEGREE_IN_RADIANS));
            float sin_radian = (float) (Math.sin(base_angle * ONE_DEGREE_IN_RADIANS));

            view.setX(_px + _mainMenuIconToCenter * sin_radian - _subMenuIconRadious);
            view.setY(_py - _mainMenuIconToCenter * cos_radian - _subMenuIconRadious);
            view.setRotation((float) base_angle);
            base_angle += 15;

            view.layout(l, t, width, height);
        }
    }

    // --------------------------------------------------------------
    private void onSubMenuNightModeLayoutChanged(int l, int t, int r, int b) {
        // Three mode buttons land at -20, 0 and 20 degrees.
        double base_angle = 0 - ((_subMenuDayNightMode.size() / 2) * 20);
        if ((_subMenuDayNightMode.size() % 2) == 0) {
            base_angle += 10;
        }

        for (View view : _subMenuDayNightMode) {
            int height = view.getMeasuredHeight();
            int width = view.getMeasuredWidth();

            _subMenuIconRadious = width >> 1;
            _mainMenuIconToCenter = _menuBgRadious + _subMenuIconRadious + 20.0f;

            float cos_radian = (float) (Math.cos(base_angle * ONE_DEGREE_IN_RADIANS));
            float sin_radian = (float) (Math.sin(base_angle * ONE_DEGREE_IN_RADIANS));

            view.setX(_px + _mainMenuIconToCenter * sin_radian - _subMenuIconRadious);
            view.setY(_py - _mainMenuIconToCenter * cos_radian - _subMenuIconRadious);
            view.setRotation((float) base_angle);
            base_angle += 20;

            view.layout(l, t, width, height);
        }
    }

    // --------------------------------------------------------------
    private void onSubMenuBrightnessLayoutChanged(int l, int t, int r, int b) {
        // Elements are read by position, so the brightness list must keep its low, seek, high
        // order.
        View low_view = _subMenuBrightness.get(0);
        View seek_view = _subMenuBrightness.get(1);
        View high_view = _subMenuBrightness.get(2);

        ViewGroup.LayoutParams params = seek_view.getLayoutParams();
        int height = seek_view.getMeasuredHeight();
        int width = seek_view.getMeasuredWidth();

        // ---------------------------------------------------
        int t_area = (int) (_menuBgRadious + 20.0f) + seek_view.getPaddingTop();

        seek_view.setX(_px - t_area);
        seek_view.setY(_py - t_area);
        params.width = t_area * 2;
        params.height = t_area * 2;
        seek_view.setLayoutParams(params);
        seek_view.layout(0, 0, width, height);

        // Low/high icons use the distance left by the previous sub menu layout
        int shift = low_view.getMeasuredWidth() >> 1;
        int t_radius = (int) (_menuBgRadious + 20.0f);

        float cos_radian = (float) (Math.cos(-35 * ONE_DEGREE_IN_RADIANS));
        float sin_radian = (float) (Math.sin(-35 * ONE_DEGREE_IN_RADIANS));

        // Because onLayout lays out night mode right before this, the distance is the disc radius
        // plus half a night mode icon plus 20 px. The low icon sits at -35 degrees.
        low_view.setX(_px + _mainMenuIconToCenter * sin_radian - shift);
        low_view.setY(_py - _mainMenuIconToCenter * cos_radian - shift);
        low_view.setRotation(-35);
        low_view.layout(0, 0, low_view.getMeasuredWidth(), low_view.getMeasuredHeight());

        // ---------------------------------------------------
        cos_radian = (float) (Math.cos(35 * ONE_DEGREE_IN_RADIANS));
        sin_radian = (float) (Math.sin(35 * ONE_DEGREE_IN_RADIANS));

        // The high icon mirrors the low one at 35 degrees and is centered with the same
        // half-width.
        high_view.setX(_px + _mainMenuIconToCenter * sin_radian - shift);
        high_view.setY(_py - _mainMenuIconToCenter * cos_radian - shift);
        high_view.setRotation(35);
        high_view.layout(0, 0, high_view.getMeasuredWidth(), high_view.getMeasuredHeight());
    }

    // --------------------------------------------------------------
    private void onSubMenuSpeakerLayoutChanged(int l, int t, int r, int b) {
        // Mirrors the brightness layout, using the speaker list's low, seek, high order.
        View low_view = _subMenuSpeaker.get(0);
        View seek_view = _subMenuSpeaker.get(1);
        View high_view = _subMenuSpeaker.get(2);

        ViewGroup.LayoutParams params = seek_view.getLayoutParams();
        int height = seek_view.getMeasuredHeight();
        int width = seek_view.getMeasuredWidth();

        // ---------------------------------------------------
        int t_area = (int) (_menuBgRadious + 20.0f) + seek_view.getPaddingTop();

        seek_view.setX(_px - t_area);
        seek_view.setY(_py - t_area);
        params.width = t_area * 2;
        params.height = t_area * 2;
        seek_view.setLayoutParams(params);
        seek_view.layout(0, 0, width, height);

        // Low/high icons use the distance left by the previous sub menu layout
        int shift = low_view.getMeasuredWidth() >> 1;
        int t_radius = (int) (_menuBgRadious + 20.0f);

        float cos_radian = (float) (Math.cos(-35 * ONE_DEGREE_IN_RADIANS));
        float sin_radian = (float) (Math.sin(-35 * ONE_DEGREE_IN_RADIANS));

        // Brightness layout does not write the shared distance, so this reads the same night mode
        // value.
        low_view.setX(_px + _mainMenuIconToCenter * sin_radian - shift);
        low_view.setY(_py - _mainMenuIconToCenter * cos_radian - shift);
        low_view.setRotation(-35);
        low_view.layout(0, 0, low_view.getMeasuredWidth(), low_view.getMeasuredHeight());

        // ---------------------------------------------------
        cos_radian = (float) (Math.cos(35 * ONE_DEGREE_IN_RADIANS));
        sin_radian = (float) (Math.sin(35 * ONE_DEGREE_IN_RADIANS));

        high_view.setX(_px + _mainMenuIconToCenter * sin_radian - shift);
        high_view.setY(_py - _mainMenuIconToCenter * cos_radian - shift);
        high_view.setRotation(35);
        high_view.layout(0, 0, high_view.getMeasuredWidth(), high_view.getMeasuredHeight());
    }

    // --------------------------------------------------------------
    private void onSubMenuResolutionLayoutChanged(int l, int t, int r, int b) {
        // Four entries divided by 4 give -20, plus the half step gives -10. The 720p pair lands at
        // -10 and the 360p pair at 10.
        double base_angle = 0 - ((_subMenuResolution.size() / 4) * 20);
        if ((_subMenuResolution.size() % 2) == 0) {
            base_angle += 10;
        }
        boolean text = false;

        for (View view : _subMenuResolution) {
            int height = view.getMeasuredHeight();
            int width = view.getMeasuredWidth();

            _subMenuIconRadious = width >> 1;
            _mainMenuIconToCenter = _menuBgRadious + _subMenuIconRadious + 20.0f;

            float cos_radian = (float) (Math.cos(base_angle * ONE_DEGREE_IN_RADIANS));
            float sin_radian = (float) (Math.sin(base_angle * ONE_DEGREE_IN_RADIANS));

            view.setX(_px + _mainMenuIconToCenter * sin_radian - _subMenuIconRadious);
            view.setY(_py - _mainMenuIconToCenter * cos_radian - _subMenuIconRadious);
            view.setRotation((float) base_angle);

            // A button and its label share the same angle
            if (text) {
                base_angle += 20;
            }

            // ---------------------------------------------------
            if (text) {
                text = false;
            } else {
                text = true;
            }

            // Every resolution entry, label or button, is placed on the ring at the angle computed
            // above.
            view.layout(l, t, width, height);
        }
    }

    // --------------------------------------------------------------
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Every list is laid out on each pass, visible or not. Night mode must come before
        // brightness and speaker, which read the icon distance it leaves behind.
        onMainMenuLayoutChanged(l, t, r, b);
        onSubMenuPresetLayoutChanged(l, t, r, b);
        onSubMenuMusicLayoutChanged(l, t, r, b);
        onSubMenuNightModeLayoutChanged(l, t, r, b);
        onSubMenuBrightnessLayoutChanged(l, t, r, b);
        onSubMenuSpeakerLayoutChanged(l, t, r, b);
        onSubMenuResolutionLayoutChanged(l, t, r, b);
    }

    // --------------------------------------------------------------
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the parent's spec size in both directions, then measures the children so the
        // layout helpers can read their measured sizes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);

        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    // --------------------------------------------------------------
    private int measureWidth(int pWidthMeasureSpec) {
        int result = 0;
        int widthMode = MeasureSpec.getMode(pWidthMeasureSpec);
        int widthSize = MeasureSpec.getSize(pWidthMeasureSpec);

        // Only a default branch exists, so the spec size is returned for every mode.
        switch (widthMode) {
        default:
            result = widthSize;
            break;
        }
        return result;
    }

    // --------------------------------------------------------------
    private int measureHeight(int pHeightMeasureSpec) {
        int result = 0;
        int heightMode = MeasureSpec.getMode(pHeightMeasureSpec);
        int heightSize = MeasureSpec.getSize(pHeightMeasureSpec);

        switch (heightMode) {
        default:
            result = heightSize;
            break;
        }
        return result;
    }

    // --------------------------------------------------------------
    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Both thresholds are in pixels and compared against absolute values.
         */
        private static final int SWIPE_THRESHOLD = 10;
        private static final int SWIPE_VELOCITY_THRESHOLD = 10;

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true makes OnTouchMainMenuListener report the down as consumed, so the
            // button keeps getting the rest of the gesture.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY) {
            boolean result = false;
            try {
                // e1 is the gesture's down event, so the diffs measure total travel. distanceX is
                // only the movement since the previous callback.
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();

                if (Math.abs(diffX) > Math.abs(diffY)) {
                    // A step counts only when total horizontal travel exceeds 10 px and the latest
                    // movement also exceeds 10 px. Each accepted callback turns the ring exactly 5
                    // degrees, whatever the speed.
                    if (Math.abs(diffX) > SWIPE_THRESHOLD
                            && Math.abs(distanceX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            _rotateClockwise = true;
                            _angle += 5;
                            // Clearing the down view marks the gesture as a drag. The following
                            // ACTION_UP then snaps the ring instead of selecting the item.
                            _lastGestureClickView = null;
                        } else {
                            _rotateClockwise = false;
                            _angle -= 5;
                            _lastGestureClickView = null;
                        }
                        // The new _angle takes effect in the next onLayout.
                        requestLayout();
                        invalidate();
                    }
                } else {
                    if (Math.abs(diffY) > SWIPE_THRESHOLD
                            && Math.abs(distanceY) > SWIPE_VELOCITY_THRESHOLD) {

                    }
                }
                result = true;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return result;
        }
    }

    // --------------------------------------------------------------
    private void startRotateBack(final int start, final int end) {
        // Turns the ring from start to end in 5-degree steps paced by a background thread. Each
        // step is applied on the UI thread, which then lays out again.
        new Thread(new Runnable() {
            public void run() {
                int mStart = start;
                int mEnd = end;
                // _angle starts at -50 and only ever changes by 5 or 25, so start and end are
                // multiples of 5. The loop reaches end exactly and stops.
                int step = 5;
                if (mStart > mEnd) {
                    step = -step;
                }
                while (mStart != mEnd) {
                    final int t_step = step;
                    // The loop counts its own steps. The UI-thread runnable adds each delta to
                    // whatever _angle is at that moment.
                    mStart += step;
                    _activity.runOnUiThread(new Runnable() {
                        public void run() {
                            _angle += t_step;
                            requestLayout();
                            invalidate();
                        }
                    });
                    try {
                        // About 10 ms between steps. A 50-degree turn takes ten steps.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    // --------------------------------------------------------------
    private void showAllMainMenu(boolean enable) {
        // Resolution and preset stay invisible when the device lacks them, matching initMainMenu.
        int state = View.INVISIBLE;
        if (enable) {
            state = View.VISIBLE;
        }
        _ibMic.setVisibility(state);
        _ibBrightness.setVisibility(state);
        _ibSpeaker.setVisibility(state);
        _ibMute.setVisibility(state);
        _ibMusic.setVisibility(state);
        _ibNightMode.setVisibility(state);
        if (_device.isSupportHighResolution()) {
            _ibResolution.setVisibility(state);
        }
        if (_device.isSupportPT()) {
            _ibPreset.setVisibility(state);
        }
    }

    // --------------------------------------------------------------
    private void unSelectAllMainMenu() {
        for (View view : _mainMenu) {
            // Mic and mute keep their selection, which tracks audio state rather than an open sub
            // menu.
            if (view != _ibMic && view != _ibMute) {
                view.setSelected(false);
            }
        }
    }

    // --------------------------------------------------------------
    private void setMenuShow(boolean to_show, boolean with_ani) {
        if (with_ani) {
            showTurntable(to_show);
        } else {
            // The instant path changes the icon, buttons and _py directly. It does not relayout,
            // so callers request the layout themselves.
            ImageButton view = _ibShowHide;
            if (to_show) {
                if (_system.isTablet()) {
                    view.setImageResource(R.drawable.tray_close_icon_pad);
                } else {
                    view.setImageResource(R.drawable.tray_close_icon);
                }
                showAllMainMenu(true);
                hideAllSubMenu();
                unSelectAllMainMenu();
                _py = _pyOn;
            } else {
                if (_system.isTablet()) {
                    view.setImageResource(R.drawable.tray_open_icon_pad);
                } else {
                    view.setImageResource(R.drawable.tray_open_icon);
                }
                showAllMainMenu(false);
                hideAllSubMenu();
                unSelectAllMainMenu();
                _py = _pyOff;
            }
        }

        // ---------------------------------------------------
        if (!to_show) {
            _activity.showPTControl(false);
            _activity.showEventState(true);
        } else {
            // Mute selection is read from the activity's stream volume each time the menu opens.
            _ibMute.setSelected(!_activity.isStreamVolumeOn());
            _activity.showPTControl(false);
            _activity.showEventState(false);
        }
    }

    // --------------------------------------------------------------
    public void showTurntable(final boolean to_show) {
        // Only one slide runs at a time. A call made while one is running is dropped.
        if (_isRunningAnimation) {
            return;
        }

        // ---------------------------------------------------
        _isRunningAnimation = true;

        // ---------------------------------------------------
        new Thread(new Runnable() {
            public void run() {
                // When opening, buttons are shown before the disc rises. When closing, they are
                // hidden only after it has dropped.
                if (to_show) {
                    _activity.runOnUiThread(new Runnable() {
                        public void run() {
                            ImageButton view = _ibShowHide;
                            if (_system.isTablet()) {
                                view.setImageResource(R.drawable.tray_close_icon_pad);
                            } else {
                                view.setImageResource(R.drawable.tray_close_icon);
                            }
                            showAllMainMenu(true);
                            hideAllSubMenu();
                            unSelectAllMainMenu();
                        }
                    });
                    // _py moves 2 px per step with a short pause between steps. Each step posts a
                    // relayout. With the 180 px example from initUI, that is 90 steps.
                    while ((_py -= 2) > _pyOn) {
                        _activity.runOnUiThread(new Runnable() {
                            public void run() {
                                requestLayout();
                                invalidate();
                            }
                        });
                        BabyCamUtil.TakeANap(1);
                    }
                    // Steps of 2 px can pass the target, so _py is set to the exact end value.
                    _py = _pyOn;
                } else {
                    while ((_py += 2) < _pyOff) {
                        _activity.runOnUiThread(new Runnable() {
                            public void run() {
                                requestLayout();
                                invalidate();
                            }
                        });
                        BabyCamUtil.TakeANap(1);
                    }
                    _py = _pyOff;
                    _activity.runOnUiThread(new Runnable() {
                        public void run() {
                            ImageButton view = _ibShowHide;
                            if (_system.isTablet()) {
                                view.setImageResource(R.drawable.tray_open_icon_pad);
                            } else {
                                view.setImageResource(R.drawable.tray_open_icon);
                            }
                            showAllMainMenu(false);
                            hideAllSubMenu();
                            unSelectAllMainMenu();
                        }
                    });
                }

                // ---------------------------------------------------
                _isRunningAnimation = false;
            }
        }).start();
    }

    // --------------------------------------------------------------
    private boolean isMenuHidden() {
        // Both values are truncated before comparing. Mid-slide, the menu counts as not hidden.
        return (int) _py == (int) _pyOff;
    }

    // --------------------------------------------------------------
    private void switchToMainMenu(View view, List<View> subMenu) {
        // ---------------------------------------------------
        if (view == _ibMic) {
            // The caller has already hidden every sub menu. Mic only clears the other ring
            // selections before toggling itself.
            _ibMusic.setSelected(false);
            _ibPreset.setSelected(false);
            _ibResolution.setSelected(false);
            _ibNightMode.setSelected(false);
            _ibBrightness.setSelected(false);
            _ibSpeaker.setSelected(false);

            _ibMic.setSelected(!_ibMic.isSelected());
            // Selecting mic calls startSpeaker on the device and deselecting it calls stopSpeaker,
            // with the waiting cursor shown first.
            _activity.showWaitingCursor();
            if (_ibMic.isSelected()) {
                _device.startSpeaker();
            } else {
                _device.stopSpeaker();
            }
        } else if (view == _ibMute) {
            _ibMusic.setSelected(false);
            _ibPreset.setSelected(false);
            _ibResolution.setSelected(false);
            _ibNightMode.setSelected(false);
            _ibBrightness.setSelected(false);
            _ibSpeaker.setSelected(false);

            _ibMute.setSelected(!_ibMute.isSelected());
        } else {
            // Tapping the selected item closes its sub menu. Tapping another item moves the
            // selection to it and opens its list.
            if (view.isSelected()) {
                view.setSelected(false);
                setSubMenuVisible(subMenu, false);
            } else {
                _ibMusic.setSelected(false);
                _ibPreset.setSelected(false);
                _ibResolution.setSelected(false);
                _ibNightMode.setSelected(false);
                _ibBrightness.setSelected(false);
                _ibSpeaker.setSelected(false);

                view.setSelected(true);
                setSubMenuVisible(subMenu, true);
            }
        }

        // ---------------------------------------------------
        _mainMenuState = view.isSelected() ? _fixMainMenu.indexOf(view) : -1;
    }

    // --------------------------------------------------------------
    @Override
    public void onClick(View v) {

    }

    // --------------------------------------------------------------
    class OnTouchMainMenuListener implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // An up on the same view that took the down, with no accepted scroll in between,
            // counts as a tap.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (_lastGestureClickView == v) {
                    hideAllSubMenu();
                    // Target starts at the current angle, so an unmatched view causes no turn.
                    int target_angle = (int) _angle;
                    if (v == _ibMic) {
                        // Item k sits at _angle + 25k. Turning _angle to -25k brings it to 0
                        // degrees, the top. Example: from -50, item 4 at 50 degrees gets target
                        // -100, and ten -5 steps move it to 0. Wraps along the way change the list
                        // and angle together without moving any icon.
                        target_angle = _mainMenu.indexOf(_ibMic) * MAIN_MENU_ITEM_ANGLE;
                        switchToMainMenu(_ibMic, null);
                    } else if (v == _ibMusic) {
                        target_angle = _mainMenu.indexOf(_ibMusic) * MAIN_MENU_ITEM_ANGLE;
                        switchToMainMenu(_ibMusic, _subMenuMusic);
                    } else if (v == _ibPreset) {
                        target_angle = _mainMenu.indexOf(_ibPreset) * MAIN_MENU_ITEM_ANGLE;
                        switchToMainMenu(_ibPreset, _subMenuPreset);
                        // Runs after the toggle, because doCheckPresets reads whether the preset
                        // button is now selected.
                        doCheckPresets();
                    } else if (v == _ibResolution) {
                        target_angle = _mainMenu.indexOf(_ibResolution) * MAIN_MENU_ITEM_ANGLE;
                        switchToMainMenu(_ibResolution, _subMenuResolution);
                        doUpdateResolutionUI();
                    } else if (v == _ibNightMode) {
                        target_angle = _mainMenu.indexOf(_ibNightMode) * MAIN_MENU_ITEM_ANGLE;
                        switchToMainMenu(_ibNightMode, _subMenuDayNightMode);
                        doUpdateDayNightModeUI();
                    } else if (v == _ibBrightness) {
                        target_angle = _mainMenu.indexOf(_ibBrightness) * MAIN_MENU_ITEM_ANGLE;
                        switchToMainMenu(_ibBrightness, _subMenuBrightness);
                        doUpdateBrightnessUI();
                    } else if (v == _ibSpeaker) {
                        target_angle = _mainMenu.indexOf(_ibSpeaker) * MAIN_MENU_ITEM_ANGLE;
                        switchToMainMenu(_ibSpeaker, _subMenuSpeaker);
                        doUpdateSpeakerUI();
                    } else if (v == _ibMute) {
                        target_angle = _mainMenu.indexOf(_ibMute) * MAIN_MENU_ITEM_ANGLE;
                        switchToMainMenu(_ibMute, null);

                        // ---------------------------------------------------
                        if (_ibMute.isSelected()) {
                            // Mute selection drives the activity's stream volume directly.
                            _activity.setStreamVolumeOff();
                        } else {
                            _activity.setStreamVolumeOn();
                        }
                    }

                    // ---------------------------------------------------
                    startRotateBack((int) _angle, -target_angle);
                } else {
                    // Snap the turntable to the nearest item position
                    int t_item_angle = MAIN_MENU_ITEM_ANGLE;
                    // Java's % keeps the sign of the dividend, and the wrap keeps _angle negative.
                    // Example: -60 % 25 = -10, so rm is 10.
                    int rm_angle = Math.abs((int) (_angle % t_item_angle));
                    if (rm_angle != 0) {
                        if (_rotateClockwise) {
                            // Right drags round up to the next slot: -60 + 10 = -50.
                            startRotateBack((int) _angle, (int) _angle + rm_angle);
                        } else {
                            rm_angle = t_item_angle - rm_angle;
                            // Left drags round down: 25 - 10 = 15, so -60 goes to -75.
                            startRotateBack((int) _angle, (int) _angle - rm_angle);
                        }
                    }
                }

                // ---------------------------------------------------
                _activity.runOnUiThread(new Runnable() {
                    public void run() {
                        requestLayout();
                        invalidate();
                    }
                });
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Remembers the pressed button so ACTION_UP can tell a tap from a drag. An
                // accepted scroll clears it.
                _lastGestureClickView = v;
            }

            // Every event is also fed to the detector. Its result, returned from this listener,
            // decides whether the button's own touch handling also runs.
            return _detector.onTouchEvent(event);
        }
    }

    // --------------------------------------------------------------
    private void fnQueryMusicList() {
        new Thread(new Runnable() {
            public void run() {
                // Without an SD card, the handler clears the SD button selection and the query
                // stops.
                if (!_activity.checkSdCard()) {
                    _UIUpdateHandler.sendEmptyMessage(R.id.btn_play_music_sdcard);
                    return;
                }

                // ---------------------------------------------------
                _activity.showWaitingCursor();

                // ---------------------------------------------------
                if (_fileList != null) {
                    // Drops the old list before asking the device for a new one.
                    _fileList.clear();
                    _fileList = null;
                }

                // ---------------------------------------------------
                _fileList = _device.getMusicListFromSD();

                if (_fileList == null) {
                    _activity.hideWaitingCursor();
                } else {
                    if (_lullabyMgr != null) {
                        _lullabyMgr = null;
                    }

                    _activity.hideWaitingCursor();
                    // The handler builds the list manager from _fileList and opens the panel on
                    // its own thread.
                    _UIUpdateHandler.sendEmptyMessage(R.id.pager_sd_music);
                }
            }
        }).start();
    }

    // --------------------------------------------------------------
    private void doUpdateResolutionUI() {
        // Profile 2 is shown as 720p and any other profile as 360p, matching OnClickResolution,
        // which sends 2 or 4.
        if (_device.getProfileID() == 2) {
            _ib360p.setSelected(false);
            _ib720p.setSelected(true);
        } else {
            _ib360p.setSelected(true);
            _ib720p.setSelected(false);
        }
    }

    // --------------------------------------------------------------
    private void doUpdateDayNightModeUI() {
        new Thread(new Runnable() {
            public void run() {
                // ---------------------------------------------------
                _activity.showWaitingCursor();

                // ---------------------------------------------------
                int mode = _device.checkDayNightMode();
                Message message = new Message();
                Bundle bundle = new Bundle();
                message.what = R.id.layout_night_mode;
                bundle.putInt("mode", mode);
                message.setData(bundle);
                _UIUpdateHandler.sendMessage(message);

                // ---------------------------------------------------
                _activity.hideWaitingCursor();

            }
        }).start();
    }

    // --------------------------------------------------------------
    private void doUpdateBrightnessUI() {
        // ---------------------------------------------------
        _activity.showWaitingCursor();

        // ---------------------------------------------------
        new Thread(new Runnable() {

            public void run() {
                int mode;
                Message message;
                Bundle bundle;
                // The device value is divided by 10 and inverted into seek progress. Example:
                // brightness 75 gives 7, so progress is 3. Moving the arc back sends 100 - 3 * 10
                // = 70.
                mode = _device.checkMainVideoBrightness() / 10;
                message = new Message();
                bundle = new Bundle();
                message.what = R.id.seekarc_brighness;
                bundle.putInt("value", 10 - mode);
                message.setData(bundle);
                _UIUpdateHandler.sendMessage(message);

                _activity.hideWaitingCursor();
            }
        }).start();
    }

    // --------------------------------------------------------------
    private void doUpdateSpeakerUI() {
        // ---------------------------------------------------
        _activity.showWaitingCursor();

        // ---------------------------------------------------
        new Thread(new Runnable() {
            public void run() {
                // Same mapping as brightness: speaker status 40 gives progress 6.
                int mode = _device.checkCameraSpeakerStatus() / 10;
                Message message = new Message();
                Bundle bundle = new Bundle();
                message.what = R.id.seekarc_speaker;
                bundle.putInt("value", 10 - mode);
                message.setData(bundle);
                _UIUpdateHandler.sendMessage(message);

                _activity.hideWaitingCursor();
            }
        }).start();
    }

    // --------------------------------------------------------------
    class OnClickSubMenuDayNightMode implements OnClickListener {
        @Override
        public void onClick(View v) {
            // The mode buttons act as a radio group. The choice shows at once, and the device
            // command runs afterwards on a worker thread.
            _ibDayNightModeAuto.setSelected(false);
            _ibDayNightModeDay.setSelected(false);
            _ibDayNightModeNight.setSelected(false);

            v.setSelected(true);

            final View view = v;

            // ---------------------------------------------------
            _activity.showWaitingCursor();

            new Thread(new Runnable() {
                public void run() {
                    if (view == _ibDayNightModeAuto) {
                        // 0, 1 and 2 match the modes the handler reads back from
                        // checkDayNightMode.
                        _device.changeDayNightMode(0);
                    } else if (view == _ibDayNightModeDay) {
                        _device.changeDayNightMode(1);
                    } else if (view == _ibDayNightModeNight) {
                        _device.changeDayNightMode(2);
                    }

                    _activity.hideWaitingCursor();
                }
            }).start();
        }
    }

    // --------------------------------------------------------------
    class OnClickResolution implements OnClickListener {
        @Override
        public void onClick(View v) {
            _ib720p.setSelected(false);
            _ib360p.setSelected(false);

            v.setSelected(true);

            final View view = v;

            // ---------------------------------------------------
            _activity.showWaitingCursor();

            new Thread(new Runnable() {
                public void run() {
                    // 720p maps to profile 2 and 360p to profile 4. The activity is told only when
                    // the profile really changes.
                    final int profileID = (view == _ib720p) ? 2 : 4;

                    if (profileID != _device.getProfileID()) {
                        _activity.onResolutionChanged(profileID);
                    }

                    _activity.hideWaitingCursor();
                }
            }).start();
        }
    }

    // --------------------------------------------------------------
    class OnClickSubMenuMusic implements OnClickListener {
        @Override
        public void onClick(View v) {
            // The music buttons act as one group, so the clicked one becomes the only selected
            // button.
            _ibMusicStop.setSelected(false);
            _ibMusic1.setSelected(false);
            _ibMusic2.setSelected(false);
            _ibMusic3.setSelected(false);
            _ibMusic4.setSelected(false);
            _ibMusic5.setSelected(false);
            _ibMusicAll.setSelected(false);
            _ibMusicSD.setSelected(false);
            _ibPlaySDMusic.setSelected(false);

            v.setSelected(true);

            if (v == _ibMusicStop) {
                _ibMusicSelected = null;
                _device.stopPlayMusicInBG();
                // Stop does not stay selected. It ends background playback and clears any pending
                // selection.
                v.setSelected(false);
            } else if (v == _ibMusic1) {
                // Records the pending track. onPlayMusicStart marks it selected again once
                // playback begins.
                _ibMusicSelected = _ibMusic1;
                _activity.showWaitingCursor();
                _device.onPlayMusicFile(false, 1);
            } else if (v == _ibMusic2) {
                _ibMusicSelected = _ibMusic2;
                _activity.showWaitingCursor();
                _device.onPlayMusicFile(false, 2);
            } else if (v == _ibMusic3) {
                _ibMusicSelected = _ibMusic3;
                _activity.showWaitingCursor();
                _device.onPlayMusicFile(false, 3);
            } else if (v == _ibMusic4) {
                _ibMusicSelected = _ibMusic4;
                _activity.showWaitingCursor();
                _device.onPlayMusicFile(false, 4);
            } else if (v == _ibMusic5) {
                _ibMusicSelected = _ibMusic5;
                _activity.showWaitingCursor();
                _device.onPlayMusicFile(false, 5);
            } else if (v == _ibMusicAll) {
                _ibMusicSelected = _ibMusicAll;
                _activity.showWaitingCursor();
                // Index 0 goes with the "all" button, and 1 to 5 with the single tracks.
                _device.onPlayMusicFile(false, 0);
            } else if (v == _ibCloseSDMusic) {
                _layoutPlayMusicSdcard.setVisibility(View.INVISIBLE);
            } else if (v == _ibMusicSD) {
                _ibMusicSelected = _ibMusicSD;
                // Opens the SD card music list. The panel appears after fnQueryMusicList finishes.
                fnQueryMusicList();
            } else if (v == _ibPlaySDMusic) {
                _ibMusicSelected = _ibMusicSD;
                // The first argument is true only for playback from the SD card panel.
                _device.onPlayMusicFile(true, 0);
            }
        }
    }

    // --------------------------------------------------------------
    public void onPlayMusicStart() {
        if (_ibMusicSelected != null) {
            // Applied once, then cleared, so a later start does not reselect an old button.
            _ibMusicSelected.setSelected(true);
        }

        _ibMusicSelected = null;
    }

    // --------------------------------------------------------------
    public void onPlayMusicStop() {
        // Clears every track button. The stop button already deselects itself when pressed.
        _ibMusic1.setSelected(false);
        _ibMusic2.setSelected(false);
        _ibMusic3.setSelected(false);
        _ibMusic4.setSelected(false);
        _ibMusic5.setSelected(false);
        _ibMusicAll.setSelected(false);
        _ibMusicSD.setSelected(false);
    }

    // --------------------------------------------------------------
    public void onMusicMute(boolean isMute) {
        _ibMute.setSelected(isMute);
    }

    // --------------------------------------------------------------
    class OnClickSubMenuPreset implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == _ibPresetP1) {
                _device.gotoPresetPoint(1);
            } else if (v == _ibPresetP2) {
                _device.gotoPresetPoint(2);
            } else if (v == _ibPresetP3) {
                _device.gotoPresetPoint(3);
            } else if (v == _ibPresetP4) {
                _device.gotoPresetPoint(4);
            } else if (v == _ibPresetP5) {
                _device.gotoPresetPoint(5);
            } else if (v == _ibPresetAutoPan) {
                _device.auto_pan();
            } else if (v == _ibPresetSet) {
                // Stops panning before entering set mode, then swaps the preset list for the set
                // list.
                _device.stop_pan();
                setSubMenuVisible(_subMenuPreset, false);
                setSubMenuVisible(_subMenuPresetSet, true);

                // ---------------------------------------------------
                _ibPresetSetP1.setActivated(!_ibPresetP1.isEnabled());
                _ibPresetSetP2.setActivated(!_ibPresetP2.isEnabled());
                _ibPresetSetP3.setActivated(!_ibPresetP3.isEnabled());
                _ibPresetSetP4.setActivated(!_ibPresetP4.isEnabled());
                _ibPresetSetP5.setActivated(!_ibPresetP5.isEnabled());

            }
        }
    }

    // --------------------------------------------------------------
    class OnClickSubMenuPresetSet implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == _ibPresetSetBack) {
                // Back reverses the swap. The order leaves _subMenuState on the preset list.
                setSubMenuVisible(_subMenuPresetSet, false);
                setSubMenuVisible(_subMenuPreset, true);
            } else {
                // Shows the activity's pan-tilt control. _showYesNoIcon makes the next
                // hideAllSubMenu bring up the cancel and ok pair.
                _activity.showPTControl(true);

                // ---------------------------------------------------
                setSubMenuVisible(_subMenuPresetSet, false);
                _showYesNoIcon = true;

                // ---------------------------------------------------
                if (v == _ibPresetSetP1) {
                    _presetID = 1;
                } else if (v == _ibPresetSetP2) {
                    _presetID = 2;
                } else if (v == _ibPresetSetP3) {
                    _presetID = 3;
                } else if (v == _ibPresetSetP4) {
                    _presetID = 4;
                } else if (v == _ibPresetSetP5) {
                    _presetID = 5;
                }
            }
        }
    }

    // --------------------------------------------------------------
    class OnClickSubMenuPresetYesNo implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == _ibPresetOk) {
                // Stores the current position in the chosen slot. The slot's buttons are then
                // marked as holding a point.
                _device.setPresetPoint(_presetID);

                if (_presetID == 1) {
                    _ibPresetP1.setEnabled(true);
                    _ibPresetSetP1.setActivated(false);
                } else if (_presetID == 2) {
                    _ibPresetP2.setEnabled(true);
                    _ibPresetSetP2.setActivated(false);
                } else if (_presetID == 3) {
                    _ibPresetP3.setEnabled(true);
                    _ibPresetSetP3.setActivated(false);
                } else if (_presetID == 4) {
                    _ibPresetP4.setEnabled(true);
                    _ibPresetSetP4.setActivated(false);
                } else if (_presetID == 5) {
                    _ibPresetP5.setEnabled(true);
                    _ibPresetSetP5.setActivated(false);
                }
            }

            // ---------------------------------------------------
            setMenuShow(true, false);
            _ibPreset.setSelected(true);

            // ---------------------------------------------------
            setSubMenuVisible(_subMenuPresetYesNo, false);
            setSubMenuVisible(_subMenuPresetSet, true);

            // ---------------------------------------------------
            requestLayout();
            invalidate();
        }
    }

    // --------------------------------------------------------------
    class OnSeekChangeBrightness implements SeekArc.OnSeekArcChangeListener {

        @Override
        public void onStopTrackingTouch(SeekArc seekArc) {
            // Progress is scaled by 10 and inverted, so progress 3 sends brightness 70. The device
            // call runs off the UI thread.
            final int progress = seekArc.getProgress() * 10;
            _activity.showWaitingCursor();
            new Thread(new Runnable() {
                public void run() {
                    _device.changeLiveOptionBrightness(100 - progress);
                    _activity.hideWaitingCursor();
                }
            }).start();
        }

        @Override
        public void onStartTrackingTouch(SeekArc seekArc) {
        }

        @Override
        public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
        }
    }

    // --------------------------------------------------------------
    class OnSeekChangeSpeaker implements SeekArc.OnSeekArcChangeListener {

        @Override
        public void onStopTrackingTouch(SeekArc seekArc) {
            // Same mapping as brightness: progress 6 sends volume 40.
            final int progress = seekArc.getProgress() * 10;
            _activity.showWaitingCursor();
            new Thread(new Runnable() {
                public void run() {
                    _device.changeLiveOptionSpeakerVolume(100 - progress);
                    _activity.hideWaitingCursor();
                }
            }).start();
        }

        @Override
        public void onStartTrackingTouch(SeekArc seekArc) {
        }

        @Override
        public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
        }
    }

    // --------------------------------------------------------------
    public void onAudioOutStart() {
        // May be called from any thread. The mic selection changes on the handler's thread.
        Message message = new Message();
        message.what = R.id.ib_mic;
        Bundle bundle = new Bundle();
        bundle.putBoolean("on", true);
        message.setData(bundle);
        _UIUpdateHandler.sendMessage(message);
    }

    // --------------------------------------------------------------
    public void onAudioOutStop() {
        Message message = new Message();
        message.what = R.id.ib_mic;
        Bundle bundle = new Bundle();
        bundle.putBoolean("on", false);
        message.setData(bundle);
        _UIUpdateHandler.sendMessage(message);
    }

    // --------------------------------------------------------------
    private void doCheckPresets() {
        // After a deselect, the pan-tilt control is hidden and no query is made.
        if (!_ibPreset.isSelected()) {
            _activity.showPTControl(false);
            return;
        }

        // ---------------------------------------------------
        new Thread(new Runnable() {

            public void run() {
                _activity.showWaitingCursor();

                boolean[] bools;
                bools = _device.surveyPresetPoint();

                // ---------------------------------------------------
                if (bools != null) {
                    // Sends one message per slot the device reports, in order from position 0.
                    for (int idx = 0; idx < bools.length; idx++) {
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        msg.what = R.id.layout_preset;
                        bundle.putInt("pos", idx);
                        bundle.putBoolean("set", bools[idx]);
                        msg.setData(bundle);
                        _UIUpdateHandler.sendMessage(msg);
                    }
                } else {
                    // With no answer from the device, all five preset buttons are disabled.
                    for (int idx = 0; idx < 5; idx++) {
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        msg.what = R.id.layout_preset;
                        bundle.putInt("pos", idx);
                        bundle.putBoolean("set", false);
                        msg.setData(bundle);
                        _UIUpdateHandler.sendMessage(msg);

                    }
                }

                // ---------------------------------------------------
                _activity.hideWaitingCursor();
            }
        }).start();
    }

    // --------------------------------------------------------------
    public void onSaveInstanceState(Bundle bundle) {
        // Puts the ring back to its base rotation, with mic at index 2, before saving. This also
        // changes the live order.
        while (_mainMenu.get(2) != _ibMic) {
            shiftMainMenu(false);
        }

        // The main state is an index into _fixMainMenu, so it stays valid whatever the ring's
        // rotation was.
        bundle.putInt("_mainMenuState", _mainMenuState);
        bundle.putInt("_subMenuState", _subMenuState);

        bundle.putBoolean("_ibMic", _ibMic.isSelected());
        bundle.putBoolean("_ibBrightness", _ibBrightness.isSelected());
        bundle.putBoolean("_ibSpeaker", _ibSpeaker.isSelected());
        bundle.putBoolean("_ibMusic", _ibMusic.isSelected());
        bundle.putBoolean("_ibNightMode", _ibNightMode.isSelected());
        bundle.putBoolean("_ibResolution", _ibResolution.isSelected());
        bundle.putBoolean("_ibPreset", _ibPreset.isSelected());

        if (_subMenuState != -1) {
            int index = 0;
            // Saves the position of the first selected view in the open list. No key is written if
            // none is selected.
            for (View view : _subMenu.get(_subMenuState)) {
                if (view.isSelected()) {
                    // Resolution menu: the 360p button sits at index 2 but is saved as 1
                    if (_subMenuState == ID_Defs.MENU_POS_RESOLUTION) {
                        bundle.putInt("subitem", index == 2 ? 1 : index);
                    } else {
                        bundle.putInt("subitem", index);
                    }
                    break;
                }
                index++;
            }
        } else if (_subMenu.get(ID_Defs.MENU_POS_PRESETYESNO).get(0).getVisibility() == View.VISIBLE) {
            bundle.putBoolean("_ibPreset", true);
            bundle.putInt("_subMenuState", ID_Defs.MENU_POS_PRESETYESNO);
        }

        // ---------------------------------------------------
        bundle.putInt("_ibBrightness_value", _seekArcBrightness.getProgress());
        bundle.putInt("_ibSpeaker_value", _seekArcSpeaker.getProgress());

        // ---------------------------------------------------
        bundle.putBoolean("_ibPresetP1", _ibPresetP1.isEnabled());
        bundle.putBoolean("_ibPresetP2", _ibPresetP2.isEnabled());
        bundle.putBoolean("_ibPresetP3", _ibPresetP3.isEnabled());
        bundle.putBoolean("_ibPresetP4", _ibPresetP4.isEnabled());
        bundle.putBoolean("_ibPresetP5", _ibPresetP5.isEnabled());
    }

    // --------------------------------------------------------------
    public void onRestoreInstanceState(Bundle bundle) {
        // ---------------------------------------------------
        _mainMenuState = bundle.getInt("_mainMenuState");
        // With no saved selection, the ring returns to its base rotation. Otherwise the saved item
        // is turned to the front of _mainMenu, the slot laid out at _angle.
        if (_mainMenuState == -1) {
            while (_mainMenu.get(2) != _ibMic) {
                shiftMainMenu(false);
            }
        } else {
            // The index matches only if the device supports the same optional items as when the
            // state was saved, since they change the list length.
            View view = _fixMainMenu.get(_mainMenuState);
            while (_mainMenu.get(0) != view) {
                shiftMainMenu(false);
            }
        }

        // ---------------------------------------------------
        int state = bundle.getInt("_subMenuState");

        if (state != -1) {
            // The confirm state keeps the ring closed. Every other saved sub menu reopens the ring
            // at once before its list is shown.
            if (state != ID_Defs.MENU_POS_PRESETYESNO) {
                setMenuShow(true, false);
            }
            setSubMenuVisible(_subMenu.get(state), true);
            if (bundle.containsKey("subitem")) {
                int index = bundle.getInt("subitem");
                // For resolution, a saved 1 selects the 720p label at list index 1, and the branch
                // below selects the 360p button. A saved 0 selects the 720p button.
                _subMenu.get(state).get(index).setSelected(true);
                if (state == ID_Defs.MENU_POS_RESOLUTION) {
                    if (index == 0) {
                        _ib720p.setSelected(true);
                    } else if (index == 1) {
                        _ib360p.setSelected(true);
                    }
                }
            }
        } else if (bundle.getBoolean("_ibMic")) {
            setMenuShow(true, false);
        }

        // ---------------------------------------------------
        _subMenuState = state;
        _ibMic.setSelected(bundle.getBoolean("_ibMic"));
        _ibBrightness.setSelected(bundle.getBoolean("_ibBrightness"));
        _ibSpeaker.setSelected(bundle.getBoolean("_ibSpeaker"));
        _ibMusic.setSelected(bundle.getBoolean("_ibMusic"));
        _ibNightMode.setSelected(bundle.getBoolean("_ibNightMode"));
        _ibResolution.setSelected(bundle.getBoolean("_ibResolution"));
        _ibPreset.setSelected(bundle.getBoolean("_ibPreset"));

        // ---------------------------------------------------
        _seekArcBrightness.setProgress(bundle.getInt("_ibBrightness_value"));
        _seekArcSpeaker.setProgress(bundle.getInt("_ibSpeaker_value"));

        // ---------------------------------------------------
        _ibPresetP1.setEnabled(bundle.getBoolean("_ibPresetP1"));
        _ibPresetP2.setEnabled(bundle.getBoolean("_ibPresetP2"));
        _ibPresetP3.setEnabled(bundle.getBoolean("_ibPresetP3"));
        _ibPresetP4.setEnabled(bundle.getBoolean("_ibPresetP4"));
        _ibPresetP5.setEnabled(bundle.getBoolean("_ibPresetP5"));

        // Set-mode buttons mirror the empty slots, as in OnClickSubMenuPreset.
        _ibPresetSetP1.setActivated(!_ibPresetP1.isEnabled());
        _ibPresetSetP2.setActivated(!_ibPresetP2.isEnabled());
        _ibPresetSetP3.setActivated(!_ibPresetP3.isEnabled());
        _ibPresetSetP4.setActivated(!_ibPresetP4.isEnabled());
        _ibPresetSetP5.setActivated(!_ibPresetP5.isEnabled());

        // ---------------------------------------------------
        _ibMute.setSelected(!_activity.isStreamVolumeOn());

        // ---------------------------------------------------
        requestLayout();
        invalidate();
    }
}
