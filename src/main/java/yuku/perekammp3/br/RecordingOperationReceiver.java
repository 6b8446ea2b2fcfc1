/*
 * Turns recording commands from notification and widget PendingIntents into actions on
 * RecordService. Toggle actions are first resolved into RECORD, STOP, RESUME or PAUSE by peeking
 * at the running service's state. Without openActivity, RECORD goes through the permission check
 * and then StartRecordService, while PAUSE, RESUME and STOP call the already running service
 * directly. STOP then either opens the rename popup or queues an upload and a media scan. With
 * openActivity, only PAUSE, RESUME and STOP do anything: they open RekamActivity and pass the
 * action along.
 */
package yuku.perekammp3.br;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.ContextCompat;

import com.hiqrecorder.free.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

import yuku.afw.storage.Preferences;
import yuku.perekammp3.RekamActivity;
import yuku.perekammp3.S;
import yuku.perekammp3.U;
import yuku.perekammp3.ac.PermissionActivity;
import yuku.perekammp3.ac.RenamePopupActivity;
import yuku.perekammp3.model.RecordSettings;
import yuku.perekammp3.model.RecordStatus;
import yuku.perekammp3.sv.RecordService;
import yuku.perekammp3.sv.UploadService;
import yuku.perekammp3.util.AppLog;
import yuku.perekammp3.util.FilenameTemplates;
import yuku.perekammp3.util.RecordServiceHelper;

public class RecordingOperationReceiver extends BroadcastReceiver {
	public static final String TAG = RecordingOperationReceiver.class.getSimpleName();

	/**
	 * reqCode becomes the PendingIntent request code, so a notification and a widget using the
	 * same action get separate PendingIntents rather than sharing one.
	 */
	public enum Source {
		notification(1),
		widget(2),
		;

		int reqCode;
		Source(final int reqCode) {
			this.reqCode = reqCode;
		}
	}

	/**
	 * The explicit component delivers the broadcast only to this receiver; FLAG_UPDATE_CURRENT
	 * replaces the extras of an existing PendingIntent that has the same action and request code.
	 */
	public static PendingIntent getPendingIntent(final Context context, final String action, final Source source, final boolean openActivity) {
		final Intent intent = new Intent(action);
		intent.putExtra("openActivity", openActivity);
		intent.setComponent(new ComponentName(context, RecordingOperationReceiver.class));
		return PendingIntent.getBroadcast(context, source.reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		U.dumpIntent(intent, "RecordingOperationReceiver#onReceive");

		if (intent == null) return;

		final boolean openActivity = intent.getBooleanExtra("openActivity", false);
		final String action = intent.getAction();
		if (action == null) return;

		// toggle actions are converted to primitive actions depending on the current recorder state
		String primitiveAction = action;
		switch (action) {
			case "yuku.mp3recorder.action.TOGGLE_RECORD": {
				// peekService returns a binder only if RecordService is already running and never
				// starts it, so a null binder means the recorder is idle.
				final IBinder binder = peekService(context, RecordService.intent());
				if (binder == null) {
					AppLog.d(TAG, "Received action " + action + " when RecordService is not running");
					primitiveAction = "yuku.mp3recorder.action.RECORD";
				} else {
					final RecordService recordService = RecordService.getService(binder);
					final int recording = RecordServiceHelper.getRecording(recordService);
					// RECORDING_INITIAL maps to RECORD; every other state, whether recording or
					// paused, maps to STOP.
					if (recording == RecordService.RECORDING_INITIAL) {
						primitiveAction = "yuku.mp3recorder.action.RECORD";
					} else {
						primitiveAction = "yuku.mp3recorder.action.STOP";
					}
				}
				break;
			}
			case "yuku.mp3recorder.action.TOGGLE_PAUSE": {
				final IBinder binder = peekService(context, RecordService.intent());
				if (binder == null) {
					AppLog.d(TAG, "Received action " + action + " when RecordService is not running");
					primitiveAction = "yuku.mp3recorder.action.RESUME";
				} else {
					final RecordService recordService = RecordService.getService(binder);
					final int recording = RecordServiceHelper.getRecording(recordService);
					// Paused or initial maps to RESUME and active recording maps to PAUSE; with no
					// service it becomes RESUME, which the direct path below then skips apart from
					// refreshing widgets.
					if (recording == RecordService.RECORDING_PAUSED || recording == RecordService.RECORDING_INITIAL) {
						primitiveAction = "yuku.mp3recorder.action.RESUME";
					} else {
						primitiveAction = "yuku.mp3recorder.action.PAUSE";
					}
				}
				break;
			}
		}

		if (!U.equals(action, primitiveAction)) {
			AppLog.d(TAG, "Received action " + action + " converted to primitive action " + primitiveAction);
		}

		if (!openActivity) {

			// "start recording" needs a permission check and runs through the foreground service
			switch (primitiveAction) {
				case "yuku.mp3recorder.action.RECORD": {
					// The extra asks the permission activity to start the recorder service once
					// the permissions are granted.
					if (PermissionActivity.needToBeOpened(context)) {
						// open the permission activity first
						context.startActivity(PermissionActivity.createIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("startStartRecordServiceWhenFinishOk", true));
					} else {
						// passed permission check. OK to start the recorder service
						startStartRecordService(context);
					}
					break; // switch
				}

				case "yuku.mp3recorder.action.PAUSE":
				case "yuku.mp3recorder.action.RESUME":
				case "yuku.mp3recorder.action.STOP": {
					// -1 marks a missing service; the other values come from RecordService and are
					// only logged, in hex.
					long result = 0;
					final IBinder binder = peekService(context, RecordService.intent());
					if (binder == null) {
						AppLog.w(TAG, "Primitive action " + primitiveAction + " when RecordService is not running, so doing nothing");
						result = -1;
						CommonRecordingWidget.updateWidgets(context);
					} else {
						final RecordService recordService = RecordService.getService(binder);
						switch (primitiveAction) {
							case "yuku.mp3recorder.action.PAUSE": {
								result = recordService.setPauseState(true);
								break;
							}
							case "yuku.mp3recorder.action.RESUME": {
								result = recordService.setPauseState(false);
								break;
							}
							case "yuku.mp3recorder.action.STOP": {
								// The status is read before stopping; a null status skips both the
								// rename prompt and the upload.
								RecordStatus st = recordService.getRecordStatus();
								result = recordService.stopRecord();
								if (st != null) {
									String filename = st.filename;
									boolean promptName = Preferences.getBoolean(R.string.pref_promptName_key, R.bool.pref_promptName_default);

									// With the prompt on, naming and any later steps are left to
									// RenamePopupActivity; otherwise the file keeps its name and
									// is uploaded and scanned at once.
									if (promptName) {
										final Intent i = RenamePopupActivity.createIntent(filename, null);
										context.startActivity(i);
									} else {
										// use original filename, and send the file to upload service.
										UploadService.triggerUpload(new File(filename));
										U.scanMediaIfEnabled(filename);
									}
								}
								break;
							}
						}
					}

					AppLog.d(TAG, "Result: 0x" + Long.toHexString(result));
					break;
				}

				default:
					// Any action string outside these four, including an unknown one sent to the
					// receiver, ends in this exception.
					throw new RuntimeException("Action not supported: " + primitiveAction);
			}

		} else { // openActivity

			switch (primitiveAction) {
				case "yuku.mp3recorder.action.PAUSE":
				case "yuku.mp3recorder.action.RESUME":
				case "yuku.mp3recorder.action.STOP": {
					// NEW_TASK is required when starting an activity from a receiver context;
					// CLEAR_TOP reuses an existing RekamActivity and closes the activities stacked
					// above it.
					final Intent intent0 = new Intent(context, RekamActivity.class);
					intent0.putExtra("originalAction", primitiveAction);
					intent0.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent0.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent0);
					break;
				}
			}

		}
	}

