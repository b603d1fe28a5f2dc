/*
 * Static logging front end that writes through android.util.Log under one tag. Each level is
 * switched on at call time by its own system property. isEnabled also creates the lazily built
 * instance, which the logging methods then use to format lines as module::method:message.
 */
package com.drarano.framework.log;

import android.util.Log;

public class Logger {
	public static String tagProperty = "srd1log";
	public static String infoProperty = "key_i";
	public static String verboseProperty = "key_v";
	public static String debugProperty = "key_d";
	public static String errorProperty = "key_e";
	
	/**
	 * Replaced in the constructor by the value of the tagProperty system property when it is set.
	 */
	private static String logTag = "SRD1";
	private static Logger instance = null;
	
	private Logger() {
		
		String tag = System.getProperty(tagProperty, logTag);
		if(tag != null)
			logTag = tag;
	}
	
	// level flags: 1 = info, 2 = verbose, 4 = debug, 8 = error
	public static boolean isEnabled(int level) {
		// Creating the instance here ensures instance is non-null when info, verbose, debug or
		// error call its format methods right after this check.
		if(instance == null) instance = new Logger();
		
		String value = "0";
		switch(level) {
			case 1:
				value = System.getProperty(infoProperty, "0");
			break;
			
			case 2:
				value = System.getProperty(verboseProperty, "0");
			break;
			
			case 4:
				value = System.getProperty(debugProperty, "0");
			break;
			
			case 8:
				value = System.getProperty(errorProperty, "0");
			break;
		}
		
		// Only the exact string "1" enables a level. A level other than 1, 2, 4 or 8 keeps "0" and
		// is always off.
		if(value.equals("1"))
			return true;
		else
			return false;
	}
	
	public static void info(String module, String methodName, String msg) {
		if(isEnabled(1))
			Log.i(logTag, instance.formatMessage(module, methodName, msg));
	}
	
	public static void verbose(String module, String methodName, String msg) {
		if(isEnabled(2))
			Log.v(logTag, instance.formatMessage(module, methodName, msg));
	}
	
	public static void debug(String module, String methodName, String msg) {
		if(isEnabled(4))
			Log.d(logTag, instance.formatMessage(module, methodName, msg));
	}
	
	public static void error(String module, String methodName, String msg) {
		if (isEnabled(8)) {
			// Index 1 of a fresh stack trace is the method that called error, so the line number
			// logged is the caller's.
			StackTraceElement caller = new Throwable().getStackTrace()[1];
			Log.e(logTag, instance.formatWithLine(module, methodName, msg, caller.getLineNumber()));
		}
	}

	private String formatMessage(String module, String methodName, String msg) {
		// For example, module "BLECtrl", method "onConnect" and message "dev" give
		// "BLECtrl::onConnect:dev". A null module or method gives an empty string.
		if (module == null || methodName == null) return "";
		if (msg == null)
			return module + "::" + methodName + ":";
		return module + "::" + methodName + ":" + msg;
	}
	
	private String formatWithLine(String module, String methodName, String msg, int line) {
		if (module == null || methodName == null) return "";
		if (msg == null)
			return module + "::" + methodName + ":(" + line + ")";
		// The caller's line number sits in parentheses before the message, for example
		// "BLECtrl::onConnect:(42)dev".
		return module + "::" + methodName + ":(" + line + ")" + msg;
	}
}
