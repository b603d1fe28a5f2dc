/*
 * Drives the wizard step where the user picks the router network a camera should join, sends that
 * choice to the camera, and then waits for the phone and camera to reach the router. The network
 * list comes from WirelessController's cache or a fresh request. It is turned into map rows for
 * WifiListAdapter, and a tap either selects an open row or opens a password dialog. Next sends the
 * chosen network through applyConfig, and the outcomes return as message codes to MessageHandler,
 * which disables the access point and starts CheckStatusHandler. That handler rejoins the phone to
 * the router in retries and, once joined, triggers a DCP scan whose result decides the next
 * fragment.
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

import com.drarano.framework.camera.WirelessController;
import com.drarano.framework.dcp.DcpController;
import com.drarano.framework.dcp.DcpDevice;
import com.drarano.framework.nusp.model.CameraVendor;
import com.drarano.framework.nusp.model.DeviceInfo;
import com.drarano.framework.http.Result;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.BaseFragment.BottomBarConfig;
import com.drarano.framework.ui.BaseFragment.BottomBarMode;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.DialogCallback;
import com.drarano.framework.ui.BaseListFragment.ListRefreshTexts;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.framework.log.Logger;
import com.drarano.framework.wifi.WifiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WizardSelectWifi extends WizardBaseList {

	DcpController dcpManager;
	DialogCallback progressDialog;
	WizardData wizardData;
	Handler handler;

	List<HashMap<String, Object>> wifiItems = new ArrayList<HashMap<String, Object>>();
	WifiListAdapter wifiAdapter;
	ListView wifiListView;
	/**
	 * Passwords confirmed in the dialog, keyed by SSID. The map is created only when null, so an
	 * existing map survives another onCreateView on the same instance.
	 */
	HashMap<String, String> wifiPasswords;
	/**
	 * Both hold -1 when nothing is chosen. pendingIndex is the row waiting for a password, and
	 * selectedIndex is the committed row. Because wifiItems and wirelessList share order,
	 * selectedIndex indexes both, and the extra add-Wi-Fi row sits last in wifiItems, one past the
	 * end of wirelessList.
	 */
	int selectedIndex, pendingIndex;
	
	List<DeviceInfo> wirelessList;
	/**
	 * The network handed to the camera in connectWireless. connectRouter and CheckStatusHandler
	 * read its SSID and security later, so they must only run after connectWireless has set it.
	 */
	DeviceInfo selectedWireless;
	WifiManager wifiManager;
	/**
	 * Password last confirmed in the dialog. It starts empty, and both connectWireless and
	 * connectRouter use it as the network key.
	 */
	String wifiPassword;
	/**
	 * Set once a DCP callback has accepted the camera, so onScanComplete does not navigate a
	 * second time.
	 */
	boolean deviceFound;
	private CheckStatusHandler checkHandler;
	
	InitHandler initHandler;
	/**
	 * Becomes true in onPause, after which InitHandler skips the delayed first list request.
	 */
	boolean paused;
	
	// dialogs
	CustomDialog retryDialog, passwordDialog, okDialog;
	View rootView;

	// log tag
	final String logTag = "Wizard_SelectWifi";

	/**
	 * Both feed Handler timing: 7000 ms passes between status checks, and CheckStatusHandler
	 * starts with 5 remaining passes.
	 */
	private final int retryDelay = 7000, maxRetries = 5;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		initialStep = 14;
		rootView = super.onCreateView(inflater, container, savedInstanceState);
		// One progress panel is shared by all steps: the list request, the camera update and the
		// DCP scan each open and close this same instance.
		progressDialog = WizardUtils.createPanel(getActivity(), "", 500000, null);
		// Each new view starts with no selection, no pending row and an empty password.
		selectedIndex = -1;
		pendingIndex = -1;
		deviceFound = false;
		wifiPassword = "";
		addHeaderView2();
		handler = new MessageHandler(this);

		if (wifiPasswords == null)
			wifiPasswords = new HashMap<String, String>();

		// get data
		Object dataObj = getData("WizardLIBDataDef");
		if (dataObj != null && dataObj instanceof WizardData) {
			wizardData = (WizardData) dataObj;
		}// if
		if (wizardData == null) {
			wizardData = new WizardData();
		}// if

		// There is one status handler per view, so its retry count runs down across every check
		// this screen schedules and is never reset.
		checkHandler = new CheckStatusHandler(this, maxRetries);
		dcpManager = DcpController.getInstance(getActivity().getApplicationContext());
		wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);

		// wifi list
		wifiItems = new ArrayList<HashMap<String, Object>>();
		wifiListView = getListView();
		// The row click listener is attached only when the base class supplies a list view.
		if (wifiListView != null)
			wifiListView.setOnItemClickListener(new WifiItemClickListener());
		initHandler = new InitHandler(this);
		// Cached networks are shown at once. With none cached, a fetch is posted after 100 ms
		// through InitHandler, which skips it if the fragment was paused in the meantime.
		List<DeviceInfo> wirelessArr = WirelessController.getInstance()
				.getNetworks();
		if (wirelessArr == null || wirelessArr.size() == 0) {
			paused = false;
			initHandler.sendEmptyMessageDelayed(0, 100);
		} else {
			updateWifiList();
		}
		
		// Dialogs are built after the list. They stay null if the activity is not a DialogHost.
		showDialogs();

		return rootView;
	}
	
	/**
	 * Builds the three dialogs once per view without showing them. If the host is not a DialogHost
	 * the cast throws, no dialog is created, and a tapped locked row is then selected without
	 * asking for a password.
	 */
	private void showDialogs() {
		DialogHost host;
		
		try {
			host = (DialogHost) getActivity();
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
		
		// password input
		passwordDialog = WizardUtils.showDialogWithFlag(host, 
				getString(R.string.cancel),
				getString(R.string.doneSet),
				getString(R.string.setup_connect_device_wireless_title),
				getString(R.string.router_wireless_network),
				getString(R.string.wireless_password),
				new PasswordDialogListener(),
				false);
		// Done starts disabled. afterTextChanged2 enables it only while the password field holds
		// text, so an empty key cannot be confirmed.
		View view = passwordDialog.findViewByTag(CustomDialog.CODE_1700);
		if (view != null) {
			view.setEnabled(false);
		}// if
		
		// retry
		retryDialog = WizardUtils.showDialog(host, getString(R.string.close),
				getString(R.string.retry), 
				getString(R.string.device_connect_router_title),
				getString(R.string.device_connect_router_desc), 
				new CustomDialog.ViewEventListener() {
			
					@Override
					public void onItemClick2(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						
					}
					
					@Override
					public void onCheckedChange(CompoundButton arg0, boolean arg1) {
						
					}
					
					@Override
					public void onViewClick(View v) {
						retryDialog.cancel();
						// Tag CODE_1701 only dismisses. CODE_1700 resends the same selected
						// network and password to the camera.
						int tag = (Integer) v.getTag();
						if (tag == CustomDialog.CODE_1701) {
							return;
						} else if (tag == CustomDialog.CODE_1700) {
							connectWireless();
						}// if
					}
				});
		
		// ok mode dialog
		okDialog = ((DialogHost) getActivity()).createOneButtonDialog(getString(R.string.alert_button_ok),
				getString(R.string.save_changes_reminding_title), 
				getString(R.string.turn_off_mobile_data), 
				new CustomDialog.ViewEventListener() {
					
					@Override
					public void onItemClick2(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						
					}
					
					@Override
					public void onCheckedChange(CompoundButton arg0, boolean arg1) {
						
					}
					
					@Override
					public void onViewClick(View v) {
						// Only the Done button dismisses this notice, and dismissing it does not
						// start the list refresh.
						if (v.getId() == R.id.buttonDone) {
							okDialog.cancel();
						}// if
					}
				}, 
				false);
	}

	private void addHeaderView2() {
		ViewGroup vg = getHeaderLayout();
		if (vg != null) {
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View v = inflater.inflate(R.layout.item_sitesurvey_header, null);
			vg.addView(v);
		}//if
	}
	
	@Override
	public void onPause() {
		paused = true;
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onHostBack() {
		Object deviceMode = getData("OP_MODE");
		if (deviceMode != null && deviceMode instanceof String) {
			if (((String) (deviceMode)).contains("qrcode")) {
				setActivityTitle("Wizard_SetupStep");
			} else {
				// go ap input
				setActivityTitle("Wizard_ApInput");
			}// if
		} else {
			popFragment();
		}// if
	}
	
	/**
	 * Requests the network list from WirelessController. The callback always closes the progress
	 * panel first, and a null or empty result leads to NoWifiNetworkFragment. Otherwise the list
	 * is cached in the controller and both indices are cleared, because old positions no longer
	 * match; message 2903 then rebuilds the rows through the handler.
	 */
	private void requestWirelessList() {
		Logger.debug(logTag, "getWirelessList", " ");
		WirelessController.getInstance().requestWirelessList(new WirelessController.WirelessListCallback() {

			@Override
			public void onList(ArrayList<DeviceInfo> networks) {
				if (progressDialog != null) {
					progressDialog.onClose();
				}// if
				
				Result result = WirelessController.getInstance().getResult();
				if (result != null) {
					deviceLink.logMessage(result.errorText);
					deviceLink.logRecord(result.message, true);
				}
				
				if (networks == null) {
					try {
						Logger.debug(logTag, "getWirelessList", " No Wifi Network");
						pushFragment(new NoWifiNetworkFragment(), "Wizard_NoWifiNetwork");
					} catch (Exception ex) {
						ex.printStackTrace();
					}//try
					return;
				} else {
					Logger.debug(logTag, "getWirelessList", " update wireless List ");
					WirelessController.getInstance().setNetworks(networks);
					selectedIndex = -1;
					pendingIndex = -1;
					wirelessList = networks;
					if (networks.size() > 0) {
						handler.sendEmptyMessage(2903);
					} else {
						Logger.debug(logTag, "getWirelessList",
								" get No wifi Network ");
						pushFragment(new NoWifiNetworkFragment(), "Wizard_NoWifiNetwork");
						return;
					}//if
				}//if
			}
		});
	}//requestWirelessList

	/**
	 * Rebuilds wifiItems from the cached networks, one map per network with keys ssid, lock and
	 * signal, then appends the add-Wi-Fi row. Finally it either creates the adapter or hands it
	 * the current list.
	 */
	private void updateWifiList() {
		wirelessList = WirelessController.getInstance().getNetworks();
		if (wirelessList == null) // cleared by the camera's Wi-Fi settings: still build the list's adapter, the scan fills it
			wirelessList = new ArrayList<DeviceInfo>();

		wifiItems.clear();
		for (int i = 0; i < wirelessList.size(); i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			Integer lockimg = R.drawable.ssid_icon, signalimg = R.drawable.wifi_signal_lower_icon;

			DeviceInfo wireless = wirelessList.get(i);
			String name = wireless.getSsid();
			lockimg = R.drawable.ssid_icon;
			// A lock value of 0 hides the lock icon. A security type of none (in any case) or the
			// text null means an open network; only when the security type is missing does an
			// encryption value of 0 mean open. Anything else, including both fields null, keeps
			// the lock.
			if (wireless.getSecurityType() != null) {
				if (wireless.getSecurityType().compareToIgnoreCase("none") == 0
						|| wireless.getSecurityType().equals("null")) {
					lockimg = 0;
				}// if
			} else if (wireless.getEncryption() != null) {
				if (wireless.getEncryption().compareToIgnoreCase("0") == 0) {
					lockimg = 0;
				}// if
			}// if

			// Signal is bucketed by quarters. For example, 60 is above 50 and at most 75, so it
			// gets the medium icon; 25 or less, including negative values, gets the lowest icon.
			if (wireless.getSignal() <= 25) {
				signalimg = R.drawable.wifi_signal_lower_icon;
			} else if (wireless.getSignal() <= 50) {
				signalimg = R.drawable.wifi_signal_low_icon;
			} else if (wireless.getSignal() <= 75) {
				signalimg = R.drawable.wifi_signal_medium_icon;
			} else {
				signalimg = R.drawable.wifi_signal_full_icon;
			}

			Logger.info(logTag, "updateList",  wireless.getSsid() + " " + wireless.getSecurityType() + "  " + wireless.getSignal() + "  " + wireless.getChannel());

			map.put("ssid", name);
			map.put("lock", lockimg);
			map.put("signal", signalimg);
			wifiItems.add(map);
		}//for		
		
		// append "add wifi"
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("ssid", getString(R.string.add_wifi));
		map.put("lock", 0);
		map.put("signal", 0);
		wifiItems.add(map);
		
		if (wifiAdapter == null) {
			wifiAdapter = new WifiListAdapter(getActivity(), wifiItems);
		} else {
			wifiAdapter.updateItems(wifiItems);
		}//if
	}

	public void searchBabyCamPlaceholder() {
		
	}

	@Override
	protected ListAdapter createAdapter() {
		updateWifiList();
		return wifiAdapter;
	}

	@Override
	protected boolean isRefreshable() {
		return false;
	}
	
	@Override
	protected boolean showHeader() {
		return true;
	}

	@Override
	protected BarConfig createBarConfig() {
		BarConfig barConfig = new BarConfig();
		barConfig.title = getResources().getString(R.string.select_wifi_prompt);
		// The right bar button is the refresh action handled in onRightBarClick.
		barConfig.rightImageRes = R.drawable.devicelist_refresh_button_normal;
		return barConfig;
	}

	@Override
	protected BottomBarConfig getBottomBarConfig() {
		BottomBarConfig config = new BottomBarConfig();
		config.mode = BottomBarMode.BOTTOMBAR_ONLY_OK;
		config.okText = getResources().getString(R.string.next);
		return config;
	}

	@Override
	protected void onOkClick() {
		// save wireless config
		if (selectedIndex >= 0 && wirelessList != null
				&& selectedIndex < wirelessList.size()) {
			setData("SelectWireless", wirelessList.get(selectedIndex));
			connectWireless();
		} else {
			deviceLink.logProgress(14);
			pushFragment(new ConnectToWifiFragment2(), "Wizard_ConnectToWifi");
		}//if
	}

	@Override
	protected void onLeftClick() {}

	@Override
	protected void onRightClick() {}

	@Override
	protected void onLeftBarClick() {
	}

	@Override
	protected void onRightBarClick() {
		// While mobile data is active, the notice dialog replaces the refresh. Otherwise the panel
		// opens and a new list is requested.
		if (WifiUtils.isMobileNetworkActive(getActivity()) && okDialog != null) {
			//mobile network active
			okDialog.show();
		} else {
			if (progressDialog != null) {
				progressDialog.onOpen();
			}//if
			requestWirelessList();
		}//if
	}

	@Override
	protected ListRefreshTexts getHeaderTexts() {
		return null;
	}
	
	/**
	 * Sends the selected network, with wifiPassword as its key, to the camera through applyConfig.
	 * The caller must have set selectedIndex to a valid wirelessList position, as onOkClick
	 * checks; the retry dialog reuses the last selection. Success posts 2901. An exception
	 * callback, bad parameters or a thrown error each post 2902, which shows the retry dialog.
	 */
	private void connectWireless() {
		selectedWireless = wirelessList.get(selectedIndex);
		if (selectedWireless == null || selectedWireless.getSsid() == null)
			return;

		Logger.debug(logTag, "setWifiInfoToBabyCamAndConnectWifi",
				" WirelessController setDeviceWireless");
		selectedWireless.setKey(wifiPassword);
		if (progressDialog != null) {
			progressDialog.onOpen();
		}//if
		try {
			WirelessController.getInstance().applyConfig(selectedWireless, new WirelessController.ActionCallback() {

				@Override
				public void onSuccess() {
					Logger.debug(logTag, "setWifiInfoToBabyCamAndConnectWifi",
							" WirelessController setDeviceWireless success");
					if (handler != null)
						handler.sendEmptyMessage(2901);
					
					// The controller's last result is logged after the message is posted;
					// onFailure does not log it.
					Result result =  WirelessController.getInstance().getResult();
					if (result != null) {
						deviceLink.logMessage(result.errorText);
						deviceLink.logRecord(result.message, true);
					}//if
				}

				@Override
				public void onException() {
					Logger.debug(logTag, "setWifiInfoToBabyCamAndConnectWifi",
							" WirelessController setDeviceWireless fail");
					if (handler != null)
						handler.sendEmptyMessage(2902);
					
					Result result =  WirelessController.getInstance().getResult();
					if (result != null) {
						deviceLink.logMessage(result.errorText);
						deviceLink.logRecord(result.message, true);
					}//if
				}

				@Override
				public void onFailure() {
					Logger.debug(logTag, "setWifiInfoToBabyCamAndConnectWifi",
							" WirelessController setDeviceWireless error params");
					if (handler != null)
						handler.sendEmptyMessage(2902);
				}
				
			});
		} catch (Exception ex) {
			ex.printStackTrace();
			if (handler != null)
				handler.sendEmptyMessage(2902);
		}//try		
	}

	/**
	 * Asks WirelessController to disable the access point. Whatever the boolean result, the first
	 * status check is scheduled 50 ms later, so the phone-side reconnection starts either way.
	 */
	private void closeApMode() {
		Logger.debug(logTag, "closeAPMode", " WirelessController closeAPMode");
		WirelessController.getInstance().disableAccessPoint(new WirelessController.BooleanCallback() {
			@Override
			public void onResult(boolean result) {
				Result r = WirelessController.getInstance().getResult();
				if(r != null){
					deviceLink.logMessage(r.errorText);
					deviceLink.logRecord(r.message, true);
				}//if
				scheduleStatusCheck(50);
			}//onResult
		});//disableAccessPoint
	}
	
	/**
	 * Every check goes through message code 1 on CheckStatusHandler, and each delivered message
	 * uses up one retry.
	 */
	public void scheduleStatusCheck(int delay) {
		checkHandler.sendEmptyMessageDelayed(1, delay);
	}
	
	/**
	 * Starts a DCP scan for the device stored under AttachDevice. Both onDeviceFound and
	 * onScanComplete can fire, and the deviceFound flag lets only the first accepting path stop
	 * the scan, reset the client, hand the attached device to WizardFlow and push
	 * SetDevicePasswordFragment. A scan that ends without a match pushes NoBabyCamFragment.
	 */
	public void searchBabyCam() {
		deviceFound = false;
		dcpManager.startScan(new DcpController.DiscoveryCallback() {
			@Override
			public void onScanComplete() {
				// onDeviceFound has already navigated, so completion has nothing left to do.
				if (deviceFound) {
					return;
				}//if
				
				deviceLink.logDcpStatus(dcpManager);
				DcpController.getInstance(getActivity()).stopScan();
				DcpController.getInstance(getActivity()).resetClient();
				// A final check at completion covers the case where onDeviceFound never accepted a
				// match.
				boolean isFound = isBabyCamFound();
				if (isFound == false) {
					if (progressDialog != null) {
						progressDialog.onClose();
					}//if
					
					deviceLink.logMessage("TIMEOUT");
					pushFragment(new NoBabyCamFragment(), "Wizard_NoBabyCamView");
				} else {
					Logger.debug(logTag,"toScanCamByDCP", "////////////>>>>>>>>>>>> find device ");
					if (progressDialog != null) {
						progressDialog.onClose();
					}// if

					Object dataObj = getData("AttachDevice");
					DcpDevice dcpDevice = null;
					if (dataObj != null && dataObj instanceof DcpDevice) {
						dcpDevice = (DcpDevice) dataObj;
					}// if
					WizardFlow.getInstance(getActivity()).setDevicePassword(dcpDevice);

					deviceLink.logProgress(16);
					pushFragment(new SetDevicePasswordFragment(),
							"Wizard_SetDevicePassword");
				}// if
			}
			
			@Override
			public void onDeviceFound() {
				// This runs for each discovered device, but the flow continues only the first time
				// the attached MAC appears in the list.
				if (isBabyCamFound() && !deviceFound) {
					deviceLink.logDcpStatus(dcpManager);
					DcpController.getInstance(getActivity()).stopScan();
					DcpController.getInstance(getActivity()).resetClient();
					deviceFound = true;
					Logger.debug(logTag, "onAddDCPDevices",
							"////////////>>>>>>>>>>>> find device ");
					try {
						if (progressDialog != null) {
							progressDialog.onClose();
						}// if

						Object dataObj = getData("AttachDevice");
						DcpDevice dcpDevice = null;
						if (dataObj != null && dataObj instanceof DcpDevice) {
							dcpDevice = (DcpDevice) dataObj;
						}// if
						WizardFlow.getInstance(getActivity()).setDevicePassword(dcpDevice);

						deviceLink.logProgress(16);
						pushFragment(new SetDevicePasswordFragment(),
								"Wizard_SetDevicePassword");

					} catch (NumberFormatException ex) {
						ex.printStackTrace();
						Logger.debug(
								logTag,
								"onAddDCPDevices",
								ex.getMessage());
					}//try
				}//if
			}//onDeviceFound
		}, 300000);//startScan
		deviceLink.logMessage(dcpManager.getMaskedLastMessage());
	}//searchBabyCam
	
	/**
	 * Compares the attached device's MAC, ignoring case, against each DCP-discovered device and
	 * stops at the first match. It returns false when nothing is stored under AttachDevice or the
	 * stored value is not a DcpDevice.
	 */
	public boolean isBabyCamFound() {
		boolean blFound = false;

		List<DcpDevice> deviceList = dcpManager.getDevices();
		if (wizardData.cameras != null) {
		}

		// Add device by dcp
		Object dataObj = getData("AttachDevice");
		if (dataObj != null && dataObj instanceof DcpDevice) {
			DcpDevice dcpDevice = (DcpDevice) dataObj;
			Logger.debug(logTag, "getBabyCam",
					"////////////>>>>>>>>>>>> attach device "
							+ dcpDevice.getMac());

			for (DcpDevice device : deviceList) {
				Logger.debug(logTag, "getBabyCam",
						"////////////>>>>>>>>>>>> device " 
								+ device.getMac());
				if (device.getMac().compareToIgnoreCase(dcpDevice.getMac()) == 0) {
					blFound = true;
					break;
				}//if
			}//for
		}//if
		return blFound;
	}//isBabyCamFound
	
	/**
	 * Joins the phone to the selected router network. The encryption text picks the builder: none
	 * gives an open config, WEP gives a WEP config with wifiPassword, and anything else, including
	 * empty, gives a WPA config. The config is stored as ConnRouterConfig. When a config and
	 * WifiManager exist, the next status check is scheduled after retryDelay so the handler sees
	 * the outcome. Without a selected network it does nothing, and any exception is only printed.
	 */
	public void connectRouter() {
		Logger.debug(logTag, "mobileConnectWifi", "mobileConnectWifi");
		try {
			if (selectedWireless == null) {
				return;
			}//if
			
			// CAMERA_TYPE defaults to NIPCA when it is absent or of another type.
			CameraVendor camera = CameraVendor.NIPCA;
			Object cameraTaype = getData("CAMERA_TYPE");
			if (cameraTaype != null && cameraTaype instanceof CameraVendor) {
				camera = (CameraVendor) cameraTaype;
			}//if
			String encryption = "";

			// ALPHA reports a numeric encryption code. 1 maps to WEP and 0 to none; any other
			// number or unparsable text leaves the empty string, which falls through to WPA.
			if (camera == CameraVendor.ALPHA) {
				// Get encryption for Alpha camera.
				try {
					int k = Integer.parseInt(selectedWireless.getEncryption());
					if (k == 1) {
						encryption = "WEP";
					} else if (k == 0) {
						encryption = "none";
					}//if
				} catch (Exception ex) {
					ex.printStackTrace();
				}//try
			} else {
				// Other vendors use the security type, and the text null counts as open. When the
				// type is missing, an encryption of 0 counts as open; otherwise the null becomes
				// empty and selects WPA.
				encryption = selectedWireless.getSecurityType();
				if (encryption == null ? "0".equals(selectedWireless.getEncryption()) : encryption.equals("null")) {
					encryption = "none";
				}//if
			}//if
			if (encryption == null) {
				encryption = "";
			}//if

			WifiConfiguration wifiConf;
			if (encryption.compareToIgnoreCase("none") == 0) {
				wifiConf = WifiUtils.buildOpenConfig(selectedWireless.getSsid());
			} else if (encryption.compareToIgnoreCase("WEP") == 0) {
				wifiConf = WifiUtils.buildWepConfig(selectedWireless.getSsid(), wifiPassword);
			} else {
				wifiConf = WifiUtils.buildWpaConfig(selectedWireless.getSsid(), wifiPassword);
			}//if
			
			setData("ConnRouterConfig", wifiConf);

			if (wifiConf != null && wifiManager != null) {
				boolean res = WifiUtils.connectToNetwork(wifiManager, wifiConf);
				if (res) {
				}//if
				scheduleStatusCheck(retryDelay);
			}//if
		} catch (Exception ex) {
			ex.printStackTrace();
		}//try
	}//connectRouter
	
	/**
	 * Polls the phone's Wi-Fi state after the camera was told to move to the router. It holds the
	 * fragment weakly, and each message spends one retry.
	 */
	static class CheckStatusHandler extends Handler {
		private final WeakReference<WizardSelectWifi> activityRef;
		private int retriesLeft = 5;

		public CheckStatusHandler(WizardSelectWifi view, int maxRetries) {
			activityRef = new WeakReference<WizardSelectWifi>(view);
			retriesLeft = maxRetries;
		}

		@Override
		public void handleMessage(Message msg) {
			WizardSelectWifi activity = activityRef.get();
			// Once the count is below zero, every further check only closes the progress panel.
			// With maxRetries 5, the passes at 5, 4, 3, 2 and 1 do work, the pass at 0 pushes
			// NoBabyCamFragment, and any later pass ends here.
			if (retriesLeft < 0) {
				if (activity.progressDialog != null) {
					activity.progressDialog.onClose();
				}//if
				return;
			}//if

			WifiInfo wifiInfo = activity.wifiManager.getConnectionInfo();
			String strSSID = wifiInfo.getSSID();
			String ipAddress = WizardUtils.intToIp(wifiInfo.getIpAddress());

			// When the link is ready, quotes are stripped from both SSIDs, because WifiInfo can
			// report quoted names; the names are then compared exactly.
			if (WifiUtils.isLinkReady(activity.wifiManager) && retriesLeft > 0) {
				String cameraSSID = activity.selectedWireless.getSsid();
				cameraSSID = cameraSSID.replace("\"", "");
				strSSID = strSSID.replace("\"", "");
				Logger.debug(activity.logTag,"CheckStatusHandler", "wifi ssid = " + strSSID + "  strSSID = " + cameraSSID + "  ip=  " + ipAddress);

				Object dataObj = activity.getData("DEVICE_APMODE_IP");
				String apModeIP = "";
				if (dataObj != null && dataObj instanceof String) {
					apModeIP = (String) (dataObj);
				}//if

				// On another network, the phone rejoins the router. On the router, a non-empty IP
				// that differs from DEVICE_APMODE_IP starts the DCP search 5 s later through
				// message 2904 and stops the polling; otherwise the check repeats after
				// retryDelay.
				if (strSSID == null || strSSID.compareTo(cameraSSID) != 0) {
					Logger.debug(activity.logTag,"CheckStatusHandler", " connect to router");
					activity.connectRouter();
				} else {
					Logger.debug(activity.logTag,"CheckStatusHandler", " scan device");
					if (ipAddress.length() > 0 && apModeIP.compareTo(ipAddress) != 0) {
						activity.handler.sendEmptyMessageDelayed(2904, 5000);
					} else {
						Logger.debug(activity.logTag,"CheckStatusHandler", " connect to router (retry) " + retriesLeft);
						activity.scheduleStatusCheck(activity.retryDelay);
					}//if
				}//if
			} else if (!WifiUtils.isLinkReady(activity.wifiManager) && retriesLeft > 0) {
				// connect to router
				Logger.debug(activity.logTag,"CheckStatusHandler", " connect to router");
				activity.connectRouter();
			} else if (retriesLeft > 0) {
				Logger.debug(activity.logTag,"CheckStatusHandler", " connect to router (retry) " + retriesLeft);
				activity.scheduleStatusCheck(activity.retryDelay);
			} else {
				activity.pushFragment(new NoBabyCamFragment(), "Wizard_NoBabyCamView");
			}

			retriesLeft--;
			super.handleMessage(msg);
		}
	}//CheckStatusHandler

	/**
	 * Runs the results on the handler's looper. 2901 follows applyConfig success, 2902 a failed
	 * camera update, 2903 a new network list, and 2904 starts the DCP search. Exceptions from any
	 * branch are printed and swallowed.
	 */
	static class MessageHandler extends Handler {
		private final WeakReference<WizardSelectWifi> activityRef;

		public MessageHandler(WizardSelectWifi view) {
			activityRef = new WeakReference<WizardSelectWifi>(view);
		}

		@Override
		public void handleMessage(Message msg) {
			WizardSelectWifi activity = activityRef.get();
			try {
				switch (msg.what) {
				case 2901:
					activity.closeApMode();

					break;
				case 2902:
					// set wifi to the camera failed
					if (activity.progressDialog != null) {
						activity.progressDialog.onClose();
					}

					// show retry
					activity.retryDialog.show();
					break;
				case 2903:
					// update wireless list
					activity.updateWifiList();
					break;
				case 2904:
					activity.searchBabyCam();
					break;
				}//switch
			} catch (Exception ex) {
				ex.printStackTrace();
			}//try
			super.handleMessage(msg);
		}
	}

	/**
	 * Delivers the deferred first list request from onCreateView, and skips it if the fragment
	 * paused before the 100 ms delay ran out.
	 */
	static class InitHandler extends Handler {
		private final WeakReference<WizardSelectWifi> activityRef;

		public InitHandler(WizardSelectWifi view) {
			activityRef = new WeakReference<WizardSelectWifi>(view);
		}

		@Override
		public void handleMessage(Message msg) {
			WizardSelectWifi activity = activityRef.get();
			if (!activity.paused) {
				activity.progressDialog.onOpen();
				activity.requestWirelessList();
			}// if
			super.handleMessage(msg);
		}
	}
	
	/**
	 * Row positions include one header view, so position 1 is the first network. With three
	 * networks, wifiItems has four entries: position 4 gives index 3, the add-Wi-Fi row, which has
	 * lock 0 and is simply selected. An index equal to the item count goes straight to manual
	 * entry.
	 */
	private class WifiItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			int index = position - 1;// listview header
			if (index < 0 || index > wifiItems.size()) return;
			if (wifiItems.size() == 0 || index == wifiItems.size()) {
				deviceLink.logProgress(14);
				pushFragment(new ConnectToWifiFragment2(), "Wizard_ConnectToWifi");
				return;
			}//if
			
			pendingIndex = index;
			HashMap<String, Object> item = wifiItems.get(index);
			// Open rows, or every row when no password dialog exists, are committed at once.
			// Locked rows only become pendingIndex until the dialog's Done confirms them.
			if (passwordDialog == null || (Integer) item.get("lock") == 0) {
				selectedIndex = index;
				wifiAdapter.notifyDataSetChanged();
				return;
			} else {
				EditText editPassword;
				TextView msgSSID;
				
				// The dialog is reused, so for each tapped row the field is cleared and the SSID
				// line is rewritten.
				editPassword = (EditText) passwordDialog.findViewById(R.id.editPassword);
				editPassword.setText("");
				
				String strSSID = getString(R.string.router_wireless_network) + " : " + (String) (item.get("ssid"));
				msgSSID = (TextView) passwordDialog.findViewById(R.id.msgSSID);
				msgSSID.setText(strSSID);
				
				passwordDialog.show();
			}//if
		}//onItemClick
	}//WifiItemClickListener
	
	/**
	 * Shows each map row. lock and signal hold drawable ids, with 0 meaning the icon is hidden.
	 * The radio mark follows the fragment's selectedIndex, so code that changes it calls
	 * notifyDataSetChanged.
	 */
	class WifiListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<HashMap<String, Object>> items;

		public WifiListAdapter(Context context,
				List<HashMap<String, Object>> listItems) {
			inflater = LayoutInflater.from(context);
			items = listItems;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			WifiItemViewHolder viewHolder;
			// Views are recycled through the holder stored as the row's tag, which avoids repeated
			// findViewById calls.
			if (convertView == null) {
				viewHolder = new WifiItemViewHolder();
				convertView = inflater.inflate(
						R.layout.item_wifi_list, null);
				viewHolder.nameText = (TextView) convertView.findViewById(R.id.wifi_ssid);
				viewHolder.lockIcon = (ImageView) convertView.findViewById(R.id.wifi_lock);
				viewHolder.signalIcon = (ImageView) convertView.findViewById(R.id.wifi_signal);
				viewHolder.checkIcon = (ImageView) convertView.findViewById(R.id.wifi_checkbox);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (WifiItemViewHolder) convertView.getTag();
			}

			viewHolder.nameText.setText((String) items.get(position).get("ssid"));

			Integer type = (Integer) items.get(position).get("lock");
			if (type == 0) {
				viewHolder.lockIcon.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.lockIcon.setVisibility(View.VISIBLE);
				viewHolder.lockIcon.setImageResource(type.intValue());
			}

			type = (Integer) items.get(position).get("signal");
			if (type == 0) {
				viewHolder.signalIcon.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.signalIcon.setVisibility(View.VISIBLE);
				viewHolder.signalIcon.setImageResource(type.intValue());
			}
						
			if (WizardSelectWifi.this.selectedIndex == position) {
				viewHolder.checkIcon.setImageResource(R.drawable.radio_button_selected);
			} else {
				viewHolder.checkIcon.setImageResource(R.drawable.radio_button_unselected);
			}//if
			return convertView;
		}

		class WifiItemViewHolder {
			public TextView nameText;
			public ImageView lockIcon;
			public ImageView signalIcon;
			public ImageView checkIcon;

		}

		/**
		 * Swaps in a new list and redraws. A null list is ignored, keeping the old rows.
		 */
		public void updateItems(List<HashMap<String, Object>> listItems) {
			if (listItems != null) {
				items = listItems;
				notifyDataSetChanged();
			}
		}
		
	}
	
	/**
	 * Handles the password dialog. Done copies the text into wifiPassword and wifiPasswords, then
	 * commits pendingIndex as selectedIndex; Cancel leaves the selection as it was.
	 */
	private class PasswordDialogListener implements CustomDialog.EditTextListener {
		
		@Override
		public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
			
		}

		@Override
		public void onViewClick(View view) {
			passwordDialog.cancel();
			int tag = (Integer) view.getTag();
			if (tag == CustomDialog.CODE_1701) {
				return;
			} else if (tag == CustomDialog.CODE_1700) {
				try {
					EditText editPassword = (EditText) passwordDialog.findViewById(R.id.editPassword); 
					wifiPassword = editPassword.getText().toString();

					// Here pendingIndex indexes wirelessList. If it is out of range, the exception
					// is printed and selectedIndex stays unchanged, although wifiPassword has
					// already been updated.
					String ssid = wirelessList.get(pendingIndex).getSsid();
					wifiPasswords.put(ssid, editPassword.getText().toString());

					selectedIndex = pendingIndex;
					wifiAdapter.notifyDataSetChanged();
				} catch (Exception ex) {
					ex.printStackTrace();
				}//try
			}//if
		}

		@Override
		public void onItemClick2(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			
		}

		@Override
		public void afterTextChanged2(Editable s) {
			View view = passwordDialog.findViewByTag(CustomDialog.CODE_1700);
			if (view != null) {
				view.setEnabled(s.toString().length() > 0);
			}//if
		}
		
		@Override
		public void beforeTextChanged2(CharSequence s, int start, int count, int after) {
			
		}		
		
		@Override
		public void onTextChanged2(CharSequence s, int start, int before, int count) {
			
		}
	}//PasswordDialogListener
}//WizardSelectWifi
