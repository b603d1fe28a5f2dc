package com.jalsalor.debug;

import android.util.Log;

/**
 * The app's log calls. Each goes to logcat under the caller's tag; MonitorService copies logcat
 * to a file when SmartTool.isLog2File is on.
 */
public class LogEx {

	public static void d(String tag, String msg) {
		Log.d(tag, msg == null ? "null" : msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg == null ? "null" : msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg == null ? "null" : msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg == null ? "null" : msg);
	}
}
