package com.drarano.mydlinkbaby.register;

/**
 * The mydlink account a camera is bound with when the account exists: e-mail and password.
 */
public class mydlink_User_Sign_In {
	public char[] email;
	public char[] password;
}
