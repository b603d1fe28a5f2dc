package com.drarano.framework.openapi;

import android.os.AsyncTask;

import com.drarano.framework.cloud.openapi.model.ModelValues;
import com.drarano.framework.http.JsonUtils;
import com.drarano.framework.log.Logger;
import com.drarano.framework.nusp.exception.ConfigException;
import com.drarano.framework.nusp.exception.ProtocolException2;
import com.drarano.framework.nusp.exception.SessionException;
import com.drarano.mydlink.entity.AdvancedDevice;

import org.json.JSONStringer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cloud OpenAPI exchange shared by OpenApiHelper, its result type, and the blocking calls the
 * baby-camera services make with the account's e-mail and password (each signs in first, then calls
 * the API site the sign-in answer names). The blocking calls throw ConfigException for a wrong
 * e-mail or password, SessionException while the cloud is in maintenance, ProtocolException2 for
 * any other refusal or an unreadable answer, IOException when the site cannot be reached.
 */
public class OpenApiUtils {

    private static final String logTag = "OpenApiUtils";

    /** The sign-in host the code names (SignInAccountFragment); the openapi.site setting replaces it. */
    static final String SITE_HOST = "cloud-service.example";

    /**
     * The answer to one OpenApiHelper request, handed to EventListener.onEvent(apiId, result) on
     * the main thread. getResultCode() gives back the request code the caller passed, getTask() the
     * AsyncTask the call returned.
     */
    public static class ApiResult {
        AsyncTask<?, ?, ?> task;
        Integer resultCode;
        Integer code = 0;
        Object data;
        String body = "";
        String message = "";
        String requestUrl = "";

        public AsyncTask<?, ?, ?> getTask() {
            return task;
        }

        public Integer getResultCode() {
            return resultCode;
        }

        /**
         * 200 on success; otherwise the error code of the reply, or its HTTP status when the reply
         * names none (0 when no reply came).
         */
        public Integer getCode() {
            return code;
        }

        public Object getData() {
            return data;
        }

        public String getBody() {
            return body;
        }

        public String getMessage() {
            return message;
        }

        public String getRequestUrl() {
            return requestUrl;
        }
    }

