/*
 * Core is the process-wide singleton holding the device list, push-notification counters, account
 * credentials and the current Android context, plus a lazily created TunnelWorker. Each device
 * entry pairs a Profile, which is serialized, with a live Device kept as its item. save() copies
 * every Device's settings into its Profile and Java-serializes the singleton to a private file;
 * load() reads that file, destroys the current devices and builds a new Device from each stored
 * Profile. Static fields and the transient flags are not written. Push entries are keyed by
 * mydlink number but addressed by their position in the list.
 */
package com.drarano.mydlinkbaby.model;

import android.content.Context;

import com.drarano.mydlink.TunnelWorker;
import com.jalsalor.debug.LogEx;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Core implements Serializable  {

	private static final long serialVersionUID = 1L;

	/**
	 * load() reads into a separate object and copies only its profiles, so this instance stays the
	 * one handed out.
	 */
	private static Core _instance = null;
	private static TunnelWorker _tunnelInstance = null;

	private static String _deviceListFileName = "device_list.ser";
	private static String _pushFileName = "push_list.ser";

	/**
	 * Static, so it is never serialized; Channel checks its activity type to decide which screen
	 * to update.
	 */
	private static Context _context = null;

	/**
	 * Not transient, so both credentials are written to the device-list file by save().
	 */
	private String _mydlinkID = "";
	private String _mydlinkPWD = "";

	/**
	 * Transient, so these flags are left out of the file.
	 */
	private transient boolean _isTablet = false;
	private transient boolean _isMydlinkMode = false;
	private transient boolean _isShowTips = false;

	private ArrayList<Profile> _deviceListProfiles = new ArrayList<Profile>();
	private ArrayList<PushProfile> _pushListProfiles = new ArrayList<PushProfile>();

	private Core() {}

	public synchronized static Core getCoreInstance() {
		if(_instance == null) {
			_instance = new Core();
		}
		return _instance;
	}

	public synchronized static TunnelWorker getTunnelInstance() {
		if(_tunnelInstance == null) {
			_tunnelInstance = new TunnelWorker();
		}
		return _tunnelInstance;
	}

	public void setContext(Context context) {
		_context = context;
	}
	public Context getContext() {
		return _context;
	}

	public void setTablet(boolean is) {
		_isTablet = is;
	}
	public boolean isTablet() {
		return _isTablet;
	}

	public boolean isMydlinkMode() {
		return _isMydlinkMode;
	}
	public void setMydlinkMode(boolean mode) {
		_isMydlinkMode = mode;
	}

	public boolean isShowTips() {
		return _isShowTips;
	}
	public void setShowTips(boolean show) {
		_isShowTips = show;
	}

	/**
	 * Linear search by number: a known number gets its counter incremented and its position
	 * returned. An unknown one is appended with notify on and a count of one. Example: with
	 * numbers [5, 9], addPush(9) returns 1 and addPush(7) returns 2.
	 */
	public int addPush(int no) {
		for(int pos = 0; pos < _pushListProfiles.size(); pos++)
			if(_pushListProfiles.get(pos).getMydlinkNo() == no) {
				_pushListProfiles.get(pos).IncreaseCounter();
				return pos;
			}

		// add new entry
		PushProfile push = new PushProfile();
		push.setNotify(true);
		push.setMydlinkNo(no);
		push.IncreaseCounter();
		_pushListProfiles.add(push);
		return _pushListProfiles.size() - 1;
	}

	public boolean isPushNotify(int pos) {
		// Positions past the end return false; a negative position would throw from ArrayList.get.
		if(_pushListProfiles.size() <= pos)
			return false;
		return _pushListProfiles.get(pos).isNotify();
	}

	/**
	 * Marks the entry read, zeroes its counter and returns its number, or -1 if pos is past the
	 * end.
	 */
	public int readPush(int pos) {
		if(_pushListProfiles.size() <= pos)
			return -1;
		_pushListProfiles.get(pos).setNotify(false);
		_pushListProfiles.get(pos).resetCounter();
		return _pushListProfiles.get(pos).getMydlinkNo();
	}
	
	public int readPushCount(int pos) {
		if(_pushListProfiles.size() <= pos)
			return 0;
		return _pushListProfiles.get(pos).getCounter();
	}	

	public void setMydlinkID(String id) {
		_mydlinkID = id;
	}
	public String getMydlinkID() {
		return _mydlinkID;
	}

	public void setMydlinkPWD(String pwd) {
		_mydlinkPWD = pwd;
	}
	public String getMydlinkPWD() {
		return _mydlinkPWD;
	}

	/**
	 * Returns the live list, so changes made through it are what save() writes.
	 */
	public ArrayList<Profile> getDeviceListProfiles() {
		return _deviceListProfiles;
	}

	public Profile getProfileAt(int i) {
		return _deviceListProfiles.get(i);
	}

	public void addProfile(Profile profile) {
		_deviceListProfiles.add(profile);
	}

	/**
	 * The item is cast to Device and destroyed before its profile leaves the list.
	 */
	public void removeProfile(Profile profile) {
		Device device = (Device)profile.getItem();
		device.destroy();
		_deviceListProfiles.remove(profile);
	}

	public int indexOfProfile(Profile profile) {
		return _deviceListProfiles.indexOf(profile);
	}

	public void removeByMacAddress(String mac_address) {
		int pos = findByMacAddress(mac_address);
		if(pos != -1) {
			removeProfile(getProfileAt(pos));
		}
	}

	/**
	 * Case-insensitive substring match on the trimmed query against each device's MAC and LAN MAC,
	 * so a partial upper-case query matches a longer lower-case address. The first match in list
	 * order wins; -1 means none.
	 */
	public int findByMacAddress(String mac_address) {
		String check_mac = mac_address.trim().toLowerCase(Locale.US);
		int pos = 0;
		for (Profile profile : _deviceListProfiles) {
			Device dev = (Device) profile.getItem();
			String mac = dev.getMac().trim().toLowerCase(Locale.US);
			String lan_mac = dev.getLanMacAddress().trim().toLowerCase(Locale.US);
			if (mac.contains(check_mac) || lan_mac.contains(check_mac))
				return pos;
			pos++;
		}
		return -1;
	}
	
	/**
	 * Returns the first device with this number, or null.
	 */
	public Device findByMydlinkNo(int mydlinkNo) {
		Device dev = null;
		for(Profile profile : _deviceListProfiles) {
			Device d = (Device) profile.getItem();
			if(d.getMydlinkno() == mydlinkNo) {
				dev = d;
				break;
			}				
		}		
		return dev;
	}	
	
	public void DeactivatedAll() {
		for (int i = 0; i < getDeviceListProfiles().size(); i++) {
			Device dev = ((Device) getProfileAt(i).getItem());
			dev.Deactivate();
		}
	}
	
	/**
	 * Copies the live Device's settings into its Profile so that serialization captures them; the
	 * username is always stored as "admin".
	 */
	public void fillProfileItem(Profile profile) {
		if(profile != null) {
			Device dev = (Device)profile.getItem();
			profile.setDeviceName(dev.getDeviceName());
			profile.setDeviceType(dev.getDeviceType());
			profile.setMydlinkNo(dev.getMydlinkNo());
			profile.setModelName(dev.getDeviceModel());
			profile.setUsername("admin");
			profile.setPassword(dev.getDevicePassword());
			profile.setIP(dev.getIp());
			profile.setPort(dev.getPort());
			profile.setMacAddress(dev.getMac());
			profile.setLanMacAddress(dev.getLanMacAddress());
			profile.setTemperatureUnit(dev.getTemperatureUnit());
			profile.setDuration(dev.getLullabyDuration());
			profile.setExternalDeviceModelName(dev.getExternalDeviceModelName());
			profile.setDeviceNickName(dev.getDeviceNickName());
			profile.setLocalIP(dev.getLocalIP());
			profile.setLocalPort(dev.getLocalPort());
			profile.setUpnpIP(dev.getUpnpIP());
			profile.setUpnpPort(dev.getUpnpPort());
			profile.setSignalAddress(dev.getSignalAddress());
			profile.setInitStage(dev.getInitStage());
			profile.setFirstTimeToConnect(dev.isFirstTimeToConnect());
			profile.setPlayAudioInBackground(dev.isPlayAudioInBackground());
			profile.setPassNotifyAdjustFocus(dev.isPassNotifyAdjustFocus());
			profile.setEventSound(dev.getEventSound());
			profile.setProfileID(dev.getProfileID());
			profile.set_fw_ver(dev.get_fw_ver());
			profile.set_fw_uptodate(dev.is_fw_uptodate());
			profile.set_fw_upgrading(dev.is_fw_upgrading());
			profile.set_fw_upgradeStartTime(dev.get_fw_upgradeStartTime());
			profile.set_CloudFocus(dev.get_CloudFocus());
			profile.enableGCM(dev.isGCMEnable());
			profile.setMotionEventNotify(dev.isMotionEventNotify());
			profile.setSoundEventNotify(dev.isSoundEventNotify());
			profile.setTemperatureEventNotify(dev.isTemperatureEventNotify());
		}
	}

	public void save(Context context) {
		FileOutputStream fos = null;
		try {
			// MODE_PRIVATE replaces any existing file of this name.
			fos = context.openFileOutput(_deviceListFileName, Context.MODE_PRIVATE);
			if (fos == null)
				throw new Exception("Specified file not exist.");

			for(Profile local : _deviceListProfiles) {
				fillProfileItem(local);
			}

			ObjectOutputStream os = new ObjectOutputStream(fos);
			os.writeObject(_instance);
			// Closing the object stream flushes it; fos is closed again in finally, where a second
			// close does no harm.
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The reverse of fillProfileItem; it also restores the last access time.
	 */
	private Device getDeviceFromProfile(Profile profile) {
		Device dev = null;
		if(profile == null)
			return dev;

		dev = new Device();
		dev.setDeviceName(profile.getDeviceName());
		dev.setDeviceType(profile.getDeviceType());
		dev.setMydlinkNo(profile.getMydlinkNo());
		dev.set_device_model(profile.getModelName());
		dev.setUsername(profile.getUsername());
		dev.setDevicePassword(profile.getPassword());
		dev.setIp(profile.getIP());
		dev.setPort(profile.getPort());
		dev.setMac(profile.getMacAddress());
		dev.setLanMacAddress(profile.getLanMacAddress());
		dev.setLastAccessTime(profile.getLastAccessTime());
		dev.setTemperatureUnit(profile.getTemperatureUnit());
		dev.setLullabyDuration(profile.getDuration());
		dev.setExternalDeviceModelName(profile.getExternalDeviceModelName());
		dev.setDeviceNickName(profile.getDeviceNickName());
		dev.setLocalIP(profile.getLocalIP());
		dev.setLocalPort(profile.getLocalPort());
		dev.setUpnpIP(profile.getUpnpIP());
		dev.setUpnpPort(profile.getUpnpPort());
		dev.setSignalAddress(profile.getSignalAddress());
		dev.setInitStage(profile.getInitStage());
		dev.setFirstTimeToConnect(profile.isFirstTimeToConnect());
		dev.setPlayAudioInBackground(profile.isPlayAudioInBackground());
		dev.setPassNotifyAdjustFocus(profile.isPassNotifyAdjustFocus());
		dev.setEventSound(profile.getEventSound());
		dev.setProfileID(profile.getProfileID());
		dev.set_fw_ver(profile.get_fw_ver());
		dev.set_fw_uptodate(profile.is_fw_uptodate());
		dev.set_fw_upgrading(profile.is_fw_upgrading());
		dev.set_fw_upgradeStartTime(profile.get_fw_upgradeStartTime());
		dev.set_CloudFocus(profile.get_CloudFocus());
		dev.enableGCM(profile.isGCMEnable());
		dev.setMotionEventNotify(profile.isMotionEventNotify());
		dev.setSoundEventNotify(profile.isSoundEventNotify());
		dev.setTemperatureEventNotify(profile.isTemperatureEventNotify());
		
		return dev;
	}

	public void load(Context context) {
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(_deviceListFileName);

			ObjectInputStream is = new ObjectInputStream(fis);
			// The file is read before any device is destroyed, so a missing or unreadable file
			// leaves the current list unchanged.
			Core history = (Core) is.readObject();
			// back up
			List<Profile> local = history.getDeviceListProfiles();

			// destroy all current devices
			for (Profile profile : _deviceListProfiles) {
				Device dev = (Device) profile.getItem();
				if (dev != null) {
					dev.destroy();
				}
			}

			// refresh
			_deviceListProfiles.clear();
			
			// set value from local
			int i = 0;
			// The deserialized Profile objects themselves go into the list, each with a freshly
			// built Device as its item.
			for (Profile profile : local) {
				// create instance for each device
				Device dev = getDeviceFromProfile(profile);
				profile.setItem(dev);
				_deviceListProfiles.add(profile);
				// Logs each restored device with a 1-based index.
				LogEx.i("", String.format(Locale.US, "Device(%d): %s, %s, %s, %d", ++i, profile.getDeviceNickName(), profile.getMacAddress(), profile.getIP(), profile.getPort()));
			}
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Logs every device at error level, one line each.
	 */
	public void print() {
		for (Profile pro : _deviceListProfiles) {
			Device dev = (Device) pro.getItem();
			String str = String.format(Locale.US, "%s(%s) - %s", dev.getDeviceNickName(), dev.getDeviceModel(), dev.getMac());
			LogEx.e("", str);
		}
	}
}
