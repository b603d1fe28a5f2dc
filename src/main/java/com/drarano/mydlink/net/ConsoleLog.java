/*
 * Writes messages to the Android log under one tag: log at debug level, print at info.
 */
package com.drarano.mydlink.net;

import android.util.Log;

/**
 * Debug output of the tunnel layer.
 */
public class ConsoleLog {

	private static final String TAG = "ConsoleLog";

	public static void log(String message) {
		Log.d(TAG, String.valueOf(message));
	}

	public static void print(String message) {
		Log.i(TAG, String.valueOf(message));
	}
}
