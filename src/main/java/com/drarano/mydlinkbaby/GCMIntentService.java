/*
 * Receives GCM push messages and turns each one carrying a "num" extra and a non-empty "msg" into
 * a system notification. The number is recorded in the Core singleton through addPush. The
 * returned index serves both as the notification id and as the NOTIFY_IDX extra that
 * UIGCMControlerActivity later passes to readPush. The other callbacks log, with
 * onRecoverableError also deferring to the base class.
 */
package com.drarano.mydlinkbaby;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.drarano.mydlinkbaby.model.Core;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.jalsalor.debug.LogEx;

public class GCMIntentService extends GCMBaseIntentService {
	private static final String TAG = "GCMIntentService";
	/**
	 * Static, so these values are shared by all instances of the service and overwritten by each
	 * message.
	 */
	private static String msg	= null;
	private static int mydlink_no = 0;
	private static int notify_idx = 0;
	
	public GCMIntentService()
	{
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		LogEx.i(TAG, "Device registered");
	}
	
	@Override
	protected void onUnregistered(Context context, String regId) {
		LogEx.i(TAG, "Device unregistered");
		if (!GCMRegistrar.isRegisteredOnServer(context)) {
			LogEx.i(TAG, "Ignoring unregister callback");
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		LogEx.i(TAG, "Received message");
		Bundle bundle = intent.getExtras();
		String numstr = bundle.getString("num");
		if(numstr != null) {
			// A non-numeric "num" throws NumberFormatException, and the number is stored even when
			// msg then turns out empty.
			mydlink_no = Integer.valueOf(numstr);
			msg = bundle.getString("msg");
			if(!TextUtils.isEmpty(msg)) {
				LogEx.i(TAG, "Received message: " + bundle.toString());
				createNotification(context, msg, mydlink_no);
			}
		}
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		LogEx.i(TAG, "Received deleted messages notification");
	}

	@Override
	public void onError(Context context, String errorId) {
		LogEx.i(TAG, "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		// log message
		LogEx.i(TAG, "Received recoverable error: " + errorId);
		return super.onRecoverableError(context, errorId);
	}
	
	// Create a notification to inform the user that server has sent a message.
	@SuppressWarnings({ "deprecation", "deprecation" })
	public void createNotification(Context context, String message, int mydlink_no) {
		Core system = Core.getCoreInstance();
		notify_idx = system.addPush(mydlink_no);
		Intent notificationIntent = new Intent(context, UIGCMControlerActivity.class);
		notificationIntent.putExtra("NOTIFY_IDX", notify_idx);
		// Intents that differ only in extras count as equal to PendingIntent, so a unique action
		// keeps each notification's own NOTIFY_IDX.
		notificationIntent.setAction(String.valueOf(System.currentTimeMillis()));
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_NO_HISTORY);				
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		
		// Define the notification settings.
		Notification noti;
		// From Lollipop on, a separate small icon with a grey accent is used and the launcher
		// bitmap becomes the large icon. Older versions show the launcher icon as the small icon.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Bitmap bm  = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
			noti = new Notification.Builder(context)
			.setContentTitle(context.getString(R.string.app_name))
			.setContentText(message).setSmallIcon(R.drawable.notify_alert)
			.setColor(0xa6a6a6)
			.setContentIntent(pIntent)
			.setLargeIcon(bm)
			.build();
		}else {
			noti = new Notification.Builder(context)
			.setContentTitle(context.getString(R.string.app_name))
			.setContentText(message).setSmallIcon(R.drawable.ic_launcher)
			.setContentIntent(pIntent)
			.build();			
		}
		
		NotificationManager notificationManager = 
		  (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		// Vibrate pattern: wait 0 ms, vibrate 100 ms, pause 200 ms, vibrate 300 ms.
		long[] pattern = {0,100,200,300};
		
		// Auto-cancel removes the notification once tapped, and the default sound, vibration and
		// lights are requested on top of the builder's settings.
		noti.flags |= Notification.FLAG_AUTO_CANCEL;
		noti.defaults |= Notification.DEFAULT_SOUND;
		noti.defaults |= Notification.DEFAULT_VIBRATE;
		noti.defaults |= Notification.DEFAULT_LIGHTS;
		
		// Green LED, lit for 300 ms and off for 1000 ms.
		noti.ledARGB = 0xff00ff00;
		noti.ledOnMS = 300;           
		noti.ledOffMS = 1000;
		noti.flags |= Notification.FLAG_SHOW_LIGHTS;	
		
		noti.vibrate = pattern;
		noti.audioStreamType = Notification.STREAM_DEFAULT;
		noti.tickerText = message;
		notificationManager.notify(notify_idx, noti);
	}
}
