/*
 * Checked exception for protocol errors, with or without a message.
 */
package com.drarano.mydlink.errors;

public class ProtocolException2 extends Exception {

	public ProtocolException2() {
		super();
	}

	public ProtocolException2(String message) {
		super(message);
	}
}
