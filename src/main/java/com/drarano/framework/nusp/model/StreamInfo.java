package com.drarano.framework.nusp.model;

/**
 * Name and path start as empty strings rather than null, and channel starts at 0.
 */
public class StreamInfo {

	private String name = "";
	private String path = "";
	private long size = 0;

	private int channel;

	/** the device a firmware upgrade or Wi-Fi change is tracked for (the remote list) */
	private String mac = "";
	private int mydlinkNo = 0;

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public int getMydlinkNo() {
		return mydlinkNo;
	}

	public void setMydlinkNo(int mydlinkNo) {
		this.mydlinkNo = mydlinkNo;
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
