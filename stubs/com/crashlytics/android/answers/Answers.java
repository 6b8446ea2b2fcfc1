// Stand-in for the Answers event tracker: logs the events it is given.
package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
	static final String TAG = "Answers";

	private static final Answers instance = new Answers();

	public static Answers getInstance() {
		return instance;
	}

	public void logCustom(final CustomEvent event) {
		Log.d(TAG, "logCustom " + event);
	}
}
