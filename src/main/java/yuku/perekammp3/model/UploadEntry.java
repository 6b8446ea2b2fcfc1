package yuku.perekammp3.model;

import android.support.annotation.Keep;

import yuku.perekammp3.App;
import yuku.perekammp3.util.AppLog;

public class UploadEntry {
	static final String TAG = "UploadEntry";

	public long _id;
	public long file_id;
	public String provider;
	public Status status;
	public String info;

	public enum Status {
		/** waiting to be uploaded */
		queued(1),

		/** currently being uploaded */
		started(2),

		/** completed. 'info' field is null unless otherwise required by the provider (e.g. gdrive wants the file id). */
		finished(3);

		public final int code;

		Status(int code) {
			this.code = code;
		}

		/**
		 * Returns null for a code no constant has, so an entry read from the database can end up
		 * with a null status.
		 */
		public static Status fromCode(int code) {
			for (final Status status : values()) {
				if (status.code == code) {
					return status;
				}
			}

			return null;
		}
	}

	@Override public String toString() {
		return "UploadEntry{" +
			"_id=" + _id +
			", file_id=" + file_id +
			", provider='" + provider + '\'' +
			", status=" + status +
			", info='" + info + '\'' +
			'}';
	}

	/**
	 * Returns true if this entry is in status started and its info says
	 * it is waiting for completion.
	 */
	public boolean isWaitingForCompletion() {
		// Only started entries carry StartedInfo JSON in info. Finished entries may hold other
		// JSON such as FinishedInfo, so the status is checked before decoding.
		if (status != Status.started) return false;
		if (info == null) return false;

		try {
			final StartedInfo started = App.getGson().fromJson(info, StartedInfo.class);
			return started != null && started.waitingForCompletion;
		} catch (Exception e) {
			AppLog.e(TAG, "Error trying to decode StartedInfo from info=" + info, e);
			return false;
		}
	}

	@Keep
	public static class StartedInfo {
		public static final int ERROR_KIND_NOT_FINISHED = 1;
		public static final int ERROR_KIND_IO_EXC = 2;
		public static final int ERROR_KIND_DROPBOX_EXC = 3;

		public long uploadedBytes;
		public long totalBytes;

		/**
		 * Set to true if received acknowledgement from the server that the
		 * transfer has been completed and now waiting for the server's
		 * generation of remote file identifier.
		 */
		public boolean waitingForCompletion;

		public int errorKind;
		public String exceptionMessage;

		public StartedInfo() {
		}

		public StartedInfo(long uploadedBytes, long totalBytes) {
			this.uploadedBytes = uploadedBytes;
			this.totalBytes = totalBytes;
			this.errorKind = 0;
			this.exceptionMessage = null;
		}

		/**
		 * Leaves the byte counts at 0 and errorKind at 0.
		 */
		public StartedInfo(boolean waitingForCompletion) {
			this.waitingForCompletion = waitingForCompletion;
		}
	}

	@Keep
	public static class FinishedInfo {
		public String gdriveFileId;
	}
}
