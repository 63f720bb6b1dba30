/*
 * Sends page views, events and purchase items to Google Analytics through the library's default
 * tracker, after turning up to 20 name/value attributes into custom dimensions. A session is valid
 * only once a context, a root tag and a non-empty key are all known. Each of setContext, setKey
 * and setRootTag, called in any order, can complete it through setupSession. No hit is sent while
 * the session is invalid, and library calls are wrapped in catches of Throwable that only log.
 * Attributes set through setAttributeString or setAttributeInt are held in an AttributeBuffer,
 * applied to the next hit and then cleared.
 */
package com.norratro.utils.service;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import com.norratro.purchase.PurchaseTracker;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noProguardInterface;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.Vector;

/**
 * Google Analytics
 *
 */
final class TrackerGA implements noProguardInterface, ITracker, TrackerActivityHooks{

    private static final String TrackingUA = "";
    

    /**
     * Key that selects the tracker: it starts as TrackingUA, may be filled from the ggee_ga_id
     * string resource, and setKey can replace it.
     */
    private String mSessionKey = TrackingUA;
    private Context mContext = null;
    /**
     * True only after setupSession has found context, root tag and key all present; every tracking
     * call checks it first, and stopSession clears it.
     */
    private boolean mIsValid = false;
    private String mRootTag = null;
    /**
     * Last page given to trackPageView, shown as src in its next debug line; setupSession and
     * stopSession reset it to null.
     */
    private String mPageName = null;
    private AttributeBuffer mAttr = new AttributeBuffer();

    private static final String PAGE_EVENT_PREFIX = "page/";

    /**
     * Library singleton set in setContext; it stays null until setContext has run.
     */
    private GoogleAnalytics mGa = null;
    /**
     * Works only while no session is valid. The resource is read only if the key is still empty,
     * so a key from an earlier setKey is kept, and getIdentifier returns 0 when the resource is
     * absent. A NoClassDefFoundError from a missing analytics library is swallowed before
     * setupSession runs, leaving the session invalid.
     */
    @Override
    public void setContext(Context context) {
        if (!mIsValid) {
            try {
                if (mSessionKey.equals("")) {
                    final Resources resources = context.getResources();
                    final String packageName = context.getPackageName();
                    final int resource = resources.getIdentifier("ggee_ga_id", "string", packageName);
                    if (resource != 0) {
                        mSessionKey = context.getString(resource);
                    }
                }
            } catch (Exception e) {
                RuntimeLog.e("resource error", e);
            }
            try {
                mContext = context;
                mGa = GoogleAnalytics.getInstance(mContext);
                Tracker defaultTracker = mGa.getTracker(mSessionKey);
                mGa.setDefaultTracker(defaultTracker);
                setupSession();
            } catch (java.lang.NoClassDefFoundError e) {
            }
        }
    }

    /**
     * Replaces the key and rebuilds the session when the key differs or no session is valid yet;
     * the secret is not used. On a valid session, setupSession stops it first and then revalidates
     * with the new key's tracker.
     */
    @Override
    public void setKey(final String key, final String secret) {
        if (!mIsValid || !mSessionKey.equals(key)){
            mSessionKey = key;
            setupSession();
        }
    }

    @Override
    public void setRootTag(String rootTag) {
        // The left test short-circuits, so equals only runs on a valid session, where setupSession
        // guaranteed a non-null tag. A valid session keeps running with the new tag, because every
        // hit reads mRootTag when it is built.
        if (!mIsValid || !mRootTag.equals(rootTag)){
            mRootTag = rootTag;
            if (!mIsValid) {
                setupSession();
            }
        }
    }

    /**
     * Restarts the session: a valid one is stopped, then it is marked valid again only if context,
     * root tag and a non-empty key are all present. The page name is reset whatever the outcome.
     */
    private void setupSession() {
        try {
            RuntimeLog.d("setupSession() Key="+mSessionKey);
            if (mIsValid) {
                stopSession();
            }

            if (!mIsValid
                    && mContext != null
                    && mRootTag != null
                    && !mSessionKey.equals("")) {

                // The default tracker follows the key, which setKey may give after setContext.
                mGa.setDefaultTracker(mGa.getTracker(mSessionKey));
                mIsValid = true;

                RuntimeLog.d(".. setupSession() success");
            }
        } catch (java.lang.NoClassDefFoundError e) {
        } catch ( Throwable e ) {
            RuntimeLog.e(e);
        }
        mPageName = null;
    }

