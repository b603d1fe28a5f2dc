package com.drarano.mydlink.common;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * Pager whose swipe paging can be locked. Only the attribute constructor swaps in the
 * fixed-duration scroller.
 */
public class MyViewPager extends ViewPager {
	// true if we can scroll (ie: if it is not locked)
	private boolean pagingEnabled = true;

	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		//use reflection to replace the pager's scroller with a fixed-duration one
		try {
			Interpolator sInterpolator = new AccelerateInterpolator();
			FixedSpeedScroller scroller = new FixedSpeedScroller(getContext(), sInterpolator);
			// The field is looked up on ViewPager itself, not this subclass. If the lookup or set
			// fails, the exception is swallowed and the pager keeps what super set up.
			Field field = ViewPager.class.getDeclaredField("mScroller");
			field.setAccessible(true);
			field.set(this, scroller);	
		} catch (NoSuchFieldException e) {
			
		} catch (IllegalArgumentException e) {
			
		} catch (IllegalAccessException e) {
			
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While locked the gesture is ignored, so swipes cannot change page.
		return pagingEnabled ? super.onTouchEvent(event) : false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Not intercepting while locked leaves touches to the child views.
		return pagingEnabled ? super.onInterceptTouchEvent(event) : false;
	}

	public void setPagingEnabled(boolean enabled) {
		this.pagingEnabled = enabled;
	}
	
	public boolean getPagingEnabled(){
		return pagingEnabled;
	}

	/**
	 * Override the Scroller instance with our own class so we can change the
	 * duration
	 */
	private class FixedSpeedScroller extends Scroller {

		/**
		 * Every page scroll takes 300 ms, whatever duration the pager asked for.
		 */
		private int scrollDuration = 300;

		public FixedSpeedScroller(Context context, Interpolator interpolator) {
			super(context, interpolator);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy,
				int duration) {
			// Ignore received duration, use fixed one instead
			super.startScroll(startX, startY, dx, dy, scrollDuration);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy) {
			// Ignore received duration, use fixed one instead
			super.startScroll(startX, startY, dx, dy, scrollDuration);
		}
	}
}
