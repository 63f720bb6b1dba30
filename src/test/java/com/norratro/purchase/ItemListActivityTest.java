/*
 * Drives the item list and item info screens under Robolectric against a local platform server,
 * checking the balance text, the result each screen finishes with and the error code recorded.
 * Each test builds its start intent with listIntent, starts the list through the support helpers,
 * and steps the main looper until the server's replies show up as views or dialogs. The list only
 * records the item screen it starts, so openItem builds that activity from the recorded intent.
 * Results go back to the list by hand with receiveResult, and the list hides, shows or finishes
 * depending on which result it gets.
 */
package com.norratro.purchase;

import static com.norratro.purchase.PurchaseTestSupport.API;
import static com.norratro.purchase.PurchaseTestSupport.dialog;
import static com.norratro.purchase.PurchaseTestSupport.id;
import static com.norratro.purchase.PurchaseTestSupport.pressButton;
import static com.norratro.purchase.PurchaseTestSupport.start;
import static com.norratro.purchase.PurchaseTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.apsalar.sdk.Apsalar;
import com.norratro.platform.PlatformServer;
import com.norratro.webapi.WebApiImpl;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ItemListActivityTest {

	/**
	 * Counter folded into each access token; together with System.nanoTime it makes every token
	 * differ, so each intent gets its own fresh account.
	 */
	private static int tokens;

	@BeforeClass
	public static void startServer() {
		// Started once before any test, because every screen here loads its items and balance from
		// it.
		PlatformServer.start();
	}

	/** The extras for a fresh access token, whose balance starts at 1000. */
	private static Intent listIntent() {
		// A new token on each call means coins spent in one test never change the starting balance
		// of another.
		return new Intent(RuntimeEnvironment.getApplication(), ItemListActivity.class)
				.putExtra("accessToken", "list-" + (++tokens) + "-" + System.nanoTime())
				.putExtra("iconDir", "/no/icons").putExtra("serviceId", 12).putExtra("appId", "12");
	}

	private static ItemListActivity shownList(Intent intent) throws InterruptedException {
		ItemListActivity list = start(ItemListActivity.class, intent);
		// The list view is looked for until it exists, letting the server's item list be handled
		// before the test reads rows or balance.
		waitFor(() -> list.findViewById(id("R.id.ggee_list_view")) != null);
		return list;
	}

	private static String balanceText(Activity screen) {
		return ((TextView) screen.findViewById(id("R.id.ggee_balance"))).getText().toString();
	}

	private static int itemCount(Activity list) {
		return ((ListView) list.findViewById(id("R.id.ggee_list_view"))).getAdapter().getCount();
	}

	/** Taps the list row and gives the item screen it opens, once that shows the item. */
	private static ItemInfoActivity openItem(ItemListActivity list, int row) throws InterruptedException {
		((ListView) list.findViewById(id("R.id.ggee_list_view"))).performItemClick(null, row, row);
		// The list starts the item screen for a result, and Robolectric only records that intent,
		// so the activity is built from it here.
		Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
		ItemInfoActivity info = Robolectric.buildActivity(ItemInfoActivity.class, open).setup().get();
		waitFor(() -> info.findViewById(id("R.id.ggee_button_buy")) != null);
		return info;
	}

	@Test
	public void buyingAnItemLowersTheBalance() throws Exception {
		ItemListActivity list = shownList(listIntent());
		// The server's default list has three items. Row 1 is bought below and costs 300, so the
		// balance goes from 1000 to 700.
		assertEquals(3, itemCount(list));
		assertEquals("Balance: 1000 coins", balanceText(list));

		ItemInfoActivity info = openItem(list, 1);
		info.findViewById(id("R.id.ggee_button_buy")).performClick();
		// The purchase goes to the server in the background, and the item screen finishes only
		// after the reply.
		waitFor(info::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
		assertEquals("700", shadowOf(info).getResultIntent().getStringExtra("coinBalance"));
		// The list's balance text is already updated before it receives any result.
		assertEquals("Balance: 700 coins", balanceText(list));
		// The purchase is also passed to tracking, and the recorded calls must contain the bought
		// item's code.
		assertTrue(Apsalar.calls.toString(), Apsalar.calls.toString().contains("elixir"));
		// The list finishes only once the OK result from the item screen is delivered.
		shadowOf(list).receiveResult(info.getIntent(), Activity.RESULT_OK, null);
		assertTrue(list.isFinishing());
	}

	@Test
	public void itemListJsonAndArgumentErrors() throws Exception {
		// Items given as JSON replace the server's list, here with one item, while the balance
		// still comes from the server.
		ItemListActivity json = shownList(listIntent().putExtra("itemListJson",
				"{\"items\":[{\"itemCode\":\"potion\",\"name\":\"Potion\",\"price\":100}]}"));
		assertEquals(1, itemCount(json));
		assertEquals("Balance: 1000 coins", balanceText(json));

		int argumentError = PurchaseErrorCode.createErrorCode(
				PurchaseErrorCode.PurchaseRpkCallingArgErrorDetail.ARGUMENT_ERROR);
		// An empty token or an empty JSON string is rejected during setup: the screen finishes at
		// once and records the argument error.
		Intent[] badExtras = { listIntent().putExtra("accessToken", ""), listIntent().putExtra("itemListJson", "") };
		for (Intent bad : badExtras) {
			// Cleared first, so the check can't pass on a code left from the previous case.
			PurchaseErrorCode.setErrorCode(0);
			assertTrue(start(ItemListActivity.class, bad).isFinishing());
			assertEquals(argumentError, PurchaseErrorCode.getErrorCode());
		}

		int jsonError = PurchaseErrorCode.createErrorCode(
				PurchaseErrorCode.PurchaseRpkCallingArgErrorDetail.ARGUMENT_JSON_ERROR);
		// Malformed JSON and a list with no items both count as JSON errors. Each shows dialog
		// 1206, whose button finishes the list with RESULT_FINISH_ALL.
		for (String badJson : new String[] { "{", "{\"items\":[]}" }) {
			ItemListActivity list = start(ItemListActivity.class, listIntent().putExtra("itemListJson", badJson));
			waitFor(() -> dialog(list, 1206) != null);
			assertEquals(jsonError, PurchaseErrorCode.getErrorCode());
			assertEquals(PurchaseActivityBase.RESULT_FINISH_ALL, pressButton(list, 1206));
		}
	}

	@Test
	public void httpAndFailureRepliesShowDialogs() throws Exception {
		// The next item list call answers HTTP 503. The error code is built from the API type and
		// that status, and dialog 1000's button finishes with RESULT_ERROR.
		PlatformServer.failNext(API + "purchase.getItemList", 503);
		ItemListActivity failed = start(ItemListActivity.class, listIntent());
		waitFor(() -> dialog(failed, 1000) != null);
		assertEquals(PurchaseErrorCode.createErrorCode(WebApiImpl.ApiType.ITEM_LIST, 503),
				PurchaseErrorCode.getErrorCode());
		assertEquals(PurchaseActivityBase.RESULT_ERROR, pressButton(failed, 1000));

		// A fresh list is used for the remaining steps, since the failed one has finished.
		ItemListActivity list = shownList(listIntent());
		View content = list.findViewById(id("R.id.ggee_all"));
		list.findViewById(id("R.id.ggee_terms")).performClick();
		Intent terms = shadowOf(list).getNextStartedActivityForResult().intent;
		assertTrue(terms.getDataString(), terms.getDataString().startsWith("http://127.0.0.1:18573/terms?"));

		// back on the item screen: RESULT_CANCELED, and the list shows again
		ItemInfoActivity back = openItem(list, 0);
		back.findViewById(id("R.id.ggee_cancel_button")).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
		// While the item screen is up, the list keeps its content invisible; the canceled result
		// makes it visible again.
		assertEquals(View.INVISIBLE, content.getVisibility());
		shadowOf(list).receiveResult(back.getIntent(), Activity.RESULT_CANCELED, null);
		assertEquals(View.VISIBLE, content.getVisibility());

		// the sword costs more than the balance: the server's failure reply gives dialog 1206,
		// whose button closes the item screen and then the list
		ItemInfoActivity sword = openItem(list, 2);
		sword.findViewById(id("R.id.ggee_button_buy")).performClick();
		waitFor(() -> dialog(sword, 1206) != null);
		// Here the error code comes from the server's failure code "302", not from an HTTP status.
		assertEquals(PurchaseErrorCode.createErrorCode(WebApiImpl.ApiType.PURCHASE_ITEM, "302"),
				PurchaseErrorCode.getErrorCode());
		int code = pressButton(sword, 1206);
		shadowOf(list).receiveResult(sword.getIntent(), code, null);
		assertTrue(list.isFinishing());
		// The refused purchase leaves the list's balance unchanged.
		assertEquals("Balance: 1000 coins", balanceText(list));
	}
}
