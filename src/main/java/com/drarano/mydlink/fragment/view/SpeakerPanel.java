package com.drarano.mydlink.fragment.view;


import com.drarano.mydlinkbaby.R;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import com.drarano.connection.ApiFactory;
import com.drarano.framework.camera.AudioController;
import com.drarano.framework.camera.CommandFacade;
import com.drarano.framework.http.ConnectionConfig;
import com.drarano.mydlink.model.AppState;
import com.drarano.mydlink.model.CameraConfig;
import com.drarano.mydlink.model.MessageType;
import com.drarano.mydlink.model.ViewState;
import java.lang.ref.WeakReference;
import java.util.Map;

public class SpeakerPanel extends FrameLayout {
	private static String logTag = "SpeakerPanel";
	private ViewState camera;
	private CommandFacade speakerApi;
	private ProgressBar spinner;
	private SeekBar volumeBar;
	private ImageView volumeOffIcon;
	private ImageView volumeOnIcon;
	private CameraConfig deviceConfig;
	private ConnectionConfig.Protocol authMode;
	private Context context;
	private final VolumeHandler handler = new VolumeHandler(this);
	private AppState device;

	public SpeakerPanel(Context context) {
		super(context);
		this.context = context;
	}

	public SpeakerPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public void bind(AppState newDevice, ConnectionConfig.Protocol authMode) {
		this.device = newDevice;
		this.authMode = authMode;
		removeAllViewsInLayout();
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.view_speakerpanel, this);

