/*
 * Shares files with other apps. getSharingUri turns a file into a content URI from this package's
 * FileProvider. startExplicitActivityWithGrantedUri grants the target app read access to the URIs
 * an explicit Intent carries, then starts it.
 */
package yuku.perekammp3.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.List;

public class ShareFileUtil {
	static final String TAG = ShareFileUtil.class.getSimpleName();

	public static Uri getSharingUri(Context context, File file) {
		try {
			return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
		} catch (IllegalArgumentException e) {
			AppLog.e(TAG, "File cannot be shared: " + file, e);
			return null;
		}
	}

	public static void startExplicitActivityWithGrantedUri(Activity activity, Intent intent) {
		final ComponentName component = intent.getComponent();
		// Only an explicit Intent, such as one picked in ShareActivity, names a package to grant
		// to. Without a component nothing is granted, and the Intent still starts.
		if (component != null) {
			final String packageName = component.getPackageName();
			if (intent.getData() != null) {
				activity.grantUriPermission(packageName, intent.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}

			final Bundle extras = intent.getExtras();
			final Object stream = extras == null ? null : extras.get(Intent.EXTRA_STREAM);
			if (stream instanceof Uri) {
				activity.grantUriPermission(packageName, (Uri) stream, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} else if (stream instanceof List) {
				for (final Object uri : (List<?>) stream) {
					if (uri instanceof Uri) {
						activity.grantUriPermission(packageName, (Uri) uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
				}
			}
		}

		activity.startActivity(intent);
	}
}
