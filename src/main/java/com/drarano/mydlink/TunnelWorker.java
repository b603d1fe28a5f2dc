package com.drarano.mydlink;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.drarano.mydlink.config.BaseConfig;
import com.drarano.mydlink.errors.CommandException;
import com.drarano.mydlink.errors.ConfigException;
import com.drarano.mydlink.errors.CryptoException;
import com.drarano.mydlink.errors.LoginException;
import com.drarano.mydlink.errors.NetworkException;
import com.drarano.mydlink.errors.ParamException;
import com.drarano.mydlink.errors.ProtocolException2;
import com.drarano.mydlink.errors.ResponseException;
import com.drarano.mydlink.errors.StorageException;
import com.drarano.mydlink.errors.TimeoutException;
import com.drarano.mydlink.net.ConnectMode;
import com.drarano.mydlink.net.ConsoleLog;
import com.drarano.mydlink.net.DeviceInfo;
import com.drarano.mydlink.net.DeviceQuery;
import com.drarano.mydlink.net.HttpClientHelper;
import com.drarano.mydlink.net.RelayConfig;
import com.drarano.mydlink.net.TunnelLog;
import com.drarano.mydlink.tunnel.TunnelManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

public class TunnelWorker {

	/**
	 * Attempt state, read and written only through the synchronized getState and setState. UNKNOW
	 * means an attempt is running and no path has won yet; tryConnectMode only connects, and the
	 * relay thread only reports success, while the state is UNKNOW.
	 */
	public enum TunnelState {
		INIT, UNKNOW, LOCAL, REMOTE, RELAY
	}

	/**
	 * Values passed to onStateChanged: NOT_READY when an attempt starts, READY when a path wins,
	 * ERROR on a failed attempt or lost keep-alive, CLOSED when a tunnel is stopped or
	 * TunnelManager no longer knows it.
	 */
	public enum ConnectionState {
		TUNNEL_CONN_STATE_ERROR, TUNNEL_CONN_STATE_NOT_READY, TUNNEL_CONN_STATE_READY, TUNNEL_CONN_STATE_CLOSED
	}

	/**
	 * Path reported with each state change; the values line up by name with TunnelState.
	 */
	public enum ConnectionType {
		TUNNEL_CONN_TYPE_INIT, TUNNEL_CONN_TYPE_UNKNOW, TUNNEL_CONN_TYPE_LOCAL, TUNNEL_CONN_TYPE_REMOTE, TUNNEL_CONN_TYPE_RELAY
	}

	/**
	 * Codes for onStateChanged. The relay and multi-tunnel threads map each checked exception from
	 * connectTunnel to one fixed code here, and any other exception to CONNECT_TIMEOUT.
	 */
	public enum ErrorCode {
		TUNNEL_ERROR_CODE_NO_ERROR, TUNNEL_ERROR_CODE_INTERNAL_ERROR, TUNNEL_ERROR_CODE_CONNECT_TIMEOUT, TUNNEL_ERROR_CODE_MAX_USERS, TUNNEL_ERROR_CODE_RELAY_SERVER_FULL, TUNNEL_ERROR_CODE_DEVICE_NOT_READY, TUNNEL_ERROR_CODE_DEVICE_NOT_READY_TUNNEL_MSG_NOT_SENT, TUNNEL_ERROR_CODE_MAC_MISSMATCH, TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER, TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_UNEXPECTED_CONTENT, TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_ESTABLISH_FAIL, TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_INVALID_INFORMATION_1, TUNNEL_ERROR_CODE_FOR_CLEAN, TUNNEL_ERROR_CODE_UNKNOWN
	};

	/**
	 * Receiver of progress. Both callbacks are invoked on worker threads while the TunnelWorker
	 * lock is held, so blocking inside one also blocks getState and setState for every other
	 * thread.
	 */
	public interface TunnelListener {

		void onStateChanged(BaseConfig deviceInfo, ConnectionState connState,
				ConnectionType connType, ErrorCode errorCode);

		/**
		 * Called once per createTunnel right after DeviceQuery.queryDevice returns, even when the
		 * attempt then turns out to be cancelled.
		 */
		void onDeviceReady(BaseConfig deviceInfo);

	}

	/**
	 * Used only to reach the TunnelWorker SharedPreferences file; when null, saving and loading
	 * connection modes is skipped or fails inside a caught exception.
	 */
	private Context context;
	/**
	 * Static, so shared by every TunnelWorker: the last relay mode that succeeded, keyed by the
	 * device's mydlinkNo. tryConnectMode writes it under the map's own lock; connectTunnel reads
	 * it only for logging.
	 */
	private static HashMap<Integer, ConnectMode> connectModes = new HashMap<Integer, ConnectMode>();

	/**
	 * Preference keys and values. LAST_CONNECTION_KEY holds the combined verdict written by
	 * updateLastConnection; the other four are per-slot markers that saveConnectMode stores under
	 * TunnelWorker0 and TunnelWorker1 and that connectTunnel reads back as the verdict.
	 */
	final String LAST_CONNECTION_KEY = "LastConnection";
	final String LEGACY_FIRST = "Legacy20472048First";
	final String HTTP_TUNNEL_FIRST = "HttpTunnelFirst";
	final String LEGACY_SUCCESS = "Legacy20472048Success";
	final String HTTP_TUNNEL_SUCCESS = "HttpTunnelSuccess";
	/**
	 * Device whose paths are probed; set by setDevice and read by every attempt thread without
	 * copying.
	 */
	private BaseConfig deviceInfo;
	/**
	 * Owns the relay tunnels and local proxies; each tunnel is addressed by the bid of its
	 * DeviceInfo slot.
	 */
	private TunnelManager xStunt;

	private TunnelListener listener;

	/**
	 * Threads of the current attempt, replaced by each createTunnel. interruptByState and
	 * stopAllThreads interrupt them, and the relay thread joins the local and remote ones.
	 */
	private TunnelThread localThread;
	private TunnelThread remoteThread;
	private TunnelThread relayThread;
	/**
	 * Per-slot relay connectors used only in multi-tunnel mode; a slot that fails interrupts the
	 * other.
	 */
	private MultiTunnelThread multiTunnelZero;
	private MultiTunnelThread multiTunnelOne;

	/**
	 * Keep-alive monitor started after a relay success and stopped through setRunning(false).
	 */
	private ListenTunnelStateThread listenThread;

	/**
	 * Attempt generation. Threads capture it when created and only change state while it still
	 * matches; stopTunnel and cleanupTunnel increment it so every in-flight thread of the attempt
	 * becomes stale.
	 */
	private int tunnelIndex;
	private TunnelState state;

	/**
	 * A slot counts as lost once its keep-alive failure count is strictly greater than this value.
	 */
	private int maxKeepAliveFails;

	/**
	 * Request for two parallel relay tunnels; it is honoured only while the device status has bit
	 * 0x10, and isMultiTunnelActive clears it otherwise.
	 */
	private boolean multiTunnel = false;

	/**
	 * Starts in INIT with its own TunnelManager and no listener; createTunnel reads deviceInfo at
	 * once, so setDevice has to run first.
	 */
	public TunnelWorker() {
		TunnelLog.log("TunnelWorker", "TunnelWorker version: 1.6.0");
		xStunt = new TunnelManager();
		listener = null;
		tunnelIndex = 0;
		state = TunnelState.INIT;
	}

	/**
	 * Takes effect on the next relay attempt. If the device lacks status bit 0x10,
	 * isMultiTunnelActive resets the flag to false, so it must be set again afterwards.
	 */
	public void setMultiTunnel(boolean multiTunnel) {
		this.multiTunnel = multiTunnel;
	}

	/**
	 * Runs the callback on the calling thread with this object's lock held.
	 */
	private synchronized void notifyDevice(BaseConfig deviceInfo) {
		if (listener != null) {
			listener.onDeviceReady(deviceInfo);
		}
	}

	/**
	 * Runs from setState with the lock held. A LOCAL win stops the remote probe, the relay thread
	 * and the multi-tunnel threads; a REMOTE win stops relay and multi-tunnel work but leaves the
	 * local probe, whose run refuses to replace REMOTE. Other states interrupt nothing, so
	 * setState(INIT) never cancels a running attempt.
	 */
	private void interruptByState() {
		switch (getState()) {
		case INIT:
			break;
		case REMOTE:
			relayThread.interrupt();
			if (isMultiTunnelActive()) {
				if (multiTunnelZero != null) {
					multiTunnelZero.interrupt();
				}
				if (multiTunnelOne != null) {
					multiTunnelOne.interrupt();
				}
			}
			break;
		case LOCAL:
			remoteThread.interrupt();
			relayThread.interrupt();
			if (isMultiTunnelActive()) {
				if (multiTunnelZero != null) {
					multiTunnelZero.interrupt();
				}
				if (multiTunnelOne != null) {
					multiTunnelOne.interrupt();
				}
			}
			break;
		case RELAY:
		case UNKNOW:
			break;
		default:
			break;
		}
	}

	/**
	 * Interrupts every attempt thread that exists without waiting for it, and leaves state,
	 * tunnelIndex and the listen thread alone; cleanupTunnel relies on this.
	 */
	public void stopAllThreads() {
		try {
			if (localThread != null) {
				localThread.interrupt();
			}

			if (remoteThread != null) {
				remoteThread.interrupt();
			}
			if (isMultiTunnelActive()) {
				if (multiTunnelZero != null) {
					multiTunnelZero.interrupt();
				}
				if (multiTunnelOne != null) {
					multiTunnelOne.interrupt();
				}
			}
			if (relayThread != null) {
				relayThread.interrupt();
			}

		} catch (Exception e) {
		}

	}

