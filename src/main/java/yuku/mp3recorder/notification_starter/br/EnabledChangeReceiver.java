/*
 * Handles a broadcast by logging the intent, then handing off to the notification logic, which
 * decides whether to display its notification.
 */
package yuku.mp3recorder.notification_starter.br;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import yuku.mp3recorder.notification_starter.notif.NotifLogic;
import yuku.perekammp3.util.AppLog;

public class EnabledChangeReceiver extends BroadcastReceiver {
	public static final String TAG = EnabledChangeReceiver.class.getSimpleName();

	@Override public void onReceive(Context context, Intent intent) {
		AppLog.d(TAG, "@@onReceive intent=" + intent.toString());
		// The intent is not inspected, so every delivered broadcast triggers the same check.
		NotifLogic.displayWhenAppropriate(context);
	}
}
