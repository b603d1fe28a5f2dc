/*
 * Shows a settings page with motion, sound and temperature detection entries for a cloud NVR
 * camera, and hides each entry whose code is missing from the device's feature codes. Tapping an
 * entry stores its code in currentSetting and asks the TunnelController for a connection.
 * onTunnelResult then builds or refreshes the CommandFacade from the returned endpoint and queries
 * the matching switch state. The query callbacks post that state to TriggerHandler, which stores
 * it with a TriggerRequest under a per-setting data key. setupView must run before any tap,
 * because it attaches the selector and fills in deviceInfo and the dialogs that later callbacks
 * use.
 */
package com.drarano.mydlink.cameranvr;


import com.drarano.mydlinkbaby.R;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.drarano.framework.log.Logger;
import com.drarano.framework.camera.CommandFacade;
import com.drarano.framework.camera.MotionDetectionController;
import com.drarano.framework.camera.SoundDetectionController;
import com.drarano.framework.camera.TempDetectionController;
import com.drarano.framework.http.ConnectionConfig;
import com.drarano.framework.nusp.model.CameraVendor;
import com.drarano.framework.core.tunnel.CameraSettings;
import com.drarano.framework.ui.BaseFragment;
import com.drarano.framework.ui.CallbackFragment;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.mydlink.cameranvr.base.NvrDeviceFragment;
import com.drarano.mydlink.cnvr.data.CloudNvrData;
import com.drarano.mydlink.cnvr.device.model.DeviceWithInfo;
import com.drarano.mydlink.cnvr.model.device.TriggerRequest;
import com.drarano.mydlink.cnvr.events.ResultCallback;
import com.drarano.mydlink.cnvr.events.TunnelController;
import com.drarano.mydlink.cnvr.snapshot.CloudRecordingUtils;
public class CloudEventTriggerPage extends NvrDeviceFragment implements ResultCallback {
	
	View view;
	private RelativeLayout motionItem, soundItem, tempItem;
	/**
	 * Latest tunnel endpoint, set on success and reset to null on failure; setupClient reads its
	 * host and ports.
	 */
	protected TunnelController.TunnelConfig connectInfo;
	/**
	 * Created on the first query and reused afterwards; each later query overwrites its host,
	 * ports, credentials, protocol and model.
	 */
	private CommandFacade client;
	/**
	 * Exists only when the NVR data carries camera settings; while it is null, requestTunnel does
	 * nothing.
	 */
	private TunnelController selector;
	private CustomDialog motionDialog, soundDialog;
	private CallbackFragment.BarConfig barConfig;
	/**
	 * Each value is both the tag kept in currentSetting and used as a message "what", and the
	 * feature code passed to containsCode in setupView.
	 */
	private int MOTION_REQUEST = 7, 
			SOUND_REQUEST = 11,
			TEMP_REQUEST = 18,
			SAVE_REQUEST = 99;
	/**
	 * The entry tapped last; onTunnelResult reads it when the tunnel answer arrives, so a second
	 * tap before that answer replaces the first.
	 */
	private int currentSetting;
	private CameraSettings deviceSetting;
	/**
	 * Built with the no-argument Handler constructor, so it delivers messages on the looper of the
	 * thread that creates this fragment; query callbacks post through it.
	 */
	private TriggerHandler handler = new TriggerHandler();
	private BaseFragment.BottomBarConfig bottomBarConfig;
	DeviceWithInfo deviceInfo;
	CloudNvrData cloudNvrData;
	
	@Override
	protected boolean showHeader() {
		return false;
	}

	@Override
	protected BaseFragment.BottomBarConfig getBottomBarConfig() {
		// Reuses one config object and refreshes its mode and label on every call.
		if(bottomBarConfig==null){
			bottomBarConfig = new BaseFragment.BottomBarConfig();
		}
		bottomBarConfig.mode = BaseFragment.BottomBarMode.BOTTOMBAR_ONLY_OK;
		bottomBarConfig.okText = getString(R.string.done);
		return bottomBarConfig;
	}

