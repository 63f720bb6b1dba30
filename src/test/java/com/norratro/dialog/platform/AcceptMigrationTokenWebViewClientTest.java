/*
 * Robolectric tests of AcceptMigrationTokenWebViewClient covering URL interception and load
 * errors. A load of the migration-accept URL hands its "token" query value to the registered
 * listener, while other URLs, or a client with no listener, fall through with false. A failed page
 * load swaps the WebView to a bundled error page. The listener writes into a field that each test
 * reads after calling the client.
 */
package com.norratro.dialog.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class AcceptMigrationTokenWebViewClientTest {
	private static final String DIALOG_URL = "http://127.0.0.1:18573/migration/accept";

	/**
	 * Written only by the listener that client(true) registers. JUnit makes a new instance per
	 * test, so it starts null and stays null unless a non-empty token was delivered.
	 */
	private String mToken;

	private AcceptMigrationTokenWebViewClient client(boolean withListener) {
		AcceptMigrationTokenWebViewClient client = new AcceptMigrationTokenWebViewClient(RuntimeEnvironment.getApplication());
		if (withListener) {
			client.setAcceptMigrationTokenListener(new GgeeAcceptMigrationTokenListener() {
				@Override
				public void onComplete(String token) {
					mToken = token;
				}
			});
		}
		return client;
	}

	@Test
	public void tokenOfTheDialogUrlReachesTheListener() {
		WebView webView = new WebView(RuntimeEnvironment.getApplication());
		assertTrue(client(true).shouldOverrideUrlLoading(webView, DIALOG_URL + "?a=1&token=xyz"));
		assertEquals("xyz", mToken);
	}

	@Test
	public void dialogUrlWithoutTokenIsSwallowedOthersGoToTheBase() {
		WebView webView = new WebView(RuntimeEnvironment.getApplication());
		// All three calls leave mToken null. The empty token is still consumed (true) without
		// reaching the listener; a different path, or no listener, returns false.
		assertTrue(client(true).shouldOverrideUrlLoading(webView, DIALOG_URL + "?token="));
		assertFalse(client(true).shouldOverrideUrlLoading(webView, "http://127.0.0.1:18573/other?token=xyz"));
		assertFalse(client(false).shouldOverrideUrlLoading(webView, DIALOG_URL + "?token=xyz"));
		assertNull(mToken);
	}

	@Test
	public void failedPageShowsTheShippedErrorPage() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		WebView webView = new WebView(context);
		client(true).onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", "http://127.0.0.1:18573/game");
		// The error page is loaded from the app's assets. The test also opens the asset and
		// requires a readable non-zero first byte, so the file exists and is not empty.
		String page = "file:///android_asset/ggee/jacket/en/view/error_nobutton.html";
		assertEquals(page, shadowOf(webView).getLastLoadedUrl());
		InputStream in = context.getAssets().open("ggee/jacket/en/view/error_nobutton.html");
		assertTrue(in.read() > 0);
		in.close();
	}
}
