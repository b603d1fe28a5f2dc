/*
 * Runs the camera setup wizard as a table-driven state machine. Each processStateMachine call
 * names a current state, action, info value and target state. A background thread finds the
 * _stateTable entry that matches all four and runs that entry's callback. Each callback hides one
 * wizard layout and shows the next, and some also call BabyCamUtil to set the camera's password,
 * nickname and Wi-Fi. The callbacks share the activity's fields (_ssid, _pwk, _device, _profile,
 * _createMode, _settings), so later steps rely on values stored by earlier ones.
 */
package com.drarano.mydlinkbaby.setupwizard;

import com.drarano.mydlinkbaby.R;
import com.drarano.mydlinkbaby.Utils.BabyCamUtil;
import com.drarano.mydlinkbaby.datatype.WifiSSIDData;
import com.drarano.mydlinkbaby.model.Profile;
import com.jalsalor.debug.LogEx;

public class UISetupWizardMgrActivity extends UISetupWizard {

	/**
	 * Looks up and runs the transition for the given quadruple. Callers must pass the exact target
	 * state as well as the state, action and info, because an entry only matches when all four
	 * fields are equal. A combination with no entry runs nothing and only shows and then hides the
	 * waiting dialog.
	 */
	@Override
	protected void processStateMachine(final int from_state, final int action, final int state_info, final int to_state) {
		hideKeyboard();
		showWaitingDlg();
		// The callbacks make blocking camera calls and pause between retries, so they run on a
		// worker thread; the callbacks change TextView text through runOnUiThread for this reason.
		new Thread(new Runnable() {
			@Override
			public void run() {
				int index = 0;
				// The scan stops at the final entry, whose from field is 0, so that sentinel must
				// stay last in _stateTable.
				while(_stateTable[index].from != 0 ) {
					if (_stateTable[index].from == from_state &&
							_stateTable[index].action == action &&
							_stateTable[index].info == state_info &&
							_stateTable[index].to == to_state ) {
						_stateTable[index].cb.process();
						// Only the first matching entry runs. The two
						// STATE_CREATE_NAME_PWD/ACTION_NEXT entries stay distinct only through
						// their info value.
						break;
					}
					index++;
				}
				// Reached after the callback returns, including the early returns in the callbacks
				// that show an error message, so the dialog closes on those paths too.
				hideWaitingDlg();
			}
		}).start();

	}
	
	/**
	 * One row of the transition table: the four values a request must match and the callback to
	 * run.
	 */
	private class STATES {
		int from;
		int action;
		int info;
		int to;
		stateCallback cb;
		
		public STATES (int from, int action, int info, int to, stateCallback cb) {
			this.from = from;
			this.action = action;
			this.info = info;
			this.to = to;
			this.cb = cb;
		}
	}
	
	/**
	 * Callbacks are inner classes so they can read and change the activity's layouts and wizard
	 * fields directly.
	 */
	public abstract class stateCallback {
		public abstract void process();
	}
	
	public class PowerToLed extends stateCallback {
		@Override
		public void process() {
			setViewEnable(_layoutSetupPower, false);
			setViewEnable(_layoutSetupLed, true);
		}
	}

	public class LedToPower extends stateCallback {
		@Override
		public void process() {
			setViewEnable(_layoutSetupLed, false);
			setViewEnable(_layoutSetupPower, true);
		}
	}

	public class LedToSelectBabycam extends stateCallback {
		@Override
		public void process() {
			setViewEnable(_layoutSetupLed, false);
			setViewEnable(_layoutSelectBabycam, true);
			fnFindAvailableBabyCam();
		}
	}
	public class SelectBabycamToLed extends stateCallback {
		@Override
		public void process() {
			setViewEnable(_layoutSelectBabycam, false);
			setViewEnable(_layoutSetupLed, true);
		}
	}
	public class SelectBabycamToTypeBabycamPwd extends stateCallback {
		@Override
		public void process() {
			setViewEnable(_layoutSelectBabycam, false);
			setViewEnable(_layoutTypeBabycamWifiPwd, true);
		}
	}
	public class TypeBabycamPwdToSelectBabycam extends stateCallback {
		@Override
		public void process() {
			setViewEnable(_layoutTypeBabycamWifiPwd, false);
			setViewEnable(_layoutSelectBabycam, true);
		}
	}
	/**
	 * The page moves forward only if fnJoinToSSID reports success. Otherwise the user stays on the
	 * password page and sees the join failure message.
	 */
	public class TypeBabycamPwdToCreateNamePwd extends stateCallback {
		@Override
		public void process() {
			if (fnJoinToSSID()) {
				setViewEnable(_layoutTypeBabycamWifiPwd, false);
				setViewEnable(_layoutCreateNamePwd, true);
				AskForNameAndPreview();
			} else {
				doShowMessage(getResources().getString(R.string.join_ssid_fail));
			}
		}
	}
	public class CreateNamePwdToSelectBabycam extends stateCallback {
		@Override
		public void process() {
			setViewEnable(_layoutCreateNamePwd, false);
			setViewEnable(_layoutSelectBabycam, true);
			fnFindAvailableBabyCam();
		}
	}
	
