package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in tunnel server and relay (not the product's), on 127.0.0.1 only, state in memory.
 * <p>
 * HTTP port ({@link #getHttpPort()}), {@code GET /tssmc.php?mydlinkno=N&mac=M&...}:
 * <ul>
 * <li>{@code action=query}: the device's {@code key=value} lines set by {@link #setInfo};</li>
 * <li>{@code action=tunnel}: hands out a new tunnel key and answers
 * {@code bid,did,127.0.0.1,<http port>,<relay port>,<relay port>,<relay port>};</li>
 * <li>{@code bid=..&did=..}: key release, "SUCCESS" once for a live key, else "FAIL".</li>
 * </ul>
 * Every answer is form-url-encoded; an unknown device gets "FAIL" (MACs match with or without colons).
 * <p>
 * Relay port ({@link #getRelayPort()}): the line {@code TUNNEL <bid> <did> <tsa>} (answer "OK" or
 * "ERR unknown") or {@code GET /tunnel?bid=..&did=..} (answer status 200 or 403), then 1024-byte
 * frames, four little-endian ints (magic, channel id, version, length) and the payload. Magic
 * 0xCDAD0000|port opens channel id to port on the device's host; pass-through (0x36F8D915)
 * version 2 carries data both ways, version 3 or 4 closes the channel, and a channel the device
 * closes is answered with version 3. Bye is answered with close.
 */
public class RelayStandin {

    static final int FRAME = 1024;
    static final int HEADER = 16;
    static final int PASS_THROUGH = 0x36F8D915;
    static final int KEEP_ALIVE = 0x36DD3DFE;
    static final int BYE = 0x36DD3DFF;
    static final int CLOSE = 0x36DD3E00;

    private static class Device {
        String mac;
        String host;
        final Map<String, String> info = new LinkedHashMap<>();
    }

    private final Map<Integer, Device> devices = new ConcurrentHashMap<>();
    private final Map<String, Integer> liveKeys = new ConcurrentHashMap<>();
    private final AtomicInteger nextKey = new AtomicInteger(1);
    private final AtomicInteger releases = new AtomicInteger();
    private final AtomicInteger keepAlives = new AtomicInteger();
    private final AtomicInteger tunnels = new AtomicInteger();
    private final CopyOnWriteArrayList<Socket> open = new CopyOnWriteArrayList<>();
    private ServerSocket http;
    private ServerSocket relay;

    /** The device behind mydlinkNo, with its MAC and the host its ports are reached on. */
    public void register(int mydlinkNo, String mac, String host) {
        Device d = new Device();
        d.mac = mac;
        d.host = host;
        devices.put(mydlinkNo, d);
    }

    /** One line of the device's action=query answer. */
    public void setInfo(int mydlinkNo, String key, String value) {
        devices.get(mydlinkNo).info.put(key, value);
    }

    public int releases() {
        return releases.get();
    }

    public int tunnels() {
        return tunnels.get();
    }

    public int keepAlives() {
        return keepAlives.get();
    }

    public synchronized void start() throws IOException {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        http = new ServerSocket(0, 50, lo);
        relay = new ServerSocket(0, 50, lo);
        accept(http, true);
        accept(relay, false);
    }

    public int getHttpPort() {
        return http.getLocalPort();
    }

    public int getRelayPort() {
        return relay.getLocalPort();
    }

    public synchronized void stop() {
        try {
            if (http != null) http.close();
            if (relay != null) relay.close();
        } catch (IOException ignored) {
        }
        for (Socket s : open) close(s);
        open.clear();
    }

    private void accept(final ServerSocket server, final boolean isHttp) {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    final Socket s = server.accept();
                    open.add(s);
                    Thread w = new Thread(() -> {
                        try {
                            if (isHttp) serveHttp(s); else serveRelay(s);
                        } catch (IOException ignored) {
                        } finally {
                            close(s);
                            open.remove(s);
                        }
                    }, isHttp ? "RelayStandin-http" : "RelayStandin-relay");
                    w.setDaemon(true);
                    w.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "RelayStandin-accept");
        t.setDaemon(true);
        t.start();
    }

    // ---- tssmc.php ----

    private void serveHttp(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        String line = readLine(in);
        if (line == null) return;
        String h;
        while ((h = readLine(in)) != null && !h.isEmpty()) {
        }
        String[] parts = line.split(" ");
        String target = parts.length > 1 ? parts[1] : "/";
        int qi = target.indexOf('?');
        String path = qi < 0 ? target : target.substring(0, qi);
        Map<String, String> q = query(qi < 0 ? "" : target.substring(qi + 1));
        String body;
        int code = 200;
        if (!"/tssmc.php".equals(path)) {
            code = 404;
            body = "";
        } else {
            body = answer(q);
        }
        // The whole body is form-url-encoded, not just its values. A query answer "a=1\n" goes out
        // as "a%3D1%0A", and commas in a tunnel answer become %2C, so the client must decode the
        // body before splitting it.
        byte[] bytes = URLEncoder.encode(body, "UTF-8").getBytes(StandardCharsets.US_ASCII);
        OutputStream out = s.getOutputStream();
        out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\nContent-Type: text/plain\r\nContent-Length: "
                + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    private String answer(Map<String, String> q) {
        Device d = null;
        int no = -1;
        try {
            no = Integer.parseInt(q.getOrDefault("mydlinkno", ""));
            d = devices.get(no);
        } catch (NumberFormatException ignored) {
        }
        // MACs are compared with colons removed and case ignored, so "AA:BB:CC:DD:EE:FF" matches
        // "aabbccddeeff".
        if (d == null || !d.mac.replace(":", "").equalsIgnoreCase(q.getOrDefault("mac", "").replace(":", ""))) return "FAIL";
        if (q.containsKey("bid")) {
            Integer owner = liveKeys.get(q.get("bid"));
            // A release needs the key to be live, to belong to this device, and did to equal the
            // device number. The key is then removed, so a second release of the same key answers
            // FAIL.
            if (owner != null && owner == no && q.getOrDefault("did", "").equals(String.valueOf(no))) {
                liveKeys.remove(q.get("bid"));
                releases.incrementAndGet();
                return "SUCCESS";
            }
            return "FAIL";
        }
        String action = q.getOrDefault("action", "");
        if ("query".equals(action)) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : d.info.entrySet()) sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
            return sb.toString();
        }
        if ("tunnel".equals(action)) {
            String bid = "K" + nextKey.getAndIncrement();
            liveKeys.put(bid, no);
            int rp = getRelayPort();
            // All three relay ports in the answer are the same single relay listener.
            return bid + "," + no + ",127.0.0.1," + getHttpPort() + "," + rp + "," + rp + "," + rp;
        }
        return "FAIL";
    }

    // ---- relay ----

    private void serveRelay(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        final OutputStream out = s.getOutputStream();
        String line = readLine(in);
        if (line == null) return;
        String bid;
        boolean httpTunnel = line.startsWith("GET ");
        if (httpTunnel) {
            String h;
            while ((h = readLine(in)) != null && !h.isEmpty()) {
            }
            String target = line.split(" ")[1];
            bid = query(target.indexOf('?') < 0 ? "" : target.substring(target.indexOf('?') + 1)).get("bid");
        } else {
            String[] p = line.split(" ");
            bid = p.length > 1 && "TUNNEL".equals(p[0]) ? p[1] : null;
        }
        Integer no = bid == null ? null : liveKeys.get(bid);
        if (no == null) {
            out.write((httpTunnel ? "HTTP/1.1 403 Forbidden\r\n\r\n" : "ERR unknown\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            return;
        }
        out.write((httpTunnel ? "HTTP/1.1 200 OK\r\n\r\n" : "OK\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        tunnels.incrementAndGet();
        String deviceHost = devices.get(no).host;
        Map<Integer, Socket> channels = new ConcurrentHashMap<>();
        DataInputStream din = new DataInputStream(in);
        byte[] frame = new byte[FRAME];
        try {
            while (true) {
                // Frames are a fixed 1024 bytes, and readFully blocks until a whole frame arrives.
                // A stream ending mid-frame throws EOFException, which ends the tunnel and closes
                // all its channels in the finally block.
                din.readFully(frame);
                ByteBuffer b = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
                int magic = b.getInt(0), cid = b.getInt(4), version = b.getInt(8), length = b.getInt(12);
                if ((magic & 0xFFFF0000) == 0xCDAD0000) {
                    int port = magic & 0xFFFF;
                    // The port is the low 16 bits of magic, so 0xCDAD0050 opens port 80 on the
                    // device's host. If that connect fails, the IOException ends the whole tunnel,
                    // not just this channel.
                    Socket dev = new Socket(deviceHost, port);
                    open.add(dev);
                    channels.put(cid, dev);
                    pump(dev, cid, out, channels);
                } else if (magic == PASS_THROUGH) {
                    Socket dev = channels.get(cid);
                    if (dev == null) continue;
                    // Only version 2 frames with 1 to 1008 payload bytes are forwarded. Longer or
                    // empty data frames are dropped without an answer.
                    if (version == 2 && length > 0 && length <= FRAME - HEADER) {
                        try {
                            dev.getOutputStream().write(frame, HEADER, length);
                            dev.getOutputStream().flush();
                        } catch (IOException e) {
                            channels.remove(cid);
                            close(dev);
                        }
                    } else if (version == 3 || version == 4) {
                        channels.remove(cid);
                        close(dev);
                    }
                } else if (magic == KEEP_ALIVE) {
                    keepAlives.incrementAndGet();
                } else if (magic == BYE) {
                    send(out, CLOSE, 0, 0, null, 0);
                    break;
                } else {
                    // An unknown magic ends the tunnel, closing every channel it opened.
                    break;
                }
            }
        } catch (IOException ignored) {
        } finally {
            for (Socket dev : channels.values()) close(dev);
        }
    }

    private void pump(final Socket dev, final int cid, final OutputStream out, final Map<Integer, Socket> channels) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[FRAME - HEADER];
            try {
                InputStream din = dev.getInputStream();
                int n;
                while ((n = din.read(buf)) > 0) send(out, PASS_THROUGH, cid, 2, buf, n);
            } catch (IOException ignored) {
            }
            // remove returns null when the client already closed this channel with version 3 or 4.
            // In that case no version 3 close is echoed back.
            if (channels.remove(cid) != null) {
                try {
                    send(out, PASS_THROUGH, cid, 3, null, 0);
                } catch (IOException ignored) {
                }
            }
            close(dev);
            open.remove(dev);
        }, "RelayStandin-channel-" + cid);
        t.setDaemon(true);
        t.start();
    }

    private static void send(OutputStream out, int magic, int cid, int version, byte[] payload, int length) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(FRAME).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(magic).putInt(cid).putInt(version).putInt(length);
        if (payload != null) b.put(payload, 0, length);
        // The relay loop and each channel's pump thread write to the same stream. Locking on it
        // keeps one 1024-byte frame from interleaving with another.
        synchronized (out) {
            out.write(b.array());
            out.flush();
        }
    }

    // ---- helpers ----

    private static Map<String, String> query(String q) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String kv : q.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            try {
                m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            } catch (Exception ignored) {
            }
        }
        return m;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') line.write(c);
        if (c == -1 && line.size() == 0) return null;
        return line.toString("ISO-8859-1");
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
