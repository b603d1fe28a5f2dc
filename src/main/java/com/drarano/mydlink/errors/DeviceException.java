/*
 * Checked exception for device errors; it carries no message or cause.
 */
package com.drarano.mydlink.errors;

public class DeviceException extends Exception {

	public DeviceException(){
		
	}
}
