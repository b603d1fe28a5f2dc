/*
 * Shows a camera's details as a column of label rows and keeps them current while shown.
 * setInfoShown posts a show or hide message to an InfoHandler bound to the thread that built the
 * view. When showing, it also starts a background thread that every 2.5 seconds posts a refresh to
 * the UI thread through the hosting DialogHost. In Quad mode each refresh runs updateQuadInfo,
 * which rewrites only audio, frame rate and bit rate, while the show message runs one full
 * updateInfo; in other modes every refresh runs updateInfo. setDevice, setIpcamMode, setFrameReady
 * and setSelected only store state that the next refresh reads, and detaching from the window ends
 * the refresh thread until the view is attached again.
 */
package com.drarano.mydlink.fragment.view;


import com.drarano.mydlinkbaby.R;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.drarano.framework.nusp.model.CameraModels;
import com.drarano.framework.nusp.model.ProfileInfo;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.log.Logger;
import com.drarano.mydlink.model.ViewManager;
import com.drarano.mydlink.model.ViewManager.ViewMode;
import com.drarano.mydlink.model.ViewState;
import java.lang.ref.WeakReference;

public class MydlinkCamInfo extends FrameLayout {
	private static String TAG = "MydlinkCamInfo";
	/**
	 * Kept so the refresh loop can cast it to DialogHost; the view must be created with a context
	 * that implements DialogHost, or that cast throws on the refresh thread.
	 */
	private Context context;

	/**
	 * Ordinals travel as Message.what and are mapped back with values(), so only ordinals of this
	 * enum may be posted to the handler.
	 */
	private static enum InfoVisibility {
		SHOW_INFO, HIDE_INFO
	}

	private TextView devNameView, modelView, mydlinkNoView, resolutionView, typeView, frameRateView, bitRateView, audioView;
	private ViewState device;
	private ViewMode ipcamMode = ViewMode.Live;
	private boolean selected = false;
	/**
	 * Read only in Quad mode: while false, an online device shows placeholder rates of 0.0 instead
	 * of live values.
	 */
	private boolean frameReady = false;
	/**
	 * Audio text last written by updateQuadInfo; the row is rewritten only when the new text
	 * differs, and the show message resets this to "" so the next Quad refresh writes the row
	 * again.
	 */
	private String lastAudioState = "";

	public MydlinkCamInfo(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews(context);
	}

	private void initViews(Context context) {
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.cam_liveview_info, this);

