/*
 * An empty marker interface with no methods for tunnel callbacks.
 */
package com.drarano.mydlink.tunnel;

public interface TunnelCallback {
}
