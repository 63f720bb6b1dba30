package com.norratro.purchase.googlev3;

/**
 * The error dialog a failed purchase step asks the purchase screen to show.
 */
public enum InAppBillingV3DialogCode {
	/** Offline. */
	DIALOG_ID_CONNECTION_ERROR,
	/** The store refused the purchase. */
	DIALOG_ID_OTHER_ERROR,
	/** The platform refused the receipt. */
	DIALOG_ID_OTHER_ERROR_ALL_FINISH,
	/** The receipt got an HTTP error. */
	DIALOG_ID_COMMNICATION_ERROR
}
