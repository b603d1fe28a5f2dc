package com.drarano.mydlink.net;

public class ByteSearch {

	/**
	 * @param data
	 *            data
	 * @param pattern
	 *            pattern need to search
	 * @param start
	 *            index to start search
	 * @return founded index position, -1 means not found
	 */
	public static int indexOf(byte[] data, byte[] pattern, int start) {
		int foundStart = -1;
		int end = data.length - pattern.length;
		int i;
		boolean found;
		i = start;
		while (i <= end) {
			found = false;
			// An empty pattern matches where the search starts.
			if (pattern.length == 0 || data[i] == pattern[0]) {
				found = true;
				int j;
				for (j = 1; j < pattern.length; j++) {
					if (data[i + j] != pattern[j]) {
						found = false;
						break;
					}
				}
			}
			if (found) {
				// the index is matched all
				foundStart = i;
				break;
			}
			i++;
		}

		return foundStart;
	}
}
