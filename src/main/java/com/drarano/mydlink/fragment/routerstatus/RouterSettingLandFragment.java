/*
 * Sets up the dashboard's settings page: each row click pushes its page, createBarConfig names the
 * bar after the current device, and applyBarConfig puts that title into the router status bar,
 * which it builds in place of the standard header. The bar keeps Status as a way back by popping
 * this page.
 */
package com.drarano.mydlink.fragment.routerstatus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.drarano.framework.nusp.model.CameraModels;
import com.drarano.framework.ui.BaseFragment;
import com.drarano.mydlinkbaby.R;

/**
 * The tablet dashboard's settings page, opened by the Settings button of its bar: rows for the
 * Internet (WAN), wireless (LAN) and e-mail notification pages. The bar's Status button goes back
 * to the dashboard, where the router is rebooted.
 */
public class RouterSettingLandFragment extends BaseFragment {

	private String logTag = "RTSettingFgmtLand";

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.rWan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each page is pushed under the same tag its fragment logs with, for example
				// "RTWanFgmt" for WanFragment.
				pushFragment(new WanFragment(), "RTWanFgmt");
			}
		});
		view.findViewById(R.id.rLan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pushFragment(new LanFragment(), "RTLanFgmt");
			}
		});
		view.findViewById(R.id.rNotificationSettings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pushFragment(new EmailSettingFragment(), "RTEmailSettingFgmt");
			}
		});
	}

	@Override
	protected int getLayoutId() {
		return R.layout.router_setting_land;
	}

	@Override
	protected boolean showHeader() {
		return false;
	}

	@Override
	protected BarConfig createBarConfig() {
		// The device comes from the shared data key "id_current_device"; if it is missing, the
		// title is empty rather than failing.
		CameraModels device = (CameraModels) getData("id_current_device");
		BarConfig config = new BarConfig();
		config.title = device != null ? device.getName() : "";
		return config;
	}

	/**
	 * The dashboard's bar with Settings selected; Status pops back to the dashboard.
	 */
	@Override
	protected void applyBarConfig(BarConfig barConfig) {
		// Inflating the bar needs the activity, so a detached fragment leaves the title area as it
		// is.
		if (getActivity() == null)
			return;
		// Inflated with no parent, because it is added to the title layout below.
		View actionBarView = LayoutInflater.from(getActivity()).inflate(R.layout.actionbar_router_status, null);
		ImageButton btnStatus = (ImageButton) actionBarView.findViewById(R.id.btnStatus);
		ImageButton btnSetting = (ImageButton) actionBarView.findViewById(R.id.btnSetting);
		ImageButton btnReboot = (ImageButton) actionBarView.findViewById(R.id.btnReboot);
		btnStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popFragment();
			}
		});
		btnSetting.setSelected(true);
		btnReboot.setVisibility(View.GONE);
		TextView textView = (TextView) actionBarView.findViewById(R.id.barTitle);
		// With no config, the title keeps the text from the layout.
		if (barConfig != null)
			textView.setText(barConfig.title);
		actionBarView.setBackgroundColor(getResources().getColor(R.color.actionbar_background_color));
		ViewGroup titleLayout = getTitleLayout();
		// Clearing first means only this bar shows, not one left by an earlier page.
		titleLayout.removeAllViews();
		titleLayout.addView(actionBarView);
		titleLayout.setVisibility(View.VISIBLE);
	}

	@Override
	protected BottomBarConfig getBottomBarConfig() {
		return null;
	}

	/**
	 * The page acts only through its row clicks and its own bar, so the base class's button hooks
	 * do nothing here.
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
}
