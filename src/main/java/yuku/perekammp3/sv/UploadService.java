/*
 * Uploads recordings queued in InternalDb to each cloud in Cloud.ALL and keeps their upload
 * entries and notification in step with progress. onStartCommand raises mayStillHaveMore and
 * starts UploadThread when none runs; each pass (run2) reads every cloud's started-or-queued
 * entries, finds the file through locateFile and checkFile (size plus partial SHA-1), and hands it
 * to uploadOneToDropbox or uploadOneToGdrive, which write progress JSON into UploadEntry.info.
 * Static atomics and currentUploader are shared with other threads: notifyCancel sets cancel flags
 * and aborts the live connection, and the upload code polls and clears those flags at fixed
 * checkpoints. When a cloud's network is unsuitable, setDelayAlarm schedules a retry with growing
 * delay; a successful upload calls clearDelayAlarm. The static helpers build, look up, rename and
 * drop FileIdentifiers for callers that enqueue, delete or rename recordings.
 */
package yuku.perekammp3.sv;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxUploader;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.RetryException;
import com.dropbox.core.util.IOUtil;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.UploadError;
import com.dropbox.core.v2.files.UploadErrorException;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.UploadSessionFinishError;
import com.dropbox.core.v2.files.UploadSessionFinishErrorException;
import com.dropbox.core.v2.files.UploadSessionLookupErrorException;
import com.dropbox.core.v2.files.UploadSessionStartResult;
import com.dropbox.core.v2.files.UploadWriteFailed;
import com.dropbox.core.v2.files.WriteError;
import com.dropbox.core.v2.files.WriteMode;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.services.drive.Drive;
import com.hiqrecorder.free.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.IOUtils;

import yuku.afw.storage.Preferences;
import yuku.androidcrypto.DigestType;
import yuku.androidcrypto.Digester;
import yuku.perekammp3.App;
import yuku.perekammp3.U;
import yuku.perekammp3.ac.PlaybackActivity;
import yuku.perekammp3.br.BootCompletedOrUpgradeOrDelayAlarmReceiver;
import yuku.perekammp3.br.ConnectivityChangeReceiver;
import yuku.perekammp3.cloud.AbortableFileContent;
import yuku.perekammp3.cloud.GdriveUtilKt;
import yuku.perekammp3.config.Cloud;
import yuku.perekammp3.model.FileIdentifier;
import yuku.perekammp3.model.RecordSettings;
import yuku.perekammp3.model.UploadEntry;
import yuku.perekammp3.storage.InternalDb;
import yuku.perekammp3.storage.Prefkey;
import yuku.perekammp3.util.AppLog;
import yuku.perekammp3.util.Background;
import yuku.perekammp3.util.RegisteredNotificationChannels;

/**
 * Foreground service that uploads the queued recordings to the connected clouds on a single background thread.
 * <p>
 * Only one upload thread runs at a time. If the service is started again while the thread is running,
 * the thread is told that there may be more to upload and goes through the queues once more.
 * <p>
 * When the network is not suitable for a cloud, a delay alarm is set to try again later.
 */
public class UploadService extends Service {
	static final String TAG = UploadService.class.getSimpleName();
	/**
	 * Sent through the local broadcast manager once when the upload thread starts and once when it
	 * ends, so listeners can re-read isUploadThreadRunning.
	 */
	public static final String ACTION_UPLOAD_THREAD_CHANGED = UploadService.class.getName() + ".action.UPLOAD_THREAD_CHANGED";

	/**
	 * Guards thread creation: onStartCommand flips it with getAndSet so only one UploadThread is
	 * created at a time; the thread's finally block clears it.
	 */
	static final AtomicBoolean threadIsRunning = new AtomicBoolean();
	/**
	 * Set by every onStartCommand; the thread consumes it with getAndSet(false) before each pass,
	 * so a start that arrives during a pass causes exactly one further pass.
	 */
	static final AtomicBoolean mayStillHaveMore = new AtomicBoolean();
	/**
	 * 0 means no cancel, Long.MIN_VALUE means cancel whatever runs, any other value is the _id of
	 * the FileIdentifier to cancel; getAndClearCancelledFlag resets it to 0 on every read.
	 */
	static final AtomicLong cancelFlagFileIdentifierId = new AtomicLong(0);
	/**
	 * Set only by notifyCancel(null); run2 polls it after marking an entry started and abandons
	 * the rest of the pass when it is set.
	 */
	static final AtomicBoolean cancelFlagClearQueue = new AtomicBoolean(false);
	/**
	 * notifyCancel sets this to 1; the Dropbox retry path zeroes it before a backoff sleep and
	 * checks it afterwards, so a cancel during the sleep stops further retries.
	 */
	static final AtomicInteger retrySleepNonce = new AtomicInteger(0);

	static UploadThread uploadThread;
	/**
	 * Set by an upload method for the length of one upload and cleared in its finally;
	 * notifyCancel reads it from another thread to abort the connection in flight.
	 */
	static CurrentUploader currentUploader;

	/**
	 * Non-static so it can call the service's getSystemService, startForeground, getString and
	 * stopSelf.
	 */
	class UploadThread extends Thread {
		final String TAG = UploadThread.class.getSimpleName();

		UploadThread() {
			super("UploadThread");
		}

		@SuppressLint("WakelockTimeout")
		@Override
		public void run() {
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			if (pm == null) throw new RuntimeException("PowerManager is null (should not happen)");
			// Partial wake lock with no timeout keeps the CPU running for the whole thread; it is
			// released in the finally block whatever run2 throws.
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "hiq:upload");
			wl.acquire();

			App.getLbm().sendBroadcast(new Intent(ACTION_UPLOAD_THREAD_CHANGED));

