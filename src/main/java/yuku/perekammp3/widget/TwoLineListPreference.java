/*
 * List preference whose dialog entries are reformatted once in the constructor by format, so any
 * second line shows smaller. Entry values are left as they are, so stored values do not change.
 */
package yuku.perekammp3.widget;

import android.content.Context;
import android.preference.ListPreference;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;

public class TwoLineListPreference extends ListPreference {
	public TwoLineListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		final CharSequence[] entries = getEntries();
		if (entries != null) {
			final CharSequence[] formatted = new CharSequence[entries.length];
			for (int i = 0; i < entries.length; i++) {
				formatted[i] = format(entries[i]);
			}
			setEntries(formatted);
		}
	}

	/**
	 * Shows the part after the first newline of "line1\nline2" in a smaller size.
	 */
	public static CharSequence format(CharSequence entry) {
		final int firstNewline = TextUtils.indexOf(entry, '\n');
		if (firstNewline == -1) return entry;

		final SpannableString res = new SpannableString(entry);
		// For "Quality\nBest" the newline is at index 7, so the span covers 8 to 12, which is
		// "Best".
		res.setSpan(new RelativeSizeSpan(0.75f), firstNewline + 1, entry.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return res;
	}
}
