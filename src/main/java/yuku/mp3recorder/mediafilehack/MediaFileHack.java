/*
 * Creates, writes and deletes files on external storage through MediaStore's Files content
 * provider instead of java.io. getFileUri maps an absolute path to a content URI, reusing the row
 * whose DATA column holds that path or inserting a new one. openOutputStream and delete both act
 * on that URI. Every failure is logged and becomes null or false rather than an exception.
 */
package yuku.mp3recorder.mediafilehack;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.OutputStream;

public class MediaFileHack {
	public static final String TAG = "MediaFileHack";

	/**
	 * Looks up the MediaStore entry for the given path, inserting one if none exists.
	 * @return a content:// URI, or null.
	 */
	private static Uri getFileUri(Context context, String filePath) {
		try {
			final ContentResolver cr = context.getContentResolver();
			final Uri contentUri = MediaStore.Files.getContentUri("external");

			// Sorting by _ID makes the first row the lowest id when several rows share the path.
			Cursor c = cr.query(contentUri, new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA }, MediaStore.MediaColumns.DATA + " = ?", new String[] { filePath }, MediaStore.MediaColumns._ID);
			if (c == null) return null;

			try {
				if (c.moveToNext()) {
					final String foundDataDataPath = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA));
					// The stored path must match exactly; any other row gives null rather than
					// another file's URI.
					if (!filePath.equals(foundDataDataPath)) {
						return null;
					}

					return MediaStore.Files.getContentUri("external", c.getLong(c.getColumnIndex(MediaStore.MediaColumns._ID)));
				} else {
					final ContentValues cv = new ContentValues();
					cv.put(MediaStore.MediaColumns.DATA, filePath);
					// No row yet, so one is inserted with only DATA set; insert may itself return
					// null.
					return cr.insert(contentUri, cv);
				}
			} finally {
				// Runs on every return path, including the insert branch, so the cursor is always
				// closed.
				c.close();
			}
		} catch (Throwable e) {
			// Catching Throwable also turns errors, not just exceptions, into a null result.
			Log.e(TAG, "@@getFileUri", e);
			return null;
		}
	}

	public static OutputStream openOutputStream(Context context, File file) {
		final String filePath = file.getAbsolutePath();
		Uri fileUri = getFileUri(context, filePath);
		// Callers must check for null; no stream is opened without a MediaStore URI.
		if (fileUri == null) return null;

		try {
			return context.getContentResolver().openOutputStream(fileUri);
		} catch (Throwable e) {
			Log.e(TAG, "@@openOutputStream", e);
			return null;
		}
	}

	/**
	 * Deletes the file through its MediaStore entry.
	 */
	public static boolean delete(Context context, File file) {
		String filePath = file.getAbsolutePath();
		Uri fileUri = getFileUri(context, filePath);
		// getFileUri inserts a row when none exists, so deleting an unregistered path first
		// creates its entry.
		if (fileUri == null) return false;
		
		boolean res = false;
		try {
			ContentResolver cr = context.getContentResolver();

			ContentValues cv = new ContentValues();
			// The row's media type is set to MEDIA_TYPE_IMAGE before deletion; the update's row
			// count is ignored.
			cv.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
			cr.update(fileUri, cv, null, null);

			int rows = cr.delete(fileUri, null, null);
			// True only if at least one row was removed; any exception leaves res false.
			res = rows > 0;
		} catch (Throwable e) {
			Log.e(TAG, "@@delete", e);
		}

		return res;
	}
}
