/*
 * Stand-in for the Adjust SDK (com.adjust.sdk): the app token and environment Adjust starts with.
 */
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
	final String appToken;
	final String environment;

	public AdjustConfig(Context context, String appToken, String environment) {
		this.appToken = appToken;
		this.environment = environment;
	}
}
