/*
 * Loops on the socket that DcpSender owns, waiting for UDP datagrams. It decodes each one as UTF-8
 * text, parses it with DcpMessage.parse and hands each parsed reply, tagged with the sender's IP,
 * to the callback as a DcpEvent. cancel stops the loop by clearing the flag and closing that
 * shared socket.
 */
package com.drarano.framework.dcp;

import com.drarano.framework.log.Logger;

import java.net.DatagramPacket;
import java.net.SocketTimeoutException;

/**
 * Receives the devices' DCP replies on the socket DcpSender sends from, and hands each packet
 * that parses to the callback.
 */
public class DcpReceiver extends Thread {
    /**
     * Used only in log lines.
     */
    private final String mac;
    private DcpCallback callback;
    private volatile boolean running = true;

    public DcpReceiver(String mac) {
        super("DcpReceiver");
        this.mac = mac;
    }

    public void setCallback(DcpCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // One buffer serves every datagram, and a datagram longer than 4096 bytes is cut to that
        // size.
        byte[] buffer = new byte[4096];
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                // The half-second timeout makes receive return so the loop checks running again
                // even when nothing arrives.
                DcpSender.socket().setSoTimeout(500);
                DcpSender.socket().receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
                DcpMessage message = DcpMessage.parse(text, packet.getAddress().getHostAddress());
                // The running check drops a reply that arrives while cancel is under way.
                if (message != null && callback != null && running) {
                    callback.onEvent(new DcpEvent(message));
                }
            } catch (SocketTimeoutException e) {
                // poll running again
            } catch (Exception e) {
                if (running) Logger.error("DCPReceiver", "receive", mac + " " + e.getMessage());
            }
        }
    }

    public void cancel() {
        running = false;
        interrupt();
        // A plain DatagramSocket receive does not wake on interrupt. Closing the socket makes it
        // throw, and the catch then logs nothing because running is already false.
        DcpSender.closeSocket();
    }
}
