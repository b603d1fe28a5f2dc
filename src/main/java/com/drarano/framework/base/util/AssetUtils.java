package com.drarano.framework.base.util;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads a file bundled in the app's assets as UTF-8 text.
 */
public class AssetUtils {

	private static final String TAG = "AssetUtils";

	/**
	 * Returns the file's text, or null when the asset is missing or unreadable.
	 */
	public static String readAssetFile(String fileName, Context context) {
		InputStream in = null;
		try {
			in = context.getAssets().open(fileName);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} catch (Exception e) {
			Log.w(TAG, "readAssetFile " + fileName + ": " + e.getMessage());
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ignored) {
				}
			}
		}
	}
}
