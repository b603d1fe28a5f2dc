/*
 * Shows a device's saved clips in a grid, with a quota bar and a month search over the same
 * listing. Choosing a device starts a chain of requests: the subscription, then the quota, then
 * the clip id list, then clip list pages until the server reports no more. Each step is sent from
 * onEvent when the previous one succeeds. Every request is stored in pendingRequest, and only the
 * response whose task matches it is handled. After the last page, thumbnails download in parallel
 * and ThumbnailHandler rebuilds the grid once all have reported. Retry and delete reuse the same
 * chain, since a finished save or delete refreshes the quota and the quota response reloads the
 * list.
 */
package com.drarano.mydlink.recording.trimmode;


import com.drarano.mydlinkbaby.R;
import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.framework.log.Logger;
import com.drarano.framework.openapi.EventListener;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.cloud.openapi.model.ClipInfo;
import com.drarano.framework.cloud.openapi.model.ClipListResponse;
import com.drarano.framework.cloud.openapi.model.ClipQueryRequest;
import com.drarano.framework.cloud.openapi.model.ClipQuotaResponse;
import com.drarano.framework.cloud.openapi.model.SubscriptionInfo;
import com.drarano.framework.openapi.OpenApiUtils.ApiResult;
import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.CallbackFragment.BarConfig;
import com.drarano.framework.ui.CallbackFragment.FragmentDataListener;
import com.drarano.framework.ui.dialog.CustomDialog;
import com.drarano.framework.ui.dialog.DialogCallback;
import com.drarano.framework.ui.BaseFragment.BottomBarConfig;
import com.drarano.mydlink.cameranvr.NvrDeviceView;
import com.drarano.mydlink.cameranvr.NvrTabPage;
import com.drarano.mydlink.cameranvr.base.NvrDeviceFragment;
import com.drarano.mydlink.cnvr.data.CloudNvrData;
import com.drarano.mydlink.cnvr.data.CloudNvrData2;
import com.drarano.mydlink.cnvr.snapshot.CloudRecordingUtils;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Registers itself as the OpenApi event listener in setupView and onResume. It unregisters in
 * onPause and popFragment, so responses that arrive while paused are not handled here.
 */
public class MyClipFragment extends NvrDeviceFragment implements EventListener {
    private CloudNvrData2 cloudNvrData;
    GridView      clipGrid;
    /**
     * The normal, non-search listing, filled only from responses with result code 100. Leaving
     * search mode shows this list again.
     */
    List<ClipItem>      displayClips;
    /**
     * Every clip the current listing or search has fetched. Thumbnails are attached to these
     * items, and openClip hands this list to the player.
     */
    List<ClipItem>      allClips;
    ClipListAdapter     adapter;
    OpenApiHelper openApi;

    DialogCallback      dialog;
    NvrDeviceView       deviceView;
    MyClipFragment      hostFragment;
    
    ThumbnailHandler   handler;
    ProgressBar progressBar, progressBarRed;
    TextView dataUnitText, totalLengthText, unitText;
    RelativeLayout capacityLayout;
    String minString, secString;
    LayoutInflater inflater;
    
    View       datePickerView;
    DatePicker datePicker;
    CustomDialog datePickerDialog;     
    private boolean mInitialized = false;
    private boolean mbUserSelect = false;
    private String mydlinkNo = "";    
    /**
     * Counts thumbnail messages handled, including failed downloads, and is reset to 0 when the
     * grid is rebuilt.
     */
    int imagesLoaded = 0;
    boolean hasNewClip = false;
    /**
     * Subscription end time in seconds; the search multiplies it by 1000 for the earliest
     * selectable month. Each device selection resets it to 0, so a device with no matching
     * subscription starts at the epoch month.
     */
    long subscriptionEnd = 0;
    
    CustomDialog        retryDialog;
    View                retryView;
    protected ImageView searchButton;
    RelativeLayout      searchBar;
    protected boolean   searchMode = false;
    /**
     * Next clip list page to request. It grows by one for each page the server reports has more,
     * and returns to 1 after the last page.
     */
    int                 pageNumber = 1;
    /**
     * The thumbnail handler rebuilds the grid only once this is false, that is, after the last
     * page has arrived.
     */
    boolean             loadMoreClips = true;
    boolean             tablet = false;
    /**
     * The only request whose response onEvent will process; a response from any other task is
     * ignored as stale.
     */
    AsyncTask<?,?,?>    pendingRequest = null;
    /**
     * Index into displayClips of the clip the retry dialog acts on, set by showRetryDialog.
     */
    int                 selectedIndex = 0;
    /**
     * True for delete, false for retry; after a successful delete, onEvent reads it to choose
     * between refreshing the quota and saving the clip again.
     */
    boolean             deleting = false;
    