	/**
	 * Changes the state and at once interrupts the losing paths; any exception from
	 * interruptByState, such as a thread field not yet created, is discarded so the state change
	 * itself always completes.
	 */
	private synchronized void setState(TunnelState state) {

		this.state = state;
		try {
			interruptByState();
		} catch (Exception e) {
		}
	}

	public synchronized TunnelState getState() {
		return state;
	}

	/**
	 * Same locking rule as notifyDevice: the listener runs on the worker thread that reports the
	 * change.
	 */
	private synchronized void notifyStateChange(BaseConfig deviceInfo,
			ConnectionState connState, ConnectionType connType,
			ErrorCode errorCode) {
		if (listener != null) {
			listener.onStateChanged(deviceInfo, connState, connType, errorCode);
		}
	}

	/**
	 * Maps a single service bit to a label used only in logs; 256, unknown values and combined
	 * bits all give an empty string.
	 */
	private String tunnelServiceName(int tunnelService) {
		String name = "";
		switch (tunnelService) {
		case 1:
			name = "TUNNEL_SERVC_TYPE_HTTP";
			break;
		case 2:
			name = "TUNNEL_SERVC_TYPE_HTTPS";
			break;
		case 4:
			name = "TUNNEL_SERVC_TYPE_UPVIEW";
			break;
		case 8:
			name = "TUNNEL_SERVC_TYPE_UPPLAY";
			break;
		case 16:
			name = "TUNNEL_SERVC_TYPE_SHAREPORT_HTTP";
			break;
		case 32:
			name = "TUNNEL_SERVC_TYPE_SHAREPORT_HTTPS";
			break;
		case 64:
			name = "TUNNEL_SERVC_TYPE_LIVEVIEW_HTTP";
			break;
		case 128:
			name = "TUNNEL_SERVC_TYPE_LIVEVIEW_HTTPS";
			break;
		case 512:
			name = "TUNNEL_SERVC_TYPE_DEFAULT_1";
			break;
		case 1024:
			name = "TUNNEL_SERVC_TYPE_DEFAULT_2";
			break;
		case 2048:
			name = "TUNNEL_SERVC_TYPE_SHAREPORT_DEFAULT";
			break;
		case 4096:
			name = "TUNNEL_SERVC_TYPE_LIVEVIEW_DEFAULT";
			break;
		}
		return name;
	}

	/**
	 * LAN-side port for one service bit. HTTP ports are stored as strings and parsed, so a
	 * non-numeric entry throws NumberFormatException; the other families are ints. Any value
	 * without a case gives 0.
	 */
	private int getTunnelPort(int tunnelService) {
		int port = 0;
		switch (tunnelService) {
		case 1:
			port = Integer.parseInt(deviceInfo.getHttpPorts()[0]);
			break;
		case 2:
			port = Integer.parseInt(deviceInfo.getHttpPorts()[1]);
			break;
		case 4:
			port = 5150;
			break;
		case 8:
			port = 5160;
			break;
		case 16:
			port = deviceInfo.getShareportPorts()[0];
			break;
		case 32:
			port = deviceInfo.getShareportPorts()[1];
			break;
		case 64:
			port = deviceInfo.getLiveviewPorts()[0];
			break;
		case 128:
			port = deviceInfo.getLiveviewPorts()[1];
			break;
		// 256 has a port here although tunnelServiceName gives it no label.
		case 256:
			port = deviceInfo.getRtspPorts()[0];
			break;
		case 512:
		case 1024:
			// For the DEFAULT bits, status bit 2 picks the HTTPS entry: status 0x12 has bit 2 set
			// and gives httpPorts[1], status 0x10 does not and gives httpPorts[0].
			if ((deviceInfo.getStatus() & 2) > 0)
				port = Integer.parseInt(deviceInfo.getHttpPorts()[1]);
			else
				port = Integer.parseInt(deviceInfo.getHttpPorts()[0]);
			break;
		case 2048:
			if ((deviceInfo.getStatus() & 2) > 0)
				port = deviceInfo.getShareportPorts()[1];
			else
				port = deviceInfo.getShareportPorts()[0];
			break;
		case 4096:
			if ((deviceInfo.getStatus() & 2) > 0)
				port = deviceInfo.getLiveviewPorts()[1];
			else
				port = deviceInfo.getLiveviewPorts()[0];
			break;
		}
		return port;
	}

	/**
	 * Remote counterpart of getTunnelPort: entries 2 and 3 of each array replace 0 and 1, RTSP
	 * uses entry 1, and UPVIEW and UPPLAY take the device's remote ports instead of the fixed 5150
	 * and 5160.
	 */
	private int getTunnelPortRemote(int tunnelService) {
		int port = 0;
		switch (tunnelService) {
		case 1:
			port = Integer.parseInt(deviceInfo.getHttpPorts()[2]);
			break;
		case 2:
			port = Integer.parseInt(deviceInfo.getHttpPorts()[3]);
			break;
		case 4:
			port = deviceInfo.getUpviewRemotePort();
			break;
		case 8:
			port = deviceInfo.getUpplayRemotePort();
			break;
		case 16:
			port = deviceInfo.getShareportPorts()[2];
			break;
		case 32:
			port = deviceInfo.getShareportPorts()[3];
			break;
		case 64:
			port = deviceInfo.getLiveviewPorts()[2];
			break;
		case 128:
			port = deviceInfo.getLiveviewPorts()[3];
			break;
		case 256:
			port = deviceInfo.getRtspPorts()[1];
			break;
		case 512:
		case 1024:
			if ((deviceInfo.getStatus() & 2) > 0)
				port = Integer.parseInt(deviceInfo.getHttpPorts()[3]);
			else
				port = Integer.parseInt(deviceInfo.getHttpPorts()[2]);
			break;
		case 2048:
			if ((deviceInfo.getStatus() & 2) > 0)
				port = deviceInfo.getShareportPorts()[3];
			else
				port = deviceInfo.getShareportPorts()[2];
			break;
		case 4096:
			if ((deviceInfo.getStatus() & 2) > 0)
				port = deviceInfo.getLiveviewPorts()[3];
			else
				port = deviceInfo.getLiveviewPorts()[2];
			break;
		}
		return port;
	}

	/**
	 * Port a client should use for one service in the current state: 0 while INIT or UNKNOW, the
	 * remote or LAN port for a direct path, or a local proxy port for RELAY. Example: state LOCAL,
	 * service 1 and httpPorts[0] of "80" give 80.
	 */
	public int getTunnel(int tunnelService) {
		int port = 0;
		ConsoleLog.log("getTunnel " + tunnelServiceName(tunnelService));
		TunnelState currentType = getState();
		switch (currentType) {
		case INIT:
		case UNKNOW:
			return port;
		case REMOTE:
			port = getTunnelPortRemote(tunnelService);
			break;
		case LOCAL:
			port = getTunnelPort(tunnelService);
			break;
		case RELAY:
			// Starts a TunnelManager proxy on slot 0 towards the device's LAN port for this
			// service, then asks which local port it bound; that bound port is what the caller
			// receives.
			int localPort = getTunnelPort(tunnelService);
			DeviceInfo info = deviceInfo.getTunnelInfo(0);
			xStunt.startProxy(info.getBid(), localPort,
					tunnelService);
			port = xStunt.getBindPort(info.getBid(), localPort);
			break;
		default:
			break;
		}
		ConsoleLog.log(currentType.name() + " " + tunnelServiceName(tunnelService)
				+ " " + port);
		return port;
	}

	/**
	 * Same as getTunnel, but the relay proxy is built on the given slot, 0 or 1. The parameter
	 * hides the tunnelIndex field, so here it is a slot number, not an attempt generation.
	 */
	public int getTunnelMulti(int tunnelService, int tunnelIndex) {
		int port = 0;
		ConsoleLog.log("getTunnel (MultiTunnel)" + tunnelServiceName(tunnelService));
		TunnelState currentType = getState();
		switch (currentType) {
		case INIT:
		case UNKNOW:
			return port;
		case REMOTE:
			port = getTunnelPortRemote(tunnelService);
			break;
		case LOCAL:
			port = getTunnelPort(tunnelService);
			break;
		case RELAY:
			int localPort = getTunnelPort(tunnelService);
			DeviceInfo info = deviceInfo.getTunnelInfo(tunnelIndex);
			xStunt.startProxy(info.getBid(), localPort,
					tunnelService);
			port = xStunt.getBindPort(info.getBid(), localPort);
			break;
		default:
			break;
		}
		ConsoleLog.log("(MultiTunnel:"+tunnelIndex+")" + currentType.name() + " "
				+ tunnelServiceName(tunnelService) + " " + port);
		return port;
	}

	/**
	 * True only while multiTunnel is requested and the device status has bit 0x10. A false result
	 * also clears multiTunnel, so later calls stay false; deviceInfo is read only while the flag
	 * is set.
	 */
	public boolean isMultiTunnelActive() {
		boolean active = false;
		if (multiTunnel && (deviceInfo.getStatus() & 0x10) > 0)
			active = true;
		else
			multiTunnel = false;
		return active;
	}

	/**
	 * Base for the probe and relay threads: holds the device and the attempt generation the thread
	 * belongs to, compared with the outer tunnelIndex before any state change.
	 */
	private abstract class TunnelThread extends Thread {
		protected BaseConfig device;
		protected int tunnelIndex;

		public TunnelThread(BaseConfig device, int tunnelIndex) {
			super();
			this.device = device;
			this.tunnelIndex = tunnelIndex;
		}

	}

