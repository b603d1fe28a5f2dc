/*
 * Draws video frames from a Channel onto a SurfaceView and lets the user zoom by pinching, pan by
 * dragging and reset both by double-tapping. surfaceCreated looks up the Device held by
 * MainApplication's temp profile and registers this view as the viewer of its channel; the channel
 * then calls onFrameUpdate, which locks the surface canvas and draws the latest snapshot. The
 * touch handler and ScaleListener only change shared state (mScaleFactor, mPosX/mPosY,
 * focusX/focusY, matrix), which onFrameUpdate reads on the next frame. surfaceCreated must run
 * before surfaceChanged and surfaceDestroyed, because only it sets _channel.
 */
package com.drarano.mydlinkbaby.liveview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.drarano.mydlinkbaby.MainApplication;
import com.drarano.mydlinkbaby.model.Channel;
import com.drarano.mydlinkbaby.model.Device;

@SuppressWarnings("deprecation")
public class UICameraView extends SurfaceView implements IChannelViewer, SurfaceHolder.Callback {
	
	/**
	 * Maps the bitmap into the 16:9 box; it is rebuilt on each size change and on a double-tap.
	 */
	private Matrix matrix;
	private Channel _channel;
	private SurfaceHolder _holder;
	private float _viewWidth, _viewHeight;
	/**
	 * Offsets that centre the 16:9 box on the canvas, set in onFrameUpdate.
	 */
	private float _shiftX = 0;
	private float _shiftY = 0;
	
	//for zoom
	private ScaleGestureDetector mScaleDetector;
    private float mScaleFactor = 1.f;
    /**
     * Bitmap-to-box scale from the last resize, kept so a double-tap can restore it.
     */
    private float default_sx, default_sy;
    
  //for move
    private static final int INVALID_POINTER_ID = -1;
    private float mLastTouchX;
    private float mLastTouchY;
    /**
     * Pan offset, in canvas units before zoom, added to the translate in onFrameUpdate.
     */
    private float mPosX;
    private float mPosY;
    private float focusX, focusY, lastFocusX = -1, lastFocusY = -1;
    private int mActivePointerId = INVALID_POINTER_ID;
	
	// double-tap detection
    private MotionEvent mCurrentDownEvent;
    private MotionEvent mPreviousUpEvent;
    
    
	private Canvas _canvas;
	private boolean _sizeChanged = true;
	private MainApplication _globalVariable;
	
	
	public UICameraView(Context context) {
		super(context);
		_globalVariable = (MainApplication)context.getApplicationContext();
		matrix = new Matrix();
		_holder = getHolder();
		_holder.addCallback(this);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
	}
	
