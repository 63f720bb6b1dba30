package com.norratro.webapi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON reply of the platform. A failure reply carries "errorCode"; any other reply is a
 * success, and parse() reads its fields.
 */
public abstract class WebApiResponse {

	protected final JSONObject json;

	public WebApiResponse(String json) throws JSONException {
		this.json = new JSONObject(json);
	}

	public boolean isSuccess() {
		return !json.has("errorCode");
	}

	public String getErrorCode() {
		return json.optString("errorCode");
	}

	public abstract void parse() throws JSONException;
}
