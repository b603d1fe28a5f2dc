/*
 * Turns touch events into pan and pinch-zoom on the MediaView and stores the zoom scale on the
 * device. setDevice and setMediaView must run before init, which builds the scale detector and
 * resets the view to the minimum scale. onTouch then passes each event to the detector first and
 * then to its own pan or zoom state machine.
 */
package com.drarano.view;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.drarano.media.ui.MediaView;
import com.drarano.mydlink.model.ViewState;

public class TouchController {

	private static String TAG = "Touch";
	private ViewState device;
	private MediaView mediaView;
	private int touchMode = NONE;
	private static final int NONE = 0;
	private static final int PAN = 1;
	private static final int ZOOM = 2;
	private ScaleGestureDetector scaleDetector;
	private float minScale = 1.0f;
	private float maxScale = 4.0f;
	private PointF last = new PointF();

	public void setDevice(ViewState device) {
		this.device = device;
	}

	public void setMediaView(MediaView view) {
		this.mediaView = view;
	}

	public void init(Context context) {
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		device.setZoomScale(minScale);
		mediaView.panBy(minScale, maxScale);
		mediaView.resetZoom();
	}

	/**
	 * Always returns true, consuming the event; exceptions are printed and swallowed.
	 */
	public boolean onTouch(MotionEvent event) {
		try {
			scaleDetector.onTouchEvent(event);

			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					last.set(event.getX(), event.getY());
					touchMode = PAN;
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					last.set(event.getX(), event.getY());
					touchMode = ZOOM;
					break;
				case MotionEvent.ACTION_MOVE:
					// During a pinch the detector does the scaling; this only snaps the view back
					// to minScale at the origin once it reaches or drops below it.
					if (touchMode == ZOOM) {
						if (mediaView.getMatrixScale() <= minScale) {
							mediaView.zoomAt(minScale, 0, 0);
							device.setZoomScale(minScale);
						}
					} else if (touchMode == PAN) {
						// Pans by the change since the last point; moving from (100, 50) to (110,
						// 45) shifts by (10, -5).
						float dx = event.getX() - last.x;
						float dy = event.getY() - last.y;
						last.set(event.getX(), event.getY());

						mediaView.shiftBy(dx, dy);
					}
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					touchMode = NONE;
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			touchMode = ZOOM;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float scaleFactor = detector.getScaleFactor();
			// An unchanged distance between the fingers means no scaling this step.
			float previousScale = detector.getCurrentSpan() - detector.getPreviousSpan();
			if (previousScale == 0) {
				return true;
			}
			previousScale = mediaView.getMatrixScale();
			float matrixScale = previousScale * scaleFactor;
			// The new scale is clamped to [1, 4]; for example, 2.0 x 2.5 = 5.0 becomes 4.0.
			matrixScale = Math.min(maxScale, Math.max(matrixScale, minScale));
			mediaView.zoomAt(matrixScale, detector.getFocusX(), detector.getFocusY());
			device.setZoomScale(matrixScale);
			return true;
		}
	}

}
