package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in local recorder (router or NAS recording cameras; not the product's), HTTP on 127.0.0.1,
 * state in memory. {@code POST /localrecording/form_login} with {@code login_n}, {@code login_pass}
 * answers {@code uid;<session>} for the right account, else {@code fail}. {@code GET
 * /localrecording/queryevent?=<channel>&time-from=<s>&time-to=<s>} and {@code querytimerange} need
 * Basic auth of the account and the cookie {@code uid=<session>}; without a session they answer
 * {@code Unauthorized}. Answers are JSON {@code {"result":"success","data":[...]}}: events as
 * {@code {"<second>":<type>}}, ranges as {@code {"begin":<s>,"end":<s>}}, those inside the window.
 */
public class RecorderStandin {

    private final String user;
    private final String password;
    private final Map<Integer, List<long[]>> events = new ConcurrentHashMap<>();
    private final Map<Integer, List<long[]>> ranges = new ConcurrentHashMap<>();
    private final List<String> sessions = new CopyOnWriteArrayList<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private ServerSocket server;

    public RecorderStandin(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public void addEvent(int channel, long second, int type) {
        events.computeIfAbsent(channel, k -> new CopyOnWriteArrayList<>()).add(new long[] { second, type });
    }

    public void addRange(int channel, long from, long to) {
        ranges.computeIfAbsent(channel, k -> new CopyOnWriteArrayList<>()).add(new long[] { from, to });
    }

    /** Request lines received, in order. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized int start() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread w = new Thread(() -> serve(s), "RecorderStandin");
                    w.setDaemon(true);
                    w.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "RecorderStandin-accept");
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    public synchronized void stop() {
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
        }
    }

    private void serve(Socket s) {
        try (Socket sock = s) {
            InputStream in = sock.getInputStream();
            String line = readLine(in);
            if (line == null) return;
            requests.add(line);
            Map<String, String> headers = new LinkedHashMap<>();
            String h;
            while ((h = readLine(in)) != null && !h.isEmpty()) {
                int i = h.indexOf(':');
                if (i > 0) headers.put(h.substring(0, i).trim().toLowerCase(Locale.ROOT), h.substring(i + 1).trim());
            }
            String[] parts = line.split(" ");
            String target = parts.length > 1 ? parts[1] : "/";
            int qi = target.indexOf('?');
            String path = qi < 0 ? target : target.substring(0, qi);
            Map<String, String> q = query(qi < 0 ? "" : target.substring(qi + 1));
            // Only a Content-Length body is read, and its form fields are merged over the query
            // ones. A request sent with chunked transfer encoding has its body left unread, so its
            // login fields are never seen.
            int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
            if (length > 0) {
                byte[] body = new byte[length];
                int n = 0;
                while (n < length) {
                    int k = in.read(body, n, length - n);
                    if (k < 0) break;
                    n += k;
                }
                q.putAll(query(new String(body, 0, n, StandardCharsets.UTF_8)));
            }
            reply(sock.getOutputStream(), answer(path, q, headers), "/localrecording/form_login".equals(path));
        } catch (IOException ignored) {
        }
    }

    private String answer(String path, Map<String, String> q, Map<String, String> headers) {
        if ("/localrecording/form_login".equals(path)) {
            if (user.equals(q.get("login_n")) && password.equals(q.get("login_pass"))) {
                String session = UUID.randomUUID().toString().replace("-", "");
                sessions.add(session);
                return "uid;" + session;
            }
            return "fail";
        }
        String auth = headers.getOrDefault("authorization", "");
        boolean basic = auth.startsWith("Basic ")
                && new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).equals(user + ":" + password);
        String cookie = headers.getOrDefault("cookie", "");
        // The whole Cookie header must be "uid=<session>" with nothing after the session, so
        // "uid=abc; lang=en" is refused even when abc is a live session.
        boolean session = cookie.startsWith("uid=") && sessions.contains(cookie.substring(4).trim());
        if (!basic || !session) return "Unauthorized";
        int channel;
        long from, to;
        try {
            // The channel comes from the parameter with an empty name, as in "?=2&time-from=...".
            // A missing value defaults to channel 0 and time 0.
            channel = Integer.parseInt(q.getOrDefault("", "0"));
            from = Long.parseLong(q.getOrDefault("time-from", "0"));
            to = Long.parseLong(q.getOrDefault("time-to", "0"));
        } catch (NumberFormatException e) {
            return "{\"result\":\"fail\",\"error_code\":\"400\"}";
        }
        StringBuilder data = new StringBuilder();
        if ("/localrecording/queryevent".equals(path)) {
            for (long[] e : events.getOrDefault(channel, new ArrayList<>())) {
                if (e[0] < from || e[0] > to) continue;
                data.append(data.length() > 0 ? "," : "").append("{\"").append(e[0]).append("\":").append(e[1]).append('}');
            }
        } else if ("/localrecording/querytimerange".equals(path)) {
            for (long[] r : ranges.getOrDefault(channel, new ArrayList<>())) {
                // A range is listed when it overlaps the window at all. For example, range 50–150
                // with window 100–200 is kept, because 150 ≥ 100 and 50 ≤ 200.
                if (r[1] < from || r[0] > to) continue;
                data.append(data.length() > 0 ? "," : "").append("{\"begin\":").append(r[0]).append(",\"end\":").append(r[1]).append('}');
            }
        } else {
            return "{\"result\":\"fail\",\"error_code\":\"404\"}";
        }
        return "{\"result\":\"success\",\"data\":[" + data + "]}";
    }

    /** The login page is text/html; data answers carry no content type (raw bytes). */
    private static void reply(OutputStream out, String body, boolean html) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        // Every answer goes out with status 200, including "Unauthorized", "fail" and the JSON
        // error codes. A caller can tell refusal only from the body.
        out.write(("HTTP/1.1 200 OK\r\n" + (html ? "Content-Type: text/html\r\n" : "") + "Content-Length: " + b.length + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        out.write(b);
        out.flush();
    }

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
}
