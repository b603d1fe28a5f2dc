/*
 * Checked exception for invalid parameters, with or without a message.
 */
package com.drarano.mydlink.errors;

public class ParamException extends Exception {

	public ParamException(){
		super();
	}
	
	public ParamException(String message){
		super(message);
	}
}
