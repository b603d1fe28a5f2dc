/*
 * Plays one recorded clip at a time from a list handed over through fragment data, with download,
 * edit, delete, next, previous, play/pause and mute controls. setupView copies the selected clip
 * into fields, wires the buttons and builds three reusable dialogs; loadData then starts the file
 * stream and calls updateClip once per instance. The finished and playing flags are shared state:
 * player events and the controls set them, and PlaybackPoller updates the time labels and seek bar
 * once a second until finished turns true. Because an AsyncTask can execute only once, every new
 * source gets a fresh poller and listener.
 */
package com.drarano.mydlink.recording.trimmode;


import com.drarano.mydlinkbaby.R;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drarano.framework.openapi.EventListener;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.openapi.OpenApiUtils.ApiResult;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.BaseFragment.BottomBarConfig;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.framework.log.Logger;
import com.drarano.media.ui.MediaView;
import com.drarano.media.ui.PlayerOptions;
import com.drarano.mydlink.cameranvr.NvrTabPage;
import com.drarano.mydlink.cameranvr.base.NvrDeviceFragment;
import com.drarano.mydlink.cnvr.snapshot.DownloadHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TrimPlayerFragment extends NvrDeviceFragment implements EventListener {
	PlaybackPoller      playbackPoller;
	List<ClipItem>      clips;
	ClipItem            currentClip;
	OpenApiHelper       playerController;
	PlayerEventListener playerListener;

	SeekBar   seekBar;
	MediaView mediaView;
	TextView  playTimeView;
	TextView  remainTimeView;
	TextView  dateTimeView;
	TextView  lengthView;

	Button        downloadButton;
	Button        editButton;
	Button        deleteButton;
	Button        forwardButton;
	Button        previousButton;
	Button        playButton;
	Button        muteButton;
	CustomDialog  deleteAlert;
	CustomDialog  downloadAlert;
	CustomDialog  failedAlert;
	DownloadHelper clipDownloader;

	String   mydlinkNo         = "";
	String   fileName          = "";
	String   filePath          = "";
	int      durationSeconds   = 0;
	long     createdTime       = 0;
	long     positionOffset    = 0;
	long     clipSize          = 0;
	long     startTime         = 0;
	long     endTime           = 0;
	String   clipId            = "";
	/**
	 * Ends the PlaybackPoller loop when true; set at end of playback, on delete, clip switch and
	 * pause, and cleared right before each playSource.
	 */
	boolean  finished          = false;
	/**
	 * Position of the shown clip in clips; forward and previous step it, then getCurrentClip or
	 * getPreviousClip wrap it back into range.
	 */
	int      selectedIndex     = -1;
	boolean  muted             = false;
	boolean  playing           = false;
	/**
	 * Keeps updateClip to one call per fragment instance even when loadData runs again.
	 */
	boolean  downloadRequested = false;

	@Override
	protected void setupView() {
		try {
			// Any failure to read or cast the list leaves an empty list, which the size check
			// below then treats as nothing to show.
			clips = (List<ClipItem>)getData("CLIPDATA");
		} catch (Exception e) {
			clips = new ArrayList<ClipItem>();
			Logger.error("FragmentCRPlayer", "initRes", "Get Clip data exception:" + e.getMessage());
		}

		try {
			// A missing value unboxes from null with a NullPointerException, which lands here and
			// sets -1.
			selectedIndex = (Integer)getData("SEL_CLIP");
		} catch (Exception e) {
			selectedIndex = -1;
			Logger.error("FragmentCRPlayer", "initRes", "Get ==> select clip exception:" + e.getMessage());
		}

		mydlinkNo = getArguments().getString("MYDLINKNO");

		// The index must also be below clips.size(). No return follows popFragment, so the rest of
		// setup still runs.
		if (0 <= selectedIndex && clips.size() > 0) {
			showClip(clips.get(selectedIndex));
		} else {
			popFragment();
		}

		// Once added, this fragment receives onEvent calls from the controller; it is added again
		// in onResume and removed in onPause.
		playerController = getCloudDevice();

		playerController.addListener(this);

		seekBar = (SeekBar)getContentView().findViewById(R.id.seekbar);

		// the seek bar only shows progress and takes no touch input
		seekBar.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {

				return true;
			}

		});

		mediaView = (MediaView)getContentView().findViewById(R.id.videoShow);
		playTimeView = (TextView)getContentView().findViewById(R.id.play_time);
		remainTimeView = (TextView)getContentView().findViewById(R.id.remain_time);
		dateTimeView = (TextView)getContentView().findViewById(R.id.text_DateTime);
		lengthView = (TextView)getContentView().findViewById(R.id.text_length);
		ControlClickListener controlListener = new ControlClickListener();

		downloadButton = (Button)getContentView().findViewById(R.id.btnDownload);

		downloadButton.setOnClickListener(controlListener);

		editButton = (Button)getContentView().findViewById(R.id.btnEdit);

		editButton.setOnClickListener(controlListener);

		deleteButton = (Button)getContentView().findViewById(R.id.btnDelete);

		deleteButton.setOnClickListener(controlListener);

		forwardButton = (Button)getContentView().findViewById(R.id.btnForward);

		forwardButton.setOnClickListener(controlListener);

		playButton = (Button)getContentView().findViewById(R.id.btnPlay);

		playButton.setOnClickListener(controlListener);

		previousButton = (Button)getContentView().findViewById(R.id.btnPrevious);

		previousButton.setOnClickListener(controlListener);

		muteButton = (Button)getContentView().findViewById(R.id.btnMute);

		muteButton.setOnClickListener(controlListener);

		String path = "Download/mydlink/lite/cnvr";

		Logger.info("FragmentCRPlayer", "init", "download path =>" + path);

		clipDownloader = new DownloadHelper(getActivity(), path);

		// Dialogs are built once and shown again as needed; each listener tells its buttons apart
		// by the ids buttonR and buttonL.
		deleteAlert = ((DialogHost)getActivity()).createTwoButtonDialog(getString(R.string.cancel), getString(R.string.ok), getString(R.string.CNVR_MYCLIPS_DELETE_ALERT_TITLE), getString(R.string.CNVR_MYCLIPS_DELETE_ALERT_MESSAGE), new DeleteAlertListener(), false);

		downloadAlert = ((DialogHost)getActivity()).createTwoButtonDialog(getString(R.string.cancel), getString(R.string.UI_BTN_DOWNLOAD), getString(R.string.CNVR_MYCLIPS_DOWNLOAD_ALERT_TITLE), getString(R.string.CNVR_MYCLIPS_DOWNLOAD_ALERT_MESSAGE), new DownloadAlertListener(), false);

		failedAlert = ((DialogHost)getActivity()).createOneButtonDialog(getString(R.string.ok), getString(R.string.warning), getString(R.string.CNVR_DOWNLOAD_STATUS_FAILED), new FailedAlertListener(), false);
	}

	@Override
	public void onEvent(int type, Object data) {

		// A null payload only hides the spinner; otherwise only type 1301 is acted on, closing the
		// player on code 200 and showing failedAlert for any other code.
		ApiResult delResult = (ApiResult)data;

		if (delResult == null) {
			showProgress(false, null);

			return;
		}

		switch (type) {
		case 1301:
			if (delResult.getCode() == 200) {
				popFragment();
			} else {
				failedAlert.show();
			}
			break;
		}
	}

	private void updatePlayButton() {
		if (playing) {
			playButton.setBackgroundResource(R.drawable.player_pause_button_selector);
		} else {
			playButton.setBackgroundResource(R.drawable.player_play_button_selector);
		}
	}

	/**
	 * Copies the clip's fields into the fragment: filePath feeds playSource, clipId feeds delete,
	 * edit and updateClip, and startTime and endTime go to the edit screen. It does not start
	 * playback, so callers must, and it retitles the bar.
	 */
	private void showClip(ClipItem clip) {
		currentClip = clip;
		fileName = currentClip.fileName;
		filePath = currentClip.url;
		durationSeconds = currentClip.durationSeconds;
		createdTime = currentClip.rangeStart;
		positionOffset = positionOffset;
		clipSize = currentClip.clipSize;
		startTime = currentClip.startTime;
		endTime = currentClip.endTime;
		clipId = currentClip.clipId;

		BarConfig barConfig = new BarConfig();
		barConfig.title = fileName;
		this.applyBarConfig(barConfig);
	}

	/**
	 * Wraps forward: with three clips, stepping index 2 to 3 resets it to 0. An empty list returns
	 * a blank ClipItem and leaves the index alone.
	 */
	private ClipItem getCurrentClip() {
		ClipItem aClip = new ClipItem();
		if (clips.size() > 0) {
			if (selectedIndex < clips.size()) {
				aClip = clips.get(selectedIndex);
			} else {
				selectedIndex = 0;
				aClip = clips.get(selectedIndex);
			}
		}
		return aClip;
	}

	/**
	 * Wraps backward: with three clips, stepping index 0 to -1 sets it to 2.
	 */
	private ClipItem getPreviousClip() {
		ClipItem aClip = new ClipItem();
		if (clips.size() > 0) {
			if (selectedIndex < 0) {
				selectedIndex = clips.size() - 1;
				aClip = clips.get(selectedIndex);

			} else {
				aClip = clips.get(selectedIndex);
			}
		}
		return aClip;
	}

	private void resetProgress(int duration) {
		playTimeView.setText(formatTime(0));
		remainTimeView.setText(formatTime(duration));
		seekBar.setProgress(0);
	}

	/**
	 * Positions arrive in milliseconds and the seek bar takes percent: curr 45000 with duration
	 * 90000 shows 0:45 played, 0:45 left and progress 50. A duration of 0 or less puts elapsed
	 * time in both labels. curr * 100 is int arithmetic, so it stays exact only while curr is
	 * below 21,474,837.
	 */
	private void updateProgress(int curr, int duration) {
		playTimeView.setText(formatTime(curr / 1000));
		if (0 >= duration) {
			remainTimeView.setText(formatTime(curr / 1000));
		} else {
			remainTimeView.setText(formatTime((duration - curr) / 1000));
		}

		if (duration != 0) {
			seekBar.setProgress(curr * 100 / duration);
		}
	}

	/**
	 * Minutes are not folded into hours: 3725 seconds gives 62:05, and zero or negative gives
	 * 0:00.
	 */
	public String formatTime(int sec) {
		if (sec > 0) {
			return String.format("%d:%02d", sec / 60, sec % 60);
		} else {
			return "0:00";
		}
	}

	/**
	 * 125 seconds becomes 2, the minute label, 05 and the second label, separated by spaces.
	 */
	public String formatDuration(int sec) {
		if (sec > 0) {
			return String.format("%d %s %02d %s", sec / 60, getResources().getString(R.string.CNVR_TRIM_MIN), sec % 60, getResources().getString(R.string.CNVR_TRIM_SEC));
		} else {
			return "0" + getResources().getString(R.string.CNVR_TRIM_MIN) + "00" + getResources().getString(R.string.CNVR_TRIM_SEC);
		}
	}

	@Override
	protected void loadData() {

		// File mode plays filePath as a stored file; the spinner shown here stays up until a
		// player event hides it.
		PlayerOptions playerOpt = new PlayerOptions();
		playerOpt.setMode(PlayerOptions.StreamMode.FILE);
		mediaView.setConfig(playerOpt);
		showProgress(true, null);
		playerListener = new PlayerEventListener();
		playbackPoller = new PlaybackPoller();
		mediaView.setListener(playerListener);
		finished = false;
		mediaView.playSource(filePath);

		// playing is set before any player event arrives, so the button shows pause from the
		// start.
		playing = true;
		updatePlayButton();

		if (!downloadRequested) {
			playerController.updateClip(mydlinkNo, clipId, fileName, true, Integer.valueOf(1));
			downloadRequested = true;
		}

		updateDateText();
		lengthView.setText(formatDuration(currentClip.durationSeconds));
	}

	private void updateDateText() {
		// DateFormat.format(Object) takes rangeStart and rangeEnd as Numbers counting milliseconds
		// since the epoch, rendered in the default locale and joined by a dash.
		DateFormat formatter = new SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault());

		String dateString = formatter.format(currentClip.rangeStart) + " - " + formatter.format(currentClip.rangeEnd);
		dateTimeView.setText(dateString);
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
	protected void onOkClick() {

	}

	@Override
	protected void onLeftClick() {

	}

	@Override
	protected void onRightClick() {

	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_player;
	}

	@Override
	protected void onLeftBarClick() {

	}

	@Override
	protected void onRightBarClick() {

	}

	@Override
	protected BarConfig createBarConfig() {
		// The first title comes from fileName; showClip applies a fresh bar config each time the
		// clip changes.
		BarConfig barConfig = new BarConfig();
		barConfig.title = fileName;
		return barConfig;
	}

	/**
	 * Runs on a background thread, asking for a UI update each second until finished is true;
	 * onProgressUpdate then reads the player on the UI thread.
	 */
	private class PlaybackPoller extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			while (!finished) {
				try {
					if (mediaView != null) {
						publishProgress();
					}

					// The sleep sets the one-second cadence; an interruption is logged and the
					// loop carries on.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... a) {
			super.onProgressUpdate(a);
			if (mediaView != null) {
				int cur = mediaView.getVideoCurrentPosition();
				int dur = mediaView.getVideoDuration();
				if (cur >= 0 && dur >= 0) {
					updateProgress(cur, dur);
				}
			}
		}

		@Override
		protected void onPostExecute(Void a) {
			super.onPostExecute(a);
			seekBar.setProgress(100);
		}

	}

	/**
	 * Waits 5 seconds after the previous stop, then starts the newly selected source with a fresh
	 * listener and poller on the main thread.
	 */
	private class PlaybackRestartThread extends Thread {
		@Override
		public void run() {
			try {
				Thread.sleep(5000);
			} catch (Exception e) {

			}

			// Views must be touched on the UI thread, so the restart is posted there after the
			// wait. filePath is read when the posted code runs, so several quick taps all play the
			// clip chosen last.
			mediaView.post(new Runnable() {
				@Override
				public void run() {
					playerListener = new PlayerEventListener();
					playbackPoller = new PlaybackPoller();
					mediaView.setListener(playerListener);
					finished = false;
					mediaView.playSource(filePath);
				}
			});
			super.run();
		}
	}

	private class PlayerEventListener implements MediaView.PlayerListener {

		@Override
		public void onPlayerEvent(int event, Object data) {

			switch (event) {
			// playback reached its end
			case 1893:
				// finished is set first so the poller stops, and the play button reverts to play
				// so the next tap restarts the source.
				finished = true;
				mediaView.stopPlayback();
				playing = false;
				updatePlayButton();
				showProgress(false, null);
				break;

			// source is ready, start polling the position
			case 1891:
				// Starts the poller made together with this listener; each source gets a new pair
				// because one AsyncTask can execute only once.
				playbackPoller.execute();
				showProgress(false, null);
				break;

			case 1895:
				// Resets the labels and seek bar using the duration the player now reports.
				int duration = mediaView.getVideoDuration();
				resetProgress(duration);
				break;

			case 1892:
				showProgress(false, null);
				playing = false;
				updatePlayButton();
				break;
			}
		}
	}

	private class DeleteAlertListener implements CustomDialog.EditTextListener {
		@Override
		public void afterTextChanged2(Editable arg0) {
		}

		@Override
		public void beforeTextChanged2(CharSequence arg0, int arg1, int arg2, int arg3) {
		}

		@Override
		public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
		}

		@Override
		public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
		}

		@Override
		public void onTextChanged2(CharSequence arg0, int arg1, int arg2, int arg3) {
		}

		@Override
		public void onViewClick(View v) {
			if (v.getId() == R.id.buttonR) {

				// Stops playback and the poller before sending deleteClip for this clip alone.
				mediaView.stopPlayback();
				finished = true;
				List<String> ids = new ArrayList<String>();
				ids.add(clipId);
				playerController.deleteClip(mydlinkNo, ids, Integer.valueOf(0));
				deleteAlert.dismiss();

			} else if (v.getId() == R.id.buttonL) {
				// The delete button paused playback before showing this dialog, so cancelling
				// resumes it.
				mediaView.resumePlayback();
				deleteAlert.dismiss();
			}
		}

	}

	private class DownloadAlertListener implements CustomDialog.EditTextListener {
		@Override
		public void afterTextChanged2(Editable arg0) {
		}

		@Override
		public void beforeTextChanged2(CharSequence arg0, int arg1, int arg2, int arg3) {
		}

		@Override
		public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
		}

		@Override
		public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
		}

		@Override
		public void onTextChanged2(CharSequence arg0, int arg1, int arg2, int arg3) {
		}

		@Override
		public void onViewClick(View v) {
			if (v.getId() == R.id.buttonR) {
				// The download uses the clip's url and names the file fileName plus .mp4; edit and
				// delete are then disabled, and nothing here enables them again.
				if (clipDownloader != null) {
					SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddhhmm", Locale.getDefault());
					formatter.format(currentClip.rangeStart);
					clipDownloader.enqueueDownload(currentClip.url, getString(R.string.CNVR_MYCLIPS_DOWNLOAD_ALERT_TITLE), fileName + ".mp4", fileName + ".mp4");
					editButton.setEnabled(false);
					deleteButton.setEnabled(false);
				}
			}
			// Any button closes the dialog, whether or not a download was queued.
			downloadAlert.dismiss();
		}

	}

	private class FailedAlertListener implements CustomDialog.EditTextListener {
		@Override
		public void afterTextChanged2(Editable arg0) {
		}

		@Override
		public void beforeTextChanged2(CharSequence arg0, int arg1, int arg2, int arg3) {
		}

		@Override
		public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
		}

		@Override
		public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
		}

		@Override
		public void onTextChanged2(CharSequence arg0, int arg1, int arg2, int arg3) {
		}

		@Override
		public void onViewClick(View v) {
			failedAlert.dismiss();
		}

	}

	private class ControlClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			if (view.getId() == R.id.btnDownload) {
				downloadAlert.show();
			} else if (view.getId() == R.id.btnEdit) {
				// Opens the save screen for this clip, passing its device id, time range, name and
				// id, with SAVE_MODE 2.
				Fragment saveFileFragment = new SaveFileFragment();
				Bundle args = new Bundle();
				args.putString("MydlinkID", mydlinkNo);
				args.putLong("StartTime", startTime);
				args.putLong("EndTime", endTime);
				args.putInt("SAVE_MODE", 2);
				args.putString("FILE_NAME", fileName);
				args.putString("CLIP_ID", clipId);
				saveFileFragment.setArguments(args);

				pushFragment(saveFileFragment, "FragmentSaveFile");
			} else if (view.getId() == R.id.btnDelete) {
				// Paused first so the clip does not play on behind the confirmation dialog.
				mediaView.pausePlayback();
				deleteAlert.show();
			} else if (view.getId() == R.id.btnForward) {
				if (mediaView != null) {
					// finished goes true before the stop so the poller leaves its loop; the labels
					// and button update at once while PlaybackRestartThread starts the new source
					// five seconds later.
					finished = true;
					mediaView.stopPlayback();
					selectedIndex++;
					ClipItem aClip = getCurrentClip();
					showClip(aClip);
					showProgress(true, null);
					updateDateText();
					lengthView.setText(formatDuration(currentClip.durationSeconds));
					playing = true;
					updatePlayButton();
					new PlaybackRestartThread().start();
				}
			} else if (view.getId() == R.id.btnPlay) {
				if (mediaView != null) {
					playing = !playing;
					updatePlayButton();
					// While a source is still loaded the button just pauses or resumes it; once
					// finished, the old poller is done, so playback restarts from filePath with a
					// new listener and poller.
					if (!finished) {
						if (playing) {
							mediaView.resumePlayback();
						} else {
							mediaView.pausePlayback();
						}
					} else {
						showProgress(true, null);
						playerListener = new PlayerEventListener();
						playbackPoller = new PlaybackPoller();
						mediaView.setListener(playerListener);
						finished = false;
						mediaView.playSource(filePath);
					}
				}
			} else if (view.getId() == R.id.btnPrevious) {
				if (mediaView != null) {
					// Mirrors forward, stepping the index down; getPreviousClip wraps -1 to the
					// last clip.
					finished = true;
					mediaView.stopPlayback();
					selectedIndex--;
					ClipItem aClip = getPreviousClip();
					showClip(aClip);
					showProgress(true, null);
					updateDateText();
					lengthView.setText(formatDuration(currentClip.durationSeconds));
					playing = true;
					updatePlayButton();
					new PlaybackRestartThread().start();
				}
			} else if (view.getId() == R.id.btnMute) {
				// Flips muted, the button image and the player's mute together.
				if (!muted) {
					muted = true;
					view.setBackgroundResource(R.drawable.player_sound_mute_button_selector);
					if (mediaView != null) {
						mediaView.setMute(true);
					}
				} else {
					muted = false;
					view.setBackgroundResource(R.drawable.player_sound_on_button_selector);
					if (mediaView != null) {
						mediaView.setMute(false);
					}
				}
			}
		}
	}

	@Override
	public void onPause() {
		// Stops playback and the poller and detaches from API events and download updates;
		// onResume here re-attaches both listeners but does not call playSource.
		if (mediaView != null) {

			mediaView.stopPlayback();
		}
		finished = true;
		if (playerController != null) {
			playerController.removeListener(this);
		}

		if (clipDownloader != null) {
			clipDownloader.unregister();
		}
		super.onPause();
	}

	@Override
	public void onResume() {

		if (playerController != null) {
			playerController.addListener(this);
		}

		if (clipDownloader != null) {
			clipDownloader.register();
		}
		super.onResume();
	}

	@Override
	public void popFragment() {

		// Every close from this player, including delete success in onEvent and an invalid
		// selection in setupView, first stores 3002 under NvrTabPage.PAGE_INDEX_KEY.
		setData(NvrTabPage.PAGE_INDEX_KEY, Integer.valueOf(3002));

		super.popFragment();
	}
}
