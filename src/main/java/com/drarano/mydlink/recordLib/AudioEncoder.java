/*
 * Turns raw PCM audio into playable files and joins an audio track with a video track using the
 * Android media APIs. writeWavFile puts a 44-byte little-endian RIFF/WAVE header in front of a PCM
 * file. encodeAac feeds PCM through a MediaCodec AAC encoder and writes the encoded frames into an
 * MPEG-4 file with MediaMuxer. muxAudioVideo copies the samples of track 0 of a video file and
 * track 0 of an audio file into one MPEG-4 file. The sample rate, bit rate and channel count given
 * to the constructor feed both the WAV header and the encoder format, and failures are printed
 * rather than thrown.
 */
package com.drarano.mydlink.recordLib;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class AudioEncoder {
	private final String mimeType = "audio/mp4a-latm";
	private int sampleRate = 44100;
	private int channels = 1;
	/**
	 * Serves as bits per sample in writeWavFile and as the encoder bit rate in encodeAac, so one
	 * value has two meanings.
	 */
	private int bitRate = 16;
	private ArrayList<byte[]> pendingBuffers;

	public AudioEncoder(int sampleRate, int bitRate, int channels) {
		this.sampleRate = sampleRate;
		this.bitRate = bitRate;
		this.channels = channels;
	}

	public void writeWavFile(File fileIn, File fileOut) {
		DataOutputStream output = null;
		try {
			byte[] data = readFileBytes(fileIn);

			int fileSize = data.length;
			int sr = sampleRate;
			short ch = (short) channels;
			int br = bitRate;

			// For 8000 Hz, one channel and 16 bits, byteRate is 8000 * 1 * 16 / 8 = 16000 bytes
			// per second and blockAlign is 2 * 1 = 2 bytes per frame.
			int byteRate = sr * ch * br / 8;
			short blockAlign = (short) ((short) (br / 8) * ch);
			short bitsPerSample = (short) br;

			FileOutputStream outStream = new FileOutputStream(fileOut);
			BufferedOutputStream bufferedStream = new BufferedOutputStream(outStream);
			output = new DataOutputStream(bufferedStream);
			output.writeBytes("RIFF");
			// DataOutputStream writes big-endian, so each header number is byte-reversed into the
			// little-endian order WAV needs; 36 counts the header bytes after this field besides
			// the data: "WAVE", the 24-byte fmt chunk and the 8-byte data chunk header.
			output.writeInt(Integer.reverseBytes(36 + fileSize)); // ChunkSize
			output.writeBytes("WAVE");
			output.writeBytes("fmt ");
			output.writeInt(Integer.reverseBytes(16)); // Subchunk1Size
			// Format code 1 marks uncompressed PCM in the WAV fmt chunk.
			output.writeShort(Short.reverseBytes((short) 1)); // AudioFormat
			output.writeShort(Short.reverseBytes(ch)); // NumChannels
			output.writeInt(Integer.reverseBytes(sr)); // SampleRate
			output.writeInt(Integer.reverseBytes(byteRate)); // ByteRate
			output.writeShort(Short.reverseBytes(blockAlign)); // BlockAlign
			output.writeShort(Short.reverseBytes(bitsPerSample)); // BitsPerSample
			output.writeBytes("data");
			output.writeInt(Integer.reverseBytes(fileSize)); // Subchunk2Size
			output.write(data);

			output.flush();
			output.close();
		} catch (Exception e) {
			// On failure the stream is still closed so the handle is not held; whatever was
			// written stays in the output file.
			try {
				if (output != null) {
					output.flush();
					output.close();
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			e.printStackTrace();
		}
	}

	/**
	 * Allocates one array of the file's length and fills it in reads of at most 0x80000 bytes; if
	 * the stream ends before the array is full, it throws instead of returning a short buffer.
	 */
	private byte[] readFileBytes(File buf) throws IOException {
		InputStream inputStream = new FileInputStream(buf);
		try {
			byte[] bytes = new byte[(int) buf.length()];
			int offset = 0;
			int numRead = 0;
			while (offset < bytes.length && (numRead = inputStream.read(bytes, offset, Math.min(bytes.length - offset, 0x80000))) >= 0) {
				offset += numRead;
			}
			if (offset < bytes.length) {
				throw new IOException("Could not completely read file " + buf.getName());
			}
			return bytes;
		} finally {
			inputStream.close();
		}
	}

	/**
	 * Returns the percentage of input bytes submitted to the encoder, rounded, or 0 if an
	 * exception comes before the first pass ends. Each pass first fills every free input buffer
	 * without waiting (timeout 0), then drains every ready output buffer, and passes repeat until
	 * an output buffer's flags equal END_OF_STREAM.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public int encodeAac(File input, String outputPath) {
		this.pendingBuffers = new ArrayList<byte[]>();
		int trackIndex = 0;
		MediaMuxer muxer = null;
		FileInputStream fis = null;
		MediaCodec encoder = null;
		int totalrate = 0;
		int progress = 0;
		try {
			fis = new FileInputStream(input);
			muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			MediaFormat outputFormat = MediaFormat.createAudioFormat(mimeType, sampleRate, channels);
			outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
			outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
			encoder = MediaCodec.createEncoderByType(mimeType);
			encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			encoder.start();
			ByteBuffer[] encoderInputBuffers = encoder.getInputBuffers();
			ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
			boolean sawInputEOS = false;
			// Scratch array that PCM bytes pass through on their way into an encoder input buffer.
			byte[] inPcm = new byte[sampleRate * 2];
			double nowTime = 0;
			int nn;
			do {
				nn = 0;
				while (sawInputEOS == false && nn != -1) {
					nn = encoder.dequeueInputBuffer(0);
					if (nn >= 0) {
						ByteBuffer dstBuf = encoderInputBuffers[nn];
						dstBuf.clear();
						int read = fis.read(inPcm, 0, dstBuf.limit());
						if (read == -1) {
							// An empty buffer flagged END_OF_STREAM tells the encoder no input
							// remains; from then on passes only drain output.
							encoder.queueInputBuffer(nn, 0, 0, (long) nowTime, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							sawInputEOS = true;
						} else {
							totalrate += read;
							dstBuf.put(inPcm, 0, read);
							encoder.queueInputBuffer(nn, 0, read, (long) nowTime, 0);

							// Converts bytes queued so far into a timestamp in microseconds for
							// the next buffer, taking 2 bytes per sample: 16000 bytes mono at 8000
							// Hz gives 8000 frames, so 1000000 µs.
							nowTime = 1000000l * (totalrate / (2 * channels)) / sampleRate;
						}
					}
				}
				nn = 0;
				while (nn != -1) {
					nn = encoder.dequeueOutputBuffer(bufferInfo, 0);
					if (nn >= 0) {
						ByteBuffer outBuf = encoderOutputBuffers[nn];
						outBuf.position(bufferInfo.offset);
						outBuf.limit(bufferInfo.offset + bufferInfo.size);
						// Codec-config buffers are dropped because the muxer receives that data
						// through the output format passed to addTrack.
						if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 && bufferInfo.size != 0) {
							encoder.releaseOutputBuffer(nn, false);
						} else {
							muxer.writeSampleData(trackIndex, encoderOutputBuffers[nn], bufferInfo);
							encoder.releaseOutputBuffer(nn, false);
						}
					} else if (nn == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						// This event comes before the first encoded frame; the track must be added
						// and the muxer started here, or writeSampleData would fail.
						MediaFormat format = encoder.getOutputFormat();
						trackIndex = muxer.addTrack(format);
						muxer.start();
					}
				}
				// For example, 40000 of 80000 input bytes gives 50.
				progress = (int) Math.round((float) totalrate / input.length() * 100.0);
			} while (bufferInfo.flags != MediaCodec.BUFFER_FLAG_END_OF_STREAM);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (null != fis) {
					fis.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// stop can throw if the encoder never started, so it is guarded and release still
			// runs.
			if (null != encoder) {
				try {
					encoder.stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
				encoder.release();
			}
			if (null != muxer) {
				releaseMuxer(muxer);
			}
		}
		return progress;
	}

	/**
	 * Returns 0 once every video sample and then every audio sample has been written and the muxer
	 * stopped, or -1 on any exception. Only track 0 of each input is used.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public int muxAudioVideo(String video, String audio, String outFile) {
		// Each sample is read into its buffer starting this many bytes in, and BufferInfo.offset
		// tells the muxer where the sample begins.
		int S = 100;
		int startFrom = 0;
		File source = null;
		MediaExtractor videoExt = null;
		MediaExtractor audioExt = null;
		MediaMuxer muxer = null;
		try {
			source = new File(outFile);
			source.createNewFile();
			videoExt = new MediaExtractor();
			videoExt.setDataSource(video);
			audioExt = new MediaExtractor();
			audioExt.setDataSource(audio);
			muxer = new MediaMuxer(outFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			videoExt.selectTrack(0);
			MediaFormat videoFormat = videoExt.getTrackFormat(0);
			int videoTrack = muxer.addTrack(videoFormat);

			audioExt.selectTrack(0);
			MediaFormat audioFormat = audioExt.getTrackFormat(0);
			int audioTrack = muxer.addTrack(audioFormat);

			boolean sawEOS = false;
			int frameCount = 0;
			int offset = S;
			int sampleSize = 256 * 1024;
			ByteBuffer videoBuf = ByteBuffer.allocate(sampleSize);
			ByteBuffer audioBuf = ByteBuffer.allocate(sampleSize);
			MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
			MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();
			// Both extractors start from time 0 at the nearest sync sample.
			videoExt.seekTo(startFrom, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
			audioExt.seekTo(startFrom, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
			muxer.start();
			while (!sawEOS) {
				videoBufferInfo.offset = offset;
				videoBufferInfo.size = videoExt.readSampleData(videoBuf, offset);
				// readSampleData returns a negative size when no samples remain, which ends this
				// loop.
				if (videoBufferInfo.size < 0 || audioBufferInfo.size < 0) {
					sawEOS = true;
					videoBufferInfo.size = 0;
				} else {
					videoBufferInfo.presentationTimeUs = videoExt.getSampleTime();
					// Maps the extractor's sync flag to the codec sync flag so the muxer marks key
					// frames.
					videoBufferInfo.flags = (videoExt.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_SYNC_FRAME : 0;
					muxer.writeSampleData(videoTrack, videoBuf, videoBufferInfo);
					videoExt.advance();
					frameCount++;
				}
			}
			sawEOS = false;
			frameCount = 0;
			while (!sawEOS) {
				frameCount++;
				audioBufferInfo.offset = offset;
				audioBufferInfo.size = audioExt.readSampleData(audioBuf, offset);
				if (videoBufferInfo.size < 0 || audioBufferInfo.size < 0) {
					sawEOS = true;
					audioBufferInfo.size = 0;
				} else {
					audioBufferInfo.presentationTimeUs = audioExt.getSampleTime();
					// Every audio sample is flagged as a sync frame.
					audioBufferInfo.flags = MediaCodec.BUFFER_FLAG_SYNC_FRAME;
					muxer.writeSampleData(audioTrack, audioBuf, audioBufferInfo);
					audioExt.advance();
				}
			}
			// The muxer is nulled after stop and release so the finally block does not release it
			// again.
			muxer.stop();
			muxer.release();
			muxer = null;
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (videoExt != null) {
				videoExt.release();
			}
			if (audioExt != null) {
				audioExt.release();
			}
			if (muxer != null) {
				releaseMuxer(muxer);
			}
		}
		return -1;
	}

	// A muxer that never started throws on stop; it is released all the same.
	private static void releaseMuxer(MediaMuxer muxer) {
		try {
			muxer.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		muxer.release();
	}
}
