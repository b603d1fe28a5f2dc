/*
 * Stores per-camera flags and entries in private SharedPreferences files, keyed by the MAC address
 * with colons removed and lowercased, so "AA:BB:CC:DD:EE:FF" and "aabbccddeeff" share one key.
 * Writes use commit(), which returns only after the store is saved, and a null mac throws.
 */
package com.drarano.view;

import android.content.Context;

import com.drarano.framework.ui.DataManager;

public class PrefsHelper {

	public static void addToLocalList(Context context, String mac) {
		String macAddress = mac.replaceAll(":", "").toLowerCase();
		context.getSharedPreferences("locallist", context.MODE_PRIVATE).edit().putString(macAddress, "").commit();
	}

	public static void setPasswordConfirmed(Context context, String mac, boolean isConfirmed) {
		String macAddress = mac.replaceAll(":", "").toLowerCase();
		context.getSharedPreferences("confirmPassword", context.MODE_PRIVATE).edit().putBoolean(macAddress, isConfirmed)
				.commit();
	}

	public static boolean isPasswordConfirmed(Context mContext, String mac) {
		String macAddress = mac.replaceAll(":", "").toLowerCase();
		return mContext.getSharedPreferences("confirmPassword", mContext.MODE_PRIVATE).getBoolean(macAddress, false);
	}

	/**
	 * A missing entry reads as "" before decoding. Entries stored by addToLocalList are stored
	 * raw, while putLocalEntry encodes its value first.
	 */
	public static String getLocalEntry(Context mContext, String mac) {
		String macAddress = mac.replaceAll(":", "").toLowerCase();
		String entry = mContext.getSharedPreferences("locallist", mContext.MODE_PRIVATE).getString(macAddress, "");
		return DataManager.decodeText(entry);
	}

	public static void putLocalEntry(Context mContext, String mac, String value) {
		String macAddress = mac.replaceAll(":", "").toLowerCase();
		mContext.getSharedPreferences("locallist", mContext.MODE_PRIVATE).edit()
				.putString(macAddress, DataManager.encodeText(value)).commit();
	}

}
