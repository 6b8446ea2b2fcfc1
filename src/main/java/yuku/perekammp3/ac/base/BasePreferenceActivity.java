/*
 * Gives a PreferenceActivity the AppCompat look by routing lifecycle calls, content views, menus
 * and the action bar through an AppCompatDelegate. Its base context passes through LocaleManager.
 * On each start it compares ChangeLanguageHelper's counter with the value seen earlier and
 * restarts itself when they differ. On each resume it applies the always-portrait preference.
 */
package yuku.perekammp3.ac.base;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import yuku.perekammp3.util.AppLog;
import yuku.perekammp3.util.ChangeLanguageHelper;
import yuku.perekammp3.util.LocaleManager;

public abstract class BasePreferenceActivity extends PreferenceActivity {
	public static final String TAG = BasePreferenceActivity.class.getSimpleName();

	private AppCompatDelegate delegate;
	/**
	 * Holds the counter value from creation or from the last restart; a different value in onStart
	 * means the counter has moved since then.
	 */
	private int lastKnownLocaleSerialNumber;

	@Override protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleManager.apply(newBase));
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		// AppCompat requires the view factory and the delegate's onCreate to run before
		// super.onCreate, so that views inflated later get AppCompat widgets and theming.
		getDelegate().installViewFactory();
		getDelegate().onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);

		lastKnownLocaleSerialNumber = ChangeLanguageHelper.getLocaleSerialCounter();
	}

	@Override protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getDelegate().onPostCreate(savedInstanceState);
	}

	@Override protected void onStart() {
		super.onStart();
		getDelegate().onStart();

		int currentLocaleSerialNumber = ChangeLanguageHelper.getLocaleSerialCounter();
		if (lastKnownLocaleSerialNumber != currentLocaleSerialNumber) {
			AppLog.d(TAG, "Restarting activity " + getClass().getName() + " because of locale change " + lastKnownLocaleSerialNumber + " -> " + currentLocaleSerialNumber);
			// Stored before restarting, so the same change is not acted on again if onStart runs
			// once more before finish completes.
			lastKnownLocaleSerialNumber = currentLocaleSerialNumber;
			Intent ii = getIntent();
			// Finishing and then starting the same Intent recreates the screen from scratch,
			// reloading its strings under the current configuration.
			finish();
			startActivity(ii);
		}
	}

	@Override protected void onResume() {
		super.onResume();
		BaseActivityCommonUtil.applyAlwaysPortraitOrientationSettingFromPreferences(this);
	}

	@Override protected void onPostResume() {
		super.onPostResume();
		getDelegate().onPostResume();
	}

	@Override protected void onStop() {
		super.onStop();
		getDelegate().onStop();
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		getDelegate().onDestroy();
	}

	@Override protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		getDelegate().setTitle(title);
	}

	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getDelegate().onConfigurationChanged(newConfig);
		LocaleManager.apply(this);
	}

	public ActionBar getSupportActionBar() {
		return getDelegate().getSupportActionBar();
	}

	@Override public MenuInflater getMenuInflater() {
		return getDelegate().getMenuInflater();
	}

	/**
	 * The content-view overrides hand layouts to the delegate, which places them inside its own
	 * decor together with the support action bar.
	 */
	@Override public void setContentView(int layoutResID) {
		getDelegate().setContentView(layoutResID);
	}

	@Override public void setContentView(View view) {
		getDelegate().setContentView(view);
	}

	@Override public void setContentView(View view, ViewGroup.LayoutParams params) {
		getDelegate().setContentView(view, params);
	}

	@Override public void addContentView(View view, ViewGroup.LayoutParams params) {
		getDelegate().addContentView(view, params);
	}

	@Override public void invalidateOptionsMenu() {
		getDelegate().invalidateOptionsMenu();
	}

	/**
	 * Created on the first call and reused for the rest of the activity's life.
	 */
	private AppCompatDelegate getDelegate() {
		if (delegate == null) {
			delegate = AppCompatDelegate.create(this, null);
		}
		return delegate;
	}
}
