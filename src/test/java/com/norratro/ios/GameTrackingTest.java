/*
 * Starts the local PlatformServer, stores Kakao tokens, and drives the launcher splash until it
 * starts nativerpg. It then reads the call logs that the Apsalar and Adjust classes keep in static
 * lists. Checks cover the first-launch event, the game's pause/resume reaching Adjust in order,
 * page and custom events reaching Apsalar, and endSession once the game is destroyed.
 */
package com.norratro.ios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.apsalar.sdk.Apsalar;
import com.kakao.api.Kakao;
import com.norratro.kakao.GgeeKakaoSplash;
import com.norratro.platform.PlatformServer;
import com.norratro.utils.service.TrackingUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The app's own start on a fresh install (this class runs alone in its process): splash, game,
 * splash closed; the game keeps tracking alive.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTrackingTest {

	/**
	 * Prefix match over every recorded Apsalar call. The callers' trailing space means "event
	 * first " does not match a longer event name such as "event firstrun".
	 */
	private static boolean sent(String prefix) {
		for (String call : Apsalar.calls) {
			if (call.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void gameTrackingOutlivesTheSplash() throws Exception {
		PlatformServer.start();
		Application app = RuntimeEnvironment.getApplication();
		Kakao.storeTokens(app, "game-tracking", "refresh-game-tracking");
		ActivityController<GgeeKakaoSplash> splash = Robolectric.buildActivity(GgeeKakaoSplash.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		assertTrue(Apsalar.calls.toString(), sent("event first "));
		// Up to 200 rounds, each 20 ms of real sleep plus 250 ms of looper time, until the splash
		// has started its next activity.
		for (int i = 0; i < 200 && shadowOf(app).peekNextStartedActivity() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		}
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(nativerpg.class.getName(), next.getComponent().getClassName());
		// The splash is paused before the game is set up and destroyed only afterwards, in the
		// order Android uses for a transition. Tracking must survive the splash's destruction.
		splash.pause();
		ActivityController<nativerpg> game = Robolectric.buildActivity(nativerpg.class, next).setup();
		splash.stop().destroy();

		// The logs are cleared so that Adjust indexes 0 and 1 refer to the game's own pause and
		// resume.
		Apsalar.calls.clear();
		Adjust.calls.clear();
		game.pause().resume();
		TrackingUtil.trackGameView("battle");
		TrackingUtil.trackEvent("boss_killed");
		assertEquals("onPause", Adjust.calls.get(0));
		assertEquals("onResume", Adjust.calls.get(1));
		assertTrue(Apsalar.calls.toString(), sent("event page/game/battle "));
		assertTrue(sent("event boss_killed "));

		// The game screen ends: tracking is released and the sessions stop.
		game.pause().stop().destroy();
		assertTrue(Apsalar.calls.toString(), sent("endSession "));
	}
}
