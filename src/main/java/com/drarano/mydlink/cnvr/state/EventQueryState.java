package com.drarano.mydlink.cnvr.state;

/**
 * State of one running event query: the device (mydlink id) it belongs to, reported back to the
 * clients when the query ends.
 */
public class EventQueryState {

	public String deviceId;
}
