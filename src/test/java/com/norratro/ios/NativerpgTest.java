/*
 * Robolectric tests of the nativerpg game activity. They check SDK setup done by the application,
 * the view tree the activity builds, and the registration of those views with the GgeeJNI bridge
 * and GgeeSdk. They also check that lifecycle calls and the back key go to Chartboost, and that
 * activity results are forwarded to the Facebook API object. Chartboost records its calls in a
 * static list, which every test reads by position.
 */
package com.norratro.ios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.chartboost.sdk.Chartboost;
import com.crashlytics.android.Crashlytics;
import com.norratro.GgeeSdk;
import com.norratro.androidndk.GgeeJNI;
import com.norratro.facebook.FacebookApiError;
import com.norratro.game.utils.AdUtils;
import com.norratro.game.view.GameFrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NativerpgTest {

	@Before
	public void setUp() {
		// The list is static, so it is cleared before each test. That way get(0) and the tail
		// indexes refer only to this test's calls.
		Chartboost.calls.clear();
	}

	/**
	 * Substring search over every message Robolectric has captured from android.util.Log.
	 */
	private static boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void appStartsAndGameScreenJoinsTheBridge() throws Exception {
		// MyApplication, created from the manifest, has set up the SDK from ggee_config.
		assertEquals(12, GgeeSdk.getInstance().getServiceId());
		assertEquals(1, GgeeSdk.getInstance().getServerId());
		assertNotEquals(0, GgeeSdk.getInstance().getResourceId("R.layout.game_frame"));
		assertNotNull(Crashlytics.getInstance());
		assertEquals("YOUR_FACEBOOK_APP_ID", GgeeJNI.getFacebookApplicationId());
		// The advertising id is filled asynchronously. The test polls up to 100 times, 20 ms
		// apart, draining the main looper each round.
		for (int i = 0; i < 100 && AdUtils.getAdvertisingId() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull(AdUtils.getAdvertisingId());

		nativerpg game = Robolectric.buildActivity(nativerpg.class).setup().get();
		// The content view's first child is a FrameLayout whose children must stay in this order:
		// the cocos view at 0, the GameFrameLayout at 1, and the bridge's web view at 2.
		FrameLayout frame = (FrameLayout) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		assertSame(game.getCocosView(), frame.getChildAt(0));
		GameFrameLayout gameFrame = (GameFrameLayout) frame.getChildAt(1);
		assertSame(game, gameFrame.getActivity());
		assertTrue(gameFrame.getProgress() instanceof ProgressBar);
		assertSame(gameFrame.getProgress(), GgeeJNI.getProgress());
		assertSame(frame.getChildAt(2), GgeeJNI.getWebViewView());
		// The web view starts hidden (GONE) until the bridge shows it.
		assertEquals(View.GONE, GgeeJNI.getWebViewView().getVisibility());

		assertSame(game, GgeeJNI.getActivity());
		assertSame(game, GgeeSdk.getInstance().getCurrentActivity());
		assertSame(game.getCocosView(), GgeeJNI.getWebviewUnfocusView());
		assertTrue(game.getCocosView().isFocused());
		assertTrue(GgeeJNI.getFacebookApi() instanceof FacebookApiError);
		// startWithAppId must be the very first recorded call; onStart and onResume may appear
		// anywhere after it.
		assertEquals("startWithAppId:YOUR_CHARTBOOST_APP_ID:YOUR_CHARTBOOST_APP_SIGNATURE", Chartboost.calls.get(0));
		assertTrue(Chartboost.calls.contains("onStart"));
		assertTrue(Chartboost.calls.contains("onResume"));
	}

	@Test
	public void lifecycleAndBackGoToChartboostFirst() {
		ActivityController<nativerpg> controller = Robolectric.buildActivity(nativerpg.class).setup();
		nativerpg game = controller.get();

		// With the interstitial open, the first back press is consumed by Chartboost. Only the
		// second one finishes the activity.
		AdUtils.openChartboost();
		game.onBackPressed();
		assertFalse("back closes the interstitial, the game stays", game.isFinishing());
		game.onBackPressed();
		assertTrue(game.isFinishing());

		controller.pause().stop().destroy();
		assertTrue(logged("pauseGameView()"));
		// Reading from the end checks that the last three calls are pause, stop and destroy in
		// that order, whatever came before them.
		assertEquals("onPause", Chartboost.calls.get(Chartboost.calls.size() - 3));
		assertEquals("onStop", Chartboost.calls.get(Chartboost.calls.size() - 2));
		assertEquals("onDestroy", Chartboost.calls.get(Chartboost.calls.size() - 1));
	}

	@Test
	public void resultOfStartedActivityReachesTheBridge() {
		nativerpg game = Robolectric.buildActivity(nativerpg.class).setup().get();
		Intent intent = new Intent(game, nativerpg.class);
		// The request code must reach FacebookApiError unchanged. The log line is matched on its
		// exact value, whatever the result code (here 7).
		game.startActivityForResult(intent, 64206);
		shadowOf(game).receiveResult(intent, 7, new Intent());
		assertTrue(logged("FacebookApiError onActivityResult requestCode: 64206"));
	}
}
