package com.drarano.framework.core.tunnel;

/**
 * Receives CameraSettings' tunnel events: id is the tunnel's device id, event a
 * CameraSettings.TunnelEvent. Called on the tunnel's worker thread.
 */
public interface TunnelEventListener {

	void onTunnelEvent(int id, Object event);
}
