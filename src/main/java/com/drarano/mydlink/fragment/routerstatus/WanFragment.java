package com.drarano.mydlink.fragment.routerstatus;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.drarano.framework.router.RouterSettings;
import com.drarano.framework.router.RouterSettings.AdminField;
import com.drarano.framework.router.RouterSettings.InternetField;
import com.drarano.framework.ui.BaseFragment;
import com.drarano.mydlinkbaby.R;

/**
 * The dashboard's Internet (WAN) page: the router's WAN mode, IP, DNS and MAC as last read into
 * RouterSettings, and remote access on or off. A change is kept in RouterSettings only; the
 * dashboard's Apply button saves it with a reboot.
 */
public class WanFragment extends BaseFragment {

	private String logTag = "RTWanFgmt";

	TextView wanModeHint;
	TextView wanIpHint;
	TextView dnsHint;
	TextView macHint;
	CheckBox remoteAccessCheck;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		wanModeHint = (TextView) view.findViewById(R.id.txtWanModeHint);
		wanIpHint = (TextView) view.findViewById(R.id.txtWanIpHint);
		dnsHint = (TextView) view.findViewById(R.id.txtWanDnsHint);
		macHint = (TextView) view.findViewById(R.id.txtWanMacHint);
		remoteAccessCheck = (CheckBox) view.findViewById(R.id.chkRemoteAccess);

		RouterSettings settings = RouterSettings.getInstance();
		wanModeHint.setText(settings.getInternetField(InternetField.WAN_MODE));
		wanIpHint.setText(settings.getInternetField(InternetField.IP_ADDRESS));
		dnsHint.setText(settings.getInternetField(InternetField.DNS));
		macHint.setText(settings.getInternetField(InternetField.MAC));
		// Only the exact string "true" counts as on, as on the dashboard.
		remoteAccessCheck.setChecked("true".equals(settings.getAdminField(AdminField.WEB_SERVER_ALLOW_WAN_HTTP)));
		remoteAccessCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				RouterSettings.getInstance().setAdminField(AdminField.WEB_SERVER_ALLOW_WAN_HTTP, isChecked ? "true" : "false");
			}
		});
	}

	@Override
	protected int getLayoutId() {
		return R.layout.router_wan;
	}

	@Override
	protected boolean showHeader() {
		return false;
	}

	@Override
	protected BarConfig createBarConfig() {
		BarConfig config = new BarConfig();
		config.title = getString(R.string.wanIp);
		return config;
	}

	@Override
	protected BottomBarConfig getBottomBarConfig() {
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
}
