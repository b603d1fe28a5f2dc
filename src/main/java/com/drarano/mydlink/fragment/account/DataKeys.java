package com.drarano.mydlink.fragment.account;

/**
 * Keys of the shared data (DataManager) the account screens set.
 */
public class DataKeys {
	/** True while a password change waits for the server's answer. */
	public static final String CHANGE_PASSWORD_MODE = "id_changePasswordMode";
}
