/*
 * Shows the screen used when no Wi-Fi network could be listed. Tapping the add-Wi-Fi area opens
 * manual entry in ConnectToWifiFragment2. The title-bar refresh button asks WirelessController for
 * the wireless list and, when it holds at least one network, stores it and opens WizardSelectWifi.
 */
package com.drarano.mydlink.litewizard;


import com.drarano.mydlinkbaby.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.drarano.framework.camera.WirelessController;
import com.drarano.framework.nusp.model.DeviceInfo;
import com.drarano.framework.ui.CallbackFragment;
import com.drarano.framework.ui.dialog.DialogCallback;
import com.drarano.framework.wifi.WifiUtils;
import java.util.ArrayList;

public class NoWifiNetworkFragment extends WizardBase {

	View rootView;
	RelativeLayout addWifiLayout;
	DialogCallback loadingDialog;

	final String screenName = "Wizard_NoWifiNetwork";

	public NoWifiNetworkFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		initialStep = 14;

		loadingDialog = WizardUtils.createPanel(getActivity(), "", 0, null);

		rootView = super.onCreateView(inflater, container, savedInstanceState);

		addWifiLayout = (RelativeLayout) rootView.findViewById(R.id.add_wifi_layout);
		// The listener is attached only if the layout in use contains add_wifi_layout.
		if(addWifiLayout != null){
			addWifiLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pushFragment(new ConnectToWifiFragment2(), "Wizard_ConnectToWifi");
				}
			});
		}


		return rootView;
	}

	@Override
	protected int getContentLayoutId() {
		return R.layout.no_wifi_network;
	}

	@Override
	protected boolean isSplitLayoutAllowed() {
		return true;
	}

	@Override
	protected CallbackFragment.BarConfig createBarConfig() {
		getTitleBarConfig().title = getResources().getString(R.string.select_wifi_prompt);
		getTitleBarConfig().rightImageRes = R.drawable.devicelist_refresh_button_normal;
		return getTitleBarConfig();
	}

	@Override
	protected void onRightBarClick(){
		// While mobile data is active and mobileDataDialog exists, that dialog is shown and no
		// refresh is requested.
		if(WifiUtils.isMobileNetworkActive(getActivity()) && mobileDataDialog != null){
			mobileDataDialog.show();
		}
		else{
			if(loadingDialog != null)
				loadingDialog.onOpen();
			loadWirelessList();
		}
	}

	@Override
	public void onHostBack(){

		// With a String OP_MODE, back moves the activity to Wizard_SetupStep when the mode
		// contains qrcode and to Wizard_ApInput otherwise; only a missing or non-String mode pops
		// this fragment.
		Object op = getData("OP_MODE");
		if(op != null && op instanceof String){
			if(((String) op).contains("qrcode"))
				setActivityTitle("Wizard_SetupStep");
			else
				setActivityTitle("Wizard_ApInput");
		}
		else{
			popFragment(); // pop current fragment
		}
	}


	private void loadWirelessList(){
		WirelessController.getInstance().requestWirelessList(new WirelessController.WirelessListCallback() {
			@Override
			public void onList(ArrayList<DeviceInfo> networks) {
				// The panel is closed before the result is checked, so it closes even when no list
				// arrives.
				if(loadingDialog != null)
					loadingDialog.onClose();
				// A null list leaves the stored networks unchanged; an empty one replaces them but
				// keeps this screen showing.
				if(networks != null) {
					WirelessController.getInstance().setNetworks(networks);
					if(networks.size() > 0 )
						pushFragment(new WizardSelectWifi(), "Wizard_SelectWifi");
				}
			}
		});

	}

}
