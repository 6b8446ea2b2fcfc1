// Stand-in for the store licensing client's LicenseChecker, whose server always refuses (not licensed).
package yuku.perekammp3.hak;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
	private static final int NOT_LICENSED = 0x0231;

	final Handler handler = new Handler(Looper.getMainLooper());

	public LicenseChecker(final Context context, final ServerManagedPolicy policy, final String encodedPublicKey) {
	}

	/**
	 * Unlike the real checker, this never allows: each check posts dontAllow.
	 */
	public void checkAccess(final LicenseCheckerCallback callback) {
		handler.post(() -> callback.dontAllow(NOT_LICENSED));
	}

	public void followLastLicensingUrl(final Context context) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
	}

	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
	}
}
