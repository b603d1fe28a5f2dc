/*
 * Drives a camera's lullaby controls: it lists built-in or SD-card music, starts and stops
 * playback, cycles the timer and loop modes, and sets the volume. bind must be called first; it
 * inflates the layout, wires the listeners and calls loadState, which reads the device objects and
 * the saved mode, then calls updateView to fetch whatever the schedule lacks. Camera requests
 * answer through callbacks that post MessageType messages to PanelHandler, which applies the UI
 * change on the Looper of the thread that built the panel. The schedule inside deviceState is the
 * shared state: clicks and callbacks write it, and the update methods read it back. The music mode
 * and the last chosen file are kept per camera in SharedPreferences, keyed by the device id
 * without colons and in lower case.
 */
package com.drarano.mydlink.fragment.view;


import com.drarano.mydlinkbaby.R;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.drarano.connection.ApiFactory;
import com.drarano.framework.camera.AudioController;
import com.drarano.framework.camera.CommandFacade;
import com.drarano.framework.camera.DeviceInfoController;
import com.drarano.framework.http.ConnectionConfig;
import com.drarano.framework.http.Result;
import com.drarano.framework.http.ResultCallback;
import com.drarano.framework.nusp.model.CameraModels;
import com.drarano.framework.nusp.model.CameraVendor;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.CustomDialog.DialogConfig;
import com.drarano.framework.ui.dialog.CustomDialog.EditTextListener;
import com.drarano.framework.ui.dialog.CustomDialog.ViewEventListener;
import com.drarano.mydlink.model.AppState;
import com.drarano.mydlink.model.CameraConfig;
import com.drarano.mydlink.model.MessageType;
import com.drarano.mydlink.model.PlaybackSettings;
import com.drarano.mydlink.model.ViewState;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One onClick serves all five image buttons and dispatches on the clicked view's id.
 */
public class LullabyPanel extends FrameLayout implements View.OnClickListener {
	@SuppressWarnings("unused")
	private static String TAG = "LullabyPanel";
	/**
	 * The constructor's Context, used for preferences, string resources, toasts and dialogs.
	 */
	public Context context;

	private ImageView sysMusicButton;
	private ImageView sdMusicButton;
	private ProgressBar progressSpinner;
	private TextView nameText;
	private ImageView timerButton;
	private ImageView playButton;
	private ImageView loopButton;
	private SeekBar volumeSeekBar;
	private ImageView volumeOffIcon;
	private ImageView volumeOnIcon;

	/**
	 * Read from the "CAMDATA" preferences in loadState, defaulting to 0.
	 */
	private int lullabyIndex = 0;
	/**
	 * Set when a list button is clicked before its list is loaded; refreshControls opens the
	 * dialog once the list arrives, and the show method clears the flag.
	 */
	private boolean showSysListPending = false;
	private boolean showSdListPending = false;
	/**
	 * Every callback funnels its UI work through this handler so widget changes run on the
	 * handler's Looper.
	 */
	private final PanelHandler panelHandler = new PanelHandler(this);
	/**
	 * Display names parsed from the entries; the text before the first "|" of each entry.
	 */
	private ArrayList<String> sysMusicNames = new ArrayList<String>();
	private ArrayList<String> sdMusicNames = new ArrayList<String>();
	/**
	 * Built once from the names list; each map has a single "text" key such as "1. name", bound to
	 * the dialog row's text view.
	 */
	private ArrayList<HashMap<String, Object>> sysMusicItems;
	private ArrayList<HashMap<String, Object>> sdMusicItems;
	/**
	 * Kept in fields so the item and close listeners inside each dialog can cancel it.
	 */
	CustomDialog sysMusicDialog;
	CustomDialog sdMusicDialog;
	private CustomDialog messageDialog;

	private ViewState camera;
	private CameraModels.ModelInfo deviceInfo;
	private CommandFacade cameraApi;
	private ConnectionConfig.Protocol requestMode;
	private AppState device;
	private SharedPreferences cameraPrefs;
	private CameraConfig deviceState;

	/**
	 * The two preference file names hold one entry per camera: the play mode and the last chosen
	 * file name.
	 */
	private final String modePrefName = "music_mode";
	private final String namePrefName = "music_name";
	private final String systemMode = "system";
	private final String sdcardMode = "sdcard";
	/**
	 * Defaults to the system list until loadState reads the saved mode for this camera.
	 */
	private String musicMode = systemMode;

	public LullabyPanel(Context context) {
		super(context);
		this.context = context;
	}

	public LullabyPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * Precondition: device must be non-null, because loadState reads its device and config at
	 * once. Removing the old views first lets bind be called again without stacking a second copy
	 * of the layout.
	 */
	public void bind(AppState device, ConnectionConfig.Protocol requestMode) {
		this.device = device;
		this.requestMode = requestMode;
		super.removeAllViewsInLayout();
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_lullabypanel, this);
		sysMusicButton = (ImageView) super.findViewById(R.id.imgSysMusicList);
		sdMusicButton = (ImageView) super.findViewById(R.id.imgSdMusicList);
		progressSpinner = (ProgressBar) super.findViewById(R.id.spinner);
		nameText = (TextView) super.findViewById(R.id.textName);
		timerButton = (ImageView) super.findViewById(R.id.imgLullabyTimer);
		playButton = (ImageView) super.findViewById(R.id.imgLullabyPlay);
		loopButton = (ImageView) super.findViewById(R.id.imgLullabyLoop);
		volumeSeekBar = (SeekBar) super.findViewById(R.id.seekbarVolume);
		volumeOffIcon = (ImageView) super.findViewById(R.id.imgVolumeOff);
		volumeOnIcon = (ImageView) super.findViewById(R.id.imgVolumeOn);

