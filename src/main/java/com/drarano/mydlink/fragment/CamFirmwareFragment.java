/*
 * Shows a device's firmware version and, when an upgrade is allowed, an OK button that asks the
 * hosting activity to start the upgrade. onCreateView stores the AppState under "id_camera_data",
 * the key CamMenuFragment reads back, and takes the device's ViewState from it. It then picks
 * either the upgrade title and bottom bar or the version-only ones from the device's flags. In
 * night mode, applyBarConfig replaces the header with an inflated bar whose buttons switch to, or
 * push, the live view, playback, settings and remove-device screens. onDestroy clears the
 * activity's selection for a camera, or releases all tunnels for an NVR, when the device is
 * offline and sound is off.
 */
package com.drarano.mydlink.fragment;


import com.drarano.mydlinkbaby.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.drarano.framework.nusp.model.CameraModels;
import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.framework.log.Logger;
import com.drarano.mydlink.model.AppState;
import com.drarano.mydlink.model.ViewState;
import com.drarano.mydlink.playback.PlaybackMainLandFragment;
import com.drarano.mydlink.tunnel2.TunnelManager;

public class CamFirmwareFragment extends BaseFragment {
	
	private final String tag = "CamFirmware";
	
	private AppState 	cameraData;
	/**
	 * Derived from cameraData in onCreateView, so onDestroy, onOkClick and the night-mode bar
	 * depend on onCreateView having run first.
	 */
	private ViewState 	deviceInfo;
	
