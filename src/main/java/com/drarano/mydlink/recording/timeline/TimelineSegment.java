package com.drarano.mydlink.recording.timeline;

import com.drarano.mydlink.cnvr.events.EventItem;

import java.util.List;

/**
 * Plain holder. Nothing keeps duration equal to end minus start.
 */
public class TimelineSegment
{
    int left, top;
    float scale;
    long start, end, duration;
    List<EventItem> items;

    // the range the timeline showed when its state was kept
    long startTime, endTime;
}
