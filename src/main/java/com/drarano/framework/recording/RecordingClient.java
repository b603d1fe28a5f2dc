package com.drarano.framework.recording;

import com.drarano.framework.http.ConnectionConfig;

import java.util.HashMap;

/**
 * Recording client, dispatches its requests to RecordingManager
 */

public class RecordingClient {
	ConnectionConfig settings;

	private int channel = 0;
	private String username = "admin";
	private String password = "";
	private String extraInfo  = "";
	private int extraCount  = 0;

	/**
	 * Recording Client
	 * @param ch
	 * @param settings
	 */
	public RecordingClient(int ch, ConnectionConfig settings){
		configure(ch, settings);
	}

	public void configure(int channel, ConnectionConfig settings){
		this.channel = channel;
		if(this.settings == null){
			this.settings = new ConnectionConfig();
		}
		ConnectionConfig.copyFrom(this.settings, settings);
	}

	/**
	 * Query recording events, wait a moment for response
	 * Param: 	[channel, time-from, time-to] are required.
	 * @param params
	 * @param listener	, wait a response
	 * @return request index
	 */
	public int queryEvents(HashMap<String, String> params, RecordingManager.ResultListener listener){
		applyToManager();
		return RecordingManager.getInstance().queryEvents(params, listener);
	}
	/**
	 * Query recording time range, wait a moment for response
	 * Param: 	[channel, time-from, time-to] are required.
	 * @param params
	 * @param listener	, wait a response
	 * @return request index
	 */
	public int queryTimeRange(HashMap<String, String> params, RecordingManager.ResultListener listener){
		applyToManager();
		return RecordingManager.getInstance().queryTimeRange(params, listener);
	}	
	private void applyToManager(){
		RecordingManager.getInstance().setConfig(settings);
		RecordingManager.getInstance().setChannel(channel);
	}
}
