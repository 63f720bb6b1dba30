/*
 * A FrameLayout built from XML through its two-argument constructor. It keeps the activity handed
 * to init and finds the game's progress view by its resource name through PackageResource.
 */
package com.norratro.game.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.norratro.service.PackageResource;

/**
 * The layer over the Cocos2d-x view that holds the game's progress view.
 */
public class GameFrameLayout extends FrameLayout {
	private Activity mActivity;

	public GameFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(Activity activity) {
		// Until init runs, getActivity returns null.
		mActivity = activity;
	}

	public Activity getActivity() {
		return mActivity;
	}

	/**
	 * Searches only this layout and its descendants, so it returns null when the progress bar is
	 * not placed inside it.
	 */
	public View getProgress() {
		return findViewById(PackageResource.getInstance().getIdentifier("id", "ggee_game_menu_progressbar"));
	}
}
