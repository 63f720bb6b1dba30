/*
 * Stand-in for the Crashlytics NDK kit, which would catch native crashes of the game library.
 * Here it only takes part in Fabric's start.
 */
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
}
