/*
 * Refreshes firmware status for every working profile, then syncs the push-notification
 * registration with the account. It builds one AdvancedDevice per working profile and asks the
 * open API for their device info. It copies the firmware version and up-to-date flag back onto
 * each Device, saves it, and splits devices by whether GCM is enabled. With a non-empty GCM
 * registration id, it opens push service for the enabled group and closes it for the disabled
 * group, retrying each call. It runs through BaseFinder, so find runs it in the background and
 * reports begin and end to the listener.
 */
package com.drarano.mydlinkbaby.service;

import android.content.Context;

import com.drarano.mydlink.entity.AdvancedDevice;
import com.drarano.framework.openapi.OpenApiUtils;
import com.drarano.mydlinkbaby.MainApplication;
import com.drarano.mydlinkbaby.Utils.BabyCamUtil;
import com.drarano.mydlinkbaby.model.Core;
import com.drarano.mydlinkbaby.model.Device;
import com.drarano.mydlinkbaby.model.Profile;
import com.google.android.gcm.GCMRegistrar;
import com.jalsalor.debug.LogEx;

import java.util.ArrayList;
import java.util.List;

public class CheckFwAndGcm extends BaseFinder<Profile>{
	public static final String TAG = "CheckFwAndGcm";
	
	private MainApplication _globalVariable;
	private Core _system;
	private Context _context;
	
	public CheckFwAndGcm(Context context) {
		super(context);
		_context = context ;
	}
	
	@Override
	protected void doSearchTask() {
		doCheckFirmwareAndPushNotification();
	}
	
	private void doCheckFirmwareAndPushNotification(){
		_globalVariable = (MainApplication) _context.getApplicationContext();
		_system = Core.getCoreInstance();
		int i = 0 ;
		// Index i in this list matches working profile i. The second loop relies on setDeviceInfo
		// returning a list of the same length and order.
		List<AdvancedDevice> _advancedDeviceList = new ArrayList<AdvancedDevice>();
		List<AdvancedDevice> _advancedGCMOnList = new ArrayList<AdvancedDevice>();
		List<AdvancedDevice> _advancedGCMOffList = new ArrayList<AdvancedDevice>();
		for(i = 0 ; i<_globalVariable.getWorkingProfiles().size() ; i++)
		{
			Device dev = (Device) _globalVariable.getWorkingProfileAt(i).getItem();
			AdvancedDevice device = new AdvancedDevice();
			device.setDeviceModel(dev.getDeviceModel());
			device.setDeviceName(dev.getDeviceName());
			device.setDevicePassword(dev.getDevicePassword());
			device.setMac(dev.getMac());
			device.setMydlinkno(dev.getMydlinkno());
			_advancedDeviceList.add(device);
		}
		
		try {
			_advancedDeviceList = OpenApiUtils.setDeviceInfo(_advancedDeviceList, _system.getMydlinkID(),
					 _system.getMydlinkPWD());
			
			for(i = 0 ; i<_globalVariable.getWorkingProfiles().size() ; i++)
			{
				Device dev = (Device) _globalVariable.getWorkingProfileAt(i).getItem();
				dev.set_fw_ver(_advancedDeviceList.get(i).get_fw_ver());
				dev.set_fw_uptodate(_advancedDeviceList.get(i).is_fw_uptodate());
				if(dev.isGCMEnable())
				{
					LogEx.i(TAG, "GCM check: " + dev.getMydlinkno() + " is ON");
					_advancedGCMOnList.add(_advancedDeviceList.get(i));
				}
				else
				{
					LogEx.i(TAG, "GCM check: " + dev.getMydlinkno() + " is OFF");
					_advancedGCMOffList.add(_advancedDeviceList.get(i));
				}
				// Saves the refreshed firmware fields to the stored profile for each device,
				// whatever its GCM state.
				_globalVariable.syncWorkingBackToLocalProfile(_context, dev);
			}
			
		} catch (Exception e) {
			// A failure here leaves the GCM lists holding only the devices handled before the
			// error, so the push step below covers just those.
			e.printStackTrace();
		}
		
		try 
		{
			// Retry adding/removing the GCM id to/from the account while the server reports failure.
			final String regID = GCMRegistrar.getRegistrationId(_context);
			// Without a registration id there is nothing to attach to the account, so the push
			// step is skipped.
			if (regID != null && !regID.equals("")) {
				{
					if(_advancedGCMOnList.size()>0)
					{
						// j counts down from 3 to 0, so each group gets at most four attempts,
						// stopping at the first one checkMPNSuccess accepts.
						int j = 3 ;
						boolean success = false ;
						while(j>=0 && !success)
						{
							success = BabyCamUtil.checkMPNSuccess(
								OpenApiUtils.openAllDevicesMPNService( _advancedGCMOnList,
								regID, _system.getMydlinkID(),_system.getMydlinkPWD()), 1) ;
							j-- ;
						}
					}
					if(_advancedGCMOffList.size()>0)
					{
						int j = 3 ;
						boolean success = false ;
						while(j>=0 && !success)
						{
							success = BabyCamUtil.checkMPNSuccess(
								OpenApiUtils.closeDevicesMPNService( _advancedGCMOffList,
								regID, _system.getMydlinkID(),_system.getMydlinkPWD()), 0) ;
							j-- ;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
