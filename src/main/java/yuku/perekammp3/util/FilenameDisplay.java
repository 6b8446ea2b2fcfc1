/*
 * Turns a recording's file name and modification time into two display lines and a rename string.
 * format reads the display preference, then tests the name against a per-thread matcher for names
 * of the form recording-YYYYMMDD-HHMMSS plus a known extension, and guessDateFromFilename turns a
 * match into a date. The nested Formatter keeps date and time formats in static fields that are
 * only set once initFormatter has run, which format does first on every call. Both patterns sit in
 * ThreadLocals so each thread reuses its own Matcher, which holds per-match state.
 */
package yuku.perekammp3.util;

import android.content.Context;

import com.hiqrecorder.free.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import yuku.afw.storage.Preferences;
import yuku.perekammp3.model.RecordSettings;

public class FilenameDisplay {
	static final String TAG = FilenameDisplay.class.getSimpleName();
	/**
	 * Groups 1 to 6 capture year (2000 to 2099), month, day, hour, minute and second; the
	 * extension group is non-capturing. Digits are limited per field but not per month, so day 31
	 * matches in any month.
	 */
	public static final ThreadLocal<Matcher> originalTimestampMatcher = new ThreadLocal<Matcher>() {
		@Override
		protected Matcher initialValue() {
			return Pattern.compile("recording-(20[0-9]{2})(0[1-9]|1[0-2])(0[1-9]|[12][0-9]|3[01])-([0-1][0-9]|2[0-3])([0-5][0-9])([0-5][0-9])\\.(?:" + RecordSettings.FileType.allExtensionsPattern() + ")", Pattern.CASE_INSENSITIVE).matcher("");
		}
	};
	/**
	 * Used with matches(), so only a whole known extension counts, case-insensitively.
	 */
	public static final ThreadLocal<Matcher> extensionMatcher = new ThreadLocal<Matcher>() {
		@Override
		protected Matcher initialValue() {
			return Pattern.compile(RecordSettings.FileType.allExtensionsPattern(), Pattern.CASE_INSENSITIVE).matcher("");
		}
	};

	public static FormatResult format(Context context, String filenameWithoutExtension, Date mtime, boolean extensionIsIncluded) {
		Formatter.initFormatter(context);

		DisplayFilenamesAsOption displayFilenamesAs = DisplayFilenamesAsOption.fromString(Preferences.getString(R.string.pref_displayFilenamesAs_key, R.string.pref_displayFilenamesAs_default));
		if (displayFilenamesAs == DisplayFilenamesAsOption.raw) {
			return new FormatResult(filenameWithoutExtension, "", filenameWithoutExtension, true);
		}

		Matcher matcher = originalTimestampMatcher.get();
		matcher.reset(filenameWithoutExtension);
		final boolean matches = matcher.matches();

		// take the date from the timestamp in the filename
		if (displayFilenamesAs != DisplayFilenamesAsOption.mtime && matches) {
			// Only guess mode takes the time from the name; the parsed date falls back to mtime if
			// parsing throws.
			mtime = guessDateFromFilename(matcher, mtime);
		}

		final DateFormat formatTime;
		if (Preferences.getBoolean(R.string.pref_showSecondsInList_key, R.bool.pref_showSecondsInList_default)) {
			formatTime = Formatter.formatTimeWithSeconds;
		} else {
			formatTime = Formatter.formatTimeNoSeconds;
		}

		// In mtime mode a matching name still gets the date layout, but with the file's own mtime.
		if (matches) {
			String date = Formatter.formatDate.format(mtime);
			// todaysDate is taken when format() initializes the formatter, so the today label
			// compares against the date of this call.
			String dateLine = date + (date.equals(Formatter.todaysDate)? " " + context.getString(R.string.today_additional_info): "");
			String atTime = context.getString(R.string.at_time, formatTime.format(mtime));
			return new FormatResult(dateLine, atTime, dateLine + " " + atTime, false);
		} else {
			if (!extensionIsIncluded) {
				int i_dot = filenameWithoutExtension.lastIndexOf('.');
				// i_dot >= 1 keeps names that start with a dot intact, and only a recognised
				// extension is stripped, so for name.xyz the suffix stays unless xyz is a known
				// extension.
				if (i_dot >= 1 && extensionMatcher.get().reset(filenameWithoutExtension.substring(i_dot + 1)).matches()) {
					filenameWithoutExtension = filenameWithoutExtension.substring(0, i_dot);
				}
			}
			String dateAtTime = context.getString(R.string.date_at_time, Formatter.formatDate.format(mtime), formatTime.format(mtime));
			return new FormatResult(filenameWithoutExtension, dateAtTime, filenameWithoutExtension, extensionIsIncluded);
		}
	}

