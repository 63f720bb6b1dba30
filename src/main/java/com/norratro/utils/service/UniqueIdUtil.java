package com.norratro.utils.service;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.norratro.utils.android.RuntimeLog;

/**
 * The device ids sent to the account server.
 */
public final class UniqueIdUtil {

    private UniqueIdUtil() {
    }

    /**
     * The id of this device (Settings.Secure.ANDROID_ID).
     */
    public static String getUniqueID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The subscriber id of the SIM; null when there is none or the app may not read it (Android
     * 10 and later keep it from ordinary apps).
     */
    public static String getIMSI(TelephonyManager telManager) {
        try {
            return telManager.getSubscriberId();
        } catch (SecurityException e) {
            RuntimeLog.d("subscriber id not readable");
            return null;
        }
    }
}
