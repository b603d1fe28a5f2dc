/*
 * Checked exception for unusable responses, with or without a message.
 */
package com.drarano.mydlink.errors;

public class ResponseException extends Exception {

	public ResponseException(){
		super();
	}
	
	public ResponseException(String message){
		super(message);
	}
}
