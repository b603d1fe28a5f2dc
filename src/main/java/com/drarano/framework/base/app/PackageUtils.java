package com.drarano.framework.base.app;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Questions about other apps on the phone.
 */
public class PackageUtils {

	/** True when the package is installed. */
	public static boolean isInstalled(Context context, String packageName) {
		if (packageName == null || packageName.length() == 0) {
			return false;
		}
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
