package com.norratro.network;

import com.norratro.exception.GgeeException;

/**
 * ネットワーク処理で発生した例外を伝えるクラス。<br />
 *
 *
 */
public class GgeeNetworkException extends GgeeException {
    /**
     * エラーレスポンス
     */
    private GgeeNetworkResult mResult;
    /** Serial Version ID */
    private static final long serialVersionUID = -7603835068670957846L;

    /**
     * インスタンスを生成する
     *
     * @param result
     *            エラーレスポンス
     */
    GgeeNetworkException(final GgeeNetworkResult result) {
        this(result, null);
    }

    /**
     * インスタンスを生成する
     *
     * @param result
     *            エラーレスポンス
     * @param cause
     *            例外の原因
     */
    GgeeNetworkException(final GgeeNetworkResult result, Exception cause) {
        // The result must not be null; its getMessage() becomes the exception message.
        super(result.getMessage(), cause);
        mResult = result;
    }
    /**
     * エラーレスポンスの取得
     * @return エラーレスポンス
     */
    public GgeeNetworkResult getResult() {
        return mResult;
    }
}
