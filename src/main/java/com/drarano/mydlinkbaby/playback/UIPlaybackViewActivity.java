/*
 * Plays a list of recorded clips handed over by intent, one at a time in a VideoView, with a seek
 * bar, a frame preview shown while dragging it, and a strip of six neighbouring clips to pick
 * from. onCreate copies the clip URLs, time strings and starting index into static fields. After a
 * short delay it wires the views, lays them out for the current orientation, starts the selected
 * clip and fills the strip from a background thread. Once the player is prepared, a Timer sends a
 * tick to the UI handler every second; the handler moves the seek bar and, on its first tick,
 * starts a thread that grabs one preview frame per second. Worker threads reach the views only
 * through messages to that handler, and every exit stops the timer and pauses the video before
 * finishing.
 */
package com.drarano.mydlinkbaby.playback;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnDragListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.VideoView;

import com.drarano.mydlinkbaby.R;
import com.drarano.mydlinkbaby.Utils.BabyCamUtil;
import com.drarano.mydlinkbaby.devicelist.UICameraListActivity;
import com.drarano.mydlinkbaby.liveview.UICameraViewActivity;
import com.drarano.mydlinkbaby.model.Core;
import com.drarano.mydlinkbaby.setting.UIConfigurationActivity;
import com.jalsalor.debug.LogEx;
import com.jalsalor.ui.UIManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own listener for the VideoView events and for the play, setting and mode buttons, so
 * onClick tells sources apart by comparing the view with the fields.
 */
public class UIPlaybackViewActivity extends Activity implements OnClickListener, OnPreparedListener, OnDragListener, OnErrorListener, OnTouchListener, OnCompletionListener {
	public static final String RESULT_ACTION = "RESULT_ACTION";
	/**
	 * Intent extra keys: an array of clip base URLs with no extension (".mp4" and ".jpg" are
	 * appended), a string array of time info with the same indices, and the index of the clip to
	 * start with.
	 */
	public static final String VIDEO_URI = "VIDEO_URI";
	public static final String VIDEO_TIME_INFO = "VIDEO_TIME_INFO";
	public static final String CURRENT_POSITION = "CURRENT_POSITION";
	/**
	 * 12-hour clock with an AM/PM marker in the default locale; for example, 14:30 is formatted as
	 * "02:30 PM".
	 */
	private SimpleDateFormat _clipTimeFormat = new SimpleDateFormat("hh:mm aa");
	/**
	 * Static, so every instance shares it; setVideoURI points it at each new clip and the preview
	 * thread reads frames from it.
	 */
	private static MediaMetadataRetriever _previewRetriever = new MediaMetadataRetriever();

	private RelativeLayout _waitingView;
	private RelativeLayout _layoutMainArea;
	private RelativeLayout _layoutPreview;
	private RelativeLayout _layoutMenuBarTop;
	private RelativeLayout _layoutControlBar;
	private SeekBar _sbProgress;
	private TextView _tvCurrent;
	private TextView _tvDuration;
	private TextView _tvPreviewTime;
	private ImageButton _ibSetting;
	private ImageButton _ibPlayModeLiveview;
	private ImageButton _ibPlayModePlayback;
	private ImageButton _btnPlay;
	private ImageButton _ibBrowse;
	private ImageView _videoPreview;
	private VideoView _videoView;
	private MediaPlayer _mediaPlayer = null;
	private LinearLayout _clipVideoArea;
	private HorizontalScrollView _clipVideoAreaLandscape;

	/**
	 * Static, so the list and the selection outlive this instance; onCreate fills them from the
	 * intent only while they are null, and onDestroy sets the arrays back to null.
	 */
	private static String[] _videoUrls = null;
	private static String[] _videoTime = null;
	private static int _selected = 0;
	private int _currPos;
	private int _duration;
	private Core _system;
	/**
	 * Written on the UI thread and read in the preview thread's loop, hence volatile; it also
	 * marks that the current preview thread has already been started.
	 */
	private volatile boolean _isPreviewThreadStart = false;
	/**
	 * Holds one frame per second of the current clip, so the list index is the second; it is
	 * replaced by a new list whenever another clip is picked.
	 */
	private List<Bitmap> _previewImg = null;
	private Thread _previewRetrieverThread;
	private Timer _progressBarTimer = null;
	private ProgressBarTask _progressBarTask = null;
	/**
	 * Six strip slots; the landscape arrays hold a second copy of the same slots, and both copies
	 * are updated together.
	 */
	private static int[] clipID = {R.id.clip0, R.id.clip1, R.id.clip2, R.id.clip3, R.id.clip4, R.id.clip5};
	private static Bitmap _bmpClip = null;
	private static Bitmap _bmpEmpty = null;
	private ImageView[] _clipImage = new ImageView[clipID.length];
	private ImageView[] _clipPlay = new ImageView[clipID.length];
	private TextView[] _clipText = new TextView[clipID.length];
	private ImageView[] _clipImageLandscape = new ImageView[clipID.length];
	private ImageView[] _clipPlayLandscape = new ImageView[clipID.length];
	private TextView[] _clipTextLandscape = new TextView[clipID.length];
	private boolean _isLandscapeMode = false;
	/**
	 * Created on the main thread, so its messages run there; it handles progress ticks from the
	 * Timer and slot data from fetchClipShot.
	 */
	private Handler _UIUpdateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();

