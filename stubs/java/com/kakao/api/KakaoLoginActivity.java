/*
 * Stand-in for the Kakao SDK's login screen. One button signs in: the user gets new tokens,
 * which Kakao keeps, and the app is started again from its launcher, as after a Kakao login.
 */
package com.kakao.api;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

import java.util.UUID;

public class KakaoLoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button login = new Button(this);
        login.setText("Kakao Login");
        login.setOnClickListener(v -> {
            Log.d("Kakao", "login pressed");
            Kakao.storeTokens(this, UUID.randomUUID().toString(), UUID.randomUUID().toString());
            startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
            finish();
        });
        setContentView(login);
    }
}
