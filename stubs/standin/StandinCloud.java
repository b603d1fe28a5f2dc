/*
 * Answers OpenAPI-style HTTP calls from in-memory maps: handle records each request and serves
 * HTML pages, snapshots and the news feed directly. Any other request has its JSON body read, and
 * /oauth/ paths go to registration, sign-in or a redirect while /me/ paths go through call, events
 * and commerce, all under the instance lock. Accounts are keyed by lower-cased e-mail, tokens map
 * to that key, and devices are keyed by mydlink number and hold their owner's e-mail, so the test
 * helpers and the HTTP calls share one state. start must run before url or any call that builds a
 * URL.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in cloud OpenAPI (not the product's service): a small HTTP server on 127.0.0.1 answering the
 * calls of com.drarano.framework.openapi.OpenApiHelper from what it keeps in memory: accounts,
 * devices, events, clips, push subscriptions, services, orders and plans.
 *
 * <p>Every answer is computed from the request: an account exists once /oauth/register made it;
 * sign-in checks the password given at registration and nothing more (wrong password: 401; an
 * e-mail registered twice: 415); /oauth/site redirects any token to this site; a
 * device bound by /me/device/add is listed by the next /me/device/list of that account; plans and
 * orders answer "unpaid" (free plan, no order) unless a test calls {@link #setPlan}.
 *
 * <p>Java API (for tests and the start):
 * <pre>
 *   StandinCloud cloud = new StandinCloud();
 *   int port = cloud.start(0);                       // 0 = an ephemeral port; binds 127.0.0.1
 *   System.setProperty("openapi.site", cloud.url()); // the client's site setting
 *   cloud.addAccount("a@b.example", "secret123");    // same as a registration call
 *   cloud.addDevice("00:11:22:33:44:55", "DCS-8000LH", "1.02"); // a camera that reported in
 *   cloud.setDeviceAddress(mydlinkNo, "127.0.0.1", cameraPort, "pw"); // where it answers
 *   cloud.bindDevice(mac, email, password, create);  // the camera binds itself (its DCP peer's bind)
 *   cloud.addEvent(mydlinkNo, timeMs, type);         // an event the camera uploaded (its snapshot: /snapshot/{no}/{time}.jpg)
 *   cloud.addNews(date, title, link);                // an entry of the news feed /news.json (the web content host)
 *   cloud.setPlan(mydlinkNo, "cnvr-basic");          // a paid plan (else unpaid)
 *   cloud.setOnline(mydlinkNo, false);               // the camera lost its cloud connection (true: back, a new last access time)
 *   cloud.stop();
 * </pre>
 * Replies are JSON {"data": ...} with 200, or {"error": {"code": n, "message": ...}} with status n.
 */
public class StandinCloud {

    static class Account {
        String email;
        String password;
        String nickname = "";
        String firstName = "";
        String lastName = "";
        String timezone = "";
        String country = "";
        boolean news;
        boolean tosAccepted;
        final List<String> devices = new ArrayList<String>();
        final List<JSONObject> services = new ArrayList<JSONObject>();
        final List<JSONObject> logs = new ArrayList<JSONObject>();
    }

    static class Device {
        String mydlinkNo;
        String mac;
        String model;
        String fwVersion;
        String name = "";
        String owner;
        String upgradeStatus = "";
        String plan = "";
        String host = "";
        int httpPort;
        boolean online = true;
        long lat = System.currentTimeMillis() / 1000; // last access time: when the camera last reached the cloud (s)
        String adminPassword = "";
        final List<Integer> features = new ArrayList<Integer>();
        final List<Integer> capabilities = new ArrayList<Integer>();
        final List<long[]> events = new ArrayList<long[]>();
        final List<JSONObject> clips = new ArrayList<JSONObject>();
    }

    private HttpServer server;
    private int nextNumber = 30000001;
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, String> tokens = new LinkedHashMap<String, String>();
    private final Map<String, Device> devices = new LinkedHashMap<String, Device>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<JSONObject> news = new ArrayList<JSONObject>();

