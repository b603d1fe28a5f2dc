package standin;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in home router (not the product): an HTTP server on 127.0.0.1 answering the router client's
 * login form {@code POST /goform/form_login} (login_n, login_pass: "ok" or "error"), the XML pages
 * {@code GET /mydlink/get_*.asp} built from its in-memory state (settings, DHCP clients, MAC filter and
 * WLAN access list, DNS log, event history), and the forms {@code POST /goform/form_*} that change them
 * under the page tags ({@code get_Wireless_5g.asp} and {@code form_wireless_5g} keep the 5 GHz band's own values, under
 * "5g_" + tag; {@code form_apply} counts a reboot; {@code form_emailsetting} with
 * {@code config.smtp_email_action=true} also sends a test mail: "test ok" when the address, server and port
 * are set, "test failed" else; an unknown form: 404). Every request
 * but {@code GET /common/info.cgi} (model and MAC, the local tunnel's device check) needs HTTP Basic
 * auth as admin with the router password (401 otherwise).
 *
 * <p>API: {@code new StandinRouter("pw")}, {@code start(0)} returns the port, {@code get(key)} /
 * {@code set(key, value)} a setting (keys are the page tags: ssid, lan_network_address, ..., 5g_ssid, 5g_f_wps_psk, ...),
 * {@code addClient(ip, mac, hostname)} a client joining (the event history logs it new), {@code addUnwelcome(mac)} a device
 * turned away (logged unwelcome), {@code forms()} the
 * form paths posted, {@code reboots()}, {@code mails()} the test mails sent, {@code stop()}.
 */
public class StandinRouter {
    private final Map<String, String> settings = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    private final List<String> forms = new CopyOnWriteArrayList<>();
    /** {ip, mac, hostname, lease start ms}; {addr, hostname, enable}; {addr, enable}; "n;0;mac;new"; "n;0;host;ip". */
    private final List<String[]> clients = new CopyOnWriteArrayList<>();
    private final List<String[]> macFilter = new CopyOnWriteArrayList<>();
    private final List<String[]> wlanAcl = new CopyOnWriteArrayList<>();
    private final List<String> history = new CopyOnWriteArrayList<>();
    private final List<String> dnsLog = new CopyOnWriteArrayList<>();
    private final List<String> mails = new CopyOnWriteArrayList<>();
    private final List<Socket> open = new CopyOnWriteArrayList<>();
    private volatile String password;
    private volatile int reboots;
    private ServerSocket server;
    private volatile boolean running;

    private static final String[] NETWORK = {"name", "model", "lan_network_address", "dhcp_server_enabled", "mac", "ver", "time", "lan", "wireless"};
    private static final String[] INTERNET = {"ip", "dns", "wan_mac", "wan_mode", "down", "up"};
    private static final String[] ADMIN = {"allow_wan_http", "wan_port_http"};
    private static final String[] EMAIL = {"log_to_syslog", "syslog_addr", "opt_system", "opt_droppackets", "opt_sysactivity", "smtp_email_addr",
            "smtp_email_subject", "smtp_email_from", "smtp_email_server", "smtp_email_enable_auth", "smtp_email_acc_name", "smtp_email_pass",
            "smtp_email_port", "smtp_email_secret"};
    private static final String[] LOGOPT = {"enable", "userloginfo", "fwupgrade", "wirelesswarn"};
    private static final String[] WIRELESS = {"Wireless_sta", "dns", "f_auto_channel", "ssid", "channel", "mac", "f_authentication", "f_wep_auth_type",
            "cipher_type", "f_wep_len", "f_wep_format", "f_wep_def_key", "f_wep", "f_wps_psk", "f_wpa_psk_type", "f_radius_ip1", "f_radius_port1",
            "f_radius_secret1"};

    public StandinRouter(String password) {
        this.password = password;
        String[][] defaults = {{"name", "Standin Router"}, {"model", "DIR-868L"}, {"lan_network_address", "192.168.0.1"}, {"dhcp_server_enabled", "1"},
                {"mac", "B0:C5:54:00:00:10"}, {"ver", "1.00"}, {"time", "2026-01-01 00:00:00"}, {"lan", "1"}, {"wireless", "1"},
                {"ip", "203.0.113.7"}, {"dns", "203.0.113.1"}, {"wan_mac", "B0:C5:54:00:00:11"}, {"wan_mode", "DHCP"}, {"down", "1200"}, {"up", "300"},
                {"allow_wan_http", "false"}, {"wan_port_http", "8080"}, {"log_to_syslog", "0"}, {"syslog_addr", ""}, {"opt_system", "1"},
                {"opt_droppackets", "0"}, {"opt_sysactivity", "1"}, {"smtp_email_addr", "owner@example.com"}, {"smtp_email_subject", "router"},
                {"smtp_email_from", "router@example.com"}, {"smtp_email_server", "smtp.example.com"}, {"smtp_email_enable_auth", "0"},
                {"smtp_email_acc_name", ""}, {"smtp_email_pass", ""}, {"smtp_email_port", "25"}, {"smtp_email_secret", ""},
                {"enable", "1"}, {"userloginfo", "1"}, {"fwupgrade", "1"}, {"wirelesswarn", "0"},
                {"Wireless_sta", "1"}, {"f_auto_channel", "1"}, {"ssid", "HomeNet"}, {"channel", "6"}, {"f_authentication", "6"},
                {"f_wep_auth_type", "1"}, {"cipher_type", "3"}, {"f_wep_len", "0"}, {"f_wep_format", "1"}, {"f_wep_def_key", "1"}, {"f_wep", ""},
                {"f_wps_psk", "homepass1"}, {"f_wpa_psk_type", "2"}, {"f_radius_ip1", ""}, {"f_radius_port1", "1812"}, {"f_radius_secret1", ""}};
        for (String[] kv : defaults) settings.put(kv[0], kv[1]);
        for (String k : WIRELESS) settings.put("5g_" + k, settings.get(k));
        settings.put("5g_ssid", "HomeNet-5G");
        settings.put("macfilter_mode", "0");
        settings.put("wlanacl_mode", "0");
        clients.add(new String[]{"192.168.0.100", "B0:C5:54:00:00:01", "Standin-Camera", String.valueOf(System.currentTimeMillis())});
        clients.add(new String[]{"192.168.0.101", "B0:C5:54:00:00:02", "Kids-Tablet", String.valueOf(System.currentTimeMillis())});
        dnsLog.add("1;0;example.com;93.184.216.34");
    }

    public synchronized int start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        running = true;
        Thread t = new Thread(() -> {
            while (running) {
                try {
                    Socket s = server.accept();
                    open.add(s);
                    Thread c = new Thread(() -> serve(s), "StandinRouter-conn");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    if (!running) return;
                }
            }
        }, "StandinRouter");
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    public synchronized void stop() {
        running = false;
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
        }
        for (Socket s : open) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    public String get(String key) {
        return settings.get(key);
    }

    public void set(String key, String value) {
        settings.put(key, value);
    }

    public List<String> forms() {
        return new ArrayList<>(forms);
    }

    public void addClient(String ip, String mac, String hostname) {
        clients.add(new String[]{ip, mac, hostname, String.valueOf(System.currentTimeMillis())});
        history.add((history.size() + 1) + ";0;" + mac + ";new");
    }

    /** A device the router turned away: the event history logs it unwelcome. */
    public void addUnwelcome(String mac) {
        history.add((history.size() + 1) + ";0;" + mac + ";unwelcome");
    }

    public List<String> mails() {
        return new ArrayList<>(mails);
    }

    public int reboots() {
        return reboots;
    }

    private void serve(Socket s) {
        try (Socket sock = s) {
            sock.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();
            String line = StandinCamera.readLine(in);
            if (line == null) return;
            String[] parts = line.split(" ");
            String target = parts.length > 1 ? parts[1] : "/";
            Map<String, String> headers = new LinkedHashMap<>();
            String h;
            while ((h = StandinCamera.readLine(in)) != null && !h.isEmpty()) {
                int i = h.indexOf(':');
                if (i > 0) headers.put(h.substring(0, i).trim().toLowerCase(Locale.ROOT), h.substring(i + 1).trim());
            }
            int length = 0;
            try {
                length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
            } catch (NumberFormatException ignored) {
            }
            byte[] body = new byte[Math.max(0, Math.min(length, 1 << 20))];
            int n = 0;
            while (n < body.length) {
                int k = in.read(body, n, body.length - n);
                if (k < 0) break;
                n += k;
            }
            if (target.startsWith("/common/info.cgi")) {
                // the device check a local tunnel makes before it takes this address
                StandinCamera.reply(out, 200, "OK", "text/plain", null,
                        ("model=" + settings.get("model") + "\r\nmacaddr=" + settings.get("mac") + "\r\n").getBytes(StandardCharsets.UTF_8));
                return;
            }
            String auth = headers.get("authorization");
            boolean ok = auth != null && auth.startsWith("Basic ")
                    && new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).equals("admin:" + password);
            if (!ok) {
                StandinCamera.reply(out, 401, "Unauthorized", "text/plain", "WWW-Authenticate: Basic realm=\"StandinRouter\"\r\n", "401\r\n".getBytes());
                return;
            }
            int qi = target.indexOf('?');
            String path = qi < 0 ? target : target.substring(0, qi);
            Map<String, String> form = new LinkedHashMap<>();
            StandinCamera.parseQuery(new String(body, 0, n, StandardCharsets.UTF_8), form);
            String answer = path.startsWith("/goform/") ? form(path, form) : null;
            if (answer != null) {
                StandinCamera.reply(out, 200, "OK", "text/html", null, answer.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/mydlink/get_")) {
                String xml = page(path.substring("/mydlink/".length()));
                if (xml == null) StandinCamera.reply(out, 404, "Not Found", "text/plain", null, "404\r\n".getBytes());
                else StandinCamera.reply(out, 200, "OK", "text/xml", null, xml.getBytes(StandardCharsets.UTF_8));
            } else {
                StandinCamera.reply(out, 404, "Not Found", "text/plain", null, "404\r\n".getBytes());
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            open.remove(s);
        }
    }

    private String form(String path, Map<String, String> form) {
        if (path.equals("/goform/form_login")) {
            return "admin".equals(form.get("login_n")) && password.equals(form.get("login_pass")) ? "ok" : "error";
        }
        if (!FORMS.contains(path)) return null;
        forms.add(path);
        if (path.equals("/goform/form_apply")) {
            if ("1".equals(form.get("Sta_reboot"))) reboots++;
            return "ok";
        }
        if (path.equals("/goform/form_macfilter") || path.equals("/goform/form_wlan_acl")) {
            boolean filter = path.equals("/goform/form_macfilter");
            List<String[]> list = filter ? macFilter : wlanAcl;
            settings.put(filter ? "macfilter_mode" : "wlanacl_mode", form.getOrDefault("macFltMode", "0"));
            list.clear();
            for (int i = 0; form.containsKey("mac_" + i); i++) {
                String mac = form.get("mac_" + i);
                mac = (mac.contains(":") ? mac : mac.replaceAll("(..)(?!$)", "$1:")).toUpperCase(Locale.ROOT);
                if (mac.isEmpty()) continue;
                String enable = form.getOrDefault("entry_enable_" + i, "0");
                list.add(filter ? new String[]{mac, form.getOrDefault("mac_hostname_" + i, ""), enable} : new String[]{mac, enable});
            }
            return "ok";
        }
        for (Map.Entry<String, String> e : form.entrySet()) {
            String key = e.getKey();
            if (key.startsWith("config.")) key = key.substring("config.".length());
            for (String[] r : RENAMED) if (r[0].equals(key)) key = r[1];
            if (path.equals("/goform/form_wireless_5g")) key = "5g_" + key;
            if (settings.containsKey(key)) settings.put(key, e.getValue());
        }
        if (path.equals("/goform/form_emailsetting") && "true".equals(form.get("config.smtp_email_action"))) {
            // the test mail goes out when the router has somewhere to send it and a server to send it through
            String to = settings.get("smtp_email_addr"), server = settings.get("smtp_email_server"), port = settings.get("smtp_email_port");
            if (!to.contains("@") || server.isEmpty() || !port.matches("\\d+")) return "test failed";
            mails.add(to + " via " + server + ":" + port);
            return "test ok";
        }
        return "ok";
    }

    private static final List<String> FORMS = Arrays.asList("/goform/form_apply", "/goform/form_network", "/goform/form_wireless",
            "/goform/form_wireless_5g", "/goform/form_macfilter", "/goform/form_wlan_acl", "/goform/form_admin", "/goform/form_portforwarding",
            "/goform/form_emailsetting", "/goform/form_mydlink_log_opt");
    /** Form fields posted under another name than the page tag they set. */
    private static final String[][] RENAMED = {{"f_ssid", "ssid"}, {"f_channel", "channel"}, {"f_enable", "Wireless_sta"},
            {"f_wpa_psk", "f_wps_psk"}, {"f_cipher", "cipher_type"}, {"web_server_allow_wan_http", "allow_wan_http"},
            {"web_server_wan_port_http", "wan_port_http"}, {"log_syslog_addr", "syslog_addr"}, {"log_opt_system", "opt_system"},
            {"log_opt_dropPackets", "opt_droppackets"}, {"log_opt_SysActivity", "opt_sysactivity"}, {"smtp_email_from_email_addr", "smtp_email_from"},
            {"smtp_email_server_addr", "smtp_email_server"}, {"smtp_email_enable_smtp_auth", "smtp_email_enable_auth"}, {"log_enable", "enable"},
            {"log_userloginfo", "userloginfo"}, {"log_fwupgrade", "fwupgrade"}, {"log_wirelesswarn", "wirelesswarn"}};

    private String hostname(String mac) {
        for (String[] c : clients) if (c[1].equalsIgnoreCase(mac)) return c[2];
        return "";
    }

    private static String entries(List<String> lines) {
        StringBuilder b = new StringBuilder();
        for (String l : lines) b.append("<entry>").append(esc(l)).append("</entry>");
        return b.toString();
    }

    private static String xml(String root, String... leaves) {
        StringBuilder b = new StringBuilder("<").append(root).append(">");
        for (String l : leaves) b.append(l);
        return b.append("</").append(root).append('>').toString();
    }

    private String leaves(String[] keys) {
        return leaves("", keys);
    }

    /** The keys' tags, each holding the setting prefix + key. */
    private String leaves(String prefix, String[] keys) {
        StringBuilder b = new StringBuilder();
        for (String k : keys) {
            String tag = k.startsWith("wan_") && !k.equals("wan_mode") && !k.equals("wan_port_http") ? k.substring(4) : k;
            b.append('<').append(tag).append('>').append(esc(settings.getOrDefault(prefix + k, ""))).append("</").append(tag).append('>');
        }
        return b.toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private String page(String page) {
        int q = page.indexOf('?');
        String name = q < 0 ? page : page.substring(0, q);
        switch (name) {
            case "get_Network.asp":
                return xml("network", leaves(NETWORK));
            case "get_Internet.asp":
                return xml("internet", leaves(INTERNET));
            case "get_Admin.asp":
                return xml("admin", leaves(ADMIN));
            case "get_Email.asp":
                return xml("email", leaves(EMAIL));
            case "get_Logopt.asp":
                return xml("logopt", leaves(LOGOPT));
            case "get_Wireless.asp":
                return xml("wireless", leaves(WIRELESS));
            case "get_Wireless_5g.asp":
                return xml("wireless", leaves("5g_", WIRELESS));
            case "get_Dhcpclient.asp": {
                // a day's lease from when the client joined
                StringBuilder b = new StringBuilder();
                for (String[] c : clients) {
                    long secs = Math.max(0, 86400 - (System.currentTimeMillis() - Long.parseLong(c[3])) / 1000);
                    b.append("<client><ip>").append(c[0]).append("</ip><mac>").append(c[1]).append("</mac><hostname>").append(esc(c[2]))
                            .append("</hostname><secs>").append(secs).append("</secs><reservation>0</reservation><learned_by>dhcp</learned_by></client>");
                }
                return xml("dhcp", b.toString());
            }
            case "get_Macfilter.asp": {
                StringBuilder b = new StringBuilder("<enable>" + settings.get("macfilter_mode") + "</enable>");
                for (String[] e : macFilter)
                    b.append("<entry><addr>").append(e[0]).append("</addr><hostname>").append(esc(e[1])).append("</hostname><enable>").append(e[2]).append("</enable></entry>");
                return xml("macfilter", b.toString());
            }
            case "get_WlanAcl.asp": {
                StringBuilder b = new StringBuilder("<mode>" + settings.get("wlanacl_mode") + "</mode>");
                for (String[] e : wlanAcl)
                    b.append("<entry><addr>").append(e[0]).append("</addr><hostname>").append(esc(hostname(e[0]))).append("</hostname><enable>").append(e[1]).append("</enable></entry>");
                return xml("wlanacl", b.toString());
            }
            case "get_LogDnsQuery.asp":
                return xml("dnsquery", entries(dnsLog));
            case "get_TriggedEventHistory.asp":
                return xml("history", entries(history));
            default:
                return null;
        }
    }
}
