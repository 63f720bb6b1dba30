/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxActivity. The engine itself (its GL view, renderer
 * and native game loop) is not part of this project; this stand-in builds the same frame the
 * engine builds - a FrameLayout holding a focusable game view - and hands it to setContentView.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
	private View mCocosView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout frame = new FrameLayout(this);
		frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mCocosView = new View(this);
		mCocosView.setFocusable(true);
		mCocosView.setFocusableInTouchMode(true);
		frame.addView(mCocosView);
		Log.d("Cocos2dxActivity", "game view created");
		setContentView(frame);
	}

	public View getCocosView() {
		return mCocosView;
	}

	public Context getContext() {
		return this;
	}
}
