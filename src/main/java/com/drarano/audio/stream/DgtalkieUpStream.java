/*
 * Opens an HTTP POST to the device's dgtalkie.cgi and streams outgoing audio frames on it, each
 * preceded by a 40-byte WavHeader. buildAddress must run first: it probes the URL and, on 200 or
 * 401, sets up the same Connection for a long-lived upload. sendFrame then writes header and
 * payload to the connection's channel, transcoding for one vendor and sending raw PCM for the
 * others.
 */
package com.drarano.audio.stream;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import com.drarano.audio.codec.CodecConstants;
import com.drarano.audio.codec.Transcoder;
import com.drarano.audio.info.MediaInfo;
import com.drarano.framework.log.Logger;
import com.drarano.framework.nusp.model.CameraVendor;
import com.drarano.mydlink.net.Connection;

public class DgtalkieUpStream extends Uploader
{
	// audio header
	private WavHeader header;
	
	// encoder
	private Transcoder encoder;
	
	private byte[] encodedBuffer;
	
	private ByteBuffer encodedView;
	
	private MediaInfo sessionConfig;
	
	private String url;
	
	@Override
	public void buildAddress(MediaInfo sessionConfig) throws Exception
	{
		super.buildAddress(sessionConfig);
		
		Connection.prepare();
		
		this.sessionConfig = sessionConfig;
		
		url = String.format("http://%s/dev2/dgtalkie.cgi", this.remoteAddress);

		connection = new Connection();
		connection.setUrl(url);
		connection.setMethod("POST");
		connection.setTimeout(15000);
		// The probe request has an empty body; only its response code decides whether the upload
		// is set up.
		connection.setLength(0L);
		connection.connect();
		
		int responseCode = connection.getResponseCode();

		// 401 is accepted as well as 200, so the upload is configured even when the probe was not
		// authorized.
		if (responseCode == 401 || responseCode == 200)
		{
			if (sessionConfig.getAlbum() != null &&
				sessionConfig.getAlbum().length() > 0)
			{
				connection.setProxy(sessionConfig.getAlbum(), sessionConfig.getPort());
			}
			// A maximal read timeout and a declared length of 2,000,000,000 bytes without chunking
			// let one request body carry audio for as long as the session lasts.
			connection.setReadTimeout(Integer.MAX_VALUE);
			connection.setHeader("Connection", "Keep-Alive");
			connection.setHeader("Content-Type", "audio/ACAS");
			connection.setLength(2000000000L);
			connection.setChunked(false);
			connection.setRequestUrl(this.url);
			
			encoder = new Transcoder(CodecConstants.DEFAULT);
			
			// 2048 bytes bound one transcoded frame; encodedView wraps the same array, so what
			// transcode writes is seen through it without copying.
			encodedBuffer = new byte[2048];
			encodedView = ByteBuffer.wrap(encodedBuffer);
		}
		else if (responseCode == 409)
		{
		    throw new Exception("DO NOT interfere with Other clients");
		}
		else if (responseCode == -1)
		{
		    throw new Exception("responseCode is -1");
		}
		else 
		{
		    throw new Exception("responseCode exception");
		} 
	}

