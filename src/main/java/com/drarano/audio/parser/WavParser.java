/*
 * Reads channels, sample rate and bits per sample from a 44-byte little-endian header found by
 * pattern search, and sets the content offset just past it. When there is no match the result is
 * left unchanged; when fewer than 44 bytes follow it, only contentOffset is set, to -1.
 */
package com.drarano.audio.parser;

import com.drarano.audio.stream.ParseResult;
import com.drarano.mydlink.net.ByteSearch;

public class WavParser extends StreamParser 
{
    private static final byte[] EMPTY_PATTERN = {};

	@Override
	public void parseHeader(ParseResult stream, byte[] data)
	{
        int contentOffset = -1;
        int headerIndex= ByteSearch.indexOf(data, EMPTY_PATTERN, 0);
        if (headerIndex == -1)
        {
            return;
        }
        int byteLeft = data.length - headerIndex;
        if(byteLeft >= 44) {
        	contentOffset = headerIndex + 44;
        	// The content length is fixed at 1024 bytes and is not read from the header.
        	stream.contentLength = 1024;
			// Parse wave header information
			int value= 0;
            value= readShort(data[headerIndex+22], data[headerIndex+23]);
            stream.channels = (short)(value);
            // Read little-endian: bytes 0x44, 0xAC, 0x00, 0x00 give 0xAC44, which is 44100.
            value = readInt(data[headerIndex+24], data[headerIndex+25], data[headerIndex+26], data[headerIndex+27]);
            stream.sampleRate = (value);
            value = readWord(data[headerIndex+34], data[headerIndex+35]);
            stream.bitsPerSample = (short)(value);
        }
        stream.contentOffset = contentOffset;
	}
	
	private int readShort(byte a, byte b)
	{
		return (unsignedByte(b) << 8) + unsignedByte(a);
	}
	
	/**
	 * Merge the four bytes count value
	 */
    private int readInt(byte a, byte b, byte c, byte d)
    {
    	return (unsignedByte(d) << 24) + (unsignedByte(c) << 16) + (unsignedByte(b) << 8) + unsignedByte(a);
    }
    
    /**
	 * Merge the 2 bytes count value
	 */
	private int readWord(byte a, byte b)
	{
		return (unsignedByte(b) << 8) + unsignedByte(a);
	}
	
	/**
	 * An unsigned byte is cast to an integer
	 */
	private int unsignedByte(byte b)
	{
		// Yields b & 0xFF as a value from 0 to 255.
		String str = Integer.toBinaryString(b & 0xFF);
		return Integer.parseInt(str, 2);
	}
}
