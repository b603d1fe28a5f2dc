/*
 * Callback carrying a status code and a result object.
 */
package com.drarano.framework.ble;

public interface ResultCallback {
    void onResult(int status, Object result);
}
