/*
 * Sends device-info and account CGI requests to a camera and reports parsed key/value replies
 * through listener callbacks. setCameraInfo and setCameraPassword each run fetchLines on a new
 * thread, building the URL from appendParams plus buildConfigRebootParam and turning the reply
 * into a map with parseKeyValues. renameCamera and verifyCameraPassword do no I/O themselves: they
 * build the parameter map on the caller's thread, delegate to those two setters, and translate the
 * returned map into a name or a checked password result. getNotificationStream is a separate read
 * of the notify-stream path, and endpoints and parameter names depend on deviceModel.
 */
package com.drarano.framework.camera;

import com.drarano.framework.http.Base64Codec;
import com.drarano.framework.nusp.model.CameraVendor;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A lazily created singleton; getInstance returns the same object to every caller.
 */
public class DeviceInfoController extends HttpCommandClient {
    public interface DeviceInfoMapListener {
        void onResult(Map<String, String> map);
    }
    public interface DeviceNameListener {
        void onName(String name);
    }
    public interface DevicePasswordListener {
        void onResult(Map<String, String> map);
    }

    private static DeviceInfoController instance = null;
    /**
     * Rename endpoint, used by setCameraInfo only for DCS940L cameras.
     */
    private String renamePath = "/SetName.cgi";
    /**
     * Used by setCameraInfo for ALPHA cameras in place of cameraInfoPath.
     */
    private String systemPath = "/system.cgi";
    private String infoPath = "/common/info.cgi";
    /**
     * Default info endpoint for vendors other than ALPHA and DCS940L.
     */
    private String cameraInfoPath = "/config/camera_info.cgi";
    private String notifyStreamPath = "/config/notify_stream.cgi";
    /**
     * Password endpoint; setCameraPassword uses it for every vendor.
     */
    private String userModPath = "/config/user_mod.cgi";

    public static DeviceInfoController getInstance() {
        if (instance == null) {
            instance = new DeviceInfoController();
        }

        return instance;
    }

    private DeviceInfoController() {
        LOG_TAG = "DeviceInfoController";
    }

