/*
 * Runs the wizard step where the user picks a router for the device from the access points the
 * device reported over BLE, and then follows the device onto that network. The AP list is fetched
 * by unlocking the BLE device with the PIN and requesting the list, or reused from the wizard data
 * under "BleApListData". On Next, the chosen SSID, security and password go to the device over
 * BLE. Once the device reports its Wi-Fi state, CheckStatusHandler joins the phone to the same
 * router and polls the link. A DCP scan then matches the device by MAC and opens
 * SetDevicePasswordFragment, while failures post message 2902 to show the retry dialog.
 */
package com.drarano.mydlink.litewizard;


import com.drarano.mydlinkbaby.R;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drarano.framework.ble.ApListParser;
import com.drarano.framework.ble.BleController;
import com.drarano.framework.ble.BleDevice;
import com.drarano.framework.ble.ResultCallback;
import com.drarano.framework.dcp.DcpController;
import com.drarano.framework.dcp.DcpDevice;
import com.drarano.framework.log.Logger;
import com.drarano.framework.wifi.WifiUtils;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.BaseFragment.BottomBarConfig;
import com.drarano.framework.ui.BaseFragment.BottomBarMode;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.DialogCallback;
import com.drarano.framework.ui.dialog.LoadingDialogs;
import com.drarano.framework.ui.BaseListFragment.ListRefreshTexts;
import com.drarano.framework.ui.CallbackFragment.BarConfig;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 
 * This fragment shows the WiFi list got from BLE device and enables user to configure the selected WiFi to the device.
 * 
 */
public class BleWifiListFragment extends WizardBaseList implements ResultCallback, LoadingDialogs.TimeoutListener {

	// Wifi status check
	private static int retryLeft = 5;
	/**
	 * Polls the phone's Wi-Fi link after settings are sent; its constructor resets the static
	 * retryLeft counter, which startDcpSearch also resets.
	 */
	protected CheckStatusHandler checkHandler;
	private WifiManager wifiManager;
	final String logTag = "Wizard_BLE_SelectWifi";
	private BleController bleController;
	/**
	 * Display rows built from bleApEntries: one per AP plus a trailing add-network row. Each map
	 * holds "ssid", "lock" and "signal", where an icon id of 0 means the icon is hidden.
	 */
	List<HashMap<String, Object>> listEntries = new ArrayList<HashMap<String, Object>>();
	/**
	 * Delay in ms between connection checks after connectRouter asks the phone to join the router.
	 */
	protected final int wifiRetryDelayMs = 7000;
	/**
	 * Number of connection checks before the retry dialog is shown; retryLeft is also reset to
	 * this value.
	 */
	protected final int retryLimit = 5;
	private DcpController dcpManager;
	private ScanStartHandler scanHandler;
	private Handler handler;
	/**
	 * Row awaiting a password; it becomes selectedIndex only when the password dialog is
	 * confirmed, or at once for an unlocked row.
	 */
	private int pendingIndex;
	/**
	 * Set by onPause and onTimeout so that a pending ScanStartHandler message does not reopen the
	 * BLE session.
	 */
	private boolean paused;
	/**
	 * Entered passwords keyed by the SSID exactly as stored in bleApEntries, that is, before URL
	 * decoding.
	 */
	private HashMap<String, String> savedPasswords;
	/**
	 * AP map last sent by sendWifiSettings; CheckStatusHandler and connectRouter read it, so it
	 * must be set before either runs.
	 */
	private HashMap<String, Object> selectedWifi;
	private View rootView;
	private CustomDialog passwordDialog;
	private CustomDialog retryDialog;
	private ListView listView;
	/**
	 * Raw AP maps from the device, static so the list outlives this instance. Its order matches
	 * the first rows of listEntries, so an index into one is valid in the other.
	 */
	private static ArrayList<HashMap<String, Object>> bleApEntries;
	/**
	 * Chosen row, -1 for none; a value equal to bleApEntries.size() means the add-network row.
	 */
	private int selectedIndex;
	private String wifiPassword;
	private WifiListAdapter wifiAdapter;
	/**
	 * Makes the DCP callbacks handle the device once, whichever of onDeviceFound or onScanComplete
	 * sees it first.
	 */
	private boolean deviceFound;
	/**
	 * PIN used to authenticate the BLE device; replaced by the "pincode" argument when one is
	 * given.
	 */
	private String pinCode = "123456";

	/**
	 * Progress panel with a six minute timeout whose expiry calls onTimeout.
	 */
	private DialogCallback progressDialog;
	private WizardData wizardData;

