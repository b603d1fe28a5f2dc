package com.drarano.framework.nusp.model;

/**
 * Settings for one stream. Text fields start as empty strings and the rates start at 0 until set.
 */
public class StreamSettings {
	/**
	 * Level constants range from 1 to 5.
	 */
	public static int LEVEL_1 = 1;
	public static int LEVEL_2 = 2;
	public static int LEVEL_3 = 3;
	public static int LEVEL_4 = 4;
	public static int LEVEL_5 = 5;
	

	private int index;
	private String codec = "";
	private String resolution = "";
	private int frameRate = 0;
	private int bitRate = 0;

	/**
	 * The device a firmware upgrade is tracked for (the remote list): its mydlink number is the index,
	 * its MAC the resolution (the path FWService sends), its name the codec.
	 */
	public String getMac() {
		return resolution;
	}

	public void setMac(String mac) {
		this.resolution = mac;
	}

	public int getMydlinkNo() {
		return index;
	}

	public void setMydlinkNo(int mydlinkNo) {
		this.index = mydlinkNo;
	}

	public String getName() {
		return codec;
	}

	public void setName(String name) {
		this.codec = name;
	}
	
	public String getCodec() {
		return codec;
	}
	public void setCodec(String codec) {
		this.codec = codec;
	}
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public String getResolution() {
		return resolution;
	}
	public void setResolution(String resolution) {
		this.resolution = resolution;
	}

	public int getFrameRate() {
		return frameRate;
	}

	public void setFrameRate(int frameRate) {
		this.frameRate = frameRate;
	}
	public int getBitRate() {
		return bitRate;
	}
	public void setBitRate(int bitRate) {
		this.bitRate = bitRate;
	}	
}