	public CamFirmwareFragment(AppState state) {
		this.cameraData = state;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		try {
			// Stored before super.onCreateView so that later screens, and anything the base class
			// does during inflation, can fetch the state under this key.
			setData("id_camera_data", cameraData);
			deviceInfo 		= cameraData.getDevice();
		} catch (Exception e){
			e.printStackTrace();
		}

		// Inflates the layout from getLayoutId, which is the landscape one in night mode.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		try {
			TextView title = (TextView)view.findViewById(R.id.txtFirmwareTitle);
			TextView version = (TextView)view.findViewById(R.id.txtFirmwareVersion);
			
			String strVersion = deviceInfo.getFirmwareVersion();
			// A null or empty version leaves the field blank. Otherwise the version gets a prefix,
			// so "1.02" shows as "v1.02".
			if (strVersion != null && strVersion.length() > 0) {
				version.setText("v" + deviceInfo.getFirmwareVersion());
			} else {
				version.setText("");
			}
			
			// Upgrade is offered only for a non-NVR device that is online, not updating, not
			// checking firmware, and only while sound is off. If any of these checks fails, the
			// read-only version screen is shown instead.
			if (!deviceInfo.isNvr() && !cameraData.isSoundOn() && !deviceInfo.isUpdating() && !deviceInfo.isFirmwareChecking()
					&& deviceInfo.isOnline()) {
				
				BarConfig barConfig = createBarConfig();
				barConfig.title = getString(R.string.FIRMWARE_UPGRADE);
				applyBarConfig(barConfig);	
			} else {
				// Version-only path: the bar and the on-page title read FIRMWARE_VERSION. The
				// bottom bar from getBottomBarConfig is reused with its mode set to gone, so the
				// UPGRADE_NOW button is not shown.
				BarConfig barConfig = createBarConfig();
				barConfig.title = getString(R.string.FIRMWARE_VERSION);
				applyBarConfig(barConfig);		
				
				if (title != null) {
					title.setText(getString(R.string.FIRMWARE_VERSION));
				}
				BottomBarConfig bbc	= getBottomBarConfig();
				bbc.mode			= BottomBarMode.BOTTOMBAR_GONE;
				
				applyBottomBarConfig(bbc);
				
				// An offline device gets an explanatory text in place of the layout's default
				// description.
				if (!deviceInfo.isOnline()) {
					TextView text = (TextView)view.findViewById(R.id.firmware_upgrade_desc);
					text.setText(R.string.FIRMWARE_INFO_DESC);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return view;
	}
	
	
	@Override
	public void onDestroy() {
		Logger.debug(tag, "onDestroy", "start");
		
		// Cleanup runs only when sound is off and the device is offline. A camera's MAC address
		// has its colons removed and is lowercased before the activity is asked to clear its
		// selection.
		if (!cameraData.isSoundOn() && !deviceInfo.isOnline()) {
			if (deviceInfo.getDeviceKind() == CameraModels.DeviceKind.CAMERA_DEVICE) {
				String mac = deviceInfo.getMacAddress();
				mac = mac.replace(":", "").toLowerCase();
				((DialogHost)getActivity()).handleEvent("id_clearselection", mac);
			} else if (deviceInfo.getDeviceKind() == CameraModels.DeviceKind.NVR_DEVICE) {
				// For an NVR, the shared TunnelManager releases all of its tunnels instead.
				TunnelManager.getInstance().releaseAll();
			}
			// In night mode, the activity is also asked to show the master view again.
			if (cameraData != null && cameraData.isNightModeOn()) {
				((DialogHost)getActivity()).handleMasterView("id_show_masterview", null);
			}
		}
		super.onDestroy();
	}

	@Override
	protected boolean showHeader() {
		return false;
	}
	
	@Override
	protected BottomBarConfig getBottomBarConfig() {
		// Default bottom bar with a single OK button labelled UPGRADE_NOW; onOkClick handles the
		// tap.
		final BottomBarConfig bottomBarConfig = new BottomBarConfig();
		bottomBarConfig.mode = BottomBarMode.BOTTOMBAR_ONLY_OK;
		bottomBarConfig.okText = getString(R.string.UPGRADE_NOW);
		return bottomBarConfig;
	}
	
	@Override
	protected void applyBarConfig(BarConfig barConfig) {
		// Draws nothing while detached from an activity or when no state was supplied.
		if (getActivity() == null || cameraData == null) {
			return;
		}
		// Outside night mode, the base class draws the normal bar.
		if (!cameraData.isNightModeOn()) {
			super.applyBarConfig(barConfig);
		} else {
			// Night mode: a tablet action bar is inflated, and its five right-side buttons act as
			// a tab strip in which the upgrade button is marked selected as the current screen.
			View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.actionbar_tablet, null);
			ViewGroup headerLayout = this.getTitleLayout();
			
			TextView titleText = (TextView) contentView.findViewById(R.id.barTitle);
			ImageButton leftImage0 = (ImageButton)contentView.findViewById(R.id.barRightImage1);
			ImageButton leftImage1 = (ImageButton)contentView.findViewById(R.id.barRightImage2);
			ImageButton leftImage2 = (ImageButton)contentView.findViewById(R.id.barRightImage3);
			ImageButton leftImage3 = (ImageButton)contentView.findViewById(R.id.barRightImageRemove);
			ImageButton leftImage4 = (ImageButton)contentView.findViewById(R.id.barRightImageUpgrade);
			
			leftImage0.setSelected(false);
			leftImage1.setSelected(false);
			leftImage2.setSelected(false);
			leftImage3.setSelected(false);
			leftImage4.setSelected(true);
			
			// NVRs take playback visibility from getOptions and cameras from getModelInfo; a
			// disabled or hidden entry removes the playback button. Only cameras force the upgrade
			// and remove buttons to be visible.
			if (cameraData.getDevice().isNvr()) {
				if(!cameraData.getDevice().getOptions().enabled || cameraData.getDevice().getOptions().hidden ){
					leftImage1.setVisibility(View.GONE);
				}
			} else {
				if(!cameraData.getDevice().getModelInfo().enabled || cameraData.getDevice().getModelInfo().hidden){
					leftImage1.setVisibility(View.GONE); // don't show camera playback
				}
				leftImage4.setVisibility(View.VISIBLE); // show update firmware
				leftImage3.setVisibility(View.VISIBLE); // show remove camera
			}
			
			// An offline device also loses the live view, playback and settings buttons.
			if (!deviceInfo.isOnline()) {
				leftImage0.setVisibility(View.GONE);
				leftImage1.setVisibility(View.GONE);
				leftImage2.setVisibility(View.GONE);
			}

			// The header is swapped in only when a config is given. The title shows the device
			// name rather than barConfig.title.
			if (barConfig != null) {
				titleText.setText(deviceInfo.getName());
				titleText.setTextColor(barConfig.titleColor);
				contentView.setBackgroundColor(barConfig.backgroundColor);
				headerLayout.removeAllViews();
				headerLayout.addView(contentView);
				headerLayout.setVisibility(View.VISIBLE);
			}
			
			leftImage0.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setActivityTitle("CamLiveview");		
				}
			});
			// This listener and the next two switch to a fragment already added under the tag, or
			// push a new one under that tag when none is found.
			leftImage1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (((DialogHost)getActivity()).findFragment("PlaybackMainpageLand") != null) {
						setActivityTitle("PlaybackMainpageLand");		
					} else {
						pushFragment(new PlaybackMainLandFragment(), "PlaybackMainpageLand");	
					}					
				}
			});
			leftImage2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (((DialogHost)getActivity()).findFragment("CamSettings") != null) {
						setActivityTitle("CamSettings");
					} else {
						pushFragment(new DeviceSettingFragment(), "CamSettings");	
					}
				}
			});
			leftImage3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (((DialogHost)getActivity()).findFragment("CamRemoveDevice") != null) {
						setActivityTitle("CamRemoveDevice");
					} else {
						pushFragment(new CamRemoveDeviceFragment(), "CamRemoveDevice");	
					}
				}
			});
		}
	}

	@Override
	protected void onLeftBarClick() {}

	@Override
	protected void onRightBarClick() {}

	@Override
	protected void onLeftClick() {}

	@Override
	protected void onRightClick() {}

	@Override
	protected void onOkClick() {
		// The device number is converted to a string, so 12345 becomes "12345", and sent with the
		// upgrade event to the activity.
		String id = "" + deviceInfo.getMydlinkNo();					
		((DialogHost)getActivity()).handleEvent("id_firmwareupgrade", id);	
	}

	@Override
	protected int getLayoutId() {
		// Called while super.onCreateView inflates, so cameraData must already be set by the
		// constructor.
		if (cameraData.isNightModeOn()) {
			return R.layout.cam_firmware_landscape;
		} else {
			return R.layout.cam_firmware;
		}
	}

	@Override
	protected BarConfig createBarConfig() {
		BarConfig barConfig = new BarConfig();
		// Colours come from the shared state. The title starts as FIRMWARE_UPGRADE, and
		// onCreateView overrides it on the version-only path.
		barConfig.backgroundColor	= cameraData.getSelectedIndex();
		barConfig.titleColor		= cameraData.getAccentColor();
		barConfig.title				= getString(R.string.FIRMWARE_UPGRADE);
		
		return barConfig;
	}
}
