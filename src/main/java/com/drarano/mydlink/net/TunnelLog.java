package com.drarano.mydlink.net;

import android.util.Log;

/**
 * Tagged log lines of the tunnel worker.
 */
public class TunnelLog {

	public static void log(String tag, String message) {
		Log.i(tag, String.valueOf(message));
	}
}
