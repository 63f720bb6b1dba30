/*
 * Stand-in for Google Analytics v3 (com.google.analytics.tracking.android): one instance per
 * process, one tracker per tracking id, and the default tracker.
 */
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one instance and one cached Tracker per tracking id; the context passed to getInstance
 * only goes into a log line.
 */
public class GoogleAnalytics {
	private static GoogleAnalytics sInstance;

	private final Map<String, Tracker> mTrackers = new HashMap<String, Tracker>();
	private Tracker mDefaultTracker;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
			Log.d("GoogleAnalytics", "getInstance " + context.getPackageName());
		}
		return sInstance;
	}

	public synchronized Tracker getTracker(String trackingId) {
		Tracker t = mTrackers.get(trackingId);
		if (t == null) {
			t = new Tracker(trackingId);
			mTrackers.put(trackingId, t);
			Log.d("GoogleAnalytics", "getTracker " + trackingId);
		}
		return t;
	}

	public void setDefaultTracker(Tracker tracker) {
		mDefaultTracker = tracker;
	}

	public Tracker getDefaultTracker() {
		return mDefaultTracker;
	}
}
