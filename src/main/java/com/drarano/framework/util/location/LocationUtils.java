package com.drarano.framework.util.location;

import android.content.Context;
import android.location.LocationManager;

/**
 * Location service state (Wi-Fi and BLE scans need it on from Android 6).
 */
public class LocationUtils {

	/** True when GPS or network location is switched on. */
	public static boolean isLocationEnabled(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return false;
		}
		return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}
}
