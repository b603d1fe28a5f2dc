/*
 * Checked exception for storage failures; it carries no message or cause.
 */
package com.drarano.mydlink.errors;

public class StorageException extends Exception {

	public StorageException(){
		
	}
}
