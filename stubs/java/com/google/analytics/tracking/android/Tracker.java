/*
 * Stand-in for Google Analytics v3 (com.google.analytics.tracking.android): a tracker for one
 * tracking id. Fields set on it go with every later hit; each hit sent is recorded in hits.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Tracker {
	/** Every hit sent, with the tracker's fields and the tracking id, in order. */
	public static final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	private final String mTrackingId;
	private final Map<String, String> mFields = new TreeMap<String, String>();

	Tracker(String trackingId) {
		mTrackingId = trackingId;
	}

	/** A null value clears the field. */
	public void set(String field, String value) {
		if (value == null) {
			mFields.remove(field);
		} else {
			mFields.put(field, value);
		}
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new TreeMap<String, String>(mFields);
		hit.putAll(params);
		hit.put("trackingId", mTrackingId);
		synchronized (hits) {
			hits.add(hit);
		}
		GAServiceManager.getInstance().queue();
		Log.d("GoogleAnalytics", "send " + hit);
	}
}
