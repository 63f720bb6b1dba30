package com.norratro.service;

/**
 * The platform addresses of the current settings.
 */
public class ServiceConfig {
	private final ServiceManager mManager;

	ServiceConfig(ServiceManager manager) {
		mManager = manager;
	}

	/**
	 * The game server; ends with "/".
	 */
	public static String getServerUrl() {
		return ServiceManager.getInstance().value("serverUrl");
	}

	public String getAcceptMigrationTokenDialogUrl() {
		return mManager.value("acceptMigrationTokenDialogUrl");
	}

	public String getTermsUrl() {
		return mManager.value("termsUrl");
	}
}
