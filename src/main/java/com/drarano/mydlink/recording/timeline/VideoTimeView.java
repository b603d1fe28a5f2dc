/*
 * Draws a video preview card: a background frame, the video thumbnail inset into it, a play
 * overlay, a time label under the thumbnail and, when over-recording is set, a wrapped quota
 * notice. setVideoImage and setVideoTime supply the content, and onDraw computes the thumbnail
 * rectangle that containsPoint later tests. A single-finger tap landing inside that rectangle
 * posts message 104 to the handler 10 ms later.
 */
package com.drarano.mydlink.recording.timeline;


import com.drarano.mydlinkbaby.R;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class VideoTimeView extends View {

	Bitmap backgroundBitmap;
	Bitmap videoImage;
	Bitmap playBitmap;

	long videoTime;
	TextPaint overQuotaPaint;
	String overQuotaText;
	Paint textPaint;
	String timeLabel;
	/**
	 * Thumbnail rectangle, filled in by onDraw; before the first draw it is empty, so only the
	 * point (0,0) counts as a hit.
	 */
	Rect bounds;
	Handler handler;
	SimpleDateFormat fullDateFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss",
			Locale.getDefault());
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss",
			Locale.getDefault());
	boolean pressed = false;
	/**
	 * Current label size; onDraw lowers it to fit, and the lowered value carries into later draws.
	 */
	float textSize = 80;
	Context context;
	boolean overRecording = false;

	public VideoTimeView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		if (context == null) {
			return;
		}

		timeLabel = " ";

		textPaint = new Paint();

		textPaint.setColor(Color.rgb(255, 255, 255));

		textPaint.setTypeface(Typeface.DEFAULT_BOLD);

		textPaint.setTextSize(45);

		overQuotaText = context.getResources().getString(R.string.CNVR_TIMELINE_ALERT_OVERQUOTA);
		overQuotaPaint = new TextPaint();
		overQuotaPaint.setColor(Color.GRAY);
		overQuotaPaint.setTypeface(Typeface.DEFAULT_BOLD);

		overQuotaPaint.setTextSize(45);

		bounds = new Rect();


		this.context = context;

		Resources resources = this.context.getResources();

		backgroundBitmap = BitmapFactory.decodeResource(resources,
				R.drawable.timeline_view);

		playBitmap = BitmapFactory.decodeResource(resources,
				R.drawable.timeline_view_play);

		videoImage = BitmapFactory.decodeResource(resources,
				R.drawable.timeline_view_default);
	}

	public void setHandler(Handler handler) {
        this.handler = handler;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getPointerCount() != 1) {
			return false;
		}
		int pointerIndex = event.getActionIndex();
		int maskedAction = event.getActionMasked();

		switch (maskedAction) {
		case MotionEvent.ACTION_DOWN:
			pressed = true;
			break;
		case MotionEvent.ACTION_UP:
			if (pressed) {
				pressed = false;
				performClick();
			}
			if (containsPoint(event.getX(), event.getY())) {
				if (handler != null) {
					Message message = new Message();
					message.what = 104;
					handler.sendMessageDelayed(message, 10);
				}
			}
			break;
		default:
			return false;
		}

		return true;
	}

	@Override
	public boolean performClick() {
		super.performClick();
		return true;
	}

	public boolean containsPoint(float x, float y) {
		return (x >= bounds.left) && (x <= bounds.right) && (y >= bounds.top)
				&& (y <= bounds.bottom);
	}

	public Bitmap getBackgroundBitmap() {
		return backgroundBitmap;
	}

	/**
	 * The view takes ownership: the bitmap it held is recycled when a different one arrives, so
	 * callers must not reuse a replaced bitmap; null falls back to a freshly decoded default
	 * image.
	 */
	public void setVideoImage(Bitmap bitmap) {
		if (videoImage != null && videoImage != bitmap) {
			videoImage.recycle();
		}
		if (bitmap == null) {
			videoImage = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.timeline_view_default);
		} else {
			videoImage = bitmap;
		}
		invalidate();
	}
	/**
	 * Day offset 0 gives today plus the time, 1 gives yesterday plus the time, and anything else
	 * gives the full date; any exception leaves an empty label. The view is not invalidated here.
	 */
	public void setVideoTime(long time) {
		videoTime = time;
		try {
			int dayOffset = getDayOffset();
			if (dayOffset == 0) {
				timeLabel = "      " + context.getString(R.string.TODAY) + ",    "
						+ timeFormat.format(videoTime);
			} else if (dayOffset == 1) {
				timeLabel = context.getString(R.string.YESTERDAY) + ",    "
						+ timeFormat.format(videoTime);
			} else {
				timeLabel = fullDateFormat.format(videoTime);
			}
		}catch (Exception ex) {
			timeLabel = "";
		}
	}

	public void setOverRecording(boolean over) {
		this.overRecording = over;
	}

	/**
	 * Counts days only within the same year and month, e.g. now on the 15th and a video from the
	 * 14th gives 1; a video from the 31st seen on the 1st gives 2, so the full date is shown.
	 */
	private int getDayOffset() {
		Calendar now = Calendar.getInstance();
		Calendar video = Calendar.getInstance();
		now.setTimeInMillis(System.currentTimeMillis());
		video.setTimeInMillis(videoTime);
		if ((now.get(Calendar.YEAR) == video.get(Calendar.YEAR))
				&& (now.get(Calendar.MONTH) == video.get(Calendar.MONTH))) {

			return now.get(Calendar.DAY_OF_MONTH)
					- video.get(Calendar.DAY_OF_MONTH);
		}
		return 2;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {

		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (backgroundBitmap != null) {

			canvas.drawBitmap(backgroundBitmap, 0, 0, null);
		}
		if (videoImage != null) {
			// Insets the thumbnail in the frame: with a 500 x 300 background it spans x 20 to 440
			// and y 20 to 280.
			bounds.left = (int) (backgroundBitmap.getWidth() * 0.04);
			bounds.top = bounds.left;
			bounds.right =(int) (backgroundBitmap.getWidth() * 0.88);
			bounds.bottom = backgroundBitmap.getHeight() - bounds.top;

			canvas.drawBitmap(videoImage, null, bounds, null);
		}

		if (playBitmap != null) {
			canvas.drawBitmap(playBitmap, 0, 0, null);
		}

		if (timeLabel != null) {
			String date = fullDateFormat.format(videoTime);
			float measure = textPaint.measureText(date);
			// Shrinks the text in steps of 5 until the full date string fits the thumbnail width;
			// the label is centred by that measure, not by timeLabel's own width.
			while (measure > bounds.width()) {
				textSize -= 5;
				textPaint.setTextSize(textSize);
				measure = textPaint.measureText(date);
			}
			float left = bounds.left + (bounds.width() - measure) / 2;

			canvas.drawText(timeLabel, left, bounds.bottom + 80, textPaint);

			if (overRecording) {
				overQuotaPaint.setTextSize(textSize + 3);
				// A wrap width in pixels: the thumbnail width less the label's left margin, e.g.
				// width 420 and measure 300 give 360.
				int characterCount = bounds.width()
						- (int) (bounds.width() - measure) / 2;
				StaticLayout staticLayout = new StaticLayout(overQuotaText,
						overQuotaPaint, characterCount,
						Layout.Alignment.ALIGN_NORMAL, 1.0f, 0f, true);
				// Moves the origin to the label's left edge, 100 pixels below the thumbnail, so
				// the notice starts under the time label.
				canvas.translate(left, bounds.bottom + 100);
				staticLayout.draw(canvas);
			}

		}
	}
}
