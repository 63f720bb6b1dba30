package com.norratro.service;

import android.content.Context;

/**
 * Looks up the app's resources by type and name.
 */
public class PackageResource {
	private static PackageResource sInstance;

	private final Context mContext;

	private PackageResource(Context context) {
		mContext = context;
	}

	public static void init(Context context) {
		sInstance = new PackageResource(context.getApplicationContext());
	}

	public static PackageResource getInstance() {
		return sInstance;
	}

	/**
	 * Returns 0 when the app has no such resource.
	 */
	public int getIdentifier(String type, String name) {
		return mContext.getResources().getIdentifier(name, type, mContext.getPackageName());
	}
}
