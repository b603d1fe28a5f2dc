/*
 * Shows a camera's SD-card settings as three rows: free space, action when the card is full, and
 * format. The rows are built from a PlaybackStatus handed over through getData. Tapping a row
 * opens either a radio-style mode dialog or a format confirmation. Both send a command through
 * CommandFacade with this fragment as the ResultCallback. onResult turns each response into a
 * Handler message, with the value in what and a MessageType in obj. handleMessage then updates the
 * status and rebuilds the list, closes the page after a format, or shows a timeout or failure
 * notice.
 */
package com.drarano.mydlink.playback;


import com.drarano.mydlinkbaby.R;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.drarano.connection.ApiFactory;
import com.drarano.framework.http.Result;
import com.drarano.framework.http.ResultCallback;
import com.drarano.framework.camera.CommandFacade;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.framework.ui.BaseFragment.BottomBarConfig;
import com.drarano.framework.ui.control.ItemEventListener;
import com.drarano.framework.ui.control.ItemInfo;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.BaseListFragment.ListRefreshTexts;
import com.drarano.framework.log.Logger;
import com.drarano.mydlink.common.WaitViewHelper;
import com.drarano.mydlink.common.ItemModel;
import com.drarano.mydlink.common.ControlListAdapter;
import com.drarano.mydlink.model.MessageType;
import com.drarano.mydlink.model.ViewState;
import com.drarano.mydlink.model.AppState;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PlaybackSettingFragment extends TimeoutDialogScreen implements ResultCallback {

	private String logTag = "PlaybackSetting";
	private PlaybackStatus playbackStatus;
	/**
	 * These positions are stored as each row's extra and matched against the click position. The
	 * format row uses the literal 2.
	 */
	public final int availableItemPosition = 0;
	public final int fullItemPosition = 1;
	private CommandFacade commandSender;
	private List<ItemInfo> items = null;
	private ControlListAdapter adapter;
	private Dialog formatDialog;
	private AppState cameraData;
	private ViewState cameraConfig;

	/**
	 * Holds the card state that populateItems and formatFreeSpace read. Any sdCardStatus other
	 * than 0 or 1, including the default -1, disables the full-action row. The mode dialog shows
	 * such a value as "continue".
	 */
	public static class PlaybackStatus {
		public String freeKb = "0";
		public String freeBytes = "0";
		public int progress = 100;
		public int sdCardStatus = -1; // 1 = continue recording, 0 = stop recording when full
		public boolean formatting = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reads the shared camera data and status by key and builds the command sender for this
		// camera's MAC address. All of this happens before the base class builds the view.
		cameraData = (AppState) getData("id_camera_data");
		cameraConfig = cameraData.getDevice();
		this.playbackStatus = (PlaybackStatus) getData("playbacksettingstatus");
		commandSender = ApiFactory.getClientFactory().createCommandFacade(cameraConfig.getMacAddress());
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected ListAdapter createAdapter() {
		// The adapter and its backing list are created only once. Later calls reuse the same list,
		// which populateItems clears and refills.
		if (adapter == null) {
			items = new ArrayList<ItemInfo>();
			adapter = new ControlListAdapter(getActivity(), items);
		}
		adapter.setEventListener(new ItemClickHandler());
		populateItems();
		return adapter;
	}

	private void populateItems() {
		// There are three layouts. With no status, every row is a disabled placeholder. With a
		// status that is not formatting, real values are shown and the format row stays disabled.
		// With the formatting flag set, the format row is enabled and the space row falls back to
		// the placeholder when freeBytes is "0".
		items.clear();
		if (playbackStatus == null) {			
			// available space
			ItemModel spaceData = new ItemModel();
			spaceData.setTitle(getString(R.string.camera_playback_settings_available));
			spaceData.setDetail("[xx MB free out of yy GB]");
			spaceData.setProgress(100);
			spaceData.setEnabled(false);
			ItemInfo spaceItem = new ItemInfo(8, spaceData);
			// The extra is the id that findItemById later receives in the click handler.
			spaceItem.setExtra(availableItemPosition);
			items.add(spaceItem);

			ItemModel fullData = new ItemModel();
			fullData.setTitle(getString(R.string.camera_playback_settings_full));
			fullData.setRightIconRes(R.drawable.online_setup_prev_button);
			fullData.setEnabled(false);
			ItemInfo fullItem = new ItemInfo(4, fullData);
			fullItem.setExtra(fullItemPosition);
			items.add(fullItem);

			ItemModel formatData = new ItemModel();
			formatData.setTitle(getString(R.string.PLAYBACK_SETTING_CELL3_MAIN));
			formatData.setEnabled(false);
			ItemInfo formatItem = new ItemInfo(4, formatData);
			formatItem.setExtra(2);
			items.add(formatItem);
		} else {
			if (!playbackStatus.formatting) {
				Logger.verbose(logTag, "initData", "Trace: Progress = " + this.playbackStatus.progress);

				// available space
				ItemModel spaceData = new ItemModel();
				spaceData.setTitle(getString(R.string.camera_playback_settings_available));
				spaceData.setDetail(formatFreeSpace());
				spaceData.setProgress(playbackStatus.progress);
				ItemInfo spaceItem = new ItemInfo(8, spaceData);
				spaceItem.setExtra(availableItemPosition);
				items.add(spaceItem);

				ItemModel fullData = new ItemModel();
				fullData.setTitle(getString(R.string.camera_playback_settings_full));
				// A value of 1 shows the continue hint and 0 shows the stop footer. Any other
				// value leaves no detail and disables the row.
				if (playbackStatus.sdCardStatus == 1)
					fullData.setDetail(getString(R.string.camera_playback_settings_full_hint));
				else if (playbackStatus.sdCardStatus == 0)
					fullData.setDetail(getString(R.string.SD_FORMAT_FOOTER_STOP));
				else
					fullData.setEnabled(false);

				fullData.setRightIconRes(R.drawable.online_setup_prev_button);
				ItemInfo fullItem = new ItemInfo(4, fullData);
				fullItem.setExtra(fullItemPosition);
				items.add(fullItem);

				ItemModel formatData = new ItemModel();
				formatData.setTitle(getString(R.string.PLAYBACK_SETTING_CELL3_MAIN));
				formatData.setDetail(getString(R.string.PLAYBACK_SETTING_TABLE_FOOTER));
				formatData.setEnabled(false);
				ItemInfo formatItem = new ItemInfo(4, formatData);
				formatItem.setExtra(2);
				items.add(formatItem);
			}

			else {
				// available space
				ItemModel spaceData = new ItemModel();
				// This is an exact string test, so a value like "0.0" takes the real-value branch.
				if (playbackStatus.freeBytes.equals("0")) {
					spaceData.setTitle(getString(R.string.camera_playback_settings_available));
					spaceData.setDetail("[xx MB free out of yy GB]");
					spaceData.setProgress(100);
					spaceData.setEnabled(false);
					ItemInfo spaceItem = new ItemInfo(8, spaceData);
					spaceItem.setExtra(availableItemPosition);
					items.add(spaceItem);
				} else {
					spaceData.setTitle(getString(R.string.camera_playback_settings_available));
					spaceData.setDetail(formatFreeSpace());
					spaceData.setProgress(playbackStatus.progress);
					ItemInfo spaceItem = new ItemInfo(8, spaceData);
					spaceItem.setExtra(availableItemPosition);
					items.add(spaceItem);
				}

				ItemModel fullData = new ItemModel();
				fullData.setTitle(getString(R.string.camera_playback_settings_full));
				if (playbackStatus.sdCardStatus == 1)
					fullData.setDetail(getString(R.string.camera_playback_settings_full_hint));
				else if (playbackStatus.sdCardStatus == 0)
					fullData.setDetail(getString(R.string.SD_FORMAT_FOOTER_STOP));
				else
					fullData.setEnabled(false);

				fullData.setRightIconRes(R.drawable.online_setup_prev_button);
				ItemInfo fullItem = new ItemInfo(4, fullData);
				fullItem.setExtra(fullItemPosition);
				items.add(fullItem);

				ItemModel formatData = new ItemModel();
				formatData.setTitle(getString(R.string.PLAYBACK_SETTING_CELL3_MAIN));
				formatData.setEnabled(true);
				ItemInfo formatItem = new ItemInfo(4, formatData);
				formatItem.setExtra(2);
				items.add(formatItem);
			}
		}
	}

	/**
	 * The first number is the freeKb field divided by 1024. The second is the freeBytes field
	 * divided by 1048576. Each is rounded half-up to two places and printed as a float, so
	 * trailing zeros drop. Example: freeKb "1536" and freeBytes "31457280" give "[1.5 MB <size
	 * text> 30.0 GB]". A non-numeric field makes Float.parseFloat throw NumberFormatException.
	 */
	protected String formatFreeSpace() {
		String detailText;
		String MB = getResources().getString(R.string.camera_playback_settings_available_size);
		String mbUnit = getResources().getString(R.string.mb);
		String gbUnit = getResources().getString(R.string.gb);
		float freeKb = Float.parseFloat(playbackStatus.freeBytes);
		float freeMb = Float.parseFloat(playbackStatus.freeKb) / 1024;
		detailText = "[" + (new BigDecimal(freeMb).setScale(2, BigDecimal.ROUND_HALF_UP)).floatValue() + " " + mbUnit + " " + MB + " "
				+ (new BigDecimal(freeKb / 1048576).setScale(2, BigDecimal.ROUND_HALF_UP)).floatValue() + " " + gbUnit + "]";

		return detailText;
	};

	@Override
	protected void onOkClick() {
	};

	@Override
	protected void onLeftClick() {
	}

	@Override
	protected void onRightClick() {
	}

	@Override
	protected BottomBarConfig getBottomBarConfig() {
		return null;
	}

	@Override
	protected boolean showHeader() {
		return false;
	}

	@Override
	protected boolean isRefreshable() {
		return false;
	}

	@Override
	public void onRefresh() {
	}

	@Override
	protected ListRefreshTexts getHeaderTexts() {
		return null;
	}

	private class ItemClickHandler implements ItemEventListener {
		@Override
		public void onItemEvent(ItemInfo.EventType eventType, int position, Object data) {
			Logger.verbose(logTag, "onAdapterRcv", "Trace: MyClickEvent type = " + eventType + ", position = " + position);
			// The click position is treated as an item id. Taps on an id with no item or no data
			// are ignored.
			ItemInfo item = adapter.findItemById(position);
			if (item == null || (ItemModel) item.getData() == null)
				return;
			// Id 1 opens the mode dialog and id 2 opens the format confirmation. The space row (id
			// 0) does nothing.
			if (position == fullItemPosition) {
				showFormatModeDialog();
			} else if (position == 2) {
				showFormatConfirm();
			}
		}
	}

	protected void showFormatModeDialog() {
		// A new dialog is built on every call, and its two checkboxes are kept mutually exclusive
		// by hand.
		final Dialog buttonListDialog = new Dialog(this.getActivity(), R.style.popupDialog);
		buttonListDialog.setContentView(R.layout.cam_playback_format_mode);
		Button closeButton = (Button) buttonListDialog.getWindow().findViewById(R.id.buttonDone);
		final CheckBox continueCheck = (CheckBox) buttonListDialog.getWindow().findViewById(R.id.playback_continue_check);
		final CheckBox stopCheck = (CheckBox) buttonListDialog.getWindow().findViewById(R.id.playback_stop_recording_check);

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonListDialog.dismiss();
			}
		});

		// The current mode is pre-checked. Unknown values show "continue".
		switch (playbackStatus.sdCardStatus) {
		// continue recording
		case 1:
			continueCheck.setChecked(true);
			stopCheck.setChecked(false);
			break;
		// stop recording
		case 0:
			continueCheck.setChecked(false);
			stopCheck.setChecked(true);
			break;
		// continue recording
		default:
			continueCheck.setChecked(true);
			stopCheck.setChecked(false);
			break;
		}

		continueCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				continueCheck.setChecked(true);
				stopCheck.setChecked(false);
				// Choosing the mode that is already active only re-checks the boxes. A different
				// mode shows the wait view, closes the dialog and sends "1". The reply arrives in
				// onResult.
				if (playbackStatus.sdCardStatus != 1) {
					WaitViewHelper.showWaitView(getActivity(), true, getString(R.string.saving));
					buttonListDialog.dismiss();
					commandSender.setSdFullAction("1", PlaybackSettingFragment.this);
				}
			}
		});

		stopCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				continueCheck.setChecked(false);
				stopCheck.setChecked(true);
				// Same pattern as the continue box, but it sends "0".
				if (playbackStatus.sdCardStatus != 0) {
					WaitViewHelper.showWaitView(getActivity(), true, getString(R.string.saving));
					buttonListDialog.dismiss();
					commandSender.setSdFullAction("0", PlaybackSettingFragment.this);
				}
			}
		});

		buttonListDialog.show();
	}

	protected void showFormatConfirm() {
		// The confirmation dialog is built once and reused on later taps.
		if (formatDialog == null) {
			formatDialog = ((DialogHost) getActivity()).createTwoButtonDialog(getString(R.string.cancel), getString(R.string.format), getString(R.string.alert),
					getString(R.string.camera_playback_settings_format_msg), new CustomDialog.ViewEventListener() {
						@Override
						public void onViewClick(View view) {
							// The view's tag tells which button was pressed. CODE_1701 only closes
							// the dialog. CODE_1700 starts the format.
							if ((Integer) view.getTag() == CustomDialog.CODE_1701) {
								formatDialog.dismiss();
							} else if ((Integer) view.getTag() == CustomDialog.CODE_1700) {
								formatDialog.dismiss();
								// The flag is cleared before formatting and set to true only when
								// SDCARDOK arrives, so a failed format leaves it false.
								setData("format_ok_refresh", false);
								WaitViewHelper.showWaitView(getActivity(), true, getString(R.string.INDICATOR_FORMATTING));
								commandSender.formatSdCard(PlaybackSettingFragment.this);
							}
						}

						@Override
						public void onCheckedChange(CompoundButton compoundButton, boolean b) {
						}

						@Override
						public void onItemClick2(AdapterView<?> adapterView, View view, int i, long l) {
						}
					}, false);
		}
		formatDialog.show();
	}

	@Override
	protected BarConfig createBarConfig() {
		BarConfig barConfig = null;
		// Returns null when no camera data was found.
		if (cameraData != null) {
			barConfig = new BarConfig();
			barConfig.backgroundColor = cameraData.getSelectedIndex();
			barConfig.titleColor = cameraData.getAccentColor();
			barConfig.title = getResources().getString(R.string.camrea_playback_settings);
		}
		return barConfig;
	}

	@Override
	protected void onLeftBarClick() {
	}

	@Override
	protected void onRightBarClick() {
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Drops queued messages so that none is handled, touching the activity or adapter, after
		// the fragment is destroyed.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onResult(Result result) {
		// Non-200 statuses are reported as CONNECT_FAIL whatever the command was. A null result is
		// only logged.
		if (result != null) {
			if (result.status == 200) {
				if (result.code == CommandFacade.CMD_SETSDFULLACTION) {
					Logger.info(logTag, "onCmdRcv", "Trace: CMD_SETSDFULLACTION");
					@SuppressWarnings("unchecked")
					Map<String, String> map = (Map<String, String>) result.data;
					if (map != null) {
						// The camera's "recycle" value becomes the new status, so "0" yields
						// sdCardStatus 0. Without that key the current status is flipped: 1
						// becomes 0, and 0 or -1 becomes 1.
						if (map.get("recycle") != null) {
							handler.sendMessage(handler.obtainMessage(Integer.parseInt(map.get("recycle")), MessageType.SDCARDFULLSTATUS));
						} else {
							int value = 0;
							if (playbackStatus.sdCardStatus == 1)
								value = 0;
							else
								value = 1;
							handler.sendMessage(handler.obtainMessage(value, MessageType.SDCARDFULLSTATUS));
						}
					} else {
						// A missing map sends -1, which leaves the full-action row disabled after
						// the rebuild.
						handler.sendMessage(handler.obtainMessage(-1, MessageType.SDCARDFULLSTATUS));
					}
				} else if (result.code == CommandFacade.CMD_SETSDFORMAT) {
					Logger.info(logTag, "onCmdRcv", "Trace: CMD_SETSDFORMAT");
					// The format reply's data is unboxed as an Integer. A value of 200 means
					// success; anything else is reported as needing a reinit.
					if ((Integer) result.data == 200) {
						handler.sendMessage(handler.obtainMessage(0, MessageType.SDCARDOK));
					} else {
						handler.sendMessage(handler.obtainMessage(0, MessageType.SDCARDNEED_REINIT));
					}
				}
			} else {
				Logger.info(logTag, "onCmdRcv", "Trace: command = " + result.code + ", response = " + result.status);
				handler.sendMessage(handler.obtainMessage(1, MessageType.CONNECT_FAIL));
			}
		} else {
			Logger.info(logTag, "onCmdRcv", "Error empty result");
		}
	}

	/**
	 * The no-argument Handler runs messages on the looper of the thread that creates the fragment.
	 * That routes the command callbacks' UI work back to that thread. Most message types are only
	 * logged.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			MessageType cameraAction = (MessageType) msg.obj;
			switch (cameraAction) {
			case SDCARDFREESIZE:
				Logger.info(logTag, "handleMessage", "Trace: ### Receive SDCARDFREESIZE, progress = " + msg.what);
				break;
			case SDCARDFULLSTATUS:
				Logger.info(logTag, "handleMessage", "Trace: ### Receive SDCARDFULLSTATUS");
				WaitViewHelper.showWaitView(getActivity(), false, "");
				// The message's what value becomes the stored mode before the rows are rebuilt, so
				// the new detail text shows at once.
				playbackStatus.sdCardStatus = msg.what;
				refreshAdapter();
				break;
			case SDCARDFORMATSTATUS:
				Logger.info(logTag, "handleMessage", "Trace: ### Receive SDCARDFORMATSTATUS");
				break;
			case SDCARDISRECORDING:
				Logger.info(logTag, "handleMessage", "Trace: ### Receive SDCARDISRECORDING");
				break;
			case SDCARDFORMAT:
				Logger.info(logTag, "handleMessage", "Trace: ### Receive SDCARDFORMAT");
				break;
			case SDCARDOK:
				Logger.info(logTag, "handleMessage", "Trace: ### Receive SDCARDOK");
				WaitViewHelper.showWaitView(getActivity(), false, "");
				setData("format_ok_refresh", true);
				reloadAfterFormat();
				break;
			case SDCARDINVALID:
				Logger.info(logTag, "handleMessage", "Trace: ### Receive SDCARDINVALID");
				break;
			case SDSHOWDATA:
				Logger.info(logTag, "handleMessage", "Trace: ### Receive SDSHOWDATA");
				break;
			case SDREFRESHDATA:
				Logger.info(logTag, "handleMessage", "Trace: ### Receive SDREFRESHDATA");
				break;
			case SDCARD_DELETE:
				Logger.info(logTag, "handleMessage", "Trace: ### Receive SDCARD_DELETE");
				break;
			case CONNECT_FAIL:
				Logger.info(logTag, "handleMessage", "Trace: ### Receive CONNECT_FAIL");
				WaitViewHelper.showWaitView(getActivity(), false, "");
				showTimeoutDialog();
				break;
			case CONNECT_SUCCESS:
				Logger.info(logTag, "handleMessage", "Trace: ### Receive CONNECT_SUCCESS");
				break;
			case SDCARDNEED_REINIT:
				Logger.info(logTag, "handleMessage", "Trace: ### Receive SDCARDNEED_REINIT");
				WaitViewHelper.showWaitView(getActivity(), false, "");
				Toast.makeText(getActivity(), R.string.apply_failed, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Rebuilds the same list in place from the current status, then gives it to the adapter again.
	 */
	private void refreshAdapter() {
		populateItems();
		adapter.setItems(items);
	}

	/**
	 * After a format the cached status is stale; the page below reloads the card when it sees
	 * "format_ok_refresh", so this page closes.
	 */
	private void reloadAfterFormat() {
		popFragment();
	}

}
