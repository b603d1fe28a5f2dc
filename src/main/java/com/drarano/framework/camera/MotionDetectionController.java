/*
 * Turns motion detection on or off on a camera and reads its settings, using /motion.cgi with
 * ALPHA-style keys for ALPHA cameras and /config/motion.cgi with short keys for other vendors.
 * setMotionDetection builds a parameter map; when enabling with an empty mask it first reads the
 * camera's current mask through getMotionDetection, expands an all-zero mask into a full one, and
 * only then sends. Sends go through setMotionDetectionResult on a new thread, and the reply is
 * reduced by parseSensitivity to 1, 0 or -1 for the MotionIndexListener. Reads and writes each run
 * on their own thread and report from there.
 */
package com.drarano.framework.camera;

import com.drarano.framework.nusp.model.CameraVendor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A lazily created singleton; getInstance returns the same object to every caller.
 */
public class MotionDetectionController extends HttpCommandClient {

    /**
     * Query keys for non-ALPHA cameras; they are also the keys read back from those cameras'
     * replies.
     */
    public static String ENABLE_PARAM = "enable";
    public static String MASK_PARAM = "mbmask";
    public static String SENSITIVITY_PARAM = "sensitivity";
    public static String PIR_PARAM = "pir";
    public static String PIR_SENSITIVITY_PARAM = "pir_sensitivity";

    /**
     * ALPHA is sent 1/0 and other vendors yes/no, but parseSensitivity accepts either form from
     * any vendor.
     */
    public static String YES_VALUE = "yes";
    public static String NO_VALUE = "no";
    public static String ONE_VALUE = "1";
    public static String ZERO_VALUE = "0";

    /**
     * ALPHA key names, used both in requests and when reading replies.
     */
    public static String MOTION_ENABLE_KEY = "MotionDetectionEnable";
    public static String MOTION_BLOCK_SET_KEY = "MotionDetectionBlockSet";
    public static String MOTION_SENSITIVITY_KEY = "MotionDetectionSensitivity";

    private static MotionDetectionController instance = null;

    public interface MotionDetectionListener {
        /**
         * requestOk is the result of containsParams on the sent URL and reply lines, and false
         * after an exception; map is the parsed reply or null.
         */
        void onDetection(boolean requestOk, Map<String, String> map);
    }
    public interface MotionMapListener {
        void onMap(Map<String, String> map);
    }
    public interface MotionIndexListener {
        void onIndex(int index);
    }

    public static MotionDetectionController getInstance() {
        if (instance == null) {
            instance = new MotionDetectionController();
        }

        return instance;
    }

    private MotionDetectionController() {
        LOG_TAG = "MotionDetectionController";
    }

    /**
     * Enable or disable motion detection. An empty mask makes the
     * current mask be read from the camera first.
     */
    public void setMotionDetection(final boolean enable, final int sensitivity,
            final String mask, final MotionIndexListener listener) {
        // Sensitivity is sent as decimal text, e.g. 60 becomes "60", with no range check here.
        Map<String, Object> data = new HashMap<String, Object>();
        if (enable) {
            if (deviceModel == CameraVendor.ALPHA) {
                data.put(MOTION_ENABLE_KEY, ONE_VALUE);
                data.put(MOTION_SENSITIVITY_KEY, sensitivity + "");
            } else {
                data.put(ENABLE_PARAM, YES_VALUE);
                data.put(SENSITIVITY_PARAM, sensitivity + "");
            }

            // mask must be non-null; an empty mask defers the send until the current mask has been
            // read, and the return keeps this path from also sending below, so only one request
            // goes out.
            if (mask.isEmpty()) {
                getMotionDetectionMask(data, listener);
                return;
            } else {
                if (deviceModel == CameraVendor.ALPHA) {
                    data.put(MOTION_BLOCK_SET_KEY, mask);
                } else {
                    data.put(MASK_PARAM, mask);
                }
            }
        } else {
            // Disabling sends only the enable flag, with no sensitivity or mask entry.
            if (deviceModel == CameraVendor.ALPHA) {
                data.put(MOTION_ENABLE_KEY, ZERO_VALUE);
            } else {
                data.put(ENABLE_PARAM, NO_VALUE);
            }
        }

        setMotionDetectionCallback(data, listener);
    }

    /**
     * Callers see only the enable state parsed from the reply; requestOk is not passed on.
     */
    private void setMotionDetectionCallback(Map<String, Object> data,
            final MotionIndexListener listener) {
        setMotionDetectionResult(data, new MotionDetectionListener() {
            @Override
            public void onDetection(boolean requestOk, Map<String, String> map) {
                if (listener != null) {
                    int index = parseSensitivity(map);
                    listener.onIndex(index);
                }
            }
        });
    }

    public void getMotionDetection(final MotionMapListener listener) {
        new Thread() {
            List<String> fileLines = null;
            Map<String, String> map = null;
            @Override
            public void run() {
                try {
                    String path = getMotionPath();
                    // The whole reply is parsed and delivered even when empty; only an exception
                    // yields null.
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
                    logError("getMotionDetection", e);
                }
            }
        }.start();
    }