	@Override
	protected void onOkClick() {
		
		popFragment();
	}
	
	@Override
	public void popFragment() {
		// Detaches the tunnel selector before leaving, releasing the callback registered in
		// setupView.
		if(selector!=null){
			selector.detach();
		}
		super.popFragment();
	}

	@Override
	protected void onLeftClick() {

	}

	@Override
	protected void onRightClick() {

	}

	@Override
	protected void onLeftBarClick() {

	}

	@Override
	protected void onRightBarClick() {

	}

	@Override
	protected int getLayoutId() {
		
		return R.layout.cloud_event_trigger_setting;
	}

	@Override
	protected CallbackFragment.BarConfig createBarConfig() {
		if(barConfig==null){
			barConfig = new CallbackFragment.BarConfig();
		}
		barConfig.title = getString(R.string.event_trigger);
		return barConfig;
	}
		

	@Override
	protected void setupView() {
		view = getContentView();
		// deviceInfo is needed by every click listener, by the feature checks below and by
		// setupClient.
		deviceInfo = (DeviceWithInfo)getData("SAVE_DEVICE_INFO");
		Object dataObj = getData("CloudNVRDataDef");
		if (dataObj instanceof CloudNvrData){
			cloudNvrData=(CloudNvrData)dataObj;
		}
		// Requires "CloudNVRDataDef" to hold a CloudNvrData; otherwise cloudNvrData is null at
		// this call.
		deviceSetting = cloudNvrData.getCameraSettings();
		// Without camera settings no selector is attached, so the entries still show but tapping
		// them starts nothing.
		if(deviceSetting!=null){
			selector = new TunnelController();
			selector.attach(deviceSetting, this);	
		}
		applyBottomBarConfig(getBottomBarConfig());
		//get Item for Motion Detection and set listener	
		motionItem = (RelativeLayout) view.findViewById(R.id.item_motion);
		View.OnClickListener motionListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				currentSetting = MOTION_REQUEST;
				requestTunnel(deviceInfo);
			}
		};
		motionItem.setOnClickListener(motionListener);
		if(!CloudRecordingUtils.containsCode(MOTION_REQUEST, deviceInfo.info.getFeatures())) {
			motionItem.setVisibility(View.GONE);
		}
		
		soundItem = (RelativeLayout) view.findViewById(R.id.item_sound);
		View.OnClickListener soundListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				currentSetting = SOUND_REQUEST;
				requestTunnel(deviceInfo);
				
			}
		};
		soundItem.setOnClickListener(soundListener);
		if(!CloudRecordingUtils.containsCode(SOUND_REQUEST, deviceInfo.info.getFeatures())) {
			soundItem.setVisibility(View.GONE);
		}
		
		tempItem = (RelativeLayout) view.findViewById(R.id.item_temp);
		View.OnClickListener tempListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				currentSetting = TEMP_REQUEST;
				requestTunnel(deviceInfo);
				
			}
		};
		tempItem.setOnClickListener(tempListener);
		if(!CloudRecordingUtils.containsCode(TEMP_REQUEST, deviceInfo.info.getFeatures())) {
			tempItem.setVisibility(View.GONE);
		}
		
		// The dialogs are built last; onTunnelResult shows them when a tunnel request fails.
		createDialogs();
	}

	@Override
	protected void loadData() {

	}

	@Override
	public void onTunnelResult(boolean isSucc, TunnelController.TunnelConfig result) {
		try{
			if(isSucc) {
				connectInfo = result;
	
			} else {
				connectInfo = null;
			}
			// msg only labels the log line and stays empty when the tunnel fails.
			String msg="";
			if(isSucc) {
				if (currentSetting == SAVE_REQUEST) {
					msg="save Config";
				} else if (currentSetting == MOTION_REQUEST){
					msg="get Motion Detection";
					queryMotionSetting();
				} else if (currentSetting == SOUND_REQUEST) {
					msg="get Sound Detection";
					querySoundSetting();
				} else if (currentSetting == TEMP_REQUEST){
					msg="get Temp Detection";
					queryTempSetting();
				}
				
			}else{
				// A failed save returns before progress is hidden or anything is logged.
				if(currentSetting==SAVE_REQUEST){
					return;
				}
				showProgress(false, null);
				(currentSetting == MOTION_REQUEST ? motionDialog : soundDialog).show();
			}
			Logger.info("CloudEventTriggerSetting","", msg);
		}catch(Exception e){
			showProgress(false, null);
			Logger.error("CloudEventTriggerSetting", "", e.getMessage());
		}	
	}

	
	/**
	 * The controller reports -1 for an unknown state, which hides progress and stops. Any other
	 * index is posted with MOTION_REQUEST as what and the boxed index as obj, so progress stays
	 * visible until TriggerHandler hides it.
	 */
	private void queryMotionSetting() {
		setupClient();
        client.fetchMotionSwitch(new MotionDetectionController.MotionIndexListener() {
			
			@Override
			public void onIndex(int index) {
				if(index==-1){
					Logger.info("CloudEventTriggerSetting","getMotionDetectionSwitch", "unknown");
					showProgress(false, null);
				}else{
					handler.obtainMessage(MOTION_REQUEST,index).sendToTarget();	
				}
					
			}
		});	
	}
	
	/**
	 * Same flow as queryMotionSetting: -1 ends with progress hidden, and any other level goes to
	 * the handler tagged SOUND_REQUEST.
	 */
	private void querySoundSetting() {
		setupClient();
		client.fetchSoundSwitch(new SoundDetectionController.SoundLevelCallback() {
			
			@Override
			public void onLevel(int level) {
				if(level==-1){
					Logger.info("CloudEventTriggerSetting","getSoundDetectionSwitch", "unknown");
					showProgress(false, null);
				}else{
					handler.obtainMessage(SOUND_REQUEST,level).sendToTarget();
				}
				
			}
		});		
	}
	
	/**
	 * Same flow again; a state other than -1 is posted to the handler tagged TEMP_REQUEST.
	 */
	private void queryTempSetting() {
		setupClient();
		client.fetchTempSwitch(new TempDetectionController.ThermalSwitchCallback() {
			
			@Override
			public void onSwitchState(int state) {
				if(state==-1){
					Logger.info("CloudEventTriggerSetting","getTempDetectionSwitch", "unknown");
					showProgress(false, null);
				}else{
					handler.obtainMessage(TEMP_REQUEST,state).sendToTarget();
				}
				
			}
		});	
	}
	
	/**
	 * Needs connectInfo to be non-null, so it runs only after a successful tunnel result. Both
	 * branches end with the same settings: the endpoint's host and ports, the device password and
	 * the model derived from the feature codes. HTTPS-only is chosen when
	 * isCloudCapable(connectInfo) is true, otherwise HTTP-only.
	 */
	private void setupClient(){
		
		CameraVendor deviceModel = CloudRecordingUtils.modelFromCodes(deviceInfo.info.getFeatures());
		if(client == null) {
			ConnectionConfig config = new ConnectionConfig();
			config.host = connectInfo.host;
			config.httpPort = connectInfo.httpPort;
			config.httpsPort = connectInfo.httpsPort;
			config.username = "admin";
			config.password = deviceInfo.info.getPassword();

			if(CloudRecordingUtils.isCloudCapable(connectInfo)){
				config.protocol = ConnectionConfig.Protocol.ONLY_HTTPS;
			} else {
				config.protocol = ConnectionConfig.Protocol.ONLY_HTTP;
			}
			
			client = new CommandFacade(config, deviceModel);	
		
		} else {
			
			client.setHost(connectInfo.host);
			client.setHttpPort(connectInfo.httpPort);
			client.setHttpsPort(connectInfo.httpsPort);	
			client.setUsername("admin");
			client.setPassword(deviceInfo.info.getPassword());	
			if(CloudRecordingUtils.isCloudCapable(connectInfo)){
				client.setAuthType(ConnectionConfig.Protocol.ONLY_HTTPS);
			} else {
				client.setAuthType(ConnectionConfig.Protocol.ONLY_HTTP);
			}				
			client.setDeviceModel(deviceModel);
		}
		
		
	}
	
	/**
	 * Hides progress and packages the shared client, info and device into a TriggerRequest. It
	 * stores the switch state in fragment data and the request in activity data, both under the
	 * same per-setting key. A what value outside the three codes stores nothing, and exceptions
	 * are logged.
	 */
	class TriggerHandler extends Handler {
		
		
		@Override
		public void handleMessage(Message msg) {
			try {
				
				int what = msg.what;
				// obj is the Integer boxed by the query callback that posted this message.
				int switchState = (Integer)msg.obj;
				showProgress(false, null);			
				
				TriggerRequest data = new TriggerRequest();
				data.client = CloudEventTriggerPage.this.client;
				data.info = CloudEventTriggerPage.this.deviceInfo.info;
				data.device = CloudEventTriggerPage.this.deviceInfo.device;
				if (what == MOTION_REQUEST) {
					Logger.debug("CloudEventTriggerSetting", "goBackByTag", "nextto_motion");
					setData("CNVR_NextToMotionPage", Integer.valueOf(switchState));
					setActivityData("CNVR_NextToMotionPage", data);
				} else if(what == SOUND_REQUEST){
					Logger.debug("CloudEventTriggerSetting", "goBackByTag", "nextto_sound");
					setData("CNVR_NextToSoundPage", Integer.valueOf(switchState));
					setActivityData("CNVR_NextToSoundPage", data);
				} else if (what == TEMP_REQUEST){
					Logger.debug("CloudEventTriggerSetting", "goBackByTag", "nextto_temperature");				
					setData("CNVR_NextToTemperaturePage", Integer.valueOf(switchState));
					setActivityData("CNVR_NextToTemperaturePage", data);
				}
			}catch(Exception e) {
				Logger.error("CloudEventTriggerSetting","TiggerHandle", e.getMessage());
			}			
		}		
	}
	
	
	/**
	 * Casts the activity to DialogHost, so the hosting activity must implement it. Both dialogs
	 * have one button and only dismiss themselves. The motion dialog shows the retry message, the
	 * other shows the restart message.
	 */
	private void createDialogs() {

		DialogHost host = (DialogHost)getActivity();
		
		motionDialog = host.createOneButtonDialog(getString(R.string.ok), 
				getString(R.string.failed_title),
				getString(R.string.connection_failed_retry), 
				new CustomDialog.ViewEventListener() {
			
			@Override
			public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
			}
			
			@Override
			public void onViewClick(View v) {
				
				motionDialog.dismiss();
			}
			
			@Override
			public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
			}
		}, false);
		
		soundDialog = host.createOneButtonDialog(getString(R.string.ok), 
				getString(R.string.failed_title),
				getString(R.string.connection_failed_restart), 
				new CustomDialog.ViewEventListener() {
			
			@Override
			public void onItemClick2(AdapterView<?> parent, View view, int position, long id) {
			}
			
			@Override
			public void onViewClick(View v) {
				soundDialog.dismiss();
			}
			
			@Override
			public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
			}
		}, false);
	}
	
	/**
	 * Progress is shown before the request so it covers the wait. onTunnelResult failures, -1
	 * query results or TriggerHandler hide it later. With no selector, nothing is shown or
	 * requested.
	 */
	public void requestTunnel(DeviceWithInfo info) {
		try {
			if (selector != null) {
				showProgress(true, null);
				selector.requestTunnel(info);
			}

		} catch (Exception e) {
			Logger.info("CloudEventTriggerSetting", "getIpPortByMydlinkNo", e.getMessage());
		}
	}
}
