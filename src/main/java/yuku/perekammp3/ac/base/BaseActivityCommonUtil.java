/*
 * Reads the always-portrait setting from Preferences, passing the boolean resource as its default
 * value, then either locks the given activity to portrait or hands the choice of orientation back
 * to the system.
 */
package yuku.perekammp3.ac.base;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.hiqrecorder.free.R;

import yuku.afw.storage.Preferences;
import yuku.perekammp3.App;

public class BaseActivityCommonUtil {
	public static final String TAG = BaseActivityCommonUtil.class.getSimpleName();

	public static void applyAlwaysPortraitOrientationSettingFromPreferences(final Activity ac) {
		boolean alwaysPortrait = Preferences.getBoolean(
		App.context.getString(R.string.pref_alwaysPortrait_key),
		App.context.getResources().getBoolean(R.bool.pref_alwaysPortrait_default));

		applyAlwaysPortraitOrientationSetting(ac, alwaysPortrait);
	}

	/**
	 * False requests SCREEN_ORIENTATION_UNSPECIFIED rather than landscape, so the system chooses
	 * the orientation again.
	 */
	public static void applyAlwaysPortraitOrientationSetting(final Activity ac, boolean alwaysPortrait) {
		if (alwaysPortrait) {
			ac.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			ac.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}
}
