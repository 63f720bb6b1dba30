/*
 * Starts crash reporting through Fabric with the Java and NDK kits, then forwards the user id and
 * typed key-value pairs to it. Each call to the reporter is wrapped, so its failures are swallowed
 * and never reach the caller.
 */
package com.norratro.game.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.norratro.GgeeSdk;

import io.fabric.sdk.android.Fabric;

public class CrashlyticsUtils {
	public static void init( final Context context ) {
		Fabric.with( context, new Crashlytics(), new CrashlyticsNdk() );
	}
	
	public static void setUserIdentifier() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground( Void ... params ) {
				// The uid is read off the main thread; if reading it throws, this initial value
				// stays and is still sent.
				String userIdentifier = "";
				try {
					userIdentifier = GgeeSdk.getInstance().getUid();
				}catch( Exception e ) {
				}
				return userIdentifier;
			}
			
			@Override
			protected void onPostExecute( String result ) {
				try {
					Crashlytics.getInstance().core.setUserIdentifier( result );
				}catch( Exception e ) {
				}
			};
		}.execute(  new Void[0]  );
	}
	
	/**
	 * The typed setters differ only in which core method they call.
	 */
	public static void setIntValue( final String key, final int value ) {
		try {
			Crashlytics.getInstance().core.setInt( key, value );
		}catch( Exception e ) {
		}
	}
	
	public static void setBoolValue( final String key, final boolean value ) {
		try {
			Crashlytics.getInstance().core.setBool( key, value );
		}catch( Exception e ) {
		}
	}
	
	public static void setDoubleValue( final String key, final double value ) {
		try {
			Crashlytics.getInstance().core.setDouble( key, value );
		}catch( Exception e ) {
		}
	}
	
	public static void setFloatValue( final String key, final float value ) {
		try {
			Crashlytics.getInstance().core.setFloat( key, value );
		}catch( Exception e ) {
		}
	}
}
