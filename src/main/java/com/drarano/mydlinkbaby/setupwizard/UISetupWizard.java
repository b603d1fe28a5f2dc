/*
 * Runs a single-activity setup wizard that moves a camera onto a home Wi-Fi network. The pages are
 * RelativeLayouts in one content view, shown or hidden through setViewEnable, and each page button
 * reports its move to processStateMachine as (current page, action, extra info, target page). The
 * user picks a camera access point from a phone Wi-Fi scan and types its key, names the camera,
 * then confirms a saved home network or picks one from the camera's own survey. Whichever SSID and
 * key were chosen last sit in _ssid and _pwk, which fnJoinToSSID joins. After a join,
 * checkRemoteIsBind finds the camera by MAC on the LAN, saves the network to shared preferences
 * and opens the registration screen.
 */
package com.drarano.mydlinkbaby.setupwizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.mydlinkbaby.MainApplication;
import com.drarano.mydlinkbaby.R;
import com.drarano.mydlinkbaby.UIWelcomeActivity;
import com.drarano.mydlinkbaby.Utils.BabyCamUtil;
import com.drarano.mydlinkbaby.Utils.WifiAdmin;
import com.drarano.mydlinkbaby.datatype.WifiSSIDData;
import com.drarano.mydlinkbaby.devicelist.UICameraListActivity;
import com.drarano.mydlinkbaby.model.Core;
import com.drarano.mydlinkbaby.model.Device;
import com.drarano.mydlinkbaby.model.DeviceConnector;
import com.drarano.mydlinkbaby.model.Profile;
import com.drarano.mydlinkbaby.register.UIRegisterActivity;
import com.drarano.mydlinkbaby.service.DiscoveryResult;
import com.drarano.mydlinkbaby.service.LandapFinder;
import com.jalsalor.debug.LogEx;
import com.jalsalor.ui.CircleTranslateAnimation;
import com.jalsalor.ui.UIManager;

import java.util.List;
import java.util.Locale;

/**
 * Holds the views of every wizard page plus the values gathered along the way; fields and most
 * helpers are protected, so a subclass can reach them.
 */
public class UISetupWizard extends Activity {
	public static final String TAG = "UISetupWizard";
	/**
	 * Page identifiers used as the from and to arguments of processStateMachine; the numbers
	 * follow the forward order of the wizard, from power-on through binding to the home network.
	 */
	public static final int STATE_POWER = 1;
	public static final int STATE_LED = 2;
	public static final int STATE_SELECT_BABYCAM = 3;
	public static final int STATE_TYPE_BABYCAM_PWD = 4;
	public static final int STATE_CREATE_NAME_PWD = 5;
	public static final int STATE_VERIFY_SSID = 6;
	public static final int STATE_SELECT_SSID = 7;
	public static final int STATE_TYPE_SSID_PWD = 8;
	public static final int STATE_BIND_SSID = 9;
	public static final int STATE_REGISTER = 10; //Not used here
	public static final int STATE_RETRY = 11;
	
	/**
	 * NO_VALUE fills the info or target slot when there is nothing to pass, as the retry button
	 * does for its target. The ACTION_ values say which button was pressed, and the INFO_ values
	 * qualify a move: the name page passes INFO_WIFI_INFO when saved home Wi-Fi settings exist.
	 */
	public static final int NO_VALUE = 0;
	public static final int ACTION_PREV = 1;
	public static final int ACTION_NEXT = 2;
	public static final int ACTION_YES = 3;
	public static final int ACTION_NO = 4;
	public static final int INFO_AT_BABYCAM = 1; 
	public static final int INFO_WIFI_INFO = 2;

	/**
	 * Read from the ACTIVITY_BACK_TO_PAGE extra; onCloseWizard returns to the camera list when it
	 * is 1 and to the welcome screen for any other value, including the default 0.
	 */
	private int _backToPage = 0;
	
	protected RelativeLayout _layoutSetupPower;
	protected Button _btnSetupPowerNext;
	
	protected RelativeLayout _layoutSetupLed;
	protected Button _btnSetupLedNext;
	protected ImageButton _btnSetupLedPrev;
	
	protected RelativeLayout _layoutSelectBabycam;
	protected Button _btnSelectBabyCamNext;
	protected ImageButton _btnSelectBabyCamPrev;
	protected ImageButton _btnSelectBabyCamRefresh;
	protected ListView _lvBabycamList;
	protected ArrayAdapter<String> _adapterLocal = null;

	protected RelativeLayout _layoutTypeBabycamWifiPwd;
	protected Button _btnTypeBabycamWifiPwdNext;
	protected ImageButton _btnTypeBabycamWifiPwdPrev;
	protected EditText _etTypeBabycamWifiPwdPassword;
	
	protected RelativeLayout _layoutCreateNamePwd;
	protected Button _btnCreateNamePwdNext;
	protected ImageButton _btnCreateNamePwdPrev;
	protected TextView _tvPutANameAndPwd;
	protected ImageView _ivSnapshot;
	protected EditText _etCameraName;
	protected EditText _etCameraPassword;
	