	@Override
	public void sendFrame(AudioFrame frame) throws Exception
	{
		// The header is built once, on the first frame, with the vendor's fixed format; later
		// frames change only the payload length and, for APPRO, the sequence.
		if (sessionConfig.getVendor() == CameraVendor.APPRO)
		{
			if (header == null)
			{
				Logger.debug("DgtalkieUpStream", "write",
						"Trace: Construct new pcm Audio header");
		
				header = new WavHeader();
				header.setTag(0xf6010000);
				header.setFormatTag((short)1);
				header.setChannels((short)1);
				header.setSampleRate(8000);
				header.setBitsPerSample((short)16);
			}
		
			int encodedLength = encoder.transcode(frame.getArray(),
                                                  frame.getLength(), encodedBuffer);
		
			header.setPayloadLength(encodedLength);
			// A new header's sequence starts at 0, so the first frame sent carries 1.
			header.setSequence(header.getSequence() + 1);
			((Buffer) encodedView).position(0);
			((Buffer) encodedView).limit(encodedLength);
		
			// header
			((Buffer) header.getBuffer()).mark();
			// The mark at position 0 and the reset after the write put the header back at its
			// start, so the same 40 bytes go out again with the next frame.
			connection.getChannel().write(header.getBuffer());
			((Buffer) header.getBuffer()).reset();
			
			// payload
			connection.getChannel().write(encodedView);
		}
		else if (sessionConfig.getVendor() == CameraVendor.ALPHA)
		{
			if (header == null)
			{
				Logger.debug("DgtalkieUpStream", "write",
						"Trace: Construct new pcm Audio header");
				
				header = new WavHeader();
				header.setTag(0xf6010000);
				header.setFormatTag((short)16);
				header.setChannels((short)1);
				header.setSampleRate(16000);
				header.setBitsPerSample((short)16);
			}
			
			Logger.info("DgtalkieUpStream", "write",
					"Trace: The channel is connected " + connection.getChannel().isConnected());
			// The payload length is the frame's raw byte count, since this branch sends PCM
			// without encoding.
			header.setPayloadLength(frame.getLength());
			ByteBuffer buffer = header.getBuffer();
			Logger.info("DgtalkieUpStream", "write",
					"Trace: Header positon is " + buffer.position() + " Header limit is " + buffer.limit());
			// After a full write the header sits at position 40 with limit 40, and flip turns that
			// into position 0, limit 40, so all 40 bytes are sent again; on the first frame the
			// position is already 0 and the flip is skipped.
			if (buffer.position() != 0)
				((Buffer) buffer).flip();
			Logger.info("DgtalkieUpStream", "write",
					"Trace: Header positon is " + buffer.position() + " Header limit is " + buffer.limit());
			// header
			Logger.info("DgtalkieUpStream", "write",
					"Trace: Write audio header length is " + 
					connection.getChannel().write(buffer));
			// payload
			buffer = frame.getBuffer();
			((Buffer) buffer).flip();
			// The write inside this log call sends the frame bytes from 0 up to the old position,
			// set by the flip above, and leaves the frame buffer fully consumed.
			Logger.info("DgtalkieUpStream", "write",
					"Trace: Write audio content length is " + 
			        connection.getChannel().write(buffer));
		}
		else 
		{
			// Same as the ALPHA branch except for the 8000 Hz sample rate.
			if (header == null)
			{
				Logger.debug("DgtalkieUpStream", "write",
						"Trace: Construct new pcm Audio header");
				
				header = new WavHeader();
				header.setTag(0xf6010000);
				header.setFormatTag((short)16);
				header.setChannels((short)1);
				header.setSampleRate(8000);
				header.setBitsPerSample((short)16);
			}
			
			Logger.info("DgtalkieUpStream", "write",
					"The channel is connected " + connection.getChannel().isConnected());
			header.setPayloadLength(frame.getLength());
			ByteBuffer buffer = header.getBuffer();
			Logger.info("DgtalkieUpStream", "write",
					"Header positon is " + buffer.position() + " Header limit is " + buffer.limit());
			if (buffer.position() != 0)
				((Buffer) buffer).flip();
			Logger.info("DgtalkieUpStream", "write",
					"Header positon is " + buffer.position() + " Header limit is " + buffer.limit());
			// header
			Logger.info("DgtalkieUpStream", "write",
					"Write audio header length is " + 
			        connection.getChannel().write(buffer));
			// payload
			buffer = frame.getBuffer();
			((Buffer) buffer).flip();
			Logger.info("DgtalkieUpStream", "write",
					"Write audio content length is " + 
			        connection.getChannel().write(buffer));
		}
	}
}
