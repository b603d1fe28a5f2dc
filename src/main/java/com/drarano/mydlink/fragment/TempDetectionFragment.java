/*
 * Shows and edits a camera's temperature alarm: when the view is built it reads the AppState
 * stored under "id_camera_data" and asks the command facade for the current thresholds and unit.
 * The answer goes both into the CameraConfig and into this fragment's snapshot fields. Edits land
 * in the CameraConfig, from the switch row here or from TemperatureRangeFragment, which reads its
 * config under the same key; comparing config with snapshot decides whether the cancel/apply bar
 * is shown. Apply sends the config to the camera, and a success copies it into the snapshot;
 * cancel restores the config from the snapshot after confirmation. Results of camera calls reach
 * the UI as MessageType messages to the handler.
 */
package com.drarano.mydlink.fragment;


import com.drarano.mydlinkbaby.R;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListAdapter;

import com.drarano.connection.ApiFactory;
import com.drarano.framework.camera.CommandFacade;
import com.drarano.framework.camera.TempDetectionController;
import com.drarano.framework.ui.BaseListFragment;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.control.ItemEventListener;
import com.drarano.framework.ui.control.ItemInfo;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.LoadingDialogs;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.framework.util.analytics.AnalyticsTracker;
import com.drarano.framework.log.Logger;
import com.drarano.mydlink.common.ControlListAdapter;
import com.drarano.mydlink.common.ItemModel;
import com.drarano.mydlink.common.WaitViewHelper;
import com.drarano.mydlink.model.AppState;
import com.drarano.mydlink.model.CameraConfig;
import com.drarano.mydlink.model.MessageType;
import com.drarano.mydlink.model.ViewState;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TempDetectionFragment extends BaseListFragment {

	private static String TAG = "CamTempDetection";
	private List<ItemInfo> items = null;
	private ControlListAdapter adapter;
	private CommandFacade tempApi;
	/**
	 * Set by popFragment so that confirming the reset dialog also leaves the page; cleared when
	 * that dialog is dismissed without resetting.
	 */
	private boolean needsReturn = false;
	/**
	 * Set in onPause and cleared after a successful save; with settingsLoaded it stops
	 * loadSettings from fetching again when the view is rebuilt.
	 */
	private boolean paused = false;
	private boolean settingsLoaded = false;
	/**
	 * True while the CameraConfig differs from the snapshot below; it decides whether the bottom
	 * bar is shown and whether leaving asks for confirmation.
	 */
	private boolean settingsChanged = false;
	/**
	 * Snapshot of the last loaded or saved values (switch, low, high, unit), used to detect edits
	 * and to restore them on cancel.
	 */
	private boolean switchOn = false;
	private int lowThreshold = 0;
	private int highThreshold = 0;
	private boolean useCelsius = true;
	private CustomDialog alertDialog;
	private BottomBarConfig buttonBarConfig;
	private ViewState cameraInfo;
	private CameraConfig tempSettings;
	private AppState cameraData;
	/**
	 * Static handler with a weak reference, so queued messages do not keep a destroyed fragment
	 * reachable; messages for a collected fragment are dropped.
	 */
	private final ActionHandler handler = new ActionHandler(this);

	private static class ActionHandler extends Handler {

		private final WeakReference<TempDetectionFragment> activityRef;

		public ActionHandler(TempDetectionFragment activity) {
			activityRef = new WeakReference<TempDetectionFragment>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				final TempDetectionFragment cf = this.activityRef.get();
				if (cf != null) {
					// Every message sent in this file carries a MessageType in obj.
					MessageType msgid = (MessageType) msg.obj;
					switch (msgid) {
					case TEMPMODE:
						// A load result, null or not, only hides the wait view; the list is not
						// rebuilt here.
						WaitViewHelper.showWaitViewWithCallback(cf.getActivity(), false, "", 0, null);
						break;
					case SAVE_SUCCESS:
						WaitViewHelper.showWaitViewWithCallback(cf.getActivity(), false, "", 0, null);
						// msg.what carries the saved switch state
						cf.tempSettings.alarmId = msg.what;
						 if (cf.tempSettings.alarmId == 1)
						 {
							 cf.switchOn = true;
							 AnalyticsTracker.getInstance(cf.getActivity()).sendEvent("TD_Main", "TD_Switch", "1", 1L);
						 }
						 else
						 {
							 cf.switchOn = false;
							 AnalyticsTracker.getInstance(cf.getActivity()).sendEvent("TD_Main", "TD_Switch", "0", 1L);
						 }
						 // The values just sent become the new snapshot, so the config and
						 // snapshot match and the bar is hidden below.
						 cf.lowThreshold = cf.tempSettings.sharpness;
						 cf.highThreshold = cf.tempSettings.hue;
						 cf.useCelsius = cf.tempSettings.autoConnect;
						cf.paused = false;
						cf.settingsChanged = false;
						cf.applyBottomBarConfig(null);
						break;
					case SAVE_FAIL:
						WaitViewHelper.showWaitViewWithCallback(cf.getActivity(), false, "", 0, null);
						cf.showAlert(cf.getString(R.string.warning), cf.getString(R.string.push_notification_error_msg));
						break;
					case WaitView_Timeout:
						cf.showAlert(cf.getString(R.string.warning), cf.getString(R.string.TimeOut));
						break;
					default:
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.error(TAG, "mActionHandler", "Exception: " + e.getMessage());
			}
			super.handleMessage(msg);
		}
	}

	private class ItemClickListener implements ItemEventListener {

		@Override
		public void onItemEvent(ItemInfo.EventType event, int id, Object extra) {

			ItemInfo item = adapter.findItemById(id);
			if (item == null)
				return;
			ItemModel model = (ItemModel) item.getData();
			if (model == null)
				return;

			switch (id) {
			case 0:
				if (event == ItemInfo.EventType.EVENT_IMG_RIGHT_CLICK) {
					// Recomputed from the range values and the switch, so switching back to the
					// loaded state clears the flag only when no range edits are pending.
					settingsChanged = (highThreshold != tempSettings.hue) || (lowThreshold != tempSettings.sharpness) || (useCelsius != tempSettings.autoConnect);
					// The icon resource doubles as the current switch state. Example: loaded with
					// switchOn true and no range edits, tapping off sets alarmId 0 and
					// settingsChanged true, so the bar appears; tapping on again recomputes false,
					// and switchOn true leaves it false, so the bar is hidden.
					if (model.getRightIconRes() == R.drawable.switch_off) {
						model.setRightIconRes(R.drawable.switch_on);
						tempSettings.alarmId = 1;
						if (!switchOn)
							settingsChanged = true;
					} else {
						model.setRightIconRes(R.drawable.switch_off);
						tempSettings.alarmId = 0;
						if (switchOn)
							settingsChanged = true;
					}
					// The button bar config is passed only while a setting differs from the
					// loaded state.
					if (settingsChanged)
						applyBottomBarConfig(buttonBarConfig);
					else
						applyBottomBarConfig(null);
					buildItems();
					adapter.setItems(items);
				}
				break;
			// Opens the range page, which edits the thresholds and unit; onResume later checks
			// them against the snapshot.
			case 2:
				pushFragment(new TemperatureRangeFragment(), "CamTemperature");
				break;
			}

		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		// Both fragments take their CameraConfig from this same key.
		cameraData = (AppState) getData("id_camera_data");
		cameraInfo = cameraData.getDevice();
		tempSettings = cameraData.getConfig();

		// May be null; then loadSettings does nothing and onRightClick reports SAVE_FAIL.
		tempApi = ApiFactory.getInstance().getCommandFacade(cameraInfo.getMacAddress());
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// The bar config survives view rebuilds; its mode and texts are set again each time.
		if (buttonBarConfig == null) {
			buttonBarConfig = new BottomBarConfig();
		}
		buttonBarConfig.mode = BottomBarMode.BOTTOMBAR_BUTTON_LR;
		buttonBarConfig.leftText = getString(R.string.cancel);
		buttonBarConfig.rightText = getString(R.string.apply);

		// Runs after super.onCreateView so the activity and list exist for the wait view and the
		// callbacks.
		loadSettings();

		return view;
	}

	@Override
	protected ListAdapter createAdapter() {
		// The adapter and its list are made once; later calls only attach a new listener and
		// refill the list.
		if (adapter == null) {
			items = new ArrayList<ItemInfo>();
			adapter = new ControlListAdapter(getActivity(), items);
		}
		adapter.setEventListener(new ItemClickListener());
		buildItems();
		return adapter;
	}

	private void buildItems() {
		items.clear();
		boolean dark = cameraData.isNightModeOn();
		// item types are shifted by one in night mode
		int inc = 0;
		if (dark) {
			inc = 1;
		}
		if (dark)
		{
			getListView().setDivider(null);
			getListView().setDividerHeight(0);
		}
		ItemModel model = new ItemModel();
		model.setTitle(getString(R.string.details));
		model.setEnabled(false);
		ItemInfo info = new ItemInfo(0 + inc, model);
		info.setExtra(1);
		items.add(info);

		ItemModel model2 = new ItemModel();
		model2.setTitle(getString(R.string.set_temp_range_unit));
		model2.setDetail("");
		model2.setRightIconRes(R.drawable.online_setup_prev_button);
		model2.setDividerVisible(false);
		ItemInfo info2 = new ItemInfo(4 + inc, model2);
		info2.setExtra(2);
		items.add(info2);

	}

	@Override
	protected boolean isRefreshable() {
		return false;
	}

	@Override
	protected BarConfig createBarConfig() {
		BarConfig barConfig = new BarConfig();
		barConfig.backgroundColor = cameraData.getSelectedIndex();
		barConfig.titleColor = cameraData.getAccentColor();
		barConfig.title = getString(R.string.temp_detection);
		return barConfig;
	}

	@Override
	protected void onLeftBarClick() {

	}

	@Override
	protected void onRightBarClick() {

	}

	@Override
	protected ListRefreshTexts getHeaderTexts() {
		return null;
	}

	@Override
	public void onRefresh() {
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

	/**
	 * Called by the bottom bar's left button and by popFragment when edits are pending; any dialog
	 * already showing is closed first.
	 */
	@Override
	protected void onLeftClick() {
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		alertDialog = ((DialogHost) getActivity()).createTwoButtonDialog(getString(R.string.cancel), getString(R.string.ok), null, getString(R.string.resetAlert), new CustomDialog.ViewEventListener() {
			@Override
			public void onViewClick(View view) {
				// CODE_1701 keeps the edits and cancels a pending exit; CODE_1700 hides the bar,
				// restores the config from the snapshot, rebuilds the list and then leaves if
				// leaving was requested.
				if ((Integer) view.getTag() == CustomDialog.CODE_1701) {
					needsReturn = false;
					alertDialog.dismiss();
				} else if ((Integer) view.getTag() == CustomDialog.CODE_1700) {
					applyBottomBarConfig(null);
					changeReset();
					buildItems();
					adapter.setItems(items);
					alertDialog.dismiss();
					// settingsChanged is now false, so popFragment goes straight to
					// super.popFragment instead of reopening this dialog.
					if (needsReturn)
						popFragment();
				}
			}

			@Override
			public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {

			}

			@Override
			public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {

			}
		}, false);
		alertDialog.show();
		alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Back acts like the keep-edits button; every key event is consumed by returning
				// true.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					needsReturn = false;
					alertDialog.dismiss();
				}
				return true;
			}
		});
	}

	@Override
	protected void onRightClick() {
		// The wait view is shown before the null check so the SAVE_FAIL path, which hides it,
		// always has one to hide.
		WaitViewHelper.showWaitViewWithCallback(getActivity(), true, getString(R.string.saving), WaitViewHelper.waitTimeoutMs, new LoadingDialogs.TimeoutListener() {
			@Override
			public void onTimeout() {
				handler.sendMessage(handler.obtainMessage(0, MessageType.WaitView_Timeout));
			}
		});
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("enable", "yes");
		args.put("high_threshold", "" + tempSettings.hue);
		args.put("low_threshold", "" + tempSettings.sharpness);
		// autoConnect true is sent as unit "C", false as "F"; the thresholds are sent as decimal
		// strings.
		args.put("unit", (tempSettings.autoConnect ? "C" : "F"));
		if (tempApi == null) {
			handler.sendMessage(handler.obtainMessage(0, MessageType.SAVE_FAIL));
			return;
		}
		tempApi.setTempDetection(args, new TempDetectionController.ThermalInfoCallback() {

			@Override
			public void onResult(Map<String, String> result) {

				if (result == null) {
					Logger.info(TAG, "setTempDetection", "return null");
					handler.sendMessage(handler.obtainMessage(0, MessageType.SAVE_FAIL));
				} else {
					// A non-null result counts as success, with what set to 1; only a null result
					// is a failure.
					handler.sendMessage(handler.obtainMessage(1, MessageType.SAVE_SUCCESS));
				}
			}

		});
	}

	private void loadSettings() {
		// Example: on first creation paused is false, so it loads; after onPause with a load done,
		// both tests fail and the fetch is skipped. If the earlier load returned null,
		// settingsLoaded is still false and it fetches again.
		if (!paused || !settingsLoaded) {
			if (tempApi != null) {
				WaitViewHelper.showWaitViewWithCallback(getActivity(), true, getString(R.string.progressLoadSettings), WaitViewHelper.waitTimeoutMs, new LoadingDialogs.TimeoutListener() {
					@Override
					public void onTimeout() {
						handler.sendMessage(handler.obtainMessage(0, MessageType.WaitView_Timeout));
					}
				});
				// The switch snapshot comes from the config as it stands, not from the camera
				// reply.
				if (tempSettings.alarmId == 1)
					switchOn = true;
				else
					switchOn = false;
				tempApi.getTempDetection(new TempDetectionController.ThermalInfoCallback() {

					@Override
					public void onResult(Map<String, String> result) {
						if (result == null) {
							Logger.info(TAG, "getTempDetection", "return null");
							handler.sendMessage(handler.obtainMessage(0, MessageType.TEMPMODE));
						} else {
							Logger.info(TAG, "getTempDetection", "return " + result);
							String highthres = result.get("high_threshold");
							if (highthres != null) {
								// Each key is applied only when present, so missing keys keep the
								// config's and snapshot's earlier values; Integer.valueOf throws
								// on a non-numeric string.
								tempSettings.hue = Integer.valueOf(highthres);
								highThreshold = Integer.valueOf(highthres);
							}
							String lowthres = result.get("low_threshold");
							if (lowthres != null) {
								tempSettings.sharpness = Integer.valueOf(lowthres);
								lowThreshold = Integer.valueOf(lowthres);
							}
							String unit = result.get("unit");
							if (unit != null) {
								// Any unit other than exactly "C" is taken as Fahrenheit.
								tempSettings.autoConnect = unit.equals("C");
								useCelsius = unit.equals("C");
							}
							handler.sendMessage(handler.obtainMessage(0, MessageType.TEMPMODE));
							// Set only after a non-null reply, so onResume compares against the
							// snapshot only once it holds camera values.
							settingsLoaded = true;
						}

					}

				});
			}
		}
	}

	private void showAlert(String title, String msg) {
		// No new alert is stacked over a dialog that is already showing; in that case the alert is
		// skipped.
		if ((alertDialog == null) || (!alertDialog.isShowing())) {
			alertDialog = ((DialogHost) getActivity()).createOneButtonDialog(getString(R.string.alert_button_ok), title, msg, new CustomDialog.ViewEventListener() {
				@Override
				public void onViewClick(View view) {
					if ((Integer) view.getTag() == CustomDialog.CODE_1702) {
						alertDialog.dismiss();
					}
				}

				@Override
				public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
				}

				@Override
				public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
				}
			}, false);
			alertDialog.show();
		}
	}

	// restores the last loaded values
	private void changeReset() {
		// Also clears settingsChanged, so the next popFragment leaves without asking.
		settingsChanged = false;
		if (switchOn)
			tempSettings.alarmId = 1;
		else
			tempSettings.alarmId = 0;
		tempSettings.sharpness = lowThreshold;
		tempSettings.hue = highThreshold;
		tempSettings.autoConnect = useCelsius;
	}

	@Override
	public void popFragment() {
		// Flags the exit so that confirming the reset dialog finishes the pop.
		needsReturn = true;
		if (settingsChanged) {
			onLeftClick();
		} else {
			super.popFragment();
		}
	}

	@Override
	public void onPause() {
		paused = true;
		super.onPause();
	}

	@Override
	public void onResume() {
		// Edits made on the range page show up here as a config that differs from the snapshot.
		// Example: loaded range 10 to 30, high set to 35 there, hue 35 differs from 30, so the bar
		// appears. This check only ever sets the flag, so a pending switch change is kept.
		if (settingsLoaded) {
			if ((highThreshold != tempSettings.hue) || (lowThreshold != tempSettings.sharpness) || (useCelsius != tempSettings.autoConnect))
				settingsChanged = true;
			if (settingsChanged)
				applyBottomBarConfig(buttonBarConfig);
			else
				applyBottomBarConfig(null);
		}
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Closes any open dialog so it does not outlive the fragment's activity window.
		if ((alertDialog != null) && (alertDialog.isShowing())) {
			alertDialog.dismiss();
		}
		super.onDestroy();
	}
}