    /**
     * One HTTP exchange: a JSON body (when given) out, the JSON reply in. Fills code, body and
     * message of the result, and data with the reply's "data" value on 200. Throws IOException
     * when no answer came.
     */
    static void exchange(ApiResult result, String method, HashMap<String, Object> body) throws IOException {
        HttpURLConnection connection = HttpHelper.openConnection3(result.requestUrl);
        if (connection == null) {
            throw new IOException("cannot open " + result.requestUrl);
        }
        try {
            connection.setRequestMethod(method);
            if (body != null) {
                JSONStringer json = JsonUtils.toJson(body);
                byte[] bytes = (json == null ? "{}" : json.toString()).getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(bytes);
                out.close();
            }
            int status = connection.getResponseCode();
            result.body = HttpHelper.readResponseString(connection, status);
            Object parsed = JsonUtils.parseJson(result.body);
            @SuppressWarnings("unchecked")
            Map<String, Object> reply = parsed instanceof Map ? (Map<String, Object>) parsed : new HashMap<String, Object>();
            result.code = status;
            if (status == 200) {
                result.data = reply.get("data");
            } else {
                Map<String, Object> error = ModelValues.object(reply, "error");
                if (error.get("code") instanceof Number) {
                    result.code = ((Number) error.get("code")).intValue();
                }
                result.message = ModelValues.text(error, "message");
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Signs in and returns {access token, API site base URL}.
     */
    private static String[] signIn(String email, String password) throws Exception {
        HashMap<String, Object> body = new HashMap<String, Object>();
        body.put("email", email);
        body.put("password", password);
        body.put("client", OpenApiHelper.AppType.BABYCAM_RETAIL.name());
        Map<String, Object> data = call("POST", OpenApiHelper.siteUrl(SITE_HOST) + "/oauth/token", body);
        return new String[]{ModelValues.text(data, "access_token"), OpenApiHelper.siteUrl(ModelValues.text(data, "api_site"))};
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> call(String method, String url, HashMap<String, Object> body) throws Exception {
        ApiResult result = new ApiResult();
        result.requestUrl = url;
        exchange(result, method, body);
        Logger.info(logTag, "call", method + " " + url.replaceAll("access_token=[^&]*", "access_token=-") + " (" + result.code + ")");
        if (result.code == 401 || result.code == 413) {
            throw new ConfigException();
        }
        if (result.code == 533) {
            throw new SessionException();
        }
        if (result.code != 200 || result.data == null) {
            throw new ProtocolException2();
        }
        HashMap<String, Object> wrapped = new HashMap<String, Object>();
        wrapped.put("list", result.data);
        return result.data instanceof Map ? (Map<String, Object>) result.data : wrapped;
    }

    private static String api(String[] session, String path) throws Exception {
        return session[1] + path + "?access_token=" + URLEncoder.encode(session[0], "UTF-8");
    }

    /**
     * The account's devices: mydlink number, MAC, model, name and online state.
     */
    public static List<AdvancedDevice> getDeviceList(String email, String password) throws Exception {
        String[] session = signIn(email, password);
        List<AdvancedDevice> devices = new ArrayList<AdvancedDevice>();
        for (Map<String, Object> item : ModelValues.objects(call("GET", api(session, "/me/device/list"), null), "list")) {
            AdvancedDevice device = new AdvancedDevice();
            device.setMydlinkNo(ModelValues.text(item, "mydlink_no"));
            device.setMac(ModelValues.text(item, "mac"));
            device.setDeviceModel(ModelValues.text(item, "model"));
            device.setDeviceName(ModelValues.text(item, "name"));
            device.setOnline(ModelValues.number(item, "status") == 1);
            devices.add(device);
        }
        return devices;
    }

    /**
     * Fills firmware, addresses and password of each device from the cloud's device info; the
     * list comes back in the same order, a device the cloud does not know unchanged.
     */
    public static List<AdvancedDevice> setDeviceInfo(List<AdvancedDevice> devices, String email, String password) throws Exception {
        String[] session = signIn(email, password);
        HashMap<String, Object> body = new HashMap<String, Object>();
        List<Object> ids = new ArrayList<Object>();
        for (AdvancedDevice device : devices) {
            ids.add(device.getMydlinkNo());
        }
        body.put("devices", ids);
        List<Map<String, Object>> infos = ModelValues.objects(call("POST", api(session, "/me/device/info"), body), "list");
        for (AdvancedDevice device : devices) {
            for (Map<String, Object> info : infos) {
                if (!ModelValues.text(info, "mydlink_no").equals(device.getMydlinkNo())) {
                    continue;
                }
                device.set_fw_ver(ModelValues.text(info, "fw_version"));
                device.set_fw_uptodate(!ModelValues.flag(info, "fw_outdated"));
                device.set_hw_ver(ModelValues.text(info, "hw_version"));
                device.setOnline(ModelValues.flag(info, "online"));
                device.setLocalIP(ModelValues.text(info, "local_ip"));
                device.setLocalPort(ModelValues.number(info, "local_port"));
                device.setUpnpIP(ModelValues.text(info, "public_ip"));
                device.setUpnpPort(ModelValues.number(info, "public_port"));
                device.setDevicePassword(ModelValues.text(info, "admin_password"));
                device.setSite(session[1]);
                if (ModelValues.text(info, "name").length() > 0) {
                    device.setDeviceName(ModelValues.text(info, "name"));
                }
            }
        }
        return devices;
    }

    /**
     * Turns push notification on for every device, for this phone's registration id; returns the
     * state the cloud now keeps (1 = on).
     */
    public static Object openAllDevicesMPNService(List<AdvancedDevice> devices, String registrationId, String email, String password)
            throws Exception {
        return setPush(devices, registrationId, email, password, 1);
    }

    /**
     * Turns push notification off for the devices; returns the state the cloud now keeps (0 = off).
     */
    public static Object closeDevicesMPNService(List<AdvancedDevice> devices, String registrationId, String email, String password)
            throws Exception {
        return setPush(devices, registrationId, email, password, 0);
    }

    private static Object setPush(List<AdvancedDevice> devices, String registrationId, String email, String password, int status)
            throws Exception {
        String[] session = signIn(email, password);
        List<Object> subscriptions = new ArrayList<Object>();
        for (AdvancedDevice device : devices) {
            HashMap<String, Object> sub = new HashMap<String, Object>();
            sub.put("mydlink_no", device.getMydlinkNo());
            sub.put("mac", device.getMac());
            sub.put("token", registrationId);
            sub.put("platform", "android");
            sub.put("account", email);
            subscriptions.add(sub);
        }
        HashMap<String, Object> body = new HashMap<String, Object>();
        body.put("status", status);
        body.put("subscriptions", subscriptions);
        return Integer.valueOf(ModelValues.number(call("POST", api(session, "/me/push"), body), "status"));
    }
}