	/**
	 * Probes every enabled service on the LAN address and claims LOCAL when all of them pass.
	 */
	private class LocalTunnelThread extends TunnelThread {
		/**
		 * When false, a failed probe changes nothing and the outcome is left to the relay thread;
		 * createTunnel always sets it false.
		 */
		private boolean shouldNotifyError;

		public void setNotifyOnError(boolean notify) {
			shouldNotifyError = notify;

		}

		public LocalTunnelThread(BaseConfig device, int tunnelIndex) {
			super(device, tunnelIndex);
		}

		/**
		 * Checks each service bit set in the device's service types in a fixed order and returns
		 * at the first failure, so the run lasts as long as the passing probes plus one failing
		 * one. Flags and MAC come from this thread's device, addresses and most ports from the
		 * outer deviceInfo; createTunnel passes the same object. With no bits set it returns true.
		 */
		private boolean checkLocalConnectivity() {

			boolean alive = false;

			// HTTP info pages must yield a MAC equal to the device's, ignoring case; a null or
			// empty parse fails the check.
			if ((device.getServiceTypes() & 1) > 0) {
				String url = String.format("http://%s:%d/common/info.cgi",
						deviceInfo.getLocalIp(), Integer
								.parseInt(deviceInfo.getHttpPorts()[0]));
				String mac = fetchMac(url, 3000);
				if (mac == null || "".equals(mac)
						|| !mac.toUpperCase().equals(device.getMacAddress().toUpperCase())) {
					return false;
				}

			}

			if ((device.getServiceTypes() & 2) > 0) {
				String url = String.format("https://%s:%d/common/info.cgi",
						deviceInfo.getLocalIp(), Integer
								.parseInt(deviceInfo.getHttpPorts()[1]));
				String mac = fetchMac(url, 3000);
				if (mac == null || "".equals(mac)
						|| !mac.toUpperCase().equals(device.getMacAddress().toUpperCase())) {
					return false;
				}
			}

			// UPPLAY and UPVIEW are checked with raw sockets on fixed ports 5160 and 5150 and a 10
			// s timeout; checkSocketPort looks for a marker line in the reply.
			if ((device.getServiceTypes() & 8) > 0) {
				if (!checkSocketPort(deviceInfo.getLocalIp(),
						5160, 10000))
					return false;
			}

			if ((device.getServiceTypes() & 4) > 0) {
				if (!checkSocketPort(deviceInfo.getLocalIp(),
						5150, 10000))
					return false;
			}

			// Shareport services pass as soon as the Login page body can be read, whatever its
			// status code.
			if ((device.getServiceTypes() & 0x10) > 0) {
				String url = String.format("http://%s:%d/dws/api/Login",
						deviceInfo.getLocalIp(), device.getShareportPorts()[0]);

				if (!checkShareport(url))
					return false;
			}

			if ((device.getServiceTypes() & 0x20) > 0) {
				String url = String.format("https://%s:%d/dws/api/Login",
						deviceInfo.getLocalIp(), device.getShareportPorts()[1]);
				if (!checkShareport(url))
					return false;
			}

			// The RTSP bit is checked with an HTTP info request on the RTSP port and must also
			// return the matching MAC.
			if ((device.getServiceTypes() & 0x100) > 0) {
				String url = String.format("http://%s:%d/common/info.cgi",
						deviceInfo.getLocalIp(), deviceInfo.getRtspPorts()[0]);
				String mac = fetchMac(url, 3000);
				if (mac == null || "".equals(mac)
						|| !mac.toUpperCase().equals(device.getMacAddress().toUpperCase())) {
					return false;
				}
			}

			// Liveview services pass only on HTTP 200; no MAC is compared.
			if ((device.getServiceTypes() & 0x40) > 0) {
				String url = String.format("http://%s:%d/common/info.cgi",
						deviceInfo.getLocalIp(), deviceInfo.getLiveviewPorts()[0]);
				if (!probeUrl(url, 3000))
					return false;
			}

			if ((device.getServiceTypes() & 0x80) > 0) {
				String url = String.format("https://%s:%d/common/info.cgi",
						deviceInfo.getLocalIp(), deviceInfo.getLiveviewPorts()[1]);
				if (!probeUrl(url, 3000))
					return false;
			}

			// For the DEFAULT bits, status bit 2 selects the HTTPS scheme and port, the same
			// choice getTunnelPort makes.
			if ((device.getServiceTypes() & 0x200) > 0) {
				String url = "";
				if ((device.getStatus() & 2) > 0)
					url = String.format("https://%s:%d/common/info.cgi",
							deviceInfo.getLocalIp(),
							Integer.parseInt(deviceInfo.getHttpPorts()[1]));
				else
					url = String.format("http://%s:%d/common/info.cgi",
							deviceInfo.getLocalIp(), Integer
									.parseInt(deviceInfo.getHttpPorts()[0]));

				String mac = fetchMac(url, 3000);
				if (mac == null || "".equals(mac)
						|| !mac.toUpperCase().equals(device.getMacAddress().toUpperCase())) {
					return false;
				}
			}

			// 0x400 always checks plain HTTP and, when status bit 2 is set, checks HTTPS as well;
			// both replies must carry the matching MAC.
			if ((device.getServiceTypes() & 0x400) > 0) {
				String url = String.format("http://%s:%d/common/info.cgi",
						deviceInfo.getLocalIp(),
						Integer.parseInt(deviceInfo.getHttpPorts()[0]));
				String mac = fetchMac(url, 3000);
				if (mac == null || "".equals(mac)
						|| !mac.toUpperCase().equals(device.getMacAddress().toUpperCase())) {
					return false;
				}

				if ((device.getStatus() & 2) > 0) {
					url = String.format("https://%s:%d/common/info.cgi",
							deviceInfo.getLocalIp(),
							Integer.parseInt(deviceInfo.getHttpPorts()[1]));
					mac = fetchMac(url, 3000);
					if (mac == null
							|| "".equals(mac)
							|| !mac.toUpperCase().equals(
									device.getMacAddress().toUpperCase())) {
						return false;
					}
				}

			}

			if ((device.getServiceTypes() & 0x800) > 0) {
				String url = "";
				if ((device.getStatus() & 2) > 0)
					url = String.format("https://%s:%d/dws/api/Login",
							deviceInfo.getLocalIp(), device.getShareportPorts()[1]);
				else
					url = String.format("http://%s:%d/dws/api/Login",
							deviceInfo.getLocalIp(), device.getShareportPorts()[0]);
				if (!checkShareport(url))
					return false;
			}

			if ((device.getServiceTypes() & 0x1000) > 0) {
				String url = "";
				if ((device.getStatus() & 2) > 0)
					url = String.format("https://%s:%d/common/info.cgi",
							deviceInfo.getLocalIp(), deviceInfo.getLiveviewPorts()[1]);
				else
					url = String.format("http://%s:%d/common/info.cgi",
							deviceInfo.getLocalIp(), deviceInfo.getLiveviewPorts()[0]);
				if (!probeUrl(url, 3000))
					return false;
			}

			alive = true;

			return alive;
		}

		/**
		 * Claims LOCAL only if this attempt is still current and no REMOTE result has been taken.
		 * setState(LOCAL) interrupts the remote and relay threads, and the relay thread's later
		 * check on UNKNOW keeps it from reporting RELAY.
		 */
		@Override
		public void run() {

			if (checkLocalConnectivity()) {
				if ((tunnelIndex == TunnelWorker.this.tunnelIndex)
						&& (TunnelWorker.this.getState() != TunnelState.REMOTE)) {
					setState(TunnelState.LOCAL);
					notifyStateChange(device,
							ConnectionState.TUNNEL_CONN_STATE_READY,
							ConnectionType.TUNNEL_CONN_TYPE_LOCAL,
							ErrorCode.TUNNEL_ERROR_CODE_NO_ERROR);
				}
			} else {
				// Failure stays silent unless notification was enabled, and even then only a
				// current attempt resets to INIT and reports a timeout.
				if (shouldNotifyError) {
					if (tunnelIndex == TunnelWorker.this.tunnelIndex) {
						setState(TunnelState.INIT);
						notifyStateChange(
								device,
								ConnectionState.TUNNEL_CONN_STATE_ERROR,
								ConnectionType.TUNNEL_CONN_TYPE_LOCAL,
								ErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT);
					}
				}
			}
		}

	}

	/**
	 * Mirror of LocalTunnelThread for the remote address; it claims REMOTE unless LOCAL already
	 * won.
	 */
	private class RemoteTunnelThread extends TunnelThread {
		private boolean shouldNotifyError;

		public void setNotifyOnError(boolean notify) {
			shouldNotifyError = notify;

		}

		public RemoteTunnelThread(BaseConfig device, int tunnelIndex) {
			super(device, tunnelIndex);
		}

