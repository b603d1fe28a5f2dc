package com.drarano.mydlinkbaby.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Turns one received video frame into a Bitmap: MJPEG frames through BitmapFactory, H.264 access
 * units through the platform's "video/avc" MediaCodec decoder, whose YUV420 output is converted
 * to ARGB.
 */
public class VideoDecoder {
	public enum VideoType {
		VideoTypeMJPEG,
		VideoTypeH264
	}

	private static final long TIMEOUT_US = 10000;
	private MediaCodec _codec = null;
	private int _width = 640;
	private int _height = 352;
	private long _presentationUs = 0;

	public VideoDecoder() throws IOException {
		_codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
		MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, _width, _height);
		_codec.configure(format, null, null, 0);
		_codec.start();
	}

	/**
	 * Frees the codec at the end of a viewing session.
	 */
	public synchronized void release() {
		if (_codec != null) {
			_codec.release();
			_codec = null;
		}
	}

	/**
	 * Returns the decoded picture, or null while the decoder has no picture ready for this frame
	 * or has been released.
	 */
	public Bitmap decodeVideo(byte[] data, VideoType type) {
		if (type == VideoType.VideoTypeMJPEG) {
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		}

		synchronized (this) {
			if (_codec == null) {
				return null;
			}
			int inIndex = _codec.dequeueInputBuffer(TIMEOUT_US);
			if (inIndex >= 0) {
				ByteBuffer input = _codec.getInputBuffer(inIndex);
				input.clear();
				input.put(data);
				_codec.queueInputBuffer(inIndex, 0, data.length, _presentationUs, 0);
				_presentationUs += 33333;
			}

			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			int outIndex = _codec.dequeueOutputBuffer(info, TIMEOUT_US);
			if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				MediaFormat format = _codec.getOutputFormat();
				_width = format.getInteger(MediaFormat.KEY_WIDTH);
				_height = format.getInteger(MediaFormat.KEY_HEIGHT);
				outIndex = _codec.dequeueOutputBuffer(info, TIMEOUT_US);
			}
			if (outIndex < 0) {
				return null;
			}

			ByteBuffer output = _codec.getOutputBuffer(outIndex);
			Bitmap bitmap = null;
			if (output != null && info.size >= _width * _height * 3 / 2) {
				byte[] yuv = new byte[info.size];
				output.position(info.offset);
				output.get(yuv, 0, info.size);
				bitmap = yuv420ToBitmap(yuv, _width, _height);
			}
			_codec.releaseOutputBuffer(outIndex, false);
			return bitmap;
		}
	}

	/**
	 * Planar YUV420 (Y, then U, then V, each chroma plane a quarter of Y) to an ARGB bitmap.
	 */
	private static Bitmap yuv420ToBitmap(byte[] yuv, int width, int height) {
		int frameSize = width * height;
		int[] argb = new int[frameSize];
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				int y = (yuv[j * width + i] & 0xff) - 16;
				int chroma = (j / 2) * (width / 2) + (i / 2);
				int u = (yuv[frameSize + chroma] & 0xff) - 128;
				int v = (yuv[frameSize + frameSize / 4 + chroma] & 0xff) - 128;
				int y1192 = 1192 * (y < 0 ? 0 : y);
				int r = clamp((y1192 + 1634 * v) >> 10);
				int g = clamp((y1192 - 833 * v - 400 * u) >> 10);
				int b = clamp((y1192 + 2066 * u) >> 10);
				argb[j * width + i] = 0xff000000 | (r << 16) | (g << 8) | b;
			}
		}
		return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
	}

	private static int clamp(int value) {
		return value < 0 ? 0 : (value > 255 ? 255 : value);
	}
}
