/*
 * Lets the user pick a clip range on a vertical TrimLineView. The upper handle sets the end time
 * and the lower handle sets the start time; the user can drag either handle or the bar between
 * them, or type times into an hour/minute/second picker dialog. Dragging limits the range to ten
 * minutes, and the confirm button is enabled only when the range is at least 15 seconds and within
 * the clip quota. Constructors build the children and dialogs. The host must call bindControls and
 * setOpenApi before setData, and bindPlayer before playback, because later steps use those fields
 * directly. Every time change passes through TimeLinePosListener, which rewrites the labels and
 * the duration text and stops playback. Releasing a handle fetches a snapshot at its time, which
 * MessageHandler shows in the preview image. The play button starts a server session, and
 * OpenApiListener chains its events into a playlist request and playback.
 */
package com.drarano.mydlink.recording.trimmode;


import com.drarano.mydlinkbaby.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.framework.log.Logger;
import com.drarano.framework.openapi.EventListener;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.cloud.openapi.model.ClipQuotaResponse;
import com.drarano.framework.cloud.openapi.model.NvrSessionInfo;
import com.drarano.framework.openapi.OpenApiUtils.ApiResult;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.media.ui.MediaView;
import com.drarano.media.ui.PlayerOptions;
import com.drarano.mydlink.cnvr.snapshot.BitmapCallback;
import com.drarano.mydlink.cnvr.snapshot.SnapshotImageFetcher;
import com.drarano.mydlink.cnvr.snapshot.SnapshotParams;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TrimModeViewGroup extends RelativeLayout {
    private static final String TAG = "TrimModeViewGroup";
    /**
     * Initial timestamp for building the TrimLineView and seeding startTime and endTime; setData
     * replaces it with the caller's timestamp.
     */
    long mBaseTime = 1451606400;
    /**
     * Handle and bar bounds in this view's pixel coordinates; touchRect is the rectangle the
     * selection bar is laid out into once the handles have been positioned.
     */
    Rect sHandleRect, eHandleRect, touchRect;
    /**
     * sHandle is the upper handle and drives endTime; eHandle is the lower handle and drives
     * startTime.
     */
    TrimMarkerView sHandle, eHandle;// 马克点
    View selectionBar;
    TrimLineView timeLineView;
    View cursor;
    /**
     * Values used below: 0 idle, 1 upper handle, 2 lower handle, 3 selection bar; isCatchPos also
     * returns -1 for a touch that misses all of them, which makes later moves and the release do
     * nothing but reset backgrounds.
     */
    int focusing = 0;// 区分是触摸start、end、还是中间线条
    float lastXY;
    int parent_height = 0, parent_width = 0;
    /**
     * Y of the previous move event during a bar drag, so each move shifts the handles by the delta
     * since the last event rather than since the press.
     */
    float startLineXY = 0;
    float addH;
    long position;
    long top, bottom;//时间轴的顶和底
    /**
     * Chooses the onLayout branch: false lays out the centred starting handles and runs the intro
     * animation, true lays the handles out from their rects.
     */
    boolean handlesPositioned = false;
    /**
     * Set the first time the intro animations start, so a second layout pass before they finish
     * does not restart them.
     */
    boolean shutdown = false;
    TextView mStartTimeTxt;
    TextView mEndTimeTxt;
    TextView timerTxt;
    ImageView pic_play;
    MediaView playview;
    MediaController mediaController;
    ImageView callback;
    MessageHandler MSGHandler;
    Button mConfirmBtn;
    Button mCancelBtn;
    LinearLayout capLenghLayout;
    TextView capLengthText;
    View viewTimePicker;
    CustomDialog dialogTimePicker;
    CustomDialog noticeDialog;
    NumberPicker mTimeHr;
    NumberPicker mTimeMin;
    NumberPicker mTimeSec;
    TextView pickerTitle;
    Context context;
    long endTime = 0;
    long startTime = 0;
    /**
     * Length of the selection in milliseconds; a bar drag keeps it fixed while moving both ends.
     */
    long current_select_duration = 0;
    /**
     * Each handle's intro animation moves it one fifth of this many pixels away from the vertical
     * centre.
     */
    float startEndH = 0;
    /**
     * 0 while the picker dialog edits the start time, 1 while it edits the end time.
     */
    int currentPickerTime = 0;
    /**
     * Picker limits set when a time label is clicked: startTime plus ten minutes, and endTime
     * minus ten minutes.
     */
    long minEndTime = 0;
    long maxStartTime = 0;
    OpenApiHelper openApi;
    SnapshotImageFetcher imageLoader;
    OpenApiListener recLisener;
    long target = 0;
    /**
     * True only when the last release ended a single-handle drag, which is the only case that
     * fetches a snapshot.
     */
    boolean needloadImage = false;
    SnapshotCallback callbackBitmap;
    String mDeviceId;
    /**
     * During playback the preview image stays visible on tablets and is hidden otherwise.
     */
    boolean isTablet = false;

    /**
     * All three constructors store the context and call initViews; the context must implement
     * DialogHost, because initViews casts it to create the dialogs.
     */
    public TrimModeViewGroup(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public TrimModeViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public TrimModeViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
    }

    /**
     * Children are added bottom to top (timeline, bar, handles, cursor, touch overlay), so touchV
     * is drawn last and receives touches first. Width and height are still zero here, so the real
     * child bounds come from updateBounds and layout calls in onLayout.
     */
    private void initViews() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        sHandle = new TrimMarkerView(getContext());
        sHandle.setLayoutParams(lp);
        sHandle.setBackgroundResource(R.drawable.trim_drag_axis_a_button_normal);
        eHandle = new TrimMarkerView(getContext());
        eHandle.setLayoutParams(lp);
        eHandle.setBackgroundResource(R.drawable.trim_drag_axis_a_button_normal);
        selectionBar = new View(getContext());
        selectionBar.setLayoutParams(lp);
        selectionBar.setBackgroundColor(getResources().getColor(R.color.timelineColor));
        timeLineView = new TrimLineView(getContext(), 100, mBaseTime);
        timeLineView.setLayoutParams(new LayoutParams(this.getWidth(), this.getHeight()));
        timeLineChangeListener = new TimeLinePosListener();
        timeLineView.setTimeLinePosChangeListener(timeLineChangeListener);
        // Base pixel distance for the handle spread; onLayout and animListener use startEndH / 5
        // as the offset of each handle from the centre.
        startEndH = timeLineView.getLineSectionLength() * timeLineView.getDefSection() + 47;
        touchV = new TrimArrowView(getContext());
        touchV.setLayoutParams(new LayoutParams(this.getWidth(), this.getHeight()));
        // touchEvent is a field initializer, so it is already set when the constructor body calls
        // initViews. The overlay stays disabled until animListener enables it at the end of the
        // intro animation.
        touchV.setOnTouchListener(touchEvent);
        touchV.setEnabled(false);
        cursor = new View(getContext());
        cursor.setLayoutParams(lp);
        cursor.setBackgroundColor(Color.WHITE);
        // parent_height is still zero here, so this is a placeholder; onLayout's positioned branch
        // lays the cursor out again over the lower handle.
        cursor.layout(25, parent_height / 2, 100, parent_height / 2 + 5);
        cursor.setVisibility(View.INVISIBLE);
        addView(timeLineView);
        addView(selectionBar);
        addView(sHandle);
        addView(eHandle);
        addView(cursor);
        addView(touchV);
        sHandleRect = new Rect();
        eHandleRect = new Rect();
        touchRect = new Rect();
        // Both ends start equal, giving a zero-length range until setData and the intro animation
        // set real times.
        startTime = endTime = mBaseTime;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        viewTimePicker = inflater.inflate(R.layout.custom_timepicker, null);
        mTimeHr = (NumberPicker) viewTimePicker.findViewById(R.id.numberPickerHr);
        mTimeMin = (NumberPicker) viewTimePicker.findViewById(R.id.numberPickerMin);
        mTimeSec = (NumberPicker) viewTimePicker.findViewById(R.id.numberPickerSec);
        // A Handler built without a Looper binds to the constructing thread's Looper, so snapshot
        // images are applied on the thread that built this view.
        MSGHandler = new MessageHandler(this);

        // Create time pick window.
        dialogTimePicker = ((DialogHost) context).createContentDialog(viewTimePicker, "title",
                getResources().getString(R.string.cancel), getResources()
                        .getString(R.string.ok), new DialogListener(), true);
        // The dialog's title view is found by tag and later shows the date of the time being
        // edited.
        pickerTitle = (TextView) dialogTimePicker.findViewByTag(CustomDialog.CODE_1705);

        // Shown by verifyTimelineDuration when the selection is shorter than 15 seconds;
        // NoticeDialogListener dismisses it on any click.
        noticeDialog = ((DialogHost) context).createOneButtonDialog(
                getResources().getString(R.string.ok),
                getResources().getString(R.string.CNVR_TRIM_LENGTH_ALERT_TITLE),
                getResources().getString(R.string.CNVR_TRIM_LENGTH_ALERT_15SEC),
                new NoticeDialogListener(), true);
    }

    TrimArrowView touchV;

    /**
     * Receives time changes from TrimLineView, and the touch and dialog code also calls it
     * directly. The value of focusing decides which stored time tos replaces and which label is
     * highlighted.
     */
    class TimeLinePosListener implements TrimLineView.OnTimeChangeListener {

        @Override
        public void onTimeChanged(Long tos) {
            // SimpleDateFormat without a zone uses the device default time zone, so the labels
            // show local wall-clock time.
            DateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            String timestamp = sdf.format(new Date(tos));
            if (focusing == 1) { // change end time
                if (mStartTimeTxt != null) {
                    handlesPositioned = true;
                    mEndTimeTxt.setText(timestamp);
                    mStartTimeTxt.setBackgroundResource(R.drawable.shape_time_unselect);
                    mEndTimeTxt.setBackgroundResource(R.drawable.shape_time_select);
                    // Upper handle case: tos becomes the end time, and the range is rechecked
                    // against the quota and the minimum.
                    endTime = tos;
                    verifyTimelineDuration();
                }
            } else if (focusing == 2) {// change start time
                if (mEndTimeTxt != null) {
                    handlesPositioned = true;
                    mStartTimeTxt.setText(timestamp);
                    mStartTimeTxt.setBackgroundResource(R.drawable.shape_time_select);
                    mEndTimeTxt.setBackgroundResource(R.drawable.shape_time_unselect);
                    startTime = tos;
                    verifyTimelineDuration();
                }
            } else if (focusing == 3) {// change top and bottom
                mStartTimeTxt.setBackgroundResource(R.drawable.shape_time_select);
                mEndTimeTxt.setBackgroundResource(R.drawable.shape_time_select);
                SimpleDateFormat tsdf = new SimpleDateFormat("HH:mm:ss");
                String tt = tsdf.format(new Date(startTime));
                mStartTimeTxt.setText(tt);
                String te = tsdf.format(new Date(endTime));
                mEndTimeTxt.setText(te);
            } else {
                if (focusing == 0) {
                    String tt = sdf.format(new Date(startTime));
                    mStartTimeTxt.setText(tt);
                    String te = sdf.format(new Date(endTime));
                    mEndTimeTxt.setText(te);
                }
            }
            // The bar drag passes 0 so the stored duration is left unchanged; any other call
            // recomputes it from the two times.
            if (tos != 0)
                current_select_duration = endTime - startTime;
            // The duration is read as a UTC time of day, so only its minute and second fields
            // appear. A partial second rounds up: 90500 ms gives 1 minute 31 seconds. Because
            // Calendar is lenient by default, 59500 ms sets second to 60 and reads back as 1
            // minute 0 seconds.
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.setTimeInMillis(current_select_duration);
            if (c.get(Calendar.MILLISECOND) > 0)
                c.set(Calendar.SECOND, c.get(Calendar.SECOND) + 1);
            // Any change to the range ends the current playback and returns the player area to its
            // preview state.
            if (playview != null) {
                playview.stopPlayback();
                setVideoPlayStatus(false);
            }
            timerTxt.setText(c.get(Calendar.MINUTE) + " "
                    + getResources().getString(R.string.CNVR_TRIM_MIN) + c.get(Calendar.SECOND)
                    + " " + getResources().getString(R.string.CNVR_TRIM_SEC));
        }

    }

    TimeLinePosListener timeLineChangeListener;

    /**
     * true shows the player and its spinner and hides the play icon; false restores the preview
     * and play icon and hides and cancels the cursor sweep. It uses the widgets from bindPlayer.
     */
    private void setVideoPlayStatus(boolean isBegin) {
        if (isBegin) {
            pic_play.setVisibility(View.INVISIBLE);
            if (isTablet)
                callback.setVisibility(View.VISIBLE);
            else
                callback.setVisibility(View.INVISIBLE);
            playview.setVisibility(View.VISIBLE);
            pb_wait.setVisibility(View.VISIBLE);

        } else {
            pic_play.setVisibility(View.VISIBLE);
            callback.setVisibility(View.VISIBLE);
            playview.setVisibility(View.INVISIBLE);
            pb_wait.setVisibility(View.INVISIBLE);
            cursor.setVisibility(View.INVISIBLE);
            cursor.clearAnimation();
        }
    }

    public void setIsTable(boolean isTablet) {
        this.isTablet = isTablet;
    }

    public void stopPlayer() {
        if (playview != null)
            playview.stopPlayback();

    }

    ProgressBar pb_wait;

    /**
     * Looks up the player, spinner, preview and play icon by id inside the given layout; a null
     * layout leaves them all unset. The play click starts a server session for the current range,
     * and the session events arrive in OpenApiListener as code 1200.
     */
    public void bindPlayer(RelativeLayout playLinearLayout, MediaController mediaController) {
        if (playLinearLayout != null) {
            playview = (MediaView) playLinearLayout.findViewById(R.id.videoShow);
            this.mediaController = mediaController;
            pb_wait = ((ProgressBar) playLinearLayout.findViewById(R.id.prog_wait));
            callback = (ImageView) playLinearLayout.findViewById(R.id.default_pic);
            pic_play = (ImageView) playLinearLayout.findViewById(R.id.default_pic_play);
            pic_play.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    setVideoPlayStatus(true);
                    // Without an API helper nothing can be requested, so the view goes straight
                    // back to the preview state.
                    if (openApi != null)
                        openApi.nvrInitiate(mDeviceId, String.valueOf(startTime),
                                String.valueOf(endTime), 0);
                    else
                        setVideoPlayStatus(false);

                }
            });
            playview.setListener(new MediaView.PlayerListener() {

                @Override
                public void onPlayerEvent(int eCode, Object reserved) {
                    // Player event 1891 hides the spinner and starts the cursor sweep; 1892 and
                    // 1893 both return to the preview state.
                    switch (eCode) {
                        case 1891:
                            pb_wait.setVisibility(View.INVISIBLE);
                            startTrimAnimation();
                            break;
                        case 1892:
                            setVideoPlayStatus(false);
                            break;

                        case 1893:
                            setVideoPlayStatus(false);
                            break;

                    }

                }
            });
        }
    }

    /**
     * Moves the cursor up by the pixel distance between the handle tops over endTime minus
     * startTime milliseconds, so it crosses the selection at playback speed. Example: handles 200
     * px apart with a 30000 ms range move the cursor 200 px up over 30 s. Fill-after keeps it at
     * the upper handle when the animation ends.
     */
    private void startTrimAnimation() {
        float tH = eHandle.getPosTop() - sHandle.getPosTop();
        TranslateAnimation ta = new TranslateAnimation(0, 0, 0, 0 - tH);
        ta.setDuration(endTime - startTime);
        ta.setFillAfter(true);
        ta.setAnimationListener(new CursorAnimListener());
        cursor.setVisibility(View.VISIBLE);
        cursor.setAnimation(ta);
    }

    // 绑定控件
    public void bindControls(TextView mstartTimeTxt, TextView mendTimeTxt,
                             TextView mduringTimeTxt, LinearLayout capLengthLayout, Button mConfirmBtn,
                             Button mCancelBtn) {
        // Stores the host's label, duration, quota and button views. These are used without checks
        // by setData, the touch code and TimeLinePosListener, so this must run before any of them.
        // Clicking a time label opens the picker dialog for that end.
        this.mStartTimeTxt = mstartTimeTxt;
        this.mEndTimeTxt = mendTimeTxt;
        this.timerTxt = mduringTimeTxt;
        this.capLenghLayout = capLengthLayout;
        this.capLengthText = (TextView) capLengthLayout.findViewById(R.id.cap_length_text);
        this.mConfirmBtn = mConfirmBtn;
        this.mCancelBtn = mCancelBtn;

        mStartTimeTxt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog title shows the date of the start time. Both ten-minute limits
                // (600000 ms) are refreshed from the current times before the picker is filled;
                // for example, an end of 11:20:00 gives maxStartTime 11:10:00.
                SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
                String timestamp = sdf.format(new Date(startTime));
                pickerTitle.setText(timestamp);
                minEndTime = startTime + 600000L;
                maxStartTime = endTime - 600000L;
                currentPickerTime = 0;
                // A failure while filling the pickers is only logged, and the dialog is still
                // shown with whatever values they already hold.
                try {
                    refreshTimePicker();
                } catch (Exception e) {
                    Logger.debug(TAG, "setOnClickListener",
                            "mStartTimeTxt setOnClickListener Exception:" + e.getMessage());
                }
                dialogTimePicker.show();
            }
        });
        mEndTimeTxt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
                String timestamp = sdf.format(new Date(endTime));
                pickerTitle.setText(timestamp);
                maxStartTime = endTime - 600000L;
                minEndTime = startTime + 600000L;
                currentPickerTime = 1;
                try {
                    refreshTimePicker();
                } catch (Exception e) {
                    Logger.debug(TAG, "setOnClickListener",
                            "mEndTimeTxt setOnClickListener Exception:" + e.getMessage());
                }
                dialogTimePicker.show();
            }
        });
    }

    /**
     * Picks the limit for the end being edited: maxStartTime for the start, minEndTime for the
     * end. It fills all three pickers from that limit, then sets the title again, so the title
     * ends up showing the limit's date.
     */
    private void refreshTimePicker() {
        long currentTime = 0;
        Calendar ct = Calendar.getInstance();
        if (currentPickerTime == 0) {
            currentTime = maxStartTime;
        } else {
            currentTime = minEndTime;
        }
        ct.setTimeInMillis(currentTime);
        if (currentPickerTime == 0)
            setupTimePicker(currentTime, true, PickerVal.all);
        else
            setupTimePicker(currentTime, false, PickerVal.all);
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
        String timestamp = sdf.format(new Date(currentTime));
        pickerTitle.setText(timestamp);
    }

    // Fills the hour, minute and second pickers selected by redraw (see PickerVal)
    private void setupTimePicker(long timeInMillis, boolean start, int redraw) {
        // Each picker row holds an offset from a base value `min`, and its label is min plus the
        // row number, wrapping past 23 hours or 59 minutes. The picker value is the current time's
        // offset from that base. For a start edit the base comes from the limit and the top from
        // endTime; for an end edit the base comes from startTime and the top from the limit.
        Calendar min_c = Calendar.getInstance();
        Calendar max_c = Calendar.getInstance();
        Calendar current_c = Calendar.getInstance();
        String[] times_a;
        long data_time = 0;
        int min = 0, max = 0, current = 0, span = 0, num_count = 0;
        if (start) {
            data_time = startTime;
            min_c.setTimeInMillis(endTime);
            max_c.setTimeInMillis(timeInMillis);
            current_c.setTimeInMillis(data_time);
            System.out.println("Current start time: " + current_c.get(Calendar.HOUR_OF_DAY) + ":"
                    + current_c.get(Calendar.MINUTE) + ":" + current_c.get(Calendar.SECOND));
            System.out.println("Current limit time: " + max_c.get(Calendar.HOUR_OF_DAY) + ":"
                    + max_c.get(Calendar.MINUTE) + ":" + max_c.get(Calendar.SECOND));
            System.out.println("Current end time: " + min_c.get(Calendar.HOUR_OF_DAY) + ":"
                    + min_c.get(Calendar.MINUTE) + ":" + min_c.get(Calendar.SECOND));
        } else {
            data_time = endTime;
            min_c.setTimeInMillis(startTime);
            max_c.setTimeInMillis(timeInMillis);
            current_c.setTimeInMillis(data_time);
        }
        // Hour rows run from the base hour up to the top hour. Example end edit: start 10:55 and
        // limit 11:05 give min 10, max 11 and span 1, so the rows read "10" and "11" and the value
        // is set to 1.
        if (redraw == PickerVal.all || redraw == PickerVal.hr) {
            current = current_c.get(Calendar.HOUR_OF_DAY);
            if (!start) {
                min = min_c.get(Calendar.HOUR_OF_DAY);
                max = max_c.get(Calendar.HOUR_OF_DAY);
                if (max >= min)
                    span = max - min;
                else
                    span = current + (24 - min);
            } else {
                max = min_c.get(Calendar.HOUR_OF_DAY);
                min = max_c.get(Calendar.HOUR_OF_DAY);
                if (max >= min)
                    span = max - min;
                else
                    span = current + (24 - min);
            }
            mTimeHr.setMaxValue(span);
            mTimeHr.setMinValue(0);
            // 设置小时的值
            num_count = span;
            times_a = new String[num_count + 1];
            int hr = 0;
            for (int x = 0; x < num_count + 1; x++) {// 设置表盘对应的时间显示
                hr = min + x;
                if (hr >= 24)
                    hr -= 24;
                times_a[x] = String.format("%02d", hr);
            }
            mTimeHr.setDisplayedValues(times_a);
            mTimeHr.setOnValueChangedListener(new PickerListener(PickerVal.hr));
            mTimeHr.setValue(Math.abs(span));
        }
        // Minute labels start at the base minute, but the picker is capped at 10 rows past it,
        // matching the ten-minute window. Example end edit: start 10:55, limit 11:05 and current
        // end 11:00 give span 0 + 60 - 55 = 5 and 51 labels 55…59, 00…45, of which rows 0–10 show
        // 55…05; value 5 shows "00".
        if (redraw == PickerVal.all || redraw == PickerVal.min) {
            current = current_c.get(Calendar.MINUTE);
            if (!start) {
                min = min_c.get(Calendar.MINUTE);
                max = max_c.get(Calendar.MINUTE);
                if (current >= min)
                    span = current - min;
                else
                    span = current + (60 - min);
            } else {
                max = min_c.get(Calendar.MINUTE);
                min = max_c.get(Calendar.MINUTE);
                if (current >= min)
                    span = current - min;
                else
                    span = current + (60 - min);
            }
            // 设置分钟的值
            num_count = Math.abs(max - min);
            mTimeMin.setMaxValue(10);
            mTimeMin.setMinValue(0);
            times_a = new String[num_count + 1];
            int mi = 0;
            for (int x = 0; x < num_count + 1; x++) {// 设置表盘对应的时间显示
                mi = min + x;
                if (mi >= 60)
                    mi -= 60;
                times_a[x] = String.format("%02d", mi);
            }
            mTimeMin.setDisplayedValues(times_a);
            mTimeMin.setOnValueChangedListener(new PickerListener(PickerVal.min));
            mTimeMin.setValue(Math.abs(span));

        }
        if (redraw == PickerVal.sec) {
            current = current_c.get(Calendar.SECOND);
            if (!start) {
                min = min_c.get(Calendar.SECOND);
                max = max_c.get(Calendar.SECOND);
                if (current >= min)
                    span = current - min;
                else
                    span = current + (60 - min);
            } else {
                max = min_c.get(Calendar.SECOND);
                min = max_c.get(Calendar.SECOND);
                if (current >= min)
                    span = current - min;
                else
                    span = current + (60 - min);
            }
            num_count = Math.abs(max - min);
            mTimeSec.setMaxValue(num_count);
            mTimeSec.setMinValue(0);
            times_a = new String[num_count + 2];
            int sec = 0;
            for (int x = 0; x < num_count + 1; x++) {// 设置表盘对应的时间显示
                sec = min + x;
                if (sec >= 60)
                    sec -= 60;
                times_a[x] = String.format("%02d", sec);
            }
            mTimeSec.setDisplayedValues(times_a);
            mTimeSec.setOnValueChangedListener(new PickerListener(PickerVal.sec));
            mTimeSec.setValue(Math.abs(span));
        }
        // A full refresh makes the second picker a plain 00–59 dial set to the current second of
        // the time being edited.
        if (redraw == PickerVal.all) {
            times_a = new String[61];

            for (int x = 0; x < times_a.length; x++) {// 设置表盘对应的时间显示
                times_a[x] = String.format("%02d", x);
            }
            mTimeSec.setMaxValue(59);
            mTimeSec.setMinValue(0);
            mTimeSec.setDisplayedValues(times_a);
            mTimeSec.setOnValueChangedListener(new PickerListener(PickerVal.sec));
            mTimeSec.setValue(current_c.get(Calendar.SECOND));
        }
        // Title shows the date of the time being edited; refreshTimePicker overwrites it
        // afterwards with the limit's date.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
        String timestamp = sdf.format(new Date(data_time));
        pickerTitle.setText(timestamp);
    }

    /**
     * Keeps the hour and minute pickers consistent while the user scrolls; _index records which
     * picker this listener is attached to.
     */
    private class PickerListener implements NumberPicker.OnValueChangeListener {
        int _index = 0;

        public PickerListener(int index) {
            _index = index;
        }

        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            // Turning the hour down moves the minutes to the first row, and turning it up moves
            // them to the last row.
            if (_index == PickerVal.hr) {
                if (oldVal > newVal)
                    mTimeMin.setValue(0);
                else {
                    mTimeMin.setValue(mTimeMin.getMaxValue());
                }
            } else if (_index == PickerVal.min) {
                // For a minute change, the base time plus newVal minutes is checked for an hour
                // crossing: row 1 of the hour picker if it crosses, row 0 if not. Example: base
                // 10:55 and newVal 7 give 11:02, hour 11 > 10, so the hour picker moves to 1.
                if (currentPickerTime == 0) {
                    Calendar c_t = Calendar.getInstance();
                    c_t.setTimeInMillis(maxStartTime);
                    int t_a = c_t.get(Calendar.HOUR_OF_DAY);
                    c_t.set(Calendar.MINUTE, c_t.get(Calendar.MINUTE) + newVal);
                    if (c_t.get(Calendar.HOUR_OF_DAY) > t_a)
                        mTimeHr.setValue(1);
                    else if (c_t.get(Calendar.HOUR_OF_DAY) == t_a)
                        mTimeHr.setValue(0);
                } else {
                    Calendar c_t = Calendar.getInstance();
                    c_t.setTimeInMillis(startTime);
                    int t_a = c_t.get(Calendar.HOUR_OF_DAY);
                    c_t.set(Calendar.MINUTE, c_t.get(Calendar.MINUTE) + newVal);
                    if (c_t.get(Calendar.HOUR_OF_DAY) > t_a)
                        mTimeHr.setValue(1);
                    else if (c_t.get(Calendar.HOUR_OF_DAY) == t_a)
                        mTimeHr.setValue(0);
                }
            }
        }
    }

    /**
     * Registers one new listener on the helper; the helper must be non-null, and setData needs it
     * when the quota is unknown, as does the play button.
     */
    public void setOpenApi(OpenApiHelper openApi) {
        this.openApi = openApi;
        recLisener = new OpenApiListener();
        openApi.addListener(recLisener);
    }

    // 取消监听

    public void unregisterOpenApi() {
        // Removes the listener instance that setOpenApi registered, so server events stop reaching
        // this view.
        if (openApi != null)
            openApi.removeListener(recLisener);
    }

    /**
     * Resets both ends to timeStampS and recentres and reloads the timeline for the device.
     * clipQuota is in seconds. A negative value asks the server for the quota, which arrives
     * asynchronously as event 1209. Otherwise it is shown at once: 150 displays as 2 minutes 30
     * seconds.
     */
    public void setData(long timeStampS, String deviceId, int clipQuota) {
        mDeviceId = deviceId;
        mBaseTime = timeStampS;
        startTime = mBaseTime;
        endTime = mBaseTime;
        timeLineView.setCenterAndCamera(timeStampS, deviceId);
        timeLineView.reloadData();
        Logger.debug(TAG, "setData", "<==Quota==>" + clipQuota);
        if (clipQuota < 0)
            openApi.queryClipQuota(mDeviceId, 2);
        else {
            this.clipQuota = clipQuota;
            capLengthText.setText(formatDuration(this.clipQuota));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        timeLineView.updateBounds(0, -50, getWidth(), getHeight() + 50);
        touchV.updateBounds(0, 0, getWidth() / 2, getHeight());
        parent_height = b - t;
        parent_width = r - l;
        if (!handlesPositioned) {
            timeLineView.updateBounds(0, -50, getWidth(), getHeight() + 50);
            touchV.updateBounds(0, 0, getWidth() / 2, getHeight());
            selectionBar.layout(25, (int) (parent_height / 2 - startEndH / 5 - 20), 100,
                    (int) (parent_height / 2 + startEndH / 5 + 20));
            float dis = parent_height;
            addH = dis + 100;
            {
                top = timeLineView.getLineStartTime();
                bottom = timeLineView.getLineEndTime();
                sHandleRect.set(0, parent_height / 2 - 40, 100, parent_height / 2);
                sHandle.layout(0, parent_height / 2 - 40, 100, parent_height / 2);
                sHandle.setPosTop(parent_height / 2 - 40);
                sHandle.setPosLeft(0);
                eHandleRect.set(0, parent_height / 2, 100, parent_height / 2 + 40);
                eHandle.layout(0, parent_height / 2, 100, parent_height / 2 + 40);
                eHandle.setPosTop(parent_height / 2);
                eHandle.setPosLeft(0);

                TranslateAnimation sAnim = new TranslateAnimation(0, 0, 0, (0 - startEndH) / 5);
                sAnim.setDuration(1000);
                sAnim.setFillAfter(true);
                sAnim.setAnimationListener(new animListener());
                TranslateAnimation eAnim = new TranslateAnimation(0, 0, 0, startEndH / 5);
                eAnim.setDuration(1000);
                eAnim.setFillAfter(true);
                eAnim.setAnimationListener(new animListener());
                // selectionBarAnimation
                ScaleAnimation anim = new ScaleAnimation(1.0f, 1.0f, 0f, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.5f);
                anim.setDuration(900);
                // Starts the intro animations only once; animListener fixes the final handle
                // positions and the starting times when they end.
                if (!shutdown) {
                    shutdown = true;
                    sHandle.startAnimation(sAnim);
                    eHandle.startAnimation(eAnim);
                    selectionBar.setAnimation(anim);
                }
            }
        } else {
            // Fill-after translations still shift each drawn handle by startEndH / 5. The layout
            // therefore subtracts that shift from the rect, for the upper handle, and adds it
            // back, for the lower handle, so the drawn handle lands on its rect.
            int addh = (int) (startEndH / 5);
            sHandle.layout(sHandleRect.left, sHandleRect.top + addh, sHandleRect.right,
                    sHandleRect.bottom + addh);
            eHandle.layout(eHandleRect.left, eHandleRect.top - addh, eHandleRect.right,
                    eHandleRect.bottom - addh);
            selectionBar.layout(touchRect.left, touchRect.top, touchRect.right, touchRect.bottom);
            // Places the 5 px cursor line at the centre of the lower handle, where
            // startTrimAnimation begins its upward sweep.
            cursor.layout(25, eHandleRect.top + 20, eHandleRect.right, eHandleRect.top + 5 + 20);
        }
    }

    /**
     * Both intro animations get their own instance, so this runs twice with identical results. It
     * sets the handle rects to their spread positions and reads the starting times at the handle
     * centres. It also sizes the bar and enables touch. Example: parent_height 800 and startEndH
     * 250 give top 350 and bottom 450; endTime is the time at pixel 330 and startTime the time at
     * pixel 470.
     */
    private class animListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            int top = (int) (parent_height / 2 - startEndH / 5);
            int bottom = (int) (parent_height / 2 + startEndH / 5);
            sHandle.setPosTop(top - 40);
            eHandle.setPosTop(bottom);
            sHandleRect.set(0, top - 40, 100, top);
            eHandleRect.set(0, bottom, 100, bottom + 40);
            endTime = timeLineView.pixelToTime(top - 20);
            startTime = timeLineView.pixelToTime(bottom + 20);
            handlesPositioned = true;
            updateFocusRegion(sHandle.getPosTop() + 40, eHandle.getPosTop());
            touchV.setEnabled(true);
            verifyTimelineDuration();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    private class CursorAnimListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Selectors for setupTimePicker's redraw argument; they are mutable static ints compared by
     * value.
     */
    static class PickerVal {
        static int all = 0;
        static int hr = 1;
        static int min = 2;
        static int sec = 3;
    }

    /**
     * Each band is 40 px tall with exclusive edges and is checked in order upper handle, lower
     * handle, bar, so where they overlap the upper handle wins. -1 means the touch hit nothing.
     */
    private int isCatchPos(float y) {
        if (y > sHandle.getPosTop() && y < sHandle.getPosTop() + 40) {
            return 1;
        } else if (y > eHandle.getPosTop() && y < eHandle.getPosTop() + 40) {
            return 2;
        } else if (y > selectionBar.getTop() && y < selectionBar.getBottom()) {
            return 3;
        }

        return -1;

    }

    /**
     * The bar spans x 25–100 and extends 20 px beyond both given edges, reaching the handle
     * centres.
     */
    private void updateFocusRegion(float top, float e) {
        touchRect.set(25, (int) top - 20, 100, (int) e + 20);
    }

    private OnTouchListener touchEvent = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only single-pointer events move anything, but every event is consumed because the
            // method always returns true.
            if (event.getPointerCount() == 1)
                switch (event.getAction()) {
                    // 手指压下屏幕
                    case MotionEvent.ACTION_DOWN:
                        focusing = isCatchPos(event.getY());
                        if (focusing == 3) {
                            startLineXY = (int) event.getY();
                        }
                        break;
                    // 手指在屏幕移动，改变线的位置
                    case MotionEvent.ACTION_MOVE:
                        // The upper handle follows the finger, clamped between the view's top and
                        // 40 px above the lower handle, so the two never overlap. If the time at
                        // its centre passes startTime plus ten minutes, the handle snaps to that
                        // time and the end label is set through the listener. Example: start
                        // 10:00:00 and a finger at 10:12 snap to 10:10:00.
                        if (focusing == 1) {
                            int y;
                            if ((event.getY() + 40) >= eHandle.getPosTop()) {
                                sHandleRect.set(0, (int) eHandle.getPosTop() - 40, 100,
                                        (int) eHandle.getPosTop());
                                y = (int) eHandle.getPosTop() - 40;
                            } else if (event.getY() <= 0) {
                                sHandleRect.set(0, 0, 100, 40);
                                y = 0;
                            } else {
                                y = (int) event.getY();
                                sHandleRect.set(0, (int) event.getY(), 100, (int) event.getY() + 40);
                            }
                            sHandle.setPosTop(y);
                            sHandle.setBackgroundResource(R.drawable.trim_drag_axis_a_button_focus);
                            long position_s = timeLineView.pixelToTime(y + 20);
                            if (position_s > startTime + 600000L) {
                                Long r = startTime + 600000L;
                                y = timeLineView.timeToPixel(r);
                                sHandleRect.top = y - 20;
                                sHandleRect.bottom = y + 20;
                                position_s = timeLineView.pixelToTime(y);
                                timeLineChangeListener.onTimeChanged(r);
                                sHandle.setPosTop(y - 20);
                            }

                            updateFocusRegion(sHandleRect.bottom, eHandle.getPosTop());
                        } else if (focusing == 2) {
                            int y_e;
                            if (event.getY() <= (sHandle.getPosTop() + 40)) {
                                eHandleRect.set(0, (int) sHandle.getPosTop() + 40, 100,
                                        (int) sHandle.getPosTop() + 80);
                                y_e = (int) sHandle.getPosTop() + 40;
                            } else if ((event.getY() + 40) >= (parent_height)) {
                                eHandleRect.set(0, parent_height - 40, 100, parent_height);
                                y_e = parent_height - 40;
                            } else {
                                y_e = (int) event.getY();
                                eHandleRect.set(0, (int) event.getY(), 100, (int) event.getY() + 40);
                            }
                            eHandle.setPosTop(y_e);
                            eHandle.setBackgroundResource(R.drawable.trim_drag_axis_a_button_focus);
                            long position_e = timeLineView.pixelToTime(y_e + 20);
                            if (position_e < endTime - 600000L) {
                                Long r = endTime - 600000L;
                                y_e = timeLineView.timeToPixel(r);
                                eHandleRect.top = y_e - 20;
                                eHandleRect.bottom = y_e + 20;
                                position_e = timeLineView.pixelToTime(y_e);
                                timeLineChangeListener.onTimeChanged(r);
                                eHandle.setPosTop(y_e - 20);
                            }

                            updateFocusRegion(sHandle.getPosTop() + 40, eHandleRect.top);
                        } else if (focusing == 3) {

                            float oldY = startLineXY;
                            startLineXY = event.getY();
                            float cv = oldY - event.getY();
                            float fta = sHandle.getPosTop() - cv;
                            sHandleRect.set(0, (int) fta, 100, (int) fta + 40);
                            sHandle.setPosTop(fta);
                            endTime = timeLineView.pixelToTimeNotify((int) fta + 20, false);
                            startTime = endTime - current_select_duration;
                            float nVal = timeLineView.timeToPixel(startTime);
                            eHandleRect.set(0, (int) nVal - 20, 100, (int) nVal - 20 + 40);
                            eHandle.setPosTop(nVal - 20);
                            sHandle.setBackgroundResource(R.drawable.trim_drag_axis_a_button_focus);
                            eHandle.setBackgroundResource(R.drawable.trim_drag_axis_a_button_focus);
                            timeLineChangeListener.onTimeChanged(0l);
                            updateFocusRegion(sHandle.getPosTop() + 40, eHandleRect.top);
                        }
                        break;

                    // 手指离开屏幕
                    case MotionEvent.ACTION_UP:
                        sHandle.setBackgroundResource(R.drawable.trim_drag_axis_a_button_normal);
                        eHandle.setBackgroundResource(R.drawable.trim_drag_axis_a_button_normal);
                        mStartTimeTxt.setBackgroundResource(R.drawable.shape_time_unselect);
                        mEndTimeTxt.setBackgroundResource(R.drawable.shape_time_unselect);
                        long targetPos = 0;
                        needloadImage = false;
                        if (focusing == 1) {
                            targetPos = endTime;
                            needloadImage = true;
                        } else if (focusing == 2) {
                            targetPos = startTime;
                            needloadImage = true;
                        } else if (focusing == 3) {
                        }
                        focusing = 0;

                        submitSnapshot(targetPos);
                        break;

                    default:
                        break;
                }
            return true;
        }
    };

    /**
     * Holds the view through a weak reference, so queued messages do not keep it reachable. If it
     * has been collected, owner is null and the exception is caught below, dropping the message.
     */
    static class MessageHandler extends Handler {
        private final WeakReference<TrimModeViewGroup> mOwner;

        public MessageHandler(TrimModeViewGroup owner) {
            mOwner = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                TrimModeViewGroup owner = mOwner.get();
                switch (msg.what) {
                    // Message 102 shows the delivered bitmap in the preview image, falling back to
                    // the default timeline drawable when none came.
                    case 102:
                        Log.i(TAG, "------------MSGHandler---EVENT_UPDATE_IMAGE--");
                        Bitmap bm = null;
                        if (msg.obj != null && msg.obj instanceof Bitmap) {
                            bm = (Bitmap) msg.obj;
                        }
                        if (bm == null)
                            bm = BitmapFactory.decodeResource(owner.getResources(),
                                    R.drawable.timeline_view_default);
                        if (bm != null)
                            owner.callback.setImageBitmap(bm);
                        break;
                    case 104:
                        Log.i(TAG, "------------MSGHandler---EVENT_TOUCH_IMAGE--");
                        break;
                    default:
                        Log.i(TAG, "------------MSGHandler---EVENT_TEST--");
                        break;
                }
            } catch (Exception e) {

            }
            super.handleMessage(msg);
        }

    }

    /**
     * Every call first posts 102 with no bitmap, so the preview shows the default image while a
     * fetch runs or when no fetch follows. The fetch uses target in milliseconds as the event
     * time. One fetcher is reused: a running fetch is stopped before its callback and params are
     * replaced.
     */
    private void submitSnapshot(long target) {
        Message msg;
        msg = Message.obtain(null, 102);
        MSGHandler.sendMessage(msg);
        if (needloadImage == true) {
            SnapshotParams params = new SnapshotParams();
            params.apiClient = openApi;
            params.deviceId = mDeviceId;
            try {
                params.eventTime = String.valueOf(target);
                if (callbackBitmap == null) {
                    callbackBitmap = new SnapshotCallback();
                }
                if (imageLoader == null) {
                    imageLoader = new SnapshotImageFetcher(params, callbackBitmap);
                } else {
                    imageLoader.stop();
                    imageLoader.setCallback(callbackBitmap);
                    imageLoader.setParams(params);
                }
                imageLoader.start();

            } catch (Exception e) {

            }

        }
    }

    /**
     * Posts the fetched bitmap through MSGHandler, so the image is applied on the handler's thread
     * whichever thread calls deliver.
     */
    class SnapshotCallback extends BitmapCallback {
        @Override
        public void deliver(Bitmap result) {
            Message msg;
            msg = Message.obtain(null, 102);
            msg.obj = result;
            MSGHandler.sendMessage(msg);
        }

    }

    /**
     * Formats whole seconds as minutes and seconds with the localized unit strings, e.g. 150
     * becomes "2" + min + "30" + sec. Zero or negative input gives "0" followed by the seconds
     * unit.
     */
    public String formatDuration(int input) {
        String minString = getResources().getString(R.string.CNVR_TRIM_MIN);
        String secString = getResources().getString(R.string.CNVR_TRIM_SEC);
        String result = "0" + secString;
        if (input > 0) {
            result = String.valueOf(input / 60) + minString + String.valueOf(input % 60)
                    + secString;
        }


        return result;
    }

    /**
     * The quota check runs first, using whole seconds by integer division: 120999 ms counts as 120
     * and passes a quota of 120. While clipQuota is still -1, every non-negative range exceeds it,
     * so confirm stays disabled until a quota is known. A range under 15 s shows the notice dialog
     * and leaves the quota notice as it was.
     */
    private void verifyTimelineDuration() {
        if ((endTime - startTime) / 1000 > clipQuota) {
            capLenghLayout.setVisibility(View.VISIBLE);
            mConfirmBtn.setEnabled(false);
        } else if ((endTime - startTime) < 15000L) {
            noticeDialog.show();
            mConfirmBtn.setEnabled(false);
        } else {
            capLenghLayout.setVisibility(View.INVISIBLE);
            mConfirmBtn.setEnabled(true);
        }
    }

    /**
     * Remaining clip quota in seconds; -1 until setData or event 1209 supplies it.
     */
    int clipQuota = -1;

    /**
     * Handles events from the shared API helper, and each result is cast to ApiResult. Code 1200
     * carries the session, which leads to a playlist request tagged 1208. Code 1208 carries the
     * playlist URL, which is played in FILE mode. Code 1209 sets the quota to total minus used. A
     * non-200 code for 1200 or 1208 returns to the preview; other codes are ignored.
     */
    private class OpenApiListener implements EventListener {

        @Override
        public void onEvent(int eCode, Object result) {
            ApiResult msg = (ApiResult) result;
            if (eCode == 1200) {
                if (msg.getCode().intValue() != 200) {
                    setVideoPlayStatus(false);
                } else {
                    NvrSessionInfo session_info = (NvrSessionInfo) msg.getData();
                    openApi.fetchNvrPlayList(session_info.getSessionId(), 1208);
                }
            } else if (eCode == 1208) {
                if (msg.getCode().intValue() != 200) {
                    setVideoPlayStatus(false);
                } else {
                    String playListStr = msg.getMessage();
                    if (playListStr != null && !playListStr.isEmpty()) {
                        Log.i("tag", "URL " + playListStr);
                        PlayerOptions o = new PlayerOptions();
                        o.setMode(PlayerOptions.StreamMode.FILE);
                        playview.setConfig(o);
                        playview.playSource(playListStr);
                    } else
                        setVideoPlayStatus(false);
                }
            } else if (eCode == 1209) {
                if (msg.getCode().intValue() == 200) {
                    try {
                        ClipQuotaResponse usageQuota = (ClipQuotaResponse) msg.getData();
                        clipQuota = usageQuota.getTotal() - usageQuota.getUsed();
                        capLengthText.setText(formatDuration(clipQuota));
                    } catch (Exception e) {
                        Logger.error(TAG, "OnRcvOpenApi",
                                "id_queryClipQuota error:" + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Only onViewClick does any work: the confirm button applies the picker values, and any click
     * closes the dialog.
     */
    private class DialogListener implements CustomDialog.EditTextListener {

        @Override
        public void beforeTextChanged2(CharSequence s, int start, int count,
                                       int after) {

        }

        @Override
        public void onTextChanged2(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged2(Editable s) {

        }

        @Override
        public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {

        }

        @Override
        public void onViewClick(View v) {
            if (v.getId() == R.id.buttonR) {
                Calendar c = Calendar.getInstance();
                int hr = mTimeHr.getValue();
                int min = mTimeMin.getValue();
                int sec = mTimeSec.getValue();
                // End edit: starting from startTime, the second is replaced and the minute offset
                // is added, and lenient Calendar carries minutes past 59 into the hour. Example:
                // start 10:55:20, minute row 5 and second 30 give 11:00:30. The upper handle is
                // centred on that pixel, and focusing is set to 1 so the listener updates the end
                // label.
                if (currentPickerTime == 1) {
                    c.setTimeInMillis(startTime);
                    c.set(Calendar.SECOND, sec);
                    c.set(Calendar.MINUTE, min + c.get(Calendar.MINUTE));
                    endTime = c.getTimeInMillis();
                    int y_e = timeLineView.timeToPixel(endTime);
                    sHandleRect.top = y_e - 20;
                    sHandleRect.bottom = y_e + 20;
                    timeLineView.pixelToTimeNotify(y_e, false);
                    focusing = 1;
                    timeLineChangeListener.onTimeChanged(endTime);
                    sHandle.setPosTop(y_e - 20);
                    updateFocusRegion(sHandleRect.bottom, eHandle.getPosTop());
                    verifyTimelineDuration();
                } else {
                    c.setTimeInMillis(maxStartTime);
                    c.set(Calendar.SECOND, sec);
                    c.set(Calendar.MINUTE, min + c.get(Calendar.MINUTE));
                    startTime = c.getTimeInMillis();
                    int y_e = timeLineView.timeToPixel(startTime);
                    eHandleRect.top = y_e - 20;
                    eHandleRect.bottom = y_e + 20;
                    timeLineView.pixelToTimeNotify(y_e, false);
                    focusing = 2;
                    timeLineChangeListener.onTimeChanged(startTime);
                    eHandle.setPosTop(y_e - 20);
                    updateFocusRegion(sHandle.getPosTop() + 40, eHandleRect.top);
                    verifyTimelineDuration();
                }
            }
            dialogTimePicker.dismiss();

        }

        @Override
        public void onItemClick2(AdapterView<?> arg0, View arg1, int arg2,
                                 long arg3) {

        }

    }

    /**
     * The notice dialog has only one button, so any click dismisses it.
     */
    private class NoticeDialogListener implements CustomDialog.EditTextListener {

        @Override
        public void beforeTextChanged2(CharSequence s, int start, int count,
                                       int after) {

        }

        @Override
        public void onTextChanged2(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged2(Editable s) {

        }

        @Override
        public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {

        }

        @Override
        public void onViewClick(View v) {
            noticeDialog.dismiss();
        }

        @Override
        public void onItemClick2(AdapterView<?> arg0, View arg1, int arg2,
                                 long arg3) {

        }

    }

}
