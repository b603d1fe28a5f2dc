package net.jalrivo.openwatch2.recorder;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.containers.mp4.muxer.PCMMP4MuxerTrack;

/**
 * Replacement for the native chunked audio/video MP4 encoder that ChunkedAudioVideoSoftwareRecorder
 * drives (no served package provides it). It hands the work on to jcodec (org.jcodec:jcodec):
 * each YUV420SP (NV21) frame is encoded to H.264 by jcodec's H264Encoder, the sound goes in as a
 * 16 kHz 16-bit mono PCM track (the rate the app's player plays; added with the first sound), and
 * jcodec's MP4Muxer writes both to the output file named first in initializeEncoder (the chunk
 * files are not used). A frame lasts until the next one's time stamp (microseconds), the last one
 * 1/fps. finalizeEncoder writes the MP4 header and closes the file.
 */
public class FFNewChunkedAudioVideoEncoder {
	// samples in one AAC frame, the audio frame size the recorder asks its callers for
	private static final int AUDIO_FRAME_SAMPLES = 1024;
	private static final int AUDIO_RATE = 16000;

	private SeekableByteChannel channel;
	private MP4Muxer muxer;
	private MuxerTrack videoTrack;
	private PCMMP4MuxerTrack audioTrack;
	private H264Encoder encoder;
	private Picture picture;
	private ByteBuffer encodeBuffer;
	private Packet pending;
	private long firstTimeStamp;
	private int width, height, fps;

	public synchronized int initializeEncoder(String outputFile, String chunkFile1, String chunkFile2,
			int width, int height, int fps) {
		this.width = width;
		this.height = height;
		this.fps = fps;
		try {
			channel = NIOUtils.writableChannel(new File(outputFile));
			muxer = MP4Muxer.createMP4MuxerToChannel(channel);
			videoTrack = muxer.addVideoTrack(Codec.H264,
					VideoCodecMeta.createSimpleVideoCodecMeta(new Size(width, height), ColorSpace.YUV420J));
			encoder = H264Encoder.createH264Encoder();
			picture = Picture.create(width, height, ColorSpace.YUV420J);
			encodeBuffer = ByteBuffer.allocate(encoder.estimateBufferSize(picture));
		} catch (IOException e) {
			e.printStackTrace();
			muxer = null;
		}
		audioTrack = null;
		pending = null;
		return AUDIO_FRAME_SAMPLES;
	}

	public synchronized void writeVideoFrame(byte[] yuv, long timeStamp) {
		if (muxer == null || yuv == null)
			return;
		// jcodec keeps samples as signed bytes (value - 128), chroma in separate planes
		byte[] y = picture.getPlaneData(0), u = picture.getPlaneData(1), v = picture.getPlaneData(2);
		int frameSize = width * height;
		for (int i = 0; i < frameSize; i++)
			y[i] = (byte) (yuv[i] - 128);
		for (int i = 0; i < u.length; i++) {
			v[i] = (byte) (yuv[frameSize + 2 * i] - 128);
			u[i] = (byte) (yuv[frameSize + 2 * i + 1] - 128);
		}
		encodeBuffer.clear();
		VideoEncoder.EncodedFrame frame = encoder.encodeFrame(picture, encodeBuffer);
		ByteBuffer data = NIOUtils.clone(frame.getData());
		if (pending == null)
			firstTimeStamp = timeStamp;
		long pts = timeStamp - firstTimeStamp;
		try {
			flushPending(pts);
		} catch (IOException e) {
			e.printStackTrace();
		}
		pending = Packet.createPacket(data, pts, 1000000, 0, 0,
				frame.isKeyFrame() ? Packet.FrameType.KEY : Packet.FrameType.INTER, null);
	}

	public synchronized void writeAudioFrame(short[] samples, int count) {
		if (muxer == null)
			return;
		ByteBuffer pcm = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < count; i++)
			pcm.putShort(samples[i]);
		pcm.flip();
		try {
			// the track is added with the first sound, so a recording without sound has none
			if (audioTrack == null)
				audioTrack = muxer.addPCMAudioTrack(AudioFormat.MONO_S16_LE(AUDIO_RATE));
			audioTrack.addSamples(pcm);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public synchronized void finalizeEncoder(int mode) {
		if (muxer == null)
			return;
		try {
			if (pending != null)
				flushPending(pending.pts + 1000000 / fps);
			muxer.finish();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			NIOUtils.closeQuietly(channel);
			muxer = null;
		}
	}

	// writes the held frame, now that the next one's time (its end) is known
	private void flushPending(long end) throws IOException {
		if (pending != null) {
			pending.setDuration(Math.max(1, end - pending.pts));
			videoTrack.addFrame(pending);
		}
	}

}
