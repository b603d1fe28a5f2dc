/*
 * Plays one recorded clip whose path comes from the "file" argument, with a play/pause button and
 * a progress controller laid over the video. bindViews wires the media view, starts playback at
 * once and routes touches inside the video to the handler, which shows the controls on message 1
 * and fades them out on message 0. Each press or touch re-arms a 5-second auto-hide. onPause stops
 * the player and sets paused, so the next button press reloads the file. In night mode the page
 * draws its own title bar and calls the parent fragment's onResume when destroyed.
 */
package com.drarano.mydlink.playback;


import com.drarano.mydlinkbaby.R;
import android.app.Fragment;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.CallbackFragment;
import com.drarano.framework.util.analytics.AnalyticsTracker;
import com.drarano.framework.log.Logger;
import com.drarano.media.ui.MediaView;
import com.drarano.media.ui.PlayerOptions;
import com.drarano.mydlink.model.AppState;
public class PlaybackVideoPage extends BaseFragment implements SeekBar.OnSeekBarChangeListener, MediaView.PlayerListener {
	private String tag = "PlaybackVideopage";
	MediaView mediaView;
	PlaybackPlayerController playerController;
	FrameLayout playLayout;
	Button playButton;
	LinearLayout detailLayout;
	TextView dateText, timeText;
	String fileName;
	int requestedOrientation;
	boolean paused = false;
	Fragment parentFragment;
	/**
	 * Message 0 hides the controls and message 1 shows them; every show/hide request in this class
	 * goes through these two codes.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message aMsg) {
			switch (aMsg.what) {
			case 0:
				hideControls();
				break;
			case 1:
				showControls();
				break;
			}
		}
	};

	@Override
	protected int getLayoutId() {
		return R.layout.cam_playback_player;
	}

	@Override
	public View onCreateView(LayoutInflater arg0, ViewGroup arg1, Bundle arg2) {
		requestedOrientation = getActivity().getRequestedOrientation();
		View view = super.onCreateView(arg0, arg1, arg2);
		bindViews(view);
		return view;
	}

	protected void bindViews(View aView) {
		mediaView = (MediaView) aView.findViewById(R.id.playview);
		playerController = (PlaybackPlayerController) aView.findViewById(R.id.playcontroller);
		playLayout = (FrameLayout) aView.findViewById(R.id.playlayout);
		playButton = (Button) aView.findViewById(R.id.play);
		detailLayout = (LinearLayout) aView.findViewById(R.id.lnrDetail);
		dateText = (TextView) aView.findViewById(R.id.txtDate);
		timeText = (TextView) aView.findViewById(R.id.txtTime);

		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling any pending hide before posting a new one keeps the controls up for a
				// full 5 seconds after the latest press.
				handler.removeMessages(0);
				handler.sendEmptyMessageDelayed(0, 5000);
				// paused is set only in onPause, after releasePlayer has stopped the player, so
				// resuming is not enough and the file is loaded again through playSource.
				if (paused) {
					paused = false;
					startVideoPlayback();
					playButton.setBackgroundResource(R.drawable.media_pause);
				} else {
					if (mediaView.isPlaying()) {
						mediaView.pausePlayback();
					} else {
						mediaView.resumePlayback();
					}
					// The icon is read back from the player after the toggle rather than assumed,
					// so it matches the real state.
					updatePlayButton();
				}
			}
		});

		// The controller starts hidden, and the first touch inside the video shows it.
		playerController.setVisibility(View.GONE);
		playerController.setMediaView(mediaView);
		playerController.setSeekBarChangeListener(this);
		PlayerOptions options = new PlayerOptions();
		options.setMode(PlayerOptions.StreamMode.FILE);
		mediaView.setListener(this);
		mediaView.setConfig(options);

		// The path must be in the arguments before this point because playback starts on the next
		// line.
		fileName = getArguments().getString("file");
		startVideoPlayback();
		aView.setOnTouchListener(new View.OnTouchListener() {
			// This buffer is reused across touches to receive the media view's window position.
			int[] show = { 0, 0 };

			@Override
			public boolean onTouch(View v, MotionEvent arg1) {
				boolean result = false;
				int action = arg1.getAction();
				Rect lRect = new Rect();
				int lX = 0, lY = 0;
				mediaView.getHitRect(lRect);
				mediaView.getLocationInWindow(show);
				// Subtracting the view's window position from the raw point gives view-relative
				// coordinates; for example, raw x 300 with the view at window x 100 gives lX 200.
				lX = (int) arg1.getRawX() - show[0];
				lY = (int) arg1.getRawY() - show[1];
				// touches inside the video toggle the controls and are always consumed
				if (lRect.contains(lX, lY)) {
					switch (action) {
					case MotionEvent.ACTION_DOWN:
						// A press toggles the controls: shown if hidden, otherwise hidden at once.
						if (View.GONE == playerController.getVisibility())
							handler.sendEmptyMessage(1);
						else
							handler.sendEmptyMessage(0);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						// Lifting the finger schedules a hide 5 seconds later, so controls shown
						// by a tap fade on their own.
						handler.sendEmptyMessageDelayed(0, 5000);
						break;
					}
					result = true;
				}
				return result;
			}
		});

		// The analytics event is sent only when camera state is stored; its label is
		// "Playback_SD_Clips," followed by model name and firmware version separated by a comma.
		AppState lAppState = (AppState) getData("id_camera_data");

		if (lAppState != null) {
			String nLog = "";
			nLog = "Playback_SD_Clips,";
			nLog = nLog + lAppState.getDevice().getModelName() + ",";
			nLog = nLog + lAppState.getDevice().getFirmwareVersion();
			AnalyticsTracker.getInstance(getActivity()).sendEvent("SD_Playback", "Playback_SD_Clips", nLog, 1);
		}

	}

	protected void updatePlayButton() {
		if (mediaView.isPlaying())
			playButton.setBackgroundResource(R.drawable.media_pause);
		else
			playButton.setBackgroundResource(R.drawable.media_play);
	}

	protected void startVideoPlayback() {
		Logger.debug(tag, "startVideoPlayback", "Trace: startVideoPlayback");
		mediaView.playSource(fileName);
	}

	/**
	 * This is called from both onPause and onDestroy, so the player may be stopped twice.
	 */
	private void releasePlayer() {
		if (mediaView != null) {
			mediaView.stopPlayback();
		}
		if (playerController != null)
			playerController.stopProgressUpdates();
	}

