/*
 * Finds baby cameras by sending one UDP discovery datagram and collecting replies until the
 * timeout. The socket is bound to local port 62976 with broadcast enabled. Each reply of exactly
 * 334 bytes is parsed at fixed offsets for model name, MAC and nickname. Replies whose model the
 * device connector accepts are added to _resultList with the sender's address.
 */
package com.drarano.mydlinkbaby.service;

import android.content.Context;

import com.drarano.mydlinkbaby.Utils.BabyCamUtil;
import com.drarano.mydlinkbaby.model.DeviceConnector;
import com.jalsalor.debug.LogEx;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

public class LandapFinder extends BaseFinder<DiscoveryResult> {
	public final static String TAG = "landapService";

	public LandapFinder(Context context) {
		super(context);
	}

	@Override
	protected void doSearchTask() {
		DatagramSocket clientSocket = null;
		try {
			// setup the request data packet and broadcast it
			byte[] sendData = new byte[22];
			sendData[0] = (byte) 0xFD;
			sendData[1] = (byte) 0xFD;
			sendData[2] = (byte) 0x02;
			sendData[4] = (byte) 0xa1;
			sendData[6] = (byte) 0xFF;
			sendData[7] = (byte) 0xFF;
			sendData[8] = (byte) 0xFF;
			sendData[9] = (byte) 0xFF;
			sendData[10] = (byte) 0xFF;
			sendData[11] = (byte) 0xFF;
			sendData[18] = (byte) 0x01;
			// the rest shall be set to zeros

			int port = 62976;

			long timebegin = System.currentTimeMillis();

			// The request goes to the address the system property babycam.discovery.address
			// names (host or host:port), the broadcast address and this port by default.
			String address = System.getProperty("babycam.discovery.address", "255.255.255.255");
			int colon = address.lastIndexOf(':');
			DatagramPacket request = new DatagramPacket(sendData, sendData.length,
					InetAddress.getByName(colon > 0 ? address.substring(0, colon) : address),
					colon > 0 ? Integer.parseInt(address.substring(colon + 1)) : port);
			clientSocket = new DatagramSocket(port);
			clientSocket.setBroadcast(true);
			// Each receive waits at most _timeout ms. When no reply comes, the timeout exception
			// leaves the loop through the catch below.
			clientSocket.setSoTimeout(_timeout);
			clientSocket.send(request);

			// The deadline is only checked between receives. With a 3000 ms timeout, a reply at
			// 2900 ms allows one more wait that can end near 5900 ms.
			while ((System.currentTimeMillis() - timebegin) < _timeout) {
				byte[] receiveData = new byte[400];

				DatagramPacket packetReceived = new DatagramPacket(
						receiveData, receiveData.length);

				clientSocket.receive(packetReceived);

				// Replies of any other length are ignored.
				if (packetReceived.getLength() == 334) {
					// Bytes 150 to 181. trim also drops trailing NUL padding, because it removes
					// every character at or below a space.
					String strModelName = new String(Arrays.copyOfRange(
							receiveData, 150, 182)).trim();

					// Six bytes at 220 to 225, turned into text by hexRepresentation below.
					byte[] btMacAddr = Arrays.copyOfRange(receiveData, 220,
							226);

					String strNickName = new String(Arrays.copyOfRange(
							receiveData, 226, 290)).trim();

					String strAddress = packetReceived.getAddress()
							.getHostAddress().toString();

					if (DeviceConnector.isBabyCamModel(strModelName)) {
						DiscoveryResult res = new DiscoveryResult();
						res.modelName = strModelName;
						res.nickName = strNickName;
						res.modelType = strModelName;
						res.ip = strAddress;
						res.mac = BabyCamUtil.hexRepresentation(btMacAddr,
								false);

						if (_resultList.contains(res) == false) {
							LogEx.i(TAG, "found: " + res.print());
							_resultList.add(res);
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (clientSocket != null) {
				// Closing in finally frees local port 62976 for the next search, whether it ended
				// by timeout or error.
				clientSocket.close();
				clientSocket.disconnect();
			}
		}
	}
}
