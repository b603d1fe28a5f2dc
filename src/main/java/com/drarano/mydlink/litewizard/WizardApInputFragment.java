/*
 * Drives one setup-wizard page where the user types the SSID and passphrase of a camera's own
 * access point, joins the phone to that network, finds the camera by DCP discovery and then hands
 * it the home router's Wi-Fi settings. OK starts a polling loop in WifiCheckHandler: each check
 * compares the current SSID with the typed one, rejoins through connectToDeviceAp when needed, and
 * starts startDeviceScan once an IP is held. findTargetDevice picks the camera and its model into
 * selectedModel, and saveDevice points the WirelessController singleton at it before moving to the
 * network-choice page. configureDeviceWifi later sends the router settings; its callbacks post to
 * MessageHandler, whose closeApMode disables the camera's access point and starts WifiSetupFlow,
 * whose results ConnectResultListener turns into the next page. The progress panel and the retry
 * dialogs are shared by all these steps and are closed or reshown at each outcome.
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
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.drarano.framework.log.Logger;
import com.drarano.framework.wifi.WifiUtils;
import com.drarano.framework.camera.WirelessController;
import com.drarano.framework.dcp.DcpController;
import com.drarano.framework.dcp.DcpDevice;
import com.drarano.framework.nusp.model.CameraVendor;
import com.drarano.framework.nusp.model.DeviceInfo;
import com.drarano.framework.http.ConnectionConfig;
import com.drarano.framework.http.Result;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.BaseFragment.BottomBarConfig;
import com.drarano.framework.ui.BaseFragment.BottomBarMode;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.DialogCallback;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.mydlink.litewizard.model.RouterWifiInfo;

import java.lang.ref.WeakReference;
import java.util.List;

public class WizardApInputFragment extends WizardBase {
	
	/**
	 * Log tag, also read by the static handlers through their fragment reference.
	 */
	final String  pageTag = "Wizard_ApInput";
	DialogCallback progressDialog;
	private EditText ssidEdit;
	private EditText passwordEdit;
	private CheckBox showPasswordCheck;
	private View rootView;
	
	CustomDialog passwordDialog;
	
	private WifiManager wifiManager;
	private WifiCheckHandler wifiCheckHandler;
	private DcpController deviceScanner;
    /**
     * Set once a target device has been saved during a scan, so onDeviceFound and onScanComplete
     * do not both call saveDevice; cleared at the start of every startDeviceScan.
     */
    private boolean deviceFound;
	/**
	 * Delay in milliseconds before the next wifi check after a connect attempt or an empty IP.
	 */
	private final int retryDelay = 7000;
	/**
	 * Number of check messages allowed per attempt; restored through setRetries on OK and on each
	 * retry button.
	 */
	private final int maxRetries = 5;
	
	/**
	 * Value stored under checkTypeKey in a check message's Bundle; WifiCheckHandler acts only on
	 * this value.
	 */
	private final int msgCheckWifi = 1990;
	private final int msgCheckRetry = 1991;
	private final String checkTypeKey = "CheckType";
	
	/**
	 * Router network chosen earlier in the wizard; its ssid, cipherType and securityType drive
	 * configureDeviceWifi and closeApMode. A fresh default instance is used when the shared data
	 * holds none.
	 */
	private RouterWifiInfo routerWifiInfo;
	private WizardData wizardData = null;
	/**
	 * Camera model written by findTargetDevice; saveDevice uses it to choose the vendor and
	 * goToSelectWifi advances only when it is non-null.
	 */
	WizardData.CameraModel selectedModel = null;
	
	WifiSetupFlow wifiConnector;
	Handler messageHandler;
	WizardFlow wizardHelper;
	/**
	 * Read from shared data OP_MODE; findTargetDevice accepts a model only if supportsDirect
	 * returns true for this value.
	 */
	String opMode = "manual";
	
	/**
	 * Cipher values compared with routerWifiInfo.cipherType in configureDeviceWifi.
	 */
	private final int securityNone = 9000;
	private final int securityTkip = 9001;
	private final int securityAes = 9002;
	/**
	 * Vendor passed to later pages as CAMERA_TYPE; keeps its current value when no vendor check in
	 * saveDevice matches.
	 */
	CameraVendor cameraType = CameraVendor.NIPCA;
	DeviceInfo wifiSettings = null;
	/**
	 * Router passphrase read from the password dialog; configureDeviceWifi and closeApMode both
	 * send it.
	 */
	String wifiPassword;
	boolean dialogShown;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        initialStep=12;
		rootView = super.onCreateView(inflater, container, savedInstanceState);
		dialogShown = false;
		// initViews looks up views inside rootView, so it must follow super.onCreateView.
		initViews();
		setupPasswordToggle();
		// OK stays disabled until isInputValid passes.
		setOkEnabled( false);
		Object op = getData("OP_MODE");
		if (op != null)
			opMode = (String)op;
		
		wifiSettings =   new DeviceInfo();
		// Created on the thread running onCreateView, so configureDeviceWifi callbacks routed
		// through it run their UI work on that thread's looper.
		messageHandler = new MessageHandler(this);
		wizardHelper =  WizardFlow.getInstance(getActivity());

		Object routerObj =  getData("RouterWifiInfo");
		if (routerObj != null && routerObj instanceof RouterWifiInfo)
			routerWifiInfo = (RouterWifiInfo)routerObj;
		else
			routerWifiInfo =  new  RouterWifiInfo();
		// initViews already resolved wizardData the same way; this repeats the lookup with the
		// same fallback before WifiSetupFlow receives it.
		Object dataObj =  getData("WizardLIBDataDef");
		if (dataObj != null && dataObj instanceof WizardData)
			wizardData = (WizardData)dataObj;
		if (wizardData  == null)
			wizardData = new WizardData();

	    wifiConnector =  new WifiSetupFlow(getActivity(), wizardData);
		// WifiSetupFlow logs through the same deviceLink as this page.
		wifiConnector.setLogger(deviceLink);

		TextView tvDesc = (TextView)rootView.findViewById(R.id.tv_desc);
		if( tvDesc != null )
		{
			tvDesc.setText(getString(R.string.find_ap_ssid)
				+"\n"+getString(R.string.ap_password_reminding));
		}
		
		return rootView;
	}

	@Override
	public void onPause() {
		// Stops work that could touch the UI while hidden: closes the panel, stops DCP discovery
		// and pauses the check handler so queued delayed checks return without acting. Nothing
		// here resumes the handler; only setRetries does, from onOkClick or a retry button.
		if( progressDialog != null )
			progressDialog.onClose();
		if (deviceScanner != null) {
			deviceScanner.stopScan();
			deviceScanner.resetClient();
		}
		if (wifiCheckHandler != null)
			wifiCheckHandler.pause();
		super.onPause();
	}	

	
	@Override
	public void onResume() {
		super.onResume();
		return;
	}
	
	@Override
	protected int getContentLayoutId() {
		return R.layout.ap_input;
	}

 
	@Override
	protected boolean isSplitLayoutAllowed()
	{
		return true;
	}

	@Override
	protected BarConfig createBarConfig()
	{
		getTitleBarConfig().title = getResources().getString(R.string.wifi_setting);
		return getTitleBarConfig();
	}

	@Override
	protected BottomBarConfig getBottomBarConfig()
	{
		// Only the OK button is shown, labelled next; its enabled state follows isInputValid.
		getBottomBarSettings().mode = BottomBarMode.BOTTOMBAR_ONLY_OK;
		getBottomBarSettings().okText = getResources().getString(R.string.next);
		return getBottomBarSettings();
	}

	/**
	 * Looks up views, wires input validation, creates the check handler, wifi manager and DCP
	 * controller, and builds three dialogs. If the activity is not a DialogHost the cast throws,
	 * the error is logged and the method returns before any dialog is built.
	 */
	private void initViews()
	{
		progressDialog = WizardUtils.createPanel(getActivity(), "", 500000, null);
		
		/*WIFI INPUT*/
		ssidEdit = ((EditText) rootView.findViewById(R.id.et_ssid));
		passwordEdit = ((EditText) rootView.findViewById(R.id.et_pwd));
		showPasswordCheck =  ((CheckBox) rootView.findViewById(R.id.cb_show_password));
		// The password field starts with the visible-password input type; setupPasswordToggle
		// switches it afterwards.
		passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		setOkEnabled( false);
		// Both watchers re-run isInputValid after every edit, so OK follows the current SSID and
		// password.
		ssidEdit.addTextChangedListener(new TextWatcher (){
			private CharSequence previousText;

			@Override 
			public   void   afterTextChanged(Editable  s)   { 
				setOkEnabled( isInputValid());
			} 
			@Override 
			public    void  beforeTextChanged( CharSequence   s,   int  start,   int  count,   int  after)   { 
				previousText = s;
	        } 
			@Override 
			public   void  onTextChanged( CharSequence   s,   int  start,   int  before,   int  count)   { 
			}   
		});
		
		passwordEdit.addTextChangedListener(new TextWatcher (){
			private CharSequence previousText;

			@Override 
			public   void   afterTextChanged(Editable  s)   { 
				setOkEnabled( isInputValid());
			} 
			
			@Override 
			public    void  beforeTextChanged( CharSequence   s,   int  start,   int  count,   int  after)   { 
				previousText = s;
	        } 
			@Override 
			public   void  onTextChanged( CharSequence   s,   int  start,   int  before,   int  count)   { 
			}   
		});

		/*CHECK SSID CONNECT*/
		wifiCheckHandler =   new WifiCheckHandler(this, maxRetries);
		wifiManager = (WifiManager)getActivity().getSystemService(Context.WIFI_SERVICE);
		deviceScanner = DcpController.getInstance(getActivity().getApplicationContext());
		
		Object o =  getData("WizardLIBDataDef");
		if (o != null && o instanceof WizardData)
			wizardData = (WizardData)o;
		if (wizardData  == null)
			wizardData = new WizardData();
		
		DialogHost dlgHost;
		try{
			dlgHost=(DialogHost)getActivity();
		}catch (Exception e) {
			e.printStackTrace();
			Logger.debug(pageTag, "initViews",   e.getMessage());
			return;
		}
		
		passwordDialog = WizardUtils.showDialogWithFlag(   dlgHost, getString(R.string.cancel),
				getString(R.string.doneSet), getString(R.string.setup_connect_device_wireless_title), 
				getString(R.string.router_wireless_network),  getString(R.string.wireless_password), new PasswordDialogListener(), false);
		   
		// Shown when discovery ends without a matching camera. The CODE_1701 button only closes
		// the panel; the CODE_1700 button restores the retry count and restarts the check loop
		// after 10 ms with the panel reopened.
		dcpScanFailDialog = WizardUtils.showDialog(  dlgHost, getString(R.string.close),
				getString(R.string.retry), getString(R.string.dcp_scan_fail_title), 
				getString(R.string.dcp_scan_fail_desc), new  CustomDialog.ViewEventListener() {
			
					@Override
					public void onViewClick(View v) {
						dcpScanFailDialog.cancel();
						if( ((Integer)v.getTag()).intValue() == CustomDialog.CODE_1701 ) {
							if( progressDialog != null )
								progressDialog.onClose();
						}
						else if( ((Integer)v.getTag()).intValue() == CustomDialog.CODE_1700 ) {
							wifiCheckHandler.setRetries(maxRetries);
							scheduleWifiCheck(10);	
							if( progressDialog != null )
								progressDialog.onOpen();
						}
					}

					@Override
					public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
					}

					@Override
					public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
					}
		});
				
		// Shown when the check loop runs out of retries. Its CODE_1700 button resets retries and
		// calls connectToDeviceAp directly, so the next check comes retryDelay later instead of
		// after 10 ms.
		closeRetryDialog = WizardUtils.showDialog( dlgHost, getString(R.string.close),
				getString(R.string.retry), getString(R.string.connection_failed_title),
				getString(R.string.mobile_connect_device_fail_desc_a), new CustomDialog.ViewEventListener(){
	
					@Override
					public void onViewClick(View v)
					{
						closeRetryDialog.cancel();
						if( ((Integer)v.getTag()).intValue() == CustomDialog.CODE_1701 ){
							if( progressDialog != null )
								progressDialog.onClose();
						}
						else if( ((Integer)v.getTag()).intValue() == CustomDialog.CODE_1700 ){
							if( progressDialog != null )
								if( !progressDialog.isCancelable() )
									progressDialog.onOpen();
							wifiCheckHandler.setRetries( maxRetries );
							connectToDeviceAp();
							if( progressDialog != null )
								progressDialog.onOpen();
						}
					}
	
	
					@Override
					public void onItemClick2(AdapterView<?> parent, View view, int position, long id)
					{
					}
	
					@Override
					public void onCheckedChange(CompoundButton buttonView, boolean isChecked)
					{
					}	
		});
		
		
		// Shown by MessageHandler when applying router settings fails or throws; the CODE_1700
		// button sends the settings again through configureDeviceWifi.
		routerConnectDialog = WizardUtils.showDialog( dlgHost, getString(R.string.close),
				getString(R.string.retry), getString(R.string.device_connect_router_title),
				getString(R.string.device_connect_router_desc), 
				new CustomDialog.ViewEventListener(){

					@Override
					public void onViewClick(View v) {
						routerConnectDialog.cancel();
						if( ((Integer)v.getTag()).intValue() == CustomDialog.CODE_1701 ){
							// closing needs no further action
						} else if( ((Integer)v.getTag()).intValue() == CustomDialog.CODE_1700 ){
							configureDeviceWifi();
						}
					}

					@Override
					public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
					}

					@Override
					public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
					}
					
				});
	}

	/**
	 * Switches the password field between visible and hidden input types as the checkbox changes,
	 * keeping the caret after the last character.
	 */
	private void setupPasswordToggle() {
		showPasswordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					Editable editable = passwordEdit.getText(); 
					 Selection.setSelection(editable, editable.length()); 
					
				} else {
					passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					Editable editable = passwordEdit.getText(); 
					 Selection.setSelection(editable, editable.length()); 
				}
			}
		});
	}
	
	
	/**
	 * Called from both text watchers. For example SSID "cam" with a 7-character password gives
	 * false; with an 8-character one it gives true.
	 */
	public boolean isInputValid()
	{
		String currentSSID = ssidEdit.getText().toString();
		String pwd = passwordEdit.getText().toString();
		
		// the SSID must be set and the passphrase needs at least 8 characters
		if( currentSSID.length() == 0 || pwd.length() < 8 )
			 return false;
		return true;
		
	}

	
	
	/**
	 * Asks the system to join the typed network as a WPA network, then, whatever connectToNetwork
	 * returns, schedules the next check retryDelay later; that check judges success by comparing
	 * SSIDs. Without a config or wifi manager, or on any exception, no check is scheduled and the
	 * panel is closed, which ends the loop.
	 */
	private void connectToDeviceAp() {
		/*CHECK SSID CONNECT*/		
		try {
			WifiConfiguration config = WifiUtils.buildWpaConfig(ssidEdit.getText().toString(), 
					passwordEdit.getText().toString());		
			if ((config != null) && (wifiManager != null))
			{
				boolean isOK = WifiUtils.connectToNetwork(wifiManager, config);
				if (isOK) {	

				}
				scheduleWifiCheck(retryDelay);
			}
			else
			{
				if( progressDialog != null )
					progressDialog.onClose();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.debug(pageTag, "connectToDevice",  e.getMessage());
			if( progressDialog != null )
				progressDialog.onClose();
		}
	}

	/**
	 * The check type travels in the message's Bundle under checkTypeKey rather than in what, and
	 * the handler reads it back from there. delay is in milliseconds, e.g. 10 from onOkClick or
	 * 7000 after a connect attempt.
	 */
	public void scheduleWifiCheck(int delay) {
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putInt(checkTypeKey, msgCheckWifi);
		message.setData(bundle);
		wifiCheckHandler.sendMessageDelayed(message, delay);
	}
	
	 
	/**
	 * Runs DCP discovery and acts on the first device accepted by findTargetDevice, whether it
	 * shows up in onDeviceFound or only at onScanComplete.
	 */
	public void startDeviceScan() {

		deviceFound =  false;
		
		deviceScanner.startScan(new DcpController.DiscoveryCallback() {
			
			// Points the WirelessController singleton at the found camera over HTTPS only, as user
			// admin with the password reported by discovery, then records vendor and device for
			// later pages and moves on.
			private void saveDevice( DcpDevice babyDevice) {
				final String logTag = "saveData";
				try {
					Logger.debug(pageTag, logTag, " set wirelesscontroller ip = " + babyDevice.getIpAddress());
					
					
					ConnectionConfig config = new ConnectionConfig();
					config.username = "admin";
					config.host = babyDevice.getIpAddress();
					// A port that does not parse as an integer is logged and left at whatever
					// value the new ConnectionConfig holds.
					try {
						config.httpPort = Integer.valueOf(babyDevice.getHttpPort());
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					try {
						config.httpsPort = Integer.valueOf(babyDevice.getHttpsPort());
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					config.password = babyDevice.getPassword();
					config.protocol = ConnectionConfig.Protocol.ONLY_HTTPS;
					WirelessController.getInstance().setConfig(config);

					// Checks run in the order 302, 303, 304 and the first match wins; with no
					// selected model or no match, cameraType keeps its earlier value.
					if (selectedModel!= null) {
						if (selectedModel.supportsCode302(babyDevice.getVendor())) {
							WirelessController.getInstance().setDeviceModel(CameraVendor.NIPCA);
							cameraType = CameraVendor.NIPCA;
						}
						else if (selectedModel.supportsCode303(babyDevice.getVendor())) {
							WirelessController.getInstance().setDeviceModel(CameraVendor.ALPHA);
							cameraType = CameraVendor.ALPHA;
						}
						else if (selectedModel.supportsCode304(babyDevice.getVendor())) {
							WirelessController.getInstance().setDeviceModel(CameraVendor.APPRO);
							cameraType = CameraVendor.APPRO;
						}
					}
					setData("CAMERA_TYPE", cameraType);
					setData("AttachDevice", babyDevice);
					goToSelectWifi();
					
				} catch (Exception e) {
					e.printStackTrace();
					Logger.debug(pageTag, logTag, e.getMessage());

				}
			}
			
			@Override
			public void onDeviceFound()
			{
				final String logTag = "onAddDCPDevices";
				Log.d(logTag, " ");

				DcpDevice babyDevice =  findTargetDevice();
				// deviceFound stops a later onDeviceFound call from saving again once a match has
				// been saved.
				if (babyDevice != null && !deviceFound )
				{
					Log.d(logTag, " find device");
					deviceLink.logDcpStatus( deviceScanner );
					// Discovery is stopped before saving so no further callbacks arrive for this
					// scan.
					DcpController.getInstance(getActivity()).stopScan();
					DcpController.getInstance(getActivity()).resetClient();
					deviceFound = true;
					deviceScanner.setDevice(babyDevice);
          			saveDevice(babyDevice);
				}

					
			}

			@Override
			public void onScanComplete()
			{


				final String logTag = "onScanFinish";
				// onDeviceFound already saved a device, so the final scan result is ignored.
				if (deviceFound)
					return;

				deviceLink.logDcpStatus( deviceScanner );
				DcpDevice babyDevice =  findTargetDevice();
				
				// No match after the full scan: the panel closes and the scan-fail dialog offers a
				// restart of the whole check loop.
				if (babyDevice == null)
				{
					Log.d(logTag, " can't find device");
					if( progressDialog != null )
						progressDialog.onClose();
					deviceLink.logMessage("TIMEOUT");
					DcpController.getInstance(getActivity()).stopScan();
					DcpController.getInstance(getActivity()).resetClient();
					dcpScanFailDialog.show();
				}
				else {

					Log.d(logTag, " find device");
					deviceScanner.setDevice(babyDevice);
          			saveDevice(babyDevice);
				}

			}
		}, 0 );


		
		deviceLink.logConnect(deviceScanner.getMaskedLastMessage());

	}
	
	
	/**
	 * Returns the first primary device whose product name maps to a known camera model that
	 * supports opMode, or null; non-primary devices are skipped and null comes back when
	 * wizardData.cameras is null. Per camera it first tries an equal deviceType accepted by
	 * sameGroup, then, for hardware versions containing "B", filterModel; failing all, the first
	 * camera with the same deviceType is taken. selectedModel is written as a side effect and
	 * keeps the last primary device's match even when that device is rejected.
	 */
	public DcpDevice findTargetDevice() {

		DcpDevice target = null;
		List<DcpDevice> devices = deviceScanner.getDevices();
		if (wizardData.cameras!=null) {
			for (DcpDevice device : devices) {
				String  model = device.getProductName();
				String hwVersion = device.getHardwareVersion();
				
				Log.d("wizard_apinput", " model " +  model + " ver " + hwVersion);
				if (device.isPrimary() )  {
					selectedModel  = null ;
					for( WizardData.CameraModel cam : wizardData.cameras ) {
					    Log.d("wizard_apinput", " model " +  cam.deviceType + " ver " + cam.modelName + " category " + cam.category);
						if( model.equals(cam.deviceType ) && cam.sameGroup(model, hwVersion)) {
	    					    selectedModel  = cam;
	    					    break;
						}
						// Versions without "B" skip filterModel; e.g. version "A1" only matches
						// through sameGroup or the fallback loop below.
						if (!hwVersion.contains("B"))
							continue;
						selectedModel  = cam.filterModel(model, hwVersion, cam);
						if (selectedModel!=null)
							break;
			        }
					
					if (selectedModel == null) {
						for( WizardData.CameraModel cam : wizardData.cameras ) {
							Log.d("wizard_apinput", " model " +  cam.deviceType + " ver " + cam.modelName + " category " + cam.category);
							if (model.compareTo(cam.deviceType)==0) {
								Log.i("wizard_apinput", ">>>>>>>>>>>> model " +  cam.deviceType + " ver " + cam.modelName + " category " + cam.category);
								selectedModel = cam;
								break;
							}
						}
					}
				
					if (selectedModel != null  && selectedModel.supportsDirect(opMode)) {
						target = device;
						break;
					}
			    }
		    }
		}
		return target;
	}

	/**
	 * Receives results of the router connection started in closeApMode, saving any
	 * WifiConfiguration as ConnRouterConfig first. 9002 closes the panel and opens the no-camera
	 * page; 9006 also stops the flow before doing so. 9005 closes the panel and stops the flow,
	 * and only with a DcpDevice payload records the device and its password and opens the
	 * device-password page. Other codes are ignored.
	 */
	private class ConnectResultListener implements WifiSetupFlow.StatusListener {

		@Override
        public void onStatusChanged(int result, Object data) {
			
			WifiConfiguration wifiConfig =  wifiConnector.getWifiConfiguration();
			if (wifiConfig!=null)
				setData("ConnRouterConfig", wifiConfig);
			
               switch( result ) {
		    		case 9002:
		    			if( progressDialog != null )
		    				progressDialog.onClose();
		    			pushFragment(new  NoBabyCamFragment(), "Wizard_NoBabyCamView");
		    			break;
		    		case 9005:
		    			if( progressDialog != null )
		    				progressDialog.onClose();
		    			if( wifiConnector != null )
		    				wifiConnector.stop();
		    			if( data!=null && (data instanceof DcpDevice) ){
		    				DcpDevice dcpDev = ((DcpDevice)data);
		    				deviceScanner.setDevice(dcpDev);
		    				wizardHelper.setDevicePassword(dcpDev);
		    				deviceLink.logProgress(16);
			    			pushFragment(new  SetDevicePasswordFragment(), "Wizard_SetDevicePassword");
		    			}
		    			break;
		    		case 9006:
		    			if( progressDialog != null )
		    				progressDialog.onClose();
		    			if( wifiConnector != null )
		    				wifiConnector.stop();
		    			pushFragment(new  NoBabyCamFragment(), "Wizard_NoBabyCamView");
		    			break;
		    		default:
		    			break;
               	}
        	}
  	    }
	
	@Override
	protected void onOkClick() {

		// With mobile data reported active and a dialog available, that dialog is shown instead of
		// starting; otherwise retries are reset and the first check runs after 10 ms.
		if (WifiUtils.isMobileNetworkActive(getActivity()) && mobileDataDialog!=null)
		{
			mobileDataDialog.show();
		}
		else {
		    if( progressDialog != null )
		    	progressDialog.onOpen();
		    wifiCheckHandler.setRetries(maxRetries);
		    scheduleWifiCheck(10);
		}
	}

	/**
	 * The CODE_1700 button reads the field tagged CODE_1703 into wifiPassword and calls
	 * configureDeviceWifi; if that lookup throws, the error is logged and wifiPassword keeps its
	 * previous value. CODE_1701 shows abortDialog only when dialogShown is true.
	 */
	private class PasswordDialogListener implements CustomDialog.EditTextListener {
		
		@Override
		public void onViewClick(View v) {
			passwordDialog.cancel();
			if( ((Integer)v.getTag()).intValue() == CustomDialog.CODE_1701 ){
				if (dialogShown)
				    abortDialog.show();
			}
			else if( ((Integer)v.getTag()).intValue() == CustomDialog.CODE_1700 ){
				EditText passwordText;
				try {
					passwordText = (EditText)passwordDialog.findViewByTag(CustomDialog.CODE_1703);
					wifiPassword = passwordText.getText().toString();
				} catch (Exception e) {
					e.printStackTrace();
					Logger.debug(pageTag, "onAlertBtnClick",   e.getMessage());
				}
				configureDeviceWifi();
			}
		}

		@Override
		public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
		}

		@Override
		public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
		}

		@Override
		public void beforeTextChanged2(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged2(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged2(Editable s) {
			// The CODE_1700 button is enabled only while the password field is non-empty.
			View btn = passwordDialog.findViewByTag(CustomDialog.CODE_1700);
			if( btn !=null )
				btn.setEnabled( s.toString().length() > 0 );
		}
	}


	 /**
	  * Static with a weak reference so queued delayed messages do not keep the fragment reachable.
	  * With 5 retries, each failing check calls connectToDeviceAp, which queues another check 7000
	  * ms later, and then decrements: checks run with 5, 4, 3, 2, 1 left, and the sixth finds 0,
	  * closes the panel and shows closeRetryDialog, about 35 s after OK.
	  */
	 static class WifiCheckHandler extends Handler {
		 /**
		  * Overwritten by the constructor argument.
		  */
		 private int remainingRetries =  5;
		 private boolean paused =  false;
		 private final WeakReference<WizardApInputFragment> activityRef;

	     public WifiCheckHandler(WizardApInputFragment wifiCheckActivity, int retries) {
			 activityRef = new WeakReference<WizardApInputFragment>(wifiCheckActivity);
			 remainingRetries = retries;
			 paused = false;
	     }
	     
	     public void pause() {
	    	 paused = true;
	     }

	     public void resume() {
	    	 paused = false;
	     }

	     public void setRetries(int retries) {
	    	 remainingRetries = retries;
	    	 resume();
	     }
	     
	     
	    @Override
		public void handleMessage(Message msg) {
	    	 // Set by onPause; queued checks are dropped until setRetries resumes the handler.
	    	 if (paused)
	    		 return;
	    	 
	    	 WizardApInputFragment  fragment = activityRef.get();
	    	 Bundle data = msg.getData();
	    	 Integer checkType = data.getInt(fragment.checkTypeKey);
	    	 if (checkType.intValue()== fragment.msgCheckWifi)
	    	 {
	    		 WifiInfo wifiInfo = fragment.wifiManager.getConnectionInfo();
	    		 String  strCurrentSSID = wifiInfo.getSSID();
		 			  
				  String  ip = WizardUtils.intToIp(wifiInfo.getIpAddress());
				  
				  if (WifiUtils.isLinkReady(fragment.wifiManager) && remainingRetries > 0) { 
					  
					String strSSID = fragment.ssidEdit.getText().toString();
			        // Quotes are stripped from both names because getSSID reports a known SSID in
			        // double quotes; e.g. "CamAP" with quotes becomes CamAP.
			        strSSID = strSSID.replace("\"", "");
					strCurrentSSID = strCurrentSSID.replace("\"", "");
					Logger.debug(fragment.pageTag, "handleMessage",    "wifi ssid = " + strCurrentSSID
							  +"  strSSID = "  +  strSSID + "  ip=  " + ip);    	

					  if( strCurrentSSID != null && strCurrentSSID.compareTo(strSSID) == 0) {
						 // Even on the right network, active mobile data stops the loop when the
						 // dialog exists: the panel closes, the dialog shows and the return skips
						 // the retry decrement. Without the dialog the check carries on.
						 if (WifiUtils.isMobileNetworkActive(fragment.getActivity()))
						 {
						    if( fragment.progressDialog != null )
						    	fragment.progressDialog.onClose();
						    
					        if (fragment.mobileDataDialog!=null) {
					        	fragment.mobileDataDialog.show();
					        	return;
					        }
						 }
						 // get ip address from wifi settings
						  Logger.debug(fragment.pageTag, "handleMessage",    " connect to device success & scan device");
						  // When the IP string is empty the check repeats after retryDelay instead
						  // of scanning.
						  if( ip.length() > 0 ) {
							  fragment.setData("DEVICE_APMODE_IP", ip);
							  fragment.startDeviceScan();
						  } else {
							 fragment.scheduleWifiCheck(fragment.retryDelay);
						  } 
					  	
					  } else {
						  Logger.debug(fragment.pageTag, "handleMessage",    " connect to device"); 
						  fragment.connectToDeviceAp();
					  }
					  
				  } else if (!WifiUtils.isLinkReady(fragment.wifiManager) && remainingRetries > 0){
					  Logger.debug(fragment.pageTag, "handleMessage",    " connect to device");
					  fragment.connectToDeviceAp();
				  } else if (remainingRetries > 0) {					
					  Logger.debug(fragment.pageTag, "handleMessage",    " connect to device(retry) " + remainingRetries);
					  fragment.scheduleWifiCheck(fragment.retryDelay);
				  } else {					 
					  Logger.debug(fragment.pageTag, "handleMessage",    " can't connect to device");		
					  if( fragment.progressDialog != null )
						  fragment.progressDialog.onClose();
					  fragment.closeRetryDialog.show();
				  }
				  // Counted once per handled check, on every path except the mobile-data return.
				  remainingRetries--;
	    	 }
	    	 else if (checkType.intValue() == fragment.msgCheckRetry) {
		    	 
	    	 }
	    	super.handleMessage(msg);
	    }
	    
	}
	 
		/**
		 * Called from saveDevice; closes the panel in every case but advances only when
		 * findTargetDevice left a selected model, logging progress step 14 first.
		 */
		public void goToSelectWifi()
		{
			if( progressDialog != null )
				progressDialog.onClose();

			if (selectedModel!=null) {
			    deviceLink.logProgress( 14 );
			    pushFragment(new WizardSelectWifi(), "Wizard_SelectWifi");
			}
		}
		
		 /**
		  * Turns configureDeviceWifi results into UI work: 2901 (success) runs closeApMode, 2902
		  * (failure or exception) closes the panel and shows routerConnectDialog. Exceptions
		  * inside are caught and logged.
		  */
		 static class MessageHandler extends Handler {
			 private final WeakReference<WizardApInputFragment> activityRef;
			 	
		     public MessageHandler(WizardApInputFragment wifiInputActivity) {
				 activityRef = new WeakReference<WizardApInputFragment>(wifiInputActivity);
		     } 
		    @Override
			public void handleMessage(Message msg) {
		    	
		    	WizardApInputFragment  fragment = activityRef.get();
		    	try {
		 			switch (msg.what) {
			        case 2901:
			        	fragment.closeApMode();
			        	break;
			        case 2902:
			        	if( fragment.progressDialog != null )
			    			fragment.progressDialog.onClose();
			        	fragment.routerConnectDialog.show();
			        	break;
			        default:
		 				break;

		 			}
		 			
		 		} catch (Exception e) {
					e.printStackTrace();
					Logger.debug(fragment.pageTag, "MSGHandler",   e.getMessage());
				} 
				super.handleMessage(msg);
		 	}
	    }
		
		
		 /**
		  * Builds router settings for the camera from routerWifiInfo and wifiPassword and applies
		  * them through WirelessController. ALPHA cameras get a numeric security type: 0 when the
		  * cipher is securityNone or securityType is 0, 1 when securityType is 1, otherwise 3.
		  * Other vendors get an encryption name instead.
		  */
		 private void configureDeviceWifi() {
			final String logTag = "Wizard_Connecttowifi";
			Log.i(logTag, "setWifiInfoToBabyCamAndConnectWifi");
			DeviceInfo  wifiSettings = new DeviceInfo();
			wifiSettings.setSsid(routerWifiInfo.ssid);
			wifiSettings.setKey(wifiPassword);
			int cipherType = routerWifiInfo.cipherType;
			if (cameraType == CameraVendor.ALPHA) {
				int securityIndex = cipherType == securityNone || routerWifiInfo.securityType ==0 ? 0 : routerWifiInfo.securityType == 1 ? 1 : 3;
				wifiSettings.setSecurityType(""+securityIndex);
			}
			else {
				String  encryptMode ="";
				// For example securityType 3 with cipherType securityTkip gives TKIP; the AES
				// check after this chain sets AES whenever the cipher is securityAes.
				if( (cipherType == securityNone || routerWifiInfo.securityType == 0)) {
					encryptMode = "none";
			    }
			    else if (routerWifiInfo.securityType == 1) {
				    encryptMode = "WEP";
			    }
			    else {
  				   if (cipherType == securityTkip)  
					   encryptMode = "TKIP";
				}
				
				if (cipherType == securityAes)
					encryptMode = "AES";
				wifiSettings.setEncryption(encryptMode);
		    }
			// Auth stays open unless securityType is 3: then WPA-PSK, or WPA2-PSK when the cipher
			// is securityAes; e.g. type 3 with AES yields encryption AES and auth WPA2-PSK.
			String AuthMode = "open";
			if (routerWifiInfo.securityType == 3) {
			    AuthMode =   "WPA-PSK";
			    if (cipherType == securityAes)
			    	AuthMode = "WPA2-PSK";
			}
			wifiSettings.setAuth(AuthMode);
			
			if( progressDialog != null )
				progressDialog.onOpen();
		    
			// Results go through messageHandler rather than touching views here; onFailure posts
			// 2902 like onException but logs no result.
			WirelessController.getInstance().applyConfig(  wifiSettings,
					new WirelessController.ActionCallback() {

						@Override
						public void onSuccess() {
							if (messageHandler != null)
								messageHandler.sendEmptyMessage(2901);
							Result result =  WirelessController.getInstance().getResult();
		    				if(result!=null) {
		    					deviceLink.logMessage(result.errorText);	
		    					deviceLink.logRecord(result.message,true);
		    				}
						}
		
						@Override
						public void onException() {
							if (messageHandler!=null)
								messageHandler.sendEmptyMessage(2902);
							Result result =  WirelessController.getInstance().getResult();
		    				if(result!=null) {
		    					deviceLink.logMessage(result.errorText);	
		    					deviceLink.logRecord(result.message,true);
		    				}
						}
		
						@Override
						public void onFailure() {
							if (messageHandler!=null)
								messageHandler.sendEmptyMessage(2902);
						}
					});
		}
		
		/**
		 * Disables the camera's access point, then, whatever the boolean result, starts
		 * WifiSetupFlow joining the phone to the router. The device stored in DcpController by
		 * startDeviceScan supplies product name, hardware version and MAC.
		 */
		private void closeApMode() {
			final String logTag = "Wizard_Connecttowifi";
			Log.i(logTag, "closeAPMode");
			
			WirelessController.getInstance().disableAccessPoint(new WirelessController.BooleanCallback() {
				
				@Override
				public void onResult(boolean result) {
					Result r =  WirelessController.getInstance().getResult();
    				if(r!=null) {
    					deviceLink.logMessage(r.errorText);	
    					deviceLink.logRecord(r.message,true);
    				}
    			
    				Log.i(logTag, "connect to " + routerWifiInfo.ssid);
    				DcpController controller =  DcpController.getInstance(getActivity());
    				DcpDevice currentDev = controller.getDevice();
    				wifiConnector.setListener(new ConnectResultListener());
    				// 5 * 60 * 1000 = 300000 ms, five minutes.
    				wifiConnector.setScanTimeout(5 * 60 * 1000);
    				wifiConnector.setDeviceInfo(currentDev.getProductName(), currentDev.getHardwareVersion(), currentDev.getMac());
    				wifiConnector.logger.logProgress(5);

    				// ConnectResultListener, set above, receives the outcome of this connection.
    				wifiConnector.connectDelayed(routerWifiInfo.ssid, wifiPassword, routerWifiInfo.securityType, 10);
			    			
				}
			});
			
		}
}
