// Stand-in for Firebase Analytics: logs the events and user properties it is given.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
	static final String TAG = "FirebaseAnalytics";

	private static final FirebaseAnalytics instance = new FirebaseAnalytics();

	public static FirebaseAnalytics getInstance(final Context context) {
		return instance;
	}

	/**
	 * Each call only writes a debug log line; nothing reaches Firebase.
	 */
	public void logEvent(final String name, final Bundle params) {
		Log.d(TAG, "logEvent " + name + " " + params);
	}

	public void setUserProperty(final String name, final String value) {
		Log.d(TAG, "setUserProperty " + name + "=" + value);
	}

	public void setUserId(final String id) {
		Log.d(TAG, "setUserId " + id);
	}
}
