/*
 * Stand-in for the Kakao SDK's KakaoResponseHandler: receives the answer of a Kakao call on the
 * main thread, through onComplete or onError.
 */
package com.kakao.api;

import android.content.Context;
import android.os.Handler;

import org.json.JSONObject;

public abstract class KakaoResponseHandler extends Handler {

    public KakaoResponseHandler(Context context) {
        super(context.getMainLooper());
    }

    public abstract void onComplete(int id, int code, JSONObject json);

    public abstract void onError(int id, int code, JSONObject json);

    void complete(final int id, final int code, final JSONObject json) {
        post(() -> onComplete(id, code, json));
    }

    void error(final int id, final int code, final JSONObject json) {
        post(() -> onError(id, code, json));
    }
}
