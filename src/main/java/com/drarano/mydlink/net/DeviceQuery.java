package com.drarano.mydlink.net;

import com.drarano.codec.ResponseDecoder;
import com.drarano.mydlink.config.BaseConfig;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

/**
 * Asks the device's tunnel server (http://getServerHost()/tssmc.php) about a device: its current
 * addresses and ports (action=query) and the parameters of a new relay tunnel (action=tunnel).
 * Every query names the device by mydlink number and MAC address.
 */
public class DeviceQuery {

	private static final int TIMEOUT_MS = 5000;

	/**
	 * "mydlinkno=<no>&mac=<mac>&" followed by extra.
	 */
	public static String buildQuery(BaseConfig info, String extra) {
		StringBuilder query = new StringBuilder();
		try {
			query.append("mydlinkno=").append(info.getMydlinkNo());
			query.append("&mac=").append(URLEncoder.encode(info.getMacAddress() == null ? "" : info.getMacAddress(), "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (extra != null && extra.length() > 0)
			query.append('&').append(extra);
		return query.toString();
	}

	/**
	 * Fills the device's addresses, ports and flags from the tunnel server's "key=value" lines;
	 * values the server does not name stay as they are. Without a server host nothing is asked.
	 */
	public static void queryDevice(BaseConfig info) {
		String body = request(info, "action=query");
		if (body == null)
			return;
		for (String line : body.split("\n")) {
			int eq = line.indexOf('=');
			if (eq <= 0)
				continue;
			String key = line.substring(0, eq).trim();
			String value = line.substring(eq + 1).trim();
			try {
				if ("local_ip".equals(key))
					info.setLocalIp(value);
				else if ("remote_ip".equals(key))
					info.setRemoteIp(value);
				else if ("http_ports".equals(key))
					info.setHttpPorts(value.split(","));
				else if ("shareport_ports".equals(key))
					info.setShareportPorts(toInts(value));
				else if ("liveview_ports".equals(key))
					info.setLiveviewPorts(toInts(value));
				else if ("rtsp_ports".equals(key))
					info.setRtspPorts(toInts(value));
				else if ("upview_port".equals(key))
					info.setUpviewRemotePort(Integer.parseInt(value));
				else if ("upplay_port".equals(key))
					info.setUpplayRemotePort(Integer.parseInt(value));
				else if ("service_types".equals(key))
					info.setServiceTypes(Integer.parseInt(value));
				else if ("status".equals(key))
					info.setStatus(Integer.parseInt(value));
				else if ("tunnel_address".equals(key))
					info.setTunnelAddress(value);
			} catch (NumberFormatException e) {
				TunnelLog.log("DeviceQuery", "bad value " + line);
			}
		}
	}

	/**
	 * bid, did, device server, its port, tsa port, and optionally relay TCP and UDP ports and the
	 * relay address. Null when the server gives none.
	 */
	public static String[] getTunnelParameters(BaseConfig info) {
		String body = request(info, "action=tunnel");
		if (body == null || body.length() == 0 || body.startsWith("FAIL"))
			return null;
		String[] params = body.trim().split(",");
		for (int i = 0; i < params.length; i++)
			params[i] = params[i].trim();
		return params;
	}

	private static String request(BaseConfig info, String action) {
		String host = info.getServerHost();
		if (host == null || host.length() == 0)
			return null;
		String url = "http://" + host + "/tssmc.php?" + buildQuery(info, action);
		HttpClientHelper client = new HttpClientHelper();
		HttpURLConnection conn = client.openConnection(url, TIMEOUT_MS, TIMEOUT_MS);
		if (conn == null)
			return null;
		try {
			String body = client.getString(true);
			if (conn.getResponseCode() != 200)
				return null;
			return new ResponseDecoder().decode(body);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			conn.disconnect();
		}
	}

	private static int[] toInts(String value) {
		String[] parts = value.split(",");
		int[] ports = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
			ports[i] = Integer.parseInt(parts[i].trim());
		return ports;
	}
}
