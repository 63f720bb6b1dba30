package com.norratro.purchase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.norratro.GgeeSdk;
import com.norratro.GgeeTrackBase;
import com.norratro.service.ServiceManager;
import com.norratro.utils.android.DialogUtil;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.ServiceUrlUtil;
import com.norratro.webapi.WebApiImpl;

import java.io.File;

/**
 * Base of the purchase screens. appId, accessToken, iconDir and serviceId are shared by all of
 * them (the item list sets them, the screens it opens read them) and survive a restart through
 * the saved state. Error dialogs 1000, 1001, 1006, 1203 and 1206 close the screen with a result
 * code the caller reads: RESULT_FINISH_ALL for 1206, RESULT_ERROR for the others.
 */
public abstract class PurchaseActivityBase extends GgeeTrackBase {

	/**
	 * The caller closes as well (ItemListActivity finishes on it).
	 */
	public static final int RESULT_FINISH_ALL = 1;
	/**
	 * The caller shows error dialog 1206 (ItemListActivity does).
	 */
	public static final int RESULT_ERROR = 2;

	private static final int REQUEST_TERMS = 100;

	private static final String KEY_APP_ID = "keyAppId";
	private static final String KEY_ACCESS_TOKEN = "keyAccessToken";
	private static final String KEY_ICON_DIR = "keyIconDir";
	private static final String KEY_SERVICE_ID = "keyServiceId";
	private static final String KEY_IS_FIRST = "keyIsFirst";

	private static String appId;
	private static String accessToken;
	private static String iconDir;
	private static int serviceId = -1;

	private boolean directStarted = false;

	/**
	 * The id of the dialog last created by onCreateDialog and not yet dismissed; -1 for none.
	 */
	protected int dialogId = -1;

	protected static String getAppId() {
		return appId;
	}

	protected static void setAppId(String id) {
		appId = id;
	}

	protected static String getAccessToken() {
		return accessToken;
	}

	protected static void setAccessToken(String token) {
		accessToken = token;
	}

	protected static String getIconDir() {
		return iconDir;
	}

	protected static void setIconDir(String dir) {
		iconDir = dir;
	}

	protected static int getServiceId() {
		return serviceId;
	}

	protected static void setServiceId(int id) {
		serviceId = id;
	}

	protected boolean isDirectStarted() {
		return directStarted;
	}

	protected void setDirectStarted(boolean direct) {
		directStarted = direct;
	}