	protected RelativeLayout _layoutVerifyWifiInfo;
	protected Button _btnVerifyWifiInfoYes;
	protected Button _btnVerifyWifiInfoNo;
	protected TextView _tvVerifyWifiInfoSSID;
	protected TextView _tvVerifyWifiInfoPassword;

	protected RelativeLayout _layoutSelectSsid;
	protected Button _btnSelectSsidNext;
	protected ImageButton _btnSelectSsidRefresh;
	/**
	 * Signal icons indexed by WifiSSIDData.signalLevel, so that level must be 0 to 3; the _pad set
	 * is used on tablets and the plain set on phones.
	 */
	private static Integer[] _imgSignalLevel = {R.drawable.setupwizard_wifi_0, R.drawable.setupwizard_wifi_1,
		R.drawable.setupwizard_wifi_2, R.drawable.setupwizard_wifi_3};
	private static Integer[] _imgSignalLevelPad = {R.drawable.setupwizard_wifi_0_pad, R.drawable.setupwizard_wifi_1_pad,
		R.drawable.setupwizard_wifi_2_pad, R.drawable.setupwizard_wifi_3_pad};
	protected ListView _lvSsidList;
	protected ImageTextAdapter _adapterSsid = null;


	protected RelativeLayout _layoutTypeWifiPwd;
	protected Button _btnTypeWifiPwdNext;
	protected ImageButton _btnTypeWifiPwdPrev;
	protected TextView _tvTypeWifiPwdSsid;
	protected EditText _etTypeWifiPwdPassword;
	protected ImageView _ivTypeWifiPwdLock;
	protected ImageView _ivTypeWifiPwdSignal;
		
	protected RelativeLayout _layoutReset;
	protected Button _btnReset;
	
	protected RelativeLayout _layoutSearch;
	protected ImageView _ivSearchForDevice;
	
	protected RelativeLayout _layoutRetry;
	protected Button _btnRetryNext;
	protected ImageButton _btnRetryPrev;
	
	/**
	 * Static, so one animation object is shared by every instance of the wizard; each onCreate
	 * replaces it with one sized for the current screen.
	 */
	protected static CircleTranslateAnimation _circleAnimation;
	
	protected Device _device;
	protected Profile _profile;
	/**
	 * Set by AskForNameAndPreview when the camera's login check returns 1; it picks the page
	 * prompt and decides whether a snapshot is fetched.
	 */
	protected boolean _createMode;
	
	private WifiAdmin _wifiAdmin = null;
	/**
	 * _ssid and _pwk hold the network fnJoinToSSID will join; they mirror either the camera
	 * network fields or the home network fields, whichever the user chose last.
	 */
	protected String _ssid = "";
	protected String _pwk = "";
	protected String _username = "";
	protected String _password = "";

	protected String _ssidBabycam;
	protected String _pwkBabycam;
	protected String _ssidWifi;
	protected String _pwkWifi;
	
	protected Bitmap _screenShot = null;
	
	/**
	 * Set by tapping a row of the survey list and cleared when the list is reloaded; the select
	 * page's next button does nothing while it is null, and the home password page and
	 * checkRemoteIsBind read it.
	 */
	protected WifiSSIDData _selectedWifiInfo = null;
	
	protected Core _system;
	private MainApplication _globalVariable;
	protected LandapFinder _landapFindDevice = null;
	
	protected SharedPreferences _settings;
	
	
    private RelativeLayout _layoutWaitingView;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this must
		// stay above the layout call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		_globalVariable = (MainApplication)getApplicationContext();
		_system = Core.getCoreInstance();
		_system.setContext(this);
		
		// The search animation radius is given in dp and scaled by screen density: at density 2.0
		// a tablet gets 50 × 2 = 100 px and a phone 25 × 2 = 50 px. Only phones are locked to
		// portrait.
		if (_system.isTablet()){
			_circleAnimation = new CircleTranslateAnimation(50 * getResources().getDisplayMetrics().density);
		}else{
    		_circleAnimation = new CircleTranslateAnimation(25 * getResources().getDisplayMetrics().density);
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	
		}
		
        setContentView(R.layout.setupwizard_activity_main);
        
        _backToPage = getIntent().getIntExtra("ACTIVITY_BACK_TO_PAGE", 0);
		// Mode 0 is Context.MODE_PRIVATE; this file keeps the home network SSID, password and
		// details that checkRemoteIsBind writes.
		_settings = getSharedPreferences("BABYCAM_SETTINGS_V2", 0);

        _wifiAdmin = new WifiAdmin(this);
        _wifiAdmin.openWifi();
        _layoutWaitingView = (RelativeLayout)findViewById(R.id.waiting_view);
        
