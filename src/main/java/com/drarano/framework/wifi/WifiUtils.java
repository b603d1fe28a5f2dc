/*
 * Static helpers over Android's WifiManager and ConnectivityManager. They check connectivity, read
 * the current SSID and security type, and build and apply WifiConfiguration objects. The build
 * methods return a configuration that connectToNetwork then adds or updates in the system list and
 * enables. Apart from a WifiManager cached by isWifiConnected, each method fetches its own system
 * service or takes a manager from the caller.
 */
package com.drarano.framework.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import java.util.Iterator;
import java.util.List;

public class WifiUtils {
	/**
	 * Written by isWifiConnected on each call. Other methods use their own local manager or a
	 * parameter instead.
	 */
	private static WifiManager wifiManager;
	
	public static boolean isWifiConnected(Context context) {
		boolean linked = false;
		
		wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if(wifiManager.isWifiEnabled()) {	//cell phone has already used wifi
			WifiInfo wifiinfo = wifiManager.getConnectionInfo();
			
			// An IP address of 0 means the adapter is on but has no address, so it counts as not
			// connected.
			if (wifiinfo != null && wifiinfo.getIpAddress() != 0)
				linked = true;
			else
				linked = false;
		} else {	//wifi is closed
			linked = false;
		}
		return linked;
	}
	
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo info = cm.getActiveNetworkInfo();
	    return (info != null && info.isConnectedOrConnecting());
	}
	
	public static boolean hasConnectedNetwork(Context context) {
		boolean value = false;
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if (cm != null) {
			// Returns true as soon as any network of any type reports CONNECTED; an empty or null
			// array gives false.
			NetworkInfo[] networkInfos = cm.getAllNetworkInfo();
			if (networkInfos != null){
				for (int i = 0; i < networkInfos.length; i++) {
					NetworkInfo.State state = networkInfos[i].getState();
					if (state == NetworkInfo.State.CONNECTED) {
						value = true;
						break;
					}
				}
			}
		}

		return value;
	}

	public static boolean isAirplaneModeOn(Context context) {
		return Settings.System.getInt(context.getContentResolver(), 
				Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}
	
	public static String getMacAddress2(Context context) {
		String mac = "";
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		mac = info.getMacAddress();
		return mac;
	}
	
	/**
	 * Creates a WifiConfiguration object for connecting the open network.
	 */
	public static WifiConfiguration buildOpenConfig(String ssid) {
		WifiConfiguration wifiConfig = new WifiConfiguration();
		// WifiConfiguration expects a plain SSID wrapped in double quotes.
		wifiConfig.SSID = "\"" + ssid + "\"";
		wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		return wifiConfig;
	}
	
	public static WifiConfiguration buildWepConfig(String ssid, String password) {
		WifiConfiguration wifiConfig = new WifiConfiguration();

		// Lengths of 5 or 13 are taken as ASCII keys and quoted; other lengths, such as 10 or 26
		// hex digits, are stored unquoted. Lengths 5 and 10 select WEP40 and every other length
		// selects WEP104.
		boolean mAsciiKey = ((password.length() == 5 || password.length() == 13)?true:false);
		boolean m40BitKey = ((password.length() == 5 || password.length() == 10)?true:false);

		wifiConfig.SSID = "\"" + ssid + "\"";

		if(mAsciiKey) {
			wifiConfig.wepKeys[0] = "\"" + password + "\"";
		} else {
			wifiConfig.wepKeys[0] = password;
		}
		wifiConfig.wepTxKeyIndex = 0 ;
		wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		if(m40BitKey) {
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
		} else {
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
		}
		return wifiConfig;
	}

	/**
	 * Creates a WifiConfiguration for connecting to the given SSID using a WPA
	 * password.
	 */
	public static WifiConfiguration buildWpaConfig(String ssid, String password) {
		WifiConfiguration wifiConfig = new WifiConfiguration();
		
		wifiConfig.SSID = "\"" + ssid + "\"";
		// A quoted preSharedKey is read as a passphrase. Key management is left at the
		// WifiConfiguration default.
		wifiConfig.preSharedKey = "\"" + password + "\"";
		
		return wifiConfig;
	}

	public static boolean connectToNetwork(WifiManager wifiManager, WifiConfiguration wifiConfig) {
		boolean success = false;
		// Nothing is added or enabled unless the current connection drops first; otherwise the
		// method returns false.
		boolean status = wifiManager.disconnect();
		if(status) {
			int networkId = -1;
			List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
			for(int i = 0; i < configuredNetworks.size(); ++i) {
				WifiConfiguration configuration = configuredNetworks.get(i);
				// An existing entry with the same quoted SSID is updated in place, reusing its
				// networkId, so no duplicate entry is added.
				if(wifiConfig.SSID.equals(configuration.SSID)) {
					networkId = configuration.networkId;
					wifiConfig.networkId = configuration.networkId;
					
					break;
				}
			}
	
			if(networkId != -1) {
				wifiManager.updateNetwork(wifiConfig);
			} else {
				networkId = wifiManager.addNetwork(wifiConfig);
			} 
			
			// enableNetwork with true disables the other configured networks. From API 22 this is
			// treated as enough, and older versions also call reconnect.
			status = wifiManager.enableNetwork(networkId, true);
			if(status) {		
				if(Build.VERSION.SDK_INT >= 22) {
					success = true;
				} else {
					success = wifiManager.reconnect();
				}
			}
		}
		
		return success;
	}
	
	/**
	 * Tells whether a Wi-Fi connection is established and usable.
	 */
	public static boolean isLinkReady(WifiManager wifiManager) {
		boolean linked = false;
		
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int netId = wifiInfo.getNetworkId();
		int linkSpeed = wifiInfo.getLinkSpeed();
		
		// A networkId of -1 means no network is associated and a link speed of -1 means the speed
		// is unknown. Either one marks the link as not ready.
		linked = (wifiInfo != null && netId != -1 && linkSpeed != -1);
		
		return linked;
	}
	
	public static String getSsid(Context context) {
		String ssid = "";
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();
		
		if (info == null)
			ssid = "";
		else {	
			ssid = info.getSSID();
			if (ssid == null)
				ssid = "";
			else {
				// The SSID is unwrapped only when it is quoted at both ends: "\"Home\"" becomes
				// Home. A bare pair of quotes is left as is.
				if (ssid.startsWith("\"") && ssid.endsWith("\"")
							&& ssid.length() > 2) 
					ssid = ssid.substring(1, ssid.length() - 1);
			}
		}
		return ssid;
	}
	
	/**
	 * Get current security type 
	 * @return security type,if not obtain, return 0
	 * 0:OPEN
	 * 1:WEP
	 * 2:WPA-EAP / IEEE 802.1X
	 * 3:WPA-PSK
	 */
	public static int getSecurityType (Context context) {
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();
		List<WifiConfiguration> configList = null;
		WifiConfiguration curentNetworkWifiConf = null;
		
		if (info != null) {
			configList = wifiManager.getConfiguredNetworks();
		}
		if (configList == null) {
			return 0;
		}

		// The security type comes from the saved configuration whose status is CURRENT. With none,
		// the method returns 0.
		for (WifiConfiguration wifiConf : configList) {
			if (wifiConf.status == WifiConfiguration.Status.CURRENT) {
				curentNetworkWifiConf = wifiConf;
				break;
			}
		}

		if (curentNetworkWifiConf != null) {				
		    // WPA-PSK is tested first, then EAP or 802.1X, then a key in WEP slot 0. The first
		    // match gives 3, 2 or 1, and anything else gives 0.
		    if(curentNetworkWifiConf.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK))
		        return 3;
	
		    if(curentNetworkWifiConf.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
		    		|| curentNetworkWifiConf.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X))	        
		        return 2;
		    
		    if(curentNetworkWifiConf.wepKeys[0] != null)
		    	return 1;
		    
		    return 0;
		}
		
		return 0;
	}
	
	/**
	 * Get current scan result
	 * @return the scan result matching the current SSID, or null
	 */
	public static ScanResult getCurrentScanResult (WifiManager wifiManager){
		WifiInfo wifiInfo = wifiManager.getConnectionInfo(); 
		// All quotes are removed from the current SSID before it is compared, and the first scan
		// result with the same SSID is returned.
		String currentSsid = wifiInfo.getSSID().replace("\"", "");
		List<ScanResult> scanResults = wifiManager.getScanResults();
		Iterator<ScanResult> iterator = scanResults.iterator();
		
        while (iterator.hasNext()) {
        	ScanResult scanResult = iterator.next();
        	if(scanResult.SSID.equals(currentSsid)){
    			return scanResult;
    		}
        }
        return null;
	}
	
	
	public static boolean isMobileNetworkActive(Context context) {
		boolean active = false;
		
	    if (Build.VERSION.SDK_INT >= 14) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo info = cm.getActiveNetworkInfo();
		    
		    // Returns true when there is no active network, or when the active one is a connected
		    // mobile network. Below API 14 it always returns false.
		    active = (info == null || ((info.isConnected()) && (info.getType() == ConnectivityManager.TYPE_MOBILE)))? true : false;
	    }
	    return active;
	}
}
