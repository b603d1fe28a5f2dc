/*
 * Fetches a JPEG snapshot from the camera and turns it into a Bitmap, either directly or on a
 * background thread that reports to a listener. getThumbnail tries /image/jpeg.cgi first and falls
 * back to /image2/jpeg.cgi when the first reply yields no bitmap. Any exception results in null.
 */
package com.drarano.framework.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapController extends HttpCommandClient {
    private static BitmapController instance = null;

    public interface BitmapListener {
        void onError();

        void onBitmap(Bitmap bitmap);
    }

    public static BitmapController getInstance() {
        if (null == instance)
            instance = new BitmapController();

        return instance;
    }

    private BitmapController() {
        LOG_TAG = "BitmapController";
    }

    public void getThumbnailAsync(final BitmapListener listener) {
        new Thread() {
            @Override
            public void run() {
                Bitmap bitmap = getThumbnail();
                if (null != bitmap) {
                    // The listener is called on the worker thread, not the caller's thread.
                    listener.onBitmap(bitmap);
                } else {
                    listener.onError();
                }
                super.run();
            }
        }.start();
    }

    public Bitmap getThumbnail() {
        Bitmap bitmap = null;
        try {
            Object image = fetchData("/image/jpeg.cgi", null, null,GET_METHOD);
            bitmap = toBitmap(image);
            if(bitmap == null){
                image = fetchData("/image2/jpeg.cgi", null, null, GET_METHOD);
                bitmap = toBitmap(image);
            }
        } catch (Exception e) {
            logError("getThumbnail", e);
        }
        return bitmap;
    }

    /**
     * Accepts an already decoded Bitmap or non-empty encoded image bytes; any other input, and any
     * bytes the platform decoder can't read, give null.
     */
    private Bitmap toBitmap(Object data) {
        try {
            if (null != data && Bitmap.class.isInstance(data)) {
                return (Bitmap) data;
            } else if (null != data && byte[].class.isInstance(data)) {
                byte[] bytes = (byte[]) data;
                if (bytes.length > 0) {
                    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }
}
