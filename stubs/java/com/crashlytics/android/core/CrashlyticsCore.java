/*
 * Stand-in for Crashlytics' core: keeps the user identifier and keyed values for crash reports.
 */
package com.crashlytics.android.core;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class CrashlyticsCore {
	private String mUserIdentifier;
	/** The keyed values, as they would go with a crash report. */
	public final Map<String, Object> values = new HashMap<String, Object>();

	public void setUserIdentifier(String identifier) {
		mUserIdentifier = identifier;
		Log.d("Crashlytics", "user identifier " + identifier);
	}

	public String getUserIdentifier() {
		return mUserIdentifier;
	}

	private void put(String key, Object value) {
		values.put(key, value);
		Log.d("Crashlytics", key + "=" + value);
	}

	public void setInt(String key, int value) {
		put(key, value);
	}

	public void setBool(String key, boolean value) {
		put(key, value);
	}

	public void setDouble(String key, double value) {
		put(key, value);
	}

	public void setFloat(String key, float value) {
		put(key, value);
	}
}
