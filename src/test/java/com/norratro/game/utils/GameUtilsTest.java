/*
 * Robolectric tests of game utility helpers, run against the nativerpg activity. They check that
 * restart launches the splash and finishes the game, that the keep-screen-on window flag toggles,
 * and that isAsia follows the service id held by ServiceManager. They also check that Crashlytics
 * receives the stored user number and typed key values.
 */
package com.norratro.game.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.norratro.ios.nativerpg;
import com.norratro.kakao.GgeeKakaoSplash;
import com.norratro.kakao.auth.KakaoUserStore;
import com.norratro.service.ServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GameUtilsTest {

	@Test
	public void restartStartsTheLauncherAndFinishes() {
		Activity game = Robolectric.buildActivity(nativerpg.class).setup().get();
		GgeeUtils.restart(game);
		Intent started = shadowOf(game).getNextStartedActivity();
		assertEquals(GgeeKakaoSplash.class.getName(), started.getComponent().getClassName());
		assertTrue(game.isFinishing());
	}

	@Test
	public void keepScreenOnAndOff() {
		Activity game = Robolectric.buildActivity(nativerpg.class).setup().get();
		// The main looper is drained after each call, before the window flags are read.
		MachdepUtils.keepScreenOn();
		shadowOf(Looper.getMainLooper()).idle();
		// Masking with FLAG_KEEP_SCREEN_ON isolates that one bit; other window flags may be set
		// either way.
		assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		MachdepUtils.keepScreenOff();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void isAsiaForServiceIds() throws Exception {
		assertTrue("ggee_config's service id 12", GgeeUtils.isAsia());
		// Reflection puts "3" for "serviceId" into the ServiceManager singleton's private map.
		// With that value isAsia turns false.
		Field values = ServiceManager.class.getDeclaredField("mValues");
		values.setAccessible(true);
		((Map<String, String>) values.get(ServiceManager.getInstance())).put("serviceId", "3");
		assertFalse(GgeeUtils.isAsia());
	}

	@Test
	public void crashReporterGetsUserAndValues() throws Exception {
		KakaoUserStore.getInstance().setAppUserNo("4242");
		CrashlyticsUtils.setUserIdentifier();
		// The user identifier arrives asynchronously. The test polls up to 100 times, 20 ms apart,
		// draining the main looper each round.
		for (int i = 0; i < 100 && Crashlytics.getInstance().core.getUserIdentifier() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("4242", Crashlytics.getInstance().core.getUserIdentifier());
		// Values are read back from core.values as boxed Integer and Boolean, so 3 and true
		// compare equal.
		CrashlyticsUtils.setIntValue("stage", 3);
		CrashlyticsUtils.setBoolValue("boss", true);
		assertEquals(3, Crashlytics.getInstance().core.values.get("stage"));
		assertEquals(true, Crashlytics.getInstance().core.values.get("boss"));
	}
}
