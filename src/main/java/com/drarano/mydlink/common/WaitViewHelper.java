/*
 * Shows and hides one loading dialog shared through static fields, with creation delegated to a
 * context that must be a DialogHost. showWaitView and showWaitViewWithTimeout close any earlier
 * dialog, then route through showWaitViewWithCallback, which creates, retitles, opens or closes
 * it. When a timed dialog expires, the listener drops it and shows a one-button timeout alert.
 */
package com.drarano.mydlink.common;


import com.drarano.mydlinkbaby.R;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import com.drarano.framework.ui.DialogHost;
import com.drarano.framework.ui.dialog.DialogCallback;
import com.drarano.framework.ui.dialog.CustomDialog.ViewEventListener;
import com.drarano.framework.ui.dialog.LoadingDialogs.TimeoutListener;
import com.drarano.framework.log.Logger;
public class WaitViewHelper {
	// used for tag of log
	private static String logTag = "MyDialog";
	private static Dialog alertDialog = null;
	private static DialogCallback waitDialog = null;
	
	/**
	 * Milliseconds; 180000 is three minutes.
	 */
	public static int waitTimeoutMs = 180000;
	
	// show wait view
	public static void showWaitView(final Context context, boolean show, String message){
		showWaitViewWithTimeout(context, show, message, 0);	
	}
	
	/**
	 * Shows or hides the wait view; on timeout an alert dialog is shown.
	 * 
	 * @param context
	 * @param show
	 */
	public static void showWaitViewWithTimeout(final Context context, boolean show, String message, int timeoutMS){
		//close prev view
		 if(waitDialog != null){
			 if(waitDialog.isCancelable()){
				 waitDialog.onClose();
			 }
			 // The reference is always cleared here, so the following call always creates a new
			 // dialog.
			 waitDialog = null;
        }
		
		showWaitViewWithCallback(context, show, message, timeoutMS, new TimeoutListener(){
			@Override
			public void onTimeout(){
				//clear
				waitDialog = null;

				alertDialog = ((DialogHost)context).createOneButtonDialog(context.getString(R.string.alert_button_ok), context.getString(R.string.TimeOut), context.getString(R.string.TimeOut), new ViewEventListener() {
					
					@Override
					public void onItemClick2(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						
					}
					
					@Override
					public void onViewClick(View view) {
						if(alertDialog != null){
			        		alertDialog.dismiss();
			        	}
					}
					
					@Override
					public void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
						
					}
				}, false);
				alertDialog.show();
			}
				
		});
	}
	
	// show wait view
	public static void showWaitViewWithCallback(Context context, boolean show, String message, int timeoutMS, TimeoutListener listener){
		
		try{
			if(show){
				if(waitDialog == null){
					waitDialog = ((DialogHost)context).createLoadingDialog(message, timeoutMS, listener);
				}
				else{
					// A null message becomes empty text only when updating an existing dialog.
					if(message == null){
						message = "";
					}
					waitDialog.onMessage(message);
				}
				
		        // onOpen runs only for non-cancelable dialogs and onClose only for cancelable
		        // ones; the reference is dropped either way.
		        if(!waitDialog.isCancelable()){
		        	waitDialog.onOpen();
		        }
		        
			}else{

				  if(waitDialog != null){
					  if(waitDialog.isCancelable()){
						  waitDialog.onClose();
			        }
					  waitDialog = null;
				  }
				
			}
		}catch(Exception e){
			Logger.error(logTag, "showWaitView", "Exception: " + e.getMessage());
			// Forgetting the dialog after any failure makes the next show call create a new one.
			waitDialog = null;
			e.printStackTrace();
		}
	}
}