	public UICameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_globalVariable = (MainApplication)context.getApplicationContext();
		matrix = new Matrix();
		_holder = getHolder();
		_holder.addCallback(this);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
	}

		
	/**
	 * Registers again with the current channel and makes the next frame recompute the layout.
	 */
	public void updateViewer() {
		if (_channel != null) {
			_channel.addViewer(this);
			_sizeChanged = true;
		}
	}
	

	/**
	 * Counts as a double tap when the second down comes within 200 ms of the first up and within
	 * 100 px of it (squared distance under 10000); for example, deltas of 60 and 70 give 8500,
	 * which counts.
	 */
	private boolean isConsideredDoubleTap(MotionEvent firstDown, MotionEvent firstUp, MotionEvent secondDown) {

		if (secondDown.getEventTime() - firstUp.getEventTime() > 200) {
			return false;
		}

		int deltaX = (int) firstUp.getX() - (int) secondDown.getX();
		int deltaY = (int) firstUp.getY() - (int) secondDown.getY();
		
		return deltaX * deltaX + deltaY * deltaY < 10000;
	}


	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Every event goes to the scale detector first, and returning true keeps the later MOVE
		// and UP events of the gesture coming to this view.
		super.onTouchEvent(ev);
        mScaleDetector.onTouchEvent(ev);
        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
				
                if (mPreviousUpEvent != null
						&& mCurrentDownEvent != null 
                        && isConsideredDoubleTap(mCurrentDownEvent,
						mPreviousUpEvent, ev)) {

                    // Restores the fit-to-box transform and clears zoom and pan; the break skips
                    // recording this down, so mCurrentDownEvent stays at the first tap.
                    matrix.setScale(default_sx, default_sy);
                    matrix.postTranslate(default_sx, default_sy);
                    
                    mPosX = 0;
                    mPosY = 0;
                    mScaleFactor = 1;
                    
                    invalidate();
                    break;
                }
				mCurrentDownEvent = MotionEvent.obtain(ev);
				// Dividing by the zoom makes pan deltas follow the finger: at zoom 2, a 100 px
				// drag gives dx 50, which the scaled canvas shows as 100 px.
				final float x = ev.getX() / mScaleFactor;
                final float y = ev.getY() / mScaleFactor;
                mLastTouchX = x;
                mLastTouchY = y;
                mActivePointerId = ev.getPointerId(0);
                
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                if (pointerIndex >= 0) {
                    final float x = ev.getX(pointerIndex) / mScaleFactor;
                    final float y = ev.getY(pointerIndex) / mScaleFactor;
                    if (!mScaleDetector.isInProgress()) {
                    	// At zoom 1 the image fills the box, so dragging does not pan it.
                    	if (mScaleFactor != 1) {
                    		// Only move if the ScaleGestureDetector isn't processing a gesture.
                            final float dx = x - mLastTouchX;
                            final float dy = y - mLastTouchY;
                            mPosX += dx;
                            mPosY += dy;
                            invalidate();
                    	}
                    }
                    // The last point is updated even when no pan happens, so a later drag does not
                    // jump.
                    mLastTouchX = x;
                    mLastTouchY = y;
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
            	mActivePointerId = INVALID_POINTER_ID;
            	mPreviousUpEvent = MotionEvent.obtain(ev);
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                mActivePointerId = INVALID_POINTER_ID;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                // When the tracked finger lifts, tracking moves to the other remaining pointer and
                // its position becomes the new last point.
                final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = ev.getPointerId(pointerIndex);
                if (pointerId == mActivePointerId) {
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    mLastTouchX = ev.getX(newPointerIndex) / mScaleFactor;
                    mLastTouchY = ev.getY(newPointerIndex) / mScaleFactor;
                    mActivePointerId = ev.getPointerId(newPointerIndex);
                }
                break;
            }
        }       
        return true;
    }
	
	public void surfaceCreated(SurfaceHolder holder) {
		// The cast assumes the temp profile's item is a Device.
		Device dev = (Device)_globalVariable.getTempProfile().getItem();
		_channel = dev.getChannels();
		_channel.addViewer(this);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		_sizeChanged = true;
		_viewWidth = width;
		_viewHeight = height;

		_channel.addViewer(this);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		_channel.removeViewer();
	}

	/**
	 * Draws only when the channel has a snapshot and the surface gives a canvas, and each locked
	 * canvas is posted before returning.
	 */
	public void onFrameUpdate(Channel channel) {
		Bitmap bmp = channel.snapshot();
		if (bmp != null) {
			_canvas = _holder.lockCanvas();
			if (_canvas != null) {
				if (_sizeChanged) {

					doResizeView();

					// A larger scaleX means the canvas is wider than the box, so the box is
					// centred horizontally: a 2000x900 canvas and a 1600x900 box give scaleX 1.25,
					// scaleY 1 and _shiftX (2000-1600)/2 = 200.
					float scaleX = _canvas.getWidth() / _viewWidth;
					float scaleY = _canvas.getHeight() / _viewHeight;

					if (scaleX > scaleY) {
						_shiftX = (_canvas.getWidth() - _viewWidth * scaleY) / 2;
						_shiftY = 0;
					} else if (scaleX < scaleY) {
						_shiftY = (_canvas.getHeight() - _viewHeight * scaleX) / 2;
						_shiftX = 0;
					} else {
						_shiftX = 0;
						_shiftY = 0;
					}
					
					// For example, a 1280x720 snapshot in a 1600x900 box gives sx = sy = 1.25.
					float sx = _viewWidth / bmp.getWidth();
					float sy = _viewHeight / bmp.getHeight();
					default_sx = sx;
					default_sy = sy;
					
					matrix.setScale(sx, sy);
					matrix.postTranslate(sx, sy);
				}
				_sizeChanged = false;
				
				// Painting opaque black first clears the previous frame and the letterbox bars.
				_canvas.drawARGB(255, 0, 0, 0);
				
				// Zoom is applied around the last pinch focus, then pan and centring, then the
				// bitmap matrix.
				_canvas.scale(mScaleFactor, mScaleFactor, focusX, focusY);
				_canvas.translate(mPosX + _shiftX, mPosY + _shiftY);
				_canvas.drawBitmap(bmp, matrix, null);
				_holder.unlockCanvasAndPost(_canvas);
			}
		}
	}

	/**
	 * Replaces the surface size with the largest 16:9 box, based on height when the surface is wider
	 * than 16:9 and on width otherwise.
	 */
	private void doResizeView() {
		int windowWidth =(int) _viewWidth;
		int windowHeight  = (int) _viewHeight;
		int viewWidth;
		int viewHeight;

		// Integer arithmetic: 2000x900 is wider than 16:9, so the height stays 900 and the width
		// becomes 900/9*16 = 1600; 1000x1000 keeps width 1000 and gets height 1000/16*9 = 62*9 =
		// 558.
		if (windowWidth * 9 > windowHeight * 16) {
			viewHeight = windowHeight;
			viewWidth =  viewHeight / 9 * 16;
		} else {
			viewWidth = windowWidth;
			viewHeight = viewWidth  / 16 * 9;
		}
		_viewWidth = viewWidth;
		_viewHeight = viewHeight;
	}
	
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // -1 marks that no focus is known yet, so the first onScale adds no pan.
            lastFocusX = -1;
            lastFocusY = -1;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mScaleFactor *= detector.getScaleFactor();
            // Don't let the object get too small or too large.
            if (mScaleFactor <= 1.0) {
            	mScaleFactor = 1.0f;
            	mPosX = 0;
            	mPosY = 0;
            	invalidate();
            } else {
                focusX = detector.getFocusX();
                focusY = detector.getFocusY();
                if (lastFocusX == -1) {
                	lastFocusX = focusX;
                }
                if (lastFocusY == -1) {
                	lastFocusY = focusY;
                }
                // Moving the focus between pinch steps pans the image along with it.
                mPosX += (focusX - lastFocusX);
                mPosY += (focusY - lastFocusY);
                // Clamps zoom to the range 1 to 4; 3.5 × 1.3 = 4.55 becomes 4.
                mScaleFactor = Math.max(1.0f, Math.min(mScaleFactor, 4.0f));
                lastFocusX = focusX;
                lastFocusY = focusY;
                invalidate();
            }
            return true;
        }
    }
	
}
