/*
 * Static utilities shared across the app. They resolve and create the recording directory, reroute
 * text links through a confirmation dialog and convert gain between decibels and multipliers. They
 * also request media scans per preference, log intent contents for debugging, read whole streams
 * into strings and pack HTTP and server codes into one long.
 */
package yuku.perekammp3;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Browser;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

import com.hiqrecorder.free.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import yuku.afw.storage.Preferences;
import yuku.perekammp3.ac.AlertDialogActivity;
import yuku.perekammp3.storage.Prefkey;
import yuku.perekammp3.util.AppLog;
import yuku.perekammp3.util.Toaster;

public class U {
	private static final String TAG = U.class.getSimpleName();

	/**
	 * A null storage-dir preference selects the default Recordings folder on external storage. A
	 * directory that does not exist is passed to mkdirs before it is returned.
	 */
	public static File getRecordingDir() {
		String dirAbsolutePath = Preferences.getString(R.string.pref_storageDir_key);

		File dir;
		if (dirAbsolutePath == null) {
			dir = getDefaultRecordingDir();
		} else {
			dir = new File(dirAbsolutePath);
		}

		if (!dir.exists()) {
			dir.mkdirs();
		}

		return dir;
	}

	/**
	 * Compares absolute paths. Because getRecordingDir may create the directory, this check can
	 * have that side effect too.
	 */
	public static boolean isDefaultRecordingDir() {
		return getRecordingDir().getAbsolutePath().equals(getDefaultRecordingDir().getAbsolutePath());
	}

	public static File getDefaultRecordingDir() {
		return new File(Environment.getExternalStorageDirectory(), "Recordings");
	}

	public static void replaceUrlSpansWithBridgePage(final Spannable s) {
		URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
		if (spans == null) return;

		for (final URLSpan span : spans) {
			final String url = span.getURL();
			// Start, end and flags are read before removeSpan, because a removed span no longer
			// reports its range. The new ClickableSpan reuses them, so the link keeps its place
			// and behavior flags.
			int spanStart = s.getSpanStart(span);
			int spanEnd = s.getSpanEnd(span);
			int spanFlags = s.getSpanFlags(span);
			s.removeSpan(span);
			s.setSpan(new ClickableSpan() {
				@Override public void onClick(final View widget) {
					final Context context = widget.getContext();
					// The browser intent is not started directly; it is passed to a yes/no dialog
					// activity. The application-id extra lets the browser reuse one window for
					// this app's links.
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					browserIntent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
					context.startActivity(new Intent(AlertDialogActivity.createAskIntent(
						null,
						context.getString(R.string.bridge_page_dialog_message),
						context.getString(R.string.no),
						context.getString(R.string.yes),
						browserIntent
					)));
				}
			}, spanStart, spanEnd, spanFlags);
		}
	}

	/**
	 * dbToMult and multToDb are inverses: 0 dB maps to multiplier 1.0 and back, and positive dB
	 * gives a multiplier above 1. multToDb(0) yields negative infinity from Math.log.
	 */
	public static float dbToMult(float db) {
		return (float) Math.exp(db / 8.685889638079999);
	}

	public static float multToDb(float mult) {
		return (float) (8.685889638079999 * Math.log(mult));
	}

	/**
	 * Null-safe: two nulls are equal, and a null a with a non-null b is not.
	 */
	public static boolean equals(Object a, Object b) {
		return a == b || (a != null && a.equals(b));
	}

	public static void scanMediaIfEnabled(final String filename) {
		final boolean scanMediaEnabled = Preferences.getBoolean(R.string.pref_scanMediaEnabled_key, true);
		// Hidden debug preference. When set, toasts report the scan request, its completion, or
		// that scanning is disabled.
		final boolean rahasia_notifyWhenScanMediaFile = Preferences.getBoolean(Prefkey.rahasia_notifyWhenScanMediaFile);
		if (scanMediaEnabled) {
			AppLog.d(TAG, "Asking MediaScanner to scan " + filename); //$NON-NLS-1$

			if (rahasia_notifyWhenScanMediaFile) {
				Toaster.msg(App.context, "Scan media requested:\n" + filename);
			}

			// Scanning is asynchronous; the callback runs later, after this method has returned.
			MediaScannerConnection.scanFile(
				App.context,
				new String[]{filename},
				null,
				(path, uri) -> {
					AppLog.d(TAG, "MediaScanner onScanCompleted. uri=" + uri); //$NON-NLS-1$
					if (rahasia_notifyWhenScanMediaFile) {
						Toaster.msg(App.context, "Scan media completed:\n" + filename);
					}
				}
			);
		} else {
			AppLog.d(TAG, "Scan media is disabled: " + filename); //$NON-NLS-1$
			if (rahasia_notifyWhenScanMediaFile) {
				Toaster.msg(App.context, "Scan media is disabled:\n" + filename);
			}
		}
	}

	public static void dumpIntent(final Intent i, final String via) {
		AppLog.d(TAG, "Got intent via " + via);
		if (i == null) {
			AppLog.d(TAG, "  intent is null");
		} else {
			AppLog.d(TAG, "  action: " + i.getAction());
			AppLog.d(TAG, "  data uri: " + i.getData());
			AppLog.d(TAG, "  component: " + i.getComponent());
			AppLog.d(TAG, "  flags: 0x" + Integer.toHexString(i.getFlags()));
			AppLog.d(TAG, "  mime: " + i.getType());
			final Bundle extras = i.getExtras();
			AppLog.d(TAG, "  extras: " + (extras == null? "null": extras.size()));
			if (extras != null) {
				for (String key : extras.keySet()) {
					AppLog.d(TAG, "    " + key + " = " + extras.get(key));
				}
			}
		}
	}

	public static String inputStreamUtf8ToString(final InputStream is) throws IOException {
	   return inputStreamToString(is, "utf-8");
   }

	/**
	 * Reads in 1 KB chunks until read returns -1, then decodes all bytes at once, so a multi-byte
	 * character split across chunks stays intact. The stream is not closed here; the caller keeps
	 * ownership.
	 */
	public static String inputStreamToString(final InputStream is, String encoding) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		byte[] buf = new byte[1024];
		int len;
		while ((len = is.read(buf)) >= 0) {
			os.write(buf, 0, len);
		}

		return new String(os.toByteArray(), encoding);
	}

	/**
	 * Puts the HTTP code in the high 32 bits and the server code in the low 32. The mask stops a
	 * negative serverCode from sign-extending over the high half, so (404, -1) gives
	 * 0x00000194FFFFFFFF.
	 */
	public static long errorCode(final int httpCode, final int serverCode) {
		return ((long) httpCode << 32) | (serverCode & 0xffffffffL);
	}
}
