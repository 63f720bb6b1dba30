package com.norratro;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.norratro.kakao.auth.KakaoUserStore;
import com.norratro.network.GgeeNetworkException;
import com.norratro.network.OAuthRequestToken;
import com.norratro.service.PackageResource;
import com.norratro.service.ServiceDirs;
import com.norratro.service.ServiceManager;
import com.norratro.utils.noSdkProguardInterface;
import com.norratro.utils.service.TrackingActivityLifeCycle;
import com.norratro.utils.service.TrackingUtil;

/**
 * The entry to the G+E SDK. The app creates it once in Application.onCreate.
 */
public class GgeeSdk implements noSdkProguardInterface {
	private static GgeeSdk sInstance;

	private final Context mContext;
	private final String mBaseActivity;
	private Activity mCurrentActivity;

	private GgeeSdk(Context context, String baseActivity) {
		mContext = context;
		mBaseActivity = baseActivity;
	}

	/**
	 * Reads the settings from the config XML, readies the resource lookup and the SDK folder, and
	 * joins tracking: context and the activity lifecycle hooks. The root tag is set by the screens
	 * that hold tracking (GgeeTrackBase, the game screen through GgeeJNI), once it is valid.
	 */
	public static GgeeSdk createInstance(Context context, int configXmlId, String appName, int iconId, String baseActivity, int mode) {
		Context appContext = context.getApplicationContext();
		ServiceManager.load(appContext, configXmlId);
		PackageResource.init(appContext);
		ServiceDirs.init(appContext);
		sInstance = new GgeeSdk(appContext, baseActivity);

		TrackingUtil.setContext(appContext);
		if (appContext instanceof Application) {
			((Application) appContext).registerActivityLifecycleCallbacks(new TrackingActivityLifeCycle());
		}
		return sInstance;
	}

	public static GgeeSdk getInstance() {
		return sInstance;
	}

	/**
	 * The activity class name that starts the game.
	 */
	public String getBaseActivity() {
		return mBaseActivity;
	}

	/**
	 * @param name "R.type.name", for example "R.layout.ggee_purchase_wait"; 0 when absent
	 */
	public int getResourceId(String name) {
		String[] parts = name.split("\\.");
		return PackageResource.getInstance().getIdentifier(parts[1], parts[2]);
	}

	public int getServiceId() {
		return ServiceManager.getInstance().getServiceId();
	}

	public int getServerId() {
		return ServiceManager.getInstance().getServerId();
	}

	/**
	 * Asks the platform for an OAuth request token. Must not run on the main thread.
	 */
	public String getRequestToken() throws GgeeNetworkException {
		return new OAuthRequestToken(mContext, ServiceManager.getInstance().getConsumerKey(),
				ServiceManager.getInstance().getAppId()).requestToken();
	}

	/**
	 * The user number the account server gave at login; "" before.
	 */
	public String getUid() {
		String uid = KakaoUserStore.getInstance().getAppUserNo();
		return uid == null ? "" : uid;
	}

	public void setCurrentActivity(Activity activity) {
		mCurrentActivity = activity;
	}

	public Activity getCurrentActivity() {
		return mCurrentActivity;
	}
}
