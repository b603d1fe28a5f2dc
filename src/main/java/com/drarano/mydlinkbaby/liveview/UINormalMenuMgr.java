/*
 * Drives the live-view menu bar. Main-menu buttons highlight themselves and open one submenu panel
 * at a time, and the submenu listeners turn taps into Device calls, several of them on new
 * threads. Results from those threads come back as Messages or Runnables on _UIUpdateHandler,
 * which updates the affected widgets. Two static indexes record what is open and are written to
 * and read back from the saved-instance Bundle: _mainMenuState points into _mainMenu, and
 * _subMenuState points into _subMenuBG and _subMenu. The constructor must run after the activity's
 * layout is in place, because every widget is looked up by id.
 */
package com.drarano.mydlinkbaby.liveview;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;

import com.drarano.mydlinkbaby.MainApplication;
import com.drarano.mydlinkbaby.R;
import com.drarano.mydlinkbaby.Utils.ID_Defs;
import com.drarano.mydlinkbaby.model.Core;
import com.drarano.mydlinkbaby.model.Device;
import com.jalsalor.ui.UIManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Listens for taps on the main-menu buttons. It also listens for scrolls in the main menu's view
 * tree, so the resolution and night-mode panels can stay lined up under their buttons.
 */
public class UINormalMenuMgr implements View.OnClickListener, ViewTreeObserver.OnScrollChangedListener {
	
