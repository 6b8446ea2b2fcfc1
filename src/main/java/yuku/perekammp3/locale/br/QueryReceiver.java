/*
 * Answers a plug-in host's condition query by comparing the recorder's current state with the
 * status saved in the settings bundle. The receiver validates the bundle, counts the query in
 * preferences, calls goAsync, and on a new thread stores the PendingResult in a static map under a
 * random key before queuing work to RecordQuerierService. That service takes the PendingResult
 * back by key, binds RecordService, reads its recording state, sets result code 16 or 17,
 * optionally adds a variable, and finishes the result. The map lets a result that cannot travel in
 * an Intent reach the service, so both must run in the same process.
 */
package yuku.perekammp3.locale.br;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.JobIntentService;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import yuku.afw.storage.Preferences;
import yuku.perekammp3.U;
import yuku.perekammp3.locale.TaskerPlugin;
import yuku.perekammp3.locale.bundle.BundleScrubber;
import yuku.perekammp3.locale.bundle.PluginBundleManager;
import yuku.perekammp3.storage.Prefkey;
import yuku.perekammp3.sv.RecordService;
import yuku.perekammp3.util.AppLog;

public final class QueryReceiver extends BroadcastReceiver {
	static final String TAG = QueryReceiver.class.getSimpleName();

	/**
	 * Shared between the receiver and the service; each entry is added once and removed when the
	 * service takes it, and an entry lost with the process leaves the service unable to answer.
	 */
	static Map<String, BroadcastReceiver.PendingResult> pendingResultStore = new ConcurrentHashMap<>();

	/**
	 * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (!"com.twofortyfouram.locale.intent.action.QUERY_CONDITION".equals(intent.getAction())) {
			AppLog.e(TAG, String.format(Locale.US, "Received unexpected Intent action %s", intent.getAction())); //$NON-NLS-1$
			return;
		}

		BundleScrubber.scrub(intent);
		final Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
		BundleScrubber.scrub(bundle);

		if (PluginBundleManager.isQueryStatusBundleValid(bundle)) {
			final String conditionStatus = bundle.getString(PluginBundleManager.BUNDLE_EXTRA_STRING_QUERY_STATUS);
			// Increments a stored count of valid queries, starting from 0 when none is stored yet.
			Preferences.setInt(Prefkey.localeQueries, Preferences.getInt(Prefkey.localeQueries, 0) + 1);

			// Keeps the broadcast open after onReceive returns so the result code set later still
			// reaches the host; it must be finished once.
			final PendingResult pendingResult = goAsync();

			new Thread() {
				@Override
				public void run() {
					AppLog.d(TAG, "Go async thread: " + Thread.currentThread().getId() + " Main: " + Looper.getMainLooper().getThread().getId());
					final String pendingResultStoreKey = UUID.randomUUID().toString();
					// Stored before enqueueWork so the key already exists when the service looks
					// it up.
					pendingResultStore.put(pendingResultStoreKey, pendingResult);
					AppLog.d(TAG, "Will enqueue work with pendingResultStoreKey=" + pendingResultStoreKey);
					// The original query intent travels along so the service can check its extras
					// for variable-return support.
					RecordQuerierService.enqueueWork(context, new Intent().putExtra("conditionStatus", conditionStatus).putExtra("pendingResultStoreKey", pendingResultStoreKey).putExtra("queryIntent", intent));
				}
			}.start();
		}
	}

	public static class RecordQuerierService extends JobIntentService {
		static void enqueueWork(final Context context, final Intent workIntent) {
			// JobIntentService needs the same job id on every enqueue for this class.
			enqueueWork(context, RecordQuerierService.class, 78126, workIntent);
		}

		@Override
		protected void onHandleWork(final Intent intent) {
			final String pendingResultStoreKey = intent.getStringExtra("pendingResultStoreKey");
			AppLog.d(TAG, "@@onHandleWork pendingResultStoreKey=" + pendingResultStoreKey);
			final PendingResult pendingResult = pendingResultStore.get(pendingResultStoreKey);
			// Removed right after lookup so each PendingResult is used by one piece of work; null
			// means the key was never stored here or was already taken.
			pendingResultStore.remove(pendingResultStoreKey);

			if (pendingResult == null) {
				AppLog.e(TAG, "BroadcastReceiver.PendingResult is already gone, can't recover.");
				return;
			}

			final String conditionStatus = intent.getStringExtra("conditionStatus");
			final Intent queryIntent = intent.getParcelableExtra("queryIntent");

			// BIND_AUTO_CREATE starts RecordService if it is not running, so its recording state
			// can always be read. The work waits for the answer: the job ends when this returns.
			final Semaphore answered = new Semaphore(0);
			final boolean bound = bindService(RecordService.intent(), new ServiceConnection() {
				@Override
				public void onServiceConnected(final ComponentName name, final IBinder service) {
					AppLog.d(TAG, "Connected. Thread: " + Thread.currentThread().getId());
					final int recording = RecordService.getService(service).getRecording();

					// map the service's recording state to the condition status values
					String currentStatus;
					// Unlisted states count as "no", like the initial state; for example a paused
					// recorder gives "pause", which satisfies a saved status of "pause".
					switch (recording) {
						case RecordService.RECORDING_INITIAL:
							currentStatus = "no";
							break;
						case RecordService.RECORDING_RECORDING:
							currentStatus = "yes";
							break;
						case RecordService.RECORDING_PAUSED:
							currentStatus = "pause";
							break;
						default:
							currentStatus = "no";
					}

					AppLog.d(TAG, "currentStatus: " + currentStatus + " conditionStatus: " + conditionStatus);

					if (U.equals(currentStatus, conditionStatus)) {
						pendingResult.setResultCode(16); // condition satisfied

						// A variable is added only when the query intent's extras show the host
						// accepts returned variables.
						boolean returnVariables = TaskerPlugin.Condition.hostSupportsVariableReturn(queryIntent.getExtras());
						if (returnVariables) {
							Bundle variableBundle = new Bundle();
							variableBundle.putString("%last_recording_filename", Preferences.getString(Prefkey.lastRecordingFilename));
							// getResultExtras(true) creates the result bundle if there is none
							// yet.
							TaskerPlugin.addVariableBundle(pendingResult.getResultExtras(true), variableBundle);
						}
					} else {
						pendingResult.setResultCode(17); // condition unsatisfied
					}

					// The result is finished before unbinding and before releasing the semaphore,
					// so it is sent by the time onHandleWork returns.
					pendingResult.finish();
					RecordQuerierService.this.unbindService(this);
					answered.release();
				}

				@Override
				public void onServiceDisconnected(final ComponentName name) {
					AppLog.d(TAG, "Disconnected. Thread: " + Thread.currentThread().getId());
				}
			}, BIND_AUTO_CREATE);

			if (bound) {
				// Connection callbacks arrive on the main thread, not on this worker thread, so
				// the release in onServiceConnected can wake this wait.
				answered.acquireUninterruptibly();
			} else {
				// A failed bind gives no callback, so the result is finished here with no result
				// code set by this code.
				pendingResult.finish();
			}
		}
	}
}
