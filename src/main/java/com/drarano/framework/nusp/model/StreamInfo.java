package com.drarano.framework.nusp.model;

/**
 * Name and path start as empty strings rather than null, and channel starts at 0.
 */
public class StreamInfo {

	private String name = "";
	private String path = "";
	private long size = 0;

	private int channel;

	/** The device a Wi-Fi change is tracked for (the remote list): its mydlink number is the channel, its MAC the path. */
	public String getMac() {
		return path;
	}

	public void setMac(String mac) {
		this.path = mac;
	}

	public int getMydlinkNo() {
		return channel;
	}

	public void setMydlinkNo(int mydlinkNo) {
		this.channel = mydlinkNo;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public int getChannel() {
		return channel;
	}
	public void setChannel(int channel) {
		this.channel = channel;
	}

	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
}
