/*
 * Checked exception for a failed command; it carries no message or cause.
 */
package com.drarano.mydlink.errors;

public class CommandException extends Exception {

	public CommandException(){
		
	}
}
