/*
 * Reads an audio stream from an InputStream on its own thread, cuts it into frames and hands them
 * to the FramePool for playback. run picks one of three loops by vendor and ulaw flag. Each loop
 * reads fixed-size blocks and parses headers into the shared ParseResult. On the first header it
 * copies the format into the MediaInfo and sends an AudioConfig to the callback; it then fills
 * pooled frames through a StreamParser and submits them. Failed reads are retried with 100 ms
 * pauses, socket and I/O errors end the loop with event 201502, and every loop that enters its
 * read loop closes the stream and releases its parser on exit.
 */
package com.drarano.audio.stream;

import com.drarano.audio.AudioPlayer;
import com.drarano.audio.info.MediaInfo;
import com.drarano.audio.parser.StreamParser;
import com.drarano.audio.parser.StreamParserFactory;
import com.drarano.framework.log.Logger;
import com.drarano.framework.nusp.model.CameraVendor;
import com.drarano.framework.http.NetUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * The read audio header and payload stream from Device
 *
 */
public class AudioParseThread extends Thread
{
	private final String threadName = "AudioParseThread";
	
	// read buffer for audio socket stream.
	private byte[] readBuffer = new byte[512];
	
	// read buffer for ulaw audio socket stream.
	private byte[] ulawBuffer = new byte[340];
	
	// The parse thread running flag
	private volatile boolean running = true;
	
	/**
	 * Guards run so that a second call on the same object does not start another loop while one is
	 * active; each loop clears it on exit.
	 */
	private boolean started;
	
	/**
	 * Each of these three flags makes its loop copy the stream format into sessionConfig and send
	 * the 201504 event only once, on the first usable header.
	 */
	private boolean needPcmHeader = true;
	private boolean needAlphaHeader = true;
	private boolean needUlawHeader = true;
	
	// processing result of audio stream parser
	private ParseResult parseResult;
	
	// audio content of session
	private MediaInfo sessionConfig;
	
	// socket stream input
	private InputStream inputStream;
	
	// play callback
	private AudioPlayer.PlayCallback listener;
	
	// queue of audio frames
	private FramePool frameQueue;
	
	public AudioParseThread(InputStream inputStream,
			                MediaInfo sessionConfig,
			                FramePool frameQueue,
			                AudioPlayer.PlayCallback listener)
	{
		this.inputStream = inputStream;
		this.sessionConfig = sessionConfig;
		this.frameQueue = frameQueue;
		this.parseResult = new ParseResult();
		this.started = false;
		this.listener = listener;
	}
	
	private void notifyListener(int event, Object data)
	{
		if (this.listener != null)
			this.listener.onEvent(event, data);
	}
	
	@Override
	public void run()
	{
		if (!this.started)
		{
			this.started = true;
			
			// ALPHA vendor takes precedence over the ulaw flag; every other session uses the plain
			// PCM loop.
			if (sessionConfig.getVendor() == CameraVendor.ALPHA)
			{
				readPcm93xLoop();
			}
			else if (sessionConfig.isUlaw())
			{
				readUlawLoop();
			}
			else
			{
				readPcmLoop();
			}
		}
	}
	
