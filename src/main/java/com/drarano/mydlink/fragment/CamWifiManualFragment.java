/*
 * Shows an editable list for entering a camera's Wi-Fi network by hand: a header row, an SSID
 * field, a security mode picker and, depending on the chosen mode, a cipher picker and a password
 * field. Typed text lands in the ssid and password fields through SettingsListener. The two
 * pickers open a popup of buttons whose click listeners set securityIndex or cipherIndex and call
 * refresh, so the rows are rebuilt to match. On done, onOkClick turns those four fields into a
 * DeviceInfo, using one set of values for ALPHA vendor cameras and another for the rest, hands it
 * to WirelessController and goes back.
 */
package com.drarano.mydlink.fragment;


import com.drarano.mydlinkbaby.R;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

import com.drarano.framework.camera.WirelessController;
import com.drarano.framework.nusp.model.CameraVendor;
import com.drarano.framework.nusp.model.DeviceInfo;
import com.drarano.framework.ui.BaseListFragment;
import com.drarano.framework.ui.BaseFragment.BottomBarConfig;
import com.drarano.framework.ui.BaseFragment.BottomBarMode;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.control.ItemEventListener;
import com.drarano.framework.ui.control.ItemInfo;
import com.drarano.framework.ui.control.ItemInfo.EventType;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.CustomDialog.ViewEventListener;
import com.drarano.mydlink.common.ControlListAdapter;
import com.drarano.mydlink.common.ItemModel;
import com.drarano.mydlink.model.AppState;
import com.drarano.mydlink.model.CameraConfig;
import com.drarano.mydlink.model.ViewState;
public class CamWifiManualFragment extends BaseListFragment {
	private static String TAG = "CamWifiManual";

	/**
	 * Shared app state read in onCreateView under "id_camera_data"; the device and config fields
	 * below are taken from it.
	 */
	private AppState cameraData;
	private ViewState cameraInfo;
	private CameraConfig cameraSettings;

	private ControlListAdapter settingsAdapter;
	private List<ItemInfo> items = null;

	/**
	 * Labels for the two pickers; a position in each array is the value kept in securityIndex or
	 * cipherIndex.
	 */
	private String[] securityModes;
	private String[] cipherTypes;

	private String ssid = "";
	private String password = "";
	/**
	 * Index into securityModes, starting at the first (none) entry; buildItems shows the cipher
	 * row from 2 up and the password row from 1 up.
	 */
	private int securityIndex = 0;
	/**
	 * Index into cipherTypes; starting at 1 selects the AES label and, for non-ALPHA cameras, AES
	 * encryption.
	 */
	private int cipherIndex = 1;

	/**
	 * Most recent picker popup; opening either picker overwrites it, and the click listeners and
	 * onDestroy dismiss through it.
	 */
	private CustomDialog selectionDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The cast expects the host to hold an AppState under this key; the three fields must be
		// set before buildItems, createBarConfig and onOkClick use them.
		this.cameraData = (AppState) getData("id_camera_data");
		this.cameraInfo = this.cameraData.getDevice();
		this.cameraSettings = this.cameraData.getConfig();

		// initiate security mode options
		securityModes = new String[4];
		securityModes[0] = getString(R.string.none);
		securityModes[1] = getString(R.string.wep);
		securityModes[2] = getString(R.string.wpa_psk);
		securityModes[3] = getString(R.string.wpa2_psk);

		// initiate cipher type options
		cipherTypes = new String[2];
		cipherTypes[0] = getString(R.string.tkip);
		cipherTypes[1] = getString(R.string.aes);

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Reuses the adapter and its backing list once created, so later calls only attach a fresh
	 * listener and refill the same list.
	 */
	@Override
	protected ListAdapter createAdapter() {
		if (settingsAdapter == null) {
			items = new ArrayList<ItemInfo>();
			settingsAdapter = new ControlListAdapter(getActivity(), items);
		}
		settingsAdapter.setEventListener(new SettingsListener());
		buildItems();

		return settingsAdapter;
	}

