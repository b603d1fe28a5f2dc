/*
 * Shows and edits a camera's sound detection settings: an on/off switch, a link to the sensitivity
 * screen and, on models with a recording module that is not a legacy device, a switch that makes
 * sound events trigger recording. Creating the view fetches the sound sensitivity, and the
 * resulting SOUNDMODE message then starts the record info fetch, with each step reporting back
 * through mActionHandler. Edits go straight into the shared CameraConfig: ptzPreset holds sound
 * detection on/off, contrast the sensitivity, saturation record-by-sound and flipped record
 * enable. Separate fields keep the last loaded or saved values, and getChangeFlag compares the two
 * sets to decide whether the cancel/apply bar shows. Apply sends the record info and the sound
 * setting as two asynchronous calls and commits the new baseline only once both report success;
 * cancel or a failed save copies the baseline back with replyFlag.
 */
package com.drarano.mydlink.fragment;


import com.drarano.mydlinkbaby.R;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListAdapter;

import com.drarano.framework.camera.CommandFacade;
import com.drarano.framework.camera.RecordInfo;
import com.drarano.framework.camera.RecordingController;
import com.drarano.framework.camera.SoundDetectionController;
import com.drarano.framework.http.Result;
import com.drarano.framework.nusp.model.CameraModels.ModelInfo;
import com.drarano.framework.util.analytics.AnalyticsTracker;
import com.drarano.framework.log.Logger;
import com.drarano.framework.ui.BaseListFragment;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.BaseFragment.BottomBarConfig;
import com.drarano.framework.ui.BaseFragment.BottomBarMode;
import com.drarano.framework.ui.control.ItemEventListener;
import com.drarano.framework.ui.control.ItemInfo;
import com.drarano.framework.ui.control.ItemInfo.EventType;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.LoadingDialogs.TimeoutListener;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.mydlink.common.ControlListAdapter;
import com.drarano.mydlink.common.ItemModel;
import com.drarano.mydlink.common.WaitViewHelper;
import com.drarano.mydlink.model.AppState;
import com.drarano.mydlink.model.CameraConfig;
import com.drarano.mydlink.model.MessageType;
import com.drarano.mydlink.model.ViewState;
import com.drarano.connection.ApiFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 聲音偵測
 * 
 */

public class SoundDetectionFragment extends BaseListFragment{
	private static String TAG = "CamSoundDetection";
	private ControlListAdapter adapter;
	private CameraConfig cameraSettings;
	private final String valueOn = "1";
	private final String valueOff = "0";
	private CommandFacade cgiClient;
	private AppState cameraData;
	private ViewState camera;
	private BottomBarConfig bottomBarConfig;
	/**
	 * Shared with the adapter and refilled in place by buildItems, so each rebuild must be
	 * followed by setItems or notifyDataSetChanged.
	 */
	private List<ItemInfo> listItem = null;
	/**
	 * Baseline of record enable (cameraSettings.flipped) from the last load or save, used to
	 * detect and undo changes.
	 */
	private boolean isRecordModleOpen = false;
	private CustomDialog alertDialog;
	/**
	 * Set by popFragment so that confirming the reset dialog also leaves the screen; cleared when
	 * the user keeps editing.
	 */
	private boolean isUserAlert = false;

	/**
	 * Together with hasLoadedData, lets loadSoundSettings skip a new fetch when the view is
	 * recreated after a pause.
	 */
	private boolean isOnPause = false;
	private boolean hasLoadedData = false;

	/**
	 * True while unsaved edits exist; it decides whether the bottom bar shows and whether back
	 * asks first.
	 */
	private boolean isChange = false;
	private boolean soundSensitivityFlagReset = true; // 首次開啟聲音偵測時重設靈敏度的旗標