	private void readPcmLoop()
	{
		// The parser belongs to this loop and is released in the finally block after the loop
		// ends.
		StreamParser parser = StreamParserFactory.create(4096);
		
		int failCount = 0;
		int tryCount = 0;
		int avail = 0;
			
		while (running == true)
		{
			try
			{
				// A fresh 512-byte array each pass means a short read leaves zeros, not bytes of
				// the previous block, after avail.
				readBuffer = new byte[readBuffer.length];
			
				// read header and payload from socket stream
				
				avail = NetUtils.readFully(inputStream, readBuffer);
				
				// result: success where avail > 0
				//
				// result: failed where avail == -1, and tryCout++;
				// if tryCout > 200, then break.
				
				if (avail != -1)
				{
					// Only consecutive failed reads count toward the limit of 200; any successful
					// block starts the count over.
					tryCount = 0;	//reset for next timeout
					
					// processing header of response stream
					parser.parseHeader(parseResult, readBuffer);
					// The check comes before acquire, so no pooled frame is taken for a block that
					// carries no payload.
					if (parseResult.contentLength <= 0)
					{
						// frames without payload are only counted
						if (++failCount >= 90)
						{
						}
						tryCount = 0;
						continue;
					}
					
					AudioFrame frame = frameQueue.acquire();
					// A null frame means the pool has none to lend; the block just read is dropped
					// and the loop reads the next one.
					if (frame == null)
					{
						failCount = 0;
						continue;
					}
					
					frame.setTimeSeconds(parseResult.timeSeconds);
					frame.setTimeMicros(parseResult.timeMicros);
				
					if (needPcmHeader)
					{
						// These fields must be set before the first frame is submitted, because
						// AudioPlayThread builds its AudioTrack from sessionConfig when it takes
						// its first frame.
						sessionConfig.setChannelCount(parseResult.channels);
						sessionConfig.setSampleRate(parseResult.sampleRate);
						sessionConfig.setBitRate(parseResult.bitsPerSample);
						needPcmHeader = false;
	
						// construct audio config object for speaker
						AudioPlayer.AudioConfig audioConfig = new AudioPlayer.AudioConfig();
						audioConfig.sampleRate = parseResult.sampleRate;
						audioConfig.channelCount = parseResult.channels;
						// The player is told 16 bits per sample regardless of
						// parseResult.bitsPerSample.
						audioConfig.bitsPerSample = 16;
						notifyListener(201504, audioConfig);
					}
					
					// payload
					int err = parser.streamChunk(frame,
                                     readBuffer, avail,
                                     parseResult.contentOffset, parseResult.contentLength,
                                     inputStream);
					
					// decode frame before submitting to player
					parser.decode(frame, sessionConfig);
				
					// decode runs whatever streamChunk returned; only a non-negative code lets the
					// frame go to the queue.
					if (err >= 0)
					{
						frameQueue.submit(frame);
					}
					
					failCount = 0;
				}
				else
				{
					tryCount++;
					Logger.info(threadName, "getPCM",
							"Trace: Read failed count is " + tryCount);
					// More than 200 consecutive failures with 100 ms sleeps between them is
					// roughly 20 seconds without data before the loop gives up with 201502.
					if (tryCount > 200)
					{
						Logger.debug(
								threadName,
								"getPCM",
								"Trace: Read audio stream timeout");
						notifyListener(
								201502,
								"AudioParseThread: Read audio stream timeout");
						break;
					}
					else
					{
						try
						{
							Thread.sleep(100);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
							Logger.error(
									threadName,
									"getPCM ",
									"getPCM InterruptedException");
							// An interrupt during the pause is logged and the loop goes on;
							// catching it clears the interrupt status, so it does not stop the
							// thread.
							continue;
						}
					}
				}
			}
			catch (SocketTimeoutException e)
			{
				// The catches run from narrow to wide because SocketTimeoutException and
				// SocketException both extend IOException; each of these three ends the loop with
				// its own message.
				Logger.error(
						threadName,
						"getPCM",
						"HttpAudioStream SocketTimeoutException");
				e.printStackTrace();
				notifyListener(
						201502,
						"AudioParseThread: HttpAudioStream SocketTimeoutException");
				break;
			}
			catch (SocketException e)
			{
				Logger.error(
						threadName,
						"getPCM",
						"HttpAudioStream in SocketException");
				e.printStackTrace();
				notifyListener(
						201502,
						"AudioParseThread: HttpAudioStream SocketException");
				break;
			}
			catch (IOException e)
			{
				Logger.error(
						threadName,
						"getPCM",
						"other Exception in HttpAudioStream");
				e.printStackTrace();
				notifyListener(
						201502,
						"AudioParseThread: HttpAudioStream IOException");
				break;
			}
			catch (Exception e)
			{
				// Any other exception is reported but does not break, so the loop keeps reading
				// until running is cleared or the failure limit is hit.
				Logger.error(threadName,
						"getPCM",
						"other Exception in HttpAudioStream");
				e.printStackTrace();
				notifyListener(
						201502,
						"AudioParseThread: HttpAudioStream other Exception");
			}
		}
		
		try
		{
			// The stream is closed here whichever way the loop ended.
			if (inputStream != null)
				inputStream.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			parser.release();
		}
		
		// Cleared so that run can start a loop again on the same object.
		started = false;
	}
	
