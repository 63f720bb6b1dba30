package com.norratro.kakao.auth;

import android.content.Context;
import android.webkit.CookieSyncManager;

import com.kakao.api.Kakao;

/**
 * Creates the Kakao client of the app.
 */
public final class KakaoFactory {

    private KakaoFactory() {
    }

    /**
     * Also readies the cookie sync, which KakaoAccountApi.login uses to store the session cookies
     * of the account server.
     */
    public static Kakao create(Context context) {
        CookieSyncManager.createInstance(context.getApplicationContext());
        return new Kakao(context);
    }

    /**
     * The access token of the signed-in Kakao user; null when no user is signed in.
     */
    public static String getAccessToken(Context context) {
        return create(context).getAccessToken();
    }
}
