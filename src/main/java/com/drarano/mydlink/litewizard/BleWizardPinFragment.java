/*
 * Runs the PIN step of a Bluetooth LE camera setup wizard. It lists the BLE devices found by an
 * earlier scan or by its own scan of up to 30 seconds, takes a six-character PIN, and connects to
 * the chosen device. It then authenticates with the PIN and reads the device info. From there it
 * moves to a Wi-Fi password page or a Wi-Fi list page, depending on the phone's current Wi-Fi band
 * and the device's agent version. BleController reports each step to onResult, which drives the
 * sequence connect, service ready, unlock, device info, AP list. State passes to and from other
 * wizard pages through getData/setData keys such as "BleScanDevices", "BleCrrl", "BleDeviceInfo"
 * and "BleApListData".
 */
package com.drarano.mydlink.litewizard;


import com.drarano.mydlinkbaby.R;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drarano.framework.ble.ApListParser;
import com.drarano.framework.ble.BleController;
import com.drarano.framework.ble.BleDevice;
import com.drarano.framework.ble.BleDevice.Action;
import com.drarano.framework.ble.BleManager;
import com.drarano.framework.ble.ResultCallback;
import com.drarano.framework.util.location.LocationUtils;
import com.drarano.framework.log.Logger;
import com.drarano.framework.wifi.WifiUtils;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.BaseFragment.BottomBarConfig;
import com.drarano.framework.ui.BaseFragment.BottomBarMode;
import com.drarano.framework.ui.control.MyScrollList;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.CustomDialog.ViewEventListener;
import com.drarano.framework.ui.dialog.DialogCallback;
import com.drarano.framework.ui.dialog.LoadingDialogs.TimeoutListener;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.mydlink.litewizard.WizardData.CameraModel;
import com.drarano.mydlink.litewizard.model.SelectDeviceData;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to BleController events as a ResultCallback and to the progress panel's timeout as a
 * TimeoutListener.
 */
public class BleWizardPinFragment extends WizardBase implements ResultCallback, TimeoutListener {
	private View rootView;
	
    private CustomDialog pinErrorDialog;
    private CustomDialog cannotConnectDialog;
    private CustomDialog cannotConnectBackDialog;
    private CustomDialog scanFailedDialog;
    private CustomDialog problemFindDeviceDialog;
    /**
     * Non-null only while a scan countdown is running; stopBleScan cancels it and sets it back to
     * null.
     */
    private CountDownTimer scanTimer;
    /**
     * Snapshot of the phone's current Wi-Fi, taken once in setupViews; the band check on device
     * info reads this value and never refreshes it.
     */
    private ScanResult connectedWifi;

	private DeviceNameAdapter deviceAdapter;
    private ListView deviceListView;
    private ListAdapter listAdapter;
    /**
     * Index into scannedDevices; deviceNames is built in the same order, so a list row and a
     * device share an index.
     */
    private int selectedIndex;
    private Context appContext;
    private EditText pinInput;
    protected SelectDeviceData selectedDevice = null;
    private WifiManager wifiManager;

    private String logTag = "Wizard_BLE_InputPIN";
    private DialogCallback progressDialog;
    private List<String> deviceNames = new ArrayList<>();
    private List<BleDevice> scannedDevices = new ArrayList<>();
    private BleController bleManager;
	private List<CameraModel> wizardModels = new ArrayList<>();
	private BleDevice.DeviceInfo deviceInfo = null;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		// rootView must be set before setupViews, which looks up the PIN field and list inside it.
		rootView = super.onCreateView(inflater, container, savedInstanceState);
        appContext = getActivity().getApplicationContext();

        deviceListView = (MyScrollList) rootView.findViewById(R.id.ble_dev_list);
		
        // setupViews loads selectedDevice, which bleScanCallback needs for its name filter, so it
        // must run before any scan is started below.
        setupViews();
        loadScannedDevices();
        refreshDeviceList();

        deviceLink.logProgress(22);

