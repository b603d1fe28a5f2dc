/*
 * Shows the empty local-device page with an add-camera button. A click checks Wi-Fi first. When
 * connected it sets FeatureFlags to device mode 0, which MasterDetailExFragment reads as local
 * mode, and pushes a setup wizard chosen by the app's package name. Otherwise it shows a
 * one-button dialog built in onCreateView. On small screens the bar opens a menu on the left and
 * sends a tab target to the listener on the right.
 */
package com.drarano.mydlink.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;

import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.wifi.WifiUtils;
import com.drarano.mydlink.fragment.account.MenuFragment;
import com.drarano.mydlink.lite20.FeatureFlags;
import com.drarano.mydlink.lite20.LiteUtils;
import com.drarano.mydlink.litewizard.QrcodeReminderFragment;
import com.drarano.mydlink.litewizard.SelectDeviceModelFragment;
import com.drarano.mydlinkbaby.R;

public class NoDeviceFragment extends BaseFragment
{
	private View rootView;
	private Button addCameraButton;
	private CustomDialog wifiDisconnectDialog;
	/**
	 * Same as the FgmtNoDevice tag MasterDetailExFragment uses when it shows this fragment.
	 */
	private final String tag = "FgmtNoDevice";

	@Override
	public View onCreateView(LayoutInflater a_inflater, ViewGroup a_container, Bundle a_savedInstanceState)
	{
		rootView = super.onCreateView(a_inflater, a_container, a_savedInstanceState);
		initViews();
		setupAddCameraClick();
		
		// The dialog is built during onCreateView, so it exists before the button can be clicked.
		createWifiDialog();
		
		return rootView;
	}

	private void initViews()
	{
		addCameraButton = (Button) rootView.findViewById(R.id.add_camera_btn);
	}

	private void setupAddCameraClick()
	{
		addCameraButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(WifiUtils.isWifiConnected(getActivity())){
					FeatureFlags.setDeviceMode(0);
					// Only the exact package compared here, ignoring case, gets model selection
					// with the manual-mode bundle; any other package goes to the QR code reminder.
					if(NoDeviceFragment.this.getActivity().getPackageName().equalsIgnoreCase("com.drarano.mydlinkbaby")){
						Fragment frgmt = new SelectDeviceModelFragment();
						frgmt.setArguments(DeviceFragmentUtils.createManualModeBundle(getDataManager()));
						pushFragment(frgmt, "Wizard_SelectDeviceModel");
					}
					else{
						pushFragment(new QrcodeReminderFragment(), "Wizard_QrcodeReminding");
					}
				}
				else{
					wifiDisconnectDialog.show();
				}
			}
		});
	}
	
	private void createWifiDialog(){
		wifiDisconnectDialog = ((DialogHost)getActivity()).createOneButtonDialog(
				getString(R.string.alert_button_ok),
				getString(R.string.wifi_disconnect_title),
				getString(R.string.wifi_disconnect_content), 
				new CustomDialog.ViewEventListener()
				{
					
					@Override
					public void onItemClick2(AdapterView<?> parent, View view, int position,
							long id)
					{
						
					}
					
					@Override
					public void onCheckedChange(CompoundButton buttonView, boolean isChecked)
					{
						
					}
					
					@Override
					public void onViewClick(View v)
					{
						// Only the done button closes the dialog.
						if(v.getId() == R.id.buttonDone){
							wifiDisconnectDialog.cancel();
						}
					}
				}, false);
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.no_dcp_device;
	}

	@Override
	protected boolean showHeader()
	{
		return false;
	}

	@Override
	protected BarConfig createBarConfig()
	{
		BarConfig config = new BarConfig();
		// Large screens get just a background colour with no title or bar images; onLeftBarClick
		// checks the same condition.
		if (LiteUtils.isLargeScreen(getActivity()))
		{
			config.backgroundColor = getResources().getColor(R.color.actionbar_background_color);
		}
		else
		{
			config.title = getResources().getString(R.string.local_cameras);
			config.titleColor = getResources().getColor(R.color.actionbar_text_color);
			config.backgroundColor = getResources().getColor(R.color.actionbar_background_color);
			config.leftImageRes = R.drawable.devicelist_app_menu_button_normal;
			config.rightImageRes = R.drawable.devicelist_refresh_button_normal;
		}
		return config;
	}

	@Override
	protected BottomBarConfig getBottomBarConfig()
	{
		return null;
	}

	@Override
	protected void onLeftBarClick()
	{
		// Opens the menu with MenuEntry set to TabLocal under the MenuList tag, which
		// MasterDetailExFragment lists as a master tag.
		if (!LiteUtils.isLargeScreen(getActivity()))
		{		
			Bundle bundle = new Bundle();
			bundle.putString("MenuEntry", "TabLocal");
			Fragment frgmt = new MenuFragment();
			frgmt.setArguments(bundle);
			pushFragment(frgmt, "MenuList");
		}
	}
	
	@Override
	protected void onRightBarClick()
	{
		// Sends the listener a tab target built from 0 and FragmentLocal instead of acting here;
		// listener comes from the base class.
		listener.onFragmentData(this, DevTabFragment.createTabTarget(0, "FragmentLocal"));
	}

	@Override
	protected void onOkClick()
	{

	}

	@Override
	protected void onLeftClick()
	{

	}

	@Override
	protected void onRightClick()
	{

	}

}
