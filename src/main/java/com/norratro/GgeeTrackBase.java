package com.norratro;

import android.app.Activity;
import android.os.Bundle;

import com.norratro.service.ServiceManager;
import com.norratro.utils.service.TrackingUtil;

/**
 * Base of the SDK's screens. Tracking stays locked while the screen is alive, and the screen's
 * page path, when it has one, is tracked while it is in front.
 */
public class GgeeTrackBase extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TrackingUtil.lock(getClass().getName());
		// Set while the lock keeps tracking valid, so the first start and a new period send their events.
		TrackingUtil.setRootTag(ServiceManager.getInstance().getAppId());
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (getPagePath() != null) {
			TrackingUtil.trackPageView(getPagePath());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (getPagePath() != null) {
			TrackingUtil.pausePageView(getPagePath());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		TrackingUtil.unlock(getClass().getName());
	}

	/**
	 * The page tracked for this screen; null tracks none.
	 */
	public String getPagePath() {
		return null;
	}

	/**
	 * The activity that starts the game, as given to GgeeSdk.createInstance.
	 */
	public String getGameLaunchName() {
		return GgeeSdk.getInstance().getBaseActivity();
	}
}
