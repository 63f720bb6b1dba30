/*
 * Hosts the cocos2d-x game. It loads the native library, wires the game overlay, a hidden web-view
 * container and the progress view into the JNI bridge, and forwards lifecycle, back-press and
 * activity-result events to Chartboost and the JNI layer. Content setup wraps the cocos2d-x frame
 * with an inflated game overlay and the web-view container before passing it back to the base
 * class. mActivityForResult is raised by startActivityForResult and cleared when onActivityResult
 * arrives.
 */
package com.norratro.ios;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.chartboost.sdk.Chartboost;
import com.norratro.GgeeSdk;
import com.norratro.androidndk.GgeeJNI;
import com.norratro.game.utils.CrashlyticsUtils;
import com.norratro.game.utils.GameUtils;
import com.norratro.game.view.GameFrameLayout;

import org.cocos2dx.lib.Cocos2dxActivity;

public class nativerpg extends Cocos2dxActivity {

	private GameFrameLayout mGameFrameLayout;
	/**
	 * True from startActivityForResult until the matching onActivityResult. It is set before the
	 * super call, so it is already true by the time leaving for the launched activity pauses this
	 * one.
	 */
	private boolean mActivityForResult = false;

	static {
		// Runs once when the class is loaded, so the native "app" library is present before
		// onCreate makes any JNI call.
		System.loadLibrary("app");
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// initialize the SDK for Chartboost.
		try {
			// Any exception from the Chartboost setup or the crash-reporter call is only printed,
			// so a failure there does not stop the JNI wiring below.
			Chartboost.startWithAppId(this, "YOUR_CHARTBOOST_APP_ID", "YOUR_CHARTBOOST_APP_SIGNATURE");
			Chartboost.setImpressionsUseActivities(true);
			Chartboost.onCreate(this);
			setupCrashReporter(); 
		} catch (Exception e) {
			e.printStackTrace();
		}
		

		GgeeJNI.setActivity(this);
		GgeeJNI.setWebviewUnfocusView(getCocosView());
		getCocosView().requestFocus();
	
		// Make available the current Activity in order to call the framework.
		GgeeSdk.getInstance().setCurrentActivity(this);

	}

	@Override
	public void setContentView(View target) {
		// Expects the base class to pass a FrameLayout; any other view type throws
		// ClassCastException here.
		FrameLayout frame = (FrameLayout) target;

		// Creates GameFrameLayout.
		mGameFrameLayout = (GameFrameLayout) getLayoutInflater().inflate(GameUtils.getResourcesLayoutId(getContext(), "game_frame"), null);

		// Adds GameFrameLayout to FrameLayout of cocos2d-X.
		if (mGameFrameLayout != null) {
			frame.addView(mGameFrameLayout);
		}

		// Nothing here makes this container visible; it is handed to JNI and added after the game
		// overlay, so it draws above the overlay.
		FrameLayout webViewContainer = new FrameLayout(this);
		webViewContainer.setVisibility(View.GONE);
		GgeeJNI.setWebViewView(webViewContainer);
		frame.addView(webViewContainer);

		// Adds the FrameLayout to the activity.
		super.setContentView(frame);

		// sets activity and container for GameView.
		mGameFrameLayout.init(this);

		// Passes the progress view to JNI.
		GgeeJNI.setProgress(mGameFrameLayout.getProgress());

		// Sets the given view as content.
		super.setContentView(target);
	}

	/**
	 * get the result for an activity of Ggee.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cleared before forwarding, so the flag is already false whatever the JNI handler does.
		mActivityForResult = false;
		GgeeJNI.onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		mActivityForResult = true;
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void onStart() {
		super.onStart();
		try { Chartboost.onStart(this); } catch (Exception e) { e.printStackTrace(); } 
	}

	@Override
	public void onPause() {
		super.onPause();
		// The JNI and Chartboost pause calls are wrapped separately, so an exception in one still
		// lets the other run.
		try { GgeeJNI.onPause(); } catch (Exception e) { e.printStackTrace(); }
		if (!mActivityForResult) {
		}
		try { Chartboost.onPause(this); } catch (Exception e) { e.printStackTrace(); } 
	}

	@Override
	public void onResume() {
		super.onResume();
		GgeeJNI.onResume();
		if (!mActivityForResult) {
		}
		try { Chartboost.onResume(this); } catch (Exception e) { e.printStackTrace(); } 
	}

	@Override
	public void onStop() {
		super.onStop();
		try { Chartboost.onStop(this); } catch (Exception e) { e.printStackTrace(); }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		GgeeJNI.onDestroy();
		try { Chartboost.onDestroy(this); } catch (Exception e) { e.printStackTrace(); }
	}

	@Override
	public void onBackPressed() {
		// Lets Chartboost handle the back press first.
		if (!Chartboost.onBackPressed()) {
			// Default back handling runs only when Chartboost.onBackPressed returns false.
			super.onBackPressed();
		}
	}

	private void setupCrashReporter() {
		CrashlyticsUtils.setUserIdentifier();
	}	
}
