/*
 * Relays one accepted local TCP connection over a shared tunnel in both directions on its own
 * thread. The run loop first delivers any packets the tunnel holds for this peer to the local
 * client, then polls the local socket for new bytes and queues them to the tunnel as data packets.
 * Before the first data packet it sends a handshake carrying the destination port, and only then
 * starts taking packets from the tunnel. On exit it sends a data-ack packet, closes its selectors
 * and socket, and frees its slot through the owning server's releasePeer.
 */
package com.drarano.mydlink.proxy;

import com.drarano.mydlink.tunnel3.Packet;
import com.drarano.mydlink.tunnel3.Tunnel;
import com.drarano.mydlink.net.AppLogger;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;

// 数据通道，每个本地连接对应一个PeerThread，负责本地客户端的数据收发
public class PeerThread extends Thread {
    /**
     * idx is the allocation counter from the server and can exceed 30, so the slot number is
     * always taken modulo 30 wherever it matters; destPort starts as the first configured HTTP
     * port until attach replaces it, and state 1 marks the peer as live for closeProxy.
     */
    public PeerThread(int idx, ProxyServer svr, String[] ports) {
        super("PeerThread " + idx);

        this.tunnel = svr.getTunnel();
        this.ports = ports;
        this.index = idx;
        this.server = svr;
        this.destPort = Integer.parseInt(ports[0]);
        setPeerState(1);
    }

    /**
     * Must be called before start, since run reads the socket's channel straight away and a null
     * socket would fail there.
     */
    public void attach(Socket s, int destPort) {
        socket = s;
        this.destPort = destPort;
    }

    public int getPeerState() {
        return state;
    }

    public synchronized void setPeerState(int s) {
        state = s;
    }

    /**
     * Called from the server thread; the flag is only checked once per loop pass, so the thread
     * can take up to one select timeout to notice.
     */
    public void requestStop() {
        running = false;
    }

