/*
 * Runs the Kakao account calls against the service's own server: login, account withdrawal and
 * user-id lookup, each sent as a form POST through postForm. login is the only call that changes
 * shared state: on a reply whose "stat" is "ok" it stores the app user number and a user-attribute
 * URL in the KakaoUserStore singleton, adds a line to the user-agent info, and then has
 * setSessionCookies write session, locale and service-id cookies into the WebView CookieManager
 * and SessionCookieStore. resign reads the app user number that login stored. Every failure comes
 * back as an empty string or false rather than an exception.
 */
package com.norratro.kakao.auth;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.norratro.service.RegionManager;
import com.norratro.service.ServiceManager;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.HttpUtil;
import com.norratro.utils.service.SessionCookieStore;
import com.norratro.utils.service.UniqueIdUtil;
import com.norratro.utils.service.UserAgentProvider;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class KakaoAccountApi {
    /**
     * Returns the raw reply body whether or not it reports success, so callers must parse "stat"
     * themselves; an empty string means the request failed or got a non-2xx status.
     */
    public static String login(Context context) {
        RuntimeLog.d("start login");
        TelephonyManager telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        
        // 파라미터 설정
        Map<String, String> param = new HashMap<String, String>();
        param.put("externalUserNo", KakaoUserStore.getInstance().getExternalUserNo());
        param.put("accessToken", KakaoFactory.getAccessToken(context));
        // The parameter names here and below are built by stripping a filler letter from a
        // literal; each value comes from UniqueIdUtil, the second read through the
        // TelephonyManager fetched above.
        param.put("ibmbebib".replace("b", ""), UniqueIdUtil.getUniqueID(context));
        param.put("itmtstit".replace("t", ""), UniqueIdUtil.getIMSI(telManager));
        String loginUrl = ServiceManager.getInstance().getLoginUrl();
        String result = postForm(context, loginUrl, param);

        // postForm never returns null, so an empty body is the only failure signal that needs
        // checking here.
        if(result.length() != 0){
            JSONObject resultObj;
            try {
                resultObj = new JSONObject(result);
                
                // 쿠키 설정
                if(resultObj.getString("stat").equals("ok")){
                    KakaoUserStore.getInstance().setAppUserNo(resultObj.getString("appUserNo"));
                    // A separate try so that a reply without "url" still stores nothing else but
                    // goes on to set the session cookies below.
                    try {
                        String userAttributeUrl = resultObj.getString("url");
                        // Picks the query separator so the app user number is appended correctly,
                        // e.g. "/attr" becomes "/attr?app_user_no=42" and "/attr?a=1" becomes
                        // "/attr?a=1&app_user_no=42".
                        if (userAttributeUrl.contains("?")) {
                            userAttributeUrl = userAttributeUrl + "&";
                        } else {
                            userAttributeUrl = userAttributeUrl + "?";
                        }
                        userAttributeUrl += "app_user_no=" + KakaoUserStore.getInstance().getAppUserNo();
                        String ua = "User Number: " + KakaoUserStore.getInstance().getAppUserNo() + "\n";
                        UserAgentProvider.appendInfo(ua);
                        KakaoUserStore.getInstance().setUserAttributeUrl(userAttributeUrl);
                    } catch (Exception e) {
                    }

                    // Runs only when "stat" is "ok"; a missing "stat" key throws before this and
                    // is logged as a JSON error.
                    KakaoAccountApi.setSessionCookies(context, resultObj);
                }
            } catch (Exception e) {
                RuntimeLog.e("json error", e);
            }
        }

        return result;
    }

    /**
     * Returns true only when the server answers with a 2xx body whose "stat" is "ok". An empty
     * body, malformed JSON or any other stat gives false and logs "resign error". The app user
     * number is the one stored by a successful login.
     */
    public static boolean resign(Context context) {
        RuntimeLog.d("start resign");
        // 파라미터 설정
        Map<String, String> param = new HashMap<String, String>();
        param.put("accessToken", KakaoFactory.getAccessToken(context));
        param.put("appUserNo", KakaoUserStore.getInstance().getAppUserNo());
        String resignUrl = ServiceManager.getInstance().getServerAddress() + "api/kakao/withdrawal/"+
                                ServiceManager.getInstance().getAppId();
        String result = postForm(context, resignUrl, param);
        
        boolean retValue = false;
        JSONObject resultObj;
        try {
            if (result.length() != 0) {
                resultObj = new JSONObject(result);
                if (resultObj.getString("stat").equals("ok")) {
                    retValue = true;
                    RuntimeLog.d("resign ok");
                }
            }
        } catch (Exception e) {
            RuntimeLog.e("json error", e);
        }

        if (!retValue) {
            RuntimeLog.d("resign error");
        }
        
        return retValue;
    }

    /**
     * Returns the reply body as is, without parsing it, or an empty string when postForm produced
     * nothing.
     */
    public static String getUserId(Context context, String externalUserNo) {
        RuntimeLog.d("start getUserId");
        // 파라미터 설정
        Map<String, String> param = new HashMap<String, String>();
        param.put("externalUserNo", externalUserNo);
        String userIdUrl = ServiceManager.getInstance().getServerAddress() + "api/kakao/"+
                ServiceManager.getInstance().getAppId();
        String result = postForm(context, userIdUrl, param);
        
        String retValue = "";
        try {
            if (result.length() != 0) {
                retValue = result;
            }
        } catch (Exception e) {
            RuntimeLog.e("json error", e);
        }

        if (retValue.length() == 0) {
            RuntimeLog.d("getUserId error");
        }
        
        return retValue;
    }
    
    /**
     * Nothing is written if "cookie", its "domain" or "path", "sessionId" or "hashedSessionId" is
     * missing, because all of them are read before the first setCookie call; the exception is
     * logged and login still returns its result.
     */
    private static void setSessionCookies(Context context, JSONObject result) {
        try {
            // Market, Store, Jacket, Social 도메인에 쿠키 설정 필요
            ArrayList<String> domains = new ArrayList<String>();
            // The contains checks keep a domain from being added twice when two of these getters
            // return the same value.
            if(!domains.contains(RegionManager.getInstance().getMarket(2))){
                domains.add(RegionManager.getInstance().getMarket(2));
            }
            if(!domains.contains(RegionManager.getInstance().getStore(2))){
                domains.add(RegionManager.getInstance().getStore(2));
            }
            if(!domains.contains(RegionManager.getInstance().getJacket(2))){
                domains.add(RegionManager.getInstance().getJacket(2));
            }
            if(!domains.contains(RegionManager.getInstance().getSocial(2))){
                domains.add(RegionManager.getInstance().getSocial(2));
            }            

            JSONObject cookie = result.getJSONObject("cookie");
            String cookieUrl = cookie.getString("domain") + cookie.getString("path");
            if (!cookieUrl.startsWith("http")) {
                cookieUrl = "http://" + cookieUrl;
            }
            // The cookie name is obtained by removing a filler character from the literal, then
            // the session id from the reply is appended as the value.
            String sessionCookieHeader = "rlylolmlal_lalplpl_lsltlolrlel_lslelslslilolnl_lklelyl=".replace("l", "")
                    + result.getString("sessionId");
            String sslSessionCookieHeader = sessionCookieHeader + "; Secure";
            String hashedSessionCookieHeader = "rzyzozmzaz_zazpzpz_zsztzozrzez_zszezszszizoznz_zkzezyz_zhzazszhz="
                    .replace("z", "")
                    + result.getString("hashedSessionId");
            // Locale is turned into a tag with a hyphen, e.g. "en_US" becomes "lang=en-US".
            String localeHeader = "lang=" + context.getResources().getConfiguration().locale.toString()
                    .replace("_", "-");
            // 서비스 ID(service_id) 를 쿠키로 전송하기 위한 코드
            String serviceIdHeader = "service_id=" + ServiceManager.getInstance().getServiceId();
            String sslServiceIdHeader = serviceIdHeader + "; Secure";
            // The hashed session cookie goes only to the URL from the reply, while the session and
            // service-id cookies are set with "; Secure" on each region domain and the locale
            // cookie on both.
            CookieManager.getInstance().setCookie(cookieUrl, hashedSessionCookieHeader);
            CookieManager.getInstance().setCookie(cookieUrl, localeHeader);
            for (String domain : domains) {
              CookieManager.getInstance().setCookie(domain, sslSessionCookieHeader);
              CookieManager.getInstance().setCookie(domain, localeHeader);
              CookieManager.getInstance().setCookie(domain, sslServiceIdHeader);
            }
            // Syncs the CookieManager so the cookies are persisted, then keeps the Secure session
            // header in SessionCookieStore.
            CookieSyncManager.getInstance().sync();
            SessionCookieStore.save(context, sslSessionCookieHeader);
        } catch (Exception e) {
            RuntimeLog.e("setCookie error", e);
        }
    }
    
    /**
     * Sends the map as a POST form and returns the body decoded as UTF-8. It returns "" when init
     * fails, when the status is not 2xx, or when any exception occurs, since responseContent is
     * assigned only after the whole body has been read.
     */
    private static String postForm(Context context, String url, Map<String, String> param) {
        String responseContent = "";
        try {
            HttpUtil httpUtil = new HttpUtil(0);
            httpUtil.setNetworkType(-1);
            httpUtil.setContext(context);
            httpUtil.setTimeouts(5000, 10000);
            int initRet = httpUtil.init(url, 0, HttpUtil.METHOD_POST, 0);
            if (initRet != HttpUtil.INIT_OK) {
                RuntimeLog.d("httpUtil init error");
                return responseContent;
            }

            if (param != null) {
                for (String key : param.keySet()) {
                    // Entries with a null key or value are skipped rather than sent as empty
                    // fields.
                    if(key != null &&  param.get(key) != null){
                        httpUtil.addParamName(key);
                        httpUtil.addParamValue(param.get(key));
                    }
                }
            }
            
            httpUtil.execute();
            // Integer division keeps only the status class, e.g. 204 / 100 = 2 is read while 304 /
            // 100 = 3 is not.
            if (httpUtil.getResponseCode() / 100 == 2) {
                ByteArrayOutputStream resultBytes = new ByteArrayOutputStream();
                // Collects the body block by block until HttpUtil reports nothing left, calling
                // nextBlock after each readBlock to advance.
                while (httpUtil.available() > 0) {
                    resultBytes.write(httpUtil.readBlock());
                    httpUtil.nextBlock();
                }
                responseContent = new String(resultBytes.toByteArray(), "UTF-8");
            }
        } catch (Exception e) {
            RuntimeLog.e("getResponse error", e);
        }

        return responseContent;
    }
}
