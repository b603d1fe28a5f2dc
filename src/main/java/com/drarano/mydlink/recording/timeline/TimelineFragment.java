/*
 * Shows a per-camera event timeline and keeps it in step with a background event service and the
 * cloud OpenAPI. setupView reads the camera list and saved state, opens the event database, sends
 * the service the account token and builds the tutorial dialog; loadData relies on the fields it
 * assigns. On a fresh entry a user-service request starts a chain in onEvent: user service, then
 * clip quota, then subscription, each reply accepted only if it matches pendingTask. Service
 * replies come through IncomingHandler and timeline-view messages through UiMessageHandler. On
 * pause the view position is saved into the static restoreState and reused when the fragment comes
 * back from the clip player.
 */
package com.drarano.mydlink.recording.timeline;


import com.drarano.mydlinkbaby.R;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.drarano.framework.log.Logger;
import com.drarano.framework.openapi.DeviceInfo;
import com.drarano.framework.openapi.EventListener;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.openapi.OpenApiUtils;
import com.drarano.framework.cloud.openapi.model.ClipInfo;
import com.drarano.framework.cloud.openapi.model.ClipListResponse;
import com.drarano.framework.cloud.openapi.model.ClipQueryRequest;
import com.drarano.framework.cloud.openapi.model.ClipQuotaResponse;
import com.drarano.framework.cloud.openapi.model.SubscriptionInfo;
import com.drarano.framework.cloud.openapi.model.UserServiceInfo;
import com.drarano.framework.ui.CallbackFragment;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.BaseFragment.BottomBarConfig;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.mydlink.cameranvr.NvrDeviceView;
import com.drarano.mydlink.cameranvr.NvrPlaybackFragment;
import com.drarano.mydlink.cameranvr.NvrTabPage;
import com.drarano.mydlink.cameranvr.base.NvrDeviceFragment;
import com.drarano.mydlink.cnvr.data.CloudNvrData;
import com.drarano.mydlink.cnvr.data.CloudNvrData2;
import com.drarano.mydlink.cnvr.events.EventDbManager;
import com.drarano.mydlink.cnvr.events.TimelineItem;
import com.drarano.mydlink.cnvr.snapshot.CloudRecordingUtils;
import com.drarano.mydlink.recording.trimmode.TrimModeFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Receives OpenAPI results through EventListener.onEvent once it is added as a listener on
 * openApiClient, which happens in loadData and onResume and is undone in onPause.
 */
public class TimelineFragment extends NvrDeviceFragment implements EventListener
{
	/** Constants */
	private final String logTag = "FragmentTimeline";

	/** Ui components */
	TimelineViewGroup timelineView;
	/**
	 * Camera picker whose selection drives DeviceSelectListener, which loads the chosen camera's
	 * timeline.
	 */
	NvrDeviceView deviceView;
	/**
	 * Built hidden by setupTutorial and shown by loadData only while the FIRST_TIMELINE preference
	 * is still true.
	 */
	protected CustomDialog tutorialDialog;
	/**
	 * Set through setListener2; onEvent passes it 1 when unwatched or new clips exist and 2
	 * otherwise.
	 */
	protected CallbackFragment.FragmentDataListener callback;

	/** Cache data */
	UserServiceInfo userInfo;
	/**
	 * Taken from getCloudDevice in setupView; its request methods return the AsyncTask that is
	 * stored in pendingTask.
	 */
	OpenApiHelper openApiClient;
	protected View rootView;
	/**
	 * Copied into TimelineValue.connected when loadData hands data to the timeline view.
	 */
	boolean isReady = false;
	/**
	 * Each new request overwrites it, so onEvent drops replies from any earlier request still in
	 * flight.
	 */
	AsyncTask<?, ?, ?> pendingTask;									// last request, matched against the results
	/**
	 * Messenger to the event service from getMessenger; when null, every service send in this
	 * class is skipped and setupView shows a connection-failed dialog.
	 */
	Messenger serviceSender;
	/**
	 * Wraps an IncomingHandler and is set as replyTo on register and unregister messages, so
	 * service replies reach this fragment.
	 */
	Messenger replyMessenger;

	/** Camera list */
	CloudNvrData deviceList;
	/**
	 * ID of the camera now shown; IncomingHandler drops service replies carrying any other ID, and
	 * sendEventQuery refuses an empty one.
	 */
	String mydlinkId = "";
	/**
	 * Camera entry whose device ID is used for timeline loads, quota, clip and subscription
	 * queries.
	 */
	CloudNvrData.CameraEntry selectedDevice;
	/**
	 * Shared-data object that carries the current camera ID and the saved "RestoreData" segment
	 * across fragment instances.
	 */
	private CloudNvrData2 cloudNvrData;
	List<CloudNvrData.CameraEntry> devices;
	/**
	 * Local store of events and timelines; its last-event time per camera is compared with
	 * lastEventTime to detect new data.
	 */
	EventDbManager eventDatabase;
	/**
	 * One-button dialog shown when no service messenger is available; dismissing it pops the
	 * fragment.
	 */
	private CustomDialog connectionDialog;

