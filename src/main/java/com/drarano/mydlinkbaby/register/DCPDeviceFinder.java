package com.drarano.mydlinkbaby.register;

import android.content.Context;

import com.drarano.framework.dcp.DcpClientFactory;
import com.jalsalor.debug.LogEx;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * Binds a new camera to a mydlink account over the LAN setup protocol (DCP): the camera, found by
 * its MAC, first proves the device password (class 7 login), then takes the account (class 2 with
 * the account fields and register flag G=1) and answers with its mydlink data (MydlinkDCPData).
 * Packets are {@code <len>,<class>;M=<mac>;D=<model>;<fields>[;X=<checksum>]}, encoded by
 * DcpClientFactory, sent as UDP to the address and port the dcp.address / dcp.port settings name
 * (255.255.255.255:5003 by default), as framework.dcp sends them. Calls block; run them off the
 * UI thread.
 */
public class DCPDeviceFinder {
	private static final String TAG = "DCPDeviceFinder";
	private static final int DEFAULT_PORT = 5003;
	private static final int REPLY_WAIT_MS = 1000;

	private final Context _context;
	private MydlinkDCPData _lastData = null;

	public DCPDeviceFinder(Context context) {
		_context = context;
	}

	/**
	 * The mydlink data the camera answered with in the last bind, or null.
	 */
	public MydlinkDCPData getLastData() {
		return _lastData;
	}

	/**
	 * Creates the account and binds the camera to it; tries is how many times each packet is sent
	 * (a second's wait each) before giving up.
	 */
	public boolean createANewMydlinkAccount(mydlink_Sign_Up_New_User_Account account, String mac, String model, String devicePassword, int tries) {
		String fields = "N=1;Y=" + new String(account.email) + ";W=" + new String(account.password)
				+ ";F=" + new String(account.name_first) + ";L=" + new String(account.name_last)
				+ ";A=" + new String(account.lang) + ";G=1";
		if (!new String(account.password).equals(new String(account.password_verify)))
			return false;
		return bind(fields, mac, model, devicePassword, tries);
	}

	/**
	 * Binds the camera to an existing account.
	 */
	public boolean useExistMydlinkAccount(mydlink_User_Sign_In account, String mac, String model, String devicePassword, int tries) {
		String fields = "Y=" + new String(account.email) + ";W=" + new String(account.password) + ";G=1";
		return bind(fields, mac, model, devicePassword, tries);
	}

	private boolean bind(String accountFields, String mac, String model, String devicePassword, int tries) {
		_lastData = null;
		String dcpMac = colonMac(mac);
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.setBroadcast(true);
			socket.setSoTimeout(REPLY_WAIT_MS);

			// the camera proves it holds this device password
			MydlinkDCPData login = exchange(socket, command("7", dcpMac, model, "P=" + devicePassword, devicePassword), dcpMac, "7", tries);
			if (login == null || !"1".equals(login.R)) {
				LogEx.e(TAG, "device login refused: " + mac);
				return false;
			}

			MydlinkDCPData data = exchange(socket, command("2", dcpMac, model, accountFields, null), dcpMac, "2", tries);
			_lastData = data;
			if (data == null) {
				LogEx.e(TAG, "no answer from " + mac);
				return false;
			}
			boolean ok = "1".equals(data.R) && "1".equals(data.G) && data.isReceiveAllInfo();
			LogEx.i(TAG, "bind " + mac + ": " + ok + " mydlink no " + data.mydlinkNumber);
			return ok;
		} catch (IOException e) {
			LogEx.e(TAG, "bind: " + e);
			return false;
		} finally {
			if (socket != null)
				socket.close();
		}
	}

	/**
	 * "AABBCCDDEEFF" or "aa:bb:..." as DCP writes a MAC: "AA:BB:CC:DD:EE:FF".
	 */
	private static String colonMac(String mac) {
		String hex = mac.replace(":", "").replace("-", "").toUpperCase();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 1 < hex.length(); i += 2) {
			if (sb.length() > 0)
				sb.append(':');
			sb.append(hex, i, i + 2);
		}
		return sb.toString();
	}

	/**
	 * One packet: the class, M and D in clear, the fields encoded; signed with the device password
	 * when one is given.
	 */
	private static String command(String type, String mac, String model, String fields, String signingPassword) {
		String body = DcpClientFactory.encrypt(type + ";M=" + mac + ";D=" + model + ";" + fields);
		if (signingPassword != null)
			body = body + ";X=" + DcpClientFactory.checksum(body + signingPassword);
		return body.length() + "," + body;
	}

	/**
	 * Sends the packet up to tries times and returns the first answer of that class from that MAC.
	 */
	private MydlinkDCPData exchange(DatagramSocket socket, String packet, String mac, String type, int tries) throws IOException {
		InetAddress address = InetAddress.getByName(System.getProperty("dcp.address", "255.255.255.255"));
		int port = Integer.getInteger("dcp.port", DEFAULT_PORT);
		byte[] out = packet.getBytes("UTF-8");
		byte[] in = new byte[4096];
		for (int i = 0; i < Math.max(1, tries); i++) {
			socket.send(new DatagramPacket(out, out.length, address, port));
			long end = System.currentTimeMillis() + REPLY_WAIT_MS;
			while (System.currentTimeMillis() < end) {
				DatagramPacket reply = new DatagramPacket(in, in.length);
				try {
					socket.receive(reply);
				} catch (SocketTimeoutException e) {
					break;
				}
				MydlinkDCPData data = parse(new String(reply.getData(), 0, reply.getLength(), "UTF-8"));
				if (data != null && mac.equalsIgnoreCase(data.M) && type.equals(data.X))
					return data;
			}
		}
		return null;
	}

	/**
	 * A reply {@code <len>,<class>;M=..;D=..;R=..;U=<mydlink no>.<site>;Y=..;G=..}; the class goes
	 * to X. Null when it is no DCP reply.
	 */
	static MydlinkDCPData parse(String text) {
		int comma = text.indexOf(',');
		if (comma < 0)
			return null;
		String[] parts = text.substring(comma + 1).split(";");
		MydlinkDCPData data = new MydlinkDCPData();
		data.X = parts[0];
		for (int i = 1; i < parts.length; i++) {
			int eq = parts[i].indexOf('=');
			if (eq < 0)
				continue;
			String key = parts[i].substring(0, eq);
			String value = parts[i].substring(eq + 1);
			if (key.equals("M"))
				data.M = value;
			else if (key.equals("D"))
				data.D = value;
			else if (key.equals("R"))
				data.R = value;
			else if (key.equals("W"))
				data.W = value;
			else if (key.equals("Y"))
				data.Y = value;
			else if (key.equals("G"))
				data.G = value;
			else if (key.equals("U")) {
				data.U = value;
				int dot = value.indexOf('.');
				data.mydlinkNumber = dot < 0 ? value : value.substring(0, dot);
				data.mydlinkWebSite = dot < 0 ? null : value.substring(dot + 1);
			}
		}
		return data;
	}
}
