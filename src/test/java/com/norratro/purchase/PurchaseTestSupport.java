package com.norratro.purchase;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.norratro.GgeeSdk;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** Shared steps of the purchase screen tests. */
final class PurchaseTestSupport {

	static final String API = "/game/1.0.0/api/";

	private PurchaseTestSupport() {
	}

	/** Runs the main looper until done holds (worker threads and the server answer meanwhile). */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	static int id(String name) {
		return GgeeSdk.getInstance().getResourceId(name);
	}

	/** Starts the screen for a result of the game's screen. */
	static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		shadowOf(controller.get()).setCallingActivity(new ComponentName("com.norratro", "com.norratro.ios.nativerpg"));
		return controller.setup().get();
	}

	/** The dialog of that id when it is showing, else null. */
	static AlertDialog dialog(Activity activity, int dialogId) {
		Dialog d = shadowOf(activity).getDialogById(dialogId);
		return d != null && d.isShowing() ? (AlertDialog) d : null;
	}

	/** Presses the dialog's button and gives the result code the screen finished with. */
	static int pressButton(Activity activity, int dialogId) throws InterruptedException {
		dialog(activity, dialogId).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(activity::isFinishing);
		return shadowOf(activity).getResultCode();
	}
}
