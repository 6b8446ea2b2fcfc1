/*
 * Acts as a toggle with no UI, launched by the home-screen shortcut. It binds to RecordService and
 * finishes immediately. Once the binder arrives, it sends a widget-sourced
 * RecordingOperationReceiver PendingIntent that either starts or stops recording, depending on the
 * service's current recording state.
 */
package yuku.perekammp3.ac;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import yuku.perekammp3.br.RecordingOperationReceiver;
import yuku.perekammp3.sv.RecordService;
import yuku.perekammp3.util.AppLog;
import yuku.perekammp3.util.RecordServiceHelper;

/**
 * Use {@link ShortcutToggleCreateActivity} for UI for creation.
 */
public class ShortcutToggleClickActivity extends Activity {
	public static final String TAG = ShortcutToggleClickActivity.class.getSimpleName();

	RecordService service;
	ServiceConnection sc = new ServiceConnection() {
		@Override public void onServiceConnected(final ComponentName name, final IBinder service) {
			AppLog.d(TAG, "@@onServiceConnected");

			ShortcutToggleClickActivity.this.service = RecordService.getService(service);

			// A RECORD action is sent only when the service reports RECORDING_INITIAL; every other
			// state sends STOP.
			final PendingIntent pi = RecordServiceHelper.getRecording(ShortcutToggleClickActivity.this.service) == RecordService.RECORDING_INITIAL
					? RecordingOperationReceiver.getPendingIntent(ShortcutToggleClickActivity.this, "yuku.mp3recorder.action.RECORD", RecordingOperationReceiver.Source.widget, false)
					: RecordingOperationReceiver.getPendingIntent(ShortcutToggleClickActivity.this, "yuku.mp3recorder.action.STOP", RecordingOperationReceiver.Source.widget, false);
			// A cancelled PendingIntent is only logged, so that tap has no effect.
			try {
				pi.send();
			} catch (PendingIntent.CanceledException e) {
				AppLog.e(TAG, "on shortcut click", e);
			}
		}

		@Override public void onServiceDisconnected(final ComponentName name) {
			AppLog.d(TAG, "@@onServiceDisconnected");

			ShortcutToggleClickActivity.this.service = null;
		}
	};

	@Override protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLog.d(TAG, "@@onCreate");

		// BIND_AUTO_CREATE creates the service if needed. finish() follows right away because the
		// activity shows nothing, and the work happens in the connection callback.
		bindService(RecordService.intent(), sc, Context.BIND_AUTO_CREATE);
		finish();
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		AppLog.d(TAG, "@@onDestroy");

		// Releases the binding made in onCreate.
		unbindService(sc);
	}
}
