/*
 * Runs the sign-up page of a setup wizard. It collects a nickname, email, password, a terms
 * agreement and a news opt-in, and it enables the sign-up button only while the form passes its
 * checks. After the user confirms the email, doSignUp starts a chain of asynchronous requests:
 * fetch the API URL, create the account, then get the user token. onEvent receives every reply and
 * either starts the next request or ends the chain with a dialog or a page change. The fields
 * registrationSent, savedEmail, savedPassword, serverHost and accountCreated let a later attempt
 * with the same email skip registering again.
 */
package com.drarano.mydlink.litewizard;


import com.drarano.mydlinkbaby.R;
import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarano.framework.dcp.DcpController;
import com.drarano.framework.dcp.DcpDevice;
import com.drarano.framework.openapi.DeviceInfo;
import com.drarano.framework.openapi.EventListener;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.openapi.OpenApiUtils.ApiResult;
import com.drarano.framework.ui.CallbackFragment;
import com.drarano.framework.ui.DataManager;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.DialogCallback;
import com.drarano.framework.common.util.CommonUtils;
import java.util.Locale;

public class GdprEnableAccountFragment extends WizardBase implements View.OnClickListener, EventListener {
    final String pageKey = "Wizard_GDPR_EnableAccount";
    private EditText nickNameInput;
    private EditText emailInput;
    private EditText passwordInput;
    private View rootView;
    private Button signUpButton;
    private Button signInButton;
    private TextView skipToLocalText;
    private ImageView tosCheckImage;
    /**
     * Toggled by the terms check image. isFormValid uses it as its final condition, and onClick
     * checks it again before sign-up.
     */
    private boolean tosAgreed;
    private TextView tosText;
    private TextView policyText;
    private LinearLayout recvNewsLayout;
    private ImageView newsCheckImage;
    /**
     * Sent to createAccount as the string "true" or "false". It has no effect on form validity.
     */
    private boolean recvNewsChecked = false;
    /**
     * Taken from the wizard data's device in onCreateView and left null if the data manager or
     * wizard data is missing. doSignUp and onEvent call it directly, so it must be set before a
     * sign-up starts.
     */
    private OpenApiHelper requestHandler = null;
    /**
     * Its access token must be non-empty before the API URL request is sent. doSignUp fetches it
     * again on each new registration.
     */
    private DcpDevice serverConfig;
    private CustomDialog skipDialog;
    private CustomDialog signUpFailedDialog;
    private CustomDialog connectionFailedDialog;
    private CustomDialog verificationDialog;
    private CustomDialog accountExistsDialog;
    /**
     * Both flags are set only in onEvent and reset in onCreateView. registrationSent marks a
     * successful creation reply, and accountCreated marks a successful token reply.
     */
    private boolean registrationSent = false;
    private boolean accountCreated = false;
    /**
     * Credentials from the last successful creation, reused when the token request is retried.
     */
    private String savedEmail = "";
    private String savedPassword = "";
    /**
     * Host from the API URL reply with any scheme prefix removed. Both createAccount and the token
     * request use it.
     */
    private String serverHost = "";
    /**
     * Assigned in initViews, which uses it to build the failure dialogs; confirmEmail uses it to
     * build the verification dialog.
     */
    DialogHost wizardActivity = null;
    /**
     * A progress panel opened when a sign-up starts and closed only when the request chain reaches
     * a final outcome.
     */
    private DialogCallback progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before super.onCreateView so the base wizard sees it while building the view.
        initialStep = 18;
        // Clears per-view registration state so a recreated view starts a fresh registration
        // instead of reusing an earlier one.
        registrationSent = false;
        accountCreated = false;
        savedEmail = "";

