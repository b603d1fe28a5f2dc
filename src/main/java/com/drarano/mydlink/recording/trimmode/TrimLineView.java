/*
 * Draws a vertical recording timeline for one camera: a gray base line, blue spans where
 * recordings exist, white ticks, time labels and event icons, with later times higher up. The
 * center time sits four sections (sectionHeight plus dashSpacing pixels each) from the top, and
 * each section covers a third of the distance from the center to rangeEnd above or rangeStart
 * below. setTime or setCenterAndCamera fixes the range, updateBounds sizes the sections and builds
 * the labels, and reloadData fetches spans and events from EventDbManager. onDraw reads the
 * labels, so updateBounds must run before the first draw; timeToPixel and pixelToTimeNotify
 * convert between pixels and time.
 */
package com.drarano.mydlink.recording.trimmode;


import com.drarano.mydlinkbaby.R;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.View;

import com.drarano.framework.log.Logger;
import com.drarano.mydlink.cnvr.events.EventDbManager;
import com.drarano.mydlink.cnvr.events.EventItem;
import com.drarano.mydlink.cnvr.events.TimelineItem;
import com.drarano.mydlink.recording.timeline.TimeRange;
import com.drarano.mydlink.recording.timeline.TimelineMarker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TrimLineView extends View {
	public interface OnTimeChangeListener {
		/**
		 * Receives the time, in the same milliseconds as the range fields, that pixelToTimeNotify
		 * computes for a position.
		 */
		void onTimeChanged(Long time);
	}

	final String logTag = "TrimLineView";

	/**
	 * updateBounds resets this to viewHeight / defaultSection, so an 800-px view gives 100.
	 */
	float sectionHeight = 100;
	final float baseStrokeWidth = 15;
	final float dashSpacing = 5;
	final float baseTextSize = 35;
	final float baseMargin = 50;
	final float defaultSection = 8;

	Paint dashPaint = new Paint();
	Paint grayLinePaint = new Paint();
	Paint blueLinePaint = new Paint();
	Paint grayTextPaint = new Paint();
	Paint blueTextPaint = new Paint();
	TextPaint textPaint = new TextPaint();
	float scale = 1;

	int grayColor = Color.rgb(204, 204, 204);
	int blueColor = Color.rgb(0, 176, 208);
	int darkGrayColor = Color.rgb(146, 146, 146);
	int lightBlueColor = Color.rgb(70, 175, 206);

	long rangeStart = 0;
	long rangeEnd = 0;
	long centerTime = 0;
	/**
	 * Half-width of the range in milliseconds (10 minutes), applied on each side by setTime and
	 * setCenterAndCamera.
	 */
	long loadTime = 1 * 10 * 60000;
	long lineStartTime = 0;
	long lineEndTime = 0;

	/**
	 * X coordinate shared by the base line, spans, ticks and icons.
	 */
	final int lineOffset = 60;

	/**
	 * After updateBounds holds nine entries: placeholders at 0 and 8, and from 1 to 7 the times of
	 * rangeEnd, center plus two and one segments, center, center minus one and two segments, and
	 * rangeStart.
	 */
	List<String> timeLabels = new ArrayList<String>();
	String dateLabel = "";
	/**
	 * Stays -1 while all tracked labels share one day; otherwise one more than the index of the
	 * label where the day changed.
	 */
	int dateLabelIndex = -1;
	int viewHeight = 0;
	int viewWidth = 0;
	int topPadding = 0;
	List<TimelineItem> visibleSpans = new ArrayList<TimelineItem>();
	List<TimelineItem> loadedSpans = new ArrayList<TimelineItem>();
	List<EventItem> records = new ArrayList<EventItem>();
	List<EventItem> pendingRecords = new ArrayList<EventItem>();
	List<TimelineMarker> groups = new ArrayList<TimelineMarker>();
	String cameraId = "";
	EventDbManager recordStore;

	Bitmap motionIcon;
	Bitmap soundIcon;
	Bitmap motionPlusIcon;
	Bitmap soundPlusIcon;
	Bitmap motionIconAlt;
	Bitmap soundIconAlt;
	Bitmap motionPlusIconAlt;
	Bitmap soundPlusIconAlt;

	public Rect bounds;
	List<TimeRange> entries;
	long currentTime;
	OnTimeChangeListener timeChangeListener;

	public long getLoadTime() {
		return this.loadTime;
	}

	public long getLineStartTime() {
		return this.lineStartTime;
	}

	public long getLineEndTime() {
		return this.lineEndTime;
	}

	/**
	 * topPadding lengthens the drawn line past viewHeight and shifts the pixel mapping by half its
	 * value.
	 */
	public TrimLineView(Context context, int topPadding, long centerTime) {
		super(context);
		this.topPadding = topPadding;
		this.centerTime = centerTime;
		this.setup(context);
	}

	public float getLineSectionLength() {
		return (sectionHeight + dashSpacing);
	}

	public float getDefSection() {
		return defaultSection;
	}

	/**
	 * Unlike setTime, this also moves centerTime, so each side of the center spans exactly
	 * loadTime.
	 */
	public void setCenterAndCamera(long center, String cameraId) {
		this.centerTime = center;
		this.rangeStart = (centerTime - loadTime);
		this.rangeEnd = (centerTime + loadTime);
		this.cameraId = cameraId;
	}

	private void setup(Context context) {
		this.setBackgroundColor(Color.DKGRAY);
		this.rangeStart = (-92546048 - loadTime);
		this.rangeEnd = (-92546048 + loadTime);

		this.grayLinePaint.setStyle(Paint.Style.STROKE);
		this.grayLinePaint.setStrokeWidth(baseStrokeWidth);
		this.grayLinePaint.setColor(grayColor);

		this.blueLinePaint.setStyle(Paint.Style.STROKE);
		this.blueLinePaint.setStrokeWidth(baseStrokeWidth);
		this.blueLinePaint.setColor(blueColor);

		this.dashPaint.setStrokeWidth(baseStrokeWidth);
		this.dashPaint.setStyle(Paint.Style.STROKE);
		this.dashPaint.setColor(Color.WHITE);

		Resources res = context.getResources();
		motionIcon = BitmapFactory.decodeResource(res, R.drawable.timeline_motion);
		motionPlusIcon = BitmapFactory.decodeResource(res, R.drawable.timeline_motion_plus);
		soundIcon = BitmapFactory.decodeResource(res, R.drawable.timeline_sound);
		soundPlusIcon = BitmapFactory.decodeResource(res, R.drawable.timeline_sound_plus);
		// The Alt bitmaps, used for selected markers, are decoded from the same drawables as the
		// primary ones.
		motionIconAlt = BitmapFactory.decodeResource(res, R.drawable.timeline_motion);
		motionPlusIconAlt = BitmapFactory.decodeResource(res, R.drawable.timeline_motion_plus);
		soundIconAlt = BitmapFactory.decodeResource(res, R.drawable.timeline_sound);
		soundPlusIconAlt = BitmapFactory.decodeResource(res, R.drawable.timeline_sound_plus);
		this.bounds = new Rect();

		if (this.recordStore != null) {
			this.recordStore.close();
		}
		this.recordStore = new EventDbManager(context.getApplicationContext());
	}

	public void reloadData() {
		// invalidate only queues a redraw; nothing is drawn inside this call.
		this.invalidate();

		// query the range widened by a sixth on each side
		long current = rangeStart;
		// Example: a range of 1,200,000 ms gives an offset of 200,000, so events are read from
		// rangeStart - 200,000 to rangeEnd + 200,000.
		long offset = (rangeEnd - rangeStart) / 6;
		long start = current - offset;
		long end = rangeEnd + offset;

		// Spans are fetched with the literal arguments 0, 0 rather than start and end;
		// visibleSpans then refers to the same list object.
		loadedSpans = recordStore.getTimelineList(cameraId, 0, 0, false);
		visibleSpans = loadedSpans;

		records = recordStore.getEventList(cameraId, start, end, false);
		groups = groupRecords(records);
		Logger.debug(logTag, "update", "start time => " + start + " end time => " + end + " size => " + visibleSpans.size());
	}

	/**
	 * group consecutive records whose time lies within 90 seconds of the group's first record
	 */
	private List<TimelineMarker> groupRecords(List<EventItem> in) {
		int time = 90000;
		List<TimelineMarker> out = new ArrayList<TimelineMarker>();
		for (int i = 0; i < in.size(); i++) {
			EventItem record = in.get(i);

			if (out.size() == 0) {
				TimelineMarker o = new TimelineMarker();
				o.clips.add(record);
				out.add(o);
			} else {
				if (out.get(out.size() - 1).clips.size() > 0) {
					// A record joins the last group when its timestamp exceeds that group's first
					// timestamp minus 90,000 ms, so it may be later than the first or up to 90 s
					// earlier. Example: first at 1,000,000, a record at 950,000 joins, one at
					// 910,000 or below starts a new group. Only the last group is compared, so
					// input order decides grouping.
					if (out.get(out.size() - 1).clips.get(0).getDeviceInfo().getTimestamp() - time < in.get(i).getDeviceInfo().getTimestamp()) {
						out.get(out.size() - 1).clips.add(record);
					} else {
						TimelineMarker o = new TimelineMarker();
						o.clips.add(record);
						out.add(o);
					}
				} else {
					TimelineMarker o = new TimelineMarker();
					o.clips.add(record);
					out.add(o);
				}
			}

		}
		return out;
	}

	public void updateBounds(int left, int top, int right, int bottom) {
		bounds.left = left;
		bounds.top = top;
		bounds.right = right;
		bounds.bottom = bottom;

		// Sizes follow width relative to 308 px: a 616-px-wide view gives scale 2, 30-px strokes
		// and 70-px text.
		scale = (float) bounds.width() / 308;
		blueLinePaint.setStrokeWidth(baseStrokeWidth * scale);
		grayLinePaint.setStrokeWidth(baseStrokeWidth * scale);

		viewHeight = bottom - top;
		viewWidth = right - left;
		// defaultSection is a float, so fractions survive: 820 px gives 102.5.
		sectionHeight = viewHeight / defaultSection;

		this.blueTextPaint.setTextSize(baseTextSize * scale);
		this.blueTextPaint.setColor(blueColor);

		this.grayTextPaint.setTextSize(baseTextSize * scale);
		this.grayTextPaint.setColor(grayColor);

		// Four labels per half means three segments on each side of the center, matching the
		// divisor 3 in timeToPixel and pixelToTimeNotify.
		int length = 4;
		long segmentTime = loadTime / (1 + (length - 1));

		timeLabels.clear();
		dateLabelIndex = -1;
		DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		DateFormat dateFormat = new SimpleDateFormat("MMM dd", Locale.getDefault());
		int previousDate = 0;

		// end time
		timeLabels.add("Header");
		Date end = new Date(rangeEnd);
		timeLabels.add(timeFormat.format(end));

		// labels between the range end and the center

		long forwardSegmentSize = (rangeEnd - centerTime) / (length - 1);
		for (int i = 0; i < length - 1; i++) {
			// i = 0, 1, 2 yields center plus 2, 1 and 0 segments; with 200,000 ms segments that is
			// +400,000, +200,000 and the center.
			Date position = new Date(centerTime + forwardSegmentSize * (long) (((length - 1) - i) - 1));

			// previousDate starts at 0 and getDate returns a day from 1, so the first label only
			// records its day; a later change stores the next label's index plus one, which onDraw
			// turns back into that index.
			if (previousDate != position.getDate()) {
				if (previousDate != 0 && previousDate != position.getDate()) {
					dateLabelIndex = (timeLabels.size() + 1);
				}

				previousDate = position.getDate();

				// dateLabel ends as the day of the last change seen, or of the first tracked label
				// if none.
				dateLabel = dateFormat.format(position);
			}
			timeLabels.add(timeFormat.format(position));
		}
		// Integer division can leave this up to 2 ms short of rangeEnd; lineStartTime is computed
		// the same way.
		lineEndTime = centerTime + forwardSegmentSize * (length - 1);

		// line labels
		long backwardSegmentSize = (centerTime - rangeStart) / (length - 1);
		// Starts at 1 because the loop above already added the center label.
		for (int i = 1; i < (length - 1); i++) {
			Date position = new Date(centerTime - backwardSegmentSize * i);

			if (previousDate != position.getDate()) {
				if (previousDate != 0 && previousDate != position.getDate()) {
					dateLabelIndex = (timeLabels.size() + 1);
				}

				previousDate = position.getDate();
				dateLabel = dateFormat.format(position);
			}
			timeLabels.add(timeFormat.format(position));
		}
		lineStartTime = centerTime - backwardSegmentSize * (length - 1);

		// start time, then footer
		Date start = new Date(rangeStart);
		timeLabels.add(timeFormat.format(start));
		timeLabels.add("Footer");

		this.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
	}

	/**
	 * Returns the width scale factor from updateBounds, not a position.
	 */
	public float getOffset() {
		return this.scale;
	}

	public float getLineWidth() {
		return (this.baseStrokeWidth * this.scale);
	}

	/**
	 * Leaves centerTime unchanged, so segment sizes differ when the two are apart: centerTime 0
	 * and timestamp 300,000 give 300,000 ms per segment above and 100,000 below.
	 */
	public void setTime(long timestamp) {
		this.currentTime = timestamp;
		this.rangeStart = this.currentTime - this.loadTime;
		this.rangeEnd = this.currentTime + this.loadTime;
	}

	/**
	 * Copies non-null items, reusing the existing list; a null argument leaves entries unchanged.
	 */
	public void setData(List<TimeRange> list) {
		if (list != null) {
			if (this.entries != null) {
				this.entries.clear();
			} else {
				this.entries = new ArrayList<TimeRange>();
			}
			for (int i = 0; i < list.size(); i++) {
				TimeRange item = list.get(i);
				if (item != null) {
					this.entries.add(item);
				}
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// These offsets put the point 46% across and 39% down each icon on the line at the event's
		// time.
		float pw = motionIcon.getWidth() * 0.46f;
		float ph = motionIcon.getHeight() * 0.39f;

		// main line
		Path cal = new Path();
		cal.moveTo(lineOffset, 0);
		cal.lineTo(lineOffset, viewHeight + topPadding);
		canvas.drawPath(cal, grayLinePaint);

		// draw timeline
		for (int i = 0; i < visibleSpans.size(); i++) {
			Path drawnPath = new Path();
			// Later times map higher, so end gives the upper y; the top is clamped at 0 and the
			// bottom at the line's length.
			int end = timeToPixel(visibleSpans.get(i).getEndTime());
			int start = timeToPixel(visibleSpans.get(i).getStartTime());

			if (end < 0) {
				end = 0;
			}

			if (start > (viewHeight + topPadding)) {
				start = (viewHeight + topPadding);
			}
			drawnPath.moveTo(lineOffset, end);
			drawnPath.lineTo(lineOffset, start);
			canvas.drawPath(drawnPath, blueLinePaint);
		}

		dashPaint.setStrokeWidth(baseStrokeWidth * scale);
		// Intervals of dashSpacing on and sectionHeight off give a white tick every section over
		// the base line; the phase of 1 shifts the pattern by one pixel.
		DashPathEffect dashPath = new DashPathEffect(new float[] { dashSpacing, sectionHeight, dashSpacing, sectionHeight }, 1);
		dashPaint.setPathEffect(dashPath);
		canvas.drawPath(cal, dashPaint);

		// Label i sits at i sections, so label 4, the center, lands at the y that timeToPixel
		// returns for centerTime.
		for (int i = 1; i < 8; i++) {
			if (dateLabelIndex != -1 && i == dateLabelIndex - 1) {
				// The date is drawn one text height above the label where the day changed.
				canvas.drawText(dateLabel, 100, ((i * (dashSpacing + sectionHeight)) - baseTextSize * scale), blueTextPaint);
			}

			canvas.drawText(timeLabels.get(i), 100, ((i * (dashSpacing + sectionHeight))), grayTextPaint);
		}

		for (int i = 0; i < groups.size(); i++) {
			TimelineMarker record = groups.get(i);
			// type stays 0 if the first clip's info cannot be read, which selects the motion
			// icons.
			int type = 0;
			try {
				type = record.clips.get(0).getDeviceInfo().getType();
			} catch (Exception e) {

			}

			// Groups of several records get the plus icons; 512 and 513 pick sound icons, every
			// other type motion icons, and selected groups use the Alt bitmaps.
			if (record.clips.size() > 1) {
				Bitmap activeIcon = ((type == 512 || type == 513) ?
						((!record.selected) ? soundPlusIcon : soundPlusIconAlt) :
						((type == 256 || type == 257) ?
								((!record.selected) ? motionPlusIcon : motionPlusIconAlt) : ((!record.selected) ? motionPlusIcon : motionPlusIconAlt)));

				canvas.drawBitmap(activeIcon, lineOffset - pw, timeToPixel(record.clips.get(0).getDeviceInfo().getTimestamp()) - ph, null);
			} else {
				Bitmap activeIcon = ((type == 512 || type == 513) ?
						((!record.selected) ? soundIcon : soundIconAlt) :
						((type == 256 || type == 257) ?
								((!record.selected) ? motionIcon : motionIconAlt) : ((!record.selected) ? motionIcon : motionIconAlt)));
				canvas.drawBitmap(activeIcon, lineOffset - pw, timeToPixel(record.clips.get(0).getDeviceInfo().getTimestamp()) - ph, null);
			}
		}
	}

	public void setTimeLinePosChangeListener(OnTimeChangeListener listener) {
		this.timeChangeListener = listener;
	}

	public long pixelToTime(int yPos) {
		return pixelToTimeNotify(yPos, true);
	}

	public long pixelToTimeNotify(int yPos, boolean notify) {
		// Adding half of topPadding mirrors the subtraction in timeToPixel.
		int position = yPos + topPadding / 2;
		// The int cast truncates the section length, so 102.5 becomes 102 and results drift
		// slightly from timeToPixel's float math.
		int section = position / (int) (dashSpacing + sectionHeight);
		int remainder = position % (int) (dashSpacing + sectionHeight);
		long output = 0;

		// A position exactly at the midpoint takes the lower branch.
		if (position < viewHeight / 2) {
			long forwardSegmentSize = (rangeEnd - centerTime) / 3;
			// Counts segments down from three above the center and adds time for the unused part
			// of the section. Example with sectionHeight 100, 200,000 ms segments and topPadding
			// 0: y 110 gives section 1, remainder 5 and center + 400,000 + 1,904 * 100 = center +
			// 590,400.
			long f = ((3 - section) * (forwardSegmentSize) + centerTime) + (long) (forwardSegmentSize / (dashSpacing + sectionHeight)) * (long) ((dashSpacing + sectionHeight) - remainder);

			output = f;

			if (notify) {
				if (this.timeChangeListener != null) {
					this.timeChangeListener.onTimeChanged(output);
				}
			}
		} else {
			long backwardSegmentSize = (centerTime - rangeStart) / 3;
			// Example: y 525 gives section 5, remainder 0 and center - 200,000, the inverse of
			// timeToPixel for that time.
			long r = centerTime - (long) ((section - 3) - 1) * backwardSegmentSize - (long) (backwardSegmentSize / (dashSpacing + sectionHeight)) * remainder;

			output = r;

			if (notify) {
				if (this.timeChangeListener != null) {
					this.timeChangeListener.onTimeChanged(output);
				}
			}
		}

		return output;
	}

	public int timeToPixel(long time) {
		// An exact centerTime skips both branches and returns four sections without the
		// topPadding/2 shift.
		int offset = (int) ((4 * (sectionHeight + dashSpacing)));
		if ((time - centerTime) > 0) {
			// rangeEnd - centerTime must be at least 3, or this is 0 and the long division below
			// throws ArithmeticException. Example with sectionHeight 100, 200,000 ms segments and
			// topPadding 0: center + 300,000 is 1 section plus 52.5 px, so 420 - 157 = 263.
			long forwardSegmentSize = (rangeEnd - centerTime) / 3;
			long s = time - centerTime;
			long sections = s / forwardSegmentSize;
			long remainder = s % forwardSegmentSize;
			int r = (int) ((sectionHeight + dashSpacing) / forwardSegmentSize * remainder + sections * (sectionHeight + dashSpacing));
			offset -= r;
			offset -= topPadding / 2;
		} else if ((time - centerTime) < 0) {
			// Same rule and arithmetic below the center, moving down instead of up.
			long backwardSegmentSize = (centerTime - rangeStart) / 3;
			long s = centerTime - time;
			long sections = s / backwardSegmentSize;
			long remainder = s % backwardSegmentSize;
			int r = (int) ((sectionHeight + dashSpacing) / backwardSegmentSize * remainder + sections * (sectionHeight + dashSpacing));
			offset += r;
			offset -= topPadding / 2;
		}
		return offset;
	}

}
