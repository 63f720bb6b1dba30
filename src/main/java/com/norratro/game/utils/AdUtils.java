/*
 * Fetches the device advertising id in the background and keeps it in a static field; it also
 * shows a Chartboost interstitial on request.
 */
package com.norratro.game.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.chartboost.sdk.Chartboost;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdUtils {
	/**
	 * Stays null until init's background lookup finishes, and remains null when ad tracking is
	 * limited or the lookup throws one of the three caught exceptions.
	 */
	static public String adId;
	
	static public String getAdvertisingId() {
		return adId;
	}
	
	static public void openChartboost() {
		 try {
            Chartboost.showInterstitial("Default");
		 }
        catch( Exception e ) {
            e.printStackTrace();
		}
	}
	
	static public void init( final Context context ) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			protected String doInBackground( Void ... params ) {
				String ret = null;
				try {
					AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo( context );
					if( !info.isLimitAdTrackingEnabled() ) {
						ret = info.getId();
					}
				}catch( IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e ){
					ret = null;
				}
				
				return ret;
			}
			
			@Override
			protected void onPostExecute( String result ) {
				// Assigned on the main thread after the lookup completes, so a read made right
				// after init still sees the old value.
				adId = result;
			}
		};
		task.execute();
	}
}
