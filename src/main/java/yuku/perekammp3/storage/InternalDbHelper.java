/*
 * Defines the SQLite schema for InternalDb, passing "InternalDb" to the base helper and turning on
 * write-ahead logging so reads can run while a write is in progress. onCreate builds both tables
 * and their indexes. UploadEntry.file_id has no foreign key, so InternalDb deletes a file's
 * entries itself.
 */
package yuku.perekammp3.storage;

import android.database.sqlite.SQLiteDatabase;

public class InternalDbHelper extends yuku.afw.storage.InternalDbHelper {

	static class Singleton {
		static final InternalDbHelper instance = new InternalDbHelper();
	}

	static InternalDbHelper get() {
		return Singleton.instance;
	}

	public InternalDbHelper() {
		super("InternalDb");
		setWriteAheadLoggingEnabled(true);
	}

	@Override public void onCreate(SQLiteDatabase db) {
		// create FileIdentifier
		db.execSQL("create table FileIdentifier (" + //
			"_id integer primary key autoincrement," + //
			"filename_rel text collate nocase not null," + //
			"filename_abs text collate nocase not null," + //
			"size integer not null," + //
			"sha1_partial text" + //
			")" //$NON-NLS-1$
		);
		// Filename indexes serve listFileIdentifiersByFilename; nocase makes those equality tests
		// case-insensitive.
		db.execSQL("create index if not exists index_FileIdentifier_filename_rel on FileIdentifier(filename_rel)"); //$NON-NLS-1$
		db.execSQL("create index if not exists index_FileIdentifier_filename_abs on FileIdentifier(filename_abs)"); //$NON-NLS-1$

		// create UploadEntry
		db.execSQL("create table UploadEntry (" + //
			"_id integer primary key autoincrement," + //
			"file_id integer not null," + //
			"provider text not null," + //
			"status integer not null," + //
			"info text" + //
			")" //$NON-NLS-1$
		);
		// The (provider, status) index serves the per-provider queue queries, and the file_id
		// index serves per-file lookups and deletes.
		db.execSQL("create index if not exists index_UploadEntry_provider_status on UploadEntry(provider, status)"); //$NON-NLS-1$
		db.execSQL("create index if not exists index_UploadEntry_file_id on UploadEntry(file_id)"); //$NON-NLS-1$
	}
}
