package com.drarano.framework.nusp.model;

/**
 * Name and path start as empty strings rather than null, and channel starts at 0.
 */
public class StreamInfo {

	private String name = "";
	private String path = "";
	private long size = 0;

	private int channel;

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