        // The host activity must implement DialogHost, or this cast throws before any view is
        // built.
        DialogHost activity = (DialogHost) getActivity();
        DataManager dataManager = activity.getDataManager();
        if (dataManager != null) {
            WizardData wizardData = (WizardData) dataManager.getData("WizardLIBDataDef");
            if (wizardData != null)
                requestHandler = wizardData.getDevice();
        }
        serverConfig = DcpController.getInstance(getActivity()).getDevice();
        hasNoBackground = false;
        // initViews looks views up in rootView, so it can only run after the base class returns
        // the view.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        initViews();
        return rootView;
    }

    @Override
    protected int getContentLayoutId() {
        // Tablets get the landscape layout, and other devices get the portrait one.
        int layout_id = (isTablet) ? R.layout.gdpr_enable_account_landscape : R.layout.gdpr_enable_account;
        return layout_id;
    }

    @Override
    protected boolean isSplitLayoutAllowed() {
        return false;
    }

    private void initViews() {
        // Created once with an empty message. doSignUp opens it, and onEvent or doSignUp closes
        // it.
        progressDialog = WizardUtils.createPanel(getActivity(), "", 0, null);
        nickNameInput = (EditText) rootView.findViewById(R.id.input_nick_name);
        emailInput = (EditText) rootView.findViewById(R.id.input_email);
        // After every edit the form is checked again, and keepScreenOn enables or disables the
        // sign-up button to match.
        emailInput.addTextChangedListener(new TextWatcher() {
            private CharSequence beforeText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeText = s;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isFormValid()) {
                    keepScreenOn(true);
                } else {
                    keepScreenOn(false);
                }
            }
        });
        passwordInput = (EditText) rootView.findViewById(R.id.input_password);
        passwordInput.addTextChangedListener(new TextWatcher() {
            private CharSequence beforeText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeText = s;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isFormValid()) {
                    keepScreenOn(true);
                } else {
                    keepScreenOn(false);
                }
            }
        });
        // Toggles password visibility when a touch ends on the right-hand compound drawable. The
        // flag lives in this listener, so it starts hidden each time the view is built.
        passwordInput.setOnTouchListener(new View.OnTouchListener() {
            boolean passwordVisible = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getCompoundDrawables returns left, top, right and bottom, so index 2 is the
                // right-hand icon.
                final int DRAWABLE_RIGHT = 2;
                Drawable dRight = passwordInput.getCompoundDrawables()[DRAWABLE_RIGHT];
                if (dRight != null) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Hit test on the icon's area. For example, with width 600, right padding
                        // 20 and an icon 48 wide, only taps with x above 532 toggle visibility.
                        if (event.getX() > passwordInput.getWidth() - passwordInput.getPaddingRight() - dRight.getIntrinsicWidth()) {
                            // user tapped the drawableRight

                            if (passwordVisible) {
                                // Hiding again restores masking and swaps in the other icon.
                                passwordInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_aos_signup_invisible, 0);
                                passwordInput.setTransformationMethod(new PasswordTransformationMethod());
                                passwordVisible = false;
                            } else {
                                passwordInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_aos_signup_visible, 0);
                                // A null transformation shows the password as plain text.
                                passwordInput.setTransformationMethod(null);
                                passwordVisible = true;
                            }
                        }
                    }
                }
                // Returning false lets the EditText still handle the touch for focus and cursor
                // placement.
                return false;
            }
        });

        tosCheckImage = (ImageView) rootView.findViewById(R.id.imgCheckTosPolicy);
        tosCheckImage.setClickable(true);
        tosCheckImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The terms agreement is part of form validity, so the button state is recomputed
                // after each toggle.
                tosAgreed = !tosAgreed;
                if (tosAgreed) {
                    tosCheckImage.setImageResource(R.drawable.btn_aos_signup_agree);
                } else {
                    tosCheckImage.setImageResource(R.drawable.btn_aos_signup_disagree);
                }
                if (isFormValid()) {
                    keepScreenOn(true);
                } else {
                    keepScreenOn(false);
                }
            }
        });

        newsCheckImage = (ImageView) rootView.findViewById(R.id.imgCheckNews);
        recvNewsLayout = (LinearLayout) rootView.findViewById(R.id.layoutRecvNews);
        recvNewsLayout.setClickable(true);
        // The whole row is clickable, not only the image, and it updates just the icon and the
        // flag.
        recvNewsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                recvNewsChecked = !recvNewsChecked;
                if (recvNewsChecked) {
                    newsCheckImage.setImageResource(R.drawable.btn_aos_signup_agree);
                } else {
                    newsCheckImage.setImageResource(R.drawable.btn_aos_signup_disagree);
                }

            }
        });
        tosText = (TextView) rootView.findViewById(R.id.txtTOS);
        // The clickable span covers the entire string, from 0 to its length. LinkMovementMethod is
        // needed so the span receives taps.
        String linky = getActivity().getString(R.string.checkbox_mainview_privacynterms_2);
        SpannableString ssb = new SpannableString(linky);
        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                showTermsOfUse();
            }
        }, 0, linky.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        tosText.setText(ssb);
        tosText.setMovementMethod(LinkMovementMethod.getInstance());

        policyText = (TextView) rootView.findViewById(R.id.txtPolicy);
        linky = getActivity().getString(R.string.checkbox_mainview_privacynterms_4);
        ssb = new SpannableString(linky);
        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                showPrivacyPolicy();
            }
        }, 0, linky.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        policyText.setText(ssb);
        policyText.setMovementMethod(LinkMovementMethod.getInstance());

        signUpButton = (Button) rootView.findViewById(R.id.btnSignUp);
        signInButton = (Button) rootView.findViewById(R.id.btnSignIn);
        skipToLocalText = (TextView) rootView.findViewById(R.id.txtSkipToLocal);

        signUpButton.setOnClickListener(this);
        signInButton.setOnClickListener(this);
        skipToLocalText.setOnClickListener(this);

        // Built once and shown from onClick. A button tagged CODE_1701 sends the host the
        // "WizardDeviceList" event; the dialog is cancelled first in either case.
        skipDialog = WizardUtils.showDialog(getActivity(), getString(R.string.skip), getString(R.string.DO_NOT_SKIP), getString(R.string.account_binding_title), getString(R.string.SKIP_REGISTRATION), new CustomDialog.ViewEventListener() {

            @Override
            public void onItemClick2(AdapterView<?> parent, View v, int position, long id) {

            }

            @Override
            public void onViewClick(View v) {
                skipDialog.cancel();
                if ((Integer) v.getTag() == CustomDialog.CODE_1701) {
                    DialogHost activity = (DialogHost) getActivity();
                    activity.handleEvent("WizardDeviceList", null);

                } else if ((Integer) v.getTag() == CustomDialog.CODE_1700) {
                    // staying on the sign-up page needs no action
                }
            }

            @Override
            public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {

            }

        });

        // If the cast fails, initViews returns here and skips the failure dialogs and the checkbox
        // reset below.
        try {
            wizardActivity = (DialogHost) getActivity();
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        // Three one-button dialogs are built once and reused by doSignUp and onEvent. Each OK only
        // cancels its dialog.
        signUpFailedDialog = WizardUtils.showShortDialog(wizardActivity, getString(R.string.alert_button_ok), getString(R.string.sign_up_failed_title), getString(R.string.sign_up_failed_content), new CustomDialog.ViewEventListener() {

            @Override
            public void onItemClick2(AdapterView<?> parent, View v, int position, long id) {

            }

            @Override
            public void onViewClick(View v) {
                signUpFailedDialog.cancel();
            }

            @Override
            public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {

            }
        });
        connectionFailedDialog = WizardUtils.showShortDialog(wizardActivity, getString(R.string.alert_button_ok), getString(R.string.sign_up_failed_title), getString(R.string.connection_failed_retry), new CustomDialog.ViewEventListener() {

            @Override
            public void onItemClick2(AdapterView<?> parent, View v, int position, long id) {

            }

            @Override
            public void onViewClick(View v) {
                connectionFailedDialog.cancel();
            }

            @Override
            public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {

            }
        });
        accountExistsDialog = WizardUtils.showShortDialog(wizardActivity, getString(R.string.alert_button_ok), getString(R.string.sign_up_failed_title), getString(R.string.ALERT_MSG_ACCOUNT_ALREADY_EXISTED), new CustomDialog.ViewEventListener() {

            @Override
            public void onItemClick2(AdapterView<?> parent, View v, int position, long id) {

            }

            @Override
            public void onViewClick(View v) {
                accountExistsDialog.cancel();
            }

            @Override
            public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {

            }
        });


        // Starts with both boxes unchecked and sets the button state, so the page opens with
        // sign-up disabled until the form is complete.
        tosAgreed = false;
        tosCheckImage.setImageResource(R.drawable.btn_aos_signup_disagree);

        recvNewsChecked = false;
        newsCheckImage.setImageResource(R.drawable.btn_aos_signup_disagree);

        if (isFormValid()) {
            keepScreenOn(true);
        } else {
            keepScreenOn(false);
        }
    }

    /**
     * Opens the terms page as a WebPageFragment selected by the "WebKey" argument. Any exception
     * is only printed.
     */
    private void showTermsOfUse() {

        try {

            Bundle bundle = new Bundle();
            bundle.putString("WebKey", "WebTermsOfUse");
            Fragment fragment = new WebPageFragment();
            fragment.setArguments(bundle);
            pushFragment(fragment, "WebPage");


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same as showTermsOfUse, but with the privacy-policy key.
     */
    private void showPrivacyPolicy() {

        try {

            Bundle bundle = new Bundle();
            bundle.putString("WebKey", "WebPrivacyPolicy");
            Fragment fragment = new WebPageFragment();
            fragment.setArguments(bundle);
            pushFragment(fragment, "WebPage");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks both inputs up by id on each call. The email must be non-empty and contain '@', the
     * password must be 6 to 30 characters, and the terms must be agreed. For example, "a@b" with
     * "12345" fails on length, and "a@b" with "123456" passes only if tosAgreed is true. The
     * nickname is not checked.
     */
    private boolean isFormValid() {
        EditText emailInput = (EditText) rootView.findViewById(R.id.input_email);
        EditText passwordInput = (EditText) rootView.findViewById(R.id.input_password);
        String email = emailInput.getText().toString();
        String precheckedPassword = passwordInput.getText().toString();
        if ((email.equals("")) || !email.contains("@") || precheckedPassword.equals("") || precheckedPassword.length() < 6 || precheckedPassword.length() > 30) {
            return false;
        } else {
            return tosAgreed;
        }
    }

    /**
     * Enables or disables the sign-up button and swaps its background to match. It does nothing
     * while signUpButton is still unbound.
     */
    private void keepScreenOn(boolean enable) {
        if (signUpButton != null) {
            signUpButton.setEnabled(enable);
            if (!enable)
                signUpButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_rect_button_signup_disable));
            else
                signUpButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_rect_button_signup));
        }
    }

    /**
     * Forces the soft keyboard to toggle. confirmEmail uses it after moving focus back to the
     * email field.
     */
    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Shows the typed email with a verification notice and builds a new dialog on each call. A
     * button tagged CODE_1700 returns focus to the email field and opens the keyboard, and one
     * tagged CODE_1701 proceeds to doSignUp.
     */
    public void confirmEmail() {
        String msg = emailInput.getText().toString() + "\n\n" + getString(R.string.alert_msg_verification_required);
        verificationDialog = WizardUtils.showDialog(wizardActivity, getString(R.string.alert_button_ok), getString(R.string.alert_btn_retype), getString(R.string.alert_title_verification_required), msg, new CustomDialog.ViewEventListener() {
            @Override
            public void onItemClick2(AdapterView<?> parent, View v, int position, long id) {

            }

            @Override
            public void onViewClick(View v) {
                if ((Integer) v.getTag() == CustomDialog.CODE_1700) {
                    // let the user retype the email address
                    verificationDialog.dismiss();
                    emailInput.requestFocus();
                    showKeyboard();
                } else if ((Integer) v.getTag() == CustomDialog.CODE_1701) {
                    verificationDialog.dismiss();
                    doSignUp();
                }
            }

            @Override
            public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {

            }

        });
        verificationDialog.show();
    }

    /**
     * Picks one of three paths: a new registration, reuse of a created account, or a retry of the
     * token request.
     */
    private void doSignUp() {
        progressDialog.onOpen();
        // The listener is removed in onDestroyView, so it is added again on every attempt. The progress
        // panel opened above stays open across the chained requests and is closed only on a final
        // outcome.
        requestHandler.addEventListener(this);
        // email is compared against savedEmail below; password is read here but not used in this
        // method.
        String email = emailInput.getText().toString();
        String password = passwordInput.getText().toString();

        // an account already registered with the same email is reused instead of registering again
        if (!registrationSent || (savedEmail.compareToIgnoreCase(email) != 0)) {
            serverConfig = DcpController.getInstance(getActivity()).getDevice();
            // Without an access token no request is sent. The panel closes and the
            // connection-failed dialog is shown instead.
            if (TextUtils.isEmpty(serverConfig.getAccessToken())) {
                progressDialog.onClose();
                connectionFailedDialog.show();
            } else {
                String token = serverConfig.getAccessToken();
                requestHandler.getOpenApiUrl(token, 1400);
            }
        } else {
            // accountCreated means the token step already succeeded, so the flow goes straight to
            // the resend-email page. Otherwise only the token request is retried, using the saved
            // credentials and serverHost.
            if (accountCreated)
                WizardFlow.getInstance(getActivity()).showResendEmail(true, true);
            else
                requestHandler.getUserTokenByUserPass(serverHost, savedEmail, savedPassword, 1019);
        }
    }

    @Override
    public void onDestroyView() {
        // Stops results from arriving once the view is gone. doSignUp registers the listener again
        // on the next attempt.
        if (requestHandler != null) {
            requestHandler.removeEventListener(this);
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        if (getActivity() != null) {
            // Resets the shared DCP client whenever the page pauses.
            DcpController.getInstance(getActivity()).resetClient();
        }
        super.onPause();
    }

    @Override
    protected CallbackFragment.BarConfig createBarConfig() {
        // Sets the title on the shared bar config and returns that same object.
        getTitleBarConfig().title = getResources().getString(R.string.sign_up);
        return getTitleBarConfig();
    }

    // request ids: 1400 = open API url, 1000 = account creation, 1019 = user token
    @Override
    public void onEvent(int id, final Object obj) {
        ApiResult result = (ApiResult) obj;
        // A result code of 533 is checked first for every request id and sends the host to the
        // maintenance page, overriding the per-request handling.
        if ((result != null) && (result.getCode() == 533)) {
            //show maintenance page
            progressDialog.onClose();
            DialogHost wizardActivity = (DialogHost) getActivity();
            wizardActivity.handleEvent("id_maintenance", null);
        } else if (id != 1000) {
            if (id == 1019) {
                // The token reply always ends the chain, so the panel closes before the result is
                // examined.
                progressDialog.onClose();
                ApiResult result2 = (ApiResult) obj;
                deviceLink.logConnect(result2.getRequestUrl());
                deviceLink.logRecord(result2.getBody(), true);

                // On success the typed email is saved as the account, and the DeviceInfo is stored
                // under "id_user_data". accountCreated is then set so a later attempt skips
                // straight to the resend-email page.
                if (result2.getCode() == 200) {
                    DeviceInfo info = (DeviceInfo) result2.getData();
                    DataManager manager = ((DialogHost) getActivity()).getDataManager();
                    DataManager.saveAccount(getActivity(), emailInput.getText().toString());
                    ((DialogHost) getActivity()).getDataManager().putData("id_user_data", info);
                    accountCreated = true;
                    WizardFlow.getInstance(getActivity()).showResendEmail(true, true);

                } else {
                    //Error
                    signUpFailedDialog.show();
                }
            } else if (id == 1400) {
                deviceLink.logConnect(result.getRequestUrl());
                deviceLink.logRecord(result.getBody(), true);
                // On a successful URL reply with a non-empty host, account creation starts and the
                // panel stays open. An empty host or a failed reply closes the panel and shows the
                // sign-up failure dialog.
                if (result.getCode() == 200) {
                    String host = (String) result.getData();
                    if (TextUtils.isEmpty(host)) {
                        progressDialog.onClose();
                        signUpFailedDialog.show();
                    } else {
                        // Drops everything up to and including "://". For a value whose "://"
                        // starts at index 5, the substring begins at index 8. A value without
                        // "://" is kept whole.
                        int index = host.indexOf("://");
                        if (index >= 0) {
                            index += 3;
                            host = host.substring(index);
                        }
                        serverHost = host;
                        String email = emailInput.getText().toString();
                        String password = passwordInput.getText().toString();
                        String profileName = nickNameInput.getText().toString();
                        String localeCode = getLocaleCode();
                        // The two empty strings are passed as fixed arguments to createAccount,
                        // next to the locale code and the opt-in string.
                        String recvNews = recvNewsChecked ? "true" : "false";
                        requestHandler.createAccount(email, password, profileName, "", "", host, localeCode, recvNews, 1000);
                    }
                } else {
                    progressDialog.onClose();
                    signUpFailedDialog.show();
                }
            }
        } else {
            deviceLink.logConnect(result.getRequestUrl());
            deviceLink.logRecord(result.getBody(), true);
            // Success records the registration and saves the credentials. It clears accountCreated
            // until the token arrives, then chains the token request with the panel still open.
            if (result.getCode() == 200) {
                accountCreated = false;
                registrationSent = true;
                savedEmail = emailInput.getText().toString();
                savedPassword = passwordInput.getText().toString();
                requestHandler.getUserTokenByUserPass(serverHost, savedEmail, savedPassword, 1019);
            } else if (result.getCode() == 415) {

                progressDialog.onClose();

                accountExistsDialog.show();
            } else {
                progressDialog.onClose();
                signUpFailedDialog.show();
            }
        }
    }

    /**
     * Builds the locale code sent with account creation. Chinese always gets the country appended,
     * and Portuguese gets it only for BR. For example, zh with TW gives "zh_TW", pt with BR gives
     * "pt_BR", pt with PT gives "pt", and an empty language falls back to "en".
     */
    private String getLocaleCode() {
        String languageCode = "en";
        String countryCode = "";

        try {
            languageCode = Locale.getDefault().getLanguage();
            countryCode = Locale.getDefault().getCountry();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if ((languageCode == null) || languageCode.isEmpty())
            languageCode = "en";
        else if (languageCode.equals("zh")) {
            languageCode = languageCode + "_" + countryCode;
        } else if (languageCode.equals("pt")) {
            if (countryCode.equals("BR"))
                languageCode = languageCode + "_" + countryCode;
        }
        return languageCode;
    }


    /**
     * Sign-up proceeds only if the terms are agreed, hiding the keyboard before the confirmation
     * dialog. Sign-in pushes its own page. Skip logs progress 20 and then shows the skip dialog.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSignUp) {
            if (tosAgreed) {
                CommonUtils.hideKeyboard(getActivity());
                confirmEmail();
            }
        } else if (v.getId() == R.id.btnSignIn) {
            pushFragment(new SignInAccountFragment(), "Wizard_GDPR_SignInAccount");
        } else if (v.getId() == R.id.txtSkipToLocal) {
            deviceLink.logProgress(20);
            if (skipDialog != null) {
                skipDialog.show();
            }
        }
    }
}
