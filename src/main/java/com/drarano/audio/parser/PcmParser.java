/*
 * Parses a 40-byte packet header into a ParseResult and the shared header buffer, then decodes
 * frame payloads in place. parseHeader must run before decode, because decode branches on the
 * format tag copied into the header buffer: tag 0 goes through the native decoder, created once on
 * first use and reused, and any other tag goes through CodecConstants.convert. Frames are only
 * decoded for the two vendor values checked. release frees the native decoder only if init
 * produced a handle.
 */
package com.drarano.audio.parser;

import android.util.Log;

import com.drarano.audio.codec.CodecConstants;
import com.drarano.audio.codec.G72x;
import com.drarano.audio.info.MediaInfo;
import com.drarano.audio.stream.AudioFrame;
import com.drarano.audio.stream.AudioPlayThread;
import com.drarano.audio.stream.ParseResult;
import com.drarano.audio.stream.WavHeader;
import com.drarano.framework.nusp.model.CameraVendor;
import com.drarano.mydlink.net.ByteSearch;

public class PcmParser extends StreamParser
{
    private static final byte[] EMPTY_PATTERN = {};
    private WavHeader header= new WavHeader();
	/**
	 * Receives decoded samples; toBytes turns its 1024 shorts into 2048 bytes for each frame.
	 */
	private short[] pcmBuffer= new short[1024]; 

	private G72x decoder= null;
	private byte[] byteBuffer= null;	
	
	@Override
	public void parseHeader(ParseResult stream, byte[] data)
	{
		stream.reset();
        int contentOffset = -1;
        int headerIndex= ByteSearch.indexOf(data, EMPTY_PATTERN, 0);
        if (headerIndex == -1)
        {
            return;
        }
        int byteLeft = data.length - headerIndex;
        if(byteLeft >= 40) {
        	System.arraycopy(data, headerIndex, header.getBuffer().array(), 0, 40);
        	// Stored in a static field, so one parser's header sets this value for every user of
        	// AudioPlayThread.
        	AudioPlayThread.playbackState = header.getFormatTag();
        	contentOffset = headerIndex + 40;
            stream.contentLength = header.getPayloadLength();
            // @16 and @20 hold the packet's TimeSec and TimeUSec
            stream.timeSeconds = header.getByteRate();
            stream.timeMicros = header.getBlockAlign();
            stream.channels = header.getChannels();
            stream.sampleRate = header.getSampleRate();
            stream.bitsPerSample = header.getBitsPerSample();
        }
        // Stays -1 when fewer than 40 bytes follow the match, marking that no header was parsed.
        stream.contentOffset = contentOffset;
	}
	
	@Override
	public void decode(AudioFrame frame, MediaInfo head) 
	{
		if (head.getVendor() == CameraVendor.APPRO || head.getVendor() == CameraVendor.NIPCA)
		{
			if (header.getFormatTag() == 0)
			{
				if (decoder == null)
				{
					Log.i("DlinkPCMParser", "----------------The G72x decode type-----------------");
					decoder = new G72x(3);
					decoder.init(32000, 0, 1);
				}
				// Always passes 512 input bytes, whatever the frame's length.
				decoder.decode(pcmBuffer, frame.getArray(), 512);
				frame.replaceData(toBytes(pcmBuffer));
			}
			else
			{
				// Output is twice the input length; the buffer is reallocated only when the frame
				// length changes, e.g. 160 input bytes need 320.
				if (byteBuffer == null || byteBuffer.length != frame.getLength()*2)
				{
					Log.i("DlinkPCMParser", "----------------The other decode type-----------------");
					byteBuffer= new byte[frame.getLength()*2];
				}
				CodecConstants.convert(frame.getArray(), 0, frame.getLength(), byteBuffer);
				frame.replaceData(byteBuffer);
			}
		}
	}

	@Override
	public void release()
	{
		if (decoder != null && decoder.isReady())
		{
			decoder.release();
		}
	}

}
