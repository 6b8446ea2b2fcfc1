package yuku.perekammp3.br;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import yuku.perekammp3.sv.UploadService;
import yuku.perekammp3.util.AppLog;

/**
 * Class that should be registered to listen for boot completed or upgrade of app or trigger from alarm to start
 * the {@link ConnectivityChangeReceiver} only when necessary.
 */
public class BootCompletedOrUpgradeOrDelayAlarmReceiver extends BroadcastReceiver {
	static final String TAG = BootCompletedOrUpgradeOrDelayAlarmReceiver.class.getSimpleName();

	/**
	 * Pending intent that delivers the delay alarm to this receiver.
	 */
	public static PendingIntent pendingIntentForDelayAlarm(Context context) {
		// The "delay_alarm:1" data and request code 1 give this PendingIntent a fixed identity, so
		// every call yields the same one and a later call can cancel an alarm set with an earlier
		// one.
		return PendingIntent.getBroadcast(context, 1, new Intent(context, BootCompletedOrUpgradeOrDelayAlarmReceiver.class).setData(Uri.parse("delay_alarm:1")), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		AppLog.d(TAG, "@@onReceive called by intent: " + intent.toUri(Intent.URI_INTENT_SCHEME));

		// The connectivity receiver is enabled before starting, so later network changes can retry
		// if this attempt lacks a usable connection.
		if (UploadService.hasAnyPendingUploadsThatRequiresUsToTryUploading()) {
			AppLog.d(TAG, "@@onReceive has pending uploads that requires us to try uploading");

			// it has work, so enable the connectivity receiver
			ConnectivityChangeReceiver.enableConnectivityDetector(context, true);

			// ..., and start directly
			UploadService.triggerStart();
		} else {
			AppLog.d(TAG, "@@onReceive no pending uploads that requires us to try uploading");
		}
	}
}
