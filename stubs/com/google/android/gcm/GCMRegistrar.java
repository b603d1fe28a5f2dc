/*
 * Stand-in for the GCM client helper (gcm.jar of the old Android SDK extras, served by no package
 * repository). Registration stays on this machine: register() makes a registration id, keeps it
 * in the app's preferences and hands it to the app's GCMIntentService as the library's
 * REGISTRATION broadcast would. Only the members the app calls.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
	static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/** Every device can take push messages here. */
	public static void checkDevice(Context context) {
	}

	/** The manifest is checked by the build. */
	public static void checkManifest(Context context) {
	}

	public static void register(Context context, String... senderIds) {
		String regId = getRegistrationId(context);
		if (regId.length() == 0) {
			StringBuilder senders = new StringBuilder();
			for (String sender : senderIds)
				senders.append(senders.length() > 0 ? "," : "").append(sender);
			regId = "local-" + senders + "-" + UUID.randomUUID();
			getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
		}
		Intent intent = new Intent(GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		intent.putExtra(GCMConstants.EXTRA_REGISTRATION_ID, regId);
		GCMBroadcastReceiver.deliver(context, intent);
	}

	public static void unregister(Context context) {
		getPreferences(context).edit().remove(PROPERTY_REG_ID).putBoolean(PROPERTY_ON_SERVER, false).commit();
		Intent intent = new Intent(GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		intent.putExtra(GCMConstants.EXTRA_UNREGISTERED, context.getPackageName());
		GCMBroadcastReceiver.deliver(context, intent);
	}

	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static boolean isRegistered(Context context) {
		return getRegistrationId(context).length() > 0;
	}

	public static boolean isRegisteredOnServer(Context context) {
		return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
