/*
 * Records audio and video to MP4 through a native-backed encoder, with callers feeding frames into
 * two locked queues that a background thread drains. startRecording sets up the encoder with a
 * main file name and two numbered chunk names, sizes the YUV buffer and starts the thread.
 * writeVideoFrame and writeAudioFrame copy their input into the queues, and audio is accepted only
 * after a video frame has been queued since the last start. stopRecording clears the static flag,
 * joins the thread, writes what is left, finalizes the encoder and asks the media scanner to index
 * the main file.
 */
package net.jalrivo.openwatch2.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.jalsalor.utils.Convertor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChunkedAudioVideoSoftwareRecorder {
	private static final String TAG = "ChunkedVideoSoftwareRecorder";

	/**
	 * Static, so every instance shares one encoder, and each start replaces it.
	 */
	private static FFNewChunkedAudioVideoEncoder ffencoder;

	private final String file_ext = ".mp4";
	private int output_width = 320;
	private int output_height = 240;
	private final int fps = 15;
	private int num_samples;
	/**
	 * The recording thread loops while this is true, so clearing it ends the loop.
	 */
	public static boolean is_recording = false;

	/**
	 * Each start names chunks chunk and chunk+1 and then advances by 2, so the first start uses _1
	 * and _2 and leaves 3.
	 */
	private int chunk = 1;

	int frame_count = 0;
	private String _recordingName = null;
	private Context _context = null;
	private byte[] _yuv = null;

	public class VideoInfo {
		int[] data;
		long time_stamp;
	}

	private List<VideoInfo> _queueVideo = new ArrayList<VideoInfo>();
	private List<short[]> _queueAudio = new ArrayList<short[]>();
	private Thread _recordingThread = null;

	private Object _audioLocker = new Object();
	private Object _videoLocker = new Object();

	private boolean bGotFirstFrame = false;

	Runnable RecordingRunnable = new Runnable() {

		@Override
		public void run() {
			// Each pass takes at most one video frame and one audio buffer, and it spins when both
			// queues are empty.
			while (is_recording) {
				synchronized (_videoLocker) {
					if (_queueVideo.size() > 0) {
						VideoInfo info = _queueVideo.remove(0);
						// When the copy failed, data is null and the previous _yuv contents are
						// written again under this timestamp.
						if (info.data != null) {
							Convertor.encodeYUV420SP(_yuv, info.data,
									output_width, output_height);
						}
						ffencoder
								.writeVideoFrame(_yuv, info.time_stamp);
						info.data = null;
					}
				}
				synchronized (_audioLocker) {
					if (_queueAudio.size() > 0) {
						short[] audio_frame_data = _queueAudio.remove(0);
						if (audio_frame_data != null) {
							ffencoder.writeAudioFrame(audio_frame_data,
									audio_frame_data.length);
						}
					}
				}
			}
		}
	};

	private void initializeRecorder() {
		chunk = 1;
	}

	@SuppressLint("NewApi")
	public boolean startRecording(Context ctx, String output_filename, int width, int height) throws Exception {
		boolean b_result = false;
		
		// Get output folder
		File dcim = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/RecorderVideos");
		String output_folder = dcim.toString();
		File folder = new File(output_folder);
		if (!folder.exists()) {
			folder.mkdir();
		}

		// A zero dimension or a folder that still doesn't exist returns false without touching the
		// encoder or starting a thread.
		if(width != 0 && height != 0 && folder.exists())
		{
			output_width = width;
			output_height = height;
			ffencoder = new FFNewChunkedAudioVideoEncoder();
			initializeRecorder();
			_recordingName = output_folder + "/" + output_filename + file_ext;
			// For "clip" this gives clip.mp4, clip_1.mp4 and clip_2.mp4 in the folder. The
			// returned value becomes the audio frame size reported by getAudioFrameSize.
			num_samples = ffencoder.initializeEncoder(_recordingName,  output_folder + "/" + output_filename + "_" + String.valueOf(chunk) + file_ext,  output_folder + "/" + output_filename + "_" + String.valueOf(chunk+1) + file_ext, output_width, output_height, fps);
			chunk += 2;
			_context = ctx;
			bGotFirstFrame = false;	
			is_recording = true;
			
			if (_yuv != null) {
				_yuv = null;
			}
			// YUV420SP needs width*height luma bytes plus half as many chroma bytes, so 320x240
			// needs 115200 bytes.
			_yuv = new byte[width * height * 3 / 2];
			
			if (_recordingThread != null) {
				_recordingThread = null;
			}
			_recordingThread = new Thread(RecordingRunnable);
			_recordingThread.start();
			b_result = true;
		}
		return b_result;
	}

	public void writeVideoFrame(int[] frame_data, long time_stamp) {
		if (is_recording) {
			synchronized (_videoLocker) {
				VideoInfo info = new VideoInfo();
				try {
					info.data = Arrays.copyOf(frame_data, frame_data.length);
				} catch (OutOfMemoryError oome) {
					info.data = null;
					System.gc();
				}
				info.time_stamp = time_stamp;
				_queueVideo.add(info);
				bGotFirstFrame = true;
			}
		}
	}

	public void writeAudioFrame(short[] audio_frame_data, int audio_frame_size) {
		if (is_recording && bGotFirstFrame) {
			synchronized (_audioLocker) {
				short[] audio = null;
				try {
					// Only the first audio_frame_size samples are kept. A null from a failed copy
					// is still queued and is skipped when drained.
					audio = Arrays.copyOf(audio_frame_data, audio_frame_size);
				} catch (OutOfMemoryError oome) {
					audio = null;
					System.gc();
				}
				_queueAudio.add(audio);
			}
		}
	}

	public void stopRecording() {
		is_recording = false;
		if (_recordingThread != null) {
			try {
				// Joining first means the thread has finished its last write before the leftover
				// frames are written below.
				_recordingThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		synchronized (_videoLocker) {
			while (_queueVideo.size() > 0) {
				VideoInfo info = _queueVideo.remove(0);
				if (info.data != null) {
					Convertor.encodeYUV420SP(_yuv, info.data, output_width,
							output_height);
				}
				ffencoder.writeVideoFrame(_yuv, info.time_stamp);
				info.data = null;
			}
		}
		synchronized (_audioLocker) {
			while (_queueAudio.size() > 0) {
				short[] audio_frame_data = _queueAudio.remove(0);
				if (audio_frame_data != null) {
					ffencoder.writeAudioFrame(audio_frame_data, audio_frame_data.length);
				}
			}
		}
		ffencoder.finalizeEncoder(1);
		if (_context != null) {
			// Trigger video file scanner
			Intent mediaScanIntent = new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			File file = new File(_recordingName);
			Uri contentUri = Uri.fromFile(file);
			mediaScanIntent.setData(contentUri);
			// This broadcast asks the media scanner to index the main file only, not the chunk
			// files.
			_context.sendBroadcast(mediaScanIntent);
		}
		_recordingThread = null;
		_yuv = null;
		System.gc();
	}
	
	/**
	 * Holds zero until a start with valid dimensions sets it from the encoder.
	 */
	public int getAudioFrameSize(){
		return num_samples;
	}
}