			switch (msg.what) {
				case R.id.sb_progress:
					// The play button's tag is false while the video plays, so the seek bar and
					// times update only during playback.
					if ((Boolean)_btnPlay.getTag() != true) {
						try {
							_currPos = _mediaPlayer.getCurrentPosition();
							_duration = _mediaPlayer.getDuration();

							// Started on the first tick rather than at creation, because the
							// thread reads _duration, which is only known after the player is
							// ready.
							if (_isPreviewThreadStart == false) {
								_isPreviewThreadStart = true;
								_previewRetrieverThread.start();
							}

							// Percent of the clip played, for example 45000 of 180000 ms gives 25;
							// a zero duration throws here and the catch skips this tick.
							int pos = _currPos * 100 / _duration;
							_sbProgress.setProgress(pos);
							_tvCurrent.setText(milliToString(_currPos));
							_tvDuration.setText(milliToString(_duration));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				// Fills one strip slot: "key" is the slot 0 to 5, "pos" the clip index, and empty
				// text marks a slot with no clip behind it.
				case R.id.iv_clip_video:
					if (bundle.getString("text") != "") {
						_clipText[bundle.getInt("key")].setVisibility(View.VISIBLE);
						_clipText[bundle.getInt("key")].setText(bundle.getString("text"));
						_clipText[bundle.getInt("key")].setBackgroundColor(0xB4000000);
						_clipText[bundle.getInt("key")].setTextColor(Color.WHITE);
						_clipImage[bundle.getInt("key")].setVisibility(View.VISIBLE);
						_clipImage[bundle.getInt("key")].setImageBitmap((Bitmap)bundle.getParcelable("bmp"));
						// onClickClip reads this tag as the clip index to play.
						_clipImage[bundle.getInt("key")].setTag(bundle.getInt("pos"));
						_clipPlay[bundle.getInt("key")].setImageBitmap(_bmpClip);
						_clipTextLandscape[bundle.getInt("key")].setVisibility(View.VISIBLE);
						_clipTextLandscape[bundle.getInt("key")].setText(bundle.getString("text"));
						_clipTextLandscape[bundle.getInt("key")].setBackgroundColor(0xB4000000);
						_clipTextLandscape[bundle.getInt("key")].setTextColor(Color.WHITE);
						_clipImageLandscape[bundle.getInt("key")].setVisibility(View.VISIBLE);
						_clipImageLandscape[bundle.getInt("key")].setImageBitmap((Bitmap)bundle.getParcelable("bmp"));
						_clipImageLandscape[bundle.getInt("key")].setTag(bundle.getInt("pos"));
						_clipPlayLandscape[bundle.getInt("key")].setImageBitmap(_bmpClip);
					} else {
						_clipText[bundle.getInt("key")].setVisibility(View.INVISIBLE);
						_clipImage[bundle.getInt("key")].setVisibility(View.INVISIBLE);
						_clipPlay[bundle.getInt("key")].setImageBitmap(_bmpEmpty);
						_clipTextLandscape[bundle.getInt("key")].setVisibility(View.INVISIBLE);
						_clipImageLandscape[bundle.getInt("key")].setVisibility(View.INVISIBLE);
						_clipPlayLandscape[bundle.getInt("key")].setImageBitmap(_bmpEmpty);
					}
					break;
				default:
					break;
			}
		}
	};

