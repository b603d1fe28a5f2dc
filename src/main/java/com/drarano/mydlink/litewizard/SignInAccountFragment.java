/*
 * Runs the account sign-in step of the wizard. onCreateView takes WizardData from the host's
 * DataManager for its config and OpenApiHelper, then sets up the views before the login logic,
 * because initLogin uses the button and skip link that initViews finds. A login tap validates the
 * input and requests a user token under request id 1019. The result comes back through onEvent,
 * which saves the account, updates WizardData and then opens the email-verify dialog, asks for
 * resend-email or retries binding. The skip link and the verify dialog can both send the host to
 * the device list.
 */
package com.drarano.mydlink.litewizard;


import com.drarano.mydlinkbaby.R;
import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.drarano.framework.openapi.DeviceInfo;
import com.drarano.framework.openapi.EventListener;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.openapi.OpenApiUtils;
import com.drarano.framework.ui.CallbackFragment;
import com.drarano.framework.ui.DataManager;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.DialogCallback;
import com.drarano.framework.common.util.CommonUtils;
import com.drarano.framework.wifi.WifiUtils;
public class SignInAccountFragment
		extends WizardBase
		implements EventListener, View.OnClickListener
{
	private DialogCallback loadingDialog;
	private WizardData.WizardConfig configData;
	private OpenApiHelper accountService;
	private WizardFlow wizardHelper;

	private View rootView;
	private EditText emailEdit;
	private EditText passwordEdit;
	private Button loginButton;
	protected TextView forgotPasswordView;

	private TextView skipLocalView;
	@Override
	protected CallbackFragment.BarConfig createBarConfig() {
		getTitleBarConfig().title = getResources().getString(R.string.mydlink_login_view_sign_in);
		return getTitleBarConfig();
	}

	final String screenName = "Wizard_GDPR_SignInAccount";

	public SignInAccountFragment() {
		super();

		accountService = null;
	}

	private CustomDialog loginFailedDialog;
	private CustomDialog skipDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		initialStep = 19;

		// The activity is cast to DialogHost here; when WizardData or its OpenApiHelper is
		// missing, accountService stays null and initLogin creates one.
		DataManager dataManager = ((DialogHost)getActivity()).getDataManager();
		if (dataManager != null)
		{
			WizardData defData = (WizardData) dataManager.getData("WizardLIBDataDef");

			if (defData != null)
			{
				configData = defData.getConfig();
				accountService = defData.getDevice();
				if(accountService != null){
					userInfo = accountService.getAccountInfo();
				}
			}
		}

		wizardHelper = WizardFlow.getInstance(getActivity());
		rootView = super.onCreateView(inflater, container, savedInstanceState);
		initViews();
		initLogin();

		return rootView;
	}

	private void initViews(){
		emailEdit = (EditText)rootView.findViewById(R.id.edtEmail);
		passwordEdit = (EditText)rootView.findViewById(R.id.edtPassword);
		passwordEdit.setOnTouchListener(new View.OnTouchListener() {
			boolean passwordVisible = false;
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// a tap on the right drawable toggles password visibility
				Drawable drawableRight = passwordEdit.getCompoundDrawables()[2];
				if ((drawableRight != null) && (motionEvent.getAction() == MotionEvent.ACTION_UP)) {
					// Index 2 of getCompoundDrawables is the right drawable. A tap counts when x
					// falls inside it: for width 600, right padding 20 and a 48-wide icon, x must
					// exceed 532.
					if (motionEvent.getX() > passwordEdit.getWidth() - passwordEdit.getPaddingRight() - drawableRight.getIntrinsicWidth()) {
						if(passwordVisible) {
							passwordEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_aos_signup_invisible,0);
							passwordEdit.setTransformationMethod(new PasswordTransformationMethod());
							passwordVisible = false;
						} else {
							passwordEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_aos_signup_visible,0);
							// A null transformation shows the password as typed, and the icon is
							// swapped to match the new state.
							passwordEdit.setTransformationMethod(null);
							passwordVisible = true;
						}
					}
				}
				// Returning false lets the EditText handle the touch as well, so focus and cursor
				// placement still work.
				return false;
			}
		});
		loginButton = (Button)rootView.findViewById(R.id.btnLogin);

		skipLocalView = (TextView)rootView.findViewById(R.id.txtSkipToLocal);
		// Built once here and shown from onClick; CODE_1701 sends the host to the device list,
		// while CODE_1700 only closes the dialog.
		skipDialog = WizardUtils.showDialog(getActivity(),getString(R.string.skip),getString(R.string.DO_NOT_SKIP),getString(R.string.account_binding_title), getString(R.string.SKIP_REGISTRATION),new CustomDialog.ViewEventListener() {
			@Override
			public void onViewClick(View view) {
				skipDialog.cancel();
				if((Integer)view.getTag() == CustomDialog.CODE_1701) {
					((DialogHost) getActivity()).handleEvent("WizardDeviceList", null);
				} else if((Integer)view.getTag() == CustomDialog.CODE_1700) {

				}
			}

			@Override
			public void onCheckedChange(CompoundButton compoundButton, boolean b) {

			}

			@Override
			public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {

			}
		});

		forgotPasswordView = (TextView) rootView.findViewById(R.id.tv_forgot_pw);
		String string = getActivity().getString(R.string.forgot_password);
		SpannableString spannableString = new SpannableString(string);
		// The span covers the whole text, and the LinkMovementMethod set below is what makes the
		// TextView pass taps to it.
		spannableString.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				showForgotPassword();
			}
		}, 0, string.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		forgotPasswordView.setText(spannableString);
		forgotPasswordView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	protected void showForgotPassword() {
		// Does nothing without a network connection; the loading panel is opened and closed within
		// this call, around pushing WebPageFragment with WebKey set to WebForgotPW.
		if (WifiUtils.isNetworkConnected(getActivity())) {

			showLoading();

			try {
				Bundle bundle = new Bundle();
				bundle.putString("WebKey", "WebForgotPW");

				Fragment fragment = new WebPageFragment();
				fragment.setArguments(bundle);
				pushFragment(fragment, "WebPage");
			}catch (Exception e){
				e.printStackTrace();
			}
			hideLoading();
		}
	}

	/**
	 * The panel's isCancelable() result decides both helpers: showLoading opens it only while that
	 * reports false, and hideLoading closes it only while it reports true.
	 */
	private void showLoading() {
		if (!loadingDialog.isCancelable())
			loadingDialog.onOpen();
	}
	private void hideLoading() {
		if ((loadingDialog != null) && loadingDialog.isCancelable())
			loadingDialog.onClose();
	}
	private DeviceInfo userInfo;

	private void initLogin(){

		// loadingDialog is first created here, so showLoading relies on initLogin having run; it
		// is reached only from taps and results handled after this point.
		loadingDialog = WizardUtils.createPanel(getActivity(), "", 60000, null);

		if(accountService == null)
			accountService = new OpenApiHelper(getActivity(), configData.liteType);

		accountService.addListener(this);

		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				CommonUtils.hideKeyboard(getActivity());
				// Invalid input shows the failure dialog and sends no request.
				if(!isInputValid()){
					loginFailedDialog.show();

				}
				else{
					showLoading();
					String email = emailEdit.getText().toString();
					String password = passwordEdit.getText().toString();
					// 1019 is the request id onEvent matches to recognise the token result.
					accountService.getUserTokenByUserPass("cloud-service.example", email, password, 1019);
				}
			}
		});


		DialogHost dialogHost;
		// If the activity is not a DialogHost, initLogin stops here, leaving loginFailedDialog
		// unset and the skip link without a listener.
		try {
			dialogHost = (DialogHost) getActivity();
		}
		catch (Exception ex){
			ex.printStackTrace();
			return;
		}
		loginFailedDialog = WizardUtils.showShortDialog(dialogHost,getString(R.string.alert_button_ok),getString(R.string.loginFailedTitle), getString(R.string.signin_error_login_fail),new CustomDialog.ViewEventListener() {
			@Override
			public void onViewClick(View view) {
				loginFailedDialog.cancel();
			}

			@Override
			public void onCheckedChange(CompoundButton compoundButton, boolean b) {

			}

			@Override
			public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {

			}
		});
		skipLocalView.setOnClickListener(this);
	}

	@Override
	protected int getContentLayoutId() {
		// isTablet picks the landscape layout.
		return isTablet?R.layout.gdpr_sign_in_account_landscape:R.layout.gdpr_sign_in_account;
	}

	@Override
	protected boolean isSplitLayoutAllowed() {
		return false;
	}

	/**
	 * Accepts any non-empty email with a password of at least six characters, so a five-character
	 * password fails.
	 */
	private boolean isInputValid(){

		String email = emailEdit.getText().toString();
		String password = passwordEdit.getText().toString();

		return (email.length()>0) && (password.length()>=6);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The listener is removed before it is added again, so this call re-registers it rather
		// than adding a second entry beside the one initLogin made.
		if(accountService != null) {
			accountService.removeListener(this);
			accountService.addListener(this);
		}
	}

	/**
	 * The listener is added in initLogin and again in onResume. After this, no login results
	 * reach the fragment until it resumes.
	 */
	@Override
	public void onPause() {
		if(accountService != null)
			accountService.removeListener(this);
		super.onPause();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.txtSkipToLocal){
			// Logs progress, then asks for confirmation before skipping to the local device list.
			deviceLink.logProgress(20);
			if(skipDialog != null)
				skipDialog.show();
		}
	}

	@Override
	public void onEvent(int i, Object o) {

		OpenApiUtils.ApiResult retData;
		// The loading panel is hidden for every result before anything else is checked.
		hideLoading();
		retData=(OpenApiUtils.ApiResult)o;
		// Code 533 is checked before the request id, so any request answering with it sends the
		// host to id_maintenance.
		if(retData != null && retData.getCode() == 533)
		{
			((DialogHost)getActivity()).handleEvent("id_maintenance", null);
		}
		else if (i == 1019) {
			deviceLink.logMessage(retData.getRequestUrl());
			deviceLink.logRecord(retData.getBody(),true);
			// Only code 200 with DeviceInfo data continues; 200 with other data does nothing more,
			// and any other code shows the login-failed dialog.
			if(retData.getCode() == 200) {
				if (DeviceInfo.class.isInstance(retData.getData())) {
					userInfo = (DeviceInfo) retData.getData();

					((DialogHost)getActivity()).getDataManager();
					// The account is saved under userInfo.getIpAddress(), and the refreshed
					// WizardData and the user record are then written back to the DataManager.
					DataManager.saveAccount(getActivity(),userInfo.getIpAddress());

					DataManager dataManager = ((DialogHost)getActivity()).getDataManager();
					if (dataManager != null)
					{
						WizardData defData = (WizardData) dataManager.getData("WizardLIBDataDef");

						if (defData != null)
						{
							configData = defData.getConfig();
							// The OpenApiHelper kept in WizardData, when present, replaces
							// accountService and receives the new account info.
							if(defData.getDevice() != null){
								accountService = defData.getDevice();
								accountService.setAccountInfo(userInfo);
							}
						}
						dataManager.putData("WizardLIBDataDef", defData);
						dataManager.putData("id_user_data", userInfo);
					}

					// getEmulator true opens the expired-verification dialog, getRooted false asks
					// wizardHelper for the resend-email step, and otherwise binding is retried.
					if(userInfo.getEmulator()){
						showEmailVerifyDialog(true);
					}
					else if(!userInfo.getRooted()){
						wizardHelper.showResendEmail(false, true);
					}
					else{
						wizardHelper.retryBinding(true);
					}
				}
			} else {
				loginFailedDialog.show();
			}

		} else if (i == 1001) {
			// Request 1001 is the resend-email call from showEmailVerifyDialog; whatever its
			// result, the host then moves to the device list.
			deviceLink.logMessage(retData.getRequestUrl());
			deviceLink.logRecord(retData.getBody(),true);
			((DialogHost)getActivity()).handleEvent("WizardDeviceList", null);

		}

	}

	/**
	 * expired chooses between the expired and not-verified texts; the call in onEvent passes true.
	 */
	public void showEmailVerifyDialog(boolean expired){
		DialogHost dialogHost;
		try {
			dialogHost = (DialogHost) getActivity();
		}
		catch (Exception ex){
			ex.printStackTrace();
			return;
		}

		String title, content;
		if(expired){
			title = getString(R.string.sign_in_email_verify_expired_title);
			content = getString(R.string.sign_in_email_verify_expired_content);
		}
		else{
			title = getString(R.string.sign_in_email_not_verified_title);
			content = getString(R.string.sign_in_email_not_verified_content);
		}

		// Stored in spareDialog so that the click handler below can cancel it.
		spareDialog = WizardUtils.showDialog(dialogHost,getString(R.string.alert_button_ok),getString(R.string.resend_email),title, content,new CustomDialog.ViewEventListener() {
			@Override
			public void onViewClick(View view) {
				spareDialog.cancel();
				// CODE_1700 resends the verification email under request id 1001 when user info is
				// known and falls back to the device list without it; CODE_1701 goes straight to
				// the device list.
				if((Integer)view.getTag() == CustomDialog.CODE_1700) {
					if(userInfo != null)
					{
						showLoading();
						accountService.reSendEmail(userInfo.getAppVersion(),userInfo.getDeviceName(), 1001);
					}
					else
					{
						((DialogHost)getActivity()).handleEvent("WizardDeviceList", null);
					}
				}
				else if((Integer)view.getTag() == CustomDialog.CODE_1701) {
					((DialogHost)getActivity()).handleEvent("WizardDeviceList", null);
				}
			}

			@Override
			public void onCheckedChange(CompoundButton compoundButton, boolean b) {

			}

			@Override
			public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {

			}
		});
		spareDialog.show();

	}
}
