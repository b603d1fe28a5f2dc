/*
 * Keeps Tunnel objects in a synchronized list, hands out new ones by filling a free slot or
 * appending, and finds and removes them by device URL. Closing sends STOP to an unconnected tunnel
 * or BYE to a connected one before close(). checkServerHealth probes the relay server without
 * using any tunnel.
 */
package com.drarano.mydlink.tunnel3;

import com.drarano.mydlink.net.AppLogger;
import com.drarano.mydlink.net.ConsoleLog;
import com.drarano.mydlink.net.DeviceInfo;
import com.drarano.mydlink.net.RelayConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TunnelManager {
	List<Tunnel> tunnels = null;

	public TunnelManager() {
		tunnels = Collections.synchronizedList(new ArrayList<Tunnel>(10));

	}

	public int shutdownAll() {
		Tunnel t = null;

		for (int i = 0; i < tunnels.size(); i++) {
			if (tunnels.get(i) != null) {
				t = tunnels.get(i);

				if(t.getConnected() == 0)
					t.sendStop();
				else
					t.sendBye();
				t.close();
			}
		}
		return 0;
	}

	/**
	 * Puts a new tunnel for the device in the place of the first free tunnel found before the
	 * first null entry, else adds one. Returns null when none is free and i is 9.
	 */
	public Tunnel allocTunnel(DeviceInfo device) {
		Tunnel ret = null;
		int empty = 0;
		int i = 0;

		if (!(tunnels.isEmpty())) {

			for (i = 0; i < tunnels.size(); i++) {
				if (tunnels.get(i) != null) {
					if (tunnels.get(i).isFree()) {
						empty = 1;
						AppLogger.logMessage(getClass().getName(),
								"allocTunnel", "Reuse Tunnel [" + i + "]");
						// A free slot gets a brand-new Tunnel; the old object is replaced, not
						// reused.
						ret = new Tunnel(device);
						tunnels.set(i, ret);
						ret.resetStats();
						break;
					}
				} else {
					// the array with the gap,
					break;
				}
			}

		}
		// With 9 entries and none free the loop ends at i == 9, so null is returned; on an empty
		// list i stays 0 and the new tunnel goes at index 0.
		if ((empty == 0) && (i == 9)) {
			ConsoleLog.print("Had reached the max tunnel number! So return alloc failed!");
			ret = null;
		} else {
			if (empty == 0) // alloc new if no free tunnel was found
			{
				ret = new Tunnel(device);
				tunnels.add(i, ret);
			}
		}

		return ret;
	}

	public Tunnel findTunnel(String url) {
		Tunnel ret = null;

		for (int i = 0; i < tunnels.size(); i++) {
			if (tunnels.get(i).getDevice().getUrl().equals(url)) {
				ret = tunnels.get(i);
				break;
			}
		}
		return ret;
	}

	public Tunnel removeTunnel(String url) {
		Tunnel ret = null;

		for (int i = 0; i < tunnels.size(); i++) {
			if (tunnels.get(i).getDevice().getUrl().equals(url)) {
				// The loop keeps going after a removal, and the last entry removed is returned.
				ret = tunnels.remove(i);
			}
		}
		return ret;
	}

	public int closeTunnel(String url) {
		int retCode = 0;
		Tunnel t = findTunnel(url);

		if (t != null) {
			if(t.getConnected() == 0)
				t.sendStop();
			else
				t.sendBye();

			// close() always returns 0, so the tunnel is removed afterwards.
			retCode = t.close();

			if (retCode == 0) {
				removeTunnel(url);
			}

		} else {
			retCode = -1;
		}

		return retCode;
	}

	public int checkServerHealth(String url, String did, String port, RelayConfig cfg) {
		int errCode = 0;
		int retryCount = 1;
		
		// At most three probes: retryCount goes 1, 2, 3 and the loop stops at 4, and any failure
		// is reported as -11.
		do {
			errCode =  TunnelConnector.probeServer(port ,cfg.getAddress(), 8);

			if (errCode != 0) {
				AppLogger.logMessage(getClass().getName(),
						"serverHealth", "Relay Server Fail in try ["
								+ retryCount + "]");
				retryCount = retryCount + 1;
				errCode = -11;
			}

		} while ((errCode != 0) && retryCount < 4);

		if (errCode == 0)
			errCode = 0;
		else if (errCode != 0)
			errCode = errCode;
		else
			errCode = -1;

		return errCode;
	}

}
