package com.drarano.mydlink.recording.timeline;

import android.content.Context;
import android.widget.LinearLayout;

public class TimelineLayout extends LinearLayout {
    public TimelineLayout(Context context) {
        super(context);
    }

    // The last two values are passed to layout() as the right and bottom edges
    public void setBounds(int left, int top, int width, int height) {
        // Example: setBounds(10, 20, 100, 50) yields a 90x30 view. Width and height only come out
        // as given when left and top are 0.
        layout(left, top, width, height);
    }
}
