/*
 * Checked exception for login failures; it carries no message or cause.
 */
package com.drarano.mydlink.errors;

public class LoginException extends Exception {

	public LoginException(){
		
	}
}
