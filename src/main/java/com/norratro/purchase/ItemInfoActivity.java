/*
 * Shows one item from the item list API and buys it with coins. onCreate shows the wait layout and
 * starts ItemFetchTask, which either fills the item layout through showItem or records an error
 * code and shows a dialog. The buy button starts PurchaseTask; on success it tracks the purchase
 * and finishes through finishPurchase. Both tasks send the access token shared by
 * PurchaseActivityBase, and both drop their result once the screen is finishing.
 */
package com.norratro.purchase;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norratro.GgeeSdk;
import com.norratro.utils.android.AsyncTaskEx;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.TrackingUtil;
import com.norratro.webapi.CoinBalanceResponse;
import com.norratro.webapi.ItemListResponse;
import com.norratro.webapi.PurchaseItem;
import com.norratro.webapi.WebApiImpl;

import java.io.File;

/**
 * Shows the item of the "itemCode" extra with the balance (both from the item list API) and buys
 * it with coins. After the purchase the new balance goes to PurchaseMain and the screen returns
 * RESULT_OK; back returns RESULT_CANCELED.
 */
public class ItemInfoActivity extends PurchaseActivityBase implements View.OnClickListener {

	/**
	 * Coins are the currency of item purchases.
	 */
	private static final String ITEM_CURRENCY = "gcoin";

	/**
	 * Read from the intent in onCreate. When the extra is missing it is null, no listed code
	 * equals it, and the fetch ends in dialog 1206.
	 */
	private String itemCode;
	/**
	 * Null until ItemFetchTask finds the matching entry. PurchaseTask later reads its name and
	 * price for tracking.
	 */
	private PurchaseItem item;
	/**
	 * Both buttons are null until showItem runs, so a click before then matches neither branch in
	 * onClick.
	 */
	private Button buyButton;
	private Button backButton;

	@Override
	public String getPagePath() {
		return "purchase/iteminfo";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!checkInstanceState(savedInstanceState)) {
			RuntimeLog.d("onCreate() FATAL ERROR OCCURRED! -> finish()");
			finish();
			return;
		}
		setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_wait"));
		itemCode = getIntent().getStringExtra("itemCode");
		new ItemFetchTask().executeEX();
	}

	@Override
	public void onClick(View v) {
		if (v == backButton) {
			finishWithCode(RESULT_CANCELED);
		} else if (v == buyButton) {
			// Disabled so a second tap cannot start a second purchase. It is not enabled again on
			// failure, because every error dialog reached from showResultError closes the screen.
			buyButton.setEnabled(false);
			new PurchaseTask().executeEX();
		}
	}

	private void showItem(String balance) {
		// The layout follows the caller's extra, defaulting to portrait, and not the current
		// configuration.
		if (getIntent().getBooleanExtra("isOrientationPortrait", true)) {
			setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_item_info"));
		} else {
			setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_item_info_land"));
		}
		((TextView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_name"))).setText(item.getName());
		((TextView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_detail"))).setText(item.getDetail());
		((TextView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_price"))).setText(
				getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_item_price"), item.getPrice()));
		((TextView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_balance"))).setText(
				getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_balance"), balance));

		// The icon file is iconDir/<itemCode>.png. When it is absent, the image the layout defines
		// stays.
		final String iconPath = getIconPath(itemCode);
		if (new File(iconPath).exists()) {
			((ImageView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_image")))
					.setImageBitmap(BitmapFactory.decodeFile(iconPath));
		}

		buyButton = (Button) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_button_buy"));
		buyButton.setOnClickListener(this);
		backButton = (Button) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_cancel_button"));
		backButton.setOnClickListener(this);
	}

	private class ItemFetchTask extends AsyncTaskEx {

		@Override
		protected Object doInBackground(Object[] params) {
			return WebApiImpl.getItemList(getApplicationContext(), getAccessToken());
		}

		/**
		 * An item code missing from the list counts as JSON_ERROR_OTHERS.
		 */
		@Override
		protected void onPostExecute(Object data) {
			// A screen closed while the request ran ignores the result, so no dialog or layout
			// change reaches a finishing activity.
			if (isActivityClosed()) {
				return;
			}
			final WebApiImpl.Result result = (WebApiImpl.Result) data;
			if (result.getResultCode() != WebApiImpl.WebApiImplResultCode.RESULT_OK) {
				showResultError(result);
				return;
			}
			final ItemListResponse list = (ItemListResponse) result.getData();
			// The loop does not stop at a match, so when codes repeat, the last matching item
			// wins.
			for (final PurchaseItem listed : list.getItems()) {
				if (listed.getItemCode().equals(itemCode)) {
					item = listed;
				}
			}
			// Also reached when the list has no items.
			if (item == null) {
				// The code combines the item list API's group with 0x400 plus the ordinal of
				// JSON_ERROR_OTHERS. Dialog 1206 then closes the screen with RESULT_FINISH_ALL.
				PurchaseErrorCode.setErrorCode(PurchaseErrorCode.createErrorCode(result.getApiType(),
						WebApiImpl.WebApiImplResultCode.JSON_ERROR_OTHERS));
				showDialog(1206);
			} else {
				showItem(list.getBalance());
			}
		}
	}

	private class PurchaseTask extends AsyncTaskEx {

		@Override
		protected Object doInBackground(Object[] params) {
			return WebApiImpl.purchaseItem(getApplicationContext(), getAccessToken(), itemCode);
		}

		@Override
		protected void onPostExecute(Object data) {
			if (isActivityClosed()) {
				return;
			}
			final WebApiImpl.Result result = (WebApiImpl.Result) data;
			if (result.getResultCode() != WebApiImpl.WebApiImplResultCode.RESULT_OK) {
				showResultError(result);
				return;
			}
			// One unit at the item's listed price is tracked before the balance is handed on.
			TrackingUtil.trackPurchaseItem(itemCode, item.getName(), item.getPrice(), 1, ITEM_CURRENCY);

			final Intent intent = new Intent();
			// The reply's balance becomes the coinBalance extra. finishPurchase passes it to
			// PurchaseMain and returns it with RESULT_OK.
			intent.putExtra("coinBalance", ((CoinBalanceResponse) result.getData()).getBalance());
			finishPurchase(intent, null);
		}
	}
}
