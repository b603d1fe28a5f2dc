/*
 * Runs the sign-in screen: it builds the account and password form and its dialogs, makes sure the
 * device configuration is loaded, gets a push token, may ask once about push notifications, then
 * fills in stored credentials and signs in automatically. Server replies arrive through onEvent,
 * sorted by the request code each call was sent with: 1019 sign-in, 1007 device list, 1204 user
 * service, 1016 push close and 1060 redirect site. pendingTask links a sign-in or device-list
 * reply to the call that made it, so older replies are dropped. userData, openApiCtrl and the
 * "mydlink_fcm" and "dlink_lite20" preference files are the state the steps share. onResume adds
 * this fragment as the helper's listener, and onPause removes it and cancels the pending call.
 */
package com.drarano.mydlink.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.Toast;

import com.drarano.framework.openapi.DeviceInfo;
import com.drarano.framework.openapi.EventListener;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.openapi.OpenApiUtils.ApiResult;
import com.drarano.framework.cloud.openapi.model.PushTokenRequest;
import com.drarano.framework.cloud.openapi.model.ServiceEntry;
import com.drarano.framework.cloud.openapi.model.ServiceGroup;
import com.drarano.framework.cloud.openapi.model.UserServiceInfo;
import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.CallbackFragment;
import com.drarano.framework.ui.DataManager;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.DialogCallback;
import com.drarano.framework.ui.dialog.LoadingDialogs;
import com.drarano.framework.util.analytics.AnalyticsTracker;
import com.drarano.framework.util.app.AppSession;
import com.drarano.framework.base.util.AssetUtils;
import com.drarano.framework.log.Logger;
import com.drarano.framework.wifi.WifiUtils;
import com.drarano.mydlink.common.AppUtils;
import com.drarano.mydlink.fcm.FcmManager;
import com.drarano.mydlink.fcm.FcmListener;
import com.drarano.mydlink.fragment.account.WebPageFragment;
import com.drarano.mydlink.lite20.FeatureFlags;
import com.drarano.mydlink.lite20.LiteUtils;
import com.drarano.mydlink.lite20.MainActivity;
import com.drarano.mydlink.lite20.config.LiteConfig;
import com.drarano.mydlink.lite20.Defines.LibType;
import com.drarano.mydlink.litewizard.QrcodeReminderFragment;
import com.drarano.mydlink.litewizard.SelectDeviceModelFragment;
import com.drarano.mydlink.litewizard.SetupLogger;
import com.drarano.mydlink.litewizard.TermsOfUseFragment;
import com.drarano.mydlinkbaby.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Login screen fragment. As EventListener it gets every OpenApiHelper reply, and as
 * TimeoutListener it is told when the loading dialog has been open too long.
 */
public class LoginFragment extends BaseFragment implements EventListener, LoadingDialogs.TimeoutListener {
    private final String logTag = "FgmtLoginPort";
    private final String cfgFileName = "cfg_devices.json";
    protected EditText accountEdit;
    protected EditText passwordEdit;
    protected Button signInButton;
    protected TextView forgotPasswordText;
    protected TextView newUserText;
    protected TextView tapHereText;
    /**
     * Loading dialog made in initViews with a two-minute timeout; showLoading and hideLoading open
     * and close it, and its timeout calls onTimeout.
     */
    protected DialogCallback loadingDialog;
    protected CustomDialog signInErrorDialog;
    protected CustomDialog aclSignInFailDialog;
    protected CustomDialog emailNotVerifiedDialog;
    protected CustomDialog emailVerifyExpiredDialog;
    protected CustomDialog networkErrorDialog;
    protected CustomDialog pushNotificationDialog;
    protected CustomDialog wifiDisconnectDialog;
    protected CustomDialog timeOutDialog;
    protected CustomDialog maintenanceDialog;
    /**
     * Shared API helper taken from the data store by registerOpenApiListener; it stays null until
     * that runs, and calls made on it before then would fail.
     */
    protected OpenApiHelper openApiCtrl;
    /**
     * Account record loaded from storage or taken from a successful sign-in reply; checkAccount
     * reads the email and password back out of it.
     */
    protected DeviceInfo userData = null;
    /**
     * Task returned by the last sign-in or device-list call; onEvent handles those replies only
     * when their task equals this one, and sets it back to null once handled.
     */
    protected AsyncTask<?, ?, ?> pendingTask;
    SetupLogger setupLoggingMech;
    private Context context;
    /**
     * Counts device-list 414 retries; one extra sign-in is allowed before the error dialog
     * appears.
     */
    private int retryCount = 0;
    /**
     * "mydlink_fcm" preferences, used here to switch the "notification_show" flag off while this
     * screen builds and on when it resumes or hands over to the main page.
     */
    private SharedPreferences fcmPrefs;
    /**
     * Makes sure the automatic delayed sign-in in checkAccount runs at most once; a successful
     * device-list reply also clears it.
     */
    boolean autoCheckPending = true;
    protected View rootView;

