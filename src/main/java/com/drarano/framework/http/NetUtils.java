package com.drarano.framework.http;

import java.io.IOException;
import java.io.InputStream;

public class NetUtils
{
	public static int readFully(InputStream input, byte[] buffer) throws IOException
	{
		return readFully(input, buffer, 0, buffer.length);
	}
	
	public static int readFully(InputStream input, byte[] buffer, int offset, int length) throws IOException 
	{
	    
	    int readLen = 0;
	    int totalReadLen = 0;
	    if (input == null || buffer == null)
	    {
	        throw new IOException("stream or buffer is null!!!");
	    }

	    // Loops because one read may return fewer bytes than asked; if the stream ends before
	    // length bytes arrive, -1 is returned even when some bytes were already stored.
	    for (totalReadLen = 0; totalReadLen < length; totalReadLen += readLen)
	    {
	    	readLen = input.read(buffer, offset + totalReadLen, length - totalReadLen);
	    	
	    	if (readLen < 0)
	    	{
	    		totalReadLen = -1;
	    		break;
	    	}
	    }
	    
	    return totalReadLen;
	}
	
	public static String buildHttpUrl(String domain)
	{
		String httpUrl = "";
		String[] temp = null;
		
		domain = domain.toLowerCase();
		temp = domain.split("\\.", 2);
		if (temp != null && temp.length == 2)
		{
			httpUrl = "http://" + temp[1].replace("/", "");
		}
		
		return httpUrl;
	}
}
