package com.drarano.media.log;

import android.util.Log;

/**
 * Log of the media classes. log() writes a message under the "MediaLog" tag and keeps it as the
 * last message; describe() gives an event name together with that last message, for error events.
 */
public class MediaLog {
	private static final String TAG = "MediaLog";
	private static String lastMessage = "";

	public static synchronized void log(String message) {
		lastMessage = message == null ? "" : message;
		Log.i(TAG, lastMessage);
	}

	public static synchronized String describe(String event) {
		return lastMessage.length() == 0 ? event : event + ": " + lastMessage;
	}
}
