/*
 * Stores and queries two SQLite tables: FileIdentifier rows describe local files, and UploadEntry
 * rows track one upload of a file to a named provider, with a status code and optional JSON info.
 * Readers copy cursor columns by position into model objects and turn the status integer back into
 * an enum with Status.fromCode. Writes to UploadEntry send ACTION_UPLOAD_ENTRY_CHANGED through
 * App.getLbm() so screens can re-query; the latest-entry delete sends it only when a row was
 * removed, and updateFileIdentifier sends nothing. The shared instance from get() wraps the helper
 * singleton, and the database handle comes from the inherited helper field.
 */
package yuku.perekammp3.storage;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import yuku.perekammp3.App;
import yuku.perekammp3.Literals;
import yuku.perekammp3.config.Cloud;
import yuku.perekammp3.model.FileIdentifier;
import yuku.perekammp3.model.UploadEntry;
import yuku.perekammp3.util.AppLog;

public class InternalDb extends yuku.afw.storage.InternalDb {
	/**
	 * The intent carries no extras, so receivers learn only that something changed and must query
	 * again; they must register for this exact string on the same local broadcast manager.
	 */
	public static final String ACTION_UPLOAD_ENTRY_CHANGED = InternalDb.class.getName() + ".action.UPLOAD_ENTRY_CHANGED";

	/**
	 * The JVM initializes this holder on the first get() call, so the instance and the helper
	 * singleton are created lazily, once, without explicit locking.
	 */
	static class Singleton {
		static final InternalDb instance = new InternalDb(InternalDbHelper.get());
	}

	public static InternalDb get() {
		return Singleton.instance;
	}

	public InternalDb(InternalDbHelper helper) {
		super(helper);
	}

	/**
	 * Rows come back newest first (highest _id first); finished rows are excluded, and the status
	 * codes are bound as strings.
	 */
	public List<UploadEntry> listStartedOrQueuedUploadEntriesForProvider(String providerName) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query("UploadEntry", Literals.Array("_id", "file_id", "provider", "status", "info"), "provider=? and (status=? or status=?)", Literals.ToStringArray(providerName, UploadEntry.Status.started.code, UploadEntry.Status.queued.code), null, null, "_id desc"); //$NON-NLS-1$
		try {
			List<UploadEntry> res = new ArrayList<>();
			while (cursor.moveToNext()) {
				UploadEntry uploadEntry = new UploadEntry();
				uploadEntry._id = cursor.getLong(0);
				uploadEntry.file_id = cursor.getLong(1);
				uploadEntry.provider = cursor.getString(2);
				// Status.fromCode returns null for any code other than 1, 2 or 3, but the where
				// clause here only admits started or queued rows.
				uploadEntry.status = UploadEntry.Status.fromCode(cursor.getInt(3));
				uploadEntry.info = cursor.getString(4);
				res.add(uploadEntry);
			}
			return res;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * With includeWaitingForCompletion true, the count is done in SQL without reading info;
	 * otherwise each row is loaded and its info JSON decoded. Example: two queued rows plus one
	 * started row whose info is {"waitingForCompletion":true} give 3 with true and 2 with false.
	 */
	public int countStartedOrQueuedUploadEntriesForProvider(String providerName, boolean includeWaitingForCompletion) {
		if (includeWaitingForCompletion) {
			return (int) DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "UploadEntry", "provider=? and (status=? or status=?)", Literals.ToStringArray(providerName, UploadEntry.Status.started.code, UploadEntry.Status.queued.code));
		} else {
			List<UploadEntry> entries = listStartedOrQueuedUploadEntriesForProvider(providerName);
			int sum = 0;
			for (UploadEntry entry : entries) {
				if (!entry.isWaitingForCompletion()) {
					sum++;
				}
			}
			return sum;
		}
	}

	/**
	 * Finished rows for the provider are kept; the broadcast goes out even when nothing matched.
	 */
	public void deleteStartedOrQueuedUploadEntriesForProvider(String providerName) {
		helper.getWritableDatabase().delete("UploadEntry", "provider=? and (status=? or status=?)",
			Literals.ToStringArray(providerName, UploadEntry.Status.started.code, UploadEntry.Status.queued.code));

		notifyUploadEntryChanged();
	}