		/**
		 * Same order and first-failure exit as the local check, against the remote IP; the HTTP
		 * families use entries 2 and 3 of each port array.
		 */
		private boolean checkRemoteConnectivity() {

			if ((device.getServiceTypes() & 1) > 0) {
				String url = String.format("http://%s:%d/common/info.cgi",
						deviceInfo.getRemoteIp(), Integer
								.parseInt(deviceInfo.getHttpPorts()[2]));
				String mac = fetchMac(url, 3000);
				if (mac == null || "".equals(mac)
						|| !mac.toUpperCase().equals(device.getMacAddress().toUpperCase())) {
					return false;
				}

			}

			if ((device.getServiceTypes() & 2) > 0) {
				String url = String.format("https://%s:%d/common/info.cgi",
						deviceInfo.getRemoteIp(), Integer
								.parseInt(deviceInfo.getHttpPorts()[3]));
				String mac = fetchMac(url, 3000);
				if (mac == null || "".equals(mac)
						|| !mac.toUpperCase().equals(device.getMacAddress().toUpperCase())) {
					return false;
				}
			}

			// Raw socket checks use the device's remote UPPLAY and UPVIEW ports, still with a 10 s
			// timeout.
			if ((device.getServiceTypes() & 8) > 0) {
				if (!checkSocketPort(deviceInfo.getRemoteIp(), deviceInfo
						.getUpplayRemotePort(), 10000))
					return false;
			}

			if ((device.getServiceTypes() & 4) > 0) {
				if (!checkSocketPort(deviceInfo.getRemoteIp(), deviceInfo
						.getUpviewRemotePort(), 10000))
					return false;
			}

			if ((device.getServiceTypes() & 0x10) > 0) {
				String url = String.format("http://%s:%d/dws/api/Login",
						deviceInfo.getRemoteIp(), device.getShareportPorts()[2]);

				if (!checkShareport(url))
					return false;
			}

			if ((device.getServiceTypes() & 0x20) > 0) {
				String url = String.format("https://%s:%d/dws/api/Login",
						deviceInfo.getRemoteIp(), device.getShareportPorts()[3]);
				if (!checkShareport(url))
					return false;
			}

			if ((device.getServiceTypes() & 0x100) > 0) {
				String url = String.format("http://%s:%d/common/info.cgi",
						deviceInfo.getRemoteIp(), deviceInfo.getRtspPorts()[1]);
				String mac = fetchMac(url, 3000);
				if (mac == null || "".equals(mac)
						|| !mac.toUpperCase().equals(device.getMacAddress().toUpperCase())) {
					return false;
				}
			}

			if ((device.getServiceTypes() & 0x40) > 0) {
				String url = String.format("http://%s:%d/common/info.cgi",
						deviceInfo.getRemoteIp(), deviceInfo.getLiveviewPorts()[2]);
				if (!probeUrl(url, 3000))
					return false;
			}

			if ((device.getServiceTypes() & 0x80) > 0) {
				String url = String.format("https://%s:%d/common/info.cgi",
						deviceInfo.getRemoteIp(), deviceInfo.getLiveviewPorts()[3]);
				if (!probeUrl(url, 3000))
					return false;
			}

			if ((device.getServiceTypes() & 0x200) > 0) {
				String url = "";
				if ((device.getStatus() & 2) > 0)
					url = String.format("https://%s:%d/common/info.cgi",
							deviceInfo.getRemoteIp(),
							Integer.parseInt(deviceInfo.getHttpPorts()[3]));
				else
					url = String.format("http://%s:%d/common/info.cgi",
							deviceInfo.getRemoteIp(), Integer
									.parseInt(deviceInfo.getHttpPorts()[2]));

				String mac = fetchMac(url, 3000);
				if (mac == null || "".equals(mac)
						|| !mac.toUpperCase().equals(device.getMacAddress().toUpperCase())) {
					return false;
				}
			}

			if ((device.getServiceTypes() & 0x400) > 0) {
				String url = String.format("http://%s:%d/common/info.cgi",
						deviceInfo.getRemoteIp(),
						Integer.parseInt(deviceInfo.getHttpPorts()[2]));
				String mac = fetchMac(url, 3000);
				if (mac == null || "".equals(mac)
						|| !mac.toUpperCase().equals(device.getMacAddress().toUpperCase())) {
					return false;
				}

				// As on the LAN side, 0x400 adds an HTTPS check on httpPorts[3] when status bit 2
				// is set.
				if ((device.getStatus() & 2) > 0) {
					url = String.format("https://%s:%d/common/info.cgi",
							deviceInfo.getRemoteIp(),
							Integer.parseInt(deviceInfo.getHttpPorts()[3]));
					mac = fetchMac(url, 3000);
					if (mac == null
							|| "".equals(mac)
							|| !mac.toUpperCase().equals(
									device.getMacAddress().toUpperCase())) {
						return false;
					}
				}

			}

			if ((device.getServiceTypes() & 0x800) > 0) {
				String url = "";
				if ((device.getStatus() & 2) > 0)
					url = String.format("https://%s:%d/dws/api/Login",
							deviceInfo.getRemoteIp(), device.getShareportPorts()[3]);
				else
					url = String.format("http://%s:%d/dws/api/Login",
							deviceInfo.getRemoteIp(), device.getShareportPorts()[2]);
				if (!checkShareport(url))
					return false;
			}

			if ((device.getServiceTypes() & 0x1000) > 0) {
				String url = "";
				if ((device.getStatus() & 2) > 0)
					url = String.format("https://%s:%d/common/info.cgi",
							deviceInfo.getRemoteIp(), deviceInfo.getLiveviewPorts()[3]);
				else
					url = String.format("http://%s:%d/common/info.cgi",
							deviceInfo.getRemoteIp(), deviceInfo.getLiveviewPorts()[2]);
				if (!probeUrl(url, 3000))
					return false;
			}

			return true;
		}

		/**
		 * Claims REMOTE only for a current attempt whose state is not LOCAL; setState(REMOTE)
		 * interrupts the relay and multi-tunnel threads but not the local probe.
		 */
		@Override
		public void run() {

			if (checkRemoteConnectivity()) {
				if ((tunnelIndex == TunnelWorker.this.tunnelIndex)
						&& (TunnelWorker.this.getState() != TunnelState.LOCAL)) {
					setState(TunnelState.REMOTE);
					notifyStateChange(device,
							ConnectionState.TUNNEL_CONN_STATE_READY,
							ConnectionType.TUNNEL_CONN_TYPE_REMOTE,
							ErrorCode.TUNNEL_ERROR_CODE_NO_ERROR);
				}
			} else {
				if (shouldNotifyError) {
					if (tunnelIndex == TunnelWorker.this.tunnelIndex) {
						setState(TunnelState.INIT);
						notifyStateChange(
								device,
								ConnectionState.TUNNEL_CONN_STATE_ERROR,
								ConnectionType.TUNNEL_CONN_TYPE_REMOTE,
								ErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT);
					}
				}

			}
		}

	}

	/**
	 * Connects one relay slot in multi-tunnel mode and records an ErrorCode instead of throwing;
	 * the relay thread reads getError after the shared latch reaches zero.
	 */
	private class MultiTunnelThread extends Thread {
		private BaseConfig device;
		/**
		 * Stays -1 until connectTunnel returns a port, and on any exception.
		 */
		private int resultPort = -1;
		private CountDownLatch latch;
		private ErrorCode error = ErrorCode.TUNNEL_ERROR_CODE_NO_ERROR;
		private int index;

		public MultiTunnelThread(BaseConfig device, int index,
				CountDownLatch latch) {
			super();
			this.device = device;
			this.index = index;
			this.latch = latch;
		}

		public ErrorCode getError() {
			return error;
		}

		@Override
		public void run() {
			try {
				TunnelLog.log("TunnelWorker", "multi tunnel index:" + index + " begin");
				resultPort = connectTunnel(device, index);
				if (resultPort == -1) {
					TunnelLog.log("TunnelWorker", "multi tunnel index:" + index + " port -1");
					error = ErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
				}
			} catch (ResponseException e) {
				e.printStackTrace();
				TunnelLog.log("TunnelWorker", "NetAccessException");
				error = ErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
			} catch (LoginException e) {
				e.printStackTrace();
				error = ErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_UNEXPECTED_CONTENT;
			} catch (StorageException e) {
				e.printStackTrace();
				TunnelLog.log("TunnelWorker", "SocketException");
				error = ErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
			} catch (CryptoException e) {
				e.printStackTrace();
				error = ErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_ESTABLISH_FAIL;
			} catch (TimeoutException e) {
				e.printStackTrace();
				error = ErrorCode.TUNNEL_ERROR_CODE_MAX_USERS;
			} catch (NetworkException e) {
				e.printStackTrace();
				error = ErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_INVALID_INFORMATION_1;
			} catch (CommandException e) {
				e.printStackTrace();
				error = ErrorCode.TUNNEL_ERROR_CODE_DEVICE_NOT_READY;
			} catch (ConfigException e) {
				e.printStackTrace();
				error = ErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER;
			} catch (ParamException e) {
				e.printStackTrace();
				error = ErrorCode.TUNNEL_ERROR_CODE_RELAY_SERVER_FULL;
			} catch (ProtocolException2 e) {
				e.printStackTrace();
				error = ErrorCode.TUNNEL_ERROR_CODE_DEVICE_NOT_READY_TUNNEL_MSG_NOT_SENT;
			} catch (java.lang.Exception e) {
				error = ErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
			}

			if (resultPort != -1) {
				TunnelLog.log("TunnelWorker", "multi tunnel index:" + index + " success");
			} else {
				TunnelLog.log("TunnelWorker", "multi tunnel index:" + index + " fail");
				// Makes sure a failed slot never reports NO_ERROR.
				if (error == ErrorCode.TUNNEL_ERROR_CODE_NO_ERROR) {
					error = ErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
				}
				// A failed slot interrupts its sibling, because the relay thread treats any failed
				// slot as failure of the whole attempt.
				if (index == 0) {
					if (multiTunnelOne != null)
						multiTunnelOne.interrupt();
				} else {
					if (multiTunnelZero != null)
						multiTunnelZero.interrupt();
				}
			}
			// Counted down after every outcome of connectTunnel, so latch.await in the relay
			// thread returns once both slots have finished.
			latch.countDown();
		}

	}

	/**
	 * Runs the relay attempt, then waits for both probes and reports RELAY only if neither direct
	 * path won.
	 */
	private class RelayTunnelThread extends TunnelThread {

