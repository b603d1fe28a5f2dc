/*
 * Base class for format parsers: subclasses override parseHeader, probe, decode and release, whose
 * defaults do nothing or return false. readChunk reads and discards the rest of a payload, and
 * streamChunk copies a payload into an AudioFrame, first taking bytes already held in the
 * container between offset and bytesRead, then reading the remainder from the stream. Both throw
 * EOFException if the stream ends before the payload does. toBytes packs shorts little-endian.
 */
package com.drarano.audio.parser;

import com.drarano.audio.info.MediaInfo;
import com.drarano.audio.stream.AudioFrame;
import com.drarano.audio.stream.ParseResult;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public abstract class StreamParser {
    public int readChunk(byte[] buffer, int bytesRead, int offset,
                         int contentLength, InputStream inputStream) throws IOException {
        // Find the position of the length of the surplus buffer and drain the buffer.
        int position= contentLength-(bytesRead-offset);
        
        while(position > 0) {
            if(position > buffer.length) {
                bytesRead= inputStream.read(buffer);
            }
            else {
                bytesRead= inputStream.read(buffer, 0, position);
            }
            if (bytesRead < 0) {
                throw new EOFException();
            }
            position-= bytesRead;
        }

        // Returns the count from the last read, not a total; if nothing was left to read it
        // returns the bytesRead passed in.
        return bytesRead;
    }
    
    /**
     * Synchronized on the parser, so two threads cannot interleave appends through the same
     * parser.
     */
    public synchronized int streamChunk(AudioFrame frame, byte[] container, int bytesRead, int offset, int contentLength, InputStream inputStream) throws IOException {
    	int position= contentLength;
    	if (frame != null)
    	{
	    	// Trims bytesRead so bytes past the payload's end are not appended.
	    	if (position+offset < bytesRead)
	    	{
	    		bytesRead= position+offset;
	    	}
			// Put the data that from the buffer into the Audio Stream.
			if(bytesRead > offset) {
				frame.appendData(container, 
						         offset, 
						         bytesRead-offset);
	            position-= (bytesRead - offset);
			}
			else
			{
				// Skip the bytes between the read position and the content offset.
				if (offset-bytesRead >0)
				{
					// Reads and discards the gap without appending it to the frame.
					StreamParser.this.readChunk(container, 0, 0, offset-bytesRead, inputStream);
				}
			}
	        
	        // Read data and append them to the Audio Stream.
	        while(position > 0) {
	            if(position > container.length) {
	            	bytesRead= inputStream.read(container);
	            }
	            else {
	            	bytesRead= inputStream.read(container, 0, position);
	            }
	            if (bytesRead < 0) {
	            	throw new EOFException();
	            }
	            frame.appendData(container, 0, bytesRead);
	            position-= bytesRead;
	        }
    	}
    	else
    	{
    		// With no frame nothing is read and 0 is returned.
    		bytesRead= 0;
    	}
    	
    	return bytesRead;
    }

    public void parseHeader(ParseResult stream, byte[] data)
	{
		
	}
	
	public boolean probe(InputStream inputStream, ParseResult stream) throws IOException
	{	
		return false;	
	}
	
	public void decode(AudioFrame frame, MediaInfo stream)
	{	
	}
	
	public void release()
	{		
	}
	
	public byte[] toBytes(short[] their)
	{
		byte[] outData = null;
		if (their != null)
		{
			int size= their.length;
			outData= new byte[size*2];
			for (int i= 0; i < size; i++)
			{
				// Low byte first: 0x1234 becomes 0x34 then 0x12.
				outData[i*2] = (byte) (their[i] & 0x00FF);
				outData[i*2+1] = (byte) ((their[i] >> 8) & 0x00FF);
			}
		}
		return outData;
	}
}
