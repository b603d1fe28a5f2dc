/*
 * Fetches a snapshot image for one camera event in two asynchronous stages. start subscribes the
 * fetcher to the API client and requests storyboard info for the five minutes before the event,
 * keeping the returned task in pendingTasks. onEvent ignores results for tasks it did not issue.
 * On result code 1212 it passes the storyboard to an ImageDownloadTask that crops the frame at the
 * event time for the callback, then stop clears pending tasks and unsubscribes. Valid params must
 * be set before start.
 */
package com.drarano.mydlink.cnvr.snapshot;

import android.os.AsyncTask;

import com.drarano.framework.log.Logger;
import com.drarano.framework.openapi.EventListener;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.cloud.openapi.model.Storyboard;
import com.drarano.framework.openapi.OpenApiUtils.ApiResult;
import java.util.ArrayList;
import java.util.List;

public class SnapshotImageFetcher implements EventListener {

	SnapshotParams params;
	BitmapCallback callback;
	boolean running;
	public List<Object> pendingTasks = new ArrayList<Object>();
	int offset = 0;
	
	public SnapshotImageFetcher(SnapshotParams params, BitmapCallback callback) {
		
		setParams(params);
		this.callback = callback;
	}
	
	public void setCallback(BitmapCallback localCallback) {
		
		callback = localCallback;
	}
	
	/**
	 * Invalid params are ignored and the previous value is kept, which may still be null.
	 */
	public void setParams(SnapshotParams params) {
		
		if (isValidParams(params)) {
			
			this.params = params; 
		}
	}
	
	private boolean isValidParams(SnapshotParams params) {
	
		return (params != null && params.apiClient != null && params.deviceId != null && params.eventTime != null && !params.deviceId.isEmpty() && !params.eventTime.isEmpty());
	}
	
	/**
	 * params must be valid, or the first line throws. The listener is added before the request so
	 * the result event cannot arrive before the fetcher is subscribed.
	 */
	public boolean start() {
		
		params.apiClient.addListener(this);
		requestSnapshot();
		running = true;
		
		return true;
	}
	
	public void stop() {
		
		if (isValidParams(params)) {
		
			pendingTasks.clear();
			running = false;
			params.apiClient.removeListener(this);
		}
	}
		
	public void requestSnapshot() {

		int evtType = 1203 + offset;
		Logger.info("GetSnapshotImage", "getImageURL", "========>>>>>>>>>" + params.eventTime);
		// eventTime must be a numeric millisecond string. With eventTime 600000 the query covers
		// 300000 to 600000, newest first.
		long eventTime = Long.valueOf("" + params.eventTime);
		
		// storyboards of the five minutes up to the event; 1212 comes back as the result code
		AsyncTask task = params.apiClient.queryStoryboardInfo(params.deviceId, eventTime - 5*1000*60, eventTime, 
				OpenApiHelper.SortOrder.DESC, Integer.valueOf(1212));
		pendingTasks.add(task);
	}
	
	/**
	 * Removes only the first task equal to the given one. Returns false for null or unknown tasks,
	 * which is how onEvent rejects other callers' results.
	 */
	boolean removePending(final Object task) {
		
		boolean ret = false;
		
		if (task != null) {
		
			for (int i = 0; i < pendingTasks.size(); i++) {
				
				final Object pendingTask = pendingTasks.get(i);
				if (pendingTask.equals(task)) {
					
					pendingTasks.remove(i);
					ret = true;
					break;
				}
			}
		}
		
		return ret;
	}
	
	@Override
	public void onEvent(int evtId, Object object) {
		
		Logger.info("GetSnapshotImage", "GetSnapshotImage -- onOpenApiRcv","----------------GetEventService---GetSNAPSHOT--onEventRcv");
		ApiResult result = (ApiResult) object;
		Storyboard storyboard = null;
		// The client delivers every API result to all its listeners, so only results for this
		// fetcher's own tasks are handled.
		boolean isPendingTask = removePending(result.getTask());
		
		if (isPendingTask) {
			
			if (result.getResultCode().intValue() == 1212) {
				
				storyboard = (Storyboard)result.getData();
				try {
					
					ImageDownloadTask loadTask = new ImageDownloadTask();
					loadTask.setTimestamp(Long.valueOf(params.eventTime));
					loadTask.setCallback(callback);
					loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, storyboard);
					
				} catch (Exception e) {
					
					Logger.debug("GetSnapshotImage", "DownloadImagesTask", e.getMessage());
				}
				// After a 1212 result the fetcher unsubscribes. A pending task with another result
				// code is removed, but the fetcher keeps listening.
				stop();
			}
		}
	}
}
