/*
 * Checked exception for timeouts; it carries no message or cause.
 */
package com.drarano.mydlink.errors;

public class TimeoutException extends Exception {

	public TimeoutException(){
		
	}
}
