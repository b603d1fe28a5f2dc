/*
 * Builds date/time CGI requests for a camera, choosing the path and query format by deviceModel
 * (ALPHA or any other vendor), and runs each request on a new background thread. Every read first
 * tries fetchListViaSocket with a resolved timeout and, when that gives nothing, retries the same
 * path with fetchLines. setDateTime sends an NTP switch, getDateTime turns the reply lines into a
 * key/value map with parseKeyValues, and waitForDateTime repeats that read until a mode key
 * appears or a deadline passes. Listeners are called from the worker thread, and all calls share
 * the singleton's requestTimeout and the config object they write to.
 */
package com.drarano.framework.camera;

import android.text.TextUtils;

import com.drarano.framework.nusp.model.CameraVendor;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * A lazily created singleton: getInstance builds it on first use and returns the same object
 * afterwards, so every caller shares its requestTimeout and inherited state.
 */
public class DateTimeController extends HttpCommandClient {
    private static DateTimeController instance = null;
    /**
     * Base timeout handed to resolveTimeout before each read; the resolved value, not 40000
     * itself, is what reaches config.timeoutMs and the socket fetch.
     */
    private int requestTimeout = 40000;

    public static DateTimeController getInstance() {
        if (instance == null) {
            instance = new DateTimeController();
        }

        return instance;
    }

    /**
     * Private so getInstance is the only way to get an instance; it only sets the log tag.
     */
    private DateTimeController() {
        LOG_TAG = "DateTimeController";
    }

    public interface DateTimeListListener {
        void onResult(List<String> list);
    }
    public interface DateTimeMapListener {
        void onResult(Map<String, String> map);
    }

