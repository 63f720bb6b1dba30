/*
 * Stand-in for the Adjust SDK (com.adjust.sdk): the configuration, events and lifecycle calls it is
 * handed are recorded in calls, one line each ("onCreate token environment", "trackEvent token
 * 1200.0 JPY", "onResume", "onPause"), and logged.
 */
package com.adjust.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class Adjust {
	public static final List<String> calls = new ArrayList<String>();

	private Adjust() {
	}

	private static void record(String call) {
		synchronized (calls) {
			calls.add(call);
		}
		Log.d("Adjust", call);
	}

	public static void onCreate(AdjustConfig config) {
		record("onCreate " + config.appToken + " " + config.environment);
	}

	public static void trackEvent(AdjustEvent event) {
		record("trackEvent " + event.eventToken + " " + event.revenue + " " + event.currency);
	}

	public static void onResume() {
		record("onResume");
	}

	public static void onPause() {
		record("onPause");
	}
}
