/*
 * Shows a channel's frames in an ImageView by fitting each bitmap into the padded view with a base
 * matrix, then applying the user's pan and zoom matrix on top of it. onFrameUpdate posts the view
 * itself as a Runnable, and run pulls the channel's snapshot at most once every 33 ms and passes
 * it to setImageBitmap. The base matrix is rebuilt only when the bitmap size differs from the last
 * one seen, so the stretch, rotate and padding setters reset orgWidth and orgHeight to force a
 * rebuild on the next frame. Touch events feed both a scale detector and a gesture detector, and
 * double taps and zoom-state changes go to optional listeners.
 */
package com.drarano.mydlinkbaby.liveview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.drarano.mydlinkbaby.model.Channel;

public class ChannelView extends ImageView implements IChannelViewer, Runnable {
	private static Bitmap _defaultFrame=null;
	private boolean _forzen=false;
	private boolean _needFocus=false;
	private boolean _freezIfHasFrame=false;
	private Channel _channel=null;
	private long lastTime=0;
	private float actualWidth = -1, actualHeight = -1, orgWidth = -1, orgHeight = -1;
	private float scaleX = 1.0f, scaleY = 1.0f, curScale = 1.0f;
	private boolean stretch = false;
	private int rotation = 0;
	private float PADDING=5;
	private ScaleGestureDetector _scaleGesture;
	private Matrix _default=new Matrix();
	private Matrix _transform = new Matrix();
	private GestureDetector _gesture;
	private int maxPoints=0;
	private boolean isPressed=false;
	
	/**
	 * Applies the fit matrix followed by the user transform. The zoom level is read from MSCALE_X,
	 * so a pinch that ends below 1 (say 0.8) resets the whole transform, pan included, back to the
	 * plain fit. The zoom listener fires only when the value of getIsZooming differs before and
	 * after.
	 */
	private void updateMatrix(){
		boolean before=getIsZooming();
		float[] v={0,0,0,0,0,0,0,0,0};
		_transform.getValues(v);
		float scale=v[Matrix.MSCALE_X];
		curScale=scale;
		if(scale<1.0f){
			_transform.reset();
			curScale=1.0f;
		}

		Matrix m = new Matrix();
		m.reset();
		m.postConcat(_default);
		m.postConcat(_transform);
		setImageMatrix(m);
		if(before!=getIsZooming()){
			OnZoomStateChanged();
		}
	}
	
	/**
	 * Returns early when either the bitmap or the view has zero area (the view is not laid out
	 * yet), or when the bitmap size is unchanged. Otherwise it moves the bitmap centre to the
	 * origin, scales it and moves it to the centre of the padded area. For example, a 410x310 view
	 * with padding 5 gives 400x300, and a 640x480 bitmap gets min(0.625, 0.625) = 0.625. Stretch
	 * mode scales x and y separately.
	 */
	private void checkMatrix(float bmWidth,float bmHeight){
		if(bmWidth*bmHeight==0)
			return;
		if(getWidth()*getHeight()==0)
			return;
		if(orgWidth==bmWidth&&orgHeight==bmHeight)
			return;
		orgWidth=bmWidth;
		orgHeight=bmHeight;
		actualWidth = getWidth() - PADDING * 2;
		actualHeight = (getHeight() - PADDING * 2);
		setPadding((int) PADDING, (int) PADDING, (int) PADDING, (int) PADDING);
		_default.reset();
		_default.postTranslate(-orgWidth / 2, -orgHeight / 2);
		if (stretch) {
			scaleX = (float) actualWidth / orgWidth;
			scaleY = actualHeight / orgHeight;
		} else {
			scaleX = scaleY = Math.min((float) actualWidth / orgWidth,
					(float) actualHeight / orgHeight);
		}
		_default.postScale(scaleX, scaleY);
		_default.postTranslate(actualWidth / 2, actualHeight / 2);
		updateMatrix();
	}
	