	/**
	 * Handles the password dialog: the CODE_1700 button stores the password and selects the
	 * pending row, while other buttons only close it.
	 */
	private class WifiPasswordListener implements CustomDialog.EditTextListener {
		@Override
		public void onViewClick(View v) {
			passwordDialog.cancel();
			// A CODE_1701 tap only cancels; any tag other than CODE_1700 also stops here.
			if (((Integer) v.getTag()) != CustomDialog.CODE_1701) {
				if (((Integer) v.getTag()) != CustomDialog.CODE_1700) {
					return;
				}
				try {
					EditText password = (EditText) passwordDialog.findViewById(R.id.editPassword);

					wifiPassword = password.getText().toString();
					// pendingIndex indexes bleApEntries directly because listEntries keeps the
					// same order.
					String ssid = (String) bleApEntries.get(pendingIndex).get("ssid");
					savedPasswords.put(ssid, password.getText().toString());
					selectedIndex = pendingIndex;
					// Redraws so the radio icon moves to the new selectedIndex.
					wifiAdapter.notifyDataSetChanged();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		@Override
		public void onCheckedChange(CompoundButton arg0, boolean arg1) {
		}

		@Override
		public void beforeTextChanged2(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged2(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged2(Editable s) {
			// Keeps the confirm button disabled while the field is empty, so an empty password
			// cannot be confirmed.
			View view = passwordDialog.findViewByTag(CustomDialog.CODE_1700);
			if (view != null) {
				view.setEnabled(s.toString().length() > 0);
			}
		}

		@Override
		public void onItemClick2(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

		}

	}

	/**
	 * Builds the password and retry dialogs. The host activity must implement DialogHost;
	 * otherwise it returns with neither dialog built.
	 */
	protected void initDialogs() {
		DialogHost context;
		try {
			context = (DialogHost) getActivity();
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
		passwordDialog = WizardUtils.showDialogWithFlag(context, getString(R.string.cancel),
				getString(R.string.doneSet), getString(R.string.setup_connect_device_wireless_title),
				getString(R.string.router_wireless_network), getString(R.string.wireless_password),
				new WifiPasswordListener(), false);
		// Starts with confirm disabled to match the empty password field.
		View view = passwordDialog.findViewByTag(CustomDialog.CODE_1700);
		if (view != null) {
			view.setEnabled(false);
		}
		retryDialog = WizardUtils.showDialog(context, getString(R.string.close), getString(R.string.retry),
				getString(R.string.device_connect_router_title),
				getString(R.string.device_connect_router_desc), new CustomDialog.ViewEventListener() {

					@Override
					public void onViewClick(View v) {
						retryDialog.cancel();
						if (((Integer) v.getTag()) != CustomDialog.CODE_1701) {
							if (((Integer) v.getTag()) != CustomDialog.CODE_1700) {
								return;
							}
							// Retry resends the current selection over BLE, restarting the whole
							// connect sequence.
							sendWifiSettings();
						}
					}

					@Override
					public void onCheckedChange(CompoundButton arg0, boolean arg1) {
					}

					@Override
					public void onItemClick2(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

					}
				});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		initialStep = 14;
		rootView = super.onCreateView(inflater, container, savedInstanceState);
		// Six minute panel timeout; this fragment is its TimeoutListener.
		progressDialog = WizardUtils.createPanel(getActivity(), "", 6 * 60 * 1000, this);

		// Resets selection and password so a recreated view starts with nothing chosen.
		selectedIndex = -1;
		pendingIndex = -1;
		deviceFound = false;
		wifiPassword = "";

		addHeaderView();
		handler = new MessageHandler(this);

		if (savedPasswords == null)
			savedPasswords = new HashMap<String, String>();

		// Reuses the wizard's shared data object when present, else starts a fresh one.
		Object o = getData("WizardLIBDataDef");
		if (o != null && (o instanceof WizardData)) {
			wizardData = (WizardData) o;
		}
		if (wizardData == null) {
			wizardData = new WizardData();
		}

		// Creating this handler resets the shared retry counter to retryLimit.
		checkHandler = new CheckStatusHandler(this, retryLimit);

		dcpManager = DcpController.getInstance(getActivity().getApplicationContext());
		wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);

		listEntries = new ArrayList<HashMap<String, Object>>();
		listView = getListView();

		if (listView != null) {
			listView.setOnItemClickListener(new WifiItemClickListener());
		}
		scanHandler = new ScanStartHandler(this);
		// An AP list cached in the wizard data skips the BLE round trip. Otherwise a scan starts
		// 100 ms later through ScanStartHandler, which does nothing if onPause ran first.
		bleApEntries = (ArrayList<HashMap<String, Object>>) getData("BleApListData");
		if (bleApEntries == null || bleApEntries.size() == 0) {
			paused = false;
			scanHandler.sendEmptyMessageDelayed(0, 100);
		} else {
			// show wifi list
			refreshWifiList();
		}
		Bundle bundle = getArguments();
		if (bundle != null) {
			// Falls back to the field default when the argument is absent.
			pinCode = bundle.getString("pincode", "123456");
		}
		initDialogs();
		
		deviceLink.logProgress(23);
		
		setOkEnabled(true);
		return this.rootView;
	}

	protected void addHeaderView() {
		ViewGroup header = this.getHeaderLayout();
		if (header != null) {
			header.addView(LayoutInflater.from(this.getActivity()).inflate(R.layout.item_sitesurvey_header, null));
		}
	}

	@Override
	public void onPause() {
		// Marks the fragment paused, detaches from BLE and stops any DCP scan; exceptions are
		// printed and ignored so super.onPause still runs.
		try {
			paused = true;
			releaseBle();
			DcpController.getInstance(getActivity()).stopScan();
			DcpController.getInstance(getActivity()).resetClient();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onPause();
	}

	@Override
	public void onHostBack() {
		popFragment();
	}

	/**
	 * Opens the progress panel and authenticates with pinCode. If no BleController is stored under
	 * "BleCrrl" or its device is not connected, nothing is sent and the panel stays open until its
	 * timeout.
	 */
	private void unlockBleDevice() {
		Logger.debug(logTag, "getBleWirelessList", "getBleWirelessList");
		if (progressDialog != null) {
			progressDialog.onOpen();
		}

		bleController = (BleController) getData("BleCrrl");

		if (bleController != null) {
			bleController.setListener(this);
			BleDevice dev = bleController.getBleDevice();
			if (dev != null && dev.isConnected()) {
				deviceLink.logMessage("BLE unlockDevice:pw=******");
				// The PIN unlocks the BLE device. MSG_UNLOCKED then triggers requestApList, which
				// delivers the AP list as MSG_AP_INFO.
				bleController.authenticate(pinCode);
			}
		}
	}

	/**
	 * Detaches this fragment as BLE listener and closes the progress panel.
	 */
	private void releaseBle() {
		if (bleController != null) {
			bleController.removeListener(this);
		}
		if (progressDialog != null) {
			progressDialog.onClose();
		}
	}

	/**
	 * Sends the chosen AP's SSID, mode, security, encryption and password to the device; the reply
	 * arrives in onResult as MSG_CONNECT_WIFI_OK or MSG_FAILED. Any exception, such as
	 * selectedIndex being -1, is printed and nothing is sent.
	 */
	private void sendWifiSettings() {
		try {
			selectedWifi = bleApEntries.get(selectedIndex);
			if (selectedWifi == null || selectedWifi.get("ssid") == null) {
				return;
			}
			Logger.debug(logTag, "setBleToRouterAndConnectWifi", "setBleToRouterAndConnectWifi");
			// Writes the password into the AP map held in bleApEntries, so the "key" read below
			// carries it.
			selectedWifi.put("key", wifiPassword);
			if (progressDialog != null) {
				progressDialog.onMessage(getString(R.string.connect_mobile_to_device_title));
				progressDialog.onOpen();
			}
			bleController = (BleController) getData("BleCrrl");
			if (bleController != null) {
				bleController.setListener(this);
				BleDevice dev = bleController.getBleDevice();
				if (dev != null && dev.isConnected()) {
					String ssid = (String) selectedWifi.get("ssid");

					try {
						// SSIDs arrive URL encoded; on a decode error the raw string is sent.
						ssid = URLDecoder.decode(ssid, "utf-8");
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					String mode = (String) selectedWifi.get("mode");
					String secury = (String) selectedWifi.get("security");
					String encry = (String) selectedWifi.get("encryption");
					String password = (String) selectedWifi.get("key");
					String logMessage = "BLE setWiFiSetting:ssid=" + ssid + " mode=" + mode + " secury=" + secury + " encry=" + encry + " password=******"; 
					deviceLink.logMessage(logMessage);
					bleController.sendUserSettings(ssid, mode, secury, encry, password);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Used once the device reports its Wi-Fi state: the first check runs 50 ms later.
	 */
	private void scheduleShortCheck() {
		scheduleWifiCheck(50);
	}

	/**
	 * Checks the phone's connection each time it is scheduled, and retryLeft drops by one per
	 * call. With the link up on the chosen SSID it waits 5 s, then sends 2904 to start the DCP
	 * search. Otherwise connectRouter joins the router and schedules the next check in 7 s. Traced
	 * from 5, the call that finds retryLeft at 0 resets it and posts 2902 for the retry dialog.
	 */
	static class CheckStatusHandler extends Handler {
		private final WeakReference<BleWifiListFragment> outerRef;

		public CheckStatusHandler(BleWifiListFragment obj, int retries) {
			super();
			outerRef = new WeakReference<BleWifiListFragment>(obj);
			retryLeft = retries;
		}

		@Override
		public void handleMessage(Message msg) {
			BleWifiListFragment obj = outerRef.get();
			if (retryLeft < 0) {
				if (obj.progressDialog != null) {
					obj.progressDialog.onClose();
				}
				return;
			}
			WifiInfo info =  obj.wifiManager.getConnectionInfo();
			String wifiSsid = info.getSSID();
			String ipAddress = WizardUtils.intToIp(info.getIpAddress());
			if (WifiUtils.isLinkReady(obj.wifiManager) && retryLeft > 0) {
				String strSSID = (String) obj.selectedWifi.get("ssid");
				try {
					strSSID = URLDecoder.decode(strSSID,"utf-8");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// WifiInfo.getSSID wraps UTF-8 names in double quotes, so quotes are stripped from
				// both sides before comparing.
				strSSID = strSSID.replace("\"", "");
				wifiSsid = wifiSsid.replace("\"", "");

				Logger.debug(obj.logTag, "CheckStatusHandler",
						"wifi ssid = " + wifiSsid + "  strSSID = " + strSSID + "  ip=  " + ipAddress);
				// determine wifi is connect to specify Wireless
				if (wifiSsid != null && wifiSsid.compareTo(strSSID) == 0) {
					Logger.debug(obj.logTag, "CheckStatusHandler", " scan device");
					obj.handler.sendEmptyMessageDelayed(2904, 5000);
				} else {
					Logger.debug(obj.logTag, "CheckStatusHandler", " connect to router");
					obj.connectRouter();
				}
			} else if (!WifiUtils.isLinkReady(obj.wifiManager) && retryLeft > 0) {
				Logger.debug(obj.logTag, "CheckStatusHandler", " connect to router");
				obj.connectRouter();
			} else if (retryLeft > 0) {
				Logger.debug(obj.logTag, "CheckStatusHandler", " connect to router (retry) " + retryLeft);
				obj.scheduleWifiCheck(obj.wifiRetryDelayMs);
			} else {
				// The reset happens before the decrement below, so counting continues from
				// retryLimit minus one.
				retryLeft = obj.retryLimit;
				obj.handler.sendEmptyMessage(2902);
			}
			retryLeft--;
			super.handleMessage(msg);
		}
	}

	/**
	 * Rebuilds listEntries from bleApEntries and hands it to the adapter, creating the adapter on
	 * first use. A null list becomes empty, leaving only the add-network row.
	 */
	private void refreshWifiList() {
		if (bleApEntries == null) {
			bleApEntries = new ArrayList<HashMap<String, Object>>();

		}
		listEntries.clear();
		for (int i = 0; i < bleApEntries.size(); i++) {
			HashMap<String, Object> iconIds = new HashMap<String, Object>();
			Integer lockIconID = 0;
			Integer signalIconID = 0;

			HashMap<String, Object> ap = bleApEntries.get(i);
			String ssid = (String) ap.get("ssid");
			try {
				ssid = URLDecoder.decode(ssid,"utf-8");
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			Integer secureLevel = 0;
			lockIconID = R.drawable.ssid_icon;
			// Open networks show no lock: encryption "0", "none" or "null", or a missing value,
			// which throws and is caught, all give lock id 0.
			String encryption = (String) ap.get("encryption");
			try {
				if(encryption.equals("0")  || encryption.equals("none") || encryption.equals("null"))
					lockIconID = 0;
			} catch (Exception ex) {
				lockIconID = 0;
				ex.printStackTrace();
			}
			try {
				// An unparseable or missing signal leaves the level at 0, which maps to the lowest
				// icon.
				secureLevel = Integer.valueOf((String) ap.get("signal"));
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// Signal buckets: up to 25 lower, 26 to 50 low, 51 to 75 medium, above 75 full; for
			// example "60" shows the medium icon.
			if (secureLevel <= 25) {
				signalIconID = R.drawable.wifi_signal_lower_icon;
			} else if (secureLevel <= 50) {
				signalIconID = R.drawable.wifi_signal_low_icon;
			} else if (secureLevel <= 75) {
				signalIconID = R.drawable.wifi_signal_medium_icon;
			} else {
				signalIconID = R.drawable.wifi_signal_full_icon;
			}
			iconIds.put("ssid", ssid);
			iconIds.put("lock", lockIconID);
			iconIds.put("signal", signalIconID);
			listEntries.add(iconIds);
		}
		// Trailing add-network row with no icons; selecting it leads to ConnectToWifiFragment via
		// onOkClick.
		HashMap<String, Object> iconIds = new HashMap<String, Object>();
		Integer lockIconID = 0;
		Integer signalIconID = 0;

		iconIds.put("ssid", getString(R.string.add_wifi));
		iconIds.put("lock", lockIconID);
		iconIds.put("signal", signalIconID);
		listEntries.add(iconIds);

		if (wifiAdapter == null) {
			wifiAdapter = new WifiListAdapter(getActivity(), listEntries);
		} else {
			wifiAdapter.setItems(listEntries);
		}

	}

	// Responding to BLE response events
	@Override
	public void onResult(int eventType, Object data) {

		// Drives the BLE sequence: MSG_UNLOCKED leads to requestApList, and MSG_AP_INFO stores and
		// shows the list. MSG_CONNECT_WIFI_OK queries the Wi-Fi state, and MSG_WIFI_STATE_OK
		// starts the phone-side check through message 2901.
		Logger.debug(logTag, "onDeviceRcv", "Event type = " + eventType);
		// unlock result
		if (eventType == BleController.MSG_UNLOCKED) {
			Logger.debug(logTag, "onDeviceRcv", "BLE_SUCCESS_UNLOCK");
			deviceLink.logMessage("BLE_SUCCESS_UNLOCK");
			if (bleController != null) {
				deviceLink.logMessage("BLE getApList");
				bleController.requestApList();
			}
		} else if (eventType == BleController.MSG_CONNECTED) {
			Logger.debug(logTag, "onDeviceRcv", "BLE_CONNECT");
			deviceLink.logMessage("BLE_CONNECT");
		} else if (eventType == BleController.MSG_SERVICE_READY) {
			Logger.debug(logTag, "onDeviceRcv", "BLE_SERVICE_READY");
			deviceLink.logMessage("BLE_SERVICE_READY");
		} else if (eventType == BleController.MSG_AP_INFO) {
			Logger.debug(logTag, "onDeviceRcv", "BLE_RECEIVE_APINFO");
			deviceLink.logMessage("BLE_RECEIVE_APINFO");
			ApListParser parser = (ApListParser) data;
			// Cached under "BleApListData" so a recreated view can show it without another BLE
			// request.
			bleApEntries = parser.getApList();
			setData("BleApListData", bleApEntries);
			refreshWifiList();
			// With the list in hand, the listener is dropped and the panel closed.
			releaseBle();
		} else if (eventType == BleController.MSG_CONNECT_WIFI_OK) {
			Logger.debug(logTag, "onDeviceRcv", "BLE_SUCCESS_CHANGEWIFI");
			// The device accepted the settings; its connection state is asked for next.
			bleController.queryWifiState(true);
		} else if (eventType == BleController.MSG_WIFI_STATE_OK) {
			Logger.debug(logTag, "onDeviceRcv", "BLE_SUCCESS_GETWIFISTATE");
			deviceLink.logMessage("BLE_SUCCESS_GETWIFISTATE");
			handler.sendEmptyMessage(2901);
		} else if (eventType == BleController.MSG_DISCONNECTED) {
			Logger.debug(logTag, "onDeviceRcv", "BLE_DISCONNECT");
			deviceLink.logMessage("BLE_DISCONNECT");
			if (bleController != null) {
				bleController.disconnect();
			}
			releaseBle();
			// A dropped BLE link at any stage shows the retry dialog.
			handler.sendEmptyMessage(2902);
		} else if (eventType == BleController.MSG_FAILED) {
			Logger.debug(logTag, "onDeviceRcv", "BLE_FAIL");
			if (bleController != null) {
				bleController.disconnect();
			}
			releaseBle();
			BleDevice.Action action = (BleDevice.Action) data;
			// Failures while sending settings or reading Wi-Fi state offer a retry; failures of
			// other actions clear the cached list and move on to NoWifiNetworkFragment.
			if (action == BleDevice.Action.SetWiFiSetting || action == BleDevice.Action.GetWiFiState) {
				if (action == BleDevice.Action.SetWiFiSetting) {
					deviceLink.logMessage("BLE_FAIL:SET_WIFI_SETTING_ERROR");
				}
				if (action == BleDevice.Action.GetWiFiState) {
					deviceLink.logMessage("BLE_FAIL:GET_WIFI_STATE_ERROR");
				}
				handler.sendEmptyMessage(2902);
			} else {
				bleApEntries = null;
				setData("BleApListData", bleApEntries);
				this.pushFragment(new NoWifiNetworkFragment(), "Wizard_NoWifiNetwork");
			}

		}
	}

	// Responding to BLE Timeout events
	@Override
	public void onTimeout() {
		// Same teardown as onPause, then the retry dialog once the panel's timeout expires.
		try {
			paused = true;
			releaseBle();
			DcpController.getInstance(getActivity()).stopScan();
			DcpController.getInstance(getActivity()).resetClient();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		handler.sendEmptyMessage(2902);
	}

	/**
	 * Routes wizard messages on the thread that created it: 2901 starts the connection check, 2902
	 * closes the panel and shows the retry dialog, 2903 rebuilds the list, and 2904 starts the DCP
	 * search. Exceptions are printed and swallowed.
	 */
	static class MessageHandler extends Handler {
		private final WeakReference<BleWifiListFragment> outerRef;

		public MessageHandler(BleWifiListFragment obj) {
			super();
			outerRef = new WeakReference<BleWifiListFragment>(obj);
		}

		@Override
		public void handleMessage(Message msg) {
			BleWifiListFragment obj = outerRef.get();
			try {
				switch (msg.what) {
				case 2901:
					obj.scheduleShortCheck();
					break;
				case 2902:
					if (obj.progressDialog != null) {
						obj.progressDialog.onClose();
					}
					obj.retryDialog.show();
					break;
				case 2903:
					obj.refreshWifiList();
					break;
				case 2904:
					obj.startDcpSearch();
					break;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Renders listEntries rows; an icon id of 0 hides that icon, and the radio icon marks the row
	 * at selectedIndex.
	 */
	class WifiListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<HashMap<String, Object>> items;

		public WifiListAdapter(Context aContext, List<HashMap<String, Object>> items) {
			this.inflater = LayoutInflater.from(aContext);
			this.items = items;
		}

		@Override
		public int getCount() {

			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup arg2) {
			ViewHolder holder = null;
			// Reuses recycled rows through the ViewHolder tag to avoid repeated view lookups.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_wifi_list, null);
				holder.ssidText = (TextView) convertView.findViewById(R.id.wifi_ssid);
				holder.lockIcon = (ImageView) convertView.findViewById(R.id.wifi_lock);
				holder.signalIcon = (ImageView) convertView.findViewById(R.id.wifi_signal);
				holder.checkIcon = (ImageView) convertView.findViewById(R.id.wifi_checkbox);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.ssidText.setText((String) (items.get(position).get("ssid")));
			Integer lockIconId = (Integer) (items.get(position).get("lock"));
			if (lockIconId == 0) {
				holder.lockIcon.setVisibility(android.view.View.INVISIBLE);
			} else {
				holder.lockIcon.setVisibility(android.view.View.VISIBLE);
				holder.lockIcon.setImageResource(lockIconId);
			}
			int signalIconId = (Integer) (items.get(position).get("signal"));
			if (signalIconId == 0) {
				holder.signalIcon.setVisibility(android.view.View.INVISIBLE);
			} else {
				holder.signalIcon.setVisibility(android.view.View.VISIBLE);
				holder.signalIcon.setImageResource(signalIconId);
			}

			// Adapter positions equal listEntries indexes, the same index space as selectedIndex.
			if (selectedIndex == position) {
				holder.checkIcon.setImageResource(R.drawable.radio_button_selected);
			} else {
				holder.checkIcon.setImageResource(R.drawable.radio_button_unselected);
			}
			return convertView;
		}

		/**
		 * Null is ignored, keeping the previous rows.
		 */
		public void setItems(List<HashMap<String, Object>> items) {
			if (items != null) {
				this.items = items;
				this.notifyDataSetChanged();
			}
		}

		class ViewHolder {
			public TextView ssidText;
			public ImageView lockIcon;
			public ImageView signalIcon;
			public ImageView checkIcon;
		}
	}

	/**
	 * Maps a tap to a row: the list position minus one is the listEntries index, so position 1 is
	 * the first AP. Locked rows open the password dialog and wait, while unlocked rows, including
	 * the add-network row, are selected at once.
	 */
	protected class WifiItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			int pos = position - 1;
			if (pos < 0 || pos > listEntries.size()) {
				return;
			}
			// A pos one past the last row, or an empty list, goes straight to manual network
			// entry.
			if (listEntries.size() == 0 || pos == listEntries.size()) {
				deviceLink.logProgress(14);
				pushFragment(new ConnectToWifiFragment(), "Wizard_BLE_ConnectToWifi");
				return;
			}
			pendingIndex = pos;
			HashMap<String, Object> wifi = listEntries.get(pos);
			Integer isPasswordRequired = (Integer) wifi.get("lock");
			// A nonzero lock icon means the AP needs a password.
			if (passwordDialog != null && isPasswordRequired != 0) { // locked wifi
				EditText password = (EditText) passwordDialog.findViewById(R.id.editPassword);
				// Clears any password typed for an earlier row.
				password.setText("");

				String ssid = getString(R.string.router_wireless_network) + " : " + wifi.get("ssid");
				TextView text = (TextView) passwordDialog.findViewById(R.id.msgSSID);
				text.setText(ssid);

				passwordDialog.show();
			} else {
				selectedIndex = pendingIndex;
				wifiAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Starts the BLE unlock when its delayed message fires, unless the fragment was paused in the
	 * meantime.
	 */
	static class ScanStartHandler extends Handler {
		private final WeakReference<BleWifiListFragment> outerRef;

		public ScanStartHandler(BleWifiListFragment obj) {
			super();
			outerRef = new WeakReference<BleWifiListFragment>(obj);
		}

		@Override
		public void handleMessage(Message msg) {
			BleWifiListFragment obj = outerRef.get();
			if (!obj.paused) {
				obj.progressDialog.onOpen();
				obj.unlockBleDevice();
			}
			super.handleMessage(msg);
		}
	}

	@Override
	public void onRefresh() {
		//no implement
	}

	@Override
	protected ListAdapter createAdapter() {
		// Builds listEntries and the adapter first, so wifiAdapter exists on return.
		refreshWifiList();
		return wifiAdapter;
	}

	@Override
	protected boolean isRefreshable() {
		return false;
	}

	protected boolean isSplitLayoutAllowed() {
		return true;
	}

	@Override
	protected BarConfig createBarConfig() {
		BarConfig config = new BarConfig();
		config.title = getResources().getString(R.string.select_wifi_prompt);
		// The right bar button is the refresh icon; onRightBarClick reloads the AP list over BLE.
		config.rightImageRes = R.drawable.devicelist_refresh_button_normal;
		return config;
	}

	@Override
	protected BottomBarConfig getBottomBarConfig() {
		BottomBarConfig brc = new BottomBarConfig();
		brc.mode = BottomBarMode.BOTTOMBAR_ONLY_OK;
		brc.okText = getResources().getString(R.string.next);
		return brc;
	}

	@Override
	protected void onOkClick() {
		// An AP in range is stored as "SelectWireless" and sent to the device; -1 or the
		// add-network index opens manual entry instead. For example, with 3 APs, picking the
		// fourth row gives index 3, which fails the bound and opens ConnectToWifiFragment.
		if (selectedIndex >= 0 && bleApEntries != null && selectedIndex < bleApEntries.size()) {
			HashMap<String, Object> wifi = bleApEntries.get(selectedIndex);
			setData("SelectWireless", wifi);
			sendWifiSettings();
		} else {
			deviceLink.logProgress(14);
			this.pushFragment(new ConnectToWifiFragment(), "Wizard_BLE_ConnectToWifi");
		}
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
		unlockBleDevice();
	}

	@Override
	protected ListRefreshTexts getHeaderTexts() {
		return null;
	}

	/**
	 * Shows the verifying message and posts the next CheckStatusHandler run after delayMs.
	 */
	public void scheduleWifiCheck(int delayMs) {
		if (progressDialog != null) {
			progressDialog.onMessage(getString(R.string.BLE_VERIFY_WIRELESS_SETTINGS));
		}
		checkHandler.sendEmptyMessageDelayed(1, delayMs);
	}

	/**
	 * Scans for DCP devices for up to five minutes. onDeviceFound matches each discovery against
	 * the BLE device's MAC and proceeds on the first match. onScanComplete makes one last match
	 * attempt and otherwise resets retryLeft and shows the retry dialog.
	 */
	public void startDcpSearch() {
		deviceFound = false;
		dcpManager.startScan(new DcpController.DiscoveryCallback() {

			@Override
			public void onScanComplete() {
				// Skipped when onDeviceFound already handled the device.
				if (!deviceFound) {
					deviceLink.logDcpStatus(dcpManager);
					DcpController.getInstance(getActivity()).stopScan();
					DcpController.getInstance(getActivity()).resetClient();
					boolean find = findAttachedDevice();
					if (!find) {
						if (progressDialog != null) {
							progressDialog.onClose();
						}
						deviceLink.logMessage("TIMEOUT");
						retryLeft = 5;
						handler.sendEmptyMessage(2902);
					} else {
						Logger.debug(logTag, "toScanCamByDCP", "////////////>>>>>>>>>>>> find device ");
						if (progressDialog != null) {
							progressDialog.onClose();
						}

						Object o = getData("AttachDevice");
						DcpDevice device = null;
						if (o != null && (o instanceof DcpDevice)) {
							device = (DcpDevice) o;
						}

						// Hands the matched device, or null if "AttachDevice" held something else,
						// to WizardFlow before the password step.
						WizardFlow wizardFlow = WizardFlow.getInstance(getActivity());
						wizardFlow.setDevicePassword(device);

						deviceLink.logProgress(16);
						pushFragment(new SetDevicePasswordFragment(), "Wizard_SetDevicePassword");
					}
				}
			}

			@Override
			public void onDeviceFound() {
				boolean find = findAttachedDevice();
				if (find && !deviceFound) {
					deviceLink.logDcpStatus(dcpManager);
					DcpController.getInstance(getActivity()).stopScan();
					DcpController.getInstance(getActivity()).resetClient();
					deviceFound = true;
					Logger.debug(logTag, "onAddDCPDevices", "////////////>>>>>>>>>>>> find device ");
					try {
						if (progressDialog != null) {
							progressDialog.onClose();
						}

						Object o = getData("AttachDevice");
						DcpDevice device = null;
						if (o != null && (o instanceof DcpDevice)) {
							device = (DcpDevice) o;
						}

						WizardFlow wizardFlow = WizardFlow.getInstance(getActivity());
						wizardFlow.setDevicePassword(device);

						deviceLink.logProgress(16);
						pushFragment(new SetDevicePasswordFragment(), "Wizard_SetDevicePassword");
					} catch (NumberFormatException ex) {
						ex.printStackTrace();
						Logger.debug(logTag, "onAddDCPDevices", ex.getMessage());
					}
				}
			}
		}, 5 * 60 * 1000);
		// Logs the controller's last message in its masked form.
		deviceLink.logMessage(dcpManager.getMaskedLastMessage());
	}

	/**
	 * Looks among discovered DCP devices for the one whose MAC matches the BLE device's, ignoring
	 * colons and case; for example "AA:BB:CC:00:11:22" matches "aabbcc001122". The match is stored
	 * as "AttachDevice", and false is returned when no BLE controller or device is stored.
	 */
	public boolean findAttachedDevice() {
		boolean result = false;
		List<DcpDevice> devices = dcpManager.getDevices();
		BleController bleCtrl = (BleController) getData("BleCrrl");
		BleDevice dev = bleCtrl != null ? bleCtrl.getBleDevice() : null;
		if (bleCtrl == null || dev == null) {
			return result;
		}
		BleDevice.DeviceInfo devInfo = (BleDevice.DeviceInfo) getData("BleDeviceInfo");

		String mac = "";
		if (null != devInfo) {
			mac = devInfo.mac.replace(":", "");
		}

		for (int i = 0; i < devices.size(); i++) {
			DcpDevice device = devices.get(i);
			if (device.getMac().replace(":", "").compareToIgnoreCase(mac) == 0) {
				setData("AttachDevice", devices.get(i));
				return true;
			}
		}
		return result;
	}

	/**
	 * Joins the phone to selectedWifi's router and schedules the next check after
	 * wifiRetryDelayMs. The "security" value picks the profile: "0" open, "1" WEP, anything else
	 * WPA with wifiPassword. A missing security value throws and is caught, so nothing is joined.
	 */
	public void connectRouter() {
		Logger.debug(logTag, "mobileConnectWifi", "mobileConnectWifi");
		try {
			if (null == selectedWifi || selectedWifi.size() == 0) {
				return;
			}

			String encryption = (String) selectedWifi.get("security");
			String ssid = "";
			try {
				ssid = (String) selectedWifi.get("ssid");
				ssid = URLDecoder.decode(ssid,"utf-8");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			WifiConfiguration config = null;
			if (encryption.compareToIgnoreCase("0") == 0) {
				config = WifiUtils.buildOpenConfig(ssid);
			} else if (encryption.compareToIgnoreCase("1") == 0) {
				config = WifiUtils.buildWepConfig(ssid, wifiPassword);
			} else {
				config = WifiUtils.buildWpaConfig(ssid, wifiPassword);
			}
			// The config is stored even when null, before the null check returns.
			setData("ConnRouterConfig", config);
			if (config == null) {
				return;
			}
			if (wifiManager != null) {
				WifiUtils.connectToNetwork(wifiManager, config);
				scheduleWifiCheck(wifiRetryDelayMs);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
