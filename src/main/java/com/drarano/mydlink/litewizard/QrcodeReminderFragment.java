/*
 * Registers itself as a result listener on the host DialogHost in onCreateView and removes itself
 * in onDestroy, so scanner results reach onActivityResult. A scan result is split on commas,
 * checked against two stored lists of unsupported models, stored as QrCodeSettings, and matched
 * against the WizardData camera list. A match is saved as SelectDeviceData before PowerOnFragment
 * is pushed, because that page reads it. Dialogs built once in initDialogs handle a bad code, an
 * unmatched model and a missing camera.
 */
package com.drarano.mydlink.litewizard;


import com.drarano.mydlinkbaby.R;
import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.BaseFragment.BottomBarConfig;
import com.drarano.framework.ui.BaseFragment.BottomBarMode;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.framework.common.util.CommonUtils;
import com.drarano.framework.log.Logger;
import com.drarano.mydlink.litewizard.model.QrCodeSettings;
import com.drarano.mydlink.litewizard.model.SelectDeviceData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Offers QR setup. It either launches the scanner or goes to manual model selection, and the scan
 * comes back through onActivityResult.
 */
public class QrcodeReminderFragment extends WizardBase implements DialogHost.ActivityResultListener {
	
	final String TAG = "Wizard_QrcodeReminding";
	private CustomDialog invalidQrDialog;
	private CustomDialog unsupportedDialog;
	WizardData wizardData;
	WizardData.CameraModel matchedModel;
	QrCodeSettings qrData;
	private CustomDialog cameraLockedDialog;
	/**
	 * Kept so onDestroy unregisters from the same activity it registered with. The cast in
	 * onCreateView throws ClassCastException if the host is not a DialogHost.
	 */
	private Activity activity;
	
	// WPS, Ethernet, WiFi AP, PLC
	final int REQ_WPS = 2001;
	final int REQ_ETHERNET = 1002;
	final int REQ_WIFI_AP =1003;
	final int REQ_PLC =1004;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// finalStep is the value passed to setConnectionState when a scan is started.
		this.initialStep = 4;
		this.finalStep = 5;
		
		this.activity = getActivity();
		if (this.activity != null) {
			((DialogHost) this.activity).addListener(this); 
		}
		
		// Falls back to an empty WizardData when nothing of that type is stored; matchDevice then
		// loops over its cameras list.
		Object oData = getData("WizardLIBDataDef");
		if(oData!=null && oData instanceof WizardData)
			wizardData = (WizardData)oData;
		if(wizardData==null)
			wizardData = new WizardData();
		
		// Dialogs must exist before a button click or scan result can show them.
		initDialogs();
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	protected int getContentLayoutId() {
		return R.layout.qrcode_reminding;
	}
	@Override
	protected boolean isSplitLayoutAllowed() {
		return true;
	}

	@Override
	protected BarConfig createBarConfig() {
		getTitleBarConfig().title = getResources().getString(R.string.qr_setup);
		return getTitleBarConfig();
	}
	
	@Override
	protected BottomBarConfig getBottomBarConfig() {
		getBottomBarSettings().mode = BottomBarMode.BOTTOMBAR_BUTTON_LR;
		getBottomBarSettings().leftText = getResources().getString(R.string.no);
		getBottomBarSettings().rightText = getResources().getString(R.string.yes);
		return getBottomBarSettings();
	}
	
	private void initDialogs() {
		
		DialogHost dh = null;
		// If the activity is not a DialogHost, the cast throws and the method returns with all
		// three dialogs still null.
		try {
			dh = (DialogHost) this.getActivity();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		//shown when the device has no camera
		cameraLockedDialog = WizardUtils.showShortDialog( 
				dh, 
				getString(R.string.alert_button_ok), 
				"Camera failed", 
				getString(R.string.POP_QR_CAM_LOCKED), 
				new CustomDialog.ViewEventListener() {
					
					@Override
					public void onViewClick(View v) {
						cameraLockedDialog.cancel();
					}
					
					@Override
					public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
						
					}
					
					@Override
					public void onCheckedChange(CompoundButton btn, boolean isChecked) {
						
					}
				});
		
		// Both scan-failure dialogs act the same way and differ only in their message. The button
		// tag CODE_1701 opens manual selection, and CODE_1700 starts a new scan, whose result
		// comes back through onActivityResult.
		invalidQrDialog = WizardUtils.showDialog( 
				dh, 
				getString(R.string.manual), 
				getString(R.string.retry), 
				getString(R.string.reqnize_fail), 
				getString(R.string.reqnize_fail_desc), 
				new CustomDialog.ViewEventListener() {
					
					@Override
					public void onViewClick(View view) {

						invalidQrDialog.cancel();
						if((int)view.getTag() == CustomDialog.CODE_1701)
						{
							//go to manual page
							goManualPage();			
						}
						else if((int)view.getTag() == CustomDialog.CODE_1700)
						{
							//retry scanning
							com.google.zxing.integration.android.IntentIntegrator integrator = new com.google.zxing.integration.android.IntentIntegrator(QrcodeReminderFragment.this.getActivity());
							integrator.initiateScan(com.google.zxing.integration.android.IntentIntegrator.QR_CODE_TYPES);
						}
					}
					
					@Override
					public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
						
					}
					
					@Override
					public void onCheckedChange(CompoundButton btn, boolean isChecked) {
						
					}
				});
		
