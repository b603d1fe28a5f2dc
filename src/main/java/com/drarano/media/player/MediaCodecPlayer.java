/*
 * Plays the first video track of a file onto a TextureView surface, using MediaExtractor and
 * MediaCodec on a background DecodeThread that paces frames with syncToPts. attachView must run
 * first, since it stores the view and creates the Handler that receives the thread's status codes
 * (102 running, 103 exit, 104 end of stream, 105 error). start launches the thread, and stop,
 * pause and resume only set flags that the decode loop polls. The timing fields startTime,
 * basePts, resetTiming and frameIntervalUs belong to the player but are read and written by the
 * decode thread.
 */
package com.drarano.media.player;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.io.File;
import java.nio.ByteBuffer;

public class MediaCodecPlayer
{
	public interface EventListener {
		void onEvent(int evt);
	}
	
	/**
	 * Runs on the looper of the thread that called attachView, because Handler() binds to the
	 * current thread's Looper. It updates running for the four known codes, and every code, known
	 * or not, is passed on to the listener.
	 */
	class EventHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			case 102:
				running = true;
				Log.i(TAG, "EVENT_RUNNING");
				break;
			case 103:
				running = false;
				Log.i(TAG, "EVENT_EXIT");
				break;
			case 104:
				running = false;
				Log.i(TAG, "EVENT_ENDSTREAM");
				break;
			case 105:
				running = false;
				Log.i(TAG, "EVENT_ERROR");
				break;
			}
			
			if (listener != null) {
				listener.onEvent(msg.what);
			}
		}
	}
	
	public final int STATUS_OK = 0;
	public final int STATUS_FAILED = -1;
	public final int ERROR_NO_SURFACE = -100;
	
	private TextureView textureView;
	private EventHandler eventHandler;
	EventListener listener;
	
	private DecodeThread decodeThread;
	private String sourcePath;
	private boolean running;
	
	private String TAG = "MediaCodecPlayer";
	
	// For video timing
	private long startTime = 0;
	/**
	 * Presentation time in microseconds that matches startTime; both advance together after each
	 * paced frame.
	 */
	private long basePts;
	private boolean resetTiming;
	private long frameRate = 30;
	/**
	 * Stays 0 until setFrameRate is called. With 0, syncToPts paces by timestamp differences
	 * instead of a fixed interval.
	 */
	private long frameIntervalUs;
	private boolean logTiming = false;
	
	public MediaCodecPlayer()
	{
	}
	
	public int attachView(TextureView view)
	{
		textureView = view;
		running = false;
		
		eventHandler = new EventHandler();
		
		return STATUS_OK;
	}
	
	public void setListener(EventListener listener) {
		this.listener = listener;
	}
	
	/**
	 * e.g. rate 30 gives 1000000 / 30 = 33333 µs per frame; a rate of 0 throws
	 * ArithmeticException.
	 */
	public void setFrameRate(long rate) {
		frameRate = rate;
		frameIntervalUs = 1000000 / frameRate;
	}
	
	synchronized public boolean isRunning() {
		return running;
	}
	
	public int start(String file, boolean resetTiming) 
	{
		this.resetTiming = resetTiming;
		sourcePath = file;
		// When a decode thread already exists, this call only stops it, waits 500 ms and clears
		// the reference. A new thread is created on a later call.
		if (decodeThread != null) {
			decodeThread.requestStop();
			decodeThread.interrupt();
			
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			decodeThread = null;
		}
		else {
			if (textureView == null) {
				return ERROR_NO_SURFACE;
			}
			
			// short delay before creating the surface
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			decodeThread = new DecodeThread(new Surface(textureView.getSurfaceTexture()), 
											sourcePath);
			decodeThread.start();
		}
		
		return STATUS_OK;
	}
	
	/**
	 * Both the flag and the interrupt are set because the decode loop checks both. running is
	 * cleared at once instead of waiting for the 103 event.
	 */
	public void stop() {
		if (decodeThread != null) {
			decodeThread.requestStop();
			decodeThread.interrupt();
			
			running = false;
		}
	}
	
	/**
	 * While paused, the decode loop keeps cycling without feeding or draining the codec.
	 */
	public void pause() {
		if (decodeThread != null) {
			decodeThread.pausePlayback();
			
			running = false;
		}
	}
	
	public void resume() {
		if (decodeThread != null) {
			decodeThread.resumePlayback();
			
			running = true;
		}
	}
	
	// Decoding thread
	private class DecodeThread extends Thread
	{
		private MediaExtractor extractor;
		private MediaCodec decoder;
		/**
		 * Timeout in microseconds (10 ms) for every dequeueInputBuffer and dequeueOutputBuffer
		 * call.
		 */
		int m_timeoutUsec = 10000;
		private boolean stopRequested = false;
		private Surface surface;
		private String sourcePath;
		
		private boolean paused;
		
		public DecodeThread(Surface surface, String sourcePath)
		{
			this.surface = surface;
			this.sourcePath = sourcePath;
			this.paused = false;
		}
		
		public void requestStop() {
			stopRequested = true;
		}
		
		public void pausePlayback() {
			paused = true;
		}
		
		/**
		 * Clearing startTime makes the next syncToPts call re-anchor the clock to now. Without it,
		 * the time spent paused would be measured against the old anchor.
		 */
		public void resumePlayback() {
			startTime = 0;
			paused = false;
		}
		
		@Override
		@TargetApi(16)
		public void run()
		{
			extractor = new MediaExtractor();
			if (sourcePath != null) {
				// Reports running before the file is opened, so a 105 can follow when no decoder
				// is set up. If sourcePath is null, no event is posted at all.
				eventHandler.obtainMessage(102).sendToTarget();

				File filein = new File(sourcePath);

				try {
					if (filein.exists())
						extractor.setDataSource(sourcePath);

					// Find first video track
					for (int i = 0; i < extractor.getTrackCount(); i++) {
						MediaFormat format = extractor.getTrackFormat(i);

						String mime = format.getString(MediaFormat.KEY_MIME);
						if (mime.startsWith("video/")) {
							extractor.selectTrack(i);

							// Only the first track whose MIME type starts with "video/" is
							// selected and decoded; the loop breaks after configuring it.
							decoder = MediaCodec.createDecoderByType(mime);
							decoder.configure(format, surface, null, 0);

							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure while opening or configuring releases a partly set-up decoder.
					// The null decoder then leads to the 105 branch below.
					if (decoder != null) {
						decoder.release();
						decoder = null;
					}
				}

				if (decoder != null) {
					decoder.start();

					ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();
					ByteBuffer[] decoderOutputBuffers = decoder.getOutputBuffers();

					MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
					long startWhen = System.currentTimeMillis();
					boolean isEndOfStream = false;

					while (!Thread.interrupted() && !stopRequested) {
						// pause only stops new work here; input and output buffers already held by
						// the codec stay queued until resume.
						if (paused) continue;

						if (!isEndOfStream) {
							int inputIndex = decoder.dequeueInputBuffer(m_timeoutUsec);   // 取到哪个输入缓冲区

							if (inputIndex >= 0) {  // 如果得到的是有效的缓冲区号
								ByteBuffer buff = decoderInputBuffers[inputIndex];   // 则取这个缓冲区

								int sz = extractor.readSampleData(buff, 0);  // 并且将多媒体文件中的数据提取到这个缓冲区

								// A negative size means the extractor has no more samples. An
								// empty buffer flagged END_OF_STREAM is queued once, and
								// isEndOfStream then stops further input so only output is
								// drained.
								if (sz < 0) {
									// end of stream
									Log.d(TAG, "InputBuffer BUFFER_FLAG_END_OF_STREAM");

									decoder.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);  // end of stream

									isEndOfStream = true;
								} else {
									// 将这个缓冲区放入队列以解码
									decoder.queueInputBuffer(inputIndex, 0, sz, extractor.getSampleTime(), 0);

									extractor.advance();   // 将表指向media文件中下一帧的数据
								}
							}
						}

						// The returned value is either a decoded buffer index (0 or more) or one
						// of the negative INFO_ codes handled by the cases below.
						int outIndex = decoder.dequeueOutputBuffer(info, m_timeoutUsec);

						switch (outIndex) {
							case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
								Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
								decoderOutputBuffers = decoder.getOutputBuffers();
								break;
							case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
								Log.d(TAG, "New format " + decoder.getOutputFormat());
								break;
							case MediaCodec.INFO_TRY_AGAIN_LATER:
								Log.d(TAG, "dequeueOutputBuffer timed out!");
								break;
							default:
								// Buffers that carry data wait for their presentation time first.
								// The buffer is released with render=true in both cases, which
								// hands it to the surface.
								boolean doRender = (info.size != 0);

								if (doRender) {
									// Wait until the frame's presentation time.
									syncToPts(info.presentationTimeUs);
								}
								// Render the buffer to the surface.
								decoder.releaseOutputBuffer(outIndex, true);
								break;
						}

						// All decoded frames have been rendered, we can stop playing now
						if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
							// A normal end posts 104 here and then 103 after release. A stop or
							// interrupt leaves the loop without 104, so only 103 is sent.
							Log.d(TAG, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
							eventHandler.obtainMessage(104).sendToTarget();
							break;
						}
					}

					decoder.stop();
					decoder.release();
					extractor.release();

					eventHandler.obtainMessage(103).sendToTarget();
				}
				else {
					Log.e(TAG, "Can't find video info!");
					extractor.release();

					eventHandler.obtainMessage(105).sendToTarget();
				}
			}
		}
		
		/**
		 * Blocks the decode thread until the frame with timestamp videoPts is due. On the first
		 * frame (startTime 0) it anchors startTime to now and basePts to videoPts and returns
		 * without waiting.
		 */
		public void syncToPts(long videoPts)
		{
			if (startTime == 0) {
				startTime = System.nanoTime() / 1000;
				basePts = videoPts;
			} else {
				// Applied once: basePts is moved to one 30 fps frame (33333 µs) before this frame,
				// so the pts-difference mode waits about one frame.
				if (resetTiming) {
					basePts = videoPts - 33333; // one frame at 30fps
					resetTiming = false;
				}
				long videoUsec;
				// e.g. with frameIntervalUs 0, basePts 1,000,000 and videoPts 1,040,000, videoUsec
				// is 40,000. The frame is released about 40 ms after the previous anchor.
				if (frameIntervalUs != 0) {
					videoUsec = frameIntervalUs;
				}
				else {
					videoUsec = videoPts - basePts;
				}
				
				// sanity checks on the time to the next frame
				if (videoUsec < 0) {
					Log.w(TAG, "Weird, video times went backward");
					videoUsec = 0;
				} else if (videoUsec == 0) {
					Log.i(TAG, "Warning: current frame and previous frame had same timestamp");
				} else if (videoUsec > 10000000) { // more than 10 seconds
					Log.i(TAG, "Inter-frame pause was " + (videoUsec / 1000000) + "sec, capping at 5 sec");
					videoUsec = 5 * 1000000;
				}
				long desiredUsec = startTime + videoUsec;
				long nowUsec = System.nanoTime() / 1000;
				// Sleeps in slices of at most 500 ms until within 100 µs of the target. Each slice
				// is split into milliseconds and nanoseconds, e.g. 12345 µs becomes sleep(12,
				// 345000).
				while (nowUsec < (desiredUsec - 100)) {
					// wait until the frame is due, at most 500ms per sleep
					long timeoutUsec = (desiredUsec - nowUsec);
					try {
						if (timeoutUsec > 500000) {
							timeoutUsec = 500000;
						}
						if (logTiming) {
							long startNsec = System.nanoTime();
							Thread.sleep(timeoutUsec / 1000, (int) (timeoutUsec % 1000) * 1000);
							long actualSleepNsec = System.nanoTime() - startNsec;
							Log.d(TAG, "sleep=" + timeoutUsec + " actual=" + (actualSleepNsec / 1000) +
									" diff=" + Math.abs((actualSleepNsec / 1000) - timeoutUsec)
									+ " (usec)");
						} else {
							Thread.sleep(timeoutUsec / 1000, (int) (timeoutUsec % 1000) * 1000);
						}
					} catch (InterruptedException ie) {}
					// An InterruptedException above is swallowed, which clears the thread's
					// interrupt status, so the run loop then depends on stopRequested to end.
					nowUsec = System.nanoTime() / 1000;
				}
				// Moving both anchors by the same amount makes the next frame's wait measured from
				// this frame's due time rather than from the first frame.
				startTime += videoUsec; // drift over time
				basePts += videoUsec;	// adjust timer
			}
		}
	}
}
