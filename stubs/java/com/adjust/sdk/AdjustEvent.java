/*
 * Stand-in for the Adjust SDK (com.adjust.sdk): one event, by its token, with its revenue.
 */
package com.adjust.sdk;

public class AdjustEvent {
	final String eventToken;
	double revenue;
	String currency;

	public AdjustEvent(String eventToken) {
		this.eventToken = eventToken;
	}

	public void setRevenue(double revenue, String currency) {
		this.revenue = revenue;
		this.currency = currency;
	}
}
