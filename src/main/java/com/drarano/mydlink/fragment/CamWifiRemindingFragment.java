/*
 * Shows a reminder screen about a camera's Wi-Fi, picking its image and message from reminderType,
 * which must be set through setReminderType before the view is created. Types 2 and 3, the cable
 * plug and unplug cases, also show a done button. When it is pressed, onOkClick asks the hosting
 * activity to change the camera's Wi-Fi status and then to clear the device selection.
 */
package com.drarano.mydlink.fragment;


import com.drarano.mydlinkbaby.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.BaseFragment.BottomBarConfig;
import com.drarano.framework.ui.BaseFragment.BottomBarMode;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.framework.ui.DialogHost;
import com.drarano.mydlink.model.AppState;
public class CamWifiRemindingFragment extends BaseFragment {

	private AppState cameraData;

	/**
	 * Stays -1 until set; any value other than 1, 2 or 3 keeps the layout's default image and text
	 * and applies no bottom bar config.
	 */
	private int reminderType = -1;

	private ImageView imageView;
	private TextView messageView;
	private BottomBarConfig bottomBarConfig;

	public void setReminderType(int reminderType) {
		this.reminderType = reminderType;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.cam_wifi_reminding;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.cameraData = (AppState) getData("id_camera_data");

		View contentView = super.onCreateView(inflater, container,
				savedInstanceState);

		imageView = (ImageView) getContentView().findViewById(
				R.id.imageInfo);

		messageView = (TextView) getContentView().findViewById(
				R.id.textMessage);

		// Type 1 applies no bottom bar config, and getBottomBarConfig returns null, so only types
		// 2 and 3 get the done button.
		if (this.reminderType == 1) {
			imageView.setImageDrawable(getResources().getDrawable(
					R.drawable.mobile_cam_same_wifi_img));
			messageView.setText(R.string.wifi_setting_reminding);
		} else if (this.reminderType == 2) {
			imageView.setImageDrawable(getResources().getDrawable(
					R.drawable.plug_ethernet_cable_img));
			messageView
					.setText(R.string.disable_wifi_description);
			// The config is created once and reused if the view is built again.
			if (bottomBarConfig == null) {
				bottomBarConfig = new BottomBarConfig();
			}
			bottomBarConfig.mode = BottomBarMode.BOTTOMBAR_ONLY_OK;
			bottomBarConfig.okText = getString(R.string.done);
			applyBottomBarConfig(bottomBarConfig);
		} else if (this.reminderType == 3) {
			imageView.setImageDrawable(getResources().getDrawable(
					R.drawable.unplug_ethernet_cable_img));
			messageView
					.setText(R.string.enable_wifi_description);
			if (bottomBarConfig == null) {
				bottomBarConfig = new BottomBarConfig();
			}
			bottomBarConfig.mode = BottomBarMode.BOTTOMBAR_ONLY_OK;
			bottomBarConfig.okText = getString(R.string.done);
			applyBottomBarConfig(bottomBarConfig);
		}
		return contentView;
	}

	@Override
	protected boolean showHeader() {
		return false;
	}

	@Override
	protected BottomBarConfig getBottomBarConfig() {
		return null;
	}

	/**
	 * Both events go through the activity, which must implement DialogHost; the Wi-Fi status
	 * change for the current device is sent before the selection is cleared.
	 */
	@Override
	protected void onOkClick() {
		((DialogHost) this.getActivity()).handleEvent(
				"id_change_cam_wifi_status", cameraData.getDevice());
		((DialogHost) this.getActivity()).handleEvent(
				"id_updatedevice_clearselection", null);
	}

	@Override
	protected void onLeftClick() {
	}

	@Override
	protected void onRightClick() {
	}

	/**
	 * Same title bar as the manual entry screen, coloured from AppState.
	 */
	@Override
	protected BarConfig createBarConfig() {
		BarConfig config = new BarConfig();

		config.backgroundColor = cameraData.getSelectedIndex();
		config.titleColor = cameraData.getAccentColor();
		config.title = getString(R.string.wifi_setting);

		return config;
	}

	@Override
	protected void onLeftBarClick() {
	}

	@Override
	protected void onRightBarClick() {
	}

}
