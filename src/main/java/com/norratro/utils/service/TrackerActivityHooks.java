package com.norratro.utils.service;

import android.app.Activity;
import android.content.Context;

import com.norratro.purchase.PurchaseTracker;

/**
 * What a tracker tells TrackingUtil it wants besides the ITracker calls: which special events it
 * takes, how it is given coin purchases, and the activity lifecycle when it opts in.
 */
interface TrackerActivityHooks {
    boolean isCrashLog();

    boolean isInstallReferrer();

    boolean isLaunchGame();

    boolean isInitialStartup();

    /** true: coin purchases come with the coin id; false: with the coin count. */
    boolean isUseCoinId();

    /** true: coin purchases come as the full PurchaseTracker. */
    boolean isFullTrackPurchaseCoin();

    /** true: the onCreate..onDestroy calls below reach this tracker. */
    boolean isActivityLifecycle();

    void setContext(Context context, boolean overwrite);

    void trackPurchaseCoin(String productId, PurchaseTracker purchase);

    void onCreate(Activity activity);

    void onResume(Activity activity);

    void onStart(Activity activity);

    void onStop(Activity activity);

    void onPause(Activity activity);

    void onDestroy(Activity activity);
}
