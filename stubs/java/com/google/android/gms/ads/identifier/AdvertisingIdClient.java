/*
 * Stand-in for Google Play services' AdvertisingIdClient. There are no Play services here: the
 * device's ad id is a random UUID kept in the app's preferences, and "limit ad tracking" is a
 * preference too (false unless set).
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
	public static final String PREFS = "adid_stand_in";

	public static final class Info {
		private final String mId;
		private final boolean mLimitAdTrackingEnabled;

		Info(String id, boolean limitAdTrackingEnabled) {
			mId = id;
			mLimitAdTrackingEnabled = limitAdTrackingEnabled;
		}

		public String getId() {
			return mId;
		}

		public boolean isLimitAdTrackingEnabled() {
			return mLimitAdTrackingEnabled;
		}
	}

	public static Info getAdvertisingIdInfo(Context context)
			throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString("id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("id", id).commit();
		}
		boolean limited = prefs.getBoolean("limitAdTracking", false);
		Log.d("AdvertisingIdClient", "id=" + id + " limited=" + limited);
		return new Info(id, limited);
	}
}