	private Runnable _previewRetrieverRun = new Runnable() {
		@Override
		public void run() {
			// Whole seconds only, so a clip of 65400 ms yields 65 frames, for seconds 0 to 64.
			int total_sec = _duration / 1000;
			int pos = 0;
			List<Bitmap> images = _previewImg;
			// Frames wider than the strip's thumbnails are kept at their width, so a clip minutes
			// long does not fill the memory with full-size pictures.
			int width = _clipImage[0].getLayoutParams().width;

			// Grabs one frame per second, so list index equals the second shown; getBitmapByTime
			// depends on this. A null frame is stored for its second, so the indices stay aligned.
			while (_isPreviewThreadStart == true && !Thread.currentThread().isInterrupted() && pos < total_sec) {
				// getFrameAtTime takes microseconds, hence the factor; OPTION_CLOSEST_SYNC returns
				// the nearest sync frame, which may be a little before or after that second.
				Bitmap bmp = _previewRetriever.getFrameAtTime(pos * 1000000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
				if (bmp != null && bmp.getWidth() > width) {
					// Keeps the aspect ratio; for example, a 1280x720 frame with a 160-pixel slot
					// becomes 160x90.
					bmp = Bitmap.createScaledBitmap(bmp, width, bmp.getHeight() * width / bmp.getWidth(), true);
				}
				images.add(bmp);
				pos ++;
			}
		}
	};
	/**
	 * Shows the minutes within the hour and the seconds within the minute, dropping hours: 3725000
	 * ms (1 h 2 min 5 s) becomes "02:05".
	 */
	private static String milliToString(long millis) {
		return String.format("%02d:%02d", 
				TimeUnit.MILLISECONDS.toMinutes(millis) - 
				TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
				TimeUnit.MILLISECONDS.toSeconds(millis) -
				TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
	}

	/**
	 * Cancels any earlier timer first, so only one ticks at a time; the first tick comes after one
	 * second and then one each second.
	 */
	private void startCheckingTime() {
		if (_progressBarTimer != null) {
			_progressBarTimer.cancel();
			_progressBarTimer = null;
		}

		_progressBarTimer = new Timer();
		_progressBarTask = new ProgressBarTask();
		_progressBarTimer.schedule(_progressBarTask, 1*1000, 1*1000);
	}

	/**
	 * Called once the clip is ready; the captured player is what the progress ticks query, and the
	 * waiting cursor from startPlayback is removed here.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		_mediaPlayer = mp;
		startCheckingTime();
		_mediaPlayer.setOnCompletionListener(this);
		UIManager.hideWaitingCursor(this, _waitingView);
	}

	/**
	 * Shows or hides the control bar when a drag starts; returning false tells the system this
	 * view wants no further events of that drag.
	 */
	@Override
	public boolean onDrag(View v, DragEvent event) {
		if (event.getAction() == DragEvent.ACTION_DRAG_STARTED) {
			boolean isShow = _layoutControlBar.getVisibility() == View.VISIBLE;
			if (isShow) {
				_layoutControlBar.setVisibility(View.INVISIBLE);
			} else {
				_layoutControlBar.setVisibility(View.VISIBLE);
			}
		}
		return false;
	}

	/**
	 * Only removes the waiting cursor; returning false reports the error as not handled by this
	 * listener.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		UIManager.hideWaitingCursor(this, _waitingView);
		return false;
	}

	/**
	 * Flips the top bar on each touch event it receives, and returns false so the event still
	 * reaches the view.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (_layoutMenuBarTop.getVisibility() == View.VISIBLE) {
			_layoutMenuBarTop.setVisibility(View.INVISIBLE);
		} else {
			_layoutMenuBarTop.setVisibility(View.VISIBLE);
		}
		return false;
	}

	/**
	 * Runs on the Timer's own thread, so it only posts a message and leaves the view work to the
	 * handler.
	 */
	class ProgressBarTask extends TimerTask {
		public void run() {
			_UIUpdateHandler.sendEmptyMessage(R.id.sb_progress);
		}
	}

	@Override
	public void onBackPressed() {
		// do nothing so the back button is disabled
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_system = Core.getCoreInstance();

		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.playback_player_view);

		// Read from the intent only while the static fields are empty, so an instance created
		// while they are still set keeps the earlier list and selection.
		if (_videoUrls == null) {
			_videoUrls = getIntent().getStringArrayExtra(VIDEO_URI);
			_videoTime = getIntent().getStringArrayExtra(VIDEO_TIME_INFO);
			_selected = getIntent().getIntExtra(CURRENT_POSITION, 0);
		}

		// Without a clip list nothing below runs, and the screen keeps only its layout.
		if (_videoUrls == null) {
			LogEx.e("", "Something wrong here, because we didn't receive correct video number");
			return;
		}

		// A slot missing from the layout is skipped, leaving its array entries null.
		for (int i = 0; i < clipID.length; i ++) {
			View v = findViewById(clipID[i]);
			if (v != null) {
				_clipImage[i] = (ImageView) v.findViewById(R.id.iv_clip_video);
				_clipImage[i].setOnClickListener(new onClickClip());
				_clipText[i] = (TextView) v.findViewById(R.id.tv_time_info);
				_clipPlay[i] = (ImageView) v.findViewById(R.id.iv_clip_play);
			}
		}

		LinearLayout clipAreaLandscape = (LinearLayout) findViewById(R.id.clip_video_area_landscape);
		if (clipAreaLandscape != null) {
			for (int i = 0; i < clipID.length; i ++) {
				View v = clipAreaLandscape.findViewById(clipID[i]);
				if (v != null) {
					_clipImageLandscape[i] = (ImageView) v.findViewById(R.id.iv_clip_video);
					_clipImageLandscape[i].setOnClickListener(new onClickClip());
					_clipTextLandscape[i] = (TextView) v.findViewById(R.id.tv_time_info);
					_clipPlayLandscape[i] = (ImageView) v.findViewById(R.id.iv_clip_play);
				}
			}
		}

		_layoutMainArea = (RelativeLayout) findViewById(R.id.layout_playback_play_area);
		_layoutMenuBarTop = (RelativeLayout) findViewById(R.id.layout_menubar_top);
		_clipVideoArea = (LinearLayout) findViewById(R.id.clip_video_area);
		_clipVideoAreaLandscape = (HorizontalScrollView) findViewById(R.id.scrollview_clip_video);
		_ibPlayModeLiveview = (ImageButton) findViewById(R.id.ib_play_mode_liveview);
		_ibPlayModeLiveview.setSelected(false);
		_ibPlayModeLiveview.setOnClickListener(this);
		_ibPlayModePlayback = (ImageButton) findViewById(R.id.ib_play_mode_playback);
		_ibPlayModePlayback.setSelected(true);
		_ibPlayModePlayback.setOnClickListener(this);
		_ibSetting = (ImageButton) findViewById(R.id.ib_setting);
		_ibSetting.setOnClickListener(this);
		_waitingView = (RelativeLayout) findViewById(R.id.waiting_view);

		// A fresh, unstarted thread; the first progress tick starts it.
		_isPreviewThreadStart = false;
		_previewRetrieverThread = new Thread(_previewRetrieverRun);
		_previewImg = Collections.synchronizedList(new ArrayList<Bitmap>());

		UIManager.showWaitingCursor(this, _waitingView, null, null);
		// Runs on the main thread after onCreate returns; the order matters, because
		// onLayoutChanged and startPlayback use the views that the three init calls look up.
		new Handler().postDelayed(new Runnable() {
			public void run(){
				initVideoView();
				initVideoControl();
				initVideoPreview();

				onLayoutChanged(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

				startPlayback();
				// Goes through onClick to onClickPlayMode(false), which highlights the playback
				// mode button.
				_ibPlayModePlayback.performClick();
				fetchClipShot();
			}
		}, 20);
	}

	/**
	 * Returns null until the retriever thread has reached that second, or if that frame could
	 * not be read.
	 */
	public Bitmap getBitmapByTime(int second) {
		Bitmap bmp = null;

		if (_previewImg != null) {
			// Frames exist only for seconds below size(); with 10 frames stored, seconds 0 to 9
			// return a frame.
			if (_previewImg.size() > second) {
				bmp = _previewImg.get(second);
			}
		}
		
		return bmp;
	}

	private void initVideoControl() {
		_btnPlay = (ImageButton) findViewById(R.id.btn_play);
		// A true tag means paused, so the next press plays; onPlayBtnChange keeps the tag in step.
		_btnPlay.setTag(true);
		_btnPlay.setOnClickListener(this);

		_layoutControlBar = (RelativeLayout) findViewById(R.id.layout_control_bar);

		_sbProgress = (SeekBar) findViewById(R.id.sb_progress);
		_tvCurrent = (TextView) findViewById(R.id.tv_current_time);
		_tvDuration = (TextView) findViewById(R.id.tv_duration);

		_ibBrowse = (ImageButton) findViewById(R.id.ib_browse);

		_sbProgress.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Restarts the ticks and resumes at the _currPos that the drag computed, then
				// hides the preview.
				startCheckingTime();
				onPlayBtnChange(true);
				_layoutPreview.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Pauses while the thumb is dragged, so the ticks stop overwriting _currPos.
				onPlayBtnChange(false);
				_layoutPreview.setVisibility(View.VISIBLE);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				Rect rect = seekBar.getThumb().getBounds();
				// Centres the preview over the thumb: the seek bar's left edge, minus half the
				// preview width, plus the thumb's centre; y puts the preview's bottom on the bar's
				// top edge.
				int x = UIManager.getRelativeLeft(seekBar) - _layoutPreview.getWidth() / 2;
				int y = UIManager.getRelativeTop(seekBar);
				_layoutPreview.setX(x + (rect.right - rect.left) / 2 + rect.left);
				_layoutPreview.setY(y - _layoutPreview.getHeight());
				if (fromUser) {
					// Only drags move the position; with a 180000 ms clip, progress 25 gives 45000
					// ms, while ticks leave _currPos as the player reported it.
					_currPos = _duration * progress / 100;
				}

				int sec = _currPos / 1000;
				_videoPreview.setImageBitmap(getBitmapByTime(sec));
				// Minutes here are not wrapped at the hour, so 3725 s shows "62:05", unlike
				// milliToString.
				String time = String.format(Locale.US, "%02d:%02d", (sec / 60), sec % 60 );
				_tvPreviewTime.setText(time);
			}
		});