	/**
	 * Handles the music panel's buttons and the SD-card list panel's play and close buttons. Each
	 * tap on a track button clears every highlight and selects only the tapped one. It then
	 * records that button in _ibMusicSelected, so onPlayMusicStart can highlight it again once
	 * playback is reported as started.
	 */
	class OnClickSubMenuMusic implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if(v==_ibCloseSDMusic) {
				// The rows are cleared when the panel closes, so no stale list is kept until
				// the next query replaces them.
				_fileListData.clear();
				_fileListAdapter.notifyDataSetChanged();
				_layoutPlayMusicSdcard.setVisibility(View.INVISIBLE);
			}
			else {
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
				if(v==_ibMusicStop) {
					_ibMusicSelected = null;
					_device.stopPlayMusicInBG();
					// Stop is deselected right after the shared v.setSelected(true), so after a
					// stop no music button is left highlighted.
					v.setSelected(false);
				}
				else if(v==_ibMusic1) {
					_ibMusicSelected = _ibMusic1;
					_activity.showWaitingCursor();
					_device.onPlayMusicFile(false, 1);
				}
				else if(v==_ibMusic2) {
					_ibMusicSelected = _ibMusic2;
					_activity.showWaitingCursor();
					_device.onPlayMusicFile(false, 2);
				}
				else if(v==_ibMusic3) {
					_ibMusicSelected = _ibMusic3;
					_activity.showWaitingCursor();
					_device.onPlayMusicFile(false, 3);
				}
				else if(v==_ibMusic4) {
					_ibMusicSelected = _ibMusic4;
					_activity.showWaitingCursor();
					_device.onPlayMusicFile(false, 4);
				}
				else if(v==_ibMusic5) {
					_ibMusicSelected = _ibMusic5;
					_activity.showWaitingCursor();
					_device.onPlayMusicFile(false, 5);
				}
				else if(v==_ibMusicAll) {
					_ibMusicSelected = _ibMusicAll;
					_activity.showWaitingCursor();
					// The all button passes 0 where the track buttons pass 1 to 5.
					_device.onPlayMusicFile(false, 0);
				}
				else if(v==_ibMusicSD) {
					// Nothing plays from this button. fnQueryMusicList fetches the card's file
					// list, and the handler shows the list panel once the rows are ready.
					_ibMusicSelected = _ibMusicSD;
					_lvSdMusic.clearChoices();
					fnQueryMusicList();
				}
				else if(v==_ibPlaySDMusic) {
					_activity.showWaitingCursor();
					// The SD button is recorded as the one to highlight, so it lights up when
					// playback from the card starts. The list's checked row is cleared so no file
					// appears chosen.
					_ibMusicSelected = _ibMusicSD;
					_lvSdMusic.clearChoices();
					_fileListAdapter.notifyDataSetChanged();
					_device.onPlayMusicFile(true, 0);
				}
			}
			
		}
	};
	
	/**
	 * Sends goto and auto-pan commands for the preset panel, and opens the preset-set panel.
	 */
	class OnClickSubMenuPreset implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if(v==_ibPresetP1) {
				_device.gotoPresetPoint(1);
			}
			else if(v==_ibPresetP2) {
				_device.gotoPresetPoint(2);
			}
			else if(v==_ibPresetP3) {
				_device.gotoPresetPoint(3);
			}
			else if(v==_ibPresetP4) {
				_device.gotoPresetPoint(4);
			}
			else if(v==_ibPresetP5) {
				_device.gotoPresetPoint(5);
			}
			else if(v==_ibPresetAutoPan) {
				_device.auto_pan();
			}
			else if(v==_ibPresetSet) {
				// Entering set mode hides the control bar and stops any pan. A set button is
				// marked activated when its goto button is disabled, which the handler does for
				// points the survey reported as not stored.
				_activity.showControlBar(false);
				_device.stop_pan();
				switchSubMenu(_layoutPresetSet);			
				_ibPresetSetP1.setActivated(!_ibPresetP1.isEnabled());
				_ibPresetSetP2.setActivated(!_ibPresetP2.isEnabled());
				_ibPresetSetP3.setActivated(!_ibPresetP3.isEnabled());
				_ibPresetSetP4.setActivated(!_ibPresetP4.isEnabled());
				_ibPresetSetP5.setActivated(!_ibPresetP5.isEnabled());
				} 
		}
	};
	
	/**
	 * Back returns to the goto panel and brings the control bar back. Any other button opens the
	 * confirm panel, shows the pan/tilt control so the camera can be aimed, and records which
	 * point (1 to 5) will be stored.
	 */
	class OnClickSubMenuPresetSet implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if(v==_ibPresetSetBack) {
				switchSubMenu(_layoutPreset);
				_activity.showControlBar(true);
			}
			else {
				switchSubMenu(_layoutPresetYesNo);
				_activity.showPTControl(true);
				if(v==_ibPresetSetP1)
					_presetID = 1;
				else if(v==_ibPresetSetP2)
					_presetID = 2;
				else if(v==_ibPresetSetP3)
					_presetID = 3;
				else if(v==_ibPresetSetP4)
					_presetID = 4;
				else if(v==_ibPresetSetP5)
					_presetID = 5;
			}
		}
	};
	
	/**
	 * OK stores the current position under _presetID. Both OK and cancel then hide the pan/tilt
	 * control and return to the set panel.
	 */
	class OnClickSubMenuPresetYesNo implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if(v==_ibPresetOk) {
				_device.setPresetPoint(_presetID);
				if(_presetID==1) {
					// Once stored, the point can be recalled, so its goto button is enabled. Its
					// set button is no longer marked as empty.
					_ibPresetP1.setEnabled(true);
					_ibPresetSetP1.setActivated(false);
				}
				else if(_presetID==2) {
					_ibPresetP2.setEnabled(true);
					_ibPresetSetP2.setActivated(false);
				}
				else if(_presetID==3) {
					_ibPresetP3.setEnabled(true);
					_ibPresetSetP3.setActivated(false);
				}
				else if(_presetID==4) {
					_ibPresetP4.setEnabled(true);
					_ibPresetSetP4.setActivated(false);
				}
				else if(_presetID==5) {
					_ibPresetP5.setEnabled(true);
					_ibPresetSetP5.setActivated(false);
				}
			}
			_activity.showPTControl(false);
			switchSubMenu(_layoutPresetSet);
		}
	};

	/**
	 * Selects the tapped mode button at once, then sends the mode on a new thread so the click
	 * handler does not wait for the device call. Auto, day and night map to 0, 1 and 2, the same
	 * values the layout_night_mode handler case reads back.
	 */
	class OnClickSubMenuDayNightMode implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			_ibDayNightModeAuto.setSelected(false);
			_ibDayNightModeDay.setSelected(false);
			_ibDayNightModeNight.setSelected(false);
			v.setSelected(true);
			final View view = v;
			_activity.showWaitingCursor();
			new Thread(new Runnable() {			
				@Override
				public void run() {
					if(view==_ibDayNightModeAuto) {
						_device.changeDayNightMode(0);
					}
					else if(view==_ibDayNightModeDay) {
						_device.changeDayNightMode(1);
					}
					else if(view==_ibDayNightModeNight) {
						_device.changeDayNightMode(2);
					}
					_activity.hideWaitingCursor();
				}
			}).start();
		}
		
	};
	
	/**
	 * Selects the tapped resolution and sends the change on a new thread.
	 */
	class OnClickResolution implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			_ib720p.setSelected(false);
			_ib360p.setSelected(false);
			v.setSelected(true);
			final View view = v;
			_activity.showWaitingCursor();
			new Thread(new Runnable() {			
				@Override
				public void run() {
					int profileID;
					// profile 2 is the 720p stream, profile 4 the 360p stream
					if(view==_ib720p)
						profileID = 2;
					else
						profileID = 4;
					// The change goes through only when the chosen profile differs from the
					// current one. Tapping the resolution already in use just reselects its
					// button.
					if(profileID!=_device.getProfileID()) {
						_activity.onResolutionChanged(profileID);
					}
					_activity.hideWaitingCursor();
				}
			}).start();
		}
	};
	
	/**
	 * Only onStopTrackingTouch acts, so a drag sends one device call when the finger lifts rather
	 * than one per progress step.
	 */
	class OnSeekBarChanged implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			final SeekBar bar = seekBar;
			_activity.showWaitingCursor();
			new Thread(new Runnable() {			
				@Override
				public void run() {
					// The bar's progress is multiplied by 10 to get the device value. For example,
					// progress 7 sends 70. The read-back in doUpdateBrightnessUI and
					// doUpdateSpeakerUI divides by 10 again.
					int progress = bar.getProgress() * 10;
					if(bar==_sbBrightness) {
						_device.changeLiveOptionBrightness (progress);
					}
					else if(bar==_sbSpeaker) {
						_device.changeLiveOptionSpeakerVolume(progress);
					}
					_activity.hideWaitingCursor();
				}
			}).start();
			
		}
		
	};
	
	private UICameraViewActivity _activity = null;
	private Core _system = null;
	private Device _device = null;
	private MainApplication _globalVariable = null;
	
	private HorizontalScrollView _layoutMainMenu = null;
	private ImageButton _ibMic = null;
	private ImageButton _ibBrightness = null;
	private ImageButton _ibSpeaker = null;
	private ImageButton _ibMusic = null;
	private ImageButton _ibNightMode = null;
	private ImageButton _ibResolution = null;
	private ImageButton _ibPreset = null;
	private ImageButton _ibMute = null;
	
	/**
	 * Main buttons in the order they were added. The resolution and preset buttons are added only
	 * when the device supports them, so the index of the preset button depends on the device.
	 */
	List<View> _mainMenu = new ArrayList<View>();
	/**
	 * Index in _mainMenu of the highlighted main button, or -1 when none is highlighted. It is
	 * static, so it is shared by every instance of this class.
	 */
	private static int _mainMenuState = -1;
	
	private RelativeLayout _layoutSubMenuBg = null;
	private RelativeLayout _layoutBrightness = null;
	private SeekBar _sbBrightness = null;
	private HorizontalScrollView _layoutMusic = null;
	private ImageButton _ibMusicStop = null;
	private ImageButton _ibMusic1 = null;
	private ImageButton _ibMusic2 = null;
	private ImageButton _ibMusic3 = null;
	private ImageButton _ibMusic4 = null;
	private ImageButton _ibMusic5 = null;
	private ImageButton _ibMusicAll = null;
	private ImageButton _ibMusicSD = null;
	private ListView _lvSdMusic = null;
	private ImageButton _ibPlaySDMusic = null;
	private ImageButton _ibCloseSDMusic = null;
	private RelativeLayout _layoutSpeaker = null;
	private SeekBar _sbSpeaker = null;
	private RelativeLayout _layoutNightMode = null;
	private ImageButton _ibDayNightModeAuto = null;
	private ImageButton _ibDayNightModeDay = null;
	private ImageButton _ibDayNightModeNight = null;
	private RelativeLayout _layoutPlayMusicSdcard = null;
	private RelativeLayout _layoutResolution = null;
	private ImageButton _ib720p = null;
	private ImageButton _ib360p = null;
	
	private ImageButton _ibPresetP1 = null;
	private ImageButton _ibPresetP2 = null;
	private ImageButton _ibPresetP3 = null;
	private ImageButton _ibPresetP4 = null;
	private ImageButton _ibPresetP5 = null;
	private ImageButton _ibPresetAutoPan = null;
	private ImageButton _ibPresetSet = null;
	
	private HorizontalScrollView _layoutPreset = null;	
	private ImageButton _ibPresetSetBack = null;
	private ImageButton _ibPresetSetP1 = null;
	private ImageButton _ibPresetSetP2 = null;
	private ImageButton _ibPresetSetP3 = null;
	private ImageButton _ibPresetSetP4 = null;
	private ImageButton _ibPresetSetP5 = null;
	private HorizontalScrollView _layoutPresetSet = null;
	private ImageButton _ibPresetCancel = null;
	private ImageButton _ibPresetOk = null;
	private RelativeLayout _layoutPresetYesNo = null;
	/**
	 * Point number (1 to 5) chosen on the set panel, used when OK is tapped on the confirm panel.
	 */
	private int _presetID;
	
	List<View> _subMenuBrightness = new ArrayList<View>();
	List<View> _subMenuMusic  = new ArrayList<View>();
	List<View> _subMenuSpeaker  = new ArrayList<View>();
	List<View> _subMenuDayNightMode  = new ArrayList<View>();
	List<View> _subMenuResolution  = new ArrayList<View>();
	List<View> _subMenuPreset  = new ArrayList<View>();
	List<View> _subMenuPresetSet  = new ArrayList<View>();
	List<View> _subMenuPresetYesNo   = new ArrayList<View>();
	/**
	 * Each submenu's buttons, stored at its ID_Defs.MENU_POS_* index. onSaveInstanceState uses
	 * these lists to find which item is selected in the open panel.
	 */
	List<List<View>> _subMenu = new ArrayList<List<View>>();
	/**
	 * Index in _subMenuBG of the open panel, or -1 when none is open. It is static like
	 * _mainMenuState.
	 */
	private static int _subMenuState = -1;
	/**
	 * Panel layouts at the same indexes as _subMenu. switchSubMenu finds a panel's index here with
	 * indexOf, and onRestoreInstanceState looks panels up here with get.
	 */
	List<View> _subMenuBG  = new ArrayList<View>();
	
	private OnClickResolution _onClickResolution = new OnClickResolution();
	private OnClickSubMenuMusic _onClickSubMenuMusic = new OnClickSubMenuMusic(); 
	private OnClickSubMenuPreset _onClickSubMenuPreset = new OnClickSubMenuPreset(); 
	private OnClickSubMenuPresetSet _onClickSubMenuPresetSet = new OnClickSubMenuPresetSet(); 
	private OnClickSubMenuPresetYesNo _onClickSubMenuPresetYesNo = new OnClickSubMenuPresetYesNo();
	private OnClickSubMenuDayNightMode _onClickSubMenuDayNightMode = new OnClickSubMenuDayNightMode();
	/**
	 * Backing rows for _fileListAdapter. The list is only changed on the handler's thread,
	 * followed by notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, String>> _fileListData = new ArrayList<HashMap<String, String>>();
	private SimpleAdapter _fileListAdapter;
	/**
	 * Button to highlight when playback is reported as started. A music tap sets it,
	 * onPlayMusicStart consumes it, and any main-menu tap clears it.
	 */
	private ImageButton _ibMusicSelected = null;
	public UINormalMenuMgr(UICameraViewActivity activity) {
		_activity = activity;
		_globalVariable = (MainApplication)_activity.getApplicationContext();
		_system = Core.getCoreInstance();
		// The device is taken from the application's temp profile and cast to Device. Every
		// command in this class goes to this one object.
		_device = (Device)_globalVariable.getTempProfile().getItem();
		initMainMenu();
		initSubMenu();
	}
	
	/**
	 * Clears _mainMenu first, so running this again does not add the buttons twice.
	 */
	private void initMainMenu() {
		_mainMenu.clear();
		_layoutMainMenu = (HorizontalScrollView)_activity.findViewById(R.id.layout_main_menu_bg);
		_layoutMainMenu.getViewTreeObserver().addOnScrollChangedListener(this);
		_ibMic = (ImageButton)_activity.findViewById(R.id.ib_mic);
		// Without focus in touch mode, the first tap on a button fires its click instead of only
		// moving focus to it.
		_ibMic.setFocusableInTouchMode(false);
		_ibMic.setOnClickListener(this);
		_mainMenu.add(_ibMic);
		_ibBrightness = (ImageButton)_activity.findViewById(R.id.ib_brightness);
		_ibBrightness.setFocusableInTouchMode(false);
		_ibBrightness.setOnClickListener(this);
		_mainMenu.add(_ibBrightness);
		_ibMusic = (ImageButton)_activity.findViewById(R.id.ib_music);
		_ibMusic.setFocusableInTouchMode(false);
		_ibMusic.setOnClickListener(this);
		_mainMenu.add(_ibMusic);
		_ibSpeaker = (ImageButton)_activity.findViewById(R.id.ib_speak);
		_ibSpeaker.setFocusableInTouchMode(false);
		_ibSpeaker.setOnClickListener(this);
		_mainMenu.add(_ibSpeaker);
		_ibMute = (ImageButton)_activity.findViewById(R.id.ib_mute);
		_ibMute.setFocusableInTouchMode(false);
		_ibMute.setOnClickListener(this);
		_mainMenu.add(_ibMute);
		// The mute button starts out showing the activity's current stream volume state.
		_ibMute.setSelected(!_activity.isStreamVolumeOn());
		_ibNightMode = (ImageButton)_activity.findViewById(R.id.ib_nightmode);
		_ibNightMode.setFocusableInTouchMode(false);
		_ibNightMode.setOnClickListener(this);	
		_mainMenu.add(_ibNightMode);
		_ibResolution = (ImageButton)_activity.findViewById(R.id.ib_resolution);
		_ibResolution.setFocusableInTouchMode(false);
		_ibResolution.setOnClickListener(this);
		if(_device.isSupportHighResolution())
			_mainMenu.add(_ibResolution);
		else {
			_ibResolution.setVisibility(View.GONE);
		}
		_ibPreset = (ImageButton)_activity.findViewById(R.id.ib_preset);
		_ibPreset.setFocusableInTouchMode(false);
		_ibPreset.setOnClickListener(this);
		if(_device.isSupportPT()) 
			_mainMenu.add(_ibPreset);
		else {
			_ibPreset.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Every list is cleared first, so the indexed inserts below start from empty lists.
	 */
	private void initSubMenu() {
		_subMenuBrightness.clear();
		_subMenuSpeaker.clear();
		_subMenuMusic.clear();
		_subMenuDayNightMode.clear();
		_subMenuResolution.clear();
		_subMenuPreset.clear();
		_subMenuPresetSet.clear();
		_subMenuPresetYesNo.clear();
		_subMenuBG.clear();
		_layoutSubMenuBg = (RelativeLayout)_activity.findViewById(R.id.layout_sub_menubar_bottom);
		_layoutBrightness = (RelativeLayout)_activity.findViewById(R.id.layout_brighness);
		_sbBrightness = (SeekBar)_activity.findViewById(R.id.seekbar_brighness);
		_sbBrightness.setOnSeekBarChangeListener(new OnSeekBarChanged());
		_subMenuBrightness.add(_sbBrightness);	
		_layoutMusic = (HorizontalScrollView)_activity.findViewById(R.id.layout_music);
		_ibMusicStop = (ImageButton)_activity.findViewById(R.id.btn_stop_music);
		_ibMusicStop.setOnClickListener(_onClickSubMenuMusic);
		_subMenuMusic.add(_ibMusicStop);
		_ibMusic1 = (ImageButton)_activity.findViewById(R.id.btn_music_1);
		_ibMusic1.setOnClickListener(_onClickSubMenuMusic);
		_subMenuMusic.add(_ibMusic1);
		_ibMusic2 = (ImageButton)_activity.findViewById(R.id.btn_music_2);
		_ibMusic2.setOnClickListener(_onClickSubMenuMusic);
		_subMenuMusic.add(_ibMusic2);
		_ibMusic3 = (ImageButton)_activity.findViewById(R.id.btn_music_3);
		_ibMusic3.setOnClickListener(_onClickSubMenuMusic);
		_subMenuMusic.add(_ibMusic3);
		_ibMusic4 = (ImageButton)_activity.findViewById(R.id.btn_music_4);
		_ibMusic4.setOnClickListener(_onClickSubMenuMusic);
		_subMenuMusic.add(_ibMusic4);
		_ibMusic5 = (ImageButton)_activity.findViewById(R.id.btn_music_5);
		_ibMusic5.setOnClickListener(_onClickSubMenuMusic);
		_subMenuMusic.add(_ibMusic5);
		_ibMusicAll = (ImageButton)_activity.findViewById(R.id.btn_play_music_all);
		_ibMusicAll.setOnClickListener(_onClickSubMenuMusic);
		_subMenuMusic.add(_ibMusicAll);
		_ibMusicSD = (ImageButton)_activity.findViewById(R.id.btn_play_music_sdcard);
		_ibMusicSD.setOnClickListener(_onClickSubMenuMusic);
		// Without SD-card support, the SD button is hidden and left out of _subMenuMusic, so it
		// cannot be a saved subitem.
		if(_device.isSupportSdCard())
			_subMenuMusic.add(_ibMusicSD);
		else
			_ibMusicSD.setVisibility(View.GONE);
		_lvSdMusic = (ListView)_activity.findViewById(R.id.lv_sd_music);
		// Each row map's "no" and "filename" values fill the row's two text views.
		_fileListAdapter = new SimpleAdapter(_activity, _fileListData, R.layout.liveview_filelist_item_view, new String[] {"no", "filename"}, new int[] {R.id.tv_no, R.id.tv_filename});
		_lvSdMusic.setAdapter(_fileListAdapter);
		_lvSdMusic.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				_activity.showWaitingCursor();
				// Rows are 0-based but numbered from 1 in the "no" column, so position + 1 matches
				// the number shown. For example, tapping the third row plays file 3.
				_device.onPlayMusicFile(true, position + 1);
			}
		});
		_ibPlaySDMusic = (ImageButton)_activity.findViewById(R.id.ib_play_sd_music);
		_ibPlaySDMusic.setOnClickListener(_onClickSubMenuMusic);
		_ibCloseSDMusic = (ImageButton)_activity.findViewById(R.id.ib_close_play_music_sdcard);
		_ibCloseSDMusic.setOnClickListener(_onClickSubMenuMusic);
		_layoutSpeaker = (RelativeLayout)_activity.findViewById(R.id.layout_speaker);
		_sbSpeaker = (SeekBar)_activity.findViewById(R.id.seekbar_speaker);
		_sbSpeaker.setOnSeekBarChangeListener(new OnSeekBarChanged());
		_subMenuSpeaker.add(_sbSpeaker);
		_layoutNightMode = (RelativeLayout)_activity.findViewById(R.id.layout_night_mode);
		_ibDayNightModeAuto = (ImageButton)_activity.findViewById(R.id.btn_nightmode_audo);
		_ibDayNightModeAuto.setOnClickListener(_onClickSubMenuDayNightMode);
		_subMenuDayNightMode.add(_ibDayNightModeAuto);
		_ibDayNightModeDay = (ImageButton)_activity.findViewById(R.id.btn_nightmode_day);
		_ibDayNightModeDay.setOnClickListener(_onClickSubMenuDayNightMode);
		_subMenuDayNightMode.add(_ibDayNightModeDay);
		_ibDayNightModeNight = (ImageButton)_activity.findViewById(R.id.btn_nightmode_night);
		_ibDayNightModeNight.setOnClickListener(_onClickSubMenuDayNightMode);
		_subMenuDayNightMode.add(_ibDayNightModeNight);
		_layoutPlayMusicSdcard = (RelativeLayout)_activity.findViewById(R.id.layout_play_music_sdcard);
		// Taps on this panel reach the main onClick, which matches none of its branches. They only
		// clear _ibMusicSelected and show the control bar.
		_layoutPlayMusicSdcard.setOnClickListener(this);
		_layoutResolution = (RelativeLayout)_activity.findViewById(R.id.layout_resolution);
		_ib720p = (ImageButton)_activity.findViewById(R.id.ib_720p);
		_ib720p.setOnClickListener(_onClickResolution);
		_subMenuResolution.add(_ib720p);
		_ib360p = (ImageButton)_activity.findViewById(R.id.ib_360p);
		_ib360p.setOnClickListener(_onClickResolution);
		_subMenuResolution.add(_ib360p);
		_layoutPreset = (HorizontalScrollView)_activity.findViewById(R.id.layout_preset);
		_ibPresetP1 = (ImageButton)_activity.findViewById(R.id.btn_preset_pt1);
		_ibPresetP1.setOnClickListener(_onClickSubMenuPreset);
		_subMenuPreset.add(_ibPresetP1);
		_ibPresetP2 = (ImageButton)_activity.findViewById(R.id.btn_preset_pt2);
		_ibPresetP2.setOnClickListener(_onClickSubMenuPreset);
		_subMenuPreset.add(_ibPresetP2);
		_ibPresetP3 = (ImageButton)_activity.findViewById(R.id.btn_preset_pt3);
		_ibPresetP3.setOnClickListener(_onClickSubMenuPreset);
		_subMenuPreset.add(_ibPresetP3);
		_ibPresetP4 = (ImageButton)_activity.findViewById(R.id.btn_preset_pt4);
		_ibPresetP4.setOnClickListener(_onClickSubMenuPreset);
		_subMenuPreset.add(_ibPresetP4);
		_ibPresetP5 = (ImageButton)_activity.findViewById(R.id.btn_preset_pt5);
		_ibPresetP5.setOnClickListener(_onClickSubMenuPreset);
		_subMenuPreset.add(_ibPresetP5);
		_ibPresetAutoPan = (ImageButton)_activity.findViewById(R.id.btn_preset_autopan);
		_ibPresetAutoPan.setOnClickListener(_onClickSubMenuPreset);
		_subMenuPreset.add(_ibPresetAutoPan);
		_ibPresetSet = (ImageButton)_activity.findViewById(R.id.btn_preset_set);
		_ibPresetSet.setOnClickListener(_onClickSubMenuPreset);
		_subMenuPreset.add(_ibPresetSet);
		_layoutPresetSet = (HorizontalScrollView)_activity.findViewById(R.id.layout_preset_set);
		_ibPresetSetBack = (ImageButton)_activity.findViewById(R.id.btn_preset_set_back);
		_ibPresetSetBack.setOnClickListener(_onClickSubMenuPresetSet);
		_subMenuPresetSet.add(_ibPresetSetBack);
		_ibPresetSetP1 = (ImageButton)_activity.findViewById(R.id.btn_preset_set_pt1);
		_ibPresetSetP1.setOnClickListener(_onClickSubMenuPresetSet);
		_subMenuPresetSet.add(_ibPresetSetP1);
		_ibPresetSetP2 = (ImageButton)_activity.findViewById(R.id.btn_preset_set_pt2);
		_ibPresetSetP2.setOnClickListener(_onClickSubMenuPresetSet);
		_subMenuPresetSet.add(_ibPresetSetP2);
		_ibPresetSetP3 = (ImageButton)_activity.findViewById(R.id.btn_preset_set_pt3);
		_ibPresetSetP3.setOnClickListener(_onClickSubMenuPresetSet);
		_subMenuPresetSet.add(_ibPresetSetP3);
		_ibPresetSetP4 = (ImageButton)_activity.findViewById(R.id.btn_preset_set_pt4);
		_ibPresetSetP4.setOnClickListener(_onClickSubMenuPresetSet);
		_subMenuPresetSet.add(_ibPresetSetP4);
		_ibPresetSetP5 = (ImageButton)_activity.findViewById(R.id.btn_preset_set_pt5);
		_ibPresetSetP5.setOnClickListener(_onClickSubMenuPresetSet);
		_subMenuPresetSet.add(_ibPresetSetP5);
		_layoutPresetYesNo = (RelativeLayout)_activity.findViewById(R.id.layout_preset_yes_no);
		_ibPresetCancel = (ImageButton)_activity.findViewById(R.id.btn_preset_cancel);
		_ibPresetCancel.setOnClickListener(_onClickSubMenuPresetYesNo);
		_subMenuPresetYesNo.add(_ibPresetCancel);
		_ibPresetOk = (ImageButton)_activity.findViewById(R.id.btn_preset_ok);
		_ibPresetOk.setOnClickListener(_onClickSubMenuPresetYesNo);
		_subMenuPresetYesNo.add(_ibPresetOk);
		
		// List.add(index, ...) inserts, so each MENU_POS constant must be no larger than the
		// list's size at that point for the lists to line up with _subMenuBG.
		_subMenu.clear();
		_subMenu.add(ID_Defs.MENU_POS_BRIGHTNESS, _subMenuBrightness);
		_subMenu.add(ID_Defs.MENU_POS_MUSIC, _subMenuMusic);
		_subMenu.add(ID_Defs.MENU_POS_SPEAKER, _subMenuSpeaker);
		_subMenu.add(ID_Defs.MENU_POS_DAYNIGHTMODE, _subMenuDayNightMode);
		_subMenu.add(ID_Defs.MENU_POS_RESOLUTION, _subMenuResolution);
		_subMenu.add(ID_Defs.MENU_POS_PRESET, _subMenuPreset);
		_subMenu.add(ID_Defs.MENU_POS_PRESETSET, _subMenuPresetSet);
		_subMenu.add(ID_Defs.MENU_POS_PRESETYESNO, _subMenuPresetYesNo);
		_subMenuBG.add(ID_Defs.MENU_POS_BRIGHTNESS, _layoutBrightness);
		_subMenuBG.add(ID_Defs.MENU_POS_MUSIC, _layoutMusic);
		_subMenuBG.add(ID_Defs.MENU_POS_SPEAKER, _layoutSpeaker);
		_subMenuBG.add(ID_Defs.MENU_POS_DAYNIGHTMODE, _layoutNightMode);
		_subMenuBG.add(ID_Defs.MENU_POS_RESOLUTION, _layoutResolution);
		_subMenuBG.add(ID_Defs.MENU_POS_PRESET, _layoutPreset);
		_subMenuBG.add(ID_Defs.MENU_POS_PRESETSET, _layoutPresetSet);
		_subMenuBG.add(ID_Defs.MENU_POS_PRESETYESNO, _layoutPresetYesNo);
	}

	/**
	 * Every tap shows the control bar and drops any pending music highlight before the tapped
	 * button is handled.
	 */
	@Override
	public void onClick(View v) {
		_ibMusicSelected = null;
		
		_activity.showControlBar(true);
		if(v==_ibMic) {
			_activity.showWaitingCursor();
			// The mic toggles. Turning it on closes any open panel, clears every main highlight
			// and the music button, and starts the speaker. onAudioOutStart and onAudioOutStop
			// later set the mic button from device events.
			_ibMic.setSelected(_ibMic.isSelected() ? false : true);
			if(_ibMic.isSelected()) {
				resetFocus(null);
				switchSubMenu(null);
				_ibMusic.setSelected(false);
				_device.startSpeaker();
			}
			else {
				_device.stopSpeaker();
			}
		}
		else if(v==_ibMute) {
			_ibMute.setSelected(_ibMute.isSelected() ? false : true);
			if(_ibMute.isSelected())
				_activity.setStreamVolumeOff();
			else
				_activity.setStreamVolumeOn();
		}
		else if(v==_ibBrightness) {
			// resetFocus and switchSubMenu both toggle. A second tap on the same button removes
			// its highlight and closes its panel. The panel's values are only fetched when this
			// tap left it visible.
			resetFocus(_ibBrightness);
			switchSubMenu(_layoutBrightness);
			if(_layoutBrightness.getVisibility()==View.VISIBLE)
				doUpdateBrightnessUI();
		}
		else if(v==_ibSpeaker) {
			resetFocus(_ibSpeaker);
			switchSubMenu(_layoutSpeaker);
			if(_layoutSpeaker.getVisibility()==View.VISIBLE)
				doUpdateSpeakerUI();
		}
		else if(v==_ibMusic) {
			resetFocus(_ibMusic);
			switchSubMenu(_layoutMusic);
		}
		else if(v==_ibNightMode) {
			resetFocus(_ibNightMode);
			switchSubMenu(_layoutNightMode);
			if(_layoutNightMode.getVisibility()==View.VISIBLE)
				doUpdateDayNightModeUI();
		}
		else if(v==_ibResolution) {
			resetFocus(_ibResolution);
			switchSubMenu(_layoutResolution);
			if(_layoutResolution.getVisibility()==View.VISIBLE)
				doUpdateResolutionUI();
		}
		else if(v==_ibPreset) {
			resetFocus(_ibPreset);
			// Here the panel follows the button's highlight after resetFocus, not the panel's
			// visibility. A second tap leaves the button unselected, and switchSubMenu(null) then
			// closes everything.
			if(v.isSelected()) {
				switchSubMenu(_layoutPreset);
				if(_layoutPreset.getVisibility()==View.VISIBLE)
					doCheckPresets();
			}
			else
				switchSubMenu(null);
		}
	}
	
	/**
	 * Clears the highlight on every submenu button; mic and mute are not touched. If the given
	 * button was not already selected, it becomes the only highlighted one and its index is
	 * stored. For example, tapping brightness with nothing open selects it and sets _mainMenuState
	 * to 1. Tapping it again finds it selected, clears it and sets -1. A null argument just clears
	 * everything.
	 */
	private void resetFocus(View view) {
		boolean needFocus = false;
		if(view!=null) {
			if(view.isSelected())
				needFocus = false;
			else
				needFocus = true;
		}
		_ibBrightness.setSelected(false);
		_ibSpeaker.setSelected(false);
		_ibMusic.setSelected(false);
		_ibNightMode.setSelected(false);
		_ibResolution.setSelected(false);
		_ibPreset.setSelected(false);
   		if(needFocus) {
			view.setSelected(true);
			_mainMenuState = _mainMenu.indexOf(view);
   		}
		else
			_mainMenuState = -1;
	}
	
	/**
	 * Hides every panel, then shows the given one only if it was INVISIBLE before the call.
	 * Passing the open panel or null therefore closes all panels and the background bar. The
	 * SD-card list panel is not in this set and keeps its own visibility.
	 */
	private void switchSubMenu(View layout) {
		boolean isShow = false;	
		if((layout!=null)&&(layout.getVisibility()==View.INVISIBLE))
			isShow = true;
		
		_layoutBrightness.setVisibility(View.INVISIBLE);
		_layoutMusic.setVisibility(View.INVISIBLE);
		_layoutNightMode.setVisibility(View.INVISIBLE);
		_layoutResolution.setVisibility(View.INVISIBLE);
		_layoutPreset.setVisibility(View.INVISIBLE);
		_layoutPresetSet.setVisibility(View.INVISIBLE);
		_layoutPresetYesNo.setVisibility(View.INVISIBLE);
		_layoutSpeaker.setVisibility(View.INVISIBLE);
		if(isShow) {
			_subMenuState = _subMenuBG.indexOf(layout);
			layout.setVisibility(View.VISIBLE);
			_layoutSubMenuBg.setVisibility(View.VISIBLE);
		}
		else {
			_subMenuState = -1;
			_layoutSubMenuBg.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Closes every panel and clears every main highlight, using resetFocus and switchSubMenu with
	 * null.
	 */
	public void resetMenuStatus() {
		resetFocus(null);
		switchSubMenu(null);
	}
	
	/**
	 * The no-argument Handler is bound to the Looper of the thread that builds this manager.
	 * Message codes reuse the ids of the views they update.
	 */
	private Handler _UIUpdateHandler = new Handler() {
		// Receives the UI updates posted by the worker threads
		@Override
		public void handleMessage(Message msg) {
			int pos;
			Bundle bundle = msg.getData();
			switch (msg.what) {
			case R.id.seekbar_brighness:
				_sbBrightness.setProgress(bundle.getInt("value"));
				break;
			case R.id.seekbar_speaker:
				_sbSpeaker.setProgress(bundle.getInt("value"));
				break;	
			// fnQueryMusicList posts its row swap before sending this message, so on the same
			// queue the data is already replaced when the list refreshes and its panel appears.
			case R.id.lv_sd_music:
				_fileListAdapter.notifyDataSetChanged();
				_layoutPlayMusicSdcard.setVisibility(View.VISIBLE);
				break;	
			// Sent when there is no SD card, so the SD button does not stay highlighted.
			case R.id.btn_play_music_sdcard:
				_ibMusicSD.setSelected(false);
				break;
			case R.id.layout_night_mode:
				int mode = bundle.getInt("mode");
				// A mode outside 0 to 2 leaves all three buttons unselected.
				_ibDayNightModeAuto.setSelected(mode==0);
				_ibDayNightModeDay.setSelected(mode==1);
				_ibDayNightModeNight.setSelected(mode==2);
				break;
			case R.id.ib_mic:
				_ibMic.setSelected(bundle.getBoolean("on"));
				break;
			case R.id.layout_preset:
				// Survey positions 0 to 4 map to preset buttons P1 to P5. A button is enabled only
				// when its point is stored.
				pos = bundle.getInt("pos");
				ImageButton button = null;
				if(pos==0) {
					button = _ibPresetP1;
				}
				else if(pos==1) {
					button = _ibPresetP2;
				}
				else if(pos==2) {
					button = _ibPresetP3;
				}
				else if(pos==3) {
					button = _ibPresetP4;
				}
				else if(pos==4) {
					button = _ibPresetP5;
				}
				button.setEnabled(bundle.getBoolean("set"));
				break;
			}
		}
	};
	
	private void doUpdateBrightnessUI() {
		_activity.showWaitingCursor();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The device value is divided by 10 to fit the bar, dropping the ones digit. For
				// example, 75 becomes progress 7.
				int progress = _device.checkMainVideoBrightness() / 10;
				Message msg = new Message();
				Bundle bundle = new Bundle();
				msg.what = R.id.seekbar_brighness;
				bundle.putInt("value", progress);
				msg.setData(bundle);
				_UIUpdateHandler.sendMessage(msg);
				_activity.hideWaitingCursor();
			}
		}).start();
	}
	
	private void doUpdateSpeakerUI() {
		_activity.showWaitingCursor();
		new Thread(new Runnable() {
			@Override
			public void run() {
				int progress = _device.checkCameraSpeakerStatus() / 10;
				Message msg = new Message();
				Bundle bundle = new Bundle();
				msg.what = R.id.seekbar_speaker;
				bundle.putInt("value", progress);
				msg.setData(bundle);
				_UIUpdateHandler.sendMessage(msg);
				_activity.hideWaitingCursor();
			}
		}).start();
	}
	
	/**
	 * Lines up the panel's right edge with the button's right edge, using
	 * UIManager.getRelativeLeft for the button's left, and subtracts the main menu's scroll. For
	 * example, a left of 300 with width 60 gives 360. A 200-wide panel then starts at 160, and
	 * with a scroll of 40 it is placed at 120.
	 */
	private void shiftSubResolutionButton() {
		float btn_right_pos = UIManager.getRelativeLeft(_ibResolution) + (float)_ibResolution.getWidth();
		float layout_left_pos = btn_right_pos - (float)_layoutResolution.getWidth();
		_layoutResolution.setX( layout_left_pos - _layoutMainMenu.getScrollX());
	}
	
	private void shiftSubDayNightModeButton() {
		float btn_right_pos = UIManager.getRelativeLeft(_ibNightMode) + (float)_ibNightMode.getWidth();
		float layout_left_pos = btn_right_pos - (float)_layoutNightMode.getWidth();
		_layoutNightMode.setX( layout_left_pos - _layoutMainMenu.getScrollX());
	}

	@Override
	public void onScrollChanged() {
		shiftSubResolutionButton();
		shiftSubDayNightModeButton();
	}
	
	private void fnQueryMusicList() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// With no card, the only result is the message that clears the SD button's
				// highlight.
				if (!_activity.checkSdCard()) {
					_UIUpdateHandler.sendEmptyMessage(R.id.btn_play_music_sdcard);
				}
				else {
					_activity.showWaitingCursor();
					List<String> fileList = _device.getMusicListFromSD();
					if(fileList!=null) {
						// Rows are built on this thread, numbered from 1. For example, files a and
						// b give {no "1", filename a} and {no "2", filename b}. They replace
						// _fileListData only inside the posted Runnable, on the handler's thread.
						final ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
						int pos = 1;
						for(String fileName : fileList) {
							HashMap<String, String> item = new HashMap<String, String>();
							item.put("no", "" + pos);
							item.put("filename", fileName);
							rows.add(item);
							pos++;
						}
						_activity.hideWaitingCursor();
						_UIUpdateHandler.post(new Runnable() {
							@Override
							public void run() {
								_fileListData.clear();
								_fileListData.addAll(rows);
							}
						});
						_UIUpdateHandler.sendEmptyMessage(R.id.lv_sd_music);
					}
					else {
						// A null list only hides the cursor. The list panel is not shown and the
						// old rows stay.
						_activity.hideWaitingCursor();						
					}
				}
			}
		}).start();
	}
	
	private void doUpdateDayNightModeUI() {
		new Thread(new Runnable() {			
			@Override
			public void run() {
				_activity.showWaitingCursor();
				int mode = _device.checkDayNightMode();
				Message msg = new Message();
				Bundle bundle = new Bundle();
				msg.what = R.id.layout_night_mode;
				bundle.putInt("mode", mode);
				msg.setData(bundle);
				_UIUpdateHandler.sendMessage(msg);
				_activity.hideWaitingCursor();
			}
		}).start();
	}
	
	/**
	 * Reads the profile on the calling thread. Profile 2 highlights 720p, and any other profile
	 * highlights 360p.
	 */
	private void doUpdateResolutionUI() {
		if(_device.getProfileID()==2) {
			_ib360p.setSelected(false);
			_ib720p.setSelected(true);
		}
		else {
			_ib360p.setSelected(true);
			_ib720p.setSelected(false);
		}
	}
	
	/**
	 * When the preset button is not selected, this only hides the pan/tilt control. Otherwise a
	 * new thread surveys the stored points and sends one message per point. The handler uses each
	 * message to enable or disable the matching goto button.
	 */
	private void doCheckPresets() {
		if(!_ibPreset.isSelected()) {
			_activity.showPTControl(false);
		}
		else {
			new Thread(new Runnable() {			
				@Override
				public void run() {
					_activity.showWaitingCursor();
					boolean[] presets = _device.surveyPresetPoint();
					if(presets!=null) {
						for(int i=0;i<presets.length;i++) {
							Message msg = new Message();
							Bundle bundle = new Bundle();
							msg.what = R.id.layout_preset;
							bundle.putInt("pos", i);
							bundle.putBoolean("set", presets[i]);
							msg.setData(bundle);
							_UIUpdateHandler.sendMessage(msg);
						}
					}
					else {						
						// A null survey result disables all five goto buttons, which marks every
						// set button as empty the next time set mode opens.
						for(int i=0;i<5;i++) {
							Message msg = new Message();
							Bundle bundle = new Bundle();
							msg.what = R.id.layout_preset;
							bundle.putInt("pos", i);
							bundle.putBoolean("set", false);
							msg.setData(bundle);
							_UIUpdateHandler.sendMessage(msg);
						}
					}
					_activity.hideWaitingCursor();
				}
			}).start();
		}
	}
	
	/**
	 * Applies the highlight recorded by the last music tap, then clears it so a later start does
	 * not apply it again.
	 */
	public void onPlayMusicStart() {
		if(_ibMusicSelected!=null)
			_ibMusicSelected.setSelected(true);
		_ibMusicSelected = null;
	}
	
	/**
	 * Clears the highlight on every track button and the SD button. The stop button is left out
	 * because it is never kept selected.
	 */
	public void onPlayMusicStop() {
		_ibMusic1.setSelected(false);
		_ibMusic2.setSelected(false);
		_ibMusic3.setSelected(false);
		_ibMusic4.setSelected(false);
		_ibMusic5.setSelected(false);
		_ibMusicAll.setSelected(false);
		_ibMusicSD.setSelected(false);
	}
	
	/**
	 * Routes the mic highlight through _UIUpdateHandler instead of setting it directly, so the
	 * change happens on the handler's thread.
	 */
	public void onAudioOutStart() {
		Message msg = new Message();
		msg.what = R.id.ib_mic;
		Bundle bundle = new Bundle();
		bundle.putBoolean("on", true);
		msg.setData(bundle);
		_UIUpdateHandler.sendMessage(msg);
	}
	
	public void onAudioOutStop() {
		Message msg = new Message();
		msg.what = R.id.ib_mic;
		Bundle bundle = new Bundle();
		bundle.putBoolean("on", false);
		msg.setData(bundle);
		_UIUpdateHandler.sendMessage(msg);
	}
	
	public void onMusicMute(boolean mute) {
		_ibMute.setSelected(mute);
	}
	
	/**
	 * Saves which panel and main button are open, every main highlight, the bar positions and
	 * which goto buttons are enabled.
	 */
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("_mainMenuState", _mainMenuState);
		outState.putInt("_subMenuState", _subMenuState);
		outState.putBoolean("_ibMic", _ibMic.isSelected());
		outState.putBoolean("_ibBrightness", _ibBrightness.isSelected());
		outState.putBoolean("_ibSpeaker", _ibSpeaker.isSelected());
		outState.putBoolean("_ibMusic", _ibMusic.isSelected());
		outState.putBoolean("_ibNightMode", _ibNightMode.isSelected());
		outState.putBoolean("_ibResolution", _ibResolution.isSelected());
		outState.putBoolean("_ibPreset", _ibPreset.isSelected());
		
		// "subitem" is the position of the first selected view in the open panel's list. For
		// example, with the night-mode panel open and Day selected it is 1. When nothing is
		// selected, such as a slider panel or the confirm panel, no key is written.
		if(_subMenuState!=-1) {
			int pos = 0;
			for(View v : _subMenu.get(_subMenuState)) {
				if(v.isSelected()) {
					outState.putInt("subitem", pos);
					break;
				}
				pos++;
			}
		}
		
		outState.putInt("_ibBrightness_value", _sbBrightness.getProgress());
		outState.putInt("_ibSpeaker_value", _sbSpeaker.getProgress());
		outState.putBoolean("_ibPresetP1", _ibPresetP1.isEnabled());
		outState.putBoolean("_ibPresetP2", _ibPresetP2.isEnabled());
		outState.putBoolean("_ibPresetP3", _ibPresetP3.isEnabled());
		outState.putBoolean("_ibPresetP4", _ibPresetP4.isEnabled());
		outState.putBoolean("_ibPresetP5", _ibPresetP5.isEnabled());
	}
	
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		_mainMenuState = savedInstanceState.getInt("_mainMenuState");
		_subMenuState = savedInstanceState.getInt("_subMenuState");
		
		if(_subMenuState!=-1) {
			// switchSubMenu reopens the panel only if it is currently INVISIBLE.
			switchSubMenu(_subMenuBG.get(_subMenuState));
			if(savedInstanceState.containsKey("subitem")) {
				int subitem = savedInstanceState.getInt("subitem");
				_subMenu.get(_subMenuState).get(subitem).setSelected(true);
			}
			else {
				// The confirm panel saves no subitem, because neither of its buttons stays
				// selected. Its pan/tilt control is brought back here instead.
				if(_subMenuState==ID_Defs.MENU_POS_PRESETYESNO)
					_activity.showPTControl(true);
			}
		}
		
		_ibMic.setSelected(savedInstanceState.getBoolean("_ibMic"));
		_ibBrightness.setSelected(savedInstanceState.getBoolean("_ibBrightness"));
		_ibSpeaker.setSelected(savedInstanceState.getBoolean("_ibSpeaker"));
		_ibMusic.setSelected(savedInstanceState.getBoolean("_ibMusic"));
		_ibNightMode.setSelected(savedInstanceState.getBoolean("_ibNightMode"));
		_ibResolution.setSelected(savedInstanceState.getBoolean("_ibResolution"));
		_ibPreset.setSelected(savedInstanceState.getBoolean("_ibPreset"));
		
		_sbBrightness.setProgress(savedInstanceState.getInt("_ibBrightness_value"));
		_sbSpeaker.setProgress(savedInstanceState.getInt("_ibSpeaker_value"));
		_ibPresetP1.setEnabled(savedInstanceState.getBoolean("_ibPresetP1"));
		_ibPresetP2.setEnabled(savedInstanceState.getBoolean("_ibPresetP2"));
		_ibPresetP3.setEnabled(savedInstanceState.getBoolean("_ibPresetP3"));
		_ibPresetP4.setEnabled(savedInstanceState.getBoolean("_ibPresetP4"));
		_ibPresetP5.setEnabled(savedInstanceState.getBoolean("_ibPresetP5"));
		
		// The set buttons' empty marks are worked out from the restored goto states, the same way
		// set mode works them out.
		_ibPresetSetP1.setActivated(!_ibPresetP1.isEnabled());
		_ibPresetSetP2.setActivated(!_ibPresetP2.isEnabled());
		_ibPresetSetP3.setActivated(!_ibPresetP3.isEnabled());
		_ibPresetSetP4.setActivated(!_ibPresetP4.isEnabled());
		_ibPresetSetP5.setActivated(!_ibPresetP5.isEnabled());
		// Mute follows the activity's current stream volume rather than a saved value.
		_ibMute.setSelected(!_activity.isStreamVolumeOn());
	}
}
