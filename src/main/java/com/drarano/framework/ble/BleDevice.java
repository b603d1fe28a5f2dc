/*
 * Drives one Bluetooth LE peripheral over GATT. It connects, unlocks with a password-derived key,
 * and reads or writes short text commands on characteristics of one service (short id D001) to set
 * up and query WiFi, device details and binding state. Each public command records an Action,
 * issues one read or write, and returns at once; the answer arrives in gattCallback, where reads
 * are routed by characteristic to a parse method that fills private fields. Results reach the
 * BleDeviceListener, mostly through posts to a main-looper Handler. Callers connect and wait for
 * onServicesReady before issuing commands, and the single shared action field means a new command
 * replaces the action that pending callbacks will report.
 */
package com.drarano.framework.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.drarano.framework.log.Logger;
import com.drarano.framework.openapi.DigestUtil;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Timer;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleDevice {
	
	/**
	 * Holder filled by parseDeviceInfo from an A200 read; every field starts as "" and a missing
	 * key resets it to "". The same instance is reused and handed to onDeviceInfo, so a listener
	 * keeping a reference sees later reads overwrite it.
	 */
	public class DeviceInfo {
		public String name = "";
		public String pin = "";
		public String type = "";
		public String zone = "";
		public String firmware = "";
		public String hardware = "";
		public String mac = "";
		public String version = "";
	}
	
	public int STATUS_NONE = 0;
	public int STATUS_IDLE = 1;
	public int CODE_10 = 10;
	public int CODE_11 = 11;
	public int CODE_12 = 12;
	public int CODE_13 = 13;
	public int CODE_14 = 14;
	public int CODE_15 = 15;
	public int CODE_16 = 16;
	public int CODE_17 = 17;

	public int CODE_18 = 18;
	public int CODE_19   = 19;
	
	public static class BleUuid {
		/**
		 * Expands a short id into the full 128-bit form around the Bluetooth base UUID, e.g.
		 * "A001" becomes 0000A001-0000-1000-8000-00805f9b34fb. The id is not checked here;
		 * UUID.fromString rejects a result that is not a valid UUID.
		 */
		public static UUID fromShortUuid(String id) {
			return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
		}
	}
	
	/**
	 * Stored in the action field before each read or write and reported back through onAction or
	 * onActionError.
	 */
	public enum Action {
		None,
    	GetLastState,
		Unlock,
		Lock,
		GetApList,
		GetWiFiSetting,
	    SetWiFiSetting,
        ConnectWiFi,
        GetWiFiState,
        GetIpInfo,
        GetDeviceInfo,
        SetDeviceInfo,
        SetDevicePassword,
        GetRegFlag,
        SetRegFlag,
        GetMydlinkInfo,
        RestartService,
        BindMydlink,
        GetBindStatus
	}
	
	/**
	 * onApList and onDeviceInfo are called directly from handleCharacteristic on the thread
	 * delivering the GATT callback; the other callbacks are posted to the main looper.
	 */
	public interface BleDeviceListener {
		void onConnected();
		void onDisconnected();
		void onServicesReady();
		void onAction(Action action);
		void onActionError(Action action, int status);
		void onApList(ApListParser apList);
		void onDeviceInfo(DeviceInfo info);
	}

	private BluetoothDevice device;
	private String deviceName;
	private boolean connected;
	
	/**
	 * Taken from the C key of an A001 read and combined with deviceName and password to build the
	 * unlock and lock keys.
	 */
	private String challenge;
	private String password;
	private String mode;
	private String ssid;
	private String security;
	private String encryption;
	private String key;
	
	private boolean wifiConnected;
	private String ipAddress;
	private String networkName;
	private String gateway;
	private String dns;
	
	private String registerFlag;
	private String mydlinkName;
	private String mydlinkToken;
	private String mydlinkUser;
	
	private int bindCode;
	private int bindState;
	
	private int commandSequence;
	/**
	 * Counts consecutive failed reads across all characteristics; reset to zero by any successful
	 * read and after the third failure.
	 */
	private int retryCount;
	private ApListParser apList;
    private Timer timer;
    
    private int signalStrength;
    
    private BluetoothGatt gatt;
    private BleDeviceListener listener;
    private DeviceInfo deviceInfo;
    private Action action = Action.None;
    
    private Handler handler;
    
	/**
	 * deviceName is captured once here, so the name used in key derivation stays the same for this
	 * instance. The handler is bound to the main looper so posted listener calls run on the UI
	 * thread.
	 */
	public BleDevice(BluetoothDevice device) {
		this.commandSequence = 0;
		this.retryCount = 0;
		this.deviceInfo = new DeviceInfo();
		this.handler = new Handler(Looper.getMainLooper());
		this.device = device;
		this.deviceName = device.getName();
	}
	
	public String getAddress() {
		return device.getAddress();
	}
	
	public String getName() {
		return this.deviceName;
	}
	
	public int getSignalStrength() {
		return this.signalStrength;
	}
	
	public boolean isConnected() {
		return connected;
	}

	public boolean isWifiConnected() {
		return wifiConnected;
	}

	public boolean isBound() {
		// True only when the last A304 read carried an S value of 11; bindState stays 0 until such
		// a read succeeds.
		return bindState == 11;
	}

	public void setListener(BleDeviceListener listener) {
		this.listener = listener;
	}

	/**
	 * autoConnect is true, so the platform keeps trying to connect in the background instead of
	 * giving up after one attempt. Service discovery starts only after the connected callback, so
	 * commands wait for onServicesReady.
	 */
	public void connect(Context ctx) {
		gatt = device.connectGatt(ctx, true, gattCallback);
		refreshGatt(gatt);
	}

	/**
	 * Calls the hidden BluetoothGatt.refresh method by reflection to clear the platform's cached
	 * service table. Returns false when gatt is null or the method cannot be found or invoked;
	 * errors are only logged.
	 */
	private boolean refreshGatt(BluetoothGatt gatt) {
		try {
			if (gatt != null) {
				Method refresh = gatt.getClass().getMethod("refresh");
				if (refresh != null) {
					return (Boolean) refresh.invoke(gatt);
				}
			}
		} catch (Exception e) {
			Log.e("BLEDevice", "An exception occured while refreshing device");
		}
		return false;
	}
	
	/**
	 * Drops the gatt reference, so connect must be called again before any command can reach the
	 * device.
	 */
	public void close() {
        if (gatt != null) {
        	gatt.close();
        	gatt = null;
        }
    }

	/**
	 * Starts the unlock handshake: read A001 for the challenge, then handleCharacteristic waits
	 * one second and writes the key back via sendUnlock. The listener hears onAction(Unlock) only
	 * when that write completes.
	 */
	public void authenticate(String password) {
		this.password = password;
		this.challenge = "";
		startUnlock();
	}
	
	/**
	 * Unlike the other commands this skips checkConnected; any exception from the lookup or read
	 * is reported as GATT_FAILURE.
	 */
	protected void startUnlock() {
		try {
			this.action = Action.Unlock;
			gatt.readCharacteristic(this.getCharacteristic("A001"));	
		} catch (Exception e) {
			e.printStackTrace();
			notifyFailure();
		}
	}
	
    protected void sendUnlock() {
		// The key is the Base64 text of the digest of name, password and challenge concatenated,
		// cut to its first 16 characters and sent after M=0;K= on A001.
		byte[] data = DigestUtil.digest(deviceName + password + challenge);
		byte[] base64data = Base64.encode(data, Base64.DEFAULT);
		
		String command = "M=0;K=" + new String(base64data).substring(0, 16);
		this.action = Action.Unlock;
		writeCommand("A001", command);
	}
	
    /**
     * Same key derivation as sendUnlock but with M=1; it reuses the stored password and challenge,
     * so a completed authenticate supplies them. Exceptions here are only printed and reach no
     * listener.
     */
    protected void sendLock() {
    	try {
			if( checkConnected() ){
				byte[] data = DigestUtil.digest(deviceName + password + challenge);
				byte[] base64data = Base64.encode(data, Base64.DEFAULT);
				
				String command = "M=1;K=" + new String(base64data).substring(0, 16);
				this.action = Action.Lock;
				writeCommand("A001", command);
			}	
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
	}
    
    /**
     * The AP list arrives in chunks over repeated A100 reads. Passing true discards any earlier
     * list so the first chunk starts a new ApListParser; handleCharacteristic calls this again
     * with false to append chunks until the list is complete.
     */
    public void getApList(boolean scan) {
    	try {
    		if( checkConnected() ){
    			if( scan ) {
    				this.apList = null;
    			}
    			this.action = Action.GetApList;
        		gatt.readCharacteristic(this.getCharacteristic("A100"));
    		}	
    	} catch (Exception e) {
    		e.printStackTrace();
    		notifyFailure();
    	}
    }
    
	public void setWiFiSetting(String id, String mode, String security, String encryption, String key) {
		try {
    		if (checkConnected()) {
    			try {
    				// URLEncoder turns a space into +, so the replace yields %20 instead, e.g. the
    				// SSID "my net" becomes my+net and then my%20net. A literal + is already
    				// encoded as %2B, so only spaces are affected. If encoding throws, the raw
    				// value is sent.
    				if (id.contains(" ")) {
    					id = URLEncoder.encode(id, "utf-8").replace("+", "%20");
    				} else {
    					id = URLEncoder.encode(id, "utf-8");
    				}
				} catch (Exception e) {
					e.printStackTrace();
				}
    			try {
    				if (key.contains(" ")) {
    					key = URLEncoder.encode(key, "utf-8").replace("+", "%20");
    				} else {
    					key = URLEncoder.encode(key, "utf-8");
    				}
				} catch (Exception e) {
					e.printStackTrace();
				}
    			// Only the SSID and key are URL-encoded; mode, security and encryption are sent
    			// exactly as given.
    			String command = 
    				"I=" + id +
					";M=" + mode +
					";S=" + security +
					";E=" + encryption +
					";K=" + key;
    			this.action = Action.SetWiFiSetting;
    			writeCommand("A101", command);
    			// the key is masked so the WiFi password does not reach the log
    			Log.e("BLEDevice", "writeCommand=I=" + id +
    					";M=" + mode +
    					";S=" + security +
    					";E=" + encryption +
    					";K=***");
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
	}
	
    /**
     * Success is reported when the C=1 write completes, not when WiFi is up; the resulting state
     * is read separately with getWiFiState.
     */
    public void connectWiFi() {
    	try {
    		if( checkConnected() ){
    			this.action = Action.ConnectWiFi;
    			writeCommand("A102", "C=1");
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
	}
    
    public void getWiFiState() {
    	try {
    		if( checkConnected() ){
    			this.action = Action.GetWiFiState;
    			gatt.readCharacteristic(this.getCharacteristic("A103"));
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    		notifyFailure();
    	}
    }
	
    public void getDeviceInfo() {
    	try {
    		if( checkConnected() ){
    			this.action = Action.GetDeviceInfo;
    			gatt.readCharacteristic(this.getCharacteristic("A200"));
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    		notifyFailure();
    	}
	}
    
    /**
     * parseBindStatus updates bindCode and bindState from this read, which isBound then checks.
     */
    public void getBindStatus() {
    	try {
    		if (checkConnected()) {
    			action = Action.GetBindStatus;
    			gatt.readCharacteristic(getCharacteristic("A304"));
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    		notifyFailure();
    	}
	}
    
    private void cancelTimer() {
    	if (this.timer != null) {
    		this.timer.cancel();
    		this.timer.purge();
    		this.timer = null;	
    	}
    }
    
	/**
	 * Posts onDisconnected every time it finds no connection, so a single command can trigger
	 * several such callbacks, since isCharacteristic calls this for each branch it tests.
	 */
	private boolean checkConnected() {
		boolean result = isConnected();
		if (!result) {
			handler.post(new Runnable() {
				public void run() {
					if (listener != null) {
						listener.onDisconnected();
					}
				}
			});
		}
		return result;
	}
	
	/**
	 * Sets no action and checks no connection itself. A missing characteristic only logs and
	 * returns, so the listener gets no callback in that case; otherwise the outcome arrives later
	 * in onCharacteristicWrite.
	 */
	public void writeCommand(String characteristicUuid, String value) {
        try {
        	BluetoothGattCharacteristic mGattCharacteristic = getCharacteristic(characteristicUuid);
        	if( mGattCharacteristic == null ) {
        		Log.e("BLEDevice", "writeCommand: char not found!");
        		return;
        	}
        	
            String target = value;
            
            mGattCharacteristic.setValue(target);
            // A false return is logged and reported to the listener as an error, as is a thrown exception.
            if( gatt.writeCharacteristic(mGattCharacteristic) == false) {
            	Log.e("BLEDevice", "writeCommand: writeCharacteristic failed!");
            	notifyError(BluetoothGatt.GATT_FAILURE);
            }
        } catch (Exception e) {
        	Log.e("BLEDevice", "writeCommand exception = " + e.getMessage());
        	notifyError(BluetoothGatt.GATT_FAILURE);
        }
	}
	
	public void reset() {
		this.cancelTimer();
		this.commandSequence = 0;
	}
	
    //Various callback methods defined by the BLE API.
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
    	// Only STATE_CONNECTED and STATE_DISCONNECTED are acted on, and status is only logged.
    	// Discovery is started after onConnected is posted, and its result comes back in
    	// onServicesDiscovered.
    	@Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
    		Log.i("BLEDevice", getAddress() + " onConnectionStateChange - status = " + status + " , newState = " + newState);
    		// connected
    		if( newState == BluetoothProfile.STATE_CONNECTED ) {
    			Log.i("BLEDevice", getAddress() + " - connected");
    			connected = true;
    			handler.post(new Runnable() {
					public void run() {
						if (listener != null) {
							listener.onConnected();
						}
					}
				});
                BleDevice.this.gatt.discoverServices();
    		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
    			Log.i("BLEDevice", getAddress() + " - disconnected");
    			connected = false;
    			handler.post(new Runnable() {
					public void run() {
						if (listener != null) {
							listener.onDisconnected();
						}
					}
				});
    		}
        }

        // Only success posts onServicesReady; a failed discovery is logged and no listener
        // callback follows.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        	Log.i("BLEDevice", getAddress() + " onServicesDiscovered - status = " + status);
			if( status == BluetoothGatt.GATT_SUCCESS ) {
				handler.post(new Runnable() {
					public void run() {
						if (listener != null) {
							listener.onServicesReady();
						}
					}
				});
	        } else {
	            Log.e("BLEDevice",  getAddress() + " service discover failed - " + status);
	        }
        }
        
        // Characteristic read callback
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Log.i("BLEDevice", getAddress() + " onCharacteristicRead - status = " + status);
			// A failed read is re-issued on the same characteristic: failures one and two re-read,
			// the third resets the count and reports the status, so each read gets at most three
			// attempts.
			if( status == BluetoothGatt.GATT_SUCCESS ) {
				Log.i("BLEDevice", getAddress() + "Read - " + characteristic.getValue().length + " bytes");
				retryCount = 0;
				handleCharacteristic(characteristic);
			} else {
				retryCount++;
				if (retryCount < 3) {
					Log.e("BLEDevice", "Retry time = " + retryCount + ", " + characteristic);
					BleDevice.this.gatt.readCharacteristic(characteristic);
				} else {
					Log.e("BLEDevice", "Retry failed...");
					retryCount = 0;
					notifyError(status);
				}
			}
		}
        
		@Override
	    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Log.i("BLEDevice", getAddress() + " onCharacteristicWrite - status = " + status);
			// Each successful write reports onAction for the current action, which is how Unlock,
			// Lock, SetWiFiSetting and ConnectWiFi complete.
			if( status == BluetoothGatt.GATT_SUCCESS) {
				Log.i("BLEDevice", "write success");
				if( listener != null ){
					// This call is posted, so it runs on the main thread.
					notifySuccess();
				}
			}
			else{
				Log.i("BLEDevice", "onCharacteristicWrite fail");
				notifyError(status);
			}
	    }
	};
	
	/**
	 * action is read when the posted runnable runs, not when it is posted, so a command started in
	 * between changes what is reported.
	 */
	private void notifySuccess(){
		handler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onAction(action);
				}
			}
		});
	}
	
	private void notifyFailure(){
		notifyError(BluetoothGatt.GATT_FAILURE);	
	}
	
	/**
	 * status is captured as a final copy, while action is read only when the runnable runs.
	 */
	private void notifyError(final int status){
		Log.e("BLEDevice", getAddress() + " failed - action = " + action + ", status = " + status);
		handler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onActionError(action, status);
				}
			}
		});
	}
	
	/**
	 * A missing C key makes URLDecoder.decode throw on null, which returns false and leaves
	 * challenge unchanged.
	 */
	private boolean parseChallenge(HashMap<String, Object> data) {
		try {
			this.challenge = URLDecoder.decode((String) data.get("C"), "utf-8");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private boolean parseWiFiSetting(HashMap<String, Object> data) {
		try {
    		
    		Object id = data.get("I");
    		if (id != null) {
    			this.ssid = URLDecoder.decode((String) id, "utf-8");
    		} else {
    			this.ssid = "";
    		}
    		
    		Object mode = data.get("M");
    		if (mode != null) {
    			this.mode = (String) mode;
    		} else {
    			this.mode = "";
    		}
    		
    		Object security = data.get("S");
    		if (security != null) {
    			this.security = (String) security;
    		} else {
    			this.security = "";
    		}
    		
    		Object encryption = data.get("E");
    		if (encryption != null) {
    			this.encryption = (String) encryption;
    		} else {
    			this.encryption = "";
    		}
    		
    		Object key = data.get("K");
    		if (key != null) {
    			this.key = URLDecoder.decode((String) key, "utf-8");
    		} else {
    			this.key = "";
    		}
    		
    		return true;
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
		return false;
	}
	
	/**
	 * Expects text such as S=1: each S= is removed and the rest parsed as an integer. 0 and 1 set
	 * wifiConnected, other numbers leave it unchanged but still return true; text without S=
	 * returns false.
	 */
	private boolean parseWifiState(BluetoothGattCharacteristic characteristic) {
		String text = new String(characteristic.getValue());
		if( text.contains("S=") ){
			String state = text.replace("S=", "");
			int status = Integer.valueOf(state).intValue();
			if (status == 0) {
				this.wifiConnected = false;
			} else if(status ==1) {
				this.wifiConnected = true;
			}
		} else{
			return false;
		}
		return true;
	}
	
	/**
	 * Missing keys become "" and each present value is URL-decoded.
	 */
	private boolean parseIpInfo(HashMap<String, Object> data) {
		try {
			Object ip = data.get("I");
			if (ip != null) {
				this.ipAddress = URLDecoder.decode((String) ip, "utf-8");
			} else {
				this.ipAddress = "";
			}
			
			Object network = data.get("N");
			if (network != null) {
				this.networkName = URLDecoder.decode((String) network, "utf-8");
			} else {
				this.networkName = "";
			}
			
			Object gatway = data.get("G");
			if (gatway != null) {
				this.gateway = URLDecoder.decode((String) gatway, "utf-8");
			} else {
				this.gateway = "";
			}
			
			Object dns = data.get("D");
			if (dns != null) {
				this.dns = URLDecoder.decode((String) dns, "utf-8");
			} else {
				this.dns = "";
			}
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * N, F, H, M and V are URL-decoded while P, T and Z are stored raw. A decode error part-way
	 * returns false with the earlier fields already updated.
	 */
	private boolean parseDeviceInfo(HashMap<String, Object> data) {
		try {
    		
    		Object object;
    		object = data.get("N");
    		if (object != null) {
    			this.deviceInfo.name = URLDecoder.decode((String) object, "utf-8");
    		} else {
    			this.deviceInfo.name = "";
    		}
    		
    		object = data.get("P");
    		if (object != null) {
    			this.deviceInfo.pin = (String) object;
    		} else {
    			this.deviceInfo.pin = "";
    		}
    		
    		object = data.get("T");
    		if (object != null) {
    			this.deviceInfo.type = (String) object;
    		} else {
    			this.deviceInfo.type = "";
    		}
    		
    		object = data.get("Z");
    		if (object != null) {
    			this.deviceInfo.zone = (String) object;
    		} else {
    			this.deviceInfo.zone = "";
    		}
    		
    		object = data.get("F");
    		if (object != null) {
    			this.deviceInfo.firmware = URLDecoder.decode((String) object, "utf-8");
    		} else {
    			this.deviceInfo.firmware = "";
    		}
    		
    		object = data.get("H");
    		if (object != null) {
    			this.deviceInfo.hardware = URLDecoder.decode((String) object, "utf-8");
    		} else {
    			this.deviceInfo.hardware = "";
    		}
    		
    		object = data.get("M");
    		if (object != null) {
    			this.deviceInfo.mac = URLDecoder.decode((String) object, "utf-8");
    		} else {
    			this.deviceInfo.mac = "";
    		}
    		
    		object = data.get("V");
    		if (object != null) {
    			this.deviceInfo.version = URLDecoder.decode((String) object, "utf-8");
    		} else {
    			this.deviceInfo.version = "";
    		}
    		return true;
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
		return false;
	}
	
	/**
	 * For G=abc registerFlag becomes abc; a bare G= or text without G= returns false and keeps the
	 * old flag.
	 */
	private boolean parseRegFlag(BluetoothGattCharacteristic characteristic) {
		String text = new String(characteristic.getValue());
		if( text.contains("G=") ){
			String flag = text.replace("G=", "");
			if( flag.length() > 0){
				this.registerFlag = flag;
			}else{
				return false;
			}
		} else{
			return false;
		}
		return true;
	}
	
	/**
	 * N, T and U must all be present: a missing key makes decode throw, returning false after any
	 * earlier fields were already replaced.
	 */
	private boolean parseMydlinkInfo(HashMap<String, Object> data) {
		try {
			this.mydlinkName = URLDecoder.decode((String) data.get("N"), "utf-8");
			this.mydlinkToken = URLDecoder.decode((String) data.get("T"), "utf-8");
			this.mydlinkUser = URLDecoder.decode((String) data.get("U"), "utf-8");	
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * E and S must both be present or decode throws and false is returned. An empty value keeps
	 * the previous number; a non-numeric one throws NumberFormatException, also giving false. E.g.
	 * E= with S=11 keeps bindCode and sets bindState to 11.
	 */
	private boolean parseBindStatus(HashMap<String, Object> data) {
		try {
			String errCode = URLDecoder.decode((String) data.get("E"), "utf-8");
			String bindState = URLDecoder.decode((String) data.get("S"), "utf-8");	
			if (errCode.length() > 0) {
				this.bindCode = Integer.valueOf(errCode);
			}
			if (bindState.length() > 0) {
				this.bindState = Integer.valueOf(bindState);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Tests characteristics in order starting with A001. Each test goes through isCharacteristic,
	 * so a read arriving while disconnected matches no branch and ends without an action callback.
	 */
	private void handleCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (isCharacteristic(characteristic, "A001")) {
			
			HashMap<String, Object> data = BleParser.parse(characteristic.getValue());
			boolean noerror = this.parseChallenge(data);
			
			// The key write is posted to the main thread one second after the challenge read; the
			// Unlock outcome comes from that write.
			if(noerror){
				// send unlock
				
				handler.postDelayed(new Runnable() {
					public void run() {
						sendUnlock();
					}
	        	}, 1000);
			}else{
				Logger.error("BLEDevice", "parseChallenge", "error data = " + data.toString());
				notifyFailure();
			}
			
		} else if (isCharacteristic(characteristic, "A100")) {
			Log.i("BLEDevice", "CHAR_GET_AP_LIST");	
			try {
				String partial = new String(characteristic.getValue(), "utf-8");
				// apList is null after getApList(true), so the first chunk creates the parser and
				// later chunks are appended to it.
				if (this.apList == null) {
					this.apList = new ApListParser(partial);
				} else {
					this.apList.parseData(partial);
				}
				if (this.apList.isComplete()) {
					if (this.listener != null) {
						this.listener.onApList(apList);
					}
					notifySuccess();
				} else {
					// An incomplete list triggers another A100 read with scan false, keeping what
					// has been collected.
					this.getApList(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.error("BLEDevice", "convert ApList", "Exception = " + e.getMessage());
				notifyFailure();
			}
		} else if (isCharacteristic(characteristic, "A101")) {
			Log.i("BLEDevice", "CHAR_WIFI_SETTING");
			HashMap<String, Object> data = BleParser.parse(characteristic.getValue());
			
			boolean noerror = this.parseWiFiSetting(data);
			
			if(noerror){
				notifySuccess();
			}else{
				Logger.error("BLEDevice", "parseWiFiSetting", "error data = " + data.toString());
				notifyFailure();
			}

		} else if (isCharacteristic(characteristic, "A103")) {
			Log.i("BLEDevice", "CHAR_GET_WIFI_STATE");

			boolean noerror = this.parseWifiState(characteristic);
			
			if(noerror){
				notifySuccess();
			}else{
				notifyFailure();
			}
			
		} else if (isCharacteristic(characteristic, "A104")) {
			Log.i("BLEDevice", "CHAR_GET_IP_INFO");
			
			HashMap<String, Object> data = BleParser.parse(characteristic.getValue());
			boolean noerror = this.parseIpInfo(data);
			
			if(noerror){
				notifySuccess();
			}else{
				Logger.error("BLEDevice", "parseIpInfo", "error data = " + data.toString());
				notifyFailure();
			}
			
		} else if (isCharacteristic(characteristic, "A200")) {
			Log.i("BLEDevice", "CHAR_DEVICE_INFO");
			
			HashMap<String, Object> data = BleParser.parse(characteristic.getValue());
			
			boolean noerror = this.parseDeviceInfo(data);
			
			if(noerror){
				if (listener != null) {
					listener.onDeviceInfo(deviceInfo);
				}
				notifySuccess();
			}else{
				Logger.error("BLEDevice", "parseDeviceInfo", "error data = " + data.toString());
				notifyFailure();
			}
		} else if (isCharacteristic(characteristic, "A300")) {
			Log.i("BLEDevice", "CHAR_REGISTER_FLAG");

			boolean noerror = this.parseRegFlag(characteristic);
			
			if(noerror){
				notifySuccess();
			}else{
				notifyFailure();
			}
		} else if (isCharacteristic(characteristic, "A301")) {
			Log.i("BLEDevice", "CHAR_MYDLINK_INFO");
			
			HashMap<String, Object> data = BleParser.parse(characteristic.getValue());
			
			boolean noerror = this.parseMydlinkInfo(data);
			
			if(noerror){
				// Success also needs a non-empty name and token; an empty user value is accepted.
				if (this.mydlinkName != null && this.mydlinkToken != null && 
						this.mydlinkName.length() > 0 && this.mydlinkToken.length() > 0) {
					notifySuccess();
				} else {
					notifyFailure();
				}
			}else{
				Logger.error("BLEDevice", "parseMydlinkInfo", "error data = " + data.toString());
				notifyFailure();
			}
		} else if (isCharacteristic(characteristic, "A304")) {
			Log.i("BLEDevice", "CHAR_GET_BIND_STATUS");
			boolean noerror = this.parseBindStatus(BleParser.parse(characteristic.getValue()));
			if (noerror) {
				notifySuccess();
			} else {
				notifyFailure();
			}
		}
	}
	
	/**
	 * Looks only under service D001; returns null after logging when the service or characteristic
	 * is absent, such as before discovery has finished.
	 */
	private BluetoothGattCharacteristic getCharacteristic(String uuid) {
		BluetoothGattCharacteristic mGattCharacteristic = null;
		try {
			BluetoothGattService gattService = gatt.getService(BleUuid.fromShortUuid("D001"));
			if( gattService != null ) {
				mGattCharacteristic = gattService.getCharacteristic(BleUuid.fromShortUuid(uuid));
			} else {
				Log.e("BLEDevice", "gattService = null");
			}
			if( mGattCharacteristic == null ) {
				Log.e("BLEDevice", "mGattCharacteristic = null ");
			}
		} catch (Exception e) {
			Log.e("BLEDevice", "getCharacteristic exception = " + e.getMessage());
		}
		return mGattCharacteristic;
	}
	
	/**
	 * Compares by reference against the object the service returns for uuid, and is false whenever
	 * checkConnected is false.
	 */
	private boolean isCharacteristic(BluetoothGattCharacteristic characteristic, String uuid) {
		return checkConnected() && (characteristic == getCharacteristic(uuid));
	}
	
	@Override
	public String toString() {
		String text = "Bluetooth BLE Device";
		text += "\n<-------- Attribute ---------->";
		text += "\nAddress : " + device.getAddress();
		text += "\nName : " + deviceName ;
		text += "\nBluetooth Class : " + device.getBluetoothClass();
		// Bond states other than BONDED and NONE are all printed as BOND_BONDING.
		switch ((device.getBondState())) {
		case BluetoothDevice.BOND_BONDED:
			text += "\nBondStatus : BOND_BONDED";
			break;
		case BluetoothDevice.BOND_NONE:
			text += "\nBondStatus : BOND_NONE";
			break;
		default:
			text += "\nBondStatus : BOND_BONDING";
			break;
		}

        switch (device.getType()) {
        case BluetoothDevice.DEVICE_TYPE_CLASSIC:
            text += "\nType : DEVICE_TYPE_CLASSIC";
            break;
        case BluetoothDevice.DEVICE_TYPE_DUAL:
            text += "\nType : DEVICE_TYPE_DUAL";
            break;
        case BluetoothDevice.DEVICE_TYPE_LE:
            text += "\nType : DEVICE_TYPE_LE";
            break;
        // Falls through to default, so UNKNOWN and any unlisted type print the same line.
        case BluetoothDevice.DEVICE_TYPE_UNKNOWN:

        default:
            text += "\nType : DEVICE_TYPE_UNKNOWN";
            break;
        }

		text += "\n<-------- Attribute ---------->";
		return text;
	}
}
