/*
 * Sends page views, named events, attributes and purchases to the Apsalar SDK and keeps its
 * session in step with activity resume and pause. setContext reads resources: a currency code and,
 * only if that is found, the G-Coin flag, API key and secret; setKey can supply key and secret
 * instead. setupSession starts the session once context, key and secret are all present, which
 * sets mIsValid, and every send checks that flag. Events carry a JSONObject held in mAttr that
 * _trackEvent builds per call. Purchases go out as "__iap__" events with short field keys.
 */
package com.norratro.utils.service;

import android.app.Activity;
import android.content.Context;

import com.apsalar.sdk.Apsalar;
import com.norratro.purchase.PurchaseTracker;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noProguardInterface;

import org.json.JSONObject;

final class TrackerApsalarV6 implements noProguardInterface, ITracker, TrackerActivityHooks {
	//
	// Key & Secret
	//
	private final static String TrackingKey = "";
	private final static String TrackingSecret = "";

	
	//
	// Constant values
	//
	private final static String PAGE_EVENT_PREFIX = "page/";
	private final static String GLOBAL_EVENT_PREFIX = "global.";
	/**
	 * Page name sent by stopSession, producing the event "page/quit".
	 */
	private final static String PAGE_QUIT = "quit";

	//
	// Event Attributes
	//
	private static final String ATTR_VALUE = "value";
    private static final String ATTR_REVENUE_ITEM = "item";
    private static final String ATTR_REVENUE_COIN = "coin";
    private static final String ATTR_REVENUE_ITEM_NAME = "name";
    
	
	//
	// Working
	//
	private String mSessionKey = "";
	private String mSessionSecret = "";
	/**
	 * Default currency; replaced by the apsalar_currency_code resource and used for item and
	 * coin-count purchases.
	 */
	private String mCurrencyCode = "JPY";
    /**
     * From the apsalar_gcoin_track bool resource; gates both coin purchase methods.
     */
    private boolean mGcoinTrack = false;
	
	private Context mContext = null;
	
	/**
	 * Becomes true only when Apsalar.startSession returns in setupSession, and never goes back to
	 * false.
	 */
	private boolean mIsValid = false;
	private String mLongRootTag = null;
	private String mShortRootTag = null;
	/**
	 * Last page sent by trackPageView; cleared by every setupSession, so stopSession sends quit
	 * only after a fresh page view.
	 */
	private String mPageName = null;
	/**
	 * Event attributes; non-null only inside a _trackEvent call, which creates it and clears it
	 * afterwards.
	 */
	private JSONObject mAttr = null;

	public TrackerApsalarV6()
	{
		RuntimeLog.d("TrackerApsalarV6");
	}

	@Override
	public void setContext(Context context) {
		setContext(context, true);
	}

	@Override
	public void setContext(Context context, boolean sessionResume) {
        RuntimeLog.d("TrackerApsalarV6.setContext");

        // Once a session is running, further calls change nothing.
        if( mIsValid ) return;
		
		//
		// resource id from strings.xml
		//
		int currencyCodeId = 0;
		
		try {
			//
			// Currency Code for Apsalar
			//
			currencyCodeId = context.getResources().getIdentifier("apsalar_currency_code", "string", context.getPackageName());
            RuntimeLog.d("TrackerApsalarV6: package: "+context.getPackageName());
            RuntimeLog.d("TrackerApsalarV6: apsalar_cc: "+currencyCodeId);
			// A missing currency resource keeps JPY but also skips the key, secret and session
			// setup below.
			if( currencyCodeId == 0 )
                RuntimeLog.d("TrackerApsalarV6: apsalar_currency_code notfound");
			else
				mCurrencyCode = context.getString(currencyCodeId);
		} catch(Exception e) {
			RuntimeLog.e("TrackerApsalarV6:Resource access error", e);
		}
		
		if( currencyCodeId != 0 ) {
			try {
				//
				// G-Coin Tracking
				//
				int id = context.getResources().getIdentifier("apsalar_gcoin_track", "bool", context.getPackageName());
				if( id == 0 )
                    RuntimeLog.d("TrackerApsalarV6: apsalar_gcoin_track notfound");
				else
					mGcoinTrack = context.getResources().getBoolean(id);
		
				//
				// Session KEY
				//
				if( mSessionKey.equals("") ) {
					id = context.getResources().getIdentifier("apsalar_api_key", "string", context.getPackageName());
					if( id == 0 )
                        RuntimeLog.d("TrackerApsalarV6: apsalar_api_key notfound");
					else
						mSessionKey = context.getString(id);
				}
				//
				// Session SECRET
				//
				if( mSessionSecret.equals("") ) {
					id = context.getResources().getIdentifier("apsalar_secret", "string", context.getPackageName());
                    if( id == 0 )
                        RuntimeLog.d("TrackerApsalarV6: apsalar_secret notfound");
                    else
						mSessionSecret = context.getString(id);
				}
	
			} catch(Exception e) {
				RuntimeLog.e("TrackerApsalarV6:Resource access error", e);
			}
			
			RuntimeLog.d("TrackerApsalarV6: mCurrencyCode: "+ mCurrencyCode +
                        "mCurrencyCode"+mCurrencyCode +
                        "mGcoinTrack"+mGcoinTrack +
                        "mSessionKey"+mSessionKey +
                        "mSessionSecret"+(mSessionSecret.equals("") ? "" : "****")
                    );
	
			RuntimeLog.d("TrackerApsalarV6.setupSession");
			// The context is stored only here; setupSession and onResume need it.
			mContext = context;
			setupSession(sessionResume);
		}
	}

