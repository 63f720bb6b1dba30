/*
 * Runs one in-app billing purchase and returns its result to the calling activity. onCreate checks
 * the restored state and the caller, picks a layout from the "isSocial" extra, resolves appId and
 * accessToken, and starts PurchaseInitializer setup with a BillingListener. A successful setup
 * check validates the purchase extras and calls runPurchase, which launches the store flow on a
 * worker thread. The store result comes back through onActivityResult to the helper, which arms a
 * 60-second timeout. Listener callbacks then finish with a result, cancel, or show numbered error
 * dialogs, and finishWithCode and finishWithResult both stop the timeout.
 */
package com.norratro.purchase;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import com.norratro.GgeeSdk;
import com.norratro.purchase.googlev3.InAppBillingV3DialogCode;
import com.norratro.purchase.googlev3.InAppBillingV3ErrorCode;
import com.norratro.purchase.googlev3.InAppBillingV3Listener;
import com.norratro.purchase.googlev3.PurchaseInitializer;
import com.norratro.purchase.googlev3.PurchaseStatus;
import com.norratro.service.ServiceConfig;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.ServiceUrlUtil;
import com.norratro.utils.service.TrackingUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class InAppBillingV3Activity extends PurchaseActivityBase {

	/**
	 * Single-thread scheduler that holds the pending ResponseTimeoutTask; it is replaced whenever
	 * a timer starts and is shut down by cancelResponseTimer.
	 */
	private ScheduledExecutorService responseTimer;

	/**
	 * Read from the "isSocial" extra in onCreate; it selects the frameless layout, hides the
	 * progress text and makes checkPurchaseIntent pass a page URL to setPurchaseData.
	 */
	private boolean isSocial;

	/**
	 * Keeps onActivityResult from arming more than one timeout; it is cleared by the timeout task
	 * and by cancelResponseTimer.
	 */
	private boolean timerStarted = false;

	/**
	 * Created in onCreate and nulled in onDestroy; the null checks elsewhere exist because
	 * onCreate can finish before it is assigned.
	 */
	private PurchaseInitializer billingHelper;

	/**
	 * Restored from "keyIsFirst" and defaults to true. In social mode a false value makes
	 * runPurchase close as cancelled.
	 */
	private boolean isFirst = true;

	@Override
	public String getPagePath() {
		return "purchase/in_app_billing";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RuntimeLog.v("onCreate()");

		TrackingUtil.trackEvent("iabv3_create");

		// 保存状態が不正な場合は終了する
		if (!checkInstanceState(savedInstanceState)) {
			RuntimeLog.w("onCreate() FATAL ERROR OCCURRED! -> finish()");
			finish();

			TrackingUtil.trackEvent("iabv3_create_restart");
		} else {
			if (savedInstanceState != null) {
				isFirst = savedInstanceState.getBoolean("keyIsFirst", true);
			}

			// getCallingActivity is non-null only when the activity was started for a result, so a
			// plain start takes the else branch and finishes.
			ComponentName intentFrom = this.getCallingActivity();
			if (intentFrom != null) {
				RuntimeLog.v("onCreate() getCallingActivity():" + intentFrom);

				// Any caller class other than ChargeCoinActivity counts as direct; for those the
				// shared error code is cleared here.
				setDirectStarted(!ChargeCoinActivity.class.getName().equals(
						intentFrom.getClassName()));
				RuntimeLog.v("onCreate() isDirectStarted():" + isDirectStarted());
				if (isDirectStarted()) {
					// GAEコンソールを経由しない呼び出し
					PurchaseErrorCode.resetErrorCode();
				}

				isSocial = this.getIntent().getBooleanExtra("isSocial", false);
				if (isSocial) {
					RuntimeLog.v("setContentView : Social");
					setContentView(GgeeSdk
							.getInstance()
							.getResourceId("R.layout.ggee_purchase_wait_no_frame"));
				} else {
					RuntimeLog.v("setContentView : Console");
					setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_wait"));
				}

				// An appId already held by the base class wins; the Intent extra is used only when
				// it is empty, and a missing extra finishes before the helper exists.
				if (getAppId() == null || getAppId().length() == 0) {
					// appIdが未設定ならIntentから取得する
					final String intentAppId = this.getIntent().getStringExtra("appId");
					if (intentAppId == null) {
						this.finish();

						TrackingUtil.trackEvent("iabv3_create_appid");
						return;
					}
					setAppId(intentAppId);
				}
				// The Intent "accessToken" is the user the coins go to; the token held from earlier
				// is used only when the Intent has none. With none at all the purchase extras'
				// check fails later, so the store is not opened.
				final String intentToken = this.getIntent().getStringExtra("accessToken");
				if (intentToken != null && intentToken.length() > 0) {
					setAccessToken(intentToken);
				}

				try {
					// Any exception from create or startSetup is logged, tracked and ends the
					// activity; a setup that starts reports back later through onBillingChecked.
					billingHelper = PurchaseInitializer.create(getApplicationContext(), getAppId(),
							new BillingListener());
					billingHelper.startSetup(getSetupOption());
				} catch (Exception e) {
					RuntimeLog.e("InAppBilling Initialize fail:", e);

					TrackingUtil.trackEvent("iabv3_create_fail_init");
					finish();
				}
			} else {
				RuntimeLog.w("onCreate() FATAL ERROR OCCURRED! -> finish()");
				finish();

				TrackingUtil.trackEvent("iabv3_create_direct");

			}
		}
	}

	@Override
	public void onResume() {
		RuntimeLog.v("onResume()");

		super.onResume();
	}

	@Override
	public void onRestart() {
		RuntimeLog.v("onRestart()");

		super.onRestart();
	}

	@Override
	public void onDestroy() {
		RuntimeLog.v("onDestroy()");
		super.onDestroy();

		// An IllegalStateException from dispose is ignored, and finally always clears the field so
		// later callbacks skip the helper.
		try {
			if (billingHelper != null) {
				billingHelper.dispose();
			}
		} catch (IllegalStateException e) {

		} finally {
			billingHelper = null;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		RuntimeLog.v("onActivityResult(" + requestCode + ","
				+ resultCode + "," + data);

		showProgress();

		// Pass on the activity result to the helper for handling
		if (billingHelper != null
				&& !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves
			super.onActivityResult(requestCode, resultCode, data);

		} else {

			// Reached when the helper handled the result and also when billingHelper is null; only
			// the first such result arms the 60-second timeout, and a later finish or cancel stops
			// it.
			if (!timerStarted) {
				timerStarted = true;
				// A leftover executor is shut down before a new one replaces it, so its thread
				// does not keep running.
				if (responseTimer != null && !responseTimer.isShutdown()) {
					responseTimer.shutdownNow();
				}

				try {
					RuntimeLog.v("Start response timer.");
					responseTimer = Executors
							.newSingleThreadScheduledExecutor();
					responseTimer.schedule(new ResponseTimeoutTask(), 60,
							TimeUnit.SECONDS);
				} catch (Exception e) {
					RuntimeLog.d("fial ", e);
				}
			}

			RuntimeLog.v("onActivityResult handled by IABUtil.");
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Every key event, back included, is consumed, so the user cannot leave mid-purchase; the
		// activity closes only through listener callbacks or dialogs.
		return true;
	}

	/**
	 * Scheduled as a plain task on responseTimer and never started as a thread, so its UI work has
	 * to be posted to uiHandler.
	 */
	private class ResponseTimeoutTask extends Thread {

		@Override
		public void run() {
			RuntimeLog.v("ActivityFinishTask: Time out.");

			InAppBillingV3Activity.this.timerStarted = false;

			uiHandler.post(new Runnable() {

				@Override
				public void run() {

					PurchaseStatus.reset();
					showErrorDialog(1203);

				}
			});
		}

	}

	/**
	 * Most callbacks post to uiHandler; onBillingChecked and onProgressHide run directly on
	 * whatever thread the helper calls them from.
	 */
	private class BillingListener implements InAppBillingV3Listener {

		@Override
		public void onBillingChecked(final InAppBillingV3ErrorCode result) {
			RuntimeLog.v("OnFinishCheckBillingSupport:" + result.toString());

			// NullPointerException and IllegalArgumentException from the extras check are handled
			// like a false result: EXTRA_INVALD and dialog 1006. A non-OK setup shows 1006 without
			// setting a code.
			if (result == InAppBillingV3ErrorCode.RESULT_OK) {
				try {
					if (!checkPurchaseIntent(getIntent(), isSocial)) {
						// 失敗
						PurchaseErrorCode
								.setErrorCode(PurchaseErrorCode
										.createErrorCode(PurchaseErrorCode.PurchaseInternalErrorDetail.EXTRA_INVALD));
						showErrorDialog(1006);
					} else {
						//ダイアログを閉じる
						if (dialog != null) {
							dialog.cancel();
							dialog.dismiss();
							dialogId = -1;
						}

						runPurchase();
					}
				} catch (NullPointerException e) {
					PurchaseErrorCode
							.setErrorCode(PurchaseErrorCode
									.createErrorCode(PurchaseErrorCode.PurchaseInternalErrorDetail.EXTRA_INVALD));
					showErrorDialog(1006);

				} catch (IllegalArgumentException e) {
					PurchaseErrorCode
							.setErrorCode(PurchaseErrorCode
									.createErrorCode(PurchaseErrorCode.PurchaseInternalErrorDetail.EXTRA_INVALD));
					showErrorDialog(1006);
				}
			} else {
				showErrorDialog(1006);
			}

		}

		@Override
		public void onPurchaseCancelled() {
			RuntimeLog.v("OnCancelPurchase");

			TrackingUtil.trackEvent("iabv3_cancel");

			uiHandler.post(new Runnable() {
				public void run() {
					finishWithCode(RESULT_CANCELED);
				}
			});
		}

		@Override
		public void onPurchaseFinished(final String balance,
				final String isFreeCoupon) {
			RuntimeLog.v("onFinishPurchase");

			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent();
					intent.putExtra("coinBalance", balance);

					TrackingUtil.trackEvent("iabv3_finish");
					
					// The timer is stopped before finishing, so the timeout cannot show dialog
					// 1203 after a completed purchase.
					cancelResponseTimer();
					finishPurchase(intent, isFreeCoupon);
				}
			});

		}

		@Override
		public void onDialogAction(final InAppBillingV3DialogCode dialog) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// A dialog code not listed here shows nothing.
					switch (dialog) {
					case DIALOG_ID_CONNECTION_ERROR:
						showErrorDialog(1001);
						break;
					case DIALOG_ID_OTHER_ERROR:
						showErrorDialog(1006);
						break;
					case DIALOG_ID_OTHER_ERROR_ALL_FINISH:
						showErrorDialog(1206);
						break;
					case DIALOG_ID_COMMNICATION_ERROR:
						showErrorDialog(1000);
						break;
					}
				}
			});
		}

		@Override
		public void onProgressHide() {
			hideProgress();
		}
	}

	/**
	 * shutdownNow drops the pending timeout task, and resetting the flag lets a later
	 * onActivityResult arm a fresh timer.
	 */
	private void cancelResponseTimer() {
		if (responseTimer != null && !responseTimer.isShutdown()) {
			responseTimer.shutdownNow();
		}
		timerStarted = false;
	}

	protected void runPurchase() {
		RuntimeLog.v("runPurchase()");

		final Activity activity = this;
		new Thread(new Runnable() {

			@Override
			public void run() {

				// ソーシャルで初回でない場合は処理中ダイアログを閉じてキャンセル扱いにする
				if (isSocial && !isFirst) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							dismissProcessingDialog();
							TrackingUtil.trackEvent("iabv3_cancel");
							finishWithCode(RESULT_CANCELED);
						}
					});
				}

				try {
					// Runs on a worker thread, so a RuntimeException records EXTRA_INVALD and
					// posts dialog 1006 to the UI thread.
					billingHelper.launchPurchaseFlow(activity);
				} catch (RuntimeException e) {
					PurchaseErrorCode
							.setErrorCode(PurchaseErrorCode
									.createErrorCode(PurchaseErrorCode.PurchaseInternalErrorDetail.EXTRA_INVALD));
					uiHandler.post(new Runnable() {

						@Override
						public void run() {
							showErrorDialog(1006);
						}
					});
				}

			}
		}).start();

	}

	protected boolean checkPurchaseIntent(Intent intent, boolean isSocial) {
		boolean ret = false;
		// Social mode builds a page URL from the server URL plus "game/" after initializing
		// ServiceUrlUtil; exceptions from setPurchaseData reach onBillingChecked's catch blocks.
		if (isSocial) {
			ServiceUrlUtil.init(getApplicationContext());
			String pageId = ServiceUrlUtil.buildUrl(getApplicationContext(), ServiceConfig.getServerUrl() + "game/",
					true, true);
			ret = billingHelper.setPurchaseData(intent, pageId);
		} else {
			ret = billingHelper.setPurchaseData(intent);
		}
		return ret;
	}

	private void showErrorDialog(int dialogid) {
		// Logs the current error code in hex, e.g. 26 becomes "errorCode=0x1a", before showing the
		// dialog.
		TrackingUtil.trackEvent("iabv3_error", String.format("errorCode=0x%1$x", PurchaseErrorCode.getErrorCode()));
		showDialog(dialogid);
	}

	protected void showProgress() {
		// Both views are looked up without null checks, so the progress bar must exist in both
		// layouts and the text view in the console layout.
		findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_progressbar"))
				.setVisibility(View.VISIBLE);

		//Socialのときはテキストを表示しない
		if (!isSocial) {
			findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_progressbar_txt"))
					.setVisibility(View.VISIBLE);
		}
	}

	protected void hideProgress() {
		findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_progressbar"))
				.setVisibility(View.INVISIBLE);

		//Socialのときはテキストを表示しない
		if (!isSocial) {
			findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_progressbar_txt"))
					.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void finishWithCode(int code) {
		// The timer is stopped first so a pending timeout cannot open a dialog on a finishing
		// activity.
		cancelResponseTimer();

		super.finishWithCode(code);
	}

	@Override
	public void finishWithResult(int code, Intent returnIntent) {
		cancelResponseTimer();

		super.finishWithResult(code, returnIntent);
	}

	// 最後に生成したダイアログ
	private Dialog dialog = null;

	/**
	 * Built during construction on the main thread, so posted runnables run on the UI thread.
	 */
	private Handler uiHandler = new Handler();

	@Override
	public Dialog onCreateDialog(int id) {
		// Only non-null dialogs replace the recorded one, which onBillingChecked closes before
		// purchasing.
		Dialog d = super.onCreateDialog(id);
		if (d != null) {
			dialog = d;
		}
		return d;
	}
}
