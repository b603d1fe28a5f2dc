/*
 * Byte buffer over Apache's ByteArrayBuffer whose capacity is fixed at construction, with appends
 * that are rejected whole when they would exceed it. It can also copy out ranges and search for a
 * byte pattern.
 */
package com.drarano.mydlinkbaby.Utils;

import java.util.Arrays;

import org.apache.http.util.ByteArrayBuffer;

// Using Apache Http Client library.
/*
* Simple interface for a ByteArrayBuffer.
* Also add some function for finding data in the buffer.
*/
public class ByteArrayBufferEx {
	
	private ByteArrayBuffer _buff = null;
	private int _size = 0;
	
	public ByteArrayBufferEx (int size){
		_size = size;
		_buff = new ByteArrayBuffer (size);
	}
	
	public boolean appendData (String data){
		
		boolean result = false;		
		// Uses the platform default charset.
		byte[] array = data.getBytes();
		int count = array.length;
		
		// An append that would exceed the capacity is rejected whole; nothing is partly copied.
		if (_buff.length() + count <= _size){
			_buff.append (array, 0, count);
			result = true;
		}
		
		return result;
	}
	
	/**
	 * count is the number of bytes copied from the start of array; 0 or less appends nothing and
	 * returns false.
	 */
	public boolean appendData (byte[] array, int count){
		
		boolean result = false;
		
		if (count > 0 && _buff.length() + count <= _size){
			_buff.append (array, 0, count);
			result = true;
		}
		
		return result;	
	}
	
	public byte [] subdataWithAll (){	
		return _buff.toByteArray();
	}
	
	/**
	 * end is exclusive: with 10 bytes stored, (2, 5) returns bytes 2 to 4. An end past the stored
	 * length, or a start after end, returns null.
	 */
	public byte [] subdataWithRange (int start, int end){
		
		if (start <= end && end <= _buff.length()){
			byte [] array = _buff.toByteArray();
			return Arrays.copyOfRange(array, start, end);		
		}
		else{
			return null;
		}
	}
	
	/**
	 * Naive scan: after a partial match fails, scanning resumes one byte after where that match
	 * began. For buffer "aab" and pattern "ab", the try at index 0 fails on the second 'a', the
	 * scan restarts at index 1 and returns 1.
	 */
	public int findMatch (byte [] matchArray){
		
		if (matchArray != null){
			
			int matchPos = 0;
			int startPos = -1;
			int matchLen = matchArray.length;
			byte [] allBuffer = subdataWithAll();
			int allBufferLen = allBuffer.length;
			byte byteOfMatch = matchArray[matchPos];
			
			for (int i = 0; i < allBufferLen; i++){
				if (byteOfMatch == allBuffer[i]){
					if (matchPos == 0){
						startPos = i;
					}
					if (matchPos == matchLen-1){
						return startPos;
					}
					byteOfMatch = matchArray[++matchPos];
				}
				else{
					if (matchPos > 0){
						i = startPos;
					}
					startPos = -1;
					matchPos = 0;
					byteOfMatch = matchArray[matchPos];
				}	
			}

			// Reaching here means no full match, so a partial match at the end of the buffer still
			// gives -1.
			if (matchPos != matchLen){
				startPos = -1;
			}
			
			return startPos;
		}
		
		return -1;
	}
	
	public int length(){
		return _buff.length();
	}
	
	public void clearData (){
		_buff.clear();
	}
}
