/*
 * Turns the items array of a reply into PurchaseItem objects, one per element and in array order;
 * getItems returns null until parse runs.
 */
package com.norratro.webapi;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * The item list {"items":[{"itemCode","name","price","detail"}, ...]}.
 */
public class ItemListJsonResponse extends JsonResponse {

	private ArrayList<PurchaseItem> items;

	public ItemListJsonResponse(String json) throws JSONException {
		super(json);
	}

	@Override
	public void parse() throws JSONException {
		// A missing or non-array "items" throws JSONException, so the whole parse fails.
		final JSONArray array = json.getJSONArray("items");
		items = new ArrayList<PurchaseItem>();
		for (int i = 0; i < array.length(); i++) {
			items.add(new PurchaseItem(array.getJSONObject(i)));
		}
	}

	public ArrayList<PurchaseItem> getItems() {
		return items;
	}
}
