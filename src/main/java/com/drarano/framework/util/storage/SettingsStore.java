package com.drarano.framework.util.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small persistent key-value store in sections (for example a counter section keyed by device
 * index), kept in the app's shared preferences "SettingsStore" as "<section>/<key>".
 */
public class SettingsStore {

	private static final String PREFS = "SettingsStore";
	private final SharedPreferences prefs;

	public SettingsStore(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Returns null when the key was never put in this section.
	 */
	public String get(String section, String key) {
		return prefs.getString(section + "/" + key, null);
	}

	public void put(String section, String key, String value) {
		prefs.edit().putString(section + "/" + key, value).commit();
	}
}
