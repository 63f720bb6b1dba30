/*
 * Stand-in for the Android host's launcher: starts the app in Robolectric the way a device does.
 * With the platform stand-in server running, it creates MyApplication (from the manifest),
 * launches the launcher activity GgeeKakaoSplash, lets the splash run its timers and follows each
 * activity that is started, printing every screen it reaches.
 *
 *   mvn test -Dtest=AppStart                     no stored Kakao token: ends on the login screen
 *   mvn test -Dtest=AppStart -Dkakao.token=TOKEN with a stored token: ends on nativerpg
 */
package com.norratro.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.kakao.api.Kakao;
import com.norratro.platform.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void run() throws Exception {
		PlatformServer.start();
		String token = System.getProperty("kakao.token", "");
		if (!token.isEmpty()) {
			Kakao.storeTokens(RuntimeEnvironment.getApplication(), token, "refresh-" + token);
		}

		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity current = start(launch);
		// Follows the started activities for at most 60 s of the app's time.
		for (int step = 0; step < 240; step++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			Intent next = shadowOf(current).getNextStartedActivity();
			if (next == null) {
				next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
			if (next != null) {
				current = start(next);
			} else if (current.isFinishing()) {
				break;
			}
		}
		System.out.println("ended on: " + current.getClass().getName());
	}

	private static Activity start(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		System.out.println("screen: " + type.getName());
		return activity;
	}
}
