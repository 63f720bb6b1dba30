/*
 * Declares the Facebook operations the native game reaches through GgeeJNI.
 * GgeeJNI.setFacebookApplicationId installs FacebookApiError as the implementation, and
 * GgeeJNI.onActivityResult forwards results to it only once one is set.
 */
package com.norratro.facebook;

import android.app.Activity;
import android.content.Intent;

/**
 * The Facebook calls the native game makes through GgeeJNI.
 */
public interface FacebookApiInterface {
	void focusChange(boolean focus);

	void stop();

	void onActivityResult(int requestCode, int resultCode, Intent data);

	String getAppId();

	int socialFacebookActivity(Activity activity, String json, int flg);

	int socialFacebookInvite(Activity activity, String json, int flg);

	int facebookFeedMe(Activity activity, String json, int isDialog);

	int facebookFeedFriend(Activity activity, String json, String to);

	int facebookApplicationRequest(Activity activity, String message, String to, int isInstall);
}
