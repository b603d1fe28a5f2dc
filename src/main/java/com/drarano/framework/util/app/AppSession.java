package com.drarano.framework.util.app;

import android.content.Context;

import com.drarano.framework.ui.DataManager;
import com.drarano.framework.ui.DialogHost;

/**
 * The signed-in session's state kept in the host's shared data.
 */
public class AppSession {

	/**
	 * Drops the cloud device lists an earlier sign-in left in the host's shared data, so a new
	 * sign-in or a new account starts without them. A context that is no DialogHost has none.
	 */
	public static void resetSession(Context context) {
		if (context instanceof DialogHost) {
			DataManager dataManager = ((DialogHost) context).getDataManager();
			dataManager.putData("id_getDeviceList", null);
			dataManager.putData("id_getDeviceInfo", null);
		}
	}
}
