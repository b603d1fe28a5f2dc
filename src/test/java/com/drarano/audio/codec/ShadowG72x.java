package com.drarano.audio.codec;

import java.util.HashMap;
import java.util.Map;

import libg72x.G726Decoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Binds G72x's native methods to the Java G.726 decoder in stubs/ (libg72x.G726Decoder), the
 * replacement for the native library G72x loads, and skips that library load. Registered for
 * every Robolectric run, the start included, in src/test/resources/robolectric.properties.
 */
@Implements(value = G72x.class, isInAndroidSdk = false)
public class ShadowG72x {
	private static final Map<Integer, G726Decoder> decoders = new HashMap<Integer, G726Decoder>();
	private static int nextHandle = 1;

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected int g72xDecoderInit(int mode, int channels, int rate, int bitsPerSample) {
		synchronized (decoders) {
			int handle = nextHandle++;
			decoders.put(handle, new G726Decoder(mode));
			return handle;
		}
	}

	@Implementation
	protected int g72xDecoderDecode(int handle, short[] out, byte[] in, int size) {
		G726Decoder decoder;
		synchronized (decoders) {
			decoder = decoders.get(handle);
		}
		return decoder == null ? -1 : decoder.decode(out, in, size);
	}

	@Implementation
	protected void g72xDecoderRelease(int handle) {
		synchronized (decoders) {
			decoders.remove(handle);
		}
	}
}
