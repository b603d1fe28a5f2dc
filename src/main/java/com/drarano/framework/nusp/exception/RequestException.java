/*
 * Checked exception with an optional message passed to Exception's constructor.
 */
package com.drarano.framework.nusp.exception;

public class RequestException extends Exception {
	public RequestException() {
		super();
	}
	
	public RequestException(String error) {
		super(error);
	}
}
