/*
 * Parses a packet format whose fields are packed across byte boundaries. probe reads 41 bytes from
 * the stream, finds the header pattern and takes channels, bits per sample and a sample-rate code
 * from header bytes 39 and 40. parseHeader reads a 20-byte header from a byte array, setting
 * content length, content offset and timestamps; it leaves the result untouched when there is no
 * match or fewer than 20 bytes follow it. decode expands each frame through CodecConstants.convert
 * into a byte buffer twice the frame length, reused while the length stays the same.
 */
package com.drarano.audio.parser;

import android.util.Log;

import com.drarano.audio.codec.CodecConstants;
import com.drarano.audio.info.MediaInfo;
import com.drarano.audio.stream.AudioFrame;
import com.drarano.audio.stream.ParseResult;
import com.drarano.framework.http.NetUtils;
import com.drarano.mydlink.net.ByteSearch;

import java.io.IOException;
import java.io.InputStream;

public class UlawParser extends StreamParser {
    private static final byte[] EMPTY_PATTERN = {};
    private static byte[] headerPattern = {
    };
    private byte[] decodeBuffer= null;
    
    @Override
    public boolean probe(InputStream inputStream, ParseResult stream) throws IOException
    {
    	// Clears earlier results first, so a failed probe leaves the fields reset rather than
    	// stale.
    	stream.reset();
        byte[] data= new byte[41];
        NetUtils.readFully(inputStream, data);
        int headerIndex= ByteSearch.indexOf(data, headerPattern, 0);
        if (headerIndex == -1)
        {
            return false;
        }
        setFormatFields(data[headerIndex+39], data[headerIndex+40], stream);
        return true;
    }
    
	@Override
	public void parseHeader(ParseResult stream, byte[] data)
	{
        int headerIndex= ByteSearch.indexOf(data, EMPTY_PATTERN, 0);
        if (headerIndex == -1)
        {
            return;
        }
        int byteLeft = data.length - headerIndex;
		int size= -1;
		
        // Parses only when the whole 20-byte header is present; the content starts right after it.
        if(byteLeft >= 20) {
            // Content length, bytes 12-15
			size = readSize(data[headerIndex+12], data[headerIndex+13], data[headerIndex+14], data[headerIndex+15]);
            stream.contentLength= size;
            stream.contentOffset = headerIndex+20;
            // Timestamp seconds
            stream.timeSeconds = (readPackedValue(data[headerIndex+6], data[headerIndex+7], data[headerIndex+8], data[headerIndex+9], data[headerIndex+10], data[headerIndex+11]));
            // Timestamp micros, bytes 6-7
            stream.timeMicros = (readPackedPair(data[headerIndex+6], data[headerIndex+7]));
        }
	}

	/**
	 * Decodes the packed two-byte block align value.
	 */
	private int readPackedPair(byte b1, byte b2)
	{
		int x= (unsignedByte(b1) & 0xF8) >> 2;
		x+= (unsignedByte(b2) & 7) << 5;
		x = x << 2;
		x+= (unsignedByte(b1) & 0x6) >> 8;
		return x;
	}
	
    private int readPackedValue(byte b0, byte b1, byte b2, byte b3, byte b4, byte b5)
    {
    	byte[] argv= new byte[] {
    	};
    	int[] temp= new int[4];
    	int value= 0x00;
    	for (int i= 0; i < argv.length; i++)
    	{
    		temp[i]= unsignedByte(argv[i]) << (3-i)*8;
    		value+= temp[i];
    	}
    	return value;
    }
    
    private int readSize(byte b0, byte b1, byte b2, byte b3)
    {
        // Each output byte is made of one input byte's top seven bits plus the next byte's low
        // bit, so b0 0x00 and b1 0x01 give 128; three output bytes limit the size to 24 bits.
        int size= (((b0&0xFE) >> 1) + ((b1&0x01) << 7));
        size= ((((b1&0xFE) >> 1) + ((b2&0x01) << 7)) << 8) + size;
        size= ((((b2&0xFE) >> 1) + ((b3&0x01) << 7)) << 16) + size;
        Log.i("DlinkULAW_940Parser", "size = "+size);
        // Sizes above 20480 come back as -1, which parseHeader stores as the content length.
        if (size>20*1024)
        {
            return -1;
        }
        return size;
    }
    
    /**
	 * An unsigned byte is cast to an integer
	 */
	private int unsignedByte(byte b)
	{
		// Yields b & 0xFF as a value from 0 to 255, e.g. byte -1 gives 255.
		String str = Integer.toBinaryString(b & 0xFF);
		return Integer.parseInt(str, 2);
	}
    
    private void setFormatFields(byte channel, byte sampleRate, ParseResult stream)
    {
        // The low two bits are the channel count and the upper six the bits per sample: 0x41 gives
        // 1 channel and 16 bits.
        stream.channels= (short)(channel & 0x03 );
        stream.bitsPerSample= (short)((channel & 0xFC) >> 2);
        // Only the low seven bits select the rate, so 0x83 and 0x03 both give 32000.
        stream.sampleRate= sampleRateFromCode(sampleRate & 0x7F);
    }
    
    	private static int sampleRateFromCode(int code) { 
    		// Codes 6 to 127 leave the rate at -1.
    		int rate = -1;
    		switch (code) {
    		case 0: rate = 8000; break; 
    		case 1: rate = 16000; break; 
    		case 2: rate = 22050; break; 
    		case 3: rate = 32000; break; 
    		case 4: rate = 44100; break; 
    		case 5: rate = 48000; break; 
    		} 
    		return rate; 
    	}

	@Override
	public void decode(AudioFrame frame, MediaInfo head)
	{
		// Output is twice the input length; the buffer is reallocated only when the frame length
		// changes.
		if (decodeBuffer == null || decodeBuffer.length != frame.getLength()*2)
		{
			Log.i("DlinkULAW_940Parser", "----------------The G711 decode type-----------------");
			decodeBuffer= new byte[frame.getLength()*2];
		}
		CodecConstants.convert(frame.getArray(), 0, frame.getLength(), decodeBuffer);
		frame.replaceData(decodeBuffer);
	}
}
