/*
 * Holds two process-wide port numbers in public static fields, both zero until set.
 */
package com.drarano.mydlink.net;

public class RuntimeConfig {

	public static int primaryPort = 0;
	public static int secondaryPort = 0;

	public static void setPrimaryPort(int port) {

		primaryPort = port;

	}

	public static void setSecondaryPort(int port) {

		secondaryPort = port;

	}

}
