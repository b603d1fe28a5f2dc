package net.jalrivo.openwatch2.recorder;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the native chunked audio/video MP4 encoder that ChunkedAudioVideoSoftwareRecorder
 * drives (no served package provides it). It is a plain stand-in, not an encoder: an MP4 encoder
 * would outgrow all its callers. It writes each YUV420SP video frame as it comes, uncompressed,
 * one after another, to the output file named first in initializeEncoder (the chunk files are
 * not used), and counts the audio samples it is given. finalizeEncoder closes the file.
 */
public class FFNewChunkedAudioVideoEncoder {
	// samples in one AAC frame, the audio frame size the recorder asks its callers for
	private static final int AUDIO_FRAME_SAMPLES = 1024;

	private OutputStream output;
	private long videoFrames;
	private long audioSamples;

	public int initializeEncoder(String outputFile, String chunkFile1, String chunkFile2,
			int width, int height, int fps) {
		try {
			output = new BufferedOutputStream(new FileOutputStream(outputFile));
		} catch (IOException e) {
			output = null;
		}
		videoFrames = 0;
		audioSamples = 0;
		return AUDIO_FRAME_SAMPLES;
	}

	public void writeVideoFrame(byte[] yuv, long timeStamp) {
		if (output != null && yuv != null) {
			try {
				output.write(yuv);
				videoFrames++;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void writeAudioFrame(short[] samples, int count) {
		audioSamples += count;
	}

	public void finalizeEncoder(int mode) {
		if (output != null) {
			try {
				output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			output = null;
		}
	}

}
