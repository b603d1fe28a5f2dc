package com.drarano.mydlink.fcm;

/**
 * Answers of FcmManager: the push token once known (empty when none could be had), and whether a
 * registration change went through.
 */
public interface FcmListener {

	void onTokenReceived(String token);

	void onRegistered(boolean registered);
}
