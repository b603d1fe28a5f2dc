/*
 * Presents a list screen for switching camera motion detection and recording by motion, fills it
 * from the camera, and writes edits back on Apply. onCreateView calls loadSettings, which requests
 * the motion parameters and a thumbnail in parallel; whichever answer arrives second posts
 * MOTIONMODE to the handler, which then loads the recording status (when supported) and rebuilds
 * the rows. Row clicks edit the shared CameraConfig fields in place, and isChanged compares them
 * with the baseline fields to show or hide the Cancel/Apply bar. onRightClick sends the record
 * info and then the motion settings, and SAVE_SUCCESS is posted once both report saved, or once
 * motion alone reports saved when recording is unsupported. onLeftClick and resetSettings copy the
 * baseline back.
 */
package com.drarano.mydlink.fragment;


import com.drarano.mydlinkbaby.R;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListAdapter;

import com.drarano.connection.ApiFactory;
import com.drarano.framework.camera.BitmapController;
import com.drarano.framework.camera.CommandFacade;
import com.drarano.framework.camera.MotionDetectionController;
import com.drarano.framework.camera.RecordInfo;
import com.drarano.framework.camera.RecordingController;
import com.drarano.framework.http.Result;
import com.drarano.framework.nusp.model.CameraVendor;
import com.drarano.framework.nusp.model.CameraModels.ModelInfo;
import com.drarano.framework.util.analytics.AnalyticsTracker;
import com.drarano.framework.log.Logger;
import com.drarano.framework.ui.BaseListFragment;
import com.drarano.framework.ui.CallbackFragment;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.BaseFragment.BottomBarConfig;
import com.drarano.framework.ui.BaseFragment.BottomBarMode;
import com.drarano.framework.ui.control.ItemEventListener;
import com.drarano.framework.ui.control.ItemInfo;
import com.drarano.framework.ui.control.ItemInfo.EventType;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.LoadingDialogs;
import com.drarano.mydlink.common.ControlListAdapter;
import com.drarano.mydlink.common.ItemModel;
import com.drarano.mydlink.common.WaitViewHelper;
import com.drarano.mydlink.model.AppState;
import com.drarano.mydlink.model.CameraConfig;
import com.drarano.mydlink.model.MessageType;
import com.drarano.mydlink.model.ViewState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MotionDetectionFragment extends BaseListFragment {
	/**
	 * Tag passed to Logger calls here and from the static handler class.
	 */
	private static String TAG="CamMotionDetection";
	
	/**
	 * String flags written into RecordInfo's by-motion and by-sound fields.
	 */
	private final String valueOn="1";
	private final String valueOff="0";
	
	private AppState cameraData;
	private ViewState device;
	/**
	 * Working copy edited by the rows: wifiChannel is the motion switch (1 on), sdStatus the
	 * sensitivity, deviceName the mask, flipped the record enable, volume the record-by-motion
	 * value, and ledOn a dirty flag read by isChanged.
	 */
	private CameraConfig settings;
	private CommandFacade api;
	private ModelInfo capability;
	private ControlListAdapter adapter;
	private List<ItemInfo>items=null;	
	private CustomDialog alertDialog;
	private BottomBarConfig bottomBarInfo;
	
	/**
	 * Set by popFragment so that confirming the reset dialog also leaves the screen; cleared when
	 * the dialog is cancelled.
	 */
	private boolean cancelRequested=false;
	/**
	 * Set in onPause and cleared on save; together with settingsLoaded it makes loadSettings keep
	 * the edited values instead of re-reading the camera.
	 */
	private boolean paused=false;
	/**
	 * These two flags form a handshake between the motion-parameter and thumbnail callbacks, so
	 * that MOTIONMODE is posted by whichever finishes last.
	 */
	private boolean thumbnailLoaded=false;
	private boolean settingsLoaded=false;
	private boolean hasChanges=false;
	
	/**
	 * Baseline read from the camera, used by isChanged and restored by resetSettings; the
	 * handler's SAVE_SUCCESS branch refreshes it after a save.
	 */
	private boolean motionWasEnabled=false;
	private int originalRecordValue=0;
	private int sensitivity=30;
	private String motionMask="";
	
	/**
	 * Completion flags for the two save requests; both are cleared on SAVE_FAIL, SAVE_SUCCESS and
	 * reset so the next Apply waits for fresh answers.
	 */
	private boolean motionSaved=false;
	private boolean recordSaved=false;
	private boolean supportsRecording=false;
	private boolean originalRecording=false;
	
	/**
	 * Allows the default sensitivity of 30 to be applied only once per edit session; save and
	 * reset set it back to true.
	 */
	private boolean firstEnable=true;
	/**
	 * Mirror the two switches as 0 or 1 so that onRightClick can pick which record flags to send.
	 */
	private int motionMode=0;
	private int recordMode=0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Expects shared data under "id_camera_data"; the device, config and command facade are
		// all taken from it.
		cameraData=(AppState)getData("id_camera_data");
		device=cameraData.getDevice();
		settings=cameraData.getConfig();
		api=ApiFactory.getInstance().getCommandFacade(device.getMacAddress());
		capability=device.modelInfo;
		// The alternate model info replaces the primary one when the device asks for it, and every
		// capability check below reads capability.
		if(device.usesAlternateModelInfo()){
			capability=device.alternateModelInfo;
		}
		// The recording row and the record-status round trip exist only for models that are
		// recordable and do not hide recording.
		if(capability.recordable){
			if(capability.recordHidden==false){
				supportsRecording=true;
			}
		}
		View view= super.onCreateView(inflater, container, savedInstanceState);	
		if(bottomBarInfo==null){
			bottomBarInfo=new BottomBarConfig();
		}
		bottomBarInfo.mode=BottomBarMode.BOTTOMBAR_BUTTON_LR;
		bottomBarInfo.leftText=getString(R.string.cancel);
		bottomBarInfo.rightText=getString(R.string.apply);
		// Motion and record modes are read from settings after loadSettings; the camera answers
		// arrive later and rebuild the rows through the handler.
		loadSettings();
		if(this.settings.wifiChannel==1){
			this.motionMode=1;
		}
		else{
			this.motionMode=0;
		}
		// Record mode is 1 only when recording is enabled and the by-motion value is 1, the same
		// test buildItems uses for the switch icon.
		if(this.settings.flipped && this.settings.volume==1){
			this.recordMode=1;
		}
		else{
			this.recordMode=0;
		}
		return view;
	}

	@Override
	protected ListAdapter createAdapter() {
		// The adapter and its list are created once; later calls reattach the listener and refill
		// the same list in place.
		if(adapter==null){
			this.items=new ArrayList<ItemInfo>();
			adapter=new ControlListAdapter(this.getActivity(), items);
		}
		adapter.setEventListener(new ControlClickListener());
		buildItems();
		return adapter;
	}
	
	private void buildItems(){
		items.clear();
		boolean isHR=cameraData.isNightModeOn();
		// Night mode shifts every row's first ItemInfo argument by one and removes the list
		// dividers.
		int start=isHR?1:0;
		if(start==1){
			getListView().setDivider(null);
			getListView().setDividerHeight(0);
		}
		// Motion detection switch
		ItemModel itemModel=new ItemModel();
		if(capability!=null && capability.pirSensor){
			itemModel.setTitle(getString(R.string.IPCAMSETMDROOTVC_TITLE_ROW_ENABLE_PIR));
		}else{
			itemModel.setTitle(getString(R.string.motion_detection));
		}
		itemModel.setDetail("");
		if(this.settings.wifiChannel==1){
			itemModel.setRightIconRes(R.drawable.switch_on);
		}else{
			itemModel.setRightIconRes(R.drawable.switch_off);					
		}
		itemModel.setDividerVisible(false);
		// Extras 0 to 3 tag the rows in order: motion switch, details header, active-area link and
		// recording switch.
		ItemInfo firstItem=new ItemInfo(start+4,itemModel);
		firstItem.setExtra(Integer.valueOf(0));
		items.add(firstItem);
		// With motion off only the switch row is built, so turning motion off removes the other
		// three rows.
		if(this.settings.wifiChannel==1){
			itemModel=new ItemModel();
			itemModel.setTitle(getString(R.string.details));
			itemModel.setEnabled(false);
			ItemInfo detailItem=new ItemInfo(start+0,itemModel);
			detailItem.setExtra(Integer.valueOf(1));
			items.add(detailItem);
			itemModel=new ItemModel();
			itemModel.setTitle(getString(R.string.camrea_setting_active_area)); 
			itemModel.setDetail("");
			itemModel.setRightIconRes(R.drawable.online_setup_prev_button);					
			itemModel.setDividerVisible(false);
			ItemInfo middleItem=new ItemInfo(start+4,itemModel);
			middleItem.setExtra(Integer.valueOf(2));
			items.add(middleItem);
			if(supportsRecording){
				// Recording by motion switch
				itemModel=new ItemModel();
				if(capability!=null && capability.pirSensor){
					itemModel.setTitle(getString(R.string.recording_by_md_pir));
				}else{
					itemModel.setTitle(getString(R.string.recording_by_md));
				}
				itemModel.setDetail("");
				// Same on-test as recordMode: flipped true and volume equal to 1.
				if(this.settings.flipped==true && this.settings.volume==1){
					itemModel.setRightIconRes(R.drawable.switch_on);
				}else{
					itemModel.setRightIconRes(R.drawable.switch_off);					
				}
				itemModel.setDividerVisible(false);
				ItemInfo lastItem=new ItemInfo(start+4,itemModel);
				lastItem.setExtra(Integer.valueOf(3));
				items.add(lastItem);
			}
		}
	}
	
	/**
	 * Skipped when the view is re-created after onPause once settings were loaded, so values
	 * edited in this session survive.
	 */
	private void loadSettings(){
		if(this.paused && this.settingsLoaded){
			// Already loaded before pausing; keep the current values
		}else{
			if(this.api!=null){
				// The motion baseline comes from the cached config, not from the camera answer
				// below.
				if(this.settings.wifiChannel==1){
					this.motionWasEnabled=true;
				}
				else{
					this.motionWasEnabled=false;
				}
				// The wait view times out after WaitViewHelper.waitTimeoutMs, and the timeout is
				// turned into a WaitView_Timeout message.
				WaitViewHelper.showWaitViewWithCallback(getActivity(), true, getString(R.string.progressLoadSettings), 
						WaitViewHelper.waitTimeoutMs, new LoadingDialogs.TimeoutListener(){
					@Override
					public void onTimeout() {
						handler.sendMessage(handler.obtainMessage(0,MessageType.WaitView_Timeout));
					}
				});				
				// The motion and bitmap requests run in parallel; a null map still posts
				// MOTIONMODE so the wait view closes, but settingsLoaded stays false.
				api.getMotionDetection(new MotionDetectionController.MotionMapListener(){
					@Override
					public void onMap(Map<String, String> map) {					
						if(map==null){
							Logger.info(TAG, "getMotionDetection", "return null");
							//Update UI
							handler.sendMessage(handler.obtainMessage(0,MessageType.MOTIONMODE));
						}
						else{
							// Each value is looked up under two key names in turn, covering both
							// parameter schemes the save path writes.
							String mask=map.get(MotionDetectionController.MASK_PARAM);
							if(mask==null){
								mask=map.get(MotionDetectionController.MOTION_BLOCK_SET_KEY);
							}
							if(mask!=null){
								settings.deviceName=mask;
								motionMask=mask;
							}
							String sensitivity=map.get(MotionDetectionController.SENSITIVITY_PARAM);
							if(sensitivity==null){
								sensitivity=map.get(MotionDetectionController.MOTION_SENSITIVITY_KEY);
							}
							if(sensitivity!=null){
								settings.sdStatus=Integer.valueOf(sensitivity);
								MotionDetectionFragment.this.sensitivity=Integer.valueOf(sensitivity);
							}
							// If the thumbnail has not arrived yet, the bitmap callback posts
							// MOTIONMODE instead, because settingsLoaded is true by then.
							if(thumbnailLoaded){
								//Update UI
								handler.sendMessage(handler.obtainMessage(0,MessageType.MOTIONMODE));
							}
							settingsLoaded=true;
						}
					}
				});
				//Load Bitmap
				api.getBitmap(new BitmapController.BitmapListener(){
					@Override
					public void onBitmap(Bitmap bitmap) {
						Logger.info(TAG, "getBitmap", "GetBitmapSuccess");
						// On error the stored thumbnail is set to null, and either outcome counts
						// as loaded for the handshake.
						setData("id_camera_thumnail", bitmap);
						if(settingsLoaded){
							//Update UI
							handler.sendMessage(handler.obtainMessage(0,MessageType.MOTIONMODE));
						}
						thumbnailLoaded=true;
					}	
					@Override
					public void onError() {
						Logger.info(TAG, "getBitmap", "GetBitmapFail");
						setData("id_camera_thumnail", null);
						if(settingsLoaded){
							//Update UI
							handler.sendMessage(handler.obtainMessage(0,MessageType.MOTIONMODE));
						}
						thumbnailLoaded=true;
					}
				});
			}
		}
	}

	/**
	 * Reads the camera's recording state into settings and sets the recording baseline, then posts
	 * RECORDSUCCESS or RECORDFAIL to rebuild the rows.
	 */
	private void loadRecordStatus(){
		api.getRecordingStatus(new RecordingController.RecordInfoCallback(){
			@Override
			public void onRecordInfo(RecordInfo info) {
				if(info!=null){
					try{
						setData("id_camera_recordinfo", info);		
						settings.flipped=info.isRecordEnable();
						originalRecording=settings.flipped;
						// Record-by-motion and record-by-sound values are parsed only when the
						// model reports support for each.
						if(capability.recordLevelSupport){
							if(capability.recordLevelSupport){
								if(info.getByMotion()!=null){
									settings.volume=Integer.valueOf(info.getByMotion());
									originalRecordValue=settings.volume;
								}
							}
						}
						if(capability.soundRecordSupport){
							if(capability.soundRecordSupport){
								if(info.getBySound()!=null){
									settings.saturation=Integer.valueOf(info.getBySound());
								}
							}
						}
						//Update UI
						handler.sendMessage(handler.obtainMessage(0,MessageType.RECORDSUCCESS));
					}catch(Exception e){
						e.printStackTrace();
						Logger.error(TAG, "getRecordingStatus", e.getMessage());
					}
				}else{
					// With no record info, the current config values become the baseline, so
					// isChanged starts from them.
					originalRecordValue=settings.volume;
					originalRecording=settings.flipped;
					handler.sendMessage(handler.obtainMessage(0,MessageType.RECORDFAIL));
				}
			}    			
		});
	}
	
	/**
	 * The handler keeps only a weak reference, so queued messages do not keep a destroyed fragment
	 * alive; it switches on msg.obj, so the what values passed by senders are not read.
	 */
	private final MotionHandler handler=new MotionHandler(this);
	private static class MotionHandler extends Handler{
		private final WeakReference<MotionDetectionFragment> fragmentRef;
		public MotionHandler(MotionDetectionFragment fragment) {
			this.fragmentRef =new WeakReference<MotionDetectionFragment>(fragment);
		}
		
		@Override
		public void handleMessage(Message msg) {
			try{
				MotionDetectionFragment fragment=this.fragmentRef.get();
				if(fragment!=null){
					switch((MessageType)msg.obj){
					case MOTIONMODE:
						// Continues the load chain: fetch the record status when supported,
						// otherwise close the wait view now.
						if(fragment.supportsRecording){
							fragment.loadRecordStatus();
						}else{
							WaitViewHelper.showWaitViewWithCallback(fragment.getActivity(), false, "", 0, null);
						}
						break;
					case RECORDFAIL:
					case RECORDSUCCESS:
						// Rows are rebuilt after the record status arrives, so the recording
						// switch shows the camera's state.
						fragment.buildItems();
						fragment.adapter.notifyDataSetChanged();
						WaitViewHelper.showWaitViewWithCallback(fragment.getActivity(), false, "", 0, null);
						break;
					case SAVE_FAIL:
						// Both save flags are cleared so the next Apply must again hear from both
						// requests.
						fragment.motionSaved=false;
						fragment.recordSaved=false;
						WaitViewHelper.showWaitViewWithCallback(fragment.getActivity(), false, "", 0, null);	
						fragment.showAlert(fragment.getString(R.string.warning), fragment.getString(R.string.push_notification_error_msg));
						break;
					case SAVE_SUCCESS:
						WaitViewHelper.showWaitViewWithCallback(fragment.getActivity(), false, "", 0, null);	
						// The analytics event records the saved switch state as "1" or "0", under
						// PIR or plain motion names.
						if(fragment.settings.wifiChannel==1){
							fragment.motionWasEnabled=true;
							if(fragment.capability!=null&&fragment.capability.pirSensor){
								AnalyticsTracker.getInstance(fragment.getActivity())
								.sendEvent("MDPIR_Main","MDPIR_Switch","1",1L);
							}else{
								AnalyticsTracker.getInstance(fragment.getActivity())
								.sendEvent("MD_Main","MD_Switch","1",1L);
							}
						}
						else{
							fragment.motionWasEnabled=false;
							if(fragment.capability!=null && fragment.capability.pirSensor){
								AnalyticsTracker.getInstance(fragment.getActivity())
								.sendEvent("MDPIR_Main","MDPIR_Switch","0",1L);
							}else{
								AnalyticsTracker.getInstance(fragment.getActivity())
								.sendEvent("MD_Main","MD_Switch","0",1L);
							}
						}
						//Update view status info
						fragment.settings.ledOn=false;
						fragment.originalRecordValue=fragment.settings.volume;
						fragment.originalRecording=fragment.settings.flipped;
						fragment.sensitivity=fragment.settings.sdStatus;
						fragment.motionMask=fragment.settings.deviceName;
						fragment.motionSaved=false;
						fragment.recordSaved=false;
						fragment.paused=false;
						fragment.hasChanges=false;
						fragment.firstEnable=true;
						fragment.applyBottomBarConfig(null);
						break;
					case WaitView_Timeout:
						fragment.showAlert(fragment.getString(R.string.warning), fragment.getString(R.string.TimeOut));
						break;
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				Logger.error(TAG, "mActionHandler", "Exception: "+e.getMessage());
			}
			super.handleMessage(msg);
		}		
	}
	
	private void showAlert(String title,String message){
		// Only one alert is shown at a time; a message that arrives while an alert is open is not
		// shown.
		if(alertDialog==null || !alertDialog.isShowing()){
			alertDialog=((DialogHost)this.getActivity()).createOneButtonDialog(getString(R.string.alert_button_ok),
					title, message, 
					new CustomDialog.ViewEventListener(){
				@Override
				public void onViewClick(View v) {
					int buttonId = (Integer) v.getTag();
		        	// The OK button is recognised by its Integer tag matching
		        	// CustomDialog.CODE_1702.
		        	if(buttonId==CustomDialog.CODE_1702){
		        		alertDialog.dismiss();
		        	}           	
				}
				@Override
				public void onCheckedChange(CompoundButton v, boolean isChecked) {
				}
				@Override
				public void onItemClick2(AdapterView<?> parent, View v,
						int position, long id) {							
				}
			}, false);
	    	alertDialog.show();
		}
	}
	@Override
	public void onRefresh() {
		
	}
	
	@Override
	protected boolean isRefreshable() {
		return false;
	}

	@Override
	protected boolean showHeader() {
		return false;
	}
	
	/**
	 * Returns null; the Cancel/Apply bar is passed through applyBottomBarConfig from the click and
	 * resume handlers instead.
	 */
	@Override
	protected BottomBarConfig getBottomBarConfig(){
		return null;
	}

	@Override
	protected void onOkClick() {

	}
	
	/**
	 * Handles right-image clicks on the motion switch (id 0) and the recording switch (id 3), and
	 * any event on the active-area row (id 2).
	 */
	private class ControlClickListener implements ItemEventListener{
		@Override
		public void onItemEvent(EventType eventType, int id, Object data) {
			ItemInfo item=adapter.findItemById(id);
			if(item!=null){
				ItemModel model=(ItemModel)item.getData();
				if(model!=null){
					if(id==0){
						if(eventType==EventType.EVENT_IMG_RIGHT_CLICK){
							// hasChanges is cleared and then recomputed from isChanged, so
							// toggling back to the baseline hides the Apply bar.
							hasChanges=false;
							// The current icon decides the direction of the toggle, and the config
							// field and mode follow it.
							if(model.getRightIconRes()==R.drawable.switch_off) {
								model.setRightIconRes(R.drawable.switch_on);
								settings.wifiChannel=1;
								motionMode=1;
							}
							else {
								model.setRightIconRes(R.drawable.switch_off);
								settings.wifiChannel=0;
								motionMode=0;
							}
							// First switch-on of a previously disabled detection uses the default sensitivity
							if(firstEnable){
								if(!motionWasEnabled && settings.wifiChannel==1){
									firstEnable=false;
									settings.sdStatus=30;
								}
							}
							//Check for changed
							if(isChanged()){
								hasChanges=true;
							}
							// applyBottomBarConfig gets bottomBarInfo while there are unsaved changes and null
							// otherwise.
							if(hasChanges){
								applyBottomBarConfig(bottomBarInfo);							
							}else{
								applyBottomBarConfig(null);
							}
							// The rows are rebuilt because the motion state decides which rows
							// exist.
							buildItems();
							adapter.setItems(items);
						}
					}
					else if(id==2){
						pushFragment(new ActiveAreaFragment(), "CamMotionActiveArea");		
					}else if(id==3){
						if(eventType==EventType.EVENT_IMG_RIGHT_CLICK){
							// Record info is shared under "id_camera_recordinfo" and is created
							// empty when the status was never loaded.
							RecordInfo record=(RecordInfo)getData("id_camera_recordinfo");
							hasChanges=false;
							if(record==null){
								record=new RecordInfo();
								setData("id_camera_recordinfo", record);
							}
							if(model.getRightIconRes()==R.drawable.switch_off) {
								record.setByMotion(valueOn);
								record.setBySound(valueOff);
								settings.volume=1;
								settings.flipped=true;
								recordMode=1;
							}
							else {
								record.setByMotion(valueOff);
								settings.volume=0;
								// Turning the switch off restores the camera's original enable
								// state. Example: with originalRecording false, on then off leaves
								// flipped false and volume 0, so isChanged reports nothing and the
								// bar hides.
								settings.flipped=originalRecording;
								recordMode=0;
							}
							//Check for changed
							if(isChanged()){
								hasChanges=true;
							}
							if(hasChanges){
								applyBottomBarConfig(bottomBarInfo);							
							}else{
								applyBottomBarConfig(null);
							}
							buildItems();
							adapter.setItems(items);
						}
					}
				}
			}
			
		}
	}
			
	@Override
	protected void onLeftClick() {
		if(alertDialog!=null && alertDialog.isShowing()){
			alertDialog.dismiss();
		}
		alertDialog=((DialogHost)this.getActivity()).createTwoButtonDialog(getString(R.string.cancel),
				getString(R.string.ok), null,getString(R.string.resetAlert), 
				new CustomDialog.ViewEventListener(){
			@Override
			public void onViewClick(View v) {
				int buttonId = (Integer) v.getTag();
	        	// CODE_1701 keeps editing and cancels any pending exit; CODE_1700 resets to the
	        	// baseline and leaves the screen if the dialog came from popFragment.
	        	if(buttonId==CustomDialog.CODE_1701){
	        		cancelRequested=false;
	        		alertDialog.dismiss();
	        	}else if(buttonId==CustomDialog.CODE_1700){
	        		applyBottomBarConfig(null);
					resetSettings();
					buildItems();
					adapter.setItems(items);
					alertDialog.dismiss();
					if(cancelRequested){
						popFragment();
					}
	        	}           	
			}
			@Override
			public void onCheckedChange(CompoundButton v, boolean isChecked) {
			}
			@Override
			public void onItemClick2(AdapterView<?> parent, View v,
					int position, long id) {
			}
		}, false);
    	alertDialog.show();
    	// onKey returns true for every key, so the dialog consumes all keys; back only dismisses
    	// it and cancels the pending exit.
    	alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				if(keyCode==KeyEvent.KEYCODE_BACK){
					cancelRequested=false;
					alertDialog.dismiss();
				}
				return true;
			}
		});
	}

	@Override
	protected void onRightClick() {
		WaitViewHelper.showWaitViewWithCallback(getActivity(), true, getString(R.string.saving), 
				WaitViewHelper.waitTimeoutMs, new LoadingDialogs.TimeoutListener(){
			@Override
			public void onTimeout() {
				handler.sendMessage(handler.obtainMessage(0,MessageType.WaitView_Timeout));
			}
		});
		ItemInfo item=adapter.findItemById(0);
		if(item!=null){
			ItemModel model=(ItemModel)item.getData();
			if(model!=null){
				boolean moOn=false;
				// The motion state sent is read from the switch icon of row 0, and a zero mask is
				// normalised only when motion is on.
				if(model.getRightIconRes()==R.drawable.switch_on){
					moOn=true;
					normalizeMask();
				}
				// SetSDcardRecordInfo
				if(supportsRecording){
					RecordInfo record=(RecordInfo)getData("id_camera_recordinfo");
					if(record!=null){
						// With motion off, by-motion, continuous and schedule recording are
						// cleared; recording stays enabled only if the model supports sound
						// recording, by-sound is "1" and recording was enabled.
						if(motionMode==0){
							if(capability.soundRecordSupport){
								if(record.getBySound()!=null){
									if(record.getBySound().equals("1") && record.isRecordEnable()){
										record.setBySound(valueOn);
										record.setRecordEnable(true);
									}
									else{
										record.setBySound(valueOff);
										record.setRecordEnable(false);
									}
								}
								else{
									record.setRecordEnable(false);
								}
							}
							else{
								record.setRecordEnable(false);
							}
							record.setByMotion(valueOff);
							record.setContinuous(valueOff);
							record.setSchedule(false);
							
							settings.volume=0;
							settings.flipped=originalRecording;
							
						}else{
							// Motion and recording both on: record by motion only, with sound,
							// continuous and schedule off.
							if(motionMode==1 && recordMode==1){							
								record.setByMotion(valueOn);
								record.setBySound(valueOff);
								record.setContinuous(valueOff);
								record.setRecordEnable(true);
								record.setSchedule(false);
						
							}else if(motionMode==1 && recordMode==0){
								if("1".equals(record.getBySound())){
									record.setBySound(valueOn);
									record.setByMotion(valueOff);
									if(record.isRecordEnable()){
										record.setRecordEnable(true);
									}else{
										record.setRecordEnable(false);
									}
								}else if("0".equals(record.getBySound())){
									record.setBySound(valueOff);
									record.setByMotion(valueOff);
									record.setRecordEnable(false);
								}
								record.setContinuous(valueOff);
								record.setSchedule(false);
							}
						
						}

						// The record query string is sent with the SD and USB targets appended.
						String command = record.toQueryString() + "&toSD=1"+"&toUSB=1";
						Log.i("tag","setSDcardRecordInfo = "+command);
						api.setSdCardRecordInfo(command, new RecordingController.RecordInfoCallback() {
				
							@Override
							public void onRecordInfo(RecordInfo info) {
								// A null info falls back to the cached response of
								// CMD_SET_RECORD_INFO, where status 200 counts as success.
								if(info==null){
									Result success = api.getCachedResponse(CommandFacade.CMD_SET_RECORD_INFO);	
									if(success!=null && success.status==200){
										handler.sendMessage(handler.obtainMessage(1,MessageType.SAVE_SUCCESS));
									}else{
										handler.sendMessage(handler.obtainMessage(0,MessageType.SAVE_FAIL));
									}
								}else{
									Logger.info(TAG, "onBottomBarRightButtonClick", "setSDcardRecordInfo success: ByMotion = " + info.getByMotion());
									recordSaved=true;
									if (motionSaved && recordSaved) {
										handler.sendMessage(handler.obtainMessage(1,MessageType.SAVE_SUCCESS));								
									}
								}
							}
						});
					}else{
						// Without record info nothing is sent, so recording counts as saved and
						// the motion answer alone can complete the save.
						recordSaved=true;
					}
				}
				try {
					// Waits 500 ms on the calling thread between the record request and the motion
					// request.
					Thread.sleep(500);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// SetMotionDetection
				if(capability!=null && capability.pirSensor){
					Map<String,Object> params = new HashMap<String,Object>();
					if(moOn){
						if(device.getVendor() == CameraVendor.ALPHA){
							params.put(MotionDetectionController.MOTION_ENABLE_KEY, MotionDetectionController.ONE_VALUE);
							params.put(MotionDetectionController.MOTION_SENSITIVITY_KEY, ""+settings.sdStatus);
							params.put(MotionDetectionController.MOTION_BLOCK_SET_KEY, settings.deviceName);
						}else{
							params.put(MotionDetectionController.ENABLE_PARAM, MotionDetectionController.YES_VALUE);
							params.put(MotionDetectionController.SENSITIVITY_PARAM, ""+settings.sdStatus);
							params.put(MotionDetectionController.MASK_PARAM, settings.deviceName);
							params.put(MotionDetectionController.PIR_PARAM, MotionDetectionController.YES_VALUE);
						}
					}else{
						if(device.getVendor() == CameraVendor.ALPHA){
							params.put(MotionDetectionController.MOTION_ENABLE_KEY, MotionDetectionController.ZERO_VALUE);
						}else{
							params.put(MotionDetectionController.ENABLE_PARAM, MotionDetectionController.NO_VALUE);
							params.put(MotionDetectionController.PIR_PARAM, MotionDetectionController.NO_VALUE);
						}
					}
					api.setMotionDetectionParams(params,new MotionDetectionController.MotionDetectionListener(){
						@Override
						public void onDetection(boolean isSuccess, Map<String, String> map) {
							// A null map means the PIR request failed; otherwise success waits for
							// recordSaved when recording is supported.
							if(map==null){
								handler.sendMessage(handler.obtainMessage(-1,MessageType.SAVE_FAIL));
							}else{
								motionSaved=true;
								if(!supportsRecording){
									handler.sendMessage(handler.obtainMessage(1,MessageType.SAVE_SUCCESS));									
								}else{
									if (motionSaved && recordSaved) {
										handler.sendMessage(handler.obtainMessage(1,MessageType.SAVE_SUCCESS));								
									}
								}
							}
							Logger.info(TAG, "onBottomBarRightButtonClick", "setMotionDetection: map="+map);
						}						
					});
				}else{
					api.setMotionDetectionSettings(moOn, settings.sdStatus, settings.deviceName,new MotionDetectionController.MotionIndexListener(){
						@Override
						public void onIndex(int index) {
							// The returned index must equal the requested switch state. Example:
							// requesting on (1) and getting 0 or -1 posts SAVE_FAIL.
							if(index==-1 || index!=settings.wifiChannel){
								handler.sendMessage(handler.obtainMessage(index,MessageType.SAVE_FAIL));
							}
							else{
								motionSaved=true;
								settings.wifiChannel=index;
								if(!supportsRecording){
									handler.sendMessage(handler.obtainMessage(1,MessageType.SAVE_SUCCESS));									
								}else{
									if (motionSaved && recordSaved) {
										handler.sendMessage(handler.obtainMessage(1,MessageType.SAVE_SUCCESS));								
									}
								}
							}
						}					
					});
				}
			}
		}
	}
	
	// An all-zero mask is replaced by a full mask before enabling detection
	private void normalizeMask(){
		try{
			String mask=settings.deviceName;
			boolean isAZero=false;
			if(mask!=null){
				// "[0]+" matches only a non-empty string of zeros, so an empty or mixed mask is
				// left as is. Example: "0000" becomes "1111" on ALPHA and "FFFF" otherwise.
				isAZero=mask.matches("[0]+");
				if(isAZero){
					if(device.getVendor() == CameraVendor.ALPHA){
						mask=mask.replaceAll("0", "1");
					}else{
						mask=mask.replaceAll("0", "F");
					}
					settings.deviceName=mask;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			Logger.error(TAG, "checkMaskIsValid", "Exception: "+e.getMessage());
		}
	}
	
	private boolean isChanged(){
		// Reports a change only when motion was on or is now on; then it checks the dirty flag,
		// the record enable, the motion switch, and the by-motion value (only while recording is
		// enabled), in that order.
		boolean changed=false;
		if(motionWasEnabled || settings.wifiChannel!=0){
			if(settings.ledOn){//flag of dirty
				changed=true;
			}
			else if(originalRecording!=settings.flipped){
				changed=true;
			}
			else if((motionWasEnabled && 
					settings.wifiChannel==0) || (!motionWasEnabled && 
							settings.wifiChannel==1)){
				changed=true;
			}
			else if(settings.flipped && settings.volume!=originalRecordValue){
				changed=true;
			}
		}
		return changed;
	}
	
	private void resetSettings(){
		this.hasChanges=false;
		this.motionSaved=false;
		this.recordSaved=false;
		settings.ledOn=false;
		// Restores every edited config field from the baseline, so the rows rebuilt next show the
		// camera's last known state.
		if(motionWasEnabled){
			settings.wifiChannel=1;
		}else{
			settings.wifiChannel=0;
		}
		settings.sdStatus=this.sensitivity;
		settings.deviceName=this.motionMask;
		settings.volume=this.originalRecordValue;
		settings.flipped=this.originalRecording;
		this.firstEnable=true;
	}
	
	@Override
	protected CallbackFragment.BarConfig createBarConfig() {
		// The title follows the same pirSensor choice as the first row.
		CallbackFragment.BarConfig config=new CallbackFragment.BarConfig();
		config.backgroundColor=cameraData.getSelectedIndex();
		config.titleColor=cameraData.getAccentColor();
		if(capability!=null && capability.pirSensor){
			config.title=getString(R.string.IPCAMSETMDROOTVC_TITLE_ROW_ENABLE_PIR);
		}else{
			config.title=getString(R.string.motion_detection);
		}
		return config;
	}
	
	@Override
	protected void onLeftBarClick() {}
	
	@Override
	protected void onRightBarClick() {}
	
	@Override
	protected ListRefreshTexts getHeaderTexts() {return null;}

	@Override
	public void popFragment() {
		this.cancelRequested=true;
		if(this.hasChanges){
			onLeftClick();
		}else{
			super.popFragment();
		}
	}
	
	@Override
	public void onPause() {
		this.paused=true;
		super.onPause();
	}
	
	@Override
	public void onResume() {
		// After loading, a set dirty flag marks the screen changed so the Apply bar reappears on
		// resume.
		if(this.settingsLoaded){
			if(this.settings.ledOn){
				this.hasChanges=true;
			}
			if(this.hasChanges){
				applyBottomBarConfig(bottomBarInfo);
			}else{
				applyBottomBarConfig(null);
			}
		}
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		// Dismisses any open alert or reset dialog before the fragment is destroyed.
		if(alertDialog!=null){
			if(alertDialog.isShowing()){
				alertDialog.dismiss();
			}
		}
		super.onDestroy();
	}
}
