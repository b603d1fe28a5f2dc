/*
 * Shows a power-on instruction page in a setup wizard and, on OK, picks the next page from the
 * connection methods the chosen device supports. onCreateView reads "OP_MODE" and
 * "SelectDeviceData" from the shared wizard data, then sets the picture and caption from the first
 * entry of the device's "power" setup list. onOkClick calls goToSupportedStep, which tests BLE,
 * WPS, direct Wi-Fi, Ethernet and PLC in that order. It hands the first match to goToStep, which
 * builds and pushes the next fragment.
 */
package com.drarano.mydlink.litewizard;


import com.drarano.mydlinkbaby.R;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarano.framework.ui.BaseFragment.BottomBarConfig;
import com.drarano.framework.ui.BaseFragment.BottomBarMode;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.framework.log.Logger;
import com.drarano.mydlink.litewizard.model.SelectDeviceData;

import java.util.ArrayList;

public class PowerOnFragment extends WizardBase {
	final String TAG = "Wizard_PowerOn";
	View rootView;
	ImageView powerImage;
	TextView powerText;
	/**
	 * Stays "manual" unless wizard data holds an OP_MODE, and is passed to every opMode-aware
	 * supports check below.
	 */
	String  opMode = "manual";
	SelectDeviceData    selectDevice;
	
	@Override
	protected int getContentLayoutId() {
		return R.layout.power_on;
	}
	@Override
	protected boolean isSplitLayoutAllowed() {
		return true;
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		
		// Assigned before the base view is built, which is the order the base call relies on for
		// this value.
		this.initialStep = 7;
		
		rootView = super.onCreateView(inflater, container, savedInstanceState);
		
		powerImage = (ImageView) rootView.findViewById(R.id.imagePoweron);
		powerText = (TextView) rootView.findViewById(R.id.poweronTextBottom);
		
		Object oData = getData("OP_MODE");
		if(oData != null)
			opMode = (String)oData;
		
		//selected device
		oData = getData("SelectDeviceData");
		
		// A stored value of another type is ignored just like a missing one, and a new
		// SelectDeviceData takes its place.
		if(oData!=null && oData instanceof SelectDeviceData){
			selectDevice = (SelectDeviceData)oData;
		}
		else
			selectDevice = new SelectDeviceData();
		/**
		  * A missing "power" entry in the device setup data throws here;
		  * the error is only logged and the default image and text stay.
		  */
		try {
			@SuppressWarnings("unchecked")
			String sPower = ( (ArrayList<String>)selectDevice.device.setupQig.get("power") ).get(0);
			// The power_alien picture and text are the fallback when no keyword below matches the
			// power string.
			int imageResId = R.drawable.power_alien;
			int stringResId = R.string.power_alien;
			// Substring tests run top to bottom and the first hit wins, so "power_cube_2" selects
			// the power_cube resources.
			if (sPower.contains("poe_bullet")) {
				imageResId = R.drawable.poe_bullet;
				stringResId = R.string.poe_bullet;
			} else if (sPower.contains("poe_cube")) {
				imageResId = R.drawable.poe_cube;
				stringResId = R.string.poe_cube;
			} else if (sPower.contains("poe_dome")) {
				imageResId = R.drawable.poe_dome;
				stringResId = R.string.poe_dome;
			} else if (sPower.contains("power_bullet")) {
				imageResId = R.drawable.power_bullet;
				stringResId = R.string.power_bullet;
			} else if (sPower.contains("power_cube")) {
				imageResId = R.drawable.power_cube;
				stringResId = R.string.power_cube;
			} else if (sPower.contains("power_dome")) {
				imageResId = R.drawable.power_dome;
				stringResId = R.string.power_dome;
			} else if (sPower.contains("power_sopher")) {
				imageResId = R.drawable.power_sopher;
				stringResId = R.string.power_sopher;
			} else if (sPower.contains("power_cylinder")) {
				imageResId = R.drawable.power_cylinder;
				stringResId = R.string.power_cube;
			} else if (sPower.contains("power_telescope")) {
				imageResId = R.drawable.power_telescope;
				stringResId = R.string.power_cube;
			} else if (sPower.contains("power_lollipop")) {
				imageResId = R.drawable.power_lollipop;
				stringResId = R.string.power_cube;
			} else if (sPower.contains("power_powderbox")) {
				imageResId = R.drawable.power_powderbox;
				stringResId = R.string.power_cube;
			}
			// Reached only when the whole lookup succeeded, so the picture and caption always
			// change together.
			powerImage.setImageResource(imageResId);
			powerText.setText(stringResId);
			
		} catch (Exception e) {
			e.printStackTrace();
			Logger.debug(TAG, "onCreateView", e.getMessage());
			
		}
		
		return rootView;
	}
	