	/**
	 * Builds a local-time Date from groups 1 to 6 of a matcher that has just matched, returning
	 * fallback on any exception. Calendar is lenient by default, so a matched 20190231 rolls over
	 * to 3 March 2019, and the milliseconds stay those of the current time because set leaves them
	 * alone.
	 */
	public static Date guessDateFromFilename(Matcher matcher, Date fallback) {
		try {
			int year = Integer.parseInt(matcher.group(1));
			int month = Integer.parseInt(matcher.group(2));
			int day = Integer.parseInt(matcher.group(3));
			int hour = Integer.parseInt(matcher.group(4));
			int minute = Integer.parseInt(matcher.group(5));
			int second = Integer.parseInt(matcher.group(6));

			Calendar cal = GregorianCalendar.getInstance();
			cal.set(year, month - 1, day, hour, minute, second); // Calendar months are 0-based
			return cal.getTime();
		} catch (Exception e) {
			AppLog.w(TAG, "Failed in parsing filename for date: #" + matcher.group() + "# so falling back to " + fallback);
			return fallback;
		}
	}

	public static class FormatResult {
		/**
		 * The first line to show.
		 */
		public String line1;

		/**
		 * The second line to show.
		 */
		public String line2;

		/**
		 * The string to show for renaming.
		 */
		public String renameDisplay;

		/**
		 * Whether the file extension is part of {@link #renameDisplay}.
		 */
		public boolean extensionIsIncluded;

		public FormatResult(String line1, String line2, String renameDisplay, boolean extensionIsIncluded) {
			this.line1 = line1;
			this.line2 = line2;
			this.renameDisplay = renameDisplay;
			this.extensionIsIncluded = extensionIsIncluded;
		}
	}

	/**
	 * Static state shared by all threads; only initFormatter is synchronized.
	 */
	static class Formatter {
		static Context applicationContext;
		static DateFormat formatDate;
		static DateFormat formatTimeNoSeconds;
		static DateFormat formatTimeWithSeconds;
		static String todaysDate;

		static synchronized void initFormatter(Context context) {
			Context ac = context.getApplicationContext();
			if (ac != null) context = ac;

			// Formats are rebuilt only when a different application context arrives, compared by
			// identity. Today's date is taken on every call, so it follows the clock past midnight.
			if (applicationContext == context) {
				todaysDate = formatDate.format(new Date());
				return;
			}
			applicationContext = context;

			formatDate = android.text.format.DateFormat.getLongDateFormat(context);
			formatTimeNoSeconds = android.text.format.DateFormat.getTimeFormat(context); // this doesn't show seconds
			formatTimeWithSeconds = DateFormat.getTimeInstance(DateFormat.MEDIUM); // this shows seconds
			todaysDate = formatDate.format(new Date());
		}
	}

	/**
	 * fromString maps null or any unknown text to DEFAULT, which is mtime.
	 */
	public static enum DisplayFilenamesAsOption {
		raw, mtime, guess;

		public static final DisplayFilenamesAsOption DEFAULT = mtime;

		public static DisplayFilenamesAsOption fromString(String value) {
			if (value == null) return DEFAULT;

			switch (value) {
				case "raw": return raw;
				case "mtime": return mtime;
				case "guess": return guess;
				default: return DEFAULT;
			}
		}
	}
}