	@Override
	public void setKey(String key, String secret) {
		// Reinitialises when no session runs yet or either value changed; with a running session
		// this restarts it under the new key and secret.
		if( !mIsValid || mSessionKey.equals(key)==false || mSessionSecret.equals(secret)==false ) {
			mSessionKey = key;
			mSessionSecret = secret;
			
			setupSession(true);
		}
	}

	/**
	 * Strips every trailing dot one at a time: "a.b.." gives "a.b", "..." gives "" through the end
	 * == 1 case, and a string without a trailing dot comes back unchanged.
	 */
	final static String removeTailDot(String rootTag) {
		int end = rootTag.length();
		for(;;) {
			int pos = rootTag.lastIndexOf('.');
			if( pos == -1 || pos != (end-1) ) return rootTag;
			if( end == 1 )
				return "";
			end--;
			rootTag = rootTag.substring(0, end);
		}
	}
	
	/**
	 * Takes the last dot-separated segment, cut to at most five characters: "foo.bar.abcdefg."
	 * loses its dot, start lands after the last dot and len 7 is capped to 5, giving "abcde". A
	 * tag that strips to empty gives "unknown"; null stays null.
	 */
	final static String createShortRootTag(String longRootTag) {
		if( longRootTag == null ) return null;
		longRootTag = removeTailDot(longRootTag);

		int len = longRootTag.length();
		if( len == 0 ) return "unknown";
		int start = longRootTag.lastIndexOf('.');
		if( start == -1 )
			start = 0;
		else
			start += 1;
		len = len - start;
		if( len > 5 ) len = 5;
		
		return longRootTag.substring(start, start+len);
	}

	@Override
	public void setRootTag(String rootTag) {
		// rootTag must not be null since equals is called on it; setupSession(false) may start a
		// first session but never restarts a running one.
		if( !mIsValid || rootTag.equals(mLongRootTag)==false ) {
			mLongRootTag = rootTag;
			mShortRootTag = createShortRootTag(rootTag);
			
			setupSession(false);
		}
	}

	/**
	 * restart matters only when a session already exists; SDK errors are logged, not thrown.
	 */
	private void setupSession(boolean restart) {
		try {
			RuntimeLog.d("TrackerApsalarV6:setupSession() Key="+mSessionKey+" Secret="+(mSessionSecret.equals("") ? "" : "****"));

			if( mIsValid == false ) {
				if( mContext != null && !mSessionKey.equals("") && !mSessionSecret.equals("") ) {
					Apsalar.startSession(mContext, mSessionKey, mSessionSecret);
					
					mIsValid = true;
	                RuntimeLog.d("TrackerApsalarV6:.. startSession() success");
				}
			} else if( restart ) {
                RuntimeLog.d("TrackerApsalarV6:.. restartSession() success");

				Apsalar.restartSession(mContext, mSessionKey, mSessionSecret);
			}
		} catch(Throwable e) {
			RuntimeLog.e(e);
		}
		
		// Runs even when nothing was started, so any earlier page no longer triggers a quit event.
		mPageName = null;
	}

	@Override
	public void stopSession() {
		try {
			if( mIsValid ) {
                RuntimeLog.d("TrackerApsalarV6:stopSession()");
				// Quit is sent only if a page view happened since the last setupSession; it stores
				// "quit" as the page, so a second call sends it again.
				if( mPageName != null )
					trackPageView(PAGE_QUIT);
			}
		} catch(Throwable e) {
			RuntimeLog.e(e);
		}
	}

