/*
 * Static wrappers that pass each message, and any Throwable, to android.util.Log at the matching
 * level, all under one tag.
 */
package com.norratro.utils.android;

import android.util.Log;

/**
 * The SDK's log, written to android.util.Log under one tag.
 */
public final class RuntimeLog {
	private static final String TAG = "Ggee";

	private RuntimeLog() {
	}

	public static void v(String msg) {
		Log.v(TAG, msg);
	}

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void d(String msg, Throwable t) {
		Log.d(TAG, msg, t);
	}

	public static void w(String msg) {
		Log.w(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void e(Throwable t) {
		// getMessage may return null, and String.valueOf turns that into the text "null".
		Log.e(TAG, String.valueOf(t.getMessage()), t);
	}

	public static void e(String msg, Throwable t) {
		Log.e(TAG, msg, t);
	}
}
