/*
 * Checked exception for network failures; it carries no message or cause.
 */
package com.drarano.mydlink.errors;

public class NetworkException extends Exception {

	public NetworkException(){
		
	}
}
