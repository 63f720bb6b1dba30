package com.norratro.service;

/**
 * The region hosts of the current settings. The int argument picks the scheme: 1 gives an http
 * URL of the host, 2 an https one.
 */
public class RegionManager {
	private static final RegionManager sInstance = new RegionManager();

	public static RegionManager getInstance() {
		return sInstance;
	}

	private static String url(String host, int scheme) {
		return (scheme == 2 ? "https://" : "http://") + ServiceManager.getInstance().value(host);
	}

	public String getMarket(int scheme) {
		return url("marketHost", scheme);
	}

	public String getStore(int scheme) {
		return url("storeHost", scheme);
	}

	public String getJacket(int scheme) {
		return url("jacketHost", scheme);
	}

	public String getSocial(int scheme) {
		return url("socialHost", scheme);
	}

	public String getSupportEmailAddress() {
		return ServiceManager.getInstance().value("supportEmail");
	}
}
