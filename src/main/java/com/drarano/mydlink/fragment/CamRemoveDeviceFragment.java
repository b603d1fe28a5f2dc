/*
 * Shows the selected camera's name, mydlink number and model, and unbinds that camera from the
 * account once the user confirms in a two-button dialog. onCreateView reads the shared AppState,
 * registers this fragment as a listener on its OpenApiHelper, fills the labels, and builds a
 * loading dialog and the confirm dialog. The OK bar button opens the confirm dialog. The CODE_1700
 * button starts unBindDevice and shows progress. onEvent matches the reply's task against
 * pendingTask, hides progress and asks the host to clear the selection. When isNightModeOn is
 * true, a landscape layout and a tablet bar with navigation buttons replace the defaults.
 */
package com.drarano.mydlink.fragment;


import com.drarano.mydlinkbaby.R;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.drarano.framework.openapi.EventListener;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.openapi.OpenApiUtils.ApiResult;
import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.CustomDialog.ViewEventListener;
import com.drarano.framework.ui.dialog.DialogCallback;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.framework.log.Logger;
import com.drarano.mydlink.model.AppState;
import com.drarano.mydlink.model.ViewState;
import com.drarano.mydlink.playback.PlaybackMainLandFragment;
public class CamRemoveDeviceFragment extends BaseFragment implements
		EventListener {

	/**
	 * Built in onCreateView and shown only from onOkClick, so the unbind request never starts
	 * without an explicit choice in this dialog.
	 */
	private CustomDialog removeDialog;
	private ViewState camera;
	private AppState cameraData;
	private OpenApiHelper openApiHelper;
	/**
	 * Holds the task returned by unBindDevice; onEvent acts only on results whose task equals it,
	 * because other screens' requests on the same helper also reach this listener.
	 */
	private AsyncTask<?, ?, ?> pendingTask;
	
	private DialogCallback progressDialog;
	private DialogHost activity;
	
	final String logTag="CamRemoveDevice";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Any failure here is only printed and creation goes on, so camera, cameraData or
		// openApiHelper can be left null.
		try {
			cameraData = (AppState) getData("id_camera_data");
			camera = cameraData.getDevice();
			openApiHelper = cameraData.getClient();
			if (openApiHelper != null) {
				// Registration makes onEvent receive API replies; onDestroy undoes it.
				openApiHelper.addListener(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		View view = super.onCreateView(inflater, container, savedInstanceState);

		try {
			// Labels are filled only when a view was created; each title gets a trailing colon,
			// and the bottom text joins the confirm message and the description with a newline.
			if (view != null) {
				((TextView) view.findViewById(R.id.txtDevName)).setText(camera.getName());
				((TextView) view.findViewById(R.id.txtMydlinkNo)).setText("" + camera.getMydlinkNo());
				((TextView) view.findViewById(R.id.txtDevModel)).setText(camera.getModelName());
				((TextView) view.findViewById(R.id.txtDevNameTitle)).setText(getString(R.string.device_name) + ":");
				((TextView) view.findViewById(R.id.txtMydlinkNoTitle)).setText(getString(R.string.mydlink_no) + ":");
				((TextView) view.findViewById(R.id.txtDevModelTitle)).setText(getString(R.string.DEVICE_MODEL) + ":");
				((TextView) view.findViewById(R.id.remove_device_botdesc)).setText(getString(R.string.REMOVE_DEVICE_CONFIRM_MSG)+"\n"+getString(R.string.REMOVE_DEVICE_DESC));
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The host activity must implement DialogHost, otherwise this cast throws.
		activity = ((DialogHost) getActivity());
		progressDialog = activity.createLoadingDialog("", 30000, null);

		String left = getString(R.string.no);
		String yes = getString(R.string.yes);
		String msgTitle = getString(R.string.warning);
		String sendContent = getString(R.string.REMOVE_DEVICE); // confirm
																				// msg
		removeDialog = ((DialogHost) getActivity()).createTwoButtonDialog(left, yes,
				msgTitle, sendContent, new ViewEventListener() {

					@Override
					public void onCheckedChange(CompoundButton buttonView,
							boolean isChecked) {
					}

					@Override
					public void onViewClick(View v) {
						removeDialog.dismiss();
						// The clicked button's tag is an Integer code; the dialog is already
						// dismissed, CODE_1701 does nothing more and CODE_1700 starts the unbind.
						if (((Integer) v.getTag()).intValue() == CustomDialog.CODE_1701) {

						} else if (((Integer) v.getTag()).intValue() == CustomDialog.CODE_1700) {
							try {
								String deviceId = String.valueOf(camera.getMydlinkNo());
								// 1005 identifies this request in onEvent
								pendingTask = openApiHelper.unBindDevice(deviceId, Integer.valueOf(1005));
								// Progress is shown only after the request is started; onEvent
								// hides it when the 1005 reply arrives or on a maintenance reply.
								updateProgress(true);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onItemClick2(AdapterView<?> parent, View view,
							int position, long id) {
					}

				}, false);

		return view;
	}

	private void updateProgress(boolean toShow) {
		// isCancelable is used as the open state: toShow true with isCancelable false calls
		// onOpen, toShow false with isCancelable true calls onClose, and the two matching pairs do
		// nothing.
		if (progressDialog != null && toShow != progressDialog.isCancelable()) {
			if (toShow)
				progressDialog.onOpen();
			else
				progressDialog.onClose();
		}
	}

	@Override
	public void onDestroy() {
		// Without this the helper would keep calling onEvent on a destroyed fragment.
		if (openApiHelper != null)
			openApiHelper.removeListener(this);
		super.onDestroy();
	}

	@Override
	protected int getLayoutId() {
		// Picks the landscape layout in night mode; cameraData must already be loaded.
		if (cameraData.isNightModeOn())
			return R.layout.cam_remove_device_landscape;
		else
			return R.layout.cam_remove_device;
	}

	@Override
	protected boolean showHeader() {
		return false;
	}

	@Override
	protected void onOkClick() {
		removeDialog.show();
	}

	@Override
	protected void onLeftClick() {
	}

	@Override
	protected void onRightClick() {
	}

	@Override
	protected void onLeftBarClick() {
	}

	@Override
	protected void onRightBarClick() {
	}

	@Override
	public void onEvent(int eventId, Object params) {

		ApiResult result = (ApiResult) params;
		// 533: the service reports maintenance
		if (result != null && result.getCode().intValue() == 533) {
			updateProgress(false);
			((DialogHost) getActivity()).handleEvent(
					"id_maintenance", null);
		} else if (params != null && pendingTask != null && pendingTask.equals(result.getTask())) {
			Logger.debug("CamRemoveDevice", "onOpenApiRcv",
					"--OpenApiHelper.id---" + eventId);
			if (eventId == 1005) {
				updateProgress(false);
				if (result.getCode().intValue() == 200) {
				}
				// Sent for every matched 1005 reply, whatever its result code.
				activity.handleEvent("id_updatedevice_clearselection", null);
			}
		}

	}

	@Override
	protected BarConfig createBarConfig() {
		BarConfig config = new BarConfig();
		config.backgroundColor = cameraData.getSelectedIndex();
		config.titleColor = cameraData.getAccentColor();
		config.title = getString(R.string.REMOVE_DEVICE);

		return config;
	}

	@Override
	protected BottomBarConfig getBottomBarConfig() {
		BottomBarConfig config = new BottomBarConfig();
		// Only an OK button is shown, labelled with the remove string; its press reaches
		// onOkClick.
		config.mode = BottomBarMode.BOTTOMBAR_ONLY_OK;
		config.okText = getString(R.string.remove);

		return config;
	}

	@Override
	protected void applyBarConfig(BarConfig config) {
		// Does nothing until the fragment is attached and cameraData is loaded.
		if (getActivity() != null && cameraData != null) {
			// Outside night mode the base bar is used; otherwise a tablet bar is inflated with the
			// remove button marked selected.
			if (!cameraData.isNightModeOn())
				super.applyBarConfig(config);
			else {
				View barView = LayoutInflater.from(getActivity()).inflate(R.layout.actionbar_tablet, null);
				ViewGroup titleLayout = getTitleLayout();
				TextView title = (TextView) barView.findViewById(R.id.barTitle);
				ImageButton liveview = (ImageButton) barView.findViewById(R.id.barRightImage1);
				ImageButton playback = (ImageButton) barView.findViewById(R.id.barRightImage2);
				ImageButton camsetting = (ImageButton) barView.findViewById(R.id.barRightImage3);
				ImageButton rmDev = (ImageButton) barView.findViewById(R.id.barRightImageRemove);
				ImageButton check = (ImageButton) barView.findViewById(R.id.barRightImageUpgrade);
				liveview.setSelected(false);
				playback.setSelected(false);
				camsetting.setSelected(false);
				rmDev.setSelected(true);
				check.setSelected(false);						

				// Playback is hidden when the options (non-legacy) or model info (legacy) are
				// disabled or locked; legacy devices also force the upgrade and remove buttons
				// visible.
				if (cameraData.getDevice().isNotLegacy()) {					
					if ((!cameraData.getDevice().getOptions().enabled)
							|| (cameraData.getDevice().getOptions().locked))
						playback.setVisibility(View.GONE);
				} else {
					if ((!cameraData.getDevice().getModelInfo().enabled)
							|| (cameraData.getDevice().getModelInfo().locked))
						playback.setVisibility(View.GONE);
					check.setVisibility(View.VISIBLE);
					rmDev.setVisibility(View.VISIBLE);
				}
				// An unmanageable camera loses live view, playback and settings regardless of the
				// checks above.
				if ((!camera.isManageable())) {
					liveview.setVisibility(View.GONE);
					playback.setVisibility(View.GONE);
					camsetting.setVisibility(View.GONE);
				}
				// The bar replaces the title layout's content only when a config is given; click
				// listeners are attached either way.
				if (config != null) {
					title.setText(config.title);
					title.setTextColor(config.titleColor);
					barView.setBackgroundColor(config.backgroundColor);
					titleLayout.removeAllViews();
					titleLayout.addView(barView);
					titleLayout.setVisibility(View.VISIBLE);
				}
				liveview.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						((DialogHost) getActivity()).popToFragment("CamLiveview");
					}
				});
				playback.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Returns to an existing fragment with this tag if one is found, otherwise
						// pushes a new one, so the stack never holds two; settings and firmware
						// below follow the same rule.
						if (((DialogHost) getActivity()).findFragment("PlaybackMainpageLand") != null)
							((DialogHost) getActivity()).popToFragment("PlaybackMainpageLand");
						else
							pushFragment(new PlaybackMainLandFragment(), "PlaybackMainpageLand");
					}
				});

				camsetting.setOnClickListener(new  OnClickListener() {

					@Override
					public void onClick(View v) {
						if (((DialogHost) getActivity()).findFragment("CamSettings") != null)
							((DialogHost) getActivity()).popToFragment("CamSettings");
						else
							pushFragment(new DeviceSettingFragment(), "CamSettings");

					}
				});
				
				check.setOnClickListener(new  OnClickListener() {

					@Override
					public void onClick(View v) {
						if (((DialogHost) getActivity()).findFragment("CamFirmware") != null)
							((DialogHost) getActivity()).popToFragment("CamFirmware");
						else
							pushFragment(new CamFirmwareFragment(cameraData), "CamFirmware");

					}
				});
			}
		}
	}

}
