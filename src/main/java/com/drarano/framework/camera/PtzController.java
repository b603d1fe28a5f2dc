/*
 * Reads and drives a network camera's pan/tilt head over HTTP. Each request runs on its own new
 * thread and reports through a callback interface, and the callback is invoked on that worker
 * thread. The three init methods fill the shared PtzInfo held in ptzState with presets, the
 * current position and the pan/tilt limits. performPtzAction and changePtzPosition send movement
 * commands. setPtzState must be called before any method that touches ptzState.
 */
package com.drarano.framework.camera;

import android.text.TextUtils;

import com.drarano.framework.nusp.model.ProfileEntry;

import java.util.List;
import java.util.Map;

public class PtzController extends HttpCommandClient {
    /**
     * performPtzAction maps each value to a request: HOME goes to the camera's stored home, and
     * the other eight send a relative step of 10 on one or both axes.
     */
    public enum PtzDirection {
        UPLEFT, UP, UPRIGHT, LEFT, HOME, RIGHT, DOWNLEFT, DOWN, DOWNRIGHT
    }

    /**
     * Shared cache of camera PTZ data. The init methods and changePtzPosition write it from worker
     * threads, and changePtzPosition also reads it on the caller's thread to skip redundant moves.
     */
    private PtzInfo ptzState;
    private static PtzController instance;

    public void setPtzState(PtzInfo ptzState) {
        this.ptzState = ptzState;
    }

    /**
     * Private, so instances come only from getInstance; the constructor only sets the inherited
     * LOG_TAG.
     */
    private PtzController() {
        LOG_TAG = "PtzController";
    }

    /**
     * Lazily creates the single shared controller on first call and returns the same object
     * afterwards.
     */
    public static PtzController getInstance() {
        if (null == instance) {
            instance = new PtzController();
        }
        return instance;
    }

    // preset list
    public interface PresetListCallback {
        public void onPresetListResult(boolean ret);
    }

