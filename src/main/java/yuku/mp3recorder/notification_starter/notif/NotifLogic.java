/*
 * Shows or hides an ongoing quick-start notification (tag "notification_starter", id 1) that sends
 * the RECORD broadcast when tapped. displayWhenAppropriate cancels it when the preference is off,
 * and otherwise enqueues ShowCorrectNotificationStarterIcon. That job binds to RecordService on
 * its worker thread, reads the recording state and calls showIconWhenNeeded, which cancels the
 * notification while paused or recording and posts it otherwise. The tag and id must stay the same
 * in every cancel and notify call so they address the same notification.
 */
package yuku.mp3recorder.notification_starter.notif;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.res.ResourcesCompat;

import com.hiqrecorder.free.R;

import java.util.concurrent.Semaphore;

import yuku.afw.storage.Preferences;
import yuku.perekammp3.sv.RecordService;
import yuku.perekammp3.util.AppLog;
import yuku.perekammp3.util.RegisteredNotificationChannels;

public class NotifLogic {
	public static void displayWhenAppropriate(Context context) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager == null) return;

		if (!Preferences.getBoolean(R.string.pref_notificationStarter_key, R.bool.pref_notificationStarter_default)) {
			notificationManager.cancel("notification_starter", 1);
			return;
		}

		// The empty Intent carries no data; the job only needs to run.
		ShowCorrectNotificationStarterIcon.enqueueWork(context, new Intent());
	}

	public static class ShowCorrectNotificationStarterIcon extends JobIntentService {
		static final String TAG = ShowCorrectNotificationStarterIcon.class.getSimpleName();

		static void enqueueWork(Context context, Intent work) {
			// JobIntentService needs the same job id each time work is enqueued for this class.
			enqueueWork(context, ShowCorrectNotificationStarterIcon.class, 78127, work);
		}

		@Override
		protected void onHandleWork(Intent intent) {
			AppLog.d(TAG, "@@onHandleWork");
			// BIND_AUTO_CREATE starts RecordService if needed so its recording state can be read.
			// The work waits for the update: the job ends when this returns.
			final Semaphore updated = new Semaphore(0);
			if (bindService(RecordService.intent(), new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder binder) {
					AppLog.d(TAG, "Connected. Thread: " + Thread.currentThread().getId());
					// The binder is unwrapped to reach the RecordService instance directly.
					final RecordService s = RecordService.getService(binder);

					// states 2 and 3 mean a recording is in progress
					final int recordingStatus = s.getRecording();
					boolean recording = recordingStatus == RecordService.RECORDING_PAUSED || recordingStatus == RecordService.RECORDING_RECORDING;

					// The service itself serves as the Context for the notification calls.
					showIconWhenNeeded(s, recording);
					// Unbinding before release() drops the binding before the job finishes.
					unbindService(this);
					updated.release();
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					AppLog.d(TAG, "Disconnected. Thread: " + Thread.currentThread().getId());
				}
			}, Context.BIND_AUTO_CREATE)) {
				// Waiting happens only if bindService returned true; otherwise no callback can
				// come and the job ends at once. Connection callbacks arrive on the main thread,
				// so blocking this worker thread does not stop release() from running.
				updated.acquireUninterruptibly();
			}
		}
	}

	static void showIconWhenNeeded(Context context, boolean recording) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager == null) return;

		if (recording) {
			notificationManager.cancel("notification_starter", 1);
			return;
		}


		// setPackage limits the broadcast to this app's receivers; request code 1 with
		// FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its extras.
		PendingIntent piRecord = PendingIntent.getBroadcast(context, 1, new Intent("yuku.mp3recorder.action.RECORD").setPackage(context.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);

		int priority;
		// Priority comes from a string preference: "0" gives DEFAULT, "m1" gives LOW, and "m2",
		// any other value, null or a missing key give MIN. For example, "m1" yields PRIORITY_LOW.
		if (!Preferences.contains("rahasia_quickStartPriority")) {
			priority = NotificationCompat.PRIORITY_MIN;
		} else {
			String prio = Preferences.getString("rahasia_quickStartPriority");
			if (prio == null) {
				priority = NotificationCompat.PRIORITY_MIN;
			} else {
				switch (prio) {
					case "0":
						priority = NotificationCompat.PRIORITY_DEFAULT;
						break;
					case "m1":
						priority = NotificationCompat.PRIORITY_LOW;
						break;
					case "m2":
						priority = NotificationCompat.PRIORITY_MIN;
						break;
					default:
						priority = NotificationCompat.PRIORITY_MIN;
				}
			}
		}

		// On platforms with notification channels, the channel's importance takes the place of the
		// priority set below.
		NotificationCompat.Builder nb = new NotificationCompat.Builder(context, RegisteredNotificationChannels.INSTANCE.notification_starter(context));
		nb.setContentTitle(context.getString(R.string.notification_starter_app_name));
		nb.setContentText(context.getString(R.string.notification_starter_content_text));
		nb.setSmallIcon(R.drawable.ic_stat_notification_starter);
		nb.setContentIntent(piRecord);
		// Ongoing stops the user from swiping it away, and auto-cancel removes it once tapped.
		nb.setOngoing(true);
		nb.setAutoCancel(true);
		nb.setPriority(priority);
		nb.setColor(ResourcesCompat.getColor(context.getResources(), R.color.primary, null));
		nb.setShowWhen(false);

		Notification n = nb.build();
		// Posting with the same tag and id replaces any notification already shown.
		notificationManager.notify("notification_starter", 1, n);
	}
}
