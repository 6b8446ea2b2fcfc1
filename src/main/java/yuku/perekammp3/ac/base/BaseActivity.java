/*
 * Base for the app's screens that keeps the UI language in step with the app's locale setting,
 * applies a saved portrait-only preference, handles the Up button, and offers helpers for an error
 * dialog and for opening a URL. The locale is wrapped into the base context before creation and
 * reapplied on configuration changes, while a serial counter read in onCreate and compared in
 * onStart makes an activity restart itself when the language changed while it was stopped.
 */
package yuku.perekammp3.ac.base;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.MenuItem;

import com.afollestad.materialdialogs.MaterialDialog;
import com.hiqrecorder.free.R;

import yuku.perekammp3.util.AppLog;
import yuku.perekammp3.util.ChangeLanguageHelper;
import yuku.perekammp3.util.LocaleManager;

public abstract class BaseActivity extends AppCompatActivity {
	public static final String TAG = BaseActivity.class.getSimpleName();

	/**
	 * Cached value of the serial number of
	 * {@link yuku.perekammp3.util.ChangeLanguageHelper#getLocaleSerialCounter()}
	 * last known to this activity.
	 */
	private int lastKnownLocaleSerialNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Recorded at creation so onStart can tell whether the counter has moved since.
		lastKnownLocaleSerialNumber = ChangeLanguageHelper.getLocaleSerialCounter();
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// The context is replaced before super so resources this activity loads use the chosen
		// locale.
		newBase = LocaleManager.apply(newBase);
		super.attachBaseContext(newBase);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LocaleManager.apply(this);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// update language settings, if changed while this activity is not running.
		int currentLocaleSerialNumber = ChangeLanguageHelper.getLocaleSerialCounter();
		// E.g. created at 3 and changed elsewhere to 4: on return 3 differs from 4, so the
		// activity relaunches.
		if (lastKnownLocaleSerialNumber != currentLocaleSerialNumber) {
			AppLog.d(TAG, "Restarting activity " + this.getClass().getName() + " because of locale change " + lastKnownLocaleSerialNumber + " -> " + currentLocaleSerialNumber);
			lastKnownLocaleSerialNumber = currentLocaleSerialNumber;
			Intent ii = this.getIntent();
			finish();
			// The same intent starts a fresh instance, which gets the new locale in
			// attachBaseContext and reads the new counter in onCreate.
			startActivity(ii);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reapplied on every resume, so a changed preference takes effect whenever a screen comes
		// back to the front.
		ActivityUtils.applyAlwaysPortraitOrientationSettingFromPreferences(this);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			ActivityUtils.navigateUp(this);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public void showError(final CharSequence message) {
		// Posted to the UI thread so callers on any thread can use it; no dialog is built for an
		// activity that is finishing.
		runOnUiThread(() -> {
			if (isFinishing()) {
				return;
			}

			final MaterialDialog.Builder b = new MaterialDialog.Builder(BaseActivity.this);
			b.content(message);
			b.positiveText(R.string.ok);
			b.show();
		});
	}

	/**
	 * @param url
	 * 	e.g. <ul>
	 * 	     <li><code>http://www.google.com</code>
	 * 	     <li><code>www.google.com</code>
	 * 	     <li><code>market://details?id=yuku.perekammp3</code>
	 * 	     </ul>
	 */
	public void browseTo(String url) {
		if (!url.startsWith("http://") && !url.startsWith("https://") && Patterns.WEB_URL.matcher(url).matches()) {
			url = "http://" + url;
		}

		final Uri uri = Uri.parse(url);
		final Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
		String scheme = uri.getScheme();
		// Both branches start the same intent and differ only in the error text shown when nothing
		// can handle it.
		if ("http".equals(scheme) || "https".equals(scheme)) {
			try {
				startActivity(viewIntent);
			} catch (ActivityNotFoundException e) {
				showError("No browser found on your device.");
			}

		} else {
			// for non http
			try {
				startActivity(viewIntent);
			} catch (ActivityNotFoundException e) {
				showError("No handler for the URL: " + uri);
			}
		}
	}
}
