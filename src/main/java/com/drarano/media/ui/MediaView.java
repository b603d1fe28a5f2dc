/*
 * Plays video inside a RelativeLayout that holds two ScalableTextureViews, choosing the player by
 * PlayerOptions.mode: MediaPlayer for FILE, MediaCodecPlayer for FILE_EX, and StreamPlayer for
 * HTTP(S) streams or caller-supplied streams. The primary view shows H264, file and codec-player
 * output, and the secondary view shows MJPEG; updateLayout and PlayerHandler keep one of them
 * visible. Zoom, pan and capture act on the visible view. Streaming opens its connection on a
 * background thread, then posts msgPlay to PlayerHandler, which builds and starts a StreamPlayer
 * on the handler's Looper thread. Layout either letterboxes the video inside this container or
 * leaves sizing to the views' own matrix when useMatrix is set. Player and decoder callbacks all
 * end in dispatchEvent, which forwards EVENT_ codes to one PlayerListener.
 */
package com.drarano.media.ui;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.widget.RelativeLayout;

import com.drarano.Decoder.Video.DecoderFactory.CodecType;
import com.drarano.framework.log.Logger;
import com.drarano.framework.http.TlsSocketFactory;
import com.drarano.media.log.MediaLog;
import com.drarano.media.player.MediaCodecPlayer;
import com.drarano.media.player.StreamPlayer;
import com.drarano.media.player.StreamPlayer.StreamCallback;
import com.drarano.media.ui.PlayerOptions.ImageFormat;
import com.drarano.media.ui.PlayerOptions.SourceType;
import com.drarano.media.ui.PlayerOptions.StreamMode;
import com.drarano.framework.http.Base64Codec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Serves as the MediaPlayer listener, the StreamCallback and the SurfaceTextureListener for
 * secondaryView, so file and stream paths report through the same dispatchEvent; primaryView uses
 * the inner SurfaceListener instead.
 */
