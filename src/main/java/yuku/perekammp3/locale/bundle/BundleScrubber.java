/*
 * Bundles unparcel lazily, so containsKey(null) forces their contents to be read. If that read
 * throws, the extras or the bundle are emptied and true is returned; otherwise false is returned.
 */
package yuku.perekammp3.locale.bundle;

import android.content.Intent;
import android.os.Bundle;

public final class BundleScrubber {
	public static boolean scrub(final Intent intent) {
		if (intent == null) return false;

		try {
			final Bundle extras = intent.getExtras();
			if (extras != null) extras.containsKey(null);
			return false;
		} catch (final Exception e) {
			intent.replaceExtras((Bundle) null);
			return true;
		}
	}

	public static boolean scrub(final Bundle bundle) {
		if (bundle == null) return false;

		try {
			bundle.containsKey(null);
			return false;
		} catch (final Exception e) {
			bundle.clear();
			return true;
		}
	}
}
