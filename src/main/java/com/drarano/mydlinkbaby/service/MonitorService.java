/*
 * Captures the device's logcat output into a timestamped file on a background daemon thread.
 * onStart reads the "directory" and "filename" extras, builds the path with getLogFilePath, and
 * starts the worker only when a path comes back. onDestroy calls stopThread. The worker in run
 * copies each logcat line to the file for as long as mThread still refers to it, and its cleanup
 * closes the streams, destroys the logcat process and clears mThread.
 */
package com.drarano.mydlinkbaby.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.jalsalor.debug.LogEx;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class MonitorService extends Service implements Runnable {
	/**
	 * Volatile because the worker loop reads it without the lock, while startThread and stopThread
	 * write it under the lock.
	 */
	private volatile Thread mThread;
	/**
	 * Set by onStart before startThread and read by run on the worker thread.
	 */
	private String mLogPath;
	private static final String LOG_TAG = "iSap";
	@Override
	public void onCreate() {
		super.onCreate();
		LogEx.d(LOG_TAG, "Monitor Service Created.");
	}
	
	@Override
	public void onDestroy() {
		LogEx.d(LOG_TAG, "Monitor Service Destroyed.");
		stopThread();
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		LogEx.d(LOG_TAG, "Monitor Service Started.");
		if(intent != null)
		{
			// A missing extra stays "". An empty filename splits into one part, so getLogFilePath
			// returns null and no thread starts.
			String directory = "";
			if (intent.hasExtra("directory")) 
			{
				directory = intent.getExtras().getString("directory");
			}
			String filename = "";

			if (intent.hasExtra("filename")) 
			{
				filename = intent.getExtras().getString("filename");
			}
			mLogPath = getLogFilePath(directory,filename);
			if (mLogPath!=null)
				startThread();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Starts a worker only when none is recorded, so repeated onStart calls never run two copies.
	 * Daemon so it does not keep the process alive.
	 */
	public synchronized void startThread() 
	{
		if (mThread == null) 
		{
			mThread = new Thread(this, "DebugService");
			mThread.setDaemon(true);
			mThread.start();
		}
	}
	public synchronized void stopThread() 
	{
		if (mThread != null) 
		{
			// The field is cleared before the interrupt so the worker's identity check in run
			// fails on its next pass.
			Thread t = mThread;
			mThread = null;
			t.interrupt();
		}
	}
	
	private static String getLogFilePath(String directory, String filename){
		String path = null;
		// Example: directory "/sdcard/logs" and filename "app.txt" give the quoted literals
		// "/app-" and ".txt" around the date pattern, so the result is "/sdcard/logs/app-" plus
		// yyyy-MM-dd_HH-mm-ss plus ".txt". A name with no dot or more than one dot returns null.
		String[] fp = filename.split("\\.");
		if(fp.length == 2)
		{
			SimpleDateFormat dateFormat = new SimpleDateFormat("'/"+ fp[0] + "-'yyyy-MM-dd_HH-mm-ss'." + fp[1] + "'");
			path = directory + dateFormat.format(new Date());
		}
		
		return path;
	}
	
	@Override
	public void run() {
		LogEx.d(LOG_TAG, "Monitor Service Thread Started.");
		java.lang.Process p = null;
		OutputStream os = null;
		BufferedReader br = null;
		String buf="";
		try
		{
			os = new FileOutputStream(new File(mLogPath));
			String cmd[] = new String[]{"/system/bin/logcat", "-v", "threadtime" };
			// dump debug message to file
			p = Runtime.getRuntime().exec(cmd);
			br = new BufferedReader(new InputStreamReader(p.getInputStream()), 8092);
			String line;
			while (Thread.currentThread() == mThread) 
			{
				// When logcat's output ends, readLine returns null, and the write below then
				// throws, which drops into the catch block.
				line = br.readLine();
				buf = line;
				os.write(buf.getBytes());
				os.write("\n".getBytes());
			}
		 }
		 catch (Exception e) {
			   LogEx.d(LOG_TAG, "Monitor service thread finished with error.");
		}
		 finally
		 {
			   if (br != null) 
			   {
				    try{
					   br.close();
				    }
				    catch(Throwable e){
				    }
			   }
			   if (os != null) 
			   {
				   try{
					   os.close();
				   }
				   catch(Throwable e){
				   }
			   }
			   if (p != null) 
			   {
				    try{
						p.destroy();
				    }
				    catch(Throwable e){
				    }
			   }   
			   // Clears mThread so that a later onStart can start a fresh worker.
			   stopThread();
		 }
	}
}