	private void buildItems() {

		items.clear();
		// start shifts the first ItemInfo argument of every row by one when night mode is on, and
		// in that case the list dividers are removed as well.
		int start = 0;
		if (cameraData.isNightModeOn()) {
			start += 1;
		}
		if (start == 1) {
			getListView().setDivider(null);
			getListView().setDividerHeight(0);
		}
		ItemModel model = new ItemModel();
		model.setTitle(getString(R.string.enter_network_info));
		model.setEnabled(false);
		// The extra values 1 to 4 are the same numbers SettingsListener branches on; this header
		// row gets 0 and is disabled.
		ItemInfo item = new ItemInfo(start + 0, model);
		item.setExtra(0);
		items.add(item);

		model = new ItemModel();
		model.setTitle(getString(R.string.camera_extender_mode_wireless_network));
		model.setInputText(ssid);
		model.setInputHint(getString(R.string.SSID));
		// SSID input is capped at 32 characters.
		model.setMaxLength(32);
		item = new ItemInfo(start + 6, model);
		item.setExtra(1);
		items.add(item);

		model = new ItemModel();
		model.setTitle(getString(R.string.security_mode));
		model.setDetail(securityModes[securityIndex].toString());
		model.setRightIconRes(R.drawable.online_setup_down_button);
		item = new ItemInfo(start + 4, model);
		item.setExtra(2);
		items.add(item);

		// Cipher row only for index 2 or 3, password row for anything but none. Example:
		// securityIndex 1 gives header, SSID, security and password, four rows; securityIndex 3
		// adds the cipher row for five.
		if (securityIndex >= 2) {
			model = new ItemModel();
			model.setTitle(getString(R.string.cipher_type));
			model.setDetail(cipherTypes[cipherIndex].toString());
			model.setRightIconRes(R.drawable.online_setup_down_button);
			item = new ItemInfo(start + 4, model);
			item.setExtra(3);
			items.add(item);
		}

		if (securityIndex >= 1) {
			model = new ItemModel();
			model.setTitle(getString(R.string.wifiPassword));
			model.setInputText(password);
			model.setInputHint(getString(R.string.password));
			model.setPasswordMode(true);
			// Password input is capped at 64 characters and shown masked.
			model.setMaxLength(64);
			item = new ItemInfo(start + 6, model);
			item.setExtra(4);
			items.add(item);
		}
	}

	/**
	 * Rebuilds rows from the current field values and hands the same list back to the adapter;
	 * called after every picker choice so the cipher and password rows appear or vanish at once.
	 */
	private void refresh() {
		buildItems();
		settingsAdapter.setItems(items);
	}

	@Override
	public void onRefresh() {
	}

	/**
	 * Pull-to-refresh and the list header are both turned off for this screen.
	 */
	@Override
	protected boolean isRefreshable() {
		return false;
	}

	@Override
	protected boolean showHeader() {
		return false;
	}

	/**
	 * Only an OK-style button, labelled done, is shown in the bottom bar.
	 */
	@Override
	protected BottomBarConfig getBottomBarConfig() {
		BottomBarConfig config = new BottomBarConfig();

		config.mode = BottomBarMode.BOTTOMBAR_ONLY_OK;
		config.okText = getString(R.string.done);

		return config;
	}

