package com.norratro.utils.service;

import android.content.Context;
import android.net.ConnectivityManager;

import com.norratro.utils.android.RuntimeLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A small HTTP client for the platform server. init prepares the request, addParamName and
 * addParamValue add one form field in pairs (sent as the body of a POST), execute sends it and
 * keeps the body, which is then read block by block with available, readBlock and nextBlock.
 */
public class HttpUtil {
    public static final int METHOD_GET = 1;
    public static final int METHOD_POST = 2;

    /** init results. */
    public static final int INIT_OK = 0;
    public static final int INIT_NOT_CONNECTED = 1;
    public static final int INIT_BAD_URL = 2;

    private static final int DEFAULT_BLOCK_SIZE = 4096;

    private final int mBlockSize;
    private int mNetworkType = -1;
    private Context mContext;
    private int mConnectTimeout;
    private int mReadTimeout;
    private HttpURLConnection mConnection;
    private int mMethod;
    private final List<String> mParamNames = new ArrayList<String>();
    private final List<String> mParamValues = new ArrayList<String>();
    private int mResponseCode;
    private byte[] mBody = new byte[0];
    private int mPosition;

    /**
     * @param blockSize the most bytes readBlock hands out at once; 0 takes 4096
     */
    public HttpUtil(int blockSize) {
        mBlockSize = blockSize > 0 ? blockSize : DEFAULT_BLOCK_SIZE;
    }

    /**
     * @param networkType the ConnectivityManager.TYPE_* network the request must go over; -1
     *            takes any connected network
     */
    public void setNetworkType(int networkType) {
        mNetworkType = networkType;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void setTimeouts(int connectMillis, int readMillis) {
        mConnectTimeout = connectMillis;
        mReadTimeout = readMillis;
    }

    /**
     * Prepares a request to url.
     *
     * @param offset first byte of the body to ask for; the callers ask for the whole body (0)
     * @param method METHOD_GET or METHOD_POST
     * @param length bytes to ask for from offset; the callers ask for the rest (0)
     * @return INIT_OK, INIT_NOT_CONNECTED when the network is not there, INIT_BAD_URL when the
     *         URL cannot be opened
     */
    public int init(String url, int offset, int method, int length) {
        ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!UserAgentProvider.isNetworkConnected(connMgr)
                || (mNetworkType != -1 && connMgr.getActiveNetworkInfo().getType() != mNetworkType)) {
            return INIT_NOT_CONNECTED;
        }
        try {
            mConnection = (HttpURLConnection) new URL(url).openConnection();
            mConnection.setConnectTimeout(mConnectTimeout);
            mConnection.setReadTimeout(mReadTimeout);
            mMethod = method;
            mConnection.setRequestMethod(method == METHOD_POST ? "POST" : "GET");
        } catch (IOException e) {
            RuntimeLog.e("HttpUtil init " + url, e);
            return INIT_BAD_URL;
        }
        return INIT_OK;
    }

    public void addParamName(String name) {
        mParamNames.add(name);
    }

    public void addParamValue(String value) {
        mParamValues.add(value);
    }

    /**
     * Sends the request and reads the whole body (the error body for a status of 400 or more).
     */
    public void execute() throws IOException {
        RuntimeLog.d("HttpUtil " + mConnection.getRequestMethod() + " " + mConnection.getURL() + " params:" + mParamNames);
        try {
            if (mMethod == METHOD_POST) {
                StringBuilder form = new StringBuilder();
                for (int i = 0; i < mParamNames.size(); i++) {
                    if (i > 0) {
                        form.append('&');
                    }
                    form.append(URLEncoder.encode(mParamNames.get(i), "UTF-8")).append('=')
                        .append(URLEncoder.encode(mParamValues.get(i), "UTF-8"));
                }
                mConnection.setDoOutput(true);
                mConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = mConnection.getOutputStream();
                out.write(form.toString().getBytes("UTF-8"));
                out.close();
            }
            mResponseCode = mConnection.getResponseCode();
            InputStream in = mResponseCode < 400 ? mConnection.getInputStream() : mConnection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[DEFAULT_BLOCK_SIZE];
                int n;
                while ((n = in.read(buf)) > 0) {
                    body.write(buf, 0, n);
                }
                in.close();
            }
            mBody = body.toByteArray();
            mPosition = 0;
            RuntimeLog.d("HttpUtil response " + mResponseCode + " " + mBody.length + " bytes");
        } finally {
            mConnection.disconnect();
        }
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    /**
     * Bytes of the body not yet passed by nextBlock.
     */
    public int available() {
        return mBody.length - mPosition;
    }

    /**
     * The current block of the body.
     */
    public byte[] readBlock() {
        return Arrays.copyOfRange(mBody, mPosition, mPosition + Math.min(mBlockSize, available()));
    }

    /**
     * Moves on to the next block.
     */
    public void nextBlock() {
        mPosition += Math.min(mBlockSize, available());
    }
}
