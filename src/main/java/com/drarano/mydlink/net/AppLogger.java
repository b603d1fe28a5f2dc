/*
 * Prints timestamped log lines tagged with a model and function name through ConsoleLog, filtered
 * by the static logLevel: errors need at least 1, debug messages at least 4.
 */
package com.drarano.mydlink.net;

import com.drarano.mydlink.tunnel.TunnelCallback;

import java.util.Calendar;

public class AppLogger {

	public static int logLevel = 4; // 1: Error, 4: Debug
	public static TunnelCallback logSink = null;

	private static synchronized void writeEntry(String logMsg) {
		Calendar cal = Calendar.getInstance();
		// The 1$ index reuses the single Calendar argument for every date and time field.
		logMsg = String.format("[%1$tY-%1$tm-%1$td %1$tT] ", cal) + logMsg;

		ConsoleLog.print(logMsg);
	}

	public static synchronized void logError(String model, String function, Exception ex) {
		// Error
		if (1 <= logLevel) {
			StackTraceElement ste = ex.getStackTrace()[0];
			writeEntry("[" + model + "][" + function + "] Error=" + ex.getMessage() + ", " + ste.getLineNumber() + ":" + ste.getMethodName());
		}
	}

	public static synchronized void logMessage(String model, String function, String message) {
		// Debug
		if (4 <= logLevel) {
			writeEntry("[" + model + "][" + function + "]" + message);
		}
	}

}
