/*
 * Stand-in for Google Analytics v3 (com.google.analytics.tracking.android): the names of hit fields.
 */
package com.google.analytics.tracking.android;

public final class Fields {
	public static final String SCREEN_NAME = "screenName";

	private Fields() {
	}

	/** The field of custom dimension n (1-based). */
	public static String customDimension(int n) {
		return "customDimension" + n;
	}
}
