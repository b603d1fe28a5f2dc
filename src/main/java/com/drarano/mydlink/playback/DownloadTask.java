/*
 * Background download of one URL from a device into localPath, logging in as "admin" with the
 * device's password. doInBackground deletes any existing destination unless keepExisting is set,
 * fetches through BaseHttpConnection, and falls back to Apache DefaultHttpClient when that gives
 * no stream. Both paths write into localPath plus ".dlink" and rename it to localPath only after a
 * complete copy. Errors go to listener.onError from the background thread; onPostExecute calls
 * onFinish on the main thread unless detach was called. setListener must be called before execute,
 * because the error branches in doInBackground call the listener without a null check.
 */
package com.drarano.mydlink.playback;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import com.drarano.framework.http.BaseHttpConnection;
import com.drarano.framework.http.ConnectionConfig;
import com.drarano.framework.log.Logger;
import com.drarano.mydlink.model.ViewState;

public class DownloadTask extends AsyncTask<String, Integer, Void> {
	
	private String logTag = "DownloadTask";
	DownloadListener listener;
	long totalSize = 0;
	String url;
	ViewState device;
	String localPath;
	/**
	 * When true, onPostExecute and writeStreamToFile skip their callbacks; the other onError calls
	 * still fire.
	 */
	boolean detached;
	
	/**
	 * False means an existing file at localPath is deleted before downloading.
	 */
	boolean keepExisting = false;
	
	// default timeout one minute;
	int timeoutMillis = 60000;
	
	public  DownloadTask(ViewState device, String url, String localPath){
		this.device = device;
		this.url = url;
		this.localPath = localPath;
	}

	@Override
	protected Void doInBackground(String... arg0) {
		if(!keepExisting){
			try {
				File file = new File(localPath);
				if(file.exists()){
					Logger.debug(logTag, "doInBackground", "Trace: Destination file exist");
					file.delete();
				}
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		
		try {
			Thread.sleep(100);
		} catch (Exception e) 
		{
			e.printStackTrace();
		}	
		BaseHttpConnection connection = new BaseHttpConnection();
		ConnectionConfig config = new ConnectionConfig();
		config.username = "admin";
		config.password = device.getPassword();
		config.timeoutMs = this.timeoutMillis;
		connection.setConfig(config);
		try
		{			
			InputStream responseStream = connection.openStream(url);
			// Response dispatch: 200 writes the file, 307 and 401 report that code, a null stream
			// triggers the HttpClient fallback, any other positive code is reported as is, and
			// everything else reports -1. Each branch that does not read the stream closes it.
			if( responseStream != null && connection.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				// create a temp file to store data from url
				File tmpFile = new File(localPath + ".dlink");
				// Parent folders are created when missing. If they cannot be created, the
				// FileOutputStream in writeStreamToFile fails, which returns false and reports -1,
				// so no separate error is needed here.
				File dir = tmpFile.getParentFile();
				if( !dir.exists() ){
				    if (dir.mkdirs()) {
				    	if (!tmpFile.exists()) {
				    		tmpFile.createNewFile();
				    	} 
				    }
				} else {
					if (!tmpFile.exists()) {
						tmpFile.createNewFile();
					} 
				}

				if( writeStreamToFile( responseStream , tmpFile ) )
				{
					// change the temp file name to real name					
					tmpFile.renameTo(new File(localPath));						
				}
				else
				{
					// make sure remove the temp file if failed to read the input stream
					if( tmpFile.exists() )
					{
						tmpFile.delete();							
					}										
				}
			}
			else if( responseStream != null && connection.getResponseCode() == 307)
			{		
				responseStream.close();
				listener.onError(307);
			}			
			else if( responseStream == null )
			{
				// Exceptions from the fallback reach the catch below and are reported as -1.
				downloadWithHttpClient();
			}
			else if( responseStream != null && 	connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED )
			{
				responseStream.close();
				listener.onError(HttpURLConnection.HTTP_UNAUTHORIZED);
			}
			else if( responseStream != null && connection.getResponseCode() > 0 )
			{
				responseStream.close();
				listener.onError(connection.getResponseCode());
			}
			else
			{
				responseStream.close();
				listener.onError(-1);
			}			
		}
		catch( Exception ex)
		{
			ex.printStackTrace();
			listener.onError(-1);
		}
		return null;
	}
	
	/**
	 * Second download path using Apache HttpClient with the same admin credentials for any host
	 * and port and a fixed 15-second connect and read timeout, not timeoutMillis. A non-200 status
	 * is reported to the listener and nothing is written. The finally block shuts down the
	 * connection manager on every exit, including exceptions.
	 */
	void downloadWithHttpClient() throws Exception
	{
		DefaultHttpClient httpClient = new DefaultHttpClient();						        
        try {
        httpClient.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), new UsernamePasswordCredentials("admin", device.getPassword()));

        //Set time out for getting file, 15 seconds
        HttpParams params = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(params, 15000);
        HttpConnectionParams.setSoTimeout(params, 15000);
        
        HttpGet request = new HttpGet(url);        
        HttpResponse response =  httpClient.execute(request);	 
        if( response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK )
        {
        	listener.onError(response.getStatusLine().getStatusCode());
        	return;
        }
        InputStream responseStream = response.getEntity().getContent();
		
		// create a temp file to store data from url
		File tmpFile = new File(localPath + ".dlink");
		File dir = tmpFile.getParentFile();
		if( !dir.exists() ){
		    if (dir.mkdirs()) {
		    	if (!tmpFile.exists()) {
		    		tmpFile.createNewFile();
		    	} 
		    }
		} else {
			if (!tmpFile.exists()) {
				tmpFile.createNewFile();
			} 
		}
		
		// Same temp-then-rename scheme as doInBackground, so localPath never holds a partly
		// written file from this path.
		if( writeStreamToFile( responseStream , tmpFile ) )
		{
			// change the temp file name to real name
			tmpFile.renameTo(new File(localPath));						
		}
		else
		{
			if(tmpFile.exists())
			{
				tmpFile.delete();
			}
			
		}		
        } finally {
        	httpClient.getConnectionManager().shutdown();
        }
	}