    FragmentDataListener dataListener; 
    
    
    @Override
    protected void setupView() {
    	// Kept so inner classes and the handler can pass this fragment to ClipListAdapter.
    	hostFragment = this;
    	if (nvrData != null)
    		tablet = nvrData.isTablet;

        clipGrid = (GridView)getContentView().findViewById(R.id.clip_list);
        // Four columns on tablets and three on phones.
        if (tablet) {
        	clipGrid.setNumColumns(4);
        	clipGrid.setHorizontalSpacing(10);
        	clipGrid.setColumnWidth(30);
        } else {
        	clipGrid.setNumColumns(3);
        	clipGrid.setHorizontalSpacing(5);
        }
        
        openApi = getCloudDevice();
        openApi.addListener(this);
        
        // hasClipNew may return null, so the unboxing is guarded and hasNewClip stays false in
        // that case.
        Boolean newClip = CloudRecordingUtils.hasClipNew(this.getActivity());
        if(newClip != null)
        	hasNewClip = (boolean)newClip;
        // The dialog closes after 60000 ms if nothing closes it earlier. Normally the thumbnail
        // handler closes it, or loadThumbnails does when there are no clips.
        dialog = ((DialogHost)getActivity()).createLoadingDialog("", 60000, null);  // 1 minute then timeout.
        
        allClips = new ArrayList<ClipItem>();
        displayClips = new ArrayList<ClipItem>();
        deviceView = (NvrDeviceView)getContentView().findViewById(R.id.device);
        
        // Reuses the CloudNvrData2 already shared under "CloudNvrData" if there is one, otherwise
        // starts a new one; the device listener writes it back with the chosen mydlinkNo.
        Object cloudData = getData("CloudNvrData");
        if(cloudData != null && cloudData instanceof CloudNvrData2)
        	cloudNvrData = (CloudNvrData2)cloudData;
        else
        	cloudNvrData = new CloudNvrData2();
        
        // Constructed here without a Looper, so it is bound to the thread running setupView, and
        // thumbnail results are applied on that thread.
        handler = new ThumbnailHandler(this);
        progressBar = (ProgressBar) getContentView().findViewById(R.id.progressBar);
        progressBarRed = (ProgressBar) getContentView().findViewById(R.id.progressBar_red);
        dataUnitText = (TextView) getContentView().findViewById(R.id.data_unit);
        totalLengthText = (TextView) getContentView().findViewById(R.id.total_length);
        unitText = (TextView) getContentView().findViewById(R.id.unit);
        capacityLayout = (RelativeLayout)getContentView().findViewById(R.id.capacity);
        minString = getString(R.string.CNVR_TRIM_MIN);
        secString = getString(R.string.CNVR_TRIM_SEC);
        
        inflater = LayoutInflater.from(getActivity());
        datePickerView = inflater.inflate(R.layout.custom_datepicker, null);
        datePicker = (DatePicker)datePickerView.findViewById(R.id.datePicker);
        datePicker.setCalendarViewShown(false);
        
        // hide the day field so that only month and year can be picked
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            // getIdentifier returns 0 when the system has no "day" id, and then the day spinner
            // simply stays visible.
            int daySpinnerId = Resources.getSystem().getIdentifier("day", "id", "android");
            if(daySpinnerId != 0)
            {
                View daySpinner = datePicker.findViewById(daySpinnerId);
                if(daySpinner != null)
                {
                    daySpinner.setVisibility(View.GONE);
                }
            }

        } else {
            try {  
                  // On older versions the day view is reached by reflection through a private
                  // field named mDayPicker or mDaySpinner. If reflection fails, the error is
                  // logged and the day field stays visible.
                  Field []fields = datePicker.getClass().getDeclaredFields();  
                  for (Field datePickerField : fields){  
                    if (datePickerField.getName().equals("mDayPicker") || datePickerField.getName().equals("mDaySpinner")){  
                      datePickerField.setAccessible(true);  
                      Object dayHideTarget = new Object();  
                      dayHideTarget = datePickerField.get(datePicker);  
                      View dayView = (View) dayHideTarget;  
                      dayView.setVisibility(View.GONE);  
                    }  
                  }  

                }  
                catch (SecurityException e){  
                  Log.d("ERROR", e.getMessage());  
                }  
                catch (IllegalArgumentException e){  
                  Log.d("ERROR", e.getMessage());  
                }  
                catch (IllegalAccessException e){  
                  Log.d("ERROR", e.getMessage());  
                }  
        }

