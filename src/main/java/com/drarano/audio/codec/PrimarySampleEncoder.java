/*
 * Encodes one signed 16-bit sample as a G.711 µ-law byte: sign, 3-bit exponent and 4-bit mantissa
 * of the clipped, biased magnitude, with all bits inverted.
 */
package com.drarano.audio.codec;

/**
 * G.711 µ-law: one 16-bit linear sample to one byte.
 */
class PrimarySampleEncoder extends SampleEncoder
{
	private static final int BIAS = 0x84;
	private static final int CLIP = 32635;

	@Override
	protected int encodeSample(short sample)
	{
		int pcm = sample;
		int sign = (pcm >> 8) & 0x80;
		if (sign != 0)
			pcm = -pcm;
		if (pcm > CLIP)
			pcm = CLIP;
		pcm += BIAS;
		int exponent = 7;
		for (int mask = 0x4000; (pcm & mask) == 0 && exponent > 0; mask >>= 1)
			exponent--;
		// Example: sample 0 biases to 132, giving exponent 0, mantissa 0 and byte 0xFF.
		int mantissa = (pcm >> (exponent + 3)) & 0x0F;
		return ~(sign | (exponent << 4) | mantissa) & 0xFF;
	}
}
