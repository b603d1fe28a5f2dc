/*
 * Abstract base for setup-wizard pages: it wraps each page's own layout in a common frame, keeps
 * the screen on while a page is visible and prepares shared error dialogs. onCreateView reads the
 * wizard config and data from the hosting activity, which must be a DialogHost, and sets up the
 * SetupLogger. It then builds the dialogs, inflates the subclass content from getContentLayoutId
 * into the tabletContent container and marks id_isSetupFlow true in the data manager. onResume,
 * onPause and onDestroy toggle the keep-screen-on window flag, and onDestroy also clears
 * id_isSetupFlow. Subclasses change the title and bottom bar through the shared config objects and
 * override the click hooks, which do nothing here.
 */
package com.drarano.mydlink.litewizard;


import com.drarano.mydlinkbaby.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.CallbackFragment;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.log.Logger;

public abstract class WizardBase extends BaseFragment {
    final String logTag = "Wizard_BaseEx";

    int initialStep = 4;

    int finalStep = 5;

    protected CustomDialog abortDialog;

    protected CustomDialog closeRetryDialog;

    protected CustomDialog apRetryDialog;

    protected CustomDialog connectFailDialog;

    protected CustomDialog locationDialog;

    protected CustomDialog routerConnectDialog;

    protected CustomDialog dcpScanFailDialog;

    protected CustomDialog passwordFailedDialog;

    protected CustomDialog spareDialog;

    /**
     * Copied from the wizard config's autoBind flag; together with isSplitLayoutAllowed it decides
     * the 0.7 layout weight.
     */
    protected boolean isTablet = false;

    /**
     * Chooses between the two frame layouts in getLayoutId; while it is false the content view is
     * also given colour 0.
     */
    protected boolean hasNoBackground = false;

    /**
     * Single instance returned both by getTitleBarConfig and by createBarConfig, so a subclass's
     * edits reach the framework.
     */
    private CallbackFragment.BarConfig titleBarConfig = new CallbackFragment.BarConfig();

    /**
     * Single instance shared by getBottomBarSettings and getBottomBarConfig for the same reason.
     */
    private BottomBarConfig bottomBarConfig = new BottomBarConfig();

    /**
     * Obtained and initialised in onCreateView; it is null before then, which setConnectionState
     * guards against.
     */
    public SetupLogger deviceLink;

    protected final int connectTimeoutMs = 15000;

    protected final int pairTimeoutMs = 30000;

    private View contentView;

    private View rootView;

    protected int stateFlag = 0;

    protected CustomDialog wifiDisconnectDialog;

    protected CustomDialog mobileDataDialog;

    protected abstract int getContentLayoutId();

    protected abstract boolean isSplitLayoutAllowed();

    private int currentStep = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // getActivity is cast to DialogHost, so a host of any other type fails here with
        // ClassCastException.
        WizardData.WizardConfig wc = WizardUtils.getWizardConfig((DialogHost) getActivity());
        if (wc != null)
            isTablet = wc.autoBind;
        WizardData wd = WizardUtils.getWizardData((DialogHost) getActivity());
        // getInstance and init both receive the current activity, device and device name, so the
        // logger is set up for this page before subclasses log progress.
        this.deviceLink = SetupLogger.getInstance(getActivity(), wd.getDevice(), wd.getDeviceName());
        this.deviceLink.init(getActivity(), wd.getDevice(), wd.getDeviceName());

        // Dialogs are created before the view, so they exist by the time onCreateView returns to
        // subclasses.
        initDialogs();
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        // With no root view there is nothing to embed content in; the screen flag and
        // id_isSetupFlow are then left unchanged.
        if (this.rootView == null)
            return null;

        LinearLayout tabletLayout = (LinearLayout) this.rootView.findViewById(R.id.myTabletLayout);
        LinearLayout.LayoutParams tabletLayoutParams = (LinearLayout.LayoutParams) tabletLayout.getLayoutParams();
        // The column is narrowed to weight 0.7 only when the device counts as a tablet and the
        // page allows split layout; otherwise it fills the row with 1.0.
        if (shouldUseWeight()) {
            tabletLayoutParams.weight = 0.7f;
        } else {
            tabletLayoutParams.weight = 1.0f;
        }
        tabletLayout.setLayoutParams(tabletLayoutParams);

        FrameLayout tabletContent = (FrameLayout) this.rootView.findViewById(R.id.tabletContent);
        // Inflated with attachToRoot false so the container's layout params apply; the view is
        // added explicitly below.
        this.contentView = LayoutInflater.from(getActivity()).inflate(getContentLayoutId(),
                tabletContent, false);

        if (!hasNoBackground) {
            // Colour 0 is fully transparent in ARGB.
            this.contentView.setBackgroundColor(0);
        }

        tabletContent.addView(contentView);
        this.getDataManager().putData("id_isSetupFlow", true);
        this.keepScreenOn(true);
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        // Reverses the setup flag and the screen setting made in onCreateView.
        this.getDataManager().putData("id_isSetupFlow", false);
        this.keepScreenOn(false);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The screen may sleep while the page is not in the foreground; onResume sets the flag
        // again.
        this.keepScreenOn(false);