	@Override
	public void dispatch() {
		// Apsalarでは無効
		try {
			if( mIsValid ) {
                RuntimeLog.d("TrackerApsalarV6:dispatch()");
			}
		} catch(Throwable e) {
			RuntimeLog.e(e);
		}
	}
	
	private void _trackEvent(String eventName, String attrKey, String attrValue) {
		try {
			if( mIsValid ) {
				RuntimeLog.d("TrackerApsalarV6:trackEvent("+eventName+","+attrKey+","+attrValue+")");

				// A fresh object per event, so attributes from one event do not carry into the
				// next.
				mAttr = new JSONObject();
				
				if( attrKey != null && attrValue != null ) {
					mAttr.put(attrKey, attrValue);
				}

				// Registers this tracker with TrackingUtil.Attribute while mAttr exists, before
				// the event is sent.
				TrackingUtil.Attribute.setTracker(this);

				Apsalar.event(eventName, mAttr);
			}
		} catch(Throwable e) {
			RuntimeLog.e(e);
		}

		// Cleared even when sending failed, keeping mAttr null between events.
		mAttr = null;
	}

	/**
	 * Same as the three-argument form with two optional pairs; a pair is added only when both its
	 * key and value are non-null.
	 */
	private void _trackEvent(String eventName, String attrKey1, String attrValue1, String attrKey2, String attrValue2) {
		try {
			if( mIsValid ) {
				RuntimeLog.d("TrackerApsalarV6:trackEvent("+eventName+","+attrKey1+","+attrValue1+","+attrKey2+","+attrValue2+")");

				mAttr = new JSONObject();
				
				if( attrKey1 != null && attrValue1 != null ) {
					mAttr.put(attrKey1, attrValue1);
				}
				if( attrKey2 != null && attrValue2 != null ) {
					mAttr.put(attrKey2, attrValue2);
				}

				TrackingUtil.Attribute.setTracker(this);

				Apsalar.event(eventName, mAttr);
			}
		} catch(Throwable e) {
			RuntimeLog.e(e);
		}

		mAttr = null;
	}

    /**
     * Has no try/catch, unlike _trackEvent, so any exception reaches the caller; the pc field is
     * sent only when code is non-null.
     */
    private void _trackPurchaseEvent(String key, String name, String code, String currencyCode, int quantity, String price, String revenue) {
        // 課金情報を__iap__イベントとして送信する
        if( mIsValid ) {
            RuntimeLog.d("TrackerApsalarV6: _trackPurchaseEvent");

            if( code == null ) {
                Apsalar.event("__iap__", "ps", mSessionKey, "pk", key, "pn", name,
                        "pcc", currencyCode, "pq", quantity, "pp", price, "r", revenue);
            } else {
                Apsalar.event("__iap__", "ps", mSessionKey, "pk", key, "pn", name, "pc", code,
                        "pcc", currencyCode, "pq", quantity, "pp", price, "r", revenue);
            }
        }
    }

    @Override
    public void trackPurchaseCoin(String productId, PurchaseTracker tracker) {
        if( mIsValid && mGcoinTrack ) {
            RuntimeLog.d("TrackerApsalarV6: trackPurchaseCoin tracker");

            // Micros to units, e.g. "980000000" gives 980.0; a nonzero getPrice then replaces it.
            double price = Double.parseDouble(tracker.getPriceMicros()) / 1000000;
            int priceOverride = tracker.getPrice();
            if (priceOverride!=0) {
                price = priceOverride;
            }

            // A zero quantity is sent as 1; unlike the int overloads, currency here comes from the
            // tracker.
            int quantity = tracker.getQuantity();
            if (quantity==0) {
                quantity = 1;
            }

            RuntimeLog.d("--------------TrackerApsalarV6:----------------");
            RuntimeLog.d("ps:"+mSessionKey);
            RuntimeLog.d("pk:"+tracker.getProductKey());
            RuntimeLog.d("pn:"+tracker.getProductName());
            RuntimeLog.d("pc:"+tracker.getCategory());
            RuntimeLog.d("pcc:"+tracker.getCurrencyCode());
            RuntimeLog.d("pq:"+quantity);
            RuntimeLog.d("pp:"+price);
            RuntimeLog.d("r:"+price);

            // Same event either way, with pc left out when there is no category; pp and r both
            // carry the unit price, not multiplied by quantity.
            if (tracker.getCategory() == null) {
                // カテゴリなし
                Apsalar.event("__iap__", "ps", mSessionKey, 
                        "pk", tracker.getProductKey(),
                        "pn", tracker.getProductName(),
                        "pcc", tracker.getCurrencyCode(), "pq", quantity, "pp", price, "r", price);
            } else {
                Apsalar.event("__iap__", "ps", mSessionKey,
                        "pk", tracker.getProductKey(),
                        "pn", tracker.getProductName(),
                        "pc", tracker.getCategory() ,
                        "pcc", tracker.getCurrencyCode(), "pq", quantity, "pp", price, "r", price);
            }
        }

    }

