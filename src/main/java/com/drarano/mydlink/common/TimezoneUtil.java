/*
 * Loads the timezone.json asset and flattens one vendor's section into a list of TimezoneEntry
 * objects. Each Country map under a timezone group becomes one entry that carries the group's
 * Timezone string. For example, a group with two country maps yields two entries with the same
 * timezone. A separate lazily created single instance stores a loaded list and a selected entry
 * for callers to share.
 */
package com.drarano.mydlink.common;

import android.content.Context;

import com.drarano.framework.http.JsonUtils;
import com.drarano.framework.nusp.model.CameraVendor;
import com.drarano.framework.base.util.AssetUtils;
import com.drarano.framework.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TimezoneUtil {
	/**
	 * Fields default to empty strings and false; loadTimezoneList fills timezone, name and index
	 * but never sets enabled.
	 */
	public static class TimezoneEntry {
		public String timezone = "";
		public String name = "";
		public String index = "";
		public boolean enabled = false;
	}
	
	private static TimezoneUtil instance = null;
	private List<TimezoneEntry> timezones = null;
	private TimezoneEntry selectedTimezone = null;
	private static String TAG = "TimezoneUtil";
	
	/**
	 * Creates the instance on the first call and returns the same object afterwards.
	 */
	public static TimezoneUtil getInstance() {
		if (instance == null)
			instance = new TimezoneUtil();
		
		return instance;
	}
	
	public List<TimezoneEntry> getTimezones() {
		return timezones;
	}
	
	public void setTimezones(List<TimezoneEntry> timezones) {
		this.timezones = timezones;
	}

	public TimezoneEntry getSelectedTimezone() {
		return selectedTimezone;
	}

	public void setSelectedTimezone(TimezoneEntry selectedTimezone) {
		this.selectedTimezone = selectedTimezone;
	}
	
	/**
	 * Returns null for an unsupported vendor, an empty root map or any exception. It returns an
	 * empty list when the root is not a map or the vendor key does not hold an array, so callers
	 * must handle both.
	 */
	public static List<TimezoneEntry> loadTimezoneList(Context context, CameraVendor brand) {
		List<TimezoneEntry> list = new ArrayList<TimezoneEntry>();
		
		String vendor = null;
		
		if (brand == CameraVendor.ALPHA)
			vendor = "ALPHA";
		else if (brand == CameraVendor.APPRO)
			vendor = "APPRO";
		else if (brand == CameraVendor.NIPCA)
			vendor = "NIPCA";
		else
			return null;
		
		try {
			String content = AssetUtils.readAssetFile("timezone.json", context);
			Object object = JsonUtils.parseJson(content);
			
			// A root that is not a map yields an empty list, while an empty map below yields null.
			if (object instanceof HashMap == false)
				return list;
			
			HashMap<String, Object> root = (HashMap<String, Object>)object;
			
			if (root == null || root.size() == 0)
				return null;
			
			object = root.get(vendor);
			
			if (object instanceof ArrayList == false)
				return list;
			
			ArrayList<Object> nodesList = (ArrayList<Object>)object;
			
			for (int i = 0; i < nodesList.size(); i++) {
				object = nodesList.get(i);
				
				if (object instanceof HashMap == false) 
					continue;

				HashMap<String, Object> nodeTimezone = (HashMap<String, Object>)object;
				
				if (nodeTimezone == null || nodeTimezone.size() == 0) 
					continue;
				
				// Groups whose Timezone is missing or not a string still produce entries, with an
				// empty timezone.
				String timezone = "";
				
				if (nodeTimezone.containsKey("Timezone")) {
					Object objectTimezone = nodeTimezone.get("Timezone");
					
					if (objectTimezone instanceof String) {
						timezone = objectTimezone.toString();
					}
				}
				
				// A group without a Country array adds nothing.
				if (nodeTimezone.containsKey("Country") == false)
					continue;
				
				object = nodeTimezone.get("Country");
				
				if (object instanceof ArrayList == false)
					continue;
				
				ArrayList<Object> nodesCountry = (ArrayList<Object>)object;
				
				for (int j = 0; j < nodesCountry.size(); j++) {
					object = nodesCountry.get(j);
					
					if (object instanceof HashMap == false) 
						continue;

					HashMap<String, Object> nodeCountry = (HashMap<String, Object>)object;
					
					if (nodeCountry == null || nodeCountry.size() == 0) 
						continue;
					
					// Any non-empty country map becomes an entry; a missing or non-string Name or
					// Index leaves that field empty.
					TimezoneEntry entry = new TimezoneEntry();
					
					entry.timezone = timezone;
					
					if (nodeCountry.containsKey("Name")) {
						Object objectName = nodeCountry.get("Name");
						
						if (objectName instanceof String) {
							entry.name = objectName.toString();
						}
					}
					
					if (nodeCountry.containsKey("Index")) {
						Object objectIndex = nodeCountry.get("Index");
						
						if (objectIndex instanceof String) {
							entry.index = objectIndex.toString();
						}
					}
					
					list.add(entry);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error(TAG, "parseTimezoneList", "Exception: " + e.getMessage());
			// Any exception while reading or parsing discards the entries gathered so far, and the
			// method returns null.
			list = null;
		}
		
		return list;
	}
}
