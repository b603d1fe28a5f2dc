/*
 * Reads and sets a camera's day/night mode, translating between one app-level code and each
 * vendor's wire form. setNightMode maps the code to a DayNightMode number on ALPHA or a mode word
 * elsewhere and passes it to setInfraredCutFilterRemoval; getNightMode calls
 * getInfraredCutFilterRemoval. Both worker methods run fetchLines on a new thread against
 * /daynight.cgi for ALPHA or /config/icr.cgi otherwise, and the parsed replies are converted back
 * by parseNightMode. The app codes are 1 night, 2 day, 3 auto, and -1 for anything unrecognised or
 * failed.
 */
package com.drarano.framework.camera;

import com.drarano.framework.nusp.model.CameraVendor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A lazily created singleton; getInstance returns the same object to every caller.
 */
public class NightModeController extends HttpCommandClient {

    private static NightModeController instance = null;

    public static NightModeController getInstance() {
        if (instance == null) {
            instance = new NightModeController();
        }

        return instance;
    }

    /**
     * mode is 1 night, 2 day, 3 auto, or -1 when the reply has no recognised value or the request
     * failed.
     */
    public interface NightModeListener {
        void onMode(int mode);
    }
    public interface NightModeMapListener {
        void onMap(Map<String, String> map);
    }

    private NightModeController() {
        LOG_TAG = "NightModeController";
    }

    /**
     * Set night mode: 1 night, 2 day, 3 auto.
     */
    public void setNightMode(final int mode, final NightModeListener listener) {
        try{
            Map<String, Object> data = new HashMap<String, Object> ();
            if (deviceModel == CameraVendor.ALPHA) {
                // ALPHA uses numbers: night 3, day 2, auto 0; parseNightMode reverses this
                // mapping.
                switch (mode) {
                case 1:
                    data.put("DayNightMode", "3");
                    break;
                case 2:
                    data.put("DayNightMode", "2");
                    break;
                case 3:
                    data.put("DayNightMode", "0");
                    break;
                // Any other mode leaves data empty, and the request is still sent with no mode
                // parameter.
                default:
                    break;
                }
            } else {
                switch (mode) {
                case 1:
                    data.put("mode", "night");
                    break;
                case 2:
                    data.put("mode", "day");
                    break;
                case 3:
                    data.put("mode", "auto");
                    break;
                default:
                    break;
                }
            }

            // The camera's reply, not the requested mode, decides the reported value, read under
            // the same key that was sent.
            setInfraredCutFilterRemoval(data, new NightModeMapListener(){
                @Override
                public void onMap(Map<String, String> map) {
                    String strMode = null;
                    int result = -1;
                    if (map != null) {
                        if (deviceModel == CameraVendor.ALPHA) {
                            strMode = map.get("DayNightMode");
                        } else {
                            strMode = map.get("mode");
                        }

                        result = parseNightMode(strMode);
                    }
                    if (listener != null) {
                        listener.onMode(result);
                    }
                }
            });
        }catch(Exception e){
            if (listener != null) {
                listener.onMode(-1);
            }
            e.printStackTrace();
            logError("changeNightMode", e);
        }
    }

    /**
     * Read the current night mode.
     */
    public void getNightMode(final NightModeListener listener) {
        try {
            // The reply is decoded the same way as in setNightMode, with -1 for a null map.
            getInfraredCutFilterRemoval(new NightModeMapListener(){
                @Override
                public void onMap(Map<String, String> map) {
                    String strMode = null;
                    int result = -1;
                    if (map != null) {
                        if (deviceModel == CameraVendor.ALPHA) {
                            strMode = map.get("DayNightMode");
                        } else {
                            strMode = map.get("mode");
                        }

                        result = parseNightMode(strMode);
                    }
                    if (listener != null) {
                        listener.onMode(result);
                    }
                }
            });
        } catch (Exception e) {
            if (listener != null) {
                listener.onMode(-1);
            }
            e.printStackTrace();
            logError("getNightMode", e);
        }
    }

    /**
     * Accepts both vendor vocabularies plus on/off: e.g. "off" gives 2 (day), "on" gives 1
     * (night), and "0" or "auto" gives 3; null, blank or unknown text gives -1, matching is exact
     * and case-sensitive, and only the blank check trims.
     */
    private int parseNightMode(final String strMode) {
        int result = -1;
        if (strMode == null || strMode.trim().equals("")) {
            return result;
        }

        if (strMode.equals("0") || strMode.equals("auto")) {
            result = 3;
        } else if (strMode.equals("2") || strMode.equals("off")
                || strMode.equals("day")) {
            result = 2;
        } else if (strMode.equals("3") || strMode.equals("on")
                || strMode.equals("night")) {
            result = 1;
        }
        return result;
    }

    public void getInfraredCutFilterRemoval(final NightModeMapListener listener) {
        new Thread() {
            List<String> fileLines = null;
            Map<String, String> map = null;
            @Override
            public void run() {
                try {
                    String path = "/config/icr.cgi";
                    if (deviceModel == CameraVendor.ALPHA) {
                        path = "/daynight.cgi";
                    }
                    // The parsed map reaches the listener even if empty; only an exception yields
                    // null.
                    fileLines = fetchLines(path);
                    map = parseKeyValues(fileLines);
                    if (listener != null) {
                        listener.onMap(map);
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onMap(null);
                    }
                    e.printStackTrace();
                    logError("getInfraredCutFilterRemoval", e);
                }
            }
        }.start();
    }

    public void setInfraredCutFilterRemoval(final Map<String, Object> data, final NightModeMapListener listener) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String path = "/config/icr.cgi";
                    if (deviceModel == CameraVendor.ALPHA) {
                        path = "/daynight.cgi";
                    }
                    // The reboot parameter is derived from data and appended after the encoded
                    // params, in the same URL shape the other controllers use.
                    String url = appendParams(path, data)
                            + buildConfigRebootParam(data);
                    List<String> result = fetchLines(url);
                    Map<String, String> map = parseKeyValues(result);
                    if (listener != null) {
                        listener.onMap(map);
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onMap(null);
                    }
                    e.printStackTrace();
                    logError("setInfraredCutFilterRemoval", e);
                }
            }
        }.start();
    }
}