	/**
	 * 1 or 0 copy of ptzPreset that onRightClick reads to choose how to rewrite the record info.
	 */
	private int soundDetectionSvitchSatuts = 0;
	/**
	 * Baseline sensitivity; stays 70 until the camera returns a value.
	 */
	private int by_sound = 70;
	/**
	 * Marks the record-info half of an apply as done; the sound half checks it before reporting
	 * success.
	 */
	private boolean flipChanged = false;
	private ModelInfo capability;
	private boolean hasRecordModule = false;
	private int oldRecordBySound = 0;
	private String oldRecordByMotion = null;
	/**
	 * 1 only when recording is enabled and triggered by sound, matching the record switch row.
	 */
	private int bySoundSatuts = 0;

	private class ItemClickListener implements ItemEventListener {
		/**
		 * Handles row taps; cases 0, 2 and 3 line up with the extras buildItems gives the switch,
		 * level and record rows, and each switch tap rebuilds the list and shows or hides the bar.
		 */
		@Override
		public void onItemEvent(EventType type, int id, Object extra) {
			ItemInfo item = adapter.findItemById(id);
			if (item != null) {
				ItemModel model = (ItemModel) item.getData();
				if (model != null) {
					switch (id) {
					case 0:
						if (type == EventType.EVENT_IMG_RIGHT_CLICK) {
							isChange = false;
							// The icon holds the current state, so switch_off means the tap turns
							// detection on.
							if (model.getRightIconRes() == R.drawable.switch_off) {
								model.setRightIconRes(R.drawable.switch_on);
								cameraSettings.ptzPreset = 1;
								soundDetectionSvitchSatuts = 1;
							} else {
								model.setRightIconRes(R.drawable.switch_off);
								cameraSettings.ptzPreset = 0;
								soundDetectionSvitchSatuts = 0;
							}
							// The first time detection is turned on from a saved off state,
							// sensitivity is reset to 70 once; the flag stays false until
							// replyFlag or a save, so toggling off and on again keeps the value
							// already set.
							if (soundSensitivityFlagReset
									&& !oldSoundFlag
									&& cameraSettings.ptzPreset == 1) {

								soundSensitivityFlagReset = false;
								cameraSettings.contrast = 70;
							}
							// isChange is recomputed from scratch on every tap, so switching back
							// to the baseline hides the bar again.
							if (getChangeFlag()) {
								isChange = true;
							}
							if (isChange) {
								applyBottomBarConfig(bottomBarConfig);
							} else {
								applyBottomBarConfig(null);
							}
							// Rebuilt because the other rows exist only while ptzPreset is 1;
							// turning detection off removes them.
							buildItems();
							adapter.setItems(listItem);
						}
						break;
					case 2:

						pushFragment(new SoundDetectLevelFragment(),
								"CamSoundDetectLevel");
						break;
					case 3:
						if (type == EventType.EVENT_IMG_RIGHT_CLICK) {
							// The record info lives in shared data under this key; an empty one is
							// created if none was loaded so the choice can still be stored.
							RecordInfo record_info = (RecordInfo) getData("id_camera_recordinfo");
							isChange = false;
							if (record_info == null) {
								record_info = new RecordInfo();
								setData("id_camera_recordinfo",
										record_info);
							}
							if (model.getRightIconRes() == R.drawable.switch_off) {
								// Switching on makes sound the only trigger: motion is cleared and
								// recording enabled.
								record_info.setBySound("1");
								record_info.setByMotion("0");
								cameraSettings.saturation = 1;
								cameraSettings.flipped = true;
								bySoundSatuts = 1;
							} else {
								record_info.setBySound("0");
								// Switching off restores the motion trigger and record enable from
								// their baselines.
								record_info.setByMotion(oldRecordByMotion);
								cameraSettings.saturation = 0;
								cameraSettings.flipped = isRecordModleOpen;
								bySoundSatuts = 0;
							}
							if (getChangeFlag())
								isChange = true;
							if (isChange) {
								applyBottomBarConfig(bottomBarConfig);
							} else {
								applyBottomBarConfig(null);
							}
							buildItems();
							adapter.setItems(listItem);
						}
						break;
					default:
						break;
					}
				}
			}
		}

	}

