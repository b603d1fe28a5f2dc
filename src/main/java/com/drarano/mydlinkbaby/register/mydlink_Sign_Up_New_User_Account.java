package com.drarano.mydlinkbaby.register;

/**
 * A new mydlink account to create while binding a camera: e-mail, password twice, first and last
 * name, and the language code.
 */
public class mydlink_Sign_Up_New_User_Account {
	public char[] email;
	public char[] password;
	public char[] password_verify;
	public char[] name_first;
	public char[] name_last;
	public char[] lang;
}
