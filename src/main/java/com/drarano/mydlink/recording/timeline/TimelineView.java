/*
 * Draws a vertical timeline: a column of fixed-height rows down a line at one fifth of the view's
 * width, labelled with times that step backwards from the end time, with recorded spans as
 * coloured bars and events as icons. setData and setTimeRange fill the state that onDraw reads,
 * and setBounds sets the size and the scale applied to strokes and text. Every draw posts message
 * 201 to the handler, and a tap on a marker posts message 101 carrying that marker, so setHandler
 * must come before the first draw.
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
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

import com.drarano.framework.log.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class TimelineView extends View {
	/**
	 * Reference width in pixels; setBounds divides the real width by it to get scale, so a
	 * 616-pixel-wide view draws strokes and text at twice their base size.
	 */
	final int baseWidth = 308;
	final int baseHeight = 1539;

	/**
	 * markerCount / 2 = 5 padding rows come before the data rows, and the loop in onDraw runs
	 * rowCount + 11 rows in all.
	 */
	final int markerCount = 11;

	final int markerSpacing = 12;
	final int markerGap = 13;
	final int markerStep = 14;
	final int markerOrigin = 3;
	final float strokeWidth = 15;
	final float textSize = 35;
	final float largeTextSize = 50;

	public int tickHeight = 5;
	public int rowHeight = 145;
	/**
	 * Each row is a rowHeight segment plus a tickHeight gap, so rows start 150 pixels apart.
	 */
	public int rowStride = rowHeight + tickHeight;

	public Rect bounds;

	public float labelOffset = 37;

	public float scrollX = 0;

	float scrollLimit = rowStride * 5;

	/**
	 * Ratio of the current width to baseWidth, set in setBounds; it stays 1 until then.
	 */
	float scale = 1;

	Paint barPaint = new Paint();
	Paint tickPaint = new Paint();
	TextPaint labelPaint = new TextPaint();
	Paint spotLabelPaint = new Paint();
	Paint highlightPaint = new Paint();
	Paint gridPaint = new Paint();

	int accentColor;
	int lightGray;
	int darkGray;
	int highlightColor;

	Bitmap motionBitmap;
	Bitmap motionPlusBitmap;
	Bitmap soundBitmap;
	Bitmap soundPlusBitmap;

	Bitmap motionGrayBitmap;
	Bitmap motionPlusGrayBitmap;
	Bitmap soundGrayBitmap;
	Bitmap soundPlusGrayBitmap;

	/**
	 * setData clears and refills these lists rather than keeping the caller's lists.
	 */
	List<TimelineMarker> spots;
	List<TimeRange> ranges;

	/**
	 * Number of data rows, each covering one timeScale step; onDraw draws nothing while it is
	 * null.
	 */
	Long rowCount;

	/**
	 * Earliest start and latest end over the ranges, recomputed by setData; 0 stands for no range
	 * seen yet.
	 */
	long maxTime, minTime;
	Calendar startTime;
	Calendar endTime;
	/**
	 * Scratch calendar walked backwards from endTime while labels are drawn, so endTime itself is
	 * left untouched.
	 */
	Calendar cursor;

	/**
	 * Set on ACTION_DOWN so that only an UP that follows a DOWN calls performClick.
	 */
	boolean pressed = false;

	SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd",
			Locale.getDefault());

	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss",
			Locale.getDefault());

	SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MMM dd\r\nHH:mm:ss",
			Locale.getDefault());

	// scale codes: 31 one day, 32 one hour, 33 ten minutes, 34 ten seconds per row
	int timeScale;

	Handler handler;
	int zoomLimit;

	private void init(Context context) {
		lightGray = Color.rgb(204, 204, 204);
		accentColor = Color.rgb(0, 176, 208);
		darkGray = Color.rgb(146, 146, 146);
		highlightColor = Color.rgb(70, 175, 206);

		Resources resources = context.getResources();
		motionBitmap = BitmapFactory.decodeResource(resources,
				R.drawable.timeline_motion);
		motionPlusBitmap = BitmapFactory.decodeResource(resources,
				R.drawable.timeline_motion_plus);
		soundBitmap = BitmapFactory.decodeResource(resources,
				R.drawable.timeline_sound);
		soundPlusBitmap = BitmapFactory.decodeResource(resources,
				R.drawable.timeline_sound_plus);

		motionGrayBitmap = BitmapFactory.decodeResource(resources,
				R.drawable.timeline_motion_gray);
		motionPlusGrayBitmap = BitmapFactory.decodeResource(resources,
				R.drawable.timeline_motion_plus_gray);
		soundGrayBitmap = BitmapFactory.decodeResource(resources,
				R.drawable.timeline_sound_gray);
		soundPlusGrayBitmap = BitmapFactory.decodeResource(resources,
				R.drawable.timeline_sound_plus_gray);

		// Defaults until setBounds, setData and setTimeRange replace them; timeScale 13 matches
		// none of the scale codes, so the label time does not step until a real code is set.
		zoomLimit = 500;
		startTime = Calendar.getInstance();
		endTime = Calendar.getInstance();
		cursor = Calendar.getInstance();

		rowCount = 20L;
		bounds = new Rect(0, 0, 400, 2500);
		ranges = new ArrayList<TimeRange>();
		spots = new ArrayList<TimelineMarker>();
		timeScale = 13;

		barPaint.setColor(accentColor);
		barPaint.setAntiAlias(true);
		barPaint.setStrokeWidth(strokeWidth);

		tickPaint.setColor(lightGray);
		tickPaint.setAntiAlias(true);
		tickPaint.setStrokeWidth(strokeWidth);

		labelPaint.setColor(darkGray);
		labelPaint.setTextSize(textSize);

		spotLabelPaint.setColor(Color.WHITE);
		spotLabelPaint.setTextSize(largeTextSize);

		highlightPaint.setColor(highlightColor);
		highlightPaint.setTextSize(textSize);

		gridPaint.setColor(Color.GRAY);
		gridPaint.setAntiAlias(true);
		gridPaint.setStrokeWidth(10);

	}

	/**
	 * Stores the view rectangle, rescales stroke widths and label sizes by width / baseWidth,
	 * records the zoom limit and lays the view out at once; the spot label and grid paints keep
	 * their sizes.
	 */
	public void setBounds(int left, int top, int right, int bottom, int zoom) {

		bounds.left = left;
		bounds.top = top;
		bounds.right = right;
		bounds.bottom = bottom;
		scale = bounds.width() / (float) baseWidth;
		barPaint.setStrokeWidth(strokeWidth * scale);
		tickPaint.setStrokeWidth(strokeWidth * scale);
		labelPaint.setTextSize(textSize * scale);
		highlightPaint.setTextSize(textSize * scale);

		zoomLimit = zoom;
		layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
	}

	public void setTimeScale(int scale) {
		timeScale = scale;
	}

	public TimelineView(Context context) {
		super(context);
		init(context);
	}

	public void setHandler(Handler handler) {
        this.handler = handler;
	}

	/**
	 * Only endTime drives the labels in onDraw; the calendars are held by reference, so later
	 * changes the caller makes to them show on the next draw.
	 */
	public void setTimeRange(Calendar start, Calendar end,int timeScale) {
		setTimeScale(timeScale);
		startTime = start;
		endTime = end;
	}

	/**
	 * Does nothing if either list is null; otherwise copies the non-null entries into spots and
	 * ranges and tracks the time extremes, e.g. ranges [100,200] and [50,300] give minTime 50 and
	 * maxTime 300.
	 */
	public void setData(List<TimelineMarker> markers, List<TimeRange> timeRanges) {
		if (markers == null || timeRanges == null) {
			return;
		}
		if (spots != null) {
			spots.clear();
		} else {
			spots = new ArrayList<TimelineMarker>();
		}

		if (ranges != null) {
			ranges.clear();
		} else {
			ranges = new ArrayList<TimeRange>();
		}

		for (int i = 0; i < markers.size(); i++) {
			TimelineMarker m = markers.get(i);
			if (m == null) {
				continue;
			}
			spots.add(m);

		}

		maxTime = minTime = 0;
		for (int i = 0; i < timeRanges.size();i++) {
			TimeRange range = timeRanges.get(i);
			if (range == null) {
				continue;
			}
			ranges.add(range);

			if (minTime == 0 || minTime > range.start) {
				minTime = range.start;
			}
			if (maxTime == 0 || maxTime < range.end) {
				maxTime = range.end;
			}

		}
	}

	/**
	 * Returns the index in spots of the first marker whose bounds contain the point, edges
	 * included, or -1 if none does or spots is null.
	 */
	public int findSpotAt(float x, float y) {
		if (spots != null) {

			for (int i = 0; i < spots.size(); i++)
			{
				RectF mSpotRect = spots.get(i).bounds;
				if (x <= mSpotRect.right && x >= mSpotRect.left
						&& y <= mSpotRect.bottom && y >= mSpotRect.top) {
					Logger.info("TimelineView",
							"checkSpotTouchArea", String.format(
									"checkSpotTouchArea   spot n = %d ", i));
					return i;
				}
			}
		}
		return -1;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The axis sits at one fifth of the width, e.g. 61.6 for a 308-pixel view; markers are
		// centred on it through scrollX.
		float vCenter = 0.2f * bounds.width();
		// Offsets taken from the motion icon, 46% of its width and 39% of its height, place every
		// icon around its axis point, whichever bitmap is drawn.
		float half_x = motionBitmap.getWidth() * 0.46f;
		float half_y = motionBitmap.getHeight() * 0.39f;

		float xOffset = 55 * scale;
		Paint ptest = new Paint();
		ptest.setStrokeWidth(15 * scale);
		ptest.setColor(Color.WHITE);

		int y = 0;
        scrollX = vCenter;
		// Labels start at endTime at the top and move back one step for each labelled row.
		cursor.setTime(endTime.getTime());

		// Date of the previous label; a label whose date differs from it also gets the date drawn
		// above its time.
		long currYear = cursor.get(Calendar.YEAR);
		long currMonth = cursor.get(Calendar.MONTH);
		long currDay = cursor.get(Calendar.DAY_OF_MONTH);

		if (rowCount != null) {
			// Rows 0 to 4 are leading padding, rows 5 to rowCount + 4 carry data, row rowCount + 5
			// is the one labelled trailing row, and the rest are blank; with rowCount 20 that is
			// 31 rows.
			for (int i = 0; i < rowCount + markerCount; i++) {
				int y2 = y + rowHeight;
				if (i >= (markerCount / 2)
						&& i < (rowCount + (markerCount / 2))) {

					canvas.drawLine(vCenter, y, vCenter, y2, tickPaint);
				   // The white segment over the gap below each row separates it from the next row.
				   canvas.drawLine(vCenter, y2, vCenter, y2 + tickHeight, ptest);


					if (ranges != null && ranges.size() > 0) {
						for (int j = 0; j < ranges.size(); j++) {
							TimeRange range = ranges.get(j);
							// Skips spans lying wholly above or below this row and clips the
							// others to it, e.g. a span from 800 to 1000 on the row from 750 to
							// 895 draws from 800 to 895.
							if (range.bottom < y || range.top > y2) {
								continue;
							}

							int startY = y;
							int endY = y2;
							if (range.top > y) {
								startY = (int) range.top;
							}
							if (range.bottom > y2) {
								endY = y2;
							} else {

								endY = (int) range.bottom;
							}
							canvas.drawLine
							(vCenter, startY, vCenter, endY, barPaint);

                            canvas.drawLine(vCenter, y2, vCenter, y2 + tickHeight, ptest);
						}
					}
				} else {

					canvas.drawLine(vCenter, y, vCenter, y2, tickPaint);
                    canvas.drawLine(vCenter, y2, vCenter, y2 + tickHeight, ptest);
					// padding rows get no label, except the first row after the data rows
					if (i != rowCount + (markerCount / 2)) {
						y += rowStride;
						continue;
					}
				}

				float adjust = 5;
				if (i == 0) {
					adjust += 30 * scale;
				}
				// The day scale labels every row with the date alone and steps back one day.
				if (timeScale == 31) {
					canvas.drawText(dateFormat.format(cursor.getTime()),
							vCenter + xOffset, y + adjust,
							labelPaint);
					cursor.add(Calendar.DAY_OF_MONTH, -1);
				} else {
					// On finer scales the date is added in the highlight colour, above the time,
					// only when the day differs from the previous label's, e.g. on crossing
					// midnight on the hour scale.
					if (currYear != cursor.get(Calendar.YEAR)
							|| currMonth != cursor.get(Calendar.MONTH)
							|| currDay != cursor.get(Calendar.DAY_OF_MONTH)
							) {

						canvas.drawText(dateFormat.format(cursor.getTime()),
								vCenter + xOffset,
								y + adjust - 30 * scale, highlightPaint);

						canvas.drawText(timeFormat.format(cursor.getTime()),
								vCenter + xOffset,
								y + adjust + 10 * scale, labelPaint);
					} else {
						canvas.drawText(timeFormat.format(cursor.getTime()),
								vCenter + xOffset, y + adjust,
								labelPaint);
					}

					currYear = cursor.get(Calendar.YEAR);
					currMonth = cursor.get(Calendar.MONTH);
					currDay = cursor.get(Calendar.DAY_OF_MONTH);

					// Any other timeScale value leaves the cursor where it is, so every label
					// shows the same time.
					if (timeScale == 32) {
						cursor.add(Calendar.HOUR_OF_DAY, -1);
					} else if (timeScale == 33) {
						cursor.add(Calendar.MINUTE, -10);
					} else if (timeScale == 34) {
						cursor.add(Calendar.SECOND, -10);
					}
				}

				y += rowStride;
			}

			// draw markers

			if (spots != null) {
				for (int m = 0; m < spots.size(); m++) {
					TimelineMarker marker = spots.get(m);
					int markerType = 0;
					try {
						// Any failure reading the first clip's device type, such as an empty clip
						// list, leaves type 0 and so the plain motion icon.
						markerType = marker.clips.get(0).getDeviceInfo().getType();
					} catch (Exception ex) {

					}
					// More than one clip picks the plus icon; types 256 and 257 pick motion, 512
					// and 513 pick sound, and any other type picks motion; a selected marker uses
					// the gray variant.
					if (marker.clips.size() > 1) {
						int type = markerType;
						Bitmap bmp = motionPlusBitmap;// motion or event plus
						if (type == 256 || type == 257) {
							if (!marker.selected) {
								bmp = motionPlusBitmap;
							} else {
								bmp = motionPlusGrayBitmap;
							}

						} else if (type == 512 || type == 513) {

							if (!marker.selected) {
								bmp = soundPlusBitmap;
							} else {
								bmp = soundPlusGrayBitmap;
							}
						} else {

							if (!marker.selected) {
								bmp = motionPlusBitmap;
							} else {
								bmp = motionPlusGrayBitmap;
							}
						}
						// Icons sit on the axis at the marker's own position.y, not on the row
						// grid, so the caller positions markers.
						canvas.drawBitmap(bmp, scrollX - half_x, marker.position.y - half_y, null);

					} else {
						int type = markerType;
						Bitmap bmp = motionBitmap;// motion or event

						if (type == 256 || type == 257) {

							if (!marker.selected) {
								bmp = motionBitmap;
							} else {
								bmp = motionGrayBitmap;
							}

						} else if (type == 512 || type == 513) {

							if (!marker.selected) {
								bmp = soundBitmap;
							} else {
								bmp = soundGrayBitmap;
							}

						} else {

							if (!marker.selected) {
								bmp = motionBitmap;
							} else {
								bmp = motionGrayBitmap;
							}
						}
						canvas.drawBitmap(bmp, scrollX - half_x, marker.position.y - half_y, null);
					}
				}
			}
			// Posted on every draw, 100 ms later; the handler is used without a null check, so it
			// must be set before the view is first drawn.
			Message msg = new Message();
			msg.what = 201;
			handler.sendMessageDelayed(msg, 100);

		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {

		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Multi-touch gestures are reported as unhandled.
		if (event.getPointerCount() != 1) {
			return false;
		}
		int pointerIndex = event.getActionIndex();
		int maskedAction = event.getActionMasked();
		float finger_x,finger_y;
		switch (maskedAction) {
		// Returning true for DOWN is what makes Android deliver the matching UP to this view.
		case MotionEvent.ACTION_DOWN:
			pressed = true;
			break;
		case MotionEvent.ACTION_UP:
			if (pressed) {
				pressed = false;
				performClick();
			}
            finger_x = event.getX();
            finger_y = event.getY();
			int spot_n = -1;
			spot_n = findSpotAt(finger_x,finger_y);
			if (spot_n > -1) {
				if (handler != null) {
					// The tapped marker goes to the handler as message 101, 100 ms later; with no
					// handler the tap is dropped.
					TimelineMarker marker = spots.get(spot_n);
					Message message = new Message();
					message.what = 101;
					message.obj = marker;
					handler.sendMessageDelayed(message, 100);
				}
			}
			break;
		// MOVE, CANCEL and every other action are reported as unhandled.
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
}
