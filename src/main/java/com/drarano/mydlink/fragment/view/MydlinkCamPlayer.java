package com.drarano.mydlink.fragment.view;


import com.drarano.mydlinkbaby.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarano.connection.PlayerController;
import com.drarano.framework.log.Logger;
import com.drarano.media.ui.MediaView;
import com.drarano.media.ui.PlayerOptions;
import com.drarano.mydlink.model.MessageType;
import com.drarano.mydlink.model.ViewManager;
import com.drarano.mydlink.model.ViewState;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Player view of one camera, used by the live view (one player) and by each slot of the
 * multiview (four players). It holds the device's video view, drives the device's
 * PlayerController (connect, stop, recover) and reports frames, taps, errors and stops to its
 * PlayerCallback. The status overlays the live view looks up inside the player (baby-cam
 * status, privacy mode, recording) are children of this view, with the PTZ position map, the
 * info panel, a spinner and a message line.
 */
public class MydlinkCamPlayer extends FrameLayout {
	private static String TAG = "MydlinkCamPlayer";

	/**
	 * What a player reports to the screen that shows it. Every call comes on the main thread.
	 */
	public interface PlayerCallback {
		/** The first frame of the stream was drawn. */
		void onFrameReady(MydlinkCamPlayer player, ViewState device);

		/** The player was given another device (an NVR channel) while showing video. */
		void onGestureSwitch(MydlinkCamPlayer player, ViewState device);

		void onSingleTap(MydlinkCamPlayer player, ViewState device);

		void onDoubleTap2(MydlinkCamPlayer player, ViewState device);

		/** A drag on the video started. */
		void onScrollStart();

		/** The stream ended by itself and the device should be connected again. */
		void onReconnect(MydlinkCamPlayer player, ViewState device);

		/** A connection or stream failure, as the MessageType of that failure. */
		void onError(MydlinkCamPlayer player, ViewState device, MessageType type);

		/** stopAndNotify finished stopping the stream. */
		void onStreamStopped(MydlinkCamPlayer player, ViewState device);
	}

	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private FrameLayout videoHolder;
	private View shutterView;
	private View activeFrame;
	private LinearLayout babyCamStatus;
	private TextView tempText, motionText, soundText;
	private LinearLayout privacyLayout;
	private PtzPositionViewer ptzViewer;
	private MydlinkCamInfo camInfo;
	private ProgressBar spinner;
	private TextView messageText;

	private MediaView mediaView;
	private ViewState device;
	private ViewManager.ViewMode viewMode = ViewManager.ViewMode.Live;
	private PlayerController playerController;
	private PlayerCallback listener;
	private boolean active = false;
	private boolean ptzViewEnable = false;
	private boolean paused = false;
	private boolean frameReady = false;
	private boolean scrolling = false;
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;

	public MydlinkCamPlayer(Context context) {
		super(context);
		initViews(context);
	}

