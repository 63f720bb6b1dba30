/*
 * Turns the outcome of one Web API call into a status object that getMessage, isOK and the JSON
 * accessors report from. It is filled in one of two ways: setResultJson maps a
 * WebApiImpl.ApiResult code to a fixed summary in mResult, or the HTTP-code constructor builds
 * mMessage and leaves mResult null. getMessage prefers mResult, so the constructor's message shows
 * only when no code has been mapped.
 */
package com.norratro.network;

import com.norratro.utils.noSdkProguardInterface;
import com.norratro.webapi.WebApiImpl;

/**
 * Status of one network call, filled from a WebApiImpl.ApiResult. getMessage returns the summary
 * text set in setResultJson, such as "HTTP ERROR:404", or for a result built from an HTTP code and a
 * message, that message.
 */
public class GgeeNetworkResult implements noSdkProguardInterface {

    private String mResult;
    private int  mHttpResponseCode;
    private String mMessage;
    private String mJsonErrorCode;
    private String mJsonStr;

    GgeeNetworkResult(WebApiImpl.ApiResult result) {
        setResultJson(result);
    }

    /**
     * Because getResponseDesc returns an empty string, a message "timeout" becomes "timeout
     * (response: )", and a null or blank message leaves mMessage empty.
     */
    GgeeNetworkResult(final int httpCode, final String requestJsonStr, final String message) {
        mHttpResponseCode = httpCode;
        if( message != null && message.trim().length() != 0 ) {
            mMessage = message + " (response: " + getResponseDesc() + ")";
        } else {
            mMessage = getResponseDesc();
        }
        mJsonStr = requestJsonStr;
    }

    /**
     * HTTP レスポンスコードの取得
     * @return HTTP レスポンスコード
     */
    public int getHttpResponseCode() {
        return mHttpResponseCode;
    }

    /**
     * エラーメッセージの取得
     * @return エラーメッセージ
     */
    public String getMessage() {
        // mResult is set only by setResultJson, so results from the HTTP-code constructor always
        // fall back to mMessage.
        return mResult != null ? mResult : mMessage;
    }

    String getResponseDesc() {
        return "";
    }

    /**
     * JSON文字列の取得
     * @return JSON文字列
     */
    public String getJson() {
        return mJsonStr;
    }

    public boolean isOK() {
        // True only after setResultJson has mapped RESULT_OK; results from the HTTP-code
        // constructor are never OK.
        return "OK".equals(mResult);
    }

    public String getJsonErrorCode() {
        return mJsonErrorCode;
    }

    public void setResultJson(WebApiImpl.ApiResult apiResult){
        mHttpResponseCode = apiResult.getHttpResponseCode();
        mJsonStr = apiResult.getResponseString();
        mJsonErrorCode = apiResult.getJsonErrorCode();
        // Client errors and other response codes share the "HTTP ERROR:" text, e.g. a 404 gives
        // "HTTP ERROR:404". A code with no case here leaves mResult as it was, which is null on
        // first use.
        switch( apiResult.getResultCode() ) {
        case RESULT_OK:
            mResult = "OK";
            break;
        case HTTP_CLIENT_ERROR:
            mResult = "HTTP ERROR:"+mHttpResponseCode;
            break;
        case HTTP_SERVER_ERROR:
            mResult = "HTTP SERVER ERROR:"+mHttpResponseCode;
            break;
        case HTTP_OTHER_RESPONSE_CODE:
            mResult = "HTTP ERROR:"+mHttpResponseCode;
            break;
        case PARAMETER_ERROR:
            mResult = "PARAMETER ERROR";
            break;
        case ACCESS_TOKEN_ERROR:
            mResult = "ACCESS TOKEN ERROR";
            break;
        case JSON_RESULT_ERROR:
            mResult = "JSON RESULT ERROR:"+mJsonErrorCode;
            break;
        case JSON_ERROR_OTHERS:
            mResult = "JSON OTHER ERROR";
            break;
        case XML_PARSE_ERROR:
            mResult = "XML PARSE ERROR";
            break;
        case NETWORK_NOT_CONNECTED:
            mResult = "NETWORK NOT CONNECTED";
            break;
        case OTHER_ERROR:
            mResult = "OTHER ERROR";
            break;
        }

    }
}