	/**
	 * index is only logged. Non-global names get a user/ prefix, e.g. "level" becomes
	 * "user/level", so they cannot clash with global keys; a value lands in an event only while
	 * mAttr exists.
	 */
	private void _setAttribute(boolean isGlobal, int index, String name, String value) {
		try {
			if( mIsValid ) {
				RuntimeLog.d("TrackerApsalarV6:setAttribute("+isGlobal+","+index+","+name+","+value+")");
				
				if(isGlobal == false) {
					// global以外はuserでの設定とする
					// 重複しないようにキーに"user/"をつける
					name = "user/" + name;
				}

				mAttr.put(name, value);
			}
		} catch(Throwable e) {
			RuntimeLog.e(e);
		}
	}

	@Override
	public void trackPageView(String pageName) {
		// Event name is page/ plus the name, e.g. "page/title"; the name is remembered even when
		// no session is running.
		_trackEvent(PAGE_EVENT_PREFIX+pageName, null, null);

		mPageName = pageName;
	}

	@Override
	public void trackEvent(String eventName) {
		_trackEvent(eventName, null, null);
	}

	@Override
	public void trackEventWithInt(String eventName, TrackingUtil.IntFormat fmt, int value) {
		// The value is formatted by fmt and sent under the key "value".
		_trackEvent(eventName, ATTR_VALUE, fmt.getString(value));
	}

	@Override
	public void trackEventWithString(String eventName, String value) {
		_trackEvent(eventName, ATTR_VALUE, value);
	}

    @Override
    public void trackPurchaseItem(String itemId, String itemName, int price, int quantity, String currency) {
        // Price is sent as both pp and r with quantity forced to 1; itemName fills the pk slot,
        // itemId the pn slot, and the configured currency replaces the currency argument.
        String priceStr = Integer.toString(price);
        _trackPurchaseEvent(itemName, itemId, null, mCurrencyCode, 1, priceStr, priceStr);
    }

    @Override
    public void trackPurchaseCoin(String productId, int coins, String currency) {
        // Sent only with G-Coin tracking on: key gcoin, name G-Coin, and the coin count as both
        // price and revenue.
        if( mGcoinTrack ){
            String priceStr = Integer.toString(coins);
            _trackPurchaseEvent("gcoin", "G-Coin", null, mCurrencyCode, 1, priceStr, priceStr);
        }
    }

	@Override
	public void setAttributeInt(boolean isGlobal, int index, String name, TrackingUtil.IntFormat fmt, int value) {
		_setAttribute(isGlobal, index, name, fmt.getString(value));
	}

	@Override
	public void setAttributeString(boolean isGlobal, int index, String name, String value) {
		_setAttribute(isGlobal, index, name, value);
	}



	/**
	 * Fixed capability flags: only isActivityLifecycle and isFullTrackPurchaseCoin return true.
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
	public boolean isActivityLifecycle() {
		return true;
	}

	
	@Override
	public boolean isFullTrackPurchaseCoin() {
		return true;
	}
	
	@Override
	public void onCreate(Activity activity) {
		RuntimeLog.d(TrackerApsalarV6.class.getName() + ".onCreate()");
	}

	@Override
	public void onResume(Activity activity) {
        // Starts the session if it never started, otherwise restarts it; skipped until setContext
        // has stored a context.
        if (mContext != null) {
            setupSession(true);
        }
		RuntimeLog.d(TrackerApsalarV6.class.getName() + ".onResume()");
	}

	@Override
	public void onStart(Activity activity) {
		RuntimeLog.d(TrackerApsalarV6.class.getName() + ".onStart()");
	}

	@Override
	public void onStop(Activity activity) {
		RuntimeLog.d(TrackerApsalarV6.class.getName() + ".onStop()");
	}

	@Override
	public void onPause(Activity activity) {
		// Ends the SDK session on every pause, even if none was started; onResume starts or
		// restarts it.
		Apsalar.endSession();
		RuntimeLog.d(TrackerApsalarV6.class.getName() + ".onPause()");
	}

	@Override
	public void onDestroy(Activity activity) {
		RuntimeLog.d(TrackerApsalarV6.class.getName() + ".onDestroy()");
	}
	
}
