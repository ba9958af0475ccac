package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Fabric, which is not served: starting a kit is only logged.
 */
public class Fabric {
	public static class Kit {
	}

	public static void with(Context context, Kit kit) {
		Log.i("Fabric", "kit started: " + kit.getClass().getSimpleName());
	}
}
