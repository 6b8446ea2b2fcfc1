// Stand-in for the Crashlytics crash reporter: logs what it is given.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
	static final String TAG = "Crashlytics";

	public static void log(final int priority, final String tag, final String msg) {
		Log.println(priority, tag, msg);
	}

	public static void logException(final Throwable throwable) {
		Log.e(TAG, "logException", throwable);
	}

	public static void setUserIdentifier(final String identifier) {
		Log.d(TAG, "setUserIdentifier " + identifier);
	}
}
