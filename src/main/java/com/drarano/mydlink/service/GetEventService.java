/*
 * Runs a bound Android service that fetches camera event lists, recording timelines and snapshot
 * images on request from clients, stores them through EventDbManager and reports progress back
 * over Messenger. IncomingHandler decodes each client message and routes cloud queries to
 * triggerEvent, which keeps one EventQueryController per device id, and router-side queries to
 * triggerLocalEvent, which keeps one LocalRecordingController per id. An EventQueryController
 * chains paged OpenApiHelper requests (events, then timeline, then quota), each guarded by a
 * timeout, and then hands the collected events to a SnapshotDownloader that fetches and saves
 * thumbnail files. All cloud controllers share one OpenApiHelper held in session, along with the
 * outer eventDb and the client list. State changes end in refreshNotification, which shows or
 * cancels the single progress notification.
 */
package com.drarano.mydlink.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.drarano.framework.log.Logger;
import com.drarano.framework.http.ConnectionConfig;
import com.drarano.framework.recording.CommandResult;
import com.drarano.framework.recording.RecordingClient;
import com.drarano.framework.recording.RecordingManager;
import com.drarano.framework.openapi.DeviceInfo;
import com.drarano.framework.openapi.DigestUtil;
import com.drarano.framework.openapi.EventListener;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.cloud.openapi.model.NvrEventInfo;
import com.drarano.framework.cloud.openapi.model.RecordInfoParser;
import com.drarano.framework.cloud.openapi.model.TimeRange;
import com.drarano.framework.cloud.openapi.model.TimelineResponse;
import com.drarano.framework.openapi.OpenApiUtils.ApiResult;
import com.drarano.mydlink.cnvr.events.EventDbManager;
import com.drarano.mydlink.cnvr.events.EventItem;
import com.drarano.mydlink.cnvr.events.TimelineItem;
import com.drarano.mydlink.cnvr.state.EventQueryState;
import com.drarano.mydlinkbaby.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class GetEventService extends Service
{
	/**
	 * The token and site arrive in message 18 and are copied into a fresh DeviceInfo on each
	 * triggerEvent call, so a query started before any 18 message passes null values.
	 */
	String userToken;
	String apiSite;
	/**
	 * Rebuilt on every triggerEvent call and pushed into the shared OpenApiHelper.
	 */
	DeviceInfo apiRequest;
	/**
	 * Replaced with a new EventDbManager on every trigger call; all controllers, downloaders and
	 * image tasks write through whichever instance is current, and onDestroy clears it.
	 */
	EventDbManager eventDb;
	
	// variables of notification and NVR media directory
	String filesPath;
	String cachePath;
	String appTitle;
	String defaultTitle;
	String notificationText;
	String notificationTicker;
	/**
	 * Set in onCreate before any message can arrive; every show and cancel of the progress
	 * notification goes through it.
	 */
	NotificationManager notificationManager = null;
    /**
     * The one id used for every notify and cancel, so at most one progress notification is visible
     * at a time.
     */
    private int notificationId = 1999;	
	
	// variables of service control
	String nvrDirectory;
	String logTag = "GetEventService";
	
	// variables to query cloud events
	ServiceState session;
	/**
	 * Holds at most one controller per device id; triggerEvent, stopEvent and getEventStatus
	 * search it by a linear scan on getDeviceId.
	 */
	private List<EventQueryController> eventControllers = new ArrayList<EventQueryController>();
	/**
	 * Created by a field initializer while the service is constructed, so it is bound to the
	 * service's main thread and client messages are handled one at a time there.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Each case keys on msg.what; replies use other what values built by the send helpers
			// further down.
			switch (msg.what) {

			// 加入連線
			case 11:
				// Registers msg.replyTo so later replies reach that client; addClient ignores
				// duplicates.
				addClient(msg);
				break;

			// 離開連線
			case 12:
				// Removes the sender's reply Messenger; an unknown one is a no-op.
				if (clients != null && msg.replyTo != null) {
					clients.remove(msg.replyTo);
				}
				break;

			// 獲取事件
			case 13:
				Logger.debug(logTag, "IncomingHandler", "----MSG_GET_EVENT---");
				
                // Message.getData creates an empty Bundle when none was set, so this body runs
                // even for bare messages, and missing keys read as null, 0 or false.
                if ( msg.getData() != null )
                {
                	// Defaults apply when the bundle omits a field; routerID falls back to a fixed
                	// user name.
                	int iEventType = 0;
                	int plan = 0;
                	String MydlinkID;
                	String routerIP = "";
                	String routerID = "admin";
                	String routerPwd = "";
                	int routerPort = 80;
                	long eventFrom = 0;
                	long eventTo = 0;
                	boolean hasConnectInfo = true;
                	boolean routerHTTPS = false;
                	
                	MydlinkID = msg.getData().getString("MydlinkID");
                	plan = msg.getData().getInt("Plan");
                	iEventType = msg.getData().getInt("EventType");
                	
                	// Type 0 is rewritten to 995 and reads the StartTime/EndTime keys, and 995
                	// then takes the cloud path because it is neither 993 nor 994. Any other type
                	// also takes the cloud path, but with both times left at 0.
                	if ( iEventType == 0 )
                	{
                		iEventType = 995;
                		eventFrom = msg.getData().getLong("StartTime");
                		eventTo = msg.getData().getLong("EndTime");
                	}
                	else if ( iEventType == 993 ||
                			iEventType == 994 )
                	{
						// Local Recording Information
						eventFrom = msg.getData().getLong("EventFrom");
						// Router types read the EventFrom/EventTo keys instead of
						// StartTime/EndTime.
						eventTo = msg.getData().getLong("EventTo");
						routerIP = msg.getData().getString("RouterIP");
						routerPort = msg.getData().getInt("RouterPort");
						routerID = msg.getData().getString("RouterID");
						routerPwd = msg.getData().getString("RouterPassword");
						routerHTTPS = msg.getData().getBoolean("RouterHTTPS");

						// Without a router address the request is refused below, and the client
						// gets a 31 reply.
						if ( routerIP == null ) hasConnectInfo = false;

						// A bundle without RouterID yields null, which is replaced by the fixed
						// default so the connection config always has a user name.
						if ( routerID == null ) {
							routerID = "admin";
						}
					}
                	
                	// An empty but non-null id still passes here; both trigger methods then return
                	// false without starting anything and send no reply.
                	if ( MydlinkID != null && hasConnectInfo==true)
                	{
                		// setMydlinkId also tries to parse the id as an int device number, which
                		// LocalRecordingController uses as the channel and client number.
                		EventRequest r = new EventRequest();
                		r.setMydlinkId(MydlinkID);
                		r.plan = plan;
                		r.routerIp = routerIP;
                		r.routerPort = routerPort;
                		r.routerUser = routerID;
                		r.routerPassword = routerPwd;
                		r.eventType = iEventType;
                		r.useHttps = routerHTTPS;
                		r.setStartTime(eventFrom);
                		r.setEndTime(eventTo);
						
						// Types 993 and 994 go to the router-side controller; every other type
						// goes to the cloud controller.
						if (iEventType != 993 &&
							iEventType != 994) {
							triggerEvent(r);
                		} else {
							triggerLocalEvent(r);
                		}
                	}
                	else 
                	{
                		// Turns a missing id into an empty string so the 31 reply never carries a
                		// null id.
                		if ( MydlinkID == null || MydlinkID.length() == 0   )
                		{
                			MydlinkID = "";
                		}
                		// 31 is the same what value sent when a query finishes, so a refused
                		// request reaches the client as an immediately finished one.
                		sendToClients( 31,  MydlinkID );
                	}                
                }
				break;
			
			// 停止事件						
			case 14:

				Logger.debug(logTag, "IncomingHandler", "----MSG_STOP---");
                if ( msg.getData() != null )
                {
                	// An empty id is ignored here; stopping every controller happens only through
                	// message 15.
                	String id = msg.getData().getString("MydlinkID");
                	if ( id != null && id.isEmpty() != true )
                	{
                		stopEvent(id);
                	} 
                }				
				break;
	
			// 停止所有作業
			case 15:
				Logger.debug(logTag, "IncomingHandler", "----MSG_STOP---");
				// The empty string is stopEvent's signal to stop and clear every cloud controller;
				// router-side controllers are not touched.
				stopEvent("");

				break;
			
			// 獲取status
			case 16:
				Logger.debug(logTag, "IncomingHandler", "----MSG_GET_STATUS---");
                if ( msg.getData() != null )
                {
                	String id = msg.getData().getString("MydlinkID");
                	int iEventType = msg.getData().getInt("EventType");
                	if ( id != null )
                	{
                		// Types other than 0 and 993, including 994, report 992 without any
                		// lookup.
                		int iStatus = 992;
                		if ( iEventType == 0 )
                		{
                			// Gives 991 or 992 depending on whether a controller for the id is
                			// running; see getEventStatus.
                			iStatus = getEventStatus(id);
                		}
                		else if ( iEventType == 993 )
                		{
                			iStatus = getLocalEventStatus(id);
                		}
                		// Reply 34 carries the id and status; afterwards the notification is
                		// re-evaluated even when the bundle held no id.
                		sendStatusToClients(34, id, iStatus);
                	} 
                }	
				refreshNotification();
				break;
			
			case 17:
				Logger.debug(logTag, "IncomingHandler", "----MSG_GET_IMAGE_PATH---");
				// Tells clients the directory where snapshot JPEG files are written, so they can
				// read saved thumbnails.
				sendImagePathToClients(17, nvrDirectory);
				break;			
			case 18:
				Logger.debug(logTag, "IncomingHandler", "----MSG_SEND_OPENAPI_INFO---");
                if ( msg.getData() != null )
                {
                	// Only stored here; the values take effect when the next triggerEvent call
                	// builds a DeviceInfo from them.
                	userToken = msg.getData().getString("UserToken");
        			apiSite = msg.getData().getString("ApiSite");
                }	
				break;			
			default:
				super.handleMessage(msg);
				break;
			}
		}
	}
	
	// local recording controllers and bound clients
	private List<LocalRecordingController> localControllers = new ArrayList<LocalRecordingController>(); 
	int pendingCount = 0;
	/**
	 * Reply targets of bound clients; each send helper drops any entry whose send throws
	 * RemoteException.
	 */
	ArrayList<Messenger> clients = new ArrayList<Messenger>();
	/**
	 * The binder handed out by onBind wraps this Messenger, so clients reach the service only
	 * through IncomingHandler.
	 */
	final Messenger messenger = new Messenger(new IncomingHandler());
	
	@Override
	public void onCreate()
	{
		Logger.debug( logTag, "onCreate", "----------------class GetEventService ------onCreate-------" );
		
		// Fetched first because refreshNotification and the controllers cancel through it.
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
		session = new ServiceState();
		
		// Removes any progress notification already showing under this id when the service starts.
		notificationManager.cancel(notificationId);
		
		// The English defaults stay in place if reading the resource throws; inside the try only
		// the app title actually comes from a resource.
		Resources res = this.getResources();
		defaultTitle = "mydlink";
		appTitle =  "mydlink";
		notificationText = "Update Event List from Cloud NVR";
		notificationTicker = notificationText;
		
		if ( res != null )
		{
			try {
				defaultTitle = "mydlink";
				appTitle =  res.getString(R.string.app_name);
				notificationText = "Updating event list from Cloud Recorder";
				notificationTicker = "Updating event list from Cloud Recorder";
			} catch (Exception e ) {
				Logger.error( logTag, "onCreate", e.getMessage() );
			}
		}
		
		// 取得本端端暫存資料夾路徑，檔案暫存資料夾路徑
		initDirectories(getApplicationContext());
		
		// 檢查資料夾的有無，沒有就創造一個
		File dir = new File(nvrDirectory);
		// initDirectories creates only the parent folder, so the nvr folder itself is created
		// here; the result of mkdir is not checked.
		if (!dir.exists())
		{
			dir.mkdir();
		}
         
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		Logger.debug( logTag, "onBind", "----------------class GetEventService ------onBind-------" );
		// All clients bind to the same Messenger; binding alone does not register a reply target,
		// which needs message 11.
		return messenger.getBinder();
	}
	
	@Override
	public void onDestroy() {
		// Stops and clears every cloud controller and its downloaders; router-side controllers are
		// left as they are.
		notificationManager.cancel(notificationId);
		stopEvent("");
		session = null;
		eventDb = null;
	}
	
    /**
     * Ignores null messages and messages without replyTo, and never adds a Messenger that is
     * already listed.
     */
    public void addClient(Message msg)
    {
		if (msg != null )
		{
	        if (msg.replyTo != null)
	        {
	            if (clients.contains(msg.replyTo) == false)
	            {
	            	clients.add(msg.replyTo);
	            }
	        }
		}
		
    }
    
    /**
     * Creates a fresh EventDbManager and then, for a non-empty id, either rejects the request with
     * reply 31 while that id's router query is still running, or replaces a finished controller
     * with a new one that starts at once. Returns true for any non-empty id and false otherwise.
     */
    public boolean triggerLocalEvent(EventRequest request)
    {
    	boolean found = false;
    	eventDb = new EventDbManager(getApplicationContext());
    	
    	if ( request.mydlinkId != null && request.mydlinkId.length() != 0 )
    	{
    		if ( this.localControllers == null )
    		{
    			this.localControllers = new ArrayList<LocalRecordingController>();
    		}
    		
    		for ( int i = 0; i < this.localControllers.size(); i++ )
    		{
    			LocalRecordingController controller = this.localControllers.get(i);
    			String id = controller.getDeviceId();
    			if ( id != null && id.compareTo(request.mydlinkId) == 0 )
    			{
    				// A stopped controller is dropped so a new one is created below; removing
    				// inside the loop is harmless because the loop breaks right after.
    				if ( !controller.isRunning() )
    				{
    					controller.stop();
    					this.localControllers.remove(i);
    				}
    				else
    				{
    					Logger.debug(logTag, "TriggerGetLocalEvent", "mGetLocalEventCtrlList.isRunning() ==  false");
    					// A second request for an id that is still running is answered with 31 and
    					// not queued.
    					sendToClients(31, request.mydlinkId);
    					found = true;
    				}
    				break;
    			}
    		}
    		
    		if ( !found )
    		{
    			LocalRecordingController controller = new LocalRecordingController(request);
    			controller.start();
    			this.localControllers.add(controller);
    		}
    		
    		// The new controller set running in start, so this shows the notification.
    		refreshNotification();
    		return true;
    	}
    	return found;
    }
    
    /**
     * Builds a DeviceInfo from the stored token and site and creates the shared OpenApiHelper on
     * first use. Then, for a non-empty id, it either replaces that id's idle controller, answers
     * 31 when one is still busy, or starts a new EventQueryController. Returns true for a
     * non-empty id and false otherwise, after the helper has already been updated.
     */
    public boolean triggerEvent(EventRequest request)
    {
    	boolean found = false;
    	eventDb = new EventDbManager(getApplicationContext());
    	apiRequest = new DeviceInfo();
    	apiRequest.setUserToken(userToken);
    	apiRequest.setApiSite(apiSite);
    	
    	// One helper per service instance; its app type depends on which of two fixed package
    	// names the app runs under, with LITE_RETAIL as the default.
    	if ( session.openApiCtrl == null )
    	{
    		String packageName = getPackageName();
    		OpenApiHelper.AppType appType = OpenApiHelper.AppType.LITE_RETAIL;
    		if ( packageName.compareToIgnoreCase("com.drarano.mydlinkplus") == 0 )
    		{
    			appType = OpenApiHelper.AppType.PLUS_RETAIL;
    		}
    		if ( packageName.compareToIgnoreCase("com.drarano.mydlinkbaby") == 0 )
    		{
    			appType = OpenApiHelper.AppType.BABYCAM_RETAIL;
    		}
    		session.openApiCtrl = new OpenApiHelper(getApplicationContext(), appType);
    	}
    	// Runs on every call, so all controllers sharing the helper see the latest token and site.
    	session.openApiCtrl.setDeviceInfo(apiRequest);
    	
    	if ( request.mydlinkId != null && request.mydlinkId.length() != 0 )
    	{
    		// Plan 0 becomes 7; the value is copied into the controller state's timeoutSeconds,
    		// where the constructor applies the same default.
    		if ( request.plan == 0 )
    		{
    			request.plan = 7;
    		}
    		
    		if ( eventControllers == null )
    		{
    			eventControllers = new ArrayList<EventQueryController>();
    		}
    		
    		for ( int i = 0; i < eventControllers.size(); i++ )
    		{
    			EventQueryController controller = eventControllers.get(i);
    			String id = controller.getDeviceId();
    			if ( id != null && id.compareTo(request.mydlinkId) == 0 )
    			{
    				// hasPendingWork is true only while the controller is not stopped and none of
    				// its snapshot downloaders is busy. Otherwise the old controller is stopped,
    				// removed and replaced below; stopAction leaves its downloaders running.
    				if ( !controller.hasPendingWork() )
    				{
    					controller.stopAction();
    					eventControllers.remove(i);
    				}
    				else if ( !controller.isRunning() )
    				{
    					controller.startAction();
    					found = true;
    				}
    				else
    				{
    					Logger.debug(logTag, "TriggerGetEvent", "getEventCtrl.isRunning() ==  false");
    					// A busy controller with no running downloads answers 31 and keeps its
    					// current query.
    					sendToClients(31, request.mydlinkId);
    					found = true;
    				}
    				break;
    			}
    		}
    		
    		if ( !found )
    		{
    			// Each controller gets its own ServiceState: label holds the device id, text the
    			// snapshot directory and timeoutSeconds the plan.
    			ServiceState state = new ServiceState();
    			state.openApiCtrl = session.openApiCtrl;
    			state.label = request.mydlinkId;
    			state.text = this.nvrDirectory;
    			state.timeoutSeconds = request.plan;
    			EventQueryController controller = new EventQueryController(state, request.getStartTime(), request.getEndTime());
    			controller.startAction();
    			eventControllers.add(controller);
    		}
    		
    		// The new controller is not stopped and has no downloads, so this shows the
    		// notification.
    		refreshNotification();
    		return true;
    	}
    	return found;
    }
    
    /**
     * Returns 992 only when a controller for devId exists and is not stopped; a missing or stopped
     * controller, or a null id, gives 991.
     */
    private int getEventStatus(String devId)
    {
    	int status = 991;
    	if ( devId != null )
    	{
    		for ( int i = 0; i < eventControllers.size(); i++ )
    		{
    			EventQueryController controller = eventControllers.get(i);
    			String id = controller.getDeviceId();
    			if ( id != null && id.compareTo(devId) == 0 )
    			{
    				if ( controller.isRunning() )
    				{
    					return 992;
    				}
    				break;
    			}
    		}
    		return 991;
    	}
    	return status;
    }
    
    /**
     * Does the same lookup over the router-side controllers: 992 while running and 991 otherwise.
     */
    private int getLocalEventStatus(String devId)
    {
    	int status = 991;
    	if ( devId != null )
    	{
    		for ( int i = 0; i < this.localControllers.size(); i++ )
    		{
    			LocalRecordingController controller = this.localControllers.get(i);
    			String id = controller.getDeviceId();
    			if ( id != null && id.compareTo(devId) == 0 )
    			{
    				if ( controller.isRunning() )
    				{
    					return 992;
    				}
    				break;
    			}
    		}
    		return 991;
    	}
    	return status;
    }
    
    /**
     * Drives one device's cloud query as a chain of OpenApiHelper requests answered through
     * onEvent: event pages (1206), then timeline pages (1201), then the quota (1210). When start
     * and end fall on different UTC days, the event and timeline steps are split at the first UTC
     * midnight. Every request is recorded in tasks and covered by the timeout runnable, and
     * finishing saves everything and passes the events to a new SnapshotDownloader.
     */
    private class EventQueryController implements EventListener
    {
    	/**
    	 * label is the device id, text the directory for snapshot files and openApiCtrl the shared
    	 * helper.
    	 */
    	ServiceState request;
    	/**
    	 * Only its deviceId is used, as the id in the final 31 reply.
    	 */
    	EventQueryState buffer = new EventQueryState();
    	/**
    	 * Requests this controller issued and still awaits; onEvent handles a result only if its
    	 * task is found and removed here, because the shared helper delivers results to every
    	 * registered listener.
    	 */
    	public List<Object> tasks = new ArrayList<Object>();  // 使用的工作
    	/**
    	 * Downloaders started by this controller; idle ones are pruned when the next batch is
    	 * flushed.
    	 */
    	private List<SnapshotDownloader> downloaders = new ArrayList<SnapshotDownloader>();
    	/**
    	 * Used only to schedule and cancel the timeout runnable.
    	 */
    	Handler handler = new Handler();
    	/**
    	 * Timeout for each event and timeline request; the quota request uses the longer value.
    	 */
    	final int timeoutMs = 15000;
    	final int longTimeoutMs = 100000;	//eventQuota time-out
    	protected Runnable timeoutRunnable = new TimeoutRunnable();
        /**
         * Collects event pages across both halves of a split range; cleared once handed to a
         * downloader.
         */
        List<EventItem> events = new ArrayList<EventItem>();
        /**
         * Timeline ranges from every page, each page appended in reverse of the order the server
         * returned it.
         */
        List<TimeRange> timelines = new ArrayList<TimeRange>();
        private long startTime;					// 事件起始時間:毫秒單位
        private long endTime;					// 事件結束時間:毫秒單位
        /**
         * Non-zero only between calculateDayRange and the request for the second half; reset to 0
         * when that request is sent.
         */
        private long nextDayStart = 0;			// 事件夾為跨天查詢時，第二天的起始時間
        /**
         * Last millisecond before the split point, used as the end of the first-half request.
         */
        private long dayEnd = 0;				// 事件夾為跨天查詢時，第一天的結束時間
        /**
         * Starts true so a controller that never started counts as idle; startAction sets it
         * false, and stopAction or any failure sets it true.
         */
        boolean stopped = true;
        /**
         * True until the first event page arrives, so only that page clears events; later pages
         * and the second half append.
         */
        boolean firstEventsReply = true;
        
    	/**
    	 * Creates the snapshot directory if it is missing and applies the plan default of 7; start
    	 * and end are kept as given, in milliseconds.
    	 */
    	public EventQueryController(ServiceState request, long start, long end)
    	{
    		this.request = request;
    		File dir = new File(this.request.text);
    		if (dir.exists() == false)
    		{
    			dir.mkdir();
    		}
    		
    		// Fall back to plan 7 when none is set
    		if( this.request.timeoutSeconds == 0)
    		{
    			this.request.timeoutSeconds = 7;
    		}
    		
    		startTime = start;
    		endTime = end;    		
    	}
    	
        /**
         * Requires the shared helper and a non-empty device id; startAction does nothing without
         * them.
         */
        private boolean isValidRequest()
        {
        	boolean valid = false;
			valid = ( request!=null && request.openApiCtrl != null && request.label != null && request.label.length() != 0 ) ? true:false;
			return valid;
        }
        
        public String getDeviceId()
        {
        	return request.label;
        }
        
        /**
         * True while a query is in progress and no snapshot download is running. Both triggerEvent
         * and refreshNotification rely on this, so a controller that is only downloading images
         * neither blocks a new request nor keeps the notification shown.
         */
        public boolean hasPendingWork()
        {
        	return (stopped==false && anyImageRunning()==false) ? true:false;
        }
        
        public boolean isRunning()
        {
        	return (stopped==false) ? true:false;
        }
        
        /**
         * Registers as a listener and resets the task list and the first-page flag. Then it either
         * reports a reversed range as finished with reply 31, or sends the first event request,
         * limited to the first day when the range spans midnight. Returns true only after an event
         * request was attempted.
         */
        public boolean startAction()
        {
            String timeFrom;
            String timeTo;
            boolean started = false;
            
            if ( isValidRequest() == false  )
            {
                return false;
            }
            else
            {
            	
                if(tasks==null)
                {
                    tasks = new ArrayList<Object>();
                }
                else
                {
                	tasks.clear();
                }
                
                // Must come before the request, since results reach the controller only through
                // this listener; stopAction removes it again.
                request.openApiCtrl.addListener(this);
                
                buffer.deviceId = this.request.label;
                
                stopped = false;
                firstEventsReply = true;
                
            	try {	

					// The helper takes the times as decimal millisecond strings.
					timeFrom = String.valueOf(startTime);
					timeTo = String.valueOf(endTime);
					
					if ( timeFrom.isEmpty() && timeTo.isEmpty() )
					{
						timeTo = DigestUtil.currentSeconds() + "000";
						timeFrom = "" + (Long.parseLong(timeTo) - 24*60*60*1000);
					}
					
					java.text.DateFormat dfm = java.text.DateFormat.getDateTimeInstance();
					String sDateTimeFrom;
					String sDateTimeTo;
					
					sDateTimeFrom = dfm.format(startTime);
					sDateTimeTo= dfm.format(endTime);
					Logger.debug(logTag, "startAction", "startTime = " + sDateTimeFrom + " (" + startTime + ")");
					Logger.debug(logTag, "startAction", "endTime   = " + sDateTimeTo + " (" + endTime + ")" );	
					// A range that ends before it starts is treated as finished at once:
					// stopAction runs and clients get 31 with no data.
					if ( startTime > endTime )
					{
						stopped = true;
					}
					
					if ( stopped == true )
					{
						stopAction();
						sendToClients(31, buffer.deviceId);						
					}
					else
					{
						// Fills dayEnd and nextDayStart; when dayEnd is set, the first request
						// stops there and nextDayStart is left for the second half.
						calculateDayRange(startTime, endTime);
						AsyncTask task;
						if ( dayEnd != 0 )
						{
							timeTo = String.valueOf(dayEnd);
							task = this.request.openApiCtrl.queryEventOfDevice(this.request.label, timeFrom, timeTo, OpenApiHelper.SortOrder.DESC, 1206);
							// Cleared so only this request uses the split end; onEvent recomputes
							// the split before the timeline step.
							dayEnd = 0;
						}
						else
						{	
							task = this.request.openApiCtrl.queryEventOfDevice(this.request.label, timeFrom, timeTo, OpenApiHelper.SortOrder.DESC, 1206);
						}
						// A null task means no request went out, so the controller marks itself
						// stopped, schedules no timeout and sends no reply.
						if( task != null )
	                    {
	                        tasks.add(task);
	                        // Cancelled in onEvent when the matching result arrives; if it fires
	                        // first, clients get 33 with code 61.
	                        handler.postDelayed(timeoutRunnable, timeoutMs);
	                    }
	                    else
	                    {
	                        stopped = true;
	                    }
						started = true;
					}
				} 
				catch ( Exception ex ) 
				{
					// 轉換失敗，中斷查詢
					Logger.error(logTag, "startAction", ex.getMessage() );
					stopped = true;
				}
            }
            
            return started;
        }
        
        /**
         * Sets dayEnd and nextDayStart only when isDifferentDay reports different UTC days.
         * Example: a start of 3,600,000 ms and an end of 90,000,000 ms after the epoch fall on UTC
         * days 1 and 2; the next midnight is 86,400,000, so nextDayStart is 86,400,000 and dayEnd
         * is 86,399,999. Only one split is made, so for longer ranges the second part runs from
         * that midnight to the end.
         */
        private void calculateDayRange(long s_time, long e_time) 
        {
    		java.text.DateFormat dfm = java.text.DateFormat.getDateInstance();
    		Log.i(logTag, dfm.format(s_time));
        	nextDayStart = 0;
        	dayEnd = 0;
			boolean isDiff = isDifferentDay(s_time, e_time);
			if (isDiff == true) 
	        {
	        	Calendar calendar = Calendar.getInstance();  
	            calendar.setTimeInMillis(s_time);    
	            calendar.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
	            if (calendar != null) 
				{  
	            	// A Calendar is lenient by default, so a day past the month's end rolls into
	            	// the next month and month ends need no special case.
	            	calendar.set(Calendar.DAY_OF_MONTH, (calendar.get(Calendar.DAY_OF_MONTH)+1));
	            	calendar.set(Calendar.HOUR_OF_DAY, 0);// 小时
	            	calendar.set(Calendar.MINUTE, 0);// 分
	            	calendar.set(Calendar.SECOND, 0);// 秒
	            	calendar.set(Calendar.MILLISECOND, 0);// 毫秒
	                long nextTime = calendar.getTimeInMillis();    
	                // The first half ends one millisecond before midnight so the two requests do
	                // not overlap.
	                dayEnd = nextTime -1;
	                nextDayStart = nextTime;
				}
	        }
        }
        
        /**
         * Compares only the UTC day of month, so two times on the same day number of different
         * months count as the same day.
         */
        private boolean isDifferentDay(long s_time, long e_time) 
        {
            Calendar pre = Calendar.getInstance();
            Calendar next = Calendar.getInstance();
            pre.setTimeZone(TimeZone.getTimeZone("UTC"));
            next.setTimeZone(TimeZone.getTimeZone("UTC"));

             pre.setTimeInMillis(s_time);  
             next.setTimeInMillis(e_time);
   			 boolean valid = ( pre!=null && next != null ) ? true:false;
    		if ( valid )
    		{

	            if (pre.get(Calendar.DAY_OF_MONTH) != next.get(Calendar.DAY_OF_MONTH))
	            {
	            	return true;
	            }
    		}
            return false;
        }
        
        /**
         * Marks the controller stopped, updates the notification, cancels the pending timeout,
         * forgets outstanding tasks and unregisters the listener. Results still in flight are
         * ignored afterwards because their tasks are no longer listed; downloaders keep running.
         */
        public void stopAction()
        {
        	Logger.debug(logTag, "stopAction", "----stopAction--" );
        	
        	stopped = true;
        	
        	refreshNotification();        	
        	handler.removeCallbacks(timeoutRunnable);
            tasks.clear();
            request.openApiCtrl.removeListener(this);            
        }
        
        /**
         * Used by stopEvent: stops the query and also every downloader, then drops the
         * downloaders.
         */
        public void stopAndClear()
        {
        	stopAction();
			if( downloaders!=null )
			{
				for(int i=0; i<downloaders.size(); i++ )
				{
					downloaders.get(i).stopDownload();
				}
				downloaders.clear();
			}
        }
        
        /**
         * Removes the first task equal to the given one; it returns false for null or unknown
         * tasks, which tells onEvent that the result belongs to another listener or to a stopped
         * query.
         */
        boolean removeTask( Object task )
        {
            boolean success = false;
            if ( task!=null )
            {
                for(int i=0; i<tasks.size(); i++ )
                {
                    if( tasks.get(i).equals(task) )
                    {
                        tasks.remove(i);
                        success = true;
                        break;
                    }
                }
            }
            return success;
        }        
   
    	 /**
    	  * Handles results for this controller's own tasks. Event pages (1206) are appended; when
    	  * paging ends, the second-day events are queried if pending, else the timeline. Timeline
    	  * pages (1201) are appended, then the second-day timeline or the quota follows. A quota
    	  * result (1210) saves everything, finishes and sends 37. Code 452 on the timeline or
    	  * quota saves what was collected and finishes; other failures stop the query and send 32,
    	  * or 31 for event requests.
    	  */
    	 @Override
    	 @SuppressWarnings("unchecked")
		public void onEvent(int eventType, Object data )
    	 {  
    		 Logger.debug(logTag, "onOpenApiRcv", "-----"+request.label );
    		 
    		 // Set false on paths that leave the notification unchanged; otherwise the
    		 // notification is re-evaluated once at the end.
    		 boolean refreshNotification = true;
    	        
    		 if( data!=null )
             {   
    			 ApiResult result = (ApiResult)data;
    			 if( removeTask(result.getTask() )==true )
    			 {
    				// Any result for this controller cancels the timeout; each follow-up request
    				// posts a fresh one.
    				handler.removeCallbacks(timeoutRunnable);
     				if ( eventType == 1206)
    				{
     					if ( result.getCode() == 200 
     							&& result.getData() != null 
     							&& (result.getData() instanceof RecordInfoParser) )
     					{
     						RecordInfoParser recordParser = (RecordInfoParser)result.getData();
     						List<NvrEventInfo> datalist = recordParser.getRecords();
     						
	    					if ( events != null )
	    					{
	    						// 初始第一天查詢將總表清空，跨天查詢後一天就不用清空，併在前面的查表
    							if (firstEventsReply)
    							{
    	                            events.clear();
    							}
	    					}
	    					else
	    					{
	    						events = new ArrayList<EventItem>();
	    					}
	    					// Cleared after the first page so later pages, including those of the
	    					// second half, are appended.
	    					firstEventsReply = false;
	    					
	    					Logger.debug(logTag, "onOpenApiRcv", "mEventInfos "+events.size());
	    					Logger.debug(logTag, "onOpenApiRcv", "datalist "+datalist.size());

                            if(datalist!=null)
                            {
                                for(int i=0; i<datalist.size(); i++ )
                                {
                                	NvrEventInfo info = datalist.get(i);
                                	EventItem evitem = new EventItem();
                                	evitem.setMydlinkId(this.request.label);
                                	evitem.setDeviceInfo(info);
                                	events.add(evitem);
                                }
                            }  
     					
                            if ( stopped == true )
                            {
                            	sendToClients(31, request.label);
                            	Logger.debug(logTag, "onOpenApiRcv", "========  id_queryEventOfDevice: ( mStopFlag == true ) ");
                            }
                            else 
                            {
								// Pages come newest first, so the next page ends one millisecond
								// before the oldest record received; for example, a last record at
								// 5,000 gives a new end of 4,999 with the same start.
								if (recordParser.hasMore())
								{
									try
									{
										// Just before the last returned record
										String newEndTime = "" + (datalist.get(datalist.size() - 1).getTimestamp() - 1);
										String timeFrom = String.valueOf(startTime);

										java.text.DateFormat dfm = java.text.DateFormat.getDateTimeInstance();
										String sDateTimeFrom;
										String sDateTimeTo;

										sDateTimeFrom = dfm.format(startTime);
										sDateTimeTo = dfm.format(Long.parseLong(newEndTime));
										Logger.debug(logTag, "onOpenApiRcv", "** QueryEventOfDevice has more");
										Logger.debug(logTag, "onOpenApiRcv", "startTime = " + sDateTimeFrom + " (" + startTime + ")");
										Logger.debug(logTag, "onOpenApiRcv", "endTime   = " + sDateTimeTo + " (" + newEndTime + ")");

										AsyncTask task = this.request.openApiCtrl.queryEventOfDevice(this.request.label, timeFrom, newEndTime, OpenApiHelper.SortOrder.DESC, 1206);
	                                    tasks.add(task);
	                                    // The notification is left as it is while paging
	                                    // continues.
	                                    refreshNotification = false;
	                                    handler.postDelayed(timeoutRunnable, timeoutMs);
									}
									catch (Exception ex)
									{
										Logger.error(logTag, "onOpenApiRcv", ex.getMessage());
										// Ends the chain: stopped blocks the follow-up request
										// below, and clients get 33 with code 61.
										stopped = true;
										sendErrorCodeToClients(33, request.label, 61);
									}
                                }
                            }
                            
        					// Reached once event paging for the current half is complete.
        					if ( stopped==false && !recordParser.hasMore() )
        					{
        						AsyncTask task;
        						// If a second half is pending, events are requested from midnight
        						// to the end; nextDayStart is cleared so the next completion moves
        						// on to the timeline.
        						if( nextDayStart != 0 )
        						{
        							// 跨天查詢，查詢第二天
    	                            String timeFrom = String.valueOf(nextDayStart);
	    	                        String timeTo = String.valueOf(endTime);
        	                        task = this.request.openApiCtrl.queryEventOfDevice(this.request.label, timeFrom, timeTo, OpenApiHelper.SortOrder.DESC, 1206);
                                    nextDayStart = 0;      								
            					}
						        else
						        {
							        // 根據查詢時間，計算出是否跨天 & 第二天的起始時間，並且依照結果取得 Recording time line
		                            calculateDayRange(startTime, endTime);
		                            String timeFrom = String.valueOf(startTime);
		                            String timeTo = String.valueOf(endTime);
		                            if ( dayEnd != 0 )
		                            {
		                            	// 跨天查詢，先查第一天
			                            timeTo= String.valueOf(dayEnd);
		                            }		                            
		                            task = this.request.openApiCtrl.queryTimeline(this.request.label, timeFrom, timeTo, 1201);
						        }
    	                        tasks.add(task);
		                        handler.postDelayed(timeoutRunnable, timeoutMs );
        					}
     					}
     					else
     					{
    						// A failed event request clears the timeline list, stops the query,
    						// cancels the notification and sends 31 rather than an error reply.
    						timelines.clear();
    						stopAction();
    						refreshNotification = true;
    						sendToClients(31, request.label);
                            notificationManager.cancel(notificationId);
     						Logger.debug(logTag, "onOpenApiRcv", "-----id_queryEventOfDevice  err=");
    						if ( result.getCode() != 200  )
    						{
    							Logger.debug(logTag, "onOpenApiRcv", "id_queryEventOfDevice fail: ("+result.getCode()+") "+result.getBody() );
    						}
     					}
    				}
    				else if ( eventType == 1201)
    				{
    					if ( result.getCode() == 200 
    							&& result.getData() != null 
    							&& (result.getData() instanceof TimelineResponse) )
    					{
    						TimelineResponse timeRangeParser = (TimelineResponse)result.getData();
    						List<TimeRange> ranges = timeRangeParser.getRanges();

    						if ( ranges != null )
						    {
    		                    Logger.debug(logTag, "onOpenApiRcv", "NvrContinuousRange: ("+ranges.size());

                                // Walks from the last range to the first, so each page is appended
                                // in reverse order.
                                for( int i=1; i<=ranges.size(); i++ )
                                {
                            	    TimeRange range = ranges.get(ranges.size()-i);
		                            timelines.add(range);
                                }
                                
    							if ( timeRangeParser.hasMore() )
    							{
    								try
    								{
	    								// The next timeline page ends one millisecond before the
	    								// first value of the last appended range, which is the
	    								// first range as the server returned it; a first value of
	    								// 7,000 gives an end of 6,999.
	    								String newEndTime = "" + ((Long) timelines.get(timelines.size() - 1).getValues().get(0) - 1L);
										java.text.DateFormat dfm = java.text.DateFormat.getDateTimeInstance();
										String sDateTimeFrom;
										String sDateTimeTo;

										sDateTimeFrom = dfm.format(startTime);
										sDateTimeTo = dfm.format(Long.parseLong(newEndTime));
										Logger.debug(logTag, "onOpenApiRcv", "** QueryTimeline has more");
										Logger.debug(logTag, "onOpenApiRcv", "startTime = " + sDateTimeFrom + " (" + startTime + ")");
										Logger.debug(logTag, "onOpenApiRcv", "endTime   = " + sDateTimeTo + " (" + newEndTime + ")");
	    								String timeFrom = String.valueOf(startTime);
	    								AsyncTask task = this.request.openApiCtrl.queryTimeline(this.request.label, timeFrom, newEndTime, 1201);
	                                    tasks.add(task);
	                                    handler.postDelayed(timeoutRunnable, timeoutMs );
    								}
    								catch (Exception ex)
    								{
    									// Stops the chain and reports 33 with code 61; the check
    									// below sees hasMore and issues nothing more.
    									Logger.error(logTag, "onOpenApiRcv", ex.getMessage());
    									stopAction();
    									sendErrorCodeToClients(33, request.label, 61);
    								}
    							}

                            }
    						
    						// After the first day's timeline the second day is queried. The quota
    						// query follows only when no page or split remains.
    						if ( ranges != null && timeRangeParser.hasMore() )
    						{
    							// the next timeline page was requested above
    						}
    						else if( nextDayStart != 0 )
    						{
    							// 跨天查詢第二天的resp
	                            String timeFrom = String.valueOf(nextDayStart);
	                            String timeTo = String.valueOf(endTime);
		                        
	                            AsyncTask task = this.request.openApiCtrl.queryTimeline(this.request.label, timeFrom, timeTo, 1201);
                                // Cleared so the reply to this request falls through to the quota
                                // step.
                                nextDayStart = 0;
                                tasks.add(task);
                                handler.postDelayed(timeoutRunnable, timeoutMs);
        					}
        					else
        					{
            					// 取得裝置 Event Quota Summary
    							AsyncTask task = null;
    							// The quota covers the whole original range rather than one half,
    							// and it gets the longer 100-second timeout.
    							task = this.request.openApiCtrl.queryEventQuota(this.request.label, startTime, endTime, 1210);
                                tasks.add(task);
                                handler.postDelayed(timeoutRunnable, longTimeoutMs);
    							refreshNotification = true;
        					}
     					}
    					else if ( result.getCode() == 452 )
                        {
                            // Code 452 here saves what has been collected and finishes normally
                            // with 31, without a quota reply.
                            notificationManager.cancel(notificationId);
                            saveEvents(events);
                            saveTimelines(timelines);
                            finishQuery();
                        }
    					else
     					{
                            // Any other timeline failure stops the query and reports 32 with the
                            // result code and body, or an empty string when there is no body.
                            notificationManager.cancel(notificationId);
    						stopAction();
    						String str = result.getBody();
    						if (str == null) {
								str = "";
							}
    						sendErrorToClients(32, request.label, result.getCode(), str);
     					}
    				}
    				else if ( eventType == 1210 )
    				{
    					if ( result.getCode() == 200 
     							&& result.getData() != null 
     							&& (result.getData() instanceof List) )
     					{
     						
     						try
     						{					
	    						// Copies the boxed values into a long[] for the Bundle; an element
	    						// that is not a Long or is null throws, and the catch turns that
	    						// into a 32 reply.
	    						List<Long> sub = (List<Long>)result.getData();
	    						long [] full = new long[sub.size()];
	    						for( int i=0; i<full.length; i++ )
	    						{
	    							full[i] = sub.get(i);
	    						}
	    						
	                            refreshNotification = false;                            
	                            saveEvents(events);
	                            saveTimelines(timelines);
	                            finishQuery();                            
	                            // Reply 37 carries the original start and end and the quota array;
	                            // it is sent after finishQuery, so clients see 31 first.
	                            sendEventRangeToClients(37, request.label, startTime, endTime, full);
     						}
     						catch (Exception e)
     						{
     							Logger.error(logTag, "onOpenApiRcv", "id_queryEventQuota exception:" + e.getMessage());
                                notificationManager.cancel(notificationId);
                                stopAction();
                                sendErrorToClients(32, request.label, result.getCode(), e.getMessage() );
     						}
     					}
    					else if ( result.getCode() == 452 )
                        {
                            notificationManager.cancel(notificationId);
                            saveEvents(events);
                            saveTimelines(timelines);
                            finishQuery();
                        }
    					else
     					{
                            notificationManager.cancel(notificationId);
     						stopAction();
     						String str = result.getBody();
							if (str == null) {
								str = "";
							}
    						sendErrorToClients(32, request.label, result.getCode(), str );
     					}
    				}
    				if ( refreshNotification )
    				{
    					refreshNotification();
    				}
    			 }
             }
    	}
    	 
        /**
         * Fires only if no result arrived within the posted delay; it stops the whole query, so
         * later results are ignored because stopAction cleared the task list.
         */
        class TimeoutRunnable implements Runnable
        {
            @Override
            public void run()
            {
				Logger.debug(logTag, "run", "*************Open API Timeout********************" );
				sendErrorCodeToClients(33, request.label, 61 );
				stopAction();
            }
        }
        
        /**
         * True if any of this controller's downloaders is still downloading; hasPendingWork uses
         * it.
         */
        private boolean anyImageRunning()
        {
        	boolean running = false;
        	if ( downloaders != null )
        	{
            	for(int i=0; i<downloaders.size(); i++ )
            	{
            		if ( downloaders.get(i).isDownloading() == true )
            		{
            			running = true;
            		}
            	}
        	}
        	return running;
        }
        
    	/**
    	 * Stores cloud events through the current outer eventDb; an empty list writes nothing.
    	 */
    	private void saveEvents(List<EventItem> events) 
    	{
			if ( events != null )
			{
                Logger.debug(logTag, "saveEventData", "SaveDataRunnable1" );
				if( events.size() > 0 )
				{
					eventDb.addEventList(events);
				}
			}
	    }

        /**
         * Turns each range with at least two values into a TimelineItem that takes the first two
         * values as start and end; shorter ranges are skipped.
         */
        private void saveTimelines(List<TimeRange> nvrContinuousRanges) 
        {
            if ( nvrContinuousRanges != null )
            {
                Logger.debug(logTag, "saveTimelineData", "SaveDataRunnable1" );
                if( nvrContinuousRanges.size() > 0 )
                {
                    TimeRange range;
                    TimelineItem item;
                    List<TimelineItem> infos = new ArrayList<TimelineItem>();

                    for(int i=0; i<nvrContinuousRanges.size(); i++ )
                    {
                        range = nvrContinuousRanges.get(i);
                        if ( range.getValues() != null && range.getValues().size() > 1 )
                        {
	    					item = new TimelineItem();
	    					item.setMydlinkId(request.label);
	    					item.setStartTime( ((Long) range.getValues().get(0)).longValue() );
	    					item.setEndTime( ((Long) range.getValues().get(1)).longValue() );
	    					
	    					infos.add(item);
                        }
                    }
                    
                    eventDb.addTimelineList(infos, false, true);
                }
            }
        }
        
        /**
         * Hands non-empty events to a downloader before stopping, so clients get 31 while
         * snapshots may still be loading, and 35 replies follow as images arrive.
         */
        private void finishQuery()
        {
            if ( events.size() > 0 )
            {
            	flushImageBatch();
            }
            
            stopAction();
            sendToClients( 31, buffer.deviceId );
            
        }
        
        /**
         * Removes idle downloaders, walking backwards so indices stay valid, then starts a new one
         * on the collected events and clears events. The downloader keeps its own DownloadItem
         * references, so clearing the list does not affect it.
         */
        private boolean flushImageBatch()
        {
        	if ( downloaders == null ) downloaders = new ArrayList<SnapshotDownloader>(); 

        	SnapshotDownloader downloader = null;
        	for(int i=downloaders.size()-1; i>=0; i-- )
        	{
        		downloader = downloaders.get(i);
        		if ( downloader.isDownloading() == false )
        		{
        			downloader.stopDownload();
        			try
    				{
    					downloaders.remove(i);
    				}
    				catch ( Exception ex )
    				{
    					Logger.error(logTag, "getImage", ex.getMessage());
    				}
        		}
        	}
        	
        	// The downloader shares the controller's state, so it uses the same label, helper and
        	// directory.
        	downloader = new SnapshotDownloader(request);
        	downloader.startDownload(events);
        	downloaders.add(downloader);
          
            events.clear();
            
            return true;
        }

    }
    
    /**
     * A non-empty id stops, clears and removes just that controller; an empty id does this for all
     * of them; a null id does nothing. Router-side controllers are unaffected.
     */
    public void stopEvent( String devId)
    {
    	if ( devId != null )
    	{
    		if ( devId.length() != 0 )
    		{	
	    		EventQueryController e = null;
	    		int index = -1;
	    		
	    		for( int i=0; i<eventControllers.size(); i++ )
	    		{
	    			e = eventControllers.get(i);
	    			String tag = e.getDeviceId();
	    			if ( tag != null )
	    			{
		    			if ( tag.compareTo(devId)==0 )
		    			{
		    				e.stopAndClear();
		    				index= i;
		    				break;
		    			}
	    			}
	    		}
	    		
	    		// index stays -1 when no controller matched, and then nothing is removed.
	    		if ( index>-1 && index < eventControllers.size()  )
	    		{
	    			eventControllers.remove(index);
	    		}
	    		
	    		refreshNotification();
    		}
    		else
    		{
    			for( int i=0; i<eventControllers.size(); i++ )
    			{
    				eventControllers.get(i).stopAndClear();
    			}
    			
    			eventControllers.clear();
                refreshNotification();
    		}
    	}
    }
    
    /**
     * Shows the progress notification while any cloud controller has pending work or any router
     * controller is running, and cancels it otherwise; it is called after each state change so the
     * notification follows the current lists.
     */
    private void refreshNotification()
    {
    	boolean isRunning = false;
    	
    	if( eventControllers != null )
    	{
        	for( int i=0; i<eventControllers.size(); i++ )
        	{
        		if( eventControllers.get(i).hasPendingWork() )
        		{
        			isRunning = true;
        			break;
                }
        	}
    	}
    	
    	if( localControllers != null )
    	{
        	for( int i=0; i<localControllers.size(); i++ )
        	{
        		if( localControllers.get(i).isRunning() )
        		{
        			isRunning = true;
        			break;
                }
        	}
    	}
    	
    	if( isRunning )
    	{
    		showDownloadNotification();
    	}
    	else
    	{
    		notificationManager.cancel(notificationId);
    	}
    }
    
    /**
     * Sends the same Bundle as the range reply, with zero times and an empty quota array, so
     * clients read one layout for both.
     */
    public void sendToClients( int what, String id )
    {
    	sendEventRangeToClients( what, id, 0L, 0L, new long[0]);
    }
    
    public void sendEventRangeToClients( int what, String id, long startTime, long endTime, long[] Quota )
    {
        // Walks backwards so removing a client whose send failed does not skip the next one.
        for (int i = clients.size() - 1; i >= 0; i--)
        {
            try
            {
                Message msg = Message.obtain(null, what );
                Bundle data = new Bundle();
                data.putString("MydlinkID", id );
                data.putLong("StartTime", startTime );
                data.putLong("EndTime", endTime );
                // The quota array is always present; plain replies send it empty.
                data.putLongArray("EventQuotaFull", Quota );                
                msg.setData(data);
                clients.get(i).send(msg);
            }
            catch (RemoteException e)
            {
            	Logger.error(logTag, "sendMSGtoClients", e.getMessage());
                clients.remove(i);
            }
        }
    }
    
    /**
     * Status reply carrying the id and the 991 or 992 value.
     */
    public void sendStatusToClients( int what, String id, int status )
    {
        for (int i = clients.size() - 1; i >= 0; i--)
        {
            try
            {
                Message msg = Message.obtain(null, what );
                Bundle data = new Bundle();
                data.putString("MydlinkID", id );
                data.putInt("Status",status);
                msg.setData(data);
                clients.get(i).send(msg);
            }
            catch (RemoteException e)
            {
            	Logger.error(logTag, "sendMSGtoClients2", e.getMessage());
                clients.remove(i);
            }
        }
    }   
    
    /**
     * Path reply, sent with what 17, the same value as the request.
     */
    public void sendImagePathToClients( int what, String path )
    {
        for (int i = clients.size() - 1; i >= 0; i--)
        {
            try
            {
                Message msg = Message.obtain(null, what );
                Bundle data = new Bundle();
                data.putString("ImagePath", path);
                msg.setData(data);
                clients.get(i).send(msg);
            }
            catch (RemoteException e)
            {
            	Logger.error(logTag, "sendMSGtoClients3", e.getMessage());
                clients.remove(i);
            }
        }
    }    
    
    /**
     * Error reply with a code and a message; used with 32 for failed requests.
     */
    public void sendErrorToClients( int what, String id, int errCode, String message )
    {
        for (int i = clients.size() - 1; i >= 0; i--)
        {
            try
            {
                Message msg = Message.obtain(null, what );
                Bundle data = new Bundle();
                data.putString("MydlinkID", id );
                data.putString("ErrorMessage", message );
                data.putInt("ErrorCode", errCode );
                msg.setData(data);
                clients.get(i).send(msg);
            }
            catch (RemoteException e)
            {
            	Logger.error(logTag, "sendERRtoClients", e.getMessage());
                clients.remove(i);
            }
        }
    }
    
    /**
     * Error reply with only a code; used with 33 for timeouts and for failed page requests.
     */
    public void sendErrorCodeToClients( int what, String id, int errCode )
    {
        for (int i = clients.size() - 1; i >= 0; i--)
        {
            try
            {
                Message msg = Message.obtain(null, what );
                Bundle data = new Bundle();
                data.putString("MydlinkID", id );
                data.putInt("ErrorCode", errCode );
                msg.setData(data);
                clients.get(i).send(msg);
    	    }
            catch (RemoteException e)
            {
            	Logger.error(logTag, "sendERRtoClients2", e.getMessage());
                clients.remove(i);
            }
        }
    }
    
    /**
     * Builds a notification with the download icon, the app title and the fixed text; notifying
     * again under the same id updates it in place rather than adding another.
     */
    private void showDownloadNotification()
    {		
		Notification notification =
				 new NotificationCompat.Builder(this)
			    	.setSmallIcon(R.drawable.stat_sys_download)
			        .setContentTitle((CharSequence) appTitle)
			        .setAutoCancel( false )
			        .setContentText(notificationText)
			        .setStyle( new NotificationCompat.BigTextStyle().bigText(notificationTicker))
			        .setTicker(notificationTicker)
			        .build();
		
		if ( notificationManager != null )
		{
			notificationManager.notify(notificationId, notification);
		}   	     
    }    
    /**
     * Fetches snapshot URLs for a list of events through the shared helper: up to 20 requests up
     * front, then one more per result. Each image is then downloaded on the thread pool and saved
     * as a JPEG in the request's directory. Clients get 35 when every URL result is in, and again
     * as files are saved.
     */
    public class SnapshotDownloader implements EventListener
    {
        
    	/**
    	 * With an invalid request the fields stay unset, so startDownload returns false and
    	 * stopDownload does nothing.
    	 */
    	public SnapshotDownloader(ServiceState request)
        {
            if ( isValidRequest(request) )
            {
                savedCount = 0;
                this.request = request;            
                items = new ArrayList<DownloadItem>();
        		Logger.debug(logTag, "GetSNAPSHOT", this.request.text );
            }
        }
        private boolean isValidRequest(ServiceState s)
        {
        	boolean valid = false;
			valid = ( s!=null && s.openApiCtrl != null && s.label != null ) ? true:false;
			return valid;
        } 

        class DownloadItem
        {
			boolean requested = false;
        	EventItem event = new EventItem();
        }

        ServiceState request;
        List<DownloadItem> items;
        boolean running;
        /**
         * Snapshot requests still awaiting results; like the controller's list, it filters the
         * results the shared helper delivers to every listener.
         */
        public List<Object> pendingTasks = new ArrayList<Object>();
        /**
         * URL results received so far; compared with neededCount to detect the end.
         */
        int downloadedCount = 0;
        int neededCount = 0;
        /**
         * Batch size, lowered for the last partial batch in downloadNextBatch.
         */
        int pieceSize = 20;			// images in each turn
        /**
         * Index of the next item to request; the request id for item i is i + 3203.
         */
        int pointer = 0;			// index of first image
        /**
         * Images handled by ImageDownloadTask, shared by all tasks of this downloader, to throttle
         * 35 replies.
         */
        int savedCount = 0;
        
        
        /**
         * Queues the events, registers for results and resets the counters; running is set only
         * when there is something to fetch, so an empty list leaves the downloader idle and
         * prunable.
         */
        public boolean startDownload( List<EventItem> events )
        {
            if( isValidRequest(this.request)==false || events==null )
            {
                return false;
            }
            
            queueDownloads(events);
            
            request.openApiCtrl.addListener(this);            
            pointer = 0;
            downloadedCount = 0;
            // Counts every queued item, including any left from an earlier call.
            neededCount = items.size();
	        Logger.debug( logTag, "start", "nNeedDownload "+ neededCount);            

            if( neededCount > 0 )
            {
            	downloadNextBatch();            	
                running= true;
            }
            
            return true;        
        }        
        
        public void stopDownload()
        {
            if ( isValidRequest(request)==true )
            {
                pendingTasks.clear();
                running = false;
                request.openApiCtrl.removeListener(this);
            }
        }  
        
        /**
         * Wraps each event in a DownloadItem that holds the same EventItem object, so thumbnails
         * and local paths set later land in those events.
         */
        public boolean queueDownloads( List<EventItem> events )
        {
        	if (events == null) return false;
            
            if(items==null)
            {
                items = new ArrayList<DownloadItem>();
            }
            
            DownloadItem item;
            for(int i = 0; i < events.size(); i++)
            {
            	item = new DownloadItem();
            	item.requested = false;
            	item.event= events.get(i);
            	items.add(item);
            }
            return true;
        }
        

        public boolean isDownloading()
        {
        	return running;
        }
        
        /**
         * Requests the next min(20, remaining) snapshots. Example: with 45 needed and pointer 0,
         * it sends items 0 to 19 with ids 3203 to 3222 and moves pointer to 20; later items are
         * requested one at a time from onEvent.
         */
        public void downloadNextBatch()
        {
        	
        	if ( (neededCount - pointer ) < 20 )
        	{
        		pieceSize = neededCount - pointer;
        	}
        	else
        	{
        		pieceSize = 20;
        	}
    		
        	AsyncTask task;
        	DownloadItem item;
            for( int i=pointer; i<pointer+pieceSize; i++ )
            {
	            // Marks the item as requested; a failed result clears the mark again.
	            item = items.get(i);
	            
                item.requested = true;
                String timeId = "" + item.event.getDeviceInfo().getTimestamp();
                // snapshot request ids start at 3203 for the first image
                task = request.openApiCtrl.querySnapshot(request.label, timeId, OpenApiHelper.SnapshotType.SS, i + 3203);
                pendingTasks.add(task);
            }
            
            pointer = pointer + pieceSize;
            
            Logger.debug( logTag, "getImageURL", "nNeedDownload="+neededCount+"  nPiece="+pieceSize+"  nPoint="+pointer );        	
        }
        
        /**
         * Same matching as the controller's removeTask, over this downloader's pending requests.
         */
        boolean removeTask( Object task )
        {
            boolean success = false;
            if ( task!=null )
            {
                for(int i=0; i<pendingTasks.size(); i++ )
                {
                    if( pendingTasks.get(i).equals(task) )
                    {
                    	pendingTasks.remove(i);
                        success = true;
                        break;
                    }
                }
            }
            return success;
        }
        
        private void downloadImageAsync( EventItem e, int index )
        {
            new ImageDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new EventItem[]{e});
        }
        
        /**
         * Maps each result back to its item by subtracting 3203 from the request id. A 200 with a
         * non-empty path stores it as the thumbnail and starts an image download; anything else
         * marks the item NO_PATH. Each result then either finishes the downloader, once all have
         * answered, or requests the next unrequested item.
         */
        @Override
        public void onEvent(int eventType, Object data )
        {
    		Logger.debug( logTag, "onOpenApiRcv", " " );
    		
            if(data!=null)
            {
                ApiResult result = (ApiResult)data;
                String str="";
                if( removeTask(result.getTask())==true )
                {
                    
                    if ( result.getResultCode() >= 3203 )
                    {
		                // 1203 + 2000 is 3203, the offset added in downloadNextBatch, so id 3208
		                // maps back to item 5.
		                int id_querySnapshot = result.getResultCode() - 1203 - 2000;
		                downloadedCount ++;
                        str += "id_querySnapshot: "+id_querySnapshot;
                        str += " ("+result.getCode()+") "+result.getBody();
                        str += "  --nDownloadCount "+downloadedCount;
                        str += "   --nNeedDownload "+neededCount;
                		Logger.debug( logTag, "onOpenApiRcv", str );

                         if ( id_querySnapshot >= 0 && id_querySnapshot < items.size()  )
                         {
	                        String path;
	                    	EventItem mEvent;
	                    	DownloadItem mItem;
                        	if ( result.getCode() == 200 )
                        	{
                        		path = (String)result.getData();
                        		
                        		Logger.debug( logTag, "onOpenApiRcv", "path "+ path );
                            	mItem = items.get(id_querySnapshot);
                                neededCount = items.size();
                                if (path != null && path.length() > 0) 
        						{
                                	mEvent = mItem.event;
                                	mEvent.setThumbnail(path);
        
        							// 使用非同步下載圖檔
                                	downloadImageAsync( mEvent, id_querySnapshot);
        						}
        						else
        						{
        							mItem.event.setThumbnail(EventItem.NO_PATH);
        						}
                             
                        	}
                        	else
                        	{
                            	mItem = items.get(id_querySnapshot);
                            	// The item is not asked for again; the failure counts toward
                            	// downloadedCount like a success.
                            	mItem.requested = false;
                            	mItem.event.setThumbnail(EventItem.NO_PATH);
                        	}
                         }
		                // Once every URL result is in, items are dropped, clients get 35 and the
		                // listener unregisters; image tasks already started still finish and save
		                // their files.
		                if ( downloadedCount >= neededCount )
		                {
		                	
							if ( items != null )
							{
	        					items.clear();
							}
		                    sendToClients(35, request.label);
		                    stopDownload();
		                }
		                else if ( pointer < items.size() )
		                {
		                    // Each result issues at most one new request, so no more than 20 stay
		                    // outstanding.
		                    DownloadItem mItem = items.get(pointer);
		                    mItem.requested = true;
		                    int querySnapshotId= pointer + 3203;
		                    String timeId = "" + mItem.event.getDeviceInfo().getTimestamp();
		                    
		                    AsyncTask task = request.openApiCtrl.querySnapshot( request.label, timeId , OpenApiHelper.SnapshotType.SS, querySnapshotId );
		                    pendingTasks.add(task);
		                    pointer++;
		                	
		                }
                    }
                    refreshNotification();
                }    
            }
        }

        /**
         * Runs fetchBitmap and the JPEG save in the background. Then, on the main thread, it
         * records the local path in the database and sends 35 on every fifth save or once
         * savedCount reaches itemIndex.
         */
        public class ImageDownloadTask extends AsyncTask<Object, Void, Bitmap>
        {
			EventItem event;
			int itemIndex;
			String fileName = "";
			boolean fileSaved = false;
		
			@Override
			protected void onPreExecute()
			{
				if (items != null)
				{
					// The item count at the moment the task starts, used as the threshold for the
					// final 35.
					itemIndex = items.size();
				}				
				super.onPreExecute();
			}
			
			@Override
			protected Bitmap doInBackground(Object... params)
			{
				Bitmap bitmap = null;

				event = (EventItem)params[0];
				if ( event != null && event.getDeviceInfo() != null )
				{
					Logger.debug(logTag, "DownloadImagesTask", "--imageurl= " + event.getThumbnail() );
					// Downloads the thumbnail URL set in onEvent; events without device info
					// return null and only advance savedCount later.
					bitmap = fetchBitmap( event.getThumbnail() );
				}
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap bitmap)
			{
				try
				{
					// The bitmap is recycled since only the file is kept; the database row gets
					// the path only when the save succeeded.
					if (bitmap != null && fileSaved)
					{
						bitmap.recycle();

						String filePath = request.text + "/" + fileName; //download file path
						event.setLocalPath(filePath);
					
						// 在寫檔成功時，將一筆路徑儲存於本地端的資料庫
						List<EventItem> mInfos = new ArrayList<EventItem>();
						mInfos.add(event);
						eventDb.addEventList(mInfos);
					}
					
					// Counted even for failed downloads, so the threshold is reached whether or
					// not every image saved.
					savedCount++;
					
					if ( (savedCount%5)==0 || savedCount >= itemIndex )
					{
						sendToClients( 35, event.getMydlinkId());
					}
				}
				catch (Exception ex)
				{
					Logger.error(logTag, "onPostExecute", "onPostExecute, msg=" +  ex.getMessage().toString());
				}
			}
			
			/**
			 * Opens the URL, decodes the stream into a Bitmap, closes the stream and connection in
			 * finally, then saves the image to a file. Any exception is logged, and the method
			 * returns whatever bitmap was decoded, or null.
			 */
			private Bitmap fetchBitmap(String picUrl)
			{
				Bitmap bitmap = null;
				try
				{
					URL url = new URL(picUrl);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					InputStream in = conn.getInputStream();
					try
					{
						bitmap = BitmapFactory.decodeStream(in);
					}
					finally
					{
						in.close();
						conn.disconnect();
					}
					
					if (bitmap != null)
					{
						// The name joins the device id and the event timestamp, so downloading the
						// same event again overwrites one file.
						fileName = event.getMydlinkId() + "_" + event.getDeviceInfo().getTimestamp() + ".jpg";
						saveBitmapFile(bitmap, fileName);
					}
				}
				catch (Exception e)
				{
					Logger.error(logTag, "downloadImage", "get Bitmap execption, msg=" + e.getMessage().toString());
				}
			
				return bitmap;
			}
			
			/**
			 * Writes a JPEG at quality 100 into the request directory and sets fileSaved and the
			 * event's local path only when compress reports success; the stream is flushed and
			 * closed in finally whatever happens.
			 */
			private void saveBitmapFile(Bitmap bitmap, String photoName)
			{
				File file = new File(request.text, photoName);
				FileOutputStream outputStream = null;
				
				try
				{
					outputStream = new FileOutputStream(file);
					if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream))
					{
						String filePath = request.text + "/" + photoName; 
						event.setLocalPath(filePath);
						fileSaved = true;
					}
				}
				catch (Exception e)
				{
					try
					{
						Logger.error(logTag, "saveFile", e.getMessage().toString());
						e.printStackTrace();
					}
					catch (Exception ex)
					{
						Logger.error(logTag, "saveFile", ex.getMessage().toString());
					}
				}
				finally
				{
					try
					{
						if (outputStream != null)
						{
							outputStream.flush();
							outputStream.close();
						}
					}
					catch (Exception e)
					{
						Logger.error(logTag, "saveFile", e.getMessage().toString());
					}
				}
			}
        }

    }
    
   // 快取目錄路徑
    public void initDirectories(Context context)
    {		
		// Both paths are stored, but only the files directory feeds the snapshot location.
		filesPath = context.getFilesDir().getPath();
		cachePath = context.getCacheDir().getPath();

        // Snapshots live under files/_cnvr/nvr; only the _cnvr folder is created here, and
        // onCreate creates nvr.
        String cloudnvrDir = context.getFilesDir().getPath() + "/_cnvr";
        String nvrDir = cloudnvrDir + "/nvr";

        File file = new File(cloudnvrDir);
        if ( file.exists()==false || file.isFile() )
        {
            file.mkdir();
        }
        
        nvrDirectory = nvrDir;
        if ( nvrDirectory.isEmpty() )
        {
        	nvrDirectory = Environment.getDownloadCacheDirectory() + "/CNVR/NVR";
        }
    }
    
    /**
     * Carries one client request from IncomingHandler to the trigger methods;
     * LocalRecordingController keeps it as its settings for router queries.
     */
    class EventRequest
    {
    	public String mydlinkId;
    	public int deviceNumber;
        public int plan;

    	public String routerIp;
    	public int routerPort;
    	public boolean useHttps;
    	public String routerUser;
    	public String routerPassword;
    	public int eventType;
    	
        public long startTime;					// 事件起始時間:毫秒單位
        public long endTime;					// 事件結束時間:毫秒單位
    	public String startTimeText;
    	public String endTimeText;
    	
    	public long  getStartTime()
    	{
    		return startTime;
    	}
    	
    	/**
    	 * Also keeps the decimal text, which LocalRecordingController cuts down to seconds.
    	 */
    	public void setStartTime(long startTime)
    	{
    		this.startTime = startTime;
    		try {
				startTimeText = String.valueOf(startTime);
			} catch (Exception e ) {
				Logger.error(logTag, "setnStartTime", e.getMessage());
			}
    	}
    	
    	public long getEndTime()
    	{
    		return endTime;
    	}
    	
    	public void setEndTime(long endTime)
    	{
    		this.endTime = endTime;
    		try {
				endTimeText = String.valueOf(endTime);
			} catch (Exception e ) {
				Logger.error(logTag, "setnEndTime", e.getMessage());
			}
    	}
    	
    	/**
    	 * A non-numeric id leaves deviceNumber at 0 after logging the parse error.
    	 */
    	public void setMydlinkId( String mydlinkId )
    	{
    		this.mydlinkId = mydlinkId;
    		try {
				deviceNumber = Integer.parseInt(mydlinkId);
			} catch (Exception e ) {
				Logger.error(logTag, "setMydlinkID", e.getMessage());
			}
    	}
    }
    
	/**
	 * Turns a record value into a Number: null and unknown types give 0, Integer and Long pass
	 * through, and a String is parsed as an int, so "42" gives 42. A non-numeric string, or one
	 * beyond int range, throws NumberFormatException.
	 */
	private Number toNumber(Object value) {

		if (value == null)
			return 0;
		if (value instanceof Integer)
			return (Integer) value;
		if (value instanceof Long)
			return (Long) value;
		if (value instanceof String)
			return Integer.valueOf((String) value);

		return 0;

	}	

    /**
     * Queries a router's local recordings through RecordingClient: events first, then time ranges
     * for type 993, saving each to the database and ending with 31. running covers the whole
     * chain, for status replies and the notification.
     */
    private class LocalRecordingController implements RecordingManager.ResultListener
    {
    	private RecordingClient connection;
    	private EventRequest request = new EventRequest();
    	private boolean running = false;
    	HashMap<String, String> params = new HashMap<String, String>();
    	
    	/**
    	 * Builds the connection config from the request: HTTPS only on routerPort when useHttps is
    	 * set, otherwise HTTP only; a null request leaves connection null, and start then does
    	 * nothing.
    	 */
    	public LocalRecordingController(EventRequest request )
    	{
    		if( request!=null )
    		{
        		this.request = request;
	    		
	    		ConnectionConfig config = new ConnectionConfig();
	    		config.host = this.request.routerIp;
	    		
	    		if ( this.request.useHttps )
	    		{
	    			config.httpsPort = this.request.routerPort;
	    			config.protocol = ConnectionConfig.Protocol.ONLY_HTTPS;
	    		}
	    		else
	    		{
	    			config.httpPort = this.request.routerPort;
	    			config.protocol = ConnectionConfig.Protocol.ONLY_HTTP;
	    		}

				config.username = this.request.routerUser;
	    		config.password = this.request.routerPassword;
	    		
	    		connection = new RecordingClient(request.deviceNumber, config );
    		}
    	}
    	public String getDeviceId()
    	{
    		return request.mydlinkId;
    	}
        public void stop()
        {
        	running = false;
            refreshNotification();
        }
        
        public boolean isRunning()
        {
        	return running;
        }
        
        /**
         * Sends the channel and the time range, turning 13-digit millisecond text into 10-digit
         * seconds by keeping the first 10 characters; for example, "1234567890123" becomes
         * "1234567890". Other lengths are sent unchanged.
         */
        public void start()
        {
        	if( connection != null )
        	{
        		running = true;
        		
				String timeFrom;
				String timeTo;

				params.put(RecordingManager.channelKey, "" + request.deviceNumber);
				
				if ( request.startTimeText.length() == 13 )
				{
					timeFrom = request.startTimeText.substring(0, 10);
				}
				else
				{
					timeFrom = request.startTimeText;
				}

				params.put(RecordingManager.timeFromKey, timeFrom);

				if ( request.endTimeText.length() == 13 )
				{
					timeTo = request.endTimeText.substring(0, 10);
				}
				else
				{
					timeTo = request.endTimeText;
				}
					
				params.put(RecordingManager.timeToKey, timeTo);
				

                // The result comes back through onResult; params is kept for the time-range query
                // that follows.
                connection.queryEvents(params, this);
                refreshNotification();
        	}	
        }
        
    	/**
    	 * Router events are written with different flags than cloud events; an empty list writes
    	 * nothing.
    	 */
    	private void saveEvents(List<EventItem> events) 
    	{
			if ( events != null )
			{
                Logger.debug(logTag, "saveEventData", "SaveDataRunnable1" );
				if( events.size()>0 )
				{
					eventDb.addEventList( events, true, false );
				}
			}
	    }  
        
        private void saveTimelines( List<TimeRange> timelines )
        {
            if ( timelines != null )
            {
                Logger.debug(logTag, "saveEventData", "SaveDataRunnable1" );
                if( timelines.size() > 0 )
                {
                	List<TimelineItem> infos = new ArrayList<TimelineItem>();
                	TimelineItem item;
                    for(int i = 0; i < timelines.size(); i++)
                    {
                        TimeRange range = timelines.get(i);
                        if ( range.getValues() != null && range.getValues().size() > 1 )
                        {
	    					item = new TimelineItem();
	    					item.setMydlinkId(request.mydlinkId);
	    					item.setStartTime( ((Long) range.getValues().get(0)).longValue() );
	    					item.setEndTime( ((Long) range.getValues().get(1)).longValue() );
	    					
	    					infos.add(item);
                        }
                    }
                    eventDb.addTimelineList( infos, true, false );
                }
            }	
        }
        
		/**
		 * Dispatches on the result's message path. An event result becomes saved EventItems; type
		 * 993 then continues with the time-range query, and other types finish with 31. A failed
		 * event query skips saving but takes the same branch. A time-range result is saved when
		 * successful and always finishes with 31.
		 */
		@Override
		@SuppressWarnings("unchecked")
    	public void onResult(CommandResult result)
    	{
		    if ( result!= null )
		    {
		    	List<EventItem> localEvents;
		    	EventItem event;
		    	String time = "--===---- time=";
		    	if ( result.message.compareTo("/localrecording/queryevent") == 0 )
		    	{
		    		if ( result.success == true )
		    		{
		    			String key;
		    			// Data that is not a list leaves an empty list, so nothing is saved.
		    			Object object = result.data.get(RecordingManager.dataKey);
		    			List<HashMap> list = new ArrayList<HashMap>();
		    			if ( object instanceof ArrayList )
		    			{
		    				list = (ArrayList<HashMap>)object;
		    			}
		    			
		    			localEvents = new ArrayList<EventItem>();
		    			
		    			for(int i=0; i<list.size(); i++ )
		    			{
		    				HashMap e = (HashMap)list.get(i);
		    				Set<String> keys = e.keySet();
		    				event = new EventItem();
		    				// only the first entry of each record is used
		    				for ( String f : keys )
		    				{
		    					// Each record map's first key in iteration order is the event time
		    					// in seconds, and its value is the event type; a key "1234567890"
		    					// with value 3 gives an event at 1234567890000 ms of type 3.
		    					int current = toNumber(e.get(f)).intValue();
		    					
		    					key = f;
		    					Number timestamp = Long.valueOf(toNumber(key).longValue()) * 1000L;
		    					
		    					event.setMydlinkId(request.mydlinkId);
		    					event.getDeviceInfo().setEventType(current);
		    					event.getDeviceInfo().setTimestamp(timestamp.longValue());
		    					
		    					Logger.info(logTag, "OnRecvLocalRecording", time + key + "  eventType=" + current);
		    					break;
		    				}
		    				localEvents.add(event);
		    			}
		    			saveEvents(localEvents);
		    			if ( request.eventType == 993 )
		    			{
		    				connection.queryTimeRange(params, this);		    				
		    			}
		    			else
		    			{
		    				sendToClients(31, request.mydlinkId);
			    			stop();
		    			}
		    		}
		    		else
		    		{
		    			if ( request.eventType == 993 )
		    			{
		    				connection.queryTimeRange( params, this );				    				
		    			}
		    			else
		    			{
		    				sendToClients(31, request.mydlinkId);
			    			stop();		    				
		    			}
		    		}
		    	}
		    	
		    	else if ( result.message.compareTo("/localrecording/querytimerange") == 0 )
		    	{
		    		
		    		if ( result.success == true ) 
					{
    	    			TimeRange range;
    	    			Object object = result.data.get(RecordingManager.dataKey);
		    			List<HashMap> list = new ArrayList<HashMap>();
		    			if ( object instanceof ArrayList )
		    			{
		    				list = (ArrayList<HashMap>)object;
		    			}
    	    			List<TimeRange> mRanges = new ArrayList<TimeRange>();
    	    			for(int i=0; i<list.size(); i++ )
    	    			{
    	    				HashMap e = (HashMap)list.get(i);
    	    				Set<String> keys = e.keySet();
    	    				range = new TimeRange();
    	    				Long time1 = 0L, time2 = 0L;
    	    				time = "--===---- time=";
    	    				int count = 0;
    	    				
    	    				// the first value goes to time2, the second to time1
    	    				for ( String f : keys )
    	    				{
    	    					// Scales each value from seconds to milliseconds; only the first
    	    					// two values in iteration order are kept.
    	    					Long timestamp = toNumber(e.get(f)).longValue() * 1000L;
    	    					
    	    					time = time + " " + f + "  eventType=" + timestamp;
    	    					
    	    					if ( count == 0 )
    	    					{
    	    						time2 = timestamp;
    	    					}
    	    					else if ( count == 1 )
    	    					{
    	    						time1 = timestamp;
    	    					}
    	    					count++;
    	    				}
    	    				Logger.info(logTag, "OnRecvLocalRecording", time);
    	    				// Puts the smaller value first, so the order the router used does not
    	    				// matter: values 200 and 100 give the range [100000, 200000], and a
    	    				// single value pairs with 0.
    	    				if ( time2 > time1 )
    	    				{
        	    				range.getValues().add(time1);
        	    				range.getValues().add(time2);
    	    				}
    	    				else
    	    				{
        	    				range.getValues().add(time2);
        	    				range.getValues().add(time1);
    	    				}
    	    				mRanges.add(range);
    	    			}
    	    			saveTimelines(mRanges);
					}	    			

		    		// Sent whether or not the range query succeeded, ending the chain.
		    		sendToClients(31, request.mydlinkId);
		    		stop();
		    	}
		    	else if ( result.message.compareTo("/localrecording/preimage") == 0 )
		    	{
		    		if ( result.success == true ) 
					{    	    			
    	    			Object mObject = result.data.get("data");
    	    			if ( mObject instanceof Bitmap )
    	    			{
    	    				// preview images are not handled here
    	    			}
					}
		    	}
		    }
    	}    
    }
}
