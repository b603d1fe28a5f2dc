/*
 * Singleton that drives one BLE device and passes its callbacks on to a single ResultCallback as
 * numbered messages. Commands such as authenticate, requestApList and sendUserSettings are
 * forwarded to the current BleDevice and do nothing while none is set. The device reports back
 * through the BleDeviceListener methods. These map each event to one of the MSG_ codes and post it
 * to a Handler, so listener.onResult runs on that handler's thread. Wi-Fi state and bind status
 * checks poll again by posting delayed queries until they succeed or run out of retries, and the
 * retry counters are shared with queryWifiState and queryBindStatus.
 */
package com.drarano.framework.ble;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.drarano.framework.log.Logger;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleController implements BleDevice.BleDeviceListener{
	
	/**
	 * Message codes given to ResultCallback.onResult as its first argument; the second argument is
	 * the event object posted with it.
	 */
	public static int MSG_FAILED = 0;
	public static int MSG_UNLOCKED = 1;
	public static int MSG_CONNECTED = 2;
	public static int MSG_SERVICE_READY = 3;
	public static int MSG_RESERVED_4 = 4;
	public static int MSG_WIFI_STATE_OK = 5;
	public static int MSG_DISCONNECTED = 6;
	public static int MSG_RESERVED_7 = 7;
	public static int MSG_AP_INFO = 8;
	public static int MSG_RESERVED_9 = 9;
	public static int MSG_CONNECT_WIFI_OK = 10;
	public static int MSG_DEVICE_INFO_SET = 11;
	public static int MSG_PASSWORD_SET = 12;
	public static int MSG_MYDLINK_INFO = 13;
	public static int MSG_REG_FLAG_SET = 14;
	public static int MSG_SERVICE_RESTARTED = 15;
	public static int MSG_RESERVED_16 = 16;
	public static int MSG_IP_INFO = 17;
	public static int MSG_BIND_OK = 18;
	public static int MSG_BIND_STATUS_OK = 19;
	public static int MSG_DEVICE_INFO = 20;
	
	/**
	 * These two constants are not read anywhere in this class.
	 */
	public static String EXTRA_DATA = "data";
	public static String EXTRA_RESULT = "result";
	
	private static BleController instance;
	private String TAG = "BLECtrl";
	private Context context;
	private ControllerHandler handler;
	private BleDevice bleDevice;
	/**
	 * This flag is only ever set to false here.
	 */
	private boolean reconnecting;
	private ResultCallback listener;
	/**
	 * Count of delayed Wi-Fi state polls made since the last queryWifiState(true); it is capped at
	 * 15 in onAction.
	 */
	private int wifiStateRetries;
	/**
	 * Count of delayed bind status polls made since the last queryBindStatus(true); it is capped
	 * at 30 in onAction.
	 */
	private int bindStatusRetries;
	
	/**
	 * Turns each posted message into a listener.onResult call. If no listener is set when the
	 * message is handled, the event is dropped.
	 */
	class ControllerHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			Object data = msg.obj;
			int messageType = msg.what;
			
			if(listener != null) {
				listener.onResult(messageType, data);
			}
			super.handleMessage(msg);
		}
	}

	private BleController(Context context) {
		this.context = context;
		// The no-argument Handler binds to the Looper of the thread that first creates the
		// controller, so that thread must have a Looper.
		handler = new ControllerHandler();
		reconnecting = false;
	}
	
	public static BleController getInstance(Context context) {
		// The instance is only created from a non-null context, so a first call with null returns
		// null.
		if(instance == null) {
			if(context != null)
				instance = new BleController(context);
		}
		
		if(context != null) {
			// A later call with a context replaces the stored one only if it is null. The context
			// from the first call is kept.
			if(instance.context == null)
				instance.context = context;
		}
		
		return instance;
	}
	
	public void setListener(ResultCallback listener) {
		this.listener = listener;
	}
	
	public void removeListener(ResultCallback listener) {
		// The listener is cleared only when the caller passes the same instance that is
		// registered, so a stale caller cannot remove a newer listener.
		if(this.listener == listener)
			this.listener = null;
	}
	
	public void setBleDevice(BleDevice device) {
		bleDevice = device;
	}
	
	public BleDevice getBleDevice() {
		return bleDevice;
	}
	
	public void connectDevice(BleDevice device) {
		// A device that is already connected is not adopted, and the previous bleDevice stays in
		// place.
		if(device.isConnected()) {
			return;
		}
			
		bleDevice = device;
		setupDevice();
	}
	
	public void disconnect() {
	    if(bleDevice != null ) {
		    reconnecting = false;
		    bleDevice.reset();
		    bleDevice.close();
	    }
	}
	
	private void setupDevice() {
		if(bleDevice != null) {
			reconnecting = false;
			// reset runs before the listener is attached and connect is started, so the device
			// begins without leftover state.
			bleDevice.reset();
			bleDevice.setListener(this);
			bleDevice.connect(context);
		}
	}
	
	public void authenticate(String pin) {
		if(bleDevice != null)
			bleDevice.authenticate(pin);
	}
	
	public void lockDevice() {
        try {
            if(bleDevice != null) {
                bleDevice.sendLock();
            }
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
	}
	
	public void requestApList() {
	    
        if(bleDevice != null) {
            bleDevice.getApList(true);
        }
	}
	
	public void sendUserSettings(String ssid, String mode, String security, String encrypt, String key) {
		if(bleDevice != null)
			bleDevice.setWiFiSetting(ssid, mode, security, encrypt, key);
	}
	
	public void requestDeviceStatus() {
		if(bleDevice != null)
			bleDevice.getDeviceInfo();
	}

	public void queryWifiState(boolean reset) {
		// Passing true starts a new polling round with a full budget of retries. The delayed polls
		// pass false so the count keeps rising.
		if (reset)
			wifiStateRetries = 0;
		
		if (bleDevice != null)
			bleDevice.getWiFiState();
	}
 
	public void scheduleWifiStateQuery() {
		// The first retry runs 4 s later. With up to 15 retries, a device that never reports Wi-Fi
		// connected gives MSG_FAILED after about 60 s.
		handler.postDelayed(new Runnable () {

			@Override
			public void run() {
				queryWifiState(false);
			}
		}, 4000);
	}

	public void queryBindStatus(boolean reset) {
		// Works the same way as queryWifiState: true resets the retry budget and false keeps
		// counting.
		if (reset)
			bindStatusRetries = 0;
		
		if (bleDevice != null)
			bleDevice.getBindStatus();
	}
 
	public void scheduleBindStatusQuery() {
		// Polls every 2 s, up to 30 times, so an unbound device gives MSG_FAILED after about 60 s.
		handler.postDelayed(new Runnable () {

			@Override
			public void run() {
				queryBindStatus(false);
			}
		}, 2000);
	}

	@Override
	public void onConnected() {
		try {
			if(bleDevice == null) {
				Logger.debug(TAG, "onConnect", "mBLEdevice = null");
			}
			else {
				Logger.debug(TAG, "onConnect", bleDevice.getName());
				// Each callback checks bleDevice first and only logs when it is null, so events
				// that arrive after the device is cleared are never posted.
				handler.obtainMessage(MSG_CONNECTED, bleDevice).sendToTarget();
			}
		} catch (Exception e) {
			Logger.debug(TAG, "onConnect", "Exception = " + e.getMessage());
		}
	}

	@Override
	public void onServicesReady() {
		try {
			if(bleDevice == null) {
				Logger.debug(TAG, "onServiceReady", "mBLEdevice = null");
			}
			else {
				Logger.debug(TAG, "onServiceReady", "Device = " + bleDevice.getName());
				handler.obtainMessage(MSG_SERVICE_READY, bleDevice).sendToTarget();
			}
		} catch (Exception e) {
			Logger.debug(TAG, "onServiceReady", "Exception = " + e.getMessage());
		}
	}

	@Override
	public void onDisconnected() {
		try {
			if(bleDevice == null) {
				Logger.debug(TAG, "onDisconnect", "mBLEdevice = null");
			} else {
				Logger.debug(TAG, "onDisconnect", bleDevice.getName());
			    reconnecting = false;
			    // The device is closed before MSG_DISCONNECTED is posted, and the message carries
			    // no object.
			    bleDevice.close();
				handler.obtainMessage(MSG_DISCONNECTED, null).sendToTarget();
			}
			
		} catch (Exception e) {
			Logger.debug(TAG, "onDisconnect", "Exception = " + e.getMessage());
		}
	}

	@Override
	public void onAction(BleDevice.Action action) {
		try {
			if(bleDevice == null) {
				Logger.debug(TAG, "onSuccess", "mBLEdevice = null");
			} else {
				Logger.debug(TAG, "onDisconnect", bleDevice.getName());
				Logger.debug(TAG, "onSuccess", "device status = " + bleDevice.getSignalStrength());
				switch(action) {
                case Unlock:
                    Logger.debug(TAG, "onSuccess", "unlock device success!");
                    handler.obtainMessage(MSG_UNLOCKED, action).sendToTarget();
                    break;
					
				// GetApList posts nothing here; the list arrives through onApList.
				case GetApList:
					Logger.debug(TAG, "onSuccess", "get ap list success!");
					break;
					
				case GetWiFiSetting:
					Logger.debug(TAG, "onSuccess", "get wifi setting success!");
					break;
					
				case SetWiFiSetting:
                    Logger.debug(TAG, "onSuccess", "set wifi setting success!");
                    // A successful Wi-Fi settings write starts the device's Wi-Fi connection on
                    // its own. Its success comes back as ConnectWiFi and posts
                    // MSG_CONNECT_WIFI_OK.
                    if(bleDevice != null)
                        bleDevice.connectWiFi();
					break;
					
				case ConnectWiFi:
                    Logger.debug(TAG, "onSuccess", "connect wifi success!");
                    handler.obtainMessage(MSG_CONNECT_WIFI_OK, action).sendToTarget();
                    break;
					
				case GetWiFiState:
					Logger.debug(TAG, "onSuccess", "get wifi state success!");
					// If Wi-Fi is not yet connected, another poll is scheduled instead of
					// reporting failure. MSG_FAILED is posted only once 15 retries have been used.
					if(bleDevice.isWifiConnected()) {
						handler.obtainMessage(MSG_WIFI_STATE_OK, action).sendToTarget();
					} else {
						if (wifiStateRetries < 15) {
							wifiStateRetries++;
							scheduleWifiStateQuery();
						} else
							handler.obtainMessage(MSG_FAILED, action).sendToTarget();
					}
					break;
					
                case GetIpInfo:
                    Logger.debug(TAG, "onSuccess", "get ip info success!");
                    handler.obtainMessage(MSG_IP_INFO, action).sendToTarget();
                    break;
					
				case GetDeviceInfo:
					Logger.debug(TAG, "onSuccess", "get device info success!");
					break;
					
				case SetDeviceInfo:
					Logger.debug(TAG, "onSuccess", "set device info success!");
					handler.obtainMessage(MSG_DEVICE_INFO_SET, action).sendToTarget();
					break;
					
				case SetDevicePassword:
					Logger.debug(TAG, "onSuccess", "set device password success!");
					handler.obtainMessage(MSG_PASSWORD_SET, action).sendToTarget();
					break;
					
				case GetRegFlag:
					Logger.debug(TAG, "onSuccess", "get register flag success!");
					break;
					
				case SetRegFlag:
					Logger.debug(TAG, "onSuccess", "set register flag success!");
					handler.obtainMessage(MSG_REG_FLAG_SET, action).sendToTarget();
					break;
					
				case GetMydlinkInfo:
					Logger.debug(TAG, "onSuccess", "get mydlink info success!");
					handler.obtainMessage(MSG_MYDLINK_INFO, action).sendToTarget();
					break;
					
				case RestartService:
					Logger.debug(TAG, "onSuccess", "restart service success!");
					handler.obtainMessage(MSG_SERVICE_RESTARTED, action).sendToTarget();
					break;
					
                case BindMydlink:
                    Logger.debug(TAG, "onSuccess", "bind mydlink success!");
                    handler.obtainMessage(MSG_BIND_OK, action).sendToTarget();
                    break;
                    
                case GetBindStatus:
                    Logger.debug(TAG, "onSuccess", "get bind status success!");
                    // Works like GetWiFiState but with a limit of 30 retries at a 2 s spacing.
                    if(bleDevice.isBound()) {
                        handler.obtainMessage(MSG_BIND_STATUS_OK, action).sendToTarget();
                    } else {
                    	if (bindStatusRetries < 30) {
                    		bindStatusRetries++;
                    		scheduleBindStatusQuery();
                    	} else
                    		handler.obtainMessage(MSG_FAILED, action).sendToTarget();
                    }
                    break;
                    
				default:
					break;
				}
			}
		} catch (Exception e) {
			Logger.debug(TAG, "onSuccess", "Exception = " + e.getMessage());
		}
	}

	@Override
	public void onActionError(BleDevice.Action action, int status) {
		try {
			if(bleDevice == null) {
				Logger.debug(TAG, "onFail", "mBLEdevice = null");
			} else {
				Logger.debug(TAG, "onFail", "action - " + action + " failure status " + status);
				// Every action error becomes MSG_FAILED, with the failed action as the object; the
				// status code is only logged.
				handler.obtainMessage(MSG_FAILED, action).sendToTarget();
			}
		} catch (Exception e) {
			Logger.debug(TAG, "onFail", "Exception = " + e.getMessage());
		}
	}

	@Override
	public void onApList(ApListParser list) {
		try {
			if(bleDevice == null) {
				Logger.debug(TAG, "onReceiveApInfo", "mBLEdevice = null");
			} else {
				Logger.debug(TAG, "onReceiveApInfo", bleDevice.getName());
				Logger.info(TAG, "onReceiveApInfo", list.getApList().toString());
				// The whole parser is posted, so the listener reads the list through getApList.
				handler.obtainMessage(MSG_AP_INFO, list).sendToTarget();
			}
		} catch (Exception e) {
			Logger.debug(TAG, "onReceiveApInfo", "Exception = " + e.getMessage());
		}
	}

	@Override
	public void onDeviceInfo(BleDevice.DeviceInfo info) {
		try {
			if(bleDevice == null) {
				Logger.debug(TAG, "onReceiceDeviceInfo", "mBLEdevice = null");
			}
			else {
				Logger.debug(TAG, "onReceiceDeviceInfo", bleDevice.getName());
				handler.obtainMessage(MSG_DEVICE_INFO, info).sendToTarget();
			}
		} catch (Exception e) {
			Logger.debug(TAG, "onReceiceDeviceInfo", "Exception = " + e.getMessage());
		}
	}
}
