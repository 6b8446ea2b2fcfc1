/*
 * Reacts to the RecordService started and stopped broadcasts by asking NotifLogic to refresh or
 * remove the quick-start notification; every other action is ignored.
 */
package yuku.mp3recorder.notification_starter.br;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import yuku.mp3recorder.notification_starter.notif.NotifLogic;
import yuku.perekammp3.sv.RecordService;
import yuku.perekammp3.util.AppLog;

public class RecordStatusReceiver extends BroadcastReceiver {
	public static final String TAG = RecordStatusReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		AppLog.d(TAG, "@@onReceive intent=" + intent.toString());
		String action = intent.getAction();
		// A switch on a null String throws NullPointerException, so a missing action returns
		// first.
		if (action == null) return;

		switch (action) {
			case RecordService.RECORDING_STARTED:
			case RecordService.RECORDING_STOPPED:
				NotifLogic.displayWhenAppropriate(context);
				break;
		}
	}
}
