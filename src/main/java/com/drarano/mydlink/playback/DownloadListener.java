/*
 * Receives a download's outcome: onError with a status code or -1, and onFinish at the end.
 */
package com.drarano.mydlink.playback;

public interface DownloadListener {
	void onFinish();
	void onError(int error);
}
