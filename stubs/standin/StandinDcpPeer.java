package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

/**
 * Stand-in camera on the LAN setup protocol (DCP), not the product: a UDP socket on 127.0.0.1
 * answering the packets framework.dcp sends ({@code <len>,<class>;M=..;D=..[;fields];X=<checksum>}),
 * each reply going back to the sender's address and port.
 * <ul>
 * <li>class 1 discovery (M=FF:FF:FF:FF:FF:FF): {@code 1;M=<mac>;D=<model>;V=<protocol>;G=<registered>;H=<hardware version>},
 * H the joined camera's ({@code /common/info.cgi} hw_version; none without a camera)</li>
 * <li>class 2 info/bind (G= sets the register flag, P= the admin password): {@code 2;M;D;R=1;U=<mydlink no>.<site>;Y=<account>;P=<Base64 password>;G=<flag>};
 * a bind (G=1 with Y=<account>, W=<password>, N=1 to create it) binds the camera on the joined cloud to that account,
 * U then naming its mydlink number there; R=0 when the cloud refuses or none is joined.</li>
 * <li>class 3 setup (0=mode, 6=channel, 9=vga may be set): {@code 3;M;D;R=1;0=;6=;9=;50=<http port>;51=<https port>;23=<serial>}</li>
 * <li>class 7 login (P=): R=1 when P is its password, else R=0; class 8 URL (C=10;U=): R=1; class 9 notify (L=, N=): R=1;
 * class S (C=): R=1.</li>
 * </ul>
 * Commands of class 3, 7, 8, 9 and S must carry X = CRC32(packet before ";X=" + password) in hex; others it
 * ignores. Field values after M and D arrive Base64-encoded (DcpClientFactory.encrypt) and are decoded.
 * The password is the joined camera's (one camera, one password), else the one it was built with.
 * API: {@code new StandinDcpPeer(mac, model, password)}, {@code attach(camera)}, {@code attach(cloud)}, {@code start(0)} returns the UDP port,
 * {@code setHttpPorts(http, https)} (where its camera listens), {@code received()}, {@code stop()}.
 */
public class StandinDcpPeer {
    private final String mac;
    private final String model;
    private volatile String password;
    private volatile StandinCamera camera;
    private volatile StandinCloud cloud;
    private final Map<String, String> state = new LinkedHashMap<>();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private DatagramSocket socket;
    private volatile boolean running;

    public StandinDcpPeer(String mac, String model, String password) {
        this.mac = mac;
        this.model = model;
        this.password = password;
        state.put("V", "1.0");
        state.put("G", "0");
        state.put("U", "31415926.mydlink.example");
        state.put("Y", "owner@example.com");
        state.put("0", "1");
        state.put("6", "0");
        state.put("9", "0");
        state.put("50", "80");
        state.put("51", "443");
        state.put("23", "SN0001");
        state.put("L", "0");
        state.put("N", "0");
    }

    public synchronized void set(String key, String value) {
        state.put(key, value);
    }

    public synchronized String get(String key) {
        return state.get(key);
    }

    /** The camera's HTTP side, which takes the same admin password (class 2 P= sets it on both). */
    public void attach(StandinCamera camera) {
        this.camera = camera;
        if (camera != null) camera.setPassword(password);
    }

    /** The cloud the camera reports to, where a bind binds it. */
    public void attach(StandinCloud cloud) {
        this.cloud = cloud;
    }

    public synchronized void setPassword(String password) {
        this.password = password;
        if (camera != null) camera.setPassword(password);
    }

    public String getPassword() {
        return camera != null ? camera.getPassword() : password;
    }

    public void setHttpPorts(int http, int https) {
        set("50", String.valueOf(http));
        set("51", String.valueOf(https));
    }

    public List<String> received() {
        return new ArrayList<>(received);
    }

    public int start(int port) throws SocketException, IOException {
        socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
        running = true;
        Thread t = new Thread(this::loop, "StandinDcpPeer");
        t.setDaemon(true);
        t.start();
        return socket.getLocalPort();
    }

    public void stop() {
        running = false;
        if (socket != null) socket.close();
    }

    static String checksum(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes());
        return String.format("%08X", crc.getValue());
    }

    private void loop() {
        byte[] buf = new byte[4096];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                received.add(text);
                String reply = answer(text);
                if (reply != null) {
                    byte[] out = reply.getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(out, out.length, p.getAddress(), p.getPort()));
                }
            } catch (IOException e) {
                if (!running) return;
            }
        }
    }

    private static String packet(String body) {
        return body.length() + "," + body;
    }

    synchronized String answer(String text) {
        int comma = text.indexOf(',');
        if (comma < 0) return null;
        String body = text.substring(comma + 1);
        int x = body.lastIndexOf(";X=");
        String signed = x < 0 ? body : body.substring(0, x);
        String sum = x < 0 ? "" : body.substring(x + 3);
        String[] parts = signed.split(";");
        String type = parts[0];
        Map<String, String> f = new LinkedHashMap<>();
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq < 0) continue;
            String k = parts[i].substring(0, eq);
            String v = parts[i].substring(eq + 1);
            if (i >= 3) {
                try {
                    v = new String(Base64.getDecoder().decode(v), StandardCharsets.UTF_8);
                } catch (IllegalArgumentException e) {
                    // sent in clear
                }
            }
            f.put(k, v);
        }
        String to = f.get("M");
        if (type.equals("1")) {
            if (!"FF:FF:FF:FF:FF:FF".equalsIgnoreCase(to) && !mac.equalsIgnoreCase(to)) return null;
            String hw = camera == null ? null : camera.get("/common/info.cgi", "hw_version");
            return packet("1;M=" + mac + ";D=" + model + ";V=" + state.get("V") + ";G=" + state.get("G") + (hw == null ? "" : ";H=" + hw));
        }
        if (!mac.equalsIgnoreCase(to)) return null;
        String head = type + ";M=" + mac + ";D=" + model;
        String password = getPassword();
        boolean signedOk = sum.equalsIgnoreCase(checksum(signed + password));
        switch (type) {
            case "2":
                if ("1".equals(f.get("G")) && f.containsKey("Y")) {
                    String number = cloud == null ? null : cloud.bindDevice(mac, f.get("Y"), String.valueOf(f.get("W")), "1".equals(f.get("N")));
                    if (number == null) return packet(head + ";R=0;G=" + state.get("G"));
                    state.put("U", number + "." + cloud.url().replaceFirst("^https?://", ""));
                    state.put("Y", f.get("Y"));
                }
                if (f.containsKey("G")) state.put("G", f.get("G"));
                if (f.containsKey("P")) setPassword(password = f.get("P"));
                return packet(head + ";R=1;U=" + state.get("U") + ";Y=" + state.get("Y") + ";P="
                        + Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8)) + ";G=" + state.get("G"));
            case "3":
                if (!signedOk) return packet(head + ";R=0");
                for (String k : new String[] {"0", "6", "9"}) if (f.containsKey(k)) state.put(k, f.get(k));
                return packet(head + ";R=1;0=" + state.get("0") + ";6=" + state.get("6") + ";9=" + state.get("9") + ";50=" + state.get("50")
                        + ";51=" + state.get("51") + ";23=" + state.get("23"));
            case "7":
                return packet(head + ";R=" + (password.equals(f.get("P")) ? "1" : "0"));
            case "8":
            case "9":
            case "S":
            case "s":
                if (!signedOk) return packet(head + ";R=0");
                for (String k : new String[] {"L", "N"}) if (f.containsKey(k)) state.put(k, f.get(k));
                return packet(head + ";R=1");
            default:
                return null;
        }
    }
}
