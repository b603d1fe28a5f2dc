/*
 * Encodes raw little-endian 16-bit audio into one byte per sample, using one of two shared static
 * encoders chosen by the type given at construction.
 */
package com.drarano.audio.codec;

public class Transcoder
{
	private static SampleEncoder primaryCodec = new PrimarySampleEncoder();
	private static SampleEncoder secondaryCodec = new SecondarySampleEncoder();
	private SampleEncoder codec = null;

	public Transcoder(int type)
	{
		this.codec = (type == CodecConstants.PRIMARY ? primaryCodec : secondaryCodec);
	}

	public int transcode(byte[] rawFrame, int size, byte[] speexFrame)
	{
		int frameIndex = 0;
		int numSamplesEncoded = 0;
		if (size <= 0)
			return -1;
		// Each little-endian 16-bit sample is encoded into one output byte.
		for (int s = 0; s < size; frameIndex++)
		{
			int i = rawFrame[(s++)] & 0xFF;
			// The shift sign-extends the high byte, but the short cast keeps only 16 bits: bytes
			// 0x34, 0x12 give 0x1234.
			i |= rawFrame[(s++)] << 8;
			speexFrame[frameIndex] = (byte)this.codec.encodeSample((short)i);
			numSamplesEncoded++;
		}
		return numSamplesEncoded;
	}
}
