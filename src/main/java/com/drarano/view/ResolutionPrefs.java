/*
 * Saves and restores a per-camera resolution choice in the CAMDATA preferences, kept separately
 * for local and remote connections, and converts between the Resolution enum and its line count. A
 * device counts as local when isLocal() is true or its connection type is local.
 */
package com.drarano.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.drarano.framework.nusp.model.CameraModels.Resolution;
import com.drarano.mydlink.TunnelWorker.ConnectionType;
import com.drarano.mydlink.model.ViewState;

import java.util.ArrayList;

public class ResolutionPrefs {

    public static int getResolution(Context context, ViewState device) {
        SharedPreferences camData = context.getSharedPreferences("CAMDATA", Context.MODE_PRIVATE);
        // Example: "00:11:22:AA:BB:CC" becomes "001122aabbcc", read from
        // "resolutionlocal001122aabbcc" for a local device; a value never saved reads as 0.
        String key = device.getMacAddress().replace(":", "").toLowerCase();
        return (device.isLocal() || device.getConnectionType() == ConnectionType.TUNNEL_CONN_TYPE_LOCAL) ?
                camData.getInt("resolutionlocal" + key, 0) :
                camData.getInt("resolutionremote" + key, 0);
    }

    public static void saveResolution(Context context, ViewState device) {
        SharedPreferences camData = context.getSharedPreferences("CAMDATA", context.MODE_PRIVATE);
        String key = device.getMacAddress().replace(":", "").toLowerCase();
        int r = toResolutionValue(device.getResolution());
        if (device.isLocal() || device.getConnectionType() == ConnectionType.TUNNEL_CONN_TYPE_LOCAL) {
            camData.edit().putInt("resolutionlocal" + key, r).commit();
        } else {
            camData.edit().putInt("resolutionremote" + key, r).commit();
        }
    }

    /**
     * Matches by numeric value, so r = 720 is found when l holds P720; a null list gives false.
     */
    public static boolean containsResolution(int r, ArrayList<Resolution> l) {
        if (TextUtils.isEmpty(r + "")) {
            return false;
        }
        if (l != null) {
            for (Resolution res : l) {
                if (r == toResolutionValue(res)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Any value other than 240, 480, 720 or 1080, including the 0 that getResolution returns when
     * nothing was saved, maps to P240.
     */
    public static Resolution toResolutionEnum(int r) {
        Resolution res = Resolution.P240;
        if (r == 240) {
            res = Resolution.P240;
        } else if (r == 480) {
            res = Resolution.P480;
        } else if (r == 720) {
            res = Resolution.P720;
        } else if (r == 1080) {
            res = Resolution.P1080;
        }
        return res;
    }

    /**
     * Null or any enum value other than the four listed gives 0.
     */
    public static int toResolutionValue(Resolution r) {
        int re = 0;
        if (r == Resolution.P240) {
            re = 240;
        } else if (r == Resolution.P480) {
            re = 480;
        } else if (r == Resolution.P720) {
            re = 720;
        } else if (r == Resolution.P1080) {
            re = 1080;
        }
        return re;
    }

}
