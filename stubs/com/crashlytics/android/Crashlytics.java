package com.crashlytics.android;

import io.fabric.sdk.android.Fabric;

/**
 * Stand-in for the Crashlytics kit, which is not served: crash reporting is not sent anywhere.
 */
public class Crashlytics extends Fabric.Kit {
}
