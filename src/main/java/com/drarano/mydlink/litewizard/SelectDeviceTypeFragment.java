/*
 * Wizard page with an ethernet-port choice and an AP-mode choice; each logs a progress code and
 * opens SetupStepFragment with setup type 1 or 2.
 */
package com.drarano.mydlink.litewizard;


import com.drarano.mydlinkbaby.R;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.drarano.framework.ui.CallbackFragment.BarConfig;

public class SelectDeviceTypeFragment extends WizardBase {
  final String pageTag = "Wizard_SelectDeviceType";
  private View rootView;
  private LinearLayout ethernetPortButton;
  private LinearLayout apModeButton;
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = super.onCreateView(inflater, container, savedInstanceState);

    // initViews must run first, because initListeners dereferences the buttons it looks up.
    initViews();
    initListeners();

    return rootView;
  }

  @Override
  protected int getContentLayoutId() {
    return R.layout.select_device_type;
  }

  @Override
  protected boolean isSplitLayoutAllowed() {
    return true;
  }

  @Override
  protected BarConfig createBarConfig() {
    // The title is written into the base class's title bar config, and that same object is
    // returned.
    getTitleBarConfig().title = getResources().getString(R.string.camera_setup);
    return getTitleBarConfig();
  }

  @Override
  public void onHostBack() {
    popFragment();
  }

  private void initViews() {
    ethernetPortButton = (LinearLayout) rootView.findViewById(R.id.device_type_ethernet_port);
    apModeButton = (LinearLayout) rootView.findViewById(R.id.device_type_ap_mode);
  }

  private void initListeners() {
    // The ethernet choice logs progress 10 and opens setup type 1; the AP-mode choice logs 11 and
    // opens type 2.
    ethernetPortButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        deviceLink.logProgress(10);
        openSetupStep(1);
      }
    });

    apModeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        deviceLink.logProgress(11);
        openSetupStep(2);
      }
    });
  }
  
  /**
   * The value goes under WizardConstants.ARG_SETUP_TYPE, the same key SelectDeviceModelFragment uses
   * for its setup steps.
   */
  void openSetupStep(int step) {
    // Each call builds a new SetupStepFragment with its own arguments and pushes it under the tag
    // "Wizard_SetupStep".
    Bundle args = new Bundle();
    args.putInt(WizardConstants.ARG_SETUP_TYPE,step);
    Fragment newFragment = new SetupStepFragment();
    newFragment.setArguments(args);

    pushFragment(newFragment, "Wizard_SetupStep");
  }

}
