/*
 * Checked exception built either empty or with a caller-supplied error message.
 */
package com.drarano.framework.nusp.exception;

public class ParameterException  extends Exception {
	public ParameterException() {
		super();
	}
	
	public ParameterException(String error) {
		super(error);
	}
}
