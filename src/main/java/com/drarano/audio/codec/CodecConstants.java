package com.drarano.audio.codec;

/**
 * G.711 codec choice for the Transcoder, and the µ-law to PCM16 expansion the stream parsers use
 * (one byte in, one little-endian 16-bit sample out).
 */
public class CodecConstants
{
	// µ-law (PrimarySampleEncoder)
	public static final int PRIMARY = 0;
	// A-law (SecondarySampleEncoder)
	public static final int SECONDARY = 1;
	// the talk upload sends µ-law, the format the parsers expand
	public static final int DEFAULT = PRIMARY;

	/**
	 * Expands len µ-law bytes of in, from off, into 2 * len bytes of little-endian PCM16 in out.
	 */
	public static void convert(byte[] in, int off, int len, byte[] out)
	{
		for (int i = 0; i < len; i++)
		{
			short sample = ulawToLinear(in[off + i]);
			out[i * 2] = (byte) (sample & 0xFF);
			out[i * 2 + 1] = (byte) ((sample >> 8) & 0xFF);
		}
	}

	static short ulawToLinear(byte ulaw)
	{
		int u = ~ulaw & 0xFF;
		int t = ((u & 0x0F) << 3) + 0x84;
		t <<= (u & 0x70) >> 4;
		return (short) ((u & 0x80) != 0 ? (0x84 - t) : (t - 0x84));
	}
}
