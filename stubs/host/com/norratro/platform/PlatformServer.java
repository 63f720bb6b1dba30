/*
 * Stand-in for the G+E platform server (account API, OAuth, purchase API, version check, SNS
 * footer data). It runs on this machine (127.0.0.1:18573, where res/xml/ggee_config.xml points)
 * on the JDK's com.sun.net.httpserver. Each area's routes live in their own class (AccountRoutes,
 * PurchaseRoutes, FooterRoutes) and answer from the request and their own state.
 */
package com.norratro.platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PlatformServer {
	public static final int PORT = 18573;

	private static PlatformServer sServer;
	private static final Map<String, Integer> sFailNext = new ConcurrentHashMap<String, Integer>();

	private final HttpServer mServer;

	public interface Route {
		Reply answer(Request q) throws Exception;
	}

	/** One request: its path, query and form parameters (body and query joined). */
	public static final class Request {
		private final HttpExchange mExchange;
		private final Map<String, String> mParams;

		Request(HttpExchange exchange, Map<String, String> params) {
			mExchange = exchange;
			mParams = params;
		}

		public String path() {
			return mExchange.getRequestURI().getPath();
		}

		public String header(String name) {
			return mExchange.getRequestHeaders().getFirst(name);
		}

		public String param(String name) {
			return mParams.get(name);
		}

		public Map<String, String> params() {
			return mParams;
		}
	}

	public static final class Reply {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		public static Reply json(String json) {
			return new Reply(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
		}

		public static Reply text(int status, String text) {
			return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		}

		public static Reply bytes(String type, byte[] body) {
			return new Reply(200, type, body);
		}
	}

	private PlatformServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
	}

	/** Starts the server once; later calls return the running one. */
	public static synchronized PlatformServer start() {
		if (sServer == null) {
			try {
				PlatformServer server = new PlatformServer();
				AccountRoutes.register(server);
				PurchaseRoutes.register(server);
				FooterRoutes.register(server);
				server.mServer.start();
				sServer = server;
				log("listening on 127.0.0.1:" + PORT);
			} catch (IOException e) {
				throw new IllegalStateException("platform stand-in cannot listen on " + PORT, e);
			}
		}
		return sServer;
	}

	/** The next request to that path answers this HTTP status with an empty body. */
	public static void failNext(String path, int status) {
		sFailNext.put(path, status);
	}

	static void log(String msg) {
		System.out.println("[platform] " + msg);
	}

	public void route(final String path, final Route route) {
		mServer.createContext(path, exchange -> {
			try {
				Map<String, String> params = new LinkedHashMap<String, String>();
				parseForm(exchange.getRequestURI().getRawQuery(), params);
				parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
				Request request = new Request(exchange, params);
				Integer fail = sFailNext.remove(request.path());
				Reply reply = fail != null ? Reply.text(fail, "") : route.answer(request);
				log(exchange.getRequestMethod() + " " + request.path() + " " + params + " -> " + reply.status);
				exchange.getResponseHeaders().set("Content-Type", reply.type);
				exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
				if (reply.body.length > 0) {
					exchange.getResponseBody().write(reply.body);
				}
			} catch (Exception e) {
				log("error on " + path + ": " + e);
				exchange.sendResponseHeaders(500, -1);
			} finally {
				exchange.close();
			}
		});
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static void parseForm(String form, Map<String, String> into) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}
}
