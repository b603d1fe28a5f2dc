/*
 * Runs one camera setup step: it sends the password the user typed through DcpController, then
 * restarts the camera's server, reads its network info, checks an HTTPS connection and writes the
 * phone's time zone to the camera before the mydlink internet check and account binding.
 * Asynchronous listeners chain the steps, some directly and some by posting codes 2901–2904 to
 * WeakPageHandler, which calls back into the fragment. Shared fields carry state between
 * callbacks: deviceInfo is re-read from DcpController, and counters and flags bound the retries.
 * Each failure ends in one of the prebuilt dialogs, whose buttons retry a step or hand control to
 * the device list or WizardFlow.
 */
package com.drarano.mydlink.litewizard;


import com.drarano.mydlinkbaby.R;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.drarano.framework.log.Logger;
import com.drarano.framework.util.analytics.AnalyticsTracker;
import com.drarano.framework.common.util.CommonUtils;
import com.drarano.framework.camera.CommandFacade;
import com.drarano.framework.camera.DateTimeController;
import com.drarano.framework.dcp.DcpController;
import com.drarano.framework.dcp.DcpController.ModeCallback;
import com.drarano.framework.dcp.DcpController.MydlinkCallback;
import com.drarano.framework.dcp.DcpController.MydlinkInfoCallback;
import com.drarano.framework.dcp.DcpController.SetupCallback;
import com.drarano.framework.dcp.DcpController.StateCallback;
import com.drarano.framework.dcp.DcpDevice;
import com.drarano.framework.http.ConnectionConfig;
import com.drarano.framework.http.ConnectionConfig.Protocol;
import com.drarano.framework.http.JsonUtils;
import com.drarano.framework.http.Result;
import com.drarano.framework.openapi.DeviceInfo;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.nusp.model.CameraVendor;
import com.drarano.framework.ui.DataManager;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.BaseFragment.BottomBarConfig;
import com.drarano.framework.ui.BaseFragment.BottomBarMode;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.CustomDialog.ViewEventListener;
import com.drarano.framework.ui.dialog.DialogCallback;
import com.drarano.framework.ui.CallbackFragment.BarConfig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class SetDevicePasswordFragment extends WizardBase {
	final String TAG = "Wizard_SetDevicePassword";
	private View rootView;
	private TextView deviceNameText, mydlinkNoText;
	private EditText passwordEdit;
	private DeviceInfo accountInfo;
	private DialogCallback progressDialog;
	/**
	 * Built once in initDialogs and reused; the listeners only show or cancel them, so initDialogs
	 * must have run before any network callback arrives.
	 */
	private CustomDialog connectionFailedDialog, connectionRetryDialog,
			passwordSettingFailedDialog, accountBindingDialog,
			timezoneSuccessDialog, skipBindingDialog;
	/**
	 * Re-read from DcpController.getDevice() at several points; the callbacks read its IP address,
	 * ports, mode, device name and access token from whatever was last fetched.
	 */
	private DcpDevice deviceInfo;
	/**
	 * True means one time-zone retry is still available; TimezoneListener clears it on the first
	 * unsuccessful result, so setDateTime is sent at most twice per pass.
	 */
	private boolean timezoneRetried = true;
	private boolean timezoneSet = false;
	/**
	 * Limits the DHCP reset in checkInternetConnection to one per login; onOkClick and the retry
	 * dialog clear it before each sendMydlinkLogin.
	 */
	private boolean dhcpResetDone = false;
	private Handler handler;
	private String pendingInput = "";
	private boolean isIndiaOnly = false;
	/**
	 * Bounds MydlinkInfoListener retries. mydlinkInfoRetryCount counts requests, so with 5 the
	 * listener retries while the count is 1 to 5 and gives up once a sixth request has been made.
	 */
	private int maxMydlinkInfoRetries = 5;
	private int  mydlinkInfoRetryCount = 0;	
	/**
	 * Timeout handed to CommandFacade.checkConnection in getDeviceNetworkInfo.
	 */
	private int connectionTimeoutMs = 30000;
	private int maxPasswordRetries = 5;
	private int passwordRetryCount = 0;
	/**
	 * These two values tag a RestartServerListener with the flow that started the restart: 1 after
	 * a password change, 2 after a DHCP reset. The tag decides both the failure dialog and the
	 * success path.
	 */
	private int passwordRestartType = 1;
	private int networkRestartType = 2;  
	/**
	 * Replaced by wizardSettings.productStage when settings exist; it picks the vendor key in
	 * timezone.json and is passed to CommandFacade and DateTimeController.
	 */
	private CameraVendor encryptionType = CameraVendor.ALPHA;
	private WizardData wizardData;
	private WizardData.WizardConfig wizardSettings;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		initialStep = 16;
		// Created before any request is sent; every posting site still checks handler for null
		// before using it.
		handler = new WeakPageHandler(this);
		// Any missing link in this chain leaves wizardSettings or accountInfo null; initDialogs
		// and showBindingDialog check for that rather than failing here.
		DataManager dataExchange = ((DialogHost) getActivity())
				.getDataManager();
		if (dataExchange != null) {
			wizardData = (WizardData) dataExchange
					.getData("WizardLIBDataDef");
			if (wizardData != null) {
				wizardSettings = wizardData.getConfig();
				OpenApiHelper device = wizardData.getDevice();
				if (device != null) {
					accountInfo = device.getAccountInfo();
				}
			}
		}
		
		hasNoBackground = true;
		// The base class builds rootView from getContentLayoutId; initDialogs and
		// addPasswordWatcher look up views in it, so they must come after this call.
		rootView = super.onCreateView(inflater, container, savedInstanceState);
		timezoneRetried = true;

		initDialogs();
		addPasswordWatcher();
		return rootView;
	}

	@Override
	protected int getContentLayoutId() {
		return R.layout.set_device_password350;
	}

	@Override
	protected boolean isSplitLayoutAllowed() {
		return true;
	}
	
	@Override
	protected BarConfig createBarConfig() {
		getTitleBarConfig().title = this.getResources().getString(
				R.string.camera_settings);
		return getTitleBarConfig();
	}

	@Override
	protected BottomBarConfig getBottomBarConfig() {
		// Next starts disabled; only the password watcher turns it on, once the text passes its
		// checks.
		this.setOkEnabled(false);
		getBottomBarSettings().mode = BottomBarMode.BOTTOMBAR_ONLY_OK;
		getBottomBarSettings().okText = getResources().getString(R.string.next);
		return getBottomBarSettings();
	}

	private void initDialogs() {
		deviceNameText = (TextView) rootView
				.findViewById(R.id.textview_devicename);
		mydlinkNoText = (TextView) rootView
				.findViewById(R.id.textview_mydlinkno);
		passwordEdit = (EditText) rootView
				.findViewById(R.id.edittext_password);

		deviceNameText.setText("");
		mydlinkNoText.setText("");
		deviceInfo = DcpController.getInstance(getActivity()).getDevice();
		// Values from wizardSettings take priority. The device's product and device names fill in
		// only when a setting is null or empty.
		String modelName = "";
		String modelNumber = "";
		if (wizardSettings != null) {
			modelName = wizardSettings.title;
			modelNumber = wizardSettings.userName;
			encryptionType = wizardSettings.productStage;
		}
		if (deviceInfo != null) {
			if (modelName == null || modelName.length() == 0) {
				modelName = deviceInfo.getProductName();
			}

			if (modelNumber == null || modelNumber.length() == 0) {
				modelNumber = deviceInfo.getDeviceName();
			}
		}
		deviceNameText.setText(modelName);
		mydlinkNoText.setText(modelNumber);

		// If the activity is not a DialogHost the cast throws and the method returns before any
		// dialog is built.
		DialogHost activity = null;
		try {
			activity = (DialogHost) getActivity();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// The progress panel is opened when each network step starts and closed by each path that
		// ends in a dialog.
		progressDialog = WizardUtils.createPanel(getActivity(), "",
				0, null);

		connectionFailedDialog = WizardUtils.showShortDialog(activity,
				getString(R.string.alert_button_ok),
				getString(R.string.connection_failed_title),
				getString(R.string.fail_to_connect_camera),
				new ViewEventListener() {

					@Override
					public void onCheckedChange(CompoundButton arg0, boolean arg1) {
					}

					@Override
					public void onItemClick2(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
					}

					@Override
					public void onViewClick(View arg0) {
						connectionFailedDialog.cancel();
					}
				});
		timezoneSuccessDialog = WizardUtils.showShortDialog(activity, getString(R.string.ok),
				getString(R.string.successful_title),
				getString(R.string.timezone_succeed),
				new ViewEventListener() {

					@Override
					public void onCheckedChange(CompoundButton arg0, boolean arg1) {
					}

					@Override
					public void onItemClick2(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
					}

					// Continues after the time zone step: it resets the mydlink info budget, then
					// either waits for a fresh info request or, when the name and token are
					// already present, goes straight to the internet check.
					@Override
					public void onViewClick(View arg0) {
						timezoneSuccessDialog.cancel();
						progressDialog.onOpen();				
						mydlinkInfoRetryCount = 0;
						if(!requestAccountInfoIfMissing())
						{
							checkInternetConnection(); 
						}
					}
				});

		// Only the label changes with isReady; button code 1701 goes to "WizardDeviceList" under
		// either label.
		String retryButtonText = getString(R.string.local_list);
		if (wizardData != null && wizardData.isReady()) {
			retryButtonText = getString(R.string.close);
		}
	
		connectionRetryDialog = WizardUtils.showDialog(activity, retryButtonText,
				getString(R.string.retry),
				getString(R.string.connection_failed_title),
				getString(R.string.fail_to_connect_mydlink),
				new ViewEventListener() {

					@Override
					public void onCheckedChange(CompoundButton arg0, boolean arg1) {
					}

					@Override
					public void onItemClick2(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
					}

					@Override
					public void onViewClick(View arg0) {
						connectionRetryDialog.cancel();
						// Code 1700 resends the login. Unlike onOkClick, it does not increment
						// passwordRetryCount, so this attempt continues with whatever count the
						// counter holds.
						if (((Integer) arg0.getTag()).intValue() == CustomDialog.CODE_1700) {
							progressDialog.onOpen();
							dhcpResetDone = false;
							String newPasswd = passwordEdit.getText().toString();
							DcpController ctrl = DcpController.getInstance(getActivity());
							ctrl.sendMydlinkLogin(newPasswd, new PasswordListener());
						} else if (((Integer) arg0.getTag()).intValue() == CustomDialog.CODE_1701) {
							((DialogHost) getActivity()).handleEvent("WizardDeviceList", null);
						}
					}
				});

		passwordSettingFailedDialog = WizardUtils.showDialog(activity, retryButtonText,
				getString(R.string.retry), getString(R.string.failed),
				getString(R.string.password_setting_failed),
				new ViewEventListener() {

					@Override
					public void onCheckedChange(CompoundButton arg0, boolean arg1) {
					}

					@Override
					public void onItemClick2(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
					}

					@Override
					public void onViewClick(View arg0) {
						passwordSettingFailedDialog.cancel();
						if (((Integer) arg0.getTag()).intValue() == CustomDialog.CODE_1701) {
							((DialogHost) getActivity()).handleEvent("WizardDeviceList", null);
						} else if (((Integer) arg0.getTag()).intValue() == CustomDialog.CODE_1700) {
							// Code 1700 retries through onOkClick; PasswordListener has already
							// reset passwordRetryCount to 0, so the retry gets the full budget
							// again.
							onOkClick();
						}
					}
				});

		String email;
		// Uses getIpAddress as the account when it holds an "@", otherwise the saved account.
		// Without accountInfo the saved account is used.
		if (accountInfo == null || !accountInfo.getIpAddress().contains("@")) {
			((DialogHost) getActivity()).getDataManager();
			email = DataManager.loadAccount(getActivity());
		} else
			email = accountInfo.getIpAddress();
		String message = "mydlink account:" + email
				+ "\n\n"
				+ getString(R.string.autobinding_request_description);

		// Shown only when accountInfo has a non-empty device name. That keeps accountInfo non-null
		// whenever bindAccount runs from this dialog or the skip dialog.
		accountBindingDialog = WizardUtils
				.showDialog(
						activity,
						getString(R.string.no),
						getString(R.string.yes),
						getString(R.string.account_binding_title),
						message,
						new ViewEventListener() {

							@Override
							public void onCheckedChange(CompoundButton arg0,
									boolean arg1) {
							}

							@Override
							public void onItemClick2(AdapterView<?> arg0,
									View arg1, int arg2, long arg3) {
							}

							@Override
							public void onViewClick(View arg0) {
								accountBindingDialog.cancel();
								// Declining does not leave at once: code 1701 opens
								// skipBindingDialog so the user confirms the skip.
								if (((Integer) arg0.getTag()).intValue() == CustomDialog.CODE_1701) {
									if (skipBindingDialog != null) {
										skipBindingDialog.show();
									}
								} else if (((Integer) arg0.getTag()).intValue() == CustomDialog.CODE_1700) {
									bindAccount();
								}
							}
						});

		skipBindingDialog = WizardUtils.showDialog(activity,
				getString(R.string.skip),
				getString(R.string.DO_NOT_SKIP),
				getString(R.string.account_binding_title),
				getString(R.string.SKIP_REGISTRATION),
				new ViewEventListener() {

					@Override
					public void onCheckedChange(CompoundButton arg0, boolean arg1) {
					}

					@Override
					public void onItemClick2(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
					}

					@Override
					public void onViewClick(View arg0) {
						skipBindingDialog.cancel();
						if (((Integer) arg0.getTag()).intValue() == CustomDialog.CODE_1701) {
							// Confirming the skip logs progress 20 before the wizard returns to
							// the device list.
							deviceLink.logProgress(20);
							((DialogHost) getActivity()).handleEvent("WizardDeviceList", null);
						} else if (((Integer) arg0.getTag()).intValue() == CustomDialog.CODE_1700) {
							bindAccount();
						}
					}
				});

	}

	/**
	 * Dereferences accountInfo without a check; callers reach it only after showBindingDialog or
	 * the internet check has confirmed accountInfo has a device name.
	 */
	private void bindAccount() {
		WizardFlow flow = WizardFlow.getInstance(getActivity());
		if (!accountInfo.getRooted()) {
			flow.showResendEmail(false, true);
		} else {
			flow.retryBinding(true);
		}
	}

	/**
	 * Next is enabled only for 6 to 30 characters, all ASCII letters or digits. For example,
	 * "abc12" fails on length and "abc_1234" stops the scan at '_'. Each valid character
	 * re-enables OK, and the first invalid one disables it and breaks.
	 */
	private void addPasswordWatcher() {
		passwordEdit.addTextChangedListener(new TextWatcher() {
			private CharSequence temp;

			@Override
			public void afterTextChanged(Editable arg0) {
				if (temp.length() < 6 || temp.length() > 30) {
					setOkEnabled(false);
				} else {
					// only letters and digits are accepted
					for (int i = 0; i < temp.length(); i++) {
						char input = temp.charAt(i);
						boolean bValid = false;
						if ((input >= 'A' && input <= 'Z')
								|| (input >= 'a' && input <= 'z')
								|| (input >= '0' && input <= '9'))
							bValid = true;
						if (!bValid) {
							setOkEnabled(false);
							break;
						} else {
							setOkEnabled(true);
						}
					}
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				temp = s;
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}
		});
	}

	@Override
	protected void onOkClick() {
		CommonUtils.hideKeyboard(getActivity());
		// This local holds the typed text; the pendingInput field is left as it was.
		String pendingInput = this.passwordEdit.getText().toString();
		DcpController ctrl = DcpController.getInstance(getActivity());
		deviceInfo = ctrl.getDevice();
		// Text containing a space opens passwordFailedDialog, and nothing is sent.
		if (pendingInput.contains(" ")) {
			this.passwordFailedDialog.show();
		} else {
			Logger.debug(TAG, "onBottomBarOKButtonClick",
					" DCPCtrl setDevicePassword");
			progressDialog.onOpen();
			
			// The first send counts against maxPasswordRetries, together with the retries
			// PasswordListener makes.
			passwordRetryCount++;
			dhcpResetDone = false;
			ctrl.sendMydlinkLogin(pendingInput, new PasswordListener());
			
			this.deviceLink.logConnect(ctrl.getMaskedLastMessage());
		}
	}

	/**
	 * Returns true when it has sent an info request; the caller then leaves the next step to
	 * MydlinkInfoListener. A false result means the name and token are present and the caller runs
	 * checkInternetConnection itself. Each send increments mydlinkInfoRetryCount. getDevice() must
	 * return non-null here.
	 */
	private boolean requestAccountInfoIfMissing() {
		boolean bGetMydlinkInfoRetry = false;
		DcpController ctrl = DcpController.getInstance(getActivity());
		deviceInfo = ctrl.getDevice();
		if (TextUtils.isEmpty(deviceInfo.getDeviceName())
				|| TextUtils.isEmpty(deviceInfo.getAccessToken())) {
			bGetMydlinkInfoRetry = true;
			mydlinkInfoRetryCount ++;
			ctrl.sendMydlinkInfoRequest(new MydlinkInfoListener());
		}
		return bGetMydlinkInfoRetry;
	}

	/**
	 * With a named mydlink account it asks about binding; otherwise it logs progress 17 and lets
	 * WizardFlow enable mydlink.
	 */
	private void showBindingDialog() {
		String name = null;
		if (accountInfo != null) {
			name = accountInfo.getDeviceName();
		}
		if (name != null && name.length() > 0) {
			accountBindingDialog.show();
		} else {
			WizardFlow flow = WizardFlow.getInstance(getActivity());
			deviceLink.logProgress(17);
			flow.enableMydlink();
		}
	}

	/**
	 * Asks the camera for its mydlink URL state. Success leads to binding or enabling mydlink, and
	 * failure leads to a DHCP reset, binding or the retry dialog. deviceInfo in onFailure is the
	 * copy last fetched, which requestAccountInfoIfMissing or MydlinkInfoListener refresh
	 * beforehand.
	 */
	private void checkInternetConnection() {
		Logger.debug(TAG, "checkInternetConnection", " ");
		DcpController ctrl = DcpController.getInstance(getActivity());
		ctrl.sendMydlinkUrlRequest(new StateCallback() {
			@Override
			public void onSuccess() {
				Logger.debug(TAG, "checkInternetConnection",
						" onConnectionSuccess");
				DcpController ctrl = DcpController.getInstance(getActivity());
				deviceLink.logMessage(ctrl.getMaskedSourceMac());
				progressDialog.onClose();
	
				// Same decision as showBindingDialog, made after the progress panel is closed.
				String name = null;
				if (accountInfo != null) {
					name = accountInfo.getDeviceName();
				}
				if (name != null && name.length() > 0) {
					accountBindingDialog.show();
				} else {
					WizardFlow flow = WizardFlow.getInstance(getActivity());
					deviceLink.logProgress(17);
					flow.enableMydlink();
				}						
			}

			@Override
			public void onFailure() {
				Logger.debug(TAG, "checkInternetConnection",
						" onConnectionTimeout");

				deviceLink.logMessage("TIMEOUT");
				// A non-zero device mode triggers one DHCP reset and a later recheck. In mode 0,
				// or once the reset is done, complete mydlink info still allows binding;
				// otherwise the retry dialog shows.
				if (deviceInfo.getMode() != 0 && !dhcpResetDone) {
					dhcpResetDone = true;
					setDhcpNetwork();
				} else {
					if(deviceInfo.getDeviceName().length() > 0 &&
							!TextUtils.isEmpty(deviceInfo.getAccessToken()))
					{
						showBindingDialog();						
					}
					else {
						showRetryDialog();	
					}
				}
			}
		});
	
		deviceLink.logConnect(ctrl.getMaskedLastMessage());
	}

	/**
	 * Resets the camera's network setup, then restarts its server tagged networkRestartType. On
	 * success that restart calls checkInternetConnection again; on failure it shows the retry
	 * dialog. dhcpResetDone stops a second reset.
	 */
	private void setDhcpNetwork() {
		Logger.debug(TAG, "setDeviceNetworkDHCP", " ");
		DcpController ctrl = DcpController.getInstance(getActivity());
		
		ctrl.sendSetupReset(new SetupCallback() {
			// onStart is handled as a timeout here, as it is in getDeviceNetworkInfo.
			@Override
			public void onStart() {
				Logger.debug(TAG, "OnNetworkListener", " onNetworkTimeout");

				deviceLink.logMessage("TIMEOUT");
				showRetryDialog();
			}
	
			@Override
			public void onDone() {
				Logger.debug(TAG, "OnNetworkListener",
						" onFinish and restartServer");
				DcpController ctrl = DcpController.getInstance(getActivity());
				deviceLink.logMessage(ctrl.getMaskedSourceMac());
				ctrl.sendNotificationSettings(false, true, new RestartServerListener(
						networkRestartType));
				deviceLink.logConnect(ctrl.getMaskedLastMessage());
			}
		});
		deviceLink.logConnect(ctrl.getMaskedLastMessage());
	}

	/**
	 * Reads the camera's network setup so deviceInfo has its address and ports, then probes the
	 * camera over HTTPS with the new password. Either probe result moves on to the time zone step.
	 */
	private void getDeviceNetworkInfo() {
		Logger.debug(TAG, "getDeviceNetWorkInfo", " ");
		DcpController ctrl = DcpController.getInstance(getActivity());
	
		ctrl.sendSetupRequest(new SetupCallback() {
			@Override
			public void onStart() {
				Logger.debug(TAG, "OnNetworkListener", " onNetworkTimeout");

				deviceLink.logMessage("TIMEOUT");
				showRetryDialog();
			}
	
			@Override
			public void onDone() {
				Logger.debug(TAG, "OnNetworkListener",
						" onFinish and check connection ");
				DcpController ctrl = DcpController.getInstance(getActivity());							
				deviceLink.logMessage(ctrl.getMaskedSourceMac());				
				String password = passwordEdit.getText().toString();
				// The ports are parsed from getHttpPort and getHttpsPort. A port that fails to
				// parse keeps what ConnectionConfig already held.
				ConnectionConfig config = new ConnectionConfig();
				config.username = "admin";
				config.host = deviceInfo.getIpAddress();
				try {
					config.httpPort = Integer.valueOf(deviceInfo.getHttpPort());
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					config.httpsPort = Integer.valueOf(deviceInfo
							.getHttpsPort());
				} catch (Exception e) {
					e.printStackTrace();
				}
				config.password = password;
				config.protocol = Protocol.ONLY_HTTPS;
				CommandFacade m_cmdFacade = new CommandFacade(config,
						encryptionType);	
				m_cmdFacade.checkConnection(connectionTimeoutMs, new ConnectionCheckListener());			
			}
		});
		deviceLink.logConnect(ctrl.getMaskedLastMessage());
	}

	/**
	 * Both helpers close the progress panel before showing their dialog, so the wizard is not left
	 * blocked behind it.
	 */
	private void showConnectionFailed() {
		progressDialog.onClose();
		connectionFailedDialog.show();
	}

	private void showRetryDialog() {
		progressDialog.onClose();
		connectionRetryDialog.show();
	}

	/**
	 * Shows the success dialog, then records the current step as the connection type. Steps 1 to 5
	 * map to "1" to "5" and any other step to "0"; for example, step 3 sends "3" with value 1.
	 */
	private void reportSetupConnectionType() {
		progressDialog.onClose();
		timezoneSuccessDialog.show();

		String type = "0";
		if (getCurrentStep() == 1)
			type = "1";
		else if (getCurrentStep() == 2)
			type = "2";
		else if (getCurrentStep() == 3)
			type = "3";
		else if (getCurrentStep() == 4)
			type = "4";
		else if (getCurrentStep() == 5)
			type = "5";

		AnalyticsTracker.getInstance(getActivity()).sendEvent("Timezone_Pending",
				"Setup_Connection_Type", type, 1L);
	}

	/**
	 * A null map means the check timed out; a map is logged key by key. Both cases post 2902, so
	 * the time zone step runs either way.
	 */
	private class ConnectionCheckListener implements
			DateTimeController.DateTimeMapListener {

		@Override
		public void onResult(Map<String, String> _hashmap) {
			if (_hashmap == null) {
				Logger.debug(TAG, "checkConnbyDate", " check connection timeout");
				if (handler != null)
					handler.sendEmptyMessage(2902);
			} else {

				try {
					Set<String> s = _hashmap.keySet();
					for (String key : s) {
						Logger.debug(
								TAG,
								"checkConnbyDate",
								key + " = "
										+ (String) _hashmap.get(key));
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				Logger.debug(TAG, "checkConnbyDate", " check connection ok");

				if (handler != null)
					handler.sendEmptyMessage(2902);
			}

		}

	}

	/**
	 * One instance per restart. restartType decides the path: for passwordRestartType, failures
	 * show connectionFailedDialog; for networkRestartType, they show the retry dialog.
	 */
	private class RestartServerListener implements ModeCallback {

		private int restartType;

		public RestartServerListener(int inputRestartType) {
			restartType = inputRestartType;
		}
		
		@Override
		public void onRemoteOnly() {
			Logger.debug(TAG, "myOnRestartServerListener",
					" onRestartServerFail");
			DcpController ctrl = DcpController.getInstance(getActivity());							
			deviceLink.logMessage(ctrl.getMaskedSourceMac());
			
			if (restartType == passwordRestartType)
				showConnectionFailed();
			else
				showRetryDialog();
		}

		@Override
		public void onLocalOnly() {
			Logger.debug(TAG, "myOnRestartServerListener",
					" onRestartServerTimeout");

			deviceLink.logMessage("TIMEOUT");
			if (restartType == passwordRestartType)
				showConnectionFailed();
			else
				showRetryDialog();
		}

		@Override
		public void onBoth() {
			Logger.debug(TAG, "myOnRestartServerListener",
			" onRestartServerSuccess");
			DcpController ctrl = DcpController.getInstance(getActivity());
			deviceLink.logMessage(ctrl.getMaskedSourceMac());
			// Type 1 waits 2000 ms before 2904 reads the network info. Type 2 goes straight back
			// to the internet check, which does not reset DHCP a second time if it fails.
			if (restartType == passwordRestartType) {
				if (handler != null) {
					handler.sendEmptyMessageDelayed(2904,
							2000L);
				}
			} else {
				checkInternetConnection();
			}
	
		}

	}

	/**
	 * onFailure and onStart (handled as a timeout) share one budget. onOkClick counts the first
	 * send, so with maxPasswordRetries at 5 at most five sends go out before passwordSettingFailedDialog
	 * appears.
	 */
	private class PasswordListener implements MydlinkCallback {

		@Override
		public void onSuccess() {
			// Cleared on success so a later password attempt starts with a full budget.
			passwordRetryCount = 0;
			Logger.debug(TAG, "myPasswordlistener",
					" onSetPasswordSuccess and restartserver");
			DcpController ctrl = DcpController.getInstance(getActivity());							
			deviceLink.logMessage(ctrl.getMaskedSourceMac());
		
			ctrl.sendNotificationSettings(true, false, new RestartServerListener(
					passwordRestartType));
			deviceLink.logConnect(ctrl.getMaskedLastMessage());
		}

		@Override
		public void onFailure() {
			if (passwordRetryCount < maxPasswordRetries) {
				Logger.debug(TAG, "myPasswordlistener",
						" onSetPasswordFail SET_PASSWORD_RETRY");
				// Retries re-read the current text field, so an edit made while retrying changes
				// what is sent.
				String newPasswd = passwordEdit.getText().toString();
				DcpController ctrl = DcpController.getInstance(getActivity());
				deviceInfo = ctrl.getDevice();
				
				passwordRetryCount++;				
				ctrl.sendMydlinkLogin(newPasswd, new PasswordListener());
			} else {
				Logger.debug(TAG, "myPasswordlistener",
						" onSetPasswordFail");
				DcpController ctrl = DcpController.getInstance(getActivity());							
				deviceLink.logMessage(ctrl.getMaskedSourceMac());			
				progressDialog.onClose();
				// Reset before the dialog shows, so the dialog's retry through onOkClick starts
				// counting again from 1.
				passwordRetryCount = 0;
				passwordSettingFailedDialog.show();
			}
		}

		@Override
		public void onStart() {
			if (passwordRetryCount < maxPasswordRetries) {
				Logger.debug(TAG, "myPasswordlistener",
						" onSetPasswordTimeout SET_PASSWORD_RETRY");
				String newPasswd = passwordEdit.getText().toString();
				DcpController ctrl = DcpController.getInstance(getActivity());							
				deviceInfo = ctrl.getDevice();	
				
				passwordRetryCount++;				
				ctrl.sendMydlinkLogin(newPasswd, new PasswordListener());
			} else {
				Logger.debug(TAG, "myPasswordlistener",
						" onSetPasswordTimeout");

				deviceLink.logMessage("TIMEOUT");
				progressDialog.onClose();
				passwordRetryCount = 0;
				passwordSettingFailedDialog.show();
			}
		}

	}

	/**
	 * Trace with the count reset to 0: each request raises it to 1, 2, … 6. Incomplete info or an
	 * error retries through 2903 while the count is at most 5. At 6 the listener falls back to
	 * showBindingDialog instead of failing.
	 */
	private class MydlinkInfoListener implements MydlinkInfoCallback {

		@Override
		public void onSuccess() {
			Logger.debug(TAG, "onAccessMydlinkInfoFinish",
					" ");

			DcpController ctrl = DcpController.getInstance(getActivity());									
			deviceInfo = ctrl.getDevice();
			
			// A null device ends the step with connectionFailedDialog, whatever the count.
			if(deviceInfo == null) {
				showConnectionFailed();
			} else if(deviceInfo.getDeviceName().length() > 0 &&
					!TextUtils.isEmpty(deviceInfo.getAccessToken()))
			{
				checkInternetConnection();		
			}
			else if (mydlinkInfoRetryCount <= maxMydlinkInfoRetries && handler != null) {
				Logger.debug(TAG, "onAccessMydlinkInfoFinish",
						"Retry Get Mydlink Info");
				handler.sendEmptyMessage(2903);
			} else if (mydlinkInfoRetryCount > maxMydlinkInfoRetries) {
				showBindingDialog();
			} else {
				showConnectionFailed();
			}

		}

		@Override
		public void onStart() {
			Logger.debug(TAG, "onAccessMydlinkInfoTimeout",
					" ");
			
			if (mydlinkInfoRetryCount > maxMydlinkInfoRetries) {
				showBindingDialog();
			} else {
				showConnectionFailed();
			}

		}

		@Override
		public void onFailure() {
			Logger.debug(TAG, "onAccessMydlinkInfoError", " ");

			if (mydlinkInfoRetryCount <= maxMydlinkInfoRetries  && handler != null) {
				Logger.debug(TAG, "onAccessMydlinkInfoError",
						"Retry Get Mydlink Info");
				handler.sendEmptyMessage(2903);
			} else if (mydlinkInfoRetryCount > maxMydlinkInfoRetries) {
				showBindingDialog();
			} else {
				showConnectionFailed();
			}

		}

	}

	/**
	 * Holds the fragment through a WeakReference so queued messages, including the 2000 ms delayed
	 * 2904, do not keep a closed fragment alive.
	 */
	static class WeakPageHandler extends Handler {

		private final WeakReference<SetDevicePasswordFragment> pageRef;

		public WeakPageHandler(SetDevicePasswordFragment page) {
			super();
			this.pageRef = new WeakReference<SetDevicePasswordFragment>(page);
		}

		@Override
		public void handleMessage(Message msg) {
			// If the fragment is gone, context is null; the call on it throws inside the try and
			// is caught, so the message is dropped.
			SetDevicePasswordFragment context = pageRef.get();

			try {
				switch (msg.what) {
					// time zone was set on the camera
					case 2901:
						context.reportSetupConnectionType();
						break;
					// set the camera time zone
					case 2902:
						context.setTimeZone();
						break;
					// retry reading the mydlink info
					case 2903:
						if(!context.requestAccountInfoIfMissing()) {
							context.checkInternetConnection(); 
						}
						break;
					// read the device network info
					case 2904:
						context.getDeviceNetworkInfo();
						break;
					default:
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * -999 from findTimezoneIndex means no index was found; the time zone step is then skipped and
	 * the flow goes on to the internet check.
	 */
	private void setTimeZone() {
		int timeZone = findTimezoneIndex();
		if (timeZone == -999)
			checkInternetConnection();
		else {
			String password = null;
			// Passes the phone's 12/24-hour system setting to the camera along with the zone
			// index.
			String hourFormat = Settings.System.getString(getActivity()
					.getContentResolver(), Settings.System.TIME_12_24);
			
			password = passwordEdit.getText().toString();
			ConnectionConfig config = new ConnectionConfig();
			config.username = "admin";
			config.host = deviceInfo.getIpAddress();
			try {
				config.httpPort = Integer.valueOf(deviceInfo.getHttpPort());
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				config.httpsPort = Integer.valueOf(deviceInfo
						.getHttpsPort());
			} catch (Exception e) {
				e.printStackTrace();
			}
			config.password = password;
			config.protocol = Protocol.ONLY_HTTPS;
			// DateTimeController is a shared instance, so config and model are set on it right
			// before setDateTime, which uses them.
			DateTimeController.getInstance().setConfig(config);
			DateTimeController.getInstance().setDeviceModel(encryptionType);
			Logger.debug(TAG, "setTimeZone",
					" DateTimeController setCameraDatetime");
			DateTimeController.getInstance().setDateTime(
					String.valueOf(timeZone), hourFormat,
					new TimezoneListener());

		}
	}

	/**
	 * Back closes the first open dialog in the order retry, password failed, connection failed,
	 * and only then falls through to the default. When progressDialog.isCancelable() returns true,
	 * back does nothing here.
	 */
	@Override
	public void onHostBack() {
		if (!progressDialog.isCancelable()) {
			if (connectionRetryDialog.isShowing())
				connectionRetryDialog.cancel();
			else if (passwordFailedDialog.isShowing())
				passwordFailedDialog.cancel();
			else if (connectionFailedDialog.isShowing())
				connectionFailedDialog.cancel();
			else
				super.onHostBack();
		}
	}
	
	@Override
	public void onPause() {
		// Resets the DcpController client when the page pauses; this is skipped when the fragment
		// is already detached.
		if (getActivity() != null)
		{
			DcpController ctrl = DcpController.getInstance(getActivity());
			ctrl.resetClient();

		}
		super.onPause();
	}
	
	/**
	 * Builds a "GMT±HH:MM" key from the phone's raw offset and finds the matching entry in this
	 * vendor's list of timezone.json. That entry's country list then yields the index. Returns
	 * -999 when the asset, vendor list or match is missing.
	 */
	private int findTimezoneIndex() {
		int result = -999;

		String vendor = "ALPHA";
		if (encryptionType == CameraVendor.ALPHA)
			vendor = "ALPHA";
		else if (encryptionType == CameraVendor.APPRO)
			vendor = "APPRO";
		else
			vendor = "NIPCA";

		TimeZone tz = TimeZone.getDefault();
		// Uses the raw offset, so daylight saving is not included. For example, -18000000 ms
		// becomes -300 minutes, hour -5 and minute 0.
		int offset = tz.getRawOffset();
		offset = offset / 60 / 1000;
		int offHour = offset / 60;
		int offMin = offset % 60;
		String name = tz.getID();

		int index = 0;
		// Only the text after the first "/" is kept: "America/New_York" gives "New_York", and
		// "America/Argentina/Salta" gives "Argentina/Salta".
		index = name.indexOf("/");
		if (index >= 0) {
			name = name.substring(index + 1);
		}

		String timeoffset = "GMT";
		// Both signs are handled because integer division truncates toward zero. -300 minutes
		// gives "GMT-05:00", -30 gives hour 0 and minute -30, which takes the second branch to
		// "GMT-00:30", and 330 gives "GMT+05:30".
		if (offHour < 0) {
			timeoffset = String.format("GMT-%02d:%02d", (offHour * -1),
					offMin * -1);
		} else {
			if (offMin < 0) {
				timeoffset = String.format("GMT-%02d:%02d", offHour * -1,
						offMin * -1);
			} else {
				timeoffset = String.format("GMT+%02d:%02d", offHour, offMin);
			}
		}

		HashMap<String, Object> timezonelist = loadTimezoneMap();

		if (timezonelist != null && timezonelist.size() > 0) {
			// Each entry of the vendor list is a map with a "Timezone" key and a "Country" list of
			// {"Name", "Index"} maps.
			Object vendorobject = timezonelist.get(vendor);
			if (ArrayList.class.isInstance(vendorobject)) {
				ArrayList<?> timezone = (ArrayList<?>) vendorobject;
				for (int i = 0; i < timezone.size(); i++) {
					HashMap<?, ?> timezonemap = (HashMap<?, ?>) timezone.get(i);
					Object timezoneobject = timezonemap.get("Timezone");
					Object timezoneindexobject = timezonemap.get("Country");
					// The first entry whose offset matches, ignoring case, is used. Later entries
					// with the same offset are never looked at.
					if (timezoneobject.toString().equalsIgnoreCase(timeoffset)) {
						result = this.findIndexByName(name,
								timezoneindexobject);
						break;
					}
				}
			}

		}

		return result;
	}

	/**
	 * Returns the "Index" of the first item whose "Name" contains searchString, falling back to
	 * the first item's index. It returns -999 when the argument is not a list or is empty.
	 */
	private int findIndexByName(String searchString, Object timezonelist) {
		int result = -999;
		if (ArrayList.class.isInstance(timezonelist)) {
			ArrayList<?> timezone = (ArrayList<?>) timezonelist;
			if (timezone != null && timezone.size() > 0) {
				boolean hasvalue = false;
				for (int i = 0; i < timezone.size(); i++) {
					HashMap<?, ?> timezonelistitem = (HashMap<?, ?>) timezone
							.get(i);
					Object nameobject = timezonelistitem.get("Name");
					Object indexobject = timezonelistitem.get("Index");
					if (nameobject.toString().contains(searchString)) {
						result = Integer.valueOf(indexobject.toString());
						hasvalue = true;
						break;
					}
				}
				// With no name match, the first country under this offset is used, so a matching
				// offset always yields an index.
				if (!hasvalue) {
					HashMap<?, ?> timezonelistitem = (HashMap<?, ?>) timezone
							.get(0);
					Object indexobject = timezonelistitem.get("Index");
					result = Integer.valueOf(indexobject.toString());
				}
			}
		}

		return result;
	}

	/**
	 * Returns null when the asset cannot be read or parsed, or when its top level is not a map;
	 * findTimezoneIndex treats that as "no index".
	 */
	@SuppressWarnings("unchecked")
	private HashMap<String, Object> loadTimezoneMap() {
		HashMap<String, Object> result = null;
		try {
			Object temp = JsonUtils.parseJson(CommonUtils
					.readAsset("timezone.json", getActivity()));
			if (HashMap.class.isInstance(temp))
				result = (HashMap<String, Object>) temp;

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * Logs the controller's Result, then decides between one retry through 2902 and moving on
	 * through 2901.
	 */
	class TimezoneListener implements DateTimeController.DateTimeListListener {

		@Override
		public void onResult(List<String> _errors) {
			Message msg = new Message();
			msg.obj = _errors;
			Result ret = DateTimeController.getInstance().getResult();
			if (ret != null) {
				deviceLink.logConnect(ret.errorText);
				deviceLink.logRecord(ret.message, true);
			}

			boolean isSuccess = false;
			// Here a non-empty list counts as success, and null or empty counts as failure.
			if (_errors != null && _errors.size() > 0)
				isSuccess = true;

			// A first failure retries once through 2902. A second failure continues like a
			// success, so the flow always reaches 2901.
			if (!isSuccess && timezoneRetried) {
				timezoneRetried = false;
				Logger.debug(TAG, "SetTimeZoneListener",
						" fail and retry set time zone");
				if (handler != null)
					handler.sendEmptyMessage(2902);
			} else {

				try {
					// A null list throws in this loop and is caught, so 2901 is still posted.
					for (String s : _errors) {
						Logger.debug(TAG, "SetTimeZoneListener", s);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Logger.debug(TAG, "SetTimeZoneListener", " success");
				if (handler != null)
					handler.sendEmptyMessage(2901);

				timezoneSet = true;

			}

		}

	}

}
