/*
 * Holds a span's start and end, plus the top and bottom positions that TimelineView clips its bars
 * against.
 */
package com.drarano.mydlink.recording.timeline;

public class TimeRange {

	boolean highlighted = false;

	long start;

	long end;

	long top;

	long bottom;

	public void setStart (long start){
       this.start = start;
	}

	public void setEnd (long end) {
	    this.end = end;
	}
}
