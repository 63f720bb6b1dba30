package com.norratro.purchase.googlev3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.norratro.purchase.PurchaseErrorCode;
import com.norratro.purchase.PurchaseTracker;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.TrackingUtil;
import com.norratro.webapi.CoinBalanceResponse;
import com.norratro.webapi.WebApiImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Buys coins through Google Play In-app Billing v3 and has the platform credit them. The coins'
 * owner (access token) and count travel in the purchase's developer payload, so a purchase left
 * unfinished can be finished later by init.
 */
public final class PurchaseInitializer {

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE = "inapp";
	private static final int REQUEST_CODE = 10001;

	private final Context context;
	private final String appId;
	private final InAppBillingV3Listener listener;
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private final IInAppBillingService service;

	private String accessToken;
	private String pageId;
	private String productId;
	private String currency;
	private int price;
	private int coins;

	private PurchaseInitializer(Context context, String appId, InAppBillingV3Listener listener) {
		this.context = context;
		this.appId = appId;
		this.listener = listener;
		service = new IInAppBillingService(context);
	}

	public static PurchaseInitializer create(Context context, String appId,
			InAppBillingV3Listener listener) {
		return new PurchaseInitializer(context, appId, listener);
	}

	/**
	 * Finishes the purchases the store still holds: each is credited by the platform and then
	 * consumed. callback gets {"finished":[purchase data, ...]} on a worker thread.
	 */
	public static void init(Context context, String appId, final ResultCallback callback) {
		final PurchaseInitializer helper = new PurchaseInitializer(context, appId, null);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final JSONArray finished = new JSONArray();
				final JSONObject json = new JSONObject();
				try {
					if (helper.connect() == InAppBillingV3ErrorCode.RESULT_OK) {
						final ArrayList<String> purchases = helper.service.getPurchases(API_VERSION,
								helper.context.getPackageName(), ITEM_TYPE, null)
								.getStringArrayList(IInAppBillingService.INAPP_PURCHASE_DATA_LIST);
						for (final String purchaseData : purchases) {
							final WebApiImpl.Result result = helper.sendReceipt(purchaseData);
							if (result.getResultCode() == WebApiImpl.WebApiImplResultCode.RESULT_OK) {
								helper.consume(purchaseData);
								finished.put(new JSONObject(purchaseData));
							}
						}
					}
					json.put("finished", finished);
				} catch (JSONException e) {
					RuntimeLog.e("PurchaseInitializer.init", e);
				}
				callback.onResult(json.toString());
			}
		}).start();
	}

	/**
	 * option holds the "accessToken" the coins go to. The result reaches onBillingChecked on the
	 * main thread.
	 */
	public void startSetup(Bundle option) {
		accessToken = option.getString("accessToken");
		new Thread(new Runnable() {
			@Override
			public void run() {
				final InAppBillingV3ErrorCode result = connect();
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onBillingChecked(result);
					}
				});
			}
		}).start();
	}

	private InAppBillingV3ErrorCode connect() {
		final int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE);
		RuntimeLog.d("PurchaseInitializer: billing supported response " + response);
		return response == IInAppBillingService.BILLING_RESPONSE_RESULT_OK
				? InAppBillingV3ErrorCode.RESULT_OK : InAppBillingV3ErrorCode.BILLING_UNAVAILABLE;
	}

	/**
	 * Reads the extras "productId", "currency" (both non-empty), "price" and "coins" (decimal
	 * strings; a missing or bad one throws NumberFormatException). False when coins is not
	 * positive, a string is missing or no access token was set up.
	 */
	public boolean setPurchaseData(Intent intent) {
		productId = intent.getStringExtra("productId");
		currency = intent.getStringExtra("currency");
		price = Integer.parseInt(intent.getStringExtra("price"));
		coins = Integer.parseInt(intent.getStringExtra("coins"));
		RuntimeLog.d("setPurchaseData " + productId + " " + price + " " + currency + " " + coins);
		return productId != null && productId.length() != 0 && currency != null
				&& currency.length() != 0 && coins > 0 && accessToken != null && accessToken.length() != 0;
	}

	/**
	 * Social purchases also keep the page the user came from in the payload.
	 */
	public boolean setPurchaseData(Intent intent, String pageId) {
		this.pageId = pageId;
		return setPurchaseData(intent);
	}

	/**
	 * Runs on a worker thread. Opens the store's purchase screen on the activity; its result
	 * comes back through handleActivityResult.
	 */
	public void launchPurchaseFlow(final Activity activity) {
		final JSONObject payload = new JSONObject();
		try {
			payload.put("accessToken", accessToken);
			payload.put("coins", coins);
			payload.put("pageId", pageId);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		final Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), productId,
				ITEM_TYPE, payload.toString());
		if (buy.getInt(IInAppBillingService.RESPONSE_CODE) != IInAppBillingService.BILLING_RESPONSE_RESULT_OK) {
			setUnknownError();
			listener.onDialogAction(InAppBillingV3DialogCode.DIALOG_ID_OTHER_ERROR);
			return;
		}
		final Intent buyIntent = buy.getParcelable(IInAppBillingService.BUY_INTENT);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.startActivityForResult(buyIntent, REQUEST_CODE);
				listener.onProgressHide();
			}
		});
	}

	/**
	 * False for a result that is not the purchase screen's. A paid purchase is credited on a
	 * worker thread; a cancel is reported at once.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE) {
			return false;
		}
		final int response = (data == null) ? IInAppBillingService.BILLING_RESPONSE_RESULT_USER_CANCELED
				: data.getIntExtra(IInAppBillingService.RESPONSE_CODE, IInAppBillingService.BILLING_RESPONSE_RESULT_OK);
		RuntimeLog.d("handleActivityResult " + resultCode + " response " + response);

		if (resultCode == Activity.RESULT_OK && response == IInAppBillingService.BILLING_RESPONSE_RESULT_OK) {
			final String purchaseData = data.getStringExtra(IInAppBillingService.INAPP_PURCHASE_DATA);
			PurchaseStatus.start();
			new Thread(new Runnable() {
				@Override
				public void run() {
					finishPurchase(purchaseData);
				}
			}).start();
		} else if (response == IInAppBillingService.BILLING_RESPONSE_RESULT_USER_CANCELED) {
			listener.onPurchaseCancelled();
		} else {
			setUnknownError();
			listener.onDialogAction(InAppBillingV3DialogCode.DIALOG_ID_OTHER_ERROR);
		}
		return true;
	}

	private void finishPurchase(String purchaseData) {
		final WebApiImpl.Result result;
		try {
			result = sendReceipt(purchaseData);
			if (result.getResultCode() == WebApiImpl.WebApiImplResultCode.RESULT_OK) {
				consume(purchaseData);
			}
		} catch (JSONException e) {
			RuntimeLog.e("purchase data", e);
			setUnknownError();
			PurchaseStatus.reset();
			listener.onDialogAction(InAppBillingV3DialogCode.DIALOG_ID_OTHER_ERROR);
			return;
		}

		switch (result.getResultCode()) {
		case RESULT_OK:
			if (TrackingUtil.isFullTrackPurchaseCoin()) {
				TrackingUtil.trackFullPurchaseCoin(productId, new PurchaseTracker(productId, price, currency),
						coins, coins, currency);
			} else {
				TrackingUtil.trackPurchaseCoin(productId, coins, currency);
			}
			final CoinBalanceResponse reply = (CoinBalanceResponse) result.getData();
			if (PurchaseStatus.finish()) {
				listener.onPurchaseFinished(reply.getBalance(), reply.getIsFreeCoupon());
			}
			return;
		case NETWORK_NOT_CONNECTED:
			PurchaseErrorCode.setErrorCode(PurchaseErrorCode.createErrorCode(result.getApiType(),
					result.getResultCode()));
			listener.onDialogAction(InAppBillingV3DialogCode.DIALOG_ID_CONNECTION_ERROR);
			break;
		case HTTP_CLIENT_ERROR:
		case HTTP_SERVER_ERROR:
		case HTTP_OTHER_RESPONSE_CODE:
			PurchaseErrorCode.setErrorCode(PurchaseErrorCode.createErrorCode(result.getApiType(),
					result.getHttpStatus()));
			listener.onDialogAction(InAppBillingV3DialogCode.DIALOG_ID_COMMNICATION_ERROR);
			break;
		case JSON_RESULT_ERROR:
			PurchaseErrorCode.setErrorCode(PurchaseErrorCode.createErrorCode(result.getApiType(),
					result.getJsonResultCode()));
			listener.onDialogAction(InAppBillingV3DialogCode.DIALOG_ID_OTHER_ERROR_ALL_FINISH);
			break;
		default:
			PurchaseErrorCode.setErrorCode(PurchaseErrorCode.createErrorCode(result.getApiType(),
					result.getResultCode()));
			listener.onDialogAction(InAppBillingV3DialogCode.DIALOG_ID_OTHER_ERROR);
			break;
		}
		PurchaseStatus.reset();
	}

	/**
	 * The store refused or the purchase data could not be read.
	 */
	private static void setUnknownError() {
		PurchaseErrorCode.setErrorCode(PurchaseErrorCode
				.createErrorCode(PurchaseErrorCode.PurchaseInternalErrorDetail.UNKNOWN_ERROR));
	}

	/**
	 * Sends the purchase for the owner and coin count of its payload.
	 */
	private WebApiImpl.Result sendReceipt(String purchaseData) throws JSONException {
		final JSONObject payload = new JSONObject(new JSONObject(purchaseData).getString("developerPayload"));
		return WebApiImpl.sendCoinReceipt(context, payload.getString("accessToken"), appId, purchaseData,
				payload.getInt("coins"));
	}

	private void consume(String purchaseData) throws JSONException {
		service.consumePurchase(API_VERSION, context.getPackageName(),
				new JSONObject(purchaseData).getString("purchaseToken"));
	}

	/**
	 * Drops a setup result not yet delivered.
	 */
	public void dispose() {
		uiHandler.removeCallbacksAndMessages(null);
	}
}
