/*
 * Shows the selected camera's sound detection level in a SoundDetection view. onCreateView reads
 * the shared AppState for the device and its config. After the base view is built, it starts the
 * view against the camera's host and port and seeds it with the stored level. onDestroy stops the
 * view's running state. No header and no bottom bar are shown.
 */
package com.drarano.mydlink.fragment;


import com.drarano.mydlinkbaby.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.mydlink.fragment.view.SoundDetection;
import com.drarano.mydlink.model.AppState;
import com.drarano.mydlink.model.CameraConfig;
import com.drarano.mydlink.model.ViewState;
public class SoundDetectLevelFragment extends BaseFragment {
	private AppState cameraData;
	private SoundDetection soundView;
	private CameraConfig settings;
	private ViewState camera;

	@Override
	protected int getLayoutId() {
		return R.layout.cam_sound_detectlevel;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		cameraData = (AppState) getData("id_camera_data");
		camera = cameraData.getDevice();
		settings = cameraData.getConfig();

		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Looked up inside the content view, so this must run after super.onCreateView has built
		// it.
		soundView = (SoundDetection) getContentView().findViewById(R.id.soundView);
		
		// The level stream is read from the camera's host at the port kept as total (the tunnel's
		// stream port).
		if (camera.isNotLegacy())
			soundView.initialize(cameraData, camera.getHost(),camera.getTotal());
		else
			soundView.initialize(cameraData, camera.getHost(),camera.getTotal());
		// Seeded from the config's contrast field after initialize has set up the stream.
		this.soundView.setNewDBValue(settings.contrast);

		return view;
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
	protected BarConfig createBarConfig() {
		BarConfig config = new BarConfig();
		// Bar colours come from the shared AppState, the same way as on the other camera screens.
		config.backgroundColor = cameraData.getSelectedIndex();
		config.titleColor = cameraData.getAccentColor();
		config.title = getString(R.string.camera_setting_sound_detection_level);
		return config;
	}

	@Override
	protected void onLeftBarClick() {
	}

	@Override
	protected void onRightBarClick() {
	}

	@Override
	public void onDestroy() {
		// Ends the level stream the view opened in initialize.
		soundView.setRunning(false);
		super.onDestroy();
	}
}
