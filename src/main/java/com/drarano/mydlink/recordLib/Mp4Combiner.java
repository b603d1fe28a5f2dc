/*
 * combine reads the whole H.264 file, cuts it into NAL units with splitNalUnits, groups them into
 * access units that each carry a key-frame flag, and then writes them through a MediaMuxer. The
 * audio track's samples are copied from a MediaExtractor with their own timestamps. Native
 * resources are released on every path.
 */
package com.drarano.mydlink.recordLib;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Joins a recorded clip into one MP4 file: the raw H.264 stream a live view records (Annex B, NAL
 * units behind start codes) and, when its path is not empty, the AAC track that
 * AudioEncoder.encodeAac wrote. The video's SPS and PPS become the track's codec data; its
 * access units are spread evenly over the clip's length in seconds. Returns 0 on success, -1 on
 * failure, as the record callers expect.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class Mp4Combiner {
	/**
	 * Used only when seconds is 0 or less, which spaces units 1,000,000 / 15 = 66,666 µs apart.
	 */
	private static final int DEFAULT_FPS = 15;

	public int combine(String h264Path, String aacPath, String mp4Path, int width, int height, int seconds) {
		MediaMuxer muxer = null;
		MediaExtractor audio = null;
		try {
			List<byte[]> nals = splitNalUnits(readFile(new File(h264Path)));
			byte[] sps = null;
			byte[] pps = null;
			List<ByteArrayOutputStream> units = new ArrayList<ByteArrayOutputStream>();
			List<Boolean> keys = new ArrayList<Boolean>();
			ByteArrayOutputStream unit = null;
			boolean unitHasSlice = false;
			for (byte[] nal : nals) {
				// The low five bits of the NAL header give its type: 7 SPS, 8 PPS, 5 IDR slice, 1
				// other slice.
				int type = nal[0] & 0x1F;
				// Only the first SPS and PPS become codec data, but every copy still goes into the
				// units.
				if (type == 7 && sps == null) {
					sps = nal;
				} else if (type == 8 && pps == null) {
					pps = nal;
				}
				boolean slice = type == 1 || type == 5;
				// A set top bit means first_mb_in_slice is 0, so this slice opens a new picture.
				boolean firstSliceOfPicture = slice && nal.length > 1 && (nal[1] & 0x80) != 0;
				// Example: SPS, PPS, IDR, then a slice with the top bit set gives two units, [SPS
				// PPS IDR] and [slice].
				if (unit == null || (unitHasSlice && (!slice || firstSliceOfPicture))) {
					unit = new ByteArrayOutputStream();
					units.add(unit);
					keys.add(Boolean.FALSE);
					unitHasSlice = false;
				}
				// Each NAL gets a four-byte start code, so the samples stay in Annex B form.
				unit.write(new byte[] {0, 0, 0, 1});
				unit.write(nal);
				if (slice) {
					unitHasSlice = true;
				}
				if (type == 5) {
					keys.set(keys.size() - 1, Boolean.TRUE);
				}
			}
			// Nothing is written when no units were found or either parameter set is missing.
			if (units.isEmpty() || sps == null || pps == null) {
				return -1;
			}

			muxer = new MediaMuxer(mp4Path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			MediaFormat videoFormat = MediaFormat.createVideoFormat("video/avc", width, height);
			videoFormat.setByteBuffer("csd-0", ByteBuffer.wrap(withStartCode(sps)));
			videoFormat.setByteBuffer("csd-1", ByteBuffer.wrap(withStartCode(pps)));
			int videoTrack = muxer.addTrack(videoFormat);

			int audioTrack = -1;
			if (aacPath != null && aacPath.length() > 0) {
				audio = new MediaExtractor();
				audio.setDataSource(aacPath);
				// The AAC file's first track is taken as the audio.
				audio.selectTrack(0);
				audioTrack = muxer.addTrack(audio.getTrackFormat(0));
			}
			// MediaMuxer needs every track added before start.
			muxer.start();

			// Example: 10 seconds and 300 units give 333,333 µs per unit; the long literal keeps
			// the product from overflowing int.
			long frameTimeUs = seconds > 0 ? seconds * 1000000L / units.size() : 1000000L / DEFAULT_FPS;
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			for (int i = 0; i < units.size(); i++) {
				byte[] data = units.get(i).toByteArray();
				info.set(0, data.length, i * frameTimeUs,
						keys.get(i) ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
				muxer.writeSampleData(videoTrack, ByteBuffer.wrap(data), info);
			}

			if (audioTrack >= 0) {
				ByteBuffer buffer = ByteBuffer.allocate(256 * 1024);
				int size;
				// readSampleData returns a negative size once the extractor runs out of samples.
				while ((size = audio.readSampleData(buffer, 0)) >= 0) {
					info.set(0, size, audio.getSampleTime(), audio.getSampleFlags());
					muxer.writeSampleData(audioTrack, buffer, info);
					audio.advance();
				}
			}
			muxer.stop();
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			if (muxer != null) {
				try {
					muxer.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (audio != null) {
				audio.release();
			}
		}
	}

	private static byte[] withStartCode(byte[] nal) {
		byte[] out = new byte[nal.length + 4];
		// The new array is already zero, so only the last byte is set, giving 00 00 00 01.
		out[3] = 1;
		System.arraycopy(nal, 0, out, 4, nal.length);
		return out;
	}

	/**
	 * The NAL units of an Annex B stream, without their start codes.
	 */
	static List<byte[]> splitNalUnits(byte[] stream) {
		List<byte[]> nals = new ArrayList<byte[]>();
		int start = -1;
		int i = 0;
		// Looks for the three-byte code 00 00 01, which also matches the end of a four-byte code.
		while (i + 2 < stream.length) {
			if (stream[i] == 0 && stream[i + 1] == 0 && stream[i + 2] == 1) {
				if (start >= 0) {
					int end = i;
					// Drops trailing zeros, such as the first zero of a four-byte code; for
					// example, 67 AB 00 00 00 01 keeps only 67 AB.
					while (end > start && stream[end - 1] == 0) {
						end--;
					}
					if (end > start) {
						nals.add(copy(stream, start, end));
					}
				}
				i += 3;
				start = i;
			} else {
				i++;
			}
		}
		// The last NAL runs to the end of the stream. Bytes before the first start code are never
		// kept, and a stream with no start code yields an empty list.
		if (start >= 0 && start < stream.length) {
			nals.add(copy(stream, start, stream.length));
		}
		return nals;
	}

	private static byte[] copy(byte[] b, int from, int to) {
		byte[] out = new byte[to - from];
		System.arraycopy(b, from, out, 0, out.length);
		return out;
	}

	private static byte[] readFile(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[64 * 1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
