/*
 * Polls the callback every 50 ms for a pending message and sends it as one UDP datagram to a fixed
 * address and port, clearing it first so it goes out once. The socket is a static instance, opened
 * on first use, that DcpReceiver also reads replies from. socket() and closeSocket() guard it with
 * the class lock, and DcpReceiver.cancel is what closes it.
 */
package com.drarano.framework.dcp;

import com.drarano.framework.log.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Sends each DCP message the callback holds, once, as a UDP datagram to the devices' DCP port
 * (broadcast on the LAN). The socket is shared with DcpReceiver, so devices answer to it.
 * Settings (system properties): dcp.address (default 255.255.255.255), dcp.port (default 5003),
 * dcp.client.port (the local port, default any).
 */
public class DcpSender extends Thread {
    public static final int DEFAULT_PORT = 5003;
    private static DatagramSocket socket;

    private final String mac;
    private DcpCallback callback;
    private volatile boolean running = true;

    public DcpSender(String mac) {
        super("DcpSender");
        this.mac = mac;
    }

    public void setCallback(DcpCallback callback) {
        this.callback = callback;
    }

    /**
     * Opens the socket again after a close, so a send after DcpReceiver.cancel gets a fresh
     * socket. Its local port is new unless dcp.client.port is set, and the default 0 lets the
     * system pick one.
     */
    static synchronized DatagramSocket socket() throws SocketException {
        if (socket == null || socket.isClosed()) {
            socket = new DatagramSocket(Integer.getInteger("dcp.client.port", 0));
            // Needed to send to a broadcast address such as the default.
            socket.setBroadcast(true);
        }
        return socket;
    }

    static synchronized void closeSocket() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    @Override
    public void run() {
        try {
            // The address and port are read once per run, so changing the properties later does
            // not affect a running sender. A name that cannot be resolved ends the thread through
            // the last catch.
            InetAddress address = InetAddress.getByName(System.getProperty("dcp.address", "255.255.255.255"));
            int port = Integer.getInteger("dcp.port", DEFAULT_PORT);
            while (running) {
                String message = callback == null ? null : callback.getLastMessage();
                if (message != null && message.length() > 0) {
                    // The message is cleared before sending, so one whose send fails is logged and
                    // dropped, not retried.
                    callback.clearLastMessage();
                    byte[] data = message.getBytes("UTF-8");
                    try {
                        socket().send(new DatagramPacket(data, data.length, address, port));
                        Logger.debug("DCPSender", "send", mac + " SEND:" + message);
                    } catch (IOException e) {
                        if (running) Logger.error("DCPSender", "send", "" + e.getMessage());
                    }
                }
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            // cancelled
        } catch (Exception e) {
            if (running) Logger.error("DCPSender", "send", "" + e.getMessage());
        }
    }

    public void cancel() {
        running = false;
        // Wakes the thread from its sleep. The shared socket stays open.
        interrupt();
    }
}
