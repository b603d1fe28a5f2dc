package com.drarano.mydlink.fcm;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives the push messages. Each one is handed to the running app as the in-app broadcast
 * com.drarano.mydlink.lite20.mpnrsp with extras "num" (the device's mydlink id) and "msg" (the
 * text), which MainActivity.MpnReceiver shows. A new token is kept by FcmManager.
 */
public class FcmService extends FirebaseMessagingService {

	private static final String TAG = "FcmService";
	public static final String ACTION_MPN = "com.drarano.mydlink.lite20.mpnrsp";

	@Override
	public void onMessageReceived(RemoteMessage message) {
		Map<String, String> data = message.getData();
		String num = data.get("num");
		String msg = data.get("msg");
		Log.i(TAG, "push for " + num);
		if (msg == null) {
			return;
		}
		Intent intent = new Intent(ACTION_MPN);
		intent.setPackage(getPackageName());
		intent.putExtra("num", num == null ? "" : num);
		intent.putExtra("msg", msg);
		sendBroadcast(intent);
	}

	@Override
	public void onNewToken(String token) {
		FcmManager.getInstance().setToken(token);
		getSharedPreferences(FcmManager.PREFS, MODE_PRIVATE).edit()
				.putString(FcmManager.KEY_TOKEN, token).commit();
	}
}
