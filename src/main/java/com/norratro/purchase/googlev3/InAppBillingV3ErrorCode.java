package com.norratro.purchase.googlev3;

/**
 * The outcome of the billing setup.
 */
public enum InAppBillingV3ErrorCode {
	RESULT_OK,
	BILLING_UNAVAILABLE
}
