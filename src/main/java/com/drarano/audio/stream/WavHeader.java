/*
 * Builds the 40-byte little-endian header sent before each uploaded audio chunk, with every field
 * at a fixed offset written by absolute put calls. Absolute puts never move the buffer's position,
 * so getBuffer stays ready to send all 40 bytes until a channel write consumes it.
 */
package com.drarano.audio.stream;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class WavHeader
{
	private ByteBuffer buffer;
	
	public WavHeader()
	{
		/* 40-byte little-endian audio header */
		buffer = ByteBuffer.wrap(new byte[40]);
		Arrays.fill(buffer.array(), (byte)0);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		((Buffer) buffer).limit(40);
		
		// A new header declares a total size of 40 and format tag 16 until the caller overrides
		// them.
		setFileSize(40);
		
		setFormatTag((short)16);
	}
	
	public void setTag(int tag)
	{
		buffer.putInt(0, tag);
	}
	
	public void setFileSize(int size)
	{
		buffer.putInt(4, size);
	}
	
	public void setPayloadLength(int length)
	{
		buffer.putInt(8, length);
	}
	
	public int getPayloadLength()
	{
		return buffer.getInt(8);
	}
	
	public void setSequence(int seq)
	{
		buffer.putInt(12, seq);
	}
	
	public int getSequence()
	{
		return buffer.getInt(12);
	}
	
	public int getByteRate()
	{
		return buffer.getInt(16);
	}
	
	public int getBlockAlign()
	{
		return buffer.getInt(20);
	}
	
	public void setFormatTag(short tag)
	{
		buffer.putShort(28, tag);
	}
	
	public short getFormatTag()
	{
		return buffer.getShort(28);
	}
	
	public void setChannels(short channels)
	{
		buffer.putShort(30, channels);
	}
	
	public short getChannels()
	{
		return buffer.getShort(30);
	}
	
	public void setSampleRate(int sampleRate)
	{
		// Stored as 16 bits: rates up to 32767 survive, while 44100 would read back as -21436.
		buffer.putShort(32, (short)sampleRate);
	}
	
	public short getSampleRate()
	{
		return buffer.getShort(32);
	}
	
	public void setBitsPerSample(short bitsPerSample)
	{
		buffer.putShort(34, bitsPerSample);
	}
	
	public short getBitsPerSample()
	{
		return buffer.getShort(34);
	}
	
	public ByteBuffer getBuffer()
	{
		return buffer;
	}
}
