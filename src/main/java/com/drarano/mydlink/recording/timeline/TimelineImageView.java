package com.drarano.mydlink.recording.timeline;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TimelineImageView extends ImageView {

    public TimelineImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Places the top-left corner at (dx, dy), keeping the current size
    public void moveBy(int dx, int dy) {
        // Example: moveBy(5, 7) on a 100x40 view gives bounds from 5,7 to 105,47. A later layout
        // pass by the parent can reset this.
        layout(dx, dy, getWidth() + dx, getHeight() + dy);
        invalidate();
    }

}
