/*
 * Tests request-token fetching through GgeeSdk and OAuthRequestToken against the local
 * PlatformServer. A success yields a 32-character lowercase hex token. Each failure surfaces as a
 * GgeeNetworkException whose message names its kind. The GgeeUtils wrapper turns failure into "",
 * and calls made on the main thread are refused. onWorker runs each call on a separate thread,
 * because the main thread is not allowed to make network calls.
 */
package com.norratro.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.NetworkOnMainThreadException;

import com.norratro.GgeeSdk;
import com.norratro.game.utils.GgeeUtils;
import com.norratro.platform.PlatformServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class OAuthRequestTokenTest {

	/**
	 * The endpoint path that failNext targets to fail the next token request.
	 */
	private static final String PATH = "/game/1.0.0/api/oAuth.getRequestToken";

	private final Context context = RuntimeEnvironment.getApplication();
	private final Callable<String> sdkToken = () -> GgeeSdk.getInstance().getRequestToken();

	@BeforeClass
	public static void startServer() {
		PlatformServer.start();
	}

	/** Runs the call on a worker thread; gives the token, or "!" and the GgeeNetworkException's message. */
	private static String onWorker(Callable<String> call) throws InterruptedException {
		// The array lets the lambda hand back its result. Joining the worker before reading out[0]
		// makes the write visible to this thread.
		final String[] out = new String[1];
		Thread worker = new Thread(() -> {
			try {
				out[0] = call.call();
			} catch (GgeeNetworkException e) {
				// The "!" prefix separates failure messages from tokens. Any other exception
				// becomes an "unexpected" string that matches no expected value.
				out[0] = "!" + e.getMessage();
			} catch (Exception e) {
				out[0] = "unexpected " + e;
			}
		});
		worker.start();
		worker.join();
		return out[0];
	}

	@Test
	public void sdkGetsARequestToken() throws Exception {
		String token = onWorker(sdkToken);
		assertTrue(token, token.matches("[0-9a-f]{32}"));
	}

	@Test
	public void failuresArriveAsGgeeNetworkException() throws Exception {
		// Failure kinds map to messages: 404 gives "HTTP ERROR:404", 503 gives "HTTP SERVER
		// ERROR:503", a failure reply code 101 gives "JSON RESULT ERROR:101", and a 200 without
		// JSON gives "JSON OTHER ERROR".
		PlatformServer.failNext(PATH, 404);
		assertEquals("!HTTP ERROR:404", onWorker(sdkToken));
		PlatformServer.failNext(PATH, 503);
		assertEquals("!HTTP SERVER ERROR:503", onWorker(sdkToken));
		// unknown appId: the server's failure reply
		assertEquals("!JSON RESULT ERROR:101",
				onWorker(() -> new OAuthRequestToken(context, "YOUR_CONSUMER_KEY", "99").requestToken()));
		// a 200 answer without JSON
		PlatformServer.failNext(PATH, 200);
		assertEquals("!JSON OTHER ERROR", onWorker(sdkToken));
		PlatformServer.failNext(PATH, 500);
		// GgeeUtils.getRequestToken does not throw; a 500 comes back as an empty string.
		assertEquals("", onWorker(GgeeUtils::getRequestToken));

		// Called on the test's main thread, the request is refused with
		// NetworkOnMainThreadException.
		try {
			GgeeSdk.getInstance().getRequestToken();
			fail("no exception on the main thread");
		} catch (NetworkOnMainThreadException expected) {
		}

		// With no active network the request fails before contacting the server. This check runs
		// last because the cleared network stays in effect.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		assertEquals("!NETWORK NOT CONNECTED", onWorker(sdkToken));
	}
}
