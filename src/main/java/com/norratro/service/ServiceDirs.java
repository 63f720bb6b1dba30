/*
 * Makes the folder ggee/<package name> on shared storage and keeps its absolute path in rootPath,
 * which stays empty until init runs.
 */
package com.norratro.service;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The SDK's folder on shared storage.
 */
public final class ServiceDirs {
	/** Ends with "/". */
	public static String rootPath = "";

	private ServiceDirs() {
	}

	public static void init(Context context) {
		File root = new File(Environment.getExternalStorageDirectory(), "ggee/" + context.getPackageName());
		root.mkdirs();
		rootPath = root.getAbsolutePath() + "/";
	}
}
