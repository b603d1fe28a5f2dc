/*
 * Holds one point on the timeline: its position, bounds, time, selection flag and event clips. The
 * constructor fills every field, so none of them starts out null.
 */
package com.drarano.mydlink.recording.timeline;

import android.graphics.PointF;
import android.graphics.RectF;

import com.drarano.mydlink.cnvr.events.EventItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimelineMarker
{
    public PointF position;
    public Date timestamp;
    public RectF bounds;
    public boolean selected;
    public List<EventItem> clips;

    public TimelineMarker()
    {
        bounds = new RectF();
        position = new PointF();
        timestamp = new Date();
        selected = false;
        clips = new ArrayList<EventItem>();
    }
}
