/*
 * Stand-in for the Apsalar SDK (com.apsalar.sdk): sessions and events are recorded in calls, one
 * line each ("startSession key", "event name {attributes}", ...), and logged.
 */
package com.apsalar.sdk;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class Apsalar {
	public static final List<String> calls = new ArrayList<String>();

	private static String sSessionKey = null;

	private Apsalar() {
	}

	private static void record(String call) {
		synchronized (calls) {
			calls.add(call);
		}
		Log.d("Apsalar", call);
	}

	public static void startSession(Context context, String key, String secret) {
		sSessionKey = key;
		record("startSession " + key);
	}

	public static void restartSession(Context context, String key, String secret) {
		sSessionKey = key;
		record("restartSession " + key);
	}

	public static void endSession() {
		record("endSession " + sSessionKey);
		sSessionKey = null;
	}

	public static void event(String name, JSONObject attributes) {
		record("event " + name + " " + attributes);
	}

	/** Attributes given as key, value, key, value, ... */
	public static void event(String name, Object... pairs) {
		JSONObject attributes = new JSONObject();
		try {
			for (int i = 0; i + 1 < pairs.length; i += 2) {
				attributes.put(String.valueOf(pairs[i]), pairs[i + 1]);
			}
		} catch (JSONException e) {
			Log.e("Apsalar", "event " + name, e);
		}
		event(name, attributes);
	}
}