	private void readPcm93xLoop()
	{
		StreamParser parser = StreamParserFactory.create(4099);
		
		int failCount = 0;
		int tryCount = 0;
		int avail = 0;
		int payloadLength = 0;
		
		while (running == true)
		{
			try
			{
				readBuffer = new byte[readBuffer.length];
			
				// read header and payload from socket stream
				
				avail = NetUtils.readFully(inputStream, readBuffer);
				
				// result: success where avail > 0
				//
				// result: failed where avail == -1, and tryCout++;
				// if tryCout > 200, then break.
				
				if (avail == -1)
				{
					// Same rule as readPcmLoop with the test inverted: more than 200 consecutive
					// failed reads end the loop with 201502.
					tryCount++;
					Logger.info(threadName, "getPCM_93x",
							"Trace: Read failde count is " + tryCount);
					if (tryCount > 200)
					{
						Logger.debug(threadName, "getPCM_93x",
								"Trace: Read audio stream timeout");
						notifyListener(
								201502,
								"AudioParseThread: Read audio stream timeout");
						break;
					}
					else
					{
						try
						{
							Thread.sleep(100);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
							Logger.error(threadName, "getPCM_93x", e.getMessage());
							continue;
						}
					}
					// Reached after a completed pause, so a failed block is never parsed.
					continue;
				}
				else //finded audio stream correctly
				{
					tryCount = 0;	//reset for next timeout
				}
				
				// Only the first successful block is parsed as a header; its contentLength is kept
				// in payloadLength, and every later block is passed whole to streamChunk as
				// payload, from offset 0 for avail bytes.
				if (needAlphaHeader)
				{
					// processing header of response stream
					parser.parseHeader(parseResult, readBuffer);
	
					// audio header
					payloadLength	= parseResult.contentLength;
					sessionConfig.setChannelCount(parseResult.channels);
					sessionConfig.setSampleRate(parseResult.sampleRate);
					sessionConfig.setBitRate(parseResult.bitsPerSample);
					needAlphaHeader = false;
					
					// construct audio config object for speaker
					AudioPlayer.AudioConfig audioConfig = new AudioPlayer.AudioConfig();
					audioConfig.sampleRate = parseResult.sampleRate;
					audioConfig.channelCount = parseResult.channels;
					audioConfig.bitsPerSample = 16;
					notifyListener(201504, audioConfig);
					continue;
				}

				// payloadLength is set just once, so if the first header reported no payload every
				// later block is counted and skipped.
				if (payloadLength <= 0)
				{
					++failCount;
					tryCount = 0;
					continue;
				}
				
				// audio payload
				
				AudioFrame frame = frameQueue.acquire();
				if (frame == null)
				{
					failCount = 0;
					continue;
				}
				
				// Unlike the other loops, frames here get no timestamp from a header and are not
				// decoded before they are submitted.
				int err = parser.streamChunk(frame,
                                   readBuffer, avail,
                                   0, avail,
                                   inputStream);
				if (err >= 0)
				{
					frameQueue.submit(frame);
				}
				
				failCount = 0;
			}
			catch (SocketTimeoutException e)
			{
				Logger.error(
						threadName,
						"getPCM_93x",
						"HttpAudioStream socketTimeoutException");
				e.printStackTrace();
				notifyListener(
						201502,
						"AudioParseThread: HttpAudioStream SocketTimeoutException");
				break;
			}
			catch (SocketException e)
			{
				Logger.error(
						threadName,
						"getPCM_93x",
						"HttpAudioStream in SocketException");
				e.printStackTrace();
				notifyListener(
						201502,
						"AudioParseThread: HttpAudioStream SocketException");
				break;
			}
			catch (IOException e)
			{
				Logger.error(
						threadName,
						"getPCM_93x",
						"IOException in HttpAudioStream");
				e.printStackTrace();
				notifyListener(
						201502,
						"AudioParseThread: HttpAudioStream IOException");
				break;
			}
			catch (Exception e)
			{
				Logger.error(
						threadName,
						"getPCM_93x",
						"other Exception in HttpAudioStream");
				e.printStackTrace();
				notifyListener(
						201502,
						"AudioParseThread: HttpAudioStream other Exception");
			}
		}
			
		try
		{
			if (inputStream != null)
				inputStream.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			Logger.error(threadName, "getPCM_93x", e.getMessage());
		}
		finally
		{
			parser.release();
		}
		
		started = false;
	}
	
