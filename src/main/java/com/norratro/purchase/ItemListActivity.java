/*
 * Shows the list of purchasable items with the coin balance and opens item details on a tap.
 * onCreate checks the restored state and the caller, shows a wait layout and reads token, icon
 * directory, service id and appId from the Intent. loadFromIntent then starts one of two tasks:
 * ItemListFetchTask gets list and balance from the web API, while ItemListJsonTask parses list
 * JSON passed in the Intent and fetches only the balance. Either task calls showItemList on
 * success, or sets PurchaseErrorCode and shows a numbered dialog. Item taps start ItemInfoActivity
 * for a result, and a balance listener registered with PurchaseMain keeps the balance text current
 * until onDestroy.
 */
package com.norratro.purchase;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.norratro.GgeeSdk;
import com.norratro.utils.android.AsyncTaskEx;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.webapi.CoinBalanceResponse;
import com.norratro.webapi.ItemListJsonResponse;
import com.norratro.webapi.ItemListResponse;
import com.norratro.webapi.JsonResponse;
import com.norratro.webapi.PurchaseItem;
import com.norratro.webapi.WebApiImpl;

import java.util.ArrayList;

import org.json.JSONException;

public class ItemListActivity extends PurchaseActivityBase implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Written by whichever load task ran and read by showItemList; balance is also replaced by
	 * balanceListener.
	 */
	private ArrayList<PurchaseItem> items;
	private String balance;
	/**
	 * Set true at the very start of onCreate, even when the activity then finishes, and false in
	 * onDestroy.
	 */
	static boolean isActive = false;
	/**
	 * Null until showItemList inflates the list layout, which is why setClickableEnabled
	 * null-checks both views.
	 */
	private Button cancelButton;
	private TextView termsView;
	/**
	 * Main-thread handler used for the delayed re-enable after clicks and for balance updates.
	 */
	private Handler handler = new Handler();

	@Override
	public String getPagePath() {
		return "purchase/itemlist";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		isActive = true;
		super.onCreate(savedInstanceState);
		if(!checkInstanceState(savedInstanceState)){
			RuntimeLog.d("onCreate() FATAL ERROR OCCURRED! -> finish()");
			finish();
		}else{
			ComponentName intentFrom = this.getCallingActivity();
			RuntimeLog.d("onCreate() getCallingActivity():"+intentFrom);
			
			// A plain start with no caller cannot return a result, so the list finishes at once.
			if(intentFrom == null){
				RuntimeLog.d("onCreate() FATAL ERROR OCCURRED! -> finish()");
				finish();
			}else{
				setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_wait"));
				PurchaseErrorCode.resetErrorCode();


				// When the Intent is incomplete the list finishes with ARGUMENT_ERROR; the balance
				// listener is still registered below and is cleared in onDestroy.
				if (!this.loadFromIntent(this.getIntent())) {
					PurchaseErrorCode
							.setErrorCode(PurchaseErrorCode
									.createErrorCode(PurchaseErrorCode.PurchaseRpkCallingArgErrorDetail.ARGUMENT_ERROR));
					finish();
				}
				PurchaseMain.getInstance().setBalanceListener(this.balanceListener);
			}
			
		}
	}

	@Override
	public void onDestroy() {
		RuntimeLog.d("onDestroy()");
		super.onDestroy();

		// 残高リスナーを解除
		PurchaseMain.getInstance().setBalanceListener(null);

		isActive = false;

	}

	@Override
	public void onClick(View v) {
		// Both views stay disabled for 1500 ms after any click, so a quick double tap cannot fire
		// twice.
		setClickableEnabled(false);

		if (v == cancelButton) {
			this.finish();
		} else if (v == termsView) {
			hideContent(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_all")));
			openTerms(false);
		}

		// The worker thread only schedules; the re-enable runs on the UI thread through handler.
		new Thread(new Runnable() {

			@Override
			public void run() {
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						setClickableEnabled(true);
					}
				}, 1500);

			}
		}).start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The list is disabled as well, so a second row tap cannot open another detail screen
		// within the 1500 ms window.
		final ListView listView = (ListView) parent;

		setClickableEnabled(false);

		//リストもクリックされないようにする
		listView.setEnabled(false);

		String itemCode = ((PurchaseItem) parent.getItemAtPosition(position))
				.getItemCode();
		openItemInfo(itemCode);

		new Thread(new Runnable() {

			@Override
			public void run() {
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						setClickableEnabled(true);
						listView.setEnabled(true);
						
					}
				}, 1500);

			}
		}).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles the ItemInfoActivity result: OK and RESULT_FINISH_ALL close the list,
		// RESULT_ERROR shows dialog 1206, and anything else, e.g. a cancel, shows the content
		// again.
		switch (resultCode) {
		case RESULT_OK:
			finish();
			break;
		case RESULT_FINISH_ALL:
			finish();
			break;
		case RESULT_ERROR:
			showDialog(1206);
			break;
		default:
			showContent(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_all")));
			break;
		}
	}

	/**
	 * Needs items to be non-empty, which both tasks check before calling. Icon paths are built in
	 * list order so adapter positions line up with items.
	 */
	protected void showItemList() {
		if (isOrientationPortrait()) {
			setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_item_list"));
		} else {
			setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_item_list_land"));
		}

		final ArrayList<String> iconPaths = new ArrayList<String>();
		for (final PurchaseItem item : items) {
			iconPaths.add(getIconPath(item.getItemCode()));
		}

		final ListView listView = (ListView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_list_view"));
		listView.setAdapter(new ItemListArrayAdapter(this, items, iconPaths));
		listView.setOnItemClickListener(this);

		((TextView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_balance"))).setText(String
				.format(getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_balance")), balance));

		cancelButton = (Button) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_cancel_button"));
		cancelButton.setOnClickListener(this);

		termsView = (TextView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_terms"));
		termsView.setOnClickListener(this);
	}

	/**
	 * Covers only the cancel button and terms link; onItemClick disables and re-enables the
	 * ListView itself.
	 */
	private void setClickableEnabled(boolean enabled) {

		RuntimeLog.d("clickableViewsSetEnabled() enabled:" + enabled);

		if (cancelButton != null) {
			cancelButton.setEnabled(enabled);
		}
		if (termsView != null) {
			termsView.setEnabled(enabled);
		}
	}

	/**
	 * The content is hidden before the launch, and onActivityResult's default branch shows it
	 * again.
	 */
	private void openItemInfo(final String itemCode) {
		hideContent(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_all")));

		final Intent itemInfoIntent = new Intent(this.getApplicationContext(),
				ItemInfoActivity.class);
		itemInfoIntent.putExtra("itemCode", itemCode);
		itemInfoIntent.putExtra("appId", this.getAppId());
		itemInfoIntent.putExtra("isOrientationPortrait",this.isOrientationPortrait());
		this.startActivityForResult(itemInfoIntent, 0);
	}

	/**
	 * All four values are required, with -1 standing for a missing service id; e.g. no "serviceId"
	 * extra gives -1 and a false return. A true return only means a task was started.
	 */
	private boolean loadFromIntent(Intent intent) {

		if (intent == null) {
			RuntimeLog.e("getIntent() is null");
			return false;
		}

		this.setAccessToken(intent
				.getStringExtra("accessToken"));
		this.setIconDir(intent.getStringExtra("iconDir"));
		this.setServiceId(intent.getIntExtra("serviceId", -1));
		this.setAppId(intent.getStringExtra("appId"));

		if ((this.getAccessToken() == null || this.getAccessToken().length() == 0)
				|| (this.getIconDir() == null || this.getIconDir().length() == 0)
				|| (-1 == this.getServiceId()) || (this.getAppId() == null || this.getAppId().length() == 0)) {
			RuntimeLog.e("Some extracted data is empty.");
			return false;
		}

		if (!intent.hasExtra("itemListJson")) {
			// No JSON, so we fetch WebAPI as usual.
			new ItemListFetchTask().executeEX(new Void[0]);
		} else {
			// Using the JSON.
			final String itemListJson = intent
					.getStringExtra("itemListJson");

			// The key is present but empty, so it counts as bad input and no task starts.
			if (itemListJson == null || itemListJson.length() == 0) {
				RuntimeLog.e("Extracted itemListJson is empty.");
				return false;
			}

			new ItemListJsonTask().executeEX(new String[] { itemListJson });
		}

		return true;
	}

	/**
	 * Loads list and balance in one web call; the handler below runs on the UI thread.
	 */
	private class ItemListFetchTask extends AsyncTaskEx {

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchItemList((Void[])params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onItemListFetched((WebApiImpl.Result)result);
		}

		protected WebApiImpl.Result fetchItemList(
				Void... args) {

			return WebApiImpl.getItemList(ItemListActivity.this
					.getApplicationContext(), getAccessToken());

		}

		protected void onItemListFetched(
				WebApiImpl.Result result) {

			// Results that arrive after the activity has closed are dropped.
			if (isActivityClosed()) {
				return;
			}
			
			if (result == null) {
				PurchaseErrorCode
						.setErrorCode(PurchaseErrorCode
								.createErrorCode(PurchaseErrorCode.PurchaseInternalErrorDetail.UNKNOWN_ERROR));
				showDialog(1206);
			} else {
				RuntimeLog.d("GetItemListTask: result=" + result.getResultCode());

				final ItemListResponse itemListData = ((ItemListResponse) result
						.getData());

				// HTTP failures record the HTTP status and show 1000; a JSON result error records
				// the server code and shows 1206; other codes go to showWebApiError.
				switch (result.getResultCode()) {
				case RESULT_OK:
					items = itemListData.getItems();
					balance = itemListData.getBalance();
					// Success still needs a non-empty list and balance; otherwise
					// JSON_ERROR_OTHERS is recorded and dialog 1206 shown.
					if (!(items == null || items.isEmpty())
							&& (balance != null && balance.length() != 0)) {

						showItemList();
					} else {
						RuntimeLog
								.d("GetItemListTask: Some JSON elements are empty. ");

						PurchaseErrorCode
								.setErrorCode(PurchaseErrorCode
										.createErrorCode(result.getApiType(),
												WebApiImpl.WebApiImplResultCode.JSON_ERROR_OTHERS));
						showDialog(1206);
					}
					break;
				case HTTP_CLIENT_ERROR:
				case HTTP_SERVER_ERROR:
				case HTTP_OTHER_RESPONSE_CODE:
					PurchaseErrorCode.setErrorCode(PurchaseErrorCode.createErrorCode(
							result.getApiType(),
							result.getHttpStatus()));
					showDialog(1000);
					break;
				case JSON_RESULT_ERROR:
					PurchaseErrorCode.setErrorCode(PurchaseErrorCode.createErrorCode(
							result.getApiType(),
							result.getJsonResultCode()));
					showDialog(1206);
					break;
				default:
					showWebApiError(
							result
									.getApiType(),
							result.getResultCode());
					break;
				}

			}

		}

	}

	/**
	 * jsonError and jsonResponse are set by parseItemList and read in onItemListLoaded.
	 */
	private class ItemListJsonTask extends AsyncTaskEx {
		boolean jsonError = false;
		JsonResponse jsonResponse;

		@Override
		protected Object doInBackground(Object[] params) {
			return parseItemList((String[])params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onItemListLoaded((WebApiImpl.Result)result);
		}

		protected WebApiImpl.Result parseItemList(
				String... itemListJson) {

			// Only the first parameter is used; loadFromIntent passes exactly one string.
			String json = itemListJson[0];

			try {
				jsonResponse = new ItemListJsonResponse(
						json);
				jsonResponse.parse();
				items = ((ItemListJsonResponse) jsonResponse).getItems();

				if (items == null || items.isEmpty()) {
					jsonError = true;
				}
			} catch (JSONException e) {
				jsonError = true;
			}

			// A parse error or empty list returns null without any network call; otherwise the
			// balance comes from a separate coin-balance request.
			return jsonError ? null : WebApiImpl.getCoinBalance(
					getApplicationContext(), getAccessToken());

		}

		protected void onItemListLoaded(WebApiImpl.Result result) {

			if (isActivityClosed()) {
				return;
			}
			
			// jsonError is checked first because result is also null in that case;
			// ARGUMENT_JSON_ERROR separates bad caller JSON from web failures.
			if (jsonError) {
				PurchaseErrorCode
						.setErrorCode(PurchaseErrorCode
								.createErrorCode(PurchaseErrorCode.PurchaseRpkCallingArgErrorDetail.ARGUMENT_JSON_ERROR));
				showDialog(1206);
			} else {
				if (result == null) {
					PurchaseErrorCode
							.setErrorCode(PurchaseErrorCode
									.createErrorCode(PurchaseErrorCode.PurchaseInternalErrorDetail.UNKNOWN_ERROR));
					showDialog(1206);
				} else {
					RuntimeLog.d("GetItemListLocalTask: result=" + result.getResultCode());

					// Maps codes the same way as ItemListFetchTask, except that only the balance
					// is checked on success.
					switch (result.getResultCode()) {
					case RESULT_OK:
						balance = ((CoinBalanceResponse) result
								.getData()).getBalance();
						if (balance == null || balance.length() == 0) {
							RuntimeLog
									.d("GetItemListLocalTask:The coin balance of JSON elements is empty.");

							PurchaseErrorCode
									.setErrorCode(PurchaseErrorCode
											.createErrorCode(result.getApiType(),
													WebApiImpl.WebApiImplResultCode.JSON_ERROR_OTHERS));
							showDialog(1206);
						} else {
							showItemList();
						}
						break;
					case HTTP_CLIENT_ERROR:
					case HTTP_SERVER_ERROR:
					case HTTP_OTHER_RESPONSE_CODE:
						PurchaseErrorCode.setErrorCode(PurchaseErrorCode.createErrorCode(
								result.getApiType(),
								result.getHttpStatus()));
						showDialog(1000);
						break;
					case JSON_RESULT_ERROR:
						PurchaseErrorCode.setErrorCode(PurchaseErrorCode.createErrorCode(
								result.getApiType(),
								result.getJsonResultCode()));
						showDialog(1206);
						break;
					default:
						showWebApiError(
								result
										.getApiType(),
								result.getResultCode());
						break;
					}
				}

			}
		}

	}

	/**
	 * The balance text is updated through handler so the view changes on the UI thread.
	 */
	private PurchaseMain.BalanceListener balanceListener = new PurchaseMain.BalanceListener() {

		@Override
		public void onBalanceChanged(final String lastBalance) {

			handler.post(new Runnable() {

				@Override
				public void run() {
					balance = lastBalance;
					((TextView) findViewById(GgeeSdk
							.getInstance().getResourceId("R.id.ggee_balance")))
							.setText(String.format(
									getString(GgeeSdk
											.getInstance()
											.getResourceId(
													"R.string.ggee_balance")),
									balance));
				}

			});

		}

	};
}
