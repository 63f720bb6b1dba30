/*
 * Fetches an OAuth request token from the game API's oAuth.getRequestToken endpoint for a consumer
 * key and app id. requestToken must run off the main thread; it checks connectivity, sends the
 * request through the inner OAuthRequestTokenRequest, and parses the JSON reply with the inner
 * RequestTokenResponse. Any failure is mapped to a WebApiImpl result code, wrapped in a
 * GgeeNetworkResult that is kept in networkResult, and thrown as a GgeeNetworkException.
 */
package com.norratro.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;

import com.norratro.service.ServerEnvironment;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.UserAgentProvider;
import com.norratro.webapi.WebApiImpl;
import com.norratro.webapi.WebApiRequestBase;
import com.norratro.webapi.WebApiResponse;

import org.json.JSONException;

/**
 * 認可コード取得用クラス<br/>
 *<br/>
 * consumer key を保持し、 REST の oAuth.getRequestToken  を HTTP 通信し、コードを復帰します
 *<br/>
 * .<br/>
 */
public class OAuthRequestToken {
    private String consumerKey;
    private Context context;
    /**
     * Holds the result of the last failed requestToken call; a successful call does not assign it.
     */
    private GgeeNetworkResult networkResult;
    private String appId;

    /**
     * インスタンスの生成
     *<br/>
     * @param consumerKey consumer key を設定してください
     *<br/>
     *<br/>.<br/>
     */
    public OAuthRequestToken(Context context, String consumerKey, String appId) {
        this.consumerKey = consumerKey;
        this.context = context;
        this.appId = appId;
    }

    /**
     * 認可コードをサーバから取得します<br/>
     *<br/>
     * @return認可コードを取得する。失敗した場合は、例外がスローされます<br/>
     *<br/>
     * @exception Webサーバとの通信、サーバの処理の過程で失敗したときGgeeNetworkExceptionが投げられます<br/>
     *     GgeeNetworkResultには失敗した理由が設定されています<br/>
     *<br/>.<br/>
     */
    public String requestToken() throws GgeeNetworkException {

        String outRequestToken = "";
        // From Honeycomb on, a call on the main thread throws NetworkOnMainThreadException; on
        // older versions it returns an empty token without sending anything.
        if (Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                throw new NetworkOnMainThreadException();
            } else {
                return outRequestToken;
            }
        }
        
        {
            String requestUrl = ServerEnvironment.getApiBaseUrl() + "game/1.0.0/api/oAuth.getRequestToken" ;
            OAuthRequestTokenRequest request = new OAuthRequestTokenRequest(context, requestUrl, consumerKey, true, appId);
            RuntimeLog.d("URL:"+requestUrl);

            // Starts as RESULT_OK. Every error path below overwrites the code, keeps the result in
            // this.networkResult and throws, so a returned token always comes from a successful
            // parse.
            WebApiImpl.ApiResult result = new WebApiImpl.ApiResult();
            result.setResultCode(WebApiImpl.WebApiImplResultCode.RESULT_OK);

            // The loop body runs exactly once; break on success leaves it, and every other path
            // throws.
            do {
                if(!isNetworkConnected()) {
                    result.setResultCode(WebApiImpl.WebApiImplResultCode.NETWORK_NOT_CONNECTED);
                    RuntimeLog.d("WebAPIoAuthGetRequestToken(): result code= " + result.getResultCode());
                    this.networkResult = new GgeeNetworkResult(result);
                    throw new GgeeNetworkException(this.networkResult);
                }

                WebApiRequestBase.WebApiResultCode resultCode = request.request();

                result.setHttpResponseCode(request.getHttpResponseCode());

                RuntimeLog.d("WebAPIoAuthGetRequestToken(): http response code= " + result.getHttpResponseCode());

                switch(resultCode) {
                case RESULT_OK :
                    // レスポンスからトークン取り出し
                    String responseString = request.getResponseString(); 
                    result.setResponseString(responseString);
                    try {
                        RuntimeLog.d("WebAPIoAuthGetRequestToken(): response received");
                        // The constructor may throw JSONException on a body that is not JSON,
                        // which the catch below maps to JSON_ERROR_OTHERS.
                        result.setResponse(new RequestTokenResponse(responseString));

                        // A well-formed reply that reports failure becomes JSON_RESULT_ERROR with
                        // the server's error code, so the message reads "JSON RESULT ERROR:" plus
                        // that code. The GgeeNetworkException thrown here is not a JSONException,
                        // so it passes the catch below unchanged.
                        if( result.getResponse().isSuccess() != true ) {
                            result.setResultCode(WebApiImpl.WebApiImplResultCode.JSON_RESULT_ERROR);
                            result.setJsonErrorCode(result.getResponse().getErrorCode());
                            this.networkResult = new GgeeNetworkResult(result);
                            throw new GgeeNetworkException(this.networkResult);
                        } else {
                            // リクエストトークンの取得
                            result.getResponse().parse();
                        }
                    } catch(JSONException e) {
                        result.setResultCode(WebApiImpl.WebApiImplResultCode.JSON_ERROR_OTHERS);
                        this.networkResult = new GgeeNetworkResult(result);
                        throw new GgeeNetworkException(this.networkResult);
                    }
                    RuntimeLog.d("WebAPIoAuthGetRequestToken(): result code= " + result.getResultCode());
                    // getToken returns what parse read from "requestToken"; parse throws
                    // JSONException if the key is absent, so a missing token never reaches this
                    // line.
                    outRequestToken = ((RequestTokenResponse)result.getResponse()).getToken();
                    break;

                default :
                    // Any non-OK request code is translated to the WebApiImpl code before being
                    // wrapped, e.g. HTTP_CLIENT_ERROR stays HTTP_CLIENT_ERROR.
                    result.setResultCode(toApiResultCode(resultCode));
                    this.networkResult = new GgeeNetworkResult(result);
                    throw new GgeeNetworkException(this.networkResult);
                }
            } while(false);
        }

