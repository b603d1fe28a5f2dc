/*
 * Groups six status message constants in a nested enum, with no behavior.
 */
package com.drarano.mydlink.login;

public class StatusMessages {

	public enum StatusMessage {
		MSG_OFFLINE_ON,
		MSG_OFFLINE_OFF,
		MSG_CONNECT_FAIL,
		MSG_CONNECTING,
		MSG_CLOSEDLG,
		MSG_READY_PLAY;
	}
	
}
