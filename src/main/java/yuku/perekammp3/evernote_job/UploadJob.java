/*
 * Runs pending uploads as a background job. onRunJob asks UploadService whether any upload needs
 * trying and whether the network allows it. If both hold, it starts the service under a partial
 * wakelock and polls every 20 seconds for up to 30 rounds. scheduleJob and cancelJob manage
 * requests under the shared TAG, which HakiJobCreator maps back to this class.
 */
package yuku.perekammp3.evernote_job;

import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;

import java.util.List;
import java.util.Set;

import yuku.afw.App;
import yuku.perekammp3.Literals;
import yuku.perekammp3.sv.UploadService;
import yuku.perekammp3.util.AppLog;

import static android.text.format.DateUtils.HOUR_IN_MILLIS;
import static android.text.format.DateUtils.MINUTE_IN_MILLIS;
import static com.evernote.android.job.JobRequest.NetworkType.METERED;
import static com.evernote.android.job.JobRequest.NetworkType.UNMETERED;

public class UploadJob extends Job {
	static final String TAG = "UploadJob";

	/**
	 * SUCCESS ends the job, while RESCHEDULE asks the job library to run it again later using the
	 * exponential backoff set in scheduleJobInner.
	 */
	@Override protected Result onRunJob(final Params params) {
		final int id = params.getId();
		AppLog.d(TAG, "@@onRunJob [" + id + "]");

		if (!UploadService.hasAnyPendingUploadsThatRequiresUsToTryUploading()) {
			AppLog.d(TAG, "[" + id + "] No pending uploads that requires us to try uploading, exiting");
			return Result.SUCCESS;
		}

		// (obviously) we need network
		if (!UploadService.canUploadAnythingInCurrentNetworkCondition()) {
			AppLog.d(TAG, "[" + id + "] Nothing can be uploaded with the current network condition. Later try again. (1)");
			return Result.RESCHEDULE;
		}

		// Wakelock
		PowerManager.WakeLock wl = null;
		try {
			final PowerManager power = (PowerManager) App.context.getSystemService(Context.POWER_SERVICE);
			wl = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			// With reference counting off, the single release in the finally block fully frees the
			// lock.
			wl.setReferenceCounted(false);
			wl.acquire();

			// Start the upload service
			UploadService.triggerStart();

			// Wait here until the UploadService processes the pending uploads
			for (int i = 0; i < 30; i++) { // only wait 10 minutes
				AppLog.d(TAG, "[" + id + "] Monitor iteration " + (i + 1) + "/30");
				// 30 rounds of 20,000 ms come to 600,000 ms, the 10-minute cap. Cancellation,
				// remaining uploads and network state are checked only after each sleep.
				SystemClock.sleep(20000);

				// Check for cancellations
				if (isCanceled()) {
					AppLog.d(TAG, "[" + id + "] Job is canceled");
					return Result.RESCHEDULE;
				}

				// Any more pending uploads to try?
				if (!UploadService.hasAnyPendingUploadsThatRequiresUsToTryUploading()) {
					AppLog.d(TAG, "[" + id + "] We have no more pending uploads that requires us to try uploading");
					return Result.SUCCESS;
				}

				// (obviously) we need network
				if (!UploadService.canUploadAnythingInCurrentNetworkCondition()) {
					AppLog.d(TAG, "[" + id + "] Nothing can be uploaded with the current network condition. Later try again. (2)");
					return Result.RESCHEDULE;
				}
			}

			// Reached when every one of the 30 rounds still found pending uploads and a usable
			// network, so another run is requested.
			return Result.RESCHEDULE;
		} finally {
			if (wl != null) {
				wl.release();
			}
		}
	}

	/**
	 * Replaces all requests under TAG with two new ones, one needing a metered and one an
	 * unmetered network. Each may start between 5 seconds and 24 hours after scheduling, and backs
	 * off from 1 minute exponentially when rescheduled.
	 */
	private static void scheduleJobInner() {
		// Cancel existing jobs
		JobManager.instance().cancelAllForTag(TAG);

		// Schedule one job for each network type, so the job can run on either kind of connection.
		for (JobRequest.NetworkType nt : Literals.List(METERED, UNMETERED)) {
			final JobRequest.Builder builder = new JobRequest.Builder(TAG);
			builder.setExecutionWindow(5_000, HOUR_IN_MILLIS * 24);
			builder.setBackoffCriteria(MINUTE_IN_MILLIS, JobRequest.BackoffPolicy.EXPONENTIAL);
			builder.setRequiredNetworkType(nt);
			final JobRequest request = builder.build();

			request.schedule();
		}
	}

	/**
	 * With force false, it schedules only when no request under TAG exists, so repeated calls keep
	 * the existing pair. With force true, it always cancels and recreates them.
	 */
	public static void scheduleJob(boolean force) {
		if (force) {
			scheduleJobInner();
		} else {
			final Set<JobRequest> jrs = JobManager.instance().getAllJobRequestsForTag(TAG);
			if (jrs.isEmpty()) {
				scheduleJobInner();
			}
		}
	}

	public static void cancelJob() {
		JobManager.instance().cancelAllForTag(TAG);
	}
}
