/*
 * Watches devices that are upgrading firmware until the account service reports them up to date,
 * or until fifteen minutes pass since the upgrade started. Callers add or remove devices in a
 * waiting list keyed by mydlink number. startChecking runs a worker that wakes every 60 seconds,
 * refreshes the list through the open API, and drops finished entries. Every access to the list,
 * including the network call inside the worker, holds _locker.
 */
package com.drarano.mydlinkbaby.service;

import android.content.Context;

import com.drarano.mydlink.entity.AdvancedDevice;
import com.drarano.framework.openapi.OpenApiUtils;
import com.drarano.mydlinkbaby.MainApplication;
import com.drarano.mydlinkbaby.Utils.BabyCamUtil;
import com.drarano.mydlinkbaby.model.Core;
import com.drarano.mydlinkbaby.model.Device;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FWUpgradeService {
	public static final String TAG = "FWUpgradeService";

	private Context _context;
	private MainApplication _globalVariable;
	private Core _system;
	private String _username = "";
	private String _password = "";
	private List<AdvancedDevice> _waitingList = null;
	private Thread _thread = null;
	/**
	 * Guards _waitingList, _isChecking and _thread. While the worker is refreshing, addDevice and
	 * removeDevice wait for it.
	 */
	private Object _locker = new Object();
	private boolean _isChecking = false;

	public FWUpgradeService(Context context, String username, String password) {
		_context = context;
		
		_username = username;
		_password = password;
		
		_globalVariable = (MainApplication) _context.getApplicationContext();
		_system = Core.getCoreInstance();

		_waitingList = new ArrayList<AdvancedDevice>();
	}
	
	public int getDeviceSize() {
		synchronized (_locker) {
			return _waitingList.size();
		}	
	}

	/**
	 * Updates the existing entry with the same mydlink number, or appends a new one, so adding a
	 * device twice keeps one entry.
	 */
	public void addDevice(Device dev) {
		synchronized (_locker) {
			AdvancedDevice ad = null;
			for (int i = 0; i < _waitingList.size(); i++) {
				if (_waitingList.get(i).getMydlinkno() == dev.getMydlinkno()) {
					ad = _waitingList.get(i);
					break;
				}
			}
	
			if (ad == null) {
				ad = new AdvancedDevice();
				_waitingList.add(ad);
			}
			
			ad.setMydlinkno(dev.getMydlinkno());
			ad.set_hw_ver(dev.get_fw_ver());
			ad.setDeviceModel(dev.getDeviceModel());
			ad.setMac(dev.getMac());
			ad.setDeviceName(dev.getDeviceName());
			ad.setOnline(dev.getOnline());
		}
	}

	public void removeDevice(Device dev) {
		synchronized (_locker) {
			for (int i = 0; i < _waitingList.size(); i++) {
				if (_waitingList.get(i).getMydlinkno() == dev.getMydlinkno()) {
					_waitingList.remove(i);
					break;
				}
			}
		}
	}
	
	public void removeAllDevices() {
		synchronized (_locker) {
			_waitingList.clear();
		}
	}

	Runnable runFWChecking = new Runnable() {
		public void run() {

			try{
				while (_isChecking) {

					// The first check happens only after a full minute.
					BabyCamUtil.TakeANap(1000 * 60); // Sleep for 60 seconds
	
					synchronized (_locker) {
						if(_waitingList.size() > 0)
						{
							try {
								// The returned list replaces the waiting list. On failure the
								// round is skipped and the loop sleeps again.
								_waitingList = OpenApiUtils.setDeviceInfo(_waitingList, _username, _password);
							} catch (Exception e) {
								continue;
							}

							for (Iterator<AdvancedDevice> it = _waitingList.iterator(); it.hasNext();) {
								AdvancedDevice ad = it.next();
								
								Device dev = _globalVariable.findWorkingProfileByMydlinkNo(ad.getMydlinkno());  
								// Entries whose working profile is gone stay in the list and are
								// checked again next round.
								if(dev == null) continue;
							
								if (ad.is_fw_uptodate()) {
									dev.set_fw_uptodate(true);
									_globalVariable.syncWorkingBackToLocalProfile(_context, dev);
									it.remove();
								} else {
									dev.set_fw_uptodate(false);
									int elapsedMs = (int) (System.currentTimeMillis() - dev.get_fw_upgradeStartTime());
									// 15 mins == 1000 * 60 * 15
									if(elapsedMs * 100 / (1000 * 60 * 15) >= 100) {
										 it.remove();
									}
								}		
							}// end for
						}//end if size > 0
					}//end synchronized
				}//end while
				
				}catch (Exception e) { }			
			}//end run
	}; // end runFWChecking object
	
	
	public void startChecking() {
		synchronized (_locker) {
			if (_isChecking == true) {
				return;
			}
			
			_isChecking = true;
	
			// stopChecking clears _thread, so a restart after a stop gets a new Thread; a Thread
			// object cannot be started twice.
			if (_thread == null) {
				_thread = new Thread(runFWChecking);
			}
	
			_thread.start();
		}
	}

	public void stopChecking() {
		synchronized (_locker) {
			_isChecking = false;
	
			if (_thread != null) {
				// The loop exits at its next check of _isChecking; the interrupt is also delivered
				// to the worker thread.
				_thread.interrupt();
				_thread = null;
			}
		}
	}
}
