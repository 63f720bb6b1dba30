package com.norratro.utils.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.Locale;

/**
 * The device and user description sent with support mails, and small device checks.
 */
public class UserAgentProvider {
	/** Languages that the jacket pages ship in; any other falls back to the first. */
	private static final String[] SUPPORTED_LANGUAGES = { "en", "ja", "ko" };

	private static final StringBuilder sInfo = new StringBuilder();

	/**
	 * Adds a line such as "User Number: 42\n" to the user agent.
	 */
	public static synchronized void appendInfo(String info) {
		sInfo.append(info);
	}

	public static synchronized String getUserAgent() {
		return "Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + "\n" + sInfo;
	}

	public static boolean isNetworkConnected(ConnectivityManager connMgr) {
		NetworkInfo info = connMgr == null ? null : connMgr.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Replaces "%locale%" in the URL with the device language, or "en" when no page exists in it.
	 */
	public static String replaceLocale(Context context, String url) {
		String language = context.getResources().getConfiguration().locale.getLanguage().toLowerCase(Locale.US);
		String locale = SUPPORTED_LANGUAGES[0];
		for (String supported : SUPPORTED_LANGUAGES) {
			if (supported.equals(language)) {
				locale = supported;
			}
		}
		return url.replace("%locale%", locale);
	}

	/**
	 * True on Android releases older than 4.0, which the SDK's social calls do not support.
	 */
	public static boolean isNotSupported() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
}
