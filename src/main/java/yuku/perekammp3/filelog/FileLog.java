/*
 * Writes log lines to a timestamped text file in a logs folder under the app's external cache
 * directory. getInstance lazily builds one shared instance with double-checked locking. The
 * constructor prepares the folder, starts CleanerThread to trim old files, and posts the file
 * opening onto a DispatchQueue. log posts each formatted line onto that same queue, so writes are
 * queued behind the file opening.
 */
package yuku.perekammp3.filelog;

import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Locale;

import yuku.afw.App;
import yuku.perekammp3.filelog.time.FastDateFormat;
import yuku.perekammp3.util.AppLog;

public class FileLog {
	final static String TAG = "FileLog";

	/** Some characters are used to represent priority */
	private static final String[] PREFIXES = {
		" 0/", // stands for quiet (0). this is not a standard priority level
		" 1/", // stands for verbose (1). this is not a standard priority level
		" V/", // verbose
		" D/", // debug
		" I/", // info
		" W/", // warn
		" E/", // error
		" A/", // assert
	};

	/**
	 * Stays null when the folder or file could not be set up, and log treats null as logging
	 * switched off.
	 */
	OutputStreamWriter streamWriter = null;
	final FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy_MM_dd_HH_mm_ss_SSS", Locale.US);
	/**
	 * Null when the constructor returns early. log only reaches it after seeing a non-null
	 * streamWriter, which is set only by a task on this queue.
	 */
	DispatchQueue logQueue = null;

	/**
	 * volatile lets the unsynchronized first read in getInstance see a fully built instance.
	 */
	private static volatile FileLog Instance = null;
	public static FileLog getInstance() {
		FileLog localInstance = Instance;
		if (localInstance == null) {
			synchronized (FileLog.class) {
				localInstance = Instance;
				if (localInstance == null) {
					Instance = localInstance = new FileLog();
				}
			}
		}
		return localInstance;
	}

	/**
	 * Each early return leaves streamWriter and logQueue null, which makes log return without
	 * writing.
	 */
	private FileLog() {
		File dir;
		try {
			dir = App.context.getExternalCacheDir();
		} catch (Exception e) {
			Log.e(TAG, "Exception in getExternalCacheDir()", e);
			return;
		}

		if (dir == null) {
			return;
		}

		final File logsDir = new File(dir, "logs");
		{
			// mkdirs returns false when the folder already exists, so exists() is checked before
			// giving up.
			if (!logsDir.mkdirs() && !logsDir.exists()) {
				return;
			}

			try {
				// .nomedia makes Android's media scanner skip this folder. Failing to create it
				// only prints the stack trace.
				final File noMedia = new File(logsDir, ".nomedia");
				if (!noMedia.exists()) {
					noMedia.createNewFile();
				}
			} catch (final IOException e) {
				e.printStackTrace();
			}

			new CleanerThread(logsDir).start();
		}

		logQueue = new DispatchQueue("logQueue");
		logQueue.postRunnable(() -> {
			try {
				// Zero-padded timestamp fields make file names sort in creation order, which
				// CleanerThread relies on. If createNewFile returns false, streamWriter stays
				// null.
				final File file = new File(logsDir, dateFormat.format(System.currentTimeMillis()) + ".txt");
				if (file.createNewFile()) {
					final FileOutputStream stream = new FileOutputStream(file);
					streamWriter = new OutputStreamWriter(stream);
					streamWriter.write("# log started " + dateFormat.format(System.currentTimeMillis()) + "\n");
					streamWriter.flush();
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		});
	}

	public static void log(final int priority, final String tag, final String message, final Throwable throwable) {
		// priority is an index into PREFIXES, so only 0 to 7 are accepted. For example, 3
		// (Android's DEBUG) gives " D/".
		if (priority < 0 || priority > 7) return;
		final FileLog instance = getInstance();
		// Calls made before the queued open task has set streamWriter are dropped, not buffered.
		if (instance.streamWriter == null) return;

		// Read on the caller's thread before posting, so they identify the logging thread rather
		// than the queue's.
		final int pid = android.os.Process.myPid();
		final int tid = android.os.Process.myTid();

		instance.logQueue.postRunnable(() -> {
			try {
				final String time = instance.dateFormat.format(System.currentTimeMillis());
				final String prefix = PREFIXES[priority];
				instance.streamWriter.write(time + " " + pid + " " + tid + prefix + tag + ": " + message + "\n");
				if (throwable != null) {
					// Each stack frame becomes its own line with the same time, ids and prefix.
					// The throwable's message and cause are not written.
					for (StackTraceElement stackTraceElement : throwable.getStackTrace()) {
						instance.streamWriter.write(time + " " + pid + " " + tid + prefix + tag + ": " + stackTraceElement + "\n");
					}
				}
				instance.streamWriter.flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * Keeps at most 20 .txt files in the folder by deleting those with the lowest names, once per
	 * FileLog construction, after sleeping 7890 ms.
	 */
	private class CleanerThread extends Thread {
		final String TAG = CleanerThread.class.getSimpleName();
		private final File dir;

		public CleanerThread(final File dir) {
			this.dir = dir;
		}

		@Override
		public void run() {
			SystemClock.sleep(7890);

			try {
				final File[] logFiles = dir.listFiles((dir1, filename) -> filename.toLowerCase(Locale.US).endsWith(".txt"));

				// listFiles returns null when the folder cannot be read.
				if (logFiles == null) {
					return;
				}

				if (logFiles.length > 20) {
					AppLog.d(TAG, "There are " + logFiles.length + " files in the logs folder. Will delete some until 20");
					// Name order equals creation order for these timestamp names. With 25 files,
					// indices 0 to 4, the five oldest, are deleted.
					Arrays.sort(logFiles, (lhs, rhs) -> lhs.getName().compareTo(rhs.getName()));

					for (int i = 0; i < logFiles.length - 20; i++) {
						final File file = logFiles[i];
						if (file.delete()) {
							AppLog.d(TAG, "Deleted " + file);
						} else {
							AppLog.w(TAG, "Could not delete " + file);
						}
					}
				} else {
					AppLog.d(TAG, "There are " + logFiles.length + " files in the logs folder. Will not clean up now, since it's less than 20");
				}
			} catch (Exception e) {
				AppLog.e(TAG, "General error", e);
			}
		}
	}
}
