/*
 * Stand-in for Fabric, the crash-reporting platform's starter. It keeps the kits it is handed,
 * so Crashlytics.getInstance() finds the started one, and logs each start.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {
	private static final List<Kit> sKits = new ArrayList<Kit>();

	public static synchronized void with(Context context, Kit... kits) {
		sKits.clear();
		sKits.addAll(Arrays.asList(kits));
		for (Kit kit : kits) {
			Log.d("Fabric", "started " + kit.getClass().getName());
		}
	}

	/** The started kit of that class, or null. */
	public static synchronized <T extends Kit> T getKit(Class<T> type) {
		for (Kit kit : sKits) {
			if (type.isInstance(kit)) {
				return type.cast(kit);
			}
		}
		return null;
	}
}
