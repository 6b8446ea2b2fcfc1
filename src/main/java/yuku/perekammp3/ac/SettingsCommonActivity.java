package yuku.perekammp3.ac;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.ListView;

import com.hiqrecorder.free.R;

import yuku.afw.storage.Preferences;
import yuku.filechooser.FolderChooserActivity;
import yuku.filechooser.FolderChooserResult;
import yuku.perekammp3.App;
import yuku.perekammp3.S;
import yuku.perekammp3.U;
import yuku.perekammp3.ac.base.BasePreferenceActivity;
import yuku.perekammp3.sv.RecordService;
import yuku.perekammp3.widget.TwoLineListPreference;

/**
 * A base abstract activity for stuff common to the settings activities.
 */
public abstract class SettingsCommonActivity extends BasePreferenceActivity {
	public static final String TAG = SettingsCommonActivity.class.getSimpleName();

	protected static final int REQCODE_chooseFolder = 1;

	Preference pref_storageDir, pref_overrideSampleRate;

	RecordService rekamService;

	/**
	 * Binding state drives pref_overrideSampleRate: enabled while connected, disabled after a
	 * disconnect. The preference may still be null here, hence the checks.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName name, IBinder service) {
			rekamService = RecordService.getService(service);

			if (pref_overrideSampleRate != null) {
				pref_overrideSampleRate.setEnabled(true);
			}
		}

		@Override public void onServiceDisconnected(ComponentName name) {
			rekamService = null;

			if (pref_overrideSampleRate != null) {
				pref_overrideSampleRate.setEnabled(false);
			}
		}
	};

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		{ // transparent cache color hint for the list
			ListView lv = getListView();
			if (lv != null) {
				lv.setCacheColorHint(0x00000000);
			}
		}
	}

	@Override public boolean onOptionsItemSelected(final MenuItem item) {
		final boolean ret;

		final int itemId = item.getItemId();
		if (itemId == android.R.id.home) { // up
			finish();
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	@Override protected void onStart() {
		super.onStart();
		// Bound in onStart and unbound in onStop so the calls stay paired; unbinding a connection
		// that was never bound throws IllegalArgumentException.
		bindService(RecordService.intent(), connection, Context.BIND_AUTO_CREATE);
	}

	@Override protected void onStop() {
		super.onStop();
		unbindService(connection);
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQCODE_chooseFolder) {
			if (resultCode == RESULT_OK && data != null) {
				// The summary is read back from U.getRecordingDir() after saving, not taken from
				// result.selectedFolder. Cancel, null data or a null result leaves the setting unchanged.
				FolderChooserResult result = FolderChooserActivity.obtainResult(data);
				if (result != null) {
					Preferences.setString(getString(R.string.pref_storageDir_key), result.selectedFolder);
					pref_storageDir.setSummary(U.getRecordingDir().getAbsolutePath());
				}
			}
		} else if (requestCode == 8001 && resultCode == RESULT_OK) { // share request
			ShareActivity.Result shareResult = ShareActivity.obtainResult(data);
			if (shareResult != null) {
				startActivity(shareResult.chosenIntent);
			}
		}

		// Runs for every request code, after this class's own handling.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Null before the service connects and after it disconnects.
	 */
	public RecordService getRekamService() {
		return rekamService;
	}

	protected static void bindPreferenceSummaryToValue(Preference preference) {
		Preference.OnPreferenceChangeListener alreadyListener = preference.getOnPreferenceChangeListener();
		// The instanceof check keeps repeated calls idempotent: the preference is wrapped once,
		// and the initial summary update runs once.
		if (!(alreadyListener instanceof BindSummaryToValueListener)) {
			alreadyListener = new BindSummaryToValueListener(alreadyListener);
			preference.setOnPreferenceChangeListener(alreadyListener);

			// Fills the summary from the stored string, or "" if nothing is stored. It goes
			// through the wrapper, so the original listener can veto it.
			String prefValue = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), "");
			alreadyListener.onPreferenceChange(preference, prefValue);
		}
	}

	/**
	 * Updates the preference summary to reflect its value, after letting the original listener decide.
	 */
	static class BindSummaryToValueListener implements Preference.OnPreferenceChangeListener {
		final Preference.OnPreferenceChangeListener originalListener;

		public BindSummaryToValueListener(final Preference.OnPreferenceChangeListener originalListener) {
			this.originalListener = originalListener;
		}

		@Override public boolean onPreferenceChange(final Preference preference, final Object value) {
			// A missing original listener means accept. A veto leaves the summary untouched and is
			// returned, so the change is rejected too.
			boolean result = originalListener == null || originalListener.onPreferenceChange(preference, value);

			if (result) {
				final String stringValue = value.toString();

				if (preference instanceof ListPreference) {
					// For list preferences, look up the correct display value in
					// the preference's 'entries' list.
					final ListPreference listPreference = (ListPreference) preference;
					final int index = listPreference.findIndexOfValue(stringValue);
					// A value not found in the entries clears the summary.
					preference.setSummary(index >= 0 ? removeDetails(listPreference, listPreference.getEntries()[index]) : null);
				} else if (preference instanceof RingtonePreference) {
					// For ringtone preferences, look up the correct display value
					// using RingtoneManager.
					if (TextUtils.isEmpty(stringValue)) {
						// Empty values correspond to 'silent' (no ringtone).
						preference.setSummary("Silent");
					} else {
						final Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(stringValue));
						if (ringtone == null) {
							// Clear the summary if there was a lookup error.
							preference.setSummary(null);
						} else {
							// Set the summary to reflect the new ringtone display
							// name.
							final String name = ringtone.getTitle(preference.getContext());
							preference.setSummary(name);
						}
					}
				} else {
					// For all other preferences, set the summary to the value's
					// simple string representation.
					preference.setSummary(stringValue);
				}
			}
			return result;
		}

		/**
		 * For a two-line list preference, keeps only one line of the <code>entry</code>:
		 * the part after the first newline for the wakelock type preference, otherwise the part before it.
		 */
		private CharSequence removeDetails(ListPreference listPreference, CharSequence entry) {
			// Only the first newline splits the entry. "Fast\nUses more battery" shows "Fast", or
			// "Uses more battery" for the wakelock type key. An entry without a newline is kept
			// whole.
			if (listPreference instanceof TwoLineListPreference) {
				final int firstNewline = TextUtils.indexOf(entry, '\n');
				if (firstNewline != -1) {
					if (listPreference.getKey().equals(App.context.getString(R.string.pref_wakelockType_key))) {
						entry = TextUtils.substring(entry, firstNewline + 1, entry.length());
					} else {
						entry = TextUtils.substring(entry, 0, firstNewline);
					}
				}
			}
			return entry;
		}
	}
}