	/**
	 * AsyncTask runs this on the main thread only when the task was not cancelled. It calls
	 * onFinish even after an error was reported, so a listener can get onError and then onFinish
	 * for one download.
	 */
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (listener != null && !detached) {
			Logger.debug(logTag, "onPostExecute", "Trace:  listener.onFinish");
			listener.onFinish();
		}
	}

	public void setListener(DownloadListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Call when the listener's owner goes away, to stop the onFinish and writeStreamToFile
	 * callbacks.
	 */
	public void detach() {
		detached = true;
	}
	
	/**
	 * Copies the stream in 1 KB chunks and publishes the running byte count. For example, reads of
	 * 1024, 1024 and 452 bytes publish 1024, 2048 and 2500. Returns true only when end of stream
	 * is reached without cancellation or exception. Both streams are closed in finally, and a
	 * false result reports -1 unless detached or no listener is set.
	 */
	protected  boolean writeStreamToFile(InputStream in, File dstFile) 
	{
		boolean result = false;
		// This return comes before the try, so null arguments give false without closing anything
		// or calling the listener.
		if (in == null || dstFile == null) {
			return result;
		}
		byte[] tempArray = new byte[1024];
		FileOutputStream output = null;
		try {
			int length = 0;
			int totalRead = 0;
			output = new FileOutputStream(dstFile);
			while ((-1 != (length = in.read(tempArray))) && !this.isCancelled()) 
			{			
				output.write(tempArray, 0, length);
				totalRead += length;
				publishProgress(totalRead, (int)totalSize);
			}
			output.flush();
			// A cancel during the loop ends copying early; checking here keeps that partial file
			// from counting as success, so the caller deletes it.
			if (!this.isCancelled()) 
			{
				result = true;
			}
		} catch (ProtocolException pe) 
		{
			pe.printStackTrace();
		}

		catch (Exception ex) 
		{
			ex.printStackTrace();
			Logger.error(logTag,"writeStream2File",ex.getMessage());
		}

		finally {
			try {
				if (in != null) {
					in.close();
				}
				
				if (output != null) {
					output.close();
				}

				if (!result && listener != null && !detached) {
					listener.onError(-1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}		
}
