/*
 * Runs audio recording as a bound Android service that owns at most one RecordThreadGroup at a
 * time and exposes start, stop, pause and query methods to in-process clients through RekamBinder.
 * The thread group reports back through the RecordEventListener callbacks, which rebuild the
 * foreground notification, send global broadcasts and clear routing info. After a recording ends,
 * its duration, size and settings stay in lastRecordingState_ so getRecordDisplay can keep showing
 * them, and local rename and delete broadcasts keep that snapshot in step with the file. While a
 * notification is shown, NotifyDurationHandler re-posts itself every second to refresh the elapsed
 * time. Interruption messages wait in a nonce-keyed queue that the UI reads through
 * getRecordDisplay and clears with removeDialogByNonce.
 */
package yuku.perekammp3.sv;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.SparseArray;
import android.widget.Toast;

import com.hiqrecorder.free.R;

import java.io.File;
import java.lang.ref.WeakReference;

import kotlin.Pair;

import yuku.afw.App;
import yuku.afw.storage.Preferences;
import yuku.mp3recorder.notification_starter.br.RecordStatusReceiver;
import yuku.perekammp3.RekamActivity;
import yuku.perekammp3.U;
import yuku.perekammp3.ac.AlertDialogActivity;
import yuku.perekammp3.ac.RenamePopupActivity;
import yuku.perekammp3.br.CommonRecordingWidget;
import yuku.perekammp3.br.RecordingOperationReceiver;
import yuku.perekammp3.locale.ac.EditQueryActivity;
import yuku.perekammp3.model.RecordDisplay;
import yuku.perekammp3.model.RecordSettings;
import yuku.perekammp3.model.RecordStatus;
import yuku.perekammp3.storage.Prefkey;
import yuku.perekammp3.tracking.Tracker;
import yuku.perekammp3.util.AppLog;
import yuku.perekammp3.util.Beep;
import yuku.perekammp3.util.Formats;
import yuku.perekammp3.util.FreeSpace;
import yuku.perekammp3.util.RegisteredNotificationChannels;
import yuku.perekammp3.util.Toaster;

public class RecordService extends Service implements RecordThreadGroup.RecordEventListener {
	public static final String TAG = RecordService.class.getSimpleName();

	/**
	 * Builds an explicit intent from App.context rather than an Activity context, so callers
	 * anywhere can use it to bind to or start this service.
	 */
	public static Intent intent() {
		return new Intent(App.context,RecordService.class);
	}

	/**
	 * Returns null for any binder that is not a RekamBinder, so callers must null-check before
	 * using the service.
	 */
	public static RecordService getService(IBinder ibinder) {
		if (ibinder instanceof RekamBinder) {
			return ((RekamBinder) ibinder).getService();
		} else {
			return null;
		}
	}

	//#region Global Broadcast
	static class LastRecordingState {
		/**
		 * Snapshot of a finished recording; the rename receiver changes recordSettings.filename in
		 * place, so later displays show the renamed file.
		 */
		final long durationInSeconds;
		final long outputSize;
		final RecordSettings recordSettings;
		
		public LastRecordingState(long durationInSeconds, long outputSize, RecordSettings recordSettings) {
			this.durationInSeconds = durationInSeconds;
			this.outputSize = outputSize;
			this.recordSettings = recordSettings;
		}
	}
	
	/**
	 * Null until a recording stops, and cleared again when a new recording starts successfully or
	 * when the file it names is reported deleted; getRecordDisplay falls back to it only when
	 * nothing is recording.
	 */
	LastRecordingState lastRecordingState_;
	
	/**
	 * Action strings for broadcasts that go through App.getLbm(); the first three are registered
	 * in onCreate, while the routing action is only sent.
	 */
	public static final String RecordService_notifyRenameLastRecording = "RecordService#notifyRenameLastRecording";
	public static final String RecordService_notifyDeleteLastRecording = "RecordService#notifyDeleteLastRecording";
	public static final String RecordService_notifyNotificationStyleChanged = "RecordService#notifyNotificationStyleChanged";
	public static final String RecordService_notifyRoutingChanged = "RecordService#routingChanged";
	
	/**
	 * Renames the snapshot only when the old name matches the file it holds; renames of any other
	 * file are ignored.
	 */
	final BroadcastReceiver notifyRenameLastRecording = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			if (lastRecordingState_ == null) return;

			String old_filename = intent.getStringExtra("oldFilename");
			
			if (!U.equals(lastRecordingState_.recordSettings.filename, old_filename)) return;
			
			String new_filename = intent.getStringExtra("newFilename");

