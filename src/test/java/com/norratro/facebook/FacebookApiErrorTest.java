/*
 * Tests that FacebookApiError.facebookFeedMe blocks its calling thread while an alert dialog is
 * shown, and returns 0 once the dialog's OK button is pressed or stop() is called. callFeedMe runs
 * the call on its own thread. It waits for that thread to block before draining the main looper,
 * so the dialog is shown before the test inspects it.
 */
package com.norratro.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FacebookApiErrorTest {

	/**
	 * Starts at -1 so an unfinished call can be told apart from the result 0. It is atomic because
	 * the caller thread writes it and the test thread reads it.
	 */
	private final AtomicInteger mResult = new AtomicInteger(-1);

	private Thread callFeedMe(final FacebookApiError api, final Activity activity) throws InterruptedException {
		Thread caller = new Thread(new Runnable() {
			@Override
			public void run() {
				mResult.set(api.facebookFeedMe(activity, "{\"msg\":\"hi\"}", 1));
			}
		});
		caller.start();
		// Polls every 5 ms until the caller has blocked inside facebookFeedMe. Only then is the
		// main looper drained, so the dialog work is already queued.
		while (caller.getState() != Thread.State.WAITING) {
			Thread.sleep(5);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return caller;
	}

	@Test
	public void callBlocksUntilOk() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Thread caller = callFeedMe(new FacebookApiError(), activity);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("facebookFeedMe", shadowOf(dialog).getTitle().toString());
		assertEquals("{\"msg\":\"hi\"}", shadowOf(dialog).getMessage().toString());
		// The search key is consumed (true) but neither dismisses the dialog nor releases the
		// blocked caller.
		assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH)));
		assertTrue("the search key does not close it", dialog.isShowing());
		assertTrue(caller.isAlive());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The 2 s bound makes a still-blocked caller fail the assertion instead of hanging the
		// test.
		caller.join(2000);
		assertFalse(caller.isAlive());
		assertEquals(0, mResult.get());
	}

	@Test
	public void stopReleasesTheCall() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FacebookApiError api = new FacebookApiError();
		Thread caller = callFeedMe(api, activity);
		// stop() is called from the test thread without pressing any button. It must both release
		// the caller with 0 and dismiss the dialog.
		api.stop();
		caller.join(2000);
		assertFalse(caller.isAlive());
		assertEquals(0, mResult.get());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
