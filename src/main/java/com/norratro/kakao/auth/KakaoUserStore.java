package com.norratro.kakao.auth;

/**
 * The signed-in user: the Kakao user id (the external user number of the account server), and
 * what the account server gave at login, the app user number and the user attribute URL.
 */
public final class KakaoUserStore {
    private static final KakaoUserStore sInstance = new KakaoUserStore();

    private String mUserId = "";
    private String mAppUserNo = "";
    private String mUserAttributeUrl = "";

    private KakaoUserStore() {
    }

    public static KakaoUserStore getInstance() {
        return sInstance;
    }

    /**
     * Keeps the Kakao user id, which getExternalUserNo then returns.
     */
    public void saveUserId(String userId) {
        mUserId = userId;
    }

    public String getExternalUserNo() {
        return mUserId;
    }

    public void setAppUserNo(String appUserNo) {
        mAppUserNo = appUserNo;
    }

    /**
     * The user number the account server gave at login; "" before.
     */
    public String getAppUserNo() {
        return mAppUserNo;
    }

    public void setUserAttributeUrl(String userAttributeUrl) {
        mUserAttributeUrl = userAttributeUrl;
    }

    public String getUserAttributeUrl() {
        return mUserAttributeUrl;
    }
}
