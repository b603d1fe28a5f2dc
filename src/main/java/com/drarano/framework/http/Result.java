/*
 * Holds the outcome of one request: a code, an HTTP status, the raw body, error text, parsed data
 * and a message. The constructor sets status to STATUS_NONE, the strings to empty and data to
 * null.
 */
package com.drarano.framework.http;

public class Result {
	public static int ERROR_NO_CONNECTION = -10;
	public static int ERROR_GENERAL = -1;
	
	public static int STATUS_NONE = 0;
	public static int STATUS_OK = 200; //http status code: OK
	
	public Result(int _code) {
		code = _code;
        status = STATUS_NONE;
        rawBody = "";
        errorText = "";
        data = null;
        message = "";
	}
	
	public int code;
	public int status;
	public String rawBody;
	public String errorText;
	public Object data;
	public String message;
}
