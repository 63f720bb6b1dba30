/*
 * Small game helpers: a region test on the service id, a request-token read that hides network
 * errors, and an app restart that relaunches the package's launcher activity.
 */
package com.norratro.game.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.norratro.GgeeSdk;
import com.norratro.network.GgeeNetworkException;

import java.util.List;

public class GgeeUtils {
	public static boolean isAsia() {
		return GgeeSdk.getInstance().getServiceId() == 16 || GgeeSdk.getInstance().getServiceId() == 12;
	}
	
	public static void restart( Activity activity ) {
		GameLog.d( "restart start" );
		
		// 再起動アプリのアクティビティトランジットにフェードを設定
		activity.overridePendingTransition( android.R.anim.fade_in, android.R.anim.fade_out );
		
		// 再起動アプリのクラス名を取得
		String className = "";
		Intent restartIntent = new Intent( Intent.ACTION_MAIN, null );
		restartIntent.addCategory( Intent.CATEGORY_LAUNCHER );
		// Of the launcher activities on the device, the first one whose package matches this app
		// supplies the class name to relaunch.
		List<ResolveInfo> launcherActivities = activity.getPackageManager().queryIntentActivities( restartIntent, 0 );
		for( ResolveInfo info : launcherActivities ){
			if( info.activityInfo.packageName.equals( activity.getPackageName() ) ){
				className = info.activityInfo.name;
				break;
			}
		}
		// 再起動アプリのパッケージ名、クラス名を設定
		restartIntent.setClassName( activity, className );
		
		// 再起動アプリの起動
		activity.startActivity( restartIntent );
		// Finishing the current activity after the launch lets the new instance replace it.
		activity.finish();
	}
	
	public static String getRequestToken() {
		String requestToken = "";
		try {
			requestToken = GgeeSdk.getInstance().getRequestToken();
		}catch( GgeeNetworkException e ) {
		}
		return requestToken;
	}
}
