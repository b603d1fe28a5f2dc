package com.drarano.media.player;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.TextureView;

import com.drarano.Decoder.Video.DecoderFactory;
import com.drarano.Decoder.Video.DecoderFactory.CodecType;
import com.drarano.Decoder.Video.DecoderFactory.DecoderBase;
import com.drarano.framework.log.Logger;
import com.drarano.media.log.MediaLog;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

/**
 * Plays a camera's live video body onto a TextureView. A reading thread splits the stream into
 * frames and hands each one to the decoder DecoderFactory makes for the codec:
 * MJPEG is a multipart body whose parts carry one JPEG each (Content-Length, or the JPEG's own
 * start and end markers); H264 comes as 40-byte little-endian frame headers (header length at 4,
 * payload length at 8) each followed by its payload.
 * While recording, H264 payloads are appended to recordFolder/recordFileName.h264 and MJPEG frames
 * are written as numbered JPEGs into the folder recordFolder/recordFileName/.
 */
public class StreamPlayer {
	private static final String TAG = "StreamPlayer";

	public interface StreamCallback {
		void onDecoderInfo(String title, String detail);

		void onDecoderError(String error);

		void onStreamEnd();

		void onStreamStart();
	}

	public interface RecordDoneListener {
		void onRecordDone();
	}

	private Context context;
	private CodecType codecType;
	private StreamCallback callback;
	private DecoderBase decoder;
	private TextureView view;
	private InputStream input;
	private OutputStream output;
	private Thread readThread;
	private volatile boolean running = false;
	private volatile boolean paused = false;
	private int rotation;
	private int viewWidth;
	private int viewHeight;
	private int resolutionWidth;
	private int resolutionHeight;
	private int readingTimeout = 0;

	private volatile boolean recording = false;
	private String recordFolder = "";
	private String recordFileName = "";
	private RecordDoneListener recordListener;
	private OutputStream recordStream;
	private int recordFrameCount = 0;

	public StreamPlayer(Context context, CodecType codecType, StreamCallback callback) {
		this.context = context;
		this.codecType = codecType;
		this.callback = callback;
	}

	/**
	 * Starts the reading thread on in; output, when given, receives every frame as read.
	 */
	public void start(TextureView view, InputStream in, OutputStream out, int rotation) {
		this.view = view;
		this.input = in;
		this.output = out;
		this.rotation = rotation;
		this.running = true;
		readThread = new Thread(new Runnable() {
			@Override
			public void run() {
				readLoop();
			}
		}, TAG);
		readThread.start();
	}