			lastRecordingState_.recordSettings.filename = new_filename;
		}
	};
	
	/**
	 * Dropping the snapshot makes getRecordDisplay fall back to the empty idle state, with
	 * currentRecordingSize -1 and a null filename.
	 */
	final BroadcastReceiver notifyDeleteLastRecording = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			if (lastRecordingState_ == null) return;

			String old_filename = intent.getStringExtra("oldFilename");
			
			if (!U.equals(lastRecordingState_.recordSettings.filename, old_filename)) return;

			lastRecordingState_ = null;
		}
	};
	
	/**
	 * Rebuilds the notification with the current paused state so changed style preferences take
	 * effect at once; it returns early when idle because showNotification would otherwise call
	 * startForeground with no recording.
	 */
	final BroadcastReceiver notifyNotificationStyleChanged = new BroadcastReceiver() {  
		@Override public void onReceive(Context context, Intent intent) {
			if (rekamThreadGroup_ == null) return; // not recording 
			
			showNotification(rekamThreadGroup_.paused_);
		}
	};
	//#endregion
	

	
	//#region Service lifecycle
	@Override public void onCreate() {
		AppLog.d(TAG, "@@onCreate, instance: " + RecordService.this);
		
		// Registrations here must match the three unregister calls in onDestroy, or the anonymous
		// receivers would keep this service instance reachable.
		yuku.perekammp3.App.getLbm().registerReceiver(notifyRenameLastRecording, new IntentFilter(RecordService_notifyRenameLastRecording));
		yuku.perekammp3.App.getLbm().registerReceiver(notifyDeleteLastRecording, new IntentFilter(RecordService_notifyDeleteLastRecording));
		yuku.perekammp3.App.getLbm().registerReceiver(notifyNotificationStyleChanged, new IntentFilter(RecordService_notifyNotificationStyleChanged));
	}
	
	@Override public void onDestroy() {
		// Reaching this with a live thread group means the service is going away mid-recording;
		// the user is shown an OK dialog, and the threads are not stopped here.
		if (rekamThreadGroup_ != null) {
			Intent intent = AlertDialogActivity.createOkIntent(null, "Internal Error\n\nRecordService destroyed before recording thread is terminated. Please contact help@recorder.example to let us know about this and fix it immediately.");

			// started from a service, so it needs a new task
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			startActivity(intent);
		}

		yuku.perekammp3.App.getLbm().unregisterReceiver(notifyRenameLastRecording);
		yuku.perekammp3.App.getLbm().unregisterReceiver(notifyDeleteLastRecording);
		yuku.perekammp3.App.getLbm().unregisterReceiver(notifyNotificationStyleChanged);
	}
	
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY tells the system not to recreate the service after it is killed; all
		// control happens through binding.
		return START_NOT_STICKY;
	}
	
	/**
	 * Gives in-process clients a direct reference to this service instance.
	 */
	class RekamBinder extends Binder {
		public RecordService getService() {
			return RecordService.this;
		}
	}
	
	@Override public IBinder onBind(Intent intent) {
		// A fresh binder per bind call; every one returns the same service.
		return new RekamBinder();
	}
	//#endregion
	
	//#region Record thread and dialog
	RecordThreadGroup rekamThreadGroup_;
	
	/**
	 * Interruption messages keyed by an increasing nonce; SparseArray keeps keys sorted, so
	 * keyAt(0) is always the oldest message still pending, and append stays cheap because keys
	 * only grow.
	 */
	final SparseArray<String> queuedDialogMessages = new SparseArray<>();
	/**
	 * Pre-incremented before use, so the first nonce is 1.
	 */
	int queuedDialogCounter = 0;
	/**
	 * Every read or write of queuedDialogMessages and queuedDialogCounter holds this lock.
	 */
	final Object queuedDialogLock = new Object();
	/**
	 * Created during service construction, which runs on the main thread, so toasts posted here
	 * are shown on that thread.
	 */
	final Handler toastHandler = new Handler();

	//#region Notifications
	NotificationCompat.Builder notificationBuilder_;
	/**
	 * Non-null exactly while the recording notification is shown; NotifyDurationHandler keeps
	 * rescheduling itself only while this is set.
	 */
	Notification notification_;
	
	void showNotification(boolean paused) {
		// Request code 1 with FLAG_UPDATE_CURRENT makes each call update the same PendingIntent;
		// CLEAR_TOP brings back an existing RekamActivity instead of stacking a new one.
		PendingIntent contentIntent = 
			PendingIntent.getActivity(
				RecordService.this, 1, 
				new Intent(RecordService.this, RekamActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
				, PendingIntent.FLAG_UPDATE_CURRENT);
		
		boolean normalNotificationIcon = isNormalNotificationIcon();
		
		// A new builder on every call keeps the action buttons from piling up; it is stored so
		// NotifyDurationHandler can reuse it for duration updates.
		notificationBuilder_ = new NotificationCompat.Builder(this, RegisteredNotificationChannels.INSTANCE.recording(getApplicationContext())); 
		notificationBuilder_.setContentIntent(contentIntent); 

		CharSequence notificationContentText = getNotificationContentText(normalNotificationIcon, paused);

		notificationBuilder_.setContentTitle(getNotificationContentTitle(normalNotificationIcon));
		notificationBuilder_.setContentText(notificationContentText);
		
		// Only the normal icon style gets when=0 and action buttons; the alternate style shows
		// just an icon and ticker.
		if (normalNotificationIcon) {
			notificationBuilder_.setWhen(0);
			
			// The hidden preference defaults to true when it was never set; once present, its
			// stored value wins.
			final boolean openActivity = Preferences.contains("rahasia_openActivityFromRecordingNotification")? Preferences.getBoolean("rahasia_openActivityFromRecordingNotification", false): true;
			
			PendingIntent pendingIntentStop = RecordingOperationReceiver.getPendingIntent(this, "yuku.mp3recorder.action.STOP", RecordingOperationReceiver.Source.notification, openActivity);
			
			// While recording, the first button pauses; while paused, it resumes. Stop is the
			// second button in both cases.
			if (!paused) {
				PendingIntent pendingIntentPauseResume = RecordingOperationReceiver.getPendingIntent(this, "yuku.mp3recorder.action.PAUSE", RecordingOperationReceiver.Source.notification, openActivity);
					
				notificationBuilder_.setSmallIcon(R.drawable.ic_stat_round_record);
				notificationBuilder_.setTicker(getString(R.string.recording_started_status_ticker));
				notificationBuilder_.addAction(R.drawable.ic_stat_action_pause, getString(R.string.notif_action_pause), pendingIntentPauseResume);
				notificationBuilder_.addAction(R.drawable.ic_stat_action_stop, getString(R.string.notif_action_stop), pendingIntentStop);
			} else {
				PendingIntent pendingIntentPauseResume = RecordingOperationReceiver.getPendingIntent(this, "yuku.mp3recorder.action.RESUME", RecordingOperationReceiver.Source.notification, openActivity);
				
				notificationBuilder_.setSmallIcon(R.drawable.ic_stat_round_pause);
				notificationBuilder_.setTicker(getString(R.string.recording_paused_status_ticker));
				notificationBuilder_.addAction(R.drawable.ic_stat_action_resume, getString(R.string.notif_action_resume), pendingIntentPauseResume);
				notificationBuilder_.addAction(R.drawable.ic_stat_action_stop, getString(R.string.notif_action_stop), pendingIntentStop);
			}
		} else {
			if (!paused) {
				notificationBuilder_.setSmallIcon(R.drawable.ic_stat_diamond_record);
				notificationBuilder_.setTicker(getString(R.string.recording_started_status_ticker_alt));
			} else {
				notificationBuilder_.setSmallIcon(R.drawable.ic_stat_diamond_pause);
				notificationBuilder_.setTicker(getString(R.string.recording_paused_status_ticker_alt));
			}
		}
		
		notificationBuilder_.setCategory(Notification.CATEGORY_STATUS);

		// The color comes from a resource, so it follows the app theme.
		notificationBuilder_.setColor(getResources().getColor(R.color.primary)); // sets the color of small icon, at the background of the ic_stat_ icon.

		// When the hide-notification preference is on, secret visibility keeps it off the lock
		// screen and minimum priority pushes it down the shade.
		if (isShowingNotificationIcon()) {
			notificationBuilder_.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

			notificationBuilder_.setPriority(NotificationCompat.PRIORITY_DEFAULT);
		} else {
			notificationBuilder_.setVisibility(NotificationCompat.VISIBILITY_SECRET);

			notificationBuilder_.setPriority(NotificationCompat.PRIORITY_MIN);
		}
		
		// When enabled, the LED blinks red for 1000 ms on and 3000 ms off; setLights(0, 0, 0)
		// turns it off.
		boolean ledNotification = Preferences.getBoolean(R.string.pref_ledNotification_key, R.bool.pref_ledNotification_default);
		int lightOnMs = 1000;
		int lightOffMs = 3000;
		if (ledNotification) {
			notificationBuilder_.setLights(0xffff0000, lightOnMs, lightOffMs);
		} else {
			notificationBuilder_.setLights(0, 0, 0);
		}

		// Building through BigTextStyle yields a notification whose expanded text is the same as
		// the content text.
		NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle(notificationBuilder_);

		// ...when BigTextStyle is supported, then show expanded message with longer summary
		notificationStyle.bigText(notificationContentText);

		notification_ = notificationStyle.build();

		// Notification id 1 is shared with NotifyDurationHandler, so its updates replace this
		// notification; the empty message starts the one-second refresh loop right away.
		startForeground(1, notification_);
		notifyDuration.sendEmptyMessage(0);
	}

	boolean isNormalNotificationIcon() {
		// True unless the alternate-icon preference is set; that choice selects icons, titles,
		// tickers and content text alike.
		return !Preferences.getBoolean(R.string.pref_alternateIcon_key, R.bool.pref_alternateIcon_default);
	}
	
	private boolean isShowingNotificationIcon() {
		// Inverse of the hideNotification preference
		return !Preferences.getBoolean(R.string.pref_hideNotification_key, R.bool.pref_hideNotification_default);
	}
	
	private void hideNotification() {
		// The null check makes repeated calls harmless; clearing notification_ also stops the
		// duration loop on its next tick, and removing message 0 cancels any pending tick.
		if (this.notification_ != null) {
			this.notification_ = null;
			
			stopForeground(true);
			notifyDuration.removeMessages(0);
		}
	}
	
	/**
	 * Picks the title resource from the icon style; NotifyDurationHandler uses it again on every
	 * refresh.
	 */
	CharSequence getNotificationContentTitle(boolean normal) {
		if (normal) {
			return getString(R.string.app_name_branding);
		} else {
			return getString(R.string.app_name_alt);
		}
	}

	/**
	 * Four texts for the combinations of icon style and paused state; NotifyDurationHandler
	 * appends the elapsed time to the same text.
	 */
	CharSequence getNotificationContentText(boolean normal, boolean paused) {
		if (normal) {
			if (!paused) {
				return getString(R.string.recording_started_status_content);
			} else {
				return getString(R.string.recording_paused_status_content);
			}
		} else {
			if (!paused) {
				return getString(R.string.recording_started_status_content_alt);
			} else {
				return getString(R.string.recording_paused_status_content_alt);
			}
		}
	}
	//#endregion
	
	//#region RecordEventListener
	void globalBroadcast(String action) {
		AppLog.d(TAG, "@@globalBroadcast action=" + action);
		// An implicit action intent with no target, sent to the whole system.
		Intent intent = new Intent(action);

		sendBroadcast(intent);

		// From Android 8, manifest-declared receivers no longer get most implicit broadcasts, so
		// start and stop are also handed to a new RecordStatusReceiver in-process.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			switch (action) {
				case RECORDING_STARTED:
				case RECORDING_STOPPED:
					// On Android 8+, also deliver start/stop directly to RecordStatusReceiver
					new RecordStatusReceiver()
						.onReceive(getApplicationContext(), intent);
					break;
			}
		}

		// Trigger the locale query to reevaluate whether the condition is satisfied or not
		if (Preferences.getInt(Prefkey.localeQueries, 0) > 0) {
			final Intent broadcastIntent = new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY");
			broadcastIntent.putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", EditQueryActivity.class.getName());
			sendBroadcast(broadcastIntent);
		}
	}

	@Override
	public void onRecordingStart() {
		AppLog.d(TAG, "@@onRecordingStart");
		
		// The notification goes up before the broadcast, so listeners reacting to
		// RECORDING_STARTED already find the service in the foreground.
		showNotification(false);
		
		globalBroadcast(RECORDING_STARTED);
	}
	
	@Override
	public void onRecordingStop(long totalDurationInSeconds, long totalOutputSize, RecordSettings recordSettings, RecordThreadGroup.StoppedSuddenlyReason stoppedSuddenlyReason) {
		AppLog.d(TAG, "@@onRecordingStop");

		// Order matters: the notification goes first, then the snapshot is saved, so
		// getRecordDisplay shows the finished file as soon as the thread group is gone.
		hideNotification();

		// keep the duration and recordSettings before stopping, so you can still refer to it.
		lastRecordingState_ = new LastRecordingState(totalDurationInSeconds, totalOutputSize, recordSettings);
		
		if (stoppedSuddenlyReason != null) {
			// getRecordStatus returns null once stopRecord has nulled rekamThreadGroup_, so the
			// filename must be captured first.
			RecordStatus recordStatus = getRecordStatus(); // need to save this first before stopRecord clears it up
			// On a sudden stop the service tears down the thread group itself; stopRecord also
			// refreshes the widgets.
			stopRecord();

			// verify there is recorded file going on
			if (stoppedSuddenlyReason.fileIsStillUsable && recordStatus != null) {
				String filename = recordStatus.filename;

				if (Preferences.getBoolean(R.string.pref_promptName_key, R.bool.pref_promptName_default)) {
					// With name prompting on, the rename popup decides what happens next;
					// otherwise the file goes straight to upload and the media scan.
					startActivity(RenamePopupActivity.createIntent(filename, stoppedSuddenlyReason.getRenameDialogReason(this)));
				} else {
					UploadService.triggerUpload(new File(filename));
					U.scanMediaIfEnabled(filename);
				}
			}
		}

		// recording has ended, so clear the routing
		notifyRoutingChanged(null, 0);

		globalBroadcast(RECORDING_STOPPED);
	}
	
	@Override
	public void onRecordingInterruptedShowMessage(Context context, final String message, boolean showToast) {
		AppLog.d(TAG, "@@onRecordingInterruptedShowMessage reason=" + message);
		
		synchronized (queuedDialogLock) {
			// The message is queued even when showToast is false, so the UI dialog still sees it;
			// nonces start at 1 and never repeat within this instance.
			queuedDialogMessages.append(++queuedDialogCounter, message);
		}
		
		if (showToast) {
			// Posted to toastHandler so the toast is shown on the main thread whatever thread
			// calls this listener.
			toastHandler.post(() -> {
				SpannableStringBuilder sb = new SpannableStringBuilder();
				String str = getString(R.string.app_name_branding);
				sb.append(str);
				// Bolds only the app name, range 0 to its length; the message follows after a
				// blank line.
				sb.setSpan(new StyleSpan(Typeface.BOLD), 0, str.length(), 0);
				sb.append("\n\n").append(message);
				Toast.makeText(context, sb, Toast.LENGTH_LONG).show();
			});
		}
	}

	@Override
	public void onRecordingRoutingChanged(String routingProductName, int routingType) {
		notifyRoutingChanged(routingProductName, routingType);
		// Debug toast controlled by a hidden preference; the routing fields are updated either
		// way.
		if (Preferences.getBoolean(Prefkey.rahasia_showRecordRouting)) {
			Toaster.msg(this, "Routing changed: " + routingProductName + ", type " + routingType);
		}
	}
	//#endregion
	
	public synchronized long startRecord(RecordSettings recordSettings) {
		// Throws before any state changes, so a bad call leaves no thread group behind.
		if (recordSettings.filename == null) throw new IllegalArgumentException("recordSettings.filename is not yet set");
		
		AppLog.d(TAG, "@@startRecord start, called from thread.id=" + Thread.currentThread().getId() + ", my tid: " + android.os.Process.myTid() + ", this instance: " + RecordService.this);

		// synchronized makes this check and the assignment below atomic; a second caller gets 2
		// instead of creating another group. For example, two start calls in a row return 1, then
		// 2.
		if (rekamThreadGroup_ != null) {
			return 2; // already running
		}
		
		rekamThreadGroup_ = new RecordThreadGroup(recordSettings, this);
		
		// On failure the group is dropped, so getRecording reports RECORDING_INITIAL and the next
		// start tries again.
		boolean success = rekamThreadGroup_.init(this);
		long error;
		
		try {
			if (success) {
				// perform real start!
				rekamThreadGroup_.start();

				// recording successfully started!
				lastRecordingState_ = null;
				
				// beep
				if (Preferences.getBoolean(Prefkey.rahasia_beepWhenStartRecording)) {
					Beep.play();
				}
				
				// lastRecordingState_ was cleared just above, so getRecordDisplay now shows the
				// live recording instead of the previous file.
				return RECORD_SUCCESS;
			} else {
				// error!
				error = rekamThreadGroup_.error_;
				// error_ is read before the reference is dropped; the caller gets this code in
				// place of RECORD_SUCCESS.
				rekamThreadGroup_ = null;
				return error;
			}
		} finally {
			// Runs for success, failure and exceptions alike, so widgets and tracking always see
			// the attempt; the "already running" return comes earlier and skips this block.
			CommonRecordingWidget.updateWidgets(this);
			
			Tracker.trackEvent(success? "rec_start_success": "rec_start_failure", //$NON-NLS-1$ //$NON-NLS-2$
					new Pair<String, String>("format", recordSettings.filetype.extension), //$NON-NLS-1$
					new Pair<String, String>("bitrate", "" + recordSettings.bitrate), //$NON-NLS-1$ //$NON-NLS-2$
					new Pair<String, String>("vorbis_quality", "" + recordSettings.vorbis_quality), //$NON-NLS-1$ //$NON-NLS-2$
					new Pair<String, String>("audioSource", "" + recordSettings.audioSource), //$NON-NLS-1$ //$NON-NLS-2$
					new Pair<String, String>("gainMult", "" + recordSettings.gainMult), //$NON-NLS-1$ //$NON-NLS-2$
					new Pair<String, String>("stopTimerSeconds", "" + recordSettings.stopTimerSeconds), //$NON-NLS-1$ //$NON-NLS-2$
					new Pair<String, String>("numChannels", "" + recordSettings.numChannels()) //$NON-NLS-1$ //$NON-NLS-2$
			);

			AppLog.d(TAG, "@@startRecord end");
		}
	}
	
	public int stopRecord() {
		AppLog.d(TAG, "@@stopRecord"); //$NON-NLS-1$
		
		// Returns 2 when nothing is recording; widgets are not touched in that case.
		if (rekamThreadGroup_ == null) {
			return 2; // already stopped
		}
		
		try {
			// waitForFinish blocks until the recording threads end; only then is the field nulled,
			// so queries made while waiting still see the group.
			rekamThreadGroup_.requestStop();
			rekamThreadGroup_.waitForFinish();
			rekamThreadGroup_ = null;
			
			// beep
			if (Preferences.getBoolean(Prefkey.rahasia_beepWhenStopRecording)) {
				// Beep.play(2) here, against Beep.play() on start.
				Beep.play(2);
			}
			
			return RECORD_SUCCESS;
		} finally {
			// Refreshes widgets even when waiting throws, though rekamThreadGroup_ then keeps its
			// old value.
			CommonRecordingWidget.updateWidgets(this);
		}
	}
	
	// query functions
	public float getGainMult() {
		// The query methods read the live group's settings and return a sentinel when idle: -1f
		// here, null for file type, -1 for bitrate and stop timer, and Integer.MIN_VALUE for
		// vorbis quality.
		if (rekamThreadGroup_ == null) {
			return -1f;
		}
		return rekamThreadGroup_.recordSettings_.gainMult;
	}

	/**
	 * Writes into the running group's settings object; returns false with no effect when idle.
	 */
	public boolean setGainMult(float gainMult) {
		if (rekamThreadGroup_ == null) {
			return false;
		}
		
		rekamThreadGroup_.recordSettings_.gainMult = gainMult;
		return true;
	}

	public RecordSettings.FileType getFiletype() {
		if (rekamThreadGroup_ == null) {
			return null;
		}
		return rekamThreadGroup_.recordSettings_.filetype;
	}
	
	public int getBitrate() {
		if (rekamThreadGroup_ == null) {
			return -1;
		}
		return rekamThreadGroup_.recordSettings_.bitrate;
	}
	
	public int getVorbisQuality() {
		if (rekamThreadGroup_ == null) {
			return Integer.MIN_VALUE;
		}
		return rekamThreadGroup_.recordSettings_.vorbis_quality;
	}

	public int getStopTimerSeconds() {
		if (rekamThreadGroup_ == null) {
			return -1;
		}
		return rekamThreadGroup_.recordSettings_.stopTimerSeconds;
	}
	
	/**
	 * NotifyDurationHandler reads stopTimerSeconds on every tick, so a new value shows up in the
	 * notification suffix within about a second; 0 removes the suffix.
	 */
	public boolean setStopTimerSeconds(int stopTimerSeconds) {
		if (rekamThreadGroup_ == null) {
			return false;
		}
		
		rekamThreadGroup_.recordSettings_.stopTimerSeconds = stopTimerSeconds;
		return true;
	}

	/**
	 * Returns a new RecordStatus holding only the current filename, or null when idle.
	 */
	public RecordStatus getRecordStatus() {
		if (rekamThreadGroup_ == null) {
			return null;
		}
		return new RecordStatus(rekamThreadGroup_.recordSettings_.filename);
	}

	public int getRecording() {
		// Three states: no group is RECORDING_INITIAL, otherwise the group's paused_ flag chooses
		// PAUSED or RECORDING.
		if (rekamThreadGroup_ == null) {
			return RECORDING_INITIAL;
		} else if (rekamThreadGroup_.paused_) {
			return RECORDING_PAUSED;
		} else {
			return RECORDING_RECORDING;
		}
	}
	
	/**
	 * Last routing reported through notifyRoutingChanged; they are reset to null and 0 when a
	 * recording stops.
	 */
	String routingProductName;
	int routingType;
	
	public String getRoutingProductName() {
		return routingProductName;
	}

	public int getRoutingType() {
		return routingType;
	}
	
	public int setPauseState(boolean pause) {
		AppLog.d(TAG, "@@setPauseState " + pause);
		
		// Returns 3 when idle, RECORD_SUCCESS when setPaused succeeds, and 2 when it fails; the
		// notification and broadcast change only on success.
		if (rekamThreadGroup_ == null) {
			return 3; // not recording
		}
		
		boolean success = false;
		try {
			success = rekamThreadGroup_.setPaused(pause);
			
			if (success) {
				if (pause) {
					showNotification(true);
					
					globalBroadcast(RECORDING_PAUSED_ACTION);
				} else {
					showNotification(false);
					
					globalBroadcast(RECORDING_RESUMED);
				}
			}
		} finally {
			// Widgets refresh whether or not the pause change succeeded.
			CommonRecordingWidget.updateWidgets(this);
		}
		
		return success? RECORD_SUCCESS: 2;
	}
	
	/**
	 * Get status display needed by the UI. If you provide a not-null recordDisplay, it will be used and reset values in it. 
	 */
	public RecordDisplay getRecordDisplay(RecordDisplay recordDisplay) {
		if (recordDisplay == null) {
			recordDisplay = new RecordDisplay();
		}
		
		// Reads the field once, so a concurrent stop that nulls rekamThreadGroup_ cannot make the
		// later checks see different states.
		RecordThreadGroup ts = rekamThreadGroup_;
		
		if (ts == null) {
			// irrelevant, there is no recording
			recordDisplay.bRecord_ev = true;
			recordDisplay.bPause_ev = false;
			recordDisplay.bPause_on = false;
			recordDisplay.bStop_enabled = false;
		} else if (ts.paused_) {
			// When paused, record is off, pause is enabled and shown on, and stop is enabled; the
			// running branch differs only in bPause_on being false.
			recordDisplay.bRecord_ev = false;
			recordDisplay.bPause_ev = true;
			recordDisplay.bPause_on = true;
			recordDisplay.bStop_enabled = true;
		} else {
			recordDisplay.bRecord_ev = false;
			recordDisplay.bPause_ev = true;
			recordDisplay.bPause_on = false;
			recordDisplay.bStop_enabled = true;
		}
		
		// set disk space remaining
		recordDisplay.diskSpaceRemaining = FreeSpace.getFreeSpace(U.getRecordingDir().getAbsolutePath());

		if (ts == null) {
			// Idle with no snapshot gives size -1 and no filename; idle with a snapshot shows the
			// finished file and makes it clickable, which a live recording never is.
			if (lastRecordingState_ == null) {
				recordDisplay.peak = 0;
				recordDisplay.currentRecordingSize = -1;
				recordDisplay.recordingFilename = null;
				recordDisplay.durationInSeconds = 0;
				recordDisplay.actualByterate = 0;
				recordDisplay.filenameClickable = false;
			} else {
				recordDisplay.peak = 0;
				recordDisplay.currentRecordingSize = lastRecordingState_.outputSize;
				
				RecordSettings recordSettings = lastRecordingState_.recordSettings;
				recordDisplay.recordingFilename = recordSettings.filename;
				recordDisplay.durationInSeconds = lastRecordingState_.durationInSeconds;
				recordDisplay.actualByterate = recordSettings.getActualByterate();
				recordDisplay.filenameClickable = true;
			}
		} else {
			// Peak is -1 while paused; otherwise it is the group's latest peak_.
			recordDisplay.peak = ts.paused_? -1: ts.peak_;
			recordDisplay.currentRecordingSize = ts.getTotalOutputSize();
			
			RecordSettings recordSettings = ts.recordSettings_;
			recordDisplay.recordingFilename = recordSettings.filename;
			recordDisplay.durationInSeconds = ts.getTotalDurationInSeconds();
			recordDisplay.actualByterate = recordSettings.getActualByterate();
			recordDisplay.filenameClickable = false;
		}
		
		synchronized (queuedDialogLock) {
			// Only the oldest queued message is exposed; when the queue is empty, dialogNonce and
			// dialogMessage keep whatever the passed object already held.
			if (queuedDialogMessages.size() > 0) {
				recordDisplay.dialogNonce = queuedDialogMessages.keyAt(0);
				recordDisplay.dialogMessage = queuedDialogMessages.valueAt(0);
			}
		}
		
		return recordDisplay;
	}

	/**
	 * Static with a weak reference, so pending delayed messages do not keep a destroyed service
	 * alive; a collected service ends the loop.
	 */
	static class NotifyDurationHandler extends Handler {
		private WeakReference<RecordService> serviceRef;

		public NotifyDurationHandler(WeakReference<RecordService> serviceRef) {
			this.serviceRef = serviceRef;
		}

		@Override
		public void handleMessage(Message msg) {
			RecordService service = serviceRef.get();

			if (service == null) return;
			NotificationCompat.Builder notificationBuilder = service.notificationBuilder_;
			// No builder means showNotification has not run yet, so there is nothing to update and
			// no tick is rescheduled.
			if (notificationBuilder == null) return;

			boolean isNormalIcon = service.isNormalNotificationIcon();
			int recording = service.getRecording();

			RecordThreadGroup ts = service.rekamThreadGroup_;
			if (ts != null) {
				// While the duration is still 0, the notification keeps the text from
				// showNotification, but the loop below keeps ticking.
				int duration = ts.getTotalDurationInSeconds();
				// leave the notification as it is while there is no duration yet
				if (duration != 0) {
					String recordingDurationText;
					int stopTimerSeconds = ts.recordSettings_.stopTimerSeconds;
					// For example, 65 seconds with a 300-second timer shows formatDuration(65) + "
					// / " + formatDuration(300); with timer 0, only the elapsed time.
					if (stopTimerSeconds == 0) {
						// without stopTimerSeconds indicator
						recordingDurationText = Formats.formatDuration(duration);
					} else {
						// with stopTimerSeconds indicator
						recordingDurationText = Formats.formatDuration(duration) + " / " + Formats.formatDuration(stopTimerSeconds);
					}

					String notificationContentText;
					// getRecording reads the field again, so the state can differ from ts; the
					// empty-text branch covers any other value.
					if (recording == RecordService.RECORDING_RECORDING) {
						notificationContentText = service.getNotificationContentText(isNormalIcon, false) + " (" + recordingDurationText + ")";
					} else if (recording == RecordService.RECORDING_PAUSED) {
						notificationContentText = service.getNotificationContentText(isNormalIcon, true) + " (" + recordingDurationText + ")";
					} else {
						notificationContentText = "";
					}

					notificationBuilder.setContentTitle(service.getNotificationContentTitle(isNormalIcon));
					notificationBuilder.setContentText(notificationContentText);

					NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle(notificationBuilder);

					// ...when BigTextStyle is supported, then show expanded message with longer summary
					notificationStyle.bigText(notificationContentText);

					service.notification_ = notificationStyle.build();
					// When the show-duration preference is off, notification_ is still rebuilt but
					// not posted, so the visible notification keeps its original text.
					if (Preferences.getBoolean(service.getString(R.string.pref_showDurationNotif_key), true)) {
						service.startForeground(1, service.notification_);
					}
				}
			}

			// removeMessages first keeps one pending tick: if showNotification sends an immediate
			// message while a delayed one is queued, this tick cancels the delayed one before
			// scheduling the next.
			if (service.notification_ != null) {
				removeMessages(0);
				sendEmptyMessageDelayed(0, 1000);
			}
		}
	}

	/**
	 * Bound to the main thread because the service is constructed there, so ticks run on the same
	 * thread as showNotification.
	 */
	final Handler notifyDuration = new NotifyDurationHandler(new WeakReference<>(this));
	
	public void removeDialogByNonce(int dialogNonce) {
		synchronized (queuedDialogLock) {
			// Removing a nonce that is not in the queue does nothing; afterwards getRecordDisplay
			// exposes the next oldest message.
			queuedDialogMessages.remove(dialogNonce);
		}
	}
	//#endregion
	

	// for UI
	public static final int RECORDING_INITIAL = 1;
	/**
	 * getRecording returns one of these three values; RECORD_SUCCESS, 1, is what the control
	 * methods return on success.
	 */
	public static final int RECORDING_PAUSED = 2;
	public static final int RECORDING_RECORDING = 3;
	
	// for recording control
	public static final int RECORD_SUCCESS = 1;
	
	/**
	 * Sent through globalBroadcast; STARTED and STOPPED also go straight to RecordStatusReceiver
	 * on Android 8 and later.
	 */
	public static final String RECORDING_STARTED = "yuku.mp3recorder.action.RECORDING_STARTED"; //$NON-NLS-1$
	public static final String RECORDING_STOPPED = "yuku.mp3recorder.action.RECORDING_STOPPED"; //$NON-NLS-1$
	public static final String RECORDING_RESUMED = "yuku.mp3recorder.action.RECORDING_RESUMED"; //$NON-NLS-1$
	public static final String RECORDING_PAUSED_ACTION = "yuku.mp3recorder.action.RECORDING_PAUSED"; //$NON-NLS-1$


	public static void notifyRenameLastRecording(String oldFilename, String newFilename) {
		// Static so code without a bound service can call it; it only takes effect while a service
		// instance has its receivers registered.
		Intent intent = new Intent(RecordService_notifyRenameLastRecording)
			.putExtra("oldFilename", oldFilename)
			.putExtra("newFilename", newFilename);

		yuku.perekammp3.App.getLbm().sendBroadcast(intent);
	}

	public static void notifyDeleteLastRecording(String oldFilename) {
		// Clears the service's snapshot only when oldFilename matches the file it holds.
		Intent intent = new Intent(RecordService_notifyDeleteLastRecording)
			.putExtra("oldFilename", oldFilename);

		yuku.perekammp3.App.getLbm().sendBroadcast(intent);
	}

	public static void notifyNotificationStyleChanged() {
		// Makes a running recording rebuild its notification; ignored when idle.
		yuku.perekammp3.App.getLbm().sendBroadcast(new Intent(RecordService_notifyNotificationStyleChanged));
	}

	public void notifyRoutingChanged(String routingProductName, int routingType) {
		// Fields are set before the broadcast, so receivers that call getRoutingProductName or
		// getRoutingType see the new values.
		this.routingProductName = routingProductName;
		this.routingType = routingType;

		yuku.perekammp3.App.getLbm().sendBroadcast(new Intent(RecordService_notifyRoutingChanged));
	}
}