	@Override
	protected void onOkClick() {
		// Returns with no message while the SSID is empty or a secured mode has no password, so
		// the user stays on this screen.
		if (ssid.equals("") || (securityIndex >= 1 && password.equals(""))) {
			return;
		}
		DeviceInfo wlanInfo = new DeviceInfo();
		// ALPHA cameras take numeric codes: mode "1", and security type "0", "1", "3" or "6" for
		// index 0 to 3. The key is set even when no security is chosen.
		if (cameraInfo.getVendor() == CameraVendor.ALPHA) {
			wlanInfo.setSsid(ssid);
			wlanInfo.setKey(password);
			wlanInfo.setMode("1");
			if (securityIndex == 0) {
				// none
				wlanInfo.setSecurityType("0");
			}
			if (securityIndex == 1) {
				wlanInfo.setSecurityType("1");
			} else if (securityIndex == 2) {
				wlanInfo.setSecurityType("3");
			} else if (securityIndex == 3) {
				wlanInfo.setSecurityType("6");
			} else if (securityIndex == 4) {
				wlanInfo.setSecurityType("8");
			}
		} else {
			// Other cameras take text values: none and WEP set only encryption, while WPA modes
			// set auth and put the cipher in encryption. Example: securityIndex 3 with the default
			// cipherIndex 1 gives auth WPA2-PSK and encryption AES.
			wlanInfo.setSsid(ssid);
			wlanInfo.setKey(password);
			wlanInfo.setMode("infrastructure");
			if (securityIndex == 0) {
				wlanInfo.setEncryption("none");
			} else if (securityIndex == 1) { // WEP
				wlanInfo.setEncryption("WEP");
			} else if (securityIndex >= 2) {
				if (securityIndex == 2) { // WPA
					wlanInfo.setAuth("WPA-PSK");
				} else if (securityIndex == 3 || securityIndex == 4) { // WPA2
					wlanInfo.setAuth("WPA2-PSK");
				}
				if (cipherIndex == 0) { // TKIP
					wlanInfo.setEncryption("TKIP");
				} else { // AES
					wlanInfo.setEncryption("AES");
				}
			}
		}
		// Stores the result in the WirelessController singleton, then copies the SSID into the
		// config's serialNumber field before leaving the screen.
		WirelessController.getInstance().setCurrent(wlanInfo);
		cameraSettings.serialNumber = ssid;

		goBack();
	}

	@Override
	protected void onLeftClick() {
	}

	@Override
	protected void onRightClick() {

	}