	/**
	 * 聲音偵測加入通知有無改變
	 */
	private boolean getChangeFlag() {
		// Returns true when any of four values differs from the baseline, tested in order. The
		// outer guard ignores everything when detection was off and is still off: baseline off,
		// user turns on then off gives ptzPreset 0 and false, even though contrast may now be 70.
		boolean resetFlag = false;
		if (oldSoundFlag || cameraSettings.ptzPreset != 0) {
			// 錄影開關改變
			if (isRecordModleOpen != cameraSettings.flipped) {
				resetFlag = true;
			}
			// 聲音偵測開關改變
			else if ((oldSoundFlag && cameraSettings.ptzPreset == 0)
					|| (!oldSoundFlag && cameraSettings.ptzPreset == 1)) {

				resetFlag = true;
			}
			// 音量改變
			else if (cameraSettings.contrast != by_sound) {
				resetFlag = true;
			}
			// 錄影模式 聲音觸發有改變
			else if (cameraSettings.flipped
					&& (cameraSettings.saturation != oldRecordBySound)) {
				resetFlag = true;

			}
		}
		return resetFlag;

	}

	// 回復原狀
	private void replyFlag() {
		// Copies every baseline back into cameraSettings and re-derives the two mirror states;
		// callers rebuild the list themselves.
		isChange = false;
		soundDetectionSaveSucess = false;
		flipChanged = false;
		if (oldSoundFlag) {
			cameraSettings.ptzPreset = 1;
		} else {
			cameraSettings.ptzPreset = 0;
		}
		cameraSettings.contrast = by_sound;
		cameraSettings.saturation = oldRecordBySound;
		
		cameraSettings.flipped = isRecordModleOpen;
		soundSensitivityFlagReset = true;
		soundDetectionSvitchSatuts = cameraSettings.ptzPreset;
		bySoundSatuts = (cameraSettings.flipped && cameraSettings.saturation == 1) ? 1 : 0;
		// Only the motion trigger is restored in the shared record info; its sound trigger is left
		// as is.
		RecordInfo record_info = (RecordInfo) getData("id_camera_recordinfo");
		if (record_info != null) {
			record_info.setByMotion(oldRecordByMotion);
		}
	}

	/**
	 * Resolves the device, its config and command client from shared data, picks the capability
	 * set, then starts loading.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		cameraData = (AppState) getData("id_camera_data");
		camera = cameraData.getDevice();
		cameraSettings = cameraData.getConfig();
		cgiClient = ApiFactory.getInstance()
				.getCommandFacade(camera.getMacAddress());
		capability = camera.modelInfo;
		// The alternate model info replaces the default one when the device reports it uses it.
		if (camera.usesAlternateModelInfo()) {
			capability = camera.alternateModelInfo;

		}
		if (capability.recordSupported && !capability.legacyDevice) {
			hasRecordModule = true;
		}
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// 設定下方BottomBar設定
		if (bottomBarConfig == null) {
			bottomBarConfig = new BottomBarConfig();
		}
		bottomBarConfig.mode = BottomBarMode.BOTTOMBAR_BUTTON_LR;
		bottomBarConfig.leftText = getString(R.string.cancel);
		bottomBarConfig.rightText = getString(R.string.apply);
		// The fetch is asynchronous, so the mirrors below take the config values as they are now;
		// RECORDSUCCESS and RECORDFAIL refresh bySoundSatuts later.
		loadSoundSettings(); // Load soundDetection status
		// get cameraSettings setting status
		if (cameraSettings.ptzPreset == 1) {
			soundDetectionSvitchSatuts = 1;
		} else {
			soundDetectionSvitchSatuts = 0;
		}
		if (cameraSettings.flipped && cameraSettings.saturation == 1) {
			bySoundSatuts = 1;
		} else {
			bySoundSatuts = 0;
		}

		return view;
	}

	@Override
	protected void onLeftBarClick() {
	}

	@Override
	protected void onRightBarClick() {
	}

	@Override
	protected BarConfig createBarConfig() {
		BarConfig barConfig = new BarConfig();
		barConfig.backgroundColor = cameraData.getSelectedIndex();
		barConfig.titleColor = cameraData.getAccentColor();
		barConfig.title = getString(R.string.sound_detection);
		return barConfig;
	}

	@Override
	protected void onOkClick() {
	}

	@Override
	protected ListAdapter createAdapter() {
		// Adapter and list are created once and kept when the view is recreated; the listener is
		// attached again each time.
		if (adapter == null) {
			listItem = new ArrayList<ItemInfo>();
			adapter = new ControlListAdapter(getActivity(), listItem);
		}
		adapter.setEventListener(new ItemClickListener());
		buildItems();
		return adapter;
	}

	@Override
	protected boolean isRefreshable() {
		return false;
	}

	@Override
	protected boolean showHeader() {
		return false;
	}

	@Override
	public void onRefresh() {
	}

	/**
	 * No bar at first; applyBottomBarConfig shows it only once there are edits.
	 */
	@Override
	protected BottomBarConfig getBottomBarConfig() {
		return null;
	}

