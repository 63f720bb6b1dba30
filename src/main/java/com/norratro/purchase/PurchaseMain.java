package com.norratro.purchase;

/**
 * Tells the screen that shows the coin balance about a new balance after a purchase.
 */
public final class PurchaseMain {

	public interface BalanceListener {
		void onBalanceChanged(String lastBalance);
	}

	private static final PurchaseMain instance = new PurchaseMain();

	private BalanceListener balanceListener;

	private PurchaseMain() {
	}

	public static PurchaseMain getInstance() {
		return instance;
	}

	public synchronized void setBalanceListener(BalanceListener listener) {
		balanceListener = listener;
	}

	public synchronized void changeBalance(String balance) {
		if (balanceListener != null) {
			balanceListener.onBalanceChanged(balance);
		}
	}
}
