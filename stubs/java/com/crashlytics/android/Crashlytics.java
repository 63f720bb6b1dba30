/*
 * Stand-in for the Crashlytics crash reporter kit. Its core keeps the user identifier and the
 * keyed values it is handed, as the real one attaches them to crash reports; nothing is sent.
 */
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
	public final CrashlyticsCore core = new CrashlyticsCore();

	/** The kit started through Fabric.with, or null. */
	public static Crashlytics getInstance() {
		return Fabric.getKit(Crashlytics.class);
	}
}
