/*
 * Holds one request's outcome: success flag, request index, message text and a data map that
 * starts as a copy of the given map, or empty when given null.
 */
package com.drarano.framework.recording;

import java.util.HashMap;

/**
 *
 * Result Object of each Command
 */
public class CommandResult
{
	public boolean success;
	public int index;
	public String message;
	public HashMap<String, Object> data;

	public CommandResult(boolean success, int index, String message, HashMap<String, Object> data)
	{		
		this.success = success;
		this.index = index;
		this.message = message;
		if (data != null)
		{
			// The copy is shallow, so later changes to the caller's map don't show here, but the
			// values themselves are shared.
			this.data = new HashMap<String, Object>(data);			
		}
		else
		{
			this.data = new HashMap<String, Object>();
		}
	}
}