    /**
     * Set camera info.
     */
    public void setCameraInfo(final Map<String, Object> data,
                              final DeviceInfoMapListener listener) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String path = cameraInfoPath;
                    if (deviceModel == CameraVendor.ALPHA) {
                        path = systemPath;
                    } else if (deviceModel == CameraVendor.DCS940L) {
                        path = renamePath;
                    }
                    // The reboot parameter is derived from the same data map and appended after
                    // the encoded params.
                    String url = appendParams(path, data)
                            + buildConfigRebootParam(data);
                    List<String> result = fetchLines(url);
                    // The reply map is passed on without checks, so an empty map still reaches the
                    // listener; only an exception produces null.
                    Map<String, String> map = parseKeyValues(result);
                    if (listener != null) {
                        listener.onResult(map);
                    }
                } catch (Exception e) {
                    // On failure the listener gets null once, then the error is printed and
                    // logged.
                    if (listener != null) {
                        listener.onResult(null);
                    }
                    e.printStackTrace();
                    logError("setCameraInfo", e);
                }
            }
        }.start();
    }

    /**
     * Set camera password.
     */
    public void setCameraPassword(final Map<String, Object> data,
                                  final DevicePasswordListener listener) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String path = userModPath;
                    // Same URL construction and error path as setCameraInfo, but the endpoint does
                    // not vary by vendor.
                    String url = appendParams(path, data)
                            + buildConfigRebootParam(data);
                    List<String> result = fetchLines(url);
                    Map<String, String> map = parseKeyValues(result);
                    if (listener != null) {
                        listener.onResult(map);
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onResult(null);
                    }
                    e.printStackTrace();
                    logError("setCameraPassword", e);
                }
            }
        }.start();
    }

    /**
     * Rename camera.
     *
     * @param name new camera name.
     */
    public void renameCamera(final String name, final DeviceNameListener listener) {
        // Runs on the caller's thread up to setCameraInfo, which starts the worker; the name is
        // sent as CameraName on ALPHA and as name for every other vendor.
        try{
            Map<String, Object> data = new HashMap<String, Object> ();
            if (deviceModel == CameraVendor.ALPHA) {
                data.put("CameraName", name);
            } else if (deviceModel == CameraVendor.DCS940L) {
                data.put("name", name);
            } else {
                data.put("name", name);
            }
            setCameraInfo(data, new DeviceInfoMapListener(){
                @Override
                public void onResult(Map<String, String> map) {
                    if (listener != null) {
                        // DCS940L replies are not read back: the requested name is echoed whenever
                        // the request finishes, even when map is null after a failure.
                        if (deviceModel == CameraVendor.DCS940L) {
                            listener.onName(name);
                        } else {
                            // Other vendors report the name the camera returns under the same key
                            // that was sent, which is null if that key is absent; an empty or
                            // failed reply gives null.
                            if (map != null && map.size() > 0) {
                                String str = null;
                                if (deviceModel == CameraVendor.ALPHA) {
                                    str = map.get("CameraName");
                                } else {
                                    str = map.get("name");
                                }
                                listener.onName(str);
                            } else {
                                listener.onName(null);
                            }
                        }
                    }
                }
            });
        }catch(Exception e){
            // Only exceptions while building the map land here; listener must be non-null for this
            // path because it is called without a check.
            listener.onName(null);
            logError("setRename", e);
        }
    }

    /**
     * Set the admin password and check that the camera reports it back.
     *
     * @param pwd for the camera.
     */
    public void verifyCameraPassword(final String pwd, final DevicePasswordListener listener) {
        try{
            Map<String, Object> data = new HashMap<String, Object> ();
            // The account name is fixed to admin.
            data.put("name", "admin");
            // The password is sent Base64-encoded, URL-encoded in the query. Success requires the
            // camera to echo back exactly the same Base64 string.
            final String encoded = new Base64Codec().encode(pwd);
            data.put("password", URLEncoder.encode(encoded, "UTF-8"));
            setCameraPassword(data, new DevicePasswordListener() {
                // Holds the camera's returned password for this one callback; it belongs to the
                // anonymous listener, not the controller.
                String storedPassword = null;
                @Override
                public void onResult(Map<String, String> map) {
                    if (listener != null) {
                        if (map != null && map.size() > 0) {
                            storedPassword = map.get("password");
                            // The comparison uses the Base64 text before URL encoding, so it
                            // passes only when the camera returns the decoded value; e.g. a
                            // trailing '=' is sent as %3D but must come back as '='.
                            if (encoded.equals(storedPassword)) {
                                listener.onResult(map);
                            } else {
                                listener.onResult(null);
                            }
                        } else {
                            // A null or empty reply counts as a failed check, the same as a
                            // mismatch.
                            listener.onResult(null);
                        }
                    }
                }
            });
        }catch(Exception e){
            // Reached when encoding throws, such as the UnsupportedEncodingException that
            // URLEncoder.encode declares; listener must be non-null here.
            listener.onResult(null);
            logError("setCameraPassword", e);
        }
    }

    /**
     * Get notification stream content.
     */
    public void getNotificationStream(final DeviceInfoMapListener listener) {
        new Thread() {
            List<String> result;
            Map<String, String> map = null;
            @Override
            public void run() {
                try {
                    // Unlike the other reads, this one uses fetchListWithTimeout with a limit of
                    // 180 rather than fetchLines.
                    result = fetchListWithTimeout(notifyStreamPath, 180);
                    // parseKeyValues gets whatever fetchListWithTimeout returns; the listener
                    // receives that map directly, and null only after an exception.
                    map = parseKeyValues(result);
                    if (listener != null) {
                        listener.onResult(map);
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onResult(null);
                    }
                    e.printStackTrace();
                    logError("getNotificationStream", e);
                }
            }
        }.start();
    }
}
