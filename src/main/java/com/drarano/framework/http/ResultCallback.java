/*
 * Single-method interface through which a Result is handed to a listener.
 */
package com.drarano.framework.http;

public interface ResultCallback {
	void onResult(Result result);
}
