/*
 * Checked exception built without a message, so getMessage returns null.
 */
package com.drarano.framework.nusp.exception;

public class ConfigException extends Exception {

    public ConfigException() {
        super();
    }
}