    // 返回 index
    public void getMotionIndex(final MotionIndexListener listener) {
        // Read-only counterpart to the set path, using the same 1/0/-1 mapping from
        // parseSensitivity.
        getMotionDetection(new MotionMapListener() {
            @Override
            public void onMap(Map<String, String> map) {
                if (listener != null) {
                    int index = parseSensitivity(map);
                    listener.onIndex(index);
                }
            }
        });
    }

    // 返回 index: 1 enabled, 0 disabled, -1 unknown
    private int parseSensitivity(final Map<String, String> map) {
        // -1 remains when map is null, the key is missing, or the value is anything but 1, yes, 0
        // or no; e.g. "Yes" gives -1 because matching is case-sensitive.
        int index = -1;
        if (map != null) {
            if (deviceModel == CameraVendor.ALPHA) {
                if (ONE_VALUE.equals(map.get(MOTION_ENABLE_KEY)) || YES_VALUE.equals(map.get(MOTION_ENABLE_KEY))) {
                    index = 1;
                } else if (ZERO_VALUE.equals(map.get(MOTION_ENABLE_KEY)) || NO_VALUE.equals(map.get(MOTION_ENABLE_KEY))) {
                    index = 0;
                }
            } else {
                if (ONE_VALUE.equals(map.get(ENABLE_PARAM)) || YES_VALUE.equals(map.get(ENABLE_PARAM))) {
                    index = 1;
                } else if (ZERO_VALUE.equals(map.get(ENABLE_PARAM)) || NO_VALUE.equals(map.get(ENABLE_PARAM))) {
                    index = 0;
                }
            }
        }

        return index;
    }

    // Returns the mask length when every block is '0', otherwise 0.
    private int countLeadingZeros(String mask) {
        // null and "" both give 0; e.g. "0000" gives 4 and "0010" gives 0.
        int result = 0;
        if (mask != null) {
            for (int i = 0; i < mask.length(); i++) {
                if (mask.charAt(i) != '0') {
                    return result;
                }
            }
            result = mask.length();
        }

        return result;
    }

    /**
     * Send motion detection settings to the camera.
     */
    public void setMotionDetectionResult(final Map<String, Object> data,
            final MotionDetectionListener listener) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String path = "/motion.cgi";
                    if (deviceModel != CameraVendor.ALPHA) {
                        path = "/config/motion.cgi";
                    }
                    // The reboot parameter follows the encoded params, and the full URL is what
                    // containsParams later compares with the reply.
                    String url = appendParams(path, data)
                            + buildConfigRebootParam(data);
                    List<String> result = fetchLines(url);
                    Map<String, String> map = parseKeyValues(result);
                    boolean requestOk = containsParams(url, result);
                    if (listener != null) {
                        listener.onDetection(requestOk, map);
                    }
                } catch (Exception e) {
                    // Errors here are logged but not printed, and report false with a null map.
                    if (listener != null) {
                        listener.onDetection(false, null);
                    }
                    logError("setMotionDetection", e);
                }
            }
        }.start();
    }

    /**
     * Same vendor split as the path chosen in setMotionDetectionResult.
     */
    private String getMotionPath() {
        String motionPath = "/motion.cgi";
        if (deviceModel != CameraVendor.ALPHA) {
            motionPath = "/config/motion.cgi";
        }

        return motionPath;
    }

    /**
     * params already holds the enable and sensitivity entries from setMotionDetection; this only
     * adds a mask when the camera's current one is all zeros.
     */
    private void getMotionDetectionMask(final Map<String, Object> params, final MotionIndexListener listener) {
        MotionMapListener mapListener = new MotionMapListener() {
            @Override
            public void onMap(Map<String, String> map) {
                try {
                    // A null map never leads to a send; with a listener it reports -1.
                    if (map == null) {
                        if (listener != null) {
                            listener.onIndex(-1);
                            return;
                        }
                    }
                    // The current mask is read from the block-set key on ALPHA and from the "mbmask"
                    // key elsewhere. The count is non-zero only when that mask is entirely '0'.
                    int leadingZeros = countLeadingZeros(map.get(deviceModel == CameraVendor.ALPHA
                            ? MOTION_BLOCK_SET_KEY : MASK_PARAM));
                    if (leadingZeros > 0) {
                        StringBuilder sb = new StringBuilder();
                        // Each zero block becomes an enabled block with the same length: '1' on
                        // ALPHA and 'F' elsewhere; e.g. non-ALPHA "0000" becomes "FFFF" and ALPHA
                        // "000" becomes "111".
                        while (leadingZeros != 0) {
                            if (deviceModel == CameraVendor.ALPHA) {
                                sb.append("1");
                            } else {
                                sb.append("F");
                            }
                            leadingZeros--;
                        }

                        String maskString = sb.toString();
                        if (deviceModel == CameraVendor.ALPHA) {
                            params.put(MOTION_BLOCK_SET_KEY, maskString);
                        } else {
                            params.put(MASK_PARAM, maskString);
                        }

                        setMotionDetectionCallback(params, listener);
                    } else if (leadingZeros == 0) {
                        // A mask with any non-zero block, or a missing or empty one, gives 0 and
                        // is sent with no mask entry at all.
                        setMotionDetectionCallback(params, listener);
                    } else if (leadingZeros < 0){
                        if (listener != null) {
                            listener.onIndex(-1);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onIndex(-1);
                    }
                    logError("getMotionDetectionMask", e);
                }
            }
        };

        getMotionDetection(mapListener);
    }
}
