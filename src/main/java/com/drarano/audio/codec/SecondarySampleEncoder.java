/*
 * Encodes one signed 16-bit sample as a G.711 A-law byte; a negative sample becomes magnitude -pcm
 * - 1 with sign bit 0.
 */
package com.drarano.audio.codec;

/**
 * G.711 A-law: one 16-bit linear sample to one byte.
 */
class SecondarySampleEncoder extends SampleEncoder
{
	@Override
	protected int encodeSample(short sample)
	{
		int pcm = sample;
		int sign = 0x80;
		if (pcm < 0)
		{
			pcm = -pcm - 1;
			sign = 0;
		}
		if (pcm > 32767)
			pcm = 32767;
		int encoded;
		if (pcm < 256)
		{
			encoded = pcm >> 4;
		}
		else
		{
			int exponent = 1;
			for (int v = pcm >> 8; v > 1; v >>= 1)
				exponent++;
			encoded = (exponent << 4) | ((pcm >> (exponent + 3)) & 0x0F);
		}
		// Example: sample 0 gives encoded 0, then 0x80 ^ 0x55 = 0xD5.
		return ((encoded | sign) ^ 0x55) & 0xFF;
	}
}
