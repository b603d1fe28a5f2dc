/*
 * Draws a horizontal row of circles whose count comes from setTotalNoOfDots, with the dot at the
 * active index painted dark gray and the rest light gray. The dot spacing serves as both the dot
 * radius and the gap between dots. Setters that change the row's size request a new layout as well
 * as a redraw.
 */
package com.drarano.mydlink.litewizard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one a setup page, the active page's dot filled (SetupStepFragment).
 */
public class PageIndicator extends View {
    private int totalDots = 0;
    private int activeDot = 0;
    private int dotSpacing = 10;
    private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PageIndicator(Context context) {
        this(context, null);
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        activePaint.setColor(Color.DKGRAY);
        inactivePaint.setColor(Color.LTGRAY);
    }

    public void setTotalNoOfDots(int total) {
        totalDots = total;
        requestLayout();
        invalidate();
    }

    public void setActiveDot(int index) {
        // Only a redraw is needed, because the active dot does not change the view's size.
        activeDot = index;
        invalidate();
    }

    public void setDotSpacing(int spacing) {
        dotSpacing = spacing;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spacing is also the radius, so a spacing of 10 gives dots 20 pixels across.
        int diameter = dotSpacing * 2;
        // A gap is reserved after every dot, so the requested width is one gap wider than the
        // drawn row: 3 dots at spacing 10 ask for 90 pixels, while the dots span 80.
        int width = resolveSize(totalDots * (diameter + dotSpacing), widthMeasureSpec);
        int height = resolveSize(diameter + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = dotSpacing;
        float rowWidth = totalDots * (2 * radius) + (totalDots - 1) * dotSpacing;
        // Centres the row: for width 100, 3 dots and spacing 10, the row is 80 wide, so the first
        // centre is at x = 10 + 10 = 20.
        float x = (getWidth() - rowWidth) / 2 + radius;
        float y = getHeight() / 2f;
        for (int i = 0; i < totalDots; i++) {
            // An active index outside 0 to totalDots - 1 leaves every dot light.
            canvas.drawCircle(x, y, radius, i == activeDot ? activePaint : inactivePaint);
            x += 2 * radius + dotSpacing;
        }
    }
}
