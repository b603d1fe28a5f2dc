/*
 * Receives numbered NVR controller events, each with one optional parameter.
 */
package com.drarano.framework.nusp;

public interface NvrListener {
    void onEvent(int event, Object param);
}
