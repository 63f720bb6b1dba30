package com.norratro.game.utils;

import android.content.Context;

public class GameUtils {
	/**
	 * Returns 0 when the app has no layout of that name.
	 */
	public static int getResourcesLayoutId( Context context, String name ) {
		return context.getResources().getIdentifier( name, "layout", context.getPackageName() );
	}
}
