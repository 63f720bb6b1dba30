package com.norratro.utils.service;

import android.content.Context;

/**
 * One tracking back end that TrackingUtil drives. Trackers are created by class name and told
 * the context, then the root tag; every page view, event, purchase and attribute goes to each
 * of them.
 */
interface ITracker {
    void setContext(Context context);

    void setKey(String key, String secret);

    void setRootTag(String rootTag);

    void stopSession();

    void dispatch();

    void trackPageView(String pageName);

    void trackEvent(String event);

    void trackEventWithInt(String category, TrackingUtil.IntFormat format, int iparam);

    void trackEventWithString(String category, String sparam);

    void trackPurchaseItem(String itemId, String itemName, int price, int quantity, String currency);

    void trackPurchaseCoin(String transactionId, int coins, String currency);

    /**
     * @param isSystem true for the SDK's own attributes, false for the game's
     * @param index    the attribute's slot in its list
     */
    void setAttributeInt(boolean isSystem, int index, String attrName, TrackingUtil.IntFormat format, int iparam);

    void setAttributeString(boolean isSystem, int index, String attrName, String attrValue);
}
