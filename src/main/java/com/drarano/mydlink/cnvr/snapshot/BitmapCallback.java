/*
 * Receives a decoded snapshot bitmap; deliver does nothing unless overridden.
 */
package com.drarano.mydlink.cnvr.snapshot;

import android.graphics.Bitmap;

public class BitmapCallback {

	public void deliver(Bitmap bmp) {
	}
}
