package com.norratro.purchase;

import static com.norratro.purchase.PurchaseTestSupport.API;
import static com.norratro.purchase.PurchaseTestSupport.dialog;
import static com.norratro.purchase.PurchaseTestSupport.pressButton;
import static com.norratro.purchase.PurchaseTestSupport.start;
import static com.norratro.purchase.PurchaseTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.BuyActivity;
import com.android.vending.billing.IInAppBillingService;
import com.apsalar.sdk.Apsalar;
import com.norratro.platform.PlatformServer;
import com.norratro.purchase.googlev3.PurchaseInitializer;
import com.norratro.webapi.CoinBalanceResponse;
import com.norratro.webapi.WebApiImpl;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingV3ActivityTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startServer() {
		PlatformServer.start();
	}

	@After
	public void billingAsShipped() {
		// Restores the service's static flags so no test depends on one that ran before it.
		IInAppBillingService.paid = false;
		IInAppBillingService.available = true;
		// The next test starts as a fresh process does, with no access token taken yet.
		PurchaseActivityBase.setAccessToken(null);
	}

	/** The game's extras, with a fresh access token (balance 1000) for the coins. */
	private Intent purchase(String coins) {
		// The coins extra is passed in as given. System.nanoTime makes every purchase carry a
		// different access token, and so a different user at the server.
		return new Intent(context, InAppBillingV3Activity.class).putExtra("appId", "12")
				.putExtra("productId", "coins500").putExtra("price", "480").putExtra("currency", "JPY")
				.putExtra("coins", coins).putExtra("accessToken", "billing-" + System.nanoTime());
	}

	/** Waits for the store's purchase screen, runs it, hands its answer back and returns its payload. */
	private static String runStore(InAppBillingV3Activity billing) throws InterruptedException {
		// Waits for billing to start the store for a result and builds BuyActivity from that
		// intent. Its result code and data are then fed back to billing the way the platform
		// would.
		waitFor(() -> shadowOf(billing).peekNextStartedActivityForResult() != null);
		Intent buy = shadowOf(billing).getNextStartedActivityForResult().intent;
		BuyActivity store = Robolectric.buildActivity(BuyActivity.class, buy).create().get();
		shadowOf(billing).receiveResult(buy, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
		// The payload is the developerPayload extra that billing put into the store intent.
		return buy.getStringExtra("developerPayload");
	}

	@Test
	public void unpaidPurchasesEndAsCancelEachForItsOwnToken() throws Exception {
		// A second purchase in the same process, by another user, carries that user's token.
		for (int i = 0; i < 2; i++) {
			Intent purchase = purchase("500");
			InAppBillingV3Activity billing = start(InAppBillingV3Activity.class, purchase);
			String payload = runStore(billing);
			// The token appears as a quoted JSON string. This shows the second pass uses its own
			// token rather than the one from the first purchase.
			assertTrue(payload, payload.contains("\"" + purchase.getStringExtra("accessToken") + "\""));
			waitFor(billing::isFinishing);
			// An unpaid store answer ends the purchase as RESULT_CANCELED.
			assertEquals(Activity.RESULT_CANCELED, shadowOf(billing).getResultCode());
		}
	}

	@Test
	public void paidCoinChargeCreditsTheGamesUser() throws Exception {
		IInAppBillingService.paid = true;
		String[] heard = new String[1];
		// Records the balance string that PurchaseMain reports after a credit.
		PurchaseMain.getInstance().setBalanceListener(balance -> heard[0] = balance);

		// The game starts the coin charge, which starts the billing screen with its extras.
		ChargeCoinActivity charge = start(ChargeCoinActivity.class, purchase("500").setClass(context, ChargeCoinActivity.class));
		// ChargeCoinActivity started billing for a result; that intent is used to build billing by
		// hand.
		Intent started = shadowOf(charge).getNextStartedActivityForResult().intent;
		ActivityController<InAppBillingV3Activity> controller = Robolectric.buildActivity(InAppBillingV3Activity.class, started);
		// The calling activity is set before setup, so billing sees ChargeCoinActivity as its
		// caller while it is created.
		shadowOf(controller.get()).setCallingActivity(new ComponentName(context, ChargeCoinActivity.class));
		InAppBillingV3Activity billing = controller.setup().get();
		runStore(billing);
		waitFor(billing::isFinishing);
		// Billing's result is handed back to the charge screen, which sets its own result from it.
		shadowOf(charge).receiveResult(started, shadowOf(billing).getResultCode(), shadowOf(billing).getResultIntent());

		assertEquals(Activity.RESULT_OK, shadowOf(charge).getResultCode());
		// The 1000 starting balance plus 500 coins gives 1500.
		assertEquals("1500", shadowOf(charge).getResultIntent().getStringExtra("coinBalance"));
		assertEquals("1500", heard[0]);
		assertTrue(Apsalar.calls.toString(), Apsalar.calls.toString().contains("\"pk\":\"coins500\""));
		// PurchaseMain is a singleton, so the listener is removed before the next test.
		PurchaseMain.getInstance().setBalanceListener(null);
	}

	@Test
	public void receiptFailureLeavesThePurchaseToInit() throws Exception {
		IInAppBillingService.paid = true;
		Intent purchase = purchase("300");
		String token = purchase.getStringExtra("accessToken");
		// Only the next receipt upload fails with 500.
		PlatformServer.failNext(API + "purchase.sendCoinReceipt", 500);

		InAppBillingV3Activity billing = start(InAppBillingV3Activity.class, purchase);
		runStore(billing);
		// Dialog 1000 carries an error code built from the coin-receipt API type and the 500
		// status. Pressing its button ends with RESULT_ERROR.
		waitFor(() -> dialog(billing, 1000) != null);
		assertEquals(PurchaseErrorCode.createErrorCode(WebApiImpl.ApiType.COIN_RECEIPT, 500),
				PurchaseErrorCode.getErrorCode());
		assertEquals(PurchaseActivityBase.RESULT_ERROR, pressButton(billing, 1000));

		String[] report = new String[1];
		// Init reports the unfinished purchase, which is identified by its token. The balance of
		// 1300 (1000 + 300) shows the coins had been credited by the time the report arrived.
		PurchaseInitializer.init(context, "12", json -> report[0] = json);
		waitFor(() -> report[0] != null);
		assertTrue(report[0], report[0].contains(token));
		WebApiImpl.Result balance = WebApiImpl.getCoinBalance(context, token);
		assertEquals("1300", ((CoinBalanceResponse) balance.getData()).getBalance());
	}

	@Test
	public void badExtrasStoreErrorSetupFailureAndNoAppId() throws Exception {
		int extraInvalid = PurchaseErrorCode.createErrorCode(
				PurchaseErrorCode.PurchaseInternalErrorDetail.EXTRA_INVALD);
		Intent noToken = purchase("500");
		noToken.removeExtra("accessToken");
		// The store stays shut without an access token (first: none has been taken yet).
		for (Intent bad : new Intent[] { noToken, purchase("many") }) {
			InAppBillingV3Activity billing = start(InAppBillingV3Activity.class, bad);
			waitFor(() -> dialog(billing, 1006) != null);
			assertEquals(extraInvalid, PurchaseErrorCode.getErrorCode());
			assertNull(shadowOf(billing).peekNextStartedActivityForResult());
			assertEquals(PurchaseActivityBase.RESULT_ERROR, pressButton(billing, 1006));
		}

		// The store answers with an error: an error code of its own, not the 0 of the new start.
		InAppBillingV3Activity refused = start(InAppBillingV3Activity.class, purchase("500"));
		waitFor(() -> shadowOf(refused).peekNextStartedActivityForResult() != null);
		Intent buy = shadowOf(refused).getNextStartedActivityForResult().intent;
		// The store returns RESULT_OK but with a non-zero response code. That must produce the
		// unknown-error code rather than leaving the 0 set at start.
		shadowOf(refused).receiveResult(buy, Activity.RESULT_OK, new Intent().putExtra(IInAppBillingService.RESPONSE_CODE, 6));
		waitFor(() -> dialog(refused, 1006) != null);
		assertEquals(PurchaseErrorCode.createErrorCode(PurchaseErrorCode.PurchaseInternalErrorDetail.UNKNOWN_ERROR),
				PurchaseErrorCode.getErrorCode());
		assertEquals(PurchaseActivityBase.RESULT_ERROR, pressButton(refused, 1006));

		// With the service reported unavailable, dialog 1006 appears and the store is never
		// started.
		IInAppBillingService.available = false;
		InAppBillingV3Activity unavailable = start(InAppBillingV3Activity.class, purchase("500"));
		waitFor(() -> dialog(unavailable, 1006) != null);
		assertNull(shadowOf(unavailable).peekNextStartedActivityForResult());

		// Clears the app id held in PurchaseActivityBase before starting with an intent that has
		// no appId extra. The activity must then be finishing straight after start.
		PurchaseActivityBase.setAppId(null);
		Intent noAppId = purchase("500");
		noAppId.removeExtra("appId");
		assertTrue(start(InAppBillingV3Activity.class, noAppId).isFinishing());
	}
}