		public RelayTunnelThread(BaseConfig device, int tunnelIndex) {
			super(device, tunnelIndex);
		}

		// wait for local tunnel and remote tunnel work done
		private void awaitMultiTunnels() {
			// join on a thread that was never started, as remoteThread is for a UPVIEW-only
			// device, returns at once. An interrupt during a join is caught, which also clears
			// this thread's interrupt flag before the later interrupted() check.
			ConsoleLog.log("wait for local");
			if (localThread != null) {
				try {
					localThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			ConsoleLog.log("wait for remote");
			if (remoteThread != null) {
				try {
					remoteThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void run() {
			ErrorCode errorCode = ErrorCode.TUNNEL_ERROR_CODE_NO_ERROR;
			int port = -1;
			try {
				TunnelLog.log("TunnelWorker", "create relay tunnel for camera");
				// Multi tunnel: clears both slot markers, starts slot 0, waits 1.5 s, starts slot
				// 1 and blocks until both count down. If either fails, the reported code is slot
				// 0's when it has one, else slot 1's.
				if (isMultiTunnelActive()) {
					clearLastConnection();
					TunnelLog.log("TunnelWorker", "create multi tunnel for camera");
					CountDownLatch latch = new CountDownLatch(2);
					multiTunnelZero = new MultiTunnelThread(deviceInfo, 0, latch);
					multiTunnelZero.start();
					try {
						// An interrupt during this pause is only logged, and slot 1 is still
						// started.
						sleep(1500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					multiTunnelOne = new MultiTunnelThread(deviceInfo, 1, latch);
					multiTunnelOne.start();
					latch.await();
					ErrorCode code0 = multiTunnelZero.getError();
					ErrorCode code1 = multiTunnelOne.getError();
					if (code0 != ErrorCode.TUNNEL_ERROR_CODE_NO_ERROR
							|| code1 != ErrorCode.TUNNEL_ERROR_CODE_NO_ERROR) {
						if (code0 != ErrorCode.TUNNEL_ERROR_CODE_NO_ERROR)
							errorCode = code0;
						else
							errorCode = code1;
					}
				} else {
					TunnelLog.log("TunnelWorker", "create single tunnel for camera");
					// Single tunnel uses slot 0 only.
					port = connectTunnel(device, 0);
					if (port == -1) {
						TunnelLog.log("TunnelWorker", "single tunnel port -1");
						errorCode = ErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
					}
				}

			} catch (ResponseException e) {
				e.printStackTrace();
				TunnelLog.log("TunnelWorker", "NetAccessException");
				errorCode = ErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
			} catch (LoginException e) {
				e.printStackTrace();
				errorCode = ErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_UNEXPECTED_CONTENT;
			} catch (StorageException e) {
				e.printStackTrace();
				TunnelLog.log("TunnelWorker", "SocketException");
				errorCode = ErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
			} catch (CryptoException e) {
				e.printStackTrace();
				errorCode = ErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_ESTABLISH_FAIL;
			} catch (TimeoutException e) {
				e.printStackTrace();
				errorCode = ErrorCode.TUNNEL_ERROR_CODE_MAX_USERS;
			} catch (NetworkException e) {
				e.printStackTrace();
				errorCode = ErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_INVALID_INFORMATION_1;
			} catch (CommandException e) {
				e.printStackTrace();
				errorCode = ErrorCode.TUNNEL_ERROR_CODE_DEVICE_NOT_READY;
			} catch (ConfigException e) {
				e.printStackTrace();
				errorCode = ErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER;
			} catch (ParamException e) {
				e.printStackTrace();
				errorCode = ErrorCode.TUNNEL_ERROR_CODE_RELAY_SERVER_FULL;
			} catch (ProtocolException2 e) {
				e.printStackTrace();
				errorCode = ErrorCode.TUNNEL_ERROR_CODE_DEVICE_NOT_READY_TUNNEL_MSG_NOT_SENT;
			} catch (java.lang.Exception e) {
				errorCode = ErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
			}

			// In single mode every exception leaves port at -1, so this replaces the code mapped
			// above with CONNECT_TIMEOUT; only the multi-tunnel path keeps the specific codes.
			if (!isMultiTunnelActive() && port == -1) {
				TunnelLog.log("TunnelWorker", "single tunnel port -1");
				errorCode = ErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
			}

			TunnelLog.log("TunnelWorker", "The error code is " + errorCode + "is interrupted is " + isInterrupted());
			// Waiting here gives a direct path the chance to claim the state before the relay
			// result is used.
			awaitMultiTunnels();

			ConsoleLog.log("Conn type = " + TunnelWorker.this.getState().name());

			// interrupted() also clears the interrupt flag of this thread
			if (!interrupted()) {
				// Success needs no error, a current attempt and a state still UNKNOW, meaning
				// neither probe won. interrupted() above already cleared the flag, so
				// isInterrupted only catches an interrupt that arrives in between.
				if ((ErrorCode.TUNNEL_ERROR_CODE_NO_ERROR == errorCode
						&& tunnelIndex == TunnelWorker.this.tunnelIndex
						&& TunnelWorker.this.getState() == TunnelState.UNKNOW && !isInterrupted())) {

					setState(TunnelState.RELAY);
					if (isMultiTunnelActive()) {
						updateLastConnection();
						TunnelLog.log("TunnelWorker", "Success to create multi-tunnel");
					} else {
						TunnelLog.log("TunnelWorker", "Success to create single-tunnel");
					}
					notifyStateChange(device,
							ConnectionState.TUNNEL_CONN_STATE_READY,
							ConnectionType.TUNNEL_CONN_TYPE_RELAY,
							errorCode);
					// The monitor captures this attempt's generation, so a later stopTunnel makes
					// it exit.
					listenThread = new ListenTunnelStateThread(tunnelIndex);
					listenThread.setRunning(true);
					listenThread.start();
				} else {
					// Reached when the relay failed, the attempt went stale, or a probe already
					// claimed LOCAL or REMOTE. cleanupTunnel removes the relay tunnels and
					// increments tunnelIndex; an error is reported only while the state is still
					// UNKNOW, so a direct path's READY is never followed by an ERROR here.
					TunnelLog.log("TunnelWorker", "tunnelindex "
							+ (tunnelIndex == TunnelWorker.this.tunnelIndex));
					// The combined mode verdict is written even after a failure, so the next
					// attempt can change the order of relay modes.
					updateLastConnection();
					cleanupTunnel();
					if (TunnelWorker.this.getState() == TunnelState.UNKNOW) {
						setState(TunnelState.INIT);
						notifyStateChange(device,
								ConnectionState.TUNNEL_CONN_STATE_ERROR,
								ConnectionType.TUNNEL_CONN_TYPE_RELAY,
								errorCode);
					}
				}
			} else if (tunnelIndex == TunnelWorker.this.tunnelIndex) {
				// A direct path won and interrupted this thread; the relay tunnels set up by this
				// attempt are removed without reporting an error, unless a newer attempt began.
				cleanupTunnel();
			}
		}

	}

	/**
	 * Polls once a second after a relay success and ends the tunnel when a slot exceeds
	 * maxKeepAliveFails, when TunnelManager no longer reports it, or when the attempt has been
	 * replaced.
	 */
	private class ListenTunnelStateThread extends Thread {

		/**
		 * Written by stopTunnel and cleanupTunnel from other threads, hence volatile; run exits
		 * after the pass in which it turns false.
		 */
		private volatile boolean running = true;
		private int tunnelIndex;

		public void setRunning(boolean running) {
			this.running = running;
		}

		public boolean isRunning() {
			return running;
		}

		public ListenTunnelStateThread(int tunnelIndex) {
			super();
			this.tunnelIndex = tunnelIndex;
		}

		private void checkTunnelState() {
			try {
				int tunnelCount=1;
				if (isMultiTunnelActive()) {
					tunnelCount=2;
				}
				for (int i=0;i<tunnelCount;i++) {
					// The break skips the other slot because stopTunnel below removes the tunnels
					// of both slots.
					if (deviceInfo != null && deviceInfo.getTunnelInfo(i) != null
							&& deviceInfo.getTunnelInfo(i).getKeepAliveFailures() > maxKeepAliveFails) {
						ConsoleLog
								.log("The sending keep alive failed times had reached the max");
						deviceInfo.getTunnelInfo(i).getPortInfo().setPort("-1");
						// stopTunnel(false) releases keys, removes tunnels and stops this loop
						// without a CLOSED callback, so the ERROR sent here is the only report.
						stopTunnel(false);
						setState(TunnelState.INIT);
						notifyStateChange(
								deviceInfo,
								ConnectionState.TUNNEL_CONN_STATE_ERROR,
								ConnectionType.TUNNEL_CONN_TYPE_RELAY,
								ErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT);
						running = false;
						deviceInfo.getTunnelInfo(i).reset();
						break;
					}
					// A tunnel type of -1 means TunnelManager no longer has a tunnel for this bid;
					// this is reported as CLOSED, not ERROR.
					if (deviceInfo != null && deviceInfo.getTunnelInfo(i) != null
							&& xStunt.getTunnelType(deviceInfo.getTunnelInfo(i).getBid()) == -1) {
						deviceInfo.getTunnelInfo(i).getPortInfo().setPort("-1");
						stopTunnel(false);
						setState(TunnelState.INIT);
						notifyStateChange(deviceInfo,
								ConnectionState.TUNNEL_CONN_STATE_CLOSED,
								ConnectionType.TUNNEL_CONN_TYPE_RELAY,
								ErrorCode.TUNNEL_ERROR_CODE_UNKNOWN);
						running = false;
						deviceInfo.getTunnelInfo(i).reset();
					}
					// A changed tunnelIndex means stopTunnel or a newer attempt replaced this one,
					// so the loop ends without a callback.
					if (tunnelIndex != TunnelWorker.this.tunnelIndex) {
						ConsoleLog
								.log("ListenTunnelStateThread moniter trigered stop tunnel !");
						setState(TunnelState.INIT);
						running = false;
					}
				}
				// Any exception, including an interrupt during this sleep, only ends the monitor;
				// the tunnel itself is not torn down.
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
				ConsoleLog.log("sending keep alive failed exception msg="
						+ e.getMessage());
				running = false;
			}
		}

		@Override
		public void run() {
			while (running) {
				checkTunnelState();
			}
		}
	}

	/**
	 * Starts an attempt. DeviceQuery.queryDevice runs on the caller's thread before the attempt
	 * threads start, and the method returns right after starting them.
	 */
	public void createTunnel() {
		setState(TunnelState.INIT);
		// If stopTunnel runs during the device query, it increments tunnelIndex and the check
		// below cancels this attempt.
		int index = tunnelIndex;
		TunnelLog.log("TunnelWorker", "TunnelWorker version: 1.6.0");
		TunnelLog.log("TunnelWorker", "createTunnel: " + deviceInfo.getMydlinkNo() + " tunnelIndex: "
				+ index);
		DeviceQuery.queryDevice(deviceInfo);
		notifyDevice(deviceInfo);

		if ((index != tunnelIndex)) {
			TunnelLog.log("TunnelWorker", "user canneled. tunnelIndex: " + index
					+ " newIndex: " + tunnelIndex);
		} else {
			// UNKNOW has to be set before the threads start, because tryConnectMode and the relay
			// thread refuse to proceed in any other state.
			setState(TunnelState.UNKNOW);
			notifyStateChange(deviceInfo,
					ConnectionState.TUNNEL_CONN_STATE_NOT_READY,
					ConnectionType.TUNNEL_CONN_TYPE_UNKNOW,
					ErrorCode.TUNNEL_ERROR_CODE_NO_ERROR);
			localThread = new LocalTunnelThread(deviceInfo, index);
			((LocalTunnelThread) localThread).setNotifyOnError(false);
			remoteThread = new RemoteTunnelThread(deviceInfo, index);
			((RemoteTunnelThread) remoteThread).setNotifyOnError(false);
			relayThread = new RelayTunnelThread(deviceInfo, index);

			localThread.start();
			// Service types equal to exactly 4, UPVIEW alone, skip the remote probe; any other
			// value, including 4 combined with other bits, runs it.
			if (deviceInfo.getServiceTypes() != 4) {
				remoteThread.start();
			}
			relayThread.start();
		}
	}

	public void setDevice(BaseConfig deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public void stopTunnel() {
		stopTunnel(true);
	}

	/**
	 * Incrementing tunnelIndex first makes every thread and monitor of the current attempt stale
	 * before any state is touched.
	 */
	public void stopTunnel(boolean notify) {
		tunnelIndex++;
		if (deviceInfo != null) {
			TunnelLog.log("TunnelWorker", "stopTunnel: mydlinkno: " + deviceInfo.getMydlinkNo());
			// A direct path has no relay resources, so only the state and the CLOSED callback
			// change.
			if (getState() == TunnelState.LOCAL || getState() == TunnelState.REMOTE) {
				if (getState() == TunnelState.LOCAL) {
					setState(TunnelState.INIT);
					if (notify) {
						notifyStateChange(deviceInfo,
								ConnectionState.TUNNEL_CONN_STATE_CLOSED,
								ConnectionType.TUNNEL_CONN_TYPE_LOCAL,
								ErrorCode.TUNNEL_ERROR_CODE_NO_ERROR);
					}
				} else if (getState() == TunnelState.REMOTE) {
					setState(TunnelState.INIT);
					if (notify) {
						notifyStateChange(deviceInfo,
								ConnectionState.TUNNEL_CONN_STATE_CLOSED,
								ConnectionType.TUNNEL_CONN_TYPE_REMOTE,
								ErrorCode.TUNNEL_ERROR_CODE_NO_ERROR);
					}
				}
			} else {
				// INIT, UNKNOW and RELAY all take the relay teardown. releaseKeysAsync reads bid
				// and did here, before the slot infos are reset below.
				setState(TunnelState.INIT);
				releaseKeysAsync(deviceInfo);
				ConsoleLog
						.log("Success stop and terminate all the tunnel and set the tas state to idle");
				DeviceInfo info1 = deviceInfo.getTunnelInfo(0);
				DeviceInfo info2 = deviceInfo.getTunnelInfo(1);
				if (isMultiTunnelActive()) {

					if (info2 != null) {
						xStunt.removeTunnel(info2.getBid());
						// TunnelManager is shut down after each removal, so in multi mode it is
						// shut down twice.
						xStunt.shutdown();
						info2.reset();
					}
				}

				if (info1 != null) {
					xStunt.removeTunnel(info1.getBid());
					xStunt.shutdown();
					info1.reset();
				}

				// running starts true so a CLOSED callback is still sent when no monitor exists; a
				// monitor that already stopped itself has sent its own ERROR or CLOSED, so it
				// suppresses a second report.
				boolean running = true;
				if (listenThread != null) {
					running = listenThread.isRunning();
					ConsoleLog
							.log("The tunnel listen state thread running state is "
									+ running);

					if (running)
						listenThread.setRunning(false);
				}

				if (notify && running) {
					notifyStateChange(deviceInfo,
							ConnectionState.TUNNEL_CONN_STATE_CLOSED,
							ConnectionType.TUNNEL_CONN_TYPE_RELAY,
							ErrorCode.TUNNEL_ERROR_CODE_NO_ERROR);
				}
			}
		}

	}

	// run after attempt connect
	private void cleanupTunnel() {
		// Also advances the generation, so the probe threads of the failed attempt cannot claim a
		// state later.
		tunnelIndex++;

		// Unlike stopTunnel, this interrupts the attempt threads and never changes state or
		// notifies; the relay thread decides the callback afterwards.
		stopAllThreads();

		if (deviceInfo != null) {
			TunnelLog.log("TunnelWorker", "stopTunnel: mydlinkno: " + deviceInfo.getMydlinkNo());

			releaseKeysAsync(deviceInfo);
			ConsoleLog
					.log("Success stop and terminate all the tunnel and set the tas state to idle");
			DeviceInfo info1 = deviceInfo.getTunnelInfo(0);
			DeviceInfo info2 = deviceInfo.getTunnelInfo(1);
			if (isMultiTunnelActive()) {

				if (info2 != null) {
					xStunt.removeTunnel(info2.getBid());
					xStunt.shutdown();
					info2.reset();
				}
			}

			if (info1 != null) {
				xStunt.removeTunnel(info1.getBid());
				xStunt.shutdown();
				info1.reset();
			}

			// Only used to decide whether the monitor must be stopped; no callback depends on it
			// here.
			boolean running = false;
			if (listenThread != null) {
				running = listenThread.isRunning();
				ConsoleLog.log("The tunnel listen state thread running state is "
						+ running);

				if (running)
					listenThread.setRunning(false);
			}
		}
	}

    /**
     * Builds the release query from the slot's bid and did through DeviceQuery.buildQuery; every
     * caller checks first that the slot exists.
     */
    public static  String buildReleaseQuery(BaseConfig info, int tunnelIndex) {
		 DeviceInfo tunnelInfo =  info.getTunnelInfo(tunnelIndex);
		 return DeviceQuery.buildQuery(info, String.format("bid=%s&did=%s", tunnelInfo.getBid(),tunnelInfo.getDid()));
	}

	/**
	 * Returns null when the slot has no tunnel info, on a non-200 status, or on any exception.
	 * Both timeouts passed to openConnection are 5000 ms.
	 */
	private String requestReleaseKey(BaseConfig deviceInfo, int tunnelIndex) {
		String ret = null;
		TunnelLog.log("TunnelWorker", "release key");
		if (deviceInfo.getTunnelInfo(tunnelIndex) != null) {
			ret = requestReleaseKey(deviceInfo, buildReleaseQuery(deviceInfo, tunnelIndex));
		}
		return ret;
	}

	/**
	 * Sends a GET to tssmc.php on the device's server host with the query appended; the body is
	 * read before the status, and it is returned only for status 200.
	 */
	private String requestReleaseKey(BaseConfig deviceInfo, String query) {
		String ret = null;
		String relayUrl = "http://" + deviceInfo.getServerHost() + "/tssmc.php";
		relayUrl += "?" + query;

		HttpClientHelper client = new HttpClientHelper();
		HttpURLConnection conn = client.openConnection(relayUrl, 5000,
				5000);
		try {

			String line = client.getString(true);
			int status = conn.getResponseCode();
			if (status == 200) {
				ret = line;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			conn.disconnect();
		}
		return ret;
	}

	/**
	 * Synchronized only while the queries are built; the requests run on a new thread, so teardown
	 * does not wait for the relay server.
	 */
	private synchronized void releaseKeysAsync(final BaseConfig deviceInfo) {
		// The release queries are built before the caller resets the tunnel info.
		final String[] queries = new String[2];
		try {
			for (int i = 0; i < queries.length; i++) {
				if (deviceInfo.getTunnelInfo(i) != null) {
					queries[i] = buildReleaseQuery(deviceInfo, i);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		new Thread() {
			@Override
			public void run() {
				// Any exception, including one from the decoder, ends the retries for every
				// remaining slot.
				try {
				int	 tunnelCount =1;
				// The slot count is decided on the background thread, so it follows the
				// multi-tunnel flag as it is then. Each slot gets up to 5 requests and stops early
				// once the decoded reply starts with SUCCESS.
				if (isMultiTunnelActive()) {
					TunnelLog.log("TunnelWorker", "begin to release key(multi tunnel)");
					tunnelCount = 2;
				} else {
					TunnelLog.log("TunnelWorker", "begin to release key(single tunnel)");
				}
				for (int i = 0; i < tunnelCount; i++) {
					for (int j = 0; j < 5; j++) {
						TunnelLog.log("TunnelWorker", "release key");
						String response = queries[i] != null
								? requestReleaseKey(deviceInfo, queries[i]) : null;
						String value = new com.drarano.codec.ResponseDecoder().decode(response);
						if (value != null && value.startsWith("SUCCESS")) {
							TunnelLog.log("TunnelWorker", "tunnel:" + i + " release key successfully");
							break;
						} else {
							TunnelLog.log("TunnelWorker", "tunnel:" + i + " cuntinue release key()");
						}
					}
				}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Takes the 17 characters after the key and one separator, then strips colons. Example: a line
	 * holding macaddr=00:11:22:33:44:55 gives the slice i+8 to i+25 as 00:11:22:33:44:55 and
	 * returns 001122334455. A line too short for the slice throws, and fetchMac catches it.
	 */
	private String parseMacAddress(String line) {
		String macaddress = null;
		int i = line.indexOf("macaddr");
		if (i == -1) {
			i = line.indexOf("Macaddr");
		}
		macaddress = line.substring(i + 8, i + 25);

		macaddress = macaddress.replaceAll(":", "");
		return macaddress;
	}

	/**
	 * Returns the parsed MAC, or null if the body cannot be read; exceptions are logged, never
	 * thrown, and the connection is closed in every case.
	 */
	protected String fetchMac(String url, int timeout) {
		String mac = null;

		HttpClientHelper client = new HttpClientHelper();
		if (url.contains("/common/info.cgi") && url.contains("http://")) {
			client.addBasicAuth("", "");
		}
		HttpURLConnection conn = client.openConnection(url, timeout, timeout);
		try {
			mac = client.getString(true);
			mac = parseMacAddress(mac);
			Log.d("TunnelWorker", "MAC = " + mac);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null)
				conn.disconnect();
		}

		return mac;
	}

	/**
	 * True only when the body reads without error and the status is 200.
	 */
	protected boolean probeUrl(String url, int timeout) {
		boolean alive = false;
		HttpClientHelper client = new HttpClientHelper();
		HttpURLConnection conn = client.openConnection(url, timeout, timeout);
		try {
			client.getString(true);
			alive = conn.getResponseCode() == 200;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			conn.disconnect();
		}

		return alive;
	}

	/**
	 * Opens a TCP socket with the same timeout for connect and for each read, sends a minimal HTTP
	 * GET for /common/info.cgi in GBK, and returns true only if some reply line contains NUSP or
	 * NUPP. A reply without either marker, a timeout or a refused connection gives false.
	 */
	protected boolean checkSocketPort(String ip, int port, int timeout) {
		boolean alive = false;
		Socket s = null;
		BufferedWriter out = null;
		BufferedReader in = null;

		try {

			s = new Socket();
			s.setSoTimeout(timeout);// 超时限制
			s.connect(new InetSocketAddress(ip, port), timeout);
			out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(),
					"GBK"));
			StringBuffer request = new StringBuffer();
			request.append("/common/info.cgi");
			out.write("GET " + request.toString() + " HTTP/1.1" + "\r\n");
			out.write("Host: " + ip + ":" + port + "\r\n");
			out.write("UserAgent: " + "IE8.0" + "\r\n");
			// Connection: close asks the device to end the reply, so readLine can reach end of
			// stream instead of waiting for the read timeout.
			out.write("Connection: " + "close" + "\r\n");
			out.write("\r\n");
			out.flush();

			in = new BufferedReader(new InputStreamReader(s.getInputStream(),
					"GBK"));
			String line = "";
			while ((line = in.readLine()) != null) {
				if (line.contains("NUSP") || line.contains("NUPP")) {
					alive = true;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();
				if (in != null)
					in.close();
				if (s != null)
					s.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return alive;
	}

	/**
	 * Empties both slot markers before a multi-tunnel attempt so updateLastConnection only
	 * combines values this attempt writes. Without a context the call throws inside the try and is
	 * ignored.
	 */
	private void clearLastConnection() {
		try {

			SharedPreferences.Editor editor = getContext().getSharedPreferences(
					"TunnelWorker", Context.MODE_PRIVATE).edit();
			String connectMode0 = "TunnelWorker" + String.valueOf(0);
			String connectMode1 = "TunnelWorker" + String.valueOf(1);
			editor.putString(connectMode0, "").commit();
			editor.putString(connectMode1, "").commit();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Writes one slot marker under TunnelWorker plus the slot number; skipped when there is no
	 * context.
	 */
	private void saveConnectMode(int id, String value) {
		try {

			if (getContext() != null) {
				getContext().getSharedPreferences(
						"TunnelWorker", Context.MODE_PRIVATE).edit()
						.putString("TunnelWorker" + String.valueOf(id), value)
						.commit();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Combines the two slot markers into the verdict connectTunnel reads next time. Example: slot
	 * 0 Legacy20472048First and slot 1 Legacy20472048Success differ and one is a legacy success,
	 * so HttpTunnelFirst is stored; slot 0 HttpTunnelSuccess and slot 1 HttpTunnelFirst give
	 * Legacy20472048First.
	 */
	private void updateLastConnection() {
		try {
			if (getContext() != null) {
				SharedPreferences settings = getContext().getSharedPreferences(
						"TunnelWorker", Context.MODE_PRIVATE);
				String connectMode0 = "TunnelWorker" + String.valueOf(0);
				String connectMode1 = "TunnelWorker" + String.valueOf(1);
				String value0 = settings.getString(connectMode0, "");
				String value1 = settings.getString(connectMode1, "");

				Log.i("tagsecurity", "connectMode0=" + value0 + " connectMode1=" + value1);

				// If either slot is empty the verdict is cleared; two equal values are stored as
				// they are.
				if (value0.equals("") || value1.equals("")) {
					value0 = "";
				} else {
					if (!value0.equals(value1)) {
						if (value0.equals(LEGACY_SUCCESS)
								|| value1.equals(LEGACY_SUCCESS)) {
							value0 = HTTP_TUNNEL_FIRST;
						} else if (value0.equals(HTTP_TUNNEL_SUCCESS)
								|| value1.equals(HTTP_TUNNEL_SUCCESS)) {
							value0 = LEGACY_FIRST;
						} else
							value0 = "";

					}
				}
				Log.i("tagsecurity", "set LastConnection=" + value0);
				settings.edit().putString(LAST_CONNECTION_KEY, value0).commit();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Returns the stored verdict, or an empty string when there is no context, no entry or a read
	 * error.
	 */
	private String loadLastConnection() {
		String result = "";
		try {
			if (getContext() != null) {
				SharedPreferences settings = getContext()
						.getSharedPreferences("TunnelWorker",
								Context.MODE_PRIVATE);
				result = settings.getString(LAST_CONNECTION_KEY, "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * True once the response body has been read, whatever the status code; connect and read
	 * timeouts are 3000 ms.
	 */
	public boolean checkShareport(String url) {
		boolean alive = false;

		TunnelLog.log("TunnelWorker", "shareport: " + url);
		HttpClientHelper helper = new HttpClientHelper();
		HttpURLConnection conn = helper.openConnection(url, 3000, 3000);

		try {
			String line;
			line = helper.getString(true);
			TunnelLog.log("TunnelWorker", line);
			alive = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			conn.disconnect();
		}
		return alive;
	}


	// ///////////////// about the connections /////////////////

	private int connectTunnel(BaseConfig deviceInfo, int tunnelIndex)
			throws ResponseException, LoginException, StorageException,
			CryptoException, TimeoutException, NetworkException,
			CommandException, ConfigException, ParamException,
			ProtocolException2 {

		// Sets up one relay slot, trying up to three relay modes in an order chosen by the stored
		// verdict, then asks TunnelManager for the resulting local port; a negative port becomes a
		// ResponseException.
		String[] tunnelParameters = DeviceQuery.getTunnelParameters(deviceInfo);
		ConnectMode lastConnectMode = null;
		if (deviceInfo != null && connectModes != null) {
			Integer key = deviceInfo.getMydlinkNo();
			lastConnectMode = connectModes.get(key);
		}

		TunnelLog.log("TunnelWorker", "The last connect mode is -------------"
				+ lastConnectMode + "-----------------");
		int err;

		String last=loadLastConnection();
		Log.i("tagsecurity", "lastConnect="+last );
		// the stored result of earlier attempts decides which relay mode is tried first
		boolean isHttp =last.equals(HTTP_TUNNEL_SUCCESS)||last.equals(LEGACY_FIRST);
		// Legacy-first order: 2047/2048, then the HTTP tunnel if status bit 0x10 allows it, then
		// 443/80. Only the 2047/2048 outcome is written to the slot marker. Example: an empty
		// verdict or HttpTunnelFirst lands here.
		if(!isHttp)
		{
			saveConnectMode(tunnelIndex,LEGACY_FIRST);
			Log.i("tagsecurity", LEGACY_FIRST);
			err = tryConnectMode(ConnectMode.Legacy20472048, tunnelParameters,
					deviceInfo, tunnelIndex);
			if (err == 0)
			{
				saveConnectMode(tunnelIndex,LEGACY_SUCCESS);
				Log.i("tagsecurity", LEGACY_SUCCESS);
				ConsoleLog.log("---------------------Use 2047/2048 connect successfully-------------------------");
			}

			if (err != 0 && (deviceInfo.getStatus() & 0x10) != 0) {
				err = tryConnectMode(ConnectMode.HttpTunnel, tunnelParameters,
						deviceInfo, tunnelIndex);
				if (err == 0) {

					ConsoleLog
							.log("---------------------Use http tunnel connect successfully-------------------------");
				}

			}

			if (err != 0 && tryConnectMode(ConnectMode.Legacy44380, tunnelParameters,
					deviceInfo, tunnelIndex) == 0) {

				ConsoleLog
						.log("---------------------Use 443/80 connect successfully-------------------------");
			}
		}
		else
		{
			// HTTP-first order: the HTTP tunnel only when status bit 0x10 is set, otherwise err
			// starts at -1; then 2047/2048 and finally 443/80.
			if((deviceInfo.getStatus() & 0x10)!=0)
			{
				saveConnectMode(tunnelIndex,HTTP_TUNNEL_FIRST);
				Log.i("tagsecurity", HTTP_TUNNEL_FIRST);
				err = tryConnectMode(ConnectMode.HttpTunnel, tunnelParameters,
						deviceInfo, tunnelIndex);
				if (err == 0)
				{
					saveConnectMode(tunnelIndex,HTTP_TUNNEL_SUCCESS);
					Log.i("tagsecurity", HTTP_TUNNEL_SUCCESS);
					ConsoleLog
						.log("---------------------Use http tunnel connect successfully-------------------------");
				}
			}
			else
			{
				err = -1;
			}

			if (err != 0)
			{
				err = tryConnectMode(ConnectMode.Legacy20472048, tunnelParameters,
						deviceInfo, tunnelIndex);
				if (err == 0)
					ConsoleLog
					.log("---------------------Use 2047/2048 connect successfully-------------------------");
			}

			if (err != 0 && tryConnectMode(ConnectMode.Legacy44380, tunnelParameters,
					deviceInfo, tunnelIndex) == 0)
			{

				ConsoleLog
				.log("---------------------Use 443/80 connect successfully-------------------------");
			}
		}


		// Pauses up to one second on the parameter array before reading the result; an interrupt,
		// such as one from the sibling multi-tunnel thread, ends the pause early and is only
		// logged.
		synchronized (tunnelParameters) {
			try {
				tunnelParameters.wait(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// The result is a comma-separated string whose second field is the port, read even when
		// every mode failed. Example: a second field of 40001 is stored in the slot and returned,
		// while -1 throws ResponseException.
		String relayresult = xStunt.getTsaResult(
				tunnelParameters[0], deviceInfo.getHttpPorts());
		ConsoleLog.log("== Setup XStunt Result == " + relayresult);
		String[] info = relayresult.split(",");
		int port = Integer.valueOf(info[1]);
		if (port < 0) {
			throw new ResponseException("127.0.0.1:" + info[1]);
		} else {
			deviceInfo.getTunnelInfo(tunnelIndex).getPortInfo()
					.setPort(info[1]);
		}
		return Integer.parseInt(info[1]);
	}

	/**
	 * Builds a fresh DeviceInfo for the slot from the tunnel parameters and runs one relay mode.
	 * Returns 0 on success, the TunnelManager error otherwise, and -1 for null input, fewer than 5
	 * parameters or a state other than UNKNOW.
	 */
	private int tryConnectMode(ConnectMode mode, String[] tunnelParameters,
			BaseConfig deviceInfo, int tunnelIndex) {


		int err = 0;
		DeviceInfo tunnelInfo = new DeviceInfo();
		if (tunnelParameters != null && deviceInfo != null) {
			if(tunnelParameters.length<5)
			{
				return -1;
			}
			long start = System.currentTimeMillis();
			String dev_srv = tunnelParameters[2];
			String dev_srv_port = tunnelParameters[3];
			String tsaport = tunnelParameters[4];
			String relayAddress=null;
			// Only a parameter list of exactly 8 entries carries a relay address, at index 7.
			if(tunnelParameters.length==8){
				relayAddress = tunnelParameters[7];
			}
			tunnelInfo.setBid(tunnelParameters[0]);
			tunnelInfo.setDid(tunnelParameters[1]);
			tunnelInfo.setDeviceServer(tunnelParameters[2]);
			tunnelInfo.setDeviceServerPort(dev_srv_port);
			tunnelInfo.setTsaPort(tsaport);

			tunnelInfo.setRelayConfig(null); // no relay

			tunnelInfo.setDevice(deviceInfo);

			// Status bit 0x200 adds the device's tunnel address and the relay address to the slot
			// info.
			if ((deviceInfo.getStatus() & 0x200) != 0) {
					tunnelInfo
							.setTunnelAddress(deviceInfo.getTunnelAddress());
					tunnelInfo.setRelayAddress(relayAddress);
			}

		// The new info replaces the slot before the state check, so even a skipped attempt leaves
		// a fresh, unconnected DeviceInfo in the slot.
		deviceInfo.setTunnelInfo( tunnelInfo,tunnelIndex);

			// Stops before any network work once a direct path has won or the attempt was stopped.
			if (getState() != TunnelState.UNKNOW) {
				return -1;
			}

			switch (mode) {
			case HttpTunnel:
				TunnelLog.log("TunnelWorker", "try http tunnel");
				tunnelInfo.setRelayConfig(new RelayConfig(80, 80));
				tunnelInfo.setHttpTunnel(true);
				// Each mode removes any tunnel with this bid before connecting and again after a
				// failure, so a failed mode leaves nothing behind for the next one.
				xStunt.removeTunnel(tunnelInfo.getBid());// clean
				err = xStunt.connect(tunnelInfo, deviceInfo.getStatus(), deviceInfo);
				if (err != 0) {
					xStunt.removeTunnel(tunnelInfo.getBid());// clean
				}
				TunnelLog.log("TunnelWorker", "http tunnel ret = " + err);
				TunnelLog.log("TunnelWorker", "[timer]httptunnel consume time is : "
								+ (System.currentTimeMillis() - start));
				break;
			case Legacy20472048:
				tunnelInfo.setHttpTunnel(false);
				RelayConfig config;
				// More than 5 parameters supply the TCP and UDP relay ports at indexes 5 and 6;
				// entries 3000 and 3001, for example, give RelayConfig(3000, 3001). Otherwise 2047
				// and 2048 are used.
				if (tunnelParameters.length > 5) {
					int tcpport = Integer.parseInt(tunnelParameters[5]);
					int udpport = Integer.parseInt(tunnelParameters[6]);
					config = new RelayConfig(tcpport, udpport);
				} else {
					config = new RelayConfig(2047, 2048);
				}
				tunnelInfo.setRelayConfig(config);
				TunnelLog.log("TunnelWorker", "try legacy relay (2047/2048)");
				xStunt.removeTunnel(tunnelInfo.getBid());// clean

				// The legacy modes run a health check against the device server first and connect
				// only when it returns 0.
				err = xStunt.healthCheck(tunnelParameters[0],
						tunnelParameters[1], dev_srv, config);
				if (err == 0) {
					err = xStunt.connect(tunnelInfo, deviceInfo.getStatus(),
							deviceInfo);
					if (err != 0) {
						xStunt.removeTunnel(tunnelInfo.getBid());// clean
					}
				} else {
					xStunt.removeTunnel(tunnelInfo.getBid());// clean
				}
				TunnelLog.log("TunnelWorker", "try legacy relay (2047/2048) ret = " + err);
				TunnelLog.log("TunnelWorker", "[timer]2047/2048 consume time is : "
								+ (System.currentTimeMillis() - start));
				break;
			case Legacy44380:
				TunnelLog.log("TunnelWorker", "try legacy relay (443/80)");
				tunnelInfo.setHttpTunnel(false);
				RelayConfig legacy443;
				legacy443 = new RelayConfig(443, 80);
				tunnelInfo.setRelayConfig(legacy443);
				xStunt.removeTunnel(tunnelInfo.getBid());// clean
				err = xStunt.healthCheck(tunnelParameters[0],
						tunnelParameters[1], dev_srv, legacy443);
				if (err == 0) {
					err = xStunt.connect(tunnelInfo, deviceInfo.getStatus(),
							deviceInfo);
					if (err != 0) {
						xStunt.removeTunnel(tunnelInfo.getBid());// clean
					}
				} else {
					xStunt.removeTunnel(tunnelInfo.getBid());// clean
				}
				TunnelLog.log("TunnelWorker", "try legacy relay (443/80) ret = " + err);
				TunnelLog.log("TunnelWorker", "[timer]443/80 consume time is : "
								+ (System.currentTimeMillis() - start));
				break;
			default:
				err = 0;
				break;
			}
			// A success is remembered for this mydlinkNo in the static map unless a direct path
			// has already won; the state field is read here without the lock.
			if (err == 0) {
				Integer key = deviceInfo.getMydlinkNo();
				if (connectModes != null
						&& !(state==TunnelState.LOCAL||state==TunnelState.REMOTE)) {
					synchronized (connectModes) {
						connectModes.put(key, mode);
					}
				}
			}
		} else
			err = -1;
		return err;
	}

	public synchronized void setListener(TunnelListener listener) {
		this.listener = listener;
	}

	/**
	 * Clears the current listener whatever argument is passed.
	 */
	public synchronized void clearListener(TunnelListener listener) {
		this.listener = null;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

}
