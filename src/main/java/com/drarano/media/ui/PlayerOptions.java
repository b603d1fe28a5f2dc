package com.drarano.media.ui;

import com.drarano.Decoder.Video.DecoderFactory;

import java.util.HashMap;

/**
 * Plain holder of player settings. Fields are package-private, so classes in this package read
 * them directly. Defaults: 50x50 video size, H264, STREAMING, LOCAL_FILE, 30 fps, no
 * autoplay or looping.
 */
public class PlayerOptions
{
	public enum SourceType {
		LOCAL_FILE,			// Local file with system path
		RESOURCE_ASSET		// APK internal file
	}
	
	public enum StreamMode {
		STREAMING,		// input is stream data
		FILE,			// input is file stream
		INPUTSTREAM,
        FILE_EX
	}
	
	public enum ImageFormat {
		JPEG,
		PNG
	}
	
	public boolean isAutoPlay() {
		return autoPlay;
	}
	
	public long getFrameRate() {
		return frameRate;
	}
	
	public void setDataSource(String url) {
		dataSource = url;
	}
	
	public void setSourceName(String connName) {
		sourceName = connName;
	}
	
	public int getVideoWidth() {
		return videoWidth;
	}
	
	public void setVideoWidth(int width) {
		this.videoWidth = width;
	}
	
	public int getVideoHeight() {
		return videoHeight;
	}
	
	public void setVideoHeight(int height) {
		this.videoHeight = height;
	}
	
	public DecoderFactory.CodecType getCodec() {
		return codec;
	}
	
	public void setCodec(DecoderFactory.CodecType codec) {
		this.codec = codec;
	}
	
	public void setMode(StreamMode mode) {
		this.mode = mode;
	}
	
	public void setRotation(int rotation) {
		this.rotation = rotation;
	}
	
	public void setLooping(boolean loop) {
		this.looping = loop;
	}
	
	/**
	 * dataSource and sourceName start as empty strings, not null. headers stays null until
	 * assigned.
	 */
	String dataSource = "";
	String sourceName = "";
	SourceType sourceType;
	int videoWidth;
	int videoHeight;
	int rotation;
	DecoderFactory.CodecType codec;
	StreamMode mode;
	boolean autoPlay;
	boolean looping;
	long frameRate;
	HashMap<String, String> headers;
	
	public PlayerOptions() {
		videoWidth = 50;
		videoHeight = 50;
		codec = DecoderFactory.CodecType.H264;
		mode = StreamMode.STREAMING;
		sourceType = SourceType.LOCAL_FILE;
		looping = false;
		autoPlay = false;
		frameRate = 30;
	}
}
