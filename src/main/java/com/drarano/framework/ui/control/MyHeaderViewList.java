/*
 * A ListView whose child drawing is wrapped so that any exception thrown while dispatching draw is
 * logged with its message and stack trace instead of propagating. That frame's remaining child
 * drawing is abandoned.
 */
package com.drarano.framework.ui.control;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ListView;

import com.drarano.framework.log.Logger;

public class MyHeaderViewList extends ListView {

	public MyHeaderViewList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyHeaderViewList(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
	}

	public MyHeaderViewList(Context context) {
		super(context, null, 0);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		try {
			super.dispatchDraw(canvas);
		} catch (Exception e) {
			Logger.error("MyHeaderViewList", "dispatchDraw", e.getMessage());
			e.printStackTrace();
		}
	}
}