	@Override
	protected BarConfig createBarConfig() {
		
		getTitleBarConfig().title = getResources().getString(R.string.camera_setup);
		
		return getTitleBarConfig();
	}
	
	@Override
	public BottomBarConfig getBottomBarConfig() {
		getBottomBarSettings().mode = BottomBarMode.BOTTOMBAR_ONLY_OK;
		getBottomBarSettings().okText = getResources().getString(R.string.next);
		
		return getBottomBarSettings();
	}
	
	@Override
	protected void onOkClick() {
		
		goToSupportedStep();	
	}
	
	private void goToSupportedStep(){
		// The order of tests sets priority: a device that supports both WPS and Ethernet goes to
		// WPS. If no test passes, no fragment is pushed and the page stays.
		if (selectDevice.device.supportsBle(opMode)) {
			Logger.debug(TAG, "checkSelectModelParam", " support BLE ");				
			goToStep(REQ_BLE);		
		} else if (selectDevice.device.supportsWps()) {
			Logger.debug(TAG, "checkSelectModelParam", " support WPS ");				
			goToStep(REQ_WPS);
		} else if (selectDevice.device.supportsDirect(opMode)) {
			Logger.debug(TAG, "checkSelectModelParam", " support WiFi AP ");				
			goToStep(REQ_WIFI_AP);
		} else if (selectDevice.device.supportsEthernet(opMode)) {
			Logger.debug(TAG, "checkSelectModelParam", " support Ethernet ");				
			goToStep(REQ_ETHERNET);
		} else if (selectDevice.device.supportsPlc(opMode)) {
			Logger.debug(TAG, "checkSelectModelParam", " support PLC ");				
			goToStep(REQ_PLC);
		}
	}
	
	/**
	 * These codes are only switch keys inside goToStep and are never sent to another component.
	 */
	final int REQ_WPS = 2001;
	final int REQ_ETHERNET = 1002;
	final int REQ_WIFI_AP = 1003;
	final int REQ_PLC = 1004;
	final int REQ_BLE = 1005;
	
	private void goToStep(int step) {
		
		Fragment fragment = null;
		Bundle bundle = new Bundle();
		String tag = "";
		
		switch(step) {
			case REQ_WPS:
				deviceLink.logProgress(8);
				fragment = new WpsConnectionFragment();
				tag = "Wizard_WPSConnection";
				break;
				
			// If Ethernet is also possible, the user chooses on SelectDeviceTypeFragment.
			// Otherwise step is rewritten to REQ_ETHERNET with setup type 2, so the shared block
			// after the switch builds SetupStepFragment; the REQ_ETHERNET case itself is not run,
			// so no progress 10 is logged.
			case REQ_WIFI_AP:
				if ( this.selectDevice.device.supportsEthernet(opMode) ) {
					fragment = new SelectDeviceTypeFragment();
					tag = "Wizard_SelectDeviceType";
				} else {
					setConnectionState(11);
					bundle.putInt(WizardConstants.ARG_SETUP_TYPE, 2);
					step = REQ_ETHERNET;
					// continue to REQ_ETHERNET step
				}
				break;
				
			case REQ_ETHERNET:
				// ethernet
				deviceLink.logProgress(10);
				bundle.putInt(WizardConstants.ARG_SETUP_TYPE, 1);
				break;
				
			case REQ_PLC:
				// PLC
				bundle.putInt(WizardConstants.ARG_SETUP_TYPE, 3);
				break;
				
			case REQ_BLE:
				bundle.putInt(WizardConstants.ARG_SETUP_TYPE, 5);
				break;
				
			// goToSupportedStep passes only the five codes above, so this branch is not reached
			// from this class.
			default:
				fragment = new SelectDeviceTypeFragment();
				tag = "Wizard_SelectDeviceType";
				break;
		}
		
		// Ethernet, PLC, BLE and the rewritten Wi-Fi AP path all end on SetupStepFragment, and the
		// bundle's setup type tells them apart: 1, 3, 5 or 2.
		if ( step == REQ_ETHERNET || step == REQ_PLC || step == REQ_BLE ) {
			fragment = new SetupStepFragment();
			tag = "Wizard_SetupStep";
			
			fragment.setArguments(bundle);
		}
		
		// The WPS and device-type fragments are pushed without arguments, because only the branch
		// above attaches the bundle.
		pushFragment(fragment, tag);
	}
}
