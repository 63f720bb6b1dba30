package com.norratro.purchase;

import android.content.Intent;
import android.os.Bundle;

import com.norratro.GgeeSdk;
import com.norratro.utils.android.RuntimeLog;

/**
 * The coin-charge screen: clears the error code, starts InAppBillingV3Activity with its own
 * extras and hands that screen's result back to its caller.
 */
public class ChargeCoinActivity extends PurchaseActivityBase {

	@Override
	public String getPagePath() {
		return "purchase/charge_coin";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!checkInstanceState(savedInstanceState)) {
			RuntimeLog.d("onCreate() FATAL ERROR OCCURRED! -> finish()");
			finish();
			return;
		}
		setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_wait"));
		// A restarted screen is still waiting for the billing screen it started before.
		if (savedInstanceState == null) {
			PurchaseErrorCode.resetErrorCode();
			final Intent billing = new Intent(getApplicationContext(), InAppBillingV3Activity.class);
			billing.putExtras(getIntent());
			startActivityForResult(billing, 0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		finishWithResult(resultCode, data);
	}
}
