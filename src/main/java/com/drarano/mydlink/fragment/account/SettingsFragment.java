/*
 * Shows the account settings screen: the signed-in account, a mute checkbox stored in preferences,
 * and a sign-out row. Tapping the account row starts sign-out. It shows a loading dialog with a
 * two-minute timeout, blanks the saved account, deletes notification channels, asks the
 * PushRegistrar to check devices, and clears per-camera dialog flags. The registrar reports back
 * through LogoutListener, which calls clearLocalData, then signOut to reset the shared account
 * object and leave the screen, then hideProgress. The dialog's timeout shows a one-button alert,
 * and a page switch that fails during sign-out is retried from onResume.
 */
package com.drarano.mydlink.fragment.account;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.framework.openapi.DeviceInfo;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.cloud.openapi.model.DeviceListEntry;
import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.CallbackFragment;
import com.drarano.framework.ui.DataManager;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.DialogCallback;
import com.drarano.framework.ui.dialog.LoadingDialogs;
import com.drarano.framework.util.analytics.AnalyticsTracker;
import com.drarano.framework.log.Logger;
import com.drarano.mydlink.fcm.FcmManager;
import com.drarano.mydlink.fragment.DeviceFragmentUtils;
import com.drarano.mydlink.fragment.DevTabFragment;
import com.drarano.mydlink.fragment.LoginLandFragment;
import com.drarano.mydlink.fragment.PushRegistrar;
import com.drarano.mydlink.lite20.FeatureFlags;
import com.drarano.mydlink.lite20.LiteUtils;
import com.drarano.mydlinkbaby.R;

import java.util.ArrayList;