    /**
     * Web page addresses read from the setup config in onCreateView; they stay empty when the
     * config has no such entry.
     */
    String termsOfUseUrl = "";
    String publishedUrl = "";
    String androidUrl = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the layout from getLayoutId; rootView has to be set before
        // initViews looks up views in it.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        context = getActivity();
        // Reading the config addresses is wrapped so that a missing or badly typed entry only
        // prints a trace and the screen is still built, with those addresses left empty.
        try {
            // The host activity has to implement DialogHost; its DataManager takes the addresses
            // so other screens can read them by key.
            DataManager dataManager = ((DialogHost) getActivity()).getDataManager();
            Object objTermsOfUseUrl = LiteConfig.getSetup().webPages.get("term_of_use");
            if (objTermsOfUseUrl != null)
                termsOfUseUrl = (String) objTermsOfUseUrl;
            dataManager.putData("term_of_use", termsOfUseUrl);

            Object objPublishedUrl = LiteConfig.getSetup().uap.get("published");
            if (objPublishedUrl != null)
                publishedUrl = (String) objPublishedUrl;
            dataManager.putData("published", publishedUrl);

            Object objAndroidUrl = LiteConfig.getSetup().uap.get("Android");
            if (objAndroidUrl != null)
                androidUrl = (String) objAndroidUrl;
            dataManager.putData("Android", androidUrl);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // initViews has to run first: it makes the views and loadingDialog, and initDialogs
        // attaches the sign-in click handler to signInButton.
        initViews();
        initDialogs();
        try {
            // The setup logger is fetched and then initialised with the same context, helper and
            // log folder; a failure leaves setupLoggingMech null, and startNewUserFlow checks for
            // that.
            setupLoggingMech = SetupLogger.getInstance(context, (OpenApiHelper) getData("id_openapi_ctrl"), LiteUtils.getLogDirectory(getActivity()));
            setupLoggingMech.init(context, (OpenApiHelper) getData("id_openapi_ctrl"), LiteUtils.getLogDirectory(getActivity()));
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(logTag, "onCreateView", "new SetupLoggingMech Exception!!");
        }
        // Turns notification_show off while the login screen is coming up; onResume and the paths
        // that leave this screen turn it back on.
        fcmPrefs = context.getSharedPreferences("mydlink_fcm", Context.MODE_PRIVATE);
        if (fcmPrefs != null)
            fcmPrefs.edit().putBoolean("notification_show", false).commit();

        LiteConfig instance = LiteConfig.getInstance();
        // When the device list is already in LiteConfig, the flow goes on at once. Otherwise
        // CfgLoadTask loads it in the background and its onPostExecute runs the same steps.
        if (instance.getDevices() != null) {
            userData = DeviceFragmentUtils.loadUserData(getActivity(), getDataManager());
            registerOpenApiListener();
            String token = FcmManager.getInstance().getToken();
            // A token in hand means push is available, so that is recorded and the push step runs
            // now. With no token, it registers and waits for PushTokenListener.
            if (token != null && !token.isEmpty()){
                context.getSharedPreferences("dlink_lite20", Context.MODE_PRIVATE).edit().putBoolean("isGooglePlayServiceSupported", true).commit();
                initPushNotification(token);
            } else {
                FcmManager.getInstance().register(context, new PushTokenListener());
            }
        } else {
            // The loading dialog covers the background config load; CfgLoadTask.onPostExecute
            // closes it.
            loadingDialog.onOpen();
            new CfgLoadTask().execute();
            Logger.debug(logTag, "onCreateView", "LiteCfg getDevicesList is null, CfgParser execute");
        }
        if (getResources().getBoolean(R.bool.hide_tabhost)) {
            // The host is asked to hide the tab bar when the hide_tabhost resource is true.
            listener.onFragmentData(LoginFragment.this, "key_hideTabHost");
        }

        // Asks for the redirect site (reply code 1060) only when no app version is stored.
        // openApiCtrl is set by registerOpenApiListener, which on the background-config path runs
        // only after the task finishes.
        if((userData == null || userData.getAppVersion() == null || userData.getAppVersion().equals("")) && openApiCtrl != null)
                openApiCtrl.getRedirectApiSite(1060);

        return rootView;
    }

    /**
     * Gets the result of push registration. A non-empty token is saved and goes to the push step.
     * A null or empty token marks push as not supported and goes straight to checkAccount, so the
     * push dialog is skipped.
     */
    private class PushTokenListener implements FcmListener {

        @Override
        public void onTokenReceived(String token) {
            if(token != null && !token.isEmpty()){
                FcmManager.getInstance().setToken(token);
                initPushNotification(token);
            }else{
                context.getSharedPreferences("dlink_lite20", Context.MODE_PRIVATE).edit().putBoolean("isGooglePlayServiceSupported", false).commit();
                checkAccount();
            }
        }

        @Override
        public void onRegistered(boolean enable) {}
    }