        // OK and Cancel both end up in DatePickerListener.onViewClick, which tells them apart by
        // view id.
        datePickerDialog = ((DialogHost)getActivity()).createContentDialog(datePickerView, 
                                                        getResources().getString(R.string.select_search_date), 
                                                        getResources().getString(R.string.cancel),
                                                        getResources().getString(R.string.ok),
                                                        new DatePickerListener(), true);
        
        retryView = inflater.inflate(R.layout.myclip_retry_dialog, null);
        // All three buttons share ClipActionListener, which branches on the clicked view's id.
        retryView.findViewById(R.id.retry).setOnClickListener(new ClipActionListener());
        retryView.findViewById(R.id.delete).setOnClickListener(new ClipActionListener());
        retryView.findViewById(R.id.cancel).setOnClickListener(new ClipActionListener());
        retryDialog = ((DialogHost)getActivity()).createContentDialog(retryView, null, null, null, null, false);
        
        
        searchButton = (ImageView) getContentView().findViewById(R.id.search_button);
        searchBar    = (RelativeLayout) getContentView().findViewById(R.id.search_bar);
        searchButton.setOnClickListener(new SearchClickListener());
        
        // The search bar may be missing from the layout, so it gets a listener only when found.
        if (searchBar != null) 
            searchBar.setOnClickListener(new SearchClickListener());
    }
    
    /**
     * In search mode the bar's right image becomes a cancel button, handled by onRightBarClick.
     * The device selector and capacity bar are hidden because the results cover one month, not the
     * device's whole listing.
     */
    protected void setSearchMode(boolean mode) {
        searchMode = mode;
        if (mode) {
            BarConfig config = createBarConfig();
            config.rightImageRes = R.drawable.cancel_button_selector;
            applyBarConfig(config);
            
            deviceView.setVisibility(View.GONE);
            capacityLayout.setVisibility(View.GONE);
        } else {
            BarConfig config = createBarConfig();
            config.rightImageRes = 0;
            applyBarConfig(config);

            deviceView.setVisibility(View.VISIBLE);
            capacityLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void loadData() {
    	
        // Setting the selection and the listener makes the selection callback run, and that
        // callback starts the request chain.
        deviceView.setDevices(getNvrDevices());
        deviceView.setSelection(getCurrentNvrDevice());
        deviceView.setOnItemSelectedListener(new DeviceSelectListener());
    }
    
    @Override
    public void onPause() {
    	openApi.removeListener(this);
    	super.onPause();
    }
    
    @Override
    public void onResume() {
    	openApi.addListener(this);
    	super.onResume();
    }
    
    @Override
    protected boolean showHeader() {
        return false;
    }

    @Override
    protected void onLeftBarClick() {
    }
  
    /**
     * Cancels search mode by showing displayClips again. allClips is reset to a copy of it so that
     * openClip indexes and thumbnail matching line up with what the grid shows; the copy holds the
     * same ClipItem objects, so existing thumbnails are kept.
     */
    @Override
    protected void onRightBarClick() {
        adapter = new ClipListAdapter(displayClips, hostFragment, mydlinkNo, inflater, tablet);
        allClips = new ArrayList<ClipItem>(displayClips);
        clipGrid.setAdapter(adapter);
    	setSearchMode(false);    	
    }

    @Override
    protected int getLayoutId() {

        return R.layout.fragment_myclip;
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
    
    /**
     * Errors while unregistering or setting the page index are swallowed, so the title is still
     * set.
     */
    @Override
    public void popFragment() {
    	try {
    	    openApi.removeListener(this);
	    	setData(NvrTabPage.PAGE_INDEX_KEY, Integer.valueOf(2001));
    	} catch(Exception e) {
    	}
    	setActivityTitle("FragmentGateway");
    }

    @Override
    protected BottomBarConfig getBottomBarConfig() {
        return null;
    }
    
    /**
     * Stores the chosen device, clears the grid and starts the request chain with a subscription
     * query.
     */
    public class DeviceSelectListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        	// Once initialized, reselecting the current device does nothing except clear the
        	// user-select flag.
        	if ((mInitialized) && (getCurrentNvrDevice() == position )) {
        		mbUserSelect = false;
        		return;
        	}
        	try {
	        	// While mbUserSelect is set, a different position is not accepted: the selector is
	        	// moved back and the current device is reloaded.
	        	if ((getCurrentNvrDevice() != position) && (mbUserSelect == true)) {
                    deviceView.setSelection(getCurrentNvrDevice());
	        		position = getCurrentNvrDevice();
	        	}

	        	mbUserSelect = false;
	            setCurrentNvrDevice(position);
		        List<CloudNvrData.CameraEntry> devices = getNvrDevices();
		        if (devices != null) {
		            CloudNvrData.CameraEntry item = devices.get(getCurrentNvrDevice());
		            mydlinkNo = item.device.getMydlinkNo();

		            cloudNvrData.setMydlinkNo(mydlinkNo);
		            setData("CloudNvrData", cloudNvrData);
		            Log.i("FragmentMyClip", " == START HERE ==" + mydlinkNo);
		            dialog.onOpen();
		            List<String> nos = new ArrayList<String>();
		            nos.add(mydlinkNo);
		            // Reset so a device with no matching subscription does not keep the previous
		            // device's end time.
		            subscriptionEnd = 0;
		            pendingRequest = openApi.querySubscription(nos, "en", id_querySubscription);
		        }
        	
		        // Cleared at once so the previous device's clips are not shown while the new
		        // requests run.
		        allClips.clear();
		          adapter = new ClipListAdapter(allClips, hostFragment, mydlinkNo, inflater, tablet);
		          clipGrid.setAdapter(adapter);
	        } catch(Exception e) {
	        	Log.e ("FragmentMyClip", "DeviceClickListener Exception" + e.getMessage());
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
    }
    
    /**
     * Event ids that onEvent dispatches on.
     */
    static final private int id_deleteClip          = 1301;
    static final private int id_saveClip            = 1300;
    static final private int id_queryClipQuota      = 1209;
    static final private int id_querySubscription   = 1310;
    static final private int id_queryClipList       = 1302;
    @Override
    public void onEvent(int eventId, Object data) {
        // Null data closes the loading dialog without any further request.
        ApiResult apiResult = (ApiResult)data;

        if (apiResult == null) {
        	dialog.onClose();
        } else if (((ApiResult)data).getTask() == pendingRequest) {
        	pendingRequest = null;
        	
            if (eventId == id_queryClipList) {
                if (apiResult.getCode() == 200) {
                    try {
                        ClipListResponse clipListResp = (ClipListResponse)apiResult.getData();
                        List<ClipInfo> clips = clipListResp.getClips();
                        // With result code 100 the page also goes into displayClips, and the first
                        // page clears that list. Other codes, such as the month search, fill only
                        // allClips.
                        if (apiResult.getResultCode() == 100)
                        	displayClips.clear();
                        if (clips != null) {
                            for (ClipInfo clipInfo : clips) {
                            	ClipItem clip = new ClipItem();
                            	clip.url = clipInfo.getUrl();
                            	clip.durationSeconds = clipInfo.getDurationSeconds();
                            	clip.durationText = formatDuration(clip.durationSeconds);
                            	clip.createdTime = clipInfo.getCreatedTime();
                            	clip.name = clipInfo.getName();
                            	clip.clipSize = clipInfo.getClipSize();
                            	clip.clipId = clipInfo.getClipId();
                            	clip.fileName = clipInfo.getFileName();
                            	clip.available = clipInfo.isAvailable();
                            	// clipStatus is 1 when the clip is available and 0 otherwise.
                            	clip.clipStatus = clip.available ? 1 : 0;
                            	
                            	// startTime and endTime are set only when there are exactly two
                            	// ranges. rangeStart and rangeEnd take whichever of the first two
                            	// exist; for example, one range sets rangeStart but leaves
                            	// startTime at its default.
                            	if (clipInfo.getRanges() != null && clipInfo.getRanges().size() == 2) {
                                    clip.startTime = clipInfo.getRanges().get(0);
                                    clip.endTime = clipInfo.getRanges().get(1);                            		
                            	}

                            	if (clipInfo.getRanges() != null) {
                                    if (clipInfo.getRanges().size() > 0)
                                        clip.rangeStart = clipInfo.getRanges().get(0);
                                    if (clipInfo.getRanges().size() > 1)
                                        clip.rangeEnd   = clipInfo.getRanges().get(1);
                            	}
                            	
                            	allClips.add(clip);
                            	
                            	if (apiResult.getResultCode() == 100)
                            	    displayClips.add(clip);
                            }
                            
                            // request the next page while the server reports more clips
                            if (clipListResp.hasMore()) {
                	        	loadMoreClips = true;
                	        	// For example, if page 1 reports more, page 2 is requested with
                	        	// result code 100. pendingRequest then stays non-null, so
                	        	// thumbnails wait for the last page.
                	        	pageNumber++;
                	        	List<String> nos = new ArrayList<String>();
                	        	nos.add(mydlinkNo);
                	        	ClipQueryRequest req = new ClipQueryRequest();
                	        	req.setMydlinkNos(nos);
                	        	req.setPage(pageNumber);
                	        	req.setOrderBy("created_at");
                	        	req.setSortOrder("DECS");
                	        	pendingRequest = openApi.queryClipList(req, 100);
                            } else {
                    		    // Reset for the next listing; loadMoreClips false lets the
                    		    // thumbnail handler finish.
                    		    pageNumber = 1;
                                loadMoreClips = false;
                            }
                    	}
	                } catch (Exception e) {
	                    Logger.error("FragmentMyClip", "onOpenApiRcv == ", "id_queryClipList Exception:" + e.getMessage());
	                }
		        	
                    // load the clip thumbnails once no further page is pending
                	if (pendingRequest == null)
                	    loadThumbnails();
	            } else {
	            	// A failed clip list response stops the progress display and loads no
	            	// thumbnails.
	            	showProgress(false, null);
            	}
            } else if (eventId == id_queryClipQuota) {
            	Logger.debug("FragmentMyClip", "onOpenApiRcv", "id_queryClipQuota");
	            if (apiResult.getCode() == 200) {
	                try {
	                    ClipQuotaResponse clipQuotaResp = (ClipQuotaResponse)apiResult.getData();
	                    int time_length = clipQuotaResp.getTotal();// get total quota
	                    int used = clipQuotaResp.getUsed();// get used_quota
	                    // Integer arithmetic in seconds. For example, total 3600 and used 3000
	                    // give 83 percent and a red bar, with 3600/60 = 60 minutes total and
	                    // (3600-3000)/60 = 10 minutes left.
	                    int percentage = used * 100 / time_length;
	                    
	                    totalLengthText.setText(String.valueOf(time_length/60)); // get total time mins
	                    progressBar.setProgress(percentage); // set the progress bar
	                    progressBarRed.setProgress(percentage); // set the progress bar
	                    int remain_time = (time_length - used) / 60;
	                    
	                    dataUnitText.setText(String.valueOf(remain_time)); // get remain time mins
	                    // With less than one minute left, the unit shows the trim-minute label
	                    // rather than the clip-minutes label.
	                    if (remain_time < 1) {
	                    	unitText.setText(minString);
	                    } else {
	                    	String minuteStr = getResources().getString(R.string.CNVR_MYCLIPS_MINS);
	                    	unitText.setText(minuteStr); // Mins
	                    }
	                    	
	                        
	                    // Above 80 percent used, the red bar replaces the normal one and the
	                    // remaining time turns red.
	                    if (percentage > 80) {
	                    	progressBar.setVisibility(View.INVISIBLE);
	                    	progressBarRed.setVisibility(View.VISIBLE);
	                        dataUnitText.setTextColor(Color.RED);
	                    } else {
		                    progressBar.setVisibility(View.VISIBLE);
		                    progressBarRed.setVisibility(View.INVISIBLE);
		                    dataUnitText.setTextColor(getResources().getColor(R.color.dlink_blue));
	                    }

	                    List<String> nos = new ArrayList<String>();
	                    nos.add(mydlinkNo);
	                    // Both lists are emptied before the listing is fetched again, so a quota
	                    // refresh after a save or delete reloads the whole grid.
	                    allClips.clear();
	                    displayClips.clear();
	                    pendingRequest = openApi.queryClipIdList(nos, 100);
	                } catch(Exception e) {
	                    Logger.error("FragmentMyClip", "onOpenApiRcv == ", "id_queryClipQuota Exception:" + e.getMessage());
	                    showProgress(false, null);
	    	        }
	            } else {
            		showProgress(false, null);
	            }
	        } else if (eventId == id_querySubscription) {
            	Logger.debug("FragmentMyClip", "onOpenApiRcv", "id_querySubscription");
	            if (apiResult.getCode() == 200) {
	                try {
	                    List<SubscriptionInfo> subscriptions = (List<SubscriptionInfo>)apiResult.getData();
	                    
	                    if (subscriptions != null) {
	                        for (SubscriptionInfo info : subscriptions) {
	                        	// Takes the end time from the first entry that matches the current
	                        	// mydlinkNo. The quota query is sent next whether or not a match
	                        	// is found.
	                        	if (info.getMydlinkNo().equals(mydlinkNo)) {
	                        		subscriptionEnd = info.getEndTime();
	                        		break;
	                        	}
	                        }
	                    }
	                    
	                    pendingRequest = openApi.queryClipQuota(mydlinkNo, id_queryClipQuota);
	                } catch(Exception e) {
	                    Logger.error("FragmentMyClip", "onOpenApiRcv == ", "id_querySubscription Exception:" + e.getMessage());
	                    showProgress(false, null);
	    	        }
	            } else {
	            	showProgress(false, null);
	            }
	        } else if (eventId == id_deleteClip) {
            	Logger.debug("FragmentMyClip", "onOpenApiRcv", "id_deleteClip");
	            if (apiResult.getCode() == 200) {
	                // a retry saves the clip again after deleting it
	                if (deleting)
                        pendingRequest = openApi.queryClipQuota(mydlinkNo, id_queryClipQuota);
	                else
                        pendingRequest = openApi.saveClip(mydlinkNo, displayClips.get(selectedIndex).name, 
                        		                           String.valueOf(displayClips.get(selectedIndex).startTime), 
                        		                           String.valueOf(displayClips.get(selectedIndex).endTime), 
                        		                           OpenApiHelper.ClipType.normal, null, 0);
	            }
	        } else if (eventId == id_saveClip) {
            	Logger.debug("FragmentMyClip", "onOpenApiRcv", "id_saveClip");
	            if (apiResult.getCode() == 200) {
                    // A successful save refreshes the quota, and the quota response then reloads
                    // the list.
                    pendingRequest = openApi.queryClipQuota(mydlinkNo, id_queryClipQuota);
	            }
	        }
        } 
    }
    
    // format the clip duration as minutes and seconds
    public String formatDuration(int seconds)
    {
    	String durationText = "0" + secString;
    	if (seconds > 0) {
    		durationText = (seconds / 60) + minString + (seconds % 60) + secString;
    	}
    	return durationText;
    }
    
    /**
     * Starts one download task per clip on the thread pool executor so they run in parallel. With
     * no clips, no handler message will ever arrive, so the dialog is closed here instead.
     */
    public void loadThumbnails() {
    	if (allClips.size() == 0)
    		dialog.onClose();
    	else
	    	for (ClipItem clip : allClips) {
                new ThumbnailLoadTask(handler, clip).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, clip.url);
	    	} 
    }
    
    /**
     * Downloads one clip's thumbnail in the background and posts it to the handler as message 102.
     * The message carries the clip's name and URL so the handler can find the matching item.
     */
    public class ThumbnailLoadTask extends AsyncTask<String, Void, Bitmap> {
        Handler handler;
        ClipItem clip;
    	
        public ThumbnailLoadTask(Handler _handler, ClipItem _clip) {
            handler = _handler;
            clip = _clip;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return loadBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            deliverResult(result);
        }

        protected Bitmap loadBitmap(String... imageUrls) {
            if (imageUrls == null || imageUrls.length == 0) {
                return null;
            }

            return downloadBitmap(imageUrls[0]);
        }

        protected void deliverResult(Bitmap bitmap) {
            // Obtained with no target; sendMessage on the handler sets it. The code 102 is what
            // ThumbnailHandler's switch handles.
            Message msg = Message.obtain(null, 102);
            msg.obj = bitmap;

            Bundle data = new Bundle();
            // The handler matches clips on both name and URL, so every clip sharing both gets this
            // bitmap.
            data.putString("NAME", clip.name);
            data.putString("URL",  clip.url);
            msg.setData(data);
            handler.sendMessage(msg);
        }
        
        /**
         * Downloads the image at the given URL and decodes it.
         *
         * @param url The URL of the image to download.
         * @return the decoded bitmap, or null if the URL is empty or an error occurs
         */
        private Bitmap downloadBitmap(String url) {
            // Returns null for a null or empty URL, for a stream BitmapFactory cannot decode, or
            // when an exception is logged. The connection is always disconnected in the finally
            // block.
            Bitmap bitmap = null;
            if (url != null && !url.isEmpty()) {
                HttpURLConnection connection = null;
                try {

                    connection = (HttpURLConnection) new URL(url).openConnection();
                    InputStream in = connection.getInputStream();
                    try {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }

                } catch (Exception e) {
                    Log.e("DownloadImagesTask", "get Bitmap execption, msg=" + e.getMessage());
                } finally {
                    if (connection != null)
                        connection.disconnect();
                }
            }

            return bitmap;
        }

    }

    /**
     * Holds the fragment only weakly, so queued thumbnail messages do not keep it alive.
     */
    class ThumbnailHandler extends Handler {
        private final WeakReference<MyClipFragment> myFragment;
        
        public ThumbnailHandler(MyClipFragment _fragment) {
        	myFragment = new WeakReference<MyClipFragment>(_fragment);
        }

        @Override
        public void handleMessage(Message message) {
            MyClipFragment myFragment = this.myFragment.get();

            try {
                switch (message.what) {
                    case 102:
                        // Counted before anything else, so a failed download with a null bitmap
                        // still moves the completion check forward.
                        myFragment.imagesLoaded++;
                    	
                        Bitmap bmp = null;
                        if (message.obj != null) {
                            if (message.obj instanceof Bitmap) {
                                bmp = (Bitmap) message.obj;
                            }
                        }

                        Bundle bundle = message.getData();
                        if (bundle != null) {
                        	for (ClipItem clip : myFragment.allClips) {
                        		if (bundle.get("NAME").equals(clip.name) && bundle.get("URL").equals(clip.url)) {
                        		    clip.thumbnail = bmp;
                        		}
                        	}
                        }

                        // refresh the grid once every thumbnail of the last page is in
                        if (myFragment.imagesLoaded >= myFragment.allClips.size() && myFragment.loadMoreClips == false && myFragment.adapter != null) {
                        	// For example, with 3 clips the third message makes imagesLoaded 3 ≥
                        	// 3. The grid is then rebuilt from allClips so the thumbnails show,
                        	// the dialog closes and the count starts again.
                        	myFragment.adapter = new ClipListAdapter(myFragment.allClips, myFragment.hostFragment, myFragment.mydlinkNo, myFragment.inflater, myFragment.tablet);
                    		myFragment.clipGrid.setAdapter(myFragment.adapter);
                    		myFragment.dialog.onClose();
                            myFragment.imagesLoaded = 0;
                        }
                        break;
                    default:
                        break;
                }
            }  catch (Exception e) {
                Logger.error("FragmentMyClip", "DownloadImageHandler", e.getMessage());
                
                // If handling a message throws, it is still counted and the same completion check
                // runs, so the dialog can still close.
                myFragment.imagesLoaded++;

                if (myFragment.allClips == null)
                   myFragment.allClips = new ArrayList<ClipItem>();
                
                if (myFragment.imagesLoaded >=  myFragment.allClips.size() && myFragment.loadMoreClips == false) {
                	myFragment.adapter = new ClipListAdapter(myFragment.allClips, myFragment.hostFragment, myFragment.mydlinkNo, myFragment.inflater, myFragment.tablet);
            		myFragment.clipGrid.setAdapter(myFragment.adapter);
            		myFragment.dialog.onClose();
                    myFragment.imagesLoaded = 0;
                }
            }
            
            super.handleMessage(message);
        }

    }
    
    /**
     * Only onViewClick acts; the other callbacks of the interface are left empty.
     */
    private class DatePickerListener implements CustomDialog.EditTextListener {

		@Override
		public void beforeTextChanged2(CharSequence s, int start, int after,
				int count) {
			
		}

		@Override
		public void afterTextChanged2(Editable s) {
			
		}

		@Override
		public void onTextChanged2(CharSequence s, int start, int before,
				int count) {
			
		}

		@Override
		public void onItemClick2(AdapterView<?> parent, View view,
				int position, long id) {
			
		}

		@Override
		public void onCheckedChange(CompoundButton buttonView,
				boolean isChecked) {
			
		}

		@Override
		public void onViewClick(View view) {
			if (view.getId() == R.id.buttonR) {
		        // search the whole selected month
		        Calendar c = Calendar.getInstance();
		        // Searches the whole chosen month: the start is the 1st at 00:00:00.000 and the
		        // end is 1 ms before the 1st of the next month. For month index 11, month + 1 = 12
		        // rolls into January of the next year, since Calendar is lenient by default.
		        c.set(datePicker.getYear(), datePicker.getMonth(), 1, 0, 0, 0);
		        c.set(Calendar.MILLISECOND, 0);
		        long startTime = c.getTimeInMillis();
		        c = Calendar.getInstance();
                c.set(datePicker.getYear(), datePicker.getMonth() + 1, 1, 0, 0, 0);
		        c.set(Calendar.MILLISECOND, 0);
		        long endTime = c.getTimeInMillis() - 1;
	        	List<String> nos = new ArrayList<String>();
	        	nos.add(mydlinkNo);
	        	ClipQueryRequest req = new ClipQueryRequest();
	        	req.setMydlinkNos(nos);
	        	req.setStartTime(startTime);
                req.setEndTime(endTime);
	        	req.setOrderBy("created_at");
	        	req.setSortOrder("DECS");
	        	// Sent with result code 101, so results fill allClips only and displayClips is
	        	// kept for leaving search. The grid is cleared until the results arrive.
	        	pendingRequest = openApi.queryClipList(req, 101);
	        	allClips.clear();
	        	adapter = new ClipListAdapter(allClips, hostFragment, mydlinkNo, inflater, tablet);
	    		clipGrid.setAdapter(adapter);
	    		setSearchMode(true);
		        datePickerDialog.dismiss();
			} else {
				datePickerDialog.dismiss();
			}
		}
    	
    }
    
    private class SearchClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        	// On tablets the search button also cancels a search, restoring displayClips as
        	// onRightBarClick does on phones.
        	if (searchMode && tablet) {
                allClips = new ArrayList<ClipItem>(displayClips);
                adapter = new ClipListAdapter(displayClips, hostFragment, mydlinkNo, inflater, tablet);
                clipGrid.setAdapter(adapter);
    	        setSearchMode(false);    	
        	} else {
	            Calendar dateEnd = Calendar.getInstance();
	            dateEnd.setTimeInMillis(System.currentTimeMillis());
	            // The latest selectable moment is the last millisecond of the current month.
	            dateEnd.set(Calendar.DAY_OF_MONTH, dateEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
	            dateEnd.set(Calendar.HOUR_OF_DAY, dateEnd.getMaximum(Calendar.HOUR_OF_DAY));
                dateEnd.set(Calendar.MINUTE, dateEnd.getMaximum(Calendar.MINUTE));
	            dateEnd.set(Calendar.SECOND, dateEnd.getMaximum(Calendar.SECOND));
	            dateEnd.set(Calendar.MILLISECOND, dateEnd.getMaximum(Calendar.MILLISECOND));
	            datePicker.setMaxDate(dateEnd.getTimeInMillis());

                Calendar dateStart = Calendar.getInstance();
                // The earliest selectable moment is the first millisecond of the month containing
                // subscriptionEnd, a value in seconds and therefore multiplied by 1000.
                dateStart.setTimeInMillis(subscriptionEnd * 1000);
                dateStart.set(Calendar.DAY_OF_MONTH, dateStart.getMinimum(Calendar.DAY_OF_MONTH));
                dateStart.set(Calendar.HOUR_OF_DAY, dateStart.getMinimum(Calendar.HOUR_OF_DAY));
                dateStart.set(Calendar.MINUTE, dateStart.getMinimum(Calendar.MINUTE));
                dateStart.set(Calendar.SECOND, dateStart.getMinimum(Calendar.SECOND));
                dateStart.set(Calendar.MILLISECOND, dateStart.getMinimum(Calendar.MILLISECOND));
	            datePicker.setMinDate(dateStart.getTimeInMillis());
               
	            datePickerDialog.show();
        	}
        }
    } 
    
    /**
     * Opens the tablet or phone player. It passes all of allClips and the chosen index through
     * shared data, so the index must refer to allClips.
     */
    public void openClip(int index) {
    	Fragment player;
        if (tablet)
            player = new TabletTrimPlayerFragment();
        else
        	player = new TrimPlayerFragment();
        Bundle args = new Bundle();
        args.putString("MYDLINKNO", mydlinkNo);
        setData("CLIPDATA", allClips);
        setData("SEL_CLIP", Integer.valueOf(index));
    	player.setArguments(args);
        pushFragment(player, "FragmentCRPlayer");
    }
    
    /**
     * Retry and delete both first delete the selected displayClips entry; the deleting flag tells
     * onEvent whether to save it again or only refresh. Cancel just closes the dialog.
     */
    private class ClipActionListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        	if (v.getId() == R.id.retry) {
	        	deleting = false;
	        	dialog.onOpen();
    			List<String> clipId = new ArrayList<String>();
    			clipId.add(displayClips.get(selectedIndex).clipId);
	        	pendingRequest = openApi.deleteClip(mydlinkNo, clipId, 0);
        	} else if (v.getId() == R.id.delete) {
	        	deleting = true;
	        	dialog.onOpen();
    			List<String> clipId = new ArrayList<String>();
    			clipId.add(displayClips.get(selectedIndex).clipId);
	        	pendingRequest = openApi.deleteClip(mydlinkNo, clipId, 0);
        	} else if (v.getId() == R.id.cancel) {
        	}
        	retryDialog.dismiss();
        }
    }
    
    /**
     * The index must refer to displayClips, because both retry and delete read the clip from that
     * list.
     */
    public void showRetryDialog(int index) {
    	selectedIndex = index;
    	retryDialog.show();
    }
    
	@Override
	public void setListener2(FragmentDataListener listener) {
	    dataListener = listener;		
	}

	@Override
	protected BarConfig createBarConfig() {
		// Every call returns a new config titled with the My Clips string, which setSearchMode
		// then adjusts.
		BarConfig barConfig = new BarConfig();
		barConfig.title = getActivity().getResources().getString(R.string.CNVR_TABBAR_TITLE_MYCLIPS);			
		return barConfig;
	}
}
