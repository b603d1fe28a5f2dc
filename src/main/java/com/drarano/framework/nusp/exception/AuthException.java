/*
 * Checked exception carrying no message or cause. It must be caught or declared.
 */
package com.drarano.framework.nusp.exception;

public class AuthException extends Exception {

    public AuthException() {
        super();
    }
}
