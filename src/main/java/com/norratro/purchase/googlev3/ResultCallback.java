package com.norratro.purchase.googlev3;

/**
 * Receives the outcome of PurchaseInitializer.init as a JSON string.
 */
public interface ResultCallback {
	void onResult(String jsonString);
}
