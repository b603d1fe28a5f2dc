package com.jalsalor.utils;

/**
 * Sample and pixel conversions for the recorder: 16-bit PCM bytes to samples, ARGB pixels to
 * YUV420 semi-planar (NV21) frames.
 */
public class Convertor {

	/**
	 * Reads size bytes of little-endian 16-bit PCM as size / 2 samples.
	 */
	public static short[] byteToShort(byte[] data, int size) {
		short[] samples = new short[size / 2];
		for (int i = 0; i < samples.length; i++) {
			samples[i] = (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
		}
		return samples;
	}

	/**
	 * Fills yuv (width * height * 3 / 2 bytes) with the NV21 frame of the width x height ARGB
	 * pixels: the Y plane, then V and U interleaved for each 2x2 block.
	 */
	public static void encodeYUV420SP(byte[] yuv, int[] argb, int width, int height) {
		final int frameSize = width * height;
		int yIndex = 0;
		int uvIndex = frameSize;
		int index = 0;
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				int R = (argb[index] & 0xff0000) >> 16;
				int G = (argb[index] & 0xff00) >> 8;
				int B = (argb[index] & 0xff);
				index++;

				int Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
				int U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
				int V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

				yuv[yIndex++] = (byte) clamp(Y);
				if (j % 2 == 0 && i % 2 == 0 && uvIndex + 1 < yuv.length) {
					yuv[uvIndex++] = (byte) clamp(V);
					yuv[uvIndex++] = (byte) clamp(U);
				}
			}
		}
	}

	private static int clamp(int value) {
		return value < 0 ? 0 : (value > 255 ? 255 : value);
	}
}
