/*
 * WPS question page of the wizard. On creation it reads the operating mode, the wizard data and
 * the selected device from stored data, and falls back to defaults when they are missing. Yes
 * leads to the finish-type setup step. No picks the next step from the device's ethernet, plc and
 * direct support for connectMode. Both buttons first require Wi-Fi and otherwise show
 * wifiDisconnectDialog. navigateToStep turns each step into a setup-type argument for
 * SetupStepFragment, or pushes SelectDeviceTypeFragment.
 */
package com.drarano.mydlink.litewizard;


import com.drarano.mydlinkbaby.R;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.CallbackFragment;
import com.drarano.framework.wifi.WifiUtils;
import com.drarano.mydlink.litewizard.model.SelectDeviceData;

public class WpsConnectionFragment extends WizardBase
{
	final String pageName = "Wizard_WPSConnection";
	View contentView;
	WizardData wizardData;
	SelectDeviceData deviceSelection;
	ImageView wpsImage;
	final int stepManual = 1002, stepWps = 1003, stepPin = 1004, stepFinish = 2001;

	String connectMode = "manual";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		initialStep = 8;

		contentView = super.onCreateView(inflater, container,
				savedInstanceState);

		wpsImage = (ImageView) contentView.findViewById(R.id.imageWPS);
		
		Object webObj = getData("OP_MODE");
		if (webObj != null)
			connectMode = (String) webObj;

		// Data is loaded only when missing or without cameras. A stored object that is not a
		// WizardData is ignored, and a new empty WizardData is used.
		if (wizardData == null || wizardData.cameras == null)
		{
			Object obj = getData("WizardLIBDataDef");
			if (obj != null && obj instanceof WizardData)
				wizardData = (WizardData) obj;

			if (wizardData == null)
				wizardData = new WizardData();
		}

		webObj = getData("SelectDeviceData");

		if (webObj != null && webObj instanceof SelectDeviceData)
		{
			deviceSelection = (SelectDeviceData) webObj;
		}
		else
		{
			deviceSelection = new SelectDeviceData();
		}
		return contentView;
	}

	@Override
	protected int getContentLayoutId()
	{
		return R.layout.wps_connection;
	}

	@Override
	protected boolean isSplitLayoutAllowed()
	{
		return true;
	}

	@Override
	protected CallbackFragment.BarConfig createBarConfig()
	{
		CallbackFragment.BarConfig cfg = getTitleBarConfig();
		cfg.title = getResources().getString(R.string.wps_setup);
		return cfg;
	}

	@Override
	protected BaseFragment.BottomBarConfig getBottomBarConfig()
	{
		BaseFragment.BottomBarConfig bbc = getBottomBarSettings();

		bbc.mode = BaseFragment.BottomBarMode.BOTTOMBAR_BUTTON_LR;
		bbc.leftText = getResources().getString(R.string.no);
		bbc.rightText = getResources().getString(R.string.yes);

		return bbc;
	}

	@Override
	protected void onLeftClick()
	{
		if (WifiUtils.isWifiConnected(getActivity()))
			navigateWithoutWps();
		else if (wifiDisconnectDialog != null)
			wifiDisconnectDialog.show();
	}

	@Override
	protected void onRightClick()
	{
		if (WifiUtils.isWifiConnected(getActivity()))
			navigateToStep(stepFinish);
		else if (wifiDisconnectDialog != null)
			wifiDisconnectDialog.show();
	}

	private void navigateWithoutWps()
	{
		// Ethernet with direct goes to stepWps, ethernet alone to stepManual, plc to stepPin, and
		// direct alone to stepWps; a device with none of these stays on this page.
		if (deviceSelection.device.supportsEthernet(connectMode))
		{
			if (deviceSelection.device.supportsDirect(connectMode))
				navigateToStep(stepWps);
			else
				navigateToStep(stepManual);
		}
		else if (deviceSelection.device.supportsPlc(connectMode))
			navigateToStep(stepPin);
		else if (deviceSelection.device.supportsDirect(connectMode))
			navigateToStep(stepWps);
	}

	private void navigateToStep(int step)
	{

		Fragment fragment = null;
		String tag = "";
		Bundle bundle = new Bundle();

		switch (step)
		{
		case stepFinish:
			deviceLink.logProgress(9);
			// Setup types passed on: finish 4, manual 1, WPS without ethernet 2, PIN 3.
			bundle.putInt(WizardConstants.ARG_SETUP_TYPE, 4);
			break;
		case stepManual:
			deviceLink.logProgress(10);
			bundle.putInt(WizardConstants.ARG_SETUP_TYPE, 1);
			break;
		case stepWps:
			if (deviceSelection.device.supportsEthernet(connectMode))
			{
				fragment = new SelectDeviceTypeFragment();
				tag = "Wizard_SelectDeviceType";
			}
			else
			{
				deviceLink.logProgress(11);
				bundle.putInt(WizardConstants.ARG_SETUP_TYPE, 2);
				// Rewriting step makes the check below build a SetupStepFragment carrying type 2
				// instead of the select-type page.
				step = stepManual;
			}
			break;
		case stepPin:
			bundle.putInt(WizardConstants.ARG_SETUP_TYPE, 3);
			break;
		default:
			fragment = new SelectDeviceTypeFragment();
			tag = "Wizard_SelectDeviceType";
			break;
		}
		// Only a stepWps whose device supports ethernet keeps SelectDeviceTypeFragment; every
		// other case pushes a SetupStepFragment with the bundle.
		if (step != stepWps)
		{
			fragment = new SetupStepFragment();
			tag = "Wizard_SetupStep";
			fragment.setArguments(bundle);
		}
		pushFragment(fragment, tag);
	}

}
