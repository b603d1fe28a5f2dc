/*
 * Finds or opens a tunnel for a device and reports its connection settings through a
 * ResultCallback. requestTunnel answers at once when the tunnel already exists. Otherwise it
 * starts one and waits for listener events, which onTunnelEvent passes to a Handler, so the result
 * arrives on that Handler's thread. A busy flag allows only one request at a time, and pendingId
 * ties incoming events to that request. attach must come before requestTunnel, and detach stops
 * listening and drops the callback.
 */
package com.drarano.mydlink.cnvr.events;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.drarano.framework.core.tunnel.CameraSettings;
import com.drarano.framework.core.tunnel.TunnelEventListener;
import com.drarano.mydlink.TunnelWorker;
import com.drarano.mydlink.cnvr.device.model.DeviceWithInfo;

public class TunnelController implements TunnelEventListener
{
	public static class TunnelConfig {
		public TunnelWorker.TunnelState mode = TunnelWorker.TunnelState.LOCAL;
		public String host = "";
		public int httpPort = 80;
		public int httpsPort = 443;
		public int streamPort = 80;
		public int connectionId;
	}
		
	private ResultCallback callback;
	private CameraSettings tunnel;
	/**
	 * Compared with int ids, so it is unboxed and matched by value; it is reset to 0 once a result
	 * is delivered.
	 */
	private Integer pendingId = 0;
	/**
	 * While true, requestTunnel returns with no callback. Both notifyResult forms and detach clear
	 * it.
	 */
	private boolean busy = false;
	/**
	 * Created together with the controller, so it runs on the Looper of the thread that constructs
	 * it.
	 */
	private ConnStateHandler handler = new ConnStateHandler();
	
	public TunnelController() {
	}
	
	public void attach(CameraSettings tunnel, ResultCallback callback) {
		this.tunnel = tunnel;
		if (this.tunnel != null)
			this.tunnel.addListener(this);
		
		this.callback = callback;
	}
	
	public void detach() {
		if (tunnel!= null)
			tunnel.removeListener(this);
		
		callback = null;
		busy = false;
	}
	
	private TunnelConfig buildTunnelConfig(CameraSettings.TunnelInfo targetTunnel) {
		TunnelConfig config = new TunnelConfig();
		config.connectionId = targetTunnel.getId();
		config.host = targetTunnel.getHost();
		config.httpPort = targetTunnel.getPort(1);
		config.httpsPort = targetTunnel.getPort(2);
		config.streamPort = targetTunnel.getStreamPort(1);
		config.mode = targetTunnel.getMode();
		return config;
	}
	
	public void requestTunnel(DeviceWithInfo device) {
		if (busy)
			return;
		
		// Fails at once, leaving busy false, if attach supplied no tunnel or the device is null.
		if (tunnel == null || device == null) {
			notifyResult(false, null);
			return;
		}
		
		busy = true;

		pendingId = device.config.getTunnelId();
		CameraSettings.TunnelInfo targetTunnel = tunnel.getTunnel(pendingId);
		if (targetTunnel != null) {
			TunnelConfig config = buildTunnelConfig(targetTunnel);
			notifyResult(true, pendingId, config);
			return;
		}

		// no tunnel yet: open one, the result arrives through onTunnelEvent
		tunnel.startTunnel(device.config, true);
	}
	
	private void notifyResult(boolean isSuccess, int id, TunnelConfig config) {
		busy = false;
		
		// busy is cleared even for a stale id, but only the pending request reaches the callback.
		if (pendingId != id)
			return;
		
		pendingId = 0;
		notifyResult(isSuccess, config);
	}	
	
	private void notifyResult(boolean isSuccess, TunnelConfig config) {
		busy = false;
		
		if (callback != null)
			callback.onTunnelResult(isSuccess, config);		
	}	
	
	@Override
	public void onTunnelEvent(int id, Object obj)
	{
		try
		{
			// Events for other tunnels are ignored, and an object of the wrong type lands in the
			// catch.
			if (id == pendingId)
			{
                CameraSettings.TunnelEvent event = (CameraSettings.TunnelEvent) obj;
				if (event != null)
					handler.obtainMessage(id, event).sendToTarget();
			}
		}
		catch (Exception e)
		{
			android.util.Log.e("TunnelCtrl", "onEventRcv Exception");
			e.printStackTrace();
		}	    
	}

	class ConnStateHandler extends Handler {
		public void handleMessage(android.os.Message msg) {
			if (msg.obj instanceof CameraSettings.TunnelEvent)
			{
				boolean isSuccess = false;
				TunnelConfig config = null;			
				
				CameraSettings.TunnelEvent event = (CameraSettings.TunnelEvent) msg.obj;
				int id = msg.what;
				// Only READY counts as success; any other state ends the request with a null
				// config.
				switch(event.getState())
				{
					case TUNNEL_CONN_STATE_READY:
						isSuccess = true;
						CameraSettings.TunnelInfo targetTunnel = tunnel.getTunnel(id);
						config = buildTunnelConfig(targetTunnel);
						break;
				}
				notifyResult(isSuccess, id, config);
			}			
			super.handleMessage(msg);
		}
	}

	private Handler messageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
			android.util.Log.i("Cam", "mMsgHandler " + msg.obj);
			// msg.obj must be non-null and its text must parse as an integer, or this line throws.
			switch(Integer.valueOf(msg.obj.toString()))
			{
				case 4:
					android.util.Log.i("Cam", "mMsgHandler " + msg.obj);
					break;			
			}
        }
    };
}