		devNameView = (TextView) findViewById(R.id.txtDevName);
		modelView = (TextView) findViewById(R.id.txtModel);
		mydlinkNoView = (TextView) findViewById(R.id.txtMydlinkNo);
		resolutionView = (TextView) findViewById(R.id.txtResolution);
		typeView = (TextView) findViewById(R.id.txtType);
		frameRateView = (TextView) findViewById(R.id.txtFrameRate);
		bitRateView = (TextView) findViewById(R.id.txtBitRate);
		audioView = (TextView) findViewById(R.id.txtAudio);
	}

	public void setDevice(ViewState device) {
		this.device = device;
	}

	public void setIpcamMode(ViewMode mode) {
		this.ipcamMode = mode;
	}

	public void setFrameReady(boolean isReady) {
		this.frameReady = isReady;
	}

	/**
	 * Only records the flag that chooses the audio text; super.setSelected is not called, so the
	 * view's own selected state is left as it was.
	 */
	@Override
	public void setSelected(boolean value) {
		selected = value;
	}

	private boolean infoShown = false;
	/**
	 * Identity of the one thread allowed to keep refreshing; volatile so a worker sees a new value
	 * or null written from the UI thread and stops at its next loop check.
	 */
	private volatile Thread refreshThread;

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Resumes refreshing after reattachment when the info was shown, because detaching cut the
		// old thread loose.
		if (infoShown) {
			startRefreshThread();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Nulling the field fails the worker's identity check, so it ends after its current sleep
		// and at most one more posted refresh.
		refreshThread = null;
		super.onDetachedFromWindow();
	}

	/**
	 * Every call with true starts a refresh thread that replaces the previous one. Each thread stops
	 * once infoShown is false or it has been replaced, when its loop condition is next checked.
	 */
	public void setInfoShown(boolean value) {
		infoShown = value;
		if (!infoShown) {
			refreshThread = null;
			// Hiding leaves the texts as last written; they are shown again unchanged until the
			// next update.
			handler.sendMessage(handler.obtainMessage(InfoVisibility.HIDE_INFO.ordinal(), null));
		} else {
			handler.sendMessage(handler.obtainMessage(InfoVisibility.SHOW_INFO.ordinal(), null));
			startRefreshThread();
		}
	}

	// Refreshes the info on the UI thread every 2.5 seconds while it is shown
	private void startRefreshThread() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				while (infoShown && refreshThread == Thread.currentThread()) {
					try {
						// An interrupt is logged and the loop goes on; only infoShown or a newer
						// thread stops it. The flag is checked before the sleep, so one more refresh can be
						// posted after hiding.
						Thread.sleep(2500);
					} catch (InterruptedException e) {
						e.printStackTrace();
						Logger.error(TAG, "startThread", "Exception: " + e.getMessage());
					}

					((DialogHost) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// ipcamMode is read when the posted task runs, not when it was posted,
							// so a mode change also applies to a task already queued.
							if (ipcamMode == ViewMode.Quad) {
								MydlinkCamInfo.this.updateQuadInfo();
							} else {
								MydlinkCamInfo.this.updateInfo();
							}
						}
					});
				}
			}
		});

		// Assigned before start() so the new thread's first loop check sees itself as current;
		// assigning afterwards could let it exit at once.
		refreshThread = t;
		t.start();
	}

	/**
	 * Writes every row. In Quad mode, an offline device gets its name, model and number with N/A
	 * elsewhere. An online device whose frame is not ready gets its resolution and type, with 0.0
	 * rates and N/A audio. Both cases return early. Everything else falls through to the full
	 * path, which adds the NVR type rule and live audio, frame rate and bit rate.
	 */
	private void updateInfo() {
		if (device != null) {
			try {
				if (ipcamMode == ViewMode.Quad) {
					if (!device.isOnline()) {
						// Null or empty names become "", so the row reads ": " rather than ":
						// null".
						final String name = TextUtils.isEmpty(device.getName()) ? "" : device.getName();
						devNameView.setText(": " + name);

						final String model = TextUtils.isEmpty(device.getModelName()) ? "" : device.getModelName();
						modelView.setText(": " + model);

						// The concatenated string is never empty, so only a zero number hides the
						// row. A non-zero number makes the row visible again.
						if (TextUtils.isEmpty("" + device.getMydlinkNo()) || device.getMydlinkNo() == 0) {
							mydlinkNoView.setVisibility(View.GONE);
						} else {
							final String mno = String.valueOf(device.getMydlinkNo());
							mydlinkNoView.setText(": " + mno);
							mydlinkNoView.setVisibility(View.VISIBLE);
						}
						resolutionView.setText(": N/A");
						typeView.setText(": N/A");
						frameRateView.setText(": N/A");
						bitRateView.setText(": N/A");
						audioView.setText(": N/A");
						return;
					} else if (!frameReady) {
						final String name = TextUtils.isEmpty(device.getName()) ? "" : device.getName();
						devNameView.setText(": " + name);

						final String model = TextUtils.isEmpty(device.getModelName()) ? "" : device.getModelName();
						modelView.setText(": " + model);

						if (TextUtils.isEmpty("" + device.getMydlinkNo()) || device.getMydlinkNo() == 0) {
							mydlinkNoView.setVisibility(View.GONE);
						} else {
							final String mno = String.valueOf(device.getMydlinkNo());
							mydlinkNoView.setText(": " + mno);
							mydlinkNoView.setVisibility(View.VISIBLE);
						}

						if (TextUtils.isEmpty(device.getResolutionText())) {
							resolutionView.setText(": ");
						} else {
							resolutionView.setText(": " + device.getResolutionText());
						}

						// Only camera devices set a type here; for any other kind the row keeps
						// whatever it showed before.
						if (device.getDeviceKind() == CameraModels.DeviceKind.CAMERA_DEVICE) {
							final ProfileInfo info = device.getProfileInfo();
							if (info != null) {
								typeView.setText(": " + info.getProfileType());
							} else {
								// A camera without profile info is shown as H264.
								typeView.setText(": H264");
							}
						}
						frameRateView.setText(": 0.0fps");
						bitRateView.setText(": 0.0kbps");
						audioView.setText(": N/A");
						return;
					}
				}

				final String name = TextUtils.isEmpty(device.getName()) ? "" : device.getName();
				devNameView.setText(": " + name);

				final String model = TextUtils.isEmpty(device.getModelName()) ? "" : device.getModelName();
				modelView.setText(": " + model);

				if (TextUtils.isEmpty("" + device.getMydlinkNo()) || device.getMydlinkNo() == 0) {
					mydlinkNoView.setVisibility(View.GONE);
				} else {
					final String mno = String.valueOf(device.getMydlinkNo());
					mydlinkNoView.setText(": " + mno);
					mydlinkNoView.setVisibility(View.VISIBLE);
				}

				if (TextUtils.isEmpty(device.getResolutionText())) {
					resolutionView.setText(": ");
				} else {
					resolutionView.setText(": " + device.getResolutionText());
				}

				if (device.getDeviceKind() == CameraModels.DeviceKind.CAMERA_DEVICE) {
					final ProfileInfo info = device.getProfileInfo();
					if (info != null) {
						typeView.setText(": " + info.getProfileType());
					} else {
						typeView.setText(": H264");
					}
				} else if (device.getDeviceKind() == CameraModels.DeviceKind.NVR_DEVICE) {
					// these model codes stream H264, all others MJPEG
					if (device.getModelCode() == 5 || device.getModelCode() == 10
							|| device.getModelCode() == 3 || device.getModelCode() == 160) {
						typeView.setText(": H264");
					} else {
						typeView.setText(": MJPEG");
					}
				}

				final String audioState;

				CameraModels.ModelType state = device.getConnectionState();
				// STATE_NORMAL shows on only for the selected view while ViewManager's relay flag
				// is false; e.g. a selected view with the flag true shows off, as does any
				// unselected view. A timeout shows the TimeOut string and any other state shows
				// N/A.
				if (state == CameraModels.ModelType.STATE_NORMAL) {
					if (selected) {
						if(ViewManager.getRelayFlag()){
							audioState = getResources().getString(R.string.off_upper);
						}else{
							audioState = getResources().getString(R.string.on_upper);
						}
					} else {
						audioState = getResources().getString(R.string.off_upper);
					}
				} else if (state == CameraModels.ModelType.STATE_TIMEOUT) {
					audioState = getResources().getString(R.string.TimeOut);
				} else {
					audioState = "N/A";
				}

				audioView.setText(": " + audioState);
				// Rates are printed exactly as the device reports them, followed by the unit.
				frameRateView.setText(": " + device.getFrameRate() + "fps");
				bitRateView.setText(": " + device.getBitRate() + "kbps");
			} catch (Exception e) {
				e.printStackTrace();
				Logger.error(TAG, "updateInfo", "Exception: " + e.getMessage());
			}
		}
	}

	/**
	 * Light Quad refresh that uses the same audio rule as updateInfo. It leaves name, model,
	 * number, resolution and type as the last full updateInfo set them.
	 */
	private void updateQuadInfo() {
		if (device != null) {
			try {
				final String audioState;

				CameraModels.ModelType state = device.getConnectionState();
				if (state == CameraModels.ModelType.STATE_NORMAL) {
					if (selected) {
						if(ViewManager.getRelayFlag())
						audioState = getResources().getString(R.string.off_upper);
						else
						audioState = getResources().getString(R.string.on_upper);
					} else {
						audioState = getResources().getString(R.string.off_upper);
					}
				} else if (state == CameraModels.ModelType.STATE_TIMEOUT) {
					audioState = getResources().getString(R.string.TimeOut);
				} else {
					audioState = "N/A";
				}

				// Skips the audio setText when the text has not changed since the last Quad
				// refresh.
				if (!lastAudioState.equals(audioState)) {
					audioView.setText(": " + audioState);
					lastAudioState = audioState;
				}

				frameRateView.setText(": " + device.getFrameRate() + "fps");
				bitRateView.setText(": " + device.getBitRate() + "kbps");
			} catch (Exception e) {
				e.printStackTrace();
				Logger.error(TAG, "updateInfo", "Exception: " + e.getMessage());
			}
		}
	}

	/**
	 * Created during construction, so it runs messages on the looper of the thread that built the
	 * view.
	 */
	private final InfoHandler handler = new InfoHandler(this);

	private static class InfoHandler extends Handler {
		/**
		 * Weak so queued messages do not keep the view reachable; once the view is collected a
		 * message does nothing.
		 */
		private final WeakReference<MydlinkCamInfo> infoRef;

		public InfoHandler(MydlinkCamInfo info) {
			infoRef = new WeakReference<MydlinkCamInfo>(info);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				MydlinkCamInfo info = infoRef.get();
				if (info != null) {
					InfoVisibility v = InfoVisibility.values()[msg.what];

					if (v == InfoVisibility.SHOW_INFO) {
						if (info.getVisibility() != View.VISIBLE) {
							info.setVisibility(View.VISIBLE);
						}
						// In Quad mode the show message does one full update, since Quad refreshes
						// skip name, model, number, resolution and type; clearing lastAudioState
						// then makes the next Quad refresh rewrite audio.
						if (info.ipcamMode == ViewMode.Quad) {
							info.updateInfo();
							info.lastAudioState = "";
						}
					} else if (v == InfoVisibility.HIDE_INFO) {
						if (info.getVisibility() != View.INVISIBLE) {
							info.setVisibility(View.INVISIBLE);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.error(TAG, "myHandler", "Exception: " + e.getMessage());
			}

			super.handleMessage(msg);
		}
	}
}