	/**
	 * Validates the nickname first and then the password format (checkBabycamPwdFormat must return
	 * 0). Next it sets or checks the camera password, renames the camera, builds _device from the
	 * camera's info and opens the Wi-Fi survey page.
	 */
	public class CreateNamePwdToSelectSsid extends stateCallback {
		@Override
		public void process() {
			if (!BabyCamUtil.isNicknameValid(_username)) {
				doShowMessage(getResources().getString(R.string.camera_name_format_incorrect));
			} else if (BabyCamUtil.checkBabycamPwdFormat(_password) != 0) {
				doShowMessage(getResources().getString(R.string.babycam_password_format_incorrect));
			} else {
				String commInfo; 
				int retry;
				String macAddr;
				String model;
				String fw_ver;
				
				// In create mode the camera password is changed from an empty one to _password.
				// Clearing _createMode afterwards makes a later pass through this step check the
				// password instead of changing it again.
				if (_createMode) {
					if (!BabyCamUtil.changeIdPwd("10.255.255.1", 80, "admin", "", "admin", _password)) {
						doShowMessage(getResources().getString(R.string.change_password_fail));
						return;
					} else {
						_createMode = false;
					}
				} else {
					// Only a return value of 1 counts as a correct password. Any other value stops
					// the step with the password message.
					if (BabyCamUtil.checkIdPwdIsCorrect("10.255.255.1", 80, "admin", _password) != 1) {
						doShowMessage(getResources().getString(R.string.password_incorrect));
						return;
					} else {
						doUpdatePreview("admin", _password);
					}
				}
				
				// Up to 10 rename attempts, each after a TakeANap(1000L) pause. With retry = 10
				// the post-decrement test lets iterations run while retry goes 9 down to 0. If no
				// attempt succeeds, control falls through to the failure message.
				retry = 10;
				while(retry-- > 0) {
					BabyCamUtil.TakeANap(1000L);
					if (BabyCamUtil.changeCameraNickName("10.255.255.1", 80, "admin", _password, _username)) {
						commInfo = BabyCamUtil.fetchCameraInfo("10.255.255.1", 80, "admin", _password, null);
						if (commInfo == null) {
							doShowMessage(getResources().getString(R.string.fail_to_get_camera_info));
							return;
						}
						// Colons are stripped from the reported MAC, so "AA:BB" becomes "AABB".
						// The firmware string joins version and build, for example "1.0" and "5"
						// give "1.0(5)".
						macAddr = BabyCamUtil.getDataInKey(commInfo, "macaddr").replace(":", "");
						model = BabyCamUtil.getDataInKey(commInfo, "model");
						fw_ver = BabyCamUtil.getDataInKey(commInfo, "version") +
								"(" + BabyCamUtil.getDataInKey(commInfo, "build") + ")";
						// A fresh Profile holding only the new temporary device replaces any
						// earlier one, so going back and repeating this step rebuilds both.
						_profile = new Profile();
						_device = BabyCamUtil.createTempDevice(macAddr, model);
						_device.set_fw_ver(fw_ver);
						_device.setDeviceNickName(_username);
						_device.setDevicePassword(_password);
						_device.setIp("10.255.255.1");
						_device.setPort(80);			
						_profile.setItem(_device);
						
						BabyCamUtil.syncTimeAndDate(_device);
						
						// The page switch and the Wi-Fi survey happen only after _device is fully
						// set, because later steps call _device.configWifi.
						setViewEnable(_layoutCreateNamePwd, false);
						setViewEnable(_layoutSelectSsid, true);
						surveyWifiAndUpdateList();
						return;
					}
				}
				// Fail to change name
				doShowMessage(getResources().getString(R.string.fail_to_change_camera_name));
			}
		}
	}
	
