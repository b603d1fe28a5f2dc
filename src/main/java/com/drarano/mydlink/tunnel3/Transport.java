package com.drarano.mydlink.tunnel3;

import com.drarano.mydlink.net.DeviceInfo;

/**
 * Carries the tunnel's 1024-byte packets to and from the relay.
 */
public interface Transport {

	int send(Packet d);

	int receive(Packet d);

	void sendKeepAlive(DeviceInfo device, Packet d, int seq);

	void close();
}
