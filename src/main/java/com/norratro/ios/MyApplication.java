package com.norratro.ios;

import android.app.Application;

import com.norratro.GgeeSdk;
import com.norratro.androidndk.GgeeJNI;
import com.norratro.game.utils.AdUtils;
import com.norratro.game.utils.CrashlyticsUtils;

public class MyApplication extends Application {
	@Override
	public void onCreate() {

		super.onCreate();
		// generates the crash reporter.
		initializeCrashReporter();

		//activate the ad utility.
		AdUtils.init(this);
		
		//activate the interface for JNI.
		GgeeJNI.setContext(this);

		//Set the Facebook App ID for JNI.
		GgeeJNI.setFacebookApplicationId("YOUR_FACEBOOK_APP_ID");
		
		// Creates the instance to call the G+E SDK.
        int iGgeeConfig = getResources().getIdentifier("ggee_config", "xml", getPackageName());
        // getIdentifier returns 0 when no resource has that name, and getString(0) below would
        // then throw.
        int iStringId   = getResources().getIdentifier("app_name"   , "string", getPackageName());
        int iIconId     = getResources().getIdentifier("icon"       , "drawable", getPackageName());
		String baseActivity = nativerpg.class.getName();
		// This runs last, after the crash reporter, ad utility and JNI context are set up. The
		// nativerpg class name is passed as the base activity.
		GgeeSdk.createInstance(this, iGgeeConfig, getString(iStringId), iIconId, baseActivity, 1);

		// you can call the G+E SDK with GgeeSdk.getInstance().
	}

	private void initializeCrashReporter() {
		CrashlyticsUtils.init(this);
	}
}
