/*
 * Holds one process-wide tunnel. open stores a CameraSettings and a device config, connect
 * attaches an internal listener and starts the tunnel, and disconnect stops it. The listener keeps
 * only events for the device's tunnel id and reports them to the current NvrListener as 1000 when
 * there is no error, or 1001 otherwise. open must come before connect and getTunnelState, since
 * both read the stored tunnel and device.
 */
package com.drarano.mydlink.tunnel2;

import com.drarano.framework.nusp.NvrListener;
import com.drarano.framework.core.tunnel.CameraSettings;
import com.drarano.framework.log.Logger;
import com.drarano.mydlink.config.BaseConfig;
import com.drarano.mydlink.TunnelWorker;

public class TunnelManager {
	
	static TunnelManager instance;
	
	CameraSettings tunnel;
	BaseConfig device;
	TunnelEventListener eventListener;
	NvrListener callback;
	
	/**
	 * The instance is created lazily on the first call, without locking.
	 */
	public static TunnelManager getInstance() {
		if (instance == null) {
			instance = new TunnelManager();
		}
		
		return instance;
	}
	
	public CameraSettings getTunnel() {
		return tunnel;
	}
	
	public void open(CameraSettings tunnel, BaseConfig device) {
		this.tunnel = tunnel;
		this.device = device;
	}
	
	public void close() {
		tunnel = null;
		device = null;
	}
	
	public void connect(NvrListener callback) {
		if (eventListener == null) {
			eventListener = new TunnelEventListener();
		}
		
		// The same listener instance is reused on every connect.
		tunnel.addListener(eventListener);
		this.callback = callback;
		tunnel.startTunnel(device, false, 4);
	}
	
	public void disconnect() {
		releaseTunnel();
	}
	
	public CameraSettings.TunnelInfo getTunnelState() {
		// Looks up the tunnel info by the device's tunnel id, so open must have been called first.
		return tunnel.getTunnel(Integer.valueOf(device.getTunnelId()));
	}
	
	public void clearCallback() {
		callback = null;
	}
	
	public void setCallback(NvrListener callback) {
		this.callback = callback;
	}
	
	/** Stops the NVR's tunnel and forgets it, its device and its callback. */
	public void releaseAll() {
		releaseTunnel();
		clearCallback();
		close();
	}
	
	private void releaseTunnel() {
        if (tunnel != null) {
            tunnel.removeListener(eventListener);
            tunnel.stopTunnel(device.getTunnelId());
        }
    }
	
	class TunnelEventListener implements com.drarano.framework.core.tunnel.TunnelEventListener {

		@Override
		public void onTunnelEvent(int id, Object obj) {
			Logger.info("NvrTunnelMgr", "TunnelEvent.onEventRcv",
                    String.format("%d -- ", id));
			
			// Events for any other tunnel are dropped.
			if (id != TunnelManager.this.device.getTunnelId()) {
                return;
            }
			
			CameraSettings.TunnelEvent event = null;
			// A payload that is not a TunnelEvent leaves event null, and the event is dropped.
			try {
				event = (CameraSettings.TunnelEvent) obj;
			} catch (Exception ex) {
			}

			// Read once into a local, so the null check and the call use the same value.
			NvrListener cb = TunnelManager.this.callback;
			if (event != null && cb != null) {
				if (event.getErrorCode() == TunnelWorker.ErrorCode.TUNNEL_ERROR_CODE_NO_ERROR) {
					cb.onEvent(1000, null);
				} else {
					cb.onEvent(1001, null);
				}
			}
		}
		
	}
	
}
