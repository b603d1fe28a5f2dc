/*
 * Runs the wizard page where the user enters a router's SSID, security and password, sends those
 * settings to the camera over BLE, then moves the phone onto the same router and looks for the
 * camera there. The OK button calls connectRouterViaBle, which fills params and sends them through
 * the BleController. BLE replies arrive in onResult, and a confirmed Wi-Fi state posts
 * MSG_ROUTER_CHECK to ResultHandler. That starts the CheckHandler polling loop, which either joins
 * the phone to the router through connectMobileToRouter or, once the phone is on the typed SSID,
 * starts a DCP scan that matches the camera by MAC. A match opens SetDevicePasswordFragment, while
 * a failure, timeout or used-up retry count shows the retry dialog; iCount and msgHndler are
 * static, so every instance shares them.
 */
package com.drarano.mydlink.litewizard;


import com.drarano.mydlinkbaby.R;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.drarano.framework.ble.BleController;
import com.drarano.framework.ble.BleDevice;
import com.drarano.framework.ble.ResultCallback;
import com.drarano.framework.camera.WirelessController;
import com.drarano.framework.dcp.DcpController;
import com.drarano.framework.dcp.DcpDevice;
import com.drarano.framework.nusp.model.CameraVendor;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.BaseFragment.BottomBarConfig;
import com.drarano.framework.ui.BaseFragment.BottomBarMode;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.DialogCallback;
import com.drarano.framework.ui.dialog.LoadingDialogs;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.framework.log.Logger;
import com.drarano.framework.wifi.WifiUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class ConnectToWifiFragment extends com.drarano.mydlink.litewizard.WizardBase implements ResultCallback, LoadingDialogs.TimeoutListener
{
	/**
	 * Message codes handled by ResultHandler: the first shows the retry dialog, the second starts
	 * a short Wi-Fi check.
	 */
	public static int MSG_RETRY_DIALOG = 301;
	public static int MSG_ROUTER_CHECK = 302;
	
	/* Ui state */
	private static ResultHandler msgHndler = null;
	private DcpController devMgr = null;
	private BleController bleCrtl = null;
	private CustomDialog m_DlgBTConnect = null;
	/**
	 * Checks left in the CheckHandler loop. Because it is static, all instances share it; each
	 * CheckHandler constructor sets it to maxRetries, and it is reset to 5 whenever a loop or a
	 * scan ends in the retry dialog.
	 */
	private static int iCount = 5;
	private CheckHandler ppHandler = null;
	/**
	 * Set in onPause when a Wi-Fi check message was still queued, so onResume can post a new one.
	 */
	private boolean checkPending;
	
	/**
	 * Settings typed by the user, filled in connectRouterViaBle and read by connectMobileToRouter
	 * and CheckHandler; the keys are ssid, key, mode, security and encryption, all holding
	 * strings.
	 */
	private HashMap<String, Object> params = null;
	private WizardData wizData = null;	
	final String pageTag = "Wizard_BLE_ConnectToWifi";  // Logger Flag

	/* ui control */
	private View ssidLayout;
	private View passwordLayout;
	private View securityLayout;
	private View cipherLayout;
	
	private EditText ssidValue;
	private EditText passwordValue;
	private TextView securityValue;
	private TextView cipherValue;
	/**
	 * 0 for None, 1 for WEP, 3 for either WPA choice, set by the security dialog.
	 */
	int securityMode;

	private View rootView = null;

	/**
	 * Camera model entry matched by resolveDeviceModel, or null when none matches.
	 */
	WizardData.CameraModel selectedEntry; // Selected Entry
	WifiManager wifiMgr;
	/**
	 * Wait between joining the router and checking the link; also used when onResume re-posts a
	 * paused check.
	 */
	private final int connectDelayMs = 7000;
	/**
	 * Starting value of iCount: checks run with counts 5 down to 1, and the check that sees 0
	 * shows the retry dialog.
	 */
	private final int maxRetries = 5;
	
    AlertDialog securityDialog;
    
    /**
     * These labels are also the values that connectRouterViaBle reads back from securityValue, so
     * changing their text changes which security code is sent.
     */
    CharSequence[] securitys = { "None", "WEP", "WPA-PSK", "WPA2-PSK" };
	
    AlertDialog  wpaCipherDia;
    AlertDialog  wepCipherDia;
    /**
     * Compared case-insensitively in connectRouterViaBle: TKIP maps to encryption "3" and AES to
     * "2".
     */
    CharSequence[] wpaCipher = { "TKIP", "AES"};
	CharSequence[] wepCipher = { "Open", "Shared Key"};
	
    /**
     * Transport chosen by resolveDeviceModel; stays NIPCA when no model entry or vendor check
     * matches.
     */
    CameraVendor connectionType = CameraVendor.NIPCA;
	
	
	/**
	 * Builds the base view, then creates both handlers, the DCP and Wi-Fi managers and the wizard
	 * data, and only then wires the views, which need rootView. wizData falls back to an empty
	 * WizardData when the stored object is missing or of another type.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		this.initialStep = 14;
		rootView = super.onCreateView( inflater, container, savedInstanceState );
		
		ppHandler=new CheckHandler(this, maxRetries);
		// Later sends to msgHndler from any instance reach this fragment, since the field is
		// static. The handler posts to the Looper of the thread running onCreateView.
		msgHndler = new ResultHandler(this);
		
		// Instantiate device discovery controller
		devMgr = DcpController.getInstance(getActivity().getApplicationContext());
		wifiMgr = (WifiManager)getActivity().getSystemService(Context.WIFI_SERVICE);
		
		Object o = super.getData("WizardLIBDataDef");
		if(o != null && o instanceof WizardData)
			wizData = ((WizardData)o);

		if(wizData == null)
			wizData = new WizardData();

		this.initViews();
		this.bindClickListeners();
		
		return rootView;
	}
	
	@Override
	protected int getContentLayoutId() 
	{
		return R.layout.connect_to_wifi;
	}
	
	@Override
	protected boolean isSplitLayoutAllowed() 
	{
		return true;
	}
	
	
	@Override
	protected BarConfig createBarConfig() 
	{
		// Show Title.
		this.getTitleBarConfig().title = this.getResources()
				.getString(R.string.wifi_setting);
		return this.getTitleBarConfig();
	}
	
	@Override
	protected BottomBarConfig getBottomBarConfig() 
	{
		// A single OK button labelled with the next string.
		this.getBottomBarSettings().mode = BottomBarMode.BOTTOMBAR_ONLY_OK;
		String strNext = this.getResources().getString(R.string.next);
		this.getBottomBarSettings().okText = strNext;	
		return this.getBottomBarSettings();
	}
	
	DialogCallback loadingDialog = null;  
	
	/* Init view information .
     */
	private void initViews()
	{
		// Loading panel with a timeout of 360 * 1000 = 360000. This fragment is passed as the
		// TimeoutListener, so its onTimeout runs when the panel expires.
		loadingDialog = WizardUtils.createPanel(this.getActivity(), "", 360 * 1000, this);
	
		ssidLayout = this.rootView.findViewById(R.id.wifi_ssid_layout);
		passwordLayout = this.rootView.findViewById(R.id.wifi_password_layout);
		securityLayout = this.rootView.findViewById(R.id.wifi_Security_layout);
		cipherLayout = this.rootView.findViewById(R.id.wifi_cipher_layout);
		
		ssidValue = (EditText)this.rootView.findViewById(R.id.wifi_ssid);
		passwordValue = (EditText)this.rootView.findViewById(R.id.wifi_passowrd);
		securityValue = (TextView)this.rootView.findViewById(R.id.wifi_security);
		cipherValue = (TextView)this.rootView.findViewById(R.id.wifi_cipher);
		
		// Starts on None: empty fields, mode 0, and the password and cipher rows hidden, the same
		// state the security dialog sets for None.
		ssidValue.setText("");
		passwordValue.setText("");
		securityValue.setText("none");
		securityMode = 0;			

		cipherLayout.setVisibility(View.INVISIBLE);
		passwordLayout.setVisibility(View.INVISIBLE);
		
		
		if(this.params == null)
			this.params = new HashMap<String, Object>();
		
		// =================================================================
		// Create retry dialog
		// =================================================================
		DialogHost dh = null;
		// If the host activity is not a DialogHost, the cast throws and the method returns here,
		// leaving the retry, security and cipher dialogs null; the click listeners, onPause and
		// onTimeout check those dialogs for null.
		try {
			dh = (DialogHost) this.getActivity();
		} catch (Exception ex1) {
			ex1.printStackTrace();
			Logger.debug(pageTag,"initViews",ex1.getMessage());
			return;
		}

		m_DlgBTConnect = WizardUtils.showDialog(dh,
				this.getString(R.string.close), this.getString(R.string.retry),
				this.getString(R.string.device_connect_router_title),
				this.getString(R.string.device_connect_router_desc),
				new CustomDialog.ViewEventListener() {
					@Override
					public void onViewClick(View v) {
						// The dialog closes on any button; only the CODE_1700 tag resends the
						// settings over BLE, and any other tag just closes it.
						m_DlgBTConnect.cancel();

						int tag = (Integer) v.getTag();
						if (tag != CustomDialog.CODE_1701 && tag == CustomDialog.CODE_1700) // Retry
							connectRouterViaBle();
					}
					
					@Override
					public void onCheckedChange(CompoundButton arg0, boolean arg1) 
					{
					}

					@Override
					public void onItemClick2(AdapterView<?> parent, View view, int position, long id)
					{
					}
				});
		// =================================================================
		// security dialog
		// =================================================================
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setTitle(R.string.camera_extender_mode_security_mode).setItems(securitys, new DialogInterface.OnClickListener() 
		{				
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// An index outside the list is ignored, leaving the previous choice shown.
				if(which >= 0 && which < securitys.length) 
				{					
					String temp = ""+ securitys[which];
					securityValue.setText(temp);
					// Example: picking WPA2-PSK falls to the last branch, which shows the password
					// and cipher rows with AES preselected and sets mode 3, exactly as WPA-PSK
					// does.
					if(temp.compareToIgnoreCase("none") == 0)
					{
						passwordLayout.setVisibility(View.INVISIBLE);
						cipherLayout.setVisibility(View.INVISIBLE);
						securityMode = 0;
					}
					else if(temp.compareToIgnoreCase("WEP") == 0)
					{
						passwordLayout.setVisibility(View.VISIBLE);
						cipherLayout.setVisibility(View.VISIBLE);
						cipherValue.setText("Open");
						securityMode = 1;
					}
					else
					{
						passwordLayout.setVisibility(View.VISIBLE);
						cipherLayout.setVisibility(View.VISIBLE);
						cipherValue.setText("AES");
						securityMode = 3;
					}
					dialog.dismiss();
				}
			}
		});
		securityDialog = builder.create();
		
		// /////////////////////////////////////////////////////////
		// cipher dialog
		// /////////////////////////////////////////////////////////
		AlertDialog.Builder wepBuilder = new AlertDialog.Builder(this.getActivity());
		AlertDialog.Builder wpaBuilder = new AlertDialog.Builder(this.getActivity());

		// wep cipher dialog
		wepBuilder.setTitle(R.string.cipher_type)
				.setItems(wepCipher, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						if(which >= 0 && which < wepCipher.length) 
						{
							String temp = ""+ wepCipher[which];
							cipherValue.setText(temp);
							dialog.dismiss();
						}
					}
				});
		wepCipherDia = wepBuilder.create();
		
		// wpa cipher dialog
		wpaBuilder.setTitle(R.string.cipher_type)
				.setItems(wpaCipher, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						if(which >= 0 && which < wpaCipher.length) 
						{
							String temp = ""+ wpaCipher[which];
							cipherValue.setText(temp);
							dialog.dismiss();
						}
					}
				});
		wpaCipherDia = wpaBuilder.create();
	}
	
	
	/**
	 * @desc Bind some listeners.
	 * 
	 */
	private void bindClickListeners() 
	{	
		if (securityLayout != null) {
			securityLayout.setOnClickListener(new SecurityClickListener());
		}
		
		if (cipherLayout != null) {
			cipherLayout.setOnClickListener(new CipherClickListener());
		}
	}	
	
	/**
	 * @desc setBleToRouterAndConnectWifi
	 * 
	 */
	private void connectRouterViaBle()
	{
		// Called from OK and from the retry dialog. Collects the form into params, maps the labels
		// to codes, stores the map as SelectWireless, opens the loading panel and sends the
		// settings only when the stored BLE device is connected. Exceptions are printed.
		try 
		{
    		Logger.info(pageTag, "setBleToRouterAndConnectWifi", "");
    		
    		params.put("ssid", this.ssidValue.getText().toString());
			params.put("key", this.passwordValue.getText().toString());	
			// mode is always "0" here.
			params.put("mode", "0");
			
			// Runs before sending, so WirelessController's model is set before the settings go
			// out.
			this.resolveDeviceModel();

			String securityS = this.securityValue.getText().toString();
			String encryptionS = this.cipherValue.getText().toString();

			// Example: WPA2-PSK becomes "4", WPA-PSK "3" and WEP "1"; None or any other text falls
			// back to "0".
			String security = "0";
			if (securityS.equalsIgnoreCase("None")) {
				security = "0";
			} else if (securityS.equalsIgnoreCase("WEP")) {
				security = "1";
			} else if (securityS.equalsIgnoreCase("WPA-PSK")) {
				security = "3";
			} else if (securityS.equalsIgnoreCase("WPA2-PSK")) {
				security = "4";
			} else {
				security = "0";
			}
			
			// Security
			params.put("security", security);

			// Encryption
			String encryption = "0";
			// Only the two WPA codes carry a cipher. For None and WEP, and for an unmatched cipher
			// label, encryption stays "0".
			if (security.equals("3") || security.equals("4")) {

				if (encryptionS.equalsIgnoreCase("TKIP"))
					encryption = "3";
				else if (encryptionS.equalsIgnoreCase("AES"))
					encryption = "2";

			}
			
			params.put("encryption", encryption);
			
			super.setData("SelectWireless", params);
			
    		/* Show the loading dialog while connecting */
			if(this.loadingDialog != null)
			{
				this.loadingDialog.onMessage(this.getString(R.string.connect_mobile_to_device_title));
				this.loadingDialog.onOpen();
			}
			
			// bleCtrl //
			bleCrtl = (BleController) super.getData("BleCrrl");			
			// With no stored controller, or a device that is not connected, nothing is sent here
			// and the loading panel stays open.
			if (bleCrtl != null) 
			{
				// Registers this fragment so onResult receives the device's replies; releaseBle
				// removes it again.
				bleCrtl.setListener(this);	// register Receiver
				BleDevice dev = bleCrtl.getBleDevice();
				
				if(dev != null && dev.isConnected()){
					String strSSID = (String)params.get("ssid");
					String strMode = (String)params.get("mode");
					String strSecury = (String)params.get("security"); 
					String strEncry = (String)params.get("encryption");
					String strPwd = (String)params.get("key");
					
					// The password is masked in the log line.
					String tempStr = "BLE setWiFiSetting:" + "ssid=" + strSSID + " mode=" + strMode + " secury=" + strSecury + " encry=" + strEncry + " password=***";
				    this.deviceLink.logMessage(tempStr);
					bleCrtl.sendUserSettings(strSSID, strMode, strSecury, strEncry, strPwd);	
				}
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}    
	

	/**
	 * @desc resolve Device Model
	 * 
	 */
	 public void resolveDeviceModel()
	 {
		 // Starts from the controller's current device but prefers a DcpDevice stored as
		 // AttachDevice. It selects the first camera entry whose deviceType equals the product
		 // name and whose sameGroup accepts the product name and session id. The first of the
		 // three vendor support checks that passes sets both WirelessController's model and
		 // connectionType. With no match, selectedEntry is null and both keep their earlier
		 // values.
		 DcpDevice dev = devMgr.getDevice();
		
		 Object o = this.getData("AttachDevice");
		 if (o != null) 
		 {
			 if (o instanceof DcpDevice)
				 dev = (DcpDevice) o;
		 }
		 
		 if (this.wizData.cameras != null && dev != null) 
		 {
			 String strDev = dev.getProductName();
			 String strVer = dev.getSessionId();
			 Logger.info(pageTag, "getParameter", " model " + strDev + " ver " + strVer);
			
			 // find list entry
			 selectedEntry = null;
			 for(WizardData.CameraModel entry: this.wizData.cameras) 
			 {
				Logger.info(pageTag, "getParameter", " model " + entry.deviceType + " ver " + entry.modelName + " category " + entry.category);
				 
				if(strDev.equals(entry.deviceType) && entry.sameGroup(strDev, strVer)) 
				{
					this.selectedEntry = entry;
					break;
				}
			 }
			 
			if (this.selectedEntry != null) 
			{
				if (this.selectedEntry.supportsCode302(dev.getVendor())) 
				{
					WirelessController.getInstance().setDeviceModel(CameraVendor.NIPCA);
					this.connectionType = CameraVendor.NIPCA;
				} 
				else if (this.selectedEntry.supportsCode303(dev.getVendor())) 
				{
					WirelessController.getInstance().setDeviceModel(CameraVendor.ALPHA);
					this.connectionType = CameraVendor.ALPHA;
				} 
				else if (this.selectedEntry.supportsCode304(dev.getVendor())) 
				{
					WirelessController.getInstance().setDeviceModel(CameraVendor.APPRO);
					this.connectionType = CameraVendor.APPRO;
				}
			}
		}
	}	

	/**
	 * A 50 delay, so the first check runs almost at once after the camera reports its Wi-Fi state.
	 */
	private void	scheduleShortCheck() {
		// Check for desired SSID shortly
		scheduleWifiCheck(50);
	}
	
	/**
	 * @desc mobileConnectWifi
	 * 
	 */
	public void connectMobileToRouter()
	{
		// Builds a phone-side Wi-Fi configuration from params and joins it, then posts the next
		// check after connectDelayMs, which keeps the CheckHandler loop running. Returns at once
		// when no settings were collected.
		Logger.info(pageTag, "mobileConnectWifi", "mobileConnectWifi" );
	
		try 
		{
			if(params == null || params.size() == 0)
				return;
				
			String strSecurity = (String)params.get("security");
			
			String strSSID = "";
			// The SSID is used exactly as the user typed it.
			try{
				strSSID = (String)params.get("ssid");
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			
			String strPwd = (String)params.get("key");
			WifiConfiguration routerConfig = null;
			
			// Security "0" gives an open config, "1" a WEP config, and any other code, such as "3"
			// or "4", a WPA config.
			if(strSecurity.compareToIgnoreCase("0") == 0)
				routerConfig = WifiUtils.buildOpenConfig( strSSID );
			else if(strSecurity.compareToIgnoreCase("1") == 0)
				routerConfig = WifiUtils.buildWepConfig( strSSID, strPwd );
			else 
				routerConfig = WifiUtils.buildWpaConfig( strSSID, strPwd );
		
			// Stored even when null, so readers of ConnRouterConfig see the configuration last
			// built.
			super.setData("ConnRouterConfig", routerConfig);
			
			// Without a configuration or a Wi-Fi manager, no further check is posted from here.
			if(routerConfig != null && wifiMgr != null)
			{
				WifiUtils.connectToNetwork(wifiMgr, routerConfig);
    			this.scheduleWifiCheck(connectDelayMs);
			}
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
			Logger.debug(pageTag, "mobileConnectWifi", ex.getMessage());
		}	
	}
	
	/**
	 * @desc OK button clicked - send the Wi-Fi settings to the device via BLE
	 */
	@Override
	protected void onOkClick() 
	{
		connectRouterViaBle();
	}	
		
	
	/**
	 * @desc Check link ready after a defined delay
	 * 
	 */
	public void scheduleWifiCheck(int delaymS) 
	{
		// Updates the panel text, then posts message code 1, the code that onPause queries and
		// removes.
		if(this.loadingDialog != null)
			this.loadingDialog.onMessage(this.getString(R.string.BLE_VERIFY_WIRELESS_SETTINGS));
		
		ppHandler.sendEmptyMessageDelayed(1, delaymS);
	}


	private boolean bDeviceFound = false;

	/**
	 * @desc Start Device scan
	 * 
	 */
	public void startDeviceScan() 
	{
		// Cleared so the callbacks of this scan act only once: onDeviceFound sets it on the first
		// match, and after that onScanComplete does nothing.
		bDeviceFound = false;
		

		//bDeviceFound 可能会出现两次回调
		devMgr.startScan( new DcpController.DiscoveryCallback() 
		{
			@Override
			public void onScanComplete() 
			{				
				// When the scan ends without an earlier match, this tries one last MAC match over
				// the collected devices. If that fails, it closes the panel, resets iCount to 5
				// and asks ResultHandler for the retry dialog.
				if( !bDeviceFound ){
					deviceLink.logDcpStatus(devMgr);
					DcpController.getInstance(getActivity()).stopScan();
					DcpController.getInstance(getActivity()).resetClient();
				
					if( findAttachedDevice() == false )
					{	
						if(loadingDialog != null)
							loadingDialog.onClose();
						
						deviceLink.logMessage("TIMEOUT");
						iCount = 5;
						msgHndler.sendEmptyMessage(MSG_RETRY_DIALOG);
					}
					else
					{
			    		Logger.debug(pageTag, "onScanFinish", "////////////>>>>>>>>>>>> find device ");
			    		if(loadingDialog != null)
							loadingDialog.onClose();
				
			    		DcpDevice dd = null;
						Object o = getData("AttachDevice");
						if(o != null && o instanceof DcpDevice)
							dd = (DcpDevice)o;
						
						WizardFlow.getInstance(getActivity()).setDevicePassword(dd);							
						pushFragment(new SetDevicePasswordFragment(), "Wizard_SetDevicePassword");
					}	
				}								
				}

			@Override
			public void onDeviceFound() 
				{
				// Acts only on the first callback that finds the camera. It stops and resets the
				// scan before handing the device to WizardFlow and opening the password page.
				if( findAttachedDevice()==true && bDeviceFound == false){
					deviceLink.logDcpStatus(devMgr);
					DcpController.getInstance(getActivity()).stopScan();
					DcpController.getInstance(getActivity()).resetClient();

					bDeviceFound = true;
					Logger.debug(pageTag, "onAddDCPDevices", "////////////>>>>>>>>>>>> find device ");
		    		
					try
					{
			    		if(loadingDialog != null)
							loadingDialog.onClose();
				
			    		DcpDevice dd = null;
						Object o = getData("AttachDevice");
						if(o != null && o instanceof DcpDevice)
							dd = (DcpDevice)o;
						
						WizardFlow.getInstance(getActivity()).setDevicePassword(dd);							
						pushFragment(new SetDevicePasswordFragment(), "Wizard_SetDevicePassword");
					}catch(Exception e)
					{ 
						e.printStackTrace();
						Logger.error(pageTag, "onAddDCPDevices", " " + e.getMessage());
					}
				}
				}
			}, 300 * 1000);
		deviceLink.logMessage(devMgr.getMaskedLastMessage());
	}
	
	/**
	 * @desc findAttachedDevice
	 * 
	 */
	public boolean findAttachedDevice()
	{
		// Looks for a DCP device whose MAC equals the BLE device's MAC once colons are removed,
		// ignoring case; for example 00:1A:2B:3C:4D:5E matches 001a2b3c4d5e. The first match is
		// stored as AttachDevice and true is returned. Without a BLE controller or device, it
		// returns false without looking.
		boolean bAttach = false;
		
		List<DcpDevice> vdev = devMgr.getDevices();
		
		BleController bleCrtl = (BleController) super.getData("BleCrrl");
		BleDevice dev = bleCrtl != null ? bleCrtl.getBleDevice() : null;
		
		if(bleCrtl == null || dev == null)
			return bAttach;
		
		BleDevice.DeviceInfo info = (BleDevice.DeviceInfo)super.getData("BleDeviceInfo");
		String strMac = "";
		if(info != null)
			strMac = info.mac.replace(":", "");
		
		for(int i = 0;i<vdev.size();i++)
		{
			String dcpMac = vdev.get(i).getMac().replace(":", "");		
			if(dcpMac.compareToIgnoreCase(strMac) == 0)
			{
				this.setData("AttachDevice", vdev.get(i));
				bAttach = true;
				return bAttach;
			}
		}
		
		return bAttach;	
	}

	
	/**
	 * @desc check status handler
	 * 
	 */
	
	static class CheckHandler extends Handler {
		/**
		 * A weak reference, so a queued message does not keep a closed fragment alive; messages
		 * that arrive after the fragment is gone or detached are dropped.
		 */
		private final WeakReference<ConnectToWifiFragment> fragmentRef;

		public CheckHandler(ConnectToWifiFragment fragment,int retries) 
		{
			fragmentRef = new WeakReference<ConnectToWifiFragment>(fragment);
			// Writes the static counter, so building a new page restarts the count shared by all
			// instances.
			iCount = retries;
		}

		@Override
		public void handleMessage(Message msg) 
		{
			final ConnectToWifiFragment  theFragment = fragmentRef.get();
			if(theFragment == null || !theFragment.isAdded())
				return;
		
			// A negative count means the loop is over, and the check only closes the panel.
			if(iCount <0){
				if(theFragment.loadingDialog != null)
					theFragment.loadingDialog.onClose();
				
				return;
			}
			
			WifiManager wf = theFragment.wifiMgr; 
			WifiInfo connectinfo = wf.getConnectionInfo();
			String ssid = connectinfo.getSSID();
			int intAddr = connectinfo.getIpAddress();
			WizardUtils.intToIp(intAddr);
			
			// When the link is up, it compares the phone's SSID with the typed one after stripping
			// quotes from both, since WifiInfo reports SSIDs inside quotes. A match starts the
			// camera scan; otherwise the phone joins the router again.
			if (WifiUtils.isLinkReady(wf) && iCount > 0) 
			{
				String strSSID = (String)theFragment.params.get("ssid");
				
				strSSID = strSSID.replace("\"", "");
				
				ssid = ssid.replace("\"", "");
				Logger.debug(theFragment.pageTag, "CheckStatusHandler",	"wifi ssid = " + ssid	+ "  strSSID = " +  strSSID);				
				if(ssid != null && ssid.compareTo(strSSID) == 0)
				{
					Logger.debug(theFragment.pageTag, "CheckStatusHandler", " to scan device ");
					theFragment.startDeviceScan();
				}
				else
				{
					Logger.debug(theFragment.pageTag, "CheckStatusHandler", " connect to router ");
					theFragment.connectMobileToRouter();	
				}
			}
			else if( WifiUtils.isLinkReady(wf) == false && iCount > 0){
				// Link not up: join the router, which also posts the next check.
				Logger.debug(theFragment.pageTag, "CheckStatusHandler",	" connect to router");
				theFragment.connectMobileToRouter();
			}
			else if(iCount > 0)
			{
				Logger.debug(theFragment.pageTag, "CheckStatusHandler",	" connect to router (retry) " + iCount);
				theFragment.scheduleWifiCheck(theFragment.connectDelayMs);
			}
			else
			{
				// Count used up: it is reset to 5 and the retry dialog is requested, and the
				// decrement below leaves it at 4.
				iCount = 5;
				
				Logger.debug(theFragment.pageTag, "CheckStatusHandler",	" to no device page ");
				msgHndler.sendEmptyMessage(MSG_RETRY_DIALOG);
			}
			
			// Trace from 5: the checks seeing 5, 4, 3, 2 and 1 each join the router or scan, and
			// the check that sees 0 shows the retry dialog.
			iCount--;
			super.handleMessage(msg);
		}
	}
	
	/**
	 * @desc release BLE listener and close the loading dialog
	 * 
	 */
	private void releaseBle()
	{			
		// Stops this fragment from receiving BLE results and closes the panel; the BLE link itself
		// is left as it is.
		if (bleCrtl != null) 
		{
			bleCrtl.removeListener(this);
		}
		
		if(loadingDialog != null) 
			loadingDialog.onClose();
	}
		
	
	/**
	 * @desc Result handler
	 * 
	 */
	static class ResultHandler extends Handler {
		private final WeakReference<ConnectToWifiFragment> fragmentRef;

		public ResultHandler(ConnectToWifiFragment fragment) {
			this.fragmentRef = new WeakReference<ConnectToWifiFragment>(
					fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			// Either closes the panel and shows the retry dialog or starts a short Wi-Fi check, on
			// the Looper the handler was built with in onCreateView.
			final ConnectToWifiFragment theFragment = fragmentRef.get();			
			
			if(msg.what==MSG_RETRY_DIALOG){
				if(theFragment.loadingDialog != null)
					theFragment.loadingDialog.onClose();
				theFragment.m_DlgBTConnect.show();
			}else if(msg.what == MSG_ROUTER_CHECK){
				theFragment.scheduleShortCheck();
				
			}		
			
			super.handleMessage(msg);
		}
	}

	/**
	 * @desc Result Callback
	 * 
	 */
	@Override
	public void onResult(int event,Object data)
	{
		// Unlock, connect, service-ready and AP-info events are only logged. A Wi-Fi-OK reply asks
		// the device for its Wi-Fi state, and a state-OK reply starts the phone-side router check.
		// Disconnected, failed and every unlisted event disconnect BLE, release the listener and
		// show the retry dialog.
		Logger.debug(pageTag, "onDeviceRcv", "Event type = " + event);
		
		if(event == BleController.MSG_UNLOCKED)
		{
			Logger.debug(pageTag, "onDeviceRcv", "BLE_SUCCESS_UNLOCK");
			this.deviceLink.logMessage("BLE_SUCCESS_UNLOCK");
			return;
		}
		
		if(event == BleController.MSG_CONNECTED)
		{
			Logger.debug(pageTag, "onDeviceRcv", "BLE_CONNECT");
			this.deviceLink.logMessage("BLE_CONNECT");
			return;
		}
		
		if(event == BleController.MSG_SERVICE_READY)
		{
			Logger.debug(pageTag, "onDeviceRcv", "BLE_SERVICE_READY");
			this.deviceLink.logMessage("BLE_SERVICE_READY");
			return;
		}
		
		if(event == BleController.MSG_AP_INFO)
		{
			Logger.debug(pageTag, "onDeviceRcv", "BLE_RECEIVE_APINFO");
			this.deviceLink.logMessage("BLE_RECEIVE_APINFO");
			return;
		}

		if(event == BleController.MSG_CONNECT_WIFI_OK)
		{
			Logger.debug(pageTag, "onDeviceRcv", "BLE_SUCCESS_CHANGEWIFI");
			this.deviceLink.logMessage("BLE_SUCCESS_CHANGEWIFI");
			this.deviceLink.logMessage("BLE getWiFiState true");
			bleCrtl.queryWifiState(true);
			return;
		}
		
		if(event == BleController.MSG_WIFI_STATE_OK)
		{
			Logger.debug(pageTag, "onDeviceRcv", "BLE_SUCCESS_GETWIFISTATE");
			this.deviceLink.logMessage("BLE_SUCCESS_GETWIFISTATE");
			// Posted rather than called, so the check starts from ResultHandler.
			msgHndler.sendEmptyMessage(MSG_ROUTER_CHECK);
			return;
		}
				
		if (event == BleController.MSG_DISCONNECTED) {
			Logger.debug(pageTag, "onDeviceRcv", "BLE_DISCONNECT");
			this.deviceLink.logMessage("BLE_DISCONNECT");

			if (bleCrtl != null)
				bleCrtl.disconnect();

			releaseBle();
			msgHndler.sendEmptyMessage(MSG_RETRY_DIALOG);
			return;
		}

		if (event == BleController.MSG_FAILED) {
			Logger.debug(pageTag, "onDeviceRcv", "BLE_FAIL");
			this.deviceLink.logMessage("BLE_FAIL");

			if (bleCrtl != null)
				bleCrtl.disconnect();

			releaseBle();
			msgHndler.sendEmptyMessage(MSG_RETRY_DIALOG);
			return;
		}
		
		if(bleCrtl != null)
			bleCrtl.disconnect();
		
		// disconnect //
		releaseBle();
		msgHndler.sendEmptyMessage(MSG_RETRY_DIALOG);			
	}
	
	
		@Override
	public void onTimeout()
	{
		// The panel has expired: closes every dialog, stops and resets the DCP scan and releases
		// BLE. The retry dialog is requested afterwards even if this cleanup threw.
		try 
		{
			if(this.loadingDialog != null)
				this.loadingDialog.onClose();
			
			if (this.securityDialog != null)
				this.securityDialog.dismiss();

			if (this.wpaCipherDia != null)
				this.wpaCipherDia.dismiss();

			if (this.wepCipherDia != null)
				this.wepCipherDia.dismiss();
	
			DcpController.getInstance(getActivity()).stopScan();
			DcpController.getInstance(getActivity()).resetClient();

			this.releaseBle();
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	
		msgHndler.sendEmptyMessage(MSG_RETRY_DIALOG);
	}
		
	
	/**
	 * @desc Security click listener
	 * 
	 */
	private class SecurityClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) 
		{
			if (securityDialog != null && !securityDialog.isShowing())
				securityDialog.show();
		}
	}
	
	/**
	 * @desc Cipher click listener
	 * 
	 */
	private class CipherClickListener implements View.OnClickListener 
	{
		
		@Override
		public void onClick(View v) 
		{
			// Any security label containing WEP opens the WEP list; every other label opens the
			// TKIP/AES list.
			if (("" + securityValue.getText()).contains("WEP")) 
			{
				if (wepCipherDia != null && !wepCipherDia.isShowing())
					wepCipherDia.show();
			}
			else
			{
				if (wpaCipherDia != null && !wpaCipherDia.isShowing())
					wpaCipherDia.show();
			}
		}
	}
	
	/**
	 * @desc Fragment onPause
	 * 
	 */
	@Override
	public void onPause()
	{
		try 
		{
			// Records whether a check was queued before removing it, so a pause in mid-loop can
			// resume the loop later.
			checkPending = ppHandler.hasMessages(1);
			ppHandler.removeMessages(1);
			if(this.loadingDialog != null)
				this.loadingDialog.onClose();
			
			if (this.securityDialog != null)
				this.securityDialog.dismiss();

			if (this.wpaCipherDia != null)
				this.wpaCipherDia.dismiss();

			if (this.wepCipherDia != null)
				this.wepCipherDia.dismiss();
	
			DcpController.getInstance(getActivity()).stopScan();
			DcpController.getInstance(getActivity()).resetClient();

			this.releaseBle();
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Re-posts after the full connectDelayMs rather than the time that was left, and leaves
		// iCount unchanged.
		if(checkPending)
		{
			checkPending = false;
			scheduleWifiCheck(connectDelayMs);
		}
	}
}
