package com.drarano.mydlink.fcm;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * The app's push token over Firebase messaging. register asks for the token and hands it to the
 * listener; the token is kept here and in prefs "mydlink_fcm" key "fcm_token"; unregisterPush
 * deletes it. Incoming messages arrive in FcmService.
 */
public class FcmManager {

	private static final String TAG = "FcmManager";
	static final String PREFS = "mydlink_fcm";
	static final String KEY_TOKEN = "fcm_token";

	private static FcmManager instance;
	private String token = "";

	public static synchronized FcmManager getInstance() {
		if (instance == null) {
			instance = new FcmManager();
		}
		return instance;
	}

	/**
	 * Asks Firebase for the token. The listener gets it (or "" on failure) through
	 * onTokenReceived, then onRegistered with whether a token came.
	 */
	public void register(final Context context, final FcmListener listener) {
		final Context appContext = context.getApplicationContext();
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
			@Override
			public void onComplete(Task<String> task) {
				String result = "";
				if (task.isSuccessful() && task.getResult() != null) {
					result = task.getResult();
					setToken(result);
					appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
							.putString(KEY_TOKEN, result).commit();
				} else {
					Log.w(TAG, "getToken failed", task.getException());
				}
				if (listener != null) {
					listener.onTokenReceived(result);
					listener.onRegistered(result.length() > 0);
				}
			}
		});
	}

	/**
	 * Deletes the token at Firebase and here; the listener, if any, learns whether that
	 * succeeded.
	 */
	public void unregisterPush(final Context context, final FcmListener listener) {
		final Context appContext = context.getApplicationContext();
		FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task) {
				setToken("");
				appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
						.remove(KEY_TOKEN).commit();
				if (listener != null) {
					listener.onRegistered(task.isSuccessful());
				}
			}
		});
	}

	public synchronized String getToken() {
		return token;
	}

	public synchronized void setToken(String token) {
		this.token = token == null ? "" : token;
	}
}
