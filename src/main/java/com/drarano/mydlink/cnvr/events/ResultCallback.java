/*
 * Receives a tunnel request's outcome; config is null whenever isSuccess is false.
 */
package com.drarano.mydlink.cnvr.events;

public interface ResultCallback {
	void onTunnelResult(boolean isSuccess, TunnelController.TunnelConfig config);
}