        return outRequestToken;
    }

    private boolean isNetworkConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return UserAgentProvider.isNetworkConnected(connMgr);
    }
    
    /**
     * Maps request-level codes to API-level codes one to one where both enums have the value.
     * HTTP_304_NOT_MODIFIED falls under HTTP_OTHER_RESPONSE_CODE, and FILE_IO_ERROR,
     * SESSIONKEY_ERROR, OTHER_ERROR and any unlisted code all become OTHER_ERROR.
     */
    private static WebApiImpl.WebApiImplResultCode toApiResultCode(WebApiRequestBase.WebApiResultCode requestResultCode) {

        WebApiImpl.WebApiImplResultCode resultCode;
        switch( requestResultCode ) {
        case RESULT_OK:
            resultCode = WebApiImpl.WebApiImplResultCode.RESULT_OK;
            break;
        case HTTP_304_NOT_MODIFIED:
            resultCode = WebApiImpl.WebApiImplResultCode.HTTP_OTHER_RESPONSE_CODE;
            break;
        case HTTP_CLIENT_ERROR:
            resultCode = WebApiImpl.WebApiImplResultCode.HTTP_CLIENT_ERROR;
            break;
        case HTTP_SERVER_ERROR:
            resultCode = WebApiImpl.WebApiImplResultCode.HTTP_SERVER_ERROR;
            break;
        case HTTP_OTHER_RESPONSE_CODE:
            resultCode = WebApiImpl.WebApiImplResultCode.HTTP_OTHER_RESPONSE_CODE;
            break;
        case PARAMETER_ERROR:
            resultCode = WebApiImpl.WebApiImplResultCode.PARAMETER_ERROR;
            break;
        case ACCESS_TOKEN_ERROR:
            resultCode = WebApiImpl.WebApiImplResultCode.ACCESS_TOKEN_ERROR;
            break;
        case FILE_IO_ERROR:
            resultCode = WebApiImpl.WebApiImplResultCode.OTHER_ERROR;
            break;
        case SESSIONKEY_ERROR:
            resultCode = WebApiImpl.WebApiImplResultCode.OTHER_ERROR;
            break;
        case OTHER_ERROR:
            resultCode = WebApiImpl.WebApiImplResultCode.OTHER_ERROR;
            break;
        default:
            resultCode = WebApiImpl.WebApiImplResultCode.OTHER_ERROR;
            break;
        }
        return resultCode;
    }
    
    /**
     * getRequestTokenのAPIリクエスト.<br/>
     *<br/>.<br/>
     */
    private class OAuthRequestTokenRequest extends WebApiRequestBase {
        
        private String appId;

        public OAuthRequestTokenRequest(Context c, String url, String consumerKey, boolean method, String appId) {
            super(c, url, consumerKey, method);
            this.appId = appId;
        }
        /**
         * The appId parameter is added only after prepare succeeds, and send runs only then;
         * otherwise prepare's code is returned and nothing is sent.
         */
        protected WebApiRequestBase.WebApiResultCode request() {
            WebApiRequestBase.WebApiResultCode result = prepare();
            if (WebApiRequestBase.WebApiResultCode.RESULT_OK == result) {
                addParam("appId", appId);
                result = send();
            }
            return result;
        }
    }
    
    /**
     * getRequestTokenのレスポンスクラス<br/>
     *<br/>.<br/>
     */
    private class RequestTokenResponse extends WebApiResponse {
        /**
         * JSON key that parse reads the token from; token stays null until parse has run.
         */
        private String tokenKey = "requestToken";
        private String token;
        
        public RequestTokenResponse(String json) throws JSONException {
            super(json);
        }

        @Override
        public void parse() throws JSONException {
            token = super.json.getString(tokenKey);
        }
        public String getToken() {
            return token;
        }
    }

}
