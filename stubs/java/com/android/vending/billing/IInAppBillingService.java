// Stand-in for Google Play's In-app Billing v3 service (IInAppBillingService, reached through the
// Play Store). It answers unpaid: its purchase screen (BuyActivity) ends as the user's cancel.
// Only test code sets "paid"; the screen then completes the purchase, which stays owned until it
// is consumed. Only test code clears "available" to play a device without Play billing.
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class IInAppBillingService {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String BUY_INTENT = "BUY_INTENT";
	public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";

	static final String TAG = "BillingStandIn";

	/** Test code only: the purchase screen answers paid. */
	public static boolean paid = false;
	/** Test code only: false makes billing unavailable. */
	public static boolean available = true;

	/** Owned, not yet consumed purchases: purchase token -> purchase data. */
	private static final Map<String, String> owned = new LinkedHashMap<String, String>();

	private final Context context;

	public IInAppBillingService(Context context) {
		this.context = context;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		final int response = (available && apiVersion == 3 && "inapp".equals(type))
				? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
		Log.d(TAG, "isBillingSupported(" + apiVersion + "," + packageName + "," + type + ") -> " + response);
		return response;
	}

	/**
	 * The intent opens the purchase screen for sku; its result comes back to the caller's
	 * onActivityResult.
	 */
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		Log.d(TAG, "getBuyIntent(" + apiVersion + "," + packageName + "," + sku + "," + type + ","
				+ developerPayload + ")");
		final Intent buy = new Intent(context, BuyActivity.class);
		buy.putExtra("packageName", packageName);
		buy.putExtra("sku", sku);
		buy.putExtra("developerPayload", developerPayload);
		final Bundle bundle = new Bundle();
		bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		bundle.putParcelable(BUY_INTENT, buy);
		return bundle;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		final Bundle bundle = new Bundle();
		synchronized (owned) {
			bundle.putStringArrayList(INAPP_PURCHASE_DATA_LIST, new ArrayList<String>(owned.values()));
		}
		Log.d(TAG, "getPurchases(" + apiVersion + "," + packageName + "," + type + ") -> " + bundle);
		bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		return bundle;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		final boolean removed;
		synchronized (owned) {
			removed = owned.remove(purchaseToken) != null;
		}
		Log.d(TAG, "consumePurchase(" + apiVersion + "," + packageName + "," + purchaseToken + ") -> " + removed);
		return removed ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
	}

	/**
	 * Records a completed purchase as owned and returns its purchase data.
	 */
	static String buy(String packageName, String sku, String developerPayload) throws JSONException {
		final String token = UUID.randomUUID().toString();
		final JSONObject data = new JSONObject();
		data.put("orderId", "GPA." + token.substring(0, 8));
		data.put("packageName", packageName);
		data.put("productId", sku);
		data.put("purchaseTime", System.currentTimeMillis());
		data.put("purchaseState", 0);
		data.put("developerPayload", developerPayload);
		data.put("purchaseToken", token);
		synchronized (owned) {
			owned.put(token, data.toString());
		}
		return data.toString();
	}
}
