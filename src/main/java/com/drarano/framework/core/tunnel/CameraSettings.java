package com.drarano.framework.core.tunnel;

import android.content.Context;

import com.drarano.mydlink.TunnelWorker;
import com.drarano.mydlink.TunnelWorker.ConnectionState;
import com.drarano.mydlink.TunnelWorker.ConnectionType;
import com.drarano.mydlink.TunnelWorker.ErrorCode;
import com.drarano.mydlink.TunnelWorker.TunnelState;
import com.drarano.mydlink.config.BaseConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's tunnels to its devices, one TunnelWorker per device id (BaseConfig.getTunnelId()).
 * startTunnel finds the local, remote or relay path on a worker thread; every state change goes
 * to the listeners as a TunnelEvent (but the worker's NOT_READY that opens each attempt: the
 * screens take that state for a device that failed), and getTunnel gives the address and ports of
 * a ready tunnel.
 * MainActivity publishes the one instance as "id_tunnel_ctrl".
 */
public class CameraSettings {

	private final Context context;
	private final ConcurrentHashMap<Integer, TunnelWorker> workers = new ConcurrentHashMap<Integer, TunnelWorker>();
	private final ConcurrentHashMap<Integer, BaseConfig> devices = new ConcurrentHashMap<Integer, BaseConfig>();
	private final List<TunnelEventListener> listeners = new ArrayList<TunnelEventListener>();

	/** One state change of a device's tunnel. */
	public static class TunnelEvent {
		private final int id;
		private final ConnectionState state;
		private final ConnectionType type;
		private final ErrorCode errorCode;

		public TunnelEvent(int id, ConnectionState state, ConnectionType type, ErrorCode errorCode) {
			this.id = id;
			this.state = state;
			this.type = type;
			this.errorCode = errorCode;
		}

		public int getId() {
			return id;
		}

		public ConnectionState getState() {
			return state;
		}

		public ConnectionType getType() {
			return type;
		}

		public ErrorCode getErrorCode() {
			return errorCode;
		}
	}

	/** Where a ready tunnel answers: the host and, per service type, the port. */
	public static class TunnelInfo {
		private final int id;
		private final TunnelWorker worker;
		private final BaseConfig device;

		TunnelInfo(int id, TunnelWorker worker, BaseConfig device) {
			this.id = id;
			this.worker = worker;
			this.device = device;
		}

		public int getId() {
			return id;
		}

		public TunnelState getMode() {
			return worker.getState();
		}

		/**
		 * The device's local or remote address, or the loopback address a relay tunnel ends in.
		 */
		public String getHost() {
			switch (worker.getState()) {
			case LOCAL:
				return device.getLocalIp();
			case REMOTE:
				return device.getRemoteIp();
			default:
				return "127.0.0.1";
			}
		}

		/**
		 * The port of a service type (1 http, 2 https, 4 upview, 8 upplay, ...), 0 when the
		 * tunnel is not ready.
		 */
		public int getPort(int serviceType) {
			return worker.getTunnel(serviceType);
		}

		/**
		 * The stream ports: 1 gives the port of the service the tunnel was opened for (its lowest
		 * service type: a camera's http port, an NVR's upview port), 2 the upplay port.
		 */
		public int getStreamPort(int index) {
			return worker.getTunnel(index == 2 ? 8 : Integer.lowestOneBit(device.getServiceTypes()));
		}

		public TunnelWorker getWorker() {
			return worker;
		}
	}

	public CameraSettings(Context context) {
		this.context = context.getApplicationContext();
	}

	public void addListener(TunnelEventListener listener) {
		synchronized (listeners) {
			if (listener != null && !listeners.contains(listener))
				listeners.add(listener);
		}
	}

	public void removeListener(TunnelEventListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public void startTunnel(BaseConfig device, boolean multiTunnel) {
		startTunnel(device, multiTunnel, device.getServiceTypes());
	}

	/**
	 * Opens the device's tunnel for the given service types (TunnelWorker's bits) on a worker
	 * thread. A tunnel already ready is reported ready again at once.
	 */
	public void startTunnel(final BaseConfig device, boolean multiTunnel, int serviceTypes) {
		final int id = device.getTunnelId();
		TunnelWorker worker = workers.get(id);
		if (worker != null && devices.get(id) == device && isReady(worker)) {
			notifyListeners(new TunnelEvent(id, ConnectionState.TUNNEL_CONN_STATE_READY, typeOf(worker.getState()),
					ErrorCode.TUNNEL_ERROR_CODE_NO_ERROR));
			return;
		}
		if (worker != null) {
			worker.stopTunnel(false);
		} else {
			worker = new TunnelWorker();
			worker.setContext(context);
		}
		device.setServiceTypes(serviceTypes);
		worker.setDevice(device);
		worker.setMultiTunnel(multiTunnel);
		worker.setListener(new TunnelWorker.TunnelListener() {
			@Override
			public void onStateChanged(BaseConfig deviceInfo, ConnectionState connState, ConnectionType connType,
					ErrorCode errorCode) {
				if (connState != ConnectionState.TUNNEL_CONN_STATE_NOT_READY)
					notifyListeners(new TunnelEvent(id, connState, connType, errorCode));
			}

			@Override
			public void onDeviceReady(BaseConfig deviceInfo) {
			}
		});
		workers.put(id, worker);
		devices.put(id, device);
		final TunnelWorker w = worker;
		new Thread("CameraSettings-" + id) {
			@Override
			public void run() {
				w.createTunnel();
			}
		}.start();
	}

	public void stopTunnel(int id) {
		TunnelWorker worker = workers.remove(id);
		devices.remove(id);
		if (worker != null)
			worker.stopTunnel();
	}

	/**
	 * The ready tunnel of a device id, null when there is none.
	 */
	public TunnelInfo getTunnel(int id) {
		TunnelWorker worker = workers.get(id);
		BaseConfig device = devices.get(id);
		if (worker == null || device == null || !isReady(worker))
			return null;
		return new TunnelInfo(id, worker, device);
	}

	public TunnelWorker getTunnelWorker(Integer id) {
		return id == null ? null : workers.get(id);
	}

	private static boolean isReady(TunnelWorker worker) {
		TunnelState state = worker.getState();
		return state == TunnelState.LOCAL || state == TunnelState.REMOTE || state == TunnelState.RELAY;
	}

	private static ConnectionType typeOf(TunnelState state) {
		switch (state) {
		case LOCAL:
			return ConnectionType.TUNNEL_CONN_TYPE_LOCAL;
		case REMOTE:
			return ConnectionType.TUNNEL_CONN_TYPE_REMOTE;
		case RELAY:
			return ConnectionType.TUNNEL_CONN_TYPE_RELAY;
		default:
			return ConnectionType.TUNNEL_CONN_TYPE_UNKNOW;
		}
	}

	private void notifyListeners(TunnelEvent event) {
		List<TunnelEventListener> copy;
		synchronized (listeners) {
			copy = new ArrayList<TunnelEventListener>(listeners);
		}
		for (TunnelEventListener listener : copy)
			listener.onTunnelEvent(event.getId(), event);
	}
}
