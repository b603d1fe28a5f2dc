package com.drarano.audio.stream;

/**
 * What a StreamParser found in one packet header: where the payload starts and how long it is, the
 * packet's timestamp, and the audio format. reset() clears it before each header is parsed.
 */
public class ParseResult
{
	// payload length in bytes, -1 when unknown
	public int contentLength = -1;

	// payload start inside the read buffer, -1 when no header was found
	public int contentOffset = -1;

	// packet timestamp: seconds and microseconds
	public int timeSeconds = -1;
	public int timeMicros = -1;

	// audio format
	public short channels = 1;
	public int sampleRate = 8000;
	public int bitsPerSample = 16;

	public void reset()
	{
		contentLength = -1;
		contentOffset = -1;
		timeSeconds = -1;
		timeMicros = -1;
	}
}
