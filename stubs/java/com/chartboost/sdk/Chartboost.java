/*
 * Stand-in for the Chartboost ads SDK. No ad network is reached: it records what the app hands
 * it (start, lifecycle calls, interstitial requests), logs each call, and "shows" an
 * interstitial by marking it open until the next back press closes it.
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Chartboost {
	private static final String TAG = "Chartboost";

	/** Each call the app made, in order, e.g. "onCreate", "startWithAppId:ID:SIG". */
	public static final List<String> calls = new ArrayList<String>();
	private static String sShowingLocation;

	private static void record(String call) {
		calls.add(call);
		Log.d(TAG, call);
	}

	public static void startWithAppId(Activity activity, String appId, String appSignature) {
		record("startWithAppId:" + appId + ":" + appSignature);
	}

	public static void setImpressionsUseActivities(boolean useActivities) {
		record("setImpressionsUseActivities:" + useActivities);
	}

	public static void onCreate(Activity activity) {
		record("onCreate");
	}

	public static void onStart(Activity activity) {
		record("onStart");
	}

	public static void onResume(Activity activity) {
		record("onResume");
	}

	public static void onPause(Activity activity) {
		record("onPause");
	}

	public static void onStop(Activity activity) {
		record("onStop");
	}

	public static void onDestroy(Activity activity) {
		record("onDestroy");
	}

	public static void showInterstitial(String location) {
		record("showInterstitial:" + location);
		sShowingLocation = location;
	}

	/**
	 * Closes a showing interstitial and returns true; false when none shows.
	 */
	public static boolean onBackPressed() {
		record("onBackPressed");
		if (sShowingLocation != null) {
			sShowingLocation = null;
			return true;
		}
		return false;
	}
}
