/*
 * Chooses a video decoder for a codec type and defines the abstract contract every decoder
 * implements, plus a shared snapshot helper. MJPEG gets MjpegDecoder. Any other type gets
 * MediaCodecDecoder on API 16 (JELLY_BEAN) or later, and NtDecoder below that. DecoderBase is a
 * non-static inner class, so each subclass must build it through an enclosing DecoderFactory
 * instance.
 */
package com.drarano.Decoder.Video;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.view.TextureView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class DecoderFactory {
	public enum CodecType {
		MJPEG,
		H264
	}

	/**
	 * H264, and any type other than MJPEG, takes the else branch.
	 */
	static public DecoderBase createDecoder(CodecType codecType) {
		DecoderBase decoder = null;
		
		if (codecType == CodecType.MJPEG) {
			decoder = new MjpegDecoder();
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				decoder = new MediaCodecDecoder();
			} else {
				decoder = new NtDecoder();
			}
		}
		
		return decoder;
	}
	
	/**
	 * interface for video decoder
	 */
	public abstract class DecoderBase {
		public abstract int init(TextureView textureView, int width, int height);
		
		public abstract void close();
		
		public abstract int setData(byte[] data, int pos, int len);
		
		public abstract int setData(byte[] data, int len);
		
		public abstract  void pause();
		
		public abstract void resume();

		public abstract String getDecoderName();
		
		/**
		 * Returns null when either argument is null. A failed write is only logged, and the
		 * captured bitmap is still returned. PNG is lossless, so the quality value 100 does not
		 * change the output.
		 */
		public Bitmap getSnapshot(TextureView textureView, String fileName) {
			Bitmap bitmap = null;
			
			if (textureView != null && fileName != null) {
				bitmap = textureView.getBitmap();
	
				if (fileName != null) {
					File file = new File(fileName);
					OutputStream fOut = null;
			
					try {
					    fOut = new FileOutputStream(file);
					    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
					    fOut.flush();
					    fOut.close();
					} catch (Exception e) {
						Log.e(this.getClass().getSimpleName(), "Error writing bitmap", e);
					} finally {
						if (fOut != null) {
							try {
								fOut.close();
							} catch (Exception e) {
								Log.e(this.getClass().getSimpleName(), "Error closing bitmap file", e);
							}
						}
					}
				}
			}
			
			return bitmap;
		}
	}
}
