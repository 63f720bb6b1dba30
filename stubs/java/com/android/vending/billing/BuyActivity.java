// Stand-in for Google Play's purchase screen of In-app Billing v3. It answers at once: the user's
// cancel, or, when test code set IInAppBillingService.paid, a completed purchase.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;

public class BuyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		Log.d(IInAppBillingService.TAG, "purchase screen: " + intent.getExtras() + " paid=" + IInAppBillingService.paid);
		final Intent result = new Intent();
		if (IInAppBillingService.paid) {
			try {
				result.putExtra(IInAppBillingService.INAPP_PURCHASE_DATA, IInAppBillingService.buy(
						intent.getStringExtra("packageName"), intent.getStringExtra("sku"),
						intent.getStringExtra("developerPayload")));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			result.putExtra(IInAppBillingService.RESPONSE_CODE, IInAppBillingService.BILLING_RESPONSE_RESULT_OK);
			setResult(RESULT_OK, result);
		} else {
			result.putExtra(IInAppBillingService.RESPONSE_CODE, IInAppBillingService.BILLING_RESPONSE_RESULT_USER_CANCELED);
			setResult(RESULT_CANCELED, result);
		}
		finish();
	}
}
