package com.drarano.mydlinkbaby.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.jcodec.common.model.AudioBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Binds AACDecoder's native methods to jcodec's Java AAC decoder (org.jcodec.codecs.aac.AACDecoder,
 * from the served org.jcodec:jcodec), the replacement for the native library AACDecoder loads, and
 * skips that library load. Its methods are static, so it keeps one decoder: init drops it, decode sets
 * it up from the header of the first ADTS frame it gets. Registered for every Robolectric run,
 * the start included, in src/test/resources/robolectric.properties.
 */
@Implements(value = AACDecoder.class, isInAndroidSdk = false)
public class ShadowAACDecoder {
	private static org.jcodec.codecs.aac.AACDecoder decoder;
	private static int decodedSize;

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static synchronized void init() {
		decoder = null;
		decodedSize = 0;
	}

	/** Decodes one ADTS frame into out as 16-bit PCM; 0 when done (getDecodedSize: samples), -1 if not. */
	@Implementation
	protected static synchronized int decode(byte[] in, int inLen, short[] out) {
		try {
			if (decoder == null)
				decoder = new org.jcodec.codecs.aac.AACDecoder(ByteBuffer.wrap(in, 0, inLen));
			AudioBuffer pcm = decoder.decodeFrame(ByteBuffer.wrap(in, 0, inLen), null);
			ByteBuffer data = pcm.getData().order(pcm.getFormat().isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
			decodedSize = Math.min(out.length, data.remaining() / 2);
			data.asShortBuffer().get(out, 0, decodedSize);
			return 0;
		} catch (Exception e) {
			decodedSize = 0;
			return -1;
		}
	}

	@Implementation
	protected static synchronized int getDecodedSize() {
		return decodedSize;
	}
}