    /**
     * Changes only local state; nothing is sent or flushed here.
     */
    @Override
    public void stopSession() {
        try {
            if ( mIsValid ) {
                RuntimeLog.d("stopSession()");
            }
        } catch ( Throwable e ) {
            RuntimeLog.e(e);
        }
        mIsValid = false;
        mPageName = null;
    }

    @Override
    public void dispatch() {
        try {
            if ( mIsValid ) {
                RuntimeLog.d("dispatch()");
                // Asks the service manager to send the hits queued on the device now.
                GAServiceManager.getInstance().dispatchLocalHits();
            }
        } catch ( Throwable e ) {
            RuntimeLog.e(e);
        }
    }

    /**
     * Sends one event hit with category "/v2/" plus the root tag, the given category as action,
     * event as label and value 0. For example, root tag game with trackEventWithString("level",
     * "5") sends category /v2/game, action level, label 5.
     */
    private void _trackEvent(String category, String event) {
        try {
            if ( mIsValid ) {
                RuntimeLog.d("trackEvent("+category+","+event+")");
                final Tracker defaultTracker = mGa.getDefaultTracker();
                // Pending attributes become custom dimensions on the tracker before the send, so
                // they travel with this hit.
                mAttr.begin("/v2/"+mRootTag,category+"/", this, defaultTracker);
                defaultTracker.send(
                        MapBuilder.createEvent(
                                "/v2/"+mRootTag
                                , category
                                , event
                                , 0L /* value */)
                                .build());
                // A screen name left by trackPageView travels on this event and is then cleared,
                // so later events do not carry it.
                defaultTracker.set(Fields.SCREEN_NAME, null);
                // Wipes every attribute slot, so each attribute reaches only one hit.
                mAttr.end();
            }
        } catch ( Throwable e ) {
            RuntimeLog.e(e);
        }
    }

    /**
     * Stores an attribute for the next hit only while a session is valid; otherwise the value is
     * dropped.
     */
    private void _setAttribute(boolean isSystem, final int index, String name, String value) {
        try {
            if ( mIsValid ) {
                RuntimeLog.d("setAttribute("
                        +isSystem+","
                        +index+","
                        +name+","
                        +value+")");
                mAttr.setAttribute2(isSystem, index, name, value);
            }
        } catch ( Throwable e ) {
            RuntimeLog.e(e);
        }
    }

    /**
     * Sends an app view with screen name "/v2/" plus root tag, "/" and the page, for example
     * /v2/game/title. The screen name stays on the tracker after the send, and mPageName is
     * updated even when no session is valid.
     */
    @Override
    public void trackPageView(String pageName) {
        try {
            if ( mIsValid ) {
                RuntimeLog.d("trackPageView("+pageName+") src="+mPageName);
                final Tracker defaultTracker = mGa.getDefaultTracker();
                mAttr.begin("/v2/"+mRootTag,PAGE_EVENT_PREFIX+pageName+"/", this, defaultTracker);
                defaultTracker.set(Fields.SCREEN_NAME, "/v2/"+mRootTag+"/"+pageName);
                defaultTracker.send(MapBuilder
                        .createAppView()
                        .build());
                mAttr.end();
            }
        } catch ( Throwable e ) {
            RuntimeLog.e(e);
        }
        mPageName = pageName;
    }

    @Override
    public void trackEvent(String event) {
        // The event becomes the action, with a null label.
        _trackEvent(event, null);
    }

    @Override
    public void trackEventWithInt(String category, TrackingUtil.IntFormat format, int iparam) {
        // The given format turns the int into the label.
        _trackEvent(category, format.getString(iparam));
    }

    @Override
    public void trackEventWithString(String category, String sparam) {
        _trackEvent(category, sparam);
    }