	/**
	 * Does the same password, rename and device setup as CreateNamePwdToSelectSsid. It ends on the
	 * verify page, which shows the Wi-Fi SSID and password saved in settings so the user can reuse
	 * them.
	 */
	public class CreateNamePwdToVerifyWifiInfo extends stateCallback {
		@Override
		public void process() {
			if (!BabyCamUtil.isNicknameValid(_username)) {
				doShowMessage(getResources().getString(R.string.camera_name_format_incorrect));
			} else if (BabyCamUtil.checkBabycamPwdFormat(_password) != 0) {
				doShowMessage(getResources().getString(R.string.babycam_password_format_incorrect));			
			} else {
				String commInfo; 
				int retry;
				String macAddr;
				String model;
				String fw_ver;
			
				if (_createMode) {
					if (!BabyCamUtil.changeIdPwd("10.255.255.1", 80, "admin", "", "admin", _password)) {
						doShowMessage(getResources().getString(R.string.change_password_fail));
						return;
					} else {
						_createMode = false;
					}
				} else {
					if (BabyCamUtil.checkIdPwdIsCorrect("10.255.255.1", 80, "admin", _password) != 1) {
						doShowMessage(getResources().getString(R.string.password_incorrect));
						return;
					} else {
						doUpdatePreview("admin", _password);
					}
				}
				
				retry = 10;
				while(retry-- > 0) {
					BabyCamUtil.TakeANap(1000L);
					if (BabyCamUtil.changeCameraNickName("10.255.255.1", 80, "admin", _password, _username)) {
						commInfo = BabyCamUtil.fetchCameraInfo("10.255.255.1", 80, "admin", _password, null);
						if (commInfo == null) {
							doShowMessage(getResources().getString(R.string.fail_to_get_camera_info));
							return;
						}
						macAddr = BabyCamUtil.getDataInKey(commInfo, "macaddr").replace(":", "");
						model = BabyCamUtil.getDataInKey(commInfo, "model");
						fw_ver = BabyCamUtil.getDataInKey(commInfo, "version") +
								"(" + BabyCamUtil.getDataInKey(commInfo, "build") + ")";
						_profile = new Profile();
						_device = BabyCamUtil.createTempDevice(macAddr, model);
						_device.setIp("10.255.255.1");
						_device.setPort(80);			
						_device.set_fw_ver(fw_ver);
						_device.setDeviceNickName(_username);
						_device.setDevicePassword(_password);
						_profile.setItem(_device);
					
						BabyCamUtil.syncTimeAndDate(_device);
					
						setViewEnable(_layoutCreateNamePwd, false);
					
						// The TextViews belong to the UI thread, while this callback runs on the
						// worker thread.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								_tvVerifyWifiInfoSSID.setText(_settings.getString("LOCAL_WIFI_SSID", null));
								_tvVerifyWifiInfoPassword.setText(_settings.getString("LOCAL_WIFI_PASSWORD", null));
							}
						});
					
						setViewEnable(_layoutVerifyWifiInfo, true);
						return;
					}
				}
				// Fail to change name
				doShowMessage(getResources().getString(R.string.fail_to_change_camera_name));	
			}				
		}
	}
	
	public class SelectSsidToTypeSsidPwd extends stateCallback {
		@Override
		public void process() {
			setViewEnable(_layoutSelectSsid, false);
			setViewEnable(_layoutTypeWifiPwd, true);
		}
	}

	public class TypeSsidPwdToSelectSsid extends stateCallback {
		@Override
		public void process() {
			setViewEnable(_layoutTypeWifiPwd, false);
			setViewEnable(_layoutSelectSsid, true);
		}
	}

	/**
	 * Shows the search animation while the chosen network and password from _selectedWifiInfo and
	 * _pwk are pushed to the camera.
	 */
	public class TypeSsidPwdToBindSsid extends stateCallback {
		@Override
		public void process() {
			setViewEnable(_layoutTypeWifiPwd, false);
			setViewEnable(_layoutSearch, true);
			setCircleAnimationEnable(_ivSearchForDevice, true);
			
			if (_device.configWifi(_selectedWifiInfo, _pwk)) {
				doJoinAndCheck();
			} else {
				// If configWifi fails, the search view is undone and the password page comes back,
				// so the user can edit the password and try again.
				setViewEnable(_layoutTypeWifiPwd, true);
				setCircleAnimationEnable(_ivSearchForDevice, false);
				setViewEnable(_layoutSearch, false);
			}
		}
	}

	public class VerifySsidToCreateNamePwd extends stateCallback {
		@Override
		public void process() {
			setViewEnable(_layoutVerifyWifiInfo, false);
			setViewEnable(_layoutCreateNamePwd, true);
		}
	}
	
	/**
	 * Reuses the saved Wi-Fi. It first joins the saved network, then rejoins the camera's own
	 * network using _ssidBabycam and _pwkBabycam, and then sends the saved settings to the camera.
	 * _ssid and _pwk are set just before each fnJoinToSSID call.
	 */
	public class VerifySsidToBindSsid extends stateCallback {
		@Override
		public void process() {
			setViewEnable(_layoutVerifyWifiInfo, false);
			setViewEnable(_layoutSearch, true);
			setCircleAnimationEnable(_ivSearchForDevice, true);
			
			_ssid = _settings.getString("LOCAL_WIFI_SSID", "");
			_pwk = _settings.getString("LOCAL_WIFI_PASSWORD", "");
			// If the saved network can't be joined, the search view is undone and the verify page
			// is shown again.
			if (!fnJoinToSSID()) {
				LogEx.e("UISetupWizard", "Fail in binding SSID from last time.");
				setCircleAnimationEnable(_ivSearchForDevice, false);
				setViewEnable(_layoutSearch, false);
				setViewEnable(_layoutVerifyWifiInfo, true);
				return;
			} else {
				_ssid = _ssidBabycam;
				_pwk = _pwkBabycam;
				// If rejoining the camera's network fails, the search view is undone and the Wi-Fi
				// password page is shown.
				if (!fnJoinToSSID()) {
					setCircleAnimationEnable(_ivSearchForDevice, false);
					setViewEnable(_layoutSearch, false);
					setViewEnable(_layoutTypeWifiPwd, true);
				} else {
					// The saved values are also copied into _ssidWifi and _pwkWifi so RetryBack
					// can refill the password page later.
					_ssidWifi = _settings.getString("LOCAL_WIFI_SSID", "");
					_ssid = _ssidWifi;
					_pwkWifi = _settings.getString("LOCAL_WIFI_PASSWORD", "");
					_pwk = _pwkWifi;
					// Stored as "|"-separated fields of the last selected Wi-Fi
					String[] wifiInfo = _settings.getString("LOCAL_WIFI_INFO", "").split("\\|");
					// The six split fields are passed to WifiSSIDData in the stored order.
					_selectedWifiInfo = new WifiSSIDData(wifiInfo[0], wifiInfo[1], wifiInfo[2], 
							wifiInfo[3], wifiInfo[4], wifiInfo[5]);					
					if (_device.configWifi(_selectedWifiInfo, _pwk)) {
						doJoinAndCheck();
					} else {
						setCircleAnimationEnable(_ivSearchForDevice, false);
						setViewEnable(_layoutSearch, false);
						// Failing to send the settings leads to the retry page, where RetryAgain
						// or RetryBack continues.
						setViewEnable(_layoutRetry, true);
					}
				}
			}
		}
	}
	
	public class VerifySsidToSelectSsid extends stateCallback {
		@Override
		public void process() {
			setViewEnable(_layoutVerifyWifiInfo, false);
			setViewEnable(_layoutSelectSsid, true);
			surveyWifiAndUpdateList();
		}
	}
	
	/**
	 * Repeats doJoinAndCheck with the Wi-Fi settings already sent. Its table entry has target
	 * NO_VALUE, so the caller must pass NO_VALUE as the target state.
	 */
	public class RetryAgain extends stateCallback {
		@Override
		public void process() {
			setViewEnable(_layoutRetry, false);
			setViewEnable(_layoutSearch, true);
			setCircleAnimationEnable(_ivSearchForDevice, true);
			
			doJoinAndCheck();
		}
	}	
	
	/**
	 * Goes back to the camera's own network so the user can re-enter the Wi-Fi password. If that
	 * join fails, the retry page stays in view.
	 */
	public class RetryBack extends stateCallback {
		@Override
		public void process() {
			setViewEnable(_layoutRetry, false);
			setViewEnable(_layoutSearch, true);
			setCircleAnimationEnable(_ivSearchForDevice, true);
			
			_ssid = _ssidBabycam;
			_pwk = _pwkBabycam;
			if (!fnJoinToSSID()) {
				setViewEnable(_layoutRetry, true);
				setCircleAnimationEnable(_ivSearchForDevice, false);
				setViewEnable(_layoutSearch, false);
			} else {
				setCircleAnimationEnable(_ivSearchForDevice, false);
				setViewEnable(_layoutSearch, false);
				setViewEnable(_layoutTypeWifiPwd, true);
				
				// Restores the home network values, which were replaced by the camera's ones for
				// the join above, and shows them in the password page fields.
				_ssid = _ssidWifi;
				_pwk = _pwkWifi;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						_tvTypeWifiPwdSsid.setText(_ssid);
						_etTypeWifiPwdPassword.setText(_pwk);	
					}
				});
			}
		}
	}	
	
	/**
	 * State table, one transition per entry:
	 *   Current State/Action/Info/Next State/Callback
	 */
	private STATES[] _stateTable = new STATES[] {
			// Power
			new STATES(STATE_POWER, ACTION_NEXT, NO_VALUE, STATE_LED, new PowerToLed()),
			// LED
			new STATES(STATE_LED, ACTION_PREV, NO_VALUE, STATE_POWER, new LedToPower()),
			new STATES(STATE_LED, ACTION_NEXT, NO_VALUE, STATE_SELECT_BABYCAM, new LedToSelectBabycam()),
			// Babycam Select
			new STATES(STATE_SELECT_BABYCAM, ACTION_PREV, NO_VALUE, STATE_LED, new SelectBabycamToLed()),
			new STATES(STATE_SELECT_BABYCAM, ACTION_NEXT, NO_VALUE, STATE_TYPE_BABYCAM_PWD, new SelectBabycamToTypeBabycamPwd()),
			// Babycam Type & Wifi Pwd
			new STATES(STATE_TYPE_BABYCAM_PWD, ACTION_PREV, NO_VALUE, STATE_SELECT_BABYCAM, new TypeBabycamPwdToSelectBabycam()),
			new STATES(STATE_TYPE_BABYCAM_PWD, ACTION_NEXT, NO_VALUE, STATE_CREATE_NAME_PWD, new TypeBabycamPwdToCreateNamePwd()),
			// Create Name & Password
			new STATES(STATE_CREATE_NAME_PWD, ACTION_PREV, NO_VALUE, STATE_SELECT_BABYCAM, new CreateNamePwdToSelectBabycam()),
			new STATES(STATE_CREATE_NAME_PWD, ACTION_NEXT, NO_VALUE, STATE_SELECT_SSID, new CreateNamePwdToSelectSsid()),
			new STATES(STATE_CREATE_NAME_PWD, ACTION_NEXT, INFO_WIFI_INFO, STATE_VERIFY_SSID, new CreateNamePwdToVerifyWifiInfo()),
			// Verify Wi-Fi
			new STATES(STATE_VERIFY_SSID, ACTION_PREV, NO_VALUE, STATE_CREATE_NAME_PWD, new VerifySsidToCreateNamePwd()),
			new STATES(STATE_VERIFY_SSID, ACTION_YES, NO_VALUE, STATE_BIND_SSID, new VerifySsidToBindSsid()),
			new STATES(STATE_VERIFY_SSID, ACTION_NO, NO_VALUE, STATE_SELECT_SSID, new VerifySsidToSelectSsid()),
			// Select Wi-Fi
			new STATES(STATE_SELECT_SSID, ACTION_NEXT, NO_VALUE, STATE_TYPE_SSID_PWD, new SelectSsidToTypeSsidPwd()),
			// Wi-Fi Type & Password
			new STATES(STATE_TYPE_SSID_PWD, ACTION_PREV, NO_VALUE, STATE_SELECT_SSID, new TypeSsidPwdToSelectSsid()),
			new STATES(STATE_TYPE_SSID_PWD, ACTION_NEXT, NO_VALUE, STATE_BIND_SSID, new TypeSsidPwdToBindSsid()),
			// Retry
			new STATES(STATE_RETRY, ACTION_YES, NO_VALUE, NO_VALUE, new RetryAgain()),
			new STATES(STATE_RETRY, ACTION_PREV, NO_VALUE, STATE_TYPE_SSID_PWD, new RetryBack()),
			
			// The last line must be this one;
			new STATES(0, 0, 0, 0, null),
	
	};
	
}
