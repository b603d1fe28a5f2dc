package com.drarano.mydlink.cameranvr.base;


import com.drarano.mydlinkbaby.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.drarano.framework.http.ImageGetter;
import java.util.Calendar;

public class CnvrUtils {
    static String logTag = "CNVRFunc";

    /**
     * Lookup order: icon keyed by MAC, then by model name, then the bundled placeholder. For
     * example, "AB:CD" becomes "abcd" and "XY-12" becomes "xy_12". A null macAddress throws.
     */
    public static Bitmap getCameraIcon(Context context, String modelName, String macAddress) {
        Bitmap bitmap = ImageGetter.getInstance(context).getBitmap(macAddress.replace(":", "").toLowerCase());
        if (bitmap == null) {
            bitmap = ImageGetter.getInstance(context).getBitmap(modelName.replace("-", "_").toLowerCase());
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.a_d_no_icon);
            }
        }
        return bitmap;
    }

    /**
     * Get day start miliseconds. Days are started at 0:00 am.
     * @param dayMili Any time in that day. If zero or negative, use today.

     * @return Start miliseconds of that day.
     */
    public static long getDayStartMillis(long dayMili) {
        Calendar cal = Calendar.getInstance();
        if(dayMili > 0) cal.setTimeInMillis(dayMili);
        Calendar startCal = Calendar.getInstance();
        // set(y, m, d, h, m, s) leaves milliseconds alone, so they are cleared first. In the
        // default time zone, 14:30:15.250 maps to 00:00:00.000 of that date.
        startCal.set(Calendar.MILLISECOND, 0);
        startCal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 0, 0, 0);
        return startCal.getTimeInMillis();
    }
}