	/**
	 * A fresh start is valid. A restart is valid only with the state saved by onSaveInstanceState,
	 * which also restores the shared data.
	 */
	protected boolean checkInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			return true;
		}
		if (!savedInstanceState.containsKey(KEY_APP_ID)) {
			return false;
		}
		appId = savedInstanceState.getString(KEY_APP_ID);
		accessToken = savedInstanceState.getString(KEY_ACCESS_TOKEN);
		iconDir = savedInstanceState.getString(KEY_ICON_DIR);
		serviceId = savedInstanceState.getInt(KEY_SERVICE_ID, -1);
		return true;
	}

	/**
	 * A screen created again from this state is not on its first run.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_APP_ID, appId);
		outState.putString(KEY_ACCESS_TOKEN, accessToken);
		outState.putString(KEY_ICON_DIR, iconDir);
		outState.putInt(KEY_SERVICE_ID, serviceId);
		outState.putBoolean(KEY_IS_FIRST, false);
	}

	/**
	 * What the billing setup needs of the shared data: the access token the coins go to.
	 */
	protected Bundle getSetupOption() {
		final Bundle option = new Bundle();
		option.putString("accessToken", accessToken);
		return option;
	}

	@Override
	public Dialog onCreateDialog(int id) {
		final String message;
		switch (id) {
		case 1000:
			message = "R.string.ggee_error_dialog_msg_comm_error";
			break;
		case 1001:
			message = "R.string.ggee_error_dialog_msg_conn_error";
			break;
		case 1203:
			message = "R.string.ggee_error_dialog_msg_in_app_billing_time_out";
			break;
		case 1006:
		case 1206:
			message = "R.string.ggee_error_dialog_msg_other_error";
			break;
		default:
			return super.onCreateDialog(id);
		}
		final int resultCode = (id == 1206) ? RESULT_FINISH_ALL : RESULT_ERROR;

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(GgeeSdk.getInstance().getResourceId(message));
		builder.setCancelable(false);
		builder.setPositiveButton(GgeeSdk.getInstance().getResourceId("R.string.ggee_button_ok"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialogId = -1;
						finishWithCode(resultCode);
					}
				});
		DialogUtil.setInvalidSearchButton(builder);
		dialogId = id;
		RuntimeLog.d("onCreateDialog(" + id + ") errorCode:" + PurchaseErrorCode.getErrorCode());
		return builder.create();
	}

	public void finishWithCode(int code) {
		setResult(code);
		finish();
	}

	public void finishWithResult(int code, Intent returnIntent) {
		setResult(code, returnIntent);
		finish();
	}

	/**
	 * Tells PurchaseMain's listener the new "coinBalance" of the intent and returns it with
	 * RESULT_OK.
	 */
	protected void finishPurchase(Intent intent, String isFreeCoupon) {
		intent.putExtra("isFreeCoupon", isFreeCoupon);
		PurchaseMain.getInstance().changeBalance(intent.getStringExtra("coinBalance"));
		finishWithResult(RESULT_OK, intent);
	}

	protected void dismissProcessingDialog() {
		if (dialogId != -1) {
			removeDialog(dialogId);
			dialogId = -1;
		}
	}

	protected boolean isOrientationPortrait() {
		return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
	}

	protected void hideContent(View content) {
		content.setVisibility(View.INVISIBLE);
	}

	protected void showContent(View content) {
		content.setVisibility(View.VISIBLE);
	}

	/**
	 * Opens the terms page for a result, so the screen's onActivityResult shows its content again
	 * on return. withAppInfo adds the app's ids to the page URL.
	 */
	protected void openTerms(boolean withAppInfo) {
		ServiceUrlUtil.init(getApplicationContext());
		final String url = ServiceUrlUtil.buildUrl(getApplicationContext(),
				ServiceManager.getInstance().get().getTermsUrl(), withAppInfo, true);
		startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), REQUEST_TERMS);
	}

	protected String getIconPath(String itemCode) {
		return new File(iconDir, itemCode + ".png").getPath();
	}

	/**
	 * Records the error of a web API result and shows dialog 1001 when offline, else 1206.
	 */
	protected void showWebApiError(WebApiImpl.ApiType apiType,
			WebApiImpl.WebApiImplResultCode resultCode) {
		PurchaseErrorCode.setErrorCode(PurchaseErrorCode.createErrorCode(apiType, resultCode));
		if (resultCode == WebApiImpl.WebApiImplResultCode.NETWORK_NOT_CONNECTED) {
			showDialog(1001);
		} else {
			showDialog(1206);
		}
	}

	/**
	 * For a result that is not RESULT_OK: HTTP failures record the HTTP status and show dialog
	 * 1000, a failure reply records its error code and shows 1206, the rest go to showWebApiError.
	 */
	protected void showResultError(WebApiImpl.Result result) {
		switch (result.getResultCode()) {
		case HTTP_CLIENT_ERROR:
		case HTTP_SERVER_ERROR:
		case HTTP_OTHER_RESPONSE_CODE:
			PurchaseErrorCode.setErrorCode(PurchaseErrorCode.createErrorCode(result.getApiType(),
					result.getHttpStatus()));
			showDialog(1000);
			break;
		case JSON_RESULT_ERROR:
			PurchaseErrorCode.setErrorCode(PurchaseErrorCode.createErrorCode(result.getApiType(),
					result.getJsonResultCode()));
			showDialog(1206);
			break;
		default:
			showWebApiError(result.getApiType(), result.getResultCode());
			break;
		}
	}

	protected boolean isActivityClosed() {
		return isFinishing();
	}
}