    /**
     * Sends an item hit with price as a double, quantity as a long and an empty currency code;
     * itemId only reaches the log. It then always goes on to a purchase_item event labelled with
     * the price, which checks validity itself.
     */
    @Override
    public void trackPurchaseItem(String itemId,
            String itemName,
            int price,
            int quantity,
            String currency) {
        try {
            if ( mIsValid ) {
                RuntimeLog.d("trackPurchaseItem("+itemId+","+itemName+","+price+","+quantity+","+currency+")");
                final Tracker defaultTracker = mGa.getDefaultTracker();
                final String path = "/v2/"+mRootTag;
                mAttr.begin(null,null, this, defaultTracker);
                // The argument order is transaction id, name, SKU, category. So the currency fills
                // both ids, itemName goes in the name and the root path goes in the category.
                defaultTracker.send(MapBuilder
                        .createItem(
                                currency
                                , itemName
                                , currency
                                , path
                                , (double)price
                                , (long)quantity
                                ,""  // currency
                                )
                                .build()
                        );
                mAttr.end();
            }
        } catch ( Throwable e ) {
            RuntimeLog.e(e);
        }

        _trackEvent("purchase_item", Integer.toString(price));
    }

    @Override
    public void trackPurchaseCoin(String transactionId,
            int coins,
            String currencyType) {
        // Only the coin count is sent, as the label; the transaction id and currency type are left
        // out.
        _trackEvent("purchase_coin", Integer.toString(coins));
    }

    @Override
    public void setAttributeInt(final boolean isSystem,
            final int index,
            final String attrName,
            final TrackingUtil.IntFormat format,
            final int iparam) {
        _setAttribute(isSystem, index, attrName, format.getString(iparam));
    }

    @Override
    public void setAttributeString(final boolean isSystem, final int index, String attrName, String attrValue) {
        _setAttribute(isSystem, index, attrName, attrValue);
    }

    /**
     * Holds 20 name/value slots in a flat Vector of 40 strings, with the name at even index 2n and
     * the value at 2n+1.
     */
    final class AttributeBuffer {

        private String currentPath;
        private int maxAttributes = 20;
        private Vector<String> attributeSet = new Vector<String>(maxAttributes * 2);
        private int gaAttributeOffset = 10; // index offset for non-system attributes

        AttributeBuffer() {
            currentPath = null;
            // setSize pads with nulls, so set works at any of the 40 indexes from the start;
            // Vector.set would throw past the current size.
            attributeSet.setSize( maxAttributes * 2);
        }

        void begin(String path, String eventName, TrackerGA tracker, Tracker defaultTracker) {
            setPath(path,eventName);
            // Hands this TrackerGA to TrackingUtil.Attribute before the attributes are applied.
            TrackingUtil.Attribute.setTracker(tracker);
            applyAttributes(defaultTracker);
        }

        void end() {
            setPath(null,null);
            for(int i=0;i<attributeSet.size();i++) {
                attributeSet.set(i, null);
            }
        }

        private void setPath(String path, String eventName) {
            // Only the event name is kept; the path argument is not stored.
            currentPath = eventName;
        }

        /**
         * There are 20 slots of name/value pairs. A system index 0..9 uses slots 0..9, and 10 or
         * more is dropped. Other indices are shifted by 10, so only 0..9 fit. For example,
         * non-system index 3 lands in slot 13 and is sent as custom dimension 14.
         */
        void setAttribute2(boolean isSystem, final int index, String attrName, String attrValue) {
            int slot = 0;
            if (isSystem) {
                if (index >= gaAttributeOffset) {
                    return;
                }
                slot = index;
            } else {
                slot = index + gaAttributeOffset;
            }
            if (slot < maxAttributes) {
                attributeSet.set(slot * 2, attrName);
                attributeSet.set(slot * 2 + 1, attrValue);
            }
        }

        /**
         * Writes all 20 slots as custom dimensions 1 to 20, each as name:value. For example, slot
         * 2 holding lv and 5 sets dimension 3 to lv:5.
         */
        void applyAttributes(Tracker tracker) {

            for(int i=0;i<maxAttributes;i++) {
                String key = attributeSet.get(i*2);
                String value = attributeSet.get(i*2+1);
                if (key != null && value != null) {
                    String cd = key +":"+ value;
                    tracker.set(Fields.customDimension(i+1), cd);
                } else {
                    // An empty slot clears what an earlier hit left on the tracker.
                    tracker.set(Fields.customDimension(i+1), null);
                }
            }
        }
    };

    /**
     * Of the capability queries below, only isCrashLog and isInstallReferrer return true.
     */
    @Override
    public boolean isCrashLog() {
        return true;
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
        // Purchases given as a PurchaseTracker are not sent by this tracker.
        return;
    }

    @Override
    public boolean isActivityLifecycle() {
        // With this false and the activity hooks below empty, lifecycle events do nothing here.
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
