package yuku.perekammp3.locale.bundle;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.Locale;

import yuku.afw.App;
import yuku.perekammp3.util.AppLog;

/**
 * Class for managing the plug-in Bundle contents.
 */
public final class PluginBundleManager {
	/**
	 * Type: {@code int}.
	 * <p>
	 * This int versionCode of the plug-in that saved this Bundle.
	 */
	public static final String BUNDLE_EXTRA_INT_VERSION_CODE = "yuku.perekammp3.locale.extra.INT_VERSION_CODE"; //$NON-NLS-1$

	/**
	 * Key of the non-empty action string that FireReceiver switches on: "record", "pause",
	 * "resume" or "stop".
	 */
	public static final String BUNDLE_EXTRA_STRING_ACTION = "yuku.perekammp3.locale.extra.ACTION"; //$NON-NLS-1$

	/**
	 * Key of the status string that QueryReceiver compares with "no", "yes" or "pause".
	 */
	public static final String BUNDLE_EXTRA_STRING_QUERY_STATUS = "yuku.perekammp3.locale.extra.QUERY_STATUS"; //$NON-NLS-1$

	private static final String TAG = PluginBundleManager.class.getSimpleName();

	/**
	 * Method to verify the content of the bundle are correct.
	 * <p>
	 * This method will not mutate {@code bundle}.
	 *
	 * @param bundle bundle to verify. May be null, which will always return false.
	 * @return true if the Bundle is valid, false if the bundle is invalid.
	 */
	public static boolean isFireBundleValid(final Bundle bundle) {
		if (null == bundle) {
			return false;
		}

		if (!bundle.containsKey(BUNDLE_EXTRA_STRING_ACTION)) {
			AppLog.e(TAG, String.format("bundle must contain extra %s", BUNDLE_EXTRA_STRING_ACTION)); //$NON-NLS-1$
			return false;
		}

		if (!bundle.containsKey(BUNDLE_EXTRA_INT_VERSION_CODE)) {
			AppLog.e(TAG, String.format("bundle must contain extra %s", BUNDLE_EXTRA_INT_VERSION_CODE)); //$NON-NLS-1$
			return false;
		}

		// we expect only 2 keys
		if (2 != bundle.keySet().size()) {
			// Any third key, whatever its name, makes the bundle invalid. Unlike the query check,
			// this rejection is not logged.
			return false;
		}

		if (TextUtils.isEmpty(bundle.getString(BUNDLE_EXTRA_STRING_ACTION))) {
			AppLog.e(TAG, String.format("bundle extra %s appears to be null or empty.  It must be a non-empty string", BUNDLE_EXTRA_STRING_ACTION)); //$NON-NLS-1$
			return false;
		}

		// getInt returns the default when the value is not an int, so two reads with different
		// defaults differ only on a wrong type. An int 42 gives 42 and 42; a string gives 0 and 1.
		final int cur = bundle.getInt(BUNDLE_EXTRA_INT_VERSION_CODE, 0); //$NON-NLS-1$
		int other = bundle.getInt(BUNDLE_EXTRA_INT_VERSION_CODE, 1); //$NON-NLS-1$

		if (cur != other) {
			AppLog.e(TAG, String.format("bundle extra %s appears to be the wrong type.  It must be an int", BUNDLE_EXTRA_INT_VERSION_CODE)); //$NON-NLS-1$
			return false;
		}

		return true;
	}

	/**
	 * Method to verify the content of the bundle are correct.
	 * <p>
	 * This method will not mutate {@code bundle}.
	 *
	 * @param bundle bundle to verify. May be null, which will always return false.
	 * @return true if the Bundle is valid, false if the bundle is invalid.
	 */
	public static boolean isQueryStatusBundleValid(final Bundle bundle) {
		if (null == bundle) {
			return false;
		}

		if (!bundle.containsKey(BUNDLE_EXTRA_STRING_QUERY_STATUS)) {
			AppLog.e(TAG, String.format("bundle must contain extra %s", BUNDLE_EXTRA_STRING_QUERY_STATUS)); //$NON-NLS-1$
			return false;
		}

		if (!bundle.containsKey(BUNDLE_EXTRA_INT_VERSION_CODE)) {
			AppLog.e(TAG, String.format("bundle must contain extra %s", BUNDLE_EXTRA_INT_VERSION_CODE)); //$NON-NLS-1$
			return false;
		}

		// we expect only 2 keys
		if (2 != bundle.keySet().size()) {
			AppLog.e(TAG, String.format(Locale.US, "bundle must contain 2 keys, but currently contains %d keys: %s", bundle.keySet().size(), bundle.keySet())); //$NON-NLS-1$
			return false;
		}

		if (TextUtils.isEmpty(bundle.getString(BUNDLE_EXTRA_STRING_QUERY_STATUS))) {
			AppLog.e(TAG, String.format("bundle extra %s appears to be null or empty.  It must be a non-empty string", BUNDLE_EXTRA_STRING_QUERY_STATUS)); //$NON-NLS-1$
			return false;
		}

		// getInt without a default uses 0, so this works like the type check in isFireBundleValid.
		final int cur = bundle.getInt(BUNDLE_EXTRA_INT_VERSION_CODE); //$NON-NLS-1$
		final int other = bundle.getInt(BUNDLE_EXTRA_INT_VERSION_CODE, 1); //$NON-NLS-1$

		if (cur != other) {
			AppLog.e(TAG, String.format("bundle extra %s appears to be the wrong type.  It must be an int", BUNDLE_EXTRA_INT_VERSION_CODE)); //$NON-NLS-1$
			return false;
		}

		return true;
	}

	/**
	 * The result holds exactly the two keys isFireBundleValid expects, so it passes whenever
	 * action is non-empty.
	 */
	public static Bundle generateFireBundle(String action) {
		Bundle res = new Bundle();
		res.putInt(BUNDLE_EXTRA_INT_VERSION_CODE, App.getVersionCode());
		res.putString(BUNDLE_EXTRA_STRING_ACTION, action);
		return res;
	}

	/**
	 * Holds exactly the two keys isQueryStatusBundleValid expects, so it passes whenever
	 * queryStatus is non-empty.
	 */
	public static Bundle generateQueryBundle(String queryStatus) {
		Bundle res = new Bundle();
		res.putInt(BUNDLE_EXTRA_INT_VERSION_CODE, App.getVersionCode());
		res.putString(BUNDLE_EXTRA_STRING_QUERY_STATUS, queryStatus);
		return res;
	}
}