        super.onPause();
    }

    @Override
    public void onResume() {
        this.keepScreenOn(true);

        super.onResume();
    }

    /**
     * Changes the window flag of the hosting activity; any exception, such as getActivity
     * returning null after detach, is printed and ignored.
     */
    private void keepScreenOn(final boolean status) {
        try {
            if (status) {
                this.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                this.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initDialogs() {
        DialogHost dialogHost;
        // If the cast fails the method logs and returns, leaving every dialog null;
        // BluetoothTurnOnPage checks for null before showing one.
        try {
            dialogHost = ((DialogHost) this.getActivity());
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.debug(logTag, "initListener", ex.getMessage());
            return;
        }
        passwordFailedDialog = WizardUtils.showShortDialog(dialogHost,
                this.getString(R.string.alert_button_ok),
                this.getString(R.string.local_device_password_failed_title),
                this.getString(R.string.wifi_setup_password_reminder), new CustomDialog.ViewEventListener() {
                    @Override
                    public void onViewClick(View view) {
                        // Only the button tagged CODE_1702 closes this dialog; other taps leave it
                        // showing.
                        if (((Integer) view.getTag()).intValue() == CustomDialog.CODE_1702) {
                            passwordFailedDialog.cancel();
                        }
                    }

                    @Override
                    public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
                    }

                    @Override
                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
                    }
                });
        dcpScanFailDialog = WizardUtils.showDialog(dialogHost,
                this.getString(R.string.close), this.getString(R.string.retry),
                this.getString(R.string.dcp_scan_fail_title),
                this.getString(R.string.dcp_scan_fail_desc), new CustomDialog.ViewEventListener() {

                    @Override
                    public void onViewClick(View view) {
                        // Cancelled first for any button; CODE_1700 then shows a toast, and
                        // CODE_1701 only closes.
                        dcpScanFailDialog.cancel();
                        if (((Integer) view.getTag()).intValue() == CustomDialog.CODE_1701) {
                            return;
                        } else if (((Integer) view.getTag()).intValue() == CustomDialog.CODE_1700) {
                            Toast.makeText(getActivity().getBaseContext(), "dcp scan again", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    @Override
                    public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
                    }

                    @Override
                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
                    }
                });
        apRetryDialog = WizardUtils.showDialog(dialogHost,
                this.getString(R.string.manual), this.getString(R.string.retry),
                this.getString(R.string.connection_failed_title),
                this.getString(R.string.mobile_connect_device_fail_desc_b), new CustomDialog.ViewEventListener() {

                    @Override
                    public void onViewClick(View view) {
                        apRetryDialog.cancel();
                        // CODE_1701 pushes the access-point input page; CODE_1700 only shows a
                        // toast.
                        if (((Integer) view.getTag()).intValue() == CustomDialog.CODE_1701) {
                            WizardApInputFragment fragment = new WizardApInputFragment();
                            pushFragment(fragment, "Wizard_ApInput");

                        } else if (((Integer) view.getTag()).intValue() == CustomDialog.CODE_1700) {
                            Toast.makeText(getActivity().getBaseContext(), "do connect mobile and camera ssid again", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
                    }

                    @Override
                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
                    }
                });

        this.closeRetryDialog = WizardUtils.showDialog(dialogHost,
                this.getString(R.string.close), this.getString(R.string.retry),
                this.getString(R.string.connection_failed_title),
                this.getString(R.string.mobile_connect_device_fail_desc_a),
                new CustomDialog.ViewEventListener() {

                    @Override
                    public void onViewClick(View view) {
                        closeRetryDialog.cancel();

                        // Same button handling as apRetryDialog; only the texts passed above
                        // differ.
                        if (((Integer) view.getTag()).intValue() == CustomDialog.CODE_1701) {
                            WizardApInputFragment fragment = new WizardApInputFragment();
                            pushFragment(fragment, "Wizard_ApInput");

                        } else if (((Integer) view.getTag()).intValue() == CustomDialog.CODE_1700) {
                            Toast.makeText(getActivity().getBaseContext(), "do connect mobile and camera ssid again", Toast.LENGTH_LONG)
                                    .show();
                        }
                    }

                    @Override
                    public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
                    }

                    @Override
                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
                    }
                });

        routerConnectDialog = WizardUtils.showDialog(dialogHost,
                this.getString(R.string.close), this.getString(R.string.retry),
                this.getString(R.string.device_connect_router_title),
                this.getString(R.string.device_connect_router_desc), new CustomDialog.ViewEventListener() {

                    @Override
                    public void onViewClick(View view) {
                        routerConnectDialog.cancel();

                        // CODE_1701 only closes; CODE_1700 moves on through goToNoBabyCamView.
                        if (((Integer) view.getTag()).intValue() == CustomDialog.CODE_1701) {
                            return;

                        } else if (((Integer) view.getTag()).intValue() == CustomDialog.CODE_1700) {
                            goToNoBabyCamView();
                        }
                    }

                    @Override
                    public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
                    }

                    @Override
                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
                    }
                });

        this.abortDialog = WizardUtils.showShortDialog(dialogHost,
                this.getString(R.string.ok),
                this.getString(R.string.setup_abort_title),
                this.getString(R.string.setup_abort_content), new CustomDialog.ViewEventListener() {
                    @Override
                    public void onViewClick(View view) {
                        abortDialog.cancel();
                        // After closing, stores null under WizardDeviceList in the activity data.
                        setActivityData("WizardDeviceList", null);
                    }

                    @Override
                    public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
                    }

                    @Override
                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
                    }
                });

        this.connectFailDialog = WizardUtils.showShortDialog(dialogHost,
                this.getString(R.string.ok),
                this.getString(R.string.failed_title),
                this.getString(R.string.cannot_connect_to_camera), new CustomDialog.ViewEventListener() {
                    @Override
                    public void onViewClick(View view) {
                        connectFailDialog.cancel();
                    }

                    @Override
                    public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
                    }

                    @Override
                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
                    }
                });

        this.locationDialog = WizardUtils.showShortDialog(dialogHost,
                this.getString(R.string.ok),
                this.getString(R.string.failed),
                this.getString(R.string.pop_enable_location), new CustomDialog.ViewEventListener() {
                    @Override
                    public void onViewClick(View view) {
                        locationDialog.cancel();
                    }

                    @Override
                    public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
                    }

                    @Override
                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
                    }
                });

        // These last two come from createOneButtonDialog with false as the final argument, and
        // close only when the view with id buttonDone is tapped, unlike the tag checks above.
        this.wifiDisconnectDialog = ((DialogHost) this.getActivity()).createOneButtonDialog(this.getString(R.string.alert_button_ok),
                this.getString(R.string.wifi_disconnect_title), this.getString(R.string.wifi_disconnect_content),
                new CustomDialog.ViewEventListener() {
                    @Override
                    public void onViewClick(View view) {
                        if (view.getId() == R.id.buttonDone) {
                            wifiDisconnectDialog.cancel();
                        }
                    }

                    @Override
                    public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
                    }

                    @Override
                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
                    }
                }, false);

        this.mobileDataDialog = ((DialogHost) this.getActivity()).createOneButtonDialog(this.getString(R.string.alert_button_ok),
                this.getString(R.string.save_changes_reminding_title),
                this.getString(R.string.turn_off_mobile_data), new CustomDialog.ViewEventListener() {
                    @Override
                    public void onViewClick(View view) {
                        if (view.getId() == R.id.buttonDone) {
                            mobileDataDialog.cancel();
                        }
                    }

                    @Override
                    public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
                    }

                    @Override
                    public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
                    }
                }, false);
    }

    @Override
    protected boolean showHeader() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        // hasNoBackground picks the frame layout that onCreateView later searches for
        // myTabletLayout and tabletContent.
        return (!hasNoBackground) ? R.layout.wizard_baseex : R.layout.wizard_baseex_nobg;
    }

    /**
     * Returns the same object as createBarConfig, so title changes made through it are what the
     * framework receives.
     */
    public CallbackFragment.BarConfig getTitleBarConfig() {
        return titleBarConfig;
    }

    @Override
    protected CallbackFragment.BarConfig createBarConfig() {

        return titleBarConfig;
    }

    @Override
    protected BottomBarConfig getBottomBarConfig() {
        return bottomBarConfig;
    }

    /**
     * Returns the same object as getBottomBarConfig, letting subclasses edit it before returning
     * it from their override.
     */
    public BottomBarConfig getBottomBarSettings() {
        return bottomBarConfig;
    }

    /**
     * Click hooks are empty so subclasses override only the ones they use.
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
    protected void onLeftBarClick() {

    }

    @Override
    protected void onRightBarClick() {

    }

    /**
     * Shows a toast, then pushes NoBabyCamFragment; routerConnectDialog calls this for CODE_1700.
     */
    protected void goToNoBabyCamView() {
        Toast.makeText(getActivity(), "device 2 wifi success", Toast.LENGTH_SHORT).show();
        NoBabyCamFragment fragment = new NoBabyCamFragment();
        pushFragment(fragment, "Wizard_NoBabyCamView");
    }

    /**
     * Stored for subclasses; within this class only getCurrentStep reads it.
     */
    protected void setCurrentStep(int currentStep) {
        this.currentStep = currentStep;
    }

    protected int getCurrentStep() {
        return currentStep;
    }

    private boolean shouldUseWeight() {
        // Both conditions must hold, so a tablet page that disallows split layout still gets full
        // weight.
        return isTablet && isSplitLayoutAllowed();
    }

    protected void setConnectionState(int stage) {
        // Before onCreateView, deviceLink is null and the call does nothing.
        if (deviceLink != null)
            deviceLink.logProgress(stage);
    }
}
