/*
 * Drives a discovery and setup exchange with devices over the shared DcpUtility client, turning
 * each reply into updates on a DcpDevice and calls on caller-supplied callbacks. Callers get the
 * singleton through getInstance and choose a target with setDevice. They then start one request at
 * a time: each send method sets the client's timing, installs its own Handler as the client's
 * reply handler, queues a command and starts sending. Replies arrive as Messages whose what code
 * picks the branch, and several handlers send follow-up commands on their own. Scanning runs on a
 * ScanThread that broadcasts a query in rounds and posts events that merge matching devices into
 * the shared devices list.
 */
package com.drarano.framework.dcp;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.drarano.framework.log.Logger;
import com.drarano.framework.http.NetUtils;
import com.drarano.framework.nusp.model.DeviceInfo;
import com.drarano.framework.http.Base64Codec;

import java.util.ArrayList;
import java.util.List;

public class DcpController {
	/**
	 * Created once by getInstance and never replaced, so every field below is shared by all
	 * callers.
	 */
	private static DcpController instance = null;
	/**
	 * Acquired when the singleton is built so that Wi-Fi multicast packets keep reaching the app
	 * while discovery listens.
	 */
	private static WifiManager.MulticastLock multicastLock = null;
	private static Context appContext = null;
	/**
	 * Each reply handler is created on the thread that first calls getInstance, so its
	 * handleMessage runs on that thread's Looper, and that thread must have one.
	 */
	private MydlinkHandler mydlinkHandler;
	private StateHandler stateHandler;
	private DiscoveryHandler discoveryHandler;
	private ScanThread scanThread;
	/**
	 * startScan and stopScan use this pair; startScan replaces scanThread2 with a fresh thread
	 * each time because a Thread can be started only once.
	 */
	private DiscoveryHandler discoveryHandler2;
	private ScanThread scanThread2;
	private QueryHandler queryHandler;
	private ConnectHandler connectHandler;
	private SetupHandler setupHandler;
	private ModeHandler modeHandler;
	private ResultHandler resultHandler;
	private RegisterFlagHandler registerFlagHandler;
	private MydlinkInfoHandler mydlinkInfoHandler;
	/**
	 * Read by every send method and reply handler, so it must be set through setDevice before any
	 * request starts.
	 */
	private DcpDevice device;
	/**
	 * Passed to setTotalTime by each send method: 90 * 1000 = 90000.
	 */
	private int scanTimeoutMs = 90 * 1000;
	/**
	 * Passed to setRepeatCount by each send method.
	 */
	private int scanIntervalSec = 60;
	private int retryCount = 30;
	/**
	 * Filled by addDiscoveredDevices on the handlers' thread and cleared by ScanThread.run at the
	 * start of each scan.
	 */
	private ArrayList<DcpDevice> devices = new ArrayList<DcpDevice>();
	private DcpUtility dcpClient;
	/**
	 * Sent Base64-encoded in the C field of a protocol 2.0 result request; it is public and
	 * non-final, so callers can change what is sent.
	 */
	public static String KILL_SIGNAL_COMMAND = "killall signalc";
	
	/**
	 * Both ScanThreads get intime 0, which is below the 1500 ms minimum, so they take the
	 * 90-second default. The client's first handler from DcpClientFactory stays in place only
	 * until a send method installs its own.
	 */
	private DcpController(Context context) {
		this.dcpClient = DcpUtility.getInstance();
		this.dcpClient.setHandler(DcpClientFactory.create(context));	
		this.mydlinkHandler = new MydlinkHandler();
		this.stateHandler = new StateHandler();
		this.discoveryHandler = new DiscoveryHandler();
		this.scanThread = new ScanThread(this.discoveryHandler, 0);
		this.discoveryHandler2 = new DiscoveryHandler();
		this.scanThread2 = new ScanThread(this.discoveryHandler2, 0);
		this.queryHandler = new QueryHandler();
		this.connectHandler = new ConnectHandler();
		this.setupHandler = new SetupHandler();
		this.modeHandler = new ModeHandler();
		this.resultHandler = new ResultHandler();
		this.registerFlagHandler = new RegisterFlagHandler();
		this.mydlinkInfoHandler = new MydlinkInfoHandler();
	}

