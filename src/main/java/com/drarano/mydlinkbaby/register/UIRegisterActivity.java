/*
 * Links a camera to a mydlink account, either by creating a new account or by signing in to an
 * existing one. onCreate takes the pending profile and its device from the application and closes
 * the screen if either is missing. onClick switches between the create and sign-in layouts, and
 * _createMode records which one doRegister reads from. doRegister checks the input, then runs the
 * DCP call on a worker thread. On success it turns off the device's Wi-Fi AP, stores the account,
 * replaces any profile with the same MAC in Core and opens the completed screen. On failure it
 * shows a retry popup whose "no" choice reveals the reset layout.
 */
package com.drarano.mydlinkbaby.register;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.mydlinkbaby.MainApplication;
import com.drarano.mydlinkbaby.R;
import com.drarano.mydlinkbaby.Utils.BabyCamUtil;
import com.drarano.mydlinkbaby.model.Core;
import com.drarano.mydlinkbaby.model.Device;
import com.drarano.mydlinkbaby.model.Profile;
import com.drarano.mydlinkbaby.setupwizard.UICompletedActivity;
import com.drarano.mydlinkbaby.setupwizard.UISetupWizardMgrActivity;
import com.jalsalor.debug.LogEx;
import com.jalsalor.debug.SmartTool;
import com.jalsalor.ui.UIManager;

public class UIRegisterActivity extends Activity  implements OnClickListener {	
	/**
	 * The application object, cast from the application context; it supplies the pending profile.
	 */
	private MainApplication _globalVariable	= null;
	private Core _system 					= null;
	/**
	 * True while the create-account form is in use. onClick and onRestoreInstanceState set it, and
	 * doRegister reads it to choose the input fields and the DCP call.
	 */
	private boolean _createMode 			= false;
    /**
     * The latest registration worker. A new attempt interrupts and replaces it.
     */
    private Thread _thread					= null;					
    /**
     * Null while no dialog is shown. showWaitingDlg creates one only when this is null, so
     * repeated calls do not stack dialogs.
     */
    private ProgressDialog waitingDialog	= null;			
    /**
     * Created in onCreate only when both a profile and a device exist.
     */
    private DCPDeviceFinder _dcpFinder		= null;					
    private SharedPreferences _settings 	= null;					
    /**
     * Pending profile from the application. On success it is added to Core's device list.
     */
    private Profile _profile				= null;					
    /**
     * The profile's item, cast to Device; its MAC, model and password go into the DCP call.
     */
    private Device _device					= null;							
    
	private RelativeLayout _layoutCreate 	= null;
	private RelativeLayout _layoutSignIn 	= null;
	private RelativeLayout _layoutReset 	= null;
	
	private EditText _etCreateAccountEmail 			= null;				
	private EditText _etCreateAccountPassword	 	= null;		        
	private EditText _etCreateAccountRePassword 	= null;		
	private EditText _etSignInEmail 				= null;				
	private EditText _etSignInPassword 				= null;				
	private CheckBox _cbTerm						= null;											
	
	private TextView _tvSignIn 						= null;				
	private TextView _tvSignUp 						= null;															
	private TextView _tvTerm 						= null;	   
	private Button _btnCreateAccount 				= null;            
	private Button _btnSignIn 						= null;            
    private Button _btnReset						= null;
    /**
     * The current retry popup. AskForRetry dismisses any earlier one before building a new one.
     */
    private PopupWindow _pwAskForYesNo				= null;
	// -------------------------------------------------------------------------------------------------------------------
    // ** Routines
    // -------------------------------------------------------------------------------------------------------------------
	@Override 
	public void onBackPressed() {
		// Back key is ignored on this screen
	}
    // -------------------------------------------------------------------------------------------------------------------
    // ** Override
    // -------------------------------------------------------------------------------------------------------------------
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Title and window features must be requested before setContentView, so this comes ahead
		// of any layout work.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Full-Screen mode
		getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		                     android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Initial system core instance
		_globalVariable = (MainApplication) this.getApplicationContext();
		// Shared Core instance. It supplies tablet and mydlink-mode flags and stores the account
		// and profiles.
		_system = Core.getCoreInstance();
		
		// Get the device information from global variable
		_profile = _globalVariable.getTempProfile();
		// finish() does not end onCreate, so the else branch is what keeps the rest of setup from
		// running without a profile.
		if (_profile == null){
			LogEx.e("", "no temp profile in register activity.");
			finish();
		}else{						
			// Enable portrait mode for all cell phone(No matter 3.2 inch or 4 inch screen)
			if (!_system.isTablet()){
				// Only non-tablets are locked to portrait; tablets keep the default orientation.
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);				
			}
			
