package com.drarano.media.io;

/**
 * The range of a data block that holds the payload: offset and byte count.
 */
public class DataInfo
{
	private int offset;
	private int count;

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public void setCount(int count)
	{
		this.count = count;
	}
}
