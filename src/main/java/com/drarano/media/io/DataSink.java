package com.drarano.media.io;

/**
 * Receives the bytes a StreamReader passes on.
 */
public interface DataSink
{
	void write(byte[] data, int offset, int count);
}
