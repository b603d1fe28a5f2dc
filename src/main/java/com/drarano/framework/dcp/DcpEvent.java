package com.drarano.framework.dcp;

import java.util.EventObject;

/** One DCP message received from a device; getSource() is the DcpMessage. */
public class DcpEvent extends EventObject {
    public DcpEvent(DcpMessage message) {
        super(message);
    }
}