	/**
	 * Stops reading and waits up to timeoutMillis for the reading thread to end.
	 */
	public void stop(int timeoutMillis) {
		running = false;
		Thread t = readThread;
		if (t != null) {
			t.interrupt();
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException e) {
				Logger.info(TAG, "stop", "close: " + e.getMessage());
			}
			if (t != Thread.currentThread()) {
				try {
					t.join(timeoutMillis);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			readThread = null;
		}
		setRecording(false);
	}

	public void pause() {
		paused = true;
		if (decoder != null) {
			decoder.pause();
		}
	}

	public void resume() {
		paused = false;
		if (decoder != null) {
			decoder.resume();
		}
	}

	public boolean isPlaying() {
		return running && !paused;
	}

	public String getDecoderName() {
		return decoder == null ? "" : decoder.getDecoderName();
	}

	public void setViewSize(int width, int height) {
		this.viewWidth = width;
		this.viewHeight = height;
	}

	public void setReadingTimeout(int timeoutMillis) {
		this.readingTimeout = timeoutMillis;
	}

	public int getResolutionWidth() {
		return resolutionWidth;
	}

	public int getResolutionHeight() {
		return resolutionHeight;
	}

	public void setRecordFolder(String folder) {
		this.recordFolder = folder;
	}

	public void setRecordFileName(String name) {
		this.recordFileName = name;
	}

	public String getRecordName() {
		return recordFileName;
	}

	public void setRecordListener(RecordDoneListener listener) {
		this.recordListener = listener;
	}

	/**
	 * Turning recording off closes the file and tells the record listener.
	 */
	public synchronized void setRecording(boolean on) {
		if (on == recording) {
			return;
		}
		recording = on;
		if (!on) {
			closeRecordStream();
			recordFrameCount = 0;
			if (recordListener != null) {
				recordListener.onRecordDone();
			}
		}
	}

	private void readLoop() {
		if (callback != null) {
			callback.onStreamStart();
		}
		try {
			if (readingTimeout > 0) {
				Logger.info(TAG, "readLoop", "reading timeout " + readingTimeout);
			}
			while (running) {
				byte[] frame = codecType == CodecType.H264 ? readH264Frame(input) : readJpegFrame(input);
				if (frame == null) {
					break;
				}
				if (paused) {
					continue;
				}
				if (output != null) {
					output.write(frame);
				}
				record(frame);
				render(frame);
			}
		} catch (SocketTimeoutException e) {
			MediaLog.log("read timeout: " + e.getMessage());
			if (running && callback != null) {
				callback.onDecoderError(MediaLog.describe("CMD_ERROR"));
			}
		} catch (IOException e) {
			MediaLog.log("read: " + e.getMessage());
		} finally {
			running = false;
			if (decoder != null) {
				decoder.close();
				decoder = null;
			}
			if (callback != null) {
				callback.onStreamEnd();
			}
		}
	}

	private void render(byte[] frame) {
		if (codecType == CodecType.MJPEG) {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(frame, 0, frame.length, bounds);
			if (bounds.outWidth > 0 && bounds.outHeight > 0) {
				resolutionWidth = bounds.outWidth;
				resolutionHeight = bounds.outHeight;
			}
		} else {
			resolutionWidth = viewWidth;
			resolutionHeight = viewHeight;
		}
		if (decoder == null) {
			decoder = DecoderFactory.createDecoder(codecType);
			int result = decoder.init(view, resolutionWidth, resolutionHeight);
			if (callback != null) {
				if (result < 0) {
					callback.onDecoderError(decoder.getDecoderName() + " init failed");
				} else {
					callback.onDecoderInfo(decoder.getDecoderName(),
							resolutionWidth + "x" + resolutionHeight);
				}
			}
		}
		try {
			decoder.setData(frame, 0, frame.length);
		} catch (RuntimeException e) {
			// A view without a surface cannot be drawn on; the stream goes on being read.
			MediaLog.log("decode: " + e);
		}
	}

	private synchronized void record(byte[] frame) {
		if (!recording) {
			return;
		}
		try {
			if (codecType == CodecType.H264) {
				if (recordStream == null) {
					File dir = new File(recordFolder);
					dir.mkdirs();
					recordStream = new BufferedOutputStream(new FileOutputStream(
							new File(dir, recordFileName + ".h264")));
				}
				recordStream.write(frame);
			} else {
				File dir = new File(recordFolder, recordFileName);
				dir.mkdirs();
				OutputStream out = new FileOutputStream(new File(dir, recordFrameCount + ".jpg"));
				try {
					out.write(frame);
				} finally {
					out.close();
				}
			}
			recordFrameCount++;
		} catch (IOException e) {
			MediaLog.log("record: " + e.getMessage());
		}
	}

	private void closeRecordStream() {
		if (recordStream != null) {
			try {
				recordStream.close();
			} catch (IOException e) {
				MediaLog.log("record close: " + e.getMessage());
			}
			recordStream = null;
		}
	}

	/**
	 * Reads one 40-byte frame header and its payload; null at the end of the stream.
	 */
	static byte[] readH264Frame(InputStream in) throws IOException {
		byte[] header = new byte[40];
		if (!readFully(in, header, 40)) {
			return null;
		}
		int headerLength = readInt(header, 4);
		int length = readInt(header, 8);
		if (headerLength > 40 && !skip(in, headerLength - 40)) {
			return null;
		}
		if (length < 0) {
			throw new IOException("bad frame length " + length);
		}
		byte[] payload = new byte[length];
		return readFully(in, payload, length) ? payload : null;
	}

	/**
	 * Reads the next JPEG of a multipart body: the part's headers up to the blank line, then
	 * Content-Length bytes, or when no length is given, the bytes from the JPEG start marker to its
	 * end marker. Null at the end of the stream.
	 */
	static byte[] readJpegFrame(InputStream in) throws IOException {
		int contentLength = -1;
		boolean sawHeader = false;
		while (true) {
			String line = readLine(in);
			if (line == null) {
				return null;
			}
			if (line.length() == 0) {
				if (sawHeader) {
					break;
				}
				continue;
			}
			sawHeader = true;
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
				contentLength = Integer.parseInt(line.substring(colon + 1).trim());
			}
		}
		if (contentLength >= 0) {
			byte[] jpeg = new byte[contentLength];
			return readFully(in, jpeg, contentLength) ? jpeg : null;
		}
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		int prev = -1;
		int b;
		boolean started = false;
		while ((b = in.read()) != -1) {
			if (!started) {
				if (prev == 0xFF && b == 0xD8) {
					started = true;
					jpeg.write(0xFF);
					jpeg.write(0xD8);
				}
			} else {
				jpeg.write(b);
				if (prev == 0xFF && b == 0xD9) {
					return jpeg.toByteArray();
				}
			}
			prev = b;
		}
		return null;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			if (b == '\n') {
				break;
			}
			if (b != '\r') {
				line.write(b);
			}
		}
		if (b == -1 && line.size() == 0) {
			return null;
		}
		return line.toString("ISO-8859-1");
	}

	private static boolean readFully(InputStream in, byte[] buffer, int length) throws IOException {
		int total = 0;
		while (total < length) {
			int n = in.read(buffer, total, length - total);
			if (n < 0) {
				return false;
			}
			total += n;
		}
		return true;
	}

	private static boolean skip(InputStream in, int count) throws IOException {
		return readFully(in, new byte[count], count);
	}

	private static int readInt(byte[] b, int at) {
		return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
	}
}
