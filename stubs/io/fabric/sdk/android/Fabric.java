// Stand-in for Fabric's entry point: records that it was started and logs the kits it was given.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
	static final String TAG = "Fabric";

	private static volatile boolean initialized;

	public static void with(final Context context, final Kit... kits) {
		for (final Kit kit : kits) {
			Log.d(TAG, "with " + kit.getClass().getSimpleName());
		}
		initialized = true;
	}

	public static boolean isInitialized() {
		return initialized;
	}
}