		// Starts at 65% of the screen width; onLayoutChanged later sets 65% or 55% by orientation.
		int width = (int)((float)getResources().getDisplayMetrics().widthPixels * 0.65);
		ViewGroup.LayoutParams params = _sbProgress.getLayoutParams();
		params.width = width;
		_sbProgress.setLayoutParams(params);

		_ibBrowse.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops the ticks before leaving, so no further progress messages are sent from
				// this screen's timer.
				stopProgressBarCheck();
				BabyCamUtil.startNewMainActivity(UIPlaybackViewActivity.this, UIPlaybackActivity.class, null);
				finish();
			}
		});
	}

	private void initVideoView() {
		_videoView = (VideoView) findViewById(R.id.videoView);
		_videoView.setOnPreparedListener(this);
		_videoView.setOnDragListener(this);
		_videoView.setOnErrorListener(this);
		_videoView.setOnTouchListener(this);
	}

	private void initVideoPreview() {
		_layoutPreview = (RelativeLayout) findViewById(R.id.layout_preview);
		_videoPreview = (ImageView) findViewById(R.id.videoPreview);
		_tvPreviewTime = (TextView) findViewById(R.id.tv_preview_time);
	}

	/**
	 * Sends the URI's user info as an HTTP Basic Authorization header, Base64 without line breaks,
	 * to both the player and the frame retriever; the URI must carry user info for the header to
	 * be built.
	 */
	private void setVideoURI(String uri) {
		Uri path = Uri.parse(uri);
		Map<String, String> params = new HashMap<String, String>(1);

		String cred = path.getUserInfo();
		String auth = "Basic " + Base64.encodeToString(cred.getBytes(), Base64.NO_WRAP);
		params.put("Authorization", auth);

		// The header-taking setVideoURI overload is public only from API 21, so older devices get
		// the plain path without the header.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			_videoView.setVideoPath(uri);
		} else {
			_videoView.setVideoURI(path, params);
		}

		_previewRetriever.setDataSource(uri, params);
	}

	private void startPlayback() {
		UIManager.showWaitingCursor(this, _waitingView, null, null);
		// The stored URLs lack an extension; ".mp4" selects the video and fetchClipShot adds
		// ".jpg" for the thumbnail.
		String url = _videoUrls[_selected] + ".mp4";
		setVideoURI(url);
		// Seeks to _currPos and starts the VideoView, which begins playback once it is prepared.
		onPlayBtnChange(true);
	}

	/**
	 * Runs off the main thread because fetchImage and the resource decoding may be slow; each
	 * slot's result goes to the handler as its own message.
	 */
	private void fetchClipShot() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bmp = null;

				// The icons are static and decoded once, for the tablet or phone variant.
				if (_bmpClip == null) {
					if (_system.isTablet()) {
						_bmpClip = BitmapFactory.decodeResource(getResources(), R.drawable.videoselection_play_icon_pad);
					} else {
						_bmpClip = BitmapFactory.decodeResource(getResources(), R.drawable.videoselection_play_icon);
					}
				}

				if (_bmpEmpty == null) {
					if (_system.isTablet()) {
						_bmpEmpty = BitmapFactory.decodeResource(getResources(), R.drawable.playback_novideo_icon_pad);
					} else {
						_bmpEmpty = BitmapFactory.decodeResource(getResources(), R.drawable.playback_novideo_icon);
					}
				}

				// The strip shows the selected clip in its third slot: with _selected 5 it covers
				// clips 3 to 8, and with 0 the first two slots are empty.
				int pos = _selected - 2;
				for (int i = 0; i < clipID.length; i++) {
					Message msg = new Message();
					Bundle bundle = new Bundle();
					msg.what = R.id.iv_clip_video;
					bundle.putInt("key", i);
					bundle.putInt("pos", pos);

					// Indices outside the list get a null bitmap and empty text, which the handler
					// shows as an empty slot.
					if (pos >= 0 && pos < _videoUrls.length) {
						bmp = BabyCamUtil.fetchImage(_videoUrls[pos] + ".jpg");
						bundle.putString("text", getClipText(pos));
					} else {
						bmp = null;
						bundle.putString("text", "");
					}

					bundle.putParcelable("bmp", bmp);
					msg.setData(bundle);
					_UIUpdateHandler.sendMessage(msg);

					pos ++;
				}
			}
		}).start();
	}

	private String getClipText(int pos) {
		// Takes the first four characters after the first underscore as HHMM; for example,
		// "..._1430..." gives 14 and 30, shown as "02:30 PM".
		String timePart = _videoTime[pos].split("_")[1].substring(0, 4);
		int hour = Integer.valueOf(timePart.substring(0, 2));
		int minute = Integer.valueOf(timePart.substring(2, 4));

		Calendar calendar = Calendar.getInstance();
		// The date part is irrelevant, because only the hours and minutes are formatted.
		calendar.set(0, 0, 0, hour, minute);

		return _clipTimeFormat.format(calendar.getTime());
	}

	/**
	 * Returns to the camera list, choosing the list job from whether the core is in mydlink mode.
	 */
	public void onClickBack(View v) {
		stopProgressBarCheck();
		_videoView.pause();
		UIManager.hideWaitingCursor(this, _waitingView);
		Bundle bundle = new Bundle();
		if(_system.isMydlinkMode()){
			bundle.putInt("ACTIVITY_RUNNING_JOB", UICameraListActivity.JOB_MYDLINK);
		}else{
			bundle.putInt("ACTIVITY_RUNNING_JOB", UICameraListActivity.JOB_LOCAL);
		}
		
		BabyCamUtil.startNewMainActivity(this, UICameraListActivity.class, bundle);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Clearing the static arrays makes the next launch read a fresh list from its intent.
		_videoUrls = null;
		_videoTime = null;
		// The flag and the interrupt both end the preview loop, which checks them before each
		// frame.
		_isPreviewThreadStart = false;
		stopProgressBarCheck();
		if (_previewRetrieverThread != null) {
			_previewRetrieverThread.interrupt();
		}

		if (_previewImg != null) {
			while (_previewImg.size() > 0) {
				_previewImg.remove(0);
			}
			_previewImg.clear();
		}

		super.onDestroy();
	}

	/**
	 * Play switches to the pause icon and starts the video from _currPos; pause switches to the
	 * play icon and pauses.
	 */
	private void onPlayBtnChange(boolean play) {
		if (play) {
			if(_system.isTablet()){
				_btnPlay.setImageResource(R.drawable.playback_pause_icon_pad);
			}else{
				_btnPlay.setImageResource(R.drawable.playback_pause_icon);
			}

			// The bar reads 100 only after onCompletion, so pressing play then restarts the clip
			// from the start with a new timer.
			if (_sbProgress.getProgress() == 100) {
				_sbProgress.setProgress(0);
				_currPos = 0;
				startCheckingTime();
			}

			_videoView.seekTo(_currPos);
			_videoView.requestFocus();
			_videoView.start();

			// Hides whichever clip strip belongs to the current orientation while the video plays.
			if (_isLandscapeMode) {
				_clipVideoAreaLandscape.setVisibility(View.INVISIBLE);
			} else {
				_clipVideoArea.setVisibility(View.INVISIBLE);
			}
		} else {
			if(_system.isTablet()){
				_btnPlay.setImageResource(R.drawable.playback_play_icon_pad);
			}else{
				_btnPlay.setImageResource(R.drawable.playback_play_icon);
			}
			_videoView.pause();
		}

		_btnPlay.setTag(!play);
	}

	@Override
	public void onClick(View v) {
		if (v == _btnPlay) {
			// The tag is true when paused, so the same button plays or pauses.
			onPlayBtnChange((Boolean)_btnPlay.getTag());
		} else if (v == _ibSetting) {
			stopProgressBarCheck();
			_videoView.pause();
			BabyCamUtil.startNewMainActivity(this, UIConfigurationActivity.class, null);
			finish();
		} else if (v == _ibPlayModeLiveview) {
			// Live view leaves this screen; the ticks stop and the video pauses before the switch.
			onClickPlayMode(true);
			stopProgressBarCheck();
			_videoView.pause();
			BabyCamUtil.startNewMainActivity(this, UICameraViewActivity.class, null);
			finish();
		} else if (v == _ibPlayModePlayback) {
			onClickPlayMode(false);
		}
	}

	public void onWaitingClick(View v){
		// Swallows clicks on the waiting view
	}

	/**
	 * Marks the chosen mode button as selected and tints it; the other button loses its tint.
	 */
	private void onClickPlayMode(boolean isPlayLiveView) {
		_ibPlayModeLiveview.setSelected(isPlayLiveView);
		_ibPlayModePlayback.setSelected(!isPlayLiveView);

		if (isPlayLiveView) {
			_ibPlayModeLiveview.setColorFilter(0xFFFFFFFF);
			_ibPlayModePlayback.setColorFilter(null);
		} else {
			_ibPlayModeLiveview.setColorFilter(null);
			_ibPlayModePlayback.setColorFilter(0xFFFFFFFF);
		}
	}

	/**
	 * The tag is the clip index set by the handler; after a short delay the old preview thread is
	 * stopped and replaced, and a new frame list is made so the new clip never shows frames of the
	 * old one.
	 */
	class onClickClip implements OnClickListener {
		@Override
		public void onClick(View v) {
			_waitingView.setVisibility(View.VISIBLE);
			_currPos = 0;

			if (_isLandscapeMode) {
				_clipVideoAreaLandscape.setVisibility(View.INVISIBLE);
			} else {
				_clipVideoArea.setVisibility(View.INVISIBLE);
			}

			_selected = (Integer)v.getTag();
			new Handler().postDelayed(new Runnable() {
				public void run() {
					_isPreviewThreadStart = false;
					_previewRetrieverThread.interrupt();
					// Not started here; the flag was set back to false, so the first tick of the
					// new clip starts it.
					_previewRetrieverThread = new Thread(_previewRetrieverRun);
					_previewImg = Collections.synchronizedList(new ArrayList<Bitmap>());
					startPlayback();
					fetchClipShot();
				}
			}, 20);
		}
	}

	/**
	 * Nulling the field marks that no timer is running.
	 */
	private void stopProgressBarCheck() {
		if (_progressBarTimer != null) {
			_progressBarTimer.cancel();
			_progressBarTimer = null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-lays out the views for the new orientation without restarting playback.
		onLayoutChanged(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
	}

	/**
	 * removeRule exists from API 17; on older versions, setting the rule's anchor to 0 turns the
	 * rule off.
	 */
	private void removeRule(RelativeLayout.LayoutParams params, int rule) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			params.removeRule(rule);
		} else {
			params.addRule(rule, 0);
		}
	}

	private void onLayoutChanged(boolean landscape) {
		_isLandscapeMode = landscape;

		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		int screenHeight = getResources().getDisplayMetrics().heightPixels;
		int clippedWidth;
		int clippedHeight;

		// Fits a 16:9 box to the screen with integer steps: 1920x1080 gives 1920x1080, and
		// 1080x1920 gives 1080 wide by 1080/16*9 = 603 high.
		if (screenWidth > screenHeight) {
			clippedWidth = (screenHeight / 9) * 16;
			clippedHeight = screenHeight;
		} else {
			clippedWidth = screenWidth;
			clippedHeight = (screenWidth / 16) * 9;
		}

		// Gives these views the ids 1 to 7, which the rules below use as anchors.
		_videoView.setId(1);
		_layoutControlBar.setId(2);
		_sbProgress.setId(3);
		_tvCurrent.setId(4);
		_tvDuration.setId(5);
		_btnPlay.setId(6);
		_ibBrowse.setId(7);

		if (landscape == true) {
			_layoutMainArea.setBackgroundColor(0xFF000000);
		} else {
			_layoutMainArea.setBackgroundColor(0xFFFFFFFF);
		}

		RelativeLayout.LayoutParams videoviewlp = new RelativeLayout.LayoutParams(clippedWidth, clippedHeight);
		if (landscape) {
			videoviewlp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			videoviewlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		} else {
			videoviewlp.addRule(RelativeLayout.BELOW, R.id.layout_menubar_top);
		}
		_videoView.setLayoutParams(videoviewlp);
		_videoView.invalidate();

		RelativeLayout.LayoutParams controlbarlp = (RelativeLayout.LayoutParams)_layoutControlBar.getLayoutParams();
		if (landscape) {
			removeRule(controlbarlp, RelativeLayout.BELOW);
			controlbarlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		} else {
			removeRule(controlbarlp, RelativeLayout.ALIGN_PARENT_BOTTOM);
			controlbarlp.addRule(RelativeLayout.BELOW, _videoView.getId());
		}
		_layoutControlBar.setLayoutParams(controlbarlp);

		RelativeLayout.LayoutParams seekbarlp = (RelativeLayout.LayoutParams)_sbProgress.getLayoutParams();
		if (landscape) {
			seekbarlp.width = (int)((float)screenWidth * 0.65);
		} else {
			seekbarlp.width = (int)((float)screenWidth * 0.55);
		}
		_sbProgress.setLayoutParams(seekbarlp);

		RelativeLayout.LayoutParams currentlp = (RelativeLayout.LayoutParams)_tvCurrent.getLayoutParams();
		// Builds the row play, current time, seek bar, duration, browse, each placed beside the
		// seek bar or a neighbour.
		currentlp.addRule(RelativeLayout.LEFT_OF, _sbProgress.getId());
		_tvCurrent.setLayoutParams(currentlp);

		RelativeLayout.LayoutParams durationlp = (RelativeLayout.LayoutParams)_tvDuration.getLayoutParams();
		durationlp.addRule(RelativeLayout.RIGHT_OF, _sbProgress.getId());
		_tvDuration.setLayoutParams(durationlp);

		RelativeLayout.LayoutParams playlp = (RelativeLayout.LayoutParams)_btnPlay.getLayoutParams();
		playlp.addRule(RelativeLayout.LEFT_OF, _tvCurrent.getId());
		_btnPlay.setLayoutParams(playlp);

		RelativeLayout.LayoutParams browselp = (RelativeLayout.LayoutParams)_ibBrowse.getLayoutParams();
		browselp.addRule(RelativeLayout.RIGHT_OF, _tvDuration.getId());
		_ibBrowse.setLayoutParams(browselp);

		RelativeLayout.LayoutParams clipvideolandscapelp = (RelativeLayout.LayoutParams)_clipVideoAreaLandscape.getLayoutParams();
		clipvideolandscapelp.addRule(RelativeLayout.ABOVE, _layoutControlBar.getId());
		_clipVideoAreaLandscape.setLayoutParams(clipvideolandscapelp);

		RelativeLayout.LayoutParams clipvideolp = (RelativeLayout.LayoutParams)_clipVideoArea.getLayoutParams();
		clipvideolp.addRule(RelativeLayout.BELOW, _layoutControlBar.getId());
		_clipVideoArea.setLayoutParams(clipvideolp);

		// Moves the strip's visibility to the copy for the new orientation and hides the other.
		if (landscape) {
			_clipVideoAreaLandscape.setVisibility(_clipVideoArea.getVisibility());
			_clipVideoArea.setVisibility(View.INVISIBLE);
		} else {
			_clipVideoArea.setVisibility(_clipVideoAreaLandscape.getVisibility());
			_clipVideoAreaLandscape.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// At the end it shows the clip strip, pauses and stops the ticks; a progress of 100 makes
		// the next play restart from zero.
		_videoView.pause();

		if (_isLandscapeMode) {
			_clipVideoAreaLandscape.setVisibility(View.VISIBLE);
		} else {
			_clipVideoArea.setVisibility(View.VISIBLE);
		}

		onPlayBtnChange(false);
		stopProgressBarCheck();
		_sbProgress.setProgress(100);
	}
}
