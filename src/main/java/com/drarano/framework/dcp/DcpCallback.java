package com.drarano.framework.dcp;

/**
 * What the DCP sender and receiver call back into: the receiver hands each parsed reply to
 * onEvent; the sender sends the last message set, then clears it, so each set is sent once.
 */
public interface DcpCallback {
    boolean onEvent(DcpEvent event);

    String getLastMessage();

    void clearLastMessage();
}
