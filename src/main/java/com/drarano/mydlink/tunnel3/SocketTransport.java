/*
 * Sends and receives Packet buffers either through a relay or over a non-blocking SocketChannel
 * with separate write and read selectors, choosing the path from device.isRelayMode() on each
 * call. The protected fields are filled in outside this class. device must be non-null; in socket
 * mode, a null socket, selector or packet makes send return -1.
 */
package com.drarano.mydlink.tunnel3;

import com.drarano.mydlink.net.AppLogger;
import com.drarano.mydlink.net.DeviceInfo;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

public abstract class SocketTransport implements Transport {

    protected DeviceInfo device = null;
    protected SocketChannel socket = null;
    protected Selector writeSelector = null;
    protected Selector readSelector = null;
    protected RelayTransport relay = null;

    @Override
    public int send(Packet d) {
        int ret = -1;

        // Relay path: relay.send's boolean result becomes 0 on success and stays -1 otherwise.
        if (device.isRelayMode()) {
            if (d != null)
                if (relay.send(d))
                    ret = 0;
        } else {
            if (socket != null && writeSelector != null && d != null) {


                try {

                    ByteBuffer buffer = d.getBuffer();

                    int count = 0;
                    int total = buffer.remaining();
                    boolean err = false;

                    // Selects with a 10 ms timeout and writes from the packet's own buffer, whose
                    // position advances, until all bytes between position and limit are written;
                    // for a packet from writeHeader that is 1024 bytes. A negative write count
                    // ends the loop and returns -1.
                    while (!err && count < total) {
                        int p = writeSelector
                                .select(10L);
                        if (p > 0) {
                            Set keys = writeSelector.selectedKeys();
                            Iterator it = keys.iterator();
                            while (it.hasNext()) {
                                SelectionKey key = (SelectionKey) it.next();
                                it.remove();

                                if (key.isWritable()) {
                                    int pos = socket.write(d.getBuffer());


                                    if (pos >= 0)
                                        count += pos;
                                    else
                                        err = true;
                                }
                            }
                        } else if (p < 0) {
                            err = true;
                        }
                    }

                    if (err)
                        ret = -1;
                    else
                        ret = count;
                }catch (Exception e) {
                    e.printStackTrace();
                    // ret was never changed from -1, so an exception during sending returns -1
                    // after logging.
                    AppLogger.logError(getClass().getName(),
                            "send", e);
                }
            }
        }

        return ret;
    }

    @Override
    public int receive(Packet d) {
        int ret = -1;

        if (device.isRelayMode()) {
            ret = relay.receive(d);
        } else {
            if (socket != null && readSelector != null) {
                try {
                    ret = 0;

                    // Blocks in select() with no timeout until the read selector fires. ret is the
                    // byte count of the last matching read, 0 if no key matched, and -1 at end of
                    // stream or on any exception.
                    if (readSelector.select() > 0) {
                        Set keys = readSelector.selectedKeys();
                        Iterator it = keys.iterator();
                        while (it.hasNext()) {
                            SelectionKey key = (SelectionKey) it.next();
                            it.remove();

                            if (key.isValid() && key.isReadable()
                                    && key.channel() == socket) {
                                ret = socket.read(d.getBuffer());
                            }
                        }
                    }

                } catch (Exception e) {
                    // Connection closed by peer..
                    ret = -1;
                }
            }
        }

        return ret;
    }

}