	private void readUlawLoop()
	{
		StreamParser parser = StreamParserFactory.create(4097);
		
		// The ulaw format comes from a single probe of the stream before the read loop, not from
		// the per-block headers.
		if (needUlawHeader)
		{
			try
			{
				// If probe returns false, nothing is copied and no 201504 event is sent, but the
				// read loop still runs and submits frames.
				if (parser.probe(inputStream, parseResult))
				{
					sessionConfig.setChannelCount(parseResult.channels);
					sessionConfig.setBitRate(parseResult.bitsPerSample);
					sessionConfig.setSampleRate(parseResult.sampleRate);
					needUlawHeader = false;
					
					// construct audio config object for speaker
					AudioPlayer.AudioConfig audioConfig = new AudioPlayer.AudioConfig();
					audioConfig.sampleRate = parseResult.sampleRate;
					audioConfig.channelCount = parseResult.channels;
					audioConfig.bitsPerSample = 16;
					notifyListener(201504, audioConfig);
				}
			}
			catch (IOException e)
			{
				// A probe IOException ends the thread here after closing the stream; only if that
				// close also throws does execution fall through into the read loop below.
				try
				{
					inputStream.close();
					notifyListener(
							201502,
							"AudioParseThread: HttpAudioStream IOException");
					parser.release();
					return;
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
					e.printStackTrace();
					Logger.error(threadName, "getULAW_940", e.getMessage());
				}
			}
		}
		
		// read header and payload from socket stream
		int failCount = 0;
		int countOfNoStream = 0;
		int avail = 0;
		while (running == true)
		{
			try
			{
				// Ulaw blocks are 340 bytes, and a fresh array keeps a short read from carrying
				// over old bytes.
				ulawBuffer = new byte[ulawBuffer.length];
			
				avail = NetUtils.readFully(inputStream, ulawBuffer);
				
				if (avail != -1)
				{
					failCount = 0;
					// processing header of response stream
					parser.parseHeader(parseResult, ulawBuffer);
					// Here failCount counts failed reads and countOfNoStream counts empty blocks;
					// an empty block resets the read-failure count.
					if (parseResult.contentLength <= 0)
					{
						// frames without payload are only counted
						if (++countOfNoStream >= 90)
						{
						}
						failCount = 0;
						continue;
					}
					
					AudioFrame frame = frameQueue.acquire();
					if (frame == null)
					{
						countOfNoStream = 0;
						continue;
					}
					
					frame.setTimeSeconds(parseResult.timeSeconds);
					frame.setTimeMicros(parseResult.timeMicros);
				
					int err = parser.streamChunk(frame,
                                   ulawBuffer, avail,
                                   parseResult.contentOffset, parseResult.contentLength,
                                   inputStream);
					parser.decode(frame, sessionConfig);
				
					if (err >= 0)
					{
						frameQueue.submit(frame);
					}
					
					countOfNoStream = 0;
				}
				else
				{
					failCount++;
					Logger.info(threadName, "getULAW_940",
							"Trace: Read failde count is " + failCount);
					// Same limit as the other loops: more than 200 consecutive failed reads with
					// 100 ms pauses.
					if (failCount > 200)
					{
						Logger.debug(threadName, "getULAW_940",
								"Trace: Read audio stream timeout");
						notifyListener(
								201502,
								"AudioParseThread: Read audio stream timeout");
						break;
					}
					else
					{
						try
						{
							Thread.sleep(100);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
							Logger.error(threadName, "getULAW_940", e.getMessage());
							continue;
						}
					}
				}
			}
			catch (SocketTimeoutException e)
			{
				Logger.error(threadName, "getULAW_940",
						"HttpAudioStream SocketTimeoutException");
				e.printStackTrace();
				notifyListener(
						201502,
						"AudioParseThread: HttpAudioStream SocketTimeoutException");
				break;
			}
			catch (SocketException e)
			{
				Logger.error(threadName, "getULAW_940",
						"HttpAudioStream in SocketException");
				e.printStackTrace();
				notifyListener(
						201502,
						"AudioParseThread: HttpAudioStream SocketException");
				break;
			}
			catch (IOException e)
			{
				Logger.error(threadName, "getULAW_940",
						"IOException in HttpAudioStream");
				e.printStackTrace();
				notifyListener(
						201502,
						"AudioParseThread: HttpAudioStream IOException");
				break;
			}
			catch (Exception e)
			{
				Logger.error(threadName, "getULAW_940",
						"other Exception in HttpAudioStream");
				e.printStackTrace();
				notifyListener(
						201502,
						"AudioParseThread: HttpAudioStream other Exception");
			}
		}
		
		try
		{
			if (inputStream != null)
				inputStream.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			Logger.error(threadName, "getULAW_940", e.getMessage());
		}
		finally
		{
			parser.release();
		}

		started = false;
	}
	
	/**
	 * running is volatile and checked at the top of each pass, so false stops the loop after the
	 * current block; a read already blocked in readFully is not interrupted by it.
	 */
	public void setRunning(boolean running)
	{
		this.running = running;
	}
}
