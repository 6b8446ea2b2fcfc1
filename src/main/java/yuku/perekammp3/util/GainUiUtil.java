/*
 * Maps a 0 to 100 gain seek bar, in 0.5 dB steps, onto -25 to +25 dB. For example, 3.2 dB rounds
 * to progress 56, which maps back to 3.0 dB, and 30 dB clamps to 100.
 */
package yuku.perekammp3.util;

import java.util.Locale;

public class GainUiUtil {
	private static final int PROGRESS_AT_0_DB = 50;
	private static final float DB_PER_STEP = 0.5f;

	public static String formatGain(float db) {
		return String.format(Locale.US, "%+.1f dB", db);
	}

	public static int gainToProgress(float db) {
		final int progress = Math.round(db / DB_PER_STEP) + PROGRESS_AT_0_DB;
		return Math.max(0, Math.min(2 * PROGRESS_AT_0_DB, progress));
	}

	public static float progressToGain(int progress) {
		return (progress - PROGRESS_AT_0_DB) * DB_PER_STEP;
	}
}
