/*
 * Checked exception for configuration errors, with or without a message.
 */
package com.drarano.mydlink.errors;

public class ConfigException extends Exception {

	public ConfigException(){
		super();
	}
	
	public ConfigException(String message){
		super(message);
	}
}
