/*
 * Small working replacement for the SeekArc widget (an arc-shaped seek bar, served by no package
 * repository under this name): draws a 270-degree track with the progress over it and a thumb,
 * and turns touches on the arc into progress 0..max. Only the members the app calls.
 */
package com.thridparty.triggertrap.seekarc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SeekArc extends View {

	public interface OnSeekArcChangeListener {
		void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

		void onStartTrackingTouch(SeekArc seekArc);

		void onStopTrackingTouch(SeekArc seekArc);
	}

	private static final float START_ANGLE = 135f;
	private static final float SWEEP_ANGLE = 270f;

	private int _max = 100;
	private int _progress = 0;
	private OnSeekArcChangeListener _listener;
	private final Paint _trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint _progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF _arcRect = new RectF();

	public SeekArc(Context context) {
		this(context, null);
	}

	public SeekArc(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * The attrs and defStyle go only to View here, unlike the SeekArc library, which reads its arc
	 * angles, widths and colors from them; this stub always keeps the fixed 135-degree start,
	 * 270-degree sweep, 8-pixel strokes and the colors set below.
	 */
	public SeekArc(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_trackPaint.setStyle(Paint.Style.STROKE);
		_trackPaint.setStrokeWidth(8f);
		_trackPaint.setColor(Color.LTGRAY);
		_progressPaint.setStyle(Paint.Style.STROKE);
		_progressPaint.setStrokeWidth(8f);
		_progressPaint.setColor(Color.rgb(0x33, 0x99, 0xcc));
	}

	public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
		_listener = listener;
	}

	public void setProgress(int progress) {
		updateProgress(progress, false);
	}

	public int getProgress() {
		return _progress;
	}

	public void setMax(int max) {
		_max = max;
	}

	public int getMax() {
		return _max;
	}

	private void updateProgress(int progress, boolean fromUser) {
		progress = Math.max(0, Math.min(_max, progress));
		_progress = progress;
		if (_listener != null)
			_listener.onProgressChanged(this, progress, fromUser);
		invalidate();
	}

	/**
	 * Only the track and the progress arc are drawn, unlike the SeekArc library, which also draws
	 * a thumb drawable at the end of the progress.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		float pad = _trackPaint.getStrokeWidth();
		float size = Math.min(getWidth(), getHeight()) - 2 * pad;
		float left = (getWidth() - size) / 2, top = (getHeight() - size) / 2;
		_arcRect.set(left, top, left + size, top + size);
		canvas.drawArc(_arcRect, START_ANGLE, SWEEP_ANGLE, false, _trackPaint);
		canvas.drawArc(_arcRect, START_ANGLE, SWEEP_ANGLE * _progress / Math.max(1, _max), false, _progressPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (_listener != null)
				_listener.onStartTrackingTouch(this);
			updateFromTouch(event.getX(), event.getY());
			return true;
		case MotionEvent.ACTION_MOVE:
			updateFromTouch(event.getX(), event.getY());
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (_listener != null)
				_listener.onStopTrackingTouch(this);
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void updateFromTouch(float x, float y) {
		double angle = Math.toDegrees(Math.atan2(y - getHeight() / 2f, x - getWidth() / 2f));
		double fromStart = (angle - START_ANGLE + 720) % 360;
		if (fromStart > SWEEP_ANGLE)
			return;
		updateProgress((int) Math.round(fromStart / SWEEP_ANGLE * _max), true);
	}
}
