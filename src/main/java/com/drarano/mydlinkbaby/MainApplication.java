/*
 * Process-wide holder for an in-memory list of working profiles, one temporary profile handed
 * between screens, and a reference to the Core singleton that keeps the saved profile list. On
 * start it may launch MonitorService to write a log file under external app storage. Lookups by
 * MAC or mydlink number search the working list. Removal by MAC and syncing change the saved list
 * in Core, and syncing also persists it.
 */
package com.drarano.mydlinkbaby;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.drarano.mydlinkbaby.model.Core;
import com.drarano.mydlinkbaby.model.Device;
import com.drarano.mydlinkbaby.model.Profile;
import com.drarano.mydlinkbaby.service.MonitorService;
import com.jalsalor.debug.LogEx;
import com.jalsalor.debug.SmartTool;

import java.io.File;
import java.util.ArrayList;

public class MainApplication extends Application {
	private Intent mDebugService;
    private Profile	   _tempProfile = null;
	private Core       _system = Core.getCoreInstance();
	private ArrayList<Profile> _workingProfile = new ArrayList<Profile>();
	
	@Override
	public void onCreate() {
		super.onCreate();
		// File logging runs only when SmartTool.isLog2File is set; the service receives the
		// directory and file name as extras.
		if (SmartTool.isLog2File) {
			File root = getExternalRootFilesDirAbsolutely();
			String filename = "MydlinkBabyCam2.log";
	        if (root != null && !filename.equalsIgnoreCase("")) {
		        mDebugService = new Intent(this, MonitorService.class);
		        mDebugService.putExtra("directory", root.getAbsolutePath());
		        mDebugService.putExtra("filename", filename);
		        startService(mDebugService);
	        }
		}
	}
	
