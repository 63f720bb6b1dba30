/*
 * Stand-in for the Kakao SDK's Kakao, the Kakao sign-in client. The tokens that the login screen
 * (KakaoLoginActivity) obtains are kept in SharedPreferences. localUser answers the signed-in
 * user's id, friends the (here empty) friend list, unregister drops the tokens. Answers reach the
 * KakaoResponseHandler on the main thread, as the SDK's do; every call is logged.
 */
package com.kakao.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Kakao {
    private static final String TAG = "Kakao";
    private static final String PREFS = "kakao_stand_in";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    /** Answer code when no user is signed in; the app then sends the user to the login screen. */
    private static final int CODE_NOT_SIGNED_IN = -400;
    private static final int CODE_OK = 200;

    private static int sRequestId = 0;

    private final Context mContext;

    public Kakao(Context context) {
        mContext = context.getApplicationContext();
    }

    /** Keeps the tokens of a signed-in user (the login screen calls this). */
    public static void storeTokens(Context context, String accessToken, String refreshToken) {
        Log.d(TAG, "storeTokens accessToken=" + accessToken + " refreshToken=" + refreshToken);
        prefs(context).edit().putString(KEY_ACCESS_TOKEN, accessToken)
                .putString(KEY_REFRESH_TOKEN, refreshToken).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean hasTokens() {
        return getAccessToken() != null && prefs(mContext).getString(KEY_REFRESH_TOKEN, null) != null;
    }

    public String getAccessToken() {
        return prefs(mContext).getString(KEY_ACCESS_TOKEN, null);
    }

    /** Answers {"user_id": ...}: the user the stored access token belongs to. */
    public void localUser(KakaoResponseHandler handler) {
        int id = ++sRequestId;
        Log.d(TAG, "localUser #" + id);
        if (!hasTokens()) {
            handler.error(id, CODE_NOT_SIGNED_IN, null);
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("user_id", Long.toString(getAccessToken().hashCode() & 0xffffffffL));
            handler.complete(id, CODE_OK, json);
        } catch (JSONException e) {
            handler.error(id, 0, null);
        }
    }

    /** Answers the user's friends; this stand-in knows no friends, so the lists are empty. */
    public void friends(KakaoResponseHandler handler) {
        int id = ++sRequestId;
        Log.d(TAG, "friends #" + id);
        if (!hasTokens()) {
            handler.error(id, CODE_NOT_SIGNED_IN, null);
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("app_friends_info", new JSONArray());
            json.put("friends_info", new JSONArray());
            handler.complete(id, CODE_OK, json);
        } catch (JSONException e) {
            handler.error(id, 0, null);
        }
    }

    /** Unregisters the app for the user: the tokens are dropped. handler may be null. */
    public void unregister(KakaoResponseHandler handler) {
        int id = ++sRequestId;
        Log.d(TAG, "unregister #" + id + " accessToken=" + getAccessToken());
        prefs(mContext).edit().clear().commit();
        if (handler != null) {
            handler.complete(id, CODE_OK, null);
        }
    }
}
