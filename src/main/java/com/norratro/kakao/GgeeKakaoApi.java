package com.norratro.kakao;

import android.content.Context;

import com.kakao.api.KakaoResponseHandler;
import com.norratro.kakao.auth.KakaoAccountApi;
import com.norratro.kakao.auth.KakaoFactory;
import com.norratro.utils.android.RuntimeLog;

/**
 * Kakao calls of the SDK.
 */
public final class GgeeKakaoApi {

    private GgeeKakaoApi() {
    }

    /**
     * Unregisters the game: withdraws the user from the account server, then unregisters the app
     * with Kakao, which drops the Kakao tokens. Runs off the main thread; handler (may be null)
     * gets Kakao's answer.
     */
    public static void gameUnregister(final Context context, final KakaoResponseHandler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean resigned = KakaoAccountApi.resign(context);
                RuntimeLog.d("gameUnregister resign:" + resigned);
                KakaoFactory.create(context).unregister(handler);
            }
        }).start();
    }
}
