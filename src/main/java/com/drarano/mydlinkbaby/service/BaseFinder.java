/*
 * Runs a device search in the background, or on the calling thread, and collects results into a
 * shared list that subclasses fill from doSearchTask. find starts a fresh DeviceSearchTask only
 * when none is running, and clears the previous results first; stop cancels it. Around the
 * asynchronous run, the task tells the listener when the search begins and ends. It also holds a
 * Wi-Fi multicast lock so the app can receive multicast replies.
 */
package com.drarano.mydlinkbaby.service;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import com.jalsalor.debug.LogEx;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseFinder<T> {
	public final static String TAG = "BaseFinder";

	protected IDeviceSearchListener _statusListener = null;
	/**
	 * Live list returned by getResultList. It is cleared at the start of each search and filled by
	 * the subclass while the search runs, so callers should read it after deviceSearchEnd.
	 */
	protected List<T> _resultList = null;

	private DeviceSearchTask _currentSearchTask = null;
	protected Context _context;

	/**
	 * Search duration in milliseconds, used by subclasses as their listening window.
	 */
	protected int _timeout = 3000;
	protected String _username = "";
	protected String _password = "";
	private WifiManager.MulticastLock _lock;

	public BaseFinder(Context context) {
		_context = context;
		_resultList = new ArrayList<T>();
	}
	
	public void setUserInfo(String username, String password) {
		_username = username;
		_password = password;
	}

	private void allowMulticast() {
		WifiManager wifi;
		wifi = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
		// Each search creates a new lock that replaces _lock. Each task keeps its own reference,
		// so it releases the lock it acquired.
		_lock = wifi.createMulticastLock("mydlink_multicast");
		// With reference counting on, every acquire must be matched by one release before
		// multicast reception is turned off again.
		_lock.setReferenceCounted(true);
		_lock.acquire();
	}

	/**
	 * @param listener
	 *            the listener to set
	 */
	public void setListener(IDeviceSearchListener listener) {
		_statusListener = listener;
	}

	public void setTimeout(int time) {
		_timeout = time;
	}

	public List<T> getResultList() {
		return _resultList;
	}

	public void stop() {
		if (_currentSearchTask != null) {
			// cancel(true) interrupts the worker thread, which cuts short blocking waits such as a
			// sleep. AsyncTask then calls onCancelled instead of onPostExecute.
			_currentSearchTask.cancel(true);
			_currentSearchTask = null;
		}
	}

	public void find() {
		try{
			if (_currentSearchTask != null) {
				// A running search is left alone. A finished or never-started task is discarded,
				// because an AsyncTask instance can only be executed once.
				if (_currentSearchTask.getStatus() == AsyncTask.Status.RUNNING) {
					return;
				}
				else {
					_currentSearchTask = null;
				}
			}

			_currentSearchTask = new DeviceSearchTask();
			// Clearing before execute keeps results of the previous search out of the new one.
			_resultList.clear();
			_currentSearchTask.execute();
			
		} catch (Exception e) {
			LogEx.e(TAG, e.getMessage());
		}	
		
	}
	
	/**
	 * Runs the search on the calling thread instead of an AsyncTask.
	 */
	public void findWithoutAsync() {
		try{
			if (_currentSearchTask != null) {
				if (_currentSearchTask.getStatus() == AsyncTask.Status.RUNNING) {
					return;
				}
				else {
					_currentSearchTask = null;
				}	
			}

			_currentSearchTask = new DeviceSearchTask();
			_resultList.clear();
			_currentSearchTask.doInCurrentThread();
			
		} catch (Exception e) {
			LogEx.e(TAG, e.getMessage());
		}	
	
	}//findWithoutAsync()
	
	private class DeviceSearchTask extends AsyncTask<String, Integer, Integer> {

		private WifiManager.MulticastLock _taskLock;

		@Override
		protected void onPreExecute() {
			if (_statusListener != null) {
				_statusListener.deviceSearchBegin(this, null);
			}
			// Acquired on the UI thread before doInBackground; released in onPostExecute or onCancelled.
			allowMulticast();
			// Copied so the release targets this task's lock even if a later search overwrites
			// _lock.
			_taskLock = _lock;
		}

		@Override
		protected void onCancelled() {
			// null when findWithoutAsync made the task: it never ran onPreExecute
			if (_taskLock != null) {
				_taskLock.release();
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (_statusListener != null) {
				_statusListener.deviceSearchEnd(this, null);
			}
			_taskLock.release();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

		}

		@Override
		protected Integer doInBackground(String... params) {
			doSearchTask();
			return null;
		}
		
		/**
		 * Same begin, search, end sequence as the async path, but without the multicast lock; the
		 * listener callbacks run on the calling thread.
		 */
		protected void doInCurrentThread()	{
			if (_statusListener != null) {
				_statusListener.deviceSearchBegin(this, null);
			}
			doSearchTask();
			if (_statusListener != null) {
				_statusListener.deviceSearchEnd(this, null);
			}
		}
	}

	/**
	 * Implemented by each finder. It blocks for the whole search and adds results to _resultList.
	 */
	protected abstract void doSearchTask();

}