			try {
				// The connectivity receiver stays on while uploading; at the end it is turned off
				// only if no entries are still pending.
				ConnectivityChangeReceiver.enableConnectivityDetector(UploadService.this, false);
				// The flag is consumed before run2, not after, so a start command that lands while
				// run2 is busy sets it again and the loop makes one more pass.
				while (mayStillHaveMore.getAndSet(false)) {
					AppLog.d(TAG, "calling run2");
					run2();
				}
			} finally {
				// Cleared before stopSelf so that a later onStartCommand sees no running thread
				// and creates a fresh one.
				threadIsRunning.set(false);
				uploadThread = null;
				wl.release();

				App.getLbm().sendBroadcast(new Intent(ACTION_UPLOAD_THREAD_CHANGED));

				// When entries remain pending, the receiver is left enabled so a network change
				// can start another attempt.
				if (!hasAnyPendingUploadsThatRequiresUsToTryUploading()) {
					AppLog.d(TAG, "@@run Disabling connectivity change receiver because of no pending uploads that requires us to try uploading");
					ConnectivityChangeReceiver.disableConnectivityDetector(UploadService.this);
				}
			}

			AppLog.d(TAG, "stopping self");
			stopSelf();
		}

		/**
		 * One pass over all clouds in Cloud.ALL order; each cloud's queue is drained, or abandoned
		 * with break, before the next cloud starts.
		 */
		private void run2() {
			final ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

			// Reset the cancel flags before going through the queues.
			cancelFlagFileIdentifierId.set(0);
			// Without this reset, a cancel left over from an earlier pass could cancel the first
			// entry of this one.
			cancelFlagClearQueue.set(false);

			for (final Cloud.Base cloud : Cloud.ALL) {
				// List the current active queue
				final List<UploadEntry> mq = InternalDb.get().listStartedOrQueuedUploadEntriesForProvider(cloud.getConfig().providerName);

				// Remove the ones already waiting for completion callback
				int startSize = mq.size();
				// Walking backwards keeps indices of unvisited elements stable while removing;
				// e.g. for [a, b(waiting), c] index 2 is checked, then 1 is removed, then 0.
				for (int i = mq.size() - 1; i >= 0; i--) {
					UploadEntry ue = mq.get(i);
					if (ue.isWaitingForCompletion()) {
						mq.remove(i);
					}
				}
				AppLog.d(TAG, "Queue size for " + cloud + " is " + mq.size() + " (after removing " + (startSize - mq.size()) + " waiting for completion)");

				// Iterate over the queue
				while (mq.size() > 0) {
					// Entries are taken from the head, in the order the database returned them.
					final UploadEntry ue = mq.remove(0);
					final FileIdentifier fi = InternalDb.get().getFileIdentifierById(ue.file_id);
					// An entry whose FileIdentifier is gone is deleted and skipped without any
					// network work.
					if (fi == null) {
						AppLog.e(TAG, "UploadEntry has stale file_id");
						InternalDb.get().deleteUploadEntryById(ue._id);
						continue;
					}

					// Check network connectivity first. This can change during loop
					boolean okNetwork = ConnectivityChangeReceiver.isConnectionOk(cm, null, cloud);
					// Checked per entry because the network can change during the pass; break
					// leaves this cloud's remaining entries queued in the database, and every
					// break here raises the backoff counter inside setDelayAlarm.
					if (!okNetwork) {
						AppLog.d(TAG, "Connectivity for " + cloud + " is not OK. Setting delay alarm and break.");
						setDelayAlarm(UploadService.this);
						break;
					}

					AppLog.d(TAG, "Going to upload entry " + ue + ": " + fi);
					final File file = locateFile(fi);
					// A file that can't be found or no longer matches its size and hash loses its
					// FileIdentifier and all its upload entries, including those for other clouds.
					if (file == null) {
						AppLog.w(TAG, "file can't be located for fi: " + fi);
						InternalDb.get().deleteFileIdentifierByIdWithItsUploadEntries(fi._id);
						continue;
					}

					// Also make sure that we can still upload to that cloud
					if (!cloud.isLoggedIn()) {
						AppLog.e(TAG, cloud + " not logged in.");
						break;
					}
					if (!cloud.isSyncEnabled()) {
						AppLog.e(TAG, cloud + " upload not enabled.");
						break;
					}

					// inform the notification
					final NotificationCompat.Builder b = defaultUploadingNotificationBuilder(cloud, file);
					b.setProgress((int) fi.size, 0, false);
					Notification n = b.build();
					// Replaces the initializing notification from onStartCommand with one naming
					// this file.
					startForeground(60023, n);

					UploadEntry.StartedInfo si;
					boolean fire;

					// si is parsed only when the status is started; an entry whose info says
					// waitingForCompletion is neither uploaded nor rewritten.
					if (ue.status == UploadEntry.Status.started &&
						(si = App.getGson().fromJson(ue.info, UploadEntry.StartedInfo.class)) != null &&
						si.waitingForCompletion) {
						// Hmm some corner case here: What if we are waiting for it for too long? Nah, later, or manual button to reset.
						AppLog.d(TAG, "Upload entry " + ue._id + " is just waiting for completion event");
						fire = false;

					} else {
						// inform and index UploadEntry
						ue.status = UploadEntry.Status.started;
						si = new UploadEntry.StartedInfo(0, fi.size);
						ue.info = App.getGson().toJson(si);
						InternalDb.get().updateUploadEntry(ue);

						// A clear-queue request ends the whole pass, skipping the remaining
						// clouds; the thread loop runs again only if mayStillHaveMore was set
						// meanwhile.
						if (getAndClearClearQueueFlag()) {
							AppLog.d(TAG, "Clearing upload queue in ram and exiting");
							mq.clear();
							return;
						}

						// Reading the flag resets it to 0 whether or not it matches, so a cancel
						// aimed at another file's id is consumed here too.
						if (!getAndClearCancelledFlag(fi)) {
							fire = true;
						} else {
							AppLog.d(TAG, "Starting upload of " + fi + " to " + cloud + " is cancelled because of cancel flag");
							fire = false;
						}
					}

					if (fire) {
						if (cloud == Cloud.Dropbox) {
							try {
								String accessToken = Preferences.getString(Prefkey.dropbox_access_token_secret);
								// The access token is read from preferences on every upload, so a
								// re-login takes effect at the next entry.
								DbxClientV2 dc = Cloud.Dropbox.client(accessToken);

								DropboxUploadResult res = uploadOneToDropbox(dc, ue, fi, file, si);
								AppLog.d(TAG, "uploadOneToDropbox for ue: " + ue + " result=" + res);

								// Both failed_max_retries_reached and user_cancelled are stored as
								// errorKind 1 with the not-finished message; errorKind 2 marks I/O
								// failures and 3 Dropbox API failures.
								if (res == DropboxUploadResult.success) {
									ue.status = UploadEntry.Status.finished;
									UploadEntry.FinishedInfo fsi = new UploadEntry.FinishedInfo();
									ue.info = App.getGson().toJson(fsi);

									// Success resets the backoff counter and removes any pending
									// delay alarm.
									clearDelayAlarm(UploadService.this);
								} else {
									si.errorKind = 1;
									si.exceptionMessage = getString(R.string.dropbox_error_message_not_finished);
									ue.info = App.getGson().toJson(si);
								}
							} catch (IOException e) {
								AppLog.e(TAG, "@@uploadOneToDropbox io exception", e);
								si.errorKind = 2;
								si.exceptionMessage = messageFromException(UploadService.this, e);
								ue.info = App.getGson().toJson(si);

							} catch (DbxException e) {
								AppLog.e(TAG, "@@uploadOneToDropbox dropbox exception when finishing", e);
								si.errorKind = 3;
								si.exceptionMessage = messageFromException(UploadService.this, e);
								ue.info = App.getGson().toJson(si);
							}
							// The entry is written back on success and on every failure branch
							// alike.
							InternalDb.get().updateUploadEntry(ue);

						} else if (cloud == Cloud.Gdrive) {
							try {
								final String gdriveFolderId = Preferences.getString(Prefkey.gdrive_recordings_folder_id_secret);
								final com.google.api.services.drive.model.File result = uploadOneToGdrive(cloud, gdriveFolderId, ue, fi, file, si);
								// A null result comes from missing account preferences; a non-null
								// one is the created Drive file, whose id is kept in the finished
								// info.
								if (result != null) {
									AppLog.d(TAG, "Upload entry " + ue._id + " is now finished");
									ue.status = UploadEntry.Status.finished;
									final UploadEntry.FinishedInfo fsi = new UploadEntry.FinishedInfo();
									fsi.gdriveFileId = result.getId();
									ue.info = App.getGson().toJson(fsi);
									AppLog.d(TAG, "Gdrive finished info: " + ue.info);

									clearDelayAlarm(UploadService.this);
								} else {
									si.errorKind = 1;
									si.exceptionMessage = getString(R.string.dropbox_error_message_not_finished);
									ue.info = App.getGson().toJson(si);
								}
								AppLog.d(TAG, "upload complete (can be completed or broken in the middle): " + ue);
							} catch (IOException e) {
								AppLog.e(TAG, "@@uploadOneToGdrive io exception", e);
								si.errorKind = 2;
								si.exceptionMessage = messageFromException(UploadService.this, e);
								ue.info = App.getGson().toJson(si);
							}
							InternalDb.get().updateUploadEntry(ue);

						} else {
							// Any other cloud in Cloud.ALL throws here, which ends the thread
							// through its finally block.
							throw new UnsupportedOperationException("cloud == " + cloud);
						}
					}


				}
			}
		}
	}

	/**
	 * failed_max_retries_reached is also returned when a cancel interrupts the wait between
	 * retries.
	 */
	enum DropboxUploadResult {
		success,
		failed_max_retries_reached,
		user_cancelled,
	}

	/**
	 * Persists the byte counts into the entry and shows progress on a 0 to 1000 scale; e.g.
	 * 1,048,576 of 4,194,304 bytes gives 250, and a zero total shows 1000 to avoid division by
	 * zero.
	 */
	private void dropboxProgress(UploadEntry ue, File file, UploadEntry.StartedInfo si, String currentSessionId, long uploadedBytes, long totalBytes) {
		AppLog.d(TAG, "upload progress for " + file.getName() + " [" + currentSessionId + "]: " + uploadedBytes + "/" + totalBytes);
		ue.status = UploadEntry.Status.started;

		si.uploadedBytes = uploadedBytes;
		si.totalBytes = totalBytes;
		ue.info = App.getGson().toJson(si);
		InternalDb.get().updateUploadEntry(ue);

		final NotificationCompat.Builder b = defaultUploadingNotificationBuilder(Cloud.Dropbox, file);
		b.setProgress(1000, (int) (totalBytes == 0 ? 1000 : 1000 * uploadedBytes / totalBytes), false);
		startForeground(60023, b.build());
	}

	/**
	 * Sends the file in an upload session: the start call carries the first chunk, append calls
	 * carry chunks while more than one chunk remains, and the finish call carries the rest plus
	 * the commit info. A retry reopens the file, skips uploadedBytes and reuses the session id.
	 * Invalid tokens, insufficient space, I/O errors and session lookup errors other than a wrong
	 * offset are thrown to run2.
	 */
	DropboxUploadResult uploadOneToDropbox(
		final DbxClientV2 dropbox,
		final UploadEntry ue,
		final FileIdentifier fi,
		final File file,
		final UploadEntry.StartedInfo si
	) throws IOException, DbxException {
		final String title = file.getName();
		final long totalSize = file.length();

		// Holds the uploader currently in flight; abort is called from the cancelling thread and
		// handed to Background.run, and closing the connection makes the blocking copy on the
		// upload thread fail.
		class AborterImpl implements DropboxCurrentUploader.Aborter {
			DbxUploader<?, ?, ?> uploader;

			@Override
			public void abort() {
				Background.run(() -> {
					// Copied to a local so the null check and the abort call act on the same
					// uploader.
					final DbxUploader<?, ?, ?> activeUploader = uploader;
					if (activeUploader != null) {
						try {
							AppLog.d(TAG, "@@uploadOneToDropbox aborting connection");
							activeUploader.abort();
						} catch (Exception e) {
							AppLog.d(TAG, "@@uploadOneToDropbox aborting connection threw exception", e);
						}
					}
				});
			}
		}
		final AborterImpl aborter = new AborterImpl();

		// Published so notifyCancel can reach the aborter; the finally block clears it on every
		// exit path.
		currentUploader = new DropboxCurrentUploader(fi, aborter);
		try {
			// Total number of attempts, the first one included.
			long maxRetries = 4;
			int uploadChunkSize = 256 * 1024; // 256kb
			// Offset of the next byte to send and the cursor offset given to the server; a
			// wrong-offset error replaces it with the server's value.
			long uploadedBytes = 0;

			// session params, kept across retries so that an interrupted upload resumes
			String currentSessionId = null;

			DbxUploader<?, ?, ?> uploader;
			OutputStream out;

			for (int retryAttempt = 0; retryAttempt < maxRetries; retryAttempt++) {
				// Every attempt opens a new stream, which try-with-resources closes even when the
				// attempt throws.
				try (FileInputStream in = new FileInputStream(file)) {
					UploadSessionCursor currentSessionCursor;

					// if cancelled before starting
					if (getAndClearCancelledFlag(fi)) {
						AppLog.d(TAG, "@@uploadOneToDropbox Upload of " + fi + " is not finished because of cancel flag set in the beginning of retry loop");
						return DropboxUploadResult.user_cancelled;
					}

					// skip the already uploaded part
					if (uploadedBytes > 0) {
						AppLog.d(TAG, "@@uploadOneToDropbox skipping " + uploadedBytes);
						// skipFully throws EOFException if the file is now shorter than the
						// offset; that IOException is not caught below and reaches run2.
						IOUtils.skipFully(in, uploadedBytes);
					}

					// if just started, start upload sesssion
					if (currentSessionId == null) {
						// first, send 1 upload chunk
						uploader = dropbox.files().uploadSessionStart();
						aborter.uploader = uploader;
						out = uploader.getOutputStream();
						int uploadedCurrentChunkSize = IOUtils.copy(IOUtil.limit(in, uploadChunkSize), out);

						// fire result
						UploadSessionStartResult sr = (UploadSessionStartResult) uploader.finish();
						currentSessionId = sr.getSessionId();
						uploadedBytes += uploadedCurrentChunkSize;

						dropboxProgress(ue, file, si, currentSessionId, uploadedBytes, totalSize);
					}

					currentSessionCursor = new UploadSessionCursor(currentSessionId, uploadedBytes);

					// append upload session as many times as needed
					long bytesLeft;
					while (true) {
						// increase upload chunk size a bit for greater throughput
						if (uploadedBytes >= 4 * 1024 * 1024) {// 4 MiB
							final int newChunkSize = 4 * 1024 * 1024;// 4 MiB
							AppLog.d(TAG, "@@uploadOneToDropbox using new upload chunk size: " + newChunkSize);
							uploadChunkSize = newChunkSize;

						} else if (uploadedBytes >= 1 * 1024 * 1024) { // 1 MiB
							final int newChunkSize = 1 * 1024 * 1024; // 1 MiB
							AppLog.d(TAG, "@@uploadOneToDropbox using new upload chunk size: " + newChunkSize);
							uploadChunkSize = newChunkSize;
						}

						bytesLeft = totalSize - uploadedBytes;
						// At most one chunk is always left for the finish call; e.g. for a 10 MiB
						// file, after 8 MiB bytesLeft is 2 MiB, which is not above 4 MiB, so
						// finish carries those 2 MiB.
						if (bytesLeft <= uploadChunkSize) {
							AppLog.d(TAG, "@@uploadOneToDropbox stop appending, because remaining=" + bytesLeft + " uploadChunkSize=" + uploadChunkSize);
							break;
						}
						if (getAndClearCancelledFlag(fi)) {
							AppLog.d(TAG, "@@uploadOneToDropbox Upload of " + fi + " is not finished because of cancel flag set in the append loop");
							return DropboxUploadResult.user_cancelled;
						}

						uploader = dropbox.files().uploadSessionAppendV2(currentSessionCursor);
						aborter.uploader = uploader;
						out = uploader.getOutputStream();
						final int uploadedCurrentChunkSize = IOUtils.copy(IOUtil.limit(in, uploadChunkSize), out);
						// The offset advances only after finish succeeds, so a failed append is
						// resent from the same offset on retry.
						uploader.finish();
						uploadedBytes += uploadedCurrentChunkSize;

						dropboxProgress(ue, file, si, currentSessionId, uploadedBytes, totalSize);

						currentSessionCursor = new UploadSessionCursor(currentSessionId, uploadedBytes);
					}

					// finish the upload if not cancelled

					// if cancelled before finishing
					if (getAndClearCancelledFlag(fi)) {
						AppLog.d(TAG, "@@uploadOneToDropbox Upload of " + fi + " is not finished because of cancel flag set before finishing");
						return DropboxUploadResult.user_cancelled;
					}

					// upload and get metadata (as FileMetadata extends Metadata)
					CommitInfo.Builder commitInfoBuilder = CommitInfo.newBuilder("/" + title);
					// With ADD and autorename an existing file of the same name is kept and the
					// new upload is committed under an altered name instead of overwriting it.
					commitInfoBuilder.withMode(WriteMode.ADD);
					commitInfoBuilder.withAutorename(true);
					commitInfoBuilder.withClientModified(new Date(file.lastModified()));
					CommitInfo commitInfo = commitInfoBuilder.build();
					uploader = dropbox.files().uploadSessionFinish(currentSessionCursor, commitInfo);
					aborter.uploader = uploader;
					out = uploader.getOutputStream();
					// Limits the read to exactly the remaining bytes computed when the append loop
					// stopped.
					int uploadedCurrentChunkSize = IOUtils.copy(IOUtil.limit(in, bytesLeft), out);
					FileMetadata metadata = (FileMetadata) uploader.finish();
					uploadedBytes += uploadedCurrentChunkSize;

					// fire up the last success progress and exit function
					dropboxProgress(ue, file, si, currentSessionId, uploadedBytes, totalSize);

					AppLog.d(TAG, "@@uploadOneToDropbox Success uploading to dropbox. Metadata: " + metadata);

					return DropboxUploadResult.success;

				} catch (UploadSessionLookupErrorException ex) {
					// Check offset field to determine what we did
					if (ex.errorValue.isIncorrectOffset()) {
						// The server's offset is adopted and the loop proceeds to the next attempt
						// without sleeping; that attempt skips the corrected number of bytes. This
						// catch must precede the DbxException one because it catches a subclass.
						long correctOffset = ex.errorValue.getIncorrectOffsetValue().getCorrectOffset();
						AppLog.w(TAG, "@@uploadOneToDropbox wrong upload offset " + uploadedBytes + ", should be " + correctOffset, ex);
						uploadedBytes = correctOffset;
					} else {
						// Some other error occurred, give up.
						AppLog.w(TAG, "@@uploadOneToDropbox some other error", ex);
						throw ex;
					}

				} catch (DbxException ex) {
					AppLog.e(TAG, "@@uploadOneToDropbox dropbox exception when uploading", ex);

					if (ex instanceof InvalidAccessTokenException) {
						// run2 stores this as errorKind 3, and messageFromException maps it to the
						// invalid-token message.
						throw ex; // let the caller handle this
					}

					if (ex instanceof UploadErrorException) {
						UploadError ee = ((UploadErrorException) ex).errorValue;
						if (ee.isPath()) {
							UploadWriteFailed e2 = ee.getPathValue();
							// A full destination won't recover by retrying, so it is thrown at
							// once rather than retried.
							if (e2.getReason().isInsufficientSpace()) {
								throw ex;
							}
						}
					}
					if (ex instanceof UploadSessionFinishErrorException) {
						UploadSessionFinishError ee = ((UploadSessionFinishErrorException) ex).errorValue;
						if (ee.isPath()) {
							WriteError e2 = ee.getPathValue();
							if (e2.isInsufficientSpace()) {
								throw ex;
							}
						}
					}

					// On the last attempt the loop ends without sleeping and the method returns
					// failed_max_retries_reached.
					if (retryAttempt + 1 >= maxRetries) {
						break;
					}

					// retry loop
					retrySleepNonce.set(0);
					if (ex instanceof RetryException) {
						RetryException ex2 = (RetryException) ex;
						// backoff requested by server
						SystemClock.sleep(ex2.getBackoffMillis());
					} else {
						// linear backoff
						SystemClock.sleep((retryAttempt + 1) * 4000);
					}

					if (retrySleepNonce.getAndSet(0) != 0) {
						AppLog.d(TAG, "@@uploadOneToDropbox aborted when sleeping for retry");
						break;
					} else {
						continue;
					}
				}
			}

			// maximum amount of retries reached, or aborted while waiting to retry
			return DropboxUploadResult.failed_max_retries_reached;
		} finally {
			currentUploader = null;
		}
	}

	/**
	 * Creates the file in the given Drive folder with a chunked media upload; the progress
	 * listener runs on this thread during execute and is where cancel and network checks happen.
	 * Returns the created file's metadata, or null when no account name or type is stored; I/O
	 * errors are logged and rethrown.
	 */
	com.google.api.services.drive.model.File uploadOneToGdrive(Cloud.Base cloud, String gdriveFolderId, UploadEntry ue, FileIdentifier fi, File file, UploadEntry.StartedInfo si) throws IOException {
		final long totalBytes = file.length();

		final String accountName = Preferences.getString(Prefkey.gdrive_account_email);
		if (accountName == null) {
			AppLog.d(TAG, "@@uploadOneToGdrive Upload of " + fi + " is not finished account name is null");
			return null;
		}
		final String accountType = Preferences.getString(Prefkey.gdrive_account_type);
		if (accountType == null) {
			AppLog.d(TAG, "@@uploadOneToGdrive Upload of " + fi + " is not finished account type is null");
			return null;
		}

		final Drive gdriveService = GdriveUtilKt.createGdriveService(yuku.afw.App.context, new Account(accountName, accountType));

		// This uploader only raises a flag; the listener polls it at each progress callback, so a
		// cancel takes effect at the next chunk boundary.
		final GdriveCurrentUploader gdriveUploader = new GdriveCurrentUploader(fi);
		currentUploader = gdriveUploader;

		try {
			final ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

			// new content
			com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
			String name = file.getName();
			body.setName(name);
			body.setParents(Collections.singletonList(gdriveFolderId));

			// mime type
			RecordSettings.FileType fileTypeGuess = RecordSettings.FileType.guess(name);
			// The mime type is null when the file name's type can't be guessed.
			String mime = fileTypeGuess == null ? null : fileTypeGuess.mimetype;

			AbortableFileContent content = new AbortableFileContent(mime, file);
			Drive.Files.Create request = gdriveService.files().create(body, content);
			MediaHttpUploader uploader = request.getMediaHttpUploader();
			// MediaHttpUploader requires chunk sizes that are multiples of 256 KiB; 1 MiB
			// satisfies that.
			uploader.setChunkSize(1 * 1024 * 1024);
			uploader.setProgressListener(u -> {
				MediaHttpUploader.UploadState ust = u.getUploadState();
				long uploadedBytes = u.getNumBytesUploaded();

				// stop if requested abort
				if (gdriveUploader.cancelRequested.get()) {
					AppLog.d(TAG, "@@uploadOneToGdrive Upload cancelled from outside");
					// Aborting doesn't leave the listener, so the progress below is still recorded
					// for this callback.
					content.abort(); // stop the connection mid-upload
				}

				// stop if cannot upload anymore
				if (!ConnectivityChangeReceiver.isConnectionOk(cm, null, cloud)) {
					AppLog.d(TAG, "@@uploadOneToGdrive Upload is no longer allowed based on connection (in the middle of uploading)");
					content.abort(); // stop the connection mid-upload
				}

				AppLog.d(TAG, "upload progress " + ust + ": " + uploadedBytes + "/" + totalBytes);

				ue.status = UploadEntry.Status.started;

				si.uploadedBytes = uploadedBytes;
				si.totalBytes = totalBytes;
				ue.info = App.getGson().toJson(si);
				InternalDb.get().updateUploadEntry(ue);

				final NotificationCompat.Builder b = defaultUploadingNotificationBuilder(Cloud.Gdrive, file);
				// Same 0 to 1000 scale as dropboxProgress, with 1000 shown for an empty file.
				b.setProgress(1000, (int) (totalBytes == 0 ? 1000 : 1000 * uploadedBytes / totalBytes), false);
				startForeground(60023, b.build());
			});

			return request.execute();

		} catch (IOException ex) {
			AppLog.e(TAG, "@@uploadOneToGdrive io exception when uploading", ex);
			throw ex;

		} finally {
			currentUploader = null;
		}
	}

	/**
	 * Tries the stored absolute path first, then the relative path under the current recording
	 * directory; a candidate counts only if checkFile accepts it, otherwise null is returned.
	 */
	File locateFile(FileIdentifier fi) {
		File f = new File(fi.filename_abs);
		if (checkFile(f, fi)) return f;

		// Try to find the relative filename if present
		if (fi.filename_rel != null) {
			File f2 = new File(U.getRecordingDir(), fi.filename_rel);
			if (checkFile(f2, fi)) return f2;
		}
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Called first because a service launched with startForegroundService must enter the
		// foreground soon after it starts.
		startForeground(60023, initializingNotificationBuilder().build());

		// Everytime onStartCommand is called, the upload service has to run
		mayStillHaveMore.set(true);

		// getAndSet makes the check and the claim one atomic step, so two start commands can't
		// both create a thread.
		if (!threadIsRunning.getAndSet(true)) {
			uploadThread = new UploadThread();
			AppLog.d(TAG, "Upload thread created");
			uploadThread.start();

		} else {
			// This service has been running.
			AppLog.d(TAG, "Upload thread is already running");
		}

		// START_STICKY lets the system recreate the service after it is killed; the intent is
		// never read, so a redelivered null intent is harmless.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(final Intent intent) {
		throw new UnsupportedOperationException("UploadService is not to be bound");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		AppLog.d(TAG, "@@onDestroy");
	}

	static void setDelayAlarm(Context context) {
		// The counter grows on every call and is reset only by clearDelayAlarm; e.g. counter 3
		// gives 60000 << 3 = 480000 ms (8 minutes), and counter 10 is capped at a shift of 8.
		int delayCounter = Preferences.getInt(Prefkey.upload_retry_delay_counter, 0);
		long delay = 60000L << Math.min(delayCounter, 8); // 1, 2, 4, 8, ... minutes, up to 256 minutes

		AppLog.d(TAG, "@@setDelayAlarm alarm set for " + (delay / 60000) + " minutes");

		AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		// Scheduling with the same PendingIntent replaces any earlier delay alarm rather than
		// adding a second one.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, BootCompletedOrUpgradeOrDelayAlarmReceiver.pendingIntentForDelayAlarm(context));

		Preferences.setInt(Prefkey.upload_retry_delay_counter, delayCounter + 1);
	}

	static void clearDelayAlarm(Context context) {
		AppLog.d(TAG, "@@clearDelayAlarm alarm cleared");

		AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		am.cancel(BootCompletedOrUpgradeOrDelayAlarmReceiver.pendingIntentForDelayAlarm(context));

		Preferences.setInt(Prefkey.upload_retry_delay_counter, 0);
	}


	// UPLOADING NOTIFICATION BELOW

	NotificationCompat.Builder defaultUploadingNotificationBuilder(Cloud.Base cloud, File f) {
		// Progress callbacks rebuild this builder on each update, so title, icon and tap action
		// stay the same throughout an upload.
		final NotificationCompat.Builder b = new NotificationCompat.Builder(this, RegisteredNotificationChannels.INSTANCE.uploading(getApplication()));
		b.setContentTitle(getString(cloud.getConfig().uploadNotifTitleResId));
		b.setContentText(f.getName());

		b.setSmallIcon(android.R.drawable.stat_sys_upload);
		b.setOngoing(true);
		b.setContentIntent(PlaybackActivity.pendingIntentForUploadingNotification(this));
		return b;
	}

	NotificationCompat.Builder initializingNotificationBuilder() {
		final NotificationCompat.Builder b = new NotificationCompat.Builder(this, RegisteredNotificationChannels.INSTANCE.uploading(getApplication()));
		b.setContentTitle(getString(R.string.upload_service_initializing_title));
		b.setContentText(getString(R.string.upload_service_initializing_content));
		b.setSmallIcon(android.R.drawable.stat_sys_upload);
		b.setOngoing(true);
		b.setContentIntent(PlaybackActivity.pendingIntentForUploadingNotification(this));
		return b;
	}

	/**
	 * Produces the text stored in StartedInfo.exceptionMessage; an invalid Dropbox token gets a
	 * fixed resource string instead of the exception text.
	 */
	static String messageFromException(Context context, Exception e) {
		if (e instanceof InvalidAccessTokenException) {
			// Special handling for invalid access token, to display particular error message.

			return context.getString(R.string.dropbox_invalid_access_token_error);
		} else {
			String message = e.getMessage();

			// Fall back to the exception class name when there is no message.
			if (TextUtils.isEmpty(message)) {
				message = e.getClass().getSimpleName();
			}

			return message;
		}
	}

	// UPLOADING NOTIFICATION ABOVE

	/**
	 * Returns whether the file exists, is readable and matches the size and partial sha1 of fi.
	 */
	public static boolean checkFile(final File f, final FileIdentifier fi) {
		// Checks run cheapest first, so the hash is computed only when the file exists, is
		// readable and has the recorded size.
		if (!f.exists() || !f.canRead()) {
			AppLog.d(TAG, "file " + f + " not exists or cannot read");
			return false;
		}

		final long fileLength = f.length();
		if (fileLength != fi.size) {
			AppLog.d(TAG, "file " + f + " has size " + fileLength + " not " + fi.size);
			return false;
		}

		final String partialSha1 = getPartialSha1(f, fileLength);
		// A read failure while hashing counts as a mismatch.
		if (partialSha1 == null) {
			return false;
		}

		if (!partialSha1.equals(fi.sha1_partial)) {
			AppLog.d(TAG, "file " + f + " has sha1_partial " + partialSha1 + " not " + fi.sha1_partial);
			return false;
		}

		AppLog.d(TAG, "checkFile true " + f.getAbsolutePath() + " " + fi.size + " " + fi.sha1_partial);

		return true;
	}

	/**
	 * URI relativize returns the file's URI unchanged when it is not under baseDir, leaving a path
	 * that starts with "/"; e.g. base /x/rec/ and file /x/rec/a.mp3 give "a.mp3", while /y/b.mp3
	 * gives null.
	 */
	private static String getRelativePath(final File f, final File baseDir) {
		final String relPath = baseDir.toURI().relativize(f.toURI()).getPath();
		// file does not reside within basedir
		if (relPath != null && relPath.startsWith("/")) return null;
		return relPath;
	}

	/**
	 * Returns the hex SHA-1 of the whole file when it is at most 32 KiB; otherwise it hashes the
	 * first 32 KiB, the last 32 KiB and the length in decimal text. For 100,000 bytes that is
	 * bytes 0 to 32767, bytes 67232 to 99999, then "100000"; between 32 and 64 KiB the two regions
	 * overlap. Returns null on any IOException.
	 */
	static String getPartialSha1(final File f, final long fileLength) {
		try {
			final RandomAccessFile raf = new RandomAccessFile(f, "r");
			try {
				final byte[] buffer = new byte[32 * 1024];

				// calculate sha1_partial, which should be very fast
				byte[] digest;
				if (fileLength <= 32 * 1024) {
					// the file is smaller than one buffer, so just calculate the whole sha1. save in sha1_partial instead
					final byte[] fullContent = new byte[(int) fileLength];
					raf.readFully(fullContent);
					digest = Digester.digest(DigestType.SHA1, fullContent);

				} else {
					// large files, just calculate first and last 32k
					raf.readFully(buffer);
					MessageDigest sha1md = DigestType.SHA1.getMessageDigest();
					sha1md.update(buffer);

					raf.seek(fileLength - buffer.length);
					raf.readFully(buffer);
					sha1md.update(buffer);
					sha1md.update(String.valueOf(fileLength).getBytes()); // total size goes into hash
					digest = sha1md.digest();
				}

				return Digester.toHex(digest);

			} finally {
				raf.close();
			}
		} catch (final IOException e) {
			AppLog.e(TAG, "@@getPartialSha1 file " + f + " io exception");
			return null;
		}
	}

	/**
	 * filename_rel is null when the file lies outside baseDir; the whole result is null when the
	 * file can't be hashed.
	 */
	public static FileIdentifier makeFileIdentifierFromFile(final File file, final File baseDir) {
		final String filenameRel = getRelativePath(file, baseDir);
		final long fileLength = file.length();

		final String sha1_partial = getPartialSha1(file, fileLength);
		if (sha1_partial == null) return null;

		final FileIdentifier fi = new FileIdentifier();
		fi.filename_rel = filenameRel;
		fi.filename_abs = file.getAbsolutePath();
		fi.size = file.length();
		fi.sha1_partial = sha1_partial;
		return fi;
	}

	/**
	 * Candidates come from the database by name, then are filtered by size and partial hash; the
	 * first candidate passing both is returned, else null. The hash is recomputed for each
	 * candidate whose size matches.
	 */
	public static FileIdentifier findFileIdentifierFromFile(final File file, final File baseDir) {
		final String filenameRel = getRelativePath(file, baseDir);
		final String filenameAbs = file.getAbsolutePath();

		final List<FileIdentifier> matchingFilenames = InternalDb.get().listFileIdentifiersByFilename(filenameRel, filenameAbs);

		final long fileLength = file.length();
		for (final FileIdentifier fi : matchingFilenames) {
			// test out the size
			if (fi.size != fileLength) continue;

			final String sha1_partial = getPartialSha1(file, fileLength);
			if (sha1_partial == null) continue;

			// test out the sha1_partial too
			if (!sha1_partial.equals(fi.sha1_partial)) continue;

			return fi;
		}

		return null;
	}

	/**
	 * Sums pending entries across every cloud; the upload thread uses it on exit to decide whether
	 * the connectivity receiver stays enabled.
	 */
	public static boolean hasAnyPendingUploadsThatRequiresUsToTryUploading() {
		int totalPendingUploadCount = 0;
		for (final Cloud.Base cloud : Cloud.ALL) {
			final int pendingUploadCount = InternalDb.get().countStartedOrQueuedUploadEntriesForProvider(cloud.getConfig().providerName, false);
			totalPendingUploadCount += pendingUploadCount;
		}
		return totalPendingUploadCount > 0;
	}

	/**
	 * Returns true as soon as one cloud both passes the network check and has pending entries;
	 * clouds with a bad network are not counted.
	 */
	public static boolean canUploadAnythingInCurrentNetworkCondition() {
		ConnectivityManager cm = (ConnectivityManager) yuku.afw.App.context.getSystemService(CONNECTIVITY_SERVICE);
		for (final Cloud.Base cloud : Cloud.ALL) {
			boolean ok = ConnectivityChangeReceiver.isConnectionOk(cm, null, cloud);
			AppLog.d(TAG, "@@canUploadAnythingInCurrentNetworkCondition for " + cloud + ": connectionOk=" + ok);

			if (ok) {
				final int pendingUploadCount = InternalDb.get().countStartedOrQueuedUploadEntriesForProvider(cloud.getConfig().providerName, false);
				AppLog.d(TAG, "@@canUploadAnythingInCurrentNetworkCondition for " + cloud + ": pendingUploadCount=" + pendingUploadCount);

				if (pendingUploadCount > 0) {
					AppLog.d(TAG, "@@canUploadAnythingInCurrentNetworkCondition Has some items to upload!");
					return true;
				}
			}
		}
		AppLog.d(TAG, "@@canUploadAnythingInCurrentNetworkCondition Nothing to upload!");
		return false;
	}

	public static void triggerStart() {
		final Context context = yuku.afw.App.context;
		// startForegroundService obliges the service to call startForeground, which onStartCommand
		// does first.
		ContextCompat.startForegroundService(context, new Intent(context, UploadService.class));
	}

	public static boolean isUploadThreadRunning() {
		return threadIsRunning.get();
	}

	/**
	 * Enqueues the file for every cloud that is logged in and has auto-upload enabled, skipping
	 * empty files; one FileIdentifier is built lazily and shared by all those clouds. Each enqueue
	 * calls triggerStart, and extra starts only set mayStillHaveMore again.
	 */
	public static void triggerUpload(File f_new) {
		FileIdentifier fi = null;
		for (final Cloud.Base cloud : Cloud.ALL) {
			if (!(cloud.isLoggedIn())) {
				AppLog.d(TAG, "[Trigger upload new recordings] [" + cloud + "] not triggering because access token is null");
				continue;
			}

			if (!(Preferences.getBoolean(cloud.getConfig().autoUploadNewRecordingsPrefkeyResId, R.bool.pref_auto_upload_new_recordings_default))) {
				AppLog.d(TAG, "[Trigger upload new recordings] [" + cloud + "] not triggering because auto upload option is off");
				continue;
			}

			// don't upload 0-length files
			if (f_new.length() == 0) {
				continue;
			}

			// lazy creation of FileIdentifier
			if (fi == null) {
				final File recordingDir = U.getRecordingDir();
				fi = UploadService.makeFileIdentifierFromFile(f_new, recordingDir);
			}

			if (fi != null) {
				// enqueue it for upload
				AppLog.e(TAG, "[Trigger upload new recordings] [" + cloud + "] adding file " + f_new);
				InternalDb.get().addForUpload(fi, cloud.getConfig().providerName);

				triggerStart();
			} else {
				AppLog.e(TAG, "[Trigger upload new recordings] [" + cloud + "] file identifier can't be made, so not uploading file " + f_new);
			}
		}
	}

	/**
	 * @param fi if not null, only cancel if the currently running upload is this. If null, then cancel whatever currently running.
	 */
	public static void notifyCancel(FileIdentifier fi) {
		if (fi != null) {
			for (Cloud.Base cloud : Cloud.ALL) {
				// Delete the latest queued or started UploadEntry for this FileIdentifier, but leave the FileIdentifier.
				InternalDb.get().deleteLatestQueuedOrStartedUploadEntryForFileIdentifierById(cloud.getConfig().providerName, fi._id);
			}
		}

		if (fi == null) {
			// cancel everything until the queue is clean
			cancelFlagFileIdentifierId.set(Long.MIN_VALUE);
			cancelFlagClearQueue.set(true);

		} else {
			// cancel a particular file identifier
			cancelFlagFileIdentifierId.set(fi._id);
		}

		// abort the connection from outside
		final CurrentUploader ua = UploadService.currentUploader;
		if (ua != null) {
			// Each uploader compares the passed identifier with its own, so a cancel for another
			// file leaves the running upload alone.
			ua.abort(fi);
		}

		// also cancel any sleep retry waiting
		retrySleepNonce.set(1);
	}

	/**
	 * Consumes the flag; e.g. with the flag at 42 and fi._id 42 it returns true and leaves 0, so
	 * the next call returns false. A value of Long.MIN_VALUE matches any fi.
	 */
	static boolean getAndClearCancelledFlag(FileIdentifier fi) {
		// which file identifier is requested to be cancelled?
		final long cancelledFileIdentifierId = cancelFlagFileIdentifierId.getAndSet(0);

		return cancelledFileIdentifierId == Long.MIN_VALUE // this means that we want to have a clean queue and stop util then, ignoring the fi
			|| cancelledFileIdentifierId == fi._id;
	}

	static boolean getAndClearClearQueueFlag() {
		return cancelFlagClearQueue.getAndSet(false);
	}

	public static void notifyDeleteFile(final File f_del) {
		// which upload should be cancelled and which FileIdentifier should be deleted; the file is
		// already gone, so its identifiers are found by name alone
		for (final FileIdentifier fi : InternalDb.get().listFileIdentifiersByFilename(getRelativePath(f_del, U.getRecordingDir()), f_del.getAbsolutePath())) {
			UploadService.notifyCancel(fi);
			// Deleting the identifier with its entries after the cancel means run2 drops any stale
			// entry for it still held in memory, via the null lookup at the top of its loop.
			InternalDb.get().deleteFileIdentifierByIdWithItsUploadEntries(fi._id);
		}
	}

	/**
	 * Only the stored paths change; size and partial hash stay valid, so locateFile still accepts
	 * the renamed file. filename_rel becomes null if the new location is outside the recording
	 * directory.
	 */
	public static void notifyRename(FileIdentifier fi, File newFile) {
		fi.filename_rel = getRelativePath(newFile, U.getRecordingDir());
		fi.filename_abs = newFile.getAbsolutePath();
		InternalDb.get().updateFileIdentifier(fi);
	}

	/**
	 * Represents the upload in flight so notifyCancel can stop it; abort acts when given null or
	 * the identifier of the file being uploaded.
	 */
	abstract static class CurrentUploader {
		final FileIdentifier fi;

		public CurrentUploader(FileIdentifier fi) {
			this.fi = fi;
		}

		abstract void abort(FileIdentifier fileIdentifier);
	}

	static class DropboxCurrentUploader extends CurrentUploader {
		final Aborter aborter;

		public DropboxCurrentUploader(FileIdentifier fi, Aborter aborter) {
			super(fi);
			this.aborter = aborter;
		}

		@Override
		void abort(FileIdentifier fileIdentifier) {
			// special case: no file identifier specified, meaning we want to cancel whatever currently running
			if (fileIdentifier == null || fileIdentifier._id == fi._id) {
				aborter.abort();
			}
		}

		interface Aborter {
			void abort();
		}
	}

	/**
	 * Only records the request; the Drive progress listener polls cancelRequested and aborts the
	 * content stream itself.
	 */
	static class GdriveCurrentUploader extends CurrentUploader {
		final AtomicBoolean cancelRequested = new AtomicBoolean();

		public GdriveCurrentUploader(FileIdentifier fi) {
			super(fi);
		}

		@Override
		void abort(FileIdentifier fileIdentifier) {
			// special case: no file identifier specified, meaning we want to cancel whatever currently running
			if (fileIdentifier == null || fileIdentifier._id == fi._id) {
				cancelRequested.set(true);
			}
		}
	}
}
