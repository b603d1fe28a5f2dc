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
			int rate, int bits_per_sample);

	protected native int g72xDecoderDecode(int handle, short[] their,
			byte[] mine, int size);

	protected native void g72xDecoderRelease(int handle);


}
