package com.drarano.framework.base.app;

import android.app.Activity;
import android.content.Intent;

/**
 * App-wide actions.
 */
public class AppManager {

	/** Starts the app again from its launcher activity in a new task and closes this one. */
	public static void restartApp(Activity activity) {
		Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			activity.startActivity(intent);
		}
		activity.finish();
	}
}
