/*
 * Message-less checked exception that callers must declare or catch explicitly.
 */
package com.drarano.framework.nusp.exception;

public class ProtocolException2 extends Exception {
	
	public ProtocolException2() {
		super();
	}
}
