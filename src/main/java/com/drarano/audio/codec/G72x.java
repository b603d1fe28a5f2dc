/*
 * Wraps a native decoder behind an int handle: the constructor stores a mode, init creates the
 * native decoder and keeps the handle it returns, decode passes that handle to native code, and
 * release frees it and sets the handle back to zero. isReady treats a zero handle as not
 * initialized, so init must run before decode.
 */
package com.drarano.audio.codec;

public class G72x {

	static {
		// The library name .so file
		System.loadLibrary("");
	}
	
	private int handle= 0;
	private int mode= -1;

	public G72x(int mode) {
		handle= 0;
		this.mode = mode;
	}

	public int init(int channels, int rate, int bitPerSample)
			throws IllegalArgumentException {
		handle = g72xDecoderInit(mode, channels, rate, bitPerSample);
		return handle;
	}

	public int decode(short[] m, byte[] inBuf, int inSize) {
		return g72xDecoderDecode(handle, m, inBuf, inSize);
	}

	public void release() {
		g72xDecoderRelease(handle);
		handle= 0;
	}

	public boolean isReady() {
		return handle != 0;
	}

	protected native int g72xDecoderInit(int mode, int channels,
			int rate, int bitsPerSample);

	protected native int g72xDecoderDecode(int handle, short[] out,
			byte[] in, int size);

	protected native void g72xDecoderRelease(int handle);


}
