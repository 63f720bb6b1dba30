package com.norratro.purchase.googlev3;

/**
 * What PurchaseInitializer reports to the purchase screen. onBillingChecked comes on the main
 * thread; the others may come on a worker thread.
 */
public interface InAppBillingV3Listener {

	void onBillingChecked(InAppBillingV3ErrorCode result);

	void onPurchaseCancelled();

	/**
	 * balance is the platform's coin balance after the coins were credited.
	 */
	void onPurchaseFinished(String balance, String isFreeCoupon);

	void onDialogAction(InAppBillingV3DialogCode dialog);

	/**
	 * The store's purchase screen is shown, so the waiting progress can go.
	 */
	void onProgressHide();
}