    public void run() {
        // 初始化
        String msg = "";
        // Tunnel queues are numbered 1 to 30, one above the slot, e.g. index 31 gives slot 1 and
        // queue 2.
        int virtualIndex = index % 30 + 1;
        AppLogger.logMessage(getClass().getName(), "PeerThread",
                "PeerThread [" + index + "] Start");
        Selector writeSelector = null, acceptSelector = null;
        SocketChannel sc = null;

        try {
            // The socket came from a ServerSocketChannel accept, so it has a channel that can be
            // made non-blocking and registered with selectors.
            sc = socket.getChannel();
            sc.configureBlocking(false);
            // Two selectors keep read readiness and write readiness apart, so waiting to write
            // does not wake on incoming data and the reverse.
            writeSelector = Selector.open();
            acceptSelector = Selector.open();
            sc.register(acceptSelector, SelectionKey.OP_READ); //检查是否有数据可读
            sc.register(writeSelector, SelectionKey.OP_WRITE); //检查是否可写
            Packet dataPacket = null, ackPacket = null;

            while (running) {
                int tunnelState = tunnel.getTunnelState();
                // Tunnel states 4 or 2, or checkClosed returning -1, end the relay; the current
                // pass still finishes before the break below.
                if ((tunnelState == 4)||(tunnelState == 2)|| tunnel.checkClosed()==-1) {
                    // the upper tunnel is closed
                    running = false;
                    msg = "Remote Tunnel Exit";
                }

                int nBytes;
                // Incoming tunnel packets are not drained until this peer has sent its handshake,
                // which only happens after the local client sends its first bytes.
                if (channelOpened) {    // when bind , receive and check obj pkt
                    // check for received packet
                    while (running && tunnel.waitForPacket(virtualIndex, 10)) {
                        Packet pkt = tunnel.pollPacket(virtualIndex);
                        if (pkt == null) {
                            break;
                        }

                        // Is this the fin( means disconnect the peer Thread) ?
                        if (pkt.getSequenceNo() == 3) {
                            msg = "Closed by Peer";
                            running = false;
                            break;
                        }

                        // Write Data to local application (write to read data)
                        int fullLen = pkt.getLength();  // 整个包的大小
                        int bytesOut = 0;
                        ByteBuffer outBuffer = pkt.getPayload();

                        // Writes until the whole payload is out, waiting up to 30 seconds each
                        // time for the socket to accept more; a timeout or a negative count ends
                        // the thread.
                        do {
                            int rc = writeSelector.select(30 * 1000);
                            if (rc > 0) {
                                writeSelector.selectedKeys().clear();
                                nBytes = sc.write(outBuffer);
                                if (nBytes > 0) {
                                    bytesOut += nBytes;
                                } else if (nBytes < 0) // failure on this stream
                                {
                                    msg = "Failed to Write Data to Local Client!";
                                    running = false;
                                }
                            } else if (rc == 0) {
                                msg = "Timeout on Writting Data To Local Client!";
                                running = false;
                            } else if (rc < 0) {
                                // Failure on this stream
                                running = false;
                                msg = "Failed on Local Client Connection <W>";
                            }
                        } while (running && bytesOut < fullLen);


                        // Hands the packet back to the tunnel pool once its payload is written or
                        // the write has failed.
                        tunnel.recyclePacket(pkt);
                    }
                }

                if (!running)
                    break;

                // A 10 ms wait keeps the loop returning to the tunnel queue quickly even when the
                // local client is silent.
                int rc = acceptSelector.select(10);
                if (rc > 0) {
                    acceptSelector.selectedKeys().clear();  //清理已选择的键

                    // Read new request from local application (read to write data, send result)
                    if (dataPacket == null)
                        dataPacket = tunnel.obtainPacket();

                    // If the tunnel has no send space within 10 ms nothing is read, and the same
                    // readiness shows up again next pass.
                    if (tunnel.waitForSendSpace(index, 10)) {
                        dataPacket.initDataChunk(index);
                        ByteBuffer buf = dataPacket.getBuffer();
                        // A read of 0 or -1 bytes falls to the else branch and is treated as the
                        // local client disconnecting.
                        nBytes = sc.read(buf);
                        if (nBytes > 0) {
                            dataPacket.setLength(nBytes);

                            if (tunnel.isStopped()) // blank out remote login requests
                            {
                                // ISO-8859-1 maps each byte to exactly one character, so the
                                // search sees the raw request bytes unchanged.
                                Charset charset = Charset.forName("ISO-8859-1");
                                ByteBuffer lenBuffer = dataPacket.getPayloadWithLength(nBytes);
                                // The mark lets reset rewind to the start of the payload so the
                                // same bytes can be overwritten with zeros.
                                lenBuffer.mark();
                                String cont = charset.decode(lenBuffer).toString();
                                if (cont.indexOf("goform/form_login") != -1) {
                                    AppLogger.logMessage(getClass().getName(),
                                            "PeerThread", "RemoteLogin caught");
                                    lenBuffer.reset();
                                    for (int i = 0; i < nBytes; i++)
                                        lenBuffer.put((byte) 0);
                                    // A matching request is zeroed out and the packet is turned
                                    // into a fin for this slot, so the far end closes the channel
                                    // instead of receiving the login.
                                    dataPacket.initDataFin(index);
                                } else {
                                    dataPacket.resetForRead();
                                }
                            }

                            if (!channelOpened) {
                                // initialize the data channel
                                // send handshake ack
                                tunnel.clearChannel(virtualIndex);

                                ackPacket = tunnel.obtainPacket();

                                // The handshake goes into the send queue ahead of the first data
                                // packet, so the far end learns the destination port before any
                                // data arrives.
                                ackPacket.initHandshake(index, destPort);

                                tunnel.enqueueSend(ackPacket);

                                channelOpened = true;
                                System.out.println("PeerThread Open Channel = " + index);
                            }

                            tunnel.enqueueSend(dataPacket);

                            // The tunnel now owns the queued packet, so the next read must obtain
                            // a fresh one.
                            dataPacket = null;
                        } else {
                            msg = "Local Client Disconnected";
                            // Don't continue to read data from this connection
                            running = false;
                            dataPacket.resetForRead();
                        }
                    }

                } else if (rc < 0) {
                    // Failure on this stream
                    running = false;
                    msg = "Failed on Local Client Connection <R>";
                }
                continue;
            }
        } catch (IOException e) {
            e.printStackTrace();
            msg = e.getMessage();
            AppLogger.logError(getClass().getName(),
                    "PeerThread-[" + index + "]", e);
        } finally {
            // finish this data channel
            System.out.println("PeerThread Close Channel = " + index);

            // clear the packets
            try {
                // Clearing the queue and sending a data ack runs on every exit path, including the
                // IOException path, so the far end is told the channel is closed.
                tunnel.clearChannel(virtualIndex);
                Packet ackPacket = tunnel.obtainPacket();
                ackPacket.initDataAck(index);
                tunnel.enqueueSend(ackPacket);

                if (writeSelector != null)
                    writeSelector.close();

                if (acceptSelector != null)
                    acceptSelector.close();

                if (sc != null)
                    sc.close();

                if (socket != null)
                    socket.close();

            } catch (Exception e) {
                AppLogger.logError(getClass().getName(),
                        "PeerThread-[" + index + "] Close Failed", e);
            }

        }

        // clean up
        server.releasePeer(index);
        // Runs after releasePeer, so the slot may already be handed to a new peer while this one
        // still reports state 1.
        setPeerState(0);
        AppLogger.logMessage(getClass().getName(), "PeerThread",
                "PeerThread [" + index + "] Closed. (reason: " + msg + ")");
    }

    // ////////////////////////////////////////////////////////////////////////
    // Member Variable Declaration
    // ////////////////////////////////////////////////////////////////////////
    Socket socket = null;
    /**
     * Volatile because requestStop writes it from the server thread while run reads it.
     */
    volatile boolean running = true;
    /**
     * Stays false until the first successful local read, when the handshake is sent.
     */
    boolean channelOpened = false;
    int state = 0;
    int index = 0;
    ProxyServer server = null;
    Tunnel tunnel = null;
    private String[] ports = null;
    int destPort = 0;
}
