/*
 * Robolectric tests of the GgeeKakaoSplash launcher flow, run against the local PlatformServer.
 * Without Kakao tokens it ends on KakaoLoginActivity. With tokens it logs in with the device ids,
 * sets the SDK uid, registers for push and starts nativerpg. A withdrawn user gets an error dialog
 * and loses their tokens, then a support mail. A failed login offers a retry, and a version below
 * the server's minimum blocks with an update dialog. The helpers advance the main looper in steps
 * while polling, because the splash also works on its own threads. AccountRoutes' static settings
 * configure the server and are reset after each test.
 */
package com.norratro.kakao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import com.kakao.api.Kakao;
import com.kakao.api.KakaoLoginActivity;
import com.kakao.api.KakaoResponseHandler;
import com.norratro.GgeeSdk;
import com.norratro.ios.nativerpg;
import com.norratro.kakao.auth.KakaoAccountApi;
import com.norratro.kakao.auth.KakaoUserStore;
import com.norratro.platform.AccountRoutes;
import com.norratro.platform.PlatformServer;
import com.norratro.service.PackageResource;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GgeeKakaoSplashTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() {
        // Started once for the class, so every test shares one server and its accounts.
        PlatformServer.start();
    }

    @After
    public void resetServer() {
        // Undoes the raised minimum set by versionBelowLowestShowsVersionUpAndStops, so tests run
        // in any order still pass the version check.
        AccountRoutes.lowestVersionCode = 0;
    }

    /** Runs the main looper 250 ms at a time (letting the splash's threads work) until done. */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 20 ms real sleep plus 250 ms of looper time, about 50 s of looper
        // time in all. The assertion after the loop turns a miss into a "timed out" failure.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private Intent runUntilStarted() throws InterruptedException {
        // Peeking does not consume the intent, so the following get returns and removes that same
        // intent.
        runUntil(() -> shadowOf(mApp).peekNextStartedActivity() != null);
        return shadowOf(mApp).getNextStartedActivity();
    }

    private AlertDialog runUntilDialog() throws InterruptedException {
        // The latest dialog must actually be showing, not merely created, before the test reads
        // it.
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String string(String name) {
        // Resolves the string by name through PackageResource, so the tests compare against the
        // app's own text.
        return mApp.getString(PackageResource.getInstance().getIdentifier("string", name));
    }

    private String newTokens() {
        // A random UUID u gives access token "token-u" and refresh token "refresh-token-u". Each
        // test therefore logs in as a distinct user.
        String token = "token-" + UUID.randomUUID();
        Kakao.storeTokens(mApp, token, "refresh-" + token);
        return token;
    }

    @Test
    public void withoutTokensEndsOnLoginScreen() throws Exception {
        GgeeKakaoSplash splash = Robolectric.buildActivity(GgeeKakaoSplash.class).setup().get();
        View ggeeSymbol = splash.findViewById(PackageResource.getInstance().getIdentifier("id", "ggeekakao_id_splash_layout_ggee_symbol"));
        // The symbol is hidden at start and must become visible by the time the next activity is
        // started.
        assertEquals(View.INVISIBLE, ggeeSymbol.getVisibility());

        Intent next = runUntilStarted();

        assertEquals(KakaoLoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(View.VISIBLE, ggeeSymbol.getVisibility());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withTokensLogsInAndStartsGame() throws Exception {
        String token = newTokens();
        // Both device ids are planted so the login request can be checked for them. containsValue
        // is used because the field names are not pinned.
        Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        shadowOf(mApp.getSystemService(TelephonyManager.class)).setSubscriberId("subscriber-7");
        GgeeKakaoSplash splash = Robolectric.buildActivity(GgeeKakaoSplash.class).setup().get();

        Intent next = runUntilStarted();

        assertEquals(nativerpg.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The login carried the Kakao user and token and the two device ids.
        assertEquals(token, AccountRoutes.lastLogin.get("accessToken"));
        assertEquals(KakaoUserStore.getInstance().getExternalUserNo(), AccountRoutes.lastLogin.get("externalUserNo"));
        assertTrue(AccountRoutes.lastLogin.containsValue("device-7"));
        assertTrue(AccountRoutes.lastLogin.containsValue("subscriber-7"));
        // The appUserNo from the server's user lookup must equal the uid the SDK ended up with.
        String userNo = new JSONObject(KakaoAccountApi.getUserId(mApp, KakaoUserStore.getInstance().getExternalUserNo())).getString("appUserNo");
        assertEquals(userNo, GgeeSdk.getInstance().getUid());
        // Push registration was sent.
        Intent push = shadowOf(mApp).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", push.getAction());
    }

    @Test
    public void withdrawnUserGetsContactDialogAndIsUnregistered() throws Exception {
        newTokens();
        // Log the Kakao user in and withdraw it at the account server.
        final String[] userId = new String[1];
        // localUser answers through the main looper, hence the idle before reading the id. The
        // one-element array lets the anonymous handler hand it out.
        new Kakao(mApp).localUser(new KakaoResponseHandler(mApp) {
            public void onComplete(int id, int code, JSONObject json) {
                userId[0] = json.optString("user_id");
            }

            public void onError(int id, int code, JSONObject json) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        KakaoUserStore.getInstance().saveUserId(userId[0]);
        assertEquals("ok", new JSONObject(KakaoAccountApi.login(mApp)).getString("stat"));
        // The first resign succeeds. The second is refused, which confirms the user is withdrawn
        // before the splash starts.
        assertTrue(KakaoAccountApi.resign(mApp));
        assertFalse(KakaoAccountApi.resign(mApp));

        GgeeKakaoSplash splash = Robolectric.buildActivity(GgeeKakaoSplash.class).setup().get();
        AlertDialog dialog = runUntilDialog();

        assertEquals(string("ggeekakao_register_error"), shadowOf(dialog).getMessage().toString());
        // R7 unregisters the game with Kakao: the tokens are gone.
        runUntil(() -> !new Kakao(mApp).hasTokens());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent mail = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@example.com", mail.getDataString());
        assertEquals("12.12.R7", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("ErrorCode: R7"));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void failedLoginRetriesFromLocalUser() throws Exception {
        newTokens();
        // Only the next login request fails with 500. The retry after OK reaches the server
        // normally and the game starts.
        PlatformServer.failNext("/api/kakao/login/12", 500);
        GgeeKakaoSplash splash = Robolectric.buildActivity(GgeeKakaoSplash.class).setup().get();
        AlertDialog dialog = runUntilDialog();

        assertEquals(string("ggeekakao_re_localUser"), shadowOf(dialog).getMessage().toString());
        // Nothing may be started while the retry dialog is showing.
        assertNull(shadowOf(mApp).peekNextStartedActivity());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = runUntilStarted();
        assertEquals(nativerpg.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void versionBelowLowestShowsVersionUpAndStops() throws Exception {
        // Sets the minimum one above the installed versionCode, e.g. 5 gives 6, so the app counts
        // as too old.
        AccountRoutes.lowestVersionCode = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), 0).versionCode + 1;
        GgeeKakaoSplash splash = Robolectric.buildActivity(GgeeKakaoSplash.class).setup().get();
        AlertDialog dialog = runUntilDialog();

        assertEquals(string("ggee_Main_versionup_mandatory_msg"), shadowOf(dialog).getMessage().toString());
        // The splash goes no further, although its gate has long opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(mApp).peekNextStartedActivity());
        assertFalse(splash.isFinishing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing OK opens a store page through an ACTION_VIEW intent and only then finishes the
        // splash.
        Intent market = shadowOf(mApp).getNextStartedActivity();
        assertNotNull(market);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertTrue(splash.isFinishing());
    }
}
