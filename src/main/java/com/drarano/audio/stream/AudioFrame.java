/*
 * Holds one audio frame's bytes in a ByteBuffer whose position counts the valid bytes, plus a
 * seconds/micros timestamp. appendData grows the buffer when a write would not fit, and
 * clearBuffer or replaceData start it again from zero.
 */
package com.drarano.audio.stream;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AudioFrame
{
	// audio payload
	private ByteBuffer buffer;
	
	// seconds field of timestamp
	private int timeSeconds;
	
	// micros field of timestamp
	private int timeMicros;
	
	public AudioFrame(ByteBuffer buffer)
	{
		this.buffer = buffer;
	}
	
	public void appendData(byte[] array, int offset, int size)
	{
		if (offset == -1 || size == -1)
			return;
		
		// Growth happens when the end reaches or passes capacity: position 90, size 20, capacity
		// 100 gives a new 110-byte buffer filled to its end, so the next append reallocates again.
		if (buffer.position() + size < buffer.capacity())
			buffer.put(array, offset, size);
		else if (buffer.position() + size >= buffer.capacity())
		{
			ByteBuffer newbuffer = ByteBuffer.allocate(buffer.position() + size);
			newbuffer.put(buffer.array(), 0, buffer.position());
			newbuffer.put(array, offset, size);
            clearBuffer();
			buffer = newbuffer;
		}
	}
	
	public void clearBuffer()
	{
		((Buffer) buffer).clear();
	}
	
	public ByteBuffer getBuffer()
	{
		return buffer;
	}
	
	public byte[] getArray()
	{
		return buffer.array();
	}
	
	public int getLength()
	{
		return buffer.position();
	}
	
	public int getTimeMicros()
	{
		return timeMicros;
	}
	
	public int getTimeSeconds()
	{
		return timeSeconds;
	}
	
	public void setTimeMicros(int micros)
	{
		timeMicros = micros;
	}
	
	public void setTimeSeconds(int seconds)
	{
		timeSeconds = seconds;
	}
	
	public void replaceData(byte[] array)
	{
		((Buffer) buffer).clear();
		if (array.length > buffer.capacity())
			buffer = ByteBuffer.allocate(array.length);
		buffer.put(array);
	}
}
