package com.norratro.purchase;

import com.norratro.webapi.WebApiImpl;

/**
 * The error code of the last failed purchase step, read by the purchase screens' callers.
 * A code is (group << 12) | value. Group 1: calling argument errors, group 2: internal errors,
 * group 3 and up: one per web API, whose value is the HTTP status (below 0x400), 0x400 plus a
 * result code, or 0x800 plus the error code of a failure reply.
 */
public final class PurchaseErrorCode {

	public enum PurchaseRpkCallingArgErrorDetail {
		ARGUMENT_ERROR,
		ARGUMENT_JSON_ERROR
	}

	public enum PurchaseInternalErrorDetail {
		UNKNOWN_ERROR,
		EXTRA_INVALD
	}

	private static final int GROUP_ARGUMENT = 1;
	private static final int GROUP_INTERNAL = 2;
	private static final int GROUP_API = 3;

	private static int errorCode = 0;

	private PurchaseErrorCode() {
	}

	public static synchronized void resetErrorCode() {
		errorCode = 0;
	}

	public static synchronized void setErrorCode(int code) {
		errorCode = code;
	}

	public static synchronized int getErrorCode() {
		return errorCode;
	}

	public static int createErrorCode(PurchaseRpkCallingArgErrorDetail detail) {
		return (GROUP_ARGUMENT << 12) | (detail.ordinal() + 1);
	}

	public static int createErrorCode(PurchaseInternalErrorDetail detail) {
		return (GROUP_INTERNAL << 12) | (detail.ordinal() + 1);
	}

	public static int createErrorCode(WebApiImpl.ApiType apiType, int httpStatus) {
		return apiGroup(apiType) | httpStatus;
	}

	public static int createErrorCode(WebApiImpl.ApiType apiType,
			WebApiImpl.WebApiImplResultCode resultCode) {
		return apiGroup(apiType) | 0x400 | resultCode.ordinal();
	}

	public static int createErrorCode(WebApiImpl.ApiType apiType, String jsonResultCode) {
		return apiGroup(apiType) | 0x800 | Integer.parseInt(jsonResultCode);
	}

	private static int apiGroup(WebApiImpl.ApiType apiType) {
		return (GROUP_API + apiType.ordinal()) << 12;
	}
}
