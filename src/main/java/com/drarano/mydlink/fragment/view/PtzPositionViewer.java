/*
 * Draws a pan/tilt position map: a background, a border frame and two small markers, white and
 * red, stacked in a FrameLayout. Sizes come from three decoded drawables: the large transparent
 * hint sets the whole area, the large white one the frame inside it, and the small white one each
 * marker. setRange must be called before moveTo, which clamps pan and tilt to the range, stores
 * them and converts them to pixel margins. nudgeView instead shifts a marker by raw pixel deltas,
 * and getXMoveScale and getYMoveScale read the red marker's place back as a fraction.
 */
package com.drarano.mydlink.fragment.view;


import com.drarano.mydlinkbaby.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class PtzPositionViewer extends FrameLayout {
	private Context context;

	private ImageView bgView;
	private ImageView borderView;
	private ImageView whiteView;
	private ImageView redView;

	private Bitmap bigTransparentBitmap;
	private Bitmap bigWhiteBitmap;
	private Bitmap smallWhiteBitmap;

	private int hintWidth;
	private int hintHeight;
	private int bigWhiteWidth;
	private int bigWhiteHeight;
	private int smallWidth;
	private int smallHeight;

	private int panMax;
	private int panMin;
	private int tiltMax;
	private int tiltMin;

	private int panSpan;
	private int tiltSpan;

	/**
	 * Integer.MIN_VALUE means no position yet; the getters return it until setPosition or moveTo
	 * stores one.
	 */
	private int panPosition = Integer.MIN_VALUE;
	private int tiltPosition = Integer.MIN_VALUE;
	private int redViewMoveX;
	private int redViewMoveY;

	public PtzPositionViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews(context);
	}

	private void initViews(Context context) {
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.cam_liveview_ptzposition_viewer, this);

		bgView = (ImageView) findViewById(R.id.ptz_position_bg);
		borderView = (ImageView) findViewById(R.id.ptz_position_border);
		whiteView = (ImageView) findViewById(R.id.ptz_position_white);
		redView = (ImageView) findViewById(R.id.ptz_position_red);
		bigTransparentBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.liveview_pt_edge_hint_big_transparent);
		hintWidth = bigTransparentBitmap.getWidth();
		hintHeight = bigTransparentBitmap.getHeight();
		bigWhiteBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.liveview_pt_edge_hint_big_white);
		bigWhiteWidth = bigWhiteBitmap.getWidth();
		bigWhiteHeight = bigWhiteBitmap.getHeight();
		smallWhiteBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.liveview_pt_edge_hint_small_white);
		smallWidth = smallWhiteBitmap.getWidth();
		smallHeight = smallWhiteBitmap.getHeight();
		// Centering needs the sizes measured just above, so these calls must follow the decoding.
		centerBorder();
		centerWhiteAndRed();
	}

	private void centerBorder() {

		FrameLayout.LayoutParams params = (LayoutParams) borderView.getLayoutParams();
		// TOP|LEFT gravity makes the margins offsets from the top-left corner; every placement in
		// this class sets it for that reason.
		params.gravity = (Gravity.TOP | Gravity.LEFT);
		// Example: hint 120 wide and frame 100 wide give a left margin of 10, centering the frame.
		params.leftMargin = (hintWidth - bigWhiteWidth) / 2;
		params.topMargin = (hintHeight - bigWhiteHeight) / 2;
		borderView.setLayoutParams(params);
	}

	private void centerWhiteAndRed() {
		FrameLayout.LayoutParams params = (LayoutParams) whiteView.getLayoutParams();
		params.gravity = (Gravity.TOP | Gravity.LEFT);
		params.leftMargin = (hintWidth - smallWidth) / 2;
		params.topMargin = (hintHeight - smallHeight) / 2;
		whiteView.setLayoutParams(params);

		FrameLayout.LayoutParams params2 = (LayoutParams) redView.getLayoutParams();
		params2.gravity = (Gravity.TOP | Gravity.LEFT);
		params2.leftMargin = (hintWidth - smallWidth) / 2;
		params2.topMargin = (hintHeight - smallHeight) / 2;
		redView.setLayoutParams(params2);
	}

	public void setRange(int panMax, int panMin, int tiltMax, int tiltMin) {
		this.panMax = panMax;
		this.panMin = panMin;
		this.tiltMax = tiltMax;
		this.tiltMin = tiltMin;

		// Spans are max minus min; a zero span on either axis makes moveTo do nothing.
		panSpan = panMax - panMin;
		tiltSpan = tiltMax - tiltMin;
	}

	public int getPanPosition() {
		return panPosition;
	}

	public int getTiltPosition() {
		return tiltPosition;
	}

	/**
	 * Stores the values only; no view is moved and no clamping is done, unlike moveTo.
	 */
	public void setPosition(int pan, int tilt) {
		panPosition = pan;
		tiltPosition = tilt;
	}

	public int getPanSpan() {
		return panSpan;
	}

	public int getTiltSpan() {
		return tiltSpan;
	}

	public void moveTo(int pan, int tilt, ImageView view) {
		// Also keeps the mappings below from dividing by zero.
		if (panSpan == 0 || tiltSpan == 0) { // range not set yet
			return;
		}

		int x, y;

		if (pan > panMax) {
			pan = panMax;
		}
		if (tilt > tiltMax) {
			tilt = tiltMax;
		}
		if (pan < panMin) {
			pan = panMin;
		}
		if (tilt < tiltMin) {
			tilt = tiltMin;
		}
		// The stored position is the clamped one, so after moveTo the getters report a value
		// inside the range.
		panPosition = pan;
		tiltPosition = tilt;

		x = panToPixelX(pan);
		y = tiltToPixelY(tilt);

		placeView(x, y, view);
	}

	public void placeView(int x, int y, ImageView view) {
		final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
		params.gravity = (Gravity.TOP | Gravity.LEFT);
		params.leftMargin = x;
		// y counts up from the bottom: a larger tilt gives a smaller top margin, so the marker
		// rises. Example with hint 120 high, frame 100 and marker 20: tilt at min maps to y 10 and
		// top margin 90, tilt at max to y 90 and top margin 10.
		params.topMargin = (hintHeight - smallHeight) - y;
		view.setLayoutParams(params);
	}

	public void nudgeView(int deltaPan, int deltaTilt, ImageView view) {
		int x, y;

		final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
		SharedPreferences prefs = context.getSharedPreferences("CAMDATA", Context.MODE_PRIVATE);
		// The ptzreversed preference defaults to true when unset, which subtracts the deltas;
		// false adds them.
		if (prefs.getBoolean("ptzreversed", true)) {
			x = params.leftMargin - deltaPan;
			y = params.topMargin - deltaTilt;
		} else {
			x = params.leftMargin + deltaPan;
			y = params.topMargin + deltaTilt;
		}

		// Works in margin space, not pan/tilt, and does not update panPosition or tiltPosition. A
		// negative result is set to 2, while the upper bound keeps the marker 2 pixels short of
		// the far edge of the hint area.
		if (x < 0) {
			x = 2;
		}
		if (x > (hintWidth - smallWidth - 2)) {
			x = (hintWidth - smallWidth - 2);
		}
		if (y < 0) {
			y = 2;
		}
		if (y > (hintHeight - smallHeight - 2)) {
			y = (hintHeight - smallHeight - 2);
		}

		params.gravity = (Gravity.TOP | Gravity.LEFT);
		params.leftMargin = x;
		params.topMargin = y;
		view.setLayoutParams(params);
	}

	public void copyPosition(ImageView copyTo, ImageView copyFrom) {
		final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) copyFrom.getLayoutParams();
		final FrameLayout.LayoutParams targetParams = (FrameLayout.LayoutParams) copyTo.getLayoutParams();
		// Forces TOP|LEFT gravity on the target so the copied margins mean the same offsets as on
		// the source.
		targetParams.gravity = (Gravity.TOP | Gravity.LEFT);
		targetParams.leftMargin = params.leftMargin;
		targetParams.topMargin = params.topMargin;
		copyTo.setLayoutParams(targetParams);
	}

	private int panToPixelX(int pan) {
		int x;
		// Maps the range onto the frame's inner travel, offset by the frame's margin. Example:
		// range 0..100, frame 100, marker 20 and hint 120: pan 50 gives 0.5 × 80 + 10 = 50.
		x = (int) (((float) (pan - panMin) / panSpan) * (bigWhiteWidth - smallWidth)) + (hintWidth - bigWhiteWidth) / 2;
		return x;
	}

	private int tiltToPixelY(int tilt) {
		int y;
		// Same mapping for tilt; placeView flips it so a higher tilt sits higher on screen.
		y = (int) (((float) (tilt - tiltMin) / tiltSpan) * (bigWhiteHeight - smallHeight)) + (hintHeight - bigWhiteHeight) / 2;
		return y;
	}

	public void showRedView() {
		redView.setVisibility(View.VISIBLE);
	}

	public void hideRedView() {
		redView.setVisibility(View.INVISIBLE);
	}

	public ImageView getWhiteView() {
		return whiteView;
	}

	public ImageView getRedView() {
		return redView;
	}

	public void hideViewer() {
		setVisibility(View.INVISIBLE);
	}

	public void showViewer() {
		setVisibility(View.VISIBLE);
		// Showing the viewer also shows the red marker, while hideViewer hides only the whole
		// view.
		showRedView();
	}

	public int getRedViewMoveX() {
		return redViewMoveX;
	}

	public void setRedViewMoveX(int redViewMoveX) {
		this.redViewMoveX = redViewMoveX;
	}

	public int getRedViewMoveY() {
		return redViewMoveY;
	}

	public void setRedViewMoveY(int redViewMoveY) {
		this.redViewMoveY = redViewMoveY;
	}

	public float getXMoveScale() {
		final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) redView.getLayoutParams();
		// Divides by the same limit nudgeView clamps to. Example: hint 120 and marker 20 give 98,
		// so a left margin of 49 returns 0.5.
		return (float) params.leftMargin / (float) (hintWidth - smallWidth - 2);
	}

	public float getYMoveScale() {
		final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) redView.getLayoutParams();
		// Same as getXMoveScale with top margin and heights; the top margin grows downward, so 0
		// is the top edge.
		return (float) params.topMargin / (float) (hintHeight - smallHeight - 2);
	}
}
