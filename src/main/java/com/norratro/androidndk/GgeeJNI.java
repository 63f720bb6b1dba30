package com.norratro.androidndk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.norratro.facebook.FacebookApiError;
import com.norratro.facebook.FacebookApiInterface;
import com.norratro.service.ServiceManager;
import com.norratro.utils.noProguardInterface;
import com.norratro.utils.service.TrackingUtil;

/**
 * The Java side of the bridge to the native game: what the game reaches through JNI.
 */
public class GgeeJNI implements noProguardInterface {
	private static Context sContext;
	private static Activity sActivity;
	private static FrameLayout sWebViewView;
	private static View sWebviewUnfocusView;
	private static View sProgress;
	private static String sFacebookApplicationId;
	private static FacebookApiInterface sFacebookApi;

	public static void setContext(Context context) {
		sContext = context;
	}

	public static Context getContext() {
		return sContext;
	}

	/**
	 * The game screen: it holds tracking while it is alive, as a GgeeTrackBase screen does.
	 */
	public static void setActivity(Activity activity) {
		sActivity = activity;
		TrackingUtil.lock(activity.getClass().getName());
		TrackingUtil.setRootTag(ServiceManager.getInstance().getAppId());
	}

	public static Activity getActivity() {
		return sActivity;
	}

	public static void setWebViewView(FrameLayout view) {
		sWebViewView = view;
	}

	public static FrameLayout getWebViewView() {
		return sWebViewView;
	}

	/**
	 * The view that takes the focus back when the web view closes.
	 */
	public static void setWebviewUnfocusView(View view) {
		sWebviewUnfocusView = view;
	}

	public static View getWebviewUnfocusView() {
		return sWebviewUnfocusView;
	}

	public static void setProgress(View progress) {
		sProgress = progress;
	}

	public static View getProgress() {
		return sProgress;
	}

	/**
	 * Keeps the app id. This build has no Facebook SDK, so the api is FacebookApiError.
	 */
	public static void setFacebookApplicationId(String appId) {
		sFacebookApplicationId = appId;
		sFacebookApi = new FacebookApiError();
	}

	public static String getFacebookApplicationId() {
		return sFacebookApplicationId;
	}

	public static FacebookApiInterface getFacebookApi() {
		return sFacebookApi;
	}

	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (sFacebookApi != null) {
			sFacebookApi.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Resumes the timing of the game's last page.
	 */
	public static void onResume() {
		TrackingUtil.trackGameView(null);
	}

	public static void onPause() {
		TrackingUtil.pauseGameView();
	}

	/**
	 * The game screen ends: its hold on tracking is released.
	 */
	public static void onDestroy() {
		TrackingUtil.unlock(sActivity.getClass().getName());
	}
}
