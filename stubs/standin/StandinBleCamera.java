package standin;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in camera's BLE setup side (not the product): the GATT characteristics of service D001 that
 * framework.ble.BleDevice reads and writes, as text {@code k=v;k=v}. The radio is Robolectric's
 * Bluetooth shadows; a test's GATT shadow hands each characteristic read and write (by its short
 * UUID, e.g. "A001") to {@link #read} and {@link #write}.
 * <ul>
 * <li>A001 read: {@code C=<challenge>}; write {@code M=0;K=<key>} unlocks when key is the first 16
 * Base64 chars of MD5(name + PIN + challenge), {@code M=1;K=..} locks. Other characteristics answer
 * only while unlocked.</li>
 * <li>A100 read: the AP list in chunks {@code N=<chunks>;P=<index>;L=I=<ssid>,M=,C=,S=,E=,P=<signal>&...}.</li>
 * <li>A101 write {@code I=<ssid>;M=;S=;E=;K=<key>} (URL-encoded), A102 write {@code C=1} joins that
 * network when it is in the list and the key is the network's; A103 read {@code S=1|0};
 * A104 read {@code I=<ip>;N=<ssid>;G=<gateway>;D=<dns>}; A200 read N, P, T, Z, F, H, M, V (agent version, 2.0 unless set);
 * A304 read {@code E=<error>;S=<state>} (11 = bound, after the join).</li>
 * </ul>
 * A refused operation answers GATT status 133 (read: null value).
 */
public class StandinBleCamera {
    public static final int GATT_SUCCESS = 0;
    public static final int GATT_ERROR = 133;
    public static final String[] CHARACTERISTICS = {"A001", "A100", "A101", "A102", "A103", "A104", "A200", "A300", "A301", "A304"};

    private final String name;
    private final String pin;
    private final String mac;
    private final Map<String, String[]> networks = new LinkedHashMap<>();
    private String challenge = "";
    private boolean unlocked;
    private final Map<String, String> pending = new LinkedHashMap<>();
    private String joined;
    private final List<String> writes = new ArrayList<>();
    private String agentVersion = "2.0";

    public StandinBleCamera(String name, String pin, String mac) {
        this.name = name;
        this.pin = pin;
        this.mac = mac;
        addNetwork("HomeNet", "homepass1", "WPA2PSK", "AES", "6", "85");
        addNetwork("Neighbour", "other", "WPAPSK", "TKIP", "11", "40");
        addNetwork("Cafe Free", "", "OPEN", "NONE", "1", "20");
    }

    public synchronized void addNetwork(String ssid, String key, String security, String encryption, String channel, String signal) {
        networks.put(ssid, new String[] {key, security, encryption, channel, signal});
    }

    /** The setup agent's version it reports in A200 V (default 2.0). */
    public synchronized void setAgentVersion(String version) {
        agentVersion = version;
    }

    public synchronized boolean isUnlocked() {
        return unlocked;
    }

    /** The SSID it joined, or null. */
    public synchronized String joinedNetwork() {
        return joined;
    }

    /** Every value written, as "A101:I=...". */
    public synchronized List<String> writes() {
        return new ArrayList<>(writes);
    }

    static String unlockKey(String name, String pin, String challenge) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest((name + pin + challenge).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(d).substring(0, 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> fields(String value) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String kv : value.replace("\n", "").split(";")) {
            int eq = kv.indexOf('=');
            if (eq > 0) m.put(kv.substring(0, eq), kv.substring(eq + 1));
        }
        return m;
    }

    private static String dec(String s) {
        try {
            return s == null ? "" : URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return s;
        }
    }

    private int apChunk;

    /** The value a read of the characteristic returns, or null to fail the read. */
    public synchronized String read(String uuid) {
        if (uuid.equals("A001")) {
            challenge = Long.toHexString(System.nanoTime() & 0xffffffL);
            apChunk = 0;
            return "C=" + enc(challenge);
        }
        if (!unlocked) return null;
        switch (uuid) {
            case "A100": {
                List<String> aps = new ArrayList<>();
                for (Map.Entry<String, String[]> e : networks.entrySet()) {
                    String[] v = e.getValue();
                    aps.add("L=I=" + enc(e.getKey()) + ",M=1,C=" + v[3] + ",S=" + v[1] + ",E=" + v[2] + ",P=" + v[4]);
                }
                // two APs a chunk, as a small GATT payload holds
                int chunks = (aps.size() + 1) / 2;
                int index = apChunk % chunks;
                apChunk++;
                List<String> part = aps.subList(index * 2, Math.min(aps.size(), index * 2 + 2));
                return "N=" + chunks + ";P=" + (index + 1) + ";" + String.join("&", part) + "&";
            }
            case "A103":
                return "S=" + (joined != null ? "1" : "0");
            case "A104":
                return joined == null ? "I=;N=;G=;D=" : "I=192.168.0.120;N=" + enc(joined) + ";G=192.168.0.1;D=192.168.0.1";
            case "A200":
                return "N=" + enc(name) + ";P=" + pin + ";T=DCS-8000LH;Z=0;F=1.00;H=A1;M=" + enc(mac) + ";V=" + agentVersion;
            case "A300":
                return "G=0";
            case "A301":
                return "N=" + enc(name) + ";T=token;U=";
            case "A304":
                return joined == null ? "E=0;S=0" : "E=0;S=11";
            default:
                return null;
        }
    }

    /** The GATT status a write of the characteristic answers. */
    public synchronized int write(String uuid, String value) {
        writes.add(uuid + ":" + value);
        Map<String, String> f = fields(value);
        if (uuid.equals("A001")) {
            boolean keyOk = unlockKey(name, pin, challenge).equals(f.get("K"));
            if (!keyOk) return GATT_ERROR;
            unlocked = "0".equals(f.get("M"));
            return GATT_SUCCESS;
        }
        if (!unlocked) return GATT_ERROR;
        switch (uuid) {
            case "A101":
                pending.clear();
                pending.put("I", dec(f.get("I")));
                pending.put("K", dec(f.get("K")));
                return GATT_SUCCESS;
            case "A102": {
                String[] net = networks.get(pending.get("I"));
                if (!"1".equals(f.get("C")) || net == null || !net[0].equals(pending.get("K"))) {
                    joined = null;
                } else {
                    joined = pending.get("I");
                }
                return GATT_SUCCESS;
            }
            default:
                return GATT_ERROR;
        }
    }
}
