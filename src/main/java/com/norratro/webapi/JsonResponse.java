package com.norratro.webapi;

import org.json.JSONException;

/**
 * A JSON document read like a platform reply, also when it comes from elsewhere (an Intent
 * extra).
 */
public abstract class JsonResponse extends WebApiResponse {

	public JsonResponse(String json) throws JSONException {
		super(json);
	}
}
