/*
 * Turns off push notifications for one device through a fixed chain of asynchronous calls and
 * reports the outcome through Callback. startDeviceCheck requests the user's services with id
 * 1204. The 1204 reply collects every "mpn" entry for deviceId, sets each entry's state to 0 and
 * sends them back as a single group with id 1205. A successful 1205 reply asks FcmManager to
 * unregister push, and pushListener reports OK or DISABLED. A failed reply reports STATE_ERROR,
 * and both failures and the push result remove this object from the helper's listeners.
 */
package com.drarano.mydlink.fragment;

import android.content.Context;

import com.drarano.framework.openapi.EventListener;
import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.framework.cloud.openapi.model.ServiceGroup;
import com.drarano.framework.cloud.openapi.model.ServiceEntry;
import com.drarano.framework.cloud.openapi.model.UserServiceInfo;
import com.drarano.framework.openapi.OpenApiUtils.ApiResult;
import com.drarano.framework.ui.DialogHost;
import com.drarano.mydlink.fcm.FcmManager;
import com.drarano.mydlink.fcm.FcmListener;

import java.util.ArrayList;
import java.util.List;

public class PushRegistrar implements EventListener {
	
	/**
	 * Outcome codes passed to Callback.onResult.
	 */
	public static int STATE_OK	 		= 1;
	public static int STATE_ERROR 		= 2;
	public static int STATE_DISABLED 	= 3;
	
	public interface Callback {
		void onResult(int state);
	}
	
	Callback 				callback;
	String 					deviceId = null;
	OpenApiHelper 			apiClient = null;
	Context 				context;
	UserServiceInfo 		deviceListResponse;
	/**
	 * Reference to this registrar that pushListener uses to remove it from the helper's listeners.
	 */
	PushRegistrar			self;
	FcmListener			pushListener;
	
	public PushRegistrar(Context context, final String deviceId, OpenApiHelper client, Callback callback) {
		
		apiClient = client;
		if (apiClient != null) {
			// Registered at construction, so replies reach onEvent once startDeviceCheck sends a
			// request. It stays registered until an outcome or unregister removes it.
			apiClient.addListener(this);
		}
		this.deviceId 	= deviceId;
		this.callback 	= callback;
		this.context	= context;
		this.self		= this;
		this.pushListener = new FcmListener() {
			
			// Token updates are ignored; only the registration result ends the chain.
			@Override
			public void onTokenReceived(String token) { }
			
			@Override
			public void onRegistered(boolean granted) {
				// A granted result reports STATE_OK, otherwise STATE_DISABLED.
				if (granted) {
					PushRegistrar.this.callback.onResult(PushRegistrar.STATE_OK);
				} else {
					PushRegistrar.this.callback.onResult(PushRegistrar.STATE_DISABLED);
				}
				if (PushRegistrar.this.apiClient != null) {
					PushRegistrar.this.apiClient.removeListener(PushRegistrar.this.self);
				}
			}
		};
	}
	
	public boolean startDeviceCheck() {
		boolean rc = false;
		// Returns false and sends nothing when any dependency is missing, in which case no
		// callback follows.
		if (apiClient != null && deviceId != null && callback != null && context != null) {
			apiClient.getUserService(1204);
			rc = true;
		} 
		return rc;
	}
	
	public void unregister() {
		// Stops further replies from reaching this registrar; a non-null helper is required.
		apiClient.removeListener(this);
	}
	
	@Override
	public void onEvent(int eventId, Object data) {
		
		final ApiResult result = (ApiResult)data;
		
		/**
		 * Check for maintenance
		 */
		if (result != null && result.getCode() == 533) {
			((DialogHost)this.context).handleEvent("id_maintenance", null);
		}
		
		// -------------------------------------------------------------------
		// Reply to getUserService (1204)
		// -------------------------------------------------------------------
		else if (eventId == 1204) {
			
			// Any code other than 200 ends the chain with STATE_ERROR.
			if (result.getCode() == 200) {
				deviceListResponse = (UserServiceInfo)result.getData();
				List<ServiceGroup> groups = deviceListResponse.getGroups();
				// A fresh "mpn" group gathers only this device's entries, so the 1205 update
				// carries nothing for other devices.
				ServiceGroup mpnGroup = new ServiceGroup();
				mpnGroup.setType("mpn");
				List<ServiceEntry> mpnItems = mpnGroup.getItems();
				for (ServiceGroup group: groups) {
					if (group.getType().equals("mpn")) {
						for (ServiceEntry item: group.getItems()) {
							// Every matching entry across all "mpn" groups is included, not just
							// the first one.
							if (item.device.getId().equals(deviceId)) {
								item.device.setState(0);
								mpnItems.add(item);
							}
						}
					}
				}
				List<ServiceGroup> list = new ArrayList<>();
				list.add(mpnGroup);
				apiClient.setUserService(list, 1205);
			} else {
				callback.onResult(STATE_ERROR);
				if (apiClient != null) {
					apiClient.removeListener(this);
				}
			}
		}
		
		// -------------------------------------------------------------------
		// Reply to setUserService (1205)
		// -------------------------------------------------------------------
		else if (eventId == 1205) {
			
			if (result.getCode() == 200) {
				// On success the chain continues in pushListener.onRegistered, which sends the
				// final callback.
				FcmManager.getInstance().unregisterPush(context, pushListener);
			} else {
				callback.onResult(STATE_ERROR);
				if (apiClient != null) {
					apiClient.removeListener(this);
				}
			}
		}
	}
}
