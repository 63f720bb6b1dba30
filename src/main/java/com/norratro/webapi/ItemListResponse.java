package com.norratro.webapi;

import org.json.JSONException;

/**
 * The item list API reply: the items and the coin balance of the access token.
 */
public class ItemListResponse extends ItemListJsonResponse {

	private String balance;

	public ItemListResponse(String json) throws JSONException {
		super(json);
	}

	@Override
	public void parse() throws JSONException {
		super.parse();
		balance = json.getString("balance");
	}

	public String getBalance() {
		return balance;
	}
}
