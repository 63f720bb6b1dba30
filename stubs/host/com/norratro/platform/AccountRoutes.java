/*
 * Stand-in for the platform's account API (Kakao login, withdrawal, user id) and its version
 * check. Each Kakao user (externalUserNo) gets an app user number at first login; a withdrawn
 * user can no longer log in (code R7). Replies are {"stat":"ok",...} or {"stat":"ng","code":...}.
 */
package com.norratro.platform;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class AccountRoutes {
	private static final String APP_ID = "12";

	/** The lowest version code the version check accepts; tests may raise it. */
	public static volatile int lowestVersionCode = 0;
	/** Query the user attribute URL of a login reply carries, e.g. "?lang=ko"; tests may set it. */
	public static volatile String userAttributeQuery = "";
	/** The parameters of the last login request. */
	public static volatile Map<String, String> lastLogin;

	private static final Map<String, String> userNos = new HashMap<String, String>();
	private static final Map<String, String> accessTokens = new HashMap<String, String>();
	private static final Set<String> withdrawn = new HashSet<String>();
	private static int nextUserNo = 1001;

	public static void register(PlatformServer s) {
		s.route("/api/kakao/login/" + APP_ID, q -> login(q));
		s.route("/api/kakao/withdrawal/" + APP_ID, q -> withdraw(q));
		s.route("/api/kakao/" + APP_ID, q -> userId(q));
		s.route("/api/version/" + APP_ID, q -> PlatformServer.Reply.json("{\"stat\":\"ok\",\"versionCode\":" + lowestVersionCode + "}"));
	}

	private static synchronized PlatformServer.Reply login(PlatformServer.Request q) throws Exception {
		lastLogin = new HashMap<String, String>(q.params());
		String externalUserNo = q.param("externalUserNo");
		String accessToken = q.param("accessToken");
		if (externalUserNo == null || externalUserNo.isEmpty() || accessToken == null || accessToken.isEmpty()) {
			return ng("R1");
		}
		String userNo = userNos.get(externalUserNo);
		if (userNo == null) {
			userNo = String.valueOf(nextUserNo++);
			userNos.put(externalUserNo, userNo);
		}
		if (withdrawn.contains(userNo)) {
			return ng("R7");
		}
		accessTokens.put(userNo, accessToken);
		String sessionId = UUID.randomUUID().toString();
		String host = q.header("Host");
		return PlatformServer.Reply.json("{\"stat\":\"ok\",\"appUserNo\":\"" + userNo + "\""
				+ ",\"url\":\"http://" + host + "/user/attribute" + userAttributeQuery + "\""
				+ ",\"sessionId\":\"" + sessionId + "\",\"hashedSessionId\":\"" + sha256(sessionId) + "\""
				+ ",\"cookie\":{\"domain\":\"" + host + "\",\"path\":\"/game/\"}}");
	}

	/** Withdraws the user of appUserNo when accessToken is the one of its last login. */
	private static synchronized PlatformServer.Reply withdraw(PlatformServer.Request q) {
		String userNo = q.param("appUserNo");
		if (withdrawn.contains(userNo)) {
			return ng("R7");
		}
		String accessToken = accessTokens.get(userNo);
		if (accessToken == null || !accessToken.equals(q.param("accessToken"))) {
			return ng("R1");
		}
		withdrawn.add(userNo);
		return ok();
	}

	private static synchronized PlatformServer.Reply userId(PlatformServer.Request q) {
		String userNo = userNos.get(q.param("externalUserNo"));
		if (userNo == null) {
			return ng("R1");
		}
		return PlatformServer.Reply.json("{\"stat\":\"ok\",\"appUserNo\":\"" + userNo + "\"}");
	}

	private static PlatformServer.Reply ok() {
		return PlatformServer.Reply.json("{\"stat\":\"ok\"}");
	}

	private static PlatformServer.Reply ng(String code) {
		return PlatformServer.Reply.json("{\"stat\":\"ng\",\"code\":\"" + code + "\"}");
	}

	private static String sha256(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
		return String.format("%064x", new BigInteger(1, digest));
	}
}
