package com.norratro.service;

public final class ServerEnvironment {
	private ServerEnvironment() {
	}

	/**
	 * The platform API base; ends with "/".
	 */
	public static String getApiBaseUrl() {
		return ServiceManager.getInstance().value("apiBaseUrl");
	}
}
