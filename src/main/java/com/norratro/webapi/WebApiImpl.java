package com.norratro.webapi;

import android.content.Context;
import android.net.ConnectivityManager;

import com.norratro.service.ServerEnvironment;
import com.norratro.service.ServiceManager;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.UserAgentProvider;

import org.json.JSONException;

/**
 * The purchase APIs of the platform. Each call runs on the caller's thread (never the main one)
 * and returns a Result whose data is the parsed reply when the result code is RESULT_OK.
 */
public final class WebApiImpl {

	private static final String API_PATH = "game/1.0.0/api/";

	public enum WebApiImplResultCode {
		RESULT_OK,
		HTTP_CLIENT_ERROR,
		HTTP_SERVER_ERROR,
		HTTP_OTHER_RESPONSE_CODE,
		PARAMETER_ERROR,
		ACCESS_TOKEN_ERROR,
		JSON_RESULT_ERROR,
		JSON_ERROR_OTHERS,
		XML_PARSE_ERROR,
		NETWORK_NOT_CONNECTED,
		OTHER_ERROR
	}

	/**
	 * Which API a Result came from; error codes are grouped by it.
	 */
	public enum ApiType {
		ITEM_LIST,
		COIN_BALANCE,
		PURCHASE_ITEM,
		COIN_RECEIPT
	}

	/**
	 * The outcome of one request: result code, HTTP code, body, parsed reply and the error code
	 * of a failure reply.
	 */
	public static class ApiResult {
		private WebApiImplResultCode resultCode;
		private int httpResponseCode;
		private String responseString;
		private WebApiResponse response;
		private String jsonErrorCode;

		public WebApiImplResultCode getResultCode() {
			return resultCode;
		}

		public void setResultCode(WebApiImplResultCode resultCode) {
			this.resultCode = resultCode;
		}

		public int getHttpResponseCode() {
			return httpResponseCode;
		}

		public void setHttpResponseCode(int httpResponseCode) {
			this.httpResponseCode = httpResponseCode;
		}

		public String getResponseString() {
			return responseString;
		}

		public void setResponseString(String responseString) {
			this.responseString = responseString;
		}

		public WebApiResponse getResponse() {
			return response;
		}

		public void setResponse(WebApiResponse response) {
			this.response = response;
		}

		public String getJsonErrorCode() {
			return jsonErrorCode;
		}

		public void setJsonErrorCode(String jsonErrorCode) {
			this.jsonErrorCode = jsonErrorCode;
		}
	}

	/**
	 * An ApiResult of a purchase API, read by the purchase screens.
	 */
	public static class Result extends ApiResult {
		private final ApiType apiType;

		Result(ApiType apiType) {
			this.apiType = apiType;
		}

		public ApiType getApiType() {
			return apiType;
		}

		public Object getData() {
			return getResponse();
		}

		public int getHttpStatus() {
			return getHttpResponseCode();
		}

		public String getJsonResultCode() {
			return getJsonErrorCode();
		}
	}

	private WebApiImpl() {
	}

	/**
	 * Data: ItemListResponse.
	 */
	public static Result getItemList(Context context, String accessToken) {
		return parse(call(context, ApiType.ITEM_LIST, "purchase.getItemList", false,
				"accessToken", accessToken));
	}

	/**
	 * Data: CoinBalanceResponse.
	 */
	public static Result getCoinBalance(Context context, String accessToken) {
		return parse(call(context, ApiType.COIN_BALANCE, "purchase.getCoinBalance", false,
				"accessToken", accessToken));
	}

	/**
	 * Buys one item with the token's coins. Data: CoinBalanceResponse with the lowered balance.
	 */
	public static Result purchaseItem(Context context, String accessToken, String itemCode) {
		return parse(call(context, ApiType.PURCHASE_ITEM, "purchase.buyItem", true,
				"accessToken", accessToken, "itemCode", itemCode));
	}

	/**
	 * Sends the store's purchase data so the platform credits the coins. Data: CoinBalanceResponse
	 * with the raised balance.
	 */
	public static Result sendCoinReceipt(Context context, String accessToken, String appId,
			String purchaseData, int coins) {
		return parse(call(context, ApiType.COIN_RECEIPT, "purchase.sendCoinReceipt", true,
				"accessToken", accessToken, "appId", appId, "receipt", purchaseData,
				"coins", String.valueOf(coins)));
	}

	/**
	 * Reads the body of a RESULT_OK: the item list reply, or a balance reply for the other APIs.
	 * A body that is not the expected JSON gives JSON_ERROR_OTHERS.
	 */
	private static Result parse(Result result) {
		if (result.getResultCode() == WebApiImplResultCode.RESULT_OK) {
			final String body = result.getResponseString();
			try {
				read(result, result.getApiType() == ApiType.ITEM_LIST ? new ItemListResponse(body)
						: new CoinBalanceResponse(body));
			} catch (JSONException e) {
				result.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
			}
		}
		return result;
	}

	/**
	 * A failure reply gives JSON_RESULT_ERROR with its error code; a success reply is parsed.
	 */
	private static void read(Result result, WebApiResponse response) throws JSONException {
		result.setResponse(response);
		if (!response.isSuccess()) {
			result.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
			result.setJsonErrorCode(response.getErrorCode());
		} else {
			response.parse();
		}
	}

	/**
	 * params holds name, value pairs.
	 */
	private static Result call(Context context, ApiType apiType, String api, boolean post,
			String... params) {
		final Result result = new Result(apiType);
		final ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (!UserAgentProvider.isNetworkConnected(connMgr)) {
			result.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
			return result;
		}

		final WebApiRequestBase request = new WebApiRequestBase(context,
				ServerEnvironment.getApiBaseUrl() + API_PATH + api,
				ServiceManager.getInstance().getConsumerKey(), post);
		WebApiRequestBase.WebApiResultCode code = request.prepare();
		if (code == WebApiRequestBase.WebApiResultCode.RESULT_OK) {
			for (int i = 0; i < params.length; i += 2) {
				request.addParam(params[i], params[i + 1]);
			}
			code = request.send();
		}
		result.setHttpResponseCode(request.getHttpResponseCode());
		result.setResponseString(request.getResponseString());
		result.setResultCode(toApiResultCode(code));
		RuntimeLog.d("WebApiImpl " + api + ": " + result.getResultCode());
		return result;
	}

	private static WebApiImplResultCode toApiResultCode(WebApiRequestBase.WebApiResultCode code) {
		switch (code) {
		case RESULT_OK:
			return WebApiImplResultCode.RESULT_OK;
		case HTTP_CLIENT_ERROR:
			return WebApiImplResultCode.HTTP_CLIENT_ERROR;
		case HTTP_SERVER_ERROR:
			return WebApiImplResultCode.HTTP_SERVER_ERROR;
		case HTTP_304_NOT_MODIFIED:
		case HTTP_OTHER_RESPONSE_CODE:
			return WebApiImplResultCode.HTTP_OTHER_RESPONSE_CODE;
		case PARAMETER_ERROR:
			return WebApiImplResultCode.PARAMETER_ERROR;
		case ACCESS_TOKEN_ERROR:
			return WebApiImplResultCode.ACCESS_TOKEN_ERROR;
		default:
			return WebApiImplResultCode.OTHER_ERROR;
		}
	}
}