		unsupportedDialog = WizardUtils.showDialog( 
				dh, 
				getString(R.string.manual), 
				getString(R.string.retry), 
				getString(R.string.reqnize_fail), 
				getString(R.string.device_not_in_supporting_list), 
				new CustomDialog.ViewEventListener() {
					
					@Override
					public void onViewClick(View view) {
						
						unsupportedDialog.cancel();
						if((int)view.getTag() == CustomDialog.CODE_1701)
						{
							//go to manual page
							goManualPage();
						}
						else if((int)view.getTag() == CustomDialog.CODE_1700)
						{
							//retry scanning
							com.google.zxing.integration.android.IntentIntegrator integrator = new com.google.zxing.integration.android.IntentIntegrator(QrcodeReminderFragment.this.getActivity());
							integrator.initiateScan(com.google.zxing.integration.android.IntentIntegrator.QR_CODE_TYPES);
						}
					}
					
					@Override
					public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
						
					}
					
					@Override
					public void onCheckedChange(CompoundButton btn, boolean isChecked) {
						
					}
				});
	}
	
	@Override
	protected void onLeftClick() {
		goManualPage();
	}
    
	/**
	 * Overwrites OP_MODE with "manual" even after an earlier scan set "qrcode", so the later
	 * supports checks on PowerOnFragment use manual mode.
	 */
	private void goManualPage() {
		//go to manual model selection
		Logger.debug(TAG, "goManualPage", " click Manual to Wizard_SelectDeviceModel");
		deviceLink.logProgress(6);
		setData("OP_MODE", "manual");
		
		// next page setting
		Bundle bundle = new Bundle();
		bundle.putInt(WizardConstants.ARG_SETUP_TYPE, 2);
		
		Fragment f = new SelectDeviceModelFragment();
		f.setArguments(bundle);
		pushFragment(f, "Wizard_SelectDeviceModel");
	}
	
	@Override
	protected void onRightClick() {
		Logger.debug(TAG, "onBottomBarRightButtonClick", " check camera number");
		// A device without a camera gets the camera dialog instead of the scanner.
		if(Camera.getNumberOfCameras()>0)
		{
			Logger.debug(TAG, "onBottomBarRightButtonClick", " launch scan qr code activity");
			// Connection state and the "FromQRCode" flag are set before the scanner launches, so
			// they are already in place when the result arrives.
			setConnectionState(finalStep);
			setData("FromQRCode", true);
			 com.google.zxing.integration.android.IntentIntegrator integrator = new com.google.zxing.integration.android.IntentIntegrator(QrcodeReminderFragment.this.getActivity());
			 integrator.initiateScan(com.google.zxing.integration.android.IntentIntegrator.QR_CODE_TYPES);
		}
		else
		{
			Logger.debug(TAG, "onBottomBarRightButtonClick", " camera number == 0");
			cameraLockedDialog.show();
		}
	}
	
	@Override
	public void onDestroy() {
		if (this.activity != null) {
			((DialogHost) this.activity).removeListener(this);
		}
		
		super.onDestroy();
	}
	
	private CustomDialog downloadDialog;
	/**
	 * Replaces the "[name]" placeholder with msg, for example "[mydlink]". Both buttons dismiss
	 * the dialog and clear "WizardDeviceList". The right button also opens Url with ACTION_VIEW,
	 * and the catch stops a failed launch, such as no app to handle the link, from escaping the
	 * click.
	 */
	void showDownloadDialog(String msg, final String Url)
	{
		String s = getString(R.string.diff_app_require);
		if(s.contains("[name]"))
			s = s.replace("[name]", msg);
		
		downloadDialog = ((DialogHost)getActivity()).createTwoButtonDialog( 
				getString(R.string.alert_button_cancel), 
				getString(R.string.UI_BTN_DOWNLOAD), 
				getString(R.string.problem_find_device_title), 
				s, 
				new CustomDialog.ViewEventListener() {
					
					@Override
					public void onViewClick(View v) {
						if (v.getId() == R.id.buttonL) {
							downloadDialog.dismiss();
							setActivityData("WizardDeviceList", null);
						} else if (v.getId() == R.id.buttonR) {
							try {
								downloadDialog.dismiss();
								setActivityData("WizardDeviceList", null);
								
								Intent intent = new Intent(Intent.ACTION_VIEW);
					            intent.setData(Uri.parse(Url));
					            startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					
					@Override
					public void onItemClick2(AdapterView<?> parent, View view,
							int position, long id) {
						
					}
					
					@Override
					public void onCheckedChange(CompoundButton btn,
							boolean isChecked) {
						
					}
				}, 
				false);
		// swallow all keys so the dialog cannot be dismissed with back
		downloadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {  
	        public boolean onKey(DialogInterface dialog, int keyCode,
	                KeyEvent event) {
	            // Returning true consumes every key, Back included, so only the two buttons close
	            // the dialog.
	            return true; 
	        }  
	    });
		if (downloadDialog!= null)
		{
			downloadDialog.show();
		}
		
	}
	
	/**
	 * Checks the "id_unsupported_mydlink" map, then "id_unsupported_myhome". Each holds a "models"
	 * list and an "android" link. model arrives upper-cased, and each entry is upper-cased before
	 * comparing, so entry "abc-1" matches scan "abc-1,..." as "ABC-1". The first hit shows the
	 * download dialog and returns true. Any exception, such as a map with no "models" list,
	 * returns false.
	 */
	private boolean isUnsupportedModel(String model)
	{
		try
		{
			String msg = "";
			String Url = "";
			
			HashMap<String, Object> data = (HashMap<String, Object>)getDataManager().getData("id_unsupported_mydlink");
			
			if(data != null && data instanceof HashMap<?, ?> && data != null){
				ArrayList<String> models = (ArrayList<String>)data.get("models");
				Url = (String)data.get("android");
				for(String s : models){
					if(s.toUpperCase().equals(model))
					{
						msg = "[mydlink]";
						try {
							showDownloadDialog(msg, Url);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return true;
					}
				}
			}
			
			data = (HashMap<String, Object>)getDataManager().getData("id_unsupported_myhome");
			
			if(data != null && data instanceof HashMap<?, ?> && data != null){
				ArrayList<String> models = (ArrayList<String>)data.get("models");
				Url = (String)data.get("android");
				for(String s : models){
					if(s.toUpperCase().equals(model))
					{
						msg = "[mydlink Home]";
						try {
							showDownloadDialog(msg, Url);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return true;
					}
				}
			}
			return false;
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	String modelName = "";
	String deviceId = "";
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		com.google.zxing.integration.android.IntentResult scanResult = com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (scanResult != null) {
			String qrcodeResult = scanResult.getContents();
			Logger.debug(TAG, "onBaseActivityResult", " scan result =" + qrcodeResult);
			
			if(qrcodeResult != null){
				String[] strs = qrcodeResult.split(",");
				
				// Exactly five or six comma fields are accepted. Because split drops trailing
				// empty fields, "A,B,C,D,E," counts as five and leaves sixthValue unset.
				boolean isFormatCorrect = (strs.length == 6 || strs.length == 5);
				if(isFormatCorrect)
				{
					// For a listed unsupported model, isUnsupportedModel has already shown the
					// download dialog, and nothing further happens here.
					if(!isUnsupportedModel(strs[0].toUpperCase()))
					{	
						Logger.debug(TAG, "onBaseActivityResult", " (qr code format correct) and parse data");
						
						qrData = new QrCodeSettings();
						qrData.modelName = strs[0].toUpperCase();
						qrData.deviceId = strs[1];
						qrData.thirdValue = strs[2];
						qrData.fourthValue = strs[3];
						qrData.fifthValue = strs[4];
						qrData.convertedFourthValue = CommonUtils.convert(qrData.fourthValue);
						if(strs.length == 6)
							qrData.sixthValue = strs[5];
						
						// Stored before matching, so an unmatched scan still leaves
						// QRCODE_SETTINGS and OP_MODE "qrcode" in the wizard data.
						setData("QRCODE_SETTINGS", qrData);
								
						modelName = strs[0].toUpperCase();
						deviceId = strs[1];
						
						setData("OP_MODE", "qrcode");
						
						// matchDevice reads the modelName and deviceId fields assigned just above,
						// so those assignments must come first.
						matchDevice();
						if (matchedModel == null) {
							Logger.debug(TAG, "onBaseActivityResult", " not support model");
							unsupportedDialog.show();
						} else {
							Logger.debug(TAG, "onBaseActivityResult", " toNextPage Wizard_PowerOn");
							// Saved before the push because PowerOnFragment reads
							// "SelectDeviceData" when it builds its view.
							saveSelectDevice();
							pushFragment(new PowerOnFragment(),"Wizard_PowerOn");
						}
					}
				}
				else
				{ //qr code format incorrect
					Logger.debug(TAG, "onBaseActivityResult", " qr code format INcorrect");
					invalidQrDialog.show();
				}
			}
			else{
				Logger.error(TAG, "onBaseActivityResult", " qr code null");
			}
		}
	} 
	
	private void saveSelectDevice(){
		SelectDeviceData selectDevice = new SelectDeviceData();
		selectDevice.modelName = modelName;
		selectDevice.deviceId = deviceId;
		selectDevice.device = matchedModel;
		setData("SelectDeviceData", selectDevice);
	}
	
	private void matchDevice() {
		
		// Cleared first so a match from an earlier scan cannot survive. A camera matches when its
		// deviceType equals modelName ignoring case and sameGroup accepts the pair, and the first
		// such camera wins.
		matchedModel = null;
		for(int i=0;i<wizardData.cameras.size();i++){
			WizardData.CameraModel model = wizardData.cameras.get(i);
			if( model.deviceType.compareToIgnoreCase(modelName) ==0 
					&& model.sameGroup(modelName, deviceId)){
				matchedModel = model;
				break;
			}
		}
	}
	

}