	/**
	 * Routes row events by id: ids 1 and 4 copy typed text into ssid and password, ids 2 and 3
	 * open a picker popup. Events for unknown ids or rows without a model are ignored.
	 */
	private class SettingsListener implements ItemEventListener {
		@Override
		public void onItemEvent(EventType event, int id, Object data) {
			ItemInfo item = settingsAdapter.findItemById(id);
			if (item == null) {
				return;
			}
			ItemModel model = (ItemModel) item.getData();
			if (model == null) {
				return;
			}
			// Only EVENT_INPUT_TEXT events carry the text; other event types on this row leave
			// ssid unchanged.
			if (id == 1) { // SSID
				if (event == EventType.EVENT_INPUT_TEXT) {
					ssid = (String) data;
				}
			} else if (id == 2) { // Security mode...
				// Hides the soft keyboard from whichever view has focus, such as the SSID field,
				// before the popup opens; with no focused view there is nothing to hide.
				View focus = CamWifiManualFragment.this.getActivity()
						.getCurrentFocus();
				if (focus != null) {
					InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(
							focus.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}

				// The popup layout holds four buttons; all four are shown here, one per security
				// mode, and share securityClickListener, which tells them apart by view id.
				View content1 = LayoutInflater
						.from(CamWifiManualFragment.this.getActivity())
						.inflate(R.layout.popup_selection, null);

				Button securityBtn1 = (Button) content1
						.findViewById(R.id.button1);
				Button securityBtn2 = (Button) content1
						.findViewById(R.id.button2);
				Button securityBtn3 = (Button) content1
						.findViewById(R.id.button3);
				Button securityBtn4 = (Button) content1
						.findViewById(R.id.button4);

				securityBtn1.setVisibility(View.VISIBLE);
				securityBtn1.setText(securityModes[0].toString());
				securityBtn1.setOnClickListener(securityClickListener);

				securityBtn2.setVisibility(View.VISIBLE);
				securityBtn2.setText(securityModes[1].toString());
				securityBtn2.setOnClickListener(securityClickListener);

				securityBtn3.setVisibility(View.VISIBLE);
				securityBtn3.setText(securityModes[2].toString());
				securityBtn3.setOnClickListener(securityClickListener);

				securityBtn4.setVisibility(View.VISIBLE);
				securityBtn4.setText(securityModes[3].toString());
				securityBtn4.setOnClickListener(securityClickListener);

				// The dialog's own ViewEventListener is left empty because choices arrive through
				// the button click listeners; the activity must implement DialogHost for this
				// cast.
				selectionDialog = ((DialogHost) CamWifiManualFragment.this
						.getActivity()).createContentDialog(
						content1,
						CamWifiManualFragment.this
								.getString(R.string.security_mode), null,
						null, new ViewEventListener() {
							// empty listener
							@Override
							public void onViewClick(View v) {
							}

							@Override
							public void onItemClick2(AdapterView<?> parent,
									View view, int position, long id) {
							}

							@Override
							public void onCheckedChange(
									CompoundButton buttonView, boolean isChecked) {
							}
						}, true);
				selectionDialog.show();
			} else if (id == 3) { // Cipher type...
				View focus = CamWifiManualFragment.this.getActivity()
						.getCurrentFocus();
				if (focus != null) {
					InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(
							focus.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}

				View content2 = LayoutInflater
						.from(CamWifiManualFragment.this.getActivity())
						.inflate(R.layout.popup_selection, null);
				Button cipherBtn1 = (Button) content2
						.findViewById(R.id.button1);
				Button cipherBtn2 = (Button) content2
						.findViewById(R.id.button2);
				Button cipherBtn3 = (Button) content2
						.findViewById(R.id.button3);
				Button cipherBtn4 = (Button) content2
						.findViewById(R.id.button4);

				cipherBtn1.setVisibility(View.VISIBLE);
				cipherBtn1.setText(cipherTypes[0].toString());
				cipherBtn1.setOnClickListener(cipherClickListener);

				cipherBtn2.setVisibility(View.VISIBLE);
				cipherBtn2.setText(cipherTypes[1].toString());
				cipherBtn2.setOnClickListener(cipherClickListener);

				// Only two ciphers exist, so the third and fourth buttons are hidden.
				cipherBtn3.setVisibility(View.GONE);
				cipherBtn4.setVisibility(View.GONE);

				selectionDialog = ((DialogHost) CamWifiManualFragment.this
						.getActivity()).createContentDialog(
						content2,
						CamWifiManualFragment.this
								.getString(R.string.cipher_type), null, null,
						new ViewEventListener() {
							// empty listener
							@Override
							public void onViewClick(View v) {
							}

							@Override
							public void onItemClick2(AdapterView<?> parent,
									View view, int position, long id) {
							}

							@Override
							public void onCheckedChange(
									CompoundButton buttonView, boolean isChecked) {
							}
						}, true);

				selectionDialog.show();
			} else if (id == 4) { // password
				if (event == EventType.EVENT_INPUT_TEXT) {
					password = (String) data;
				}
			}
		}
	}

	/**
	 * Maps button1 to button4 onto securityIndex 0 to 3, rebuilds the rows so the cipher and
	 * password rows match the new mode, and closes the popup. A click on any other id changes
	 * nothing.
	 */
	private View.OnClickListener securityClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.button1) { // None
				securityIndex = 0;
				refresh();
				selectionDialog.dismiss();
			} else if (id == R.id.button2) { // WEP
				securityIndex = 1;
				refresh();
				selectionDialog.dismiss();
			} else if (id == R.id.button3) { // WPA/WPA-PSK
				securityIndex = 2;
				refresh();
				selectionDialog.dismiss();
			} else if (id == R.id.button4) { // WPA2/WPA2-PSK
				securityIndex = 3;
				refresh();
				selectionDialog.dismiss();
			}
		}
	};

	/**
	 * Same pattern for ciphers: button1 sets TKIP (0), button2 sets AES (1), and the rebuilt
	 * cipher row shows the new label.
	 */
	private View.OnClickListener cipherClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.button1) { // TKIP
				cipherIndex = 0;
				refresh();
				selectionDialog.dismiss();
			} else if (id == R.id.button2) { // AES
				cipherIndex = 1;
				refresh();
				selectionDialog.dismiss();
			}
		}
	};

	/**
	 * Bar colours come from the shared AppState; the background uses getSelectedIndex as it
	 * stands.
	 */
	@Override
	protected BarConfig createBarConfig() {
		BarConfig config = new BarConfig();

		config.backgroundColor = cameraData.getSelectedIndex();
		config.titleColor = cameraData.getAccentColor();
		config.title = getString(R.string.wifi_setting);

		return config;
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
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Closes a picker still on screen so it does not outlive the fragment; selectionDialog stays
	 * null until a picker has been opened once.
	 */
	@Override
	public void onDestroy() {
		if (selectionDialog != null) {
			if (selectionDialog.isShowing()) {
				selectionDialog.dismiss();
			}
		}
		super.onDestroy();
	}

}