	/**
	 * The singleton is built only on the first call with a non-null context; later calls ignore
	 * their context, and a null context before that returns null. The multicast lock is taken in
	 * the same step, and any failure there is printed and swallowed, so the controller still comes
	 * back.
	 */
	public static DcpController getInstance(Context context) {
		if (instance == null && context != null) {
			appContext = context;
			instance = new DcpController(context);
			try {
				WifiManager wifimgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				if (wifimgr != null) {
					multicastLock = wifimgr.createMulticastLock("dcpcontrollerlock");
					multicastLock.acquire();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return instance;
	}
	
	public void setDevice(DcpDevice device) {
		this.device = device;
	}
	
	/**
	 * Stops the client's repeated sending without changing the installed handler or the device.
	 */
	public void resetClient() {
		this.dcpClient.stopSending();
	}
	
	/**
	 * Sends command 2 with no parameters. The handler is swapped in before the command is queued,
	 * so the reply reaches MydlinkInfoHandler and not the previous request's handler.
	 */
	public  void sendMydlinkInfoRequest(final MydlinkInfoCallback listener) {
		dcpClient.setTotalTime(scanTimeoutMs);
		dcpClient.setRepeatCount(scanIntervalSec);
		this.mydlinkInfoHandler.setListener(listener);
		dcpClient.setHandler(this.mydlinkInfoHandler);	
		
		dcpClient.sendCommand(device, String.valueOf(2));
		
		dcpClient.startSending();
	}

	/**
	 * Sends command 2 with the flag as its G parameter, for example value 1 gives G=1.
	 * RegisterFlagHandler then reads the flag the device reports back.
	 */
	public void sendRegisterFlagRequest(int value, final RegisterCallback listener) {
		dcpClient.setTotalTime(scanTimeoutMs);
		dcpClient.setRepeatCount(scanIntervalSec);
		this.registerFlagHandler.setup(value, listener);	
		dcpClient.setHandler(this.registerFlagHandler);
		
		StringBuffer paras = new StringBuffer();
		paras.append("G=");
		paras.append(value);
		dcpClient.sendCommand(device, String.valueOf(2), paras.toString());
		
		dcpClient.startSending();
	}

	/**
	 * For protocol 2.0 this sends command S carrying the Base64 form of KILL_SIGNAL_COMMAND.
	 * Otherwise ResultHandler is told to expect the opposite of the current mode. For a device in
	 * mode 0, 0=0 is sent while the handler expects 1; a reply showing 0 makes the handler send
	 * 0=1, and a reply showing 1 completes.
	 */
	public void sendResultRequest(final ResultCallback listener) {
		dcpClient.setTotalTime(scanTimeoutMs);
		dcpClient.setRepeatCount(scanIntervalSec);
		this.resultHandler.setListener(listener);
		dcpClient.setHandler(this.resultHandler);
		if ("2.0".equals(device.getProtocolVersion())) {
			dcpClient.sendCommand(device, "S", 
					"C=" + new Base64Codec().encode(KILL_SIGNAL_COMMAND));
		} else {
			if(device.getMode()==0){
				this.resultHandler.setMode(1);
				dcpClient.sendCommand(device, String.valueOf(3), "0=0");
			} else {
				this.resultHandler.setMode(0);
				dcpClient.sendCommand(device, String.valueOf(3), "0=1");
			}
			
		}
		dcpClient.startSending();
	}
	
	/**
	 * The password goes in the P field, with command 7 for protocol 2.0 and command 2 otherwise.
	 * MydlinkHandler has a case for each reply and stores the password on the device only when the
	 * reply accepts it.
	 */
	public void sendMydlinkLogin(final String password, final MydlinkCallback listener) {
		dcpClient.setTotalTime(scanTimeoutMs);
		dcpClient.setRepeatCount(scanIntervalSec);
		this.mydlinkHandler.setPassword(password);
		this.mydlinkHandler.setListener(listener);
		dcpClient.setHandler(this.mydlinkHandler);
		if ("2.0".equals(device.getProtocolVersion())) {
			dcpClient.sendCommand(device, String.valueOf(7), 
					"P=" + password);
		} else {
			dcpClient.sendCommand(device, String.valueOf(2), 
					"P=" + password);
		}
		dcpClient.startSending();
	}

	/**
	 * Scans for 20000 ms with clearing: 20000 / 1500 gives 13 broadcast rounds, about 19.5
	 * seconds.
	 */
	public void startScan(final DiscoveryCallback listener) {
		this.startScan(listener, true, 20000);
	}

	public void startScan(final DiscoveryCallback listener, int intime) {
		this.startScan(listener, true, intime);
	}

	/**
	 * Cancels any running scan before starting a new one, so only one scanThread2 broadcasts at a
	 * time. An intime at or below 1500 ms falls back to the thread's 90-second default, and
	 * isClearFirst is passed to the client's setAutoReply when the thread starts.
	 */
	public void startScan(final DiscoveryCallback listener, boolean isClearFirst, int intime) {
		this.scanThread2.cancel();
		this.discoveryHandler2.setListener(listener);
		dcpClient.setCommand("27,1;M=FF:FF:FF:FF:FF:FF;D=ALL");
		this.scanThread2 = new ScanThread(this.discoveryHandler2, intime);
		this.scanThread2.setClearFirst(isClearFirst);
		this.scanThread2.start();
	}
	
	/**
	 * After a cancel no DCP_EVENT_DISCOVERY_SUCCESS is posted, so the listener's onScanComplete is
	 * not called.
	 */
	public void stopScan() {
		Logger.debug("DCPController", "stopScanBabyCam", "---------------stopScanBabyCam");
		this.scanThread2.cancel();
	}
	
	/**
	 * Merges the client's current list into devices, keeping only product names that contain DCS
	 * and skipping any MAC already present. Unregistered primary devices go to the front and all
	 * others to the end: with devices holding A, a new unregistered primary B gives B, A, and a
	 * registered C then gives B, A, C.
	 */
	private void addDiscoveredDevices() {	
		List<DcpDevice> locals = this.dcpClient.getDevices();
		Logger.debug("DCPController", "addDCPDeviceToList", "local devices:" + locals.size());
		DcpDevice device = null;
		for (int i = 0; i < locals.size(); i++) {
			device = locals.get(i);
			if(device.getProductName().contains("DCS")) {
				if(device.isRegistered()){
					if (!containsDevice(device)) { 
						devices.add(locals.get(i));
					} 
				} else {
					if (!containsDevice(device)) {
						if (device.isPrimary()) {
							devices.add(0, device);
						} else {
							devices.add(device);
						}
					} 
				}
			}
		}
	}
	
	/**
	 * Linear search by MAC that ignores case, so aa:bb and AA:BB count as the same device.
	 */
	private boolean containsDevice(DcpDevice device) {
		boolean ret = false;
		for (int i = 0; i < devices.size(); i++) {
			if (devices.get(i).getMac().equalsIgnoreCase(device.getMac())) {
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Sends command 8 with C=10 and a URL in the U field, Base64-encoded for protocol 2.0 and
	 * plain otherwise. StateHandler reports success on reply 8 and failure on reply 0.
	 */
	public void sendMydlinkUrlRequest(final StateCallback listener) {
		dcpClient.setTotalTime(scanTimeoutMs);
		dcpClient.setRepeatCount(scanIntervalSec);
		this.stateHandler.setListener(listener);
		dcpClient.setHandler(this.stateHandler);
		if ("2.0".equals(device.getProtocolVersion())) {
			String base64Value = new Base64Codec().encode("www.mydlink.com");
			dcpClient.sendCommand(device, String.valueOf(8), 
					"C=10;U=" + base64Value);
		} else {
			dcpClient.sendCommand(device, String.valueOf(8), 
					"C=10;U=www.mydlink.com");
		}
		dcpClient.startSending();
	}
	
	/**
	 * The password is stored on the device first because ConnectHandler compares the reply against
	 * its Base64 form. Protocol 2.0 starts with command 3, which for an unregistered device leads
	 * ConnectHandler to send command 2 itself; other protocols send command 2 directly.
	 */
	public void sendBindRequest(final String password, 
 			final ConnectCallback listener) {
		this.device.setPassword(password);
		dcpClient.setTotalTime(scanTimeoutMs);
		dcpClient.setRepeatCount(scanIntervalSec);
		this.connectHandler.setListener(listener);
		dcpClient.setHandler(this.connectHandler);

		if (!"2.0".equals(device.getProtocolVersion())) {
			dcpClient.sendCommand(device, String.valueOf(2));
		} else {
			dcpClient.sendCommand(device, String.valueOf(3));
		}
		dcpClient.startSending();
	}

	// connect device handler
	private class ConnectHandler extends Handler {
		private ConnectCallback listener;
		/**
		 * Checked together with the registered flag before the follow-up command 2 is sent.
		 */
		private boolean bFirst = true;
		public void setListener(ConnectCallback listener) {
			this.listener = listener;
		}

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				// Reply code 0 is reported as already bound.
				case 0: {
						this.listener.onAlreadyBound();
					}
					break;
				
				case 2: {
						// If the reply carries P, it must equal the Base64 of the password stored
						// by sendBindRequest, or the bind fails; a reply without P is accepted as
						// it is. An unregistered device then takes names from U and Y, and
						// onNoName fires when the device still has no device name.
						DcpMessage message = (DcpMessage) msg.obj;
						String accessToken = message.getValue("U");
						String password = message.getValue("P");
						String deviceName = message.getValue("Y");
						if (password != null) {
							String encodedPassword = new Base64Codec().encode(device.getPassword());
							if (encodedPassword.equals(password)) {
								// A registered device succeeds without taking any names from the
								// reply.
								if (device.isRegistered()) {
									this.listener.onSuccess();
								} else {
									updateDeviceInfo(accessToken, deviceName);
									if (TextUtils.isEmpty(device.getDeviceName())) {
										this.listener.onNoName();
									} else {
										this.listener.onSuccess();
									}
								}
							} else {
								this.listener.onFailure();
							}
						} else {
							updateDeviceInfo(accessToken, deviceName);
							if (TextUtils.isEmpty(device.getDeviceName())) {
								this.listener.onNoName();
							} else {
								this.listener.onSuccess();
							}
						}
					}
					break;
				// basic device setup
				case 3: {
						DcpMessage message = (DcpMessage) msg.obj;
						String status = message.getValue("R");
						if ("1".equals(status)) {
							// Ports fall back to 80 and 443 when their fields are missing or
							// empty.
							device.setHttpPort(!TextUtils.isEmpty(message.getValue("50"))?
									message.getValue("50"):
									"80");
							device.setHttpsPort(!TextUtils.isEmpty(message.getValue("51"))?
									message.getValue("51"):
									"443");

							if(message.getValue("23") != null) {
								device.setSerialNumber(message.getValue("23"));
							}

							// The follow-up command 2 is answered in case 2 of this same handler,
							// which finishes the bind; a registered device finishes here instead.
							if(!device.isRegistered() && bFirst) { // only sent if the device is not registered
								dcpClient.sendCommand(device, 
										String.valueOf(2));
							}else {
								this.listener.onSuccess();
							}
						} else {
							this.listener.onFailure();
						}
					}
					break;
				default:
					break;
			}
		}
	}	

	/**
	 * Fills the user name and access token from reply fields. A non-empty Y wins; otherwise
	 * protocols other than 2.0 reuse the stored password as the user name, and 2.0 leaves it
	 * alone. A token of at least 8 characters is stored through NetUtils.buildHttpUrl, and its
	 * first 8 characters, trimmed, become the device name only if they are all digits: 12345678xyz
	 * gives 12345678, while ab123456xyz sets no name.
	 */
	private void updateDeviceInfo(
			String accessToken, 
			String deviceName) {
		if (!TextUtils.isEmpty(deviceName)) {
			device.setUserName(deviceName);
		} else {
			if (!"2.0".equals(device.getProtocolVersion())) {
				device.setUserName(device.getPassword());
			}
		}
		if ((accessToken != null) && (accessToken.length() >= 8)) {
			String dname = accessToken.substring(0, 8).trim();
			device.setAccessToken(NetUtils.buildHttpUrl(accessToken));
			if (dname.matches("^\\d+$")) {
				device.setDeviceName(dname);
			}
		}
	}	
	
	/**
	 * Send setup request with "0=1;6=0;9=0"
	 * @param listener
	 */
	public void sendSetupReset(final SetupCallback listener){
		dcpClient.setTotalTime(scanTimeoutMs);
		dcpClient.setRepeatCount(scanIntervalSec);
		this.setupHandler.setListener(listener);
		dcpClient.setHandler(this.setupHandler);
		
		// Sends command 3 with 0=1;6=0;9=0, the values SetupHandler maps to mode 0 and channel 0
		// when a reply carries them.
		dcpClient.sendCommand(device, String.valueOf(3), "0=1;6=0;9=0");
		dcpClient.startSending();
	}	
	
	/**
	 * Send setup request
	 * @param listener
	 */
	public void sendSetupRequest(final SetupCallback listener) {
		dcpClient.setTotalTime(scanTimeoutMs);
		dcpClient.setRepeatCount(scanIntervalSec);
		this.setupHandler.setListener(listener);
		dcpClient.setHandler(this.setupHandler);
		// Command 3 without parameters; SetupHandler copies the reply's ports, serial number, mode
		// and channel onto the device.
		dcpClient.sendCommand(device, String.valueOf(3));
		dcpClient.startSending();
	}	
	
	// basic device setup handler
	private class SetupHandler extends Handler {
		private SetupCallback listener;
		public void setListener(SetupCallback listener) {
			this.listener = listener;
		}

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case 0:
					// Reply 0 is reported through onStart.
					this.listener.onStart();
					break;
				case 3:
					DcpMessage message = (DcpMessage) msg.obj;
					// Here only a missing field falls back to 80, 443 or an empty serial number;
					// unlike ConnectHandler, an empty value is kept.
					String http_port = message.getValue("50")!=null?
							            message.getValue("50"):
							            "80";
					String https_port = message.getValue("51")!=null?
							message.getValue("51"):
							"443";
					String sn = message.getValue("23")!=null?
							message.getValue("23"):
							"";
					String mode = message.getValue("0");
					String channel = message.getValue("6");
					String vga = message.getValue("9");
					device.setHttpPort(http_port);
					device.setHttpsPort(https_port);
					device.setSerialNumber(sn);
					
					// Fields 0 and 6 map to modes: 1 and 0 give mode 0, 0 and 1 give mode 1, and 0
					// and 0 give mode 2. Any other pair, missing fields included, leaves the mode
					// as it was.
					if("1".equals(mode) && "0".equals(channel)){
						device.setMode(0);
					}else if("0".equals(mode) && "1".equals(channel)){
						device.setMode(1);
					}else if("0".equals(mode) && "0".equals(channel)){
						device.setMode(2);						
					}
					
					// Only 9=1 selects channel 1; any other value, even a missing field, resets it
					// to 0.
					if("1".equals(vga)){
						device.setChannel(1);
					}else {
						device.setChannel(0);
					}
					
					this.listener.onDone();
					break;

				default:
					break;
			}
		}
	}	
	
	/**
	 * Returns the live list rather than a copy, so a later scan changes what callers hold.
	 */
	public ArrayList<DcpDevice> getDevices() {
		return this.devices;
	}

	public DcpDevice getDevice() {
		return this.device;
	}
	
	/**
	 * Handles replies to sendMydlinkUrlRequest.
	 */
	private class StateHandler extends Handler {
		private StateCallback listener;

		public void setListener(StateCallback listener) {
			this.listener = listener;
		}

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 0:
				this.listener.onFailure();
				break;
			case 8:
				this.listener.onSuccess();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Switches on the event in msg.obj rather than on msg.what, because ScanThread posts every
	 * event with what 0.
	 */
	private class DiscoveryHandler extends Handler {
		private DiscoveryCallback listener;
		public void setListener(DiscoveryCallback listener) {
			this.listener = listener;
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch((DiscoveryEvent) msg.obj) {
				case DCP_EVENT_DISCOVERY:
					// devices is merged before the callback so that onDeviceFound sees the new
					// entries.
					addDiscoveredDevices();
					this.listener.onDeviceFound();
					break;
				case DCP_EVENT_DISCOVERY_SUCCESS:
					this.listener.onScanComplete();
					break;
	        default:
	        	break;
			}
		}
	}	

	/**
	 * Builds the command 9 parameters from the two flags: both on gives L=1;N=1, light only gives
	 * L=1, email only gives N=1, and both off gives L=0;N=0. A single flag that is on therefore
	 * leaves the other field out. ModeHandler maps reply R=1 to onBoth, any other reply 9 to
	 * onRemoteOnly, and reply 0 to onLocalOnly.
	 */
	public void sendNotificationSettings(
			boolean lightOn,
			boolean emailOn,
			final ModeCallback listener) {
		dcpClient.setTotalTime(scanTimeoutMs);
		dcpClient.setRepeatCount(scanIntervalSec);
		this.modeHandler.setListener(listener);
		dcpClient.setHandler(this.modeHandler);

		StringBuffer paras = new StringBuffer();
		if (lightOn) {
			if (emailOn) {
				paras.append("L=1;N=1");
			} else {
				paras.append("L=1");
			}
		} else {
			if (emailOn) {
				paras.append("N=1");
			} else {
				paras.append("L=0;N=0");
			}
		}			
		dcpClient.sendCommand(device, String.valueOf(9),
						paras.toString());
		dcpClient.startSending();
	}	
	
	private class ModeHandler extends Handler {
		private ModeCallback listener;
		public void setListener(ModeCallback listener) {
			this.listener = listener;
		}
		@Override
		public void handleMessage(Message msg) {
			DcpMessage message = null;
			switch (msg.what) {
			case 0:
				this.listener.onLocalOnly();

				break;
			case 9:
				message = (DcpMessage) msg.obj;
				if ("1".equals(message.getValue("R")))
				{
					this.listener.onBoth();
				} else {
					this.listener.onRemoteOnly();
				}	
				break;
			default:
				break;
			}
		}
	}	
	
	// query password handler
	private class QueryHandler extends Handler {
		private QueryCallback listener;
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 0:
				this.listener.onTimeout();
				break;
			case 4:
				DcpMessage message = (DcpMessage) msg.obj;
				// Finds this client's entry: L holds entries separated by &, each a comma list.
				// The first entry containing the Base64 of the key supplies the MAC, SSID and
				// model, at positions 1, 2 and 3 for protocol 2.0 and 6, 5 and 4 otherwise. With
				// no match all three stay empty, but the key is still returned.
				String key = dcpClient.getKey();
				String encodedKey = new Base64Codec().encode(key);
				String mac = "";
				String ssid = "";
				String model = "";
				String[] entries = message.getValue("L").split("&");
				
				for (String entry : entries) {
					String[] fields = entry.split(",");
					if (entry.contains(encodedKey)) {
						if ("2.0".equals(device.getProtocolVersion())) {
							mac = fields[1];
							ssid = fields[2];
							model = fields[3];
						} else {
							mac = fields[6];
							ssid = fields[5];
							model = fields[4];
						}
						break;
					}
				}
				DeviceInfo di = new DeviceInfo();
				di.setDeviceMac(mac);
				di.setSsid(ssid);
				di.setDeviceModel(model);
				di.setKey(key);
				
				this.listener.onResult(di);
				break;
			default:
				break;
			}
		}
	}
	
	
	// mydlink handler
	private class MydlinkHandler extends Handler {
		/**
		 * The password under test; it is copied to the device only once a reply accepts it.
		 */
		private String password;
		private MydlinkCallback listener;
		/**
		 * Counts resends after a rejected reply 7. One resend is allowed before failing, and the
		 * counter is reset on either outcome of case 7.
		 */
		private int retryCount = 0;
		public void setPassword(String password) {
			this.password = password;
		}

		public void setListener(MydlinkCallback listener) {
			this.listener = listener;
		}

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 0:
				this.listener.onStart();
				break;
			case 2:
				String result = ((DcpMessage) msg.obj).getValue("P");
				// Reply 2 accepts the login when P equals the Base64 of the password; the device
				// is then marked primary only if that password is empty.
				if ((result != null) && (new Base64Codec().encode(this.password).equals(result))) {
					device.setPassword(this.password);
					if ("".equals(device.getPassword())) {
						device.setPrimary(true);
					} else {
						device.setPrimary(false);
					}
					this.listener.onSuccess();
				} else {
					this.listener.onFailure();
				}
				break;
			case 7:
				DcpMessage message = (DcpMessage) msg.obj;
				if ("1".equals(message.getValue("R"))) {
					retryCount = 0;
					device.setPassword(this.password);
					if ("".equals(device.getPassword())) {
						device.setPrimary(true);
					} else {
						device.setPrimary(false);
					}
					this.listener.onSuccess();
				} else {
					// A first rejection resends command 7 with the same password once, setting the
					// device password only while the command is queued and leaving it empty
					// afterwards. A second rejection resets the counter and fails.
					if(retryCount == 0){
						retryCount++;
						device.setPassword(this.password);
						dcpClient.sendCommand(device, 
								String.valueOf(7), 
								"P=" + this.password);
						device.setPassword("");
					}else{
						retryCount = 0;
						this.listener.onFailure();
					}
				}
				break;
			default:
				break;
			}
		}
	}

	// handles device mode setting replies
	private class ResultHandler extends Handler {
		private ResultCallback listener;
		/**
		 * The mode the device must report in field 0, set by sendResultRequest before sending.
		 */
		private int mode;
		public void setListener(ResultCallback listener) {
			this.listener = listener;
		}

		public void setMode(int mode) {
			this.mode = mode;
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case 0:
					this.listener.onStart();
					break;
				case 3:
					DcpMessage message = (DcpMessage) msg.obj;
					// A reply that still shows another mode makes the handler resend 0= followed
					// by the expected mode, and this repeats on each such reply until field 0
					// matches. Field 0 must be numeric, because parseInt throws otherwise.
					if (Integer.parseInt(message.getValue("0")) == this.mode) {
						this.listener.onDone();
					} else {
						dcpClient.sendCommand(device, String.valueOf(3), "0=" + this.mode);
					}
					break;
				// Reply 66 completes without checking the mode.
				case 66:
					this.listener.onDone();
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Handles replies to sendRegisterFlagRequest; reply 0 is reported through onSuccess and a
	 * reply 2 with R=0 through onCancel.
	 */
	private class RegisterFlagHandler extends Handler {

		private RegisterCallback listener;
		private int requestedFlag;

		public void setup(int requestedFlag, final RegisterCallback listener) {
			this.listener = listener;
			this.requestedFlag = requestedFlag;
		}

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

				case 0:
					if (listener != null) {
						listener.onSuccess();
					}
					break;

				case 2:
					DcpMessage dcpMessage = (DcpMessage) msg.obj;
					String accessToken = dcpMessage.getValue("U");
					String userName = dcpMessage.getValue("Y");
					String registerFlag = dcpMessage.getValue("G");
					String result = dcpMessage.getValue("R");

					// R is checked only when it is present; a reply without R goes on to update
					// the device.
					if (result != null) {
						if (Integer.parseInt(result) == 0) {
							listener.onCancel();
							break;
						}
					}
					// Stays true unless updating the device throws; the callback chosen below
					// depends on it.
					boolean succeeded;
					try {
						if (!TextUtils.isEmpty(userName)) {
							device.setUserName(userName);
						}
						// Same token rule as updateDeviceInfo: at least 8 characters are needed,
						// and only an all-digit prefix of 8 becomes the device name.
						if ((accessToken != null) && (accessToken.length() >= 8)) {
							String dname = accessToken.substring(0, 8).trim();
							device.setAccessToken(NetUtils.buildHttpUrl(accessToken));
							if (dname.matches("^\\d+$")) {
								device.setDeviceName(dname);
							}
						}

						int flag = 0;
						// A missing or non-numeric G is logged and counted as 0, which marks the
						// device unregistered; only G=1 marks it registered.
						try{
							flag = Integer.parseInt(registerFlag);
						}catch(Exception e){
							e.printStackTrace();
							Logger.error("DCPController", "AccessMydlinkInfoHandler", " parse register flag exception!! ");
						}
						if (flag == 1) {
							device.setRegistered(true);
						} else {
							device.setRegistered(false);
						}
						succeeded = true;
					} catch (Exception e) {
						e.printStackTrace();
						Logger.error("DCPController", "SetRegisterFlagHandler", e.getMessage());
						succeeded = false;
					}
					if (listener != null) {
						if (succeeded) {
							listener.onFailure();
						} else {
							listener.onCancel();
						}
					}
					break;

				default:
					break;
			}
		}
	}
	
	public interface RegisterCallback {
		public void onSuccess();
		public void onFailure();
		public void onCancel();
	}
	
	/**
	 * Reads the mydlink information replied by the device
	 */
	private class MydlinkInfoHandler extends Handler {
		private MydlinkInfoCallback listener;
		public void setListener(MydlinkInfoCallback listener) {
			this.listener = listener;
		}
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {

				case 0:
					this.listener.onStart();
					break;

				case 2:
					DcpMessage message = (DcpMessage) msg.obj;
					String deviceName = message.getValue("Y");
					String password = message.getValue("P");
					String accessToken = message.getValue("U");
					String registerFlag = message.getValue("G");
					String result = message.getValue("R");

					// R=0 fails at once; a reply without R goes ahead.
					if (result != null) {
						if (Integer.parseInt(result) == 0) {
							this.listener.onFailure();
							break;
						}
					}
					int flag = 0;
					try{
						 flag = Integer.parseInt(registerFlag);
					}catch(Exception e){
						e.printStackTrace();
						Logger.error("DCPController", "AccessMydlinkInfoHandler", " parse register flag exception!! ");
					}
								
					// Registered only when G is present and parses to 1; a parse failure was
					// logged above and leaves the flag at 0.
					if (registerFlag != null && flag == 1) {
						device.setRegistered(true);
					} else {
						device.setRegistered(false);
					}
					// With P present, the user name is Y or, if Y is empty, the stored password;
					// without P it is Y even when null. updateDeviceInfo then runs and may set the
					// user name again from the same Y.
					if (password != null) {
						if (!TextUtils.isEmpty(deviceName)) {
							device.setUserName(deviceName);
						} else {
							device.setUserName(device.getPassword());
						}
					} else {
						device.setUserName(deviceName);

					}
					updateDeviceInfo(accessToken, deviceName);
					this.listener.onSuccess();
					break;


				default:
					break;
			}
		}
	}		
	
	/*******************************************************************************************
	 * Classes and interfaces
	 *******************************************************************************************/

	public interface MydlinkInfoCallback {
		public void onStart();
		public void onFailure();
		public void onSuccess();
	}

	public interface MydlinkCallback {
		public void onStart();
		public void onSuccess();
		public void onFailure();
	}

	public interface DiscoveryCallback {
		public void onDeviceFound();
		public void onScanComplete();
	}
	public interface StateCallback {
		public void onSuccess();
		public void onFailure();
	}
	public interface QueryCallback {
		public void onTimeout();
		public void onResult(DeviceInfo di);
	}
	public interface SetupCallback {
		public void onStart();
		public void onDone();
	}
	public interface ModeCallback {
		public void onLocalOnly();
		public void onRemoteOnly();
		public void onBoth();
	}
	public interface ConnectCallback {
		public void onSuccess();
		public void onFailure();
		public void onAlreadyBound();
		public void onNoName();
	}
	
	public interface ResultCallback {
		public void onStart();
		public void onDone();
	}
	
	/**
	 * Broadcasts the discovery query in rounds of 1500 ms for intime milliseconds, posting a
	 * DiscoveryEvent after each round and one more at the end.
	 */
	private class ScanThread extends Thread {
		/**
		 * Set by cancel; run checks it before each round and before posting any event.
		 */
		private boolean stopped = false;
		private boolean clearFirst = false;
		private int DEFAULT_SCANNING_TIME = 90 * 1000;
		private int INTERVAL_TO_NEXT_SCAN = 1500;
		private Handler handler;
		/**
		 * Defaults to 90000 ms; the constructor replaces it only with values above 1500.
		 */
		private int intime = DEFAULT_SCANNING_TIME;

		public ScanThread(Handler handler, int intime) {
			this.handler = handler;

			if (intime > INTERVAL_TO_NEXT_SCAN) {
				this.intime = intime;
			}
		}

		public void setClearFirst(boolean clearFirst) {
			this.clearFirst = clearFirst;
		}

		@Override
		public void run() {
			// Resets the shared lists before listening starts, so each scan begins with an empty
			// devices list.
			dcpClient.reloadDevices();
			devices.clear();
			dcpClient.setAutoReply(clearFirst);
			dcpClient.startListening();
			// The number of rounds is intime / 1500 with integer division: 90000 gives 60 rounds,
			// 20000 gives 13, and the remainder is dropped.
			for (int i = 0; i < (intime / INTERVAL_TO_NEXT_SCAN); i++) {
				if (this.stopped)
					break;
				
				dcpClient.setCommand("27,1;M=FF:FF:FF:FF:FF:FF;D=ALL");
				// An interrupt from cancel ends the sleep early; the stopped check below then
				// suppresses the event for that round.
				try {
					Thread.sleep(INTERVAL_TO_NEXT_SCAN);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (!this.stopped) {
					this.handler.sendMessage(this.handler.obtainMessage(0, DiscoveryEvent.DCP_EVENT_DISCOVERY));
				}
			}

			// Only a scan that ran to the end stops listening here and reports completion; a
			// cancelled one was already stopped by cancel.
			if (!this.stopped) {
				dcpClient.stopListening();
				dcpClient.clearNewDevices();
				dcpClient.clearDevices();
				
				this.handler.sendMessage(this.handler.obtainMessage(0, DiscoveryEvent.DCP_EVENT_DISCOVERY_SUCCESS));
			}
		}

		/**
		 * Works on a thread that never started or has already finished, and in every case stops
		 * listening and clears the client's device lists.
		 */
		public void cancel() {
			this.stopped = true;
			this.interrupt();
			dcpClient.stopListening();
			dcpClient.clearNewDevices();
			dcpClient.clearDevices();

		}
	}
	
	/**
	 * Only the first two events are posted or handled in this class.
	 */
	public static enum DiscoveryEvent {
		DCP_EVENT_DISCOVERY,
		DCP_EVENT_DISCOVERY_SUCCESS,
		DCP_EVENT_BIND_TIMEOUT,
		DCP_EVENT_BIND_FAIL, 
		DCP_EVENT_BIND_SUCCESS, 
		DCP_EVENT_BIND_FORCE_RESTART_FINISH,
		DCP_EVENT_BIND_BEGIN_REGISTER,
		DCP_EVENT_BIND_OPENAPI_BEGIN,
		DCP_EVENT_BIND_OPENAPI_SUCCESS,
		DCP_EVENT_BIND_OPENAPI_FAIL, 
		DCP_EVENT_BIND_RESET_REGISTER_FLAG;
	}
	
	/**
	 * Returns a new list with each sent message masked; a null log gives an empty list.
	 */
	public List<String> getMaskedSentMessages() {
		List<String> ret = new ArrayList<String>();
		List<String> sentMessages = dcpClient.getSentMessages();
		if (sentMessages != null) {
			for (String message: sentMessages) {
				ret.add(maskSensitiveFields(message));
			}
		}
		return ret;
	}

	public List<String> getMaskedReceivedMessages() {
		List<String> ret = new ArrayList<String>();
		List<String> receivedMessages = dcpClient.getReceivedMessages();
		if (receivedMessages != null) {
			for (String message: receivedMessages) {
				ret.add(maskSensitiveFields(message));
			}
		}
		return ret;
	}
	
	/**
	 * A null message is passed through unchanged.
	 */
	public String getMaskedLastMessage() {
		String message = dcpClient.getLastMessage();
		if (message != null) {
			return maskSensitiveFields(message);
		}
		return message;
	}
	
	/**
	 * The source MAC goes through the same field masking as the messages.
	 */
	public String getMaskedSourceMac() {
		String sourceMac = dcpClient.getSourceMac();
		if (sourceMac != null) {
			return maskSensitiveFields(sourceMac);
		}
		return sourceMac;
	}
	
	// replaces the values of the X, P, U and C fields with XXX
	private String maskSensitiveFields(String original) {
		// Splits on semicolons and, for each field that starts with X=, P=, U= or C=, replaces
		// every occurrence of that whole field text in the string, so 3;P=abc;M=1 becomes
		// 3;P=XXX;M=1. Because String.replace works on the whole string, the same text found
		// elsewhere is replaced too. Null is returned as null.
		if (original != null) {
			String result = original;
			String[] fields = original.split(";");
			int counter = fields.length;
			if (counter > 0) {
				for (String element:fields ) {
					if (element.indexOf("X=") == 0) {
						result = result.replace(element, "X=XXX");
					}
					if (element.indexOf("P=") == 0) {
						result = result.replace(element, "P=XXX");
					}
					if (element.indexOf("U=") == 0) {
						result = result.replace(element, "U=XXX");
					}
					if (element.indexOf("C=") == 0) {
						result = result.replace(element, "C=XXX");
					}
				}
				original = result;
			}
		}
		return original;
	}
}