    /**
     * Starts serving on 127.0.0.1 and returns the port.
     */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        HttpServer running; // stopped outside the lock: stop waits for a request that may be waiting for it
        synchronized (this) { running = server; server = null; }
        if (running != null) running.stop(0);
    }

    /**
     * Base URL of this stand-in, for the openapi.site setting.
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void addAccount(String email, String password) {
        Account account = new Account();
        account.email = email;
        account.password = password;
        accounts.put(email.toLowerCase(), account);
    }

    /**
     * A camera that reported to the cloud; it gets its mydlink number now and is bound later by MAC.
     * The cloud keeps and reports MACs as the app reads them: 12 hex digits, upper case, no colons.
     */
    public synchronized String addDevice(String mac, String model, String fwVersion) {
        Device device = new Device();
        device.mydlinkNo = String.valueOf(nextNumber++);
        device.mac = mac.replace(":", "").toUpperCase();
        device.model = model;
        device.fwVersion = fwVersion;
        if (model.equals("DCS-825L") || model.equals("DCS-820L")) device.features.addAll(BABY_CAMERA_FEATURES);
        devices.put(device.mydlinkNo, device);
        return device.mydlinkNo;
    }

    /**
     * The feature numbers (as CameraModels.ModelInfo.withFeatureNames reads them) a baby camera
     * reports, as StandinCamera answers them: microphone, Wi-Fi, speaker, push, motion, PTZ, night
     * mode, talk, sound, SD card, SD playback, password, LED, temperature, baby camera, lullaby,
     * brightness, privacy mode, view mode, white light, NIPCA command set (302), Wi-Fi switch.
     * setAbilities replaces them.
     */
    public static final List<Integer> BABY_CAMERA_FEATURES = java.util.Arrays.asList(1, 2, 4, 5, 7, 8, 9, 10, 11, 12, 13, 14, 15, 18, 19, 20, 21, 23, 29, 38, 302, 1000);

    /**
     * Where the camera answers (for example a StandinCamera) and its admin password, as its device
     * info reports them.
     */
    public synchronized void setDeviceAddress(String mydlinkNo, String host, int httpPort, String adminPassword) {
        Device device = devices.get(mydlinkNo);
        device.host = host;
        device.httpPort = httpPort;
        device.adminPassword = adminPassword;
    }

    /**
     * The feature codes (a router's: 1 basic, 2 wireless, 3 5 GHz, 4 advanced) and capability
     * codes (5: push notification) its device info reports.
     */
    public synchronized void setAbilities(String mydlinkNo, List<Integer> features, List<Integer> capabilities) {
        Device device = devices.get(mydlinkNo);
        device.features.clear();
        device.features.addAll(features);
        device.capabilities.clear();
        device.capabilities.addAll(capabilities);
    }

    /**
     * The services (push "mpn" entries among them) the account has set, as JSON text.
     */
    public synchronized String services(String email) {
        return new JSONArray(accounts.get(email.toLowerCase()).services).toString();
    }

    public synchronized void addEvent(String mydlinkNo, long timeMs, int type) {
        devices.get(mydlinkNo).events.add(new long[]{timeMs, type});
    }

    /** A news entry the feed (/news.json) lists, newest first. */
    public synchronized void addNews(String date, String title, String link) {
        try {
            news.add(new JSONObject().put("newsDate", date).put("newsTitle", title).put("newsLink", link));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Whether the camera is connected to the cloud (true from addDevice on); the device list and info report it.
     * A camera that comes back online has a new last access time (the info's lat).
     */
    public synchronized void setOnline(String mydlinkNo, boolean online) {
        Device device = devices.get(mydlinkNo);
        if (online && !device.online) device.lat = System.currentTimeMillis() / 1000;
        device.online = online;
    }

    public synchronized void setPlan(String mydlinkNo, String plan) {
        devices.get(mydlinkNo).plan = plan;
    }

    /** Whether the camera's clips kept so far are made (available); false: the cloud failed to make them. */
    public synchronized void setClipsAvailable(String mydlinkNo, boolean available) {
        try {
            for (JSONObject clip : devices.get(mydlinkNo).clips) clip.put("available", available);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The camera's clips as the cloud keeps them (clip_id, name, available, ranges, ...): a JSON array's text. */
    public synchronized String clips(String mydlinkNo) {
        return new JSONArray(devices.get(mydlinkNo).clips).toString();
    }

    /**
     * The e-mail of the account the device is bound to, or null.
     */
    public synchronized String owner(String mydlinkNo) {
        return devices.get(mydlinkNo).owner;
    }

    /**
     * The camera with this MAC binds itself to an account, as its DCP bind asks (create: the account is
     * made first); its mydlink number, or null when the account exists (create) or the password is wrong,
     * or the camera never reported in or is bound to another account.
     */
    public synchronized String bindDevice(String mac, String email, String password, boolean create) {
        Account account = accounts.get(email.toLowerCase());
        if (create ? account != null || email.isEmpty() || password.isEmpty() : account == null || !account.password.equals(password)) return null;
        for (Device device : devices.values()) {
            if (!device.mac.replace(":", "").equalsIgnoreCase(mac.replace(":", ""))) continue;
            if (device.owner != null && !device.owner.equalsIgnoreCase(email)) return null;
            if (create) addAccount(email, password);
            account = accounts.get(email.toLowerCase());
            device.owner = account.email;
            if (!account.devices.contains(device.mydlinkNo)) account.devices.add(device.mydlinkNo);
            return device.mydlinkNo;
        }
        return null;
    }

    /** Whether the account asked for news (its register request's news field, or its profile's since). */
    public synchronized boolean news(String email) {
        return accounts.get(email.toLowerCase()).news;
    }

    /**
     * Method and path of the requests received, in order.
     */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        requests.add(exchange.getRequestMethod() + " " + path);
        if (exchange.getRequestMethod().equals("GET") && (path.endsWith(".html") || path.equals("/me/user/forgot_pwd"))) {
            page(exchange, path);
            return;
        }
        if (exchange.getRequestMethod().equals("GET") && (path.startsWith("/snapshot/") || path.equals("/news.json"))) {
            file(exchange, path);
            return;
        }
        int status = 200;
        Object data = null;
        String location = null;
        try {
            JSONObject body = readBody(exchange.getRequestBody());
            synchronized (this) {
                if (path.startsWith("/oauth/")) {
                    if (path.equals("/oauth/register")) {
                        data = register(body);
                    } else if (path.equals("/oauth/token")) {
                        data = signIn(body);
                    } else if (path.equals("/oauth/site")) {
                        // any device or account token is served from this site
                        if (query.getOrDefault("access_token", "").isEmpty()) {
                            throw new ApiError(400, "no access token");
                        }
                        location = url();
                    } else {
                        throw new ApiError(404, "no such call");
                    }
                } else if (path.startsWith("/me/")) {
                    data = call(path, query, body, account(query));
                } else {
                    throw new ApiError(404, "no such call");
                }
            }
        } catch (ApiError e) {
            status = e.code;
            data = e;
        } catch (JSONException e) {
            status = 400;
            data = new ApiError(400, "bad request: " + e.getMessage());
        }
        if (location != null) {
            exchange.getResponseHeaders().set("Location", location);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
        String text;
        try {
            JSONObject reply = new JSONObject();
            if (data instanceof ApiError) {
                reply.put("error", new JSONObject().put("code", ((ApiError) data).code).put("message", ((ApiError) data).getMessage()));
            } else {
                reply.put("data", data == null ? new JSONObject() : data);
            }
            text = reply.toString();
        } catch (JSONException e) {
            status = 500;
            text = "{}";
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * The app's web pages (help, new features, coming soon, forgot password, terms): a small HTML
     * page that names the page asked for.
     */
    private static void page(HttpExchange exchange, String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] bytes = ("<html><head><title>" + name + "</title></head><body><h1>" + name + "</h1></body></html>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * The news feed ({"news": [{"newsDate", "newsTitle", "newsLink"}]}: the entries addNews made, newest first) and an
     * event's snapshot (/snapshot/{mydlink no}/{event time}.jpg: a small JPEG drawn for an event this cloud holds; 404 else).
     */
    private void file(HttpExchange exchange, String path) throws IOException {
        byte[] bytes = null;
        String type = "image/jpeg";
        synchronized (this) {
            if (path.equals("/news.json")) {
                JSONArray list = new JSONArray();
                for (int i = news.size() - 1; i >= 0; i--) list.put(news.get(i));
                bytes = ("{\"news\":" + list + "}").getBytes(StandardCharsets.UTF_8);
                type = "application/json; charset=utf-8";
            } else {
                String[] parts = path.split("/");
                Device device = parts.length == 4 ? devices.get(parts[2]) : null;
                for (long[] event : device == null ? new ArrayList<long[]>() : device.events) {
                    if ((event[0] + ".jpg").equals(parts[3])) bytes = StandinCamera.drawJpeg((int) event[1], 160, 90);
                }
            }
        }
        int status = bytes == null ? 404 : 200;
        if (bytes == null) bytes = "no such snapshot".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 404 ? "text/plain" : type);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    static class ApiError extends Exception {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static JSONObject readBody(InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        String text = buffer.toString("UTF-8").trim();
        return text.isEmpty() ? new JSONObject() : (JSONObject) new JSONTokener(text).nextValue();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            } catch (IOException e) {
                // left out
            }
        }
        return map;
    }

    // ---------------------------------------------------------------- account

    private Object register(JSONObject body) throws ApiError, JSONException {
        String email = body.optString("email", "");
        String password = body.optString("password", "");
        if (email.isEmpty() || password.isEmpty()) {
            throw new ApiError(400, "e-mail and password are required");
        }
        if (accounts.containsKey(email.toLowerCase())) {
            throw new ApiError(415, "account exists");
        }
        addAccount(email, password);
        Account account = accounts.get(email.toLowerCase());
        account.nickname = body.optString("nickname", "");
        account.news = "1".equals(body.optString("news")) || body.optBoolean("news", false);
        return new JSONObject().put("email", email);
    }

    private Object signIn(JSONObject body) throws ApiError, JSONException {
        Account account = accounts.get(body.optString("email", "").toLowerCase());
        if (account == null || !account.password.equals(body.optString("password", null))) {
            throw new ApiError(401, "wrong e-mail or password");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account.email.toLowerCase());
        return new JSONObject().put("access_token", token).put("api_site", url()).put("email", account.email)
                .put("verified", true).put("verify_expired", false).put("tos_accepted", account.tosAccepted);
    }

    private Account account(Map<String, String> query) throws ApiError {
        String email = tokens.get(query.get("access_token"));
        if (email == null) {
            throw new ApiError(401, "invalid access token");
        }
        return accounts.get(email);
    }

    private Device ownDevice(Account account, String mydlinkNo) throws ApiError {
        Device device = devices.get(mydlinkNo);
        if (device == null || !account.email.equals(device.owner)) {
            throw new ApiError(404, "no such device: " + mydlinkNo);
        }
        return device;
    }

    // ---------------------------------------------------------------- calls of a signed-in account

    private Object call(String path, Map<String, String> query, JSONObject body, Account account) throws ApiError, JSONException {
        switch (path) {
            case "/me/email/resend":
            case "/me/log":
                if (path.equals("/me/log")) {
                    account.logs.add(body);
                }
                return new JSONObject();
            case "/me/token": {
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, account.email.toLowerCase());
                return new JSONObject().put("access_token", token);
            }
            case "/me/profile":
                if (body.length() > 0) {
                    account.nickname = body.optString("nickname", account.nickname);
                    account.firstName = body.optString("first_name", account.firstName);
                    account.lastName = body.optString("last_name", account.lastName);
                    account.timezone = body.optString("timezone", account.timezone);
                    account.country = body.optString("country", account.country);
                    account.news = body.optBoolean("news", account.news);
                    account.tosAccepted = body.optBoolean("tos_accepted", account.tosAccepted);
                    return new JSONObject();
                }
                return new JSONObject().put("email", account.email).put("nickname", account.nickname)
                        .put("first_name", account.firstName).put("last_name", account.lastName).put("timezone", account.timezone)
                        .put("country", account.country).put("news", account.news).put("verified", true);
            case "/me/email": {
                if (!account.password.equals(body.optString("password"))) {
                    throw new ApiError(401, "wrong password");
                }
                String email = body.optString("email", "");
                if (email.isEmpty() || accounts.containsKey(email.toLowerCase())) {
                    throw new ApiError(409, "e-mail not available");
                }
                accounts.remove(account.email.toLowerCase());
                for (Device device : devices.values()) {
                    if (account.email.equals(device.owner)) device.owner = email;
                }
                for (Map.Entry<String, String> entry : tokens.entrySet()) {
                    if (entry.getValue().equals(account.email.toLowerCase())) entry.setValue(email.toLowerCase());
                }
                account.email = email;
                accounts.put(email.toLowerCase(), account);
                return new JSONObject();
            }
            case "/me/password":
                if (!account.password.equals(body.optString("password"))) {
                    throw new ApiError(401, "wrong password");
                }
                account.password = body.optString("new_password", account.password);
                return new JSONObject();
            case "/me/device/list": {
                JSONArray list = new JSONArray();
                for (String mydlinkNo : account.devices) {
                    Device device = devices.get(mydlinkNo);
                    list.put(new JSONObject().put("mydlink_no", device.mydlinkNo).put("name", device.name).put("mac", device.mac)
                            .put("model", device.model).put("status", 1).put("online", device.online).put("signed_in", true).put("device_type", 1));
                }
                return list;
            }
            case "/me/device/info": {
                JSONArray list = new JSONArray();
                JSONArray ids = body.optJSONArray("devices");
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    Device device = devices.get(ids.optString(i));
                    if (device != null && account.email.equals(device.owner)) {
                        list.put(new JSONObject().put("mydlink_no", device.mydlinkNo).put("name", device.name).put("mac", device.mac)
                                .put("model", device.model).put("fw_version", device.fwVersion).put("online", device.online).put("status", 1)
                                .put("lat", device.lat).put("device_type", 1).put("progress", device.upgradeStatus.isEmpty() ? "" : "100")
                                .put("local_ip", device.host).put("local_port", String.valueOf(device.httpPort))
                                .put("public_ip", device.host).put("public_port", String.valueOf(device.httpPort))
                                .put("admin_name", "admin").put("admin_password", device.adminPassword)
                                .put("service_codes", new JSONArray().put(device.plan.isEmpty() ? 0 : 6))
                                .put("features", new JSONArray(device.features)).put("capabilities", new JSONArray(device.capabilities)));
                    }
                }
                return list;
            }
            case "/me/device/add": {
                String mac = body.optString("mac", "").replace(":", "").toUpperCase();
                for (Device device : devices.values()) {
                    if (device.mac.equals(mac)) {
                        if (device.owner != null && !device.owner.equals(account.email)) {
                            throw new ApiError(409, "device bound to another account");
                        }
                        device.owner = account.email;
                        device.name = body.optString("name", device.name);
                        if (!account.devices.contains(device.mydlinkNo)) account.devices.add(device.mydlinkNo);
                        return new JSONObject().put("mydlink_no", device.mydlinkNo);
                    }
                }
                throw new ApiError(404, "no device with MAC " + mac);
            }
            case "/me/device/remove": {
                Device device = ownDevice(account, body.optString("mydlink_no"));
                device.owner = null;
                account.devices.remove(device.mydlinkNo);
                return new JSONObject();
            }
            case "/me/device/rename":
                ownDevice(account, body.optString("mydlink_no")).name = body.optString("name", "");
                return new JSONObject();
            case "/me/device/setup_done":
                return new JSONObject();
            case "/me/device/order": {
                JSONArray order = body.optJSONArray("order");
                List<String> sorted = new ArrayList<String>();
                for (int i = 0; order != null && i < order.length(); i++) {
                    if (account.devices.contains(order.optString(i))) sorted.add(order.optString(i));
                }
                for (String mydlinkNo : account.devices) {
                    if (!sorted.contains(mydlinkNo)) sorted.add(mydlinkNo);
                }
                account.devices.clear();
                account.devices.addAll(sorted);
                return new JSONObject();
            }
            case "/me/device/upgrade": {
                // each call moves the upgrade one step: downloading, upgrading (flashing), success
                Device device = ownDevice(account, body.optString("mydlink_no"));
                String step = device.upgradeStatus.isEmpty() ? "downloading" : "upgrading";
                boolean done = device.upgradeStatus.equals("upgrading");
                device.upgradeStatus = done ? "success" : step;
                return new JSONObject().put("mydlink_no", device.mydlinkNo).put("status", done ? "success" : "upgrading")
                        .put("step", step).put("progress", done ? "100" : step.equals("downloading") ? "0" : "50");
            }
            case "/me/service":
                if (!body.has("services")) {
                    return new JSONObject().put("services", new JSONArray(account.services));
                }
                account.services.clear();
                JSONArray services = body.getJSONArray("services");
                for (int i = 0; i < services.length(); i++) {
                    account.services.add(services.getJSONObject(i));
                }
                return new JSONObject();
            case "/me/push":
                return push(account, body);
            case "/me/event/list":
            case "/me/event/timeline":
            case "/me/event/quota":
            case "/me/event/snapshot":
            case "/me/nvr/storyboard":
                return events(path, query, ownDevice(account, query.get("mydlink_no")));
            case "/me/nvr/session": {
                Device device = ownDevice(account, body.optString("mydlink_no"));
                return new JSONObject().put("session_id", device.mydlinkNo + "-" + body.optString("start_time") + "-" + body.optString("end_time"));
            }
            case "/me/nvr/playlist": {
                String session = query.get("session_id");
                ownDevice(account, session == null ? "" : session.split("-")[0]);
                return new JSONObject().put("url", url() + "/media/" + session + ".m3u8");
            }
            default:
                return commerce(path, query, body, account);
        }
    }

    /**
     * Push subscriptions live in the account's "mpn" service: one entry per device and phone token.
     */
    private Object push(Account account, JSONObject body) throws JSONException {
        JSONObject mpn = null;
        for (JSONObject service : account.services) {
            if ("mpn".equals(service.optString("type"))) mpn = service;
        }
        if (mpn == null) {
            mpn = new JSONObject().put("type", "mpn").put("entries", new JSONArray());
            account.services.add(mpn);
        }
        JSONArray entries = mpn.getJSONArray("entries");
        JSONArray subscriptions = body.optJSONArray("subscriptions");
        for (int i = 0; subscriptions != null && i < subscriptions.length(); i++) {
            JSONObject sub = subscriptions.getJSONObject(i);
            sub.put("status", body.optInt("status", sub.optInt("status")));
            boolean replaced = false;
            for (int j = 0; j < entries.length(); j++) {
                JSONObject entry = entries.getJSONObject(j);
                if (entry.optString("mydlink_no").equals(sub.optString("mydlink_no"))
                        && entry.optString("mac").equals(sub.optString("mac"))
                        && entry.optString("token").equals(sub.optString("token"))) {
                    entries.put(j, sub);
                    replaced = true;
                }
            }
            if (!replaced) entries.put(sub);
        }
        return new JSONObject().put("status", body.optInt("status"));
    }

    private Object events(String path, Map<String, String> query, Device device) throws ApiError, JSONException {
        long from = parseLong(query.get("from"));
        long to = parseLong(query.get("to"));
        List<long[]> found = new ArrayList<long[]>();
        for (long[] event : device.events) {
            if (event[0] >= from && event[0] <= to) found.add(event);
        }
        found.sort((a, b) -> "asc".equals(query.get("sort")) ? Long.compare(a[0], b[0]) : Long.compare(b[0], a[0]));
        switch (path) {
            case "/me/event/list": {
                JSONArray list = new JSONArray();
                for (long[] event : found) {
                    list.put(new JSONObject().put("timestamp", event[0]).put("type", event[1]).put("device_name", device.name)
                            .put("name", device.name));
                }
                return new JSONObject().put("events", list).put("more", false);
            }
            case "/me/event/timeline": {
                JSONArray ranges = new JSONArray();
                for (long[] event : found) {
                    ranges.put(new JSONObject().put("values", new JSONArray().put(event[0]).put(event[0] + 30000)));
                }
                return new JSONObject().put("ranges", ranges).put("more", false);
            }
            case "/me/event/quota":
                // unpaid devices keep no more than 10 events: the time of the 11th marks the quota full
                JSONArray full = new JSONArray();
                if (device.plan.isEmpty() && found.size() > 10) full.put(found.get(found.size() - 11)[0]);
                return new JSONObject().put("full_times", full);
            case "/me/event/snapshot":
                for (long[] event : device.events) {
                    if (String.valueOf(event[0]).equals(query.get("time"))) {
                        return new JSONObject().put("url", url() + "/snapshot/" + device.mydlinkNo + "/" + event[0] + ".jpg");
                    }
                }
                throw new ApiError(404, "no snapshot at " + query.get("time"));
            default: {
                JSONArray images = new JSONArray();
                for (long[] event : found) {
                    images.put(new JSONObject().put("url", url() + "/snapshot/" + device.mydlinkNo + "/" + event[0] + ".jpg")
                            .put("start_time", event[0]).put("end_time", event[0] + 30000));
                }
                return new JSONObject().put("images", images);
            }
        }
    }

    /**
     * Clips, site, products, subscriptions and orders. Plans answer unpaid unless setPlan set one.
     */
    private Object commerce(String path, Map<String, String> query, JSONObject body, Account account) throws ApiError, JSONException {
        switch (path) {
            case "/me/clip/quota": {
                Device device = ownDevice(account, query.get("mydlink_no"));
                int used = 0;
                for (JSONObject clip : device.clips) used += clip.optInt("duration");
                return new JSONObject().put("total", device.plan.isEmpty() ? 0 : 3600).put("used", used);
            }
            case "/me/clip/list": {
                JSONArray clips = new JSONArray();
                JSONArray nos = body.optJSONArray("mydlink_nos");
                for (int i = 0; nos != null && i < nos.length(); i++) {
                    Device device = devices.get(nos.optString(i));
                    if (device == null || !account.email.equals(device.owner)) continue;
                    for (JSONObject clip : device.clips) clips.put(clip);
                }
                return new JSONObject().put("clips", clips).put("more", false);
            }
            case "/me/clip/save": {
                Device device = ownDevice(account, body.optString("mydlink_no"));
                long start = parseLong(body.optString("start_time"));
                long end = parseLong(body.optString("end_time"));
                int duration = (int) Math.max(0, (end - start) / 1000);
                int used = 0;
                for (JSONObject clip : device.clips) used += clip.optInt("duration");
                if (device.plan.isEmpty() || used + duration > 3600) {
                    throw new ApiError(463, "clip quota exceeded");
                }
                String id = device.mydlinkNo + "-" + (device.clips.size() + 1);
                device.clips.add(new JSONObject().put("clip_id", id).put("name", body.optString("name")).put("duration", duration)
                        .put("file_name", body.optString("name")).put("url", url() + "/clip/" + id + ".mp4").put("created_time", start / 1000)
                        .put("available", true).put("ranges", new JSONArray().put(start).put(end)));
                return new JSONObject().put("clip_id", id);
            }
            case "/me/clip/update":
            case "/me/clip/delete": {
                Device device = ownDevice(account, body.optString("mydlink_no"));
                JSONArray ids = path.endsWith("delete") ? body.optJSONArray("clip_ids") : new JSONArray().put(body.optString("clip_id"));
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    for (int j = device.clips.size() - 1; j >= 0; j--) {
                        JSONObject clip = device.clips.get(j);
                        if (!clip.optString("clip_id").equals(ids.optString(i))) continue;
                        if (path.endsWith("delete")) {
                            device.clips.remove(j);
                        } else {
                            clip.put("name", body.optString("name", clip.optString("name"))).put("watched", body.optBoolean("watched"));
                            clip.put("file_name", clip.optString("name"));
                        }
                    }
                }
                return new JSONObject();
            }
            case "/me/site":
                return new JSONObject().put("site", account.country.isEmpty() ? "us" : account.country.toLowerCase()).put("product_id", "cnvr");
            case "/me/product/list":
                return new JSONArray().put(new JSONObject().put("site", query.get("site")).put("product_id", "cnvr"));
            case "/me/subscription/list": {
                JSONArray list = new JSONArray();
                JSONArray nos = body.optJSONArray("mydlink_nos");
                for (int i = 0; nos != null && i < nos.length(); i++) {
                    Device device = devices.get(nos.optString(i));
                    if (device == null || !account.email.equals(device.owner)) continue;
                    boolean paid = !device.plan.isEmpty();
                    list.put(new JSONObject().put("subscription_id", paid ? "sub-" + device.mydlinkNo : "").put("mydlink_no", device.mydlinkNo)
                            .put("plan_name", paid ? device.plan : "free").put("state", paid ? 1 : 0).put("service_status", paid ? 1 : 0)
                            .put("auto_renew", paid));
                }
                return list;
            }
            case "/me/subscription/cancel": {
                String id = body.optString("subscription_id");
                for (Device device : devices.values()) {
                    if (account.email.equals(device.owner) && id.equals("sub-" + device.mydlinkNo) && !device.plan.isEmpty()) {
                        device.plan = "";
                        return new JSONObject();
                    }
                }
                throw new ApiError(404, "no such subscription");
            }
            case "/me/order/list": {
                JSONArray orders = new JSONArray();
                for (String mydlinkNo : account.devices) {
                    Device device = devices.get(mydlinkNo);
                    if (device.plan.isEmpty()) continue;
                    orders.put(new JSONObject().put("order_id", "order-" + mydlinkNo).put("order_number", "order-" + mydlinkNo)
                            .put("item_name", device.plan).put("mydlink_no", mydlinkNo).put("device_name", device.name)
                            .put("model_name", device.model).put("status", 1).put("plan", new JSONObject().put("cycle", "mon").put("days", 30)));
                }
                return new JSONObject().put("orders", orders).put("page", parseLong(query.get("page"))).put("more", false);
            }
            case "/me/order/devices": {
                JSONArray list = new JSONArray();
                for (String mydlinkNo : account.devices) {
                    Device device = devices.get(mydlinkNo);
                    if (!device.plan.isEmpty()) {
                        list.put(new JSONObject().put("mydlink_no", mydlinkNo).put("mac", device.mac).put("name", device.name));
                    }
                }
                return list;
            }
            default:
                throw new ApiError(404, "no such call");
        }
    }

    private static long parseLong(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
