/*
 * Reacts to connectivity broadcasts while its component is enabled. If at least one configured
 * cloud target may upload over the current network, it either restarts the upload service or, when
 * nothing is pending, switches itself off; if no target may upload, it cancels the running upload.
 * The enable and disable helpers flip this receiver's component state and the scheduled upload job
 * together, so the two change in step. isConnectionOk grades the network: not connected never
 * passes, unmetered always passes, and metered passes only when that target's preference allows
 * any connection.
 */
package yuku.perekammp3.br;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;

import com.hiqrecorder.free.R;

import yuku.afw.App;
import yuku.afw.storage.Preferences;
import yuku.perekammp3.config.Cloud;
import yuku.perekammp3.evernote_job.UploadJob;
import yuku.perekammp3.sv.UploadService;
import yuku.perekammp3.util.AppLog;

public class ConnectivityChangeReceiver extends BroadcastReceiver {
	static final String TAG = ConnectivityChangeReceiver.class.getSimpleName();

	@Override public void onReceive(Context context, Intent intent) {
		final ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The broadcast may carry no network info; ni is then null and isConnectionOk falls back
		// to the active network.
		final NetworkInfo ni = ConnectivityManagerCompat.getNetworkInfoFromBroadcast(cm, intent);
		if (ni != null) {
			AppLog.d(TAG, "@@onReceive isConnectedOrConnecting=" + ni.isConnectedOrConnecting() + " isConnected=" + ni.isConnected());
		} else {
			AppLog.d(TAG, "@@onReceive ni is null");
		}

		boolean hasAtLeastOneConnectionOk = false;
		// The loop stops at the first target that passes; an empty Cloud.ALL leaves the flag false
		// and leads to a cancel.
		for (Cloud.Base base : Cloud.ALL) {
			if (isConnectionOk(cm, ni, base)) {
				hasAtLeastOneConnectionOk = true;
				break;
			}
		}

		// The cancel branch leaves the receiver enabled, so a later connectivity change can resume
		// uploading.
		if (hasAtLeastOneConnectionOk) {
			if (UploadService.hasAnyPendingUploadsThatRequiresUsToTryUploading()) {
				// still has work. Trigger the service to start working
				UploadService.triggerStart();
			} else {
				// no more work!
				disableConnectivityDetector(context);
			}

		} else {
			// dropped current upload
			UploadService.notifyCancel(null);
		}
	}

	/**
	 * Example: a connected metered network gives result 2, so the answer depends on whether the
	 * target's stored value equals the "any" entry value; a disconnected network gives 1 and
	 * returns false at once.
	 */
	public static boolean isConnectionOk(ConnectivityManager cm, NetworkInfo activeNetworkInfo, Cloud.Base base) {
		if (activeNetworkInfo == null) {
			activeNetworkInfo = cm.getActiveNetworkInfo();
		}

		final int result;
		if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
			result = 1; // do not upload ever
		} else if (ConnectivityManagerCompat.isActiveNetworkMetered(cm)) {
			result = 2; // only when allowed
		} else {
			result = 3; // ok, always
		}

		if (result == 3) return true;

		if (result == 2) {
			// The preference key comes from the target's config, and an unset value falls back to
			// the Dropbox default string.
			final String value = Preferences.getString(base.getConfig().uploadConnectionPrefkeyResId, R.string.pref_dropbox_upload_connection_default);
			if (App.context.getString(R.string.pref_dropbox_upload_connection_entry_value_any).equals(value)) return true;
		}

		return false;
	}

	public static void enableConnectivityDetector(final Context context, final boolean rescheduleJobs) {
		AppLog.d(TAG, "@@enableConnectivityDetector rescheduleJobs=" + rescheduleJobs);
		setComponentEnabled(context, true);
		UploadJob.scheduleJob(rescheduleJobs);
	}

	public static void disableConnectivityDetector(final Context context) {
		AppLog.d(TAG, "@@disableConnectivityDetector");
		setComponentEnabled(context, false);
		UploadJob.cancelJob();
	}

	private static void setComponentEnabled(final Context context, final boolean enabled) {
		ComponentName receiver = new ComponentName(context, ConnectivityChangeReceiver.class);
		PackageManager pm = context.getPackageManager();
		// DONT_KILL_APP keeps the app process running while the component state changes.
		pm.setComponentEnabledSetting(receiver, enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}
}
