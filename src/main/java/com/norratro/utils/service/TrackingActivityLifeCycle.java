/*
 * Forwards each activity lifecycle callback from the Application to the matching static
 * TrackingUtil hook, passing the activity along. Saving instance state has no matching hook and
 * does nothing.
 */
package com.norratro.utils.service;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import com.norratro.utils.noProguardInterface;

/**
 * Application.ActivityLifecycleCallbacks exists from API level 14, which this annotation marks.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class TrackingActivityLifeCycle implements Application.ActivityLifecycleCallbacks, noProguardInterface {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        TrackingUtil.onCreate(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        TrackingUtil.onStart(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        TrackingUtil.onResume(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        TrackingUtil.onPause(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        TrackingUtil.onStop(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        TrackingUtil.onDestroy(activity);
    }
}
