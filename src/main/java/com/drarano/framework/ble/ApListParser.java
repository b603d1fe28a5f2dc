/*
 * Accumulates paged access-point list replies from a device and turns them into a list of maps
 * once the last page has arrived. Each chunk goes through parseData, which reads the page count
 * and page number from its header and appends the body to the buffered list text. When a page
 * completes the set, parseApList splits the buffered text into one map of string fields per access
 * point. Callers feed chunks in order and read getApList after isComplete turns true.
 */
package com.drarano.framework.ble;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ApListParser {
	final String TAG = "BLEApList";
	boolean complete;
	String rawData;
	String apListData;
	/**
	 * Filled only by parseApList; every value stored in the maps is a string.
	 */
	ArrayList<HashMap<String, Object>> apList;
	/**
	 * Highest page number taken so far; it starts at -1 so that page 0 or 1 is always accepted.
	 */
	int progress;
	
	public ApListParser(String raw) {
		complete = false;
		rawData = "";
		apListData = "";
		apList = new ArrayList<HashMap<String, Object>>();
		progress = -1;
		parseData(raw);
	}
	
	public ArrayList<HashMap<String, Object>> getApList() {
		return apList;
	}
	
	public boolean isComplete() {
		return complete;
	}
	
	public void parseData(String raw) {
		Log.i(TAG, "parseData data = " + raw);
		rawData = rawData + raw;
		// The header ends at the second ';'. For "N=3;P=1;body", offset is 4, index is 7, the
		// header is "N=3;P=1" and the data is "body".
		int offset = raw.indexOf(";") + 1;
		int index = raw.indexOf(";", offset);
		String header = raw.substring(0, index);
		String data = raw.substring(index + 1);
		String[] fields = header.split(";");
		int num = 0, current = 0;
		for(int i = 0; i < fields.length; ++i) {
			String field = fields[i];
			if(field.contains("N=")) {
				field = field.replace("N=", "");
				num = Integer.valueOf(field);
				// With N=0 the loop stops, so any P= field is not read and current stays 0.
				if(num == 0)
					break;
			} else if(field.contains("P=")) {
				field = field.replace("P=", "");
				current =  Integer.valueOf(field);
			}
		}
		
		// The set is complete when the device reports no pages or this page number equals the
		// count. For example N=3 with P=3 completes, but N=3 with P=2 does not.
		if(num == 0 || num == current) {
			complete = true;
		} else {
			complete = false;
		}
		
		// A page number that is not higher than the last one is not appended, and it forces
		// completion with the text gathered so far.
		if(current > progress) {
			apListData += data;
			progress = current;
		} else {
			complete = true;
		}
		
		if(complete) {
			parseApList(apListData);
		}
	}
	
	protected void parseApList(String data) {
		Log.i(TAG, "parseApList data = " + data);
		// Access points are separated by '&' and their fields by ','. For example
		// "L=I=Home,M=0,C=6,S=2,E=1,P=80" yields ssid Home, mode 0, channel 6, security 2,
		// encryption 1 and signal 80.
		String[] aps = data.split("&");
		for(int i = 0; i < aps.length; ++i) {
			String ap = aps[i];
			if((ap == null) || (ap.length() == 0))
				continue;
			
			HashMap<String, Object> apInfo = new HashMap<String, Object>();
			String[] fields = ap.split(",");
			for(int j = 0; j < fields.length; ++j) {
				String field = fields[j];
				// The matches use contains and are tried in this order, so the first prefix found
				// anywhere in a field decides its key.
				if(field.contains("L=I=")) {
					//ssid
					field = field.replace("L=I=", "");
					apInfo.put("ssid", field);
				} else if(field.contains("M=")) {
					//mode
					field = field.replace("M=", "");
					apInfo.put("mode", field);
				} else if(field.contains("C=")) {
					//channel
					field = field.replace("C=", "");
					apInfo.put("channel", field);
				} else if(field.contains("S=")) {
					//security
					field = field.replace("S=", "");
					apInfo.put("security", field);
				} else if(field.contains("E=")) {
					//encryption
					field = field.replace("E=", "");
					apInfo.put("encryption", field);
				} else if(field.contains("P=")) {
					//signal
					field = field.replace("P=", "");
					apInfo.put("signal", field);
				}
			}
			
			// An entry with no recognised field is not added.
			if(apInfo.size() > 0) {
				apList.add(apInfo);
			}
		}
	}
}
