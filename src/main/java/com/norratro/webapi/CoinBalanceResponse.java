package com.norratro.webapi;

import org.json.JSONException;

/**
 * A reply carrying the coin balance: the balance API, an item purchase and a coin receipt. The
 * receipt reply also says whether a free coupon paid for the coins.
 */
public class CoinBalanceResponse extends WebApiResponse {

	private String balance;
	private String isFreeCoupon;

	public CoinBalanceResponse(String json) throws JSONException {
		super(json);
	}

	@Override
	public void parse() throws JSONException {
		balance = json.getString("balance");
		isFreeCoupon = json.optString("isFreeCoupon", null);
	}

	public String getBalance() {
		return balance;
	}

	public String getIsFreeCoupon() {
		return isFreeCoupon;
	}
}
