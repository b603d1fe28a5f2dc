/*
 * Checked exception for cryptographic failures; it carries no message or cause.
 */
package com.drarano.mydlink.errors;

public class CryptoException extends Exception {

	public CryptoException(){
		
	}
}
