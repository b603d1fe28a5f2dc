/*
 * Declares the hook that maps one 16-bit sample to an output code.
 */
package com.drarano.audio.codec;

abstract class SampleEncoder
{
	protected abstract int encodeSample(short sample);
}
