/*
 * Reads one entry of the item list; a missing itemCode, name or price throws JSONException, while
 * a missing detail becomes an empty string.
 */
package com.norratro.webapi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item that can be bought with coins.
 */
public class PurchaseItem {

	private final String itemCode;
	private final String name;
	private final int price;
	private final String detail;

	public PurchaseItem(JSONObject item) throws JSONException {
		itemCode = item.getString("itemCode");
		name = item.getString("name");
		// getInt also accepts a numeric string such as "120".
		price = item.getInt("price");
		detail = item.optString("detail");
	}

	public String getItemCode() {
		return itemCode;
	}

	public String getName() {
		return name;
	}

	public int getPrice() {
		return price;
	}

	public String getDetail() {
		return detail;
	}
}
