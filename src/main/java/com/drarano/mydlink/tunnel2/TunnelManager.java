package com.drarano.mydlink.tunnel2;

import com.drarano.framework.nusp.NvrListener;
import com.drarano.framework.core.tunnel.CameraSettings;
import com.drarano.framework.core.tunnel.TunnelListener;
import com.drarano.framework.log.Logger;
import com.drarano.mydlink.config.BaseConfig;
import com.drarano.mydlink.tunnel.TunnelErrorCode;

public class TunnelManager {
	
	static TunnelManager instance;
	
	CameraSettings tunnel;
	BaseConfig device;
	TunnelEventListener eventListener;
	NvrListener callback;
	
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
		
		tunnel.addListener(eventListener);
		this.callback = callback;
		tunnel.startTunnel(device, false, 4);
	}
	
	public void disconnect() {
		releaseTunnel();
	}
	
	public CameraSettings.Endpoint getTunnelState() {
		return tunnel.getEndpoint(Integer.valueOf(device.getTunnelId()));
	}
	
	public void clearCallback() {
		callback = null;
	}
	
	public void setCallback(NvrListener callback) {
		this.callback = callback;
	}
	
	private void releaseTunnel() {
        if (tunnel != null) {
            tunnel.removeListener(eventListener);
            tunnel.stopTunnel(device.getTunnelId());
        }
    }
	
	class TunnelEventListener implements TunnelListener {

		@Override
		public void onEvent(int id, Object obj) {
			Logger.info("NvrTunnelMgr", "TunnelEvent.onEventRcv",
                    String.format("%d -- ", id));
			
			if (id != TunnelManager.this.device.getTunnelId()) {
                return;
            }
			
			CameraSettings.Event event = null;
			try {
				event = (CameraSettings.Event) obj;
			} catch (Exception ex) {
			}

			if (event != null) {
				if (event.getErrorCode() == TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR) {
					TunnelManager.this.callback.onEvent(1000, null);
				} else {
					TunnelManager.this.callback.onEvent(1001, null);
				}
			}
		}
		
	}
	
}