        // loadScannedDevices never leaves the list null, so this starts a scan exactly when no
        // earlier results were stored.
        if (scannedDevices != null && scannedDevices.size() == 0) {
            startBleScan();
        }
        
        return rootView;
    }
	
	private CameraModel matchedModel = null;

	// Picks the camera model entry matching the selected device's model and version
	void matchCameraModel()
	{
		
		if (wizardModels != null && selectedDevice != null) 
		{
	    	String model = selectedDevice.modelName;
	        String ver = selectedDevice.deviceId;
	        // Reset first so a stale match is not kept when no entry fits; a camera matches only
	        // if its deviceType equals the model and sameGroup accepts the model and id.
	        matchedModel = null;
	        for (CameraModel camera: wizardModels) 
	        {
	            if (model.equals(camera.deviceType) && camera.sameGroup(model, ver)) {
	                matchedModel = camera;
				    Logger.debug(logTag, "getParameter", " model " + model + " ver " + ver);
	                break;
	            }
	        }
	    }
		
	}
    /**
     * Receives scan hits from the BleManager singleton and keeps only devices whose name contains
     * the selected model name, case-insensitively; for example, model "Cam" keeps "my-CAM-01".
     * Each call adds a device with no duplicate check, and an exception such as a null name or a
     * null selectedDevice is caught, so that device is skipped.
     */
    protected BleManager.DeviceListener bleScanCallback = new BleManager.DeviceListener()
    {
        @Override
		public void onDevice(BleDevice device)
        {
        	try
        	{
        		Logger.info(logTag, "onScanDevice", device.getName());
        		if (device.getName().toLowerCase().contains(selectedDevice.modelName.toLowerCase())) {
        			scannedDevices.add(device);
        		}
        	}
        	catch (Exception e)
        	{
        		e.printStackTrace();
        	}
        }

        @Override
		public void onDeviceList(ArrayList<BleDevice> devices)
        {
       		Logger.info(logTag, "BLEManager", "onUpdateDevices");
        }
    };

	@SuppressWarnings("deprecation")
	private void setupViews()
	{
		// selectedDevice and wizardModels must be loaded before matchCameraModel, which matches
		// against both.
		Object temp = getData("SelectDeviceData");
        if ((temp != null) && (temp instanceof SelectDeviceData)) {
            selectedDevice = (SelectDeviceData) temp;
        }
        temp = getData("WizardLIBDataDef");
        if (temp != null && temp instanceof WizardData) {
        	wizardModels = ((WizardData) temp).cameras;
        }
		
        matchCameraModel();
		
        // While no devices are listed, every typed character is replaced by an empty string, so
        // the PIN cannot be entered; returning null accepts the input unchanged.
        InputFilter filter = new InputFilter() {

            @Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (scannedDevices != null && scannedDevices.size() == 0) {
                    return "";
                }

                return null;
            }

        };
        selectedIndex = 0;
        pinInput = (EditText) rootView.findViewById(R.id.edtPincode);
        pinInput.setFilters(new InputFilter[]{filter});

        // The OK button starts disabled unless the field already holds exactly six characters.
        if (pinInput.getText().toString().length() != 6) {
            setOkEnabled(false);
        }
		
        // The same progress panel covers scanning and connecting; this fragment is passed as its
        // TimeoutListener, so onTimeout handles its expiry.
        progressDialog = WizardUtils.createPanel(getActivity(), "", 60000, this);

        wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectedWifi = WifiUtils.getCurrentScanResult(wifiManager);

        pinInput.addTextChangedListener(new TextWatcher() {
        	
        	private CharSequence sBefore;
        	
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            	sBefore = s;
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (sBefore.length() == 6) {
                    setOkEnabled(true);
                } else {
                	setOkEnabled(false);
                }
         }
        });
        
        // The dialogs are created once here and shown later by onResult, onTimeout or the refresh
        // button. The OK handler of each PIN/connect dialog clears the PIN and disables OK, so the
        // user must type a fresh PIN.
        pinErrorDialog = WizardUtils.showShortDialog(getActivity(), getString(R.string.ok),
                getString(R.string.connection_failed_title), getString(R.string.BLE_REENTER_PINCODE), new ViewEventListener() {
            @Override
			public void onCheckedChange(android.widget.CompoundButton buttonView, boolean isChecked) {}
            
            @Override
			public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {}

            @Override
            public void onViewClick(View v) {
            	pinInput.setText("");
            	setOkEnabled(false);
                pinErrorDialog.cancel();
            }
        });

        cannotConnectDialog = WizardUtils.showShortDialog(getActivity(), getString(R.string.ok),
                getString(R.string.camera_setup), getString(R.string.cannot_connect_to_camera), new ViewEventListener() {
            @Override
			public void onCheckedChange(android.widget.CompoundButton buttonView, boolean isChecked) {}

            @Override
			public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {}

            @Override
            public void onViewClick(View v) {
            	pinInput.setText("");
            	setOkEnabled(false);
                cannotConnectDialog.cancel();
            }
        });

        cannotConnectBackDialog = WizardUtils.showShortDialog(getActivity(), getString(R.string.ok),
                getString(R.string.camera_setup), getString(R.string.cannot_connect_to_camera), new ViewEventListener() {
            @Override
			public void onCheckedChange(android.widget.CompoundButton buttonView, boolean isChecked) {}

            @Override
			public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {}

            @Override
            public void onViewClick(View v) {
            	pinInput.setText("");
            	setOkEnabled(false);
                cannotConnectBackDialog.cancel();
                // Unlike the plain cannot-connect dialog, this one also sets the
                // "WizardDeviceList" activity data to null.
                setActivityData("WizardDeviceList", null);
            }
        });

        scanFailedDialog = WizardUtils.showDialog(getActivity(), getString(R.string.cancel), getString(R.string.retry),
                getString(R.string.BLE_TITLE_SCAN_FAILED), getString(R.string.BLE_NOT_FOUND_CAM), new ViewEventListener() {
            @Override
			public void onCheckedChange(android.widget.CompoundButton buttonView, boolean isChecked) {}

            @Override
            public void onViewClick(View v) {
            	scanFailedDialog.cancel();

                // The button's tag holds its code; CODE_1701 only closes the dialog, and only
                // CODE_1700 starts a new scan.
                if (((Integer) v.getTag()).intValue() == CustomDialog.CODE_1701);
                else if (((Integer) v.getTag()).intValue() == CustomDialog.CODE_1700) {
                    startBleScan();
                }
            }

            @Override
			public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {}
        });

        // Read once here; the download button of the dialog below opens this value as a URI.
        final String androidUrl = (String)getDataManager().getData("Android");
 
        problemFindDeviceDialog = ((DialogHost) getActivity()).createTwoButtonDialog(getString(R.string.alert_button_cancel), getString(R.string.UI_BTN_DOWNLOAD),
        		getString(R.string.problem_find_device_title), getString(R.string.fw_gen2_alert),
                new ViewEventListener() {
                    @Override
					public void onCheckedChange(android.widget.CompoundButton buttonView, boolean isChecked) {}

                    @Override
					public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {}

                    @Override
                    public void onViewClick(View v) {
                        // Left button: closes the dialog and sets "WizardDeviceList" to null
                        // without opening anything.
                        if (v.getId() == R.id.buttonL) {
                        	problemFindDeviceDialog.dismiss();
                            setActivityData("WizardDeviceList", null);
                            return;
                        }

                        // Right button: does the same as the left one, then opens the URL with
                        // ACTION_VIEW; any exception from parsing or starting the activity is
                        // caught and printed.
                        if (v.getId() == R.id.buttonR) {
                            try {
                            	problemFindDeviceDialog.dismiss();
                                setActivityData("WizardDeviceList", null);

                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(androidUrl));
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }, false);
        
        // Returning true consumes every key event, including Back, so the dialog can only be left
        // through one of its buttons.
        problemFindDeviceDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return true;
			}
		});
	}

	/**
	 * Called from onOkClick; does nothing when no devices are listed. An already connected device
	 * is sent the PIN at once. Otherwise the controller connects first and the PIN is sent later,
	 * when MSG_SERVICE_READY reaches onResult.
	 */
	private void connectSelectedDevice()
    {
        if (scannedDevices == null || scannedDevices.size() <= 0) {
            return;
        }

        if (progressDialog != null) {
        	progressDialog.onOpen();
        }

        // selectedIndex must lie within scannedDevices, or get throws IndexOutOfBoundsException.
        BleDevice device = scannedDevices.get(selectedIndex);

        if (bleManager == null) {
            // The controller is stored under "BleCrrl" so that disconnectBleInBackground can look
            // it up by key.
            bleManager = BleController.getInstance(appContext);
            setData("BleCrrl", bleManager);
        }

        // The listener is set before the device so that every event from this attempt reaches
        // onResult.
        bleManager.setListener(this);
        bleManager.setBleDevice(device);

        if (device.isConnected()) {
            String pinString = pinInput.getText().toString();
            deviceLink.logMessage("BLE unlockDevice");
            bleManager.authenticate(pinString);
        } else {
            deviceLink.logMessage("BLE connectBLE:name=" + device.getName() + " mac=" + device.getAddress());
            bleManager.connectDevice(device);
        }
    }

    /**
     * Detaches this fragment and closes the panel but leaves the BLE link up; only
     * bleManager.disconnect, called in onDestroy and on MSG_FAILED, drops the link.
     */
    private void disconnectBle()
    {
    	if (bleManager != null) {
    		bleManager.removeListener(this);
        }

        if (progressDialog != null) {
        	progressDialog.onClose();
        }
    }

    @SuppressWarnings("unchecked")
	private void loadScannedDevices()
    {
    	// Replaces the field with whatever is stored under "BleScanDevices". A null or empty
    	// result becomes a new empty list, so later code never sees null.
    	scannedDevices = (List<BleDevice>) getData("BleScanDevices");
        deviceNames.clear();

        if (scannedDevices == null || scannedDevices.size() <= 0) {
            scannedDevices = new ArrayList<>();
            return;
        }

        deviceLink.logBleScan(scannedDevices);

        // Names are added in device order, keeping row positions aligned with scannedDevices
        // indexes.
        for (BleDevice device : scannedDevices) {
            String name = device.getName();
            deviceNames.add(name);
        }
    }

    private void refreshDeviceList()
    {
        // The adapter is created once; later calls only swap in the current names list through
        // setItems.
        if (deviceAdapter == null) {
        	deviceAdapter = new DeviceNameAdapter(getActivity(), android.R.layout.simple_list_item_1, deviceNames);
        }

        deviceListView.setAdapter(deviceAdapter);
        deviceAdapter.setItems(deviceNames);

        listAdapter = deviceListView.getAdapter();
        int j = 0;

        // Measure all rows so the list can be sized to show every device
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View view = listAdapter.getView(i, null, deviceListView);
            view.measure(0, 0);
            j += view.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = deviceListView.getLayoutParams();
        // Sizes the list to its content so it scrolls with the page; for example, 3 rows of 120 px
        // with a 2 px divider give 360 + 2 × 2 = 364 px.
        params.height = j + deviceListView.getDividerHeight() * (listAdapter.getCount() - 1);
        deviceListView.setLayoutParams(params);
        deviceListView.requestLayout();
        // A new listener is set on each refresh and replaces the previous one.
        deviceListView.setOnItemClickListener(new DeviceClickListener());
    }

    /**
     * Backed directly by a list of device names; getItem returns the name string, not a BleDevice.
     */
    class DeviceNameAdapter extends ArrayAdapter {
        private LayoutInflater inflater;
        private List<String> items;

        @Override
        public Object getItem(int position)
        {
            return getNameAt(position);
        }

        public DeviceNameAdapter(Context context, int id, List<String> objects)
        {
            super(context, id, objects);
            this.inflater = LayoutInflater.from(context);
            this.items = objects;
        }

        @Override
        public int getCount()
        {
            return this.items.size();
        }

        public String getNameAt(int position)
        {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder = null;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = this.inflater.inflate(R.layout.item_bt_dev_list, parent, false);
                holder.nameText = (TextView) convertView.findViewById(R.id.ble_model_name);
                holder.selectIcon = (ImageView) convertView.findViewById(R.id.ble_select);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.nameText.setText(this.items.get(position));

            // The radio icon follows the fragment's selectedIndex, so notifyDataSetChanged after a
            // click moves the selection mark.
            if (selectedIndex == position) {
                holder.selectIcon.setImageResource(R.drawable.radio_button_selected);
            } else {
                holder.selectIcon.setImageResource(R.drawable.radio_button_unselected);
            }

            // -1 is the ARGB int 0xFFFFFFFF, opaque white.
            convertView.setBackgroundColor(-1);

            return convertView;
        }

        public void setItems(List<String> newItems)
        {
            // A null list is ignored and the previous items stay.
            if (newItems == null) {
                return;
            }
            this.items = newItems;
            notifyDataSetChanged();
        }

        class ViewHolder {
            public TextView nameText;
            public ImageView selectIcon;
        }
    }
    
    public class DeviceClickListener implements AdapterView.OnItemClickListener
    {
        @Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            selectedIndex = position - 1;
            // Redraws the rows so that getView updates the radio icons.
            deviceAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected int getContentLayoutId() 
    {
    	return R.layout.ble_setup_bt;
    }

    @Override
    protected boolean isSplitLayoutAllowed()
    {
    	return true;
    }
    
    @Override
    protected BarConfig createBarConfig()
    {
    	BarConfig config = new BarConfig();
    	config.title = getResources().getString(R.string.camera_setup);
    	// The right bar button acts as a refresh; presses go to onRightBarClick.
    	config.rightImageRes = R.drawable.devicelist_refresh_button_normal;
    	
    	return config;
    }
    
    @Override
    @SuppressWarnings("deprecation")
    protected BottomBarConfig getBottomBarConfig()
    {
    	// Only an OK button is shown, labelled "next"; pressing it calls onOkClick.
    	getBottomBarSettings().mode = BottomBarMode.BOTTOMBAR_ONLY_OK;
    	getBottomBarSettings().okText = getResources().getString(R.string.next);
    	
    	return getBottomBarSettings();
    }
    
    @Override
    protected void onRightBarClick()
    {
        if (pinInput != null) {
        	pinInput.setText("");
        	setOkEnabled(false);
        }

        // startBleScan raises stateFlag by one per scan up to 3. After the third scan, refresh
        // shows the scan-failed dialog instead, and its retry button still calls startBleScan.
        if (stateFlag == 3) {
            scanFailedDialog.show();
        } else {
        	startBleScan();
        }
    }

	/**
	 * Scanning runs through the BleManager singleton, whose hits arrive in bleScanCallback;
	 * connection work goes through BleController. The lists are emptied in place before the scan
	 * so the rows clear at once. If init fails, stopBleScan closes the panel and no timer is
	 * started.
	 */
	private void startBleScan()
    {
        try {
            if (progressDialog != null) {
            	progressDialog.onOpen();
            }

            if (scannedDevices != null) {
            	scannedDevices.clear();
            }

            if (deviceNames != null) {
            	deviceNames.clear();
            }

            if (bleManager == null) {
                bleManager = BleController.getInstance(appContext);
            }
            setData("BleCrrl", bleManager);
            bleManager.setListener(this);
            // Points the adapter at the emptied names list and notifies it, so old rows disappear
            // before new results arrive.
            deviceAdapter.setItems(deviceNames);

            BleManager bk = BleManager.getInstance();
            if (bk.init(appContext)) {
            	bk.setListener(bleScanCallback);
            	bk.startScan();
                deviceLink.logMessage("BLE scanUnregisteredDevices");
                Logger.debug(logTag, "startScanBLE", "scanUnregisteredDevices");

                // Caps the count at 3: successive scans take it from 0 to 1, 2, 3, and then it
                // stays at 3.
                if (stateFlag <= 2) {
                    stateFlag += 1;
                }

                // Ticks about once a second for 30 s. ble_timer counts ticks and elapsed is read
                // before the increment, so the tick that sees 15000 is the 16th one. If a device
                // has been found by then, results are published early; otherwise onFinish
                // publishes whatever was found, possibly nothing.
                scanTimer = new CountDownTimer(30000, 1000)
                {

                	private int ble_timer = 0;
                	
                	@Override
                    public void onTick(long millisUntilFinished) {

                        int elapsed = ble_timer * 1000;
                        Logger.debug(logTag, "startScanBLE", "ble_timer=" + elapsed + " onTick mBleDevices size=" + scannedDevices.size());

                        // After 15 seconds, stop early if any device was found
                        if (elapsed == 15000 && scannedDevices != null && scannedDevices.size() >= 1) {
                            // The list is stored and then reread by loadScannedDevices, which
                            // rebuilds deviceNames before the list view is redrawn.
                            setData("BleScanDevices", scannedDevices);
                            loadScannedDevices();
                            refreshDeviceList();
                            
                            // stopBleScan cancels this timer, so onFinish does not publish the
                            // results a second time after an early stop.
                            stopBleScan();
                        }
                        ble_timer = ble_timer + 1;

                    }

                    @Override
                    public void onFinish() {

                        Log.i(logTag, "onFinish mBleDevices size=" + scannedDevices.size());
                        if (scannedDevices == null || scannedDevices.size() == 0) {
                            scannedDevices.clear();
                        }

                        setData("BleScanDevices", scannedDevices);
                        loadScannedDevices();
                        refreshDeviceList();
                        stopBleScan();

                    }
                };


                scanTimer.start();
            } else {
            	stopBleScan();

                Logger.debug(logTag, "startScanBLE", "BLEManager init fail");
            }
        } catch (Exception e) {
            Logger.debug(logTag, "startScanBLE", "startScanBLE Exception");
            e.printStackTrace();
        }
    }

    private void stopBleScan()
    {
        // The work is posted to a Handler on the calling thread's Looper, so it runs after the
        // current callback returns; this lets the timer's own tick and onFinish call this method.
        new Handler().post(new Runnable()
        {
            @Override
			public void run()
            {
                try
                {
                    if (progressDialog != null) {
                    	progressDialog.onClose();
                    }

                    if (scanTimer != null) {
                    	scanTimer.cancel();
                        Logger.debug(logTag, "stopScanBLE", "mTimer cancel");
                        // Set to null so that repeated stops skip the cancel.
                        scanTimer = null;
                    }

                    BleManager in = BleManager.getInstance();
                    if (in != null) {
                        deviceLink.logMessage("BLE:stopScanBLE");
                        in.stopScan();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    @Override
    protected void onOkClick()
    {
    	// Nothing happens on a device with no Bluetooth adapter. When Bluetooth is off, the system
    	// enable prompt is shown and the user must press OK again. When location services are off,
    	// the inherited locationDialog is shown instead of connecting.
    	BluetoothAdapter bleAdapter = BluetoothAdapter.getDefaultAdapter();
        
    	if (bleAdapter != null) {
            if (!bleAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivity(enableBtIntent);
            } else {
            	if((LocationUtils.isLocationEnabled(getActivity()))){
            		
            		connectSelectedDevice();
            	}else{
            		if(locationDialog != null) locationDialog.show();
            	}
        		
            }
        }
    }

    /**
     * Handles BleController events in the order connect, service ready (send PIN), unlocked
     * (request status), device info (choose next page or request the AP list), AP info (open the
     * Wi-Fi list). Disconnect and failure events end the attempt with a dialog.
     */
    @Override
	public void onResult(int code, Object data)
    {
        Logger.debug(logTag, "onDeviceRcv", "Event type = " + code);
        if (code == BleController.MSG_UNLOCKED) {
            Logger.debug(logTag, "onDeviceRcv", "BLE_SUCCESS_UNLOCK");

            deviceLink.logMessage("BLE_SUCCESS_UNLOCK");
            
            if (bleManager != null) {
                deviceLink.logMessage("BLE getDeviceInfo");
                // Any earlier "BleDeviceInfo" is cleared before the new status request, so the
                // stored value always comes from this device.
                setData("BleDeviceInfo", null);
                bleManager.requestDeviceStatus();
            }
        } else if (code == BleController.MSG_CONNECTED) {
            Logger.debug(logTag, "onDeviceRcv", "BLE_CONNECT");
            deviceLink.logMessage("BLE_CONNECT");
        } else if (code == BleController.MSG_DEVICE_INFO) {
            Logger.debug(logTag, "onDeviceRcv", "BLE_SUCCESS_GETDEVINFO");
            if (data != null && data instanceof BleDevice.DeviceInfo) {
                deviceInfo = (BleDevice.DeviceInfo) data;
                setData("BleDeviceInfo", deviceInfo);
                StringBuilder sb = new StringBuilder("BLE DeviceInfo:");
                sb.append("Name=" + deviceInfo.name);
                sb.append(" PswSet=" + deviceInfo.pin);
                sb.append(" TimeStamp=" + deviceInfo.type);
                sb.append(" Timezone=" + deviceInfo.zone);
                sb.append(" FwVer=" + deviceInfo.firmware);
                sb.append(" HwVer=" + deviceInfo.hardware);
                sb.append(" Mac=" + deviceInfo.mac);
                sb.append(" AgentVer=" + deviceInfo.version);
                Logger.debug(logTag, "onDeviceRcv", sb.toString());
                deviceLink.logMessage(sb.toString());
            }
            // Only agent version 2.x devices are supported by this setup flow
            if (deviceInfo.version != null && deviceInfo.version.substring(0,1).equals("2") == false) {
                // A version whose first character is not "2" tears the attempt down and shows the
                // problem dialog; for example, "1.3.0" fails while "2.0.1" and a null version go
                // on to the band check. The stop, detach and background disconnect happen before
                // the dialog appears.
                stopBleScan();
                disconnectBle();
                disconnectBleInBackground();
                
                if (problemFindDeviceDialog != null) {
                	problemFindDeviceDialog.show();
                }

            } else {

                if (connectedWifi != null && deviceInfo != null) {
                    // Phone is on a 2.4 GHz network
                    if (connectedWifi.frequency >= 2400 && connectedWifi.frequency <= 2500) {
                        openWifiPasswordPage();
                        return;
                    }

                    // Phone is on a 5 GHz network the camera model supports
                    if (connectedWifi.frequency >= 4900 && connectedWifi.frequency <= 5900
                    		&& matchedModel != null && matchedModel.supportsCode3(deviceInfo.version)) {
                        openWifiPasswordPage();
                        return;
                    }
                }

                if (bleManager != null) {
                    deviceLink.logMessage("BLE getApList");
                    // The answer arrives as MSG_AP_INFO and opens the Wi-Fi list page.
                    bleManager.requestApList();
                }
            }
        } else if (code == BleController.MSG_SERVICE_READY) {
            Logger.debug(logTag, "onDeviceRcv", "BLE_SERVICE_READY");
            deviceLink.logMessage("BLE_SERVICE_READY");

            // Second half of the connect path in connectSelectedDevice: once the service is ready,
            // the PIN typed at that moment is sent.
            String pinString = pinInput.getText().toString();
            if (bleManager != null) {
                deviceLink.logMessage("BLE unlockDevice");
                bleManager.authenticate(pinString);
            }
        } else if (code == BleController.MSG_AP_INFO) {
            Logger.debug(logTag, "onDeviceRcv", "BLE_RECEIVE_APINFO");
            deviceLink.logMessage("BLE_RECEIVE_APINFO");
            // data is cast to ApListParser, so any other type throws ClassCastException. The AP
            // list goes into shared data and the PIN into the new page's arguments under
            // "pincode".
            setData("BleApListData", ((ApListParser) data).getApList());
            Fragment wifiListFragment = new BleWifiListFragment();
            Bundle bundle = new Bundle();
            bundle.putString("pincode", pinInput.getText().toString());
            wifiListFragment.setArguments(bundle);
            pushFragment(wifiListFragment, "Wizard_BLE_SelectWifi");
        } else if (code == BleController.MSG_DISCONNECTED) {
            Action action = (Action)data;
            Logger.debug(logTag, "onDeviceRcv", "action=" + action);
            // On a disconnect the panel is closed and the cannot-connect dialog shown; its OK
            // button clears the PIN.
            if (progressDialog != null) {
            	progressDialog.onClose();
            }
            
            if (cannotConnectDialog != null) {
                Logger.debug(logTag, "onDeviceRcv", "BLE_DISCONNECT");
                deviceLink.logMessage("BLE_DISCONNECT");
            	cannotConnectDialog.show();
            }
        } else if (code == BleController.MSG_FAILED) {
            Logger.debug(logTag, "onDeviceRcv", "BLE_FAIL");

            // The listener is detached first. An Unlock failure means a wrong PIN, so only the PIN
            // dialog is shown; any other failure also drops the link before the cannot-connect
            // dialog.
            disconnectBle();
            Action action = (Action)data;
            if (action == Action.Unlock) {
                if (pinErrorDialog != null) {
                    deviceLink.logMessage("BLE_FAIL:PINCODE_ERROR");
                    pinErrorDialog.show();
                }
            } else {
                if (bleManager != null) {
                    bleManager.disconnect();
                }
                
                if (cannotConnectDialog != null) {
                    deviceLink.logMessage("BLE_FAIL:SETUP_BLE_ERROR");
                    cannotConnectDialog.show();
                }
            }
        }
    }
    
    /**
     * Used when the phone is already on a usable band; the page gets the PIN under the same
     * "pincode" key as the Wi-Fi list page.
     */
    void openWifiPasswordPage()
    {
        Fragment passwordFragment = new BleWifiPasswordFragment();
        Bundle bundle = new Bundle();
        bundle.putString("pincode", pinInput.getText().toString());
        passwordFragment.setArguments(bundle);
        pushFragment(passwordFragment, "Wizard_BLE_Input_Wifi_PW");
    }

    /**
     * Runs disconnect on a new thread and takes the controller from "BleCrrl", not from the field;
     * no controller stored means nothing is done.
     */
    void disconnectBleInBackground()
    {
        try
        {
            new Thread(new Runnable()
            {
                @Override
				public void run() 
                {

                	BleController bleCtrl =  (BleController) getData("BleCrrl");

                    if (bleCtrl != null) {
                    	bleCtrl.disconnect();
                    }
                }
            })
            .start();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Pausing stops any scan and detaches the listener but keeps the BLE link open.
     */
    @Override
    public void onPause() {
    	stopBleScan();
    	disconnectBle();
        super.onPause();
    }

    @Override
    public void onResume() {
        // Re-derives the OK state from the PIN length each time the page returns.
        if (pinInput.getText().toString().length() == 6) {
        	setOkEnabled(true);
        } else {
        	setOkEnabled(false);
        }
		super.onResume();
    }

	/**
	 * Called when the progress panel times out; the attempt is stopped and handled like a PIN
	 * failure.
	 */
	@Override
	public void onTimeout()
	{
		stopBleScan();
		disconnectBle();
		
		if (pinErrorDialog != null) {
			pinErrorDialog.show();
		}
	}

	/**
	 * Full teardown: drops the BLE link and sets "BleScanDevices" to null, so the next
	 * onCreateView finds no stored results and starts a new scan.
	 */
	@Override
	public void onDestroy()
	{
        stopBleScan();
        disconnectBle();

        if (bleManager != null) {
        	bleManager.disconnect();
        }

        if (scannedDevices != null) {
        	scannedDevices.clear();
        }

        setData("BleScanDevices", null);

        if (deviceNames != null) {
        	deviceNames.clear();
        }

        super.onDestroy();
	}
}
