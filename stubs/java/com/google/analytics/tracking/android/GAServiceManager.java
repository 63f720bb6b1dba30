/*
 * Stand-in for Google Analytics v3 (com.google.analytics.tracking.android): the hit dispatcher.
 * It counts hits waiting since the last dispatch; dispatchLocalHits sends them off.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class GAServiceManager {
	private static final GAServiceManager sInstance = new GAServiceManager();

	/** Hits dispatched so far. */
	public static int dispatched = 0;
	private int mQueued = 0;

	public static GAServiceManager getInstance() {
		return sInstance;
	}

	synchronized void queue() {
		++mQueued;
	}

	public synchronized void dispatchLocalHits() {
		dispatched += mQueued;
		Log.d("GoogleAnalytics", "dispatchLocalHits " + mQueued + " hit(s)");
		mQueued = 0;
	}
}
