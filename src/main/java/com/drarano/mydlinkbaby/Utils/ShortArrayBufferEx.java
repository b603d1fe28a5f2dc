/*
 * Fixed-capacity accumulator of short values on a ShortBuffer whose write position serves as the
 * filled length; appends go in whole or not at all, reads copy out of the backing array, and
 * clearData rewinds for reuse.
 */
package com.drarano.mydlinkbaby.Utils;

import java.nio.Buffer;
import java.nio.ShortBuffer;
import java.util.Arrays;

public class ShortArrayBufferEx {
	private ShortBuffer _buff = null;
	private int _size = 0;

	public ShortArrayBufferEx(int buffsize) {
		_size = buffsize;
		_buff = ShortBuffer.allocate(buffsize);
	}

	public boolean appendData(short[] data) {
		boolean result = false;
		int len = data.length;

		// Empty input, or input that would exceed capacity, is rejected and nothing is written:
		// with capacity 10 and 7 filled, a 4-element array returns false.
		if ((len + length() <= _size) && len > 0) {
			_buff.put(data);
			result = true;
		}

		return result;
	}

	public boolean appendData(short[] data, int len) {
		boolean result = false;

		if (len > 0 && len + length() <= _size) {
			_buff.put(data, 0, len);
			result = true;
		}

		return result;
	}

	public short[] subdataWithAll() {
		int len = length();

		return subdataWithRange(0, len);
	}

	public short[] subdataWithRange(int iStart, int iEnd) {
		// With 10 values filled, (2, 5) yields 3 values and (0, 12) yields null.
		if ((iStart <= iEnd) && (iEnd <= length())) {
			short[] midresult = Arrays.copyOfRange(_buff.array(), iStart, iEnd);

			return midresult;
		}

		return null;
	}

	public int length() {
		return _buff.position();
	}

	public void clearData() {
		((Buffer) _buff).clear();
	}
}
