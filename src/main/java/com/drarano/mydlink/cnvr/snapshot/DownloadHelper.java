/*
 * Wraps the Android DownloadManager. The constructor gets the system service and registers a
 * receiver for download-complete broadcasts. enqueueDownload builds a request for each URL,
 * chooses its file name and destination, enqueues it and records the returned id in downloadIds.
 * The root given at construction applies to every later download. register and unregister add and
 * remove the same receiver on the stored context.
 */
package com.drarano.mydlink.cnvr.snapshot;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.drarano.framework.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadHelper {

	Context context;     
	DownloadManager downloadManager;    
	DownloadCompleteReceiver receiver;
	IntentFilter filter;
	/**
	 * Ids returned by enqueue, in the order requests were made.
	 */
	List<Long> downloadIds = new ArrayList<Long>();
	/**
	 * Empty means files go to a path built from the bare file name; otherwise this is the external
	 * public directory.
	 */
	String destinationDir = "";
	     
	/**
	 * Receiver registered for ACTION_DOWNLOAD_COMPLETE broadcasts.
	 */
	private class DownloadCompleteReceiver extends BroadcastReceiver {
		@Override    
		public void onReceive(Context context, Intent intent) {    		
		}    
	}
	
	public DownloadHelper(Context context, String root) {
		
		this.context = context;
		this.downloadManager = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);     
        this.receiver = new DownloadCompleteReceiver();     
        if (root != null && !root.isEmpty()) {
        	
        	destinationDir = root;
        }
        
        this.filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        this.context.registerReceiver(receiver, this.filter);
	}

	/**
	 * filename must be non-null. When it is empty, the last URL segment is used, so
	 * ".../clips/a.mp4" gives "a.mp4". String.split drops trailing empty strings, so ".../clips/"
	 * gives "clips".
	 */
	public void enqueueDownload(String url, String title,String description,String filename) {    
		             
		if(downloadManager != null){
	
		    Uri uri = Uri.parse(url); 
		    DownloadManager.Request request = new DownloadManager.Request(uri);
		    request.setTitle(title);    
		    request.setDescription(description);    
		    try{
		    		String currentFileName = "";
		    		
		    		if (filename.isEmpty()) {
		    			
		    			// take the last path segment of the URL as file name
		    			String[] parts = url.split("/");
		    			if (parts.length > 0) currentFileName = parts[parts.length-1];
		    		}
		    		else {
		    			currentFileName = filename;
		    		}
		    	
		    		if (destinationDir.isEmpty()) {
		    	
		    			request.setDestinationUri(Uri.fromFile(new File(currentFileName)));
		    		}
		    		else {
		    				
		    			request.setDestinationInExternalPublicDir(destinationDir, currentFileName);
		    		}
		    }
		    catch(Exception e){
		    	Logger.error("DownloadMgr","== Download ==",e.getMessage());
		    }
		    long downloadId = downloadManager.enqueue(request);
		    
		    downloadIds.add(downloadId);
		}
	}
	
	public void register() {
		
		if (receiver != null && filter != null && context != null) {
			
			context.registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * Throws IllegalArgumentException from Context if the receiver is not currently registered.
	 */
	public void unregister() {
		
		if (context != null && receiver != null) {
			
			context.unregisterReceiver(receiver);
		}
	}
}