		spinner = (ProgressBar) findViewById(R.id.spinnerSpeaker);
		volumeBar = (SeekBar) findViewById(R.id.seekbarVolume);
		volumeOffIcon = (ImageView) findViewById(R.id.imgVolumeOff);
		volumeOnIcon = (ImageView) findViewById(R.id.imgVolumeOn);
		volumeBar.setOnSeekBarChangeListener(new VolumeChangeListener());
		refresh();
	}

	/**
	 * Load the remote state information onto the view and set it into a safe state to prevent the 
	 * user changing the state until a successful load is completed. 
	 */
	private void refresh() {
		camera = this.device.getDevice();
		deviceConfig = this.device.getConfig();
		speakerApi = ApiFactory.getClientFactory().getCommandFacade(camera.getMacAddress());

		// Update the view
		spinner.setVisibility(View.VISIBLE);
		setControlEnabled(volumeBar, false);
		fetchVolume();
	}

	private void fetchVolume() {
		// Use the stored volume if present, otherwise request it from the camera
		if (deviceConfig != null && deviceConfig.schedule != null) { 
			if (deviceConfig.schedule.getMetadata() != null
					&& deviceConfig.schedule.getMetadata().size() != 0) {
				volumeBar.setProgress(deviceConfig.schedule.getVolume());
				spinner.setVisibility(View.INVISIBLE);
				setControlEnabled(volumeBar, true);
			} else {
				setControlEnabled(volumeBar, false);
				if (speakerApi != null) {
					speakerApi.getSpeaker(new AudioController.MapCallback() {
						@Override
						public void onMap(Map<String, String> values) {
							if (values != null) {
								deviceConfig.schedule.setMetadata(values);
								handler.sendMessage(handler.obtainMessage(0, MessageType.SPEAKER_VOLUME));
							} else {
								handler.sendMessage(handler.obtainMessage(1, MessageType.SPEAKER_SET_VOLUME));
							}
						}
					});
					speakerApi.setAuthType(authMode);
				}
			}
		}
	}

	/**
	 * Update the control state
	 */
	@SuppressLint("Range")
	private void setControlEnabled(Object view, Boolean isEnabled) {
		if (view != null) {
			if (view instanceof ImageView) {
				ImageView imageView = (ImageView) view;
				imageView.getBackground().setAlpha(isEnabled ? 255 : 102);
				imageView.setEnabled(isEnabled);
			} else if (view instanceof SeekBar) {
				SeekBar seekBar = (SeekBar) view;
				seekBar.setAlpha(isEnabled ? 1.0f : 0.4f);
				seekBar.setEnabled(isEnabled);
				volumeOffIcon.getBackground().setAlpha(isEnabled ? 255 : 102);
				volumeOnIcon.getBackground().setAlpha(isEnabled ? 255 : 102);
			}
		}
	}

	/** 
	 * Volume change listener will update the volume control when the end of a drag operation
	 * is detected.
	 */
	private class VolumeChangeListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar volumeBar, int progress, boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// NOOP
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int volume = seekBar.getProgress();
			// Not ideal method of checking if the value has changed
			Map<String, String> values = deviceConfig.schedule.getMetadata();
			if (values == null || Integer.parseInt(values.get(AudioController.volumeKey)) != volume) {
				volume = snapToStep(volume);
				final int newVolume = volume;

				if (speakerApi != null) {
					spinner.setVisibility(View.VISIBLE);
					seekBar.setEnabled(false);
					speakerApi.setSpeakerVolume(newVolume, new AudioController.BooleanCallback() {
						@Override
						public void onResult(boolean isSuccessful) {
							if (!isSuccessful) {
								handler.sendMessage(handler.obtainMessage(0, MessageType.SPEAKER_SET_VOLUME));
							} else {
								// Update the schedule config object volume tag on success.
								Map<String, String> values = deviceConfig.schedule.getMetadata();
								if (values != null && values.size() > 0) {
									values.put(AudioController.volumeKey, String.valueOf(newVolume));
									deviceConfig.schedule.setVolume(newVolume);
								}
								
								handler.sendMessage(handler.obtainMessage(1, MessageType.SPEAKER_SET_VOLUME));
							}
						}
					});
					
				}

			}
		}

		private int snapToStep(int volume) {
			// Zero and the maximum stay as they are, other values snap to a multiple of ten
			if (volume != 0 && volume != 100) {
				volume = Math.round(volume / 10.0f) * 10;
			}
			return volume;
		}
	}

	/**
	 * Remove callbacks on view destruction
	 */
	public void release() {
		if (handler != null)
			handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Handler for UI thread interaction
	 */
	private static class VolumeHandler extends Handler {
		private final WeakReference<SpeakerPanel> panelRef;

		public VolumeHandler(SpeakerPanel panel) {
			panelRef = new WeakReference<SpeakerPanel>(panel);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				if (msg.obj == null)
					return;

				SpeakerPanel panel = panelRef.get();
				if(panel != null){
					// UI actions
					switch( (MessageType)msg.obj) {
					case SPEAKER_VOLUME:
						// Update the UI based on callback
						panel.restoreVolume();
						break;
					case SPEAKER_SET_VOLUME:
						panel.spinner.setVisibility(View.INVISIBLE);
						if (msg.what == 1){
							// Success
							panel.setControlEnabled(panel.volumeBar, true);
						} else {
							// Set error
							Toast.makeText(panel.context, R.string.push_notification_error_msg, Toast.LENGTH_SHORT).show();
							panel.setControlEnabled(panel.volumeBar, true);
							panel.restoreVolume();
						}
						break;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			super.handleMessage(msg);
		}
	}

	/**
	 * Restore the view volume control to what is saved in the config
	 */
	private void restoreVolume() {
		// Restore the volume setting on the control
		Map<String, String> values = deviceConfig.schedule.getMetadata();
		if (values == null || values.size() == 0) return;
		
		int volume = 0;
		// The stored volume is only used if the speaker is enabled
		if (values.get(AudioController.enableKey).equals("yes")){
			volume = Integer.parseInt(values.get(AudioController.volumeKey));
		}
		
		volumeBar.setProgress(volume);
		deviceConfig.schedule.setVolume(volume);
		spinner.setVisibility(View.INVISIBLE);
		setControlEnabled(volumeBar, true);
	}
}