	/**
	 * Without an external files directory the process is killed rather than left to continue.
	 */
	public File getExternalRootFilesDirAbsolutely() {
	    final File root = getExternalFilesDir(null);

		if (root == null) {
			LogEx.w("", "Unable to get External file resources. Exiting.");
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	    return root;
	}
	
    @Override
    protected void finalize() throws Throwable {
    	// Stops the log service if one was started; Java gives no guarantee of when, or whether,
    	// finalize runs.
    	if (mDebugService != null) {
    		stopService(mDebugService);
    	}
    }
    
	/**
	 * Returns the list itself, so changes by callers affect it directly.
	 */
	public ArrayList<Profile> getWorkingProfiles() {
		return _workingProfile;
	}
	
	public Profile getWorkingProfileAt(int i) {
		return _workingProfile.get(i);
	}
	
	public void addWorkingProfile( Profile profile) {
		_workingProfile.add( profile);
	}

	/**
	 * The item must be a Device or the cast throws ClassCastException. Its control client is
	 * deactivated, then the device itself, then it is destroyed, and only then is the profile
	 * dropped from the list.
	 */
	public void removeWorkingProfile(Profile profile) {
		Device dev = (Device)profile.getItem();
		dev.DeactivateControlClient();
		dev.Deactivate();
		dev.destroy();
		_workingProfile.remove(profile);
	}
	
	public int indexOfWorkingProfile(Profile profile) {
		return _workingProfile.indexOf(profile);
	}
	
	/**
	 * Works on the saved list in Core and leaves the working list untouched. A -1 position means
	 * no match, and nothing is removed.
	 */
	public void removeWorkingProfileByMacAddress(String mac_address) {
		int pos = _system.findByMacAddress(mac_address);
		if (pos != -1) {
			_system.removeProfile(_system.getProfileAt(pos));
		}
	}
	
	public int findWorkingProfileByMacAddress(String mac_address) {
		int pos = 0;
		
		// Matching ignores case and uses substrings against either the MAC or the LAN MAC, so a
		// partial string matches the first device containing it. An empty string matches the first
		// profile, and -1 means none.
		String check_mac = mac_address.trim().toLowerCase();
		for (Profile profile:  _workingProfile) {
			Device dev = (Device) profile.getItem();
			String mac = dev.getMac().trim().toLowerCase();
			String lan_mac = dev.getLanMacAddress().trim().toLowerCase();
			
			if (mac.contains(check_mac) || lan_mac.contains(check_mac))
				return pos;
			pos++;
		}
		
		return -1;
	}
	
	public Device findWorkingProfileByMydlinkNo(int MydlinkNo) {
		Device devInstance = null;
		for (Profile profile:  _workingProfile) {
			Device dev = (Device) profile.getItem();
			int int_no = dev.getMydlinkno();
			
			if (int_no == MydlinkNo) {
				devInstance = dev;
				break;
			}
		}
		
		return devInstance;
	}
	
	/**
	 * Copies each listed field of the working device onto the saved device with the same MAC, then
	 * saves Core. The username is always set to "admin" rather than copied. An unknown MAC returns
	 * without saving.
	 */
	public void syncWorkingBackToLocalProfile(Context context, Device dev) {
		int pos = _system.findByMacAddress(dev.getMac());
		Profile local_pro = null;
		Device local_dev = null;
		if (pos == -1)
			return;
		
		local_pro = _system.getProfileAt(pos);
		local_dev = (Device)local_pro.getItem();
		
		local_dev.setDeviceName(dev.getDeviceName());
		local_dev.setDeviceType(dev.getDeviceType());
		local_dev.setMydlinkNo(dev.getMydlinkNo());
		local_dev.setDeviceModel(dev.getDeviceModel());
		local_dev.setUsername("admin");
		local_dev.setDevicePassword(dev.getDevicePassword());
		local_dev.setIp(dev.getIp());
		local_dev.setPort(dev.getPort());
		local_dev.setMac(dev.getMac());
		local_dev.setLanMacAddress(dev.getLanMacAddress());
		local_dev.setTemperatureUnit(dev.getTemperatureUnit());
		local_dev.setLullabyDuration(dev.getLullabyDuration());
		local_dev.setExternalDeviceModelName(dev.getExternalDeviceModelName());
		local_dev.setDeviceNickName(dev.getDeviceNickName());
		local_dev.setLocalIP(dev.getLocalIP());
		local_dev.setLocalPort(dev.getLocalPort());
		local_dev.setUpnpIP(dev.getUpnpIP());
		local_dev.setUpnpPort(dev.getUpnpPort());
		local_dev.setSignalAddress(dev.getSignalAddress());
		local_dev.setInitStage(dev.getInitStage());
		local_dev.setFirstTimeToConnect(dev.isFirstTimeToConnect());
		local_dev.setPlayAudioInBackground(dev.isPlayAudioInBackground());
		local_dev.setPassNotifyAdjustFocus(dev.isPassNotifyAdjustFocus());
		local_dev.setEventSound(dev.getEventSound());
		local_dev.setProfileID(dev.getProfileID());
		local_dev.set_fw_ver(dev.get_fw_ver());
		local_dev.set_fw_uptodate(dev.is_fw_uptodate());
		local_dev.set_fw_upgrading(dev.is_fw_upgrading());
		local_dev.set_fw_upgradeStartTime(dev.get_fw_upgradeStartTime());
		local_dev.set_CloudFocus(dev.get_CloudFocus());
		
		local_dev.enableGCM(dev.isGCMEnable());
		local_dev.setMotionEventNotify(dev.isMotionEventNotify());
		local_dev.setSoundEventNotify(dev.isSoundEventNotify());
		local_dev.setTemperatureEventNotify(dev.isTemperatureEventNotify());
		
		_system.save(context);
	}
	
	/**
	 * Replaced on each call and never cleared here; UIGCMControlerActivity sets it before opening
	 * the camera view.
	 */
	public void setTempProfile(Profile pro) {
		_tempProfile = pro;
	}
	
	public Profile getTempProfile() {
		return _tempProfile;
	}
}
