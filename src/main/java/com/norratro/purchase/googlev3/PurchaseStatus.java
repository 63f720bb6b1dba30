package com.norratro.purchase.googlev3;

/**
 * Whether a paid purchase is waiting for the platform's answer. The purchase screen resets it
 * when it gives up waiting, and an answer that comes later is then not reported.
 */
public final class PurchaseStatus {

	private static boolean processing = false;

	private PurchaseStatus() {
	}

	static synchronized void start() {
		processing = true;
	}

	public static synchronized void reset() {
		processing = false;
	}

	/**
	 * Ends the wait; false when it had already ended.
	 */
	static synchronized boolean finish() {
		final boolean wasProcessing = processing;
		processing = false;
		return wasProcessing;
	}
}