    /**
     * Fetches the preset list and appends one ProfileEntry per preset line to ptzState's preset
     * list; nothing here clears that list first. The callback gets false for an empty or missing
     * response or any exception, otherwise true.
     */
    public void initPresetList(final PresetListCallback callback) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String path = "/config/ptz_preset_list.cgi";
                    List<String> result = fetchLines(path);
                    // A null or empty line list means the camera returned nothing usable, so the
                    // call reports failure without touching the preset list.
                    if ((result == null) || (result.size() == 0)) {
                        callback.onPresetListResult(false);
                    } else {
                        for (String r : result) {
                            String line = r.trim();
                            // A line counts only if splitting on "=" gives exactly two parts; a
                            // line with no "=" or with more than one is skipped silently.
                            String[] keyValueArray = line.split("=");
                            if (keyValueArray.length == 2) {
                                String key = keyValueArray[0];
                                // Any key containing "presets" is a header-style entry rather than
                                // a preset, so it is skipped.
                                if (key.contains("presets")) {
                                    continue;
                                }
                                ProfileEntry profile = new ProfileEntry();
                                profile.setName(key);
                                // Example: the line "p1=120,45" gives name "p1", pan 120 and tilt
                                // 45. A value without exactly one comma is dropped, and a
                                // non-numeric part throws to the catch below.
                                String value = keyValueArray[1].trim();
                                String[] valueArray = value.split(",");
                                if (valueArray.length == 2) {
                                    int vx = Integer.parseInt(valueArray[0]);
                                    int vy = Integer.parseInt(valueArray[1]);
                                    profile.setPanPosition(vx);
                                    profile.setTiltPosition(vy);
                                    // Entries are added as they are parsed, so if a later line
                                    // throws, the earlier entries stay in the list even though the
                                    // callback reports false.
                                    ptzState.getPresetList().add(profile);
                                }
                            }
                        }
                        // Reports true even if every line was skipped, as long as the response was
                        // non-empty.
                        callback.onPresetListResult(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onPresetListResult(false);
                    logError("initPTZPresetList", e);
                }
            }
        }.start();
    }

    // ptz position and action
    public interface PositionCallback {
        public void onPositionResult(boolean ret);
    }

    /**
     * Reads the current pan and tilt from the "p" and "t" keys of the position response and stores
     * them in ptzState. The callback gets false if either key is missing or empty or a value fails
     * to parse.
     */
    public void initPtzPosition(final PositionCallback callback) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String path = "/config/ptz_pos.cgi";
                    List<String> list = fetchLines(path);
                    Map<String, String> map = parseKeyValues(list);
                    if ((map == null) || (map.size() == 0)) {
                        callback.onPositionResult(false);
                        return;
                    }
                    String p = map.get("p");
                    String t = map.get("t");
                    // Both values must be present; ptzState is left unchanged unless both are
                    // present and parse.
                    if (TextUtils.isEmpty(p) || TextUtils.isEmpty(t)) {
                        callback.onPositionResult(false);
                        return;
                    }
                    int pan = Integer.parseInt(p);
                    int tilt = Integer.parseInt(t);
                    ptzState.setPanPosition(pan);
                    ptzState.setTiltPosition(tilt);
                    callback.onPositionResult(true);
                } catch (Exception e) {
                    callback.onPositionResult(false);
                    e.printStackTrace();
                    logError("initPtzPosition", e);
                }
            }
        }.start();
    }

    public interface SpanCallback {
        public void onSpanResult(boolean ret);
    }

    /**
     * Reads the pan and tilt limits from the pmax, pmin, tmax and tmin keys and stores all four in
     * ptzState. All four must be present and numeric, or the callback gets false.
     */
    public void initPtzSpan(final SpanCallback callback) {

        new Thread() {
            @Override
            public void run() {
                try {
                    String path = "/config/ptz_info.cgi";
                    List<String> list = fetchLines(path);
                    Map<String, String> map = parseKeyValues(list);
                    if ((map == null) || (map.size() == 0)) {
                        callback.onSpanResult(false);
                        return;
                    }
                    String pmax = map.get("pmax");
                    String pmin = map.get("pmin");
                    String tmax = map.get("tmax");
                    String tmin = map.get("tmin");
                    if (TextUtils.isEmpty(pmax) || TextUtils.isEmpty(pmin)
                            || TextUtils.isEmpty(tmax) || TextUtils.isEmpty(tmin)) {
                        callback.onSpanResult(false);
                        return;
                    }
                    // All four values are parsed before any setter runs, so a bad value leaves
                    // every limit in ptzState at its earlier value.
                    int panMax = Integer.parseInt(pmax);
                    int panMin = Integer.parseInt(pmin);
                    int tiltMax = Integer.parseInt(tmax);
                    int tiltMin = Integer.parseInt(tmin);
                    ptzState.setPanMax(panMax);
                    ptzState.setPanMin(panMin);
                    ptzState.setTiltMax(tiltMax);
                    ptzState.setTiltMin(tiltMin);
                    callback.onSpanResult(true);
                } catch (Exception e) {
                    callback.onSpanResult(false);
                    e.printStackTrace();
                    logError("initPtzSpan", e);
                }
            }
        }.start();
    }

    public interface ActionCallback {
        public void onActionResult(boolean ret);
    }

    /**
     * Sends one movement step or a go-home command. Success means only that the request did not
     * throw; the response body is ignored and ptzState is not updated.
     */
    public void performPtzAction(final PtzDirection direction,
            final ActionCallback callback) {
        new Thread() {
            @Override
            public void run() {
                String path = null;
                int px = 0, py = 0;
                // Every enum value has a case, so path is always set before the request. Example:
                // UPLEFT gives posX=-10&posY=10, and DOWN gives posX=0&posY=-10.
                switch (direction) {
                    case UP:
                        py = 10;
                        path = "/cgi/ptdc.cgi?command=set_relative_pos&posX=" + px
                                + "&posY=" + py;
                        break;
                    case DOWN:
                        py = -10;
                        path = "/cgi/ptdc.cgi?command=set_relative_pos&posX=" + px
                                + "&posY=" + py;
                        break;
                    case LEFT:
                        px = -10;
                        path = "/cgi/ptdc.cgi?command=set_relative_pos&posX=" + px
                                + "&posY=" + py;
                        break;
                    case RIGHT:
                        px = 10;
                        path = "/cgi/ptdc.cgi?command=set_relative_pos&posX=" + px
                                + "&posY=" + py;
                        break;
                    case UPLEFT:
                        px = -10;
                        py = 10;
                        path = "/cgi/ptdc.cgi?command=set_relative_pos&posX=" + px
                                + "&posY=" + py;
                        break;
                    case UPRIGHT:
                        px = 10;
                        py = 10;
                        path = "/cgi/ptdc.cgi?command=set_relative_pos&posX=" + px
                                + "&posY=" + py;
                        break;
                    case DOWNLEFT:
                        px = -10;
                        py = -10;
                        path = "/cgi/ptdc.cgi?command=set_relative_pos&posX=" + px
                                + "&posY=" + py;
                        break;
                    case DOWNRIGHT:
                        px = 10;
                        py = -10;
                        path = "/cgi/ptdc.cgi?command=set_relative_pos&posX=" + px
                                + "&posY=" + py;
                        break;
                    // HOME uses a different endpoint and sends no coordinates.
                    case HOME:
                        path = "/config/ptz_home.cgi?act=go";
                        break;
                }
                try {
                    fetchLines(path);
                    callback.onActionResult(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onActionResult(false);
                    logError("performCameraPTZAction", e);
                }
            }
        }.start();
    }

    /**
     * Moves to an absolute pan/tilt. If the target equals the cached position, the callback fires
     * at once on the caller's thread with true and no request is sent. Otherwise the request runs
     * on a worker thread.
     */
    public void changePtzPosition(final int pan, final int tilt,
            final ActionCallback callback) {
        if (ptzState.getPanPosition() == pan
                && ptzState.getTiltPosition() == tilt) {
            callback.onActionResult(true);
            return;
        }
        new Thread() {
            @Override
            public void run() {
                // Example: pan 30 and tilt -5 give "/config/ptz_move.cgi?p=30&t=-5".
                String path = String.format(
                        "/config/ptz_move.cgi?p=%1$d&t=%2$d", pan, tilt);
                try {
                    fetchLines(path);
                    // The cache is updated only after the request returns without an exception, so
                    // a failed move keeps the old position for the next comparison.
                    ptzState.setPanPosition(pan);
                    ptzState.setTiltPosition(tilt);
                    callback.onActionResult(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onActionResult(false);
                    logError("changePtzPosition", e);
                }
            }
        }.start();
    }

    public interface HomePositionCallback {
        void onHomePosition(final int x, final int y);
    }

    /**
     * Reads the stored home pan/tilt from the "p" and "t" keys. The callback is called only on
     * success; an empty response, missing keys or any exception end the thread without calling it.
     */
    public void getHomePosition(final HomePositionCallback callback) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String path = "/config/ptz_home.cgi?act=get";
                    List<String> list = fetchLines(path);
                    Map<String, String> map = parseKeyValues(list);
                    if ((map == null) || (map.size() == 0))
                        return;

                    String px = map.get("p");
                    String py = map.get("t");
                    if (TextUtils.isEmpty(px) || TextUtils.isEmpty(py))
                        return;

                    int vx = Integer.parseInt(px);
                    int vy = Integer.parseInt(py);
                    callback.onHomePosition(vx, vy);
                } catch (Exception e) {
                    e.printStackTrace();
                    logError("getHomePosition", e);
                }
            }
        }.start();
    }

}
