/*
 * List-based counterpart of WizardBase for setup-wizard pages. onCreateView reads the wizard
 * config and data from the DialogHost activity, sets up the SetupLogger and lets the list
 * framework build the view, then marks id_isSetupFlow true and keeps the screen on. Pause and
 * resume toggle the keep-screen-on flag, and destroy clears both it and the setup flag. It
 * supplies no adapter, header texts or bottom bar and turns off refresh, leaving those to
 * subclasses. Its layout switches to wizard_base_list when the config's autoBind is set.
 */
package com.drarano.mydlink.litewizard;


import com.drarano.mydlinkbaby.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListAdapter;

import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.BaseListFragment;
import com.drarano.framework.ui.DialogHost;

public class WizardBaseList extends BaseListFragment {
    protected WizardData.WizardConfig settings;

    public SetupLogger deviceLink;

    int initialStep = 4;

    int finalStep = 5;

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Stored before the superclass builds the view; getLayoutId reads it and falls back to the
        // superclass layout while it is null.
        this.settings = WizardUtils.getWizardConfig((DialogHost) this.getActivity());
        WizardData wd = WizardUtils.getWizardData((DialogHost) this.getActivity());
        // Same logger setup as WizardBase: getInstance and then init with the current device and
        // name.
        this.deviceLink = SetupLogger.getInstance(getActivity(), wd.getDevice(), wd.getDeviceName());
        this.deviceLink.init(getActivity(), wd.getDevice(), wd.getDeviceName());

        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        this.getDataManager().putData("id_isSetupFlow", true);
        this.keepScreenOn(true);
        return this.rootView;
    }

    @Override
    protected boolean isRefreshable() {
        return false;
    }

    @Override
    public void onRefresh() {

    }

    @Override
    protected int getLayoutId() {
        // Only a config with autoBind true picks the wizard list layout; a missing config or false
        // autoBind keeps the framework default.
        return (this.settings != null && this.settings.autoBind) ? R.layout.wizard_base_list : super.getLayoutId();
    }

    @Override
    protected BaseListFragment.ListRefreshTexts getHeaderTexts() {
        return null;
    }

    @Override
    protected ListAdapter createAdapter() {
        return null;
    }

    @Override
    protected boolean showHeader() {
        return false;
    }

    @Override
    protected BaseFragment.BottomBarConfig getBottomBarConfig() {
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

    @Override
    protected void onLeftBarClick() {

    }

    @Override
    protected void onRightBarClick() {

    }

    /**
     * Same window-flag helper as in WizardBase; exceptions, such as a null activity after detach,
     * are printed and ignored.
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

    @Override
    public void onDestroy() {
        // Undoes what onCreateView set: the setup flag goes false and the screen may sleep again.
        this.getDataManager().putData("id_isSetupFlow", false);
        this.keepScreenOn(false);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The screen may sleep while the page is in the background; onResume sets the flag again.
        this.keepScreenOn(false);

        super.onPause();
    }

    @Override
    public void onResume() {
        this.keepScreenOn(true);

        super.onResume();
    }

}
