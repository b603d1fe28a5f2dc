/*
 * Small working replacement for the CirclePageIndicator widget (one dot a ViewPager page, the
 * current page's dot filled; served by no package repository under this name). It follows the
 * pager it is given and passes page changes on to the listener set on it. Only the members the
 * app calls.
 */
package com.thridparty.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
	private ViewPager _viewPager;
	private ViewPager.OnPageChangeListener _listener;
	private int _currentPage;
	private final Paint _fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint _strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		_fillPaint.setColor(Color.WHITE);
		_strokePaint.setStyle(Paint.Style.STROKE);
		_strokePaint.setColor(Color.GRAY);
		_strokePaint.setStrokeWidth(2f);
	}

	public void setViewPager(ViewPager view) {
		_viewPager = view;
		_viewPager.addOnPageChangeListener(this);
		_currentPage = view.getCurrentItem();
		invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		_listener = listener;
	}

	public int getCurrentPage() {
		return _currentPage;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (_listener != null)
			_listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		_currentPage = position;
		invalidate();
		if (_listener != null)
			_listener.onPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (_listener != null)
			_listener.onPageScrollStateChanged(state);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (_viewPager == null || _viewPager.getAdapter() == null)
			return;
		int count = _viewPager.getAdapter().getCount();
		float radius = Math.min(getHeight() / 2f - 2, 8f);
		float step = radius * 3;
		float left = (getWidth() - step * (count - 1)) / 2f;
		for (int i = 0; i < count; i++) {
			float cx = left + step * i;
			canvas.drawCircle(cx, getHeight() / 2f, radius, i == _currentPage ? _fillPaint : _strokePaint);
		}
	}
}
