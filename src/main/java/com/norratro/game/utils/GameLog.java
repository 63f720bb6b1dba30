/*
 * Writes debug messages to the Android log under the tag "Game".
 */
package com.norratro.game.utils;

import android.util.Log;

public class GameLog {
	private static final String TAG = "Game";

	public static void d( String msg ) {
		Log.d( TAG, msg );
	}
}