    // Switches the camera to NTP time, optionally with the given time zone.
    public void setDateTime(final String timeZone, final String timeserver, final DateTimeListListener listener) {
        // The request runs on its own thread so the caller is not blocked; result belongs to this
        // thread object and starts null, which the final check treats as failure.
        new Thread() {
            private List<String> result;

            @Override
            public void run() {
                String currentTimeZone = TimeZone.getDefault().getID();
                String path = null;
                // ALPHA cameras take DateTimeMode=0 with TimeZoneIndex and ConfigReboot=No, other
                // vendors take method=1 with timezone; either form adds the zone only when
                // timeZone is non-empty, so a null or empty zone leaves it out.
                if (deviceModel == CameraVendor.ALPHA) {
                    String tz = timeZone;
                    if (!TextUtils.isEmpty(tz)) {
                        // Example: tz "5" on ALPHA gives
                        // /datetime.cgi?DateTimeMode=0&TimeServerIPAddress=...&TimeZoneIndex=5&ConfigReboot=No.
                        path = "/datetime.cgi" + '?' + "DateTimeMode=0&TimeServerIPAddress=" + "ntp1.vendor.example" + "&TimeZoneIndex=" + tz + "&ConfigReboot=No";
                    } else {
                        path = "/datetime.cgi" + '?' + "DateTimeMode=0&TimeServerIPAddress=" + "ntp1.vendor.example" + "&ConfigReboot=No";
                    }
                } else {
                    // For timeZone "8" the path ends in &timezone=8 after the time server; the
                    // zone is appended as is, without URL encoding, so it must already be valid
                    // query text.
                    path = "/config/datetime.cgi?method=1" + "&timeserver=" + "ntp1.vendor.example";
                    if (!TextUtils.isEmpty(timeZone)) {
                        path = path + "&timezone=" + timeZone;
                    }
                }

                try {
                    // The same resolved timeout is stored in the config and passed directly to
                    // the socket fetch.
                    config.timeoutMs = resolveTimeout(requestTimeout);
                    result = fetchListViaSocket(path, resolveTimeout(requestTimeout));
                    // A null or empty socket reply falls back to fetchLines on the same path,
                    // so either transport can answer.
                    if (result == null || result.size() == 0) {
                        result = fetchLines(path);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logError("setCameraDatetime", e);
                }
                // The listener gets exactly one call: the reply lines when there is at least one,
                // otherwise null, so callers cannot tell an empty reply from an error; listener
                // must be non-null because it is called without a check.
                if (result != null && result.size() > 0) {
                    listener.onResult(result);
                } else {
                    listener.onResult(null);
                }
            }
        }
        .start();
    }

    // Reads the camera's date/time settings as a key/value map.
    public void getDateTime(final DateTimeMapListener listener) {
        new Thread() {
            private List<String> result;

            @Override
            public void run() {
                Map<String, String> map = null;
                String path = null;
                try {
                    // Only the path differs by vendor, and the read carries no query string.
                    if (deviceModel == CameraVendor.ALPHA) {
                        path = "/datetime.cgi";
                    } else {
                        path = "/config/datetime.cgi";
                    }
                    // Same transport order as setDateTime: socket first with the resolved timeout,
                    // then fetchLines on the same path when that yields null or no lines.
                    config.timeoutMs = resolveTimeout(requestTimeout);
                    result = fetchListViaSocket(path, resolveTimeout(requestTimeout));
                    if (result == null || result.size() == 0) {
                        result = fetchLines(path);
                    }
                    // map stays null on an empty reply or on any exception, so the listener
                    // receives either a parsed map or null.
                    if (result != null && result.size() > 0) {
                        map = parseKeyValues(result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logError("getCameraDatetime", e);
                }

                // Unlike setDateTime, a null listener is allowed here and the read still happens.
                if (listener != null) {
                    listener.onResult(map);
                }
            }
        }
        .start();
    }

    /**
     * Polls the date/time CGI until its reply contains the vendor's mode key or waitTimeoutMs has
     * passed, then reports once: the parsed map on success, null on timeout or error.
     */
    public void waitForDateTime(final int waitTimeoutMs, final DateTimeMapListener listener) {
        new Thread() {
            @Override
            public void run() {
                try {
                    Date startDate = new Date();
                    String path = null;
                    String key = null;
                    // The key is the first field setDateTime sends for that vendor (DateTimeMode
                    // on ALPHA, method otherwise); its presence marks a usable reply.
                    if (deviceModel == CameraVendor.ALPHA) {
                        path = "/datetime.cgi";
                        key = "DateTimeMode";
                    } else {
                        path = "/config/datetime.cgi";
                        key = "method";
                    }
                    Map<String, String> map = null;
                    boolean ok = false;
                    while (true) {
                        // Each poll uses a fixed 20000 timeout instead of
                        // resolveTimeout(requestTimeout), and stores it in config before the read.
                        config.timeoutMs = 20000;

                        // 获取 cgi 内容
                        List<String> list = fetchListViaSocket(path, config.timeoutMs);
                        if (list == null || list.size() == 0) {
                            list = fetchLines(path);
                        }
                        if (list != null && list.size() > 0) {
                            map = parseKeyValues(list);
                            // Only presence matters: any non-null value, even "0", sets ok.
                            String val = map.get(key);
                            if (val != null) {
                                ok = true;
                            }
                        }
                        // A success makes exactly one listener call and ends the loop.
                        if (map != null && ok) {
                            if (listener != null) {
                                listener.onResult(map);
                            }
                            break;
                        }
                        // The deadline check follows the read, so at least one poll always runs;
                        // e.g. with waitTimeoutMs 10000 and quickly failing reads, polls run about
                        // every 2 s until elapsed exceeds 10000, then null is reported, and slow
                        // reads can stretch the total past waitTimeoutMs.
                        Date dateNow = new Date();
                        long time = dateNow.getTime() - startDate.getTime();
                        if (time > waitTimeoutMs) {
                            if (listener != null) {
                                listener.onResult(null);
                            }
                            break;
                        }
                        // Pauses this worker thread 2000 ms between polls; an interrupt lands in
                        // the catch below.
                        sleep(2000);
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onResult(null);
                    }
                }
            }
        }
        .start();
    }
}