public class MediaView extends RelativeLayout implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
		TextureView.SurfaceTextureListener, StreamCallback {
	//region Default size
	private int defaultWidth;
	/**
	 * Passed to getDefaultSize in onMeasure; nothing in this class assigns them, so they stay 0
	 * and only matter when a measure spec is UNSPECIFIED.
	 */
	private int defaultHeight;
	//endregion

	//region Vars
	Context context;
	PlayerListener listener;
	/**
	 * Receives H264 stream output, MediaCodecPlayer output and MediaPlayer output through the
	 * surface field.
	 */
	ScalableTextureView primaryView;
	/**
	 * Receives MJPEG stream output; it starts hidden.
	 */
	ScalableTextureView secondaryView;
	String logTag = "MediaView";
	MediaPlayer mediaPlayer;
	/**
	 * Wraps primaryView's SurfaceTexture for MediaPlayer; created in SurfaceListener or playFile
	 * and released in releaseMediaPlayer.
	 */
	Surface surface;
	float scale; // view scale
	/**
	 * Written by fitView and used by scaleView as the unscaled base size.
	 */
	int videoWidth; // fitted video view width
	int videoHeight; // fitted video view height
	int viewWidth; // Calculated view width
	int viewHeight; // Calculated view height
	StreamPlayer streamPlayer;
	/**
	 * The stream thread reads this field after its delay instead of its own parameter, so a later
	 * playSource call changes which URL a pending thread opens.
	 */
	String url;
	Thread streamThread;
	/**
	 * Set true once a stream is ready for msgPlay; setConfig clears it.
	 */
	boolean streamReady;
	PlayerOptions config = new PlayerOptions();
	PlayerInfo playerInfo;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this view, so
	 * msgPlay and msgLayout work runs there.
	 */
	PlayerHandler handler = new PlayerHandler();
	/**
	 * Source and back channel handed to StreamPlayer.start; inputStream comes from setStreams or
	 * the stream thread, outStream only from setStreams.
	 */
	InputStream inputStream;
	OutputStream outStream;
	OutputStream sideStream;
	private String lastPath;
	private boolean recording = false;
	private String recClipName;
	private String recordPath;
	private RecordListener recListener;
	MediaCodecPlayer extPlayer;

	// events
	public interface PlayerListener {
		/**
		 * msgData is a String message, the shared PlayerInfo, an Integer error code from
		 * MediaPlayer, or null, depending on the event.
		 */
		public void onPlayerEvent(int msgId, Object msgData);
	}

	// recording finished
	public interface RecordListener {
		/**
		 * Called from the StreamPlayer record-done callback installed by startRecording.
		 */
		public void onRecordFinished();
	}
	//endregion

	//region Actions
	int msgLayout = 1799;
	int msgPlay = 1800;
	int msgReserved = 1801;
	int msgError = 1901;
	//endregion

	//region Events
	public static final int EVENT_INFO = 1890;
	/**
	 * EVENT_STARTED follows both MediaPlayer.start and StreamPlayer start; EVENT_ENDSTREAM comes
	 * from MediaPlayer completion or MediaCodecPlayer event 104; EVENT_STREAM_START and
	 * EVENT_STREAM_END come from StreamCallback.
	 */
	public static final int EVENT_STARTED = 1891;
	public static final int EVENT_ERROR = 1892;
	public static final int EVENT_ENDSTREAM = 1893;
	public static final int EVENT_STREAM_END = 1895;
	public static final int EVENT_STREAM_START = 1896;
	//endregion

	float playbackSpeed = 0;

	//region Helpers
	public static class PlayerInfo {
		/**
		 * Both fields are static, so every PlayerInfo instance and every MediaView share one title
		 * and one detail.
		 */
		public static String title;
		public static String detail;
	}
	//endregion

	//region Constructors
	public MediaView(Context context) {
		super(context);
		// Each constructor builds the child views first, then reapplies the default PlayerOptions,
		// which posts msgLayout.
		init(context);
		setConfig(config);
	}

	public MediaView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		setConfig(config);
	}

	public MediaView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
		setConfig(config);
	}
	//endregion

	//region Management
	public void init(Context c) {
		this.context = c;
		playerInfo = new PlayerInfo();

		primaryView = new ScalableTextureView(context);
		secondaryView = new ScalableTextureView(context);
		RelativeLayout.LayoutParams rlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Both views get the same LayoutParams object, so width and height set on it by fitView
		// for one view are seen by the other.
		primaryView.setLayoutParams(rlp);
		secondaryView.setLayoutParams(rlp);

		// RelativeLayout draws later children on top, so secondaryView lies over primaryView when
		// both are visible.
		this.addView(primaryView);
		this.addView(secondaryView);
		secondaryView.setVisibility(INVISIBLE);

		// Only primaryView's listener builds the MediaPlayer Surface and releases the player on
		// destroy; secondaryView reports to this class's own callbacks.
		primaryView.setSurfaceTextureListener(new SurfaceListener());
		secondaryView.setSurfaceTextureListener(this);
	}

	/**
	 * Only the references are dropped; the views remain children of this layout, and zoom,
	 * capture, layout and stream methods dereference these fields, so they must not be called
	 * afterwards.
	 */
	public void releaseViews() {
		primaryView = null;
		secondaryView = null;
	}

	/**
	 * Resets url, scale and streamReady; the visibility switch for the new codec runs later, when
	 * the handler processes msgLayout, not inside this call.
	 */
	public void setConfig(PlayerOptions config) {
		this.config = config;
		this.url = "";
		streamReady = false;
		scale = 1;
		handler.sendMessage(handler.obtainMessage(msgLayout, null));
	}

	public void setListener(PlayerListener listener) {
		this.listener = listener;
	}
	//endregion

	//region Zoom & Pan

	private boolean useMatrix = false;
	/**
	 * Without matrix mode this layout sizes itself from the specs alone and does not measure its
	 * children; e.g. EXACTLY specs of 1080 and 600 give 1080x600, which is stored for
	 * SurfaceListener's auto-play sizing.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (!useMatrix) {
			int width = getDefaultSize(defaultWidth, widthMeasureSpec);
			int height = getDefaultSize(defaultHeight, heightMeasureSpec);

			Logger.info(logTag, "onMeasure", "width=" + width);
			Logger.info(logTag, "onMeasure", "height=" + height);

			// save the calculated w-h
			viewWidth = width;
			viewHeight = height;

			setMeasuredDimension(width, height);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Fits the video into this layout keeping its aspect ratio, centres the child, and records the
	 * fitted size for scaleView; before this layout has been laid out its size is 0 and the fit is
	 * 0x0.
	 */
	private void fitView(ScalableTextureView sv, int videoWidth, int videoHeight) {
		if (sv != null) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) sv.getLayoutParams();
			double ratioWtoH = (double) videoWidth / (double) videoHeight;
			double ratioHtoW = (double) videoHeight / (double) videoWidth;

			final int containerWidth = this.getWidth();
			final int containerHeight = this.getHeight();

			// determine if view is scaled at width (fit horiz) or height (fit vert)
			double wr = (double) containerWidth / (double) videoWidth;
			// The smaller of wr and hr marks the limiting axis: that side fills the container and
			// the other side is derived from the aspect ratio.
			double hr = (double) containerHeight / (double) videoHeight;

			// get lesser of
			double newWidth = wr < hr ? (double) containerWidth
					: (double) containerHeight * ratioWtoH;
			double newHeight = wr < hr ? (double) containerWidth * ratioHtoW
					: (double) containerHeight;

			// update the height -> autofit parent height
			lp.height = (int) newHeight;
			lp.width = (int) newWidth;

			// E.g. a 1000x1000 container and 1920x1080 video: wr=0.52 is below hr=0.93, so the
			// view is 1000 wide and 562 high, with top=(1000-562)/2=219 and left=0.
			int top = (containerHeight - (int) newHeight) / 2;
			int left = (containerWidth - (int) newWidth) / 2;

			// center views
			sv.layoutAt(left, top, left + (int) newWidth, top + (int) newHeight);

			this.videoWidth = (int) newWidth;
			this.videoHeight = (int) newHeight;
		}
	}

	public void setVideoSize(int videoWidth, int videoHeight) {
		// A zero dimension is ignored, which keeps fitView's ratios finite; MediaPlayer reports
		// 0x0 before the size is known.
		if (videoHeight == 0 || videoWidth == 0) {
			return;
		}

		if (!useMatrix) {
			// set auto-fit size for video type view
			fitView(primaryView, videoWidth, videoHeight);
			fitView(secondaryView, videoWidth, videoHeight);
		} else {
			// In matrix mode each view sizes itself; the flag is true for the primary view and
			// false for the secondary.
			primaryView.setVideoSize(true, videoWidth, videoHeight);
			secondaryView.setVideoSize(false, videoWidth, videoHeight);
		}
	}

	/**
	 * Switches onMeasure and setVideoSize between manual fitting and the views' own matrix; both
	 * views must still exist.
	 */
	public void setUseMatrix(boolean canUseMatrix) {
		useMatrix = canUseMatrix;
		primaryView.setUseMatrix(canUseMatrix);
		secondaryView.setUseMatrix(canUseMatrix);
	}

	public float getMatrixScale() {
		// Reads the scale from the visible view's matrix, which is separate from this.scale used
		// by setScale.
		return getCurrentView().getCurrentScale();
	}

	public void zoomAt(float scaleBy, float focusPointX, float focusPointY) {
		ScalableTextureView tv = getCurrentView();
		tv.zoomAt(scaleBy, focusPointX, focusPointY);
	}

	public void shiftBy(float deltaX, float deltaY) {
		ScalableTextureView tv = getCurrentView();
		tv.panBy(deltaX, deltaY);
	}

	public void resetZoom() {
		ScalableTextureView tv = getCurrentView();
		tv.resetMatrix();
	}

	/**
	 * Forwards dx and dy to the visible view's setScaleRange; shiftBy is the method that reaches
	 * the view's panBy.
	 */
	public void panBy(float dx, float dy) {
		ScalableTextureView tv = getCurrentView();
		tv.setScaleRange(dx, dy);
	}

	private ScalableTextureView getCurrentView() {
		// Falls back to secondaryView whenever primaryView is not VISIBLE, even if secondaryView
		// is hidden too.
		if (primaryView.getVisibility() == VISIBLE) {
			return primaryView;
		} else {
			return secondaryView;
		}
	}
	//endregion

	//region Surface Callbacks

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		// Nothing to attach here: StreamPlayer is handed the view itself when it starts.
		Log.i(logTag, "onSurfaceTextureAvailable");
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width1, int height1) {
		Log.i(logTag, "onSurfaceTextureSizeChanged");
		// Uses the decoded size while a MediaPlayer exists, otherwise the configured size.
		int videoWidth = 0;
		int videoHeight = 0;

		if (mediaPlayer != null) {
			videoWidth = mediaPlayer.getVideoWidth();
			videoHeight = mediaPlayer.getVideoHeight();
		} else {
			// Without a MediaPlayer, the configured videoWidth and videoHeight are used.
			videoWidth = config.getVideoWidth();
			videoHeight = config.getVideoHeight();
		}

		if (!useMatrix) {
			// With a non-unit scale the view keeps its zoom, and setScale reapplies it around the
			// current centre instead of refitting.
			if (scale == 1) {
				setVideoSize(videoWidth, videoHeight);
			} else {
				setScale(scale);
			}
		} else {
			setVideoSize(videoWidth, videoHeight);
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		Log.i(logTag, "onSurfaceTextureDestroyed");
		// Stops the active mode but leaves the MediaPlayer unreleased, unlike the primary view's
		// listener; returning true lets TextureView release the texture.
		stopPlayback();
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}
	//endregion

	//region Playback
	public boolean isPlaying() {
		// False whenever the relevant player is null, below API 16 in FILE_EX mode, or when
		// MediaPlayer throws in file mode.
		boolean playing = false;
		if (isFilePlayback()) {
			try {
				playing = mediaPlayer.isPlaying();
			} catch (Exception ignored) {
			}
		} else {
			if (config.mode == StreamMode.FILE_EX) {
				// MediaCodecPlayer is only used from API 16 (Jelly Bean), where the MediaCodec API
				// first appeared.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					if (extPlayer != null) {
						playing = extPlayer.isRunning();
					}
				}
			} else {
				if (streamPlayer != null) {
					playing = streamPlayer.isPlaying();
				}
			}
		}
		return playing;
	}

	public void seekTo(int pos) {
		// Applies only to FILE mode; negative positions are ignored and MediaPlayer exceptions are
		// swallowed, so a seek in a bad state does nothing.
		if (isFilePlayback()) {
			if (pos >= 0) {
				try {
					Logger.info(logTag, "seekVideo", "seekTo");
					mediaPlayer.seekTo(pos);
				} catch (Exception e) {
				}
			}
		}
	}

	public int getVideoCurrentPosition() {
		// -1 signals no file playback or a failed query.
		int ret = -1;
		if (isFilePlayback()) {
			try {
				ret = mediaPlayer.getCurrentPosition();
			} catch (Exception ignored) {
			}
		}
		return ret;
	}

	public int getVideoDuration() {
		int ret = 0;
		if (isFilePlayback()) {
			try {
				Logger.info(logTag, "getVideoDuration", "getDuration");
				ret = mediaPlayer.getDuration();
			} catch (Exception ignored) {}
		}
		return ret;
	}

	/**
	 * True only in FILE mode with a live MediaPlayer, so seeks, positions and durations never
	 * reach the other players.
	 */
	boolean isFilePlayback() {
		return (config != null
				&& config.mode == StreamMode.FILE
				&& mediaPlayer != null);
	}

	public void stopPlayback() {
		// Stops only the player for the current config.mode, so stopPlayback must run before
		// setConfig changes the mode for the old player to be stopped.
		if (config != null) {
			if (config.mode == StreamMode.FILE_EX) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					if (extPlayer != null) {
						extPlayer.stop();
					}
				}
			}

			if (config.mode == StreamMode.STREAMING) {
				if (streamPlayer != null) {
					streamPlayer.stop(200 * 100);
				}
			}

			if (config.mode == StreamMode.FILE) {
				if (mediaPlayer != null) {
					try {
						// The player is stopped if needed and then reset to idle, not released, so
						// playFile can give the same instance a new data source.
						if (mediaPlayer.isPlaying()) {
							Logger.info(logTag, "stopVideo", "mMediaPlayer stop");
							mediaPlayer.stop();
						}

						if (!mediaPlayer.isPlaying()) {
							Logger.info(logTag, "stopVideo", "mMediaPlayer reset");
							mediaPlayer.reset();
							Logger.info(logTag, "stopVideo", "mMediaPlayer reset finish");
						}
					} catch (Exception ignored) {
					}
				}
			}

			if (config.mode == StreamMode.INPUTSTREAM) {
				// The view closes the streams given to setStreams, and only when a StreamPlayer
				// exists; a null outStream throws inside the try and is only printed.
				if (streamPlayer != null) {
					streamPlayer.stop(200 * 100);
					try {
						inputStream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						outStream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public void setSpeed(float speed) {
		playbackSpeed = speed;
	}

	public void pausePlayback() {
		if (config != null) {
			if (config.mode == StreamMode.FILE_EX) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					if (extPlayer != null) {
						extPlayer.pause();
					}
				}
			}

			if (config.mode == StreamMode.STREAMING
					|| config.mode == StreamMode.INPUTSTREAM) {
				if (streamPlayer != null) {
					streamPlayer.pause();
				}
			}

			// Unlike isPlaying, this pause is not wrapped in a try, so a MediaPlayer
			// IllegalStateException reaches the caller.
			if (config.mode == StreamMode.FILE) {
				if (mediaPlayer != null) {
					Logger.info(logTag, "pauseVideo", "pause");
					mediaPlayer.pause();
				}
			}
		}
	}

	public void resumePlayback() {
		if (config != null) {
			if (config.mode == StreamMode.FILE_EX) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					if (extPlayer != null) {
						extPlayer.resume();
					}
				}
			}

			if (config.mode == StreamMode.STREAMING
					|| config.mode == StreamMode.INPUTSTREAM) {
				if (streamPlayer != null) {
					streamPlayer.resume();
				}
			}

			if (config.mode == StreamMode.FILE) {
				if (mediaPlayer != null) {
					Logger.info(logTag, "resumeVideo", "start");
					// MediaPlayer.start resumes from the paused state.
					mediaPlayer.start();
				}
			}
		}
	}

	public Bitmap captureImage(String imageFilePath, ImageFormat format) {
		// Returns null when neither view is visible; the file is written only for a non-empty
		// path.
		Bitmap bitmap = null;
		if (primaryView.getVisibility() == VISIBLE) {
			bitmap = saveBitmap(primaryView, imageFilePath, format);
		} else if (secondaryView.getVisibility() == VISIBLE) {
			bitmap = saveBitmap(secondaryView, imageFilePath, format);
		}
		return bitmap;
	}

	//endregion

	//region Load assets

	public void setStreams(InputStream inputStream, OutputStream outputStream) {
		// A null inputStream is ignored; otherwise msgPlay is posted one second later with no URL
		// and PlayerHandler starts StreamPlayer on these streams, and stopPlayback closes them
		// only when config.mode is INPUTSTREAM.
		this.scale = 1;

		if (inputStream != null) {
			this.inputStream = inputStream;
			this.outStream = outputStream;
			streamReady = true;
			handler.sendMessageDelayed(
					handler.obtainMessage(msgPlay, null), 1000);
		}
	}

	/***
	 * Play url source according to configuration set on view
	 * @param url source to play
	 */
	public void playSource(String url) {
		// A null config or url is ignored; every mode other than STREAMING and FILE_EX,
		// INPUTSTREAM included, goes to playFile.
		if (config == null || url == null) {
			return;
		}

		this.url = url;
		scale = 1;

		try {
			if (config.mode == StreamMode.STREAMING) {
				playStreaming(url);
			} else {
				// MediaPlayer and MediaCodecPlayer both render to primaryView, so it is shown
				// before either starts.
				secondaryView.setVisibility(INVISIBLE);
				primaryView.setVisibility(VISIBLE);

				if (config.mode == StreamMode.FILE_EX) {
					// Below API 16 FILE_EX does nothing and sends no event.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						playExtended(url);
					}
				} else {
					playFile(url);
				}
			}
		} catch (Exception e) {
			// Only synchronous failures land here; failures on the streaming thread arrive later
			// through msgError.
			if (listener != null) {
				listener.onPlayerEvent(EVENT_ERROR, e.getMessage());
			}
		}
	}

	void playExtended(String url) {
		// The MediaPlayer and its Surface are released and any previous codec player is stopped,
		// so only the new codec player renders to primaryView.
		this.releaseMediaPlayer();
		if (extPlayer != null) {
			extPlayer.stop();
		}
		extPlayer = new MediaCodecPlayer();
		extPlayer.setFrameRate(config.getFrameRate());
		extPlayer.attachView(primaryView);
		extPlayer.setListener(new MediaCodecPlayer.EventListener() {
			@Override
			public void onEvent(int event) {
				// Event 104 maps to EVENT_ENDSTREAM and 105 to EVENT_ERROR; other codes are
				// ignored.
				switch (event) {
					case 104:
						MediaView.this.dispatchEvent(EVENT_ENDSTREAM, "EVENT_ENDSTREAM");
						break;
					case 105:
						MediaView.this.dispatchEvent(EVENT_ERROR, "EVENT_ERROR");
						break;
					default:
						break;
				}
			}
		});
		extPlayer.start(url, false);
	}

	/**
	 * Keeps one MediaPlayer across calls: a new one is configured once, an existing one is stopped
	 * and reset to idle first, since setDataSource is only accepted in the idle state.
	 */
	void playFile(String url) {
		lastPath = url;
		// The Surface may still be null if the texture is not yet available; SurfaceListener
		// attaches it later in FILE mode.
		if (surface == null && primaryView.getSurfaceTexture() != null) {
			surface = new Surface(primaryView.getSurfaceTexture());
		}
		if (mediaPlayer == null) {
			Logger.info(logTag, "playfile", "new MediaPlayer");
			mediaPlayer = new MediaPlayer();
			mediaPlayer.reset();
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnVideoSizeChangedListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			try {
				if (surface == null) {
					Logger.info(logTag, "playfile", "new MediaPlayer mSurface == null");
				} else {
					Logger.info(logTag, "playfile", "new MediaPlayer mSurface != null");
				}
				mediaPlayer.setSurface(surface);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (mediaPlayer.isPlaying()) {
				Logger.info(logTag, "playfile", "old MediaPlayer : stop");
				mediaPlayer.stop();
			}

			if (!mediaPlayer.isPlaying()) {
				Logger.info(logTag, "playfile", "old MediaPlayer : reset");
				mediaPlayer.reset();
			}

			mediaPlayer.setSurface(surface);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnVideoSizeChangedListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}

		try {
			// Headers take priority and always use the URI form; without headers, a sourceType
			// other than the two handled sets no source, so prepareAsync throws and the error is
			// dispatched.
			if (config.headers != null && config.headers.size() > 0) {
				Logger.info(logTag, "playfile", "setDataSource mHeaderMap != null");
				mediaPlayer.setDataSource(context, Uri.parse(url), config.headers);
			} else {
				if (config.sourceType == SourceType.LOCAL_FILE) {
					Logger.info(logTag, "playfile", "setDataSource mHeaderMap = null");
					mediaPlayer.setDataSource(context, Uri.parse(url));
				} else if (config.sourceType == SourceType.RESOURCE_ASSET) {
					Logger.info(logTag, "playfile", "setDataSource RESOURCE_ASSET");
					// The asset's start offset and length are needed because its descriptor points
					// into the whole package file; openFd also needs the asset stored
					// uncompressed.
					AssetFileDescriptor descriptor = context.getAssets().openFd(url);
					mediaPlayer.setDataSource(descriptor.getFileDescriptor(),
							descriptor.getStartOffset(),
							descriptor.getLength());
				}
			}

			if (config.looping) {
				mediaPlayer.setLooping(config.looping);
			}

			Logger.info(logTag, "playfile", "MediaPlayer : prepareAsync");
			// Returns at once; onPrepared fits the view and starts playback.
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			dispatchEvent(EVENT_ERROR, e.getMessage());
		}
	}

	void playStreaming(final String url) {
		// Interrupting a pending thread makes it return only while it is still in its first sleep.
		if (streamThread != null) {
			streamThread.interrupt();
			streamThread = null;
		}

		streamThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}

				// Reads the field after the delay, so the most recent playSource URL wins.
				String tempUrl = MediaView.this.url;

				try {
					if (streamPlayer != null) {
						streamPlayer.stop(200 * 100);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
							Logger.info(logTag, "playStreaming", "Thread.sleep exception");
						}

					}

					// openConnection returns null when setup fails, so connect throws here and the
					// failure goes to msgError.
					HttpURLConnection conn = openConnection(tempUrl);
					conn.connect();

					inputStream = conn.getInputStream();
					streamReady = true;
					// StreamPlayer creation is left to the handler's thread; this thread only
					// opens the stream.
					handler.sendMessageDelayed(
							handler.obtainMessage(msgPlay, MediaView.this.url), 1000);
				} catch (Exception e) {
					MediaLog.log(e.getMessage());
					// The exception text goes only to MediaLog; the handler reports a fixed
					// CMD_ERROR description and ignores msg.obj.
					handler.obtainMessage(msgError, e.getMessage()).sendToTarget();
				}
			}
		});

		streamThread.start();
	}

	private void updateLayout() {
		// A null config or codec leaves visibility as it is; any codec other than H264 shows the
		// secondary view.
		if (config != null && config.getCodec() != null) {
			if (config.getCodec() == CodecType.H264) {
				// switch h264 on
				secondaryView.setVisibility(INVISIBLE);
				primaryView.setVisibility(VISIBLE);
			} else {
				// switch mjpeg on
				primaryView.setVisibility(INVISIBLE);
				secondaryView.setVisibility(VISIBLE);
			}
		}
	}

	public String getDecoderName() {
		// Empty until a StreamPlayer exists.
		String res = "";
		if (streamPlayer != null) {
			res = streamPlayer.getDecoderName();
		}
		return res;
	}

	//------------

	public HttpURLConnection openConnection(String url){
		// Urls with the https scheme take the TLS path.
		if (url.startsWith("https:")) {
			return openHttps(url);
		} else {
			// Any other scheme goes to openHttp, where the cast fails for non-HTTP URLs and null
			// is returned; the check is case-sensitive, so an upper-case HTTPS URL also takes this
			// path without the custom socket factory.
			return openHttp(url);
		}
	}

	/**
	 * Returns null when the connection or socket factory setup fails, but failures while setting
	 * headers are only logged and the connection is still returned.
	 */
	public HttpURLConnection openHttps(String url) {
		HttpsURLConnection conn;
		try {
			conn = (HttpsURLConnection) new URL(url).openConnection();
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			ks.load(null, null);
			SSLSocketFactory socketFactory = new TlsSocketFactory().getSslContext().getSocketFactory();
			conn.setSSLSocketFactory(socketFactory);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("MediaView", "getHttpsClient", e.getMessage());
			return null;
		}

		try {
			// Connect and read both time out after 30 seconds.
			conn.setReadTimeout(30000);
			conn.setConnectTimeout(30000);
			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("connection", "Keep-Alive");
			conn.setRequestProperty("User-Agent", "Mozilla/5.0");
			this.setAuth(conn);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("MediaView", "getHttpsClient", e.getMessage());
		}

		return conn;
	}

	/**
	 * Same headers as the TLS path except Keep-Alive; null when the URL cannot be opened.
	 */
	private HttpURLConnection openHttp(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setReadTimeout(30000);
			conn.setConnectTimeout(30000);
			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("User-Agent", "Mozilla/5.0");
			this.setAuth(conn);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("MediaView", "getHttpClient", e.getMessage());
		}
		return conn;
	}

	private void setAuth(HttpURLConnection conn) {
		// Sends HTTP Basic credentials with dataSource before the colon and sourceName after it;
		// an empty dataSource or null sourceName sends no header.
		if (!TextUtils.isEmpty(config.dataSource) && config.sourceName != null) {
			conn.setRequestProperty("Authorization",
					"Basic " + new Base64Codec().encode(config.dataSource + ":" + config.sourceName));
		}
	}

	//------------

	//endregion

	//region Video - Callbacks

	@Override
	public void onDecoderInfo(String title, String detail) {
		// These writes go to the static fields, and the listener receives the shared PlayerInfo
		// object.
		playerInfo.title = title;
		playerInfo.detail = detail;
		dispatchEvent(EVENT_INFO, playerInfo);
	}

	@Override
	public void onDecoderError(String error) {
		dispatchEvent(EVENT_ERROR, error);
	}

	@Override
	public void onStreamEnd() {
		dispatchEvent(EVENT_STREAM_END, null);
	}

	@Override
	public void onStreamStart() {
		dispatchEvent(EVENT_STREAM_START, null);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Logger.info(logTag, "onPrepared", "MediaPlayer = " + mp);
		if (mediaPlayer != null) {
			Logger.info(logTag, "onPrepared", "setViewSize ");
			// parent will be autofit'ted to this dims
			setVideoSize(mediaPlayer.getVideoWidth(),
					mediaPlayer.getVideoHeight());
		}
		startPlayback();
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// Zero sizes reported before the stream size is known are skipped.
		if (mediaPlayer != null && width != 0 && height != 0) {
			Logger.info(logTag, "onVideoSizeChanged", "setViewSize ");
			// parent will be autofit'ted to this dims
			setVideoSize(width, height);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// With looping set, MediaPlayer does not report completion, so this event only comes from
		// non-looping playback.
		dispatchEvent(EVENT_ENDSTREAM, null);
	}

	private void releaseMediaPlayer() {
		if (mediaPlayer != null) {
			Logger.info(logTag, "releaseMediaPlayer", "MediaPlayer - release ");
			// The Surface goes with the player and is rebuilt when the primary texture
			// becomes available again or when file playback starts.
			if (surface != null) {
				surface.release();
				surface = null;
			}
			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();
			// After release the field is cleared, so the next playFile builds and configures a
			// fresh player.
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void startPlayback() {
		Log.v(logTag, "startVideoPlayback");
		Logger.info(logTag, "startVideoPlayback", "MediaPlayer - start ");
		mediaPlayer.start();
		// The listener learns of the start on the same thread, right after start returns.
		dispatchEvent(EVENT_STARTED, null);
	}

	// stretch the bitmap to a 16:10 aspect ratio
	private Bitmap scaleBitmap(Bitmap bitmapToScale) {

		int w = bitmapToScale.getWidth();
		int h = bitmapToScale.getHeight();
		// Width is kept (w/w is 1) and height becomes (w/16)*10 with integer division; e.g.
		// 1280x720 gives 80*10=800, a y scale of 1.11 and a 1280x800 bitmap.
		int newHeight = (w / 16) * 10;
		Matrix m = new Matrix();
		m.postScale((float) w / w, (float) newHeight / h);

		return Bitmap.createBitmap(bitmapToScale, 0, 0, w, h, m, true);
	}

	/**
	 * Returns false only when the top row and the bottom row are both fully black in red, green
	 * and blue (alpha ignored); any coloured pixel, a zero width or an exception such as a null
	 * bitmap gives true.
	 */
	private boolean needsCrop(Bitmap bitmap) {
		boolean needsCrop;
		int x = 0;
		boolean blankTop = false;
		boolean blankEnd = false;
		try {
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();

			// check top and end of bitmap
			for (x = 0; x < w; x++) {
				int r = Color.red(bitmap.getPixel(x, 0));
				int b = Color.blue(bitmap.getPixel(x, 0));
				int g = Color.green(bitmap.getPixel(x, 0));
				if (r != 0 || b != 0 || g != 0) {
					blankTop = false;
					break;
				} else {
					blankTop = true;
				}
			}
			// The bottom row is checked only after a fully black top row.
			if (blankTop == true) {
				for (x = 0; x < w; x++) {
					int r = Color.red(bitmap.getPixel(x, h - 1));
					int b = Color.blue(bitmap.getPixel(x, h - 1));
					int g = Color.green(bitmap.getPixel(x, h - 1));
					if (r != 0 || b != 0 || g != 0) {
						blankEnd = false;
						break;
					} else {
						blankEnd = true;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			blankTop = false;
			blankEnd = false;
		}
		if (blankTop == true && blankEnd == true) {
			needsCrop = false;
		} else {
			needsCrop = true;
		}
		return needsCrop;
	}

	/**
	 * H264 frames judged by needsCrop are stretched to 16:10 and then resized to the configured
	 * size; other codecs keep the raw bitmap, which is returned even when writing the file fails.
	 */
	private Bitmap saveBitmap(TextureView tv, String file, ImageFormat format) {
		Bitmap result = null;
		if (tv != null) {
			if (config.codec == CodecType.H264) {
				if (needsCrop(tv.getBitmap())) {
					result = scaleBitmap(tv.getBitmap());
				} else {
					result = tv.getBitmap();
				}
			} else {
				result = tv.getBitmap();
			}

			// scale to the configured output size
			if (config.codec == CodecType.H264 && result != null) {
				// For H264 the capture is resized to videoWidth x videoHeight, the same pair the
				// handler gives the stream player as its view size; e.g. 1920x1080 into 1280x720
				// scales both axes by 0.667.
				float scaleWidth = (float) config.videoWidth
						/ (float) result.getWidth();
				float scaleHeight = (float) config.videoHeight
						/ (float) result.getHeight();

				Matrix m = new Matrix();
				m.setScale(scaleWidth, scaleHeight);
				result = Bitmap.createBitmap(result, 0, 0, result.getWidth(),
						result.getHeight(), m, true);
			}

			if (file != null && file.length() > 0) {
				try {
					// The directory is everything before the last slash; a path without a slash
					// makes substring throw, which the catch logs, so nothing is written.
					String base = file.substring(0, file.lastIndexOf("/"));
					File dir = new File(base);
					if (!dir.exists())
						dir.mkdirs();

					File path = new File(file);
					OutputStream outputStream = new FileOutputStream(path);
					try {
						// Quality 100 applies to JPEG, while PNG ignores it; any other format
						// leaves an empty file.
						if (format == ImageFormat.JPEG) {
							result.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
						} else if (format == ImageFormat.PNG) {
							result.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
						}
						outputStream.flush();
					} finally {
						outputStream.close();
					}
				} catch (Exception e) {
					Log.e(this.getClass().getSimpleName(), "Error writing bitmap", e);
				}
			}
		}
		return result;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false makes MediaPlayer call onCompletion next, so EVENT_ENDSTREAM follows
		// this EVENT_ERROR; the listener receives what as an Integer.
		Logger.info(logTag, "onError", "MediaPlayer - what = " + what
				+ ", extra = " + extra);
		this.dispatchEvent(EVENT_ERROR, what);
		return false;
	}

	void dispatchEvent(int msgId, Object msgData) {
		// Runs the listener synchronously on whichever thread reported the event.
		if (listener != null) {
			listener.onPlayerEvent(msgId, msgData);
		}
	}

	//endregion

	//region Layout changes

	/***
	 * Sets scale factor for scalable view
	 *
	 * @param value scale factor
	 *
	 *
	 */
	public void setScale(float value) {
		// The stored scale is reapplied by the surface-size callbacks instead of refitting.
		this.scale = value;
		scaleView(primaryView, value);
		scaleView(secondaryView, value);
	}

	/***
	 * Sets scalable view center
	 *
	 * @param value - new scalable view center
	 *
	 *
	 */
	public void setViewPosition(Point value) {
		// A null point is ignored; each view keeps its size and is centred on the point, in this
		// layout's coordinates.
		if (value != null) {
			placeView(primaryView, value);
			placeView(secondaryView, value);
		}
	}

	private void placeView(ScalableTextureView sv, Point p) {
		if (sv != null) {
			// calculate the new left - top to center
			int cw = sv.getWidth();
			int ch = sv.getHeight();

			// E.g. a 1000x562 view centred at (600, 400) gets left=100 and top=119.
			int left = p.x - cw / 2;
			int top = p.y - ch / 2;

			sv.layoutAt(left, top, left + sv.getWidth(), top + sv.getHeight());
		}
	}

	private void scaleView(ScalableTextureView sv, float value) {
		if (sv != null) {
			// The fitted size from fitView is the base, so scales are absolute: calling
			// setScale(2) twice still gives twice the fitted size.
			int sw = videoWidth;
			int sh = videoHeight;

			float newWidth = sw * value;
			float newHeight = sh * value;

			// get current center
			Point pt = this.getVideoViewCenter();

			int cx = pt.x;
			int cy = pt.y;

			int left = cx - (int) (newWidth / 2f);
			int top = cy - (int) (newHeight / 2f);

			// update layout
			sv.layoutAt(left, top, left + (int) newWidth, top + (int) newHeight);
		}
	}

	/***
	 * Returns current scale factor for scalable view
	 *
	 * @return float current scale in use
	 *
	 *
	 */
	public float getCurrentScale() {
		return this.scale;
	}

	/***
	 * Returns the center of the current playing view
	 *
	 * @return Point current view center
	 *
	 *
	 */
	public Point getVideoViewCenter() {
		Point result = new Point(0, 0);

		TextureView tv = null;

		// File playback always measures primaryView, whatever its visibility.
		if (this.isFilePlayback()) {
			tv = primaryView;
		} else {
			tv = primaryView.getVisibility() == VISIBLE ?
					primaryView :
					secondaryView;
		}

		// get center x-y of crt tv
		int cx = (tv.getLeft() + tv.getWidth() / 2);
		int cy = (tv.getTop() + tv.getHeight() / 2);
		result.set(cx, cy);
		return result;
	}

	/***
	 * Returns current video width
	 *
	 * @return int video width
	 *
	 *
	 */
	public int getVideoViewWidth() {
		// The fitted size, not the size after setScale.
		return this.videoWidth;
	}

	/***
	 * Returns current video height
	 *
	 * @return int video height
	 *
	 *
	 */
	public int getVideoViewHeight() {
		return this.videoHeight;
	}
	//endregion

	// recording clip name prefix
	public void setRecClipName(String name) {
		this.recClipName = name;
	}

	//開始錄影
	public void startRecording(String folder) {
		// Builds the name as prefix_yyyy-MM-dd_HH-mm-ss from local time, with "null" as the prefix
		// when none is set; a StreamPlayer must already exist and a RecordListener must be set,
		// since both are called without null checks.
		recordPath = folder;
		recording = true;
		Date currentTime = new Date();
		String dateString = new SimpleDateFormat("yyyy-MM-dd").format(currentTime);
		String timeString = new SimpleDateFormat("HH-mm-ss").format(currentTime);
		String fileName = recClipName + "_" + dateString + "_" + timeString;
		streamPlayer.setRecordFolder(recordPath);
		streamPlayer.setRecordFileName(fileName);
		streamPlayer.setRecordListener(new StreamPlayer.RecordDoneListener() {
			@Override
			public void onRecordDone() {
				recListener.onRecordFinished();
			}
		});
		streamPlayer.setRecording(recording);
	}
	//停止錄影
	public void stopRecording() {
		// The flag is cleared even without a player, so a StreamPlayer created by a later msgPlay
		// starts without recording.
		recording = false;
		if (!isFilePlayback() && streamPlayer != null) {
			streamPlayer.setRecording(recording);
		}
	}

	//錄影事件
	public void setOnRecListener(RecordListener l) {
		recListener = l;
	}

	public String getRecordName() {
		// These three delegate directly and need an existing StreamPlayer.
		return streamPlayer.getRecordName();
	}

	public int getResW() {
		return streamPlayer.getResolutionWidth();
	}

	public int getResH() {
		return streamPlayer.getResolutionHeight();
	}

	public void setMute(boolean isMute) {
		// Acts only while a MediaPlayer exists, and mutes the device-wide music stream rather than
		// just this player.
		if (mediaPlayer != null) {
			if (isMute) {
				((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
						.setStreamMute(AudioManager.STREAM_MUSIC, true);
			} else {
				((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
						.setStreamMute(AudioManager.STREAM_MUSIC, false);
			}
		}
	}

	public void setReadingTimeout(int timeoutMilis) {
		// Only the current StreamPlayer gets the timeout; one created by a later msgPlay does not.
		if (streamPlayer != null) {
			streamPlayer.setReadingTimeout(timeoutMilis);
		}
	}

	/**
	 * Manages the MediaPlayer Surface for primaryView: built when the texture appears and released
	 * with the player when it goes.
	 */
	class SurfaceListener implements TextureView.SurfaceTextureListener {
		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
			Logger.info(logTag, "onSurfaceTextureAvailable", "entry ");
			// The Surface is always rebuilt; it is attached to an existing player only in FILE
			// mode, and a player created later picks it up in playFile.
			surface = new Surface(surfaceTexture);
			if (mediaPlayer != null) {
				if (config == null) {
					return;
				}
				if (config.mode == StreamMode.FILE) {
					try {
						Logger.info(logTag, "onSurfaceTextureAvailable", "setSurface ");
						mediaPlayer.setSurface(surface);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width1, int height1) {
			Logger.info(logTag, "onSurfaceTextureSizeChanged", "start");
			int videoWidth = 0;
			int videoHeight = 0;

			// File mode uses the decoded size; otherwise auto-play fills the size measured in
			// onMeasure and other cases use the configured size.
			if (mediaPlayer != null && config.mode == StreamMode.FILE) {
				videoWidth = mediaPlayer.getVideoWidth();
				videoHeight = mediaPlayer.getVideoHeight();
			} else {
				if (config.isAutoPlay()) {
					videoWidth = viewWidth;
					videoHeight = viewHeight;
				} else {
					videoWidth = config.getVideoWidth();
					videoHeight = config.getVideoHeight();
				}

				Logger.info(logTag, "onSurfaceTextureSizeChanged", "width=" + videoWidth);
				Logger.info(logTag, "onSurfaceTextureSizeChanged", "height=" + videoHeight);
			}

			if (!useMatrix) {
				if (scale == 1) {
					setVideoSize(videoWidth, videoHeight);
				} else {
					float scale = MediaView.this.scale;
					setScale(scale);
				}
			} else {
				setVideoSize(videoWidth, videoHeight);
			}
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			Logger.info(logTag, "onSurfaceTextureDestroyed", "releaseMediaPlayer ");
			// The file player is reset first, then released together with its Surface, so the next
			// playFile starts from a new player.
			stopPlayback();
			releaseMediaPlayer();
			// Returning true lets TextureView release the SurfaceTexture, as the secondary
			// view's listener does.
			return true;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		}
	}

	/**
	 * Runs on the Looper thread the view was built on, so StreamPlayer creation and visibility
	 * changes happen there.
	 */
	class PlayerHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			int action = msg.what;

			if (action == msgPlay) {
				try {
					// The stream path has no decoded size yet, so the configured videoWidth and
					// videoHeight are used, as in the surface-size callbacks.
					setVideoSize(config.videoWidth, config.videoHeight);

					// Only one StreamPlayer is kept; the old one is stopped before replacement.
					if (streamPlayer != null) {
						streamPlayer.stop(200 * 100);
					}

					// Any codec other than H264 gets an MJPEG StreamPlayer.
					if (config.codec == CodecType.H264) {
						streamPlayer = new StreamPlayer(context, CodecType.H264, MediaView.this);
					} else {
						streamPlayer = new StreamPlayer(context, CodecType.MJPEG, MediaView.this);
					}

					if (streamPlayer != null) {
						if (config.getCodec() == CodecType.H264) {
							Logger.info(logTag, "ActionHandler", "CMD_PLAY_PF H264");
							secondaryView.setVisibility(INVISIBLE);
							primaryView.setVisibility(VISIBLE);
							// On the URL path outStream is whatever an earlier setStreams left, or
							// null.
							streamPlayer.start(primaryView, inputStream, outStream, config.rotation);
						} else {
							Logger.info(logTag, "ActionHandler", "CMD_PLAY_PF MJPEG");
							primaryView.setVisibility(INVISIBLE);
							secondaryView.setVisibility(VISIBLE);
							streamPlayer.start(secondaryView, inputStream, outStream, config.rotation);
						}
						dispatchEvent(EVENT_STARTED, null);

						// The recording flag carries over, so a restarted stream keeps the current
						// recording state.
						streamPlayer.setRecording(recording);
						streamPlayer.setViewSize(config.videoWidth, config.videoHeight); // tell stream player my scalable dims
					}
				} catch (Exception ex) {
					dispatchEvent(EVENT_ERROR, ex.getMessage());
				}
			} else if (action == msgError) {
				dispatchEvent(EVENT_ERROR, MediaLog.describe("CMD_ERROR"));
			} else if (action == msgLayout) {
				// Applies the visibility for the codec set by setConfig.
				updateLayout();
			}
		}
	}

}