	/** Variable */
	private static TimelineSegment restoreState = new TimelineSegment(); 		// segment to restore timeline status
	/**
	 * Enabled by updateTrimButton only when the play point lies on a recorded item or a nearby
	 * spot was found.
	 */
	private Button trimButton;
	private ImageView refreshImage;			// button
	private CallbackFragment.BarConfig barConfig;
	private boolean paused = false;
	private boolean resumed = false;
	/**
	 * Refresh state: 0 shows the normal icon, 1 the focus icon while a query is in flight, 2 the
	 * new icon; onRightBarClick acts only in states 0 and 2.
	 */
	private int refreshState = 0;
	/**
	 * Set once the user service has loaded; the first non-busy status reply from the service
	 * clears it and starts one windowed event query.
	 */
	private boolean needsInitialQuery = false;
	/**
	 * Remaining clip count (quota minus used), -1 until the quota reply arrives; passed to trim
	 * mode.
	 */
	int clipQuota = -1;
	int planType = 0;
	/**
	 * Start of the active subscription in milliseconds, pushed to the timeline view.
	 */
	long subscribeTime = 0;
	/**
	 * Last event time in the database when the camera was selected; later service replies compare
	 * against it to tell if new events arrived.
	 */
	long lastEventTime;
	/**
	 * Set only while still 0, so the first entry time survives view recreation.
	 */
	long enterTime = 0;
	/**
	 * Page counter for the clip list, reset to 1 after the quota reply and increased while every
	 * clip on a page is watched.
	 */
	int clipPage = 1;

	@Override
	protected int getLayoutId()
	{
		return R.layout.fragment_timeline;
	}

	public void resetCache() {
		popFragment();
	}

	/**
	 * Pauses the timeline, unregisters from the service, clears each camera's cached data for the
	 * last year, closes the database and stores page index 2001. Any exception is swallowed so
	 * super.popFragment always runs. Because 2001 is neither 1002 nor 3000, a later setupView or
	 * loadData that reads this index returns early.
	 */
	@Override
	public void popFragment()
	{
		try
		{
			if(timelineView != null) {
				timelineView.pause();
			}
			unregisterEventService();

			//remove saved events and timelines
			for(CloudNvrData.CameraEntry cameraEntry: devices) {
				long endTime = System.currentTimeMillis();
				// One year back: 86,400,000 ms per day times 365 days is 31,536,000,000 ms.
				long startTime = endTime - 86400000L * 365L;

				eventDatabase.removeOldEventList(cameraEntry.device.getMydlinkId().toString(), 365);
				eventDatabase.removeOldTimelineList(cameraEntry.device.getMydlinkId().toString(), 365, false);
				eventDatabase.removeTimelineList(cameraEntry.device.getMydlinkId().toString(), startTime, endTime, false);
				eventDatabase.removeEventList(cameraEntry.device.getMydlinkId().toString(), startTime, endTime, false);
			}

			if(eventDatabase != null) {
				eventDatabase.close();
			}
			setData(NvrTabPage.PAGE_INDEX_KEY, 2001);
		}catch(Exception e){}

		super.popFragment();
	}

    /** Unregister listeners and save timeline state */
	@Override
	public void onPause()
	{
		Logger.debug(logTag, "TLF======onPause", "onPause");

		// paused makes the next loadData take the restore path and makes DeviceSelectListener
		// ignore a re-selection of the current camera.
		paused = true;
		resumed = false;
		unregisterEventService();

		if(openApiClient != null) {
			openApiClient.removeListener(this);
		}

		try
		{
			// The field names do not match what they hold: left holds the timeline's mydlink ID,
			// top its scale type, scale the scroll position and start the time at that scale
			// position; loadData checks left against the selected camera before reusing the
			// segment.
			restoreState.left = timelineView.getMydlinkID();
			restoreState.top = timelineView.scaleType;
			restoreState.scale = timelineView.getScrollPos(); 	// scroll
			restoreState.start = timelineView.getTimeAtPosition(restoreState.top);
			restoreState.startTime = timelineView.startCalendar.getTimeInMillis();
			restoreState.endTime = timelineView.endCalendar.getTimeInMillis();
			restoreState.items = timelineView.events;

			// Putting the segment into cloudNvrData and publishing it lets setupView recover it
			// from "RestoreData" in a new instance.
			if(cloudNvrData != null) {
				cloudNvrData.put("RestoreData", restoreState);
				setData("CloudNvrData", cloudNvrData);
			}
		} catch (Exception e) { }

		super.onPause();
	}

	@Override
	public void onResume()
	{
		Logger.debug(logTag, "TLF======onResume", "onResume");
		// resumed tells DeviceSelectListener that the next selection with a different position
		// comes from restoring the picker, not from the user.
		resumed = true;

		registerEventService();

		if(openApiClient != null) {
			openApiClient.addListener(this);
		}

		if(paused) {
			paused = false;
		}
		super.onResume();
	}