			// The layout must be set before the init methods call findViewById, or every lookup
			// returns null.
			setContentView(R.layout.register_activity);
			_device = (Device) _profile.getItem();  
			// With no device there is nothing to register, so the screen closes before any view or
			// finder is set up.
			if (_device == null){
				LogEx.e("", "no temp device in register activity.");
				finish();
			}else{
				_dcpFinder = new DCPDeviceFinder(this);

				// Init UI
				initCreateAccountView();
				// The three init methods run before the mydlink-mode fill-in below, which needs
				// their fields.
				initSignInView();
				initResetView();
				
				// Fill-in mydlink account in myd mode
				if (_system.isMydlinkMode()){
					// This runs after the SmartTool auto-fill inside the init methods, so when
					// both are on the Core account overwrites the SmartTool values.
					_etCreateAccountEmail.setText(_system.getMydlinkID());
					_etCreateAccountPassword.setText(_system.getMydlinkPWD());							
					_etCreateAccountRePassword.setText(_system.getMydlinkPWD());							   							        
					_etSignInEmail.setText(_system.getMydlinkID());
					_etSignInPassword.setText(_system.getMydlinkPWD());			 
				}
			}			    
		}
    }
    // -------------------------------------------------------------------------------------------------------------------
    // ** Routines                                                                         
    // -------------------------------------------------------------------------------------------------------------------
    private void initCreateAccountView(){
    	_layoutCreate = (RelativeLayout) findViewById(R.id.layout_create);
    	// Account
    	_etCreateAccountEmail = (EditText) findViewById(R.id.et_create_account_email);
    	_etCreateAccountPassword = (EditText) findViewById(R.id.et_create_account_password);
    	_etCreateAccountRePassword = (EditText) findViewById(R.id.et_create_account_repassword);
        // Term
    	_cbTerm = (CheckBox) findViewById(R.id.cbTerm);			
		// Buttons
    	_tvTerm = getHtmlTextView(R.id.tvTerm, getResources().getString(R.string.terms_and_conditions));				
		// Both text links are underlined and clicked through this activity's onClick.
		_tvSignIn = getHtmlTextView(R.id.tvSignIn, getResources().getString(R.string.sign_in));			
    	_btnCreateAccount = (Button) findViewById(R.id.btn_create_account);	    	    	
    	// Set events
    	_tvTerm.setOnClickListener(this); 			
		_tvSignIn.setOnClickListener(this);	
		_btnCreateAccount.setOnClickListener(this);	    			
				
		// Auto fill-in mydlink Account
		if (SmartTool.isAutoFillIn){
			_etCreateAccountEmail.setText(SmartTool.mydlinkMail);
			_etCreateAccountPassword.setText(SmartTool.mydlinkPassword);
			// The confirmation field gets the same password, so the create-mode match check passes
			// without typing.
			_etCreateAccountRePassword.setText(SmartTool.mydlinkPassword);
		} 
    }
    private void initSignInView(){
    	_layoutSignIn = (RelativeLayout) findViewById(R.id.layout_sign_in);
    	// Account
    	_etSignInEmail = (EditText) findViewById(R.id.et_sign_in_email);
    	_etSignInPassword = (EditText) findViewById(R.id.et_sign_in_password);
    	// Buttons
		_tvSignUp = getHtmlTextView(R.id.tvSignUp, getResources().getString(R.string.sign_up));	
    	// Like the create button, this one leads to doRegister; _createMode decides which flow
    	// runs.
    	_btnSignIn = (Button) findViewById(R.id.btn_sign_in);  
    	// Set events
    	_tvSignUp.setOnClickListener(this); 			
    	_btnSignIn.setOnClickListener(this); 	
    	
		// Auto fill-in mydlink Account
		if (SmartTool.isAutoFillIn){
			_etSignInEmail.setText(SmartTool.mydlinkMail);
			_etSignInPassword.setText(SmartTool.mydlinkPassword);
		}    	    	
    }	
    private void initResetView(){
    	// Hidden by default. It is shown after a failed attempt is declined, or on restore if it
    	// was visible.
    	_layoutReset = (RelativeLayout) findViewById(R.id.layoutSetupWizardReset);
    	_btnReset = (Button) findViewById(R.id.btnSetupWizardReset);	 
    	// Set events
    	_btnReset.setOnClickListener(this);		     	    	
    }
    /**
     * Looks up the view and underlines the whole text, from 0 to its length (a 7-character label
     * spans 0 to 7). Returns null if the id is not found in the current layout.
     */
    private TextView getHtmlTextView(int resourceId, String text){
    	TextView tvHtmlText = (TextView)findViewById(resourceId);
    	if (tvHtmlText == null)
        	return null;
    	else{
	    	SpannableString html_content = new SpannableString(text);		
	    	html_content.setSpan(new UnderlineSpan(), 0, html_content.length(), 0);
	    	tvHtmlText.setText(html_content);  		
    	}
    	return tvHtmlText;
    }
    // -------------------------------------------------------------------------------------------------------------------
    // ** Core Routines
    // -------------------------------------------------------------------------------------------------------------------
    /**
     * Registers the camera to mydlink with the mydlink account, mydlink password, device mac, device model and device password.
     */
    private void doRegister(){
		// Check password input		
    	int pwdFormatError = 0;
		// In create mode both the password and its confirmation are checked; in sign-in mode only
		// the one password is. Any non-zero result counts as failure.
		if(_createMode)
			pwdFormatError = BabyCamUtil.checkBabycamPwdFormat(_etCreateAccountPassword.getText().toString(), _etCreateAccountRePassword.getText().toString());
        	else
        		pwdFormatError = BabyCamUtil.checkBabycamPwdFormat(_etSignInPassword.getText().toString());
	
		if (pwdFormatError != 0)
		{
			// password invalid
			doShowMessage(getResources().getString(R.string.incorrect_pwd_try_again));
			// Returns before the terms check or any thread is started, so a bad password never
			// reaches the DCP call.
			return;
		}
		
		// For sign-up, check term
		if (_createMode && !_cbTerm.isChecked()){
			doShowMessage(getResources().getString(R.string.term_not_check_message));
		}else{
			// Create a function to handle register
			showWaitingDlg();
	        // An earlier worker, if any, is interrupted and dropped, so _thread always refers to
	        // the newest attempt.
	        if (_thread != null){
	        	_thread.interrupt();
	        	_thread = null;
			}
	        // The DCP calls and the retry loop run here so they do not block the UI thread; UI
	        // changes go back through runOnUiThread helpers.
	        _thread = new Thread(new Runnable(){ 
	        	@Override
	            public void run() { 
	        		boolean bSuccess = false;
	        		String mail = "";
	        		String pwd = "";
	        		
	        		if (_createMode){
		        		mail = _etCreateAccountEmail.getText().toString();
		        		pwd = _etCreateAccountPassword.getText().toString();
	        		}else{
		        		mail = _etSignInEmail.getText().toString();
		        		pwd = _etSignInPassword.getText().toString();	        			
	        		}
	        		
	    			if (_createMode){
						// The confirmation is filled from the same password already checked above;
						// first and last names are empty and the language is "en".
						mydlink_Sign_Up_New_User_Account signup_data = new mydlink_Sign_Up_New_User_Account();
						signup_data.email = mail.toCharArray();
						signup_data.password = pwd.toCharArray();
						signup_data.password_verify = pwd.toCharArray();
						signup_data.name_first = "".toCharArray();
						signup_data.name_last = "".toCharArray();
						signup_data.lang = "en".toCharArray();
	    				// Both branches pass the device's MAC, model and password with the same
	    				// trailing 9. Only a true return counts as success.
	    				if (_dcpFinder.createANewMydlinkAccount(signup_data, 
	    													 _device.getMac(),
	    													 _device.getDeviceModel(), 
	    													 _device.getDevicePassword(), 
	    													 9)){
	    					bSuccess = true;	    						
	    				}
	    			}else{
						mydlink_User_Sign_In signin_data = new mydlink_User_Sign_In();
						signin_data.email = mail.toCharArray();
						signin_data.password = pwd.toCharArray();
						if (_dcpFinder.useExistMydlinkAccount(signin_data,
	    	    												_device.getMac(),
	    	    												_device.getDeviceModel(), 
	    	    												_device.getDevicePassword(), 
	    	    												9)){
	        				bSuccess = true;
						}
	    			}

	    			// Exit or try again
	        		if (bSuccess){
	        			// Turn off the camera's Wi-Fi AP
	        			int nTryLimit = 3;
	    				// Up to four attempts with a 200 ms nap after each failure. With nTryLimit
	    				// = 3, failures take it 3→2→1→0, and a fourth failure breaks out. If it
	    				// never succeeds, registration still goes ahead.
	    				while(true){
	    					if (_device.switchWifiAP(false)){
	    						break;
	    					}else{
	    						BabyCamUtil.TakeANap(200);
	    						if (nTryLimit > 0)
	    							nTryLimit--;
	    						else
	    							break;
	    					}
	    				}
	       				// Remember mydlink account for setup wizard
	    				_settings = getSharedPreferences("BABYCAM_SETTINGS_V2", Activity.MODE_PRIVATE);
	    			    // Each value is committed in its own edit, in the order flag, account,
	    			    // password.
	    			    _settings.edit().putBoolean("REMEMBER_MYDLINK_ACCOUNT", true).commit();	
	    			    _settings.edit().putString("MYDLINK_ACCOUNT", mail).commit();	    			    
	    			    _settings.edit().putString("MYDLINK_PASSWORD", pwd).commit();
	    			    // Core's in-memory account is also updated, so later screens see it
	    			    // without reading preferences.
	    			    _system.setMydlinkID(mail);
	    			    _system.setMydlinkPWD(pwd);
	    			    // Clear old profile with same mac in core
	    			    _system.removeByMacAddress(_device.getMac());	    			    
	    			    // Add profile to device list
	    			    _system.addProfile(_profile);
	    				// Saves Core's profile list so the new entry is kept.
	    				_system.save(getApplicationContext());	
	    								
	    				hideWaitingDlg();
	    				// The completed screen is started before this activity finishes.
	    				BabyCamUtil.startNewMainActivity(UIRegisterActivity.this, UICompletedActivity.class, null);
	    				finish();
	        		}else{
	        			// AskForRetry posts the popup to the UI thread; the waiting dialog is then
	        			// closed.
	        			AskForRetry();
	        			hideWaitingDlg();	        			
	        		}
	    		}
	    	});
	        _thread.start();
		}
    }    
    // -------------------------------------------------------------------------------------------------------------------
    // ** Event handler
    // -------------------------------------------------------------------------------------------------------------------
    @Override
	public void onClick(View v) {
		// Views are matched by identity against the stored fields. Both the create and sign-in
		// buttons call doRegister, which picks the flow from _createMode.
		if (v == _tvSignIn){
		    _layoutCreate.setVisibility(View.INVISIBLE);
		    _layoutSignIn.setVisibility(View.VISIBLE);	
		    _createMode = false;
		}else if (v == _btnCreateAccount){
			doRegister();
		}else if (v == _tvSignUp){			
		    _layoutCreate.setVisibility(View.VISIBLE);
		    _layoutSignIn.setVisibility(View.INVISIBLE);
		    _createMode = true;
		}else if (v == _btnSignIn){
			doRegister();	
		}else if (v == _tvTerm){
			// Opens the terms PDF from the raw resources; the checkbox state is not changed.
			BabyCamUtil.showPDF(this, R.raw.terms);
		}else if (v == _btnReset){
			// Reset goes back to the setup wizard manager and closes this screen.
			BabyCamUtil.startNewMainActivity(this, UISetupWizardMgrActivity.class, null);
			finish();
		}
	}
    // -------------------------------------------------------------------------------------------------------------------
    // ** Augmented-Routines
    // -------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	// Missing keys read as false, so the sign-in layout is the fallback. When the reset layout
    	// is restored, _createMode keeps its current value.
    	if (savedInstanceState.getBoolean("_layoutReset")){
    		_layoutReset.setVisibility(View.VISIBLE);
    		_layoutCreate.setVisibility(View.INVISIBLE);
    		_layoutSignIn.setVisibility(View.INVISIBLE);
    	}else if (savedInstanceState.getBoolean("_layoutCreate")){    		
            _layoutCreate.setVisibility(View.VISIBLE);
            _createMode = true;
            _layoutSignIn.setVisibility(View.INVISIBLE);                 
        }else{
            _layoutCreate.setVisibility(View.INVISIBLE);
            _layoutSignIn.setVisibility(View.VISIBLE);            	
        }
        
    	// Account & Term
        _etCreateAccountEmail.setText(savedInstanceState.getString("_etCreateAccountEmail"));
        _etCreateAccountPassword.setText(savedInstanceState.getString("_etCreateAccountPassword"));
        _etCreateAccountRePassword.setText(savedInstanceState.getString("_etCreateAccountRePassword"));
        _cbTerm.setChecked(savedInstanceState.getBoolean("_cbTerm"));
        _etSignInEmail.setText(savedInstanceState.getString("_etSignInEmail"));
        _etSignInPassword.setText(savedInstanceState.getString("_etSignInPassword"));
        
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	// Only reset and create visibility are saved; sign-in is inferred when neither was
    	// visible.
    	outState.putBoolean("_layoutReset", _layoutReset.getVisibility() == View.VISIBLE);
    	outState.putBoolean("_layoutCreate", _layoutCreate.getVisibility() == View.VISIBLE);
    	
    	// Account & Term
		outState.putString("_etCreateAccountEmail", _etCreateAccountEmail.getText().toString());
		outState.putString("_etCreateAccountPassword", _etCreateAccountPassword.getText().toString());
		outState.putString("_etCreateAccountRePassword", _etCreateAccountRePassword.getText().toString());		
		outState.putBoolean("_cbTerm", _cbTerm.isChecked());		
		outState.putString("_etSignInEmail", _etSignInEmail.getText().toString());
		outState.putString("_etSignInPassword", _etSignInPassword.getText().toString());
		
        super.onSaveInstanceState(outState);
    }    
    // -------------------------------------------------------------------------------------------------------------------
    // ** UI Routines
    // -------------------------------------------------------------------------------------------------------------------
    private void showWaitingDlg(){
        // Show loading message
        if (waitingDialog == null)
        	waitingDialog = ProgressDialog.show(this, "", getResources().getString(R.string.loading), false);
    }
    /**
     * Clearing the reference lets the next showWaitingDlg create a new dialog.
     */
    private void hideWaitingDlg(){
        if (waitingDialog != null){
            waitingDialog.dismiss();
            waitingDialog = null;   
        }           
    }        
    /**
     * Posts to the UI thread so it can be called from any thread. The "OK" button has no listener
     * and only closes the dialog.
     */
    protected void doShowMessage(final String msg){
        runOnUiThread(new Runnable() {
         public void run() {
             AlertDialog.Builder _AlertDlg = UIManager.fnBuildAlertDlg(UIRegisterActivity.this, null, msg,0);
             _AlertDlg.setPositiveButton("OK", null);
             _AlertDlg.show();
             }
         }); 
    }
	/**
	 * Builds a full-screen popup on the UI thread. "Yes" only closes it and leaves the form as it
	 * was for another try. "No" closes it and shows the reset layout in place of both forms.
	 */
	private void AskForRetry(){
	    runOnUiThread(new Runnable() {
	     public void run() {
	    	 if(_pwAskForYesNo!=null){
	    		 _pwAskForYesNo.dismiss();
	    		 _pwAskForYesNo= null;
	    	 }
	            LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);	                
	            //inflate the custom popup layout  
	            final View inflatedView = inflater.inflate(R.layout.popup_window_ask_for_yes_no, null,false);
	             
	            TextView tvTitle = (TextView)inflatedView.findViewById(R.id.tvTitle);
	            tvTitle.setText(getResources().getString(R.string.warning));
	            TextView tvMessage = (TextView)inflatedView.findViewById(R.id.tvMessage);
	            tvMessage.setText(getResources().getString(R.string.fail_to_add_camera_into_mydlink));
	            Button btnYes = (Button)inflatedView.findViewById(R.id.btn_yes);
	            btnYes.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						_pwAskForYesNo.dismiss();
					}
				});
	            Button btnNO = (Button)inflatedView.findViewById(R.id.btn_no);
	            btnNO.setOnClickListener(new OnClickListener() {
									
					@Override
					public void onClick(View v) {
						
						_pwAskForYesNo.dismiss();
						
						_layoutCreate.setVisibility(View.INVISIBLE);
						_layoutSignIn.setVisibility(View.INVISIBLE);
						_layoutReset.setVisibility(View.VISIBLE);
					}
				});
	            
	            //create a popup window  
				int nWidth = getResources().getDisplayMetrics().widthPixels;
				int nHeight = getResources().getDisplayMetrics().heightPixels;
				// Sized to the full display in pixels so it covers the whole screen.
				_pwAskForYesNo = new PopupWindow(inflatedView, nWidth, nHeight);
				// Focusable so it takes key and touch input while shown.
				_pwAskForYesNo.setFocusable(true); 
				// Force the end user to choose one correct option. No action while touching outside area.	            	
				_pwAskForYesNo.setOutsideTouchable(false);
				// Show over the whole window
				_pwAskForYesNo.showAtLocation(getWindow().getDecorView().getRootView(), Gravity.NO_GRAVITY, 0, 0);
	     		}
	        }); 
	}   
}