	public MydlinkCamPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	private void initViews(Context context) {
		LayoutInflater.from(context).inflate(R.layout.view_mydlinkcamplayer, this);
		videoHolder = (FrameLayout) findViewById(R.id.playerVideoHolder);
		shutterView = findViewById(R.id.playerShutter);
		activeFrame = findViewById(R.id.playerActiveFrame);
		babyCamStatus = (LinearLayout) findViewById(R.id.layoutBabycamStatus);
		tempText = (TextView) findViewById(R.id.playerTempText);
		motionText = (TextView) findViewById(R.id.playerMotionText);
		soundText = (TextView) findViewById(R.id.playerSoundText);
		privacyLayout = (LinearLayout) findViewById(R.id.linear_privacy_mode);
		ptzViewer = (PtzPositionViewer) findViewById(R.id.playerPtzViewer);
		camInfo = (MydlinkCamInfo) findViewById(R.id.playerCamInfo);
		spinner = (ProgressBar) findViewById(R.id.playerSpinner);
		messageText = (TextView) findViewById(R.id.playerMessage);

		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				scrolling = false;
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (listener != null) listener.onSingleTap(MydlinkCamPlayer.this, device);
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (listener != null) listener.onDoubleTap2(MydlinkCamPlayer.this, device);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (!scrolling) {
					scrolling = true;
					if (listener != null) listener.onScrollStart();
				}
				// A zoomed video is moved with the finger.
				if (mediaView != null && mediaView.getMatrixScale() > 1.0f) {
					mediaView.panBy(-distanceX, -distanceY);
				}
				return true;
			}
		});
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				if (mediaView != null) {
					mediaView.zoomAt(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				}
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * Puts the device's video view into this player. The view is taken out of any other player
	 * first, so one MediaView can move between players.
	 */
	public void bindDevice(ViewState device, MediaView view, ViewManager.ViewMode mode) {
		this.device = device;
		this.viewMode = mode;
		if (view != null && view != mediaView) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
			videoHolder.removeAllViews();
			videoHolder.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			mediaView = view;
			mediaView.setListener(mediaListener);
		}
		camInfo.setDevice(device);
		camInfo.setIpcamMode(mode);
		frameReady = false;
	}

	/**
	 * A new device while video is shown (an NVR channel change) is reported as a switch.
	 */
	public void setDevice(ViewState device) {
		boolean switched = frameReady && this.device != null && device != null && this.device != device;
		this.device = device;
		camInfo.setDevice(device);
		if (switched && listener != null) {
			listener.onGestureSwitch(this, device);
		}
	}

	public ViewState getDevice() {
		return device;
	}

	public void setPlayerController(PlayerController controller) {
		this.playerController = controller;
		if (controller != null) {
			controller.setListener(controllerListener);
			if (mediaView != null) {
				controller.setMediaView(mediaView);
			}
		}
	}

	public void setListener(PlayerCallback listener) {
		this.listener = listener;
	}

	public void detachListener() {
		this.listener = null;
		if (playerController != null) {
			playerController.setListener(null);
		}
	}

	public void setActive(boolean value) {
		active = value;
		camInfo.setSelected(value);
		// Only the multiview marks its active slot.
		activeFrame.setVisibility(value && viewMode == ViewManager.ViewMode.Quad ? View.VISIBLE : View.GONE);
	}

	public boolean isActive() {
		return active;
	}

	public void setPaused(boolean value) {
		paused = value;
		if (mediaView != null) {
			if (paused) {
				mediaView.pausePlayback();
			} else {
				mediaView.resumePlayback();
			}
		}
	}

	public MediaView getSurfaceView() {
		return mediaView;
	}

	/**
	 * Connects the device through its PlayerController; the controller starts the video on this
	 * player's view once connected, and the first frame is reported by onFrameReady. Called from a
	 * worker thread (a privacy-mode reply), it runs on the UI thread, which alone may change views.
	 */
	public void startLiveView() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					startLiveView();
				}
			});
			return;
		}
		Logger.debug(TAG, "startLiveView", "start");
		frameReady = false;
		showMessage(false, "");
		showSpinner(true);
		if (playerController != null) {
			if (mediaView != null) {
				playerController.setMediaView(mediaView);
			}
			playerController.reconnect();
		}
	}

	/**
	 * Plays a stream already opened by the caller (an NVR channel).
	 */
	public void startPlayback(PlayerOptions options, InputStream in, OutputStream out) {
		if (mediaView == null) return;
		frameReady = false;
		showSpinner(true);
		mediaView.setConfig(options);
		mediaView.setStreams(in, out);
	}

	/**
	 * Stops video, sound and the connection, then tells the listener the stream has stopped.
	 */
	public void stopAndNotify(boolean stopRelay) {
		stop(true, stopRelay);
		if (listener != null) {
			listener.onStreamStopped(this, device);
		}
	}

	/**
	 * Stops video and sound but keeps the connection, so startLiveView can resume it. Nothing is
	 * reported.
	 */
	public void stopAndRecover(boolean stopRelay) {
		stop(false, stopRelay);
	}

	private void stop(boolean disconnect, boolean stopRelay) {
		frameReady = false;
		showSpinner(false);
		if (playerController != null) {
			playerController.onPause(disconnect, stopRelay);
		} else if (mediaView != null) {
			mediaView.stopPlayback();
		}
	}

	public void releaseSurface() {
		frameReady = false;
		if (mediaView != null) {
			mediaView.stopPlayback();
		}
	}

	/** Blanks the video of a slot that is not playing. */
	public void clearView() {
		frameReady = false;
		if (mediaView != null) {
			mediaView.stopPlayback();
		}
		videoHolder.setBackgroundColor(getResources().getColor(R.color.black));
	}

	public Bitmap captureFrame(String filePath, PlayerOptions.ImageFormat format) {
		if (mediaView == null) return null;
		return mediaView.captureImage(filePath, format);
	}

	/** A short white flash over the video after a snapshot. */
	public void flashShutter() {
		AlphaAnimation flash = new AlphaAnimation(1.0f, 0.0f);
		flash.setDuration(300L);
		shutterView.setVisibility(View.VISIBLE);
		shutterView.startAnimation(flash);
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				shutterView.setVisibility(View.GONE);
			}
		}, 300L);
	}

	/** Brings a zoomed or rotated video back to fit the player. */
	public void notifyPlaying() {
		if (mediaView != null) {
			mediaView.resetZoom();
		}
	}

	/** Shows or hides the info panel as the shared info flag says. */
	public void requestInfo() {
		boolean shown = ViewManager.getLoginFlag();
		camInfo.setFrameReady(frameReady);
		camInfo.setVisibility(shown ? View.VISIBLE : View.GONE);
		camInfo.setInfoShown(shown);
	}

	public void showSpinner(boolean show) {
		spinner.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void showMessage(boolean show, String message) {
		messageText.setText(message);
		messageText.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void showPrivacyMode() {
		privacyLayout.setVisibility(View.VISIBLE);
	}

	public void hidePrivacyMode() {
		privacyLayout.setVisibility(View.GONE);
	}

	// PTZ position map

	public void setPtzViewEnable(boolean enable) {
		ptzViewEnable = enable;
		if (!enable) {
			ptzViewer.setVisibility(View.GONE);
		}
	}

	public void showPtz() {
		if (ptzViewEnable) {
			ptzViewer.setVisibility(View.VISIBLE);
			ptzViewer.showViewer();
		}
	}

	public void hidePtz() {
		ptzViewer.hideViewer();
		ptzViewer.setVisibility(View.GONE);
	}

	/** Takes the pan/tilt range and position from the device's PTZ state. */
	public void setPtzRange() {
		if (device == null || device.getPtzInfo() == null) return;
		ptzViewer.setRange(device.getPtzInfo().getPanMax(), device.getPtzInfo().getPanMin(),
				device.getPtzInfo().getTiltMax(), device.getPtzInfo().getTiltMin());
		ptzViewer.setPosition(device.getPtzInfo().getPanPosition(), device.getPtzInfo().getTiltPosition());
	}

	/** Puts the white (current) and red (target) markers on the device's position. */
	public void resetPtzViews() {
		if (device == null || device.getPtzInfo() == null) return;
		int pan = device.getPtzInfo().getPanPosition();
		int tilt = device.getPtzInfo().getTiltPosition();
		ptzViewer.moveTo(pan, tilt, ptzViewer.getWhiteView());
		ptzViewer.moveTo(pan, tilt, ptzViewer.getRedView());
		ptzViewer.hideRedView();
	}

	/** The camera went home: both markers go to the middle of the range. */
	public void resetPtz() {
		int pan = (ptzViewer.getPanSpan() / 2) + (device != null && device.getPtzInfo() != null ? device.getPtzInfo().getPanMin() : 0);
		int tilt = (ptzViewer.getTiltSpan() / 2) + (device != null && device.getPtzInfo() != null ? device.getPtzInfo().getTiltMin() : 0);
		ptzViewer.moveTo(pan, tilt, ptzViewer.getWhiteView());
		ptzViewer.copyPosition(ptzViewer.getRedView(), ptzViewer.getWhiteView());
		ptzViewer.hideRedView();
	}

	public void setRedPosition(int pan, int tilt) {
		ptzViewer.showRedView();
		ptzViewer.moveTo(pan, tilt, ptzViewer.getRedView());
	}

	// Baby-camera status overlay

	public void setBabycamSoundDetection(boolean detected) {
		babyCamStatus.setVisibility(View.VISIBLE);
		soundText.setTextColor(getResources().getColor(detected ? R.color.h9_detected : R.color.h9_idle));
		soundText.setSelected(detected);
	}

	public void setBabycamMotionDetection(boolean detected) {
		babyCamStatus.setVisibility(View.VISIBLE);
		motionText.setTextColor(getResources().getColor(detected ? R.color.h9_detected : R.color.h9_idle));
		motionText.setSelected(detected);
	}

	/**
	 * state as the live view gives it: cold -1 and hot 2 are out of the range set for the camera;
	 * normal 1 and any other state (0) show idle.
	 */
	public void setBabycamTempDectection(int state) {
		babyCamStatus.setVisibility(View.VISIBLE);
		tempText.setTextColor(getResources().getColor(state == -1 || state == 2 ? R.color.h9_detected : R.color.h9_idle));
	}

	public void setBabycamTemp(String value, boolean celsius) {
		babyCamStatus.setVisibility(View.VISIBLE);
		tempText.setText(value + (celsius ? " °C" : " °F"));
	}

	private final MediaView.PlayerListener mediaListener = new MediaView.PlayerListener() {
		@Override
		public void onPlayerEvent(final int msgId, final Object msgData) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					handleMediaEvent(msgId, msgData);
				}
			});
		}
	};

	private void handleMediaEvent(int msgId, Object msgData) {
		if (msgId == MediaView.EVENT_STARTED || msgId == MediaView.EVENT_STREAM_START) {
			if (!frameReady) {
				frameReady = true;
				showSpinner(false);
				showMessage(false, "");
				camInfo.setFrameReady(true);
				if (listener != null) listener.onFrameReady(this, device);
			}
		} else if (msgId == MediaView.EVENT_ERROR) {
			Logger.info(TAG, "onPlayerEvent", "error " + msgData);
			frameReady = false;
			showSpinner(false);
			if (listener != null) listener.onError(this, device, MessageType.Stream_Video_Error);
		} else if (msgId == MediaView.EVENT_ENDSTREAM || msgId == MediaView.EVENT_STREAM_END) {
			if (frameReady) {
				frameReady = false;
				if (listener != null) listener.onReconnect(this, device);
			}
		}
	}

	private final PlayerController.PlayerListener controllerListener = new PlayerController.PlayerListener() {
		@Override
		public void onStateChanged(final MessageType type) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					showSpinner(false);
					if (listener != null) listener.onError(MydlinkCamPlayer.this, device, type);
				}
			});
		}
	};
}
