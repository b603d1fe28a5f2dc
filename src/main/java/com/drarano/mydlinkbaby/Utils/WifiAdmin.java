package com.drarano.mydlinkbaby.Utils;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * The phone's Wi-Fi for the setup wizard and the start screen: turn it on, scan, read the joined
 * network and its supplicant state, and join a network (open or WPA).
 */
public class WifiAdmin {
	public static final int TYPE_OPEN = 1;
	public static final int TYPE_WEP = 2;
	public static final int TYPE_WPA = 3;

	private final WifiManager _wifiManager;
	private WifiInfo _wifiInfo;

	public WifiAdmin(Context context) {
		_wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		_wifiInfo = _wifiManager.getConnectionInfo();
	}

	public void openWifi() {
		if (!_wifiManager.isWifiEnabled())
			_wifiManager.setWifiEnabled(true);
	}

	public void startScan() {
		_wifiManager.startScan();
	}

	public List<ScanResult> getWifiList() {
		return _wifiManager.getScanResults();
	}

	public void updateWifiInfo() {
		_wifiInfo = _wifiManager.getConnectionInfo();
	}

	/**
	 * The joined network's name without the quotes WifiInfo puts round it, or "" when none.
	 */
	public String getSSID() {
		if (_wifiInfo == null || _wifiInfo.getSSID() == null)
			return "";
		String ssid = _wifiInfo.getSSID();
		if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\""))
			ssid = ssid.substring(1, ssid.length() - 1);
		return ssid;
	}

	public SupplicantState checkWifiInfoState() {
		return _wifiInfo == null ? SupplicantState.INVALID : _wifiInfo.getSupplicantState();
	}

	/**
	 * A network to join: type 1 open, 2 WEP, 3 WPA/WPA2 with the password.
	 */
	@SuppressWarnings("deprecation")
	public WifiConfiguration CreateWifiInfo(String ssid, String password, int type) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + ssid + "\"";
		if (type == TYPE_OPEN) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else if (type == TYPE_WEP) {
			config.wepKeys[0] = "\"" + password + "\"";
			config.wepTxKeyIndex = 0;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
		} else {
			config.preSharedKey = "\"" + password + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		}
		config.status = WifiConfiguration.Status.ENABLED;
		return config;
	}

	/**
	 * Adds the network and joins it.
	 */
	@SuppressWarnings("deprecation")
	public boolean addNetwork(WifiConfiguration config) {
		int netId = _wifiManager.addNetwork(config);
		if (netId < 0)
			return false;
		return _wifiManager.enableNetwork(netId, true);
	}
}
