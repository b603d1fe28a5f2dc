package com.drarano.mydlink.tunnel;

import com.drarano.mydlink.config.BaseConfig;
import com.drarano.mydlink.net.AppLogger;
import com.drarano.mydlink.net.ConsoleLog;
import com.drarano.mydlink.net.DeviceInfo;
import com.drarano.mydlink.net.RelayConfig;
import com.drarano.mydlink.net.RuntimeConfig;
import com.drarano.mydlink.proxy.ProxyManager;
import com.drarano.mydlink.proxy.ProxyServer;
import com.drarano.mydlink.tunnel3.Tunnel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tunnel client: health check, tunnel connect and the proxy servers bound to the tunnels
 *
 */
 public class TunnelManager {
	/** TUNNEL CLIENT STATE - idle, no tunnel connected. */

	private static int STATE_IDLE = 1;

	/** TUNNEL CLIENT STATE - a tunnel has been connected and started. */

	private static int STATE_ACTIVE = 2;

	/** The time budget in ms shared by the health check and the following connect */
	private static int TIMEOUT_MS = 70000;
	/** The current state of the tunnel client */
	private static int currentState = STATE_IDLE;

	/** Set to -11 when the relay tunnel health check failed */
	private int lastError;
	
	private com.drarano.mydlink.tunnel3.TunnelManager tunnels = null;
	
	private ProxyManager proxyManager = null;
	
	/**
	 * Filled by connect with each device whose tunnel connected.
	 */
	private List<DeviceInfo> connectionlist = null;

	public TunnelManager() {
		
		tunnels = new com.drarano.mydlink.tunnel3.TunnelManager();
		proxyManager = new ProxyManager();
		connectionlist  = Collections.synchronizedList(new ArrayList<DeviceInfo>(10));
	}
	
	
	/**
	 * Set by healthCheck and read by connect to share TIMEOUT_MS. connect expects healthCheck to
	 * have run first on this instance.
	 */
	private long timeStampNow;
	
	/**
	 * Tunnel Client Services: Do HealthCheck Request
	 * 
	 * @param cloudServer
	 *            cloud server address
	 * @param partition
	 *            the user selected network partition
	 * @param userId
	 *            the account user id
	 * @param relayConfig
	 * @return Returns: 0, -10 or -11 as reported by the health check, -1 for any
	 * other result.
	 */

	public int healthCheck(final String cloudServer, final String partition,
			String userId, RelayConfig relayConfig) {
		// set the healthcheck begin timestamp
		this.timeStampNow = System.currentTimeMillis();
		int result = 0;
		result = tunnels.checkServerHealth(cloudServer, partition, userId,
				relayConfig);
		AppLogger.logMessage(this.getClass().getName(), "tsa_input","Healthy Check -> " + result);
		// -10 is returned as is without touching lastError. Any other code besides 0, -10 and -11
		// becomes -1.
		if (result == 0 || result == -11 || result == -10)
		{
			// if relay tunnel is unhealth, remember it as lastError.
			if (result == -11)
			{
				// Nothing here clears it, so every later connect passes -11 to its device.
				lastError = -11;
				AppLogger.logMessage(this.getClass().getName(), "tsa_input","Relay Tunnel Healthy Failed -> " + result);
				
			}
		}
		else {
			AppLogger.logMessage(this.getClass().getName(), "tsa_input","All Tunnel Healthy Failed -> " + result);
			result = -1;
		}
		return result;
	}

	/**
	 * Tunnel Client Services: Do TunnelConnect Request
	 * 
	 * @param info
	 *            the device to connect to
	 * @param mode
	 *            flags; 0x400 sets the tunnel's stopped flag
	 * @param baseConfig
	 *            passed to the proxy server of the tunnel
	 * @return Returns 0 on success, -1 if no tunnel or proxy server could be
	 *         allocated, else the tunnel's connect result
	 */
	public int connect(DeviceInfo info, int mode, BaseConfig baseConfig) {
		int ret = -1;
		
		// The device receives the remembered health result before a tunnel is allocated.
		info.setLastError(lastError); 
		
		Tunnel tunnel = tunnels.allocTunnel(info);
		
		ProxyServer proxyServer = proxyManager.allocServer(tunnel, baseConfig);
		// Runs on every attempt, even when no tunnel or proxy server could be allocated.
		RuntimeConfig.setPrimaryPort(0);
		
		if (tunnel != null && proxyServer != null) {
			// the connect timeout is what remains of TIMEOUT_MS since the health check
			tunnel.setTimeout(TIMEOUT_MS -  (System.currentTimeMillis() - timeStampNow));
			ret = tunnel.connect();
			if (ret == 0) {				
				connectionlist.add(info);			
				// 0x400 only marks the tunnel as stopped. The tunnel and proxy server still start.
				if ((mode & 0x400) != 0) {
					tunnel.setStopped(true);
				}
				// Set before the threads start so that they already see it.
				System.setProperty("java.net.preferIPv6Addresses", "false");
				tunnel.startThreads();
				proxyServer.start();
				
				// currentState is static, so it is shared by all instances.
				currentState = STATE_ACTIVE;
			} else {
				// tunnel failed connect.
				removeTunnel(info.getMac());
			}
		}
		
		return ret;
	}

	/**
	 * Proxy Start method. 
	 * 
	 * @param mac the tunnel key
	 * @param ip the destination port
	 * @param port passed to the proxy server along with the destination port
	 * @return 0 if a proxy server exists for the key, -1 otherwise
	 * */

	public int startProxy(String mac, int ip, int port) {
		int ret = -1;
		ProxyServer proxyServer = proxyManager.findServer(mac);
		ConsoleLog.log("-------------Get the proxy server is " + proxyServer+ "---------------");
		if (proxyServer != null) {

			proxyServer.addMapping(ip, true, port);
			ret = 0;
		}
		return ret;
	}

	/**
	 * Returns the local bind port for a destination port
	 * @param mac the tunnel key
	 * @param ip the destination port
	 * @return the bind port, 0 if there is no proxy server for the key
	 */
	public int getBindPort(String mac, int ip){
		
		ProxyServer proxyServer = proxyManager.findServer(mac);
		if(proxyServer != null){
			
			return proxyServer.findSourcePort(ip);
		}
		else
			return 0;
	}

	/**
	 * Opens the destination port on the proxy server of the tunnel
	 * 
	 * @param macAddress
	 *            the tunnel key
	 * @param params
	 *            params[0] is the destination port
	 * @return Format: "tunnel type,bind port"; the tunnel type is -1 and the
	 *         bind port is -1 when not available
	 */
	public String getTsaResult(String macAddress, String[] params) {
		Tunnel tunnel = tunnels.findTunnel(macAddress);

		ProxyServer proxyServer = proxyManager.findServer(macAddress);

		ConsoleLog.log("The tunnel is " + tunnel + " and the proxyserver is "
				+ proxyServer);

		int emuMode = -1;

		int portNumber = 0;

		// params[0] is read only when a tunnel and proxy server exist and the tunnel state is 1.
		// It must parse as an int.
		if (tunnel != null && proxyServer != null) {
			ConsoleLog
					.log("The tsa result destination port is " + params[0]
							+ " and the tunnel state is " + tunnel.getTunnelState());
			if (tunnel.getTunnelState() == 1) {
				proxyServer
						.addMapping(Integer.parseInt(params[0]), true, 1);
				portNumber = proxyServer.findSourcePort(Integer
						.parseInt(params[0]));
				emuMode = tunnel.getConnected();
				ConsoleLog.log("The current tunnel type is -------" + emuMode
						+ "-------- and the bind port is " + portNumber
						+ "------------ and destination port is " + params[0]);
			}
		}

		// Examples: "2,5000" when connected, and "-1,-1" when nothing was opened. A bind port of 0
		// is reported as -1.
		return String.format("%d,%s", emuMode,
				(portNumber != 0) ? String.valueOf(portNumber)
						: String.valueOf(-1));

	}

	/**
	 * get the tunnel type
	 * 
	 * @param macAddress
	 *            the tunnel key
	 * @return the tunnel's value, -1 if there is no tunnel for the key
	 */
	public int getTunnelType(String macAddress) {
		int stateCode = -1;

		Tunnel tunnel = tunnels.findTunnel(macAddress);

		if (tunnel == null)
			return -1;

		// The value from checkClosed is returned as the tunnel type.
		stateCode = tunnel.checkClosed();

		return stateCode;
	}

	/**
	 * Tunnel Client Services: Remove the proxy server and the tunnel of a key
	 * 
	 * @param mac
	 *            the tunnel key
	 * @return Returns 0
	 */
	public int removeTunnel(String mac) {
		// A null or empty key changes nothing and still returns 0.
		if (mac != null && "".equals(mac) == false) {
			// remove the proxy server by mac tunnel key.
			proxyManager.closeServer(mac);
			// remove the tunnel object by mac tunnel key.
			tunnels.closeTunnel(mac);
		}
		return 0;
	}
	
	/**
	 * Tunnel Client Services: Do Tunnel Client Shutdown, closing all tunnels
	 * and proxy servers
	 * 
	 */
	public int shutdown() {
		// Tunnels close before the proxy servers. The state returns to idle in every case.
		tunnels.shutdownAll();
		proxyManager.stopAll();
		AppLogger.logMessage(this.getClass().getName(),"proxyManager","proxyManager_closed_complete");
		currentState = STATE_IDLE;
		
		return 0;
	}

}
