/*
 * Stand-in for the GCM client helper's receiver (see GCMRegistrar): declared in the manifest for
 * the REGISTRATION and RECEIVE actions, it hands each intent to the app's GCMIntentService
 * (<package>.GCMIntentService), as the library's receiver does.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		deliver(context, intent);
	}

	static void deliver(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
		context.startService(service);
	}
}