		// These look views up with findViewById, so they need the content view set above; each one
		// wires its page's buttons to processStateMachine.
		initSetupPowerUI();
		initSetupLedUI();
		initSelectBabycamUI();
		initTypeBabycamWifiPwdUI();
		initCreateNamePwdUI();
		initVerifyWifiInfoUI();
		initSelectSsidUI();
		initTypeWifiPwdUI();
		initResetUI();
		initSearchUI();
		initRetryUI();
		
		// One turn takes 800 ms at constant speed and repeats until setCircleAnimationEnable
		// clears it; fillAfter keeps the last frame in place.
		_circleAnimation.setDuration(800);
		_circleAnimation.setFillAfter(true);
		_circleAnimation.setRepeatCount(Animation.INFINITE);
		_circleAnimation.setInterpolator(new LinearInterpolator());
		
		_landapFindDevice = new LandapFinder(this);
	}
	
	private void initSetupPowerUI(){
		_layoutSetupPower = (RelativeLayout)findViewById(R.id.layoutSetupPower);
		_btnSetupPowerNext = (Button)findViewById(R.id.btnSetupPowerNext);
		_btnSetupPowerNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				processStateMachine(STATE_POWER, ACTION_NEXT, NO_VALUE, STATE_LED);
			}
		});
	}
	
	private void initSetupLedUI(){
		_layoutSetupLed = (RelativeLayout)findViewById(R.id.layoutSetupLed);
		_btnSetupLedNext = (Button)findViewById(R.id.btnSetupLedNext);
		_btnSetupLedNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				processStateMachine(STATE_LED, ACTION_NEXT, NO_VALUE, STATE_SELECT_BABYCAM);
			}
		});
		_btnSetupLedPrev = (ImageButton)findViewById(R.id.btnSetupLedPrev);
		_btnSetupLedPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				processStateMachine(STATE_LED, ACTION_PREV, NO_VALUE, STATE_POWER);
			}
		});
	}
	
	private void initSelectBabycamUI(){
		_layoutSelectBabycam = (RelativeLayout)findViewById(R.id.layoutSelectBabycam);
		_btnSelectBabyCamNext = (Button)findViewById(R.id.btnSelectBabycamNext);
		_btnSelectBabyCamNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getCheckedItemPosition returns -1 when no row is checked, so next is ignored
				// until the user picks a camera network.
				if(_lvBabycamList.getCheckedItemPosition() != -1){
					processStateMachine(STATE_SELECT_BABYCAM, ACTION_NEXT, NO_VALUE, STATE_TYPE_BABYCAM_PWD);
				}
			}
		});
		_btnSelectBabyCamPrev = (ImageButton)findViewById(R.id.btnSelectBabycamPrev);
		_btnSelectBabyCamPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				processStateMachine(STATE_SELECT_BABYCAM, ACTION_PREV, NO_VALUE, STATE_LED);		
			}
		});
		_btnSelectBabyCamRefresh = (ImageButton)findViewById(R.id.btnSelectBabycamRefresh);
		_btnSelectBabyCamRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The scan runs off the UI thread; fnFindAvailableBabyCam posts its list changes
				// back.
				new Thread(new Runnable(){
					@Override
					public void run() {
						fnFindAvailableBabyCam();
					}}).start();
			}
		});
		
		_lvBabycamList = (ListView)findViewById(R.id.lv_babycam);
		_adapterLocal = new ArrayAdapter<String>(this, R.layout.babycam_list_item);
		_lvBabycamList.setAdapter(_adapterLocal);
		_lvBabycamList.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				view.setSelected(true);
				// The tap sets both the camera SSID and the shared _ssid, so this is the network
				// fnJoinToSSID joins until a home network is picked.
				_ssidBabycam = _adapterLocal.getItem(position);
				_ssid = _ssidBabycam;						
			}
		});
	}
	
	private void initTypeBabycamWifiPwdUI(){
		_layoutTypeBabycamWifiPwd = (RelativeLayout)findViewById(R.id.layoutTypeBabycamWifiPwd);
		_btnTypeBabycamWifiPwdNext = (Button)findViewById(R.id.btnTypeBabycamWifiPwdNext);
		_btnTypeBabycamWifiPwdNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The typed key also becomes _pwk; an empty key makes fnJoinToSSID build an open
				// network configuration instead of WPA.
				_pwkBabycam = _etTypeBabycamWifiPwdPassword.getText().toString();
				_pwk = _pwkBabycam;	
				processStateMachine(STATE_TYPE_BABYCAM_PWD, ACTION_NEXT, NO_VALUE, STATE_CREATE_NAME_PWD);
			}
		});
		_btnTypeBabycamWifiPwdPrev = (ImageButton)findViewById(R.id.btnTypeBabycamWifiPwdPrev);
		_btnTypeBabycamWifiPwdPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				processStateMachine(STATE_TYPE_BABYCAM_PWD, ACTION_PREV, NO_VALUE, STATE_SELECT_BABYCAM);	
			}
		});
		_etTypeBabycamWifiPwdPassword = (EditText)findViewById(R.id.etBabycamWifiPwdWifiPassword); 
	}
	
	private void initCreateNamePwdUI(){
		_layoutCreateNamePwd = (RelativeLayout)findViewById(R.id.layoutCreateNamePwd);
		_btnCreateNamePwdNext = (Button)findViewById(R.id.btnCreateNamePwdNext);
		_btnCreateNamePwdNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_username = _etCameraName.getText().toString();
				_password = _etCameraPassword.getText().toString();
				// Offering the confirm page needs both a saved SSID and a saved password; if
				// either is missing, the user goes straight to picking a home network. Both keys
				// are written by checkRemoteIsBind after a successful bind.
				if((_settings.getString("LOCAL_WIFI_SSID", null) == null) || (_settings.getString("LOCAL_WIFI_PASSWORD", null) == null)){
					processStateMachine(STATE_CREATE_NAME_PWD, ACTION_NEXT, NO_VALUE, STATE_SELECT_SSID);
				}else{
					processStateMachine(STATE_CREATE_NAME_PWD, ACTION_NEXT, INFO_WIFI_INFO, STATE_VERIFY_SSID);
				}
			}
		});
		_btnCreateNamePwdPrev = (ImageButton)findViewById(R.id.btnCreateNamePwdPrev);
		_btnCreateNamePwdPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				processStateMachine(STATE_CREATE_NAME_PWD, ACTION_PREV, NO_VALUE, STATE_SELECT_BABYCAM);	
			}
		});	
		_tvPutANameAndPwd = (TextView)findViewById(R.id.tvPutANameAndPwd);
		_ivSnapshot = (ImageView)findViewById(R.id.ivSnapshot);
		_etCameraName = (EditText)findViewById(R.id.etCameraName);
		_etCameraPassword = (EditText)findViewById(R.id.etCameraPassword);
	}
	
	private void initVerifyWifiInfoUI(){
		_layoutVerifyWifiInfo = (RelativeLayout)findViewById(R.id.layoutVerifyWifiInfo);
		_btnVerifyWifiInfoYes = (Button)findViewById(R.id.btnVerifyWifiInfoYes);
		_btnVerifyWifiInfoYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Yes keeps the saved network and moves straight to binding; no sends the user to
				// pick from the survey list.
				processStateMachine(STATE_VERIFY_SSID, ACTION_YES, NO_VALUE, STATE_BIND_SSID);		
			}
		});
		_btnVerifyWifiInfoNo = (Button)findViewById(R.id.btnVerifyWifiInfoNo);
		_btnVerifyWifiInfoNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				processStateMachine(STATE_VERIFY_SSID, ACTION_NO, NO_VALUE, STATE_SELECT_SSID);	
			}
		});	
		_tvVerifyWifiInfoSSID = (TextView)findViewById(R.id.tvVerifyWifiInfoSSID);
		_tvVerifyWifiInfoPassword = (TextView)findViewById(R.id.tvVerifyWifiInfoPassword);
	}
	
	private void initSelectSsidUI(){
		_layoutSelectSsid = (RelativeLayout)findViewById(R.id.layoutSelectSsid);
		_btnSelectSsidNext = (Button)findViewById(R.id.btnSelectSsidNext);
		_btnSelectSsidNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The password page is filled only after a row has been chosen; its lock and
				// signal icons copy that row, so the page shows which network the key is for.
				if(_selectedWifiInfo != null){
					processStateMachine(STATE_SELECT_SSID, ACTION_NEXT, NO_VALUE, STATE_TYPE_SSID_PWD);
					_tvTypeWifiPwdSsid.setText(_selectedWifiInfo.ssid);
					if(_selectedWifiInfo.isShowLock){
						_ivTypeWifiPwdLock.setVisibility(View.VISIBLE);
					}else{
						// INVISIBLE keeps the lock's space, so the row layout does not shift.
						_ivTypeWifiPwdLock.setVisibility(View.INVISIBLE);
					}
					if(_system.isTablet()){
						_ivTypeWifiPwdSignal.setImageResource(_imgSignalLevelPad[_selectedWifiInfo.signalLevel]);
					}else{
						_ivTypeWifiPwdSignal.setImageResource(_imgSignalLevel[_selectedWifiInfo.signalLevel]);
					}
					// The new drawable can differ in size, so the view is laid out again.
					_ivTypeWifiPwdSignal.requestLayout();
				}
			}
		});
		_btnSelectSsidRefresh = (ImageButton)findViewById(R.id.btnSelectSsidRefresh);
		_btnSelectSsidRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The camera survey blocks, so it runs on a worker thread while the waiting cursor
				// covers the page.
				showWaitingDlg();
				new Thread(new Runnable(){
					@Override
					public void run() {
						surveyWifiAndUpdateList();
						hideWaitingDlg();
					}}).start();
			}
		});
		
		_lvSsidList = (ListView)findViewById(R.id.lv_ssid);
		_adapterSsid = new ImageTextAdapter(this);
		_lvSsidList.setAdapter(_adapterSsid);
		_lvSsidList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				_selectedWifiInfo = (WifiSSIDData)_adapterSsid.getItem(position);
				_ssidWifi = _selectedWifiInfo.ssid;
				_ssid = _ssidWifi;
				
				// The adapter keeps the highlighted index itself; notifyDataSetChanged redraws the
				// rows, so the old highlight goes and the new one shows.
				_adapterSsid.setSelected(position);
				_adapterSsid.notifyDataSetChanged();
			}
		});
	}
	
	private void initTypeWifiPwdUI(){
		_layoutTypeWifiPwd = (RelativeLayout)findViewById(R.id.layoutTypeWifiPwd);
		_btnTypeWifiPwdNext = (Button)findViewById(R.id.btnTypeWifiPwdNext);
		_btnTypeWifiPwdNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_pwkWifi = _etTypeWifiPwdPassword.getText().toString();
				// For WEP networks the key must pass BabyCamUtil.checkWebWifiPwdFormat; when it
				// fails, only an error log is written and the wizard does not move on.
				if(_selectedWifiInfo.encryption.equalsIgnoreCase("wep") == true && BabyCamUtil.checkWebWifiPwdFormat(_pwkWifi) == false){
					LogEx.e("", "TODO: pwd from TypeWifiPwd is incorrect format, need to show message here.");
				}else{
					_pwk = _pwkWifi;
					processStateMachine(STATE_TYPE_SSID_PWD, ACTION_NEXT, NO_VALUE, STATE_BIND_SSID);
				}
			}
		});
		_btnTypeWifiPwdPrev = (ImageButton)findViewById(R.id.btnTypeWifiPwdPrev);
		_btnTypeWifiPwdPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				processStateMachine(STATE_TYPE_SSID_PWD, ACTION_PREV, NO_VALUE, STATE_SELECT_SSID);	
			}
		});	
		_tvTypeWifiPwdSsid = (TextView)findViewById(R.id.tvWifiSsid);
		_etTypeWifiPwdPassword = (EditText)findViewById(R.id.etWifiPwd);
		_ivTypeWifiPwdLock = (ImageView)findViewById(R.id.iv_lock);
		_ivTypeWifiPwdSignal = (ImageView)findViewById(R.id.iv_signal);
	}
	
	private void initResetUI(){
		_layoutReset = (RelativeLayout)findViewById(R.id.layoutSetupWizardReset);
		_btnReset = (Button)findViewById(R.id.btnSetupWizardReset);
		_btnReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Restarts the whole wizard by launching UISetupWizardMgrActivity as a new main
				// activity.
				BabyCamUtil.startNewMainActivity(UISetupWizard.this, UISetupWizardMgrActivity.class, null);
			}
		});	
	}
	
	private void initSearchUI(){
		_layoutSearch = (RelativeLayout)findViewById(R.id.layoutSetupWizardSearch);
		_ivSearchForDevice = (ImageView)findViewById(R.id.iv_search_for_device);
	}
	
	private void initRetryUI(){
		_layoutRetry = (RelativeLayout)findViewById(R.id.layoutSetupWizardRetry);
		_btnRetryNext = (Button)findViewById(R.id.btnSetupWizardRetry);
		_btnRetryNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry passes NO_VALUE as its target, leaving the choice of page to
				// processStateMachine.
				processStateMachine(STATE_RETRY, ACTION_YES, NO_VALUE, NO_VALUE);	
			}
		});	
		_btnRetryPrev = (ImageButton)findViewById(R.id.btnRetryPrev);
		_btnRetryPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				processStateMachine(STATE_RETRY, ACTION_PREV, NO_VALUE, STATE_TYPE_SSID_PWD);
			}
		});	
	}
	
	/**
	 * Without a super call, the system back key does nothing on any wizard page; onCloseWizard is
	 * the way out.
	 */
	@Override
	public void onBackPressed() {
	}
	
	public void onWaitingClick(View v) {
	}

	/**
	 * Single entry point for every page move: from is the current page, action the button pressed,
	 * info an extra flag such as INFO_WIFI_INFO, and to the page the button expects next. This
	 * class gives it an empty body; because it is protected, it can be overridden to switch pages.
	 */
	protected void processStateMachine(int from, int action, int info, int to){
	}
	
	/**
	 * Launches the return screen, then calls finish(), so the wizard does not stay under it; the
	 * camera list receives an ACTIVITY_RUNNING_JOB value chosen from _system's mode flag.
	 */
	public void onCloseWizard(View v){
		Bundle bundle;
		bundle = new Bundle();
		if(_backToPage == 1){
			if(_system.isMydlinkMode()){
				bundle.putInt("ACTIVITY_RUNNING_JOB", UICameraListActivity.JOB_MYDLINK);
			}else{
				bundle.putInt("ACTIVITY_RUNNING_JOB", UICameraListActivity.JOB_LOCAL);
			}
			BabyCamUtil.startNewMainActivity(this, UICameraListActivity.class, bundle);
		}else{
			BabyCamUtil.startNewMainActivity(this, UIWelcomeActivity.class, null);
		}
		finish();		
	}
	
	/**
	 * Swaps the name page and retry page for the reset page; setViewEnable posts each change, so
	 * this works from any thread.
	 */
	public void onShowReset(View v){
		setViewEnable(_layoutCreateNamePwd, false);
		setViewEnable(_layoutRetry, false);
		setViewEnable(_layoutReset, true);	
	}

	/**
	 * Returns the builder unshown, so callers can add buttons before calling show().
	 */
	public AlertDialog.Builder fnBuildAlertDlg(String title, String message, Drawable icon){
		AlertDialog.Builder	dlg = new AlertDialog.Builder(this);
		dlg.setTitle(title)
			.setMessage(message)
			.setIcon(icon);
		return dlg;
	}

	protected void showWaitingDlg(){
		UIManager.showWaitingCursor(this, _layoutWaitingView, null, null);
    }
    
	protected void hideWaitingDlg(){
    	UIManager.hideWaitingCursor(this, _layoutWaitingView);
    }

	/**
	 * Posted to the UI thread, so callers on any thread can start or stop the spinner; clearing is
	 * what ends the infinite repeat set in onCreate.
	 */
	protected void setCircleAnimationEnable(final View view, final boolean enable){
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(enable == true){
					view.startAnimation(_circleAnimation);
				}else{
					view.clearAnimation();
				}
			}});
		
	}
	
	/**
	 * Hidden views are INVISIBLE, so they keep their layout space. Calling this from any thread is
	 * fine because the change is posted.
	 */
	protected void setViewEnable(final View view, final boolean enable){
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(enable == true){
					view.setVisibility(View.VISIBLE);
				}else{
					view.setVisibility(View.INVISIBLE);
				}
			}
		});
	}
	
	/**
	 * The window token comes from the focused view, so nothing happens when no view has focus.
	 */
	protected void hideKeyboard(){
		if(getCurrentFocus() != null){
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * Clearing is posted before the adds, and the UI thread runs posted tasks in order, so stale
	 * rows go first. When called on the UI thread, as from the failure dialog, runOnUiThread runs
	 * each task at once. Only access points that DeviceConnector.isBabyCamSSID accepts are listed,
	 * and a null scan list leaves the list empty.
	 */
	protected void fnFindAvailableBabyCam(){
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				_adapterLocal.clear();
			}});
		
		_wifiAdmin.startScan();
		List<ScanResult> wifiList;
		if (_wifiAdmin.getWifiList() != null)
			wifiList = _wifiAdmin.getWifiList();
		else
			return;
		if (wifiList != null && wifiList.size() > 0) {
			for (ScanResult result : wifiList) {
				if (DeviceConnector.isBabyCamSSID(result.SSID) == true) {
					final String ssid = result.SSID;
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							_adapterLocal.add(ssid);
						}});
				}
			}
 		}		
	}
	
	protected boolean fnJoinToSSID(){
		boolean result = false;
		String ssidRsp = "";
		_wifiAdmin.updateWifiInfo();
		// Already on the target network (SSIDs compared without regard to case), so nothing is
		// added and there is no wait.
		if(_ssid.equalsIgnoreCase(_wifiAdmin.getSSID())){
			result = true;
		}else{
			// The network is open when the password is empty and WPA otherwise. After adding the
			// network, the code waits 15 s, then polls every 2 s. The count starts at 10 and is
			// post-decremented, so there are at most 11 polls: 15 s + 11 × 2 s ≈ 37 s at worst.
			WifiConfiguration wcg = _wifiAdmin.CreateWifiInfo(_ssid, _pwk, _pwk.length()==0?WifiAdmin.TYPE_OPEN:WifiAdmin.TYPE_WPA);
			_wifiAdmin.addNetwork(wcg);
			BabyCamUtil.TakeANap(15000);
			
			int count = 10;
			SupplicantState supState = SupplicantState.INVALID;
			while(true){
				BabyCamUtil.TakeANap(2000);
				_wifiAdmin.updateWifiInfo();
				supState = _wifiAdmin.checkWifiInfoState();
				ssidRsp = _wifiAdmin.getSSID();
				// COMPLETED ends the polling early; otherwise the loop ends when the count runs
				// out.
				if(supState == SupplicantState.COMPLETED){
					break;
				}
				if(count-- == 0){
					break;
				}
			}
			
			// Success is judged by the SSID read in the last poll, not by the supplicant state, so
			// a completed association to a different network still returns false.
			if(_ssid.equalsIgnoreCase(ssidRsp)){
				result = true;
			}else{
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Works in two bounded phases against the camera at a fixed address and port. First it makes
	 * up to 11 login checks, 100 ms apart, until one returns something other than -1; then it
	 * makes up to 11 name fetches, with 200 ms between failures. Views are touched only through
	 * runOnUiThread.
	 */
	protected void AskForNameAndPreview(){
		int count = 10;
		int result;
		while(true){
			BabyCamUtil.TakeANap(100);
			result = BabyCamUtil.checkIdPwdIsCorrect("10.255.255.1", 80, "admin", "");
			if(result != -1){
				break;
			}
			if(count-- == 0){
				break;
			}
		}
		// Only a check result of 1 turns on create mode; any other value, including -1 after every
		// attempt failed, selects the input prompt and skips the snapshot.
		_createMode = result == 1 ? true:false;
		_username = "BabyCam";

		count = 10;
		while(true){
			// _username is reassigned on each pass, so the default set above is replaced; after
			// the loop it holds the last fetch result, which is null if all 11 fetches failed.
			_username = BabyCamUtil.fetchCameraName("10.255.255.1", 80, "", "");
			if(_username != null){
				break;
			}else{
				BabyCamUtil.TakeANap(200);
			}
			if(count-- == 0){
				break;
			}
		}
		// A missing name leads to the network warning dialog, which sends the user back to the
		// camera selection page.
		if(_username == null){
			showFailToGetCameraName();
		}else{
			if(_createMode){
				// The snapshot is fetched only in create mode, with the same fixed login used by
				// the check above.
				_screenShot = BabyCamUtil.fetchCameraScreenshot("10.255.255.1", 80, "admin", "", null);	
			}
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if(_createMode == true){
						_tvPutANameAndPwd.setText(getResources().getString(R.string.create_name_password_for_camera));
					}else{
						_tvPutANameAndPwd.setText(getResources().getString(R.string.Input_name_password_for_camera));
					}
					if(_username != null){
						_etCameraName.setText(_username);
					}
					if(_screenShot != null){
						_ivSnapshot.setImageBitmap(_screenShot);
					}
				}});
		}
	}
	
	/**
	 * The dialog's OK hides the name page, shows the camera selection page and rescans; here the
	 * scan runs on the UI thread, because the click listener does.
	 */
	private void showFailToGetCameraName(){
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				AlertDialog.Builder dlg = UIManager.fnBuildAlertDlg(
						UISetupWizard.this,
						getResources().getString(R.string.warning), 
						getResources().getString(R.string.network_unavailable_after_connect_ssid), 
						R.drawable.ic_launcher);
		                    	
		    	dlg.setNegativeButton("OK", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setViewEnable(_layoutCreateNamePwd, false);
					setViewEnable(_layoutSelectBabycam, true);
					fnFindAvailableBabyCam();
				}});
		    	dlg.show();
			}});
	}
		
	/**
	 * Fetches a snapshot with the credentials given; on a null result the previous image stays on
	 * screen.
	 */
	protected void doUpdatePreview(String id, String pwd){
		_screenShot = BabyCamUtil.fetchCameraScreenshot("10.255.255.1", 80, id, pwd, null);
		if(_screenShot != null){
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					_ivSnapshot.setImageBitmap(_screenShot);
				}});
		}
	}

	/**
	 * The selection is dropped and the old list emptied on the UI thread when the device survey
	 * result replaces it. The next button therefore needs a fresh tap on a row.
	 */
	protected void surveyWifiAndUpdateList(){
		// The survey runs on the calling thread; only the adapter swap is posted.
		final List<WifiSSIDData> surveyList = _device.surveyWifiHotSpotData();
		
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				_selectedWifiInfo = null;
				_adapterSsid.reset();
				_adapterSsid.setWifiInfoList(surveyList);
				_adapterSsid.notifyDataSetChanged();
			}});
	}
	
	/**
	 * Runs a synchronous LAN discovery and looks for the bound camera by MAC. The device's MAC and
	 * LAN MAC are trimmed and lower-cased with Locale.US, as is each result, and a result matches
	 * when either device string contains its MAC, so case and surrounding spaces do not matter.
	 * _device, _profile and _selectedWifiInfo must already be set.
	 */
	protected boolean checkRemoteIsBind(){
		boolean result = false;
		
		_landapFindDevice.findWithoutAsync();
		String macSrc = _device.getMac().trim().toLowerCase(Locale.US);
		String macSrc2 = _device.getLanMacAddress().trim().toLowerCase(Locale.US);
		List<DiscoveryResult> resultList = _landapFindDevice.getResultList();
		for(DiscoveryResult res:resultList){
			String tempMac = res.mac.trim().toLowerCase(Locale.US);
			if(macSrc.contains(tempMac) || macSrc2.contains(tempMac)){
				_device.setIp(res.ip);			//Force to update IP address
				_globalVariable.setTempProfile(_profile);
				
				// Stored as one string in the order ssid|signal|mode|channel|auth|encryption, for
				// example "Home|70|11n|6|WPA2PSK|AES".
				String wifiInfo = _selectedWifiInfo.ssid + "|" + _selectedWifiInfo.signal
								+ "|" + _selectedWifiInfo.mode + "|" + _selectedWifiInfo.channel
								+ "|" + _selectedWifiInfo.auth + "|" + _selectedWifiInfo.encryption;
				// These saved values are what the name page checks later to offer the confirm
				// page.
				_settings.edit().putString("LOCAL_WIFI_SSID", _ssid).commit();
				_settings.edit().putString("LOCAL_WIFI_PASSWORD", _pwk).commit();
				_settings.edit().putString("LOCAL_WIFI_INFO", wifiInfo).commit();
				
				// Only the first matching result is used; the loop stops right after launching the
				// register screen.
				BabyCamUtil.startNewMainActivity(this, UIRegisterActivity.class, null);
				result = true;
				break;
			}
		}		
		return result;
	}

	/**
	 * Either failure leads to the same retry page with the spinner stopped. On success the method
	 * waits 15 s before discovery, so at worst it takes about 37 s for fnJoinToSSID plus 15 s,
	 * around 52 s, before the discovery time.
	 */
	protected boolean doJoinAndCheck(){
		boolean result = false;
		if(fnJoinToSSID() == false){
			setCircleAnimationEnable(_ivSearchForDevice, false);
			setViewEnable(_layoutSearch, false);
			setViewEnable(_layoutRetry, true);
		}else{
			BabyCamUtil.TakeANap(15000);
			
			if(checkRemoteIsBind()){
				// The wizard finishes only after checkRemoteIsBind has launched the register
				// screen.
				finish();	
				result = true;
			}else{
				setCircleAnimationEnable(_ivSearchForDevice, false);
				setViewEnable(_layoutSearch, false);
				setViewEnable(_layoutRetry, true);
			}
		}
		return result; 
	}
	
	/**
	 * Alert with no title and icon 0; its OK button only dismisses it.
	 */
	protected void doShowMessage(final String msg){
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				AlertDialog.Builder dlg = UIManager.fnBuildAlertDlg(
						UISetupWizard.this,
						null, 
						msg,
						0);
		                    	
		    	dlg.setPositiveButton("OK", null);
		    	dlg.show();
			}});
	}
		
	/**
	 * Backs the survey list. It holds a reference to the list it is given, not a copy, and keeps
	 * the highlighted row index in _selected, where -1 means none.
	 */
	private class ImageTextAdapter extends BaseAdapter {
		private LayoutInflater layoutInflater;
		private List<WifiSSIDData> wifiInfo = null;
		private int _selected = -1;
		
		@SuppressWarnings("deprecation")
		public ImageTextAdapter(Context context) {
			layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		/**
		 * Empties the held list in place, which also empties the list object that was passed to
		 * setWifiInfoList; with no list held it does nothing.
		 */
		public void reset(){
			if(wifiInfo != null){
				while(wifiInfo.size() > 0){
					wifiInfo.remove(0);
				}
				wifiInfo.clear();
			}
		}
		
		public void setWifiInfoList(List<WifiSSIDData> info){
			wifiInfo = info;
		}
		
		public int getCount() {
			// A null list counts as empty, so the list view can draw before the first survey
			// arrives.
			return wifiInfo != null ? wifiInfo.size() : 0;
		}

		public Object getItem(int position) {
			return wifiInfo.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		
		public void setSelected(int selected){
			_selected = selected;
		}
		
		@SuppressWarnings("deprecation")
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.setupwizard_wifi_listview_item, null);
				holder = new ViewHolder();
				holder.textView = (TextView) convertView.findViewById(R.id.tv_ssid_name);
				holder.ivSignal = (ImageView) convertView.findViewById(R.id.iv_signal);
				holder.ivLock = (ImageView) convertView.findViewById(R.id.iv_lock);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.textView.setText(wifiInfo.get(position).ssid);
			if(_selected != position){
				holder.textView.setTextColor(Color.argb(255, 110, 110, 110));
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}else{
				holder.textView.setTextColor(Color.WHITE);
				convertView.setBackgroundColor(Color.argb(255, 127, 196, 211));
			}
			if(wifiInfo.get(position).isShowLock){
				holder.ivLock.setVisibility(View.VISIBLE);
			}else{
				holder.ivLock.setVisibility(View.INVISIBLE);			}

			// Rows with isShowArrow hide the signal icon; the others show the level icon, so their
			// signalLevel must be within 0 to 3.
			if(wifiInfo.get(position).isShowArrow){
				holder.ivSignal.setVisibility(View.INVISIBLE);
			}else{
				holder.ivSignal.setVisibility(View.VISIBLE);
				if(_system.isTablet()){
					holder.ivSignal.setBackgroundResource(_imgSignalLevelPad[wifiInfo.get(position).signalLevel]);
				}else{
					holder.ivSignal.setBackgroundResource(_imgSignalLevel[wifiInfo.get(position).signalLevel]);
				}
			}
			
			return convertView;
		}

		private class ViewHolder {
			TextView textView;
			ImageView ivSignal;
			ImageView ivLock;
		}
	}
}
