/*
 * Draws a live bar chart of sound levels streamed from a camera, with a draggable marker that sets
 * the detection threshold. initialize must run before drawing: it stores the device and address,
 * loads the marker bitmap and starts a thread that reads single bytes from an HTTP stream into a
 * 30-entry history. That history is shared with onDraw under its own lock. Each frame derives the
 * graph geometry from the view size, takes the threshold from the device config unless the user
 * has overridden it, and colours bars above the threshold red. Dragging the marker turns its
 * height back into a threshold between 50 and 90 and stores it in the config.
 */
package com.drarano.mydlink.fragment.view;


import com.drarano.mydlinkbaby.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.drarano.framework.http.BaseHttpConnection;
import com.drarano.framework.http.ConnectionConfig;
import com.drarano.framework.nusp.model.CameraVendor;
import com.drarano.framework.log.Logger;
import com.drarano.mydlink.model.AppState;
import com.drarano.mydlink.model.CameraConfig;
import com.drarano.mydlink.model.ViewState;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

public class SoundDetection extends ImageView implements View.OnTouchListener {
	
	private final String logTag = "SoundDetection";

	/**
	 * Static, so one threshold is shared by every instance of this view; it starts at 70 until the
	 * config or the user sets it.
	 */
	private static float dbValue = 70;

	CameraConfig detectionConfig;

	private String host;
	private int port;
	private Paint linePaint;

	private Paint textPaint;

	private boolean dragging;

	private float thresholdY;

	/**
	 * Holds at most 30 samples, oldest first. It is also the lock shared by the polling thread and
	 * drawing, so it must not be null, and only initialize creates it.
	 */
	private ArrayList<Integer> sampleHistory = null;
	private float columnWidth;

	/**
	 * Volatile because the poller thread reads it while setRunning and the back key write it from
	 * the UI thread.
	 */
	private volatile boolean running = true;
	private InputStream responseStream = null;
	/**
	 * Cleared once the user sets a threshold by dragging or through setNewDBValue; after that
	 * onDraw stops copying the config value.
	 */
	private boolean followDevice = true;

	private float graphLeft = 60;
	private float graphRight = 700;
	private float graphTop = 80;
	private float graphBottom = 520;

	private float stepHeight = 0;
	private AppState device;
	private Rect thumbBounds = new Rect();
	private Bitmap thumbBitmap = null;

	public SoundDetection(Context context) {
		super(context);
	}

	public SoundDetection(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public void initialize(AppState newDevice, String host, int port) {
		device = newDevice;
		this.host = host;
		this.port = port;
		this.thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sound_detection_point);

		this.setOnTouchListener(this);
		sampleHistory = new ArrayList<Integer>(10);
		linePaint = new Paint();
		textPaint = new Paint();

		detectionConfig = device.getConfig();
		new Thread(new SamplePoller()).start();
	}

	class SamplePoller implements Runnable {
		@Override
		public void run() {
			ViewState camera = device.getDevice();
			String uri = "http://" + host + ":" + port;
			// The sound level endpoint path depends on the camera vendor.
			if (camera.getVendor() == CameraVendor.ALPHA) {
				uri += "/dgsounddb.cgi";
			} else {
				uri += "/dev2/dgsounddb.cgi";
			}

			BaseHttpConnection connection = new BaseHttpConnection();
			ConnectionConfig config = new ConnectionConfig();
			config.username = "admin";
			config.password = camera.getPassword();
			config.protocol = ConnectionConfig.Protocol.ONLY_HTTP;
			connection.setConfig(config);

			HttpURLConnection http = null;
			try {
				http = connection.request(uri, null, null, BaseHttpConnection.GET_METHOD);
				// Only a 200 response is read; any other code falls through to cleanup and the
				// default sample.
				if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
					responseStream = connection.getStream(http);
					int value = -1;

					do {
						// Each byte read is one sample from 0 to 255, and the end of the stream
						// ends the loop.
						if ((value = responseStream.read()) == -1) {
							break;
						}

						synchronized (sampleHistory) {
						// Keeps a sliding window: once 30 samples are held, the oldest is dropped
						// before the new one is added.
						if (sampleHistory.size() < 30) {
							sampleHistory.add(value);
						} else if (sampleHistory.size() >= 30) {
							sampleHistory.remove(0);
							sampleHistory.add(value);
						}
						}

						postInvalidate();
					} while (running || responseStream == null);

					// Close early when polling was stopped; the finally block closes it in all cases
					if (value != -1) {
						responseStream.close();
					}
				}
			} catch (IOException ex) {
				ex.printStackTrace();

				Logger.error(logTag, "DrawGetter", "IOException: " + ex.getMessage());
			} finally {
				try {
					if (responseStream != null) {
						responseStream.close();
					}
				} catch (IOException ex) {
					Logger.error(logTag, "DrawGetter", "IOException: " + ex.getMessage());
				}
				if (http != null) {
					http.disconnect();
				}
			}

			// Show a default sample when nothing could be read
			synchronized (sampleHistory) {
			// This also runs after a failed request, so the graph shows a single bar of 60 instead
			// of an empty chart.
			if (sampleHistory.size() == 0) {
				sampleHistory.add(60);
				postInvalidate();
			}
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		try {
			// set graph borders
			this.graphRight = this.getWidth() - 120;
			this.graphBottom = this.getHeight() - 60;

			// The 0 to 100 range is split into ten steps and the width into 30 columns, one per
			// history slot. For example, a height of 600 gives graphBottom 540 and stepHeight (540
			// - 80) / 10 = 46.
			this.stepHeight = (graphBottom - graphTop) / 10;
			this.columnWidth = (graphRight - graphLeft) / 30;

			if (followDevice) {
				dbValue = device.getConfig().contrast;
			}
			// Maps a level to a y position: level 70 with stepHeight 46 sits 70 * 46 / 10 = 322 px
			// above graphBottom.
			thresholdY = graphBottom - dbValue * stepHeight / 10;

			drawGraph(canvas);
		} catch (Exception ex) {
			ex.printStackTrace();
			Logger.error(logTag, "onDraw", ex.getMessage());
		}
	}

