package com.norratro.utils.service;

import android.content.Context;

/**
 * Keeps the session cookie header of the account server login in SharedPreferences.
 */
public final class SessionCookieStore {
    static final String PREFS = "ggee_session";
    static final String KEY_HEADER = "session_cookie";

    private SessionCookieStore() {
    }

    public static void save(Context context, String header) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_HEADER, header).commit();
    }
}
