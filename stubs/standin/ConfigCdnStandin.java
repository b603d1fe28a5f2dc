package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in config CDN and portal page (not the product's), HTTP on 127.0.0.1, state in memory.
 * {@code GET /384/cfg_devices.json} and {@code GET /babycam/cfg_devices_babycam.json} answer the
 * device config set by {@link #setConfig} (404 while none is set). {@code GET /portal} answers a
 * redirect to {@link #setPortalRedirect}'s address, or a plain page when none is set.
 * <pre>
 *   ConfigCdnStandin cdn = new ConfigCdnStandin();
 *   int port = cdn.start(0);
 *   System.setProperty("mydlink.config.url", cdn.url() + "/babycam/cfg_devices_babycam.json");
 *   System.setProperty("mydlink.portal.url", cdn.url() + "/portal");
 *   cdn.setConfig(json);  cdn.setPortalRedirect("http://www.portal.cn.example/");
 * </pre>
 */
public class ConfigCdnStandin {

    private HttpServer server;
    private volatile String config;
    private volatile String portalRedirect;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    public void setConfig(String json) {
        config = json;
    }

    public void setPortalRedirect(String location) {
        portalRedirect = location;
    }

    public List<String> requests() {
        return requests;
    }

    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        requests.add(ex.getRequestMethod() + " " + path);
        if (path.endsWith("/cfg_devices.json") || path.endsWith("/cfg_devices_babycam.json")) {
            String body = config;
            if (body == null) {
                send(ex, 404, "text/plain", "not found");
            } else {
                send(ex, 200, "application/json", body);
            }
        } else if (path.equals("/portal")) {
            String location = portalRedirect;
            if (location != null) {
                ex.getResponseHeaders().add("Location", location);
                send(ex, 302, "text/html", "<a href=\"" + location + "\">moved</a>");
            } else {
                send(ex, 200, "text/html", "<html><body>portal</body></html>");
            }
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
