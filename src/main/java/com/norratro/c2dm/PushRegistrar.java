package com.norratro.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.norratro.service.PackageResource;
import com.norratro.utils.android.RuntimeLog;

/**
 * Registers the app for push messages.
 */
public final class PushRegistrar {
    private static final PushRegistrar sInstance = new PushRegistrar();

    private final PushService mPushService = new PushService();

    private PushRegistrar() {
    }

    public static PushRegistrar getInstance() {
        return sInstance;
    }

    public PushService getPushService() {
        return mPushService;
    }

    /**
     * Google's C2DM push service.
     */
    public static final class PushService {
        private static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
        private static final String C2DM_PACKAGE = "com.google.android.gsf";

        private PushService() {
        }

        /**
         * Sends the C2DM registration intent for this app and the sender of
         * string/ggee_c2dm_sender.
         *
         * @param requestCode request code of the PendingIntent that names this app to C2DM
         */
        public void register(Context context, int requestCode) {
            Intent intent = new Intent(ACTION_REGISTER);
            intent.setPackage(C2DM_PACKAGE);
            intent.putExtra("app", PendingIntent.getBroadcast(context, requestCode, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            String sender = context.getString(PackageResource.getInstance().getIdentifier("string", "ggee_c2dm_sender"));
            intent.putExtra("sender", sender);
            RuntimeLog.d("C2DM register sender:" + sender);
            context.startService(intent);
        }
    }
}
