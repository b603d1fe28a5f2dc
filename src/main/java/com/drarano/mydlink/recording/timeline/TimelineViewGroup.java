/*
 * A scrollable recording timeline widget that builds its own view tree: scale buttons and a
 * preview image on top, and below them a ScrollView holding the TimelineView canvas with a play
 * pointer drawn over it. Recordings and events come from timelineData.device; updateData or
 * restoreEvents turn them into TimeRange blocks and TimelineMarker spots in canvas coordinates,
 * which are handed to the canvas. When a scroll settles, a polling Runnable converts the scroll
 * offset into playPointTime. It then either asks the host handler for a new data window (message
 * 105) or snaps to a nearby spot and loads its snapshot. Most methods share playPointTime,
 * scaleType, startCalendar/endCalendar and rangeStart/rangeEnd, and setHandler must run before any
 * path that posts to uiHandler.
 */
package com.drarano.mydlink.recording.timeline;


import com.drarano.mydlinkbaby.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.drarano.framework.log.Logger;
import com.drarano.framework.cloud.openapi.model.NvrEventInfo;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.mydlink.cameranvr.NvrPlaybackFragment;
import com.drarano.mydlink.cnvr.events.EventItem;
import com.drarano.mydlink.cnvr.events.TimelineItem;
import com.drarano.mydlink.cnvr.snapshot.BitmapCallback;
import com.drarano.mydlink.cnvr.snapshot.SnapshotImageFetcher;
import com.drarano.mydlink.cnvr.snapshot.SnapshotParams;
import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class TimelineViewGroup extends RelativeLayout {

	String logTag = "TimelineViewGroup";

	/**
	 * Holds the canvas inside the scroll view; its height follows lineHeight through setBounds.
	 */
	TimelineLayout timelineContainer;
	RelativeLayout timelinePanel;
	ScrollView scrollView;
	/**
	 * Overlay marker placed at anchorPoint inside timelinePanel; it is hidden while a spot is
	 * selected.
	 */
	TimelineImageView playPointer;
	/**
	 * Created in init and only mutated afterwards; its device serves every recording and event
	 * query, and its session and id feed snapshot fetches.
	 */
	TimelineValue timelineData;
	TimelineView timelineCanvas;
	VideoTimeView videoView;
	ImageView dayButton;
	ImageView hourButton;
	ImageView minuteButton;
	ImageView secondButton;
	Context context;

	/**
	 * Epoch milliseconds under the play pointer; 0 means unset, and refresh, refreshView and
	 * setTimeRange then use enterTime instead.
	 */
	long playPointTime;
	/**
	 * Spot picked by the last findNearSpot; the image handler reads it only while nearSpotFound is
	 * true.
	 */
	TimelineMarker nearSpot;
	/**
	 * Pointer offset inside the panel; y starts at 450 and LayoutHandler recomputes both
	 * coordinates once sizes are known.
	 */
	PointF anchorPoint;
	/**
	 * Event list; queryEvents sets each item's enabled flag to its quota-full state, and that flag
	 * later picks the purchase image.
	 */
	public List<EventItem> events;
	List<TimelineItem> records;
	List<TimelineMarker> spots;
	/**
	 * Filled by updateData with pixel offsets, or by restoreEvents with row indexes plus five.
	 */
	List<TimeRange> eventBlocks;
	List<Object> pendingItems;
	boolean autoScroll = true;
	CustomDialog datePickerDialog;
	View datePickerView;
	DatePicker datePicker;
	/**
	 * Set when code requests a scroll; the scroll listener consumes it once and repeats
	 * smoothScrollTo if the position is still 2 px or more away.
	 */
	boolean needScroll;
	boolean nearSpotFound;
	/**
	 * Set by pause; while true the scroll listener starts no poller and a running poll stops
	 * rescheduling.
	 */
	boolean suspended;

	// 1 after snapping to a spot, 2 skips one spot search
	int selectedIndex;
	/**
	 * Set when the image handler shows a picture; the preview tap (message 104) opens playback
	 * only while it is true, and the over-quota image clears it.
	 */
	boolean bitmapReady = false;

	/**
	 * Bitmap currently shown; it is recycled when a different bitmap replaces it.
	 */
	Bitmap videoBitmap;
	int planType = 0;
	/**
	 * Quota-full timestamps without duplicates, read by isQuotaFull.
	 */
	List<Long> eventQuotaFullTime = new ArrayList<Long>();
	SimpleDateFormat mDateFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss", Locale.getDefault());
	/**
	 * Set on every scroll callback, including programmatic ones, and while true updateScrollSize
	 * does not jump; the poller clears it when it requests a new window.
	 */
	boolean userScrolled = false;

	/**
	 * The OK button moves the play point to local midnight of the picked date, computes a data
	 * window around it, repositions the view and sends message 105 to the host. The cancel button
	 * only closes the dialog.
	 */
	private class DatePickerListener implements CustomDialog.EditTextListener
	{

		@Override
		public void onViewClick(View v) {

			if (v.getId() == R.id.buttonR)
			{
				// Calendar.getInstance uses the default time zone, so the play point becomes that
				// zone's midnight.
				Calendar cal = Calendar.getInstance();

				cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), 0, 0, 0);
				cal.set(Calendar.MILLISECOND, 0);
				playPointTime = cal.getTimeInMillis();
				if(getMydlinkID() != 0){

					// Half-widths of the window are 8 h for hour scale, 80 min for minute scale
					// and 80 s for second scale; any other scale is forced to minute scale. For
					// example, midnight at minute scale requests 22:40 of the previous day to
					// 01:20.
					long lEndTime = enterTime;
					long lStartTime;
					long lEmenTime;
					if (scaleType == 32) {

						lStartTime = playPointTime - 28800000L;
						lEmenTime = playPointTime + 28800000L;

					} else if (scaleType == 33) {
						lStartTime = playPointTime - 4800000L;
						lEmenTime = playPointTime + 4800000L;

					} else if (scaleType == 34) {
						lStartTime = playPointTime - 80000L;
						lEmenTime = playPointTime + 80000L;

					} else {
						scaleType = 33;
						lStartTime = playPointTime - 4800000L;
						lEmenTime = playPointTime + 4800000L;
					}

					// The window never ends after enterTime.
					if (lEmenTime > lEndTime) {
						Calendar endCal = Calendar.getInstance();
						endCal.setTimeInMillis(lEndTime);
						endCal.set(Calendar.SECOND, 0);
						endCal.set(Calendar.MILLISECOND, 0);

						lEmenTime = lEndTime;
					}

					Bundle data = new Bundle();
					data.putString("MydlinkID", String.valueOf(getMydlinkID()));
					data.putLong("StartTime", lStartTime);
					data.putLong("EndTime", lEmenTime);

					// The scroll poller compares later play points against these bounds to decide
					// when to request another window.
					rangeStart = lStartTime;
					rangeEnd = lEmenTime;
					// A date strictly inside the drawn range needs only a scroll; otherwise
					// refreshView rebuilds the range around the new play point.
					if (playPointTime < endCalendar.getTimeInMillis() && playPointTime > startCalendar.getTimeInMillis()) {
						needScroll = true;
						scrollTargetY = computeScrollY();
						scrollView.scrollTo(0, scrollTargetY);
					} else {
						refreshView();
					}
					// request the timeline data of the new range
					Message msg = Message.obtain(null, 105);
					msg.setData(data);
					uiHandler.sendMessage(msg);
				}
				// The dialog closes even when no id is set and nothing was requested.
				datePickerDialog.dismiss();
			}
			else if (v.getId() == R.id.buttonL)
			{
				datePickerDialog.dismiss();
			}
		}

		/**
		 * The remaining callbacks belong to the dialog's listener interface and do nothing here.
		 */
		@Override
		public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
		}

		@Override
		public void afterTextChanged2(Editable arg0) {
		}

		@Override
		public void beforeTextChanged2(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onItemClick2(AdapterView<?> parent, View view, int position,
				long id) {
		}

		@Override
		public void onTextChanged2(CharSequence s, int start, int before,
				int count) {
		}
	}

	/**
	 * Handles messages from the canvas, the preview view and the snapshot callback. It reaches the
	 * group through a WeakReference; once that reference is cleared, the first dereference throws
	 * and the outer catch drops the message.
	 */
	static class MessageHandler extends Handler {
		private final WeakReference<TimelineViewGroup> mayGroup;

		public MessageHandler(TimelineViewGroup tlGroup) {
			this.mayGroup = new WeakReference<TimelineViewGroup>(tlGroup);
		}

		@Override
		public void handleMessage(Message msg) {
			try {

				final TimelineViewGroup parent = mayGroup.get();

				switch (msg.what) {
				// Picks the preview image. A spot's local file is used first, a Bitmap carried in
				// msg.obj from ImageCallback overrides it, and with no image a default picture is
				// shown, or the purchase picture when the spot's first event is flagged over
				// quota.
				case 102: { // EVENT_UPDATE_IMAGE


					Bitmap bmp;
					EventItem evItem;
					boolean isOverQuota = false;
					long ireFullTime = 0;

					Logger.info(parent.logTag, "MSGHandler", "------------MSGHandler---EVENT_UPDATE_IMAGE--");
					if (parent.nearSpotFound) {
						evItem = parent.nearSpot.clips.get(0);
						ireFullTime = evItem.getDeviceInfo().getEventTime();
						isOverQuota = evItem.isEnabled();
						if (evItem.getLocalPath().length() > 0) {
							bmp = null;
							File file = new File(evItem.getLocalPath());
							if (file != null && file.exists()) {
								bmp = BitmapFactory.decodeFile(evItem.getLocalPath());
							}
						} else {
							bmp = null;
						}
					} else {
						bmp = null;
						ireFullTime = 0;
						isOverQuota = false;
					}

					// Set before the fallback images are chosen, so only the over-quota branch
					// below leaves it false.
					parent.bitmapReady = true;

					if (msg.obj != null && (msg.obj instanceof Bitmap)) {
						bmp = (Bitmap) msg.obj;
					}

					if (bmp == null) {
						if (!isOverQuota) {
							bmp = BitmapFactory.decodeResource(parent.getResources(), R.drawable.timeline_view_default);
						}
						else {
							bmp = BitmapFactory.decodeResource(parent.getResources(), R.drawable.timeline_buy_img);
							parent.bitmapReady = false;
							parent.videoView.setOverRecording(true);
						}
					}

					// Without a spot the caption shows the play point time.
					if(ireFullTime == 0)
						ireFullTime = parent.playPointTime;
					if (bmp != null) {
						// The new image reaches the view before the old bitmap is recycled.
						// Re-delivering the same object skips recycling, so the view never holds a
						// recycled bitmap.
						parent.videoView.setVideoImage(bmp);
						if (parent.videoBitmap != bmp)
							parent.recycleBitmap();
						parent.videoBitmap = bmp;
						parent.videoView.setVideoTime(ireFullTime);
					}
				}
					break;
				// A spot holding several events zooms in one step (hour to minute, minute to
				// second; other scales stay) and redraws. A single-event spot moves the play point
				// to its event time and scrolls there.
				case 101: { // EVENT_SPOT_TOUCH
					Logger.info(parent.logTag, "MSGHandler", "------------MSGHandler---EVENT_SPOT_TOUCH--");
					if (msg.obj instanceof TimelineMarker) {
						TimelineMarker spot = (TimelineMarker) msg.obj;
						if (spot.clips.size() > 1) {
							// zoom in
							if (parent.scaleType == 32) {
								parent.scaleType = 33;
							} else if (parent.scaleType == 33) {
								parent.scaleType = 34;
							}
							parent.refreshView();
						} else {
							parent.playPointTime = spot.clips.get(0).getDeviceInfo().getEventTime();
							parent.scrollTargetY = parent.computeScrollY();
							parent.scrollView.smoothScrollTo(0, parent.scrollTargetY);
						}
					}
				}
					break;
				// Opens playback five seconds before the play point by passing the fragment to the
				// host as message 103, with both arguments as strings.
				case 104: { // EVENT_TOUCH_IMAGE
							Logger.info(parent.logTag, "MSGHandler", "------------MSGHandler---EVENT_TOUCH_IMAGE--");
							if (parent != null) {
								String mydlinkID = String.valueOf(parent.getMydlinkID());
								if(parent.bitmapReady){
									try {
										NvrPlaybackFragment frg = new NvrPlaybackFragment();
										Bundle data = new Bundle();
										data.putString("mydlinkid", mydlinkID);
										data.putString("starttime", parent.getPlayPointTime()-5000+"");

										frg.setArguments(data);
										// show the playback fragment
										Message msgfrg = Message.obtain(null, 103);
										msgfrg.obj = frg;
										parent.uiHandler.sendMessage(msgfrg);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

							}
					}

					break;

				case 201: { // timeline drawn
					// Pointer placement waits until the canvas has drawn, and then the nearest
					// spot is searched at the new position.
					parent.playPointer.moveBy((int) parent.anchorPoint.x, (int) parent.anchorPoint.y);
					parent.playPointer.setVisibility(View.VISIBLE);
					parent.findNearSpot();
				}
					break;
				default: {
					Logger.info(parent.logTag, "MSGHandler", "------------MSGHandler---EVENT_TEST--");
				}
				}
			} catch (Exception e) {
			}

			super.handleMessage(msg);
		}
	}

	/**
	 * Total scrollable height in pixels, kept as (timeScaleCount + 11) * rowStride; it starts at
	 * 1500.
	 */
	int lineHeight;
	MessageHandler messageHandler;
	ImageCallback imageCallback;
	SnapshotImageFetcher imageLoader;
	ScrollChangedListener scrollListener;
	Handler uiHandler;
	/**
	 * Last sampled scroll offset; the poller treats an unchanged value as a settled scroll, and
	 * loadParams restores it.
	 */
	int scrollPosition;
	/**
	 * True while the settle poller is scheduled.
	 */
	boolean scrolling;
	int scrollState;

	/**
	 * Runs after a layout change, once widths are final. It centres the pointer horizontally at
	 * 20% of the panel width and vertically on the preview bitmap, 5 px higher. For example, a
	 * 1000 px panel and a 40 px pointer give x = 200 - 20 = 180.
	 */
	class LayoutHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			RelativeLayout.LayoutParams params = (LayoutParams) playPointer.getLayoutParams();
			anchorPoint.x = timelinePanel.getWidth() * 0.2F - playPointer.getWidth() / 2;

			Bitmap bmp = videoView.getBackgroundBitmap();
			if (bmp != null) {
				anchorPoint.y = videoView.getTop() + bmp.getHeight() / 2 - playPointer.getHeight() / 2 - 5;
			}

			params.setMargins((int) anchorPoint.x, (int) anchorPoint.y, 0, 0);
			playPointer.setLayoutParams(params);
			playPointer.invalidate();

			super.handleMessage(msg);
		}
	}

	private LayoutHandler layoutHandler = new LayoutHandler();

	/**
	 * Runs on every scroll change. It shows and moves the pointer, finishes a pending programmatic
	 * scroll, keeps the pointer within the drawn rows and starts the settle poller when it is idle
	 * and not suspended.
	 */
	private class ScrollChangedListener implements ViewTreeObserver.OnScrollChangedListener {

		@Override
		public void onScrollChanged() {
			userScrolled = true;
			playPointer.setVisibility(View.VISIBLE);
			playPointer.moveBy((int) anchorPoint.x, (int) anchorPoint.y);
			if (needScroll) {
				needScroll = false;

				float deltaY = Math.abs(scrollTargetY - scrollView.getScrollY());
				if (!(deltaY < 2.0f)) {
					scrollView.smoothScrollTo(0, scrollTargetY);
				}
			}
			// keep the play point inside the drawn scale
			if (scrollView.getScrollY() + anchorPoint.y < timelineCanvas.rowStride * 4.5) {
				scrollView.smoothScrollTo(0, (int) (timelineCanvas.rowStride * 4.5 - anchorPoint.y));
			} else {
				// With timeScaleCount 100 and rowStride 20 the limit is 105.5 * 20 = 2110 px, and
				// a pointer past it is scrolled back to 2110 - anchorPoint.y. The lower limit is
				// 4.5 rows, 90 px here.
				if (scrollView.getScrollY() + anchorPoint.y > (timeScaleCount + 5 + 0.5) * timelineCanvas.rowStride) {
					scrollView.smoothScrollTo(0,
							(int) ((timeScaleCount + 5 + 0.5) * timelineCanvas.rowStride - anchorPoint.y));
				}
			}

			if (!scrolling) {
				if (!suspended) {
					startScrollTask();
				}
			}

		}
	}

	/**
	 * The poller checks every 50 ms for at most 20 runs, so it gives up after about one second of
	 * continuous movement.
	 */
	int scrollDelay = 50;
	int scrollRetries = 20;
	Runnable scrollerTask;
	/**
	 * Set by updateScrollSize and cleared on the next settle.
	 */
	boolean scrollerActive;
	int scrollTargetY;
	float scaleValue;
	/**
	 * Scale code, 31 to 34, which picks the row duration in every conversion; setTimeRange
	 * replaces any value other than 32, 33 or 34 with 33.
	 */
	int scaleType;
	int previousScaleType;
	List<ImageView> scaleButtons;

	/**
	 * Tapping the active scale does nothing, and the day button opens the date dialog instead of
	 * switching. The time under the pointer is read before scaleType changes, because the
	 * conversion must use the old scale's pixels per millisecond; the new scale then centres on
	 * the same moment.
	 */
	private class ScaleClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			if (scaleType != v.getId()) {
				Logger.info(logTag, "TimeScaleListener", "mnScaleType:" + scaleType + "v.getId():" + v.getId());
				scaleChanged = true;
				if (v.getId() != 31) {
					playPointTime = getTimeAtPosition(scaleType);
					previousScaleType = scaleType;
					scaleType = v.getId();
					refreshView();
				} else {
					updateDatePicker();
					datePickerDialog.show();
				}
			}
		}
	}

	/**
	 * Drawn range. endCalendar sits at the top row and time runs backwards as y grows, five rows
	 * below the canvas top.
	 */
	Calendar startCalendar;
	Calendar endCalendar;
	SimpleDateFormat timeFormat = new SimpleDateFormat("MM/dd HH:mm:ss a", Locale.getDefault());
	/**
	 * Number of scale rows in the drawn range, set by computeTimeScaleCount.
	 */
	Long timeScaleCount;

	final int labelTextSize = 18;
	/**
	 * Pixel distance within which findNearSpot selects and snaps to a spot.
	 */
	final int nearSpotThreshold = 150;
	public AsyncTask<?, ?, ?> asyncTask = null;

	final long dayScaleMax = 60 * 24;
	/**
	 * computeTimeScaleCount caps the hour count at hourScaleMax and the minute and second counts
	 * at minuteScaleMax, both 1440 rows.
	 */
	final long hourScaleMax = 60 * 24;
	final long minuteScaleMax = 60 * 24;
	/**
	 * Newest time the timeline shows; data windows and the drawn range never end after it.
	 */
	long enterTime = 0L;
	/**
	 * Data window last requested from the host or set by setTimeRange.
	 */
	long rangeStart = 0L;
	long rangeEnd = 0L;

	/**
	 * Every constructor builds the view tree through init.
	 */
	public TimelineViewGroup(Context context) {
		super(context);
		init(context);
	}

	public TimelineViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TimelineViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public long getPlayPointTime() {
		return playPointTime;
	}

	/**
	 * On a size change only the canvas is resized, and pointer placement is posted to
	 * layoutHandler so it reads the final sizes; otherwise both container and canvas are set to
	 * lineHeight.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			timelineCanvas.setBounds(0, 0, scrollView.getWidth(), lineHeight,scrollView.getHeight());
			Logger.info(logTag, "onLayout", "mLineHeight   w=" + lineHeight + "   h=" + scrollView.getHeight());

			layoutHandler.obtainMessage(1, null).sendToTarget();
		} else {
			timelineContainer.setBounds(0, 0, scrollView.getWidth(), lineHeight);
			timelineCanvas.setBounds(0, 0, scrollView.getWidth(), lineHeight,scrollView.getHeight());
			Logger.info(logTag, "onLayout", "scrollTimeline   w=" + scrollView.getWidth() + "   h=" + scrollView.getHeight());
		}
	}

	/**
	 * The host handler receives 103 (show fragment), 105 (load range, with MydlinkID, StartTime
	 * and EndTime in the Bundle), 107 and 200. refresh, refreshView, findNearSpot and the date
	 * dialog post to it directly.
	 */
	public void setHandler(Handler h) {

		uiHandler = h;
	}

	/**
	 * Ignored unless session and device are both present. Removing the listener before adding it
	 * keeps one registration, and clearing suspended undoes pause.
	 */
	public void setData(TimelineValue tlData) {
		if (isValidData(tlData)) {
			timelineData.session = tlData.session;
			timelineData.device = tlData.device;
			timelineData.connected = tlData.connected;
			Logger.info(logTag, "setData", "----------------setData(TLData ctrl) ");
			suspended = false;
			scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
			scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
		}
	}

	public float getScrollPos() {

		return scrollPosition;
	}

	/**
	 * Returns 0 when there is no data; with 0 the date dialog and the poller send no range
	 * request.
	 */
	public int getMydlinkID(){

		return timelineData != null ? timelineData.getValueInt() : 0;
	}

	public void setPlan(int pt ){
		planType = pt;
	}

	long subscribeTime;
	/**
	 * Earliest date the date picker allows.
	 */
	public void setSubscribTime(long time){
		subscribeTime = time;
	}

	/**
	 * A scale of 0 defaults to minute scale, and a positive time becomes the play point. With no
	 * records and no events the timeline resets to the recent window and requests data; otherwise
	 * the pointer stays hidden until the canvas reports a draw (message 201).
	 */
	public void loadTimeline(String id, int scale, float position, long time) {
		if (scale == 0) {
			scale = 33;
		}
		if (position <= 0) {
			position = timelineCanvas.rowStride * 5 - anchorPoint.y;
		}
		if (time > 0) {
			playPointTime = time;
			videoView.setVideoTime(playPointTime);
		}
		suspended = false;
		scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
		scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
		timelineData.setValueText(id);
		// Queries run between prepare and finish on the device.
		timelineData.device.prepare(timelineData.valueText, timelineData.connected);
		records = timelineData.device.getTimelineList(timelineData.valueText, 0L, 0L, false);
		events = queryEvents(timelineData.valueText);

		timelineData.device.finish(timelineData.valueText);
		scaleType = scale;
		previousScaleType = scaleType;
		if (records.size() == 0 && events.size() == 0) {
			resetTimeline();
			refresh();
		} else {
			playPointer.setVisibility(View.INVISIBLE);
			refreshView();
		}
	}

	/**
	 * Never returns null, so callers may iterate directly.
	 */
	private List<EventItem> queryEvents(String id ){
		List<EventItem> items = new ArrayList<EventItem>();
		items = timelineData.device.getEventList(id, 0L, 0L, false);
		if(items != null){
			for(EventItem item : items){
				item.setEnabled(isQuotaFull(item.getDeviceInfo().getEventTime()));
			}
		}else
			items = new ArrayList<EventItem>();

		return items;
	}

	/**
	 * setData or loadTimeline resumes by clearing suspended and registering the listener again.
	 */
	public void pause() {
		suspended = true;
		stopScrollTask();
		scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
	}

	private boolean isValidData(TimelineValue data) {
		return data != null && data.session != null && data.device != null;
	}

	private void recycleBitmap() {
		if (videoBitmap != null) {
			videoBitmap.recycle();
			videoBitmap = null;
		}
	}

	/**
	 * Requests the last 8 * 60 * 20 * 1000 = 9,600,000 ms (160 min) ending at enterTime through
	 * message 105, and starts the play point at enterTime when it is unset.
	 */
	public void refresh() {
		Logger.info(logTag, "refresh", "----------TimelineViewGroup------refresh() ");
		long eventLength = 8 * 60 * 20 * 1000;
		long endTime = enterTime;
		long startTime = enterTime - eventLength;

		Bundle data = new Bundle();
		data.putString("MydlinkID", String.valueOf(getMydlinkID()));
		data.putLong("StartTime", startTime);
		data.putLong("EndTime", endTime);
		rangeStart= startTime;
		rangeEnd = endTime;

		if(playPointTime == 0)
			playPointTime=enterTime;

		Message msg = Message.obtain(null, 105);
		msg.setData(data);
		uiHandler.sendMessage(msg);
	}

	/**
	 * Rebuilds markers for the same 160-minute window from the data already loaded, without a
	 * request.
	 */
	public void refreshRecent() {
		long eventLength = 8 * 60 * 20 * 1000;
		long endTime = enterTime;
		long startTime = enterTime - eventLength;

		restoreEvents(startTime,endTime);

	}

	public void refreshRange(long start,long end){
		events = queryEvents(timelineData.valueText);
		restoreEvents(start, end);
	}

	/**
	 * A null array is ignored; new times are merged into the existing list.
	 */
	public void setEventQuotaFullTime(long[] times){
		if(times != null){
			if(eventQuotaFullTime== null)
				eventQuotaFullTime = new ArrayList<Long>();
			List<Long> inputQuotaFullTime = new ArrayList<Long>();
			for(int i = 0;i<times.length;i++)
				inputQuotaFullTime.add( times[i]);

			filterTheSameData(inputQuotaFullTime) ;
		}
	}

	/**
	 * Each time is checked against the list as it grows, so repeats inside the input are dropped
	 * as well.
	 */
	private void filterTheSameData(List<Long> inputList ){
		for (Long inputData : inputList) {
			if (!eventQuotaFullTime.contains(inputData)) {
				Logger.debug(logTag, "filterTheSameData", "<mEventQuotaFullTime>" + mDateFormat.format(inputData));
				eventQuotaFullTime.add(inputData);
			}
		}
	}

	/**
	 * Empties the timeline and rebuilds it for the recent window. refreshView then recomputes the
	 * range and replaces rangeStart and rangeEnd through setTimeRange, so the height below uses
	 * the count that call left.
	 */
	public void resetTimeline() {
		Logger.info(logTag, "resetTimeline", "----------TimelineViewGroup------resetTimeline() ");
		timeScaleCount = 0L;
		playPointer.setVisibility(View.INVISIBLE);
		videoView.setVideoImage(null);
		if (spots != null) {
			spots.clear();
		}

		if (records != null) {
			records.clear();
		}

		refreshRecent();
		timelineCanvas.setData(spots, eventBlocks);
		timelineCanvas.setTimeRange(startCalendar, endCalendar, scaleType);
		timelineCanvas.rowCount = timeScaleCount;

		rangeStart = startCalendar.getTimeInMillis();
		rangeEnd = endCalendar.getTimeInMillis();
		refreshView();

		// Eleven extra rows surround the scale; with a count of 0 the height is 11 * rowStride.
		lineHeight = (int) (timeScaleCount +11) * timelineCanvas.rowStride;

		int w = scrollView.getWidth();
		int h = lineHeight;

		timelineContainer.setBounds(0, 0, w, h);
		timelineCanvas.setBounds(0, 0, w, h, scrollView.getHeight());
		timelineCanvas.invalidate();
	}

	/**
	 * Restores a saved state: top is the scale (0 means minute), scale is the scroll offset (5
	 * rows by default), left is the id, start is the play point, end and duration bound the marker
	 * range, and items replace the event query when non-empty.
	 */
	public void loadParams(TimelineSegment data){
		if(data.top==0)
			data.top = 33;
		if(data.scale<=0)
			data.scale= timelineCanvas.rowStride * 5;
		if (data.start > 0) {
			playPointTime = data.start;
			videoView.setVideoTime(playPointTime);
		}

		timelineData.setValueInt(data.left);
		timelineData.device.prepare(timelineData.valueText, timelineData.connected);
		records = timelineData.device.getTimelineList(timelineData.valueText, 0L, 0L, false);

		if(data.items!=null&&data.items.size()>0)
			events = data.items;
		else
			events = queryEvents(timelineData.valueText);

		timelineData.device.finish(timelineData.valueText);
		scaleType = data.top;
		previousScaleType = scaleType;
		scrollPosition = (int) data.scale;
		updateScaleButtons();
		restoreEvents(data.end,data.duration);
		timelineCanvas.setData(spots, eventBlocks);
		timelineCanvas.setTimeRange(startCalendar, endCalendar, scaleType);
		timelineCanvas.rowCount = timeScaleCount;
		updateScrollSize();
	}

	/**
	 * Interval is half a row: 12 h, 30 min, 5 min and 5 s against computeScrollY's 24 h, 1 h, 10
	 * min and 10 s. Blocks store row indexes counted from endTime in two-interval steps, offset by
	 * 5. Markers step rowStride / 2 per interval.
	 */
	private void restoreEvents(long startTime, long endTime) {

		long interval;
		switch (scaleType) {
		case 31:
			interval = 43200000L;
			break;
		case 32:
			interval = 1800000L;
			break;
		case 33:
			interval = 300000L;
			break;
		case 34:
			interval = 5000L;
			break;
		default:
			interval = 0L;
			break;
		}

		spots.clear();
		startCalendar.setTimeInMillis(startTime);
		endCalendar.setTimeInMillis(endTime);

		computeTimeScaleCount();
		int nCount = (int) ((endTime - startTime) / interval) + 1;

		Logger.info(logTag, "restoreVideoEventData", "==================restoreVideoEventData=========================================");
		Logger.info(logTag, "restoreVideoEventData", "nCount " + nCount + "  mTimeScalecount " + timeScaleCount);
		Logger.info(logTag, "restoreVideoEventData", "================================================================================");

		if (records != null) {
			if (eventBlocks == null) {
				eventBlocks = new ArrayList<TimeRange>();
			} else {
				eventBlocks.clear();
			}

			for (int i = 0; i < records.size(); i++) {
				TimeRange block = new TimeRange();
				TimelineItem item = records.get(i);
				block.setStart(item.getStartTime());
				block.setEnd(item.getEndTime());

				long rowEndTime = endTime;
				for (int k = 0; k < nCount; k++) {
					// Row k covers [rowEndTime - 2 * interval, rowEndTime]; when several rows
					// match, the last one, which is the oldest, wins.
					if (item.getStartTime() <= rowEndTime && item.getStartTime() >= rowEndTime - 2 * interval) {
						block.top = k;
					}

					if (item.getEndTime() <= rowEndTime && item.getEndTime() >= rowEndTime - 2 * interval) {
						block.bottom = k;
					}
					rowEndTime -= 2 * interval;
				}

				block.top += 5;
				block.bottom += 5;

				eventBlocks.add(block);

			}
		}

		// At minute scale with endTime 12:00, events from 11:55 to 12:00 sit at 5 * rowStride and
		// events from 11:50 to 11:55 half a row lower. Both ends are inclusive, so an event at
		// exactly 11:55 joins both spots.
		float startPos = timelineCanvas.rowStride * 5;
		for (int i = 0; i < nCount; i++) {
			TimelineMarker spot = new TimelineMarker();
			for (int k = 0; k < events.size(); k++) {
				NvrEventInfo ev = events.get(k).getDeviceInfo();
				if(ev!=null){
					long time = ev.getEventTime();
					if (time <= endTime && time >= endTime - interval) {
						spot.clips.add(events.get(k));
					}
				}
			}
			endTime -= interval;
			if (spot != null && spot.clips.size() > 0) {
				spot.position.x = timelineCanvas.scrollX;
				spot.position.y = startPos;
				spot.bounds.set(spot.position.x - spotRadius, spot.position.y - spotRadius, spot.position.x + spotRadius, spot.position.y + spotRadius);
				spots.add(spot);
			}
			startPos += timelineCanvas.rowStride / 2;
		}
	}

	boolean scaleChanged = false;

	public void setEnterTime(long time){
		enterTime = time;
	}

	/**
	 * A null context returns before any view exists. The context must be a DialogHost, because the
	 * date dialog is created through it. The tree is a LinearLayout holding the scale buttons with
	 * the preview (weight 1) and the panel with scroll view and pointer (weight 2.5).
	 */
	private void init(Context ctx) {
		if (ctx == null) {
			return;
		}
		timeScaleCount = 0L;
		scrollListener = new ScrollChangedListener();
		this.needScroll = false;
		this.scrollTargetY = 0;
		this.scrollerActive = false;
		this.scaleValue = 0.0f;
		this.nearSpotFound = false;
		this.suspended = false;
		timelineData = new TimelineValue();
		this.lineHeight = 1500;

		this.startCalendar = Calendar.getInstance();
		this.endCalendar = Calendar.getInstance();

		this.selectedIndex = 0;
		this.scrolling = false;
		this.scrollState = -1;

		this.context = ctx;

		this.pendingItems = new ArrayList<Object>();
		this.spots = new ArrayList<TimelineMarker>();
		this.eventBlocks = new ArrayList<TimeRange>();
		this.anchorPoint = new PointF();
		anchorPoint.set(0, 450);
		this.scaleType = 33;
		this.scaleButtons = new ArrayList<ImageView>();
		this.messageHandler = new MessageHandler(this);
		this.scaleClickListener = new ScaleClickListener();
        // enterTime is still 0 during construction, so it starts as the current time until
        // setEnterTime replaces it.
        if(enterTime == 0)
		enterTime = System.currentTimeMillis();
		// Settle detector. If the offset equals the last sample, the scroll has stopped and the
		// offset is converted to a play point; otherwise it samples again and reposts while
		// retries remain.
		this.scrollerTask = new Runnable() {
			@Override
			public void run() {
				int newPosY = scrollView.getScrollY();
				scrollRetries--;
				if ((scrollPosition - newPosY) == 0) {

					startCalendar.getTimeInMillis();
					startCalendar.getTime();
					endCalendar.getTimeInMillis();
					endCalendar.getTime();
					if (scrollerActive) {
						scrollerActive = false;
						int smoothY = computeScrollY();
						Logger.info(logTag, "scrollerTask", ">>>>>>>>>>>>Scroller Stop at " + newPosY);
						if(newPosY == 23890){
							Logger.info(logTag, "scrollerTask", ">>>>>>>>>>>>newScrollYPosition() " + smoothY);
							scrollView.scrollTo(0, smoothY);
							scrollRetries = 20;
							playPointTime = getTimeAtPosition(scaleType);
							scrolling = false;
							return;
						}

					}
					scrollRetries = 20;
					Logger.info(logTag, "scrollerTask", "================>Scroller Stop at " + scrollView.getScrollY());

					playPointTime = getTimeAtPosition(scaleType);
					Logger.info(logTag, "scrollerTask", timeFormat.format(new Date(playPointTime)));

					long lRangeStart = rangeStart;
					long lRangeEnd = rangeEnd;
					// Leaving the loaded window during a user scroll requests a new one, using the
					// same half-widths as the date dialog. Otherwise the pointer looks for a
					// nearby spot and the host gets message 200.
					if (autoScroll && scrolling && (lRangeStart > playPointTime || lRangeEnd < playPointTime)) {
						if(getMydlinkID() != 0){

							long lEndTime = enterTime;
							long lStartTime;
							long lEmenTime;
							if (scaleType == 32) {

								lStartTime = playPointTime - 28800000L;
								lEmenTime = playPointTime + 28800000L;

							} else if (scaleType == 33) {
								lStartTime = playPointTime - 4800000L;
								lEmenTime = playPointTime + 4800000L;

							} else if (scaleType == 34) {
								lStartTime = playPointTime - 80000L;
								lEmenTime = playPointTime + 80000L;

							} else {
								scaleType = 33;
								lStartTime = playPointTime - 4800000L;
								lEmenTime = playPointTime + 4800000L;
							}

							if (lEmenTime > lEndTime) {
								lEmenTime = lEndTime;
							}

							Bundle data = new Bundle();
							data.putString("MydlinkID", String.valueOf(getMydlinkID()));
							data.putLong("StartTime", lStartTime);
							data.putLong("EndTime", lEmenTime);

							timelineData.device.getTimelineList(String.valueOf(getMydlinkID()), lStartTime, lEmenTime, false);
							timelineData.device.getEventList(String.valueOf(getMydlinkID()), lStartTime, lEmenTime, false);
							// A play point before the drawn start makes the next refreshView go
							// through updateScrollSize.
							if (playPointTime < startCalendar.getTimeInMillis()) {
								scaleChanged = true;
							}
							rangeStart = lStartTime;
							rangeEnd = lEmenTime;
							userScrolled = false;
							Message msg = Message.obtain(null, 105);
							msg.setData(data);
							uiHandler.sendMessage(msg);
						}
					} else {
						Logger.info(logTag, "scrollerTask", "playpointtime (findNearSpot)" + timeFormat.format(new Date(playPointTime)));
						autoScroll = true;
						findNearSpot();
						Message msg = Message.obtain(null, 200);
						uiHandler.sendMessage(msg);
					}
					scrolling = false;

				} else {
					if (scrolling && scrollRetries > 0 && !suspended) {
						scrollPosition = scrollView.getScrollY();
						postDelayed(scrollerTask, scrollDelay);
					} else {
						scrolling = false;
						scrollRetries = 20;
					}
				}
			}
		};

		// The canvas starts at a fixed size; setBounds later sets its real height.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		int w = 550;
		int h = 325000;

		LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		LinearLayout ll = new LinearLayout(ctx);
		RelativeLayout.LayoutParams llparams2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		llparams2.addRule(RelativeLayout.BELOW, 99);
		ll.setLayoutParams(llparams2);

		RelativeLayout rl = new RelativeLayout(ctx);
		llparams.weight = 1f;
		rl.setLayoutParams(llparams);
		rl.setId(91);


		/* Construct the TimelineView instance. */
		this.timelineCanvas = new TimelineView(ctx);
		this.timelineCanvas.setLayoutParams(new LayoutParams(w, h));

		LinearLayout.LayoutParams mpparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		timelineContainer = new TimelineLayout(ctx);
		timelineContainer.setLayoutParams(mpparams);
		timelineContainer.addView(timelineCanvas);

		RelativeLayout.LayoutParams mpparams1 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mpparams1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		scrollView = new ScrollView(ctx);
		scrollView.setLayoutParams(mpparams1);

		scrollView.setHorizontalScrollBarEnabled(false);

		scrollView.setVerticalScrollBarEnabled(false);
		scrollView.addView(timelineContainer);
		scrollView.setId(11);
		scrollView.setFillViewport(true);

		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		playPointer = new TimelineImageView(ctx, null);
		playPointer.setLayoutParams(params);

		playPointer.setImageResource(R.drawable.timeline_point);
		playPointer.setVisibility(View.INVISIBLE);

		LinearLayout.LayoutParams pvParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		pvParams.weight = 2.5f;

		timelinePanel = new RelativeLayout(ctx);
		timelinePanel.setLayoutParams(pvParams);

		timelinePanel.addView(scrollView);
		timelinePanel.addView(playPointer);

		timelinePanel.setId(92);

		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_LEFT,92);
		params.addRule(RelativeLayout.BELOW,92);

		params.setMargins(10, 50, 0, 0);
		videoView = new VideoTimeView(ctx);
		videoView.setLayoutParams(params);
		videoView.setId(22);
		// The preview and the canvas both report to messageHandler.
		videoView.setHandler(messageHandler);

		RelativeLayout.LayoutParams rlparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rlparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rlparams.setMargins(0, 150, 0, 0);

		LinearLayout scaleLayout = new LinearLayout(ctx);
		scaleLayout.setLayoutParams(rlparams);
		scaleLayout.setId(92);

		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		buttonParams.weight = 1;

		// the button ids are the scale types: 31 day, 32 hour, 33 minute, 34 second
		dayButton = new ImageView(ctx);
		dayButton.setLayoutParams(buttonParams);
		dayButton.setId(31);
		dayButton.setOnClickListener(this.scaleClickListener);
		dayButton.setImageResource(R.drawable.timeline_time_day_normal);

		hourButton = new ImageView(ctx);
		hourButton.setLayoutParams(buttonParams);
		hourButton.setId(32);
		hourButton.setOnClickListener(this.scaleClickListener);
		hourButton.setImageResource(R.drawable.timeline_time_hour_normal);

		minuteButton = new ImageView(ctx);
		minuteButton.setLayoutParams(buttonParams);
		minuteButton.setId(33);
		minuteButton.setOnClickListener(this.scaleClickListener);
		minuteButton.setImageResource(R.drawable.timeline_time_min_focus);

		secondButton = new ImageView(ctx);
		secondButton.setLayoutParams(buttonParams);
		secondButton.setId(34);
		secondButton.setOnClickListener(this.scaleClickListener);
		secondButton.setImageResource(R.drawable.timeline_time_sec_normal);


		scaleButtons.add(dayButton);
		scaleButtons.add(hourButton);
		scaleButtons.add(minuteButton);
		scaleButtons.add(secondButton);

		scaleLayout.addView(dayButton);
		scaleLayout.addView(hourButton);
		scaleLayout.addView(minuteButton);
		scaleLayout.addView(secondButton);
		rl.addView(scaleLayout);
		rl.addView(videoView);
		ll.addView(rl);
		ll.addView(timelinePanel);

		// Clears any existing children before adding the built tree.
		this.removeAllViews();

		this.addView(ll);
		rl.setBackgroundColor(getResources().getColor(R.color.timeline_bg));
		timelinePanel.setBackgroundColor(getResources().getColor(R.color.timeline_bg));

		this.timelineCanvas.setHandler(this.messageHandler);
		scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		datePickerView = inflater.inflate(R.layout.custom_datepicker, null);
		datePicker = (DatePicker) datePickerView.findViewById(R.id.datePicker);
		datePicker.setCalendarViewShown(false);
		datePickerDialog = ((DialogHost)context ).createContentDialog(datePickerView,this.getResources().getString(R.string.timeline),
				this.getResources().getString(R.string.cancel), this.getResources().getString(R.string.ok),new DatePickerListener(),true);
	}

	/**
	 * Samples the current offset first, so the first poll compares against the position at start.
	 */
	private void startScrollTask() {
		scrolling = true;
		scrollRetries = 20;
		scrollPosition = scrollView.getScrollY();
		postDelayed(scrollerTask, scrollDelay);
	}

	/**
	 * Clears only the flags; an already posted poll still runs, and with scrolling false it
	 * requests no new window.
	 */
	private void stopScrollTask() {
		scrolling = false;
		scrollRetries = 20;
	}

	/**
	 * Forwards a fetched snapshot as message 102, so the bitmap is handled on messageHandler's
	 * thread.
	 */
	class ImageCallback extends BitmapCallback{

		@Override
		public void deliver(Bitmap bmp) {
			Message msg = Message.obtain(null, 102);
			msg.obj = bmp;
			messageHandler.sendMessage(msg);

		}
	}

	/**
	 * With selectedIndex 1 the call is the settle after a snap and only sets pointer visibility; 2
	 * skips one search. Otherwise the closest spot within 150 px is chosen, the local or default
	 * image is shown at once, and a snapshot fetch starts when no local file exists or, without a
	 * spot, when the play point lies inside a recording.
	 */
	public void findNearSpot() {
		if (selectedIndex == 1) {
			if (nearSpotFound) {
				playPointer.setVisibility(View.INVISIBLE);
			} else {
				playPointer.setVisibility(View.VISIBLE);
			}
			selectedIndex = 0;
		} else if (selectedIndex == 2) {
			selectedIndex = 0;
		} else {
			if (this.spots != null) {

				Message msg = Message.obtain(null, 107);
				uiHandler.sendMessage(msg);

				nearSpotFound = false;
				float delta;
				float deltaScales = nearSpotThreshold;
				for (int i = 0; i < this.spots.size(); i++) {
					TimelineMarker spot = this.spots.get(i);
					// Distance between a spot and the pointer in panel coordinates. For example,
					// spot y 1000, scroll 520 and anchor 450 give 30, so the spot is selected and
					// the view scrolls to 550.
					delta = Math.abs(spot.position.y - scrollView.getScrollY() - anchorPoint.y);
					if (delta < deltaScales) {
						nearSpotFound = true;
						nearSpot = spot;
						deltaScales = delta;
					}
				}

				if (nearSpotFound) {
					playPointer.setVisibility(View.INVISIBLE);
				} else {
					playPointer.setVisibility(View.VISIBLE);
				}

				boolean fetch = false;
				long time = playPointTime;

				if(nearSpotFound)
					playPointTime = getTimeAtPosition(scaleType);
				time = playPointTime;
				if (!nearSpotFound) {
					if (records != null) {
						for (TimelineItem item : records) {
							if (item.getStartTime() <= time && item.getEndTime() >= time) {
								fetch = true;
							}
						}
					}
				} else {
					EventItem ev = nearSpot.clips.get(0);
					if (ev.getLocalPath().length() > 0) {
						File file = new File(ev.getLocalPath());
						if (file == null || !file.exists()) {
							fetch = true;
						}

					} else {
						fetch = true;
					}

					time = ev.getDeviceInfo().getEventTime();
				}

				// The immediate message shows what is available now; a fetched bitmap arrives
				// later as a second 102.
				Message msg2 = Message.obtain(null, 102);
				messageHandler.sendMessage(msg2);
				if (fetch) {
					SnapshotParams params = new SnapshotParams();
					params.apiClient = timelineData.session;
					params.deviceId = timelineData.valueText;
					try {
						params.eventTime =  String.valueOf(time);
						if (imageCallback == null) {
							imageCallback = new ImageCallback();
						}
						if (imageLoader == null) {
							imageLoader = new SnapshotImageFetcher(params, imageCallback);
						} else {
							// A running fetch is stopped before its parameters are replaced.
							imageLoader.stop();
							imageLoader.setParams(params);
							imageLoader.setCallback(imageCallback);
						}
						imageLoader.start();
					} catch (Exception ex) {
					}
				}

				// A distance of exactly 0 means the spot is already aligned, so no scroll or flag
				// is needed.
				if (deltaScales > 0 && deltaScales < nearSpotThreshold) {
					selectedIndex = 1;
					this.scrollView.smoothScrollTo((int) this.nearSpot.position.x, (int) (this.nearSpot.position.y - anchorPoint.y));
					Logger.info(logTag, "findNearSpot", "``````````smoothScrollTo x   " + (int) this.nearSpot.position.x + "  y  "
							+ (int) (this.nearSpot.position.y - anchorPoint.y));
				}
			}
		}
	}

	private void updateDatePicker() {
		// plans 11, 13, 21 and 23 keep 30 days, the others 7 days
		long min = enterTime - ((planType==11||planType==13
				||planType==21||planType==23)?30:7) * 86400000L;
		// The newest selectable date is enterTime's day, and the oldest is pulled up to
		// subscribeTime. For example, plan 7 allows enterTime - 604,800,000 ms.
		long max = enterTime;
		if (min <  subscribeTime)
			min =  subscribeTime;
		Calendar today = Calendar.getInstance();
		today.setTimeInMillis(enterTime);
		datePicker.setMinDate(min);
		datePicker.setMaxDate(max);
		// The picker always reopens on enterTime's date.
		datePicker.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
		datePicker.setSpinnersShown(true);
	}

	/**
	 * Recomputes the drawn range around the play point, rebuilds blocks and markers, pushes them
	 * to the canvas and notifies the host with 200. After a scale change it jumps to the play
	 * point; otherwise it resizes and jumps only when the range ends before enterTime.
	 */
	public void refreshView() {
		if(playPointTime==0)
			playPointTime = enterTime;
		// setTimeRange writes startCalendar and endCalendar itself, so its calendar arguments do
		// not affect the result.
		setTimeRange(endCalendar, startCalendar, playPointTime);
		updateScaleButtons();
		updateData();
		timelineCanvas.setData(spots, eventBlocks);
		timelineCanvas.setTimeRange(startCalendar, endCalendar, scaleType);
		timelineCanvas.rowCount = timeScaleCount;

		Message msg = Message.obtain(null, 200);
		uiHandler.sendMessage(msg);

		if (timeScaleCount == null) {
			return;
		}
		if(scaleChanged){

			updateScrollSize();

			scaleChanged = false;
		}else {
			lineHeight = (int) (timeScaleCount + 11) * timelineCanvas.rowStride;
			int w = scrollView.getWidth();
			int h = lineHeight;

			timelineContainer.setBounds(0, 0, w, h);
			timelineCanvas.setBounds(0, 0, w, h, scrollView.getHeight());
			timelineCanvas.invalidate();
			if(endCalendar.getTimeInMillis() < enterTime)
				updateScrollSize();
		}

	}

	/**
	 * Range lengths are 30 days for hour scale, 5 days for minute scale and 3 h for second scale;
	 * day scale gets 0 here. A play point at least half a length before enterTime is centred;
	 * otherwise the range ends at enterTime. For example, at minute scale one day back gives a
	 * start of play point - 345,600,000 ms.
	 */
	public void setTimeRange(Calendar startTime, Calendar endTime, long playPointTime) {
		long endTimeMills = enterTime;
		long startTimeMills;


		if (playPointTime == 0)
			playPointTime = enterTime;

		DateFormat.getDateTimeInstance();
		startTime.getTimeInMillis();
		endTime.getTimeInMillis();

		long offset = endTimeMills - playPointTime;
		boolean check = false;
		long scaleLength = 0;
		if (scaleType == 32) {
			scaleLength = 2592000000L;
		} else if (scaleType == 33) {
			scaleLength = 432000000L;
		} else if (scaleType == 34) {
			scaleLength = 10800000L;
		}

		if (offset >= scaleLength / 2) {
			endTimeMills = playPointTime + scaleLength / 2;
			startTimeMills = playPointTime - scaleLength / 2;
		} else if (offset <= 0) {
			check = true;
			startTimeMills = endTimeMills - scaleLength;
		} else {
			check = true;
			startTimeMills = playPointTime  - (scaleLength - offset);
		}

		endCalendar.setTimeInMillis(endTimeMills);
		startCalendar.setTimeInMillis(startTimeMills);

		// When the range is pinned to enterTime, the pointer is no longer centred, so the view
		// jumps to the recomputed offset.
		if (check) {
			int curY = computeScrollY();
			scrollView.scrollTo(0, curY);
		}

		// The data window uses the playPointTime field, not the parameter.
		long lRangeStart = 0;
		long lRangeEnd = 0;
		if (scaleType == 32) {
			lRangeStart = this.playPointTime - 28800000L;
			lRangeEnd = this.playPointTime + 28800000L;
		} else if (scaleType == 33) {
			lRangeStart = this.playPointTime - 4800000L;
			lRangeEnd = this.playPointTime + 4800000L;
		} else if (scaleType == 34) {
			lRangeStart = this.playPointTime - 80000L;
			lRangeEnd = this.playPointTime + 80000L;
		} else {
			scaleType = 33;
			lRangeStart = this.playPointTime - 4800000L;
			lRangeEnd = this.playPointTime + 4800000L;
		}
		rangeStart = lRangeStart;
		rangeEnd = lRangeEnd;
	}

	/**
	 * The button whose id equals scaleType gets its focus image, and the others get their normal
	 * image.
	 */
	private void updateScaleButtons() {
		if (scaleButtons == null) {
			return;
		}
		for (int i = 0; i < scaleButtons.size(); i++) {
			ImageView scaleBtn = scaleButtons.get(i);
			int bg = R.drawable.timeline_time_day_normal;

			if (scaleType != scaleBtn.getId()) {
				switch (scaleBtn.getId()) {
				case 31:
					bg = R.drawable.timeline_time_day_normal;
					break;
				case 32:
					bg = R.drawable.timeline_time_hour_normal;
					break;
				case 33:
					bg = R.drawable.timeline_time_min_normal;
					break;
				case 34:
					bg = R.drawable.timeline_time_sec_normal;
					break;
				default:
					break;
				}

			} else {
				switch (scaleBtn.getId()) {
				case 31:
					bg = R.drawable.timeline_time_day_focus;
					break;
				case 32:
					bg = R.drawable.timeline_time_hour_focus;
					break;
				case 33:
					bg = R.drawable.timeline_time_min_focus;
					break;
				case 34:
					bg = R.drawable.timeline_time_sec_focus;
					break;
				default:
					break;
				}
			}

			scaleBtn.setImageResource(bg);
		}
	}

	/**
	 * Rows are derived from DurationSplitter's per-unit parts of the drawn range: days with a
	 * minimum of one, total hours, and for minute and second scale the formulas below, each capped
	 * at 1440.
	 */
	private void computeTimeScaleCount() {
		Map<TimeUnit, Long> result = DurationSplitter.splitDuration(startCalendar.getTime(), endCalendar.getTime());
		switch (scaleType) {
		case 31:
			timeScaleCount = result.get(TimeUnit.DAYS);
			if (timeScaleCount == 0) {
				timeScaleCount++;
			}
			break;
		case 32:
			timeScaleCount = result.get(TimeUnit.DAYS) * 24 + result.get(TimeUnit.HOURS);
			if (timeScaleCount >= hourScaleMax) {
				timeScaleCount = hourScaleMax;
			}
			break;
		case 33:
			timeScaleCount = (result.get(TimeUnit.DAYS) * 24 + result.get(TimeUnit.HOURS)) * 60 + result.get(TimeUnit.MINUTES) * 10;
			if (timeScaleCount > minuteScaleMax) {
				timeScaleCount = minuteScaleMax;
			}
			break;
		case 34:
			timeScaleCount = ((result.get(TimeUnit.DAYS) * 24 + result.get(TimeUnit.HOURS)) * 60 + result.get(TimeUnit.MINUTES)) * 60 + result.get(TimeUnit.SECONDS) * 10;
			if (timeScaleCount > minuteScaleMax) {
				timeScaleCount = minuteScaleMax;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Jumps to the play point only when the user has not scrolled; otherwise needScroll lets the
	 * scroll listener move there on the next scroll event.
	 */
	private void updateScrollSize() {
		lineHeight = (int) (timeScaleCount + 11) * timelineCanvas.rowStride;

		int w = scrollView.getWidth();
		int h = lineHeight;

		timelineContainer.setBounds(0, 0, w, h);
		timelineCanvas.setBounds(0, 0, w, h,scrollView.getHeight());
		timelineCanvas.invalidate();
		scrollerActive = true;
		needScroll = true;
		scrollTargetY = computeScrollY();
		if(!userScrolled)
			scrollView.scrollTo(0, scrollTargetY);
		Logger.info(logTag, "updateScrollSize", "----------------updateScrollSize   w=" + w + "  H=" + h);
	}

	/**
	 * Walks back from endCalendar one row at a time until a row contains the play point. It
	 * returns (5 + i) rows minus anchorPoint.y, or 0 when the point is outside the range. For
	 * example, rowStride 100, anchor 450, end 12:00 and play point 11:35 at minute scale give row
	 * 2 and 700 - 450 = 250.
	 */
	private int computeScrollY() {

		int position = 0;
		long beginTime = startCalendar.getTimeInMillis();
		long endTime = endCalendar.getTimeInMillis();
		long playpointtime = playPointTime;
		int interval = 1;
		switch (scaleType) {
		case 31:
			interval = 24 * 60 * 60 * 1000;
			break;
		case 32:
			interval = 60 * 60 * 1000;
			break;
		case 33:
			interval = 10 * 60 * 1000;
			break;
		case 34:
			interval = 10 * 1000;
			break;
		default:
			break;
		}
		long count = (endTime - beginTime) / interval;
		int nCount = 0;
		for (int i = 0; i < (int) count + 1; i++) {
			if (playpointtime <= endTime && playpointtime >= endTime - interval) {
				nCount = i;
				Logger.debug(logTag, "newScrollYPosition", "playpointtime " + timeFormat.format(new Date(playpointtime)));
				Logger.debug(logTag, "newScrollYPosition", "endTime " + timeFormat.format(new Date(endTime)));
				Logger.debug(logTag, "newScrollYPosition", "endTime-interval " + timeFormat.format(new Date(endTime-interval)));
				// Long division makes the second term 0 inside a row, or 1 when the point is
				// exactly one interval back.
				position =(int) ((5 + i) * timelineCanvas.rowStride + (endTime - playpointtime) / interval * timelineCanvas.rowStride);
				position = (int) (position - anchorPoint.y);
				break;
			}
			endTime -= interval;
		}

		Logger.info(logTag, "newScrollYPosition", " playPointTime " + timeFormat.format(new Date(playpointtime)) + " posy " + position + " interval " + nCount);
		return position;
	}

	/**
	 * Inverse of computeScrollY, with fractional rows allowed. For example, rowStride 100, scroll
	 * 250, pointer 40 and anchor 450 give (-230 + 450) / 100 = 2.2 rows, which is 22 minutes at
	 * minute scale, so 11:38 for an end of 12:00. An unknown scale returns 0.
	 */
	public long getTimeAtPosition(int mnScaleType) {
		long position = 0L;

		long endTime = endCalendar.getTimeInMillis();
		int posY = scrollView.getScrollY() - 5* timelineCanvas.rowStride + playPointer.getHeight()/2;
		switch (mnScaleType) {
		case 31:
			float vw1 = (posY +anchorPoint.y)/ timelineCanvas.rowStride * 24;
			position = (long) ((vw1 * 60 * 60 * 1000));
			break;
		case 32:
			float vw2 = (posY +anchorPoint.y)/ timelineCanvas.rowStride * 60;
			position = (long) ((vw2 * 60 * 1000));
			break;
		case 33:
			float vw3 = (posY +anchorPoint.y)/ timelineCanvas.rowStride * 10;
			position = (long) ((vw3 * 60 * 1000));
			break;
		case 34:
			float vw4 = (posY +anchorPoint.y)/ timelineCanvas.rowStride * 10;
			position = (long) ((vw4 * 1000));
			break;
		default:
			position = endTime;
		}

		return endTime - position;
	}

	/**
	 * Main model rebuild; it keeps the old spots when events is null. At second scale the range
	 * starts at rangeStart, 80 s before the play point, so markers cover the loaded window only.
	 * Records are re-read from the device each time.
	 */
	private void updateData() {
		if (events == null) {
			return;
		}

		long eventLength = 10000L;
		if (this.spots != null) {
			this.spots.clear();
		} else {
			this.spots = new ArrayList<TimelineMarker>();
		}

		switch (scaleType) {
		case 31:
			eventLength = 43200000;
			break;
		case 32:
			eventLength = 1800000;
			break;
		case 33:
			eventLength = 300000;
			break;
		case 34:
			eventLength = 5000;
			break;
		default:
			eventLength = 0;
			break;
		}

		long endTime = endCalendar.getTimeInMillis();
		long startTime = startCalendar.getTimeInMillis();

		if (scaleType == 34) {
			endTime = endCalendar.getTimeInMillis();
			startTime = rangeStart;
		}

		records = timelineData.device.getTimelineList(timelineData.valueText, 0L, 0L, false);
		computeTimeScaleCount();
		int nCount = (int) ((endTime - startTime) / eventLength)+ 1;
		Logger.info(logTag, "updateData", "================================================================================");
		Logger.info(logTag, "updateData", "nCount " + nCount + "  mTimeScalecount " + timeScaleCount);
		Logger.info(logTag, "updateData", "================================================================================");

		if (records != null) {
			if (eventBlocks == null) {
				eventBlocks = new ArrayList<TimeRange>();
			} else {
				eventBlocks.clear();
			}

			for (int i = 0; i < records.size(); i++) {
				TimelineItem item = records.get(i);
				// only recordings overlapping the shown range
				if (item.getStartTime() <= endTime && item.getEndTime() >= startTime) {
					TimeRange block = new TimeRange();
					block.setStart(item.getStartTime() );
					block.setEnd(item.getEndTime() );
					long endOffset = 0;
					if(item.getEndTime() > endTime){
						endOffset = 0;
					}else{
						endOffset = endTime - item.getEndTime();
					}
					// Whole rows come from long division and the remainder adds a fraction of
					// rowHeight. For example, at minute scale with rowStride 100, an end 25 min
					// before endTime gives 200 plus half a rowHeight, then 500 more for the five
					// leading rows.
					block.top = endOffset / (2 * eventLength)  * (long) timelineCanvas.rowStride;
					block.top += endOffset% (2 * eventLength) /Double.valueOf(2*eventLength)*Double.valueOf(timelineCanvas.rowHeight) ;

					long startOffset = 0;
						// A recording that starts before the range is clipped to startTime.
						if(item.getStartTime() <startTime)
							startOffset = endTime - startTime ;
						else
							startOffset = endTime - item.getStartTime();

					block.bottom = startOffset /(2* eventLength)* (long) timelineCanvas.rowStride;

					block.bottom +=  startOffset % (2*eventLength) /Double.valueOf(2*eventLength)*Double.valueOf(timelineCanvas.rowHeight);
					block.top += 5 * timelineCanvas.rowStride;
					block.bottom += 5 * timelineCanvas.rowStride;

					eventBlocks.add(block);
				}
			}
		}
		float startPos = timelineCanvas.rowStride * 5;
		for (int i = 0; i < nCount; i++) {
			TimelineMarker spot = new TimelineMarker();
			for (int k = 0; k < events.size(); k++) {
				NvrEventInfo ev = events.get(k).getDeviceInfo();
				if(ev!=null){
					long time = ev.getEventTime();
					if (time <= endTime && time >= endTime - eventLength) {
						spot.clips.add(events.get(k));
						// The flag comes from the last matching event, so any over-quota event
						// placed last marks the whole spot.
						spot.selected = events.get(k).isEnabled();
					}
				}
			}
			endTime -= eventLength;
			if (spot != null && spot.clips.size() > 0) {
				spot.position.x = timelineCanvas.scrollX;
				spot.position.y = startPos;
				spot.bounds.set(spot.position.x - spotRadius, spot.position.y - spotRadius, spot.position.x + spotRadius, spot.position.y + spotRadius);
				spots.add(spot);
			}
			startPos += timelineCanvas.rowStride / 2;
		}
	}

	final int spotWidth = 153;
	/**
	 * Half-size of each spot's hit bounds.
	 */
	final int spotRadius = 75;
	ScaleClickListener scaleClickListener;

	/**
	 * True when the event is in the same clock hour as a quota-full time and strictly after it.
	 * For example, quota 10:20 marks 10:45 but not 10:20 or 11:05.
	 */
	private boolean isQuotaFull (long evTime)
	{
		for (Long quotaFullTime : eventQuotaFullTime) {
			if (truncateToHour(quotaFullTime) == truncateToHour(evTime))
			{
				if (evTime > quotaFullTime)
				{
					return true;
				}

			}
		}

		return false;
	}

	/**
	 * Hours are cut in the default time zone.
	 */
	private long truncateToHour(long t) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(t);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}


}
