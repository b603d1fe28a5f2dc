/*
 * Moves bytes from a partly filled buffer and an InputStream to a DataSink, skipping input bytes
 * where needed, and routes range callbacks through onDataInfo to onData, whose default does
 * nothing.
 */
package com.drarano.media.io;

import java.io.IOException;
import java.io.InputStream;

public abstract class StreamReader
{
	public StreamReader() 
	{
	}
	
	/**
	 * Reads and discards count - (len - offset) more bytes, reusing buf from index 0 in chunks of
	 * at most buf.length; e.g. len 10, offset 4, count 20 reads 14 bytes. Returns the last read's
	 * count, -1 at end of stream, or len when nothing had to be read.
	 */
	public int readFully(byte[] buf, int len, int offset, int count, InputStream inStream)
        throws IOException
    {
        int result = len;
        for (int remaining = count - (len - offset); remaining > 0; remaining -= result)
        {
            if (remaining > buf.length)
                result = inStream.read(buf);
            else
                result = inStream.read(buf, 0, remaining);

            if (result < 0) break;
        }

        return result;
    }
	
	/**
	 * Writes buf[offset, min(offset + count, len)) to sink, then copies the rest of count from
	 * inStream; e.g. len 100, offset 40, count 200 writes 60 buffered bytes and then reads 140. If
	 * offset is past len, offset - len input bytes are skipped first. Returns 0 for a null sink,
	 * otherwise the last read count (-1 at end of stream) or the buffered end index.
	 */
	public synchronized int readToSink(DataSink sink, byte[] buf, int len, int offset, int count, InputStream inStream)
		throws IOException
	{
		int result = 0;
		
		if (sink != null)
		{
		    if ((offset + count) < len)
		    	result = offset + count;
		    else
		        result = len;
		
		    if (result > offset)
		    {
		        sink.write(buf, offset, result - offset);
		        count -= (result - offset);
		    }
		    else if (offset - result > 0)
		        readFully(buf, 0, 0, offset - result, inStream);

		    while (count > 0)
		    {
		        if (count > buf.length)
		            result = inStream.read(buf);
		        else
		            result = inStream.read(buf, 0, count);

		        if (result < 0) break;

		        sink.write(buf, 0, result);
		        count -= result;
		    }
		}
		
		return result;
	}

	public void onData(StreamSource src, byte[] data)
	{
	}
	
	public void onDataRange(StreamSource src, byte[] data, int offset, int count)
	{
		DataInfo di = new DataInfo();
		di.setOffset(offset);
		di.setCount(count);
		
		onDataInfo(src, data, di);
	}
	
	public void onDataInfo(StreamSource src, byte[] data, DataInfo dataInfo)
	{
		onData(src, data);
	}
}