	/**
	 * The work intent is empty because the action to run comes from queuedActions_, not from the
	 * intent.
	 */
	public static void startStartRecordService(Context context) {
		StartRecordService.enqueueWork(context, new Intent());
	}

	public static class StartRecordService extends JobIntentService {
		static final String TAG = StartRecordService.class.getSimpleName();

		/**
		 * Synchronized because onHandleWork fills it on the job's worker thread while the
		 * connection callback drains it.
		 */
		final List<String> queuedActions_ = Collections.synchronizedList(new ArrayList<>());

		static void enqueueWork(Context context, Intent work) {
			// JobIntentService requires the same job id on every enqueue for this class.
			enqueueWork(context, StartRecordService.class, 78129, work);
		}

		@Override protected void onHandleWork(final Intent work) {
			queuedActions_.add("yuku.mp3recorder.action.RECORD");

			// BIND_AUTO_CREATE creates RecordService if needed. The connection unbinds itself
			// right after its work, which this waits for: the job ends when this returns.
			final Semaphore worked = new Semaphore(0);
			if (bindService(RecordService.intent(), new ServiceConnection() {
				@Override public void onServiceConnected(final ComponentName name, final IBinder binder) {
					AppLog.d(TAG, "Connected. Thread: " + Thread.currentThread().getId());

					RecordService recordService = RecordService.getService(binder);
					doMainWork(recordService, work);

					unbindService(this);
					worked.release();
				}

				@Override public void onServiceDisconnected(final ComponentName name) {
					AppLog.d(TAG, "Disconnected. Thread: " + Thread.currentThread().getId());
				}
			}, Context.BIND_AUTO_CREATE)) {
				// This blocks only when the bind succeeded; if bindService returns false, nothing
				// is run and the queued action stays in the list.
				worked.acquireUninterruptibly();
			}
		}

		void doMainWork(RecordService recordService, Intent work) {
			// Each onHandleWork call queues one RECORD, so a normal pass processes exactly one
			// action.
			while (queuedActions_.size() > 0) {
				final String action = queuedActions_.remove(0);

				AppLog.d(TAG, "Processing queued action: " + action + " remaining: " + queuedActions_.size());

				long result;
				switch (action) {
					case "yuku.mp3recorder.action.RECORD": {
						// because this is foreground service context, we should provide the user feedback that we are recording.
						ContextCompat.startForegroundService(StartRecordService.this, RecordService.intent());

						RecordSettings settings = S.buildRecordSettingsFromPreferencesWithoutFilename();
						// The filename is left out of the preference-built settings and filled in
						// here from the recording directory and the chosen file type.
						settings.filename = FilenameTemplates.getNewRecordingFilename(U.getRecordingDir(), settings.filetype);
						result = recordService.startRecord(settings);
						break;
					}

					default: {
						// Only RECORD is ever queued, so other actions end in this exception.
						throw new RuntimeException("Action not supported: " + action);
					}
				}

				AppLog.d(TAG, "Result: 0x" + Long.toHexString(result));
			}
		}
	}
}
