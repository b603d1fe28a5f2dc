/*
 * Edits the router's SMTP sender email settings held in the RouterSettings singleton and sends a
 * test mail through the router. bindViews wires the views and buttons once the view exists, and
 * the first onResume fills them from saved settings. selectedProvider indexes the four parallel
 * provider arrays and decides which fields show, what counts as a complete form and what gets
 * saved. Every text change rechecks the form to enable the test button. A test first saves the
 * form, then calls the router on a worker thread and reports back through messageHandler, with a
 * 30-second timeout racing the result.
 */
package com.drarano.mydlink.fragment.routerstatus;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarano.framework.log.Logger;
import com.drarano.framework.openapi.DeviceInfo;
import com.drarano.framework.router.RouterController;
import com.drarano.framework.router.RouterSettings;
import com.drarano.framework.router.RouterSettings.EmailField;
import com.drarano.framework.router.RouterSettings.LogOptField;
import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.CustomDialog.ViewEventListener;
import com.drarano.framework.ui.dialog.DialogCallback;
import com.drarano.mydlink.fragment.DeviceFragmentUtils;
import com.drarano.mydlink.lite20.LiteUtils;
import com.drarano.mydlinkbaby.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class EmailSettingFragment extends BaseFragment {
	private String logTag = "RTEmailSettingFgmt";
	
	RelativeLayout providerLayout;
	TextView providerNameText;
	EditText addressInput;
	TextView serverTitle;
	EditText serverInput;
	TextView portTitle;
	EditText portInput;
	TextView usernameTitle;
	EditText usernameInput;
	TextView passwordTitle;
	EditText passwordInput;
	CheckBox securityCheckBox;
	Button testButton;
	RelativeLayout headerLayout2;
	Button leftButton2;
	Button rightButton2;

	private final String addressPrefix = "username@";
	/**
	 * What codes handled by messageHandler: a result posted by the test thread, or the timeout
	 * posted by timeoutRunnable.
	 */
	private final int MSG_TEST_RESULT = 300;
	private final int MSG_TIMEOUT = 99;

	RouterController routerControl;
	boolean firstResume = true;
	/**
	 * Parallel arrays read at the same index, e.g. index 3 gives Sina, sina.com, smtp.sina.com and
	 * port 25. The last entry stands for a custom server, whose values come from the input boxes
	 * instead.
	 */
	String[] providerNames = {"Gmail", "Hotmail", "Yahoo", "Sina", "Other"};
	String[] providerDomains = {"gmail.com", "hotmail.com", "yahoo.com", "sina.com", "Other"};
	String[] providerServers = {"smtp.gmail.com", "smtp.live.com", "smtp.mail.yahoo.com", "smtp.sina.com", "Other"};
	String[] providerPorts = {"587", "587", "587", "25", "Other"};
	/**
	 * Picker rows keyed "text" and "pic", built on first use and then kept so the radio marks
	 * persist between openings.
	 */
	ArrayList<HashMap<String, Object>> providerItems;
	/**
	 * Set in bindViews from whether a from-address was already stored; it decides whether the
	 * right button cancels or removes.
	 */
	boolean configured = false;
	int selectedProvider = 0;
	int otherProviderIndex = 0;

	CustomDialog providerPicker;
	CustomDialog resultDialog;
	CustomDialog removeDialog;
	DialogCallback progressDialog;

	/**
	 * Built with no Looper argument, so it runs messages on the thread that created the fragment;
	 * the test thread hands its result over through it.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TEST_RESULT:
				String result = (String) msg.obj;
				dismissProgress();
				// Any reply text without "test ok" is shown as a failure.
				if (result.contains("test ok"))
					showTestResult(true);
				else
					showTestResult(false);
				break;
			case MSG_TIMEOUT:
				// Only report a timeout while the test is still running
				if (progressDialog != null && progressDialog.isCancelable()) {
					messageHandler.removeCallbacks(timeoutRunnable);
					dismissProgress();
					showTestResult(false);
					Logger.debug(logTag, "handleMessage", "Trace: Email test timeout.");
				}
				break;
			}
		}
	};
	/**
	 * Posts a message instead of acting directly, so the timeout goes through the same handler
	 * switch as the test result.
	 */
	protected Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			Message message = Message.obtain();
			message.what = MSG_TIMEOUT;
			messageHandler.sendMessage(message);
		}
	};

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		bindViews(view);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Loads saved values only once, so coming back to this screen keeps what the user has
		// typed.
		if (firstResume) {
			firstResume = false;
			if(RouterSettings.getInstance().getEmailField(EmailField.SMTP_EMAIL_FROM_EMAIL_ADDR).equals("")) {
				Toast.makeText(getActivity(), R.string.ALERT_FULFULL_EMAIL_SETTING, Toast.LENGTH_SHORT).show();
			} else {
				loadSavedSettings();
			}
		}
	}	

	@Override
	public void onDestroy() {
		// Drops a pending timeout or test result so neither is handled after the fragment is
		// destroyed.
		messageHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
		if (providerItems != null)
			providerItems.clear();
	}

	protected void bindViews(View view) {
		// Index of the custom entry, 4 for the five-entry arrays.
		otherProviderIndex = providerNames.length-1;
		routerControl = (RouterController) getData("id_router_ctrl");
		
		headerLayout2 = (RelativeLayout) view.findViewById(R.id.relativeLayout1);
		// On large screens the inline header is hidden and createBarConfig supplies the bar
		// instead.
		if (LiteUtils.isLargeScreen(getActivity())) {
			headerLayout2.setVisibility(View.GONE);
		} else {
			headerLayout2.setBackgroundColor(getResources().getColor(R.color.actionbar_background_color));
		}
		providerNameText = (TextView) view.findViewById(R.id.email_name_txt);
		// Shows index 0, matching the initial selectedProvider of 0.
		providerNameText.setText(providerNames[0]);
		
		providerLayout = (RelativeLayout) view.findViewById(R.id.email_name_layout);
		providerLayout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				clearInputFocus();
				showProviderDialog();
			}
		});
		
		addressInput = (EditText) view.findViewById(R.id.email_address_inputbox);
		serverTitle = (TextView) view.findViewById(R.id.email_smtp_server_title);
		serverInput = (EditText) view.findViewById(R.id.email_smtp_server_inputbox);
		portTitle = (TextView) view.findViewById(R.id.email_port_title);
		portInput = (EditText) view.findViewById(R.id.email_port_inputbox);
		usernameTitle = (TextView) view.findViewById(R.id.email_username_title);
		usernameInput = (EditText) view.findViewById(R.id.email_username_inputbox);
		passwordTitle = (TextView) view.findViewById(R.id.email_password_title);
		passwordInput = (EditText) view.findViewById(R.id.email_password_inputbox);
		securityCheckBox = (CheckBox) view.findViewById(R.id.email_sercurity_select);
		testButton = (Button) view.findViewById(R.id.email_test_button);
		leftButton2 = (Button) view.findViewById(R.id.btnLeft);
		rightButton2 = (Button) view.findViewById(R.id.btnRight);
		
		addressInput.setOnFocusChangeListener(new FocusHighlightListener());
		// Every input rechecks completeness on each change, keeping the test button in step with
		// the form.
		addressInput.addTextChangedListener(new InputChangeWatcher());
		serverInput.addTextChangedListener(new InputChangeWatcher());
		portInput.addTextChangedListener(new InputChangeWatcher());
		usernameInput.addTextChangedListener(new InputChangeWatcher());
		passwordInput.addTextChangedListener(new InputChangeWatcher());
		
		// Stays disabled until isFormComplete passes.
		testButton.setEnabled(false);
		testButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				sendTestMail();
			}			
		});
		
		if(RouterSettings.getInstance().getEmailField(EmailField.SMTP_EMAIL_FROM_EMAIL_ADDR).equals("")) {
			configured = false;
			rightButton2.setText(getString(R.string.cancel));
		} else {
			configured = true;
			rightButton2.setText(getString(R.string.remove));
		}
		
		// Saves whatever is entered, complete or not, then leaves the screen.
		leftButton2.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				saveSettings();
				clearInputFocus();
				popFragment();
			}		
		});
		rightButton2.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if(!configured) {
					clearInputFocus();
					popFragment();
				} else {
					confirmRemove();
				}
			}		
		});
		
		// Starts in preset-provider mode, with the server, port and username rows hidden.
		setCustomFieldsVisible(false);
	}
	
	protected void clearInputFocus() {
		// The keyboard is hidden first because hideKeyboard reads the window token of the view
		// that currently has focus.
		hideKeyboard();
		addressInput.clearFocus();
		serverInput.clearFocus();
		portInput.clearFocus();
		usernameInput.clearFocus();
		passwordInput.clearFocus();
	}
	
	protected void hideKeyboard() {
		// Any failure here is logged and ignored; the keyboard simply stays up.
		try {
			View view = getActivity().getCurrentFocus();  
			if (view != null) {  
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);  
			    imm.hideSoftInputFromWindow(view.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error(logTag, "hideKeyboard", e.getMessage());
		}		
	}
	
	protected void showProviderDialog() {
		// The selected mark is set from selectedProvider only when the list is first built; later
		// picks update it through refreshProviderList.
		if (providerItems == null) {
			providerItems = new ArrayList<HashMap<String, Object>>();
			for (int i = 0; i < providerNames.length; i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				if (i == otherProviderIndex)
					map.put("text", getString(R.string.other));
				else
					map.put("text", providerNames[i]);
				if (selectedProvider == i)
					map.put("pic", R.drawable.radio_button_selected);
				else
					map.put("pic", R.drawable.radio_button_unselected);
				providerItems.add(map);
			}
		}
		
		// A new adapter wraps the same shared rows each time the dialog opens.
		DialogItemAdapter aList = new DialogItemAdapter(getActivity(), providerItems,
				R.layout.custom_list_dialog_baseitem,
				new String[] { "text", "pic" },
				new int[] { R.id.textView1, R.id.imageView1 });
		
		providerPicker = LiteUtils.showListDialog(getActivity(), 
				getString(R.string.cancel), 
				getString(R.string.email), 
				aList, new ViewEventListener() {	
			@Override
			public void onViewClick(View v) {
				providerPicker.dismiss();
			}
			
			@Override
			public void onItemClick2(AdapterView<?> arg0, View v, int i, long l) {
				final ListView listview = (ListView) arg0;
				// Must be set before applyProviderDefaults, which reads it.
				selectedProvider = i;
				
				refreshProviderList(listview, i);				
				applyProviderDefaults();				
				
				
				providerPicker.dismiss();
			}
			@Override
			public void onCheckedChange(CompoundButton arg0, boolean arg1) {
				
			}
		});
		providerPicker.show();
	}
	/**
	 * Rewrites the mark on every row and resets the adapter so the list redraws. E.g. picking row
	 * 2 marks row 2 selected and rows 0, 1, 3 and 4 unselected.
	 */
	protected void refreshProviderList(ListView listview, int i) {
		if (providerItems != null) {
			for (int k = 0; k < providerItems.size(); k++) {
				HashMap<String, Object> map = providerItems.get(k);
				if (i == k) {
					map.put("pic", R.drawable.radio_button_selected);
				} else {
					map.put("pic", R.drawable.radio_button_unselected);
				}
			}
			
			listview.setAdapter(new DialogItemAdapter(getActivity(), providerItems,
					R.layout.custom_list_dialog_baseitem,
					new String[] { "text", "pic" },
					new int[] { R.id.textView1, R.id.imageView1 }));
		}				
	}

	protected void loadSavedSettings() {
		String savedAddress = RouterSettings.getInstance().getEmailField(EmailField.SMTP_EMAIL_FROM_EMAIL_ADDR);
		if (!savedAddress.equals("")) {
			int i = 0;
			for (i = 0; i < providerDomains.length - 1; i++) {
				if (savedAddress.contains("@"+providerDomains[i])) {
					selectedProvider = i;
					break;
				}				
			}
			providerNameText.setText(providerNames[i]);
			addressInput.setText(savedAddress);
			selectedProvider = i;
			
			// For a custom server, the stored server, port and username are shown for editing.
			if (i == providerDomains.length - 1) {
				setCustomFieldsVisible(true);
				serverInput.setText(RouterSettings.getInstance().getEmailField(EmailField.SMTP_EMAIL_SERVER_ADDR));
				portInput.setText(RouterSettings.getInstance().getEmailField(EmailField.SMTP_EMAIL_PORT));
				usernameInput.setText(RouterSettings.getInstance().getEmailField(EmailField.SMTP_EMAIL_ACC_NAME));
			} else if (isProviderAddress(savedAddress)) {
				setCustomFieldsVisible(false);
			} else {
				setCustomFieldsVisible(true);
			}
		} else {
			setCustomFieldsVisible(false);
		}
		// The password is restored in every case, including when no address was saved.
		passwordInput.setText(RouterSettings.getInstance().getEmailField(EmailField.SMTP_EMAIL_PASS));
		
		updateTestButtonState();
	}
	// True when the address is valid and its domain names the selected provider
	private boolean isProviderAddress(String address) {
		// The pattern requires a dot after the "@", so the domain below always contains one.
		Pattern pattern = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
		boolean isAddressValid = pattern.matcher(address).matches();
		if (isAddressValid) {
			String domain = address.substring(address.indexOf("@") + 1);
			String mailProvider = domain.substring(0,domain.indexOf("."));
			if (mailProvider.equalsIgnoreCase(providerNames[selectedProvider]))
				return true;
		}
		return false;
	}
	/**
	 * Clears the server, port, username, password and security box on each pick. A preset gets a
	 * placeholder address and hides the custom rows; the custom entry gets an empty address and
	 * shows them.
	 */
	protected void applyProviderDefaults() {
		serverInput.setText("");
		portInput.setText("");
		usernameInput.setText("");
		passwordInput.setText("");
		securityCheckBox.setChecked(false);
		
		if (selectedProvider == otherProviderIndex) {
			providerNameText.setText(getString(R.string.other));
			addressInput.setText("");
			setCustomFieldsVisible(true);
		} else {
			providerNameText.setText(providerNames[selectedProvider]);
			addressInput.setText(addressPrefix+providerDomains[selectedProvider]);
			setCustomFieldsVisible(false);
		}
	}
	/**
	 * Showing the rows also relabels the provider as Other; hiding them leaves the label as it is.
	 * The address and password rows are never hidden.
	 */
	protected void setCustomFieldsVisible(boolean visible) {
		if (visible) {
			providerNameText.setText(getString(R.string.other));
			serverTitle.setVisibility(View.VISIBLE);
			serverInput.setVisibility(View.VISIBLE);
			portTitle.setVisibility(View.VISIBLE);
			portInput.setVisibility(View.VISIBLE);
			usernameTitle.setVisibility(View.VISIBLE);
			usernameInput.setVisibility(View.VISIBLE);
		} else {
			serverTitle.setVisibility(View.GONE);
			serverInput.setVisibility(View.GONE);
			portTitle.setVisibility(View.GONE);
			portInput.setVisibility(View.GONE);
			usernameTitle.setVisibility(View.GONE);
			usernameInput.setVisibility(View.GONE);
		}		
	}

	protected void updateTestButtonState() {
		if (isFormComplete()) {
			testButton.setEnabled(true);
		} else {
			testButton.setEnabled(false);
		}
	}
	/**
	 * A custom server needs a non-empty name, username, server, password and port; its address is
	 * not checked. A preset needs a name, a password and an address whose domain names that
	 * preset.
	 */
	protected boolean isFormComplete() {
		if (selectedProvider == otherProviderIndex) {
			if (providerNameText.getText().toString().equals("") ||
					usernameInput.getText().toString().equals("") ||
					serverInput.getText().toString().equals("") ||
					passwordInput.getText().toString().equals("") ||
					portInput.getText().toString().equals(""))
				return false;
		}
		else {
			if (providerNameText.getText().toString().equals("") ||
				passwordInput.getText().toString().equals(""))
				return false;
			if (!isProviderAddress(addressInput.getText().toString()))
				return false;
		}
		return true;
	}

	/**
	 * Removes any earlier pending timeout so only one is ever queued. The delay is given in
	 * seconds, so 30 becomes 30000 ms.
	 */
	protected void scheduleTimeout(int second) {
		messageHandler.removeCallbacks(timeoutRunnable);
		messageHandler.postDelayed(timeoutRunnable, second * 1000);
	}
	protected void dismissProgress() {
		// Closes only while the dialog is still cancelable, so repeated calls from the result, the
		// timeout and the error path do not close it twice.
		if (progressDialog != null && progressDialog.isCancelable()) {
			progressDialog.onClose();
		}
	}
	protected void sendTestMail() {
		// The router tests the settings it is sent, so the entered values are stored as Save does.
		saveSettings();
		progressDialog = ((DialogHost) getActivity()).createLoadingDialog("", 120000, null);
		progressDialog.onOpen();
		
		// Report a failure if no result arrives in time
		scheduleTimeout(30);
		// The router call runs off the handler's thread. Its reply is passed back as the message
		// object.
		new Thread() {
		    @Override
		    public void run() {
		    	try {
		    		String result = routerControl.sendTestEmail();
		    		Logger.info(logTag, "sendTestMail", "Trace: Test result = "+result);
		    		messageHandler.sendMessage(messageHandler.obtainMessage(MSG_TEST_RESULT, result));
		    	} catch (Exception e) {
		    		// No result message is sent on an exception.
		    		dismissProgress();
		    		e.printStackTrace();
		    	}
		    }
		  }.start();
	}
	protected void showTestResult(boolean success) {
		String resultTitle = null, resultMsg = null;
		if (success) {			
			resultTitle = getString(R.string.testSuccess);
			resultMsg = getString(R.string.testSuccessMesg);
		}
		else {
			resultTitle = getString(R.string.testFailed);
			resultMsg = getString(R.string.testFailedMesg);
		}
		// The result dialog has one button, which only dismisses it.
		resultDialog = ((DialogHost)getActivity()).createOneButtonDialog(getString(R.string.doneSet), resultTitle, resultMsg, new ViewEventListener() {
			@Override
			public void onViewClick(View v) {
				resultDialog.dismiss();
			}			
			@Override
			public void onCheckedChange(CompoundButton arg0, boolean arg1) {}
			@Override
			public void onItemClick2(AdapterView<?> arg0, View arg1, int arg2, long arg3) {}
		}, false);
		resultDialog.show();
	}

	/**
	 * A preset uses the address as both account name and sender and takes server and port from the
	 * arrays. A custom server writes the input boxes and the check box.
	 */
	protected void saveSettings() {
		if (selectedProvider == otherProviderIndex) {
			RouterSettings.getInstance().setEmailField(EmailField.SMTP_EMAIL_FROM_EMAIL_ADDR, addressInput.getText().toString());
			RouterSettings.getInstance().setEmailField(EmailField.SMTP_EMAIL_SERVER_ADDR, serverInput.getText().toString());
			RouterSettings.getInstance().setEmailField(EmailField.SMTP_EMAIL_ACC_NAME, usernameInput.getText().toString());			
			RouterSettings.getInstance().setEmailField(EmailField.SMTP_EMAIL_PORT, portInput.getText().toString());
			if (securityCheckBox.isChecked()) {
				RouterSettings.getInstance().setEmailField(EmailField.SMTP_EMAIL_SECRET, "true");
			} else {
				RouterSettings.getInstance().setEmailField(EmailField.SMTP_EMAIL_SECRET, "false");
			}
		}
		else {
			RouterSettings.getInstance().setEmailField(EmailField.SMTP_EMAIL_ACC_NAME, addressInput.getText().toString());
			RouterSettings.getInstance().setEmailField(EmailField.SMTP_EMAIL_FROM_EMAIL_ADDR, addressInput.getText().toString());
			RouterSettings.getInstance().setEmailField(EmailField.SMTP_EMAIL_SERVER_ADDR, providerServers[selectedProvider]);
			RouterSettings.getInstance().setEmailField(EmailField.SMTP_EMAIL_PORT, providerPorts[selectedProvider]);
		}
		
		// The stored user data supplies a token that is written to SMTP_EMAIL_ADDR for every
		// provider.
		DeviceInfo deviceInfo = DeviceFragmentUtils.loadUserData(getActivity(), getDataManager());
		RouterSettings.getInstance().setEmailField(EmailField.SMTP_EMAIL_ADDR, deviceInfo.getToken());
		RouterSettings.getInstance().setEmailField(EmailField.SMTP_EMAIL_PASS, passwordInput.getText().toString());
		
		// Overrides any security value written above: port "25" gives "false" and any other port
		// gives "true". E.g. Sina saves "false" and Gmail with 587 saves "true".
		if(RouterSettings.getInstance().getEmailField(EmailField.SMTP_EMAIL_PORT).equals("25")) {
			RouterSettings.getInstance().setEmailField(EmailField.SMTP_EMAIL_SECRET, "false");
		} else {
			RouterSettings.getInstance().setEmailField(EmailField.SMTP_EMAIL_SECRET, "true");
		}
		
		RouterSettings.getInstance().setEmailField(EmailField.SMTP_EMAIL_SUBJECT, "Test mail from Android App");
		RouterSettings.getInstance().setEmailField(EmailField.SMTP_EMAIL_ENABLE_SMTP_AUTH, "true");
	}
	/**
	 * Empties the sender fields, turns security off and sets three log options to "0" alongside
	 * them.
	 */
	protected void clearSettings() {
		RouterSettings.getInstance().setEmailField(EmailField.SMTP_EMAIL_SUBJECT, "");
		RouterSettings.getInstance().setEmailField(EmailField.SMTP_EMAIL_FROM_EMAIL_ADDR, "");
		RouterSettings.getInstance().setEmailField(EmailField.SMTP_EMAIL_SERVER_ADDR, "");
		RouterSettings.getInstance().setEmailField(EmailField.SMTP_EMAIL_ACC_NAME, "");
		RouterSettings.getInstance().setEmailField(EmailField.SMTP_EMAIL_PASS, "");			
		RouterSettings.getInstance().setEmailField(EmailField.SMTP_EMAIL_PORT, "");
		RouterSettings.getInstance().setEmailField(EmailField.SMTP_EMAIL_SECRET, "false");
		
		RouterSettings.getInstance().setLogOptField(LogOptField.LOG_USERLOGINFO, "0");
		RouterSettings.getInstance().setLogOptField(LogOptField.LOG_WIRELESSWARN, "0");
		RouterSettings.getInstance().setLogOptField(LogOptField.LOG_FWUPGRADE, "0");
	}
	protected void confirmRemove() {
		removeDialog = ((DialogHost) getActivity())
				.createTwoButtonDialog(getString(R.string.alert_button_cancel),
						getString(R.string.remove),
						getString(R.string.alert),
						getString(R.string.removeMesg),
						new ViewEventListener() {

							@Override
							public void onViewClick(View v) {
								// The view's tag tells which dialog button was pressed, and it
								// must hold an Integer for this cast. One code only closes the
								// dialog; the other clears the settings and leaves the screen.
								if ((Integer) v.getTag() == CustomDialog.CODE_1701) {
									removeDialog.dismiss();
								} else if ((Integer) v.getTag() == CustomDialog.CODE_1700) {
									clearSettings();
									removeDialog.dismiss();
									popFragment();
								}
							}

							@Override
							public void onCheckedChange(CompoundButton arg0,
									boolean arg1) {

							}

							@Override
							public void onItemClick2(AdapterView<?> arg0,
									View arg1, int arg2, long arg3) {

							}

						}, false);
		removeDialog.show();
	}

	/**
	 * Only afterTextChanged does work. A failure while rechecking is logged and swallowed, so
	 * typing is never interrupted.
	 */
	public class InputChangeWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable arg0) {
			try {
				updateTestButtonState();
			} catch (Exception e) {
				e.printStackTrace();
				Logger.error(logTag, "afterTextChanged", e.getMessage());
			}
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {}		
	}

	/**
	 * The focused box turns black with the cursor moved to the end of its text; a box that loses
	 * focus turns gray. It must be attached to an EditText.
	 */
	public class FocusHighlightListener implements OnFocusChangeListener {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			EditText inputBox = (EditText)v;
			if (hasFocus) {
				if(inputBox.getText() != null) {
					String mText = String.valueOf(inputBox.getText());
					inputBox.setTextColor(android.graphics.Color.BLACK);
					inputBox.setSelection(mText.length());
				}
			}
			else {
				inputBox.setTextColor(android.graphics.Color.GRAY);
			}				
		}		
	}

	@Override
	protected boolean showHeader() {
		return false;
	}

	@Override
	protected BottomBarConfig getBottomBarConfig() {
		return null;
	}

	/**
	 * The screen's buttons get their listeners in bindViews, so these callbacks are left empty.
	 */
	@Override
	protected void onOkClick() {
	}

	@Override
	protected void onLeftClick() {
	}

	@Override
	protected void onRightClick() {
	}

	@Override
	protected int getLayoutId() {
		return R.layout.router_sender_email_for_lite;
	}

	@Override
	protected void onLeftBarClick() {
	}

	@Override
	protected void onRightBarClick() {
	}

	@Override
	protected BarConfig createBarConfig() {
		if (LiteUtils.isLargeScreen(getActivity())) {
			BarConfig barconfig = new BarConfig();
			barconfig.title = "";
			barconfig.titleColor = getResources().getColor(R.color.actionbar_text_color);
			barconfig.backgroundColor = getResources().getColor(R.color.actionbar_background_color);
			return barconfig;
		}
		return null;
	}
}
