/*
 * Turns the keep-screen-on window flag on or off for the activity held by GgeeJNI, posting each
 * change to that activity's UI thread because window changes must run there.
 */
package com.norratro.game.utils;

import android.view.WindowManager;

import com.norratro.androidndk.GgeeJNI;

public class MachdepUtils {
	public static void keepScreenOn()
	{
		GameLog.d( "keepScreenOn" );
		GgeeJNI.getActivity().runOnUiThread( new Runnable() {
			@Override
			public void run() {
				GgeeJNI.getActivity().getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
			}
		});
	}
	
	public static void keepScreenOff()
	{
		GameLog.d( "keepScreenOff" );
		GgeeJNI.getActivity().runOnUiThread( new Runnable() {
			@Override
			public void run() {
				GgeeJNI.getActivity().getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
			}
		});
	}
}
