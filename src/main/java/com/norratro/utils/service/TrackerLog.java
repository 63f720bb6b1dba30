/*
 * Implements the tracker interfaces with no analytics backend. Each setup and tracking call only
 * writes its name and some of its arguments as a RuntimeLog debug line, and no state is kept
 * between calls. Every capability query returns false, and the activity hooks are empty.
 */
package com.norratro.utils.service;

import android.app.Activity;
import android.content.Context;

import com.norratro.purchase.PurchaseTracker;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noProguardInterface;

/**
 * for empty log tracker
 *
 */
final class TrackerLog implements noProguardInterface, ITracker, TrackerActivityHooks{

    /**
     * Nothing is stored, so later calls behave the same whether or not this ran.
     */
    @Override
    public void setContext(Context context) {
        RuntimeLog.d("setContext()");
    }

    @Override
    public void setKey(final String key, final String secret) {
        // The key and the secret both go into the debug line as given.
        RuntimeLog.d("setKey("+key+","+secret+")");
    }

    @Override
    public void setRootTag(String rootTag) {
        RuntimeLog.d("setRootTag("+rootTag+")");
    }

    @Override
    public void stopSession() {
        RuntimeLog.d("stopSession()");
    }

    @Override
    public void dispatch() {
        RuntimeLog.d("dispatch()");
    }

    @Override
    public void trackPageView(String pageName) {
        RuntimeLog.d("trackPageView("+pageName+")");
    }

    @Override
    public void trackEvent(String event) {
        RuntimeLog.d("trackEvent("+event+")");
    }

    @Override
    public void trackEventWithInt(String category, TrackingUtil.IntFormat format, int iparam) {
        // The raw int is logged; the format is not applied.
        RuntimeLog.d("trackEventInt("+category+","+iparam+")");
    }

    @Override
    public void trackEventWithString(String category, String sparam) {
        RuntimeLog.d("trackEventString("+category+","+sparam+")");
    }

    @Override
    public void trackPurchaseItem(String itemId,
            String itemName,
            int price,
            int quantity,
            String currency) {
        RuntimeLog.d("trackPurchaseItem("+itemId+","+itemName+","+price+","+quantity+","+currency+")");
    }

    @Override
    public void trackPurchaseCoin(String transactionId,
            int coins,
            String currencyType) {
        RuntimeLog.d("trackPurchaseCoin("+transactionId+","+coins+","+currencyType+")");
    }

    @Override
    public void setAttributeInt(final boolean isSystem,
            final int index,
            final String attrName,
            final TrackingUtil.IntFormat format,
            final int iparam) {
        // Logs the raw int rather than its formatted value.
        RuntimeLog.d("setAttributeInt("+isSystem+","+index+","+attrName+","+iparam+")");
    }

    @Override
    public void setAttributeString(final boolean isSystem, final int index, String attrName, String attrValue) {
        // The attribute value is not written to the log, only its name and slot.
        RuntimeLog.d("setAttributeString("+isSystem+","+index+","+attrName+")");
    }

    /**
     * All six capability queries in this class return false.
     */
    @Override
    public boolean isCrashLog() {
        return false;
    }
    @Override
    public boolean isInstallReferrer() {
        return false;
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
        return false;
    }
    @Override
    public boolean isFullTrackPurchaseCoin() {
        return false;
    }
    @Override
    public void setContext(Context context, boolean overwrite) {
        // The overwrite flag is ignored.
        this.setContext(context);
    }

    @Override
    public void trackPurchaseCoin(
            String transactionId,
            PurchaseTracker info) {
        // A purchase given as a PurchaseTracker is not even logged.
        return;
    }

    @Override
    public boolean isActivityLifecycle() {
        // With this false and the hooks below empty, lifecycle events leave no trace here.
        return false;
    }

    @Override
    public void onCreate(Activity activity) {

    }

    @Override
    public void onResume(Activity activity) {

    }

    @Override
    public void onStart(Activity activity) {

    }

    @Override
    public void onStop(Activity activity) {

    }

    @Override
    public void onPause(Activity activity) {

    }

    @Override
    public void onDestroy(Activity activity) {

    }
}