	/**
	 * Returns the newest entry for this file and provider, whatever its status, or null; the
	 * provider string must equal the one stored by addForUpload.
	 */
	public UploadEntry getUploadEntryByFileId(long file_id, Cloud.Base cloudTo) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query("UploadEntry", Literals.Array("_id", "file_id", "provider", "status", "info"), "file_id=? and provider=?", Literals.ToStringArray(file_id, cloudTo.getConfig().providerName), null, null, "_id desc", "1"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			if (cursor.moveToNext()) {
				UploadEntry uploadEntry = new UploadEntry();
				uploadEntry._id = cursor.getLong(0);
				uploadEntry.file_id = cursor.getLong(1);
				uploadEntry.provider = cursor.getString(2);
				uploadEntry.status = UploadEntry.Status.fromCode(cursor.getInt(3));
				uploadEntry.info = cursor.getString(4);
				return uploadEntry;
			} else {
				return null;
			}
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * Looks up by primary key and returns null when no row has that _id; updateUploadEntry uses it
	 * for its before and after log lines.
	 */
	public UploadEntry getUploadEntry(long uploadEntryId) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query("UploadEntry", Literals.Array("_id", "file_id", "provider", "status", "info"), "_id=?", Literals.ToStringArray(uploadEntryId), null, null, null); //$NON-NLS-1$
		try {
			if (cursor.moveToNext()) {
				UploadEntry uploadEntry = new UploadEntry();
				uploadEntry._id = cursor.getLong(0);
				uploadEntry.file_id = cursor.getLong(1);
				uploadEntry.provider = cursor.getString(2);
				uploadEntry.status = UploadEntry.Status.fromCode(cursor.getInt(3));
				uploadEntry.info = cursor.getString(4);
				return uploadEntry;
			} else {
				return null;
			}
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	public FileIdentifier getFileIdentifierById(long _id) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query("FileIdentifier", Literals.Array("_id", "filename_rel", "filename_abs", "size", "sha1_partial"), "_id=?", Literals.ToStringArray(_id), null, null, null); //$NON-NLS-1$
		try {
			if (cursor.moveToNext()) {
				FileIdentifier res = new FileIdentifier();
				res._id = cursor.getLong(0);
				res.filename_rel = cursor.getString(1);
				res.filename_abs = cursor.getString(2);
				res.size = cursor.getLong(3);
				res.sha1_partial = cursor.getString(4);
				return res;
			} else {
				return null;
			}
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * A null filename_rel drops that term, so only filename_abs is matched; the columns use nocase
	 * collation, so "Rec/A.mp3" also matches a stored "rec/a.mp3", and several rows may come back.
	 */
	public List<FileIdentifier> listFileIdentifiersByFilename(String filename_rel, String filename_abs) {
		// we want either matching filename_rel or filename_abs.
		final String whereClause;
		final String[] whereArgs;

		List<FileIdentifier> res = new ArrayList<>();

		if (filename_rel == null) {
			whereClause = "filename_abs=?";
			whereArgs = Literals.Array(filename_abs);
		} else {
			whereClause = "filename_rel=? or filename_abs=?";
			whereArgs = Literals.Array(filename_rel, filename_abs);
		}
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query("FileIdentifier", Literals.Array("_id", "filename_rel", "filename_abs", "size", "sha1_partial"), whereClause, whereArgs, null, null, null); //$NON-NLS-1$
		try {
			while (cursor.moveToNext()) {
				FileIdentifier fileIdentifier = new FileIdentifier();
				fileIdentifier._id = cursor.getLong(0);
				fileIdentifier.filename_rel = cursor.getString(1);
				fileIdentifier.filename_abs = cursor.getString(2);
				fileIdentifier.size = cursor.getLong(3);
				fileIdentifier.sha1_partial = cursor.getString(4);
				res.add(fileIdentifier);
			}
		} finally {
			if (cursor != null) cursor.close();
		}

		return res;
	}

	/**
	 * Both deletes commit together or not at all; the broadcast sits in finally, so it is sent
	 * even if the transaction rolls back or throws.
	 */
	public void deleteFileIdentifierByIdWithItsUploadEntries(long fileIdentifierId) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransactionNonExclusive();
		try {
			// delete the file identifier
			db.delete("FileIdentifier", "_id=?", Literals.ToStringArray(fileIdentifierId)); //$NON-NLS-1$

			// delete all upload entries of this file
			db.delete("UploadEntry", "file_id=?", Literals.ToStringArray(fileIdentifierId));  //$NON-NLS-1$

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			notifyUploadEntryChanged();
		}
	}

	/**
	 * Delete only the latest queued or started upload entry for this particular provider for this file.
	 * The file_id and provider together act as a query key.
	 */
	public void deleteLatestQueuedOrStartedUploadEntryForFileIdentifierById(String providerName, long fileIdentifierId) {
		// Only the newest row is examined: with rows _id 5 finished and _id 3 queued, nothing is
		// deleted, because row 5 is newest and finished. The query and delete share one
		// transaction, so the row chosen is the one removed.
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransactionNonExclusive();
		boolean notify = false;
		try {
			// find the latest upload entry for this provider and this file id
			final Cursor cursor = db.query("UploadEntry", Literals.Array("_id", "status"), "file_id=? and provider=?", Literals.ToStringArray(fileIdentifierId, providerName), null, null, "_id desc", "1"); //$NON-NLS-1$ //$NON-NLS-2$
			try {
				if (cursor.moveToNext()) {
					long _idToDelete = cursor.getLong(0);
					int status = cursor.getInt(1);
					if (status == UploadEntry.Status.queued.code || status == UploadEntry.Status.started.code) {
						int delcount = db.delete("UploadEntry", "_id=?", Literals.ToStringArray(_idToDelete)); //$NON-NLS-1$
						if (delcount > 0) {
							notify = true;
						}
					}
				}
			} finally {
				if (cursor != null) cursor.close();
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			// Broadcast only after the transaction ends and only when a row was actually removed.
			if (notify) notifyUploadEntryChanged();
		}
	}

	public void deleteUploadEntryById(long uploadEntryId) {
		helper.getWritableDatabase().delete("UploadEntry", "_id=?", Literals.ToStringArray(uploadEntryId)); //$NON-NLS-1$
		notifyUploadEntryChanged();
	}

	/**
	 * _id is left out, so inserts get a fresh autoincrement key and updates never change the key.
	 */
	private static ContentValues fileIdentifierToContentValues(FileIdentifier fileIdentifier) {
		ContentValues cv = new ContentValues();
		cv.put("filename_rel", fileIdentifier.filename_rel);
		cv.put("filename_abs", fileIdentifier.filename_abs);
		cv.put("size", fileIdentifier.size);
		cv.put("sha1_partial", fileIdentifier.sha1_partial);
		return cv;
	}

	/**
	 * A FileIdentifier with _id 0 is inserted first and its new id is written back into the
	 * caller's object; a nonzero _id is used as it is and that row is not updated. Example: a new
	 * file gets _id 7, then a queued entry with file_id 7 and null info is inserted.
	 */
	public UploadEntry addForUpload(FileIdentifier fileIdentifier, String providerName) {
		final ContentValues cv = fileIdentifierToContentValues(fileIdentifier);
		final SQLiteDatabase db = helper.getWritableDatabase();

		db.beginTransactionNonExclusive();
		try {
			if (fileIdentifier._id == 0L) { // not yet saved to db
				// insert into FileIdentifier
				fileIdentifier._id = db.insert("FileIdentifier", null, cv);
			}

			// insert into upload entry
			UploadEntry uploadEntry = new UploadEntry();
			uploadEntry.file_id = fileIdentifier._id;
			uploadEntry.info = null;
			uploadEntry.provider = providerName;
			uploadEntry.status = UploadEntry.Status.queued;
			uploadEntry._id = db.insert("UploadEntry", null, uploadEntryToContentValues(uploadEntry));

			db.setTransactionSuccessful();
			notifyUploadEntryChanged();
			return uploadEntry;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * status must be non-null, since its code is read directly; _id is omitted so it never
	 * overwrites the key.
	 */
	private static ContentValues uploadEntryToContentValues(UploadEntry uploadEntry) {
		ContentValues cv = new ContentValues();
		cv.put("file_id", uploadEntry.file_id);
		cv.put("provider", uploadEntry.provider);
		cv.put("info", uploadEntry.info);
		cv.put("status", uploadEntry.status.code);
		return cv;
	}

	/**
	 * Overwrites all four columns, info included, so callers must pass the full current entry. The
	 * rows read before and after the write serve only the debug log, and the broadcast is sent
	 * even if no row matched.
	 */
	public void updateUploadEntry(UploadEntry entry) {
		if (entry._id == 0) throw new RuntimeException("_id is 0"); //$NON-NLS-1$
		// update UploadEntry table

		AppLog.d(TAG, "@@updateUploadEntry is called with " + entry + " from:", new Throwable().fillInStackTrace());

		final UploadEntry beforeUpdate = getUploadEntry(entry._id);
		AppLog.d(TAG, "@@updateUploadEntry previous data (if any): " + beforeUpdate);

		helper.getWritableDatabase().update("UploadEntry", uploadEntryToContentValues(entry), "_id=?", Literals.ToStringArray(entry._id));  //$NON-NLS-1$

		final UploadEntry afterUpdate = getUploadEntry(entry._id);
		AppLog.d(TAG, "@@updateUploadEntry afterUpdate: " + afterUpdate);

		notifyUploadEntryChanged();
	}

	/**
	 * Unlike UploadEntry writes, this sends no broadcast.
	 */
	public void updateFileIdentifier(FileIdentifier fileIdentifier) {
		if (fileIdentifier._id == 0) throw new RuntimeException("_id is 0");

		helper.getWritableDatabase().update("FileIdentifier", fileIdentifierToContentValues(fileIdentifier),
			"_id=?", Literals.ToStringArray(fileIdentifier._id));
	}

	void notifyUploadEntryChanged() {
		App.getLbm().sendBroadcast(new Intent(ACTION_UPLOAD_ENTRY_CHANGED));
	}

}