	protected void showControls() {
		// Dropping a pending hide stops an earlier delayed message from closing controls that were
		// just shown.
		handler.removeMessages(0);
		updatePlayButton();
		playButton.setVisibility(View.VISIBLE);
		playerController.setVisibility(View.VISIBLE);
		playerController.startProgressUpdates();
	}

	protected void hideControls() {
		// Dropping a pending show stops the controls from coming back after the fade.
		handler.removeMessages(1);
		playerController.stopProgressUpdates();
		// Each view gets its own 300 ms fade because each listener sets only its own view to GONE
		// when the fade ends.
		Animation hide = new AlphaAnimation(1f, 0f);
		hide.setInterpolator(new AccelerateInterpolator());
		hide.setDuration(300);
		hide.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				playButton.setVisibility(View.GONE);
			}
		});

		Animation concealing = new AlphaAnimation(1f, 0f);
		concealing.setInterpolator(new AccelerateInterpolator());
		concealing.setDuration(300);
		concealing.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				playerController.setVisibility(View.GONE);
			}
		});

		// Only views that are visible are animated, so hiding twice does not restart a fade on a
		// hidden view.
		if (playButton.getVisibility() == View.VISIBLE) {
			// Start animation
			playButton.setAnimation(hide);
			playButton.startAnimation(hide);
		}
		if (playerController.getVisibility() == View.VISIBLE) {
			// Start animation
			playerController.setAnimation(concealing);
			playerController.startAnimation(concealing);
		}
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// Clearing every pending message stops delayed show/hide calls from touching views after
		// the page is destroyed.
		handler.removeCallbacksAndMessages(null);

		AppState lAppState = (AppState) getData("id_camera_data");
		if (lAppState != null) {
			// In night mode the parent's onResume is called directly once this page goes away.
			if (lAppState.isNightModeOn()) {
				if (parentFragment != null)
					parentFragment.onResume();
			}
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		paused = true;
		releasePlayer();
		super.onPause();
	}

	@Override
	public void onResume() {
		updatePlayButton();
		super.onResume();
	}

	@Override
	public void onPlayerEvent(int msgID, Object param) {
		try {
			// After completion the controls show the end state, the listener is detached so no
			// later events arrive, and the page is popped; any exception is only printed.
			if (msgID == 1893) {
				// playback completed
				Logger.debug(tag, "OnListener", "Trace: ### onCompletion");
				playButton.setBackgroundResource(R.drawable.media_play);
				if (playerController != null) {
					playerController.showEndState();
					showControls();
				}
				mediaView.setListener(null);
				popFragment();
			} else if (msgID == 1892) {
				// player error
				Logger.debug(tag, "OnListener", "Trace: ### player error");
			}
		} catch (Exception aEx) {
			aEx.printStackTrace();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		updatePlayButton();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	protected boolean showHeader() {
		return false;
	}

	@Override
	protected BottomBarConfig getBottomBarConfig() {
		return null;
	}

	@Override
	protected void onLeftBarClick() {
	}

	@Override
	protected void onRightBarClick() {
	}

	@Override
	protected void onOkClick() {

	}

	@Override
	protected void onLeftClick() {

	}

	@Override
	protected void onRightClick() {
	}

	public void setParentFragment(Fragment aParent) {
		parentFragment = aParent;
	}

	@Override
	protected CallbackFragment.BarConfig createBarConfig() {
		// A bar config is built only in night mode; otherwise null is returned.
		AppState lAppState = (AppState) getData("id_camera_data");

		if (lAppState != null) {
			if (lAppState.isNightModeOn()) {
				CallbackFragment.BarConfig bar = new CallbackFragment.BarConfig();
				bar.backgroundColor = lAppState.getSelectedIndex();
				bar.titleColor = lAppState.getAccentColor();
				bar.title = lAppState.getDevice().getName();
				return bar;
			}
		}
		return null;
	}

	@Override
	protected void applyBarConfig(CallbackFragment.BarConfig aConfig) {

		View lCustomView;
		LinearLayout lMenu;
		TextView lTitleTextView;
		ImageButton lBackButton;
		ViewGroup lRoot;

		AppState lAppState = (AppState) getData("id_camera_data");

		if (getActivity() != null && lAppState != null) {
			// Outside night mode the base class draws the bar. In night mode a custom bar with its
			// menu and back button hidden replaces the title layout's contents, but only when a
			// config is given.
			if (!lAppState.isNightModeOn()) {
				super.applyBarConfig(aConfig);
			} else {
				lCustomView = LayoutInflater.from(getActivity()).inflate(
						R.layout.cam_playback_actionbar_tablet, null);
				lRoot = getTitleLayout();
				lMenu = (LinearLayout) lCustomView.findViewById(R.id.barMenu);
				lBackButton = (ImageButton) lCustomView.findViewById(R.id.barBackBtn);
				lMenu.setVisibility(View.GONE);
				lBackButton.setVisibility(View.GONE);
				lTitleTextView = (TextView) lCustomView.findViewById(R.id.barTitle);

				if (aConfig != null) {
					lTitleTextView.setText(aConfig.title);
					lTitleTextView.setTextColor(aConfig.titleColor);
					lCustomView.setBackgroundColor(aConfig.backgroundColor);
					lRoot.removeAllViews();
					lRoot.addView(lCustomView);
					lRoot.setVisibility(View.VISIBLE);
				} 
			}
		}
	}
}
