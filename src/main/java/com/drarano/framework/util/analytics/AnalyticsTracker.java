package com.drarano.framework.util.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's usage-event log (category, action, label, value). No analytics service is reached
 * from here: events are written to the log and kept in memory for the session.
 */
public class AnalyticsTracker {

	private static final String TAG = "AnalyticsTracker";
	private static AnalyticsTracker instance;

	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	private AnalyticsTracker(Context context) {
	}

	public static synchronized AnalyticsTracker getInstance(Context context) {
		if (instance == null) {
			instance = new AnalyticsTracker(context);
		}
		return instance;
	}

	public void sendEvent(String category, String action, String label, long value) {
		String event = category + "/" + action + "/" + label + "/" + value;
		events.add(event);
		Log.i(TAG, event);
	}

	/**
	 * The events sent in this session, oldest first, as "category/action/label/value".
	 */
	public List<String> getEvents() {
		synchronized (events) {
			return new ArrayList<String>(events);
		}
	}
}