	private void init(Context context){
		setScaleType(ScaleType.MATRIX);

		_scaleGesture = new ScaleGestureDetector(context,
				new ScaleGestureDetector.OnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						// Scales about the gesture focus point by moving it to the origin, scaling
						// and moving it back, so the content under the fingers stays in place.
						Matrix m = _transform;
						m.postTranslate(-detector.getFocusX(),
								-detector.getFocusY());
						m.postScale(detector.getScaleFactor(),
								detector.getScaleFactor());
						m.postTranslate(detector.getFocusX(),
								detector.getFocusY());
						updateMatrix();
						return true;
					}

					@Override
					public boolean onScaleBegin(ScaleGestureDetector detector) {
						return true;
					}

					@Override
					public void onScaleEnd(ScaleGestureDetector detector) {
					}
				});

		_gesture = new GestureDetector(context,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						// Panning is only allowed when zoomed past 1.01; returning false leaves
						// the scroll unconsumed.
						if (curScale < 1.01) {
							return false;
						} else {
							Matrix m = _transform;
							m.postTranslate(-distanceX, -distanceY);
							updateMatrix();
							return true;
						}
					}

					@Override
					public boolean onDoubleTap(MotionEvent e) {
						OnDoubleTap();
						return false;
					}
				});		
	}
    /**
     * Returns the channel's current snapshot, or null when no channel is set.
     */
    private Bitmap getDefaultFrame(){
    	Channel channel=_channel;
    	if(channel==null)
    		return null;
    	return channel.snapshot();
    }
	public ChannelView(Context context) {
		super(context);
		init(context);
	}
	public ChannelView(Context context,AttributeSet attrs) {
		super(context,attrs);
		init(context);
	}
	
	/**
	 * Only ACTION_DOWN reaches super, plus ACTION_UP when the touch stayed single-finger and the
	 * view is not zoomed, so pinches and pans do not count as clicks. Returning true keeps the
	 * rest of the gesture coming to this view.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev){
		
		switch(ev.getActionMasked()){
			case MotionEvent.ACTION_DOWN:
				maxPoints=0;
				isPressed=true;
				super.onTouchEvent(ev);
				break;

			case MotionEvent.ACTION_UP:
				isPressed=false;
				if(maxPoints==1 && !this.getIsZooming())
					super.onTouchEvent(ev);
				break;
		}
		
		// maxPoints keeps the largest pointer count seen since the last down.
		if(isPressed) maxPoints=Math.max(maxPoints,ev.getPointerCount());
		
		_scaleGesture.onTouchEvent(ev);
		_gesture.onTouchEvent(ev);
		this.invalidate();
		return true;
	}
	
	public Channel getChannel(){
		return _channel;
	}
	public void setChannel(Channel channel){
		this._channel=channel;
		if(_channel!=null){
			// Shows the snapshot at once instead of waiting for the next frame notification.
			Bitmap bmp=_channel.snapshot();
			if(bmp!=null)
				setImageBitmap(bmp);
		}
		onViewStateChanged();
	}
	public boolean getNeedFocus(){
		return _needFocus;
	}
	public void setNeedFocus(boolean value){
		if(_needFocus==value)return;
		this._needFocus=value;
		onViewStateChanged();
	}
	public boolean getForzen(){
		return _forzen;
	}
	public void setForzen(boolean value){
		if(_forzen==value)return;
		this._forzen=value;
		onViewStateChanged();
	}
	/**
	 * Sets a one-shot flag that run clears, and then marks the view frozen, as soon as it shows a
	 * non-null frame.
	 */
	public void freezIfHasFrame(){
		_freezIfHasFrame=true;
	}

	public void switchStretchMode(){
		stretch=!stretch;
		orgWidth = -1;
		orgHeight = -1;
	}
	public void rotateView(){
		// Cycles through 0, 90, 180 and 270 degrees.
		rotation+=90;
		rotation%=360;
		this.setRotation(rotation);
		orgWidth = -1;
		orgHeight = -1;
	}
	public void setVideoPadding(float value){
		this.PADDING=value;
		this.setPadding((int)PADDING, (int)PADDING, (int)PADDING, (int)PADDING);
		orgWidth = -1;//refresh matrix
		orgHeight = -1;
	}
	@Override
	public void setImageBitmap(Bitmap bm){
		// Null or recycled bitmaps are ignored, so the previous frame stays on screen. The matrix
		// is updated before the bitmap is set.
		if(bm==null||bm.isRecycled())return;
		int bmWidth=bm.getWidth();
		int bmHeight=bm.getHeight();
		checkMatrix(bmWidth, bmHeight);
		
		super.setImageBitmap(bm);
	}
	@Override
	public void onFrameUpdate(Channel channel) {
		// post queues run on the view's UI thread, so a notification from another thread is
		// handled there.
		post(this);		
	}
	@Override
	public void run(){
		Channel channel=_channel;
		long now=System.currentTimeMillis();
		// Notifications that arrive within 33 ms of the last update are dropped rather than
		// deferred, which gives at most about 30 updates per second.
		if(channel!=null&&now-lastTime>=33){			
			lastTime=now;			
			Bitmap frame=getDefaultFrame();
			if(frame!=null){
				setImageBitmap(frame);
				if(_freezIfHasFrame){
					_freezIfHasFrame=false;
					setForzen(true);
				}
			}
		}
	}

	private void onViewStateChanged(){
		
	}
	
	@Override
	public void onLayout(boolean changed,int i,int j,int k,int l){
		super.onLayout(changed, i, j, k, l);
		// Sets the snapshot again after layout, so checkMatrix can run once the view has a nonzero
		// size.
		setImageBitmap(getDefaultFrame());
	}
	
	////double-tap event////
	private OnDoubleTapListener dblclistener;
	
	public interface OnDoubleTapListener{
		void onDoubleTap(ChannelView cview);
	}
	
	public void setOnDoubleTapListener(OnDoubleTapListener l){
		dblclistener = l;
	}
	
	protected void OnDoubleTap(){
		if(dblclistener!=null) dblclistener.onDoubleTap(ChannelView.this);
	}
	
	
	
	////checking is zoomed or not////
	public boolean getIsZooming(){		
		// The view counts as zoomed only when the scale is strictly above 1.
		return curScale>1.0f;
	}
	public float getZoomScale(){
		return curScale;
	}
	private OnZoomingListener zoomListener;
	
	public interface OnZoomingListener{
		void OnZoomStateChanged(ChannelView cview);
	}
	public void setOnZoomingListener(OnZoomingListener l){
		zoomListener = l;
	}	
	protected void OnZoomStateChanged(){
		if(zoomListener!=null) zoomListener.OnZoomStateChanged(ChannelView.this);
	}	
}