	/** Cleanup */
	@Override
	public void onDestroyView()
	{
		// The database opened in setupView is closed here, so each new view opens a fresh one.
		if(timelineView != null) {
			timelineView.pause();
		}
		unregisterEventService();
		if(eventDatabase != null) {
			eventDatabase.close();
		}

		super.onDestroyView();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/** Initialization */
	@Override
	protected void setupView()
	{
		Logger.debug(logTag, "initRes", "initRes");

		if(enterTime == 0) {
			enterTime = System.currentTimeMillis();
		}

		//Get page index from NvrTabPage
		Object v = getData(NvrTabPage.PAGE_INDEX_KEY);
		// Setup goes ahead only if no integer index is stored or it is 1002 or 3000; any other
		// index leaves every view field unset.
		if(Integer.class.isInstance(v)) {
			int idx = (Integer)v;
			if(idx != 1002 && idx != 3000) {
				return;
			}
		}

		rootView = getContentView();

        deviceView = (NvrDeviceView)rootView.findViewById(R.id.device);
        refreshImage = (ImageView) rootView.findViewById(R.id.refresh);
		refreshImage.setOnClickListener(new RefreshClickListener());
		trimButton = (Button) rootView.findViewById(R.id.trim);
		trimButton.setOnClickListener(new TrimClickListener());

		//Get data
		Object temp = getData("CloudNVRDataDef");
		// The camera list must come from "CloudNVRDataDef" or already be set, because the next
		// line reads its cameras.
		if(temp != null) {
			if(temp instanceof CloudNvrData) {
				deviceList = (CloudNvrData)temp;
			}
		}
		this.devices = this.deviceList.cameras;

		eventDatabase = new EventDbManager(getActivity().getApplicationContext());
		if(selectedDevice == null) {
			selectedDevice = new CloudNvrData.CameraEntry();
		}

		openApiClient = this.getCloudDevice();

		timelineView = (TimelineViewGroup)rootView.findViewById(R.id.MyTimelineViewGroup);
		if(timelineView != null) {
			timelineView.setEnterTime(enterTime);
			timelineView.setBackgroundColor(Color.WHITE);
		}

		if(restoreState == null) {
			restoreState = new TimelineSegment();
		}

		// A saved "RestoreData" segment here takes the place of the static restoreState.
		cloudNvrData = (CloudNvrData2)getData("CloudNvrData");
		if(cloudNvrData == null) {
			Logger.debug(logTag, "initRes", "MyNvrData == null");
			cloudNvrData = new CloudNvrData2();
		} else {
			Logger.debug(logTag, "initRes", "MyNvrData != null");

			Object ts = cloudNvrData.get("RestoreData");
			if(ts != null) {
				if(ts instanceof TimelineSegment) {
					restoreState = (TimelineSegment)ts;

				}
			}
		}

		replyMessenger = new Messenger(new IncomingHandler(this));
		serviceSender = getMessenger();
		// With a service connection, message code 18 hands the service the user token and API site
		// before any event query is sent.
		if(serviceSender != null) {
			try
			{
				Bundle data = new Bundle();

				DeviceInfo accountInfo = openApiClient.getAccountInfo();
				data.putString("UserToken", accountInfo.getUserToken());
				data.putString("ApiSite", accountInfo.getApiSite());

				Message msg = Message.obtain(null, 18);
				msg.setData(data);
				serviceSender.send(msg);
			} catch (RemoteException e) {

			}
		} else {
			// Without a service the fragment cannot query events; of the dialog callbacks, only
			// afterTextChanged2 acts, dismissing the dialog and popping this fragment.
			DialogHost host = (DialogHost)getActivity();
			connectionDialog = host.createOneButtonDialog(getResources().getString(R.string.ok),
					getResources().getString(R.string.warning),
					getResources().getString(R.string.connection_failed_restart),
					new CustomDialog.EditTextListener() {

						@Override
						public void onCheckedChange(CompoundButton buttonView,
								boolean isChecked) {
						}

						@Override
						public void onViewClick(View v) {
						}

						@Override
						public void onItemClick2(AdapterView<?> parent, View view, int position,
								long id) {
						}

						@Override
						public void afterTextChanged2(Editable s) {
							connectionDialog.dismiss();
							popFragment();
						}

						@Override
						public void beforeTextChanged2(CharSequence s, int start,
								int count, int after) {
						}

						@Override
						public void onTextChanged2(CharSequence s, int start,
								int before, int count) {
						}

					}, false);
			connectionDialog.show();
		}

		setupTutorial(new DialogButtonListener());
	}
	/**
	 * Builds the tutorial dialog from the teach_intro layout with introImg as its only registered
	 * view, makes it non-cancelable and leaves it dismissed; the listener receives its view
	 * clicks.
	 */
	protected void setupTutorial(CustomDialog.ViewEventListener listener) {
		CustomDialog.DialogConfig config = new CustomDialog.DialogConfig();

		config.setLayoutId(R.layout.teach_intro);

		List<Integer> ids = new ArrayList<Integer>();
		ids.add(R.id.introImg);
		config.setViewIds(ids);


		tutorialDialog = new CustomDialog(getActivity(), config, R.style.Theme_AppCompat_Light_NoActionBar);
		tutorialDialog.registerListeners(listener);
		tutorialDialog.setCancelable(false);
		tutorialDialog.dismiss();
	}

	@Override
	protected void loadData()
	{
		// Same page-index gate as setupView, so loadData never runs on fields that setupView
		// skipped.
		Object v = getData(NvrTabPage.PAGE_INDEX_KEY);
		if(Integer.class.isInstance(v)) {
			int idx = (Integer)v;
			if(idx != 1002 && idx != 3000) {
				return;
			}
		}

        // The timeline view gets the API session, the event database and the connected flag, plus
        // a UiMessageHandler for messages back to this fragment.
        TimelineValue value = new TimelineValue();
		value.session = openApiClient;
		value.device = eventDatabase;
		value.connected = isReady;

		if(timelineView != null) {
			timelineView.setData(value);
			timelineView.setHandler(new UiMessageHandler(this));
		}

		registerEventService();

		openApiClient.addListener(this);

		deviceView.setDevices(getNvrDevices());
		deviceView.setOnItemSelectedListener(new DeviceSelectListener());

		// "TimelinePause" is set by openClipPlayer; it is read once and reset to false so only the
		// first load after the clip player restores state.
		boolean isPause = false;
		try {
			Object temp = getData("TimelinePause");
			if(temp != null) {
				if(temp instanceof Boolean) {
					isPause = (Boolean) temp;
					setData("TimelinePause", false);
				}
			}
		}catch (Exception ex) {

		}

		// Restore path: reselect the stored camera and reuse the saved segment without network
		// calls. Fresh path: start the OpenAPI chain with a user-service request.
		if(paused || isPause) {
			List<CloudNvrData.CameraEntry> devices = this.getNvrDevices();
			if(devices != null && devices.size() > 0) {
				// Out-of-range indexes fall back to the first camera, e.g. index -1 or 5 with
				// three cameras becomes 0.
				int idx = this.getCurrentNvrDevice();
				if(idx < 0 || idx >= devices.size()) {
					idx = 0;
					this.setCurrentNvrDevice(idx);
				}

				deviceView.setSelection(idx);

				CloudNvrData.CameraEntry dev = devices.get(idx);
				mydlinkId = dev.device.getMydlinkId();

				cloudNvrData.setCurrentId(mydlinkId);
				lastEventTime = eventDatabase.getLastTime(mydlinkId);

				selectedDevice = (devices.get(idx));

				planType = CloudRecordingUtils.getPlanType(dev.feature.plan.getName());
			}

			if(timelineView != null && selectedDevice != null && restoreState != null) {
				timelineView.setPlan(planType);
				// The saved segment is reused only when its ID equals the selected camera's,
				// ignoring case, and its start and end times differ; otherwise the timeline loads
				// at the saved scale type with zero offset.
				if((selectedDevice.device.getMydlinkId().compareToIgnoreCase(restoreState.left + "") == 0 &&
						restoreState.startTime != restoreState.endTime) ) {
					timelineView.loadParams(restoreState);
				} else {
					timelineView.loadTimeline(selectedDevice.device.getMydlinkId(), restoreState.top, (float) 0, 0);
				}
			}
		} else {
			showProgress(true, null);
			// The reply comes back to onEvent as event 1204 and is accepted only while this task
			// is still pendingTask.
			pendingTask = openApiClient.getUserService(1204);
		}

		SharedPreferences mPreferences = getActivity().getSharedPreferences("CLOUD_RECORDING", Context.MODE_PRIVATE);
		if(mPreferences != null) {
			// FIRST_TIMELINE defaults to true, so the tutorial shows until
			// DialogButtonListener.onViewClick stores false.
			boolean firstTime = mPreferences.getBoolean("FIRST_TIMELINE", true);
			if(firstTime) {
				Logger.debug(logTag, "regRes", "First enter");
				tutorialDialog.show();
			}
	    }
	}

	@Override
	protected boolean showHeader()
	{
		return false;
	}

	@Override
	protected CallbackFragment.BarConfig createBarConfig()
	{
		return null;
	}

	@Override
	protected BottomBarConfig getBottomBarConfig()
	{
		return null;
	}

	@Override
	protected void onOkClick() {
	}

	@Override
	protected void onLeftClick() {
	}

	@Override
	protected void onRightClick() {
	}

	@Override
	public void setListener2(CallbackFragment.FragmentDataListener listener) {
		this.callback = listener;
	}

	/**
	 * Pushes the player, then runs onPause to save the timeline position and unregister, and sets
	 * "TimelinePause" so the next loadData restores that position.
	 */
	protected void openClipPlayer(NvrPlaybackFragment fragment) {
		pushFragment(fragment, "NvrShowClipPlayer");
		this.onPause();
		setData("TimelinePause", true);
	}

	protected void onTimeout() {
	}

	/** Service listener */
	public void registerEventService()
	{
		if (serviceSender == null || replyMessenger == null) {
			return;
		}

		try {
			Message msg = Message.obtain(null, 11);
			msg.replyTo = replyMessenger;
			serviceSender.send(msg);
		} catch (RemoteException e) {
			Log.i(logTag, "FragmentTrimMode regGetEventService Exception");
		}
	}

	/**
	 * Message code 12 with the same replyTo undoes the registration made by registerEventService.
	 */
	public void unregisterEventService()
	{
		if (serviceSender == null || replyMessenger == null) {
			return;
		}

		try {
			Message msg = Message.obtain(null, 12);
			msg.replyTo = replyMessenger;
			serviceSender.send(msg);

		} catch (RemoteException e) {
			Log.i(logTag, "FragmentTrimMode unregGetEventService Exception");
		}
	}

	protected void openTrimMode(Bundle bundel) {

		Fragment fragment = new TrimModeFragment();

		fragment.setArguments(bundel);

		pushFragment(fragment, "FragmentTrimMode");
	}

	/**
	 * A play point of 0 means none is set. Both ends count: an item from 1000 to 2000 contains a
	 * play point of 2000.
	 */
	private boolean isPlayPointInEvent()
	{
		if(timelineView.playPointTime != 0) {
			for(TimelineItem item: timelineView.records) {
				if( (timelineView.playPointTime >= item.getStartTime()) &&
						(timelineView.playPointTime <= item.getEndTime()) ) {
						return true;
					}
			}
		}

		return false;
	}

	/**
	 * The trim button's enabled state and bitmapReady always match: true on a nearby spot,
	 * otherwise whether the play point lies inside a record.
	 */
	public void updateTrimButton() {
		if(timelineView.nearSpotFound)
		{
			trimButton.setEnabled(true);
			timelineView.bitmapReady = true;
		}
		else
		{
            boolean enabled = isPlayPointInEvent();
			trimButton.setEnabled(enabled);
            timelineView.bitmapReady = enabled;
		}
	}

	/**
	 * Empty here; onEvent sends event 1208 results to it.
	 */
	protected void onRecordResult(OpenApiUtils.ApiResult result) {
	}

	/**
	 * Empty here; onEvent sends event 1200 results to it.
	 */
	protected void onSessionResult(OpenApiUtils.ApiResult result) {
	}

	@Override
	protected void onLeftBarClick() {
	}

	/**
	 * In state 0 a full-range query (code 13, start and end 0) is sent and state moves to 1 only
	 * if the send succeeded; in state 2 the timeline reloads from the database and state returns
	 * to 0; state 1 is ignored.
	 */
	@Override
	public void onRightBarClick() {
    	if(refreshState == 0) {
    		//if query was sent, change state to waiting for the result
    		if(queryEvent(mydlinkId, 13))
    		{
    			setRefreshState(1);
    		}
    	} else if(refreshState == 2) {
    		lastEventTime =eventDatabase.getLastTime(mydlinkId);
    		timelineView.loadTimeline(selectedDevice.device.getMydlinkId(), timelineView.scaleType, (float)0, 0);
    		setRefreshState(0);
    	}
	}

    /**
     * Swaps the refresh icon to match the state and reapplies the bar config so the change shows.
     */
    private void setRefreshState(int state) {
    	refreshState = state;
    	if(refreshState == 0) {
    		refreshImage.setImageDrawable(getResources().getDrawable(R.drawable.devicelist_refresh_button_normal));
    	} else if(refreshState == 1) {
    		refreshImage.setImageDrawable(getResources().getDrawable(R.drawable.devicelist_refresh_button_focus));
    	} else if(refreshState == 2) {
    		refreshImage.setImageDrawable(getResources().getDrawable(R.drawable.button_refresh_new));
    	}
    	applyBarConfig(barConfig);
    }

    /**
     * Runs on the service's timeline-update message; autoScroll is turned off so redrawing the new
     * range does not move the view.
     */
    public void onTimelineUpdate(long start, long end, long[] eventQuotaFullTime) {
		timelineView.setEventQuotaFullTime(eventQuotaFullTime);
    	timelineView.refreshRange(start, end);
    	timelineView.autoScroll = false;
    	timelineView.refreshView();
    }

	/**
	 * A null result only hides progress. Other results are ignored unless they belong to
	 * pendingTask, so results outside the chain are dropped.
	 */
	@Override
	public void onEvent(final int event, Object param) {
		OpenApiUtils.ApiResult result;

		result = (OpenApiUtils.ApiResult) param;
		if (result == null) {
			showProgress(false, null);
			return;
        }

		if (pendingTask == null) return;
		if (!pendingTask.equals(result.getTask())) return;

		Logger.debug(logTag, "onOpenApiRcv", "OpenApi:" + event);
		if(event == 1204) {
			if (result.getCode() != 200) {
    			showProgress(false, null);
				Log.i(logTag, "id_getUserService fail: (" + result.getCode() + ") " + result.getBody());
			} else {
				userInfo = (UserServiceInfo) result.getData();
				List<CloudNvrData.CameraEntry> cameraList;
				boolean loaded = false;
				if (userInfo != null && (cameraList = deviceList.cameras) != null && cameraList.size() > 0) {
					this.setNvrDevices(cameraList);
					for(int i=0; i<cameraList.size(); i++) {
						String mydlink = cameraList.get(i).device.getMydlinkId();
						// Prefers the camera whose ID matches the current ID in cloudNvrData; if
						// none matches, the stored index is kept and clamped below.
						if(cloudNvrData.getCurrentId().equals(mydlink) ) {
							this.setCurrentNvrDevice(i);
							break;
						}
					}

					int idx = this.getCurrentNvrDevice();
					if(idx < 0 || idx >= cameraList.size()) {
						idx = 0;
						this.setCurrentNvrDevice(idx);
					}

					deviceView.setDevices(this.getNvrDevices());
					deviceView.setSelection(idx);
					deviceView.setOnItemSelectedListener(new DeviceSelectListener());

					selectedDevice = cameraList.get(idx);
					timelineView.loadTimeline(selectedDevice.device.getMydlinkId(), 0, (float)0, 0);

					needsInitialQuery = true;

					// Replacing pendingTask makes the quota reply (event 1209) the next accepted
					// result, while queryEventsInWindow asks the service for events with code 16.
					pendingTask = openApiClient.queryClipQuota(selectedDevice.device.getMydlinkId(), 0);

					queryEventsInWindow(16);
					loaded = true;
				}

				// Progress stays visible when a camera was loaded, since service replies will hide
				// it, and is hidden when no camera could be loaded.
				showProgress(loaded, null);
			}
		} else if(event == 1209) {
			if (result.getCode() == 200) {
				ClipQuotaResponse response = (ClipQuotaResponse)result.getData();
				// Remaining clips, e.g. a quota of 50 with 12 used gives 38.
				clipQuota = response.getQuota() - response.getUsed();
				Logger.debug(logTag, "onOpenApiRcv", "<==Quota==>" + clipQuota);

				List<String> ids = new ArrayList<String>();
				ids.add(selectedDevice.device.getMydlinkId());
				clipPage = 1;

                if ( CloudRecordingUtils.hasClipNew(getActivity()) ) {
                    callback.onFragmentData(this, 1);
                } else {
                    callback.onFragmentData(this, 2);
                }

                // The reply arrives as event 1310 and is accepted because this task is now
                // pendingTask.
                pendingTask = openApiClient.querySubscription(ids, "en", 2);

            }
		} else if(event == 1302) {
			if (result.getCode() == 200) {
				try{
					ClipListResponse response = (ClipListResponse)result.getData();
					List<ClipInfo> clipList = response.getClips();
					if(clipList != null) {
						boolean allWatched = true;
						for(ClipInfo clip: clipList) {
							if(!clip.isWatched()) {
								allWatched = false;
								Logger.debug(logTag, "onOpenApiRcv", "WATCHED = false");
								break;
							}
						}

						// When every clip on this page is watched and more pages exist, the page
						// counter advances and another query is issued; returning early means the
						// callback waits until an unwatched clip or the last page is seen.
						if(allWatched && response.hasMore()) {
							clipPage++;
							List<String> toList = new ArrayList<String>();
							toList.add(selectedDevice.device.getMydlinkId());
							ClipQueryRequest request = new ClipQueryRequest();
							request.setDeviceIds(toList);
							request.setPage(clipPage);
							pendingTask = openApiClient.queryClipIdList(toList, 0);
							return;
						}

						if(!allWatched) {
                            callback.onFragmentData(this, 1);
                        } else {
                            callback.onFragmentData(this, 2);
                        }

						List<String> ids = new ArrayList<String>();
						ids.add(selectedDevice.device.getMydlinkId());
						pendingTask = openApiClient.querySubscription(ids, "en", 2);
					}

				}catch (Exception ex) {
					Logger.error("FragmentTimeline", "onOpenApiRcv", "id_queryClipList exception:" + ex.getMessage());
				}

			}
		} else if(event == 1310) {
			if (result.getCode() == 200) {
				try{
					List<SubscriptionInfo> subscriptionList = (List<SubscriptionInfo>)result.getData();
					if(subscriptionList != null) {
						setData("id_cnvr_subscription", subscriptionList);

						for(SubscriptionInfo subscription: subscriptionList) {
							// Only subscriptions in state 1 set the time; seconds become
							// milliseconds, e.g. 1,700,000,000 s becomes 1,700,000,000,000 ms, and
							// the last match wins.
							if(subscription.getState() == 1) {
								subscribeTime = subscription.getSubscribeTime() * 1000L;
								timelineView.setSubscribTime(subscribeTime);
							}
						}
					}
				}catch (Exception ex) {
					Logger.error("FragmentTimeline", "onOpenApiRcv", "id_querySubscription exception:" + ex.getMessage());
				}

			}
		} else if (event == 1200) {
			onSessionResult(result);
        }else if (event == 1208) {
        	onRecordResult(result);
        }
	}

	/**
	 * Centres a window on the time at the current scale position: ±8 h for scale 32, ±80 min for
	 * 33, ±80 s for 34, and any other scale is reset to 33. An end after now is cut to now, e.g.
	 * one hour ago at scale 33 gives start now minus 2 h 20 min and end now.
	 */
	private boolean queryEventsInWindow(int eventType) {
		long time = timelineView.getTimeAtPosition(timelineView.scaleType);
		long now = System.currentTimeMillis();
		long startTime;
		long endTime;

		if(timelineView.scaleType == 32) {
			startTime = time - 28800000L;
			endTime = time + 28800000L;
		} else if(timelineView.scaleType == 33) {
			startTime = time - 4800000L;
			endTime = time + 4800000L;
		} else if(timelineView.scaleType == 34) {
			startTime = time - 80000L;
			endTime = time + 80000L;
		} else {
			timelineView.scaleType = 33;
			startTime = time - 4800000L;
			endTime = time + 4800000L;
		}

		//do not query past the current time
		if(endTime <= now) {
			return sendEventQuery(mydlinkId, startTime, (endTime), eventType);
		}else {
			return sendEventQuery(mydlinkId, startTime, (now), eventType);
		}
	}

	/**
	 * Start and end of 0 ask the service for all events of the camera.
	 */
	private boolean queryEvent(String mydlinkId, int eventType)
	{
		return sendEventQuery(mydlinkId, 0, 0, eventType);
	}

	/**
	 * Returns false for a null or empty ID, a missing service or a failed send. Type 13 sends the
	 * ID, range and QueryTimeLine flag; type 16 sends only the ID; any other type sends nothing
	 * and returns true.
	 */
	private boolean sendEventQuery(String mydlinkId, long startTime, long endTime, int eventType)
	{
		boolean ret = true;
    	if ((mydlinkId == null) || (mydlinkId.isEmpty()) || (serviceSender == null)) {
    		return false;
    	}

		if(eventType == 13) {
			try {
	    		Message msg = Message.obtain(null, 13);

	    		Bundle data = new Bundle();
				data.putString("MydlinkID", mydlinkId);
				data.putLong("StartTime", startTime);
				data.putLong("EndTime", endTime);
				data.putBoolean("QueryTimeLine", true);
				msg.setData(data);
	            serviceSender.send(msg);
			} catch (RemoteException e) {
				Log.i(logTag, "getEventFromService Execption");
				ret = false;
			}
		}else if(eventType == 16) {
			try {
	    		Message msg = Message.obtain(null, 16);

	    		Bundle data = new Bundle();
				data.putString("MydlinkID", mydlinkId);
				msg.setData(data);
	            serviceSender.send(msg);
			} catch (RemoteException e) {
				Log.i(logTag, "getEventFromService Execption");
				ret = false;
			}
		}

		return ret;
	}

	/**
	 * Holds the fragment weakly so pending service replies do not keep it alive; any exception,
	 * including one from a fragment already collected, is swallowed.
	 */
	static class IncomingHandler extends Handler
	{
		private final WeakReference<TimelineFragment> fragmentMgr;
		public IncomingHandler(TimelineFragment mgr)
		{
			fragmentMgr = new WeakReference<TimelineFragment>(mgr);
		}

		@Override
		public void handleMessage(Message msg)
		{
			String mydlinkID;
			TimelineFragment fragment = fragmentMgr.get();

			try
			{
				switch (msg.what) {
					case 31:
						Log.i("FragmentTimeline", "IncomingHandler MSG_GET_EVENT_DONE");
						if(msg.getData() != null) {
							mydlinkID = msg.getData().getString("MydlinkID");

							// A newer last-event time with lastEventTime 0 means the first events
							// arrived, so the timeline reloads; every branch returns refresh state
							// to 0 and re-enables auto-scroll.
							if(mydlinkID != null && mydlinkID.compareTo(fragment.mydlinkId) == 0) {
								if(fragment.eventDatabase.getLastTime(fragment.mydlinkId) > fragment.lastEventTime) {
									if(fragment.lastEventTime == 0) {
										fragment.timelineView.loadTimeline(fragment.selectedDevice.device.getMydlinkId(), fragment.timelineView.scaleType, (float)0, 0);
										fragment.setRefreshState(0);
									}else {
										fragment.setRefreshState(0);
									}

								} else {
									fragment.setRefreshState(0);
								}
								fragment.timelineView.autoScroll = true;
							}
						}

						break;
					// Event-query failure: refresh returns to idle and progress is hidden for the
					// current camera.
					case 32:
						Log.i("FragmentTimeline", "IncomingHandler MSG_GET_EVENT_FAIL");
						if(msg.getData() != null) {
							mydlinkID = msg.getData().getString("MydlinkID");
							if(mydlinkID != null && mydlinkID.compareTo(fragment.mydlinkId) == 0) {
								fragment.setRefreshState(0);
								fragment.showProgress(false, null);
							}
						}
						break;
					case 33:
						Log.i("FragmentTimeline", "IncomingHandler MSG_FAIL");
						if(msg.getData() != null) {
							mydlinkID = msg.getData().getString("MydlinkID");
							if(mydlinkID != null && mydlinkID.compareTo(fragment.mydlinkId) == 0) {
								fragment.setRefreshState(0);
								fragment.showProgress(false, null);
							}
						}
						break;
					// Status 992 keeps the refresh in progress; any other positive status ends it,
					// and if no new events were stored, either starts the one-time windowed query
					// or just redraws the view.
					case 34:
						Log.i("FragmentTimeline", "IncomingHandler MSG_EVENT_STATUS");
						int status;
						if(msg.getData() != null) {
							mydlinkID = msg.getData().getString("MydlinkID");
							if(mydlinkID != null && mydlinkID.compareTo(fragment.mydlinkId) == 0) {
								status = msg.getData().getInt("Status", 0);
								if(status > 0) {
									if(status == 992) {
										fragment.setRefreshState(1);
									} else {
										if(fragment.eventDatabase.getLastTime(fragment.mydlinkId) > fragment.lastEventTime) {
											fragment.setRefreshState(0);
											fragment.showProgress(false, null);
										} else {
											fragment.setRefreshState(0);
											if(fragment.needsInitialQuery) {
												fragment.needsInitialQuery = false;
												if(fragment.queryEventsInWindow(13)) {
													fragment.setRefreshState(1);	// in progress
													fragment.showProgress(true, null);
												}
											} else{
												fragment.timelineView.refreshView();
												fragment.showProgress(false, null);
											}
										}
									}
								}
							}
						}
						break;
					// Matched against the current camera but takes no action.
					case 35:
						Log.i("FragmentTimeline", "IncomingHandler MSG_GET_IMAGE_DONE");
						if(msg.getData() != null) {
							mydlinkID = msg.getData().getString("MydlinkID");
							if(mydlinkID != null && mydlinkID.compareTo(fragment.mydlinkId) == 0) {
							}
						}
						break;
					// Unlike the other cases, this one is applied without checking the camera ID.
					case 37:
						Log.i("FragmentTimeline", "IncomingHandler MSG_TIMELINE_UPDATE");
						mydlinkID = msg.getData().getString("MydlinkID");
						fragment.onTimelineUpdate(msg.getData().getLong("StartTime"), msg.getData().getLong("EndTime"), msg.getData().getLongArray("EventQuotaFull"));
						fragment.showProgress(false, null);
						break;
					case 51:
						Log.i("FragmentTimeline", "------------FragmentTrimMode------IncomingHandler---MSG_TEST--");
						break;
					default:
						super.handleMessage(msg);
				}
			}
			catch (Exception e)
			{
			}
		}
	}
	/**
	 * Receives messages from the timeline view: 103 opens the clip player, 105 forwards a time
	 * range to the service as query code 13, 200 updates the trim button, 106 shows progress and
	 * 107 calls onTimeout.
	 */
	static class UiMessageHandler extends Handler
	{
		private final WeakReference<TimelineFragment> fragmentMgr;
		public UiMessageHandler(TimelineFragment mgr)
		{
			fragmentMgr = new WeakReference<TimelineFragment>(mgr);
		}

		@Override
		public void handleMessage(Message msg)
		{
			TimelineFragment fragment = fragmentMgr.get();

			switch (msg.what) {
				case 103:
					if(msg.obj instanceof NvrPlaybackFragment) {
						fragment.openClipPlayer((NvrPlaybackFragment)msg.obj);
					}
					break;
				case 105:
					if(msg.getData() != null) {
						Bundle data = new Bundle();
						String mydlinkId = msg.getData().getString("MydlinkID");
						long startTime = msg.getData().getLong("StartTime");
						long endTime = msg.getData().getLong("EndTime");
						data.putString("MydlinkID", mydlinkId);
						data.putLong("StartTime", startTime);
						data.putLong("EndTime", endTime);
						data.putBoolean("QueryTimeLine", true);

						Message msgDown = Message.obtain(null, 13);

						msgDown.setData(data);
						try {
							fragment.serviceSender.send(msgDown);
						}catch (Exception ex)
						{
						}

					}
					break;
				case 200:
					fragment.updateTrimButton();
					break;
				case 106:
					fragment.showProgress(true, null);
					break;
				case 107:
					fragment.onTimeout();
					break;
				default:
					break;
			}

			super.handleMessage(msg);
		}
	}

	public class DeviceSelectListener implements AdapterView.OnItemSelectedListener
	{

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			// While paused, selecting the already current camera is only the picker restoring its
			// selection, so nothing is reloaded.
			if(paused && getCurrentNvrDevice() == position) {
    			resumed = false;
				return;
			}

			try
			{
				List<CloudNvrData.CameraEntry> devices = getNvrDevices();
				if(getCurrentNvrDevice() != position) {
					showProgress(true, "");
				}
				int defaultScale = 0;

				//Reset view and keep the current device selected
				if(getCurrentNvrDevice() != position && resumed) {
					timelineView.resetTimeline();

					position = getCurrentNvrDevice();
					if(position < 0 || position >= devices.size()) {
						position = 0;
						setCurrentNvrDevice(position);
					}

					deviceView.setSelection(position);
				}
				resumed = false;
				setCurrentNvrDevice(position);

				if(devices != null)
				{
					timelineView.playPointer.setVisibility(View.INVISIBLE);

					CloudNvrData.CameraEntry dev = devices.get(position);
					mydlinkId = dev.device.getMydlinkId();
					cloudNvrData.setCurrentId(mydlinkId);
					setData("CloudNvrData", cloudNvrData);

					// lastEventTime is read before the cleanup, and entries older than 7 days for
					// this camera are removed.
					lastEventTime = eventDatabase.getLastTime(mydlinkId);
					//Remove 7 days old data in database
					eventDatabase.removeOldEventList(mydlinkId, 7);
					eventDatabase.removeOldTimelineList(mydlinkId, 7, false);

					selectedDevice = devices.get(position);
					if(restoreState != null) {
						// The new camera opens at the saved scale type, or 0 when no segment is
						// saved.
						defaultScale = restoreState.top;
					}

					timelineView.loadTimeline(selectedDevice.device.getMydlinkId(), defaultScale, (float) 0, 0);
					queryEventsInWindow(16);
				} else {
					showProgress(false, null);
				}
			}catch (Exception e) {
				Log.e(logTag, "DeviceClickListener Exception" + e.getMessage());
			}

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

	}

	/**
	 * Trim mode opens only when the play point is on a record or a nearby spot, getting the camera
	 * ID, remaining clip quota and play-point time.
	 */
	private class TrimClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			//open trim mode when the play point is on an event
			if(isPlayPointInEvent() || timelineView.nearSpotFound) {
            	Bundle bundel = new Bundle();
            	bundel.putString("mydlinkNo", mydlinkId);
            	bundel.putInt("ClipQuota", clipQuota);
            	bundel.putLong("CurrentTime", timelineView.getPlayPointTime());
            	openTrimMode(bundel);
			}
		}
	}

	/**
	 * Marks the refresh as in progress before asking the timeline view to refresh.
	 */
	private class RefreshClickListener  implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			setRefreshState(1);
			timelineView.refresh();
		}
	}

	private class DialogButtonListener implements CustomDialog.ViewEventListener{

		@Override
		public void onCheckedChange(CompoundButton arg0, boolean arg1) {
		}

		@Override
		public void onViewClick(View arg0) {
			// commit writes the flag at once, so the tutorial is not shown again on the next
			// loadData.
			SharedPreferences mPreferences = getActivity().getSharedPreferences("CLOUD_RECORDING", Context.MODE_PRIVATE);
			if(mPreferences != null) {
				mPreferences.edit().putBoolean("FIRST_TIMELINE", false).commit();
			}

			tutorialDialog.dismiss();
		}

		@Override
		public void onItemClick2(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
		}

	}
}
