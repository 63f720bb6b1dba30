package com.norratro.purchase;

/**
 * One coin purchase as the trackers read it. A store purchase is of quantity 1, carries no
 * category, and its product id is also its name.
 */
public class PurchaseTracker {

	private final String productKey;
	private final String currencyCode;
	private final int price;
	private int totalCoin;

	public PurchaseTracker(String productKey, int price, String currencyCode) {
		this.productKey = productKey;
		this.price = price;
		this.currencyCode = currencyCode;
	}

	public String getProductKey() {
		return productKey;
	}

	public String getProductName() {
		return productKey;
	}

	public String getCategory() {
		return null;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public int getPrice() {
		return price;
	}

	public String getPriceMicros() {
		return String.valueOf(price * 1000000L);
	}

	public int getQuantity() {
		return 1;
	}

	/**
	 * The coins this purchase credits; TrackingUtil sets it before handing the purchase on.
	 */
	public void setTotalCoin(int totalCoin) {
		this.totalCoin = totalCoin;
	}
}
