/*
 * Forwards a plug-in host's fire-setting broadcast to the recorder as a record, pause, resume or
 * stop command. The intent's action is checked first, then the intent and its nested settings
 * bundle are scrubbed and validated, and the bundle's action string picks which PendingIntent from
 * RecordingOperationReceiver to send.
 */
package yuku.perekammp3.locale.br;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Locale;

import yuku.perekammp3.br.RecordingOperationReceiver;
import yuku.perekammp3.locale.bundle.BundleScrubber;
import yuku.perekammp3.locale.bundle.PluginBundleManager;
import yuku.perekammp3.util.AppLog;

public final class FireReceiver extends BroadcastReceiver {
	private static final String TAG = FireReceiver.class.getSimpleName();

	/**
	 * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action is logged and ignored, so nothing is read from that intent's extras.
		if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction())) {
			AppLog.e(TAG, String.format(Locale.US, "Received unexpected Intent action %s", intent.getAction())); //$NON-NLS-1$
			return;
		}

		BundleScrubber.scrub(intent);
		final Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
		// The nested bundle is a separate object from the intent's extras, so it is scrubbed on
		// its own.
		BundleScrubber.scrub(bundle);

		// A valid bundle holds a non-empty action string, so the switch below never sees null.
		if (PluginBundleManager.isFireBundleValid(bundle)) {
			String action = bundle.getString(PluginBundleManager.BUNDLE_EXTRA_STRING_ACTION);
			AppLog.d(TAG, "action from bundle: " + action);

			PendingIntent pendingIntent = null;

			// Each known value maps to one recorder action, all sent with Source.widget and false;
			// an unknown value leaves pendingIntent null and only logs.
			switch (action) {
				case "record": {
					pendingIntent = RecordingOperationReceiver.getPendingIntent(context, "yuku.mp3recorder.action.RECORD", RecordingOperationReceiver.Source.widget, false);
				} break;
				case "pause": {
					pendingIntent = RecordingOperationReceiver.getPendingIntent(context, "yuku.mp3recorder.action.PAUSE", RecordingOperationReceiver.Source.widget, false);
				} break;
				case "resume": {
					pendingIntent = RecordingOperationReceiver.getPendingIntent(context, "yuku.mp3recorder.action.RESUME", RecordingOperationReceiver.Source.widget, false);
				} break;
				case "stop": {
					pendingIntent = RecordingOperationReceiver.getPendingIntent(context, "yuku.mp3recorder.action.STOP", RecordingOperationReceiver.Source.widget, false);
				} break;
				default:
					AppLog.d(TAG, "unknown action from bundle: " + action);
			}

			if (pendingIntent != null) {
				try {
					// send throws CanceledException if the PendingIntent was cancelled; that is
					// logged and the command is dropped.
					pendingIntent.send();
				} catch (PendingIntent.CanceledException e) {
					AppLog.e(TAG, "on fire receiver", e);
				}
			}
		}
	}
}
