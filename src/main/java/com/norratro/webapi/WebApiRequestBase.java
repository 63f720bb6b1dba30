package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * One call of a platform web API over HttpURLConnection. prepare() checks the URL and adds the
 * consumer key, addParam adds form fields, and send() posts them (or appends them to the URL for
 * a GET) and keeps the HTTP code and the body.
 */
public class WebApiRequestBase {

	public enum WebApiResultCode {
		RESULT_OK,
		HTTP_304_NOT_MODIFIED,
		HTTP_CLIENT_ERROR,
		HTTP_SERVER_ERROR,
		HTTP_OTHER_RESPONSE_CODE,
		PARAMETER_ERROR,
		ACCESS_TOKEN_ERROR,
		FILE_IO_ERROR,
		SESSIONKEY_ERROR,
		OTHER_ERROR
	}

	private static final int TIMEOUT_MS = 30000;

	private final String url;
	private final String consumerKey;
	/**
	 * True: the parameters go in a form body (POST). False: in the query string (GET).
	 */
	private final boolean post;
	private final StringBuilder params = new StringBuilder();
	private int httpResponseCode;
	private String responseString;

	public WebApiRequestBase(Context context, String url, String consumerKey, boolean post) {
		this.url = url;
		this.consumerKey = consumerKey;
		this.post = post;
	}

	/**
	 * Clears the parameters and starts them with the consumer key. A URL that cannot be parsed
	 * gives PARAMETER_ERROR.
	 */
	protected WebApiResultCode prepare() {
		params.setLength(0);
		httpResponseCode = 0;
		responseString = null;
		try {
			new URL(url);
		} catch (MalformedURLException e) {
			RuntimeLog.e("bad url:" + url, e);
			return WebApiResultCode.PARAMETER_ERROR;
		}
		addParam("consumerKey", consumerKey);
		return WebApiResultCode.RESULT_OK;
	}

	protected void addParam(String name, String value) {
		if (params.length() != 0) {
			params.append('&');
		}
		params.append(encode(name)).append('=').append(encode(value == null ? "" : value));
	}

	/**
	 * The body is read only for 200. Other codes map to the HTTP result codes; an I/O failure
	 * gives OTHER_ERROR.
	 */
	protected WebApiResultCode send() {
		HttpURLConnection connection = null;
		try {
			final String query = params.toString();
			RuntimeLog.d("WebApiRequest " + (post ? "POST " : "GET ") + url + " " + query);
			connection = (HttpURLConnection) new URL(post ? url : url + "?" + query).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			if (post) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				final OutputStream out = connection.getOutputStream();
				out.write(query.getBytes("UTF-8"));
				out.close();
			}
			httpResponseCode = connection.getResponseCode();
			if (httpResponseCode == HttpURLConnection.HTTP_OK) {
				responseString = read(connection.getInputStream());
			}
		} catch (IOException e) {
			RuntimeLog.e("WebApiRequest failed:" + url, e);
			return WebApiResultCode.OTHER_ERROR;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		RuntimeLog.d("WebApiRequest response " + httpResponseCode + " " + responseString);

		if (httpResponseCode == HttpURLConnection.HTTP_OK) {
			return WebApiResultCode.RESULT_OK;
		} else if (httpResponseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
			return WebApiResultCode.HTTP_304_NOT_MODIFIED;
		} else if (httpResponseCode >= 400 && httpResponseCode < 500) {
			return WebApiResultCode.HTTP_CLIENT_ERROR;
		} else if (httpResponseCode >= 500 && httpResponseCode < 600) {
			return WebApiResultCode.HTTP_SERVER_ERROR;
		}
		return WebApiResultCode.HTTP_OTHER_RESPONSE_CODE;
	}

	public int getHttpResponseCode() {
		return httpResponseCode;
	}

	public String getResponseString() {
		return responseString;
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String read(InputStream in) throws IOException {
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		final byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			body.write(buffer, 0, n);
		}
		in.close();
		return body.toString("UTF-8");
	}
}
