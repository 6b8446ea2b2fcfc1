/*
 * Prepares process-wide state before any screen runs. In attachBaseContext it wraps the base
 * context with the chosen locale. In onCreate it registers the job creator, crash reporting and
 * analytics, applies settings defaults, runs one-time preference migrations and checks for pending
 * uploads off the main thread. The static helpers (shared Gson, local broadcast manager, user
 * agent) use the static context assigned in attachBaseContext, so they work only after that call.
 */
package yuku.perekammp3;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.support.v4.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.evernote.android.job.JobManager;
import com.getkeepsafe.relinker.ReLinker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.hiqrecorder.free.R;

import io.fabric.sdk.android.Fabric;

import yuku.afw.storage.Preferences;
import yuku.mp3recorder.notification_starter.notif.NotifLogic;
import yuku.perekammp3.ac.SettingsV11Activity;
import yuku.perekammp3.config.AppConfig;
import yuku.perekammp3.evernote_job.HakiJobCreator;
import yuku.perekammp3.model.RecordSettings;
import yuku.perekammp3.storage.Prefkey;
import yuku.perekammp3.sv.UploadService;
import yuku.perekammp3.util.AppLog;
import yuku.perekammp3.util.Background;
import yuku.perekammp3.util.CrlUid;
import yuku.perekammp3.util.LocaleManager;
import yuku.stethoshim.StethoShim;

public class App extends yuku.afw.App {
	public static final String TAG = App.class.getSimpleName(); //$NON-NLS-1$

	public static Gson getGson() {
		return GsonWrapper.gson;
	}
	
	/**
	 * Holder class: the JVM builds its Gson when the field is first read, which is the first
	 * getGson call, not when App itself loads.
	 */
	public static class GsonWrapper {
		static Gson gson = new Gson();
	}
	
	/**
	 * initContext gets the raw base context first. The locale-wrapped copy then goes to super and
	 * to the static context, so resources read through either one use the chosen language.
	 */
	@Override protected void attachBaseContext(Context base) {
		initContext(base);
		base = LocaleManager.apply(base);
		super.attachBaseContext(base);
		context = base;

		// Comes after super.attachBaseContext because multidex installation needs the
		// application's base context to be attached already.
		MultiDex.install(this);
	}

	@Override public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		AppLog.d(TAG, "@@onConfigurationChanged: config changed to: " + newConfig); //$NON-NLS-1$
		// A configuration change can reset the locale on resources, so the locale is applied to
		// this application context again.
		LocaleManager.apply(this);
	}

	@Override public void onCreate() {
		super.onCreate();

		JobManager.create(this).addJobCreator(new HakiJobCreator());

		Fabric.with(this, new Crashlytics(), new Answers());
		Crashlytics.setUserIdentifier(CrlUid.get());

		// This flag lives in its own private preferences file, apart from the settings it guards.
		// While it is false, every settings XML in validXmlResIds has its defaults written with
		// readAgain set to true, and the notification check runs.
		SharedPreferences seenPref = getSharedPreferences("_has_set_default_values", MODE_PRIVATE);
		boolean hasSetDefaultValues = seenPref.getBoolean("_has_set_default_values", false);

		if (!hasSetDefaultValues) {
			for (int id : SettingsV11Activity.validXmlResIds) {
				PreferenceManager.setDefaultValues(this, id, true);
			}
			NotifLogic.displayWhenAppropriate(this);
		}

		migratePref_showDiskSpaceSize_to_freeSpaceUnit();
		initFiletypeSelection();
		initGoogleAnalytics();

		StethoShim.initializeWithDefaults(this);

		NotifLogic.displayWhenAppropriate(this);

		// Resume any pending uploads in the background.
		Background.run(() -> {
			if (UploadService.hasAnyPendingUploadsThatRequiresUsToTryUploading()) {
				UploadService.triggerStart();
			}
		});
	}
	
	/**
	 * One-way migration. If the legacy boolean exists, true maps to free-space unit "bytes" and
	 * false to "duration". The legacy key is then removed, so later starts return at the first
	 * check.
	 */
	void migratePref_showDiskSpaceSize_to_freeSpaceUnit() {
		if (!Preferences.contains("showDiskSpaceSize")) return;

		final boolean showDiskSpaceSize = Preferences.getBoolean("showDiskSpaceSize", false);
		
		// The writes sit between hold and unhold, and the finally block makes unhold run even if a
		// write throws.
		Preferences.hold();
		try {
			if (showDiskSpaceSize) {
				Preferences.setString(getString(R.string.pref_freeSpaceUnit_key), "bytes");
			} else {
				Preferences.setString(getString(R.string.pref_freeSpaceUnit_key), "duration");
			}
			Preferences.remove("showDiskSpaceSize");
		} finally {
			Preferences.unhold();
		}
	}

	/**
	 * Picks the default file type once, guarded by defaultFiletypeSet. It chooses mp3 when the
	 * config enables it, else m4a on API 18 or later when enabled, else wav. Later config changes
	 * do not alter a default that was already chosen.
	 */
	private void initFiletypeSelection() {
		if (Preferences.getBoolean(Prefkey.defaultFiletypeSet, false)) return;
		
		if (AppConfig.get().filetype_enabled_mp3) {
			Preferences.setString(getString(R.string.pref_filetype_key), RecordSettings.FileType.mp3.prefValue);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && AppConfig.get().filetype_enabled_m4a) {
			Preferences.setString(getString(R.string.pref_filetype_key), RecordSettings.FileType.m4a.prefValue);
		} else {
			Preferences.setString(getString(R.string.pref_filetype_key), RecordSettings.FileType.wav.prefValue);
		}
		
		Preferences.setBoolean(Prefkey.defaultFiletypeSet, true);
	}
	
	public static LocalBroadcastManager getLbm() {
		return LocalBroadcastManager.getInstance(context);
	}

	void initGoogleAnalytics() {
		FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
		analytics.setUserProperty("guan_tracking_id", getString(R.string.ga_trackingId));
		analytics.setUserId(CrlUid.get());
	}

	public static class RelinkerAppLog implements ReLinker.Logger {
		RelinkerAppLog() {
		}

		@Override
		public void log(String message) {
			AppLog.i("Relinker", message);
		}
	}

	private static RelinkerAppLog relinkerAppLog;

	/**
	 * Created on the first call and reused on every later call.
	 */
	public static RelinkerAppLog relinkerAppLog() {
		if (relinkerAppLog == null) relinkerAppLog = new RelinkerAppLog();
		return relinkerAppLog;
	}

	/**
	 * Builds a string shaped like "<label> pkg/1.2 (12) Android/8.0.0 (26)" from the package name,
	 * version name and code, OS release and SDK level; it reads the static context, so it needs
	 * attachBaseContext to have run.
	 */
	public static String userAgent() {
		return "Hi-Q Recorder " +
			App.context.getPackageName() + "/" + App.getVersionName() + " (" + App.getVersionCode() + ") " +
			"Android/" + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
	}

}
