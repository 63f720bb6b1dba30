/*
 * Stand-in for the platform's OAuth and purchase APIs: request token, item list, coin balance,
 * item purchase and coin receipt. Each access token has its own coin balance (1000 at first use),
 * lowered by item purchases and raised by coin receipts. A refused request gets
 * {"errorCode":...}.
 */
package com.norratro.platform;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class PurchaseRoutes {

	private static final String API = "/game/1.0.0/api/";
	private static final int FIRST_BALANCE = 1000;

	/** Error codes of failure replies. */
	static final int UNKNOWN_APP = 101;
	static final int NO_CONSUMER_KEY = 102;
	static final int NO_ACCESS_TOKEN = 201;
	static final int UNKNOWN_ITEM = 301;
	static final int BALANCE_SHORT = 302;
	static final int BAD_RECEIPT = 401;

	private static final Set<String> APPS = new HashSet<String>(Arrays.asList("12"));

	/** itemCode -> {name, price} */
	private static final Map<String, Object[]> ITEMS = new LinkedHashMap<String, Object[]>();
	static {
		ITEMS.put("potion", new Object[] { "Potion", 100 });
		ITEMS.put("elixir", new Object[] { "Elixir", 300 });
		ITEMS.put("sword", new Object[] { "Sword", 1200 });
	}

	private static final Map<String, Integer> balances = new ConcurrentHashMap<String, Integer>();

	public static void register(PlatformServer s) {
		s.route(API + "oAuth.getRequestToken", q -> {
			String key = q.param("consumerKey");
			if (key == null || key.isEmpty()) {
				return failure(NO_CONSUMER_KEY);
			}
			if (!APPS.contains(q.param("appId"))) {
				return failure(UNKNOWN_APP);
			}
			return PlatformServer.Reply.json("{\"requestToken\":\"" + digest(key + "/" + q.param("appId")) + "\"}");
		});
		s.route(API + "purchase.getItemList", q -> {
			String token = q.param("accessToken");
			if (token == null || token.isEmpty()) {
				return failure(NO_ACCESS_TOKEN);
			}
			StringBuilder items = new StringBuilder();
			for (Map.Entry<String, Object[]> item : ITEMS.entrySet()) {
				items.append(items.length() == 0 ? "" : ",").append("{\"itemCode\":\"").append(item.getKey())
						.append("\",\"name\":\"").append(item.getValue()[0]).append("\",\"price\":")
						.append(item.getValue()[1]).append(",\"detail\":\"").append(item.getValue()[0])
						.append(" for ").append(item.getValue()[1]).append(" coins\"}");
			}
			return PlatformServer.Reply.json("{\"items\":[" + items + "],\"balance\":\"" + balance(token) + "\"}");
		});
		s.route(API + "purchase.getCoinBalance", q -> {
			String token = q.param("accessToken");
			if (token == null || token.isEmpty()) {
				return failure(NO_ACCESS_TOKEN);
			}
			return balanceReply(balance(token), "");
		});
		s.route(API + "purchase.buyItem", q -> {
			String token = q.param("accessToken");
			Object[] item = ITEMS.get(q.param("itemCode"));
			if (token == null || token.isEmpty()) {
				return failure(NO_ACCESS_TOKEN);
			}
			if (item == null) {
				return failure(UNKNOWN_ITEM);
			}
			synchronized (balances) {
				int left = balance(token) - (Integer) item[1];
				if (left < 0) {
					return failure(BALANCE_SHORT);
				}
				balances.put(token, left);
				return balanceReply(left, "");
			}
		});
		s.route(API + "purchase.sendCoinReceipt", q -> {
			String token = q.param("accessToken");
			String receipt = q.param("receipt");
			if (token == null || token.isEmpty()) {
				return failure(NO_ACCESS_TOKEN);
			}
			if (!APPS.contains(q.param("appId"))) {
				return failure(UNKNOWN_APP);
			}
			if (receipt == null || receipt.isEmpty()) {
				return failure(BAD_RECEIPT);
			}
			synchronized (balances) {
				int raised = balance(token) + Integer.parseInt(q.param("coins"));
				balances.put(token, raised);
				// A store receipt is a paid purchase, never a free coupon.
				return balanceReply(raised, ",\"isFreeCoupon\":\"0\"");
			}
		});
	}

	private static int balance(String token) {
		Integer b = balances.putIfAbsent(token, FIRST_BALANCE);
		return b == null ? FIRST_BALANCE : b;
	}

	private static PlatformServer.Reply balanceReply(int balance, String more) {
		return PlatformServer.Reply.json("{\"balance\":\"" + balance + "\"" + more + "}");
	}

	private static PlatformServer.Reply failure(int code) {
		return PlatformServer.Reply.json("{\"errorCode\":\"" + code + "\"}");
	}

	private static String digest(String s) throws Exception {
		byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
		return String.format("%064x", new BigInteger(1, d)).substring(0, 32);
	}
}