	@Override
	protected ListRefreshTexts getHeaderTexts() {
		return null;
	}

	/**
	 * Both the cancel button and a back press with unsaved edits land here; an open dialog is
	 * dismissed first so only one shows.
	 */
	@Override
	protected void onLeftClick() {
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		alertDialog = ((DialogHost) getActivity()).createTwoButtonDialog(
				getString(R.string.cancel),
				getString(R.string.ok),
				null,
				getString(R.string.resetAlert),
				new CustomDialog.ViewEventListener() {

					@Override
					public void onViewClick(View view) {
						// CODE_1701 keeps the edits and stays; CODE_1700 reverts them, hides the
						// bar, rebuilds the list and leaves if the dialog came from back.
						if ((Integer) view.getTag() == CustomDialog.CODE_1701) {
							isUserAlert = false;
							alertDialog.dismiss();
						} else if ((Integer) view.getTag() == CustomDialog.CODE_1700) {
							applyBottomBarConfig(null);
							replyFlag();

							buildItems();
							adapter.setItems(listItem);
							alertDialog.dismiss();

							if (isUserAlert) {
								popFragment();
							}

						}

					}

					@Override
					public void onItemClick2(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
					}

					@Override
					public void onCheckedChange(CompoundButton arg0,
							boolean arg1) {
					}
				}, false);
		alertDialog.show();
		// Returning true consumes every key; back acts like the keep-editing button.
		alertDialog.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					isUserAlert = false;
					alertDialog.dismiss();
				}
				return true;
			}
		});
	}

	@Override
	protected void onRightClick() {
		// The wait view's timeout posts WaitView_Timeout so the warning is shown through the
		// handler.
		WaitViewHelper.showWaitViewWithCallback(getActivity(), true, getString(R.string.saving), WaitViewHelper.waitTimeoutMs, new TimeoutListener() {
			@Override
			public void onTimeout() {
				mActionHandler.sendMessage(mActionHandler.obtainMessage(
						0, MessageType.WaitView_Timeout));
			}
		});
		// On/off is read from the switch row's icon, which buildItems sets from ptzPreset.
		ItemInfo item = adapter.findItemById(0);
		if (item != null) {
			ItemModel model = (ItemModel) item.getData();
			if (model != null) {
				final boolean isSoundOn = model.getRightIconRes() == R.drawable.switch_on;
				if (hasRecordModule) {
					RecordInfo record_info = (RecordInfo) getData("id_camera_recordinfo");
					if (record_info != null) {
						int tmpSvitchSatuts = soundDetectionSvitchSatuts;
						int tmpRecordNotificationStatus = bySoundSatuts;
						// Detection off: recording survives only if motion is supported, byMotion
						// is "1" and recording is enabled; otherwise it is disabled. Sound,
						// continuous and schedule are cleared and the record state falls back to
						// its baseline.
						if (tmpSvitchSatuts == 0) {
							if (capability.motionSupported) {
								if (record_info.getByMotion() != null) {
									if (record_info.getByMotion().equals("1")
											&& record_info.isRecordEnable()) {
										record_info.setByMotion("1");
										record_info.setRecordEnable(true);
									} else {
										record_info.setByMotion("0");
										record_info.setRecordEnable(false);
									}
								} else {
									record_info.setRecordEnable(false);
								}
							} else {
								record_info.setRecordEnable(false);
							}
							record_info.setBySound("0");
							record_info.setContinuous("0");
							record_info.setSchedule(false);
							cameraSettings.saturation = 0;
							cameraSettings.flipped = isRecordModleOpen;

						} else if (tmpSvitchSatuts == 1
								&& tmpRecordNotificationStatus == 1) {
							record_info.setByMotion("0");
							record_info.setBySound("1");
							record_info.setContinuous("0");
							record_info.setRecordEnable(true);
							record_info.setSchedule(false);

						} else if (tmpSvitchSatuts == 1
								&& tmpRecordNotificationStatus == 0) {
							// Detection on, record switch off: "1" keeps motion recording with its
							// current enable, "0" disables recording, and any other value, null
							// included, leaves both triggers as they are.
							if ("1".equals(record_info.getByMotion())) {
								record_info.setBySound("0");
								record_info.setByMotion("1");
								if (record_info.isRecordEnable()) {
									record_info.setRecordEnable(true);
								} else {
									record_info.setRecordEnable(false);
								}
							} else if ("0".equals(record_info.getByMotion())) {
								record_info.setBySound("0");
								record_info.setByMotion("0");
								record_info.setRecordEnable(false);
							}
							record_info.setContinuous("0");
							record_info.setSchedule(false);
						}
						// The record info is sent as a query string with both storage targets
						// enabled.
						String path = record_info.toQueryString();
						path += "&toSD=1&toUSB=1";
						Log.i("tag", "setSDcardRecordInfo = " + path);
						cgiClient.setSdRecordInfo(path, new RecordingController.RecordInfoCallback() {
								@Override
								public void onRecordInfo(RecordInfo result) {
								if (result != null) {
									Logger.info(
											TAG,
											"onBottomBarRightButtonClick",
											"setSDcardRecordInfo success: BySound = "
													+ result.getBySound());
									// Record half done; success is posted here only if the sound
									// half already finished, otherwise the sound callback posts
									// it.
									flipChanged = true;
									if (soundDetectionSaveSucess
											&& flipChanged) {
										mActionHandler
												.sendMessage(mActionHandler
														.obtainMessage(
																1,
																MessageType.SAVE_SUCCESS));

									}
								} else {
									// With no parsed result, the cached response for OPCODE_56
									// decides: status 200 counts as saved.
									Result r = cgiClient
											.getCachedResponse(CommandFacade.OPCODE_56);
									if (r != null && r.status == 200) {
										mActionHandler
												.sendMessage(mActionHandler
														.obtainMessage(
																1,
																MessageType.SAVE_SUCCESS));
									} else {
										mActionHandler
												.sendMessage(mActionHandler
														.obtainMessage(
																0,
																MessageType.SAVE_FAIL));
									}

								}

							}
						});

					} else {
						// Nothing to send, so the record half counts as done and the sound
						// callback alone can finish the save.
						flipChanged = true;
					}
				}
				// Waits 500 ms before the second command, blocking the calling thread.
				try {
					Thread.sleep(500L);
				} catch (Exception e) {
					e.printStackTrace();
				}
				cgiClient.setSoundDetection(isSoundOn, cameraSettings.contrast, new SoundDetectionController.SoundLevelCallback() {
						@Override
						public void onLevel(int result) {
						// Success needs a result other than -1 that equals ptzPreset: turning on
						// gives ptzPreset 1, so 1 succeeds while 0 posts SAVE_FAIL with what set
						// to 0.
						if (result != -1
								&& result == cameraSettings.ptzPreset) {

							soundDetectionSaveSucess = true;
							cameraSettings.ptzPreset = result;
							// Without a record module only this half exists, so success is posted
							// at once.
							if(!hasRecordModule){
								 mActionHandler.sendMessage(mActionHandler.obtainMessage(1,
										 MessageType.SAVE_SUCCESS));
							}else{
								if (soundDetectionSaveSucess && flipChanged) {
									mActionHandler
											.sendMessage(mActionHandler
													.obtainMessage(
															1,
															MessageType.SAVE_SUCCESS));
								}
							}
						} else {
							mActionHandler.sendMessage(mActionHandler
									.obtainMessage(result,
											MessageType.SAVE_FAIL));
						}
					}
				});

			}
		}
	}

	/**
	 * Holds the fragment weakly so queued messages do not keep it alive; messages arriving after
	 * it is collected are dropped. The MessageType in obj selects the action, what is not read,
	 * and exceptions are logged rather than rethrown.
	 */
	private static class MessageHandler extends Handler {

		private final WeakReference<SoundDetectionFragment> fragmentRef;

		public MessageHandler(SoundDetectionFragment fragment) {
			fragmentRef = new WeakReference<SoundDetectionFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				SoundDetectionFragment fragment = fragmentRef.get();
				if (fragment != null) {
					MessageType type = (MessageType) msg.obj;
					switch (type) {
					// Sound load finished: chain the record info load, or hide the wait view if
					// there is no record module.
					case SOUNDMODE:
						if (fragment.hasRecordModule) {
							fragment.loadRecordInfo();
						}else {
							WaitViewHelper.showWaitViewWithCallback(fragment.getActivity(), false, "", 0, null);
						}
						break;
					case RECORDFAIL:
					case RECORDSUCCESS:
						// The record load may have changed flipped and saturation, so the mirror
						// and list are refreshed before hiding the wait view.
						fragment.bySoundSatuts = (fragment.cameraSettings.flipped && fragment.cameraSettings.saturation == 1) ? 1 : 0;
						fragment.buildItems();
						fragment.adapter.notifyDataSetChanged();
						WaitViewHelper.showWaitViewWithCallback(fragment.getActivity(), false, "", 0, null);
						break;
					// Current values become the new baseline, and an analytics event reports the
					// switch as "1" or "0".
					case SAVE_SUCCESS:
						WaitViewHelper.showWaitViewWithCallback(fragment.getActivity(), false, "", 0, null);
						if (fragment.cameraSettings.ptzPreset == 1) {
							fragment.oldSoundFlag = true;
							AnalyticsTracker.getInstance(fragment.getActivity()).sendEvent("SD_Main", "SD_Switch", "1", 1L);
						} else {
							fragment.oldSoundFlag = false;
							AnalyticsTracker.getInstance(fragment.getActivity()).sendEvent("SD_Main", "SD_Switch", "0", 1L);
						}
						fragment.by_sound = fragment.cameraSettings.contrast;
						fragment.oldRecordBySound = fragment.cameraSettings.saturation;
						fragment.isRecordModleOpen = fragment.cameraSettings.flipped;
						RecordInfo savedInfo = (RecordInfo) fragment.getData("id_camera_recordinfo");
						if (savedInfo != null) {
							fragment.oldRecordByMotion = savedInfo.getByMotion();
						}
						// Save flags are cleared so the next apply needs both halves again;
						// clearing isOnPause lets the next view creation reload.
						fragment.soundDetectionSaveSucess = false;
						fragment.flipChanged = false;
						fragment.isOnPause = false;
						fragment.isChange = false;
						fragment.soundSensitivityFlagReset = true;
						fragment.applyBottomBarConfig(null);
						break;
					// A failed half puts every value back to the last baseline.
					case SAVE_FAIL:
						fragment.soundDetectionSaveSucess = false;
						fragment.flipChanged = false;
						WaitViewHelper.showWaitViewWithCallback(fragment.getActivity(), false, "", 0, null);
						fragment.replyFlag();

						fragment.applyBottomBarConfig(null);
						break;
					case WaitView_Timeout:
						fragment.showAlert(
								fragment.getString(R.string.warning),
								fragment.getString(R.string.TimeOut));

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

	/**
	 * Shows a one-button alert unless one is already showing; the button tagged CODE_1702
	 * dismisses it.
	 */
	private void showAlert(String title, String msg) {
		if (alertDialog == null || !alertDialog.isShowing()) {
			alertDialog = ((DialogHost) getActivity()).createOneButtonDialog(getString(R.string.alert_button_ok), title, msg, new CustomDialog.ViewEventListener() {

				@Override
				public void onViewClick(View view) {
					if ((Integer) view.getTag() == CustomDialog.CODE_1702) {
						alertDialog.dismiss();
					}

				}

				@Override
				public void onItemClick2(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
				}

				@Override
				public void onCheckedChange(CompoundButton arg0,
						boolean arg1) {
				}
			}, false);
			alertDialog.show();
		}
	}

	/**
	 * Created with the fragment, so it uses the looper of the constructing thread.
	 */
	private final MessageHandler mActionHandler = new MessageHandler(this);
	/**
	 * Clears listItem and refills it from cameraSettings; the first ItemInfo argument is 4 or 0
	 * plus the night index, and the extras 0 to 3 tag the rows.
	 */
	private void buildItems() {
		listItem.clear();

		int nightModelIndex = 0; // nightlight mode
		if (cameraData.isNightModeOn()) {
			nightModelIndex = 1;
		}

		// Night mode removes the list dividers.
		if (nightModelIndex == 1) {
			getListView().setDivider(null);
			getListView().setDividerHeight(0);
		}

		ItemModel model = new ItemModel();
		model.setTitle(getString(R.string.sound_detection_switch));
		model.setDetail("");

		if (cameraSettings.ptzPreset == 1) {
			model.setRightIconRes(R.drawable.switch_on);
		} else {
			model.setRightIconRes(R.drawable.switch_off);
		}

		model.setDividerVisible(false);
		ItemInfo item = new ItemInfo(4 + nightModelIndex, model);
		item.setExtra(0);
		listItem.add(item);
		// The details header, level row and record row appear only while sound detection is on.
		if (cameraSettings.ptzPreset == 1) {

			model = new ItemModel();
			model.setTitle(getString(R.string.details));
			model.setEnabled(false);
			item = new ItemInfo(0 + nightModelIndex, model);
			item.setExtra(1);
			listItem.add(item);

			model = new ItemModel();
			model.setTitle(getString(R.string.camera_setting_sound_detection_level));
			model.setDetail("");
			model.setRightIconRes(R.drawable.online_setup_prev_button);
			model.setDividerVisible(false);
			item = new ItemInfo(4 + nightModelIndex, model);
			item.setExtra(2);
			listItem.add(item);
			if (hasRecordModule) {

				model = new ItemModel();
				model.setTitle(getString(R.string.camrea_setting_record_notification));
				model.setDetail("");
				// Shows on only when recording is enabled and sound is its trigger.
				if (cameraSettings.flipped && cameraSettings.saturation == 1) {
					model.setRightIconRes(R.drawable.switch_on);
				} else {
					model.setRightIconRes(R.drawable.switch_off);
				}
				model.setDividerVisible(false);

				item = new ItemInfo(4 + nightModelIndex, model);
				item.setExtra(3);
				listItem.add(item);
			}
		}
	}

	/**
	 * Fetches the record info, stores it in shared data and sets record enable, motion and sound
	 * triggers plus their baselines from it.
	 */
	private void loadRecordInfo() {
		cgiClient.fetchRecordInfo(new RecordingController.RecordInfoCallback() {
			@Override
			public void onRecordInfo(RecordInfo record_info) {
				if (record_info != null) {
					try {
						setData("id_camera_recordinfo", record_info);
						cameraSettings.flipped = record_info.isRecordEnable();
						isRecordModleOpen = cameraSettings.flipped;
						oldRecordByMotion = record_info.getByMotion();
						// byMotion is parsed into volume; a non-numeric value throws into the
						// catch, which logs it and posts no message.
						if (capability.motionSupported) {
							if (capability.motionSupported
									&& record_info.getByMotion() != null) {
								cameraSettings.volume = Integer
										.valueOf(record_info.getByMotion());
							}
						}
						// A present bySound value becomes both the current and the baseline
						// record-by-sound value.
						if (capability.soundSupported) {
							boolean soundStatus = record_info.getBySound() != null
									&& capability.soundSupported;
							if (soundStatus) {
								cameraSettings.saturation = Integer
										.valueOf(record_info.getBySound());
								oldRecordBySound = cameraSettings.saturation;
							}
						}
						mActionHandler.sendMessage(mActionHandler.obtainMessage(
								0, MessageType.RECORDSUCCESS));
					} catch (Exception e) {
						e.printStackTrace();
						Logger.error(TAG, "getRecordingStatus", e.getMessage());
					}
				} else {
					// With no record info the current config values become the baseline, so
					// getChangeFlag starts with no difference.
					oldRecordBySound = cameraSettings.saturation;
					isRecordModleOpen = cameraSettings.flipped;
					mActionHandler.sendMessage(mActionHandler.obtainMessage(
							0, MessageType.RECORDFAIL));
				}
			}

		});
	}

	// 聲音偵測是否開啟
	private boolean oldSoundFlag = false;
	/**
	 * Marks the sound half of an apply as confirmed by the camera.
	 */
	private boolean soundDetectionSaveSucess = false;

	/**
	 * Skips the fetch when paused after a completed load, or when there is no client; the on/off
	 * baseline is taken from the config before the request.
	 */
	private void loadSoundSettings() {
		if (isOnPause && hasLoadedData) {
			return;
		}
		if (cgiClient == null) {
			return;
		}
		if (cameraSettings.ptzPreset == 1) {
			oldSoundFlag = true;
		} else {
			oldSoundFlag = false;
		}
		// 設置螢幕等待
		WaitViewHelper.showWaitViewWithCallback(getActivity(), true, getString(R.string.progressLoadSettings), WaitViewHelper.waitTimeoutMs, new TimeoutListener() {
			@Override
			public void onTimeout() {
				mActionHandler.sendMessage(mActionHandler.obtainMessage(
						0, MessageType.WaitView_Timeout));
			}
		});
		cgiClient.fetchSoundDetection(new SoundDetectionController.SoundInfoCallback() {

			@Override
			public void onMap(Map<String, String> result) {
				// A null result still posts SOUNDMODE so the record load goes ahead.
				if (result == null) {
					Logger.info(TAG, "getSoundDetection", "return null");
					mActionHandler.sendMessage(mActionHandler.obtainMessage(
							0, MessageType.SOUNDMODE));
				} else {
					String by_sounds = null;
					// sensitivityKey is preferred, soundDbKey is the fallback; with neither
					// present no message is posted and hasLoadedData stays false.
					if (result.get(SoundDetectionController.sensitivityKey) != null) {
						by_sounds = result
								.get(SoundDetectionController.sensitivityKey);

					} else if (result.get(SoundDetectionController.soundDbKey) != null) {
						by_sounds = result.get(SoundDetectionController.soundDbKey);
					}
					if (by_sounds != null) {
						// Current and baseline get the same value, so a fresh load shows no
						// change.
						cameraSettings.contrast = Integer.valueOf(by_sounds);
						by_sound = Integer.valueOf(by_sounds);
						mActionHandler.sendMessage(mActionHandler.obtainMessage(
								0, MessageType.SOUNDMODE));
						hasLoadedData = true;

					}

				}
			}

		});

	}

	/**
	 * Marks the exit as user-initiated; with unsaved edits it asks through onLeftClick instead of
	 * leaving.
	 */
	@Override
	public void popFragment() {
		isUserAlert = true;
		if (isChange) {
			onLeftClick();
		} else {
			super.popFragment();
		}

	}

	/**
	 * Marks the pause so a recreated view does not reload settings.
	 */
	@Override
	public void onPause() {
		isOnPause = true;
		super.onPause();
	}

	/**
	 * Once loaded, a sensitivity differing from the baseline counts as an edit: loaded 50 with
	 * contrast now 80 sets isChange and shows the bar; an equal value leaves isChange as it was.
	 */
	@Override
	public void onResume() {
		if (hasLoadedData) {
			if (by_sound != cameraSettings.contrast) {
				isChange = true;
			}
			if (isChange) {
				applyBottomBarConfig(bottomBarConfig);
			} else {
				applyBottomBarConfig(null);
			}
		}
		super.onResume();
	}

	/**
	 * Dismisses an open dialog before the fragment goes away.
	 */
	@Override
	public void onDestroy() {
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		super.onDestroy();
	}

}
