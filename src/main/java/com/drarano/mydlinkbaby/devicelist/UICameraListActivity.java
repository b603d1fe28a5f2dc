package com.drarano.mydlinkbaby.devicelist;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.drarano.mydlinkbaby.MainApplication;
import com.drarano.mydlinkbaby.R;
import com.drarano.mydlinkbaby.UISignInActivity;
import com.drarano.mydlinkbaby.Utils.BabyCamUtil;
import com.drarano.mydlinkbaby.Utils.ID_Defs;
import com.drarano.mydlinkbaby.liveview.UICameraViewActivity;
import com.drarano.mydlinkbaby.model.Core;
import com.drarano.mydlinkbaby.model.Device;
import com.drarano.mydlinkbaby.model.Profile;
import com.drarano.mydlinkbaby.service.CheckFwAndGcm;
import com.drarano.mydlinkbaby.service.IDeviceSearchListener;
import com.drarano.mydlinkbaby.setupwizard.UISetupWizardMgrActivity;

import java.util.ArrayList;

/**
 * The camera list (main screen). ACTIVITY_RUNNING_JOB tells which cameras it shows: 1 the mydlink
 * account's cameras (the working profiles sign-in made; without a sign-in in this run, sign-in runs
 * first), 2 the cameras saved on the phone, 4 the phone is on a camera's own Wi-Fi, so setup runs.
 * Each camera's control client reports its events, which Channel hands to updateCameraList and
 * ringtone while this screen is Core's context.
 */
public class UICameraListActivity extends Activity implements IDeviceListItemListener {
	public static final int JOB_MYDLINK = 1;
	public static final int JOB_LOCAL = 2;
	public static final int JOB_CAMERA_AP = 4;

	private static final int[] EVENT_SOUNDS = { R.raw.effect_sound1, R.raw.effect_sound2, R.raw.effect_sound3, R.raw.effect_sound4 };

	private MainApplication _globalVariable;
	private Core _system;
	private int _job;
	private UICameraListFrag.ConnectionAdapter<Profile> _adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_globalVariable = (MainApplication) getApplicationContext();
		_system = Core.getCoreInstance();
		_job = getIntent().getIntExtra(ID_Defs.ACTIVITY_RUNNING_JOB, JOB_LOCAL);

		if (_job == JOB_CAMERA_AP) {
			BabyCamUtil.startNewMainActivity(this, UISetupWizardMgrActivity.class, null);
			finish();
			return;
		}
		if (_job == JOB_MYDLINK && !_system.isMydlinkMode()) {
			// The account is saved but not signed in during this run: sign-in (automatic with
			// Remember Me) fills the working profiles and comes back with job 1.
			BabyCamUtil.startNewMainActivity(this, UISignInActivity.class, null);
			finish();
			return;
		}

		setContentView(R.layout.devicelist_main_activity);
		if (_job == JOB_LOCAL) {
			loadLocalProfiles();
		} else {
			checkFirmwareAndPush();
		}

		UICameraListFrag frag = (UICameraListFrag) getFragmentManager().findFragmentById(R.id.camera_list_frag);
		_adapter = new UICameraListFrag.ConnectionAdapter<Profile>(this, R.layout.devicelist_camera_item, R.id.tv_profile_text,
				_globalVariable.getWorkingProfiles());
		_adapter.setCallbackHandler(this);
		frag.setListAdapter(_adapter);
	}

	/**
	 * The working profiles become the cameras saved on the phone.
	 */
	private void loadLocalProfiles() {
		_system.setMydlinkMode(false);
		ArrayList<Profile> working = _globalVariable.getWorkingProfiles();
		for (Profile profile : new ArrayList<Profile>(working)) {
			if (_system.indexOfProfile(profile) < 0) {
				Device dev = (Device) profile.getItem();
				dev.DeactivateControlClient();
				dev.Deactivate();
			}
		}
		working.clear();
		working.addAll(_system.getDeviceListProfiles());
		for (Profile profile : working) {
			((Device) profile.getItem()).setOnline(true);
		}
	}

	/**
	 * Account cameras: their firmware state comes from the cloud, and the cloud's push settings
	 * follow each camera's push switch.
	 */
	private void checkFirmwareAndPush() {
		CheckFwAndGcm check = new CheckFwAndGcm(this);
		check.setListener(new IDeviceSearchListener() {
			@Override
			public void deviceSearchBegin(Object sender, Object eventArgs) {
			}

			@Override
			public void deviceFound(Object sender, Object eventArgs) {
			}

			@Override
			public void deviceSearchEnd(Object sender, Object eventArgs) {
				updateCameraList();
			}

			@Override
			public void deviceSearchError(Object sender, Object eventArgs) {
			}
		});
		check.find();
	}

	@Override
	protected void onResume() {
		super.onResume();
		_system.setContext(this);
		for (Profile profile : _globalVariable.getWorkingProfiles()) {
			Device dev = (Device) profile.getItem();
			dev.setPermission(dev.getOnline());
			dev.ActivateControlClient();
			dev.fetchCameraScreenshot();
		}
		updateCameraList();
	}

	/**
	 * The control clients stop while another screen is up: a connector runs either them alone
	 * or the live streams with them, so the live view can start its streams.
	 */
	@Override
	protected void onPause() {
		if (_system.getContext() == this)
			_system.setContext(null);
		for (Profile profile : _globalVariable.getWorkingProfiles()) {
			((Device) profile.getItem()).DeactivateControlClient();
		}
		super.onPause();
	}

	/**
	 * Redraws the rows; callable from any thread.
	 */
	public void updateCameraList() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_adapter != null)
					_adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Plays event sound 1 to 4 (0 is off).
	 */
	public void ringtone(int eventSound) {
		if (eventSound < 1 || eventSound > EVENT_SOUNDS.length)
			return;
		MediaPlayer player = MediaPlayer.create(this, EVENT_SOUNDS[eventSound - 1]);
		if (player != null) {
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.start();
		}
	}

	private void openCamera(Profile profile) {
		_globalVariable.setTempProfile(profile);
		BabyCamUtil.switchToActivity(this, UICameraViewActivity.class, null);
		overridePendingTransition(R.anim.right_in_enter, R.anim.right_in_exit);
		finish();
	}

	@Override
	public void onClickCam(Profile profile, boolean bStreamView) {
		openCamera(profile);
	}

	@Override
	public void onClickMotion(Profile profile) {
		openCamera(profile);
	}

	@Override
	public void onClickSound(Profile profile) {
		openCamera(profile);
	}

	@Override
	public void onClickTemperature(Profile profile) {
		openCamera(profile);
	}

	@Override
	public void onClickFWUpdate(Profile profile) {
		updateCameraList();
	}

	@Override
	public void onFWUpgraded(Profile profile) {
		updateCameraList();
	}

	@Override
	public void onEventAlert(Profile profile) {
		ringtone(((Device) profile.getItem()).getEventSound());
		updateCameraList();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.devicelist_options, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_add_camera) {
			// The wizard comes back to this list when it closes.
			Bundle bundle = new Bundle();
			bundle.putInt(ID_Defs.ACTIVITY_BACK_TO_PAGE, 1);
			BabyCamUtil.startNewMainActivity(this, UISetupWizardMgrActivity.class, bundle);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
