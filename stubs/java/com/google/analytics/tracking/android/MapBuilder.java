/*
 * Stand-in for Google Analytics v3 (com.google.analytics.tracking.android): builds one hit's fields.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Keys here are plain names such as hitType, while the Google Analytics v3 library's hit field
 * keys start with an ampersand.
 */
public class MapBuilder {
	private final Map<String, String> mMap = new HashMap<String, String>();

	private MapBuilder put(String field, Object value) {
		if (value != null) {
			mMap.put(field, value.toString());
		}
		return this;
	}

	public static MapBuilder createAppView() {
		return new MapBuilder().put("hitType", "appview");
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder().put("hitType", "event").put("eventCategory", category)
				.put("eventAction", action).put("eventLabel", label).put("eventValue", value);
	}

	public static MapBuilder createItem(String transactionId, String name, String sku, String category,
			Double price, Long quantity, String currencyCode) {
		return new MapBuilder().put("hitType", "item").put("transactionId", transactionId)
				.put("itemName", name).put("itemSku", sku).put("itemCategory", category)
				.put("itemPrice", price).put("itemQuantity", quantity).put("currencyCode", currencyCode);
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(mMap);
	}
}