public class SettingsFragment extends BaseFragment implements View.OnClickListener,
        LoadingDialogs.TimeoutListener {
    private final String logTag = "Settings";

    TextView accountEmailView;
    DeviceInfo account;
    RelativeLayout accountInfoLayout;
    CheckBox muteCheck;
    /**
     * Mirror of the "ismute" flag in the "CAMDATA" preferences, set by loadMuteState. onClick
     * writes the checkbox state straight to preferences and does not update this field.
     */
    boolean muted = false;

    SharedPreferences prefs;
    DialogCallback progressDialog;
    /**
     * Created in onCreateView with the current push token and openApiCtrl. It reports sign-out
     * results to logoutListener and is unregistered in onDestroyView.
     */
    PushRegistrar notifyManager;
    String pushToken;
    PushRegistrar.Callback logoutListener;
    OpenApiHelper openApiCtrl;
    /**
     * Set when signOut could not switch to DevTabFragment; onResume performs the switch and clears
     * the flag.
     */
    boolean pendingLoginPage = false;

    /**
     * One-button timeout alert shown by onTimeout; its OK button only cancels it.
     */
    private CustomDialog alertDialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        accountEmailView = (TextView) root.findViewById(R.id.accountemail);
        accountInfoLayout = (RelativeLayout) root.findViewById(R.id.setting_account_info);
        accountInfoLayout.setOnClickListener(this);

        muteCheck = (CheckBox) root.findViewById(R.id.muteCheck);
        muteCheck.setOnClickListener(this);
        // Must run after muteCheck is bound, because it sets the checkbox from the stored flag.
        loadMuteState();

        account = DeviceFragmentUtils.loadUserData(getActivity(), getDataManager());
        // The account value read through getIpAddress is shown as the email when it contains '@'.
        // Otherwise the account saved by DataManager is shown. With no account or no value, the
        // row is disabled.
        if ((account != null) && (account.getIpAddress() != null)) {
            String emailStr = "";
            if (!account.getIpAddress().contains("@")) {
                getDataManager();
                emailStr = DataManager.loadAccount(getActivity());
            } else {
                emailStr = account.getIpAddress();
            }
            accountEmailView.setText(emailStr);
        } else {
            accountInfoLayout.setEnabled(false);
        }

        // Overrides the enabled state set just above. The row is enabled only when a non-empty
        // device name exists, whatever the email branch decided.
        if ((account != null) && (account.getDeviceName() != null) && (!account.getDeviceName().isEmpty())) {
            accountInfoLayout.setEnabled(true);
        } else {
            accountInfoLayout.setEnabled(false);
        }

        // Loading dialog with an empty message and a 120000 ms (two-minute) timeout. When the
        // timeout elapses, the dialog calls onTimeout on this fragment.
        progressDialog = ((DialogHost) getActivity()).createLoadingDialog("", 120000, this);
        openApiCtrl = (OpenApiHelper) getData("id_openapi_ctrl");

        pushToken = FcmManager.getInstance().getToken();
        logoutListener = new LogoutListener();
        // The registrar delivers its sign-out result to LogoutListener, which performs the
        // remaining sign-out steps.
        notifyManager = new PushRegistrar(getActivity(), pushToken, openApiCtrl, logoutListener);

        // Built once and reused. onTimeout shows it only while it is not already showing, so
        // repeated timeouts do not stack alerts.
        alertDialog = ((DialogHost)getActivity()).createOneButtonDialog(getString(R.string.alert_button_ok),
                getString(R.string.TimeOut), getString(R.string.TimeOut), new CustomDialog.ViewEventListener() {
                    @Override
                    public void onViewClick(View view) {
                        if (view.getId() == R.id.buttonDone) {
                            alertDialog.cancel();
                            return;
                        }
                    }

                    @Override
                    public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
                    }

                    @Override
                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
                    }
                }
                , false);

        return root;
    }

    /**
     * Reads the mute flag from the private "CAMDATA" preferences, defaulting to false when absent.
     * The preferences handle is kept in prefs for the later write in onClick.
     */
    private void loadMuteState() {
        prefs = getActivity().getSharedPreferences("CAMDATA", Context.MODE_PRIVATE);
        muted = prefs.getBoolean("ismute", false);
        muteCheck.setChecked(muted);
    }

    @Override
    public void onDestroyView() {
        // Releases the registrar created in onCreateView; a new one is created each time the view
        // is.
        notifyManager.unregister();

        super.onDestroyView();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.menu_settings;
    }

    @Override
    protected CallbackFragment.BarConfig createBarConfig() {
        CallbackFragment.BarConfig config = new CallbackFragment.BarConfig();
        config.titleColor = getResources().getColor(R.color.actionbar_text_color);
        config.backgroundColor = getResources().getColor(R.color.actionbar_background_color);
        config.title = getResources().getString(R.string.settings);

        return config;
    }

    @Override
    protected void onLeftBarClick() {
    }

    @Override
    protected void onRightBarClick() {
    }

    @Override
    protected boolean showHeader() {
        return false;
    }

    @Override
    protected BottomBarConfig getBottomBarConfig() {
        return null;
    }

    @Override
    protected void onOkClick() {
    }

    @Override
    protected void onLeftClick() {
    }

    @Override
    protected void onRightClick() {
    }

    /**
     * Resets this camera's flag in the "Gen2Dlg" preferences to false. The key is the MAC without
     * colons and in lower case, so "AA:BB:CC:11:22:33" becomes "aabbcc112233". A null MAC is
     * ignored.
     */
    private void clearGen2Dialog(String macAddr) {
        if (macAddr != null) {
            String MAC = macAddr;
            MAC = MAC.replace(":", "");
            MAC = MAC.toLowerCase();

            SharedPreferences sp = getActivity().getSharedPreferences("Gen2Dlg", Context.MODE_PRIVATE);
            sp.edit().putBoolean(MAC, false).commit();
        }
    }

    /**
     * Same key normalisation as clearGen2Dialog, applied to the "FwDlg" preferences.
     */
    private void clearFwDialog(String macAddr) {
        if (macAddr != null) {
            String MAC = macAddr;
            MAC = MAC.replace(":", "");
            MAC = MAC.toLowerCase();

            SharedPreferences sp = getActivity().getSharedPreferences("FwDlg", Context.MODE_PRIVATE);
            sp.edit().putBoolean(MAC, false).commit();
        }
    }

    /**
     * Handles the two clickable views: the account row starts sign-out, and the checkbox persists
     * the mute choice.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == accountInfoLayout.getId()) {
            // Sign-out starts only when a non-empty account value is stored; otherwise the tap
            // does nothing.
            if ((account.getIpAddress() != null) && (!account.getIpAddress().isEmpty())) {
                SharedPreferences sp = getActivity().getSharedPreferences("mydlink_fcm", Context.MODE_PRIVATE);
                if (sp != null) {
                    sp.edit().putBoolean("notification_show", false).commit();
                }

                // The dialog stays up until LogoutListener hides it or its two-minute timeout
                // fires.
                showProgress();
                getDataManager();
                DataManager.saveAccount(getActivity(), "");

                // Notification channels exist only from API 26 (Android O), so deletion is skipped
                // below that level.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.deleteNotificationChannel("notify_channel_id");
                    nm.deleteNotificationChannel("record_channel_id");
                }

                // The outcome of this check is delivered to LogoutListener.onResult, which
                // finishes sign-out.
                notifyManager.startDeviceCheck();

                // Clears both dialog flags for every camera in the cached device list; a null or
                // empty list is skipped.
                ArrayList<DeviceListEntry> cameraList = (ArrayList<DeviceListEntry>) getData("id_getDeviceList");
                if ((cameraList != null) && (cameraList.size() >= 1)) {
                    for (int i = 0; i < cameraList.size(); i++) {
                        clearGen2Dialog(cameraList.get(i).getMacAddress());
                        clearFwDialog(cameraList.get(i).getMacAddress());
                    }
                }
            }
        } else if (v.getId() == muteCheck.getId()) {
            // Persists the checkbox's new state; commit writes synchronously.
            prefs.edit().putBoolean("ismute", muteCheck.isChecked()).commit();
        }
    }

    /**
     * Resets the shared account object: device name, address and token become empty strings, and
     * the secret becomes null. It then removes the stored user data and leaves the settings
     * screen. Large screens slide in the login fragment, and other screens switch to
     * DevTabFragment. Last, it records a sign-out analytics event with value 1.
     */
    void signOut() {
        OpenApiHelper openApiCtrl = (OpenApiHelper) getData("id_openapi_ctrl");

        if (openApiCtrl.getAccountInfo().getDeviceName() != null) {
            openApiCtrl.getAccountInfo().setDeviceName("");
        }
        if (openApiCtrl.getAccountInfo() != null) {
            openApiCtrl.getAccountInfo().setIpAddress("");
            openApiCtrl.getAccountInfo().setToken("");
            openApiCtrl.getAccountInfo().setSecret(null);
        }

        getDataManager().removeData(getActivity(), "id_user_data");

        if (LiteUtils.isLargeScreen(getActivity())) {
            pushFragmentAnimated(new LoginLandFragment(), "FgmtLoginLand",
                    R.anim.slide_up_in, R.anim.slide_up_out,
                    R.anim.slide_down_in, R.anim.slide_down_out);
        } else {
            // If the fragment switch throws, the switch is deferred through pendingLoginPage to
            // onResume and the error is logged.
            try {
                showFragment(new DevTabFragment());
            } catch (Exception e) {
                pendingLoginPage = true;
                Logger.error(logTag, "toLoginPage", "replacePage exception:" + e.getMessage());
            }
        }

        // Report the sign-out event
        AnalyticsTracker tracker = AnalyticsTracker.getInstance(getActivity());

        tracker.sendEvent("Remote_Mode_Menu_Settings", "Signout", "Signout", (long)1);
    }

    /**
     * Clears notification preferences, news flags, the cached device list and device info, and the
     * "IsHttps" and "TunnelWorker" preference files. The user data is replaced by a fresh
     * DeviceInfo holding only the account value, so its other fields are dropped. An exception
     * stops the remaining steps and is only printed.
     */
    void clearLocalData() {
        try {
            SharedPreferences sp = getActivity().getSharedPreferences("mydlink_fcm", Context.MODE_PRIVATE);
            sp.edit().putBoolean("openState", false).commit();
            sp.edit().putBoolean("openSound", false).commit();
            sp.edit().putBoolean("id_mpnChanged", false).commit();

            FeatureFlags.setNewsShown(false);
            FeatureFlags.setNewsFetched(false);

            setData("id_getDeviceList", null);
            setData("id_getDeviceInfo", null);

            DeviceInfo tmpUserData = new DeviceInfo();
            tmpUserData.setIpAddress(account.getIpAddress());
            DeviceFragmentUtils.saveUserData(getActivity(), getDataManager(), tmpUserData);

            SharedPreferences sp2 = getActivity().getSharedPreferences("IsHttps", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor2 = sp2.edit();
            editor2.clear();
            editor2.commit();

            SharedPreferences sp3 = getActivity().getSharedPreferences("TunnelWorker", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor3 = sp3.edit();
            editor3.clear();
            editor3.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the dialog only while it reports not cancelable. hideProgress closes it only while it
     * reports cancelable, so the dialog's own state decides whether each call has any effect.
     */
    void showProgress() {
        if ((progressDialog != null) && (!progressDialog.isCancelable())) {
            progressDialog.onOpen();
        }
    }

    void hideProgress() {
        if ((progressDialog != null) && (progressDialog.isCancelable())) {
            progressDialog.onClose();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides the loading dialog whenever the fragment pauses, so the dialog does not outlast
        // the visible screen.
        hideProgress();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Completes a page switch that signOut could not perform earlier.
        if (pendingLoginPage) {
            pendingLoginPage = false;
            showFragment(new DevTabFragment());
        }
    }

    @Override
    public void onTimeout() {
        try {
            // Called by the loading dialog after its two-minute timeout. Exceptions from showing
            // the alert are printed and ignored.
            if((alertDialog != null) && (!alertDialog.isShowing())) {
                alertDialog.show();
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finishes sign-out when the registrar reports. STATE_OK, STATE_ERROR and STATE_DISABLED all
     * end in clearLocalData, signOut and hideProgress, in that order. The error and disabled cases
     * first unregister push through FcmManager. Any other result does nothing, so the progress
     * dialog stays up until its timeout.
     */
    class LogoutListener implements PushRegistrar.Callback {
        @Override
        public void onResult(int result) {
            if (result == PushRegistrar.STATE_OK) {
                clearLocalData();
                signOut();
                hideProgress();
            } else if ((result == PushRegistrar.STATE_ERROR) || (result == PushRegistrar.STATE_DISABLED)) {
                // Clear the stored token
                FcmManager.getInstance().unregisterPush(getActivity(), null);

                clearLocalData();
                signOut();
                hideProgress();
            }
        }
    }
}
