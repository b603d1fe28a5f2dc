/*
 * Draws a live sound-level chart for the sound detector settings screen and lets the user drag a
 * threshold handle over it. A timer task polls the Device once a second into a 15-slot history and
 * messages a Handler, which invalidates the view so dispatchDraw rebuilds the bars, the threshold
 * line, the handle and the value bubble. Vertical positions and dB values convert both ways
 * through pos2dBValue and dBValue2pos, which use RECT_dB_BAR after onLayout has moved it. initUI
 * must run before layout, touch or startUpdatedB, because onLayout, onMeasure and onTouchEvent use
 * the views it looks up.
 */
package com.drarano.mydlinkbaby.setting;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.drarano.mydlinkbaby.MainApplication;
import com.drarano.mydlinkbaby.R;
import com.drarano.mydlinkbaby.model.Core;
import com.drarano.mydlinkbaby.model.Device;
import com.jalsalor.ui.UIManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class UIEnvironmentdBMgr extends ViewGroup {
	private float	_marginTop;
	
	private float	_density;		

	private ColorFilter	_dBBarColor;			
	private ColorFilter	_dBBarFilterColor;		
	private Bitmap _triShape;
	private Bitmap _tlkShape;
	/**
	 * Bar chart area in pixels, sized from the styled attributes; onLayout moves it to its final
	 * position, so both coordinate conversions depend on layout having run.
	 */
	private RectF RECT_dB_BAR;
	private final int ENVIRONMENT_dB_NUMBER = 15;
	private final int MIN_dB_VALUE = 0;
	private float _margindBMarkToScale;	
	private float _marginScaleTodBArea;		
	private float _marginSecMarkTodBArea;	
	/**
	 * Centre of the draggable handle: x is fixed at the end of the threshold line, and y is the
	 * threshold position that getCurrSensitivity converts back to dB.
	 */
	private Point BASE_POS_BALL;		
	private float	_barLineWidth;		
	private float	_barLineHeight;		
	private int	_heightPtTri;		
	private int	_widthPtTri;		
	private Paint _paint	= new Paint();
	static	 int	db_high	=	0;		
	
	private float	_dBWidthInDp;		
	private float	_dBHeightInDp;		
	/**
	 * Rolling history with the oldest reading at index 0, drawn leftmost; each entry is a reading
	 * minus 40, so 0 sits on the chart floor.
	 */
	private List<Integer> _dBList	= new ArrayList<Integer>();
	private Timer	_timer		= new Timer();
	private float	_ctrlBarRadius	= 1.0f;		
	private float	_scaleTextSize;		
	/**
	 * Bubble geometry for createTlkMark, in order: box width, box height, tail half-width, tail
	 * height, corner radius, text size.
	 */
	private float[]	_tlkShapeInfo	= new float[6];	
	private float	_disttanceInTendB	= 1.0f;	
	private float	_disttanceInOnedB	= 1.0f;	
	/**
	 * Drag limits: _maxValueY is the position of 90 dB and _minValueY the position of 50 dB, so
	 * _maxValueY is the smaller number.
	 */
	private int _minValueY;
	private int _maxValueY;
	/**
	 * This view's bounds in parent coordinates, stored by onLayout; its left edge turns a raw
	 * touch X into a view X.
	 */
	private RectF	_rectInParent	= new RectF(0,0,0,0);	

	private	int	_currSensitivity;
	private ScrollView 	_scrollview;
	private TextView					_tvdBMark;		
	private TextView					_tvSecMark;		
	private MainApplication _globalVariable;	
	private Device _device;
	private UISoundDetectorSettingActivity _activity;
	private Core _system;
	public UIEnvironmentdBMgr(Context context) {
		super(context);
		init(context, null, 0);
	}

	public UIEnvironmentdBMgr(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public UIEnvironmentdBMgr(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle)
	{		
		_globalVariable = (MainApplication) context.getApplicationContext();
		_system = Core.getCoreInstance();
		_device = (Device) _globalVariable.getTempProfile().getItem();
		_density=	getResources().getDisplayMetrics().density;
		_activity = (UISoundDetectorSettingActivity) context;

		if(attrs!=null){
			
			
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UIEnvironmentdBMgr, defStyle, 0);
			RECT_dB_BAR = new RectF(0, 0, 
					a.getInt(0, 184)*_density, 
					a.getInt(1, 123)*_density);

			// With the default 184 dp width at density 1, each bar is (int)(184/15) = 12 px wide.
			_dBWidthInDp	= (int) (RECT_dB_BAR.width()/(float)ENVIRONMENT_dB_NUMBER);
			// the bar area covers a 60 dB range (40 to 100)
			_dBHeightInDp	= (int) (RECT_dB_BAR.height()/60f);
			_ctrlBarRadius	= a.getFloat(4, 10f)*_density;
			BASE_POS_BALL = new Point();
			_barLineWidth  = a.getFloat(2, 205f)*_density;
			_barLineHeight = a.getFloat(3, 1f)*_density;
			_widthPtTri	= (int)(a.getInt(5, 4)*_density);
			_heightPtTri	= (int)(a.getInt(6, 7)*_density);
			_triShape	 = createTriShape(_widthPtTri,_heightPtTri);
			_tlkShapeInfo[0]	= a.getFloat(7, 26f)*_density;	
			_tlkShapeInfo[1]	= a.getFloat(8, 16f)*_density;
			_tlkShapeInfo[2]	= a.getFloat(9, 5f)*_density;	
			_tlkShapeInfo[3]	= a.getFloat(10, 3f)*_density;
			_tlkShapeInfo[4]	= a.getFloat(11, 4f)*_density;
			_tlkShapeInfo[5]	= a.getFloat(12, 10f)*_density;
			_scaleTextSize = a.getFloat(13, 10f)*_density;
			_margindBMarkToScale = a.getFloat(14, 15f)*_density;	
			_marginSecMarkTodBArea = a.getFloat(15, 15f)*_density;
			_marginScaleTodBArea = a.getFloat(16, 9f)*_density;
			a.recycle();
		}

		// Six 10 dB steps span the bar, so a 123 px bar gives 20.5 px per 10 dB and 2.05 px per
		// dB.
		_disttanceInTendB = (RECT_dB_BAR.bottom-RECT_dB_BAR.top)/6f;
		_disttanceInOnedB = (_disttanceInTendB)/10f;
		// LightingColorFilter multiplies each colour channel, so the white bars from createdBBars
		// take the multiplier colour: grey normally and orange where highlighted.
		_dBBarColor	= new LightingColorFilter(0xffe1e1e0, 0x00000000);		
		_dBBarFilterColor 	= new LightingColorFilter(0xfffcb596, 0x00000000); 
		// Fills all 15 slots with 0 so the chart starts empty; the task then adds one entry and
		// removes one, keeping the size at 15.
		for(int i=0; i<ENVIRONMENT_dB_NUMBER; i++){
			_dBList.add(0);
		}
	}
	/**
	 * Finds the scroll view in the hosting activity and the two label children, and stores the
	 * sensitivity at which every layout pass places the handle.
	 */
	public void initUI(int sensitivity){
		_scrollview = (ScrollView) _activity.findViewById(R.id.scrollview);
		_tvdBMark	= (TextView)findViewById(R.id.tv_db_mark);
		_tvSecMark	= (TextView) findViewById(R.id.tv_sec_mark);
		_currSensitivity = sensitivity;
	}
	
	/**
	 * The Handler is created on the constructing thread, so invalidate runs there and not on the
	 * Timer thread.
	 */
	private Handler	_handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			invalidate();

		}
	};
	private TimerTask	task = new TimerTask() {

		@Override
		public void run() {
			// Runs on the Timer thread: it appends the newest reading, drops the oldest, then
			// messages the handler to redraw.
			_dBList.add(_device.checkEnvironmentalSoundValue()-40);
			_dBList.remove(0);
			_handler.sendEmptyMessage(0);
		}
	};
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		_rectInParent.left = l;
		_rectInParent.top = t;
		_rectInParent.right = r;
		_rectInParent.bottom = b;
		
		int parent_width = r-l;
		int parent_height = b-t;
		// onTouchEvent uses this offset to turn a raw screen Y into a view Y.
		_marginTop = UIManager.getRelativeTop(this);

		// Leaves room on the left for right-aligned scale labels as wide as "9999", plus the gap
		// to the bars.
		float start_x = getTextBoundry("9999", _scaleTextSize).width() + _marginScaleTodBArea;
		// Centres the bar in the height left below the dB label and its margin: top = m + (H - m -
		// h)/2. For example H=200, h=123 and m=35 give 56.
		float start_y = (parent_height-RECT_dB_BAR.height() + _tvdBMark.getHeight() + _margindBMarkToScale)/2f;

		RECT_dB_BAR.offsetTo(start_x, start_y);

		_tvdBMark.measure(_tvdBMark.getMeasuredWidth(), _tvdBMark.getMeasuredHeight());
		_tvdBMark.layout(0, 0, _tvdBMark.getMeasuredWidth(), _tvdBMark.getMeasuredHeight());
		// Centres the dB label on the bar's left axis, at the top of the view.
		_tvdBMark.setX(RECT_dB_BAR.left - (_tvdBMark.getWidth()>>1));
		_tvdBMark.setY(0); 
		
		_tvSecMark.measure(_tvSecMark.getMeasuredWidth(), _tvSecMark.getMeasuredHeight());
		_tvSecMark.layout(0, 0, _tvSecMark.getMeasuredWidth(), _tvSecMark.getMeasuredHeight());
		// Centres the seconds label on a point one margin right of the bar, level with the bar
		// bottom.
		_tvSecMark.setX(RECT_dB_BAR.right + _marginSecMarkTodBArea - (_tvSecMark.getWidth()>>1));
		_tvSecMark.setY(RECT_dB_BAR.bottom - (_tvSecMark.getHeight()>>1));
		
		// Each layout pass puts the handle back at the height of the sensitivity passed to initUI.
		BASE_POS_BALL.x = (int) (RECT_dB_BAR.left + _barLineWidth);
		BASE_POS_BALL.y = dBValue2pos(_currSensitivity);
		_maxValueY = dBValue2pos(90);
		_minValueY = dBValue2pos(50);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float visible_width = getTextBoundry("999", _scaleTextSize).width() 
				+ _marginScaleTodBArea 
				+ RECT_dB_BAR.width() 
				+ _marginSecMarkTodBArea
				+ _tvSecMark.getWidth();
		float visible_height = _tvdBMark.getHeight() 
				+ _margindBMarkToScale 
				+ RECT_dB_BAR.height()
				+ _tvSecMark.getHeight();
		this.setMeasuredDimension((int)visible_width, (int)visible_height);
	}		
	
	/**
	 * Runs the task at once, then every 1000 ms. A TimerTask can be scheduled only once, and a
	 * cancelled Timer takes no new tasks, so this pair works once per view.
	 */
	public void startUpdatedB(){
		_timer.schedule(task, 0, 1000);
	}
	
	public void stopUpdatedB(){
		_timer.cancel();
	}
	
	/**
	 * Builds a new transparent bitmap on each call and paints the bars in white, oldest first. A
	 * 70 dB reading is stored as 30 and, at 2 px per dB, becomes a bar 60 px high rising from the
	 * bottom.
	 */
	private Bitmap createdBBars(int width, int height){
		Bitmap.Config conf = Bitmap.Config.ARGB_8888; 
		Bitmap bmp = Bitmap.createBitmap(width, height, conf); 

		Canvas canvas = new Canvas(bmp);

		canvas.drawARGB(0x00, 0x00, 0x00, 0x00);
		canvas.drawBitmap(bmp, 0, 0, null);

		_paint.setColor(0xffffffff);
		_paint.setStyle(Paint.Style.FILL);

		for(int i=0; i<ENVIRONMENT_dB_NUMBER; i++){

			int x = (int) (i*_dBWidthInDp);
			int y = (int) (_dBList.get(i)*_dBHeightInDp);
		
			canvas.drawRect(x, (height-y), x+_dBWidthInDp, height, _paint);
		}

		return bmp;
	}

	/**
	 * Red triangle pointing right, with its apex at the middle of the right edge and its base
	 * along the left edge.
	 */
	private Bitmap createTriShape(int width, int height){
		Bitmap.Config conf = Bitmap.Config.ARGB_8888; 
		Bitmap bmp = Bitmap.createBitmap(width, height, conf); 

		Canvas canvas = new Canvas(bmp);
		Paint paint = new Paint();

		canvas.drawARGB(0x00, 0x00, 0x00, 0x00);
		canvas.drawBitmap(bmp, 0, 0, null);

		paint.setColor(0xffff0000);
		paint.setStyle(Paint.Style.FILL);

		Path path = new Path();
		path.moveTo(0, 0); 
		path.lineTo(width, height>>1);
		path.lineTo(0, height);
		path.close(); 

		canvas.drawPath(path, paint);

		return bmp;
	}

	/**
	 * Draws a dark rounded box w1 by h1 with a tail under it that narrows from 2*w2 wide to a
	 * point h2 below the centre, then writes the dB value at the handle.
	 */
	private Bitmap createTlkMark(float w1, float h1, float w2, float h2, float r, float textSize){
		Bitmap.Config conf = Bitmap.Config.ARGB_8888; 
		Bitmap bmp = Bitmap.createBitmap((int)w1, (int)(h1+h2), conf); 

		Canvas canvas = new Canvas(bmp);
		canvas.drawARGB(0x00, 0x00, 0x00, 0x00);
		canvas.drawBitmap(bmp, 0, 0, null);
		
		_paint.setColor(0xff454545);

		RectF rect = new RectF(0, 0, w1, h1);
		canvas.drawRoundRect(rect, r, r, _paint);

		Path path = new Path();
		int centerX = (int) (w1/2f);
		path.moveTo(centerX, h1+h2);
		path.lineTo(centerX-w2, h1);
		path.lineTo(centerX+w2, h1);
		path.close();

		canvas.drawPath(path, _paint);

		_paint.setColor(0xffffffff);
		_paint.setTextSize(textSize);
		_paint.setTextAlign(Paint.Align.LEFT);

		// drawText centres on the full height h1+h2, and shifting up by h2/2 moves that centre to
		// h1/2, the middle of the box.
		canvas.translate(0, -(h2/2f));

		drawText(canvas, _paint, "" + pos2dBValue(BASE_POS_BALL.y));

		return bmp;
	}
	/**
	 * Inverse of dBValue2pos: with bottom 200 and 2.05 px per dB, pos 159 gives 40 + 41/2.05 = 60.
	 */
	private int pos2dBValue(int pos){
		return (int) (40f + (RECT_dB_BAR.bottom-pos) / _disttanceInOnedB);
	}
	
	/**
	 * 40 dB maps to the bar bottom, and each dB above it moves up by _disttanceInOnedB; with
	 * bottom 200, 60 dB gives 200 - 20*2.05 = 159.
	 */
	private int dBValue2pos(int value){
		return (int) (RECT_dB_BAR.bottom - (value - 40)*_disttanceInOnedB);
	}
	
	/**
	 * x centres the measured text width for left alignment. y puts the baseline where the glyph
	 * midpoint, (ascent+descent)/2 from it, lands on the canvas centre; ascent is negative.
	 */
	public static void drawText(Canvas canvas, Paint paint, String text) {
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		int x = (canvas.getWidth() / 2) - (bounds.width() / 2);
		int y = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2));   
		canvas.drawText(text, x, y, paint);
	}
	private RectF touchRect = new RectF(0, 0, 0, 0);
	private boolean isEventDown = false;
	
	@Override
    public boolean onInterceptTouchEvent(MotionEvent ev) 
    {
		// While a handle drag is active, events are never intercepted from the children.
		if (isEventDown)
		{
			return false;
		}
		return super.onInterceptTouchEvent(ev);
    }
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		switch(event.getAction()&MotionEvent.ACTION_MASK){
		case MotionEvent.ACTION_DOWN:
			// Converts raw screen coordinates to view coordinates using the stored left edge, the
			// top offset and the scroll view's scroll position.
			float x = event.getRawX() - _rectInParent.left - _ctrlBarRadius;
			float y = event.getRawY() - (_marginTop) +  _ctrlBarRadius + _scrollview.getScrollY();
			
			// Builds a square of side 2*radius around the touch. A DOWN whose square misses the
			// handle centre returns false, so no further events of that gesture arrive.
			touchRect.left = x-_ctrlBarRadius;
			touchRect.top = y-_ctrlBarRadius;
			touchRect.right = _ctrlBarRadius+x;
			touchRect.bottom = _ctrlBarRadius+y;
			if(touchRect.left > BASE_POS_BALL.x || touchRect.right < BASE_POS_BALL.x 
					|| touchRect.top > BASE_POS_BALL.y || touchRect.bottom < BASE_POS_BALL.y
					)
			{
				return false;
			}
			// Keeps the scroll view from treating the drag as a scroll; isEventDown marks the drag
			// for MOVE and for onInterceptTouchEvent.
			_scrollview.requestDisallowInterceptTouchEvent(true);
			isEventDown = true;
			break;
		case MotionEvent.ACTION_UP:
			touchRect.setEmpty();
			_scrollview.requestDisallowInterceptTouchEvent(false);	
			isEventDown = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (isEventDown)
			{
				y = event.getRawY() - (_marginTop) +  _ctrlBarRadius + _scrollview.getScrollY();
				// Moves beyond the 90 dB or 50 dB positions are ignored, leaving the handle at its
				// last valid y.
				if (y < _maxValueY || y > _minValueY)
				{
					return false;
				}
		        BASE_POS_BALL.y = (int) y;
		        this.invalidate();
			}
			else
				return false;
			break;
		// Other actions, such as a cancel, hand scrolling back to the scroll view.
		default:
			_scrollview.requestDisallowInterceptTouchEvent(false);
			return false;
		}
		
		return true;	
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawARGB(0x00, 0x00, 0x00, 0x00);
		
		_paint.setStyle(Paint.Style.STROKE);

		_paint.setColor(0xffc8c8c8);
		// Draws grey axes: the left edge from the view top to the bar bottom, and the baseline
		// from there to the handle's x.
		canvas.drawLine(RECT_dB_BAR.left, 0, RECT_dB_BAR.left,
				RECT_dB_BAR.bottom, _paint);
		canvas.drawLine(RECT_dB_BAR.left, RECT_dB_BAR.bottom, BASE_POS_BALL.x,
				RECT_dB_BAR.bottom, _paint);
		_paint.setColor(0xffbbbbbb);
		_paint.setStyle(Paint.Style.FILL);
		_paint.setStyle(Paint.Style.STROKE);

		// The bar bitmap is rebuilt on every draw from the current history.
		Bitmap bmp = createdBBars((int) (RECT_dB_BAR.right-RECT_dB_BAR.left), 
				(int)(RECT_dB_BAR.bottom - RECT_dB_BAR.top));
		canvas.translate(RECT_dB_BAR.left, RECT_dB_BAR.top);
		
		_paint.setColorFilter(_dBBarColor);
		canvas.drawBitmap(bmp, 0, 0, _paint);
		
		// bars above the sensitivity line are drawn again with the highlight filter
		_paint.setColorFilter(_dBBarFilterColor);
		// Source and destination are both the strip from the bar top down to the handle's y, so
		// only the bars above the threshold are recoloured.
		canvas.drawBitmap(bmp, 
				new Rect(0, 0, bmp.getWidth(), (int)(BASE_POS_BALL.y-RECT_dB_BAR.top)), 
				new RectF(0, 0, bmp.getWidth(), BASE_POS_BALL.y-RECT_dB_BAR.top), _paint);
		
		_paint.setColorFilter(null);
		// Undoes the translation so the threshold parts are drawn in view coordinates.
		canvas.translate(-RECT_dB_BAR.left, -RECT_dB_BAR.top);
		_paint.setColor(0xffff0000);
		
		// The triangle sits on the left axis, centred on the threshold; the line, the handle
		// circle and the bubble centred above the circle follow.
		canvas.drawBitmap(_triShape, RECT_dB_BAR.left, BASE_POS_BALL.y-(_triShape.getHeight()>>1), _paint);
		_paint.setStrokeWidth(_barLineHeight);
		canvas.drawLine(RECT_dB_BAR.left, BASE_POS_BALL.y, BASE_POS_BALL.x,
				BASE_POS_BALL.y, _paint);
		
		canvas.drawCircle(BASE_POS_BALL.x, BASE_POS_BALL.y, _ctrlBarRadius, _paint);
		// The bubble is rebuilt each frame because its text is the dB value at the current handle
		// height.
		_tlkShape = createTlkMark(_tlkShapeInfo[0], _tlkShapeInfo[1],
				_tlkShapeInfo[2], _tlkShapeInfo[3], _tlkShapeInfo[4], _tlkShapeInfo[5]);
		float tlkX = BASE_POS_BALL.x - (_tlkShape.getWidth()>>1);
		float tlkY = BASE_POS_BALL.y - _ctrlBarRadius - _tlkShape.getHeight();
		canvas.drawBitmap(_tlkShape, tlkX, tlkY, null);
		drawScaleTexts(canvas);


		// Draws the two label children last, on top of the chart.
		super.dispatchDraw(canvas);
	}
	
	/**
	 * Measures with a new Paint, so the state left in _paint does not affect the result.
	 */
	private Rect getTextBoundry(String text, float text_size){
		Rect bounds = new Rect();
		Paint paint = new Paint();
		paint.setTextAlign(Paint.Align.RIGHT);
		paint.setTextSize(text_size);
		paint.getTextBounds(text, 0, text.length(), bounds);
		return bounds;
	}
	
	/**
	 * Draws seven right-aligned labels from 100 at the bar top to 40 at the bottom, each
	 * _disttanceInTendB below the last and centred on its tick by half its own height.
	 */
	private void drawScaleTexts(Canvas canvas){
		_paint.setColor(0xff868686);
		_paint.setTextSize(_scaleTextSize);
		_paint.setTextAlign(Paint.Align.RIGHT);
		Rect bounds = getTextBoundry("9999", _scaleTextSize);
		int ty = (int) RECT_dB_BAR.top;
		int tx = (int) (RECT_dB_BAR.left - _marginScaleTodBArea);
		for(int i=100; i>=40; i-=10){
			String text = "" + i;
			_paint.getTextBounds(text, 0, text.length(), bounds);

			canvas.drawText(text, tx, ((bounds.height()>>1)+ty), _paint);
			ty = (int) (ty+_disttanceInTendB);
		}
	}
	
	public int getCurrSensitivity()
	{
		// Follows the last drag rather than the value given to initUI, and the result is truncated
		// to an int.
		return pos2dBValue(BASE_POS_BALL.y);
	}
}
