package com.drarano.framework.data.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small persistent store of text values by section and key, one SharedPreferences file a section.
 * The live view logs a recording's audio settings here (section "REC": TIME, SR, BR, CH) and the
 * record service reads them back when it builds the clip.
 */
public class ConfigStore {
	private final Context context;

	public ConfigStore(Context context) {
		this.context = context;
	}

	private SharedPreferences section(String section) {
		return context.getSharedPreferences(section, Context.MODE_PRIVATE);
	}

	public void log(String section, String key, String value) {
		section(section).edit().putString(key, value).commit();
	}

	/**
	 * The stored text, or null when nothing was stored.
	 */
	public String getValue(String section, String key) {
		return section(section).getString(key, null);
	}
}