	public void drawGraph(Canvas canvas) {
		// Clear Canvas
		canvas.drawColor(Color.WHITE);

		linePaint.setAntiAlias(true);
		linePaint.setColor(Color.GRAY);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setTextSize(26);

		// draw borders
		canvas.drawRect(graphLeft, graphTop, graphRight, graphBottom, linePaint);

		// draw Y Axis
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setColor(Color.DKGRAY);

		int i = 0, j = 0;

		// Draws eleven gridlines labelled 0 to 100, one stepHeight apart; the unit label sits 40
		// px above the top line.
		for (i = 0, j = 0; i <= 100; i += 10, j++) {
			float headerY = graphBottom - (j * stepHeight);
			canvas.drawText("" + i, 10, headerY, linePaint);
			canvas.drawLine(graphLeft - 4, headerY, graphRight, headerY, linePaint);
			if (i == 100) {
				canvas.drawText(getContext().getString(R.string.camera_sd_threshold_db), 10, graphBottom - j * stepHeight - 40, linePaint);
			}
		}

		// draw X Axis.
		for (i = 0; i <= 30; i += 5) {
			if (i != 0) {
				canvas.drawText("" + i, graphLeft + i * columnWidth - columnWidth / 2, graphBottom + 30,
						linePaint);
				if (i == 30) {
					canvas.drawText(getContext().getString(R.string.camera_sd_threshold_sec),
							graphLeft + (i + 1) * columnWidth - columnWidth / 2 + 15, graphBottom + 30,
							linePaint);
				}
			}

		}

		// draw threshold dot
		thumbBounds.left = (int) (graphRight - 10);
		// The marker is a 120 px square starting just left of the right edge and roughly centred
		// on thresholdY. onTouch hit-tests against these same bounds, so a drag can only start
		// after at least one draw.
		thumbBounds.right = thumbBounds.left + 120;
		thumbBounds.top = (int) (thresholdY - 55);
		thumbBounds.bottom = thumbBounds.top + 120;
		canvas.drawBitmap(thumbBitmap, null, thumbBounds, linePaint);

		// draw value in the threshold dot
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.DKGRAY);
		textPaint.setStyle(Paint.Style.STROKE);
		textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		textPaint.setTextSize(38);
		canvas.drawText(Integer.toString(Math.round(dbValue)), thumbBounds.centerX() - 13, thumbBounds.centerY() + 13,
				textPaint);

		// draw history samples
		float xl = graphLeft;
		float xr = graphLeft + columnWidth - 1;
		float yb = graphBottom;
		float yt = 0;

		linePaint.setStyle(Paint.Style.FILL);

		synchronized (sampleHistory) {
		if (sampleHistory.size() != 0) {
			// Walks from newest to oldest, so the newest sample fills the leftmost column and
			// older samples move right by columnWidth.
			for (i = sampleHistory.size() - 1; i >= 0; i--) {
				yt = graphBottom - (sampleHistory.get(i) * stepHeight / 10);
				// Samples above the threshold are drawn red and the rest are drawn in the app's
				// blue.
				if (sampleHistory.get(i) > dbValue) {
					linePaint.setColor(Color.RED);
				} else {
					linePaint.setColor(getResources().getColor(R.color.dlink_blue));
				}
				canvas.drawRect(xl + (sampleHistory.size() - 1 - i) * columnWidth, yt, xr
						+ (sampleHistory.size() - 1 - i) * columnWidth, yb, linePaint);
				linePaint.setColor(getResources().getColor(R.color.dlink_blue));
				canvas.drawLine(xl, thresholdY, graphRight - 10, thresholdY, linePaint);
			}
		}
		}
	}

	public void setRunning(boolean isRun) {
		this.running = isRun;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.running = false;
		}
		return super.onKeyDown(keyCode, e);
	}

	/**
	 * Sets the shared threshold and stops this view from reloading it from the device config on
	 * each draw.
	 */
	public void setNewDBValue(int value) {
		dbValue = value;
		followDevice = false;
		postInvalidate();
	}

	/**
	 * Rounds the shared threshold, because a drag can leave it fractional.
	 */
	public int getNewDBValue() {
		return Math.round(dbValue);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		return super.onTouchEvent(e);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (thumbBounds.contains((int) event.getX(), (int) event.getY())) {
				this.dragging = true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (this.dragging) {
				// The drag limits are the y positions of levels 90 and 50. Screen y grows
				// downward, so the upper bound is the smaller value.
				float graphUpBound = (graphBottom - 90 * stepHeight / 10);
				float graphDownBound = (graphBottom - 50 * stepHeight / 10);
				thresholdY = (int) event.getY();

				if (thresholdY < graphUpBound) {
					thresholdY = graphUpBound;
				} else if (thresholdY > graphDownBound) {
					thresholdY = graphDownBound;
				}

				// Reverses the mapping in onDraw: with graphBottom 540 and stepHeight 46, a touch
				// at y 264 gives (540 - 264) * 10 / 46 = 60.
				dbValue = ((graphBottom - thresholdY) * 10 / stepHeight);
				followDevice = false;
				// The config receives the truncated level, while the view keeps the fractional
				// value.
				detectionConfig.contrast = (int) dbValue;
				postInvalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			this.dragging = false;
			postInvalidate();
			break;
		default:
			break;
		}

		// Consumes every event so the view keeps receiving the move and up events of the same
		// gesture.
		return true;
	}
}
