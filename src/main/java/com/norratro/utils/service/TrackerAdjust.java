/*
 * Reports purchase revenue to the Adjust SDK and forwards activity resume and pause to it. The
 * two-argument setContext must run first: it loads the app and revenue tokens from string
 * resources, picks the sandbox or production environment and starts Adjust. Only after that does
 * mIsValid become true, and until then every tracking and lifecycle method does nothing. Coin
 * purchases are reported only for the service ids isSocial lists, and item purchases only for the
 * others. Each purchase becomes one revenue event in JPY under the same event token, while the
 * page, event and attribute calls are empty.
 */
package com.norratro.utils.service;

import android.app.Activity;
import android.content.Context;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.norratro.GgeeSdk;
import com.norratro.purchase.PurchaseTracker;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noProguardInterface;

public class TrackerAdjust implements noProguardInterface, ITracker, TrackerActivityHooks {
    /**
     * Static, so a token found by one instance is kept for any other; an empty value means the
     * resource has not been found yet and setContext will look again.
     */
    private static String appToken = "";
    private static String eventToken = "";
    private static String environment = "";

    private Context mContext = null;

    private boolean mIsValid = false;

    /**
     * True for the four service ids listed; decides whether coin or item purchases are sent, never
     * both.
     */
    private static boolean isSocial() {
        switch (GgeeSdk.getInstance().getServiceId()) {
            case 6:
            case 12:
            case 16:
            case 14:
                return true;
            default:
                return false;
        }
    }

    public TrackerAdjust() {

    }

    /**
     * Does nothing; only the two-argument overload sets up Adjust.
     */
    @Override
    public void setContext(Context context) {
    }

    @Override
    public void setKey(String sessionKey, String sessionSecret) {
    }

    @Override
    public void setRootTag(String rootTag) {
    }

    @Override
    public void trackPurchaseCoin(String productId, PurchaseTracker tracker) {
        if (mIsValid && isSocial()) {
            RuntimeLog.d("TrackerAdjust: trackPurchaseCoin tracker");

            // Micros to whole units, e.g. "120000000" gives 120.0; a nonzero getPrice then
            // replaces this value outright.
            double revenue = Double.parseDouble(tracker.getPriceMicros()) / 1000000;
            int price = tracker.getPrice();
            if (price != 0) {
                revenue = price;
            }
            RuntimeLog.d("Revenue" + revenue);

            AdjustEvent event = new AdjustEvent(eventToken);
            // Currency is fixed to JPY whatever the tracker holds.
            event.setRevenue(revenue, "JPY");
            Adjust.trackEvent(event);
        }
    }

    @Override
    public void stopSession() {
    }

    @Override
    public void dispatch() {
    }

    @Override
    public void trackPurchaseItem(String itemId, String itemName, int price, int quantity, String currency) {
        // Only non-social services report item purchases; the price goes out as JPY revenue and
        // itemId, itemName, quantity and currency are not sent.
        if (mIsValid && !isSocial()) {
            AdjustEvent event = new AdjustEvent(eventToken);
            event.setRevenue(price, "JPY");
            Adjust.trackEvent(event);
        }
    }

    @Override
    public void trackPurchaseCoin(String productId, int coin, String currency) {
        if (mIsValid && isSocial()) {
            AdjustEvent event = new AdjustEvent(eventToken);
            // The coin count itself is sent as JPY revenue.
            event.setRevenue(coin, "JPY");
            Adjust.trackEvent(event);
        }
    }

    @Override
    public void trackPageView(String pageName) {
    }

    @Override
    public void trackEvent(String event) {
    }

    @Override
    public void trackEventWithInt(String category, TrackingUtil.IntFormat fmt, int iparam) {
    }

    @Override
    public void trackEventWithString(String category, String value) {
    }

    @Override
    public void setAttributeInt(boolean isSystem, int index, String attrName, TrackingUtil.IntFormat fmt, int value) {
    }

    @Override
    public void setAttributeString(boolean isSystem, int index, String attrName, String attrValue) {
    }

    /**
     * Fixed capability flags: isInstallReferrer, isUseCoinId, isActivityLifecycle and
     * isFullTrackPurchaseCoin return true, the rest false.
     */
    @Override
    public boolean isCrashLog() {
        return false;
    }

    @Override
    public boolean isInstallReferrer() {
        return true;
    }

    @Override
    public boolean isLaunchGame() {
        return false;
    }

    @Override
    public boolean isInitialStartup() {
        return false;
    }

    @Override
    public boolean isUseCoinId() {
        return true;
    }

    @Override
    public boolean isActivityLifecycle() {
        return true;
    }

    @Override
    public void setContext(Context context, boolean sessionResume) {
        RuntimeLog.d("TrackerAdjust.setContext");

        // Initialises once; later calls return at once, even with another context.
        if (mIsValid) {
            RuntimeLog.d("TrackerAdjust isValid");
            return;
        }

        //
        // resource id from strings.xml
        //
        try {
            int id;
            // Only tokens still empty are looked up, so a token found earlier is not read again.
            if (appToken.equals(""))
            {
                id = context.getResources().getIdentifier("adjust_app_token", "string", context.getPackageName());
                if (id != 0) {
                    appToken = context.getString(id);
                }
            }
            if (eventToken.equals(""))
            {
                id = context.getResources().getIdentifier("adjust_revenue_token", "string", context.getPackageName());
                if (id != 0) {
                    eventToken = context.getString(id);
                }
            }
        } catch (Exception e) {
            RuntimeLog.e("TrackerAdjust:Resource access error", e);
        }

        // Both tokens are needed; if either resource is missing Adjust is not started, and the
        // next call tries again.
        if (!appToken.equals("") && !eventToken.equals("")) {
            mContext = context;

            // Any nonzero server id selects the sandbox environment; zero means production.
            if( GgeeSdk.getInstance().getServerId() != 0 ) {
                environment = "sandbox";
                RuntimeLog.d("TrackerAdjust: SANDBOX");
            } else {
                environment = "production";
            }

            AdjustConfig config = new AdjustConfig(mContext, appToken, environment);

            Adjust.onCreate(config);

            // Set last, so an exception from Adjust.onCreate leaves tracking off.
            mIsValid = true;
        }
    }

    @Override
    public boolean isFullTrackPurchaseCoin() {
        return true;
        
    }

    @Override
    public void onCreate(Activity activity) {
    }

    @Override
    public void onResume(Activity activity) {
        // Forwards only after Adjust has been started; activity must be non-null because its class
        // name is logged.
        if( !mIsValid )return;
        RuntimeLog.d("TrackerAdjust: onResume["+activity.getClass().getCanonicalName()+"]");

        Adjust.onResume();
    }

    @Override
    public void onStart(Activity activity) {
    }

    @Override
    public void onStop(Activity activity) {  
    }

    @Override
    public void onPause(Activity activity) {
        // Same guard as onResume, so pause is never sent for an Adjust instance that was not
        // created.
        if( !mIsValid )return;
        RuntimeLog.d("TrackerAdjust: onPause["+activity.getClass().getCanonicalName()+"]");

        Adjust.onPause();
    }

    @Override
    public void onDestroy(Activity activity) {
    }
}