    /**
     * Loads the device config off the UI thread, then continues on the UI thread with the same
     * steps as the synchronous branch of onCreateView: load user data, register the listener, then
     * run the push step or wait for a token.
     */
    private class CfgLoadTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] modes) {
            String cfgData = readCfgData();
            LiteConfig.getInstance().loadConfig(cfgData);

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Any exception in the continuation is printed and then ignored.
            try {
                super.onPostExecute(result);
                loadingDialog.onClose();
                userData = DeviceFragmentUtils.loadUserData(getActivity(), getDataManager());
                registerOpenApiListener();
                String token = FcmManager.getInstance().getToken();
                if (token != null && !token.isEmpty())
                    initPushNotification(token);
                else
                    FcmManager.getInstance().register(context, new PushTokenListener());
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the device config text: the copy in the app's files folder if it exists, otherwise
     * the bundled asset of the same name. Lines are joined with no separator, which is enough for
     * JSON. If reading the file fails, it returns the empty string.
     */
    private String readCfgData() {
            String jsonData = "", contents = "", dirPath = "";
            dirPath = getActivity().getFilesDir().getPath();
            File file = new File(dirPath, cfgFileName);

            if (file != null && file.exists()) {
                try {
                    StringBuilder strBuf = new StringBuilder();
                    BufferedReader buffreader = new BufferedReader(
                            new FileReader(file));
                    String line = "";
                    while ((line = buffreader.readLine()) != null) {
                        strBuf.append(line);
                    }
                    jsonData = strBuf.toString();
                    contents = jsonData;
                    buffreader.close();

                } catch (Exception e) {
                    Logger.error(logTag, "getCfgData", "BufferedReader exception");
                    e.printStackTrace();
                }
            } else {
                jsonData = AssetUtils.readAssetFile(cfgFileName, getActivity());
                contents = jsonData;
            }
        return contents;
    }
    /**
     * Puts the stored account into the form and may start an automatic sign-in. The email is the
     * stored ipAddress when that holds an "@", otherwise the account saved through DataManager.
     * Auto sign-in needs a non-empty device name and email, and runs once; it is skipped for one
     * pass when the current action is "id_maintenance". After 2000 ms it signs in again when
     * getRooted() is false, and otherwise asks for the device list with the stored session.
     */
    void checkAccount() {
        String deviceID = "";
        String email = "";
        String pwd = "";
        try {
            if (userData != null) {
                deviceID = userData.getDeviceName();

                if (!userData.getIpAddress().contains("@")) {
                    getDataManager();
                    email = DataManager.loadAccount(context);
                }
                else {
                    email = userData.getIpAddress();
                }

                pwd = userData.getSecret();
                accountEdit.setText(email);
                passwordEdit.setText(pwd);
                // Saves the record again and sets the privacy page address before any request, so
                // the later screens see the same account data.
                DeviceFragmentUtils.saveUserData(getActivity(), getDataManager(), userData);
                applyPrivacyPolicy(userData);
                if (deviceID != null && !deviceID.isEmpty()) {
                    openApiCtrl.setAccountInfo(userData);
                    // The maintenance action is cleared here, so only the first checkAccount after
                    // maintenance skips the auto sign-in.
                    if (MainActivity.getCurrentAction().equals("id_maintenance")) {
                        MainActivity.setCurrentAction("");
                    } else {
                        if (autoCheckPending && !email.isEmpty()) {
                            autoCheckPending = false;

                            showLoading();

                            // The delayed task reads userData when it runs, not when it is posted,
                            // so a sign-in reply that lands in between changes which call it
                            // makes.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (userData != null && !userData.getRooted())
                                        signIn();
                                    else
                                        requestDeviceList();
                                }
                            }, 2000);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            Logger.error(logTag, "checkAccount", "checkAccount exception");
            e.printStackTrace();
        }
    }

    /**
     * Opens the push dialog only if it exists and is not already showing, so a second call cannot
     * stack it.
     */
    void showPushDialog() {
        if (pushNotificationDialog != null
                && !pushNotificationDialog.isShowing()) {
            pushNotificationDialog.show();
        }
    }

    /**
     * Decides whether to show the push dialog. The first time (is_first_show_dialog missing or
     * true) the flag is cleared and the dialog is shown; its buttons then call checkAccount. After
     * that, checkAccount runs directly, but only when some network is connected; with no network
     * nothing happens here.
     */
    private void initPushNotification(String token) {
        SharedPreferences sp = context.getSharedPreferences("mydlink_fcm", Context.MODE_PRIVATE);
        try {
            SharedPreferences.Editor spEditor = sp.edit();

            if (sp.getBoolean("is_first_show_dialog", true)) {
                spEditor.putBoolean("is_first_show_dialog", false).commit();
                if (token != null && !token.isEmpty()) {
                    showPushDialog();
                }
            } else {
                if (WifiUtils.isWifiConnected(getActivity()) || WifiUtils.hasConnectedNetwork(getActivity())) {
                    checkAccount();
                }
            }
        }catch(Exception e){
            Logger.error(logTag, "initPushNotification", "initPushNotification exception");
            e.printStackTrace();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.login_port;
    }

    @Override
    protected BaseFragment.BottomBarConfig getBottomBarConfig() {
        return null;
    }

    @Override
    protected void onRightClick() {

    }

    @Override
    protected void onLeftClick() {

    }

    @Override
    protected CallbackFragment.BarConfig createBarConfig() {
        return null;
    }

    @Override
    protected void onLeftBarClick() {
    }

    @Override
    protected void onRightBarClick() {
    }

    /**
     * Starts the new-device wizard. It stores a fresh wizard config, resets the session and
     * requires Wi-Fi, not just any network. Login mode 1 set here makes enterHomePage skip its
     * getEmulator() check later. The package name decides whether the wizard opens at device model
     * selection with manual-mode arguments or at the QR code reminder.
     */
    protected void startNewUserFlow() {
        setData("WizardLIBDataDef", DeviceFragmentUtils.createWizardConfig(getActivity(), null, (OpenApiHelper) getData("id_openapi_ctrl"), false));
        AppSession.resetSession(getActivity());
        if (WifiUtils.isWifiConnected(getActivity())) {
            if (setupLoggingMech != null) {
                setupLoggingMech.logAppStart();
                setupLoggingMech.logProgress(3);
                setupLoggingMech.logProgress(4);
            }
            FeatureFlags.setFlagEnabled(false);
            FeatureFlags.setLoginMode(1);
            if (fcmPrefs != null)
                fcmPrefs.edit().putBoolean("notification_show", true).commit();
            AnalyticsTracker.getInstance(getActivity()).sendEvent("Launch", "Enter_New_User_Link", "Enter_New_User_Link", 1L);
            Fragment fragment;
            if (getActivity().getPackageName().equalsIgnoreCase("com.drarano.mydlinkbaby")) {
                fragment = new SelectDeviceModelFragment();
                fragment.setArguments(DeviceFragmentUtils.createManualModeBundle(getDataManager()));
                pushFragment(fragment, "Wizard_SelectDeviceModel");
            } else {
                fragment = new QrcodeReminderFragment();
                pushFragment(fragment, "Wizard_QrcodeReminding");
            }
        } else {
            wifiDisconnectDialog.show();
        }
    }

    /**
     * Opens the forgot-password web page, which needs a network connection. The loading dialog is
     * opened and closed around the synchronous fragment push, so it only covers that call. With no
     * connection, a short toast is shown instead.
     */
    protected void onForgotPasswordClick() {
        if (WifiUtils.isNetworkConnected(getActivity())) {
            showLoading();
            try {
                Bundle bundle = new Bundle();
                bundle.putString("WebKey", "WebForgotPW");
                Fragment fragment = new WebPageFragment();
                fragment.setArguments(bundle);
                pushFragment(fragment, "WebPage");
            }
            catch (Exception e) {
                Logger.error(logTag, "onForgotPasswordClick", "onForgotPasswordClick exception");
            }
            hideLoading();
        }
        else {
            Toast.makeText(getActivity(), getResources().getString(R.string.network_setting_errmsg), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Finds the form views, makes the two text links clickable, creates the loading dialog and
     * hides links that resource flags turn off.
     */
    protected void initViews() {
        accountEdit= (EditText)rootView.findViewById(R.id.edtAccount);
        passwordEdit = (EditText)rootView.findViewById(R.id.edtPassword);
        // Tapping the end drawable toggles password visibility.
        passwordEdit.setOnTouchListener(new View.OnTouchListener() {
            boolean show = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getCompoundDrawables returns start/left, top, end/right and bottom in that
                // order, so index 2 is the end icon.
                final int DRAWABLE_RIGHT = 2;

                Drawable passwordDrawableEnd = passwordEdit.getCompoundDrawables()[DRAWABLE_RIGHT];

                if(passwordDrawableEnd != null && event.getAction() == MotionEvent.ACTION_UP) {
                    // Counts only touches on the end icon. With a width of 600, right padding of
                    // 24 and an icon 48 wide, a touch lifted at x greater than 528 toggles
                    // visibility.
                    if(event.getX() > passwordEdit.getWidth() - passwordEdit.getPaddingRight() - passwordDrawableEnd.getIntrinsicWidth()) {
                        // show follows the current state: the icon swaps between visible and
                        // invisible, and a null transformation shows the password as plain text.
                        if (show) {
                            passwordEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_aos_signup_invisible, 0);
                            passwordEdit.setTransformationMethod(new PasswordTransformationMethod());
                            show = false;
                        }
                        else {
                            passwordEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_aos_signup_visible, 0);
                            passwordEdit.setTransformationMethod(null);
                            show = true;
                        }
                    }
                }
                // Returns false so the EditText still handles the touch itself, such as focus and
                // cursor placement.
                return false;
            }
        });
        signInButton= (Button)rootView.findViewById(R.id.btnSign);

        forgotPasswordText = (TextView) rootView.findViewById(R.id.tv_forgot_pw);
        String text = getActivity().getString(R.string.forgot_password);
        SpannableString ss = new SpannableString(text);
        ClickableSpan cs1 = new ClickableSpan() {

            @Override
            public void onClick(View textView) {
                onForgotPasswordClick();
            }

        };

        // The span covers the whole string. LinkMovementMethod is needed, or a ClickableSpan in a
        // TextView gets no clicks.
        ss.setSpan(cs1, 0, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        forgotPasswordText.setText(ss);
        forgotPasswordText.setMovementMethod(LinkMovementMethod.getInstance());

        newUserText = (TextView) rootView.findViewById(R.id.tv_newuser);
        // The new-user text is always hidden; new users start through tapHereText.
        newUserText.setVisibility(View.GONE);

        tapHereText = (TextView) rootView.findViewById(R.id.tv_taphere);
        text = getActivity().getString(R.string.ShortcutSigninAddNew);
        ss = new SpannableString(text);
        ClickableSpan cs2 = new ClickableSpan() {

            @Override
            public void onClick(View textView) {
                startNewUserFlow();
            }

        };

        ss.setSpan(cs2, 0, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        tapHereText.setText(ss);
        tapHereText.setMovementMethod(LinkMovementMethod.getInstance());

        // The timeout is 2 × 60000 = 120000 ms, two minutes; passing this fragment as
        // TimeoutListener sends the expiry to onTimeout.
        loadingDialog = ((DialogHost)getActivity()).createLoadingDialog(getString(R.string.login_loading), 2 * 60000, this);
        // INVISIBLE keeps the hidden links' space in the layout, so the rest of the form does not
        // move.
        if (getResources().getBoolean(R.bool.hide_forgot_password)) {
            forgotPasswordText.setVisibility(View.INVISIBLE);
        }
        if (getResources().getBoolean(R.bool.hide_new_user_tap_here)) {
            tapHereText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     *
     * @param regex pattern to match against
     * @param text text to check
     * @return true for valid, false for invalid or when either argument is null
     */
    private boolean matchesPattern(String regex, String text){
        if(regex!=null && text!=null) {
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(text);
            if (matcher.matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the form and returns true only when every check passes; only the first failing check
     * sets an error on its field. Leading and trailing spaces are removed from the email and
     * written back into the field. The email is lowercased only for the pattern test. A password
     * that fails its pattern gets required_hint when it is 6 to 30 characters long and
     * password_limication otherwise, so a 4-character failure shows the length message.
     */
    private boolean validateInput() {
        String emailAddress,passwrod;
        boolean isRet=false;
        emailAddress=accountEdit.getText().toString();
        passwrod=passwordEdit.getText().toString();

        if(emailAddress.equals("")) {
            accountEdit.setError(getResources().getString(R.string.invalid_email));
        }else {
            String email_regex = "";
            String filterEmail = trimSpaces(emailAddress);
            accountEdit.setText(filterEmail);

            if (!matchesPattern(email_regex,filterEmail.toLowerCase())) {
                accountEdit.setError(getResources().getString(R.string.invalid_email));
            } else if (passwrod.equals("")) {
                passwordEdit.setError(getResources().getString(R.string.required_hint));
            } else if (!matchesPattern("", passwrod)) {
                if (passwrod.length() >= 6 && (passwrod.length() <= 30)) {
                    passwordEdit.setError(getResources().getString(R.string.required_hint));
                }else {
                    passwordEdit.setError(getResources().getString(R.string.password_limication));
                }
            } else {
                isRet=true;
            }
        }
        return isRet;
    }

    /**
     * Connects the sign-in button, then builds every dialog once. Their handlers move the flow on
     * or just close the dialog.
     */
    protected void initDialogs() {
        signInButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A manual sign-in clears the current library and action and sets login mode -1,
                // so enterHomePage later runs its full getEmulator() check.
                if (validateInput()) {
                    showLoading();
                    MainActivity.setCurrentLib(LibType.Lib_None);
                    MainActivity.setCurrentAction("");
                    FeatureFlags.setLoginMode(-1);
                    signIn();
                }
            }

        });

        // The push prompt text is changed step by step, each replace working on the result of the
        // one before. If one step throws, the text changed so far is kept.
        String content = getString(R.string.allow_push_notification);
        try {
            Object objIsPlusApp = getData("id_IsPlusApp");
            if (objIsPlusApp != null && objIsPlusApp instanceof Boolean) {
                boolean isPlusApp = (Boolean) objIsPlusApp;
                if (isPlusApp) {
                    content = content.replace("mydlink Lite", "mydlink+");
                }
            }
        	SharedPreferences dlinklFile = getActivity().getSharedPreferences("dlink_lite20", Context.MODE_PRIVATE);
            String appName = dlinklFile.getString("", "");
            if (appName.equals(OpenApiHelper.AppType.LITE_MOBILCOM.name())) {
                content = content.replace("mydlink Lite", getString(R.string.mobilcom_appname));
            }

            if (getActivity().getPackageName().equalsIgnoreCase("com.drarano.mydlinkbaby")) {
                content = content.replace("mydlink Lite", getString(R.string.baby_appname));
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(logTag, "initViews", "replace string exception ");
        }

        // Either button of the push prompt leads to checkAccount, so sign-in goes on whatever the
        // user picks. Only the right button stores openState true, which later decides whether the
        // 1204 user-service call is made.
        pushNotificationDialog = ((DialogHost)getActivity()).createTwoButtonDialog(getString(R.string.privacy_policy_decline),
                getString(R.string.push_notification_agree), getString(R.string.push_notification_title),
                content, new CustomDialog.ViewEventListener() {
                    @Override
                    public void onViewClick(View view) {
                        if (view.getId() == R.id.buttonL) {
                            pushNotificationDialog.dismiss();
                        } else if (view.getId() == R.id.buttonR) {
                            getActivity().getSharedPreferences("mydlink_fcm", Context.MODE_PRIVATE).edit().putBoolean("openState", true).commit();
                            FeatureFlags.setOpenState(true);
                            pushNotificationDialog.dismiss();
                        }
                        checkAccount();
                    }

                    @Override
                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {

                    }

                    @Override
                    public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {

                    }
                }, false);

        // The simple one-button dialogs below only close themselves; the loading dialog and the
        // user's stored data are handled by the code that shows them.
        signInErrorDialog = ((DialogHost)getActivity()).createOneButtonDialog(getString(R.string.alert_button_ok),
                getString(R.string.signin_error_alert_title), getString(R.string.signin_error_login_fail),
                new CustomDialog.ViewEventListener() {
                    public void onViewClick(View v) {
                        if (v.getId() == R.id.buttonDone) {
                            signInErrorDialog.cancel();
                        }
                    }

                    public void onItemClick2(AdapterView<?> parent, View itemView, int position, long id) {

                    }

                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {

                    }

                }, false);

        aclSignInFailDialog = ((DialogHost)getActivity()).createOneButtonDialog(getString(R.string.alert_button_ok),
                getString(R.string.signin_error_alert_title), getString(R.string.acl_signin_fail_msg),
                new CustomDialog.ViewEventListener() {
                    public void onViewClick(View v) {
                        if (v.getId() == R.id.buttonDone) {
                            aclSignInFailDialog.cancel();
                        }
                    }

                    public void onItemClick2(AdapterView<?> parent, View itemView, int position, long id) {

                    }

                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {

                    }

                }, false);

        networkErrorDialog = ((DialogHost)getActivity()).createOneButtonDialog(getString(R.string.alert_button_ok),
                getString(R.string.signin_network_error_alert_title), getString(R.string.network_setting_errmsg),
                new CustomDialog.ViewEventListener() {
                    public void onViewClick(View v) {
                        if (v.getId() == R.id.buttonDone) {
                            networkErrorDialog.cancel();
                        }
                    }

                    public void onItemClick2(AdapterView<?> parent, View itemView, int position, long id) {

                    }

                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {

                    }

                }, false);

        // Both buttons close the dialog and hide the loading dialog; the right one also asks for
        // the email to be sent again (code 1001). The user stays on the login screen.
        emailVerifyExpiredDialog = ((DialogHost)getActivity()).createTwoButtonDialog(getString(R.string.alert_button_ok), getString(R.string.resend_email),
                getString(R.string.sign_in_email_verify_expired_title), getString(R.string.sign_in_email_verify_expired_content),
                new CustomDialog.ViewEventListener() {
                    public void onViewClick(View v) {
                        emailVerifyExpiredDialog.cancel();
                        if (v.getId() == R.id.buttonL) {
                        } else if (v.getId() == R.id.buttonR) {
                            requestAccountToken();
                        }
                        hideLoading();
                    }

                    public void onItemClick2(AdapterView<?> parent, View itemView, int position, long id) {

                    }

                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {

                    }

                }, false);

        // Same as the expired-verification dialog, but after closing it goes on to openMainPage,
        // so an unverified user still reaches the main screens.
        emailNotVerifiedDialog = ((DialogHost)getActivity()).createTwoButtonDialog(getString(R.string.alert_button_ok), getString(R.string.resend_email),
                getString(R.string.sign_in_email_not_verified_title), getString(R.string.sign_in_email_not_verified_content),
                new CustomDialog.ViewEventListener() {
                    public void onViewClick(View v) {
                        emailNotVerifiedDialog.cancel();
                        if (v.getId() == R.id.buttonL) {
                        } else if (v.getId() == R.id.buttonR) {
                            requestAccountToken();
                        }
                        hideLoading();
                        openMainPage();
                    }

                    public void onItemClick2(AdapterView<?> parent, View itemView, int position, long id) {

                    }

                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {

                    }

                }, false);

        wifiDisconnectDialog = ((DialogHost)getActivity()).createOneButtonDialog(getString(R.string.alert_button_ok),
                getString(R.string.wifi_disconnect_title), getString(R.string.wifi_disconnect_content),
                new CustomDialog.ViewEventListener() {
                    public void onViewClick(View v) {
                        if (v.getId() == R.id.buttonDone) {
                            wifiDisconnectDialog.cancel();
                        }
                    }

                    public void onItemClick2(AdapterView<?> parent, View itemView, int position, long id) {

                    }

                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {

                    }

                }, false);



        // The timeout dialog uses the same string for its title and its message.
        timeOutDialog = ((DialogHost)getActivity()).createOneButtonDialog(getString(R.string.alert_button_ok),
                getString(R.string.TimeOut), getString(R.string.TimeOut),
                new CustomDialog.ViewEventListener() {
                    public void onViewClick(View v) {
                        if (v.getId() == R.id.buttonDone) {
                            timeOutDialog.cancel();
                        }
                    }

                    public void onItemClick2(AdapterView<?> parent, View itemView, int position, long id) {

                    }

                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {

                    }

                }, false);

        // Shown when any reply carries code 533, whatever request it answers.
        maintenanceDialog = ((DialogHost)getActivity()).createOneButtonDialog(getString(R.string.alert_button_ok),
                getString(R.string.title_under_maintenance), getString(R.string.msg_under_maintenance),
                new CustomDialog.ViewEventListener() {
                    public void onViewClick(View v) {
                        if (v.getId() == R.id.buttonDone) {
                            maintenanceDialog.cancel();
                        }
                    }

                    public void onItemClick2(AdapterView<?> parent, View itemView, int position, long id) {

                    }

                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {

                    }

                }, false);
    }

    /**
     * The helper is taken only if the stored object really is an OpenApiHelper; otherwise
     * openApiCtrl keeps its old value and no listener is added.
     */
    private void registerOpenApiListener() {
        Object o = getData("id_openapi_ctrl");
        if (o instanceof OpenApiHelper) {
            openApiCtrl = (OpenApiHelper) o;
            openApiCtrl.addListener(this);
        }
    }

    /**
     * Sends the sign-in with the text now in the form, after resetting the session. The stored app
     * type may change the phone and email values. The returned task is kept in pendingTask so that
     * only this call's 1019 reply is handled.
     */
    private void signIn() {
        AppSession.resetSession(getActivity());

        String phoneNumber = "";
        String emailAddress = accountEdit.getText().toString();
        String passwrod=passwordEdit.getText().toString();

        SharedPreferences dlinklFile = context.getSharedPreferences("dlink_lite20", Context.MODE_PRIVATE);
        String appName = dlinklFile.getString("", "");
        if (appName.equals(OpenApiHelper.AppType.LITE_CMSD.name())) {
            phoneNumber = "";
        } else if (appName.equals(OpenApiHelper.AppType.LITE_CMXJ.name())) {
            phoneNumber = "";
            emailAddress = emailAddress + "";
        }

        pendingTask = openApiCtrl.getUserTokenByUserPass(phoneNumber, emailAddress, passwrod,
                1019);
    }

    /**
     * Removes leading and trailing ' ' characters only; tabs and other whitespace stay. "  ab "
     * gives start 2 and end 3, then 4, so the result is "ab". An all-space string such as "   "
     * never breaks either loop, so start 0 and end 2 become substring(0, 3) and the text comes
     * back unchanged. Empty text gives "" and null gives "".
     */
    private String trimSpaces(String mString) {
        String trimString="";
        int start=0,end=0;
        if (mString != null){
            trimString = mString;
            try {
                int i;
                end = mString.length()-1;
                for (i=0;i<mString.length();i++){

                    if(mString.charAt(i) != ' '){
                        start=i;
                        break;
                    }
                }

                for (i=mString.length()-1; i>=0; i--){
                    if (mString.charAt(i) != ' '){
                        end=i;
                        break;
                    }
                }
                end++;
                trimString=mString.substring(start,end);
            } catch (Exception e) {

                e.printStackTrace();
                Logger.error(logTag, "filterSpaceChar",e.getMessage());
            }
        }
        return trimString;
    }

    /**
     * Records whether the push token has changed since it was last saved: remove_old_token is true
     * only when both the saved and the current token are non-empty and differ. For saved "A" and
     * current "B" it is true; for saved "" it is false. It then asks for the device list with
     * reply code 1007.
     */
    private void requestDeviceList() {
        SharedPreferences sp = context.getSharedPreferences("mydlink_fcm", Context.MODE_PRIVATE);
        SharedPreferences.Editor spEditor = sp.edit();
        String token = sp.getString("fcm_token", "");
        String newToken = FcmManager.getInstance().getToken();
        if (!token.equals(newToken) && !newToken.isEmpty() && !token.isEmpty()){
            spEditor.putBoolean("remove_old_token", true).commit();
        } else {
            spEditor.putBoolean("remove_old_token", false).commit();
        }

        pendingTask = openApiCtrl.getDeviceList(1007);
    }

    @Override
    public void setListener2(CallbackFragment.FragmentDataListener listener) {
        this.listener = listener;
    }

    /**
     * Sends each API reply to its branch by request code. Any exception, including a null or
     * non-ApiResult param, is logged with the message "onOpenApiRcv Exception" and the reply is
     * dropped.
     */
    @Override
    public void onEvent(int code, Object param) {
        try {
            UserServiceInfo serviceInfo = null;
            String emailAddress = accountEdit.getText().toString();
            String passwrod = passwordEdit.getText().toString();

            final ApiResult result = (ApiResult) param;
            // Maintenance code 533 is checked before the request code, so it takes over from every
            // other branch.
            if (result != null && result.getCode().intValue() == 533 && maintenanceDialog != null) {
                hideLoading();
                maintenanceDialog.show();
            } else if (result.getResultCode().intValue() == 1019) {
                // sign-in result
                if (pendingTask != null && pendingTask.equals(result.getTask())) {
                    pendingTask = null;
                    // On success the typed email goes into the ipAddress and token fields and the
                    // password into secret. checkAccount reads these back on the next launch.
                    if (result.getCode().intValue() == 200) {
                        getDataManager();
                        DataManager.saveAccount(context, emailAddress);
                        userData = (DeviceInfo) result.getData();
                        userData.setIpAddress(emailAddress);
                        userData.setToken(emailAddress);
                        userData.setSecret(passwrod);
                        DeviceFragmentUtils.saveUserData(getActivity(), getDataManager(), userData);
                        applyPrivacyPolicy(userData);
                        // getEmulator() true shows the expired-verification dialog; getRooted()
                        // false shows the not-verified dialog. Only when neither applies does the
                        // flow go on to the device list.
                        if (userData.getEmulator()) {
                            emailVerifyExpiredDialog.show();
                        } else if (!userData.getRooted()) {
                            emailNotVerifiedDialog.show();
                        } else {
                            requestDeviceList();

                            // The device-list call is already sent before the terms page opens, so
                            // its reply can arrive while the terms page is showing.
                            if(userData.getScreenHeight() == 0) {
                                setData("WizardLIBDataDef", DeviceFragmentUtils.createWizardConfig(getActivity(), null, (OpenApiHelper) getData("id_openapi_ctrl"), false));
                                Bundle bundle = new Bundle();
                                bundle.putString("WebKey", termsOfUseUrl + "?lang=" + AppUtils.getLocaleTag());
                                TermsOfUseFragment fragment = new TermsOfUseFragment();
                                fragment.applyBarConfig(createTermsListener());
                                fragment.setArguments(bundle);
                                pushFragment(fragment, "Wizard_TermsOfUse");
                            }
                        }
                    } else if (result.getCode().intValue() == 101) {
                        Logger.debug(logTag, "", "cmd=id_getTokenByUserPwd, errcode=" + result.getCode());
                        clearUserData();
                        hideLoading();
                        aclSignInFailDialog.show();
                    } else {
                        Logger.debug(logTag, "", "cmd=id_getTokenByUserPwd, errcode=" + result.getCode());
                        clearUserData();
                        hideLoading();
                        signInErrorDialog.show();
                    }
                }
            } else if (result.getResultCode().intValue() == 1007) {
                // device list result
                if (pendingTask.equals(result.getTask())) {
                    pendingTask = null;
                    if (result.getCode().intValue() == 200) {
                        autoCheckPending = false;
                        boolean openState = getActivity().getSharedPreferences("mydlink_fcm", Context.MODE_PRIVATE).getBoolean("openState", false);
                        FeatureFlags.setOpenState(openState);
                        if (openState) {
                            openApiCtrl.getUserService(1204);
                        } else {
                            enterHomePage();
                        }
                    } else if (result.getCode().intValue() == 414) {
                        // sign in again once before reporting the failure
                        if (retryCount < 1) {
                            signIn();
                            retryCount++;
                        } else {
                            hideLoading();
                            clearUserData();
                            signInErrorDialog.show();
                            retryCount = 0;
                        }
                    } else {
                        Logger.debug(logTag, "", "cmd=id_getDeviceList, errcode=" + result.getCode());
                        hideLoading();
                        clearUserData();
                        signInErrorDialog.show();
                    }
                }
            } else if (result.getResultCode().intValue() == 1204) {
                // user service result; drop push registrations bound to a replaced token
                if (result.getCode().intValue() == 200) {
                    serviceInfo = (UserServiceInfo) result.getData();
                    setData("id_userServiceInfo", serviceInfo);
                }
                SharedPreferences sp = getActivity().getSharedPreferences("mydlink_fcm", Context.MODE_PRIVATE);
                boolean removed = sp.getBoolean("remove_old_token", false);
                String fcmToken = sp.getString("fcm_token", "");

                // When the token has changed, it collects every device whose registered push token
                // equals the old saved token. The saved token is then replaced with the current
                // one before the close call is made.
                if (removed && serviceInfo != null){
                    List<String> deviceIdList = new ArrayList<>();
                    for (ServiceGroup group : serviceInfo.getGroups()) {
                        for (ServiceEntry entry : group.getEntries()) {
                            if (entry.device.getToken().equals(fcmToken)) {
                                deviceIdList.add(entry.device.getId());
                            }
                        }
                    }
                    sp.edit().putString("fcm_token", FcmManager.getInstance().getToken()).commit();
                    if (deviceIdList.size() == 0){
                        enterHomePage();
                    } else {
                        // One close request (mode 0, platform "android") is built for each
                        // matching device, all sent together with reply code 1016.
                        List<PushTokenRequest> pushTokenList = new ArrayList<>();
                        for (String id : deviceIdList) {
                            PushTokenRequest pushToken = new PushTokenRequest();
                            pushToken.setMode(0);
                            pushToken.setDeviceId(id);
                            pushToken.setToken(fcmToken);
                            pushToken.setPlatform("android");
                            pushTokenList.add(pushToken);
                        }
                        openApiCtrl.closePushNotify(pushTokenList, 1016);
                    }
                } else {
                    sp.edit().putString("fcm_token", FcmManager.getInstance().getToken()).commit();
                    enterHomePage();
                }
            } else if (result.getResultCode().intValue() == 1016) {
                // Whatever the result of the push close, the flow goes on to the home page.
                enterHomePage();
            } else if (result.getResultCode().intValue() == 1060) {
                // redirect API site result
                try {
                    DataManager dataManager = ((DialogHost) getActivity()).getDataManager();
                    Object objAppDefaultUrl = LiteConfig.getSetup().webPages.get("");
                    Object objPrivacyUrl = LiteConfig.getSetup().webPages.get("privacy");
                    if(objAppDefaultUrl != null)
                        dataManager.putData("", (String) objAppDefaultUrl);
                    if(objPrivacyUrl != null)
                        dataManager.putData("GDPR_Policy_url", (String) objPrivacyUrl);

                    if (result.getCode().intValue() == 200) {
                        String apiSiteContent = ((String) result.getData()).toLowerCase();
                        if (apiSiteContent.contains("")) {
                            objAppDefaultUrl = LiteConfig.getSetup().webPages.get("");
                            objPrivacyUrl = LiteConfig.getSetup().webPages.get("privacy_cn");
                            dataManager.putData("", (String) objAppDefaultUrl);
                            dataManager.putData("GDPR_Policy_url", (String) objPrivacyUrl);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Logger.error(logTag, "", "onOpenApiRcv Exception");
        }
    }

    /**
     * Sets the privacy page address from the account's app version: a substring test picks the
     * "privacy_cn" or the "privacy" entry, stored under "GDPR_Policy_url". A null record or a null
     * version changes nothing.
     */
    private void applyPrivacyPolicy(DeviceInfo data) {
        if(data != null && data.getAppVersion() != null) {
            if(data.getAppVersion().toLowerCase().contains("")) {
                Object objAppDefaultUrl = LiteConfig.getSetup().webPages.get("");
                Object objPrivacyUrl = LiteConfig.getSetup().webPages.get("privacy_cn");
                setData("", (String) objAppDefaultUrl);
                setData("GDPR_Policy_url", (String) objPrivacyUrl);
            } else {
                Object objAppDefaultUrl = LiteConfig.getSetup().webPages.get("");
                Object objPrivacyUrl = LiteConfig.getSetup().webPages.get("privacy");
                setData("", (String) objAppDefaultUrl);
                setData("GDPR_Policy_url", (String) objPrivacyUrl);
            }
        }
    }

    /**
     * Leaves the login screen without the home page's checks. Large screens get the master-detail
     * fragment with no remote-mode argument; other screens ask the host for the remote tab.
     */
    void openMainPage() {
        if (LiteUtils.isLargeScreen(getActivity())) {
            if (fcmPrefs != null)
                fcmPrefs.edit().putBoolean("notification_show", true).commit();
            pushFragmentAnimated(new MasterDetailExFragment(), "FgmtMasterDetailEx",
                    R.anim.slide_down_in, R.anim.slide_down_out, R.anim.slide_up_in, R.anim.slide_up_out);
        } else {
            openRemoteFragment();
        }
    }

    /**
     * Reads the account from storage again, not from the userData field. Login mode 1 skips the
     * getEmulator() check. Only the success branch hides the loading dialog; in the two dialog
     * branches the dialog's buttons hide it.
     */
    private void enterHomePage() {
        DataManager dataManager = getDataManager();
        DeviceInfo data = DeviceFragmentUtils.loadUserData(getActivity(), dataManager);
        if (FeatureFlags.getLoginMode() != 1 &&
                data.getEmulator()) { // Check email verification status
            emailVerifyExpiredDialog.show();
        } else if (!data.getRooted()) { // Check email verification status
            emailNotVerifiedDialog.show();
        } else {

            // Reset the cached device list, device info and advanced devices data.
            setData("id_getDeviceList", null);
            // Clearing these cached entries makes the next screen load the device list and device
            // info again, not reuse data from an earlier session.
            setData("id_getDeviceInfo", null);
            setData("id_advance_devices", null);

            if (LiteUtils.isLargeScreen(getActivity())) {
                MasterDetailExFragment detailFragment = new MasterDetailExFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("id_IsRemoteMode", true);
                detailFragment.setArguments(bundle);
                if (fcmPrefs != null)
                    fcmPrefs.edit().putBoolean("notification_show", true).commit();
                pushFragmentAnimated(detailFragment, "FgmtMasterDetailEx",
                        R.anim.slide_down_in, R.anim.slide_down_out, R.anim.slide_up_in, R.anim.slide_up_out);
            } else {
                openRemoteFragment();
            }

            // The account it entered with is stored as "id_old_user_data" for later screens.
            setData("id_old_user_data", data);
            hideLoading();
        }
    }

    /**
     * isCancelable() works as the open-state test: the dialog is opened only when it returns false
     * and closed only when it returns true, so repeated calls do nothing. showLoading needs
     * initViews to have run first.
     */
    private void showLoading() {
        if (!loadingDialog.isCancelable()) {
            loadingDialog.onOpen();
        }
    }

    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isCancelable()) {
            loadingDialog.onClose();
        }
    }

    /**
     * Asks the host to switch to tab 1 with the "FragmentRemote" target; nothing happens without a
     * listener.
     */
    private void openRemoteFragment() {
        if (listener != null) {
            listener.onFragmentData(LoginFragment.this,
                    DevTabFragment.createTabTarget(1, "FragmentRemote"));
        }
    }

    /**
     * Asks for the email to be sent again with code 1001. onEvent has no 1001 branch, so the reply
     * only clears nothing and is dropped.
     */
    private void requestAccountToken() {
        if (userData != null)
            pendingTask = openApiCtrl.reSendEmail(userData.getAppVersion(), userData.getDeviceName(), 1001);
    }

    /**
     * Blanks the helper's account name, address, token and secret, and removes the stored
     * "id_user_data". Any exception is printed and ignored.
     */
    private void clearUserData() {
        try {
            OpenApiHelper openApiHelper = (OpenApiHelper) getData("id_openapi_ctrl");
            if(openApiHelper.getAccountInfo().getDeviceName()!=null)
                openApiHelper.getAccountInfo().setDeviceName("");
            if(openApiHelper.getAccountInfo() != null) {
                openApiHelper.getAccountInfo().setIpAddress("");
                openApiHelper.getAccountInfo().setToken("");
                openApiHelper.getAccountInfo().setSecret(null);
            }
            getDataManager().removeData(getActivity(), "id_user_data");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepting the terms sends an account update (code 1054) and closes the terms page. Declining
     * only clears the stored account; the terms page is not closed here.
     */
    private TermsOfUseFragment.TermsActionListener createTermsListener() {
        TermsOfUseFragment.TermsActionListener listener = new TermsOfUseFragment.TermsActionListener() {
            @Override
            public void onAccept() {
                openApiCtrl.updateAccountInfo(userData, null, false, true, 1054);
                popFragment();
            }

            @Override
            public void onDecline() {
                clearUserData();
            }
        };
        return listener;
    }

    /**
     * Stops listening and cancels the pending call, so a reply that arrives after the pause finds
     * no listener and no matching task.
     */
    @Override
    public void onPause() {
        hideLoading();
        if (openApiCtrl != null)
            openApiCtrl.removeListener(this);
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        super.onPause();
    }

    /**
     * Turns notification_show back on, warns when no network is connected, and adds the listener
     * again, matching the removal in onPause.
     */
    @Override
    public void onResume() {
        if (fcmPrefs != null)
            fcmPrefs.edit().putBoolean("notification_show", true).commit();
        if (!WifiUtils.isWifiConnected(getActivity()) && !WifiUtils.hasConnectedNetwork(getActivity())) {
            networkErrorDialog.show();
        }
        if (openApiCtrl != null)
            openApiCtrl.addListener(this);
        super.onResume();
    }

    @Override
    protected void onOkClick() {
    }

    protected void onCancelClick() {
    }

    protected void onNeutralClick() {
    }

    public void finishActivity() {
        getActivity().finish();
    }

    @Override
    protected boolean showHeader() {
        return false;
    }

    /**
     * Called when the loading dialog's two-minute limit runs out; the timeout dialog opens once
     * and is not stacked.
     */
    @Override
    public void onTimeout() {
        try {
            if (timeOutDialog != null && !timeOutDialog.isShowing())
                timeOutDialog.show();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
