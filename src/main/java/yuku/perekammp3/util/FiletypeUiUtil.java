/*
 * Removes every file type that AppConfig disables from parallel lists of labels and values. m4a
 * also needs API 18 or later, and all other types stay.
 */
package yuku.perekammp3.util;

import android.os.Build;

import java.util.List;

import yuku.perekammp3.config.AppConfig;
import yuku.perekammp3.model.RecordSettings;

public class FiletypeUiUtil {
	public static void filterSupportedFiletypes(List<CharSequence> labels, List<String> values) {
		// Walking from the end means removing index i never shifts the indices that are still to
		// be checked.
		for (int i = values.size() - 1; i >= 0; i--) {
			if (!isSupported(values.get(i))) {
				labels.remove(i);
				values.remove(i);
			}
		}
	}

	private static boolean isSupported(String value) {
		final AppConfig config = AppConfig.get();
		switch (RecordSettings.FileType.fromPrefValue(value)) {
			case mp3: return config.filetype_enabled_mp3;
			case flac: return config.filetype_enabled_flac;
			case m4a: return config.filetype_enabled_m4a && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
			default: return true;
		}
	}
}
