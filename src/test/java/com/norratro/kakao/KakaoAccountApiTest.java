/*
 * Tests KakaoAccountApi against the local PlatformServer. Login stores the appUserNo and builds a
 * user-attribute URL that joins any query the server supplies. It places the session cookies on
 * the region hosts and saves the Secure session cookie in preferences. getUserId returns the raw
 * response body, or an empty string on failure.
 */
package com.norratro.kakao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.webkit.CookieManager;

import com.kakao.api.Kakao;
import com.norratro.kakao.auth.KakaoAccountApi;
import com.norratro.kakao.auth.KakaoUserStore;
import com.norratro.platform.AccountRoutes;
import com.norratro.platform.PlatformServer;
import com.norratro.service.RegionManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class KakaoAccountApiTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() {
        PlatformServer.start();
    }

    @After
    public void resetServer() {
        // Restores the server's default of no attribute query, so a test that sets one cannot
        // affect later tests.
        AccountRoutes.userAttributeQuery = "";
    }

    /**
     * Each call logs in as a brand-new user. It stores tokens and a Kakao user id derived from a
     * random UUID, then parses the login reply.
     */
    private JSONObject login() throws Exception {
        String user = UUID.randomUUID().toString();
        Kakao.storeTokens(mApp, "token-" + user, "refresh-" + user);
        KakaoUserStore.getInstance().saveUserId("kakao-" + user);
        return new JSONObject(KakaoAccountApi.login(mApp));
    }

    @Test
    public void userAttributeUrlJoinsUserNumber() throws Exception {
        String userNo = login().getString("appUserNo");
        assertEquals(userNo, KakaoUserStore.getInstance().getAppUserNo());
        // With no server query the number is joined with "?": ".../user/attribute?app_user_no=N".
        assertTrue(KakaoUserStore.getInstance().getUserAttributeUrl().endsWith("/user/attribute?app_user_no=" + userNo));

        AccountRoutes.userAttributeQuery = "?lang=ko";
        userNo = login().getString("appUserNo");
        // With the server query "?lang=ko" it is joined with "&" instead:
        // ".../user/attribute?lang=ko&app_user_no=N".
        assertTrue(KakaoUserStore.getInstance().getUserAttributeUrl().endsWith("/user/attribute?lang=ko&app_user_no=" + userNo));
    }

    @Test
    public void sessionCookiesGoToRegionHostsAndReplyCookieUrl() throws Exception {
        JSONObject reply = login();
        String sessionId = reply.getString("sessionId");
        String hashed = reply.getString("hashedSessionId");

        // The region hosts (all on this one host here) get the Secure session and service id.
        String secure = CookieManager.getInstance().getCookie(RegionManager.getInstance().getMarket(2));
        assertTrue(secure, secure.contains("=" + sessionId));
        assertTrue(secure, secure.contains("service_id=12"));
        // The language cookie travels with the session on the secure host as well.
        assertTrue(secure, secure.contains("lang=en-US"));
        // Over plain http only the reply's cookie URL cookies are sent: the hashed session.
        String plain = CookieManager.getInstance().getCookie(RegionManager.getInstance().getMarket(1));
        assertTrue(plain, plain.contains("=" + hashed));
        // A substring check, so the raw session id must not appear in any plain-host cookie, not
        // only the session one.
        assertFalse(plain, plain.contains(sessionId));
        assertFalse(plain, plain.contains("service_id"));
        // The "" default makes a missing saved cookie fail the endsWith check instead of throwing.
        String saved = mApp.getSharedPreferences("ggee_session", Context.MODE_PRIVATE).getString("session_cookie", "");
        assertTrue(saved, saved.endsWith("=" + sessionId + "; Secure"));
    }

    @Test
    public void getUserIdAnswersRawBodyOrEmpty() throws Exception {
        String userNo = login().getString("appUserNo");
        String external = KakaoUserStore.getInstance().getExternalUserNo();

        // The body is returned exactly as the server sent it. After a single 500 the same call
        // yields "".
        assertEquals("{\"stat\":\"ok\",\"appUserNo\":\"" + userNo + "\"}", KakaoAccountApi.getUserId(mApp, external));
        PlatformServer.failNext("/api/kakao/12", 500);
        assertEquals("", KakaoAccountApi.getUserId(mApp, external));
    }
}
