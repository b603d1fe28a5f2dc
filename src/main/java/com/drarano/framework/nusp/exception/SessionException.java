/*
 * Plain checked exception with only a no-argument constructor and no message.
 */
package com.drarano.framework.nusp.exception;

public class SessionException extends Exception {

	public SessionException() {
		super();
	}
}