		sdMusicButton.setOnClickListener(this);
		sysMusicButton.setOnClickListener(this);
		timerButton.setOnClickListener(this);
		playButton.setOnClickListener(this);
		loopButton.setOnClickListener(this);
		// Only touch release is acted on by the listener, so a drag sends one volume request, not
		// one per step.
		volumeSeekBar.setOnSeekBarChangeListener(new VolumeChangeListener());
		loadState();
	}

	/**
	 * Every control starts dimmed and disabled; updateView and the handler messages enable them as
	 * the data arrives. The SD button is hidden outright when the model has no SD card slot, and
	 * later code checks supportsSdCard before touching it.
	 */
	private void loadState() {
		cameraPrefs = context.getSharedPreferences("CAMDATA", Context.MODE_PRIVATE);
		lullabyIndex = cameraPrefs.getInt("lullabyindex", 0);
		this.camera = device.getDevice();
		this.deviceState = device.getConfig();
		// The command facade is looked up by the camera's MAC address; every device call below
		// goes through it and is skipped when it is null.
		this.cameraApi = ApiFactory.ApiClientFactory.getInstance().getCommandFacade(camera.getMacAddress());
		// Restores the mode saved for this camera, so a camera last used with the SD list reopens
		// in SD mode.
		musicMode = getMusicMode(context, camera.getDeviceId());

		// The model info decides SD support; the camera's flag picks the alternate record over the
		// default one.
		if (camera.usesAlternateModelInfo())
			this.deviceInfo = camera.alternateModelInfo;
		else
			this.deviceInfo = camera.modelInfo;

		sysMusicButton.setVisibility(View.VISIBLE);
		if (!deviceInfo.supportsSdCard) {
			sdMusicButton.setVisibility(View.GONE);
		} else {
			sdMusicButton.setVisibility(View.VISIBLE);
			setViewEnabled(sdMusicButton, false);
		}

		setViewEnabled(sysMusicButton, false);
		setViewEnabled(playButton, false);
		setViewEnabled(loopButton, false);
		setViewEnabled(volumeSeekBar, false);
		updateView();
	}

	private void updateView() {
		// Without a schedule there is nothing to show, and the controls stay disabled as loadState
		// left them.
		if (deviceState == null || deviceState.schedule == null)
			return;

		// An empty list in the current mode triggers a fetch: system mode requests the list
		// directly, SD mode first checks the card, and a mounted card leads to getSdMusicList.
		List<String> musicList = getMusicList();
		if (musicMode.equals(systemMode)) {
			if (musicList == null || musicList.size() == 0) {
				// none music list
				// show loading
				getSysMusicList();
			} else {
				progressSpinner.setVisibility(View.GONE);
				setViewEnabled(sysMusicButton, true);
				if (deviceInfo.supportsSdCard)
					setViewEnabled(sdMusicButton, true);
				setViewEnabled(loopButton, true);
			}
		} else {
			if (musicList == null || musicList.size() == 0) {
				// none music list
				// show loading
				getSDCardStatus();
			} else {
				progressSpinner.setVisibility(View.GONE);
				setViewEnabled(sdMusicButton, true);
				setViewEnabled(sysMusicButton, true);
				setViewEnabled(loopButton, true);
			}
		}

		Map<String, String> metaData = deviceState.schedule.getMetadata();
		// Missing volume data is requested from the device; the callback stores the settings on
		// the schedule and posts LULLABY_VOLUME so refreshVolume runs on the handler's thread.
		if (metaData == null || metaData.size() == 0) {
			setViewEnabled(volumeSeekBar, false);

			if (cameraApi != null) {
				cameraApi.getVolumeSettings(new AudioController.MapCallback() {
					@Override
					public void onMap(Map<String, String> settings) {
						if (settings != null) {
							deviceState.schedule.setMetadata(settings);
							panelHandler
									.sendMessage(panelHandler.obtainMessage(0,
											MessageType.LULLABY_VOLUME));
						}
					}
				});
			}
		} else {
			// Cached metadata means the schedule's volume is current, so the seek bar is filled
			// without a request.
			volumeSeekBar.setProgress(deviceState.schedule.getVolume());
			setViewEnabled(volumeSeekBar, true);
		}

		// Unknown play status: ask the device whether music is playing
		if (!deviceState.schedule.isRecordingOn()) {
			setViewEnabled(playButton, false);
			if (cameraApi != null) {
				// The protocol is switched only around the listener registration: HTTPS for NIPCA
				// and APPRO vendors, HTTP for others, and restored to requestMode right after.
				if (camera != null
						&& (camera.getVendor() == CameraVendor.NIPCA || camera
								.getVendor() == CameraVendor.APPRO)) {
					cameraApi
							.applyProtocol(ConnectionConfig.Protocol.ONLY_HTTPS);
				} else {
					cameraApi
							.applyProtocol(ConnectionConfig.Protocol.ONLY_HTTP);
				}

				cameraApi
						.setDeviceInfoListener(new DeviceInfoController.DeviceInfoMapListener(){
                            @Override
                            public void onResult(
                                    Map<String, String> deviceInfo) {
                                if (deviceInfo != null) {
                                    // An "on" value posts what 1 and any other value posts what 0
                                    // to setPlaying; a missing key posts nothing, and the play
                                    // button stays disabled.
                                    String playing_music = deviceInfo.get("playing_music");
                                    if (playing_music != null) {
                                        if (playing_music.equals("on")) {
                                            panelHandler.sendMessage(panelHandler.obtainMessage(1, MessageType.LULLABY_PLAYSTATUS));
                                        } else {
                                            panelHandler.sendMessage(panelHandler.obtainMessage(0, MessageType.LULLABY_PLAYSTATUS));
                                        }
                                    }
                                }
                            }});
				cameraApi.applyProtocol(requestMode);
			}
		} else {
			// Once the play status is known it is taken from the schedule instead of the device,
			// and the button shows stop while playing.
			if (deviceState.schedule.isEnabled()) {
				playButton
						.setBackgroundResource(R.drawable.btn_lullaby_stop);
				nameText.setText(R.string.txt_play_status);
			} else {
				playButton
						.setBackgroundResource(R.drawable.btn_lullaby_play);
				nameText.setText("");
			}
			setViewEnabled(playButton, true);
		}

		// The timer and loop state are applied through the handler rather than directly. indexOf
		// gives -1 for a value not in the table, and setTimer and setLoopMode have no case for -1,
		// so the buttons keep their current look.
		List<String> playTimes = Arrays.asList(PlaybackSettings.DURATIONS);
		int y = playTimes.indexOf(deviceState.schedule.getDuration());
		panelHandler.sendMessage(panelHandler.obtainMessage(y,
				MessageType.LULLABY_TIMER));

		List<String> loopModes = Arrays.asList(PlaybackSettings.LOOP_MODES);
		y = loopModes.indexOf(deviceState.schedule.getLoopMode());
		panelHandler
				.sendMessage(panelHandler.obtainMessage(y, MessageType.LULLABY_LOOP));
	}

	/**
	 * System mode reads the file name list and SD mode reads the selected files list; callers
	 * treat null and empty alike as not loaded.
	 */
	private List<String> getMusicList() {
		if (musicMode.equals(systemMode)) {
			return deviceState.schedule.getFileNames();
		} else {
			return deviceState.schedule.getSelectedFiles();
		}
	}

	/**
	 * Shows or hides the spinner and sets all controls to the opposite of loading. The play icon
	 * is reset to play only when the schedule is not playing, so a running lullaby keeps its stop
	 * icon. Exceptions, such as a missing deviceState, are printed rather than thrown.
	 */
	private void setLoading(boolean loading) {
		try {
			if (!deviceState.schedule.isEnabled())
				playButton
						.setBackgroundResource(R.drawable.btn_lullaby_play);
			if (loading) {
				nameText.setText("");
				progressSpinner.setVisibility(View.VISIBLE);
			} else {
				progressSpinner.setVisibility(View.GONE);
			}
			setViewEnabled(sysMusicButton, !loading);
			if (deviceInfo.supportsSdCard)
				setViewEnabled(sdMusicButton, !loading);
			setViewEnabled(playButton, !loading);
			setViewEnabled(loopButton, !loading);
			setViewEnabled(volumeSeekBar, loading ? false : true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Drops every queued message and callback so nothing scheduled for this panel runs after the
	 * owner lets it go.
	 */
	public void release() {
		if (panelHandler != null) {
			panelHandler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * Re-enables the controls after a music list was loaded and opens a
	 * pending list dialog.
	 */
	private void refreshControls() {
		progressSpinner.setVisibility(View.GONE);
		setViewEnabled(sysMusicButton, true);
		if (deviceInfo.supportsSdCard)
			setViewEnabled(sdMusicButton, true);
		setViewEnabled(playButton, true);
		setViewEnabled(loopButton, true);
		setViewEnabled(volumeSeekBar, true);
		// A list requested by a button click is shown here, once loading has finished.
		if (showSysListPending)
			showSysMusicDialog();
		if (showSdListPending)
			showSdMusicDialog();
		if (deviceState.schedule.isEnabled()) {
			nameText.setText(R.string.txt_play_status);
		} else {
			nameText.setText("");
		}
	}

	/**
	 * Only changes the UI and re-enables the controls; unlike setPlaying it does not write the
	 * schedule, since the item click callbacks already did.
	 */
	private void updatePlayButton(boolean playing) {
		if (playing) {
			playButton.setBackgroundResource(R.drawable.btn_lullaby_stop);
			nameText.setText(R.string.txt_play_status);
		} else {
			playButton.setBackgroundResource(R.drawable.btn_lullaby_play);
			nameText.setText("");
		}
		progressSpinner.setVisibility(View.GONE);
		setViewEnabled(sysMusicButton, true);
		if (deviceInfo.supportsSdCard)
			setViewEnabled(sdMusicButton, true);
		setViewEnabled(playButton, true);
		setViewEnabled(loopButton, true);
		setViewEnabled(volumeSeekBar, true);
	}

	/**
	 * Besides the icon, this stores the play state on the schedule and marks the status known, so
	 * the next updateView uses the schedule instead of asking the device again.
	 */
	private void setPlaying(boolean playing) {
		if (playing) {
			playButton
					.setBackgroundResource(R.drawable.btn_lullaby_stop);
			nameText.setText(R.string.txt_play_status);
		} else {
			playButton
					.setBackgroundResource(R.drawable.btn_lullaby_play);
			nameText.setText("");
		}
		deviceState.schedule.setEnabled(playing);
		deviceState.schedule.setRecordingOn(true);
		setViewEnabled(playButton, true);
	}

	/**
	 * The enable entry must be "yes" for the stored level to count; for example "yes" with a
	 * volume entry of "70" sets progress 70, while any other enable value shows 0. The result is
	 * written back to the schedule.
	 */
	private void refreshVolume() {
		Map<String, String> settings = deviceState.schedule.getMetadata();
		if (settings != null && settings.size() != 0) {
			int volume = 0;
			String enabled = settings.get(AudioController.enableKey);
			if (!enabled.equals("yes")) {
				volume = 0;
			} else {
				String volumeValue = settings.get(AudioController.volumeKey);
				volume = Integer.parseInt(volumeValue);
			}
			volumeSeekBar.setProgress(volume);
			deviceState.schedule.setVolume(volume);
			setViewEnabled(volumeSeekBar, true);
		}
	}

	/**
	 * Indexes 0 to 4 map to a button image and a duration string, with 4 meaning the full
	 * "99:59:59" setting; any other index changes nothing.
	 */
	private void setTimer(int timerIndex) {
		switch (timerIndex) {
		case 0:
			timerButton
					.setBackgroundResource(R.drawable.btn_lullaby_timer_15);
			setTimerDuration("00:15:00");
			break;
		case 1:
			timerButton
					.setBackgroundResource(R.drawable.btn_lullaby_timer_30);
			setTimerDuration("00:30:00");
			break;
		case 2:
			timerButton
					.setBackgroundResource(R.drawable.btn_lullaby_timer_45);
			setTimerDuration("00:45:00");
			break;
		case 3:
			timerButton
					.setBackgroundResource(R.drawable.btn_lullaby_timer_60);
			setTimerDuration("00:60:00");
			break;
		case 4:
			timerButton
					.setBackgroundResource(R.drawable.btn_lullaby_timer_full);
			setTimerDuration("99:59:59");
			break;
		}
	}

	/**
	 * Restarts playback only when the duration really changes and music is playing, so the device
	 * picks up the new timer; re-applying the current value sends nothing.
	 */
	private void setTimerDuration(String time) {
		if (!time.equals(deviceState.schedule.getDuration())) {
			deviceState.schedule.setDuration(time);
			if (deviceState.schedule.isEnabled()) {
				startPlayback();
			}
		}
	}

	/**
	 * The two play-once modes disable the timer button, because getPlayParams sends a zero timer
	 * for them; the two looping modes enable it.
	 */
	private void setLoopMode(int loopIndex) {
		switch (loopIndex) {
		case 0:
			// All music with No Loop
			loopButton
					.setBackgroundResource(R.drawable.btn_lullaby_loop_allonce);
			setViewEnabled(timerButton, false);
			setLoopValue("loop_allonce");
			break;
		case 1:
			// Single music with No Loop
			loopButton
					.setBackgroundResource(R.drawable.btn_lullaby_loop_singleonce);
			setViewEnabled(timerButton, false);
			setLoopValue("loop_singleonce");
			break;
		case 2:
			// All music loop
			loopButton
					.setBackgroundResource(R.drawable.btn_lullaby_loop_all);
			setViewEnabled(timerButton, true);
			setLoopValue("loop_all");
			break;
		case 3:
			// Single music loop
			loopButton
					.setBackgroundResource(R.drawable.btn_lullaby_loop_single);
			setViewEnabled(timerButton, true);
			setLoopValue("loop_single");
			break;
		}
	}

	/**
	 * Same rule as setTimerDuration: only a changed mode with playback running sends a new play
	 * request.
	 */
	private void setLoopValue(String mode) {
		if (!mode.equals(deviceState.schedule.getLoopMode())) {
			deviceState.schedule.setLoopMode(mode);

			if (deviceState.schedule.isEnabled()) {
				startPlayback();
			}
		}
	}

	/**
	 * Maps the loop mode to the request fields: "all" modes send an empty file so the device plays
	 * its whole list, "single" modes send the current path, and only looping modes send the timer.
	 * For example loop_single with path "a b.mp3" and duration "00:30:00" gives file "a%20b.mp3"
	 * and timer "00:30:00". An unknown mode returns an empty map.
	 */
	private Map<String, Object> getPlayParams() {
		Map<String, Object> settingParams = new HashMap<String, Object>();
		String loopMode = deviceState.schedule.getLoopMode();
		String path = deviceState.schedule.getPath();
		path = Uri.encode(path);

		if (loopMode.equals("loop_allonce")) {
			settingParams.put("file", "");
			settingParams.put("timer", "00:00:00");
		} else if (loopMode.equals("loop_singleonce")) {
			settingParams.put("file", path);
			settingParams.put("timer", "00:00:00");
		} else if (loopMode.equals("loop_all")) {
			settingParams.put("file", "");
			settingParams.put("timer", deviceState.schedule.getDuration());
		} else if (loopMode.equals("loop_single")) {
			settingParams.put("file", path);
			settingParams.put("timer", deviceState.schedule.getDuration());
		}

		return settingParams;
	}

	/**
	 * The mode picks the request: playSystemMusic for the system list, playSdMusic for the card.
	 * Loading is shown first; on success the play status is posted before loading is cleared, so
	 * setLoading sees the schedule as playing and keeps the stop icon.
	 */
	private void startPlayback() {
		if (musicMode.equals(systemMode)) {
			// Start play system music
			panelHandler.sendMessage(panelHandler.obtainMessage(1,
					MessageType.LULLABY_VIEW_LOADING));
			Map<String, Object> settingParams = getPlayParams();
			if (cameraApi != null) {
				cameraApi.playSystemMusic(settingParams, new AudioController.MapCallback() {
					@Override
					public void onMap(Map<String, String> settings) {
						if (settings != null) {
							panelHandler.sendMessage(panelHandler.obtainMessage(
									1, MessageType.LULLABY_PLAYSTATUS));
							panelHandler.sendMessage(panelHandler.obtainMessage(
									0, MessageType.LULLABY_VIEW_LOADING));
						}
					}
				});
			}
		} else {
			// Start play sdcard music
			panelHandler.sendMessage(panelHandler.obtainMessage(1,
					MessageType.LULLABY_VIEW_LOADING));
			Map<String, Object> settingParams = getPlayParams();
			if (cameraApi != null) {
				cameraApi.playSdMusic(settingParams, new ResultCallback(){
                    @Override
                    public void onResult(Result result) {
                        // Success here needs HTTP status 200 and a non-null body; anything else
                        // posts no message.
                        if (result.status == 200 && result.data != null) {
                            panelHandler.sendMessage(panelHandler.obtainMessage(1, MessageType.LULLABY_PLAYSTATUS));
                            panelHandler.sendMessage(panelHandler.obtainMessage(0, MessageType.LULLABY_VIEW_LOADING));
                        }
                    }});
			}
		}
	}

	/**
	 * Loading is cleared whatever the outcome, but the play state is set to stopped only on status
	 * 200, so a failed stop keeps the stop icon.
	 */
	private void stopPlayback() {
		nameText.setText("");
		progressSpinner.setVisibility(View.VISIBLE);
		panelHandler.sendMessage(panelHandler.obtainMessage(1,
				MessageType.LULLABY_VIEW_LOADING));
		if (cameraApi != null) {
			cameraApi.stopMusic(new ResultCallback() {
                @Override
                public void onResult(Result result) {
                    if (result != null && result.status == 200) {
                        panelHandler.sendMessage(panelHandler.obtainMessage(0, MessageType.LULLABY_PLAYSTATUS));
                    }
                    panelHandler.sendMessage(panelHandler.obtainMessage(0, MessageType.LULLABY_VIEW_LOADING));
                }
            });

		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The schedule's enabled flag decides whether the button stops or starts playback.
		if (id == R.id.imgLullabyPlay) {
			// Play button
			if (deviceState.schedule.isEnabled()) {
				// Stop
				stopPlayback();
			} else {
				// Play
				startPlayback();
			}
		} else if (id == R.id.imgLullabyTimer) {
			// 15 mins -> 30 mins -> 45 mins -> 60 mins -> Full.
			List<String> playTimes = Arrays.asList(PlaybackSettings.DURATIONS);
			// Steps to the next duration and wraps: with five entries, index 4 gives (4 + 1) % 5 =
			// 0. A duration not in the table gives -1 + 1 = 0, the first entry.
			int index = (playTimes.indexOf(deviceState.schedule.getDuration()) + 1)
					% PlaybackSettings.DURATIONS.length;
			panelHandler.sendMessage(panelHandler.obtainMessage(index,
					MessageType.LULLABY_TIMER));

		} else if (id == R.id.imgLullabyLoop) {
			// Loop Modes: A->S->Aloop->Sloop
			List<String> loopModes = Arrays.asList(PlaybackSettings.LOOP_MODES);
			// Same wrap-around as the timer, over the loop mode table.
			int index = (loopModes.indexOf(deviceState.schedule
					.getLoopMode()) + 1) % PlaybackSettings.LOOP_MODES.length;
			panelHandler.sendMessage(panelHandler.obtainMessage(index,
					MessageType.LULLABY_LOOP));
		} else if (id == R.id.imgSysMusicList) {
			// System album list
			List<String> sysMusic = deviceState.schedule.getFileNames();
			// The flag is set before any fetch, so a list that still has to load opens its dialog
			// from refreshControls when it arrives.
			showSysListPending = true;
			if (sysMusic == null || sysMusic.size() == 0
					|| sysMusicItems == null) {
				getSysMusicList();
			} else {
				showSysMusicDialog();
			}
		} else if (id == R.id.imgSdMusicList) {
			// SDCard album list
			List<String> sdMusic = deviceState.schedule.getSelectedFiles();
			showSdListPending = true;
			if (sdMusic == null || sdMusic.size() == 0 || sdMusicItems == null) {
				getSDCardStatus();
			} else {
				showSdMusicDialog();
			}
		}
	}

	/**
	 * Image views get their background alpha set to 255 or 102, and the seek bar gets 1.0 or 0.4
	 * alpha and dims both volume icons with it. Other view types and null are ignored, and
	 * exceptions such as a view with no background are printed.
	 */
	@SuppressLint("Range")
	private void setViewEnabled(Object object, Boolean enabled) {
		if (object != null ) {
			try {
				if (object instanceof ImageView) {
					ImageView imgView = (ImageView) object;
					imgView.getBackground().setAlpha(enabled? 255 : 102);
					imgView.setEnabled(enabled);
				} else if (object instanceof SeekBar) {
					SeekBar seekBar = (SeekBar) object;
					seekBar.setAlpha(enabled? 1.0f : 0.4f);
					seekBar.setEnabled(enabled);
					volumeOffIcon.getBackground().setAlpha(enabled? 255 :102);
					volumeOnIcon.getBackground().setAlpha(enabled? 255: 102); 
				} 
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * With the SD list and its items already cached, the dialog opens at once and no request is
	 * sent.
	 */
	private void getSDCardStatus() {
		List<String> sdMusicList = deviceState.schedule.getSelectedFiles();
		if (sdMusicList != null && sdMusicList.size() != 0 && sdMusicItems != null) {
			showSdMusicDialog();
			return;
		}

		if (cameraApi != null) {
			panelHandler.sendMessage(panelHandler.obtainMessage(1,
					MessageType.LULLABY_VIEW_LOADING));
			cameraApi.getSdCardStatus(new ResultCallback() {
				@SuppressWarnings("unchecked")
				@Override
				public void onResult(Result result) {
					if (result != null && result.status == 200) {
						Map<String, String> data = (Map<String, String>) result.data;
						// The status is read from "sd_status" first and "status" second; any
						// non-null value other than "invalid" counts as a mounted card and leads
						// to getSdMusicList through LULLABY_UI_ACTION.
						String sdStatus = data.get("sd_status");
						if (sdStatus == null) {
							sdStatus = data.get("status");
						}
						if (sdStatus != null && !sdStatus.equals("invalid")) {
							// sd card mount success
							panelHandler.sendMessage(panelHandler.obtainMessage(
									1, MessageType.LULLABY_UI_ACTION));
						} else {
							// no sd card and mount fail
							panelHandler.sendMessage(panelHandler.obtainMessage(
									1, MessageType.LULLABY_ERROR_MESSAGE));
						}
					} else {
						// get sd status fail
						panelHandler.sendMessage(panelHandler.obtainMessage(1,
								MessageType.LULLABY_ERROR_MESSAGE));
					}
				}
			});
		}
	}

	/**
	 * Each entry is cut at the first "|" for its display name, so "Brahms|x" shows as "Brahms".
	 * The row maps are built only the first time, while the schedule keeps the full entries, which
	 * the item click later sends as the file. A null or empty list posts nothing.
	 */
	private void getSysMusicList() {
		if (cameraApi != null) {
			panelHandler.sendMessage(panelHandler.obtainMessage(1,
					MessageType.LULLABY_VIEW_LOADING));
			cameraApi.getSystemMusicList(new AudioController.MusicListCallback() {
				@Override
				public void onMusicList(List<String> list) {
					if (list == null || list.size() == 0)
						return;
					for (int i = 0; i < list.size(); i++) {
						String[] sysItem = list.get(i).split("\\|");
						String name = new String(sysItem[0]);
						sysMusicNames.add(name);
					}

					if (sysMusicItems == null) {
						sysMusicItems = new ArrayList<HashMap<String, Object>>();
						for (int i = 0; i < sysMusicNames.size(); i++) {
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("text", String.valueOf(i + 1) + ". "
									+ sysMusicNames.get(i));
							sysMusicItems.add(map);
						}
					}
					deviceState.schedule.setFileNames(list);
					panelHandler
							.sendMessage(panelHandler.obtainMessage(0,
									MessageType.LULLABY_MUSICLIST));
				}
			});
		}
	}

	/**
	 * Display system music selection dialog
	 */
	private void showSysMusicDialog() {
		// The adapter binds each map's "text" value to the row's text view.
		DialogItemAdapter adapter = new DialogItemAdapter(context,
				sysMusicItems,
				R.layout.custom_list_dialog_baseitem_lullaby,
				new String[] { "text" },
				new int[] { R.id.textView1 });
		sysMusicDialog = createListDialog(
				context,
				context.getString(R.string.close),
				context.getString(R.string.title_native_musiclist),
				adapter, new EditTextListener() {
					@Override
					public void onItemClick2(AdapterView<?> parent, View view,
							int pos, long id) {
						// The dialog closes and all controls are dimmed until the play request
						// answers.
						sysMusicDialog.cancel();
						nameText.setText("");
						progressSpinner.setVisibility(View.VISIBLE);
						setViewEnabled(sysMusicButton, false);
						if (deviceInfo.supportsSdCard)
							setViewEnabled(sdMusicButton, false);
						setViewEnabled(loopButton, false);
						setViewEnabled(playButton, false);
						setViewEnabled(volumeSeekBar, false);

						List<String> namesList = deviceState.schedule
								.getFileNames();
						// The chosen entry overrides the file from getPlayParams, and shuffle is
						// set to "no", while the timer still follows the loop mode.
						String musicName = Uri.encode(namesList.get(pos));
						final String path = namesList.get(pos);
						Map<String, Object> settingParams = new HashMap<String, Object>();
						settingParams = getPlayParams();
						settingParams.put("shuffle", "no");
						settingParams.put("file", musicName);

						if (cameraApi != null) {
							cameraApi.playSystemMusic(settingParams,
									new AudioController.MapCallback() {
										@Override
										public void onMap(
												Map<String, String> settings) {
											// On success the choice becomes the current path and
											// is saved with the system mode for this camera;
											// UPDATEPANELVIEW with what 1 then shows the stop icon
											// and re-enables the controls.
											if (settings != null) {
												deviceState.schedule
														.setPath(path);
												saveMusicName(context,
														camera.getDeviceId(), path);
												musicMode = systemMode;
												saveMusicMode(context,
														camera.getDeviceId(),
														musicMode);
												deviceState.schedule
														.setEnabled(true);
												deviceState.schedule
														.setRecordingOn(true);
												panelHandler
														.sendMessage(panelHandler
																.obtainMessage(
																		1,
																		MessageType.LULLABY_UPDATEPANELVIEW));
											}
										}
									});
						}
					}

					@Override
					public void onViewClick(View arg0) {
						sysMusicDialog.cancel();
					}

					@Override
					public void beforeTextChanged2(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void onTextChanged2(CharSequence s, int start,
							int before, int count) {
					}

					@Override
					public void afterTextChanged2(Editable s) {
					}

					@Override
					public void onCheckedChange(CompoundButton compoundbutton,
							boolean flag) {
					}
				});

		sysMusicDialog.setCancelable(false);
		sysMusicDialog.show();
		// Cleared so that refreshControls does not open the dialog a second time.
		showSysListPending = false;
	}

	/**
	 * Get sdcard list
	 */
	protected void getSdMusicList() {
		// Asks the card for up to 100 items per page. An empty items string posts the "no mp3"
		// message, and a null body posts the "no SD music" message.
		if (cameraApi != null) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("pagesize", "100");
			cameraApi.getSdMusicList(params,
					new ResultCallback() {
						@SuppressWarnings("unchecked")
						@Override
						public void onResult(Result result) {
							if (result != null) {
								Map<String, String> data = (Map<String, String>) result.data;
								if (data != null) {
									String entries = data
											.get(AudioController.itemsKey);

									if (entries.isEmpty()
											|| entries.equals("")) {
										panelHandler
												.sendMessage(panelHandler
														.obtainMessage(
																2,
																MessageType.LULLABY_ERROR_MESSAGE));
										return;
									}

									// For example "a.mp3|x : b.mp3|y" splits into two trimmed
									// entries whose names are "a.mp3" and "b.mp3".
									List<String> _itemList = parseColonList(entries);
									for (int i = 0; i < _itemList.size(); i++) {
										String[] sysItem = _itemList.get(i)
												.split("\\|");
										String name = new String(sysItem[0]);
										sdMusicNames.add(name);
									}
								} else {
									panelHandler
											.sendMessage(panelHandler
													.obtainMessage(
															1,
															MessageType.LULLABY_ERROR_MESSAGE));
									return;
								}

								if (sdMusicItems == null) {
									sdMusicItems = new ArrayList<HashMap<String, Object>>();
									for (int i = 0; i < sdMusicNames.size(); i++) {
										HashMap<String, Object> map = new HashMap<String, Object>();
										map.put("text", String.valueOf(i + 1)
												+ ". " + sdMusicNames.get(i));
										sdMusicItems.add(map);
									}
								}

								// The first name is the default path; any name equal to the name
								// saved for this camera replaces it, and the last match in the
								// list wins.
								String path = sdMusicNames.get(0);
								for (int i = 0; i < sdMusicNames.size(); i++) {
									if (sdMusicNames
											.get(i)
											.equals(getMusicName(context,
													camera.getDeviceId()))) {
										path = sdMusicNames.get(i);
									}
								}
								// The parsed names become the SD list, and LULLABY_MUSICLIST makes
								// refreshControls open a pending SD dialog.
								deviceState.schedule
										.setSelectedFiles(sdMusicNames);
								deviceState.schedule.setPath(path);
								panelHandler
										.sendMessage(panelHandler
												.obtainMessage(0,
														MessageType.LULLABY_MUSICLIST));
							}
						}
					});
		}
	}

	/**
	 * Display sd music selection dialog
	 */
	private void showSdMusicDialog() {
		// Works like showSysMusicDialog but plays through playSdMusic and saves the SD mode, so
		// this camera reopens with the card list.
		DialogItemAdapter adapter = new DialogItemAdapter(context,
				sdMusicItems,
				R.layout.custom_list_dialog_baseitem_lullaby,
				new String[] { "text" },
				new int[] { R.id.textView1 });

		sdMusicDialog = createListDialog(
				context,
				context.getString(R.string.close),
				context.getString(R.string.title_sd_musiclist), adapter,
				new EditTextListener() {
					@Override
					public void onItemClick2(AdapterView<?> parent, View view,
							int pos, long id) {
						sdMusicDialog.cancel();
						nameText.setText("");
						progressSpinner.setVisibility(View.VISIBLE);
						setViewEnabled(sysMusicButton, false);
						setViewEnabled(sdMusicButton, false);
						setViewEnabled(loopButton, false);
						setViewEnabled(playButton, false);
						setViewEnabled(volumeSeekBar, false);

						List<String> namesList = deviceState.schedule
								.getSelectedFiles();
						String musicName = Uri.encode(namesList.get(pos));
						final String path = namesList.get(pos);
						Map<String, Object> settingParams = new HashMap<String, Object>();
						settingParams = getPlayParams();
						settingParams.put("shuffle", "no");
						settingParams.put("file", musicName);
						if (cameraApi != null) {
							cameraApi.playSdMusic(settingParams, new ResultCallback(){
                                @Override
                                public void onResult(Result result) {
                                    // Any non-null result, whatever its status, is treated as
                                    // playback started.
                                    if (result != null) {
                                        deviceState.schedule.setPath(path);
                                        saveMusicName(context, camera.getDeviceId(), path);
                                        musicMode = sdcardMode;
                                        saveMusicMode(context, camera.getDeviceId(), musicMode);
                                        deviceState.schedule.setEnabled(true);
                                        deviceState.schedule.setRecordingOn(true);
                                        panelHandler.sendMessage(panelHandler
                                                .obtainMessage(1,
                                                        MessageType.LULLABY_UPDATEPANELVIEW));
                                    }
                                }});
						}
					}

					@Override
					public void onViewClick(View arg0) {
						sdMusicDialog.cancel();
					}

					@Override
					public void beforeTextChanged2(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void onTextChanged2(CharSequence s, int start,
							int before, int count) {
					}

					@Override
					public void afterTextChanged2(Editable s) {
					}

					@Override
					public void onCheckedChange(CompoundButton compoundbutton,
							boolean flag) {
					}
				});
		sdMusicDialog.setCancelable(false);
		sdMusicDialog.show();
		// Cleared so that refreshControls does not open the dialog a second time.
		showSdListPending = false;
	}

	/**
	 * Splits a colon-separated list and trims each entry.
	 * 
	 * @param fileList
	 *            colon-separated entries
	 * @return list of entries, or null for null input
	 */
	private List<String> parseColonList(String fileList) {
		if (fileList == null)
			return null;

		List<String> result = new ArrayList<String>();
		// String.split drops trailing empty pieces, so "a:b:" gives two entries, while "a::b"
		// keeps an empty middle entry.
		String[] chunks = fileList.split(":");
		for (int i = 0; i < chunks.length; i++) {
			result.add(chunks[i].trim());
		}
		return result;
	}

	/**
	 * Static, and reaching the panel only through a weak reference, so a queued message does not
	 * keep a discarded panel alive. msg.obj carries the MessageType, and msg.what carries a flag
	 * or an index for that type.
	 */
	private static class PanelHandler extends Handler {
		private final WeakReference<LullabyPanel> panelRef;

		public PanelHandler(LullabyPanel panel) {
			panelRef = new WeakReference<LullabyPanel>(panel);
		}

		@Override
		public void handleMessage(Message msg) {

			try {
				// A message without a MessageType is ignored, as is one whose panel has already
				// been collected.
				if (msg.obj == null)
					return;

				LullabyPanel panel = panelRef.get();
				if (panel != null) {
					MessageType action = (MessageType) msg.obj;
					switch (action) {
					case LULLABY_MUSICLIST:
						panel.refreshControls();
						break;
					case LULLABY_UPDATEPANELVIEW:
						if (msg.what == 1) {
							panel.updatePlayButton(true);
						} else {
							panel.updatePlayButton(false);
						}
						break;
					case LULLABY_PLAYSTATUS:
						if (msg.what == 1) {
							panel.setPlaying(true);
						} else {
							panel.setPlaying(false);
						}
						break;
					case LULLABY_VOLUME:
						panel.refreshVolume();
						break;
					case LULLABY_TIMER:
						panel.setTimer(msg.what);
						break;
					case LULLABY_LOOP:
						panel.setLoopMode(msg.what);
						break;
					// what 1 means the device accepted the volume, so the seek bar is re-enabled;
					// otherwise a toast is shown and refreshVolume restores the bar from the
					// stored metadata. Loading is cleared in both cases.
					case LULLABY_SET_VOLUME:
						if (msg.what == 1) {
							panel.setViewEnabled(panel.volumeSeekBar, true);
						} else {
							Toast.makeText(panel.context, R.string.push_notification_error_msg,
									Toast.LENGTH_SHORT).show();
							panel.refreshVolume();
						}
						panel.setLoading(false);
						break;
					case LULLABY_UI_ACTION:
						// what 1 follows a mounted card and fetches the SD list; what 2 repeats
						// the card status check.
						if (msg.what == 1) {
							panel.getSdMusicList();
						} else if (msg.what == 2) {
							panel.getSDCardStatus();
						}
						break;
					case LULLABY_VIEW_LOADING:
						if (msg.what == 0) {
							panel.setLoading(false);
						} else {
							panel.setLoading(true);
						}
						break;
					case LULLABY_ERROR_MESSAGE:
						// what 1 is the no-card or failed-card message and what 2 the empty-card
						// message; each opens the one-button dialog.
						if (msg.what == 1) {
							panel.showMessageDialog(
									panel.context
											.getString(R.string.title_no_sd_music),
									panel.context
											.getString(R.string.msg_no_sd_music));
						} else if (msg.what == 2) {
							panel.showMessageDialog(
									panel.context
											.getString(R.string.title_no_mp3),
									panel.context
											.getString(R.string.msg_no_mp3));
						}
						break;
					default:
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
	 * Only onStopTrackingTouch acts, sending one rounded volume request after the user lets go of
	 * the bar.
	 */
	private class VolumeChangeListener implements
			android.widget.SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int vol = seekBar.getProgress();

			// A release at the level already stored is ignored, so a tap without movement sends
			// nothing.
			Map<String, String> settings = deviceState.schedule.getMetadata();
			if (settings != null) {
				String value = settings.get(AudioController.volumeKey);
				int current = Integer.parseInt(value);
				if (current == vol)
					return;
			}

			// Round it to the nearest 10% step
			vol = roundToNearest10(vol);
			if (cameraApi != null) {
				final int newVol = vol;
				// The bar snaps to the rounded level before the request, and a failure restores it
				// from the stored metadata.
				seekBar.setProgress(newVol);
				panelHandler.sendMessage(panelHandler.obtainMessage(1,
						MessageType.LULLABY_VIEW_LOADING));
				cameraApi.setVolume(vol,
						new AudioController.BooleanCallback() {
							@Override
							public void onResult(boolean success) {
								if (!success) {
									panelHandler.sendMessage(panelHandler
											.obtainMessage(0,
													MessageType.LULLABY_SET_VOLUME));
								} else {
									Map<String, String> settings = deviceState.schedule
											.getMetadata();
									// Metadata is updated only when some is already cached,
									// keeping it in step with the level just sent.
									if (settings != null && settings.size() > 0) {
										settings.put(
												AudioController.volumeKey,
												String.valueOf(newVol));
										// The schedule keeps the volume level too, and
										// updateView reads it back into the seek bar.
										deviceState.schedule
												.setVolume(newVol);
									}
									panelHandler.sendMessage(panelHandler
											.obtainMessage(1,
													MessageType.LULLABY_SET_VOLUME));
								}
							}
						});
			}
			// The bar stays disabled until the SET_VOLUME message re-enables it.
			seekBar.setEnabled(false);
		}

		private int roundToNearest10(int oldVol) {
			// 0 and 100 are returned as given.
			if (oldVol == 0 || oldVol == 100) {
				return oldVol;
			}
			return Math.round(oldVol / 10.0f) * 10;
		}
	}

	// ------ Saved Preference - Music Mode
	private String getMusicMode(Context context, String cameraId) {
		// The key is the device id without colons and in lower case, so "AA:BB:CC" is stored as
		// "aabbcc"; the same rule is used by all four preference helpers.
		cameraId = cameraId.replaceAll(":", "").toLowerCase();
		SharedPreferences UserPreferences = context.getSharedPreferences(
				modePrefName, Context.MODE_PRIVATE);
		// A camera with no saved mode uses the system list.
		return UserPreferences.getString(cameraId, systemMode);
	}

	private void saveMusicMode(Context context, String cameraId, String mode) {
		cameraId = cameraId.replaceAll(":", "").toLowerCase();
		SharedPreferences UserPreferences = context.getSharedPreferences(
				modePrefName, Context.MODE_PRIVATE);
		// commit writes synchronously, so the new mode is stored before the call returns.
		UserPreferences.edit().putString(cameraId, mode).commit();
	}

	// ------ Saved Preference - Music Name
	private String getMusicName(Context context, String cameraId) {
		cameraId = cameraId.replaceAll(":", "").toLowerCase();
		SharedPreferences UserPreferences = context.getSharedPreferences(
				namePrefName, Context.MODE_PRIVATE);
		// An empty string means no file was chosen, so getSdMusicList keeps its first name.
		return UserPreferences.getString(cameraId, "");
	}

	private void saveMusicName(Context context, String cameraId, String name) {
		cameraId = cameraId.replaceAll(":", "").toLowerCase();
		SharedPreferences UserPreferences = context.getSharedPreferences(
				namePrefName, Context.MODE_PRIVATE);
		UserPreferences.edit().putString(cameraId, name).commit();
	}

	private void showMessageDialog(String title, String msg) {
		// Check state of dialog
		if (messageDialog != null && messageDialog.isShowing()) {
			messageDialog.cancel();
		}
		// Loading is cleared so the controls are usable behind the message.
		panelHandler.sendMessage(panelHandler.obtainMessage(0,
				MessageType.LULLABY_VIEW_LOADING));
		// Open dialog
		messageDialog = createOneButtonDialog(context,
				context.getString(R.string.alert_button_ok), title, msg,
				new ViewEventListener() {
					@Override
					public void onViewClick(View view) {
						// Confirming the message switches this camera back to the system list and
						// saves that mode.
						if (view.getId() == R.id.buttonDone) {
							musicMode = systemMode;
							saveMusicMode(context, camera.getDeviceId(), musicMode);
							messageDialog.cancel();
						}
					}

					@Override
					public void onCheckedChange(CompoundButton compoundbutton,
							boolean flag) {
					}

					@Override
					public void onItemClick2(AdapterView<?> adapterview,
							View view, int i, long l) {
					}
				});
		messageDialog.setCancelable(false);
		messageDialog.show();
	}

	/**
	 * Builds a non-cancelable dialog whose only listened view is the done button; the caller's
	 * listener gets its click.
	 */
	public static CustomDialog createOneButtonDialog(Context context,
			String dismissButtonLabel, String title, String msg,
			ViewEventListener viewEventListener) {
		DialogConfig config = new CustomDialog.DialogConfig();
		config.setLayoutId(R.layout.custom_one_button_dialog_lullaby);
		List<Integer> viewIds = new ArrayList<Integer>();
		viewIds.add(R.id.buttonDone);
		config.setViewIds(viewIds);
		CustomDialog customDialog = new CustomDialog(context, config);
		customDialog.registerListeners(viewEventListener);

		TextView tv1 = (TextView) customDialog
				.findViewById(R.id.customMessage);
		TextView tDlgTitle = (TextView) customDialog
				.findViewById(R.id.customTitle);
		Button dismissButton = (Button) customDialog
				.findViewById(R.id.buttonDone);
		tDlgTitle.setText(title);
		tv1.setText(msg);
		dismissButton.setText(dismissButtonLabel);
		customDialog.setCancelable(false);
		return customDialog;
	}

	/**
	 * The list and the dismiss button are the view ids handed to the config, and the caller's
	 * listener is registered for them; single-choice mode lets one row be chosen. The dialog
	 * cannot be dismissed with back, so it is closed through the listener.
	 */
	public static CustomDialog createListDialog(Context context,
			String dismissbtnLabel, String title, ListAdapter listAdapter,
			ViewEventListener viewEventListener) {

		DialogConfig config = new CustomDialog.DialogConfig();
		config.setLayoutId(R.layout.custom_list_dialog2_lullaby);
		List<Integer> viewIds = new ArrayList<Integer>();
		viewIds.add(R.id.list);
		viewIds.add(R.id.dismissbtn);
		config.setViewIds(viewIds);
		CustomDialog customDialog = new CustomDialog(context, config);
		customDialog.registerListeners(viewEventListener);

		TextView tDlgTitle = (TextView) customDialog
				.findViewById(R.id.txtTitle);
		ListView list = (ListView) customDialog.findViewById(R.id.list);
		list.setAdapter(listAdapter);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		Button dismissButton = (Button) customDialog
				.findViewById(R.id.dismissbtn);
		tDlgTitle.setText(title);
		dismissButton.setText(dismissbtnLabel);

		customDialog.setCancelable(false);
		return customDialog;
	}
}
