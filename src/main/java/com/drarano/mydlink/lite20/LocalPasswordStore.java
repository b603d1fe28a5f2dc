/*
 * Keeps per-device values in private SharedPreferences, keyed by the MAC with colons removed and
 * lower-cased, so "A1:B2" and "a1b2" share one key. Passwords go to "locallist" after
 * LiteUtils.encodeString and come back through decodeString, while a confirmed flag lives in
 * "confirmPassword". Writes use commit, which saves synchronously before returning. A null mac
 * throws in replaceAll.
 */
package com.drarano.mydlink.lite20;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalPasswordStore {
    public static void setLocalPassword(Context context, String mac, String password){
        String key = mac.replaceAll(":", "").toLowerCase();
        String encPassword = LiteUtils.encodeString(password);
        SharedPreferences list = context.getSharedPreferences("locallist", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = list.edit();
        editor.putString(key, encPassword);
        editor.commit();
    }

    public static String getLocalPassword(Context context, String mac){
        String key = mac.replaceAll(":", "").toLowerCase();
        String encPassword = "";
        SharedPreferences list = context.getSharedPreferences("locallist", Context.MODE_PRIVATE);
        // A MAC with nothing saved reads as an empty string, which is still passed through
        // decodeString.
        encPassword = list.getString(key, "");
        String decPassword = LiteUtils.decodeString(encPassword);
        return decPassword;
    }

    public static void clearLocalPassword(Context context, String mac){
        String key = mac.replaceAll(":", "").toLowerCase();
        SharedPreferences list = context.getSharedPreferences("locallist", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = list.edit();
        // Clearing overwrites the entry with an empty string rather than removing the key, so
        // getLocalPassword then reads an empty string.
        editor.putString(key, "");
        editor.commit();
    }

    public static void setPasswordConfirmed(Context context, String mac, boolean confirmed){
        String key = mac.replaceAll(":", "").toLowerCase();
        SharedPreferences list = context.getSharedPreferences("confirmPassword", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = list.edit();
        editor.putBoolean(key, confirmed);
        editor.commit();
    }

    public static boolean isPasswordConfirmed(Context context, String mac){
        String key = mac.replaceAll(":", "").toLowerCase();
        SharedPreferences list = context.getSharedPreferences("confirmPassword", Context.MODE_PRIVATE);
        // Defaults to false for a MAC that was never marked.
        return list.getBoolean(key, false);
    }
}
