package com.norratro;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norratro.utils.android.RuntimeLog;

/**
 * WebViewClient of the SDK's game pages. A page that fails to load is replaced by an error page
 * that ships in the app's assets.
 */
public class GgeeGameWebViewClient extends WebViewClient {

	public GgeeGameWebViewClient(Context context) {
	}

	/**
	 * Returns true when the error was handled here and nothing more is to be shown; false when the
	 * asset error page is to be shown instead, that is when an http(s) page failed to load.
	 */
	public boolean onRecievedErrorProcess(WebView webview, int errorCode, String description, String failingUrl) {
		RuntimeLog.d("onReceivedError code=" + errorCode + " " + description + " url=" + failingUrl);
		return failingUrl == null || !(failingUrl.startsWith("http://") || failingUrl.startsWith("https://"));
	}

	/**
	 * Shows the asset page in place of the failed one; the failed URL stays the history entry.
	 */
	public void loadAssetsErrorPage(WebView webview, String assetUrl, String failingUrl) {
		RuntimeLog.d("loadAssetsErrorPage " + assetUrl + " for " + failingUrl);
		webview.stopLoading();
		webview.loadUrl(assetUrl);
	}
}
